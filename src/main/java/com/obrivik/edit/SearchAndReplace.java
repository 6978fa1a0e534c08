/*
 * Finds every occurrence of a search string in the text of a script document's elements and stores
 * each match as a result tied to the document, string property or annotation it came from, then
 * can replace them all. Callers set search parameters and call collectResults: the filter overload
 * walks the whole document, the others search one element or text. They can then iterate, count or
 * prune the shared result list and finally call replace. Results accumulate across collect calls
 * until reset. Replacement walks the list in order and shifts each offset by the length change of
 * earlier replacements in the same subject, so results must stay in the order they were collected.
 */
package com.obrivik.edit;

import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.undo.UndoableEditEvent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * <p>
 * Encapsulates a search operation in a ScriptDocument.
 * </p>
 */
public class SearchAndReplace implements Iterable<SearchResult> {

	/**
	 * Match inside a script element; hasResultsFor and removeResults compare this element by
	 * identity.
	 */
	public static class ElementSearchResult extends SearchResult {

		public final ScriptElement element;

		ElementSearchResult(ScriptElement element, int startOffset, int endOffset) {
			super(startOffset, endOffset);
			this.element = element;
		}
	}


	/**
	 * Match in the main text of a document; replace edits this document.
	 */
	public static class TextSearchResult extends ElementSearchResult {

		public final Document document;

		TextSearchResult(Document document, ScriptElement element, int startOffset, int endOffset) {
			super(element, startOffset, endOffset);
			this.document = document;
		}
	}

	/**
	 * Match in the value of a string property; replace rewrites the whole value.
	 */
	public static class StringSearchResult extends ElementSearchResult {

		public final StringProperty property;


		StringSearchResult(StringProperty property, ScriptElement element, int startOffset, int endOffset) {
			super(element, startOffset, endOffset);
			this.property = property;
		}
	}

	/**
	 * Match in the text of an annotation object found inside a document.
	 */
	public static class AnnotationSearchResult extends ElementSearchResult {

		public final AnnotationTextObject annotation;


		AnnotationSearchResult(AnnotationTextObject annotation, ScriptElement element, int startOffset, int endOffset) {
			super(element, startOffset, endOffset);
			this.annotation = annotation;
		}
	}

	/**
	 * Immutable search settings; a null search string is rejected, while an empty one is allowed
	 * but finds nothing.
	 */
	public static class SearchParameters {

		public final String	searchString;
		public final boolean	caseSensitive;
		/**
		 * When true, a match counts only if no letter or digit sits directly before or after it.
		 */
		public final boolean	searchWords;

		public SearchParameters(String searchString) {
			this(searchString, false, false);
		}

		public SearchParameters(String searchString, boolean caseSensitive, boolean searchWords) {
			if (searchString == null)
				throw new IllegalArgumentException();
			this.searchString = searchString;
			this.caseSensitive = caseSensitive;
			this.searchWords = searchWords;
		}

	}

	final ScriptDocument		fDocument;
	/**
	 * Results in collection order, grouped by subject with rising offsets; replace depends on this
	 * order.
	 */
	final List<SearchResult>	fResults;
	/**
	 * Read on every find, so changing it between collect calls mixes the results of different
	 * searches in one list.
	 */
	SearchParameters			fParameters;

/**
 *
 * <p>
 * Creates a new SearchAndReplace operation on a document with empty search parameters.
 * </p>
 *
 */
	public SearchAndReplace(ScriptDocument document) {
		// Results stay empty until setSearchParameters supplies a non-empty search string.
		this(document, new SearchParameters(""));
	}

	public SearchAndReplace(ScriptDocument document, SearchParameters parameters) {
		fDocument = document;
		fParameters = parameters;
		fResults = new ArrayList<>();
	}

	public final void setSearchParameters(SearchParameters parameters) {
		if (parameters == null)
			throw new IllegalArgumentException();
		fParameters = parameters;
	}

	/**
	 * Bits 1, 2 and 4 of filter each add one title-page property and the text of steps, scenes or
	 * beats respectively. The annotation template, locations, ideas, plots with their turning
	 * points, characters and stations are searched for any filter. For example, filter 2 searches
	 * the treatment title page, scene text, scene and beat outlines and beat annotations, but no
	 * step text.
	 */
	public final void collectResults(ScriptDocument document, int filter) {
		if ((filter & 1) != 0)
			collectResults(document, new int[] { PropertyIDs.TITLE_PAGE_EXPOSE });

		if ((filter & 2) != 0)
			collectResults(document, new int[] { PropertyIDs.TITLE_PAGE_TREATMENT });

		if ((filter & 4) != 0)
			collectResults(document, new int[] { PropertyIDs.TITLE_PAGE_SCRIPT });

		collectResults(document, new int[] { PropertyIDs.ANNOTATIONS_TEMPLATE });


		// Locations.
		for (ScriptElement location : document.getLocations())
			collectResults(location, sLocationIDs);

		// Step, scenes and beats.
		{
			// Scene and beat outlines are searched when bit 2 or bit 4 is set; step outlines are
			// searched only with bit 1.
			boolean hasChildren = (filter & 6) != 0;
			for (ScriptElement step : document.getSteps()) {
				if ((filter & 1) != 0) {
					collectResults(step, sTextElementTextIDs);
					collectResults(step, sTextElementOutlineIDs);
				}
				for (ScriptElement scene : step.getChildren()) {
					if ((filter & 2) != 0) {
						collectResults(scene, sTextElementTextIDs);
					}
					if (hasChildren) {
						collectResults(scene, sTextElementOutlineIDs);
					}
					for (ScriptElement beat : scene.getChildren()) {
						if ((filter & 4) != 0) {
							collectResults(beat, sTextElementTextIDs);
						}
						if (hasChildren) {
							collectResults(beat, sTextElementOutlineIDs);
						}
						// Beat annotations are searched for any non-zero filter.
						if (filter != 0) {
							collectResults(beat, PropertyIDs.ANNOTATIONS);
						}
					}
				}
			}
		}

		// Ideas.
		for (ScriptElement idea : document.getIdeas())
			collectResults(idea, sIdeaIDs);

		// Plots.
		for (ScriptElement element : document.getPlots()) {
			// Assumes every element returned by getPlots is a Plot; any other element makes the
			// cast throw.
			Plot plot = (Plot) element;
			// Plot.
			collectResults(plot, sPlotIDs);
			// Turning points.
			for (ScriptElement turningPoint : plot.getTurningPoints())
				collectResults(turningPoint, sTurningPointIDs);
		}

		// Characters.
		for (ScriptElement character : document.getCharacters())
			collectResults(character, sCharacterIDs);

		// Stations.
		for (ScriptElement station : document.getChildren())
			collectResults(station, sStationIDs);

	}

	// Property IDs searched for each kind of element.
	private static final int[]
			sTextElementTextIDs = new int[] { PropertyIDs.TEXT, PropertyIDs.SCENE_HEADING },
			sTextElementOutlineIDs = new int[] { PropertyIDs.OUTLINE },
			sLocationIDs = new int[] { PropertyIDs.TEXT, PropertyIDs.NAME,
									 PropertyIDs.LOCATION_DEVELOPMENT, PropertyIDs.LOCATION_DRAMATURGIC_FUNCTION },
			sCharacterIDs = new int[] { PropertyIDs.TEXT, PropertyIDs.NAME,
									  PropertyIDs.CHARACTER_AGE, PropertyIDs.CHARACTER_BACKSTORY, PropertyIDs.CHARACTER_BIOGRAPHY_STATIONS,
									  PropertyIDs.CHARACTER_LIFE_DATES, PropertyIDs.CHARACTER_CONFLICT, PropertyIDs.CHARACTER_CREDO, PropertyIDs.CHARACTER_DEVELOPMENT,
									  PropertyIDs.CHARACTER_DRAMATURGIC_FUNCTION, PropertyIDs.CHARACTER_EXTERNALPERCEPTION, PropertyIDs.CHARACTER_FALL, PropertyIDs.CHARACTER_FEAR,

									  PropertyIDs.CHARACTER_FULL_NAME, PropertyIDs.CHARACTER_GENDER, PropertyIDs.CHARACTER_HOBBIES, PropertyIDs.CHARACTER_LOOK,
									  PropertyIDs.CHARACTER_MOTIVATION, PropertyIDs.CHARACTER_TACTICS, PropertyIDs.CHARACTER_NEED, PropertyIDs.CHARACTER_OCCUPATION,
									  PropertyIDs.CHARACTER_PECULARITIES, PropertyIDs.CHARACTER_SPEAKING_STYLE, PropertyIDs.CHARACTER_RELATIONSHIP_STATUS, PropertyIDs.CHARACTER_ROLES, PropertyIDs.CHARACTER_SELFPERCEPTION,
									  PropertyIDs.CHARACTER_SOCIAL_STATUS, PropertyIDs.CHARACTER_STRENGTH, PropertyIDs.CHARACTER_TRAUMA, PropertyIDs.CHARACTER_TRUE_SELF,
									  PropertyIDs.CHARACTER_WANT, PropertyIDs.CHARACTER_WEAKNESSES },
			sIdeaIDs = new int[] { PropertyIDs.TEXT, PropertyIDs.NAME },
			sPlotIDs = new int[] { PropertyIDs.TEXT, PropertyIDs.NAME,
								 PropertyIDs.PRE_TEXT_EXPOSE, PropertyIDs.PRE_TEXT_TREATMENT, PropertyIDs.PRE_TEXT_SCRIPT },
			sTurningPointIDs = new int[] { PropertyIDs.TURNING_POINT_DESCRIPTION },
			sStationIDs = new int[] { PropertyIDs.PLOT_POINT_OUTLINE, PropertyIDs.THREE_ACTS_OUTLINE, PropertyIDs.TURNING_POINT_OUTLINE, PropertyIDs.EIGHT_SEQUENCES_OUTLINE, PropertyIDs.OUTLINE };

	/**
	 * Searches each listed property of the element in array order.
	 */
	public final void collectResults(ScriptElement element, int[] attributeIDs) {
		for (int id : attributeIDs)
			collectResults(element, id);
	}

	/**
	 * A text property's value is a Document and is searched along with its annotations, and a
	 * string property's value is searched directly; a missing property or any other type adds
	 * nothing.
	 */
	public final void collectResults(ScriptElement element, int attributeID) {
		Property property = element.findProperty(attributeID);
		if (property instanceof TextProperty)
			collectResults(element, ((TextProperty) property).getValue());
		if (property instanceof StringProperty) {
			collectResults(element, (StringProperty) property);
		}
	}

	/**
	 * Searches the main text first, then each annotation object's text, so a document's text
	 * results come before its annotation results.
	 */
	public final void collectResults(final ScriptElement element, final Document document) {
		collectResults(document.getText(), new ResultFactory() {

			public SearchResult createResult(int startOffset, int endOffset) {
				return new TextSearchResult(document, element, startOffset, endOffset);
			}

		});
		TextObjectList objects = document.getTextObjects();
		int numberOfObjects = objects.countObjects();
		for (int i = 0; i < numberOfObjects; ++i) {
			TextObject object = objects.objectAt(i);
			if (object instanceof AnnotationTextObject) {
				final AnnotationTextObject annotation = (AnnotationTextObject) object;
				collectResults(annotation.getText(), new ResultFactory() {

					public SearchResult createResult(int startOffset, int endOffset) {
						return new AnnotationSearchResult(annotation, element, startOffset, endOffset);
					}

				});
			}
		}
	}

	/**
	 * Each match records the property so that replace can rewrite its value.
	 */
	public final void collectResults(final ScriptElement element, final StringProperty stringProperty) {
		collectResults(stringProperty.getValue(), new ResultFactory() {

			@Override
			public SearchResult createResult(int startOffset, int endOffset) {
				return new StringSearchResult(stringProperty, element, startOffset, endOffset);
			}
		});
	}

	/**
	 * Results from this overload carry no element or subject, so hasResultsFor, removeResults and
	 * replace all skip them.
	 */
	public final void collectResults(String text) {
		collectResults(text, new ResultFactory() {

			public SearchResult createResult(int startOffset, int endOffset) {
				return new SearchResult(startOffset, endOffset);
			}

		});
	}

	/**
	 * Shared scan behind every public collect overload; the factory decides which result type each
	 * match becomes.
	 */
	private void collectResults(String text, ResultFactory resultFactory) {

		// Never match empty strings.
		if (text == null || text.length() == 0)
			return;

		String searchString = fParameters.searchString;

		int searchStringLength = searchString.length();
		// An empty search string would otherwise match at every index.
		if (searchStringLength == 0)
			return;

		int index = find(text, searchString, 0);
		if (fParameters.searchWords) {
			while (index >= 0) {
				// Example: searching "cat" with searchWords accepts the match at 2 in "a cat."
				// because index 1 is a space and index 5 is a period, but rejects the match in
				// "cats" because the character after it is a letter.
				if (!isLetterOrDigit(text, index - 1) && !isLetterOrDigit(text, index + searchStringLength))
					addResult(resultFactory, index, index + searchStringLength);
				// Scanning resumes after the whole match, so matches never overlap: searching "aa"
				// in "aaaa" yields 0 and 2, not 1.
				index = find(text, searchString, index + searchStringLength);
			}
		} else {
			while (index >= 0) {
				addResult(resultFactory, index, index + searchStringLength);
				index = find(text, searchString, index + searchStringLength);
			}
		}
	}

	/**
	 * Counts stored results, including those from earlier collect calls not yet reset.
	 */
	public final int countResults() {
		return fResults.size();
	}

	public Iterator<SearchResult> iterator() {
		return fResults.iterator();
	}

	/**
	 * Scans from the end and compares elements by identity.
	 */
	public boolean hasResultsFor(ScriptElement element) {
		for (int index = fResults.size() - 1; index >= 0; --index) {
			SearchResult result = fResults.get(index);
			if (result instanceof ElementSearchResult
				&& ((ElementSearchResult) result).element == element)
				return true;
		}
		return false;
	}

	public final void reset() {
		fResults.clear();
	}

	public final void removeResults(ScriptElement element) {
		// Walks backwards so that removing an entry does not shift the entries still to be
		// visited.
		for (int index = fResults.size() - 1; index >= 0; --index) {
			SearchResult result = fResults.get(index);
			if (result instanceof ElementSearchResult
				&& ((ElementSearchResult) result).element == element)
				fResults.remove(index);
		}
	}

	/**
	 *
	 * <p>
	 * Replaces all the results in the object with the target string. All the replacement operations are grouped
	 * as a single undoable edit.
	 *
	 * @param editManager the EditManager instance responsible for the modified objects.
	 * @param replacement the target replacement string
	 * @param replaceAllString the presentation name for the grouped undoable edit.
	 * @param changeInfo a reused, pre-allocated changeInfo object.
	 *
	 */
	public void replace(EditManager editManager, String replacement, String replaceAllString, TextChangeInfo changeInfo) {
		// The finally block closes the compound edit even if a replacement throws, so the edit
		// manager is not left inside an open group.
		try {
			editManager.startCompoundEdit();
			replace(replacement, changeInfo);
		} finally {
			editManager.endCompoundEdit(replaceAllString);
		}
	}

	/**
	 * <p>
	 * Replaces all the results in the object with the target string.
	 *
	 * @param replacement the target string to replace all the found occurrences with
	 * @param changeInfo a reusable, pre-allocated changeInfo object.
	 */
	public void replace(String replacement, TextChangeInfo changeInfo) {

		// Length change accumulated within the current subject; it is reset whenever the subject
		// changes.
		int offset = 0;
		Object subject = null;

		for (SearchResult result : fResults) {
			TextSearchResult textResult = null;
			StringSearchResult stringResult = null;
			AnnotationSearchResult annotationResult = null;
			Object nextSubject;

			// Plain SearchResult entries have no subject and are skipped.
			if (result instanceof TextSearchResult) {
				textResult = (TextSearchResult) result;
				nextSubject = textResult.document;
			} else if (result instanceof StringSearchResult) {
				stringResult = (StringSearchResult) result;
				nextSubject = stringResult.property;
			} else if (result instanceof AnnotationSearchResult) {
				annotationResult = (AnnotationSearchResult) result;
				nextSubject = annotationResult.annotation;
			} else
				continue;

			// Earlier replacements only shift offsets within the same subject.
			if (subject != nextSubject) {
				subject = nextSubject;
				offset = 0;
			}

			// All matches have the length of the search string, so the offsets are shifted by the
			// accumulated length difference.
			int start = result.start + offset;
			int length = result.end - result.start;

			// Example: replacing "cat" with "tiger" at matches 2 and 10 of one subject edits at 2
			// first, which raises the offset to 2, so the second edit starts at 12.
			if (textResult != null)
				replace(textResult.document, start, length, replacement, changeInfo);
			else if (stringResult != null)
				replace(stringResult.property, start, length, replacement);
			else if (annotationResult != null)
				replace(annotationResult.annotation, start, length, replacement);

			// Increase the offset by the character difference, if any.
			offset += replacement.length() - length;
		}
	}

	/**
	 * <p>
	 * Replaces a string in the document.
	 */
	public static void replace(Document document, int start, int length, String replacement, TextChangeInfo changeInfo) {
		// Gives the replacement text the character style found at the start of the match.
		document.replace(start, length, replacement, document.getCharacterStyle(start), changeInfo);
	}

	/**
	 * Rebuilds the whole value with the matched range swapped out and stores it through setValue,
	 * with this object as the source.
	 */
	public void replace(StringProperty property, int start, int length, String replacement) {
		StringBuilder newString = new StringBuilder(property.getValue());
		newString.replace(start, start + length, replacement);
		property.setValue(this, newString.toString(), true);
	}

	public void replace(AnnotationTextObject annotation, int start, int length, String replacement) {
		String oldString = annotation.getText();
		StringBuilder newString = new StringBuilder(oldString);
		newString.replace(start, start + length, replacement);
		String newMessage = newString.toString();
		// Only an actual change updates the annotation and posts an undoable edit that holds the
		// old text and the annotation's modification time, so an identical replacement records
		// nothing.
		if (!oldString.equals(newMessage)) {
			annotation.setText(newMessage);
			fDocument.notifyUndoableEditHappened(fDocument,
				new UndoableEditEvent(this,
					new ChangeAnnotationEdit(fDocument.getI18n(), annotation,
						oldString, annotation.getModificationTime(),
						true))
			);
		}
	}

	private void addResult(ResultFactory resultFactory, int startOffset, int endOffset) {
		fResults.add(resultFactory.createResult(startOffset, endOffset));
	}

	/**
	 * Case-sensitive search uses indexOf. Otherwise regionMatches, ignoring case, tests each start
	 * from fromIndex up to the last position where the search string still fits. A result of -1
	 * means there is no further match.
	 */
	private int find(String text, String searchString, int fromIndex) {
		if (fParameters.caseSensitive)
			return text.indexOf(searchString, fromIndex);
		int length = searchString.length();
		for (int i = fromIndex; i <= text.length() - length; ++i)
			if (text.regionMatches(true, i, searchString, 0, length))
				return i;
		return -1;
	}

	/**
	 * Out-of-range indexes, such as -1 before the text or the text length after it, raise an
	 * exception that is caught here.
	 */
	private boolean isLetterOrDigit(String string, int index) {
		try {
			return Character.isLetterOrDigit(string.charAt(index));
		} catch (Exception ex) {}

			// Outside the text there is no letter, so a match at either edge is a whole word.
			return false;
	}


	/**
	 * Creates the result type for one match, which lets the shared scan serve text, string,
	 * annotation and bare results.
	 */
	private interface ResultFactory {

		SearchResult createResult(int startOffset, int endOffset);
	}
}
