/*
 * Splits imported expose text into script steps. analyseAllParts must run before importing: it
 * tries strategies in a fixed order (numbered, underlined, bold and colon headings, then empty
 * lines, then paragraph length) and keeps the first one whose test fits. If none fits, it uses one
 * step per part or no splitting. importTextPart then asks that strategy, for each part, whether a
 * new step should begin and whether the part is written. A lazy flag defers step creation until
 * text arrives. Heading strategies send text before the first step to the pre-text property. Every
 * written part also feeds language detection.
 */
package com.obrivik.importers.smartimport;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.util.StringUtils;

import java.util.EnumSet;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("nls")
public class ExposeTextPartDetection extends AbstractTextPartDetection {

	/**
	 * Predicate that selectedPartsRatio applies to count matching parts.
	 */
	private interface PartSelector {
		boolean selectPart(ImportedTextPart part);
	}

	/**
	 * Formatting traits that detectNumberedHeadings finds in more than half the numbered lines;
	 * partMatchesRequires then rejects numbered lines that lack any of them.
	 */
	private enum Require {
		BOLD,
		UNDERLINED,
		NO_LEADING_WHITESPACE,
		NO_INDENTATION;
	}

	/**
	 * addElement means a new step should begin before the part; importTextPart means the part is
	 * written. The four shared constants below cover every combination.
	 */
	private static class NewElementDecision {
		final boolean addElement;
		final boolean importTextPart;

		NewElementDecision(boolean addElement, boolean importTextPart) {
			this.addElement = addElement;
			this.importTextPart = importTextPart;
		}
	}

	private static final NewElementDecision kImportNormalDecision = new NewElementDecision(false, true);
	private static final NewElementDecision kImportNewDecision = new NewElementDecision(true, true);
	/**
	 * Starts a step but drops the part; used for empty-line separators, with the step itself
	 * created later through fAddElementLazy.
	 */
	private static final NewElementDecision kNewElementDecision = new NewElementDecision(true, false);
	/**
	 * Heading strategies drop empty lines entirely.
	 */
	private static final NewElementDecision kIgnoreDecision = new NewElementDecision(false, false);

	private interface NewElementDetection {
		/**
		 * Returns if a new element should be added before adding this text part and if the text part itself
		 * should be imported.
		 */
		NewElementDecision getNewElementDecision(ImportedTextPart part);
		/**
		 * Returns true if pre-text is an allowed element (i.e. leading lines that are not part of an element)
		 */
		boolean supportsPreText();
	}

	/**
	 * Replaced in analyseAllParts; the constructor's default only applies if importing starts
	 * without analysis.
	 */
	private NewElementDetection fNewElementDetection;
	/**
	 * Set when a step is needed but no text has arrived yet; consumed at the top of
	 * importTextPart.
	 */
	private boolean fAddElementLazy; // add a new element when the next relevant text gets added?
	/**
	 * Only consulted when every detector declines, so the setter must be called before
	 * analyseAllParts.
	 */
	private boolean fForceNewElementPerParagraph = false;

	/**
	 * Puts all text into one step; the lazy start still creates that first step, because
	 * isEmpty(null) is false.
	 */
	private static class NoNewElementDetection implements NewElementDetection {
		@Override
		public NewElementDecision getNewElementDecision(ImportedTextPart part) {
			// never add new elements.
			return kImportNormalDecision;
		}

		@Override
		public boolean supportsPreText() {
			return false;
		}
	}

	/**
	 * Each part asks for a new step, but importTextPart only adds one when the last step has text,
	 * so an empty step is reused.
	 */
	private static class SimpleNewElementDetection implements NewElementDetection {
		@Override
		public NewElementDecision getNewElementDecision(ImportedTextPart part) {
			// always add new element
			return kImportNewDecision;
		}

		@Override
		public boolean supportsPreText() {
			return false;
		}
	}

	public ExposeTextPartDetection() {
		fNewElementDetection = new SimpleNewElementDetection();
		fAddElementLazy = false; // initially there is no element
	}

	@Override
	public void analyseAllParts(List<ImportedTextPart> parts) {
		// try different element detection methods:
		fNewElementDetection = detectNumberedHeadings(parts);
		// Earlier detectors win, so a document with both numbered and bold headings is split by
		// the numbers.
		if (fNewElementDetection == null) {
			fNewElementDetection = detectUnderlinedHeadings(parts);
		}
		if (fNewElementDetection == null) {
			fNewElementDetection = detectBoldHeadings(parts);
		}
		if (fNewElementDetection == null) {
			fNewElementDetection = detectColonHeadings(parts);
		}
		if (fNewElementDetection == null) {
			fNewElementDetection = detectEmptyLines(parts);
		}
		if (fNewElementDetection == null) {
			fNewElementDetection = detectParagraphTextRatio(parts);
		}
		if (fNewElementDetection == null) {
			if (fForceNewElementPerParagraph) {
				fNewElementDetection = new SimpleNewElementDetection();
			} else {
				fNewElementDetection = new NoNewElementDetection();
			}
		}
		Logger.getLogger(getClass()).info("importing with element separation: "+ fNewElementDetection.getClass().getSimpleName());

		// use lazy element addition if the element detection does not allow pre-text:
		fAddElementLazy = !fNewElementDetection.supportsPreText();
	}

	@Override
	public void importTextPart(ImportedTextPart part, SmartImporter importer) {
		ScriptElement lastElement = getLastElement(importer);
		
		if (fAddElementLazy) {
			// A missing step also counts as non-empty here, so the first part always gets a step;
			// an existing empty step is reused.
			if (!isEmpty(lastElement)) {
				addElement(importer);
				lastElement = getLastElement(importer);
			}
			// we have checked the last situation and now the new element's existence is already ensured
			fAddElementLazy = false;
		}

		NewElementDecision newElementDecision = fNewElementDetection.getNewElementDecision(part);
		// With no step yet, the first branch is taken too (isEmpty(null) is false). Pre-text is
		// therefore used only for parts that do not start a step, such as lines before the first
		// heading.
		if (newElementDecision.addElement && !isEmpty(lastElement)) {
			// current element has content but we need a new one, do it according to laziness:
			if (newElementDecision.importTextPart) {
				// insert new element, now.
				addElement(importer);
			} else {
				// insert new element, delayed --> see top.
				fAddElementLazy = true;
			}
		} else if (lastElement == null && fNewElementDetection.supportsPreText()) {
			// insert pre-text
			addToPreText(importer);
		}
		// Only written parts feed language detection.
		if (newElementDecision.importTextPart) {
			// normal text import:
			consumeStringForLanguageDetection(part.getText());
			importer.writeTextPartToDocument(part);
		}
	}

	/**
	 * Redirects later writes into the document's pre-text property, which is expected to be a
	 * TextProperty.
	 */
	protected void addToPreText(SmartImporter importer) {
		importer.setTextDocument((TextProperty)importer.getDocument().findProperty(PropertyIDs.PRE_TEXT_EXPOSE));
	}

	/**
	 * The new step becomes the importer's write target.
	 */
	protected void addElement(SmartImporter importer) {
		importer.setTextDocument(importer.createAndAddStep());
	}

	protected ScriptElement getLastElement(SmartImporter importer) {
		return importer.getLastAddedStep();
	}

	/**
	 * With a heading strategy, a line that would start a step counts as content start even when
	 * short, such as "1. Intro"; other lines fall back to the base word-count rule.
	 */
	@Override
	public boolean isContentStart(ImportedTextPart part) {
		if (fNewElementDetection instanceof HeadingNewElementDetection) {
			if (fNewElementDetection.getNewElementDecision(part).addElement) {
				return true;
			}
		}
		return super.isContentStart(part);
	}


	public void setForceNewElementPerParagraph(boolean forceNewElementPerParagraph) {
		fForceNewElementPerParagraph = forceNewElementPerParagraph;
	}

	/**
	 * sequence becomes true once a number equals the remembered one plus one; lastNumber is not
	 * advanced on a match. For 3, 7, 8: last=3, then 7 makes last=7, then 8 matches.
	 */
	private NewElementDetection detectNumberedHeadings(List<ImportedTextPart> parts) {
		boolean sequence = false;
		int lastNumber = -1;
		int numberedHeadings = 0;
		int boldHeadings = 0;
		int underlinedHeadings = 0;
		int noWhitespaceHeadings = 0;
		int noIndentHeadings = 0;

		for (ImportedTextPart part : parts) {
			String text = part.getText();
			String numbering = StringUtils.extractNumbering(text);
			if (numbering == null) {
				continue;
			}
	
			String numberString = StringUtils.extractFirstConsecutiveNumber(numbering);
			if (numberString == null) {
				continue;
			}
			// A digit string too large for int throws here, so that part is skipped before any
			// counter is incremented.
			try {
				int number = Integer.valueOf(numberString);
				++numberedHeadings;
				if (lastNumber == -1) {
					lastNumber = number;
				} else {
					if (number == lastNumber + 1) {
						sequence = true;
					} else {
						lastNumber = number;
					}
				}
				if (isBold(part)) {
					++boldHeadings;
				}
				if (isUnderlined(part)) {
					++underlinedHeadings;
				}
				if (!StringUtils.hasLeadingWhitespace(text)) {
					++noWhitespaceHeadings;
				}
				if (part.getIndentation() == 0) {
					++noIndentHeadings;
				}
			} catch (Exception e) {
				// ignore errors.
			}
		}
		if (sequence == true) {
			EnumSet<Require> require = EnumSet.noneOf(Require.class);
			// Integer halving: with 5 numbered lines, 3 bold ones give 3 > 2, so BOLD becomes
			// required.
			if (boldHeadings > numberedHeadings / 2) {
				require.add(Require.BOLD);
			}
			if (underlinedHeadings > numberedHeadings / 2) {
				require.add(Require.UNDERLINED);
			}
			if (noWhitespaceHeadings > numberedHeadings / 2) {
				require.add(Require.NO_LEADING_WHITESPACE);
			}
			if (noIndentHeadings > numberedHeadings / 2) {
				require.add(Require.NO_INDENTATION);
			}
			return new NumberedHeadingNewElementDetection(require);
		}
		return null;
	}

	/**
	 * More than one part in ten must be a short colon line.
	 */
	private NewElementDetection detectColonHeadings(List<ImportedTextPart> parts) {
		float ratio = selectedPartsRatio(parts, new PartSelector() {
			@Override
			public boolean selectPart(ImportedTextPart part) {
				return isColonLine(part.getText());
			}
		});
		if (ratio > 0.1 && ratio < 2) {
			return new ColonHeadingNewElementDetection();
		}
		return null;
	}

	/**
	 * More than one part in twenty must be mostly underlined.
	 */
	private NewElementDetection detectUnderlinedHeadings(List<ImportedTextPart> parts) {
		float ratio = selectedPartsRatio(parts, new PartSelector() {
			@Override
			public boolean selectPart(ImportedTextPart part) {
				return isUnderlined(part);
			}
		});
		if (ratio > 0.05 && ratio < 2) {
			return new UnderlinedHeadingNewElementDetection();
		}
		return null;
	}

	/**
	 * Base for the strategies that allow pre-text. fRequire is empty unless given, and only the
	 * numbered strategy checks it.
	 */
	private static abstract class HeadingNewElementDetection implements NewElementDetection {

		private final EnumSet<Require> fRequire;

		protected HeadingNewElementDetection() {
			this(EnumSet.noneOf(Require.class));
		}
		protected HeadingNewElementDetection(EnumSet<Require> require) {
			fRequire = require;
		}

		@Override
		public boolean supportsPreText() {
			return true;
		}

		protected boolean partMatchesRequires(ImportedTextPart part) {
			if (fRequire.contains(Require.NO_INDENTATION) && part.getIndentation() > 0) {
				return false;
			}
			if (fRequire.contains(Require.BOLD) && !isBold(part)) {
				return false;
			}
			if (fRequire.contains(Require.UNDERLINED) && !isUnderlined(part)) {
				return false;
			}
			if (fRequire.contains(Require.NO_LEADING_WHITESPACE) && StringUtils.hasLeadingWhitespace(part.getText())) {
				return false;
			}
			return true;
		}
	}

	private static class UnderlinedHeadingNewElementDetection extends HeadingNewElementDetection {
		@Override
		public NewElementDecision getNewElementDecision(ImportedTextPart part) {
			if (isEmptyLine(part.getText())) {
				return kIgnoreDecision;
			}
			if (isUnderlined(part)) {
				return kImportNewDecision;
			}
			return kImportNormalDecision;
		}
	}

	private static class NumberedHeadingNewElementDetection extends HeadingNewElementDetection {

		NumberedHeadingNewElementDetection(EnumSet<Require> require) {
			super(require);
		}

		@Override
		public NewElementDecision getNewElementDecision(ImportedTextPart part) {
			String text = part.getText();
			if (isEmptyLine(text)) {
				return kIgnoreDecision;
			}
			// Needs only a numbering prefix, not a parsable number as detection did.
			if (StringUtils.extractNumbering(text) != null && partMatchesRequires(part)) {
				return kImportNewDecision;
			}
			return kImportNormalDecision;
		}
	}

	private NewElementDetection detectBoldHeadings(List<ImportedTextPart> parts) {
		float ratio = selectedPartsRatio(parts, new PartSelector() {
			@Override
			public boolean selectPart(ImportedTextPart part) {
				return isBold(part);
			}
		});
		if (ratio > 0.05 && ratio < 2) {
			return new BoldHeadingNewElementDetection();
		}
		return null;
	}

	private static class BoldHeadingNewElementDetection extends HeadingNewElementDetection {
		@Override
		public NewElementDecision getNewElementDecision(ImportedTextPart part) {
			if (isEmptyLine(part.getText())) {
				return kIgnoreDecision;
			}
			if (isBold(part)) {
				return kImportNewDecision;
			}
			return kImportNormalDecision;
		}
	}

	/**
	 * A blank part requests a step without being written; a run of blank lines sets the same lazy
	 * flag, so it yields one step.
	 */
	private static class EmptyLineNewElementDetection implements NewElementDetection {
		@Override
		public NewElementDecision getNewElementDecision(ImportedTextPart part) {
			if (isEmptyLine(part.getText())) {
				return kNewElementDecision;
			} else {
				return kImportNormalDecision;
			}
		}

		@Override
		public boolean supportsPreText() {
			return false;
		}
	}

	private static class ColonHeadingNewElementDetection extends HeadingNewElementDetection {
		@Override
		public NewElementDecision getNewElementDecision(ImportedTextPart part) {
			String partText = part.getText();
			if (isEmptyLine(partText)) {
				return kIgnoreDecision;
			}
			if (isColonLine(partText)) {
				return kImportNewDecision;
			}
			return kImportNormalDecision;
		}
	}

	private NewElementDetection detectEmptyLines(List<ImportedTextPart> parts) {
		float ratio = selectedPartsRatio(parts, new PartSelector() {
			@Override
			public boolean selectPart(ImportedTextPart part) {
				return isEmptyLine(part.getText());
			}
		});
		if (ratio > 0.1 && ratio < 2) {
			return new EmptyLineNewElementDetection();
		}
		return null;
	}

	/**
	 * Example: 3000 characters over 40 parts gives an average of 75, above 3000/50 = 60, so each
	 * part becomes a step. The second test holds roughly when there are fewer than 50 parts.
	 */
	private NewElementDetection detectParagraphTextRatio(List<ImportedTextPart> parts) {
		// this method just returns a SimpleNewElementDetection if the text blocks are
		// long on average or there are only few of them.
		int totalTextLength = 0;
		for (ImportedTextPart part : parts) {
			totalTextLength += part.getTextLength();
		}
		// A non-zero total also guarantees a non-empty list for the division below.
		if (totalTextLength == 0) {
			return null;
		}
		int averageLength = totalTextLength / parts.size();

		if (averageLength > 200 || averageLength > totalTextLength / 50) {
			// long paragraphs or fewer than about 50 paragraphs: one element per paragraph.
			return new SimpleNewElementDetection();
		}
		return null;
	}


	/**
	 * A null step reports non-empty so that callers create one. Expects a TextProperty under TEXT.
	 */
	private boolean isEmpty(ScriptElement step) {
		if (step == null) {
			return false;
		}
		TextProperty prop = (TextProperty)step.findProperty(PropertyIDs.TEXT);
		return (prop.getValue().getTextLength() == 0);
	}

	/**
	 * Only zero-length text counts; whitespace-only text does not.
	 */
	private static boolean isEmptyLine(String text) {
		return text.length() == 0;
	}

	/**
	 * "Characters:" qualifies; a colon line of more than four words does not.
	 */
	private static boolean isColonLine(String text) {
		if (text.endsWith(":")) {
			// only little text lines count:
			return (StringUtils.countWords(text) <= 4);
		}
		return false;
	}

	/**
	 * Non-underlined length must be under 20% of underlined length: 90 underlined and 10 plain
	 * gives 0.11, true; 80 and 20 gives 0.25, false. A part with no runs is false.
	 */
	private static boolean isUnderlined(ImportedTextPart part) {
		float underlinedChars = 0;
		float restChars = 0;
		for (CharacterStyleRun run : part.getCharacterStyles()) {
			if (run.getStyle().getUnderlined() != null) {
				underlinedChars += run.getLength();
			} else {
				restChars += run.getLength();
			}
		}
		return (underlinedChars > 0 && restChars / underlinedChars < 0.2);
	}

	/**
	 * Same 20% rule as isUnderlined, applied to bold runs.
	 */
	private static boolean isBold(ImportedTextPart part) {
		float boldChars = 0;
		float restChars = 0;
		for (CharacterStyleRun run : part.getCharacterStyles()) {
			if (run.getStyle().getFont().isBold()) {
				boldChars += run.getLength();
			} else {
				restChars += run.getLength();
			}
		}
		return (boldChars > 0 && restChars / boldChars < 0.2);
	}

	/**
	 * Returns 0 for an empty list, so every ratio-based detector declines.
	 */
	private static float selectedPartsRatio(List<ImportedTextPart> parts, PartSelector selector) {
		if (parts.isEmpty()) {
			return 0;
		}

		int selected = 0;
		for (ImportedTextPart part : parts) {
			if (selector.selectPart(part)) {
				++selected;
			}
		}
		return (float)selected / parts.size();
	}
}
