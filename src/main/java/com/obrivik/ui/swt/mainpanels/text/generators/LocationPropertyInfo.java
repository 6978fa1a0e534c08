/*
 * Handles creating or renaming the location chosen for one frame of a script document, and keeps
 * locations that differ only by unedited properties from piling up. createOrModifyOption decides
 * between three outcomes. It can rename the frame's existing location in place, merge it with
 * another location of the same name, or hand the request to the wrapped option info. Frames are
 * found by walking the steps, their stations and then the stations' children. Frames are
 * redirected by rewriting their LOCATION reference property.
 */
package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.model.PropertyDefaultTester;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.StringProperty;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.property.RenamingDynamicOptionPropertyInfo;

import java.util.Iterator;
import java.util.UUID;

import org.eclipse.swt.widgets.Shell;

public class LocationPropertyInfo extends RenamingDynamicOptionPropertyInfo {

    /**
     * Counts the NAME property as default, so a location that was only renamed still counts as
     * having no edited properties and can be merged away.
     */
    private static final PropertyDefaultTester sLocationTester = new PropertyDefaultTester() {

        public boolean printNonDefaultProperties() {
            return true;
        }

        public boolean isPropertyDefaultValue(Property property) {
            if (property.getID() == PropertyIDs.NAME) {
                // ignore name
                return true;
            }
            return property.isDefaultValue();
        }

    };
    final TextPanel fTextPanel;
    final ScriptDocument fDocument;
    /**
     * The frame whose location this info edits; it is the one frame skipped by isUsedInOtherFrame.
     */
    final ScriptElement fFrame;

    public LocationPropertyInfo(ReferenceOptionPropertyInfo wrappedInfo,
            TextPanel textPanel, ScriptDocument document, ScriptElement frame) {
        super(wrappedInfo);
        fTextPanel = textPanel;
        fDocument = document;
        fFrame = frame;
    }

    @Override
    protected Shell getShell() {
        return fTextPanel.getShell();
    }

    @Override
    protected String getNameInUseMessage() {
        return fFrame.getI18n().format(Messages.TEXTS_LOCATION_NAME_IN_USE);
    }

    @Override
    protected ScriptElement getElement() {
        return null;
    }

    /**
     * Every ID and name is accepted here; a case-insensitive clash with an existing name makes
     * createOrModifyOption return without doing anything.
     */
    @Override
    public boolean canCreateOrModifyOption(UUID elementID, String elementName) {
        return true;
    }
    
    /**
     * Returns true at the first frame, compared by identity, that is not the given frame and whose
     * LOCATION reference equals locationID.
     */
    private boolean isUsedInOtherFrame(UUID locationID, ScriptElement frame) {
        for (Iterator<ScriptElement> stepIt = fDocument.getSteps().iterator();
                stepIt.hasNext();) {
            ScriptElement step = stepIt.next();
            for (Iterator<ScriptElement> stationIt = step.getChildren().iterator();
                    stationIt.hasNext();) {
                ScriptElement station = stationIt.next();
                for (Iterator<ScriptElement> frameIt = station.getChildren().iterator();
                        frameIt.hasNext();) {
                    ScriptElement fr = frameIt.next();
                    ReferenceProperty locProperty = (ReferenceProperty) fr.findProperty(PropertyIDs.LOCATION);
                    if (locProperty != null && locationID.equals(locProperty.getValue())) {
                        if (fr != frame) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    private void transferLocation(UUID fromLocationID, UUID toLocationID) {
        // A null on either side leaves every frame unchanged.
        if (fromLocationID == null || toLocationID == null) {
            return;
        }
        for (Iterator<ScriptElement> stepIt = fDocument.getSteps().iterator();
                stepIt.hasNext();) {
            ScriptElement step = stepIt.next();
            for (Iterator<ScriptElement> stationIt = step.getChildren().iterator();
                    stationIt.hasNext();) {
                ScriptElement station = stationIt.next();
                for (Iterator<ScriptElement> frameIt = station.getChildren().iterator();
                        frameIt.hasNext();) {
                    ScriptElement frame = frameIt.next();
                    ReferenceProperty locProperty = (ReferenceProperty) frame.findProperty(PropertyIDs.LOCATION);
                    if (locProperty != null && fromLocationID.equals(locProperty.getValue())) {
                        // Every matching frame is repointed, not only the first one found, and
                        // this object is passed as the event source.
                        locProperty.setValue(this, toLocationID);
                    }
                }
            }
        }
    }

    public void createOrModifyOption(Object eventSource, UUID locationID, String locationName) {
        // check whether the new name is in conflict with another location
        ScriptElementList locations = fDocument.getLocations();
        ScriptElement reusedLocation = null;
        boolean isUsedInOtherFrame = false;
        // A known ID means the frame's current location is being renamed; without an ID, a new
        // location is being created by name.
        if (locationID != null) {
            reusedLocation = locations.find(locationID);
            if (reusedLocation != null) {
                // check whether the location is already used in another frame
                isUsedInOtherFrame = isUsedInOtherFrame(locationID, fFrame);
            }
        } else if (locationName != null && locationName.length() > 0) {
            String locationNameUpperCase = locationName.toUpperCase();
            for (ScriptElement location : locations) {
                if (locationNameUpperCase.equals(location.getName().toUpperCase())) {
                    return; // conflict
                }
            }
        }
        // A merge is only tried for a location that no other frame uses, so renaming it cannot
        // change what other frames point at.
        if (reusedLocation != null && !isUsedInOtherFrame) {
            // check whether there are other locations with the same name that can
            // be reused
            int locCount = locations.size();
            for (int i = 0; i < locCount; i++) {
                ScriptElement location = locations.get(i);
                if (location == reusedLocation) {
                    continue;
                }
                String name = location.getName();
                // This name match is case-sensitive, unlike the conflict check for new names
                // above.
                if (name != null && name.equals(locationName)) {
                    // we found a location that can be reused
                    if (!reusedLocation.containsEditedProperties(sLocationTester)) {
                        // the renamed location has no edited properties:
                        // transfer its usages to the other location and delete it
                        transferLocation(locationID, location.getID());
                        ElementManager.delete(this, reusedLocation, fDocument, null, false);
                        return;
                    } else if (!location.containsEditedProperties(sLocationTester)) {
                        // the other location has no edited properties:
                        // transfer its usages to the renamed location and delete it
                        transferLocation(location.getID(), locationID);
                        ElementManager.delete(this, location, fDocument, null, false);
                        // Deleting shifts the list. With [A, B, C] and B deleted at i = 1, get(1)
                        // is now C, so i drops to 0 and the loop's i++ visits C next.
                        locCount = locations.size();
                        if (i >= locCount || locations.get(i) != location) {
                            i--;
                        }
                    }
                }
            } 
        }
        // A location that is shared, or an ID not found in the document, goes to the wrapped info;
        // otherwise the existing location is renamed in place.
        if (isUsedInOtherFrame || (reusedLocation == null)) {
            fWrappedInfo.createOrModifyOption(eventSource, locationID, locationName);
        } else {
            StringProperty nameProperty = (StringProperty) reusedLocation.findProperty(PropertyIDs.NAME);
            if (nameProperty == null) {
                return;
            }
            // The final true argument is passed through to StringProperty.setValue along with the
            // event source.
            nameProperty.setValue(eventSource, locationName, true);
        }
    }

}
