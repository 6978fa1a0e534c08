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
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Shell;

// German guidance for the main storyline.
// Flag bits: 0x2000 = female subject, 0x800 = hero; 0x8000000, 0x10000000, 0x20000000 and
// 0x40000000 select the structure unit (act, sequence, stage, step).
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	GuidanceBuilderMainPlotGerman(GuidancePanel guidancePanel, ScriptDocument doc) {
		super(guidancePanel, doc);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected GuidancePart createIntroduction() {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		// Paragraph text is built in pieces: the opening text, links and plain text are appended
		// in order, so each fragment keeps its leading or trailing space to join correctly.
		part.addParagraph("Guidance für die Haupt-Storyline", 0x000000AA,
			"Die Guidance reagiert auf den individuellen strukturellen Verlauf der Geschichte. Jede ");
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

		addDocumentPropertyTextField(part,
			"\n\nThema: ", 204, 2);

		part.addParagraph("Logline", 0x00000171, 
			"Die Logline bringt die Handlung der Geschichte in wenigen Worten auf den Punkt, ohne bereits das Ende vorwegzunehmen. Sie beinhaltet die ");
		part.addLink("Hauptfigur", "figuren/#Protagonist");
		part.addText(" und deren ");
		part.addLink("Grundkonflikt", "narrative-kategorien/#Konflikt");
		part.addText(" bzw. Herausforderung. Beispiele für Loglines sind: 'Ein Mann sucht seine Familie', 'Eine Nonne läuft Amok', 'Eine Lehrerin kämpft um ihre Ehre'.");
		addDocumentPropertyTextField(part,
			"\n\nLogline: ", 348, 3);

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
			"\n\nPrämisse: ", 349, 6);
		
		// The flag chain starts at zero here; every later part only ORs bits into this value.
		appendCharacterChoice(part, 0);
		
		return part;
	}
	
	private String getStructureUnitName(int flags) {
		if ((flags & 0x8000000) != 0)
			return "Akt";
		else if ((flags & 0x10000000) != 0)
			return "Sequenz";
		else if ((flags & 0x20000000) != 0)
			return "Stadium";
		else if ((flags & 0x40000000) != 0)
			return "Step";
		else
			return "";
	}

	/**
	 * Offers the main-character choice and then the gender choice. Each gender option leads to the
	 * protagonist choice with the flags it was given.
	 */
	private void appendCharacterChoice(GuidancePart part, int flags) {
		// Closes the paragraph the caller left open (the Prämisse paragraph) so the character text
		// starts outside it.
		part.endParagraph();
		part.addText("\n\nDie <b>Hauptfigur</b> der Haupt-Storyline (und damit der gesamten Story) ist ");

		// The shell is fetched from the panel on each call rather than captured once, so the
		// dialog uses whatever shell the panel has when the action runs.
		IContributionItem addCharacterItem = new ActionContributionItem(new AddCharacterAction(new ShellProvider() {
			public Shell getShell() { return fGuidancePanel.getShell(); }
		}, fDocument)
		{
			// Links the newly created character as the storyline's main character, passing this
			// action as the source of the change.
			protected void characterCreated(com.obrivik.model.Character character) {
				// link the new character as main character of the storyline
				ReferenceProperty property = (ReferenceProperty)fGuidancePanel.getPropertyContainer().findProperty(fDocument.getMainCharacterOptionPropertyInfo().getID());
				property.setValue(this, character.getID());
			}
		});
		
		// sets the gender for a main character that has not been created yet
		class NoCharacterGenderAction extends Action {
			private final int fGender;

			/**
			 * AS_RADIO_BUTTON makes each gender entry render as a radio item in the menu.
			 */
			public NoCharacterGenderAction(String text, int gender) {
				super(text, AS_RADIO_BUTTON);
				this.fGender = gender;
			}

			public void run() {
				ScriptElement propertyContainer = fGuidancePanel.getPropertyContainer();
				// If either property is absent from the panel's container, run returns without
				// changing anything.
				OptionProperty genderProperty = (OptionProperty)propertyContainer.findProperty(20);
				if (genderProperty == null)
					return;
				ReferenceProperty characterProperty = (ReferenceProperty)propertyContainer.findProperty(118);
				if (characterProperty == null)
					return;
				// Both changes form one compound edit, so a single undo restores the gender and
				// the character link together; the finally block closes the edit even if a
				// setValue call throws.
				try {
					fDocument.startCompoundEdit();
					// The gender is written before the character link is cleared. Each change that
					// setValue reports as done triggers updateParts, so one run can refresh the
					// parts twice.
					if (genderProperty.setValue(fGuidancePanel, fGender))
						fGuidancePanel.updateParts();
					if (characterProperty.setValue(fGuidancePanel, null))
						fGuidancePanel.updateParts();
				} finally {
					fDocument.endCompoundEdit();
				}
			}
		}
		
		// The numbers are the stored gender values and do not follow menu order: "weiblich" stores
		// 1 and "männlich" stores 0, although "weiblich" is listed first.
		IContributionItem femaleItem = new ActionContributionItem(new NoCharacterGenderAction("weiblich", 1));
		IContributionItem maleItem = new ActionContributionItem(new NoCharacterGenderAction("männlich", 0));
		IContributionItem diverseItem = new ActionContributionItem(new NoCharacterGenderAction("divers", 2));
		IContributionItem genderlessItem = new ActionContributionItem(new NoCharacterGenderAction("geschlechtslos", 3));
		IContributionItem unspecifiedItem = new ActionContributionItem(new NoCharacterGenderAction("unbestimmten Geschlechts", 4));
		
		// Menu order is fixed here: separator, the five gender radio items, separator, then the
		// add and edit character actions.
		List<IContributionItem> items = new ArrayList<IContributionItem>();
		items.add(new Separator());
		items.add(femaleItem);
		items.add(maleItem);
		items.add(diverseItem);
		items.add(genderlessItem);
		items.add(unspecifiedItem);
		items.add(new Separator());
		items.add(addCharacterItem);
		items.add(new ActionContributionItem(fGuidancePanel.fEditCharacterAction));
		
		part.insertDynamicChoice(fGuidancePanel.getPropertyContainer(), 
				fDocument.getMainCharacterOptionPropertyInfo().getID(),
				fGuidancePanel.fMainCharacterValidator, items);

		part.addText(".\n");
		// Both branches of this provider depend on whether a main character is currently set,
		// which is evaluated on every call.
		part.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				ScriptElement mainCharacter = fGuidancePanel.getMainCharacter();
				if (mainCharacter != null)
					return mainCharacter;
				else
					return fGuidancePanel.getPropertyContainer();
			}
			// Reads property 117 from the main character when one exists, otherwise property 20
			// from the panel's container. This matches the container chosen in
			// getPropertyContainer above.
			public int getPropertyID() {
				if (fGuidancePanel.getMainCharacter() != null)
					return 117;
				else
					return 20;
			}
			// Shown only while a main character exists and its property 117 still has its default
			// value. Without a main character this choice stays hidden.
			public boolean isVisible() {
				ScriptElement element = fGuidancePanel.getMainCharacter();
				if (element == null)
					return false;
				return element.findProperty(117).isDefaultValue();
			}
		});
		
		// prepend normal choice
		part.prependChoice("Die Figur ist ");
		
		// Only "weiblich" sets 0x2000. Every other choice, including "divers", "geschlechtslos"
		// and "unbestimmten Geschlechts", passes the flags unchanged and so gets the masculine
		// wording in later parts.
		part.addOption(new GuidancePart.Option("weiblich") {
			public GuidancePart createNextPart() { return createProtagonistChoice(flags | 0x2000); }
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
		
		part.appendChoice(".\n");
	}

	/**
	 * "Sie" refers to "Die Figur", so this sentence stays the same for every gender. The options
	 * that follow pick their wording from bit 0x2000.
	 */
	private GuidancePart createProtagonistChoice(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addText("Sie ist ");
		// Property 21 is read from the main character if one exists, otherwise from the panel's
		// container, and it is always shown.
		part.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				ScriptElement mainCharacter = fGuidancePanel.getMainCharacter();
				if (mainCharacter != null)
					return mainCharacter;
				else
					return fGuidancePanel.getPropertyContainer();
			}
			public int getPropertyID() {
				return 21;
			}
			public boolean isVisible() {
				// always visible
				return true;
			}
		});
		
		String e1, e2, e3, e4, e5;
		// With 0x2000 set, all five labels use the feminine form. Otherwise they use the masculine
		// form.
		if ((flags & 0x2000) != 0) {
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
	 * Adds no text of its own and only chains to the structure part. It does not add the hero bit
	 * 0x800.
	 */
	private GuidancePart createNeutral(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.setNextPart(createStructurePart(flags));
		return part;
	}
	
	private GuidancePart createHero(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		if ((flags & 0x2000) != 0) {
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
		
		// Sets the hero bit before the structure part. Example: a female hero passes 0x2000 |
		// 0x800 = 0x2800.
		part.setNextPart(createStructurePart(flags | 0x800));
		return part;
	}
	
	private GuidancePart createComicHero(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		if ((flags & 0x2000) != 0) {
			part.addParagraph("Eigenschaften der komischen Heldin", 0x0000001F, null);
			part.addText("Die komische Heldin zeichnet sich durch eine ignorante Unverwundbarkeit und dem Fehlen jeglicher Selbstzweifel aus. Was auch immer sie tut bzw. egal was passiert, sie erholt sich immer wieder und triumphiert am Ende. Ein weiteres Charakteristikum ist ihre Verblendung, mit der sie in grenzenloser Selbstüberschätzung und mit heiligem Ernst ein Ziel verfolgt, das objektiv gesehen nichtig, banal oder völlig aussichtslos ist. Indem die komische Heldin ihren subjektiven Glücksanspruch gegen den Widerstand der Umwelt behauptet, wird sie zur Glücksritterin, Hochstaplerin oder Heldin wider Willen.");
		} else {
			part.addParagraph("Eigenschaften des komischen Helden", 0x0000001F, null);
			part.addText("Der komische Held zeichnet sich durch eine ignorante Unverwundbarkeit und dem Fehlen jeglicher Selbstzweifel aus. Was auch immer er tut bzw. egal was passiert, er erholt sich immer wieder und triumphiert am Ende. Ein weiteres Charakteristikum ist seine Verblendung, mit der er in grenzenloser Selbstüberschätzung und mit heiligem Ernst ein Ziel verfolgt, das objektiv gesehen nichtig, banal oder völlig aussichtslos ist. Indem der komische Held seinen subjektiven Glücksanspruch gegen den Widerstand der Umwelt behauptet, wird er zum Glücksritter, Hochstapler oder Held wider Willen.");
		}
		// The comic hero also sets the hero bit 0x800, so the structure part receives the same
		// flags as for a plain hero of the same gender.
		part.setNextPart(createStructurePart(flags | 0x800));
		return part;
	}
}
