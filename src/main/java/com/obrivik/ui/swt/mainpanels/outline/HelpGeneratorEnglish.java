/*
 * Builds the English help text for the outline panel by appending styled text runs and inline
 * icons, in order, to the given Document. Strings containing braced terms such as {step} are
 * passed through i18n.format first, while plain strings are appended as they are. A ScriptDocument
 * plot gets the drag-and-drop and turning-point explanation, and any other plot gets the storyline
 * explanation. Both end with the settings-button and closing paragraphs.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.text.document.Document;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithHelp;
import com.obrivik.ui.swt.text.SwtImageAdapter;
import com.obrivik.ui.swt.util.WidgetFactory;

public class HelpGeneratorEnglish implements MainPanelWithHelp.HelpGenerator {

	@Override
	public void generateHelpContens(Document document,
			ParagraphStyle introParagraphStyle, 
			ParagraphStyle paragraphStyle,
			CharacterStyle plainCharStyle,
			CharacterStyle plainCharSecondaryStyle,
			ScriptDocument scriptDocument,
			Plot plot)
	{
		I18n i18n = scriptDocument.getI18n();

		// Copied from the plain style, so making it bold leaves the caller's style unchanged.
		CharacterStyle boldCharStyle = new CharacterStyle(plainCharStyle);
		boldCharStyle.setBold(true);

		String str1 = "The Overview panel is for navigation. It also allows to summarize each {step} resp. each {scene} in one short sentence. ";
		document.append(i18n.format(str1), plainCharStyle);
		// The only sentence in bold in the opening paragraph.
		document.append("If no summary is entered, the text entered in the Text panel is automatically displayed.", boldCharStyle);
		document.append(" This behavior can be customized in the ", plainCharStyle);
		document.append(
			new SwtImageAdapter(WidgetFactory.getImage("application settings", 
			IconFactory.getIcon("application settings")))
		);
		document.append(" menu.", plainCharStyle);

		document.append("\n\nThe ", plainCharStyle);
		document.append(new SwtImageAdapter(WidgetFactory.getImage("list add")));
		document.append(" button in the global toolbar will add new elements while the ",
				plainCharStyle);
		document.append(new SwtImageAdapter(WidgetFactory.getImage("edit delete")));
		document.append(" button deletes them.\n\n", plainCharStyle);

		// The text differs by plot type, and only this branch uses the intro and paragraph styles.
		if (plot instanceof ScriptDocument) {
			String str = "All elements in the Overview panel can be moved via drag&drop:\n\n";
			document.append(str, plainCharStyle);
			document.append(i18n.format("{steps}, {scenes} and split {scenes}\n"), plainCharStyle, paragraphStyle);
			CharacterStyle charStyle = new CharacterStyle(plainCharStyle);
			CharacterStyle styleGrey = new CharacterStyle(plainCharSecondaryStyle);
			// When the enabled-feature mask lacks bit 0x20, the turning-point and structure lines
			// are drawn in grey (100, 100, 100) under a bold heading line; otherwise they keep the
			// plain colors.
			if ((ObriVik.getFeatureSet().getEnabledFeatures() & 0x20) == 0) {
				Color grey = new Color(100, 100, 100);
				charStyle.setForegroundColor(grey);
				styleGrey.setForegroundColor(grey);
				document.append("ObriVik PLUS and up:\n", boldCharStyle, introParagraphStyle);
			}
			document.append("turning-points (activated ", charStyle, paragraphStyle);
			document.append(new SwtImageAdapter(WidgetFactory.getImage("show plot-points")));
			document.append(" button)\n", charStyle, paragraphStyle);
			document.append("acts, sequences, stages of the story (activated ", charStyle, paragraphStyle);
			document.append(new SwtImageAdapter(WidgetFactory.getImage("show structure")));
			document.append(" button)\n", charStyle, paragraphStyle);

			document.append("\nActs, sequences or stages can be dropped", charStyle, introParagraphStyle);
			document.append(" between ", styleGrey);
			// Only the first part goes through i18n.format, and the turning-point sentence is
			// concatenated afterwards as plain text.
			document.append(i18n.format("{steps} or {scenes}.\n\n") + "Turning-points are dragged", charStyle);
			document.append(" onto ", styleGrey);

			// Continues the sentence opened by "Turning-pointsare dragged onto" and must stay in
			// that order.
			String strTurningPoints = "a {scene} or {step} and are attached below it.\n\nAs long as a turning-point has not been assigned to a {step} or {scene}, it is bound to the structure: It automatically moves along with for example the act to which it belongs.\n\nWhen a turning-point has been assigned to a specific {scene}, this is indicated by an elevated dashed line.\n\nShould multiple turning-points have been assigned to the same {scene}, they will be combined. They can be disconnected at any time.\n\nThe order of turning-points is always automatically adjusted.";
			document.append(i18n.format(strTurningPoints), charStyle);
		} else {
			// The storyline branch uses only the plain character style and no paragraph styles.
			String str = "This panel allows to develop an individual storyline.\n\n{Steps} and {scenes} which are not yet part of the story are not numbered, but instead get an asterisk (*) appended.\n\nAll elements of the storyline can be moved via drag&drop.\n\n{Steps} may also be dragged between different Outline panels to make them appear or disappear in certain storylines at the drop position.\n\nBy default the order of {steps} within a storyline is synchronized with their order in the story. By activating the ";
			document.append(i18n.format(str), plainCharStyle);
			document.append(new SwtImageAdapter(WidgetFactory.getImage("order unlock")));

			String str2 = " button the order in the storyline may be different. When deactivating this mode, the {steps} are again brought into the same order within the story and storyline.";
			document.append(i18n.format(str2), plainCharStyle);
		}

		// This closing part is appended for both plot types.
		document.append("\n\nThe ", plainCharStyle);
		document.append(new SwtImageAdapter(
				 WidgetFactory.getImage("application settings", 
				 IconFactory.getIcon("application settings")))
			);

		String str6 = " button allows to modify the settings of the panel.";
		document.append(str6, plainCharStyle);

		String str7 = "\n\nThis help text can be closed with the X-button in the lower right corner and can be shown again at any time via the ";
		document.append(str7, plainCharStyle);

		// Unlike the settings icons above, this one is fetched with the single-argument getImage.
		document.append(new SwtImageAdapter(WidgetFactory.getImage("application settings")));

		document.append(" button.", plainCharStyle);
	}
}
