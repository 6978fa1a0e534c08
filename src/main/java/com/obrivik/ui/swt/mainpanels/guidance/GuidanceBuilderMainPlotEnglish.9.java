package com.obrivik.ui.swt.mainpanels.guidance;

class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {

	/**
	 * Station 11 for an arc that turns from positive to negative. It adds the reversed plot point
	 * two, the optional climax outline, the negative peripeteia and the revelation, then the
	 * learning choice. Both answers lead to the positive-to-negative finalize part and on to the
	 * negative station 12.
	 */
	private GuidancePart createStation11PositiveToNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoReversed(part);
		// When bit 0x04000000 is set, the climax turning-point outline is left out; everything
		// else in the part is the same.
		if ((flags & 0x04000000) == 0) {
			addTurningPointOutline(part, 6, "Climax");
		}
		addPlotPointTwoPeripetieNegative(part, flags);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Revelation", 63, "This fatal turn means sudden, spectacular and profound disclosures for the audience and revelations for the protagonist: her credo / want, which has defined him throughout the story, is shaken.");
		}
		else {
			part.addParagraph("Revelation", 63, "This fatal turn means sudden, spectacular and profound disclosures for the audience and revelations for the protagonist: his credo / want, which has defined him throughout the story, is shaken.");
		}
		// The "able" branch is built with bit 0x00200000 forced on, while the "unable" branch
		// keeps the caller's flags. So the unable path only gives the incapable text if that bit
		// is clear on entry.
		addStation11LearningChoice(part, flags, createStation11LearnPositiveToNegative(flags | 0x00200000), createStation11LearnPositiveToNegative(flags));
		return part;
	}

	/**
	 * Station 11 when plot point two confirms a positive course. Unlike the reversed variant, no
	 * peripeteia or revelation paragraph comes before the choice.
	 */
	private GuidancePart createStation11PositiveContinued(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoConfirmed(part);
		if ((flags & 0x04000000) == 0) {
			addTurningPointOutline(part, 6, "Climax");
		}
		// Same pairing as the reversed variant: bit 0x00200000 is on for "able" and left as passed
		// in for "unable".
		addStation11LearningChoice(part, flags, createStation11LearnContinuedPositive(flags | 0x00200000), createStation11LearnContinuedPositive(flags));
		return part;
	}

	/**
	 * Builds the inline "able / unable" choice that ends the first station 11 part. Both follow-up
	 * parts arrive already built, so the full chain through station 12 exists for both answers
	 * before the user picks one. Each option always returns that same instance.
	 */
	private void addStation11LearningChoice(GuidancePart part, int flags, final GuidancePart capablePart, final GuidancePart incapablePart) {
		// Closes the preceding paragraph so the choice sentence starts as free text and does not
		// continue the last paragraph's body.
		part.endParagraph();
		part.addText("\n\nThe protagonist is ");
		// The choice sits mid-sentence: the opening words go first, then the options, then the
		// closing words. Reordering these calls would break the sentence.
		part.insertChoice(23);
		part.addOption(new GuidancePart.Option("able") {
			@Override
			public GuidancePart createNextPart() {
				return capablePart;
			}
		});
		part.addOption(new GuidancePart.Option("unable") {
			@Override
			public GuidancePart createNextPart() {
				return incapablePart;
			}
		});
		// bit 0x2000 selects the female wording
		if ((flags & 0x2000) != 0) {
			part.addText(" to learn from her experience.");
		}
		else {
			part.addText(" to learn from his experience.");
		}
	}

	/**
	 * Shared by all four learning parts when the protagonist is able to learn; the two branches
	 * differ only in pronouns.
	 */
	private void addCommonCapable(GuidancePart part, int flags) {
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Self-awareness ability", 64, "The protagonist is shaken by the harshness of her ordeal. She’s at the peak of her awareness and perception. The audience can see that she’s going through a substantial thought process. At this moment the protagonist experiences a fundamental revelation about life as well as herself: now she knows what her real need is and she’s able to stand by it. She faces her true self, even if her true self is vulnerable and not without faults. She tears down the mask she’s been living with. This doesn’t happen passively or lightly. On the contrary – it is the most difficult and courageous act the protagonist has performed throughout the entire story because she has faced her own ");
			// The paragraph text ends mid-sentence, so the link and the following addText must
			// come right after it to finish the sentence.
			part.addLink("shadow", "archetypes-mythic-elements/#Shadow");
			part.addText(". At the moment of the protagonist’s self-awareness the antagonist might also experience some form of self-realisation: the former opponents mutually reach a point of understanding and regret their mistakes. Both have learned from their mistakes as well as from each other – each in her own ways; each with her own consequences.");
		}
		else {
			part.addParagraph("Self-awareness ability", 64, "The protagonist is shaken by the harshness of his ordeal. He’s at the peak of his awareness and perception. The audience can see that he’s going through a substantial thought process. At this moment the protagonist experiences a fundamental revelation about life as well as himself: now he knows what his real need is and he’s able to stand by it. He faces his true self, even if his true self is vulnerable and not without faults. He tears down the mask he’s been living with. This doesn’t happen passively or lightly. On the contrary – it is the most difficult and courageous act the protagonist has performed throughout the entire story because he has faced his own ");
			part.addLink("shadow", "archetypes-mythic-elements/#Shadow");
			part.addText(". At the moment of the protagonist’s self-awareness the antagonist might also experience some form of self-realisation: the former opponents mutually reach a point of understanding and regret their mistakes. Both have learned from their mistakes as well as from each other – each in his own ways; each with his own consequences.");
		}
		// Text field bound to document property 364. It is added after the gendered text so it
		// always follows the paragraph.
		addDocumentPropertyTextField(part, "\n\nSelf-awareness: ", 364);
	}

	/**
	 * Learning part for a negative arc that stays negative. Bit 0x00200000 picks capable or
	 * incapable text, and the next part is the same either way.
	 */
	private GuidancePart createStation11LearnContinuedNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x00200000) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapableNegative(part, flags);
		}
		part.setNextPart(createStation11FinalizeContinuedNegative(flags));
		return part;
	}

	/**
	 * As above for a positive-to-negative arc; the incapable text is the negative-ending variant.
	 */
	private GuidancePart createStation11LearnPositiveToNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x00200000) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapableNegative(part, flags);
		}
		part.setNextPart(createStation11FinalizePositiveToNegative(flags));
		return part;
	}

	/**
	 * Learning part for a positive arc that stays positive; the incapable text is the
	 * positive-ending variant.
	 */
	private GuidancePart createStation11LearnContinuedPositive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x00200000) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapablePositive(part, flags);
		}
		part.setNextPart(createStation11FinalizeContinuedPositive(flags));
		return part;
	}

	/**
	 * Learning part for a negative-to-positive arc; the incapable text is the positive-ending
	 * variant.
	 */
	private GuidancePart createStation11LearnNegativeToPositive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x00200000) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapablePositive(part, flags);
		}
		part.setNextPart(createStation11FinalizeNegativeToPositive(flags));
		return part;
	}

	/**
	 * Used only on the unable path. Each checkbox paragraph appears only when its flag bit (0x800
	 * or 0x00080000) is set; its text states that this earlier setting implies the protagonist can
	 * learn. With neither bit set nothing is added.
	 */
	private void addIncapableWarnings(GuidancePart part, int flags) {
		if ((flags & 0x2000) != 0) {
			if ((flags & 0x00000800) != 0) {
				part.addCheckboxParagraph("Character predisposition as heroine", 87, "When the protagonist has been set up as a heroine, this implies that she’s able to develop personally.");
			}
			if ((flags & 0x00080000) != 0) {
				part.addCheckboxParagraph("Realizing the Need", 177, "If the protagonist is able to realise her true Need, it also means that she’s able to learn from her experience.");
			}
		}
		else {
			if ((flags & 0x00000800) != 0) {
				part.addCheckboxParagraph("Character predisposition as hero", 87, "When the protagonist has been set up as a heroine, this implies that he’s able to develop personally.");
			}
			if ((flags & 0x00080000) != 0) {
				part.addCheckboxParagraph("Realizing the Need", 177, "If the protagonist is able to realise his true Need, it also means that he’s able to learn from his experience.");
			}
		}
	}

	/**
	 * Incapable text for arcs that end negatively. The warnings are added first so they appear
	 * above the paragraph.
	 */
	private void addCommonIncapableNegative(GuidancePart part, int flags) {
		addIncapableWarnings(part, flags);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Self-awareness inability", 65, "The undergone events have not let the protagonist to the point of self-reflection. She didn’t learn anything. Maybe she’s not yet intellectually ready. Or her overbearing fears hinder her. Or her past experiences have made her even more cynical, self-centred, ruthless, naïve or fatuous. In this case the self-awareness of the protagonist’s true character is often passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe protagonist’s inability to self-reflect is an expression of her inability to grow as a person. This often leads to her death during or shortly after her final ordeal: be it because of a severe injury, an accident, murder or suicide.");
		}
		else {
			part.addParagraph("Self-awareness inability", 65, "The undergone events have not let the protagonist to the point of self-reflection. He didn’t learn anything. Maybe he’s not yet intellectually ready. Or his overbearing fears hinder him. Or his past experiences have made him even more cynical, self-centred, ruthless, naïve or fatuous. In this case the self-awareness of the protagonist’s true character is often passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe protagonist’s inability to self-reflect is an expression of his inability to grow as a person. This often leads to his death during or shortly after his final ordeal: be it because of a severe injury, an accident, murder or suicide.");
		}
	}

	/**
	 * Incapable text for arcs that end positively. It presents the happy end as soured instead of
	 * the protagonist's death.
	 */
	private void addCommonIncapablePositive(GuidancePart part, int flags) {
		addIncapableWarnings(part, flags);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Self-awareness inability", 65, "The undergone events have not let the protagonist to the point of self-reflection. She didn’t learn anything, hasn't changed for the better. Maybe she’s not yet intellectually ready. Or her overbearing fears hinder her. Or her past experiences have made her even more cynical, self-centred, ruthless, naïve or fatuous. Then her character development is negative: To achieve her want she has been acting immorally or has even used the same methods as the antagonist – and therewith sold her soul. When the protagonist isn’t able or doesn’t allow self-reflection it will be passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe happy end will be marred by the lack of the protagonist’s self-awareness and will get either an unintentional stale or an intentional immoral aftertaste.");
		}
		else {
			part.addParagraph("Self-awareness inability", 65, "The undergone events have not let the protagonist to the point of self-reflection. He didn’t learn anything, hasn't changed for the better. Maybe he’s not yet intellectually ready. Or his overbearing fears hinder him. Or his past experiences have made him even more cynical, self-centred, ruthless, naïve or fatuous. Then his character development is negative: To achieve his want he has been acting immorally or has even used the same methods as the antagonist – and therewith sold his soul. When the protagonist isn’t able or doesn’t allow self-reflection it will be passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe happy end will be marred by the lack of the protagonist’s self-awareness and will get either an unintentional stale or an intentional immoral aftertaste.");
		}
	}

	/**
	 * Added by every finalize part, whether or not the protagonist was able to learn.
	 */
	private void addSubplotsParagraph(GuidancePart part) {
		part.addParagraph("Sub-Storylines", 92, "At this point all sub-storylines should have been brought to a close or merged into the main storyline.");
	}

	private void addCommonChange(GuidancePart part, int flags) {
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Transformation", 68, "Only by having undergone the final ordeal, (intellectual) self-awareness and (emotional) catharsis has the protagonist become credible and authentic. She has internalised the lesson now and has a new understanding of the world. She has become someone else and has fundamentally changed. Her character, her charisma as well as her body have developed and grown.\nTo confirm this transformation the protagonist puts her awareness into practice. She does something that nobody would have thought her capable of before. This action constitutes a new quality in her life. It is the factual proof of the seriousness of her new attitude.");
		}
		else {
			part.addParagraph("Transformation", 68, "Only by having undergone the final ordeal, (intellectual) self-awareness and (emotional) catharsis has the protagonist become credible and authentic. He has internalised the lesson now and has a new understanding of the world. He has become someone else and has fundamentally changed. His character, his charisma as well as his body have developed and grown.\nTo confirm this transformation the protagonist puts his awareness into practice. He does something that nobody would have thought him capable of before. This action constitutes a new quality in his life. It is the factual proof of the seriousness of his new attitude.");
		}
		// Bound to document property 365. It is reached only through the two positive-ending
		// catharsis methods.
		addDocumentPropertyTextField(part, "\n\nTransformation: ", 365);
	}

	/**
	 * Catharsis for a negative-to-positive arc, followed by the transformation paragraph.
	 */
	private void addCatharsisNegativeToPositive(GuidancePart part, int flags) {
		// addParagraph opens the heading with the first fragment, and the addLink and addText
		// calls continue the same paragraph. Their order is the reading order.
		part.addParagraph("Catharsis", 66, "The catharsis constitutes the moment of greatest ");
		part.addLink("emotion", "emotion-2");
		if ((flags & 0x2000) != 0) {
			part.addText(". It is the physical reaction to the climax’ positive turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of her jubilant, joyous and relieved feelings she experiences redemption and healing. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", 67, "Having learned the truth the protagonist has become stronger. A weight is taken off the protagonist’s mind. Her opponent gets the punishment he deserves.");
		}
		else {
			part.addText(". It is the physical reaction to the climax’ positive turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of his jubilant, joyous and relieved feelings he experiences redemption and healing. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", 67, "Having learned the truth the protagonist has become stronger. A weight is taken off the protagonist’s mind. His opponent gets the punishment he deserves.");
		}
		// Ends the sealing paragraph before the transformation paragraph and its text field are
		// added.
		part.endParagraph();
		addCommonChange(part, flags);
	}

	/**
	 * Same as the negative-to-positive catharsis except for the sealing text.
	 */
	private void addCatharsisPositiveContinued(GuidancePart part, int flags) {
		part.addParagraph("Catharsis", 66, "The catharsis constitutes the moment of greatest ");
		part.addLink("emotion", "emotion-2");
		if ((flags & 0x2000) != 0) {
			part.addText(". It is the physical reaction to the climax’ positive turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of her jubilant, joyous and relieved feelings she experiences redemption and healing. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", 67, "The final ordeal’s positive outcome is confirmed and therewith sealed. A weight is taken off the protagonist’s mind. Having learned the truth about herself she has become stronger. Her opponent gets the punishment he deserves.");
		}
		else {
			part.addText(". It is the physical reaction to the climax’ positive turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of his jubilant, joyous and relieved feelings he experiences redemption and healing. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", 67, "The final ordeal’s positive outcome is confirmed and therewith sealed. A weight is taken off the protagonist’s mind. Having learned the truth about himself he has become stronger. His opponent gets the punishment he deserves.");
		}
		part.endParagraph();
		addCommonChange(part, flags);
	}

	/**
	 * Catharsis for a negative ending. Unlike the positive variants, it neither closes the
	 * paragraph nor adds the transformation paragraph and field 365. A negative ending therefore
	 * has no transformation step.
	 */
	private void addCatharsisPositiveToNegative(GuidancePart part, int flags) {
		part.addParagraph("Catharsis", 66, "The catharsis constitutes the moment of greatest ");
		part.addLink("emotion", "emotion-2");
		if ((flags & 0x2000) != 0) {
			part.addText(". It is the physical reaction to the climax’ fatal turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of grief, despair or rage she experiences comfort and relief. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
		}
		else {
			part.addText(". It is the physical reaction to the climax’ fatal turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of grief, despair or rage he experiences comfort and relief. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
		}
		// The link is shared by both wordings, so the gendered text is split into two checks
		// around it. The output matches the single-branch variants.
		part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
		if ((flags & 0x2000) != 0) {
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", 67, "The protagonist’s defeat is accompanied by a very painful loss. She is broken.");
		}
		else {
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", 67, "The protagonist’s defeat is accompanied by a very painful loss. He is broken.");
		}
	}

	/**
	 * Same structure as the positive-to-negative catharsis, with wording for a protagonist who has
	 * lost all hope. It has no transformation step either.
	 */
	private void addCatharsisNegativeContinued(GuidancePart part, int flags) {
		part.addParagraph("Catharsis", 66, "The catharsis constitutes the moment of greatest ");
		part.addLink("emotion", "emotion-2");
		if ((flags & 0x2000) != 0) {
			part.addText(". It is the physical reaction to the climax’ fatal turn, to the protagonist’s loss of all hope as well as her self-awareness: all build-up emotions erupt. With the eruption of grief, despair or rage she experiences comfort and relief. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", 67, "The final ordeal’s negative outcome is confirmed and therewith sealed. The protagonist’s defeat comes with a very painful loss. She is broken.");
		}
		else {
			part.addText(". It is the physical reaction to the climax’ fatal turn, to the protagonist’s loss of all hope as well as his self-awareness: all build-up emotions erupt. With the eruption of grief, despair or rage he experiences comfort and relief. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", 67, "The final ordeal’s negative outcome is confirmed and therewith sealed. The protagonist’s defeat comes with a very painful loss. He is broken.");
		}
	}

	/**
	 * Final station 11 part for a negative-to-positive arc; it always leads to the positive
	 * station 12.
	 */
	private GuidancePart createStation11FinalizeNegativeToPositive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		// Marks the arc as reversed. Only this method's copy of flags changes. The bit is set
		// before the catharsis call, so every part built below receives it.
		flags |= 0x00800000;
		// Catharsis and transformation appear only when the protagonist was chosen able to learn.
		// The unable path goes straight to the sub-storylines paragraph.
		if ((flags & 0x00200000) != 0) {
			addCatharsisNegativeToPositive(part, flags);
		}
		addSubplotsParagraph(part);
		part.setNextPart(createStation12Positive(flags));
		return part;
	}

	/**
	 * Final part for a positive arc that stays positive. Bit 0x00800000 is not set here because
	 * the arc is not reversed.
	 */
	private GuidancePart createStation11FinalizeContinuedPositive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x00200000) != 0) {
			addCatharsisPositiveContinued(part, flags);
		}
		addSubplotsParagraph(part);
		part.setNextPart(createStation12Positive(flags));
		return part;
	}

	/**
	 * Final part for a positive-to-negative arc; it always leads to the negative station 12.
	 */
	private GuidancePart createStation11FinalizePositiveToNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		// Same reversal mark as in the negative-to-positive finalize, also set before anything is
		// built from these flags.
		flags |= 0x00800000;
		if ((flags & 0x00200000) != 0) {
			addCatharsisPositiveToNegative(part, flags);
		}
		addSubplotsParagraph(part);
		part.setNextPart(createStation12Negative(flags));
		return part;
	}

	/**
	 * Final part for a negative arc that stays negative. No reversal bit is set, and the next part
	 * is the negative station 12.
	 */
	private GuidancePart createStation11FinalizeContinuedNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x00200000) != 0) {
			addCatharsisNegativeContinued(part, flags);
		}
		addSubplotsParagraph(part);
		part.setNextPart(createStation12Negative(flags));
		return part;
	}

}
