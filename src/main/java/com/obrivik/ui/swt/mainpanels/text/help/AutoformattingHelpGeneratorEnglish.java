/*
 * Fills a document with the English explanation of auto-formatting and ends with the question
 * whether it should be turned on. It first shows sample lines laid out in script form, then one
 * line per formatting rule, and then a sentence with two inline icons that shows where the rules
 * can be found again. Every insert uses the current text length as its offset, so the text appears
 * in the order of the calls.
 */
package com.obrivik.ui.swt.mainpanels.text.help;

import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class AutoformattingHelpGeneratorEnglish implements AutoformattingHelpGenerator {
	@Override
	public void generateHelpContens(Document doc, ParagraphStyle paraStyle, ParagraphStyle paraRuleStyle, CharacterStyle textStyle, CharacterStyle typeStyle, CharacterStyle emptylineStyle)
	{
		// Opening paragraph in `textStyle` only. The blank line after it separates it from the
		// layout sample.
		doc.insert(doc.getTextLength(), "Auto-formatting allows fluent typing without being prompted for the paragraph style. Text is being formatted the moment that a paragraph is finished by hitting ENTER. The style of the entered text is recognized when it adheres to the following script writing standards:\n\n", textStyle);

		// The sample starts by setting `paraStyle` as the paragraph style. Script elements are
		// shown in `typeStyle` with a leading tab.
		doc.insert(doc.getTextLength(), "\tGeneral/Action\n\t", typeStyle, paraStyle);
		// The empty-line placeholder gets its own style so that it stands out from real sample
		// text.
		doc.insert(doc.getTextLength(), "<empty line>\n", emptylineStyle);
		doc.insert(doc.getTextLength(), "\tCHARACTER\n\t(parenthetical)\n\tDialog\n\t", typeStyle);
		doc.insert(doc.getTextLength(), "<empty line>\n", emptylineStyle);
		doc.insert(doc.getTextLength(), "\tSCENE TRANSITION:\n\n", typeStyle);

		// Each rule is its own paragraph, inserted with `paraRuleStyle`.
		doc.insert(doc.getTextLength(), "Empty line between general/action text and speaking character\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Speaking character in capital letters\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Parenthetical text within parentheses\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Empty line between dialog and general/action text\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Empty line before scene transitions\n", textStyle, paraRuleStyle);
		doc.insert(doc.getTextLength(), "Scene transitions in capital letters followed by a colon\n", textStyle, paraRuleStyle);

		// Switches the paragraph style back to `paraStyle` for the closing text.
		doc.insert(doc.getTextLength(), "\nAuto-formatting may also be used to format selected text when the above rules have been followed.\n\nThese rules are always accessible via the ", textStyle, paraStyle);
		// Icons are inserted inline as images wrapped in `SwtImageAdapter`, taken from the named
		// icon.
		doc.insert(doc.getTextLength(), new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
		doc.insert(doc.getTextLength(), " button and selecting ", textStyle, paraStyle);
		doc.insert(doc.getTextLength(), new SwtImageAdapter(WidgetFactory.getImage("help contents", IconFactory.getIcon("help contents"))));
		doc.insert(doc.getTextLength(), ".\n\n", textStyle);

		// No trailing newline, so the question is the final paragraph.
		doc.insert(doc.getTextLength(), "Shall auto-formatting be activated now?", textStyle);
	}
}
