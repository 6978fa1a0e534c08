package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * German main plot guidance builder.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

    /**
     * This builds the female opening of the first turning point. It adds the inherited common
     * section, then the event paragraph and the checkbox paragraph named after fPlotPointName. The
     * outline is always appended last.
     */
    private void addCommonTurningPoint1Female(GuidancePart part, int flags) {
        addCommonTurningPoint1(part, flags);

        part.addParagraph("Einschneidendes Ereignis", 40, "Etwas passiert, das die im Anstoß platzierte ");
        part.addLink("Andeutung", "erzahltechniken/#Andeutung");
        part.addText(" einlöst. Vielleicht ist die Tragweite dieses Ereignisses der Protagonistin im ersten Moment noch gar nicht klar und sie meint vielmehr, dass sie bereits das Gröbste überstanden hat. Aber in Wahrheit ist das Ereignis einschneidend: unerwartet, unerhört oder unerbittlich. Es wird den weiteren Verlauf der Handlung prägen und den gesamten zweiten Akt dominieren.\n");

        part.addCheckboxParagraph(fPlotPointName + " 1", 94, "Der " + fPlotPointName + " 1 lenkt die Storyline entweder in einen positiven (aufsteigenden) oder in einen negativen (absteigenden) Verlauf. Idealerweise verkörpert er das Best- bzw. Schlimmstmögliche, das der Protagonistin gemäß ihrer Exposition widerfahren kann.");
        addTurningPointOutline(part, 1, fPlotPointName + " 1");
    }

    /**
     * Each option builds its follow-up part only when it is chosen, and it captures the incoming
     * flags unchanged.
     */
    private GuidancePart createTurningPoint1PositiveFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(result, flags);

        // The sentence is assembled in order: leading text, choice slot, options, then trailing
        // text. The rendered line reads "... bringt die Protagonistin näher zu ihrem Want." Moving
        // any of these calls would split the sentence around the choice.
        result.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin ");
        result.insertChoice(25);
        result.addOption(new GuidancePart.Option("näher zu") {
            @Override
            public GuidancePart createNextPart() {
                return createTurningPoint1PositivePositiveFemale(flags);
            }
        });
        result.addOption(new GuidancePart.Option("weiter weg von") {
            @Override
            public GuidancePart createNextPart() {
                return createTurningPoint1PositiveNegativeFemale(flags);
            }
        });
        result.addText(" ihrem Want.");

        return result;
    }

    private GuidancePart createTurningPoint1NegativeFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(result, flags);

        result.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin ");
        result.insertChoice(25);
        result.addOption(new GuidancePart.Option("näher zu") {
            @Override
            public GuidancePart createNextPart() {
                return createTurningPoint1NegativePositiveFemale(flags);
            }
        });
        result.addOption(new GuidancePart.Option("weiter weg von") {
            @Override
            public GuidancePart createNextPart() {
                return createTurningPoint1NegativeNegativeFemale(flags);
            }
        });
        result.addText(" ihrem Want.");

        return result;
    }

    /**
     * The neutral case offers only the two pure outcomes. "näher zu" leads to PositivePositive and
     * "weiter weg von" leads to NegativeNegative. No mixed branch can be reached from here.
     */
    private GuidancePart createTurningPoint1NeutralFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(result, flags);

        result.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin ");
        result.insertChoice(25);
        result.addOption(new GuidancePart.Option("näher zu") {
            @Override
            public GuidancePart createNextPart() {
                return createTurningPoint1PositivePositiveFemale(flags);
            }
        });
        result.addOption(new GuidancePart.Option("weiter weg von") {
            @Override
            public GuidancePart createNextPart() {
                return createTurningPoint1NegativeNegativeFemale(flags);
            }
        });
        result.addText(" ihrem Want.");

        return result;
    }

    /**
     * The four male continuations depend only on the second direction. PositivePositive and
     * NegativePositive build the same content, and so do PositiveNegative and NegativeNegative.
     * The first direction changes nothing in the part they create.
     */
    private GuidancePart createTurningPoint1PositivePositiveMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedPositiveMale(result, flags);
        return result;
    }

    private GuidancePart createTurningPoint1PositiveNegativeMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedNegativeMale(result, flags);
        return result;
    }

    private GuidancePart createTurningPoint1NegativePositiveMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedPositiveMale(result, flags);
        return result;
    }

    private GuidancePart createTurningPoint1NegativeNegativeMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedNegativeMale(result, flags);
        return result;
    }

    /**
     * As with the male variants, only the second direction selects positive or negative content.
     * The first direction is carried only in the method name.
     */
    private GuidancePart createTurningPoint1PositivePositiveFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedPositiveFemale(result, flags);
        return result;
    }

    private GuidancePart createTurningPoint1PositiveNegativeFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedNegativeFemale(result, flags);
        return result;
    }

    private GuidancePart createTurningPoint1NegativePositiveFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedPositiveFemale(result, flags);
        return result;
    }

    private GuidancePart createTurningPoint1NegativeNegativeFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedNegativeFemale(result, flags);
        return result;
    }

    private void addCommonFurtherQuestionsMale(GuidancePart part) {
        part.addBullet("Wo kommt die ");
        part.addLink("Spannung", "spannung/#Spannung");
        part.addText(" her?\n");

        part.addBullet("Wie geht es weiter? Was passiert mit dem Protagonisten? Kann er sein Ziel erreichen?\n");
        part.addBullet("Wer oder was hält ihn davon ab? Und warum?\n");
        part.addBullet("Was hofft der Zuschauer, dass passieren wird?\n");
        part.addBullet("Was fürchtet der Zuschauer, dass passieren könnte?");
    }

    private void addCommonTurningPoint1ContinuedNegativeMale(GuidancePart part, int flags) {
        // The mask 0x60000 tests two bits, and either one adds this warning. The adjective depends
        // only on 0x20000: flags 0x20000 or 0x60000 give "unzufrieden", and flags 0x40000 alone
        // give "unglücklich". When both bits are set, 0x20000 wins.
        if ((flags & 0x60000) != 0) {
            part.addCheckboxParagraph("Keine Fallhöhe etabliert", 43, "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: "
                    + "Die Wirkung der negativen Wendung wird geschwächt, da der Protagonist keine große Fallhöhe hat. "
                    + "Da er bereits vorher " + ((flags & 0x20000) != 0 ? "unzufrieden" : "unglücklich")
                    + " mit seinem Leben war, hat er nichts, wofür es sich wirklich zu kämpfen lohnt. "
                    + "Wäre sein Leben dagegen erfüllt, wäre er erfolgreich, beliebt und geliebt, "
                    + "wäre all dies bedroht und seine Angst, alles zu verlieren, viel größer.");
        }
        // The Problem paragraph is always shown, after the optional warning. The bullets and the
        // want/need block stay inside it until endParagraph.
        part.addParagraph("Problem", 44, "Nun kann der Protagonist die Geschehnisse nicht mehr ignorieren: Er hat ein Problem. "
                + "Er muss auf das auslösende Ereignis reagieren und aktiv werden. Er muss seinen Widerwillen überwinden. "
                + "Sein Bestreben definiert sich ex negativo: "
                + "Er muss die Störung, die das auslösende Ereignis verursacht hat, wieder beseitigen, "
                + "um den Urzustand vom Anfang der Geschichte wiederherzustellen und danach in Frieden weiterleben zu können. "
                + "Er muss\n");
        part.addBullet("fliehen, um nicht entdeckt zu werden.\n");
        part.addBullet("sich wehren, für sein eigenes Überleben, seine Ehre oder Würde kämpfen.\n");
        part.addBullet("für Gerechtigkeit sorgen, erlittenes Leid sühnen, Verbrecher fassen.\n");
        part.addBullet("eine Katastrophe verhindern, einen folgenschweren Fehler reparieren.\n");
        part.addBullet("sich aus einer Falle befreien.\n");
        part.addBullet("andere Menschenleben retten.\n");
        part.addBullet("die Wahrheit herausfinden.\n");
        // The last bullet has no trailing newline, so the want/need block follows directly without
        // an empty line.
        part.addBullet("Werte verteidigen.");
        addCommonTurningPoint1WantNeedMale(part);
        // The paragraph is closed before the want/need sentence, so the choice is rendered outside
        // the Problem paragraph.
        part.endParagraph();

        part.addText("\n\nWant und Need ");
        // The same choice id 153 is used by every want/need choice, whether male or female and
        // positive or negative.
        part.insertChoice(153);
        part.addOption(new GuidancePart.Option("entsprechen") {
            @Override
            public GuidancePart createNextPart() {
                return createWantNeedMatchNegativeMale(flags);
            }
        });
        part.addOption(new GuidancePart.Option("widersprechen") {
            @Override
            public GuidancePart createNextPart() {
                return createWantNeedConflictNegativeMale(flags);
            }
        });
        part.addText(" sich.");
    }

    private void addWantNeedMatchMale(GuidancePart part) {
        // The male and female texts share id 154 and differ only in pronouns. Edits to one should
        // be mirrored in the other.
        part.addParagraph("Gleichklang von Want und Need", 154, "Der Protagonist verfolgt ein Ziel, das sich grundsätzlich mit seinem inneren Bedürfnis deckt: "
                + "Sein Want - z.B. ein Rennen zu gewinnen - ist gleichzeitig sein Herzenswunsch und damit von vorneherein im Einklang mit seinem Need - z.B. der Sehnsucht nach Anerkennung. "
                + "Da der Protagonist bereits eine Ahnung von seinem Need hat, kann er sich charakterlich nur noch begrenzt weiterentwickeln."
        );
    }

    private void addWantNeedMatchFemale(GuidancePart part) {
        part.addParagraph("Gleichklang von Want und Need", 154, "Die Protagonistin verfolgt ein Ziel, das sich grundsätzlich mit ihrem inneren Bedürfnis deckt: "
                + "Ihr Want - z.B. ein Rennen zu gewinnen - ist gleichzeitig ihr Herzenswunsch und damit von vorneherein im Einklang mit ihrem Need - z.B. der Sehnsucht nach Anerkennung. "
                + "Da die Protagonistin bereits eine Ahnung von ihrem Need hat, kann sie sich charakterlich nur noch begrenzt weiterentwickeln."
        );
    }

    /**
     * Id 155 is shared with the female version, and the wording must stay parallel to it.
     */
    private void addWantNeedConflictMale(GuidancePart part) {
        part.addParagraph("Widerspruch zwischen Want und Need", 155, "Je größer die Diskrepanz zwischen Want und Need ist, desto mehr ist der Protagonist im Unreinen mit sich. "
                + "Wenn z.B. sein Want darin besteht, die Erwartung seines Vaters zu erfüllen, sein Need aber seine Selbstfindung ist, "
                + "wird sich das Want früher oder später als falsches Mittel erweisen, um glücklich zu werden. "
                + "Dann wird der Protagonist vor dem dramatischen Dilemma stehen, sich für das eine und gegen das andere entscheiden zu müssen – denn beides kann er nicht haben oder erreichen."
        );
    }

    private void addWantNeedConflictFemale(GuidancePart part) {
        part.addParagraph("Widerspruch zwischen Want und Need", 155, "Je größer die Diskrepanz zwischen Want und Need ist, desto mehr ist die Protagonistin im Unreinen mit sich. "
                + "Wenn z.B. ihr Want darin besteht, die Erwartung ihres Vaters zu erfüllen, ihr Need aber ihre Selbstfindung ist, "
                + "wird sich das Want früher oder später als falsches Mittel erweisen, um glücklich zu werden. "
                + "Dann wird die Protagonistin vor dem dramatischen Dilemma stehen, sich für das eine und gegen das andere entscheiden zu müssen – denn beides kann sie nicht haben oder erreichen."
        );
    }

    /**
     * On the "entsprechen" path, bit 0x1000 is ORed into the flags before they reach the conflict
     * section and the second act. On the "widersprechen" path the flags pass through unchanged, so
     * later parts can tell which choice was made. For example, 0x20000 becomes 0x21000 here.
     */
    private GuidancePart createWantNeedMatchNegativeMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchMale(result);
        addFurtherQuestionsNegativeMale(result, flags | 0x1000);
        return result;
    }

    private GuidancePart createWantNeedMatchPositiveMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchMale(result);
        addFurtherQuestionsPositiveMale(result, flags | 0x1000);
        return result;
    }

    private GuidancePart createWantNeedConflictNegativeMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedConflictMale(result);
        addFurtherQuestionsNegativeMale(result, flags);
        return result;
    }

    private GuidancePart createWantNeedConflictPositiveMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedConflictMale(result);
        addFurtherQuestionsPositiveMale(result, flags);
        return result;
    }

    private GuidancePart createWantNeedMatchNegativeFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchFemale(result);
        addFurtherQuestionsNegativeFemale(result, flags | 0x1000);
        return result;
    }

    private GuidancePart createWantNeedMatchPositiveFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchFemale(result);
        addFurtherQuestionsPositiveFemale(result, flags | 0x1000);
        return result;
    }

    private GuidancePart createWantNeedConflictNegativeFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedConflictFemale(result);
        addFurtherQuestionsNegativeFemale(result, flags);
        return result;
    }

    private GuidancePart createWantNeedConflictPositiveFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedConflictFemale(result);
        addFurtherQuestionsPositiveFemale(result, flags);
        return result;
    }

    /**
     * The conflict section comes first, then the questions. The next part is built eagerly, so
     * createSecondActNegativeMale runs every time this runs. The choice options, by contrast,
     * build their parts only when picked.
     */
    private void addFurtherQuestionsNegativeMale(GuidancePart part, int flags) {
        addCommonTurningPoint1Conflict(part, flags);
        // A null text gives a heading only. The bullets that follow supply the content.
        part.addParagraph("Weitere Fragen", 50, null);
        part.addBullet("Was steht auf dem Spiel? Was hat der Protagonist zu verlieren?\n");
        addCommonFurtherQuestionsMale(part);
        // The flags passed on still carry 0x1000 when the match path was taken.
        part.setNextPart(createSecondActNegativeMale(flags));
    }

    private void addFurtherQuestionsPositiveMale(GuidancePart part, int flags) {
        addCommonTurningPoint1Conflict(part, flags);
        part.addParagraph("Weitere Fragen", 50, null);
        part.addBullet("Was steht auf dem Spiel? Was hat der Protagonist zu gewinnen?\n");
        part.addBullet("Welches Risiko geht er dabei ein?\n");
        addCommonFurtherQuestionsMale(part);
        part.setNextPart(createSecondActPositiveMale(flags));
    }

    private void addFurtherQuestionsNegativeFemale(GuidancePart part, int flags) {
        addCommonTurningPoint1Conflict(part, flags);
        part.addParagraph("Weitere Fragen", 50, null);
        part.addBullet("Was steht auf dem Spiel? Was hat die Protagonistin zu verlieren?\n");
        addCommonFurtherQuestionsFemale(part);
        part.setNextPart(createSecondActNegativeFemale(flags));
    }

    private void addFurtherQuestionsPositiveFemale(GuidancePart part, int flags) {
        addCommonTurningPoint1Conflict(part, flags);
        part.addParagraph("Weitere Fragen", 50, null);
        part.addBullet("Was steht auf dem Spiel? Was hat die Protagonist zu gewinnen?\n");
        part.addBullet("Welches Risiko geht sie dabei ein?\n");
        addCommonFurtherQuestionsFemale(part);
        part.setNextPart(createSecondActPositiveFemale(flags));
    }

    private void addCommonTurningPoint1ContinuedPositiveMale(GuidancePart part, int flags) {
        // The mask 0x14000 tests bits 0x10000 and 0x4000, and either one adds the warning. For
        // example, flags 0x10000 or 0x14000 give "zufrieden", and 0x4000 alone gives "glücklich".
        if ((flags & 0x14000) != 0) {
            part.addCheckboxParagraph("Keine Diskrepanz etabliert", 159, "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: "
                    + "Das positive Ereignis stellt kein wirklich einschneidendes Erlebnis im Leben des Protagonisten dar, da er bereits vorher " + ((flags & 0x10000) != 0 ? "zufrieden" : "glücklich")
                    + " war. Wäre sein Leben dagegen unerfüllt, wäre er erfolglos, unbeliebt und ungeliebt, wäre die Wirkung des Plot-Points viel einschneidender für ihn."
            );
        }
        part.addParagraph("Motivation", 45, "Eine Chance tut sich auf. "
                + "Aber lohnt es sich für den Protagonisten wirklich, diese Herausforderung anzunehmen? "
                + "Der Grund kann die verlockende Aussicht auf Abenteuer, Freiheit, Karriere, Macht, Geld, Ruhm, Sex oder Liebe sein. "
                + "Was ist die Motivation des Protagonisten, sich auf dieses Angebot einzulassen?");
        // The text field is added inside the Motivation paragraph, before endParagraph closes it.
        // This keeps the field within that paragraph.
        addDocumentPropertyTextField(part, "\n\nMotivation: ", 358);
        addCommonTurningPoint1WantNeedMale(part);
        part.endParagraph();

        // This uses the same inline-choice pattern as the negative branch, but it leads to the
        // positive want/need parts.
        part.addText("\n\nWant und Need ");
        part.insertChoice(153);
        part.addOption(new GuidancePart.Option("entsprechen") {
            @Override
            public GuidancePart createNextPart() {
                return createWantNeedMatchPositiveMale(flags);
            }
        });
        part.addOption(new GuidancePart.Option("widersprechen") {
            @Override
            public GuidancePart createNextPart() {
                return createWantNeedConflictPositiveMale(flags);
            }
        });
        part.addText(" sich.");
    }

    /**
     * This is the female counterpart of addCommonFurtherQuestionsMale. The two bullet lists should
     * be kept in step.
     */
    private void addCommonFurtherQuestionsFemale(GuidancePart part) {
        part.addBullet("Wo kommt die ");
        part.addLink("Spannung", "spannung/#Spannung");
        part.addText(" her?\n");

        part.addBullet("Wie geht es weiter? Was passiert mit der Protagonistin? Kann sie ihr Ziel erreichen?\n");
        part.addBullet("Wer oder was hält sie davon ab? Und warum?\n");
        part.addBullet("Was hofft der Zuschauer, dass passieren wird?\n");
        part.addBullet("Was fürchtet der Zuschauer, dass passieren könnte?");
    }

    /**
     * This mirrors addCommonTurningPoint1ContinuedNegativeMale with female wording. The flag
     * masks, ids and paragraph order are identical.
     */
    private void addCommonTurningPoint1ContinuedNegativeFemale(GuidancePart part, int flags) {
        // The mask and the choice between 0x20000 and 0x40000 match the male version: 0x20000
        // selects "unzufrieden", otherwise "unglücklich".
        if ((flags & 0x60000) != 0) {
            part.addCheckboxParagraph("Keine Fallhöhe etabliert", 43, "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: "
                    + "Die Wirkung der negativen Wendung wird geschwächt, da die Protagonistin keine große Fallhöhe hat. "
                    + "Da sie bereits vorher " + ((flags & 0x20000) != 0 ? "unzufrieden" : "unglücklich")
                    + " mit ihrem Leben war, hat sie nichts, wofür es sich wirklich zu kämpfen lohnt. "
                    + "Wäre ihr Leben dagegen erfüllt, wäre sie erfolgreich, beliebt und geliebt, "
                    + "wäre all dies bedroht und ihre Angst, alles zu verlieren, viel größer.");
        }
        part.addParagraph("Problem", 44, "Nun kann die Protagonistin die Geschehnisse nicht mehr ignorieren: Sie hat ein Problem. "
                + "Sie muss auf das auslösende Ereignis reagieren und aktiv werden. Sie muss ihren Widerwillen überwinden. "
                + "Ihr Bestreben definiert sich ex negativo: "
                + "Sie muss die Störung, die das auslösende Ereignis verursacht hat, wieder beseitigen, "
                + "um den Urzustand vom Anfang der Geschichte wiederherzustellen und danach in Frieden weiterleben zu können. "
                + "Sie muss\n");
        part.addBullet("fliehen, um nicht entdeckt zu werden.\n");
        part.addBullet("sich wehren, für ihr eigenes Überleben, ihre Ehre oder Würde kämpfen.\n");
        part.addBullet("für Gerechtigkeit sorgen, erlittenes Leid sühnen, Verbrecher fassen.\n");
        part.addBullet("eine Katastrophe verhindern, einen folgenschweren Fehler reparieren.\n");
        part.addBullet("sich aus einer Falle befreien.\n");
        part.addBullet("andere Menschenleben retten.\n");
        part.addBullet("die Wahrheit herausfinden.\n");
        part.addBullet("Werte verteidigen.");
        addCommonTurningPoint1WantNeedFemale(part);
        // The paragraph is closed before the choice sentence, as in the male branch.
        part.endParagraph();

        part.addText("\n\nWant und Need ");
        part.insertChoice(153);
        part.addOption(new GuidancePart.Option("entsprechen") {
            @Override
            public GuidancePart createNextPart() {
                return createWantNeedMatchNegativeFemale(flags);
            }
        });
        part.addOption(new GuidancePart.Option("widersprechen") {
            @Override
            public GuidancePart createNextPart() {
                return createWantNeedConflictNegativeFemale(flags);
            }
        });
        part.addText(" sich.");
    }

}
