package com.obrivik.ui.swt.mainpanels.guidance;
import com.obrivik.model.property.OptionPropertyInfo;

/**
 * German texts for stations 7 and 8 of the main plot guidance. Every builder hands the structure
 * mask on unchanged. The one exception is the "nicht vorhanden" midpoint option, which adds bit
 * 0x2000000, and later stations read that same flag.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	// Station 7
	private GuidancePart createStation7PositiveMale(int mask) {
		// Station 7 parts are created with 6 and station 8 parts with 7. Keep this argument in
		// step with the station a text belongs to.
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, mask);

		// WENN Handlung weiter positiv verlaeuft
		guidancePart.addParagraph("Eigendynamik", 55, "Die Handlung geht bergauf. Der Protagonist schreitet voran, Erfolg reiht sich an Erfolg, alles l\u00E4uft nach Plan. Das Tempo zieht an. Der in Aussicht gestellte Lohn wird sogar noch erh\u00F6ht. Die positiven Ereignisse beschleunigen sich gegenseitig und gewinnen eine Eigendynamik.");
		guidancePart.addParagraph("Ruhe vor dem Sturm", 88, "Doch inmitten seines Aufstiegs ist Zeit f\u00FCr eine Pause. Der Protagonist sucht die Gelegenheit, einmal Atem zu holen, sich vorzubereiten. Nun ist Raum f\u00FCr die ");
		// Paragraph text, link and follow-up text are appended in call order to form one running
		// paragraph. The spaces at the string ends keep the link apart from the words around it.
		guidancePart.addLink("thematische Ebene", "narrative-kategorien/#Thema");
		guidancePart.addText(" der Geschichte, denn der Hauptplot ruht. Sinnbildlich gesprochen versammeln sich die Figuren vor einem ");
		guidancePart.addLink("Lagerfeuer", "archetypen-und-mythologische-elemente/#Lagerfeuer");
		// The trailing line break ends this paragraph before the midpoint choice is added.
		guidancePart.addText(" oder feiern ein gemeinsames Fest. Hier kann sich der Protagonist feiern lassen oder seine Lorbeeren genie\u00DFen. In stillen, z\u00E4rtlichen, sinnlichen oder philosophischen Momenten kann bereits sein Need angedeutet werden. Sein charakterlicher Wandel wird eingeleitet, seine emotionale Bindung verlagert sich insgeheim. Wir h\u00F6ren das Herz der Geschichte schlagen.\n");

		// Bewegter Wendepunkt bei ein positiven Verlauf
		// 0x2000000 markiert einen nicht vorhandenen Midpoint
		addMidPointChoicePositive(guidancePart, new GuidancePart.Option[] {
				new GuidancePart.Option("der vorl\u00E4ufige H\u00F6hepunkt") {
					@Override
					public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
						// The three options store 1, 2 and 3 as the midpoint value. Changing these
						// numbers changes which option a stored value selects.
						return 1;
					}

					@Override
					public GuidancePart createNextPart() {
						// A real turning point keeps the mask as it is, because its midpoint is
						// present.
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
						// A stored 0 also counts as this option. So a midpoint value that was
						// never chosen shows as "kein Wendepunkt" and leads into the continued
						// branch.
						return value == 0 || value == 2;
					}

					@Override
					public GuidancePart createNextPart() {
						// Bit 0x2000000 stays clear here, so the continued part still prints the
						// midpoint outline followed by the sentence that the course goes on
						// unchanged.
						return createStation7PositiveContinuedMale(mask);
					}
				},
				new GuidancePart.Option("nicht vorhanden") {
					@Override
					public int getOptionValue(OptionPropertyInfo option, int selectionIndex) {
						return 3;
					}
					
					@Override
					public GuidancePart createNextPart() {
						// Only this option sets bit 0x2000000. The continued part then leaves out
						// the midpoint outline, and the mask carries the bit on into station 8 and
						// beyond.
						return createStation7PositiveContinuedMale(mask | 0x2000000);
					}
				}});

		return guidancePart;
	}

	private GuidancePart createStation7NegativeFemale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, mask);

		// WENN Handlung weiter negativ verlaeuft
		guidancePart.addParagraph("Eigendynamik", 55, "Die R\u00FCckschl\u00E4ge, Hiobsbotschaften und Fehlversuche h\u00E4ufen sich. Das Tempo zieht an. Der Preis im Fall eines Misserfolgs erh\u00F6ht sich. Die Protagonistin muss ihre Bem\u00FChungen, ihr Risiko und ihren Einsatz weiter steigern. Doch auch wenn sie einen Schritt nach vorne macht, so f\u00E4llt sie daf\u00FCr zwei Schritte zur\u00FCck. Hindernisse und H\u00FCrden nehmen zu, Schwierigkeiten steigern sich, Konfrontationen, Zwischenf\u00E4lle und Widerst\u00E4nde verst\u00E4rken sich.\n" +
				"Die Situation spitzt sich zu, schaukelt sich hoch. Die negativen Ereignisse beschleunigen sich gegenseitig und gewinnen eine Eigendynamik. Insgesamt geht die Handlung nun eindeutig bergab.\n" +
				"Die Protagonistin ist gezwungen, schnell zu reagieren, sich etwas Neues einfallen zu lassen. Sie plant einen Verzweiflungsschlag als letzten Ausweg.");
		guidancePart.addParagraph("Ruhe vor dem Sturm", 88, "Doch zuvor ist Zeit f\u00FCr eine Pause. Die Protagonistin sucht die Gelegenheit, einmal Atem zu holen, sich vorzubereiten und neu zu formieren. Nun ist Raum f\u00FCr die ");
		guidancePart.addLink("thematische Ebene", "narrative-kategorien/#Thema");
		guidancePart.addText(" der Geschichte, denn der Hauptplot ruht. Sinnbildlich gesprochen versammeln sich die Figuren vor einem ");
		guidancePart.addLink("Lagerfeuer", "archetypen-und-mythologische-elemente/#Lagerfeuer");
		guidancePart.addText(" oder feiern ein gemeinsames Fest. Hier kann die Protagonistin ihre Wunden lecken und ihre Lage \u00FCberdenken. In stillen, z\u00E4rtlichen, sinnlichen oder philosophischen Momenten kann bereits ihr Need angedeutet werden. Ihr charakterlicher Wandel wird eingeleitet, ihre emotionale Bindung verlagert sich insgeheim. Wir h\u00F6ren das Herz der Geschichte schlagen.\n");

		// Bewegter Wendepunkt
		addMidPointChoiceNegative(guidancePart, new GuidancePart.Option[] { new GuidancePart.Option("der vorl\u00E4ufige Tiefpunkt") {
			// This option keeps the inherited getOptionValue and isOptionValue. It sets neither
			// value itself.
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
				// Here stored values 1 and 2 both select this option. The positive variant accepts
				// 0 and 2 instead.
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
				return createStation7NegativeContinuedFemale(mask | 0x2000000);
			}
		} });

		return guidancePart;
	}

	private GuidancePart createStation7PositiveFemale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addStation7Heading(guidancePart, mask);

		// WENN Handlung weiter positiv verlaeuft
		guidancePart.addParagraph("Eigendynamik", 55, "Die Handlung geht bergauf. Die Protagonistin schreitet voran, Erfolg reiht sich an Erfolg, alles l\u00E4uft nach Plan. Das Tempo zieht an. Der in Aussicht gestellte Lohn wird sogar noch erh\u00F6ht. Die positiven Ereignisse beschleunigen sich gegenseitig und gewinnen eine Eigendynamik.");
		guidancePart.addParagraph("Ruhe vor dem Sturm", 88, "Doch inmitten ihres Aufstiegs ist Zeit f\u00FCr eine Pause. Die Protagonistin sucht die Gelegenheit, einmal Atem zu holen, sich vorzubereiten. Nun ist Raum f\u00FCr die ");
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
						return createStation7PositiveContinuedFemale(mask | 0x2000000);
					}
				}});

		return guidancePart;
	}

	// Midpoint
	private GuidancePart createStation7NegativeToPositiveMale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		// The leading line break places this sentence below the midpoint outline.
		guidancePart.addText("\nEr leitet eine Kehrtwende ins <b>Positive</b> f\u00FCr den Protagonisten ein.");

		guidancePart.addParagraph("\u00DCberwindung des ersten Tiefpunkts", 82, "Auch der letzte Versuch fruchtete nicht. Der Protagonist steht jetzt kurz vor dem Aus. Er ist so gut wie am Ende, geschlagen, erledigt. Er wei\u00DF nicht mehr weiter, sein Ziel scheint unerreichbar, die Lage aussichtslos. "
				+ "Er hat die Hoffnung verloren und befindet sich am ersten Tiefpunkt der Storyline.\n"
				+ "Aber in diesem Moment meldet sich die Geschichte unverhofft zur\u00FCck. Etwas passiert, das den Protagonisten seinen Glauben wiederfinden l\u00E4sst: Er kommt seinem schon fast aufgegebenen Ziel wieder n\u00E4her. "
				+ "Ein positiver Ausgang ist doch noch m\u00F6glich!");

		// setNextPart builds the following part at once. Creating this part therefore also builds
		// the station 8 part and the station 9 part behind it. The branching options build theirs
		// only when createNextPart is called.
		guidancePart.setNextPart(createStation8NegativeToPositiveMale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7PositiveContinuedMale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		// The outline and its transition sentence are skipped when the midpoint was marked absent.
		// The checkbox paragraph below is added either way.
		if ((mask & 0x2000000) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nDanach geht es f\u00FCr den Protagonisten genauso positiv weiter wie zuvor.");
		}

		guidancePart.addCheckboxParagraph("Kontinuerlich positiver Verlauf", 89, "Verl\u00E4uft die Handlung weiterhin positiv, besteht die Gefahr, dass der Konflikt, der Antagonist oder die Hindernisse als zu schwach erscheinen, " +
				"weil dem Protagonisten der weitere Aufstieg zu leicht gemacht wird.");

		guidancePart.setNextPart(createStation8PositiveContinuedMale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7NegativeContinuedMale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		// Same rule as in the positive branch: no midpoint outline when bit 0x2000000 is set. The
		// failure paragraph always follows.
		if ((mask & 0x2000000) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nDanach zieht der Negativstrudel den Protagonisten noch weiter nach unten.");
		}

		guidancePart.addParagraph("Neuer Fehlschlag", 82, "Der Plan des Protagonisten geht schief \u2013 wie auch seine bisherigen Versuche fehlgeschlagen sind. Vielleicht tappt er sogar in seine eigene, selbst gestellte Falle. " +
				"Oder seine Fehler resultieren daraus, dass er etwas Wichtiges nicht wei\u00DF. Das Schiff sinkt weiter, der Albtraum setzt sich fort. Er muss mit steigender Verzweiflung dagegen ank\u00E4mpfen.");

		guidancePart.setNextPart(createStation8NegativeContinuedMale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7PositiveToNegativeMale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nEr leitet eine Kehrtwende ins <b>Negative</b> f\u00FCr den Protagonisten ein.");

		guidancePart.addParagraph("\u00DCberschreiten des ersten H\u00F6hepunkts", 82, "Der Protagonist steht kurz vor seinem Ziel: Er befindet sich am ersten H\u00F6hepunkt der Storyline.\n"
				+ "Aber in diesem Moment meldet sich die Geschichte mit aller Wucht zur\u00FCck. Der Protagonist wird durch ein Ereignis oder eine Information aus der Bahn geworfen. " +
				"Oder er macht einen (Leichtsinns-)Fehler, da er m\u00F6glicherweise etwas Wichtiges nicht wusste. Er kommt au\u00DFer Tritt und sein Ziel r\u00FCckt wieder in weite Ferne.");

		guidancePart.setNextPart(createStation8PositiveToNegativeMale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7NegativeToPositiveFemale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nEr leitet eine Kehrtwende ins <b>Positive</b> f\u00FCr die Protagonistin ein.");

		guidancePart.addParagraph("\u00DCberwindung des ersten Tiefpunkts", 82, "Auch der letzte Versuch fruchtete nicht. Die Protagonistin steht jetzt kurz vor dem Aus. Sie ist so gut wie am Ende, geschlagen, erledigt. Sie wei\u00DF nicht mehr weiter, ihr Ziel scheint unerreichbar, die Lage aussichtslos. "
				+ "Sie hat die Hoffnung verloren und befindet sich am ersten Tiefpunkt der Storyline.\n"
				+ "Aber in diesem Moment meldet sich die Geschichte unverhofft zur\u00FCck. Etwas passiert, das der Protagonistin ihren Glauben wiederfinden l\u00E4sst: Sie kommt ihrem schon fast aufgegebenen Ziel wieder n\u00E4her. "
				+ "Ein positiver Ausgang ist doch noch m\u00F6glich!");

		guidancePart.setNextPart(createStation8NegativeToPositiveFemale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7PositiveContinuedFemale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((mask & 0x2000000) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("Danach geht es f\u00FCr die Protagonistin genauso positiv weiter wie zuvor.");
		}

		guidancePart.addCheckboxParagraph("Kontinuerlich positiver Verlauf", 89, "Verl\u00E4uft die Handlung weiterhin positiv, besteht die Gefahr, dass der Konflikt, der Antagonist oder die Hindernisse als zu schwach erscheinen, " +
				"weil der Protagonistin der weitere Aufstieg zu leicht gemacht wird.");

		guidancePart.setNextPart(createStation8PositiveContinuedFemale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7NegativeContinuedFemale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		if ((mask & 0x2000000) == 0) {
			addTurningPointOutline(guidancePart, 3, "Midpoint");
			guidancePart.addText("\nDanach zieht der Negativstrudel die Protagonistin noch weiter nach unten.");
		}

		guidancePart.addParagraph("Neuer Fehlschlag", 82, "Der Plan der Protagonistin geht schief \u2013 wie auch ihre bisherigen Versuche fehlgeschlagen sind. Vielleicht tappt sie sogar in ihre eigene, selbst gestellte Falle. " +
				"Oder ihre Fehler resultieren daraus, dass sie etwas Wichtiges nicht wei\u00DF. Das Schiff sinkt weiter, der Albtraum setzt sich fort. Sie muss mit steigender Verzweiflung dagegen ank\u00E4mpfen.");

		guidancePart.setNextPart(createStation8NegativeContinuedFemale(mask));

		return guidancePart;
	}

	private GuidancePart createStation7PositiveToNegativeFemale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 6);

		addTurningPointOutline(guidancePart, 3, "Midpoint");
		guidancePart.addText("\nEr leitet eine Kehrtwende ins <b>Negative</b> f\u00FCr die Protagonistin ein.");

		guidancePart.addParagraph("\u00DCberschreiten des ersten H\u00F6hepunkts", 82, "Die Protagonistin steht kurz vor ihrem Ziel: Sie befindet sich am ersten H\u00F6hepunkt der Storyline.\n"
				+ "Aber in diesem Moment meldet sich die Geschichte mit aller Wucht zur\u00FCck. Die Protagonistin wird durch ein Ereignis oder eine Information aus der Bahn geworfen. " +
				"Oder sie macht einen (Leichtsinns-)Fehler, da sie m\u00F6glicherweise etwas Wichtiges nicht wusste. Sie kommt au\u00DFer Tritt und ihr Ziel r\u00FCckt wieder in weite Ferne.");

		guidancePart.setNextPart(createStation8PositiveToNegativeFemale(mask));

		return guidancePart;
	}

	private void addStation8Heading(GuidancePart guidancePart, int mask) {
		guidancePart.addStationInteraction("Diesen Abschnitt", 6);

		// The first bit set in this order decides the unit number. For example, mask 0x30 tests
		// 0x10 before 0x20 and gets " 4". Bits 0x20 and 0x40 both give " 5", and 0x200 and 0x400
		// both give " 8". If none of these bits is set, no structure heading is added.
		String structureName = getStructureUnitName(mask);
		if ((mask & 1) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 2", 7, 287);
		} else if ((mask & 4) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 3", 7, 13);
		} else if ((mask & 0x10) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 4", 7, 13);
		} else if ((mask & 0x20) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 5", 7, 13);
		} else if ((mask & 0x40) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 5", 7, 9);
		} else if ((mask & 0x80) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 6", 7, 9);
		} else if ((mask & 0x100) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 7", 7, 9);
		} else if ((mask & 0x200) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 8", 7, 9);
		} else if ((mask & 0x400) != 0) {
			addStructureHeading(guidancePart, -1, structureName+" 8", 7, 9);
		}
	}

	// WENN negative Storyline endet (Rueckkehr ins Positive)
	private GuidancePart createStation8NegativeToPositiveMale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 7);

		addStation8Heading(guidancePart, mask);

		guidancePart.addParagraph("Erste Erkenntnis", 56, "Die \u00FCberraschende Wendung hat dem Protagonisten die Augen ge\u00F6ffnet. Ihm wird ein wichtiger Zusammenhang oder Aspekt bewusst. "
				+ "Er h\u00E4lt einen Moment inne. Er bewertet das, was bisher geschah, neu. Vielleicht wird er von seinen ");
		guidancePart.addLink("Verb\u00FCndeten", "figuren/#Verb\u00FCndeter");
		guidancePart.addText(" dazu ermutigt. Er beginnt, seine Motivation zu hinterfragen, seinen Plan zu \u00FCberarbeiten, seinen Weg zu \u00E4ndern oder sein Ziel zu modifizieren. Er sieht auch sich nun mit etwas anderen Augen, kann sich eine Schw\u00E4che oder die Realit\u00E4t eingestehen.\n"
				+ "Er hat eine Eingebung, Vision, einen L\u00F6sungsansatz: Er sch\u00F6pft neue Hoffnung, beschlie\u00DFt, den Kampf wieder aufzunehmen.\n"
				+ "Doch ab jetzt ist ein neues Feuer in ihm entfacht. Er ist befl\u00FCgelt und euphorisiert. "
				+ "Sein Ziel wird zu seinem Schicksal und seiner Obsession. Nun wird er alles daf\u00FCr tun, sein Want zu erreichen und mit voller Kraft angreifen. Er macht sich auf, zum empfindlichsten Kern vorzudringen. "
				+ "Das kann das Hauptquartier des Feindes sein, die vorderste Front, das unbekannte Terrain, die H\u00F6hle des L\u00F6wen.");

		// The text field is appended after the paragraph, two line breaks below it, so the call
		// must stay after the text.
		addDocumentPropertyTextField(guidancePart, "\n\nErkenntnis: ", 362);

		// Both the turn back into the positive and the unbroken positive course lead into the same
		// station 9 part.
		guidancePart.setNextPart(createStation9PositiveToNegativeMale(mask));

		return guidancePart;
	}

	// WENN positive Storyline weiterlaeuft
	private GuidancePart createStation8PositiveContinuedMale(int mask) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 7);

		addStation8Heading(guidancePart, mask);

		guidancePart.addParagraph("Weiter auf Zielkurs", 151, "Der Protagonist l\u00E4sst sich nicht von der Siegerstra\u00DFe abdr\u00E4ngen. Seine Gl\u00FCcksstr\u00E4hne h\u00E4lt weiter an.");

		guidancePart.setNextPart(createStation9PositiveToNegativeMale(mask));

		return guidancePart;
	}

}
