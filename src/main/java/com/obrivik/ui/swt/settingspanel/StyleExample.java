/*
 * Supplies fixed sample content for previewing text styles, where each entry pairs a style name
 * with a text to show in that style. Two static builders return a German set and an English set.
 * Both hold 22 entries with the same sequence of style names, so only the wording differs by
 * language. Each set first shows three numbered heading levels and three paragraphs in the normal
 * style. It then builds a short screenplay from the script styles: a primary heading, action text,
 * named dialog with parentheticals, a transition and a second scene.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.i18n.I18n;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.ScriptTextSettings;

/**
 * A plain pair with package-private final fields that callers read directly; there are no
 * accessors.
 */
class StyleExample {
	/**
	 * Either a literal such as "heading1" or the name of a spec from the default or script text
	 * settings.
	 */
	final String styleName;
	/**
	 * May carry tabs and line breaks that belong to the sample itself. Heading entries put a tab
	 * between number and title, and some entries start or end with \n, so line breaks between
	 * entries come from the strings rather than from the array.
	 */
	final String exampleText;

	/**
	 * Both values are stored as given; neither is checked for null or emptiness.
	 */
	StyleExample(String styleName, String exampleText) {
		this.styleName = styleName;
		this.exampleText = exampleText;
	}

	/**
	 * Builds a new array on each call, so a caller may reorder or change it without affecting
	 * later calls. The heading numbers "1", "1.1" and "1.1.1" follow the depth of heading1 to
	 * heading3. Entries that should begin on a fresh line carry their own break, for example the
	 * action text after the first primary heading starts with "\n" and the transition "Cut to:"
	 * ends with one.
	 */
	static StyleExample[] getGermanExamples(final I18n i18n) {
		return new StyleExample[] {
			new StyleExample(
					"heading1",
					"1\t" +
					"Überschrift"),

			new StyleExample(
					"heading2",
					"1.1\t" +
					"Überschrift zweiter Ordnung"),

			new StyleExample(
					"heading3",
					"1.1.1\t" +
					"Überschrift dritter Ordnung"),

			new StyleExample(
					DefaultTextSettings.kNormalSpec.name,
					"Als Blindtext wird Text bezeichnet, den man bei der Gestaltung von Publikationen verwendet, wenn der eigentliche Text noch nicht vorliegt."),

			new StyleExample(
					DefaultTextSettings.kNormalSpec.name,
					"Mit Hilfe des Blindtextes kann die Verteilung des Textes auf der Seite (Layout oder Satzspiegel) sowie "
							+ "Lesbarkeit und Platzbedarf der verwendeten Schriftarten (Typografie) beurteilt werden. "
							+ "Er besteht aus einer mehr oder minder sinnlosen Folge von Wörtern, oft auch nur aus wortähnlichen Silbenfolgen. "
							+ "Ein bekanntes Beispiel dafür ist das „lateinische“ Lorem ipsum."),

			new StyleExample(
					DefaultTextSettings.kNormalSpec.name,
					"(Quelle: http://de.wikipedia.org/wiki/Blindtext)\n"),

			new StyleExample(
					ScriptTextSettings.kPrimaryHeadingSpec.name,
					"Buchstabhausen"),

			new StyleExample(
					ScriptTextSettings.kScriptSpec.name,
					"\nWeit hinten, hinter den Wortbergen, fern der Länder Vokalien und Konsonantien leben die Blindtexte. "
							+ "Abgeschieden wohnen sie in Buchstabhausen an der Küste des Semantik, eines großen Sprachozeans. "
							+ "Ein kleines Bächlein namens Duden fließt durch ihren Ort und versorgt sie mit den nötigen Regelialien. "
							+ "Es ist ein paradiesmatisches Land, in dem einem gebratene Satzteile in den Mund fliegen. "
							+ "Nicht einmal von der allmächtigen Interpunktion werden die Blindtexte beherrscht – "
							+ "ein geradezu unorthographisches Leben."),

			new StyleExample(
					ScriptTextSettings.kScriptSpec.name,
					"Eines Tages aber beschloss eine kleine Zeile Blindtext, ihr Name war LOREM IPSUM, "
							+ "hinaus zu gehen in die weite Grammatik. Der große Oxmox riet ihr davon ab.\n"),

			new StyleExample(
					ScriptTextSettings.kDialogNameSpec.name,
					"Oxmox"),

			new StyleExample(
					ScriptTextSettings.kParentheticalSpec.name,
					"(bedrohlich)"),

			new StyleExample(
					ScriptTextSettings.kDialogSpec.name,
					"Dort wimmelt es von bösen Kommata, wilden Fragezeichen und hinterhältigen Semikoli!\n"),

			new StyleExample(
					ScriptTextSettings.kScriptSpec.name,
					"Doch das Blindtextchen ließ sich nicht beirren. Es packte seine sieben Versalien, "
							+ "schob sich sein Initial in den Gürtel und machte sich auf den Weg. Als es "
							+ "die ersten Hügel des Kursivgebirges erklommen hatte, warf es einen letzten "
							+ "Blick zurück auf die Skyline seiner Heimatstadt Buchstabhausen, die "
							+ "Headline von Alphabetdorf und die Subline seiner eigenen Straße, der "
							+ "Zeilengasse. Wehmütig lief ihm eine rethorische Frage über die Wange, "
							+ "dann setzte es seinen Weg fort. Unterwegs traf es eine Copy. Die Copy "
							+ "warnte das Blindtextchen.\n"),

			new StyleExample(
					ScriptTextSettings.kDialogNameSpec.name,
					"Copy"),

			new StyleExample(
					ScriptTextSettings.kDialogSpec.name,
					"Da, wo ich herkam, bin ich zigmal umgeschrieben worden und alles, "
							+ "was von meinem Ursprung noch übrig ist, ist das Wort „und“.\n"
							+ "Kehre lieber um und geh’ wieder in dein eigenes, sicheres Land zurück!\n"),

			new StyleExample(
					ScriptTextSettings.kScriptSpec.name,
					"Doch alles Gutzureden konnte es nicht überzeugen und so dauerte es nicht lange, "
							+ "bis ihm ein paar heimtückische Werbetexter auflauerten, es mit Longe und "
							+ "Parole betrunken machten und es dann in ihre Agentur schleppten, wo sie es "
							+ "für ihre Projekte wieder und wieder missbrauchten.\n"
							+ "Und wenn es nicht umgeschrieben wurde, dann benutzen Sie es noch heute."),

			new StyleExample(
					ScriptTextSettings.kScriptSpec.name,
					"(Quelle: http://www.all2e.com/Ressourcen/Blindtexte/Weit-hinter-den-Wortbergen)"),

			new StyleExample(
					ScriptTextSettings.kTransitionSpec.name,
					"Cut to:\n"),

			new StyleExample(
					ScriptTextSettings.kPrimaryHeadingSpec.name,
					"Wald"),

			new StyleExample(
					ScriptTextSettings.kDialogNameSpec.name,
					"\nRumpelstilzchen"),

			new StyleExample(
					ScriptTextSettings.kParentheticalSpec.name,
					"(wichtigtuerisch)"),

			new StyleExample(
					ScriptTextSettings.kDialogSpec.name,
					"Falsches Üben von Xylophonmusik quält jeden größeren Zwerg.")
		};
	}

	/**
	 * The English set mirrors the German one index by index in style name. Index 9 is the
	 * dialog-name entry "Oxmox" in both, and index 18 is the primary heading, "Wald" in German and
	 * "Deep woods" here. A caller can therefore switch language without the style sequence
	 * changing. As with the German set, a new array is built on every call.
	 */
	static StyleExample[] getEnglishExamples(final I18n i18n) {
		return new StyleExample[] {
				new StyleExample(
						"heading1",
						"1\t" +
						"Heading"),

				new StyleExample(
						"heading2",
						"1.1\t" +
						"Sub-Heading"),

				new StyleExample(
						"heading3",
						"1.1.1\t" +
						"Sub-Sub-Heading"),

				new StyleExample(
						DefaultTextSettings.kNormalSpec.name,
						"Filler text (also placeholder text or dummy text) is text that shares some characteristics "
								+ "of a real written text, but is random or otherwise generated. It may be used to display "
								+ "a sample of fonts, generate text for testing, or to spoof an e-mail spam filter."),

				new StyleExample(
						DefaultTextSettings.kNormalSpec.name,
						"The process of using filler text is sometimes called Greeking, although the text itself may be nonsense, "
								+ "or largely Latin, as in Lorem ipsum."),

				new StyleExample(
						DefaultTextSettings.kNormalSpec.name,
						"(Source: http://en.wikipedia.org/wiki/Filler_text)\n"),

				new StyleExample(
						ScriptTextSettings.kPrimaryHeadingSpec.name,
						"Letterston"),

				new StyleExample(
						ScriptTextSettings.kScriptSpec.name,
						"\nLorem ipsum dolor sit amet, consectetur adipisici elit, "
								+ "sed do eiusmod tempor incididunt ut labore et dolore "
								+ "magna aliqua. Ut enim ad minim veniam, quis nostrud "
								+ "exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat."),

				new StyleExample(
						ScriptTextSettings.kScriptSpec.name,
						"Duis aute irure dolor in reprehenderit in voluptate velit "
								+ "esse cillum dolore eu fugiat nulla pariatur. Excepteur "
								+ "sint occaecat cupidatat non proident, sunt in culpa qui "
								+ "officia deserunt mollit anim id est laborum.\n"),

				new StyleExample(
						ScriptTextSettings.kDialogNameSpec.name,
						"Oxmox"),

				new StyleExample(
						ScriptTextSettings.kParentheticalSpec.name,
						"(menacing)"),

				new StyleExample(
						ScriptTextSettings.kDialogSpec.name,
						"Ut enim ad minim veniam, quis nostrud exercitation ullamco "
								+ "laboris nisi ut aliquip ex ea commodo consequat!\n"),

				new StyleExample(
						ScriptTextSettings.kScriptSpec.name,
						"Lorem ipsum dolor sit amet, consectetur adipisici elit, "
								+ "sed do eiusmod tempor incididunt ut labore et dolore "
								+ "magna aliqua. Ut enim ad minim veniam, quis nostrud "
								+ "exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat.\n"),

				new StyleExample(
						ScriptTextSettings.kDialogNameSpec.name,
						"Binky"),

				new StyleExample(
						ScriptTextSettings.kDialogSpec.name,
						"Duis aute irure dolor in reprehenderit in voluptate velit "
								+ "esse cillum dolore eu fugiat nulla pariatur!\n"),

				new StyleExample(
						ScriptTextSettings.kScriptSpec.name,
						"Excepteur sint occaecat cupidatat non proident, sunt in culpa "
								+ "qui officia deserunt mollit anim id est laborum. "
								+ "Lorem ipsum dolor sit amet, consectetur adipisici elit, "
								+ "sed do eiusmod tempor incididunt ut labore et dolore "
								+ "magna aliqua. Ut enim ad minim veniam, quis nostrud "
								+ "exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat."),

				new StyleExample(
						ScriptTextSettings.kScriptSpec.name,
						"(Source: http://en.wikipedia.org/wiki/Lorem_ipsum)"),

				new StyleExample(
						ScriptTextSettings.kTransitionSpec.name,
						"Cut to:\n"),

				new StyleExample(
						ScriptTextSettings.kPrimaryHeadingSpec.name,
						"Deep woods"),

				new StyleExample(
						ScriptTextSettings.kDialogNameSpec.name,
						"\nRumpelstiltskin"),

				new StyleExample(
						ScriptTextSettings.kParentheticalSpec.name,
						"(bumptious)"),

				new StyleExample(
						ScriptTextSettings.kDialogSpec.name,
						"A quick brown fox jumps over the lazy dog.") };
	}
}
