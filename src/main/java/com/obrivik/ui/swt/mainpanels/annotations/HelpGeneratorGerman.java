/*
 * Fills a help document with German text for the annotations panel, placing the settings image
 * inline at the two places where the text points to it.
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

public class HelpGeneratorGerman implements MainPanelWithHelp.HelpGenerator {

	@Override
	public void generateHelpContens(Document doc, ParagraphStyle normalParagraphStyle,
			ParagraphStyle keysParagraphStyle, CharacterStyle normalCharacterStyle,
			CharacterStyle keysCharacterStyle, ScriptDocument scriptDocument, Plot plot) {
		// The document's i18n formats this first paragraph, where select clauses on stepGender and
		// sceneGender pick jeder for female and jedem otherwise before {step} and {scene}. Umlauts
		// are written as Unicode escapes.
		doc.append(scriptDocument.getI18n().format("In dieser Ansicht k\u00F6nnen " +
						"zu {stepGender, select, female {jeder} other {jedem}} {step} bzw. " +
						"{sceneGender, select, female {jeder} other {jedem}} {scene} beliebige Anmerkungen gemacht werden.\n\n"
				+ "Der Inhalt einer Anmerkung kann jederzeit als Vorlage f\u00fcr alle anderen Anmerkungen gespeichert werden. "
				+ "Die vorgegebene Vorlage kann \u00fcberschrieben oder gel\u00F6scht werden. Es kann entweder nur die "
				+ "Anmerkung des aktuellen Elements angezeigt werden oder alle Anmerkungen gleichzeitig. Diese und "
				+ "weitere Optionen befinden sich im Zahnrad-Men\u00fc "),
				normalCharacterStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("application settings")));
		doc.append(".", normalCharacterStyle);
		// This closing sentence is split around the image, so it reads on across the next two
		// appends.
		doc.append("\n\nDiese Hilfe kann \u00FCber den x-Button (rechts unten) geschlossen und \u00FCber ",
				normalCharacterStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("application settings")));
		doc.append(" jederzeit wieder eingeblendet werden.", normalCharacterStyle);
		
	}
	
}
