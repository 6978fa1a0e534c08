package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.property.OptionPropertyInfo;

/**
 * German texts for the main plot guidance. Each create method builds one part and chains the next
 * one, branching by protagonist gender and by negative or positive arc. storyTypeMask is passed on
 * unchanged, except where the missing-midpoint option adds a flag.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	/**
	 * Builds the station 6 part for a negative arc with a male protagonist. The negative variants
	 * add Backstory, ally and mentor links; the positive variants add only the ally link. Male and
	 * female variants differ only in grammatical forms, so content edits are mirrored in the other
	 * gender's method.
	 */
	private GuidancePart createStation6NegativeMale(int storyTypeMask) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, storyTypeMask);
		part.addParagraph("Erste Versuche, Prüfungen, Bewährungsproben", 76, //$NON-NLS-1$
				"Der Protagonist erkundet die neue Welt. Er wandelt zunächst auf Irrwegen, da er sich noch nicht in der neuen Welt auskennt und zurechtfindet. Er probiert die naheliegenden Mittel aus, um das Problem zu lösen. Doch diese versagen. Er sucht Hilfe und holt sich Rat bei anderen Menschen. Aber diese können ihm nicht helfen. Er will am Alten festhalten. Gleichzeitig wird er mit den Spielregeln der neuen Welt konfrontiert.\n" //$NON-NLS-1$
						+"Möglicherweise wird er gerade jetzt vom Geist aus seiner Vergangenheit heimgesucht ("); //$NON-NLS-1$
		// The paragraph text ends with "(" and the next addText starts with ")", so the link sits
		// inside the parentheses. The spaces around every link live in the neighbouring strings
		// and must be kept when the wording is edited.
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
		// setNextPart receives an already built station 7 part, so creating any station 6 part
		// also builds the matching station 7 part at once. Only the parts behind the midpoint
		// options are deferred.
		part.setNextPart(createStation7NegativeMale(storyTypeMask));
		return part;
	}

	private GuidancePart createStation6PositiveMale(int storyTypeMask) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, storyTypeMask);
		part.addParagraph("Erste Versuche, Prüfungen, Bewährungsproben", 76, //$NON-NLS-1$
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
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, storyTypeMask);
		part.addParagraph("Erste Versuche, Prüfungen, Bewährungsproben", 76, //$NON-NLS-1$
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
		GuidancePart part = new GuidancePart(fGuidancePanel, 5);
		addStation6Heading(part, storyTypeMask);
		part.addParagraph("Erste Versuche, Prüfungen, Bewährungsproben", 76, //$NON-NLS-1$
				"Die Protagonistin macht sich neugierig daran, die Spielregeln der neuen Welt zu erkunden. Sie probiert sich darin aus und kann auf Anhieb bestehen. Sie blüht auf, findet Bestätigung, legt keinen Wert mehr auf ihr altes Leben. Stattdessen orientiert sie sich neu. Die anderen Figuren werden zu " //$NON-NLS-1$
				);
		part.addLink("Verbündeten", //$NON-NLS-1$
				"figuren/#Verbündeter"); //$NON-NLS-1$
		part.addText(" oder Kontrahenten. Und der (erste) Antagonist gibt sich zu erkennen."); //$NON-NLS-1$
		addCommonStation6Female(part);
		part.setNextPart(createStation7PositiveFemale(storyTypeMask));
		return part;
	}

	/**
	 * Adds the antagonist, collision and side storyline paragraphs shared by both arcs for a male
	 * protagonist. addCommonStation6Female has the same structure with female forms and a
	 * different example of the shared want, so changes are made in both methods.
	 */
	private void addCommonStation6Male(GuidancePart part) {
		part.addParagraph("Antagonist", 53, //$NON-NLS-1$
				"Der Antagonist ist der Gegenspieler des Protagonisten, die Personifizierung seines Konflikts, seiner Hindernisse und Gefahren. Zusammen mit dem Protagonisten bildet er meist die zentrale Figurenbeziehung der Geschichte.\n" //$NON-NLS-1$
				+"Der Antagonist sollte diejenige Figur sein, die sich am besten dazu eignet, den Protagonisten herauszufordern oder ihm Gegenwehr zu leisten. Er identifiziert die Schwächen des Protagonisten und legt sie offen. Er besitzt eine gewisse Macht über den Protagonisten, legt seinen Finger in dessen Wunde und attackiert ihn genau an seinem empfindlichsten Punkt. Damit provoziert der Antagonist den Protagonisten dazu, alle seine Stärken zu mobilisieren und treibt dessen Einsatz in die Höhe. Wie der Protagonist, so besitzt auch der Antagonist ein Want sowie ein Need. Das Want des Antagonisten ist mit dem Ziel des Protagonisten unvereinbar.\n" + //$NON-NLS-1$
				"In einem spezifischen Punkt ist der Antagonist dem Protagonisten dagegen sehr ähnlich. Beispielsweise kann er selbst ein ehemaliger Held sein, der gefallen und aufgrund eines schlimmen Schicksals oder erlittenen Verlusts verbittert ist. Er spiegelt den Protagonisten also, indem er vor Augen führt, wie sich Potenziale in negative Energien umwandeln können. Gerade vor ihren Gemeinsamkeiten stechen ihre Unterschiede umso deutlicher hervor.\n" + //$NON-NLS-1$
				"Erst ein ebenbürtiger Antagonist, der seine Macht über den Protagonisten ausübt, zwingt den Protagonisten, über sich selbst hinauszuwachsen. Dabei muss ein Antagonist keineswegs ein Feind des Protagonisten im klassischen Sinn sein oder moralisch schlechter als dieser handeln. Seine Motive müssen genauso nachvollziehbar sein. Vielleicht unterscheiden sich beide nur durch gegenseitig übersteigerte Ausprägungen oder Intoleranz bei bestimmten Werten. Der dramaturgische Gegenspieler des Protagonisten kann also genauso gut Lebenspartner, Liebesobjekt, Elternteil oder Kind sein."); //$NON-NLS-1$
		// The label starts with two line breaks so that the field follows the paragraph text on a
		// new line. The female variant passes the same label and 361.
		addDocumentPropertyTextField(part,
				"\n\nAntagonist: ", //$NON-NLS-1$
				361);
		part.addParagraph("Kollision", 54, //$NON-NLS-1$
				"Neben ihrem Konflikt brauchen die Kontrahenten ein gemeinsames Interesse. Erst dadurch kann ein Konflikt dramaturgisch so verdichtet werden, dass er sich in Handlung übersetzen lässt, so dass die Konfliktparteien wirklich aneinander geraten. Nicht selten konkurrieren sie daher um das gleiche Want: Protagonist und Antagonist(en) wollen beide den Schatz, doch der ist gerade dabei, im Meer zu versinken... Beide wollen die gleiche Frau, doch diese flirtet gerade mit einem Dritten... Ihre doppelten Motivationen machen Protagonist und Antagonist(en) voneinander abhängig oder zwingen sie, sich miteinander auseinanderzusetzen, da sie sich nicht aus dem Weg gehen können.\n" //$NON-NLS-1$
				+"Alternativ zu einem gemeinsamen Interesse kann eine Geschichte auch so angelegt sein, dass sich die beiden Konfliktparteien nicht aus dem Weg gehen können. Der 'Kleber', der die Figuren gegen ihren Willen zusammenhält, kann z.B. der Zwang sein, als Familie zusammenzuleben, als Kollegen zusammenzuarbeiten, als Nachbarn nebeneinander zu wohnen oder als Gefangene in der gleichen Zelle eingesperrt zu sein.\n" //$NON-NLS-1$
				+"Eine Kollision ist damit nur noch eine Frage der Zeit. Um den Konflikt möglichst ausgeglichen zu gestalten, sollten beide Gegenkräfte – das Trennende und das Verbindende – ein Gleichgewicht bilden."); //$NON-NLS-1$
		part.addParagraph("Neben-Storyline", 90, //$NON-NLS-1$
				"Spätestens jetzt sollte die wichtigste "); //$NON-NLS-1$
		part.addLink("Neben-Storyline", //$NON-NLS-1$
				"handlung/#Plotline"); //$NON-NLS-1$
		part.addText(" eingeführt werden. Diese soll die Haupt-Storyline ergänzen, spiegeln, beeinflussen, thematisch variieren oder vertiefen. Sie kann die Handlung aus der Perspektive einer anderen Figur, etwa dem Antagonisten, erzählen."); //$NON-NLS-1$
	}

	private void addCommonStation6Female(GuidancePart part) {
		part.addParagraph("Antagonist", 53, //$NON-NLS-1$
				"Der Antagonist ist der Gegenspieler der Protagonistin, die Personifizierung ihres Konflikts, ihrer Hindernisse und Gefahren. Zusammen mit der Protagonistin bildet er meist die zentrale Figurenbeziehung der Geschichte.\n" //$NON-NLS-1$
				+"Der Antagonist sollte diejenige Figur sein, die sich am besten dazu eignet, die Protagonistin herauszufordern oder ihr Gegenwehr zu leisten. Er identifiziert die Schwächen der Protagonistin und legt sie offen. Er besitzt eine gewisse Macht über die Protagonistin, legt seinen Finger in deren Wunde und attackiert sie genau an ihrem empfindlichsten Punkt. Damit provoziert der Antagonist die Protagonistin dazu, alle ihre Stärken zu mobilisieren und treibt deren Einsatz in die Höhe. Wie die Protagonistin, so besitzt auch der Antagonist ein Want sowie ein Need. Das Want des Antagonisten ist mit dem Ziel der Protagonistin unvereinbar.\n" + //$NON-NLS-1$
				"In einem spezifischen Punkt ist der Antagonist der Protagonistin dagegen sehr ähnlich. Beispielsweise kann er selbst ein ehemaliger Held sein, der gefallen und aufgrund eines schlimmen Schicksals oder erlittenen Verlusts verbittert ist. Er spiegelt die Protagonistin also, indem er vor Augen führt, wie sich Potenziale in negative Energien umwandeln können. Gerade vor ihren Gemeinsamkeiten stechen ihre Unterschiede umso deutlicher hervor.\n" + //$NON-NLS-1$
				"Erst ein ebenbürtiger Antagonist, der seine Macht über die Protagonistin ausübt, zwingt die Protagonistin, über sich selbst hinauszuwachsen. Dabei muss ein Antagonist keineswegs ein Feind der Protagonistin im klassischen Sinn sein oder moralisch schlechter als diese handeln. Seine Motive müssen genauso nachvollziehbar sein. Vielleicht unterscheiden sich beide nur durch gegenseitig übersteigerte Ausprägungen oder Intoleranz bei bestimmten Werten. Der dramaturgische Gegenspieler der Protagonistin kann also genauso gut Lebenspartner, Liebesobjekt, Elternteil oder Kind sein."); //$NON-NLS-1$
		addDocumentPropertyTextField(part,
				"\n\nAntagonist: ", //$NON-NLS-1$
				361);
		part.addParagraph("Kollision", 54, //$NON-NLS-1$
				"Neben ihrem Konflikt brauchen die Kontrahenten ein gemeinsames Interesse. Erst dadurch kann ein Konflikt dramaturgisch so verdichtet werden, dass er sich in Handlung übersetzen lässt, so dass die Konfliktparteien wirklich aneinander geraten. Nicht selten konkurrieren sie daher um das gleiche Want: Protagonistin und Antagonist(en) wollen beide den Schatz, doch der ist gerade dabei, im Meer zu versinken... Beide wollen den gleichen Liebespartner, doch dieser flirtet gerade mit jemand Drittem... Ihre doppelten Motivationen machen Protagonistin und Antagonist(en) voneinander abhängig oder zwingen sie, sich miteinander auseinanderzusetzen, da sie sich nicht aus dem Weg gehen können.\n" //$NON-NLS-1$
				+"Alternativ zu einem gemeinsamen Interesse kann eine Geschichte auch so angelegt sein, dass sich die beiden Konfliktparteien nicht aus dem Weg gehen können. Der 'Kleber', der die Figuren gegen ihren Willen zusammenhält, kann z.B. der Zwang sein, als Familie zusammenzuleben, als Kollegen zusammenzuarbeiten, als Nachbarn nebeneinander zu wohnen oder als Gefangene in der gleichen Zelle eingesperrt zu sein.\n" //$NON-NLS-1$
				+"Eine Kollision ist damit nur noch eine Frage der Zeit. Um den Konflikt möglichst ausgeglichen zu gestalten, sollten beide Gegenkräfte – das Trennende und das Verbindende – ein Gleichgewicht bilden."); //$NON-NLS-1$
		part.addParagraph("Neben-Storyline", 90, //$NON-NLS-1$
				"Spätestens jetzt sollte die wichtigste "); //$NON-NLS-1$
		part.addLink("Neben-Storyline", //$NON-NLS-1$
				"handlung/#Plotline"); //$NON-NLS-1$
		part.addText(" eingeführt werden. Diese soll die Haupt-Storyline ergänzen, spiegeln, beeinflussen, thematisch variieren oder vertiefen. Sie kann die Handlung aus der Perspektive einer anderen Figur, etwa dem Antagonisten, erzählen."); //$NON-NLS-1$
	}

	private void addStation7Heading(GuidancePart part, int storyTypeMask) {
		part.addStationInteraction("Diesen Abschnitt", 5); //$NON-NLS-1$
		String unitName = getStructureUnitName(storyTypeMask);
		// the structure unit number of this station depends on the story structure bits
		if ((storyTypeMask&8)!=0) {
			addStructureHeading(part, -1, unitName + " 3", 6, 279); //$NON-NLS-1$
		}
		else if ((storyTypeMask&0x60)!=0) {
			addStructureHeading(part, -1, unitName + " 4", 6, 9); //$NON-NLS-1$
		}
		else if ((storyTypeMask&0x80)!=0) {
			addStructureHeading(part, -1, unitName + " 5", 6, 9); //$NON-NLS-1$
		}
		else if ((storyTypeMask&0x100)!=0) {
			addStructureHeading(part, -1, unitName + " 6", 6, 9); //$NON-NLS-1$
		}
		else if ((storyTypeMask&0x200)!=0) {
			addStructureHeading(part, -1, unitName + " 7", 6, 9); //$NON-NLS-1$
		}
		else if ((storyTypeMask&0x400)!=0) {
			addStructureHeading(part, -1, unitName + " 7", 6, 9); //$NON-NLS-1$
		}
	}

	/**
	 * The negative and positive midpoint choices differ only in their explanation sentence. Both
	 * insert choice 26 and add the caller's options in array order.
	 */
	private void addMidPointChoiceNegative(GuidancePart part, GuidancePart.Option[] nextAlternatives) {
		part.addCheckboxParagraph("Midpoint", 95, //$NON-NLS-1$
				"Der Midpoint kann eine Wendung der Storyline darstellen. Er kann aber auch nur eine Zäsur sein, bevor sich die Situation für die Hauptfigur weiter verschlechtert."); //$NON-NLS-1$
		part.endParagraph();
		part.addText("\n\nDer <b>Midpoint</b> ist "); //$NON-NLS-1$
		// insertChoice comes after the opening text and before the addOption calls, so the options
		// fill a choice placed inside the sentence "Der Midpoint ist … für die Hauptfigur." The
		// closing text is added after the options.
		part.insertChoice(26);
		for (GuidancePart.Option nextAlternative : nextAlternatives) {
			part.addOption(nextAlternative);
		}
		part.addText(" für die Hauptfigur. "); //$NON-NLS-1$
	}

	private void addMidPointChoicePositive(GuidancePart part, GuidancePart.Option[] nextAlternatives) {
		part.addCheckboxParagraph("Midpoint", 95, //$NON-NLS-1$
				"Der Midpoint kann eine Wendung der Storyline darstellen. Er kann aber auch nur eine Zäsur sein, bevor sich der Höhenflug der Hauptfigur fortsetzt."); //$NON-NLS-1$
		part.endParagraph();
		part.addText("\n\nDer <b>Midpoint</b> ist "); //$NON-NLS-1$
		part.insertChoice(26);
		for (GuidancePart.Option nextAlternative : nextAlternatives) {
			part.addOption(nextAlternative);
		}
		part.addText(" für die Hauptfigur. "); //$NON-NLS-1$
	}

	private GuidancePart createStation7NegativeMale(int storyTypeMask) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 6);
		addStation7Heading(part, storyTypeMask);
		part.addParagraph("Eigendynamik", 55, //$NON-NLS-1$
				"Die Rückschläge, Hiobsbotschaften und Fehlversuche häufen sich. Das Tempo zieht an. Der Preis im Fall eines Misserfolgs erhöht sich. Der Protagonist muss seine Bemühungen, sein Risiko und seinen Einsatz weiter steigern. Doch auch wenn er einen Schritt nach vorne macht, so fällt er dafür zwei Schritte zurück. Hindernisse und Hürden nehmen zu, Schwierigkeiten steigern sich, Konfrontationen, Zwischenfälle und Widerstände verstärken sich.\n" //$NON-NLS-1$
				+"Die Situation spitzt sich zu, schaukelt sich hoch. Die negativen Ereignisse beschleunigen sich gegenseitig und gewinnen eine Eigendynamik. Insgesamt geht die Handlung nun eindeutig bergab.\n" + //$NON-NLS-1$
				"Der Protagonist ist gezwungen, schnell zu reagieren, sich etwas Neues einfallen zu lassen. Er plant einen Verzweiflungsschlag als letzten Ausweg."); //$NON-NLS-1$
		part.addParagraph("Ruhe vor dem Sturm", 88, //$NON-NLS-1$
				"Doch zuvor ist Zeit für eine Pause. Der Protagonist sucht die Gelegenheit, einmal Atem zu holen, sich vorzubereiten und neu zu formieren. Nun ist Raum für die " //$NON-NLS-1$
				);
		// This line carries two NON-NLS markers because it holds two string literals. The Eclipse
		// externalization check numbers the literals per line.
		part.addLink("thematische Ebene", "narrative-kategorien/#Thema"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" der Geschichte, denn der Hauptplot ruht. Sinnbildlich gesprochen versammeln sich die Figuren vor einem "); //$NON-NLS-1$
		part.addLink("Lagerfeuer", //$NON-NLS-1$
				"archetypen-und-mythologische-elemente/#Lagerfeuer"); //$NON-NLS-1$
		part.addText(" oder feiern ein gemeinsames Fest. Hier kann der Protagonist seine Wunden lecken und seine Lage überdenken. In stillen, zärtlichen, sinnlichen oder philosophischen Momenten kann bereits sein Need angedeutet werden. Sein charakterlicher Wandel wird eingeleitet, seine emotionale Bindung verlagert sich insgeheim. Wir hören das Herz der Geschichte schlagen.\n"); //$NON-NLS-1$
		// The order of the array is the order in which addMidPointChoiceNegative adds the options
		// to the choice. Each option builds its following part only when createNextPart is called.
		// The anonymous classes capture storyTypeMask, so the parameter must stay effectively
		// final.
		addMidPointChoiceNegative(part,
				new GuidancePart.Option[] {
					new GuidancePart.Option("der vorläufige Tiefpunkt") { //$NON-NLS-1$
	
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
							// Selecting this option stores 2. Because isOptionValue also accepts
							// 1, a stored 1 still shows this option, but choosing it again writes
							// 2.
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
							return createStation7NegativeContinuedMale(storyTypeMask | 0x2000000);
						}

						@Override
						public int getOptionValue(OptionPropertyInfo info, int selection) {
							// This option stores 3 and keeps the inherited isOptionValue, unlike
							// the option above, which widens matching to 1 and 2.
							return 3;
						}
						
					}
				});
		return part;
	}
	
}
