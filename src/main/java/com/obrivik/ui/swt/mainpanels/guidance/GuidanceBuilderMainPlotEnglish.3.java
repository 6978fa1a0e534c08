package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * English guidance for the main plot, in parallel male and female variants built as a chain of
 * GuidancePart steps. An int bit mask travels along the chain, and each choice ORs in its own bit
 * before passing it on. For example, flags 0x200 plus "happy" becomes 0x4200, and adding
 * "non-existent" then gives 0x1004200.
 */
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {

	/**
	 * Appends the Hook, Leitmotif and Key-line paragraph with its three property fields. All four
	 * dramatic-fall variants call it, so it appears on every path.
	 */
	private void addHookParagraph(GuidancePart part) {
		// The append order matters: this text ends with "The ", the leitmotif link goes right
		// after it, and the next addText continues the same sentence.
		part.addParagraph("Hook, Leitmotif and Key-line", 36, "The <b>Hook</b> catches the audience by arousing their attention.\nThe ");
		part.addBoldLink("leitmotif", "narrative-categories/#Motif");
		part.addText(" is a strong image that contains a contradiction. It is the metaphor for the hidden theme of the story and may reappear throughout the story.\n"
			+ "The <b>key-line</b> is the sentence that verbally encapsulates the story. It shouldn’t be fully exposed at the outset of the story. It should reappear shortly before the end of the story and make sure that the audience ‘finally gets it’.");
		// Ids 354 to 356 are the same in both the male and female chains, so either chain edits
		// the same document properties.
		addDocumentPropertyTextField(part, "\n\nHook: ", 354);
		addDocumentPropertyTextField(part, "\nLeitmotif: ", 355);
		addDocumentPropertyTextField(part, "\nKey-line: ", 356);
	}

	/**
	 * Builds the opening step: empathy, initial crisis and habitual life, ending in the life-state
	 * choice. Each option builds its next part only when createNextPart is called, using the flags
	 * captured here.
	 */
	private GuidancePart createEmpathyMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addParagraph("Empathy", 85,
			"To achieve a connection between the protagonist and the audience it is important for the writer to create empathy among the audience. It develops when the audience can relate to and understand the hopes, wishes, and motivations of the protagonist. It reveals itself in ");
		part.addLink("laughing with", "humour/#TypesOfLaughter");
		part.addText(", crying with, being desparate with, and suffering with the protagonist.\n" + "To increase the ");
		part.addLink("emotional", "wiki/emotion-2");
		part.addText(" response of the audience the writer may try to achieve ");
		part.addLink("identifikation", "characters/#ConnectingCharacterAndAudience");
		part.addText(" and ");
		part.addLink("immersion", "characters/#ConnectingCharacterAndAudience");
		part.addText(". To do this a ");
		part.addLink("character-focused point-of-view", "narrative-point-of-view/#Character-focusedStorytelling");
		part.addText(" as well as a sensual narration are useful.");

		part.addParagraph("Initial Crisis", 33,
			"Starting in medias res is used to achieve a fast characterisation of the protagonist at the outset; e.g. he is introduced in the middle of a threatening situation. His way of dealing with it will expose his strengths and weaknesses.");
		addDocumentPropertyTextField(part, "\n\nInitial crisis: ", 352);

		part.addParagraph("Habitual Life", 35,
			"Introduce the protagonist’s habitual life. His world is static: the same things happen again and again. The protagonist’s every-day is comprised of: the people in his life (life partner, family, friends, relationships) as well as his social background, her home, her city (please, see ");
		part.addLink("setting", "Setting");
		part.addText("), his working life, his hobbies. The every-day life often is made up of one pole – ‘paradise’ or ‘rat race’. At best it is a desirable, harmonic comfort zone of cooperation and mutual support; at worst a meaningless routine of coexistence and battle.");
		addOldLiveField(part, "Habitual life");

		// The choice is placed inline, so the leading text, then insertChoice, then the options,
		// then " life." read as one sentence.
		part.addText("\n\nIn the beginning the protagonist leads a ");
		part.insertChoice(158);
		// The four options map one-to-one onto the four dramatic-fall builders. The chosen life
		// state is carried forward only through the bit each builder adds.
		part.addOption(new GuidancePart.Option("happy") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("satisfied") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("un-satisfied") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("unhappy") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyMale(flags);
			}
		});
		part.addText(" life.");
		return part;
	}

	/**
	 * Happy variant: shows the extent-of-fall paragraph and field 353, then the hook, then links
	 * eagerly to the inciting incident.
	 */
	private GuidancePart createDramaticFallHappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// 0x4000 marks "happy". The satisfied, dissatisfied and unhappy variants use 0x10000,
		// 0x20000 and 0x40000 instead.
		int f = flags | 0x4000;
		part.addParagraph("Extend of the heroes fall", 42,
			"The happier the protagonist is with his life the more is at stake for him. The danger of losing his most beloved and everything he has accomplished in his life because of what is going to happen is palpable: the more one has, the more one has to lose.");
		addDocumentPropertyTextField(part, "\n\nHeroes fall: ", 353);

		addHookParagraph(part);

		// Unlike the options, the next part is built here immediately, when this part is created,
		// not on selection.
		part.setNextPart(createIncitingIncidentMale(f));

		return part;
	}

	private GuidancePart createDramaticFallSatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | 0x10000;
		part.addParagraph("Extend of the heroes fall", 42,
			"The more satisfied the protagonist is with his life the more is at stake for him. The danger of losing his most beloved and everything he has accomplished in his life because of what is going to happen is palpable: the more one has, the more one has to lose.");
		addDocumentPropertyTextField(part, "\n\nHeroes fall: ", 353);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(f));

		return part;
	}

	/**
	 * The dissatisfied and unhappy variants leave out the extent-of-fall paragraph and field 353;
	 * only the hook paragraph appears.
	 */
	private GuidancePart createDramaticFallDissatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | 0x20000;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(f));

		return part;
	}

	private GuidancePart createDramaticFallUnhappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | 0x40000;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(f));

		return part;
	}

	/**
	 * Female mirror of createEmpathyMale. flags is not declared final, but the anonymous options
	 * can capture it because it is never reassigned.
	 */
	private GuidancePart createEmpathyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addParagraph("Empathy", 85,
			"To achieve a connection between the protagonist and the audience it is important for the writer to create empathy among the audience. It develops when the audience can relate to and understand the hopes, wishes, and motivations of the protagonist. It reveals itself in ");
		part.addLink("laughing with", "komik/#Lacharten");
		part.addText(", crying with, being desparate with, and suffering with the protagonist.\n" + "To increase the ");
		part.addLink("emotional", "wiki/emotion-2");
		part.addText(" response of the audience the writer may try to achieve ");
		part.addLink("identifikation", "characters/#ConnectingCharacterAndAudience");
		part.addText(" and ");
		part.addLink("immersion", "characters/#ConnectingCharacterAndAudience");
		part.addText(". To do this a ");
		part.addLink("character-focused point-of-view", "narrative-point-of-view/#Character-focusedStorytelling");
		part.addText(" as well as a sensual narration are useful.");

		part.addParagraph("Initial Crisis", 33,
			"Starting in medias res is used to achieve a fast characterisation of the protagonist at the outset; e.g. she is introduced in the middle of a threatening situation. Her way of dealing with it will expose her strengths and weaknesses.");
		addDocumentPropertyTextField(part, "\n\nInitial crisis: ", 352);

		part.addParagraph("Habitual Life", 35,
			"Introduce the protagonist’s habitual life. Her world is static: the same things happen again and again. The protagonist’s every-day is comprised of: the people in her life (life partner, family, friends, relationships) as well as her social background, her home, her city (please, see ");
		part.addLink("setting", "Setting");
		part.addText("), her working life, her hobbies. The every-day life often is made up of one pole – ‘paradise’ or ‘rat race’. At best it is a desirable, harmonic comfort zone of cooperation and mutual support; at worst a meaningless routine of coexistence and battle.");
		addOldLiveField(part, "Habitual life");

		part.addText("\n\nIn the beginning the protagonist leads a ");

		// Uses the same choice id 158 as the male chain.
		part.insertChoice(158);
		part.addOption(new GuidancePart.Option("happy") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("satisfied") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("un-satisfied") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("unhappy") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyFemale(flags);
			}
		});
		part.addText(" life.");
		return part;
	}

	private GuidancePart createDramaticFallHappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | 0x4000;
		part.addParagraph("Extend of the heroes fall", 42,
			"The happier the protagonist is with her life the more is at stake for her. The danger of losing her most beloved and everything she has accomplished in her life because of what is going to happen is palpable: the more one has, the more one has to lose.");
		addDocumentPropertyTextField(part, "\n\nHeroes fall: ", 353);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(f));

		return part;
	}

	private GuidancePart createDramaticFallSatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | 0x10000;
		part.addParagraph("Extend of the heroes fall", 42,
			"The more satisfied the protagonist is with her life the more is at stake for her. The danger of losing her most beloved and everything she has accomplished in her life because of what is going to happen is palpable: the more one has, the more one has to lose.");
		addDocumentPropertyTextField(part, "\n\nHeroes fall: ", 353);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(f));

		return part;
	}

	private GuidancePart createDramaticFallDissatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | 0x20000;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(f));

		return part;
	}

	private GuidancePart createDramaticFallUnhappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | 0x40000;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(f));

		return part;
	}

	/**
	 * Adds the station interaction and, only when bit 0x400 or 0x200 is set, the "<unit> 2"
	 * heading. If neither bit is set, no heading is added.
	 */
	private void addCommonPlotPoint1(GuidancePart part, int flags) {
		part.addStationInteraction("the beginning", 0);
		String structureUnit = getStructureUnitName(flags);
		// Both bits produce the same heading, and 0x400 is tested first. With flags 0x4200 the
		// 0x200 branch runs.
		if ((flags & 0x400) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 1, 9);
		} else if ((flags & 0x200) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 1, 9);
		}
	}

	/**
	 * Inciting-incident step for the male chain, ending in a choice with four options that lead to
	 * three refusal builders.
	 */
	private GuidancePart createIncitingIncidentMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		addCommonPlotPoint1(part, flags);
		part.addParagraph("Inciting Incident", 37,
			"The inciting incident leads to the ");
		part.addLink("main conflict", "narrative-categories/#Conflict");
		part.addText(". It heralds, interprets and announces the main conflict: the protagonist receives a message, discovers some information or a sign. He receives the call to adventure that will take him away from his known life. This call may be an emergency call, a wake-up call or a siren call: a warning, a threat, a disturbance or an attack, but also a promise, an offer, a chance, a temptation or catalyst. By letting the call sound several times, even more emphasis is given to it. It becomes clear: For the protagonist a change in his life is looming ahead.\n");
		part.addCheckboxParagraph("Impulse", 93,
			"The protagonist experiences an impulse through the inciting incident: He is asked to deal with a certain task. He is pulled out of his passive state and put on alert.");
		// Closes the Impulse checkbox paragraph before the choice sentence is appended.
		part.endParagraph();

		part.addText("\n\nThe <b>inciting incident</b> is ");
		part.insertChoice(24);
		part.addOption(new GuidancePart.Option("positive") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("negative") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("no change") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralMale(flags);
			}
		});
		// "non-existent" reuses the neutral refusal builder and differs only by the added bit.
		part.addOption(new GuidancePart.Option("non-existent") {
			@Override
			public GuidancePart createNextPart() {
				// 0x1000000 marks a non-existent inciting incident
				return createRefusalNeutralMale(flags | 0x1000000);
			}
		});
		part.addText(" for the protagonist.");

		return part;
	}

	private GuidancePart createIncitingIncidentFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		addCommonPlotPoint1(part, flags);
		part.addParagraph("Inciting Incident", 37,
			"The inciting incident leads to the ");
		part.addLink("main conflict", "narrative-categories/#Conflict");
		part.addText(". It heralds, interprets and announces the main conflict: the protagonist receives a message, discovers some information or a sign. She receives the call to adventure that will take her away from her known life. This call may be an emergency call, a wake-up call or a siren call: a warning, a threat, a disturbance or an attack, but also a promise, an offer, a chance, a temptation or catalyst. By letting the call sound several times, even more emphasis is given to it. It becomes clear: For the protagonist a change in her life is looming ahead.\n");
		part.addCheckboxParagraph("Impulse", 93, "The protagonist experiences an impulse through the inciting incident: She is asked to deal with a certain task. She is pulled out of her passive state and put on alert.");
		part.endParagraph();

		part.addText("\n\nThe <b>inciting incident</b> is ");
		part.insertChoice(24);
		part.addOption(new GuidancePart.Option("positive") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("negative") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("no change") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("non-existent") {
			@Override
			public GuidancePart createNextPart() {
				// 0x1000000 marks a non-existent inciting incident
				return createRefusalNeutralFemale(flags | 0x1000000);
			}
		});
		part.addText(" for the protagonist.");

		return part;
	}

	/**
	 * Adds the station interaction and a heading chosen from the structure bits. When no tested
	 * bit is set, no heading is added.
	 */
	private void addCommonRefusal(GuidancePart part, int flags) {
		part.addStationInteraction("this part", 1);

		// heading depends on the chosen structure bits
		String structureUnit = getStructureUnitName(flags);
		// The first matching group wins, so the tests must stay in this order. 0x0070 covers 0x10,
		// 0x20 and 0x40, and 0x180 covers 0x80 and 0x100. With 0x4200 only the 0x200 test matches,
		// giving "<unit> 3".
		if ((flags & 0x0070) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 2, 14);
		} else if ((flags & 0x180) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 2, 9);
		} else if ((flags & 0x200) != 0) {
			addStructureHeading(part, -1, structureUnit + " 3", 2, 9);
		} else if ((flags & 0x400) != 0) {
			addStructureHeading(part, -1, structureUnit + " 3", 2, 9);
		} else if ((flags & 8) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 2, 279);
		}
	}

	/**
	 * Negative refusal step: the inciting-incident outline, the heading, then the Refusal
	 * paragraph continued by the shared male text.
	 */
	private GuidancePart createRefusalNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		addTurningPointOutline(part, 0, "Inciting incident");
		addCommonRefusal(part, flags);
		part.addParagraph("Refusal", 38,
			"The protagonist’s first reaction to the inciting incident is defence ");
		// Must come straight after the Refusal paragraph, because the continuation text starts
		// mid-sentence with "because".
		addRefusalContinuedMale(part);
		part.setNextPart(createTurningPoint1NegativeMale(flags));
		return part;
	}

	private GuidancePart createRefusalNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		addTurningPointOutline(part, 0, "Inciting incident");
		addCommonRefusal(part, flags);
		part.addParagraph("Refusal", 38,
			"The protagonist’s first reaction to the inciting incident is defence ");
		addRefusalContinuedFemale(part);
		part.setNextPart(createTurningPoint1NegativeFemale(flags));
		return part;
	}

	private GuidancePart createRefusalPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		addTurningPointOutline(part, 0, "Inciting incident");
		addCommonRefusal(part, flags);
		part.addParagraph("Refusal", 38,
			"Even when the inciting incident is positive for the protagonist: His first reaction is defence ");
		addRefusalContinuedMale(part);
		part.setNextPart(createTurningPoint1PositiveMale(flags));
		return part;
	}

	private GuidancePart createRefusalPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		addTurningPointOutline(part, 0, "Inciting incident");
		addCommonRefusal(part, flags);
		part.addParagraph("Refusal", 38,
			"Even when the inciting incident is positive for the protagonist: Her first reaction is defence ");
		addRefusalContinuedFemale(part);
		part.setNextPart(createTurningPoint1PositiveFemale(flags));
		return part;
	}

	/**
	 * Neutral step, used for "no change" and "non-existent". There is no refusal text here; it
	 * goes straight to the Need paragraph.
	 */
	private GuidancePart createRefusalNeutralMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		// The outline is skipped when 0x1000000 marks a non-existent incident. The bit stays in
		// flags passed to the turning point.
		if ((flags & 0x1000000) == 0) {
			addTurningPointOutline(part, 0, "Inciting incident");
		}
		addCommonRefusal(part, flags);
		part.addParagraph("Need", 39,
			"The protagonist’s need is an inner deficit that he’s not even aware of (yet).");
		// The Need continuation text begins with a space and completes the Need paragraph's
		// sentence.
		addRefusalContinuedNeedMale(part);
		part.setNextPart(createTurningPoint1NeutralMale(flags));
		return part;
	}

	private GuidancePart createRefusalNeutralFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		if ((flags & 0x1000000) == 0) {
			addTurningPointOutline(part, 0, "Inciting incident");
		}
		addCommonRefusal(part, flags);
		part.addParagraph("Need", 39,
			"The protagonist’s need is an inner deficit that she’s not even aware of (yet).");
		addRefusalContinuedNeedFemale(part);
		part.setNextPart(createTurningPoint1NeutralFemale(flags));
		return part;
	}

	/**
	 * Shared refusal continuation for the negative and positive male steps. It fills field 357,
	 * then adds the Need section, so every refusal path shows the Need text exactly once.
	 */
	private void addRefusalContinuedMale(GuidancePart part) {
		part.addText("because he can’t yet predict the consequences. He’s too attached "
			+ "to his current life and doesn’t want to give up his comforts, his "
			+ "habits and safety. He’s afraid of change, the unknown and her own "
			+ "weaknesses or he doubts his own ability to meet this challenge. His "
			+ "belief in his abilities is not strong enough. Maybe he’s playing hard-to-"
			+ "get and wants to be convinced. So initially he refuses the call to "
			+ "adventure which stops the advancing of the plot for now. This leads "
			+ "to stagnation, a retarding moment.");
		addDocumentPropertyTextField(part, "\n\nRefusal: ", 357);

		part.addParagraph("Need", 39, 
			"Often the protagonist’s refusal is linked to his need: an inner deficit, one he’s not even aware of (yet).");
		addRefusalContinuedNeedMale(part);
	}

	/**
	 * Shared Need text and field. The leading space joins it to whatever paragraph text precedes
	 * it.
	 */
	private void addRefusalContinuedNeedMale(GuidancePart part) {
		part.addText(" Something essential is missing in his life: It’s not something "
			+ "his body is missing, but his soul; something unsubstantial or "
			+ "something that cannot be physically measured. It is a lack of love, "
			+ "dignity, recognition, trust, independence, attention. This deficit is "
			+ "fundamental. It has existed for a long time; it has been there before "
			+ "the beginning of the story, maybe it has something to do with his ");
		part.addLink("wound", "characters/#Wound");
		part.addText(". It shapes the character. Even when it is ignored, hidden or "
			+ "supressed, it is still deeply burried within. From this denial derives a "
			+ "quiet longing. Therefore the need represents the inner drive of the "
			+ "character, his real motivation, but also the reasons for his failure. "
			+ "His unconscious, need-driven action doesn’t just make him the victim "
			+ "of circumstances, but also the contravener: because of his own yet "
			+ "unrealised mental problems he hurts other people. That is why the "
			+ "‘need’ makes characters three-dimensional and human.");
		addNeedField(part, "The need of the main character is");
	}

	/**
	 * Female mirror of addRefusalContinuedMale, using the same property id 357.
	 */
	private void addRefusalContinuedFemale(GuidancePart part) {
		part.addText("because she can’t yet predict the consequences. She’s too attached "
			+ "to her current life and doesn’t want to give up her comforts, her "
			+ "habits and safety. She’s afraid of change, the unknown and her own "
			+ "weaknesses or she doubts her own ability to meet this challenge. Her "
			+ "belief in her abilities is not strong enough. Maybe she’s playing hard-to-"
			+ "get and wants to be convinced. So initially she refuses the call to "
			+ "adventure which stops the advancing of the plot for now. This leads "
			+ "to stagnation, a retarding moment.");
		addDocumentPropertyTextField(part, "\n\nRefusal: ", 357);

		part.addParagraph("Need", 39,
			"Often the protagonist’s refusal is linked to her need: an inner deficit, one she’s not even aware of (yet).");
		addRefusalContinuedNeedFemale(part);
	}
}
