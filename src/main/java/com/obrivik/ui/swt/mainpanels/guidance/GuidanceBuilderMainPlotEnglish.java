/*
 * Builds the English storytelling guidance for the main storyline as a tree of GuidancePart
 * objects that the guidance panel walks through, starting at createIntroduction. A part either
 * links straight on with setNextPart, which builds the successor at once, or offers options whose
 * createNextPart builds that branch only when it is asked for. One int of flag bits is passed down
 * every path. Each choice ORs in its own bit: gender wording, protagonist type, structure model
 * and unit count, plot directions, want/need and learning ability. Later steps test those bits to
 * pick wording, structure headings and the next branch. Texts and fields read and write properties
 * on the panel's container, the main character or the document.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.PropertyIDs;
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
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;
import com.obrivik.model.property.OptionPropertyInfo;

// English guidance for the main storyline: builds the introductory text and the branching
// choices for the protagonist.
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {
	/**
	 * Passes the panel and document up to the superclass; every method here reaches them again as
	 * fGuidancePanel and fDocument. Nothing else is prepared, so no part exists until
	 * createIntroduction is called.
	 */
	GuidanceBuilderMainPlotEnglish(GuidancePanel pGuidancePanel, ScriptDocument pDocument) {
		super(pGuidancePanel, pDocument);
	}

	/**
	 * Root of the tree. Paragraphs, links and the theme, logline and premise fields go into one
	 * part in reading order, because each addText or addLink continues the paragraph opened last.
	 * The part ends with the main-character sentence and the gender choice. That choice starts
	 * from flags 0, so no bit is set before the reader has picked anything.
	 */
	protected GuidancePart createIntroduction() {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// addParagraph takes a heading, a property ID for the paragraph and its opening text. The
		// addLink and addText calls that follow extend that same paragraph, which is why the
		// string pieces break off in mid-sentence and must stay in this order.
		part.addParagraph("Guidance for the main storyline", PropertyIDs.GUIDANCE_PART_MAIN_PLOT, "The Guidance reacts to the individual structural course of each story. Each ");
		part.addLink("storyline", "plot/#Plotline");
		part.addText(" is developed separately. The guidance always refers to the storyline selected in the toolbar. In this case it\u2019s the main storyline.");
		part.addParagraph("Introduction", PropertyIDs.GUIDANCE_PART_INTRODUCTION, "Every story is unique.\nThe Storytelling-Guidance intends to point out specific dramatic elements and universal storytelling patterns. It offers options for how stories and their characters may develop \u2013 and how they can be developed. It doesn\u2019t contain standards but inspirations for writers. It is suitable for the development as well as the rewriting process. Writers should modify story elements for their own story and abstract their symbolic content.\n\nThe Storytelling-Guidance encompasses all relevant ");
		part.addLink("closed story structure", "film-and-dramaturgy/#ClosedStoryStructure");
		part.addText(" elements and may be used for stories employing a dramatic structure. These are drama, the ");
		part.addLink("dramatic comedy", "genre-2/#DramaticComedy");
		part.addText(" / ");
		part.addLink("tragic comedy", "genre-2/#TragicComedy");
		part.addText(" as well as stories of different ");
		part.addLink("genres", "genre-2");
		part.addText(".");
		part.endParagraph();
		part.addParagraph("The Beginning", PropertyIDs.GUIDANCE_PART_BEGINNING, "Every artist harbours a central ");
		part.addLink("theme", "narrative-categories/#Theme");
		part.addText(" / issue that influences all her work. This theme or issue is the cause and origin of her desire to create. The writer writes to deal with her issue. Ultimately it is her most personal motivation to find a solution for her \u2013 often life-long \u2013 issue. The specific starting point for a story may be a character or plot. But the reason why an idea takes hold of a writer, why she\u2019s so fascinated by a story and why she\u2019s able to tell this story particularly well, is the theme that it represents for the writer.");
		// Theme field stored on the document. The trailing numbers in this method (2 here, 3 for
		// the logline, 6 for the premise) differ per field, while the fields added further down
		// the tree pass none.
		addDocumentPropertyTextField(part, "\n\nTheme: ", PropertyIDs.GUIDANCE_FIELD_THEME, 2);
		part.addParagraph("Logline", PropertyIDs.GUIDANCE_PART_LOGLINE, "A logline summarizes the plot of the film in a few words without giving away the end. A logline entails the ");
		part.addLink("main character", "characters/#Protagonist");
		part.addText(", the ");
		part.addLink("main conflict", "narrative-categories/#Conflict");
		part.addText(" and the challenge. Examples for loglines are: 'A man searches for his family', 'A nun runs amok', 'A teacher fights for her reputation'.");
		addDocumentPropertyTextField(part, "\n\nLogline: ", PropertyIDs.GUIDANCE_FIELD_LOGLINE, 3);
		part.addParagraph("Premise", PropertyIDs.GUIDANCE_PART_PREMISE, "When talking about the essence of a story, one means the premise. The premise details the story in one sentence while being more specific than the logline. It arises from the ");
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
		addDocumentPropertyTextField(part, "\n\nPremise: ", PropertyIDs.GUIDANCE_FIELD_PREMISE, 6);
		// Must stay last. appendCharacterChoice closes the premise paragraph and adds the gender
		// options, and those options are the only way from the introduction into the rest of the
		// tree.
		appendCharacterChoice(part, 0);
		return part;
	}

	/**
	 * Turns the unit-type bit into the word used in structure headings. It tests acts, then
	 * sequences, then stages, then steps, so the first set bit wins. Example: kSequences |
	 * kSevenStations gives "Sequence", so headings read "Sequence 1", "Sequence 2" and so on. The
	 * hero's journey sets kStages and gives "Stage".
	 */
	private String getStructureUnitName(int structure) {
		if ((structure & kActs) != 0) {
			return "Act";
		} else if ((structure & kSequences) != 0) {
			return "Sequence";
		} else if ((structure & kStages) != 0) {
			return "Stage";
		} else if ((structure & kSteps) != 0) {
			return "Step";
		} else {
			// No unit bit is set for the custom model or for "no structure model". A caller that
			// appends a number would then get a leading space, such as " 1", unless it replaces
			// the name, as createCommonBeginning does.
			return "";
		}
	}

	/**
	 * Adds two sentences to the introduction part. The first names the main character through a
	 * dynamic choice that has create and edit entries and gender-only entries. The second lets the
	 * reader pick the protagonist's gender, and its options lead on to the protagonist-type part.
	 * Only "female" adds kFemale; the other four options pass flags unchanged and therefore get
	 * the he/his wording on every later part.
	 */
	private void appendCharacterChoice(GuidancePart part, final int flags) {
		// Closes the premise paragraph, so the main-character sentence starts after it rather than
		// inside the premise text.
		part.endParagraph();
		part.addText("\n\nThe <b>main character</b> of the main storyline (and the whole story) is ");
		// Menu entry that creates a new character. The shell is fetched from the panel each time
		// the action asks for it, not captured when the entry is built.
		ActionContributionItem addMainCharacterAction = new ActionContributionItem(new AddCharacterAction(new ShellProvider() {
			public Shell getShell() {
				return GuidanceBuilderMainPlotEnglish.this.fGuidancePanel.getShell();
			}
		}, fDocument) {
			protected void characterCreated(com.obrivik.model.Character character) {
				// Runs after the new character exists. The reference property on the panel's
				// container is found by the ID of the document's main-character option info and
				// set to the new character's ID, which makes the new character the main character.
				// The action itself is passed as the change source.
				ReferenceProperty prop = (ReferenceProperty) GuidanceBuilderMainPlotEnglish.this.fGuidancePanel.getPropertyContainer().findProperty(GuidanceBuilderMainPlotEnglish.this.fDocument.getMainCharacterOptionPropertyInfo().getID());
				prop.setValue(this, character.getID());
			}
		});
		// Reuses the panel's own edit-character action, so editing from this menu behaves the same
		// as the panel's other edit entry points.
		ActionContributionItem editMainAction = new ActionContributionItem(fGuidancePanel.fEditCharacterAction);
		// Sets the gender on the panel's container and clears the main character reference
		class NoCharacterGenderAction extends Action {
			/**
			 * Gender value that run writes into the MAIN_CHARACTER_SEX option property of the
			 * panel's container.
			 */
			private final int fGender;

			/**
			 * Style 8 is the JFace radio-button style, so the five gender-only entries behave as a
			 * radio group in the choice menu.
			 */
			public NoCharacterGenderAction(String pText, int pGender) {
				super(pText, 8);
				this.fGender = pGender;
			}

			public void run() {
				// Both properties live on the panel's container, the same object the dynamic
				// choice below is bound to.
				ScriptElement propertyContainer = fGuidancePanel.getPropertyContainer();
				OptionProperty genderProperty = (OptionProperty) propertyContainer.findProperty(PropertyIDs.MAIN_CHARACTER_SEX);
				// Returns before anything is written if either property is missing, so the gender
				// is never set without the reference also being cleared.
				if (genderProperty == null) {
					return;
				}
				ReferenceProperty characterProperty = (ReferenceProperty) propertyContainer.findProperty(PropertyIDs.MAIN_CHARACTER);
				if (characterProperty == null) {
					return;
				}
				// Both writes sit inside one compound edit, so setting the gender and clearing the
				// reference form a single edit on the document. The finally block closes the
				// compound edit even when a setValue call throws.
				try {
					fDocument.startCompoundEdit();
					// The panel's parts are refreshed only when setValue returns true, so
					// updateParts may run zero, one or two times per click.
					if (genderProperty.setValue(fGuidancePanel, fGender)) {
						fGuidancePanel.updateParts();
					}
					// Setting the reference to null removes any chosen main character, so only the
					// gender picked here is left recorded on the container.
					if (characterProperty.setValue(fGuidancePanel, null)) {
						fGuidancePanel.updateParts();
					}
				} finally {
					fDocument.endCompoundEdit();
				}
			}
		}
		// Values written by the five entries: male 0, female 1, X 2, neuter 3, undefined 4. The
		// list below adds them in the order male, female, X, neuter, undefined.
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
		// Raw List handed to insertDynamicChoice. Its order is the order the extra entries appear:
		// a separator, the five gender-only entries, another separator, then create and edit.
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
		// The dynamic choice shows the container's main-character property, keyed by the
		// document's main-character option info. Entries are checked with the panel's
		// main-character validator, and the actions list supplies the extra entries.
		part.insertDynamicChoice(fGuidancePanel.getPropertyContainer(), fDocument.getMainCharacterOptionPropertyInfo().getID(), fGuidancePanel.fMainCharacterValidator, actions);
		part.addText(".\n");
		// Gender choice whose backing property follows the main character: once a character is
		// set, it reads and writes that character's own property, otherwise the panel's container.
		part.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				ScriptElement element = fGuidancePanel.getMainCharacter();
				// Evaluated on each call, so the choice switches to the character's property as
				// soon as a main character is chosen, without rebuilding the part.
				return element != null ? element : fGuidancePanel.getPropertyContainer();
			}
			public int getPropertyID() {
				// Two fixed IDs, one used when a character exists and one used for the container.
				// This must keep the same null test as getPropertyContainer, or the ID would be
				// looked up on the wrong object.
				return fGuidancePanel.getMainCharacter() != null ? 117 : 20;
			}
			// Visible only when a main character exists and its CHARACTER_GENDER is still at its
			// default. With no character the sentence is hidden; a character whose gender was
			// already set also hides it.
			public boolean isVisible() {
				ScriptElement element = fGuidancePanel.getMainCharacter();
				if (element == null) {
					return false;
				}
				return element.findProperty(PropertyIDs.CHARACTER_GENDER).isDefaultValue();
			}
		});
		// prependChoice and appendChoice wrap the options below in the sentence "The protagonist
		// is … ." around the choice.
		part.prependChoice("The protagonist is ");
		// The one option that sets kFemale. Every later pair of she/her and he/his methods is
		// picked by this bit alone.
		part.addOption(new GuidancePart.Option("female") {
			public GuidancePart createNextPart() {
				return createProtagonistChoice(flags | kFemale);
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
	 * Second level of the tree: the protagonist-type choice. It is stored as MAIN_CHARACTER_TYPE
	 * on the main character when one is set, otherwise on the panel's container, and it is always
	 * visible. kFemale only decides the pronoun and the five labels. All five branches receive
	 * flags unchanged; only the hero and comic-hero parts later add kHero.
	 */
	private GuidancePart createProtagonistChoice(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// The opening pronoun comes from the same bit that picks the labels below, so the sentence
		// and its options always agree.
		if ((flags & kFemale) != 0) {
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
				return PropertyIDs.MAIN_CHARACTER_TYPE;
			}
			public boolean isVisible() {
				return true;
			}
		});
		// The labels differ by gender, but the order (hero, comic hero, underdog, outlaw, neither)
		// is the same for both, so each position leads to the same create method.
		String hero;
		String comicHero;
		String underdog;
		String outlaw;
		String neutral;
		if ((flags & kFemale) != 0) {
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
		// Hero branch. createHero adds kHero, which addIncapableWarnings reads at the very end of
		// the story.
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
		// Neither hero nor antihero: no trait text, straight on to the structure choice with flags
		// unchanged.
		part.addOption(new GuidancePart.Option(neutral) {
			public GuidancePart createNextPart() {
				return createNeutral(flags);
			}
		});
		part.addText(".");
		return part;
	}

	/**
	 * Empty part whose only job is to link on. setNextPart builds the structure part at once, and
	 * that part's model options stay lazy.
	 */
	private GuidancePart createNeutral(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.setNextPart(createStructurePart(flags));
		return part;
	}

	/**
	 * Lists hero traits in the wording picked by kFemale, then links to the structure part with
	 * kHero added. Example: kFemale becomes kFemale | kHero. If the reader later answers "unable"
	 * to learn, the "predisposition as heroine" check appears.
	 */
	private GuidancePart createHero(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Exemplary Features of a Heroine", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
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
			part.addParagraph("Exemplary Features of a Hero", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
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
		// kHero is added here rather than at the option, so every path that runs through
		// createHero carries it.
		part.setNextPart(createStructurePart(flags | kHero));
		return part;
	}

	/**
	 * Same path as createHero, adding kHero, with one descriptive paragraph instead of bullets.
	 */
	private GuidancePart createComicHero(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Features of a Comic Heroine", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
			part.addText("The comic hero is characterised by her ignorant invulnerability and her lack of any self-doubt. Whatever she does or whatever happens to her, she always recovers and triumphs in the end. Another characteristic is her infatuation, holy seriousness and sophomoric way with which she pursuits a goal, that objectively speaking is trivial, banal and completely pointless. By holding her own and protecting her subjective claim to fortune against all outer odds she becomes a soldier of fortune, an impostor or a reluctant hero.");
		} else {
			part.addParagraph("Features of a Comic Hero", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
			part.addText("The comic hero is characterised by his ignorant invulnerability and his lack of any self-doubt. Whatever he does or whatever happens to him, he always recovers and triumphs in the end. Another characteristic is his infatuation, holy seriousness and sophomoric way with which he pursuits a goal, that objectively speaking is trivial, banal and completely pointless. By holding his own and protecting his subjective claim to fortune against all outer odds he becomes a soldier of fortune, an impostor or a reluctant hero.");
		}
		part.setNextPart(createStructurePart(flags | kHero));
		return part;
	}

	/**
	 * Underdog traits. Unlike the hero types, flags go on without kHero, so no hero predisposition
	 * warning appears later for an underdog.
	 */
	private GuidancePart createAntiHeroUnderdog(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Exemplary Features of an Underdog-Antiheroine", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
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
			part.addParagraph("Exemplary Features of an Underdog-Antihero", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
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

	/**
	 * Outlaw traits. As with the underdog, flags go on unchanged to the structure part.
	 */
	private GuidancePart createAntiHeroOutlaw(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Exemplary Features of an Outlaw-Antiheroine", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
			part.addBullet("She is rough, has a temper, angry, cynical, destructive.\n");
			part.addBullet("lives according to her own morals, rebels.\n");
			part.addBullet("lives by her own wits\n");
			part.addBullet("shut herself off from society.");
		} else {
			part.addParagraph("Exemplary Features of an Outlaw-Antihero", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
			part.addBullet("He is rough, has a temper, angry, cynical, destructive.\n");
			part.addBullet("lives according to his own morals, rebels.\n");
			part.addBullet("lives by his own wits\n");
			part.addBullet("shut himself off from society.");
		}
		part.setNextPart(createStructurePart(flags));
		return part;
	}

	/**
	 * Entry part. It describes the structure styles, offers the structure model dialog and
	 * branches to one sub-part per model. flags is handed unchanged to whichever
	 * branch is chosen.
	 */
	private GuidancePart createStructurePart(int flags) {
		// Part where the structure model is chosen. A button opens the structure model dialog, and
		// a choice bound to STRUCTURE_MODEL_MODE on the document reports itself as not visible.
		// Its six options each lead to one model's branch. Every branch passes flags on unchanged,
		// apart from the structure bits the model adds.
		GuidancePart structurePart = new GuidancePart(fGuidancePanel, 0);
		structurePart
				.addParagraph(
						"Structure Styles",
						PropertyIDs.GUIDANCE_PART_STRUCTURE_MODELS,
						"Since all cinematic ");
		structurePart.addLink("structure styles", "structure-styles");
		structurePart.addText(
						" are derivatives of the 5-");
		structurePart.addLink("acts", "narrative-units/#Act");
		structurePart.addText(
						"-structure of theatre plays it is possible to switch between them during the story development. The story’s structure follows the plotpoints of the main storyline.\n");
		structurePart.endParagraph();

		structurePart.addButton("Configure structure model…", new Action() {
			@Override
			public void run() {
				// getText() is this anonymous action's own label, "Configure structure model…",
				// because run is a member of that action. The document is passed twice, and
				// hasCustomStructureModelFeature() is handed through to the dialog.
				OutlinePanel.runStructureModelDialog(fDocument, fDocument, fGuidancePanel.getShell(), hasCustomStructureModelFeature(), this, getText());
			}
		});

		// The provider returns the document itself as the container, so the mode is stored per
		// document, not on the main character or the panel's container.
		structurePart.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.fDocument;
			}
			public int getPropertyID() {
				return PropertyIDs.STRUCTURE_MODEL_MODE;
			}
			public boolean isVisible() {
				return false;
			}
		});
		structurePart.addOption(new GuidancePart.Option("Standard model") {
			@Override
			public GuidancePart createNextPart() {
				return createStandardStructurePart(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("Act model") {
			@Override
			public GuidancePart createNextPart() {
				return createActsStructurePart(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("Sequence model") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesStructurePart(flags);
			}
		});
		// The hero's journey goes straight to the twelve-stage intro, the same part that the
		// standard model's "12 stages" option reaches.
		structurePart.addOption(new GuidancePart.Option("Hero’s jorney") {
			@Override
			public GuidancePart createNextPart() {
				return createTwelveStationsIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("Step model") {
			@Override
			public GuidancePart createNextPart() {
				return createStepsStructurePart(flags);
			}
		});
		// Custom model. No structure bit is added, so every numbered heading test fails later and
		// the first heading reads "The Beginning".
		structurePart.addOption(new GuidancePart.Option("Custom model") {
			@Override
			public GuidancePart createNextPart() {
				return createCustomStructurePart(flags);
			}
		});
		return structurePart;
	}

	/**
	 * One sentence noting that the custom structure is not mirrored, then the common beginning
	 * with flags as they are.
	 */
	private GuidancePart createCustomStructurePart(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addText("\nA custom-made structure is not reflected in the storytelling guidance.");
		// Eager link: the common beginning, and the empathy part it links to, are built as soon as
		// this part is.
		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	/**
	 * Standard model: a hidden choice on STRUCTURE_MODEL with one option per preset. Acts go
	 * through their own intros, 6–11 sequences through createSequencesIntro with the matching
	 * count bit, 12 stages through the hero's journey intro, and steps through createStepsIntro.
	 * "no structure model" goes straight to the common beginning with no structure bits.
	 */
	private GuidancePart createStandardStructurePart(int flags) {
		GuidancePart structurePart = new GuidancePart(fGuidancePanel, 0);
		structurePart.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.fDocument;
			}
			public int getPropertyID() {
				return PropertyIDs.STRUCTURE_MODEL;
			}
			public boolean isVisible() {
				return false;
			}
		});
		structurePart.addOption(new GuidancePart.Option("2 acts") {
			@Override
			public GuidancePart createNextPart() {
				return createTwoActIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("3 acts") {
			@Override
			public GuidancePart createNextPart() {
				return createThreeActIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("4 acts") {
			@Override
			public GuidancePart createNextPart() {
				return createFourActIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("5 acts") {
			@Override
			public GuidancePart createNextPart() {
				return createFiveActIntro(flags);
			}
		});
		// The six sequence presets share one intro and differ only in the count bit. Example: "8
		// sequences" gives kEightStations | kSequences, so the first heading reads "Sequence 1"
		// with TURNING_POINT_OUTLINE.
		structurePart.addOption(new GuidancePart.Option("6 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kSixStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("7 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kSevenStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("8 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kEightStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("9 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kNineStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("10 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kTenStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("11 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kElevenStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("12 stages") {
			@Override
			public GuidancePart createNextPart() {
				return createTwelveStationsIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("steps") {
			@Override
			public GuidancePart createNextPart() {
				return createStepsIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("no structure model") {
			@Override
			public GuidancePart createNextPart() {
				// No structure bits are added, so the headings fall back to "The Beginning",
				// "Middle part" and "Ending".
				return createCommonBeginning(flags);
			}
		});
		return structurePart;
	}

	/**
	 * Act model with counts 2 to 12, stored as STRUCTURE_ACTS_COUNT. Counts 2 to 5 reuse the act
	 * intros of the standard model. Counts 6 to 12 skip any intro paragraph and go straight to the
	 * common beginning with the count bit and kActs set.
	 */
	private GuidancePart createActsStructurePart(int flags) {
		GuidancePart structurePart = new GuidancePart(fGuidancePanel, 0);
		structurePart.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.fDocument;
			}
			public int getPropertyID() {
				return PropertyIDs.STRUCTURE_ACTS_COUNT;
			}
			public boolean isVisible() {
				return false;
			}
		});
		structurePart.addOption(new GuidancePart.Option("2 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createTwoActIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("3 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createThreeActIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("4 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createFourActIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("5 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createFiveActIntro(flags);
			}
		});
		structurePart.addOption(new GuidancePart.Option("6 Acts") {
			@Override
			public GuidancePart createNextPart() {
				// Example: "6 Acts" sets kSixStations | kActs. The headings then read "Act 1" at
				// the beginning, "Act 2" at the refusal, "Act 3" for the middle part, "Act 4" at
				// station 8, "Act 5" at station 10 and "Act 6" at station 12.
				return createCommonBeginning(flags | kSixStations | kActs);
			}
		});
		structurePart.addOption(new GuidancePart.Option("7 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags | kSevenStations | kActs);
			}
		});
		structurePart.addOption(new GuidancePart.Option("8 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags | kEightStations | kActs);
			}
		});
		structurePart.addOption(new GuidancePart.Option("9 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags | kNineStations | kActs);
			}
		});
		structurePart.addOption(new GuidancePart.Option("10 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags | kTenStations | kActs);
			}
		});
		structurePart.addOption(new GuidancePart.Option("11 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags | kElevenStations | kActs);
			}
		});
		structurePart.addOption(new GuidancePart.Option("12 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(flags | kTwelveStations | kActs);
			}
		});
		return structurePart;
	}

	/**
	 * Sequence model with counts 2 to 12, stored as STRUCTURE_SEQUENCES_COUNT. Every option goes
	 * through the sequences intro, so, unlike the act model, each count gets the same explanatory
	 * paragraph.
	 */
	private GuidancePart createSequencesStructurePart(int flags) {
		GuidancePart structurePart = new GuidancePart(fGuidancePanel, 0);
		structurePart.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.fDocument;
			}
			public int getPropertyID() {
				return PropertyIDs.STRUCTURE_SEQUENCES_COUNT;
			}
			public boolean isVisible() {
				return false;
			}
		});
		structurePart.addOption(new GuidancePart.Option("2 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				// Example: "2 Sequences" gives kTwoStations | kSequences. The headings are
				// "Sequence 1" with TWO_ACTS_OUTLINE at the beginning, "Middle part" for the
				// second act, "Sequence 2" with TWO_ACTS_OUTLINE at station 8 and "Ending" at
				// station 10.
				return createSequencesIntro(flags,	kTwoStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("3 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kThreeStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("4 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kFourStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("5 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kFiveStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("6 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kSixStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("7 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kSevenStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("8 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kEightStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("9 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kNineStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("10 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kTenStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("11 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kElevenStations);
			}
		});
		structurePart.addOption(new GuidancePart.Option("12 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(flags,	kTwelveStations);
			}
		});
		return structurePart;
	}

	/**
	 * Each act intro ORs its count bit and kActs into flags, adds one explanatory paragraph and
	 * links on to the common beginning. For two acts the headings are "Act 1", then "Middle part",
	 * because no second-act test matches two units, then "Act 2" at station 8 and "Ending" at
	 * station 10.
	 */
	private GuidancePart createTwoActIntro(int flags) {
		/*
		 * 2-Acts
		 */
		int actualFlags = flags | (kTwoStations | kActs);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"2 Acts",
				PropertyIDs.GUIDANCE_PART_MODEL_ACTS,
				"Structuring a story into two ");
		part.addLink("acts",
				"narrative-units/#Act");
		part.addText(
				" divides it into two halves. In antique drama the first half constituted the rising action up to the ");
		part.addLink("midpoint",
				"turning-points/#Midpoint");
		part.addText(", and the second half the falling action until the end of the story.");

		// The widened actualFlags, not the incoming flags, must be passed on, or every later
		// heading would lose its unit name and number.
		part.setNextPart(createCommonBeginning(actualFlags));
		return part;
	}

	/**
	 * Three acts give "Act 1" with THREE_ACTS_OUTLINE, then "Act 2 / part A" (the only designator
	 * chosen by both kThreeStations and kActs), then "Act 3" at station 10. Station 8 adds no
	 * heading for three units.
	 */
	private GuidancePart createThreeActIntro(int flags) {
		/*
		 * 3-Acts
		 */
		int actualFlags = flags | (kThreeStations | kActs);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"3 Acts",
				PropertyIDs.GUIDANCE_PART_MODEL_ACTS,
				"The 3-");
		part.addLink("act", "narrative-units/#Act");
		part
				.addText("-style constitutes the proto-type of the closed story structure. As the most basic style it is suitable for short stories and single  ");
		part.addLink("storylines", "plot/#Plotline");
		part.addText(". The second act is about twice as long as the first and third act.");

		part.setNextPart(createCommonBeginning(actualFlags));
		return part;
	}

	/**
	 * Four acts give "Act 1", "Act 2" for the middle part, "Act 3" at station 8 and "Act 4" at
	 * station 10. Acts 1, 3 and 4 use THREE_ACTS_OUTLINE, as the three-act model does.
	 */
	private GuidancePart createFourActIntro(int flags) {
		/*
		 * 4-Acts
		 */
		int actualFlags = flags | (kFourStations | kActs);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"4 Acts",
				PropertyIDs.GUIDANCE_PART_MODEL_ACTS,
				"The 4-");
		part.addLink("act", "narrative-units/#Act");
		part
				.addText("-style is different to the 3-act-style only in that it separates the middle act in two, since it is about twice as long as the first and last act.");

		part.setNextPart(createCommonBeginning(actualFlags));
		return part;
	}

	/**
	 * Five acts give "Act 1" (TURNING_POINT_OUTLINE), "Act 2" at the refusal, "Middle part" for
	 * the second act, then "Act 3" at station 7, "Act 4" at station 9 and "Act 5" at station 11,
	 * all with FIVE_ACTS_OUTLINE. Station 10 falls back to "Ending".
	 */
	private GuidancePart createFiveActIntro(int flags) {
		/*
		 * 5-Acts
		 */
		int actualFlags = flags | (kFiveStations | kActs);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"5 Acts",
				PropertyIDs.GUIDANCE_PART_MODEL_ACTS,
				"In the classic 5-");
		part.addLink("act", "narrative-units/#Act");
		part
				.addText(
						"-style, the acts had the names exposition, complication, peripeteia, retardation, and denouement. Contrary to the 3-act-style, all acts are about the same length.");

		part.setNextPart(createCommonBeginning(actualFlags));
		return part;
	}

	/**
	 * mask2Set is the single count bit chosen by the caller, and kSequences is added here so
	 * getStructureUnitName returns "Sequence". Example for seven: "Sequence 1" at the beginning, 2
	 * at the refusal, 3 for the middle part, 4 at station 7, 5 at station 8, 6 at station 10 and 7
	 * at station 12.
	 */
	private GuidancePart createSequencesIntro(int flags, int mask2Set) {
		/*
		 * Sequences-Style
		 */
		int actualFlags = flags | (mask2Set | kSequences);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"Sequences-structure",
				PropertyIDs.GUIDANCE_PART_MODEL_SEQUENCES,
				"The ");
		part.addLink(
				"sequence", "narrative-units/#Sequence");
		part
				.addText(
						"-structure allows to structure even complex stories precisely into well defined units. It originates from the fact that films used to be made up of eight film rolls. To preserve the dramatic arc, rolls used to be changed after a sequence. Until the 1950s, most Hollywood screenplays were formatted with sequences explicitly identified.\n"
								+ "Each sequence consists of 8 to 15 pages / minutes and ends with a turning point. By focusing on the dramatic aspects of each sequence, the challenges of the story as a whole can be mastered more easily. The exact number of sequences may vary.");

		// Eager link, as in the act intros. The beginning part and its empathy successor are built
		// with the widened flags.
		part.setNextPart(createCommonBeginning(actualFlags));
		return part;
	}

	/**
	 * Twelve stages give a heading on every part: "Stage 1" at the beginning, 2 at the inciting
	 * incident, 3 at the refusal, 4 at plot point 1, 5 for the middle part, and so on through 6 to
	 * 9, then 10 at station 10, 11 at the climax and 12 at the end.
	 */
	private GuidancePart createTwelveStationsIntro(int flags) {
		/*
		 * Hero's Journey
		 */
		int actualFlags = flags | (kTwelveStations | kStages);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Twelve Stage Hero's Journey", PropertyIDs.GUIDANCE_PART_MODEL_TWELVE_STATIONS,
						"The hero's journey is a model for the meta structure of a story. It represents the protagonist's psychic developmental process in 12 stages: "
								+ "The journey first plunges the protagonist into an existential crisis and leads to a collapse. But the protagonist makes the breakthrough and finally emerges strengthened and matured from this experience. In short: “growth through crisis” or “from breakdown to breakthrough”.\n"
								+ "The shape of the hero’s journey is a circular movement, starting in the ordinary (day) world. The journey leads the protagonist across the threshold down to the night world before returning to the day world - with day world and night world representing opposing values. In this way, the hero's journey allows an in-depth reflection of the story.\n\n"
								+ "The Storytelling panel does not reflect the stages and specific content of the hero's journey.");

		// The closing sentence says the stages are not shown; only the numbered headings come from
		// kTwelveStations.
		part.setNextPart(createCommonBeginning(actualFlags));
		return part;
	}

	/**
	 * Step model reached from the mode choice. Only kSteps is added, with no count bit, so the
	 * unit word is "Step" but every numbered heading test fails. The beginning falls back to "The
	 * Beginning", the middle to "Middle part" and the end to "Ending".
	 */
	private GuidancePart createStepsStructurePart(int flags) {
		/*
		 * Steps Style
		 */
		int actualFlags = flags | kSteps;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Step model", PropertyIDs.GUIDANCE_PART_MODEL_OPEN,
				"The story is displayed in a ");
		part.addLink("Step",
				"narrative-units/#Step");
		part.addText(" model.");

		part.setNextPart(createCommonBeginning(actualFlags));
		return part;
	}

	/**
	 * Reached from the standard model's "steps" option. It sets the same single kSteps bit as
	 * createStepsStructurePart and differs only in its longer text.
	 */
	private GuidancePart createStepsIntro(int flags) {
		/*
		 * Steps Style
		 */
		int actualFlags = flags | kSteps;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Steps", PropertyIDs.GUIDANCE_PART_MODEL_OPEN, "It is also possible to use ");
		part.addLink("steps", "narrative-units/#Step");
		part
				.addText(
						" as structural units. To do this you create as many steps as you need for your structure. This structure option is suitable for specific "
								+ "step-models developed primarily by US-American script master teachers. The number of steps varies according to each theory. Furthermore, it can be used to develop pure ");
		part.addLink("comedies", "genre-2/#Comedy");
		part
				.addText(
						" as well as epic, episodic, experimental or documentary material of all lengths following an ");
		part.addLink("open story structure",
						"film-and-dramaturgy/#OpenStoryStructure");
		part
				.addText(" .\nBut the step-model also comes in quite handy for writers who don’t want to think about structure yet and prefer to develop their story without a structural framework.");

		part.setNextPart(createCommonBeginning(actualFlags));
		return part;
	}

	/*
	 * Common beginning shared by all structure models
	 */
	private GuidancePart createCommonBeginning(int flags) {
		// The flag word decides the first structure heading and, through the kFemale bit, which
		// empathy part follows.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		// Opens the common beginning shared by every structure path, whichever model was chosen.
		part.addParagraph("Turning-Points", PropertyIDs.GUIDANCE_PART_TURNING_POINTS,
				"Each storyline has its own ");
		part.addLink("turning-points",
				"turning-points/#Turning-points");
		part
				.addText(
						". A turning-point causes the (storyline’s) main-character to get closer or further away from her goal. Therefore, a turning-point steers "
								+ "the storyline towards the positive or the negative for the character.");

		// Add (first) structural unit 1; the structure flags pick the property shown with it
		String name = getStructureUnitName(flags) + " 1";
		// -1 stays when no count bit matches, together with the name "The Beginning". Examples: 3
		// acts give "Act 1" with THREE_ACTS_OUTLINE; 8 sequences give "Sequence 1" with
		// TURNING_POINT_OUTLINE; 12 stages give "Stage 1" with OUTLINE.
		int firstTurningPropertyId = -1;
		if ((flags & kTwoStations) != 0) {
			firstTurningPropertyId = PropertyIDs.TWO_ACTS_OUTLINE;
		} else if ((flags & (kThreeStations | kFourStations)) != 0) {
			firstTurningPropertyId = PropertyIDs.THREE_ACTS_OUTLINE;
		} else if ((flags & kFiveStations) != 0) {
			firstTurningPropertyId = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & (kSixStations | kSevenStations | kEightStations | kNineStations | kTenStations)) != 0) {
			firstTurningPropertyId = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & (kElevenStations | kTwelveStations)) != 0) {
			firstTurningPropertyId = PropertyIDs.OUTLINE;
		} else {
			// Reached for steps, custom and "no structure model". The unit name from
			// getStructureUnitName is thrown away, so no "Step 1" or " 1" heading appears.
			name = "The Beginning";
		}
		// Only this heading and the second-act and third-act intros pass a part ID; all other
		// structure headings pass -1. The 0 here starts the per-stage index that rises to 11 at
		// the end.
		addStructureHeading(part, PropertyIDs.GUIDANCE_PART_FIRST_ACT_INTRO, name, 0, firstTurningPropertyId);

		part.addText("\n<b>The beginning is about setting up all crucial basic story elements: It outlines the narrated world with all its distinctiveness and rules. The setting and narrative tone are established while the main character and his environment are characterised.</b>");

		part.addParagraph("Prologue", PropertyIDs.GUIDANCE_PART_PROLOG,
						"A story may be preceded by a prologue which is an exposing scene or sequence immediately arousing the interest of the audience. It has no direct connection to the subsequent scene. Often the prologue is separated from the rest of the story through the ");
		part.addLink("title", "text-types/#Title");
		part
				.addText(" In its dramatic function the prologue ");
		part.addLink("sets up", "narration-techniques/#PlantingPayOff");
		part
				.addText(
						" a piece of information which gets its pay-off during a later point in the story, i.e. is resolved. The story raises a question before it starts at a completely different point. "
								+ "Quite often the prologue portrays a highly dramatic event that takes place before or at the end of the narrated time of the story, i.e. a ");
		part.addLink("flashback", "montage-techniques/#Flash");
		part.addText(" oder ");
		part.addLink("flash-forward",
				"montage-techniques/#Flash");
		part
				.addText(
						". It is also quite common to present the antagonist as the threat he’s posing. In a  ");
		part.addLink("comedy", "genre-2/#Comedy");
		part
				.addText(" the prologue is often used to establish the story’s humorous ");
		part.addLink("narrative tone", "narrative-tone");
		part.addText(" with a trenchant scene that makes for laughs.");

		part.addParagraph("Establishing the genre and narrative tone", PropertyIDs.GUIDANCE_PART_MOVIE_MOOD,
				"At the beginning of the story it is important to choose the ");
		part.addLink("genre", "genre-2");
		part.addText(" and the ");
		part.addLink("narrative tone", "narrative-tone");
		part
				.addText(" in a way that it defines the tonal distinctiveness of the story and communicates its specific mood and atmosphere (i.e. through  ");
		part.addLink("foreshadowing", "narration-techniques/#Foreshadowing");
		part
				.addText(
						"). It is important that the established narrative tone ‘fits’ the story as a whole, because it creates expectations among the audience. A continuous tonality creates coherency in a story. This doesn’t mean that every scene needs to have the same narrative tone, but that the specific mixture of individual narrative tones creates an overall coherent tonality for the story. "
								+ "Together with the narrative tone, the narrative tempo and the ");
		part.addLink("narrative perspective", "narrative-point-of-view");
		part.addText(" should be set at the beginning.");

		// Closes the tone paragraph so the genre and narrative-tone fields follow on their own
		// lines.
		part.endParagraph();
		addDocumentPropertyTextField(part, "\n\nGenre: ", PropertyIDs.GUIDANCE_FIELD_GENRE);
		addDocumentPropertyTextField(part, "\nNarrative tone: ", PropertyIDs.GUIDANCE_FIELD_NARRATIVE);

		// Empathy female
		if ((flags & kFemale) != 0) {
			// Eager link. The empathy part is built now, but the branches behind its life-quality
			// options are built only when one is picked.
			part.setNextPart(createEmpathyFemale(flags));
		} else {
			part.setNextPart(createEmpathyMale(flags));
		}

		return part;
	}

	/**
	 * Shared by all four life-quality branches of both genders, so the hook, leitmotif and
	 * key-line fields appear whichever life quality is chosen. The closing text at the end of the
	 * story asks about the same key-line and leitmotif again.
	 */
	private void addHookParagraph(GuidancePart part) {
		part.addParagraph("Hook, Leitmotif and Key-line", PropertyIDs.GUIDANCE_PART_HOOK, "The <b>Hook</b> catches the audience by arousing their attention.\nThe ");
		part.addBoldLink("leitmotif", "narrative-categories/#Motif");
		part.addText(" is a strong image that contains a contradiction. It is the metaphor for the hidden theme of the story and may reappear throughout the story.\n"
			+ "The <b>key-line</b> is the sentence that verbally encapsulates the story. It shouldn’t be fully exposed at the outset of the story. It should reappear shortly before the end of the story and make sure that the audience ‘finally gets it’.");
		addDocumentPropertyTextField(part, "\n\nHook: ", PropertyIDs.GUIDANCE_FIELD_HOOK);
		addDocumentPropertyTextField(part, "\nLeitmotif: ", PropertyIDs.GUIDANCE_FIELD_LEAD_MOTIVE);
		addDocumentPropertyTextField(part, "\nKey-line: ", PropertyIDs.GUIDANCE_FIELD_MAIN_MESSAGE);
	}

	/**
	 * Empathy, initial-crisis and habitual-life texts with he/his wording, then the
	 * OLD_LIVE_QUALITY choice. Each of the four options leads to a dramatic-fall part that ORs in
	 * one bit: kHappy, kSatisfied, kDissatisfied or kUnhappy. After plot point 1 those bits decide
	 * whether the "not established stakes" or the "no established discrepancy" check is shown.
	 */
	private GuidancePart createEmpathyMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addParagraph("Empathy", PropertyIDs.GUIDANCE_PART_LINKING_AUDIENCE,
			"To achieve a connection between the protagonist and the audience it is important for the writer to create empathy among the audience. It develops when the audience can relate to and understand the hopes, wishes, and motivations of the protagonist. It reveals itself in ");
		part.addLink("laughing with", "humour/#TypesOfLaughter");
		part.addText(", crying with, being desparate with, and suffering with the protagonist.\n" + "To increase the ");
		part.addLink("emotional", "wiki/emotion-2");
		part.addText(" response of the audience the writer may try to achieve ");
		part.addLink("identifikation", "characters/#ConnectingCharacterAndAudience");
		part.addText(" and ");
		part.addLink("immersion", "characters/#ConnectingCharacterAndAudience");
		part.addText(". To do this a ");
		part.addLink("character-focused point-of-view", "narrative-point-of-view/#Character-focusedStorytelling");
		part.addText(" as well as a sensual narration are useful.");

		part.addParagraph("Initial Crisis", PropertyIDs.GUIDANCE_PART_FIRST_CRISIS,
			"Starting in medias res is used to achieve a fast characterisation of the protagonist at the outset; e.g. he is introduced in the middle of a threatening situation. His way of dealing with it will expose his strengths and weaknesses.");
		addDocumentPropertyTextField(part, "\n\nInitial crisis: ", PropertyIDs.GUIDANCE_FIELD_INITIAL_CRISIS);

		part.addParagraph("Habitual Life", PropertyIDs.GUIDANCE_PART_OLD_WORLD,
			"Introduce the protagonist’s habitual life. His world is static: the same things happen again and again. The protagonist’s every-day is comprised of: the people in his life (life partner, family, friends, relationships) as well as his social background, her home, her city (please, see ");
		part.addLink("setting", "Setting");
		part.addText("), his working life, his hobbies. The every-day life often is made up of one pole – ‘paradise’ or ‘rat race’. At best it is a desirable, harmonic comfort zone of cooperation and mutual support; at worst a meaningless routine of coexistence and battle.");
		addOldLiveField(part, "Habitual life");

		part.addText("\n\nIn the beginning the protagonist leads a ");
		// This overload takes only the property ID, not a provider. The options follow in the
		// order happy, satisfied, un-satisfied, unhappy, and the sentence closes with " life."
		// after them.
		part.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
		part.addOption(new GuidancePart.Option("happy") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("satisfied") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("un-satisfied") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("unhappy") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyMale(flags);
			}
		});
		part.addText(" life.");
		return part;
	}

	/**
	 * Happy and satisfied lives get the "heroes fall" paragraph and field, since the text argues
	 * that a protagonist with more has more to lose. Both then add the hook paragraph and link on
	 * to the inciting incident with kHappy or kSatisfied set.
	 */
	private GuidancePart createDramaticFallHappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | kHappy;
		part.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL,
			"The happier the protagonist is with his life the more is at stake for him. The danger of losing his most beloved and everything he has accomplished in his life because of what is going to happen is palpable: the more one has, the more one has to lose.");
		// Drop-height field, shown only on the happy and satisfied paths; the two lower life
		// qualities never ask for it.
		addDocumentPropertyTextField(part, "\n\nHeroes fall: ", PropertyIDs.GUIDANCE_FIELD_DROP_HEIGHT);

		addHookParagraph(part);

		// The widened f, not flags, must go on, so that the positive plot-point-1 continuation can
		// show its discrepancy check with the word "happy".
		part.setNextPart(createIncitingIncidentMale(f));

		return part;
	}

	private GuidancePart createDramaticFallSatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | kSatisfied;
		part.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL,
			"The more satisfied the protagonist is with his life the more is at stake for him. The danger of losing his most beloved and everything he has accomplished in his life because of what is going to happen is palpable: the more one has, the more one has to lose.");
		addDocumentPropertyTextField(part, "\n\nHeroes fall: ", PropertyIDs.GUIDANCE_FIELD_DROP_HEIGHT);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(f));

		return part;
	}

	/**
	 * Dissatisfied and unhappy lives skip the fall paragraph and go straight to the hook and the
	 * inciting incident. kDissatisfied makes the negative plot-point-1 branch show the stakes
	 * check with the word "un-satisfied".
	 */
	private GuidancePart createDramaticFallDissatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | kDissatisfied;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(f));

		return part;
	}

	/**
	 * kUnhappy triggers the same stakes check as kDissatisfied, but its text uses the word
	 * "unhappy".
	 */
	private GuidancePart createDramaticFallUnhappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | kUnhappy;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(f));

		return part;
	}

	/**
	 * Mirror of createEmpathyMale with she/her wording. The options and their order are the same,
	 * each leading to the female dramatic-fall method of the same life quality. Its "laughing
	 * with" link points to a different page than the he/his version.
	 */
	private GuidancePart createEmpathyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addParagraph("Empathy", PropertyIDs.GUIDANCE_PART_LINKING_AUDIENCE,
			"To achieve a connection between the protagonist and the audience it is important for the writer to create empathy among the audience. It develops when the audience can relate to and understand the hopes, wishes, and motivations of the protagonist. It reveals itself in ");
		part.addLink("laughing with", "komik/#Lacharten");
		part.addText(", crying with, being desparate with, and suffering with the protagonist.\n" + "To increase the ");
		part.addLink("emotional", "wiki/emotion-2");
		part.addText(" response of the audience the writer may try to achieve ");
		part.addLink("identifikation", "characters/#ConnectingCharacterAndAudience");
		part.addText(" and ");
		part.addLink("immersion", "characters/#ConnectingCharacterAndAudience");
		part.addText(". To do this a ");
		part.addLink("character-focused point-of-view", "narrative-point-of-view/#Character-focusedStorytelling");
		part.addText(" as well as a sensual narration are useful.");

		part.addParagraph("Initial Crisis", PropertyIDs.GUIDANCE_PART_FIRST_CRISIS,
			"Starting in medias res is used to achieve a fast characterisation of the protagonist at the outset; e.g. she is introduced in the middle of a threatening situation. Her way of dealing with it will expose her strengths and weaknesses.");
		addDocumentPropertyTextField(part, "\n\nInitial crisis: ", PropertyIDs.GUIDANCE_FIELD_INITIAL_CRISIS);

		part.addParagraph("Habitual Life", PropertyIDs.GUIDANCE_PART_OLD_WORLD,
			"Introduce the protagonist’s habitual life. Her world is static: the same things happen again and again. The protagonist’s every-day is comprised of: the people in her life (life partner, family, friends, relationships) as well as her social background, her home, her city (please, see ");
		part.addLink("setting", "Setting");
		part.addText("), her working life, her hobbies. The every-day life often is made up of one pole – ‘paradise’ or ‘rat race’. At best it is a desirable, harmonic comfort zone of cooperation and mutual support; at worst a meaningless routine of coexistence and battle.");
		addOldLiveField(part, "Habitual life");

		part.addText("\n\nIn the beginning the protagonist leads a ");

		part.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
		part.addOption(new GuidancePart.Option("happy") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallHappyFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("satisfied") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallSatisfiedFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("un-satisfied") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallDissatisfiedFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("unhappy") {
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyFemale(flags);
			}
		});
		part.addText(" life.");
		return part;
	}

	private GuidancePart createDramaticFallHappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | kHappy;
		part.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL,
			"The happier the protagonist is with her life the more is at stake for her. The danger of losing her most beloved and everything she has accomplished in her life because of what is going to happen is palpable: the more one has, the more one has to lose.");
		addDocumentPropertyTextField(part, "\n\nHeroes fall: ", PropertyIDs.GUIDANCE_FIELD_DROP_HEIGHT);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(f));

		return part;
	}

	private GuidancePart createDramaticFallSatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | kSatisfied;
		part.addParagraph("Extend of the heroes fall", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL,
			"The more satisfied the protagonist is with her life the more is at stake for her. The danger of losing her most beloved and everything she has accomplished in her life because of what is going to happen is palpable: the more one has, the more one has to lose.");
		addDocumentPropertyTextField(part, "\n\nHeroes fall: ", PropertyIDs.GUIDANCE_FIELD_DROP_HEIGHT);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(f));

		return part;
	}

	private GuidancePart createDramaticFallDissatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | kDissatisfied;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(f));

		return part;
	}

	private GuidancePart createDramaticFallUnhappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		int f = flags | kUnhappy;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(f));

		return part;
	}

	/**
	 * Opens the inciting-incident part with the station interaction for "the beginning" (index 0).
	 * A heading for unit 2 is added only for eleven or twelve units, the only models that start a
	 * new unit here. Example: 12 stages add "Stage 2" with OUTLINE; 3 acts add nothing.
	 */
	private void addCommonPlotPoint1(GuidancePart part, int flags) {
		part.addStationInteraction("the beginning", 0);
		String structureUnit = getStructureUnitName(flags);
		// Both branches add the same "X 2" heading with OUTLINE; they are split by bit but behave
		// alike.
		if ((flags & kTwelveStations) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 1, PropertyIDs.OUTLINE);
		} else if ((flags & kElevenStations) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 1, PropertyIDs.OUTLINE);
		}
	}

	/**
	 * The second constructor argument rises along the story: 0 up to the beginning, 1 here, 2 at
	 * the refusal, and so on up to 11 at the last part. The station interaction added first in
	 * each part mostly uses one less. The IMPULSE_DIRECTION choice picks the positive, negative or
	 * neutral refusal.
	 */
	private GuidancePart createIncitingIncidentMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		addCommonPlotPoint1(part, flags);
		part.addParagraph("Inciting Incident", PropertyIDs.GUIDANCE_PART_KICK_OFF,
			"The inciting incident leads to the ");
		part.addLink("main conflict", "narrative-categories/#Conflict");
		part.addText(". It heralds, interprets and announces the main conflict: the protagonist receives a message, discovers some information or a sign. He receives the call to adventure that will take him away from his known life. This call may be an emergency call, a wake-up call or a siren call: a warning, a threat, a disturbance or an attack, but also a promise, an offer, a chance, a temptation or catalyst. By letting the call sound several times, even more emphasis is given to it. It becomes clear: For the protagonist a change in his life is looming ahead.\n");
		part.addCheckboxParagraph("Impulse", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK,
			"The protagonist experiences an impulse through the inciting incident: He is asked to deal with a certain task. He is pulled out of his passive state and put on alert.");
		// Ends the impulse check paragraph so the choice sentence starts on its own.
		part.endParagraph();

		part.addText("\n\nThe <b>inciting incident</b> is ");
		// Four options. "no change" and "non-existent" both lead to the neutral refusal; only the
		// second adds kNoImpulse, which drops the inciting-incident outline there.
		part.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
		part.addOption(new GuidancePart.Option("positive") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("negative") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("no change") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("non-existent") {
			@Override
			public GuidancePart createNextPart() {
				// 0x1000000 marks a non-existent inciting incident
				return createRefusalNeutralMale(flags | kNoImpulse);
			}
		});
		part.addText(" for the protagonist.");

		return part;
	}

	private GuidancePart createIncitingIncidentFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		addCommonPlotPoint1(part, flags);
		part.addParagraph("Inciting Incident", PropertyIDs.GUIDANCE_PART_KICK_OFF,
			"The inciting incident leads to the ");
		part.addLink("main conflict", "narrative-categories/#Conflict");
		part.addText(". It heralds, interprets and announces the main conflict: the protagonist receives a message, discovers some information or a sign. She receives the call to adventure that will take her away from her known life. This call may be an emergency call, a wake-up call or a siren call: a warning, a threat, a disturbance or an attack, but also a promise, an offer, a chance, a temptation or catalyst. By letting the call sound several times, even more emphasis is given to it. It becomes clear: For the protagonist a change in her life is looming ahead.\n");
		part.addCheckboxParagraph("Impulse", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, "The protagonist experiences an impulse through the inciting incident: She is asked to deal with a certain task. She is pulled out of her passive state and put on alert.");
		part.endParagraph();

		part.addText("\n\nThe <b>inciting incident</b> is ");
		part.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
		part.addOption(new GuidancePart.Option("positive") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("negative") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("no change") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("non-existent") {
			@Override
			public GuidancePart createNextPart() {
				// 0x1000000 marks a non-existent inciting incident
				return createRefusalNeutralFemale(flags | kNoImpulse);
			}
		});
		part.addText(" for the protagonist.");

		return part;
	}

	/**
	 * Station interaction 1, then the heading for the unit that starts at the refusal. Examples: 7
	 * sequences add "Sequence 2" with TURNING_POINT_OUTLINE, 9 sequences "Sequence 2" with
	 * OUTLINE, 12 stages "Stage 3", 5 acts "Act 2" with FIVE_ACTS_OUTLINE. Two, three and four
	 * units add nothing here.
	 */
	private void addCommonRefusal(GuidancePart part, int flags) {
		part.addStationInteraction("this part", 1);

		// heading depends on the chosen structure bits
		String structureUnit = getStructureUnitName(flags);
		if ((flags & (kSixStations | kSevenStations | kEightStations)) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 2, PropertyIDs.TURNING_POINT_OUTLINE);
		} else if ((flags & (kNineStations | kTenStations)) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 2, PropertyIDs.OUTLINE);
		} else if ((flags & kElevenStations) != 0) {
			addStructureHeading(part, -1, structureUnit + " 3", 2, PropertyIDs.OUTLINE);
		} else if ((flags & kTwelveStations) != 0) {
			addStructureHeading(part, -1, structureUnit + " 3", 2, PropertyIDs.OUTLINE);
		} else if ((flags & kFiveStations) != 0) {
			addStructureHeading(part, -1, structureUnit + " 2", 2, PropertyIDs.FIVE_ACTS_OUTLINE);
		}
	}

	/**
	 * The inciting-incident outline (index 0) comes first, then the heading and the refusal text.
	 * The negative and positive refusals differ only in their opening sentence and in which
	 * plot-point-1 part follows.
	 */
	private GuidancePart createRefusalNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		addTurningPointOutline(part, 0, "Inciting incident");
		addCommonRefusal(part, flags);
		part.addParagraph("Refusal", PropertyIDs.GUIDANCE_PART_REFUSAL,
			"The protagonist’s first reaction to the inciting incident is defence ");
		addRefusalContinuedMale(part);
		// Eager link to the plot-point-1 part built after a negative inciting incident; its
		// direction options stay lazy.
		part.setNextPart(createTurningPoint1NegativeMale(flags));
		return part;
	}

	private GuidancePart createRefusalNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		addTurningPointOutline(part, 0, "Inciting incident");
		addCommonRefusal(part, flags);
		part.addParagraph("Refusal", PropertyIDs.GUIDANCE_PART_REFUSAL,
			"The protagonist’s first reaction to the inciting incident is defence ");
		addRefusalContinuedFemale(part);
		part.setNextPart(createTurningPoint1NegativeFemale(flags));
		return part;
	}

	/**
	 * Positive inciting incident: same refusal body, but the opening stresses that defence comes
	 * even after good news, and the positive plot-point-1 part follows.
	 */
	private GuidancePart createRefusalPositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		addTurningPointOutline(part, 0, "Inciting incident");
		addCommonRefusal(part, flags);
		part.addParagraph("Refusal", PropertyIDs.GUIDANCE_PART_REFUSAL,
			"Even when the inciting incident is positive for the protagonist: His first reaction is defence ");
		addRefusalContinuedMale(part);
		part.setNextPart(createTurningPoint1PositiveMale(flags));
		return part;
	}

	private GuidancePart createRefusalPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		addTurningPointOutline(part, 0, "Inciting incident");
		addCommonRefusal(part, flags);
		part.addParagraph("Refusal", PropertyIDs.GUIDANCE_PART_REFUSAL,
			"Even when the inciting incident is positive for the protagonist: Her first reaction is defence ");
		addRefusalContinuedFemale(part);
		part.setNextPart(createTurningPoint1PositiveFemale(flags));
		return part;
	}

	/**
	 * The neutral refusal skips the refusal paragraph and field and starts with the need. The
	 * inciting-incident outline is left out when kNoImpulse is set, since there is then no
	 * inciting incident to outline.
	 */
	private GuidancePart createRefusalNeutralMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		if ((flags & kNoImpulse) == 0) {
			addTurningPointOutline(part, 0, "Inciting incident");
		}
		addCommonRefusal(part, flags);
		part.addParagraph("Need", PropertyIDs.GUIDANCE_PART_NEED,
			"The protagonist’s need is an inner deficit that he’s not even aware of (yet).");
		addRefusalContinuedNeedMale(part);
		part.setNextPart(createTurningPoint1NeutralMale(flags));
		return part;
	}

	private GuidancePart createRefusalNeutralFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		if ((flags & kNoImpulse) == 0) {
			addTurningPointOutline(part, 0, "Inciting incident");
		}
		addCommonRefusal(part, flags);
		part.addParagraph("Need", PropertyIDs.GUIDANCE_PART_NEED,
			"The protagonist’s need is an inner deficit that she’s not even aware of (yet).");
		addRefusalContinuedNeedFemale(part);
		part.setNextPart(createTurningPoint1NeutralFemale(flags));
		return part;
	}

	/**
	 * Completes the refusal paragraph that the caller opened with text ending in "defence ". It
	 * then adds the refusal field and a need paragraph that reuses addRefusalContinuedNeedMale, so
	 * the need text and field appear on every refusal path.
	 */
	private void addRefusalContinuedMale(GuidancePart part) {
		part.addText("because he can’t yet predict the consequences. He’s too attached "
			+ "to his current life and doesn’t want to give up his comforts, his "
			+ "habits and safety. He’s afraid of change, the unknown and her own "
			+ "weaknesses or he doubts his own ability to meet this challenge. His "
			+ "belief in his abilities is not strong enough. Maybe he’s playing hard-to-"
			+ "get and wants to be convinced. So initially he refuses the call to "
			+ "adventure which stops the advancing of the plot for now. This leads "
			+ "to stagnation, a retarding moment.");
		// Refusal field, offered only on the positive and negative paths; the neutral path never
		// calls this method.
		addDocumentPropertyTextField(part, "\n\nRefusal: ", PropertyIDs.GUIDANCE_FIELD_REFUSAL);

		part.addParagraph("Need", PropertyIDs.GUIDANCE_PART_NEED, 
			"Often the protagonist’s refusal is linked to his need: an inner deficit, one he’s not even aware of (yet).");
		addRefusalContinuedNeedMale(part);
	}

	/**
	 * Need explanation with the wound link, plus the need field. It is also called directly by the
	 * neutral refusal after that path's shorter need heading.
	 */
	private void addRefusalContinuedNeedMale(GuidancePart part) {
		part.addText(" Something essential is missing in his life: It’s not something "
			+ "his body is missing, but his soul; something unsubstantial or "
			+ "something that cannot be physically measured. It is a lack of love, "
			+ "dignity, recognition, trust, independence, attention. This deficit is "
			+ "fundamental. It has existed for a long time; it has been there before "
			+ "the beginning of the story, maybe it has something to do with his ");
		part.addLink("wound", "characters/#Wound");
		part.addText(". It shapes the character. Even when it is ignored, hidden or "
			+ "supressed, it is still deeply burried within. From this denial derives a "
			+ "quiet longing. Therefore the need represents the inner drive of the "
			+ "character, his real motivation, but also the reasons for his failure. "
			+ "His unconscious, need-driven action doesn’t just make him the victim "
			+ "of circumstances, but also the contravener: because of his own yet "
			+ "unrealised mental problems he hurts other people. That is why the "
			+ "‘need’ makes characters three-dimensional and human.");
		// The need field is added exactly once per refusal path, at the end of this method.
		addNeedField(part, "The need of the main character is");
	}

	private void addRefusalContinuedFemale(GuidancePart part) {
		part.addText("because she can’t yet predict the consequences. She’s too attached "
			+ "to her current life and doesn’t want to give up her comforts, her "
			+ "habits and safety. She’s afraid of change, the unknown and her own "
			+ "weaknesses or she doubts her own ability to meet this challenge. Her "
			+ "belief in her abilities is not strong enough. Maybe she’s playing hard-to-"
			+ "get and wants to be convinced. So initially she refuses the call to "
			+ "adventure which stops the advancing of the plot for now. This leads "
			+ "to stagnation, a retarding moment.");
		addDocumentPropertyTextField(part, "\n\nRefusal: ", PropertyIDs.GUIDANCE_FIELD_REFUSAL);

		part.addParagraph("Need", PropertyIDs.GUIDANCE_PART_NEED,
			"Often the protagonist’s refusal is linked to her need: an inner deficit, one she’s not even aware of (yet).");
		addRefusalContinuedNeedFemale(part);
	}

	/**
	 * Female twin of addRefusalContinuedNeedMale: the same link and field, the text kept as single
	 * long strings.
	 */
	private void addRefusalContinuedNeedFemale(GuidancePart aGuidancePart) {
		aGuidancePart.addText(" Something essential is missing in her life: It’s not something her body is missing, but her soul; something unsubstantial or something that cannot be physically measured. It is a lack of love, dignity, recognition, trust, independence, attention. This deficit is fundamental. It has existed for a long time; it has been there before the beginning of the story, maybe it has something to do with her "); //$NON-NLS-1$
		aGuidancePart.addLink("wound", "characters/#Wound"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(". It shapes the character. Even when it is ignored, hidden or supressed, it is still deeply burried within. From this denial derives a quiet longing. Therefore the need represents the inner drive of the character, her real motivation, but also the reasons for her failure. Her unconscious, need-driven action doesn’t just make her the victim of circumstances, but also the contravener: because of her own yet unrealised mental problems she hurts other people. That is why the ‘need’ makes characters three-dimensional and human."); //$NON-NLS-1$
		addNeedField(aGuidancePart, "The need of the main character is"); //$NON-NLS-1$
	}

	/**
	 * Station interaction 2, and a heading only for nine to twelve units. 9 or 10 give "X 3", 11
	 * or 12 give "X 4", all with OUTLINE; every other model adds no heading at plot point 1.
	 */
	private void addCommonTurningPoint1(final GuidancePart aGuidancePart, final int aFlags) {
		aGuidancePart.addStationInteraction("this part", 2); //$NON-NLS-1$
		final String structureUnitName = getStructureUnitName(aFlags);
		if ((aFlags & (kNineStations | kTenStations)) != 0)
			addStructureHeading(aGuidancePart, -1, structureUnitName + " 3", //$NON-NLS-1$
					3, PropertyIDs.OUTLINE);
		else if ((aFlags & kElevenStations) != 0)
			addStructureHeading(aGuidancePart, -1, structureUnitName + " 4", //$NON-NLS-1$
					3, PropertyIDs.OUTLINE);
		else if ((aFlags & kTwelveStations) != 0)
			addStructureHeading(aGuidancePart, -1, structureUnitName + " 4", //$NON-NLS-1$
					3, PropertyIDs.OUTLINE);
	}

	/**
	 * Heading, plot-point-1 text, the check paragraph named with the inherited fPlotPointName, and
	 * the outline at index 1. It is shared by the three male plot-point-1 parts.
	 */
	private void addCommonTurningPoint1Male(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Plot-point 1", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Something happens that meets the "); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addLink("implication", "narration-techniques/#PlantingPayOff"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(" placed within the impulse. At first the far reaching consequences of this incident may not be fully clear to the protagonist and he believes to have overcome the worst. But in reality the incident is incisive: unsuspected, outrageous or merciless. It will affect the further development of the storyline and dominate the entire second act.\n"); //$NON-NLS-1$
		aGuidancePart.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "The " + fPlotPointName + " 1 stirs the storyline into a positive (ascending) or a negative (descending) course of events. Ideally it embodies the protagonist’s best- or worst-caste scenario according to his exposition."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// The outline label is built from fPlotPointName, so it follows whatever name the builder
		// uses for plot points.
		addTurningPointOutline(aGuidancePart, 1, fPlotPointName + " 1"); //$NON-NLS-1$
	}

	/**
	 * After a positive inciting incident, the PLOT_POINT_ONE_DIRECTION choice. "closer to" leads
	 * to the positive continuation (motivation), "further away from" to the negative one
	 * (problem). The want/need choice then follows inside that continuation.
	 */
	private GuidancePart createTurningPoint1PositiveMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Male(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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
	 * Negative inciting incident. The targets are NegativePositive and NegativeNegative, which
	 * build the same content as the Positive… targets for the same second direction.
	 */
	private GuidancePart createTurningPoint1NegativeMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Male(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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
	 * The neutral variant reuses PositivePositive for "closer to" and NegativeNegative for
	 * "further away from". The content depends only on the chosen direction, not on the inciting
	 * incident.
	 */
	private GuidancePart createTurningPoint1NeutralMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Male(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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

	private void addCommonTurningPoint1Female(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Plot-point 1", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Something happens that meets the "); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addLink("implication", "narration-techniques/#PlantingPayOff"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(" placed within the impulse. At first the far reaching consequences of this incident may not be fully clear to the protagonist and she believes to have overcome the worst. But in reality the incident is incisive: unsuspected, outrageous or merciless. It will affect the further development of the storyline and dominate the entire second act.\n"); //$NON-NLS-1$
		aGuidancePart.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "The " + fPlotPointName + " 1 stirs the storyline into a positive (ascending) or a negative (descending) course of events. Ideally it embodies the protagonist’s best- or worst-caste scenario according to her exposition."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		addTurningPointOutline(aGuidancePart, 1, fPlotPointName + " 1"); //$NON-NLS-1$
	}

	private GuidancePart createTurningPoint1PositiveFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Female(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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
		latePart.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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

	private GuidancePart createTurningPoint1NeutralFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addCommonTurningPoint1Female(latePart, aFlags);
		latePart.addText("\n\nThe <b>" + fPlotPointName + " 1</b> moves the protagonist "); //$NON-NLS-1$ //$NON-NLS-2$
		latePart.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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
	 * These four wrappers each create a part with index 3 and fill it. Only the second direction
	 * decides the content, so PositivePositive and NegativePositive build identical parts, as do
	 * PositiveNegative and NegativeNegative.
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

	/**
	 * Female wrappers, behaving the same way: only the second word decides between the motivation
	 * and the problem continuation.
	 */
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
	 * Question bullets shared by both male further-questions variants. The caller adds its own
	 * first bullet, "lose" or "gain", before these.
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
	 * Negative continuation of plot point 1. The stakes check appears only with kDissatisfied or
	 * kUnhappy, and its text says "un-satisfied" when kDissatisfied is set, else "unhappy". Then
	 * come the problem paragraph and bullets, the want texts, and the WANT_AND_NEED choice. Only
	 * "correspond with" leads to a branch that adds kWantNeedMatch.
	 */
	private void addCommonTurningPoint1ContinuedNegativeMale(GuidancePart aGuidancePart, final int aFlags) {
		// Stakes
		if ((aFlags & (kDissatisfied | kUnhappy)) != 0)
			aGuidancePart.addCheckboxParagraph("Not established stakes", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, "There is no discrepancy between the main-character’s habitual life and the first plot point: the negative turn’s effect is diminished because the protagonist has nothing at stake. Since he’s been  " + ((aFlags & kDissatisfied) != 0 ? "un-satisfied" : "unhappy") + " with this life before, he’s got nothing to fight for. Had his life been satisfactory, on the other hand, had he been successful, liked and loved, all of this would be at stake and he would be afraid to lose it all."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Problem/Target
		aGuidancePart.addParagraph("Problem", PropertyIDs.GUIDANCE_PART_PROBLEM, "Now the protagonist can no longer ignore what’s going on: He has a problem. He needs to react to the inciting incident, he needs to get active. He needs to overcome his reluctance. His ambition is defined ex negativo: He needs to eliminate the disturbance caused by the inciting incident to re-instate the original state from the beginning of the story to be able to live in peace again. He needs to:\n"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addBullet("escape in order to remain undiscovered.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("fight back for his survival, his honour and dignity.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("re-install justice, revenge suffered harm, and catch the villain.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("prevent a catastrophe, repair a fatal mistake.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("free himself from entrapment.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("rescue other human life.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("discover the truth.\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("defend values."); //$NON-NLS-1$
		// The want paragraph, its field and the want-and-need paragraph sit after the problem
		// bullets and before the choice that asks whether want and need agree.
		addCommonTurningPoint1WantNeedMale(aGuidancePart);
		// Accordance
		aGuidancePart.endParagraph();
		// Closes the want-and-need paragraph and opens the sentence "'Want' and 'need' … each
		// other." around the choice.
		aGuidancePart.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		aGuidancePart.insertChoice(PropertyIDs.WANT_AND_NEED);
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
	 * Accordance text. The match branches call it before the further questions, so the reader sees
	 * it right after choosing "correspond with".
	 */
	private void addWantNeedMatchMale(final GuidancePart aGuidancePart) {
		// Accordance
		aGuidancePart.addParagraph("Accordance of ‘want’ and ‘need’", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, "The protagonist pursuits his goal which is strictly in accordance with his inner needs: His ‘want’ – e.g. to win a race – is also his deepest wish and therewith from the outset in accordance with his ‘need’ – e.g. the longing for approval and appreciation. Since the protagonist already has an idea of his ‘need’ his character has only limited possibilities for growth."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addWantNeedMatchFemale(final GuidancePart aGuidancePart) {
		// Accordance
		aGuidancePart.addParagraph("Accordance of ‘want’ and ‘need’", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, "The protagonist pursuits her goal which is strictly in accordance with her inner needs: Her ‘want’ – e.g. to win a race – is also her deepest wish and therewith from the outset in accordance with her ‘need’ – e.g. the longing for approval and appreciation. Since the protagonist already has an idea of her ‘need’ her character has only limited possibilities for growth."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addWantNeedConflictMale(final GuidancePart aGuidancePart) {
		// Conflict
		aGuidancePart.addParagraph("Contradiction of ‘want’ and ‘need’", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, "The bigger the discrepancy between ‘want’ and ‘need’ the more the protagonist’s not at peace with himself. When, for example, his ‘want’ is to fulfil his father’s expectation, but his ‘need’ is self-discovery, his ‘want’ will reveal itself as the wrong means to achieve happiness. This will create the dramatic dilemma for the protagonist that he has to make a decision: He needs to choose one over the other – because he can’t have or achieve both."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	private void addWantNeedConflictFemale(final GuidancePart aGuidancePart) {
		// Conflict
		aGuidancePart.addParagraph("Contradiction of ‘want’ and ‘need’", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, "The bigger the discrepancy between ‘want’ and ‘need’ the more the protagonist’s not at peace with herself. When, for example, her ‘want’ is to fulfil her father’s expectation, but her ‘need’ is self-discovery, her ‘want’ will reveal itself as the wrong means to achieve happiness. This will create the dramatic dilemma for the protagonist that she has to make a decision: She needs to choose one over the other – because she can’t have or achieve both."); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Match branch. kWantNeedMatch is added here. It makes station 9 skip the follows-want-or-need
	 * choice, and it makes the happy-end text describe want and need fulfilled together.
	 */
	private GuidancePart createWantNeedMatchNegativeMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchMale(latePart);
		// The widened flags go to the further-questions method, which also builds the second act,
		// so the match bit reaches every later part.
		addFurtherQuestionsNegativeMale(latePart, aFlags | kWantNeedMatch);
		return latePart;
	}

	private GuidancePart createWantNeedMatchPositiveMale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchMale(latePart);
		addFurtherQuestionsPositiveMale(latePart, aFlags | kWantNeedMatch);
		return latePart;
	}

	/**
	 * Conflict branch. Flags are unchanged, so station 9 later asks whether the protagonist keeps
	 * the want or now follows the need.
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
		addFurtherQuestionsNegativeFemale(latePart, aFlags | kWantNeedMatch);
		return latePart;
	}

	private GuidancePart createWantNeedMatchPositiveFemale(final int aFlags) {
		final GuidancePart latePart = new GuidancePart(fGuidancePanel, 3);
		addWantNeedMatchFemale(latePart);
		addFurtherQuestionsPositiveFemale(latePart, aFlags | kWantNeedMatch);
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
	 * Conflict and central-question paragraphs come first, then the questions, then an eager link
	 * to the second act. The second act, station 6 and station 7 are all built now, up to the
	 * midpoint choice.
	 */
	private void addFurtherQuestionsNegativeMale(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1Conflict(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Further Questions", PropertyIDs.GUIDANCE_PART_MORE_QUESTIONS, null); //$NON-NLS-1$
		aGuidancePart.addBullet("What is at stake? What does the protagonist have to lose?\n"); //$NON-NLS-1$
		addCommonFurtherQuestionsMale(aGuidancePart);
		aGuidancePart.setNextPart(createSecondActNegativeMale(aFlags));
	}

	/**
	 * Positive variant: adds an extra "risk" bullet after the gain bullet and links to the
	 * positive second act.
	 */
	private void addFurtherQuestionsPositiveMale(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1Conflict(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Further Questions", PropertyIDs.GUIDANCE_PART_MORE_QUESTIONS, null); //$NON-NLS-1$
		aGuidancePart.addBullet("What is at stake? What does the protagonist have to gain?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does he risk?\n"); //$NON-NLS-1$
		addCommonFurtherQuestionsMale(aGuidancePart);
		aGuidancePart.setNextPart(createSecondActPositiveMale(aFlags));
	}

	private void addFurtherQuestionsNegativeFemale(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1Conflict(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Further Questions", PropertyIDs.GUIDANCE_PART_MORE_QUESTIONS, null); //$NON-NLS-1$
		aGuidancePart.addBullet("What is at stake? What does the protagonist have to lose?\n"); //$NON-NLS-1$
		addCommonFurtherQuestionsFemale(aGuidancePart);
		aGuidancePart.setNextPart(createSecondActNegativeFemale(aFlags));
	}

	private void addFurtherQuestionsPositiveFemale(final GuidancePart aGuidancePart, final int aFlags) {
		addCommonTurningPoint1Conflict(aGuidancePart, aFlags);
		aGuidancePart.addParagraph("Further Questions", PropertyIDs.GUIDANCE_PART_MORE_QUESTIONS, null); //$NON-NLS-1$
		aGuidancePart.addBullet("What is at stake? What does the protagonist have to gain?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does she risk?\n"); //$NON-NLS-1$
		addCommonFurtherQuestionsFemale(aGuidancePart);
		aGuidancePart.setNextPart(createSecondActPositiveFemale(aFlags));
	}

	/**
	 * Positive continuation. The "no established discrepancy" check appears only with kHappy or
	 * kSatisfied, and its text says "satisfied" when kSatisfied is set, else "happy". Example: a
	 * happy life followed by "closer to" shows the check with "happy"; an unhappy life shows none
	 * here.
	 */
	private void addCommonTurningPoint1ContinuedPositiveMale(final GuidancePart aGuidancePart, final int aFlags) {
		// Stakes
		if ((aFlags & (kHappy | kSatisfied)) != 0)
			aGuidancePart.addCheckboxParagraph("No established discrepancy", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, "There is no discrepancy between the main-character’s habitual life and the first plot point: The positive event does not really constitute a turn in the protagonist’s life, as he’s already been " + ((aFlags & kSatisfied) != 0 ? "satisfied" : "happy") + " before. Had his life been unsatisfied before, had he been unsuccessful, un-liked and unloved, the plot point’s effect would have been much more severe."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		// Motivation
		aGuidancePart.addParagraph("Motivation", PropertyIDs.GUIDANCE_PART_MOTIVATION, "Is it really worth it for the protagonist to accept the challenge? The reason may be a tempting prospect of adventure, freedom, career, power, money, fame, sex or love. What is the protagonist’s motivation to accept the offer?"); //$NON-NLS-1$ //$NON-NLS-2$
		// Motivation field, found only on this positive continuation; the negative continuation
		// lists problem bullets instead.
		addDocumentPropertyTextField(aGuidancePart, "\n\nMotivation: ", PropertyIDs.GUIDANCE_FIELD_MOTIVATION); //$NON-NLS-1$
		addCommonTurningPoint1WantNeedMale(aGuidancePart);
		// Accordance
		aGuidancePart.endParagraph();
		aGuidancePart.addText("\n\n'Want' and 'need' "); //$NON-NLS-1$
		aGuidancePart.insertChoice(PropertyIDs.WANT_AND_NEED);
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

	private void addCommonFurtherQuestionsFemale(final GuidancePart aGuidancePart) {
		aGuidancePart.addBullet("Where does the "); //$NON-NLS-1$
		aGuidancePart.addLink("tension", "tension/#Tension"); //$NON-NLS-1$ //$NON-NLS-2$
		aGuidancePart.addText(" come from?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("How does it continue? What happens to the protagonist? Is she able to reach her goal?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("Who or what is in her way? And why?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does the audience hope will happen?\n"); //$NON-NLS-1$
		aGuidancePart.addBullet("What does the audience fear will happen?"); //$NON-NLS-1$
	}
	/*
	 * First plot point
	 */

	private void addCommonTurningPoint1ContinuedNegativeFemale(GuidancePart part, final int flags) {
		// The same test as the male variant: the check appears only for kDissatisfied or kUnhappy,
		// worded "un-satisfied" when kDissatisfied is set.
		if ((flags & (kDissatisfied | kUnhappy)) != 0) {
			part.addCheckboxParagraph(
					"Not established stakes",
					PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK,
					"There is no discrepancy between the main-character’s habitual life and the first plot point: "
							+ "the negative turn’s effect is diminished because the protagonist has nothing at stake. Since she’s been  "
							+ ((flags & kDissatisfied) != 0 ? "un-satisfied"
									: "unhappy")
							+ " with this life before, she’s got nothing to fight for. Had her life been satisfactory, on the other hand, had she been successful, liked and loved, "
							+ "all of this would be at stake and she would be afraid to lose it all.");
		}
		// Problem paragraph, bullets, want texts, then the choice. The order matches the male
		// variant, so both genders build the same sequence of paragraphs.
		part.addParagraph(
				"Problem",
				PropertyIDs.GUIDANCE_PART_PROBLEM,
				"Now the protagonist can no longer ignore what’s going on: She has a problem. She needs to react to the inciting incident, he needs to get active. "
						+ "She needs to overcome his reluctance. Her ambition is defined ex negativo: She needs to eliminate the disturbance caused by the inciting incident to re-instate "
						+ "the original state from the beginning of the story to be able to live in peace again. She needs to:\n");
		part.addBullet("escape in order to remain undiscovered.\n");
		part.addBullet("fight back for her survival, her honour and dignity.\n");
		part.addBullet("re-install justice, revenge suffered harm, and catch the villain.\n");
		part.addBullet("prevent a catastrophe, repair a fatal mistake.\n");
		part.addBullet("free herself from entrapment.\n");
		part.addBullet("rescue other human life.\n");
		part.addBullet("discover the truth.\n");
		part.addBullet("defend values.");
		addCommonTurningPoint1WantNeedFemale(part);
		part.endParagraph();

		part.addText("\n\n'Want' and 'need' ");
		part.insertChoice(PropertyIDs.WANT_AND_NEED);
		part.addOption(new GuidancePart.Option("correspond with") {

			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchNegativeFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("contradict") {

			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictNegativeFemale(flags);
			}
		});
		part.addText(" each other.");
	}

	/**
	 * Female positive continuation: the check for kHappy or kSatisfied, the motivation field, the
	 * want texts, then the want/need choice.
	 */
	private void addCommonTurningPoint1ContinuedPositiveFemale(GuidancePart part, final int flags) {
		if ((flags & (kHappy | kSatisfied)) != 0) {
			part.addCheckboxParagraph(
					"No established discrepancy",
					PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK,
					"There is no discrepancy between the main-character’s habitual life and the first plot point: "
							+ "The positive event does not really constitute a turn in the protagonist’s life, as she’s already been "
							+ ((flags & kSatisfied) != 0 ? "satisfied"
									: "happy")
							+ " before. Had her life been unsatisfied before, had she been unsuccessful, un-liked and unloved, "
							+ "the plot point’s effect would have been much more severe.");
		}
		part.addParagraph(
				"Motivation",
				PropertyIDs.GUIDANCE_PART_MOTIVATION,
				"Is it really worth it for the protagonist to accept the challenge? The reason may be a tempting prospect of adventure, freedom, career, power, money, fame, sex or love. What is the protagonist’s motivation to accept the offer?");
		addDocumentPropertyTextField(part, "\n\nMotivation: ", PropertyIDs.GUIDANCE_FIELD_MOTIVATION);
		addCommonTurningPoint1WantNeedFemale(part);
		part.endParagraph();

		part.addText("\n\n'Want' and 'need' ");
		part.insertChoice(PropertyIDs.WANT_AND_NEED);
		part.addOption(new GuidancePart.Option("correspond with") {

			@Override
			public GuidancePart createNextPart() {
				return createWantNeedMatchPositiveFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("contradict") {

			@Override
			public GuidancePart createNextPart() {
				return createWantNeedConflictPositiveFemale(flags);
			}
		});
		part.addText(" each other.");
	}

	/**
	 * Want paragraph with the credo link, the want field and the want-and-need paragraph. Both
	 * plot-point-1 continuations call it, so the want field is offered whichever direction plot
	 * point 1 takes.
	 */
	private void addCommonTurningPoint1WantNeedMale(GuidancePart part) {
		part.addParagraph(
				"Want",
				PropertyIDs.GUIDANCE_PART_GOAL,
				"Through the inciting incident the protagonist got a goal. It matches his ");
		part.addLink("credo", "characters/#Credo");
		part.addText(". It is material, ostensible and conrete: the promotion, the victorious contest, or the dream-car. "
				+ "It represents the outer focus of the plot and kick-starts it by setting a development direction. "
				+ "This want doesn’t have to be morally good or right. Often it is the opposite and therewith an expression of infatuation. "
				+ "It is what the character craves or thinks he craves: his professed desire, what he would give anything for.\u00a0"
				+ "If you asked the character what his goal is, he would have a clear answer. Just as the audience would "
				+ "point out the ‘want’ when asked what the story is about.\n"
				+ "The want doesn’t necessarily need to be urgent yet, as its importance may then increase during the course of the second act. "
				+ "It may also modify, subdivide into stages or develop further.");
		addWantField(part, "The want of the main character in this storyline is");
		part.addParagraph(
				"Want and Need",
				PropertyIDs.GUIDANCE_PART_WANT_AND_NEED,
				"The want refers to the specifics of a plot, its unique characteristic which makes it original, special and one of a kind. "
						+ "The need, on the other hand, is the universal, absolute, archetypical aspect which should be part of every story. "
						+ "It represents the story's theme and is revealed in the way the protagonist pursuits his ‘want’. There is a latent connection between want and need "
						+ "which is revealed at the end of the story.");
	}

	/**
	 * Conflict paragraph worded by kFemale, the conflict field, and the central question with its
	 * field. Every further-questions variant calls it first, so all four want/need endings of plot
	 * point 1 include it.
	 */
	private void addCommonTurningPoint1Conflict(GuidancePart part, final int flags) {
		if ((flags & kFemale) != 0) {
			part.addParagraph(
					"Conflict",
					PropertyIDs.GUIDANCE_PART_CONFLICT,
					"On her journey the protagonist is confronted with big obstacles usually in the form of antagonistic powers because her interests come up against someone’s counter-interests. The resulting conflict is based on different ways of life or moral concepts, on greed or a deficit: the lack of understanding, health, morals, time, money etc. The conflicting parties fight with each other. "
							+ "Their goals are mutually exclusive. A one-sided solution is imperative as a compromise is impossible. The conflict triggers inevitable decisions and is the central driving force of the plot."
							+ "\n\nThere are four levels of conflict - global, situational, interpersonal and intrapersonal:\n");
			part.addBullet("The opposing power of the global conflict is the system or the force of nature. A system can be a social or political system – two world (-views) clash.\n");
			part.addBullet("The opposing power of the situational conflict is a specific situation, e.g. time pressure, an impassable obstacle or a severe weather.\n");
			part.addBullet("The opposing power of the interpersonal conflict is the antagonist.\n");
			part.addBullet("The opposing power of the intrapersonal conflict is the protagonist herself: She stands in her own light. This inner conflict is made up of the voice of "
					+ "passion and the voice of reason.\n\n");
			part.addText("One doesn’t have to choose just one of these conflicts. On the contrary: the more conflict levels there are in a story, the more complex it is.");
		} else {
			part.addParagraph(
					"Conflict",
					PropertyIDs.GUIDANCE_PART_CONFLICT,
					"On his journey the protagonist is confronted with big obstacles usually in the form of antagonistic powers because his interests come up against someone’s counter-interests. The resulting conflict is based on different ways of life or moral concepts, on greed or a deficit: the lack of understanding, health, morals, time, money etc. The conflicting parties fight with each other. "
							+ "Their goals are mutually exclusive. A one-sided solution is imperative as a compromise is impossible. The conflict triggers inevitable decisions and is the central driving force of the plot."
							+ "\n\nThere are four levels of conflict - global, situational, interpersonal and intrapersonal:\n");
			part.addBullet("The opposing power of the global conflict is the system or the force of nature. A system can be a social or political system – two world (-views) clash.\n");
			part.addBullet("The opposing power of the situational conflict is a specific situation, e.g. time pressure, an impassable obstacle or a severe weather.\n");
			part.addBullet("The opposing power of the interpersonal conflict is the antagonist.\n");
			part.addBullet("The opposing power of the intrapersonal conflict is the protagonist himself: He stands in his own light. This inner conflict is made up of the voice of "
					+ "passion and the voice of reason.\n\n");
			part.addText("One doesn’t have to choose just one of these conflicts. On the contrary: the more conflict levels there are in a story, the more complex it is.");
		}

		addDocumentPropertyTextField(part, "\n\nConflict: ", PropertyIDs.GUIDANCE_FIELD_CONFLICT);

		part.addParagraph(
				"Central Question",
				PropertyIDs.GUIDANCE_PART_CENTRAL_QUESTION,
				"Now it’s time to ask the ");
		part.addLink(
				"central question",
				"text-elements/?lang=en#CentralQuestion");
		part.addText(" leading all the way to the second plot-point.");
		addDocumentPropertyTextField(part, "\n\nCentral question: ", PropertyIDs.GUIDANCE_FIELD_CENTRAL_QUESTION);
	}

	/**
	 * Female want texts. The credo link here points to a different page than the male version's
	 * link.
	 */
	private void addCommonTurningPoint1WantNeedFemale(GuidancePart part) {
		part.addParagraph(
				"Want",
				PropertyIDs.GUIDANCE_PART_GOAL,
				"Through the inciting incident the protagonist got a goal. It matches her ");
		part.addLink("Credo", "figuren/#Credo");
		part.addText(". It is material, ostensible and conrete: the promotion, the victorious contest, or the dream-car. "
				+ "It represents the outer focus of the plot and kick-starts it by setting a development direction. "
				+ "This want doesn’t have to be morally good or right. Often it is the opposite and therewith an expression of infatuation. "
				+ "It is what the character craves or thinks she craves: her professed desire, what she would give anything for.\u00a0"
				+ "If you asked the character what her goal is, she would have a clear answer. Just as the audience would "
				+ "point out the ‘want’ when asked what the story is about.\n"
				+ "The want doesn’t necessarily need to be urgent yet, as its importance may then increase during the course of the second act. "
				+ "It may also modify, subdivide into stages or develop further.");
		addWantField(part, "The want of the main character in this storyline is");
		part.addParagraph(
				"Want and Need",
				PropertyIDs.GUIDANCE_PART_WANT_AND_NEED,
				"The want refers to the specifics of a plot, its unique characteristic which makes it original, special and one of a kind. "
						+ "The need, on the other hand, is the universal, absolute, archetypical aspect which should be part of every story. "
						+ "It represents the story's theme and is revealed in the way the protagonist pursuits her ‘want’. There is a latent connection between want and need "
						+ "which is revealed at the end of the story.");
	}

	/*
	 * Second act
	 */

	private void createCommonSecondAct(GuidancePart part, final int flags) {
		// Despite its name, this adds only station interaction 3 and the second-act heading;
		// callers add the text. Examples: 3 acts give "Act 2 / part A", 3 sequences "Sequence 2",
		// 7 sequences "Sequence 3" and 12 stages "Stage 5". Two or five units, steps or no model
		// fall through to "Middle part" with -1.
		part.addStationInteraction("this part", 3);
		int structureIndex = -1;
		String stationName = getStructureUnitName(flags);
		String designator;
		// For each count a plain number is kept in structureIndex (13, 15 or 9) and passed where
		// other headings pass a named outline property; it stays -1 on the fallback.
		if ((flags & kThreeStations) != 0) {
			if ((flags & kActs) != 0) {
				designator = "Act 2 / part A";
			} else {
				designator = stationName + " 2";
			}
			structureIndex = 13;
		} else if ((flags & kFourStations) != 0) {
			designator = stationName + " 2";
			structureIndex = 13;
		} else if ((flags & kSixStations) != 0) {
			designator = stationName + " 3";
			structureIndex = 13;
		} else if ((flags & (kSevenStations | kEightStations)) != 0) {
			designator = stationName + " 3";
			structureIndex = 15;
		} else if ((flags & kNineStations) != 0) {
			designator = stationName + " 4";
			structureIndex = 15;
		} else if ((flags & kTenStations) != 0) {
			designator = stationName + " 4";
			structureIndex = 9;
		} else if ((flags & (kElevenStations | kTwelveStations)) != 0) {
			designator = stationName + " 5";
			structureIndex = 9;
		} else {
			designator = "Middle part";
		}
		// The heading carries GUIDANCE_PART_SECOND_ACT_INTRO as its part ID, one of the three
		// headings that pass a part ID rather than -1.
		addStructureHeading(
				part,
				PropertyIDs.GUIDANCE_PART_SECOND_ACT_INTRO,
				designator,
				4,
				structureIndex);
	}

	/**
	 * Says "The second act" only when both kThreeStations and kActs are set, matching the "Act 2 /
	 * part A" heading. Every other model says "The middle part".
	 */
	private void addCommonSecondActIntroMale(GuidancePart part, final int flags) {
		if ((flags & kThreeStations) != 0 && (flags & kActs) != 0) {
			part.addText("\n<b>The second act");
		} else {
			part.addText("\n<b>The middle part");
		}
		part.addText(
				" confronts the protagonist with his obstacles. "
						+ "It unfolds and stages the conflict. The action principle of actio and reactio (established by the first  "
						+ fPlotPointName + ") is consistently executed.</b>");
	}

	private void addCommonSecondActIntroFemale(GuidancePart part, final int flags) {
		if ((flags & kThreeStations) != 0 && (flags & kActs) != 0) {
			part.addText("\n<b>The second act");
		} else {
			part.addText("\n<b>The middle part");
		}
		part.addText(
				" confronts the protagonist with her obstacles. "
						+ "It unfolds and stages the conflict. The action principle of actio and reactio (established by the first  "
						+ fPlotPointName + ") is consistently executed.</b>");
	}

	/**
	 * Second act after a falling plot point 1: heading, intro, point-of-no-return text and field,
	 * anticipation paragraph, then an eager link to the negative station 6.
	 */
	private GuidancePart createSecondActNegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroMale(part, flags);
		part.addParagraph(
				"Point of no Return",
				PropertyIDs.GUIDANCE_PART_POINT_OF_NO_RETURN,
				"The protagonist got over the first shock. Now he has to leave his former way of life, his old patterns of behaviour behind "
						+ "and enter a new world: This can indeed be a new city or a foreign land, but it can also be an unknown milieu, another social class, a new "
						+ "place of work or simply a changed situation (please, see ");
		part.addLink("setting", "setting");
		part.addText(").\nOn his way into the new world the protagonist has to deal with ");
		part.addLink("threshold guardians", "archetypes-mythic-elements/#ThresholdGuardian");
		part.addText(
				". By passing through the threshold into an unknown, threatening and merciless world, he enters the second act. Therewith he "
						+ "passes the point of no return. The door behind him closes. Now he cannot go back, he is caught. His entanglement reaches a new quality "
						+ "and intensity. He’s ready and accepts all consequences:  He faces the adventure, he accepts the challenge.");
		addDocumentPropertyTextField(part, "\n\nPoint of no return: ", PropertyIDs.GUIDANCE_FIELD_POINT_OF_NO_RETURN);
		addAnticipationMale(part);
		// Station 6 is built now and in turn builds station 7, whose midpoint options are the next
		// lazy step.
		part.setNextPart(createStation6NegativeMale(flags));
		return part;
	}

	/**
	 * Rising plot point 1: the protagonist takes the initiative; the threshold text is shorter,
	 * and the positive station 6 follows.
	 */
	private GuidancePart createSecondActPositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroMale(part, flags);
		part.addParagraph(
				"Point of no Return",
				PropertyIDs.GUIDANCE_PART_POINT_OF_NO_RETURN,
				"The protagonist takes the initiative. He leaves behind his former way of life, his old patterns of behaviour "
						+ "and enters a new world: This can indeed be a new city or a foreign land, but it can also be an unknown milieu, another social class, a new "
						+ "place of work or simply a changed situation (please, see ");
		part.addLink("setting", "setting");
		part.addText(").\nHe surpasses the ");
		part.addLink("threshold guardians", "archetypes-mythic-elements/#ThresholdGuardian");
		part.addText(
				" to a new world. By passing the threshold to an exciting world, he enters "
						+ "the second act. His entanglement reaches a new quality and intensity.");
		addDocumentPropertyTextField(part, "\n\nPoint of no return: ", PropertyIDs.GUIDANCE_FIELD_POINT_OF_NO_RETURN);
		addAnticipationMale(part);
		part.setNextPart(createStation6PositiveMale(flags));
		return part;
	}

	/**
	 * Anticipation paragraph; its text is identical to that of addAnticipationFemale.
	 */
	private void addAnticipationMale(GuidancePart part) {
		part.addParagraph(
				"Principle of Anticipation",
				PropertyIDs.GUIDANCE_PART_ANTICIPATION,
				"The task of the writer is to create curiosity among the audience and exercise suspense at the same time: The audience should be getting "
						+ "enough information to come up with hypotheses and create expectations. They should think about what the protagonist thinks and wants and what "
						+ "could oppose her wanting. They ought to start anticipating!");
	}

	private GuidancePart createSecondActNegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroFemale(part, flags);
		part.addParagraph(
				"Point of no Return",
				PropertyIDs.GUIDANCE_PART_POINT_OF_NO_RETURN,
				"The protagonist got over the first shock. Now she has to leave her former way of life, her old patterns of behaviour behind "
						+ "and enter a new world: This can indeed be a new city or a foreign land, but it can also be an unknown milieu, another social class, a new "
						+ "place of work or simply a changed situation (please, see ");
		part.addLink("setting", "setting");
		part.addText(").\nOn her way into the new world the protagonist has to deal with ");
		part.addLink("threshold guardians", "archetypes-mythic-elements/#ThresholdGuardian");
		part.addText(
				". By passing through the threshold into an unknown, threatening and merciless world, she enters the second act. Therewith she "
						+ "passes the point of no return. The door behind her closes. Now she cannot go back, she is caught. Her entanglement reaches a new quality "
						+ "and intensity. She’s ready and accepts all consequences:  She faces the adventure, she accepts the challenge.");
		addDocumentPropertyTextField(part, "\n\nPoint of no return: ", PropertyIDs.GUIDANCE_FIELD_POINT_OF_NO_RETURN);
		addAnticipationFemale(part);
		part.setNextPart(createStation6NegativeFemale(flags));
		return part;
	}

	private GuidancePart createSecondActPositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroFemale(part, flags);
		part.addParagraph(
				"Point of no Return",
				PropertyIDs.GUIDANCE_PART_POINT_OF_NO_RETURN,
				"The protagonist takes the initiative. She leaves behind her former way of life, her old patterns of behaviour "
						+ "and enters a new world: This can indeed be a new city or a foreign land, but it can also be an unknown milieu, another social class, a new "
						+ "place of work or simply a changed situation (please, see ");
		part.addLink("setting", "setting");
		part.addText(").\nShe surpasses the ");
		part.addLink("threshold guardians", "archetypes-mythic-elements/#ThresholdGuardian");
		part.addText(
				" to a new world. By passing the threshold to an exciting world, she enters "
						+ "the second act. Her entanglement reaches a new quality and intensity.");
		addDocumentPropertyTextField(part, "\n\nPoint of no return: ", PropertyIDs.GUIDANCE_FIELD_POINT_OF_NO_RETURN);
		addAnticipationFemale(part);
		part.setNextPart(createStation6PositiveFemale(flags));
		return part;
	}

	private void addAnticipationFemale(GuidancePart part) {
		part.addParagraph(
				"Principle of Anticipation",
				PropertyIDs.GUIDANCE_PART_ANTICIPATION,
				"The task of the writer is to create curiosity among the audience and exercise suspense at the same time: The audience should be getting "
						+ "enough information to come up with hypotheses and create expectations. They should think about what the protagonist thinks and wants and what "
						+ "could oppose her wanting. They ought to start anticipating!");
	}

	/*
	 * Station 6
	 */

	private void addStation6Heading(GuidancePart part, final int flags) {
		// Station interaction 4, and a heading only for ten to twelve units. 10 gives "X 5", 11 or
		// 12 give "X 6", both with OUTLINE.
		part.addStationInteraction("this part", 4);
		String stationName = getStructureUnitName(flags);
		if ((flags & kTenStations) != 0) {
			addStructureHeading(
					part,
					-1,
					stationName + " 5",
					5,
					PropertyIDs.OUTLINE);
		} else if ((flags & (kElevenStations | kTwelveStations)) != 0) {
			addStructureHeading(
					part,
					-1,
					stationName + " 6",
					5,
					PropertyIDs.OUTLINE);
		}
	}

	/**
	 * Falling exploration text with links to backstory, allies and mentor, then the shared
	 * antagonist, collision and sub-storyline paragraphs, and an eager link to the negative
	 * station 7.
	 */
	private GuidancePart createStation6NegativeMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, flags);
		part.addParagraph(
				"First attempts, Ordeals, Tests",
				PropertyIDs.GUIDANCE_PART_FIRST_TRIES,
				"The protagonist explores the new world. He goes astray because he’s not familiar yet with the new world "
						+ "and doesn’t know his way around. He tries the most obvious ways to solve the problem, but these fail. "
						+ "He’s searching for help and gets advice from other people, but they can’t help him. He wants "
						+ "to hold on to the old ways while being confronted with the rules of the new world "
						+ "at the same time. Maybe he will be visited by a ghost of the past just now (");
		part.addLink("backstory", "narrative-point-of-view/#Non-ChronologicalNarration");
		part.addText(
				"). This ghost constitutes a foreboding of why "
						+ "it is so difficult for him to solve the problem.\n"
						+ "The protagonist needs a plan. It’s possible that he may have to practice his skills before realising his plan. "
						+ "He’s searching for  ");
		part.addLink("allies", "characters/#Allies");
		part.addText(
				" for his undertaking. Sometimes a  ");
		part.addLink("mentor", "archetypes-mythic-elements/#Mentor");
		part.addText(
				" takes him on preparing him for the upcoming events by sharing his experience with him. As a role model he encourages, "
						+ "supports, advices, protects, teaches and leads him. He provides him with equipment, knowledge and self-confidence.\n"
						+ "The other characters become allies or opponents. Furthermore the (first) antagonist reveals himself.");
		addCommonStation6Male(part);
		part.setNextPart(createStation7NegativeMale(flags));
		return part;
	}

	/**
	 * Rising exploration text, shorter and with only the allies link. The shared paragraphs and
	 * the positive station 7 follow.
	 */
	private GuidancePart createStation6PositiveMale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, flags);
		part.addParagraph(
				"First attempts, Ordeals, Tests",
				PropertyIDs.GUIDANCE_PART_FIRST_TRIES,
				"The protagonist curiously explores the new world. Its rules become clear. The protagonist tries out his own skills in the new world and is able to persist. "
						+ "He thrives and finds approval. He no longer cares for his old life and finds new orientation. "
						+ "The other characters become ");
		part.addLink("allies", "characters/#Allies");
		part.addText(" or opponents. Furthermore the (first) antagonist reveals himself.");
		addCommonStation6Male(part);
		part.setNextPart(createStation7PositiveMale(flags));
		return part;
	}

	private GuidancePart createStation6NegativeFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, flags);
		part.addParagraph(
				"First attempts, Ordeals, Tests",
				PropertyIDs.GUIDANCE_PART_FIRST_TRIES,
				"The protagonist explores the new world. She goes astray because she’s not familiar yet with the new world "
						+ "and doesn’t know her way around. She tries the most obvious ways to solve the problem, but these fail. "
						+ "She’s searching for help and gets advice from other people, but they can’t help her. She wants "
						+ "to hold on to the old ways while being confronted with the rules of the new world "
						+ "at the same time. Maybe she will be visited by a ghost of the past just now (");
		part.addLink("backstory", "narrative-point-of-view/#Non-ChronologicalNarration");
		part.addText(
				"). This ghost constitutes a foreboding of why "
						+ "it is so difficult for her to solve the problem.\n"
						+ "The protagonist needs a plan. It’s possible that she may have to practice her skills before realising her plan. "
						+ "She’s searching for  ");
		part.addLink("allies", "characters/#Allies");
		part.addText(
				" for her undertaking. Sometimes a  ");
		part.addLink("mentor", "archetypes-mythic-elements/#Mentor");
		part.addText(
				" takes her on preparing her for the upcoming events by sharing his experience with her. As a role model he encourages, "
						+ "supports, advices, protects, teaches and leads her. He provides her with equipment, knowledge and self-confidence.\n"
						+ "The other characters become allies or opponents. Furthermore the (first) antagonist reveals himself.");
		addCommonStation6Female(part);
		part.setNextPart(createStation7NegativeFemale(flags));
		return part;
	}

	private GuidancePart createStation6PositiveFemale(final int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, flags);
		part.addParagraph(
				"First attempts, Ordeals, Tests",
				PropertyIDs.GUIDANCE_PART_FIRST_TRIES,
				"The protagonist curiously explores the new world. Its rules become clear. The protagonist tries out her own skills in the new world and is able to persist. "
						+ "She thrives and finds approval. She no longer cares for her old life and finds new orientation. "
						+ "The other characters become ");
		part.addLink("allies", "characters/#Allies");
		part.addText(" or opponents. Furthermore the (first) antagonist reveals himself.");
		addCommonStation6Female(part);
		part.setNextPart(createStation7PositiveFemale(flags));
		return part;
	}
	
	/**
	 * Antagonist paragraph and field, then the collision and sub-storyline paragraphs. Both
	 * exploration texts append them, so the antagonist field appears on every path.
	 */
	private void addCommonStation6Male(GuidancePart guidancePart) {
		guidancePart.addParagraph("Antagonist", PropertyIDs.GUIDANCE_PART_ANTAGONIST, "The antagonist is the opponent of the protagonist, the personification of his conflict, obstacles and dangers. These two often constitute the central character relationship of the story.\n" +
				"The character that provokes the protagonist the most and/or offers the greatest resistance is most suitable as antagonist. The antagonist identifies the weaknesses of the protagonist and exposes them. He has a certain power over the protagonist, strucks a nerve and attacks him at his most vulnerable spot. Thus, the antagonist provokes the protagonist to mobilize all his strengths and raises the stakes. Like the protagonist, the antagonist has a want as well as a need. His want is incompatible with the protagonist’s want.\n" +
				"In one specific aspect the antagonist and protagonist are very much alike. For example: The antagonist may be a former hero, who has fallen and who’s bitter and resentful because of a tragic blow of fate or a suffered loss. He mirrors the protagonist by showing quite plainly how certain potentials may transform into negative energy. Against the backdrop of their similarities their differences stand out even clearer.\n" +
				"Having found his match in the antagonist exercising power over him the protagonist is forced to surpass his own limitations and fears. This doesn’t mean that the antagonist has to be the classic enemy of the protagonist or act morally inferior. His motivation needs to be just as comprehensible. Maybe their only difference is an excessive characteristic or intolerance in certain values. The dramatic opponent of the protagonist might be just as well the life partner, love interest, parent or child.");
		addDocumentPropertyTextField(guidancePart, "\n\n" + "Antagonist" + ": ", PropertyIDs.GUIDANCE_FIELD_ANTAGONIST); 
		guidancePart.addParagraph("Collision", PropertyIDs.GUIDANCE_PART_COLLISION,"In addition to its conflict the opponents need a shared interest. Only then can a conflict be intensified enough to be translated into a plot so that the conflicting parties collide. Quite often they compete for the same want: The protagonist and antagonist(s) both want the treasure but it is about to disappear into the sea…  Both want the same woman, yet she’s flirting with a third one…  Their double motivation makes the protagonist and antagonist dependent on each other, force them to deal with the other character as they cannot avoid each other.\n" +
				"An alternative to shared interests is creating a situation where both conflicting parties are unable to dodge each other. The ‘glue’ that holds the characters together against their will may be, for example, the constraint to live together as a family, to work as colleagues, to live next door to each other as neighbours or to be imprisoned in the same cell. Here a collision is only a matter of time. To balance the conflict both opposing powers – the dividing and the connecting power – should be of equal weight.");
		guidancePart.addParagraph("Sub-Storyline", PropertyIDs.GUIDANCE_PART_SUBPLOT, "Now at the latest should the ");
		guidancePart.addLink("sub-storyline", "plot/#Plotline");
		guidancePart.addText(" be introduced. It should add to the main storyline, reflect it, influence it, offer a thematic variety or add more depth. It may tell the plot from the point of view of another character, e.g. the antagonist.");
	}

	/**
	 * Female version of the shared station 6 paragraphs. The collision example is changed to
	 * match, and the sub-storyline link label carries a trailing space.
	 */
	private void addCommonStation6Female(GuidancePart guidancePart) {
		guidancePart.addParagraph("Antagonist", PropertyIDs.GUIDANCE_PART_ANTAGONIST, "The antagonist is the opponent of the protagonist, the personification of her conflict, obstacles and dangers. These two often constitute the central character relationship of the story.\n" +
				"The character that provokes the protagonist the most and/or offers the greatest resistance is most suitable as antagonist. The antagonist identifies the weaknesses of the protagonist and exposes them. He has a certain power over the protagonist, strucks a nerve and attacks her at her most vulnerable spot. Thus, the antagonist provokes the protagonist to mobilize all her strengths and raises the stakes. Like the protagonist, the antagonist has a want as well as a need. His want is incompatible with the protagonist’s want.\n" +
				"In one specific aspect the antagonist and protagonist are very much alike. For example: The antagonist may be a former hero, who has fallen and who’s bitter and resentful because of a tragic blow of fate or a suffered loss. He mirrors the protagonist by showing quite plainly how certain potentials may transform into negative energy. Against the backdrop of their similarities their differences stand out even clearer.\n" +
				"Having found her match in the antagonist exercising power over her the protagonist is forced to surpass her own limitations and fears. This doesn’t mean that the antagonist has to be the classic enemy of the protagonist or act morally inferior. His motivation needs to be just as comprehensible. Maybe their only difference is an excessive characteristic or intolerance in certain values. The dramatic opponent of the protagonist might be just as well the life partner, love interest, parent or child.");
		addDocumentPropertyTextField(guidancePart, "\n\n" + "Antagonist" + ": ", PropertyIDs.GUIDANCE_FIELD_ANTAGONIST); 
		guidancePart.addParagraph("Collision", PropertyIDs.GUIDANCE_PART_COLLISION,"In addition to its conflict the opponents need a shared interest. Only then can a conflict be intensified enough to be translated into a plot so that the conflicting parties collide. Quite often they compete for the same want: The protagonist and antagonist(s) both want the treasure but it is about to disappear into the sea…  Both want the same man, yet he’s flirting with another woman…  Their double motivation makes the protagonist and antagonist dependent on each other, force them to deal with the other character as they cannot avoid each other.\n" +
				"An alternative to shared interests is creating a situation where both conflicting parties are unable to dodge each other. The ‘glue’ that holds the characters together against their will may be, for example, the constraint to live together as a family, to work as colleagues, to live next door to each other as neighbours or to be imprisoned in the same cell. Here a collision is only a matter of time. To balance the conflict both opposing powers – the dividing and the connecting power – should be of equal weight.");
		guidancePart.addParagraph("Sub-storyline", PropertyIDs.GUIDANCE_PART_SUBPLOT, "Now at the latest should the ");
		guidancePart.addLink("sub-storyline ", "plot/#Plotline");
		guidancePart.addText(" be introduced. It should add to the main storyline, reflect it, influence it, offer a thematic variety or add more depth. It may tell the plot from the point of view of another character, e.g. the antagonist.");
	}

	// The heading's unit number depends on the structure flags.
	private void addStation7Heading(GuidancePart guidancePart, int flags) {
		// Station interaction 5 and the heading for the midpoint unit. Examples: 5 acts give "Act
		// 3" with FIVE_ACTS_OUTLINE, 7 or 8 sequences "Sequence 4", 9 units "X 5", 10 units "X 6",
		// 11 or 12 units "X 7". Two, three, four and six units add no heading.
		guidancePart.addStationInteraction("this part", 5); 
		String unitName = getStructureUnitName(flags);
		if ((flags & kFiveStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 3", 6, PropertyIDs.FIVE_ACTS_OUTLINE);
		else if ((flags & (kSevenStations | kEightStations)) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 4", 6, PropertyIDs.OUTLINE);
		else if ((flags & kNineStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 5", 6, PropertyIDs.OUTLINE);
		else if ((flags & kTenStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 6", 6, PropertyIDs.OUTLINE);
		else if ((flags & (kElevenStations | kTwelveStations)) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 7", 6, PropertyIDs.OUTLINE);
	}

	/**
	 * Midpoint check, then the MID_POINT_DIRECTION sentence with the caller's options added in
	 * array order. The caller decides where each option leads and which values it stores.
	 */
	private void addMidPointChoiceNegative(GuidancePart guidancePart, GuidancePart.Option[] options) {
		guidancePart.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, "The midpoint may represent a turning-point within the storyline. However, it may also be just a break before things get even worse for the main character.");
		guidancePart.endParagraph();
		guidancePart.addText("\n\nThe " + "<b>midpoint</b>" + " is ");
		guidancePart.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
		for (GuidancePart.Option choiceOption : options)
			guidancePart.addOption(choiceOption);
		guidancePart.addText(" for the main character. ");
	}

	/**
	 * Same layout as the negative version. Only the check text differs, and it uses "she" for both
	 * genders.
	 */
	private void addMidPointChoicePositive(GuidancePart guidancePart, GuidancePart.Option[] options) {
		guidancePart.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, "The midpoint may represent a turning-point within the storyline. However, it may also be just a break before she continues to fly high.");
		guidancePart.endParagraph();
		guidancePart.addText("\n\nThe " + "<b>midpoint</b>" + " is ");
		guidancePart.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
		for (GuidancePart.Option choiceOption : options)
			guidancePart.addOption(choiceOption);
		guidancePart.addText(" for the main character. ");
	}

	/**
	 * Midpoint after a falling second act. The options are the low point (a turn upward), no
	 * turning point, or non-existent. "non-existent" adds kNoMidpoint so the next part leaves out
	 * the midpoint outline. The low-point option keeps the default value handling.
	 */
	private GuidancePart createStation7NegativeMale(int flags) {		
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, flags);

		guidancePart.addParagraph("Internal dynamics", PropertyIDs.GUIDANCE_PART_DYNAMIC_EVOLVES,
				"The plot speeds up, the pace quickens. There are more set-backs than advances, more bad news than good news, more downs than ups. The protagonist needs to further increase his efforts, his risk and his stakes. But even when he’s making a step forward, he’s falling two steps back. Obstacles and hurdles increase, problems escalate, confrontations, critical incidents and opposition become more intense. The situation comes to a head, escalates, blows up. An internal dynamic develops. Overall the plot goes downhill from here. The protagonist is forced to react quickly and to come up with something new. He plans a desperate move as a last measure.");

		guidancePart.addParagraph("Calm before the Storm", PropertyIDs.GUIDANCE_PART_BONFIRE, "But beforehand there’s time for a break. The protagonist searches for a possibility to catch his breath, to prepare and to regroup. Now there is space for the ");
		guidancePart.addLink("thematic level", "narrative-categories/#Theme");
		guidancePart.addText(" of the story, because the main storyline is taking a break. Symbolically seen – the characters gather around a ");
		guidancePart.addLink("campfire", "archetypes-mythic-elements/#Campfire");
		guidancePart.addText(" or celebrate together. Here the protagonist can lick his wounds and reconsider his position. In quite, tender, sensual or philosophical moments "
				+ "the need may be suggested. His inner change is instigated, his emotional ties secretly shift. We’re able to hear the heartbeat of the story.\n");
		
		addMidPointChoiceNegative(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("the preliminary low point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeToPositiveMale(flags);
					}
				},

				new GuidancePart.Option("no turning-point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeContinuedMale(flags);
					}

					// Picking this option writes 2, and a stored 1 or 2 both read as chosen. So a
					// 1, which the high-point option of the positive branch writes, shows here as
					// "no turning-point".
					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo propertyType, int sequence) {
						return (value == 1) || (value == 2);
					}

				},

				new GuidancePart.Option("non-existent") {
					@Override
					public GuidancePart createNextPart() {
						// Same target as "no turning-point", but with kNoMidpoint set. The
						// continued part then skips the midpoint outline and the sentence after
						// it.
						return createStation7NegativeContinuedMale(flags | kNoMidpoint);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 3;
					}

				}});

		return guidancePart;
	}

	/**
	 * Midpoint after a rising second act: a high point (a turn downward), no turning point, or
	 * non-existent. "the preliminary high point" writes 1, "no turning-point" writes 2 and accepts
	 * 0 or 2, and "non-existent" writes 3 and adds kNoMidpoint.
	 */
	private GuidancePart createStation7PositiveMale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, flags);

		guidancePart.addParagraph("Internal dynamics", PropertyIDs.GUIDANCE_PART_DYNAMIC_EVOLVES,
				"The plot goes up, the protagonist progresses. Success follows success, everything goes according to plan. The pace quickens. The potential earnings are yet topped. The positive events accelerate themselves and gain momentum.");

		guidancePart.addParagraph("Calm before the Storm", PropertyIDs.GUIDANCE_PART_BONFIRE, "But in the middle of his ascend there is time for a break. The protagonist searches for a possibility to catch his breath, to prepare. "
				+ "Now there is space for the ");
		guidancePart.addLink("thematic level", "narrative-categories/#Theme");
		guidancePart.addText(" of the story, because the main storyline is taking a break. Symbolically seen – the characters gather around a ");
		guidancePart.addLink("campfire", "archetypes-mythic-elements/#Campfire");
		guidancePart.addText(" or celebrate together. Here the protagonist is being celebrated and enjoys his laurels. In quite, tender, sensual or philosophical moments the need may be suggested. "
				+ "His inner change is instigated, his emotional ties secretly shift. We’re able to hear the heartbeat of the story.\n");

		addMidPointChoicePositive(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("the preliminary high point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveToNegativeMale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 1;
					}
				},

				new GuidancePart.Option("no turning-point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedMale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo propertyType, int sequence) {
						// A stored 0 is read here as "no turning-point", while 1 belongs to the
						// high-point option. A value written under the negative branch therefore
						// still matches one of these options.
						return (value == 0) || (value == 2);
					}

				},

				new GuidancePart.Option("non-existent") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedMale(flags | kNoMidpoint);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 3;
					}

				}});

		return guidancePart;
	}

	/**
	 * Female mirror of the falling midpoint, with the same option values and the same kNoMidpoint
	 * handling.
	 */
	private GuidancePart createStation7NegativeFemale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, flags);

		guidancePart.addParagraph("Internal dynamics", PropertyIDs.GUIDANCE_PART_DYNAMIC_EVOLVES,
				"The plot speeds up, the pace quickens. There are more set-backs than advances, more bad news than good news, more downs than ups. The protagonist needs to further increase her efforts, her risk and her stakes. But even when she’s making a step forward, she’s falling two steps back. Obstacles and hurdles increase, problems escalate, confrontations, critical incidents and opposition become more intense. The situation comes to a head, escalates, blows up. An internal dynamic develops. Overall the plot goes downhill from here. The protagonist is forced to react quickly and to come up with something new. She plans a desperate move as a last measure.");

		guidancePart.addParagraph("Calm before the Storm", PropertyIDs.GUIDANCE_PART_BONFIRE, "But beforehand there’s time for a break. The protagonist searches for a possibility to catch her breath, to prepare and to regroup. Now there is space for the ");
		guidancePart.addLink("thematic level", "narrative-categories/#Theme");
		guidancePart.addText(" of the story, because the main storyline is taking a break. Symbolically seen – the characters gather around a ");
		guidancePart.addLink("campfire", "archetypes-mythic-elements/#Campfire");
		guidancePart.addText(" or celebrate together. Here the protagonist can lick her wounds and reconsider her position. In quite, tender, sensual or philosophical moments "
				+ "the need may be suggested. Her inner change is instigated, her emotional ties secretly shift. We’re able to hear the heartbeat of the story.\n");
		
		addMidPointChoiceNegative(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("the preliminary low point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeToPositiveFemale(flags);
					}
				},

				new GuidancePart.Option("no turning-point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeContinuedFemale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo propertyType, int sequence) {
						return (value == 1) || (value == 2);
					}

				},

				new GuidancePart.Option("non-existent") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeContinuedFemale(flags | kNoMidpoint);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 3;
					}

				}});

		return guidancePart;
	}

	/**
	 * Female mirror of the rising midpoint, with the same stored values: 1 for high point, 2 for
	 * none (also accepting 0), 3 for non-existent.
	 */
	private GuidancePart createStation7PositiveFemale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, flags);

		guidancePart.addParagraph("Internal dynamics", PropertyIDs.GUIDANCE_PART_DYNAMIC_EVOLVES,
				"The plot goes up, the protagonist progresses. Success follows success, everything goes according to plan. The pace quickens. The potential earnings are yet topped. The positive events accelerate themselves and gain momentum.");

		guidancePart.addParagraph("Calm before the Storm", PropertyIDs.GUIDANCE_PART_BONFIRE, "But in the middle of her ascend there is time for a break. The protagonist searches for a possibility to catch her breath, to prepare. "
				+ "Now there is space for the ");
		guidancePart.addLink("thematic level", "narrative-categories/#Theme");
		guidancePart.addText(" of the story, because the main storyline is taking a break. Symbolically seen – the characters gather around a ");
		guidancePart.addLink("campfire", "archetypes-mythic-elements/#Campfire");
		guidancePart.addText(" or celebrate together. Here the protagonist is being celebrated and enjoys her laurels. In quite, tender, sensual or philosophical moments the need may be suggested. "
				+ "Her inner change is instigated, her emotional ties secretly shift. We’re able to hear the heartbeat of the story.\n");

		addMidPointChoicePositive(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("the preliminary high point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveToNegativeFemale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 1;
					}
				},

				new GuidancePart.Option("no turning-point") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedFemale(flags);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo propertyType, int sequence) {
						return (value == 0) || (value == 2);
					}

				},

				new GuidancePart.Option("non-existent") {
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedFemale(flags | kNoMidpoint);
					}

					@Override
					public int getOptionValue(OptionPropertyInfo propertyType, int sequence) {
						return 3;
					}

				}});

		return guidancePart;
	}

	/**
	 * Low-point midpoint. The outline at index 3 is always added, because this branch means a
	 * midpoint exists. Then the recovery text, and an eager link to station 8 NegativeToPositive,
	 * which leads on to the high-point ordeal.
	 */
	private GuidancePart createStation7NegativeToPositiveMale(int flags) {		
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nIt initiates a turn for the better for the protagonist.");

		guidancePart.addParagraph("Overcoming the first low point", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT,
				"Even the last attempt didn’t work. The protagonist is about to loose. He’s as well as finished, beaten, and exhausted. He doesn’t know how to go on, seems to have lost her goal, everything’s hopeless. He has lost his hope and is at the first low point of the storyline. But at this point the main storyline unexpectedly kicks back in. Something happens that lets the protagonist believe again: The goal he has almost given up on is getting closer again. A positive outcome is still possible!");

		guidancePart.setNextPart(createStation8NegativeToPositiveMale(flags));
		return guidancePart;
	}

	/**
	 * Used for both "no turning-point" and "non-existent". With kNoMidpoint set, the midpoint
	 * outline and its sentence are skipped. The warning check about a continuous positive course
	 * is added either way.
	 */
	private GuidancePart createStation7PositiveContinuedMale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		// 0x2000000 marks a missing midpoint
		if ((flags & kNoMidpoint) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nAfterwards everything will continue as positive as before for the main character.");
		}

		guidancePart.addCheckboxParagraph("Continuous positive course", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, "When the storyline continues in a positive course there’s the danger that the conflict, the antagonist and the obstacles are seen as too weak as it’s too easy for the protagonist to advance.");

		guidancePart.setNextPart(createStation8PositiveContinuedMale(flags));
		return guidancePart;
	}

	/**
	 * Continued decline, used for both "no turning-point" and "non-existent". The outline is
	 * skipped under kNoMidpoint; the new-failure text always appears and leads to station 8
	 * NegativeContinued.
	 */
	private GuidancePart createStation7NegativeContinuedMale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((flags & kNoMidpoint) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("Afterwards the negative vortex will pull the protagonist further down.");
		}

		guidancePart.addParagraph("New Failure", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT,
				"The protagonist’s plan fails – just like all his previous efforts failed. Maybe he even falls into his own, self-imposed, trap. Or maybe his mistakes result from his lack of specific important knowledge. "
				+ "His mistakes might result from him not knowing something vital. The ship keeps sinking, the nightmare continues. He has to continue fighting it with growing desperation.");

		guidancePart.setNextPart(createStation8NegativeContinuedMale(flags));
		return guidancePart;
	}

	/**
	 * High-point midpoint turning downward. Its outline is always added, then the setback text,
	 * and an eager link to station 8 PositiveToNegative.
	 */
	private GuidancePart createStation7PositiveToNegativeMale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nIt initiates a turn for the worse for the protagonist.");

		guidancePart.addParagraph("Crossing the first high point", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT,
				"The protagonist is about to reach his goal: He’s at the first high point of the storyline. But at this point the plot blasts back in. The protagonist is thrown off because of an event or a piece of information. Or he makes a (careless) mistake because he didn’t know something essential. He’s knocked out of his stride and his goal recedes into the distance.");

		guidancePart.setNextPart(createStation8PositiveToNegativeMale(flags));
		return guidancePart;
	}


	private GuidancePart createStation7NegativeToPositiveFemale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nIt initiates a turn for the better for the protagonist.");

		guidancePart.addParagraph("Overcoming the first low point", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT,
				"Even the last attempt didn’t work. The protagonist is about to loose. She’s as well as finished, beaten, and exhausted. She doesn’t know how to go on, seems to have lost her goal, everything’s hopeless. She has lost her hope and is at the first low point of the storyline. But at this point the main storyline unexpectedly kicks back in. Something happens that lets the protagonist believe again: The goal she has almost given up on is getting closer again. A positive outcome is still possible!");

		guidancePart.setNextPart(createStation8NegativeToPositiveFemale(flags));
		return guidancePart;
	}

	private GuidancePart createStation7PositiveContinuedFemale(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((flags & kNoMidpoint) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nAfterwards everything will continue as positive as before for the main character.");
		}

		guidancePart.addCheckboxParagraph("Continuous positive course", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, "When the storyline continues in a positive course there’s the danger that the conflict, the antagonist and the obstacles are seen as too weak as it’s too easy for the protagonist to advance.");

		guidancePart.setNextPart(createStation8PositiveContinuedFemale(flags));
		return guidancePart;
	}

    private GuidancePart createStation7NegativeContinuedFemale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 6);

        if ((structureFlags & kNoMidpoint) == 0) {
            addTurningPointOutline(nextGuidancePart, 3, "Midpoint");
            nextGuidancePart
                    .addText("Afterwards the negative vortex will pull the protagonist further down.");
        }

        nextGuidancePart
                .addParagraph(
                        "New Failure",
                        PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT,
                        "The protagonist’s plan fails – just like all her previous efforts failed. Maybe she even falls into her own, self-imposed, trap. Or maybe her mistakes result from her lack of specific important knowledge. Her mistakes might result from her not knowing something vital. The ship keeps sinking, the nightmare continues. She has to continue fighting it with growing desperation.");

        nextGuidancePart
                .setNextPart(createStation8NegativeContinuedFemale(structureFlags));

        return nextGuidancePart;
    }

    private GuidancePart createStation7PositiveToNegativeFemale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 6);

        addTurningPointOutline(nextGuidancePart, 3, "Midpoint");
        nextGuidancePart
                .addText("\nIt initiates a turn for the worse for the protagonist.");

        nextGuidancePart
                .addParagraph(
                        "Crossing the first high point",
                        PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT,
                        "The protagonist is about to reach his goal: She’s at the first high point of the storyline. But at this point the plot blasts back in. The protagonist is thrown off because of an event or a piece of information. Or she makes a (careless) mistake because she didn’t know something essential. She’s knocked out of his stride and her goal recedes into the distance.");

        nextGuidancePart
                .setNextPart(createStation8PositiveToNegativeFemale(structureFlags));

        return nextGuidancePart;
    }

    private void addStation8Heading(GuidancePart nextGuidancePart,
            int structureFlags) {
        // Station interaction 6 and the station 8 heading. 2 units give "X 2" with
        // TWO_ACTS_OUTLINE; 4 units "X 3", 6 units "X 4" and 7 units "X 5", all three with
        // THREE_ACTS_OUTLINE; 8 "X 5", 9 "X 6", 10 "X 7", 11 or 12 "X 8", with OUTLINE. Three and
        // five units add none.
        nextGuidancePart.addStationInteraction("this part", 6);
        String structName = getStructureUnitName(structureFlags);

        if ((structureFlags & kTwoStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 2",
                    7, PropertyIDs.TWO_ACTS_OUTLINE);
        else if ((structureFlags & kFourStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 3",
                    7, PropertyIDs.THREE_ACTS_OUTLINE);
        else if ((structureFlags & kSixStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 4",
                    7, PropertyIDs.THREE_ACTS_OUTLINE);
        else if ((structureFlags & kSevenStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 5",
                    7, PropertyIDs.THREE_ACTS_OUTLINE);
        else if ((structureFlags & kEightStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 5",
                    7, PropertyIDs.OUTLINE);
        else if ((structureFlags & kNineStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 6",
                    7, PropertyIDs.OUTLINE);
        else if ((structureFlags & kTenStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 7",
                    7, PropertyIDs.OUTLINE);
        else if ((structureFlags & (kElevenStations | kTwelveStations)) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 8",
                    7, PropertyIDs.OUTLINE);
    }

    /**
     * Station 8 maps the midpoint outcome to the ordeal. A rise (NegativeToPositive or
     * PositiveContinued) leads to station 9 PositiveToNegative, the high-point ordeal. A fall
     * (PositiveToNegative or NegativeContinued) leads to station 9 NegativeToPositive, the
     * low-point ordeal. This part adds the lessons text and field.
     */
    private GuidancePart createStation8NegativeToPositiveMale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        PropertyIDs.GUIDANCE_PART_HOLDING_STILL,
                        "The surprising turn of events has opened the protagonist’s eyes. He realises an important connection or aspect. He pauses for a moment. He re-evaluates the previous events. Maybe his ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" encourage him to do so. He starts questioning his motivation, revising his plans, changing his way or modifying his goal. He also starts seeing himself differently and is able to admit his weaknesses or accept the reality.\nHe has an inspiration, a vision, or an approach to solving a problem: He has new hope and decides to continue the fight.\nBut from now on there’s a new kind of fire inside him. He’s inspired and euphoric. His goal becomes his destiny and his obsession. Now he will do anything to achieve his want and attack at full tilt. He sets out to advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

        nextGuidancePart
                .setNextPart(createStation9PositiveToNegativeMale(structureFlags));

        return nextGuidancePart;
    }

    /**
     * Unbroken success: only a short road-to-success paragraph, with no lessons field, then the
     * high-point ordeal.
     */
    private GuidancePart createStation8PositiveContinuedMale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "Road to success",
                        PropertyIDs.GUIDANCE_PART_CONTINUE_TO_SUCCESS,
                        "The protagonist doesn't let himself be pushed off the winning ways. His lucky streak continues.");

        nextGuidancePart
                .setNextPart(createStation9PositiveToNegativeMale(structureFlags));

        return nextGuidancePart;
    }

    /**
     * After a high point turned down: the lessons text and field, then the low-point ordeal.
     */
    private GuidancePart createStation8PositiveToNegativeMale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        PropertyIDs.GUIDANCE_PART_HOLDING_STILL,
                        "The protagonist is dismayed, shocked, irritated, and distraught. The surprising turn of events has painfully opened his eyes. He pauses for a moment and realises an important connection or aspect. He re-evaluates the previous events. Maybe his ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" encourage him to do so. He starts questioning his motivation, revising his plans, changing his way or modifying his goal.\nHe also starts seeing himself differently and is able to admit his weaknesses or accept the reality. He has an inspiration, a vision, or an approach to solving a problem: Everything is more difficult than he would have ever thought! He has to change in order to hold his own ground in the new situation.\nHe has just gotten ready to change. His plans or his goal have been adapted according to his new attitude. To do this he must advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

        nextGuidancePart
                .setNextPart(createStation9NegativeToPositiveMale(structureFlags));

        return nextGuidancePart;
    }

    /**
     * Continued failure: lessons text and field, then the same low-point ordeal as the
     * downward-turn branch.
     */
    private GuidancePart createStation8NegativeContinuedMale(
            int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 7);

        addStation8Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "First Lessons Learned",
                        PropertyIDs.GUIDANCE_PART_HOLDING_STILL,
                        "The Protagonist pauses for a moment. Desperate he reflects on the previous events. Maybe his ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" force him to do so. He also starts seeing himself differently and is able to admit his weaknesses or accept the reality. He has an inspiration, a vision, or an approach to solving a problem: Everything is more difficult than he would have ever thought! He has to change in order to hold his own ground in the new situation.\nHe has just gotten ready to change. His plans or his goal have been adapted according to his new attitude. To do this he must advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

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
                        PropertyIDs.GUIDANCE_PART_HOLDING_STILL,
                        "The surprising turn of events has opened the protagonist’s eyes. She realises an important connection or aspect. She pauses for a moment. She re-evaluates the previous events. Maybe his ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" encourage her to do so. She starts questioning his motivation, revising her plans, changing her way or modifying his goal. She also starts seeing herself differently and is able to admit his weaknesses or accept the reality.\nShe has an inspiration, a vision, or an approach to solving a problem: She has new hope and decides to continue the fight.\nBut from now on there’s a new kind of fire inside her. She’s inspired and euphoric. Her goal becomes his destiny and his obsession. Now she will do anything to achieve his want and attack at full tilt. She sets out to advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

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
                        PropertyIDs.GUIDANCE_PART_CONTINUE_TO_SUCCESS,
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
                        PropertyIDs.GUIDANCE_PART_HOLDING_STILL,
                        "The protagonist is dismayed, shocked, irritated, and distraught. The surprising turn of events has painfully opened her eyes. She pauses for a moment and realises an important connection or aspect. She re-evaluates the previous events. Maybe her ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" encourage her to do so. She starts questioning his motivation, revising her plans, changing her way or modifying her goal.\nShe also starts seeing herself differently and is able to admit her weaknesses or accept the reality. She has an inspiration, a vision, or an approach to solving a problem: Everything is more difficult than she would have ever thought! She has to change in order to hold her own ground in the new situation.\nShe has just gotten ready to change. Her plans or her goal have been adapted according to her new attitude. To do this she must advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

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
                        PropertyIDs.GUIDANCE_PART_HOLDING_STILL,
                        "The Protagonist pauses for a moment. Desperate she reflects on the previous events. Maybe her ");
        nextGuidancePart.addLink("allies", "characters/#Allies");
        nextGuidancePart
                .addText(" force her to do so. She also starts seeing herself differently and is able to admit her weaknesses or accept the reality. She has an inspiration, a vision, or an approach to solving a problem: Everything is more difficult than she would have ever thought! She has to change in order to hold her own ground in the new situation.\nShe has just gotten ready to change. Her plans or his goal have been adapted according to his new attitude. To do this she must advance to the most sensitive core. This may be the head-quarter of the enemy, the front line, unknown territory, or the lion’s cave.");
        addDocumentPropertyTextField(nextGuidancePart,
                "\n\nFirst lessons: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

        nextGuidancePart
                .setNextPart(createStation9NegativeToPositiveFemale(structureFlags));

        return nextGuidancePart;
    }

    private void addStation9Heading(GuidancePart nextGuidancePart,
            int structureFlags) {
        // Station interaction 7 and the ordeal heading. 5 acts give "Act 4" with
        // FIVE_ACTS_OUTLINE; 8 units "X 6", 9 "X 7", 10 "X 8", 11 or 12 "X 9", with OUTLINE. Other
        // counts add none.
        nextGuidancePart.addStationInteraction("this part", 7);
        String structName = getStructureUnitName(structureFlags);

        if ((structureFlags & kFiveStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 4",
                    8, PropertyIDs.FIVE_ACTS_OUTLINE);
        else if ((structureFlags & kEightStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 6",
                    8, PropertyIDs.OUTLINE);
        else if ((structureFlags & kNineStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 7",
                    8, PropertyIDs.OUTLINE);
        else if ((structureFlags & kTenStations) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 8",
                    8, PropertyIDs.OUTLINE);
        else if ((structureFlags & (kElevenStations | kTwelveStations)) != 0)
            addStructureHeading(nextGuidancePart, -1, structName + " 9",
                    8, PropertyIDs.OUTLINE);
    }

    /**
     * Storylines paragraph, the plot-point-2 check named with fPlotPointName, and the outline at
     * index 5. Both plot-point-2 choice variants start with it.
     */
    private void addCommonTurningPointTwo(GuidancePart nextGuidancePart) {
        nextGuidancePart
                .addParagraph("Storylines", PropertyIDs.GUIDANCE_PART_PLOTS,
                        "The single storylines often cross at this point.\n");
        nextGuidancePart.addCheckboxParagraph(fPlotPointName + " 2", PropertyIDs.GUIDANCE_PART_TURNING_POINT_2_CHECK,
                "The " + fPlotPointName + " marks the end of the main tension. "
                        + "The (preliminary) answer to the central question is given and therewith closes the second act.");
        addTurningPointOutline(nextGuidancePart, 5, fPlotPointName + " 2");
    }

    /**
     * Overload that supplies the fixed label with bold markup; the two-argument form it calls is
     * inherited.
     */
    private void addNewWantField(GuidancePart nextGuidancePart) {
        addNewWantField(
                nextGuidancePart,
                "The <b>new want</b> of the main character is:");
    }

    /**
     * Added only on the "now follows his Need" path, before the plot-point-2 choice, so the
     * new-want field appears only when the need wins.
     */
    private void addCommonFollowsNeedMale(GuidancePart nextGuidancePart) {
        nextGuidancePart
                .addParagraph(
                        "New Want",
                        PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED,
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
                        PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED,
                        "The protagonist senses that her credo was based on a wrong presumption, "
                                + "that she had wrongly defined her goal, that she needs to revise her innermost believes. She realigns: "
                                + "Her former Want starts to lose its importance or reveals itself as meander. A new Want slowly develops within her, "
                                + "which corresponds to her Need.");

        addNewWantField(nextGuidancePart);
    }

    /**
     * Plot point 2 as a new low point. The caller builds both branch parts, and the options just
     * return them: "a twist" gives turningPart, "no twist" gives noTurningPart. Example after the
     * low-point ordeal: turningPart is station 10 positive, so a twist turns the story upward.
     */
    private void addTurningPointTwoChoiceNegative(
            GuidancePart nextGuidancePart, final GuidancePart turningPart,
            final GuidancePart noTurningPart) {
        addCommonTurningPointTwo(nextGuidancePart);

        nextGuidancePart.addText("\n\n<b>" + fPlotPointName
                + " 2</b> is a new low point within the storyline. It leads to ");

        nextGuidancePart.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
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

        nextGuidancePart.addText(" within the plot.");
    }

    /**
     * Plot point 2 as a new high point. "no twist" is listed before "a twist" here, the reverse of
     * the low-point variant. Callers pass station 10 negative as turningPart and station 10
     * positive as noTurningPart, so a twist turns the story downward.
     */
    private void addTurningPointTwoChoicePositive(
            GuidancePart nextGuidancePart, final GuidancePart turningPart,
            final GuidancePart noTurningPart) {
        addCommonTurningPointTwo(nextGuidancePart);

        nextGuidancePart.addText("\n\n<b>" + fPlotPointName
                + " 2</b> is a new high point within the storyline. It leads to ");

        nextGuidancePart.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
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

    /**
     * Follows the low-point ordeal when want and need conflict. FOLLOWS_WANT_OR_NEED decides
     * whether kFollowsNeed is added. Each option builds its own part (index 8) only when picked,
     * but inside it both station 10 parts are built at once for the plot-point-2 choice. The need
     * path also adds the new-want paragraph and field.
     */
    private void addFollowsWantNeedNegativeToPositiveMale(
            GuidancePart nextGuidancePart, final int structureFlags) {
        nextGuidancePart.endParagraph();
        nextGuidancePart.addText("\n\nThe protagonist");

        nextGuidancePart.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
        nextGuidancePart.addOption(new GuidancePart.Option("continues following his Want") {
            @Override
            public GuidancePart createNextPart() {
                // This local hides the method parameter of the same name. The fresh part, not the
                // caller's part, receives the plot-point-2 choice.
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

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

                // kFollowsNeed is ORed into both station 10 parts. It is carried to the end, where
                // addIncapableWarnings shows the "Realizing the Need" check if the protagonist
                // then cannot learn.
                addTurningPointTwoChoiceNegative(
                        nextGuidancePart,
                        createStation10PositiveMale(structureFlags
                                | kFollowsNeed, false),
                        createStation10NegativeMale(structureFlags
                                | kFollowsNeed, false));

                return nextGuidancePart;
            }
        });

        nextGuidancePart.addText(" .");
    }

    /**
     * Same as the low-point variant, but it ends in the high-point plot-point-2 choice, with the
     * twist leading to station 10 negative.
     */
    private void addFollowsWantNeedPositiveToNegativeMale(
            GuidancePart nextGuidancePart, final int structureFlags) {
        nextGuidancePart.endParagraph();
        nextGuidancePart.addText("\n\nThe protagonist");

        nextGuidancePart.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
        nextGuidancePart.addOption(new GuidancePart.Option("continues following his Want") {
            @Override
            public GuidancePart createNextPart() {
                GuidancePart nextGuidancePart = new GuidancePart(
                        fGuidancePanel, 8);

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
                                | kFollowsNeed, false),
                        createStation10PositiveMale(structureFlags
                                | kFollowsNeed, false));

                return nextGuidancePart;
            }
        });

        nextGuidancePart.addText(" .");
    }

    /**
     * Female variant of the low-point want-or-need choice; the bits and targets match the male
     * one.
     */
    private void addFollowsWantNeedNegativeToPositiveFemale(
            GuidancePart nextGuidancePart, final int structureFlags) {
        nextGuidancePart.endParagraph();
        nextGuidancePart.addText("\n\nThe protagonist");

        nextGuidancePart.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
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
                                | kFollowsNeed, false),
                        createStation10NegativeFemale(structureFlags
                                | kFollowsNeed, false));

                return nextGuidancePart;
            }
        });

        nextGuidancePart.addText(" .");
    }

    private void addFollowsWantNeedPositiveToNegativeFemale(
            GuidancePart nextGuidancePart, final int structureFlags) {
        nextGuidancePart.endParagraph();
        nextGuidancePart.addText("\n\nThe protagonist");

        nextGuidancePart.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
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
                                | kFollowsNeed, false),
                        createStation10PositiveFemale(structureFlags
                                | kFollowsNeed, false));

                return nextGuidancePart;
            }
        });

        nextGuidancePart.addText(" .");
    }

    /**
     * Low-point ordeal. Without kWantNeedMatch the want-or-need choice follows. With it, the
     * plot-point-2 choice follows directly and both station 10 parts are built now, without
     * kFollowsNeed. Example: when want and need corresponded at plot point 1, the reader never
     * sees "now follows his Need".
     */
    private GuidancePart createStation9NegativeToPositiveMale(
            final int structureFlags) {
        GuidancePart nextGuidancePart = new GuidancePart(fGuidancePanel, 8);

        addStation9Heading(nextGuidancePart, structureFlags);

        nextGuidancePart
                .addParagraph(
                        "The most difficult Ordeal as low point",
                        PropertyIDs.GUIDANCE_PART_HARDEST_TEST,
                        "At the lowest point the protagonist is confronted with his yet biggest "
                                + "obstacle or her greatest fear. He has to pass an ordeal. He meets her destiny, reaches a cross-road: "
                                + "Will he win or lose, maybe even die?\nHe’s in a (moral) dilemma:  He has to choose between two evils. "
                                + "The decision is hard because both options are negative and don’t just have an influence on him but also on "
                                + "the people around him. He has to decide, he must make a sacrifice, and he must take responsibility. "
                                + "The sword of Damocles hangs above him.\nBut his action doesn’t just harbour a threat, "
                                + "but also a chance: a chance for clearance or even a symbolic re-birth.");

        // kWantNeedMatch was set only by the "correspond with" branch after plot point 1; that is
        // the one test deciding whether the want-or-need question is asked.
        if ((structureFlags & kWantNeedMatch) == 0) {
            addFollowsWantNeedNegativeToPositiveMale(nextGuidancePart,
                    structureFlags);
        } else {
            addTurningPointTwoChoiceNegative(nextGuidancePart,
                    createStation10PositiveMale(structureFlags, false),
                    createStation10NegativeMale(structureFlags, false));
        }
        return nextGuidancePart;
    }

	/*** Station 9: the most difficult ordeal ****************************************************/

	private GuidancePart createStation9PositiveToNegativeMale(int step) {
		// High-point ordeal, the partner of the low-point one. It makes the same kWantNeedMatch
		// test, and both paths end in the high-point plot-point-2 choice.
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(part, step);

		part.addParagraph("The most difficult Ordeal as high point", PropertyIDs.GUIDANCE_PART_HARDEST_TEST, "" +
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

		if ((step & kWantNeedMatch) == 0) {
			addFollowsWantNeedPositiveToNegativeMale(part, step);
		} else {
			addTurningPointTwoChoicePositive(part,
					createStation10NegativeMale(step, false),
					createStation10PositiveMale(step, false));
		}
		return part;
	}

	/**
	 * Female low-point ordeal, with the same kWantNeedMatch branching and station 10 targets as
	 * the male version.
	 */
	private GuidancePart createStation9NegativeToPositiveFemale(int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(part, step);

		part.addParagraph("The most difficult Ordeal as low point", PropertyIDs.GUIDANCE_PART_HARDEST_TEST, "" +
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

		if ((step & kWantNeedMatch) == 0) {
			addFollowsWantNeedNegativeToPositiveFemale(part, step);
		} else {
			addTurningPointTwoChoiceNegative(part,
					createStation10PositiveFemale(step, false),
					createStation10NegativeFemale(step, false));
		}
		return part;
	}

	/**
	 * Female high-point ordeal, with the same branching as the male version.
	 */
	private GuidancePart createStation9PositiveToNegativeFemale(int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(part, step);

		part.addParagraph("The most difficult Ordeal as high point", PropertyIDs.GUIDANCE_PART_HARDEST_TEST, "" +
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

		if ((step & kWantNeedMatch) == 0) {
			addFollowsWantNeedPositiveToNegativeFemale(part, step);
		} else {
			addTurningPointTwoChoicePositive(part,
					createStation10NegativeFemale(step, false),
					createStation10PositiveFemale(step, false));
		}
		return part;
	}

	/*** Station 10: Ending ****************************************************/

	private void addStation10Heading(GuidancePart part, int step) {
		// Station interaction 8 and the third-act heading, named "Ending" with -1 when no count
		// matches. Examples: 3 acts "Act 3" with THREE_ACTS_OUTLINE, 6 sequences "Sequence 5" with
		// TURNING_POINT_OUTLINE, 11 units "X 10" with TURNING_POINT_OUTLINE, 12 units "X 10" with
		// OUTLINE. Two and five units and steps get "Ending".
		part.addStationInteraction("this part", 8);
		String structurePointName = getStructureUnitName(step);
		int nameFormatId = -1;
		String epilogueName;
		if ((step & kThreeStations) != 0) {
			epilogueName = structurePointName + " 3";
			nameFormatId = PropertyIDs.THREE_ACTS_OUTLINE;
		} else if ((step & kFourStations) != 0) {
			epilogueName = structurePointName + " 4";
			nameFormatId = PropertyIDs.THREE_ACTS_OUTLINE;
		} else if ((step & kSixStations) != 0) {
			epilogueName = structurePointName + " 5";
			nameFormatId = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((step & kSevenStations) != 0) {
			epilogueName = structurePointName + " 6";
			nameFormatId = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((step & kEightStations) != 0) {
			epilogueName = structurePointName + " 7";
			nameFormatId = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((step & kNineStations) != 0) {
			epilogueName = structurePointName + " 8";
			nameFormatId = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((step & kTenStations) != 0) {
			epilogueName = structurePointName + " 9";
			nameFormatId = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((step & kElevenStations) != 0) {
			epilogueName = structurePointName + " 10"; 
			nameFormatId = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((step & kTwelveStations) != 0) {
			epilogueName = structurePointName + " 10"; 
			nameFormatId = PropertyIDs.OUTLINE;
		} else {
			epilogueName = "Ending";
		}
		// The third of the headings that pass a part ID, GUIDANCE_PART_THIRD_ACT_INTRO, paired
		// with the summary sentence below.
		addStructureHeading(part, PropertyIDs.GUIDANCE_PART_THIRD_ACT_INTRO, epilogueName, 9, nameFormatId);
		part.addText("\n" + "<b>The last part solves the conflict and demonstrates the consequences of the story.</b>");
	}

	/**
	 * Reversal paragraph, placed before the station 10 heading only when a caller passes true for
	 * addPeripetie.
	 */
	private void addPeripetiePositive(GuidancePart part) {
		part.addParagraph("Reversal into happiness", PropertyIDs.GUIDANCE_PART_PERIPETIE, "" +
				"The storyline abruptly reverses from misery to happiness. " +
				"From one moment to the next a negative state transforms into a positive state, " +
				"bad news into good news, a disadvantage into an advantage, captivity into freedom. " +
				"A situation flips over into its opposite, from one extreme into the other: " +
				"the chased becomes the hunter, the outsider the insider, the enemy becomes the friend.");
	}

	private void addPeripetieNegative(GuidancePart part) {
		part.addParagraph("Reversal into misery", PropertyIDs.GUIDANCE_PART_PERIPETIE, "" +
				"The storyline abruptly reverses from happiness to misery. " +
				"From one moment to the next a positive state transforms into a negative state, " +
				"good news into bad news, an advantage into a disadvantage, freedom into captivity. " +
				"A situation flips over into its opposite, from one extreme into the other: " +
				"the hunter becomes the chased, the insider the outsider, the friend becomes the enemy.");
	}

	/**
	 * Successful return. When addPeripetie is true, the reversal paragraph goes ahead of the
	 * heading. An eager link to the positive station 11 follows.
	 */
	private GuidancePart createStation10PositiveMale(int step, boolean addPeripetie) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);
		if (addPeripetie)
			addPeripetiePositive(part);
		addStation10Heading(part, step);

		part.addParagraph("Back to the old life", PropertyIDs.GUIDANCE_PART_BACK_TO_OLD_WORLD, "" +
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
		// Station 11 is not split by gender; it reads kFemale itself, so the same method serves
		// both pronoun sets.
		part.setNextPart(createStation11Positive(step));
		return part;
	}

	/**
	 * Failed return with the antagonist still to be beaten, then an eager link to the negative
	 * station 11.
	 */
	private GuidancePart createStation10NegativeMale(int step, boolean addPeripetie) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);
		if (addPeripetie)
			addPeripetieNegative(part);
		addStation10Heading(part, step);

		part.addParagraph("Back to the old life", PropertyIDs.GUIDANCE_PART_BACK_TO_OLD_WORLD, "" +
				"The protagonist was unsuccessful and gave up. His mission failed. " +
				"He has to absorb a great loss. " +
				"He returns to his old life as an empty-handed and beaten loser.\n" +
				"This reveals a plot possibility of how the antagonist may yet be beaten. " +
				"The tables turn. And the protagonist turns round one more time!");
		part.setNextPart(createStation11Negative(step));
		return part;
	}

	private GuidancePart createStation10PositiveFemale(int step, boolean addPeripetie) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 9);
		if (addPeripetie)
			addPeripetiePositive(part);
		addStation10Heading(part, step);

		part.addParagraph("Back to the old life", PropertyIDs.GUIDANCE_PART_BACK_TO_OLD_WORLD, "" +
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

		part.addParagraph("Back to the old life", PropertyIDs.GUIDANCE_PART_BACK_TO_OLD_WORLD, "" +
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
		// Station interaction 9. Only 12 stages ("Stage 11", OUTLINE) and 5 acts ("Act 5",
		// FIVE_ACTS_OUTLINE) start a unit at the climax. Eleven units go from "X 10" at station 10
		// straight to "X 11" at station 12.
		part.addStationInteraction("this part", 9);
		String structurePointName = getStructureUnitName(step);
		if ((step & kTwelveStations) != 0) {
			addStructureHeading(part, -1, structurePointName + " 11", 10, PropertyIDs.OUTLINE);
		} else if ((step & kFiveStations) != 0) {
			addStructureHeading(part, -1, structurePointName + " 5", 10, PropertyIDs.FIVE_ACTS_OUTLINE);
		}
	}

	/**
	 * Heading, then the final-tension, battle, encounter and obligatory-scene paragraphs worded by
	 * kFemale, and finally the obligatory-scene field for either gender.
	 */
	private void addCommonStation11(GuidancePart part, int step) {
		addStation11Heading(part, step);
		// The she/her and he/his blocks contain the same paragraphs in the same order, so the
		// paragraph IDs line up for both.
		if ((step & kFemale) != 0) {
			part.addParagraph("The final tension of the last ordeal", PropertyIDs.GUIDANCE_PART_FINAL_TEST, "" +
					"The consequences triggered by the " + fPlotPointName + " 2 create a " +
					"final tension. This is the story’s grand finale, the ultimate bottleneck " +
					"the protagonist has to pass on her way to her want and need, " +
					"the funnel where all characters and storylines converge. " +
					"At this point all energies pool together; this is the point where " +
					"the conflicting parties’ contradicting goals, interests and values clash. " +
					"Everything that has been ");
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
			part.addParagraph("The final ordeal as a battle", PropertyIDs.GUIDANCE_PART_SHOWDOWN, "" +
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
			part.addParagraph("The final ordeal as interpersonal encounter", PropertyIDs.GUIDANCE_PART_FINAL_TEST_ENCOUNTER, "" +
					"The protagonist has to face her counterpart as a person and stand the test. " +
					"Will the two parties reconcile? " +
					"Have both sides learned from their mistakes? " +
					"How do they relate to one another? " +
					"Is the protagonist able to open up and admit her true feelings? " +
					"Is she able to forgive and will she be forgiven? " +
					"Which power will prevail: love, fear, insult or aversion?");
			part.addParagraph("Obligatory Scene", PropertyIDs.GUIDANCE_PART_MEETING_SCENE, "" +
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
			part.addParagraph("The final tension of the last ordeal", PropertyIDs.GUIDANCE_PART_FINAL_TEST, "" +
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
			part.addParagraph("The final ordeal as a battle", PropertyIDs.GUIDANCE_PART_SHOWDOWN, "" +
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
			part.addParagraph("The final ordeal as interpersonal encounter", PropertyIDs.GUIDANCE_PART_FINAL_TEST_ENCOUNTER, "" +
					"The protagonist has to face his counterpart as a person and stand the test. " +
					"Will the two parties reconcile? " +
					"Have both sides learned from their mistakes? " +
					"How do they relate to one another? " +
					"Is the protagonist able to open up and admit his true feelings? " +
					"Is he able to forgive and will he be forgiven? " +
					"Which power will prevail: love, fear, insult or aversion?");
			part.addParagraph("Obligatory Scene", PropertyIDs.GUIDANCE_PART_MEETING_SCENE, "" +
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
		addDocumentPropertyTextField(part, "\n\nObligatory Scene: ", PropertyIDs.GUIDANCE_FIELD_MANDATORY_SCENE);
	}

	private void addClimaxChoiceText(GuidancePart part) {
		part.addCheckboxParagraph("Climax", PropertyIDs.GUIDANCE_PART_KLIMAX_INFO, "" +
				"The final tension of the story culminates in the climax. " +
				"It can either confirm or turn the result of the second " + fPlotPointName + ". " +
				"Therefore the climax constitutes the moment when the outcome of the storyline " +
				"will be decided.");
	}

	/**
	 * Climax check paragraph, the start of the sentence, and the KLIMAX_DIRECTION choice with
	 * options in array order. The caller adds the closing words after it.
	 */
	private void addClimaxChoice(GuidancePart part, GuidancePart.Option[] options) {
		addClimaxChoiceText(part);
		part.endParagraph();
		part.addText("\n\nThe <b>climax</b> ");
		part.insertChoice(PropertyIDs.KLIMAX_DIRECTION);
		for (GuidancePart.Option option : options)
			part.addOption(option);
	}

	/**
	 * Climax after a failed return. "leads to the high point" reverses the course
	 * (NegativeToPositive). "leads to the low point", "is no change" and "is non-existent" all
	 * reach NegativeContinued, the last one also setting kNoClimax so the climax outline is
	 * skipped.
	 */
	private GuidancePart createStation11Negative(final int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addCommonStation11(part, step);

		addClimaxChoice(part,
			new GuidancePart.Option[] {
				new GuidancePart.Option("leads to the high point") {
					@Override
					public GuidancePart createNextPart() {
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
						return createStation11NegativeContinued(step | kNoClimax);
					}						
				},
			} );
		part.addText(" for the protagonist.");
		return part;
	}

	/**
	 * Climax after a successful return. "leads to the high point" and "is no change" keep the
	 * course (PositiveContinued), "leads to the low point" reverses it, and "is non-existent"
	 * keeps it with kNoClimax set.
	 */
	private GuidancePart createStation11Positive(final int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addCommonStation11(part, step);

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
						return createStation11PositiveContinued(step | kNoClimax);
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
		part.endParagraph();
		part.addParagraph("Reversal into Fortune / Peripetia", PropertyIDs.GUIDANCE_PART_PERIPETIE, "" +
				"The events flip over, the protagonist is on an emotional roller coaster. " +
				"Through the climax the plot is suddenly reversed into its opposite: " +
				"Just a moment ago everything seemed lost, " +
				"suddenly it’s more than fine.");
	}

	private void addPlotPointTwoPeripetieNegative(GuidancePart part, int step) {
		part.endParagraph();
		part.addParagraph("Reversal into Doom / Peripetia", PropertyIDs.GUIDANCE_PART_PERIPETIE, "" +
				"The events flip over, the protagonist is on an emotional roller coaster. " +
				"Through the climax the plot is suddenly reversed into its opposite: " +
				"Just a moment ago everything was going fine, " +
				"suddenly all is lost.");
	}

	private void addPlotPointTwoConfirmed(GuidancePart part) {
		part.addText(" The second plot point is confirmed by the climax.");
	}

	/**
	 * The climax reverses plot point 2 upward. Reversal sentence, climax outline at index 6 unless
	 * kNoClimax is set, peripetia paragraph and revelation text come first, then the learning
	 * choice. Both learning parts are built now, one with kCapableToLearn and one without.
	 */
	private GuidancePart createStation11NegativeToPositive(final int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoReversed(part);
		if ((step & kNoClimax) == 0)
			addTurningPointOutline(part, 6, "Climax");
		addPlotPointTwoPeripetiePositive(part, step);

		if ((step & kFemale) != 0) {
			part.addParagraph("Revelation", PropertyIDs.GUIDANCE_PART_REVELATION, "" +
					"This turn for the better means sudden, spectacular and profound disclosures " +
					"for the audience and revelations for the protagonist: " +
					"her credo / want, which has defined him throughout the story, is shaken.");
		} else {
			part.addParagraph("Revelation", PropertyIDs.GUIDANCE_PART_REVELATION, "" +
					"This turn for the better means sudden, spectacular and profound disclosures " +
					"for the audience and revelations for the protagonist: " +
					"his credo / want, which has defined him throughout the story, is shaken.");
		}
		addStation11LearningChoice(part, step,
				createStation11LearnNegativeToPositive(step | kCapableToLearn),
				createStation11LearnNegativeToPositive(step));
		return part;
	}

	/**
	 * The climax confirms the low course: confirmation sentence, climax outline unless kNoClimax
	 * is set, then the learning choice. There is no peripetia or revelation text on this path.
	 */
	private GuidancePart createStation11NegativeContinued(int step) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);

		addPlotPointTwoConfirmed(part);
		if ((step & kNoClimax) == 0)
			addTurningPointOutline(part, 6, "Climax");
		addStation11LearningChoice(part, step,
				createStation11LearnContinuedNegative(step | kCapableToLearn),
				createStation11LearnContinuedNegative(step));
		return part;
	}

	/**
	 * The climax reverses plot point 2 downward. The same steps as the upward reversal, with the
	 * "doom" peripetia and the fatal-turn revelation.
	 */
	private GuidancePart createStation11PositiveToNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoReversed(part);
		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax");
		}
		addPlotPointTwoPeripetieNegative(part, flags);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Revelation", PropertyIDs.GUIDANCE_PART_REVELATION, "This fatal turn means sudden, spectacular and profound disclosures for the audience and revelations for the protagonist: her credo / want, which has defined him throughout the story, is shaken.");
		}
		else {
			part.addParagraph("Revelation", PropertyIDs.GUIDANCE_PART_REVELATION, "This fatal turn means sudden, spectacular and profound disclosures for the audience and revelations for the protagonist: his credo / want, which has defined him throughout the story, is shaken.");
		}
		addStation11LearningChoice(part, flags, createStation11LearnPositiveToNegative(flags | kCapableToLearn), createStation11LearnPositiveToNegative(flags));
		return part;
	}

	/**
	 * The climax confirms the high course: confirmation sentence, outline unless kNoClimax is set,
	 * then the learning choice with the ContinuedPositive parts.
	 */
	private GuidancePart createStation11PositiveContinued(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoConfirmed(part);
		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Climax");
		}
		addStation11LearningChoice(part, flags, createStation11LearnContinuedPositive(flags | kCapableToLearn), createStation11LearnContinuedPositive(flags));
		return part;
	}

	/**
	 * MAIN_CHARACTER_LEARNS choice that returns the prebuilt parts: "able" gives capablePart,
	 * "unable" gives incapablePart. flags is read only for the pronoun in the closing words.
	 */
	private void addStation11LearningChoice(GuidancePart part, int flags, final GuidancePart capablePart, final GuidancePart incapablePart) {
		part.endParagraph();
		part.addText("\n\nThe protagonist is ");
		part.insertChoice(PropertyIDs.MAIN_CHARACTER_LEARNS);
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
		if ((flags & kFemale) != 0) {
			part.addText(" to learn from her experience.");
		}
		else {
			part.addText(" to learn from his experience.");
		}
	}

	/**
	 * Self-awareness text and field for a protagonist able to learn, used on all four climax
	 * outcomes.
	 */
	private void addCommonCapable(GuidancePart part, int flags) {
		if ((flags & kFemale) != 0) {
			part.addParagraph("Self-awareness ability", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN, "The protagonist is shaken by the harshness of her ordeal. She’s at the peak of her awareness and perception. The audience can see that she’s going through a substantial thought process. At this moment the protagonist experiences a fundamental revelation about life as well as herself: now she knows what her real need is and she’s able to stand by it. She faces her true self, even if her true self is vulnerable and not without faults. She tears down the mask she’s been living with. This doesn’t happen passively or lightly. On the contrary – it is the most difficult and courageous act the protagonist has performed throughout the entire story because she has faced her own ");
			part.addLink("shadow", "archetypes-mythic-elements/#Shadow");
			part.addText(". At the moment of the protagonist’s self-awareness the antagonist might also experience some form of self-realisation: the former opponents mutually reach a point of understanding and regret their mistakes. Both have learned from their mistakes as well as from each other – each in her own ways; each with her own consequences.");
		}
		else {
			part.addParagraph("Self-awareness ability", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN, "The protagonist is shaken by the harshness of his ordeal. He’s at the peak of his awareness and perception. The audience can see that he’s going through a substantial thought process. At this moment the protagonist experiences a fundamental revelation about life as well as himself: now he knows what his real need is and he’s able to stand by it. He faces his true self, even if his true self is vulnerable and not without faults. He tears down the mask he’s been living with. This doesn’t happen passively or lightly. On the contrary – it is the most difficult and courageous act the protagonist has performed throughout the entire story because he has faced his own ");
			part.addLink("shadow", "archetypes-mythic-elements/#Shadow");
			part.addText(". At the moment of the protagonist’s self-awareness the antagonist might also experience some form of self-realisation: the former opponents mutually reach a point of understanding and regret their mistakes. Both have learned from their mistakes as well as from each other – each in his own ways; each with his own consequences.");
		}
		addDocumentPropertyTextField(part, "\n\nSelf-awareness: ", PropertyIDs.GUIDANCE_FIELD_SELF_KNOWLEDGE);
	}

	/**
	 * kCapableToLearn picks the self-awareness text; otherwise the negative inability text with
	 * its warnings is used. An eager link to the finalize part for the same course follows.
	 */
	private GuidancePart createStation11LearnContinuedNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & kCapableToLearn) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapableNegative(part, flags);
		}
		part.setNextPart(createStation11FinalizeContinuedNegative(flags));
		return part;
	}

	private GuidancePart createStation11LearnPositiveToNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & kCapableToLearn) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapableNegative(part, flags);
		}
		part.setNextPart(createStation11FinalizePositiveToNegative(flags));
		return part;
	}

	/**
	 * Same pattern for a course that stayed positive; the incapable case uses the positive
	 * inability text about a marred happy end.
	 */
	private GuidancePart createStation11LearnContinuedPositive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & kCapableToLearn) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapablePositive(part, flags);
		}
		part.setNextPart(createStation11FinalizeContinuedPositive(flags));
		return part;
	}

	private GuidancePart createStation11LearnNegativeToPositive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & kCapableToLearn) != 0) {
			addCommonCapable(part, flags);
		}
		else {
			addCommonIncapablePositive(part, flags);
		}
		part.setNextPart(createStation11FinalizeNegativeToPositive(flags));
		return part;
	}

	/**
	 * Warnings shown when the reader answers "unable" although earlier choices point to growth.
	 * kHero comes from the hero or comic-hero type, kFollowsNeed from choosing the need at station
	 * 9. Example: a heroine who followed her need gets both checks; an underdog who kept his want
	 * gets none.
	 */
	private void addIncapableWarnings(GuidancePart part, int flags) {
		if ((flags & kFemale) != 0) {
			if ((flags & kHero) != 0) {
				part.addCheckboxParagraph("Character predisposition as heroine", PropertyIDs.GUIDANCE_PART_HERO_USUALLY_LEARNS, "When the protagonist has been set up as a heroine, this implies that she’s able to develop personally.");
			}
			if ((flags & kFollowsNeed) != 0) {
				part.addCheckboxParagraph("Realizing the Need", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE, "If the protagonist is able to realise her true Need, it also means that she’s able to learn from her experience.");
			}
		}
		else {
			if ((flags & kHero) != 0) {
				part.addCheckboxParagraph("Character predisposition as hero", PropertyIDs.GUIDANCE_PART_HERO_USUALLY_LEARNS, "When the protagonist has been set up as a heroine, this implies that he’s able to develop personally.");
			}
			if ((flags & kFollowsNeed) != 0) {
				part.addCheckboxParagraph("Realizing the Need", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE, "If the protagonist is able to realise his true Need, it also means that he’s able to learn from his experience.");
			}
		}
	}

	/**
	 * Warnings first, then the inability text for a negative ending, which mentions a possible
	 * death of the protagonist.
	 */
	private void addCommonIncapableNegative(GuidancePart part, int flags) {
		addIncapableWarnings(part, flags);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. She didn’t learn anything. Maybe she’s not yet intellectually ready. Or her overbearing fears hinder her. Or her past experiences have made her even more cynical, self-centred, ruthless, naïve or fatuous. In this case the self-awareness of the protagonist’s true character is often passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe protagonist’s inability to self-reflect is an expression of her inability to grow as a person. This often leads to her death during or shortly after her final ordeal: be it because of a severe injury, an accident, murder or suicide.");
		}
		else {
			part.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. He didn’t learn anything. Maybe he’s not yet intellectually ready. Or his overbearing fears hinder him. Or his past experiences have made him even more cynical, self-centred, ruthless, naïve or fatuous. In this case the self-awareness of the protagonist’s true character is often passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe protagonist’s inability to self-reflect is an expression of his inability to grow as a person. This often leads to his death during or shortly after his final ordeal: be it because of a severe injury, an accident, murder or suicide.");
		}
	}

	/**
	 * Warnings first, then the inability text for a positive ending, describing a happy end soured
	 * by the missing self-awareness.
	 */
	private void addCommonIncapablePositive(GuidancePart part, int flags) {
		addIncapableWarnings(part, flags);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. She didn’t learn anything, hasn't changed for the better. Maybe she’s not yet intellectually ready. Or her overbearing fears hinder her. Or her past experiences have made her even more cynical, self-centred, ruthless, naïve or fatuous. Then her character development is negative: To achieve her want she has been acting immorally or has even used the same methods as the antagonist – and therewith sold her soul. When the protagonist isn’t able or doesn’t allow self-reflection it will be passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe happy end will be marred by the lack of the protagonist’s self-awareness and will get either an unintentional stale or an intentional immoral aftertaste.");
		}
		else {
			part.addParagraph("Self-awareness inability", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN, "The undergone events have not let the protagonist to the point of self-reflection. He didn’t learn anything, hasn't changed for the better. Maybe he’s not yet intellectually ready. Or his overbearing fears hinder him. Or his past experiences have made him even more cynical, self-centred, ruthless, naïve or fatuous. Then his character development is negative: To achieve his want he has been acting immorally or has even used the same methods as the antagonist – and therewith sold his soul. When the protagonist isn’t able or doesn’t allow self-reflection it will be passed on to another character. This makes sure that the audience is not left alone with their feelings.\nThe happy end will be marred by the lack of the protagonist’s self-awareness and will get either an unintentional stale or an intentional immoral aftertaste.");
		}
	}

	/**
	 * Added on all four finalize paths, whether or not the catharsis is shown.
	 */
	private void addSubplotsParagraph(GuidancePart part) {
		part.addParagraph("Sub-Storylines", PropertyIDs.GUIDANCE_PART_SUBPLOTS, "At this point all sub-storylines should have been brought to a close or merged into the main storyline.");
	}

	/**
	 * Transformation paragraph and field. Only the two catharsis variants for a positive outcome
	 * call it; the two for a negative outcome end at the sealing paragraph.
	 */
	private void addCommonChange(GuidancePart part, int flags) {
		if ((flags & kFemale) != 0) {
			part.addParagraph("Transformation", PropertyIDs.GUIDANCE_PART_CHANGE, "Only by having undergone the final ordeal, (intellectual) self-awareness and (emotional) catharsis has the protagonist become credible and authentic. She has internalised the lesson now and has a new understanding of the world. She has become someone else and has fundamentally changed. Her character, her charisma as well as her body have developed and grown.\nTo confirm this transformation the protagonist puts her awareness into practice. She does something that nobody would have thought her capable of before. This action constitutes a new quality in her life. It is the factual proof of the seriousness of her new attitude.");
		}
		else {
			part.addParagraph("Transformation", PropertyIDs.GUIDANCE_PART_CHANGE, "Only by having undergone the final ordeal, (intellectual) self-awareness and (emotional) catharsis has the protagonist become credible and authentic. He has internalised the lesson now and has a new understanding of the world. He has become someone else and has fundamentally changed. His character, his charisma as well as his body have developed and grown.\nTo confirm this transformation the protagonist puts his awareness into practice. He does something that nobody would have thought him capable of before. This action constitutes a new quality in his life. It is the factual proof of the seriousness of his new attitude.");
		}
		addDocumentPropertyTextField(part, "\n\nTransformation: ", PropertyIDs.GUIDANCE_FIELD_TRANSFORMATION);
	}

	/**
	 * Catharsis for an upward turn, then the sealing paragraph, endParagraph and the
	 * transformation with its field.
	 */
	private void addCatharsisNegativeToPositive(GuidancePart part, int flags) {
		part.addParagraph("Catharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, "The catharsis constitutes the moment of greatest ");
		part.addLink("emotion", "emotion-2");
		if ((flags & kFemale) != 0) {
			part.addText(". It is the physical reaction to the climax’ positive turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of her jubilant, joyous and relieved feelings she experiences redemption and healing. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", PropertyIDs.GUIDANCE_PART_FINALIZATION, "Having learned the truth the protagonist has become stronger. A weight is taken off the protagonist’s mind. Her opponent gets the punishment he deserves.");
		}
		else {
			part.addText(". It is the physical reaction to the climax’ positive turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of his jubilant, joyous and relieved feelings he experiences redemption and healing. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", PropertyIDs.GUIDANCE_PART_FINALIZATION, "Having learned the truth the protagonist has become stronger. A weight is taken off the protagonist’s mind. His opponent gets the punishment he deserves.");
		}
		part.endParagraph();
		addCommonChange(part, flags);
	}

	private void addCatharsisPositiveContinued(GuidancePart part, int flags) {
		part.addParagraph("Catharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, "The catharsis constitutes the moment of greatest ");
		part.addLink("emotion", "emotion-2");
		if ((flags & kFemale) != 0) {
			part.addText(". It is the physical reaction to the climax’ positive turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of her jubilant, joyous and relieved feelings she experiences redemption and healing. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", PropertyIDs.GUIDANCE_PART_FINALIZATION, "The final ordeal’s positive outcome is confirmed and therewith sealed. A weight is taken off the protagonist’s mind. Having learned the truth about herself she has become stronger. Her opponent gets the punishment he deserves.");
		}
		else {
			part.addText(". It is the physical reaction to the climax’ positive turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of his jubilant, joyous and relieved feelings he experiences redemption and healing. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", PropertyIDs.GUIDANCE_PART_FINALIZATION, "The final ordeal’s positive outcome is confirmed and therewith sealed. A weight is taken off the protagonist’s mind. Having learned the truth about himself he has become stronger. His opponent gets the punishment he deserves.");
		}
		part.endParagraph();
		addCommonChange(part, flags);
	}

	/**
	 * Catharsis for a downward turn. The text is split around the link, with the pronoun picked
	 * twice. It ends with the sealing paragraph and adds no transformation field.
	 */
	private void addCatharsisPositiveToNegative(GuidancePart part, int flags) {
		part.addParagraph("Catharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, "The catharsis constitutes the moment of greatest ");
		part.addLink("emotion", "emotion-2");
		if ((flags & kFemale) != 0) {
			part.addText(". It is the physical reaction to the climax’ fatal turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of grief, despair or rage she experiences comfort and relief. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
		}
		else {
			part.addText(". It is the physical reaction to the climax’ fatal turn, to the protagonist’s discovery as well as self-awareness: all build-up emotions erupt. With the eruption of grief, despair or rage he experiences comfort and relief. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
		}
		part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
		if ((flags & kFemale) != 0) {
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", PropertyIDs.GUIDANCE_PART_FINALIZATION, "The protagonist’s defeat is accompanied by a very painful loss. She is broken.");
		}
		else {
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", PropertyIDs.GUIDANCE_PART_FINALIZATION, "The protagonist’s defeat is accompanied by a very painful loss. He is broken.");
		}
	}

	private void addCatharsisNegativeContinued(GuidancePart part, int flags) {
		part.addParagraph("Catharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, "The catharsis constitutes the moment of greatest ");
		part.addLink("emotion", "emotion-2");
		if ((flags & kFemale) != 0) {
			part.addText(". It is the physical reaction to the climax’ fatal turn, to the protagonist’s loss of all hope as well as her self-awareness: all build-up emotions erupt. With the eruption of grief, despair or rage she experiences comfort and relief. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", PropertyIDs.GUIDANCE_PART_FINALIZATION, "The final ordeal’s negative outcome is confirmed and therewith sealed. The protagonist’s defeat comes with a very painful loss. She is broken.");
		}
		else {
			part.addText(". It is the physical reaction to the climax’ fatal turn, to the protagonist’s loss of all hope as well as his self-awareness: all build-up emotions erupt. With the eruption of grief, despair or rage he experiences comfort and relief. But the catharsis doesn’t just take hold of the protagonist but also of the audience – as long as they are ");
			part.addLink("emphatically", "characters/#ConnectingCharacterAndAudience");
			part.addText(" linked with each other. At this moment of emotional truth the protagonist and audience are as close as never before – ideally they are one. Psychologically speaking the catharsis is the release of fear and trauma by surfacing the unconscious. The protagonist and the audience experience the emotional salvation and purification together.");
			part.addParagraph("Sealing it", PropertyIDs.GUIDANCE_PART_FINALIZATION, "The final ordeal’s negative outcome is confirmed and therewith sealed. The protagonist’s defeat comes with a very painful loss. He is broken.");
		}
	}

	/**
	 * kPlotPoint2Turn is added because the climax reversed plot point 2; createCommonEnding later
	 * reads it to pick the happy-end variant. The catharsis appears only with kCapableToLearn, the
	 * sub-storylines paragraph always. Station 12 positive is then built now.
	 */
	private GuidancePart createStation11FinalizeNegativeToPositive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		flags |= kPlotPoint2Turn;
		if ((flags & kCapableToLearn) != 0) {
			addCatharsisNegativeToPositive(part, flags);
		}
		addSubplotsParagraph(part);
		part.setNextPart(createStation12Positive(flags));
		return part;
	}

	/**
	 * The climax confirmed a positive course, so kPlotPoint2Turn stays clear and the ending later
	 * uses the ContinuedPositive happy-end parts.
	 */
	private GuidancePart createStation11FinalizeContinuedPositive(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & kCapableToLearn) != 0) {
			addCatharsisPositiveContinued(part, flags);
		}
		addSubplotsParagraph(part);
		part.setNextPart(createStation12Positive(flags));
		return part;
	}

	/**
	 * A downward reversal also sets kPlotPoint2Turn. Station 12 negative never sets
	 * kPositiveEnding, though, so this bit does not change the open end that follows.
	 */
	private GuidancePart createStation11FinalizePositiveToNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		flags |= kPlotPoint2Turn;
		if ((flags & kCapableToLearn) != 0) {
			addCatharsisPositiveToNegative(part, flags);
		}
		addSubplotsParagraph(part);
		part.setNextPart(createStation12Negative(flags));
		return part;
	}

	private GuidancePart createStation11FinalizeContinuedNegative(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if ((flags & kCapableToLearn) != 0) {
			addCatharsisNegativeContinued(part, flags);
		}
		addSubplotsParagraph(part);
		part.setNextPart(createStation12Negative(flags));
		return part;
	}

	private void addStation12Heading(GuidancePart part, int pattern) {

		// Station interaction 10. For six to twelve units a heading "X n" with OUTLINE is added,
		// where n is the unit count, so the last unit always closes the story. Two to five units
		// and steps add none here.
		part.addStationInteraction("this part", 10);

		String stNo = getStructureUnitName(pattern);
		if ((pattern & kSixStations) != 0) {
			addStructureHeading(part, -1, stNo + " 6", 11, PropertyIDs.OUTLINE);
		} else if ((pattern & kSevenStations) != 0) {
			addStructureHeading(part, -1, stNo + " 7", 11, PropertyIDs.OUTLINE);
		} else if ((pattern & kEightStations) != 0) {
			addStructureHeading(part, -1, stNo + " 8", 11, PropertyIDs.OUTLINE);
		} else if ((pattern & kNineStations) != 0) {
			addStructureHeading(part, -1, stNo + " 9", 11, PropertyIDs.OUTLINE);
		} else if ((pattern & kTenStations) != 0) {
			addStructureHeading(part, -1, stNo + " 10", 11, PropertyIDs.OUTLINE);
		} else if ((pattern & kElevenStations) != 0) {
			addStructureHeading(part, -1, stNo + " 11", 11, PropertyIDs.OUTLINE);
		} else if ((pattern & kTwelveStations) != 0) {
			addStructureHeading(part, -1, stNo + " 12", 11, PropertyIDs.OUTLINE);
		}
	}

	/**
	 * kPositiveEnding is set first so that every part built from here on, through the last-twist
	 * options, knows the ending is positive. The text is chosen by kCapableToLearn and kFemale.
	 * Then come the new-balance field and the closure paragraph with the last-twist choice.
	 */
	private GuidancePart createStation12Positive(int pattern) {
		GuidancePart part = new GuidancePart(this.fGuidancePanel, 11);
		pattern |= kPositiveEnding;
		addStation12Heading(part, pattern);
		if ((pattern & kCapableToLearn) != 0) {
			// capable

			if ((pattern & kFemale) != 0) { // female
				
				part.addParagraph("New Balance",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"The protagonist returns into her old life with the reward. But her old life will never be the same again. It contains a new perspective. The protagonist has matured. She has found her inner peace. Now she can apply everything she’s learned in the course of the story. She’s able to integrate her newly won experience and understanding and therewith enriches her day-to-day life and lets the people around her share her progress.");
			
			} else {
				
				part.addParagraph("New Balance",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"The protagonist returns into his old life with the reward. But his old life will never be the same again. It contains a new perspective. The protagonist has matured. He has found his inner peace. Now he can apply everything he’s learned in the course of the story. He’s able to integrate his newly won experience and understanding and therewith enriches his day-to-day life and lets the people around him share his progress.");

			}

		} else { // continued incapable

			if ((pattern & kFemale) != 0) { 
				
				part.addParagraph("New Balance",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"The protagonist returns into her old life with the reward. But her victory also contains a personal failure: Because the protagonist hasn’t really found herself yet. The end is therefore ambivalent and ironic. That's life.");

			} else {
				
				part.addParagraph("New Balance",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"The protagonist returns into his old life with the reward. But his victory also contains a personal failure: Because the protagonist hasn’t really found himself yet. The end is therefore ambivalent and ironic. That's life.");

			}
		}
		// New-balance field, added whichever text was chosen above.
		addNewLiveField(part, "New balance");

		if ((pattern & kCapableToLearn) != 0) { // capable
			addCommonContinuedCapable(part, pattern);
		} else { // incapable
			addCommonContinuedIncapable(part, pattern);
		}
		return part;
	}

	/**
	 * Negative ending. kPositiveEnding stays clear, so createCommonEnding skips the happy-end
	 * choice and appends the open end directly.
	 */
	private GuidancePart createStation12Negative(int pattern) {
		GuidancePart part = new GuidancePart(this.fGuidancePanel, 11);
		addStation12Heading(part, pattern);
		if ((pattern & kCapableToLearn) != 0) {

			if ((pattern & kFemale) != 0) {
				
				part.addParagraph("New Balance",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"The protagonist returns empty-handed into her old life. Now she has to learn to live with her defeat. But this experience has matured her. She has paid the highest price for this bitter realisation. Maybe she even has to pay with her life. As the audience isn’t presented with a happy end – they have to create their own emotional positive balance. This surpasses a passive consumption and demands an independent emotional processing.\n" +
						"The loss may also contain a victory: If she has learned from her mistakes, if she has gotten a bit closer to her need, if former enemies have made their peace, if the chance of a new beginning has been taken – then a simple negative end turns into an ambivalent and ironic ending. Because that’s life.");

			} else { 
				
				part.addParagraph("New Balance",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"The protagonist returns empty-handed into his old life. Now he has to learn to live with his defeat. But this experience has matured him. He has paid the highest price for this bitter realisation. Maybe he even has to pay with his life. As the audience isn’t presented with a happy end – they have to create their own emotional positive balance. This surpasses a passive consumption and demands an independent emotional processing.\n" +
						"The loss may also contain a victory: If he has learned from his mistakes, if he has gotten a bit closer to his need, if former enemies have made their peace, if the chance of a new beginning has been taken – then a simple negative end turns into an ambivalent and ironic ending. Because that’s life.");
			}

		} else { // incapable

			if ((pattern & kFemale) != 0) {
				
				part.addParagraph("New Balance",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"The protagonist returns empty-handed into her old life. Now she has to deal with this defeat and has furthermore failed as a person. She has paid the highest price for this bitter realisation. Maybe she even has to pay with her life. As the audience isn’t presented with a happy end – they have to create their own emotional positive balance. This surpasses a passive consumption and demands an independent emotional processing.\n" +
						"But this negative may also contain something positive: If former enemies have made their peace, if the chance of a new beginning has been taken, if consequences have been drawn – then a simple negative end turns into an ambivalent ending.");
			
			} else { 
				
				part.addParagraph("New Balance",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"The protagonist returns empty-handed into his old life. Now he has to deal with this defeat and has furthermore failed as a person. He has paid the highest price for this bitter realisation. Maybe he even has to pay with his life. As the audience isn’t presented with a happy end – they have to create their own emotional positive balance. This surpasses a passive consumption and demands an independent emotional processing.\n" +
						"But this negative may also contain something positive: If former enemies have made their peace, if the chance of a new beginning has been taken, if consequences have been drawn – then a simple negative end turns into an ambivalent ending.");
			}
		}
		addNewLiveField(part, "New balance");

		if ((pattern & kCapableToLearn) != 0) { // capable
			addCommonContinuedCapable(part, pattern);
		} else { // incapable
			addCommonContinuedIncapable(part, pattern);
		}
		return part;
	}

	/**
	 * Closure text for a protagonist able to learn, adding the changed relationships and world
	 * view, then the last-twist choice.
	 */
	private void addCommonContinuedCapable(GuidancePart part, final int pattern) {

		if ((pattern & kFemale) != 0) {

			part.addParagraph("Closure",
					PropertyIDs.GUIDANCE_PART_FINISH,
					"Everything has been solved; all storylines are brought to a close. The audience has no more expectations. A new order has been found. The protagonist’s relationships have reached a new level. But the protagonist also sees the world differently now: It has a new meaning. Now would be time to take up again the key-line or leitmotif from the beginning: Has the key-line gained a transformed meaning? Has the leitmotif been modified? How do these changes symbolisz the development of the story? Calm is restored. A fluid and mobile situation turns back into a solid state: a new status quo.");

		} else {

			part.addParagraph("Closure",
					PropertyIDs.GUIDANCE_PART_FINISH,
					"Everything has been solved; all storylines are brought to a close. The audience has no more expectations. A new order has been found. The protagonist’s relationships have reached a new level. But the protagonist also sees the world differently now: It has a new meaning. Now would be time to take up again the key-line or leitmotif from the beginning: Has the key-line gained a transformed meaning? Has the leitmotif been modified? How do these changes symbolize the development of the story? Calm is restored. A fluid and mobile situation turns back into a solid state: a new status quo.");
		}

		addCommonFinal(part, pattern);
	}

	/**
	 * Closure text without the personal-growth sentences, then the same last-twist choice.
	 */
	private void addCommonContinuedIncapable(GuidancePart part, final int pattern) {

		if ((pattern & kFemale) != 0) {

			part.addParagraph("Closure",
					PropertyIDs.GUIDANCE_PART_FINISH,
					"Everything has been solved; all storylines are brought to a close. The audience has no more expectations. A new order has been found. Now would be time to take up again the key-line or leitmotif from the beginning: Has the key-line gained a transformed meaning? Has the leitmotif been modified? How do these changes symbolize the development of the story? Calm is restored. A fluid and mobile situation turns back into a solid state: a new status quo.");

		} else {

			part.addParagraph("Closure",
					PropertyIDs.GUIDANCE_PART_FINISH,
					"Everything has been solved; all storylines are brought to a close. The audience has no more expectations. A new order has been found. Now would be time to take up again the key-line or leitmotif from the beginning: Has the key-line gained a transformed meaning? Has the leitmotif been modified? How do these changes symbolize the development of the story? Calm is restored. A fluid and mobile situation turns back into a solid state: a new status quo.");
		}

		addCommonFinal(part, pattern);
	}

	/**
	 * Last-twist paragraph and the LAST_TWIST_DIRECTION choice. "positive" and "negative" both add
	 * kLastTwist and lead to the same ending; only "not existent" leaves it clear, and the ending
	 * then leaves out the last-twist outline. The options are lazy, so the ending is built only
	 * when one is picked.
	 */
	private void addCommonFinal(GuidancePart part, final int pattern) {
		part.addParagraph("Last Twist",
				PropertyIDs.GUIDANCE_PART_LAST_TWIST,
				"Instead of the apparent ending of the story there may be a completely unexpected turn of events right at the very end, often in the last scene or in the very last shots: the last twist.\n" +
				"A prime example of a last twist is that the supposedly dead monster is not dead...");

		part.addText("\n\nThe last twist is ");
		part.insertChoice(PropertyIDs.LAST_TWIST_DIRECTION);

		part.addOption(new GuidancePart.Option("positive") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(pattern | kLastTwist);
			}
		});

		part.addOption(new GuidancePart.Option("negative") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(pattern | kLastTwist);
			}
		});

		part.addOption(new GuidancePart.Option("not existent") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(pattern);
			}
		});

		part.addText(" for the protagonist.");
	}

	/**
	 * HAPPY_END_TYPE choice that returns the two prebuilt parts: "perfect" gives perfectPart,
	 * "impaired" gives imperfectPart.
	 */
	private void addHappyEndChoice(GuidancePart part, final GuidancePart perfectPart, final GuidancePart imperfectPart) {
		part.addText("\n\nThe Happy End is ");
		part.insertChoice(PropertyIDs.HAPPY_END_TYPE);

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
	 * Text picked by kFemale and kWantNeedMatch. With a match, want and need are fulfilled
	 * together. Without it, the protagonist gave up the old want for the need and is still
	 * rewarded twice. Example: kFemale | kWantNeedMatch gives the first she/her text.
	 */
	private void addHappyEndPerfect(GuidancePart part, final int pattern) {

		if ((pattern & kFemale) != 0) {

			if ((pattern & kWantNeedMatch) != 0) { // need after want

				part.addParagraph("Full scale Happy End",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"The protagonist’s dream came true: along with her ‘want’ her ‘need’ has been fulfilled. Her material reward – e.g. prosperity for her family, the prevention of a catastrophe, the passing of a test / exam – also has an immaterial value for her: freedom, respect, justice, wisdom, certainty or finding love.");

			} else { // want after need

				part.addParagraph("Full scale Happy End",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"The protagonist prioritized her ‘need’ – for the price of sacrificing her former ‘want’. This means that she has chosen an emotional value over a material value. But against all expectations both are fulfilled: not only her new ‘want’ based on her need. But also - as a bonus - her old ‘want’. It is a positive irony of fate: She’s rewarded twice: materially with wealth, a victory or career advancement - and immaterially with freedom, recognition, justice, wisdom, certainty or love.");
			}

		} else {

			if ((pattern & kWantNeedMatch) != 0) { // need after want

				part.addParagraph("Full scale Happy End",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"The protagonist’s dream came true: along with his ‘want’ his ‘need’ has been fulfilled. His material reward – e.g. prosperity for his family, the prevention of a catastrophe, the passing of a test / exam – also has an immaterial value for him: freedom, respect, justice, wisdom, certainty or finding love.");

			} else { // want after need

				part.addParagraph("Full scale Happy End",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"The protagonist prioritized his ‘need’ – for the price of sacrificing his former ‘want’. This means that he has chosen an emotional value over a material value. But against all expectations both are fulfilled: not only his new ‘want’ based on his need. But also - as a bonus - his old ‘want’. It is a positive irony of fate: He’s rewarded twice: materially with wealth, a victory or career advancement - and immaterially with freedom, recognition, justice, wisdom, certainty or love.");
			}
		}
	}

	/**
	 * Clouded version with the same two tests. With a match only the need is fulfilled; without
	 * one the new want wins and the old want is given up.
	 */
	private void addHappyEndImperfect(GuidancePart part, final int pattern) {

		if ((pattern & kFemale) != 0) { 

			if ((pattern & kWantNeedMatch) != 0) {
				// need after want
				part.addParagraph("Clouded Happy End",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"The protagonist’s need has been fulfilled yet her want hasn’t. But now she’s able to let it go. Even though she didn’t reach her goal her experience has led to the fulfilment of her deepest desire: her need for freedom, self-esteem, justice, wisdom, certainty or love. Even though - or because - there hasn’t been an all-encompassing happy end it may be emotionally satisfying since it measures up to the complexity of the story.");

			} else {
				// want after need
				part.addParagraph("Clouded Happy End",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"The protagonist chose her new ‘want’, which corresponds to her need, and sacrificed her old ‘want’. But the loss is kept within bounds as the old ‘want’ doesn’t carry the same meaning anymore as it did at the outset. She received something far more precious that she’s now able to value and protect because of her experience: freedom, self-esteem, justice, wisdom, certainty or love. Even though - or because - there hasn’t been an all-encompassing happy end it may be emotionally satisfying since it measures up to the complexity of the story.");
			}

		} else {

			if ((pattern & kWantNeedMatch) != 0) { 

				part.addParagraph("Clouded Happy End",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"The protagonist’s need has been fulfilled yet his want hasn’t. But now he’s able to let it go. Even though he didn’t reach his goal his experience has led to the fulfilment of his deepest desire: his need for freedom, self-esteem, justice, wisdom, certainty or love. Even though - or because - there hasn’t been an all-encompassing happy end it may be emotionally satisfying since it measures up to the complexity of the story.");

			} else {

				part.addParagraph("Clouded Happy End",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"The protagonist chose his new ‘want’, which corresponds to his need, and sacrificed his old ‘want’. But the loss is kept within bounds as the old ‘want’ doesn’t carry the same meaning anymore as it did at the outset. He received something far more precious that he’s now able to value and protect because of his experience: freedom, self-esteem, justice, wisdom, certainty or love. Even though - or because - there hasn’t been an all-encompassing happy end it may be emotionally satisfying since it measures up to the complexity of the story.");

			}
		}
	}

	/**
	 * Happy-end part (index 10) with the chosen text, followed by the open end, final image and
	 * kiss-off. Its body is the same as createHappyEndContinuedPositive; the two differ only in
	 * name and caller.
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
	 * Last node, built from the last-twist choice. The outline at index 7 is added only with
	 * kLastTwist. A positive ending offers the happy-end choice, both of its parts built now, with
	 * the variant picked by kPlotPoint2Turn. A negative ending appends the open end directly.
	 */
	private GuidancePart createCommonEnding(final int pattern) {
		GuidancePart part = new GuidancePart(this.fGuidancePanel, 11);
		if ((pattern & kLastTwist) != 0) {
			addTurningPointOutline(part, 7, "Last twist");
		}
		// Either way the reader ends with the open-end, final-image and kiss-off paragraphs,
		// reached here or from inside the happy-end part.
		if ((pattern & kPositiveEnding) != 0) {
			if ((pattern & kPlotPoint2Turn) != 0) {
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
	 * Open-end paragraph followed by the final image and kiss-off. Every path through the tree
	 * reaches this method, from createCommonEnding or from a happy-end part.
	 */
	private void addCommonOpenEnd(GuidancePart part, int pattern) {
		part.addParagraph("Open End",
				PropertyIDs.GUIDANCE_PART_OPEN_END,
				"With an open end the consequences of the action are unclear or not yet foreseeable: How are the characters and especially the protagonist dealing with the new situation? New problems are already predictable. And yet the writer is able to provide an implicit prognosis through his narration about the further development of the story beyond its ending.\n" +
				"Sometimes an end is wrongly labelled as ‘open’. Indeed this impression is created by the lack of a climax and therewith an end. But even an open end is of ‘full value’ and closed. But it already touches on a new question and allows interpretation latitude for the audience by offering them a preview of the time after the end of the story. The story resonates beyond its end and inspires further intellectual and emotional involvement.");

		addCommonKissOff(part, pattern);
	}

	/**
	 * Final-image and kiss-off fields, then the closing station interaction for "the ending" with
	 * index 11, the last of the sequence that began at 0 for "the beginning".
	 */
	private void addCommonKissOff(GuidancePart part, int pattern) {

		part.addParagraph("Final Image",
				PropertyIDs.GUIDANCE_PART_FINAL_IMAGE,
				"The final image reflects the feeling or the mood with which the audience goes home. It rises above the immediate story and refers once again to the theme of the film. The last image can also be supplemented by a last sentence (for example, a voice-over).");

		addDocumentPropertyTextField(part, "\n\nFinal image: ", PropertyIDs.GUIDANCE_FIELD_LAST_IMAGE);

		part.addParagraph("Kiss-Off",
				PropertyIDs.GUIDANCE_PART_KISS_OFF,
				"The kiss-off is the story’s final bouncer. It can be an epilogue, a final text or a final punch line. It may also challenge the end of the story or re-open it. The kiss-off may appear during or even after the closing credits. It emphasises that it’s really over now and sets an exclamation mark at the end of the story!");

		addDocumentPropertyTextField(part, "\n\nKiss-off: ", PropertyIDs.GUIDANCE_FIELD_KISS_OFF);

		part.addStationInteraction("the ending", 11);
	}

}
