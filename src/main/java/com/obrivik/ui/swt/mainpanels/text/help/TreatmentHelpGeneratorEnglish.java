/*
 * Appends the English help text for the treatment view to a supplied Document, using two character
 * styles and no paragraph styles. Text and inline icons are appended in reading order, and the
 * content does not depend on the document type.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class TreatmentHelpGeneratorEnglish implements TreatmentHelpGenerator {

  @Override
  public void generateHelpContens(final ScriptDocument scriptDocument, final Document document,
      final CharacterStyle paragraphStyle, final CharacterStyle headlineStyle) {
    final I18n i18n = scriptDocument.getI18n();

    // The opening is appended rather than set with setText. All three sentences go through a
    // single i18n.format call because each one contains braced terms.
    document.append(i18n.format("In {theTreatment} each {scene} of the story can be drafted.\n\n"
        + "Each {scene} can be outlined here in one paragraph.\n\n"
        + "{Scenes} are created with "), paragraphStyle);

    // The add icon is followed by a headlineStyle label, while the delete icon below has no label.
    document.append(new SwtImageAdapter(WidgetFactory.getImage("list add", IconFactory.getIcon("list add"))));
    document.append(i18n.format(" {Scene}"), headlineStyle);

    document.append(" and are deleted with ", paragraphStyle);
    document.append(new SwtImageAdapter(WidgetFactory.getImage("edit delete", IconFactory.getIcon("edit delete"))));
    // Segments from here on contain no braced terms, so they are appended as literals without
    // i18n.format.
    document.append(" .\n\n" +
        "By adhering to the convention of typing characters in ALL-CAPS at their first appearance, the software can automatically add them to the Character list.\n\n" +
        "The Overview panel functions as navigator for the Texts panel. Both panels work in a linked fashion.\n\n", paragraphStyle);

    document.append("Using ", paragraphStyle);
    document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
    document.append(" it is possible to change the settings of the panel.\n\n", paragraphStyle);

    document.append("This help can be closed with the X-button in the lower right corner "
        + "and can be shown again at any time using the ", paragraphStyle);
    document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
    document.append(" menu.", paragraphStyle);
  }

}
