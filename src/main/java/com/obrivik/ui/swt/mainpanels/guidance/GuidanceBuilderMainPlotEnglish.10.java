package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * Builds the English guidance for the ending stations. The int pattern is a bit set passed down
 * through every step, and each step reads or adds single bits to choose which text appears. 0x2000
 * selects the female wording, 0x200000 the capable path and 0x1000 the need-after-want order.
 */
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {

	/**
	 * Adds the station heading, then one structure heading for the first unit bit found, testing
	 * from 0x10 up to 0x400. For example, 0x30 gives " 6" because 0x10 is tested first. A pattern
	 * with none of these bits gets no structure heading.
	 */
	private void addStation12Heading(GuidancePart part, int pattern) {

		part.addStationInteraction("this part", 10);

		String stNo = getStructureUnitName(pattern);
		if ((pattern & 0x10) != 0) {
			addStructureHeading(part, -1, stNo + " 6", 11, 9);
		} else if ((pattern & 0x20) != 0) {
			addStructureHeading(part, -1, stNo + " 7", 11, 9);
		} else if ((pattern & 0x40) != 0) {
			addStructureHeading(part, -1, stNo + " 8", 11, 9);
		} else if ((pattern & 0x80) != 0) {
			addStructureHeading(part, -1, stNo + " 9", 11, 9);
		} else if ((pattern & 0x100) != 0) {
			addStructureHeading(part, -1, stNo + " 10", 11, 9);
		} else if ((pattern & 0x200) != 0) {
			addStructureHeading(part, -1, stNo + " 11", 11, 9);
		} else if ((pattern & 0x400) != 0) {
			addStructureHeading(part, -1, stNo + " 12", 11, 9);
		}
	}

	/**
	 * Builds the positive station 12 part. It adds the New Balance paragraph, the new-balance
	 * field, a Closure paragraph and then the last-twist choice, in that order.
	 */
	private GuidancePart createStation12Positive(int pattern) {
		GuidancePart part = new GuidancePart(this.fGuidancePanel, 11);
		// Marks the positive ending so that createCommonEnding later offers the happy end choice.
		// The negative builder never sets this bit, so its path always ends in the open end. The
		// heading ignores the bit, because it only tests 0x10 to 0x400.
		pattern |= 0x400000;
		addStation12Heading(part, pattern);
		if ((pattern & 0x200000) != 0) {
			// capable

			if ((pattern & 0x2000) != 0) { // female
				
				part.addParagraph("New Balance",
						69,
						"The protagonist returns into her old life with the reward. But her old life will never be the same again. It contains a new perspective. The protagonist has matured. She has found her inner peace. Now she can apply everything she’s learned in the course of the story. She’s able to integrate her newly won experience and understanding and therewith enriches her day-to-day life and lets the people around her share her progress.");
			
			} else {
				
				part.addParagraph("New Balance",
						69,
						"The protagonist returns into his old life with the reward. But his old life will never be the same again. It contains a new perspective. The protagonist has matured. He has found his inner peace. Now he can apply everything he’s learned in the course of the story. He’s able to integrate his newly won experience and understanding and therewith enriches his day-to-day life and lets the people around him share his progress.");

			}

		} else { // continued incapable

			if ((pattern & 0x2000) != 0) { 
				
				part.addParagraph("New Balance",
						69,
						"The protagonist returns into her old life with the reward. But her victory also contains a personal failure: Because the protagonist hasn’t really found herself yet. The end is therefore ambivalent and ironic. That's life.");

			} else {
				
				part.addParagraph("New Balance",
						69,
						"The protagonist returns into his old life with the reward. But his victory also contains a personal failure: Because the protagonist hasn’t really found himself yet. The end is therefore ambivalent and ironic. That's life.");

			}
		}
		// Goes between the New Balance paragraph and the Closure paragraph, so the field appears
		// between the two texts.
		addNewLiveField(part, "New balance");

		// Tests the capable bit a second time, because the Closure text comes after the field and
		// not inside the first branch.
		if ((pattern & 0x200000) != 0) { // capable
			addCommonContinuedCapable(part, pattern);
		} else { // incapable
			addCommonContinuedIncapable(part, pattern);
		}
		return part;
	}

	/**
	 * Builds the negative station 12 part. It has the same layout as the positive one but leaves
	 * 0x400000 unset.
	 */
	private GuidancePart createStation12Negative(int pattern) {
		GuidancePart part = new GuidancePart(this.fGuidancePanel, 11);
		addStation12Heading(part, pattern);
		if ((pattern & 0x200000) != 0) {

			if ((pattern & 0x2000) != 0) {
				
				part.addParagraph("New Balance",
						69,
						"The protagonist returns empty-handed into her old life. Now she has to learn to live with her defeat. But this experience has matured her. She has paid the highest price for this bitter realisation. Maybe she even has to pay with her life. As the audience isn’t presented with a happy end – they have to create their own emotional positive balance. This surpasses a passive consumption and demands an independent emotional processing.\n" +
						"The loss may also contain a victory: If she has learned from her mistakes, if she has gotten a bit closer to her need, if former enemies have made their peace, if the chance of a new beginning has been taken – then a simple negative end turns into an ambivalent and ironic ending. Because that’s life.");

			} else { 
				
				part.addParagraph("New Balance",
						69,
						"The protagonist returns empty-handed into his old life. Now he has to learn to live with his defeat. But this experience has matured him. He has paid the highest price for this bitter realisation. Maybe he even has to pay with his life. As the audience isn’t presented with a happy end – they have to create their own emotional positive balance. This surpasses a passive consumption and demands an independent emotional processing.\n" +
						"The loss may also contain a victory: If he has learned from his mistakes, if he has gotten a bit closer to his need, if former enemies have made their peace, if the chance of a new beginning has been taken – then a simple negative end turns into an ambivalent and ironic ending. Because that’s life.");
			}

		} else { // incapable

			if ((pattern & 0x2000) != 0) {
				
				part.addParagraph("New Balance",
						69,
						"The protagonist returns empty-handed into her old life. Now she has to deal with this defeat and has furthermore failed as a person. She has paid the highest price for this bitter realisation. Maybe she even has to pay with her life. As the audience isn’t presented with a happy end – they have to create their own emotional positive balance. This surpasses a passive consumption and demands an independent emotional processing.\n" +
						"But this negative may also contain something positive: If former enemies have made their peace, if the chance of a new beginning has been taken, if consequences have been drawn – then a simple negative end turns into an ambivalent ending.");
			
			} else { 
				
				part.addParagraph("New Balance",
						69,
						"The protagonist returns empty-handed into his old life. Now he has to deal with this defeat and has furthermore failed as a person. He has paid the highest price for this bitter realisation. Maybe he even has to pay with his life. As the audience isn’t presented with a happy end – they have to create their own emotional positive balance. This surpasses a passive consumption and demands an independent emotional processing.\n" +
						"But this negative may also contain something positive: If former enemies have made their peace, if the chance of a new beginning has been taken, if consequences have been drawn – then a simple negative end turns into an ambivalent ending.");
			}
		}
		addNewLiveField(part, "New balance");

		if ((pattern & 0x200000) != 0) { // capable
			addCommonContinuedCapable(part, pattern);
		} else { // incapable
			addCommonContinuedIncapable(part, pattern);
		}
		return part;
	}

	/**
	 * Adds the Closure text for the capable path, then the last-twist choice. The choice must stay
	 * last so that it ends the part.
	 */
	private void addCommonContinuedCapable(GuidancePart part, final int pattern) {

		if ((pattern & 0x2000) != 0) {

			part.addParagraph("Closure",
					70,
					"Everything has been solved; all storylines are brought to a close. The audience has no more expectations. A new order has been found. The protagonist’s relationships have reached a new level. But the protagonist also sees the world differently now: It has a new meaning. Now would be time to take up again the key-line or leitmotif from the beginning: Has the key-line gained a transformed meaning? Has the leitmotif been modified? How do these changes symbolisz the development of the story? Calm is restored. A fluid and mobile situation turns back into a solid state: a new status quo.");

		} else {

			part.addParagraph("Closure",
					70,
					"Everything has been solved; all storylines are brought to a close. The audience has no more expectations. A new order has been found. The protagonist’s relationships have reached a new level. But the protagonist also sees the world differently now: It has a new meaning. Now would be time to take up again the key-line or leitmotif from the beginning: Has the key-line gained a transformed meaning? Has the leitmotif been modified? How do these changes symbolize the development of the story? Calm is restored. A fluid and mobile situation turns back into a solid state: a new status quo.");
		}

		addCommonFinal(part, pattern);
	}

	private void addCommonContinuedIncapable(GuidancePart part, final int pattern) {

		if ((pattern & 0x2000) != 0) {

			part.addParagraph("Closure",
					70,
					"Everything has been solved; all storylines are brought to a close. The audience has no more expectations. A new order has been found. Now would be time to take up again the key-line or leitmotif from the beginning: Has the key-line gained a transformed meaning? Has the leitmotif been modified? How do these changes symbolize the development of the story? Calm is restored. A fluid and mobile situation turns back into a solid state: a new status quo.");

		} else {

			part.addParagraph("Closure",
					70,
					"Everything has been solved; all storylines are brought to a close. The audience has no more expectations. A new order has been found. Now would be time to take up again the key-line or leitmotif from the beginning: Has the key-line gained a transformed meaning? Has the leitmotif been modified? How do these changes symbolize the development of the story? Calm is restored. A fluid and mobile situation turns back into a solid state: a new status quo.");
		}

		addCommonFinal(part, pattern);
	}

	/**
	 * Adds the Last Twist paragraph and a choice that is built into the sentence "The last twist
	 * is [choice] for the protagonist." The calls must stay in this order, or the sentence falls
	 * apart.
	 */
	private void addCommonFinal(GuidancePart part, final int pattern) {
		part.addParagraph("Last Twist",
				347,
				"Instead of the apparent ending of the story there may be a completely unexpected turn of events right at the very end, often in the last scene or in the very last shots: the last twist.\n" +
				"A prime example of a last twist is that the supposedly dead monster is not dead...");

		part.addText("\n\nThe last twist is ");
		part.insertChoice(345);

		// Positive and negative both set 0x100000, so the next part opens with the last-twist
		// outline. Only "not existent" leaves that bit unset.
		part.addOption(new GuidancePart.Option("positive") {
			@Override
			public GuidancePart createNextPart() {
				// Runs only when the option is picked. Each call builds a new ending part from the
				// pattern captured here.
				return createCommonEnding(pattern | 0x100000);
			}
		});

		part.addOption(new GuidancePart.Option("negative") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(pattern | 0x100000);
			}
		});

		// Passes the pattern on unchanged, so createCommonEnding adds no last-twist outline.
		part.addOption(new GuidancePart.Option("not existent") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(pattern);
			}
		});

		part.addText(" for the protagonist.");
	}

	/**
	 * Inserts a perfect/impaired choice into the sentence "The Happy End is [choice]." The two
	 * parts are built by the caller before this call, and each option hands back that same
	 * instance every time it is picked.
	 */
	private void addHappyEndChoice(GuidancePart part, final GuidancePart perfectPart, final GuidancePart imperfectPart) {
		part.addText("\n\nThe Happy End is ");
		part.insertChoice(152);

		part.addOption(new GuidancePart.Option("perfect") {
			@Override
			public GuidancePart createNextPart() {
				return perfectPart;
			}
		});

		part.addOption(new GuidancePart.Option("impaired") {
			@Override
			public GuidancePart createNextPart() {
				return imperfectPart;
			}
		});

		part.addText(".");
	}

	/**
	 * Adds the perfect happy end text. 0x2000 picks the pronouns, and 0x1000 picks need-after-want
	 * over want-after-need.
	 */
	private void addHappyEndPerfect(GuidancePart part, final int pattern) {

		if ((pattern & 0x2000) != 0) {

			if ((pattern & 0x1000) != 0) { // need after want

				part.addParagraph("Full scale Happy End",
						156,
						"The protagonist’s dream came true: along with her ‘want’ her ‘need’ has been fulfilled. Her material reward – e.g. prosperity for her family, the prevention of a catastrophe, the passing of a test / exam – also has an immaterial value for her: freedom, respect, justice, wisdom, certainty or finding love.");

			} else { // want after need

				part.addParagraph("Full scale Happy End",
						156,
						"The protagonist prioritized her ‘need’ – for the price of sacrificing her former ‘want’. This means that she has chosen an emotional value over a material value. But against all expectations both are fulfilled: not only her new ‘want’ based on her need. But also - as a bonus - her old ‘want’. It is a positive irony of fate: She’s rewarded twice: materially with wealth, a victory or career advancement - and immaterially with freedom, recognition, justice, wisdom, certainty or love.");
			}

		} else {

			if ((pattern & 0x1000) != 0) { // need after want

				part.addParagraph("Full scale Happy End",
						156,
						"The protagonist’s dream came true: along with his ‘want’ his ‘need’ has been fulfilled. His material reward – e.g. prosperity for his family, the prevention of a catastrophe, the passing of a test / exam – also has an immaterial value for him: freedom, respect, justice, wisdom, certainty or finding love.");

			} else { // want after need

				part.addParagraph("Full scale Happy End",
						156,
						"The protagonist prioritized his ‘need’ – for the price of sacrificing his former ‘want’. This means that he has chosen an emotional value over a material value. But against all expectations both are fulfilled: not only his new ‘want’ based on his need. But also - as a bonus - his old ‘want’. It is a positive irony of fate: He’s rewarded twice: materially with wealth, a victory or career advancement - and immaterially with freedom, recognition, justice, wisdom, certainty or love.");
			}
		}
	}

	/**
	 * Adds the clouded happy end text. It uses the same two bits as the perfect variant.
	 */
	private void addHappyEndImperfect(GuidancePart part, final int pattern) {

		if ((pattern & 0x2000) != 0) { 

			if ((pattern & 0x1000) != 0) {
				// need after want
				part.addParagraph("Clouded Happy End",
						156,
						"The protagonist’s need has been fulfilled yet her want hasn’t. But now she’s able to let it go. Even though she didn’t reach her goal her experience has led to the fulfilment of her deepest desire: her need for freedom, self-esteem, justice, wisdom, certainty or love. Even though - or because - there hasn’t been an all-encompassing happy end it may be emotionally satisfying since it measures up to the complexity of the story.");

			} else {
				// want after need
				part.addParagraph("Clouded Happy End",
						156,
						"The protagonist chose her new ‘want’, which corresponds to her need, and sacrificed her old ‘want’. But the loss is kept within bounds as the old ‘want’ doesn’t carry the same meaning anymore as it did at the outset. She received something far more precious that she’s now able to value and protect because of her experience: freedom, self-esteem, justice, wisdom, certainty or love. Even though - or because - there hasn’t been an all-encompassing happy end it may be emotionally satisfying since it measures up to the complexity of the story.");
			}

		} else {

			if ((pattern & 0x1000) != 0) { 

				part.addParagraph("Clouded Happy End",
						156,
						"The protagonist’s need has been fulfilled yet his want hasn’t. But now he’s able to let it go. Even though he didn’t reach his goal his experience has led to the fulfilment of his deepest desire: his need for freedom, self-esteem, justice, wisdom, certainty or love. Even though - or because - there hasn’t been an all-encompassing happy end it may be emotionally satisfying since it measures up to the complexity of the story.");

			} else {

				part.addParagraph("Clouded Happy End",
						156,
						"The protagonist chose his new ‘want’, which corresponds to his need, and sacrificed his old ‘want’. But the loss is kept within bounds as the old ‘want’ doesn’t carry the same meaning anymore as it did at the outset. He received something far more precious that he’s now able to value and protect because of his experience: freedom, self-esteem, justice, wisdom, certainty or love. Even though - or because - there hasn’t been an all-encompassing happy end it may be emotionally satisfying since it measures up to the complexity of the story.");

			}
		}
	}

	/**
	 * Builds a happy end part, perfect or impaired, and then always appends the open end and
	 * kiss-off sections.
	 */
	private GuidancePart createHappyEndNegativeToPositive(final int pattern, final boolean isPerfect) {
		GuidancePart part = new GuidancePart(this.fGuidancePanel, 10);
		if (isPerfect) {
			addHappyEndPerfect(part, pattern);
		} else {
			addHappyEndImperfect(part, pattern);
		}
		addCommonOpenEnd(part, pattern);
		return part;
	}

	private GuidancePart createHappyEndContinuedPositive(final int pattern, final boolean isPerfect) {
		GuidancePart part = new GuidancePart(this.fGuidancePanel, 10);
		if (isPerfect) {
			addHappyEndPerfect(part, pattern);
		} else {
			addHappyEndImperfect(part, pattern);
		}
		addCommonOpenEnd(part, pattern);
		return part;
	}

	/**
	 * Builds the part that follows the last-twist choice. Each path through it ends with the
	 * kiss-off section.
	 */
	private GuidancePart createCommonEnding(final int pattern) {
		GuidancePart part = new GuidancePart(this.fGuidancePanel, 11);
		// Set only when a positive or negative last twist was chosen.
		if ((pattern & 0x100000) != 0) {
			addTurningPointOutline(part, 7, "Last twist");
		}
		// Set only when the pattern came through createStation12Positive. Without it the ending
		// goes straight to the open end.
		if ((pattern & 0x400000) != 0) {
			// Both happy end parts are built here before any option is picked, one for perfect and
			// one for impaired.
			if ((pattern & 0x800000) != 0) {
				// happy end (Rueckkehr nach negativem Ende)
				addHappyEndChoice(part, createHappyEndNegativeToPositive(pattern, true), createHappyEndNegativeToPositive(pattern, false));
			} else {
				// new balance (Folgen nach positivem Ende)
				addHappyEndChoice(part, createHappyEndContinuedPositive(pattern, true), createHappyEndContinuedPositive(pattern, false));
			}
		} else {
			// open end (Folgen nach negativem Ende)
			addCommonOpenEnd(part, pattern);
		}
		return part;
	}

	/**
	 * Adds the Open End text. It is used both as the end of every happy end part and as the ending
	 * when there is no happy end.
	 */
	private void addCommonOpenEnd(GuidancePart part, int pattern) {
		part.addParagraph("Open End",
				71,
				"With an open end the consequences of the action are unclear or not yet foreseeable: How are the characters and especially the protagonist dealing with the new situation? New problems are already predictable. And yet the writer is able to provide an implicit prognosis through his narration about the further development of the story beyond its ending.\n" +
				"Sometimes an end is wrongly labelled as ‘open’. Indeed this impression is created by the lack of a climax and therewith an end. But even an open end is of ‘full value’ and closed. But it already touches on a new question and allows interpretation latitude for the audience by offering them a preview of the time after the end of the story. The story resonates beyond its end and inspires further intellectual and emotional involvement.");

		addCommonKissOff(part, pattern);
	}

	/**
	 * Adds the final image and kiss-off, each with its own document property field, and closes the
	 * ending station. Every ending path runs through here exactly once.
	 */
	private void addCommonKissOff(GuidancePart part, int pattern) {

		part.addParagraph("Final Image",
				387,
				"The final image reflects the feeling or the mood with which the audience goes home. It rises above the immediate story and refers once again to the theme of the film. The last image can also be supplemented by a last sentence (for example, a voice-over).");

		addDocumentPropertyTextField(part, "\n\nFinal image: ", 388);

		part.addParagraph("Kiss-Off",
				72,
				"The kiss-off is the story’s final bouncer. It can be an epilogue, a final text or a final punch line. It may also challenge the end of the story or re-open it. The kiss-off may appear during or even after the closing credits. It emphasises that it’s really over now and sets an exclamation mark at the end of the story!");

		addDocumentPropertyTextField(part, "\n\nKiss-off: ", 366);

		// Comes last so that the station interaction follows all of the ending text.
		part.addStationInteraction("the ending", 11);
	}

}
