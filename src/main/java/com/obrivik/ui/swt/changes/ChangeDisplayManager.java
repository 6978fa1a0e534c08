/*
 * Contract for deciding whether a text change is displayed and for the author color, revision
 * color and margin character used to draw it. The color getters take a default color argument.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.model.changes.ChangeDisplaySettings;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.textengine.Color;

public interface ChangeDisplayManager {

	public boolean showTextChange(TextChangeInfo textChangeInfo);

	public ChangeDisplaySettings getChangeDisplaySettings();

	public Color getAuthorColor(String author, Color defaultColor);

	public Color getRevisionColor(String changeRevisionID, Color defaultColor);

	public String getMarginCharacter(String changeRevisionID);
}
