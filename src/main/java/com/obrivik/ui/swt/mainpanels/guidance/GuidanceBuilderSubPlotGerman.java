/*
 * Builds the German storyline guidance as a tree of GuidancePart objects, starting at
 * createIntroduction and branching on each answer the writer picks in an inline choice. Each part
 * gets headed paragraphs, help links, checkbox hints and usually one choice sentence bound to a
 * document property. Options build their follow-up part inside createNextPart, while parts linked
 * with setNextPart are built at once by the caller. An int bit mask travels down each path,
 * gaining bits such as kFemale, kHappy or kNoMidpoint, and later steps read it to pick wording and
 * warnings. Masculine and feminine method families run side by side and rejoin in addCommonFinish.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.mainpanels.util.AddCharacterAction;
import com.obrivik.ui.swt.mainpanels.util.CharacterPropertiesDialog;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds the German guidance parts for a storyline.
 * <p>
 * Flag bits passed along the parts: 0x1 female main character, 0x2 happy,
 * 0x4 satisfied, 0x8 dissatisfied, 0x10 unhappy old life, 0x20 want and need
 * match, 0x40 main character follows the need, 0x80 last twist present,
 * 0x100 no prompt, 0x200 no midpoint, 0x400 no climax.
 */
class GuidanceBuilderSubPlotGerman extends GuidanceBuilderSubPlot {

    /**
     * Passes every argument to the superclass unchanged; the fields read throughout this class
     * (fGuidancePanel, fDocument, fMentionSubPlot, fPlotPointName) are inherited from there.
     */
    GuidanceBuilderSubPlotGerman(final GuidancePanel guidancePanel, final ScriptDocument document,
            final boolean mentionSubPlot) {
        super(guidancePanel, document, mentionSubPlot);
    }

    /**
     * Root of the tree: it holds the storyline introduction paragraph and the main-character
     * sentence. Every later part is reached through the gender options that appendCharacterChoice
     * adds, which start from an empty flag mask.
     */
    @Override
    protected GuidancePart createIntroduction() {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        // For a side storyline the heading goes under the literal paragraph ID 170. For the main
        // storyline a PropertyIDs constant is used. In both branches the storyline help link is
        // placed between two text runs, so it sits in the middle of a sentence.
        if (fMentionSubPlot) {
            part.addParagraph("Guidance f\u00fcr eine Neben-Storyline", 170, //$NON-NLS-1$
                    "In der Stortelling-Guidance wird jede "); //$NON-NLS-1$
            part.addLink("Storyline", "handlung/#Plotline"); //$NON-NLS-1$ //$NON-NLS-2$
            part.addText(
                    " separat entwickelt. Die Guidance bezieht sich dabei immer auf die in der Toolbar eingestellte Storyline. In diesem Fall ist dies eine Neben-Storyline."); //$NON-NLS-1$
        } else {
            // The main-storyline text is a single addParagraph run, then the link, then a closing
            // run that ends the parenthesis opened in the first run, so the three calls must stay
            // in this order.
            part.addParagraph("Guidance f\u00fcr die Haupt-Storyline", PropertyIDs.GUIDANCE_PART_MAIN_PLOT, //$NON-NLS-1$
                    "Die Guidance reagiert auf den individuellen strukturellen Verlauf der Geschichte. In ObriVik PLUS bezieht sie sich immer auf die Haupt-Storyline. (In ObriVik PRO kann jede "); //$NON-NLS-1$
            part.addLink("Storyline", "handlung/#Plotline"); //$NON-NLS-1$ //$NON-NLS-2$
            part.addText(
                    " separat entwickelt werden, wobei es eine wesentlich ausf\u00fchrlichere Fassung der Guidance f\u00fcr die Haupt-Storyline gibt.)"); //$NON-NLS-1$
        }
        // The paragraph is closed before the character sentence is added, because
        // appendCharacterChoice starts its own text with two line breaks.
        part.endParagraph();
        // Flags start at 0 here. The gender options further down either add kFemale or pass the 0
        // on unchanged.
        appendCharacterChoice(part, 0);
        return part;
    }

    /**
     * Appends two choices to part. The first is a dynamic main-character picker whose menu also
     * holds gender-only radio entries and the add and edit actions. The second is a gender choice,
     * visible only for a chosen character with a default gender, whose options lead to
     * createCommonBeginning. flags is ORed into what the options pass on; the only caller here
     * passes 0.
     */
    private void appendCharacterChoice(final GuidancePart part, final int flags) {
        // Only the lead-in words depend on fMentionSubPlot: the side storyline speaks of its own
        // main character, the main storyline of the story's main character.
        if (fMentionSubPlot) {
            part.addText("\n\nDie <b>Hauptfigur</b> der Neben-Storyline ist "); //$NON-NLS-1$
        } else {
            part.addText("\n\nDie <b>Hauptfigur</b> der Geschichte ist "); //$NON-NLS-1$
        }

        // Menu item that creates a character in a dialog. Once the character exists, its ID is
        // written into the property the picker is bound to, so the new character becomes the
        // selected main character.
        ActionContributionItem addItem = new ActionContributionItem(
									   new AddCharacterAction(new ShellProvider() {
											@Override
											public Shell getShell() {
												return fGuidancePanel.getShell();
											}
									    }, fDocument) {
										@Override
										protected void characterCreated(com.obrivik.model.Character character) {
											// The property ID comes from
											// getMainCharacterOptionPropertyInfo, the same ID that
											// insertDynamicChoice receives below. Writing the new
											// ID here therefore changes what the picker shows.
											ReferenceProperty refProp = (ReferenceProperty) fGuidancePanel
													.getPropertyContainer()
													.findProperty(fDocument
															.getMainCharacterOptionPropertyInfo()
															.getID());
											refProp.setValue(this, character.getID());
										}

							    @Override
							    protected void configureCharacterDialog(CharacterPropertiesDialog dialog) {
								    // The dialog for the new character is configured with the
								    // plot-main-character setting off before it opens.
								    dialog.setIsPlotMainCharacter(false);
							    }
						    } );
        // The edit entry wraps the panel's own fEditCharacterAction instance, so it is not created
        // per part.
        ActionContributionItem editItem = new ActionContributionItem(fGuidancePanel.fEditCharacterAction);

        // Radio menu entry for a main character that is described only by a gender and not by a
        // character element. Running it writes fGender to MAIN_CHARACTER_SEX on the panel's
        // container and sets the MAIN_CHARACTER reference to null, both inside one compound edit.
        class NoCharacterGenderAction extends Action {

            /**
             * Option value written to MAIN_CHARACTER_SEX. The five instances below use the codes 0
             * to 4.
             */
            private final int fGender;

            public NoCharacterGenderAction(final String name, final int gender) {
                // Radio style makes the five gender entries appear in the menu as mutually
                // exclusive marks.
                super(name, Action.AS_RADIO_BUTTON);
                fGender = gender;
            }

            @Override
            public void run() {
                // Both properties are looked up before anything is written. If either one is
                // absent the action returns without changes, so the gender is never written
                // without the reference also being cleared.
                final ScriptElement propertyContainer = fGuidancePanel.getPropertyContainer();
                final OptionProperty scriptElementGenderProperty = (OptionProperty) propertyContainer
                        .findProperty(PropertyIDs.MAIN_CHARACTER_SEX);
                if (scriptElementGenderProperty == null) {
                    return;
                }
                final ReferenceProperty mainCharacterProperty = (ReferenceProperty) propertyContainer
                        .findProperty(PropertyIDs.MAIN_CHARACTER);
                if (mainCharacterProperty == null) {
                    return;
                }
                // startCompoundEdit sits inside the try block, and finally calls endCompoundEdit
                // even if a setValue or updateParts call throws. This keeps the two writes grouped
                // as one edit.
                try {
                    fDocument.startCompoundEdit();
                    // updateParts runs after each write that returns true. When both the gender
                    // and the reference change, the parts are refreshed twice.
                    if (scriptElementGenderProperty.setValue(fGuidancePanel, fGender)) {
                        fGuidancePanel.updateParts();
                    }
                    // Setting the reference to null detaches any chosen character, so the gender
                    // written just above describes the main character instead.
                    if (mainCharacterProperty.setValue(fGuidancePanel, null)) {
                        fGuidancePanel.updateParts();
                    }
                } finally {
                    fDocument.endCompoundEdit();
                }
            }
        }

        // Label and code pairs: weiblich 1, männlich 0, divers 2, geschlechtslos 3, unbestimmten
        // Geschlechts 4. The gender choice below lists the same labels in the same order.
        final ActionContributionItem femaleItem = new ActionContributionItem(
                new NoCharacterGenderAction("weiblich", 1)); //$NON-NLS-1$
        final ActionContributionItem maleItem = new ActionContributionItem(
                new NoCharacterGenderAction("m\u00e4nnlich", 0)); //$NON-NLS-1$
        final ActionContributionItem diverseItem = new ActionContributionItem(
                new NoCharacterGenderAction("divers", 2)); //$NON-NLS-1$
        final ActionContributionItem genderlessItem = new ActionContributionItem(
                new NoCharacterGenderAction("geschlechtslos", 3)); //$NON-NLS-1$
        final ActionContributionItem unspecifiedItem = new ActionContributionItem(
                new NoCharacterGenderAction("unbestimmten Geschlechts", 4)); //$NON-NLS-1$

        // The list order is the menu order passed to insertDynamicChoice. The two separators set
        // the gender radio entries apart from the other picker entries and from the add and edit
        // actions.
        final List additions = new ArrayList();
        additions.add(new Separator());
        additions.add(femaleItem);
        additions.add(maleItem);
        additions.add(diverseItem);
        additions.add(genderlessItem);
        additions.add(unspecifiedItem);
        additions.add(new Separator());
        additions.add(addItem);
        additions.add(editItem);

        // The dynamic choice is bound to the main-character option property on the panel's
        // container. It is checked by the panel's fMainCharacterValidator and gets the additions
        // list as its extra menu items.
        part.insertDynamicChoice(fGuidancePanel.getPropertyContainer(),
				 fDocument.getMainCharacterOptionPropertyInfo().getID(),
				 fGuidancePanel.fMainCharacterValidator, additions);
        part.addText(".\n"); //$NON-NLS-1$

        // Gender choice whose target is resolved on each call. When a main character exists it
        // uses that character as container and property ID 117. Without one it uses the panel's
        // container and ID 20. getPropertyContainer and getPropertyID each ask getMainCharacter
        // for themselves.
        part.insertChoice(new GuidancePart.PropertyProvider() {

            @Override
            public PropertyContainer getPropertyContainer() {
                final ScriptElement mainCharacter = fGuidancePanel.getMainCharacter();
                if (mainCharacter != null) {
                    return mainCharacter;
                }
                return fGuidancePanel.getPropertyContainer();
            }

            // The ID has to match the container returned by getPropertyContainer, which is why
            // both methods branch on the same test.
            @Override
            public int getPropertyID() {
                if (fGuidancePanel.getMainCharacter() != null) {
                    return 117;
                }
                return 20;
            }

            // The choice is hidden when no main character is chosen. It is also hidden once the
            // character's CHARACTER_GENDER has been set to a non-default value, so the guidance
            // asks for a gender only while it is still unknown.
            @Override
            public boolean isVisible() {
                final ScriptElement mainCharacter = fGuidancePanel.getMainCharacter();
                if (mainCharacter == null) {
                    return false;
                }
                // findProperty's result is used without a null check, so a character element is
                // expected to carry a CHARACTER_GENDER property.
                return mainCharacter.findProperty(PropertyIDs.CHARACTER_GENDER).isDefaultValue();
            }
        });
        // The lead-in and the closing full stop are attached to the choice itself through
        // prependChoice and appendChoice, instead of being added as plain text like the other
        // sentences.
        part.prependChoice("Die Figur ist "); //$NON-NLS-1$
        // Only this option adds kFemale. With flags 0 from createIntroduction, 'weiblich' passes
        // kFemale on, while the other four options pass 0 on and so continue through the
        // masculine-worded methods.
        part.addOption(new GuidancePart.Option("weiblich") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createCommonBeginning(flags | kFemale);
			    }
		});
        // Passes flags unchanged, so this option, divers, geschlechtslos and unbestimmten
        // Geschlechts all lead to the same masculine path.
        part.addOption(new GuidancePart.Option("m\u00e4nnlich") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createCommonBeginning(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("divers") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createCommonBeginning(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("geschlechtslos") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createCommonBeginning(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("unbestimmten Geschlechts") { //$NON-NLS-1$
                @Override
                public GuidancePart createNextPart() {
                    return createCommonBeginning(flags);
                }
            });

        part.appendChoice(".\n"); //$NON-NLS-1$
    }

    /**
     * Shared turning-points paragraph with a link to the turning-points help. It links the
     * old-life part with setNextPart, so that part and its paragraph are built as soon as a gender
     * option creates this one.
     */
    private GuidancePart createCommonBeginning(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        part.addParagraph("Wendepunkte", PropertyIDs.GUIDANCE_PART_TURNING_POINTS, //$NON-NLS-1$
                "Jede Storyline hat ihre eigenen "); //$NON-NLS-1$
        part.addLink("Wendepunkte", "wendepunkte/#Wendepunkte"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                ". Durch einen Wendepunkt n\u00e4hert sich die Storyline-Hauptfigur ihrem Ziel entweder oder entfernt sich von ihm. Ein Wendepunkt lenkt die Storyline also entweder zum Positiven oder zum Negativen f\u00fcr die Figur."); //$NON-NLS-1$

        // kFemale alone picks the family of methods. Every later step of the masculine or feminine
        // path calls only methods of its own family, except the few shared helpers that read
        // kFemale themselves.
        if ((flags & kFemale) != 0) {
            part.setNextPart(createOldLifeFemale(flags));
        } else {
            part.setNextPart(createOldLifeMale(flags));
        }
        return part;
    }

    /**
     * Masculine old-life part: a paragraph linking to the locations help, the old-life input
     * field, then the four-way life-quality choice stored in OLD_LIVE_QUALITY. flags passes
     * through unchanged; each dramatic-fall method adds its own quality bit.
     */
    private GuidancePart createOldLifeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        part.addParagraph("Gewohntes Leben", PropertyIDs.GUIDANCE_PART_OLD_WORLD, //$NON-NLS-1$
                "Stelle das gewohnte Leben deines Protagonisten vor. Seine Welt ist statisch: Es passieren die immergleichen Dinge. Der Alltag des Protagonisten besteht aus: seinen Mitmenschen (Lebenspartner, Familie, Freunde, Beziehungen) sowie seinem Milieu, seinem Heim, seiner Stadt (siehe "); //$NON-NLS-1$
        part.addLink("Schaupl\u00e4tze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                "), Arbeitswelt, seinen Hobbys. Das gewohnte Leben besteht oftmals aus einem der Pole \u201aParadies\u2019 oder \u201aHamsterrad\u2019. Im positiven Fall ist es eine erstrebenswerte, harmonische Komfortzone des Mit- und F\u00fcreinanders, im negativen Fall eine sinnentleerte Routine des Neben- und Gegeneinanders."); //$NON-NLS-1$

        // Inherited helper that adds the free-text field for the old life, labelled like the
        // paragraph heading. It sits between the explanation and the choice sentence.
        addOldLiveField(part, "Gewohntes Leben"); //$NON-NLS-1$

        part.addText("\n\nDer Protagonist f\u00fchrt zu Beginn ein "); //$NON-NLS-1$
        // The addOption calls that follow fill this choice, and ' Leben.' is added only after the
        // last option, so the sentence reads around whichever option is shown.
        part.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
        part.addOption(new GuidancePart.Option("gl\u00fcckliches") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createDramaticFallHappyMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("zufriedenes") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createDramaticFallSatisfiedMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("unzufriedenes") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createDramaticFallDissatisfiedMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("ungl\u00fcckliches") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createDramaticFallUnhappyMale(flags);
			    }
		});
        part.addText(" Leben."); //$NON-NLS-1$
        return part;
    }

    /**
     * Happy start: adds kHappy and explains that a higher position means a deeper fall. The
     * inciting-incident part is built immediately. kHappy later makes
     * addCommonTurningPoint1ContinuedPositiveMale warn that an upward first plot point changes
     * little.
     */
    private GuidancePart createDramaticFallHappyMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        final int nextFlags = flags | kHappy;
        part.addParagraph("Fallh\u00f6he", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, //$NON-NLS-1$
                "Je gl\u00fccklicher der Protagonist in seinem Leben ist, desto mehr steht f\u00fcr ihn auf dem Spiel. Die Gefahr ist sp\u00fcrbar, dass er durch die kommenden Geschehnisse seine Liebsten und alles, war er in seinem Leben erreicht hat, verlieren k\u00f6nnte: Je h\u00f6her man steht, desto tiefer kann man fallen."); //$NON-NLS-1$
        part.setNextPart(createIncitingIncidentMale(nextFlags));
        return part;
    }

    /**
     * Same as the happy variant but with kSatisfied and 'zufriedener' wording. kSatisfied later
     * makes the no-discrepancy warning read 'zufrieden' instead of 'glücklich'.
     */
    private GuidancePart createDramaticFallSatisfiedMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        final int nextFlags = flags | kSatisfied;
        part.addParagraph("Fallh\u00f6he", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, //$NON-NLS-1$
                "Je zufriedener der Protagonist in seinem Leben ist, desto mehr steht f\u00fcr ihn auf dem Spiel. Die Gefahr ist sp\u00fcrbar, dass er durch die kommenden Geschehnisse seine Liebsten und alles, war er in seinem Leben erreicht hat, verlieren k\u00f6nnte: Je h\u00f6her man steht, desto tiefer kann man fallen."); //$NON-NLS-1$
        part.setNextPart(createIncitingIncidentMale(nextFlags));
        return part;
    }

    /**
     * A dissatisfied start gets no fall-height paragraph. The part only forwards flags with
     * kDissatisfied, which later triggers the 'Keine Fallhöhe etabliert' warning if plot point 1
     * moves away from the Want.
     */
    private GuidancePart createDramaticFallDissatisfiedMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        part.setNextPart(createIncitingIncidentMale(flags | kDissatisfied));
        return part;
    }

    /**
     * Text-free part that forwards kUnhappy. At a downward first plot point, with kDissatisfied
     * unset, the fall-height warning then reads 'unglücklich'.
     */
    private GuidancePart createDramaticFallUnhappyMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        part.setNextPart(createIncitingIncidentMale(flags | kUnhappy));
        return part;
    }

    /**
     * Feminine counterpart of createOldLifeMale. The texts differ in pronouns and in the 'ihrer'
     * before Arbeitswelt, and each option routes to the matching ...Female dramatic-fall method.
     */
    private GuidancePart createOldLifeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        part.addParagraph("Gewohntes Leben", PropertyIDs.GUIDANCE_PART_OLD_WORLD, //$NON-NLS-1$
                "Stelle das gewohnte Leben deiner Protagonistin vor. Ihre Welt ist statisch: Es passieren die immergleichen Dinge. Der Alltag der Protagonistin besteht aus: ihren Mitmenschen (Lebenspartner, Familie, Freunde, Beziehungen) sowie ihrem Milieu, ihrem Heim, ihrer Stadt (siehe "); //$NON-NLS-1$
        part.addLink("Schaupl\u00e4tze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                "), ihrer Arbeitswelt, ihren Hobbys. Das gewohnte Leben besteht oftmals aus einem der Pole \u201aParadies\u2019 oder \u201aHamsterrad\u2019. Im positiven Fall ist es eine erstrebenswerte, harmonische Komfortzone des Mit- und F\u00fcreinanders, im negativen Fall eine sinnentleerte Routine des Neben- und Gegeneinanders."); //$NON-NLS-1$

        addOldLiveField(part, "Gewohntes Leben"); //$NON-NLS-1$

        part.addText("\n\nDie Protagonistin f\u00fchrt zu Beginn ein "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
        part.addOption(new GuidancePart.Option("gl\u00fcckliches") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createDramaticFallHappyFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("zufriedenes") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createDramaticFallSatisfiedFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("unzufriedenes") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createDramaticFallDissatisfiedFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("ungl\u00fcckliches") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createDramaticFallUnhappyFemale(flags);
			    }
		});
        part.addText(" Leben."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine happy start: adds kHappy and chains to the feminine inciting incident.
     */
    private GuidancePart createDramaticFallHappyFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        final int nextFlags = flags | kHappy;
        part.addParagraph("Fallh\u00f6he", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, //$NON-NLS-1$
                "Je gl\u00fccklicher die Protagonistin in ihrem Leben ist, desto mehr steht f\u00fcr sie auf dem Spiel. Die Gefahr ist sp\u00fcrbar, dass sie durch die kommenden Geschehnisse ihre Liebsten und alles, war sie in ihrem Leben erreicht hat, verlieren k\u00f6nnte: Je h\u00f6her man steht, desto tiefer kann man fallen."); //$NON-NLS-1$
        part.setNextPart(createIncitingIncidentFemale(nextFlags));
        return part;
    }

    /**
     * Feminine satisfied start: adds kSatisfied, which later selects 'zufrieden' in the
     * no-discrepancy warning.
     */
    private GuidancePart createDramaticFallSatisfiedFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        final int nextFlags = flags | kSatisfied;
        part.addParagraph("Fallh\u00f6he", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, //$NON-NLS-1$
                "Je zufriedener die Protagonistin in ihrem Leben ist, desto mehr steht f\u00fcr sie auf dem Spiel. Die Gefahr ist sp\u00fcrbar, dass sie durch die kommenden Geschehnisse ihre Liebsten und alles, war sie in ihrem Leben erreicht hat, verlieren k\u00f6nnte: Je h\u00f6her man steht, desto tiefer kann man fallen."); //$NON-NLS-1$
        part.setNextPart(createIncitingIncidentFemale(nextFlags));
        return part;
    }

    /**
     * Feminine dissatisfied start: no paragraph, only kDissatisfied added before the inciting
     * incident.
     */
    private GuidancePart createDramaticFallDissatisfiedFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        part.setNextPart(createIncitingIncidentFemale(
                flags | kDissatisfied));
        return part;
    }

    /**
     * Feminine unhappy start: no paragraph, only kUnhappy added before the inciting incident.
     */
    private GuidancePart createDramaticFallUnhappyFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 0);
        part.setNextPart(createIncitingIncidentFemale(flags | kUnhappy));
        return part;
    }

    /**
     * First part with a station interaction, 'Anfang'. It explains the inciting incident with a
     * link to the main-conflict help, adds a checkbox hint about the impulse, then asks for
     * IMPULSE_DIRECTION. 'positiv' and 'negativ' pick the matching refusal part. 'keine Wendung'
     * and 'nicht vorhanden' both go to the neutral one, and only the latter adds kNoImpulse.
     */
    private GuidancePart createIncitingIncidentMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 1);
        part.addStationInteraction("Anfang", 0); //$NON-NLS-1$
        part.addParagraph("Ausl\u00f6sendes Ereignis", PropertyIDs.GUIDANCE_PART_KICK_OFF, "Das ausl\u00f6sende Ereignis f\u00fchrt zum "); //$NON-NLS-1$ //$NON-NLS-2$
        part.addLink("Hauptkonflikt", "narrative-kategorien/#Konflikt"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                ". Es ist dessen Vorbote, deutet oder k\u00fcndigt ihn an: Der Protagonist erh\u00e4lt eine Nachricht, entdeckt eine Information oder ein Zeichen. Ihn erreicht der Ruf eines Abenteuers, das ihn aus seinem gewohnten Leben entf\u00fchren will. Dieser Ruf kann ein Notruf, Weckruf oder Lockruf sein: eine Warnung, Drohung, St\u00f6rung oder Attacke, aber auch ein Versprechen, ein Angebot, eine Chance, eine Versuchung, ein Katalysator. Indem man den Ruf mehrfach ert\u00f6nen l\u00e4sst, kann man ihm noch mehr Nachdruck verleihen. Es wird klar: F\u00fcr den Protagonisten zeichnet sich eine Ver\u00e4nderung in seinem Leben ab.\n"); //$NON-NLS-1$
        // Checkbox hint stored under GUIDANCE_PART_DRAMATIC_EVENT_CHECK. The text run before it
        // ends with a line break, so the hint starts on its own line.
        part.addCheckboxParagraph("Ansto\u00df", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, //$NON-NLS-1$
                "Durch das ausl\u00f6sende Ereignis erf\u00e4hrt der Protagonist einen Ansto\u00df: Er wird aufgefordert, sich mit einer bestimmten Aufgabe auseinanderzusetzen. Er wird aus seinem Ruhezustand gerissen und in Alarmbereitschaft versetzt."); //$NON-NLS-1$
        part.endParagraph();
        part.addText("\n\nDer <b>Ansto\u00df</b> ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
        part.addOption(new GuidancePart.Option("positiv") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createRefusalPositiveMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("negativ") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createRefusalNegativeMale(flags);
			    }
		});
        // No turn at the impulse still counts as an impulse, so flags pass unchanged and the
        // impulse outline is kept.
        part.addOption(new GuidancePart.Option("keine Wendung") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createRefusalNeutralMale(flags);
			    }
		});
        // kNoImpulse makes createRefusalNeutralMale skip the impulse outline. Apart from that,
        // this option follows the same path as 'keine Wendung'.
        part.addOption(new GuidancePart.Option("nicht vorhanden") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createRefusalNeutralMale(flags | kNoImpulse);
			    }
		});
        part.addText(" f\u00fcr den Protagonisten."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine inciting incident. Its options route to the ...Female refusal methods, with the
     * same kNoImpulse rule for 'nicht vorhanden'.
     */
    private GuidancePart createIncitingIncidentFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 1);
        part.addStationInteraction("Anfang", 0); //$NON-NLS-1$
        part.addParagraph("Ausl\u00f6sendes Ereignis", PropertyIDs.GUIDANCE_PART_KICK_OFF, "Das ausl\u00f6sende Ereignis f\u00fchrt zum "); //$NON-NLS-1$ //$NON-NLS-2$
        part.addLink("Hauptkonflikt", "narrative-kategorien/#Konflikt"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                ". Es ist dessen Vorbote, deutet oder k\u00fcndigt ihn an: Die Protagonistin erh\u00e4lt eine Nachricht, entdeckt eine Information oder ein Zeichen. Sie erreicht der Ruf eines Abenteuers, das sie aus ihrem gewohnten Leben entf\u00fchren will. Dieser Ruf kann ein Notruf, Weckruf oder Lockruf sein: eine Warnung, Drohung, St\u00f6rung oder Attacke, aber auch ein Versprechen, ein Angebot, eine Chance, eine Versuchung, ein Katalysator. Indem man den Ruf mehrfach ert\u00f6nen l\u00e4sst, kann man ihm noch mehr Nachdruck verleihen. Es wird klar: F\u00fcr die Protagonistin zeichnet sich eine Ver\u00e4nderung in ihrem Leben ab.\n"); //$NON-NLS-1$
        part.addCheckboxParagraph("Ansto\u00df", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, //$NON-NLS-1$
                "Durch das ausl\u00f6sende Ereignis erf\u00e4hrt die Protagonistin einen Ansto\u00df: Sie wird aufgefordert, sich mit einer bestimmten Aufgabe auseinanderzusetzen. Sie wird aus ihrem Ruhezustand gerissen und in Alarmbereitschaft versetzt."); //$NON-NLS-1$
        part.endParagraph();
        part.addText("\n\nDer <b>Ansto\u00df</b> ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
        part.addOption(new GuidancePart.Option("positiv") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createRefusalPositiveFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("negativ") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createRefusalNegativeFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("keine Wendung") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createRefusalNeutralFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("nicht vorhanden") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createRefusalNeutralFemale(flags | kNoImpulse);
			    }
		});
        part.addText(" f\u00fcr die Protagonistin."); //$NON-NLS-1$
        return part;
    }

    /**
     * Upward impulse: the impulse outline titled 'Anstoß', the Need paragraph and field, then the
     * first-plot-point part for an upward impulse, built at once. The three refusal variants
     * differ only in the outline test and in which turning-point-1 method they chain to.
     */
    private GuidancePart createRefusalPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 2);
        addTurningPointOutline(part, 0, "Ansto\u00df"); //$NON-NLS-1$
        addRefusalContinuedMale(part);
        part.setNextPart(createTurningPoint1PositiveMale(flags));
        return part;
    }

    /**
     * Downward impulse: same content as the upward variant, chained to
     * createTurningPoint1NegativeMale.
     */
    private GuidancePart createRefusalNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 2);
        addTurningPointOutline(part, 0, "Ansto\u00df"); //$NON-NLS-1$
        addRefusalContinuedMale(part);
        part.setNextPart(createTurningPoint1NegativeMale(flags));
        return part;
    }

    /**
     * Reached from both 'keine Wendung' and 'nicht vorhanden'. With flags kNoImpulse|kHappy the
     * impulse outline is skipped, while kHappy alone keeps it; the Need paragraph is added in both
     * cases.
     */
    private GuidancePart createRefusalNeutralMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 2);
        if ((flags & kNoImpulse) == 0) {
            addTurningPointOutline(part, 0, "Ansto\u00df"); //$NON-NLS-1$
        }
        addRefusalContinuedMale(part);
        part.setNextPart(createTurningPoint1NeutralMale(flags));
        return part;
    }

    /**
     * Feminine upward impulse: outline, feminine Need paragraph, then the feminine upward plot
     * point 1.
     */
    private GuidancePart createRefusalPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 2);
        addTurningPointOutline(part, 0, "Ansto\u00df"); //$NON-NLS-1$
        addRefusalContinuedFemale(part);
        part.setNextPart(createTurningPoint1PositiveFemale(flags));
        return part;
    }

    /**
     * Feminine downward impulse, chained to createTurningPoint1NegativeFemale.
     */
    private GuidancePart createRefusalNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 2);
        addTurningPointOutline(part, 0, "Ansto\u00df"); //$NON-NLS-1$
        addRefusalContinuedFemale(part);
        part.setNextPart(createTurningPoint1NegativeFemale(flags));
        return part;
    }

    /**
     * Feminine neutral impulse. kNoImpulse drops the outline exactly as in the masculine variant.
     */
    private GuidancePart createRefusalNeutralFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 2);
        if ((flags & kNoImpulse) == 0) {
            addTurningPointOutline(part, 0, "Ansto\u00df"); //$NON-NLS-1$
        }
        addRefusalContinuedFemale(part);
        part.setNextPart(createTurningPoint1NeutralFemale(flags));
        return part;
    }

    /**
     * Masculine Need paragraph with a link to the wound help page, followed by the inherited Need
     * input field. It adds no choice, so callers link the next part with setNextPart.
     */
    private void addRefusalContinuedMale(final GuidancePart part) {
        part.addParagraph("Bed\u00fcrfnis \u2013 Need", PropertyIDs.GUIDANCE_PART_NEED, //$NON-NLS-1$
                "Das Need des Protagonisten ist ein inneres Defizit, das ihm selbst (noch) gar nicht bewusst ist. Etwas Essenzielles fehlt in seinem Leben: etwas, das nicht seine k\u00f6rperlichen Bed\u00fcrfnisse stillt, sondern seine seelischen; etwas, das nicht materiell greif- oder messbar ist. Es ist der Mangel an Liebe, W\u00fcrde, Anerkennung, Vertrauen, Unabh\u00e4ngigkeit, Aufmerksamkeit, Geborgenheit, Trost. Dieses Defizit ist grundlegend. Es existiert schon l\u00e4nger, vor Beginn der Geschichte, m\u00f6glicherweise hat es etwas mit seiner "); //$NON-NLS-1$
        part.addLink("Wunde", "figuren/#Wunde"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                " zu tun. Es pr\u00e4gt den Charakter des Protagonisten. Auch wenn dieser es ignoriert, vor sich selbst verbirgt oder unterdr\u00fcckt, ist es tief in ihm vergraben. Denn aus dieser Verdr\u00e4ngung leitet sich eine stille Sehnsucht ab. Somit stellt das Need den inneren Antrieb des Protagonisten dar, seine eigentliche Motivation, aber auch die Ursache seiner Niederlagen. Sein unbewusstes, needgesteuertes Handeln macht ihn jedoch nicht nur zum Opfer der Umst\u00e4nde, sondern gleichzeitig zum T\u00e4ter: Aufgrund seiner eigenen, noch unerkannten psychischen Not verletzt er seine Mitmenschen. Dieses Verhalten macht den Protagonisten dreidimensional und menschlich."); //$NON-NLS-1$
        // The field label uses the gender-neutral 'Hauptfigur', so both wordings share the same
        // label text.
        addNeedField(part, "Das Need der Hauptfigur ist"); //$NON-NLS-1$
    }

    /**
     * Feminine Need paragraph. The wound link and field label are the same as in the masculine
     * version.
     */
    private void addRefusalContinuedFemale(final GuidancePart part) {
        part.addParagraph("Bed\u00fcrfnis \u2013 Need", PropertyIDs.GUIDANCE_PART_NEED, //$NON-NLS-1$
                "Das Need der Protagonistin ist ein inneres Defizit, das ihr selbst (noch) gar nicht bewusst ist. Etwas Essenzielles fehlt in ihrem Leben: etwas, das nicht ihre k\u00f6rperlichen Bed\u00fcrfnisse stillt, sondern ihre seelischen; etwas, das nicht materiell greif- oder messbar ist. Es ist der Mangel an Liebe, W\u00fcrde, Anerkennung, Vertrauen, Unabh\u00e4ngigkeit, Aufmerksamkeit, Geborgenheit, Trost. Dieses Defizit ist grundlegend. Es existiert schon l\u00e4nger, vor Beginn der Geschichte, m\u00f6glicherweise hat es etwas mit ihrer "); //$NON-NLS-1$
        part.addLink("Wunde", "figuren/#Wunde"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                " zu tun. Es pr\u00e4gt den Charakter der Protagonistin. Auch wenn sie es ignoriert, vor sich selbst verbirgt oder unterdr\u00fcckt, ist es tief in ihr vergraben. Denn aus dieser Verdr\u00e4ngung leitet sich ihre stille Sehnsucht ab. Somit stellt das Need den inneren Antrieb der Protagonistin dar, ihre eigentliche Motivation, aber auch die Ursache ihrer Niederlagen. Ihr unbewusstes, needgesteuertes Handeln macht sie jedoch nicht nur zum Opfer der Umst\u00e4nde, sondern gleichzeitig zur T\u00e4terin: Aufgrund ihrer eigenen, noch unerkannten psychischen Not verletzt sie ihre Mitmenschen. Dieses Verhalten macht die Protagonistin dreidimensional und menschlich."); //$NON-NLS-1$
        addNeedField(part, "Das Need der Hauptfigur ist"); //$NON-NLS-1$
    }

    /**
     * Opens each first-plot-point part with the section's station interaction, before the gendered
     * text is added.
     */
    private void addCommonTurningPoint1(final GuidancePart part, final int flags) {
        part.addStationInteraction("Diesen Abschnitt", 2); //$NON-NLS-1$
    }

    /**
     * Shared head of every masculine first-plot-point part: station interaction, the
     * dramatic-event paragraph with the foreshadowing link, a checkbox hint and the plot-point-1
     * outline. Callers add the direction choice afterwards.
     */
    private void addCommonTurningPoint1Male(final GuidancePart part, final int flags) {
        addCommonTurningPoint1(part, flags);
        part.addParagraph("Einschneidendes Ereignis", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Etwas passiert, das die im Ansto\u00df platzierte "); //$NON-NLS-1$ //$NON-NLS-2$
        part.addLink("Andeutung", "erzahltechniken/#Andeutung"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                " einl\u00f6st. Vielleicht ist die Tragweite dieses Ereignisses dem Protagonisten im ersten Moment noch gar nicht klar und er meint vielmehr, dass er bereits das Gr\u00f6bste \u00fcberstanden hat. Aber in Wahrheit ist das Ereignis einschneidend: unerwartet, unerh\u00f6rt oder unerbittlich. Es wird den weiteren Verlauf der Handlung pr\u00e4gen.\n"); //$NON-NLS-1$
        // fPlotPointName is spliced into the heading, the hint text and the outline title, so all
        // three show the same inherited term followed by ' 1'.
        part.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "Der " + //$NON-NLS-1$ //$NON-NLS-2$
                fPlotPointName
                + " 1 lenkt die Storyline entweder in einen positiven (aufsteigenden) oder in einen negativen (absteigenden) Verlauf. Idealerweise verk\u00f6rpert er das Best- bzw. Schlimmstm\u00f6gliche, das dem Protagonisten gem\u00e4\u00df seiner Exposition widerfahren kann."); //$NON-NLS-1$
        addTurningPointOutline(part, 1, fPlotPointName + " 1"); //$NON-NLS-1$
    }

    /**
     * After an upward impulse, asks via PLOT_POINT_ONE_DIRECTION whether plot point 1 moves the
     * protagonist nearer to or further from his Want. The answers lead to the positive-positive or
     * positive-negative continuation.
     */
    private GuidancePart createTurningPoint1PositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Male(part, flags);
        part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten "); //$NON-NLS-1$ //$NON-NLS-2$
        part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
        part.addOption(new GuidancePart.Option("n\u00e4her zu") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1PositivePositiveMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("weiter weg von") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1PositiveNegativeMale(flags);
			    }
		});
        part.addText(" seinem Want."); //$NON-NLS-1$
        return part;
    }

    /**
     * After a downward impulse; the answers lead to the negative-positive or negative-negative
     * continuation.
     */
    private GuidancePart createTurningPoint1NegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Male(part, flags);
        part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten "); //$NON-NLS-1$ //$NON-NLS-2$
        part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
        part.addOption(new GuidancePart.Option("n\u00e4her zu") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1NegativePositiveMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("weiter weg von") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1NegativeNegativeMale(flags);
			    }
		});
        part.addText(" seinem Want."); //$NON-NLS-1$
        return part;
    }

    /**
     * Used when the impulse had no direction or was absent. 'näher zu' reuses the
     * positive-positive continuation and 'weiter weg von' the negative-negative one, so only plot
     * point 1's own direction decides the path.
     */
    private GuidancePart createTurningPoint1NeutralMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Male(part, flags);
        part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten "); //$NON-NLS-1$ //$NON-NLS-2$
        part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
        part.addOption(new GuidancePart.Option("n\u00e4her zu") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1PositivePositiveMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("weiter weg von") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1NegativeNegativeMale(flags);
			    }
		});
        part.addText(" seinem Want."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine head of the first-plot-point parts: the same station interaction, paragraph, link,
     * checkbox and outline, with feminine pronouns.
     */
    private void addCommonTurningPoint1Female(final GuidancePart part, final int flags) {
        addCommonTurningPoint1(part, flags);
        part.addParagraph("Einschneidendes Ereignis", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Etwas passiert, das die im Ansto\u00df platzierte "); //$NON-NLS-1$ //$NON-NLS-2$
        part.addLink("Andeutung", "erzahltechniken/#Andeutung"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                " einl\u00f6st. Vielleicht ist die Tragweite dieses Ereignisses der Protagonistin im ersten Moment noch gar nicht klar und sie meint vielmehr, dass sie bereits das Gr\u00f6bste \u00fcberstanden hat. Aber in Wahrheit ist das Ereignis einschneidend: unerwartet, unerh\u00f6rt oder unerbittlich. Es wird den weiteren Verlauf der Handlung pr\u00e4gen.\n"); //$NON-NLS-1$
        part.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "Der " + //$NON-NLS-1$ //$NON-NLS-2$
                fPlotPointName
                + " 1 lenkt die Storyline entweder in einen positiven (aufsteigenden) oder in einen negativen (absteigenden) Verlauf. Idealerweise verk\u00f6rpert er das Best- bzw. Schlimmstm\u00f6gliche, das der Protagonistin gem\u00e4\u00df ihrer Exposition widerfahren kann."); //$NON-NLS-1$
        addTurningPointOutline(part, 1, fPlotPointName + " 1"); //$NON-NLS-1$
    }

    /**
     * Feminine plot point 1 after an upward impulse, asking about 'ihrem Want'.
     */
    private GuidancePart createTurningPoint1PositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(part, flags);
        part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin "); //$NON-NLS-1$ //$NON-NLS-2$
        part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
        part.addOption(new GuidancePart.Option("n\u00e4her zu") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1PositivePositiveFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("weiter weg von") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1PositiveNegativeFemale(flags);
			    }
		});
        part.addText(" ihrem Want."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine plot point 1 after a downward impulse.
     */
    private GuidancePart createTurningPoint1NegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(part, flags);
        part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin "); //$NON-NLS-1$ //$NON-NLS-2$
        part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
        part.addOption(new GuidancePart.Option("n\u00e4her zu") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1NegativePositiveFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("weiter weg von") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1NegativeNegativeFemale(flags);
			    }
		});
        part.addText(" ihrem Want."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine plot point 1 after a neutral or absent impulse; the answers reuse the
     * positive-positive and negative-negative continuations.
     */
    private GuidancePart createTurningPoint1NeutralFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(part, flags);
        part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin "); //$NON-NLS-1$ //$NON-NLS-2$
        part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
        part.addOption(new GuidancePart.Option("n\u00e4her zu") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1PositivePositiveFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("weiter weg von") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createTurningPoint1NegativeNegativeFemale(flags);
			    }
		});
        part.addText(" ihrem Want."); //$NON-NLS-1$
        return part;
    }

    /**
     * The impulse direction in the method name has no effect on content. PositivePositive and
     * NegativePositive both call the upward continuation, so from here on only plot point 1's
     * direction matters, together with the start-quality flags.
     */
    private GuidancePart createTurningPoint1PositivePositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedPositiveMale(part, flags);
        return part;
    }

    /**
     * Moving away from the Want after an upward impulse uses the downward continuation. Its
     * fall-height warning depends only on kDissatisfied and kUnhappy.
     */
    private GuidancePart createTurningPoint1PositiveNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedNegativeMale(part, flags);
        return part;
    }

    /**
     * Upward plot point after a downward impulse; same content as PositivePositive.
     */
    private GuidancePart createTurningPoint1NegativePositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedPositiveMale(part, flags);
        return part;
    }

    /**
     * Downward plot point after a downward impulse; same content as PositiveNegative.
     */
    private GuidancePart createTurningPoint1NegativeNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedNegativeMale(part, flags);
        return part;
    }

    /**
     * Feminine upward continuation. The no-discrepancy warning appears for a happy or satisfied
     * start.
     */
    private GuidancePart createTurningPoint1PositivePositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedPositiveFemale(part, flags);
        return part;
    }

    /**
     * Feminine downward continuation reached after an upward impulse.
     */
    private GuidancePart createTurningPoint1PositiveNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedNegativeFemale(part, flags);
        return part;
    }

    /**
     * Feminine upward continuation reached after a downward impulse.
     */
    private GuidancePart createTurningPoint1NegativePositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedPositiveFemale(part, flags);
        return part;
    }

    /**
     * Feminine downward continuation reached after a downward impulse.
     */
    private GuidancePart createTurningPoint1NegativeNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1ContinuedNegativeFemale(part, flags);
        return part;
    }

    /**
     * Adds the goal paragraph with the creed link, the inherited Want field, and the Want-and-Need
     * paragraph. Both continuation variants call it after their optional warning and before the
     * WANT_AND_NEED choice.
     */
    private void addCommonTurningPoint1WantNeedMale(final GuidancePart part) {
        part.addParagraph("Ziel \u2013 Want", PropertyIDs.GUIDANCE_PART_GOAL, //$NON-NLS-1$
                "Durch das einschneidende Ereignis hat der Protagonist ein Ziel bekommen. Dieses Ziel entspricht seinem "); //$NON-NLS-1$
        part.addLink("Credo", "figuren/#Credo"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                ". Es ist materiell, vordergr\u00fcndig und konkret: die Bef\u00f6rderung, der siegreiche Wettkampf oder das Traumauto. Es stellt die \u00e4u\u00dfere Fokussierung der Handlung dar und setzt diese in Gang, indem es eine Bewegungsrichtung vorgibt. Dieses Ziel muss nicht moralisch gut oder richtig sein. Oft ist es sogar das Gegenteil \u2013 und damit Ausdruck einer Verblendung des Protagonisten. Es ist das, was der Protagonist begehrt oder zu wollen glaubt: sein erkl\u00e4rtes Verlangen, womit er sich identifiziert und wof\u00fcr er alles gibt. W\u00fcrde man den Protagonisten nach seinem Ziel fragen, h\u00e4tte er eine klare Antwort. Und auch der Zuschauer w\u00fcrde auf die Frage, worum es in der Geschichte geht, mit dem Want des Protagonisten antworten.\n" + //$NON-NLS-1$
                        "Das Want braucht zun\u00e4chst noch gar nicht so dringlich zu sein. Denn dann kann sich seine Bedeutung im Verlauf des zweiten Aktes weiter steigern. Es kann sich auch modifizieren, in Etappen unterteilen oder weiterentwickeln, aber es sollte sich nicht komplett \u00e4ndern."); //$NON-NLS-1$
        // The Want field comes between the two paragraphs, so the writer records the Want before
        // reading how it relates to the Need.
        addWantField(part, "Das Want der Hauptfigur in dieser Storyline ist"); //$NON-NLS-1$
        part.addParagraph("Want und Need", PropertyIDs.GUIDANCE_PART_WANT_AND_NEED, //$NON-NLS-1$
                "Das Want betrifft das Spezifische einer Handlung, ihr Alleinstellungsmerkmal, das sie originell, besonders und einzigartig macht.\n" + //$NON-NLS-1$
                        "Das Need ist dagegen der allgemeing\u00fcltige, archetypische Aspekt, den jede Geschichte auch haben sollte. Es repr\u00e4sentiert das Thema der Geschichte und enth\u00fcllt sich in der Art und Weise, wie der Protagonist sein Want verfolgt.\n" + //$NON-NLS-1$
                        "Zwischen Want und Need besteht eine latente Verbindung, die gegen Ende der Geschichte offenbar wird."); //$NON-NLS-1$
    }

    /**
     * Feminine goal and Want-and-Need paragraphs. The sentence block about the Want growing more
     * urgent in act two is the same in both wordings.
     */
    private void addCommonTurningPoint1WantNeedFemale(final GuidancePart part) {
        part.addParagraph("Ziel \u2013 Want", PropertyIDs.GUIDANCE_PART_GOAL, //$NON-NLS-1$
                "Durch das einschneidende Ereignis hat die Protagonistin ein Ziel bekommen. Dieses Ziel entspricht ihrem "); //$NON-NLS-1$
        part.addLink("Credo", "figuren/#Credo"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                ". Es ist materiell, vordergr\u00fcndig und konkret: die Bef\u00f6rderung, der siegreiche Wettkampf oder das Traumauto. Es stellt die \u00e4u\u00dfere Fokussierung der Handlung dar und setzt diese in Gang, indem es eine Bewegungsrichtung vorgibt. Dieses Ziel muss nicht moralisch gut oder richtig sein. Oft ist es sogar das Gegenteil \u2013 und damit Ausdruck einer Verblendung der Protagonistin. Es ist das, was die Protagonistin begehrt oder zu wollen glaubt: ihr erkl\u00e4rtes Verlangen, womit sie sich identifiziert und wof\u00fcr sie alles gibt. W\u00fcrde man die Protagonistin nach ihrem Ziel fragen, h\u00e4tte sie eine klare Antwort. Und auch der Zuschauer w\u00fcrde auf die Frage, worum es in der Geschichte geht, mit dem Want der Protagonistin antworten.\n" + //$NON-NLS-1$
                        "Das Want braucht zun\u00e4chst noch gar nicht so dringlich zu sein. Denn dann kann sich seine Bedeutung im Verlauf des zweiten Aktes weiter steigern. Es kann sich auch modifizieren, in Etappen unterteilen oder weiterentwickeln, aber es sollte sich nicht komplett \u00e4ndern."); //$NON-NLS-1$
        addWantField(part, "Das Want der Hauptfigur in dieser Storyline ist"); //$NON-NLS-1$
        part.addParagraph("Want und Need", PropertyIDs.GUIDANCE_PART_WANT_AND_NEED, //$NON-NLS-1$
                "Das Want betrifft das Spezifische einer Handlung, ihr Alleinstellungsmerkmal, das sie originell, besonders und einzigartig macht.\n" + //$NON-NLS-1$
                        "Das Need ist dagegen der allgemeing\u00fcltige, archetypische Aspekt, den jede Geschichte auch haben sollte. Es repr\u00e4sentiert das Thema der Geschichte und enth\u00fcllt sich in der Art und Weise, wie die Protagonistin ihr Want verfolgt.\n" + //$NON-NLS-1$
                        "Zwischen Want und Need besteht eine latente Verbindung, die gegen Ende der Geschichte offenbar wird."); //$NON-NLS-1$
    }

    /**
     * Shown when Want and Need match. The match parts add kWantNeedMatch right after this
     * paragraph.
     */
    private void addWantNeedMatchMale(final GuidancePart part) {
        part.addParagraph("Gleichklang von Want und Need", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, //$NON-NLS-1$
                "Der Protagonist verfolgt ein Ziel, das sich grunds\u00e4tzlich mit seinem inneren Bed\u00fcrfnis deckt: Sein Want - z.B. ein Rennen zu gewinnen - ist gleichzeitig sein Herzenswunsch und damit von vorneherein im Einklang mit seinem Need - z.B. der Sehnsucht nach Anerkennung. Da der Protagonist bereits eine Ahnung von seinem Need hat, kann er sich charakterlich nur noch begrenzt weiterentwickeln."); //$NON-NLS-1$
    }

    /**
     * Feminine paragraph for matching Want and Need.
     */
    private void addWantNeedMatchFemale(final GuidancePart part) {
        part.addParagraph("Gleichklang von Want und Need", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, //$NON-NLS-1$
                "Die Protagonistin verfolgt ein Ziel, das sich grunds\u00e4tzlich mit ihrem inneren Bed\u00fcrfnis deckt: Ihr Want - z.B. ein Rennen zu gewinnen - ist gleichzeitig ihr Herzenswunsch und damit von vorneherein im Einklang mit ihrem Need - z.B. der Sehnsucht nach Anerkennung. Da die Protagonistin bereits eine Ahnung von ihrem Need hat, kann sie sich charakterlich nur noch begrenzt weiterentwickeln."); //$NON-NLS-1$
    }

    /**
     * Shown when Want and Need contradict each other. The conflict parts add no bit, so the
     * cleared kWantNeedMatch later brings up the follow-Want-or-Need question.
     */
    private void addWantNeedConflictMale(final GuidancePart part) {
        part.addParagraph("Widerspruch zwischen Want und Need", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, //$NON-NLS-1$
                "Je gr\u00f6\u00dfer die Diskrepanz zwischen Want und Need ist, desto mehr ist der Protagonist im Unreinen mit sich. Wenn z.B. sein Want darin besteht, die Erwartung seines Vaters zu erf\u00fcllen, sein Need aber seine Selbstfindung ist, wird sich das Want fr\u00fcher oder sp\u00e4ter als falsches Mittel erweisen, um gl\u00fccklich zu werden. Dann wird der Protagonist vor dem dramatischen Dilemma stehen, sich f\u00fcr das eine und gegen das andere entscheiden zu m\u00fcssen \u2013 denn beides kann er nicht haben oder erreichen."); //$NON-NLS-1$
    }

    /**
     * Feminine paragraph for conflicting Want and Need.
     */
    private void addWantNeedConflictFemale(final GuidancePart part) {
        part.addParagraph("Widerspruch zwischen Want und Need", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, //$NON-NLS-1$
                "Je gr\u00f6\u00dfer die Diskrepanz zwischen Want und Need ist, desto mehr ist die Protagonistin im Unreinen mit sich. Wenn z.B. ihr Want darin besteht, die Erwartung ihres Vaters zu erf\u00fcllen, ihr Need aber ihre Selbstfindung ist, wird sich das Want fr\u00fcher oder sp\u00e4ter als falsches Mittel erweisen, um gl\u00fccklich zu werden. Dann wird die Protagonistin vor dem dramatischen Dilemma stehen, sich f\u00fcr das eine und gegen das andere entscheiden zu m\u00fcssen \u2013 denn beides kann sie nicht haben oder erreichen."); //$NON-NLS-1$
    }

    /**
     * kWantNeedMatch set here makes station 9 skip the follow-Want-or-Need question. It also
     * selects the matching-Want wording of the happy-end paragraphs.
     */
    private GuidancePart createWantNeedMatchNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchMale(part);
        part.setNextPart(createSecondActNegativeMale(flags | kWantNeedMatch));
        return part;
    }

    /**
     * Upward variant of the match part: same flag, chained to the upward second act.
     */
    private GuidancePart createWantNeedMatchPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchMale(part);
        part.setNextPart(createSecondActPositiveMale(flags | kWantNeedMatch));
        return part;
    }

    /**
     * Conflict on a downward path: flags stay unchanged, so station 9 will ask whether the
     * protagonist follows Want or Need.
     */
    private GuidancePart createWantNeedConflictNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addWantNeedConflictMale(part);
        part.setNextPart(createSecondActNegativeMale(flags));
        return part;
    }

    /**
     * Conflict on an upward path, chained to the upward second act with flags unchanged.
     */
    private GuidancePart createWantNeedConflictPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addWantNeedConflictMale(part);
        part.setNextPart(createSecondActPositiveMale(flags));
        return part;
    }

    /**
     * Feminine match on a downward path; adds kWantNeedMatch.
     */
    private GuidancePart createWantNeedMatchNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchFemale(part);
        part.setNextPart(createSecondActNegativeFemale(flags | kWantNeedMatch));
        return part;
    }

    /**
     * Feminine match on an upward path; adds kWantNeedMatch.
     */
    private GuidancePart createWantNeedMatchPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchFemale(part);
        part.setNextPart(createSecondActPositiveFemale(flags | kWantNeedMatch));
        return part;
    }

    /**
     * Feminine conflict on a downward path; flags unchanged.
     */
    private GuidancePart createWantNeedConflictNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addWantNeedConflictFemale(part);
        part.setNextPart(createSecondActNegativeFemale(flags));
        return part;
    }

    /**
     * Feminine conflict on an upward path; flags unchanged.
     */
    private GuidancePart createWantNeedConflictPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 3);
        addWantNeedConflictFemale(part);
        part.setNextPart(createSecondActPositiveFemale(flags));
        return part;
    }

    /**
     * Downward continuation of plot point 1. A dissatisfied or unhappy start first gets a checkbox
     * warning that there is no height to fall from. The Want and Need material and the
     * WANT_AND_NEED choice follow, leading to the downward match or conflict part.
     */
    private void addCommonTurningPoint1ContinuedNegativeMale(final GuidancePart part, final int flags) {
        // kDissatisfied is tested first in the ternary: flags kDissatisfied give 'unzufrieden',
        // and flags kUnhappy without kDissatisfied give 'unglücklich'.
        if ((flags & (kDissatisfied | kUnhappy)) != 0) {
            part.addCheckboxParagraph("Keine Fallh\u00f6he etabliert", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, //$NON-NLS-1$
                    "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: Die Wirkung der negativen Wendung wird geschw\u00e4cht, da der Protagonist keine gro\u00dfe Fallh\u00f6he hat. Da er bereits vorher " + //$NON-NLS-1$
                            ((flags & kDissatisfied) != 0 ? "unzufrieden"
                                    : "ungl\u00fccklich") //$NON-NLS-1$ //$NON-NLS-2$
                            + " mit seinem Leben war, hat er nichts, wof\u00fcr es sich wirklich zu k\u00e4mpfen lohnt. W\u00e4re sein Leben dagegen erf\u00fcllt, w\u00e4re er erfolgreich, beliebt und geliebt, w\u00e4re all dies bedroht und seine Angst, alles zu verlieren, viel gr\u00f6\u00dfer."); //$NON-NLS-1$
        }
        addCommonTurningPoint1WantNeedMale(part);
        // The paragraph is closed before the choice sentence, which starts with two line breaks.
        part.endParagraph();
        part.addText("\n\nWant und Need "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.WANT_AND_NEED);
        part.addOption(new GuidancePart.Option("entsprechen") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createWantNeedMatchNegativeMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("widersprechen") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createWantNeedConflictNegativeMale(flags);
			    }
		});
        part.addText(" sich."); //$NON-NLS-1$
    }

    /**
     * Upward continuation of plot point 1. A happy or satisfied start gets the no-discrepancy
     * warning, because the upward event adds little to an already good life. The choice then leads
     * to the upward match or conflict part.
     */
    private void addCommonTurningPoint1ContinuedPositiveMale(final GuidancePart part, final int flags) {
        // kSatisfied is tested first: flags kSatisfied give 'zufrieden', and kHappy alone gives
        // 'glücklich'.
        if ((flags & (kSatisfied | kHappy)) != 0) {
            part.addCheckboxParagraph("Keine Diskrepanz etabliert", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, //$NON-NLS-1$
                    "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: Das positive Ereignis stellt kein wirklich einschneidendes Erlebnis im Leben des Protagonisten dar, da er bereits vorher " + //$NON-NLS-1$
                            ((flags & kSatisfied) != 0 ? "zufrieden"
                                    : "gl\u00fccklich") //$NON-NLS-1$ //$NON-NLS-2$
                            + " war. W\u00e4re sein Leben dagegen unerf\u00fcllt, w\u00e4re er erfolglos, unbeliebt und ungeliebt, w\u00e4re die Wirkung des Plot-Points viel einschneidender f\u00fcr ihn."); //$NON-NLS-1$
        }
        addCommonTurningPoint1WantNeedMale(part);
        part.endParagraph();
        part.addText("\n\nWant und Need "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.WANT_AND_NEED);
        part.addOption(new GuidancePart.Option("entsprechen") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createWantNeedMatchPositiveMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("widersprechen") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createWantNeedConflictPositiveMale(flags);
			    }
		});
        part.addText(" sich."); //$NON-NLS-1$
    }

    /**
     * Feminine downward continuation, with the same fall-height warning rule as the masculine
     * variant.
     */
    private void addCommonTurningPoint1ContinuedNegativeFemale(final GuidancePart part, final int flags) {
        if ((flags & (kDissatisfied | kUnhappy)) != 0) {
            part.addCheckboxParagraph("Keine Fallh\u00f6he etabliert", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, //$NON-NLS-1$
                    "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: Die Wirkung der negativen Wendung wird geschw\u00e4cht, da die Protagonistin keine gro\u00dfe Fallh\u00f6he hat. Da sie bereits vorher " + //$NON-NLS-1$
                            ((flags & kDissatisfied) != 0 ? "unzufrieden"
                                    : "ungl\u00fccklich") //$NON-NLS-1$ //$NON-NLS-2$
                            + " mit ihrem Leben war, hat sie nichts, wof\u00fcr es sich wirklich zu k\u00e4mpfen lohnt. W\u00e4re ihr Leben dagegen erf\u00fcllt, w\u00e4re sie erfolgreich, beliebt und geliebt, w\u00e4re all dies bedroht und ihre Angst, alles zu verlieren, viel gr\u00f6\u00dfer."); //$NON-NLS-1$
        }
        addCommonTurningPoint1WantNeedFemale(part);
        part.endParagraph();
        part.addText("\n\nWant und Need "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.WANT_AND_NEED);
        part.addOption(new GuidancePart.Option("entsprechen") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createWantNeedMatchNegativeFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("widersprechen") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createWantNeedConflictNegativeFemale(flags);
			    }
		});
        part.addText(" sich."); //$NON-NLS-1$
    }

    /**
     * Feminine upward continuation, with the same no-discrepancy warning rule as the masculine
     * variant.
     */
    private void addCommonTurningPoint1ContinuedPositiveFemale(final GuidancePart part, final int flags) {
        if ((flags & (kSatisfied | kHappy)) != 0) {
            part.addCheckboxParagraph("Keine Diskrepanz etabliert", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, //$NON-NLS-1$
                    "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: Das positive Ereignis stellt kein wirklich einschneidendes Erlebnis im Leben der Protagonistin dar, da sie bereits vorher " + //$NON-NLS-1$
                            ((flags & kSatisfied) != 0 ? "zufrieden"
                                    : "gl\u00fccklich") //$NON-NLS-1$ //$NON-NLS-2$
                            + " war. W\u00e4re ihr Leben dagegen unerf\u00fcllt, w\u00e4re sie erfolglos, unbeliebt und ungeliebt, w\u00e4re die Wirkung des Plot-Points viel einschneidender f\u00fcr sie."); //$NON-NLS-1$
        }
        addCommonTurningPoint1WantNeedFemale(part);
        part.endParagraph();
        part.addText("\n\nWant und Need "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.WANT_AND_NEED);
        part.addOption(new GuidancePart.Option("entsprechen") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createWantNeedMatchPositiveFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("widersprechen") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createWantNeedConflictPositiveFemale(flags);
			    }
		});
        part.addText(" sich."); //$NON-NLS-1$
    }

    /**
     * Each second-act part carries only this station interaction, so its content is the same on
     * every path.
     */
    private void addCommonSecondAct(final GuidancePart part, final int flags) {
        part.addStationInteraction("Diesen Abschnitt", 3); //$NON-NLS-1$
    }

    /**
     * Downward second act. The part holds only the station interaction and chains at once to the
     * downward midpoint question.
     */
    private GuidancePart createSecondActNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 4);
        addCommonSecondAct(part, flags);
        part.setNextPart(createStation7NegativeMale(flags));
        return part;
    }

    /**
     * Upward second act, chained to the upward midpoint question.
     */
    private GuidancePart createSecondActPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 4);
        addCommonSecondAct(part, flags);
        part.setNextPart(createStation7PositiveMale(flags));
        return part;
    }

    /**
     * Feminine downward second act.
     */
    private GuidancePart createSecondActNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 4);
        addCommonSecondAct(part, flags);
        part.setNextPart(createStation7NegativeFemale(flags));
        return part;
    }

    /**
     * Feminine upward second act.
     */
    private GuidancePart createSecondActPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 4);
        addCommonSecondAct(part, flags);
        part.setNextPart(createStation7PositiveFemale(flags));
        return part;
    }

    /**
     * Midpoint block for a downward storyline: checkbox hint, closed paragraph, then
     * MID_POINT_DIRECTION filled from the caller's options in array order. The options' overrides
     * decide where each answer leads and which stored values count as selected.
     */
    private void addMidPointChoiceNegative(final GuidancePart part, final GuidancePart.Option[] options) {
        part.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, //$NON-NLS-1$
                "Der Midpoint kann eine Wendung der Storyline darstellen. Er kann aber auch nur eine Z\u00e4sur sein, bevor sich die Situation f\u00fcr die Hauptfigur weiter verschlechtert."); //$NON-NLS-1$
        part.endParagraph();
        part.addText("\n\nDer <b>Midpoint</b> ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
        // Options are added in array order, so the caller's array sets the order in which they are
        // shown.
        for (final GuidancePart.Option option : options) {
            part.addOption(option);
        }
        part.addText(" der Storyline."); //$NON-NLS-1$
    }

    /**
     * Same block for an upward storyline; only the hint text differs, speaking of the character's
     * continued rise.
     */
    private void addMidPointChoicePositive(final GuidancePart part, final GuidancePart.Option[] options) {
        part.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, //$NON-NLS-1$
                "Der Midpoint kann eine Wendung der Storyline darstellen. Er kann aber auch nur eine Z\u00e4sur sein, bevor sich der H\u00f6henflug der Hauptfigur fortsetzt."); //$NON-NLS-1$
        part.endParagraph();
        part.addText("\n\nDer <b>Midpoint</b> ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
        for (final GuidancePart.Option option : options) {
            part.addOption(option);
        }
        part.addText(" der Storyline."); //$NON-NLS-1$
    }

    /**
     * Station interaction for the midpoint section. Every Station7 continuation adds it after its
     * own text.
     */
    private void addCommonMidPoint(final GuidancePart part) {
        part.addStationInteraction("Diesen Abschnitt", 6); //$NON-NLS-1$
    }

    /**
     * Midpoint question on a downward path. The low point turns the story upward; 'kein
     * Wendepunkt' keeps it going down; 'nicht vorhanden' also keeps it going down but adds
     * kNoMidpoint, which drops the midpoint outline.
     */
    private GuidancePart createStation7NegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        final GuidancePart.Option[] options = new GuidancePart.Option[] {
                new GuidancePart.Option("der vorl\u00e4ufige Tiefpunkt") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7NegativeToPositiveMale(flags);
                    }
                },
                new GuidancePart.Option("kein Wendepunkt") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7NegativeContinuedMale(flags);
                    }

                    // 'kein Wendepunkt' stores 2 but is also shown as selected for a stored 1. So
                    // the value 1, which the upward variant's 'Höhepunkt' writes, reads here as no
                    // turning point rather than as the low point.
                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 2;
                    }

                    // The stored value must be 1 or 2; any other value is not matched by this
                    // option.
                    @Override
                    public boolean isOptionValue(final int value, final OptionPropertyInfo optionPropertyInfo,
                                                 final int optionIndex) {
                        return value == 1 || value == 2;
                    }
                },
                new GuidancePart.Option("nicht vorhanden") { //$NON-NLS-1$
                    // Same downward continuation as 'kein Wendepunkt'; only the added kNoMidpoint
                    // differs.
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7NegativeContinuedMale(
                                flags | kNoMidpoint);
                    }

                    // 'nicht vorhanden' stores 3 in the downward and upward variants alike.
                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 3;
                    }
                } };
        addMidPointChoiceNegative(part, options);
        return part;
    }

    /**
     * Midpoint question on an upward path. 'Höhepunkt' stores 1 and turns the story downward.
     * 'kein Wendepunkt' stores 2 and also accepts 0. 'nicht vorhanden' stores 3 and adds
     * kNoMidpoint.
     */
    private GuidancePart createStation7PositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        final GuidancePart.Option[] options = new GuidancePart.Option[] {
                new GuidancePart.Option("der vorl\u00e4ufige H\u00f6hepunkt") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7PositiveToNegativeMale(flags);
                    }

                    // This variant's turning option writes 1, the value the downward variant's
                    // 'kein Wendepunkt' accepts.
                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 1;
                    }
                },
                new GuidancePart.Option("kein Wendepunkt") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7PositiveContinuedMale(flags);
                    }

                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 2;
                    }

                    // Accepts 0 or 2, mirroring the downward variant's test for 1 or 2.
                    @Override
                    public boolean isOptionValue(final int value, final OptionPropertyInfo optionPropertyInfo,
                                                 final int optionIndex) {
                        return value == 0 || value == 2;
                    }
                },
                new GuidancePart.Option("nicht vorhanden") { //$NON-NLS-1$
                    // Continues upward with kNoMidpoint. The too-easy-rise warning is still added
                    // there.
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7PositiveContinuedMale(
                                flags | kNoMidpoint);
                    }

                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 3;
                    }
                } };
        addMidPointChoicePositive(part, options);
        return part;
    }

    /**
     * Feminine midpoint question on a downward path, with the same stored values and matching
     * rules as the masculine variant.
     */
    private GuidancePart createStation7NegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        final GuidancePart.Option[] options = new GuidancePart.Option[] {
                new GuidancePart.Option("der vorl\u00e4ufige Tiefpunkt") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7NegativeToPositiveFemale(flags);
                    }
                },
                new GuidancePart.Option("kein Wendepunkt") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7NegativeContinuedFemale(flags);
                    }

                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 2;
                    }

                    @Override
                    public boolean isOptionValue(final int value, final OptionPropertyInfo optionPropertyInfo,
                                                 final int optionIndex) {
                        return value == 1 || value == 2;
                    }
                },
                new GuidancePart.Option("nicht vorhanden") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7NegativeContinuedFemale(
                                flags | kNoMidpoint);
                    }

                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 3;
                    }
                } };
        addMidPointChoiceNegative(part, options);
        return part;
    }

    /**
     * Feminine midpoint question on an upward path, with the same stored values and matching rules
     * as the masculine variant.
     */
    private GuidancePart createStation7PositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        final GuidancePart.Option[] options = new GuidancePart.Option[] {
                new GuidancePart.Option("der vorl\u00e4ufige H\u00f6hepunkt") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7PositiveToNegativeFemale(flags);
                    }

                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 1;
                    }
                },
                new GuidancePart.Option("kein Wendepunkt") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7PositiveContinuedFemale(flags);
                    }

                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 2;
                    }

                    @Override
                    public boolean isOptionValue(final int value, final OptionPropertyInfo optionPropertyInfo,
                                                 final int optionIndex) {
                        return value == 0 || value == 2;
                    }
                },
                new GuidancePart.Option("nicht vorhanden") { //$NON-NLS-1$
                    @Override
                    public GuidancePart createNextPart() {
                        return createStation7PositiveContinuedFemale(
                                flags | kNoMidpoint);
                    }

                    @Override
                    public int getOptionValue(final OptionPropertyInfo optionPropertyInfo, final int optionIndex) {
                        return 3;
                    }
                } };
        addMidPointChoicePositive(part, options);
        return part;
    }

    /**
     * The midpoint was the low point: adds the midpoint outline and the sentence about the upward
     * reversal, then the station interaction, and chains to station 8 for a storyline that turned
     * upward.
     */
    private GuidancePart createStation7NegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
        part.addText("\nEr leitet eine Kehrtwende ins <b>Positive</b> f\u00fcr den Protagonisten ein."); //$NON-NLS-1$
        addCommonMidPoint(part);
        part.setNextPart(createStation8NegativeToPositiveMale(flags));
        return part;
    }

    /**
     * Upward storyline without a midpoint turn. With kNoMidpoint the outline and its sentence are
     * dropped, but the checkbox warning about a too-easy rise is added either way.
     */
    private GuidancePart createStation7PositiveContinuedMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        if ((flags & kNoMidpoint) == 0) {
            addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
            part.addText("\nDanach geht es f\u00fcr den Protagonisten genauso positiv weiter wie zuvor."); //$NON-NLS-1$
        }
        // The warning is stored under GUIDANCE_PART_POSITIVE_CONT_WARNING.
        part.addCheckboxParagraph("Kontinuerlich positiver Verlauf", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, //$NON-NLS-1$
                "Verl\u00e4uft die Handlung weiterhin positiv, besteht die Gefahr, dass der Konflikt, der Antagonist oder die Hindernisse als zu schwach erscheinen, weil dem Protagonisten der weitere Aufstieg zu leicht gemacht wird."); //$NON-NLS-1$
        addCommonMidPoint(part);
        part.setNextPart(createStation8PositiveContinuedMale(flags));
        return part;
    }

    /**
     * Downward storyline without a turn. Unlike the upward case, no warning is added.
     */
    private GuidancePart createStation7NegativeContinuedMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        if ((flags & kNoMidpoint) == 0) {
            addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
            part.addText("\nDanach zieht der Negativstrudel den Protagonisten noch weiter nach unten."); //$NON-NLS-1$
        }
        addCommonMidPoint(part);
        part.setNextPart(createStation8NegativeContinuedMale(flags));
        return part;
    }

    /**
     * The midpoint was the high point: outline plus the sentence about the downward reversal,
     * chained to the downward branch of station 8.
     */
    private GuidancePart createStation7PositiveToNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
        part.addText("\nEr leitet eine Kehrtwende ins <b>Negative</b> f\u00fcr den Protagonisten ein."); //$NON-NLS-1$
        addCommonMidPoint(part);
        part.setNextPart(createStation8PositiveToNegativeMale(flags));
        return part;
    }

    /**
     * Feminine upward reversal at the midpoint.
     */
    private GuidancePart createStation7NegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
        part.addText("\nEr leitet eine Kehrtwende ins <b>Positive</b> f\u00fcr die Protagonistin ein."); //$NON-NLS-1$
        addCommonMidPoint(part);
        part.setNextPart(createStation8NegativeToPositiveFemale(flags));
        return part;
    }

    /**
     * Feminine continued rise. The warning is added even when kNoMidpoint drops the outline.
     */
    private GuidancePart createStation7PositiveContinuedFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        if ((flags & kNoMidpoint) == 0) {
            addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
            part.addText("\nDanach geht es f\u00fcr die Protagonistin genauso positiv weiter wie zuvor."); //$NON-NLS-1$
        }
        part.addCheckboxParagraph("Kontinuerlich positiver Verlauf", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, //$NON-NLS-1$
                "Verl\u00e4uft die Handlung weiterhin positiv, besteht die Gefahr, dass der Konflikt, der Antagonist oder die Hindernisse als zu schwach erscheinen, weil der Protagonistin der weitere Aufstieg zu leicht gemacht wird."); //$NON-NLS-1$
        addCommonMidPoint(part);
        part.setNextPart(createStation8PositiveContinuedFemale(flags));
        return part;
    }

    /**
     * Feminine continued fall, with no warning.
     */
    private GuidancePart createStation7NegativeContinuedFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        if ((flags & kNoMidpoint) == 0) {
            addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
            part.addText("\nDanach zieht der Negativstrudel die Protagonistin noch weiter nach unten."); //$NON-NLS-1$
        }
        addCommonMidPoint(part);
        part.setNextPart(createStation8NegativeContinuedFemale(flags));
        return part;
    }

    /**
     * Feminine downward reversal at the midpoint.
     */
    private GuidancePart createStation7PositiveToNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 6);
        addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
        part.addText("\nEr leitet eine Kehrtwende ins <b>Negative</b> f\u00fcr die Protagonistin ein."); //$NON-NLS-1$
        addCommonMidPoint(part);
        part.setNextPart(createStation8PositiveToNegativeFemale(flags));
        return part;
    }

    /**
     * Station 8 parts hold no text; each only maps the midpoint result onto a station 9 variant.
     * After an upward turn the next step is station 9's positive-to-negative variant, where plot
     * point 2 is a new high point.
     */
    private GuidancePart createStation8NegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 7);
        part.setNextPart(createStation9PositiveToNegativeMale(flags));
        return part;
    }

    /**
     * A storyline that kept rising also reaches the high-point variant of station 9.
     */
    private GuidancePart createStation8PositiveContinuedMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 7);
        part.setNextPart(createStation9PositiveToNegativeMale(flags));
        return part;
    }

    /**
     * After a downward turn, station 9 treats plot point 2 as a new low point that may turn
     * upward.
     */
    private GuidancePart createStation8PositiveToNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 7);
        part.setNextPart(createStation9NegativeToPositiveMale(flags));
        return part;
    }

    /**
     * A storyline that kept falling also reaches the low-point variant of station 9.
     */
    private GuidancePart createStation8NegativeContinuedMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 7);
        part.setNextPart(createStation9NegativeToPositiveMale(flags));
        return part;
    }

    /**
     * Feminine mapping from an upward midpoint turn to the high-point variant of station 9.
     */
    private GuidancePart createStation8NegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 7);
        part.setNextPart(createStation9PositiveToNegativeFemale(flags));
        return part;
    }

    /**
     * Feminine continued rise mapped to the high-point variant of station 9.
     */
    private GuidancePart createStation8PositiveContinuedFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 7);
        part.setNextPart(createStation9PositiveToNegativeFemale(flags));
        return part;
    }

    /**
     * Feminine downward midpoint turn mapped to the low-point variant of station 9.
     */
    private GuidancePart createStation8PositiveToNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 7);
        part.setNextPart(createStation9NegativeToPositiveFemale(flags));
        return part;
    }

    /**
     * Feminine continued fall mapped to the low-point variant of station 9.
     */
    private GuidancePart createStation8NegativeContinuedFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 7);
        part.setNextPart(createStation9NegativeToPositiveFemale(flags));
        return part;
    }

    /**
     * Low-point station 9 when Want and Need do not match: asks FOLLOWS_WANT_OR_NEED. Each answer
     * builds a fresh part holding the plot-point-2 choice. 'nun seinem Need' also adds the
     * new-Want paragraph and kFollowsNeed.
     */
    private void addFollowsWantNeedNegativeToPositiveMale(final GuidancePart part, final int flags) {
        part.endParagraph();
        part.addText("\nDer Protagonist folgt"); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
        part.addOption(new GuidancePart.Option("weiter seinem Want") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    // The two station 10 parts, and the station 11 climax questions chained to
				    // them, are built when this option creates its part. Turning from a low point
				    // leads upward, so turningPart is the upward station 10.
				    final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
				    addTurningPointTwoChoiceNegative(
						     part,
						     createStation10PositiveMale(flags, false),
						     createStation10NegativeMale(flags, false));
				    return part;
			    }
		});
        part.addOption(new GuidancePart.Option("nun seinem Need") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    // The Need paragraph comes before the plot-point-2 block. kFollowsNeed is
				    // carried into both station 10 parts and later shows the 'Erkennen des Needs'
				    // warning if the writer answers 'unfähig'.
				    final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
				    addCommonFollowsNeedMale(part);
				    addTurningPointTwoChoiceNegative(
						     part,
						     createStation10PositiveMale(flags | kFollowsNeed, false),
						     createStation10NegativeMale(flags | kFollowsNeed, false));
				    return part;
			    }
		});
        part.addText(" ."); //$NON-NLS-1$
    }

    /**
     * High-point station 9 when Want and Need do not match. The arguments to
     * addTurningPointTwoChoicePositive are downward then upward, so a turn leads down and no turn
     * stays up.
     */
    private void addFollowsWantNeedPositiveToNegativeMale(final GuidancePart part, final int flags) {
        part.endParagraph();
        part.addText("\nDer Protagonist folgt"); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
        part.addOption(new GuidancePart.Option("weiter seinem Want") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    // Plain Want answer: flags pass on without kFollowsNeed, so the incapable
				    // warning does not appear later.
				    final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
				    addTurningPointTwoChoicePositive(
						     part,
						     createStation10NegativeMale(flags, false),
						     createStation10PositiveMale(flags, false));
				    return part;
			    }
		});
        part.addOption(new GuidancePart.Option("nun seinem Need") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
				    addCommonFollowsNeedMale(part);
				    addTurningPointTwoChoicePositive(
						     part,
						     createStation10NegativeMale(flags | kFollowsNeed, false),
						     createStation10PositiveMale(flags | kFollowsNeed, false));
				    return part;
			    }
		});
        part.addText(" ."); //$NON-NLS-1$
    }

    /**
     * Feminine low-point question about following Want or Need, with the same part structure and
     * kFollowsNeed rule.
     */
    private void addFollowsWantNeedNegativeToPositiveFemale(final GuidancePart part, final int flags) {
        part.endParagraph();
        part.addText("\nDie Protagonistin folgt"); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
        part.addOption(new GuidancePart.Option("weiter ihrem Want") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
				    addTurningPointTwoChoiceNegative(
						     part,
						     createStation10PositiveFemale(flags, false),
						     createStation10NegativeFemale(flags, false));
				    return part;
			    }
		});
        part.addOption(new GuidancePart.Option("nun ihrem Need") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
				    addCommonFollowsNeedFemale(part);
				    addTurningPointTwoChoiceNegative(
						     part,
						     createStation10PositiveFemale(flags | kFollowsNeed, false),
						     createStation10NegativeFemale(flags | kFollowsNeed, false));
				    return part;
			    }
		});
        part.addText(" ."); //$NON-NLS-1$
    }

    /**
     * Feminine high-point question about following Want or Need.
     */
    private void addFollowsWantNeedPositiveToNegativeFemale(final GuidancePart part,
                                                            final int flags) {
        part.endParagraph();
        part.addText("\nDie Protagonistin folgt"); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
        part.addOption(new GuidancePart.Option("weiter ihrem Want") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
				    addTurningPointTwoChoicePositive(
						     part,
						     createStation10NegativeFemale(flags, false),
						     createStation10PositiveFemale(flags, false));
				    return part;
			    }
		});
        part.addOption(new GuidancePart.Option("nun ihrem Need") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
				    addCommonFollowsNeedFemale(part);
				    addTurningPointTwoChoicePositive(
						     part,
						     createStation10NegativeFemale(flags | kFollowsNeed, false),
						     createStation10PositiveFemale(flags | kFollowsNeed, false));
				    return part;
			    }
		});
        part.addText(" ."); //$NON-NLS-1$
    }

    /**
     * Fixes the field label for the new Want and hands it to the inherited two-argument overload.
     */
    private void addNewWantField(final GuidancePart part) {
        addNewWantField(part, "Das <b>neue Want</b> der Hauptfigur ist:"); //$NON-NLS-1$
    }

    /**
     * Paragraph on the protagonist's creed proving false and a new Want forming from the Need,
     * followed by the new-Want field.
     */
    private void addCommonFollowsNeedMale(final GuidancePart part) {
        part.addParagraph("Neues Want", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED, //$NON-NLS-1$
                "Dem Protagonisten d\u00e4mmert, dass sein Credo auf einer falschen Annahme beruht, dass er sein Ziel falsch definiert hat, dass er seine am tiefsten sitzende \u00dcberzeugung revidieren muss. Er richtet sich neu aus: Sein altes Want beginnt, an Bedeutung zu verlieren oder erweist sich sogar als Irrweg. Langsam formt sich ein neues Want in ihm, das seinem Need entspricht..."); //$NON-NLS-1$
        addNewWantField(part);
    }

    /**
     * Feminine wording of the same paragraph and new-Want field.
     */
    private void addCommonFollowsNeedFemale(final GuidancePart part) {
        part.addParagraph("Neues Want", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED, //$NON-NLS-1$
                "Der Protagonistin d\u00e4mmert, dass ihr Credo auf einer falschen Annahme beruht, dass sie ihr Ziel falsch definiert hat, dass sie ihre am tiefsten sitzende \u00dcberzeugung revidieren muss.  Sie richtet sich neu aus: Ihr altes Want beginnt, an Bedeutung zu verlieren oder erweist sich sogar als Irrweg. Langsam formt sich ein neues Want in ihr, das ihrem Need entspricht..."); //$NON-NLS-1$
        addNewWantField(part);
    }

    /**
     * Plot-point-2 outline, titled with fPlotPointName plus ' 2'. Both the low-point and the
     * high-point choice start with it.
     */
    private void addCommonTurningPointTwo(final GuidancePart part) {
        addTurningPointOutline(part, 5, fPlotPointName + " 2"); //$NON-NLS-1$
    }

    /**
     * Plot point 2 as a new low point, asking PLOT_POINT_TWO_DIRECTION: 'einer Wendung' returns
     * turningPart and 'keiner Wendung' returns noTurningPart. Both parts are built before this
     * call, so each createNextPart hands back the same instance instead of building a new one.
     */
    private void addTurningPointTwoChoiceNegative(
                                                  final GuidancePart part,
                                                  final GuidancePart turningPart,
                                                  final GuidancePart noTurningPart) {
        addCommonTurningPointTwo(part);
        part.addText("\n\n<b>" + fPlotPointName + " 2</b> ist ein neuer Tiefpunkt der Storyline. Er f\u00fchrt zu "); //$NON-NLS-1$ //$NON-NLS-2$
        part.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
        // Here the turning option is added first; the high-point variant adds its options in the
        // opposite order.
        part.addOption(new GuidancePart.Option("einer Wendung") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return turningPart;
			    }
		});
        part.addOption(new GuidancePart.Option("keiner Wendung") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return noTurningPart;
			    }
		});
        part.addText(" der Handlung."); //$NON-NLS-1$
    }

    /**
     * Plot point 2 as a new high point. 'keiner Wendung' is added first, the reverse of the
     * low-point order, while the mapping of the answers to turningPart and noTurningPart stays the
     * same.
     */
    private void addTurningPointTwoChoicePositive(
                                                  final GuidancePart part,
                                                  final GuidancePart turningPart,
                                                  final GuidancePart noTurningPart) {
        addCommonTurningPointTwo(part);
        part.addText("\n\n<b>" + fPlotPointName + " 2</b> ist ein neuer H\u00f6hepunkt der Storyline. Er f\u00fchrt zu "); //$NON-NLS-1$ //$NON-NLS-2$
        part.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
        part.addOption(new GuidancePart.Option("keiner Wendung") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return noTurningPart;
			    }
		});
        part.addOption(new GuidancePart.Option("einer Wendung") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return turningPart;
			    }
		});
        part.addText(" der Handlung."); //$NON-NLS-1$
    }

    /**
     * Low-point station 9 on the masculine path. Without kWantNeedMatch it first asks about Want
     * or Need. With the bit set, the plot-point-2 choice is added directly with flags unchanged,
     * so kFollowsNeed is never set on a match path.
     */
    private GuidancePart createStation9NegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
        if ((flags & kWantNeedMatch) == 0) {
            addFollowsWantNeedNegativeToPositiveMale(part, flags);
        } else {
            // The station 10 parts are built here, as soon as station 9 is built, because they are
            // arguments rather than options.
            addTurningPointTwoChoiceNegative(
					     part,
					     createStation10PositiveMale(flags, false),
					     createStation10NegativeMale(flags, false));
        }
        return part;
    }

    /**
     * High-point station 9 on the masculine path, with the same kWantNeedMatch test; a turn leads
     * to the downward station 10.
     */
    private GuidancePart createStation9PositiveToNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
        if ((flags & kWantNeedMatch) == 0) {
            addFollowsWantNeedPositiveToNegativeMale(part, flags);
        } else {
            addTurningPointTwoChoicePositive(
					     part,
					     createStation10NegativeMale(flags, false),
					     createStation10PositiveMale(flags, false));
        }
        return part;
    }

    /**
     * Feminine low-point station 9; on a match path it skips the Want-or-Need question.
     */
    private GuidancePart createStation9NegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
        if ((flags & kWantNeedMatch) == 0) {
            addFollowsWantNeedNegativeToPositiveFemale(part, flags);
        } else {
            addTurningPointTwoChoiceNegative(
					     part,
					     createStation10PositiveFemale(flags, false),
					     createStation10NegativeFemale(flags, false));
        }
        return part;
    }

    /**
     * Feminine high-point station 9; on a match path it skips the Want-or-Need question.
     */
    private GuidancePart createStation9PositiveToNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 8);
        if ((flags & kWantNeedMatch) == 0) {
            addFollowsWantNeedPositiveToNegativeFemale(part, flags);
        } else {
            addTurningPointTwoChoicePositive(
					     part,
					     createStation10NegativeFemale(flags, false),
					     createStation10PositiveFemale(flags, false));
        }
        return part;
    }

    /**
     * Station 10 content is only this station interaction, whatever flags are set.
     */
    private void addStation10Heading(final GuidancePart part, final int flags) {
        part.addStationInteraction("Diesen Abschnitt", 8); //$NON-NLS-1$
    }

    /**
     * Station 10 on an upward path. It links the upward climax question of station 11 at once with
     * setNextPart.
     */
    private GuidancePart createStation10PositiveMale(final int flags, boolean kampf) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 9);
        addStation10Heading(part, flags);
        part.setNextPart(createStation11PositiveMale(flags));
        return part;
    }

    /**
     * Station 10 on a downward path, linked to the downward climax question.
     */
    private GuidancePart createStation10NegativeMale(final int flags, boolean kampf) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 9);
        addStation10Heading(part, flags);
        part.setNextPart(createStation11NegativeMale(flags));
        return part;
    }

    /**
     * Feminine station 10 on an upward path.
     */
    private GuidancePart createStation10PositiveFemale(final int flags, boolean kampf) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 9);
        addStation10Heading(part, flags);
        part.setNextPart(createStation11PositiveFemale(flags));
        return part;
    }

    /**
     * Feminine station 10 on a downward path.
     */
    private GuidancePart createStation10NegativeFemale(final int flags, boolean kampf) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 9);
        addStation10Heading(part, flags);
        part.setNextPart(createStation11NegativeFemale(flags));
        return part;
    }

    /**
     * Climax checkbox hint. It appends 's' to fPlotPointName to form the German genitive after
     * 'des zweiten'.
     */
    private void addClimaxChoiceText(final GuidancePart part) {
        part.addCheckboxParagraph("Klimax", PropertyIDs.GUIDANCE_PART_KLIMAX_INFO, //$NON-NLS-1$
                "Die Schlussspannung der Geschichte kulminiert in der Klimax. Sie kann das Resultat des zweiten " + //$NON-NLS-1$
                        fPlotPointName
                        + "s entweder best\u00e4tigen oder umkehren. Somit stellt die Klimax den Augenblick dar, in dem sich der Ausgang der Storyline entscheidet."); //$NON-NLS-1$
    }

    /**
     * Hint, closed paragraph, the 'Die Klimax' lead-in and KLIMAX_DIRECTION with the caller's
     * options. The caller appends the closing words naming the protagonist in the right gender.
     */
    private void addClimaxChoice(final GuidancePart part, final GuidancePart.Option[] options) {
        addClimaxChoiceText(part);
        part.endParagraph();
        part.addText("\n\nDie <b>Klimax</b> "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.KLIMAX_DIRECTION);
        for (final GuidancePart.Option option : options) {
            part.addOption(option);
        }
    }

    /**
     * Climax on a downward path. 'Höhepunkt' reverses plot point 2 upward. 'Tiefpunkt' and 'keine
     * Wendung' both confirm it. 'nicht vorhanden' confirms it with kNoClimax, which drops the
     * climax outline.
     */
    private GuidancePart createStation11NegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        final GuidancePart.Option[] options = {new GuidancePart.Option("f\u00fchrt zum H\u00f6hepunkt") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11NegativeToPositiveMale(flags);
				     }
			     }, new GuidancePart.Option("f\u00fchrt zum Tiefpunkt") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11NegativeContinuedMale(flags);
				     }
			     }, new GuidancePart.Option("ist keine Wendung") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11NegativeContinuedMale(flags);
				     }
			     }, new GuidancePart.Option("ist nicht vorhanden") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11NegativeContinuedMale(flags | kNoClimax);
				     }
			     } };
        addClimaxChoice(part, options);
        part.addText(" f\u00fcr den Protagonisten."); //$NON-NLS-1$
        return part;
    }

    /**
     * Climax on an upward path. 'Höhepunkt', 'keine Wendung' and 'nicht vorhanden' confirm the
     * rise, the last with kNoClimax; only 'Tiefpunkt' reverses it downward.
     */
    private GuidancePart createStation11PositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        final GuidancePart.Option[] options = {new GuidancePart.Option("f\u00fchrt zum H\u00f6hepunkt") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11PositiveContinuedMale(flags);
				     }
			     }, new GuidancePart.Option("f\u00fchrt zum Tiefpunkt") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11PositiveToNegativeMale(flags);
				     }
			     }, new GuidancePart.Option("ist keine Wendung") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11PositiveContinuedMale(flags);
				     }
			     }, new GuidancePart.Option("ist nicht vorhanden") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11PositiveContinuedMale(flags | kNoClimax);
				     }
			     } };
        addClimaxChoice(part, options);
        part.addText(" f\u00fcr den Protagonisten."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine climax on a downward path, with the same routing as the masculine variant.
     */
    private GuidancePart createStation11NegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        final GuidancePart.Option[] options = {new GuidancePart.Option("f\u00fchrt zum H\u00f6hepunkt") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11NegativeToPositiveFemale(flags);
				     }
			     }, new GuidancePart.Option("f\u00fchrt zum Tiefpunkt") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11NegativeContinuedFemale(flags);
				     }
			     }, new GuidancePart.Option("ist keine Wendung") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11NegativeContinuedFemale(flags);
				     }
			     }, new GuidancePart.Option("ist nicht vorhanden") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11NegativeContinuedFemale(flags | kNoClimax);
				     }
			     } };
        addClimaxChoice(part, options);
        part.addText(" f\u00fcr die Protagonistin."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine climax on an upward path, with the same routing as the masculine variant.
     */
    private GuidancePart createStation11PositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        final GuidancePart.Option[] options = {new GuidancePart.Option("f\u00fchrt zum H\u00f6hepunkt") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11PositiveContinuedFemale(flags);
				     }
			     }, new GuidancePart.Option("f\u00fchrt zum Tiefpunkt") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11PositiveToNegativeFemale(flags);
				     }
			     }, new GuidancePart.Option("ist keine Wendung") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11PositiveContinuedFemale(flags);
				     }
			     }, new GuidancePart.Option("ist nicht vorhanden") { //$NON-NLS-1$
				     @Override
				     public GuidancePart createNextPart() {
					     return createStation11PositiveContinuedFemale(flags | kNoClimax);
				     }
			     } };
        addClimaxChoice(part, options);
        part.addText(" f\u00fcr die Protagonistin."); //$NON-NLS-1$
        return part;
    }

    /**
     * Sentence saying the climax reverses plot point 2. It is added at the start of the reversal
     * parts, before the climax outline.
     */
    private void addPlotPointTwoReversed(final GuidancePart part) {
        part.addText(
                " Das Ergebnis des zweiten Plot-Points wird durch die Klimax noch einmal umgekehrt."); //$NON-NLS-1$
    }

    /**
     * Closes the running paragraph, then adds the upward peripeteia paragraph. The wording is
     * chosen from kFemale inside the method, so one method serves both families.
     */
    private void addPlotPointTwoPeripetiePositive(final GuidancePart part, final int flags) {
        part.endParagraph();
        if ((flags & kFemale) != 0) {
            part.addParagraph("Umschlag ins Gl\u00fcck / Peripetie", PropertyIDs.GUIDANCE_PART_PERIPETIE, //$NON-NLS-1$
                    "Die Ereignisse \u00fcberschlagen sich, die Protagonistin durchlebt ein Wechselbad der Gef\u00fchle. Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum n\u00e4chsten in ihr komplettes Gegenteil verkehrt: Gerade noch war alles verloren, pl\u00f6tzlich ist alles bestens."); //$NON-NLS-1$
        } else {
            part.addParagraph("Umschlag ins Gl\u00fcck / Peripetie", PropertyIDs.GUIDANCE_PART_PERIPETIE, //$NON-NLS-1$
                    "Die Ereignisse \u00fcberschlagen sich, der Protagonist durchlebt ein Wechselbad der Gef\u00fchle. Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum n\u00e4chsten in ihr komplettes Gegenteil verkehrt: Gerade noch war alles verloren, pl\u00f6tzlich ist alles bestens."); //$NON-NLS-1$
        }
    }

    /**
     * Downward peripeteia paragraph, also choosing its wording from kFemale.
     */
    private void addPlotPointTwoPeripetieNegative(final GuidancePart part, final int flags) {
        part.endParagraph();
        if ((flags & kFemale) != 0) {
            part.addParagraph("Umschlag ins Verderben / Peripetie", PropertyIDs.GUIDANCE_PART_PERIPETIE, //$NON-NLS-1$
                    "Die Ereignisse \u00fcberschlagen sich, die Protagonistin durchlebt ein Wechselbad der Gef\u00fchle. Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum n\u00e4chsten in ihr komplettes Gegenteil verkehrt: Gerade noch war alles bestens, pl\u00f6tzlich ist alles verloren."); //$NON-NLS-1$
        } else {
            part.addParagraph("Umschlag ins Verderben / Peripetie", PropertyIDs.GUIDANCE_PART_PERIPETIE, //$NON-NLS-1$
                    "Die Ereignisse \u00fcberschlagen sich, der Protagonist durchlebt ein Wechselbad der Gef\u00fchle. Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum n\u00e4chsten in ihr komplettes Gegenteil verkehrt: Gerade noch war alles bestens, pl\u00f6tzlich ist alles verloren."); //$NON-NLS-1$
        }
    }

    /**
     * Sentence saying the climax confirms plot point 2. It is used by the confirming parts, which
     * add no peripeteia.
     */
    private void addPlotPointTwoConfirmed(final GuidancePart part) {
        part.addText(" Der zweite Plot-Point wird durch die Klimax noch einmal best\u00e4tigt."); //$NON-NLS-1$
    }

    /**
     * Upward reversal at the climax: reversal sentence, the outline unless kNoClimax is set, the
     * upward peripeteia, then the learning question. Its capable and incapable parts are built now
     * and passed in.
     */
    private GuidancePart createStation11NegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addPlotPointTwoReversed(part);
        if ((flags & kNoClimax) == 0) {
            addTurningPointOutline(part, 6, "Klimax"); //$NON-NLS-1$
        }
        addPlotPointTwoPeripetiePositive(part, flags);
        addStation11LearningChoiceMale(part, createStation11CapableNegativeToPositiveMale(flags),
                createStation11IncapableNegativeToPositiveMale(flags));
        return part;
    }

    /**
     * Feminine upward reversal at the climax, with the same order of steps.
     */
    private GuidancePart createStation11NegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addPlotPointTwoReversed(part);
        if ((flags & kNoClimax) == 0) {
            addTurningPointOutline(part, 6, "Klimax"); //$NON-NLS-1$
        }
        addPlotPointTwoPeripetiePositive(part, flags);
        addStation11LearningChoiceFemale(part, createStation11CapableNegativeToPositiveFemale(flags),
                createStation11IncapableNegativeToPositiveFemale(flags));
        return part;
    }

    /**
     * Confirmed downward end: confirmation sentence, the outline unless 'ist nicht vorhanden' set
     * kNoClimax, then the learning question without a peripeteia.
     */
    private GuidancePart createStation11NegativeContinuedMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addPlotPointTwoConfirmed(part);
        if ((flags & kNoClimax) == 0) {
            addTurningPointOutline(part, 6, "Klimax"); //$NON-NLS-1$
        }
        addStation11LearningChoiceMale(part, createStation11CapableContinuedNegativeMale(flags),
                createStation11IncapableContinuedNegativeMale(flags));
        return part;
    }

    /**
     * Feminine confirmed downward end.
     */
    private GuidancePart createStation11NegativeContinuedFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addPlotPointTwoConfirmed(part);
        if ((flags & kNoClimax) == 0) {
            addTurningPointOutline(part, 6, "Klimax"); //$NON-NLS-1$
        }
        addStation11LearningChoiceFemale(part, createStation11CapableContinuedNegativeFemale(flags),
                createStation11IncapableContinuedNegativeFemale(flags));
        return part;
    }

    /**
     * Downward reversal at the climax: reversal sentence, outline, downward peripeteia, then the
     * learning question with the downward capable and incapable parts.
     */
    private GuidancePart createStation11PositiveToNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addPlotPointTwoReversed(part);
        if ((flags & kNoClimax) == 0) {
            addTurningPointOutline(part, 6, "Klimax"); //$NON-NLS-1$
        }
        addPlotPointTwoPeripetieNegative(part, flags);
        addStation11LearningChoiceMale(part, createStation11CapablePositiveToNegativeMale(flags),
                createStation11IncapablePositiveToNegativeMale(flags));
        return part;
    }

    /**
     * Feminine downward reversal at the climax.
     */
    private GuidancePart createStation11PositiveToNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addPlotPointTwoReversed(part);
        if ((flags & kNoClimax) == 0) {
            addTurningPointOutline(part, 6, "Klimax"); //$NON-NLS-1$
        }
        addPlotPointTwoPeripetieNegative(part, flags);
        addStation11LearningChoiceFemale(part, createStation11CapablePositiveToNegativeFemale(flags),
                createStation11IncapablePositiveToNegativeFemale(flags));
        return part;
    }

    /**
     * Confirmed upward end. Its capable part later asks for the happy-end type.
     */
    private GuidancePart createStation11PositiveContinuedMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addPlotPointTwoConfirmed(part);
        if ((flags & kNoClimax) == 0) {
            addTurningPointOutline(part, 6, "Klimax"); //$NON-NLS-1$
        }
        addStation11LearningChoiceMale(part, createStation11CapableContinuedPositiveMale(flags),
                createStation11IncapableContinuedPositiveMale(flags));
        return part;
    }

    /**
     * Feminine confirmed upward end.
     */
    private GuidancePart createStation11PositiveContinuedFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addPlotPointTwoConfirmed(part);
        if ((flags & kNoClimax) == 0) {
            addTurningPointOutline(part, 6, "Klimax"); //$NON-NLS-1$
        }
        addStation11LearningChoiceFemale(part, createStation11CapableContinuedPositiveFemale(flags),
                createStation11IncapableContinuedPositiveFemale(flags));
        return part;
    }

    /**
     * MAIN_CHARACTER_LEARNS choice. Both targets are parts built before the call, so the same
     * instances are returned on every selection.
     */
    private void addStation11LearningChoiceMale(final GuidancePart part,
                                                final GuidancePart capablePart,
                                                final GuidancePart incapablePart) {
        part.endParagraph();
        part.addText("\n\nDer Protagonist ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.MAIN_CHARACTER_LEARNS);
        part.addOption(new GuidancePart.Option("f\u00e4hig") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return capablePart;
			    }
		});
        part.addOption(new GuidancePart.Option("unf\u00e4hig") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return incapablePart;
			    }
		});
        part.addText(", aus dem Erlebten zu lernen."); //$NON-NLS-1$
    }

    /**
     * Feminine learning question with the same prebuilt targets.
     */
    private void addStation11LearningChoiceFemale(final GuidancePart part,
                                                  final GuidancePart capablePart,
                                                  final GuidancePart incapablePart) {
        part.endParagraph();
        part.addText("\n\nDie Protagonistin ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.MAIN_CHARACTER_LEARNS);
        part.addOption(new GuidancePart.Option("f\u00e4hig") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return capablePart;
			    }
		});
        part.addOption(new GuidancePart.Option("unf\u00e4hig") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return incapablePart;
			    }
		});
        part.addText(", aus dem Erlebten zu lernen."); //$NON-NLS-1$
    }

    /**
     * Self-knowledge paragraph with the shadow archetype link. Every capable part adds it before
     * chaining to its finalize part.
     */
    private void addCommonCapableMale(final GuidancePart part) {
        part.addParagraph("F\u00e4higkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN, //$NON-NLS-1$
                "Der Protagonist ist durch die Auseinandersetzung in seiner schwersten Pr\u00fcfung ersch\u00fcttert. Er befindet sich auf der h\u00f6chsten Stufe seines Bewusstseins und seiner Wahrnehmung. Der Zuschauer kann sehen und f\u00fchlen, dass ein substanzieller Denkprozess in ihm abl\u00e4uft. In diesem Moment erf\u00e4hrt der Protagonist eine fundamentale Erkenntnis \u00fcber das Leben und \u00fcber sich selbst: Er wei\u00df nun, was sein eigentliches Bed\u00fcrfnis ist. Und er kann sich zu seinem Need bekennen. Er stellt sich seinem wahren Selbst, auch wenn es verletzlich und nicht ohne Fehler ist. Er rei\u00dft aufrichtig die Fassade ab, hinter der er gelebt hat. Das geschieht nicht passiv oder leicht. Im Gegenteil, es ist das Schwierigste und Mutigste, das der Protagonist in der gesamten Geschichte vollbringt, da er \u00fcber seinen eigenen "); //$NON-NLS-1$
        part.addLink("Schatten", "archetypen-und-mythologische-elemente/#Schatten"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                " springt.\n" + //$NON-NLS-1$
                        "Im Moment der Selbsterkenntnis des Protagonisten kann aber auch der Antagonist eine Einsicht \u00fcber sich haben: Die beiden ehemaligen Kontrahenten haben aus ihren Fehlern und voneinander gelernt, jeder auf seine Weise, jeder mit seinen eigenen Konsequenzen."); //$NON-NLS-1$
    }

    /**
     * Feminine self-knowledge paragraph.
     */
    private void addCommonCapableFemale(final GuidancePart part) {
        part.addParagraph("F\u00e4higkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN, //$NON-NLS-1$
                "Die Protagonistin ist durch die Auseinandersetzung in ihrer schwersten Pr\u00fcfung ersch\u00fcttert. Sie befindet sich auf der h\u00f6chsten Stufe ihres Bewusstseins und ihrer Wahrnehmung. Der Zuschauer kann sehen und f\u00fchlen, dass ein substanzieller Denkprozess in ihr abl\u00e4uft. In diesem Moment erf\u00e4hrt die Protagonistin eine fundamentale Erkenntnis \u00fcber das Leben und \u00fcber sich selbst: Sie wei\u00df nun, was ihr eigentliches Bed\u00fcrfnis ist. Und sie kann sich zu ihrem Need bekennen. Sie stellt sich ihrem wahren Selbst, auch wenn es verletzlich und nicht ohne Fehler ist. Sie rei\u00dft aufrichtig die Fassade ab, hinter der sie gelebt hat. Das geschieht nicht passiv oder leicht. Im Gegenteil, es ist das Schwierigste und Mutigste, das die Protagonistin in der gesamten Geschichte vollbringt, da sie \u00fcber ihren eigenen "); //$NON-NLS-1$
        part.addLink("Schatten", "archetypen-und-mythologische-elemente/#Schatten"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                " springt.\n" + //$NON-NLS-1$
                        "Im Moment der Selbsterkenntnis der Protagonistin kann aber auch der Antagonist eine Einsicht \u00fcber sich haben: Die beiden ehemaligen Kontrahenten haben aus ihren Fehlern und voneinander gelernt, jeder auf seine Weise, jeder mit seinen eigenen Konsequenzen."); //$NON-NLS-1$
    }

    /**
     * kWantNeedMatch picks the text. With the bit set, Want and Need come true together. Without
     * it the path went through the Want-or-Need question, and the text speaks of an old Want given
     * up for a new one.
     */
    private void addHappyEndPerfectMale(final GuidancePart part, final int flags) {
        if ((flags & kWantNeedMatch) != 0) {
            part.addParagraph("Positives Ende auf ganzer Linie", PropertyIDs.GUIDANCE_PART_HAPPY_END, //$NON-NLS-1$
                    "Der Traum des Protagonisten hat sich erf\u00fcllt: Mit seinem Want wird auch sein Need wahr. Sein materieller Lohn - z.B. Wohlstand f\u00fcr seine Familie, das Verhindern einer Katastrophe, das Bestehen einer Pr\u00fcfung - hat gleichzeitig auch einen immateriellen Wert f\u00fcr ihn: Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder das Finden seiner Liebe."); //$NON-NLS-1$
        } else {
            part.addParagraph("Positives Ende auf ganzer Linie", PropertyIDs.GUIDANCE_PART_HAPPY_END, //$NON-NLS-1$
                    "Der Protagonist hat seinem Need unwiderruflich den Vorrang gegeben \u2013 f\u00fcr den Preis, sein altes Want daf\u00fcr zu opfern. Er hat sich damit gegen einen materiellen und f\u00fcr einen ideellen Wert entschieden. Doch wider Erwarten erf\u00fcllt sich nicht nur sein neues, needgesteuertes Want, sondern - quasi als Zugabe - auch noch sein altes Want. Es ist eine positive Ironie des Schicksals: Er wird doppelt beschenkt: materiell - mit Reichtum, einem Sieg oder Karrieresprung - und immateriell: mit Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder einer Liebe."); //$NON-NLS-1$
        }
    }

    /**
     * Happy end with a drawback. With a match, the Need comes true but the Want does not; without
     * one, the old Want was traded for a new one.
     */
    private void addHappyEndImperfectMale(final GuidancePart part, final int flags) {
        if ((flags & kWantNeedMatch) != 0) {
            part.addParagraph("Positives Ende mit Wermutstropfen", PropertyIDs.GUIDANCE_PART_HAPPY_END, //$NON-NLS-1$
                    "Das Need des Protagonisten hat sich erf\u00fcllt, jedoch nicht sein Want. Aber er kann es jetzt loslassen. Denn auch, wenn er sein Ziel nicht erreicht hat, so haben seine Erfahrungen trotzdem dazu gef\u00fchrt, dass seine innerste Sehnsucht wahr wird: sein Bed\u00fcrfnis nach Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl es kein positives Ende auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein."); //$NON-NLS-1$
        } else {
            part.addParagraph("Positives Ende mit Wermutstropfen", PropertyIDs.GUIDANCE_PART_HAPPY_END, //$NON-NLS-1$
                    "Der Protagonist hat sich f\u00fcr sein neues Want entschieden, das im Einklang mit seinem Need steht, und daf\u00fcr sein altes Want geopfert. Doch der Verlust h\u00e4lt sich in Grenzen, da das Want nicht mehr die gleiche Bedeutung f\u00fcr ihn hat wie zu Beginn der Geschichte. Stattdessen hat er nun etwas viel Wertvolleres bekommen, das er nach seinen Erfahrungen zu sch\u00e4tzen und zu beh\u00fcten wei\u00df: Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl es kein positives Ende auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein."); //$NON-NLS-1$
        }
    }

    /**
     * Feminine perfect happy end, chosen by kWantNeedMatch like the masculine one.
     */
    private void addHappyEndPerfectFemale(final GuidancePart part, final int flags) {
        if ((flags & kWantNeedMatch) != 0) {
            part.addParagraph("Positives Ende auf ganzer Linie", PropertyIDs.GUIDANCE_PART_HAPPY_END, //$NON-NLS-1$
                    "Der Traum der Protagonistin hat sich erf\u00fcllt: Mit ihrem Want wird auch ihr Need wahr. Ihr materieller Lohn - z.B. Wohlstand f\u00fcr ihre Familie, das Verhindern einer Katastrophe, das Bestehen einer Pr\u00fcfung - hat gleichzeitig auch einen immateriellen Wert f\u00fcr sie: Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder das Finden ihrer Liebe."); //$NON-NLS-1$
        } else {
            part.addParagraph("Positives Ende auf ganzer Linie", PropertyIDs.GUIDANCE_PART_HAPPY_END, //$NON-NLS-1$
                    "Die Protagonistin hat ihrem Need unwiderruflich den Vorrang gegeben \u2013 f\u00fcr den Preis, ihr altes Want daf\u00fcr zu opfern. Sie hat sich damit gegen einen materiellen und f\u00fcr einen ideellen Wert entschieden. Doch wider Erwarten erf\u00fcllt sich nicht nur ihr neues, needgesteuertes Want, sondern - quasi als Zugabe - auch noch ihr altes Want. Es ist eine positive Ironie des Schicksals: Sie wird doppelt beschenkt: materiell - mit Reichtum, einem Sieg oder Karrieresprung - und immateriell: mit Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder einer Liebe."); //$NON-NLS-1$
        }
    }

    /**
     * Feminine happy end with a drawback, chosen by kWantNeedMatch.
     */
    private void addHappyEndImperfectFemale(final GuidancePart part, final int flags) {
        if ((flags & kWantNeedMatch) != 0) {
            part.addParagraph("Positives Ende mit Wermutstropfen", PropertyIDs.GUIDANCE_PART_HAPPY_END, //$NON-NLS-1$
                    "Das Need der Protagonistin hat sich erf\u00fcllt, jedoch nicht ihr Want. Aber sie kann es jetzt loslassen. Denn auch, wenn sie ihr Ziel nicht erreicht hat, so haben ihre Erfahrungen trotzdem dazu gef\u00fchrt, dass ihre innerste Sehnsucht wahr wird: ihr Bed\u00fcrfnis nach Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl es kein positives Ende auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein."); //$NON-NLS-1$
        } else {
            part.addParagraph("Positives Ende mit Wermutstropfen", PropertyIDs.GUIDANCE_PART_HAPPY_END, //$NON-NLS-1$
                    "Die Protagonistin hat sich f\u00fcr ihr neues Want entschieden, das im Einklang mit ihrem Need steht, und daf\u00fcr ihr altes Want geopfert. Doch der Verlust h\u00e4lt sich in Grenzen, da das Want nicht mehr die gleiche Bedeutung f\u00fcr sie hat wie zu Beginn der Geschichte. Stattdessen hat sie nun etwas viel Wertvolleres bekommen, das sie nach ihren Erfahrungen zu sch\u00e4tzen und zu beh\u00fcten wei\u00df: Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl es kein positives Ende auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein."); //$NON-NLS-1$
        }
    }

    /**
     * Only with kFollowsNeed, which means 'nun seinem Need' was picked at station 9. It adds a
     * checkbox hint that recognising the Need implies being able to learn, shown after the writer
     * answered 'unfähig'.
     */
    private void addIncapableWarningsMale(final GuidancePart part, final int flags) {
        if ((flags & kFollowsNeed) != 0) {
            part.addCheckboxParagraph("Erkennen des Needs", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE, //$NON-NLS-1$
                    "Wenn der Protagonist f\u00e4hig war, sein wahres Need zu erkennen, bedeutet dies eigentlich, dass er auch f\u00e4hig ist, aus dem Erlebten zu lernen."); //$NON-NLS-1$
        }
    }

    /**
     * Feminine hint under the same kFollowsNeed condition.
     */
    private void addIncapableWarningsFemale(final GuidancePart part, final int flags) {
        if ((flags & kFollowsNeed) != 0) {
            part.addCheckboxParagraph("Erkennen des Needs", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE, //$NON-NLS-1$
                    "Wenn die Protagonistin f\u00e4hig war, ihr wahres Need zu erkennen, bedeutet dies eigentlich, dass sie auch f\u00e4hig ist, aus dem Erlebten zu lernen."); //$NON-NLS-1$
        }
    }

    /**
     * Hint first, then the inability paragraph for a downward end, which mentions the
     * protagonist's possible death.
     */
    private void addCommonIncapableNegativeMale(final GuidancePart part, final int flags) {
        addIncapableWarningsMale(part, flags);
        part.addParagraph("Unf\u00e4higkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, //$NON-NLS-1$
                "Die erlebten Ereignisse haben nicht dazu gef\u00fchrt, dass der Protagonist auch \u00fcber sich selbst reflektiert. Er hat nichts daraus gelernt. Vielleicht ist er intellektuell einfach nicht dazu in der Lage. Oder seine \u00fcberm\u00e4chtigen \u00c4ngste lassen es nicht zu. Oder die Erfahrungen haben ihn sogar noch zynischer, ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. In diesem Fall wird die Erkenntnis \u00fcber den wahren Charakter des Protagonisten oft auf eine andere Figur \u00fcbertragen. Damit wird verhindert, dass der Zuschauer mit seinem Gef\u00fchl allein gelassen wird.\n" + //$NON-NLS-1$
                        "Die Unf\u00e4higkeit des Protagonisten zur Selbsterkenntnis ist Ausdruck seiner Unf\u00e4higkeit, sich als Mensch weiterzuentwickeln. Dies hat oftmals auch seinen Tod w\u00e4hrend oder kurz nach seiner letzten Pr\u00fcfung zur Folge: sei es durch eine schwere Verletzung, einen Unfall, durch Mord oder Selbstmord."); //$NON-NLS-1$
    }

    /**
     * Inability paragraph for an upward end, saying the missing insight clouds the happy end.
     */
    private void addCommonIncapablePositiveMale(final GuidancePart part, final int flags) {
        addIncapableWarningsMale(part, flags);
        part.addParagraph("Unf\u00e4higkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, //$NON-NLS-1$
                "Die erlebten Ereignisse haben nicht dazu gef\u00fchrt, dass der Protagonist auch \u00fcber sich selbst reflektiert. Er hat nichts daraus gelernt, sich nicht zum Positiven weiterentwickelt. Vielleicht ist er intellektuell einfach nicht dazu in der Lage. Oder seine \u00fcberm\u00e4chtigen \u00c4ngste lassen es nicht zu. Oder die Erfahrungen haben ihn sogar noch ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. Dann ist seine charakterliche Entwicklung negativ: Um sein Want zu erreichen, hat er unmoralisch gehandelt oder die gleichen Mittel wie der Antagonist eingesetzt \u2013 und damit seine Seele verkauft. Wenn der Protagonist keine Erkenntnis \u00fcber sich erf\u00e4hrt oder zul\u00e4sst, wird diese oft auf eine andere Figur \u00fcbertragen. Damit wird verhindert, dass der Zuschauer mit seinem Gef\u00fchl allein gelassen wird.\n" + //$NON-NLS-1$
                        "Das Happy End wird durch die fehlende Selbsterkenntnis des Protagonisten stark getr\u00fcbt bleiben und einen ungewollt faden bzw. gewollt unmoralischen Beigeschmack bekommen."); //$NON-NLS-1$
    }

    /**
     * Feminine inability paragraph for a downward end.
     */
    private void addCommonIncapableNegativeFemale(final GuidancePart part, final int flags) {
        addIncapableWarningsFemale(part, flags);
        part.addParagraph("Unf\u00e4higkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, //$NON-NLS-1$
                "Die erlebten Ereignisse haben nicht dazu gef\u00fchrt, dass die Protagonistin auch \u00fcber sich selbst reflektiert. Sie hat nichts daraus gelernt. Vielleicht ist sie intellektuell einfach nicht dazu in der Lage. Oder ihre \u00fcberm\u00e4chtigen \u00c4ngste lassen es nicht zu. Oder die Erfahrungen haben sie sogar noch zynischer, ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. In diesem Fall wird die Erkenntnis \u00fcber den wahren Charakter der Protagonistin oft auf eine andere Figur \u00fcbertragen. Damit wird verhindert, dass der Zuschauer mit seinem Gef\u00fchl allein gelassen wird.\n" + //$NON-NLS-1$
                        "Die Unf\u00e4higkeit der Protagonistin zur Selbsterkenntnis ist Ausdruck ihrer Unf\u00e4higkeit, sich als Mensch weiterzuentwickeln. Dies hat oftmals auch ihren Tod w\u00e4hrend oder kurz nach ihrer letzten Pr\u00fcfung zur Folge: sei es durch eine schwere Verletzung, einen Unfall, durch Mord oder Selbstmord."); //$NON-NLS-1$
    }

    /**
     * Feminine inability paragraph for an upward end.
     */
    private void addCommonIncapablePositiveFemale(final GuidancePart part, final int flags) {
        addIncapableWarningsFemale(part, flags);
        part.addParagraph("Unf\u00e4higkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, //$NON-NLS-1$
                "Die erlebten Ereignisse haben nicht dazu gef\u00fchrt, dass die Protagonistin auch \u00fcber sich selbst reflektiert. Sie hat nichts daraus gelernt, sich nicht zum Positiven weiterentwickelt. Vielleicht ist sie intellektuell einfach nicht dazu in der Lage. Oder ihre \u00fcberm\u00e4chtigen \u00c4ngste lassen es nicht zu. Oder die Erfahrungen haben sie sogar noch ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. Dann ist ihre charakterliche Entwicklung negativ: Um ihr Want zu erreichen, hat sie unmoralisch gehandelt oder die gleichen Mittel wie der Antagonist eingesetzt \u2013 und damit ihre Seele verkauft. Wenn die Protagonistin keine Erkenntnis \u00fcber sich erf\u00e4hrt oder zul\u00e4sst, wird diese oft auf eine andere Figur \u00fcbertragen. Damit wird verhindert, dass der Zuschauer mit seinem Gef\u00fchl allein gelassen wird.\n" + //$NON-NLS-1$
                        "Das Happy End wird durch die fehlende Selbsterkenntnis der Protagonistin stark getr\u00fcbt bleiben und einen ungewollt faden bzw. gewollt unmoralischen Beigeschmack bekommen."); //$NON-NLS-1$
    }

    /**
     * Capable after a confirmed fall: self-knowledge paragraph, then the finalize part, built at
     * once, which links straight to the downward station 12.
     */
    private GuidancePart createStation11CapableContinuedNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonCapableMale(part);
        part.setNextPart(createStation11FinalizeCapableContinuedNegativeMale(flags));
        return part;
    }

    /**
     * Capable after a downward reversal. Its finalize part also goes directly to the downward
     * station 12, without a happy-end question.
     */
    private GuidancePart createStation11CapablePositiveToNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonCapableMale(part);
        part.setNextPart(createStation11FinalizeCapablePositiveToNegativeMale(flags));
        return part;
    }

    /**
     * Capable after a confirmed rise. Its finalize part asks whether the happy end is perfect or
     * clouded.
     */
    private GuidancePart createStation11CapableContinuedPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonCapableMale(part);
        part.setNextPart(createStation11FinalizeCapableContinuedPositiveMale(flags));
        return part;
    }

    /**
     * Capable after an upward reversal. Its finalize part adds the catharsis paragraph before the
     * happy-end question.
     */
    private GuidancePart createStation11CapableNegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonCapableMale(part);
        part.setNextPart(createStation11FinalizeCapableNegativeToPositiveMale(flags));
        return part;
    }

    /**
     * Feminine capable part after a confirmed fall.
     */
    private GuidancePart createStation11CapableContinuedNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonCapableFemale(part);
        part.setNextPart(createStation11FinalizeCapableContinuedNegativeFemale(flags));
        return part;
    }

    /**
     * Feminine capable part after a downward reversal.
     */
    private GuidancePart createStation11CapablePositiveToNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonCapableFemale(part);
        part.setNextPart(createStation11FinalizeCapablePositiveToNegativeFemale(flags));
        return part;
    }

    /**
     * Feminine capable part after a confirmed rise.
     */
    private GuidancePart createStation11CapableContinuedPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonCapableFemale(part);
        part.setNextPart(createStation11FinalizeCapableContinuedPositiveFemale(flags));
        return part;
    }

    /**
     * Feminine capable part after an upward reversal.
     */
    private GuidancePart createStation11CapableNegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonCapableFemale(part);
        part.setNextPart(createStation11FinalizeCapableNegativeToPositiveFemale(flags));
        return part;
    }

    /**
     * Incapable after a confirmed fall: downward inability text, then an empty finalize part
     * leading to the downward station 12.
     */
    private GuidancePart createStation11IncapableContinuedNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonIncapableNegativeMale(part, flags);
        part.setNextPart(createStation11FinalizeIncapableContinuedNegativeMale(flags));
        return part;
    }

    /**
     * Incapable after a downward reversal uses the downward inability text, so the text follows
     * where the story ends, not where it started.
     */
    private GuidancePart createStation11IncapablePositiveToNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonIncapableNegativeMale(part, flags);
        part.setNextPart(createStation11FinalizeIncapablePositiveToNegativeMale(flags));
        return part;
    }

    /**
     * Incapable after an upward reversal uses the upward inability text about a clouded happy end.
     */
    private GuidancePart createStation11IncapableNegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonIncapablePositiveMale(part, flags);
        part.setNextPart(createStation11FinalizeIncapableNegativeToPositiveMale(flags));
        return part;
    }

    /**
     * Incapable after a confirmed rise, also with the upward inability text.
     */
    private GuidancePart createStation11IncapableContinuedPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonIncapablePositiveMale(part, flags);
        part.setNextPart(createStation11FinalizeIncapableContinuedPositiveMale(flags));
        return part;
    }

    /**
     * Feminine incapable part after a confirmed fall.
     */
    private GuidancePart createStation11IncapableContinuedNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonIncapableNegativeFemale(part, flags);
        part.setNextPart(createStation11FinalizeIncapableContinuedNegativeFemale(flags));
        return part;
    }

    /**
     * Feminine incapable part after a downward reversal, with the downward text.
     */
    private GuidancePart createStation11IncapablePositiveToNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonIncapableNegativeFemale(part, flags);
        part.setNextPart(createStation11FinalizeIncapablePositiveToNegativeFemale(flags));
        return part;
    }

    /**
     * Feminine incapable part after an upward reversal, with the upward text.
     */
    private GuidancePart createStation11IncapableNegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonIncapablePositiveFemale(part, flags);
        part.setNextPart(createStation11FinalizeIncapableNegativeToPositiveFemale(flags));
        return part;
    }

    /**
     * Feminine incapable part after a confirmed rise.
     */
    private GuidancePart createStation11IncapableContinuedPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addCommonIncapablePositiveFemale(part, flags);
        part.setNextPart(createStation11FinalizeIncapableContinuedPositiveFemale(flags));
        return part;
    }

    /**
     * Only the capable upward reversals get the catharsis paragraph, with links to the emotion and
     * empathy help. The HAPPY_END_TYPE question then leads to the perfect or clouded happy-end
     * paragraph.
     */
    private GuidancePart createStation11FinalizeCapableNegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.addParagraph("Katharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, //$NON-NLS-1$
                "Die Katharsis bildet den Moment der gr\u00f6\u00dften "); //$NON-NLS-1$
        part.addLink("Emotion", "emotion"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                ". Sie ist eine k\u00f6rperliche Reaktion auf die positive Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis des Protagonisten: Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gef\u00fchle von Jubel, Freude und Erleichterung erf\u00e4hrt er Erl\u00f6sung und Heilung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer \u2013 sofern beide "); //$NON-NLS-1$
        part.addLink("empathisch", "figuren/#Verkn\u00fcpfung"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                " miteinander verkn\u00fcpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzust\u00e4nden oder Traumata, indem das Unbewusste an die Oberfl\u00e4che geholt wird. Protagonist und Zuschauer erleben diese emotionale L\u00e4uterung und Reinigung gemeinsam. Sie f\u00fchlen sich verbunden."); //$NON-NLS-1$
        part.endParagraph();
        part.addText("\n\nDas positive Ende der Storyline ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
        part.addOption(new GuidancePart.Option("perfekt") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createHappyEndPerfectNegativeToPositiveMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("getr\u00fcbt") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createHappyEndImperfectNegativeToPositiveMale(flags);
			    }
		});
        part.addText("."); //$NON-NLS-1$
        return part;
    }

    /**
     * Perfect happy end after an upward reversal. Both happy-end answers rejoin at
     * createFinalizationCapableNegativeToPositiveMale.
     */
    private GuidancePart createHappyEndPerfectNegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addHappyEndPerfectMale(part, flags);
        part.setNextPart(createFinalizationCapableNegativeToPositiveMale(flags));
        return part;
    }

    /**
     * Clouded happy end after an upward reversal, rejoining the same finalization part.
     */
    private GuidancePart createHappyEndImperfectNegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addHappyEndImperfectMale(part, flags);
        part.setNextPart(createFinalizationCapableNegativeToPositiveMale(flags));
        return part;
    }

    /**
     * Empty part that only links to the upward capable station 12.
     */
    private GuidancePart createFinalizationCapableNegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12PositiveCapableMale(flags));
        return part;
    }

    /**
     * Incapable paths get no happy-end question; this empty part only links to the upward station
     * 12.
     */
    private GuidancePart createStation11FinalizeIncapableNegativeToPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12PositiveIncapableMale(flags));
        return part;
    }

    /**
     * Empty link from an incapable downward reversal to the downward station 12.
     */
    private GuidancePart createStation11FinalizeIncapablePositiveToNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12NegativeIncapableMale(flags));
        return part;
    }

    /**
     * Empty link from a capable downward reversal to the downward station 12.
     */
    private GuidancePart createStation11FinalizeCapablePositiveToNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12NegativeCapableMale(flags));
        return part;
    }

    /**
     * Empty link from an incapable confirmed fall to the downward station 12.
     */
    private GuidancePart createStation11FinalizeIncapableContinuedNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12NegativeIncapableMale(flags));
        return part;
    }

    /**
     * Empty link from a capable confirmed fall to the downward station 12.
     */
    private GuidancePart createStation11FinalizeCapableContinuedNegativeMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12NegativeCapableMale(flags));
        return part;
    }

    /**
     * Empty link from an incapable confirmed rise to the upward station 12.
     */
    private GuidancePart createStation11FinalizeIncapableContinuedPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12PositiveIncapableMale(flags));
        return part;
    }

    /**
     * Confirmed upward end with a capable protagonist: the same happy-end question as after an
     * upward reversal, but without catharsis.
     */
    private GuidancePart createStation11FinalizeCapableContinuedPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.endParagraph();
        part.addText("\n\nDas positive Ende der Storyline ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
        part.addOption(new GuidancePart.Option("perfekt") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createHappyEndPerfectContinuedPositiveMale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("getr\u00fcbt") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createHappyEndImperfectContinuedPositiveMale(flags);
			    }
		});
        part.addText("."); //$NON-NLS-1$
        return part;
    }

    /**
     * Perfect happy end after a confirmed rise.
     */
    private GuidancePart createHappyEndPerfectContinuedPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addHappyEndPerfectMale(part, flags);
        part.setNextPart(createFinalizationCapableContinuedPositiveMale(flags));
        return part;
    }

    /**
     * Clouded happy end after a confirmed rise.
     */
    private GuidancePart createHappyEndImperfectContinuedPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addHappyEndImperfectMale(part, flags);
        part.setNextPart(createFinalizationCapableContinuedPositiveMale(flags));
        return part;
    }

    /**
     * Empty link part that leads to the upward capable station 12.
     */
    private GuidancePart createFinalizationCapableContinuedPositiveMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12PositiveCapableMale(flags));
        return part;
    }

    /**
     * Feminine capable upward reversal: catharsis paragraph, then the happy-end question stored in
     * property 152.
     */
    private GuidancePart createStation11FinalizeCapableNegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.addParagraph("Katharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, //$NON-NLS-1$
                "Die Katharsis bildet den Moment der gr\u00f6\u00dften "); //$NON-NLS-1$
        part.addLink("Emotion", "emotion"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                ". Sie ist eine k\u00f6rperliche Reaktion auf die positive Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis der Protagonistin: Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gef\u00fchle von Jubel, Freude und Erleichterung erf\u00e4hrt sie Erl\u00f6sung und Heilung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer \u2013 sofern beide "); //$NON-NLS-1$
        part.addLink("empathisch", "figuren/#Verkn\u00fcpfung"); //$NON-NLS-1$ //$NON-NLS-2$
        part.addText(
                " miteinander verkn\u00fcpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzust\u00e4nden oder Traumata, indem das Unbewusste an die Oberfl\u00e4che geholt wird. Protagonistin und Zuschauer erleben diese emotionale L\u00e4uterung und Reinigung gemeinsam. Sie f\u00fchlen sich verbunden."); //$NON-NLS-1$
        // As in the masculine version, the paragraph is closed before the happy-end question,
        // which starts with two line breaks.
        part.endParagraph();
        part.addText("\n\nDas positive Ende der Storyline ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
        part.addOption(new GuidancePart.Option("perfekt") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createHappyEndPerfectNegativeToPositiveFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("getr\u00fcbt") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createHappyEndImperfectNegativeToPositiveFemale(flags);
			    }
		});
        part.addText("."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine perfect happy end after an upward reversal.
     */
    private GuidancePart createHappyEndPerfectNegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addHappyEndPerfectFemale(part, flags);
        part.setNextPart(createFinalizationCapableNegativeToPositiveFemale(flags));
        return part;
    }

    /**
     * Feminine clouded happy end after an upward reversal; the finalization part it links leads to
     * the upward capable station 12.
     */
    private GuidancePart createHappyEndImperfectNegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addHappyEndImperfectFemale(part, flags);
        part.setNextPart(createFinalizationCapableContinuedPositiveFemale(flags));
        return part;
    }

    /**
     * Empty link part to the feminine upward capable station 12.
     */
    private GuidancePart createFinalizationCapableNegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12PositiveCapableFemale(flags));
        return part;
    }

    /**
     * Empty link from a feminine incapable upward reversal to the upward station 12.
     */
    private GuidancePart createStation11FinalizeIncapableNegativeToPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12PositiveIncapableFemale(flags));
        return part;
    }

    /**
     * Empty link from a feminine incapable downward reversal to the downward station 12.
     */
    private GuidancePart createStation11FinalizeIncapablePositiveToNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12NegativeIncapableFemale(flags));
        return part;
    }

    /**
     * Empty link from a feminine capable downward reversal to the downward station 12.
     */
    private GuidancePart createStation11FinalizeCapablePositiveToNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12NegativeCapableFemale(flags));
        return part;
    }

    /**
     * Empty link from a feminine incapable confirmed fall to the downward station 12.
     */
    private GuidancePart createStation11FinalizeIncapableContinuedNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12NegativeIncapableFemale(flags));
        return part;
    }

    /**
     * Empty link from a feminine capable confirmed fall to the downward station 12.
     */
    private GuidancePart createStation11FinalizeCapableContinuedNegativeFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12NegativeCapableFemale(flags));
        return part;
    }

    /**
     * Empty link from a feminine incapable confirmed rise to the upward station 12.
     */
    private GuidancePart createStation11FinalizeIncapableContinuedPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12PositiveIncapableFemale(flags));
        return part;
    }

    /**
     * Feminine happy-end question after a confirmed rise, without catharsis.
     */
    private GuidancePart createStation11FinalizeCapableContinuedPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.endParagraph();
        part.addText("\n\nDas positive Ende der Storyline ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
        part.addOption(new GuidancePart.Option("perfekt") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createHappyEndPerfectContinuedPositiveFemale(flags);
			    }
		});
        part.addOption(new GuidancePart.Option("getr\u00fcbt") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createHappyEndImperfectContinuedPositiveFemale(flags);
			    }
		});
        part.addText("."); //$NON-NLS-1$
        return part;
    }

    /**
     * Feminine perfect happy end after a confirmed rise.
     */
    private GuidancePart createHappyEndPerfectContinuedPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addHappyEndPerfectFemale(part, flags);
        part.setNextPart(createFinalizationCapableContinuedPositiveFemale(flags));
        return part;
    }

    private GuidancePart createHappyEndImperfectContinuedPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        addHappyEndImperfectFemale(part, flags);
        part.setNextPart(createFinalizationCapableContinuedPositiveMale(flags));
        return part;
    }

    /**
     * Empty link part to the feminine upward capable station 12.
     */
    private GuidancePart createFinalizationCapableContinuedPositiveFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 10);
        part.setNextPart(createStation12PositiveCapableFemale(flags));
        return part;
    }

    /**
     * The four masculine station 12 variants produce the same content, since each one reaches
     * addCommonFinish through the continued and final helpers. They stay separate methods per end
     * direction and learning answer.
     */
    private GuidancePart createStation12PositiveCapableMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        addCommonContinuedCapableMale(part, flags);
        return part;
    }

    private GuidancePart createStation12PositiveIncapableMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        addCommonContinuedIncapableMale(part, flags);
        return part;
    }

    private GuidancePart createStation12NegativeCapableMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        addCommonContinuedCapableMale(part, flags);
        return part;
    }

    private GuidancePart createStation12NegativeIncapableMale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        addCommonContinuedIncapableMale(part, flags);
        return part;
    }

    /**
     * The capable and incapable helpers both forward to addCommonFinalMale, so both answers lead
     * to the same closing content.
     */
    private void addCommonContinuedCapableMale(final GuidancePart part, final int flags) {
        addCommonFinalMale(part, flags);
    }

    private void addCommonContinuedIncapableMale(final GuidancePart part, final int flags) {
        addCommonFinalMale(part, flags);
    }

    /**
     * Forwards to the shared finish; the wording there comes from kFemale, not from which family
     * called it.
     */
    private void addCommonFinalMale(final GuidancePart part, final int flags) {
        addCommonFinish(part, flags);
    }

    /**
     * The four feminine station 12 variants produce the same content through their helpers.
     */
    private GuidancePart createStation12PositiveCapableFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        addCommonContinuedCapableFemale(part, flags);
        return part;
    }

    private GuidancePart createStation12PositiveIncapableFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        addCommonContinuedIncapableFemale(part, flags);
        return part;
    }

    private GuidancePart createStation12NegativeCapableFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        addCommonContinuedCapableFemale(part, flags);
        return part;
    }

    private GuidancePart createStation12NegativeIncapableFemale(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        addCommonContinuedIncapableFemale(part, flags);
        return part;
    }

    /**
     * The capable and incapable helpers both forward to addCommonFinalFemale.
     */
    private void addCommonContinuedCapableFemale(final GuidancePart part, final int flags) {
        addCommonFinalFemale(part, flags);
    }

    private void addCommonContinuedIncapableFemale(final GuidancePart part, final int flags) {
        addCommonFinalFemale(part, flags);
    }

    /**
     * The feminine family ends in the same shared finish as the masculine one.
     */
    private void addCommonFinalFemale(final GuidancePart part, final int flags) {
        addCommonFinish(part, flags);
    }

    /**
     * Last-twist station: the 'Schluss' station interaction, the twist paragraph, then
     * LAST_TWIST_DIRECTION. 'positiv' and 'negativ' both add kLastTwist, so createCommonEnding
     * outlines the twist; 'nicht vorhanden' leaves it out.
     */
    private void addCommonFinish(final GuidancePart part, final int flags) {
        part.addStationInteraction("Schluss", 11); //$NON-NLS-1$
        part.addParagraph("Letzter Twist", PropertyIDs.GUIDANCE_PART_LAST_TWIST, //$NON-NLS-1$
                "Anstatt des vermeintlichen Endes der Geschichte kann es ganz zum Schluss, meistens in der letzten Szene bzw. in den allerletzten Einstellungen, nochmals eine v\u00f6llig unverhoffte Wendung geben: den letzten Twist.\nEin Paradebeispiel f\u00fcr einen letzten Twist ist, dass das vermeintlich tote Ungeheuer doch nicht tot ist\u2026"); //$NON-NLS-1$
        part.addText("\n\nDer letzte Twist ist "); //$NON-NLS-1$
        part.insertChoice(PropertyIDs.LAST_TWIST_DIRECTION);
        part.addOption(new GuidancePart.Option("positiv") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createCommonEnding(flags | kLastTwist);
			    }
		});
        part.addOption(new GuidancePart.Option("negativ") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createCommonEnding(flags | kLastTwist);
			    }
		});
        // Passes flags unchanged, so the ending part adds no outline.
        part.addOption(new GuidancePart.Option("nicht vorhanden") { //$NON-NLS-1$
			    @Override
			    public GuidancePart createNextPart() {
				    return createCommonEnding(flags);
			    }
		});
        // The sentence end is chosen from kFemale here, because both families share this method.
        if ((flags & kFemale) != 0) {
            part.addText(" f\u00fcr die Protagonistin."); //$NON-NLS-1$
        } else {
            part.addText(" f\u00fcr den Protagonisten."); //$NON-NLS-1$
        }
    }

    /**
     * End of every chain: this part links no further part and asks nothing more.
     */
    private GuidancePart createCommonEnding(final int flags) {
        final GuidancePart part = new GuidancePart(fGuidancePanel, 11);
        // The last-twist outline is added only when kLastTwist is set. For example, flags
        // kFemale|kLastTwist add it, while kFemale alone leaves the part empty.
        if ((flags & kLastTwist) != 0) {
            addTurningPointOutline(part, 7, "Letzter Twist"); //$NON-NLS-1$
        }
        return part;
    }

}
