package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * German-language builder for the main-plot guidance. Nearly every text branch has a feminine
 * variant (bit 0x2000 set, "Protagonistin") and a masculine one, so a wording change in one
 * usually needs the same change in its twin.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	// ========================================================================
	// STATION 12
	// ========================================================================

	private GuidancePart createStation12Negative(int flags) {
		// Builds the negative Station 12 part. Bit 0x200000 is tested twice, once for the
		// paragraph wording and once for the continuation, so for a given flags value both choices
		// always agree.
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);
		addStation12Heading(part, flags);

		// With 0x200000 set, the loss is framed as maturing and the second paragraph keeps the
		// lessons-learned clause. Without it, the protagonist has also failed as a person and that
		// clause is dropped.
		if ((flags & 0x200000) != 0) {
			if ((flags & 0x2000) != 0) {
				part.addParagraph(
						"Neues Gleichgewicht",
						69,
						"Die Protagonistin kehrt mit leeren Händen in ihr altes Leben zurück. Sie muss nun mit dieser Niederlage zurechtkommen. Aber dadurch ist sie gereift. Sie muss den höchsten Preis für ihre bittere Erkenntnis bezahlen. Vielleicht muss sie sogar mit ihrem Leben bezahlen. Der Zuschauer muss – da ihm kein Happy End präsentiert wird – selbst einen positiven Ausgleich seines Gefühlshaushaltes schaffen. Dies geht über eine passive Konsumhaltung hinaus und verlangt von ihm eine eigenständige emotionale Verarbeitung.\nMit dem Verlust ist aber eventuell auch ein Gewinn verbunden: Wenn die Protagonistin aus ihren Fehlern gelernt hat, wenn sie ihrem Need ein Stück nähergekommen ist, wenn sich die verfeindeten Parteien versöhnen, wenn die Chance zu einem Neuanfang ergriffen wird – dann wird aus einem einseitigen negativen Ende ein ambivalenter, ironischer Schluss. Denn so ist das Leben.");
			}
			else { // Protagonist
				part.addParagraph(
						"Neues Gleichgewicht",
						69,
						"Der Protagonist kehrt mit leeren Händen in sein altes Leben zurück. Er muss nun mit dieser Niederlage zurechtkommen. Aber dadurch ist er gereift. Er muss den höchsten Preis für seine bittere Erkenntnis bezahlen. Vielleicht muss er sogar mit seinem Leben bezahlen. Der Zuschauer muss – da ihm kein Happy End präsentiert wird – selbst einen positiven Ausgleich seines Gefühlshaushaltes schaffen. Dies geht über eine passive Konsumhaltung hinaus und verlangt von ihm eine eigenständige emotionale Verarbeitung.\nMit dem Verlust ist aber eventuell auch ein Gewinn verbunden: Wenn der Protagonist aus seinen Fehlern gelernt hat, wenn er seinem Need ein Stück nähergekommen ist, wenn sich die verfeindeten Parteien versöhnen, wenn die Chance zu einem Neuanfang ergriffen wird – dann wird aus einem einseitigen negativen Ende ein ambivalenter, ironischer Schluss. Denn so ist das Leben.");
			}
		}
		else {
			if ((flags & 0x2000) != 0) {
				part.addParagraph(
						"Neues Gleichgewicht",
						69,
						"Die Protagonistin kehrt mit leeren Händen in ihr altes Leben zurück. Sie muss nun mit dieser Niederlage zurechtkommen und ist zudem als Mensch gescheitert. Sie muss den höchsten Preis bezahlen. Vielleicht muss sie sogar mit ihrem Leben bezahlen. Der Zuschauer muss – da ihm kein Happy End präsentiert wird – selbst einen positiven Ausgleich seines Gefühlshaushaltes schaffen. Dies geht über eine passive Konsumhaltung hinaus und verlangt von ihm eine eigenständige emotionale Verarbeitung.\nMit dem Negativen ist aber eventuell auch etwas Positives verbunden: Wenn sich die verfeindeten Parteien versöhnen, wenn die Chance zu einem Neuanfang ergriffen wird, wenn Konsequenzen gezogen werden – dann wird aus einem einseitigen negativen Ende ein ambivalenter Schluss.");
			}
			else { // Protagonist
				part.addParagraph(
						"Neues Gleichgewicht",
						69,
						"Der Protagonist kehrt mit leeren Händen in sein altes Leben zurück. Er muss nun mit dieser Niederlage zurechtkommen und ist zudem als Mensch gescheitert. Er muss den höchsten Preis bezahlen. Vielleicht muss er sogar mit seinem Leben bezahlen. Der Zuschauer muss – da ihm kein Happy End präsentiert wird – selbst einen positiven Ausgleich seines Gefühlshaushaltes schaffen. Dies geht über eine passive Konsumhaltung hinaus und verlangt von ihm eine eigenständige emotionale Verarbeitung.\nMit dem Negativen ist aber eventuell auch etwas Positives verbunden: Wenn sich die verfeindeten Parteien versöhnen, wenn die Chance zu einem Neuanfang ergriffen wird, wenn Konsequenzen gezogen werden – dann wird aus einem einseitigen negativen Ende ein ambivalenter Schluss.");
			}
		}
		// Added after the paragraph and before the Abschluss section, so the field follows the
		// "Neues Gleichgewicht" text in the part's order.
		addNewLiveField(part, "Neues Gleichgewicht");

		// Only this branch goes on to the twist choice and the ending. Without 0x200000, the part
		// closes after Abschluss and offers no further options.
		if ((flags & 0x200000) != 0) {
			addCommonContinuedCapable(part, flags);
		}
		else {
			addCommonContinuedIncapable(part, flags);
		}

		return part;
	}

	// ========================================================================
	// COMMON: Continued (capable)
	// ========================================================================

	/**
	 * Abschluss for continued story - always leads to Letzter Twist and Ende.
	 */
	private void addCommonContinuedCapable(final GuidancePart part, final int flags) {
		// Bit 0x2000 only changes articles and pronouns. The two texts otherwise match word for
		// word.
		if ((flags & 0x2000) != 0) {
			part.addParagraph(
					"Abschluss",
					70,
					"Alles hat sich gelöst, alle Storylines sind zu Ende geführt. Der Zuschauer erwartet nun nichts mehr. Eine neue Ordnung ist hergestellt. Die Beziehungen der Protagonistin sind jetzt auf einer anderen Ebene. Auch die Welt ist jetzt in den Augen der Protagonistin eine andere: Es gibt einen neuen Sinn. Nun wäre die Gelegenheit, den Schlüsselsatz oder das Leitmotiv vom Anfang noch einmal aufzugreifen: Hat der Schlüsselsatz nun einen Bedeutungswandel erfahren? Hat sich das Leitmotiv modifiziert? Inwiefern versinnbildlichen diese Veränderungen die Entwicklung der Geschichte? Ruhe kehrt wieder ein. Aus einer fließenden, beweglichen Situation wird wieder ein fester Aggregatszustand: ein neuer Status Quo.");
		}
		else { // Protagonist
			part.addParagraph(
					"Abschluss",
					70,
					"Alles hat sich gelöst, alle Storylines sind zu Ende geführt. Der Zuschauer erwartet nun nichts mehr. Eine neue Ordnung ist hergestellt. Die Beziehungen des Protagonisten sind jetzt auf einer anderen Ebene. Auch die Welt ist jetzt in den Augen des Protagonisten eine andere: Es gibt einen neuen Sinn. Nun wäre die Gelegenheit, den Schlüsselsatz oder das Leitmotiv vom Anfang noch einmal aufzugreifen: Hat der Schlüsselsatz nun einen Bedeutungswandel erfahren? Hat sich das Leitmotiv modifiziert? Inwiefern versinnbildlichen diese Veränderungen die Entwicklung der Geschichte? Ruhe kehrt wieder ein. Aus einer fließenden, beweglichen Situation wird wieder ein fester Aggregatszustand: ein neuer Status Quo.");
		}
		// Appends the twist choice to this same part. The ending part is only created inside each
		// option's createNextPart, not here.
		addCommonFinal(part, flags);
	}

	/**
	 * Abschluss for ended story (incapable).
	 */
	private void addCommonContinuedIncapable(final GuidancePart part, final int flags) {
		// One wording serves both genders because the text never refers to the protagonist. No
		// twist choice or ending is added after it.
		part.addParagraph(
				"Abschluss",
				70,
				"Alles hat sich gelöst, alle Storylines sind zu Ende geführt. Der Zuschauer erwartet nun nichts mehr. Eine neue Ordnung ist hergestellt. Nun wäre die Gelegenheit, den Schlüsselsatz oder das Leitmotiv vom Anfang noch einmal aufzugreifen: Hat der Schlüsselsatz nun einen Bedeutungswandel erfahren? Hat sich das Leitmotiv modifiziert? Inwiefern versinnbildlichen diese Veränderungen die Entwicklung der Geschichte? Ruhe kehrt wieder ein. Aus einer fließenden, beweglichen Situation wird wieder ein fester Aggregatszustand: ein neuer Status Quo.");
	}

	/**
	 * Adds the common final sequence: Letzter Twist -> Ende
	 */
	private void addCommonFinal(final GuidancePart part, final int flags) {
		// Letzter Twist (optional)
		part.addParagraph(
				"Letzter Twist",
				347,
				"Anstatt des vermeintlichen Endes der Geschichte kann es ganz zum Schluss, meistens in der letzten Szene bzw. in den allerletzten Einstellungen, nochmals eine völlig unverhoffte Wendung geben: den letzten Twist.\nEin Paradebeispiel für einen letzten Twist ist, dass das vermeintlich tote Ungeheuer doch nicht tot ist…");
		// This text, the choice and the trailing phrase form one sentence, "Der letzte Twist ist
		// <option> für die Protagonistin.", so the addText after the options must stay last.
		part.addText("\n\nDer letzte Twist ist ");
		part.insertChoice(345);
		// 0x100000 marks that a last twist exists
		part.addOption(new GuidancePart.Option("positiv") {
			@Override
			public GuidancePart createNextPart() {
				// "positiv" and "negativ" produce the same ending. Both only add 0x100000 so that
				// createCommonEnding shows the twist outline. The flags are captured from the
				// final parameter as they were when addCommonFinal ran.
				return createCommonEnding(flags | 0x100000);
			}
		});
		part.addOption(new GuidancePart.Option("negativ") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(flags | 0x100000);
			}
		});
		part.addOption(new GuidancePart.Option("nicht vorhanden") {
			@Override
			public GuidancePart createNextPart() {
				// Passes flags as received. Bit 0x100000 is not cleared here, only left unadded.
				return createCommonEnding(flags);
			}
		});
		// Completes the sentence started before the choice, after the options.
		if ((flags & 0x2000) != 0) {
			part.addText(" für die Protagonistin.");
		}
		else {
			part.addText(" für den Protagonisten.");
		}
	}

	// ========================================================================
	// COMMON ENDING
	// ========================================================================

	/**
	 * Adds the Happy End choice that leads to perfect or imperfect content.
	 */
	private void addHappyEndChoice(final GuidancePart part, final GuidancePart perfectPart, final GuidancePart imperfectPart) {
		// Same sentence pattern as the twist choice: "Das Happy End ist <option>." The period is
		// added after the options.
		part.addText("\n\nDas Happy End ist ");
		part.insertChoice(152);
		part.addOption(new GuidancePart.Option("perfekt") {
			@Override
			public GuidancePart createNextPart() {
				// Returns the instance the caller built, so every selection of this option yields
				// the same part object rather than a new one.
				return perfectPart;
			}
		});
		part.addOption(new GuidancePart.Option("getrübt") {
			@Override
			public GuidancePart createNextPart() {
				return imperfectPart;
			}
		});
		part.addText(".");
	}

	/**
	 * Adds the Happy End text for perfect.
	 */
	private void addHappyEndPerfect(final GuidancePart part, final int flags) {
		// The outer bit 0x2000 picks the feminine text. The inner bit 0x1000 picks between two
		// texts. When set, Want and Need are fulfilled together. When clear, the old Want is given
		// up for the Need. All four branches share the heading and 156.
		if ((flags & 0x2000) != 0) {
			if ((flags & 0x1000) != 0) {
				part.addParagraph(
						"Happy End auf ganzer Linie",
						156,
						"Der Traum der Protagonistin hat sich erfüllt: Mit ihrem Want wird auch ihr Need wahr. Ihr materieller Lohn - z.B. Wohlstand für ihre Familie, das Verhindern einer Katastrophe, das Bestehen einer Prüfung - hat gleichzeitig auch einen immateriellen Wert für sie: Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder das Finden ihrer Liebe.");
			}
			else {
				part.addParagraph(
						"Happy End auf ganzer Linie",
						156,
						"Die Protagonistin hat ihrem Need unwiderruflich den Vorrang gegeben – für den Preis, ihr altes Want dafür zu opfern. Sie hat sich damit gegen einen materiellen und für einen ideellen Wert entschieden. Doch wider Erwarten erfüllt sich nicht nur ihr neues, needgesteuertes Want, sondern - quasi als Zugabe - auch noch ihr altes Want. Es ist eine positive Ironie des Schicksals: Sie wird doppelt beschenkt: materiell - mit Reichtum, einem Sieg oder Karrieresprung - und immateriell: mit Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder einer Liebe.");
			}
		}
		else { // Protagonist
			if ((flags & 0x1000) != 0) {
				part.addParagraph(
						"Happy End auf ganzer Linie",
						156,
						"Der Traum des Protagonisten hat sich erfüllt: Mit seinem Want wird auch sein Need wahr. Sein materieller Lohn - z.B. Wohlstand für seine Familie, das Verhindern einer Katastrophe, das Bestehen einer Prüfung - hat gleichzeitig auch einen immateriellen Wert für ihn: Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder das Finden seiner Liebe.");
			}
			else {
				part.addParagraph(
						"Happy End auf ganzer Linie",
						156,
						"Der Protagonist hat seinem Need unwiderruflich den Vorrang gegeben – für den Preis, sein altes Want dafür zu opfern. Er hat sich damit gegen einen materiellen und für einen ideellen Wert entschieden. Doch wider Erwarten erfüllt sich nicht nur sein neues, needgesteuertes Want, sondern - quasi als Zugabe - auch noch sein altes Want. Es ist eine positive Ironie des Schicksals: Er wird doppelt beschenkt: materiell - mit Reichtum, einem Sieg oder Karrieresprung - und immateriell: mit Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder einer Liebe.");
			}
		}
	}

	/**
	 * Adds the Happy End text for imperfect.
	 */
	private void addHappyEndImperfect(final GuidancePart part, final int flags) {
		// Same bit layout as addHappyEndPerfect. The heading differs from the perfect variant, but
		// the 156 argument is the same.
		if ((flags & 0x2000) != 0) {
			if ((flags & 0x1000) != 0) {
				part.addParagraph(
						"Happy End mit Wermutstropfen",
						156,
						"Das Need der Protagonistin hat sich erfüllt, jedoch nicht ihr Want. Aber sie kann es jetzt loslassen. Denn auch, wenn sie ihr Ziel nicht erreicht hat, so haben ihre Erfahrungen trotzdem dazu geführt, dass ihre innerste Sehnsucht wahr wird: ihr Bedürfnis nach Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl - oder gerade weil - es kein Happy End auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein, da es der Komplexität der Geschichte gerecht wird.");
			}
			else {
				part.addParagraph(
						"Happy End mit Wermutstropfen",
						156,
						"Die Protagonistin hat sich für ihr neues Want entschieden, das im Einklang mit ihrem Need steht, und dafür ihr altes Want geopfert. Doch der Verlust hält sich in Grenzen, da das alte Want nicht mehr die gleiche Bedeutung für sie hat wie zu Beginn der Geschichte. Stattdessen hat sie nun etwas viel Wertvolleres bekommen, das sie nach ihren Erfahrungen zu schätzen und zu hüten weiß: Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl - oder gerade weil - es kein Happy End auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein, da es der Komplexität der Geschichte gerecht wird.");
			}
		}
		else { // Protagonist
			if ((flags & 0x1000) != 0) {
				part.addParagraph(
						"Happy End mit Wermutstropfen",
						156,
						"Das Need des Protagonisten hat sich erfüllt, jedoch nicht sein Want. Aber er kann es jetzt loslassen. Denn auch, wenn er sein Ziel nicht erreicht hat, so haben seine Erfahrungen trotzdem dazu geführt, dass seine innerste Sehnsucht wahr wird: sein Bedürfnis nach Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl - oder gerade weil - es kein Happy End auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein, da es der Komplexität der Geschichte gerecht wird.");
			}
			else {
				part.addParagraph(
						"Happy End mit Wermutstropfen",
						156,
						"Der Protagonist hat sich für sein neues Want entschieden, das im Einklang mit seinem Need steht, und dafür sein altes Want geopfert. Doch der Verlust hält sich in Grenzen, da das alte Want nicht mehr die gleiche Bedeutung für ihn hat wie zu Beginn der Geschichte. Stattdessen hat er nun etwas viel Wertvolleres bekommen, das er nach seinen Erfahrungen zu schätzen und zu hüten weiß: Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl - oder gerade weil - es kein Happy End auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein, da nur dieses Ende der Komplexität der Geschichte gerecht wird.");
			}
		}
	}

	/**
	 * Creates a Happy End part for a negative-to-positive ending.
	 */
	private GuidancePart createHappyEndNegativeToPositive(final int flags, final boolean perfect) {
		// Each call builds a fresh part that ends with its own open end and kiss-off sections.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if (perfect) {
			addHappyEndPerfect(part, flags);
		}
		else {
			addHappyEndImperfect(part, flags);
		}
		addCommonOpenEnd(part, flags);
		return part;
	}

	/**
	 * Creates a Happy End part following continued (positive) end.
	 */
	private GuidancePart createHappyEndContinuedPositive(final int flags, final boolean perfect) {
		// Same body as createHappyEndNegativeToPositive, so for equal arguments both produce the
		// same content.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if (perfect) {
			addHappyEndPerfect(part, flags);
		}
		else {
			addHappyEndImperfect(part, flags);
		}
		addCommonOpenEnd(part, flags);
		return part;
	}

	/**
	 * Creates the common ending sequence.
	 */
	private GuidancePart createCommonEnding(final int flags) {
		// The twist outline is added first so that it comes before whichever end section follows.
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		if ((flags & 0x100000) != 0) {
			addTurningPointOutline(part, 7, "Letzter Twist");
		}

		// With 0x400000 set, the user picks a perfect or dimmed Happy End. Both candidate parts
		// are built right here, before any choice is made, and each carries its own open end and
		// kiss-off.
		if ((flags & 0x400000) != 0) {
			// Bit 0x800000 only selects the factory. The two factories add the same sections for
			// the same flags.
			if ((flags & 0x800000) != 0) {
				addHappyEndChoice(
						part,
						createHappyEndNegativeToPositive(flags, true),
						createHappyEndNegativeToPositive(flags, false));
			}
			else {
				addHappyEndChoice(
						part,
						createHappyEndContinuedPositive(flags, true),
						createHappyEndContinuedPositive(flags, false));
			}
		}
		else {
			// Without a Happy End, the open end goes straight into this part. Each path through
			// createCommonEnding gets Offenes Ende, Letztes Bild and Kiss-Off exactly once, either
			// here or inside the chosen Happy End part.
			addCommonOpenEnd(part, flags);
		}

		return part;
	}

	/**
	 * Adds the common open end section.
	 */
	private void addCommonOpenEnd(final GuidancePart part, final int flags) {
		// Offenes Ende
		part.addParagraph(
				"Offenes Ende",
				71,
				"In einem offenen Ende sind die Konsequenzen der Handlung noch unklar bzw. nicht absehbar: ");
		// The paragraph text ends with ": ", so this question continues it inline and must come
		// directly after the paragraph.
		if ((flags & 0x2000) != 0) {
			part.addText("Wie kommen die Figuren, v.a. die Protagonistin, mit der neuen Situation zurecht? ");
		}
		else {
			part.addText("Wie kommen die Figuren, v.a. der Protagonist, mit der neuen Situation zurecht? ");
		}
		// The shared remainder follows the gender-specific question. Splitting the text this way
		// keeps the sentence order intact.
		part.addText(
				"Neue Probleme sind bereits zu erahnen. Dennoch kann der Autor durch seine Narration eine implizite Prognose über die weitere Entwicklung nach dem Ende der Geschichte abgeben.\nManchmal wird ein Ende fälschlicherweise als offen bezeichnet. Tatsächlich entsteht dieser Eindruck, weil die Klimax und somit das Ende fehlt. Auch ein offenes Ende ist „vollwertig“ und abgeschlossen. Es reißt jedoch bereits eine neue Frage an und lässt einen Interpretationsspielraum für den Zuschauer zu, indem es ihm einen Ausblick auf die Zeit nach dem Ende der Geschichte gibt. Dadurch hallt die Geschichte über ihr Ende hinaus nach und regt zur Auseinandersetzung an.");
		// Every open end is followed by the kiss-off section, which makes the station interaction
		// the last element of the part.
		addCommonKissOff(part, flags);
	}

	/**
	 * Adds the common kiss-off section (Letztes Bild und Kiss-Off).
	 */
	private void addCommonKissOff(final GuidancePart part, final int flags) {
		// Letztes Bild
		part.addParagraph(
				"Letztes Bild",
				387,
				"Das letzte Bild gibt das Gefühl bzw. die Stimmung wieder, mit der der Zuschauer nach Hause geht. Es erhebt sich über die unmittelbare Geschichte und verweist noch einmal auf das Thema des Films. Das letzte Bild kann auch durch einen letzten Satz ergänzt werden (z.B. einen Off-Kommentar).");
		// The label starts with two newlines so the field is set apart from the paragraph above
		// it.
		addDocumentPropertyTextField(part, "\n\nLetztes Bild: ", 388);

		// Kiss-Off
		part.addParagraph(
				"Kiss-Off",
				72,
				"Der Kiss-Off ist der endgültige Rausschmeißer aus der Geschichte. Er kann ein Epilog, ein Schlusstext oder eine Schlusspointe sein. Diese kann auch das Ende noch einmal in Frage stellen oder wieder öffnen. Dabei kann der Kiss-Off auch erst während oder nach den Abspanntiteln kommen. Er macht deutlich, dass nun wirklich Schluss ist und setzt ein Ausrufezeichen an das Ende der Geschichte!");
		// Same label layout as the Letztes Bild field. Only the label text and the numeric
		// argument differ.
		addDocumentPropertyTextField(part, "\n\nKiss-Off: ", 366);

		// Station interaction for the closing station
		part.addStationInteraction("Schluss", 11);
	}

}
