package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * Builds the German guidance for the main plot stations shown here. Each builder returns one
 * GuidancePart whose next part is already linked, so the caller gets the head of a chain.
 * structureLength is a set of bit flags. It is passed on unchanged, except on the Need branches,
 * which add 0x80000 before building the tenth station.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a male protagonist, for a positive thematic value that changes to negative.
	 */
	private GuidancePart createStation8PositiveToNegativeMale(int structureLength) {
		GuidancePart guidancePart;

		// Station 8 parts are created with 7, and all station 9 and turning point parts with 8. A
		// new variant should use the same value as its siblings.
		guidancePart = new GuidancePart(fGuidancePanel, 7);
		// The heading is added first so it appears above the paragraph.
		addStation8Heading(guidancePart, structureLength);

		// The paragraph text stops mid-sentence before the link, and the next addText starts with
		// a space. These three calls must stay in this order to form one sentence.
		guidancePart.addParagraph("Erste Erkenntnis", 56, "Der Protagonist ist bestürzt, erschüttert, irritiert, verstört. Die plötzliche Wendung hat ihm schmerzlich die Augen geöffnet. Er hält einen Moment inne. Ihm wird ein wichtiger Zusammenhang oder Aspekt bewusst. Das was bisher geschah, muss neu bewertet werden. Vielleicht wird er von seinen ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu genötigt. Er muss seine Motivation hinterfragen, seinen Plan überarbeiten, seinen Weg ändern oder sein Ziel modifizieren.\nDer Protagonist sieht auch sich nun mit etwas anderen Augen, muss sich eine Schwäche oder die Realität eingestehen. Er hat eine Eingebung, Vision, eine erste Erkenntnis: Alles ist doch viel schwieriger als jemals geahnt! Er muss ein anderer werden, um sich in der neuen Situation behaupten zu können.\nErst jetzt ist er innerlich bereit, sich zu ändern. Seinen Plan oder sein Ziel passt er seiner neuen Haltung an. Dazu muss er zum empfindlichsten Kern vordringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		// The text field comes last, so its label, which opens with two line breaks, follows the
		// whole paragraph.
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", 362);

		// The next part is built eagerly. This also builds station 9 and, when bit 0x1000 is set,
		// both station 10 variants. After a change to negative, the chain continues with the
		// station 9 that starts from a negative value.
		guidancePart.setNextPart(createStation9NegativeToPositiveMale(structureLength));
		return guidancePart;
	} // createStation8PositiveToNegativeMale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a male protagonist, for a negative thematic value that remains negative.
	 */
	private GuidancePart createStation8NegativeContinuedMale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", 56, "Der Protagonist hält einen Moment inne. Verzweifelt reflektiert er das bisher Geschehene. Vielleicht wird er von seinen ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu genötigt. Er muss sich eine Schwäche oder die Realität eingestehen und beginnt, sich mit anderen Augen zu sehen. Er hat eine Eingebung, Vision, eine erste Erkenntnis: Er muss ein anderer werden, um sich in der neuen Situation behaupten zu können. Alles ist noch viel schwieriger als jemals geahnt.\nDoch jetzt ist er innerlich bereit, sich zu ändern. Seinen Plan oder sein Ziel passt er seiner neuen Haltung an. Dazu muss er zum empfindlichsten Kern vordringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", 362);

		// A value that stays negative also leads into the station 9 that starts from negative.
		guidancePart.setNextPart(createStation9NegativeToPositiveMale(structureLength));
		return guidancePart;
	} // createStation8NegativeContinuedMale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a female protagonist, for a negative thematic value that changes to positive.
	 */
	private GuidancePart createStation8NegativeToPositiveFemale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", 56, "Die überraschende Wendung hat der Protagonistin die Augen geöffnet. Sie hält einen Moment inne. Ihr wird ein wichtiger Zusammenhang oder Aspekt bewusst. Sie bewertet das, was bisher geschah, neu. Vielleicht wird sie von ihren ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu ermutigt. Sie beginnt, ihre Motivation zu hinterfragen, ihren Plan zu überarbeiten, ihren Weg zu ändern oder ihr Ziel zu modifizieren. Sie sieht auch sich nun mit etwas anderen Augen, kann sich eine Schwäche oder die Realität eingestehen.\nSie hat eine Eingebung, Vision, einen Lösungsansatz: Sie schöpft neue Hoffnung, beschließt, den Kampf wieder aufzunehmen.\nDoch ab jetzt ist ein neues Feuer in ihr entfacht. Sie ist beflügelt und euphorisiert. Ihr Ziel wird zu ihrem Schicksal und ihrer Obsession. Nun wird sie alles dafür tun, ihr Want zu erreichen und mit voller Kraft angreifen. Sie macht sich auf, zum empfindlichsten Kern vorzudringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", 362);

		// After a change to positive, the chain continues with the station 9 that starts from a
		// positive value.
		guidancePart.setNextPart(createStation9PositiveToNegativeFemale(structureLength));
		return guidancePart;
	} // createStation8NegativeToPositiveFemale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a female protagonist, for a positive thematic value that remains positive.
	 */
	private GuidancePart createStation8PositiveContinuedFemale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		// This variant has no link and no text field. It only adds a short paragraph before
		// chaining on.
		guidancePart.addParagraph("Weiter auf Zielkurs", 151, "Die Protagonistin lässt sich nicht von der Siegerstraße abdrängen. Ihre Glückssträhne hält weiter an.");

		// The value stays positive, so station 9 also starts from positive.
		guidancePart.setNextPart(createStation9PositiveToNegativeFemale(structureLength));
		return guidancePart;
	} // createStation8PositiveContinuedFemale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a female protagonist, for a positive thematic value that changes to negative.
	 */
	private GuidancePart createStation8PositiveToNegativeFemale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", 56, "Die Protagonistin ist bestürzt, erschüttert, irritiert, verstört. Die plötzliche Wendung hat ihr schmerzlich die Augen geöffnet. Ihr wird ein wichtiger Zusammenhang oder Aspekt bewusst. Sie hält einen Moment inne. Das was bisher geschah, muss neu bewertet werden. Vielleicht wird sie von ihren ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu genötigt. Sie muss ihre Motivation hinterfragen, ihren Plan überarbeiten, ihren Weg ändern oder ihr Ziel modifizieren.\nDie Protagonistin sieht auch sich nun mit etwas anderen Augen, muss sich eine Schwäche oder die Realität eingestehen. Sie hat eine Eingebung, Vision, eine erste Erkenntnis: Alles ist doch viel schwieriger als jemals geahnt! Sie muss eine andere werden, um sich in der neuen Situation behaupten zu können.\nErst jetzt ist sie innerlich bereit, sich zu ändern. Ihren Plan oder ihr Ziel passt sie ihrer neuen Haltung an. Dazu muss sie zum empfindlichsten Kern vordringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", 362);

		guidancePart.setNextPart(createStation9NegativeToPositiveFemale(structureLength));
		return guidancePart;
	} // createStation8PositiveToNegativeFemale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a female protagonist, for a negative thematic value that remains negative.
	 */
	private GuidancePart createStation8NegativeContinuedFemale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", 56, "Die Protagonistin hält einen Moment inne. Verzweifelt reflektiert sie das bisher Geschehene. Vielleicht wird sie von ihren ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu genötigt. Sie muss sich eine Schwäche oder die Realität eingestehen und beginnt, sich mit anderen Augen zu sehen. Sie hat eine Eingebung, Vision, eine erste Erkenntnis: Sie muss eine andere werden, um sich in der neuen Situation behaupten zu können. Alles ist noch viel schwieriger als jemals geahnt.\nDoch jetzt ist sie innerlich bereit, sich zu ändern. Ihren Plan oder ihr Ziel passt sie ihrer neuen Haltung an. Dazu muss sie zum empfindlichsten Kern vordringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", 362);

		guidancePart.setNextPart(createStation9NegativeToPositiveFemale(structureLength));
		return guidancePart;
	} // createStation8NegativeContinuedFemale()

	/**
	 * Adds the station interaction and the structure heading, which are independent of the thematic value, to the given guidance part of the ninth station.
	 */
	private void addStation9Heading(GuidancePart guidancePart, int structureLength) {
		String unitName;

		// The station interaction is added whatever the flags are, before any heading.
		guidancePart.addStationInteraction("Diesen Abschnitt", 7);

		unitName = getStructureUnitName(structureLength);
		// The flags are tested in this order, and only the first set bit produces a heading. With
		// both 8 and 0x40 set, the heading reads as the unit name plus " 4". If none of these bits
		// is set, no structure heading is added. Bits 0x200 and 0x400 both give " 9". The 8 branch
		// passes 279, while all others pass 9.
		if ((structureLength & 8) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 4", 8, 279);
		} else if ((structureLength & 0x40) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 6", 8, 9);
		} else if ((structureLength & 0x80) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 7", 8, 9);
		} else if ((structureLength & 0x100) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 8", 8, 9);
		} else if ((structureLength & 0x200) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 9", 8, 9);
		} else if ((structureLength & 0x400) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 9", 8, 9);
		}
	} // addStation9Heading()

	/**
	 * Adds a segment, which is common for every thematic value, used at the second plot point of the main plot.
	 */
	private void addCommonTurningPointTwo(GuidancePart guidancePart) {
		guidancePart.addParagraph("Storylines", 91, "Oft führen die einzelnen Storylines hier zusammen.\n");
		// The checkbox label and the outline both use fPlotPointName + " 2", while the sentence
		// uses the bare name.
		guidancePart.addCheckboxParagraph(fPlotPointName + " 2", 75, "Der " + fPlotPointName + " markiert das Ende der Hauptspannung. Er gibt die (vorläufige) Antwort auf die zentrale Frage und beendet damit den zweiten Akt.");
		addTurningPointOutline(guidancePart, 5, fPlotPointName + " 2");
	} // addCommonTurningPointTwo()

	/**
	 * Adds the field for the protagonist's new Want to the given guidance part.
	 */
	private void addNewWantField(GuidancePart guidancePart) {
		// Delegates to the inherited overload with the German label.
		addNewWantField(guidancePart, "Das <b>neue Want</b> der Hauptfigur ist:");
	} // addNewWantField()

	/**
	 * Adds a segment about the new Want of a male protagonist who now follows his Need.
	 */
	private void addCommonFollowsNeedMale(GuidancePart guidancePart) {
		guidancePart.addParagraph("Neues Want", 176, "Dem Protagonisten dämmert, dass sein Credo auf einer falschen Annahme beruht, dass er sein Ziel falsch definiert hat, dass er seine am tiefsten sitzende Überzeugung revidieren muss. Er richtet sich neu aus: Sein altes Want beginnt, an Bedeutung zu verlieren oder erweist sich sogar als Irrweg. Langsam formt sich ein neues Want in ihm, das seinem Need entspricht...");
		// The field follows the paragraph, whose text ends in an ellipsis, so it reads as its
		// continuation.
		addNewWantField(guidancePart);
	} // addCommonFollowsNeedMale()

	/**
	 * Adds a segment about the new Want of a female protagonist who now follows her Need.
	 */
	private void addCommonFollowsNeedFemale(GuidancePart guidancePart) {
		guidancePart.addParagraph("Neues Want", 176, "Der Protagonistin dämmert, dass ihr Credo auf einer falschen Annahme beruht, dass sie ihr Ziel falsch definiert hat, dass sie ihre am tiefsten sitzende Überzeugung revidieren muss. Sie richtet sich neu aus: Ihr altes Want beginnt, an Bedeutung zu verlieren oder erweist sich sogar als Irrweg. Langsam formt sich ein neues Want in ihr, das ihrem Need entspricht...");
		addNewWantField(guidancePart);
	} // addCommonFollowsNeedFemale()

	/**
	 * Adds guidance for the second plot point of the main plot for a negative thematic value.
	 * @param turningPart The part where the main plot turns after the second plot point.
	 * @param noTurningPart The part that is used if the plot doesn't turn after the second plot point.
	 */
	private void addTurningPointTwoChoiceNegative(GuidancePart guidancePart, final GuidancePart turningPart, final GuidancePart noTurningPart) {
		addCommonTurningPointTwo(guidancePart);
		// The choice sits inside a sentence. The text before insertChoice opens it and the text
		// after the options closes it, so this call order must stay.
		guidancePart.addText("\n\n<b>" + fPlotPointName + " 2</b> ist ein neuer Tiefpunkt der Storyline. Er führt zu ");
		guidancePart.insertChoice(83);
		// Here the option with a turn is listed first, while the positive variant lists the option
		// without a turn first. Each option only returns a part passed in. Both parts therefore
		// exist before the choice is shown, and every selection returns the same instance.
		guidancePart.addOption(new GuidancePart.Option("einer Wendung") {
			
			@Override
			public GuidancePart createNextPart() {
				return turningPart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("keiner Wendung") {
			
			@Override
			public GuidancePart createNextPart() {
				return noTurningPart;
			}
		});
		guidancePart.addText(" der Handlung.");
	} // addTurningPointTwoChoiceNegative()

	/**
	 * Adds guidance for the second plot point of the main plot for a positive thematic value.
	 * @param turningPart The part where the main plot turns after the second plot point.
	 * @param noTurningPart The part that is used if the plot doesn't turn after the second plot point.
	 */
	private void addTurningPointTwoChoicePositive(GuidancePart guidancePart, final GuidancePart turningPart, final GuidancePart noTurningPart) {
		addCommonTurningPointTwo(guidancePart);
		guidancePart.addText("\n\n<b>" + fPlotPointName + " 2</b> ist ein neuer Höhepunkt der Storyline. Er führt zu ");
		guidancePart.insertChoice(83);
		// For a positive value, the option without a turn comes first.
		guidancePart.addOption(new GuidancePart.Option("keiner Wendung") {
			
			@Override
			public GuidancePart createNextPart() {
				return noTurningPart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("einer Wendung") {
			
			@Override
			public GuidancePart createNextPart() {
				return turningPart;
			}
		});
		guidancePart.addText(" der Handlung.");
	} // addTurningPointTwoChoicePositive()

	/**
	 * Adds a choice whether a male protagonist follows his Want or his Need, for a negative thematic value that turns to positive.
	 */
	private void addFollowsWantNeedNegativeToPositiveMale(GuidancePart guidancePart, final int structureLength) {
		// Closes the preceding paragraph so the choice sentence starts after it.
		guidancePart.endParagraph();
		guidancePart.addText("\n\nDer Protagonist folgt");
		guidancePart.insertChoice(175);
		// Unlike the turning point choice, these options build their parts only when
		// createNextPart is called, and each call creates a fresh part.
		guidancePart.addOption(new GuidancePart.Option("weiter seinem Want") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				// On the Want path the flags stay as they are. For a negative value, a turn leads
				// to the positive station 10 and no turn leads to the negative one.
				addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveMale(structureLength, false), createStation10NegativeMale(structureLength, false));
				return guidancePart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("nun seinem Need") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addCommonFollowsNeedMale(guidancePart);
				// On the Need path, the new Want segment is added before the turning point, and
				// 0x80000 is set on the flags for both station 10 variants. For example,
				// structureLength 0x8 becomes 0x80008.
				addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveMale(structureLength | 0x80000, false), createStation10NegativeMale(structureLength | 0x80000, false));
				return guidancePart;
			}
		});
		guidancePart.addText(" .");
	} // addFollowsWantNeedNegativeToPositiveMale()

	/**
	 * Adds a choice whether a male protagonist follows his Want or his Need, for a positive thematic value that turns to negative.
	 */
	private void addFollowsWantNeedPositiveToNegativeMale(GuidancePart guidancePart, final int structureLength) {
		guidancePart.endParagraph();
		guidancePart.addText("\n\nDer Protagonist folgt");
		guidancePart.insertChoice(175);
		guidancePart.addOption(new GuidancePart.Option("weiter seinem Want") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				// For a positive value, a turn leads to the negative station 10 and no turn leads
				// to the positive one. The flags stay unchanged on the Want path.
				addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeMale(structureLength, false), createStation10PositiveMale(structureLength, false));
				return guidancePart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("nun seinem Need") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addCommonFollowsNeedMale(guidancePart);
				// The Need path sets 0x80000 for both station 10 variants, just as in the negative
				// case.
				addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeMale(structureLength | 0x80000, false), createStation10PositiveMale(structureLength | 0x80000, false));
				return guidancePart;
			}
		});
		guidancePart.addText(" .");
	} // addFollowsWantNeedPositiveToNegativeMale()

	/**
	 * Adds a choice whether a female protagonist follows her Want or her Need, for a negative thematic value that turns to positive.
	 */
	private void addFollowsWantNeedNegativeToPositiveFemale(GuidancePart guidancePart, final int structureLength) {
		guidancePart.endParagraph();
		guidancePart.addText("\n\nDie Protagonistin folgt");
		guidancePart.insertChoice(175);
		guidancePart.addOption(new GuidancePart.Option("weiter ihrem Want") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				// Same mapping as the male variant: a turn from negative leads to the positive
				// station 10.
				addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveFemale(structureLength, false), createStation10NegativeFemale(structureLength, false));
				return guidancePart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("nun ihrem Need") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addCommonFollowsNeedFemale(guidancePart);
				// The Need path adds the female new Want segment and sets 0x80000 for both station
				// 10 variants.
				addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveFemale(structureLength | 0x80000, false), createStation10NegativeFemale(structureLength | 0x80000, false));
				return guidancePart;
			}
		});
		guidancePart.addText(" .");
	} // addFollowsWantNeedNegativeToPositiveFemale()

	/**
	 * Adds a choice whether a female protagonist follows her Want or her Need, for a positive thematic value that turns to negative.
	 */
	private void addFollowsWantNeedPositiveToNegativeFemale(GuidancePart guidancePart, final int structureLength) {
		guidancePart.endParagraph();
		guidancePart.addText("\n\nDie Protagonistin folgt");
		guidancePart.insertChoice(175);
		guidancePart.addOption(new GuidancePart.Option("weiter ihrem Want") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				// A turn from positive leads to the negative station 10, with the flags unchanged.
				addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeFemale(structureLength, false), createStation10PositiveFemale(structureLength, false));
				return guidancePart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("nun ihrem Need") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addCommonFollowsNeedFemale(guidancePart);
				// The Need path sets 0x80000 here too, so both station 10 parts get the same
				// flags.
				addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeFemale(structureLength | 0x80000, false), createStation10PositiveFemale(structureLength | 0x80000, false));
				return guidancePart;
			}
		});
		guidancePart.addText(" .");
	} // addFollowsWantNeedPositiveToNegativeFemale()

	/**
	 * Creates the guidance for the ninth station of the main plot for a male protagonist, for a negative thematic value that turns to positive.
	 */
	private GuidancePart createStation9NegativeToPositiveMale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Die schwerste Prüfung als Tiefpunkt", 57, "Am Tiefpunkt wird der Protagonist mit seinem bisher größten Hindernis, seiner größten Furcht konfrontiert. Er muss eine Feuerprobe bestehen. Er begegnet seinem Schicksal, steht am Scheideweg: Wird er gewinnen oder verlieren, vielleicht sogar sterben?\nEr befindet sich in einem (moralischen) Dilemma: Er muss sich zwischen zwei Übeln entscheiden. Die Entscheidung fällt ihm so schwer, weil beide Optionen negativ sind. Und weil sie nicht nur ihn betreffen, sondern auch seine Mitmenschen. Aber er muss eine Wahl treffen, er <i>muss</i> ein Opfer bringen, muss Verantwortung übernehmen. Ein Damoklesschwert schwebt über ihm.\nDoch sein Handeln beinhaltet nicht nur eine Gefahr, sondern auch eine Gelegenheit: Die Chance zu einem Befreiungsschlag oder sogar einer symbolischen Wiedergeburt.");
		// With bit 0x1000 clear, the Want or Need choice comes first, and the turning point
		// follows in a later part. With the bit set, the turning point choice is added to this
		// part directly, using the unchanged flags.
		if ((structureLength & 0x1000) == 0) {
			addFollowsWantNeedNegativeToPositiveMale(guidancePart, structureLength);
		} else {
			// Both station 10 parts are built here, before the reader picks an option.
			addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveMale(structureLength, false), createStation10NegativeMale(structureLength, false));
		}

		return guidancePart;
	} // createStation9NegativeToPositiveMale()

	/**
	 * Creates the guidance for the ninth station of the main plot for a male protagonist, for a positive thematic value that turns to negative.
	 */
	private GuidancePart createStation9PositiveToNegativeMale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Die schwerste Prüfung als Höhepunkt", 57, "Am Höhepunkt wird der Protagonist mit dem bisher größten Hindernis, seiner größten Furcht konfrontiert. Er muss eine Feuerprobe bestehen. Er begegnet seinem Schicksal, steht am Scheideweg: Wird er gewinnen oder verlieren, vielleicht sogar sterben?\nEr befindet sich in einem (moralischen) Dilemma: Er muss sich zwischen zwei Optionen entscheiden, <i>muss</i> eine Wahl treffen. Die Entscheidung fällt ihm sehr schwer, denn beide Optionen sind ähnlich verlockend oder ähnlich negativ. Und sie betreffen nicht nur ihn, sondern auch seine Mitmenschen.\nDoch sein Handeln beinhaltet nicht nur eine Gefahr, sondern auch eine Gelegenheit: Die Chance zu einem Befreiungsschlag oder sogar einer symbolischen Wiedergeburt.");
		// Same branching as the negative-to-positive variant, except that a turn here leads to the
		// negative station 10.
		if ((structureLength & 0x1000) == 0) {
			addFollowsWantNeedPositiveToNegativeMale(guidancePart, structureLength);
		} else {
			addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeMale(structureLength, false), createStation10PositiveMale(structureLength, false));
		}

		return guidancePart;
	}
	

}
