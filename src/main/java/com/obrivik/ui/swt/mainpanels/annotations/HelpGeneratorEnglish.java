/*
 * Fills a help document with English text for the annotations panel, placing the settings image
 * inline where the text refers to the gear menu and to the button that shows the help again.
 */
package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.mainpanels.MainPanelWithHelp;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class HelpGeneratorEnglish implements MainPanelWithHelp.HelpGenerator {

	@Override
	public void generateHelpContens(Document doc, ParagraphStyle normalParagraphStyle,
			ParagraphStyle keysParagraphStyle, CharacterStyle normalCharacterStyle,
			CharacterStyle keysCharacterStyle, ScriptDocument scriptDocument, Plot plot) {
		// Only this first paragraph goes through the document's i18n formatter, which fills in
		// {step} and {scene}; the later strings are appended as written, all in the normal
		// character style.
		doc.append(scriptDocument.getI18n().format("This panel allows to make any type of annotations for each {step} respectively each {scene}.\n\n"
				+ "The contents of one annotation may be defined as a template for all other annotations. "
				+ "The default template can be overwritten or deleted. The panel can show the annotations for the active element "
				+ "or all annotations at the same time. These options and more are located in the gear-menu "),
				normalCharacterStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("application settings")));
		doc.append(".", normalCharacterStyle);
		
		doc.append("\n\nThis help text can be closed with the X-button in the lower right corner and can be shown "
				+ "again at any time via the ", normalCharacterStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("application settings")));
		doc.append(" button.", normalCharacterStyle);
	}
	
}
