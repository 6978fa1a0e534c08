package com.obrivik.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>Implements an object used to determine scene/step enumeration strings from the given positions (index+default number offset) and user-defined enumerations (which can be of any type due to being represented by a String object).</p>
 * <p>Can be used two ways:
 * <UL>
 * <LI>In an incremental way, using a series of {@link #addElement(ScriptElement)} calls followed by a single call to {@link #updateEnumerations(int, int)}.</LI>
 * <LI>In a global way, using a single call to {@link #init(ScriptElementList)} followed by a single call to {@link #updateEnumerations(int, int)}.</LI>
 * </UL>
 * </p>
 * <p>This implementation also updates hierarchically all frames of all scenes if their enumeration changes (or either are being enumerated for the first time).</p>
 * 
 */
public class EnumerationUpdater  {
	/**
	 * <p>A simple object containing the element at the given position of a list, used to store both steps and scenes in separate lists.</p>
	 */
	private static class IndexedElement {
		/**
		 * Placeholder entries use a null element and index -1 to reserve a string that belongs to
		 * no indexed element, such as deleted items or locked frame numbers. Index -1 makes the
		 * checker treat a placeholder as earlier, never later.
		 */
		public final ScriptElement element; // cannot be modified
		public final int index; // cannot be modified
		
		/**
		 * <p>Constructs a new indexed element.</p>
		 * 
		 * @param element1	1						The element to index.
		 * @param index1	1						The index of this element.
		 */
		IndexedElement(ScriptElement element1, int index1) { element = element1; index = index1; }
	}
	
	/**
	 * <p>The list of all visible steps, in order. NOT sorted.</p>
	 */
	private final List<IndexedElement> fIndexedSteps;
	
	/**
	 * <p>The list of all visible scenes, in order. NOT sorted.</p>
	 */
	private final List<IndexedElement> fIndexedScenes;

	/**
	 * <p>The list of the frames of the current scene (except the first one), in order. NOT sorted.</p>
	 */
	private final List<IndexedElement> fIndexedFrames;
	
	/**
	 * <p>The enumeration of all visible steps per string-based enumeration. Note that locked enumerations can be duplicate, typically because of hidden elements or tracked changes.</p>
	 */
	private final HashMap<String, IndexedElement> fEnumeratedSteps;
	
	/**
	 * <p>The enumeration of all visible scenes per string-based enumeration. Note that locked enumerations can be duplicate, typically because of hidden elements or tracked changes.</p>
	 */
	private final HashMap<String, IndexedElement> fEnumeratedScenes;
	
	/**
	 * <p>The enumeration of all visible frames of the current scene per string-based enumeration. Note that locked enumerations can be duplicate, typically because of hidden elements or tracked changes.</p>
	 */
	private final HashMap<String, IndexedElement> fEnumeratedFrames;
	
	/**
	 * <p>Constructs a new enumeration updater, to be used in an incremental way.</p>
	 * 
	 * @see	#init(ScriptDocument)
	 * @see	#addElement(ScriptElement)
	 * @see #updateEnumerations(int, int)
	 */
	EnumerationUpdater() {
		fIndexedSteps = new ArrayList<IndexedElement>();
		fIndexedScenes = new ArrayList<IndexedElement>();
		fIndexedFrames = new ArrayList<IndexedElement>();
		fEnumeratedSteps = new HashMap<String, IndexedElement>();
		fEnumeratedScenes = new HashMap<String, IndexedElement>();
		fEnumeratedFrames = new HashMap<String, IndexedElement>();
	}
	
	/**
	 * <p>Clears the lists of this updaters.</p>
	 */
	private void clear() {
		// The frame list and map are not cleared here, because updateFrameEnumerations clears them
		// before each scene that has more than one frame.
		fIndexedSteps.clear();
		fIndexedScenes.clear();
		fEnumeratedSteps.clear();
		fEnumeratedScenes.clear();
	}
	
	/**
	 * <p>Initializes the enumeration lists to contain the given elements, which must be steps (or proxies to steps owned by the document) and scenes (all other elements are ignored if found in the list). This function does not compute the actual enumeration of these elements, which only happens when calling {@link #updateEnumerations(int, int)}.</p>
	 * 
	 * @param document	1						The source document in which to look for elements to enumerate.
	 */
	public final void init(ScriptDocument document) {
		// Clearing first lets one updater be reused; otherwise entries from a previous init would
		// still reserve their numbers.
		clear();

		StringBuilder buffer = new StringBuilder();
		for(ScriptElement child: document.getChildren()) {
			for(ScriptElement element: child.getChildren()) {
				// Only proxies under the document's top-level children are examined, so a step
				// reached any other way is not enumerated.
				if(!(element instanceof Proxy)) continue;
				
				Proxy proxy = (Proxy) element;
				ScriptElement realElement = proxy.getProxiedElement();
				if(realElement instanceof Step) {
					// we only consider steps which are part of the document
					if(realElement.getParent() == document) {
						if(proxy.isVisible()) {
							// add the element
							addElement(realElement, fIndexedSteps, fEnumeratedSteps);
		
							// add the children scenes, if any
							for(ScriptElement childOfStep: realElement.getChildren()) {
								if (!(childOfStep instanceof Scene)) continue;
								if(document.isVisible(childOfStep)) {
									addElement(childOfStep, fIndexedScenes, fEnumeratedScenes);
									// This also reserves the scene's locked frame strings in the
									// scene map, so no unlocked scene is given one of them.
									addLockedFrames(childOfStep);
								} else {
									// reset the enumeration of this element, if any
									addInvisibleElement(childOfStep, fEnumeratedScenes);
									// Hidden scenes never enter fIndexedScenes, so
									// updateEnumerations never reaches their frames. They are
									// renumbered here from the enumeration the scene was just
									// given.
									updateFrameEnumerations(childOfStep, buffer);
								}
							}
						} else {
							// reset the enumeration of this element, if any
							addInvisibleElement(realElement, fEnumeratedSteps);
							
							// reset the enumeration of all of the children recursively
							for(ScriptElement childOfStep: realElement.getChildren()) {
								// A hidden step hides all its scenes, whatever each scene's own
								// visibility.
								if (!(childOfStep instanceof Scene)) continue;
								addInvisibleElement(childOfStep, fEnumeratedScenes);
								updateFrameEnumerations(childOfStep, buffer);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * <p>Initializes the enumeration lists to contain the element owned by the given list (which is assumed to be filtered so that all element are visible). If the list contains non-step or non-scene elements, they get ignored.</p>
	 * <p>Note that all elements must be owned by this document.</p>
	 * 
	 * @param elementList1	1						The source list in which steps and scenes are searched.
	 */
	final void init(ScriptElementList elementList1) {
		clear();
		// There is no type, visibility or ownership check here: every entry is indexed as a step,
		// so the caller must pass only visible steps owned by the document.
		for(ScriptElement child: elementList1) {
			addElement(child, fIndexedSteps, fEnumeratedSteps);
			for(ScriptElement childOfStep: child.getChildren()) {
				if (!(childOfStep instanceof Scene)) continue;
				addElement(childOfStep, fIndexedScenes, fEnumeratedScenes);
				addLockedFrames(childOfStep);
			}
		}
	}
	
	/**
	 * <p>Adds the locked enumerations of the children (frames) of the given scene to the map of enumerated scenes.</p>
	 * 
	 * @param parent	1						The element to inspect to find its children.
	 */
	private void addLockedFrames(ScriptElement parent) {
		for(ScriptElement child: parent.getChildren()) {
			String enumeration = child.getLockedEnumeration();
			if(enumeration == null) continue;
			
			// add this frame enumeration
			IndexedElement newEntry = new IndexedElement(null, -1);
			// put replaces any entry under the same string, including a real scene's, unlike
			// addLockedNumber, which keeps the existing entry.
			fEnumeratedScenes.put(enumeration, newEntry);
		}
	}
	
	/**
	 * <p>Adds the given (step or scene only, otherwise ignored) element to the list of currently-enumerated elements. This is used as part of the incremental start of enumeration, using {@link #init(ScriptDocument)} as a start.</p>
	 * 
	 * @param element	1						The element to add to the list. Only steps and scenes are actually inserted in their own separate list so it's fine to pass any other type of element.
	 * @return			0..1					The new entry in the list of elements. Can be <CODE>null</CODE> if the element cannot be indexed.
	 */
	public final IndexedElement addElement(ScriptElement element) {
		if(element instanceof Step)
			{ return addElement(element, fIndexedSteps, fEnumeratedSteps); }
		if(element instanceof Scene)
			{ return addElement(element, fIndexedScenes, fEnumeratedScenes); }
		return null;
	}
	
	private IndexedElement addElement(ScriptElement element, List<IndexedElement> indexedList, HashMap<String, IndexedElement> enumeratedList)
		{
		// The index is the list size before adding, so entries are numbered 0, 1, 2 in add order.
		// The number checker relies on this order to tell earlier elements from later ones.
		IndexedElement newIndexedElement = new IndexedElement(element, indexedList.size());
		indexedList.add(newIndexedElement);
		
		String enumeration = element.getLockedEnumeration();
		if(enumeration != null) {
			// When locked strings are duplicated, the last element added owns the map entry.
			enumeratedList.put(enumeration, newIndexedElement);
		}
		
		return newIndexedElement;
		}

	/**
	 * <p>Adds a step number to the list of locked steps (e.g. deleted steps).</p>
	 * 
	 * @param enumeration	1					The step enumeration to add to the list.
	 */
	public final void addLockedNumberStep(String enumeration) {
		addLockedNumber(enumeration, fEnumeratedSteps);
	}
		
	/**
	 * <p>Adds a scene number to the list of locked scenes (e.g. deleted scenes).</p>
	 * 
	 * @param enumeration	1					The scene enumeration to add to the list.
	 */
	public final void addLockedNumberScene(String enumeration) {
		addLockedNumber(enumeration, fEnumeratedScenes);
	}
		
	/**
	 * <p>Adds a step or scene number to the list of locked step or scenes (e.g. deleted steps or scenes).</p>
	 * 
	 * @param enumeration		1				The step/scene enumeration to add to the list.
	 * @param enumeratedLists	1				The list of steps or scenes where to add this deleted enumeration. Cannot be <CODE>null</CODE>.
	 */
	private void addLockedNumber(String enumeration, HashMap<String, IndexedElement> enumeratedLists) {
		if(enumeratedLists.containsKey(enumeration)) return; // already present
		// A real element's entry is kept rather than being replaced by a placeholder.
		enumeratedLists.put(enumeration, new IndexedElement(null, -1)); 
	}
	
	/**
	 * <p>Removes the enumeration, if any, of the given element, and adds it to the list of enumerations. Typically used to prevent enumeration generation/modification for invisible elements. Ignored if the element is not of the right type or is not locked.</p>
	 * 
	 * @param element		1					The element to remove from the list of elements to enumerate.
	 * @param enumeratedLists	1				The list of steps or scenes where to keep the enumeration in case the user shows that step or scene again. Cannot be <CODE>null</CODE>.
	 */
	private void addInvisibleElement(ScriptElement element, HashMap<String, IndexedElement> enumeratedLists) {
		String enumeration = element.getLockedEnumeration();
		if(enumeration != null) {
			// A hidden locked element keeps its string and reserves it with index -1, so no
			// visible element takes it meanwhile. An unlocked hidden element loses its
			// enumeration.
			IndexedElement indexedElement = new IndexedElement(element, -1);
			element.setEnumeration(enumeration);
			enumeratedLists.put(enumeration, indexedElement);
		} else {
			element.setEnumeration(null);
		}
	}

	/**
	 * <p>Generates the default enumeration (if any) for all of the steps and scenes added with the {@link #init(ScriptDocument)} or {@link #init(ScriptElementList)} functions, and sets the enumerations of these elements using their default enumeration (NOT locked). This should NOT be called by a process that expects to be able to modify step locations (e.g. clear all their enumeration and then recompute them again sequentially).</p>
	 * 
	 * @param document	1						The document from which to retrieve the values for the first step and first scene.
	 * @see  {@link ScriptElement#setEnumeration()}
	 */
	public final void updateEnumerations(ScriptDocument document) {
		updateEnumerations(
			document.getValue(ScriptElementFactory.kNumbersStartStepsPropertyInfo),
			document.getValue(ScriptElementFactory.kNumbersStartScenesPropertyInfo));
	}

	/**
	 * <p>Generates the default enumeration (if any) for all of the steps and scenes added with the {@link #init(ScriptDocument)} or {@link #init(ScriptElementList)} functions, and sets the enumerations of these elements using their default enumeration (NOT locked). This should NOT be called by a process that expects to be able to modify step locations (e.g. cleared all their enumeration and then recompu the enumerations sequentially).</p>
	 * 
	 * @param firstStep	1						The default number of the first step.
	 * @param firstScene	1					The default number of the first scene of each step.
	 * @see  {@link ScriptElement#setEnumeration()}
	 */
	final void updateEnumerations(int firstStep, int firstScene) {
		// One buffer is shared by all passes, and each pass clears it before building a string.
		StringBuilder buffer = new StringBuilder();
		updateEnumerations(fIndexedSteps, fEnumeratedSteps, firstStep, buffer, null);
		// Order matters: frames come last because each frame copies or prefixes its scene's final
		// string.
		updateEnumerations(fIndexedScenes, fEnumeratedScenes, firstScene, buffer, null);
		
		// and enumerate all frames of all scenes
		for(IndexedElement scene: fIndexedScenes) {
			updateFrameEnumerations(scene.element, buffer);
		}
	}
	
	// *** STRING BUILDER CACHES ***

	/**
	 * <p>Updates the frame enumerations of the given scene, using the given string builder as a cache.</p>
	 * 
	 * @param scene		1						The scene to enumerate.
	 * @param buffer	1						The buffer to use as a cache for the enumeration string of this scene.
	 */
	private void updateFrameEnumerations(ScriptElement scene, StringBuilder buffer) {
		ScriptElementList frames = scene.getChildren();
		int frameCount = frames.size();
		if(frameCount == 0) return;
		
		// the first frame has the same enumeration than its scene (but only if not locked)
		String enumeration = scene.getEnumerationString();
		ScriptElement frame = frames.get(0);
		String lockedEnumeration = frame.getLockedEnumeration();
		if(lockedEnumeration != null) {
			frame.setEnumeration(lockedEnumeration);	
		} else {
			frame.setEnumeration(enumeration);
		}

		// then we must build the list of used frame enumerations
		if(frameCount > 1) {
			// The frame list and map hold one scene at a time, so the same frame numbers can
			// repeat under different scenes.
			fIndexedFrames.clear();
			fEnumeratedFrames.clear();
			for(int i=1; i<frameCount; i++) {
				frame = frames.get(i);
				addElement(frame, fIndexedFrames, fEnumeratedFrames);
			}
			buffer.delete(0, buffer.length());
			// For example, an unlocked scene "12" with three unlocked frames gives the frames
			// "12", "12.1" and "12.2".
			buffer.append(enumeration);
			buffer.append('.');
			// The prefix is passed as a String copy because updateEnumerations clears and refills
			// this same buffer.
			updateEnumerations(fIndexedFrames, fEnumeratedFrames, 1, buffer, buffer.toString());
		}
	}
	
	/**
	 * <p>Updates the enumerations of the given list of ScriptDocument elements (which are typically scenes or steps).</p>
	 * 
	 * @param indexedList1		1					All the elements of the list to enumerate.
	 * @param enumeratedList1	1					The enumeration of all visible elements per string-based enumeration. Note that locked enumerations can be duplicate, typically because of hidden elements or tracked changes.
	 * @param firstElement		1					The enumeration of the first element.
	 * @param buffer			1					The temporary enumeration buffer to use.
	 * @param prefix			0..1				The possibly-<CODE>null</CODE> enumeration prefix to use ("Scene" number in the "scene.step" enumeration, for example).
	 */
	private void updateEnumerations(List<IndexedElement> indexedList1, HashMap<String, IndexedElement> enumeratedList1, int firstElement, StringBuilder buffer, final String prefix) {
		int numberOfElements = indexedList1.size();
		int currentNumberToEnumerate = firstElement;
		String previousEnumeration = null;
		for(int index=0; index<numberOfElements; index++) {
			IndexedElement indexedElement = indexedList1.get(index);
			// A locked string is kept unchanged and resets the counter, so unlocked elements
			// continue after it. With firstElement 1, a locked "7B" at index 2 makes the next
			// unlocked element try 8.
			String lockedEnumeration = indexedElement.element.getLockedEnumeration();
			if(lockedEnumeration != null) {
				String enumerationToUse = lockedEnumeration;
				if(indexedElement.element instanceof Frame) {
					// it should begin with prefix, so we search for the first dot and use the following text as the locked number
					int dotIndex = lockedEnumeration.indexOf('.');
					if(dotIndex >= 0) {
						enumerationToUse = lockedEnumeration.substring(dotIndex + 1);
					} else {
						// An empty part makes getBaseNumber fall back to index + firstElement.
						enumerationToUse = "";
					}
				}
				currentNumberToEnumerate = getBaseNumber(enumerationToUse, index + firstElement); // this is the actual number we should be considering, adjusted as per user's wishes
				previousEnumeration = enumerationToUse; // remember the number without prefix
			} else {
				// build the enumeration, making sure it's unique in the list
				buffer.delete(0, buffer.length());
				if(prefix != null) buffer.append(prefix);
				buffer.append(currentNumberToEnumerate);
				IndexedElement existingEntry = enumeratedList1.get(buffer.toString());
				if(existingEntry != null) {
					// that number is used, possibly because of another unit having locked it or a locked scene (not accounted for within the default offsetting)
					// first case is for locked elements, which comes after us. Second case is for enumerated elements, which is linked
					String numberToSearch;
					
					// If a real element rather than a placeholder holds the number, the counter
					// steps back one. After the increment below, the next element then retries the
					// same number instead of skipping it.
					if(existingEntry.element != null && currentNumberToEnumerate > firstElement) {
						currentNumberToEnumerate = currentNumberToEnumerate - 1;
					}
					
					// The suffix attaches to the previous element's number: after "3", a taken "4"
					// gives "3" plus the first letter of kAlphabet. previousEnumeration is not
					// updated here, so further displaced elements also search from "3" and get the
					// following letters.
					if(previousEnumeration == null || previousEnumeration.length() == 0) {
						numberToSearch = Integer.toString(currentNumberToEnumerate);
					} else {
						numberToSearch = previousEnumeration;
					}
					findUniqueNumber(indexedElement, numberToSearch, prefix, buffer, enumeratedList1);
				} else {
					// remember the number of the element's index
					previousEnumeration = Integer.toString(currentNumberToEnumerate);
				}
				// Both branches leave the final enumeration in the buffer.
				lockedEnumeration = buffer.toString();
			}
			indexedElement.element.setEnumeration(lockedEnumeration);
			// Recording the string marks it as taken for all later elements, and it replaces any
			// placeholder under the same key.
			enumeratedList1.put(lockedEnumeration, indexedElement);
			currentNumberToEnumerate++;
		}
	}

	/**
	 * <p>Returns the list of currently-enumerated elements corresponding to the type of the given element. Can return <CODE>null</CODE> if the given element isn't supported in this object.</p>
	 * 
	 * @param element	1						The element whose list to retrieve.
	 * @return			0..1					The list of such elements.
	 */
	private List<IndexedElement> getListForElement(ScriptElement element) {
		if(element instanceof Step)
			{ return fIndexedSteps; }
		if(element instanceof Scene)
			{ return fIndexedScenes; }
		return null;
	}

	/**
	 * <p>Returns the map of (string-based) currently-enumerated elements corresponding to the type of the given element. Can return <CODE>null</CODE> if the given element isn't supported in this object.</p>
	 * 
	 * @param element	1						The element whose list to retrieve.
	 * @return			0..1					The map of such elements.
	 */
	private HashMap<String, IndexedElement> getMapForElement(ScriptElement element) {
		if(element instanceof Step)
			{ return fEnumeratedSteps; }
		if(element instanceof Scene)
			{ return fEnumeratedScenes; }
		return null;
	}
	
	/**
	 * <p>Determines if the given number is available for the given element (i.e. not a locked number for another element of the same type).</p>
	 * 
	 * @param element	1						The element to check.
	 * @param number	1						The number that we check to see if it's available to use for this element.
	 * @return			1						<CODE>true</CODE> if this number is free (or used by this element), <CODE>false</CODE> if it is used by another element.
	 */
	public final boolean isNumberAvailable(ScriptElement element, String number) {
		// An empty number never clashes.
		if(number.length() == 0) return true;
		
		// check its locked enumeration, if any
		List<IndexedElement> list = getListForElement(element);
		// Types other than steps and scenes are not tracked, so any number is accepted for them.
		if(list == null) return true;
		
		// Only the locked strings of indexed elements are compared here; placeholders for deleted
		// or hidden items are not consulted, unlike in findUniqueNumber.
		for(IndexedElement entry: list) {
			String enumeration = entry.element.getLockedEnumeration();
			if(enumeration == null) continue;
			if(number.equals(enumeration)) {
				if(entry.element != element) // slow, but will do...
					return false;
			}
		}
		
		return true;
	}
	
	/**
	 * <p>Finds a unique number for the given element, which must be part of this enumerator.</p>
	 * 
	 * @param element	1						The element to find the number for.
	 * @param initialNumber	1					The initial number for that step.
	 * @return			0..1					The new enumeration that is free to use for that element, or <CODE>null</CODE> if the element isn't part of this enumerator.
	 */
	public final String findUniqueNumber(ScriptElement element, String initialNumber) {
		List<IndexedElement> list = getListForElement(element);
		HashMap<String, IndexedElement> map = getMapForElement(element); 
		// This returns null for types other than steps and scenes, and for elements never added to
		// this updater.
		if(list == null || map == null) return null;
		
		// search the element
		IndexedElement indexedElement = null;
		for(IndexedElement item: list) {
			if(item.element != element) continue;
			indexedElement = item;
			break;
		}
		if(indexedElement == null) {
			// this element is not part of this list, so we return
			return null;
		}
		
		// compute the default scene enumeration string
		StringBuilder buffer = new StringBuilder();
		
		// we must find a unique scene number from the initial number
		findUniqueNumber(indexedElement, initialNumber, null, buffer, map);
		
		// The result carries no prefix, since none is passed.
		return buffer.toString();
	}
	
	public static interface NumberInUseChecker {
		public enum Result { NOT_IN_USE, IN_USE_EARLIER, IN_USE_LATER };
		
		/**
		 * <p>This callback should return {@link Result#NOT_IN_USE} if the given enumeration isn't used, {@link Result#IN_USE_EARLIER} if it is being used by an element of the list which we should come after (and thus use a different number) or {@link Result#IN_USE_LATER} if it is used by an element of the list which we have priority over (and we should add a letter after). </p>
		 * 
		 * @param candidateNumber	1			the number to possibly use.
		 * @return			1						what to do with the given number.
		 */
		public Result checkNumber(String candidateNumber);	
	}
	
	/**
	 * <p>Searches a number for the given element, starting at the specified (boundary) number.</p>
	 * 
	 * @param indexedElement1	1				an element of the list which needs a number.
	 * @param initialNumber1	1				the initial number to use (this can be <B>before</B> the element's actual index).
	 * @param prefix1	0..1					a possibly-<CODE>null</CODE> prefix enumeration to prepend the number.
	 * @param buffer1	1						a temporary buffer to use to construct the enumeration.
	 * @param map1		1						the list in which this number must be unique.
	 */
	private void findUniqueNumber(final IndexedElement indexedElement1, String initialNumber1, final String prefix1, final StringBuilder buffer1, final HashMap<String, IndexedElement> map1) {
		// An entry later in the list gives IN_USE_LATER. An earlier entry, the element's own entry
		// or a placeholder with index -1 gives IN_USE_EARLIER.
		findUniqueNumber(initialNumber1, prefix1, buffer1, new NumberInUseChecker() {
			public Result checkNumber(String candidateNumber) {
				IndexedElement otherElement = map1.get(candidateNumber); 
				if(otherElement == null) return Result.NOT_IN_USE;
				if(otherElement.index > indexedElement1.index)
					return Result.IN_USE_LATER;
				else
					return Result.IN_USE_EARLIER;
			}
		});
	}
	
	public static String findUniqueNumber(String initialNumber, String prefix, NumberInUseChecker checker) {
		StringBuilder buffer = new StringBuilder();
		findUniqueNumber(initialNumber, prefix, buffer, checker);
		return buffer.toString();
	}
	/**
	 * The candidate is prefix + initialNumber + one letter. A trailing letter found in kAlphabet
	 * (compared upper-cased, with the last entry excluded) is advanced to the next letter instead
	 * of having a letter added.
	 */
	public static void findUniqueNumber(String initialNumber, String prefix, StringBuilder buffer, NumberInUseChecker checker) {
		buffer.delete(0, buffer.length());
		if(prefix != null) buffer.append(prefix);
		
		// search first letter, if the given number already has one (assumed it is after the number, which must be numeric)
		buffer.append(initialNumber);
		int letterIndex = -1;
		// An empty initial number with no prefix skips the letter check and gets the first letter
		// alone.
		if(buffer.length() > 0) {
			char lastChar = buffer.charAt(buffer.length() - 1);
			if(! (java.lang.Character.isDigit(lastChar)) ) {
				lastChar = java.lang.Character.toUpperCase(lastChar);
				for(int i=0; i<ScriptElement.kAlphabet.length-1; i++) {
					if(lastChar == ScriptElement.kAlphabet[i]) {
						letterIndex = i + 1; // we want to skip the used letter
						break;
					}
				}
			}
		}
		if(letterIndex >= 0) {
			buffer.setCharAt(buffer.length() - 1, ScriptElement.kAlphabet[letterIndex]); 
		} else {
			letterIndex = 0; // start at first letter
			buffer.append(ScriptElement.kAlphabet[letterIndex]);
		}
		// IN_USE_EARLIER moves on to the next letter, while IN_USE_LATER or running out of letters
		// appends a second letter. The loop ends only on NOT_IN_USE; with the map-based checker
		// every candidate is new, so a finite map always ends it.
		while(true) {
			NumberInUseChecker.Result result = checker.checkNumber(buffer.toString());
			if(result == NumberInUseChecker.Result.NOT_IN_USE) {
				// we found a new candidate number for this element
				return;
			}
			if(letterIndex + 1 < ScriptElement.kAlphabet.length && result != NumberInUseChecker.Result.IN_USE_LATER) {
				// enumerate letters
				letterIndex++;
				buffer.setCharAt(buffer.length() - 1, ScriptElement.kAlphabet[letterIndex]);
			} else {
				letterIndex = 0; // out of letters or used later, reset and add a number boundary
				buffer.append(ScriptElement.kAlphabet[letterIndex]);
			}
		}
	}

	/**
	 * Only the leading digits are read, so "12B" gives 12. An empty string, a string starting with
	 * a non-digit, or digits beyond int range make Integer.valueOf throw, and defaultNumber is
	 * returned instead.
	 */
	public static int getBaseNumber(String enumerationString, int defaultNumber) {
		int endingIndex = 0;
		while(endingIndex < enumerationString.length() && java.lang.Character.isDigit(enumerationString.charAt(endingIndex))) {
			endingIndex++;
		}
		try {
			return Integer.valueOf(enumerationString.substring(0, endingIndex));
		} catch(NumberFormatException e) {
			return defaultNumber;
		}
	}
}
