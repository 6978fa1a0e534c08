package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * Builds the German main-plot guidance as a chain of GuidancePart objects. Each create method
 * returns one part and links the next one either directly through setNextPart or through dropdown
 * options. Flags pass down the chain unchanged except where a bit is ORed in, so later headings
 * and branches still see the earlier choices.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {
	
	/**
	 * Satisfied-protagonist opening. Of the three dramatic-fall variants, only this one adds the
	 * Fallhöhe paragraph and its document field 353.
	 */
	private GuidancePart createDramaticFallSatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		// Paragraph: Fallhöhe anlegen.
		final String headline = "Fallhöhe";
		final int id = 42;
		final String guidance = "Je zufriedener die Protagonistin in ihrem Leben ist, desto mehr steht für sie auf dem Spiel. Die Gefahr ist spürbar, dass sie durch die kommenden Geschehnisse ihre Liebsten und alles, war sie in ihrem Leben erreicht hat, verlieren könnte: Je höher man steht, desto tiefer kann man fallen.";
		part.addParagraph(headline, id, guidance);
		
		// The OR keeps every bit the caller set and adds 0x10000 for this variant. The sibling
		// variants add 0x20000 and 0x40000 instead, so each of the three sets a different bit.
		int modifiedFlags = flags | 0x10000;
		
		// Document: Feld Fallhöhe.
		String introText = "\n\nFallhöhe: ";
		int propertyID = 353; // Paragraph: Fallhöhe.
		addDocumentPropertyTextField(part, introText, propertyID);
		
		addHookParagraph(part);
		
		// Nach dem Ereignis geht's natürlich los, wie sonst auch.
		part.setNextPart(createIncitingIncidentFemale(modifiedFlags));
		
		return part;
	}
	
	/**
	 * Same flow as the satisfied variant, but without the Fallhöhe paragraph and field; only the
	 * hook paragraph comes before the inciting incident.
	 */
	private GuidancePart createDramaticFallDissatisfiedFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		int modifiedFlags = flags | 0x20000;
		
		addHookParagraph(part);
		
		// Nach dem Ereignis geht's natürlich los, wie sonst auch.
		part.setNextPart(createIncitingIncidentFemale(modifiedFlags));
		
		return part;
	}
	
	private GuidancePart createDramaticFallUnhappyFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		int modifiedFlags = flags | 0x40000;
		
		addHookParagraph(part);
		
		// Nach dem Ereignis geht's natürlich los, wie sonst auch.
		part.setNextPart(createIncitingIncidentFemale(modifiedFlags));
		
		return part;
	}
	
	/**
	 * Adds the "Anfang" station interaction. A heading with suffix " 2" is added only when 0x400
	 * or 0x200 is set; with neither bit set, the part gets no structure heading.
	 */
	private void addCommonPlotPoint1(GuidancePart part, int flags) {
		// "Anfang"
		part.addStationInteraction("Anfang", 0);
		
		final String name = getStructureUnitName(flags);
		
		if((flags & 0x400) != 0)
			addStructureHeading(part, -1, name + " 2", 1, 9);
		else if((flags & 0x200) != 0)
			addStructureHeading(part, -1, name + " 2", 1, 9);
	}
	
	private GuidancePart createIncitingIncidentMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		
		addCommonPlotPoint1(part, flags);

		// Paragraph: Ereignis, das den Hauptkonflikt andeutet/ankündigt.
		part.addParagraph("Auslösendes Ereignis", 37, "Das auslösende Ereignis "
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
		part.addCheckboxParagraph("Anstoß", 93, "Durch das auslösende Ereignis "
				+ "erfährt der Protagonist einen Anstoß: Er wird aufgefordert, "
				+ "sich mit einer bestimmten Aufgabe auseinanderzusetzen. Er "
				+ "wird aus seinem Ruhezustand gerissen und in Alarmbereitschaft "
				+ "versetzt.");
			
		part.endParagraph(); // part.addCheckboxParagraph() lässt einen offen.
		
		// Dropdown-Liste: Positiv, negativ oder neutral.
		part.addText("\n\nDer <b>Anstoß</b> ist ");
		
		// The female builder uses the same value 24 and the same four options in the same order;
		// keep both in step when editing either.
		part.insertChoice(24);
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
		// Only this option sets 0x1000000. It reuses the neutral refusal flow, which reads the bit
		// to skip the Anstoß outline.
		part.addOption(new GuidancePart.Option("nicht vorhanden") {
			@Override
			public GuidancePart createNextPart() {
				/* Gleicher Flow, mit dem Flag, dass der Anstoß nicht
				existiert. */
				return createRefusalNeutralMale(flags | 0x1000000);
			}
		});

		part.addText(" für den Protagonisten.");
		
		return part;
	}
	
	/**
	 * Female counterpart of createIncitingIncidentMale. It uses the same ids 37, 93 and 24 and the
	 * same option order, and differs only in wording and in the female target builders.
	 */
	private GuidancePart createIncitingIncidentFemale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 1);
		
		addCommonPlotPoint1(part, flags);

		// Paragraph: Ereignis, das den Hauptkonflikt andeutet/ankündigt.
		part.addParagraph("Auslösendes Ereignis", 37, "Das auslösende Ereignis "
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
		part.addCheckboxParagraph("Anstoß", 93, "Durch das auslösende Ereignis "
				+ "erfährt die Protagonistin einen Anstoß: Sie wird aufgefordert, "
				+ "sich mit einer bestimmten Aufgabe auseinanderzusetzen. Sie "
				+ "wird aus ihrem Ruhezustand gerissen und in Alarmbereitschaft "
				+ "versetzt.");
			
		part.endParagraph(); // part.addCheckboxParagraph() lässt einen offen.
		
		// Dropdown-Liste: Positiv, negativ oder neutral.
		part.addText("\n\nDer <b>Anstoß</b> ist ");
		
		part.insertChoice(24);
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
				return createRefusalNeutralFemale(flags | 0x1000000);
			}
		});

		part.addText(" für die Protagonistin.");
		
		return(part);
	}
	
	/**
	 * The tests are checked in order and the first match wins. For example, flags 0x208 match 0x8
	 * first and get " 2" with 279; the 0x200 branch (" 3") is never reached. If none of 0x7F8 is
	 * set, no heading is added.
	 */
	private void addCommonRefusal(GuidancePart part, int flags) {
		// "Diesen Abschnitt"
		part.addStationInteraction("Diesen Abschnitt", 1);
		
		final String name = getStructureUnitName(flags);
		
		if((flags & 0x8) != 0)
			addStructureHeading(part, -1, name + " 2", 2, 279);
		else if((flags & 0x70) != 0)
			addStructureHeading(part, -1, name + " 2", 2, 14);
		else if((flags & 0x180) != 0)
			addStructureHeading(part, -1, name + " 2", 2, 9);
		else if((flags & 0x200) != 0)
			addStructureHeading(part, -1, name + " 3", 2, 9);
		else if((flags & 0x400) != 0)
			addStructureHeading(part, -1, name + " 3", 2, 9);
	}

	private GuidancePart createRefusalNegativeMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		
		// Turning point 0 is the Anstoß; the turning-point-1 parts pass 1.
		final int tpNumber = 0;
		
		addTurningPointOutline(part, tpNumber, "Anstoß");
		addCommonRefusal(part, flags);
		
		// Paragraph: Weigerung
		final String headline = "Weigerung";
		final int id = 38;
		// The guidance ends in a space because addRefusalContinuedMale appends its text directly,
		// starting with "Denn".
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

	/**
	 * Same as the negative variant, except for the opening sentence and the turning-point-1
	 * builder it links to.
	 */
	private GuidancePart createRefusalPositiveMale(int flags) {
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
		GuidancePart part = new GuidancePart(fGuidancePanel, 2);
		
		final int tpNumber = 0;
		
		/* Gibt es einen Anstoß, wird der mit seinem Namen eingeführt. Tut er
		nicht, gibt es keinen regulären Eintrag hierfür. */
		boolean hasTurningPoint = ((flags & 0x1000000) == 0);
		
		if(hasTurningPoint)
			addTurningPointOutline(part, tpNumber, "Anstoß");
		
		// The neutral refusal skips the Weigerung paragraph and field 357 and goes straight to
		// Need. Id 39 matches the Need paragraph added in addRefusalContinuedMale.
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
		boolean hasTurningPoint = ((flags & 0x1000000) == 0);
		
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
	
	/**
	 * Continues the Weigerung paragraph opened by the caller, then adds document field 357 and the
	 * Need paragraph (id 39) with its explanation.
	 */
	private void addRefusalContinuedMale(GuidancePart part) {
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
		
		part.addText(addedText);
		
		part.addLink("Wunde", "figuren/#Wunde");
		
		// Starts with " zu tun" to finish the sentence interrupted by the "Wunde" link.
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
	
	/**
	 * Female counterpart of addRefusalContinuedMale, with the same field 357 and paragraph id 39.
	 */
	private void addRefusalContinuedFemale(GuidancePart part) {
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
	 * The first matching test wins. 0x380 covers bits 0x80, 0x100 and 0x200, so any of them gives
	 * " 3". Flags 0x400 alone give " 4". Without any of 0x780 set, no heading is added.
	 */
	private void addCommonTurningPoint1(GuidancePart part, int flags) {
		// "Diesen Abschnitt"
		part.addStationInteraction("Diesen Abschnitt", 2);
		
		final String name = getStructureUnitName(flags);
		
		if((flags & 0x380) != 0)
			addStructureHeading(part, -1, name + " 3", 3, 9);
		else if((flags & 0x200) != 0)
			addStructureHeading(part, -1, name + " 4", 3, 9);
		else if((flags & 0x400) != 0)
			addStructureHeading(part, -1, name + " 4", 3, 9);
	}
	
	/**
	 * Shared by the three male turning-point-1 builders. It adds paragraph 40, checkbox paragraph
	 * 94 and the outline for turning point 1, all captioned with fPlotPointName + " 1".
	 */
	private void addCommonTurningPoint1Male(GuidancePart part, int flags) {
		addCommonTurningPoint1(part, flags);
		
		// Paragraph: Einschneidendes Ereignis
		final String headline = "Einschneidendes Ereignis";
		final int id = 40;
		// Ends in a space so that the "Andeutung" link follows directly; the next addText resumes
		// with " einlöst".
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
		
		part.addCheckboxParagraph(fPlotPointName + " 1", 94,
				"Der " + fPlotPointName + " 1 lenkt die Storyline entweder in "
				+ "einen positiven (aufsteigenden) oder in einen negativen (absteigenden) "
				+ "Verlauf. Idealerweise verkörpert er das Best- bzw. "
				+ "Schlimmstmögliche, das dem Protagonisten gemäß seiner "
				+ "Exposition widerfahren kann.");
		
		final int tpNumber = 1;
		
		addTurningPointOutline(part, tpNumber, fPlotPointName + " 1");
	}
	
	private GuidancePart createTurningPoint1PositiveMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		
		addCommonTurningPoint1Male(part, flags);
		
		// Einzahl, grammatikalisch männlich.
		part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten ");
		
		// All three male turning-point-1 builders use 25 with the same two labels; only the target
		// builders differ.
		part.insertChoice(25);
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
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		
		addCommonTurningPoint1Male(part, flags);
		
		// Einzahl, grammatikalisch männlich.
		part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten ");
		
		part.insertChoice(25);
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
	
	/**
	 * The neutral variant has no mixed outcome. "näher zu" leads to positive-positive and "weiter
	 * weg von" to negative-negative, both reusing the non-neutral builders.
	 */
	private GuidancePart createTurningPoint1NeutralMale(int flags) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 3);
		
		addCommonTurningPoint1Male(part, flags);
		
		part.addText("\n\nDer <b>" + fPlotPointName + " 1</b> bringt den Protagonisten ");
		
		part.insertChoice(25);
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
	
}
