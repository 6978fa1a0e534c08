package com.obrivik.model;

import com.obrivik.edit.ElementManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.StringProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * A plot is the visualization of how a story progresses.
 */
public class Plot extends AbstractElementWithReferences {

	//+-----------------------------------------------------------------------
	//| INSTANCE VARIABLES
	//+-----------------------------------------------------------------------

	/**
	 * The list of turning points of the plot.
	 * Turning points can be added and removed. This list contains only the 
	 * existing ones.
	 */
	private final ScriptElementList		fTurningPoints;

	/** Flag that is set when turning-points are validated. This prevents
	 * the sorting of the turning point list while validating. */
	private boolean						fValidatingTurningPoints = false;


	//+-----------------------------------------------------------------------
	//| STATICS
	//+-----------------------------------------------------------------------

	/**
	 * The turning point index in the time line for each turning point.
	 * The array position of an element contains the index of the 
	 * stationIndex in which the turning point is visible in the plot.
	 */
	public static final int[] kTurningPointStationIndex;
	static {
		//                             Incident	Plot point 1	Pinch Point 1	Mid Point	Pinch Point 2	Plot Point 2	Klimax	Last Twist 
		kTurningPointStationIndex = new int[] {       1, 			3, 				5, 			6, 			7, 				8, 				10, 	11 };
	}

	/** The turning point index in the time line where the first turning point is found. */
	public static final int kIncidentIndex = 0;
	/**
	 * These indices are positions in kTurningPointStationIndex, in the array from
	 * getTurningPointVisibility and in the names array of rebuildTurningPointOrder. All three must
	 * keep the same order; for example, kMidPointIndex 3 maps to station 6.
	 */
	public static final int kPlotPoint1Index = 1;
	public static final int kPinchPoint1Index = 2;
	public static final int kMidPointIndex = 3;
	public static final int kPinchPoint2Index = 4;
	public static final int kPlotPoint2Index = 5;
	public static final int kClimaxIndex = 6;
	public static final int kLastTwistIndex = 7;


	//+-----------------------------------------------------------------------
	//| INSTANCE VARIABLES
	//+-----------------------------------------------------------------------

	/**
	 * The set of visible elements in the plot.
	 */
	private final HashSet<ScriptElement> 	fVisibleElements;


	//+-----------------------------------------------------------------------
	//| CONSTRUCTORS
	//+-----------------------------------------------------------------------

	/**
	 * Creates a new plot.
	 */
	Plot(final I18n i18n, UUID id) {
		this(i18n, Messages.PLOT_TYPE_NAME, ChildrenMode.kOwnsChildren, id);
	}

	protected Plot(final I18n i18n, String typeName, ChildrenMode childrenMode, UUID id) {
		super(i18n, typeName, childrenMode, id);
		
		// Turning points live in their own owned list, separate from the children, which hold only
		// stations.
		fTurningPoints = new OwningScriptElementList(this);
		fVisibleElements = new HashSet<ScriptElement>();
	}


	/**
	 * Create a deep copy of the original plot with the given factory.
	 * 
	 * @param i18n The internationalization, must not be <code>null</code>.
	 * @param typeName The type name of the plot.
	 * @param original The original plot, may not be <code>null</code>.
	 * @param includePlotReferences Whether to include the references to the plot or not.
	 * @param cloneFactory The factory, must not be <code>null</code>.
	 */
	public Plot(final I18n i18n, String typeName, Plot original, boolean includePlotReferences, CloneFactory cloneFactory) {
		super(i18n, typeName, original, includePlotReferences, cloneFactory);
		
		// Both collections start empty; this constructor copies nothing of the original's turning
		// points or visibility set.
		fTurningPoints = new OwningScriptElementList(this);
		fVisibleElements = new HashSet<ScriptElement>();
	}

	@Override
	public Plot clone(final I18n i18n, CloneFactory cloneFactory) {
		// First clone the plot and then the plot proxies.
		Plot plotCopy = new Plot(i18n, Messages.PLOT_TYPE_NAME, this, false, cloneFactory);
		// Proxies are cloned after the copy exists because they are added to it. A plot whose
		// parent is not a ScriptDocument yields a copy without proxies.
		clonePlotProxiesIfAttached(i18n, plotCopy, cloneFactory);
		return plotCopy;
	}
	
	/**
	 * Adds the plot proxies from the original plot to the given clone plot, 
	 * if this plot is attached to a script document.
	 * @param i18n The internationalization, must not be <code>null</code>.
	 * @param clonePlot The cloned plot to add the plot proxies to, must not be <code>null</code>.
	 * @param cloneFactory The clone factory, must not be <code>null</code>.
	 */
	private void clonePlotProxiesIfAttached(final I18n i18n, Plot clonePlot, CloneFactory cloneFactory) {
		if (getParent() instanceof ScriptDocument) {
			((ScriptDocument) getParent()).clonePlotProxies(i18n, this, clonePlot, null, cloneFactory);
		}
	}


	/**
	 * Returns the label of the <code>Plot</code> class.
	 * @param i18n The internationalization, must not be <code>null</code>.
	 * @return The label of class, never <code>null</code>
	 */
	public static String getTypeLabel(final I18n i18n) {
		return i18n.format(Messages.PLOT_TYPE_NAME);
	}


	//+-----------------------------------------------------------------------
	//| INHERITANCE OVERWRITES: AbstractElement
	//+-----------------------------------------------------------------------

	@Override
	public boolean acceptsChild(ScriptElement elem, ScriptElementList list) {
		// Lists are compared by identity, so stations are accepted only in the children list and
		// turning points only in the turning-point list.
		if (list == getChildren()) {
			return (elem instanceof Station);
		} else if (list == getTurningPoints()) {
			return (elem instanceof TurningPoint);
		}
		return super.acceptsChild(elem, list);
	}
	
	
	@Override
	protected void notifyElementAdded(final ScriptElement parentElem, final ScriptElementList list, int index, ScriptElement elem) {
		// Only proxies inserted directly into a station are checked. A duplicate throws before the
		// superclass is notified.
		if (parentElem instanceof Station) {
			if (elem instanceof Proxy) {
				// A proxy added to a station must not already exist in this plot.
				validateContainsNoProxy(parentElem, (Proxy) elem, list, index);
			}
		}

		super.notifyElementAdded(parentElem, list, index, elem);
	}
	
	
	@Override
	public boolean alwaysSaveValue(Property prop) {
		switch (prop.getID()) {
			case PropertyIDs.STRUCTURE_MODEL_MODE_TEMPLATE_STAGES :
				return true;

			default:
				return super.alwaysSaveValue(prop);
		}
	}
	


	//+-----------------------------------------------------------------------
	//| VISIBILITY
	//+-----------------------------------------------------------------------

	public final static ScriptElement getPlotVisibilityElement(ScriptElement elem) {
		// - for a first frame in its container: return its parent (the scene)
		// - otherwise, return the element itself.
		if (elem instanceof Frame) {
			// The first frame of a container stands for its parent. updateVisibility stores elem
			// unchanged, so isVisible finds such a frame only if its parent was stored.
			if (elem.isFirstInContainer(null)) {
				elem = elem.getParent();
			}
		}
		return elem;
	}
	
	
	public final boolean isVisible(ScriptElement element) {
		return fVisibleElements.contains(getPlotVisibilityElement(element));
	}
	
	
	void updateVisibility(final ScriptDocument sd, ScriptElement elem) {
		// Set add and remove return true only on a real change, so each transition is announced
		// exactly once.
		if (isVisibleInPlot(elem, this)) {
			// Is visible. Ensure that element is in the visible elements.
			if (fVisibleElements.add(elem)) {
				sd.notifyPlotVisibilityChanged(this, elem, true);
			}
		} else {
			// Is not visible. Ensure that element is not in the visible elements.
			if (fVisibleElements.remove(elem)) {
				sd.notifyPlotVisibilityChanged(this, elem, false);
			}
		}
	}

	
	private static boolean isVisibleInPlot(ScriptElement scriptElement, ScriptElement plot) {
		// Property 11 may be absent. In that case a step at document level, or its scenes and
		// frames, counts as visible.
		return isVisibleInPlot(scriptElement, scriptElement.findProperty(PropertyIDs.PLOT), plot);
	}


	/**
	 * Checks whether the script element is visible in the given plot according to 
	 * the given property.
	 * <ol>
	 *   <li>Only steps directly below the script document (or their children 
	 *       scenes or frames) can be visible.</li>
	 *   <li>Steps are visible according to the non-fictional plots besides 
	 *       the given plot.</li>
	 *   <li>Steps are visible if their plot property contains the given
	 *       plot as reference.</li> 
	 * </ol>
	 * 
	 * @param scriptElement The script element to check, must not be <code>null</code>.
	 * @param property The property containing the reference to the plot, may be <code>null</code>.
	 * @param plot The plot, must not be <code>null</code>.
	 * 
	 * @return <code>true</code> if the script element is visible according to the given property.
	 */
	public static boolean isVisibleInPlot(ScriptElement scriptElement, Property property, ScriptElement plot) {
		ScriptElement step = scriptElement;
		// The element climbs from frame to scene to step, so all three are judged by their step's
		// position and the given property.
		if (step instanceof Frame) step = step.getParent();
		if (step instanceof Scene) step = step.getParent();
		if (step instanceof Step) {
			if (step.getParent() instanceof ScriptDocument) {
				if (property instanceof ReferenceListProperty) {
					// The steps property which is the element's property or its parents property.
					// If this contains a reference to the plot, the element is visible.
					ReferenceListProperty steps = (ReferenceListProperty) property;
					
					// When property 157 of the given plot is false, any other plot with 157 true
					// can hide the element. A step is hidden only by a manual reference to that
					// plot, while scenes and frames are hidden by any reference to it, including
					// inherited ones.
					if (!plot.getValue(PropertyIDs.ARCHIVE, false)) {
						ScriptElementList allPlots = null;
						// A ScriptDocument passed as the plot uses its own plot list; any other
						// plot uses its sibling plots.
						if (plot instanceof ScriptDocument) allPlots = ((ScriptDocument) plot).getPlots();
						else allPlots = plot.getContainer();
						if (allPlots != null) {
							for (ScriptElement otherPlot : allPlots) {
								if (otherPlot != plot && otherPlot.getValue(PropertyIDs.ARCHIVE, false)) {
									//+ We have found a non fictional plot
									if (scriptElement instanceof Step) {
										//+ If the given element is a step, it must not reference the factual plot manually
										if (steps.includesReferenceManually(otherPlot.getID())) return false;
									} else {
										//+ If the given element is not a step, it must NOT reference the factual plot
										if (steps.containsReference(otherPlot.getID())) return false;
									}
								}
							}
						}
					}
					
					return steps.containsReference(plot.getID());
				} else if (property instanceof ReferenceProperty) {
					ReferenceProperty steps = (ReferenceProperty) property;
					//+ If no plot is referenced, the element is invisible.
					if (steps.getValue() == null) return false;
					//+ If any other plot is referenced, the element is invisible.
					//+ If our plot is referenced, it is visible.
					return steps.getValue().equals(plot.getID());
				} else {
					//** Else: Always visible
					//** If no property found: Always visible 
					return true;
				}
			} else {
				//** If parent of step is not document directly: NOT visible
				//** only steps on document level can add visible elements 
				//** to the plots. The rest is invisible
				return false;
			}
		} else {
			//** Everything that is not a step, scene or frame is invisible
			return false;
		}
	}
	
	
	//+-----------------------------------------------------------------------
	//| CHILDREN
	//+-----------------------------------------------------------------------

	@Override
	protected boolean visitChildren(ScriptElementVisitor visitor, boolean deep) {
		// Turning points are visited after the stations. A false result from either stops the
		// whole visit.
		if (!super.visitChildren(visitor, deep)) return false;
		
		if (!visitChildren(visitor, deep, fTurningPoints, "turning_points")) return false;
		
		return true;
	}
		
	void notifyTurningPointAssigned(TurningPoint tp, ScriptElement oldElement, ScriptElement newElement) {
		ScriptElement parent = getParent();
		if (parent instanceof ScriptDocument) {
			((ScriptDocument) parent).notifyTurningPointAssigned(this, tp, oldElement, newElement);
		}
	}

	/**
	 * This is the live list, so changes made through it affect the plot directly.
	 */
	public final ScriptElementList getTurningPoints() {
		return fTurningPoints;
	}
	

	/**
	 * Gets the visibility of each turning point in the plot.
	 * The turning-point is visible in the plot, if the direction is set.
	 * It is invisible, if the direction is set to "none" (3).
	 * 
	 * @return The array of booleans, true if visible, false if invisible.
	 */
	public boolean[] getTurningPointVisibility() {
		// This order must match kTurningPointStationIndex position for position.
		OptionPropertyInfo[] infos = {
				ScriptElementFactory.kImpulseDirectionPropertyInfo, 
				ScriptElementFactory.kPlotPointOneDirectionPropertyInfo, 
				ScriptElementFactory.kPinchPointOneDirectionPropertyInfo, 
				ScriptElementFactory.kMidPointDirectionPropertyInfo,
				ScriptElementFactory.kPinchPointTwoDirectionPropertyInfo,
				ScriptElementFactory.kPlotPointTwoDirectionPropertyInfo,
				ScriptElementFactory.kKlimaxDirectionPropertyInfo, 
				ScriptElementFactory.kLastTwistDirectionPropertyInfo };
		boolean[] visibility = new boolean[infos.length];
		for (int i = 0; i < infos.length; i++) {
			visibility[i] = getValue(infos[i]) != 3;
		}
		return visibility;
	}
	
	/**
	 * Checks whether the turning point at the given stationIndex is visible in the plot.
	 * 
	 * @param stationIndex The stationIndex index (one .. eleven)
	 * @param turningPointVisibility The turning point visibility array
	 * 
	 * @return <code>true</code> if the turning point indicated by the 
	 *            station index is visible
	 */
	public static boolean isTurningPointVisible(int stationIndex, boolean[] turningPointVisibility) {
		// Stations 0, 2, 4 and 9 carry no turning point and always count as visible. For example,
		// station 6 reads slot 3.
		switch (stationIndex) {
			case 1: return turningPointVisibility[0];
			case 3: return turningPointVisibility[1];
			case 5: return turningPointVisibility[2];
			case 6: return turningPointVisibility[3];
			case 7: return turningPointVisibility[4];
			case 8: return turningPointVisibility[5];
			case 10: return turningPointVisibility[6];
			case 11: return turningPointVisibility[7];
		}
		
		return true;
	}
	
	/**
	 * Check the turning points of this plot. The turning points must be complete.
	 * 
	 * @param doc The root document, should not be <code>null</code>.
	 */
	protected void validateTurningPoints(ScriptDocument doc) {
		// While this flag is set, rebuildTurningPointOrder returns at once, so the adds and
		// removes below do not trigger a reorder. If anything below throws, the flag stays set and
		// later rebuilds do nothing.
		fValidatingTurningPoints = true;
		
		// This working copy ends up holding the turning points that matched no table entry. It
		// also holds a second point with an already-matched station index, because only the first
		// one in list order is taken out. Everything left in it is removed afterwards.
		List<ScriptElement> turningPoints = new ArrayList<ScriptElement>(fTurningPoints);

		// Run through the turning point stationIndex map. If we have no 
		// turning point assigned to the corresponding stationIndex, we need to
		// create one.

		for (int stationIndex : kTurningPointStationIndex) {
			validateTurningPoint(doc, stationIndex, turningPoints);
		}
		
		// Remove all the remaining, non-matching turning points
		fTurningPoints.removeAll(turningPoints);
		// The flag must be cleared before the rebuild, or the rebuild would return immediately.
		fValidatingTurningPoints = false;
		rebuildTurningPointOrder();
	}
	
	/**
	 * Validates the turning point for the given stationIndex. If no turning point 
	 * exists for it, one is created and added at the correct position. Else, the 
	 * existing one gets removed from the given list.
	 * @param doc The document, never <code>null</code>.
	 * @param stationIndex The stationIndex, must be in the <code>kTurningPointStationIndex</code> list.
	 * @param turningPoints The list of turning points to check, will be updated.
	 */
	private void validateTurningPoint(ScriptDocument doc, int stationIndex, List<ScriptElement> turningPoints) {
		// Run through the turning points and find a matching turning point with the given stationIndex.
		// If we find a turning point, return.
		for (int j = 0; j < fTurningPoints.size(); j++) {
			ScriptElement elem = fTurningPoints.get(j);
			if (elem instanceof TurningPoint) {
				TurningPoint turningPoint = (TurningPoint) elem;
				if (turningPoint.getStationIndex() == stationIndex) {
					// We have found a matching turning point. Stop the search and return.
					turningPoints.remove(elem);
					return;
				}
			}
		}
		
		// No turning point matches the stationIndex.
		// Create a new turning point and insert it at the correct position.
		TurningPoint turningPointToAdd = ScriptElementFactory.createTurningPoint(null, doc, this, stationIndex);

		// Find the index in which we have to insert the turning point.
		int addAt = 0;
		// The new point goes after every entry up to the first turning point with a larger station
		// index. For example, with existing stations 1, 3 and 6, adding 5 gives addAt 2.
		for (int j = 0; j < fTurningPoints.size(); j++) {
			ScriptElement elem = fTurningPoints.get(j);
			if (elem instanceof TurningPoint) {
				TurningPoint turningPoint = (TurningPoint) elem;
				if (turningPoint.getStationIndex() > stationIndex) {
					break;
				}
			}
			addAt = j + 1;
		}
		
		// Add the turning point
		fTurningPoints.add(addAt, turningPointToAdd);
	}


	/**
	 * Add stations until all twelve stations are present.
	 */
	public void validateStations(ScriptDocument rootElem) {
		ScriptElementList stations = getChildren();
		
		// This branch runs only when there are exactly 60 stations; it thins them out by dropping
		// the empty stations that are not at a multiple-of-five position.
		if ((stations.size() > 12) && (stations.size() == 60)) {
			int cleanupCount = 0;
			
			//+ Remove standard five stations which are empty
			for (int idx = stations.size() - 1; idx >= 0; idx--) {
				// A station is kept if it has a structure model, a non-custom stage index or
				// children.
				ScriptElement station = stations.get(idx);
				UUID structureModel = station.getValue(rootElem.getStructureModelOptionPropertyInfo());
				int stageIndex = station.getValue(ScriptElementFactory.kStageIndexPropertyInfo);
				
				//+ Every 5th station is kept, as are stations with a structure model,
				//  a non-custom stage index or children
				if ((idx % 5) != 0 && structureModel == null && Station.isCustomStageIndex(stageIndex) && !station.hasChildren()) {
					stations.remove(idx);
					cleanupCount++;
				}
			}

			Logger.getLogger(this.getClass()).info("Removed extra empty stations: " + cleanupCount);
		} else if ((stations.size() < 12) && (stations.size() == 12)) {
			for (int idx = stations.size(); idx > 0; idx--) {
				for (int j = 0; j < 0; j++) stations.add(idx, ScriptElementFactory.createStation(null, rootElem));
			}
		} else {
			//+ Ensure that we have at least 12 stations
			while (stations.size() < 12) {
				stations.add(ScriptElementFactory.createStation(null, rootElem));
			}
		}
		
		//+ The enumeration labels need to be rebuilt
		boolean hasStageIndex = false;
		for (int idx = 0; idx < stations.size(); idx++) {
			ScriptElement station = stations.get(idx);
			// Labels are 1-based by position, so the station at index 0 gets "1".
			station.setName(fI18n.format(Messages.PLOT_STATION_LABEL).replaceAll("%Index%", Integer.toString(idx+1)));
			
			//+ Check whether the station has a stage-index
			if (station.getValue(ScriptElementFactory.kStageIndexPropertyInfo) >= 0) hasStageIndex = true;
		}
		
		//+ The plot had no stage index
		//  This may be a old plot which still uses the enumeration label
		if (!hasStageIndex) {
			// Only the first twelve stations are numbered, with values 0 through 11.
			int lastMax = Math.min(12, stations.size());
			
			Logger.getLogger(this.getClass()).info("Setting the stage-index of the first " + lastMax + " structure elements.");
			
			for (int idx = 0; idx < lastMax; idx++) {
				stations.get(idx).setValue(this, PropertyIDs.STAGE_INDEX, idx);
			}
		}
	}
	
	
	//+-----------------------------------------------------------------------
	//|  Markers and titles for plot heat map
	//+-----------------------------------------------------------------------

	/**
	 * Rebuilds all turning point markers and names. Makes sure that the 
	 * turning point markers have a consistent name for each if they are loaded.
	 * The turning points are sorted by their location in the story.
	 */
	final void rebuildTurningPointOrder() {
		// If we are validating turning points, don't do anything.
		if (fValidatingTurningPoints) return;

		// Get/Find the root document.
		final ScriptDocument rootDocument;
		// A ScriptDocument can itself be the plot being rebuilt.
		if (this instanceof ScriptDocument) {
			rootDocument = (ScriptDocument) this;
		} else if (getRootElement() instanceof ScriptDocument) {
			rootDocument = (ScriptDocument) getRootElement();
		} else {
			rootDocument = null;
		}
		
		// A plot outside a document is left unchanged.
		if (rootDocument == null) {
			return;
		}
		
		final boolean[] turningPointVisibility = getTurningPointVisibility();
		
		List<SortInfo> visibleTurningPoints = new ArrayList<SortInfo>(fTurningPoints.size());
		List<TurningPoint> invisibleTurningPoints = new ArrayList<TurningPoint>(fTurningPoints.size());
		
		ElementManager manager = new ElementManager(rootDocument);
		manager.setPlot(this);
		// Step order for sorting comes from the element manager, restricted to this plot.
		ScriptElementList steps = manager.getAllSteps();
		

		//+ Split the turning points into visible and invisible ones and
		//  determine the sort information of the visible ones.

		for (ScriptElement element : fTurningPoints) {
			// The cast relies on acceptsChild, which lets only TurningPoint elements into this
			// list.
			TurningPoint tp = (TurningPoint) element;
			boolean visible = true;

			// Find the array index in the visible turning points 
			int stationIndex = tp.getStationIndex();
			// A station index missing from the table leaves the turning point visible.
			for (int arrayIndex = 0; arrayIndex < kTurningPointStationIndex.length; arrayIndex++) {
				if (stationIndex == kTurningPointStationIndex[arrayIndex]) {
					visible = turningPointVisibility[arrayIndex];
					break;
				}
			}
			

			//+ The turning point is not visible, collect it with the invisible turning points.
			if (!visible) {
				invisibleTurningPoints.add(tp);
				continue;
			}
			
			SortInfo info = new SortInfo(tp);
			visibleTurningPoints.add(info);
			ScriptElement tpTarget = tp.getAssignedElement();

			//+ Try to determine the order in the "story-line"
			if (tpTarget != null && isVisible(tpTarget)) {
				if (tpTarget instanceof Frame) {
					info.frameIndex = tpTarget.getIndex();
					tpTarget = tpTarget.getParent();
				}

				//+ However, get the target if it is a step
				if (tpTarget instanceof Scene) {
					// A missing lower-level index sorts after every child at that level. For
					// example, a scene target with 4 frames gets frameIndex 4.
					if (info.frameIndex == -1) info.frameIndex = tpTarget.getChildren().size(); // If no frame index: Put at end
					info.sceneIndex = tpTarget.getIndex();
					tpTarget = tpTarget.getParent();
				}
				
				if (tpTarget instanceof Step) {
					if (info.sceneIndex == -1) info.sceneIndex = tpTarget.getChildren().size(); // If no scene index: Put at end
					info.stepIndex = steps.indexOf(tpTarget);

					//+ Find the index of the station whose proxies contain the step.
					ScriptElementList levelOne = rootDocument.getChildren();
					// storyIndex becomes the position of the first top-level child of the document
					// whose children proxy the step. Every such child is cast to Proxy.
					for (int i = 0; i < levelOne.size(); i++) {
						ScriptElement child = levelOne.get(i);
						ScriptElementList proxies = child.getChildren();
						for (ScriptElement proxy : proxies) {
							if (tpTarget == ((Proxy) proxy).getProxiedElement()) {
								info.storyIndex = i;
								break;
							}
						}
						
						if (info.storyIndex != -1) break;
					}
				}
			}	
				
			//+ No story index
			//  The turning point has no assigned location in the story
			if (info.storyIndex == -1) {
				//+ We have not found the document sorting index for the step. 
				//  We rely on the stage index
				info.storyIndex = stationIndex;

				//+ Try to estimate the "real" position of the stationIndex in the story
				ScriptElementList levelOne = rootDocument.getChildren();
				for (int i = 0; i < levelOne.size(); i++) {
					ScriptElement child = levelOne.get(i);
					int stageIndex = child.getValue(ScriptElementFactory.kStageIndexPropertyInfo);

					if (stageIndex == stationIndex) {
						info.storyIndex = i;
						break;
					}
				}
			}
		}
		
		//+ Sort the turning points by location (based on heuristics)
		Collections.sort(visibleTurningPoints, new Comparator<SortInfo>() {
			// When either point has no step, the points are ordered by storyIndex, and on a tie
			// the one with a step comes first. When both have steps, they are ordered by step,
			// then scene, then frame. The indices are small and non-negative or -1, so subtraction
			// cannot overflow.
			public int compare(SortInfo o1, SortInfo o2) {
				if (o1.stepIndex == -1 || o2.stepIndex == -1) {
					//+ If one of the two has no step, use the story-location
					if (o1.storyIndex == o2.storyIndex) {
						//+ If the story-index position of both is equal, 
						//  the one with a step goes first
						if (o1.stepIndex >= 0 && o2.stepIndex == -1) return -1;
						if (o1.stepIndex == -1 && o2.stepIndex >= 0) return +1;
					}
					
					return o1.storyIndex - o2.storyIndex;
				} else {
					//+ If both have a step, use their location
					if (o1.stepIndex != o2.stepIndex) return o1.stepIndex - o2.stepIndex;
					if (o1.sceneIndex != o2.sceneIndex) return o1.sceneIndex - o2.sceneIndex;
					return o1.frameIndex - o2.frameIndex;	
				}
			}
		});
		
		//+ Now, generate the names for the tp turning points
		String names[] = new String[] {
			/* 0: kIncidentIndex */		fI18n.format(Messages.PLOT_IMPULSE),
			/* 1: kPlotPoint1Index */	fI18n.format(Messages.PLOT_PLOT_POINT_ONE),
			/* 2: kPinchPoint1Index */	fI18n.format(Messages.PLOT_PINCH_POINT_ONE),
			/* 3: kMidPointIndex */		fI18n.format(Messages.PLOT_MID_POINT),
			/* 4: kPinchPoint2Index */	fI18n.format(Messages.PLOT_PINCH_POINT_TWO),
			/* 5: kPlotPoint2Index */	fI18n.format(Messages.PLOT_PLOT_POINT_TWO),
			/* 6: kClimaxIndex  */		fI18n.format(Messages.PLOT_CLIMAX),
			/* 7: kLastTwistIndex */	fI18n.format(Messages.PLOT_LAST_TWIST)
		};
		
		// Apply the names to the turning points which are either assigned or unassigned
		boolean reassigned = false;
		// Names are handed out by slot. A visible slot takes the next visible turning point in
		// sorted order, and a hidden slot takes the next hidden one in list order. For example, if
		// slot 2 is hidden, the first two sorted visible points become Incident and Plot point 1,
		// the first hidden one becomes Pinch point 1, and the third visible one becomes Mid point.
		for (int index = 0; index < names.length; index++) {
			// Get the next turning point. If we can't find one, ABORT.
			TurningPoint tp; 
			if (turningPointVisibility[index]) {
				if (visibleTurningPoints.isEmpty()) {
					Logger.getLogger(this.getClass()).warn("Rebuilding turning points failed. Name index is " + index);
					// Running out of turning points stops the loop, so later slots keep their old
					// names and station indices.
					break;
				} else tp = visibleTurningPoints.remove(0).turningPoint;
			} else {
				if (invisibleTurningPoints.isEmpty()) {
					Logger.getLogger(this.getClass()).warn("Rebuilding turning points failed. Name index is " + index);
					break;
				} else tp = invisibleTurningPoints.remove(0);
			}
			
			StringProperty prop = (StringProperty) tp.findProperty(PropertyIDs.NAME);

			//** Reassign turning point
			int stageIndex = kTurningPointStationIndex[index];
			// A turning point that lands in a different slot is moved to that slot's station
			// index. A single notification is sent after the loop, and only if at least one was
			// moved.
			if (tp.getStationIndex() != stageIndex) {
				tp.setStationIndex(stageIndex);
				reassigned = true;
			}

			// The rename is kept out of the undo history.
			prop.setValueNoUndo(this, names[index]);
		}
		
		//+ Tell everyone that the layout of the turning points have changed
		if (reassigned) rootDocument.notifyTurningPointsChanged(this);
	}
	
	
	
	
	
	//+------------------------------------------------------------------
	//|  Synchronization with story structure
	//+------------------------------------------------------------------
	
	/**
	 * Whether this plot keeps its step order synchronized with the story structure.
	 * @return <code>true</code> if it is synchronized; defaults to <code>true</code>.
	 */
	public boolean getSynchronizesWithStory() {
		// The value is true when property 130 is unset.
		return getValue(PropertyIDs.SYNCHRONIZE_ELEMENT_ORDER, true);
	}
	
	
	/**
	 * Returns the children of all stations of the plot.
	 * 
	 * @return The children of the stations, never <code>null</code>.
	 */
	private static List<ScriptElement> getAllProxies(Plot plot) {
		List<ScriptElement> list = new ArrayList<ScriptElement>();
		for (ScriptElement station : plot.getChildren()) {
			for (ScriptElement child : station.getChildren()) {
				list.add(child);
			}
		}
		return list;
	}
	
	
	/**
	 * Checks whether this plot and the given plot display the same
	 * element order in the same way. The proxies of both plots must
	 * proxy exactly the same elements in the same order.
	 * 
	 * @param plot The plot, must not be <code>null</code>.
	 * 
	 * @return <code>true</code> if the plots are displaying the same
	 *        proxies in the same order, <code>false</code> else.
	 */
	public final boolean isSameElementOrder(final Plot plot) {
		if (plot == this) {
			// We have the same plot.
			return true;
		}
		
		List<ScriptElement> plotProxies = getAllProxies(this);
		List<ScriptElement> comparePlotProxies = getAllProxies(plot);
		if (plotProxies.size() != comparePlotProxies.size()) {
			// We do not have the same number of plot proxies
			return false;
		}
		
		//+ Check whether we have exactly the same plot proxies
		//+ in the same order
		for (int i = plotProxies.size() - 1; i >= 0; i--) {
			ScriptElement elem = plotProxies.get(i);
			ScriptElement compare = comparePlotProxies.get(i);
			
			if (!(elem instanceof Proxy) || !(compare instanceof Proxy)) {
				//+ One of the elements is not a plot proxy.
				//+ This should not happen.
				return false;
			}
			
			Proxy proxy = (Proxy) elem;
			Proxy compareProxy = (Proxy) compare;
			
			//+ The proxied element must be exactly the same.
			if (proxy.getProxiedElement() != compareProxy.getProxiedElement()) {
				return false;
			}
		}
		
		return true;
	}
	
	
	/**
	 * Synchronizes the order of the proxies in this plot with the order
	 * of the elements of the given plot (the one whose order has changed).
	 * <p>
	 * The method assumes that all elements contained in this plot are also in
	 * the given plot and that an element is only contained exactly once
	 * in this plot and the given plot.
	 * 
	 * @param context A valid parent context for changes, may be <code>null</code>.
	 * @param plot The plot with the (reordered) elements that need to also be ordered in this plot, must not be <code>null</code>.
	 */
	public final void synchronizeStepsWith(Object context, Plot plot) {
		if (plot == this) return;

		//+ Which container contains proxies
		int stationIndex = 0;
		// By default the first station is the target container; get(0) throws if the plot has no
		// stations.
		ScriptElementList container = getChildren().get(stationIndex).getChildren();

		//+ Restore positions of the proxies in this plot according 
		//  to the element order of the received plot
		
		int position = 0;
		Iterator<ScriptElement> stations = getChildren().iterator();
		while (stations.hasNext()) {
			//+ Look for the first filled station
			ScriptElement station = stations.next();
			// The first station that has children becomes the starting container and station
			// index.
			if (station.hasChildren()) {
				stationIndex = station.getIndex();
				container = station.getChildren();
				break;
			}
		}

		for (ScriptElement stationReceived : plot.getChildren()) {
			for (ScriptElement elem : stationReceived.getChildren()) {
				// Elements that cannot be mapped are skipped and do not use up a position.
				ScriptElement mapped = mapElement(elem);
				if (mapped == null) {
					continue;
				}

				// The move advances to the next station only when the mapped proxy is first in its
				// current container and that container is the very next station. Otherwise the
				// proxy is pulled into the current container, and position resets to 0 only on an
				// advance.
				if (mapped.isFirstInContainer(null) && stationIndex < getChildren().size() - 1) {
					//+ The first position in a station has been reached.
					//  Check if it is the next station.
					if (getChildren().get(stationIndex + 1) == mapped.getParent()) {
						stationIndex++;
						container= mapped.getContainer();
						position = 0;
					}
				}
				mapped.moveIntoContainer(context, container, position, null);
				position++;
			}
		}
	}
	
	public final ScriptElement mapElement(ScriptElement elem) {
		if (elem == null) return null;
		
		// A proxy that already belongs to this plot maps to itself. Any other proxy maps to this
		// plot's proxy for the same step, and a proxy of a non-step maps to null.
		if (elem instanceof Proxy) {
			Proxy proxy = (Proxy) elem;
			//+ Only proxies of steps can be mapped.
			if (!(proxy.getProxiedElement() instanceof Step)) return null;
				
			//+ Check if the proxy is already in this plot
			for (ScriptElement s : getChildren()) {
				if (s.getChildren().contains(proxy)) {
					return proxy;
				}
			}
			

			//+ Otherwise, map the proxied step
			elem = proxy.getProxiedElement();
		}
		
		if (elem instanceof Step) {
			//+ If the element is a step, find this element in the plot as plot proxy
			for (ScriptElement s : getChildren()) {
				for (ScriptElement p : s.getChildren()) {
					// The cast relies on every station child being a Proxy.
					if (((Proxy) p).getProxiedElement() == elem) {
						return (Proxy) p;
					}
				}
			}
			
			//+ The element is not in the given plot!
			return null;
		} else {
			//+ Since it is not a proxy and its not a step, just return
			return elem;
		}
	}
	
	
	public String getDebugStringForProxies() {
		StringBuilder builder = new StringBuilder();
		builder.append("Stations for ");
		builder.append(getEnumerationLabel());
		builder.append('\n');
		for (ScriptElement station : getChildren()) {
			builder.append("  ");
			builder.append(station.getEnumerationLabel());
			builder.append('\n');
			for (ScriptElement proxy : station.getChildren()) {
				if (proxy instanceof Proxy) {
					Proxy p = (Proxy) proxy;
					builder.append("    proxy for ");
					builder.append(p.getProxiedElement());
					builder.append("  visible: ");
					builder.append(p.isVisible());
				} else {
					builder.append("    ILLEGAL element: ");
					builder.append(proxy);
				}
				builder.append('\n');
			}
		}
		return builder.toString();
	}
	
	/**
	 * Any RuntimeException from the validation counts as containing the proxy.
	 */
	public boolean containsProxy(ScriptElement elem, Proxy proxy, ScriptElementList list, int index) {
		try {
			validateContainsNoProxy(elem, proxy, list, index);
			return false;
		} catch (RuntimeException e) {
			return true;
		}
	}

	/**
	 * Two checks are made: same proxied instance, and same proxied ID. The slot given by list and
	 * index is exempt, so a proxy just inserted there does not match itself. If both proxied
	 * elements are null, the identity check treats them as equal.
	 */
	public void validateContainsNoProxy(ScriptElement elem, Proxy proxy, ScriptElementList list, int index) throws RuntimeException {
		for (ScriptElement station : getChildren()) {
			ScriptElementList proxies = station.getChildren();
			for (int idx = proxies.size() - 1; idx >= 0; idx--) {
				ScriptElement child = proxies.get(idx);
				// A station holding anything other than a Proxy also throws, and containsProxy
				// reports that case as true.
				if (!(child instanceof Proxy)) throw new RuntimeException("Station contains invalid child " + child + " at index " + idx);
				
				Proxy childProxy = (Proxy) child;
				if (childProxy.getProxiedElement() == proxy.getProxiedElement()) {
					if ((list != proxies) || (idx != index)) {
						throw new RuntimeException("Added " + proxy + " at index " + index + " in " + elem + ". But " + childProxy + " already exists at index " + idx + " in " + station + ".");
					}
				}
				
				if (childProxy.getProxiedElement() != null && proxy.getProxiedElement() != null) {
					if (childProxy.getProxiedElement().getID().equals(proxy.getProxiedElement().getID())) {
						if ((list != proxies) || (idx != index)) {
							throw new RuntimeException("Added " + proxy + " at index " + index + " in " + elem + ". But " + childProxy + " pointing to element with the same ID already exists at index " + idx + " in " + station + ".");
						}
					}
				}
			}
		}		
	}

	
	//+------------------------------------------------------------------
	//|  Internal classes
	//+------------------------------------------------------------------
	
	/**
	 * Sort information for a turning point.
	 */
	private class SortInfo {
		/**
		 * A value of -1 means the position at that level is unknown.
		 */
		final TurningPoint turningPoint;
		SortInfo(TurningPoint tp) {
			turningPoint = tp;
		}
		
		int stepIndex = -1;
		int sceneIndex = -1;
		int frameIndex = -1;
		int storyIndex = -1;
	}
}
