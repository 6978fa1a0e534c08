package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.model.DefaultScriptElementVisitor;
import com.obrivik.model.Plot;
import com.obrivik.model.Proxy;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds a list of ElementTextPart objects and offers ability to build the part list from a model feed, based on a
 * PartListController interface. Allows generation and comparison of part lists. Synchronizes the part list with an
 * actual model feed.
 */
class ElementTextPartList implements Iterable<ElementTextPart> {
	/** List of text parts: NonElementTextPart and ElementTextPart objects in sequence. */
	private final List<ElementTextPart> fTextParts = new ArrayList<ElementTextPart>();
	
	/** The main root element, whose children are handled by this part list. */
	private ScriptElement fRootElement;
	
	////////////////////////////////////////////////////////////////////////////////
	// constructor
	
	public ElementTextPartList(ScriptElement rootElement) {
		setRootElement(rootElement);
	}
		
	////////////////////////////////////////////////////////////////////////////////
	// public methods
	
	/** Sets the root element which contains the elements for which text parts will be created. */
	protected void setRootElement(ScriptElement rootElement) {
		if (rootElement == null) {
			throw new IllegalArgumentException();
		}
		fRootElement = rootElement;
	}
	public final ScriptElement getRootElement() { return fRootElement; }
	
	/** Override to decide which elements should be visible. Hidden elements will not be included in the part list. */
	protected boolean isElementVisible(ScriptElement element) {
		return true;
	}
	
	public final void setParts(List<ElementTextPart> parts) {
		// Parts can only be bulk-loaded into an empty list. Existing parts are never replaced
		// here.
		if (fTextParts.size() > 0)
			throw new RuntimeException("TextGenerator not empty!");
		
		fTextParts.addAll(parts);
	}
	
	public final void addPart(int index, ElementTextPart part) {
		// Duplicates are rejected. The check is a linear scan using equals.
		if (containsPart(part))
			throw new RuntimeException("addPart(" + index + ", " + part + ") - already contained at " + indexOfPart(part));
		fTextParts.add(index, part);
	}
	
	public final ElementTextPart removePart(int index) {
		return fTextParts.remove(index);
	}
	
	public void clear() {
		fTextParts.clear();
	}

	public final int indexOfPart(ElementTextPart part) {
		return fTextParts.indexOf(part);
	}

	public final boolean containsPart(ElementTextPart part) {
		return fTextParts.contains(part);
	}

	public final int countParts() {
		return fTextParts.size();
	}
	
	public final ElementTextPart getPart(int index) {
		// Out-of-range indices, including the -1 returned by findPart, give null instead of
		// throwing.
		if (index < 0 || index >= fTextParts.size())
			return null;
		return fTextParts.get(index);
	}

	@Override
	public Iterator<ElementTextPart> iterator() {
		return fTextParts.iterator();
	}

	
	/** Offsets the positions of the text parts from the specified index, including the one at that index, with the specified offset. */
	public final void offsetParts(int index, int textOffset) {
		if (textOffset == 0)
			return;
		
		int count = fTextParts.size();
		for (; index < count; ++index)
			fTextParts.get(index).offsetBy(textOffset);
	}

	////////////////////////////////////////////////////////////////////////////////
	// part list access and generation
	
	/** Returns an unmodifiable view of the current list of text parts. */
	protected final List<ElementTextPart> getPartList() { return Collections.unmodifiableList(fTextParts); }
	
	/** Returns the actual text part array. You are NOT allowed to modify the array. */
	protected final List<ElementTextPart> getPartListNoCopy() { return fTextParts; }
	
	public final boolean partListChanged(PartListController controller) {
		List<ElementTextPart> genPartList = generatePartList(controller);
		// The whole part list is regenerated on every call and compared element by element with
		// ElementTextPart.equals.
		return !genPartList.equals(getPartListNoCopy());
	}
	
	public final List<ElementTextPart> generatePartList(final PartListController controller) {
		final List<ElementTextPart> parts = new ArrayList<ElementTextPart>();

		// Fixed order: title page, then pre-text, then partial end, then element parts in visit
		// order.
		if (controller.getInsertTitlePage()) {
			parts.add(controller.createTitlePagePart());
		}
		
		if (controller.getInsertPreText()) {
			parts.add(controller.createPreTextPart());
		}
		
		if (controller.getInsertPartialEnd()) {
			parts.add(controller.createPartialEndPart());
		}
		
		fRootElement.visit(new AcceptElementVisitor() {
			@Override
			protected boolean processVisitedElement(ScriptElement element) {
				if (controller.acceptsElement(element)) {
					ElementTextPart part = controller.createElementPart(element);
					// A controller may decline to create a part by returning null; nothing is
					// added then.
					if (part != null) {
						parts.add(part);
					}
				}
				
				return true;
			}

			@Override
			protected boolean acceptsDocumentChildren(String childrenName) {
				return controller.acceptsDocumentChildren(childrenName);
			}
		}, false);
		
		return parts;
	}
	
	public final boolean shouldHaveElements(final PartListController controller) {
		// This is a one-element array because the anonymous visitor cannot assign a local
		// variable.
		final boolean[] first = new boolean[1];
		
		fRootElement.visit(new AcceptElementVisitor() {
			@Override
			protected boolean processVisitedElement(ScriptElement element) {
				if (controller.acceptsElement(element)) {
					first[0] = true;
					return false;		/* stop visiting */
				} else {
					return true;
				}
			}

			@Override
			protected boolean acceptsDocumentChildren(String childrenName) {
				return controller.acceptsDocumentChildren(childrenName);
			}
		}, false);
		
		return first[0];
	}
	
	public final int findInsertionIndex(final PartListController controller, final ScriptElement elementToBeInserted) {
		final int[] index = new int[1];
		
		// The insertion index starts after the leading non-element parts.
		for (ElementTextPart part : fTextParts) {
			if (part instanceof NonElementTextPart) {
				++index[0];	// count the non-element parts
			} else {
				break;
			}
		}
		
		// count the parts of the elements that come before our element
		fRootElement.visit(new AcceptElementVisitor() {
			@Override
			protected boolean ignoreElement(ScriptElement element) {
				// This replaces the default rule, so hidden elements of any type are skipped, not
				// only steps and scenes.
				return !element.isVisible();	// don't visit hidden elements
			}
			
			@Override
			protected boolean processVisitedElement(ScriptElement element) {
				// Counting stops at the target. If the target is never visited, all preceding
				// visible elements with parts are counted.
				if (element == elementToBeInserted) {
					return false;		/* stop visiting */
				}
				// Plot elements are never counted, and each element adds at most 1 however many
				// parts it has.
				if (! (element instanceof Plot) && containsElement(element)) {
					++index[0];
				}
				return true;
			}

			@Override
			protected boolean acceptsDocumentChildren(String childrenName) {
				return controller.acceptsDocumentChildren(childrenName);
			}
		}, false);
		
		return index[0];
	}
	
	/** Returns the index of the last text part whose offset is before the specified offset (or 0 if there is none),
	 * or -1 if there are no text parts. */
	public final int findPart(int offset) {
		if (fTextParts.size() == 0) {
			return -1;
		}
		
		// binary search for the text part that contains the offset
		int min = 0, max = fTextParts.size() - 1;
		while (min < max) {
			int cmp = (min + max + 1) / 2;
			// The comparison is strict, so an offset equal to a part's start maps to the previous
			// part. With parts at 0, 10 and 20, offset 10 gives 0 and offset 11 gives 1.
			if (offset <= fTextParts.get(cmp).getOffset()) {
				max = cmp - 1;
			} else {
				min = cmp;
			}
		}
		
		return min;
	}
	
	/** Returns the index of the text part of the specified element, or -1 if not found. */
	public final int findPart(ScriptElement element) {
		if (element == null)
			return -1;
		
		// search for the first part that holds the element
		int count = fTextParts.size();
		for (int i = 0; i < count; ++i) {
			// Elements are matched by identity, and the first matching part wins.
			if (fTextParts.get(i).fElement == element)
				return i;
		}
		
		return -1;
	}
	
	/**
	 * Returns the index of the text part of the specified element and having the specified textPropertyID, or -1 if not found.
	 */
	public final int findPart(ScriptElement element, int textPropertyID) {
		if (element == null) {
			return -1;
		}
		
		int count = fTextParts.size();
		for (int i = 0; i < count; ++i) {
			ElementTextPart part = fTextParts.get(i);
			if (part.fElement == element && part.getTextPropertyID() == textPropertyID) {
				return i;
			}
		}
		
		return -1;
	}
	
	/** Returns the text length of all text parts combined. */
	public int getTextLength() {
		if (countParts() == 0)
			return 0;
		
		ElementTextPart lastPart = getPart(countParts() - 1);
		// This assumes the parts are contiguous and sorted, so the last part's end is the total
		// length.
		return lastPart.getOffset() + lastPart.getLength();
	}
	
	public final boolean containsElement(ScriptElement element) { return findPart(element) >= 0; }
	
	/** Returns true if the specified text range is within a single text part that belongs to an element. */
	public final boolean isRangeInsideElement(int textOffset, int textEnd) {
		// find the index of the text parts containing the specified text portion
		int start = findPart(textOffset);
		int end = findPart(textEnd);
		
		// start is negative only when there are no parts.
		if (start != end || start < 0)
			return false;
		
		return isRangeInsideElement(fTextParts.get(start), textOffset, textEnd);
	}
	
	/** Returns true if the specified text range is within the specified text part. Text part is expected to belong to an element. */
	public final boolean isRangeInsideElement(ElementTextPart partBelongingToElement, int textOffset, int textEnd) {
		return textOffset >= partBelongingToElement.getTextOffset() && textEnd <= partBelongingToElement.getTextEnd();
	}

	/** Returns true if the specified text range is within a single ElementTextPart's TextPart. */
	public final boolean isRangeInsideTextProperty(int start, int end) {
		// find the index of the text parts containing the specified text portion
		int pos1 = findPart(start);
		int pos2 = findPart(end);
		
		if (pos1 == pos2 && pos1 >= 0) {
			ElementTextPart part = getPart(pos1);
			int length = end - start;
			ElementTextPart.TextPartInfo[] infos = part.getTextPartsForCompoundRange(start, length);
			// The range must map to exactly one TextPart and cover its full length.
			if (infos.length != 1)
				return false;
			
			return infos[0].length == length;
		}
		
		return false;
	}
	
	public final String dumpParts() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getClass().getSimpleName() + " ElementTextParts:\n");
		int check = 0;
		for (int i = 0; i < fTextParts.size(); ++i) {
			ElementTextPart part = fTextParts.get(i);
			buffer.append("  [");
			buffer.append(i);
			buffer.append("]: ");
			buffer.append(part.fElement);
			buffer.append(", pos: ");
			buffer.append(part.getOffset());
			buffer.append(" - text pos: ");
			buffer.append(part.getTextOffset());
			buffer.append(" (text length: ");
			buffer.append(part.getTextLength());
			buffer.append(")");
			
			// check is where this part should begin, the text end of the previous part. For
			// example, a previous part with text offset 12 and text length 5 expects the next part
			// at 17.
			if (part.getOffset() != check) {
				buffer.append(" SHOULD BE POS: ");
				buffer.append(check);
				buffer.append(" (diff: ");
				buffer.append(check - part.getOffset());
				buffer.append(")");
			}
			
			check = part.getTextOffset() + part.getTextLength();
		}

		return buffer.toString();
	}

	////////////////////////////////////////////////////////////////////////////////
	// utility methods
	
	/** Returns the text part at a certain offset. In case of multi-part ElementTextParts, this method will return the
	 * main text part holding the offset. Call getTextPartInfoForOffset to retrieve the actual TextPart for the offset.
	 * - caretPosition - offset in document
	 */
	public final ElementTextPart getTextPartAtOffset(int caretPosition) {
		int index = findPart(caretPosition);
		if (index < 0) {
			return null;
		}
		
		return fTextParts.get(index);
	}
	
	/** Returns the TextPartInfo for the real TextPart that is being rendered at the specified offset, in case the offset is inside
	 * a multi-part ElementTextPart.
	 * @param offset
	 * - offset in the document
	 * 
	 * @return null if no part is found at the specified offset */
	public final ElementTextPart.TextPartInfo getTextPartInfoForOffset(int offset) {
		ElementTextPart part = getPart(findPart(offset));
		if (part == null)
			return null;
		
		return part.getTextPartForCompoundOffset(offset);
	}
	
	/**
	 * @param offset - first character of the range
	 * @param length - size of the range in characters
	 */
	public final ElementTextPart.TextPartInfo[] getTextPartInfosForRange(int offset, int length) {
		List<ElementTextPart.TextPartInfo> result = new ArrayList<ElementTextPart.TextPartInfo>();
		int index1 = findPart(offset);
		// Because findPart is strict, a range ending exactly at a part's start does not pull that
		// part in.
		int index2 = findPart(offset + length);
		for (int index = index1; index <= index2; ++index) {
			ElementTextPart part = getPart(index);
			if (part == null)
				break;
			
			ElementTextPart.TextPartInfo[] infos = part.getTextPartsForCompoundRange(offset, length);
			if (infos != null) {
				for (ElementTextPart.TextPartInfo info : infos) {
					// Later parts can report a zero-length info for a range that only touches
					// them. These are dropped so only the first part may contribute an empty
					// range.
					if (info.length == 0 && index > index1) {
						continue;	// the empty range can exist only if it is at the start of the element
					}
					result.add(info);
				}
			}
		}
		
		return result.toArray(new ElementTextPart.TextPartInfo[result.size()]);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("ElementTextPartList[");
		for (ElementTextPart part : this) {
			sb.append(part.toString());
		}
		sb.append("]");
		return sb.toString();
	}
	

	////////////////////////////////////////////////////////////////////////////////
	// inner interfaces
	
	/** Controller interface needed by ElementTextPartList to build its part list. */
	interface PartListController {
		/** Returns true if the document can edit text. */
		public boolean isValid();
		
		public boolean getInsertTitlePage();
		/** Creates a text part that holds the title page text. */
		public ElementTextPart createTitlePagePart();
		
		public boolean getInsertPreText();
		/** Creates a text part that manages the pre-text area of a partialized script. */
		public ElementTextPart createPreTextPart();
		
		/** Returns true if this part list should automatically generate parts for the specified children. */
		public boolean acceptsDocumentChildren(String fieldName);
		/** Returns true if elements of this type should be represented in text form in the document. */
		public boolean acceptsElement(ScriptElement element);
		/** Creates a new ElementTextPart for the specified element type. */
		public ElementTextPart createElementPart(ScriptElement element);
		
		public boolean getInsertPartialEnd();
		/** Creates a text part that manages the partial position marker at the end of partials. */
		public ElementTextPart createPartialEndPart();
		
		/** Returns true if the specified element is the parent of an element that is accepted by this part list. */
		public boolean isParentOfAcceptedElements(ScriptElement element);
		
		PropertyContainer getContainerForProperty(int propertyID);

		/** Generates NonElementTextPart(s) pre-text and if appropriate partial end, depending on whether the script
		 * contains accepted elements or not. */
		void checkShouldHavePreTextAfterElementAddedOrRemoved();
	}
	
	protected abstract class AcceptElementVisitor extends DefaultScriptElementVisitor {
		@Override
		public boolean beginVisitingChildren(ScriptElement element, String fieldName) {
			return acceptsDocumentChildren(fieldName);
		}

		@Override
		public boolean beginVisitingElement(ScriptElement scriptElement) {
			if (ignoreElement(scriptElement)) {
				// Returning true keeps the visit going, so the children of an ignored element are
				// still visited.
				return true;
			
			} else if (scriptElement instanceof Proxy) {
				// expand proxies of steps by visiting the proxied step
				Proxy proxy = (Proxy) scriptElement;
				if (proxy.getProxiedElement() instanceof Step) {
					// A proxied step is visited in place of the proxy, and the proxy itself is
					// never passed to processVisitedElement.
					return proxy.getProxiedElement().visit(this, /* expandProxies */ false);
				}
			}
			
			return processVisitedElement(scriptElement);
		}
		
		@Override
		public boolean visitProperty(ScriptElement element, Property property) {
			// Returning false skips properties, so only elements are reported.
			return false;			// by default properties should not be visited in such a PartListController
		}
		
		/** Override to ignore specific elements entirely (but not their children). */
		protected boolean ignoreElement(ScriptElement scriptElement) {
			// By default only steps and scenes consult isElementVisible. Other element types are
			// always processed.
			if (scriptElement instanceof Step || scriptElement instanceof Scene) {
				// ignore hidden steps and scenes
				return ! isElementVisible(scriptElement);
			}
			
			return false;
		}
		
		/** Called whenever a visited children is found. Return false to stop visiting. */
		protected abstract boolean processVisitedElement(ScriptElement scriptElement);

		/** Called in order to decide whether or not this part list should accept children of the specified field name. */
		protected abstract boolean acceptsDocumentChildren(String fieldName);
	}
}
