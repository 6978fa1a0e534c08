package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.mainpanels.util.AddCharacterAction;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Shell;

// English guidance for the main storyline: builds the introductory text and the branching
// choices for the protagonist.
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {
	GuidanceBuilderMainPlotEnglish(GuidancePanel pGuidancePanel, ScriptDocument pDocument) {
		super(pGuidancePanel, pDocument);
	}

	/**
	 * Builds the opening part: intro text, text fields for theme, logline and premise, and then
	 * the protagonist choice. The premise paragraph is left open, and appendCharacterChoice closes
	 * it.
	 */
	protected GuidancePart createIntroduction() {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addParagraph("Guidance for the main storyline", 170, "The Guidance reacts to the individual structural course of each story. Each ");
		part.addLink("storyline", "plot/#Plotline");
		part.addText(" is developed separately. The guidance always refers to the storyline selected in the toolbar. In this case it\u2019s the main storyline.");
		part.addParagraph("Introduction", 77, "Every story is unique.\nThe Storytelling-Guidance intends to point out specific dramatic elements and universal storytelling patterns. It offers options for how stories and their characters may develop \u2013 and how they can be developed. It doesn\u2019t contain standards but inspirations for writers. It is suitable for the development as well as the rewriting process. Writers should modify story elements for their own story and abstract their symbolic content.\n\nThe Storytelling-Guidance encompasses all relevant ");
		part.addLink("closed story structure", "film-and-dramaturgy/#ClosedStoryStructure");
		part.addText(" elements and may be used for stories employing a dramatic structure. These are drama, the ");
		part.addLink("dramatic comedy", "genre-2/#DramaticComedy");
		part.addText(" / ");
		part.addLink("tragic comedy", "genre-2/#TragicComedy");
		part.addText(" as well as stories of different ");
		part.addLink("genres", "genre-2");
		part.addText(".");
		part.endParagraph();
		part.addParagraph("The Beginning", 28, "Every artist harbours a central ");
		part.addLink("theme", "narrative-categories/#Theme");
		part.addText(" / issue that influences all her work. This theme or issue is the cause and origin of her desire to create. The writer writes to deal with her issue. Ultimately it is her most personal motivation to find a solution for her \u2013 often life-long \u2013 issue. The specific starting point for a story may be a character or plot. But the reason why an idea takes hold of a writer, why she\u2019s so fascinated by a story and why she\u2019s able to tell this story particularly well, is the theme that it represents for the writer.");
		addDocumentPropertyTextField(part, "\n\nTheme: ", 204, 2);
		part.addParagraph("Logline", 369, "A logline summarizes the plot of the film in a few words without giving away the end. A logline entails the ");
		part.addLink("main character", "characters/#Protagonist");
		part.addText(", the ");
		part.addLink("main conflict", "narrative-categories/#Conflict");
		part.addText(" and the challenge. Examples for loglines are: 'A man searches for his family', 'A nun runs amok', 'A teacher fights for her reputation'.");
		addDocumentPropertyTextField(part, "\n\nLogline: ", 348, 3);
		part.addParagraph("Premise", 370, "When talking about the essence of a story, one means the premise. The premise details the story in one sentence while being more specific than the logline. It arises from the ");
		part.addLink("main character", "characters/#Protagonist");
		part.addText(" and the central ");
		part.addLink("antagonism/conflict", "narrative-categories/#Conflict");
		part.addText(" and it contains the ");
		part.addLink("inciting incident", "turning-points/#IncitingIncident");
		part.addText(" or ");
		part.addLink("first plot point", "turning-points/#PlotPoint1");
		part.addText(" as well as the main character's ");
		part.addLink("want", "narrative-categories/#Want");
		part.addText(". Moreover, an essential part of the premise is to hint also at the main character\u2019s ");
		part.addLink("need", "narrative-categories/#Need");
		part.addText(" resp. the ");
		part.addLink("theme", "narrative-categories/#Theme");
		part.addText(" of the story and to indicate the end. This leads to a (narrative) attitude that helps the writer to understand what the story is about and why it has to end like that. In this way, the premise serves the writer as a tool to focus the plot of his story on the essentials and to question every scene in this sense. ");
		addDocumentPropertyTextField(part, "\n\nPremise: ", 349, 6);
		// The character choice starts with no flags set; the later branches add bits to this
		// value.
		appendCharacterChoice(part, 0);
		return part;
	}

	/**
	 * Checks the bits from Act down to Step, so when several are set the first match wins. For
	 * example, 0x8000000 | 0x40000000 gives "Act". It returns an empty string when none of the
	 * four bits is set.
	 */
	private String getStructureUnitName(int structure) {
		if ((structure & 0x8000000) != 0) {
			return "Act";
		} else if ((structure & 0x10000000) != 0) {
			return "Sequence";
		} else if ((structure & 0x20000000) != 0) {
			return "Stage";
		} else if ((structure & 0x40000000) != 0) {
			return "Step";
		} else {
			return "";
		}
	}

	/**
	 * Ends the paragraph left open by the caller, then adds the main-character selector and the
	 * gender choice. The flags value is captured by each option and later extended with 0x2000 for
	 * the female branch.
	 */
	private void appendCharacterChoice(GuidancePart part, final int flags) {
		part.endParagraph();
		part.addText("\n\nThe <b>main character</b> of the main storyline (and the whole story) is ");
		// A character created from here becomes the main character at once. Its ID is written into
		// the main-character reference property, with the action as the change source.
		ActionContributionItem addMainCharacterAction = new ActionContributionItem(new AddCharacterAction(new ShellProvider() {
			public Shell getShell() {
				return GuidanceBuilderMainPlotEnglish.this.fGuidancePanel.getShell();
			}
		}, fDocument) {
			protected void characterCreated(com.obrivik.model.Character character) {
				// Assumes the panel's container holds this property and that it is a
				// ReferenceProperty. A missing property or another type fails here.
				ReferenceProperty prop = (ReferenceProperty) GuidanceBuilderMainPlotEnglish.this.fGuidancePanel.getPropertyContainer().findProperty(GuidanceBuilderMainPlotEnglish.this.fDocument.getMainCharacterOptionPropertyInfo().getID());
				prop.setValue(this, character.getID());
			}
		});
		ActionContributionItem editMainAction = new ActionContributionItem(fGuidancePanel.fEditCharacterAction);
		// Sets the gender on the panel's container and clears the main character reference
		class NoCharacterGenderAction extends Action {
			private final int fGender;

			public NoCharacterGenderAction(String pText, int pGender) {
				// Style 8 is JFace's radio-button style, so only one of these gender entries
				// appears selected at a time.
				super(pText, 8);
				this.fGender = pGender;
			}

			/**
			 * Stores a gender without a character: the gender goes into property 20 and the
			 * character reference in 118 is cleared. If either property is missing, nothing
			 * changes.
			 */
			public void run() {
				ScriptElement propertyContainer = fGuidancePanel.getPropertyContainer();
				OptionProperty genderProperty = (OptionProperty) propertyContainer.findProperty(20);
				if (genderProperty == null) {
					return;
				}
				ReferenceProperty characterProperty = (ReferenceProperty) propertyContainer.findProperty(118);
				if (characterProperty == null) {
					return;
				}
				// Both changes share one compound edit, so a single undo reverts them together.
				// The finally block ends the edit even when a setter throws.
				try {
					fDocument.startCompoundEdit();
					// The parts are refreshed only when a setter reports a change, so choosing the
					// current gender again does not rebuild the parts.
					if (genderProperty.setValue(fGuidancePanel, fGender)) {
						fGuidancePanel.updateParts();
					}
					if (characterProperty.setValue(fGuidancePanel, null)) {
						fGuidancePanel.updateParts();
					}
				} finally {
					fDocument.endCompoundEdit();
				}
			}
		}
		// The gender values are female 1, male 0, X 2, neuter 3 and undefined 4. The menu below
		// lists male first, so menu order does not follow value order.
		Action noFemale = new NoCharacterGenderAction("female", 1);
		ActionContributionItem noFemaleAction = new ActionContributionItem(noFemale);
		Action noMale = new NoCharacterGenderAction("male", 0);
		ActionContributionItem noMaleAction = new ActionContributionItem(noMale);
		Action noFX = new NoCharacterGenderAction("X", 2);
		ActionContributionItem noFXAction = new ActionContributionItem(noFX);
		Action noNeuter = new NoCharacterGenderAction("neuter", 3);
		ActionContributionItem noNeuterAction = new ActionContributionItem(noNeuter);
		Action noUndefined = new NoCharacterGenderAction("of undefined gender", 4);
		ActionContributionItem noUndefinedAction = new ActionContributionItem(noUndefined);
		// Separators frame the gender group and set it apart from the add and edit entries for the
		// main character.
		List actions = new ArrayList();
		actions.add(new Separator());
		actions.add(noMaleAction);
		actions.add(noFemaleAction);
		actions.add(noFXAction);
		actions.add(noNeuterAction);
		actions.add(noUndefinedAction);
		actions.add(new Separator());
		actions.add(addMainCharacterAction);
		actions.add(editMainAction);
		// The selector writes the main-character reference on the panel's container and is checked
		// by the panel's main-character validator.
		part.insertDynamicChoice(fGuidancePanel.getPropertyContainer(), fDocument.getMainCharacterOptionPropertyInfo().getID(), fGuidancePanel.fMainCharacterValidator, actions);
		part.addText(".\n");
		// With a main character, the choice edits property 117 on that character; without one, it
		// edits property 20 on the panel's container.
		part.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				ScriptElement element = fGuidancePanel.getMainCharacter();
				return element != null ? element : fGuidancePanel.getPropertyContainer();
			}
			public int getPropertyID() {
				return fGuidancePanel.getMainCharacter() != null ? 117 : 20;
			}
			// Shown only while a main character exists and its property 117 still holds the
			// default. With no main character the choice is hidden. Every character must have
			// property 117, because its result is not null-checked.
			public boolean isVisible() {
				ScriptElement element = fGuidancePanel.getMainCharacter();
				if (element == null) {
					return false;
				}
				return element.findProperty(117).isDefaultValue();
			}
		});
		part.prependChoice("The protagonist is ");
		// The option labels are the same words used by the gender menu above.
		part.addOption(new GuidancePart.Option("female") {
			public GuidancePart createNextPart() {
				// 0x2000 marks the female branch for every part built after this one.
				return createProtagonistChoice(flags | 0x2000);
			}
		});
		part.addOption(new GuidancePart.Option("male") {
			public GuidancePart createNextPart() {
				return createProtagonistChoice(flags);
			}
		});
		part.addOption(new GuidancePart.Option("X") {
			public GuidancePart createNextPart() {
				return createProtagonistChoice(flags);
			}
		});
		part.addOption(new GuidancePart.Option("neuter") {
			public GuidancePart createNextPart() {
				return createProtagonistChoice(flags);
			}
		});
		part.addOption(new GuidancePart.Option("of undefined gender") {
			public GuidancePart createNextPart() {
				return createProtagonistChoice(flags);
			}
		});
		part.appendChoice(".\n");
	}

	/**
	 * Builds the hero-type choice for the protagonist. Bit 0x2000 in flags switches every pronoun
	 * and label to the feminine form; the choice itself reads property 21 from the main character,
	 * or from the panel's container when there is none.
	 */
	private GuidancePart createProtagonistChoice(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// Only the "female" option sets 0x2000, so male, X, neuter and undefined all share the
		// "He" wording.
		if ((flags & 0x2000) != 0) {
			part.addText("She is ");
		} else {
			part.addText("He is ");
		}
		part.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				ScriptElement element = fGuidancePanel.getMainCharacter();
				return element != null ? element : fGuidancePanel.getPropertyContainer();
			}
			public int getPropertyID() {
				return 21;
			}
			// This choice is always shown, unlike the gender choice, which hides once a gender is
			// stored.
			public boolean isVisible() {
				return true;
			}
		});
		String hero;
		String comicHero;
		String underdog;
		String outlaw;
		String neutral;
		// All five labels must come from the same branch so that the pronoun and the role names
		// always agree.
		if ((flags & 0x2000) != 0) {
			hero = "a heroine";
			comicHero = "a comic heroine";
			underdog = "an antiheroine (Underdog)";
			outlaw = "an antiheroine (Outlaw)";
			neutral = "neither heroine nor antiheroine";
		} else {
			hero = "a hero";
			comicHero = "a comic hero";
			underdog = "an antihero (Underdog)";
			outlaw = "an antihero (Outlaw)";
			neutral = "neither hero nor antihero";
		}
		part.addOption(new GuidancePart.Option(hero) {
			public GuidancePart createNextPart() {
				return createHero(flags);
			}
		});
		part.addOption(new GuidancePart.Option(comicHero) {
			public GuidancePart createNextPart() {
				return createComicHero(flags);
			}
		});
		part.addOption(new GuidancePart.Option(underdog) {
			public GuidancePart createNextPart() {
				return createAntiHeroUnderdog(flags);
			}
		});
		part.addOption(new GuidancePart.Option(outlaw) {
			public GuidancePart createNextPart() {
				return createAntiHeroOutlaw(flags);
			}
		});
		part.addOption(new GuidancePart.Option(neutral) {
			public GuidancePart createNextPart() {
				return createNeutral(flags);
			}
		});
		part.addText(".");
		return part;
	}

	private GuidancePart createNeutral(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// Adds no text of its own, only links straight to the structure part with flags unchanged.
		part.setNextPart(createStructurePart(flags));
		return part;
	}

	private GuidancePart createHero(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Exemplary Features of a Heroine", 31, null);
			part.addBullet("She\u2019s an insider, feels in unison with the world, is popular, has a lot of friends.\n");
			part.addBullet("a leader, possesses leadership skills and will power.\n");
			part.addBullet("a seducer and charmer, has a winning personality.\n");
			part.addBullet("a popular character, funny, also self-mocking, likes children and animals.\n");
			part.addBullet("a doer, passionate and active, on fire for something.\n");
			part.addBullet("a pro-action woman, multi-talented, with extraordinary skills, the best in her field, athletic.\n");
			part.addBullet("the good one, helps others, especially the underprivileged, acts selflessly and virtuously, is able to forgive.\n");
			part.addBullet("an idealist, puts herself out for an idea.\n");
			part.addBullet("She is courageous, determined and persistent.\n");
			part.addBullet("self-confident and takes her fate into her own hands.\n");
			part.addBullet("smart and clever.\n");
			part.addBullet("on the sunny side of life, easygoing, lucky, achieves everything easily.");
		} else {
			part.addParagraph("Exemplary Features of a Hero", 31, null);
			part.addBullet("He\u2019s an insider, feels in unison with the world, is popular, has a lot of friends.\n");
			part.addBullet("a leader, possesses leadership skills and will power.\n");
			part.addBullet("a seducer and charmer, has a winning personality.\n");
			part.addBullet("a popular character, funny, also self-mocking, likes children and animals.\n");
			part.addBullet("a doer, passionate and active, on fire for something.\n");
			part.addBullet("a pro-action man, multi-talented, with extraordinary skills, the best in his field, athletic.\n");
			part.addBullet("the good one, helps others, especially the underprivileged, acts selflessly and virtuously, is able to forgive.\n");
			part.addBullet("an idealist, puts himself out for an idea.\n");
			part.addBullet("He is courageous, determined and persistent.\n");
			part.addBullet("self-confident and takes his fate into his own hands.\n");
			part.addBullet("smart and clever.\n");
			part.addBullet("on the sunny side of life, easygoing, lucky, achieves everything easily.");
		}
		// Hero and comic hero add 0x800 before the structure part is built; underdog, outlaw and
		// neutral pass flags on unchanged.
		part.setNextPart(createStructurePart(flags | 0x800));
		return part;
	}

	private GuidancePart createComicHero(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Features of a Comic Heroine", 31, null);
			part.addText("The comic hero is characterised by her ignorant invulnerability and her lack of any self-doubt. Whatever she does or whatever happens to her, she always recovers and triumphs in the end. Another characteristic is her infatuation, holy seriousness and sophomoric way with which she pursuits a goal, that objectively speaking is trivial, banal and completely pointless. By holding her own and protecting her subjective claim to fortune against all outer odds she becomes a soldier of fortune, an impostor or a reluctant hero.");
		} else {
			part.addParagraph("Features of a Comic Hero", 31, null);
			part.addText("The comic hero is characterised by his ignorant invulnerability and his lack of any self-doubt. Whatever he does or whatever happens to him, he always recovers and triumphs in the end. Another characteristic is his infatuation, holy seriousness and sophomoric way with which he pursuits a goal, that objectively speaking is trivial, banal and completely pointless. By holding his own and protecting his subjective claim to fortune against all outer odds he becomes a soldier of fortune, an impostor or a reluctant hero.");
		}
		part.setNextPart(createStructurePart(flags | 0x800));
		return part;
	}

	private GuidancePart createAntiHeroUnderdog(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Exemplary Features of an Underdog-Antiheroine", 31, null);
			part.addBullet("She is vulnerable, weak, ailing.\n");
			part.addBullet("Her disadvantage is either self-inflicted or is caused by an injustice. \n");
			part.addBullet("She\u2019s a lone wolf, introverted, maintains a low profile.\n");
			part.addBullet("is passive, other-directed, paralysed.\n");
			part.addBullet("feels inferior, miss-understood, isolated, at odds with the world.\n");
			part.addBullet("has only a few friends, was shunned by society.\n");
			part.addBullet("is unsuccessful, unappreciated, suffers financial hardship.\n");
			part.addBullet("Her love is unfulfilled.\n");
			part.addBullet("She\u2019s broken, has given up.\n");
			part.addBullet("is melancholic, sullen, frustrated or depressive.\n");
			part.addBullet("is unwilling, only compelled to act by the plot.");
		} else {
			part.addParagraph("Exemplary Features of an Underdog-Antihero", 31, null);
			part.addBullet("He is vulnerable, weak, ailing.\n");
			part.addBullet("His disadvantage is either self-inflicted or is caused by an injustice. \n");
			part.addBullet("He\u2019s a lone wolf, introverted, maintains a low profile.\n");
			part.addBullet("is passive, other-directed, paralysed.\n");
			part.addBullet("feels inferior, miss-understood, isolated, at odds with the world.\n");
			part.addBullet("has only a few friends, was shunned by society.\n");
			part.addBullet("is unsuccessful, unappreciated, suffers financial hardship.\n");
			part.addBullet("His love is unfulfilled.\n");
			part.addBullet("He\u2019s broken, has given up.\n");
			part.addBullet("is melancholic, sullen, frustrated or depressive.\n");
			part.addBullet("is unwilling, only compelled to act by the plot.");
		}
		part.setNextPart(createStructurePart(flags));
		return part;
	}

	private GuidancePart createAntiHeroOutlaw(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Exemplary Features of an Outlaw-Antiheroine", 31, null);
			part.addBullet("She is rough, has a temper, angry, cynical, destructive.\n");
			part.addBullet("lives according to her own morals, rebels.\n");
			part.addBullet("lives by her own wits\n");
			part.addBullet("shut herself off from society.");
		} else {
			part.addParagraph("Exemplary Features of an Outlaw-Antihero", 31, null);
			part.addBullet("He is rough, has a temper, angry, cynical, destructive.\n");
			part.addBullet("lives according to his own morals, rebels.\n");
			part.addBullet("lives by his own wits\n");
			part.addBullet("shut himself off from society.");
		}
		part.setNextPart(createStructurePart(flags));
		return part;
	}

}
