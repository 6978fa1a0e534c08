package com.obrivik.ui.swt.mainpanels.guidance;
import com.obrivik.model.property.OptionPropertyInfo;

// Builds the English guidance parts of the main plot, with male and female wording,
// and links each part to the next one.
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {
	
	/**
	 * Station 6 text with male pronouns. It uses the same paragraph ids (53, 54, 90) and the same
	 * field (361) as addCommonStation6Female, so a change to one must be made to the other as
	 * well.
	 */
	private void addCommonStation6Male(GuidancePart guidancePart) {
		guidancePart.addParagraph("Antagonist", 53, "The antagonist is the opponent of the protagonist, the personification of his conflict, obstacles and dangers. These two often constitute the central character relationship of the story.\n" +
				"The character that provokes the protagonist the most and/or offers the greatest resistance is most suitable as antagonist. The antagonist identifies the weaknesses of the protagonist and exposes them. He has a certain power over the protagonist, strucks a nerve and attacks him at his most vulnerable spot. Thus, the antagonist provokes the protagonist to mobilize all his strengths and raises the stakes. Like the protagonist, the antagonist has a want as well as a need. His want is incompatible with the protagonist’s want.\n" +
				"In one specific aspect the antagonist and protagonist are very much alike. For example: The antagonist may be a former hero, who has fallen and who’s bitter and resentful because of a tragic blow of fate or a suffered loss. He mirrors the protagonist by showing quite plainly how certain potentials may transform into negative energy. Against the backdrop of their similarities their differences stand out even clearer.\n" +
				"Having found his match in the antagonist exercising power over him the protagonist is forced to surpass his own limitations and fears. This doesn’t mean that the antagonist has to be the classic enemy of the protagonist or act morally inferior. His motivation needs to be just as comprehensible. Maybe their only difference is an excessive characteristic or intolerance in certain values. The dramatic opponent of the protagonist might be just as well the life partner, love interest, parent or child.");
		// The label starts with two line breaks so that the field is set below the antagonist text
		// instead of running on from it.
		addDocumentPropertyTextField(guidancePart, "\n\n" + "Antagonist" + ": ", 361); 
		guidancePart.addParagraph("Collision", 54,"In addition to its conflict the opponents need a shared interest. Only then can a conflict be intensified enough to be translated into a plot so that the conflicting parties collide. Quite often they compete for the same want: The protagonist and antagonist(s) both want the treasure but it is about to disappear into the sea…  Both want the same woman, yet she’s flirting with a third one…  Their double motivation makes the protagonist and antagonist dependent on each other, force them to deal with the other character as they cannot avoid each other.\n" +
				"An alternative to shared interests is creating a situation where both conflicting parties are unable to dodge each other. The ‘glue’ that holds the characters together against their will may be, for example, the constraint to live together as a family, to work as colleagues, to live next door to each other as neighbours or to be imprisoned in the same cell. Here a collision is only a matter of time. To balance the conflict both opposing powers – the dividing and the connecting power – should be of equal weight.");
		// This sentence is split across addParagraph, addLink and addText. The three calls must
		// stay adjacent and in this order, or the link ends up outside its sentence.
		guidancePart.addParagraph("Sub-Storyline", 90, "Now at the latest should the ");
		guidancePart.addLink("sub-storyline", "plot/#Plotline");
		guidancePart.addText(" be introduced. It should add to the main storyline, reflect it, influence it, offer a thematic variety or add more depth. It may tell the plot from the point of view of another character, e.g. the antagonist.");
	}

	/**
	 * Female counterpart of addCommonStation6Male. Only the pronouns and the example in the
	 * collision text differ.
	 */
	private void addCommonStation6Female(GuidancePart guidancePart) {
		guidancePart.addParagraph("Antagonist", 53, "The antagonist is the opponent of the protagonist, the personification of her conflict, obstacles and dangers. These two often constitute the central character relationship of the story.\n" +
				"The character that provokes the protagonist the most and/or offers the greatest resistance is most suitable as antagonist. The antagonist identifies the weaknesses of the protagonist and exposes them. He has a certain power over the protagonist, strucks a nerve and attacks her at her most vulnerable spot. Thus, the antagonist provokes the protagonist to mobilize all her strengths and raises the stakes. Like the protagonist, the antagonist has a want as well as a need. His want is incompatible with the protagonist’s want.\n" +
				"In one specific aspect the antagonist and protagonist are very much alike. For example: The antagonist may be a former hero, who has fallen and who’s bitter and resentful because of a tragic blow of fate or a suffered loss. He mirrors the protagonist by showing quite plainly how certain potentials may transform into negative energy. Against the backdrop of their similarities their differences stand out even clearer.\n" +
				"Having found her match in the antagonist exercising power over her the protagonist is forced to surpass her own limitations and fears. This doesn’t mean that the antagonist has to be the classic enemy of the protagonist or act morally inferior. His motivation needs to be just as comprehensible. Maybe their only difference is an excessive characteristic or intolerance in certain values. The dramatic opponent of the protagonist might be just as well the life partner, love interest, parent or child.");
		addDocumentPropertyTextField(guidancePart, "\n\n" + "Antagonist" + ": ", 361); 
		guidancePart.addParagraph("Collision", 54,"In addition to its conflict the opponents need a shared interest. Only then can a conflict be intensified enough to be translated into a plot so that the conflicting parties collide. Quite often they compete for the same want: The protagonist and antagonist(s) both want the treasure but it is about to disappear into the sea…  Both want the same man, yet he’s flirting with another woman…  Their double motivation makes the protagonist and antagonist dependent on each other, force them to deal with the other character as they cannot avoid each other.\n" +
				"An alternative to shared interests is creating a situation where both conflicting parties are unable to dodge each other. The ‘glue’ that holds the characters together against their will may be, for example, the constraint to live together as a family, to work as colleagues, to live next door to each other as neighbours or to be imprisoned in the same cell. Here a collision is only a matter of time. To balance the conflict both opposing powers – the dividing and the connecting power – should be of equal weight.");
		guidancePart.addParagraph("Sub-storyline", 90, "Now at the latest should the ");
		guidancePart.addLink("sub-storyline ", "plot/#Plotline");
		guidancePart.addText(" be introduced. It should add to the main storyline, reflect it, influence it, offer a thematic variety or add more depth. It may tell the plot from the point of view of another character, e.g. the antagonist.");
	}

	// The heading's unit number depends on the structure flags.
	private void addStation7Heading(GuidancePart guidancePart, int flags) {
		// The station interaction is always added, even when none of the flags below matches.
		guidancePart.addStationInteraction("this part", 5); 
		String unitName = getStructureUnitName(flags);
		// The first matching test wins, so the order of the tests sets precedence. For example,
		// flags 0x28 give unit 3, not 4, because bit 8 is tested before 0x60. The masks 0x60 and
		// 0x600 each accept either of two bits. If none of the tested bits is set, the part gets
		// no structure heading at all.
		if ((flags & 8) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 3", 6, 279);
		else if ((flags & 0x60) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 4", 6, 9);
		else if ((flags & 0x80) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 5", 6, 9);
		else if ((flags & 0x100) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 6", 6, 9);
		else if ((flags & 0x600) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 7", 6, 9);
	}

	/**
	 * Adds the midpoint checkbox paragraph, then the inline sentence "The midpoint is <choice> for
	 * the main character." The paragraph is ended before the sentence text is added.
	 */
	private void addMidPointChoiceNegative(GuidancePart guidancePart, GuidancePart.Option[] options) {
		guidancePart.addCheckboxParagraph("Midpoint", 95, "The midpoint may represent a turning-point within the storyline. However, it may also be just a break before things get even worse for the main character.");
		guidancePart.endParagraph();
		guidancePart.addText("\n\nThe " + "<b>midpoint</b>" + " is ");
		// The options must be added after insertChoice and before the closing text. They are
		// attached in array order.
		guidancePart.insertChoice(26);
		for (GuidancePart.Option choiceOption : options)
			guidancePart.addOption(choiceOption);
		guidancePart.addText(" for the main character. ");
	}

	/**
	 * Same layout as addMidPointChoiceNegative, with only the hint text changed. Both use choice
	 * 26, so a value stored by one course direction is read by the other's options.
	 */
	private void addMidPointChoicePositive(GuidancePart guidancePart, GuidancePart.Option[] options) {
		guidancePart.addCheckboxParagraph("Midpoint", 95, "The midpoint may represent a turning-point within the storyline. However, it may also be just a break before she continues to fly high.");
		guidancePart.endParagraph();
		guidancePart.addText("\n\nThe " + "<b>midpoint</b>" + " is ");
		guidancePart.insertChoice(26);
		for (GuidancePart.Option choiceOption : options)
			guidancePart.addOption(choiceOption);
		guidancePart.addText(" for the main character. ");
	}

	/**
	 * Station 7 part for a falling course. Each option builds its follow-on part only when
	 * createNextPart is called, using the flags captured here.
	 */
	private GuidancePart createStation7NegativeMale(int flags) {		
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, flags);

		guidancePart.addParagraph("Internal dynamics", 55,
				"The plot speeds up, the pace quickens. There are more set-backs than advances, more bad news than good news, more downs than ups. The protagonist needs to further increase his efforts, his risk and his stakes. But even when he’s making a step forward, he’s falling two steps back. Obstacles and hurdles increase, problems escalate, confrontations, critical incidents and opposition become more intense. The situation comes to a head, escalates, blows up. An internal dynamic develops. Overall the plot goes downhill from here. The protagonist is forced to react quickly and to come up with something new. He plans a desperate move as a last measure.");

		guidancePart.addParagraph("Calm before the Storm", 88, "But beforehand there’s time for a break. The protagonist searches for a possibility to catch his breath, to prepare and to regroup. Now there is space for the ");
		guidancePart.addLink("thematic level", "narrative-categories/#Theme");
		guidancePart.addText(" of the story, because the main storyline is taking a break. Symbolically seen – the characters gather around a ");
		guidancePart.addLink("campfire", "archetypes-mythic-elements/#Campfire");
		guidancePart.addText(" or celebrate together. Here the protagonist can lick his wounds and reconsider his position. In quite, tender, sensual or philosophical moments "
				+ "the need may be suggested. His inner change is instigated, his emotional ties secretly shift. We’re able to hear the heartbeat of the story.\n");
		
		// "no turning-point" stores 2 and "non-existent" stores 3. "the preliminary low point"
		// keeps the base Option's value handling.
		addMidPointChoiceNegative(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("the preliminary low point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeToPositiveMale(flags);
					}
				},

				new GuidancePart.Option("no turning-point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeContinuedMale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo propertyType, int sequence) {
						// A stored 1 or 2 selects this option. The positive course's "preliminary
						// high point" stores 1 under the same choice 26, so that value shows here
						// as no turning-point.
						return (value == 1) || (value == 2);
					}

				},

				new GuidancePart.Option("non-existent") {
					@Override
					public GuidancePart createNextPart() {
						// This leads to the same continued part as "no turning-point". Only the
						// added bit 0x2000000 makes that part leave out the midpoint outline.
						return createStation7NegativeContinuedMale(flags | 0x2000000);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 3;
					}

				}});

		return guidancePart;
	}

	/**
	 * Station 7 part for a rising course. Here "the preliminary high point" stores 1, "no
	 * turning-point" stores 2 and "non-existent" stores 3.
	 */
	private GuidancePart createStation7PositiveMale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, flags);

		guidancePart.addParagraph("Internal dynamics", 55,
				"The plot goes up, the protagonist progresses. Success follows success, everything goes according to plan. The pace quickens. The potential earnings are yet topped. The positive events accelerate themselves and gain momentum.");

		guidancePart.addParagraph("Calm before the Storm", 88, "But in the middle of his ascend there is time for a break. The protagonist searches for a possibility to catch his breath, to prepare. "
				+ "Now there is space for the ");
		guidancePart.addLink("thematic level", "narrative-categories/#Theme");
		guidancePart.addText(" of the story, because the main storyline is taking a break. Symbolically seen – the characters gather around a ");
		guidancePart.addLink("campfire", "archetypes-mythic-elements/#Campfire");
		guidancePart.addText(" or celebrate together. Here the protagonist is being celebrated and enjoys his laurels. In quite, tender, sensual or philosophical moments the need may be suggested. "
				+ "His inner change is instigated, his emotional ties secretly shift. We’re able to hear the heartbeat of the story.\n");

		addMidPointChoicePositive(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("the preliminary high point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveToNegativeMale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 1;
					}
				},

				new GuidancePart.Option("no turning-point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedMale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo propertyType, int sequence) {
						// A stored 0 or 2 selects this option. A 0 therefore never shows as the
						// high point, which stores 1.
						return (value == 0) || (value == 2);
					}

				},

				new GuidancePart.Option("non-existent") {
					@Override
					public GuidancePart createNextPart() {
						// As on the negative side, setting 0x2000000 is the only difference from
						// the "no turning-point" path.
						return createStation7PositiveContinuedMale(flags | 0x2000000);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 3;
					}

				}});

		return guidancePart;
	}

	/**
	 * Female counterpart of createStation7NegativeMale. Option values, isOptionValue rules and
	 * flag handling must stay identical to the male version.
	 */
	private GuidancePart createStation7NegativeFemale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, flags);

		guidancePart.addParagraph("Internal dynamics", 55,
				"The plot speeds up, the pace quickens. There are more set-backs than advances, more bad news than good news, more downs than ups. The protagonist needs to further increase her efforts, her risk and her stakes. But even when she’s making a step forward, she’s falling two steps back. Obstacles and hurdles increase, problems escalate, confrontations, critical incidents and opposition become more intense. The situation comes to a head, escalates, blows up. An internal dynamic develops. Overall the plot goes downhill from here. The protagonist is forced to react quickly and to come up with something new. She plans a desperate move as a last measure.");

		guidancePart.addParagraph("Calm before the Storm", 88, "But beforehand there’s time for a break. The protagonist searches for a possibility to catch her breath, to prepare and to regroup. Now there is space for the ");
		guidancePart.addLink("thematic level", "narrative-categories/#Theme");
		guidancePart.addText(" of the story, because the main storyline is taking a break. Symbolically seen – the characters gather around a ");
		guidancePart.addLink("campfire", "archetypes-mythic-elements/#Campfire");
		guidancePart.addText(" or celebrate together. Here the protagonist can lick her wounds and reconsider her position. In quite, tender, sensual or philosophical moments "
				+ "the need may be suggested. Her inner change is instigated, her emotional ties secretly shift. We’re able to hear the heartbeat of the story.\n");
		
		addMidPointChoiceNegative(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("the preliminary low point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeToPositiveFemale(flags);
					}
				},

				new GuidancePart.Option("no turning-point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeContinuedFemale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo propertyType, int sequence) {
						// Same rule as the male version: 1 or 2 both select "no turning-point".
						return (value == 1) || (value == 2);
					}

				},

				new GuidancePart.Option("non-existent") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeContinuedFemale(flags | 0x2000000);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 3;
					}

				}});

		return guidancePart;
	}

	/**
	 * Female counterpart of createStation7PositiveMale. Keep the option values and isOptionValue
	 * rules in step with it.
	 */
	private GuidancePart createStation7PositiveFemale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, flags);

		guidancePart.addParagraph("Internal dynamics", 55,
				"The plot goes up, the protagonist progresses. Success follows success, everything goes according to plan. The pace quickens. The potential earnings are yet topped. The positive events accelerate themselves and gain momentum.");

		guidancePart.addParagraph("Calm before the Storm", 88, "But in the middle of her ascend there is time for a break. The protagonist searches for a possibility to catch her breath, to prepare. "
				+ "Now there is space for the ");
		guidancePart.addLink("thematic level", "narrative-categories/#Theme");
		guidancePart.addText(" of the story, because the main storyline is taking a break. Symbolically seen – the characters gather around a ");
		guidancePart.addLink("campfire", "archetypes-mythic-elements/#Campfire");
		guidancePart.addText(" or celebrate together. Here the protagonist is being celebrated and enjoys her laurels. In quite, tender, sensual or philosophical moments the need may be suggested. "
				+ "Her inner change is instigated, her emotional ties secretly shift. We’re able to hear the heartbeat of the story.\n");

		addMidPointChoicePositive(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("the preliminary high point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveToNegativeFemale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 1;
					}
				},

				new GuidancePart.Option("no turning-point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedFemale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo propertyType, int sequence) {
						// Same rule as the male version: 0 or 2 both select "no turning-point".
						return (value == 0) || (value == 2);
					}

				},

				new GuidancePart.Option("non-existent") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedFemale(flags | 0x2000000);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 3;
					}

				}});

		return guidancePart;
	}

	/**
	 * Follow-on for "the preliminary low point". Unlike the option-driven parts, its station 8
	 * part is created right away and linked with setNextPart, so building this part also builds
	 * the next one.
	 */
	private GuidancePart createStation7NegativeToPositiveMale(int flags) {		
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nIt initiates a turn for the better for the protagonist.");

		guidancePart.addParagraph("Overcoming the first low point", 82,
				"Even the last attempt didn’t work. The protagonist is about to loose. He’s as well as finished, beaten, and exhausted. He doesn’t know how to go on, seems to have lost her goal, everything’s hopeless. He has lost his hope and is at the first low point of the storyline. But at this point the main storyline unexpectedly kicks back in. Something happens that lets the protagonist believe again: The goal he has almost given up on is getting closer again. A positive outcome is still possible!");

		guidancePart.setNextPart(createStation8NegativeToPositiveMale(flags));
		return guidancePart;
	}

	/**
	 * Reached from both "no turning-point" and "non-existent". The 0x2000000 bit decides whether
	 * the midpoint outline is shown, and the flags, including that bit, are passed on unchanged to
	 * station 8.
	 */
	private GuidancePart createStation7PositiveContinuedMale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		// 0x2000000 marks a missing midpoint
		if ((flags & 0x2000000) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nAfterwards everything will continue as positive as before for the main character.");
		}

		// The checkbox paragraph is added whether or not a midpoint exists.
		guidancePart.addCheckboxParagraph("Continuous positive course", 89, "When the storyline continues in a positive course there’s the danger that the conflict, the antagonist and the obstacles are seen as too weak as it’s too easy for the protagonist to advance.");

		guidancePart.setNextPart(createStation8PositiveContinuedMale(flags));
		return guidancePart;
	}

	/**
	 * Negative counterpart of createStation7PositiveContinuedMale. It is reached from both "no
	 * turning-point" and "non-existent", and the same bit decides whether the outline is shown.
	 */
	private GuidancePart createStation7NegativeContinuedMale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((flags & 0x2000000) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("Afterwards the negative vortex will pull the protagonist further down.");
		}

		guidancePart.addParagraph("New Failure", 82,
				"The protagonist’s plan fails – just like all his previous efforts failed. Maybe he even falls into his own, self-imposed, trap. Or maybe his mistakes result from his lack of specific important knowledge. "
				+ "His mistakes might result from him not knowing something vital. The ship keeps sinking, the nightmare continues. He has to continue fighting it with growing desperation.");

		// The flags, including 0x2000000, are passed on to station 8.
		guidancePart.setNextPart(createStation8NegativeContinuedMale(flags));
		return guidancePart;
	}

	/**
	 * Follow-on for "the preliminary high point". As with the low-point part, its station 8 part
	 * is created and linked at once.
	 */
	private GuidancePart createStation7PositiveToNegativeMale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nIt initiates a turn for the worse for the protagonist.");

		guidancePart.addParagraph("Crossing the first high point", 82,
				"The protagonist is about to reach his goal: He’s at the first high point of the storyline. But at this point the plot blasts back in. The protagonist is thrown off because of an event or a piece of information. Or he makes a (careless) mistake because he didn’t know something essential. He’s knocked out of his stride and his goal recedes into the distance.");

		guidancePart.setNextPart(createStation8PositiveToNegativeMale(flags));
		return guidancePart;
	}


	/**
	 * Female counterpart of createStation7NegativeToPositiveMale. It links to the female station 8
	 * part.
	 */
	private GuidancePart createStation7NegativeToPositiveFemale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nIt initiates a turn for the better for the protagonist.");

		guidancePart.addParagraph("Overcoming the first low point", 82,
				"Even the last attempt didn’t work. The protagonist is about to loose. She’s as well as finished, beaten, and exhausted. She doesn’t know how to go on, seems to have lost her goal, everything’s hopeless. She has lost her hope and is at the first low point of the storyline. But at this point the main storyline unexpectedly kicks back in. Something happens that lets the protagonist believe again: The goal she has almost given up on is getting closer again. A positive outcome is still possible!");

		guidancePart.setNextPart(createStation8NegativeToPositiveFemale(flags));
		return guidancePart;
	}

	/**
	 * Female counterpart of createStation7PositiveContinuedMale. It is reached with or without the
	 * 0x2000000 bit, which only controls the midpoint outline.
	 */
	private GuidancePart createStation7PositiveContinuedFemale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((flags & 0x2000000) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nAfterwards everything will continue as positive as before for the main character.");
		}

		guidancePart.addCheckboxParagraph("Continuous positive course", 89, "When the storyline continues in a positive course there’s the danger that the conflict, the antagonist and the obstacles are seen as too weak as it’s too easy for the protagonist to advance.");

		// The flags are passed on unchanged, so station 8 sees the same missing-midpoint bit.
		guidancePart.setNextPart(createStation8PositiveContinuedFemale(flags));
		return guidancePart;
	}

}
