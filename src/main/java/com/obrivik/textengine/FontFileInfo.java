package com.obrivik.textengine;

/**
 * Holds information about a file which contains the font.
 *
 * The object is immutable.
 */
public class FontFileInfo {
	
	/**
	 * @param path File path of the font file.
	 * @param index Face index in case the font is a font collection file. If not a collection this should be 0.
	 * @param info Font information.
	 */
	public FontFileInfo(String path, int index, FontInfo info) {
		// Path and info are stored unchecked; equals, hashCode and toString call methods on both,
		// so they must not be null.
		fFilePath = path;
		fFaceIndex = index;
		fFontInfo = info;
	}
	
	/**
	 * @return The file path to the font file.
	 */
	public String getFilePath() {
		return fFilePath;
	}
	
	/**
	 * @return The face index in the font file in case this is a font collection. Zero for other files.
	 */
	public int getFaceIndex() {
		return fFaceIndex;
	}
	
	/**
	 * @return Information about the font (names, style).
	 */
	public FontInfo getFontInfo() {
		return fFontInfo;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		
		FontFileInfo that = (FontFileInfo) obj;
		// Faces from the same collection file differ by face index and are therefore unequal.
		return this.fFilePath.equals(that.fFilePath) && this.fFaceIndex == that.fFaceIndex
						&& this.fFontInfo.equals(that.fFontInfo);
	}
	
	@Override
	public int hashCode() {
		// Combines path, face index and font info in that order, matching the fields that equals
		// compares.
		return ((fFilePath.hashCode() * 19 + fFaceIndex) * 23 + fFontInfo.hashCode());
	}
	
	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder("FontFileInfo(");
		buffer.append('"').append(fFilePath).append("\" @ ").append(fFaceIndex);
		buffer.append(", ").append(fFontInfo.toString());
		buffer.append(')');
		return buffer.toString();
	}
	
	private String fFilePath;
	private int fFaceIndex;
	private FontInfo fFontInfo;
}
