package com.obrivik.ui.swt.mainpanels.guidance;

import com.obrivik.model.property.PropertyContainer;
import com.obrivik.ui.swt.mainpanels.outline.OutlinePanel;

import org.eclipse.jface.action.Action;

/**
 * German-text variant of the main-plot guidance builder. Each method builds one GuidancePart and
 * either chains a fixed next part or offers options that each build a further part.
 */
class GuidanceBuilderMainPlotGerman extends 
			GuidanceBuilderMainPlot
{
	/**
	 * Lists example traits of the underdog anti-hero in female or male wording, then chains the
	 * structure part. The flags are passed on unchanged, so the 0x2000 wording bit reaches every
	 * later part.
	 */
	private GuidancePart createAntiHeroUnderdog(final int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		// flag 0x2000 selects the female wording
		if ((flags & 0x2000) != 0)
		{
			part.addParagraph("Beispielhafte Eigenschaften der Underdog-Antiheldin", 31, null);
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
			part.addParagraph("Beispielhafte Eigenschaften des Underdog-Antihelden", 31, null);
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
		
		// This structure part is built right away. Parts behind options are only built when their
		// createNextPart runs.
		part.setNextPart(createStructurePart(flags));
		return part;
	}

	/**
	 * Outlaw counterpart of createAntiHeroUnderdog, with the same wording bit and the same
	 * chaining to the structure part.
	 */
	private GuidancePart createAntiHeroOutlaw(final int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		// flag 0x2000 selects the female wording
		if ((flags & 0x2000) != 0)
		{
			part.addParagraph("Beispielhafte Eigenschaften der Outlaw-Antiheldin", 31, null);
			part.addBullet("Sie ist rau, aufbrausend, w\u00FCtend, zynisch, destruktiv.\n");
			part.addBullet("lebt nach ihrer eigenen Moral, rebelliert.\n");
			part.addBullet("schl\u00E4gt sich durchs Leben.\n");
			part.addBullet("hat sich selbst aus der Gesellschaft ausgeschlossen.");
		}
		else
		{
			part.addParagraph("Beispielhafte Eigenschaften des Outlaw-Antihelden", 31, null);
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
		// flags is final because the anonymous Option classes below capture it. Each option passes
		// it on with only its own bits added.
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		part.addParagraph("Struktur", 78, "Da alle ");
		part.addLink("Strukturmodelle", "strukturmodelle");
		part.addText(" Ableitungen des 5-");
		part.addLink("Akt", "narrative-einheiten/#Akt");
		part.addText("-Schemas dramatischer Theatertexte darstellen, kann man sie w\u00E4hrend der Stoffentwicklung flexibel wechseln. Die Struktur der Story richtet sich nach den Wendepunkten der Haupt-Storyline aus.\n");
		part.endParagraph();
		
		// The action hands itself and its own label to the dialog, together with the document,
		// which is passed twice.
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
		
		// The choice is bound to document property 377, and its provider reports it as not
		// visible. The options added after it are its entries.
		part.insertChoice(new GuidancePart.PropertyProvider()
			{
				public PropertyContainer getPropertyContainer()
				{
					return fGuidancePanel.fDocument;
				}

				public int getPropertyID()
				{
					return 377;
				}

				public boolean isVisible()
				{
					return false;
				}
			});
		
		// Each option holds only a factory. Its part and everything chained after it is created
		// when createNextPart is called, not when the option is added.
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
					// Leads to the same twelve-stations intro as the "12 Stadien" entry of the
					// standard model.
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
	 * Keeps flags unchanged, so neither an act marker nor a sequence marker is set for a custom
	 * outline.
	 */
	private GuidancePart createCustomStructurePart(final int flags)
	{
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);
		
		part.addText("\nEine selbst erstellte Gliederung wird in der Storytelling-Guidance nicht dargestellt.");

		part.setNextPart(createCommonBeginning(flags));
		return part;
	}

	/**
	 * Choice on document property 16. It mixes act counts 2 to 5, sequence counts 6 to 11, the
	 * twelve stations, steps and no model.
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
					return 16;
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

		// A sequence count n is passed as the single bit 1 << (n - 2). Counts 2 to 5 are not
		// offered here, so this list starts at 6 → 16 and ends at 11 → 512.
		part.addOption(new GuidancePart.Option("6 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 16);
				}
			});

		part.addOption(new GuidancePart.Option("7 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 32);
				}
			});

		part.addOption(new GuidancePart.Option("8 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 64);
				}
			});

		part.addOption(new GuidancePart.Option("9 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 128);
				}
			});

		part.addOption(new GuidancePart.Option("10 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 256);
				}
			});

		part.addOption(new GuidancePart.Option("11 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 512);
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

		// No model adds no bits, so createCommonBeginning receives the flags exactly as they came
		// in.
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
	 * Choice on document property 327. Counts 2 to 5 go through their intro parts, while 6 to 12
	 * skip any intro text.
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
					return 327;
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

		// An act count n sets the bit 1 << (n - 2) plus the act marker 0x8000000, the same
		// encoding the intro methods use for 2 to 5. Example: 7 acts gives 0x20 | 0x8000000 =
		// 0x8000020.
		part.addOption(new GuidancePart.Option("6 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | 0x10 | 0x8000000);
				}
			});

		part.addOption(new GuidancePart.Option("7 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | 0x20 | 0x8000000);
				}
			});

		part.addOption(new GuidancePart.Option("8 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | 0x40 | 0x8000000);
				}
			});

		part.addOption(new GuidancePart.Option("9 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | 0x80 | 0x8000000);
				}
			});

		part.addOption(new GuidancePart.Option("10 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | 0x100 | 0x8000000);
				}
			});

		part.addOption(new GuidancePart.Option("11 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | 0x200 | 0x8000000);
				}
			});

		part.addOption(new GuidancePart.Option("12 Akten")
			{
				public GuidancePart createNextPart()
				{
					return createCommonBeginning(flags | 0x400 | 0x8000000);
				}
			});

		return part;
	}
	
	/**
	 * Choice on document property 381, offering 2 to 12 sequences. Each count n passes 1 << (n -
	 * 2), so 2 → 1 and 12 → 1024.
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
					return 381;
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
					return createSequencesIntro(flags, 1);
				}
			});

		part.addOption(new GuidancePart.Option("3 Sequenzen")
				{
					public GuidancePart createNextPart()
					{
						return createSequencesIntro(flags, 2);
					}
				});

		part.addOption(new GuidancePart.Option("4 Sequenzen")
				{
					public GuidancePart createNextPart()
					{
						return createSequencesIntro(flags, 4);
					}
				});

		part.addOption(new GuidancePart.Option("5 Sequenzen")
				{
					public GuidancePart createNextPart()
					{
						return createSequencesIntro(flags, 8);
					}
				});

		part.addOption(new GuidancePart.Option("6 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 16);
				}
			});

		part.addOption(new GuidancePart.Option("7 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 32);
				}
			});

		part.addOption(new GuidancePart.Option("8 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 64);
				}
			});

		part.addOption(new GuidancePart.Option("9 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 128);
				}
			});

		part.addOption(new GuidancePart.Option("10 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 256);
				}
			});

		part.addOption(new GuidancePart.Option("11 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 512);
				}
			});

		part.addOption(new GuidancePart.Option("12 Sequenzen")
			{
				public GuidancePart createNextPart()
				{
					return createSequencesIntro(flags, 1024);
				}
			});

		return part;
	}
	
	private GuidancePart createTwoActIntro(final int flags)
	{
		// 0x8000001 is the act marker 0x8000000 plus bit 0x1 for two acts. The three, four and
		// five act intros use bits 0x2, 0x4 and 0x8 in the same way.
		int actualFlags = flags | 0x8000001;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("2 Akte", 119, "Die Gliederung in zwei ");
		part.addLink("Akte", "narrative-einheiten/#Akt");
		part.addText(" unterteilt die Geschichte in zwei H\u00E4lften. In der antiken Dramatik bildete die erste H\u00E4lfte die steigende Handlung bis zum ");
		part.addLink("Midpoint", "wendepunkte/#Midpoint");
		part.addText(" und die zweite H\u00E4lfte die fallende Handlung bis zum Ende der Geschichte.");
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
	private GuidancePart createThreeActIntro(final int flags)
	{
		int actualFlags = flags | 0x8000002;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("3 Akte", 119, "Das 3-");
		part.addLink("Akt", "narrative-einheiten/#Akt");
		part.addText("-Modell bildet das Ur-Vehikel der geschlossenen Dramaturgie. Der zweite Akt ist etwa doppelt so lang wie die Akte 1 und 3.");
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
	private GuidancePart createFourActIntro(final int flags)
	{
		int actualFlags = flags | 0x8000004;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("4 Akte", 119, "Das 4-");
		part.addLink("Akt", "narrative-einheiten/#Akt");
		part.addText("-Modell unterscheidet sich vom 3-Akt-Modell lediglich darin, dass es den zweiten Akt als zwei einzelne Akte begreift, da er etwa doppelt so lang ist wie die Akte 1 und 3.");
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
	private GuidancePart createFiveActIntro(final int flags)
	{
		int actualFlags = flags | 0x8000008;
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("5 Akte", 119, "Im klassischen 5-");
		part.addLink("Akt", "narrative-einheiten/#Akt");
		part.addText("-Modell wurden die Akte als Exposition, Komplikation, Peripetie, Retardation und Lysis/D\u00E9nouement bezeichnet. Alle Akte sind (anders als im 3-Akt-Modell) ungef\u00E4hr gleich lang.");
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
	private GuidancePart createSequencesIntro(final int flags, int sequencesFlag)
	{
		// Act and sequence counts share the same low bits, so only the marker tells them apart:
		// 0x10000000 here, 0x8000000 for acts. Example: 8 sequences gives 64 | 0x10000000 =
		// 0x10000040. The highest count bit, 1024 (0x400), lies below the wording bit 0x2000, so
		// the two never collide.
		int actualFlags = flags | (sequencesFlag | 0x10000000);
		GuidancePart part = new GuidancePart(fGuidancePanel, 0);

		part.addParagraph("Sequenzen-Modell", 121, "Das ");
		part.addLink("Sequenzen", "narrative-einheiten/#Sequenz");
		part.addText("-Modell erm\u00F6glicht eine pr\u00E4zise Strukturierung, die selbst komplexe Geschichten in \u00FCbersichtliche Einheiten gliedert. Es hat seinen Ursprung in dem Umstand, dass Filme fr\u00FCher meist aus acht Filmrollen zusammengesetzt wurde. Um den dramaturgischen Bogen zu erhalten, wurden die Rollen nach M\u00F6glichkeit dann gewechselt, wenn eine Sequenz abgeschlossen war. Bis in die 50er Jahre wurden viele Hollywood-Drehb\u00FCcher sogar sichtbar in Sequenzen unterteilt.\nJede Sequenz endet mit einem Wendepunkt. Indem man sich auf die dramatischen Aspekte jeder einzelnen Sequenz konzentriert, lassen sich die Herausforderungen der Geschichte im Ganzen leichter meistern. Die genaue Anzahl der Sequenzen kann variieren.");
		
		// Every structure path ends in createCommonBeginning. Only the bits added along the way
		// differ.
		part.setNextPart(createCommonBeginning(actualFlags));
		
		return part;
	}
	
}
