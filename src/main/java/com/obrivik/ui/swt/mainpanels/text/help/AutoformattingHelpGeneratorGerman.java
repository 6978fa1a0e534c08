/*
 * Fills a document with the German explanation of auto-formatting and ends with the question
 * whether it should be turned on. It builds the same sequence as the English version: sample
 * script lines, one paragraph per rule, a sentence with two inline icons, and the closing
 * question. Every insert appends at the current text length, so the call order is the reading
 * order.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class AutoformattingHelpGeneratorGerman implements AutoformattingHelpGenerator {
	@Override
	public void generateHelpContens(Document doc, ParagraphStyle paraStyle, ParagraphStyle paraRuleStyle, CharacterStyle textStyle, CharacterStyle typeStyle, CharacterStyle emptylineStyle)
	{
		// Introductory paragraph in `textStyle`, followed by a blank line before the sample.
		doc.insert(doc.getTextLength(), "Die Autoformatierung ermöglicht ein fließendes Schreiben ohne Abfrage der Absatzformatierung. Der Text wird stets dann formatiert, wenn eine Eingabe durch ENTER abgeschlossen wird. Der Charakter des eingegebenen Textes wird erkannt, sofern er folgenden Drehbuchstandards entspricht:\n\n", textStyle);

		// Sets `paraStyle` for the sample, and script elements appear tab-indented in `typeStyle`.
		doc.insert(doc.getTextLength(), "\tAllgemein/Aktion\n\t", typeStyle, paraStyle);
		// Empty-line placeholder in the separate `emptylineStyle`.
		doc.insert(doc.getTextLength(), "<Freizeile>\n", emptylineStyle);
		doc.insert(doc.getTextLength(), "\tFIGUR\n\t(Spielanweisung)\n\tDialog\n\t", typeStyle);
		doc.insert(doc.getTextLength(), "<Freizeile>\n", emptylineStyle);
		doc.insert(doc.getTextLength(), "\tSZENENÜBERGANG:\n\n", typeStyle);

		// The rules follow as single paragraphs in `paraRuleStyle`.
		doc.insert(doc.getTextLength(), "Freizeile zwischen Allgemein/Aktion und sprechender Figur\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Sprechende Figur in Großbuchstaben\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Spielanweisung in runden Klammern\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Freizeile zwischen Dialog und Allgemein/Aktion\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Freizeile vor Szenenübergängen\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Szenenübergänge in Großbuchstaben und mit Doppelpunkt\n", textStyle, paraRuleStyle);

		// Returns to `paraStyle` for the closing explanation.
		doc.insert(doc.getTextLength(), "\nDie Autoformatierung kann auch einen markierten Text im Nachhinein formatieren, sofern obige Regeln beachtet wurden.\n\nDie Regeln können jederzeit über ", textStyle, paraStyle);
		// The settings icon is placed inline as an image.
		doc.insert(doc.getTextLength(), new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
		doc.insert(doc.getTextLength(), " im Menüpunkt ", textStyle, paraStyle);
		doc.insert(doc.getTextLength(), new SwtImageAdapter(WidgetFactory.getImage("help contents", IconFactory.getIcon("help contents"))));
		// The sentence is completed after the second icon, so the order of these inserts matters.
		doc.insert(doc.getTextLength(), " Hilfe eingeblendet werden.\n\n", textStyle);

		// Closing question without a newline, so it stays the last paragraph.
		doc.insert(doc.getTextLength(), "Soll die Autoformatierung aktiviert werden?", textStyle);
	}
}
