/*
 * Builds the German help text for the outline view by appending styled text runs and inline
 * toolbar icons, in order, into the given Document. Several passages go through the document's
 * I18n, whose patterns use select clauses on stepGender and sceneGender so the German article
 * agrees with the configured step and scene names. The middle section depends on the plot:
 * drag-and-drop rules for steps, scenes, turning points and structure when the plot is the
 * ScriptDocument itself, storyline ordering rules otherwise. The closing lines about settings and
 * reopening the help are the same in both cases.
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

public class HelpGeneratorGerman implements MainPanelWithHelp.HelpGenerator {

	@Override
	public void generateHelpContens(Document contents,
									ParagraphStyle defaultPS,
									ParagraphStyle smallPS,
									CharacterStyle defaultCS,
									CharacterStyle italicCS,
									ScriptDocument document,
									Plot plot) {
		I18n i18n = document.getI18n();
		// Bold is made as a copy of defaultCS, so it keeps the caller's font settings and only
		// adds weight; the caller's style object is left unchanged.
		final CharacterStyle boldCS = new CharacterStyle(defaultCS);
		boldCS.setBold(true);

		contents.append(i18n.format("Die Übersichts-Ansicht dient zur Navigation. Außerdem kann hier {stepGender, select, female {jede} male {jeder} other {jedes}} {step} bzw. {sceneGender, select, female {jede} male {jeder} other {jedes}} {scene} in einem kurzen Satz zusammengefasst werden. "), defaultCS);
		contents.append("Wird keine Zusammenfassung in die Zeile eingetragen, erscheint automatisch der Text, der in die Texte-Ansicht eingetragen wird.", boldCS);
		contents.append(" Dieses Verhalten kann im ", defaultCS);
		// Icons are inserted inline between text runs, so each sentence is split around the image
		// and the append order must follow the reading order.
		contents.append(new SwtImageAdapter(WidgetFactory.getImage("application settings")));
		contents.append("-Menü konfiguriert werden.", defaultCS);

		contents.append("\n\nMit dem ", defaultCS);
		contents.append(new SwtImageAdapter(WidgetFactory.getImage("list add")));
		contents.append(" Button in der globalen Toolbar können Elemente hinzugefügt und mit ", defaultCS);
		contents.append(new SwtImageAdapter(WidgetFactory.getImage("edit delete")));
		contents.append(" gelöscht werden.\n\n", defaultCS);

		// The full outline text is shown only when the plot is the document itself; any other plot
		// gets the storyline text in the else branch.
		if (plot instanceof ScriptDocument) {
			contents.append("Alle Elemente der Übersichts-Ansicht können per Drag&Drop verschoben werden:\n\n", defaultCS);

			// This line and the two icon lines that follow use smallPS, which sets them apart as a
			// short list of draggable element kinds.
			contents.append(i18n.format("{steps}, {scenes} und unterteilte {scenes}\n"), defaultCS, smallPS);
			// Both styles are copied so that the greying below changes only these copies and
			// leaves defaultCS and italicCS untouched for the rest of the text.
			final CharacterStyle turningPointCS = new CharacterStyle(defaultCS);
			final CharacterStyle accentTurningPointCS = new CharacterStyle(italicCS);
			final String plusFeatureRemark = "Ab ObriVik PLUS:\n";
			// When bit 0x20 of the enabled feature set is clear, the turning-point and structure
			// passages are drawn in grey (100, 100, 100) and preceded once by the bold remark.
			if ((ObriVik.getFeatureSet().getEnabledFeatures() & 0x20) == 0) {
				final Color grey = new Color(100, 100, 100);
				turningPointCS.setForegroundColor(grey);
				accentTurningPointCS.setForegroundColor(grey);
				contents.append(plusFeatureRemark, boldCS, defaultPS);
			}
			contents.append("Wendepunkte (bei aktivem ", turningPointCS, smallPS);
			contents.append(new SwtImageAdapter(WidgetFactory.getImage("show plot-points")));
			contents.append(" Button)\n", turningPointCS, smallPS);
			contents.append("die Akte, Sequenzen oder Stadien der Story (bei aktivem ", turningPointCS, smallPS);
			contents.append(new SwtImageAdapter(WidgetFactory.getImage("show structure")));
			contents.append(" Button)\n", turningPointCS, smallPS);

			// Switching back to defaultPS ends the small list paragraph; the italic runs below
			// pick out the prepositions "zwischen" and "auf".
			contents.append("\nAkte, Sequenzen bzw. Stadien werden", turningPointCS, defaultPS);
			contents.append(" zwischen ", accentTurningPointCS);
			// The formatted sentence and the next sentence's opening are joined into one string,
			// so both are appended as a single run in turningPointCS.
			contents.append(i18n.format("{steps} oder {scenes} gedroppt.\n\n") +
					"Wendepunkte werden", turningPointCS);
			contents.append(" auf ", accentTurningPointCS);
			contents.append(i18n.format("{sceneGender, select, female {eine} male {einen} other {ein}} {scene} oder {stepGender, select, female {eine} male {einen} other {ein}} {step} gedroppt und heften sich unten an das Element.\n\nSolange ein Wendepunkt noch nicht auf {stepGender, select, female {eine} male {einen} other {ein}} {step} oder {sceneGender, select, female {eine} male {einen} other {ein}} {scene} gesetzt wurde, ist er an die Struktur gekoppelt: Er verschiebt sich z.B. automatisch mit dem Akt, in dem er verortet ist, mit.\n\nSobald ein Wendepunkt mit {sceneGender, select, female {einer bestimmten} male {einem bestimmten} other {einem bestimmten}} {scene} gekoppelt wurde, wird dies durch eine hochgestellte gestrichelte Linie dargestellt.\n\nFallen mehrere Wendepunkte in {sceneGender, select, female {einer} other {einem}} {scene} zusammen, so werden sie zusammengefasst. Sie können jederzeit wieder getrennt werden.\n\nDie Reihenfolge der Wendepunkte passt sich stets automatisch an."), turningPointCS);
		} else {
			// Storyline branch: describes unnumbered items marked with *, moving steps between
			// outline views, and the unlock button that lets the storyline keep its own order.
			contents.append(i18n.format("In dieser Ansicht kann eine einzelne Storyline entwickelt werden.\n\n{steps} und {scenes}, die nicht Bestandteil der Story sind, werden nicht nummeriert, sondern sind mit * gekennzeichnet.\n\nAlle Elemente der Storyline können per Drag&Drop verschoben werden.\n\n{steps} können per Drag&Drop zwischen verschiedenen Outline-Ansichten ein- und aussortiert werden.\n\nIm Normalfall ist die Reihenfolge der {steps} in der Storyline an die Reihenfolge in der Story gekoppelt. Durch Aktivierung des "), defaultCS);
			contents.append(new SwtImageAdapter(WidgetFactory.getImage("order unlock")));
			contents.append(i18n.format(" Buttons kann die Storyline eine eigene Reihenfolge erhalten. Bei Deaktivierung werden die {steps} wieder synchronisiert, so dass die Reihenfolge der Storyline wieder mit jener der Story übereinstimmt."), defaultCS);
		}

		contents.append("\n\nÜber ", defaultCS);
		// Unlike the other settings icon lookups, this one passes an IconFactory icon along with
		// the name.
		contents.append(new SwtImageAdapter(WidgetFactory.getImage("application settings", IconFactory.getIcon("application settings"))));
		contents.append(" können die Grundeinstellungen der Ansicht verändert werden.\n\n", defaultCS);

		// Closing remark, appended in both branches, on how to close and reopen the help.
		contents.append("Diese Hilfe kann über den x-Button (rechts unten) geschlossen und über ", defaultCS);
		contents.append(new SwtImageAdapter(WidgetFactory.getImage("application settings")));
		contents.append(" jederzeit wieder eingeblendet werden.", defaultCS);
	}
}
