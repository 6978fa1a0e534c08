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
 * Option creates the part that follows the user's answer, and flags_L carries earlier answers down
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

	GuidanceBuilderSubPlotEnglish(GuidancePanel panel, ScriptDocument document, boolean mentionSubPlot) {
		super(panel, document, mentionSubPlot);
	}

	@Override
	protected GuidancePart createIntroduction() {
		// First part of the guidance. Its text depends on fMentionSubPlot, and it ends with the
		// main-character and gender choice.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		if (fMentionSubPlot) {
			part.addParagraph("Guidance for a sub-storyline", 170, "In the Storrytelling-Guidance each "); //$NON-NLS-1$
			part.addLink("storyline", "plot/#Plotline"); //$NON-NLS-1$
			part.addText(" is developed separately. The guidance always refers to the storyline selected in the toolbar. In this case it\u2019s a sub-storyline."); //$NON-NLS-1$
		} else {
			part.addParagraph("Guidance for the main storyline", PropertyIDs.GUIDANCE_PART_MAIN_PLOT, "The Guidance reacts to the individual structural course of each story. In ObriVik PLUS it always refers to the main storyline. (In ObriVik PRO each "); //$NON-NLS-1$
			part.addLink("storyline", "plot/#Plotline"); //$NON-NLS-1$
			part.addText(" is developed separately, whereas the guidance for the main storyline is much more elaborate.)"); //$NON-NLS-1$
		}
		part.endParagraph();

		// The chain starts with no flags set; the gender answer below may add 0x1.
		appendCharacterChoice(part, 0);

		return part;
	}

	/**
	 * Adds the main-character choice, the no-character gender actions and the gender question.
	 * flags_L is passed on to createCommonBeginning, and only "female" adds 0x1.
	 */
	private void appendCharacterChoice(GuidancePart part_D, final int flags_L) {
		if (fMentionSubPlot) {
			part_D.addText("\n\nThe <b>main character</b> of this sub-storyline is "); //$NON-NLS-1$
		} else {
			part_D.addText("\n\nThe <b>main character</b> of the story is "); //$NON-NLS-1$
		}

		// Adding a character from this menu makes the new character the main character of the
		// storyline.
		ActionContributionItem addCharacterAction = new ActionContributionItem(new AddCharacterAction(new ShellProvider() {
			@Override
			public Shell getShell() {
				return fGuidancePanel.getShell();
			}
		}, fDocument) {

			@Override
			protected void characterCreated(Character character_D) {
				// The reference property is looked up by the ID of the document's main-character
				// option, the same ID the dynamic choice below is bound to.
				ReferenceProperty property = (ReferenceProperty) (fGuidancePanel.getPropertyContainer().findProperty(fDocument.getMainCharacterOptionPropertyInfo().getID()));
				property.setValue(this, character_D.getID());
			}

			@Override
			protected void configureCharacterDialog(CharacterPropertiesDialog characterDialog_D) {
				// The dialog is told not to mark the new character as the plot's main character;
				// the reference set in characterCreated links it instead.
				characterDialog_D.setIsPlotMainCharacter(false);
			}

		});

		ActionContributionItem editCharacterAction = new ActionContributionItem(fGuidancePanel.fEditCharacterAction);

		// Radio actions for a storyline without a main character. Each one stores a fixed gender
		// code on the panel's property container.
		class NoCharacterGenderAction extends Action {

			private final int	fGender;

			public NoCharacterGenderAction(String text_D, int gender_D) {
				super(text_D, AS_RADIO_BUTTON);
				fGender = gender_D;
			}

			@Override
			public void run() {
				// Runs when the user picks a gender while no character is chosen. It writes the
				// gender to the panel's property container and clears the main-character
				// reference.
				ScriptElement scriptElement_D = fGuidancePanel.getPropertyContainer();

				OptionProperty genderProperty_D = (OptionProperty) scriptElement_D.findProperty(PropertyIDs.MAIN_CHARACTER_SEX);

				// Both property lookups are checked before startCompoundEdit, so an early return
				// never leaves a compound edit open.
				if (genderProperty_D == null) {
					return;
				}

				ReferenceProperty mainCharacterReferenceProperty_D = (ReferenceProperty) scriptElement_D.findProperty(PropertyIDs.MAIN_CHARACTER);

				if (mainCharacterReferenceProperty_D == null) {
					return;
				}

				// Wraps the gender change and the reference reset in one compound edit. The
				// finally block closes it even if a setValue call throws.
				try {
					fDocument.startCompoundEdit();

					// setValue reports whether the value changed; parts are rebuilt only after a
					// real change.
					if (genderProperty_D.setValue(fGuidancePanel, fGender)) {
						fGuidancePanel.updateParts();
					}

					// Writing null removes the main character, so the gender stored on the
					// container becomes the one the guidance reads.
					if (mainCharacterReferenceProperty_D.setValue(fGuidancePanel, null)) {
						fGuidancePanel.updateParts();
					}

				} finally {
					fDocument.endCompoundEdit();
				}
			}

		}

		// Gender codes written by these actions: male 0, female 1, X 2, neuter 3, undefined 4. The
		// labels match the Option texts of the gender choice further down.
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

		// Menu layout for the main-character choice: a separator, the five gender actions, another
		// separator, then the add and edit actions.
		List<ContributionItem> contributions_D = new ArrayList<ContributionItem>();
		contributions_D.add(new Separator());
		contributions_D.add(femaleActionItem);
		contributions_D.add(maleActionItem);
		contributions_D.add(xActionItem);
		contributions_D.add(neuterActionItem);
		contributions_D.add(undefinedActionItem);
		contributions_D.add(new Separator());
		contributions_D.add(addCharacterAction);
		contributions_D.add(editCharacterAction);

		// The choice is bound to the document's main-character property on the panel's container
		// and is checked by fMainCharacterValidator.
		part_D.insertDynamicChoice(fGuidancePanel.getPropertyContainer(), fDocument.getMainCharacterOptionPropertyInfo().getID(), fGuidancePanel.fMainCharacterValidator, contributions_D);
		part_D.addText(".\n"); //$NON-NLS-1$

		// Gender of the main character if one is set, otherwise the gender stored on the document
		PropertyProvider propertyProvider_D = new PropertyProvider() {

			@Override
			public PropertyContainer getPropertyContainer() {
				// getPropertyContainer and getPropertyID both branch on getMainCharacter. They
				// must agree, or the gender would be read from one object with the other object's
				// property ID.
				ScriptElement character_D = fGuidancePanel.getMainCharacter();

				if (character_D != null) {
					return character_D;
				}

				return fGuidancePanel.getPropertyContainer();
			}

			@Override
			public int getPropertyID() {
				if (fGuidancePanel.getMainCharacter() != null) {
					return 117;
				}

				return 20;
			}

			@Override
			public boolean isVisible() {
				ScriptElement character_D = fGuidancePanel.getMainCharacter();

				// Without a main character the gender question stays hidden, because the gender
				// actions in the menu above already cover that case.
				if (character_D == null) {
					return false;
				}

				// With a main character, the question is shown only while that character's
				// property 117 still has its default value.
				return character_D.findProperty(PropertyIDs.CHARACTER_GENDER).isDefaultValue();
			}

		};

		part_D.insertChoice(propertyProvider_D);

		part_D.prependChoice("The character is "); //$NON-NLS-1$

		part_D.addOption(new Option("female") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				// Only "female" adds 0x1. Male, X, neuter and undefined all keep bit 0x1 clear and
				// follow the male wording.
				return createCommonBeginning(flags_L | kFemale);
			}
		});

		part_D.addOption(new Option("male") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags_L);
			}
		});

		part_D.addOption(new Option("X") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags_L);
			}
		});

		part_D.addOption(new Option("neuter") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags_L);
			}
		});

		part_D.addOption(new Option("of undefined gender") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags_L);
			}
		});

		part_D.appendChoice(".\n"); //$NON-NLS-1$
	}

	/**
	 * Adds the turning-point introduction, then chains to the habitual-life part for the gender
	 * chosen by bit 0x1. Example: flags 0x1 picks createOldLifeFemale, and flags 0 picks
	 * createOldLifeMale.
	 */
	private GuidancePart createCommonBeginning(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);

		part_D.addParagraph("Turning-Points", PropertyIDs.GUIDANCE_PART_TURNING_POINTS, "Each storyline has its own "); //$NON-NLS-1$
		part_D.addLink("turning-points", "turning-points/#Turning-points"); //$NON-NLS-1$
		part_D.addText(". A turning-point causes the (storyline\u2019s) main-character to get closer or further away from her goal. Therefore, a turning-point steers the storyline towards the positive or the negative for the character."); //$NON-NLS-1$

		// bit 0x1 marks a female main character
		if ((flags_L & kFemale) != 0) {
			part_D.setNextPart(createOldLifeFemale(flags_L));
		} else {
			part_D.setNextPart(createOldLifeMale(flags_L));
		}

		return part_D;
	}

	/**
	 * Asks property 158 about the habitual life. Each answer leads to a different dramatic-fall
	 * builder, which adds the matching life bit.
	 */
	private GuidancePart createOldLifeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);

		part_D.addParagraph("Habitual Life", PropertyIDs.GUIDANCE_PART_OLD_WORLD, "Introduce the protagonist\u2019s habitual life. His world is static: the same things happen again and again. The protagonist\u2019s every-day is comprised of: the people in his life (life partner, family, friends, relationships) as well as his social background, her home, her city (please, see "); //$NON-NLS-1$
		part_D.addLink("setting", "Setting"); //$NON-NLS-1$
		part_D.addText("), his working life, his hobbies. The every-day life often is made up of one pole \u2013 \u2018paradise\u2019 or \u2018rat race\u2019. At best it is a desirable, harmonic comfort zone of cooperation and mutual support; at worst a meaningless routine of coexistence and battle."); //$NON-NLS-1$

		addOldLiveField(part_D, "Habitual live"); //$NON-NLS-1$

		part_D.addText("\n\nIn the beginning the protagonist leads a "); //$NON-NLS-1$
		// Same property 158 as in createOldLifeFemale, so both gender branches ask one shared
		// question.
		part_D.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
		part_D.addOption(new Option("happy") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyMale(flags_L);
			}
		});
		part_D.addOption(new Option("satisfied") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedMale(flags_L);
			}
		});
		part_D.addOption(new Option("un-satisfied") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedMale(flags_L);
			}
		});
		part_D.addOption(new Option("unhappy") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyMale(flags_L);
			}
		});
		part_D.addText(" life."); //$NON-NLS-1$

		return part_D;
	}

	/**
	 * Adds 0x2 (happy). It is tested later to warn when a positive plot point 1 brings no real
	 * change.
	 */
	private GuidancePart createDramaticFallHappyMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);
		int nextFlags_L = flags_L | kHappy;

		part_D.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, "The happier the protagonist is with his life the more is at stake for him. The danger of losing his most beloved and everything he has accomplished in his life because of what is going to happen is palpable: the more one has, the more one has to lose."); //$NON-NLS-1$
		part_D.setNextPart(createIncitingIncidentMale(nextFlags_L));

		return part_D;
	}

	/**
	 * Adds 0x4 (satisfied). Like 0x2, it selects the "satisfied" wording in the no-discrepancy
	 * warning.
	 */
	private GuidancePart createDramaticFallSatisfiedMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);
		int nextFlags_L = flags_L | kSatisfied;

		part_D.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, "The more satisfied the protagonist is with his life the more is at stake for him. The danger of losing his most beloved and everything he has accomplished in his life because of what is going to happen is palpable: the more one has, the more one has to lose."); //$NON-NLS-1$
		part_D.setNextPart(createIncitingIncidentMale(nextFlags_L));

		return part_D;
	}

	/**
	 * Adds 0x8 (un-satisfied) but no paragraph. The bit is read later by the
	 * not-established-stakes warning.
	 */
	private GuidancePart createDramaticFallDissatisfiedMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);
		part_D.setNextPart(createIncitingIncidentMale(flags_L | kDissatisfied));

		return part_D;
	}

	/**
	 * Adds 0x10 (unhappy) but no paragraph, just like the un-satisfied case.
	 */
	private GuidancePart createDramaticFallUnhappyMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);
		part_D.setNextPart(createIncitingIncidentMale(flags_L | kUnhappy));

		return part_D;
	}

	private GuidancePart createOldLifeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);

		part_D.addParagraph("Habitual Life", PropertyIDs.GUIDANCE_PART_OLD_WORLD, "Introduce the protagonist\u2019s habitual life. Her world is static: the same things happen again and again. The protagonist\u2019s every-day is comprised of: the people in her life (life partner, family, friends, relationships) as well as her social background, her home, her city (please, see "); //$NON-NLS-1$
		part_D.addLink("setting", "Setting"); //$NON-NLS-1$
		part_D.addText("), her working life, her hobbies. The every-day life often is made up of one pole \u2013 \u2018paradise\u2019 or \u2018rat race\u2019. At best it is a desirable, harmonic comfort zone of cooperation and mutual support; at worst a meaningless routine of coexistence and battle."); //$NON-NLS-1$

		addOldLiveField(part_D, "Habitual live"); //$NON-NLS-1$

		part_D.addText("\n\nIn the beginning the protagonist leads a "); //$NON-NLS-1$
		// Same property 158 and the same four answers as the male branch; only the wording
		// differs.
		part_D.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
		part_D.addOption(new Option("happy") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyFemale(flags_L);
			}
		});
		part_D.addOption(new Option("satisfied") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedFemale(flags_L);
			}
		});
		part_D.addOption(new Option("un-satisfied") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedFemale(flags_L);
			}
		});
		part_D.addOption(new Option("unhappy") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyFemale(flags_L);
			}
		});
		part_D.addText(" life."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createDramaticFallHappyFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);
		int nextFlags_L = flags_L | kHappy;

		part_D.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, "The happier the protagonist is with her life the more is at stake for her. The danger of losing her most beloved and everything she has accomplished in her life because of what is going to happen is palpable: the more one has, the more one has to lose."); //$NON-NLS-1$
		part_D.setNextPart(createIncitingIncidentFemale(nextFlags_L));

		return part_D;
	}

	private GuidancePart createDramaticFallSatisfiedFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);
		int nextFlags_L = flags_L | kSatisfied;

		part_D.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, "The more satisfied the protagonist is with her life the more is at stake for her. The danger of losing her most beloved and everything she has accomplished in her life because of what is going to happen is palpable: the more one has, the more one has to lose."); //$NON-NLS-1$
		part_D.setNextPart(createIncitingIncidentFemale(nextFlags_L));

		return part_D;
	}

	private GuidancePart createDramaticFallDissatisfiedFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);
		part_D.setNextPart(createIncitingIncidentFemale(flags_L | kDissatisfied));

		return part_D;
	}

	private GuidancePart createDramaticFallUnhappyFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 0);
		part_D.setNextPart(createIncitingIncidentFemale(flags_L | kUnhappy));

		return part_D;
	}

	/**
	 * Part for the inciting incident, asking property 24. "no change" and "non-existent" share one
	 * builder and are told apart only by 0x100.
	 */
	private GuidancePart createIncitingIncidentMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 1);
		part_D.addStationInteraction("the beginning", 0); //$NON-NLS-1$

		part_D.addParagraph("Inciting Incident", PropertyIDs.GUIDANCE_PART_KICK_OFF, "The inciting incident leads to the "); //$NON-NLS-1$
		part_D.addLink("main conflict", "narrative-categories/#Conflict"); //$NON-NLS-1$
		part_D.addText(". It heralds, interprets and announces the main conflict: the protagonist receives a message, discovers some information or a sign. He receives the call to adventure that will take him away from his known life. This call may be an emergency call, a wake-up call or a siren call: a warning, a threat, a disturbance or an attack, but also a promise, an offer, a chance, a temptation or catalyst. By making the call sound several times, even more emphasis is given to it. It becomes clear: For the protagonist a change in his life is looming ahead.\n"); //$NON-NLS-1$
		part_D.addCheckboxParagraph("Impulse", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, "The protagonist experiences an impulse through the inciting incident: He is asked to deal with a certain task. He is pulled out of his passive state and put on alert."); //$NON-NLS-1$
		part_D.endParagraph();

		part_D.addText("\n\nThe <b>inciting incident</b> is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
		part_D.addOption(new Option("positive") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveMale(flags_L);
			}
		});
		part_D.addOption(new Option("negative") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeMale(flags_L);
			}
		});
		part_D.addOption(new Option("no change") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralMale(flags_L);
			}
		});
		part_D.addOption(new Option("non-existent") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				// 0x100 marks a non-existent inciting incident, so createRefusalNeutralMale skips
				// its outline.
				return createRefusalNeutralMale(flags_L | kNoImpulse);
			}
		});

		part_D.addText(" for the protagonist."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createIncitingIncidentFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 1);
		part_D.addStationInteraction("the beginning", 0); //$NON-NLS-1$

		part_D.addParagraph("Inciting Incident", PropertyIDs.GUIDANCE_PART_KICK_OFF, "The inciting incident leads to the "); //$NON-NLS-1$
		part_D.addLink("main conflict", "narrative-categories/#Conflict"); //$NON-NLS-1$
		part_D.addText(". It heralds, interprets and announces the main conflict: the protagonist receives a message, discovers some information or a sign. She receives the call to adventure that will take her away from her known life. This call may be an emergency call, a wake-up call or a siren call: a warning, a threat, a disturbance or an attack, but also a promise, an offer, a chance, a temptation or catalyst. By making the call sound several times, even more emphasis is given to it. It becomes clear: For the protagonist a change in her life is looming ahead.\n"); //$NON-NLS-1$
		part_D.addCheckboxParagraph("Impulse", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, "The protagonist experiences an impulse through the inciting incident: She is asked to deal with a certain task. She is pulled out of her passive state and put on alert."); //$NON-NLS-1$
		part_D.endParagraph();

		part_D.addText("\n\nThe <b>inciting incident</b> is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
		part_D.addOption(new Option("positive") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveFemale(flags_L);
			}
		});
		part_D.addOption(new Option("negative") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeFemale(flags_L);
			}
		});
		part_D.addOption(new Option("no change") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralFemale(flags_L);
			}
		});
		part_D.addOption(new Option("non-existent") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				// Female twin of the 0x100 rule for a non-existent inciting incident.
				return createRefusalNeutralFemale(flags_L | kNoImpulse);
			}
		});

		part_D.addText(" for the protagonist."); //$NON-NLS-1$
		return part_D;
	}

	/**
	 * The outline pairs index 0 with the label "Inciting incident". The Need paragraph follows it.
	 */
	private GuidancePart createRefusalPositiveMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 2);

		addTurningPointOutline(part_D, 0, "Inciting incident"); //$NON-NLS-1$

		addRefusalContinuedMale(part_D);

		part_D.setNextPart(createTurningPoint1PositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createRefusalNegativeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 2);

		addTurningPointOutline(part_D, 0, "Inciting incident"); //$NON-NLS-1$

		addRefusalContinuedMale(part_D);

		part_D.setNextPart(createTurningPoint1NegativeMale(flags_L));

		return part_D;
	}

	/**
	 * Used for both "no change" and "non-existent". The outline is added only when 0x100 is clear;
	 * the Need paragraph and plot point 1 follow in either case.
	 */
	private GuidancePart createRefusalNeutralMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 2);

		if ((flags_L & kNoImpulse) == 0) {
			addTurningPointOutline(part_D, 0, "Inciting incident"); //$NON-NLS-1$
		}

		addRefusalContinuedMale(part_D);

		part_D.setNextPart(createTurningPoint1NeutralMale(flags_L));

		return part_D;
	}

	private GuidancePart createRefusalPositiveFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 2);

		addTurningPointOutline(part_D, 0, "Inciting incident"); //$NON-NLS-1$

		addRefusalContinuedFemale(part_D);

		part_D.setNextPart(createTurningPoint1PositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createRefusalNegativeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 2);

		addTurningPointOutline(part_D, 0, "Inciting incident"); //$NON-NLS-1$

		addRefusalContinuedFemale(part_D);

		part_D.setNextPart(createTurningPoint1NegativeFemale(flags_L));

		return part_D;
	}

	/**
	 * Female twin of createRefusalNeutralMale with the same 0x100 rule.
	 */
	private GuidancePart createRefusalNeutralFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 2);

		if ((flags_L & kNoImpulse) == 0) {
			addTurningPointOutline(part_D, 0, "Inciting incident"); //$NON-NLS-1$
		}

		addRefusalContinuedFemale(part_D);

		part_D.setNextPart(createTurningPoint1NeutralFemale(flags_L));

		return part_D;
	}

	private void addRefusalContinuedMale(GuidancePart part_D) {
		part_D.addParagraph("Need", PropertyIDs.GUIDANCE_PART_NEED, "The protagonist\u2019s need is an inner deficit he\u2019s not even aware of (yet). Something essential is missing in his life: It\u2019s not something his body is missing, but his soul; something unsubstantial or something that cannot be physically measured. It is a lack of love, dignity, recognition, trust, independence, attention. This deficit is fundamental. It has existed for a long time; it has been there before the beginning of the story, maybe it has something to do with his "); //$NON-NLS-1$
		part_D.addLink("wound", "characters/#Wound"); //$NON-NLS-1$
		part_D.addText(". It shapes the character. Even when it is ignored, hidden or supressed, it is still deeply burried within. From this denial derives a quiet longing. Therefore the need represents the inner drive of the character, his real motivation, but also the reasons for his failure. His unconscious, need-driven action doesn\u2019t just make him the victim of circumstances, but also the contravener: because of his own yet unrealised mental problems he hurts other people. That is why the \u2018need\u2019 makes characters three-dimensional and human."); //$NON-NLS-1$

		addNeedField(part_D, "The need of the main character is"); //$NON-NLS-1$
	}

	private void addRefusalContinuedFemale(GuidancePart part_D) {
		part_D.addParagraph("Need", PropertyIDs.GUIDANCE_PART_NEED, "The protagonist\u2019s need is an inner deficit she\u2019s not even aware of (yet). Something essential is missing in her life: It\u2019s not something her body is missing, but her soul; something unsubstantial or something that cannot be physically measured. It is a lack of love, dignity, recognition, trust, independence, attention. This deficit is fundamental. It has existed for a long time; it has been there before the beginning of the story, maybe it has something to do with her "); //$NON-NLS-1$
		part_D.addLink("wound", "characters/#Wound"); //$NON-NLS-1$
		part_D.addText(". It shapes the character. Even when it is ignored, hidden or supressed, it is still deeply burried within. From this denial derives a quiet longing. Therefore the need represents the inner drive of the character, her real motivation, but also the reasons for her failure. Her unconscious, need-driven action doesn\u2019t just make her the victim of circumstances, but also the contravener: because of her own yet unrealised mental problems she hurts other people. That is why the \u2018need\u2019 makes characters three-dimensional and human."); //$NON-NLS-1$

		addNeedField(part_D, "The need of the main character is"); //$NON-NLS-1$
	}

	private void addCommonTurningPoint1(GuidancePart part_D, final int flags_L) {
		part_D.addStationInteraction("this part", 2); //$NON-NLS-1$
	}

	/**
	 * Shared by all three male plot-point-1 builders. The heading comes from
	 * addCommonTurningPoint1 and the outline pairs index 1 with fPlotPointName + " 1".
	 */
	private void addCommonTurningPoint1Male(GuidancePart part_D, final int flags_L) {
		addCommonTurningPoint1(part_D, flags_L);

		part_D.addParagraph("Plot-point 1", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Something happens that meets the "); //$NON-NLS-1$
		part_D.addLink("implication", "narration-techniques/#PlantingPayOff"); //$NON-NLS-1$
		part_D.addText(" placed within the impulse. At first the far reaching consequences of this incident may not be fully clear to the protagonist and he believes to have overcome the worst. But in reality the incident is incisive: unsuspected, outrageous or merciless. It will affect the further development of the storyline and dominate the entire second act.\n"); //$NON-NLS-1$
		part_D.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "The " + fPlotPointName + " 1 stirs the storyline into a positive (ascending) or a negative (descending) course of events. Ideally it embodies the protagonist\u2019s best- or worst-caste scenario according to his exposition."); //$NON-NLS-1$

		addTurningPointOutline(part_D, 1, fPlotPointName + " 1"); //$NON-NLS-1$
	}

	/**
	 * Asks property 25 about the effect of plot point 1 on the want. Flags pass through unchanged
	 * in both answers.
	 */
	private GuidancePart createTurningPoint1PositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Male(part_D, flags_L);
		part_D.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part_D.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveMale(flags_L);
			}
		});
		part_D.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositiveNegativeMale(flags_L);
			}
		});
		part_D.addText(" his want."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createTurningPoint1NegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Male(part_D, flags_L);
		part_D.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part_D.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativePositiveMale(flags_L);
			}
		});
		part_D.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeMale(flags_L);
			}
		});
		part_D.addText(" his want."); //$NON-NLS-1$

		return part_D;
	}

	/**
	 * With an unchanged inciting incident, "closer to" goes straight to the positive-positive
	 * builder and "further away from" to the negative-negative one.
	 */
	private GuidancePart createTurningPoint1NeutralMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Male(part_D, flags_L);
		part_D.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part_D.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveMale(flags_L);
			}
		});
		part_D.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeMale(flags_L);
			}
		});
		part_D.addText(" his want."); //$NON-NLS-1$

		return part_D;
	}

	private void addCommonTurningPoint1Female(GuidancePart part_D, final int flags_L) {
		addCommonTurningPoint1(part_D, flags_L);

		part_D.addParagraph("Plot-point 1", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Something happens that meets the "); //$NON-NLS-1$
		part_D.addLink("implication", "narration-techniques/#PlantingPayOff"); //$NON-NLS-1$
		part_D.addText(" placed within the impulse. At first the far reaching consequences of this incident may not be fully clear to the protagonist and she believes to have overcome the worst. But in reality the incident is incisive: unsuspected, outrageous or merciless. It will affect the further development of the storyline and dominate the entire second act.\n"); //$NON-NLS-1$
		part_D.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "The " + fPlotPointName + " 1 stirs the storyline into a positive (ascending) or a negative (descending) course of events. Ideally it embodies the protagonist\u2019s best- or worst-caste scenario according to her exposition."); //$NON-NLS-1$

		addTurningPointOutline(part_D, 1, fPlotPointName + " 1"); //$NON-NLS-1$
	}

	private GuidancePart createTurningPoint1PositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Female(part_D, flags_L);
		part_D.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part_D.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveFemale(flags_L);
			}
		});
		part_D.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositiveNegativeFemale(flags_L);
			}
		});
		part_D.addText(" her want."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createTurningPoint1NegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Female(part_D, flags_L);
		part_D.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part_D.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativePositiveFemale(flags_L);
			}
		});
		part_D.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeFemale(flags_L);
			}
		});
		part_D.addText(" her want."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createTurningPoint1NeutralFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1Female(part_D, flags_L);
		part_D.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part_D.addOption(new Option("closer to") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveFemale(flags_L);
			}
		});
		part_D.addOption(new Option("further away from") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeFemale(flags_L);
			}
		});
		part_D.addText(" her want."); //$NON-NLS-1$

		return part_D;
	}

	/**
	 * The four combination builders depend only on the second direction. "closer to" always
	 * continues positive and "further away from" always continues negative, whatever the inciting
	 * incident was.
	 */
	private GuidancePart createTurningPoint1PositivePositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedPositiveMale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createTurningPoint1PositiveNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedNegativeMale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createTurningPoint1NegativePositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedPositiveMale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createTurningPoint1NegativeNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedNegativeMale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createTurningPoint1PositivePositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedPositiveFemale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createTurningPoint1PositiveNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedNegativeFemale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createTurningPoint1NegativePositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedPositiveFemale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createTurningPoint1NegativeNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);

		addCommonTurningPoint1ContinuedNegativeFemale(part_D, flags_L);

		return part_D;
	}

	private void addCommonTurningPoint1WantNeedMale(GuidancePart part_D) {
		part_D.addParagraph("Want", PropertyIDs.GUIDANCE_PART_GOAL, "Through the inciting incident the protagonist got a goal. It matches his "); //$NON-NLS-1$
		part_D.addLink("credo", "characters/#Credo"); //$NON-NLS-1$
		part_D.addText(". It is material, ostensible and conrete: the promotion, the victorious contest, or the dream-car. It represents the outer focus of the plot and kick-starts it by setting a development direction. This want doesn\u2019t have to be morally good or right. Often it is the opposite and therewith an expression of infatuation. It is what the character craves or thinks he craves: his professed desire, what he would give anything for.\u00a0If you asked the character what his goal is, he would have a clear answer. Just as the audience would point out the \u2018want\u2019 when asked what the story is about.\nThe want doesn\u2019t necessarily need to be urgent yet, as its importance may then increase during the course of the second act. It may also modify, subdivide into stages or develop further; but it should not change completely."); //$NON-NLS-1$
		addWantField(part_D, "The want of the main character in this storyline is"); //$NON-NLS-1$
		part_D.addParagraph("Want and Need", PropertyIDs.GUIDANCE_PART_WANT_AND_NEED, "The want refers to the specifics of a plot, its unique characteristic which makes it original, special and one of a kind. The need, on the other hand, is the universal, absolute, archetypical aspect which should be part of every story. It represents the story's theme and is revealed in the way the protagonist pursuits his \u2018want\u2019. There is a latent connection between want and need which is revealed at the end of the story."); //$NON-NLS-1$
	}

	private void addCommonTurningPoint1WantNeedFemale(GuidancePart part_D) {
		part_D.addParagraph("Want", PropertyIDs.GUIDANCE_PART_GOAL, "Through the inciting incident the protagonist got a goal. It matches her "); //$NON-NLS-1$
		part_D.addLink("credo", "characters/#Credo"); //$NON-NLS-1$
		part_D.addText(". It is material, ostensible and conrete: the promotion, the victorious contest, or the dream-car. It represents the outer focus of the plot and kick-starts it by setting a development direction. This want doesn\u2019t have to be morally good or right. Often it is the opposite and therewith an expression of infatuation. It is what the character craves or thinks she craves: her professed desire, what she would give anything for.\u00a0If you asked the character what her goal is, she would have a clear answer. Just as the audience would point out the \u2018want\u2019 when asked what the story is about.\nThe want doesn\u2019t necessarily need to be urgent yet, as its importance may then increase during the course of the second act. It may also modify, subdivide into stages or develop further; but it should not change completely."); //$NON-NLS-1$
		addWantField(part_D, "The want of the main character in this storyline is"); //$NON-NLS-1$
		part_D.addParagraph("Want and Need", PropertyIDs.GUIDANCE_PART_WANT_AND_NEED, "The want refers to the specifics of a plot, its unique characteristic which makes it original, special and one of a kind. The need, on the other hand, is the universal, absolute, archetypical aspect which should be part of every story. It represents the story's theme and is revealed in the way the protagonist pursuits her \u2018want\u2019. There is a latent connection between want and need which is revealed at the end of the story."); //$NON-NLS-1$
	}

	private void addWantNeedMatchMale(GuidancePart part_D) {
		part_D.addParagraph("Accordance of \u2018want\u2019 and \u2018need\u2019", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, "The protagonist pursuits his goal which is strictly in accordance with his inner needs: His \u2018want\u2019 \u2013 e.g. to win a race \u2013 is also his deepest wish and therewith from the outset in accordance with his \u2018need\u2019 \u2013 e.g. the longing for approval and appreciation. Since the protagonist already has an idea of his \u2018need\u2019 his character has only limited possibilities for growth."); //$NON-NLS-1$
	}

	private void addWantNeedMatchFemale(GuidancePart part_D) {
		part_D.addParagraph("Accordance of \u2018want\u2019 and \u2018need\u2019", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, "The protagonist pursuits her goal which is strictly in accordance with her inner needs: Her \u2018want\u2019 \u2013 e.g. to win a race \u2013 is also her deepest wish and therewith from the outset in accordance with her \u2018need\u2019 \u2013 e.g. the longing for approval and appreciation. Since the protagonist already has an idea of her \u2018need\u2019 her character has only limited possibilities for growth."); //$NON-NLS-1$
	}

	private void addWantNeedConflictMale(GuidancePart part_G) {
		part_G.addParagraph("Contradiction of \u2018want\u2019 and \u2018need\u2019", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, "The bigger the discrepancy between \u2018want\u2019 and \u2018need\u2019 the more the protagonist\u2019s not at peace with himself. When, for example, his \u2018want\u2019 is to fulfil his father\u2019s expectation, but his \u2018need\u2019 is self-discovery, his \u2018want\u2019 will reveal itself as the wrong means to achieve happiness. This will create the dramatic dilemma for the protagonist that he has to make a decision: He needs to choose one over the other \u2013 because he can\u2019t have or achieve both."); //$NON-NLS-1$
	}

	private void addWantNeedConflictFemale(GuidancePart part_D) {
		part_D.addParagraph("Contradiction of \u2018want\u2019 and \u2018need\u2019", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, "The bigger the discrepancy between \u2018want\u2019 and \u2018need\u2019 the more the protagonist\u2019s not at peace with herself. When, for example, her \u2018want\u2019 is to fulfil her father\u2019s expectation, but her \u2018need\u2019 is self-discovery, her \u2018want\u2019 will reveal itself as the wrong means to achieve happiness. This will create the dramatic dilemma for the protagonist that she has to make a decision: She needs to choose one over the other \u2013 because she can\u2019t have or achieve both."); //$NON-NLS-1$
	}

	/**
	 * A matching want and need add 0x20. This skips the want-or-need question at station 9 and
	 * changes the happy-ending texts.
	 */
	private GuidancePart createWantNeedMatchNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchMale(part_D);
		part_D.setNextPart(createSecondActNegativeMale(flags_L | kWantNeedMatch));

		return part_D;
	}

	private GuidancePart createWantNeedMatchPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchMale(part_D);
		part_D.setNextPart(createSecondActPositiveMale(flags_L | kWantNeedMatch));

		return part_D;
	}

	/**
	 * A conflict between want and need leaves 0x20 clear, so station 9 asks whether the
	 * protagonist keeps the want or now follows the need.
	 */
	private GuidancePart createWantNeedConflictNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictMale(part_D);
		part_D.setNextPart(createSecondActNegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createWantNeedConflictPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictMale(part_D);
		part_D.setNextPart(createSecondActPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createWantNeedMatchNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchFemale(part_D);
		part_D.setNextPart(createSecondActNegativeFemale(flags_L | kWantNeedMatch));

		return part_D;
	}

	private GuidancePart createWantNeedMatchPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchFemale(part_D);
		part_D.setNextPart(createSecondActPositiveFemale(flags_L | kWantNeedMatch));

		return part_D;
	}

	private GuidancePart createWantNeedConflictNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictFemale(part_D);
		part_D.setNextPart(createSecondActNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createWantNeedConflictPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 3);
		addWantNeedConflictFemale(part_D);
		part_D.setNextPart(createSecondActPositiveFemale(flags_L));

		return part_D;
	}

	private void addCommonTurningPoint1ContinuedNegativeMale(GuidancePart part_D, final int flags_L) {
		// 0x18 is 0x8 | 0x10, so this warning appears only when the habitual life was answered
		// un-satisfied or unhappy. Only one of the four life bits can be set, because they come
		// from a single choice. Example: flags 0x8 gives the text "un-satisfied" and flags 0x10
		// gives "unhappy"; flags 0x2 or 0x4 show no warning.
		if ((flags_L & (kDissatisfied | kUnhappy)) != 0) {
			part_D.addCheckboxParagraph("Not established stakes", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, "There is no discrepancy between the main-character\u2019s habitual life and the first plot point: the negative turn\u2019s effect is diminished because the protagonist has nothing at stake. Since he\u2019s been  " + ((flags_L & kDissatisfied) != 0 ? "un-satisfied" : "unhappy") + " with this life before, he\u2019s got nothing to fight for. Had his life been satisfactory, on the other hand, had he been successful, liked and loved, all of this would be at stake and he would be afraid to lose it all."); //$NON-NLS-1$
		}
		addCommonTurningPoint1WantNeedMale(part_D);
		part_D.endParagraph();

		// Asks property 153. Each answer passes flags on unchanged; only the match builders add
		// 0x20.
		part_D.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.WANT_AND_NEED);
		part_D.addOption(new Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchNegativeMale(flags_L);
			}
		});
		part_D.addOption(new Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictNegativeMale(flags_L);
			}
		});
		part_D.addText(" each other."); //$NON-NLS-1$
	}

	private void addCommonTurningPoint1ContinuedPositiveMale(GuidancePart part_D, final int flags_L) {
		// 6 is 0x2 | 0x4, so this warning appears only when the habitual life was happy or
		// satisfied. Example: flags 0x4 inserts "satisfied" and flags 0x2 inserts "happy".
		if ((flags_L & (kHappy | kSatisfied)) != 0) {
			part_D.addCheckboxParagraph("No established discrepancy", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, "There is no discrepancy between the main-character\u2019s habitual life and the first plot point: The positive event does not really constitute a turn in the protagonist\u2019s life, as he\u2019s already been " + ((flags_L & kSatisfied) != 0 ? "satisfied" : "happy") + " before. Had his life been unsatisfied before, had he been unsuccessful, un-liked and unloved, the plot point\u2019s effect would have been much more severe."); //$NON-NLS-1$
		}
		addCommonTurningPoint1WantNeedMale(part_D);
		part_D.endParagraph();

		part_D.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.WANT_AND_NEED);
		part_D.addOption(new Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchPositiveMale(flags_L);
			}
		});
		part_D.addOption(new Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictPositiveMale(flags_L);
			}
		});
		part_D.addText(" each other."); //$NON-NLS-1$
	}

	private void addCommonTurningPoint1ContinuedNegativeFemale(GuidancePart part_D, final int flags_L) {
		// Same test as the male twin: 0x18 covers the un-satisfied (0x8) and unhappy (0x10)
		// starts. Bit 0x8 picks the "un-satisfied" wording, otherwise "unhappy".
		if ((flags_L & (kDissatisfied | kUnhappy)) != 0) {
			part_D.addCheckboxParagraph("Not established stakes", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, "There is no discrepancy between the main-character\u2019s habitual life and the first plot point: the negative turn\u2019s effect is diminished because the protagonist has nothing at stake. Since she\u2019s been  " + ((flags_L & kDissatisfied) != 0 ? "un-satisfied" : "unhappy") + " with this life before, she\u2019s got nothing to fight for. Had her life been satisfactory, on the other hand, had she been successful, liked and loved, all of this would be at stake and she would be afraid to lose it all."); //$NON-NLS-1$
		}
		addCommonTurningPoint1WantNeedFemale(part_D);
		part_D.endParagraph();

		part_D.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.WANT_AND_NEED);
		part_D.addOption(new Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchNegativeFemale(flags_L);
			}
		});
		part_D.addOption(new Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictNegativeFemale(flags_L);
			}
		});
		part_D.addText(" each other."); //$NON-NLS-1$
	}

	private void addCommonTurningPoint1ContinuedPositiveFemale(GuidancePart part_D, final int flags_L) {
		// Same test as the male twin: 6 covers the happy (0x2) and satisfied (0x4) starts. Bit 0x4
		// picks "satisfied", otherwise "happy".
		if ((flags_L & (kHappy | kSatisfied)) != 0) {
			part_D.addCheckboxParagraph("No established discrepancy", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, "There is no discrepancy between the main-character\u2019s habitual life and the first plot point: The positive event does not really constitute a turn in the protagonist\u2019s life, as she\u2019s already been " + ((flags_L & kSatisfied) != 0 ? "satisfied" : "happy") + " before. Had her life been unsatisfied before, had she been unsuccessful, un-liked and unloved, the plot point\u2019s effect would have been much more severe."); //$NON-NLS-1$
		}
		addCommonTurningPoint1WantNeedFemale(part_D);
		part_D.endParagraph();

		part_D.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.WANT_AND_NEED);
		part_D.addOption(new Option("correspond with") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchPositiveFemale(flags_L);
			}
		});
		part_D.addOption(new Option("contradict") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictPositiveFemale(flags_L);
			}
		});
		part_D.addText(" each other."); //$NON-NLS-1$
	}

	private void addCommonSecondAct(GuidancePart part_D, final int flags_L) {
		part_D.addStationInteraction("this part", 3); //$NON-NLS-1$
	}

	/**
	 * Second-act part for a descending course. It adds only the station interaction and leads to
	 * the midpoint for the same course.
	 */
	private GuidancePart createSecondActNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 4);
		addCommonSecondAct(part_D, flags_L);
		part_D.setNextPart(createStation7NegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createSecondActPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 4);
		addCommonSecondAct(part_D, flags_L);
		part_D.setNextPart(createStation7PositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createSecondActNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 4);
		addCommonSecondAct(part_D, flags_L);
		part_D.setNextPart(createStation7NegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createSecondActPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 4);
		addCommonSecondAct(part_D, flags_L);
		part_D.setNextPart(createStation7PositiveFemale(flags_L));

		return part_D;
	}

	/**
	 * Shared midpoint question on property 26. The caller supplies the options, so value mapping
	 * and routing stay with the descending-course builders.
	 */
	private void addMidPointChoiceNegative(GuidancePart part_D, Option[] options_D) {
		part_D.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, "The midpoint may represent a turning-point within the storyline. However, it may also be just a break before things get even worse for the main character."); //$NON-NLS-1$
		part_D.endParagraph();

		part_D.addText("\n\nThe <b>midpoint</b> is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
		for (Option option_D : options_D) {
			part_D.addOption(option_D);
		}
		part_D.addText(" for the storyline. "); //$NON-NLS-1$
	}

	/**
	 * Ascending-course twin of addMidPointChoiceNegative. The caller supplies the options and
	 * their value overrides.
	 */
	private void addMidPointChoicePositive(GuidancePart part_D, Option[] options_D) {
		part_D.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, "The midpoint may represent a turning-point within the storyline. However, it may also be just a break before she continues to fly high."); //$NON-NLS-1$
		part_D.endParagraph();

		part_D.addText("\n\nThe <b>midpoint</b> is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
		for (Option option_D : options_D) {
			part_D.addOption(option_D);
		}
		part_D.addText(" for the storyline. "); //$NON-NLS-1$
	}

	private void addCommonMidPoint(GuidancePart part_D) {
		part_D.addStationInteraction("this part", 6); //$NON-NLS-1$
	}

	private GuidancePart createStation7NegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		// In a descending course the first option keeps the default value mapping of Option. "no
		// turning-point" is written as value 2 but is also shown as selected when the stored value
		// is 1 or 2, so both stored values lead to the continued branch. "non-existent" writes 3
		// and adds 0x200, which later suppresses the midpoint outline.
		addMidPointChoiceNegative(part_D, new Option[] {
		new Option("the preliminary low point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeToPositiveMale(flags_L);
				}
			}, new Option("no turning-point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeContinuedMale(flags_L);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 2;
				}

				@Override
				public boolean isOptionValue(int property_L, OptionPropertyInfo propertyInfo_D, int optionValue_L) {
					// A stored value of 1 or 2 both count as "no turning-point" here. Changing
					// this set changes which option appears selected for an existing answer, not
					// only which value a new click writes.
					return property_L == 1 || property_L == 2;
				}

			}, new Option("non-existent") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeContinuedMale(flags_L | kNoMidpoint);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 3;
				}
			}

		});

		return part_D;
	}

	private GuidancePart createStation7PositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		// Mirror of the descending case: "the preliminary high point" writes 1, "no turning-point"
		// writes 2 and also matches a stored 0, and "non-existent" writes 3 and adds 0x200.
		addMidPointChoicePositive(part_D, new Option[] {
		new Option("the preliminary high point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveToNegativeMale(flags_L);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 1;
				}
			}, new Option("no turning-point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveContinuedMale(flags_L);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 2;
				}

				@Override
				public boolean isOptionValue(int property_L, OptionPropertyInfo propertyInfo_D, int optionValue_L) {
					// Stored values 0 and 2 both select "no turning-point" in an ascending course.
					// This is the counterpart of the 1-or-2 rule in the descending builders.
					return property_L == 0 || property_L == 2;
				}

			}, new Option("non-existent") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveContinuedMale(flags_L | kNoMidpoint);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 3;
				}
			}

		});

		return part_D;
	}

	private GuidancePart createStation7NegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		// Same option values and matching rules as createStation7NegativeMale, with female wording
		// further down.
		addMidPointChoiceNegative(part_D, new Option[] {
		new Option("the preliminary low point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeToPositiveFemale(flags_L);
				}
			}, new Option("no turning-point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeContinuedFemale(flags_L);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 2;
				}

				@Override
				public boolean isOptionValue(int property_L, OptionPropertyInfo propertyInfo_D, int optionValue_L) {
					return property_L == 1 || property_L == 2;
				}

			}, new Option("non-existent") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7NegativeContinuedFemale(flags_L | kNoMidpoint);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 3;
				}
			}

		});

		return part_D;
	}

	private GuidancePart createStation7PositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		// Same option values and matching rules as createStation7PositiveMale, with female wording
		// further down.
		addMidPointChoicePositive(part_D, new Option[] {
		new Option("the preliminary high point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveToNegativeFemale(flags_L);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 1;
				}
			}, new Option("no turning-point") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveContinuedFemale(flags_L);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 2;
				}

				@Override
				public boolean isOptionValue(int property_L, OptionPropertyInfo propertyInfo_D, int optionValue_L) {
					return property_L == 0 || property_L == 2;
				}

			}, new Option("non-existent") { //$NON-NLS-1$
				@Override
				public GuidancePart createNextPart() {
					return createStation7PositiveContinuedFemale(flags_L | kNoMidpoint);
				}

				@Override
				public int getOptionValue(OptionPropertyInfo propertyInfo_D, int value_L) {
					return 3;
				}
			}

		});

		return part_D;
	}

	/**
	 * The outline pairs index 3 with the label "Midpoint". After an upward turn the course
	 * continues as ascending into station 8.
	 */
	private GuidancePart createStation7NegativeToPositiveMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(part_D, 3, "Midpoint"); //$NON-NLS-1$
		part_D.addText("\nIt initiates a turn for the better for the protagonist."); //$NON-NLS-1$
		addCommonMidPoint(part_D);

		part_D.setNextPart(createStation8NegativeToPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation7PositiveContinuedMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		// With 0x200 set the outline and the follow-up sentence are skipped, but the
		// continuous-positive-course checkbox is still added.
		if ((flags_L & kNoMidpoint) == 0) {
			addTurningPointOutline(part_D, 3, "Midpoint"); //$NON-NLS-1$
			part_D.addText("\nAfterwards everything will continue as positive as before for the main character."); //$NON-NLS-1$
		}
		part_D.addCheckboxParagraph("Continuous positive course", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, "When the storyline continues in a positive course there\u2019s the danger that the conflict, the antagonist and the obstacles are seen as too weak as it\u2019s too easy for the protagonist to advance."); //$NON-NLS-1$
		addCommonMidPoint(part_D);

		part_D.setNextPart(createStation8PositiveContinuedMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation7NegativeContinuedMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		// With 0x200 set only the outline and the follow-up sentence are skipped; the rest of the
		// part is unchanged.
		if ((flags_L & kNoMidpoint) == 0) {
			addTurningPointOutline(part_D, 3, "Midpoint"); //$NON-NLS-1$
			part_D.addText("\nAfterwards the negative vortex will pull the protagonist further down."); //$NON-NLS-1$
		}
		addCommonMidPoint(part_D);

		part_D.setNextPart(createStation8NegativeContinuedMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation7PositiveToNegativeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(part_D, 3, "Midpoint"); //$NON-NLS-1$
		part_D.addText("\nIt initiates a turn for the worse for the protagonist."); //$NON-NLS-1$
		addCommonMidPoint(part_D);

		part_D.setNextPart(createStation8PositiveToNegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation7NegativeToPositiveFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(part_D, 3, "Midpoint"); //$NON-NLS-1$
		part_D.addText("\nIt initiates a turn for the better for the protagonist."); //$NON-NLS-1$
		addCommonMidPoint(part_D);

		part_D.setNextPart(createStation8NegativeToPositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation7PositiveContinuedFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		// Female twin of the 0x200 rule: outline and sentence only for an existing midpoint,
		// checkbox always.
		if ((flags_L & kNoMidpoint) == 0) {
			addTurningPointOutline(part_D, 3, "Midpoint"); //$NON-NLS-1$
			part_D.addText("\nAfterwards everything will continue as positive as before for the main character."); //$NON-NLS-1$
		}
		part_D.addCheckboxParagraph("Continuous positive course", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, "When the storyline continues in a positive course there\u2019s the danger that the conflict, the antagonist and the obstacles are seen as too weak as it\u2019s too easy for the protagonist to advance."); //$NON-NLS-1$
		addCommonMidPoint(part_D);

		part_D.setNextPart(createStation8PositiveContinuedFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation7NegativeContinuedFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		// Female twin of the 0x200 rule for a course that stays negative.
		if ((flags_L & kNoMidpoint) == 0) {
			addTurningPointOutline(part_D, 3, "Midpoint"); //$NON-NLS-1$
			part_D.addText("\nAfterwards the negative vortex will pull the protagonist further down."); //$NON-NLS-1$
		}
		addCommonMidPoint(part_D);

		part_D.setNextPart(createStation8NegativeContinuedFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation7PositiveToNegativeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(part_D, 3, "Midpoint"); //$NON-NLS-1$
		part_D.addText("\nIt initiates a turn for the worse for the protagonist."); //$NON-NLS-1$
		addCommonMidPoint(part_D);

		part_D.setNextPart(createStation8PositiveToNegativeFemale(flags_L));

		return part_D;
	}

	/**
	 * After a midpoint that turned upward, the course is ascending, so station 9 uses the
	 * high-point variant.
	 */
	private GuidancePart createStation8NegativeToPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 7);

		part_D.setNextPart(createStation9PositiveToNegativeMale(flags_L));

		return part_D;
	}

	/**
	 * A course that stayed positive also continues into the high-point variant of station 9.
	 */
	private GuidancePart createStation8PositiveContinuedMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 7);

		part_D.setNextPart(createStation9PositiveToNegativeMale(flags_L));

		return part_D;
	}

	/**
	 * After a midpoint that turned downward, the course is descending, so station 9 uses the
	 * low-point variant.
	 */
	private GuidancePart createStation8PositiveToNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 7);

		part_D.setNextPart(createStation9NegativeToPositiveMale(flags_L));

		return part_D;
	}

	/**
	 * A course that stayed negative also continues into the low-point variant of station 9.
	 */
	private GuidancePart createStation8NegativeContinuedMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 7);

		part_D.setNextPart(createStation9NegativeToPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation8NegativeToPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 7);

		part_D.setNextPart(createStation9PositiveToNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation8PositiveContinuedFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 7);

		part_D.setNextPart(createStation9PositiveToNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation8PositiveToNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 7);

		part_D.setNextPart(createStation9NegativeToPositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation8NegativeContinuedFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 7);

		part_D.setNextPart(createStation9NegativeToPositiveFemale(flags_L));

		return part_D;
	}

	/**
	 * Asks property 175 at a new low point. Both options build their station-10 parts on the spot
	 * when the option's part is created.
	 */
	private void addFollowsWantNeedNegativeToPositiveMale(GuidancePart part_D, final int flags_L) {
		part_D.endParagraph();

		part_D.addText("\nThe protagonist"); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		part_D.addOption(new Option("continues following his Want") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart_D = new GuidancePart(fGuidancePanel, 8);
				// Both station-10 branches are built right here, before the twist question is
				// answered. Inside this option the "want" path keeps flags_L unchanged.
				addTurningPointTwoChoiceNegative(subPart_D, createStation10PositiveMale(flags_L, false), createStation10NegativeMale(flags_L, false));

				return subPart_D;
			}
		});
		part_D.addOption(new Option("now follows his Need") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart_D = new GuidancePart(fGuidancePanel, 8);

				addCommonFollowsNeedMale(subPart_D);
				// Choosing the need adds 0x40 to both branches. Later, if the protagonist is
				// unable to learn, addIncapableWarningsMale shows the "Realizing the Need"
				// checkbox.
				addTurningPointTwoChoiceNegative(subPart_D, createStation10PositiveMale(flags_L | kFollowsNeed, false), createStation10NegativeMale(flags_L | kFollowsNeed, false));

				return subPart_D;
			}
		});
		part_D.addText(" ."); //$NON-NLS-1$
	}

	private void addFollowsWantNeedPositiveToNegativeMale(GuidancePart part_D, final int flags_L) {
		part_D.endParagraph();

		part_D.addText("\nThe protagonist"); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		part_D.addOption(new Option("continues following his Want") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart_D = new GuidancePart(fGuidancePanel, 8);
				// Course turning downward: a twist at the new high point leads to the negative
				// station 10, and no twist keeps the positive one.
				addTurningPointTwoChoicePositive(subPart_D, createStation10NegativeMale(flags_L, false), createStation10PositiveMale(flags_L, false));

				return subPart_D;
			}
		});
		part_D.addOption(new Option("now follows his Need") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart_D = new GuidancePart(fGuidancePanel, 8);

				addCommonFollowsNeedMale(subPart_D);
				// Same as the want option above, but 0x40 is added so later parts know the need
				// was chosen.
				addTurningPointTwoChoicePositive(subPart_D, createStation10NegativeMale(flags_L | kFollowsNeed, false), createStation10PositiveMale(flags_L | kFollowsNeed, false));

				return subPart_D;
			}
		});
		part_D.addText(" ."); //$NON-NLS-1$
	}

	/**
	 * Female twin of addFollowsWantNeedNegativeToPositiveMale; the need option adds 0x40 in the
	 * same way.
	 */
	private void addFollowsWantNeedNegativeToPositiveFemale(GuidancePart part_D, final int flags_L) {
		part_D.endParagraph();

		part_D.addText("\nThe protagonist"); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		part_D.addOption(new Option("continues following her Want") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart_D = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoiceNegative(subPart_D, createStation10PositiveFemale(flags_L, false), createStation10NegativeFemale(flags_L, false));

				return subPart_D;
			}
		});
		part_D.addOption(new Option("now follows her Need") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart_D = new GuidancePart(fGuidancePanel, 8);

				addCommonFollowsNeedFemale(subPart_D);
				addTurningPointTwoChoiceNegative(subPart_D, createStation10PositiveFemale(flags_L | kFollowsNeed, false), createStation10NegativeFemale(flags_L | kFollowsNeed, false));

				return subPart_D;
			}
		});
		part_D.addText(" ."); //$NON-NLS-1$
	}

	/**
	 * Female twin of addFollowsWantNeedPositiveToNegativeMale; the need option adds 0x40 in the
	 * same way.
	 */
	private void addFollowsWantNeedPositiveToNegativeFemale(GuidancePart part_D, final int flags_L) {
		part_D.endParagraph();

		part_D.addText("\nThe protagonist"); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		part_D.addOption(new Option("continues following her Want") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart_D = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoicePositive(subPart_D, createStation10NegativeFemale(flags_L, false), createStation10PositiveFemale(flags_L, false));

				return subPart_D;
			}
		});
		part_D.addOption(new Option("now follows her Need") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				GuidancePart subPart_D = new GuidancePart(fGuidancePanel, 8);

				addCommonFollowsNeedFemale(subPart_D);
				addTurningPointTwoChoicePositive(subPart_D, createStation10NegativeFemale(flags_L | kFollowsNeed, false), createStation10PositiveFemale(flags_L | kFollowsNeed, false));

				return subPart_D;
			}
		});
		part_D.addText(" ."); //$NON-NLS-1$
	}

	private void addNewWantField(GuidancePart part_D) {
		addNewWantField(part_D, "The <b>new want</b> of the main character is:"); //$NON-NLS-1$
	}

	/**
	 * Shown only after the protagonist chooses the need; it adds the field for the new want.
	 */
	private void addCommonFollowsNeedMale(GuidancePart part_D) {
		part_D.addParagraph("New Want", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED, "The protagonist senses that his credo was based on a wrong presumption, that he had wrongly defined his goal, that he needs to revise his innermost believes. He realigns: His former Want starts to lose its importance or reveals itself as meander. A new Want slowly develops within him, which corresponds to his Need."); //$NON-NLS-1$
		addNewWantField(part_D);
	}

	private void addCommonFollowsNeedFemale(GuidancePart part_D) {
		part_D.addParagraph("New Want", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED, "The protagonist senses that her credo was based on a wrong presumption, that she had wrongly defined her goal, that she needs to revise her innermost believes. She realigns: Her former Want starts to lose its importance or reveals itself as meander. A new Want slowly develops within her, which corresponds to her Need."); //$NON-NLS-1$
		addNewWantField(part_D);
	}

	/**
	 * The outline pairs index 5 with fPlotPointName + " 2".
	 */
	private void addCommonTurningPointTwo(GuidancePart part_D) {
		addTurningPointOutline(part_D, 5, fPlotPointName + " 2"); //$NON-NLS-1$
	}

	/**
	 * Offers the choice on plot point 2 when it is a new low point. "a twist" leads to
	 * turningPart_D and "no twist" leads to noTurningPart_D. Both parts are passed in already
	 * built, so the whole subtree below them exists before the user answers. Each Option returns
	 * the same instance every time it is asked.
	 */
	private void addTurningPointTwoChoiceNegative(GuidancePart part_D, final GuidancePart turningPart_D, final GuidancePart noTurningPart_D) {
		addCommonTurningPointTwo(part_D);

		part_D.addText("\n\n<b>" + fPlotPointName + " 2</b> is a new low point within the storyline. It leads to "); //$NON-NLS-1$

		part_D.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
		part_D.addOption(new Option("a twist") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return turningPart_D;
			}
		});
		part_D.addOption(new Option("no twist") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return noTurningPart_D;
			}
		});

		part_D.addText(" within the plot."); //$NON-NLS-1$
	}

	/**
	 * High-point counterpart of addTurningPointTwoChoiceNegative. The options are listed "no
	 * twist" first, the reverse of the low-point variant. The label still decides the target: "a
	 * twist" returns turningPart_D and "no twist" returns noTurningPart_D.
	 */
	private void addTurningPointTwoChoicePositive(GuidancePart part_D, final GuidancePart turningPart_D, final GuidancePart noTurningPart_D) {
		addCommonTurningPointTwo(part_D);

		part_D.addText("\n\n<b>" + fPlotPointName + " 2</b> is a new high point within the storyline. It leads to "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
		part_D.addOption(new Option("no twist") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return noTurningPart_D;
			}
		});
		part_D.addOption(new Option("a twist") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return turningPart_D;
			}
		});

		part_D.addText(" within the plot."); //$NON-NLS-1$
	}

	/**
	 * Reached when the course after the midpoint is descending. Plot point 2 is offered as a new
	 * low point whose twist turns the story upward.
	 */
	private GuidancePart createStation9NegativeToPositiveMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 8);

		// With 0x20 set, want and need already correspond, so the want-or-need question is skipped
		// and plot point 2 is asked directly with unchanged flags.
		if ((flags_L & kWantNeedMatch) == 0) {
			addFollowsWantNeedNegativeToPositiveMale(part_D, flags_L);
		} else {
			addTurningPointTwoChoiceNegative(part_D, createStation10PositiveMale(flags_L, false), createStation10NegativeMale(flags_L, false));
		}

		return part_D;
	}

	/**
	 * Reached when the course after the midpoint is ascending, whether it turned up or stayed up.
	 * Plot point 2 is then offered as a new high point whose twist turns the story downward.
	 */
	private GuidancePart createStation9PositiveToNegativeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 8);

		// Same 0x20 rule as the low-point variant: a matching want and need skip straight to the
		// plot-point-2 choice.
		if ((flags_L & kWantNeedMatch) == 0) {
			addFollowsWantNeedPositiveToNegativeMale(part_D, flags_L);
		} else {
			addTurningPointTwoChoicePositive(part_D, createStation10NegativeMale(flags_L, false), createStation10PositiveMale(flags_L, false));
		}

		return part_D;
	}

	private GuidancePart createStation9NegativeToPositiveFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 8);

		// Female twin of the 0x20 rule in createStation9NegativeToPositiveMale.
		if ((flags_L & kWantNeedMatch) == 0) {
			addFollowsWantNeedNegativeToPositiveFemale(part_D, flags_L);
		} else {
			addTurningPointTwoChoiceNegative(part_D, createStation10PositiveFemale(flags_L, false), createStation10NegativeFemale(flags_L, false));
		}

		return part_D;
	}

	private GuidancePart createStation9PositiveToNegativeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 8);

		// Female twin of the 0x20 rule in createStation9PositiveToNegativeMale.
		if ((flags_L & kWantNeedMatch) == 0) {
			addFollowsWantNeedPositiveToNegativeFemale(part_D, flags_L);
		} else {
			addTurningPointTwoChoicePositive(part_D, createStation10NegativeFemale(flags_L, false), createStation10PositiveFemale(flags_L, false));
		}

		return part_D;
	}

	private void addStation10Heading(GuidancePart part_D, final int flags_L) {
		part_D.addStationInteraction("this part", 8); //$NON-NLS-1$
	}

	/**
	 * Station-10 parts add only the station heading and chain to the climax question for the same
	 * course direction.
	 */
	private GuidancePart createStation10PositiveMale(final int flags_L, final boolean abortAll_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 9);

		addStation10Heading(part_D, flags_L);
		part_D.setNextPart(createStation11PositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation10NegativeMale(final int flags_L, final boolean abortAll_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 9);

		addStation10Heading(part_D, flags_L);
		part_D.setNextPart(createStation11NegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation10PositiveFemale(final int flags_L, final boolean abortAll_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 9);

		addStation10Heading(part_D, flags_L);
		part_D.setNextPart(createStation11PositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation10NegativeFemale(final int flags_L, final boolean abortAll_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 9);

		addStation10Heading(part_D, flags_L);
		part_D.setNextPart(createStation11NegativeFemale(flags_L));

		return part_D;
	}

	private void addClimaxChoiceText(GuidancePart part_D) {
		part_D.addCheckboxParagraph("Climax", PropertyIDs.GUIDANCE_PART_KLIMAX_INFO, "The final tension of the story culminates in the climax. It can either confirm or turn the result of the second " + fPlotPointName + ". Therefore the climax constitutes the moment when the outcome of the storyline will be decided."); //$NON-NLS-1$
	}

	/**
	 * Asks property 27. The caller adds the closing text after this, so the sentence ends with the
	 * caller's wording.
	 */
	private void addClimaxChoice(GuidancePart part_L, Option[] options_D) {
		addClimaxChoiceText(part_L);

		part_L.endParagraph();
		part_L.addText("\n\nThe <b>climax</b> "); //$NON-NLS-1$
		part_L.insertChoice(PropertyIDs.KLIMAX_DIRECTION);
		for (Option option_D : options_D) {
			part_L.addOption(option_D);
		}
	}

	/**
	 * Climax choice for a descending course at station 11. Only "leads to the high point" reverses
	 * the outcome. "leads to the low point" and "is no change" both confirm plot point 2 through
	 * the same continued builder.
	 */
	private GuidancePart createStation11NegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addClimaxChoice(part_D, new Option[] {
				new Option("leads to the high point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeToPositiveMale(flags_L);
					}
				},
				new Option("leads to the low point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedMale(flags_L);
					}
				},
				new Option("is no change") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedMale(flags_L);
					}
				},
				new Option("is non-existent") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						// "is non-existent" takes the continued route and adds 0x400, which skips
						// the climax outline in that builder.
						return createStation11NegativeContinuedMale(flags_L | kNoClimax);
					}
				} }
		);
		part_D.addText(" for the protagonist."); //$NON-NLS-1$

		return part_D;
	}

	/**
	 * Climax choice for an ascending course. "leads to the low point" is the only reversal; the
	 * high point and "no change" both confirm.
	 */
	private GuidancePart createStation11PositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addClimaxChoice(part_D, new Option[] {
				new Option("leads to the high point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedMale(flags_L);
					}
				},
				new Option("leads to the low point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveToNegativeMale(flags_L);
					}
				},
				new Option("is no change") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedMale(flags_L);
					}
				},
				new Option("is non-existent") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						// As in the descending case, 0x400 marks a non-existent climax so its
						// outline is left out.
						return createStation11PositiveContinuedMale(flags_L | kNoClimax);
					}
				} }
		);
		part_D.addText(" for the protagonist."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createStation11NegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addClimaxChoice(part_D, new Option[] {
				new Option("leads to the high point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeToPositiveFemale(flags_L);
					}
				},
				new Option("leads to the low point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedFemale(flags_L);
					}
				},
				new Option("is no change") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedFemale(flags_L);
					}
				},
				new Option("is non-existent") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11NegativeContinuedFemale(flags_L | kNoClimax);
					}
				} }
		);
		part_D.addText(" for the protagonist."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createStation11PositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addClimaxChoice(part_D, new Option[] {
				new Option("leads to the high point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedFemale(flags_L);
					}
				},
				new Option("leads to the low point") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveToNegativeFemale(flags_L);
					}
				},
				new Option("is no change") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedFemale(flags_L);
					}
				},
				new Option("is non-existent") { //$NON-NLS-1$
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinuedFemale(flags_L | kNoClimax);
					}
				} }
		);
		part_D.addText(" for the protagonist."); //$NON-NLS-1$

		return part_D;
	}

	/**
	 * This sentence is added before any endParagraph, so it continues the paragraph the previous
	 * part left open.
	 */
	private void addPlotPointTwoReversed(GuidancePart part_D) {
		part_D.addText(" The second plot point\u2019s result is turned around by the climax."); //$NON-NLS-1$
	}

	/**
	 * Closes the open paragraph first so the peripetia heading starts a new paragraph.
	 */
	private void addPlotPointTwoPeripetiePositive(GuidancePart part_D, int flags_L) {
		part_D.endParagraph();

		part_D.addParagraph("Reversal into Fortune / Peripetia", PropertyIDs.GUIDANCE_PART_PERIPETIE, "The events flip over, the protagonist is on an emotional roller coaster. Through the climax the plot is suddenly reversed into its opposite: Just a moment ago everything seemed lost, suddenly it\u2019s more than fine."); //$NON-NLS-1$
	}

	private void addPlotPointTwoPeripetieNegative(GuidancePart part_D, int flags_L) {
		part_D.endParagraph();

		part_D.addParagraph("Reversal into Doom / Peripetia", PropertyIDs.GUIDANCE_PART_PERIPETIE, "The events flip over, the protagonist is on an emotional roller coaster. Through the climax the plot is suddenly reversed into its opposite: Just a moment ago everything was going fine, suddenly all is lost."); //$NON-NLS-1$
	}

	private void addPlotPointTwoConfirmed(GuidancePart part_D) {
		part_D.addText(" The second plot point is confirmed by the climax."); //$NON-NLS-1$
	}

	private GuidancePart createStation11NegativeToPositiveMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part_D);

		// The reversal sentence is added even when 0x400 is set; the flag only suppresses the
		// climax outline, which pairs index 6 with the label "Climax".
		if ((flags_L & kNoClimax) == 0) {
			addTurningPointOutline(part_D, 6, "Climax"); //$NON-NLS-1$
		}

		addPlotPointTwoPeripetiePositive(part_D, flags_L);

		// Both learning outcomes are built eagerly and handed to the choice. The capable branch
		// later asks about the quality of the positive ending, and the incapable branch goes
		// straight on to station 12.
		addStation11LearningChoiceMale(part_D, createStation11CapableNegativeToPositiveMale(flags_L), createStation11IncapableNegativeToPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11NegativeToPositiveFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part_D);

		if ((flags_L & kNoClimax) == 0) {
			addTurningPointOutline(part_D, 6, "Climax"); //$NON-NLS-1$
		}

		addPlotPointTwoPeripetiePositive(part_D, flags_L);

		addStation11LearningChoiceFemale(part_D, createStation11CapableNegativeToPositiveFemale(flags_L), createStation11IncapableNegativeToPositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11NegativeContinuedMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part_D);

		// A confirmed negative outcome follows the same 0x400 rule: the sentence is always added,
		// the outline only when the climax exists.
		if ((flags_L & kNoClimax) == 0) {
			addTurningPointOutline(part_D, 6, "Climax"); //$NON-NLS-1$
		}

		addStation11LearningChoiceMale(part_D, createStation11CapableContinuedNegativeMale(flags_L), createStation11IncapableContinuedNegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11NegativeContinuedFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part_D);

		if ((flags_L & kNoClimax) == 0) {
			addTurningPointOutline(part_D, 6, "Climax"); //$NON-NLS-1$
		}

		addStation11LearningChoiceFemale(part_D, createStation11CapableContinuedNegativeFemale(flags_L), createStation11IncapableContinuedNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11PositiveToNegativeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part_D);

		if ((flags_L & kNoClimax) == 0) {
			addTurningPointOutline(part_D, 6, "Climax"); //$NON-NLS-1$
		}

		addPlotPointTwoPeripetieNegative(part_D, flags_L);

		// A downward reversal uses the negative incapable text, in which failure to self-reflect
		// often ends in the protagonist's death, rather than the marred-happy-end text.
		addStation11LearningChoiceMale(part_D, createStation11CapablePositiveToNegativeMale(flags_L), createStation11IncapablePositiveToNegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11PositiveToNegativeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part_D);

		if ((flags_L & kNoClimax) == 0) {
			addTurningPointOutline(part_D, 6, "Climax"); //$NON-NLS-1$
		}

		addPlotPointTwoPeripetieNegative(part_D, flags_L);

		addStation11LearningChoiceFemale(part_D, createStation11CapablePositiveToNegativeFemale(flags_L), createStation11IncapablePositiveToNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11PositiveContinuedMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part_D);

		if ((flags_L & kNoClimax) == 0) {
			addTurningPointOutline(part_D, 6, "Climax"); //$NON-NLS-1$
		}

		// A confirmed positive outcome pairs with the incapable-positive text and, for a capable
		// protagonist, with the ending-quality question.
		addStation11LearningChoiceMale(part_D, createStation11CapableContinuedPositiveMale(flags_L), createStation11IncapableContinuedPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11PositiveContinuedFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part_D);

		if ((flags_L & kNoClimax) == 0) {
			addTurningPointOutline(part_D, 6, "Climax"); //$NON-NLS-1$
		}

		addStation11LearningChoiceFemale(part_D, createStation11CapableContinuedPositiveFemale(flags_L), createStation11IncapableContinuedPositiveFemale(flags_L));

		return part_D;
	}

	/**
	 * Asks property 23, whether the protagonist can learn. endParagraph closes the climax or
	 * peripetia paragraph before this sentence starts. Both targets are supplied already built by
	 * the caller.
	 */
	private void addStation11LearningChoiceMale(GuidancePart part_D, final GuidancePart capablePart_D, final GuidancePart incapablePart_D) {
		part_D.endParagraph();
		part_D.addText("\n\nThe protagonist is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.MAIN_CHARACTER_LEARNS);
		part_D.addOption(new Option("able") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return capablePart_D;
			}
		});
		part_D.addOption(new Option("unable") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return incapablePart_D;
			}
		});

		part_D.addText(" to learn from his experience."); //$NON-NLS-1$
	}

	private void addStation11LearningChoiceFemale(GuidancePart part_D, final GuidancePart capablePart_D, final GuidancePart incapablePart_D) {
		part_D.endParagraph();
		part_D.addText("\n\nThe protagonist is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.MAIN_CHARACTER_LEARNS);
		part_D.addOption(new Option("able") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return capablePart_D;
			}
		});
		part_D.addOption(new Option("unable") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return incapablePart_D;
			}
		});

		part_D.addText(" to learn from her experience."); //$NON-NLS-1$
	}

	private void addCommonCapableMale(GuidancePart part_D) {
		part_D.addParagraph("Self-awareness ability", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN, "The protagonist is shaken by the harshness of his ordeal. He\u2019s at the peak of his awareness and perception. The audience can see that he\u2019s going through a substantial thought process. At this moment the protagonist experiences a fundamental revelation about life as well as himself: now he knows what his real need is and he\u2019s able to stand by it. He faces his true self, even if his true self is vulnerable and not without faults. He tears down the mask he\u2019s been living with. This doesn\u2019t happen passively or lightly. On the contrary \u2013 it is the most difficult and courageous act the protagonist has performed throughout the entire story because he has faced his own "); //$NON-NLS-1$
		part_D.addLink("shadow", "archetypes-mythic-elements/#Shadow"); //$NON-NLS-1$
		part_D.addText(". At the moment of the protagonist\u2019s self-awareness the antagonist might also experience some form of self-realisation: the former opponents mutually reach a point of understanding and regret their mistakes. Both have learned from their mistakes as well as from each other \u2013 each in his own ways; each with his own consequences."); //$NON-NLS-1$
	}

	private void addCommonCapableFemale(GuidancePart part_D) {
		part_D.addParagraph("Self-awareness ability", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN, "The protagonist is shaken by the harshness of her ordeal. She\u2019s at the peak of her awareness and perception. The audience can see that she\u2019s going through a substantial thought process. At this moment the protagonist experiences a fundamental revelation about life as well as herself: now she knows what her real need is and she\u2019s able to stand by it. She faces her true self, even if her true self is vulnerable and not without faults. She tears down the mask she\u2019s been living with. This doesn\u2019t happen passively or lightly. On the contrary \u2013 it is the most difficult and courageous act the protagonist has performed throughout the entire story because she has faced her own "); //$NON-NLS-1$
		part_D.addLink("shadow", "archetypes-mythic-elements/#Shadow"); //$NON-NLS-1$
		part_D.addText(". At the moment of the protagonist\u2019s self-awareness the antagonist might also experience some form of self-realisation: the former opponents mutually reach a point of understanding and regret their mistakes. Both have learned from their mistakes as well as from each other \u2013 each in her own ways; each with her own consequences."); //$NON-NLS-1$
	}

	private void addHappyEndPerfectMale(GuidancePart part_D, int flags_L) {
		// With 0x20 set, want and need matched from the start, so the perfect ending fulfils both
		// together. Without it, the need was chosen over the old want and both still come true.
		if ((flags_L & kWantNeedMatch) != 0) {
			part_D.addParagraph("Full scale positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist\u2019s dream came true: along with his \u2018want\u2019 his \u2018need\u2019 has been fulfilled. His material reward \u2013 e.g. prosperity for his family, the prevention of a catastrophe, the passing of a test / exam \u2013 also has an immaterial value for him: freedom, respect, justice, wisdom, certainty or finding love."); //$NON-NLS-1$
		} else {
			part_D.addParagraph("Full scale positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist prioritized his \u2018need\u2019 \u2013 for the price of sacrificing his former \u2018want\u2019. This means that he has chosen an emotional value over a material value. But against all expectations both are fulfilled: not only his new \u2018want\u2019 based on his need. But also - as a bonus - his old \u2018want\u2019. It is a positive irony of fate: He\u2019s rewarded twice: materially with wealth, a victory or career advancement - and immaterially with freedom, recognition, justice, wisdom, certainty or love."); //$NON-NLS-1$
		}
	}

	private void addHappyEndImperfectMale(GuidancePart part_G, int flags_L) {
		// Same 0x20 split for the clouded ending: with matching want and need only the need is
		// fulfilled; otherwise the new want replaced the old one.
		if ((flags_L & kWantNeedMatch) != 0) {
			part_G.addParagraph("Clouded positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist\u2019s need has been fulfilled yet his want hasn\u2019t. But now he\u2019s able to let it go. Even though he didn\u2019t reach his goal his experience has led to the fulfilment of his deepest desire: his need for freedom, self-esteem, justice, wisdom, certainty or love. Even though there hasn\u2019t been an all-encompassing positive ending it may still be emotionally satisfying."); //$NON-NLS-1$
		} else {
			part_G.addParagraph("Clouded positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist chose his new \u2018want\u2019, which corresponds to his need, and sacrificed his old \u2018want\u2019. But the loss is kept within bounds as the old \u2018want\u2019 doesn\u2019t carry the same meaning anymore as it did at the outset. He received something far more precious that he\u2019s now able to value and protect because of his experience: freedom, self-esteem, justice, wisdom, certainty or love. Even though there hasn\u2019t been an all-encompassing posiive ending it may still be emotionally satisfying."); //$NON-NLS-1$
		}
	}

	private void addHappyEndPerfectFemale(GuidancePart part_D, int flags_L) {
		// Female twin of the 0x20 split in addHappyEndPerfectMale.
		if ((flags_L & kWantNeedMatch) != 0) {
			part_D.addParagraph("Full scale positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist\u2019s dream came true: along with her \u2018want\u2019 her \u2018need\u2019 has been fulfilled. Her material reward \u2013 e.g. prosperity for her family, the prevention of a catastrophe, the passing of a test / exam \u2013 also has an immaterial value for her: freedom, respect, justice, wisdom, certainty or finding love."); //$NON-NLS-1$
		} else {
			part_D.addParagraph("Full scale positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist prioritized her \u2018need\u2019 \u2013 for the price of sacrificing her former \u2018want\u2019. This means that she has chosen an emotional value over a material value. But against all expectations both are fulfilled: not only her new \u2018want\u2019 based on her need. But also - as a bonus - her old \u2018want\u2019. It is a positive irony of fate: She\u2019s rewarded twice: materially with wealth, a victory or career advancement - and immaterially with freedom, recognition, justice, wisdom, certainty or love."); //$NON-NLS-1$
		}
	}

	private void addHappyEndImperfectFemale(GuidancePart part_D, int flags_L) {
		// Female twin of the 0x20 split in addHappyEndImperfectMale.
		if ((flags_L & kWantNeedMatch) != 0) {
			part_D.addParagraph("Clouded positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist\u2019s need has been fulfilled yet her want hasn\u2019t. But now she\u2019s able to let it go. Even though she didn\u2019t reach her goal her experience has led to the fulfilment of her deepest desire: her need for freedom, self-esteem, justice, wisdom, certainty or love. Even though there hasn\u2019t been an all-encompassing positive ending it may still be emotionally satisfying."); //$NON-NLS-1$
		} else {
			part_D.addParagraph("Clouded positive ending", PropertyIDs.GUIDANCE_PART_HAPPY_END, "The protagonist chose her new \u2018want\u2019, which corresponds to her need, and sacrificed her old \u2018want\u2019. But the loss is kept within bounds as the old \u2018want\u2019 doesn\u2019t carry the same meaning anymore as it did at the outset. She received something far more precious that she\u2019s now able to value and protect because of her experience: freedom, self-esteem, justice, wisdom, certainty or love. Even though there hasn\u2019t been an all-encompassing positive ending it may still be emotionally satisfying."); //$NON-NLS-1$
		}
	}

	private void addIncapableWarningsMale(GuidancePart part_D, final int flags_L) {
		// The checkbox appears only if the protagonist chose to follow the need (0x40) but is then
		// answered as unable to learn.
		if ((flags_L & kFollowsNeed) != 0) {
			part_D.addCheckboxParagraph("Realizing the Need", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE, "If the protagonist is able to realise his true Need, it also means that he\u2019s able to learn from his experience."); //$NON-NLS-1$
		}
	}

	private void addIncapableWarningsFemale(GuidancePart part_D, final int flags_L) {
		// Female twin of the 0x40 check: choosing the need and being unable to learn triggers this
		// checkbox.
		if ((flags_L & kFollowsNeed) != 0) {
			part_D.addCheckboxParagraph("Realizing the Need", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE, "If the protagonist is able to realise her true Need, it also means that she\u2019s able to learn from her experience."); //$NON-NLS-1$
		}
	}

	/**
	 * Used for an incapable protagonist whose story ends low. The warning check runs before the
	 * paragraph so its checkbox comes first.
	 */
	private void addCommonIncapableNegativeMale(GuidancePart part_D, int flags_L) {
		addIncapableWarningsMale(part_D, flags_L);
		part_D.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. He didn\u2019t learn anything. Maybe he\u2019s not yet intellectually ready. Or his overbearing fears hinder him. Or his past experiences have made him even more cynical, self-centred, ruthless, na\u00efve or fatuous. In this case the self-awareness of the protagonist\u2019s true character is often passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe protagonist\u2019s inability to self-reflect is an expression of his inability to grow as a person. This often leads to his death during or shortly after his final ordeal: be it because of a severe injury, an accident, murder or suicide."); //$NON-NLS-1$
	}

	/**
	 * Used for an incapable protagonist whose story ends high; the text describes the happy end as
	 * marred.
	 */
	private void addCommonIncapablePositiveMale(GuidancePart part_D, int flags_L) {
		addIncapableWarningsMale(part_D, flags_L);
		part_D.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. He didn\u2019t learn anything, hasn't changed for the better. Maybe he\u2019s not yet intellectually ready. Or his overbearing fears hinder him. Or his past experiences have made him even more cynical, self-centred, ruthless, na\u00efve or fatuous. Then his character development is negative: To achieve his want he has been acting immorally or has even used the same methods as the antagonist \u2013 and therewith sold his soul. When the protagonist isn\u2019t able or doesn\u2019t allow self-reflection it will be passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe happy end will be marred by the lack of the protagonist\u2019s self-awareness and will get either an unintentional stale or an intentional immoral aftertaste."); //$NON-NLS-1$
	}

	private void addCommonIncapableNegativeFemale(GuidancePart part_D, int flags_L) {
		addIncapableWarningsFemale(part_D, flags_L);
		part_D.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. She didn\u2019t learn anything. Maybe she\u2019s not yet intellectually ready. Or her overbearing fears hinder her. Or her past experiences have made her even more cynical, self-centred, ruthless, na\u00efve or fatuous. In this case the self-awareness of the protagonist\u2019s true character is often passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe protagonist\u2019s inability to self-reflect is an expression of her inability to grow as a person. This often leads to her death during or shortly after her final ordeal: be it because of a severe injury, an accident, murder or suicide."); //$NON-NLS-1$
	}

	private void addCommonIncapablePositiveFemale(GuidancePart part_D, int flags_L) {
		addIncapableWarningsFemale(part_D, flags_L);
		part_D.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. She didn\u2019t learn anything, hasn't changed for the better. Maybe she\u2019s not yet intellectually ready. Or her overbearing fears hinder her. Or her past experiences have made her even more cynical, self-centred, ruthless, na\u00efve or fatuous. Then her character development is negative: To achieve her want she has been acting immorally or has even used the same methods as the antagonist \u2013 and therewith sold her soul. When the protagonist isn\u2019t able or doesn\u2019t allow self-reflection it will be passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe happy end will be marred by the lack of the protagonist\u2019s self-awareness and will get either an unintentional stale or an intentional immoral aftertaste."); //$NON-NLS-1$
	}

	/**
	 * A capable protagonist's part adds the self-awareness paragraph, then chains to the ending
	 * part for the same course.
	 */
	private GuidancePart createStation11CapableContinuedNegativeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableMale(part_D);
		part_D.setNextPart(createStation11FinalizeCapableContinuedNegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11CapablePositiveToNegativeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableMale(part_D);
		part_D.setNextPart(createStation11FinalizeCapablePositiveToNegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11CapableContinuedPositiveMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableMale(part_D);
		part_D.setNextPart(createStation11FinalizeCapableContinuedPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11CapableNegativeToPositiveMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableMale(part_D);
		part_D.setNextPart(createStation11FinalizeCapableNegativeToPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11CapableContinuedNegativeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableFemale(part_D);
		part_D.setNextPart(createStation11FinalizeCapableContinuedNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11CapablePositiveToNegativeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableFemale(part_D);
		part_D.setNextPart(createStation11FinalizeCapablePositiveToNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11CapableContinuedPositiveFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableFemale(part_D);
		part_D.setNextPart(createStation11FinalizeCapableContinuedPositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11CapableNegativeToPositiveFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonCapableFemale(part_D);
		part_D.setNextPart(createStation11FinalizeCapableNegativeToPositiveFemale(flags_L));

		return part_D;
	}

	/**
	 * An incapable protagonist's part adds the inability paragraph that matches the outcome, then
	 * chains straight to station 12.
	 */
	private GuidancePart createStation11IncapableContinuedNegativeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapableNegativeMale(part_D, flags_L);
		part_D.setNextPart(createStation11FinalizeIncapableContinuedNegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11IncapablePositiveToNegativeMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapableNegativeMale(part_D, flags_L);
		part_D.setNextPart(createStation11FinalizeIncapablePositiveToNegativeMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11IncapableNegativeToPositiveMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapablePositiveMale(part_D, flags_L);
		part_D.setNextPart(createStation11FinalizeIncapableNegativeToPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11IncapableContinuedPositiveMale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapablePositiveMale(part_D, flags_L);
		part_D.setNextPart(createStation11FinalizeIncapableContinuedPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11IncapableContinuedNegativeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapableNegativeFemale(part_D, flags_L);
		part_D.setNextPart(createStation11FinalizeIncapableContinuedNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11IncapablePositiveToNegativeFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapableNegativeFemale(part_D, flags_L);
		part_D.setNextPart(createStation11FinalizeIncapablePositiveToNegativeFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11IncapableNegativeToPositiveFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapablePositiveFemale(part_D, flags_L);
		part_D.setNextPart(createStation11FinalizeIncapableNegativeToPositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11IncapableContinuedPositiveFemale(int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addCommonIncapablePositiveFemale(part_D, flags_L);
		part_D.setNextPart(createStation11FinalizeIncapableContinuedPositiveFemale(flags_L));

		return part_D;
	}

	/**
	 * Only a capable protagonist with a positive outcome is asked about the ending's quality
	 * (property 152). Both answers lead on to station 12 through
	 * createFinalizationCapableNegativeToPositiveMale.
	 */
	private GuidancePart createStation11FinalizeCapableNegativeToPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.endParagraph();

		part_D.addText("\n\nThe positive ending of the storyline is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part_D.addOption(new Option("perfect") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndPerfectNegativeToPositiveMale(flags_L);
			}
		});

		part_D.addOption(new Option("impaired") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndImperfectNegativeToPositiveMale(flags_L);
			}
		});
		part_D.addText("."); //$NON-NLS-1$

		return part_D;
	}

	/**
	 * Both ending qualities reach the same finalization part; only the paragraph text differs,
	 * chosen by 0x20.
	 */
	private GuidancePart createHappyEndPerfectNegativeToPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addHappyEndPerfectMale(part_D, flags_L);
		part_D.setNextPart(createFinalizationCapableNegativeToPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createHappyEndImperfectNegativeToPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addHappyEndImperfectMale(part_D, flags_L);
		part_D.setNextPart(createFinalizationCapableNegativeToPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createFinalizationCapableNegativeToPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12PositiveCapableMale(flags_L));

		return part_D;
	}

	/**
	 * An incapable protagonist gets no ending-quality question and goes directly to station 12.
	 */
	private GuidancePart createStation11FinalizeIncapableNegativeToPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12PositiveIncapableMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeIncapablePositiveToNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12NegativeIncapableMale(flags_L));

		return part_D;
	}

	/**
	 * A negative outcome has no ending-quality question, even for a capable protagonist.
	 */
	private GuidancePart createStation11FinalizeCapablePositiveToNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12NegativeCapableMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeIncapableContinuedNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12NegativeIncapableMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeCapableContinuedNegativeMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12NegativeCapableMale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeIncapableContinuedPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12PositiveIncapableMale(flags_L));

		return part_D;
	}

	/**
	 * Same ending-quality question as the reversal case, for a positive outcome that was confirmed
	 * by the climax.
	 */
	private GuidancePart createStation11FinalizeCapableContinuedPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.endParagraph();

		part_D.addText("\n\nThe positive ending of the storyline is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part_D.addOption(new Option("perfect") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndPerfectContinuedPositiveMale(flags_L);
			}
		});

		part_D.addOption(new Option("impaired") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndImperfectContinuedPositiveMale(flags_L);
			}
		});
		part_D.addText("."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createHappyEndPerfectContinuedPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addHappyEndPerfectMale(part_D, flags_L);
		part_D.setNextPart(createFinalizationCapableContinuedPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createHappyEndImperfectContinuedPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addHappyEndImperfectMale(part_D, flags_L);
		part_D.setNextPart(createFinalizationCapableContinuedPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createFinalizationCapableContinuedPositiveMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12PositiveCapableMale(flags_L));

		return part_D;
	}

	/**
	 * Female twin of the ending-quality question for an upward reversal.
	 */
	private GuidancePart createStation11FinalizeCapableNegativeToPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.endParagraph();

		part_D.addText("\n\nThe positive ending of the storyline is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part_D.addOption(new Option("perfect") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndPerfectNegativeToPositiveFemale(flags_L);
			}
		});

		part_D.addOption(new Option("impaired") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndImperfectNegativeToPositiveFemale(flags_L);
			}
		});
		part_D.addText("."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createHappyEndPerfectNegativeToPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addHappyEndPerfectFemale(part_D, flags_L);
		part_D.setNextPart(createFinalizationCapableNegativeToPositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createHappyEndImperfectNegativeToPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addHappyEndImperfectFemale(part_D, flags_L);
		part_D.setNextPart(createFinalizationCapableContinuedPositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createFinalizationCapableNegativeToPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12PositiveCapableFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeIncapableNegativeToPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12PositiveIncapableFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeIncapablePositiveToNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12NegativeIncapableFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeCapablePositiveToNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12NegativeCapableFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeIncapableContinuedNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12NegativeIncapableFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeCapableContinuedNegativeFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12NegativeCapableFemale(flags_L));

		return part_D;
	}

	private GuidancePart createStation11FinalizeIncapableContinuedPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12PositiveIncapableFemale(flags_L));

		return part_D;
	}

	/**
	 * Female twin of the ending-quality question for a confirmed positive outcome.
	 */
	private GuidancePart createStation11FinalizeCapableContinuedPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.endParagraph();

		part_D.addText("\n\nThe positive ending of the storyline is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part_D.addOption(new Option("perfect") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndPerfectContinuedPositiveFemale(flags_L);
			}
		});

		part_D.addOption(new Option("impaired") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createHappyEndImperfectContinuedPositiveFemale(flags_L);
			}
		});
		part_D.addText("."); //$NON-NLS-1$

		return part_D;
	}

	private GuidancePart createHappyEndPerfectContinuedPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addHappyEndPerfectFemale(part_D, flags_L);
		part_D.setNextPart(createFinalizationCapableContinuedPositiveFemale(flags_L));

		return part_D;
	}

	private GuidancePart createHappyEndImperfectContinuedPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		addHappyEndImperfectFemale(part_D, flags_L);
		part_D.setNextPart(createFinalizationCapableContinuedPositiveMale(flags_L));

		return part_D;
	}

	private GuidancePart createFinalizationCapableContinuedPositiveFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 10);

		part_D.setNextPart(createStation12PositiveCapableFemale(flags_L));

		return part_D;
	}

	/**
	 * All four station-12 variants reach addCommonFinish with unchanged flags. From here on,
	 * capable or incapable and positive or negative no longer change the output.
	 */
	private GuidancePart createStation12PositiveCapableMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedCapableMale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createStation12PositiveIncapableMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedIncapableMale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createStation12NegativeCapableMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedCapableMale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createStation12NegativeIncapableMale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedIncapableMale(part_D, flags_L);

		return part_D;
	}

	private void addCommonContinuedCapableMale(GuidancePart part_D, int flags_L) {
		addCommonFinalMale(part_D, flags_L);
	}

	private void addCommonContinuedIncapableMale(GuidancePart part_D, int flags_L) {
		addCommonFinalMale(part_D, flags_L);
	}

	private void addCommonFinalMale(GuidancePart part_D, int flags_L) {
		addCommonFinish(part_D, flags_L);
	}

	private GuidancePart createStation12PositiveCapableFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedCapableFemale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createStation12PositiveIncapableFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedIncapableFemale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createStation12NegativeCapableFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedCapableFemale(part_D, flags_L);

		return part_D;
	}

	private GuidancePart createStation12NegativeIncapableFemale(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		addCommonContinuedIncapableFemale(part_D, flags_L);

		return part_D;
	}

	private void addCommonContinuedCapableFemale(GuidancePart part_D, int flags_L) {
		addCommonFinalFemale(part_D, flags_L);
	}

	private void addCommonContinuedIncapableFemale(GuidancePart part_D, int flags_L) {
		addCommonFinalFemale(part_D, flags_L);
	}

	private void addCommonFinalFemale(GuidancePart part_D, int flags_L) {
		addCommonFinish(part_D, flags_L);
	}

	/**
	 * Shared last part for every path and both genders. It asks property 345 about a last twist
	 * and passes the flags on to createCommonEnding.
	 */
	private void addCommonFinish(GuidancePart part_D, int flags_L) {
		part_D.addStationInteraction("the ending", 11); //$NON-NLS-1$
		part_D.addParagraph("Last Twist", PropertyIDs.GUIDANCE_PART_LAST_TWIST, "Instead of the apparent ending of the story there may be a completely unexpected turn of events right at the very end, often in the last scene or in the very last shots: the last twist.\nA prime example of a last twist is that the supposedly dead monster is not dead..."); //$NON-NLS-1$

		part_D.addText("\n\nThe last twist is "); //$NON-NLS-1$
		part_D.insertChoice(PropertyIDs.LAST_TWIST_DIRECTION);
		part_D.addOption(new Option("positive") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				// Positive and negative last twists both set 0x80; only "not existent" leaves it
				// clear.
				return createCommonEnding(flags_L | kLastTwist);
			}
		});

		part_D.addOption(new Option("negative") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(flags_L | kLastTwist);
			}
		});
		part_D.addOption(new Option("not existent") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				// Without 0x80 the final part holds no outline.
				return createCommonEnding(flags_L);
			}
		});
		part_D.addText(" for the protagonist."); //$NON-NLS-1$
	}

	/**
	 * Adds the last-twist outline, index 7, only when 0x80 is set. The flags are not passed
	 * further, so this is the end of the chain.
	 */
	private GuidancePart createCommonEnding(final int flags_L) {
		GuidancePart part_D = new GuidancePart(fGuidancePanel, 11);

		// bit 0x80 marks an existing last twist
		if ((flags_L & kLastTwist) != 0) {
			addTurningPointOutline(part_D, 7, "Last twist"); //$NON-NLS-1$
		}

		return part_D;
	}

}
