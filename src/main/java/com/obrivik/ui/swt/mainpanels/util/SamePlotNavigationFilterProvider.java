package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.edit.ScriptElementFilter;
import com.obrivik.edit.ScriptElementFilterProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.property.ReferenceListProperty;
import com.obrivik.model.property.ReferenceListProperty.Reference;
import com.obrivik.ui.swt.Messages;

import java.util.HashSet;
import java.util.UUID;

/**
 * Accept a scene, step or frame in the document tree viewer that have at least one plot as reference
 * in common with the given <code>ScriptElement</code> currently selected in the document tree viewer
 * that should be used for navigation. <code>ScriptElements</code> that are no scenes, steps or frames
 * are not accepted. 
 */
public class SamePlotNavigationFilterProvider implements ScriptElementFilterProvider {

    /** reflecting the wanted behavior of label creation if true script element enumeration set is returned
     * otherwise the label of this filter is returned. */
    private final boolean fUseEnumerationLabel;
    
    /** The unique id of the document holding the current selected <code>ScriptElement</code>, needed
     * to prevent the filtering of "itself" */
    private final UUID fDocumentID;
    
    /** The id as <code>UUIDs</code> of all plots referenced by the current selected script element. */
    private final HashSet<UUID> fAcceptedPlots;
    
    /**
     * Constructs a filter for the document tree viewer.
     * 
     * @param useEnumerationLabel if true uses the enumeration as label otherwise the label of this filter
     * @param documentID the unique id of the document holding the current selected script element
     */
    public SamePlotNavigationFilterProvider(final boolean useEnumerationLabel, final UUID documentID) {
        this.fUseEnumerationLabel = useEnumerationLabel;
        this.fDocumentID = documentID;
        this.fAcceptedPlots = new HashSet<UUID>();
    }
    
    /** Puts all plots reference by the current script element in the plot collection. */
    private void createAcceptedOptions(final ReferenceListProperty rfl) {
        // All filters from this provider read this one set. Creating a new filter also changes
        // what earlier filters accept.
        this.fAcceptedPlots.clear();
        
        for(final Reference ref : rfl.getValue()) {
            //prevent filtering of itself
            if (ref.getValue().equals(this.fDocumentID))
                continue;
            
            this.fAcceptedPlots.add(ref.getValue());
        }
    }
    
    /** Returns flag indicating whether or not the given set of plots shares at least one plot with the
     * just referenced plots. */
    private boolean isAccepted(final ReferenceListProperty rfl) {
        // An empty reference list, or one holding only the document id, is never accepted.
        for(final Reference ref : rfl.getValue()) {
            //prevent filtering of itself
            if (ref.getValue().equals(this.fDocumentID))
                continue;
            
            if (this.fAcceptedPlots.contains(ref.getValue()))
                return true;
        }
        
        return false;
    }
    
    @Override
	public ScriptElementFilter createFilterForElement(final ScriptElement current) {
        ScriptElementFilter ret = null;
        
        //only for frames, steps and scenes - not for books, subfolder or plots
        if (current instanceof Step || current instanceof Scene) {
            // Property 11 is the same id that getFilteredPropertyID returns for these classes.
            createAcceptedOptions((ReferenceListProperty) current.findProperty(PropertyIDs.PLOT));
            
            ret = new ScriptElementFilter() {
                @Override
                public String getLabel(final ScriptElement element) {
                    if (fUseEnumerationLabel)
                        return element.getEnumerationLabel();
                    
                    return getPropertyLabel(element.getI18n());
                }
                
                @Override
                public boolean acceptsElement(final ScriptElement parent, final ScriptElement child) {
                    // Steps and scenes are compared by their own references.
                    final ReferenceListProperty rfl = (ReferenceListProperty) child.findProperty(PropertyIDs.PLOT);
                    
                    return isAccepted(rfl);
                }
            };
        }
        //frames use the plot references of their parent
        else if (current instanceof Frame && current.getParent() != null) {
            final Frame curFrame = (Frame) current;
            
            createAcceptedOptions((ReferenceListProperty) curFrame.getParent().findProperty(PropertyIDs.PLOT));
            
            ret = new ScriptElementFilter() {
                @Override
                public String getLabel(final ScriptElement element) {
                    if (fUseEnumerationLabel)
                        return element.getEnumerationLabel();
                    
                    return getPropertyLabel(element.getI18n());
                }

                @Override
                public boolean acceptsElement(final ScriptElement parent, final ScriptElement child) {
                    //compare the plot references of the parents
                    final ReferenceListProperty rfl = (ReferenceListProperty) child.getParent().findProperty(PropertyIDs.PLOT);
                    
                    return isAccepted(rfl);
                }
            };
        }
        
        return ret;
    }

    @Override
	public int getFilteredPropertyID(final Class<? extends ScriptElement> elementClass) {
        // Classes are compared exactly, so subclasses of Step, Scene or Frame get -1.
        if (elementClass == Step.class || elementClass == Scene.class)
            return 11;
        else if (elementClass == Frame.class)
            return 11;
        else 
            return -1;
    }
    
    /** Returns the right label for this filter */
    private static String getPropertyLabel(final I18n i18n) {
        return i18n.format(Messages.SAME_PLOT_NAVIGATION_FILTER_PROVIDER_LABEL);
    }
}
