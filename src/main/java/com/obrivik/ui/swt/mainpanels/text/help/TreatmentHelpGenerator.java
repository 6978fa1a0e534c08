/*
 * Declares one operation that produces help contents for a script model inside a document, using
 * plain and link styles.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;

public interface TreatmentHelpGenerator {
	/**
	 * Returns nothing, so any generated output has to reach callers through the passed arguments.
	 */
	void generateHelpContens(ScriptDocument model, Document document, CharacterStyle plainStyle,
		CharacterStyle linkStyle);
}
