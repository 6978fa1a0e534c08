package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * German texts for the station-11 guidance of the main plot. Each step is a GuidancePart. The next
 * step is picked by a choice or set with setNextPart, and the int flags carry earlier answers
 * forward.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	private void addClimaxChoiceText(GuidancePart part) {
		// fPlotPointName gets a genitive "s" appended, so "Plot-Point" becomes "Plot-Points".
		part.addCheckboxParagraph("Klimax", 86,
				"Die Schlussspannung der Geschichte kulminiert in der Klimax. " +
						"Sie kann das Resultat des zweiten " + fPlotPointName + "s entweder bestätigen oder umkehren. " +
						"Somit stellt die Klimax den Augenblick dar, in dem sich der Ausgang der Storyline entscheidet.");
	}

	/**
	 * Order matters. The caller appends the gender ending after this returns, so the sentence
	 * reads "Die Klimax <choice> für den Protagonisten."
	 */
	private void addClimaxChoice(GuidancePart part, GuidancePart.Option[] options) {
		addClimaxChoiceText(part);
		// Closes the checkbox paragraph so the choice sentence starts its own text block after the
		// blank lines.
		part.endParagraph();
		part.addText("\n\nDie <b>Klimax</b> ");
		part.insertChoice(27);
		for (GuidancePart.Option option : options) {
			part.addOption(option);
		}
	}

	/**
	 * Entry for a story whose second plot point ended badly. Only "führt zum Höhepunkt" reverses
	 * that result. The other three answers confirm it.
	 */
	private GuidancePart createStation11Negative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addCommonStation11(part, flags);
		// These options build their next part lazily, each time createNextPart is called. This
		// differs from the learning choice, whose parts are built up front.
		addClimaxChoice(
				part,
				new GuidancePart.Option[] {
						new GuidancePart.Option("führt zum Höhepunkt") {
							@Override
							public GuidancePart createNextPart() {
								return createStation11NegativeToPositive(flags);
							}
						},
						new GuidancePart.Option("führt zum Tiefpunkt") {
							@Override
							public GuidancePart createNextPart() {
								return createStation11NegativeContinued(flags);
							}
						},
						new GuidancePart.Option("ist keine Wendung") {
							@Override
							public GuidancePart createNextPart() {
								return createStation11NegativeContinued(flags);
							}
						},
						new GuidancePart.Option("ist nicht vorhanden") {
							@Override
							public GuidancePart createNextPart() {
								// 0x4000000: the climax is not present
								return createStation11NegativeContinued(flags | 0x4000000);
							}
						} });
		// 0x2000: the protagonist is female
		if ((flags & 0x2000) != 0) {
			part.addText(" für die Protagonistin.");
		}
		else {
			part.addText(" für den Protagonisten.");
		}
		return part;
	}

	/**
	 * Mirror of createStation11Negative for a story whose second plot point ended well. Here only
	 * "führt zum Tiefpunkt" reverses the result.
	 */
	private GuidancePart createStation11Positive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addCommonStation11(part, flags);
		addClimaxChoice(part, new GuidancePart.Option[] {
				new GuidancePart.Option("führt zum Höhepunkt") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinued(flags);
					}
				},
				new GuidancePart.Option("führt zum Tiefpunkt") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveToNegative(flags);
					}
				},
				new GuidancePart.Option("ist keine Wendung") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinued(flags);
					}
				},
				new GuidancePart.Option("ist nicht vorhanden") {
					@Override
					public GuidancePart createNextPart() {
						// As in the negative branch, "not present" still counts as a confirmation,
						// only without the outline.
						return createStation11PositiveContinued(flags | 0x4000000);
					}
				} });
		if ((flags & 0x2000) != 0) {
			part.addText(" für die Protagonistin.");
		}
		else {
			part.addText(" für den Protagonisten.");
		}
		return part;
	}

	private void addPlotPointTwoReversed(GuidancePart part) {
		part.addText(" Das Ergebnis des zweiten Plot-Points wird durch die Klimax noch einmal umgekehrt.");
	}

	private void addPlotPointTwoPeripetiePositive(GuidancePart part, int flags) {
		part.endParagraph();
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Umschlag ins Glück / Peripetie", 84,
					"Die Ereignisse überschlagen sich, die Protagonistin durchlebt ein Wechselbad der Gefühle. " +
							"Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum nächsten in ihr komplettes Gegenteil verkehrt: " +
							"Gerade noch war alles verloren, plötzlich ist alles bestens.");
		}
		else {
			part.addParagraph("Umschlag ins Glück / Peripetie", 84,
					"Die Ereignisse überschlagen sich, der Protagonist durchlebt ein Wechselbad der Gefühle. " +
							"Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum nächsten in ihr komplettes Gegenteil verkehrt: " +
							"Gerade noch war alles verloren, plötzlich ist alles bestens.");
		}
	}

	private void addPlotPointTwoPeripetieNegative(GuidancePart part, int flags) {
		part.endParagraph();
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Umschlag ins Verderben / Peripetie", 84,
					"Die Ereignisse überschlagen sich, die Protagonistin durchlebt ein Wechselbad der Gefühle. " +
							"Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum nächsten in ihr komplettes Gegenteil verkehrt: " +
							"Gerade noch war alles bestens, plötzlich ist alles verloren.");
		}
		else {
			part.addParagraph("Umschlag ins Verderben / Peripetie", 84,
					"Die Ereignisse überschlagen sich, der Protagonist durchlebt ein Wechselbad der Gefühle. " +
							"Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum nächsten in ihr komplettes Gegenteil verkehrt: " +
							"Gerade noch war alles bestens, plötzlich ist alles verloren.");
		}
	}

	private void addPlotPointTwoConfirmed(GuidancePart part) {
		part.addText(" Der zweite Plot-Point wird durch die Klimax noch einmal bestätigt.");
	}

	/**
	 * Negative second plot point turned positive by the climax. Steps in order: reversal note,
	 * optional outline, peripetie, revelation, then the learning choice.
	 */
	private GuidancePart createStation11NegativeToPositive(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoReversed(part);
		// Outline only when the climax is present
		if ((flags & 0x4000000) == 0) {
			addTurningPointOutline(part, 6, "Klimax");
		}
		addPlotPointTwoPeripetiePositive(part, flags);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Enthüllung", 63,
					"Diese Wendung zum Guten bedeutet eine plötzliche, spektakuläre oder tiefgreifende Enthüllung für den Zuschauer und Entdeckung für die Protagonistin: " +
							"Ihr Credo bzw. Want, über das sie sich die ganze Geschichte über definiert hat, gerät ins Wanken.");
		}
		else {
			part.addParagraph("Enthüllung", 63,
					"Diese Wendung zum Guten bedeutet eine plötzliche, spektakuläre oder tiefgreifende Enthüllung für den Zuschauer und Entdeckung für den Protagonisten: " +
							"Sein Credo bzw. Want, über das er sich die ganze Geschichte über definiert hat, gerät ins Wanken.");
		}
		// 0x200000: the protagonist is capable of learning
		addStation11LearningChoice(part, flags, createStation11LearnNegativeToPositive(flags | 0x200000), createStation11LearnNegativeToPositive(flags));
		return part;
	}

	/**
	 * Negative result confirmed, or no climax. No peripetie or revelation paragraph follows,
	 * because nothing was reversed.
	 */
	private GuidancePart createStation11NegativeContinued(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoConfirmed(part);
		if ((flags & 0x4000000) == 0) {
			addTurningPointOutline(part, 6, "Klimax");
		}
		addStation11LearningChoice(part, flags, createStation11LearnContinuedNegative(flags | 0x200000), createStation11LearnContinuedNegative(flags));
		return part;
	}

	/**
	 * Positive second plot point turned negative by the climax. Same step order as
	 * createStation11NegativeToPositive, with the "fatale" wording.
	 */
	private GuidancePart createStation11PositiveToNegative(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoReversed(part);
		if ((flags & 0x4000000) == 0) {
			addTurningPointOutline(part, 6, "Klimax");
		}
		addPlotPointTwoPeripetieNegative(part, flags);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Enthüllung", 63,
					"Diese fatale Wendung bedeutet eine plötzliche, spektakuläre oder tiefgreifende Enthüllung für den Zuschauer und Entdeckung für die Protagonistin: " +
							"Ihr Credo bzw. Want, über das sie sich die ganze Geschichte über definiert hat, gerät ins Wanken.");
		}
		else {
			part.addParagraph("Enthüllung", 63,
					"Diese fatale Wendung bedeutet eine plötzliche, spektakuläre oder tiefgreifende Enthüllung für den Zuschauer und Entdeckung für den Protagonisten: " +
							"Sein Credo bzw. Want, über das er sich die ganze Geschichte über definiert hat, gerät ins Wanken.");
		}
		addStation11LearningChoice(part, flags, createStation11LearnPositiveToNegative(flags | 0x200000), createStation11LearnPositiveToNegative(flags));
		return part;
	}

	/**
	 * Positive result confirmed, or no climax. No peripetie or revelation paragraph follows.
	 */
	private GuidancePart createStation11PositiveContinued(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoConfirmed(part);
		if ((flags & 0x4000000) == 0) {
			addTurningPointOutline(part, 6, "Klimax");
		}
		addStation11LearningChoice(part, flags, createStation11LearnContinuedPositive(flags | 0x200000), createStation11LearnContinuedPositive(flags));
		return part;
	}

	/**
	 * Asks whether the protagonist can learn from events. The option callbacks return the prebuilt
	 * instances, so repeated calls hand back the same part objects and do not create new ones.
	 */
	private void addStation11LearningChoice(GuidancePart part, final int flags, final GuidancePart capablePart, final GuidancePart incapablePart) {
		// Ends the preceding paragraph so the question appears as separate text after the blank
		// lines.
		part.endParagraph();
		if ((flags & 0x2000) != 0) {
			part.addText("\n\nDie Protagonistin ist ");
		}
		else {
			part.addText("\n\nDer Protagonist ist ");
		}
		part.insertChoice(23);
		part.addOption(new GuidancePart.Option("fähig") {
			@Override
			public GuidancePart createNextPart() {
				return capablePart;
			}
		});
		part.addOption(new GuidancePart.Option("unfähig") {
			@Override
			public GuidancePart createNextPart() {
				return incapablePart;
			}
		});
		// Completes the sentence: "Der Protagonist ist <fähig|unfähig>, aus dem Erlebten zu
		// lernen."
		part.addText(", aus dem Erlebten zu lernen.");
	}

	/**
	 * Shared by all four outcomes when 0x200000 is set. The wording does not depend on whether the
	 * climax went up or down.
	 */
	private void addCommonCapable(GuidancePart part, int flags) {
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Fähigkeit zur Selbsterkenntnis", 64,
					"Die Protagonistin ist durch die Auseinandersetzung in ihrer schwersten Prüfung erschüttert. Sie befindet sich auf der höchsten Stufe ihres Bewusstseins und ihrer Wahrnehmung. " +
							"Der Zuschauer kann sehen und fühlen, dass ein substanzieller Denkprozess in ihr abläuft. " +
							"In diesem Moment erfährt die Protagonistin eine fundamentale Erkenntnis über das Leben und über sich selbst: " +
							"Sie weiß nun, was ihr eigentliches Bedürfnis ist. Und sie kann sich zu ihrem Need bekennen. " +
							"Sie stellt sich ihrem wahren Selbst, auch wenn es verletzlich und nicht ohne Fehler ist. " +
							"Sie reißt aufrichtig die Fassade ab, hinter der sie gelebt hat. " +
							"Das geschieht nicht passiv oder leicht. Im Gegenteil, es ist das Schwierigste und Mutigste, das die Protagonistin in der gesamten Geschichte vollbringt, da sie über ihren eigenen ");
			part.addLink("Schatten", "archetypen-und-mythologische-elemente/#Schatten");
			part.addText(" springt.\n" +
					"Im Moment der Selbsterkenntnis der Protagonistin kann aber auch der Antagonist eine Einsicht über sich haben: " +
					"Die beiden ehemaligen Kontrahenten haben aus ihren Fehlern und voneinander gelernt, " +
					"jeder auf seine Weise, jeder mit seinen eigenen Konsequenzen.");
		}
		else {
			part.addParagraph("Fähigkeit zur Selbsterkenntnis", 64,
					// See protagonist version above.
					"Der Protagonist ist durch die Auseinandersetzung in seiner schwersten Prüfung erschüttert. Er befindet sich auf der höchsten Stufe seines Bewusstseins und seiner Wahrnehmung. " +
							"Der Zuschauer kann sehen und fühlen, dass ein substanzieller Denkprozess in ihm abläuft. " +
							"In diesem Moment erfährt der Protagonist eine fundamentale Erkenntnis über das Leben und über sich selbst: " +
							"Er weiß nun, was sein eigentliches Bedürfnis ist. Und er kann sich zu seinem Need bekennen. " +
							"Er stellt sich seinem wahren Selbst, auch wenn es verletzlich und nicht ohne Fehler ist. " +
							"Er reißt aufrichtig die Fassade ab, hinter der er gelebt hat. " +
							"Das geschieht nicht passiv oder leicht. Im Gegenteil, es ist das Schwierigste und Mutigste, das der Protagonist in der gesamten Geschichte vollbringt, da er über seinen eigenen ");
			part.addLink("Schatten", "archetypen-und-mythologische-elemente/#Schatten");
			part.addText(" springt.\n" +
					"Im Moment der Selbsterkenntnis des Protagonisten kann aber auch der Antagonist eine Einsicht über sich haben: " +
					"Die beiden ehemaligen Kontrahenten haben aus ihren Fehlern und voneinander gelernt, " +
					"jeder auf seine Weise, jeder mit seinen eigenen Konsequenzen.");
		}
		// Adds an input field labelled "Selbsterkenntnis" after the explanation, in both the male
		// and female variants.
		addDocumentPropertyTextField(part, "\n\nSelbsterkenntnis: ", 364);
	}

	/**
	 * Picks the capable or incapable text from 0x200000. It then always chains to the matching
	 * finalize part, whichever was picked.
	 */
	private GuidancePart createStation11LearnContinuedNegative(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x200000) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapableNegative(part, flags);
		}
		part.setNextPart(createStation11FinalizeContinuedNegative(flags));
		return part;
	}

	private GuidancePart createStation11LearnPositiveToNegative(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x200000) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapableNegative(part, flags);
		}
		part.setNextPart(createStation11FinalizePositiveToNegative(flags));
		return part;
	}

	private GuidancePart createStation11LearnContinuedPositive(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x200000) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapablePositive(part, flags);
		}
		part.setNextPart(createStation11FinalizeContinuedPositive(flags));
		return part;
	}

	/**
	 * The incapable branch here uses the Negative text, like the two branches that end negatively.
	 */
	private GuidancePart createStation11LearnNegativeToPositive(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x200000) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapableNegative(part, flags);
		}
		part.setNextPart(createStation11FinalizeNegativeToPositive(flags));
		return part;
	}

	/**
	 * Adds checkbox paragraphs only where earlier answers clash with "unfähig". A hero setup
	 * (0x800) or a recognized need (0x80000) suggests the protagonist could learn. With neither
	 * flag set, nothing is added.
	 */
	private void addIncapableWarnings(GuidancePart part, int flags) {
		if ((flags & 0x2000) != 0) {
			// 0x800: the protagonist was set up as a hero
			if ((flags & 0x800) != 0) {
				part.addCheckboxParagraph("Figurenanlage als Heldin", 87,
						"Wenn die Protagonistin als Heldin angelegt wurde, " +
								"impliziert dies eigentlich, dass sie fähig ist, sich menschlich weiterzuentwickeln.");
			}
			// 0x80000: the protagonist recognized the need
			if ((flags & 0x80000) != 0) {
				part.addCheckboxParagraph("Erkennen des Needs", 177,
						"Wenn die Protagonistin fähig war, ihr wahres Need zu erkennen, " +
								"bedeutet dies eigentlich, dass sie auch fähig ist, aus dem Erlebten zu lernen.");
			}
		}
		else {
			if ((flags & 0x800) != 0) {
				part.addCheckboxParagraph("Figurenanlage als Held", 87,
						"Wenn der Protagonist als Held angelegt wurde, " +
								"impliziert dies eigentlich, dass er fähig ist, sich menschlich weiterzuentwickeln.");
			}
			if ((flags & 0x80000) != 0) {
				part.addCheckboxParagraph("Erkennen des Needs", 177,
						"Wenn der Protagonist fähig war, sein wahres Need zu erkennen, " +
								"bedeutet dies eigentlich, dass er auch fähig ist, aus dem Erlebten zu lernen.");
			}
		}
	}

	/**
	 * Warnings come first, so any clash with earlier answers is shown above the explanation of why
	 * the protagonist did not learn.
	 */
	private void addCommonIncapableNegative(GuidancePart part, int flags) {
		addIncapableWarnings(part, flags);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Unfähigkeit zur Selbsterkenntnis", 65,
					"Die erlebten Ereignisse haben nicht dazu geführt, dass die Protagonistin auch über sich selbst reflektiert. Sie hat nichts daraus gelernt. " +
							"Vielleicht ist sie intellektuell einfach nicht dazu in der Lage. " +
							"Oder ihre übermächtigen Ängste lassen es nicht zu. " +
							"Oder die Erfahrungen haben sie sogar noch zynischer, ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. " +
							"In diesem Fall wird die Erkenntnis über den wahren Charakter der Protagonistin oft auf eine andere Figur übertragen. " +
							"Damit wird verhindert, dass der Zuschauer mit seinem Gefühl allein gelassen wird.\n" +
							"Die Unfähigkeit der Protagonistin zur Selbsterkenntnis ist Ausdruck ihrer Unfähigkeit, sich als Mensch weiterzuentwickeln. " +
							"Dies hat oftmals auch ihren Tod während oder kurz nach ihrer letzten Prüfung zur Folge: sei es durch eine schwere Verletzung, einen Unfall, durch Mord oder Selbstmord.");
		}
		else {
			part.addParagraph("Unfähigkeit zur Selbsterkenntnis", 65,
					// See protagonist version above.
					"Die erlebten Ereignisse haben nicht dazu geführt, dass der Protagonist auch über sich selbst reflektiert. Er hat nichts daraus gelernt. " +
							"Vielleicht ist er intellektuell einfach nicht dazu in der Lage. " +
							"Oder seine übermächtigen Ängste lassen es nicht zu. " +
							"Oder die Erfahrungen haben ihn sogar noch zynischer, ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. " +
							"In diesem Fall wird die Erkenntnis über den wahren Charakter des Protagonisten oft auf eine andere Figur übertragen. " +
							"Damit wird verhindert, dass der Zuschauer mit seinem Gefühl allein gelassen wird.\n" +
							"Die Unfähigkeit des Protagonisten zur Selbsterkenntnis ist Ausdruck seiner Unfähigkeit, sich als Mensch weiterzuentwickeln. " +
							"Dies hat oftmals auch seinen Tod während oder kurz nach seiner letzten Prüfung zur Folge: sei es durch eine schwere Verletzung, einen Unfall, durch Mord oder Selbstmord.");
		}
	}

	/**
	 * Variant for a good ending. It describes the missing self-knowledge as clouding the happy
	 * end, where the negative variant speaks of possible death.
	 */
	private void addCommonIncapablePositive(GuidancePart part, int flags) {
		addIncapableWarnings(part, flags);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Unfähigkeit zur Selbsterkenntnis", 65,
					"Die erlebten Ereignisse haben nicht dazu geführt, dass die Protagonistin auch über sich selbst reflektiert. " +
							"Sie hat nichts daraus gelernt, sich nicht zum Positiven weiterentwickelt. " +
							"Vielleicht ist sie intellektuell einfach nicht dazu in der Lage. " +
							"Oder ihre übermächtigen Ängste lassen es nicht zu. " +
							"Oder die Erfahrungen haben sie sogar noch ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. " +
							"Dann ist ihre charakterliche Entwicklung negativ: Um ihr Want zu erreichen, hat sie unmoralisch gehandelt oder " +
							"die gleichen Mittel wie der Antagonist eingesetzt – und damit ihre Seele verkauft. " +
							"Wenn die Protagonistin keine Erkenntnis über sich erfährt oder zulässt, wird diese oft auf eine andere Figur übertragen. " +
							"Damit wird verhindert, dass der Zuschauer mit seinem Gefühl allein gelassen wird.\n" +
							"Das Happy End wird durch die fehlende Selbsterkenntnis der Protagonistin stark getrübt bleiben und einen ungewollt faden bzw. gewollt unmoralischen Beigeschmack bekommen.");
		}
		else {
			part.addParagraph("Unfähigkeit zur Selbsterkenntnis", 65,
					// See protagonist version above.
					"Die erlebten Ereignisse haben nicht dazu geführt, dass der Protagonist auch über sich selbst reflektiert. " +
							"Er hat nichts daraus gelernt, sich nicht zum Positiven weiterentwickelt. " +
							"Vielleicht ist er intellektuell einfach nicht dazu in der Lage. " +
							"Oder seine übermächtigen Ängste lassen es nicht zu. " +
							"Oder die Erfahrungen haben ihn sogar noch ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. " +
							"Dann ist seine charakterliche Entwicklung negativ: Um sein Want zu erreichen, hat er unmoralisch gehandelt oder " +
							"die gleichen Mittel wie der Antagonist eingesetzt – und damit seine Seele verkauft. " +
							"Wenn der Protagonist keine Erkenntnis über sich erfährt oder zulässt, wird diese oft auf eine andere Figur übertragen. " +
							"Damit wird verhindert, dass der Zuschauer mit seinem Gefühl allein gelassen wird.\n" +
							"Das Happy End wird durch die fehlende Selbsterkenntnis des Protagonisten stark getrübt bleiben und einen ungewollt faden bzw. gewollt unmoralischen Beigeschmack bekommen.");
		}
	}

	/**
	 * Guidance shown regardless of the flags.
	 */
	private void addSubplotsParagraph(GuidancePart part) {
		part.addParagraph("Neben-Storylines", 92,
				"Alle Neben-Storylines sollten zu diesem Zeitpunkt der Geschichte zu Ende geführt oder im Hauptplot aufgegangen sein.");
	}
}
