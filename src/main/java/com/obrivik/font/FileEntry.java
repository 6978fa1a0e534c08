package com.obrivik.font;

import com.obrivik.textengine.FontInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a file in the file system.
 */
public class FileEntry
implements Serializable
{
	private static final long serialVersionUID = 1L;
	private String fName;
	private long fLastModified;
	private List<FontInfo> fFontInfos;
	/**
	 * Validity flag. Not persisted.
	 */
	private transient boolean fIsValid;

	public FileEntry()
	{
		this(null, 0);
	}

	/**
	 * @param name the name of the file
	 * @param lastModified the timestamp of the last modification of the file
	 */
	public FileEntry(String name, long lastModified)
	{
		fName = name;
		fLastModified = lastModified;
		fFontInfos = null;
	}

	public String getName()
	{
		return fName;
	}

	public long getLastModified()
	{
		return fLastModified;
	}

	/**
	 * @return the list of font info objects inside this file, or null if none
	 *            has been set
	 */
	public List<FontInfo> getFontInfos()
	{
		return fFontInfos;
	}


	/**
	 * @param fontInfos the new list of font info objects inside this file, or
	 *            null
	 */
	public void setFontInfos(List<FontInfo> fontInfos)
	{
		// Copies the list so that later changes to the caller's list do not affect this entry;
		// null stays null, meaning "not set".
		fFontInfos = (fontInfos != null) ? new ArrayList<FontInfo>(fontInfos) : null;
	}

	public boolean isValid()
	{
		return fIsValid;
	}

	public void setValid(boolean isValid)
	{
		fIsValid = isValid;
	}

	/**
	 * The validity flag is left out of equals and hashCode, so a valid and an invalid entry with
	 * the same data are equal.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
		{
			return true;
		}
		if (obj == null || obj.getClass() != getClass())
		{
			return false;
		}
		FileEntry other = (FileEntry) obj;
		return ((fName != null) ? fName.equals(other.fName) : other.fName == null)
			&& fLastModified == other.fLastModified
			&& ((fFontInfos != null) ? fFontInfos.equals(other.fFontInfos) : other.fFontInfos == null);
	}

	@Override
	public int hashCode()
	{
		int result = 37;
		if (fName != null)
		{
			result = fName.hashCode();
		}
		result = 19 * result + (((int) fLastModified >> 32) ^ ((int) fLastModified));
		// A null list hashes as 3, unlike an empty list, matching equals, which tells null and
		// empty apart.
		result = 31 * result + ((fFontInfos != null) ? fFontInfos.hashCode() : 3);
		return result;
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("FileEntry(");
		sb.append('"').append(fName).append('"');
		sb.append(", lastModified: ").append(fLastModified);
		if (fFontInfos != null)
		{
			sb.append(", ").append(fFontInfos);
		}
		sb.append(')');
		return sb.toString();
	}
}
