/*
 * Fills a supplied Document with the English help text for the script view, mixing literal text,
 * inline icons and braced terms resolved through the script document's I18n. The single method
 * writes from front to back: an introduction on adding, deleting and splitting scenes, then a
 * formatting guide only when the document type is MOVIE, then closing notes on navigation,
 * settings and reopening the help. Icons are SwtImageAdapter objects appended between text
 * segments, so the call order decides where each icon sits in a sentence. The caller supplies all
 * character and paragraph styles.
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

public class ScriptHelpGeneratorEnglish implements ScriptHelpGenerator {

  @Override
  public void generateHelpContens(final ScriptDocument scriptDocument, final Document document,
      final CharacterStyle bodyStyle, final CharacterStyle headlineStyle, final CharacterStyle infoStyle,
      final CharacterStyle emptyBodyStyle, final ParagraphStyle indentedStyle, final ParagraphStyle noteStyle) {
    final I18n i18n = scriptDocument.getI18n();

    // The first segment uses setText while every later one uses append, so this call has to stay
    // first. Only segments that contain braced terms such as {theScript} go through i18n.format;
    // the capitalised {Scenes} is used where it starts a sentence.
    document.setText(i18n.format("In {theScript} the individual {scenes} of the story are fleshed out.\n\n"
        + "{Scenes} are created with "), bodyStyle);

    // Each icon is looked up by the same name twice: IconFactory.getIcon supplies the icon and
    // WidgetFactory.getImage receives it under that name. The result is wrapped in an
    // SwtImageAdapter so it sits inline between the text segments.
    document.append(new SwtImageAdapter(WidgetFactory.getImage("list add", IconFactory.getIcon("list add"))));
    // The button label after the icon is set in headlineStyle so it stands apart from the
    // surrounding bodyStyle text.
    document.append(i18n.format(" {Scene}"), headlineStyle);

    document.append(" and can be deleted with ", bodyStyle);

    document.append(new SwtImageAdapter(WidgetFactory.getImage("edit delete", IconFactory.getIcon("edit delete"))));
    document.append(".\n" + i18n.format("A {scene} may be split into multiple parts with "), bodyStyle);

    document.append(new SwtImageAdapter(WidgetFactory.getImage("list add", IconFactory.getIcon("list add"))));
    document.append(i18n.format(" Split {scene}"), headlineStyle);


    // Formatting help is added only for movie scripts. Other document types only end the
    // sentence before the closing paragraphs.
    if (scriptDocument.getType() == DocumentType.MOVIE) {
      // The leading period closes the Split scene sentence left open above, and the trailing tab
      // indents the first list entry.
      document.append(".\n\nThe script may be formatted manually, via prompt, with the tab-key or automatically:\n\n"
          + "By default, formatting happens via keyboard short-cuts or with a pop-up prompt (which opens after pressing ENTER twice):\n\n\t", bodyStyle);

      // Each entry is icon, label, tab, bracketed number, newline and tab, so the closing tab of
      // one entry indents the next; the Shot entry ends with a blank line instead.
      document.append(new SwtImageAdapter(WidgetFactory.getImage("text normal", IconFactory.getIcon("text normal"))));
      document.append(" General/Action\t[2]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("text name", IconFactory.getIcon("text name"))));
      document.append(" Character\t[3]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("text parenthetical", IconFactory.getIcon("text parenthetical"))));
      document.append(" Parenthetical text\t[4]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("text dialog", IconFactory.getIcon("text dialog"))));
      document.append(" Dialog\t[5]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("scene board", IconFactory.getIcon("scene board"))));
      document.append(" Scene transition\t[6]\n\t", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("camera", IconFactory.getIcon("camera"))));
      document.append(" Shot\t[7]\n\n" +
          "The different formatting styles can also be activated with the tab-key.\n\n" +
          "Auto-formatting has to be activated with ", bodyStyle);

      document.append(new SwtImageAdapter(WidgetFactory.getImage("draw magic wand", IconFactory.getIcon("draw magic wand"))));
      document.append(" . The text entered will always be formatted when a paragraph is finished with the ENTER key. "
          + "Auto-formatting recognizes the style of the paragraph if it adheres to the following script writing rules:\n\n", bodyStyle);

      // The sample layout alternates infoStyle for the example script lines with emptyBodyStyle
      // for the <empty line> markers, so the required blank lines show up as distinct marked
      // lines.
      document.append("\tGeneral/Action\n\t", infoStyle);
      document.append("<empty line>\n", emptyBodyStyle);
      document.append("\tCHARACTER\n\t(Parenthetical)\n\tDialog\n\t", infoStyle);
      document.append("<empty line>\n", emptyBodyStyle);
      document.append("\tSCENE TRANSITION:\n\n", infoStyle);

      // The three-argument append also passes noteStyle as the paragraph style, and every rule
      // ends in a newline so each one becomes its own note paragraph.
      document.append("Empty line between general/action text and character\n", bodyStyle, noteStyle);
      document.append("Speaking character in capital letters\n", bodyStyle, noteStyle);
      document.append("Parenthetical text in round brackets\n", bodyStyle, noteStyle);
      document.append("Empty line between dialog and general/action text\n", bodyStyle, noteStyle);
      document.append("Empty line before scene transitions\n", bodyStyle, noteStyle);
      document.append("Scene transitions in capital letters and with colon\n", bodyStyle, noteStyle);

      document.append("\nAuto-formatting may also be used to format selected text, when the above rules have been followed.", bodyStyle, indentedStyle);
    } else {
      document.append(".", bodyStyle);
    }

    // Both branches stop mid-paragraph without a newline, so this closing section opens with a
    // blank line.
    document.append("\n\nThe Overview panel functions as navigator for the Texts panel. Both panels work in a linked fashion.\n\n", bodyStyle, indentedStyle);

    document.append("The settings of this panel can be modified with ", bodyStyle);

    document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
    document.append(" .\n\n", bodyStyle);

    document.append("This help can be closed with the X-button in the lower right corner "
        + "and can be shown again at any time using the ", bodyStyle, indentedStyle);

    // The application settings icon is reused here to mark the menu from which the help can be
    // reopened; the final segment ends without a newline.
    document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
    document.append(" menu.", bodyStyle, indentedStyle);
  }

}
