package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * English text for the main-plot guidance tree. Each male method has a female twin that differs
 * only in pronouns, so a wording change in one must be repeated in the other. Each //$NON-NLS-n$
 * marker covers the nth string literal on its line, so a literal added to a line needs its own
 * marker.
 */
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {

	/**
	 * The order is text, then the wound link, then text, then the need field. The link sits
	 * mid-sentence, so the text on either side of it must keep its leading space and trailing
	 * punctuation.
	 */
	private void addRefusalContinuedNeedFemale(GuidancePart aGuidancePart) {
		aGuidancePart.addText(" Something essential is missing in her life: It’s not something her body is missing, but her soul; something unsubstantial or something that cannot be physically measured. It is a lack of love, dignity, recognition, trust, independence, attention. This deficit is fundamental. It has existed for a long time; it has been there before the beginning of the story, maybe it has something to do with her "); //$NON-NLS-1$
		aGuidancePart.addLink("wound", "characters/#Wound"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(". It shapes the character. Even when it is ignored, hidden or supressed, it is still deeply burried within. From this denial derives a quiet longing. Therefore the need represents the inner drive of the character, her real motivation, but also the reasons for her failure. Her unconscious, need-driven action doesn’t just make her the victim of circumstances, but also the contravener: because of her own yet unrealised mental problems she hurts other people. That is why the ‘need’ makes characters three-dimensional and human."); //$NON-NLS-1$
		addNeedField(aGuidancePart, "The need of the main character is"); //$NON-NLS-1$
	}

	/**
	 * Shared opening of plot point 1 for both genders. The station interaction is added before any
	 * heading, so it appears first in the part.
	 */
	private void addCommonTurningPoint1(final GuidancePart aGuidancePart, final int aFlags) {
		aGuidancePart.addStationInteraction("this part", 2); //$NON-NLS-1$
		final String structureUnitName = getStructureUnitName(aFlags);
		// The masks are tested in this order and the first match wins, so at most one heading is
		// added. If none of the tested bits is set, no heading appears.
		if ((aFlags & 0x380) != 0)
			addStructureHeading(aGuidancePart, -1, structureUnitName + " 3", //$NON-NLS-1$
					3, 9);
		else if ((aFlags & 0x200) != 0)
			addStructureHeading(aGuidancePart, -1, structureUnitName + " 4", //$NON-NLS-1$
					3, 9);
		else if ((aFlags & 0x400) != 0)
			addStructureHeading(aGuidancePart, -1, structureUnitName + " 4", //$NON-NLS-1$
					3, 9);
	}

	/**
	 * Call order is display order: the shared opening, the plot-point paragraph with its link, the
	 * checkbox paragraph, then the turning-point outline.
	 */
	private void addCommonTurningPoint1Male(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Plot-point 1", 40, "Something happens that meets the "); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addLink("implication", "narration-techniques/#PlantingPayOff"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(" placed within the impulse. At first the far reaching consequences of this incident may not be fully clear to the protagonist and he believes to have overcome the worst. But in reality the incident is incisive: unsuspected, outrageous or merciless. It will affect the further development of the storyline and dominate the entire second act.\n"); //$NON-NLS-1$
		aGuidancePart.addCheckboxParagraph(fPlotPointName + " 1", 94, "The " + fPlotPointName + " 1 stirs the storyline into a positive (ascending) or a negative (descending) course of events. Ideally it embodies the protagonist’s best- or worst-caste scenario according to his exposition."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addTurningPointOutline(aGuidancePart, 1, fPlotPointName + " 1"); //$NON-NLS-1$
	}

	/**
	 * The sentence "moves the protagonist ... his want." is split around the choice. The text
	 * before insertChoice and the text after the options must read as one sentence with either
	 * option in the middle.
	 */
	private GuidancePart createTurningPoint1PositiveMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Male(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(25);
		// The follow-up part is built only when createNextPart runs, not when the option is added.
		// It receives aFlags unchanged.
		latePart.addOption(new GuidancePart.Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveMale(aFlags);
			}
		});
		latePart.addOption(new GuidancePart.Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositiveNegativeMale(aFlags);
			}
		});
		latePart.addText(" his want."); //$NON-NLS-1$
		return latePart;
	}

	/**
	 * This matches the positive variant, except that both options lead to the Negative*
	 * follow-ups.
	 */
	private GuidancePart createTurningPoint1NegativeMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Male(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(25);
		latePart.addOption(new GuidancePart.Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativePositiveMale(aFlags);
			}
		});
		latePart.addOption(new GuidancePart.Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeMale(aFlags);
			}
		});
		latePart.addText(" his want."); //$NON-NLS-1$
		return latePart;
	}

	/**
	 * The neutral case has no follow-ups of its own. "closer to" reuses the positive-positive path
	 * and "further away from" reuses the negative-negative path.
	 */
	private GuidancePart createTurningPoint1NeutralMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Male(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(25);
		latePart.addOption(new GuidancePart.Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveMale(aFlags);
			}
		});
		latePart.addOption(new GuidancePart.Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeMale(aFlags);
			}
		});
		latePart.addText(" his want."); //$NON-NLS-1$
		return latePart;
	}

	/**
	 * Female twin of addCommonTurningPoint1Male; keep the two in step.
	 */
	private void addCommonTurningPoint1Female(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Plot-point 1", 40, "Something happens that meets the "); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addLink("implication", "narration-techniques/#PlantingPayOff"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(" placed within the impulse. At first the far reaching consequences of this incident may not be fully clear to the protagonist and she believes to have overcome the worst. But in reality the incident is incisive: unsuspected, outrageous or merciless. It will affect the further development of the storyline and dominate the entire second act.\n"); //$NON-NLS-1$
		aGuidancePart.addCheckboxParagraph(fPlotPointName + " 1", 94, "The " + fPlotPointName + " 1 stirs the storyline into a positive (ascending) or a negative (descending) course of events. Ideally it embodies the protagonist’s best- or worst-caste scenario according to her exposition."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addTurningPointOutline(aGuidancePart, 1, fPlotPointName + " 1"); //$NON-NLS-1$
	}

	private GuidancePart createTurningPoint1PositiveFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Female(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(25);
		latePart.addOption(new GuidancePart.Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveFemale(aFlags);
			}
		});
		latePart.addOption(new GuidancePart.Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositiveNegativeFemale(aFlags);
			}
		});
		latePart.addText(" her want."); //$NON-NLS-1$
		return latePart;
	}

	private GuidancePart createTurningPoint1NegativeFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Female(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(25);
		latePart.addOption(new GuidancePart.Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativePositiveFemale(aFlags);
			}
		});
		latePart.addOption(new GuidancePart.Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeFemale(aFlags);
			}
		});
		latePart.addText(" her want."); //$NON-NLS-1$
		return latePart;
	}

	/**
	 * Like the male neutral case, this reuses the positive-positive and negative-negative female
	 * paths.
	 */
	private GuidancePart createTurningPoint1NeutralFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Female(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(25);
		latePart.addOption(new GuidancePart.Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveFemale(aFlags);
			}
		});
		latePart.addOption(new GuidancePart.Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeFemale(aFlags);
			}
		});
		latePart.addText(" her want."); //$NON-NLS-1$
		return latePart;
	}

	/**
	 * Only the second half of these names affects content. "closer to" always yields the
	 * continued-positive text and "further away from" the continued-negative text, whatever the
	 * plot point's direction. PositivePositive and NegativePositive therefore build identical
	 * parts.
	 */
	private GuidancePart createTurningPoint1PositivePositiveMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1ContinuedPositiveMale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createTurningPoint1PositiveNegativeMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1ContinuedNegativeMale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createTurningPoint1NegativePositiveMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1ContinuedPositiveMale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createTurningPoint1NegativeNegativeMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1ContinuedNegativeMale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createTurningPoint1PositivePositiveFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1ContinuedPositiveFemale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createTurningPoint1PositiveNegativeFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1ContinuedNegativeFemale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createTurningPoint1NegativePositiveFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1ContinuedPositiveFemale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createTurningPoint1NegativeNegativeFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1ContinuedNegativeFemale(latePart, aFlags);
		return latePart;
	}

	/**
	 * The last bullet has no trailing newline, so callers should not expect a line break after it.
	 */
	private void addCommonFurtherQuestionsMale(final GuidancePart aGuidancePart) {
		aGuidancePart.addBullet("Where does the "); //$NON-NLS-1$
		aGuidancePart.addLink("tension", "tension/#Tension"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(" come from?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("How does it continue? What happens to the protagonist? Is he able to reach his goal?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("Who or what is in his way? And why?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does the audience hope will happen?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does the audience fear will happen?"); //$NON-NLS-1$
	}

	/**
	 * Continuation after the protagonist moves further from his want. The stakes paragraph appears
	 * when either bit of 0x60000 is set. 0x20000 selects "un-satisfied", otherwise the text says
	 * "unhappy". For example, aFlags 0x40000 gives "unhappy" and 0x60000 gives "un-satisfied".
	 */
	private void addCommonTurningPoint1ContinuedNegativeMale(GuidancePart aGuidancePart, final int aFlags) {
		// Stakes
		if ((aFlags & 0x60000) != 0)
			aGuidancePart.addCheckboxParagraph("Not established stakes", 43, "There is no discrepancy between the main-character’s habitual life and the first plot point: the negative turn’s effect is diminished because the protagonist has nothing at stake. Since he’s been  " + ((aFlags & 0x20000) != 0 ? "un-satisfied" : "unhappy") + " with this life before, he’s got nothing to fight for. Had his life been satisfactory, on the other hand, had he been successful, liked and loved, all of this would be at stake and he would be afraid to lose it all."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Problem/Target
		aGuidancePart.addParagraph("Problem", 44, "Now the protagonist can no longer ignore what’s going on: He has a problem. He needs to react to the inciting incident, he needs to get active. He needs to overcome his reluctance. His ambition is defined ex negativo: He needs to eliminate the disturbance caused by the inciting incident to re-instate the original state from the beginning of the story to be able to live in peace again. He needs to:\n"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addBullet("escape in order to remain undiscovered.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("fight back for his survival, his honour and dignity.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("re-install justice, revenge suffered harm, and catch the villain.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("prevent a catastrophe, repair a fatal mistake.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("free himself from entrapment.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("rescue other human life.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("discover the truth.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("defend values."); //$NON-NLS-1$
		addCommonTurningPoint1WantNeedMale(aGuidancePart);
		// Accordance
		aGuidancePart.endParagraph();
		aGuidancePart.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		// Same split-sentence pattern as plot point 1: text before the choice, two options, then "
		// each other." after it.
		aGuidancePart.insertChoice(153);
		aGuidancePart.addOption(new GuidancePart.Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchNegativeMale(aFlags);
			}
		});
		aGuidancePart.addOption(new GuidancePart.Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictNegativeMale(aFlags);
			}
		});
		aGuidancePart.addText(" each other."); //$NON-NLS-1$
	}

	/**
	 * Used by both directions; the caller settles the direction by which further-questions method
	 * it adds afterwards.
	 */
	private void addWantNeedMatchMale(final GuidancePart aGuidancePart) {
		// Accordance
		aGuidancePart.addParagraph("Accordance of ‘want’ and ‘need’", 154, "The protagonist pursuits his goal which is strictly in accordance with his inner needs: His ‘want’ – e.g. to win a race – is also his deepest wish and therewith from the outset in accordance with his ‘need’ – e.g. the longing for approval and appreciation. Since the protagonist already has an idea of his ‘need’ his character has only limited possibilities for growth."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addWantNeedMatchFemale(final GuidancePart aGuidancePart) {
		// Accordance
		aGuidancePart.addParagraph("Accordance of ‘want’ and ‘need’", 154, "The protagonist pursuits her goal which is strictly in accordance with her inner needs: Her ‘want’ – e.g. to win a race – is also her deepest wish and therewith from the outset in accordance with her ‘need’ – e.g. the longing for approval and appreciation. Since the protagonist already has an idea of her ‘need’ her character has only limited possibilities for growth."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addWantNeedConflictMale(final GuidancePart aGuidancePart) {
		// Conflict
		aGuidancePart.addParagraph("Contradiction of ‘want’ and ‘need’", 155, "The bigger the discrepancy between ‘want’ and ‘need’ the more the protagonist’s not at peace with himself. When, for example, his ‘want’ is to fulfil his father’s expectation, but his ‘need’ is self-discovery, his ‘want’ will reveal itself as the wrong means to achieve happiness. This will create the dramatic dilemma for the protagonist that he has to make a decision: He needs to choose one over the other – because he can’t have or achieve both."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addWantNeedConflictFemale(final GuidancePart aGuidancePart) {
		// Conflict
		aGuidancePart.addParagraph("Contradiction of ‘want’ and ‘need’", 155, "The bigger the discrepancy between ‘want’ and ‘need’ the more the protagonist’s not at peace with herself. When, for example, her ‘want’ is to fulfil her father’s expectation, but her ‘need’ is self-discovery, her ‘want’ will reveal itself as the wrong means to achieve happiness. This will create the dramatic dilemma for the protagonist that she has to make a decision: She needs to choose one over the other – because she can’t have or achieve both."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * A matching want and need sets bit 0x1000 before the flags go on, so everything downstream,
	 * including the second act, sees the changed value.
	 */
	private GuidancePart createWantNeedMatchNegativeMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchMale(latePart);
		addFurtherQuestionsNegativeMale(latePart, aFlags | 0x1000);
		return latePart;
	}

	private GuidancePart createWantNeedMatchPositiveMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchMale(latePart);
		addFurtherQuestionsPositiveMale(latePart, aFlags | 0x1000);
		return latePart;
	}

	/**
	 * Contradict path: aFlags is passed on as received, so bit 0x1000 stays as the caller had it.
	 */
	private GuidancePart createWantNeedConflictNegativeMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictMale(latePart);
		addFurtherQuestionsNegativeMale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createWantNeedConflictPositiveMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictMale(latePart);
		addFurtherQuestionsPositiveMale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createWantNeedMatchNegativeFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchFemale(latePart);
		addFurtherQuestionsNegativeFemale(latePart, aFlags | 0x1000);
		return latePart;
	}

	private GuidancePart createWantNeedMatchPositiveFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchFemale(latePart);
		addFurtherQuestionsPositiveFemale(latePart, aFlags | 0x1000);
		return latePart;
	}

	private GuidancePart createWantNeedConflictNegativeFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictFemale(latePart);
		addFurtherQuestionsNegativeFemale(latePart, aFlags);
		return latePart;
	}

	private GuidancePart createWantNeedConflictPositiveFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictFemale(latePart);
		addFurtherQuestionsPositiveFemale(latePart, aFlags);
		return latePart;
	}

	/**
	 * Order: conflict text, then the questions, then the link to the second act. Unlike the
	 * options, the second-act part is created right here, as soon as this part is built.
	 */
	private void addFurtherQuestionsNegativeMale(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1Conflict(aGuidancePart, aFlags);
		// No body text is passed; the bullets below form the paragraph's content.
		aGuidancePart.addParagraph("Further Questions", 50, null); //$NON-NLS-1$
		aGuidancePart.addBullet("What is at stake? What does the protagonist have to lose?\n"); //$NON-NLS-1$
		addCommonFurtherQuestionsMale(aGuidancePart);
		aGuidancePart.setNextPart(createSecondActNegativeMale(aFlags));
	}

	/**
	 * Positive twin: it asks what is gained and risked instead of what is lost, and continues into
	 * the positive second act.
	 */
	private void addFurtherQuestionsPositiveMale(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1Conflict(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Further Questions", 50, null); //$NON-NLS-1$
		aGuidancePart.addBullet("What is at stake? What does the protagonist have to gain?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does he risk?\n"); //$NON-NLS-1$
		addCommonFurtherQuestionsMale(aGuidancePart);
		aGuidancePart.setNextPart(createSecondActPositiveMale(aFlags));
	}

	private void addFurtherQuestionsNegativeFemale(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1Conflict(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Further Questions", 50, null); //$NON-NLS-1$
		aGuidancePart.addBullet("What is at stake? What does the protagonist have to lose?\n"); //$NON-NLS-1$
		addCommonFurtherQuestionsFemale(aGuidancePart);
		aGuidancePart.setNextPart(createSecondActNegativeFemale(aFlags));
	}

	private void addFurtherQuestionsPositiveFemale(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1Conflict(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Further Questions", 50, null); //$NON-NLS-1$
		aGuidancePart.addBullet("What is at stake? What does the protagonist have to gain?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does she risk?\n"); //$NON-NLS-1$
		addCommonFurtherQuestionsFemale(aGuidancePart);
		aGuidancePart.setNextPart(createSecondActPositiveFemale(aFlags));
	}

	/**
	 * Continuation after the protagonist moves closer to his want. The paragraph appears when
	 * either bit of 0x14000 is set. 0x10000 selects "satisfied", otherwise the text says "happy".
	 * For example, 0x4000 alone gives "happy".
	 */
	private void addCommonTurningPoint1ContinuedPositiveMale(final GuidancePart aGuidancePart, final int aFlags) {
		// Stakes
		if ((aFlags & 0x14000) != 0)
			aGuidancePart.addCheckboxParagraph("No established discrepancy", 159, "There is no discrepancy between the main-character’s habitual life and the first plot point: The positive event does not really constitute a turn in the protagonist’s life, as he’s already been " + ((aFlags & 0x10000) != 0 ? "satisfied" : "happy") + " before. Had her life been unsatisfied before, had she been unsuccessful, un-liked and unloved, the plot point’s effect would have been much more severe."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Motivation
		aGuidancePart.addParagraph("Motivation", 45, "Is it really worth it for the protagonist to accept the challenge? The reason may be a tempting prospect of adventure, freedom, career, power, money, fame, sex or love. What is the protagonist’s motivation to accept the offer?"); //$NON-NLS-1$ //$NON-NLS-2$
		// The field comes right after the Motivation paragraph, so the answer follows the question
		// it belongs to.
		addDocumentPropertyTextField(aGuidancePart, "\n\nMotivation: ", 358); //$NON-NLS-1$
		addCommonTurningPoint1WantNeedMale(aGuidancePart);
		// Accordance
		aGuidancePart.endParagraph();
		aGuidancePart.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		// The choice and its two options follow the closed paragraph, mirroring the negative
		// continuation, but they lead to the Positive want/need parts.
		aGuidancePart.insertChoice(153);
		aGuidancePart.addOption(new GuidancePart.Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchPositiveMale(aFlags);
			}
		});
		aGuidancePart.addOption(new GuidancePart.Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictPositiveMale(aFlags);
			}
		});
		aGuidancePart.addText(" each other."); //$NON-NLS-1$
	}

	/**
	 * Female twin of addCommonFurtherQuestionsMale. As in the male version, the last bullet has no
	 * trailing newline.
	 */
	private void addCommonFurtherQuestionsFemale(final GuidancePart aGuidancePart) {
		aGuidancePart.addBullet("Where does the "); //$NON-NLS-1$
		aGuidancePart.addLink("tension", "tension/#Tension"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(" come from?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("How does it continue? What happens to the protagonist? Is she able to reach her goal?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("Who or what is in her way? And why?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does the audience hope will happen?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does the audience fear will happen?"); //$NON-NLS-1$
	}

}
