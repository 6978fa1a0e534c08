package com.obrivik.ui.swt.mainpanels.guidance;

class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	/**
	 * Builds the station 9 part for a female protagonist whose arc runs from negative to positive.
	 * The low point paragraph is always added, and bit 0x1000 of flags then chooses how the part
	 * continues.
	 */
	private GuidancePart createStation9NegativeToPositiveFemale(int flags) {
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 8);

		addStation9Heading(nextPart, flags);

		nextPart.addParagraph("Die schwerste Prüfung als Tiefpunkt", 57, "" +
			"Am Tiefpunkt wird die Protagonistin mit ihrem bisher größten Hindernis, ihrer größten Furcht konfrontiert. Sie muss eine Feuerprobe bestehen. Sie begegnet ihrem Schicksal, steht am Scheideweg: Wird sie gewinnen oder verlieren, vielleicht sogar sterben?\n" +
			"Sie befindet sich in einem (moralischen) Dilemma: Sie muss sich zwischen zwei Übeln entscheiden. Die Entscheidung fällt ihr so schwer, weil beide Optionen negativ sind. Und weil sie nicht nur sie betreffen, sondern auch ihre Mitmenschen. Aber sie muss eine Wahl treffen, sie <i>muss</i> ein Opfer bringen, muss Verantwortung übernehmen. Ein Damoklesschwert schwebt über ihr.\n" +
			"Doch ihr Handeln beinhaltet nicht nur eine Gefahr, sondern auch eine Gelegenheit: Die Chance zu einem Befreiungsschlag oder sogar einer symbolischen Wiedergeburt."
		);

		// With bit 0x1000 clear, the part continues on the want/need path. With it set, the part
		// ends in a two-way turning point instead.
		if ((flags & 0x1000) == 0) {
			addFollowsWantNeedNegativeToPositiveFemale(nextPart,flags);
		} else {
			// Both station 10 variants are built here, before the call, so each has its own
			// station 11 chain. The positive one is passed first. They get false so that neither
			// starts with a peripetie paragraph.
			addTurningPointTwoChoiceNegative(nextPart, createStation10PositiveFemale(flags, false),
									 createStation10NegativeFemale(flags, false));
		}

		return nextPart;
	}

	/**
	 * Mirror of the negative-to-positive version: the same paragraph id 57, but the text describes
	 * a high point. The same 0x1000 switch applies.
	 */
	private GuidancePart createStation9PositiveToNegativeFemale(int flags) {
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 8);

		addStation9Heading(nextPart, flags);

		nextPart.addParagraph("Die schwerste Prüfung als Höhepunkt", 57, "" +
			"Am Höhepunkt wird die Protagonistin mit dem bisher größten Hindernis, ihrer größten Furcht konfrontiert. Sie muss eine Feuerprobe bestehen. Sie begegnet ihrem Schicksal, steht am Scheideweg: Wird sie gewinnen oder verlieren, vielleicht sogar sterben?\n" +
			"Sie befindet sich in einem (moralischen) Dilemma: Sie muss sich zwischen zwei Optionen entscheiden, <i>muss</i> eine Wahl treffen. Die Entscheidung fällt ihr sehr schwer, denn beide Optionen sind ähnlich verlockend oder ähnlich negativ. Und sie betreffen nicht nur sie, sondern auch ihre Mitmenschen.\n" +
			"Doch ihr Handeln beinhaltet nicht nur eine Gefahr, sondern auch eine Gelegenheit: Die Chance zu einem Befreiungsschlag oder sogar einer symbolischen Wiedergeburt."
		);

		if ((flags & 0x1000) == 0) {
			addFollowsWantNeedPositiveToNegativeFemale(nextPart,flags);
		} else {
			// The argument order is reversed from the negative-to-positive case: the negative
			// station 10 comes first. Keep the order in step with
			// addTurningPointTwoChoicePositive.
			addTurningPointTwoChoicePositive(nextPart, createStation10NegativeFemale(flags, false),
		                            createStation10PositiveFemale(flags, false));
		}

		return nextPart;
	}

	/**
	 * Adds the station interaction, the structure heading and the lead-in sentence of the closing
	 * section. The heading title and unit number come from the first matching structure bit.
	 */
	private void addStation10Heading(final GuidancePart nextPart, final int flags) {
		nextPart.addStationInteraction("Diesen Abschnitt", 8);

		String unit = getStructureUnitName(flags);
		String title;
		// Stays -1 only when no structure bit below is set, that is, for the "Schluss" title.
		int structureUnitNo = -1;

		// The structure flags decide which unit number the closing section is shown under
		if ((flags & 2) != 0) {
			// The bits are tested in this order and the first match wins. If both 2 and 0x200 are
			// set, for example, the title ends in " 3" and the unit number is 13.
			title = unit + " 3";
			structureUnitNo = 13;
		} else if ((flags & 4) != 0) {
			title = unit + " 4";
			structureUnitNo = 13;
		} else if ((flags & 0x10) != 0) {
			title = unit + " 5";
			structureUnitNo = 14;
		} else if ((flags & 0x20) != 0) {
			title = unit + " 6";
			structureUnitNo = 14;
		} else if ((flags & 0x40) != 0) {
			title = unit + " 7";
			structureUnitNo = 14;
		} else if ((flags & 0x80) != 0) {
			title = unit + " 8";
			structureUnitNo = 14;
		} else if ((flags & 0x100) != 0) {
			title = unit + " 9";
			structureUnitNo = 14;
		} else if ((flags & 0x200) != 0) {
			title = unit + " 10";
			structureUnitNo = 14;
		} else if ((flags & 0x400) != 0) {
			// Shows the same " 10" suffix as 0x200 but with unit number 9, which matches the unit
			// number station 11 uses for this bit. 0x200 has priority when both are set.
			title = unit + " 10";
			structureUnitNo = 9;
		} else {
			// Without a structure bit, the title is "Schluss" and addStructureHeading gets -1 as
			// its unit number.
			title = "Schluss";
		}

		addStructureHeading(nextPart, 81, title, 9, structureUnitNo);

		nextPart.addText("\n<b>Der Schlussteil löst den Konflikt auf und stellt die Konsequenzen der Geschichte dar.</b>");
	}

	/**
	 * Added only when station 10 follows a peripetie. It is called before the heading, so this
	 * paragraph appears above it.
	 */
	private void addPeripetiePositive(final GuidancePart nextPart) {
		nextPart.addParagraph("Umschlag ins Glück", 84,
			"Die Handlung verkehrt sich schlagartig vom Unglück ins Glück. Von einem Moment zum anderen dreht sich die negative Lage für die Hauptfigur in Positive: eine schlechte Nachricht entpuppt sich als eine gute, ein Nachteil wird zum Vorteil, Gefangenschaft verwandelt sich in Freiheit. Die Situation schlägt plötzlich in ihr Gegenteil um, von einem Extrem ins andere: der Gejagte wird zum Jäger, der Outsider zum Insider, der Feind zum Freund."
		);
	}

	private void addPeripetieNegative(final GuidancePart nextPart) {
		nextPart.addParagraph("Umschlag ins Unglück", 84,
							  "Die Handlung verkehrt sich schlagartig vom Glück ins Unglück. Von einem Moment zum anderen dreht sich die positive Lage für die Hauptfigur ins Negative: eine gute Nachricht entpuppt sich als eine schlechte, ein Vorteil wird zum Nachteil, Freiheit verwandelt sich in Gefangenschaft. Die Situation schlägt plötzlich in ihr Gegenteil um, von einem Extrem ins andere: der Jäger wird zum Gejagten, der Insider zum Outsider, der Freund zum Feind."
		);
	}

	/**
	 * Each station 10 builder creates a new part and links its own station 11 part after it. The
	 * station 11 chain is therefore built again for every station 10 part created.
	 */
	private GuidancePart createStation10PositiveMale(int flags, boolean followsPeripetie) {
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 9);

		// Every call in this file passes false, so the peripetie paragraph is skipped there.
		if (followsPeripetie)
			addPeripetiePositive(nextPart);

		addStation10Heading(nextPart, flags);

		nextPart.addParagraph("Zurück in das alte Leben", 58,
			"Der Protagonist war erfolgreich. Seine Mission ist erfüllt. Er kann als Sieger in sein altes Leben zurückkehren. Vielleicht wird er schon sehnsüchtig von seinen Liebsten erwartet. Seine Belohnung hat er mitgenommen. Aber er hat sich noch nicht mit seinen Feinden versöhnt.\n" +
			"Da wird eine Handlungsoption enthüllt, die den Zuschauer doch noch um den Sieg des Protagonisten fürchten lässt. Seine Feinde verfolgen ihn. Sie wollen die Belohnung zurück oder wollen Rache nehmen.\n" +
			"Der Protagonist wird von seinen Feinden eingeholt. Er muss erkennen, dass er doch noch nicht am Ziel angelangt ist, sondern weitere Gefahren vor ihm liegen.");

		// A positive station 10 always continues with the positive station 11. The negative
		// variants link to createStation11Negative instead.
		nextPart.setNextPart(createStation11Positive(flags));

		return nextPart;
	}

	private GuidancePart createStation10NegativeMale(int flags, boolean followsPeripetie) {
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 9);

		if (followsPeripetie)
			addPeripetieNegative(nextPart);

		addStation10Heading(nextPart, flags);

		nextPart.addParagraph("Zurück in das alte Leben", 58,
							  "Der Protagonist war erfolglos, hat aufgegeben. Seine Mission ist gescheitert. Er muss einen großen Verlust verkraften. Er begibt sich als geschlagener Verlierer und mit leeren Händen zurück in sein altes Leben.\n" +
								  "Da wird eine Handlungsoption enthüllt, wie der Antagonist doch noch besiegt werden kann. Der Spieß dreht sich um. Und der Protagonist kehrt noch einmal um!"
		);

		nextPart.setNextPart(createStation11Negative(flags));

		return nextPart;
	}

	private GuidancePart createStation10PositiveFemale(int flags, boolean followsPeripetie) {
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 9);

		if (followsPeripetie)
			addPeripetiePositive(nextPart);

		addStation10Heading(nextPart, flags);

		nextPart.addParagraph("Zurück in das alte Leben", 58, "" +
			"Die Protagonistin war erfolgreich. Ihre Mission ist erfüllt. Sie kann als Siegerin in ihr altes Leben zurückkehren. Vielleicht wird sie schon sehnsüchtig von ihren Liebsten erwartet. Ihre Belohnung hat sie mitgenommen. Aber sie hat sich noch nicht mit ihren Feinden versöhnt.\n" +
			"Da wird eine Handlungsoption enthüllt, die den Zuschauer doch noch um den Sieg der Protagonistin fürchten lässt. Ihre Feinde verfolgen sie. Sie wollen die Belohnung zurück oder wollen Rache nehmen.\n" +
			"Die Protagonistin wird von ihren Feinden eingeholt. Sie muss erkennen, dass sie doch noch nicht am Ziel angelangt ist, sondern weitere Gefahren vor ihr liegen.");

		nextPart.setNextPart(createStation11Positive(flags));

		return nextPart;
	}

	private GuidancePart createStation10NegativeFemale(int flags, boolean followsPeripetie) {
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 9);

		if (followsPeripetie)
			addPeripetieNegative(nextPart);

		addStation10Heading(nextPart, flags);

		nextPart.addParagraph("Zurück in das alte Leben", 58, "" +
			"Die Protagonistin war erfolglos, hat aufgegeben. Ihre Mission ist gescheitert. Sie muss einen großen Verlust verkraften. Sie begibt sich als geschlagene Verliererin und mit leeren Händen zurück in ihr altes Leben.\n" +
			"Da wird eine Handlungsoption enthüllt, wie der Antagonist doch noch besiegt werden kann. Der Spieß dreht sich um. Und die Protagonistin kehrt noch einmal um!"
		);

		nextPart.setNextPart(createStation11Negative(flags));

		return nextPart;
	}

	/**
	 * Adds a structure heading only when bit 0x400 or bit 8 is set. Otherwise the part has just
	 * the station interaction.
	 */
	private void addStation11Heading(final GuidancePart nextPart, final int flags) {
		nextPart.addStationInteraction("Diesen Abschnitt", 9);

		String unit = getStructureUnitName(flags);

		// 0x400 is tested first, so it wins when bit 8 is also set. Bit 8 is not tested in the
		// station 10 heading.
		if ((flags & 0x400) != 0) {
			addStructureHeading(nextPart, -1, unit + " 11", 10, 9);
		} else if ((flags & 8) != 0) {
			addStructureHeading(nextPart, -1, unit + " 5", 10, 279);
		}
	}

	/**
	 * Station 11 content shared by the positive and negative endings. Bit 0x2000 chooses the
	 * female wording, and otherwise the male wording is used. The two branches add the same
	 * paragraph ids in the same order, so edits to one should be made to the other.
	 */
	private void addCommonStation11(GuidancePart nextPart, int flags) {
		addStation11Heading(nextPart, flags);

		// fPlotPointName is placed in the text as it stands. For example, a name X gives "aus dem
		// X 2".
		if ((flags & 0x2000) != 0) {
			nextPart.addParagraph("Die Schlussspannung der letzten Prüfung", 59, "" +
				"Die Konsequenz, die sich aus dem " + fPlotPointName + " 2 ergeben hat, erzeugt eine Schlussspannung. Diese ist das große Finale der Geschichte, das ultimative Nadelöhr, durch das die Protagonistin auf dem Weg zu ihrem Want und Need gehen muss, der Trichter, in dem alle Figuren sowie Storylines zusammenlaufen. Hier bündelt sich alle Energie, hier stoßen die unvereinbaren Ziele, Interessen und Werte der Konfliktparteien zusammen. Alles, was die ganze Geschichte über ");
			// Text around a link is split into addParagraph, addLink and addText calls. Each call
			// appends to the current paragraph in call order, so the link shows up inline. Moving
			// a call moves the link.
			nextPart.addLink("gesät", "erzahltechniken/#Andeutung");
			nextPart.addText(" wurde, wird jetzt geerntet.\n" +
				"In einer existenziellen Prüfung wird die Protagonistin charakterlich, geistig und körperlich zugleich gefordert. Indem sie mit ihrer eigenen Endlichkeit und Fragilität konfrontiert wird, fühlt sie den Sinn und Wert des Lebens. Jetzt ist der Moment, auf den alles ankommt, in dem sich alles entscheidet, um was es geht. Jetzt muss sie zeigen, was sie gelernt hat. Ihr Bewusstsein und ihre Wahrnehmung sind gesteigert.\nUm auch die Aufmerksamkeit des Zuschauers zu steigern, wird hier oft das Mittel der ");
			nextPart.addLink("Suspense", "spannung/#Suspense");
			nextPart.addText(" eingesetzt, der Protagonistin also eine entscheidende Information vorenthalten. Diese muss ihre geschärften Sinne einsetzen und ihr neues, akkumuliertes Wissen über sich und die Welt anwenden. All ihre bisherigen Erkenntnisse und Erfahrungen müssen sich jetzt in der Praxis bewähren.\nIn diesem Moment sind sich Protagonistin und Antagonist(in) am Ähnlichsten. Doch gleichzeitig offenbart sich der entscheidende Unterschied zwischen ihnen. Im Widerstreit ihrer Werte erkennt der Zuschauer zum ersten Mal in der Geschichte klar, welche Art zu handeln und zu leben wirklich erstrebenswert ist.\nSchlagartig wird dem Zuschauer das Thema der Geschichte und dessen Wahrheit offenbar. Damit wächst die Geschichte aus ihren stofflichen, also zeitlich, örtlich und individuell verankerten Grenzen heraus und verweist auf universale Zusammenhänge.\n" +
				"\nDie Schlussspannung kann in einer zwischenmenschlichen Begegnung bestehen: einem Wiedersehen, einem öffentlicher Auftritt.\nOder in einem Kampf: einem sportlichen Wettstreit, intellektuellen Kräftemessen, in einer Schlacht auf Leben und Tod:");
			// The text deliberately ends in "Die Handlung " so that the following link and addText
			// finish the sentence.
			nextPart.addParagraph("Die letzte Prüfung als Kampf", 60,
				"Der Startschuss ist gefallen, die Zündschnur in Brand gesetzt, das Ultimatum gestellt. Zeit und Raum verdichten und verengen sich. Die Protagonistin steht unter massivem, fast unerträglichem Druck. Sie muss alles aufs Spiel setzen, hat nur noch <i>eine</i> Option: Sie findet sich in einer Sackgasse wieder, steht vor der Wand. Die Chancen stehen vielleicht 30:70 gegen sie. Alles geht drunter und drüber. Die Ereignisse überschlagen sich, die Protagonistin durchlebt eine Achterbahnfahrt. Sie kommt stark ins Straucheln, steht am Abgrund. Es ist ein Kampf auf allen Ebenen und mit allen Mitteln.\n" +
				"Der Zuschauer muss Angst um die Protagonistin haben. Die Geschehnisse halten ihn in Bann, reißen ihn mit. Die Handlung ");
			nextPart.addLink("steigert", "erzahltechniken/#VariationundSteigerung");
			nextPart.addText(" und dreht sich mehrfach, es gibt immer neue ");
			nextPart.addLink("Wendungen", "wendepunkte/#Wendungen");
			nextPart.addText(". Der Antagonist gewinnt die Oberhand und scheint zu triumphieren. Doch die bereits besiegt Geglaubte kann noch einmal kontern, die gefangen Geglaubte sich noch einmal befreien. Die finale Entscheidung wird immer wieder aufgehoben. Der Showdown wird maximal ausgekostet und ausgeschlachtet.");
			// Paragraph 62 is added before 61. The display follows the call order, not the id
			// order.
			nextPart.addParagraph("Die letzte Prüfung als zwischenmenschliche Begegnung", 62,
				"Die Protagonistin muss sich ihrem Gegenüber als Mensch stellen und charakterlich bewähren. Werden sich die Parteien versöhnen? Haben beide Seiten aus ihren Fehlern gelernt? Wie stehen sie jetzt zueinander? Kann sich die Protagonistin öffnen, zu ihren wahren Gefühlen stehen? Kann sie verzeihen bzw. wird ihr verziehen werden? Welche Kraft überwiegt: Liebe, Angst, Verletzung oder Ablehnung?");
			nextPart.addParagraph("Obligatorische Szene", 61,
				"In der obligatorischen Szene treffen Protagonistin und Antagonist(in) aufeinander. Möglicherweise offenbart sich an diesem Punkt erst der wahre Antagonist, der bisher unerkannt im Hintergrund blieb. Er kann sich entweder aktiv zu erkennen geben oder dazu genötigt werden - weil seine Helfer versagt haben oder weil die Protagonistin ihn enttarnen konnte. Jetzt tragen Protagonistin und Antagonist(in) ihren Konflikt (persönlich) miteinander aus: als Jäger und Gejagte, als Herausforderer und Verteidiger oder aber als Liebende. Jetzt zeigt sich das ganze Ausmaß des Bösen: Das Böse im Antagonisten offenbart sich, seine Maske fällt.");
		}
		else {
			nextPart.addParagraph("Die Schlussspannung der letzten Prüfung", 59, "" +
				"Die Konsequenz, die sich aus dem " + fPlotPointName + " 2 ergeben hat, erzeugt eine Schlussspannung. Diese ist das große Finale der Geschichte, das ultimative Nadelöhr, durch das der Protagonist auf dem Weg zu seinem Want und Need gehen muss, der Trichter, in dem alle Figuren sowie Storylines zusammenlaufen. Hier bündelt sich alle Energie, hier stoßen die unvereinbaren Ziele, Interessen und Werte der Konfliktparteien zusammen. Alles, was die ganze Geschichte über ");
			nextPart.addLink("gesät", "erzahltechniken/#Andeutung");
			nextPart.addText(" wurde, wird jetzt geerntet.\n" +
				"In einer existenziellen Prüfung wird der Protagonist charakterlich, geistig und körperlich zugleich gefordert. Indem er mit seiner eigenen Endlichkeit und Fragilität konfrontiert wird, fühlt er den Sinn und Wert des Lebens. Jetzt ist der Moment, auf den alles ankommt, in dem sich alles entscheidet, um was es geht. Jetzt muss er zeigen, was er gelernt hat. Sein Bewusstsein und seine Wahrnehmung sind gesteigert.\nUm auch die Aufmerksamkeit des Zuschauers zu steigern, wird hier oft das Mittel der ");
			nextPart.addLink("Suspense", "spannung/#Suspense");
			nextPart.addText(" eingesetzt, dem Protagonisten also eine entscheidende Information vorenthalten. Dieser muss seine geschärften Sinne einsetzen und sein neues, akkumuliertes Wissen über sich und die Welt anwenden. All seine bisherigen Erkenntnisse und Erfahrungen müssen sich jetzt in der Praxis bewähren.\nIn diesem Moment sind sich Protagonist und Antagonist am Ähnlichsten. Doch gleichzeitig offenbart sich der entscheidende Unterschied zwischen ihnen. Im Widerstreit ihrer Werte erkennt der Zuschauer zum ersten Mal in der Geschichte klar, welche Art zu handeln und zu leben wirklich erstrebenswert ist.\nSchlagartig wird dem Zuschauer das Thema der Geschichte und dessen Wahrheit offenbar. Damit wächst die Geschichte aus ihren stofflichen, also zeitlich, örtlich und individuell verankerten Grenzen heraus und verweist auf universale Zusammenhänge.\n" +
				"\nDie Schlussspannung kann in einer zwischenmenschlichen Begegnung bestehen: einem Wiedersehen, einem öffentlicher Auftritt.\nOder in einem Kampf: einem sportlichen Wettstreit, intellektuellen Kräftemessen, in einer Schlacht auf Leben und Tod:");
			nextPart.addParagraph("Die letzte Prüfung als Kampf", 60,
				"Der Startschuss ist gefallen, die Zündschnur in Brand gesetzt, das Ultimatum gestellt. Zeit und Raum verdichten und verengen sich. Der Protagonist steht unter massivem, fast unerträglichem Druck. Er muss alles aufs Spiel setzen, hat nur noch <i>eine</i> Option: Er findet sich in einer Sackgasse wieder, steht vor der Wand. Die Chancen stehen vielleicht 30:70 gegen ihn. Alles geht drunter und drüber. Die Ereignisse überschlagen sich, der Protagonist durchlebt eine Achterbahnfahrt. Er kommt stark ins Straucheln, steht am Abgrund. Es ist ein Kampf auf allen Ebenen und mit allen Mitteln.\n" +
				"Der Zuschauer muss Angst um den Protagonisten haben. Die Geschehnisse halten ihn in Bann, reißen ihn mit. Die Handlung ");
			nextPart.addLink("steigert", "erzahltechniken/#VariationundSteigerung");
			nextPart.addText(" und dreht sich mehrfach, es gibt immer neue ");
			nextPart.addLink("Wendungen", "wendepunkte/#Wendungen");
			nextPart.addText(". Der Antagonist gewinnt die Oberhand und scheint zu triumphieren. Doch der bereits besiegt Geglaubte kann noch einmal kontern, der gefangen Geglaubte sich noch einmal befreien. Die finale Entscheidung wird immer wieder aufgehoben. Der Showdown wird maximal ausgekostet und ausgeschlachtet.");
			nextPart.addParagraph("Die letzte Prüfung als zwischenmenschliche Begegnung", 62,
				"Der Protagonist muss sich seinem Gegenüber als Mensch stellen und charakterlich bewähren. Werden sich die Parteien versöhnen? Haben beide Seiten aus ihren Fehlern gelernt? Wie stehen sie jetzt zueinander? Kann sich der Protagonist öffnen, zu seinen wahren Gefühlen stehen? Kann er verzeihen bzw. wird ihm verziehen werden? Welche Kraft überwiegt: Liebe, Angst, Verletzung oder Ablehnung?");
			nextPart.addParagraph("Obligatorische Szene", 61,
								  "In der obligatorischen Szene treffen Protagonist und Antagonist aufeinander. Möglicherweise offenbart sich an diesem Punkt erst der wahre Antagonist, der bisher unerkannt im Hintergrund blieb. Er kann sich entweder aktiv zu erkennen geben oder dazu genötigt werden - weil seine Helfer versagt haben oder weil der Protagonist ihn enttarnen konnte. Jetzt tragen Protagonist und Antagonist ihren Konflikt (persönlich) miteinander aus: als Jäger und Gejagter, als Herausforderer und Verteidiger oder aber als Liebende. Jetzt zeigt sich das ganze Ausmaß des Bösen: Das Böse im Antagonisten offenbart sich, seine Maske fällt."
			);
		}

		// Added after either branch, so the field always appears last. The leading "\n\n"
		// separates it from the scene text above.
		addDocumentPropertyTextField(nextPart, "\n\nObligatorische Szene: ", 363);
	}

}
