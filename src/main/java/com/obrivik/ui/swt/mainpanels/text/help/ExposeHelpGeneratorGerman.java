/*
 * Appends the German help text for the synopsis view to a document. Terms and their grammatical
 * agreement come from the script document's `I18n`. Icons for adding, deleting and settings are
 * placed inline between the text pieces.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class ExposeHelpGeneratorGerman implements ExposeHelpGenerator {
	@Override
	public void generateHelpContens(ScriptDocument document, Document doc,
			CharacterStyle defaultStyle, CharacterStyle plotStyle) {
		I18n i18n = document.getI18n();

		// `select` patterns pick the article from the gender value that the `I18n` supplies for
		// each term. For example, a female synopsis gives "In der", and any other gender gives
		// "Im".
		doc.append(i18n.format("{synopsisGender, select, female {In der} other {Im}} {synopsis} werden die einzelnen {steps} (Handlungsschritte) der Geschichte beschrieben.\n\n{stepGender, select, female {Jede} male {Jeder} other {Jedes}} {step} der Story kann hier in einem Absatz ausgeführt werden.\n\nMit "), defaultStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("list add", IconFactory.getIcon("list add"))));
		// Step label in `plotStyle`, placed directly after the add icon.
		doc.append(i18n.format(" {step}"), plotStyle);
		// Unlike in the English version, this segment must be formatted because it contains the
		// `{steps}` term.
		doc.append(i18n.format(" können {steps} hinzugefügt und mit "), defaultStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("edit delete", IconFactory.getIcon("edit delete"))));
		// Plain literal without brace terms, so it is appended without formatting.
		doc.append(" gelöscht werden.\n\nWird die Konvention beachtet, jede Figur bei ihrem ersten Auftritt in GROSSBUCHSTABEN zu schreiben, kann die Software sie automatisch in die Figurenliste aufnehmen.\n\nAls Navigator der Texte-Ansicht dient die Ansicht 'Übersicht'. Beide Ansichten sind miteinander verlinkt.\n\n", defaultStyle);
		doc.append("Über ", defaultStyle);
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
		doc.append(" können die Grundeinstellungen der Ansicht verändert werden.\n\n", defaultStyle);
		doc.append("Diese Hilfe kann über den x-Button (rechts unten) geschlossen und über ", defaultStyle);
		// The settings icon is repeated to show where the help can be shown again.
		doc.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
		doc.append(" jederzeit wieder eingeblendet werden.", defaultStyle);
	}

}
