/*
 * Appends the English help text for the synopsis view to a document. Terms in braces are resolved
 * through the script document's `I18n`, so the wording follows that document's terms. Icons for
 * adding, deleting and settings are inserted inline between the styled text pieces.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class ExposeHelpGeneratorEnglish implements ExposeHelpGenerator {
	@Override
	public void generateHelpContens(ScriptDocument document, Document doc,
			CharacterStyle defaultStyle, CharacterStyle plotStyle) {

		// Terms in braces are formatted through the document's own `I18n`.
		I18n i18n = document.getI18n();

		// Every segment that contains a brace term goes through `format`, while plain sentences
		// are appended as they are.
		doc.append(i18n.format("{TheSynopsis} holds the description of each {step} of the story.\n\nEach step can be outlined here in one paragraph.\n\n{Steps} are created with "), defaultStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("list add", IconFactory.getIcon("list add"))));
		// The step label after the add icon uses `plotStyle`, so that icon and label read as one
		// control.
		doc.append(i18n.format(" {Step}"), plotStyle);
		doc.append(" and are deleted with ", defaultStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("edit delete", IconFactory.getIcon("edit delete"))));
		// Static text without placeholders, appended directly in `defaultStyle`.
		doc.append(" .\n\nBy adhering to the convention of typing characters in ALL-CAPS at their first appearance, the software can automatically add them to the Character list.\n\nThe Overview panel functions as navigator for the Texts panel. Both panels work in a linked fashion.\n\n", defaultStyle);
		doc.append("Using ", defaultStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
		doc.append(" it is possible to change the settings of the panel.\n\n", defaultStyle);
		doc.append("This help can be closed with the X-button in the lower right corner and can be shown again at any time using the ", defaultStyle);
		// The settings icon appears a second time to show where this help can be reopened.
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
		doc.append(" menu.", defaultStyle);
	}

}
