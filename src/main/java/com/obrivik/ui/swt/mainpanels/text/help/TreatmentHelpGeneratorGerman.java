/*
 * Appends the German help text for the treatment view to a supplied Document, using two character
 * styles and no document-type branch. Select patterns on treatmentGender and sceneGender choose
 * German articles that agree with the configured terms, and icons are appended between text
 * segments so they appear inside sentences.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class TreatmentHelpGeneratorGerman implements TreatmentHelpGenerator {

  @Override
  public void generateHelpContens(final ScriptDocument scriptDocument, final Document document,
      final CharacterStyle paragraphStyle, final CharacterStyle headlineStyle) {
    final I18n i18n = scriptDocument.getI18n();

    // treatmentGender picks 'In der' or 'Im', and sceneGender picks 'Jede' for female, 'Jeder' for
    // male and 'Jedes' for any other value. Both patterns sit in one format call.
    document.append(i18n.format("{treatmentGender, select, female {In der} other {Im}} {treatment} werden die einzelnen {scenes} der Geschichte entworfen.\n\n"
        + "{sceneGender, select, female {Jede} male {Jeder} other {Jedes}} {scene} der Story kann hier in einem Absatz in mehreren Sätzen ausgeführt werden.\n\nMit "), paragraphStyle);

    document.append(new SwtImageAdapter(WidgetFactory.getImage("list add", IconFactory.getIcon("list add"))));
    document.append(i18n.format(" {scene}"), headlineStyle);

    // The delete icon falls between 'mit' and ' gelöscht werden', which places the button inside
    // the German sentence.
    document.append(i18n.format(" können {scenes} hinzugefügt und mit "), paragraphStyle);
    document.append(new SwtImageAdapter(WidgetFactory.getImage("edit delete", IconFactory.getIcon("edit delete"))));
    document.append(" gelöscht werden.\n\n" +
        "Wird die Konvention beachtet, jede Figur bei ihrem ersten Auftritt in GROSSBUCHSTABEN zu schreiben, kann die Software sie automatisch in die Figurenliste aufnehmen.\n\n" +
        "Als Navigator der Texte-Ansicht dient die Ansicht 'Übersicht'. Beide Ansichten sind miteinander verlinkt.\n\n", paragraphStyle);

    document.append("Über ", paragraphStyle);
    document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
    document.append(" können die Grundeinstellungen der Ansicht verändert werden.\n\n", paragraphStyle);

    document.append("Diese Hilfe kann über den x-Button (rechts unten) geschlossen und über ", paragraphStyle);
    // The settings icon is reused to name where the help reappears; the last segment ends without
    // a newline.
    document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
    document.append(" jederzeit wieder eingeblendet werden.", paragraphStyle);
  }

}
