package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.property.PropertyContainer;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;

import org.eclipse.jface.action.Action;

/**
 * Builds the English guidance chain for choosing a structure model. Each choice passes a flag word
 * on to createCommonBeginning. The low 11 bits hold one bit for the unit count: n units set bit
 * n-2, so 2 units is 0x1, 6 is 0x10 and 12 is 0x400. The high bits name the kind: 0x8000000 for
 * acts, 0x10000000 for sequences, 0x20000000 for the hero's journey and 0x40000000 for steps. Bits
 * the caller already set are kept, because every step adds flags by OR-ing.
 */
class GuidanceBuilderMainPlotEnglish extends GuidanceBuilderMainPlot {

	/**
	 * Entry part. It describes the structure styles, offers the structure model dialog and
	 * branches to one sub-part per model. propertyId2Invalidate is handed unchanged to whichever
	 * branch is chosen.
	 */
	private GuidancePart createStructurePart(int propertyId2Invalidate) {
		GuidancePart structurePart = new GuidancePart(fGuidancePanel, 0);
		structurePart
				.addParagraph(
						"Structure Styles",
						78,
						"Since all cinematic ");
		structurePart.addLink("structure styles", "structure-styles");
		structurePart.addText(
						" are derivatives of the 5-");
		structurePart.addLink("acts", "narrative-units/#Act");
		structurePart.addText(
						"-structure of theatre plays it is possible to switch between them during the story development. The story’s structure follows the plotpoints of the main storyline.\n");
		structurePart.endParagraph();

		// The action passes itself and its own label to the dialog, with the guidance panel's
		// shell as parent.
		structurePart.addButton("Configure structure model…", new Action() {
			@Override
			public void run() {
				OutlinePanel.runStructureModelDialog(fDocument, fDocument, fGuidancePanel.getShell(), hasCustomStructureModelFeature(), this, getText());
			}
		});

		// The choice is bound to property 377 of the document and reports itself as not visible.
		// Each option below builds the part that follows once it is picked.
		structurePart.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.fDocument;
			}
			public int getPropertyID() {
				return 377;
			}
			public boolean isVisible() {
				return false;
			}
		});
		structurePart.addOption(new GuidancePart.Option("Standard model") {
			@Override
			public GuidancePart createNextPart() {
				return createStandardStructurePart(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("Act model") {
			@Override
			public GuidancePart createNextPart() {
				return createActsStructurePart(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("Sequence model") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesStructurePart(propertyId2Invalidate);
			}
		});
		// Leads to the same twelve-stage part as "12 stages" in the standard model.
		structurePart.addOption(new GuidancePart.Option("Hero’s jorney") {
			@Override
			public GuidancePart createNextPart() {
				return createTwelveStationsIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("Step model") {
			@Override
			public GuidancePart createNextPart() {
				return createStepsStructurePart(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("Custom model") {
			@Override
			public GuidancePart createNextPart() {
				return createCustomStructurePart(propertyId2Invalidate);
			}
		});
		return structurePart;
	}

	/**
	 * Adds no structure flags. Unless the caller already set count bits, the common beginning
	 * falls back to the "The Beginning" heading.
	 */
	private GuidancePart createCustomStructurePart(int propertyId2Invalidate) {
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		part.addText("\nA custom-made structure is not reflected in the storytelling guidance.");
		part.setNextPart(createCommonBeginning(propertyId2Invalidate));
		return part;
	}

	/**
	 * Standard model choice, bound to property 16. Two to five acts get their own intro parts. The
	 * sequence options reuse the count bits of createSequencesStructurePart, so "6 sequences" here
	 * and "6 Sequences" there produce the same flags.
	 */
	private GuidancePart createStandardStructurePart(int propertyId2Invalidate) {
		GuidancePart structurePart = new GuidancePart(fGuidancePanel, 0);
		structurePart.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.fDocument;
			}
			public int getPropertyID() {
				return 16;
			}
			public boolean isVisible() {
				return false;
			}
		});
		structurePart.addOption(new GuidancePart.Option("2 acts") {
			@Override
			public GuidancePart createNextPart() {
				return createTwoActIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("3 acts") {
			@Override
			public GuidancePart createNextPart() {
				return createThreeActIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("4 acts") {
			@Override
			public GuidancePart createNextPart() {
				return createFourActIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("5 acts") {
			@Override
			public GuidancePart createNextPart() {
				return createFiveActIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("6 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	16);
			}
		});
		structurePart.addOption(new GuidancePart.Option("7 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	32);
			}
		});
		structurePart.addOption(new GuidancePart.Option("8 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	64);
			}
		});
		structurePart.addOption(new GuidancePart.Option("9 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	128);
			}
		});
		structurePart.addOption(new GuidancePart.Option("10 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	256);
			}
		});
		structurePart.addOption(new GuidancePart.Option("11 sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	512);
			}
		});
		structurePart.addOption(new GuidancePart.Option("12 stages") {
			@Override
			public GuidancePart createNextPart() {
				return createTwelveStationsIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("steps") {
			@Override
			public GuidancePart createNextPart() {
				return createStepsIntro(propertyId2Invalidate);
			}
		});
		// Passes the flags on without adding a kind or count bit.
		structurePart.addOption(new GuidancePart.Option("no structure model") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(propertyId2Invalidate);
			}
		});
		return structurePart;
	}

	/**
	 * Act count choice, bound to property 327. Two to five acts show an intro. Six to twelve acts
	 * skip it and go straight to the common beginning with the count bit and the act marker
	 * 0x8000000. For example, "8 Acts" adds 0x40 | 0x8000000.
	 */
	private GuidancePart createActsStructurePart(int propertyId2Invalidate) {
		GuidancePart structurePart = new GuidancePart(fGuidancePanel, 0);
		structurePart.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.fDocument;
			}
			public int getPropertyID() {
				return 327;
			}
			public boolean isVisible() {
				return false;
			}
		});
		structurePart.addOption(new GuidancePart.Option("2 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createTwoActIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("3 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createThreeActIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("4 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createFourActIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("5 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createFiveActIntro(propertyId2Invalidate);
			}
		});
		structurePart.addOption(new GuidancePart.Option("6 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(propertyId2Invalidate | 0x10 | 0x8000000);
			}
		});
		structurePart.addOption(new GuidancePart.Option("7 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(propertyId2Invalidate | 0x20 | 0x8000000);
			}
		});
		structurePart.addOption(new GuidancePart.Option("8 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(propertyId2Invalidate | 0x40 | 0x8000000);
			}
		});
		structurePart.addOption(new GuidancePart.Option("9 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(propertyId2Invalidate | 0x80 | 0x8000000);
			}
		});
		structurePart.addOption(new GuidancePart.Option("10 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(propertyId2Invalidate | 0x100 | 0x8000000);
			}
		});
		structurePart.addOption(new GuidancePart.Option("11 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(propertyId2Invalidate | 0x200 | 0x8000000);
			}
		});
		structurePart.addOption(new GuidancePart.Option("12 Acts") {
			@Override
			public GuidancePart createNextPart() {
				return createCommonBeginning(propertyId2Invalidate | 0x400 | 0x8000000);
			}
		});
		return structurePart;
	}

	/**
	 * Sequence count choice, bound to property 381. The mask doubles with each option, from 1 for
	 * two sequences to 1024 for twelve, which matches the act count bits.
	 */
	private GuidancePart createSequencesStructurePart(int propertyId2Invalidate) {
		GuidancePart structurePart = new GuidancePart(fGuidancePanel, 0);
		structurePart.insertChoice(new GuidancePart.PropertyProvider() {
			public PropertyContainer getPropertyContainer() {
				return fGuidancePanel.fDocument;
			}
			public int getPropertyID() {
				return 381;
			}
			public boolean isVisible() {
				return false;
			}
		});
		structurePart.addOption(new GuidancePart.Option("2 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	1);
			}
		});
		structurePart.addOption(new GuidancePart.Option("3 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	2);
			}
		});
		structurePart.addOption(new GuidancePart.Option("4 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	4);
			}
		});
		structurePart.addOption(new GuidancePart.Option("5 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	8);
			}
		});
		structurePart.addOption(new GuidancePart.Option("6 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	16);
			}
		});
		structurePart.addOption(new GuidancePart.Option("7 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	32);
			}
		});
		structurePart.addOption(new GuidancePart.Option("8 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	64);
			}
		});
		structurePart.addOption(new GuidancePart.Option("9 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	128);
			}
		});
		structurePart.addOption(new GuidancePart.Option("10 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	256);
			}
		});
		structurePart.addOption(new GuidancePart.Option("11 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	512);
			}
		});
		structurePart.addOption(new GuidancePart.Option("12 Sequences") {
			@Override
			public GuidancePart createNextPart() {
				return createSequencesIntro(propertyId2Invalidate,	1024);
			}
		});
		return structurePart;
	}

	/**
	 * Adds 0x8000001, the act marker plus bit 0 for two units. That makes createCommonBeginning
	 * use property 287 for the first unit.
	 */
	private GuidancePart createTwoActIntro(int propertyId2Invalidate) {
		/*
		 * 2-Acts
		 */
		int props2Invalidate = propertyId2Invalidate | 0x8000001;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"2 Acts",
				119,
				"Structuring a story into two ");
		part.addLink("acts",
				"narrative-units/#Act");
		part.addText(
				" divides it into two halves. In antique drama the first half constituted the rising action up to the ");
		part.addLink("midpoint",
				"turning-points/#Midpoint");
		part.addText(", and the second half the falling action until the end of the story.");

		part.setNextPart(createCommonBeginning(props2Invalidate));
		return part;
	}

	/**
	 * Adds 0x8000002, the act marker plus bit 1 for three units. Bits 1 and 2 both select property
	 * 13 for the first unit.
	 */
	private GuidancePart createThreeActIntro(int propertyId2Invalidate) {
		/*
		 * 3-Acts
		 */
		int props2Invalidate = propertyId2Invalidate | 0x8000002;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"3 Acts",
				119,
				"The 3-");
		part.addLink("act", "narrative-units/#Act");
		part
				.addText("-style constitutes the proto-type of the closed story structure. As the most basic style it is suitable for short stories and single  ");
		part.addLink("storylines", "plot/#Plotline");
		part.addText(". The second act is about twice as long as the first and third act.");

		part.setNextPart(createCommonBeginning(props2Invalidate));
		return part;
	}

	/**
	 * Adds 0x8000004, the act marker plus the four-unit bit, which also selects property 13.
	 */
	private GuidancePart createFourActIntro(int propertyId2Invalidate) {
		/*
		 * 4-Acts
		 */
		int props2Invalidate = propertyId2Invalidate | 0x8000004;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"4 Acts",
				119,
				"The 4-");
		part.addLink("act", "narrative-units/#Act");
		part
				.addText("-style is different to the 3-act-style only in that it separates the middle act in two, since it is about twice as long as the first and last act.");

		part.setNextPart(createCommonBeginning(props2Invalidate));
		return part;
	}

	/**
	 * Adds 0x8000008, the act marker plus the five-unit bit, which selects property 14.
	 */
	private GuidancePart createFiveActIntro(int propertyId2Invalidate) {
		/*
		 * 5-Acts
		 */
		int props2Invalidate = propertyId2Invalidate | 0x8000008;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"5 Acts",
				119,
				"In the classic 5-");
		part.addLink("act", "narrative-units/#Act");
		part
				.addText(
						"-style, the acts had the names exposition, complication, peripeteia, retardation, and denouement. Contrary to the 3-act-style, all acts are about the same length.");

		part.setNextPart(createCommonBeginning(props2Invalidate));
		return part;
	}

	/**
	 * mask2Set is a single count bit as built by the callers, and it is OR-ed with the sequence
	 * marker 0x10000000. For example, seven sequences pass 32, giving 0x10000020. That value falls
	 * inside 0x1f0, so the first unit uses property 14.
	 */
	private GuidancePart createSequencesIntro(int propertyId2Invalidate, int mask2Set) {
		/*
		 * Sequences-Style
		 */
		int props2Invalidate = propertyId2Invalidate | (mask2Set | 0x10000000);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph(
				"Sequences-structure",
				121,
				"The ");
		part.addLink(
				"sequence", "narrative-units/#Sequence");
		part
				.addText(
						"-structure allows to structure even complex stories precisely into well defined units. It originates from the fact that films used to be made up of eight film rolls. To preserve the dramatic arc, rolls used to be changed after a sequence. Until the 1950s, most Hollywood screenplays were formatted with sequences explicitly identified.\n"
								+ "Each sequence consists of 8 to 15 pages / minutes and ends with a turning point. By focusing on the dramatic aspects of each sequence, the challenges of the story as a whole can be mastered more easily. The exact number of sequences may vary.");

		part.setNextPart(createCommonBeginning(props2Invalidate));
		return part;
	}

	/**
	 * 0x20000400 is the hero's journey marker plus the twelve-unit bit 0x400. The first unit
	 * therefore uses property 9, the same as with 11 or 12 acts.
	 */
	private GuidancePart createTwelveStationsIntro(int propertyId2Invalidate) {
		/*
		 * Hero's Journey
		 */
		int props2Invalidate = propertyId2Invalidate | 0x20000400;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Twelve Stage Hero's Journey", 122,
						"The hero's journey is a model for the meta structure of a story. It represents the protagonist's psychic developmental process in 12 stages: "
								+ "The journey first plunges the protagonist into an existential crisis and leads to a collapse. But the protagonist makes the breakthrough and finally emerges strengthened and matured from this experience. In short: “growth through crisis” or “from breakdown to breakthrough”.\n"
								+ "The shape of the hero’s journey is a circular movement, starting in the ordinary (day) world. The journey leads the protagonist across the threshold down to the night world before returning to the day world - with day world and night world representing opposing values. In this way, the hero's journey allows an in-depth reflection of the story.\n\n"
								+ "The Storytelling panel does not reflect the stages and specific content of the hero's journey.");

		part.setNextPart(createCommonBeginning(props2Invalidate));
		return part;
	}

	/**
	 * Sets only the steps marker and no count bit. The common beginning then shows "The Beginning"
	 * with no first-unit property.
	 */
	private GuidancePart createStepsStructurePart(int propertyId2Invalidate) {
		/*
		 * Steps Style
		 */
		int props2Invalidate = propertyId2Invalidate | 0x40000000;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Step model", 123,
				"The story is displayed in a ");
		part.addLink("Step",
				"narrative-units/#Step");
		part.addText(" model.");

		part.setNextPart(createCommonBeginning(props2Invalidate));
		return part;
	}

	/**
	 * Sets the same flags as createStepsStructurePart; only the text differs.
	 */
	private GuidancePart createStepsIntro(int propertyId2Invalidate) {
		/*
		 * Steps Style
		 */
		int props2Invalidate = propertyId2Invalidate | 0x40000000;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Steps", 123, "It is also possible to use ");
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

		part.setNextPart(createCommonBeginning(props2Invalidate));
		return part;
	}

	/*
	 * Common beginning shared by all structure models
	 */
	private GuidancePart createCommonBeginning(int propertyId2Invalidate) {
		// The flag word decides the first structure heading and, through bit 0x2000, which empathy
		// part follows. No method in this class sets 0x2000, so only the caller's flags can carry
		// it.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Turning-Points", 169,
				"Each storyline has its own ");
		part.addLink("turning-points",
				"turning-points/#Turning-points");
		part
				.addText(
						". A turning-point causes the (storyline’s) main-character to get closer or further away from her goal. Therefore, a turning-point steers "
								+ "the storyline towards the positive or the negative for the character.");

		// Add (first) structural unit 1; the structure flags pick the property shown with it
		String name = getStructureUnitName(propertyId2Invalidate) + " 1";
		// Stays -1 when no count bit is set. The else branch pairs that case with the plain "The
		// Beginning" heading.
		int firstTurningPropertyId = -1;
		// The tests run from the lowest count bit upward, so when several count bits are set the
		// smallest count wins. The mapping is: 2 units give 287, 3 to 4 give 13, 5 to 10 give 14,
		// and 11 to 12 give 9.
		if ((propertyId2Invalidate & 1) != 0) {
			firstTurningPropertyId = 287;
		} else if ((propertyId2Invalidate & 6) != 0) {
			firstTurningPropertyId = 13;
		} else if ((propertyId2Invalidate & 8) != 0) {
			firstTurningPropertyId = 14;
		} else if ((propertyId2Invalidate & 0x1f0) != 0) {
			firstTurningPropertyId = 14;
		} else if ((propertyId2Invalidate & 0x600) != 0) {
			firstTurningPropertyId = 9;
		} else {
			name = "The Beginning";
		}
		// Only the count bits choose the property; the kind bits play no part in that choice. For
		// example, seven acts and seven sequences both give property 14.
		addStructureHeading(part, 79, name, 0, firstTurningPropertyId);

		part.addText("\n<b>The beginning is about setting up all crucial basic story elements: It outlines the narrated world with all its distinctiveness and rules. The setting and narrative tone are established while the main character and his environment are characterised.</b>");

		part.addParagraph("Prologue", 73,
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

		part.addParagraph("Establishing the genre and narrative tone", 34,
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

		part.endParagraph();
		// The fields for properties 350 and 351 are added after endParagraph, so they follow the
		// closed text block.
		addDocumentPropertyTextField(part, "\n\nGenre: ", 350);
		addDocumentPropertyTextField(part, "\nNarrative tone: ", 351);

		// Empathy female
		if ((propertyId2Invalidate & 0x2000) != 0) {
			// The flag word is handed on unchanged, so the empathy parts see the same structure
			// bits.
			part.setNextPart(createEmpathyFemale(propertyId2Invalidate));
		} else {
			part.setNextPart(createEmpathyMale(propertyId2Invalidate));
		}

		return part;
	}
}
