package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * Builds the English guidance for the main plot: the station texts, their
 * headings, the turning-point choices and the want/need branches that lead
 * between them.
 */
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {

    /**
     * Station 7 for a story that is already on a downward path. It is followed by the
     * negative-continued station 8.
     */
    private GuidancePart createStation7NegativeContinuedFemale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 6);

        // When bit 0x2000000 is set, the Midpoint outline and its follow-up sentence are left out,
        // and the part opens with the New Failure paragraph.
        if ((structureFlags & 0x2000000) == 0) {
            addTurningPointOutline(nextGuidancePart, 3, "Midpoint");
            nextGuidancePart
                    .addText("Afterwards the negative vortex will pull the protagonist further down.");
        }

        nextGuidancePart
                .addParagraph(
                        "New Failure",
                        82,
                        "The protagonist’s plan fails – just like all her previous efforts failed. Maybe she even falls into her own, self-imposed, trap. Or maybe her mistakes result from her lack of specific important knowledge. Her mistakes might result from her not knowing something vital. The ship keeps sinking, the nightmare continues. She has to continue fighting it with growing desperation.");

        // The next station is built immediately, so constructing station 7 builds the whole chain
        // through station 9 at once. The story stays on the negative path into station 8.
        nextGuidancePart
                .setNextPart(createStation8NegativeContinuedFemale(structureFlags));

        return nextGuidancePart;
    }

    /**
     * Station 7 where the story turns from positive to negative at the Midpoint. It is followed by
     * the positive-to-negative station 8.
     */
    private GuidancePart createStation7PositiveToNegativeFemale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 6);

        // Unlike the negative-continued variant, this one always shows the Midpoint outline,
        // whatever the structure flags.
        addTurningPointOutline(nextGuidancePart, 3, "Midpoint");
        nextGuidancePart
                .addText("\nIt initiates a turn for the worse for the protagonist.");

        nextGuidancePart
                .addParagraph(
                        "Crossing the first high point",
                        82,
                        "The protagonist is about to reach his goal: She’s at the first high point of the storyline. But at this point the plot blasts back in. The protagonist is thrown off because of an event or a piece of information. Or she makes a (careless) mistake because she didn’t know something essential. She’s knocked out of his stride and her goal recedes into the distance.");

        nextGuidancePart
                .setNextPart(createStation8PositiveToNegativeFemale(structureFlags));

        return nextGuidancePart;
    }

    /**
     * Adds the station interaction and, depending on the structure flags, a heading that names the
     * structure unit with a number chosen by the first matching bit.
     */
    private void addStation8Heading(GuidancePart nextGuidancePart,
            int structureFlags) {
        // The interaction index is one below the part's own index: station 8 parts are created
        // with 7 and pass 6 here.
        nextGuidancePart.addStationInteraction("this part", 6);
        String structName = getStructureUnitName(structureFlags);

        // The checks stop at the first set bit, so when several structure bits are set, the one
        // listed earliest decides the heading. 0x600 matches when either 0x200 or 0x400 is set,
        // and both give unit 8. 0x20 and 0x40 both give unit 5 but pass different last arguments
        // (13 and 9). When none of these bits is set, no heading is added, but the station
        // interaction above still is.
        if ((structureFlags & 1) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 2",
                    7, 287);
        else if ((structureFlags & 4) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 3",
                    7, 13);
        else if ((structureFlags & 0x10) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 4",
                    7, 13);
        else if ((structureFlags & 0x20) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 5",
                    7, 13);
        else if ((structureFlags & 0x40) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 5",
                    7, 9);
        else if ((structureFlags & 0x80) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 6",
                    7, 9);
        else if ((structureFlags & 0x100) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 7",
                    7, 9);
        else if ((structureFlags & 0x600) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 8",
                    7, 9);
    }

    private GuidancePart createStation8NegativeToPositiveMale(
            int structureFlags) {
        // Station parts are created with their station number minus one, so station 8 uses 7,
        // station 7 uses 6 and station 9 uses 8.
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        56,
                        "The surprising turn of events has opened the protagonist’s eyes. He realises an important connection or aspect. He pauses for a moment. He re-evaluates the previous events. Maybe his ");
        // The paragraph text stops mid-sentence at "Maybe his ", and the link and the following
        // addText complete it. These three calls must stay in this order in every First Lessons
        // variant.
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" encourage him to do so. He starts questioning his motivation, revising his plans, changing his way or modifying his goal. He also starts seeing himself differently and is able to admit his weaknesses or accept the reality.\nHe has an inspiration, a vision, or an approach to solving a problem: He has new hope and decides to continue the fight.\nBut from now on there’s a new kind of fire inside him. He’s inspired and euphoric. His goal becomes his destiny and his obsession. Now he will do anything to achieve his want and attack at full tilt. He sets out to advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        // Every First Lessons variant passes the same label and id 362, so whichever station 8
        // branch is shown edits the same field. The Road to success variants add no such field.
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", 362);

        // This station ends on an upturn, so station 9 starts from the positive side and turns
        // negative.
        nextGuidancePart
                .setNextPart(createStation9PositiveToNegativeMale(structureFlags));

        return nextGuidancePart;
    }

    private GuidancePart createStation8PositiveContinuedMale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "Road to success",
                        151,
                        "The protagonist doesn't let himself be pushed off the winning ways. His lucky streak continues.");

        // Continuing positive leads into the same station 9 as the negative-to-positive variant.
        nextGuidancePart
                .setNextPart(createStation9PositiveToNegativeMale(structureFlags));

        return nextGuidancePart;
    }

    private GuidancePart createStation8PositiveToNegativeMale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        56,
                        "The protagonist is dismayed, shocked, irritated, and distraught. The surprising turn of events has painfully opened his eyes. He pauses for a moment and realises an important connection or aspect. He re-evaluates the previous events. Maybe his ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" encourage him to do so. He starts questioning his motivation, revising his plans, changing his way or modifying his goal.\nHe also starts seeing himself differently and is able to admit his weaknesses or accept the reality. He has an inspiration, a vision, or an approach to solving a problem: Everything is more difficult than he would have ever thought! He has to change in order to hold his own ground in the new situation.\nHe has just gotten ready to change. His plans or his goal have been adapted according to his new attitude. To do this he must advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", 362);

        // This station ends low, so station 9 continues with the negative-to-positive variant.
        nextGuidancePart
                .setNextPart(createStation9NegativeToPositiveMale(structureFlags));

        return nextGuidancePart;
    }

    private GuidancePart createStation8NegativeContinuedMale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        56,
                        "The Protagonist pauses for a moment. Desperate he reflects on the previous events. Maybe his ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" force him to do so. He also starts seeing himself differently and is able to admit his weaknesses or accept the reality. He has an inspiration, a vision, or an approach to solving a problem: Everything is more difficult than he would have ever thought! He has to change in order to hold his own ground in the new situation.\nHe has just gotten ready to change. His plans or his goal have been adapted according to his new attitude. To do this he must advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", 362);

        // Continuing negative also ends low and leads into the same station 9 as the
        // positive-to-negative variant.
        nextGuidancePart
                .setNextPart(createStation9NegativeToPositiveMale(structureFlags));

        return nextGuidancePart;
    }

    private GuidancePart createStation8NegativeToPositiveFemale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        56,
                        "The surprising turn of events has opened the protagonist’s eyes. She realises an important connection or aspect. She pauses for a moment. She re-evaluates the previous events. Maybe his ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" encourage her to do so. She starts questioning his motivation, revising her plans, changing her way or modifying his goal. She also starts seeing herself differently and is able to admit his weaknesses or accept the reality.\nShe has an inspiration, a vision, or an approach to solving a problem: She has new hope and decides to continue the fight.\nBut from now on there’s a new kind of fire inside her. She’s inspired and euphoric. Her goal becomes his destiny and his obsession. Now she will do anything to achieve his want and attack at full tilt. She sets out to advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", 362);

        nextGuidancePart
                .setNextPart(createStation9PositiveToNegativeFemale(structureFlags));

        return nextGuidancePart;
    }

    private GuidancePart createStation8PositiveContinuedFemale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "Road to success",
                        151,
                        "The protagonist doesn't let herself be pushed off the winning ways. Her lucky streak continues.");

        nextGuidancePart
                .setNextPart(createStation9PositiveToNegativeFemale(structureFlags));

        return nextGuidancePart;
    }

    private GuidancePart createStation8PositiveToNegativeFemale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        56,
                        "The protagonist is dismayed, shocked, irritated, and distraught. The surprising turn of events has painfully opened her eyes. She pauses for a moment and realises an important connection or aspect. She re-evaluates the previous events. Maybe her ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" encourage her to do so. She starts questioning his motivation, revising her plans, changing her way or modifying her goal.\nShe also starts seeing herself differently and is able to admit her weaknesses or accept the reality. She has an inspiration, a vision, or an approach to solving a problem: Everything is more difficult than she would have ever thought! She has to change in order to hold her own ground in the new situation.\nShe has just gotten ready to change. Her plans or her goal have been adapted according to her new attitude. To do this she must advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", 362);

        nextGuidancePart
                .setNextPart(createStation9NegativeToPositiveFemale(structureFlags));

        return nextGuidancePart;
    }

    private GuidancePart createStation8NegativeContinuedFemale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        56,
                        "The Protagonist pauses for a moment. Desperate she reflects on the previous events. Maybe her ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" force her to do so. She also starts seeing herself differently and is able to admit her weaknesses or accept the reality. She has an inspiration, a vision, or an approach to solving a problem: Everything is more difficult than she would have ever thought! She has to change in order to hold her own ground in the new situation.\nShe has just gotten ready to change. Her plans or his goal have been adapted according to his new attitude. To do this she must advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", 362);

        nextGuidancePart
                .setNextPart(createStation9NegativeToPositiveFemale(structureFlags));

        return nextGuidancePart;
    }

    private void addStation9Heading(GuidancePart nextGuidancePart,
            int structureFlags) {
        nextGuidancePart.addStationInteraction("this part", 7);
        String structName = getStructureUnitName(structureFlags);

        // Only bits 8, 0x40, 0x80, 0x100 and 0x200/0x400 add a heading at station 9. With only 1,
        // 4, 0x10 or 0x20 set, this part gets the station interaction and no heading. For the
        // shared bits the unit number is one higher than at station 8: 0x80 gives unit 6 there and
        // unit 7 here, and 0x600 gives 8 there and 9 here.
        if ((structureFlags & 8) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 4",
                    8, 279);
        else if ((structureFlags & 0x40) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 6",
                    8, 9);
        else if ((structureFlags & 0x80) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 7",
                    8, 9);
        else if ((structureFlags & 0x100) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 8",
                    8, 9);
        else if ((structureFlags & 0x600) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 9",
                    8, 9);
    }

    /**
     * Shared opening of both twist choices. The checkbox and the outline both use fPlotPointName
     * followed by " 2", and the outline index here is 5, against 3 for the Midpoint at station 7.
     */
    private void addCommonTurningPointTwo(GuidancePart nextGuidancePart) {
        nextGuidancePart
                .addParagraph("Storylines", 91,
                        "The single storylines often cross at this point.\n");
        nextGuidancePart.addCheckboxParagraph(fPlotPointName + " 2", 75,
                "The " + fPlotPointName + " marks the end of the main tension. "
                        + "The (preliminary) answer to the central question is given and therewith closes the second act.");
        addTurningPointOutline(nextGuidancePart, 5, fPlotPointName + " 2");
    }

    /**
     * Supplies the English prompt to the general overload. The bold tags are passed along as part
     * of the text.
     */
    private void addNewWantField(GuidancePart nextGuidancePart) {
        addNewWantField(
                nextGuidancePart,
                "The <b>new want</b> of the main character is:");
    }

    /**
     * Adds the New Want paragraph and its input field. Only the Need branches call it, so the Want
     * branches show neither.
     */
    private void addCommonFollowsNeedMale(GuidancePart nextGuidancePart) {
        nextGuidancePart
                .addParagraph(
                        "New Want",
                        176,
                        "The protagonist senses that his credo was based on a wrong presumption, "
                                + "that he had wrongly defined his goal, that he needs to revise his innermost believes. He realigns: "
                                + "His former Want starts to lose its importance or reveals itself as meander. A new Want slowly develops within him, "
                                + "which corresponds to his Need.");

        addNewWantField(nextGuidancePart);
    }

    private void addCommonFollowsNeedFemale(GuidancePart nextGuidancePart) {
        nextGuidancePart
                .addParagraph(
                        "New Want",
                        176,
                        "The protagonist senses that her credo was based on a wrong presumption, "
                                + "that she had wrongly defined her goal, that she needs to revise her innermost believes. She realigns: "
                                + "Her former Want starts to lose its importance or reveals itself as meander. A new Want slowly develops within her, "
                                + "which corresponds to her Need.");

        addNewWantField(nextGuidancePart);
    }

    /**
     * Offers the twist choice after a low point. The caller builds both station 10 parts before
     * this choice exists, and each option returns that same instance every time it is asked. The
     * parameters are final because the anonymous options capture them.
     */
    private void addTurningPointTwoChoiceNegative(
            GuidancePart nextGuidancePart, final GuidancePart turningPart,
            final GuidancePart noTurningPart) {
        addCommonTurningPointTwo(nextGuidancePart);

        nextGuidancePart.addText("\n\n<b>" + fPlotPointName
                + " 2</b> is a new low point within the storyline. It leads to ");

        // Here "a twist" is listed first, while the high-point version below lists "no twist"
        // first. In both versions "a twist" leads to the station 10 part of the opposite polarity,
        // because callers pass that part as turningPart.
        nextGuidancePart.insertChoice(83);
        nextGuidancePart.addOption(new GuidancePart.Option("a twist") {
            @Override
            public GuidancePart createNextPart() {
                return turningPart;
            }
        });

        nextGuidancePart.addOption(new GuidancePart.Option("no twist") {
            @Override
            public GuidancePart createNextPart() {
                return noTurningPart;
            }
        });

        // Ends the sentence that the inline choice interrupts.
        nextGuidancePart.addText(" within the plot.");
    }

    /**
     * Offers the twist choice after a high point. Both parts come from the caller and are returned
     * unchanged by the options.
     */
    private void addTurningPointTwoChoicePositive(
            GuidancePart nextGuidancePart, final GuidancePart turningPart,
            final GuidancePart noTurningPart) {
        addCommonTurningPointTwo(nextGuidancePart);

        nextGuidancePart.addText("\n\n<b>" + fPlotPointName
                + " 2</b> is a new high point within the storyline. It leads to ");

        nextGuidancePart.insertChoice(83);
        nextGuidancePart.addOption(new GuidancePart.Option("no twist") {
            @Override
            public GuidancePart createNextPart() {
                return noTurningPart;
            }
        });
        nextGuidancePart.addOption(new GuidancePart.Option("a twist") {
            @Override
            public GuidancePart createNextPart() {
                return turningPart;
            }
        });

        nextGuidancePart.addText(" within the plot.");
    }

    private void addFollowsWantNeedNegativeToPositiveMale(
            GuidancePart nextGuidancePart, final int structureFlags) {
        // Closes the open paragraph so that the choice sentence starts on its own after the blank
        // line.
        nextGuidancePart.endParagraph();
        nextGuidancePart.addText("\n\nThe protagonist");

        nextGuidancePart.insertChoice(175);
        nextGuidancePart.addOption(new GuidancePart.Option("continues following his Want") {
            @Override
            public GuidancePart createNextPart() {
                // Unlike the twist options, which hand back parts built in advance, these options
                // build a new part and new station 10 parts on every call of createNextPart.
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

                // Point 2 is a low point here, so a twist turns toward the positive station 10 and
                // no twist stays negative.
                addTurningPointTwoChoiceNegative(nextGuidancePart,
                        createStation10PositiveMale(structureFlags, false),
                        createStation10NegativeMale(structureFlags, false));

                return nextGuidancePart;
            }
        });
        nextGuidancePart.addOption(new GuidancePart.Option("now follows his Need") {
            @Override
            public GuidancePart createNextPart() {
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

                addCommonFollowsNeedMale(nextGuidancePart);

                // The Need branch passes structureFlags with 0x80000 added to both station 10
                // parts, while the Want branch passes them unchanged. Apart from that bit and the
                // New Want paragraph, the two branches are the same.
                addTurningPointTwoChoiceNegative(
                        nextGuidancePart,
                        createStation10PositiveMale(structureFlags
                                | 0x80000, false),
                        createStation10NegativeMale(structureFlags
                                | 0x80000, false));

                return nextGuidancePart;
            }
        });

        // Ends the sentence "The protagonist …" that the chosen option label completes.
        nextGuidancePart.addText(" .");
    }

    private void addFollowsWantNeedPositiveToNegativeMale(
            GuidancePart nextGuidancePart, final int structureFlags) {
        nextGuidancePart.endParagraph();
        nextGuidancePart.addText("\n\nThe protagonist");

        nextGuidancePart.insertChoice(175);
        nextGuidancePart.addOption(new GuidancePart.Option("continues following his Want") {
            @Override
            public GuidancePart createNextPart() {
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

                // From a high point a twist leads to the negative station 10, so the arguments are
                // the reverse of the low-point case.
                addTurningPointTwoChoicePositive(nextGuidancePart,
                        createStation10NegativeMale(structureFlags, false),
                        createStation10PositiveMale(structureFlags, false));

                return nextGuidancePart;
            }
        });
        nextGuidancePart.addOption(new GuidancePart.Option("now follows his Need") {
            @Override
            public GuidancePart createNextPart() {
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

                addCommonFollowsNeedMale(nextGuidancePart);

                addTurningPointTwoChoicePositive(
                        nextGuidancePart,
                        createStation10NegativeMale(structureFlags
                                | 0x80000, false),
                        createStation10PositiveMale(structureFlags
                                | 0x80000, false));

                return nextGuidancePart;
            }
        });

        nextGuidancePart.addText(" .");
    }

    private void addFollowsWantNeedNegativeToPositiveFemale(
            GuidancePart nextGuidancePart, final int structureFlags) {
        nextGuidancePart.endParagraph();
        nextGuidancePart.addText("\n\nThe protagonist");

        nextGuidancePart.insertChoice(175);
        // Same layout as the male variant above. Only the option labels, the Need paragraph and
        // the station 10 parts differ.
        nextGuidancePart.addOption(new GuidancePart.Option("continues following her Want") {
            @Override
            public GuidancePart createNextPart() {
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

                addTurningPointTwoChoiceNegative(nextGuidancePart,
                        createStation10PositiveFemale(structureFlags, false),
                        createStation10NegativeFemale(structureFlags, false));

                return nextGuidancePart;
            }
        });
        nextGuidancePart.addOption(new GuidancePart.Option("now follows her Need") {
            @Override
            public GuidancePart createNextPart() {
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

                addCommonFollowsNeedFemale(nextGuidancePart);

                addTurningPointTwoChoiceNegative(
                        nextGuidancePart,
                        createStation10PositiveFemale(structureFlags
                                | 0x80000, false),
                        createStation10NegativeFemale(structureFlags
                                | 0x80000, false));

                return nextGuidancePart;
            }
        });

        nextGuidancePart.addText(" .");
    }

    private void addFollowsWantNeedPositiveToNegativeFemale(
            GuidancePart nextGuidancePart, final int structureFlags) {
        nextGuidancePart.endParagraph();
        nextGuidancePart.addText("\n\nThe protagonist");

        nextGuidancePart.insertChoice(175);
        nextGuidancePart.addOption(new GuidancePart.Option("continues following her Want") {
            @Override
            public GuidancePart createNextPart() {
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

                addTurningPointTwoChoicePositive(nextGuidancePart,
                        createStation10NegativeFemale(structureFlags, false),
                        createStation10PositiveFemale(structureFlags, false));

                return nextGuidancePart;
            }
        });
        nextGuidancePart.addOption(new GuidancePart.Option("now follows her Need") {
            @Override
            public GuidancePart createNextPart() {
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

                addCommonFollowsNeedFemale(nextGuidancePart);

                addTurningPointTwoChoicePositive(
                        nextGuidancePart,
                        createStation10NegativeFemale(structureFlags
                                | 0x80000, false),
                        createStation10PositiveFemale(structureFlags
                                | 0x80000, false));

                return nextGuidancePart;
            }
        });

        nextGuidancePart.addText(" .");
    }

    /**
     * Station 9 reached after the negative-to-positive or negative-continued station 8. Its ordeal
     * is the low point before point 2.
     */
    private GuidancePart createStation9NegativeToPositiveMale(
            final int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 8);

        addStation9Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "The most difficult Ordeal as low point",
                        57,
                        "At the lowest point the protagonist is confronted with his yet biggest "
                                + "obstacle or her greatest fear. He has to pass an ordeal. He meets her destiny, reaches a cross-road: "
                                + "Will he win or lose, maybe even die?\nHe’s in a (moral) dilemma:  He has to choose between two evils. "
                                + "The decision is hard because both options are negative and don’t just have an influence on him but also on "
                                + "the people around him. He has to decide, he must make a sacrifice, and he must take responsibility. "
                                + "The sword of Damocles hangs above him.\nBut his action doesn’t just harbour a threat, "
                                + "but also a chance: a chance for clearance or even a symbolic re-birth.");

        // With bit 0x1000 set, the Want/Need question is skipped. The twist choice follows the
        // ordeal directly, and station 10 gets the flags without 0x80000. In that case both
        // station 10 parts are built as soon as this station is.
        if ((structureFlags & 0x1000) == 0) {
            addFollowsWantNeedNegativeToPositiveMale(nextGuidancePart,
                    structureFlags);
        } else {
            addTurningPointTwoChoiceNegative(nextGuidancePart,
                    createStation10PositiveMale(structureFlags, false),
                    createStation10NegativeMale(structureFlags, false));
        }
        return nextGuidancePart;
    }
}
