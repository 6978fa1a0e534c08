/*
 * Builds the German guidance for the main storyline as a tree of GuidancePart objects that the
 * user walks through by picking options. createIntroduction is the root. Each later step either
 * attaches a finished follow-up part with setNextPart or registers options whose createNextPart
 * builds the next part when it is asked for. A single int of flags is passed down every branch and
 * only ever gains bits by OR: first gender and hero type, then the structure unit and size, then
 * story choices such as old-life quality, want/need match, missing midpoint or climax, ability to
 * learn and ending. Later steps read these bits to choose masculine or feminine wording, which
 * structure heading to add and which paragraph variant to show.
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
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Shell;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;
import com.obrivik.model.property.OptionPropertyInfo;

// German guidance for the main storyline.
// Flag bits: 0x2000 = female subject, 0x800 = hero; 0x8000000, 0x10000000, 0x20000000 and
// 0x40000000 select the structure unit (act, sequence, stage, step).
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	/**
	 * Only hands both arguments to GuidanceBuilderMainPlot. This class declares no fields of its
	 * own. fGuidancePanel, fDocument, fPlotPointName and every k* flag constant used below are
	 * declared elsewhere and reached through the superclass. The builder therefore keeps no
	 * per-branch state on the instance: everything a branch has decided travels in the int flags
	 * parameter that each builder receives and passes on.
	 */
	GuidanceBuilderMainPlotGerman(GuidancePanel guidancePanel, ScriptDocument doc) {
		super(guidancePanel, doc);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected GuidancePart createIntroduction() {
		// Root of the whole tree. The second constructor argument is 0 here and in every part up
		// to the empathy and dramatic-fall sections. From the inciting incident onward the parts
		// use 1 to 11, and the value is passed through to GuidancePart unchanged. Parts are filled
		// strictly in call order: addParagraph opens a section with its heading, ID and opening
		// text, and the addLink and addText calls that follow continue that sentence until the
		// next addParagraph or endParagraph.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addParagraph("Guidance für die Haupt-Storyline", 0x000000AA,
			"Die Guidance reagiert auf den individuellen strukturellen Verlauf der Geschichte. Jede ");
		// Link targets are relative paths with an optional #anchor, handed to GuidancePart
		// unchanged. The same targets recur in many methods below, for example
		// "narrative-kategorien/#Konflikt" and "figuren/#Verbündeter". Renaming one anchor
		// therefore means updating every call that passes it.
		part.addLink("Storyline", "handlung/#Plotline");
		part.addText(" wird separat entwickelt. Die Guidance bezieht sich dabei immer auf die in der Toolbar eingestellte Storyline. In diesem Fall ist dies die Haupt-Storyline.");
		part.addParagraph("Einleitung", 0x0000004D,			
			"Jede Geschichte ist individuell.\n" + 
			"Die Storytelling-Guidance möchte auf die dramaturgischen Bestandteile und universalen Erzählmuster von Geschichten hinweisen. Sie bietet Möglichkeiten an, wie sich eine Geschichte und deren Figuren entwickeln können – und wie diese entwickelt werden können. Sie enthält keine Vorgaben, sondern Anregungen für einen Autor und eignet sich für den Entwicklungs- sowie Überarbeitungsprozess. Dabei gilt es, diese Story-Elemente für die eigene Geschichte zu modifizieren und ihre sinnbildlichen Inhalte zu abstrahieren.\n\n" + 
			"Die Storytelling-Guidance beinhaltet alle relevanten Elemente der ");
		part.addLink("geschlossenen Dramaturgie", "film-und-dramaturgie/#Geschlossene-Dramaturgie");
		part.addText(" und kann für Geschichten verwendet werden, die einer dramatischen Struktur folgen. Dazu zählen das Drama, die ");
		part.addLink("dramatische Komödie", "genre/#DramatischeKomödie");
		part.addText(" bzw. ");
		part.addLink("Tragikomödie", "genre/#Tragikomödie");
		part.addText(" sowie Geschichten verschiedener ");
		part.addLink("Genres", "genre");
		part.addText(".");
		part.endParagraph();
		part.addParagraph("Über die innere Verbindung des Autors mit seinem Stoff", 0x0000001C,
			"Jeder Künstler trägt ein zentrales ");
		part.addLink("Thema", "narrative-kategorien/#Thema");
		part.addText(" in sich, das seine Arbeit prägt. Dieses Thema ist die Ursache und der Ursprung seines Drangs, etwas Kreatives zu erschaffen. Der Autor schreibt, um sich an seinem Thema abzuarbeiten. Letztlich ist es sein innerster Antrieb, eine Lösung für sein - oft lebenslanges - eigenes Thema zu finden. Dabei kann der konkrete Ausgangspunkt für die Geschichte eine Figur oder eine Handlung sein. Doch der Grund, warum sich diese Idee beim Autor festsetzt, warum ihn eine bestimmte Geschichte so fasziniert und beschäftigt und weshalb er gerade diese Story besonders gut erzählen kann, ist das Thema, das sie für den Autor repräsentiert.");

		// Adds an editable field bound to the document property GUIDANCE_FIELD_THEME. The label
		// starts with two line breaks to set it apart from the paragraph text above. This call and
		// the logline and premise fields pass an extra trailing integer (2, 3, 6) to the
		// superclass helper. Most later field calls use the two-argument overload without it.
		addDocumentPropertyTextField(part,
			"\n\nThema: ", PropertyIDs.GUIDANCE_FIELD_THEME, 2);

		part.addParagraph("Logline", 0x00000171, 
			"Die Logline bringt die Handlung der Geschichte in wenigen Worten auf den Punkt, ohne bereits das Ende vorwegzunehmen. Sie beinhaltet die ");
		part.addLink("Hauptfigur", "figuren/#Protagonist");
		part.addText(" und deren ");
		part.addLink("Grundkonflikt", "narrative-kategorien/#Konflikt");
		part.addText(" bzw. Herausforderung. Beispiele für Loglines sind: 'Ein Mann sucht seine Familie', 'Eine Nonne läuft Amok', 'Eine Lehrerin kämpft um ihre Ehre'.");
		addDocumentPropertyTextField(part,
			"\n\nLogline: ", PropertyIDs.GUIDANCE_FIELD_LOGLINE, 3);

		part.addParagraph("Prämisse", 0x00000172, 
			"Wenn man von der Essenz einer Geschichte spricht, meint man damit die Prämisse. Die Prämisse erzählt die Geschichte in einem Satz, wobei sie spezifischer als die Logline ist. Sie entsteht direkt aus der ");
		part.addLink("Hauptfigur", "figuren/#Protagonist");
		part.addText(" und dem zentralen ");
		part.addLink("Antagonismus/Konflikt", "narrative-kategorien/#Konflikt");
		part.addText(" und enthält den ");
		part.addLink("Anstoß", "wendepunkte/#Anstoß");
		part.addText(" oder ");
		part.addLink("ersten Plot-Point", "wendepunkte/#Plot-Point-1");
		part.addText(" sowie das ");
		part.addLink("Want", "narrative-kategorien/#Ziel–Want");
		part.addText(" der Hauptfigur. Ein wichtiger Bestandteil der Prämisse ist darüberhinaus, auch das ");
		part.addLink("Need", "narrative-kategorien/#Bedürfnis–Need");
		part.addText(" der Hauptfigur bzw. das ");
		part.addLink("Thema", "narrative-kategorien/#Thema");
		part.addText(" der Geschichte sowie das Ende anzudeuten. Daraus ergibt sich eine (Erzähl-)Haltung, die dem Autor hilft zu erkennen, worum es in seiner Geschichte eigentlich geht und warum sie so enden muss. Auf diese Weise dient die Prämisse dem Autor als Werkzeug, um die Handlung seiner Geschichte auf das Wesentliche zu fokussieren und jede Szene in diesem Sinne zu hinterfragen.");
		addDocumentPropertyTextField(part,
			"\n\nPrämisse: ", PropertyIDs.GUIDANCE_FIELD_PREMISE, 6);
		
		// Starts the flag chain at 0, with no bit set. Every later decision only ORs bits onto
		// this value, and nothing in the file clears a bit again. The character choice and
		// everything reachable from it hangs off this root part through options, so
		// createIntroduction returns as soon as this first choice and its options are registered.
		appendCharacterChoice(part, 0);
		
		return part;
	}
	
	/**
	 * Maps the structure-unit bit in flags to the German unit name used in headings such as
	 * "Sequenz 3". The tests run in the order acts, sequences, stages, steps, and the first set
	 * bit wins. With none of the four set, as after the free model or "keinem Modell", the result
	 * is the empty string, so a caller appending " 2" would get just " 2". Example: flags carrying
	 * kTwelveStations and kStages yield "Stadium".
	 */
	private String getStructureUnitName(int flags) {
		if ((flags & kActs) != 0)
			return "Akt";
		else if ((flags & kSequences) != 0)
			return "Sequenz";
		else if ((flags & kStages) != 0)
			return "Stadium";
		else if ((flags & kSteps) != 0)
			return "Step";
		else
			return "";
	}

	/**
	 * Ends the introduction with the main-character sentence and two stacked choices. The first is
	 * a dynamic choice that selects or creates the storyline's main character and carries gender
	 * radio items for the case where no character exists yet. The second is a plain gender choice
	 * whose options decide the next part and whether kFemale enters the flags.
	 */
	private void appendCharacterChoice(GuidancePart part, int flags) {
		// Closes the premise paragraph so the following sentence is added after it rather than
		// continuing the premise explanation.
		part.endParagraph();
		part.addText("\n\nDie <b>Hauptfigur</b> der Haupt-Storyline (und damit der gesamten Story) ist ");

		// Menu entry that creates a new character. The anonymous ShellProvider asks the panel for
		// its shell each time getShell is called instead of storing a shell now, so the action
		// always gets the panel's current shell.
		IContributionItem addCharacterItem = new ActionContributionItem(new AddCharacterAction(new ShellProvider() {
			public Shell getShell() { return fGuidancePanel.getShell(); }
		}, fDocument)
		{
			// Called with the newly created character. It looks up the reference property whose ID
			// the document reports through getMainCharacterOptionPropertyInfo, in the panel's
			// property container, and sets it to the new character's ID with this action as change
			// source. The new character thereby becomes the storyline's main character at once.
			// The cast expects that property to be a ReferenceProperty.
			protected void characterCreated(com.obrivik.model.Character character) {
				// link the new character as main character of the storyline
				ReferenceProperty property = (ReferenceProperty)fGuidancePanel.getPropertyContainer().findProperty(fDocument.getMainCharacterOptionPropertyInfo().getID());
				property.setValue(this, character.getID());
			}
		});
		
		// sets the gender for a main character that has not been created yet
		class NoCharacterGenderAction extends Action {
			/**
			 * Gender code written to MAIN_CHARACTER_SEX when this item runs. The five instances
			 * below use 1 for female, 0 for male, 2 for diverse, 3 for genderless and 4 for
			 * unspecified.
			 */
			private final int fGender;

			/**
			 * AS_RADIO_BUTTON gives the JFace radio style, so the five gender entries act as one
			 * group of mutually exclusive checked items rather than plain commands.
			 */
			public NoCharacterGenderAction(String text, int gender) {
				super(text, AS_RADIO_BUTTON);
				this.fGender = gender;
			}

			/**
			 * Records a gender for a main character that is not linked to any element. It writes
			 * the gender code into the panel's property container and clears the main-character
			 * reference, so the stored sex stands for a figure not yet created.
			 */
			public void run() {
				ScriptElement propertyContainer = fGuidancePanel.getPropertyContainer();
				OptionProperty genderProperty = (OptionProperty)propertyContainer.findProperty(PropertyIDs.MAIN_CHARACTER_SEX);
				// Either property may be missing from the container. The action then changes
				// nothing at all, because both lookups and both null checks happen before the
				// compound edit starts.
				if (genderProperty == null)
					return;
				ReferenceProperty characterProperty = (ReferenceProperty)propertyContainer.findProperty(PropertyIDs.MAIN_CHARACTER);
				if (characterProperty == null)
					return;
				// Both property changes are grouped into one compound edit on the document, so
				// they form a single change. The finally block closes the edit even if a setValue
				// call throws, which keeps every startCompoundEdit paired with an endCompoundEdit.
				try {
					fDocument.startCompoundEdit();
					// The boolean from setValue gates the refresh: updateParts runs only when
					// setValue returns true. The panel itself is passed as change source.
					if (genderProperty.setValue(fGuidancePanel, fGender))
						fGuidancePanel.updateParts();
					// Setting the reference to null unlinks any current main character. A second
					// updateParts follows if that call also returns true, so one click triggers
					// zero, one or two refreshes.
					if (characterProperty.setValue(fGuidancePanel, null))
						fGuidancePanel.updateParts();
				} finally {
					fDocument.endCompoundEdit();
				}
			}
		}
		
		// One radio item per gender code. The visible labels are the same five words used by the
		// plain gender options added further down, in a different order: female, male, diverse,
		// genderless, unspecified.
		IContributionItem femaleItem = new ActionContributionItem(new NoCharacterGenderAction("weiblich", 1));
		IContributionItem maleItem = new ActionContributionItem(new NoCharacterGenderAction("männlich", 0));
		IContributionItem diverseItem = new ActionContributionItem(new NoCharacterGenderAction("divers", 2));
		IContributionItem genderlessItem = new ActionContributionItem(new NoCharacterGenderAction("geschlechtslos", 3));
		IContributionItem unspecifiedItem = new ActionContributionItem(new NoCharacterGenderAction("unbestimmten Geschlechts", 4));
		
		// Extra entries for the dynamic choice in this order: separator, the five gender radios,
		// separator, the create action, then the panel's edit-character action. The raw List is
		// handed to insertDynamicChoice unchanged.
		List items = new ArrayList();
		items.add(new Separator());
		items.add(femaleItem);
		items.add(maleItem);
		items.add(diverseItem);
		items.add(genderlessItem);
		items.add(unspecifiedItem);
		items.add(new Separator());
		items.add(addCharacterItem);
		items.add(new ActionContributionItem(fGuidancePanel.fEditCharacterAction));
		
		// The dynamic choice is bound to the main-character property in the panel's container,
		// identified through getMainCharacterOptionPropertyInfo. The panel's
		// fMainCharacterValidator is passed along with the entries built above.
		part.insertDynamicChoice(fGuidancePanel.getPropertyContainer(), 
				fDocument.getMainCharacterOptionPropertyInfo().getID(),
				fGuidancePanel.fMainCharacterValidator, items);

		part.addText(".\n");
		// Second choice, for the gender itself. Its provider is queried for container, property
		// and visibility through methods rather than fixed values, so the answers follow whether a
		// main character is linked at that moment.
		part.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				// Reads from the linked main character when there is one, otherwise from the
				// panel's own container. That is the same container where NoCharacterGenderAction
				// stores the gender.
				ScriptElement mainCharacter = fGuidancePanel.getMainCharacter();
				if (mainCharacter != null)
					return mainCharacter;
				else
					return fGuidancePanel.getPropertyContainer();
			}
			// Must stay in step with getPropertyContainer. CHARACTER_GENDER is looked up on a
			// character element and MAIN_CHARACTER_SEX on the panel container. Returning one ID
			// for the other container would point the choice at a property that container may not
			// have.
			public int getPropertyID() {
				if (fGuidancePanel.getMainCharacter() != null)
					return PropertyIDs.CHARACTER_GENDER;
				else
					return PropertyIDs.MAIN_CHARACTER_SEX;
			}
			// Reports the choice as visible only when a character is linked and that character's
			// gender property still holds its default value. Without a character this returns
			// false, and the gender radios of the dynamic choice cover the question.
			// isDefaultValue is called directly on the findProperty result.
			public boolean isVisible() {
				ScriptElement element = fGuidancePanel.getMainCharacter();
				if (element == null)
					return false;
				return element.findProperty(PropertyIDs.CHARACTER_GENDER).isDefaultValue();
			}
		});
		
		// prepend normal choice
		part.prependChoice("Die Figur ist ");
		
		// Only "weiblich" adds kFemale. The other four options pass flags unchanged, so male,
		// diverse, genderless and unspecified all continue with the masculine wording variants
		// throughout the tree. Example: choosing "divers" leaves flags at 0, and
		// createProtagonistChoice then offers "ein Held".
		part.addOption(new GuidancePart.Option("weiblich") {
			public GuidancePart createNextPart() { return createProtagonistChoice(flags | kFemale); }
		});
		part.addOption(new GuidancePart.Option("männlich") {
			public GuidancePart createNextPart() { return createProtagonistChoice(flags); }
		});
		part.addOption(new GuidancePart.Option("divers") {
			public GuidancePart createNextPart() { return createProtagonistChoice(flags); }
		});
		part.addOption(new GuidancePart.Option("geschlechtslos") {
			public GuidancePart createNextPart() { return createProtagonistChoice(flags); }
		});
		part.addOption(new GuidancePart.Option("unbestimmten Geschlechts") {
			public GuidancePart createNextPart() { return createProtagonistChoice(flags); }
		});
		
		// Text placed after the options. It closes the sentence "Die Figur ist … ." that
		// prependChoice opened.
		part.appendChoice(".\n");
	}

	private GuidancePart createProtagonistChoice(int flags) {
		// Second step: the character type. The sentence always starts with "Sie ist ", whatever
		// the gender. The choice reads MAIN_CHARACTER_TYPE from the main character if one is
		// linked, otherwise from the panel's container, and its isVisible always returns true.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addText("Sie ist ");
		part.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				ScriptElement mainCharacter = fGuidancePanel.getMainCharacter();
				if (mainCharacter != null)
					return mainCharacter;
				else
					return fGuidancePanel.getPropertyContainer();
			}
			public int getPropertyID() {
				return PropertyIDs.MAIN_CHARACTER_TYPE;
			}
			public boolean isVisible() {
				// always visible
				return true;
			}
		});
		
		// Labels for the five types, in the feminine form when kFemale is set. Both sets list the
		// types in the same order, so each label is paired with the same follow-up builder in
		// either case.
		String e1, e2, e3, e4, e5;
		if ((flags & kFemale) != 0) {
			e1 = "eine Heldin";
			e2 = "eine komische Heldin";
			e3 = "eine Antiheldin (Underdog)";
			e4 = "eine Antiheldin (Outlaw)";
			e5 = "weder Heldin noch Antiheldin";
		} else {
			e1 = "ein Held";
			e2 = "ein komischer Held";
			e3 = "ein Antiheld (Underdog)";
			e4 = "ein Antiheld (Outlaw)";
			e5 = "weder Held noch Antiheld";
		}
		
		// Held and komischer Held lead to builders that add kHero. The two anti-hero types and the
		// neutral type keep the flags as they are. The bit later changes the twelve-stations
		// wording and lets addIncapableWarnings add the hero checkbox.
		part.addOption(new GuidancePart.Option(e1) {
			public GuidancePart createNextPart() {
				return createHero(flags);
			}
		});
		part.addOption(new GuidancePart.Option(e2) {
			public GuidancePart createNextPart() {
				return createComicHero(flags);
			}
		});
		part.addOption(new GuidancePart.Option(e3) {
			public GuidancePart createNextPart() {
				return createAntiHeroUnderdog(flags);
			}
		});
		part.addOption(new GuidancePart.Option(e4) {
			public GuidancePart createNextPart() {
				return createAntiHeroOutlaw(flags);
			}
		});
		part.addOption(new GuidancePart.Option(e5) {
			public GuidancePart createNextPart() {
				return createNeutral(flags);
			}
		});
		
		part.addText(".");
		return part;
	}
	
	/**
	 * Neutral type: no traits text, only a pass-through part whose follow-up is the structure
	 * section. That structure part is built now, because setNextPart takes a finished part rather
	 * than an option.
	 */
	private GuidancePart createNeutral(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.setNextPart(createStructurePart(flags));
		return part;
	}
	
	/**
	 * Adds a gendered bullet list of example traits, then chains the structure section. Every
	 * bullet except the last ends with a line break, so the list closes without an empty line.
	 */
	private GuidancePart createHero(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		if ((flags & kFemale) != 0) {
			part.addParagraph("Beispielhafte Eigenschaften der Heldin", 0x0000001F, null);
			part.addBullet("Sie ist eine Insiderin, ist beliebt, hat viele Freunde.\n");
			part.addBullet("eine Leaderin, besitzt Führungsqualitäten und Willensstärke.\n");
			part.addBullet("eine Verführerin und Charmeurin, hat eine einnehmende Ausstrahlung.\n");
			part.addBullet("eine Sympathieträgerin, witzig, auch selbstironisch, kinder- und tierlieb.\n");
			part.addBullet("eine Macherin, leidenschaftlich und aktiv, brennt für eine Sache.\n");
			part.addBullet("eine Könnerin, vielseitig talentiert, mit außerordentlichen Fähigkeiten, die Beste auf ihrem Gebiet, sportlich.\n");
			part.addBullet("eine Gute, hilft anderen, vor allem Benachteiligten, handelt selbstlos und tugendhaft, kann verzeihen.\n");
			part.addBullet("eine Idealistin, setzt sich für eine Idee ein.\n");
			part.addBullet("mutig, entschlossen und beharrlich.\n");
			part.addBullet("selbstbestimmt, souverän und nimmt ihr Schicksal selbst in die Hand.\n");
			part.addBullet("klug und clever.\n");
			part.addBullet("auf der Sonnenseite des Lebens, unbekümmert, vom Glück begünstigt, ihr fliegt alles zu.");
		} else {
			part.addParagraph("Beispielhafte Eigenschaften des Helden", 0x0000001F, null);
			part.addBullet("Er ist ein Insider, fühlt sich eins mit der Welt, ist beliebt, hat viele Freunde.\n");
			part.addBullet("ein Leader, besitzt Führungsqualitäten und Willensstärke.\n");
			part.addBullet("ein Verführer und Charmeur, hat eine einnehmende Ausstrahlung.\n");
			part.addBullet("ein Sympathieträger, witzig, auch selbstironisch, kinder- und tierlieb.\n");
			part.addBullet("ein Macher, leidenschaftlich und aktiv, brennt für eine Sache.\n");
			part.addBullet("ein Könner, vielseitig talentiert, mit außerordentlichen Fähigkeiten, der Beste auf seinem Gebiet, sportlich.\n");
			part.addBullet("ein Guter, hilft anderen, vor allem Benachteiligten, handelt selbstlos und tugendhaft, kann verzeihen.\n");
			part.addBullet("ein Idealist, setzt sich für eine Idee ein.\n");
			part.addBullet("mutig, entschlossen und beharrlich.\n");
			part.addBullet("selbstbestimmt, souverän und nimmt sein Schicksal selbst in die Hand.\n");
			part.addBullet("klug und clever.\n");
			part.addBullet("auf der Sonnenseite des Lebens, unbekümmert, vom Glück begünstigt, ihm fliegt alles zu.");
		}
		
		// kHero is added only here and in createComicHero. From now on the twelve-stations intro
		// names the figure Held or Heldin instead of Protagonist(in), and addIncapableWarnings can
		// add the hero checkbox.
		part.setNextPart(createStructurePart(flags | kHero));
		return part;
	}
	
	/**
	 * Comic hero: one descriptive paragraph instead of bullets, but the same follow-up as
	 * createHero, including kHero.
	 */
	private GuidancePart createComicHero(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Eigenschaften der komischen Heldin", 0x0000001F, null);
			part.addText("Die komische Heldin zeichnet sich durch eine ignorante Unverwundbarkeit und dem Fehlen jeglicher Selbstzweifel aus. Was auch immer sie tut bzw. egal was passiert, sie erholt sich immer wieder und triumphiert am Ende. Ein weiteres Charakteristikum ist ihre Verblendung, mit der sie in grenzenloser Selbstüberschätzung und mit heiligem Ernst ein Ziel verfolgt, das objektiv gesehen nichtig, banal oder völlig aussichtslos ist. Indem die komische Heldin ihren subjektiven Glücksanspruch gegen den Widerstand der Umwelt behauptet, wird sie zur Glücksritterin, Hochstaplerin oder Heldin wider Willen.");
		} else {
			part.addParagraph("Eigenschaften des komischen Helden", 0x0000001F, null);
			part.addText("Der komische Held zeichnet sich durch eine ignorante Unverwundbarkeit und dem Fehlen jeglicher Selbstzweifel aus. Was auch immer er tut bzw. egal was passiert, er erholt sich immer wieder und triumphiert am Ende. Ein weiteres Charakteristikum ist seine Verblendung, mit der er in grenzenloser Selbstüberschätzung und mit heiligem Ernst ein Ziel verfolgt, das objektiv gesehen nichtig, banal oder völlig aussichtslos ist. Indem der komische Held seinen subjektiven Glücksanspruch gegen den Widerstand der Umwelt behauptet, wird er zum Glücksritter, Hochstapler oder Held wider Willen.");
		}
		part.setNextPart(createStructurePart(flags | kHero));
		return part;
	}
	private GuidancePart createAntiHeroUnderdog(final int flags)
	{
		// Underdog anti-hero: gendered bullet list, then the structure section with flags
		// unchanged. Without kHero, the wording later stays with Protagonist(in).
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		// flag 0x2000 selects the female wording
		if ((flags & kFemale) != 0)
		{
			part.addParagraph("Beispielhafte Eigenschaften der Underdog-Antiheldin", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
			part.addBullet("Sie ist verletzlich, schwach, gesundheitlich angeschlagen.\n");
			part.addBullet("Ihre Benachteiligung ist entweder selbst verschuldet oder beruht auf einer Ungerechtigkeit.\n");
			part.addBullet("Sie ist eine Einzelg\u00E4ngerin, introvertiert, unauff\u00E4llig.\n");
			part.addBullet("ist passiv, fremdbestimmt, paralysiert.\n");
			part.addBullet("f\u00FChlt sich minderwertig, missverstanden, isoliert, uneins mit der Welt.\n");
			part.addBullet("hat nur wenige Freunde, wurde aus der Gesellschaft ausgeschlossen.\n");
			part.addBullet("ist erfolglos, verkannt, in finanzieller Not.\n");
			part.addBullet("Ihre Liebe ist unerf\u00FCllt.\n");
			part.addBullet("Sie ist gebrochen, hat resigniert.\n");
			part.addBullet("ist melancholisch, m\u00FCrrisch, frustriert oder depressiv.\n");
			part.addBullet("ist unwillig, wird erst durch die Handlung gen\u00F6tigt, aktiv zu werden.");
		}
		else
		{
			part.addParagraph("Beispielhafte Eigenschaften des Underdog-Antihelden", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
			part.addBullet("Er ist verletzlich, schwach, gesundheitlich angeschlagen.\n");
			part.addBullet("Seine Benachteiligung ist entweder selbst verschuldet oder beruht auf einer Ungerechtigkeit.\n");
			part.addBullet("Er ist ein Einzelg\u00E4nger, introvertiert, unauff\u00E4llig.\n");
			part.addBullet("ist passiv, fremdbestimmt, paralysiert.\n");
			part.addBullet("f\u00FChlt sich minderwertig, missverstanden, isoliert, uneins mit der Welt.\n");
			part.addBullet("hat nur wenige Freunde, wurde aus der Gesellschaft ausgeschlossen.\n");
			part.addBullet("ist erfolglos, verkannt, in finanzieller Not.\n");
			part.addBullet("Seine Liebe ist unerf\u00FCllt.\n");
			part.addBullet("Er ist gebrochen, hat resigniert.\n");
			part.addBullet("ist melancholisch, m\u00FCrrisch, frustriert oder depressiv.\n");
			part.addBullet("ist unwillig, wird erst durch die Handlung gen\u00F6tigt, aktiv zu werden.");
		}
		
		part.setNextPart(createStructurePart(flags));
		return part;
	}

	private GuidancePart createAntiHeroOutlaw(final int flags)
	{
		// Outlaw anti-hero: four gendered bullets and the same unchanged-flags handoff as the
		// underdog variant.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		// flag 0x2000 selects the female wording
		if ((flags & kFemale) != 0)
		{
			part.addParagraph("Beispielhafte Eigenschaften der Outlaw-Antiheldin", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
			part.addBullet("Sie ist rau, aufbrausend, w\u00FCtend, zynisch, destruktiv.\n");
			part.addBullet("lebt nach ihrer eigenen Moral, rebelliert.\n");
			part.addBullet("schl\u00E4gt sich durchs Leben.\n");
			part.addBullet("hat sich selbst aus der Gesellschaft ausgeschlossen.");
		}
		else
		{
			part.addParagraph("Beispielhafte Eigenschaften des Outlaw-Antihelden", PropertyIDs.GUIDANCE_PART_PROPERTIES, null);
			part.addBullet("Er ist rau, aufbrausend, w\u00FCtend, zynisch, destruktiv.\n");
			part.addBullet("lebt nach seiner eigenen Moral, rebelliert.\n");
			part.addBullet("schl\u00E4gt sich durchs Leben.\n");
			part.addBullet("hat sich selbst aus der Gesellschaft ausgeschlossen.");
		}
		
		part.setNextPart(createStructurePart(flags));
		return part;
	}

// How to structure your story
	private GuidancePart createStructurePart(final int flags)
	{
		// Structure section shared by every character type. It explains the models, adds a button
		// for the structure-model dialog and registers a choice among six models. Each model path
		// ORs a unit bit and, except steps and free, a size bit before reaching
		// createCommonBeginning. Those bits decide every structure heading further down.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		part.addParagraph("Struktur", PropertyIDs.GUIDANCE_PART_STRUCTURE_MODELS, "Da alle ");
		part.addLink("Strukturmodelle", "strukturmodelle");
		part.addText(" Ableitungen des 5-");
		part.addLink("Akt", "narrative-einheiten/#Akt");
		part.addText("-Schemas dramatischer Theatertexte darstellen, kann man sie w\u00E4hrend der Stoffentwicklung flexibel wechseln. Die Struktur der Story richtet sich nach den Wendepunkten der Haupt-Storyline aus.\n");
		part.endParagraph();
		
		// Button that opens the structure-model dialog. The document is passed as both of the
		// first two arguments of runStructureModelDialog, followed by the panel's shell, the
		// result of hasCustomStructureModelFeature, this action and its own text.
		part.addButton("Gliederungsmodell konfigurieren\u2026", new Action()
			{
				public void run()
				{
					OutlinePanel.runStructureModelDialog(
							fDocument,
							fDocument,
							fGuidancePanel.getShell(),
							hasCustomStructureModelFeature(),
							this,
							getText());
				}
			});
		
		// Bound to STRUCTURE_MODEL_MODE on the document itself, not on the panel's container, and
		// isVisible returns false. The six options that follow are tied to that stored document
		// value.
		part.insertChoice(new GuidancePart.PropertyProvider()
			{
				public PropertyContainer getPropertyContainer()
				{
					return fGuidancePanel.fDocument;
				}

				public int getPropertyID()
				{
					return PropertyIDs.STRUCTURE_MODEL_MODE;
				}

				public boolean isVisible()
				{
					return false;
				}
			});
		
		// Six models in this order: standard, acts, sequences, hero's journey, steps and free. The
		// hero's-journey option goes straight to createTwelveStationsIntro, the same target as "12
		// Stadien" in the standard model.
		part.addOption(new GuidancePart.Option("Standardmodell")
			{
				public GuidancePart createNextPart()
				{
					return createStandardStructurePart(flags);
				}
		});

		part.addOption(new GuidancePart.Option("Aktmodell")
			{
				public GuidancePart createNextPart()
				{
					return createActsStructurePart(flags);
				}
		});
		
		part.addOption(new GuidancePart.Option("Sequenzmodell")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesStructurePart(flags);
				}
		});
		
		part.addOption(new GuidancePart.Option("Heldenreise-Modell")
			{
				public GuidancePart createNextPart()
				{
					return createTwelveStationsIntro(flags);
				}
		});
		
		part.addOption(new GuidancePart.Option("Step-Modell")
			{
				public GuidancePart createNextPart()
				{
					return createStepsStructurePart(flags);
				}
		});
		
		part.addOption(new GuidancePart.Option("Freies Modell")
			{
				public GuidancePart createNextPart()
				{
					return createCustomStructurePart(flags);
				}
		});
		
		return part;
	}
	
	/**
	 * Free model: adds no structure bits at all. With no unit or size bit, only
	 * createCommonBeginning, createCommonSecondAct and addStation10Heading add headings, under
	 * their fallback titles Anfang, Mittelteil and Schluss. Every other heading helper finds
	 * nothing to match.
	 */
	private GuidancePart createCustomStructurePart(final int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		part.addText("\nEine selbst erstellte Gliederung wird in der Storytelling-Guidance nicht dargestellt.");

		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	/**
	 * Standard model: a hidden choice on the document's STRUCTURE_MODEL with thirteen options. Two
	 * to five acts go through their own intros. Six to eleven sequences share createSequencesIntro
	 * with the matching size bit. "12 Stadien" and "Steps" have their own intros, and "keinem
	 * Modell" skips straight to the turning points with no structure bits.
	 */
	private GuidancePart createStandardStructurePart(final int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.insertChoice(new GuidancePart.PropertyProvider()
			{
				public PropertyContainer getPropertyContainer()
				{
					return fGuidancePanel.fDocument;
				}

				public int getPropertyID()
				{
					return PropertyIDs.STRUCTURE_MODEL;
				}

				public boolean isVisible()
				{
					return false;
				}
			});
		
		part.addOption(new GuidancePart.Option("2 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createTwoActIntro(flags);
				}
			});

		part.addOption(new GuidancePart.Option("3 Akten")
				{
					public GuidancePart createNextPart()
					{
						return createThreeActIntro(flags);
					}
				});

		part.addOption(new GuidancePart.Option("4 Akten")
				{
					public GuidancePart createNextPart()
					{
						return createFourActIntro(flags);
					}
				});

		part.addOption(new GuidancePart.Option("5 Akten")
				{
					public GuidancePart createNextPart()
					{
						return createFiveActIntro(flags);
					}
				});

		part.addOption(new GuidancePart.Option("6 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					// Passes only the size bit. createSequencesIntro adds kSequences itself, so
					// one intro serves every sequence count.
					return createSequencesIntro(flags, kSixStations);
				}
			});

		part.addOption(new GuidancePart.Option("7 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kSevenStations);
				}
			});

		part.addOption(new GuidancePart.Option("8 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kEightStations);
				}
			});

		part.addOption(new GuidancePart.Option("9 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kNineStations);
				}
			});

		part.addOption(new GuidancePart.Option("10 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kTenStations);
				}
			});

		part.addOption(new GuidancePart.Option("11 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kElevenStations);
				}
			});

		part.addOption(new GuidancePart.Option("12 Stadien")
			{
				public GuidancePart createNextPart()
				{
					return createTwelveStationsIntro(flags);
				}
			});
		
		part.addOption(new GuidancePart.Option("Steps")
			{
				public GuidancePart createNextPart()
				{
					return createStepsIntro(flags);
				}
			});

		// Leaves flags untouched, so this path behaves like the free model and gets only fallback
		// headings.
		part.addOption(new GuidancePart.Option("keinem Modell")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags);
				}
			});
		
		return part;
	}
	
	/**
	 * Act model keyed on the document's STRUCTURE_ACTS_COUNT. Two to five acts use the explanatory
	 * intros, which OR their own size bit together with kActs. Six to twelve acts add the same
	 * kind of bits inline and go straight to createCommonBeginning with no intro text.
	 */
	private GuidancePart createActsStructurePart(final int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		part.insertChoice(new GuidancePart.PropertyProvider()
			{
				public PropertyContainer getPropertyContainer()
				{
					return fGuidancePanel.fDocument;
				}

				public int getPropertyID()
				{
					return PropertyIDs.STRUCTURE_ACTS_COUNT;
				}

				public boolean isVisible()
				{
					return false;
				}
			});
		
		part.addOption(new GuidancePart.Option("2 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createTwoActIntro(flags);
				}
			});

		part.addOption(new GuidancePart.Option("3 Akten")
				{
					public GuidancePart createNextPart()
					{
						return createThreeActIntro(flags);
					}
				});

		part.addOption(new GuidancePart.Option("4 Akten")
				{
					public GuidancePart createNextPart()
					{
						return createFourActIntro(flags);
					}
				});

		part.addOption(new GuidancePart.Option("5 Akten")
				{
					public GuidancePart createNextPart()
					{
						return createFiveActIntro(flags);
					}
				});

		part.addOption(new GuidancePart.Option("6 Akten")
			{
				public GuidancePart createNextPart()
				{
					// Example: "6 Akten" yields flags | kSixStations | kActs.
					// createCommonBeginning titles the first section "Akt 1" on
					// TURNING_POINT_OUTLINE, and later helpers continue with "Akt 2", "Akt 3" and
					// so on following the six-station layout.
					return createCommonBeginning(flags | kSixStations | kActs);
				}
			});

		part.addOption(new GuidancePart.Option("7 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | kSevenStations | kActs);
				}
			});

		part.addOption(new GuidancePart.Option("8 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | kEightStations | kActs);
				}
			});

		part.addOption(new GuidancePart.Option("9 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | kNineStations | kActs);
				}
			});

		part.addOption(new GuidancePart.Option("10 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | kTenStations | kActs);
				}
			});

		part.addOption(new GuidancePart.Option("11 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | kElevenStations | kActs);
				}
			});

		part.addOption(new GuidancePart.Option("12 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | kTwelveStations | kActs);
				}
			});

		return part;
	}
	
	/**
	 * Sequence model keyed on STRUCTURE_SEQUENCES_COUNT, with eleven counts from two to twelve.
	 * Each option forwards its size bit to createSequencesIntro. Unlike the standard model, it
	 * also offers two to five and twelve sequences.
	 */
	private GuidancePart createSequencesStructurePart(final int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		part.insertChoice(new GuidancePart.PropertyProvider()
			{
				public PropertyContainer getPropertyContainer()
				{
					return fGuidancePanel.fDocument;
				}

				public int getPropertyID()
				{
					return PropertyIDs.STRUCTURE_SEQUENCES_COUNT;
				}

				public boolean isVisible()
				{
					return false;
				}
			});
		
		part.addOption(new GuidancePart.Option("2 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kTwoStations);
				}
			});

		part.addOption(new GuidancePart.Option("3 Sequenzen")
				{
					public GuidancePart createNextPart()
					{
						return createSequencesIntro(flags, kThreeStations);
					}
				});

		part.addOption(new GuidancePart.Option("4 Sequenzen")
				{
					public GuidancePart createNextPart()
					{
						return createSequencesIntro(flags, kFourStations);
					}
				});

		part.addOption(new GuidancePart.Option("5 Sequenzen")
				{
					public GuidancePart createNextPart()
					{
						return createSequencesIntro(flags, kFiveStations);
					}
				});

		part.addOption(new GuidancePart.Option("6 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kSixStations);
				}
			});

		part.addOption(new GuidancePart.Option("7 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kSevenStations);
				}
			});

		part.addOption(new GuidancePart.Option("8 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kEightStations);
				}
			});

		part.addOption(new GuidancePart.Option("9 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kNineStations);
				}
			});

		part.addOption(new GuidancePart.Option("10 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kTenStations);
				}
			});

		part.addOption(new GuidancePart.Option("11 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kElevenStations);
				}
			});

		part.addOption(new GuidancePart.Option("12 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, kTwelveStations);
				}
			});

		return part;
	}
	
	/**
	 * Example: with no structure bits yet, actualFlags gains kTwoStations and kActs.
	 * createCommonBeginning then titles the first section "1. Akt" on TWO_ACTS_OUTLINE, and
	 * addStation8Heading later adds "Akt 2". The next part is built immediately and attached with
	 * setNextPart.
	 */
	private GuidancePart createTwoActIntro(final int flags)
	{
		int actualFlags = flags | (kTwoStations | kActs);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("2 Akte", PropertyIDs.GUIDANCE_PART_MODEL_ACTS, "Die Gliederung in zwei ");
		part.addLink("Akte", "narrative-einheiten/#Akt");
		part.addText(" unterteilt die Geschichte in zwei H\u00E4lften. In der antiken Dramatik bildete die erste H\u00E4lfte die steigende Handlung bis zum ");
		part.addLink("Midpoint", "wendepunkte/#Midpoint");
		part.addText(" und die zweite H\u00E4lfte die fallende Handlung bis zum Ende der Geschichte.");
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
	/**
	 * Three acts: the first section is titled "1. Akt", the second-act heading becomes "2. Akt /
	 * Teil A" and addStation10Heading adds "Akt 3". addStation8Heading has no three-station case,
	 * so no heading appears there.
	 */
	private GuidancePart createThreeActIntro(final int flags)
	{
		int actualFlags = flags | (kThreeStations | kActs);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("3 Akte", PropertyIDs.GUIDANCE_PART_MODEL_ACTS, "Das 3-");
		part.addLink("Akt", "narrative-einheiten/#Akt");
		part.addText("-Modell bildet das Ur-Vehikel der geschlossenen Dramaturgie. Der zweite Akt ist etwa doppelt so lang wie die Akte 1 und 3.");
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
	/**
	 * Four acts share the "1. Akt" title and THREE_ACTS_OUTLINE level with three acts at the
	 * start. They then get "Akt 2" at the second act, "Akt 3" at station 8 and "Akt 4" at station
	 * 10.
	 */
	private GuidancePart createFourActIntro(final int flags)
	{
		int actualFlags = flags | (kFourStations | kActs);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("4 Akte", PropertyIDs.GUIDANCE_PART_MODEL_ACTS, "Das 4-");
		part.addLink("Akt", "narrative-einheiten/#Akt");
		part.addText("-Modell unterscheidet sich vom 3-Akt-Modell lediglich darin, dass es den zweiten Akt als zwei einzelne Akte begreift, da er etwa doppelt so lang ist wie die Akte 1 und 3.");
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
	/**
	 * Five acts: the first heading is "Akt 1" on TURNING_POINT_OUTLINE. It is followed by "Akt 2"
	 * in addCommonRefusal, "Akt 3" at station 7, "Akt 4" at station 9 and "Akt 5" at station 11,
	 * all on FIVE_ACTS_OUTLINE. createCommonSecondAct and addStation10Heading have no five-station
	 * case and use their fallback titles.
	 */
	private GuidancePart createFiveActIntro(final int flags)
	{
		int actualFlags = flags | (kFiveStations | kActs);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("5 Akte", PropertyIDs.GUIDANCE_PART_MODEL_ACTS, "Im klassischen 5-");
		part.addLink("Akt", "narrative-einheiten/#Akt");
		part.addText("-Modell wurden die Akte als Exposition, Komplikation, Peripetie, Retardation und Lysis/D\u00E9nouement bezeichnet. Alle Akte sind (anders als im 3-Akt-Modell) ungef\u00E4hr gleich lang.");
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
	/**
	 * sequencesFlag is one of the k…Stations size bits and is combined with kSequences. Example:
	 * "8 Sequenzen" produces headings Sequenz 1 to Sequenz 8. They come from the beginning,
	 * refusal and second-act helpers, stations 7 to 10, and station 12.
	 */
	private GuidancePart createSequencesIntro(final int flags, int sequencesFlag)
	{
		int actualFlags = flags | (sequencesFlag | kSequences);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Sequenzen-Modell", PropertyIDs.GUIDANCE_PART_MODEL_SEQUENCES, "Das ");
		part.addLink("Sequenzen", "narrative-einheiten/#Sequenz");
		part.addText("-Modell erm\u00F6glicht eine pr\u00E4zise Strukturierung, die selbst komplexe Geschichten in \u00FCbersichtliche Einheiten gliedert. Es hat seinen Ursprung in dem Umstand, dass Filme fr\u00FCher meist aus acht Filmrollen zusammengesetzt wurde. Um den dramaturgischen Bogen zu erhalten, wurden die Rollen nach M\u00F6glichkeit dann gewechselt, wenn eine Sequenz abgeschlossen war. Bis in die 50er Jahre wurden viele Hollywood-Drehb\u00FCcher sogar sichtbar in Sequenzen unterteilt.\nJede Sequenz endet mit einem Wendepunkt. Indem man sich auf die dramatischen Aspekte jeder einzelnen Sequenz konzentriert, lassen sich die Herausforderungen der Geschichte im Ganzen leichter meistern. Die genaue Anzahl der Sequenzen kann variieren.");
		
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}

	private GuidancePart createTwelveStationsIntro(int flags) {
		// Reassigns the parameter, so the wording checks below and the final setNextPart both see
		// kTwelveStations and kStages. Example: this layout gets a heading in every section
		// helper, Stadium 1 through Stadium 12.
		flags = flags | (kTwelveStations | kStages);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("12-Stadien-Heldenreise", PropertyIDs.GUIDANCE_PART_MODEL_TWELVE_STATIONS, //$NON-NLS-1$
				"Die Heldenreise ist ein Modell für die Metastruktur der Geschichte. " + //$NON-NLS-1$
				"Sie stellt den psychischen Entwicklungsprozess "); //$NON-NLS-1$
		// The same four-way pick recurs four times in different grammatical cases. kHero chooses
		// Held(in) over Protagonist(in), and kFemale chooses the feminine form. This block is
		// genitive (der Heldin, des Helden), the second accusative, the third nominative and the
		// fourth accusative again.
		if ((flags & kHero) != 0) {
			// Hero
			if ((flags & kFemale) != 0) {
				part.addText("der Heldin"); //$NON-NLS-1$
			} else {
				part.addText("des Helden"); //$NON-NLS-1$
			}
		} else {
			// Protagonist
			if ((flags & kFemale) != 0) {
				part.addText("der Protagonistin"); //$NON-NLS-1$
			} else {
				part.addText("des Protagonisten"); //$NON-NLS-1$
			}
		}
		part.addText(" in 12 Stadien dar: Die Reise stürzt "); //$NON-NLS-1$

		if ((flags & kHero) != 0) {
			// Hero
			if ((flags & kFemale) != 0) {
				part.addText("die Heldin"); //$NON-NLS-1$
			} else {
				part.addText("den Helden"); //$NON-NLS-1$
			}
		} else {
			// Protagonist
			if ((flags & kFemale) != 0) {
				part.addText("die Protagonistin"); //$NON-NLS-1$
			} else {
				part.addText("den Protagonisten"); //$NON-NLS-1$
			}
		}

		part.addText(" zunächst in eine existenzielle Krise und führt zum Zusammenbruch. " + //$NON-NLS-1$
				"Doch "); //$NON-NLS-1$

		if ((flags & kHero) != 0) {
			// Hero
			if ((flags & kFemale) != 0) {
				part.addText("die Heldin"); //$NON-NLS-1$
			} else {
				part.addText("der Held"); //$NON-NLS-1$
			}
		} else {
			// Protagonist
			if ((flags & kFemale) != 0) {
				part.addText("die Protagonistin"); //$NON-NLS-1$
			} else {
				part.addText("der Protagonist"); //$NON-NLS-1$
			}
		}

		part.addText(" schafft den Durchbruch und geht schließlich gestärkt und gereift aus dieser Erfahrung hervor: " + //$NON-NLS-1$
				"„Wachstum durch Krise“ oder „vom Zusammenbruch zum Durchbruch“ – " + //$NON-NLS-1$
				"so kann man die Heldenreise auf einen kurzen Nenner bringen.\n" + //$NON-NLS-1$
				"Die Form der Heldenreise ist eine Kreisbewegung, beginnend in der gewohnten (Tag-)Welt. " + //$NON-NLS-1$
				"Die Reise führt "); //$NON-NLS-1$

		if ((flags & kHero) != 0) {
			// Hero
			if ((flags & kFemale) != 0) {
				part.addText("die Heldin"); //$NON-NLS-1$
			} else {
				part.addText("den Helden"); //$NON-NLS-1$
			}
		} else {
			// Protagonist
			if ((flags & kFemale) != 0) {
				part.addText("die Protagonistin"); //$NON-NLS-1$
			} else {
				part.addText("den Protagonisten"); //$NON-NLS-1$
			}
		}

		part.addText(" über die Schwelle hinunter in die Nachtwelt, bevor der Wiederaufstieg "
				+ "in die Tagwelt und schließlich die Rückkehr erfolgt. "
				+ "Tagwelt und Nachtwelt stehen dabei für gegensätzliche Werte. "
				+ "Auf diese Weise ermöglicht die Heldenreise eine Tiefenbetrachtung der Geschichte.\n" + //$NON-NLS-1$
				"\n"
				+ "Die Storytelling-Ansicht gibt nicht die Stadien und spezifischen Inhalte der Heldenreise wieder."); //$NON-NLS-1$

		// Built with the widened flags, so every section that follows sees the twelve-stages bits.
		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	private GuidancePart createStepsStructurePart(int flags) {
		// Step model: adds only kSteps and no size bit. getStructureUnitName would return "Step",
		// but no heading helper finds a size bit to match. The headings therefore fall back to
		// Anfang, Mittelteil and Schluss.
		flags = flags | kSteps;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Steps-Modell", PropertyIDs.GUIDANCE_PART_MODEL_OPEN, //$NON-NLS-1$
				"Die Geschichte wird in einem "); //$NON-NLS-1$
		part.addLink("Step", "narrative-einheiten/#Step"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText("-Modell angezeigt."); //$NON-NLS-1$

		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	private GuidancePart createStepsIntro(int flags) {
		// Reached from "Steps" in the standard model. It sets the same kSteps bit as
		// createStepsStructurePart and differs only in its longer explanation, so both lead to
		// identical follow-up parts.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		flags = flags | kSteps;

		part.addParagraph("Steps", PropertyIDs.GUIDANCE_PART_MODEL_OPEN, "Es ist auch möglich, "); //$NON-NLS-1$ //$NON-NLS-2$
		part.addLink("Steps", "narrative-einheiten/#Step"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" als Strukturierungseinheiten zu verwenden. " +
				"Dabei legt man jeweils exakt so viele Steps an, wie für die gewünschte Strukturierung benötigt werden.\n" + //$NON-NLS-1$
				"Diese Strukturoption eignet sich zum einen bei spezifischen Step-Modellen, die vor allem " + //$NON-NLS-1$
				"von us-amerikanischen Drehbuchlehrern entwickelt wurden. Die Anzahl der Steps variiert je nach Lehre.\n" + //$NON-NLS-1$
				"Zum anderen können damit reine "); //$NON-NLS-1$
		part.addLink("Komödien", "genre/#Komödie"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" sowie epische, episodische, experimentelle oder dokumentarische Stoffe aller Längen entwickelt " + //$NON-NLS-1$
				"werden, die einer "); //$NON-NLS-1$
		part.addLink("offenen Dramaturgie", "film-und-dramaturgie/#Offene-Dramaturgie"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" folgen.\n" + //$NON-NLS-1$
				"Schließlich bietet sich das Step-Modell auch für Autoren an, die sich zunächst keine Gedanken über " + //$NON-NLS-1$
				"die Struktur machen möchten und ihre Geschichte ohne festes Strukturgerüst entwickeln."); //$NON-NLS-1$
		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	private GuidancePart createCommonBeginning(int flags) {
		// First section after the model choice, shared by every structure. It introduces turning
		// points, adds the first structure heading, the prolog and tone paragraphs and two fields,
		// then branches to the gendered empathy part.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Wendepunkte", PropertyIDs.GUIDANCE_PART_TURNING_POINTS, "Jede Storyline hat ihre eigenen "); //$NON-NLS-1$ //$NON-NLS-2$
		part.addLink("Wendepunkte", "wendepunkte/#Wendepunkte");
		part.addText(". Durch einen Wendepunkt nähert sich die Hauptfigur ihrem Ziel entweder oder entfernt sich von ihm. " + //$NON-NLS-1$
				"Ein Wendepunkt lenkt die Storyline also entweder zum Positiven oder zum Negativen für die Figur."); //$NON-NLS-1$

		// Default title: unit name plus " 1", e.g. "Sequenz 1". The branches below may replace it
		// with "1. Akt" or "Anfang".
		String structureName = getStructureUnitName(flags) + " 1"; //$NON-NLS-1$

		// Heading of the first structure unit depends on the structure type bits
		int headingIndex = -1;

		// Size bits are tested from smallest to largest, and only the first match counts. Example:
		// kThreeStations | kActs gives "1. Akt" on THREE_ACTS_OUTLINE. kThreeStations | kSequences
		// keeps "Sequenz 1" on the same level. kNineStations | kSequences gives "Sequenz 1" on
		// TURNING_POINT_OUTLINE. kTwelveStations | kStages gives "Stadium 1" on OUTLINE.
		if ((flags & kTwoStations) != 0) {
			if ((flags & kActs) != 0) {
				structureName = "1. Akt"; //$NON-NLS-1$
			}
			headingIndex = PropertyIDs.TWO_ACTS_OUTLINE;
		} else if ((flags & (kThreeStations | kFourStations)) != 0) {
			if ((flags & kActs) != 0) {
				structureName = "1. Akt";  //$NON-NLS-1$
			}
			headingIndex = PropertyIDs.THREE_ACTS_OUTLINE;
		} else if ((flags & kFiveStations) != 0) {
			headingIndex = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & (kSixStations | kSevenStations | kEightStations | kNineStations | kTenStations)) != 0) {
			headingIndex = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & (kElevenStations | kTwelveStations)) != 0) {
			headingIndex = PropertyIDs.OUTLINE;
		} else {
			// Reached when no size bit is set, as for the free model, steps or "keinem Modell".
			// The title becomes "Anfang", and headingIndex stays -1.
			structureName = "Anfang";
		}

		// This heading carries the part ID GUIDANCE_PART_FIRST_ACT_INTRO and index 0. Later
		// heading helpers pass indices 1 to 11 in story order. Most of them pass -1 for the ID;
		// the second-act and closing headings pass their own intro IDs instead.
		addStructureHeading(part, PropertyIDs.GUIDANCE_PART_FIRST_ACT_INTRO, structureName, 0, headingIndex);

		part.addText("\n" + //$NON-NLS-1$
				"<b>Am Anfang geht es darum, alle wesentlichen Grundelemente der Geschichte einzuführen: " + //$NON-NLS-1$
				"Die erzählte Welt mitsamt ihren Eigenheiten wird entworfen. Ort und Erzählton werden " + //$NON-NLS-1$
				"in der Exposition etabliert und die Hauptfigur sowie ihr Umfeld charakterisiert.</b>"); //$NON-NLS-1$

		part.addParagraph("Prolog", PropertyIDs.GUIDANCE_PART_PROLOG, //$NON-NLS-1$
				"Einer Geschichte kann ein Prolog vorangestellt werden. " + //$NON-NLS-1$
				"Dieser ist eine exponierte Szene oder Sequenz, die die Aufmerksamkeit des Zuschauers sofort erregt. " + //$NON-NLS-1$
				"Sie steht in keinem direkten Zusammenhang mit der nachfolgenden Szene. " + //$NON-NLS-1$
				"Oft wird der Prolog durch den "); //$NON-NLS-1$
		part.addLink("Titel", "textformen/#Titel");
		part.addText(" von der restlichen Handlung abgetrennt. " + //$NON-NLS-1$
				"In seiner dramaturgischen Funktion "); //$NON-NLS-1$
		part.addLink("sät", "erzahltechniken/#Andeutung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" der Prolog meist vorab eine (Teil-)Information, die im späteren Verlauf der Geschichte geerntet, " + //$NON-NLS-1$
				"also aufgelöst wird. Die Geschichte wirft ein Fragezeichen auf, noch bevor sie an einem völlig anderen " + //$NON-NLS-1$
				"Punkt beginnt. Nicht selten stellt der Prolog dabei ein hochdramatisches Ereignis dar, das vor oder am " + //$NON-NLS-1$
				"Ende der erzählten Zeit der Geschichte liegt, also einen "); //$NON-NLS-1$
		part.addLink("Flashback", "montagetechniken/#Flash"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" oder "); //$NON-NLS-1$
		part.addLink("Flash-Forward", "montagetechniken/#Flash"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(". " + //$NON-NLS-1$
				"Eine gängige Praxis ist auch, den Antagonisten durch den Prolog bereits in seiner Bedrohlichkeit zu präsentieren. " + //$NON-NLS-1$
				"In "); //$NON-NLS-1$
		part.addLink("Komödien", "genre/#Komödie"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" dient ein Prolog oft dazu, den Zuschauer mit einer pointierten Szene, die für Lacher sorgt, " + //$NON-NLS-1$
				"von vorneherein auf den komischen "); //$NON-NLS-1$
		part.addLink("Erzählton", "erzaehlton"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" einzustimmen."); //$NON-NLS-1$

		part.addParagraph("Etablierung des Genres und Erzähltons", PropertyIDs.GUIDANCE_PART_MOVIE_MOOD, //$NON-NLS-1$
				"Zu Beginn geht es darum, das "); //$NON-NLS-1$
		part.addLink("Genre", "genre"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" und den "); //$NON-NLS-1$
		part.addLink("Erzählton", "erzaehlton"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" so zu wählen, dass damit die tonale Eigenheit der Geschichte definiert und " + //$NON-NLS-1$
				"ihre spezifische Grundstimmung und Atmosphäre vermittelt wird (z.B. auch durch "); //$NON-NLS-1$
		part.addLink("Foreshadowing", "erzahltechniken/#Foreshadowing"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText("). Wichtig ist, dass der Erzählton, der am Anfang gesetzt wird, die Geschichte als Ganzes „trifft“, " + //$NON-NLS-1$
				"denn er baut eine Erwartungshaltung beim Zuschauer auf. " + //$NON-NLS-1$
				"Eine durchgehende Tonalität macht eine Geschichte stimmig. Das bedeutet nicht, dass jede Szene den gleichen Erzählton haben soll, " + //$NON-NLS-1$
				"sondern dass die spezifische Mischung der einzelnen Erzähltöne eine Tonalität der gesamten Geschichte erschafft. " + //$NON-NLS-1$
				"Würde sich dieser Gesamtton plötzlich ändern, würde dies eine Irritation beim Zuschauer auslösen.\n" + //$NON-NLS-1$
				"Zusammen mit dem Erzählton soll zu Beginn auch das Erzähltempo und die "); //$NON-NLS-1$
		part.addLink("Erzählperspektive", "erzaehlperspektiven"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" gesetzt werden."); //$NON-NLS-1$
		part.endParagraph();

		// Genre and narrative-tone fields, added with the two-argument overload after the tone
		// paragraph is closed.
		addDocumentPropertyTextField(part, "\n\nGenre: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_GENRE);
		addDocumentPropertyTextField(part, "\nErzählton: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_NARRATIVE);

		// Branches once on kFemale. From here the tree splits into parallel masculine and feminine
		// builders up to station 10. From station 11 on, shared builders read kFemale themselves,
		// as addCommonTurningPoint1Conflict already does earlier. The chosen empathy part is built
		// immediately.
		if ((flags & kFemale) != 0) {
			part.setNextPart(createEmpathyFemale(flags));
		} else {
			part.setNextPart(createEmpathyMale(flags));
		}

		return part;
	}

	private void addHookParagraph(GuidancePart part) {
		// Hook, leitmotif and key sentence share one paragraph and three document fields. Every
		// dramatic-fall variant calls this, whatever the old-life quality, so the three fields
		// appear exactly once on each path.
		part.addParagraph("Hook, Leitmotiv und Schlüsselsatz", PropertyIDs.GUIDANCE_PART_HOOK, //$NON-NLS-1$
				"Der <b>Hook</b> ist der Aufhänger einer Geschichte. " +
				"Er angelt den Zuschauer, indem er seine Aufmerksamkeit erregt.\n" + //$NON-NLS-1$
				"Das "); //$NON-NLS-1$
		part.addBoldLink("Leitmotiv", "narrative-kategorien/#Motiv"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" ist ein starkes Bild, das einen Widerspruch beinhaltet. " + //$NON-NLS-1$
				"Es ist die Metapher für das geheime Thema der Geschichte " + //$NON-NLS-1$
				"und kann im Laufe der Handlung immer wiederkehren.\n" + //$NON-NLS-1$
				"Der <b>Schlüsselsatz</b> ist der Satz, der die Geschichte sprachlich auf den Punkt bringt. " + //$NON-NLS-1$
				"Er sollte sich am Anfang der Geschichte aber noch nicht vollständig erschließen. " + //$NON-NLS-1$
				"Kurz vor dem Ende sollte er daher wiederkehren und dann dafür sorgen, dass dem Zuschauer ein Licht aufgeht."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nHook: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_HOOK);
		addDocumentPropertyTextField(part, "\nLeitmotiv: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_LEAD_MOTIVE);
		addDocumentPropertyTextField(part, "\nSchlüsselsatz: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_MAIN_MESSAGE);
	}

	private GuidancePart createEmpathyMale(int flags) {
		// Masculine start of the story: empathy, opening crisis and old life. Then comes a choice
		// on OLD_LIVE_QUALITY whose four options lead to dramatic-fall builders. Each of those ORs
		// one of kHappy, kSatisfied, kDissatisfied or kUnhappy.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Empathie", PropertyIDs.GUIDANCE_PART_LINKING_AUDIENCE, //$NON-NLS-1$
				"Will der Autor Protagonist und Zuschauer miteinander verknüpfen, gilt es, " + //$NON-NLS-1$
				"Empathie beim Zuschauer herzustellen. Diese entsteht, wenn der Zuschauer die Hoffnungen, Wünsche und " + //$NON-NLS-1$
				"Motivationen des Protagonisten nachvollziehen kann und versteht. Sie äußert sich in "); //$NON-NLS-1$
		part.addLink("Mit-Lachen", "komik/#Lacharten"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(", Mit-Weinen, Mit-Fiebern und Mit-Leiden.\n" + //$NON-NLS-1$
				"Um die "); //$NON-NLS-1$
		part.addLink("emotionale", "wiki/emotion"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" Resonanz des Zuschauers noch zu vergrößern, kann der Autor darüber hinaus "); //$NON-NLS-1$
		part.addLink("Identifikation", "figuren/#Verknüpfung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" und "); //$NON-NLS-1$
		part.addLink("Immersion", "figuren/#Verknüpfung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" anstreben. " + //$NON-NLS-1$
				"Dazu eignen sich eine "); //$NON-NLS-1$
		part.addLink("figurengebundene Erzählperspektive", "erzaehlperspektiven/#FigurengebundenesErzählen"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" sowie eine sinnliche Narration."); //$NON-NLS-1$

		part.addParagraph("Anfangskrise", PropertyIDs.GUIDANCE_PART_FIRST_CRISIS, //$NON-NLS-1$
				"Um den Protagonisten am Anfang schnell zu charakterisieren, bietet sich ein unmittelbarer Einstieg an. " + //$NON-NLS-1$
				"Er wird beispielsweise direkt in einer brenzligen Situation vorgestellt. " + //$NON-NLS-1$
				"Die Art, wie er damit umgeht, offenbart seine Stärken und Schwächen."); //$NON-NLS-1$

		// Field for the opening crisis, placed right after the paragraph that explains it.
		addDocumentPropertyTextField(part, "\n\nAnfangskrise: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_INITIAL_CRISIS);

		part.addParagraph("Gewohntes Leben", PropertyIDs.GUIDANCE_PART_OLD_WORLD, //$NON-NLS-1$
				"Stelle das gewohnte Leben deines Protagonisten vor. Seine Welt ist statisch: " + //$NON-NLS-1$
				"Es passieren die immergleichen Dinge. Der Alltag des Protagonisten besteht aus: " + //$NON-NLS-1$
				"seinen Mitmenschen (Lebenspartner, Familie, Freunde, Beziehungen) sowie seinem Milieu, " + //$NON-NLS-1$
				"seinem Heim, seiner Stadt (siehe ");
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText("), Arbeitswelt, seinen Hobbys. " + //$NON-NLS-1$
				"Das gewohnte Leben besteht oftmals aus einem der Pole ‚Paradies’ oder ‚Hamsterrad’. " + //$NON-NLS-1$
				"Im positiven Fall ist es eine erstrebenswerte, harmonische Komfortzone des " + //$NON-NLS-1$
				"Mit- und Füreinanders, im negativen Fall eine sinnentleerte Routine des Neben- und Gegeneinanders."); //$NON-NLS-1$

		// Old-life field from the superclass, captioned "Gewohntes Leben". Its counterpart at the
		// end of the story is addNewLiveField in the station 12 builders.
		addOldLiveField(part, "Gewohntes Leben"); //$NON-NLS-1$

		part.addText("\n\n" + //$NON-NLS-1$
				"Der Protagonist führt zu Beginn ein "); //$NON-NLS-1$
		// The happy and satisfied builders add a dramatic-fall paragraph and field; the
		// dissatisfied and unhappy builders go straight to the hook. The quality bit is read again
		// after turning point 1 to warn when the old life and the plot point give too little
		// contrast.
		part.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
		part.addOption(new GuidancePart.Option("glückliches") { //$NON-NLS-1$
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
		part.addOption(new GuidancePart.Option("unglückliches") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyMale(flags);
			}
		});
		part.addText(" Leben."); //$NON-NLS-1$

		return part;
	}

	private GuidancePart createDramaticFallHappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// Adds kHappy before the inciting incident is built. The bit reaches
		// addCommonTurningPoint1ContinuedPositiveMale, which warns that a positive first plot
		// point changes little for a figure who is already happy.
		flags = flags | kHappy;

		part.addParagraph("Fallhöhe", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, //$NON-NLS-1$
				"Je glücklicher der Protagonist in seinem Leben ist, desto mehr steht für ihn auf dem Spiel. " + //$NON-NLS-1$
				"Die Gefahr ist spürbar, dass er durch die kommenden Geschehnisse seine Liebsten und " + //$NON-NLS-1$
				"alles, war er in seinem Leben erreicht hat, verlieren könnte: Je höher man steht, desto tiefer kann man fallen."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nFallhöhe: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_DROP_HEIGHT);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(flags));

		return part;
	}

	private GuidancePart createDramaticFallSatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// Same as the happy variant except for the comparative in the text and the kSatisfied bit.
		// The warning after a positive first plot point later prints "zufrieden" for this bit.
		flags = flags | kSatisfied;

		part.addParagraph("Fallhöhe", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, //$NON-NLS-1$
				"Je zufriedener der Protagonist in seinem Leben ist, desto mehr steht für ihn auf dem Spiel. " + //$NON-NLS-1$
				"Die Gefahr ist spürbar, dass er durch die kommenden Geschehnisse seine Liebsten und " + //$NON-NLS-1$
				"alles, war er in seinem Leben erreicht hat, verlieren könnte: Je höher man steht, desto tiefer kann man fallen."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nFallhöhe: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_DROP_HEIGHT);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(flags));

		return part;
	}

	private GuidancePart createDramaticFallDissatisfiedMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// Dissatisfied: no dramatic-fall paragraph, only the hook, then kDissatisfied flows on. A
		// negative first plot point later triggers the "Keine Fallhöhe" warning with the word
		// "unzufrieden".
		flags = flags | kDissatisfied;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(flags));

		return part;
	}

	private GuidancePart createDramaticFallUnhappyMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// Unhappy: same shape as the dissatisfied variant. The later warning prints "unglücklich"
		// because kDissatisfied is not set.
		flags = flags | kUnhappy;

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentMale(flags));

		return part;
	}

	private GuidancePart createEmpathyFemale(int flags) {
		// Feminine counterpart of createEmpathyMale, with the same sections, fields and
		// OLD_LIVE_QUALITY choice. Its options lead to the feminine dramatic-fall builders.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Empathie", PropertyIDs.GUIDANCE_PART_LINKING_AUDIENCE, //$NON-NLS-1$
				"Will der Autor Protagonistin und Zuschauer miteinander verknüpfen, gilt es, " + //$NON-NLS-1$
				"Empathie beim Zuschauer herzustellen. Diese entsteht, wenn der Zuschauer die Hoffnungen, Wünsche und " + //$NON-NLS-1$
				"Motivationen der Protagonistin nachvollziehen kann und versteht. Sie äußert sich in "); //$NON-NLS-1$
		part.addLink("Mit-Lachen", "komik/#Lacharten"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(", Mit-Weinen, Mit-Fiebern und Mit-Leiden.\n" + //$NON-NLS-1$
				"Um die "); //$NON-NLS-1$
		part.addLink("emotionale", "emotion"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" Resonanz des Zuschauers noch zu vergrößern, kann der Autor darüber hinaus "); //$NON-NLS-1$
		part.addLink("Identifikation", "figuren/#Verknüpfung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" und "); //$NON-NLS-1$
		part.addLink("Immersion", "figuren/#Verknüpfung"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" anstreben. " + //$NON-NLS-1$
				"Dazu eignen sich eine "); //$NON-NLS-1$
		part.addLink("figurengebundene Erzählperspektive", "erzahlperspektive/#FigurengebundenesErzählen"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" sowie eine sinnliche Narration."); //$NON-NLS-1$

		part.addParagraph("Anfangskrise", PropertyIDs.GUIDANCE_PART_FIRST_CRISIS, //$NON-NLS-1$
				"Um die Protagonistin am Anfang schnell zu charakterisieren, bietet sich ein unmittelbarer Einstieg an. " + //$NON-NLS-1$
				"Sie wird beispielsweise direkt in einer brenzligen Situation vorgestellt. " + //$NON-NLS-1$
				"Die Art, wie sie damit umgeht, offenbart ihre Stärken und Schwächen."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nAnfangskrise: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_INITIAL_CRISIS);

		part.addParagraph("Gewohntes Leben", PropertyIDs.GUIDANCE_PART_OLD_WORLD, //$NON-NLS-1$
				"Stelle das gewohnte Leben deiner Protagonistin vor. Ihre Welt ist statisch: " + //$NON-NLS-1$
				"Es passieren die immergleichen Dinge. Der Alltag der Protagonistin besteht aus: " + //$NON-NLS-1$
				"ihren Mitmenschen (Lebenspartner, Familie, Freunde, Beziehungen) sowie ihrem Milieu, " + //$NON-NLS-1$
				"ihrem Heim, ihrer Stadt (siehe "); //$NON-NLS-1$
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText("), ihrer Arbeitswelt, ihren Hobbys. " + //$NON-NLS-1$
				"Das gewohnte Leben besteht oftmals aus einem der Pole ‚Paradies’ oder ‚Hamsterrad’. " + //$NON-NLS-1$
				"Im positiven Fall ist es eine erstrebenswerte, harmonische Komfortzone des " + //$NON-NLS-1$
				"Mit- und Füreinanders, im negativen Fall eine sinnentleerte Routine des Neben- und Gegeneinanders."); //$NON-NLS-1$

		addOldLiveField(part, "Gewohntes Leben"); //$NON-NLS-1$

		part.addText("\n\n" + //$NON-NLS-1$
				"Die Protagonistin führt zu Beginn ein "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.OLD_LIVE_QUALITY);
		part.addOption(new GuidancePart.Option("glückliches") { //$NON-NLS-1$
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
		part.addOption(new GuidancePart.Option("unglückliches") { //$NON-NLS-1$
			@Override
			public GuidancePart createNextPart() {
				return createDramaticFallUnhappyFemale(flags);
			}
		});
		part.addText(" Leben."); //$NON-NLS-1$

		return part;
	}

	private GuidancePart createDramaticFallHappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// Feminine happy variant: ORs kHappy and continues with createIncitingIncidentFemale.
		flags = flags | kHappy;

		part.addParagraph("Fallhöhe", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL, //$NON-NLS-1$
				"Je glücklicher die Protagonistin in ihrem Leben ist, desto mehr steht für sie auf dem Spiel. " + //$NON-NLS-1$
				"Die Gefahr ist spürbar, dass sie durch die kommenden Geschehnisse ihre Liebsten und " + //$NON-NLS-1$
				"alles, war sie in ihrem Leben erreicht hat, verlieren könnte: Je höher man steht, desto tiefer kann man fallen."); //$NON-NLS-1$

		addDocumentPropertyTextField(part, "\n\nFallhöhe: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_DROP_HEIGHT);

		addHookParagraph(part);

		part.setNextPart(createIncitingIncidentFemale(flags));

		return part;
	}
	
	private GuidancePart createDramaticFallSatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		// Paragraph: Fallhöhe anlegen.
		final String headline = "Fallhöhe";
		final int id = 42;
		final String guidance = "Je zufriedener die Protagonistin in ihrem Leben ist, desto mehr steht für sie auf dem Spiel. Die Gefahr ist spürbar, dass sie durch die kommenden Geschehnisse ihre Liebsten und alles, war sie in ihrem Leben erreicht hat, verlieren könnte: Je höher man steht, desto tiefer kann man fallen.";
		part.addParagraph(headline, id, guidance);
		
		// Feminine satisfied variant, building the same content as the masculine one through local
		// variables. kSatisfied is ORed into modifiedFlags only after the paragraph is added. This
		// order has no effect, because flags is first read when the inciting incident is built.
		int modifiedFlags = flags | kSatisfied;
		
		// Document: Feld Fallhöhe.
		String introText = "\n\nFallhöhe: ";
		int propertyID = 353; // Paragraph: Fallhöhe.
		addDocumentPropertyTextField(part, introText, propertyID);
		
		addHookParagraph(part);
		
		// Nach dem Ereignis geht's natürlich los, wie sonst auch.
		part.setNextPart(createIncitingIncidentFemale(modifiedFlags));
		
		return part;
	}
	
	private GuidancePart createDramaticFallDissatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		// Feminine dissatisfied variant: hook only, then kDissatisfied.
		int modifiedFlags = flags | kDissatisfied;
		
		addHookParagraph(part);
		
		// Nach dem Ereignis geht's natürlich los, wie sonst auch.
		part.setNextPart(createIncitingIncidentFemale(modifiedFlags));
		
		return part;
	}
	
	private GuidancePart createDramaticFallUnhappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		// Feminine unhappy variant: hook only, then kUnhappy.
		int modifiedFlags = flags | kUnhappy;
		
		addHookParagraph(part);
		
		// Nach dem Ereignis geht's natürlich los, wie sonst auch.
		part.setNextPart(createIncitingIncidentFemale(modifiedFlags));
		
		return part;
	}
	
	private void addCommonPlotPoint1(GuidancePart part, int flags) {
		// "Anfang"
		part.addStationInteraction("Anfang", 0);
		
		// Opens the inciting-incident section with station interaction "Anfang" at index 0. A
		// second structure heading is added only for eleven or twelve sections; every other layout
		// adds none here. Example: the hero's journey adds "Stadium 2" on OUTLINE.
		final String name = getStructureUnitName(flags);
		
		if((flags & kTwelveStations) != 0)
			addStructureHeading(part, -1, name + " 2", 1, PropertyIDs.OUTLINE);
		else if((flags & kElevenStations) != 0)
			addStructureHeading(part, -1, name + " 2", 1, PropertyIDs.OUTLINE);
	}
	
	private GuidancePart createIncitingIncidentMale(int flags) {
		// Inciting incident for a masculine figure, constructed with 1. It adds the event
		// paragraph, the impulse checkbox and a choice on IMPULSE_DIRECTION that picks the refusal
		// variant.
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		
		addCommonPlotPoint1(part, flags);

		// Paragraph: Ereignis, das den Hauptkonflikt andeutet/ankündigt.
		part.addParagraph("Auslösendes Ereignis", PropertyIDs.GUIDANCE_PART_KICK_OFF, "Das auslösende Ereignis "
				+ "führt zum ");
		
		part.addLink("Hauptkonflikt", "narrative-kategorien/#Konflikt");
		
		part.addText(". Es ist dessen Vorbote, deutet oder "
				+ "kündigt ihn an: Der Protagonist erhält eine Nachricht, "
				+ "entdeckt eine Information oder ein Zeichen. Ihn erreicht der "
				+ "Ruf eines Abenteuers, das ihn aus seinem gewohnten Leben "
				+ "entführen will. Dieser Ruf kann ein Notruf, Weckruf oder "
				+ "Lockruf sein: eine Warnung, Drohung, Störung oder Attacke, "
				+ "aber auch ein Versprechen, ein Angebot, eine Chance, eine "
				+ "Versuchung, ein Katalysator. Indem man den Ruf mehrfach "
				+ "ertönen lässt, kann man ihm noch mehr Nachdruck verleihen. "
				+ "Es wird klar: Für den Protagonisten zeichnet sich eine "
				+ "Veränderung in seinem Leben ab.\n");
		
		// Checkbox: Anstoß
		part.addCheckboxParagraph("Anstoß", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, "Durch das auslösende Ereignis "
				+ "erfährt der Protagonist einen Anstoß: Er wird aufgefordert, "
				+ "sich mit einer bestimmten Aufgabe auseinanderzusetzen. Er "
				+ "wird aus seinem Ruhezustand gerissen und in Alarmbereitschaft "
				+ "versetzt.");
			
		part.endParagraph(); // part.addCheckboxParagraph() lässt einen offen.
		
		// Dropdown-Liste: Positiv, negativ oder neutral.
		part.addText("\n\nDer <b>Anstoß</b> ist ");
		
		// "positiv" and "negativ" lead to refusal builders that include a refusal paragraph.
		// "keine Wendung" and "nicht vorhanden" share the neutral builder; the latter adds
		// kNoImpulse, so no "Anstoß" outline entry is made.
		part.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
		part.addOption(new GuidancePart.Option("positiv") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("negativ") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("keine Wendung") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("nicht vorhanden") {
			@Override
			public GuidancePart createNextPart() {
				/* Gleicher Flow, mit dem Flag, dass der Anstoß nicht
				existiert. */
				return createRefusalNeutralMale(flags | kNoImpulse);
			}
		});

		part.addText(" für den Protagonisten.");
		
		return part;
	}
	
	private GuidancePart createIncitingIncidentFemale(int flags) {
		// Feminine inciting incident, with the same four choices and the same mapping as the
		// masculine version.
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		
		addCommonPlotPoint1(part, flags);

		// Paragraph: Ereignis, das den Hauptkonflikt andeutet/ankündigt.
		part.addParagraph("Auslösendes Ereignis", PropertyIDs.GUIDANCE_PART_KICK_OFF, "Das auslösende Ereignis "
				+ "führt zum ");
		
		part.addLink("Hauptkonflikt", "narrative-kategorien/#Konflikt");
		
		part.addText(". Es ist dessen Vorbote, deutet oder "
				+ "kündigt ihn an: Die Protagonistin erhält eine Nachricht, "
				+ "entdeckt eine Information oder ein Zeichen. Sie erreicht "
				+ "der Ruf eines Abenteuers, das sie aus ihrem gewohnten "
				+ "Leben entführen will. Dieser Ruf kann ein Notruf, Weckruf "
				+ "oder Lockruf sein: eine Warnung, Drohung, Störung oder "
				+ "Attacke, aber auch ein Versprechen, ein Angebot, eine "
				+ "Chance, eine Versuchung, ein Katalysator. Indem man den "
				+ "Ruf mehrfach ertönen lässt, kann man ihm noch mehr Nachdruck "
				+ "verleihen. Es wird klar: Für die Protagonistin zeichnet sich "
				+ "eine Veränderung in ihrem Leben ab.\n");
		
		// Checkbox: Anstoß
		part.addCheckboxParagraph("Anstoß", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT_CHECK, "Durch das auslösende Ereignis "
				+ "erfährt die Protagonistin einen Anstoß: Sie wird aufgefordert, "
				+ "sich mit einer bestimmten Aufgabe auseinanderzusetzen. Sie "
				+ "wird aus ihrem Ruhezustand gerissen und in Alarmbereitschaft "
				+ "versetzt.");
			
		part.endParagraph(); // part.addCheckboxParagraph() lässt einen offen.
		
		// Dropdown-Liste: Positiv, negativ oder neutral.
		part.addText("\n\nDer <b>Anstoß</b> ist ");
		
		part.insertChoice(PropertyIDs.IMPULSE_DIRECTION);
		part.addOption(new GuidancePart.Option("positiv") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalPositiveFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("negativ") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNegativeFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("keine Wendung") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("nicht vorhanden") {
			@Override
			public GuidancePart createNextPart() {
				return createRefusalNeutralFemale(flags | kNoImpulse);
			}
		});

		part.addText(" für die Protagonistin.");
		
		return(part);
	}
	
	private void addCommonRefusal(GuidancePart part, int flags) {
		// "Diesen Abschnitt"
		part.addStationInteraction("Diesen Abschnitt", 1);
		
		// Refusal-section heading at index 2. Example: five acts give "Akt 2" on
		// FIVE_ACTS_OUTLINE. Six to eight sections give "X 2" on TURNING_POINT_OUTLINE. Nine or
		// ten give "X 2" on OUTLINE. Eleven or twelve give "X 3", since addCommonPlotPoint1
		// already used "X 2". Two, three and four sections add nothing.
		final String name = getStructureUnitName(flags);
		
		if((flags & kFiveStations) != 0)
			addStructureHeading(part, -1, name + " 2", 2, PropertyIDs.FIVE_ACTS_OUTLINE);
		else if((flags & (kSixStations | kSevenStations | kEightStations)) != 0)
			addStructureHeading(part, -1, name + " 2", 2, PropertyIDs.TURNING_POINT_OUTLINE);
		else if((flags & (kNineStations | kTenStations)) != 0)
			addStructureHeading(part, -1, name + " 2", 2, PropertyIDs.OUTLINE);
		else if((flags & kElevenStations) != 0)
			addStructureHeading(part, -1, name + " 3", 2, PropertyIDs.OUTLINE);
		else if((flags & kTwelveStations) != 0)
			addStructureHeading(part, -1, name + " 3", 2, PropertyIDs.OUTLINE);
	}

	private GuidancePart createRefusalNegativeMale(int flags) {
		// Negative impulse: outline entry 0 "Anstoß", the refusal heading, the refusal paragraph
		// and its masculine continuation, which also covers the need. Then comes the negative
		// turning point 1 part.
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		
		final int tpNumber = 0;
		
		addTurningPointOutline(part, tpNumber, "Anstoß");
		addCommonRefusal(part, flags);
		
		// Paragraph: Weigerung
		final String headline = "Weigerung";
		final int id = 38;
		final String guidance = "Die erste Reaktion "
				+ "des Protagonisten auf das auslösende Ereignis ist Abwehr. ";
		part.addParagraph(headline, id, guidance);
		
		addRefusalContinuedMale(part);
		
		part.setNextPart(createTurningPoint1NegativeMale(flags));
		
		return part;
	}
	
	private GuidancePart createRefusalNegativeFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		
		final int tpNumber = 0;
		
		addTurningPointOutline(part, tpNumber, "Anstoß");
		addCommonRefusal(part, flags);
		
		// Paragraph: Weigerung
		final String headline = "Weigerung";
		final int id = 38;
		final String guidance = "Die erste Reaktion "
				+ "der Protagonistin auf das auslösende Ereignis ist Abwehr. ";
		part.addParagraph(headline, id, guidance);
		
		addRefusalContinuedFemale(part);
		
		part.setNextPart(createTurningPoint1NegativeFemale(flags));
		
		return part;
	}

	private GuidancePart createRefusalPositiveMale(int flags) {
		// Positive impulse: same shape as the negative variant. The text stresses the refusal
		// despite a positive event, and the positive turning point 1 part follows.
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		
		final int tpNumber = 0;
		
		addTurningPointOutline(part, tpNumber, "Anstoß");
		addCommonRefusal(part, flags);
		
		// Paragraph: Weigerung
		final String headline = "Weigerung";
		final int id = 38;
		final String guidance = "Auch wenn das "
				+ "auslösende Ereignis für den Protagonisten positiv ist: Seine "
				+ "erste Reaktion darauf ist Abwehr. ";
		part.addParagraph(headline, id, guidance);
		
		addRefusalContinuedMale(part);
		
		part.setNextPart(createTurningPoint1PositiveMale(flags));
		
		return part;
	}
	
	private GuidancePart createRefusalPositiveFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		
		final int tpNumber = 0;
		
		addTurningPointOutline(part, tpNumber, "Anstoß");
		addCommonRefusal(part, flags);
		
		// Paragraph: Weigerung
		final String headline = "Weigerung";
		final int id = 38;
		final String guidance = "Auch wenn das "
				+ "auslösende Ereignis für die Protagonistin positiv ist: "
				+ "Ihre erste Reaktion darauf ist Abwehr. ";
		part.addParagraph(headline, id, guidance);
		
		addRefusalContinuedFemale(part);
		
		part.setNextPart(createTurningPoint1PositiveFemale(flags));
		
		return part;
	}

	private GuidancePart createRefusalNeutralMale(int flags) {
		// Neutral or missing impulse. With kNoImpulse set, the "Anstoß" outline entry is left out.
		// There is no refusal paragraph: the section opens directly with the need explanation,
		// then the neutral turning point 1 part follows.
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		
		final int tpNumber = 0;
		
		/* Gibt es einen Anstoß, wird der mit seinem Namen eingeführt. Tut er
		nicht, gibt es keinen regulären Eintrag hierfür. */
		boolean hasTurningPoint = ((flags & kNoImpulse) == 0);
		
		if(hasTurningPoint)
			addTurningPointOutline(part, tpNumber, "Anstoß");
		
		addCommonRefusal(part, flags);
		
		// Paragraph: Need
		final String headline = "Bedürfnis – Need";
		final int id = 39;
		final String guidance = "Das Need ist ein inneres Defizit des "
				+ "Protagonisten, das ihm noch gar nicht bewusst ist.";
		part.addParagraph(headline, id, guidance);
		
		addRefusalContinuedNeedMale(part);
		
		part.setNextPart(createTurningPoint1NeutralMale(flags));
		
		return part;
	}
	
	private GuidancePart createRefusalNeutralFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		
		final int tpNumber = 0;
		
		/* Gibt es einen Anstoß, wird der mit seinem Namen eingeführt. Tut er
		nicht, gibt es keinen regulären Eintrag hierfür. */
		boolean hasTurningPoint = ((flags & kNoImpulse) == 0);
		
		if(hasTurningPoint)
			addTurningPointOutline(part, tpNumber, "Anstoß");
		
		addCommonRefusal(part, flags);
		
		// Paragraph: Need
		final String headline = "Bedürfnis – Need";
		final int id = 39;
		final String guidance = "Das Need ist ein inneres Defizit der "
				+ "Protagonistin, das ihr noch gar nicht bewusst ist.";
		part.addParagraph(headline, id, guidance);
		
		addRefusalContinuedNeedFemale(part);
		
		part.setNextPart(createTurningPoint1NeutralFemale(flags));
		
		return part;
	}
	
	private void addRefusalContinuedMale(GuidancePart part) {
		// Rest of the refusal: text, the refusal document field, then a Need paragraph and its
		// explanation. The negative and positive refusal builders call this, so they show both
		// refusal and need. The neutral builder calls only addRefusalContinuedNeedMale.
		String addedText = "Denn er kann die Konsequenzen noch nicht absehen. "
				+ "Er hängt zu sehr an seinem jetzigen Leben, will seine "
				+ "Bequemlichkeiten, Gewohn- und Sicherheiten nicht aufgeben. "
				+ "Er hat Angst vor einer Veränderung, dem Unbekannten, den "
				+ "eigenen Schwächen. Oder er zweifelt daran, dieser "
				+ "Herausforderung gewachsen zu sein. Er glaubt nicht genügend "
				+ "an seine Fähigkeiten. Vielleicht ziert er sich auch nur und "
				+ "will überredet werden. Also weist er den Ruf des Abenteuers "
				+ "zunächst zurück. Damit stoppt er die Handlung, die bereits "
				+ "ins Rollen gekommen ist, noch einmal. Es kommt zu einer "
				+ "Verzögerung, einem retardierenden Moment.";
		part.addText(addedText);

		// Document: Feld Weigerung.
		String introText = "\n\nWeigerung: ";
		int propertyID = 357; // Paragraph: Weigerung.
		addDocumentPropertyTextField(part, introText, propertyID);
		
		// Paragraph: Need
		final String headline = "Bedürfnis – Need";
		final int id = 39;
		final String guidance = "Nicht selten steht die Weigerung des "
				+ "Protagonisten im Zusammenhang mit seinem Need: einem "
				+ "inneren Defizit, das ihm selbst (noch) gar nicht bewusst ist.";
		part.addParagraph(headline, id, guidance);
		
		addRefusalContinuedNeedMale(part);
	}

	private void addRefusalContinuedNeedMale(GuidancePart part) {
		// Erklärung:
		String addedText = " Etwas Essenzielles fehlt in seinem Leben: etwas, "
				+ "das nicht seine körperlichen Bedürfnisse stillt, sondern "
				+ "seine seelischen; etwas, das nicht materiell greif- oder "
				+ "messbar ist. Es ist der Mangel an Liebe, Würde, Anerkennung, "
				+ "Vertrauen, Unabhängigkeit, Aufmerksamkeit, Geborgenheit, "
				+ "Trost. Dieses Defizit ist grundlegend. Es existiert schon "
				+ "länger, vor Beginn der Geschichte, möglicherweise hat es "
				+ "etwas mit seiner ";
		
		// The need text is split around a link to the wound entry. The two addText calls and the
		// addLink between them must stay in this order to read as one sentence. The method ends
		// with the need field from the superclass.
		part.addText(addedText);
		
		part.addLink("Wunde", "figuren/#Wunde");
		
		addedText = " zu tun. Es prägt den Charakter des Protagonisten. Auch "
				+ "wenn dieser es ignoriert, vor sich selbst verbirgt oder "
				+ "unterdrückt, ist es tief in ihm vergraben. Denn aus dieser "
				+ "Verdrängung leitet sich eine stille Sehnsucht ab. Somit "
				+ "stellt das Need den inneren Antrieb des Protagonisten dar, "
				+ "seine eigentliche Motivation, aber auch die Ursache seiner "
				+ "Niederlagen. Sein unbewusstes, needgesteuertes Handeln "
				+ "macht ihn jedoch nicht nur zum Opfer der Umstände, sondern "
				+ "gleichzeitig zum Täter: Aufgrund seiner eigenen, noch "
				+ "unerkannten psychischen Not verletzt er seine Mitmenschen. "
				+ "Dieses Verhalten macht den Protagonisten dreidimensional "
				+ "und menschlich.";
		
		part.addText(addedText);
		
		// Feld: Need.
		final String captionText = "Das Need der Hauptfigur ist";
		addNeedField(part, captionText);
	}
	
	private void addRefusalContinuedFemale(GuidancePart part) {
		// Feminine refusal continuation, with the same field and Need paragraph as the masculine
		// one.
		String addedText = "Denn sie kann die Konsequenzen noch nicht absehen. "
				+ "Sie hängt zu sehr an ihrem jetzigen Leben, will ihre "
				+ "Bequemlichkeiten, Gewohn- und Sicherheiten nicht aufgeben. "
				+ "Sie hat Angst vor einer Veränderung, dem Unbekannten, den "
				+ "eigenen Schwächen. Oder sie zweifelt daran, dieser "
				+ "Herausforderung gewachsen zu sein. Sie glaubt nicht genügend "
				+ "an ihre Fähigkeiten. Vielleicht ziert sie sich auch nur und "
				+ "will überredet werden. Also weist sie den Ruf des Abenteuers "
				+ "zunächst zurück. Damit stoppt sie die Handlung, die bereits "
				+ "ins Rollen gekommen ist, noch einmal. Es kommt zu einer "
				+ "Verzögerung, einem retardierenden Moment.";
		part.addText(addedText);

		// Document: Feld Weigerung.
		String introText = "\n\nWeigerung: ";
		int propertyID = 357; // Paragraph: Weigerung.
		addDocumentPropertyTextField(part, introText, propertyID);
		
		// Paragraph: Need
		final String headline = "Bedürfnis – Need";
		final int id = 39;
		final String guidance = "Nicht selten steht die Weigerung der "
				+ "Protagonistin im Zusammenhang mit ihrem Need: einem "
				+ "inneren Defizit, das ihr selbst (noch) gar nicht bewusst ist.";
		part.addParagraph(headline, id, guidance);
		
		addRefusalContinuedNeedFemale(part);
	}

	private void addRefusalContinuedNeedFemale(GuidancePart part) {
		// Erklärung:
		String addedText = " Etwas Essenzielles fehlt in ihrem Leben: etwas, "
				+ "das nicht ihre körperlichen Bedürfnisse stillt, sondern "
				+ "ihre seelischen; etwas, das nicht materiell greif- oder "
				+ "messbar ist. Es ist der Mangel an Liebe, Würde, Anerkennung, "
				+ "Vertrauen, Unabhängigkeit, Aufmerksamkeit, Geborgenheit, "
				+ "Trost. Dieses Defizit ist grundlegend. Es existiert schon "
				+ "länger, vor Beginn der Geschichte, möglicherweise hat es "
				+ "etwas mit ihrer ";
		
		// Feminine need explanation, split around the wound link like the masculine version and
		// ending with the need field.
		part.addText(addedText);
		
		part.addLink("Wunde", "figuren/#Wunde");
		
		addedText = " zu tun. Es prägt den Charakter der Protagonistin. Auch "
				+ "wenn sie es ignoriert, vor sich selbst verbirgt oder "
				+ "unterdrückt, ist es tief in ihr vergraben. Denn aus dieser "
				+ "Verdrängung leitet sich ihre stille Sehnsucht ab. Somit "
				+ "stellt das Need den inneren Antrieb der Protagonistin dar, "
				+ "ihre eigentliche Motivation, aber auch die Ursache ihrer "
				+ "Niederlagen. Ihr unbewusstes, needgesteuertes Handeln "
				+ "macht sie jedoch nicht nur zum Opfer der Umstände, sondern "
				+ "gleichzeitig zur Täterin: Aufgrund ihrer eigenen, noch "
				+ "unerkannten psychischen Not verletzt sie ihre Mitmenschen. "
				+ "Dieses Verhalten macht die Protagonistin dreidimensional "
				+ "und menschlich.";
		
		part.addText(addedText);
		
		// Feld: Need.
		final String captionText = "Das Need der Hauptfigur ist";
		addNeedField(part, captionText);
	}
	
	/**
	 * The first matching test wins. 0x180 covers bits 0x80 and 0x100, so either of them gives
	 * " 3". Flags 0x200 or 0x400 give " 4". Without any of 0x780 set, no heading is added.
	 */
	private void addCommonTurningPoint1(GuidancePart part, int flags) {
		// "Diesen Abschnitt"
		part.addStationInteraction("Diesen Abschnitt", 2);
		
		final String name = getStructureUnitName(flags);
		
		// Example: nine or ten sections give "X 3". Eleven or twelve give "X 4", one higher
		// because the inciting incident already took "X 2" in those layouts. All other layouts add
		// no heading at turning point 1.
		if((flags & (kNineStations | kTenStations)) != 0)
			addStructureHeading(part, -1, name + " 3", 3, PropertyIDs.OUTLINE);
		else if((flags & kElevenStations) != 0)
			addStructureHeading(part, -1, name + " 4", 3, PropertyIDs.OUTLINE);
		else if((flags & kTwelveStations) != 0)
			addStructureHeading(part, -1, name + " 4", 3, PropertyIDs.OUTLINE);
	}
	
	private void addCommonTurningPoint1Male(GuidancePart part, int flags) {
		// Shared opening for all three masculine turning point 1 builders. It adds the heading,
		// the decisive-event paragraph with its link, the plot point 1 checkbox and outline entry
		// 1, all named with fPlotPointName.
		addCommonTurningPoint1(part, flags);
		
		// Paragraph: Einschneidendes Ereignis
		final String headline = "Einschneidendes Ereignis";
		final int id = 40;
		final String guidance = "Etwas passiert, das die im Anstoß platzierte ";
		
		part.addParagraph(headline, id, guidance);
		
		// Guidance, Fortsetzung
		part.addLink("Andeutung", "erzahltechniken/#Andeutung");
		part.addText(" einlöst. Vielleicht ist die Tragweite dieses Ereignisses "
				+ "dem Protagonisten im ersten Moment noch gar nicht klar und "
				+ "er meint vielmehr, dass er bereits das Gröbste überstanden "
				+ "hat. Aber in Wahrheit ist das Ereignis einschneidend: "
				+ "unerwartet, unerhört oder unerbittlich. Es wird den weiteren "
				+ "Verlauf der Handlung prägen und den gesamten zweiten Akt "
				+ "dominieren.\n");
		
		part.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE,
				"Der " + fPlotPointName + " 1 lenkt die Storyline entweder in "
				+ "einen positiven (aufsteigenden) oder in einen negativen (absteigenden) "
				+ "Verlauf. Idealerweise verkörpert er das Best- bzw. "
				+ "Schlimmstmögliche, das dem Protagonisten gemäß seiner "
				+ "Exposition widerfahren kann.");
		
		final int tpNumber = 1;
		
		addTurningPointOutline(part, tpNumber, fPlotPointName + " 1");
	}
	
	private GuidancePart createTurningPoint1PositiveMale(int flags) {
		// Positive impulse path. The PLOT_POINT_ONE_DIRECTION choice decides the continuation:
		// "näher zu" leads to the positive one and "weiter weg von" to the negative one.
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		
		addCommonTurningPoint1Male(part, flags);
		
		// Einzahl, grammatikalisch männlich.
		part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten ");
		
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new GuidancePart.Option("näher zu") {
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("weiter weg von") {
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositiveNegativeMale(flags);
			}
		});
		
		part.addText(" seinem Want.");
		
		return part;
	}
	
	private GuidancePart createTurningPoint1NegativeMale(int flags) {
		// Negative impulse path, with the same mapping by direction through the NegativePositive
		// and NegativeNegative builders.
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		
		addCommonTurningPoint1Male(part, flags);
		
		// Einzahl, grammatikalisch männlich.
		part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten ");
		
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new GuidancePart.Option("näher zu") {
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativePositiveMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("weiter weg von") {
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeMale(flags);
			}
		});
		
		part.addText(" seinem Want.");
		
		return part;
	}
	
	private GuidancePart createTurningPoint1NeutralMale(int flags) {
		// Neutral impulse path. It reuses PositivePositive for "näher zu" and NegativeNegative for
		// "weiter weg von". The content is the same as from the other two paths, because only the
		// last word of each builder name decides what follows.
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		
		addCommonTurningPoint1Male(part, flags);
		
		part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten ");
		
		part.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
		part.addOption(new GuidancePart.Option("näher zu") {
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1PositivePositiveMale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("weiter weg von") {
			@Override
			public GuidancePart createNextPart() {
				return createTurningPoint1NegativeNegativeMale(flags);
			}
		});
		
		part.addText(" seinem Want.");
		
		return part;
	}

    private void addCommonTurningPoint1Female(GuidancePart part, int flags) {
        // Feminine shared opening for turning point 1, in the same order as the masculine version.
        addCommonTurningPoint1(part, flags);

        part.addParagraph("Einschneidendes Ereignis", PropertyIDs.GUIDANCE_PART_DRAMATIC_EVENT, "Etwas passiert, das die im Anstoß platzierte ");
        part.addLink("Andeutung", "erzahltechniken/#Andeutung");
        part.addText(" einlöst. Vielleicht ist die Tragweite dieses Ereignisses der Protagonistin im ersten Moment noch gar nicht klar und sie meint vielmehr, dass sie bereits das Gröbste überstanden hat. Aber in Wahrheit ist das Ereignis einschneidend: unerwartet, unerhört oder unerbittlich. Es wird den weiteren Verlauf der Handlung prägen und den gesamten zweiten Akt dominieren.\n");

        part.addCheckboxParagraph(fPlotPointName + " 1", PropertyIDs.GUIDANCE_PART_TURNING_POINT_ONE, "Der " + fPlotPointName + " 1 lenkt die Storyline entweder in einen positiven (aufsteigenden) oder in einen negativen (absteigenden) Verlauf. Idealerweise verkörpert er das Best- bzw. Schlimmstmögliche, das der Protagonistin gemäß ihrer Exposition widerfahren kann.");
        addTurningPointOutline(part, 1, fPlotPointName + " 1");
    }

    private GuidancePart createTurningPoint1PositiveFemale(int flags) {
        // Feminine positive-impulse path, with the same direction mapping as the masculine
        // version.
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(result, flags);

        result.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin ");
        result.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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
        // Feminine negative-impulse path, routed through the NegativePositive and NegativeNegative
        // builders.
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(result, flags);

        result.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin ");
        result.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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

    private GuidancePart createTurningPoint1NeutralFemale(int flags) {
        // Feminine neutral-impulse path, reusing PositivePositive and NegativeNegative like the
        // masculine one.
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addCommonTurningPoint1Female(result, flags);

        result.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt die Protagonistin ");
        result.insertChoice(PropertyIDs.PLOT_POINT_ONE_DIRECTION);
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

    private GuidancePart createTurningPoint1PositivePositiveMale(int flags) {
        // The four masculine combination builders each create a part with 3 and fill it through
        // the continuation named by their last word. Example: NegativePositive and
        // PositivePositive both call addCommonTurningPoint1ContinuedPositiveMale, so the impulse
        // direction does not change what follows.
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

    private GuidancePart createTurningPoint1PositivePositiveFemale(int flags) {
        // Feminine combination builders, with the same rule: only the last word picks the
        // continuation.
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
        // Questions shared by the positive and negative masculine lists. The callers add their own
        // stakes bullet before these.
        part.addBullet("Wo kommt die ");
        part.addLink("Spannung", "spannung/#Spannung");
        part.addText(" her?\n");

        part.addBullet("Wie geht es weiter? Was passiert mit dem Protagonisten? Kann er sein Ziel erreichen?\n");
        part.addBullet("Wer oder was hält ihn davon ab? Und warum?\n");
        part.addBullet("Was hofft der Zuschauer, dass passieren wird?\n");
        part.addBullet("Was fürchtet der Zuschauer, dass passieren könnte?");
    }

    private void addCommonTurningPoint1ContinuedNegativeMale(GuidancePart part, int flags) {
        // Warns when a negative first plot point meets an old life already rated dissatisfied or
        // unhappy. The ternary picks the word: with kDissatisfied the text says "unzufrieden";
        // otherwise only kUnhappy can have triggered the branch, and it says "unglücklich".
        if ((flags & (kDissatisfied | kUnhappy)) != 0) {
            part.addCheckboxParagraph("Keine Fallhöhe etabliert", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: "
                    + "Die Wirkung der negativen Wendung wird geschwächt, da der Protagonist keine große Fallhöhe hat. "
                    + "Da er bereits vorher " + ((flags & kDissatisfied) != 0 ? "unzufrieden" : "unglücklich")
                    + " mit seinem Leben war, hat er nichts, wofür es sich wirklich zu kämpfen lohnt. "
                    + "Wäre sein Leben dagegen erfüllt, wäre er erfolgreich, beliebt und geliebt, "
                    + "wäre all dies bedroht und seine Angst, alles zu verlieren, viel größer.");
        }
        // Problem paragraph with eight bullets, then the want section. endParagraph closes it, so
        // the want/need sentence that follows stands outside that paragraph.
        part.addParagraph("Problem", PropertyIDs.GUIDANCE_PART_PROBLEM, "Nun kann der Protagonist die Geschehnisse nicht mehr ignorieren: Er hat ein Problem. "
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
        part.addBullet("Werte verteidigen.");
        addCommonTurningPoint1WantNeedMale(part);
        part.endParagraph();

        part.addText("\n\nWant und Need ");
        // "entsprechen" leads to the match builder, which adds kWantNeedMatch; "widersprechen"
        // keeps the flags. The bit later lets station 9 skip the want-or-need question and chooses
        // the happy-end text.
        part.insertChoice(PropertyIDs.WANT_AND_NEED);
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
        // Match and conflict paragraphs, one per gender each. The create builders below add them
        // before the further-questions block.
        part.addParagraph("Gleichklang von Want und Need", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, "Der Protagonist verfolgt ein Ziel, das sich grundsätzlich mit seinem inneren Bedürfnis deckt: "
                + "Sein Want - z.B. ein Rennen zu gewinnen - ist gleichzeitig sein Herzenswunsch und damit von vorneherein im Einklang mit seinem Need - z.B. der Sehnsucht nach Anerkennung. "
                + "Da der Protagonist bereits eine Ahnung von seinem Need hat, kann er sich charakterlich nur noch begrenzt weiterentwickeln."
        );
    }

    private void addWantNeedMatchFemale(GuidancePart part) {
        part.addParagraph("Gleichklang von Want und Need", PropertyIDs.GUIDANCE_PART_WANT_NEED_MATCH, "Die Protagonistin verfolgt ein Ziel, das sich grundsätzlich mit ihrem inneren Bedürfnis deckt: "
                + "Ihr Want - z.B. ein Rennen zu gewinnen - ist gleichzeitig ihr Herzenswunsch und damit von vorneherein im Einklang mit ihrem Need - z.B. der Sehnsucht nach Anerkennung. "
                + "Da die Protagonistin bereits eine Ahnung von ihrem Need hat, kann sie sich charakterlich nur noch begrenzt weiterentwickeln."
        );
    }

    private void addWantNeedConflictMale(GuidancePart part) {
        part.addParagraph("Widerspruch zwischen Want und Need", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, "Je größer die Diskrepanz zwischen Want und Need ist, desto mehr ist der Protagonist im Unreinen mit sich. "
                + "Wenn z.B. sein Want darin besteht, die Erwartung seines Vaters zu erfüllen, sein Need aber seine Selbstfindung ist, "
                + "wird sich das Want früher oder später als falsches Mittel erweisen, um glücklich zu werden. "
                + "Dann wird der Protagonist vor dem dramatischen Dilemma stehen, sich für das eine und gegen das andere entscheiden zu müssen – denn beides kann er nicht haben oder erreichen."
        );
    }

    private void addWantNeedConflictFemale(GuidancePart part) {
        part.addParagraph("Widerspruch zwischen Want und Need", PropertyIDs.GUIDANCE_PART_WANT_NEED_CONFLICT, "Je größer die Diskrepanz zwischen Want und Need ist, desto mehr ist die Protagonistin im Unreinen mit sich. "
                + "Wenn z.B. ihr Want darin besteht, die Erwartung ihres Vaters zu erfüllen, ihr Need aber ihre Selbstfindung ist, "
                + "wird sich das Want früher oder später als falsches Mittel erweisen, um glücklich zu werden. "
                + "Dann wird die Protagonistin vor dem dramatischen Dilemma stehen, sich für das eine und gegen das andere entscheiden zu müssen – denn beides kann sie nicht haben oder erreichen."
        );
    }

    private GuidancePart createWantNeedMatchNegativeMale(int flags) {
        // Four masculine want/need builders. The match variants add kWantNeedMatch, the conflict
        // variants do not. The Negative or Positive suffix picks the further-questions block and,
        // through it, the second-act variant.
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchMale(result);
        addFurtherQuestionsNegativeMale(result, flags | kWantNeedMatch);
        return result;
    }

    private GuidancePart createWantNeedMatchPositiveMale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchMale(result);
        addFurtherQuestionsPositiveMale(result, flags | kWantNeedMatch);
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
        addFurtherQuestionsNegativeFemale(result, flags | kWantNeedMatch);
        return result;
    }

    private GuidancePart createWantNeedMatchPositiveFemale(int flags) {
        GuidancePart result = new GuidancePart(fGuidancePanel, 3);
        addWantNeedMatchFemale(result);
        addFurtherQuestionsPositiveFemale(result, flags | kWantNeedMatch);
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

    private void addFurtherQuestionsNegativeMale(GuidancePart part, int flags) {
        // Negative stakes: conflict section, the question of what can be lost, the shared
        // questions, then the negative second act. That part is built now and attached as next
        // part.
        addCommonTurningPoint1Conflict(part, flags);
        part.addParagraph("Weitere Fragen", PropertyIDs.GUIDANCE_PART_MORE_QUESTIONS, null);
        part.addBullet("Was steht auf dem Spiel? Was hat der Protagonist zu verlieren?\n");
        addCommonFurtherQuestionsMale(part);
        part.setNextPart(createSecondActNegativeMale(flags));
    }

    private void addFurtherQuestionsPositiveMale(GuidancePart part, int flags) {
        // Positive stakes: asks what can be won and adds a risk question before the shared ones.
        // The positive second act follows.
        addCommonTurningPoint1Conflict(part, flags);
        part.addParagraph("Weitere Fragen", PropertyIDs.GUIDANCE_PART_MORE_QUESTIONS, null);
        part.addBullet("Was steht auf dem Spiel? Was hat der Protagonist zu gewinnen?\n");
        part.addBullet("Welches Risiko geht er dabei ein?\n");
        addCommonFurtherQuestionsMale(part);
        part.setNextPart(createSecondActPositiveMale(flags));
    }

    private void addFurtherQuestionsNegativeFemale(GuidancePart part, int flags) {
        // Feminine negative stakes, ending in the feminine negative second act.
        addCommonTurningPoint1Conflict(part, flags);
        part.addParagraph("Weitere Fragen", PropertyIDs.GUIDANCE_PART_MORE_QUESTIONS, null);
        part.addBullet("Was steht auf dem Spiel? Was hat die Protagonistin zu verlieren?\n");
        addCommonFurtherQuestionsFemale(part);
        part.setNextPart(createSecondActNegativeFemale(flags));
    }

    private void addFurtherQuestionsPositiveFemale(GuidancePart part, int flags) {
        // Feminine positive stakes, ending in the feminine positive second act.
        addCommonTurningPoint1Conflict(part, flags);
        part.addParagraph("Weitere Fragen", PropertyIDs.GUIDANCE_PART_MORE_QUESTIONS, null);
        part.addBullet("Was steht auf dem Spiel? Was hat die Protagonist zu gewinnen?\n");
        part.addBullet("Welches Risiko geht sie dabei ein?\n");
        addCommonFurtherQuestionsFemale(part);
        part.setNextPart(createSecondActPositiveFemale(flags));
    }

    private void addCommonTurningPoint1ContinuedPositiveMale(GuidancePart part, int flags) {
        // Warns when a positive first plot point meets an old life already rated happy or
        // satisfied. kSatisfied gives "zufrieden"; otherwise only kHappy can have triggered the
        // branch, and the text says "glücklich".
        if ((flags & (kHappy | kSatisfied)) != 0) {
            part.addCheckboxParagraph("Keine Diskrepanz etabliert", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: "
                    + "Das positive Ereignis stellt kein wirklich einschneidendes Erlebnis im Leben des Protagonisten dar, da er bereits vorher " + ((flags & kSatisfied) != 0 ? "zufrieden" : "glücklich")
                    + " war. Wäre sein Leben dagegen unerfüllt, wäre er erfolglos, unbeliebt und ungeliebt, wäre die Wirkung des Plot-Points viel einschneidender für ihn."
            );
        }
        part.addParagraph("Motivation", PropertyIDs.GUIDANCE_PART_MOTIVATION, "Eine Chance tut sich auf. "
                + "Aber lohnt es sich für den Protagonisten wirklich, diese Herausforderung anzunehmen? "
                + "Der Grund kann die verlockende Aussicht auf Abenteuer, Freiheit, Karriere, Macht, Geld, Ruhm, Sex oder Liebe sein. "
                + "Was ist die Motivation des Protagonisten, sich auf dieses Angebot einzulassen?");
        // The motivation field stands where the problem bullets stand in the negative
        // continuation.
        addDocumentPropertyTextField(part, "\n\nMotivation: ", PropertyIDs.GUIDANCE_FIELD_MOTIVATION);
        addCommonTurningPoint1WantNeedMale(part);
        part.endParagraph();

        part.addText("\n\nWant und Need ");
        // Same want/need choice as in the negative continuation, mapped to the positive builders.
        part.insertChoice(PropertyIDs.WANT_AND_NEED);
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

    private void addCommonFurtherQuestionsFemale(GuidancePart part) {
        // Feminine shared questions, in the same order as the masculine list.
        part.addBullet("Wo kommt die ");
        part.addLink("Spannung", "spannung/#Spannung");
        part.addText(" her?\n");

        part.addBullet("Wie geht es weiter? Was passiert mit der Protagonistin? Kann sie ihr Ziel erreichen?\n");
        part.addBullet("Wer oder was hält sie davon ab? Und warum?\n");
        part.addBullet("Was hofft der Zuschauer, dass passieren wird?\n");
        part.addBullet("Was fürchtet der Zuschauer, dass passieren könnte?");
    }

    private void addCommonTurningPoint1ContinuedNegativeFemale(GuidancePart part, int flags) {
        // Feminine negative continuation, with the same warning rule and choice mapping as the
        // masculine one.
        if ((flags & (kDissatisfied | kUnhappy)) != 0) {
            part.addCheckboxParagraph("Keine Fallhöhe etabliert", PropertyIDs.GUIDANCE_PART_DRAMATIC_FALL_CHECK, "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point: "
                    + "Die Wirkung der negativen Wendung wird geschwächt, da die Protagonistin keine große Fallhöhe hat. "
                    + "Da sie bereits vorher " + ((flags & kDissatisfied) != 0 ? "unzufrieden" : "unglücklich")
                    + " mit ihrem Leben war, hat sie nichts, wofür es sich wirklich zu kämpfen lohnt. "
                    + "Wäre ihr Leben dagegen erfüllt, wäre sie erfolgreich, beliebt und geliebt, "
                    + "wäre all dies bedroht und ihre Angst, alles zu verlieren, viel größer.");
        }
        part.addParagraph("Problem", PropertyIDs.GUIDANCE_PART_PROBLEM, "Nun kann die Protagonistin die Geschehnisse nicht mehr ignorieren: Sie hat ein Problem. "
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
        part.endParagraph();

        part.addText("\n\nWant und Need ");
        part.insertChoice(PropertyIDs.WANT_AND_NEED);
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
	private void addCommonTurningPoint1ContinuedPositiveFemale(GuidancePart part, int flags)
	{
		// Feminine positive continuation. Its string pieces start with a space rather than ending
		// with one, so the ternary inserts " zufrieden" or " glücklich" with the spacing already
		// included.
		if ((flags & (kHappy | kSatisfied)) != 0)
		{
			part.addCheckboxParagraph("Keine Diskrepanz etabliert", PropertyIDs.GUIDANCE_PART_DISCREPANCY_CHECK, //$NON-NLS-1$
				  "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point:" //$NON-NLS-1$
				+ " Das positive Ereignis stellt kein wirklich einschneidendes Erlebnis im Leben der Protagonistin dar," //$NON-NLS-1$
				+ " da sie bereits vorher"  //$NON-NLS-1$
				+ ((flags & kSatisfied) != 0 ? " zufrieden" : " glücklich") //$NON-NLS-1$ //$NON-NLS-2$
				+ " war." //$NON-NLS-1$
				+ " Wäre ihr Leben dagegen unerfüllt, wäre sie erfolglos, unbeliebt und ungeliebt," //$NON-NLS-1$
				+ " wäre die Wirkung des Plot-Points viel einschneidender für sie."); //$NON-NLS-1$
		}

		part.addParagraph("Motivation", PropertyIDs.GUIDANCE_PART_MOTIVATION, "Eine Chance tut sich auf." //$NON-NLS-1$ //$NON-NLS-2$
			+ " Aber lohnt es sich für die Protagonistin wirklich, diese Herausforderung anzunehmen?" //$NON-NLS-1$
			+ " Der Grund kann die verlockende Aussicht auf Abenteuer, Freiheit, Karriere, Macht, Geld, Ruhm, Sex" //$NON-NLS-1$
			+ " oder Liebe sein." //$NON-NLS-1$
			+ " Was ist die Motivation der Protagonistin, sich auf dieses Angebot einzulassen?"); //$NON-NLS-1$
		addDocumentPropertyTextField(part, "\n\nMotivation: ", PropertyIDs.GUIDANCE_FIELD_MOTIVATION); //$NON-NLS-1$
		
		addCommonTurningPoint1WantNeedFemale(part);
		part.endParagraph();
		part.addText("\n\nWant und Need "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.WANT_AND_NEED);
		part.addOption(new GuidancePart.Option("entsprechen") //$NON-NLS-1$
		{
			@Override
			public GuidancePart createNextPart()
			{
				return createWantNeedMatchPositiveFemale(flags);
			}
		});
		part.addOption(new GuidancePart.Option("widersprechen") //$NON-NLS-1$
		{
			@Override
			public GuidancePart createNextPart()
			{
				return createWantNeedConflictPositiveFemale(flags);
			}
		});
		part.addText(" sich."); //$NON-NLS-1$
	}
	
	private void addCommonTurningPoint1WantNeedMale(GuidancePart part)
	{
		// Want section: explanation with the Credo link, the want field from the superclass, and a
		// closing paragraph that contrasts want and need. Both turning point 1 continuations call
		// this after their own paragraphs.
		part.addParagraph("Ziel – Want", PropertyIDs.GUIDANCE_PART_GOAL, "Durch das einschneidende Ereignis hat der Protagonist ein Ziel bekommen." //$NON-NLS-1$ //$NON-NLS-2$
			+ " Dieses Ziel entspricht seinem "); //$NON-NLS-1$
		part.addLink("Credo", "figuren/#Credo"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(". Es ist materiell, vordergründig und konkret: die Beförderung, der siegreiche" //$NON-NLS-1$
			+ " Wettkampf oder das Traumauto." //$NON-NLS-1$
			+ " Es stellt die äußere Fokussierung der Handlung dar und setzt diese in Gang, indem es eine" //$NON-NLS-1$
			+ " Bewegungsrichtung vorgibt." //$NON-NLS-1$
			+ " Dieses Ziel muss nicht moralisch gut oder richtig sein." //$NON-NLS-1$
			+ " Oft ist es sogar das Gegenteil – und damit Ausdruck einer Verblendung des Protagonisten." //$NON-NLS-1$
			+ " Es ist das, was der Protagonist begehrt oder zu wollen glaubt: sein erklärtes Verlangen," //$NON-NLS-1$
			+ " womit er sich identifiziert und wofür er alles gibt. Auch der Zuschauer würde auf die Frage," //$NON-NLS-1$
			+ " worum es in der Geschichte geht, mit dem Want des Protagonisten antworten." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Das Want braucht zunächst noch gar nicht so dringlich zu sein." //$NON-NLS-1$
			+ " Denn dann kann sich seine Bedeutung im Verlauf des zweiten Aktes weiter steigern." //$NON-NLS-1$
			+ " Es kann sich auch modifizieren, in Etappen unterteilen oder weiterentwickeln."); //$NON-NLS-1$
		addWantField(part, "Das Want der Hauptfigur in dieser Storyline ist"); //$NON-NLS-1$

		part.addParagraph("Want und Need", PropertyIDs.GUIDANCE_PART_WANT_AND_NEED, "Das Want betrifft das Spezifische einer Handlung, ihr" //$NON-NLS-1$ //$NON-NLS-2$
			+ " Alleinstellungsmerkmal, das sie originell, besonders und einzigartig macht." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Das Need ist dagegen der allgemeingültige, archetypische Aspekt, den jede Geschichte auch haben sollte." //$NON-NLS-1$
			+ " Es repräsentiert das Thema der Geschichte und enthüllt sich in der Art und Weise, wie der" //$NON-NLS-1$
			+ " Protagonist sein Want verfolgt." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Zwischen Want und Need besteht eine latente Verbindung, die gegen Ende der Geschichte offenbar wird."); //$NON-NLS-1$
	}
	
	private void addCommonTurningPoint1Conflict(GuidancePart part, int flags)
	{
		// Conflict section shared by both genders; kFemale chooses the wording. After the gendered
		// text it adds the conflict field and the central-question paragraph with its field, which
		// every further-questions block includes.
		if ((flags & kFemale) != 0)
		{
			part.addParagraph("Konflikt", PropertyIDs.GUIDANCE_PART_CONFLICT, "Auf ihrem Weg zum Ziel ist die Protagonistin mit großen Hindernissen konfrontiert," //$NON-NLS-1$ //$NON-NLS-2$
				+ " meist in Gestalt antagonistischer Kräfte." //$NON-NLS-1$
				+ " Denn ihr Interesse stößt auf ein Gegeninteresse." //$NON-NLS-1$
				+ " Der daraus entstehende Konflikt beruht auf unterschiedlichen Lebensweisen" //$NON-NLS-1$
				+ " oder Wertvorstellungen, auf Gier oder auf einem Defizit: dem Mangel an Verständnis," //$NON-NLS-1$
				+ " Gesundheit, Moral, Zeit, Geld etc. Die Konfliktparteien ringen miteinander." //$NON-NLS-1$
				+ " Ihre Ziele schließen einander aus." //$NON-NLS-1$
				+ " Eine einseitige Lösung ist zwingend, da ein Kompromiss unmöglich ist." //$NON-NLS-1$
				+ " Der Konflikt löst also unvermeidliche Entscheidungen aus und ist damit der zentrale Motor der Handlung." //$NON-NLS-1$
				+ "\n\n" + "Es gibt vier Konflikt-Ebenen: global, situativ, zwischenmenschlich und intrapersonal:" + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			part.addBullet("Die Gegenkraft des globalen Konflikts ist ein System oder eine Naturkraft." //$NON-NLS-1$
				+ " Mit System kann ein soziales oder politisches System gemeint sein: Zwei Welt(anschauung)en treffen aufeinander." + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			part.addBullet("Die Gegenkraft des situativen Konflikts ist eine konkrete Situation wie z.B." //$NON-NLS-1$
				+ " Zeitdruck, ein unpassierbares Hindernis oder ein Unwetter." + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			part.addBullet("Der Gegner des zwischenmenschlichen Konflikts ist der Antagonist." + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			part.addBullet("Der Gegner des intrapersonalen Konflikts ist die Protagonistin selbst: Sie" //$NON-NLS-1$
				+ " steht sich selbst im Weg. Dieser innere Konflikt besteht oft aus der Stimme der" //$NON-NLS-1$
				+ " Leidenschaft und der Stimme des Verstandes." + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
			part.addText("Es muss keine Entscheidung für einen dieser Konflikte getroffen werden." //$NON-NLS-1$
				+ " Im Gegenteil: Je mehr Konfliktebenen eine Geschichte bedienen kann," //$NON-NLS-1$
				+ " desto vielschichtiger ist er."); //$NON-NLS-1$
		}
		else
		{
			part.addParagraph("Konflikt", PropertyIDs.GUIDANCE_PART_CONFLICT, "Auf seinem Weg zum Ziel ist der Protagonist mit großen Hindernissen konfrontiert," //$NON-NLS-1$ //$NON-NLS-2$
				+ " meist in Gestalt antagonistischer Kräfte." //$NON-NLS-1$
				+ " Denn sein Interesse stößt auf ein Gegeninteresse." //$NON-NLS-1$
				+ " Der daraus entstehende Konflikt beruht auf unterschiedlichen Lebensweisen" //$NON-NLS-1$
				+ " oder Wertvorstellungen, auf Gier oder auf einem Defizit: dem Mangel an Verständnis," //$NON-NLS-1$
				+ " Gesundheit, Moral, Zeit, Geld etc. Die Konfliktparteien ringen miteinander." //$NON-NLS-1$
				+ " Ihre Ziele schließen einander aus." //$NON-NLS-1$
				+ " Eine einseitige Lösung ist zwingend, da ein Kompromiss unmöglich ist." //$NON-NLS-1$
				+ " Der Konflikt löst also unvermeidliche Entscheidungen aus und ist damit der zentrale Motor der Handlung." //$NON-NLS-1$
				+ "\n\n" + "Es gibt vier Konflikt-Ebenen: global, situativ, zwischenmenschlich und intrapersonal:" + "\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			part.addBullet("Die Gegenkraft des globalen Konflikts ist ein System oder eine Naturkraft." //$NON-NLS-1$
				+ " Mit System kann ein soziales oder politisches System gemeint sein: Zwei Welt(anschauung)en treffen aufeinander." + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			part.addBullet("Die Gegenkraft des situativen Konflikts ist eine konkrete Situation wie z.B." //$NON-NLS-1$
				+ " Zeitdruck, ein unpassierbares Hindernis oder ein Unwetter." + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			part.addBullet("Der Gegner des zwischenmenschlichen Konflikts ist der Antagonist." + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
			part.addBullet("Der Gegner des intrapersonalen Konflikts ist der Protagonist selbst: Er" //$NON-NLS-1$
				+ " steht sich selbst im Weg. Dieser innere Konflikt besteht oft aus der Stimme der" //$NON-NLS-1$
				+ " Leidenschaft und der Stimme des Verstandes." + "\n\n"); //$NON-NLS-1$ //$NON-NLS-2$
			part.addText("Es muss keine Entscheidung für einen dieser Konflikte getroffen werden." //$NON-NLS-1$
				+ " Im Gegenteil: Je mehr Konfliktebenen eine Geschichte bedienen kann," //$NON-NLS-1$
				+ " desto vielschichtiger ist er."); //$NON-NLS-1$
		}

		addDocumentPropertyTextField(part, "\n\nKonflikt: ", PropertyIDs.GUIDANCE_FIELD_CONFLICT); //$NON-NLS-1$
		
		part.addParagraph("Zentrale Frage", PropertyIDs.GUIDANCE_PART_CENTRAL_QUESTION, "Jetzt kann die "); //$NON-NLS-1$ //$NON-NLS-2$
		part.addLink("zentrale Frage", "textformen/#ZentraleFrage"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" gestellt werden, die den Bogen bis zum zweiten Plot-Point spannt."); //$NON-NLS-1$
		addDocumentPropertyTextField(part, "\n\nZentrale Frage: ", //$NON-NLS-1$
			PropertyIDs.GUIDANCE_FIELD_CENTRAL_QUESTION);
	}
	
	private void addCommonTurningPoint1WantNeedFemale(GuidancePart part)
	{
		// Feminine want section, with the same field caption and closing paragraph as the
		// masculine one.
		part.addParagraph("Ziel – Want", PropertyIDs.GUIDANCE_PART_GOAL, "Durch das einschneidende Ereignis hat die Protagonistin ein Ziel bekommen." //$NON-NLS-1$ //$NON-NLS-2$
			+ " Dieses Ziel entspricht ihrem "); //$NON-NLS-1$
		part.addLink("Credo", "figuren/#Credo"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(". Es ist materiell, vordergründig und konkret: die Beförderung, der siegreiche" //$NON-NLS-1$
			+ " Wettkampf oder das Traumauto." //$NON-NLS-1$
			+ " Es stellt die äußere Fokussierung der Handlung dar und setzt diese in Gang, indem es eine" //$NON-NLS-1$
			+ " Bewegungsrichtung vorgibt." //$NON-NLS-1$
			+ " Dieses Ziel muss nicht moralisch gut oder richtig sein." //$NON-NLS-1$
			+ " Oft ist es sogar das Gegenteil – und damit Ausdruck einer Verblendung der Protagonistin." //$NON-NLS-1$
			+ " Es ist das, was die Protagonistin begehrt oder zu wollen glaubt: ihr erklärtes Verlangen," //$NON-NLS-1$
			+ " womit sie sich identifiziert und wofür sie alles gibt. Auch der Zuschauer würde auf die Frage," //$NON-NLS-1$
			+ " worum es in der Geschichte geht, mit dem Want der Protagonistin antworten." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Das Want braucht zunächst noch gar nicht so dringlich zu sein." //$NON-NLS-1$
			+ " Denn dann kann sich seine Bedeutung im Verlauf des zweiten Aktes weiter steigern." //$NON-NLS-1$
			+ " Es kann sich auch modifizieren, in Etappen unterteilen oder weiterentwickeln."); //$NON-NLS-1$
		addWantField(part, "Das Want der Hauptfigur in dieser Storyline ist"); //$NON-NLS-1$

		part.addParagraph("Want und Need", PropertyIDs.GUIDANCE_PART_WANT_AND_NEED, "Das Want betrifft das Spezifische einer Handlung, ihr" //$NON-NLS-1$ //$NON-NLS-2$
			+ " Alleinstellungsmerkmal, das sie originell, besonders und einzigartig macht." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Das Need ist dagegen der allgemeingültige, archetypische Aspekt," //$NON-NLS-1$
			+ " den jede Geschichte auch haben sollte. Es repräsentiert das Thema der Geschichte" //$NON-NLS-1$
			+ " und enthüllt sich in der Art und Weise, wie die Protagonistin ihr Want verfolgt." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Zwischen Want und Need besteht eine latente Verbindung, die gegen Ende der Geschichte offenbar wird."); //$NON-NLS-1$
	}
	
	private void createCommonSecondAct(GuidancePart part, int flags)
	{
		// Second-act heading, station interaction index 3. Example: three acts give "2. Akt / Teil
		// A". Three sequences give "Sequenz 2". Eight sequences give "Sequenz 3" on
		// EIGHT_SEQUENCES_OUTLINE. Twelve stages give "Stadium 5". With no match, as for two or
		// five sections or none, the heading is "Mittelteil".
		part.addStationInteraction("Diesen Abschnitt", 3); //$NON-NLS-1$

		String unitName = getStructureUnitName(flags);
		String heading;
		// level starts at -1 and keeps that value only in the "Mittelteil" fallback.
		int level = -1;
		if ((flags & kThreeStations) != 0)
		{
			if ((flags & kActs) != 0)
				heading = "2. Akt / Teil A"; //$NON-NLS-1$
			else
				heading = unitName + " 2"; //$NON-NLS-1$
			level = PropertyIDs.THREE_ACTS_OUTLINE;
		}
		else if ((flags & kFourStations) != 0)
		{
			heading = unitName + " 2"; //$NON-NLS-1$
			level = PropertyIDs.THREE_ACTS_OUTLINE;
		}
		else if ((flags & kSixStations) != 0)
		{
			heading = unitName + " 3"; //$NON-NLS-1$
			level = PropertyIDs.THREE_ACTS_OUTLINE;
		}
		else if ((flags & (kSevenStations | kEightStations)) != 0)
		{
			heading = unitName + " 3"; //$NON-NLS-1$
			level = PropertyIDs.EIGHT_SEQUENCES_OUTLINE;
		}
		else if ((flags & kNineStations) != 0)
		{
			heading = unitName + " 4"; //$NON-NLS-1$
			level = PropertyIDs.EIGHT_SEQUENCES_OUTLINE;
		}
		else if ((flags & kTenStations) != 0)
		{
			heading = unitName + " 4"; //$NON-NLS-1$
			level = PropertyIDs.OUTLINE;
		}
		else if ((flags & kElevenStations) != 0)
		{
			heading = unitName + " 5"; //$NON-NLS-1$
			level = PropertyIDs.OUTLINE;
		}
		else if ((flags & kTwelveStations) != 0)
		{
			heading = unitName + " 5"; //$NON-NLS-1$
			level = PropertyIDs.OUTLINE;
		}
		else
			heading = "Mittelteil"; //$NON-NLS-1$
		addStructureHeading(part, PropertyIDs.GUIDANCE_PART_SECOND_ACT_INTRO, heading, 4, level);
	}
	
	private void addCommonSecondActIntroMale(GuidancePart part, int flags)
	{
		// "Der 2. Akt" appears only for three acts. Every other layout, including four or five
		// acts, says "Der Mittelteil".
		if (((flags & kThreeStations) != 0) && ((flags & kActs) != 0))
			part.addText("\n<b>Der 2. Akt"); //$NON-NLS-1$
		else
			part.addText("\n<b>Der Mittelteil"); //$NON-NLS-1$
		part.addText(" konfrontiert den Protagonisten mit seinen Hindernissen." //$NON-NLS-1$
			+ " Er entfaltet den Konflikt und trägt ihn aus." //$NON-NLS-1$
			+ " Das durch den ersten "  //$NON-NLS-1$
			+ fPlotPointName
			+ " in Gang gesetzte Handlungsprinzip aus actio und reactio wird konsequent ausgeführt.</b>"); //$NON-NLS-1$
	}
	
	private void addCommonSecondActIntroFemale(GuidancePart part, int flags)
	{
		if (((flags & kThreeStations) != 0) && ((flags & kActs) != 0))
			part.addText("\n<b>Der 2. Akt"); //$NON-NLS-1$
		else
			part.addText("\n<b>Der Mittelteil"); //$NON-NLS-1$
		part.addText(" konfrontiert die Protagonistin mit ihren Hindernissen." //$NON-NLS-1$
			+ " Er entfaltet den Konflikt und trägt ihn aus." //$NON-NLS-1$
			+ " Das durch den ersten "  //$NON-NLS-1$
			+ fPlotPointName
			+ " in Gang gesetzte Handlungsprinzip aus actio und reactio wird konsequent ausgeführt.</b>"); //$NON-NLS-1$
	}
	
	private GuidancePart createSecondActNegativeMale(int flags)
	{
		// Negative second act, constructed with 4: heading, intro, point-of-no-return text for a
		// forced departure, its field and the anticipation paragraph. The negative station 6 part
		// follows.
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroMale(part, flags);
		
		part.addParagraph("Point of no Return", PropertyIDs.GUIDANCE_PART_POINT_OF_NO_RETURN, "Der Protagonist hat den ersten Schock " //$NON-NLS-1$ //$NON-NLS-2$
			+ "überwunden. Er muss nun seine bisherige Lebensweise, seine alten Handlungsmuster hinter sich lassen " //$NON-NLS-1$
			+ "und in eine neue Welt eintreten: Diese kann tatsächlich eine andere Stadt oder ein fremdes Land sein, " //$NON-NLS-1$
			+ "sie kann aber auch ein unbekanntes Milieu, eine andere Gesellschaftsschicht, ein neuer Arbeitsplatz " //$NON-NLS-1$
			+ "oder einfach nur eine veränderte Situation darstellen (siehe "); //$NON-NLS-1$
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(")." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Auf seinem Weg in die neue Welt muss sich der Protagonist mit "); //$NON-NLS-1$
		part.addLink("Schwellenhütern", "archetypen-und-mythologische-elemente/#Schwellenhüter"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" auseinandersetzen. Indem er die Schwelle zu einer ihm unbekannten," //$NON-NLS-1$
			+ " gefährlichen, unbarmherzigen Welt passiert, betritt er den zweiten Akt." //$NON-NLS-1$
			+ " Damit überschreitet er den Point of no Return." //$NON-NLS-1$
			+ " Die Tür hinter ihm geht zu." //$NON-NLS-1$
			+ " Jetzt kann er nicht mehr zurück." //$NON-NLS-1$
			+ " Seine Verstrickung erreicht eine neue Qualität und Intensität." //$NON-NLS-1$
			+ " Er ist bereit, nimmt alle Konsequenzen in Kauf:" //$NON-NLS-1$
			+ " Er stellt sich dem Abenteuer, nimmt die Herausforderung an."); //$NON-NLS-1$
		addDocumentPropertyTextField(part, "\n\nPoint of no Return: ", PropertyIDs.GUIDANCE_FIELD_POINT_OF_NO_RETURN); //$NON-NLS-1$
		
		addAnticipationMale(part);
		part.setNextPart(createStation6NegativeMale(flags));
		return part;
	}
	
	private GuidancePart createSecondActPositiveMale(int flags)
	{
		// Positive second act: the figure takes the initiative and overcomes the threshold
		// guardians. The rest matches the negative variant and ends in the positive station 6
		// part.
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroMale(part, flags);
		
		part.addParagraph("Point of no Return", PropertyIDs.GUIDANCE_PART_POINT_OF_NO_RETURN, "Der Protagonist ergreift die Initiative." //$NON-NLS-1$ //$NON-NLS-2$
			+ " Er lässt seine bisherige Lebensweise, seine alten Handlungsmuster hinter sich und tritt in eine neue Welt ein: " //$NON-NLS-1$
			+ "Diese kann tatsächlich eine andere Stadt oder ein fremdes Land sein," //$NON-NLS-1$
			+ " sie kann aber auch ein unbekanntes Milieu, eine andere Gesellschaftsschicht, ein neuer Arbeitsplatz oder " //$NON-NLS-1$
			+ "einfach nur eine veränderte Situation darstellen (siehe "); //$NON-NLS-1$
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(")." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Es gelingt ihm, die "); //$NON-NLS-1$
		part.addLink("Schwellenhüter", "archetypen-und-mythologische-elemente/#Schwellenhüter"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" zur neuen Welt zu überwinden. Indem er die Schwelle zu einer ihm unbekannten, " //$NON-NLS-1$
			+ "aufregenden Welt überschreitet, betritt er den zweiten Akt." //$NON-NLS-1$
			+ " Seine Verstrickung erreicht eine neue Qualität und Intensität."); //$NON-NLS-1$
		addDocumentPropertyTextField(part, "\n\nPoint of no Return: ", PropertyIDs.GUIDANCE_FIELD_POINT_OF_NO_RETURN); //$NON-NLS-1$
		
		addAnticipationMale(part);
		part.setNextPart(createStation6PositiveMale(flags));
		return part;
	}

	private void addAnticipationMale(GuidancePart part)
	{
		// Anticipation paragraph in masculine wording; the feminine version differs only in
		// pronouns.
		part.addParagraph("Prinzip der Antizipation", PropertyIDs.GUIDANCE_PART_ANTICIPATION, "Die Aufgabe des Autors besteht nun darin, " //$NON-NLS-1$ //$NON-NLS-2$
			+ "Neugierde beim Zuschauer zu wecken und gleichzeitig Ungewissheit walten zu lassen: " //$NON-NLS-1$
			+ "Der Zuschauer soll gerade so viele Informationen erhalten, dass er Hypothesen anstellen und " //$NON-NLS-1$
			+ "eine eigene Erwartungshaltung aufbauen kann. Er soll sich Gedanken darüber machen, was der " //$NON-NLS-1$
			+ "Protagonist denkt und will, und was seinem Wollen entgegenstehen könnte. Er soll antizipieren!"); //$NON-NLS-1$
	}
	
	private GuidancePart createSecondActNegativeFemale(int flags)
	{
		// Feminine negative second act, leading to the feminine negative station 6.
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroFemale(part, flags);
		
		part.addParagraph("Point of no Return", PropertyIDs.GUIDANCE_PART_POINT_OF_NO_RETURN, "Die Protagonistin hat den ersten Schock " //$NON-NLS-1$ //$NON-NLS-2$
			+ "überwunden. Sie muss nun ihre bisherige Lebensweise, ihre alten Handlungsmuster hinter sich lassen " //$NON-NLS-1$
			+ "und in eine neue Welt eintreten:" //$NON-NLS-1$
			+ " Diese kann tatsächlich eine andere Stadt oder ein fremdes Land sein, " //$NON-NLS-1$
			+ "sie kann aber auch ein unbekanntes Milieu, eine andere Gesellschaftsschicht, ein neuer Arbeitsplatz " //$NON-NLS-1$
			+ "oder einfach nur eine veränderte Situation darstellen (siehe "); //$NON-NLS-1$
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(")." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Auf ihrem Weg in die neue Welt muss sich die Protagonistin mit "); //$NON-NLS-1$
		part.addLink("Schwellenhütern", "archetypen-und-mythologische-elemente/#Schwellenhüter"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" auseinandersetzen. Indem sie die Schwelle zu einer ihr unbekannten," //$NON-NLS-1$
			+ " gefährlichen, unbarmherzigen Welt passiert, betritt sie den zweiten Akt." //$NON-NLS-1$
			+ " Damit überschreitet sie den Point of no Return." //$NON-NLS-1$
			+ " Die Tür hinter ihr geht zu." //$NON-NLS-1$
			+ " Jetzt kann sie nicht mehr zurück." //$NON-NLS-1$
			+ " Ihre Verstrickung erreicht eine neue Qualität und Intensität." //$NON-NLS-1$
			+ " Sie ist bereit, nimmt alle Konsequenzen in Kauf:" //$NON-NLS-1$
			+ " Sie stellt sich dem Abenteuer, nimmt die Herausforderung an."); //$NON-NLS-1$
		addDocumentPropertyTextField(part, "\n\nPoint of no Return: ", PropertyIDs.GUIDANCE_FIELD_POINT_OF_NO_RETURN); //$NON-NLS-1$
		
		addAnticipationFemale(part);
		part.setNextPart(createStation6NegativeFemale(flags));
		return part;
	}
	
	private GuidancePart createSecondActPositiveFemale(int flags)
	{
		// Feminine positive second act, leading to the feminine positive station 6.
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroFemale(part, flags);
		
		part.addParagraph("Point of no Return", PropertyIDs.GUIDANCE_PART_POINT_OF_NO_RETURN, "Die Protagonistin ergreift die Initiative." //$NON-NLS-1$ //$NON-NLS-2$
			+ " Sie lässt ihre bisherige Lebensweise, ihre alten Handlungsmuster hinter sich und tritt in eine neue Welt ein: " //$NON-NLS-1$
			+ "Diese kann tatsächlich eine andere Stadt oder ein fremdes Land sein," //$NON-NLS-1$
			+ " sie kann aber auch ein unbekanntes Milieu, eine andere Gesellschaftsschicht, ein neuer Arbeitsplatz oder " //$NON-NLS-1$
			+ "einfach nur eine veränderte Situation darstellen (siehe "); //$NON-NLS-1$
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(")." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Es gelingt ihr, die "); //$NON-NLS-1$
		part.addLink("Schwellenhüter", "archetypen-und-mythologische-elemente/#Schwellenhüter"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" zur neuen Welt zu überwinden. Indem sie die Schwelle zu einer ihr unbekannten, " //$NON-NLS-1$
			+ "aufregenden Welt überschreitet, betritt sie den zweiten Akt." //$NON-NLS-1$
			+ " Ihre Verstrickung erreicht eine neue Qualität und Intensität."); //$NON-NLS-1$
		addDocumentPropertyTextField(part, "\n\nPoint of no Return: ", PropertyIDs.GUIDANCE_FIELD_POINT_OF_NO_RETURN); //$NON-NLS-1$
		
		addAnticipationFemale(part);
		part.setNextPart(createStation6PositiveFemale(flags));
		return part;
	}

	private void addAnticipationFemale(GuidancePart part)
	{
		// Feminine anticipation paragraph.
		part.addParagraph("Prinzip der Antizipation", PropertyIDs.GUIDANCE_PART_ANTICIPATION, "Die Aufgabe des Autors besteht nun darin, " //$NON-NLS-1$ //$NON-NLS-2$
			+ "Neugierde beim Zuschauer zu wecken und gleichzeitig Ungewissheit walten zu lassen: " //$NON-NLS-1$
			+ "Der Zuschauer soll gerade so viele Informationen erhalten, dass er Hypothesen anstellen und " //$NON-NLS-1$
			+ "eine eigene Erwartungshaltung aufbauen kann. Er soll sich Gedanken darüber machen, was die " //$NON-NLS-1$
			+ "Protagonistin denkt und will, und was ihrem Wollen entgegenstehen könnte. Er soll antizipieren!"); //$NON-NLS-1$
	}

	private void addStation6Heading(GuidancePart part, int flags)
	{
		// Station 6 heading at index 5. Ten sections give "X 5", eleven or twelve give "X 6". All
		// other layouts add nothing here.
		part.addStationInteraction("Diesen Abschnitt", 4); //$NON-NLS-1$
		String unitName = getStructureUnitName(flags);
		if ((flags & kTenStations) != 0)
			addStructureHeading(part, -1, unitName + " 5", 5, PropertyIDs.OUTLINE); //$NON-NLS-1$
		else if ((flags & kElevenStations) != 0)
			addStructureHeading(part, -1, unitName + " 6", 5, PropertyIDs.OUTLINE); //$NON-NLS-1$
		else if ((flags & kTwelveStations) != 0)
			addStructureHeading(part, -1, unitName + " 6", 5, PropertyIDs.OUTLINE); //$NON-NLS-1$
	}

	private GuidancePart createStation6NegativeMale(int storyTypeMask) {
		// Negative station 6 for a masculine figure; the parameter storyTypeMask is the same flags
		// value under another name. It adds the first-tries paragraph with backstory, allies and
		// mentor links and the antagonist block, then station 7 negative.
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, storyTypeMask);
		part.addParagraph("Erste Versuche, Prüfungen, Bewährungsproben", PropertyIDs.GUIDANCE_PART_FIRST_TRIES, //$NON-NLS-1$
				"Der Protagonist erkundet die neue Welt. Er wandelt zunächst auf Irrwegen, da er sich noch nicht in der neuen Welt auskennt und zurechtfindet. Er probiert die naheliegenden Mittel aus, um das Problem zu lösen. Doch diese versagen. Er sucht Hilfe und holt sich Rat bei anderen Menschen. Aber diese können ihm nicht helfen. Er will am Alten festhalten. Gleichzeitig wird er mit den Spielregeln der neuen Welt konfrontiert.\n" //$NON-NLS-1$
						+"Möglicherweise wird er gerade jetzt vom Geist aus seiner Vergangenheit heimgesucht ("); //$NON-NLS-1$
		part.addLink("Backstory", //$NON-NLS-1$
				"erzahlperspektive/#AchronologischesErzählen"); //$NON-NLS-1$
		part.addText("). Dieser Geist stellt eine Ahnung dar, warum das Problem für ihn so schwer ist. Die Konsequenzen des Problems erweisen sich sogar als noch gravierender und schlimmer als befürchtet.\n" + //$NON-NLS-1$
				"Der Protagonist braucht einen Plan. Gegebenenfalls muss er aber erst seine Fertigkeiten trainieren, bevor er seinen Plan umsetzen kann. Er sucht "); //$NON-NLS-1$
		part.addLink("Verbündete", //$NON-NLS-1$
				"figuren/#Verbündeter"); //$NON-NLS-1$
		part.addText(" für sein Vorhaben. Manchmal nimmt sich sogar ein "); //$NON-NLS-1$
		part.addLink("Mentor", //$NON-NLS-1$
				"archetypen-und-mythologische-elemente/#Mentor"); //$NON-NLS-1$
		part.addText(" seiner an. Dieser bereitet den Protagonisten auf die bevorstehenden Ereignisse vor, indem er seine Erfahrungen an ihn weitergibt. In seiner Vorbildfunktion ermutigt, unterstützt, berät, beschützt, lehrt und leitet er ihn. Er stattet ihn mit Ausrüstung, Wissen oder Selbstvertrauen aus.\n" + //$NON-NLS-1$
						"Die anderen Figuren werden zu Mitstreitern oder Kontrahenten. Und der (erste) Antagonist gibt sich zu erkennen."); //$NON-NLS-1$
		addCommonStation6Male(part);
		part.setNextPart(createStation7NegativeMale(storyTypeMask));
		return part;
	}

	private GuidancePart createStation6PositiveMale(int storyTypeMask) {
		// Positive station 6: the figure succeeds at once. The ally link and the shared antagonist
		// block follow, then station 7 positive.
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, storyTypeMask);
		part.addParagraph("Erste Versuche, Prüfungen, Bewährungsproben", PropertyIDs.GUIDANCE_PART_FIRST_TRIES, //$NON-NLS-1$
				"Der Protagonist macht sich neugierig daran, die Spielregeln der neuen Welt zu erkunden. Er probiert sich darin aus und kann auf Anhieb bestehen. Er blüht auf, findet Bestätigung, legt keinen Wert mehr auf sein altes Leben. Stattdessen orientiert er sich neu. Die anderen Figuren werden zu " //$NON-NLS-1$
				);
		part.addLink("Verbündeten", //$NON-NLS-1$
				"figuren/#Verbündeter"); //$NON-NLS-1$
		part.addText(" oder Kontrahenten. Und der (erste) Antagonist gibt sich zu erkennen."); //$NON-NLS-1$
		addCommonStation6Male(part);
		part.setNextPart(createStation7PositiveMale(storyTypeMask));
		return part;
	}

	private GuidancePart createStation6NegativeFemale(int storyTypeMask) {
		// Feminine negative station 6, with the same links and follow-up as the masculine one.
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, storyTypeMask);
		part.addParagraph("Erste Versuche, Prüfungen, Bewährungsproben", PropertyIDs.GUIDANCE_PART_FIRST_TRIES, //$NON-NLS-1$
				"Die Protagonistin erkundet die neue Welt. Sie wandelt zunächst auf Irrwegen, da sie sich noch nicht in der neuen Welt auskennt und zurechtfindet. Sie probiert die naheliegenden Mittel aus, um das Problem zu lösen. Doch diese versagen. Sie sucht Hilfe und holt sich Rat bei anderen Menschen. Aber diese können ihr nicht helfen. Sie will am Alten festhalten. Gleichzeitig wird sie mit den Spielregeln der neuen Welt konfrontiert. Möglicherweise wird sie gerade jetzt vom Geist aus ihrer Vergangenheit heimgesucht (" //$NON-NLS-1$
				);
		part.addLink("Backstory", //$NON-NLS-1$
				"erzahlperspektive/#AchronologischesErzählen"); //$NON-NLS-1$
		part.addText("). Dieser Geist stellt eine Ahnung dar, warum das Problem für sie so schwer ist. Die Konsequenzen des Problems erweisen sich sogar als noch gravierender und schlimmer als befürchtet.\n" + //$NON-NLS-1$
				"Die Protagonistin braucht einen Plan. Gegebenenfalls muss sie aber erst ihre Fertigkeiten trainieren, bevor sie ihren Plan umsetzen kann. Sie sucht " //$NON-NLS-1$
				);
		part.addLink("Verbündete", //$NON-NLS-1$
				"figuren/#Verbündeter"); //$NON-NLS-1$
		part.addText(" für ihr Vorhaben. Manchmal nimmt sich sogar ein "); //$NON-NLS-1$
		part.addLink("Mentor", //$NON-NLS-1$
				"archetypen-und-mythologische-elemente/#Mentor"); //$NON-NLS-1$
		part.addText(" ihrer an. Dieser bereitet die Protagonistin auf die bevorstehenden Ereignisse vor, indem er seine Erfahrungen an sie weitergibt. In seiner Vorbildfunktion ermutigt, unterstützt, berät, beschützt, lehrt und leitet er sie. Er stattet sie mit Ausrüstung, Wissen oder Selbstvertrauen aus.\n" + //$NON-NLS-1$
						"Die anderen Figuren werden zu Mitstreitern oder Kontrahenten. Und der (erste) Antagonist gibt sich zu erkennen."); //$NON-NLS-1$
		addCommonStation6Female(part);
		part.setNextPart(createStation7NegativeFemale(storyTypeMask));
		return part;
	}

	private GuidancePart createStation6PositiveFemale(int storyTypeMask) {
		// Feminine positive station 6, leading to the feminine positive station 7.
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, storyTypeMask);
		part.addParagraph("Erste Versuche, Prüfungen, Bewährungsproben", PropertyIDs.GUIDANCE_PART_FIRST_TRIES, //$NON-NLS-1$
				"Die Protagonistin macht sich neugierig daran, die Spielregeln der neuen Welt zu erkunden. Sie probiert sich darin aus und kann auf Anhieb bestehen. Sie blüht auf, findet Bestätigung, legt keinen Wert mehr auf ihr altes Leben. Stattdessen orientiert sie sich neu. Die anderen Figuren werden zu " //$NON-NLS-1$
				);
		part.addLink("Verbündeten", //$NON-NLS-1$
				"figuren/#Verbündeter"); //$NON-NLS-1$
		part.addText(" oder Kontrahenten. Und der (erste) Antagonist gibt sich zu erkennen."); //$NON-NLS-1$
		addCommonStation6Female(part);
		part.setNextPart(createStation7PositiveFemale(storyTypeMask));
		return part;
	}

	private void addCommonStation6Male(GuidancePart part) {
		// Antagonist, collision and subplot paragraphs shared by both station 6 variants of one
		// gender. Only the antagonist section gets a document field.
		part.addParagraph("Antagonist", PropertyIDs.GUIDANCE_PART_ANTAGONIST, //$NON-NLS-1$
				"Der Antagonist ist der Gegenspieler des Protagonisten, die Personifizierung seines Konflikts, seiner Hindernisse und Gefahren. Zusammen mit dem Protagonisten bildet er meist die zentrale Figurenbeziehung der Geschichte.\n" //$NON-NLS-1$
				+"Der Antagonist sollte diejenige Figur sein, die sich am besten dazu eignet, den Protagonisten herauszufordern oder ihm Gegenwehr zu leisten. Er identifiziert die Schwächen des Protagonisten und legt sie offen. Er besitzt eine gewisse Macht über den Protagonisten, legt seinen Finger in dessen Wunde und attackiert ihn genau an seinem empfindlichsten Punkt. Damit provoziert der Antagonist den Protagonisten dazu, alle seine Stärken zu mobilisieren und treibt dessen Einsatz in die Höhe. Wie der Protagonist, so besitzt auch der Antagonist ein Want sowie ein Need. Das Want des Antagonisten ist mit dem Ziel des Protagonisten unvereinbar.\n" + //$NON-NLS-1$
				"In einem spezifischen Punkt ist der Antagonist dem Protagonisten dagegen sehr ähnlich. Beispielsweise kann er selbst ein ehemaliger Held sein, der gefallen und aufgrund eines schlimmen Schicksals oder erlittenen Verlusts verbittert ist. Er spiegelt den Protagonisten also, indem er vor Augen führt, wie sich Potenziale in negative Energien umwandeln können. Gerade vor ihren Gemeinsamkeiten stechen ihre Unterschiede umso deutlicher hervor.\n" + //$NON-NLS-1$
				"Erst ein ebenbürtiger Antagonist, der seine Macht über den Protagonisten ausübt, zwingt den Protagonisten, über sich selbst hinauszuwachsen. Dabei muss ein Antagonist keineswegs ein Feind des Protagonisten im klassischen Sinn sein oder moralisch schlechter als dieser handeln. Seine Motive müssen genauso nachvollziehbar sein. Vielleicht unterscheiden sich beide nur durch gegenseitig übersteigerte Ausprägungen oder Intoleranz bei bestimmten Werten. Der dramaturgische Gegenspieler des Protagonisten kann also genauso gut Lebenspartner, Liebesobjekt, Elternteil oder Kind sein."); //$NON-NLS-1$
		addDocumentPropertyTextField(part,
				"\n\nAntagonist: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_ANTAGONIST);
		part.addParagraph("Kollision", PropertyIDs.GUIDANCE_PART_COLLISION, //$NON-NLS-1$
				"Neben ihrem Konflikt brauchen die Kontrahenten ein gemeinsames Interesse. Erst dadurch kann ein Konflikt dramaturgisch so verdichtet werden, dass er sich in Handlung übersetzen lässt, so dass die Konfliktparteien wirklich aneinander geraten. Nicht selten konkurrieren sie daher um das gleiche Want: Protagonist und Antagonist(en) wollen beide den Schatz, doch der ist gerade dabei, im Meer zu versinken... Beide wollen die gleiche Frau, doch diese flirtet gerade mit einem Dritten... Ihre doppelten Motivationen machen Protagonist und Antagonist(en) voneinander abhängig oder zwingen sie, sich miteinander auseinanderzusetzen, da sie sich nicht aus dem Weg gehen können.\n" //$NON-NLS-1$
				+"Alternativ zu einem gemeinsamen Interesse kann eine Geschichte auch so angelegt sein, dass sich die beiden Konfliktparteien nicht aus dem Weg gehen können. Der 'Kleber', der die Figuren gegen ihren Willen zusammenhält, kann z.B. der Zwang sein, als Familie zusammenzuleben, als Kollegen zusammenzuarbeiten, als Nachbarn nebeneinander zu wohnen oder als Gefangene in der gleichen Zelle eingesperrt zu sein.\n" //$NON-NLS-1$
				+"Eine Kollision ist damit nur noch eine Frage der Zeit. Um den Konflikt möglichst ausgeglichen zu gestalten, sollten beide Gegenkräfte – das Trennende und das Verbindende – ein Gleichgewicht bilden."); //$NON-NLS-1$
		part.addParagraph("Neben-Storyline", PropertyIDs.GUIDANCE_PART_SUBPLOT, //$NON-NLS-1$
				"Spätestens jetzt sollte die wichtigste "); //$NON-NLS-1$
		part.addLink("Neben-Storyline", //$NON-NLS-1$
				"handlung/#Plotline"); //$NON-NLS-1$
		part.addText(" eingeführt werden. Diese soll die Haupt-Storyline ergänzen, spiegeln, beeinflussen, thematisch variieren oder vertiefen. Sie kann die Handlung aus der Perspektive einer anderen Figur, etwa dem Antagonisten, erzählen."); //$NON-NLS-1$
	}

	private void addCommonStation6Female(GuidancePart part) {
		// Feminine antagonist block, same layout and field as the masculine one.
		part.addParagraph("Antagonist", PropertyIDs.GUIDANCE_PART_ANTAGONIST, //$NON-NLS-1$
				"Der Antagonist ist der Gegenspieler der Protagonistin, die Personifizierung ihres Konflikts, ihrer Hindernisse und Gefahren. Zusammen mit der Protagonistin bildet er meist die zentrale Figurenbeziehung der Geschichte.\n" //$NON-NLS-1$
				+"Der Antagonist sollte diejenige Figur sein, die sich am besten dazu eignet, die Protagonistin herauszufordern oder ihr Gegenwehr zu leisten. Er identifiziert die Schwächen der Protagonistin und legt sie offen. Er besitzt eine gewisse Macht über die Protagonistin, legt seinen Finger in deren Wunde und attackiert sie genau an ihrem empfindlichsten Punkt. Damit provoziert der Antagonist die Protagonistin dazu, alle ihre Stärken zu mobilisieren und treibt deren Einsatz in die Höhe. Wie die Protagonistin, so besitzt auch der Antagonist ein Want sowie ein Need. Das Want des Antagonisten ist mit dem Ziel der Protagonistin unvereinbar.\n" + //$NON-NLS-1$
				"In einem spezifischen Punkt ist der Antagonist der Protagonistin dagegen sehr ähnlich. Beispielsweise kann er selbst ein ehemaliger Held sein, der gefallen und aufgrund eines schlimmen Schicksals oder erlittenen Verlusts verbittert ist. Er spiegelt die Protagonistin also, indem er vor Augen führt, wie sich Potenziale in negative Energien umwandeln können. Gerade vor ihren Gemeinsamkeiten stechen ihre Unterschiede umso deutlicher hervor.\n" + //$NON-NLS-1$
				"Erst ein ebenbürtiger Antagonist, der seine Macht über die Protagonistin ausübt, zwingt die Protagonistin, über sich selbst hinauszuwachsen. Dabei muss ein Antagonist keineswegs ein Feind der Protagonistin im klassischen Sinn sein oder moralisch schlechter als diese handeln. Seine Motive müssen genauso nachvollziehbar sein. Vielleicht unterscheiden sich beide nur durch gegenseitig übersteigerte Ausprägungen oder Intoleranz bei bestimmten Werten. Der dramaturgische Gegenspieler der Protagonistin kann also genauso gut Lebenspartner, Liebesobjekt, Elternteil oder Kind sein."); //$NON-NLS-1$
		addDocumentPropertyTextField(part,
				"\n\nAntagonist: ", //$NON-NLS-1$
				PropertyIDs.GUIDANCE_FIELD_ANTAGONIST);
		part.addParagraph("Kollision", PropertyIDs.GUIDANCE_PART_COLLISION, //$NON-NLS-1$
				"Neben ihrem Konflikt brauchen die Kontrahenten ein gemeinsames Interesse. Erst dadurch kann ein Konflikt dramaturgisch so verdichtet werden, dass er sich in Handlung übersetzen lässt, so dass die Konfliktparteien wirklich aneinander geraten. Nicht selten konkurrieren sie daher um das gleiche Want: Protagonistin und Antagonist(en) wollen beide den Schatz, doch der ist gerade dabei, im Meer zu versinken... Beide wollen den gleichen Liebespartner, doch dieser flirtet gerade mit jemand Drittem... Ihre doppelten Motivationen machen Protagonistin und Antagonist(en) voneinander abhängig oder zwingen sie, sich miteinander auseinanderzusetzen, da sie sich nicht aus dem Weg gehen können.\n" //$NON-NLS-1$
				+"Alternativ zu einem gemeinsamen Interesse kann eine Geschichte auch so angelegt sein, dass sich die beiden Konfliktparteien nicht aus dem Weg gehen können. Der 'Kleber', der die Figuren gegen ihren Willen zusammenhält, kann z.B. der Zwang sein, als Familie zusammenzuleben, als Kollegen zusammenzuarbeiten, als Nachbarn nebeneinander zu wohnen oder als Gefangene in der gleichen Zelle eingesperrt zu sein.\n" //$NON-NLS-1$
				+"Eine Kollision ist damit nur noch eine Frage der Zeit. Um den Konflikt möglichst ausgeglichen zu gestalten, sollten beide Gegenkräfte – das Trennende und das Verbindende – ein Gleichgewicht bilden."); //$NON-NLS-1$
		part.addParagraph("Neben-Storyline", PropertyIDs.GUIDANCE_PART_SUBPLOT, //$NON-NLS-1$
				"Spätestens jetzt sollte die wichtigste "); //$NON-NLS-1$
		part.addLink("Neben-Storyline", //$NON-NLS-1$
				"handlung/#Plotline"); //$NON-NLS-1$
		part.addText(" eingeführt werden. Diese soll die Haupt-Storyline ergänzen, spiegeln, beeinflussen, thematisch variieren oder vertiefen. Sie kann die Handlung aus der Perspektive einer anderen Figur, etwa dem Antagonisten, erzählen."); //$NON-NLS-1$
	}

	private void addStation7Heading(GuidancePart part, int storyTypeMask) {
		// Station 7 heading at index 6. Example: five acts give "Akt 3" on FIVE_ACTS_OUTLINE.
		// Seven or eight sequences give "Sequenz 4". Nine sections give "X 5", ten "X 6", eleven
		// or twelve "X 7". Two, three, four and six sections add nothing.
		part.addStationInteraction("Diesen Abschnitt", 5); //$NON-NLS-1$
		String unitName = getStructureUnitName(storyTypeMask);
		// the structure unit number of this station depends on the story structure bits
		if ((storyTypeMask&kFiveStations)!=0) {
			addStructureHeading(part, -1, unitName + " 3", 6, PropertyIDs.FIVE_ACTS_OUTLINE); //$NON-NLS-1$
		}
		else if ((storyTypeMask&(kSevenStations | kEightStations))!=0) {
			addStructureHeading(part, -1, unitName + " 4", 6, PropertyIDs.OUTLINE); //$NON-NLS-1$
		}
		else if ((storyTypeMask&kNineStations)!=0) {
			addStructureHeading(part, -1, unitName + " 5", 6, PropertyIDs.OUTLINE); //$NON-NLS-1$
		}
		else if ((storyTypeMask&kTenStations)!=0) {
			addStructureHeading(part, -1, unitName + " 6", 6, PropertyIDs.OUTLINE); //$NON-NLS-1$
		}
		else if ((storyTypeMask&kElevenStations)!=0) {
			addStructureHeading(part, -1, unitName + " 7", 6, PropertyIDs.OUTLINE); //$NON-NLS-1$
		}
		else if ((storyTypeMask&kTwelveStations)!=0) {
			addStructureHeading(part, -1, unitName + " 7", 6, PropertyIDs.OUTLINE); //$NON-NLS-1$
		}
	}

	private void addMidPointChoiceNegative(GuidancePart part, GuidancePart.Option[] nextAlternatives) {
		// Midpoint checkbox plus the sentence "Der Midpoint ist … für die Hauptfigur." The caller
		// supplies the options, so each station 7 builder can give them its own stored values and
		// follow-ups. They are added in array order.
		part.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, //$NON-NLS-1$
				"Der Midpoint kann eine Wendung der Storyline darstellen. Er kann aber auch nur eine Zäsur sein, bevor sich die Situation für die Hauptfigur weiter verschlechtert."); //$NON-NLS-1$
		part.endParagraph();
		part.addText("\n\nDer <b>Midpoint</b> ist "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
		for (GuidancePart.Option nextAlternative : nextAlternatives) {
			part.addOption(nextAlternative);
		}
		part.addText(" für die Hauptfigur. "); //$NON-NLS-1$
	}

	private void addMidPointChoicePositive(GuidancePart part, GuidancePart.Option[] nextAlternatives) {
		// Positive counterpart; only the checkbox text differs.
		part.addCheckboxParagraph("Midpoint", PropertyIDs.GUIDANCE_PART_MIDPOINT, //$NON-NLS-1$
				"Der Midpoint kann eine Wendung der Storyline darstellen. Er kann aber auch nur eine Zäsur sein, bevor sich der Höhenflug der Hauptfigur fortsetzt."); //$NON-NLS-1$
		part.endParagraph();
		part.addText("\n\nDer <b>Midpoint</b> ist "); //$NON-NLS-1$
		part.insertChoice(PropertyIDs.MID_POINT_DIRECTION);
		for (GuidancePart.Option nextAlternative : nextAlternatives) {
			part.addOption(nextAlternative);
		}
		part.addText(" für die Hauptfigur. "); //$NON-NLS-1$
	}

	private GuidancePart createStation7NegativeMale(int storyTypeMask) {
		// Negative station 7, constructed with 6: escalating setbacks, the calm before the storm
		// and the midpoint choice.
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);
		addStation7Heading(part, storyTypeMask);
		part.addParagraph("Eigendynamik", PropertyIDs.GUIDANCE_PART_DYNAMIC_EVOLVES, //$NON-NLS-1$
				"Die Rückschläge, Hiobsbotschaften und Fehlversuche häufen sich. Das Tempo zieht an. Der Preis im Fall eines Misserfolgs erhöht sich. Der Protagonist muss seine Bemühungen, sein Risiko und seinen Einsatz weiter steigern. Doch auch wenn er einen Schritt nach vorne macht, so fällt er dafür zwei Schritte zurück. Hindernisse und Hürden nehmen zu, Schwierigkeiten steigern sich, Konfrontationen, Zwischenfälle und Widerstände verstärken sich.\n" //$NON-NLS-1$
				+"Die Situation spitzt sich zu, schaukelt sich hoch. Die negativen Ereignisse beschleunigen sich gegenseitig und gewinnen eine Eigendynamik. Insgesamt geht die Handlung nun eindeutig bergab.\n" + //$NON-NLS-1$
				"Der Protagonist ist gezwungen, schnell zu reagieren, sich etwas Neues einfallen zu lassen. Er plant einen Verzweiflungsschlag als letzten Ausweg."); //$NON-NLS-1$
		part.addParagraph("Ruhe vor dem Sturm", PropertyIDs.GUIDANCE_PART_BONFIRE, //$NON-NLS-1$
				"Doch zuvor ist Zeit für eine Pause. Der Protagonist sucht die Gelegenheit, einmal Atem zu holen, sich vorzubereiten und neu zu formieren. Nun ist Raum für die " //$NON-NLS-1$
				);
		part.addLink("thematische Ebene", "narrative-kategorien/#Thema"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" der Geschichte, denn der Hauptplot ruht. Sinnbildlich gesprochen versammeln sich die Figuren vor einem "); //$NON-NLS-1$
		part.addLink("Lagerfeuer", //$NON-NLS-1$
				"archetypen-und-mythologische-elemente/#Lagerfeuer"); //$NON-NLS-1$
		part.addText(" oder feiern ein gemeinsames Fest. Hier kann der Protagonist seine Wunden lecken und seine Lage überdenken. In stillen, zärtlichen, sinnlichen oder philosophischen Momenten kann bereits sein Need angedeutet werden. Sein charakterlicher Wandel wird eingeleitet, seine emotionale Bindung verlagert sich insgeheim. Wir hören das Herz der Geschichte schlagen.\n"); //$NON-NLS-1$
		addMidPointChoiceNegative(part,
				new GuidancePart.Option[] {
					new GuidancePart.Option("der vorläufige Tiefpunkt") { //$NON-NLS-1$
	
					// This option overrides no getOptionValue, so it uses whatever value
					// GuidancePart.Option gives by default. It leads to the upward turn.
					@Override
					public GuidancePart createNextPart() {
						return createStation7NegativeToPositiveMale(storyTypeMask);
					}
		
					},
					new GuidancePart.Option("kein Wendepunkt") { //$NON-NLS-1$

						@Override
						public GuidancePart createNextPart() {
							return createStation7NegativeContinuedMale(storyTypeMask);
						}

						@Override
						public int getOptionValue(OptionPropertyInfo info, int selection) {
							// Stores 2 for "kein Wendepunkt". isOptionValue below also accepts 1,
							// which is the value the positive builders store for their high point.
							return 2;
						}
						
						// stored values 1 and 2 both select this option
						@Override
						public boolean isOptionValue(int value, OptionPropertyInfo info, int selection) {
							return value == 1 || value == 2;
						}
						
					},
					new GuidancePart.Option("nicht vorhanden") { //$NON-NLS-1$

						@Override
						public GuidancePart createNextPart() {
							// continue with the flag for a missing midpoint
							return createStation7NegativeContinuedMale(storyTypeMask | kNoMidpoint);
						}

						@Override
						public int getOptionValue(OptionPropertyInfo info, int selection) {
							// Stores 3. The follow-up adds kNoMidpoint, so the continued builder
							// leaves out the Midpoint outline entry and its sentence.
							return 3;
						}
						
					}
				});
		return part;
	}

	// Station 7
	private GuidancePart createStation7PositiveMale(int mask) {
		// Positive station 7 for a masculine figure: rising action, a pause, and the midpoint
		// choice with stored values 1 for the high point, 2 for no turn and 3 for none.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, mask);

		// WENN Handlung weiter positiv verlaeuft
		guidancePart.addParagraph("Eigendynamik", PropertyIDs.GUIDANCE_PART_DYNAMIC_EVOLVES, "Die Handlung geht bergauf. Der Protagonist schreitet voran, Erfolg reiht sich an Erfolg, alles l\u00E4uft nach Plan. Das Tempo zieht an. Der in Aussicht gestellte Lohn wird sogar noch erh\u00F6ht. Die positiven Ereignisse beschleunigen sich gegenseitig und gewinnen eine Eigendynamik.");
		guidancePart.addParagraph("Ruhe vor dem Sturm", PropertyIDs.GUIDANCE_PART_BONFIRE, "Doch inmitten seines Aufstiegs ist Zeit f\u00FCr eine Pause. Der Protagonist sucht die Gelegenheit, einmal Atem zu holen, sich vorzubereiten. Nun ist Raum f\u00FCr die ");
		guidancePart.addLink("thematische Ebene", "narrative-kategorien/#Thema");
		guidancePart.addText(" der Geschichte, denn der Hauptplot ruht. Sinnbildlich gesprochen versammeln sich die Figuren vor einem ");
		guidancePart.addLink("Lagerfeuer", "archetypen-und-mythologische-elemente/#Lagerfeuer");
		guidancePart.addText(" oder feiern ein gemeinsames Fest. Hier kann sich der Protagonist feiern lassen oder seine Lorbeeren genie\u00DFen. In stillen, z\u00E4rtlichen, sinnlichen oder philosophischen Momenten kann bereits sein Need angedeutet werden. Sein charakterlicher Wandel wird eingeleitet, seine emotionale Bindung verlagert sich insgeheim. Wir h\u00F6ren das Herz der Geschichte schlagen.\n");

		// Bewegter Wendepunkt bei ein positiven Verlauf
		// 0x2000000 markiert einen nicht vorhandenen Midpoint
		addMidPointChoicePositive(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("der vorl\u00E4ufige H\u00F6hepunkt") {
					@Override
					public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
						// The high point stores 1, the value the negative builders' "kein
						// Wendepunkt" also accepts.
						return 1;
					}

					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveToNegativeMale(mask);
					}
				},
				new GuidancePart.Option("kein Wendepunkt") {
					@Override
					public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo option, int selectionIndex) {
						// Accepts 0 as well as its own 2, so a stored 0 counts as "kein
						// Wendepunkt" in the positive branch. The negative branch accepts 1
						// instead.
						return value == 0 || value == 2;
					}

					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedMale(mask);
					}
				},
				new GuidancePart.Option("nicht vorhanden") {
					@Override
					public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
						// Stores 3 and passes kNoMidpoint to the positive continued builder.
						return 3;
					}
					
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedMale(mask | kNoMidpoint);
					}
				}});

		return guidancePart;
	}

	private GuidancePart createStation7NegativeFemale(int mask) {
		// Feminine negative station 7, with the same option values as the masculine one.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, mask);

		// WENN Handlung weiter negativ verlaeuft
		guidancePart.addParagraph("Eigendynamik", PropertyIDs.GUIDANCE_PART_DYNAMIC_EVOLVES, "Die R\u00FCckschl\u00E4ge, Hiobsbotschaften und Fehlversuche h\u00E4ufen sich. Das Tempo zieht an. Der Preis im Fall eines Misserfolgs erh\u00F6ht sich. Die Protagonistin muss ihre Bem\u00FChungen, ihr Risiko und ihren Einsatz weiter steigern. Doch auch wenn sie einen Schritt nach vorne macht, so f\u00E4llt sie daf\u00FCr zwei Schritte zur\u00FCck. Hindernisse und H\u00FCrden nehmen zu, Schwierigkeiten steigern sich, Konfrontationen, Zwischenf\u00E4lle und Widerst\u00E4nde verst\u00E4rken sich.\n" +
				"Die Situation spitzt sich zu, schaukelt sich hoch. Die negativen Ereignisse beschleunigen sich gegenseitig und gewinnen eine Eigendynamik. Insgesamt geht die Handlung nun eindeutig bergab.\n" +
				"Die Protagonistin ist gezwungen, schnell zu reagieren, sich etwas Neues einfallen zu lassen. Sie plant einen Verzweiflungsschlag als letzten Ausweg.");
		guidancePart.addParagraph("Ruhe vor dem Sturm", PropertyIDs.GUIDANCE_PART_BONFIRE, "Doch zuvor ist Zeit f\u00FCr eine Pause. Die Protagonistin sucht die Gelegenheit, einmal Atem zu holen, sich vorzubereiten und neu zu formieren. Nun ist Raum f\u00FCr die ");
		guidancePart.addLink("thematische Ebene", "narrative-kategorien/#Thema");
		guidancePart.addText(" der Geschichte, denn der Hauptplot ruht. Sinnbildlich gesprochen versammeln sich die Figuren vor einem ");
		guidancePart.addLink("Lagerfeuer", "archetypen-und-mythologische-elemente/#Lagerfeuer");
		guidancePart.addText(" oder feiern ein gemeinsames Fest. Hier kann die Protagonistin ihre Wunden lecken und ihre Lage \u00FCberdenken. In stillen, z\u00E4rtlichen, sinnlichen oder philosophischen Momenten kann bereits ihr Need angedeutet werden. Ihr charakterlicher Wandel wird eingeleitet, ihre emotionale Bindung verlagert sich insgeheim. Wir h\u00F6ren das Herz der Geschichte schlagen.\n");

		// Bewegter Wendepunkt
		addMidPointChoiceNegative(guidancePart, new GuidancePart.Option[] { new GuidancePart.Option("der vorl\u00E4ufige Tiefpunkt") {
			@Override
			public GuidancePart createNextPart() {
				return createStation7NegativeToPositiveFemale(mask);
			}
		}, new GuidancePart.Option("kein Wendepunkt") {
			@Override
			public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
				return 2;
			}

			@Override
			public boolean isOptionValue(int value, OptionPropertyInfo option, int selectionIndex) {
				// Same matching as the masculine negative builder: 1 or 2.
				return value == 1 || value == 2;
			}

			@Override
			public GuidancePart createNextPart() {
				return createStation7NegativeContinuedFemale(mask);
			}
		}, new GuidancePart.Option("nicht vorhanden") {
			@Override
			public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
				return 3;
			}

			@Override
			public GuidancePart createNextPart() {
				return createStation7NegativeContinuedFemale(mask | kNoMidpoint);
			}
		} });

		return guidancePart;
	}

	private GuidancePart createStation7PositiveFemale(int mask) {
		// Feminine positive station 7, with values 1, 2 and 3.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, mask);

		// WENN Handlung weiter positiv verlaeuft
		guidancePart.addParagraph("Eigendynamik", PropertyIDs.GUIDANCE_PART_DYNAMIC_EVOLVES, "Die Handlung geht bergauf. Die Protagonistin schreitet voran, Erfolg reiht sich an Erfolg, alles l\u00E4uft nach Plan. Das Tempo zieht an. Der in Aussicht gestellte Lohn wird sogar noch erh\u00F6ht. Die positiven Ereignisse beschleunigen sich gegenseitig und gewinnen eine Eigendynamik.");
		guidancePart.addParagraph("Ruhe vor dem Sturm", PropertyIDs.GUIDANCE_PART_BONFIRE, "Doch inmitten ihres Aufstiegs ist Zeit f\u00FCr eine Pause. Die Protagonistin sucht die Gelegenheit, einmal Atem zu holen, sich vorzubereiten. Nun ist Raum f\u00FCr die ");
		guidancePart.addLink("thematische Ebene", "narrative-kategorien/#Thema");
		guidancePart.addText(" der Geschichte, denn der Hauptplot ruht. Sinnbildlich gesprochen versammeln sich die Figuren vor einem ");
		guidancePart.addLink("Lagerfeuer", "archetypen-und-mythologische-elemente/#Lagerfeuer");
		guidancePart.addText(" oder feiern ein gemeinsames Fest. Hier kann sich die Protagonistin feiern lassen oder ihre Lorbeeren genie\u00DFen. In stillen, z\u00E4rtlichen, sinnlichen oder philosophischen Momenten kann bereits ihr Need angedeutet werden. Ihr charakterlicher Wandel wird eingeleitet, ihre emotionale Bindung verlagert sich insgeheim. Wir h\u00F6ren das Herz der Geschichte schlagen.\n");

		// Bewegter Wendepunkt bei ein positiven Verlauf
		addMidPointChoicePositive(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("der vorl\u00E4ufige H\u00F6hepunkt") {
					@Override
					public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
						return 1;
					}

					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveToNegativeFemale(mask);
					}
				},
				new GuidancePart.Option("kein Wendepunkt") {
					@Override
					public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
						return 2;
					}

					@Override
					public boolean isOptionValue(int value, OptionPropertyInfo option, int selectionIndex) {
						// 0 or 2, as in the masculine positive builder.
						return value == 0 || value == 2;
					}

					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedFemale(mask);
					}
				},
				new GuidancePart.Option("nicht vorhanden") {
					@Override
					public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
						return 3;
					}
					
					@Override
					public GuidancePart createNextPart() {
						return createStation7PositiveContinuedFemale(mask | kNoMidpoint);
					}
				}});

		return guidancePart;
	}

	// Midpoint
	private GuidancePart createStation7NegativeToPositiveMale(int mask) {
		// Midpoint as a low point turning upward: outline entry 3 "Midpoint", a sentence and the
		// overcoming paragraph, then station 8 NegativeToPositive.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nEr leitet eine Kehrtwende ins <b>Positive</b> f\u00FCr den Protagonisten ein.");

		guidancePart.addParagraph("\u00DCberwindung des ersten Tiefpunkts", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT, "Auch der letzte Versuch fruchtete nicht. Der Protagonist steht jetzt kurz vor dem Aus. Er ist so gut wie am Ende, geschlagen, erledigt. Er wei\u00DF nicht mehr weiter, sein Ziel scheint unerreichbar, die Lage aussichtslos. "
				+ "Er hat die Hoffnung verloren und befindet sich am ersten Tiefpunkt der Storyline.\n"
				+ "Aber in diesem Moment meldet sich die Geschichte unverhofft zur\u00FCck. Etwas passiert, das den Protagonisten seinen Glauben wiederfinden l\u00E4sst: Er kommt seinem schon fast aufgegebenen Ziel wieder n\u00E4her. "
				+ "Ein positiver Ausgang ist doch noch m\u00F6glich!");

		guidancePart.setNextPart(createStation8NegativeToPositiveMale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7PositiveContinuedMale(int mask) {
		// No turn after a rising stretch. The outline entry and sentence are added only while
		// kNoMidpoint is clear. The warning checkbox always appears, then station 8
		// PositiveContinued follows.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((mask & kNoMidpoint) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nDanach geht es f\u00FCr den Protagonisten genauso positiv weiter wie zuvor.");
		}

		guidancePart.addCheckboxParagraph("Kontinuerlich positiver Verlauf", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, "Verl\u00E4uft die Handlung weiterhin positiv, besteht die Gefahr, dass der Konflikt, der Antagonist oder die Hindernisse als zu schwach erscheinen, " +
				"weil dem Protagonisten der weitere Aufstieg zu leicht gemacht wird.");

		guidancePart.setNextPart(createStation8PositiveContinuedMale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7NegativeContinuedMale(int mask) {
		// Downward continuation with the same kNoMidpoint rule: a new-failure paragraph, then
		// station 8 NegativeContinued.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((mask & kNoMidpoint) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nDanach zieht der Negativstrudel den Protagonisten noch weiter nach unten.");
		}

		guidancePart.addParagraph("Neuer Fehlschlag", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT, "Der Plan des Protagonisten geht schief \u2013 wie auch seine bisherigen Versuche fehlgeschlagen sind. Vielleicht tappt er sogar in seine eigene, selbst gestellte Falle. " +
				"Oder seine Fehler resultieren daraus, dass er etwas Wichtiges nicht wei\u00DF. Das Schiff sinkt weiter, der Albtraum setzt sich fort. Er muss mit steigender Verzweiflung dagegen ank\u00E4mpfen.");

		guidancePart.setNextPart(createStation8NegativeContinuedMale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7PositiveToNegativeMale(int mask) {
		// High point turning downward: outline entry 3, the overstepping paragraph, then station 8
		// PositiveToNegative.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nEr leitet eine Kehrtwende ins <b>Negative</b> f\u00FCr den Protagonisten ein.");

		guidancePart.addParagraph("\u00DCberschreiten des ersten H\u00F6hepunkts", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT, "Der Protagonist steht kurz vor seinem Ziel: Er befindet sich am ersten H\u00F6hepunkt der Storyline.\n"
				+ "Aber in diesem Moment meldet sich die Geschichte mit aller Wucht zur\u00FCck. Der Protagonist wird durch ein Ereignis oder eine Information aus der Bahn geworfen. " +
				"Oder er macht einen (Leichtsinns-)Fehler, da er m\u00F6glicherweise etwas Wichtiges nicht wusste. Er kommt au\u00DFer Tritt und sein Ziel r\u00FCckt wieder in weite Ferne.");

		guidancePart.setNextPart(createStation8PositiveToNegativeMale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7NegativeToPositiveFemale(int mask) {
		// Feminine upward turn at the midpoint, followed by the feminine station 8
		// NegativeToPositive.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nEr leitet eine Kehrtwende ins <b>Positive</b> f\u00FCr die Protagonistin ein.");

		guidancePart.addParagraph("\u00DCberwindung des ersten Tiefpunkts", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT, "Auch der letzte Versuch fruchtete nicht. Die Protagonistin steht jetzt kurz vor dem Aus. Sie ist so gut wie am Ende, geschlagen, erledigt. Sie wei\u00DF nicht mehr weiter, ihr Ziel scheint unerreichbar, die Lage aussichtslos. "
				+ "Sie hat die Hoffnung verloren und befindet sich am ersten Tiefpunkt der Storyline.\n"
				+ "Aber in diesem Moment meldet sich die Geschichte unverhofft zur\u00FCck. Etwas passiert, das der Protagonistin ihren Glauben wiederfinden l\u00E4sst: Sie kommt ihrem schon fast aufgegebenen Ziel wieder n\u00E4her. "
				+ "Ein positiver Ausgang ist doch noch m\u00F6glich!");

		guidancePart.setNextPart(createStation8NegativeToPositiveFemale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7PositiveContinuedFemale(int mask) {
		// Feminine continued rise, with the same kNoMidpoint rule and warning as the masculine
		// one.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((mask & kNoMidpoint) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nDanach geht es f\u00FCr die Protagonistin genauso positiv weiter wie zuvor.");
		}

		guidancePart.addCheckboxParagraph("Kontinuerlich positiver Verlauf", PropertyIDs.GUIDANCE_PART_POSITIVE_CONT_WARNING, "Verl\u00E4uft die Handlung weiterhin positiv, besteht die Gefahr, dass der Konflikt, der Antagonist oder die Hindernisse als zu schwach erscheinen, " +
				"weil der Protagonistin der weitere Aufstieg zu leicht gemacht wird.");

		guidancePart.setNextPart(createStation8PositiveContinuedFemale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7NegativeContinuedFemale(int mask) {
		// Feminine continued fall, leading to the feminine station 8 NegativeContinued.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((mask & kNoMidpoint) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nDanach zieht der Negativstrudel die Protagonistin noch weiter nach unten.");
		}

		guidancePart.addParagraph("Neuer Fehlschlag", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT, "Der Plan der Protagonistin geht schief \u2013 wie auch ihre bisherigen Versuche fehlgeschlagen sind. Vielleicht tappt sie sogar in ihre eigene, selbst gestellte Falle. " +
				"Oder ihre Fehler resultieren daraus, dass sie etwas Wichtiges nicht wei\u00DF. Das Schiff sinkt weiter, der Albtraum setzt sich fort. Sie muss mit steigender Verzweiflung dagegen ank\u00E4mpfen.");

		guidancePart.setNextPart(createStation8NegativeContinuedFemale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7PositiveToNegativeFemale(int mask) {
		// Feminine downward turn, leading to the feminine station 8 PositiveToNegative.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nEr leitet eine Kehrtwende ins <b>Negative</b> f\u00FCr die Protagonistin ein.");

		guidancePart.addParagraph("\u00DCberschreiten des ersten H\u00F6hepunkts", PropertyIDs.GUIDANCE_PART_AFTER_MIDPOINT, "Die Protagonistin steht kurz vor ihrem Ziel: Sie befindet sich am ersten H\u00F6hepunkt der Storyline.\n"
				+ "Aber in diesem Moment meldet sich die Geschichte mit aller Wucht zur\u00FCck. Die Protagonistin wird durch ein Ereignis oder eine Information aus der Bahn geworfen. " +
				"Oder sie macht einen (Leichtsinns-)Fehler, da sie m\u00F6glicherweise etwas Wichtiges nicht wusste. Sie kommt au\u00DFer Tritt und ihr Ziel r\u00FCckt wieder in weite Ferne.");

		guidancePart.setNextPart(createStation8PositiveToNegativeFemale(mask));

		return guidancePart;
	}

	private void addStation8Heading(GuidancePart guidancePart, int mask) {
		// Station 8 heading at index 7. Example: two acts give "Akt 2" on TWO_ACTS_OUTLINE, four
		// acts "Akt 3". Six sections give "X 4". Seven give "X 5" on THREE_ACTS_OUTLINE, eight "X
		// 5" on OUTLINE. Nine give "X 6", ten "X 7", eleven or twelve "X 8". Three and five
		// sections have no case here.
		guidancePart.addStationInteraction("Diesen Abschnitt", 6);

		String structureName = getStructureUnitName(mask);
		if ((mask & kTwoStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 2", 7, PropertyIDs.TWO_ACTS_OUTLINE);
		} else if ((mask & kFourStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 3", 7, PropertyIDs.THREE_ACTS_OUTLINE);
		} else if ((mask & kSixStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 4", 7, PropertyIDs.THREE_ACTS_OUTLINE);
		} else if ((mask & kSevenStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 5", 7, PropertyIDs.THREE_ACTS_OUTLINE);
		} else if ((mask & kEightStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 5", 7, PropertyIDs.OUTLINE);
		} else if ((mask & kNineStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 6", 7, PropertyIDs.OUTLINE);
		} else if ((mask & kTenStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 7", 7, PropertyIDs.OUTLINE);
		} else if ((mask & kElevenStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 8", 7, PropertyIDs.OUTLINE);
		} else if ((mask & kTwelveStations) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 8", 7, PropertyIDs.OUTLINE);
		}
	}

	// WENN negative Storyline endet (Rueckkehr ins Positive)
	private GuidancePart createStation8NegativeToPositiveMale(int mask) {
		// After the upward midpoint: first-insight paragraph and knowledge field, then station 9
		// PositiveToNegative. The figure is now climbing, so the hardest test is framed as a high
		// point.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 7);

		addStation8Heading(guidancePart, mask);

		guidancePart.addParagraph("Erste Erkenntnis", PropertyIDs.GUIDANCE_PART_HOLDING_STILL, "Die \u00FCberraschende Wendung hat dem Protagonisten die Augen ge\u00F6ffnet. Ihm wird ein wichtiger Zusammenhang oder Aspekt bewusst. "
				+ "Er h\u00E4lt einen Moment inne. Er bewertet das, was bisher geschah, neu. Vielleicht wird er von seinen ");
		guidancePart.addLink("Verb\u00FCndeten", "figuren/#Verb\u00FCndeter");
		guidancePart.addText(" dazu ermutigt. Er beginnt, seine Motivation zu hinterfragen, seinen Plan zu \u00FCberarbeiten, seinen Weg zu \u00E4ndern oder sein Ziel zu modifizieren. Er sieht auch sich nun mit etwas anderen Augen, kann sich eine Schw\u00E4che oder die Realit\u00E4t eingestehen.\n"
				+ "Er hat eine Eingebung, Vision, einen L\u00F6sungsansatz: Er sch\u00F6pft neue Hoffnung, beschlie\u00DFt, den Kampf wieder aufzunehmen.\n"
				+ "Doch ab jetzt ist ein neues Feuer in ihm entfacht. Er ist befl\u00FCgelt und euphorisiert. "
				+ "Sein Ziel wird zu seinem Schicksal und seiner Obsession. Nun wird er alles daf\u00FCr tun, sein Want zu erreichen und mit voller Kraft angreifen. Er macht sich auf, zum empfindlichsten Kern vorzudringen. "
				+ "Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die H\u00F6hle des L\u00F6wen.");

		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

		guidancePart.setNextPart(createStation9PositiveToNegativeMale(mask));

		return guidancePart;
	}

	// WENN positive Storyline weiterlaeuft
	private GuidancePart createStation8PositiveContinuedMale(int mask) {
		// Still rising: a short paragraph, then station 9 PositiveToNegative as in the upward-turn
		// case. The station 9 variant depends only on whether the story is climbing or falling
		// after station 8.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 7);

		addStation8Heading(guidancePart, mask);

		guidancePart.addParagraph("Weiter auf Zielkurs", PropertyIDs.GUIDANCE_PART_CONTINUE_TO_SUCCESS, "Der Protagonist l\u00E4sst sich nicht von der Siegerstra\u00DFe abdr\u00E4ngen. Seine Gl\u00FCcksstr\u00E4hne h\u00E4lt weiter an.");

		guidancePart.setNextPart(createStation9PositiveToNegativeMale(mask));

		return guidancePart;
	}

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a male protagonist, for a positive thematic value that changes to negative.
	 */
	private GuidancePart createStation8PositiveToNegativeMale(int structureLength) {
		// After the downward midpoint: first insight and the knowledge field, then station 9
		// NegativeToPositive, which frames the hardest test as a low point.
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", PropertyIDs.GUIDANCE_PART_HOLDING_STILL, "Der Protagonist ist bestürzt, erschüttert, irritiert, verstört. Die plötzliche Wendung hat ihm schmerzlich die Augen geöffnet. Er hält einen Moment inne. Ihm wird ein wichtiger Zusammenhang oder Aspekt bewusst. Das was bisher geschah, muss neu bewertet werden. Vielleicht wird er von seinen ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu genötigt. Er muss seine Motivation hinterfragen, seinen Plan überarbeiten, seinen Weg ändern oder sein Ziel modifizieren.\nDer Protagonist sieht auch sich nun mit etwas anderen Augen, muss sich eine Schwäche oder die Realität eingestehen. Er hat eine Eingebung, Vision, eine erste Erkenntnis: Alles ist doch viel schwieriger als jemals geahnt! Er muss ein anderer werden, um sich in der neuen Situation behaupten zu können.\nErst jetzt ist er innerlich bereit, sich zu ändern. Seinen Plan oder sein Ziel passt er seiner neuen Haltung an. Dazu muss er zum empfindlichsten Kern vordringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

		guidancePart.setNextPart(createStation9NegativeToPositiveMale(structureLength));
		return guidancePart;
	} // createStation8PositiveToNegativeMale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a male protagonist, for a negative thematic value that remains negative.
	 */
	private GuidancePart createStation8NegativeContinuedMale(int structureLength) {
		// Still falling: insight paragraph and field, then station 9 NegativeToPositive as in the
		// downward-turn case.
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", PropertyIDs.GUIDANCE_PART_HOLDING_STILL, "Der Protagonist hält einen Moment inne. Verzweifelt reflektiert er das bisher Geschehene. Vielleicht wird er von seinen ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu genötigt. Er muss sich eine Schwäche oder die Realität eingestehen und beginnt, sich mit anderen Augen zu sehen. Er hat eine Eingebung, Vision, eine erste Erkenntnis: Er muss ein anderer werden, um sich in der neuen Situation behaupten zu können. Alles ist noch viel schwieriger als jemals geahnt.\nDoch jetzt ist er innerlich bereit, sich zu ändern. Seinen Plan oder sein Ziel passt er seiner neuen Haltung an. Dazu muss er zum empfindlichsten Kern vordringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

		guidancePart.setNextPart(createStation9NegativeToPositiveMale(structureLength));
		return guidancePart;
	} // createStation8NegativeContinuedMale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a female protagonist, for a negative thematic value that changes to positive.
	 */
	private GuidancePart createStation8NegativeToPositiveFemale(int structureLength) {
		// Feminine insight after the upward turn, leading to the feminine high-point test.
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", PropertyIDs.GUIDANCE_PART_HOLDING_STILL, "Die überraschende Wendung hat der Protagonistin die Augen geöffnet. Sie hält einen Moment inne. Ihr wird ein wichtiger Zusammenhang oder Aspekt bewusst. Sie bewertet das, was bisher geschah, neu. Vielleicht wird sie von ihren ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu ermutigt. Sie beginnt, ihre Motivation zu hinterfragen, ihren Plan zu überarbeiten, ihren Weg zu ändern oder ihr Ziel zu modifizieren. Sie sieht auch sich nun mit etwas anderen Augen, kann sich eine Schwäche oder die Realität eingestehen.\nSie hat eine Eingebung, Vision, einen Lösungsansatz: Sie schöpft neue Hoffnung, beschließt, den Kampf wieder aufzunehmen.\nDoch ab jetzt ist ein neues Feuer in ihr entfacht. Sie ist beflügelt und euphorisiert. Ihr Ziel wird zu ihrem Schicksal und ihrer Obsession. Nun wird sie alles dafür tun, ihr Want zu erreichen und mit voller Kraft angreifen. Sie macht sich auf, zum empfindlichsten Kern vorzudringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

		guidancePart.setNextPart(createStation9PositiveToNegativeFemale(structureLength));
		return guidancePart;
	} // createStation8NegativeToPositiveFemale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a female protagonist, for a positive thematic value that remains positive.
	 */
	private GuidancePart createStation8PositiveContinuedFemale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Weiter auf Zielkurs", PropertyIDs.GUIDANCE_PART_CONTINUE_TO_SUCCESS, "Die Protagonistin lässt sich nicht von der Siegerstraße abdrängen. Ihre Glückssträhne hält weiter an.");

		// Feminine continued rise, also leading to the feminine high-point test.
		guidancePart.setNextPart(createStation9PositiveToNegativeFemale(structureLength));
		return guidancePart;
	} // createStation8PositiveContinuedFemale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a female protagonist, for a positive thematic value that changes to negative.
	 */
	private GuidancePart createStation8PositiveToNegativeFemale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", PropertyIDs.GUIDANCE_PART_HOLDING_STILL, "Die Protagonistin ist bestürzt, erschüttert, irritiert, verstört. Die plötzliche Wendung hat ihr schmerzlich die Augen geöffnet. Ihr wird ein wichtiger Zusammenhang oder Aspekt bewusst. Sie hält einen Moment inne. Das was bisher geschah, muss neu bewertet werden. Vielleicht wird sie von ihren ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu genötigt. Sie muss ihre Motivation hinterfragen, ihren Plan überarbeiten, ihren Weg ändern oder ihr Ziel modifizieren.\nDie Protagonistin sieht auch sich nun mit etwas anderen Augen, muss sich eine Schwäche oder die Realität eingestehen. Sie hat eine Eingebung, Vision, eine erste Erkenntnis: Alles ist doch viel schwieriger als jemals geahnt! Sie muss eine andere werden, um sich in der neuen Situation behaupten zu können.\nErst jetzt ist sie innerlich bereit, sich zu ändern. Ihren Plan oder ihr Ziel passt sie ihrer neuen Haltung an. Dazu muss sie zum empfindlichsten Kern vordringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

		// Feminine insight after the downward turn, leading to the feminine low-point test.
		guidancePart.setNextPart(createStation9NegativeToPositiveFemale(structureLength));
		return guidancePart;
	} // createStation8PositiveToNegativeFemale()

	/**
	 * Creates the first part of the guidance for the eighth station of the main plot for a female protagonist, for a negative thematic value that remains negative.
	 */
	private GuidancePart createStation8NegativeContinuedFemale(int structureLength) {
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 7);
		addStation8Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Erste Erkenntnis", PropertyIDs.GUIDANCE_PART_HOLDING_STILL, "Die Protagonistin hält einen Moment inne. Verzweifelt reflektiert sie das bisher Geschehene. Vielleicht wird sie von ihren ");
		guidancePart.addLink("Verbündeten", "figuren/#Verbündeter");
		guidancePart.addText(" dazu genötigt. Sie muss sich eine Schwäche oder die Realität eingestehen und beginnt, sich mit anderen Augen zu sehen. Sie hat eine Eingebung, Vision, eine erste Erkenntnis: Sie muss eine andere werden, um sich in der neuen Situation behaupten zu können. Alles ist noch viel schwieriger als jemals geahnt.\nDoch jetzt ist sie innerlich bereit, sich zu ändern. Ihren Plan oder ihr Ziel passt sie ihrer neuen Haltung an. Dazu muss sie zum empfindlichsten Kern vordringen. Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die Höhle des Löwen.");
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", PropertyIDs.GUIDANCE_FIELD_KNOWLEDGE);

		// Feminine continued fall, also leading to the feminine low-point test.
		guidancePart.setNextPart(createStation9NegativeToPositiveFemale(structureLength));
		return guidancePart;
	} // createStation8NegativeContinuedFemale()

	/**
	 * Adds the station interaction and the structure heading, which are independent of the thematic value, to the given guidance part of the ninth station.
	 */
	private void addStation9Heading(GuidancePart guidancePart, int structureLength) {
		String unitName;

		guidancePart.addStationInteraction("Diesen Abschnitt", 7);

		unitName = getStructureUnitName(structureLength);
		// Example: five acts give "Akt 4" on FIVE_ACTS_OUTLINE. Eight sections give "X 6", nine "X
		// 7", ten "X 8", eleven or twelve "X 9". Other layouts add nothing at station 9.
		if ((structureLength & kFiveStations) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 4", 8, PropertyIDs.FIVE_ACTS_OUTLINE);
		} else if ((structureLength & kEightStations) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 6", 8, PropertyIDs.OUTLINE);
		} else if ((structureLength & kNineStations) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 7", 8, PropertyIDs.OUTLINE);
		} else if ((structureLength & kTenStations) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 8", 8, PropertyIDs.OUTLINE);
		} else if ((structureLength & kElevenStations) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 9", 8, PropertyIDs.OUTLINE);
		} else if ((structureLength & kTwelveStations) != 0) {
			addStructureHeading(guidancePart, -1, unitName + " 9", 8, PropertyIDs.OUTLINE);
		}
	} // addStation9Heading()

	/**
	 * Adds a segment, which is common for every thematic value, used at the second plot point of the main plot.
	 */
	private void addCommonTurningPointTwo(GuidancePart guidancePart) {
		// Both turning point 2 choice helpers open with these paragraphs and with outline entry 5,
		// named with fPlotPointName.
		guidancePart.addParagraph("Storylines", PropertyIDs.GUIDANCE_PART_PLOTS, "Oft führen die einzelnen Storylines hier zusammen.\n");
		guidancePart.addCheckboxParagraph(fPlotPointName + " 2", PropertyIDs.GUIDANCE_PART_TURNING_POINT_2_CHECK, "Der " + fPlotPointName + " markiert das Ende der Hauptspannung. Er gibt die (vorläufige) Antwort auf die zentrale Frage und beendet damit den zweiten Akt.");
		addTurningPointOutline(guidancePart, 5, fPlotPointName + " 2");
	} // addCommonTurningPointTwo()

	/**
	 * Adds the field for the protagonist's new Want to the given guidance part.
	 */
	private void addNewWantField(GuidancePart guidancePart) {
		// Delegates to the superclass overload with an HTML-bold caption.
		addNewWantField(guidancePart, "Das <b>neue Want</b> der Hauptfigur ist:");
	} // addNewWantField()

	/**
	 * Adds a segment about the new Want of a male protagonist who now follows his Need.
	 */
	private void addCommonFollowsNeedMale(GuidancePart guidancePart) {
		guidancePart.addParagraph("Neues Want", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED, "Dem Protagonisten dämmert, dass sein Credo auf einer falschen Annahme beruht, dass er sein Ziel falsch definiert hat, dass er seine am tiefsten sitzende Überzeugung revidieren muss. Er richtet sich neu aus: Sein altes Want beginnt, an Bedeutung zu verlieren oder erweist sich sogar als Irrweg. Langsam formt sich ein neues Want in ihm, das seinem Need entspricht...");
		// The new-want field follows the paragraph directly. It is shown only on the "nun seinem
		// Need" path.
		addNewWantField(guidancePart);
	} // addCommonFollowsNeedMale()

	/**
	 * Adds a segment about the new Want of a female protagonist who now follows her Need.
	 */
	private void addCommonFollowsNeedFemale(GuidancePart guidancePart) {
		guidancePart.addParagraph("Neues Want", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED, "Der Protagonistin dämmert, dass ihr Credo auf einer falschen Annahme beruht, dass sie ihr Ziel falsch definiert hat, dass sie ihre am tiefsten sitzende Überzeugung revidieren muss. Sie richtet sich neu aus: Ihr altes Want beginnt, an Bedeutung zu verlieren oder erweist sich sogar als Irrweg. Langsam formt sich ein neues Want in ihr, das ihrem Need entspricht...");
		addNewWantField(guidancePart);
	} // addCommonFollowsNeedFemale()

	/**
	 * Adds guidance for the second plot point of the main plot for a negative thematic value.
	 * @param turningPart The part where the main plot turns after the second plot point.
	 * @param noTurningPart The part that is used if the plot doesn't turn after the second plot point.
	 */
	private void addTurningPointTwoChoiceNegative(GuidancePart guidancePart, final GuidancePart turningPart, final GuidancePart noTurningPart) {
		addCommonTurningPointTwo(guidancePart);
		// The two options return parts that the caller built before this call, so createNextPart
		// hands out the same instance every time rather than building a new one. In this negative
		// variant "einer Wendung" is listed first.
		guidancePart.addText("\n\n<b>" + fPlotPointName + " 2</b> ist ein neuer Tiefpunkt der Storyline. Er führt zu ");
		guidancePart.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
		guidancePart.addOption(new GuidancePart.Option("einer Wendung") {
			
			@Override
			public GuidancePart createNextPart() {
				return turningPart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("keiner Wendung") {
			
			@Override
			public GuidancePart createNextPart() {
				return noTurningPart;
			}
		});
		guidancePart.addText(" der Handlung.");
	} // addTurningPointTwoChoiceNegative()

	/**
	 * Adds guidance for the second plot point of the main plot for a positive thematic value.
	 * @param turningPart The part where the main plot turns after the second plot point.
	 * @param noTurningPart The part that is used if the plot doesn't turn after the second plot point.
	 */
	private void addTurningPointTwoChoicePositive(GuidancePart guidancePart, final GuidancePart turningPart, final GuidancePart noTurningPart) {
		addCommonTurningPointTwo(guidancePart);
		guidancePart.addText("\n\n<b>" + fPlotPointName + " 2</b> ist ein neuer Höhepunkt der Storyline. Er führt zu ");
		guidancePart.insertChoice(PropertyIDs.PLOT_POINT_TWO_DIRECTION);
		// Listed in the opposite order to the negative variant: "keiner Wendung" comes first here.
		guidancePart.addOption(new GuidancePart.Option("keiner Wendung") {
			
			@Override
			public GuidancePart createNextPart() {
				return noTurningPart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("einer Wendung") {
			
			@Override
			public GuidancePart createNextPart() {
				return turningPart;
			}
		});
		guidancePart.addText(" der Handlung.");
	} // addTurningPointTwoChoicePositive()

	/**
	 * Adds a choice whether a male protagonist follows his Want or his Need, for a negative thematic value that turns to positive.
	 */
	private void addFollowsWantNeedNegativeToPositiveMale(GuidancePart guidancePart, final int structureLength) {
		// Asks whether the figure follows want or need. Each option builds a fresh part with 8 on
		// every call and builds both station 10 parts eagerly for the turning point 2 choice.
		// Mapping: "einer Wendung" leads to station 10 Positive, "keiner Wendung" to station 10
		// Negative.
		guidancePart.endParagraph();
		guidancePart.addText("\n\nDer Protagonist folgt");
		guidancePart.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		guidancePart.addOption(new GuidancePart.Option("weiter seinem Want") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveMale(structureLength, false), createStation10NegativeMale(structureLength, false));
				return guidancePart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("nun seinem Need") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addCommonFollowsNeedMale(guidancePart);
				// Need branch: adds the new-want paragraph and ORs kFollowsNeed into both station
				// 10 parts. addIncapableWarnings later checks that bit.
				addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveMale(structureLength | kFollowsNeed, false), createStation10NegativeMale(structureLength | kFollowsNeed, false));
				return guidancePart;
			}
		});
		guidancePart.addText(" .");
	} // addFollowsWantNeedNegativeToPositiveMale()

	/**
	 * Adds a choice whether a male protagonist follows his Want or his Need, for a positive thematic value that turns to negative.
	 */
	private void addFollowsWantNeedPositiveToNegativeMale(GuidancePart guidancePart, final int structureLength) {
		// Positive-to-negative counterpart. Here "einer Wendung" leads to station 10 Negative and
		// "keiner Wendung" to station 10 Positive, because the story stands at a high point.
		guidancePart.endParagraph();
		guidancePart.addText("\n\nDer Protagonist folgt");
		guidancePart.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		guidancePart.addOption(new GuidancePart.Option("weiter seinem Want") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeMale(structureLength, false), createStation10PositiveMale(structureLength, false));
				return guidancePart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("nun seinem Need") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addCommonFollowsNeedMale(guidancePart);
				addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeMale(structureLength | kFollowsNeed, false), createStation10PositiveMale(structureLength | kFollowsNeed, false));
				return guidancePart;
			}
		});
		guidancePart.addText(" .");
	} // addFollowsWantNeedPositiveToNegativeMale()

	/**
	 * Adds a choice whether a female protagonist follows her Want or her Need, for a negative thematic value that turns to positive.
	 */
	private void addFollowsWantNeedNegativeToPositiveFemale(GuidancePart guidancePart, final int structureLength) {
		// Feminine want-or-need choice for the low point, with the same mapping as the masculine
		// one.
		guidancePart.endParagraph();
		guidancePart.addText("\n\nDie Protagonistin folgt");
		guidancePart.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		guidancePart.addOption(new GuidancePart.Option("weiter ihrem Want") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveFemale(structureLength, false), createStation10NegativeFemale(structureLength, false));
				return guidancePart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("nun ihrem Need") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addCommonFollowsNeedFemale(guidancePart);
				addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveFemale(structureLength | kFollowsNeed, false), createStation10NegativeFemale(structureLength | kFollowsNeed, false));
				return guidancePart;
			}
		});
		guidancePart.addText(" .");
	} // addFollowsWantNeedNegativeToPositiveFemale()

	/**
	 * Adds a choice whether a female protagonist follows her Want or her Need, for a positive thematic value that turns to negative.
	 */
	private void addFollowsWantNeedPositiveToNegativeFemale(GuidancePart guidancePart, final int structureLength) {
		// Feminine want-or-need choice for the high point.
		guidancePart.endParagraph();
		guidancePart.addText("\n\nDie Protagonistin folgt");
		guidancePart.insertChoice(PropertyIDs.FOLLOWS_WANT_OR_NEED);
		guidancePart.addOption(new GuidancePart.Option("weiter ihrem Want") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeFemale(structureLength, false), createStation10PositiveFemale(structureLength, false));
				return guidancePart;
			}
		});
		guidancePart.addOption(new GuidancePart.Option("nun ihrem Need") {
			
			@Override
			public GuidancePart createNextPart() {
				GuidancePart guidancePart;

				guidancePart = new GuidancePart(fGuidancePanel, 8);
				addCommonFollowsNeedFemale(guidancePart);
				addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeFemale(structureLength | kFollowsNeed, false), createStation10PositiveFemale(structureLength | kFollowsNeed, false));
				return guidancePart;
			}
		});
		guidancePart.addText(" .");
	} // addFollowsWantNeedPositiveToNegativeFemale()

	/**
	 * Creates the guidance for the ninth station of the main plot for a male protagonist, for a negative thematic value that turns to positive.
	 */
	private GuidancePart createStation9NegativeToPositiveMale(int structureLength) {
		// Hardest test as a low point. Without kWantNeedMatch, the want-or-need choice sits
		// between this paragraph and turning point 2. With a match, the turning point 2 choice is
		// added directly.
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Die schwerste Prüfung als Tiefpunkt", PropertyIDs.GUIDANCE_PART_HARDEST_TEST, "Am Tiefpunkt wird der Protagonist mit seinem bisher größten Hindernis, seiner größten Furcht konfrontiert. Er muss eine Feuerprobe bestehen. Er begegnet seinem Schicksal, steht am Scheideweg: Wird er gewinnen oder verlieren, vielleicht sogar sterben?\nEr befindet sich in einem (moralischen) Dilemma: Er muss sich zwischen zwei Übeln entscheiden. Die Entscheidung fällt ihm so schwer, weil beide Optionen negativ sind. Und weil sie nicht nur ihn betreffen, sondern auch seine Mitmenschen. Aber er muss eine Wahl treffen, er <i>muss</i> ein Opfer bringen, muss Verantwortung übernehmen. Ein Damoklesschwert schwebt über ihm.\nDoch sein Handeln beinhaltet nicht nur eine Gefahr, sondern auch eine Gelegenheit: Die Chance zu einem Befreiungsschlag oder sogar einer symbolischen Wiedergeburt.");
		// Example: flags from "entsprechen" carry kWantNeedMatch, so the else branch runs and
		// station 10 never receives kFollowsNeed.
		if ((structureLength & kWantNeedMatch) == 0) {
			addFollowsWantNeedNegativeToPositiveMale(guidancePart, structureLength);
		} else {
			addTurningPointTwoChoiceNegative(guidancePart, createStation10PositiveMale(structureLength, false), createStation10NegativeMale(structureLength, false));
		}

		return guidancePart;
	} // createStation9NegativeToPositiveMale()

	/**
	 * Creates the guidance for the ninth station of the main plot for a male protagonist, for a positive thematic value that turns to negative.
	 */
	private GuidancePart createStation9PositiveToNegativeMale(int structureLength) {
		// Hardest test as a high point, with the same kWantNeedMatch rule and the positive turning
		// point 2 choice.
		GuidancePart guidancePart;

		guidancePart = new GuidancePart(fGuidancePanel, 8);
		addStation9Heading(guidancePart, structureLength);

		guidancePart.addParagraph("Die schwerste Prüfung als Höhepunkt", PropertyIDs.GUIDANCE_PART_HARDEST_TEST, "Am Höhepunkt wird der Protagonist mit dem bisher größten Hindernis, seiner größten Furcht konfrontiert. Er muss eine Feuerprobe bestehen. Er begegnet seinem Schicksal, steht am Scheideweg: Wird er gewinnen oder verlieren, vielleicht sogar sterben?\nEr befindet sich in einem (moralischen) Dilemma: Er muss sich zwischen zwei Optionen entscheiden, <i>muss</i> eine Wahl treffen. Die Entscheidung fällt ihm sehr schwer, denn beide Optionen sind ähnlich verlockend oder ähnlich negativ. Und sie betreffen nicht nur ihn, sondern auch seine Mitmenschen.\nDoch sein Handeln beinhaltet nicht nur eine Gefahr, sondern auch eine Gelegenheit: Die Chance zu einem Befreiungsschlag oder sogar einer symbolischen Wiedergeburt.");
		if ((structureLength & kWantNeedMatch) == 0) {
			addFollowsWantNeedPositiveToNegativeMale(guidancePart, structureLength);
		} else {
			addTurningPointTwoChoicePositive(guidancePart, createStation10NegativeMale(structureLength, false), createStation10PositiveMale(structureLength, false));
		}

		return guidancePart;
	}

	private GuidancePart createStation9NegativeToPositiveFemale(int flags) {
		// Feminine low-point test, with the same kWantNeedMatch rule.
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 8);

		addStation9Heading(nextPart, flags);

		nextPart.addParagraph("Die schwerste Prüfung als Tiefpunkt", PropertyIDs.GUIDANCE_PART_HARDEST_TEST, "" +
			"Am Tiefpunkt wird die Protagonistin mit ihrem bisher größten Hindernis, ihrer größten Furcht konfrontiert. Sie muss eine Feuerprobe bestehen. Sie begegnet ihrem Schicksal, steht am Scheideweg: Wird sie gewinnen oder verlieren, vielleicht sogar sterben?\n" +
			"Sie befindet sich in einem (moralischen) Dilemma: Sie muss sich zwischen zwei Übeln entscheiden. Die Entscheidung fällt ihr so schwer, weil beide Optionen negativ sind. Und weil sie nicht nur sie betreffen, sondern auch ihre Mitmenschen. Aber sie muss eine Wahl treffen, sie <i>muss</i> ein Opfer bringen, muss Verantwortung übernehmen. Ein Damoklesschwert schwebt über ihr.\n" +
			"Doch ihr Handeln beinhaltet nicht nur eine Gefahr, sondern auch eine Gelegenheit: Die Chance zu einem Befreiungsschlag oder sogar einer symbolischen Wiedergeburt."
		);

		if ((flags & kWantNeedMatch) == 0) {
			addFollowsWantNeedNegativeToPositiveFemale(nextPart,flags);
		} else {
			addTurningPointTwoChoiceNegative(nextPart, createStation10PositiveFemale(flags, false),
									 createStation10NegativeFemale(flags, false));
		}

		return nextPart;
	}

	private GuidancePart createStation9PositiveToNegativeFemale(int flags) {
		// Feminine high-point test, with the same kWantNeedMatch rule.
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 8);

		addStation9Heading(nextPart, flags);

		nextPart.addParagraph("Die schwerste Prüfung als Höhepunkt", PropertyIDs.GUIDANCE_PART_HARDEST_TEST, "" +
			"Am Höhepunkt wird die Protagonistin mit dem bisher größten Hindernis, ihrer größten Furcht konfrontiert. Sie muss eine Feuerprobe bestehen. Sie begegnet ihrem Schicksal, steht am Scheideweg: Wird sie gewinnen oder verlieren, vielleicht sogar sterben?\n" +
			"Sie befindet sich in einem (moralischen) Dilemma: Sie muss sich zwischen zwei Optionen entscheiden, <i>muss</i> eine Wahl treffen. Die Entscheidung fällt ihr sehr schwer, denn beide Optionen sind ähnlich verlockend oder ähnlich negativ. Und sie betreffen nicht nur sie, sondern auch ihre Mitmenschen.\n" +
			"Doch ihr Handeln beinhaltet nicht nur eine Gefahr, sondern auch eine Gelegenheit: Die Chance zu einem Befreiungsschlag oder sogar einer symbolischen Wiedergeburt."
		);

		if ((flags & kWantNeedMatch) == 0) {
			addFollowsWantNeedPositiveToNegativeFemale(nextPart,flags);
		} else {
			addTurningPointTwoChoicePositive(nextPart, createStation10NegativeFemale(flags, false),
		                            createStation10PositiveFemale(flags, false));
		}

		return nextPart;
	}

	private void addStation10Heading(final GuidancePart nextPart, final int flags) {
		// Closing-section heading with station interaction index 8 and the third-act intro ID.
		// Example: three acts give "Akt 3", four acts "Akt 4", both on THREE_ACTS_OUTLINE. Six to
		// eleven sections give "X 5" to "X 10" on TURNING_POINT_OUTLINE. Twelve give "X 10" on
		// OUTLINE. No match, including two and five sections, gives "Schluss".
		nextPart.addStationInteraction("Diesen Abschnitt", 8);

		String unit = getStructureUnitName(flags);
		String title;
		int structureUnitNo = -1;

		// The structure flags decide which unit number the closing section is shown under
		if ((flags & kThreeStations) != 0) {
			title = unit + " 3";
			structureUnitNo = PropertyIDs.THREE_ACTS_OUTLINE;
		} else if ((flags & kFourStations) != 0) {
			title = unit + " 4";
			structureUnitNo = PropertyIDs.THREE_ACTS_OUTLINE;
		} else if ((flags & kSixStations) != 0) {
			title = unit + " 5";
			structureUnitNo = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & kSevenStations) != 0) {
			title = unit + " 6";
			structureUnitNo = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & kEightStations) != 0) {
			title = unit + " 7";
			structureUnitNo = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & kNineStations) != 0) {
			title = unit + " 8";
			structureUnitNo = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & kTenStations) != 0) {
			title = unit + " 9";
			structureUnitNo = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & kElevenStations) != 0) {
			title = unit + " 10";
			structureUnitNo = PropertyIDs.TURNING_POINT_OUTLINE;
		} else if ((flags & kTwelveStations) != 0) {
			title = unit + " 10";
			structureUnitNo = PropertyIDs.OUTLINE;
		} else {
			title = "Schluss";
		}

		addStructureHeading(nextPart, PropertyIDs.GUIDANCE_PART_THIRD_ACT_INTRO, title, 9, structureUnitNo);

		// The bold intro sentence follows the heading in every layout.
		nextPart.addText("\n<b>Der Schlussteil löst den Konflikt auf und stellt die Konsequenzen der Geschichte dar.</b>");
	}

	private void addPeripetiePositive(final GuidancePart nextPart) {
		// Reversal paragraph, added by the station 10 builders only when their followsPeripetie
		// argument is true.
		nextPart.addParagraph("Umschlag ins Glück", PropertyIDs.GUIDANCE_PART_PERIPETIE,
			"Die Handlung verkehrt sich schlagartig vom Unglück ins Glück. Von einem Moment zum anderen dreht sich die negative Lage für die Hauptfigur in Positive: eine schlechte Nachricht entpuppt sich als eine gute, ein Nachteil wird zum Vorteil, Gefangenschaft verwandelt sich in Freiheit. Die Situation schlägt plötzlich in ihr Gegenteil um, von einem Extrem ins andere: der Gejagte wird zum Jäger, der Outsider zum Insider, der Feind zum Freund."
		);
	}

	private void addPeripetieNegative(final GuidancePart nextPart) {
		nextPart.addParagraph("Umschlag ins Unglück", PropertyIDs.GUIDANCE_PART_PERIPETIE,
							  "Die Handlung verkehrt sich schlagartig vom Glück ins Unglück. Von einem Moment zum anderen dreht sich die positive Lage für die Hauptfigur ins Negative: eine gute Nachricht entpuppt sich als eine schlechte, ein Vorteil wird zum Nachteil, Freiheit verwandelt sich in Gefangenschaft. Die Situation schlägt plötzlich in ihr Gegenteil um, von einem Extrem ins andere: der Jäger wird zum Gejagten, der Insider zum Outsider, der Freund zum Feind."
		);
	}

	private GuidancePart createStation10PositiveMale(int flags, boolean followsPeripetie) {
		// Station 10 success, constructed with 9. The optional reversal paragraph comes before the
		// heading. Next is the shared createStation11Positive, which reads kFemale itself.
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 9);

		if (followsPeripetie)
			addPeripetiePositive(nextPart);

		addStation10Heading(nextPart, flags);

		nextPart.addParagraph("Zurück in das alte Leben", PropertyIDs.GUIDANCE_PART_BACK_TO_OLD_WORLD,
			"Der Protagonist war erfolgreich. Seine Mission ist erfüllt. Er kann als Sieger in sein altes Leben zurückkehren. Vielleicht wird er schon sehnsüchtig von seinen Liebsten erwartet. Seine Belohnung hat er mitgenommen. Aber er hat sich noch nicht mit seinen Feinden versöhnt.\n" +
			"Da wird eine Handlungsoption enthüllt, die den Zuschauer doch noch um den Sieg des Protagonisten fürchten lässt. Seine Feinde verfolgen ihn. Sie wollen die Belohnung zurück oder wollen Rache nehmen.\n" +
			"Der Protagonist wird von seinen Feinden eingeholt. Er muss erkennen, dass er doch noch nicht am Ziel angelangt ist, sondern weitere Gefahren vor ihm liegen.");

		nextPart.setNextPart(createStation11Positive(flags));

		return nextPart;
	}

	private GuidancePart createStation10NegativeMale(int flags, boolean followsPeripetie) {
		// Station 10 failure, followed by the shared createStation11Negative.
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 9);

		if (followsPeripetie)
			addPeripetieNegative(nextPart);

		addStation10Heading(nextPart, flags);

		nextPart.addParagraph("Zurück in das alte Leben", PropertyIDs.GUIDANCE_PART_BACK_TO_OLD_WORLD,
							  "Der Protagonist war erfolglos, hat aufgegeben. Seine Mission ist gescheitert. Er muss einen großen Verlust verkraften. Er begibt sich als geschlagener Verlierer und mit leeren Händen zurück in sein altes Leben.\n" +
								  "Da wird eine Handlungsoption enthüllt, wie der Antagonist doch noch besiegt werden kann. Der Spieß dreht sich um. Und der Protagonist kehrt noch einmal um!"
		);

		nextPart.setNextPart(createStation11Negative(flags));

		return nextPart;
	}

	private GuidancePart createStation10PositiveFemale(int flags, boolean followsPeripetie) {
		// Feminine station 10 success, sharing the station 11 builder with the masculine path.
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 9);

		if (followsPeripetie)
			addPeripetiePositive(nextPart);

		addStation10Heading(nextPart, flags);

		nextPart.addParagraph("Zurück in das alte Leben", PropertyIDs.GUIDANCE_PART_BACK_TO_OLD_WORLD, "" +
			"Die Protagonistin war erfolgreich. Ihre Mission ist erfüllt. Sie kann als Siegerin in ihr altes Leben zurückkehren. Vielleicht wird sie schon sehnsüchtig von ihren Liebsten erwartet. Ihre Belohnung hat sie mitgenommen. Aber sie hat sich noch nicht mit ihren Feinden versöhnt.\n" +
			"Da wird eine Handlungsoption enthüllt, die den Zuschauer doch noch um den Sieg der Protagonistin fürchten lässt. Ihre Feinde verfolgen sie. Sie wollen die Belohnung zurück oder wollen Rache nehmen.\n" +
			"Die Protagonistin wird von ihren Feinden eingeholt. Sie muss erkennen, dass sie doch noch nicht am Ziel angelangt ist, sondern weitere Gefahren vor ihr liegen.");

		nextPart.setNextPart(createStation11Positive(flags));

		return nextPart;
	}

	private GuidancePart createStation10NegativeFemale(int flags, boolean followsPeripetie) {
		// Feminine station 10 failure, sharing createStation11Negative.
		GuidancePart nextPart = new GuidancePart(fGuidancePanel, 9);

		if (followsPeripetie)
			addPeripetieNegative(nextPart);

		addStation10Heading(nextPart, flags);

		nextPart.addParagraph("Zurück in das alte Leben", PropertyIDs.GUIDANCE_PART_BACK_TO_OLD_WORLD, "" +
			"Die Protagonistin war erfolglos, hat aufgegeben. Ihre Mission ist gescheitert. Sie muss einen großen Verlust verkraften. Sie begibt sich als geschlagene Verliererin und mit leeren Händen zurück in ihr altes Leben.\n" +
			"Da wird eine Handlungsoption enthüllt, wie der Antagonist doch noch besiegt werden kann. Der Spieß dreht sich um. Und die Protagonistin kehrt noch einmal um!"
		);

		nextPart.setNextPart(createStation11Negative(flags));

		return nextPart;
	}

	private void addStation11Heading(final GuidancePart nextPart, final int flags) {
		// Station 11 heading at index 10: twelve sections give "X 11" and five acts give "Akt 5".
		// Twelve is checked first, and other layouts add nothing.
		nextPart.addStationInteraction("Diesen Abschnitt", 9);

		String unit = getStructureUnitName(flags);

		if ((flags & kTwelveStations) != 0) {
			addStructureHeading(nextPart, -1, unit + " 11", 10, PropertyIDs.OUTLINE);
		} else if ((flags & kFiveStations) != 0) {
			addStructureHeading(nextPart, -1, unit + " 5", 10, PropertyIDs.FIVE_ACTS_OUTLINE);
		}
	}

	private void addCommonStation11(GuidancePart nextPart, int flags) {
		// Final-test section for both genders, with wording chosen by kFemale. It adds the final
		// tension with its links and the showdown, encounter and obligatory-scene paragraphs, then
		// the mandatory-scene field.
		addStation11Heading(nextPart, flags);

		if ((flags & kFemale) != 0) {
			nextPart.addParagraph("Die Schlussspannung der letzten Prüfung", PropertyIDs.GUIDANCE_PART_FINAL_TEST, "" +
				"Die Konsequenz, die sich aus dem " + fPlotPointName + " 2 ergeben hat, erzeugt eine Schlussspannung. Diese ist das große Finale der Geschichte, das ultimative Nadelöhr, durch das die Protagonistin auf dem Weg zu ihrem Want und Need gehen muss, der Trichter, in dem alle Figuren sowie Storylines zusammenlaufen. Hier bündelt sich alle Energie, hier stoßen die unvereinbaren Ziele, Interessen und Werte der Konfliktparteien zusammen. Alles, was die ganze Geschichte über ");
			nextPart.addLink("gesät", "erzahltechniken/#Andeutung");
			nextPart.addText(" wurde, wird jetzt geerntet.\n" +
				"In einer existenziellen Prüfung wird die Protagonistin charakterlich, geistig und körperlich zugleich gefordert. Indem sie mit ihrer eigenen Endlichkeit und Fragilität konfrontiert wird, fühlt sie den Sinn und Wert des Lebens. Jetzt ist der Moment, auf den alles ankommt, in dem sich alles entscheidet, um was es geht. Jetzt muss sie zeigen, was sie gelernt hat. Ihr Bewusstsein und ihre Wahrnehmung sind gesteigert.\nUm auch die Aufmerksamkeit des Zuschauers zu steigern, wird hier oft das Mittel der ");
			nextPart.addLink("Suspense", "spannung/#Suspense");
			nextPart.addText(" eingesetzt, der Protagonistin also eine entscheidende Information vorenthalten. Diese muss ihre geschärften Sinne einsetzen und ihr neues, akkumuliertes Wissen über sich und die Welt anwenden. All ihre bisherigen Erkenntnisse und Erfahrungen müssen sich jetzt in der Praxis bewähren.\nIn diesem Moment sind sich Protagonistin und Antagonist(in) am Ähnlichsten. Doch gleichzeitig offenbart sich der entscheidende Unterschied zwischen ihnen. Im Widerstreit ihrer Werte erkennt der Zuschauer zum ersten Mal in der Geschichte klar, welche Art zu handeln und zu leben wirklich erstrebenswert ist.\nSchlagartig wird dem Zuschauer das Thema der Geschichte und dessen Wahrheit offenbar. Damit wächst die Geschichte aus ihren stofflichen, also zeitlich, örtlich und individuell verankerten Grenzen heraus und verweist auf universale Zusammenhänge.\n" +
				"\nDie Schlussspannung kann in einer zwischenmenschlichen Begegnung bestehen: einem Wiedersehen, einem öffentlicher Auftritt.\nOder in einem Kampf: einem sportlichen Wettstreit, intellektuellen Kräftemessen, in einer Schlacht auf Leben und Tod:");
			nextPart.addParagraph("Die letzte Prüfung als Kampf", PropertyIDs.GUIDANCE_PART_SHOWDOWN,
				"Der Startschuss ist gefallen, die Zündschnur in Brand gesetzt, das Ultimatum gestellt. Zeit und Raum verdichten und verengen sich. Die Protagonistin steht unter massivem, fast unerträglichem Druck. Sie muss alles aufs Spiel setzen, hat nur noch <i>eine</i> Option: Sie findet sich in einer Sackgasse wieder, steht vor der Wand. Die Chancen stehen vielleicht 30:70 gegen sie. Alles geht drunter und drüber. Die Ereignisse überschlagen sich, die Protagonistin durchlebt eine Achterbahnfahrt. Sie kommt stark ins Straucheln, steht am Abgrund. Es ist ein Kampf auf allen Ebenen und mit allen Mitteln.\n" +
				"Der Zuschauer muss Angst um die Protagonistin haben. Die Geschehnisse halten ihn in Bann, reißen ihn mit. Die Handlung ");
			nextPart.addLink("steigert", "erzahltechniken/#VariationundSteigerung");
			nextPart.addText(" und dreht sich mehrfach, es gibt immer neue ");
			nextPart.addLink("Wendungen", "wendepunkte/#Wendungen");
			nextPart.addText(". Der Antagonist gewinnt die Oberhand und scheint zu triumphieren. Doch die bereits besiegt Geglaubte kann noch einmal kontern, die gefangen Geglaubte sich noch einmal befreien. Die finale Entscheidung wird immer wieder aufgehoben. Der Showdown wird maximal ausgekostet und ausgeschlachtet.");
			nextPart.addParagraph("Die letzte Prüfung als zwischenmenschliche Begegnung", PropertyIDs.GUIDANCE_PART_FINAL_TEST_ENCOUNTER,
				"Die Protagonistin muss sich ihrem Gegenüber als Mensch stellen und charakterlich bewähren. Werden sich die Parteien versöhnen? Haben beide Seiten aus ihren Fehlern gelernt? Wie stehen sie jetzt zueinander? Kann sich die Protagonistin öffnen, zu ihren wahren Gefühlen stehen? Kann sie verzeihen bzw. wird ihr verziehen werden? Welche Kraft überwiegt: Liebe, Angst, Verletzung oder Ablehnung?");
			nextPart.addParagraph("Obligatorische Szene", PropertyIDs.GUIDANCE_PART_MEETING_SCENE,
				"In der obligatorischen Szene treffen Protagonistin und Antagonist(in) aufeinander. Möglicherweise offenbart sich an diesem Punkt erst der wahre Antagonist, der bisher unerkannt im Hintergrund blieb. Er kann sich entweder aktiv zu erkennen geben oder dazu genötigt werden - weil seine Helfer versagt haben oder weil die Protagonistin ihn enttarnen konnte. Jetzt tragen Protagonistin und Antagonist(in) ihren Konflikt (persönlich) miteinander aus: als Jäger und Gejagte, als Herausforderer und Verteidiger oder aber als Liebende. Jetzt zeigt sich das ganze Ausmaß des Bösen: Das Böse im Antagonisten offenbart sich, seine Maske fällt.");
		}
		else {
			nextPart.addParagraph("Die Schlussspannung der letzten Prüfung", PropertyIDs.GUIDANCE_PART_FINAL_TEST, "" +
				"Die Konsequenz, die sich aus dem " + fPlotPointName + " 2 ergeben hat, erzeugt eine Schlussspannung. Diese ist das große Finale der Geschichte, das ultimative Nadelöhr, durch das der Protagonist auf dem Weg zu seinem Want und Need gehen muss, der Trichter, in dem alle Figuren sowie Storylines zusammenlaufen. Hier bündelt sich alle Energie, hier stoßen die unvereinbaren Ziele, Interessen und Werte der Konfliktparteien zusammen. Alles, was die ganze Geschichte über ");
			nextPart.addLink("gesät", "erzahltechniken/#Andeutung");
			nextPart.addText(" wurde, wird jetzt geerntet.\n" +
				"In einer existenziellen Prüfung wird der Protagonist charakterlich, geistig und körperlich zugleich gefordert. Indem er mit seiner eigenen Endlichkeit und Fragilität konfrontiert wird, fühlt er den Sinn und Wert des Lebens. Jetzt ist der Moment, auf den alles ankommt, in dem sich alles entscheidet, um was es geht. Jetzt muss er zeigen, was er gelernt hat. Sein Bewusstsein und seine Wahrnehmung sind gesteigert.\nUm auch die Aufmerksamkeit des Zuschauers zu steigern, wird hier oft das Mittel der ");
			nextPart.addLink("Suspense", "spannung/#Suspense");
			nextPart.addText(" eingesetzt, dem Protagonisten also eine entscheidende Information vorenthalten. Dieser muss seine geschärften Sinne einsetzen und sein neues, akkumuliertes Wissen über sich und die Welt anwenden. All seine bisherigen Erkenntnisse und Erfahrungen müssen sich jetzt in der Praxis bewähren.\nIn diesem Moment sind sich Protagonist und Antagonist am Ähnlichsten. Doch gleichzeitig offenbart sich der entscheidende Unterschied zwischen ihnen. Im Widerstreit ihrer Werte erkennt der Zuschauer zum ersten Mal in der Geschichte klar, welche Art zu handeln und zu leben wirklich erstrebenswert ist.\nSchlagartig wird dem Zuschauer das Thema der Geschichte und dessen Wahrheit offenbar. Damit wächst die Geschichte aus ihren stofflichen, also zeitlich, örtlich und individuell verankerten Grenzen heraus und verweist auf universale Zusammenhänge.\n" +
				"\nDie Schlussspannung kann in einer zwischenmenschlichen Begegnung bestehen: einem Wiedersehen, einem öffentlicher Auftritt.\nOder in einem Kampf: einem sportlichen Wettstreit, intellektuellen Kräftemessen, in einer Schlacht auf Leben und Tod:");
			nextPart.addParagraph("Die letzte Prüfung als Kampf", PropertyIDs.GUIDANCE_PART_SHOWDOWN,
				"Der Startschuss ist gefallen, die Zündschnur in Brand gesetzt, das Ultimatum gestellt. Zeit und Raum verdichten und verengen sich. Der Protagonist steht unter massivem, fast unerträglichem Druck. Er muss alles aufs Spiel setzen, hat nur noch <i>eine</i> Option: Er findet sich in einer Sackgasse wieder, steht vor der Wand. Die Chancen stehen vielleicht 30:70 gegen ihn. Alles geht drunter und drüber. Die Ereignisse überschlagen sich, der Protagonist durchlebt eine Achterbahnfahrt. Er kommt stark ins Straucheln, steht am Abgrund. Es ist ein Kampf auf allen Ebenen und mit allen Mitteln.\n" +
				"Der Zuschauer muss Angst um den Protagonisten haben. Die Geschehnisse halten ihn in Bann, reißen ihn mit. Die Handlung ");
			nextPart.addLink("steigert", "erzahltechniken/#VariationundSteigerung");
			nextPart.addText(" und dreht sich mehrfach, es gibt immer neue ");
			nextPart.addLink("Wendungen", "wendepunkte/#Wendungen");
			nextPart.addText(". Der Antagonist gewinnt die Oberhand und scheint zu triumphieren. Doch der bereits besiegt Geglaubte kann noch einmal kontern, der gefangen Geglaubte sich noch einmal befreien. Die finale Entscheidung wird immer wieder aufgehoben. Der Showdown wird maximal ausgekostet und ausgeschlachtet.");
			nextPart.addParagraph("Die letzte Prüfung als zwischenmenschliche Begegnung", PropertyIDs.GUIDANCE_PART_FINAL_TEST_ENCOUNTER,
				"Der Protagonist muss sich seinem Gegenüber als Mensch stellen und charakterlich bewähren. Werden sich die Parteien versöhnen? Haben beide Seiten aus ihren Fehlern gelernt? Wie stehen sie jetzt zueinander? Kann sich der Protagonist öffnen, zu seinen wahren Gefühlen stehen? Kann er verzeihen bzw. wird ihm verziehen werden? Welche Kraft überwiegt: Liebe, Angst, Verletzung oder Ablehnung?");
			nextPart.addParagraph("Obligatorische Szene", PropertyIDs.GUIDANCE_PART_MEETING_SCENE,
								  "In der obligatorischen Szene treffen Protagonist und Antagonist aufeinander. Möglicherweise offenbart sich an diesem Punkt erst der wahre Antagonist, der bisher unerkannt im Hintergrund blieb. Er kann sich entweder aktiv zu erkennen geben oder dazu genötigt werden - weil seine Helfer versagt haben oder weil der Protagonist ihn enttarnen konnte. Jetzt tragen Protagonist und Antagonist ihren Konflikt (persönlich) miteinander aus: als Jäger und Gejagter, als Herausforderer und Verteidiger oder aber als Liebende. Jetzt zeigt sich das ganze Ausmaß des Bösen: Das Böse im Antagonisten offenbart sich, seine Maske fällt."
			);
		}

		addDocumentPropertyTextField(nextPart, "\n\nObligatorische Szene: ", PropertyIDs.GUIDANCE_FIELD_MANDATORY_SCENE);
	}

	private void addClimaxChoiceText(GuidancePart part) {
		// Klimax checkbox. fPlotPointName + "s" forms the German genitive inside the sentence.
		part.addCheckboxParagraph("Klimax", PropertyIDs.GUIDANCE_PART_KLIMAX_INFO,
				"Die Schlussspannung der Geschichte kulminiert in der Klimax. " +
						"Sie kann das Resultat des zweiten " + fPlotPointName + "s entweder bestätigen oder umkehren. " +
						"Somit stellt die Klimax den Augenblick dar, in dem sich der Ausgang der Storyline entscheidet.");
	}

	private void addClimaxChoice(GuidancePart part, GuidancePart.Option[] options) {
		// Adds the checkbox, closes the paragraph, opens "Die Klimax …" and registers the caller's
		// options in array order. The caller closes the sentence with the gendered tail.
		addClimaxChoiceText(part);
		part.endParagraph();
		part.addText("\n\nDie <b>Klimax</b> ");
		part.insertChoice(PropertyIDs.KLIMAX_DIRECTION);
		for (GuidancePart.Option option : options) {
			part.addOption(option);
		}
	}

	private GuidancePart createStation11Negative(int flags) {
		// Climax after a failure path. "führt zum Höhepunkt" reverses the outcome, while "führt
		// zum Tiefpunkt" and "ist keine Wendung" both confirm it. "ist nicht vorhanden" confirms
		// it with kNoClimax, which suppresses the Klimax outline entry.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addCommonStation11(part, flags);
		addClimaxChoice(
				part,
				new GuidancePart.Option[] {
						new GuidancePart.Option("führt zum Höhepunkt") {
							@Override
							public GuidancePart createNextPart() {
								return createStation11NegativeToPositive(flags);
							}
						},
						new GuidancePart.Option("führt zum Tiefpunkt") {
							@Override
							public GuidancePart createNextPart() {
								return createStation11NegativeContinued(flags);
							}
						},
						new GuidancePart.Option("ist keine Wendung") {
							@Override
							public GuidancePart createNextPart() {
								return createStation11NegativeContinued(flags);
							}
						},
						new GuidancePart.Option("ist nicht vorhanden") {
							@Override
							public GuidancePart createNextPart() {
								// 0x4000000: the climax is not present
								return createStation11NegativeContinued(flags | kNoClimax);
							}
						} });
		// 0x2000: the protagonist is female
		if ((flags & kFemale) != 0) {
			part.addText(" für die Protagonistin.");
		}
		else {
			part.addText(" für den Protagonisten.");
		}
		return part;
	}

	private GuidancePart createStation11Positive(int flags) {
		// Climax after a success path: "Höhepunkt" and "keine Wendung" confirm it, "Tiefpunkt"
		// reverses it, and "nicht vorhanden" confirms it with kNoClimax.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addCommonStation11(part, flags);
		addClimaxChoice(part, new GuidancePart.Option[] {
				new GuidancePart.Option("führt zum Höhepunkt") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinued(flags);
					}
				},
				new GuidancePart.Option("führt zum Tiefpunkt") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveToNegative(flags);
					}
				},
				new GuidancePart.Option("ist keine Wendung") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinued(flags);
					}
				},
				new GuidancePart.Option("ist nicht vorhanden") {
					@Override
					public GuidancePart createNextPart() {
						return createStation11PositiveContinued(flags | kNoClimax);
					}
				} });
		if ((flags & kFemale) != 0) {
			part.addText(" für die Protagonistin.");
		}
		else {
			part.addText(" für den Protagonisten.");
		}
		return part;
	}

	private void addPlotPointTwoReversed(GuidancePart part) {
		// Sentence that opens a reversed part, ahead of the outline entry.
		part.addText(" Das Ergebnis des zweiten Plot-Points wird durch die Klimax noch einmal umgekehrt.");
	}

	private void addPlotPointTwoPeripetiePositive(GuidancePart part, int flags) {
		// Closes the open paragraph first, so the preceding sentence and outline entry stay
		// separate from the reversal paragraph.
		part.endParagraph();
		if ((flags & kFemale) != 0) {
			part.addParagraph("Umschlag ins Glück / Peripetie", PropertyIDs.GUIDANCE_PART_PERIPETIE,
					"Die Ereignisse überschlagen sich, die Protagonistin durchlebt ein Wechselbad der Gefühle. " +
							"Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum nächsten in ihr komplettes Gegenteil verkehrt: " +
							"Gerade noch war alles verloren, plötzlich ist alles bestens.");
		}
		else {
			part.addParagraph("Umschlag ins Glück / Peripetie", PropertyIDs.GUIDANCE_PART_PERIPETIE,
					"Die Ereignisse überschlagen sich, der Protagonist durchlebt ein Wechselbad der Gefühle. " +
							"Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum nächsten in ihr komplettes Gegenteil verkehrt: " +
							"Gerade noch war alles verloren, plötzlich ist alles bestens.");
		}
	}

	private void addPlotPointTwoPeripetieNegative(GuidancePart part, int flags) {
		part.endParagraph();
		if ((flags & kFemale) != 0) {
			part.addParagraph("Umschlag ins Verderben / Peripetie", PropertyIDs.GUIDANCE_PART_PERIPETIE,
					"Die Ereignisse überschlagen sich, die Protagonistin durchlebt ein Wechselbad der Gefühle. " +
							"Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum nächsten in ihr komplettes Gegenteil verkehrt: " +
							"Gerade noch war alles bestens, plötzlich ist alles verloren.");
		}
		else {
			part.addParagraph("Umschlag ins Verderben / Peripetie", PropertyIDs.GUIDANCE_PART_PERIPETIE,
					"Die Ereignisse überschlagen sich, der Protagonist durchlebt ein Wechselbad der Gefühle. " +
							"Durch die Klimax wurde die Handlung auf den Kopf gestellt und von einem Moment zum nächsten in ihr komplettes Gegenteil verkehrt: " +
							"Gerade noch war alles bestens, plötzlich ist alles verloren.");
		}
	}

	private void addPlotPointTwoConfirmed(GuidancePart part) {
		// Sentence that opens a confirmed part.
		part.addText(" Der zweite Plot-Point wird durch die Klimax noch einmal bestätigt.");
	}

	private GuidancePart createStation11NegativeToPositive(final int flags) {
		// Reversal upward, constructed with 10: reversal sentence, Klimax outline entry 6 unless
		// kNoClimax is set, the reversal paragraph, the revelation and the learning choice. Both
		// learning follow-ups are built now, one with kCapableToLearn and one without.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoReversed(part);
		// Outline only when the climax is present
		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Klimax");
		}
		addPlotPointTwoPeripetiePositive(part, flags);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Enthüllung", PropertyIDs.GUIDANCE_PART_REVELATION,
					"Diese Wendung zum Guten bedeutet eine plötzliche, spektakuläre oder tiefgreifende Enthüllung für den Zuschauer und Entdeckung für die Protagonistin: " +
							"Ihr Credo bzw. Want, über das sie sich die ganze Geschichte über definiert hat, gerät ins Wanken.");
		}
		else {
			part.addParagraph("Enthüllung", PropertyIDs.GUIDANCE_PART_REVELATION,
					"Diese Wendung zum Guten bedeutet eine plötzliche, spektakuläre oder tiefgreifende Enthüllung für den Zuschauer und Entdeckung für den Protagonisten: " +
							"Sein Credo bzw. Want, über das er sich die ganze Geschichte über definiert hat, gerät ins Wanken.");
		}
		// 0x200000: the protagonist is capable of learning
		addStation11LearningChoice(part, flags, createStation11LearnNegativeToPositive(flags | kCapableToLearn), createStation11LearnNegativeToPositive(flags));
		return part;
	}

	private GuidancePart createStation11NegativeContinued(final int flags) {
		// Confirmed failure: no reversal or revelation paragraphs, just the sentence, the optional
		// outline entry and the learning choice.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoConfirmed(part);
		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Klimax");
		}
		addStation11LearningChoice(part, flags, createStation11LearnContinuedNegative(flags | kCapableToLearn), createStation11LearnContinuedNegative(flags));
		return part;
	}

	private GuidancePart createStation11PositiveToNegative(final int flags) {
		// Reversal downward: same order as the upward case, with the negative reversal and
		// revelation texts.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoReversed(part);
		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Klimax");
		}
		addPlotPointTwoPeripetieNegative(part, flags);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Enthüllung", PropertyIDs.GUIDANCE_PART_REVELATION,
					"Diese fatale Wendung bedeutet eine plötzliche, spektakuläre oder tiefgreifende Enthüllung für den Zuschauer und Entdeckung für die Protagonistin: " +
							"Ihr Credo bzw. Want, über das sie sich die ganze Geschichte über definiert hat, gerät ins Wanken.");
		}
		else {
			part.addParagraph("Enthüllung", PropertyIDs.GUIDANCE_PART_REVELATION,
					"Diese fatale Wendung bedeutet eine plötzliche, spektakuläre oder tiefgreifende Enthüllung für den Zuschauer und Entdeckung für den Protagonisten: " +
							"Sein Credo bzw. Want, über das er sich die ganze Geschichte über definiert hat, gerät ins Wanken.");
		}
		addStation11LearningChoice(part, flags, createStation11LearnPositiveToNegative(flags | kCapableToLearn), createStation11LearnPositiveToNegative(flags));
		return part;
	}

	private GuidancePart createStation11PositiveContinued(final int flags) {
		// Confirmed success, mirroring createStation11NegativeContinued.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		addPlotPointTwoConfirmed(part);
		if ((flags & kNoClimax) == 0) {
			addTurningPointOutline(part, 6, "Klimax");
		}
		addStation11LearningChoice(part, flags, createStation11LearnContinuedPositive(flags | kCapableToLearn), createStation11LearnContinuedPositive(flags));
		return part;
	}

	private void addStation11LearningChoice(GuidancePart part, final int flags, final GuidancePart capablePart, final GuidancePart incapablePart) {
		// Learning choice on MAIN_CHARACTER_LEARNS. Its options return the two parts the caller
		// built in advance: "fähig" returns the one built with kCapableToLearn, "unfähig" the
		// other.
		part.endParagraph();
		if ((flags & kFemale) != 0) {
			part.addText("\n\nDie Protagonistin ist ");
		}
		else {
			part.addText("\n\nDer Protagonist ist ");
		}
		part.insertChoice(PropertyIDs.MAIN_CHARACTER_LEARNS);
		part.addOption(new GuidancePart.Option("fähig") {
			@Override
			public GuidancePart createNextPart() {
				return capablePart;
			}
		});
		part.addOption(new GuidancePart.Option("unfähig") {
			@Override
			public GuidancePart createNextPart() {
				return incapablePart;
			}
		});
		part.addText(", aus dem Erlebten zu lernen.");
	}

	private void addCommonCapable(GuidancePart part, int flags) {
		// Self-knowledge section for a figure able to learn, ending in the self-knowledge field.
		// All four learn builders use it when kCapableToLearn is set.
		if ((flags & kFemale) != 0) {
			part.addParagraph("Fähigkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN,
					"Die Protagonistin ist durch die Auseinandersetzung in ihrer schwersten Prüfung erschüttert. Sie befindet sich auf der höchsten Stufe ihres Bewusstseins und ihrer Wahrnehmung. " +
							"Der Zuschauer kann sehen und fühlen, dass ein substanzieller Denkprozess in ihr abläuft. " +
							"In diesem Moment erfährt die Protagonistin eine fundamentale Erkenntnis über das Leben und über sich selbst: " +
							"Sie weiß nun, was ihr eigentliches Bedürfnis ist. Und sie kann sich zu ihrem Need bekennen. " +
							"Sie stellt sich ihrem wahren Selbst, auch wenn es verletzlich und nicht ohne Fehler ist. " +
							"Sie reißt aufrichtig die Fassade ab, hinter der sie gelebt hat. " +
							"Das geschieht nicht passiv oder leicht. Im Gegenteil, es ist das Schwierigste und Mutigste, das die Protagonistin in der gesamten Geschichte vollbringt, da sie über ihren eigenen ");
			part.addLink("Schatten", "archetypen-und-mythologische-elemente/#Schatten");
			part.addText(" springt.\n" +
					"Im Moment der Selbsterkenntnis der Protagonistin kann aber auch der Antagonist eine Einsicht über sich haben: " +
					"Die beiden ehemaligen Kontrahenten haben aus ihren Fehlern und voneinander gelernt, " +
					"jeder auf seine Weise, jeder mit seinen eigenen Konsequenzen.");
		}
		else {
			part.addParagraph("Fähigkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_ABILITY_TO_LEARN,
					// See protagonist version above.
					"Der Protagonist ist durch die Auseinandersetzung in seiner schwersten Prüfung erschüttert. Er befindet sich auf der höchsten Stufe seines Bewusstseins und seiner Wahrnehmung. " +
							"Der Zuschauer kann sehen und fühlen, dass ein substanzieller Denkprozess in ihm abläuft. " +
							"In diesem Moment erfährt der Protagonist eine fundamentale Erkenntnis über das Leben und über sich selbst: " +
							"Er weiß nun, was sein eigentliches Bedürfnis ist. Und er kann sich zu seinem Need bekennen. " +
							"Er stellt sich seinem wahren Selbst, auch wenn es verletzlich und nicht ohne Fehler ist. " +
							"Er reißt aufrichtig die Fassade ab, hinter der er gelebt hat. " +
							"Das geschieht nicht passiv oder leicht. Im Gegenteil, es ist das Schwierigste und Mutigste, das der Protagonist in der gesamten Geschichte vollbringt, da er über seinen eigenen ");
			part.addLink("Schatten", "archetypen-und-mythologische-elemente/#Schatten");
			part.addText(" springt.\n" +
					"Im Moment der Selbsterkenntnis des Protagonisten kann aber auch der Antagonist eine Einsicht über sich haben: " +
					"Die beiden ehemaligen Kontrahenten haben aus ihren Fehlern und voneinander gelernt, " +
					"jeder auf seine Weise, jeder mit seinen eigenen Konsequenzen.");
		}
		addDocumentPropertyTextField(part, "\n\nSelbsterkenntnis: ", PropertyIDs.GUIDANCE_FIELD_SELF_KNOWLEDGE);
	}

	private GuidancePart createStation11LearnContinuedNegative(final int flags) {
		// Confirmed failure: the capable text or the negative incapable text, then the
		// continued-negative finalize part.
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

	private GuidancePart createStation11LearnPositiveToNegative(final int flags) {
		// Downward reversal: same texts as the confirmed failure, then the positive-to-negative
		// finalize part.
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

	private GuidancePart createStation11LearnContinuedPositive(final int flags) {
		// Confirmed success: the capable text or the positive incapable text, then the
		// continued-positive finalize part.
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

	/**
	 * The incapable branch here uses the Positive text, because this branch ends positively.
	 */
	private GuidancePart createStation11LearnNegativeToPositive(final int flags) {
		// After either text comes the negative-to-positive finalize part, which sets
		// kPlotPoint2Turn.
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

	private void addIncapableWarnings(GuidancePart part, int flags) {
		// Warning checkboxes for a figure marked unable to learn: one when kHero is set, one when
		// kFollowsNeed is set. Both, one or neither may appear.
		if ((flags & kFemale) != 0) {
			// 0x800: the protagonist was set up as a hero
			if ((flags & kHero) != 0) {
				part.addCheckboxParagraph("Figurenanlage als Heldin", PropertyIDs.GUIDANCE_PART_HERO_USUALLY_LEARNS,
						"Wenn die Protagonistin als Heldin angelegt wurde, " +
								"impliziert dies eigentlich, dass sie fähig ist, sich menschlich weiterzuentwickeln.");
			}
			// 0x80000: the protagonist recognized the need
			if ((flags & kFollowsNeed) != 0) {
				part.addCheckboxParagraph("Erkennen des Needs", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE,
						"Wenn die Protagonistin fähig war, ihr wahres Need zu erkennen, " +
								"bedeutet dies eigentlich, dass sie auch fähig ist, aus dem Erlebten zu lernen.");
			}
		}
		else {
			if ((flags & kHero) != 0) {
				part.addCheckboxParagraph("Figurenanlage als Held", PropertyIDs.GUIDANCE_PART_HERO_USUALLY_LEARNS,
						"Wenn der Protagonist als Held angelegt wurde, " +
								"impliziert dies eigentlich, dass er fähig ist, sich menschlich weiterzuentwickeln.");
			}
			if ((flags & kFollowsNeed) != 0) {
				part.addCheckboxParagraph("Erkennen des Needs", PropertyIDs.GUIDANCE_PART_FOLLOWS_NEED_CAPABLE,
						"Wenn der Protagonist fähig war, sein wahres Need zu erkennen, " +
								"bedeutet dies eigentlich, dass er auch fähig ist, aus dem Erlebten zu lernen.");
			}
		}
	}

	private void addCommonIncapableNegative(GuidancePart part, int flags) {
		// Warnings first, then the gendered incapable paragraph for a sad ending.
		addIncapableWarnings(part, flags);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Unfähigkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN,
					"Die erlebten Ereignisse haben nicht dazu geführt, dass die Protagonistin auch über sich selbst reflektiert. Sie hat nichts daraus gelernt. " +
							"Vielleicht ist sie intellektuell einfach nicht dazu in der Lage. " +
							"Oder ihre übermächtigen Ängste lassen es nicht zu. " +
							"Oder die Erfahrungen haben sie sogar noch zynischer, ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. " +
							"In diesem Fall wird die Erkenntnis über den wahren Charakter der Protagonistin oft auf eine andere Figur übertragen. " +
							"Damit wird verhindert, dass der Zuschauer mit seinem Gefühl allein gelassen wird.\n" +
							"Die Unfähigkeit der Protagonistin zur Selbsterkenntnis ist Ausdruck ihrer Unfähigkeit, sich als Mensch weiterzuentwickeln. " +
							"Dies hat oftmals auch ihren Tod während oder kurz nach ihrer letzten Prüfung zur Folge: sei es durch eine schwere Verletzung, einen Unfall, durch Mord oder Selbstmord.");
		}
		else {
			part.addParagraph("Unfähigkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN,
					// See protagonist version above.
					"Die erlebten Ereignisse haben nicht dazu geführt, dass der Protagonist auch über sich selbst reflektiert. Er hat nichts daraus gelernt. " +
							"Vielleicht ist er intellektuell einfach nicht dazu in der Lage. " +
							"Oder seine übermächtigen Ängste lassen es nicht zu. " +
							"Oder die Erfahrungen haben ihn sogar noch zynischer, ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. " +
							"In diesem Fall wird die Erkenntnis über den wahren Charakter des Protagonisten oft auf eine andere Figur übertragen. " +
							"Damit wird verhindert, dass der Zuschauer mit seinem Gefühl allein gelassen wird.\n" +
							"Die Unfähigkeit des Protagonisten zur Selbsterkenntnis ist Ausdruck seiner Unfähigkeit, sich als Mensch weiterzuentwickeln. " +
							"Dies hat oftmals auch seinen Tod während oder kurz nach seiner letzten Prüfung zur Folge: sei es durch eine schwere Verletzung, einen Unfall, durch Mord oder Selbstmord.");
		}
	}

	private void addCommonIncapablePositive(GuidancePart part, int flags) {
		// Warnings first, then the incapable paragraph for a happy ending, which describes a
		// clouded outcome.
		addIncapableWarnings(part, flags);
		if ((flags & kFemale) != 0) {
			part.addParagraph("Unfähigkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN,
					"Die erlebten Ereignisse haben nicht dazu geführt, dass die Protagonistin auch über sich selbst reflektiert. " +
							"Sie hat nichts daraus gelernt, sich nicht zum Positiven weiterentwickelt. " +
							"Vielleicht ist sie intellektuell einfach nicht dazu in der Lage. " +
							"Oder ihre übermächtigen Ängste lassen es nicht zu. " +
							"Oder die Erfahrungen haben sie sogar noch ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. " +
							"Dann ist ihre charakterliche Entwicklung negativ: Um ihr Want zu erreichen, hat sie unmoralisch gehandelt oder " +
							"die gleichen Mittel wie der Antagonist eingesetzt – und damit ihre Seele verkauft. " +
							"Wenn die Protagonistin keine Erkenntnis über sich erfährt oder zulässt, wird diese oft auf eine andere Figur übertragen. " +
							"Damit wird verhindert, dass der Zuschauer mit seinem Gefühl allein gelassen wird.\n" +
							"Das Happy End wird durch die fehlende Selbsterkenntnis der Protagonistin stark getrübt bleiben und einen ungewollt faden bzw. gewollt unmoralischen Beigeschmack bekommen.");
		}
		else {
			part.addParagraph("Unfähigkeit zur Selbsterkenntnis", PropertyIDs.GUIDANCE_PART_INABILITY_TO_LEARN,
					// See protagonist version above.
					"Die erlebten Ereignisse haben nicht dazu geführt, dass der Protagonist auch über sich selbst reflektiert. " +
							"Er hat nichts daraus gelernt, sich nicht zum Positiven weiterentwickelt. " +
							"Vielleicht ist er intellektuell einfach nicht dazu in der Lage. " +
							"Oder seine übermächtigen Ängste lassen es nicht zu. " +
							"Oder die Erfahrungen haben ihn sogar noch ichbezogener, skrupelloser, naiver oder verblendeter werden lassen. " +
							"Dann ist seine charakterliche Entwicklung negativ: Um sein Want zu erreichen, hat er unmoralisch gehandelt oder " +
							"die gleichen Mittel wie der Antagonist eingesetzt – und damit seine Seele verkauft. " +
							"Wenn der Protagonist keine Erkenntnis über sich erfährt oder zulässt, wird diese oft auf eine andere Figur übertragen. " +
							"Damit wird verhindert, dass der Zuschauer mit seinem Gefühl allein gelassen wird.\n" +
							"Das Happy End wird durch die fehlende Selbsterkenntnis des Protagonisten stark getrübt bleiben und einen ungewollt faden bzw. gewollt unmoralischen Beigeschmack bekommen.");
		}
	}

	private void addSubplotsParagraph(GuidancePart part) {
		// Subplots reminder, added by all four finalize builders whether or not the figure
		// learned.
		part.addParagraph("Neben-Storylines", PropertyIDs.GUIDANCE_PART_SUBPLOTS,
				"Alle Neben-Storylines sollten zu diesem Zeitpunkt der Geschichte zu Ende geführt oder im Hauptplot aufgegangen sein.");
	}

	private void addCommonChange(GuidancePart guidancePart, int flags) {
		// Change paragraph and transformation field. Only the two upward catharsis helpers call
		// this.
		final boolean isFemale = (flags & kFemale) != 0;
		if (isFemale) {
			guidancePart.addParagraph("Wandlung", PropertyIDs.GUIDANCE_PART_CHANGE,
					"Erst durch ihre Schlussprüfung, (intellektuelle) Selbsterkenntnis und (emotionale) Katharsis ist die Protagonistin glaubwürdig und authentisch geworden. Sie hat ihre Lehre verinnerlicht, hat nun eine andere Sicht auf die Welt. Sie ist eine anderere geworden, hat sich grundlegend gewandelt. Ihr Charakter, ihr Charisma und auch ihr Körper haben sich entwickelt.\nUm diese Wandlung zu bekräftigen, setzt die Protagonistin ihre Einsicht in eine Tat um. Sie macht etwas, das man ihr vorher nicht zugetraut hätte. Diese Handlung stellt eine neue Qualität in ihrem Leben dar. Sie ist der faktische Beweis für die Ernsthaftigkeit ihrer neuen Haltung.");
		} else {
			guidancePart.addParagraph("Wandlung", PropertyIDs.GUIDANCE_PART_CHANGE,
					"Erst durch seine Schlussprüfung, (intellektuelle) Selbsterkenntnis und (emotionale) Katharsis ist der Protagonist glaubwürdig und authentisch geworden. Er hat seine Lehre verinnerlicht, hat nun eine andere Sicht auf die Welt. Er ist ein anderer geworden, hat sich grundlegend gewandelt. Sein Charakter, sein Charisma und auch sein Körper haben sich entwickelt.\nUm diese Wandlung zu bekräftigen, setzt der Protagonist seine Einsicht in eine Tat um. Er macht etwas, das man ihm vorher nicht zugetraut hätte. Diese Handlung stellt eine neue Qualität in seinem Leben dar. Sie ist der faktische Beweis für die Ernsthaftigkeit seiner neuen Haltung.");
		}
		addDocumentPropertyTextField(guidancePart, "\n\nWandlung: ", PropertyIDs.GUIDANCE_FIELD_TRANSFORMATION);
	}

	private void addCatharsisNegativeToPositive(GuidancePart guidancePart, int flags) {
		// Catharsis after an upward reversal, then sealing and change. The paragraph opened here
		// continues through the link and the gendered text.
		guidancePart.addParagraph("Katharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, "Die Katharsis bildet den Moment der größten ");
		guidancePart.addLink("Emotion", "emotion");
		final boolean isFemale = (flags & kFemale) != 0;
		if (isFemale) {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die positive Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis der Protagonistin: Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gefühle von Jubel, Freude und Erleichterung erfährt sie Erlösung und Heilung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet die Katharsis eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonistin und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", PropertyIDs.GUIDANCE_PART_FINALIZATION,
					"Mit der Wahrheit über sich selbst ist die Protagonistin stärker geworden. Ihre ganze Anspannung fällt von ihr ab. Ihre Gegner bekommen ihre gerechte Strafe.");
		} else {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die positive Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis des Protagonisten: Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gefühle von Jubel, Freude und Erleichterung erfährt er Erlösung und Heilung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonist und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", PropertyIDs.GUIDANCE_PART_FINALIZATION,
					"Mit der Wahrheit über sich selbst ist der Protagonist stärker geworden. Seine ganze Anspannung fällt von ihm ab. Seine Gegner bekommen ihre gerechte Strafe.");
		}
		guidancePart.endParagraph();
		addCommonChange(guidancePart, flags);
	}

	private void addCatharsisPositiveContinued(GuidancePart guidancePart, int flags) {
		// Catharsis after a confirmed success: same structure, with sealing text that confirms the
		// result.
		guidancePart.addParagraph("Katharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, "Die Katharsis bildet den Moment der größten ");
		guidancePart.addLink("Emotion", "emotion");
		final boolean isFemale = (flags & kFemale) != 0;
		if (isFemale) {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die positive Klimax und die Selbsterkenntnis der Protagonistin. Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gefühle von Jubel, Freude und Erleichterung erfährt sie Erlösung und Heilung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet die Katharsis eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonistin und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", PropertyIDs.GUIDANCE_PART_FINALIZATION, "Das positive " +
					"Resultat der schwersten Prüfung bestätigt sich noch einmal und wird damit zementiert. Die ganze Anspannung fällt von der Protagonistin ab. Mit der Wahrheit " +
					"über sich selbst ist sie stärker geworden. Ihre Gegner bekommen ihre gerechte Strafe.");
		} else {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die positive Klimax und die Selbsterkenntnis des Protagonisten. Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gefühle von Jubel, Freude und Erleichterung erfährt er Erlösung und Heilung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonist und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", PropertyIDs.GUIDANCE_PART_FINALIZATION,
					"Das positive " +
					"Resultat der schwersten Prüfung bestätigt sich noch einmal und wird damit zementiert. Die ganze Anspannung fällt vom Protagonisten ab. Mit der Wahrheit " +
					"über sich selbst ist er stärker geworden. Seine Gegner bekommen ihre gerechte Strafe.");
		}
		guidancePart.endParagraph();
		addCommonChange(guidancePart, flags);
	}

	private void addCatharsisPositiveToNegative(GuidancePart guidancePart, int flags) {
		// Catharsis after a downward reversal. It ends with the sealing paragraph and adds no
		// change section.
		guidancePart.addParagraph("Katharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, "Die Katharsis bildet den Moment der größten ");
		guidancePart.addLink("Emotion", "emotion");
		final boolean isFemale = (flags & kFemale) != 0;
		if (isFemale) {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die fatale Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis der Protagonistin: Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gefühle von Trauer, Verzweiflung oder Wut erfährt sie Trost und Linderung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet die Katharsis eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonistin und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", PropertyIDs.GUIDANCE_PART_FINALIZATION,
					"Die Niederlage der Protagonistin ist mit einem sehr schmerzhaften Verlust verbunden. Die Protagonistin ist gebrochen.");
		} else {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die fatale Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis des Protagonisten: Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gefühle von Trauer, Verzweiflung oder Wut erfährt er Trost und Linderung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonist und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", PropertyIDs.GUIDANCE_PART_FINALIZATION,
					"Die Niederlage des Protagonisten ist mit einem sehr schmerzhaften Verlust verbunden. Der Protagonist ist gebrochen.");
		}
	}

	private void addCatharsisNegativeContinued(GuidancePart guidancePart, int flags) {
		// Catharsis after a confirmed failure. Like the downward reversal, it has no change
		// section.
		guidancePart.addParagraph("Katharsis", PropertyIDs.GUIDANCE_PART_KATHARSIS, "Die Katharsis bildet den Moment der größten ");
		guidancePart.addLink("Emotion", "emotion");
		final boolean isFemale = (flags & kFemale) != 0;
		if (isFemale) {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf das Verlieren der letzten Hoffnung und auf die Selbsterkenntnis der Protagonistin. Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gefühle von Trauer, Verzweiflung oder Wut erfährt sie Trost und Linderung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet die Katharsis eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonistin und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", PropertyIDs.GUIDANCE_PART_FINALIZATION,
					"Das negative Resultat der schwersten " +
					"Prüfung bestätigt sich noch einmal und wird damit zementiert. Die Niederlage der Protagonistin ist mit einem sehr schmerzhaften Verlust verbunden. Die " +
					"Protagonistin ist gebrochen.");
		} else {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf das Verlieren der letzten Hoffnung und auf die Selbsterkenntnis des Protagonisten. Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gefühle von Trauer, Verzweiflung oder Wut erfährt er Trost und Linderung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonist und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", PropertyIDs.GUIDANCE_PART_FINALIZATION,
					"Das negative Resultat der schwersten " +
					"Prüfung bestätigt sich noch einmal und wird damit zementiert. Die Niederlage des Protagonisten ist mit einem sehr schmerzhaften Verlust verbunden. Der " +
					"Protagonist ist gebrochen.");
		}
	}

	private GuidancePart createStation11FinalizeNegativeToPositive(int flags) {
		// Marks the plot point 2 reversal with kPlotPoint2Turn, which createCommonEnding reads to
		// pick the happy-end builder. Catharsis is added only for capable figures, then the
		// subplots paragraph and station 12 positive.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 10);
		flags |= kPlotPoint2Turn;
		if ((flags & kCapableToLearn) != 0) {
			addCatharsisNegativeToPositive(guidancePart, flags);
		}
		addSubplotsParagraph(guidancePart);
		GuidancePart nextPart = createStation12Positive(flags);
		guidancePart.setNextPart(nextPart);
		return guidancePart;
	}

	private GuidancePart createStation11FinalizeContinuedPositive(int flags) {
		// Confirmed success: no kPlotPoint2Turn, so createCommonEnding later uses
		// createHappyEndContinuedPositive.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 10);
		if ((flags & kCapableToLearn) != 0) {
			addCatharsisPositiveContinued(guidancePart, flags);
		}
		addSubplotsParagraph(guidancePart);
		GuidancePart nextPart = createStation12Positive(flags);
		guidancePart.setNextPart(nextPart);
		return guidancePart;
	}

	private GuidancePart createStation11FinalizePositiveToNegative(int flags) {
		// The downward reversal also sets kPlotPoint2Turn. Its path leads to station 12 negative,
		// and createCommonEnding reads the bit only together with kPositiveEnding.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 10);
		flags |= kPlotPoint2Turn;
		if ((flags & kCapableToLearn) != 0) {
			addCatharsisPositiveToNegative(guidancePart, flags);
		}
		addSubplotsParagraph(guidancePart);
		GuidancePart nextPart = createStation12Negative(flags);
		guidancePart.setNextPart(nextPart);
		return guidancePart;
	}

	private GuidancePart createStation11FinalizeContinuedNegative(int flags) {
		// Confirmed failure: catharsis for capable figures, subplots, then station 12 negative.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 10);
		if ((flags & kCapableToLearn) != 0) {
			addCatharsisNegativeContinued(guidancePart, flags);
		}
		addSubplotsParagraph(guidancePart);
		GuidancePart nextPart = createStation12Negative(flags);
		guidancePart.setNextPart(nextPart);
		return guidancePart;
	}

	private void addStation12Heading(GuidancePart guidancePart, int flags) {
		// Station 12 heading at index 11: six to twelve sections give "X 6" to "X 12". Smaller
		// layouts add nothing.
		guidancePart.addStationInteraction("Diesen Abschnitt", 10);
		final String unitName = getStructureUnitName(flags);
		if ((flags & kSixStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 6", 11, PropertyIDs.OUTLINE);
		else if ((flags & kSevenStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 7", 11, PropertyIDs.OUTLINE);
		else if ((flags & kEightStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 8", 11, PropertyIDs.OUTLINE);
		else if ((flags & kNineStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 9", 11, PropertyIDs.OUTLINE);
		else if ((flags & kTenStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 10", 11, PropertyIDs.OUTLINE);
		else if ((flags & kElevenStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 11", 11, PropertyIDs.OUTLINE);
		else if ((flags & kTwelveStations) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 12", 11, PropertyIDs.OUTLINE);
	}

	private GuidancePart createStation12Positive(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 11);
		// kPositiveEnding is set here and nowhere else. createCommonEnding uses it to offer the
		// happy-end choice.
		flags |= kPositiveEnding;
		addStation12Heading(guidancePart, flags);
		// New-balance text chosen by ability to learn and gender, then the new-life field and the
		// closing block. Capable figures go on to the last twist; incapable ones get only the
		// closing paragraph.
		if ((flags & kCapableToLearn) != 0) {
			if ((flags & kFemale) != 0) {
				guidancePart.addParagraph("Neues Gleichgewicht", PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"Die Protagonistin kehrt mit ihrem Lohn in ihr altes Leben zurück. Aber es wird nicht mehr das Gleiche sein wie zuvor. Die Protagonistin ist gereift. Sie hat ihren inneren Frieden gefunden. Alles, was sie im Verlauf der Geschichte gelernt hat, kann sie nun anwenden. Sie kann ihre gewonnenen Erfahrungen und Erkenntnisse in ihr Leben integrieren. Damit bereichert sie ihren Alltag und lässt ihre Mitmenschen an ihrer Entwicklung teilhaben.");
			} else {
				guidancePart.addParagraph("Neues Gleichgewicht", PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"Der Protagonist kehrt mit seinem Lohn in sein altes Leben zurück. Aber es wird nicht mehr das Gleiche sein wie zuvor. Es beinhaltet eine neue Perspektive. Der Protagonist ist gereift. Er hat seinen inneren Frieden gefunden. Alles, was er im Verlauf der Geschichte gelernt hat, kann er nun anwenden. Er kann seine gewonnenen Erfahrungen und Erkenntnisse in sein Leben integrieren. Damit bereichert er seinen Alltag und lässt seine Mitmenschen an seiner Entwicklung teilhaben.");
			}
		} else {
			if ((flags & kFemale) != 0) {
				guidancePart.addParagraph("Neues Gleichgewicht", PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"Die Protagonistin kehrt mit ihrem Lohn in ihr altes Leben zurück. Aber ihrem Gewinn ist auch ein persönliches Scheitern verbunden: Denn menschlich ist die Protagonistin noch nicht bei sich angekommen. Das Ende ist somit ein ambivalenter, ironischer Schluss. So ist das Leben.");
			} else {
				guidancePart.addParagraph("Neues Gleichgewicht", PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"Der Protagonist kehrt mit seinem Lohn in sein altes Leben zurück. Aber seinem Gewinn ist auch ein persönliches Scheitern verbunden: Denn menschlich ist der Protagonist noch nicht bei sich angekommen. Das Ende ist somit ein ambivalenter, ironischer Schluss. So ist das Leben.");
			}
		}
		addNewLiveField(guidancePart, "Neues Gleichgewicht");
		if ((flags & kCapableToLearn) != 0) {
			addCommonContinuedCapable(guidancePart, flags);
		} else {
			addCommonContinuedIncapable(guidancePart, flags);
		}
		return guidancePart;
	}

	// ========================================================================
	// STATION 12
	// ========================================================================

	private GuidancePart createStation12Negative(int flags) {
		// Sad ending: no kPositiveEnding, so if a last twist follows, createCommonEnding goes
		// straight to the open end.
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);
		addStation12Heading(part, flags);

		if ((flags & kCapableToLearn) != 0) {
			if ((flags & kFemale) != 0) {
				part.addParagraph(
						"Neues Gleichgewicht",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"Die Protagonistin kehrt mit leeren Händen in ihr altes Leben zurück. Sie muss nun mit dieser Niederlage zurechtkommen. Aber dadurch ist sie gereift. Sie muss den höchsten Preis für ihre bittere Erkenntnis bezahlen. Vielleicht muss sie sogar mit ihrem Leben bezahlen. Der Zuschauer muss – da ihm kein Happy End präsentiert wird – selbst einen positiven Ausgleich seines Gefühlshaushaltes schaffen. Dies geht über eine passive Konsumhaltung hinaus und verlangt von ihm eine eigenständige emotionale Verarbeitung.\nMit dem Verlust ist aber eventuell auch ein Gewinn verbunden: Wenn die Protagonistin aus ihren Fehlern gelernt hat, wenn sie ihrem Need ein Stück nähergekommen ist, wenn sich die verfeindeten Parteien versöhnen, wenn die Chance zu einem Neuanfang ergriffen wird – dann wird aus einem einseitigen negativen Ende ein ambivalenter, ironischer Schluss. Denn so ist das Leben.");
			}
			else { // Protagonist
				part.addParagraph(
						"Neues Gleichgewicht",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"Der Protagonist kehrt mit leeren Händen in sein altes Leben zurück. Er muss nun mit dieser Niederlage zurechtkommen. Aber dadurch ist er gereift. Er muss den höchsten Preis für seine bittere Erkenntnis bezahlen. Vielleicht muss er sogar mit seinem Leben bezahlen. Der Zuschauer muss – da ihm kein Happy End präsentiert wird – selbst einen positiven Ausgleich seines Gefühlshaushaltes schaffen. Dies geht über eine passive Konsumhaltung hinaus und verlangt von ihm eine eigenständige emotionale Verarbeitung.\nMit dem Verlust ist aber eventuell auch ein Gewinn verbunden: Wenn der Protagonist aus seinen Fehlern gelernt hat, wenn er seinem Need ein Stück nähergekommen ist, wenn sich die verfeindeten Parteien versöhnen, wenn die Chance zu einem Neuanfang ergriffen wird – dann wird aus einem einseitigen negativen Ende ein ambivalenter, ironischer Schluss. Denn so ist das Leben.");
			}
		}
		else {
			if ((flags & kFemale) != 0) {
				part.addParagraph(
						"Neues Gleichgewicht",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"Die Protagonistin kehrt mit leeren Händen in ihr altes Leben zurück. Sie muss nun mit dieser Niederlage zurechtkommen und ist zudem als Mensch gescheitert. Sie muss den höchsten Preis bezahlen. Vielleicht muss sie sogar mit ihrem Leben bezahlen. Der Zuschauer muss – da ihm kein Happy End präsentiert wird – selbst einen positiven Ausgleich seines Gefühlshaushaltes schaffen. Dies geht über eine passive Konsumhaltung hinaus und verlangt von ihm eine eigenständige emotionale Verarbeitung.\nMit dem Negativen ist aber eventuell auch etwas Positives verbunden: Wenn sich die verfeindeten Parteien versöhnen, wenn die Chance zu einem Neuanfang ergriffen wird, wenn Konsequenzen gezogen werden – dann wird aus einem einseitigen negativen Ende ein ambivalenter Schluss.");
			}
			else { // Protagonist
				part.addParagraph(
						"Neues Gleichgewicht",
						PropertyIDs.GUIDANCE_PART_NEW_BALANCE,
						"Der Protagonist kehrt mit leeren Händen in sein altes Leben zurück. Er muss nun mit dieser Niederlage zurechtkommen und ist zudem als Mensch gescheitert. Er muss den höchsten Preis bezahlen. Vielleicht muss er sogar mit seinem Leben bezahlen. Der Zuschauer muss – da ihm kein Happy End präsentiert wird – selbst einen positiven Ausgleich seines Gefühlshaushaltes schaffen. Dies geht über eine passive Konsumhaltung hinaus und verlangt von ihm eine eigenständige emotionale Verarbeitung.\nMit dem Negativen ist aber eventuell auch etwas Positives verbunden: Wenn sich die verfeindeten Parteien versöhnen, wenn die Chance zu einem Neuanfang ergriffen wird, wenn Konsequenzen gezogen werden – dann wird aus einem einseitigen negativen Ende ein ambivalenter Schluss.");
			}
		}
		addNewLiveField(part, "Neues Gleichgewicht");

		if ((flags & kCapableToLearn) != 0) {
			addCommonContinuedCapable(part, flags);
		}
		else {
			addCommonContinuedIncapable(part, flags);
		}

		return part;
	}

	// ========================================================================
	// COMMON: Continued (capable)
	// ========================================================================

	/**
	 * Abschluss for continued story - always leads to Letzter Twist and Ende.
	 */
	private void addCommonContinuedCapable(final GuidancePart part, final int flags) {
		if ((flags & kFemale) != 0) {
			part.addParagraph(
					"Abschluss",
					PropertyIDs.GUIDANCE_PART_FINISH,
					"Alles hat sich gelöst, alle Storylines sind zu Ende geführt. Der Zuschauer erwartet nun nichts mehr. Eine neue Ordnung ist hergestellt. Die Beziehungen der Protagonistin sind jetzt auf einer anderen Ebene. Auch die Welt ist jetzt in den Augen der Protagonistin eine andere: Es gibt einen neuen Sinn. Nun wäre die Gelegenheit, den Schlüsselsatz oder das Leitmotiv vom Anfang noch einmal aufzugreifen: Hat der Schlüsselsatz nun einen Bedeutungswandel erfahren? Hat sich das Leitmotiv modifiziert? Inwiefern versinnbildlichen diese Veränderungen die Entwicklung der Geschichte? Ruhe kehrt wieder ein. Aus einer fließenden, beweglichen Situation wird wieder ein fester Aggregatszustand: ein neuer Status Quo.");
		}
		else { // Protagonist
			part.addParagraph(
					"Abschluss",
					PropertyIDs.GUIDANCE_PART_FINISH,
					"Alles hat sich gelöst, alle Storylines sind zu Ende geführt. Der Zuschauer erwartet nun nichts mehr. Eine neue Ordnung ist hergestellt. Die Beziehungen des Protagonisten sind jetzt auf einer anderen Ebene. Auch die Welt ist jetzt in den Augen des Protagonisten eine andere: Es gibt einen neuen Sinn. Nun wäre die Gelegenheit, den Schlüsselsatz oder das Leitmotiv vom Anfang noch einmal aufzugreifen: Hat der Schlüsselsatz nun einen Bedeutungswandel erfahren? Hat sich das Leitmotiv modifiziert? Inwiefern versinnbildlichen diese Veränderungen die Entwicklung der Geschichte? Ruhe kehrt wieder ein. Aus einer fließenden, beweglichen Situation wird wieder ein fester Aggregatszustand: ein neuer Status Quo.");
		}
		// addCommonFinal adds the last-twist choice, the only route to createCommonEnding in this
		// file.
		addCommonFinal(part, flags);
	}

	/**
	 * Abschluss for ended story (incapable).
	 */
	private void addCommonContinuedIncapable(final GuidancePart part, final int flags) {
		// Closing paragraph for a figure unable to learn, without the relationship sentences of
		// the capable version. No addCommonFinal call follows, so this path offers no last-twist
		// choice and no ending sections.
		part.addParagraph(
				"Abschluss",
				PropertyIDs.GUIDANCE_PART_FINISH,
				"Alles hat sich gelöst, alle Storylines sind zu Ende geführt. Der Zuschauer erwartet nun nichts mehr. Eine neue Ordnung ist hergestellt. Nun wäre die Gelegenheit, den Schlüsselsatz oder das Leitmotiv vom Anfang noch einmal aufzugreifen: Hat der Schlüsselsatz nun einen Bedeutungswandel erfahren? Hat sich das Leitmotiv modifiziert? Inwiefern versinnbildlichen diese Veränderungen die Entwicklung der Geschichte? Ruhe kehrt wieder ein. Aus einer fließenden, beweglichen Situation wird wieder ein fester Aggregatszustand: ein neuer Status Quo.");
	}

	/**
	 * Adds the common final sequence: Letzter Twist -> Ende
	 */
	private void addCommonFinal(final GuidancePart part, final int flags) {
		// Letzter Twist (optional)
		part.addParagraph(
				"Letzter Twist",
				PropertyIDs.GUIDANCE_PART_LAST_TWIST,
				"Anstatt des vermeintlichen Endes der Geschichte kann es ganz zum Schluss, meistens in der letzten Szene bzw. in den allerletzten Einstellungen, nochmals eine völlig unverhoffte Wendung geben: den letzten Twist.\nEin Paradebeispiel für einen letzten Twist ist, dass das vermeintlich tote Ungeheuer doch nicht tot ist…");
		// The sentence opens before the choice on LAST_TWIST_DIRECTION and is closed with the
		// gendered tail.
		part.addText("\n\nDer letzte Twist ist ");
		part.insertChoice(PropertyIDs.LAST_TWIST_DIRECTION);
		// 0x100000 marks that a last twist exists
		part.addOption(new GuidancePart.Option("positiv") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(flags | kLastTwist);
			}
		});
		// "positiv" and "negativ" both add kLastTwist and lead to the same builder. Only "nicht
		// vorhanden" omits the bit, and with it the "Letzter Twist" outline entry.
		part.addOption(new GuidancePart.Option("negativ") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(flags | kLastTwist);
			}
		});
		part.addOption(new GuidancePart.Option("nicht vorhanden") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonEnding(flags);
			}
		});
		if ((flags & kFemale) != 0) {
			part.addText(" für die Protagonistin.");
		}
		else {
			part.addText(" für den Protagonisten.");
		}
	}

	// ========================================================================
	// COMMON ENDING
	// ========================================================================

	/**
	 * Adds the Happy End choice that leads to perfect or imperfect content.
	 */
	private void addHappyEndChoice(final GuidancePart part, final GuidancePart perfectPart, final GuidancePart imperfectPart) {
		// Happy-end choice on HAPPY_END_TYPE, whose options return the two prebuilt parts.
		part.addText("\n\nDas Happy End ist ");
		part.insertChoice(PropertyIDs.HAPPY_END_TYPE);
		part.addOption(new GuidancePart.Option("perfekt") {
			@Override
			public GuidancePart createNextPart() {
				return perfectPart;
			}
		});
		part.addOption(new GuidancePart.Option("getrübt") {
			@Override
			public GuidancePart createNextPart() {
				return imperfectPart;
			}
		});
		part.addText(".");
	}

	/**
	 * Adds the Happy End text for perfect.
	 */
	private void addHappyEndPerfect(final GuidancePart part, final int flags) {
		// Four texts chosen by gender and kWantNeedMatch. With a match, want and need come true
		// together; otherwise the figure chose the need and still receives the old want.
		if ((flags & kFemale) != 0) {
			if ((flags & kWantNeedMatch) != 0) {
				part.addParagraph(
						"Happy End auf ganzer Linie",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"Der Traum der Protagonistin hat sich erfüllt: Mit ihrem Want wird auch ihr Need wahr. Ihr materieller Lohn - z.B. Wohlstand für ihre Familie, das Verhindern einer Katastrophe, das Bestehen einer Prüfung - hat gleichzeitig auch einen immateriellen Wert für sie: Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder das Finden ihrer Liebe.");
			}
			else {
				part.addParagraph(
						"Happy End auf ganzer Linie",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"Die Protagonistin hat ihrem Need unwiderruflich den Vorrang gegeben – für den Preis, ihr altes Want dafür zu opfern. Sie hat sich damit gegen einen materiellen und für einen ideellen Wert entschieden. Doch wider Erwarten erfüllt sich nicht nur ihr neues, needgesteuertes Want, sondern - quasi als Zugabe - auch noch ihr altes Want. Es ist eine positive Ironie des Schicksals: Sie wird doppelt beschenkt: materiell - mit Reichtum, einem Sieg oder Karrieresprung - und immateriell: mit Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder einer Liebe.");
			}
		}
		else { // Protagonist
			if ((flags & kWantNeedMatch) != 0) {
				part.addParagraph(
						"Happy End auf ganzer Linie",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"Der Traum des Protagonisten hat sich erfüllt: Mit seinem Want wird auch sein Need wahr. Sein materieller Lohn - z.B. Wohlstand für seine Familie, das Verhindern einer Katastrophe, das Bestehen einer Prüfung - hat gleichzeitig auch einen immateriellen Wert für ihn: Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder das Finden seiner Liebe.");
			}
			else {
				part.addParagraph(
						"Happy End auf ganzer Linie",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"Der Protagonist hat seinem Need unwiderruflich den Vorrang gegeben – für den Preis, sein altes Want dafür zu opfern. Er hat sich damit gegen einen materiellen und für einen ideellen Wert entschieden. Doch wider Erwarten erfüllt sich nicht nur sein neues, needgesteuertes Want, sondern - quasi als Zugabe - auch noch sein altes Want. Es ist eine positive Ironie des Schicksals: Er wird doppelt beschenkt: materiell - mit Reichtum, einem Sieg oder Karrieresprung - und immateriell: mit Freiheit, Achtung, Gerechtigkeit, Weisheit, Gewissheit oder einer Liebe.");
			}
		}
	}

	/**
	 * Adds the Happy End text for imperfect.
	 */
	private void addHappyEndImperfect(final GuidancePart part, final int flags) {
		// Imperfect happy end with the same four-way pick. With a match, only the need comes true;
		// without one, the old want was given up for the new one.
		if ((flags & kFemale) != 0) {
			if ((flags & kWantNeedMatch) != 0) {
				part.addParagraph(
						"Happy End mit Wermutstropfen",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"Das Need der Protagonistin hat sich erfüllt, jedoch nicht ihr Want. Aber sie kann es jetzt loslassen. Denn auch, wenn sie ihr Ziel nicht erreicht hat, so haben ihre Erfahrungen trotzdem dazu geführt, dass ihre innerste Sehnsucht wahr wird: ihr Bedürfnis nach Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl - oder gerade weil - es kein Happy End auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein, da es der Komplexität der Geschichte gerecht wird.");
			}
			else {
				part.addParagraph(
						"Happy End mit Wermutstropfen",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"Die Protagonistin hat sich für ihr neues Want entschieden, das im Einklang mit ihrem Need steht, und dafür ihr altes Want geopfert. Doch der Verlust hält sich in Grenzen, da das alte Want nicht mehr die gleiche Bedeutung für sie hat wie zu Beginn der Geschichte. Stattdessen hat sie nun etwas viel Wertvolleres bekommen, das sie nach ihren Erfahrungen zu schätzen und zu hüten weiß: Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl - oder gerade weil - es kein Happy End auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein, da es der Komplexität der Geschichte gerecht wird.");
			}
		}
		else { // Protagonist
			if ((flags & kWantNeedMatch) != 0) {
				part.addParagraph(
						"Happy End mit Wermutstropfen",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"Das Need des Protagonisten hat sich erfüllt, jedoch nicht sein Want. Aber er kann es jetzt loslassen. Denn auch, wenn er sein Ziel nicht erreicht hat, so haben seine Erfahrungen trotzdem dazu geführt, dass seine innerste Sehnsucht wahr wird: sein Bedürfnis nach Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl - oder gerade weil - es kein Happy End auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein, da es der Komplexität der Geschichte gerecht wird.");
			}
			else {
				part.addParagraph(
						"Happy End mit Wermutstropfen",
						PropertyIDs.GUIDANCE_PART_HAPPY_END,
						"Der Protagonist hat sich für sein neues Want entschieden, das im Einklang mit seinem Need steht, und dafür sein altes Want geopfert. Doch der Verlust hält sich in Grenzen, da das alte Want nicht mehr die gleiche Bedeutung für ihn hat wie zu Beginn der Geschichte. Stattdessen hat er nun etwas viel Wertvolleres bekommen, das er nach seinen Erfahrungen zu schätzen und zu hüten weiß: Freiheit, Selbstachtung, Gerechtigkeit, Weisheit, Gewissheit oder Liebe. Obwohl - oder gerade weil - es kein Happy End auf ganzer Linie ist, kann es trotzdem emotional sehr befriedigend sein, da nur dieses Ende der Komplexität der Geschichte gerecht wird.");
			}
		}
	}

	/**
	 * Creates a Happy End part for a negative-to-positive ending.
	 */
	private GuidancePart createHappyEndNegativeToPositive(final int flags, final boolean perfect) {
		// Happy end after an upward reversal. The body equals createHappyEndContinuedPositive; the
		// two names only mark which path led here.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if (perfect) {
			addHappyEndPerfect(part, flags);
		}
		else {
			addHappyEndImperfect(part, flags);
		}
		addCommonOpenEnd(part, flags);
		return part;
	}

	/**
	 * Creates a Happy End part following continued (positive) end.
	 */
	private GuidancePart createHappyEndContinuedPositive(final int flags, final boolean perfect) {
		// Happy end after a confirmed success, with a text and follow-up identical to the reversal
		// variant.
		GuidancePart part = new GuidancePart(fGuidancePanel, 10);
		if (perfect) {
			addHappyEndPerfect(part, flags);
		}
		else {
			addHappyEndImperfect(part, flags);
		}
		addCommonOpenEnd(part, flags);
		return part;
	}

	/**
	 * Creates the common ending sequence.
	 */
	private GuidancePart createCommonEnding(final int flags) {
		// Final part, constructed with 11. Outline entry 7 appears only when a last twist exists.
		// With kPositiveEnding, the happy-end choice follows, its builder picked by
		// kPlotPoint2Turn, and both quality variants are built at once. Otherwise the open end is
		// added directly. Example: a confirmed success with a "positiv" twist goes to
		// createHappyEndContinuedPositive.
		GuidancePart part = new GuidancePart(fGuidancePanel, 11);

		if ((flags & kLastTwist) != 0) {
			addTurningPointOutline(part, 7, "Letzter Twist");
		}

		if ((flags & kPositiveEnding) != 0) {
			if ((flags & kPlotPoint2Turn) != 0) {
				addHappyEndChoice(
						part,
						createHappyEndNegativeToPositive(flags, true),
						createHappyEndNegativeToPositive(flags, false));
			}
			else {
				addHappyEndChoice(
						part,
						createHappyEndContinuedPositive(flags, true),
						createHappyEndContinuedPositive(flags, false));
			}
		}
		else {
			addCommonOpenEnd(part, flags);
		}

		return part;
	}

	/**
	 * Adds the common open end section.
	 */
	private void addCommonOpenEnd(final GuidancePart part, final int flags) {
		// Offenes Ende
		part.addParagraph(
				"Offenes Ende",
				PropertyIDs.GUIDANCE_PART_OPEN_END,
				"In einem offenen Ende sind die Konsequenzen der Handlung noch unklar bzw. nicht absehbar: ");
		// Gendered question inside the open-end paragraph, then the explanation and the kiss-off
		// section. Reached either after a happy-end text or directly for sad endings.
		if ((flags & kFemale) != 0) {
			part.addText("Wie kommen die Figuren, v.a. die Protagonistin, mit der neuen Situation zurecht? ");
		}
		else {
			part.addText("Wie kommen die Figuren, v.a. der Protagonist, mit der neuen Situation zurecht? ");
		}
		part.addText(
				"Neue Probleme sind bereits zu erahnen. Dennoch kann der Autor durch seine Narration eine implizite Prognose über die weitere Entwicklung nach dem Ende der Geschichte abgeben.\nManchmal wird ein Ende fälschlicherweise als offen bezeichnet. Tatsächlich entsteht dieser Eindruck, weil die Klimax und somit das Ende fehlt. Auch ein offenes Ende ist „vollwertig“ und abgeschlossen. Es reißt jedoch bereits eine neue Frage an und lässt einen Interpretationsspielraum für den Zuschauer zu, indem es ihm einen Ausblick auf die Zeit nach dem Ende der Geschichte gibt. Dadurch hallt die Geschichte über ihr Ende hinaus nach und regt zur Auseinandersetzung an.");
		addCommonKissOff(part, flags);
	}

	/**
	 * Adds the common kiss-off section (Letztes Bild und Kiss-Off).
	 */
	private void addCommonKissOff(final GuidancePart part, final int flags) {
		// Letztes Bild
		part.addParagraph(
				"Letztes Bild",
				PropertyIDs.GUIDANCE_PART_FINAL_IMAGE,
				"Das letzte Bild gibt das Gefühl bzw. die Stimmung wieder, mit der der Zuschauer nach Hause geht. Es erhebt sich über die unmittelbare Geschichte und verweist noch einmal auf das Thema des Films. Das letzte Bild kann auch durch einen letzten Satz ergänzt werden (z.B. einen Off-Kommentar).");
		// Last-image field. The kiss-off section and its field follow, then the station
		// interaction "Schluss" with index 11, the last call on every path that reaches the
		// ending.
		addDocumentPropertyTextField(part, "\n\nLetztes Bild: ", PropertyIDs.GUIDANCE_FIELD_LAST_IMAGE);

		// Kiss-Off
		part.addParagraph(
				"Kiss-Off",
				PropertyIDs.GUIDANCE_PART_KISS_OFF,
				"Der Kiss-Off ist der endgültige Rausschmeißer aus der Geschichte. Er kann ein Epilog, ein Schlusstext oder eine Schlusspointe sein. Diese kann auch das Ende noch einmal in Frage stellen oder wieder öffnen. Dabei kann der Kiss-Off auch erst während oder nach den Abspanntiteln kommen. Er macht deutlich, dass nun wirklich Schluss ist und setzt ein Ausrufezeichen an das Ende der Geschichte!");
		addDocumentPropertyTextField(part, "\n\nKiss-Off: ", PropertyIDs.GUIDANCE_FIELD_KISS_OFF);

		// Station interaction for the closing station
		part.addStationInteraction("Schluss", 11);
	}
}
