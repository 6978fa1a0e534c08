/*
 * Builds the English guidance for one storyline as a tree of GuidancePart objects, with separate
 * wording for a female main character and for all other genders. createIntroduction is the entry
 * point. Each later step is a create method that either links its follow-up at once through
 * setNextPart or hands it out from an Option's createNextPart when an answer is picked. The int
 * flags passed through every call is the only per-path state; options capture it when they are
 * made, so each branch keeps its own value. The add methods write paragraphs, fields and choices
 * into a part they are given, and the path runs from habitual life through the plot points,
 * midpoint, climax and learning questions to the last twist.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.Character;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.mainpanels.guidance.GuidancePart.Option;
import com.obrivik.ui.swt.mainpanels.guidance.GuidancePart.PropertyProvider;
import com.obrivik.ui.swt.mainpanels.util.AddCharacterAction;
import com.obrivik.ui.swt.mainpanels.util.CharacterPropertiesDialog;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Shell;

/**
 * Builds the English guidance text for one storyline as a chain of GuidancePart objects. Each
 * Option creates the part that follows the user's answer, and flags carries earlier answers down
 * the chain as bits. 0x1 means a female main character. 0x2, 0x4, 0x8 and 0x10 mean a happy,
 * satisfied, un-satisfied or unhappy habitual life. 0x20 means want and need correspond, and 0x40
 * means the protagonist now follows the need. 0x80 means a last twist exists. 0x100, 0x200 and
 * 0x400 mean the inciting incident, the midpoint or the climax is non-existent. Bits are only
 * added with |, never cleared, so every later part sees all earlier answers. For example, a female
 * protagonist with a satisfied life whose want and need correspond reaches the second act with 0x1
 * | 0x4 | 0x20 = 0x25. Every Male builder has a Female twin with the same structure, property IDs
 * and flag handling; keep them in step so both genders are asked the same questions in the same
 * order.
 */
class GuidanceBuilderSubPlotEnglish extends GuidanceBuilderSubPlot {

	/**
	 * Passes the panel, the document and the sub-storyline switch to the superclass. The switch
	 * comes back as fMentionSubPlot, which picks between sub-storyline and main-storyline wording
	 * in createIntroduction and in the main-character sentence.
	 */
	GuidanceBuilderSubPlotEnglish(GuidancePanel panel, ScriptDocument document, boolean mentionSubPlot) {
		super(panel, document, mentionSubPlot);
	}

	/**
	 * Entry point of the tree and its first part. It writes the storyline heading paragraph,
	 * closes it, and then appends the main-character and gender questions to the same part. The
	 * flags value 0 starts every path with no bits set; the answers given further down the tree
	 * are the only source of bits.
	 */
	@Override
	protected GuidancePart createIntroduction() {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		// The two branches differ only in heading, paragraph ID and wording. Both put the
		// storyline link between two text runs, so the link reads as part of one sentence. In the
		// sub-storyline branch the text says that the guidance follows the storyline selected in
		// the toolbar.
		if (fMentionSubPlot) {
			part.addParagraph("Guidance for a sub-storyline", 170, "In the Storrytelling-Guidance each "); //$NON-NLS-1$
			part.addLink("storyline", "plot/#Plotline"); //$NON-NLS-1$
			part.addText(" is developed separately. The guidance always refers to the storyline selected in the toolbar. In this case it\u2019s a sub-storyline."); //$NON-NLS-1$
		} else {
			part.addParagraph("Guidance for the main storyline", PropertyIDs.GUIDANCE_PART_MAIN_PLOT, "The Guidance reacts to the individual structural course of each story. In ObriVik PLUS it always refers to the main storyline. (In ObriVik PRO each "); //$NON-NLS-1$
			part.addLink("storyline", "plot/#Plotline"); //$NON-NLS-1$
			part.addText(" is developed separately, whereas the guidance for the main storyline is much more elaborate.)"); //$NON-NLS-1$
		}
		// Closes the heading paragraph before the character sentence is added, so the plain text
		// added by appendCharacterChoice starts after the finished paragraph.
		part.endParagraph();

		// Starts with 0 because no answer has been given yet. A female answer turns this into 0 |
		// kFemale = 0x1 before createCommonBeginning is called. Any other gender keeps 0, which
		// sends the path into the Male wording.
		appendCharacterChoice(part, 0);

		return part;
	}

	/**
	 * Adds the main-character choice, the no-character gender actions and the gender question.
	 * flags is passed on to createCommonBeginning, and only "female" adds 0x1.
	 */
	private void appendCharacterChoice(GuidancePart part, final int flags) {
		// The main-character sentence differs between sub-storyline and main storyline only in its
		// subject. The dynamic choice inserted further down completes this sentence, and ".\n"
		// closes it.
		if (fMentionSubPlot) {
			part.addText("\n\nThe <b>main character</b> of this sub-storyline is "); //$NON-NLS-1$
		} else {
			part.addText("\n\nThe <b>main character</b> of the story is "); //$NON-NLS-1$
		}

		// Wraps an AddCharacterAction so it can sit in the choice's contribution list. The
		// ShellProvider asks the panel for its shell each time getShell is called instead of
		// storing a shell while the tree is built, so a dialog is parented to whatever shell the
		// panel has at that moment.
		ActionContributionItem addCharacterAction = new ActionContributionItem(new AddCharacterAction(new ShellProvider() {
			@Override
			public Shell getShell() {
				return fGuidancePanel.getShell();
			}
		}, fDocument) {

			// Runs after a character has been created through this action. It looks up the
			// property whose ID comes from getMainCharacterOptionPropertyInfo, the same ID that
			// insertDynamicChoice binds below, and writes the new character's ID into it with the
			// action as the source. The new character therefore becomes the selected main
			// character.
			@Override
			protected void characterCreated(Character character) {
				ReferenceProperty property = (ReferenceProperty) (fGuidancePanel.getPropertyContainer().findProperty(fDocument.getMainCharacterOptionPropertyInfo().getID()));
				property.setValue(this, character.getID());
			}

			// Every character dialog opened from this action gets setIsPlotMainCharacter(false)
			// before use.
			@Override
			protected void configureCharacterDialog(CharacterPropertiesDialog characterDialog) {
				characterDialog.setIsPlotMainCharacter(false);
			}

		});

		// Reuses the panel's shared fEditCharacterAction instead of creating a new action. Only
		// the contribution item that wraps it is new on each build.
		ActionContributionItem editCharacterAction = new ActionContributionItem(fGuidancePanel.fEditCharacterAction);

		// Radio-style action that records a gender for the storyline while no main character is
		// chosen. fGender is the int written into MAIN_CHARACTER_SEX; the calls below pass 1 for
		// female, 0 for male, 2 for X, 3 for neuter and 4 for undefined. Changing one of these
		// numbers changes what is stored, not just a label.
		class NoCharacterGenderAction extends Action {

			private final int	fGender;

			/**
			 * AS_RADIO_BUTTON gives the action the JFace radio style, so its checked state shows
			 * as a radio mark rather than as a push button.
			 */
			public NoCharacterGenderAction(String text, int gender) {
				super(text, AS_RADIO_BUTTON);
				fGender = gender;
			}

			/**
			 * Both properties are read from the panel's property container. If either one is
			 * missing, run returns before anything is written, so the gender is never stored
			 * without the main-character reference also being cleared.
			 */
			@Override
			public void run() {
				ScriptElement scriptElement = fGuidancePanel.getPropertyContainer();

				OptionProperty genderProperty = (OptionProperty) scriptElement.findProperty(PropertyIDs.MAIN_CHARACTER_SEX);

				if (genderProperty == null) {
					return;
				}

				ReferenceProperty mainCharacterReferenceProperty = (ReferenceProperty) scriptElement.findProperty(PropertyIDs.MAIN_CHARACTER);

				if (mainCharacterReferenceProperty == null) {
					return;
				}

				// Both writes happen inside one compound edit on the document. The finally block
				// calls endCompoundEdit even if a setValue or updateParts call throws, so the
				// document is never left with an open compound edit.
				try {
					fDocument.startCompoundEdit();

					// updateParts runs only when setValue returns true. Picking the gender that is
					// already stored therefore skips the first refresh.
					if (genderProperty.setValue(fGuidancePanel, fGender)) {
						fGuidancePanel.updateParts();
					}

					// The gender is written first and the main-character reference is cleared to
					// null second, both within the same compound edit. Choosing one of these
					// gender items therefore also unselects any character that was chosen before.
					if (mainCharacterReferenceProperty.setValue(fGuidancePanel, null)) {
						fGuidancePanel.updateParts();
					}

				} finally {
					fDocument.endCompoundEdit();
				}
			}

		}

		// The menu labels match the Option labels of the gender question further down, and the int
		// arguments are the values written into MAIN_CHARACTER_SEX.
		Action femaleAction = new NoCharacterGenderAction("female", 1); //$NON-NLS-1$
		ActionContributionItem femaleActionItem = new ActionContributionItem(femaleAction);

		Action maleAction = new NoCharacterGenderAction("male", 0); //$NON-NLS-1$
		ActionContributionItem maleActionItem = new ActionContributionItem(maleAction);

		Action xAction = new NoCharacterGenderAction("X", 2); //$NON-NLS-1$
		ActionContributionItem xActionItem = new ActionContributionItem(xAction);

		Action neuterAction = new NoCharacterGenderAction("neuter", 3); //$NON-NLS-1$
		ActionContributionItem neuterActionItem = new ActionContributionItem(neuterAction);

		Action undefinedAction = new NoCharacterGenderAction("of undefined gender", 4); //$NON-NLS-1$
		ActionContributionItem undefinedActionItem = new ActionContributionItem(undefinedAction);

		// insertDynamicChoice receives the items in this list order: a separator, the five gender
		// radio items, a second separator, then the add and edit character items. Reordering the
		// adds here changes the order of the items handed over.
		List<ContributionItem> contributions = new ArrayList<ContributionItem>();
		contributions.add(new Separator());
		contributions.add(femaleActionItem);
		contributions.add(maleActionItem);
		contributions.add(xActionItem);
		contributions.add(neuterActionItem);
		contributions.add(undefinedActionItem);
		contributions.add(new Separator());
		contributions.add(addCharacterAction);
		contributions.add(editCharacterAction);

		// Binds the choice to the main-character property by the same ID that characterCreated
		// writes. fMainCharacterValidator and the contribution list go along with it, and the
		// ".\n" that follows ends the main-character sentence.
		part.insertDynamicChoice(fGuidancePanel.getPropertyContainer(), fDocument.getMainCharacterOptionPropertyInfo().getID(), fGuidancePanel.fMainCharacterValidator, contributions);
		part.addText(".\n"); //$NON-NLS-1$

		// Gender of the main character if one is set, otherwise the gender stored on the document
		PropertyProvider propertyProvider = new PropertyProvider() {

			// getPropertyContainer and getPropertyID must pick the same side. Both ask
			// getMainCharacter: with a character they give the character and CHARACTER_GENDER,
			// without one they give the panel's container and MAIN_CHARACTER_SEX, which is the
			// property NoCharacterGenderAction writes.
			@Override
			public PropertyContainer getPropertyContainer() {
				ScriptElement character = fGuidancePanel.getMainCharacter();

				if (character != null) {
					return character;
				}

				return fGuidancePanel.getPropertyContainer();
			}

			// This method calls getMainCharacter again instead of sharing the result with
			// getPropertyContainer. The two only stay paired while both calls return the same
			// character.
			@Override
			public int getPropertyID() {
				if (fGuidancePanel.getMainCharacter() != null) {
					return PropertyIDs.CHARACTER_GENDER;
				}

				return PropertyIDs.MAIN_CHARACTER_SEX;
			}

			// The question is hidden when no main character is set. With a character set, it is
			// visible only while that character's CHARACTER_GENDER property still holds its
			// default value; once a gender has been given to the character, isVisible returns
			// false.
			@Override
			public boolean isVisible() {
				ScriptElement character = fGuidancePanel.getMainCharacter();

				if (character == null) {
					return false;
				}

				return character.findProperty(PropertyIDs.CHARACTER_GENDER).isDefaultValue();
			}

		};

		// Binds the gender question to whichever property the provider above picks. The five
		// options are added in the order female, male, X, neuter, undefined, and each
		// createNextPart call builds a fresh createCommonBeginning part with the flags captured
		// here.
		part.insertChoice(propertyProvider);

		// Text placed before the gender question, followed by the options and the closing ".\n"
		// added by appendChoice.
		part.prependChoice("The character is "); //$NON-NLS-1$

		// The only answer that changes flags. With the starting value 0 the result is 0x1, and
		// createCommonBeginning then takes the Female branch.
		part.addOption(new Option("female") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags | kFemale);
			}
		});

		// Male, X, neuter and undefined all pass flags unchanged. createCommonBeginning therefore
		// finds kFemale clear for each of these four answers and builds the Male wording for all
		// of them.
		part.addOption(new Option("male") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags);
			}
		});

		part.addOption(new Option("X") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags);
			}
		});

		part.addOption(new Option("neuter") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags);
			}
		});

		part.addOption(new Option("of undefined gender") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags);
			}
		});

		// Closes the gender sentence that the prependChoice text opened.
		part.appendChoice(".\n"); //$NON-NLS-1$
	}

	/**
	 * Writes the turning-points paragraph and links the habitual-life part at once through
	 * setNextPart. No question is asked in between, so a single call builds both parts, and the
	 * gender bit in flags picks the wording of the second.
	 */
	private GuidancePart createCommonBeginning(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Turning-Points", PropertyIDs.GUIDANCE_PART_TURNING_POINTS, "Each storyline has its own "); //$NON-NLS-1$
		part.addLink("turning-points", "turning-points/#Turning-points"); //$NON-NLS-1$
		part.addText(". A turning-point causes the (storyline\u2019s) main-character to get closer or further away from her goal. Therefore, a turning-point steers the storyline towards the positive or the negative for the character."); //$NON-NLS-1$

		// bit 0x1 marks a female main character
		if ((flags & kFemale) != 0) {
			part.setNextPart(createOldLifeFemale(flags));
		} else {
			part.setNextPart(createOldLifeMale(flags));
		}

		return part;
	}

	/**
	 * Habitual-life part in Male wording: a paragraph with the setting link, the old-live field,
	 * and the life-quality question stored in OLD_LIVE_QUALITY. flags is not changed here; each of
	 * the four answers calls a DramaticFall method that adds exactly one quality bit.
	 */
	private GuidancePart createOldLifeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Habitual Life", PropertyIDs.GUIDANCE_PART_OLD_WORLD, "Introduce the protagonist\u2019s habitual life. His world is static: the same things happen again and again. The protagonist\u2019s every-day is comprised of: the people in his life (life partner, family, friends, relationships) as well as his social background, her home, her city (please, see "); //$NON-NLS-1$
		part.addLink("setting", "Setting"); //$NON-NLS-1$
		part.addText("), his working life, his hobbies. The every-day life often is made up of one pole \u2013 \u2018paradise\u2019 or \u2018rat race\u2019. At best it is a desirable, harmonic comfort zone of cooperation and mutual support; at worst a meaningless routine of coexistence and battle."); //$NON-NLS-1$

		// Adds the field the user fills in with the habitual life. It is labelled "Habitual live"
		// in both gender variants.
		addOldLiveField(part, "Habitual live"); //$NON-NLS-1$

		part.addText("\n\nIn the beginning the protagonist leads a "); //$NON-NLS-1$
		// Answers are listed from happy to unhappy. For example, a male protagonist with an
		// unhappy life goes to createDramaticFallUnhappyMale(0), which passes 0 | kUnhappy = 0x10
		// on to the inciting incident.
		part.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
		part.addOption(new Option("happy") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyMale(flags);
			}
		});
		part.addOption(new Option("satisfied") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedMale(flags);
			}
		});
		part.addOption(new Option("un-satisfied") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedMale(flags);
			}
		});
		part.addOption(new Option("unhappy") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyMale(flags);
			}
		});
		// Closes the sentence "In the beginning the protagonist leads a … life."
		part.addText(" life."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Adds kHappy and a paragraph on what is at stake, then links the inciting-incident part at
	 * once. Choosing "happy" therefore builds two parts in one call. For a female protagonist the
	 * flags become 0x1 | 0x2 = 0x3.
	 */
	private GuidancePart createDramaticFallHappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int nextFlags = flags | kHappy;

		part.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, "The happier the protagonist is with his life the more is at stake for him. The danger of losing his most beloved and everything he has accomplished in his life because of what is going to happen is palpable: the more one has, the more one has to lose."); //$NON-NLS-1$
		part.setNextPart(createIncitingIncidentMale(nextFlags));

		return part;
	}

	/**
	 * Same as the happy variant but adds kSatisfied and uses "more satisfied" wording. For a male
	 * protagonist the flags become 0 | 0x4 = 0x4.
	 */
	private GuidancePart createDramaticFallSatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int nextFlags = flags | kSatisfied;

		part.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, "The more satisfied the protagonist is with his life the more is at stake for him. The danger of losing his most beloved and everything he has accomplished in his life because of what is going to happen is palpable: the more one has, the more one has to lose."); //$NON-NLS-1$
		part.setNextPart(createIncitingIncidentMale(nextFlags));

		return part;
	}

	/**
	 * Writes no text. The part exists to add kDissatisfied and to link the inciting incident. With
	 * a male protagonist the flags become 0x8, and that bit later makes the negative plot-point-1
	 * text say "un-satisfied".
	 */
	private GuidancePart createDramaticFallDissatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.setNextPart(createIncitingIncidentMale(flags | kDissatisfied));

		return part;
	}

	/**
	 * Writes no text; it adds kUnhappy and links the inciting incident. The value 0x10 later makes
	 * the negative plot-point-1 checkbox say "unhappy".
	 */
	private GuidancePart createDramaticFallUnhappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.setNextPart(createIncitingIncidentMale(flags | kUnhappy));

		return part;
	}

	/**
	 * Female twin of createOldLifeMale with the same paragraph ID, property and answer order. It
	 * only differs in pronouns and in calling the Female DramaticFall methods.
	 */
	private GuidancePart createOldLifeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Habitual Life", PropertyIDs.GUIDANCE_PART_OLD_WORLD, "Introduce the protagonist\u2019s habitual life. Her world is static: the same things happen again and again. The protagonist\u2019s every-day is comprised of: the people in her life (life partner, family, friends, relationships) as well as her social background, her home, her city (please, see "); //$NON-NLS-1$
		part.addLink("setting", "Setting"); //$NON-NLS-1$
		part.addText("), her working life, her hobbies. The every-day life often is made up of one pole \u2013 \u2018paradise\u2019 or \u2018rat race\u2019. At best it is a desirable, harmonic comfort zone of cooperation and mutual support; at worst a meaningless routine of coexistence and battle."); //$NON-NLS-1$

		// Same field and label as the Male variant, so the stored habitual-life text is shared
		// whichever gender wording is shown.
		addOldLiveField(part, "Habitual live"); //$NON-NLS-1$

		part.addText("\n\nIn the beginning the protagonist leads a "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
		part.addOption(new Option("happy") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyFemale(flags);
			}
		});
		part.addOption(new Option("satisfied") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedFemale(flags);
			}
		});
		part.addOption(new Option("un-satisfied") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedFemale(flags);
			}
		});
		part.addOption(new Option("unhappy") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyFemale(flags);
			}
		});
		part.addText(" life."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Female twin of the happy stake part. It adds kHappy, so a female path reads 0x3 from here
	 * on.
	 */
	private GuidancePart createDramaticFallHappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int nextFlags = flags | kHappy;

		part.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, "The happier the protagonist is with her life the more is at stake for her. The danger of losing her most beloved and everything she has accomplished in her life because of what is going to happen is palpable: the more one has, the more one has to lose."); //$NON-NLS-1$
		part.setNextPart(createIncitingIncidentFemale(nextFlags));

		return part;
	}

	/**
	 * Female twin of the satisfied stake part. It adds kSatisfied, giving 0x1 | 0x4 = 0x5.
	 */
	private GuidancePart createDramaticFallSatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int nextFlags = flags | kSatisfied;

		part.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, "The more satisfied the protagonist is with her life the more is at stake for her. The danger of losing her most beloved and everything she has accomplished in her life because of what is going to happen is palpable: the more one has, the more one has to lose."); //$NON-NLS-1$
		part.setNextPart(createIncitingIncidentFemale(nextFlags));

		return part;
	}

	/**
	 * Writes no text; it adds kDissatisfied, giving 0x9 for a female path, and links the inciting
	 * incident.
	 */
	private GuidancePart createDramaticFallDissatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.setNextPart(createIncitingIncidentFemale(flags | kDissatisfied));

		return part;
	}

	/**
	 * Writes no text; it adds kUnhappy, giving 0x11 for a female path, and links the inciting
	 * incident.
	 */
	private GuidancePart createDramaticFallUnhappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.setNextPart(createIncitingIncidentFemale(flags | kUnhappy));

		return part;
	}

	/**
	 * Writes the inciting-incident paragraph with its main-conflict link and the impulse checkbox,
	 * closes the paragraph, and asks for IMPULSE_DIRECTION. "no change" and "non-existent" both go
	 * to createRefusalNeutralMale; only "non-existent" adds kNoImpulse. None of the four answers
	 * adds any other bit.
	 */
	private GuidancePart createIncitingIncidentMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		part.addStationInteraction("the beginning", 0); //$NON-NLS-1$

		part.addParagraph("Inciting Incident", PropertyIDs.GUIDANCE_PART_KICK_OFF, "The inciting incident leads to the "); //$NON-NLS-1$
		part.addLink("main conflict", "narrative-categories/#Conflict"); //$NON-NLS-1$
		part.addText(". It heralds, interprets and announces the main conflict: the protagonist receives a message, discovers some information or a sign. He receives the call to adventure that will take him away from his known life. This call may be an emergency call, a wake-up call or a siren call: a warning, a threat, a disturbance or an attack, but also a promise, an offer, a chance, a temptation or catalyst. By making the call sound several times, even more emphasis is given to it. It becomes clear: For the protagonist a change in his life is looming ahead.\n"); //$NON-NLS-1$
		part.addCheckboxParagraph("Impulse", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, "The protagonist experiences an impulse through the inciting incident: He is asked to deal with a certain task. He is pulled out of his passive state and put on alert."); //$NON-NLS-1$
		part.endParagraph();

		part.addText("\n\nThe <b>inciting incident</b> is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
		// A positive impulse leads to the refusal part that later offers the positive plot-point-1
		// continuations. flags goes on unchanged.
		part.addOption(new Option("positive") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveMale(flags);
			}
		});
		part.addOption(new Option("negative") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeMale(flags);
			}
		});
		// "no change" shares the neutral refusal with "non-existent" but keeps kNoImpulse clear,
		// so the inciting-incident outline is still written.
		part.addOption(new Option("no change") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralMale(flags);
			}
		});
		// Adds kNoImpulse. A male protagonist with a satisfied life goes from 0x4 to 0x104, and
		// createRefusalNeutralMale then leaves out the inciting-incident outline because 0x104 &
		// 0x100 is not 0.
		part.addOption(new Option("non-existent") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralMale(flags | kNoImpulse);
			}
		});

		part.addText(" for the protagonist."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Female twin of createIncitingIncidentMale. The property, the options and the flag handling
	 * are the same; the prose and the refusal targets are Female.
	 */
	private GuidancePart createIncitingIncidentFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		part.addStationInteraction("the beginning", 0); //$NON-NLS-1$

		part.addParagraph("Inciting Incident", PropertyIDs.GUIDANCE_PART_KICK_OFF, "The inciting incident leads to the "); //$NON-NLS-1$
		part.addLink("main conflict", "narrative-categories/#Conflict"); //$NON-NLS-1$
		part.addText(". It heralds, interprets and announces the main conflict: the protagonist receives a message, discovers some information or a sign. She receives the call to adventure that will take her away from her known life. This call may be an emergency call, a wake-up call or a siren call: a warning, a threat, a disturbance or an attack, but also a promise, an offer, a chance, a temptation or catalyst. By making the call sound several times, even more emphasis is given to it. It becomes clear: For the protagonist a change in her life is looming ahead.\n"); //$NON-NLS-1$
		part.addCheckboxParagraph("Impulse", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, "The protagonist experiences an impulse through the inciting incident: She is asked to deal with a certain task. She is pulled out of her passive state and put on alert."); //$NON-NLS-1$
		part.endParagraph();

		part.addText("\n\nThe <b>inciting incident</b> is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
		part.addOption(new Option("positive") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveFemale(flags);
			}
		});
		part.addOption(new Option("negative") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeFemale(flags);
			}
		});
		part.addOption(new Option("no change") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralFemale(flags);
			}
		});
		// Female "non-existent" answer. A happy female path goes from 0x3 to 0x103, so the female
		// neutral refusal also skips the outline.
		part.addOption(new Option("non-existent") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralFemale(flags | kNoImpulse);
			}
		});

		part.addText(" for the protagonist."); //$NON-NLS-1$
		return part;
	}

	/**
	 * Refusal part after a positive impulse. It always writes the inciting-incident outline, then
	 * the need paragraph and field, and then links the positive plot-point-1 part at once. It asks
	 * no question, so the refusal and plot-point-1 parts are built together.
	 */
	private GuidancePart createRefusalPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);

		addTurningPointOutline(part, 0, "Inciting incident"); //$NON-NLS-1$

		addRefusalContinuedMale(part);

		part.setNextPart(createTurningPoint1PositiveMale(flags));

		return part;
	}

	/**
	 * Same as the positive refusal, but links the negative plot-point-1 part.
	 */
	private GuidancePart createRefusalNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);

		addTurningPointOutline(part, 0, "Inciting incident"); //$NON-NLS-1$

		addRefusalContinuedMale(part);

		part.setNextPart(createTurningPoint1NegativeMale(flags));

		return part;
	}

	/**
	 * Writes the inciting-incident outline only when kNoImpulse is clear. With 0x4 the test gives
	 * 0 and the outline is written; with 0x104 it gives 0x100 and the outline is skipped. The need
	 * paragraph and the neutral plot-point-1 link follow in both cases.
	 */
	private GuidancePart createRefusalNeutralMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);

		if ((flags & kNoImpulse) == 0) {
			addTurningPointOutline(part, 0, "Inciting incident"); //$NON-NLS-1$
		}

		addRefusalContinuedMale(part);

		part.setNextPart(createTurningPoint1NeutralMale(flags));

		return part;
	}

	/**
	 * Female twin of the positive refusal.
	 */
	private GuidancePart createRefusalPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);

		addTurningPointOutline(part, 0, "Inciting incident"); //$NON-NLS-1$

		addRefusalContinuedFemale(part);

		part.setNextPart(createTurningPoint1PositiveFemale(flags));

		return part;
	}

	private GuidancePart createRefusalNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);

		addTurningPointOutline(part, 0, "Inciting incident"); //$NON-NLS-1$

		addRefusalContinuedFemale(part);

		part.setNextPart(createTurningPoint1NegativeFemale(flags));

		return part;
	}

	/**
	 * Female twin of the neutral refusal, with the same kNoImpulse test guarding the outline.
	 */
	private GuidancePart createRefusalNeutralFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);

		if ((flags & kNoImpulse) == 0) {
			addTurningPointOutline(part, 0, "Inciting incident"); //$NON-NLS-1$
		}

		addRefusalContinuedFemale(part);

		part.setNextPart(createTurningPoint1NeutralFemale(flags));

		return part;
	}

	/**
	 * Need paragraph with the wound link, followed by the need field. All three Male refusal
	 * variants call it, so a change to this text changes every male path.
	 */
	private void addRefusalContinuedMale(GuidancePart part) {
		part.addParagraph("Need", PropertyIDs.GUIDANCE_PART_NEED, "The protagonist\u2019s need is an inner deficit he\u2019s not even aware of (yet). Something essential is missing in his life: It\u2019s not something his body is missing, but his soul; something unsubstantial or something that cannot be physically measured. It is a lack of love, dignity, recognition, trust, independence, attention. This deficit is fundamental. It has existed for a long time; it has been there before the beginning of the story, maybe it has something to do with his "); //$NON-NLS-1$
		part.addLink("wound", "characters/#Wound"); //$NON-NLS-1$
		part.addText(". It shapes the character. Even when it is ignored, hidden or supressed, it is still deeply burried within. From this denial derives a quiet longing. Therefore the need represents the inner drive of the character, his real motivation, but also the reasons for his failure. His unconscious, need-driven action doesn\u2019t just make him the victim of circumstances, but also the contravener: because of his own yet unrealised mental problems he hurts other people. That is why the \u2018need\u2019 makes characters three-dimensional and human."); //$NON-NLS-1$

		addNeedField(part, "The need of the main character is"); //$NON-NLS-1$
	}

	/**
	 * Female twin of the need paragraph. It uses the same paragraph ID and field label, so both
	 * genders store the need in the same field.
	 */
	private void addRefusalContinuedFemale(GuidancePart part) {
		part.addParagraph("Need", PropertyIDs.GUIDANCE_PART_NEED, "The protagonist\u2019s need is an inner deficit she\u2019s not even aware of (yet). Something essential is missing in her life: It\u2019s not something her body is missing, but her soul; something unsubstantial or something that cannot be physically measured. It is a lack of love, dignity, recognition, trust, independence, attention. This deficit is fundamental. It has existed for a long time; it has been there before the beginning of the story, maybe it has something to do with her "); //$NON-NLS-1$
		part.addLink("wound", "characters/#Wound"); //$NON-NLS-1$
		part.addText(". It shapes the character. Even when it is ignored, hidden or supressed, it is still deeply burried within. From this denial derives a quiet longing. Therefore the need represents the inner drive of the character, her real motivation, but also the reasons for her failure. Her unconscious, need-driven action doesn\u2019t just make her the victim of circumstances, but also the contravener: because of her own yet unrealised mental problems she hurts other people. That is why the \u2018need\u2019 makes characters three-dimensional and human."); //$NON-NLS-1$

		addNeedField(part, "The need of the main character is"); //$NON-NLS-1$
	}

	/**
	 * Adds the station interaction that opens plot point 1. Both gender variants call it before
	 * their paragraphs, so it comes first in the part.
	 */
	private void addCommonTurningPoint1(GuidancePart part, final int flags) {
		part.addStationInteraction("this part", 2); //$NON-NLS-1$
	}

	/**
	 * Builds the plot-point-1 body: the paragraph with the implication link, a checkbox whose
	 * title and text join fPlotPointName with " 1", and the outline for that plot point. The
	 * paragraph heading stays the literal "Plot-point 1" whatever fPlotPointName holds.
	 */
	private void addCommonTurningPoint1Male(GuidancePart part, final int flags) {
		addCommonTurningPoint1(part, flags);

		part.addParagraph("Plot-point 1", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Something happens that meets the "); //$NON-NLS-1$
		part.addLink("implication", "narration-techniques/#PlantingPayOff"); //$NON-NLS-1$
		part.addText(" placed within the impulse. At first the far reaching consequences of this incident may not be fully clear to the protagonist and he believes to have overcome the worst. But in reality the incident is incisive: unsuspected, outrageous or merciless. It will affect the further development of the storyline and dominate the entire second act.\n"); //$NON-NLS-1$
		part.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "The " + fPlotPointName + " 1 stirs the storyline into a positive (ascending) or a negative (descending) course of events. Ideally it embodies the protagonist\u2019s best- or worst-caste scenario according to his exposition."); //$NON-NLS-1$

		addTurningPointOutline(part, 1, fPlotPointName + " 1"); //$NON-NLS-1$
	}

	/**
	 * Plot point 1 after a positive impulse. The PLOT_POINT_ONE_DIRECTION answer picks the
	 * continuation: "closer to" leads to createTurningPoint1PositivePositiveMale, "further away
	 * from" to createTurningPoint1PositiveNegativeMale. flags goes on unchanged.
	 */
	private GuidancePart createTurningPoint1PositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Male(part, flags);
		part.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveMale(flags);
			}
		});
		part.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositiveNegativeMale(flags);
			}
		});
		part.addText(" his want."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Plot point 1 after a negative impulse. "closer to" leads to NegativePositive and "further
	 * away from" to NegativeNegative. flags goes on unchanged.
	 */
	private GuidancePart createTurningPoint1NegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Male(part, flags);
		part.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativePositiveMale(flags);
			}
		});
		part.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeMale(flags);
			}
		});
		part.addText(" his want."); //$NON-NLS-1$

		return part;
	}

	/**
	 * A neutral or missing impulse has no Neutral continuation of its own. "closer to" reuses
	 * PositivePositive and "further away from" reuses NegativeNegative, so this path joins the
	 * positive-impulse or negative-impulse tree depending on the answer.
	 */
	private GuidancePart createTurningPoint1NeutralMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Male(part, flags);
		part.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveMale(flags);
			}
		});
		part.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeMale(flags);
			}
		});
		part.addText(" his want."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Female twin of the plot-point-1 body, with the same IDs and the same fPlotPointName joins.
	 */
	private void addCommonTurningPoint1Female(GuidancePart part, final int flags) {
		addCommonTurningPoint1(part, flags);

		part.addParagraph("Plot-point 1", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Something happens that meets the "); //$NON-NLS-1$
		part.addLink("implication", "narration-techniques/#PlantingPayOff"); //$NON-NLS-1$
		part.addText(" placed within the impulse. At first the far reaching consequences of this incident may not be fully clear to the protagonist and she believes to have overcome the worst. But in reality the incident is incisive: unsuspected, outrageous or merciless. It will affect the further development of the storyline and dominate the entire second act.\n"); //$NON-NLS-1$
		part.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "The " + fPlotPointName + " 1 stirs the storyline into a positive (ascending) or a negative (descending) course of events. Ideally it embodies the protagonist\u2019s best- or worst-caste scenario according to her exposition."); //$NON-NLS-1$

		addTurningPointOutline(part, 1, fPlotPointName + " 1"); //$NON-NLS-1$
	}

	/**
	 * Female plot point 1 after a positive impulse; the routing matches the Male twin.
	 */
	private GuidancePart createTurningPoint1PositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Female(part, flags);
		part.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveFemale(flags);
			}
		});
		part.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositiveNegativeFemale(flags);
			}
		});
		part.addText(" her want."); //$NON-NLS-1$

		return part;
	}

	private GuidancePart createTurningPoint1NegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Female(part, flags);
		part.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativePositiveFemale(flags);
			}
		});
		part.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeFemale(flags);
			}
		});
		part.addText(" her want."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Female plot point 1 after a neutral or missing impulse; it reuses PositivePositive and
	 * NegativeNegative like the Male twin.
	 */
	private GuidancePart createTurningPoint1NeutralFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Female(part, flags);
		part.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveFemale(flags);
			}
		});
		part.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeFemale(flags);
			}
		});
		part.addText(" her want."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Both PositivePositive and NegativePositive call addCommonTurningPoint1ContinuedPositiveMale
	 * with the same flags, so their parts have the same content. Only the plot-point-1 answer
	 * chooses between positive and negative continuation; the impulse answer does not change what
	 * is built here.
	 */
	private GuidancePart createTurningPoint1PositivePositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedPositiveMale(part, flags);

		return part;
	}

	/**
	 * Both PositiveNegative and NegativeNegative call addCommonTurningPoint1ContinuedNegativeMale,
	 * so "further away from" leads to the same content whatever the impulse direction was.
	 */
	private GuidancePart createTurningPoint1PositiveNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedNegativeMale(part, flags);

		return part;
	}

	private GuidancePart createTurningPoint1NegativePositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedPositiveMale(part, flags);

		return part;
	}

	private GuidancePart createTurningPoint1NegativeNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedNegativeMale(part, flags);

		return part;
	}

	/**
	 * Female twins follow the same rule: "closer to" always leads to the ContinuedPositive content
	 * and "further away from" to the ContinuedNegative content.
	 */
	private GuidancePart createTurningPoint1PositivePositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedPositiveFemale(part, flags);

		return part;
	}

	private GuidancePart createTurningPoint1PositiveNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedNegativeFemale(part, flags);

		return part;
	}

	private GuidancePart createTurningPoint1NegativePositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedPositiveFemale(part, flags);

		return part;
	}

	private GuidancePart createTurningPoint1NegativeNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedNegativeFemale(part, flags);

		return part;
	}

	/**
	 * Writes the want paragraph with the credo link, the want field, and the want-and-need
	 * paragraph, in that order. Both continued methods call it after their optional checkbox, so
	 * the checkbox always comes before the want text.
	 */
	private void addCommonTurningPoint1WantNeedMale(GuidancePart part) {
		part.addParagraph("Want", PropertyIDs.GUIDANCE_PART_GOAL, "Through the inciting incident the protagonist got a goal. It matches his "); //$NON-NLS-1$
		part.addLink("credo", "characters/#Credo"); //$NON-NLS-1$
		part.addText(". It is material, ostensible and conrete: the promotion, the victorious contest, or the dream-car. It represents the outer focus of the plot and kick-starts it by setting a development direction. This want doesn\u2019t have to be morally good or right. Often it is the opposite and therewith an expression of infatuation. It is what the character craves or thinks he craves: his professed desire, what he would give anything for.\u00a0If you asked the character what his goal is, he would have a clear answer. Just as the audience would point out the \u2018want\u2019 when asked what the story is about.\nThe want doesn\u2019t necessarily need to be urgent yet, as its importance may then increase during the course of the second act. It may also modify, subdivide into stages or develop further; but it should not change completely."); //$NON-NLS-1$
		addWantField(part, "The want of the main character in this storyline is"); //$NON-NLS-1$
		part.addParagraph("Want and Need", PropertyIDs.GUIDANCE_PART_WANT_AND_NEED, "The want refers to the specifics of a plot, its unique characteristic which makes it original, special and one of a kind. The need, on the other hand, is the universal, absolute, archetypical aspect which should be part of every story. It represents the story's theme and is revealed in the way the protagonist pursuits his \u2018want\u2019. There is a latent connection between want and need which is revealed at the end of the story."); //$NON-NLS-1$
	}

	/**
	 * Female twin of the want and want-and-need text. It uses the same paragraph IDs and field
	 * label as the Male variant.
	 */
	private void addCommonTurningPoint1WantNeedFemale(GuidancePart part) {
		part.addParagraph("Want", PropertyIDs.GUIDANCE_PART_GOAL, "Through the inciting incident the protagonist got a goal. It matches her "); //$NON-NLS-1$
		part.addLink("credo", "characters/#Credo"); //$NON-NLS-1$
		part.addText(". It is material, ostensible and conrete: the promotion, the victorious contest, or the dream-car. It represents the outer focus of the plot and kick-starts it by setting a development direction. This want doesn\u2019t have to be morally good or right. Often it is the opposite and therewith an expression of infatuation. It is what the character craves or thinks she craves: her professed desire, what she would give anything for.\u00a0If you asked the character what her goal is, she would have a clear answer. Just as the audience would point out the \u2018want\u2019 when asked what the story is about.\nThe want doesn\u2019t necessarily need to be urgent yet, as its importance may then increase during the course of the second act. It may also modify, subdivide into stages or develop further; but it should not change completely."); //$NON-NLS-1$
		addWantField(part, "The want of the main character in this storyline is"); //$NON-NLS-1$
		part.addParagraph("Want and Need", PropertyIDs.GUIDANCE_PART_WANT_AND_NEED, "The want refers to the specifics of a plot, its unique characteristic which makes it original, special and one of a kind. The need, on the other hand, is the universal, absolute, archetypical aspect which should be part of every story. It represents the story's theme and is revealed in the way the protagonist pursuits her \u2018want\u2019. There is a latent connection between want and need which is revealed at the end of the story."); //$NON-NLS-1$
	}

	/**
	 * Want-and-need accordance paragraph. Both WantNeedMatch parts of the Male tree call it.
	 */
	private void addWantNeedMatchMale(GuidancePart part) {
		part.addParagraph("Accordance of \u2018want\u2019 and \u2018need\u2019", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, "The protagonist pursuits his goal which is strictly in accordance with his inner needs: His \u2018want\u2019 \u2013 e.g. to win a race \u2013 is also his deepest wish and therewith from the outset in accordance with his \u2018need\u2019 \u2013 e.g. the longing for approval and appreciation. Since the protagonist already has an idea of his \u2018need\u2019 his character has only limited possibilities for growth."); //$NON-NLS-1$
	}

	private void addWantNeedMatchFemale(GuidancePart part) {
		part.addParagraph("Accordance of \u2018want\u2019 and \u2018need\u2019", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, "The protagonist pursuits her goal which is strictly in accordance with her inner needs: Her \u2018want\u2019 \u2013 e.g. to win a race \u2013 is also her deepest wish and therewith from the outset in accordance with her \u2018need\u2019 \u2013 e.g. the longing for approval and appreciation. Since the protagonist already has an idea of her \u2018need\u2019 her character has only limited possibilities for growth."); //$NON-NLS-1$
	}

	/**
	 * Want-and-need contradiction paragraph. Both WantNeedConflict parts of the Male tree call it.
	 */
	private void addWantNeedConflictMale(GuidancePart part) {
		part.addParagraph("Contradiction of \u2018want\u2019 and \u2018need\u2019", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, "The bigger the discrepancy between \u2018want\u2019 and \u2018need\u2019 the more the protagonist\u2019s not at peace with himself. When, for example, his \u2018want\u2019 is to fulfil his father\u2019s expectation, but his \u2018need\u2019 is self-discovery, his \u2018want\u2019 will reveal itself as the wrong means to achieve happiness. This will create the dramatic dilemma for the protagonist that he has to make a decision: He needs to choose one over the other \u2013 because he can\u2019t have or achieve both."); //$NON-NLS-1$
	}

	private void addWantNeedConflictFemale(GuidancePart part) {
		part.addParagraph("Contradiction of \u2018want\u2019 and \u2018need\u2019", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, "The bigger the discrepancy between \u2018want\u2019 and \u2018need\u2019 the more the protagonist\u2019s not at peace with herself. When, for example, her \u2018want\u2019 is to fulfil her father\u2019s expectation, but her \u2018need\u2019 is self-discovery, her \u2018want\u2019 will reveal itself as the wrong means to achieve happiness. This will create the dramatic dilemma for the protagonist that she has to make a decision: She needs to choose one over the other \u2013 because she can\u2019t have or achieve both."); //$NON-NLS-1$
	}

	/**
	 * Adds kWantNeedMatch and links the negative second act at once. For example, a male path with
	 * a dissatisfied life, 0x8, becomes 0x28. The set bit later skips the want-or-need question at
	 * station 9 and selects the accordance wording of the happy ending.
	 */
	private GuidancePart createWantNeedMatchNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchMale(part);
		part.setNextPart(createSecondActNegativeMale(flags | kWantNeedMatch));

		return part;
	}

	/**
	 * Adds kWantNeedMatch and links the positive second act. A happy male path, 0x2, becomes 0x22.
	 */
	private GuidancePart createWantNeedMatchPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchMale(part);
		part.setNextPart(createSecondActPositiveMale(flags | kWantNeedMatch));

		return part;
	}

	/**
	 * Contradiction leaves flags as it is. kWantNeedMatch stays clear, and that clear bit is what
	 * later makes station 9 ask whether the protagonist follows the want or the need.
	 */
	private GuidancePart createWantNeedConflictNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictMale(part);
		part.setNextPart(createSecondActNegativeMale(flags));

		return part;
	}

	/**
	 * Contradiction with a positive course; flags goes on unchanged to the positive second act.
	 */
	private GuidancePart createWantNeedConflictPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictMale(part);
		part.setNextPart(createSecondActPositiveMale(flags));

		return part;
	}

	/**
	 * Female twin of the accordance part with a negative course. It adds kWantNeedMatch, so a
	 * dissatisfied female path, 0x9, becomes 0x29.
	 */
	private GuidancePart createWantNeedMatchNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchFemale(part);
		part.setNextPart(createSecondActNegativeFemale(flags | kWantNeedMatch));

		return part;
	}

	private GuidancePart createWantNeedMatchPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchFemale(part);
		part.setNextPart(createSecondActPositiveFemale(flags | kWantNeedMatch));

		return part;
	}

	private GuidancePart createWantNeedConflictNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictFemale(part);
		part.setNextPart(createSecondActNegativeFemale(flags));

		return part;
	}

	private GuidancePart createWantNeedConflictPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictFemale(part);
		part.setNextPart(createSecondActPositiveFemale(flags));

		return part;
	}

	/**
	 * The stakes checkbox appears only when a dissatisfied or unhappy bit is set, that is flags &
	 * 0x18. Each path sets exactly one quality bit, so the inner test picks the word: 0x10 gives
	 * 0x10 & 0x8 = 0 and the text says "unhappy", while 0x8 says "un-satisfied". A happy path,
	 * 0x2, gives 0x2 & 0x18 = 0 and shows no checkbox.
	 */
	private void addCommonTurningPoint1ContinuedNegativeMale(GuidancePart part, final int flags) {
		if ((flags & (kDissatisfied | kUnhappy)) != 0) {
			part.addCheckboxParagraph("Not established stakes", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, "There is no discrepancy between the main-character\u2019s habitual life and the first plot point: the negative turn\u2019s effect is diminished because the protagonist has nothing at stake. Since he\u2019s been  " + ((flags & kDissatisfied) != 0 ? "un-satisfied" : "unhappy") + " with this life before, he\u2019s got nothing to fight for. Had his life been satisfactory, on the other hand, had he been successful, liked and loved, all of this would be at stake and he would be afraid to lose it all."); //$NON-NLS-1$
		}
		addCommonTurningPoint1WantNeedMale(part);
		part.endParagraph();

		// Asks for WANT_AND_NEED after the want paragraphs. "correspond with" goes to the
		// accordance part, which adds kWantNeedMatch, and "contradict" goes to the conflict part,
		// which does not. Both lead to the negative second act.
		part.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.WANT_AND_NEED);
		part.addOption(new Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchNegativeMale(flags);
			}
		});
		part.addOption(new Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictNegativeMale(flags);
			}
		});
		part.addText(" each other."); //$NON-NLS-1$
	}

	/**
	 * The discrepancy checkbox appears only when a happy or satisfied bit is set, that is flags &
	 * 0x6. For 0x2 the inner test 0x2 & 0x4 is 0, so the text says "happy"; for 0x4 it says
	 * "satisfied". Unhappy and dissatisfied paths show no checkbox here.
	 */
	private void addCommonTurningPoint1ContinuedPositiveMale(GuidancePart part, final int flags) {
		if ((flags & (kHappy | kSatisfied)) != 0) {
			part.addCheckboxParagraph("No established discrepancy", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, "There is no discrepancy between the main-character\u2019s habitual life and the first plot point: The positive event does not really constitute a turn in the protagonist\u2019s life, as he\u2019s already been " + ((flags & kSatisfied) != 0 ? "satisfied" : "happy") + " before. Had his life been unsatisfied before, had he been unsuccessful, un-liked and unloved, the plot point\u2019s effect would have been much more severe."); //$NON-NLS-1$
		}
		addCommonTurningPoint1WantNeedMale(part);
		part.endParagraph();

		// Same want-and-need question as the negative variant, but both answers lead to the
		// positive second act.
		part.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.WANT_AND_NEED);
		part.addOption(new Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchPositiveMale(flags);
			}
		});
		part.addOption(new Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictPositiveMale(flags);
			}
		});
		part.addText(" each other."); //$NON-NLS-1$
	}

	/**
	 * Female twin of the negative continuation, with the same 0x18 test and word choice.
	 */
	private void addCommonTurningPoint1ContinuedNegativeFemale(GuidancePart part, final int flags) {
		if ((flags & (kDissatisfied | kUnhappy)) != 0) {
			part.addCheckboxParagraph("Not established stakes", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, "There is no discrepancy between the main-character\u2019s habitual life and the first plot point: the negative turn\u2019s effect is diminished because the protagonist has nothing at stake. Since she\u2019s been  " + ((flags & kDissatisfied) != 0 ? "un-satisfied" : "unhappy") + " with this life before, she\u2019s got nothing to fight for. Had her life been satisfactory, on the other hand, had she been successful, liked and loved, all of this would be at stake and she would be afraid to lose it all."); //$NON-NLS-1$
		}
		addCommonTurningPoint1WantNeedFemale(part);
		part.endParagraph();

		part.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.WANT_AND_NEED);
		part.addOption(new Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchNegativeFemale(flags);
			}
		});
		part.addOption(new Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictNegativeFemale(flags);
			}
		});
		part.addText(" each other."); //$NON-NLS-1$
	}

	/**
	 * Female twin of the positive continuation, with the same 0x6 test and word choice.
	 */
	private void addCommonTurningPoint1ContinuedPositiveFemale(GuidancePart part, final int flags) {
		if ((flags & (kHappy | kSatisfied)) != 0) {
			part.addCheckboxParagraph("No established discrepancy", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, "There is no discrepancy between the main-character\u2019s habitual life and the first plot point: The positive event does not really constitute a turn in the protagonist\u2019s life, as she\u2019s already been " + ((flags & kSatisfied) != 0 ? "satisfied" : "happy") + " before. Had her life been unsatisfied before, had she been unsuccessful, un-liked and unloved, the plot point\u2019s effect would have been much more severe."); //$NON-NLS-1$
		}
		addCommonTurningPoint1WantNeedFemale(part);
		part.endParagraph();

		part.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.WANT_AND_NEED);
		part.addOption(new Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchPositiveFemale(flags);
			}
		});
		part.addOption(new Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictPositiveFemale(flags);
			}
		});
		part.addText(" each other."); //$NON-NLS-1$
	}

	/**
	 * Adds only the station interaction that opens the second act; both courses and both genders
	 * share it.
	 */
	private void addCommonSecondAct(GuidancePart part, final int flags) {
		part.addStationInteraction("this part", 3); //$NON-NLS-1$
	}

	/**
	 * Second-act part on a negative course. It asks nothing and links the negative midpoint part
	 * at once, so answering the want-and-need question builds the want-and-need part, this part
	 * and the midpoint question in one call.
	 */
	private GuidancePart createSecondActNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		addCommonSecondAct(part, flags);
		part.setNextPart(createStation7NegativeMale(flags));

		return part;
	}

	/**
	 * Second-act part on a positive course; it links the positive midpoint part at once.
	 */
	private GuidancePart createSecondActPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		addCommonSecondAct(part, flags);
		part.setNextPart(createStation7PositiveMale(flags));

		return part;
	}

	private GuidancePart createSecondActNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		addCommonSecondAct(part, flags);
		part.setNextPart(createStation7NegativeFemale(flags));

		return part;
	}

	private GuidancePart createSecondActPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		addCommonSecondAct(part, flags);
		part.setNextPart(createStation7PositiveFemale(flags));

		return part;
	}

	/**
	 * Writes the midpoint checkbox, closes the paragraph and asks for MID_POINT_DIRECTION. The
	 * options are added in array order; an empty array would leave the question without answers.
	 * The only difference from the positive variant is the checkbox wording.
	 */
	private void addMidPointChoiceNegative(GuidancePart part, Option[] options) {
		part.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, "The midpoint may represent a turning-point within the storyline. However, it may also be just a break before things get even worse for the main character."); //$NON-NLS-1$
		part.endParagraph();

		part.addText("\n\nThe <b>midpoint</b> is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
		for (Option option : options) {
			part.addOption(option);
		}
		part.addText(" for the storyline. "); //$NON-NLS-1$
	}

	/**
	 * Positive-course counterpart of the midpoint question. Its checkbox text speaks of the main
	 * character continuing to fly high.
	 */
	private void addMidPointChoicePositive(GuidancePart part, Option[] options) {
		part.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, "The midpoint may represent a turning-point within the storyline. However, it may also be just a break before she continues to fly high."); //$NON-NLS-1$
		part.endParagraph();

		part.addText("\n\nThe <b>midpoint</b> is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
		for (Option option : options) {
			part.addOption(option);
		}
		part.addText(" for the storyline. "); //$NON-NLS-1$
	}

	/**
	 * Adds the station interaction that closes every midpoint part. Each station-7 continuation
	 * calls it after its outline and texts.
	 */
	private void addCommonMidPoint(GuidancePart part) {
		part.addStationInteraction("this part", 6); //$NON-NLS-1$
	}

	/**
	 * Midpoint on a negative course. "the preliminary low point" leads to a turn for the better,
	 * "no turning-point" continues the negative course, and "non-existent" continues it with
	 * kNoMidpoint added. Only the last two override how their value is stored.
	 */
	private GuidancePart createStation7NegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		addMidPointChoiceNegative(part, new Option[] {
		new Option("the preliminary low point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeToPositiveMale(flags);
				}
			}, new Option("no turning-point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeContinuedMale(flags);
				}

				// Stores 2 when "no turning-point" is chosen, whatever value is passed in.
				// isOptionValue below also treats a stored 1 as this answer on the negative
				// course.
				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 2;
				}

				@Override
				public boolean isOptionValue(int property, OptionPropertyInfo propertyInfo, int optionValue) {
					return property == 1 || property == 2;
				}

			}, new Option("non-existent") { //$NON-NLS-1$
				// Adds kNoMidpoint and stores 3. A path at 0x28 becomes 0x228, and
				// createStation7NegativeContinuedMale then leaves out the midpoint outline and its
				// sentence.
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeContinuedMale(flags | kNoMidpoint);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 3;
				}
			}

		});

		return part;
	}

	/**
	 * Midpoint on a positive course. "the preliminary high point" stores 1 and leads to a turn for
	 * the worse. "no turning-point" stores 2 and continues the positive course. "non-existent"
	 * stores 3 and continues it with kNoMidpoint added.
	 */
	private GuidancePart createStation7PositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		addMidPointChoicePositive(part, new Option[] {
		new Option("the preliminary high point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveToNegativeMale(flags);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 1;
				}
			}, new Option("no turning-point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveContinuedMale(flags);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 2;
				}

				// On the positive course a stored 0 or 2 counts as "no turning-point". The
				// negative course accepts 1 or 2 for the same answer.
				@Override
				public boolean isOptionValue(int property, OptionPropertyInfo propertyInfo, int optionValue) {
					return property == 0 || property == 2;
				}

			}, new Option("non-existent") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveContinuedMale(flags | kNoMidpoint);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 3;
				}
			}

		});

		return part;
	}

	/**
	 * Female twin of the negative midpoint, with the same stored values 2 and 3 and the same
	 * 1-or-2 match.
	 */
	private GuidancePart createStation7NegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		addMidPointChoiceNegative(part, new Option[] {
		new Option("the preliminary low point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeToPositiveFemale(flags);
				}
			}, new Option("no turning-point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeContinuedFemale(flags);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 2;
				}

				@Override
				public boolean isOptionValue(int property, OptionPropertyInfo propertyInfo, int optionValue) {
					return property == 1 || property == 2;
				}

			}, new Option("non-existent") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeContinuedFemale(flags | kNoMidpoint);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 3;
				}
			}

		});

		return part;
	}

	/**
	 * Female twin of the positive midpoint, with the same stored values 1, 2 and 3 and the same
	 * 0-or-2 match.
	 */
	private GuidancePart createStation7PositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		addMidPointChoicePositive(part, new Option[] {
		new Option("the preliminary high point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveToNegativeFemale(flags);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 1;
				}
			}, new Option("no turning-point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveContinuedFemale(flags);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 2;
				}

				@Override
				public boolean isOptionValue(int property, OptionPropertyInfo propertyInfo, int optionValue) {
					return property == 0 || property == 2;
				}

			}, new Option("non-existent") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveContinuedFemale(flags | kNoMidpoint);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo, int value) {
					return 3;
				}
			}

		});

		return part;
	}

	/**
	 * A turn for the better at the midpoint. The outline is always written here because this
	 * answer never sets kNoMidpoint. The part links station 8 NegativeToPositive, which in turn
	 * leads to the high-point form of plot point 2.
	 */
	private GuidancePart createStation7NegativeToPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
		part.addText("\nIt initiates a turn for the better for the protagonist."); //$NON-NLS-1$
		addCommonMidPoint(part);

		part.setNextPart(createStation8NegativeToPositiveMale(flags));

		return part;
	}

	/**
	 * The outline and its sentence are written only when kNoMidpoint is clear: 0x22 gives 0 and
	 * they are written, 0x222 skips them. The continuous-positive-course checkbox is added in both
	 * cases.
	 */
	private GuidancePart createStation7PositiveContinuedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		if ((flags & kNoMidpoint) == 0) {
			addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
			part.addText("\nAfterwards everything will continue as positive as before for the main character."); //$NON-NLS-1$
		}
		part.addCheckboxParagraph("Continuous positive course", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, "When the storyline continues in a positive course there\u2019s the danger that the conflict, the antagonist and the obstacles are seen as too weak as it\u2019s too easy for the protagonist to advance."); //$NON-NLS-1$
		addCommonMidPoint(part);

		part.setNextPart(createStation8PositiveContinuedMale(flags));

		return part;
	}

	/**
	 * The outline and the vortex sentence depend on kNoMidpoint in the same way as the positive
	 * variant. There is no warning checkbox on the negative course.
	 */
	private GuidancePart createStation7NegativeContinuedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		if ((flags & kNoMidpoint) == 0) {
			addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
			part.addText("\nAfterwards the negative vortex will pull the protagonist further down."); //$NON-NLS-1$
		}
		addCommonMidPoint(part);

		part.setNextPart(createStation8NegativeContinuedMale(flags));

		return part;
	}

	/**
	 * A turn for the worse at the midpoint. It links station 8 PositiveToNegative, which leads to
	 * the low-point form of plot point 2.
	 */
	private GuidancePart createStation7PositiveToNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
		part.addText("\nIt initiates a turn for the worse for the protagonist."); //$NON-NLS-1$
		addCommonMidPoint(part);

		part.setNextPart(createStation8PositiveToNegativeMale(flags));

		return part;
	}

	private GuidancePart createStation7NegativeToPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
		part.addText("\nIt initiates a turn for the better for the protagonist."); //$NON-NLS-1$
		addCommonMidPoint(part);

		part.setNextPart(createStation8NegativeToPositiveFemale(flags));

		return part;
	}

	private GuidancePart createStation7PositiveContinuedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		if ((flags & kNoMidpoint) == 0) {
			addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
			part.addText("\nAfterwards everything will continue as positive as before for the main character."); //$NON-NLS-1$
		}
		part.addCheckboxParagraph("Continuous positive course", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, "When the storyline continues in a positive course there\u2019s the danger that the conflict, the antagonist and the obstacles are seen as too weak as it\u2019s too easy for the protagonist to advance."); //$NON-NLS-1$
		addCommonMidPoint(part);

		part.setNextPart(createStation8PositiveContinuedFemale(flags));

		return part;
	}

	private GuidancePart createStation7NegativeContinuedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		if ((flags & kNoMidpoint) == 0) {
			addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
			part.addText("\nAfterwards the negative vortex will pull the protagonist further down."); //$NON-NLS-1$
		}
		addCommonMidPoint(part);

		part.setNextPart(createStation8NegativeContinuedFemale(flags));

		return part;
	}

	private GuidancePart createStation7PositiveToNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(part, 3, "Midpoint"); //$NON-NLS-1$
		part.addText("\nIt initiates a turn for the worse for the protagonist."); //$NON-NLS-1$
		addCommonMidPoint(part);

		part.setNextPart(createStation8PositiveToNegativeFemale(flags));

		return part;
	}

	/**
	 * Station 8 parts hold no content; they only route by the course after the midpoint.
	 * NegativeToPositive and PositiveContinued end rising and go to Station9PositiveToNegative,
	 * which offers plot point 2 as a new high point. PositiveToNegative and NegativeContinued end
	 * falling and go to Station9NegativeToPositive, the new-low-point form.
	 */
	private GuidancePart createStation8NegativeToPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 7);

		part.setNextPart(createStation9PositiveToNegativeMale(flags));

		return part;
	}

	private GuidancePart createStation8PositiveContinuedMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 7);

		part.setNextPart(createStation9PositiveToNegativeMale(flags));

		return part;
	}

	/**
	 * A falling course after a positive midpoint leads to the low-point form of plot point 2.
	 */
	private GuidancePart createStation8PositiveToNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 7);

		part.setNextPart(createStation9NegativeToPositiveMale(flags));

		return part;
	}

	/**
	 * A negative course that stays negative also leads to the low-point form of plot point 2.
	 */
	private GuidancePart createStation8NegativeContinuedMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 7);

		part.setNextPart(createStation9NegativeToPositiveMale(flags));

		return part;
	}

	/**
	 * Female station 8 parts route exactly like the Male ones.
	 */
	private GuidancePart createStation8NegativeToPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 7);

		part.setNextPart(createStation9PositiveToNegativeFemale(flags));

		return part;
	}

	private GuidancePart createStation8PositiveContinuedFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 7);

		part.setNextPart(createStation9PositiveToNegativeFemale(flags));

		return part;
	}

	private GuidancePart createStation8PositiveToNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 7);

		part.setNextPart(createStation9NegativeToPositiveFemale(flags));

		return part;
	}

	private GuidancePart createStation8NegativeContinuedFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 7);

		part.setNextPart(createStation9NegativeToPositiveFemale(flags));

		return part;
	}

	/**
	 * Reached from station 9 on the low-point side when want and need contradict. It closes the
	 * paragraph and asks FOLLOWS_WANT_OR_NEED. Unlike the twist options, each createNextPart call
	 * here builds a new sub-part and new station-10 parts. The positive station 10 is the twist
	 * target and the negative one the no-twist target.
	 */
	private void addFollowsWantNeedNegativeToPositiveMale(GuidancePart part, final int flags) {
		part.endParagraph();

		part.addText("\nThe protagonist"); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		part.addOption(new Option("continues following his Want") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart = new GuidancePart(fGuidancePanel, 8);
				// Both station-10 branches are built right here, before the twist question is
				// answered. Inside this option the "want" path keeps flags unchanged.
				addTurningPointTwoChoiceNegative(subPart, createStation10PositiveMale(flags, false), createStation10NegativeMale(flags, false));

				return subPart;
			}
		});
		// Adds kFollowsNeed and puts the new-want paragraph and field before the twist question. A
		// dissatisfied path with contradiction, 0x8, becomes 0x48; if the protagonist later turns
		// out unable to learn, 0x48 & 0x40 is not 0, so the "Realizing the Need" checkbox appears.
		part.addOption(new Option("now follows his Need") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart = new GuidancePart(fGuidancePanel, 8);

				addCommonFollowsNeedMale(subPart);
				addTurningPointTwoChoiceNegative(subPart, createStation10PositiveMale(flags | kFollowsNeed, false), createStation10NegativeMale(flags | kFollowsNeed, false));

				return subPart;
			}
		});
		part.addText(" ."); //$NON-NLS-1$
	}

	/**
	 * High-point counterpart of the want-or-need question. The arguments are swapped compared to
	 * the low-point form: the negative station 10 is the twist target, because a twist on a new
	 * high point turns the storyline downwards.
	 */
	private void addFollowsWantNeedPositiveToNegativeMale(GuidancePart part, final int flags) {
		part.endParagraph();

		part.addText("\nThe protagonist"); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		part.addOption(new Option("continues following his Want") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoicePositive(subPart, createStation10NegativeMale(flags, false), createStation10PositiveMale(flags, false));

				return subPart;
			}
		});
		// Same kFollowsNeed handling as the low-point variant; only the station-10 targets are
		// swapped.
		part.addOption(new Option("now follows his Need") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart = new GuidancePart(fGuidancePanel, 8);

				addCommonFollowsNeedMale(subPart);
				addTurningPointTwoChoicePositive(subPart, createStation10NegativeMale(flags | kFollowsNeed, false), createStation10PositiveMale(flags | kFollowsNeed, false));

				return subPart;
			}
		});
		part.addText(" ."); //$NON-NLS-1$
	}

	/**
	 * Female twin of the low-point want-or-need question, with the same flag handling and targets.
	 */
	private void addFollowsWantNeedNegativeToPositiveFemale(GuidancePart part, final int flags) {
		part.endParagraph();

		part.addText("\nThe protagonist"); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		part.addOption(new Option("continues following her Want") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoiceNegative(subPart, createStation10PositiveFemale(flags, false), createStation10NegativeFemale(flags, false));

				return subPart;
			}
		});
		part.addOption(new Option("now follows her Need") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart = new GuidancePart(fGuidancePanel, 8);

				addCommonFollowsNeedFemale(subPart);
				addTurningPointTwoChoiceNegative(subPart, createStation10PositiveFemale(flags | kFollowsNeed, false), createStation10NegativeFemale(flags | kFollowsNeed, false));

				return subPart;
			}
		});
		part.addText(" ."); //$NON-NLS-1$
	}

	/**
	 * Female twin of the high-point want-or-need question, with the same swapped targets.
	 */
	private void addFollowsWantNeedPositiveToNegativeFemale(GuidancePart part, final int flags) {
		part.endParagraph();

		part.addText("\nThe protagonist"); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		part.addOption(new Option("continues following her Want") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoicePositive(subPart, createStation10NegativeFemale(flags, false), createStation10PositiveFemale(flags, false));

				return subPart;
			}
		});
		part.addOption(new Option("now follows her Need") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart = new GuidancePart(fGuidancePanel, 8);

				addCommonFollowsNeedFemale(subPart);
				addTurningPointTwoChoicePositive(subPart, createStation10NegativeFemale(flags | kFollowsNeed, false), createStation10PositiveFemale(flags | kFollowsNeed, false));

				return subPart;
			}
		});
		part.addText(" ."); //$NON-NLS-1$
	}

	/**
	 * One-argument overload that supplies the fixed bold label and calls the two-argument version.
	 */
	private void addNewWantField(GuidancePart part) {
		addNewWantField(part, "The <b>new want</b> of the main character is:"); //$NON-NLS-1$
	}

	private void addCommonFollowsNeedMale(GuidancePart part) {
		part.addParagraph("New Want", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED, "The protagonist senses that his credo was based on a wrong presumption, that he had wrongly defined his goal, that he needs to revise his innermost believes. He realigns: His former Want starts to lose its importance or reveals itself as meander. A new Want slowly develops within him, which corresponds to his Need."); //$NON-NLS-1$
		addNewWantField(part);
	}

	private void addCommonFollowsNeedFemale(GuidancePart part) {
		part.addParagraph("New Want", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED, "The protagonist senses that her credo was based on a wrong presumption, that she had wrongly defined her goal, that she needs to revise her innermost believes. She realigns: Her former Want starts to lose its importance or reveals itself as meander. A new Want slowly develops within her, which corresponds to her Need."); //$NON-NLS-1$
		addNewWantField(part);
	}

	/**
	 * Adds the plot-point-2 outline, titled fPlotPointName with " 2". Both twist-choice methods
	 * call it before their sentence.
	 */
	private void addCommonTurningPointTwo(GuidancePart part) {
		addTurningPointOutline(part, 5, fPlotPointName + " 2"); //$NON-NLS-1$
	}

	/**
	 * Offers the choice on plot point 2 when it is a new low point. "a twist" leads to
	 * turningPart and "no twist" leads to noTurningPart. Both parts are passed in already
	 * built, so the whole subtree below them exists before the user answers. Each Option returns
	 * the same instance every time it is asked.
	 */
	private void addTurningPointTwoChoiceNegative(GuidancePart part, final GuidancePart turningPart, final GuidancePart noTurningPart) {
		addCommonTurningPointTwo(part);

		part.addText("\n\n<b>" + fPlotPointName + " 2</b> is a new low point within the storyline. It leads to "); //$NON-NLS-1$

		part.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
		// Returns the turningPart passed in. Callers pass the station-10 part of the opposite
		// course here, so a twist flips the direction of the storyline.
		part.addOption(new Option("a twist") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return turningPart;
			}
		});
		part.addOption(new Option("no twist") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return noTurningPart;
			}
		});

		part.addText(" within the plot."); //$NON-NLS-1$
	}

	/**
	 * High-point counterpart of addTurningPointTwoChoiceNegative. The options are listed "no
	 * twist" first, the reverse of the low-point variant. The label still decides the target: "a
	 * twist" returns turningPart and "no twist" returns noTurningPart.
	 */
	private void addTurningPointTwoChoicePositive(GuidancePart part, final GuidancePart turningPart, final GuidancePart noTurningPart) {
		addCommonTurningPointTwo(part);

		part.addText("\n\n<b>" + fPlotPointName + " 2</b> is a new high point within the storyline. It leads to "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
		// Returns noTurningPart, the station-10 part that keeps the positive course.
		part.addOption(new Option("no twist") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return noTurningPart;
			}
		});
		part.addOption(new Option("a twist") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return turningPart;
			}
		});

		part.addText(" within the plot."); //$NON-NLS-1$
	}

	/**
	 * Reached when the course falls after the midpoint. With kWantNeedMatch set it goes straight
	 * to the low-point twist question: 0x28 & 0x20 is not 0. With the bit clear, for example 0x8,
	 * it first asks whether the protagonist follows want or need. The direct branch builds both
	 * station-10 parts, and so their climax questions, right away.
	 */
	private GuidancePart createStation9NegativeToPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);

		if ((flags & kWantNeedMatch) == 0) {
			addFollowsWantNeedNegativeToPositiveMale(part, flags);
		} else {
			addTurningPointTwoChoiceNegative(part, createStation10PositiveMale(flags, false), createStation10NegativeMale(flags, false));
		}

		return part;
	}

	/**
	 * Reached when the course rises after the midpoint. With the match bit set it asks the
	 * high-point twist question directly, with the negative station 10 as the twist target;
	 * otherwise it asks the want-or-need question first.
	 */
	private GuidancePart createStation9PositiveToNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);

		if ((flags & kWantNeedMatch) == 0) {
			addFollowsWantNeedPositiveToNegativeMale(part, flags);
		} else {
			addTurningPointTwoChoicePositive(part, createStation10NegativeMale(flags, false), createStation10PositiveMale(flags, false));
		}

		return part;
	}

	/**
	 * Female twin of the low-point station 9, with the same kWantNeedMatch test.
	 */
	private GuidancePart createStation9NegativeToPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);

		if ((flags & kWantNeedMatch) == 0) {
			addFollowsWantNeedNegativeToPositiveFemale(part, flags);
		} else {
			addTurningPointTwoChoiceNegative(part, createStation10PositiveFemale(flags, false), createStation10NegativeFemale(flags, false));
		}

		return part;
	}

	/**
	 * Female twin of the high-point station 9, with the same kWantNeedMatch test.
	 */
	private GuidancePart createStation9PositiveToNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);

		if ((flags & kWantNeedMatch) == 0) {
			addFollowsWantNeedPositiveToNegativeFemale(part, flags);
		} else {
			addTurningPointTwoChoicePositive(part, createStation10NegativeFemale(flags, false), createStation10PositiveFemale(flags, false));
		}

		return part;
	}

	/**
	 * Adds only the station interaction for the part after plot point 2.
	 */
	private void addStation10Heading(GuidancePart part, final int flags) {
		part.addStationInteraction("this part", 8); //$NON-NLS-1$
	}

	/**
	 * Station-10 part on a positive course. It links the positive climax question at once, so
	 * building this part also builds the climax question, while the climax answers stay unbuilt
	 * until asked.
	 */
	private GuidancePart createStation10PositiveMale(final int flags, final boolean abortAll) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);

		addStation10Heading(part, flags);
		part.setNextPart(createStation11PositiveMale(flags));

		return part;
	}

	/**
	 * Station-10 part on a negative course; it links the negative climax question.
	 */
	private GuidancePart createStation10NegativeMale(final int flags, final boolean abortAll) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);

		addStation10Heading(part, flags);
		part.setNextPart(createStation11NegativeMale(flags));

		return part;
	}

	private GuidancePart createStation10PositiveFemale(final int flags, final boolean abortAll) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);

		addStation10Heading(part, flags);
		part.setNextPart(createStation11PositiveFemale(flags));

		return part;
	}

	private GuidancePart createStation10NegativeFemale(final int flags, final boolean abortAll) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);

		addStation10Heading(part, flags);
		part.setNextPart(createStation11NegativeFemale(flags));

		return part;
	}

	/**
	 * Climax checkbox. The text joins fPlotPointName into "the second … ", so it reads correctly
	 * only if fPlotPointName makes sense after "second".
	 */
	private void addClimaxChoiceText(GuidancePart part) {
		part.addCheckboxParagraph("Climax", PropertyIDs.GUIDANCE_PART_KLIMAX_INFO, "The final tension of the story culminates in the climax. It can either confirm or turn the result of the second " + fPlotPointName + ". Therefore the climax constitutes the moment when the outcome of the storyline will be decided."); //$NON-NLS-1$
	}

	/**
	 * Writes the climax checkbox, closes the paragraph and asks KLIMAX_DIRECTION with the options
	 * in array order. The caller adds the closing " for the protagonist." after this returns.
	 */
	private void addClimaxChoice(GuidancePart part, Option[] options) {
		addClimaxChoiceText(part);

		part.endParagraph();
		part.addText("\n\nThe <b>climax</b> "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.KLIMAX_DIRECTION);
		for (Option option : options) {
			part.addOption(option);
		}
	}

	/**
	 * Climax on a negative course. "leads to the high point" reverses it. "leads to the low point"
	 * and "is no change" confirm it with flags unchanged. "is non-existent" confirms it with
	 * kNoClimax added, so 0x28 becomes 0x428.
	 */
	private GuidancePart createStation11NegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addClimaxChoice(part, new Option[] {
				new Option("leads to the high point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeToPositiveMale(flags);
					}
				},
				new Option("leads to the low point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedMale(flags);
					}
				},
				new Option("is no change") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedMale(flags);
					}
				},
				new Option("is non-existent") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedMale(flags | kNoClimax);
					}
				} }
		);
		part.addText(" for the protagonist."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Climax on a positive course. "leads to the high point" and "is no change" confirm it. "leads
	 * to the low point" reverses it. "is non-existent" confirms it and adds kNoClimax, so 0x22
	 * becomes 0x422.
	 */
	private GuidancePart createStation11PositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addClimaxChoice(part, new Option[] {
				new Option("leads to the high point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedMale(flags);
					}
				},
				new Option("leads to the low point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveToNegativeMale(flags);
					}
				},
				new Option("is no change") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedMale(flags);
					}
				},
				new Option("is non-existent") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedMale(flags | kNoClimax);
					}
				} }
		);
		part.addText(" for the protagonist."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Female twin of the negative climax question, with the same four routes and the kNoClimax
	 * bit.
	 */
	private GuidancePart createStation11NegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addClimaxChoice(part, new Option[] {
				new Option("leads to the high point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeToPositiveFemale(flags);
					}
				},
				new Option("leads to the low point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedFemale(flags);
					}
				},
				new Option("is no change") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedFemale(flags);
					}
				},
				new Option("is non-existent") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedFemale(flags | kNoClimax);
					}
				} }
		);
		part.addText(" for the protagonist."); //$NON-NLS-1$

		return part;
	}

	/**
	 * Female twin of the positive climax question, with the same four routes and the kNoClimax
	 * bit.
	 */
	private GuidancePart createStation11PositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addClimaxChoice(part, new Option[] {
				new Option("leads to the high point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedFemale(flags);
					}
				},
				new Option("leads to the low point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveToNegativeFemale(flags);
					}
				},
				new Option("is no change") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedFemale(flags);
					}
				},
				new Option("is non-existent") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedFemale(flags | kNoClimax);
					}
				} }
		);
		part.addText(" for the protagonist."); //$NON-NLS-1$

		return part;
	}

	/**
	 * The sentence starts with a space because it continues the climax sentence in the same part
	 * text.
	 */
	private void addPlotPointTwoReversed(GuidancePart part) {
		part.addText(" The second plot point\u2019s result is turned around by the climax."); //$NON-NLS-1$
	}

	/**
	 * Closes the running text before adding the peripeteia paragraph for a turn into fortune. Both
	 * reversal parts call a peripeteia method only after the reversed sentence and the optional
	 * outline.
	 */
	private void addPlotPointTwoPeripetiePositive(GuidancePart part, int flags) {
		part.endParagraph();

		part.addParagraph("Reversal into Fortune / Peripetia", PropertyIDs.GUIDANCE_PART_PERIPETIE, "The events flip over, the protagonist is on an emotional roller coaster. Through the climax the plot is suddenly reversed into its opposite: Just a moment ago everything seemed lost, suddenly it\u2019s more than fine."); //$NON-NLS-1$
	}

	/**
	 * Doom counterpart of the peripeteia paragraph. It uses the same paragraph ID, so only the
	 * heading and the text differ from the fortune variant.
	 */
	private void addPlotPointTwoPeripetieNegative(GuidancePart part, int flags) {
		part.endParagraph();

		part.addParagraph("Reversal into Doom / Peripetia", PropertyIDs.GUIDANCE_PART_PERIPETIE, "The events flip over, the protagonist is on an emotional roller coaster. Through the climax the plot is suddenly reversed into its opposite: Just a moment ago everything was going fine, suddenly all is lost."); //$NON-NLS-1$
	}

	private void addPlotPointTwoConfirmed(GuidancePart part) {
		part.addText(" The second plot point is confirmed by the climax."); //$NON-NLS-1$
	}

	/**
	 * Climax turns a negative course positive. The reversed sentence comes first, then the climax
	 * outline unless kNoClimax is set, then the fortune paragraph. The able and unable parts are
	 * built before the learning question is asked, together with everything they link at once.
	 */
	private GuidancePart createStation11NegativeToPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part);

		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax"); //$NON-NLS-1$
		}

		addPlotPointTwoPeripetiePositive(part, flags);

		addStation11LearningChoiceMale(part, createStation11CapableNegativeToPositiveMale(flags), createStation11IncapableNegativeToPositiveMale(flags));

		return part;
	}

	private GuidancePart createStation11NegativeToPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part);

		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax"); //$NON-NLS-1$
		}

		addPlotPointTwoPeripetiePositive(part, flags);

		addStation11LearningChoiceFemale(part, createStation11CapableNegativeToPositiveFemale(flags), createStation11IncapableNegativeToPositiveFemale(flags));

		return part;
	}

	/**
	 * The climax confirms a negative course. The outline is skipped when kNoClimax is set: 0x428 &
	 * 0x400 is not 0, so no outline is written. No peripeteia paragraph is added. Both learning
	 * continuations lead to a negative station 12.
	 */
	private GuidancePart createStation11NegativeContinuedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part);

		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax"); //$NON-NLS-1$
		}

		addStation11LearningChoiceMale(part, createStation11CapableContinuedNegativeMale(flags), createStation11IncapableContinuedNegativeMale(flags));

		return part;
	}

	private GuidancePart createStation11NegativeContinuedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part);

		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax"); //$NON-NLS-1$
		}

		addStation11LearningChoiceFemale(part, createStation11CapableContinuedNegativeFemale(flags), createStation11IncapableContinuedNegativeFemale(flags));

		return part;
	}

	/**
	 * The climax turns a positive course negative: the reversed sentence, the optional outline,
	 * then the doom paragraph. The able and unable parts lead to a negative station 12.
	 */
	private GuidancePart createStation11PositiveToNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part);

		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax"); //$NON-NLS-1$
		}

		addPlotPointTwoPeripetieNegative(part, flags);

		addStation11LearningChoiceMale(part, createStation11CapablePositiveToNegativeMale(flags), createStation11IncapablePositiveToNegativeMale(flags));

		return part;
	}

	private GuidancePart createStation11PositiveToNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part);

		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax"); //$NON-NLS-1$
		}

		addPlotPointTwoPeripetieNegative(part, flags);

		addStation11LearningChoiceFemale(part, createStation11CapablePositiveToNegativeFemale(flags), createStation11IncapablePositiveToNegativeFemale(flags));

		return part;
	}

	/**
	 * The climax confirms a positive course. The able branch later asks what kind of happy ending
	 * it is; the unable branch does not.
	 */
	private GuidancePart createStation11PositiveContinuedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part);

		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax"); //$NON-NLS-1$
		}

		addStation11LearningChoiceMale(part, createStation11CapableContinuedPositiveMale(flags), createStation11IncapableContinuedPositiveMale(flags));

		return part;
	}

	private GuidancePart createStation11PositiveContinuedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part);

		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax"); //$NON-NLS-1$
		}

		addStation11LearningChoiceFemale(part, createStation11CapableContinuedPositiveFemale(flags), createStation11IncapableContinuedPositiveFemale(flags));

		return part;
	}

	/**
	 * Closes the paragraph and asks MAIN_CHARACTER_LEARNS. Both targets are built by the caller,
	 * so every call of an option returns the same part instance rather than building a new one.
	 */
	private void addStation11LearningChoiceMale(GuidancePart part, final GuidancePart capablePart, final GuidancePart incapablePart) {
		part.endParagraph();
		part.addText("\n\nThe protagonist is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.MAIN_CHARACTER_LEARNS);
		part.addOption(new Option("able") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return capablePart;
			}
		});
		part.addOption(new Option("unable") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return incapablePart;
			}
		});

		part.addText(" to learn from his experience."); //$NON-NLS-1$
	}

	private void addStation11LearningChoiceFemale(GuidancePart part, final GuidancePart capablePart, final GuidancePart incapablePart) {
		part.endParagraph();
		part.addText("\n\nThe protagonist is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.MAIN_CHARACTER_LEARNS);
		part.addOption(new Option("able") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return capablePart;
			}
		});
		part.addOption(new Option("unable") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return incapablePart;
			}
		});

		part.addText(" to learn from her experience."); //$NON-NLS-1$
	}

	/**
	 * Self-awareness paragraph with the shadow link. All four Male capable parts use it, whatever
	 * direction the ending has.
	 */
	private void addCommonCapableMale(GuidancePart part) {
		part.addParagraph("Self-awareness ability", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN, "The protagonist is shaken by the harshness of his ordeal. He\u2019s at the peak of his awareness and perception. The audience can see that he\u2019s going through a substantial thought process. At this moment the protagonist experiences a fundamental revelation about life as well as himself: now he knows what his real need is and he\u2019s able to stand by it. He faces his true self, even if his true self is vulnerable and not without faults. He tears down the mask he\u2019s been living with. This doesn\u2019t happen passively or lightly. On the contrary \u2013 it is the most difficult and courageous act the protagonist has performed throughout the entire story because he has faced his own "); //$NON-NLS-1$
		part.addLink("shadow", "archetypes-mythic-elements/#Shadow"); //$NON-NLS-1$
		part.addText(". At the moment of the protagonist\u2019s self-awareness the antagonist might also experience some form of self-realisation: the former opponents mutually reach a point of understanding and regret their mistakes. Both have learned from their mistakes as well as from each other \u2013 each in his own ways; each with his own consequences."); //$NON-NLS-1$
	}

	private void addCommonCapableFemale(GuidancePart part) {
		part.addParagraph("Self-awareness ability", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN, "The protagonist is shaken by the harshness of her ordeal. She\u2019s at the peak of her awareness and perception. The audience can see that she\u2019s going through a substantial thought process. At this moment the protagonist experiences a fundamental revelation about life as well as herself: now she knows what her real need is and she\u2019s able to stand by it. She faces her true self, even if her true self is vulnerable and not without faults. She tears down the mask she\u2019s been living with. This doesn\u2019t happen passively or lightly. On the contrary \u2013 it is the most difficult and courageous act the protagonist has performed throughout the entire story because she has faced her own "); //$NON-NLS-1$
		part.addLink("shadow", "archetypes-mythic-elements/#Shadow"); //$NON-NLS-1$
		part.addText(". At the moment of the protagonist\u2019s self-awareness the antagonist might also experience some form of self-realisation: the former opponents mutually reach a point of understanding and regret their mistakes. Both have learned from their mistakes as well as from each other \u2013 each in her own ways; each with her own consequences."); //$NON-NLS-1$
	}

	/**
	 * The wording depends only on kWantNeedMatch. For example, 0x26 (satisfied, accordance) gets
	 * the dream-came-true text, while 0x46 (satisfied, contradiction, now following the need) gets
	 * the text about sacrificing the former want.
	 */
	private void addHappyEndPerfectMale(GuidancePart part, int flags) {
		if ((flags & kWantNeedMatch) != 0) {
			part.addParagraph("Full scale positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist\u2019s dream came true: along with his \u2018want\u2019 his \u2018need\u2019 has been fulfilled. His material reward \u2013 e.g. prosperity for his family, the prevention of a catastrophe, the passing of a test / exam \u2013 also has an immaterial value for him: freedom, respect, justice, wisdom, certainty or finding love."); //$NON-NLS-1$
		} else {
			part.addParagraph("Full scale positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist prioritized his \u2018need\u2019 \u2013 for the price of sacrificing his former \u2018want\u2019. This means that he has chosen an emotional value over a material value. But against all expectations both are fulfilled: not only his new \u2018want\u2019 based on his need. But also - as a bonus - his old \u2018want\u2019. It is a positive irony of fate: He\u2019s rewarded twice: materially with wealth, a victory or career advancement - and immaterially with freedom, recognition, justice, wisdom, certainty or love."); //$NON-NLS-1$
		}
	}

	/**
	 * Clouded-ending wording, chosen by the same kWantNeedMatch test. With the bit set, the need
	 * is met and the want is let go. With the bit clear, the new want wins over the old one.
	 */
	private void addHappyEndImperfectMale(GuidancePart part, int flags) {
		if ((flags & kWantNeedMatch) != 0) {
			part.addParagraph("Clouded positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist\u2019s need has been fulfilled yet his want hasn\u2019t. But now he\u2019s able to let it go. Even though he didn\u2019t reach his goal his experience has led to the fulfilment of his deepest desire: his need for freedom, self-esteem, justice, wisdom, certainty or love. Even though there hasn\u2019t been an all-encompassing positive ending it may still be emotionally satisfying."); //$NON-NLS-1$
		} else {
			part.addParagraph("Clouded positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist chose his new \u2018want\u2019, which corresponds to his need, and sacrificed his old \u2018want\u2019. But the loss is kept within bounds as the old \u2018want\u2019 doesn\u2019t carry the same meaning anymore as it did at the outset. He received something far more precious that he\u2019s now able to value and protect because of his experience: freedom, self-esteem, justice, wisdom, certainty or love. Even though there hasn\u2019t been an all-encompassing posiive ending it may still be emotionally satisfying."); //$NON-NLS-1$
		}
	}

	private void addHappyEndPerfectFemale(GuidancePart part, int flags) {
		if ((flags & kWantNeedMatch) != 0) {
			part.addParagraph("Full scale positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist\u2019s dream came true: along with her \u2018want\u2019 her \u2018need\u2019 has been fulfilled. Her material reward \u2013 e.g. prosperity for her family, the prevention of a catastrophe, the passing of a test / exam \u2013 also has an immaterial value for her: freedom, respect, justice, wisdom, certainty or finding love."); //$NON-NLS-1$
		} else {
			part.addParagraph("Full scale positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist prioritized her \u2018need\u2019 \u2013 for the price of sacrificing her former \u2018want\u2019. This means that she has chosen an emotional value over a material value. But against all expectations both are fulfilled: not only her new \u2018want\u2019 based on her need. But also - as a bonus - her old \u2018want\u2019. It is a positive irony of fate: She\u2019s rewarded twice: materially with wealth, a victory or career advancement - and immaterially with freedom, recognition, justice, wisdom, certainty or love."); //$NON-NLS-1$
		}
	}

	private void addHappyEndImperfectFemale(GuidancePart part, int flags) {
		if ((flags & kWantNeedMatch) != 0) {
			part.addParagraph("Clouded positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist\u2019s need has been fulfilled yet her want hasn\u2019t. But now she\u2019s able to let it go. Even though she didn\u2019t reach her goal her experience has led to the fulfilment of her deepest desire: her need for freedom, self-esteem, justice, wisdom, certainty or love. Even though there hasn\u2019t been an all-encompassing positive ending it may still be emotionally satisfying."); //$NON-NLS-1$
		} else {
			part.addParagraph("Clouded positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist chose her new \u2018want\u2019, which corresponds to her need, and sacrificed her old \u2018want\u2019. But the loss is kept within bounds as the old \u2018want\u2019 doesn\u2019t carry the same meaning anymore as it did at the outset. She received something far more precious that she\u2019s now able to value and protect because of her experience: freedom, self-esteem, justice, wisdom, certainty or love. Even though there hasn\u2019t been an all-encompassing positive ending it may still be emotionally satisfying."); //$NON-NLS-1$
		}
	}

	/**
	 * Adds the "Realizing the Need" checkbox only when kFollowsNeed is set, that is when the
	 * protagonist was said to follow the need at station 9 but is now said to be unable to learn.
	 * A path that never went through the want-or-need question never has this bit.
	 */
	private void addIncapableWarningsMale(GuidancePart part, final int flags) {
		if ((flags & kFollowsNeed) != 0) {
			part.addCheckboxParagraph("Realizing the Need", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE, "If the protagonist is able to realise his true Need, it also means that he\u2019s able to learn from his experience."); //$NON-NLS-1$
		}
	}

	private void addIncapableWarningsFemale(GuidancePart part, final int flags) {
		if ((flags & kFollowsNeed) != 0) {
			part.addCheckboxParagraph("Realizing the Need", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE, "If the protagonist is able to realise her true Need, it also means that she\u2019s able to learn from her experience."); //$NON-NLS-1$
		}
	}

	/**
	 * Unable-to-learn text for endings that are negative: ContinuedNegative and
	 * PositiveToNegative. The optional need checkbox comes before the paragraph.
	 */
	private void addCommonIncapableNegativeMale(GuidancePart part, int flags) {
		addIncapableWarningsMale(part, flags);
		part.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. He didn\u2019t learn anything. Maybe he\u2019s not yet intellectually ready. Or his overbearing fears hinder him. Or his past experiences have made him even more cynical, self-centred, ruthless, na\u00efve or fatuous. In this case the self-awareness of the protagonist\u2019s true character is often passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe protagonist\u2019s inability to self-reflect is an expression of his inability to grow as a person. This often leads to his death during or shortly after his final ordeal: be it because of a severe injury, an accident, murder or suicide."); //$NON-NLS-1$
	}

	/**
	 * Unable-to-learn text for endings that are positive: NegativeToPositive and
	 * ContinuedPositive. It speaks of a marred happy end instead of the protagonist's death.
	 */
	private void addCommonIncapablePositiveMale(GuidancePart part, int flags) {
		addIncapableWarningsMale(part, flags);
		part.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. He didn\u2019t learn anything, hasn't changed for the better. Maybe he\u2019s not yet intellectually ready. Or his overbearing fears hinder him. Or his past experiences have made him even more cynical, self-centred, ruthless, na\u00efve or fatuous. Then his character development is negative: To achieve his want he has been acting immorally or has even used the same methods as the antagonist \u2013 and therewith sold his soul. When the protagonist isn\u2019t able or doesn\u2019t allow self-reflection it will be passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe happy end will be marred by the lack of the protagonist\u2019s self-awareness and will get either an unintentional stale or an intentional immoral aftertaste."); //$NON-NLS-1$
	}

	private void addCommonIncapableNegativeFemale(GuidancePart part, int flags) {
		addIncapableWarningsFemale(part, flags);
		part.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. She didn\u2019t learn anything. Maybe she\u2019s not yet intellectually ready. Or her overbearing fears hinder her. Or her past experiences have made her even more cynical, self-centred, ruthless, na\u00efve or fatuous. In this case the self-awareness of the protagonist\u2019s true character is often passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe protagonist\u2019s inability to self-reflect is an expression of her inability to grow as a person. This often leads to her death during or shortly after her final ordeal: be it because of a severe injury, an accident, murder or suicide."); //$NON-NLS-1$
	}

	private void addCommonIncapablePositiveFemale(GuidancePart part, int flags) {
		addIncapableWarningsFemale(part, flags);
		part.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. She didn\u2019t learn anything, hasn't changed for the better. Maybe she\u2019s not yet intellectually ready. Or her overbearing fears hinder her. Or her past experiences have made her even more cynical, self-centred, ruthless, na\u00efve or fatuous. Then her character development is negative: To achieve her want she has been acting immorally or has even used the same methods as the antagonist \u2013 and therewith sold her soul. When the protagonist isn\u2019t able or doesn\u2019t allow self-reflection it will be passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe happy end will be marred by the lack of the protagonist\u2019s self-awareness and will get either an unintentional stale or an intentional immoral aftertaste."); //$NON-NLS-1$
	}

	/**
	 * Capable parts add the self-awareness paragraph and link their finalize part at once. For the
	 * two negative endings the finalize part asks nothing and passes straight on to a negative
	 * station 12.
	 */
	private GuidancePart createStation11CapableContinuedNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableMale(part);
		part.setNextPart(createStation11FinalizeCapableContinuedNegativeMale(flags));

		return part;
	}

	private GuidancePart createStation11CapablePositiveToNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableMale(part);
		part.setNextPart(createStation11FinalizeCapablePositiveToNegativeMale(flags));

		return part;
	}

	private GuidancePart createStation11CapableContinuedPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableMale(part);
		part.setNextPart(createStation11FinalizeCapableContinuedPositiveMale(flags));

		return part;
	}

	/**
	 * Capable after a turn into fortune. Its finalize part asks whether the happy ending is
	 * perfect or impaired.
	 */
	private GuidancePart createStation11CapableNegativeToPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableMale(part);
		part.setNextPart(createStation11FinalizeCapableNegativeToPositiveMale(flags));

		return part;
	}

	private GuidancePart createStation11CapableContinuedNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableFemale(part);
		part.setNextPart(createStation11FinalizeCapableContinuedNegativeFemale(flags));

		return part;
	}

	private GuidancePart createStation11CapablePositiveToNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableFemale(part);
		part.setNextPart(createStation11FinalizeCapablePositiveToNegativeFemale(flags));

		return part;
	}

	private GuidancePart createStation11CapableContinuedPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableFemale(part);
		part.setNextPart(createStation11FinalizeCapableContinuedPositiveFemale(flags));

		return part;
	}

	private GuidancePart createStation11CapableNegativeToPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableFemale(part);
		part.setNextPart(createStation11FinalizeCapableNegativeToPositiveFemale(flags));

		return part;
	}

	/**
	 * Incapable parts pass flags to the paragraph helper, so the kFollowsNeed checkbox can appear,
	 * and then link a finalize part that leads straight to station 12.
	 */
	private GuidancePart createStation11IncapableContinuedNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapableNegativeMale(part, flags);
		part.setNextPart(createStation11FinalizeIncapableContinuedNegativeMale(flags));

		return part;
	}

	private GuidancePart createStation11IncapablePositiveToNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapableNegativeMale(part, flags);
		part.setNextPart(createStation11FinalizeIncapablePositiveToNegativeMale(flags));

		return part;
	}

	/**
	 * Incapable after a turn into fortune. It uses the positive-ending text and never asks the
	 * happy-end type.
	 */
	private GuidancePart createStation11IncapableNegativeToPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapablePositiveMale(part, flags);
		part.setNextPart(createStation11FinalizeIncapableNegativeToPositiveMale(flags));

		return part;
	}

	private GuidancePart createStation11IncapableContinuedPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapablePositiveMale(part, flags);
		part.setNextPart(createStation11FinalizeIncapableContinuedPositiveMale(flags));

		return part;
	}

	private GuidancePart createStation11IncapableContinuedNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapableNegativeFemale(part, flags);
		part.setNextPart(createStation11FinalizeIncapableContinuedNegativeFemale(flags));

		return part;
	}

	private GuidancePart createStation11IncapablePositiveToNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapableNegativeFemale(part, flags);
		part.setNextPart(createStation11FinalizeIncapablePositiveToNegativeFemale(flags));

		return part;
	}

	private GuidancePart createStation11IncapableNegativeToPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapablePositiveFemale(part, flags);
		part.setNextPart(createStation11FinalizeIncapableNegativeToPositiveFemale(flags));

		return part;
	}

	private GuidancePart createStation11IncapableContinuedPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapablePositiveFemale(part, flags);
		part.setNextPart(createStation11FinalizeIncapableContinuedPositiveFemale(flags));

		return part;
	}

	/**
	 * Only the able branches with a positive ending reach a HAPPY_END_TYPE question. "perfect" and
	 * "impaired" choose the ending paragraph; both then lead through
	 * createFinalizationCapableNegativeToPositiveMale to the positive capable station 12.
	 */
	private GuidancePart createStation11FinalizeCapableNegativeToPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.endParagraph();

		part.addText("\n\nThe positive ending of the storyline is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part.addOption(new Option("perfect") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndPerfectNegativeToPositiveMale(flags);
			}
		});

		part.addOption(new Option("impaired") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndImperfectNegativeToPositiveMale(flags);
			}
		});
		part.addText("."); //$NON-NLS-1$

		return part;
	}

	/**
	 * The perfect ending paragraph, with its wording chosen by kWantNeedMatch, followed by the
	 * empty finalization part.
	 */
	private GuidancePart createHappyEndPerfectNegativeToPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addHappyEndPerfectMale(part, flags);
		part.setNextPart(createFinalizationCapableNegativeToPositiveMale(flags));

		return part;
	}

	private GuidancePart createHappyEndImperfectNegativeToPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addHappyEndImperfectMale(part, flags);
		part.setNextPart(createFinalizationCapableNegativeToPositiveMale(flags));

		return part;
	}

	/**
	 * An empty part whose only job is to link the positive capable station 12.
	 */
	private GuidancePart createFinalizationCapableNegativeToPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12PositiveCapableMale(flags));

		return part;
	}

	/**
	 * An empty pass-through part: unable protagonists with a positive ending go straight to
	 * station 12 without an ending-type question.
	 */
	private GuidancePart createStation11FinalizeIncapableNegativeToPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12PositiveIncapableMale(flags));

		return part;
	}

	/**
	 * An empty pass-through part for an unable protagonist after a turn into doom, leading to the
	 * negative incapable station 12.
	 */
	private GuidancePart createStation11FinalizeIncapablePositiveToNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12NegativeIncapableMale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeCapablePositiveToNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12NegativeCapableMale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeIncapableContinuedNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12NegativeIncapableMale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeCapableContinuedNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12NegativeCapableMale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeIncapableContinuedPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12PositiveIncapableMale(flags));

		return part;
	}

	/**
	 * The happy-end type question for a positive course that the climax confirmed. It is asked
	 * with the same property as the fortune variant, so both write HAPPY_END_TYPE.
	 */
	private GuidancePart createStation11FinalizeCapableContinuedPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.endParagraph();

		part.addText("\n\nThe positive ending of the storyline is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part.addOption(new Option("perfect") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndPerfectContinuedPositiveMale(flags);
			}
		});

		part.addOption(new Option("impaired") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndImperfectContinuedPositiveMale(flags);
			}
		});
		part.addText("."); //$NON-NLS-1$

		return part;
	}

	private GuidancePart createHappyEndPerfectContinuedPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addHappyEndPerfectMale(part, flags);
		part.setNextPart(createFinalizationCapableContinuedPositiveMale(flags));

		return part;
	}

	private GuidancePart createHappyEndImperfectContinuedPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addHappyEndImperfectMale(part, flags);
		part.setNextPart(createFinalizationCapableContinuedPositiveMale(flags));

		return part;
	}

	private GuidancePart createFinalizationCapableContinuedPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12PositiveCapableMale(flags));

		return part;
	}

	/**
	 * Female twin of the happy-end type question after a turn into fortune.
	 */
	private GuidancePart createStation11FinalizeCapableNegativeToPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.endParagraph();

		part.addText("\n\nThe positive ending of the storyline is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part.addOption(new Option("perfect") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndPerfectNegativeToPositiveFemale(flags);
			}
		});

		part.addOption(new Option("impaired") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndImperfectNegativeToPositiveFemale(flags);
			}
		});
		part.addText("."); //$NON-NLS-1$

		return part;
	}

	private GuidancePart createHappyEndPerfectNegativeToPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addHappyEndPerfectFemale(part, flags);
		part.setNextPart(createFinalizationCapableNegativeToPositiveFemale(flags));

		return part;
	}

	private GuidancePart createHappyEndImperfectNegativeToPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addHappyEndImperfectFemale(part, flags);
		part.setNextPart(createFinalizationCapableContinuedPositiveFemale(flags));

		return part;
	}

	private GuidancePart createFinalizationCapableNegativeToPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12PositiveCapableFemale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeIncapableNegativeToPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12PositiveIncapableFemale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeIncapablePositiveToNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12NegativeIncapableFemale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeCapablePositiveToNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12NegativeCapableFemale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeIncapableContinuedNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12NegativeIncapableFemale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeCapableContinuedNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12NegativeCapableFemale(flags));

		return part;
	}

	private GuidancePart createStation11FinalizeIncapableContinuedPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12PositiveIncapableFemale(flags));

		return part;
	}

	/**
	 * Female twin of the happy-end type question for a confirmed positive course.
	 */
	private GuidancePart createStation11FinalizeCapableContinuedPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.endParagraph();

		part.addText("\n\nThe positive ending of the storyline is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part.addOption(new Option("perfect") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndPerfectContinuedPositiveFemale(flags);
			}
		});

		part.addOption(new Option("impaired") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndImperfectContinuedPositiveFemale(flags);
			}
		});
		part.addText("."); //$NON-NLS-1$

		return part;
	}

	private GuidancePart createHappyEndPerfectContinuedPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addHappyEndPerfectFemale(part, flags);
		part.setNextPart(createFinalizationCapableContinuedPositiveFemale(flags));

		return part;
	}

	private GuidancePart createHappyEndImperfectContinuedPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addHappyEndImperfectFemale(part, flags);
		part.setNextPart(createFinalizationCapableContinuedPositiveMale(flags));

		return part;
	}

	private GuidancePart createFinalizationCapableContinuedPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		part.setNextPart(createStation12PositiveCapableFemale(flags));

		return part;
	}

	/**
	 * All four Male station-12 variants end in addCommonFinish through two wrapper methods, so
	 * capable, incapable, positive and negative produce the same part content. Which variant is
	 * called only reflects the path taken.
	 */
	private GuidancePart createStation12PositiveCapableMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedCapableMale(part, flags);

		return part;
	}

	private GuidancePart createStation12PositiveIncapableMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedIncapableMale(part, flags);

		return part;
	}

	private GuidancePart createStation12NegativeCapableMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedCapableMale(part, flags);

		return part;
	}

	private GuidancePart createStation12NegativeIncapableMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedIncapableMale(part, flags);

		return part;
	}

	/**
	 * Pass-through wrappers. Capable and incapable both reach addCommonFinalMale with flags
	 * unchanged.
	 */
	private void addCommonContinuedCapableMale(GuidancePart part, int flags) {
		addCommonFinalMale(part, flags);
	}

	private void addCommonContinuedIncapableMale(GuidancePart part, int flags) {
		addCommonFinalMale(part, flags);
	}

	private void addCommonFinalMale(GuidancePart part, int flags) {
		addCommonFinish(part, flags);
	}

	/**
	 * Female station-12 variants also end in addCommonFinish, so their content matches the Male
	 * variants.
	 */
	private GuidancePart createStation12PositiveCapableFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedCapableFemale(part, flags);

		return part;
	}

	private GuidancePart createStation12PositiveIncapableFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedIncapableFemale(part, flags);

		return part;
	}

	private GuidancePart createStation12NegativeCapableFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedCapableFemale(part, flags);

		return part;
	}

	private GuidancePart createStation12NegativeIncapableFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedIncapableFemale(part, flags);

		return part;
	}

	private void addCommonContinuedCapableFemale(GuidancePart part, int flags) {
		addCommonFinalFemale(part, flags);
	}

	private void addCommonContinuedIncapableFemale(GuidancePart part, int flags) {
		addCommonFinalFemale(part, flags);
	}

	private void addCommonFinalFemale(GuidancePart part, int flags) {
		addCommonFinish(part, flags);
	}

	/**
	 * Closing step of every path. It adds the ending station interaction, the last-twist paragraph
	 * and the LAST_TWIST_DIRECTION question. "positive" and "negative" both add kLastTwist, while
	 * "not existent" keeps flags. For example, 0x46 becomes 0xC6 with a twist and stays 0x46
	 * without one.
	 */
	private void addCommonFinish(GuidancePart part, int flags) {
		part.addStationInteraction("the ending", 11); //$NON-NLS-1$
		part.addParagraph("Last Twist", PropertyIDs.GUIDANCE_PART_LAST_TWIST, "Instead of the apparent ending of the story there may be a completely unexpected turn of events right at the very end, often in the last scene or in the very last shots: the last twist.\nA prime example of a last twist is that the supposedly dead monster is not dead..."); //$NON-NLS-1$

		part.addText("\n\nThe last twist is "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.LAST_TWIST_DIRECTION);
		part.addOption(new Option("positive") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(flags | kLastTwist);
			}
		});

		part.addOption(new Option("negative") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(flags | kLastTwist);
			}
		});
		part.addOption(new Option("not existent") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(flags);
			}
		});
		part.addText(" for the protagonist."); //$NON-NLS-1$
	}

	/**
	 * The last part of the tree. It has no next part and no options, so the path ends here, and
	 * its content depends only on the last-twist bit.
	 */
	private GuidancePart createCommonEnding(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		// bit 0x80 marks an existing last twist
		if ((flags & kLastTwist) != 0) {
			addTurningPointOutline(part, 7, "Last twist"); //$NON-NLS-1$
		}

		return part;
	}

}
