package com.obrivik.ui.swt.mainpanels.guidance;

/**
 * German-language guidance texts for the main plot. Most sections come as a Male/Female pair whose
 * texts differ only in nouns, pronouns and articles, so a wording change in one method usually has
 * to be made in its partner too. The numeric second argument of addParagraph, and the ids passed
 * to addDocumentPropertyTextField and insertChoice, are identical within each pair.
 */
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot
{
	/**
	 * Appends the remaining turning-point-1 material for the positive, female variant and ends
	 * with a choice that decides the next part. Steps run in display order: optional discrepancy
	 * checkbox, motivation paragraph and field, want/need text, then the choice sentence.
	 */
	private void addCommonTurningPoint1ContinuedPositiveFemale(GuidancePart part, int flags)
	{
		// 0x14000 is the union of bits 0x10000 and 0x4000, so the checkbox paragraph appears if
		// either is set. Inside it, 0x10000 picks " zufrieden" and otherwise " glücklich" is used.
		// For example, flags 0x4000 gives "... da sie bereits vorher glücklich war."; flags
		// 0x10000 or 0x14000 gives "... zufrieden war.".
		if ((flags & 0x14000) != 0)
		{
			part.addCheckboxParagraph("Keine Diskrepanz etabliert", 159, //$NON-NLS-1$
				  "Es besteht keine Diskrepanz zwischen dem gewohnten Leben der Hauptfigur und dem ersten Plot-Point:" //$NON-NLS-1$
				+ " Das positive Ereignis stellt kein wirklich einschneidendes Erlebnis im Leben der Protagonistin dar," //$NON-NLS-1$
				+ " da sie bereits vorher"  //$NON-NLS-1$
				+ ((flags & 0x10000) != 0 ? " zufrieden" : " glücklich") //$NON-NLS-1$ //$NON-NLS-2$
				+ " war." //$NON-NLS-1$
				+ " Wäre ihr Leben dagegen unerfüllt, wäre sie erfolglos, unbeliebt und ungeliebt," //$NON-NLS-1$
				+ " wäre die Wirkung des Plot-Points viel einschneidender für sie."); //$NON-NLS-1$
		}

		part.addParagraph("Motivation", 45, "Eine Chance tut sich auf." //$NON-NLS-1$ //$NON-NLS-2$
			+ " Aber lohnt es sich für die Protagonistin wirklich, diese Herausforderung anzunehmen?" //$NON-NLS-1$
			+ " Der Grund kann die verlockende Aussicht auf Abenteuer, Freiheit, Karriere, Macht, Geld, Ruhm, Sex" //$NON-NLS-1$
			+ " oder Liebe sein." //$NON-NLS-1$
			+ " Was ist die Motivation der Protagonistin, sich auf dieses Angebot einzulassen?"); //$NON-NLS-1$
		// The label starts with two line breaks so the field sits below the motivation paragraph
		// rather than running into its last sentence.
		addDocumentPropertyTextField(part, "\n\nMotivation: ", 358); //$NON-NLS-1$
		
		addCommonTurningPoint1WantNeedFemale(part);
		// Ends the current paragraph before the choice sentence is appended, so the sentence does
		// not continue the want/need text.
		part.endParagraph();
		// The next four calls build one sentence around an inline choice: "Want und Need" +
		// [entsprechen | widersprechen] + " sich.". Each option text must fit that frame, and "
		// sich." has to come after the options.
		part.addText("\n\nWant und Need "); //$NON-NLS-1$
		part.insertChoice(153);
		part.addOption(new GuidancePart.Option("entsprechen") //$NON-NLS-1$
		{
			// The follow-up part is built only when createNextPart is called, not while this part
			// is assembled. It uses the flags captured from the enclosing call.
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
	
	/**
	 * Male counterpart of addCommonTurningPoint1WantNeedFemale. The paragraph text ends with
	 * "seinem " so that the Credo link completes the sentence; the following addText starts with
	 * "." for the same reason.
	 */
	private void addCommonTurningPoint1WantNeedMale(GuidancePart part)
	{
		part.addParagraph("Ziel – Want", 74, "Durch das einschneidende Ereignis hat der Protagonist ein Ziel bekommen." //$NON-NLS-1$ //$NON-NLS-2$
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

		part.addParagraph("Want und Need", 47, "Das Want betrifft das Spezifische einer Handlung, ihr" //$NON-NLS-1$ //$NON-NLS-2$
			+ " Alleinstellungsmerkmal, das sie originell, besonders und einzigartig macht." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Das Need ist dagegen der allgemeingültige, archetypische Aspekt, den jede Geschichte auch haben sollte." //$NON-NLS-1$
			+ " Es repräsentiert das Thema der Geschichte und enthüllt sich in der Art und Weise, wie der" //$NON-NLS-1$
			+ " Protagonist sein Want verfolgt." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Zwischen Want und Need besteht eine latente Verbindung, die gegen Ende der Geschichte offenbar wird."); //$NON-NLS-1$
	}
	
	/**
	 * Adds the conflict paragraph, the central-question paragraph and a text field for each. When
	 * bit 0x2000 is set, the text refers to die Protagonistin, otherwise to der Protagonist. The
	 * two branches are otherwise word-for-word identical, so an edit to one branch has to be made
	 * in the other too.
	 */
	private void addCommonTurningPoint1Conflict(GuidancePart part, int flags)
	{
		if ((flags & 0x2000) != 0)
		{
			part.addParagraph("Konflikt", 48, "Auf ihrem Weg zum Ziel ist die Protagonistin mit großen Hindernissen konfrontiert," //$NON-NLS-1$ //$NON-NLS-2$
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
			// This closing sentence comes after the four bullets, and the last bullet already ends
			// with "\n\n" to separate them.
			part.addText("Es muss keine Entscheidung für einen dieser Konflikte getroffen werden." //$NON-NLS-1$
				+ " Im Gegenteil: Je mehr Konfliktebenen eine Geschichte bedienen kann," //$NON-NLS-1$
				+ " desto vielschichtiger ist er."); //$NON-NLS-1$
		}
		else
		{
			part.addParagraph("Konflikt", 48, "Auf seinem Weg zum Ziel ist der Protagonist mit großen Hindernissen konfrontiert," //$NON-NLS-1$ //$NON-NLS-2$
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

		addDocumentPropertyTextField(part, "\n\nKonflikt: ", 359); //$NON-NLS-1$
		
		part.addParagraph("Zentrale Frage", 49, "Jetzt kann die "); //$NON-NLS-1$ //$NON-NLS-2$
		part.addLink("zentrale Frage", "textformen/#ZentraleFrage"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" gestellt werden, die den Bogen bis zum zweiten Plot-Point spannt."); //$NON-NLS-1$
		addDocumentPropertyTextField(part, "\n\nZentrale Frage: ", //$NON-NLS-1$
			205);
	}
	
	private void addCommonTurningPoint1WantNeedFemale(GuidancePart part)
	{
		part.addParagraph("Ziel – Want", 74, "Durch das einschneidende Ereignis hat die Protagonistin ein Ziel bekommen." //$NON-NLS-1$ //$NON-NLS-2$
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

		part.addParagraph("Want und Need", 47, "Das Want betrifft das Spezifische einer Handlung, ihr" //$NON-NLS-1$ //$NON-NLS-2$
			+ " Alleinstellungsmerkmal, das sie originell, besonders und einzigartig macht." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Das Need ist dagegen der allgemeingültige, archetypische Aspekt," //$NON-NLS-1$
			+ " den jede Geschichte auch haben sollte. Es repräsentiert das Thema der Geschichte" //$NON-NLS-1$
			+ " und enthüllt sich in der Art und Weise, wie die Protagonistin ihr Want verfolgt." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Zwischen Want und Need besteht eine latente Verbindung, die gegen Ende der Geschichte offenbar wird."); //$NON-NLS-1$
	}
	
	/**
	 * Adds the station interaction and the structure heading that open a second-act part. The
	 * else-if chain is ordered, and only the first matching bit counts. For example, flags
	 * 0x2|0x100 gives unitName + " 2" at level 13, not " 4" at level 9.
	 */
	private void createCommonSecondAct(GuidancePart part, int flags)
	{
		part.addStationInteraction("Diesen Abschnitt", 3); //$NON-NLS-1$

		String unitName = getStructureUnitName(flags);
		String heading;
		int level = -1;
		// 0x8000000 is consulted only under 0x2. Flags 0x8000002 produce "2. Akt / Teil A" at
		// level 13, while flags 0x8000000 alone fall through to "Mittelteil".
		if ((flags & 0x2) != 0)
		{
			if ((flags & 0x8000000) != 0)
				heading = "2. Akt / Teil A"; //$NON-NLS-1$
			else
				heading = unitName + " 2"; //$NON-NLS-1$
			level = 13;
		}
		else if ((flags & 0x4) != 0)
		{
			heading = unitName + " 2"; //$NON-NLS-1$
			level = 13;
		}
		else if ((flags & 0x10) != 0)
		{
			heading = unitName + " 3"; //$NON-NLS-1$
			level = 13;
		}
		else if ((flags & 0x60) != 0)
		{
			heading = unitName + " 3"; //$NON-NLS-1$
			level = 15;
		}
		else if ((flags & 0x80) != 0)
		{
			heading = unitName + " 4"; //$NON-NLS-1$
			level = 15;
		}
		else if ((flags & 0x100) != 0)
		{
			heading = unitName + " 4"; //$NON-NLS-1$
			level = 9;
		}
		else if ((flags & 0x200) != 0)
		{
			heading = unitName + " 5"; //$NON-NLS-1$
			level = 9;
		}
		else if ((flags & 0x400) != 0)
		{
			heading = unitName + " 5"; //$NON-NLS-1$
			level = 9;
		}
		else
			heading = "Mittelteil"; //$NON-NLS-1$
		addStructureHeading(part, 80, heading, 4, level);
	}
	
	private void addCommonSecondActIntroMale(GuidancePart part, int flags)
	{
		// Uses the same condition as the "2. Akt / Teil A" heading in createCommonSecondAct, so
		// the intro wording stays consistent with the heading; the two checks must change
		// together. The bold tag opened here is closed only at the end of the next addText, so
		// both calls must stay in this order.
		if (((flags & 0x2) != 0) && ((flags & 0x8000000) != 0))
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
		if (((flags & 0x2) != 0) && ((flags & 0x8000000) != 0))
			part.addText("\n<b>Der 2. Akt"); //$NON-NLS-1$
		else
			part.addText("\n<b>Der Mittelteil"); //$NON-NLS-1$
		part.addText(" konfrontiert die Protagonistin mit ihren Hindernissen." //$NON-NLS-1$
			+ " Er entfaltet den Konflikt und trägt ihn aus." //$NON-NLS-1$
			+ " Das durch den ersten "  //$NON-NLS-1$
			+ fPlotPointName
			+ " in Gang gesetzte Handlungsprinzip aus actio und reactio wird konsequent ausgeführt.</b>"); //$NON-NLS-1$
	}
	
	/**
	 * Builds the second-act part for the negative, male variant. It chains the station-6 part
	 * immediately through setNextPart, so that part is constructed eagerly together with this one,
	 * unlike the lazily built choice options.
	 */
	private GuidancePart createSecondActNegativeMale(int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroMale(part, flags);
		
		// The paragraph text ends with "(siehe " and the closing ")" arrives in the addText after
		// the Schauplätze link, so the link sits inside the parentheses. The calls cannot be
		// reordered.
		part.addParagraph("Point of no Return", 51, "Der Protagonist hat den ersten Schock " //$NON-NLS-1$ //$NON-NLS-2$
			+ "überwunden. Er muss nun seine bisherige Lebensweise, seine alten Handlungsmuster hinter sich lassen " //$NON-NLS-1$
			+ "und in eine neue Welt eintreten: Diese kann tatsächlich eine andere Stadt oder ein fremdes Land sein, " //$NON-NLS-1$
			+ "sie kann aber auch ein unbekanntes Milieu, eine andere Gesellschaftsschicht, ein neuer Arbeitsplatz " //$NON-NLS-1$
			+ "oder einfach nur eine veränderte Situation darstellen (siehe "); //$NON-NLS-1$
		part.addLink("Schauplätze", "schauplaetze"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(")." + "\n" //$NON-NLS-1$ //$NON-NLS-2$
			+ "Auf seinem Weg in die neue Welt muss sich der Protagonist mit "); //$NON-NLS-1$
		// The dative plural "Schwellenhütern" fits "mit ... auseinandersetzen". The positive
		// variants use "Schwellenhüter" after "die". Only the link label differs; the target
		// anchor is the same.
		part.addLink("Schwellenhütern", "archetypen-und-mythologische-elemente/#Schwellenhüter"); //$NON-NLS-1$ //$NON-NLS-2$
		part.addText(" auseinandersetzen. Indem er die Schwelle zu einer ihm unbekannten," //$NON-NLS-1$
			+ " gefährlichen, unbarmherzigen Welt passiert, betritt er den zweiten Akt." //$NON-NLS-1$
			+ " Damit überschreitet er den Point of no Return." //$NON-NLS-1$
			+ " Die Tür hinter ihm geht zu." //$NON-NLS-1$
			+ " Jetzt kann er nicht mehr zurück." //$NON-NLS-1$
			+ " Seine Verstrickung erreicht eine neue Qualität und Intensität." //$NON-NLS-1$
			+ " Er ist bereit, nimmt alle Konsequenzen in Kauf:" //$NON-NLS-1$
			+ " Er stellt sich dem Abenteuer, nimmt die Herausforderung an."); //$NON-NLS-1$
		addDocumentPropertyTextField(part, "\n\nPoint of no Return: ", 360); //$NON-NLS-1$
		
		addAnticipationMale(part);
		part.setNextPart(createStation6NegativeMale(flags));
		return part;
	}
	
	/**
	 * Positive, male second act. Same sequence as the negative variant: heading, intro, point of
	 * no return, anticipation. It ends by eagerly chaining the positive station-6 part.
	 */
	private GuidancePart createSecondActPositiveMale(int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroMale(part, flags);
		
		part.addParagraph("Point of no Return", 51, "Der Protagonist ergreift die Initiative." //$NON-NLS-1$ //$NON-NLS-2$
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
		addDocumentPropertyTextField(part, "\n\nPoint of no Return: ", 360); //$NON-NLS-1$
		
		addAnticipationMale(part);
		part.setNextPart(createStation6PositiveMale(flags));
		return part;
	}

	/**
	 * Male wording of the anticipation paragraph. It shares heading id 52 with
	 * addAnticipationFemale.
	 */
	private void addAnticipationMale(GuidancePart part)
	{
		part.addParagraph("Prinzip der Antizipation", 52, "Die Aufgabe des Autors besteht nun darin, " //$NON-NLS-1$ //$NON-NLS-2$
			+ "Neugierde beim Zuschauer zu wecken und gleichzeitig Ungewissheit walten zu lassen: " //$NON-NLS-1$
			+ "Der Zuschauer soll gerade so viele Informationen erhalten, dass er Hypothesen anstellen und " //$NON-NLS-1$
			+ "eine eigene Erwartungshaltung aufbauen kann. Er soll sich Gedanken darüber machen, was der " //$NON-NLS-1$
			+ "Protagonist denkt und will, und was seinem Wollen entgegenstehen könnte. Er soll antizipieren!"); //$NON-NLS-1$
	}
	
	/**
	 * Negative, female second act. It mirrors createSecondActNegativeMale step for step, including
	 * the split "(siehe " / ")" around the link and the dative "Schwellenhütern".
	 */
	private GuidancePart createSecondActNegativeFemale(int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroFemale(part, flags);
		
		part.addParagraph("Point of no Return", 51, "Die Protagonistin hat den ersten Schock " //$NON-NLS-1$ //$NON-NLS-2$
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
		addDocumentPropertyTextField(part, "\n\nPoint of no Return: ", 360); //$NON-NLS-1$
		
		addAnticipationFemale(part);
		part.setNextPart(createStation6NegativeFemale(flags));
		return part;
	}
	
	/**
	 * Positive, female second act, the mirror of createSecondActPositiveMale. It chains the female
	 * positive station-6 part eagerly.
	 */
	private GuidancePart createSecondActPositiveFemale(int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 4);
		createCommonSecondAct(part, flags);
		addCommonSecondActIntroFemale(part, flags);
		
		part.addParagraph("Point of no Return", 51, "Die Protagonistin ergreift die Initiative." //$NON-NLS-1$ //$NON-NLS-2$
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
		addDocumentPropertyTextField(part, "\n\nPoint of no Return: ", 360); //$NON-NLS-1$
		
		addAnticipationFemale(part);
		part.setNextPart(createStation6PositiveFemale(flags));
		return part;
	}

	private void addAnticipationFemale(GuidancePart part)
	{
		part.addParagraph("Prinzip der Antizipation", 52, "Die Aufgabe des Autors besteht nun darin, " //$NON-NLS-1$ //$NON-NLS-2$
			+ "Neugierde beim Zuschauer zu wecken und gleichzeitig Ungewissheit walten zu lassen: " //$NON-NLS-1$
			+ "Der Zuschauer soll gerade so viele Informationen erhalten, dass er Hypothesen anstellen und " //$NON-NLS-1$
			+ "eine eigene Erwartungshaltung aufbauen kann. Er soll sich Gedanken darüber machen, was die " //$NON-NLS-1$
			+ "Protagonistin denkt und will, und was ihrem Wollen entgegenstehen könnte. Er soll antizipieren!"); //$NON-NLS-1$
	}

	/**
	 * The station interaction is always added, but a heading follows only if 0x100, 0x200 or 0x400
	 * is set; otherwise the part gets no structure heading here. Checks are ordered: with 0x100
	 * set, " 5" wins even if 0x200 or 0x400 is also set. 0x200 and 0x400 both give unitName + "
	 * 6".
	 */
	private void addStation6Heading(GuidancePart part, int flags)
	{
		part.addStationInteraction("Diesen Abschnitt", 4); //$NON-NLS-1$
		String unitName = getStructureUnitName(flags);
		if ((flags & 0x100) != 0)
			addStructureHeading(part, -1, unitName + " 5", 5, 9); //$NON-NLS-1$
		else if ((flags & 0x200) != 0)
			addStructureHeading(part, -1, unitName + " 6", 5, 9); //$NON-NLS-1$
		else if ((flags & 0x400) != 0)
			addStructureHeading(part, -1, unitName + " 6", 5, 9); //$NON-NLS-1$
	}

}
