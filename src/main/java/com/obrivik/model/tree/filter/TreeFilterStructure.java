/*
 * Rewrites the top level of a NodeElementTree before the inherited filtering runs. Each Station
 * kept becomes a StationProxy with a generated label, and every other Station is removed. The
 * constructor fixes one of two modes. With replacement indices, it keeps standard stations whose
 * stage index is listed and caches one proxy per slot across calls. Without them, it keeps
 * stations with a custom stage index and rebuilds their proxies on every filterTree call. detach
 * releases the proxies of either mode.
 */
package com.obrivik.model.tree.filter;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.Station;
import com.obrivik.model.StationProxy;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.tree.NodeElementTree;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The TreeFilterStructure is used as the first filter to clean the tree: stations that are
 * not accepted are removed, accepted ones are replaced by StationProxy elements.
 */
public class TreeFilterStructure extends TreeFilter
{
    private static final Logger sLogger = Logger.getLogger(TreeFilterStructure.class);
	private final ScriptDocument fDocument;
    private final String fElementLabel;
    /**
     * Stage indices of the standard stations to keep, in slot order; null selects user mode.
     */
    private final int[] fReplacementIndices;

    /**
     * Outline property ID for each slot's proxy, parallel to fReplacementIndices.
     */
    private final int[] fReplacementOutlinePropertyIDs;
    /**
     * Cached proxy per slot, filled by replaceStation; null in user mode.
     */
    private final StationProxy[] fStationProxies;
    /**
     * Proxies built for custom stations in the latest filterTree call; null in standard mode.
     */
    private final List<StationProxy> fUserStationProxies;

    public TreeFilterStructure(ScriptDocument document) {
        this(document, null, null, null);
    }
    
	public TreeFilterStructure(ScriptDocument document, String elementLabel, int[] replacementIndices, int[] replacementOutlinePropertyIDs) 
	{
        // Standard mode needs both arrays; if either is null the filter works in user mode.
        if ((replacementIndices != null) && (replacementOutlinePropertyIDs != null)) {
            if (replacementOutlinePropertyIDs.length != replacementIndices.length) {
                throw new RuntimeException("Length of arrays does not match.");
            }
            fReplacementIndices = replacementIndices;
            fReplacementOutlinePropertyIDs = replacementOutlinePropertyIDs;
            fStationProxies = new StationProxy[fReplacementIndices.length];
            fUserStationProxies = null;
        } else {
        	fReplacementIndices = null; // we use this array to check if pre-defined stations need to be mapped
            fReplacementOutlinePropertyIDs = null;
            fStationProxies = null;
            fUserStationProxies = new ArrayList<StationProxy>();
        }
        fDocument = document;
		fElementLabel = elementLabel;
	}

	@Override
	public void detach() 
	{
		clearStandardStations();
		clearUserStations();
		super.detach();
	}

	private void clearStandardStations() {
		if (fStationProxies == null) {
			return;
		}
		// Slots are detached and cleared, so the next replaceStation builds new proxies.
		for (int i = 0; i < fStationProxies.length; i++) {
            if (fStationProxies[i] == null) {
                continue;
            }
			fStationProxies[i].detach();
			fStationProxies[i] = null;
		}
	}
	
	private void clearUserStations() {
		if (fUserStationProxies == null) {
			return;
		}
		for (StationProxy proxy : fUserStationProxies) {
			proxy.detach();
		}
		fUserStationProxies.clear();
	}
	
	/**
	 * Cleans up the NodeElementTree by removing stations that are not accepted and
	 * replacing the accepted ones with StationProxy elements.
	 * 
	 * @param tree - the currently used NodeElementTree
	 */
	@Override
	public void filterTree(NodeElementTree tree)
	{
		// User proxies from the previous pass are detached first, because each pass creates new
		// ones.
		clearUserStations();
		ScriptElement root = tree.getRootElement();
		ScriptElement[] descs = tree.getChildren(root);
		int stageIndex = 0;
		int userStageIndex = 0;
		String structLabel = fElementLabel;
		UUID structModelId = null;
		boolean addNumberToLabel = true;
		
		// Without an explicit label, the name comes from the selected structure model if it is
		// found, or from the document itself when no model is selected; a model numbering value of
		// 0 means labels get a number.
		if (structLabel == null) {
			structModelId = fDocument.getValue(fDocument.getStructureModelOptionPropertyInfo());
			sLogger.trace("Using custom structure model with ID " + structModelId);
			if (structModelId != null) {
				ScriptElement structMod = fDocument.getStructureModels().find(structModelId);
				if (structMod != null) {
					structLabel = structMod.getValue(ScriptElementFactory.kStructureCustomNamePropertyInfo);
					addNumberToLabel = structMod.getValue(ScriptElementFactory.kStructureCustomNumberingPropertyInfo) == 0;
					sLogger.trace("Found StructureModel '" + structMod.getName() + "'");
				}
			} else {
				structLabel = fDocument.getValue(ScriptElementFactory.kStructureCustomNamePropertyInfo);
			}
			// A null or blank label becomes the empty string, which createElementLabel still
			// numbers.
			if (structLabel == null || structLabel.trim().length() == 0) {
				structLabel = ""; // fall back to default label
			}
		}
		
		sLogger.trace("Filtering " + descs.length + " Station root elements");
        for (int i = 0; i < descs.length; i++) {
			ScriptElement desc = descs[i];
			// Non-station elements are skipped and stay in the tree.
			if (!(desc instanceof Station)) {
				sLogger.trace("  element at [" + i + "] is not a Station (" + desc + ")");
				continue;
			}
			boolean trackStation = false;
			int stageIdx = desc.getValue(ScriptElementFactory.kStageIndexPropertyInfo);
			if (Station.isCustomStageIndex(stageIdx)) {
				sLogger.trace("  element at [" + i + "] has custom stage index");
				if (fUserStationProxies != null) { // user defined stations
					boolean acceptStation = true;
					// With a model selected, a station is rejected only if it names a different
					// model; stations without a model ID are kept.
					if (structModelId != null) {
						UUID stationModelId = desc.getValue(fDocument.getStructureModelOptionPropertyInfo());
						acceptStation = stationModelId == null || structModelId.equals(stationModelId);
						if (!acceptStation) {
							sLogger.trace("  rejected due to wrong StructureModel id (" + stationModelId + ")");
						}
					}
					if (acceptStation) {
						StationProxy proxy = ScriptElementFactory.createStationProxy(null, fDocument, desc, 
								createElementLabel(structLabel, userStageIndex, addNumberToLabel), 
								9);
						fUserStationProxies.add(proxy);
						tree.replaceElement(desc, proxy);
						trackStation = true;
					}
				}
			} else if (fStationProxies != null) { // standard stations
				for(int index : fReplacementIndices) {
					if (stageIdx == index) {
						// The slot is picked by how many standard stations were replaced earlier
						// in this pass, not by which listed index matched; the first matching
						// station always uses slot 0.
						ScriptElement replElem = replaceStation(desc, structLabel, stageIndex, userStageIndex);
						tree.replaceElement(desc, replElem);
						stageIndex++; // proxy index
						trackStation = true;
						break;
					}
				}	
			}
			// Removed are custom stations in standard mode, standard stations in user mode,
			// rejected stations and unlisted stage indices. Kept stations advance userStageIndex,
			// which numbers the labels in both modes.
			if (!trackStation) {
				tree.removeElement(desc);
			} else {
				userStageIndex++;
			}
        }
	    super.filterTree(tree);
	}

	private ScriptElement replaceStation(ScriptElement station, String structLabel, int stageIndex, int eltIndex) {
		// A cached proxy that still wraps the same station is reused as is, keeping its label and
		// count; otherwise it is detached and rebuilt.
		if (fStationProxies[stageIndex] == null
				|| fStationProxies[stageIndex].getProxiedElement() != station) {
			if (fStationProxies[stageIndex] != null) {
				fStationProxies[stageIndex].detach();
			}
			// Standard proxies are always numbered, whatever the model's numbering setting.
			fStationProxies[stageIndex] = ScriptElementFactory.createStationProxy(null, fDocument, station, 
					createElementLabel(structLabel, eltIndex, true), fReplacementOutlinePropertyIDs[stageIndex]);
			int eltCount;
			// The count is the gap to the next listed index, or for the last slot the rest of the
			// container (12 without one): with indices {0, 4, 8} and 12 elements, every slot gets
			// 4.
			if (stageIndex < fReplacementIndices.length-1) {
				eltCount = fReplacementIndices[stageIndex+1] - fReplacementIndices[stageIndex];
			} else {
				eltCount = station.getContainer() == null ? 12 : station.getContainer().size();
				eltCount -= fReplacementIndices[stageIndex];
			}
			((IntegerProperty)fStationProxies[stageIndex].findProperty(PropertyIDs.STATION_COUNT)).setValue(this, eltCount, true);
		}
		return fStationProxies[stageIndex];
	}
	
	/**
	 * Appends the one-based position: label X with index 2 gives "X 3"; without a number the label
	 * is returned unchanged.
	 */
	private String createElementLabel(String structLabel, int eltIndex, boolean addNumber) {
		return addNumber ? structLabel + " " + (eltIndex+1) : structLabel;
	}
}
