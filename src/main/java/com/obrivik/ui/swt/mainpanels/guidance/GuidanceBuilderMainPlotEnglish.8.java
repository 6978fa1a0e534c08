package com.obrivik.ui.swt.mainpanels.guidance;

// Builds the English guidance parts of the main plot.
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {

	/*** Station 9: the most difficult ordeal ****************************************************/

	private GuidancePart createStation9PositiveToNegativeMale(int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(part, step);

		part.addParagraph("The most difficult Ordeal as high point", 57, "" +
				"At the highest point the protagonist is confronted with his yet biggest " +
				"obstacle or her greatest fear. He has to pass an ordeal. He meets her " +
				"destiny, reaches a cross-road: Will he win or lose, maybe even die?\n" +
				"He’s in a (moral) dilemma: He has to choose between two options, " +
				"he has to make a choice. The decision is very hard for him because both " +
				"options are equally tempting or equally negative. " +
				"And they do not only have an influence on him but also on the people around him. " +
				"He has to decide, he must make a sacrifice, and he must take responsibility. " +
				"The sword of Damocles hangs above him.\n" +
				"But his action doesn’t just harbour a threat, but also a chance: a chance " +
				"for clearance or even a symbolic re-birth.");

		// With bit 0x1000 clear, the part goes on with the want/need follow-up. With it set, both
		// station 10 outcomes are built here, without a reversal paragraph, and handed to the
		// two-choice turning point. Each station 10 constructor also builds its station 11 part,
		// so this branch builds four parts at once.
		if ((step & 0x1000) == 0) {
			addFollowsWantNeedPositiveToNegativeMale(part, step);
		} else {
			// The negative outcome is passed first and the positive one second, the reverse of the
			// negative-to-positive station 9 below.
			addTurningPointTwoChoicePositive(part,
					createStation10NegativeMale(step, false),
					createStation10PositiveMale(step, false));
		}
		return part;
	}

	private GuidancePart createStation9NegativeToPositiveFemale(int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(part, step);

		part.addParagraph("The most difficult Ordeal as low point", 57, "" +
				"At the lowest point the protagonist is confronted with her yet biggest " +
				"obstacle or her greatest fear. She has to pass an ordeal. She meets her " +
				"destiny, reaches a cross-road: Will she win or lose, maybe even die?\n" +
				"She’s in a (moral) dilemma:  She has to choose between two evils. The " +
				"decision is hard because both options are negative and don’t just have " +
				"an influence on her but also on the people around her. She has to decide, " +
				"she must make a sacrifice, and she must take responsibility. " +
				"The sword of Damocles hangs above her.\n" +
				"But her action doesn’t just harbour a threat, but also a chance: a chance " +
				"for clearance or even a symbolic re-birth.");

		if ((step & 0x1000) == 0) {
			addFollowsWantNeedNegativeToPositiveFemale(part, step);
		} else {
			// The positive outcome comes first here, mirroring the order used by the
			// positive-to-negative variants.
			addTurningPointTwoChoiceNegative(part,
					createStation10PositiveFemale(step, false),
					createStation10NegativeFemale(step, false));
		}
		return part;
	}

	private GuidancePart createStation9PositiveToNegativeFemale(int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(part, step);

		part.addParagraph("The most difficult Ordeal as high point", 57, "" +
				"At the highst point the protagonist is confronted with her yet biggest " +
				"obstacle or her greatest fear. She has to pass an ordeal. She meets her " +
				"destiny, reaches a cross-road: Will she win or lose, maybe even die?\n" +
				"She’s in a (moral) dilemma: She has to choose between two options, " +
				"she has to make a choice. The decision is very hard for her because both " +
				"options are equally tempting or equally negative. " +
				"And they do not only have an influence on her but also on the people around her. " +
				"She has to decide, she must make a sacrifice, and she must take responsibility. " +
				"The sword of Damocles hangs above her.\n" +
				"But her action doesn’t just harbour a threat, but also a chance: a chance " +
				"for clearance or even a symbolic re-birth.");

		if ((step & 0x1000) == 0) {
			addFollowsWantNeedPositiveToNegativeFemale(part, step);
		} else {
			// Same argument order as the male positive-to-negative variant, with the female
			// station 10 parts.
			addTurningPointTwoChoicePositive(part,
					createStation10NegativeFemale(step, false),
					createStation10PositiveFemale(step, false));
		}
		return part;
	}

	/*** Station 10: Ending ****************************************************/

	private void addStation10Heading(GuidancePart part, int step) {
		part.addStationInteraction("this part", 8);
		String structurePointName = getStructureUnitName(step);
		int nameFormatId = -1;
		String epilogueName;
		// The bits are tested from lowest to highest and the first set bit wins. For step 0x24,
		// bit 4 is found before 0x20, so the heading reads "<name> 4" with format 13 and the 0x20
		// bit is ignored.
		if ((step & 2) != 0) {
			epilogueName = structurePointName + " 3";
			nameFormatId = 13;
		} else if ((step & 4) != 0) {
			epilogueName = structurePointName + " 4";
			nameFormatId = 13;
		} else if ((step & 0x10) != 0) {
			epilogueName = structurePointName + " 5";
			nameFormatId = 14;
		} else if ((step & 0x20) != 0) {
			epilogueName = structurePointName + " 6";
			nameFormatId = 14;
		} else if ((step & 0x40) != 0) {
			epilogueName = structurePointName + " 7";
			nameFormatId = 14;
		} else if ((step & 0x80) != 0) {
			epilogueName = structurePointName + " 8";
			nameFormatId = 14;
		} else if ((step & 0x100) != 0) {
			epilogueName = structurePointName + " 9";
			nameFormatId = 14;
		} else if ((step & 0x200) != 0) {
			// Bits 0x200 and 0x400 both yield the suffix " 10"; only the format id differs (14
			// here, 9 below).
			epilogueName = structurePointName + " 10"; 
			nameFormatId = 14;
		} else if ((step & 0x400) != 0) {
			epilogueName = structurePointName + " 10"; 
			nameFormatId = 9;
		} else {
			// With none of the tested bits set, the title is the fixed word "Ending" and
			// nameFormatId stays at -1.
			epilogueName = "Ending";
		}
		addStructureHeading(part, 81, epilogueName, 9, nameFormatId);
		part.addText("\n" + "<b>The last part solves the conflict and demonstrates the consequences of the story.</b>");
	}

	private void addPeripetiePositive(GuidancePart part) {
		part.addParagraph("Reversal into happiness", 84, "" +
				"The storyline abruptly reverses from misery to happiness. " +
				"From one moment to the next a negative state transforms into a positive state, " +
				"bad news into good news, a disadvantage into an advantage, captivity into freedom. " +
				"A situation flips over into its opposite, from one extreme into the other: " +
				"the chased becomes the hunter, the outsider the insider, the enemy becomes the friend.");
	}

	private void addPeripetieNegative(GuidancePart part) {
		part.addParagraph("Reversal into misery", 84, "" +
				"The storyline abruptly reverses from happiness to misery. " +
				"From one moment to the next a positive state transforms into a negative state, " +
				"good news into bad news, an advantage into a disadvantage, freedom into captivity. " +
				"A situation flips over into its opposite, from one extreme into the other: " +
				"the hunter becomes the chased, the insider the outsider, the friend becomes the enemy.");
	}

	private GuidancePart createStation10PositiveMale(int step, boolean addPeripetie) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);
		// The reversal paragraph is added before the heading, so it sits above the station 10
		// heading. Station 9 passes false, so none is added on that path.
		if (addPeripetie)
			addPeripetiePositive(part);
		addStation10Heading(part, step);

		part.addParagraph("Back to the old life", 58, "" +
				"The protagonist was successful. His mission is completed. " +
				"He can return to his old life as a hero. Maybe he’s already being awaited " +
				"by his loved ones. He’s brought his reward along. But he hasn’t yet made " +
				"peace with his enemies.\n" +
				"This reveals a plot option which lets the audience yet again worry about " +
				"the protagonist’s victory. His enemies are after him. They want the reward " +
				"back or they want to take revenge.\n" +
				"The enemies catch up with the protagonist. " +
				"He has to realise that he hasn’t yet reached his goal, " +
				"but that there are further perils ahead.");
		// The climax part is built eagerly with the same step, so every station 10 part already
		// has its next part before it is shown.
		part.setNextPart(createStation11Positive(step));
		return part;
	}

	private GuidancePart createStation10NegativeMale(int step, boolean addPeripetie) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);
		if (addPeripetie)
			addPeripetieNegative(part);
		addStation10Heading(part, step);

		part.addParagraph("Back to the old life", 58, "" +
				"The protagonist was unsuccessful and gave up. His mission failed. " +
				"He has to absorb a great loss. " +
				"He returns to his old life as an empty-handed and beaten loser.\n" +
				"This reveals a plot possibility of how the antagonist may yet be beaten. " +
				"The tables turn. And the protagonist turns round one more time!");
		// A failed return always leads to the negative climax, whose choice can still lead to the
		// high point.
		part.setNextPart(createStation11Negative(step));
		return part;
	}

	private GuidancePart createStation10PositiveFemale(int step, boolean addPeripetie) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);
		if (addPeripetie)
			addPeripetiePositive(part);
		addStation10Heading(part, step);

		part.addParagraph("Back to the old life", 58, "" +
				"The protagonist was successful. Her mission is completed. " +
				"She can return to her old life as a heroine. Maybe she’s already " +
				"being awaited by her loved ones. She’s brought her reward along. " +
				"But she hasn’t yet made peace with her enemies.\n" +
				"This reveals a plot option which lets the audience yet again worry about " +
				"the protagonist’s victory. Her enemies are after her. They want the reward " +
				"back or they want to take revenge.\n" +
				"The enemies catch up with the protagonist. " +
				"She has to realise that she hasn’t yet reached her goal, " +
				"but that there are further perils ahead.");
		part.setNextPart(createStation11Positive(step));
		return part;
	}

	private GuidancePart createStation10NegativeFemale(int step, boolean addPeripetie) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);
		if (addPeripetie)
			addPeripetieNegative(part);
		addStation10Heading(part, step);

		part.addParagraph("Back to the old life", 58, "" +
				"The protagonist was unsuccessful and gave up. Her mission failed. " +
				"She has to absorb a great loss. " +
				"She returns to her old life as an empty-handed and beaten loser.\n" +
				"This reveals a plot possibility of how the antagonist may yet be beaten. " +
				"The tables turn. And the protagonist turns round one more time!");
		part.setNextPart(createStation11Negative(step));
		return part;
	}

	/*** Station 11: Climax ****************************************************/

	private void addStation11Heading(GuidancePart part, int step) {
		part.addStationInteraction("this part", 9);
		String structurePointName = getStructureUnitName(step);
		// Bit 0x400 takes precedence over bit 8. When neither is set, no structure heading is
		// added at all, only the station interaction from the line above.
		if ((step & 0x400) != 0) {
			addStructureHeading(part, -1, structurePointName + " 11", 10, 9);
		} else if ((step & 8) != 0) {
			addStructureHeading(part, -1, structurePointName + " 5", 10, 279);
		}
	}

	private void addCommonStation11(GuidancePart part, int step) {
		addStation11Heading(part, step);
		// Bit 0x2000 selects the text written with female pronouns; the else branch holds the male
		// text. Both branches carry the same paragraphs and links in the same order, so an edit to
		// one has to be repeated in the other.
		if ((step & 0x2000) != 0) {
			part.addParagraph("The final tension of the last ordeal", 59, "" +
					"The consequences triggered by the " + fPlotPointName + " 2 create a " +
					"final tension. This is the story’s grand finale, the ultimate bottleneck " +
					"the protagonist has to pass on her way to her want and need, " +
					"the funnel where all characters and storylines converge. " +
					"At this point all energies pool together; this is the point where " +
					"the conflicting parties’ contradicting goals, interests and values clash. " +
					"Everything that has been ");
			// The link splits a sentence. The text pieces before and after it keep their boundary
			// spaces so the words join around the link text.
			part.addLink("set up", "narration-techniques/#PlantingPayOff");
			part.addText(" throughout the story experiences its dramatic pay-off.\n" +
					"The protagonist is being challenged by an existential ordeal – in her " +
					"character, mind and body. Being confronted with her own mortality and " +
					"fragility she feels the meaning and worth of life. Now is the moment " +
					"that counts, where everything crucial is being decided. " +
					"Her awareness and perception are increased.\n" +
					"To make sure the audience’s attention is also increased  ");
			part.addLink("suspense", "tension/#Suspense");
			part.addText(" may be used at this point – i.e. crucial information is being " +
					"withheld from the protagonist. She has to apply her sharpened senses as " +
					"well as her newly accumulated understanding of herself and the world. " +
					"All her previous knowledge and experience have to prove themselves " +
					"in practice.\n" +
					"At this moment the protagonist and antagonist are most alike, " +
					"yet at the same time the crucial difference between them is revealed. " +
					"Watching the collision of values the audience understands for the first time " +
					"in the story which way to act and live is really desirable.\n" +
					"All of the sudden the audience ‘gets’ the theme of the story and its " +
					"underlying truth. This enables the story to grow beyond its mere material, " +
					"i.e. timely, spatially and individually based limitations and " +
					"to refer to a universal truth.\n\n" +
					"The final tension may consist of an interpersonal encounter: a reunion, a public appearance.\n" +
					"Or of a battle: a sport competition, an intellectual showdown, a mortal combat:");
			part.addParagraph("The final ordeal as a battle", 60, "" +
					"The starting shot has been given, the fuse cord has been ignited, " +
					"and the ultimatum has been set. Time and space compress and narrow. " +
					"The protagonist is under immense almost unbearable pressure. " +
					"She has but one option: She’s stuck in a one-way-street, she hit a wall. " +
					"Odds are 30:70 against her. It’s all haywire. Events come thick and fast. " +
					"The protagonist is on a rollercoaster ride. She’s lost her sure-footedness, " +
					"starring into the abyss. It is a battle on all levels and with all means.\n" +
					"The audience needs to be worried about the protagonist. They’re transfixed " +
					"and thrilled by the events. The plot  ");
			part.addLink("escalates", "narration-techniques/#VariationAndEscalation");
			part.addText(" and ");
			part.addLink("turns", "turning-points/#Turning-points");
			part.addText(" around again and again. The antagonist gains the upper hand and " +
					"seems to triumph. But the seemingly conquered is still able to hit back " +
					"one more time, the seemingly captured is able to free herself. " +
					"The final outcome is postponed yet again. " +
					"The showdown is being fully savoured and exploited.");
			part.addParagraph("The final ordeal as interpersonal encounter", 62, "" +
					"The protagonist has to face her counterpart as a person and stand the test. " +
					"Will the two parties reconcile? " +
					"Have both sides learned from their mistakes? " +
					"How do they relate to one another? " +
					"Is the protagonist able to open up and admit her true feelings? " +
					"Is she able to forgive and will she be forgiven? " +
					"Which power will prevail: love, fear, insult or aversion?");
			part.addParagraph("Obligatory Scene", 61, "" +
					"In the obligatory scene the protagonist and antagonist meet. " +
					"It is possible that only now the true antagonist is revealed which has " +
					"been lurking unrecognized in the background so far. " +
					"He may actively reveal himself or be forced to do so " +
					"– because his helpers have failed or because the protagonist was able " +
					"to unmask him. Now the protagonist and antagonist personally " +
					"wage their conflict: as hunter and hunted, as challenger and defender or " +
					"as lovers. Now the full extent of evil is shown: " +
					"The evil in the antagonist reveals itself, his mask falls.");
		} else {
			part.addParagraph("The final tension of the last ordeal", 59, "" +
					"The consequences triggered by the " + fPlotPointName + " 2 create a " +
					"final tension. This is the story’s grand finale, the ultimate bottleneck " +
					"the protagonist has to pass on her way to his want and need, " +
					"the funnel where all characters and storylines converge. " +
					"At this point all energies pool together; this is the point where " +
					"the conflicting parties’ contradicting goals, interests and values clash. " +
					"Everything that has been ");
			part.addLink("set up", "narration-techniques/#PlantingPayOff");
			part.addText(" throughout the story experiences its dramatic pay-off.\n" +
					"The protagonist is being challenged by an existential ordeal – in his " +
					"character, mind and body. Being confronted with his own mortality and " +
					"fragility he feels the meaning and worth of life. Now is the moment " +
					"that counts, where everything crucial is being decided. " +
					"His awareness and perception are increased.\n" +
					"To make sure the audience’s attention is also increased  ");
			part.addLink("suspense", "tension/#Suspense");
			part.addText(" may be used at this point – i.e. crucial information is being " +
					"withheld from the protagonist. He has to apply his sharpened senses as " +
					"well as his newly accumulated understanding of himself and the world. " +
					"All his previous knowledge and experience have to prove themselves " +
					"in practice.\n" +
					"At this moment the protagonist and antagonist are most alike, " +
					"yet at the same time the crucial difference between them is revealed. " +
					"Watching the collision of values the audience understands for the first time " +
					"in the story which way to act and live is really desirable.\n" +
					"All of the sudden the audience ‘gets’ the theme of the story and its " +
					"underlying truth. This enables the story to grow beyond its mere material, " +
					"i.e. timely, spatially and individually based limitations and " +
					"to refer to a universal truth.\n\n" +
					"The final tension may consist of an interpersonal encounter: a reunion, a public appearance.\n" +
					"Or of a battle: a sport competition, an intellectual showdown, a mortal combat:");
			part.addParagraph("The final ordeal as a battle", 60, "" +
					"The starting shot has been given, the fuse cord has been ignited, " +
					"and the ultimatum has been set. Time and space compress and narrow. " +
					"The protagonist is under immense almost unbearable pressure. " +
					"He has but one option: He’s stuck in a one-way-street, he hit a wall. " +
					"Odds are 30:70 against him. It’s all haywire. Events come thick and fast. " +
					"The protagonist is on a rollercoaster ride. He’s lost his sure-footedness, " +
					"starring into the abyss. It is a battle on all levels and with all means.\n" +
					"The audience needs to be worried about the protagonist. They’re transfixed " +
					"and thrilled by the events. The plot  ");
			part.addLink("escalates", "narration-techniques/#VariationAndEscalation");
			part.addText(" and ");
			part.addLink("turns", "turning-points/#Turning-points");
			part.addText(" around again and again. The antagonist gains the upper hand and " +
					"seems to triumph. But the seemingly conquered is still able to hit back " +
					"one more time, the seemingly captured is able to free himself. " +
					"The final outcome is postponed yet again. " +
					"The showdown is being fully savoured and exploited.");
			part.addParagraph("The final ordeal as interpersonal encounter", 62, "" +
					"The protagonist has to face his counterpart as a person and stand the test. " +
					"Will the two parties reconcile? " +
					"Have both sides learned from their mistakes? " +
					"How do they relate to one another? " +
					"Is the protagonist able to open up and admit his true feelings? " +
					"Is he able to forgive and will he be forgiven? " +
					"Which power will prevail: love, fear, insult or aversion?");
			part.addParagraph("Obligatory Scene", 61, "" +
					"In the obligatory scene the protagonist and antagonist meet. " +
					"It is possible that only now the true antagonist is revealed which has " +
					"been lurking unrecognized in the background so far. " +
					"He may actively reveal himself or be forced to do so " +
					"– because his helpers have failed or because the protagonist was able " +
					"to unmask him. Now the protagonist and antagonist personally " +
					"wage their conflict: as hunter and hunted, as challenger and defender or " +
					"as lovers. Now the full extent of evil is shown: " +
					"The evil in the antagonist reveals itself, his mask falls.");
		}
		// This is added after either branch, so the obligatory scene field appears for both
		// pronoun variants.
		addDocumentPropertyTextField(part, "\n\nObligatory Scene: ", 363);
	}

	private void addClimaxChoiceText(GuidancePart part) {
		part.addCheckboxParagraph("Climax", 86, "" +
				"The final tension of the story culminates in the climax. " +
				"It can either confirm or turn the result of the second " + fPlotPointName + ". " +
				"Therefore the climax constitutes the moment when the outcome of the storyline " +
				"will be decided.");
	}

	private void addClimaxChoice(GuidancePart part, GuidancePart.Option[] options) {
		// The order matters. The checkbox paragraph is closed before the "The climax" sentence
		// starts, the choice is inserted mid-sentence, and the caller appends " for the
		// protagonist." after this returns.
		addClimaxChoiceText(part);
		part.endParagraph();
		// Leading newlines separate the choice sentence from the paragraph just ended.
		part.addText("\n\nThe <b>climax</b> ");
		part.insertChoice(27);
		for (GuidancePart.Option option : options)
			part.addOption(option);
	}

	private GuidancePart createStation11Negative(final int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addCommonStation11(part, step);

		// Only "leads to the high point" reverses the negative result. "Low point" and "no change"
		// both confirm it and lead to the same continued part.
		addClimaxChoice(part,
			new GuidancePart.Option[] {
				new GuidancePart.Option("leads to the high point") {
					@Override
					public GuidancePart createNextPart() {
						// step is final so the anonymous options can capture it. The next part is
						// only built when createNextPart is called, unlike the eager station 11
						// inside station 10.
						return createStation11NegativeToPositive(step);
					}
				},
				new GuidancePart.Option("leads to the low point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinued(step);
					}						
				},
				new GuidancePart.Option("is no change") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinued(step);
					}						
				},
				new GuidancePart.Option("is non-existent") {
					@Override
					public GuidancePart createNextPart() {
						// Setting bit 0x4000000 marks the climax as non-existent. The continued
						// part then still confirms the second plot point but skips the climax
						// turning-point outline.
						return createStation11NegativeContinued(step | 0x4000000);
					}						
				},
			} );
		part.addText(" for the protagonist.");
		return part;
	}

	private GuidancePart createStation11Positive(final int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addCommonStation11(part, step);

		// Mirror of the negative case: "high point" and "no change" confirm the positive result,
		// and only "low point" reverses it.
		addClimaxChoice(part,
			new GuidancePart.Option[] {
				new GuidancePart.Option("leads to the high point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinued(step);
					}						
				},
				new GuidancePart.Option("leads to the low point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveToNegative(step);
					}
				},
				new GuidancePart.Option("is no change") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinued(step);
					}						
				},
				new GuidancePart.Option("is non-existent") {
					@Override
					public GuidancePart createNextPart() {
						// As in the negative climax, bit 0x4000000 is added so the continued part
						// can tell a missing climax from an unchanged one.
						return createStation11PositiveContinued(step | 0x4000000);
					}						
				},
			} );
		part.addText(" for the protagonist.");
		return part;
	}

	private void addPlotPointTwoReversed(GuidancePart part) {
		part.addText(" The second plot point’s result is turned around by the climax.");
	}

	private void addPlotPointTwoPeripetiePositive(GuidancePart part, int step) {
		// The open paragraph is ended first, so the reversal paragraph does not run on from the
		// confirming or reversing sentence added before it.
		part.endParagraph();
		part.addParagraph("Reversal into Fortune / Peripetia", 84, "" +
				"The events flip over, the protagonist is on an emotional roller coaster. " +
				"Through the climax the plot is suddenly reversed into its opposite: " +
				"Just a moment ago everything seemed lost, " +
				"suddenly it’s more than fine.");
	}

	private void addPlotPointTwoPeripetieNegative(GuidancePart part, int step) {
		// Same as the positive reversal: close the running paragraph before adding a new one.
		part.endParagraph();
		part.addParagraph("Reversal into Doom / Peripetia", 84, "" +
				"The events flip over, the protagonist is on an emotional roller coaster. " +
				"Through the climax the plot is suddenly reversed into its opposite: " +
				"Just a moment ago everything was going fine, " +
				"suddenly all is lost.");
	}

	private void addPlotPointTwoConfirmed(GuidancePart part) {
		part.addText(" The second plot point is confirmed by the climax.");
	}

	private GuidancePart createStation11NegativeToPositive(final int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		// The reversal sentence comes first, then the climax outline, but only while bit 0x4000000
		// is clear, and then the reversal paragraph.
		addPlotPointTwoReversed(part);
		if ((step & 0x4000000) == 0)
			addTurningPointOutline(part, 6, "Climax");
		addPlotPointTwoPeripetiePositive(part, step);

		// The same 0x2000 bit that picks the female text in addCommonStation11 picks the
		// revelation wording here.
		if ((step & 0x2000) != 0) {
			part.addParagraph("Revelation", 63, "" +
					"This turn for the better means sudden, spectacular and profound disclosures " +
					"for the audience and revelations for the protagonist: " +
					"her credo / want, which has defined him throughout the story, is shaken.");
		} else {
			part.addParagraph("Revelation", 63, "" +
					"This turn for the better means sudden, spectacular and profound disclosures " +
					"for the audience and revelations for the protagonist: " +
					"his credo / want, which has defined him throughout the story, is shaken.");
		}
		// The two learning variants differ only in bit 0x200000. Both are built before the choice
		// is shown, and the variant with the bit set is passed first.
		addStation11LearningChoice(part, step,
				createStation11LearnNegativeToPositive(step | 0x200000),
				createStation11LearnNegativeToPositive(step));
		return part;
	}

	private GuidancePart createStation11NegativeContinued(int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		// A confirmed result adds no reversal paragraph, only the confirming sentence and, when
		// the climax exists, its outline.
		addPlotPointTwoConfirmed(part);
		if ((step & 0x4000000) == 0)
			addTurningPointOutline(part, 6, "Climax");
		// As for the reversal path, both learning variants are built up front, with the 0x200000
		// variant passed first.
		addStation11LearningChoice(part, step,
				createStation11LearnContinuedNegative(step | 0x200000),
				createStation11LearnContinuedNegative(step));
		return part;
	}
}
