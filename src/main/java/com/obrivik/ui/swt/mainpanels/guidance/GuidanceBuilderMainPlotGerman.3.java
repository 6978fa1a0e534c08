package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * German-language guidance for the main plot. Each create method builds one GuidancePart and links
 * the part that follows it. The int flags value is passed down the chain, and each step ORs in its
 * own bits, so later parts can branch on choices made earlier.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	/**
	 * Entry part for the twelve-station hero's journey. Bits 0x20000400 are ORed in before
	 * createCommonBeginning, so the heading logic there sees them.
	 */
	private GuidancePart createTwelveStationsIntro(int flags) {
		flags = flags | 0x20000400;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("12-Stadien-Heldenreise", 122, //$NON-NLS-1$
				"Die Heldenreise ist ein Modell für die Metastruktur der Geschichte. " + //$NON-NLS-1$
				"Sie stellt den psychischen Entwicklungsprozess "); //$NON-NLS-1$
		// Bit 0x800 chooses the hero wording over the protagonist wording, and 0x2000 chooses the
		// feminine form. German needs a different article and ending for each grammatical case.
		// That is why this genitive block differs from the accusative and nominative blocks below
		// it.
		if ((flags & 0x800) != 0) {
			// Hero
			if ((flags & 0x2000) != 0) {
				part.addText("der Heldin"); //$NON-NLS-1$
			} else {
				part.addText("des Helden"); //$NON-NLS-1$
			}
		} else {
			// Protagonist
			if ((flags & 0x2000) != 0) {
				part.addText("der Protagonistin"); //$NON-NLS-1$
			} else {
				part.addText("des Protagonisten"); //$NON-NLS-1$
			}
		}
		part.addText(" in 12 Stadien dar: Die Reise stürzt "); //$NON-NLS-1$

		// Accusative forms, because the hero is the object of "stürzt".
		if ((flags & 0x800) != 0) {
			// Hero
			if ((flags & 0x2000) != 0) {
				part.addText("die Heldin"); //$NON-NLS-1$
			} else {
				part.addText("den Helden"); //$NON-NLS-1$
			}
		} else {
			// Protagonist
			if ((flags & 0x2000) != 0) {
				part.addText("die Protagonistin"); //$NON-NLS-1$
			} else {
				part.addText("den Protagonisten"); //$NON-NLS-1$
			}
		}

		part.addText(" zunächst in eine existenzielle Krise und führt zum Zusammenbruch. " + //$NON-NLS-1$
				"Doch "); //$NON-NLS-1$

		// Nominative forms, because the hero is the subject of "schafft".
		if ((flags & 0x800) != 0) {
			// Hero
			if ((flags & 0x2000) != 0) {
				part.addText("die Heldin"); //$NON-NLS-1$
			} else {
				part.addText("der Held"); //$NON-NLS-1$
			}
		} else {
			// Protagonist
			if ((flags & 0x2000) != 0) {
				part.addText("die Protagonistin"); //$NON-NLS-1$
			} else {
				part.addText("der Protagonist"); //$NON-NLS-1$
			}
		}

		part.addText(" schafft den Durchbruch und geht schließlich gestärkt und gereift aus dieser Erfahrung hervor: " + //$NON-NLS-1$
				"„Wachstum durch Krise“ oder „vom Zusammenbruch zum Durchbruch“ – " + //$NON-NLS-1$
				"so kann man die Heldenreise auf einen kurzen Nenner bringen.\n" + //$NON-NLS-1$
				"Die Form der Heldenreise ist eine Kreisbewegung, beginnend in der gewohnten (Tag-)Welt. " + //$NON-NLS-1$
				"Die Reise führt "); //$NON-NLS-1$

		// Accusative again, as the object of "führt". Keep each fragment between the text pieces
		// it completes, because addText appends in call order.
		if ((flags & 0x800) != 0) {
			// Hero
			if ((flags & 0x2000) != 0) {
				part.addText("die Heldin"); //$NON-NLS-1$
			} else {
				part.addText("den Helden"); //$NON-NLS-1$
			}
		} else {
			// Protagonist
			if ((flags & 0x2000) != 0) {
				part.addText("die Protagonistin"); //$NON-NLS-1$
			} else {
				part.addText("den Protagonisten"); //$NON-NLS-1$
			}
		}

		part.addText(" über die Schwelle hinunter in die Nachtwelt, bevor der Wiederaufstieg "
				+ "in die Tagwelt und schließlich die Rückkehr erfolgt. "
				+ "Tagwelt und Nachtwelt stehen dabei für gegensätzliche Werte. "
				+ "Auf diese Weise ermöglicht die Heldenreise eine Tiefenbetrachtung der Geschichte.\n" + //$NON-NLS-1$
				"\n"
				+ "Die Storytelling-Ansicht gibt nicht die Stadien und spezifischen Inhalte der Heldenreise wieder."); //$NON-NLS-1$

		// The chain is built eagerly from here down to the life-state choice in the empathy part.
		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	/**
	 * Steps structure entry. Bit 0x40000000 is ORed in before the common beginning, so
	 * getStructureUnitName and the heading tests see it.
	 */
	private GuidancePart createStepsStructurePart(int flags) {
		flags = flags | 0x40000000;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Steps-Modell", 123, //$NON-NLS-1$
				"Die Geschichte wird in einem "); //$NON-NLS-1$
		part.addLink("Step", "narrative-einheiten/#Step"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText("-Modell angezeigt."); //$NON-NLS-1$

		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	/**
	 * Same bit as createStepsStructurePart, with a longer explanation of the step model.
	 */
	private GuidancePart createStepsIntro(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		flags = flags | 0x40000000;

		part.addParagraph("Steps", 123, "Es ist auch möglich, "); //$NON-NLS-1$ //$NON-NLS-2$
		part.addLink("Steps", "narrative-einheiten/#Step"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" als Strukturierungseinheiten zu verwenden. " +
				"Dabei legt man jeweils exakt so viele Steps an, wie für die gewünschte Strukturierung benötigt werden.\n" + //$NON-NLS-1$
				"Diese Strukturoption eignet sich zum einen bei spezifischen Step-Modellen, die vor allem " + //$NON-NLS-1$
				"von us-amerikanischen Drehbuchlehrern entwickelt wurden. Die Anzahl der Steps variiert je nach Lehre.\n" + //$NON-NLS-1$
				"Zum anderen können damit reine "); //$NON-NLS-1$
		part.addLink("Komödien", "genre/#Komödie"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" sowie epische, episodische, experimentelle oder dokumentarische Stoffe aller Längen entwickelt " + //$NON-NLS-1$
				"werden, die einer "); //$NON-NLS-1$
		part.addLink("offenen Dramaturgie", "film-und-dramaturgie/#Offene-Dramaturgie"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" folgen.\n" + //$NON-NLS-1$
				"Schließlich bietet sich das Step-Modell auch für Autoren an, die sich zunächst keine Gedanken über " + //$NON-NLS-1$
				"die Struktur machen möchten und ihre Geschichte ohne festes Strukturgerüst entwickeln."); //$NON-NLS-1$
		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	private GuidancePart createCommonBeginning(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Wendepunkte", 169, "Jede Storyline hat ihre eigenen "); //$NON-NLS-1$ //$NON-NLS-2$
		part.addLink("Wendepunkte", "wendepunkte/#Wendepunkte");
		part.addText(". Durch einen Wendepunkt nähert sich die Hauptfigur ihrem Ziel entweder oder entfernt sich von ihm. " + //$NON-NLS-1$
				"Ein Wendepunkt lenkt die Storyline also entweder zum Positiven oder zum Negativen für die Figur."); //$NON-NLS-1$

		// The default heading is the structure unit name plus " 1". The branches below may replace
		// it with "1. Akt" or "Anfang".
		String structureName = getStructureUnitName(flags) + " 1"; //$NON-NLS-1$

		// Heading of the first structure unit depends on the structure type bits
		int headingIndex = -1;

		// Only the first matching test applies, so the order of these tests matters. Only bit 1
		// and mask 6 allow the 0x8000000 override to "1. Akt". If no tested bit is set, the name
		// becomes "Anfang" and headingIndex stays -1. Example: the twelve-stations entry passes
		// 0x20000400 with no lower structure bits. Here 0x400 & 0x600 is nonzero, so headingIndex
		// is 9 and the name stays unit name plus " 1".
		if ((flags & 1) != 0) {
			if ((flags & 0x8000000) != 0) {
				structureName = "1. Akt"; //$NON-NLS-1$
			}
			headingIndex = 287;
		} else if ((flags & 6) != 0) {
			if ((flags & 0x8000000) != 0) {
				structureName = "1. Akt";  //$NON-NLS-1$
			}
			headingIndex = 13;
		} else if ((flags & 8) != 0) {
			headingIndex = 14;
		} else if ((flags & 0x1f0) != 0) {
			headingIndex = 14;
		} else if ((flags & 0x600) != 0) {
			headingIndex = 9;
		} else {
			structureName = "Anfang";
		}

		// This heading must come before the introductory bold text that follows it, because parts
		// render in the order content is added.
		addStructureHeading(part, 79, structureName, 0, headingIndex);

		part.addText("\n" + //$NON-NLS-1$
				"<b>Am Anfang geht es darum, alle wesentlichen Grundelemente der Geschichte einzuführen: " + //$NON-NLS-1$
				"Die erzählte Welt mitsamt ihren Eigenheiten wird entworfen. Ort und Erzählton werden " + //$NON-NLS-1$
				"in der Exposition etabliert und die Hauptfigur sowie ihr Umfeld charakterisiert.</b>"); //$NON-NLS-1$

		part.addParagraph("Prolog", 73, //$NON-NLS-1$
				"Einer Geschichte kann ein Prolog vorangestellt werden. " + //$NON-NLS-1$
				"Dieser ist eine exponierte Szene oder Sequenz, die die Aufmerksamkeit des Zuschauers sofort erregt. " + //$NON-NLS-1$
				"Sie steht in keinem direkten Zusammenhang mit der nachfolgenden Szene. " + //$NON-NLS-1$
				"Oft wird der Prolog durch den "); //$NON-NLS-1$
		part.addLink("Titel", "textformen/#Titel");
		part.addText(" von der restlichen Handlung abgetrennt. " + //$NON-NLS-1$
				"In seiner dramaturgischen Funktion "); //$NON-NLS-1$
		part.addLink("sät", "erzahltechniken/#Andeutung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" der Prolog meist vorab eine (Teil-)Information, die im späteren Verlauf der Geschichte geerntet, " + //$NON-NLS-1$
				"also aufgelöst wird. Die Geschichte wirft ein Fragezeichen auf, noch bevor sie an einem völlig anderen " + //$NON-NLS-1$
				"Punkt beginnt. Nicht selten stellt der Prolog dabei ein hochdramatisches Ereignis dar, das vor oder am " + //$NON-NLS-1$
				"Ende der erzählten Zeit der Geschichte liegt, also einen "); //$NON-NLS-1$
		part.addLink("Flashback", "montagetechniken/#Flash"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" oder "); //$NON-NLS-1$
		part.addLink("Flash-Forward", "montagetechniken/#Flash"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(". " + //$NON-NLS-1$
				"Eine gängige Praxis ist auch, den Antagonisten durch den Prolog bereits in seiner Bedrohlichkeit zu präsentieren. " + //$NON-NLS-1$
				"In "); //$NON-NLS-1$
		part.addLink("Komödien", "genre/#Komödie"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" dient ein Prolog oft dazu, den Zuschauer mit einer pointierten Szene, die für Lacher sorgt, " + //$NON-NLS-1$
				"von vorneherein auf den komischen "); //$NON-NLS-1$
		part.addLink("Erzählton", "erzaehlton"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" einzustimmen."); //$NON-NLS-1$

		part.addParagraph("Etablierung des Genres und Erzähltons", 34, //$NON-NLS-1$
				"Zu Beginn geht es darum, das "); //$NON-NLS-1$
		part.addLink("Genre", "genre"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" und den "); //$NON-NLS-1$
		part.addLink("Erzählton", "erzaehlton"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" so zu wählen, dass damit die tonale Eigenheit der Geschichte definiert und " + //$NON-NLS-1$
				"ihre spezifische Grundstimmung und Atmosphäre vermittelt wird (z.B. auch durch "); //$NON-NLS-1$
		part.addLink("Foreshadowing", "erzahltechniken/#Foreshadowing"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText("). Wichtig ist, dass der Erzählton, der am Anfang gesetzt wird, die Geschichte als Ganzes „trifft“, " + //$NON-NLS-1$
				"denn er baut eine Erwartungshaltung beim Zuschauer auf. " + //$NON-NLS-1$
				"Eine durchgehende Tonalität macht eine Geschichte stimmig. Das bedeutet nicht, dass jede Szene den gleichen Erzählton haben soll, " + //$NON-NLS-1$
				"sondern dass die spezifische Mischung der einzelnen Erzähltöne eine Tonalität der gesamten Geschichte erschafft. " + //$NON-NLS-1$
				"Würde sich dieser Gesamtton plötzlich ändern, würde dies eine Irritation beim Zuschauer auslösen.\n" + //$NON-NLS-1$
				"Zusammen mit dem Erzählton soll zu Beginn auch das Erzähltempo und die "); //$NON-NLS-1$
		part.addLink("Erzählperspektive", "erzaehlperspektiven"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" gesetzt werden."); //$NON-NLS-1$
		part.endParagraph();

		// Properties 350 and 351 hold genre and narrative tone. The male and female chains share
		// these property numbers, so gender does not change where a value is stored.
		addDocumentPropertyTextField(part, "\n\nGenre: ", //$NON-NLS-1$
				350);
		addDocumentPropertyTextField(part, "\nErzählton: ", //$NON-NLS-1$
				351);

		// Bit 0x2000 selects the female wording for the rest of the chain. The same bit picks
		// "Heldin" and "Protagonistin" in the twelve-stations text.
		if ((flags & 0x2000) != 0) {
			part.setNextPart(createEmpathyFemale(flags));
		} else {
			part.setNextPart(createEmpathyMale(flags));
		}

		return part;
	}

	/**
	 * Appends the hook, leitmotif and key sentence texts and their fields to the given part. It
	 * creates no part of its own. Properties 354 to 356 receive the entered values.
	 */
	private void addHookParagraph(GuidancePart part) {
		part.addParagraph("Hook, Leitmotiv und Schlüsselsatz", 36, //$NON-NLS-1$
				"Der <b>Hook</b> ist der Aufhänger einer Geschichte. " +
				"Er angelt den Zuschauer, indem er seine Aufmerksamkeit erregt.\n" + //$NON-NLS-1$
				"Das "); //$NON-NLS-1$
		part.addBoldLink("Leitmotiv", "narrative-kategorien/#Motiv"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" ist ein starkes Bild, das einen Widerspruch beinhaltet. " + //$NON-NLS-1$
				"Es ist die Metapher für das geheime Thema der Geschichte " + //$NON-NLS-1$
				"und kann im Laufe der Handlung immer wiederkehren.\n" + //$NON-NLS-1$
				"Der <b>Schlüsselsatz</b> ist der Satz, der die Geschichte sprachlich auf den Punkt bringt. " + //$NON-NLS-1$
				"Er sollte sich am Anfang der Geschichte aber noch nicht vollständig erschließen. " + //$NON-NLS-1$
				"Kurz vor dem Ende sollte er daher wiederkehren und dann dafür sorgen, dass dem Zuschauer ein Licht aufgeht."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nHook: ", //$NON-NLS-1$
				354);
		addDocumentPropertyTextField(part, "\nLeitmotiv: ", //$NON-NLS-1$
				355);
		addDocumentPropertyTextField(part, "\nSchlüsselsatz: ", //$NON-NLS-1$
				356);
	}

	private GuidancePart createEmpathyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Empathie", 85, //$NON-NLS-1$
				"Will der Autor Protagonist und Zuschauer miteinander verknüpfen, gilt es, " + //$NON-NLS-1$
				"Empathie beim Zuschauer herzustellen. Diese entsteht, wenn der Zuschauer die Hoffnungen, Wünsche und " + //$NON-NLS-1$
				"Motivationen des Protagonisten nachvollziehen kann und versteht. Sie äußert sich in "); //$NON-NLS-1$
		part.addLink("Mit-Lachen", "komik/#Lacharten"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(", Mit-Weinen, Mit-Fiebern und Mit-Leiden.\n" + //$NON-NLS-1$
				"Um die "); //$NON-NLS-1$
		part.addLink("emotionale", "wiki/emotion"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" Resonanz des Zuschauers noch zu vergrößern, kann der Autor darüber hinaus "); //$NON-NLS-1$
		part.addLink("Identifikation", "figuren/#Verknüpfung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" und "); //$NON-NLS-1$
		part.addLink("Immersion", "figuren/#Verknüpfung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" anstreben. " + //$NON-NLS-1$
				"Dazu eignen sich eine "); //$NON-NLS-1$
		part.addLink("figurengebundene Erzählperspektive", "erzaehlperspektiven/#FigurengebundenesErzählen"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" sowie eine sinnliche Narration."); //$NON-NLS-1$

		part.addParagraph("Anfangskrise", 33, //$NON-NLS-1$
				"Um den Protagonisten am Anfang schnell zu charakterisieren, bietet sich ein unmittelbarer Einstieg an. " + //$NON-NLS-1$
				"Er wird beispielsweise direkt in einer brenzligen Situation vorgestellt. " + //$NON-NLS-1$
				"Die Art, wie er damit umgeht, offenbart seine Stärken und Schwächen."); //$NON-NLS-1$

		// Property 352 holds the opening crisis, in both the male and the female chain.
		addDocumentPropertyTextField(part, "\n\nAnfangskrise: ", //$NON-NLS-1$
				352);

		part.addParagraph("Gewohntes Leben", 35, //$NON-NLS-1$
				"Stelle das gewohnte Leben deines Protagonisten vor. Seine Welt ist statisch: " + //$NON-NLS-1$
				"Es passieren die immergleichen Dinge. Der Alltag des Protagonisten besteht aus: " + //$NON-NLS-1$
				"seinen Mitmenschen (Lebenspartner, Familie, Freunde, Beziehungen) sowie seinem Milieu, " + //$NON-NLS-1$
				"seinem Heim, seiner Stadt (siehe ");
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText("), Arbeitswelt, seinen Hobbys. " + //$NON-NLS-1$
				"Das gewohnte Leben besteht oftmals aus einem der Pole ‚Paradies’ oder ‚Hamsterrad’. " + //$NON-NLS-1$
				"Im positiven Fall ist es eine erstrebenswerte, harmonische Komfortzone des " + //$NON-NLS-1$
				"Mit- und Füreinanders, im negativen Fall eine sinnentleerte Routine des Neben- und Gegeneinanders."); //$NON-NLS-1$

		// addOldLiveField is called with the same title in both gender chains.
		addOldLiveField(part, "Gewohntes Leben"); //$NON-NLS-1$

		part.addText("\n\n" + //$NON-NLS-1$
				"Der Protagonist führt zu Beginn ein "); //$NON-NLS-1$
		// The four options below carry the user's choice. Their parts are built only through
		// createNextPart, so this method's chain ends here and nothing is set with setNextPart.
		// Each anonymous Option captures flags, which compiles only because this method never
		// reassigns flags.
		part.insertChoice(158);
		part.addOption(new GuidancePart.Option("glückliches") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("zufriedenes") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("unzufriedenes") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("unglückliches") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyMale(flags);
			}
		});
		part.addText(" Leben."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Each fall variant ORs in its own bit before handing flags on: happy 0x4000, satisfied
	 * 0x10000, dissatisfied 0x20000, unhappy 0x40000. The inciting-incident part receives exactly
	 * one of them.
	 */
	private GuidancePart createDramaticFallHappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		flags = flags | 0x4000;

		part.addParagraph("Fallhöhe", 42, //$NON-NLS-1$
				"Je glücklicher der Protagonist in seinem Leben ist, desto mehr steht für ihn auf dem Spiel. " + //$NON-NLS-1$
				"Die Gefahr ist spürbar, dass er durch die kommenden Geschehnisse seine Liebsten und " + //$NON-NLS-1$
				"alles, war er in seinem Leben erreicht hat, verlieren könnte: Je höher man steht, desto tiefer kann man fallen."); //$NON-NLS-1$

		// The happy and satisfied variants both use property 353. Whichever branch is taken, the
		// entered fall height goes to the same document property.
		addDocumentPropertyTextField(part, "\n\nFallhöhe: ", //$NON-NLS-1$
				353);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(flags));

		return part;
	}

	private GuidancePart createDramaticFallSatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		flags = flags | 0x10000;

		part.addParagraph("Fallhöhe", 42, //$NON-NLS-1$
				"Je zufriedener der Protagonist in seinem Leben ist, desto mehr steht für ihn auf dem Spiel. " + //$NON-NLS-1$
				"Die Gefahr ist spürbar, dass er durch die kommenden Geschehnisse seine Liebsten und " + //$NON-NLS-1$
				"alles, war er in seinem Leben erreicht hat, verlieren könnte: Je höher man steht, desto tiefer kann man fallen."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nFallhöhe: ", //$NON-NLS-1$
				353);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(flags));

		return part;
	}

	/**
	 * The dissatisfied and unhappy variants have no fall-height paragraph or field, only the hook
	 * paragraph.
	 */
	private GuidancePart createDramaticFallDissatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		flags = flags | 0x20000;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(flags));

		return part;
	}

	private GuidancePart createDramaticFallUnhappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		flags = flags | 0x40000;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(flags));

		return part;
	}

	/**
	 * Female counterpart of createEmpathyMale, with the same paragraph order and the same property
	 * numbers.
	 */
	private GuidancePart createEmpathyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Empathie", 85, //$NON-NLS-1$
				"Will der Autor Protagonistin und Zuschauer miteinander verknüpfen, gilt es, " + //$NON-NLS-1$
				"Empathie beim Zuschauer herzustellen. Diese entsteht, wenn der Zuschauer die Hoffnungen, Wünsche und " + //$NON-NLS-1$
				"Motivationen der Protagonistin nachvollziehen kann und versteht. Sie äußert sich in "); //$NON-NLS-1$
		part.addLink("Mit-Lachen", "komik/#Lacharten"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(", Mit-Weinen, Mit-Fiebern und Mit-Leiden.\n" + //$NON-NLS-1$
				"Um die "); //$NON-NLS-1$
		part.addLink("emotionale", "emotion"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" Resonanz des Zuschauers noch zu vergrößern, kann der Autor darüber hinaus "); //$NON-NLS-1$
		part.addLink("Identifikation", "figuren/#Verknüpfung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" und "); //$NON-NLS-1$
		part.addLink("Immersion", "figuren/#Verknüpfung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" anstreben. " + //$NON-NLS-1$
				"Dazu eignen sich eine "); //$NON-NLS-1$
		part.addLink("figurengebundene Erzählperspektive", "erzahlperspektive/#FigurengebundenesErzählen"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" sowie eine sinnliche Narration."); //$NON-NLS-1$

		part.addParagraph("Anfangskrise", 33, //$NON-NLS-1$
				"Um die Protagonistin am Anfang schnell zu charakterisieren, bietet sich ein unmittelbarer Einstieg an. " + //$NON-NLS-1$
				"Sie wird beispielsweise direkt in einer brenzligen Situation vorgestellt. " + //$NON-NLS-1$
				"Die Art, wie sie damit umgeht, offenbart ihre Stärken und Schwächen."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nAnfangskrise: ", //$NON-NLS-1$
				352);

		part.addParagraph("Gewohntes Leben", 35, //$NON-NLS-1$
				"Stelle das gewohnte Leben deiner Protagonistin vor. Ihre Welt ist statisch: " + //$NON-NLS-1$
				"Es passieren die immergleichen Dinge. Der Alltag der Protagonistin besteht aus: " + //$NON-NLS-1$
				"ihren Mitmenschen (Lebenspartner, Familie, Freunde, Beziehungen) sowie ihrem Milieu, " + //$NON-NLS-1$
				"ihrem Heim, ihrer Stadt (siehe "); //$NON-NLS-1$
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText("), ihrer Arbeitswelt, ihren Hobbys. " + //$NON-NLS-1$
				"Das gewohnte Leben besteht oftmals aus einem der Pole ‚Paradies’ oder ‚Hamsterrad’. " + //$NON-NLS-1$
				"Im positiven Fall ist es eine erstrebenswerte, harmonische Komfortzone des " + //$NON-NLS-1$
				"Mit- und Füreinanders, im negativen Fall eine sinnentleerte Routine des Neben- und Gegeneinanders."); //$NON-NLS-1$

		addOldLiveField(part, "Gewohntes Leben"); //$NON-NLS-1$

		part.addText("\n\n" + //$NON-NLS-1$
				"Die Protagonistin führt zu Beginn ein "); //$NON-NLS-1$
		// This choice mirrors the one in createEmpathyMale with feminine text. flags is captured
		// the same way and must stay unassigned in this method.
		part.insertChoice(158);
		part.addOption(new GuidancePart.Option("glückliches") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("zufriedenes") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("unzufriedenes") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("unglückliches") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyFemale(flags);
			}
		});
		part.addText(" Leben."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Female counterpart of createDramaticFallHappyMale. It sets the same 0x4000 bit and the same
	 * property 353, and continues into the female inciting incident.
	 */
	private GuidancePart createDramaticFallHappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		flags = flags | 0x4000;

		part.addParagraph("Fallhöhe", 42, //$NON-NLS-1$
				"Je glücklicher die Protagonistin in ihrem Leben ist, desto mehr steht für sie auf dem Spiel. " + //$NON-NLS-1$
				"Die Gefahr ist spürbar, dass sie durch die kommenden Geschehnisse ihre Liebsten und " + //$NON-NLS-1$
				"alles, war sie in ihrem Leben erreicht hat, verlieren könnte: Je höher man steht, desto tiefer kann man fallen."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nFallhöhe: ", //$NON-NLS-1$
				353);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(flags));

		return part;
	}

}
