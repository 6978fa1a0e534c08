package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.util.StringUtils;

import java.io.File;
import java.util.UUID;

/**
 * This element has no user-visible representation and is only useful if the element is linked from an element that does have a user-visible representation.
 * 
 */
public class FileReference extends ScriptElement {
	/**
	 * Constructs a new file reference element.
	 * 
	 * @param i18n		1						The I18n object for localized strings.
	 * @param id		1						The unique ID of the element to be created.
	 */
	FileReference(I18n i18n, UUID id)
		{ super(i18n, Messages.FILE_REFERENCE_TYPE_LABEL, ChildrenMode.kNoChildren, id); }

	// *** COPY CONSTRUCTOR ***

	/**
	 * Constructs a new (deep) copy of the given file reference.
	 * 
	 * @param i18n		1						The I18n object for localized strings.
	 * @param source	1						The file reference whose state to copy.
	 * @param keepID	1						If <CODE>true</CODE> then this new copy keeps the same ID as the source element, otherwise a new unique ID is assigned to it.
	 * @param factory	1						The factory for cloning child elements.
	 */
	FileReference(I18n i18n, FileReference source, boolean keepID, CloneFactory factory)
		{ super(i18n, Messages.FILE_REFERENCE_TYPE_LABEL, source, keepID, factory); }

	// *** CLONING ***

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#clone(com.obrivik.i18n.I18n, com.obrivik.model.property.CloneFactory)
	 */
	@Override
	public FileReference clone(I18n i18n, CloneFactory factory) { return new FileReference(i18n, this, false, factory); }

	// *** CHECKS ***

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#acceptsChild(com.obrivik.model.ScriptElement, com.obrivik.model.ScriptElementList)
	 */
	 public boolean acceptsChild(ScriptElement child, ScriptElementList siblings)
		{ return false; }	// never accepts children...

	/* (non-Javadoc)
	* @see com.obrivik.model.ScriptElement#getName()
	 */
	@Override
	public String getName() {
		// A blank or whitespace-only name falls back to the value of property 402. A URL is shown
		// whole, while a path is cut to the text after its last File.separatorChar.
		String name = super.getName();
		if(name == null || name.trim().length() == 0) {
			// use the actual path name or url
			String url = getValue(PropertyIDs.FILE_PATH_ABSOLUTE, "");
			if(url != null) {
				if(StringUtils.isUrl(url)) {
					name = url;
				} else {
					// it's a path, so we try to see if it contains a directory name
					name = url;
					int dirIndex = url.lastIndexOf(File.separatorChar);
					// Requiring dirIndex > 0 leaves a path unchanged when its only separator is
					// the first character. Only the platform separator is searched; on a '/'
					// platform, "docs/act1.txt" gives "act1.txt".
					if(dirIndex > 0) {
						// it is a path, remove the directory name
						name = url.substring(dirIndex+1);
					}
				}
			}
		}
		return name;
	}
	
	/**
	 * Returns whether this file reference is an URL or not. If it is not, it is assumed to be a file path.
	 * 
	 * @return			<CODE>true</CODE>		if this file reference is an URL, <CODE>false</CODE> otherwise.
	 */
	public boolean isUrl() {
		String url = getValue(PropertyIDs.FILE_PATH_ABSOLUTE, "");
		return StringUtils.isUrl(url);
	}

	/**
	 * Returns whether this file reference is an internal file or not (i.e. it has both an attached file ID and a non-empty attached file name).
	 * 
	 * @return			1						<CODE>true</CODE> if this file reference is an internal file, <CODE>false</CODE> otherwise.
	 */
	public boolean isInternal() {
		String attachedFileName = getValue(PropertyIDs.REFERENCE_DATA_TYPE, "");
		// An internal file needs both a non-null UUID in property 408 and a non-empty string in
		// property 409; either one alone gives false.
		return getValue(PropertyIDs.REFERENCE_ID, (UUID) null) != null && attachedFileName != null && attachedFileName.length() > 0;
	}
}
