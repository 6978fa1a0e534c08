package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * English wording for the main-plot guidance steps. Most steps come as male and female twins, and
 * some also as negative and positive twins. Twins pass the same paragraph, choice and field ids,
 * so changes to one usually belong in its counterparts.
 */
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {
	/*
	 * First plot point
	 */

	private void addCommonTurningPoint1ContinuedNegativeFemale(GuidancePart part, final int flags) {
		// Mask 0x60000 matches bit 0x20000 or bit 0x40000. The ternary then picks "un-satisfied"
		// for 0x20000 and "unhappy" otherwise, so when both bits are set 0x20000 wins.
		if ((flags & 0x60000) != 0) {
			part.addCheckboxParagraph(
					"Not established stakes",
					43,
					"There is no discrepancy between the main-character’s habitual life and the first plot point: "
							+ "the negative turn’s effect is diminished because the protagonist has nothing at stake. Since she’s been  "
							+ ((flags & 0x20000) != 0 ? "un-satisfied"
									: "unhappy")
							+ " with this life before, she’s got nothing to fight for. Had her life been satisfactory, on the other hand, had she been successful, liked and loved, "
							+ "all of this would be at stake and she would be afraid to lose it all.");
		}
		part.addParagraph(
				"Problem",
				44,
				"Now the protagonist can no longer ignore what’s going on: She has a problem. She needs to react to the inciting incident, he needs to get active. "
						+ "She needs to overcome his reluctance. Her ambition is defined ex negativo: She needs to eliminate the disturbance caused by the inciting incident to re-instate "
						+ "the original state from the beginning of the story to be able to live in peace again. She needs to:\n");
		part.addBullet("escape in order to remain undiscovered.\n");
		part.addBullet("fight back for her survival, her honour and dignity.\n");
		part.addBullet("re-install justice, revenge suffered harm, and catch the villain.\n");
		part.addBullet("prevent a catastrophe, repair a fatal mistake.\n");
		part.addBullet("free herself from entrapment.\n");
		part.addBullet("rescue other human life.\n");
		part.addBullet("discover the truth.\n");
		// The last bullet has no trailing newline, unlike the ones above it.
		part.addBullet("defend values.");
		// The want and need paragraphs are added before endParagraph, so they come before the
		// 'want'/'need' choice sentence.
		addCommonTurningPoint1WantNeedFemale(part);
		part.endParagraph();

		part.addText("\n\n'Want' and 'need' ");
		// The negative and positive continuations both use choice 153 with the same two options in
		// the same order. The sentence then reads "'Want' and 'need' <option> each other."
		part.insertChoice(153);
		// flags is final so these anonymous options can capture it. The follow-up part is built
		// inside createNextPart, not while this part is assembled.
		part.addOption(new GuidancePart.Option("correspond with") {

			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchNegativeFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("contradict") {

			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictNegativeFemale(flags);
			}
		});
		part.addText(" each other.");
	}

	private void addCommonTurningPoint1ContinuedPositiveFemale(GuidancePart part, final int flags) {
		// This follows the same pattern as the negative variant. 0x14000 matches bit 0x10000 or
		// bit 0x4000, and 0x10000 takes precedence, giving "satisfied" over "happy".
		if ((flags & 0x14000) != 0) {
			part.addCheckboxParagraph(
					"No established discrepancy",
					159,
					"There is no discrepancy between the main-character’s habitual life and the first plot point: "
							+ "The positive event does not really constitute a turn in the protagonist’s life, as she’s already been "
							+ ((flags & 0x10000) != 0 ? "satisfied"
									: "happy")
							+ " with this life before, she’s got nothing to fight for. Had her life been satisfactory, on the other hand, had she been successful, liked and loved, "
							+ "all of this would be at stake and she would be afraid to lose it all.");
		}
		part.addParagraph(
				"Motivation",
				45,
				"Is it really worth it for the protagonist to accept the challenge? The reason may be a tempting prospect of adventure, freedom, career, power, money, fame, sex or love. What is the protagonist’s motivation to accept the offer?");
		addDocumentPropertyTextField(part, "\n\nMotivation: ", 358);
		// As in the negative variant, the want and need paragraphs come after the motivation field
		// and before endParagraph.
		addCommonTurningPoint1WantNeedFemale(part);
		part.endParagraph();

		part.addText("\n\n'Want' and 'need' ");
		part.insertChoice(153);
		part.addOption(new GuidancePart.Option("correspond with") {

			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchPositiveFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("contradict") {

			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictPositiveFemale(flags);
			}
		});
		part.addText(" each other.");
	}

	/**
	 * Male twin of addCommonTurningPoint1WantNeedFemale, which passes the same ids (74 and 47) and
	 * the same want prompt.
	 */
	private void addCommonTurningPoint1WantNeedMale(GuidancePart part) {
		part.addParagraph(
				"Want",
				74,
				"Through the inciting incident the protagonist got a goal. It matches his ");
		part.addLink("credo", "characters/#Credo");
		part.addText(". It is material, ostensible and conrete: the promotion, the victorious contest, or the dream-car. "
				+ "It represents the outer focus of the plot and kick-starts it by setting a development direction. "
				+ "This want doesn’t have to be morally good or right. Often it is the opposite and therewith an expression of infatuation. "
				+ "It is what the character craves or thinks he craves: his professed desire, what he would give anything for.\u00a0"
				+ "If you asked the character what his goal is, he would have a clear answer. Just as the audience would "
				+ "point out the ‘want’ when asked what the story is about.\n"
				+ "The want doesn’t necessarily need to be urgent yet, as its importance may then increase during the course of the second act. "
				+ "It may also modify, subdivide into stages or develop further.");
		addWantField(part, "The want of the main character in this storyline is");
		part.addParagraph(
				"Want and Need",
				47,
				"The want refers to the specifics of a plot, its unique characteristic which makes it original, special and one of a kind. "
						+ "The need, on the other hand, is the universal, absolute, archetypical aspect which should be part of every story. "
						+ "It represents the story's theme and is revealed in the way the protagonist pursuits his ‘want’. There is a latent connection between want and need "
						+ "which is revealed at the end of the story.");
	}

	private void addCommonTurningPoint1Conflict(GuidancePart part, final int flags) {
		// Bit 0x2000 selects the female wording. The two branches differ only in pronouns, so text
		// edits must be made in both. The field and central question after the if/else are shared.
		if ((flags & 0x2000) != 0) {
			part.addParagraph(
					"Conflict",
					48,
					"On her journey the protagonist is confronted with big obstacles usually in the form of antagonistic powers because her interests come up against someone’s counter-interests. The resulting conflict is based on different ways of life or moral concepts, on greed or a deficit: the lack of understanding, health, morals, time, money etc. The conflicting parties fight with each other. "
							+ "Their goals are mutually exclusive. A one-sided solution is imperative as a compromise is impossible. The conflict triggers inevitable decisions and is the central driving force of the plot."
							+ "\n\nThere are four levels of conflict - global, situational, interpersonal and intrapersonal:\n");
			part.addBullet("The opposing power of the global conflict is the system or the force of nature. A system can be a social or political system – two world (-views) clash.\n");
			part.addBullet("The opposing power of the situational conflict is a specific situation, e.g. time pressure, an impassable obstacle or a severe weather.\n");
			part.addBullet("The opposing power of the interpersonal conflict is the antagonist.\n");
			part.addBullet("The opposing power of the intrapersonal conflict is the protagonist herself: She stands in her own light. This inner conflict is made up of the voice of "
					+ "passion and the voice of reason.\n\n");
			part.addText("One doesn’t have to choose just one of these conflicts. On the contrary: the more conflict levels there are in a story, the more complex it is.");
		} else {
			part.addParagraph(
					"Conflict",
					48,
					"On his journey the protagonist is confronted with big obstacles usually in the form of antagonistic powers because his interests come up against someone’s counter-interests. The resulting conflict is based on different ways of life or moral concepts, on greed or a deficit: the lack of understanding, health, morals, time, money etc. The conflicting parties fight with each other. "
							+ "Their goals are mutually exclusive. A one-sided solution is imperative as a compromise is impossible. The conflict triggers inevitable decisions and is the central driving force of the plot."
							+ "\n\nThere are four levels of conflict - global, situational, interpersonal and intrapersonal:\n");
			part.addBullet("The opposing power of the global conflict is the system or the force of nature. A system can be a social or political system – two world (-views) clash.\n");
			part.addBullet("The opposing power of the situational conflict is a specific situation, e.g. time pressure, an impassable obstacle or a severe weather.\n");
			part.addBullet("The opposing power of the interpersonal conflict is the antagonist.\n");
			part.addBullet("The opposing power of the intrapersonal conflict is the protagonist himself: He stands in his own light. This inner conflict is made up of the voice of "
					+ "passion and the voice of reason.\n\n");
			part.addText("One doesn’t have to choose just one of these conflicts. On the contrary: the more conflict levels there are in a story, the more complex it is.");
		}

		// Id 359 is passed whichever wording branch ran.
		addDocumentPropertyTextField(part, "\n\nConflict: ", 359);

		part.addParagraph(
				"Central Question",
				49,
				"Now it’s time to ask the ");
		part.addLink(
				"central question",
				"text-elements/?lang=en#CentralQuestion");
		part.addText(" leading all the way to the second plot-point.");
		addDocumentPropertyTextField(part, "\n\nCentral question: ", 205);
	}

	/**
	 * Female twin of addCommonTurningPoint1WantNeedMale, which passes the same ids and prompt.
	 */
	private void addCommonTurningPoint1WantNeedFemale(GuidancePart part) {
		part.addParagraph(
				"Want",
				74,
				"Through the inciting incident the protagonist got a goal. It matches her ");
		part.addLink("Credo", "figuren/#Credo");
		part.addText(". It is material, ostensible and conrete: the promotion, the victorious contest, or the dream-car. "
				+ "It represents the outer focus of the plot and kick-starts it by setting a development direction. "
				+ "This want doesn’t have to be morally good or right. Often it is the opposite and therewith an expression of infatuation. "
				+ "It is what the character craves or thinks she craves: her professed desire, what she would give anything for.\u00a0"
				+ "If you asked the character what her goal is, she would have a clear answer. Just as the audience would "
				+ "point out the ‘want’ when asked what the story is about.\n"
				+ "The want doesn’t necessarily need to be urgent yet, as its importance may then increase during the course of the second act. "
				+ "It may also modify, subdivide into stages or develop further.");
		addWantField(part, "The want of the main character in this storyline is");
		part.addParagraph(
				"Want and Need",
				47,
				"The want refers to the specifics of a plot, its unique characteristic which makes it original, special and one of a kind. "
						+ "The need, on the other hand, is the universal, absolute, archetypical aspect which should be part of every story. "
						+ "It represents the story's theme and is revealed in the way the protagonist pursuits her ‘want’. There is a latent connection between want and need "
						+ "which is revealed at the end of the story.");
	}

	/*
	 * Second act
	 */

	private void createCommonSecondAct(GuidancePart part, final int flags) {
		part.addStationInteraction("this part", 3);
		// This stays -1 only when none of the tested bits is set. That is the same case that falls
		// back to the generic "Middle part" designator.
		int structureIndex = -1;
		String stationName = getStructureUnitName(flags);
		String designator;
		// The tests run in this order and only the first matching branch applies. A flags value
		// with several of these bits set takes the earliest one, so reordering changes both the
		// designator and the index. The masks 0x60 and 0x600 each accept either of two bits.
		if ((flags & 2) != 0) {
			// Bit 0x8000000 only changes the label under bit 2, and the index stays 13 either way.
			if ((flags & 0x8000000) != 0) {
				designator = "Act 2 / part A";
			} else {
				designator = stationName + " 2";
			}
			structureIndex = 13;
		} else if ((flags & 4) != 0) {
			designator = stationName + " 2";
			structureIndex = 13;
		} else if ((flags & 0x10) != 0) {
			designator = stationName + " 3";
			structureIndex = 13;
		} else if ((flags & 0x60) != 0) {
			designator = stationName + " 3";
			structureIndex = 15;
		} else if ((flags & 0x80) != 0) {
			designator = stationName + " 4";
			structureIndex = 15;
		} else if ((flags & 0x100) != 0) {
			designator = stationName + " 4";
			structureIndex = 9;
		} else if ((flags & 0x600) != 0) {
			designator = stationName + " 5";
			structureIndex = 9;
		} else {
			designator = "Middle part";
		}
		addStructureHeading(
				part,
				80,
				designator,
				4,
				structureIndex);
	}

	private void addCommonSecondActIntroMale(GuidancePart part, final int flags) {
		// Only bit 2 together with 0x8000000 is called "the second act". This is the same
		// condition that yields the "Act 2 / part A" label in createCommonSecondAct.
		if ((flags & 2) != 0 && (flags & 0x8000000) != 0) {
			part.addText("\n<b>The second act");
		} else {
			part.addText("\n<b>The middle part");
		}
		// The <b> opened in the previous call is closed at the end of this text, so the two calls
		// must stay paired.
		part.addText(
				" confronts the protagonist with his obstacles. "
						+ "It unfolds and stages the conflict. The action principle of actio and reactio (established by the first  "
						+ fPlotPointName + ") is consistently executed.</b>");
	}

	private void addCommonSecondActIntroFemale(GuidancePart part, final int flags) {
		// The condition is the same as in the male intro, and the <b> opened here is closed by the
		// next addText.
		if ((flags & 2) != 0 && (flags & 0x8000000) != 0) {
			part.addText("\n<b>The second act");
		} else {
			part.addText("\n<b>The middle part");
		}
		part.addText(
				" confronts the protagonist with her obstacles. "
						+ "It unfolds and stages the conflict. The action principle of actio and reactio (established by the first  "
						+ fPlotPointName + ") is consistently executed.</b>");
	}

	/**
	 * Negative, male second-act part, numbered 4. createCommonSecondAct adds the heading, and the
	 * part chains to the negative male station 6.
	 */
	private GuidancePart createSecondActNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroMale(part, flags);
		part.addParagraph(
				"Point of no Return",
				51,
				"The protagonist got over the first shock. Now he has to leave his former way of life, his old patterns of behaviour behind "
						+ "and enter a new world: This can indeed be a new city or a foreign land, but it can also be an unknown milieu, another social class, a new "
						+ "place of work or simply a changed situation (please, see ");
		part.addLink("setting", "setting");
		part.addText(").\nOn his way into the new world the protagonist has to deal with ");
		part.addLink("threshold guardians", "archetypes-mythic-elements/#ThresholdGuardian");
		part.addText(
				". By passing through the threshold into an unknown, threatening and merciless world, he enters the second act. Therewith he "
						+ "passes the point of no return. The door behind him closes. Now he cannot go back, he is caught. His entanglement reaches a new quality "
						+ "and intensity. He’s ready and accepts all consequences:  He faces the adventure, he accepts the challenge.");
		// All four Point-of-no-Return variants pass 360, so the same field id is used regardless
		// of gender or turn.
		addDocumentPropertyTextField(part, "\n\nPoint of no return: ", 360);
		addAnticipationMale(part);
		// The following part is created eagerly here, so building a second-act part also builds
		// station 6 and, through it, station 7 before this method returns.
		part.setNextPart(createStation6NegativeMale(flags));
		return part;
	}

	/**
	 * Positive, male second-act part, which chains to the positive male station 6.
	 */
	private GuidancePart createSecondActPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroMale(part, flags);
		part.addParagraph(
				"Point of no Return",
				51,
				"The protagonist takes the initiative. He leaves behind his former way of life, his old patterns of behaviour "
						+ "and enters a new world: This can indeed be a new city or a foreign land, but it can also be an unknown milieu, another social class, a new "
						+ "place of work or simply a changed situation (please, see ");
		part.addLink("setting", "setting");
		part.addText(").\nHe surpasses the ");
		part.addLink("threshold guardians", "archetypes-mythic-elements/#ThresholdGuardian");
		part.addText(
				" to a new world. By passing the threshold to an exciting world, he enters "
						+ "the second act. His entanglement reaches a new quality and intensity.");
		addDocumentPropertyTextField(part, "\n\nPoint of no return: ", 360);
		addAnticipationMale(part);
		part.setNextPart(createStation6PositiveMale(flags));
		return part;
	}

	/**
	 * The text is identical to addAnticipationFemale, and both pass id 52.
	 */
	private void addAnticipationMale(GuidancePart part) {
		part.addParagraph(
				"Principle of Anticipation",
				52,
				"The task of the writer is to create curiosity among the audience and exercise suspense at the same time: The audience should be getting "
						+ "enough information to come up with hypotheses and create expectations. They should think about what the protagonist thinks and wants and what "
						+ "could oppose her wanting. They ought to start anticipating!");
	}

	/**
	 * Negative, female second-act part, which chains to the negative female station 6.
	 */
	private GuidancePart createSecondActNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroFemale(part, flags);
		part.addParagraph(
				"Point of no Return",
				51,
				"The protagonist got over the first shock. Now she has to leave her former way of life, her old patterns of behaviour behind "
						+ "and enter a new world: This can indeed be a new city or a foreign land, but it can also be an unknown milieu, another social class, a new "
						+ "place of work or simply a changed situation (please, see ");
		part.addLink("setting", "setting");
		part.addText(").\nOn her way into the new world the protagonist has to deal with ");
		part.addLink("threshold guardians", "archetypes-mythic-elements/#ThresholdGuardian");
		part.addText(
				". By passing through the threshold into an unknown, threatening and merciless world, she enters the second act. Therewith she "
						+ "passes the point of no return. The door behind her closes. Now she cannot go back, she is caught. Her entanglement reaches a new quality "
						+ "and intensity. She’s ready and accepts all consequences:  She faces the adventure, she accepts the challenge.");
		addDocumentPropertyTextField(part, "\n\nPoint of no return: ", 360);
		addAnticipationFemale(part);
		part.setNextPart(createStation6NegativeFemale(flags));
		return part;
	}

	/**
	 * Positive, female second-act part, which chains to the positive female station 6.
	 */
	private GuidancePart createSecondActPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroFemale(part, flags);
		part.addParagraph(
				"Point of no Return",
				51,
				"The protagonist takes the initiative. She leaves behind her former way of life, her old patterns of behaviour "
						+ "and enters a new world: This can indeed be a new city or a foreign land, but it can also be an unknown milieu, another social class, a new "
						+ "place of work or simply a changed situation (please, see ");
		part.addLink("setting", "setting");
		part.addText(").\nShe surpasses the ");
		part.addLink("threshold guardians", "archetypes-mythic-elements/#ThresholdGuardian");
		part.addText(
				" to a new world. By passing the threshold to an exciting world, she enters "
						+ "the second act. Her entanglement reaches a new quality and intensity.");
		addDocumentPropertyTextField(part, "\n\nPoint of no return: ", 360);
		addAnticipationFemale(part);
		part.setNextPart(createStation6PositiveFemale(flags));
		return part;
	}

	private void addAnticipationFemale(GuidancePart part) {
		part.addParagraph(
				"Principle of Anticipation",
				52,
				"The task of the writer is to create curiosity among the audience and exercise suspense at the same time: The audience should be getting "
						+ "enough information to come up with hypotheses and create expectations. They should think about what the protagonist thinks and wants and what "
						+ "could oppose her wanting. They ought to start anticipating!");
	}

	/*
	 * Station 6
	 */

	private void addStation6Heading(GuidancePart part, final int flags) {
		part.addStationInteraction("this part", 4);
		String stationName = getStructureUnitName(flags);
		// Only the 0x100 and 0x600 layouts get a heading here, and every other flags value leaves
		// this part without one. Each label is one higher than the second-act label for the same
		// bits (0x100 gives 4 then 5, 0x600 gives 5 then 6). Index 9 matches the index
		// createCommonSecondAct picks for those bits.
		if ((flags & 0x100) != 0) {
			addStructureHeading(
					part,
					-1,
					stationName + " 5",
					5,
					9);
		} else if ((flags & 0x600) != 0) {
			// This branch is reached only when 0x100 is clear, mirroring the branch order in
			// createCommonSecondAct.
			addStructureHeading(
					part,
					-1,
					stationName + " 6",
					5,
					9);
		}
	}

	/**
	 * Station 6 parts are numbered 5 and chain to station 7 with the same turn and gender.
	 * addStation6Heading decides whether a heading appears at all.
	 */
	private GuidancePart createStation6NegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, flags);
		part.addParagraph(
				"First attempts, Ordeals, Tests",
				76,
				"The protagonist explores the new world. He goes astray because he’s not familiar yet with the new world "
						+ "and doesn’t know his way around. He tries the most obvious ways to solve the problem, but these fail. "
						+ "He’s searching for help and gets advice from other people, but they can’t help him. He wants "
						+ "to hold on to the old ways while being confronted with the rules of the new world "
						+ "at the same time. Maybe he will be visited by a ghost of the past just now (");
		part.addLink("backstory", "narrative-point-of-view/#Non-ChronologicalNarration");
		part.addText(
				"). This ghost constitutes a foreboding of why "
						+ "it is so difficult for him to solve the problem.\n"
						+ "The protagonist needs a plan. It’s possible that he may have to practice his skills before realising his plan. "
						+ "He’s searching for  ");
		part.addLink("allies", "characters/#Allies");
		part.addText(
				" for his undertaking. Sometimes a  ");
		part.addLink("mentor", "archetypes-mythic-elements/#Mentor");
		part.addText(
				" takes him on preparing him for the upcoming events by sharing his experience with him. As a role model he encourages, "
						+ "supports, advices, protects, teaches and leads him. He provides him with equipment, knowledge and self-confidence.\n"
						+ "The other characters become allies or opponents. Furthermore the (first) antagonist reveals himself.");
		addCommonStation6Male(part);
		part.setNextPart(createStation7NegativeMale(flags));
		return part;
	}

	/**
	 * Positive, male station 6, which shares paragraph id 76 with the negative wording.
	 */
	private GuidancePart createStation6PositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, flags);
		part.addParagraph(
				"First attempts, Ordeals, Tests",
				76,
				"The protagonist curiously explores the new world. Its rules become clear. The protagonist tries out his own skills in the new world and is able to persist. "
						+ "He thrives and finds approval. He no longer cares for his old life and finds new orientation. "
						+ "The other characters become ");
		part.addLink("allies", "characters/#Allies");
		part.addText(" or opponents. Furthermore the (first) antagonist reveals himself.");
		addCommonStation6Male(part);
		part.setNextPart(createStation7PositiveMale(flags));
		return part;
	}

	/**
	 * Negative, female station 6, which closes with addCommonStation6Female.
	 */
	private GuidancePart createStation6NegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, flags);
		part.addParagraph(
				"First attempts, Ordeals, Tests",
				76,
				"The protagonist explores the new world. She goes astray because she’s not familiar yet with the new world "
						+ "and doesn’t know her way around. She tries the most obvious ways to solve the problem, but these fail. "
						+ "She’s searching for help and gets advice from other people, but they can’t help her. She wants "
						+ "to hold on to the old ways while being confronted with the rules of the new world "
						+ "at the same time. Maybe she will be visited by a ghost of the past just now (");
		part.addLink("backstory", "narrative-point-of-view/#Non-ChronologicalNarration");
		part.addText(
				"). This ghost constitutes a foreboding of why "
						+ "it is so difficult for her to solve the problem.\n"
						+ "The protagonist needs a plan. It’s possible that she may have to practice her skills before realising her plan. "
						+ "She’s searching for  ");
		part.addLink("allies", "characters/#Allies");
		part.addText(
				" for her undertaking. Sometimes a  ");
		part.addLink("mentor", "archetypes-mythic-elements/#Mentor");
		part.addText(
				" takes her on preparing her for the upcoming events by sharing his experience with her. As a role model he encourages, "
						+ "supports, advices, protects, teaches and leads her. He provides her with equipment, knowledge and self-confidence.\n"
						+ "The other characters become allies or opponents. Furthermore the (first) antagonist reveals himself.");
		addCommonStation6Female(part);
		part.setNextPart(createStation7NegativeFemale(flags));
		return part;
	}

	/**
	 * Positive, female station 6, which chains to the positive female station 7.
	 */
	private GuidancePart createStation6PositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, flags);
		part.addParagraph(
				"First attempts, Ordeals, Tests",
				76,
				"The protagonist curiously explores the new world. Its rules become clear. The protagonist tries out her own skills in the new world and is able to persist. "
						+ "She thrives and finds approval. She no longer cares for her old life and finds new orientation. "
						+ "The other characters become ");
		part.addLink("allies", "characters/#Allies");
		part.addText(" or opponents. Furthermore the (first) antagonist reveals himself.");
		addCommonStation6Female(part);
		part.setNextPart(createStation7PositiveFemale(flags));
		return part;
	}

}
