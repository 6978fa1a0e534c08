package com.obrivik.ui.swt.mainpanels.guidance;

// Builds the German guidance parts for the catharsis, finalize and station 12 sections, choosing the
// wording for a female or a male protagonist from the flag bits.
class GuidanceBuilderMainPlotGerman extends GuidanceBuilderMainPlot {

	/**
	 * Adds the Wandlung paragraph in the matching gender and then its editable field. Both
	 * catharsis methods with a positive outcome call this after closing their own paragraph.
	 */
	private void addCommonChange(GuidancePart guidancePart, int flags) {
		// Every gendered choice in this class tests bit 0x2000. When the bit is clear, the male
		// wording is used.
		final boolean isFemale = (flags & 0x2000) != 0;
		if (isFemale) {
			guidancePart.addParagraph("Wandlung", 68,
					"Erst durch ihre Schlussprüfung, (intellektuelle) Selbsterkenntnis und (emotionale) Katharsis ist die Protagonistin glaubwürdig und authentisch geworden. Sie hat ihre Lehre verinnerlicht, hat nun eine andere Sicht auf die Welt. Sie ist eine anderere geworden, hat sich grundlegend gewandelt. Ihr Charakter, ihr Charisma und auch ihr Körper haben sich entwickelt.\nUm diese Wandlung zu bekräftigen, setzt die Protagonistin ihre Einsicht in eine Tat um. Sie macht etwas, das man ihr vorher nicht zugetraut hätte. Diese Handlung stellt eine neue Qualität in ihrem Leben dar. Sie ist der faktische Beweis für die Ernsthaftigkeit ihrer neuen Haltung.");
		} else {
			guidancePart.addParagraph("Wandlung", 68,
					"Erst durch seine Schlussprüfung, (intellektuelle) Selbsterkenntnis und (emotionale) Katharsis ist der Protagonist glaubwürdig und authentisch geworden. Er hat seine Lehre verinnerlicht, hat nun eine andere Sicht auf die Welt. Er ist ein anderer geworden, hat sich grundlegend gewandelt. Sein Charakter, sein Charisma und auch sein Körper haben sich entwickelt.\nUm diese Wandlung zu bekräftigen, setzt der Protagonist seine Einsicht in eine Tat um. Er macht etwas, das man ihm vorher nicht zugetraut hätte. Diese Handlung stellt eine neue Qualität in seinem Leben dar. Sie ist der faktische Beweis für die Ernsthaftigkeit seiner neuen Haltung.");
		}
		// The label starts with two line breaks, which separate the field from the paragraph text
		// above it.
		addDocumentPropertyTextField(guidancePart, "\n\nWandlung: ", 365);
	}

	/**
	 * Catharsis for a negative-to-positive turn. The negative variants of this method stop after
	 * Besiegelung, but this one closes the paragraph and then adds the Wandlung section.
	 */
	private void addCatharsisNegativeToPositive(GuidancePart guidancePart, int flags) {
		// The opening sentence is split around the link. The text added after the link starts with
		// a period to finish that sentence.
		guidancePart.addParagraph("Katharsis", 66, "Die Katharsis bildet den Moment der größten ");
		guidancePart.addLink("Emotion", "emotion");
		final boolean isFemale = (flags & 0x2000) != 0;
		if (isFemale) {
			// Continues the paragraph opened above, and is split again around the link to the
			// empathy page.
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die positive Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis der Protagonistin: Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gefühle von Jubel, Freude und Erleichterung erfährt sie Erlösung und Heilung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet die Katharsis eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonistin und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", 67,
					"Mit der Wahrheit über sich selbst ist die Protagonistin stärker geworden. Ihre ganze Anspannung fällt von ihr ab. Ihre Gegner bekommen ihre gerechte Strafe.");
		} else {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die positive Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis des Protagonisten: Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gefühle von Jubel, Freude und Erleichterung erfährt er Erlösung und Heilung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonist und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", 67,
					"Mit der Wahrheit über sich selbst ist der Protagonist stärker geworden. Seine ganze Anspannung fällt von ihm ab. Seine Gegner bekommen ihre gerechte Strafe.");
		}
		// Closes the paragraph before Wandlung opens its own section with a text field.
		guidancePart.endParagraph();
		// Receives the same flags, so the gender wording of Wandlung matches the catharsis text.
		addCommonChange(guidancePart, flags);
	}

	/**
	 * Catharsis for a story that stays positive. It has the same layout as the turn variant, but
	 * the Besiegelung text says the result is confirmed again.
	 */
	private void addCatharsisPositiveContinued(GuidancePart guidancePart, int flags) {
		guidancePart.addParagraph("Katharsis", 66, "Die Katharsis bildet den Moment der größten ");
		guidancePart.addLink("Emotion", "emotion");
		final boolean isFemale = (flags & 0x2000) != 0;
		if (isFemale) {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die positive Klimax und die Selbsterkenntnis der Protagonistin. Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gefühle von Jubel, Freude und Erleichterung erfährt sie Erlösung und Heilung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet die Katharsis eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonistin und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", 67, "Das positive " +
					"Resultat der schwersten Prüfung bestätigt sich noch einmal und wird damit zementiert. Die ganze Anspannung fällt von der Protagonistin ab. Mit der Wahrheit " +
					"über sich selbst ist sie stärker geworden. Ihre Gegner bekommen ihre gerechte Strafe.");
		} else {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die positive Klimax und die Selbsterkenntnis des Protagonisten. Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gefühle von Jubel, Freude und Erleichterung erfährt er Erlösung und Heilung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonist und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", 67,
					"Das positive " +
					"Resultat der schwersten Prüfung bestätigt sich noch einmal und wird damit zementiert. Die ganze Anspannung fällt vom Protagonisten ab. Mit der Wahrheit " +
					"über sich selbst ist er stärker geworden. Seine Gegner bekommen ihre gerechte Strafe.");
		}
		guidancePart.endParagraph();
		addCommonChange(guidancePart, flags);
	}

	/**
	 * Catharsis for a positive-to-negative turn. It ends with Besiegelung and has no endParagraph
	 * call and no Wandlung section.
	 */
	private void addCatharsisPositiveToNegative(GuidancePart guidancePart, int flags) {
		guidancePart.addParagraph("Katharsis", 66, "Die Katharsis bildet den Moment der größten ");
		guidancePart.addLink("Emotion", "emotion");
		final boolean isFemale = (flags & 0x2000) != 0;
		if (isFemale) {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die fatale Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis der Protagonistin: Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gefühle von Trauer, Verzweiflung oder Wut erfährt sie Trost und Linderung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet die Katharsis eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonistin und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", 67,
					"Die Niederlage der Protagonistin ist mit einem sehr schmerzhaften Verlust verbunden. Die Protagonistin ist gebrochen.");
		} else {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf die fatale Wendung der Klimax, auf die Entdeckung sowie die Selbsterkenntnis des Protagonisten: Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gefühle von Trauer, Verzweiflung oder Wut erfährt er Trost und Linderung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonist und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", 67,
					"Die Niederlage des Protagonisten ist mit einem sehr schmerzhaften Verlust verbunden. Der Protagonist ist gebrochen.");
		}
	}

	/**
	 * Catharsis for a story that stays negative. Like the other negative variant, it has no
	 * Wandlung section.
	 */
	private void addCatharsisNegativeContinued(GuidancePart guidancePart, int flags) {
		guidancePart.addParagraph("Katharsis", 66, "Die Katharsis bildet den Moment der größten ");
		guidancePart.addLink("Emotion", "emotion");
		final boolean isFemale = (flags & 0x2000) != 0;
		if (isFemale) {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf das Verlieren der letzten Hoffnung und auf die Selbsterkenntnis der Protagonistin. Alle aufgestauten Emotionen entladen sich. Im Ausbruch ihrer Gefühle von Trauer, Verzweiflung oder Wut erfährt sie Trost und Linderung. Doch die Katharsis erfasst nicht nur die Protagonistin, sondern mit ihr den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonistin und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet die Katharsis eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonistin und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", 67,
					"Das negative Resultat der schwersten " +
					"Prüfung bestätigt sich noch einmal und wird damit zementiert. Die Niederlage der Protagonistin ist mit einem sehr schmerzhaften Verlust verbunden. Die " +
					"Protagonistin ist gebrochen.");
		} else {
			guidancePart.addText(". Sie ist eine körperliche Reaktion auf das Verlieren der letzten Hoffnung und auf die Selbsterkenntnis des Protagonisten. Alle aufgestauten Emotionen entladen sich. Im Ausbruch seiner Gefühle von Trauer, Verzweiflung oder Wut erfährt er Trost und Linderung. Doch die Katharsis erfasst nicht nur den Protagonisten, sondern mit ihm den Zuschauer – sofern beide ");
			guidancePart.addLink("empathisch", "figuren/#Verknüpfung");
			guidancePart.addText(" miteinander verknüpft sind. In diesem Moment emotionaler Wahrheit sind sich Protagonist und Zuschauer so nahe wie nie, sind im besten Falle eins. Im psychologischen Sinne bedeutet sie eine Befreiung von Angstzuständen oder Traumata, indem das Unbewusste an die Oberfläche geholt wird. Protagonist und Zuschauer erleben diese emotionale Läuterung und Reinigung gemeinsam. Sie fühlen sich verbunden.");
			guidancePart.addParagraph("Besiegelung", 67,
					"Das negative Resultat der schwersten " +
					"Prüfung bestätigt sich noch einmal und wird damit zementiert. Die Niederlage des Protagonisten ist mit einem sehr schmerzhaften Verlust verbunden. Der " +
					"Protagonist ist gebrochen.");
		}
	}

	/**
	 * Finalize part for a turn from negative to positive. It always chains to the positive station
	 * 12 part. The catharsis section is added only when 0x200000 is set, but the subplots
	 * paragraph and the next part are always added.
	 */
	private GuidancePart createStation11FinalizeNegativeToPositive(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 10);
		// This bit is set here and in createStation11FinalizePositiveToNegative, but not in the
		// continued variants. The changed flags are passed to the catharsis section and to station
		// 12 alike.
		flags |= 0x800000;
		if ((flags & 0x200000) != 0) {
			addCatharsisNegativeToPositive(guidancePart, flags);
		}
		// Comes after the optional catharsis section, so it follows Wandlung when that section is
		// present.
		addSubplotsParagraph(guidancePart);
		// The next part is built right away, so station 12 is created together with this part and
		// not later.
		GuidancePart nextPart = createStation12Positive(flags);
		guidancePart.setNextPart(nextPart);
		return guidancePart;
	}

	/**
	 * Finalize part for a story that stays positive. The flags are passed on unchanged, unlike in
	 * the turn variants.
	 */
	private GuidancePart createStation11FinalizeContinuedPositive(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x200000) != 0) {
			addCatharsisPositiveContinued(guidancePart, flags);
		}
		addSubplotsParagraph(guidancePart);
		GuidancePart nextPart = createStation12Positive(flags);
		guidancePart.setNextPart(nextPart);
		return guidancePart;
	}

	/**
	 * Finalize part for a turn from positive to negative, chaining to the negative station 12
	 * part.
	 */
	private GuidancePart createStation11FinalizePositiveToNegative(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 10);
		flags |= 0x800000;
		if ((flags & 0x200000) != 0) {
			addCatharsisPositiveToNegative(guidancePart, flags);
		}
		addSubplotsParagraph(guidancePart);
		GuidancePart nextPart = createStation12Negative(flags);
		guidancePart.setNextPart(nextPart);
		return guidancePart;
	}

	/**
	 * Finalize part for a story that stays negative. The flags are passed on unchanged.
	 */
	private GuidancePart createStation11FinalizeContinuedNegative(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 10);
		if ((flags & 0x200000) != 0) {
			addCatharsisNegativeContinued(guidancePart, flags);
		}
		addSubplotsParagraph(guidancePart);
		GuidancePart nextPart = createStation12Negative(flags);
		guidancePart.setNextPart(nextPart);
		return guidancePart;
	}

	/**
	 * Adds the station 12 heading. The bits 0x10 through 0x400 are tested in ascending order and
	 * only the first set bit counts, so flags holding both 0x40 and 0x100 give the heading number
	 * 8, not 10. Each bit maps to a number six higher than its position in the sequence, from 0x10
	 * giving 6 to 0x400 giving 12. If none of these bits is set, only the station interaction is
	 * added and no structure heading appears.
	 */
	private void addStation12Heading(GuidancePart guidancePart, int flags) {
		guidancePart.addStationInteraction("Diesen Abschnitt", 10);
		final String unitName = getStructureUnitName(flags);
		// The unit name was read before this chain, so it depends on every bit in flags, including
		// 0x400000 set by createStation12Positive.
		if ((flags & 0x10) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 6", 11, 9);
		else if ((flags & 0x20) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 7", 11, 9);
		else if ((flags & 0x40) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 8", 11, 9);
		else if ((flags & 0x80) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 9", 11, 9);
		else if ((flags & 0x100) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 10", 11, 9);
		else if ((flags & 0x200) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 11", 11, 9);
		else if ((flags & 0x400) != 0)
			addStructureHeading(guidancePart, -1, unitName + " 12", 11, 9);
	}

	/**
	 * Builds the station 12 part that follows the positive finalize parts. The flags parameter is
	 * a copy, so setting 0x400000 here does not change the value the calling finalize part holds.
	 */
	private GuidancePart createStation12Positive(int flags) {
		GuidancePart guidancePart = new GuidancePart(fGuidancePanel, 11);
		// The bit is set before the heading and the closing sections run, so all of them receive
		// it.
		flags |= 0x400000;
		addStation12Heading(guidancePart, flags);
		// The 0x200000 bit picks the fulfilled ending here and the capable closing below. Without
		// it, the reward comes with a personal failure and the incapable closing follows.
		if ((flags & 0x200000) != 0) {
			if ((flags & 0x2000) != 0) {
				guidancePart.addParagraph("Neues Gleichgewicht", 69,
						"Die Protagonistin kehrt mit ihrem Lohn in ihr altes Leben zurück. Aber es wird nicht mehr das Gleiche sein wie zuvor. Die Protagonistin ist gereift. Sie hat ihren inneren Frieden gefunden. Alles, was sie im Verlauf der Geschichte gelernt hat, kann sie nun anwenden. Sie kann ihre gewonnenen Erfahrungen und Erkenntnisse in ihr Leben integrieren. Damit bereichert sie ihren Alltag und lässt ihre Mitmenschen an ihrer Entwicklung teilhaben.");
			} else {
				guidancePart.addParagraph("Neues Gleichgewicht", 69,
						"Der Protagonist kehrt mit seinem Lohn in sein altes Leben zurück. Aber es wird nicht mehr das Gleiche sein wie zuvor. Es beinhaltet eine neue Perspektive. Der Protagonist ist gereift. Er hat seinen inneren Frieden gefunden. Alles, was er im Verlauf der Geschichte gelernt hat, kann er nun anwenden. Er kann seine gewonnenen Erfahrungen und Erkenntnisse in sein Leben integrieren. Damit bereichert er seinen Alltag und lässt seine Mitmenschen an seiner Entwicklung teilhaben.");
			}
		} else {
			if ((flags & 0x2000) != 0) {
				guidancePart.addParagraph("Neues Gleichgewicht", 69,
						"Die Protagonistin kehrt mit ihrem Lohn in ihr altes Leben zurück. Aber ihrem Gewinn ist auch ein persönliches Scheitern verbunden: Denn menschlich ist die Protagonistin noch nicht bei sich angekommen. Das Ende ist somit ein ambivalenter, ironischer Schluss. So ist das Leben.");
			} else {
				guidancePart.addParagraph("Neues Gleichgewicht", 69,
						"Der Protagonist kehrt mit seinem Lohn in sein altes Leben zurück. Aber seinem Gewinn ist auch ein persönliches Scheitern verbunden: Denn menschlich ist der Protagonist noch nicht bei sich angekommen. Das Ende ist somit ein ambivalenter, ironischer Schluss. So ist das Leben.");
			}
		}
		// The field is added after whichever paragraph the branches chose, so it appears in all
		// four variants.
		addNewLiveField(guidancePart, "Neues Gleichgewicht");
		if ((flags & 0x200000) != 0) {
			addCommonContinuedCapable(guidancePart, flags);
		} else {
			addCommonContinuedIncapable(guidancePart, flags);
		}
		return guidancePart;
	}

}
