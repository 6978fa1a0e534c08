package com.obrivik.ui.swt.text;

import java.util.List;

/**
 * Provides the font labels and sizes for font choosers.
 * 
 */
public interface FontListProvider {

	/**
	 * Returns the font labels to show for the user in the font chooser.
	 * <p>
	 * The method should list only fonts, which really work.
	 * </p>
	 * 
	 * @return The font labels to show for the user.
	 */
	public List<String> getFontLabels();

	/**
	 * Returns the font sizes to show for the user in the font chooser.
	 * <p>
	 * The returned list must be sorted.
	 * </p>
	 * 
	 * @return The font sizes to show for the user.
	 */
	public List<Integer> getFontSizes();

	/**
	 * Maps a font lable to a font name.
	 * 
	 * @param aLabel the label to map.
	 * 
	 * @return The font name for the label.
	 */
	public String mapLabelToFontName(String aLabel);

}
