/*
 * Fills a supplied Document with the German help text for the script view, interleaving literal
 * text, inline icons and I18n patterns. Where the German article depends on the configured term,
 * select patterns on scriptGender and sceneGender choose the matching article. The introduction
 * ends with a complete sentence, so only a MOVIE document gets the extra formatting guide and
 * other types need no else branch. Closing notes on navigation, settings and reopening the help
 * follow for every type, and segment order fixes where each icon appears.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.i18n.I18n;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class ScriptHelpGeneratorGerman implements ScriptHelpGenerator {

  @Override
  public void generateHelpContens(final ScriptDocument scriptDocument, final Document document,
      final CharacterStyle bodyStyle, final CharacterStyle headlineStyle, final CharacterStyle infoStyle,
      final CharacterStyle emptyBodyStyle, final ParagraphStyle indentedStyle, final ParagraphStyle noteStyle) {
    final I18n i18n = scriptDocument.getI18n();

    // setText has to come first because all later segments append. The select pattern picks 'In
    // der' or 'Im' from scriptGender; only this part is formatted, and the plain words after it
    // are concatenated to the formatted result.
    document.setText(i18n.format("{scriptGender, select, female {In der} other {Im}} {script} werden die einzelnen "
        + "{scenes} der ") + "Geschichte ausgearbeitet.\n\nMit ", bodyStyle);

    document.append(new SwtImageAdapter(WidgetFactory.getImage("list add", IconFactory.getIcon("list add"))));
    // The icon and its headlineStyle label name the add button inside the sentence that begins
    // with 'Mit'.
    document.append(i18n.format(" {scene}"), headlineStyle);

    // The German verb phrase is split around the delete icon: 'können ... hinzugefügt und mit'
    // comes before it and ' gelöscht werden' after it, so the icon lands mid-sentence.
    document.append(i18n.format(" können {scenes} hinzugefügt und mit "), bodyStyle);

    document.append(new SwtImageAdapter(WidgetFactory.getImage("edit delete", IconFactory.getIcon("edit delete"))));
    document.append(" gelöscht werden.\nMit ", bodyStyle);

    document.append(new SwtImageAdapter(WidgetFactory.getImage("list add", IconFactory.getIcon("list add"))));
    document.append(i18n.format(" {scene} unterteilen"), headlineStyle);

    // sceneGender selects 'eine' or 'ein', with other as the fallback. The sentence is closed with
    // a period here, so neither branch below has to punctuate it.
    document.append(i18n.format(" kann {sceneGender, select, female {eine} other {ein}} {scene} in mehrere Unterteilungen ")
        + "gegliedert werden.", bodyStyle);

    if (scriptDocument.getType() == DocumentType.MOVIE) {
      // This block opens with a blank line only, since the split sentence above is already
      // complete.
      document.append("\n\nDas Drehbuch kann manuell, durch Abfrage, über die Tab-Taste oder automatisch formatiert werden:\n\n"
          + "Standardmäßig erfolgt die Formatierung über Shortcuts oder über ein Pop-Up-Menü (öffnet sich nach zweimal ENTER):\n\n\t", bodyStyle);

      // Each entry is icon, label, tab, bracketed number, newline and tab; the closing tab indents
      // the next entry, and the Shot entry ends with a blank line.
      document.append(new SwtImageAdapter(WidgetFactory.getImage("text normal", IconFactory.getIcon("text normal"))));
      document.append(" Allgemein/Aktion\t[2]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("text name", IconFactory.getIcon("text name"))));
      document.append(" Sprechende Figur\t[3]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("text parenthetical", IconFactory.getIcon("text parenthetical"))));
      document.append(" Spielanweisung\t[4]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("text dialog", IconFactory.getIcon("text dialog"))));
      document.append(" Dialog\t[5]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("scene board", IconFactory.getIcon("scene board"))));
      document.append(" Szenenübergang\t[6]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("camera", IconFactory.getIcon("camera"))));
      document.append(" Shot\t[7]\n\nDie einzelnen Formatierungs-Stile können auch mit der Tab-Taste angesteuert werden.\n\n"
          + "Die Autoformatierung muss mit ", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("draw magic wand", IconFactory.getIcon("draw magic wand"))));
      document.append(" aktiviert werden. Der Text wird stets dann formatiert, wenn eine Eingabe durch ENTER abgeschlossen wird. "
          + "Die Autoformatierung erkennt den Charakter des eingegebenen Textes, sofern er folgenden Drehbuchstandards entspricht:\n\n", bodyStyle);

      // infoStyle carries the example script lines and emptyBodyStyle the <Freizeile> markers, so
      // the required blank lines are shown as marked lines.
      document.append("\tAllgemein/Aktion\n\t", infoStyle);
      document.append("<Freizeile>\n", emptyBodyStyle);
      document.append("\tFIGUR\n\t(Spielanweisung)\n\tDialog\n\t", infoStyle);
      document.append("<Freizeile>\n", emptyBodyStyle);
      document.append("\tSZENENÜBERGANG:\n\n", infoStyle);

      // Each rule goes through the three-argument append with noteStyle as its paragraph style,
      // and the closing newline makes it a separate note paragraph.
      document.append("Freizeile zwischen Allgemein/Aktion und sprechender Figur\n", bodyStyle, noteStyle);
      document.append("Sprechende Figur in Großbuchstaben\n", bodyStyle, noteStyle);
      document.append("Spielanweisung in runden Klammern\n", bodyStyle, noteStyle);
      document.append("Freizeile zwischen Dialog und Allgemein/Aktion\n", bodyStyle, noteStyle);
      document.append("Freizeile vor Szenenübergängen\n", bodyStyle, noteStyle);
      document.append("Szenenübergänge in Großbuchstaben und mit Doppelpunkt\n", bodyStyle, noteStyle);

      document.append("\nDie Autoformatierung kann auch einen markierten Text im Nachhinein formatieren, sofern obige Regeln beachtet wurden.", bodyStyle, indentedStyle);
    }

    // Every document type reaches this point; the leading blank line separates it from either the
    // split sentence or the last paragraph of the movie block.
    document.append("\n\nAls Navigator der Texte-Ansicht dient die Ansicht 'Übersicht'. Beide Ansichten sind miteinander verlinkt.\n\n", bodyStyle, indentedStyle);

    document.append("Über ", bodyStyle);

    document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
    document.append(" können die Grundeinstellungen der Ansicht verändert werden.\n\n", bodyStyle);

    document.append("Diese Hilfe kann über den x-Button (rechts unten) geschlossen und über ", bodyStyle, indentedStyle);

    // The settings icon is reused to mark where the help can be shown again; the text ends without
    // a newline.
    document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
    document.append(" jederzeit wieder eingeblendet werden.", bodyStyle, indentedStyle);
  }

}
