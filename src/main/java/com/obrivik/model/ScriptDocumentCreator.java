package com.obrivik.model;

import com.obrivik.edit.ElementManager;
import com.obrivik.i18n.I18n;

/**
 * Used to create new ScriptDocument objects.
 */
public class ScriptDocumentCreator {

    /**
     * Create a new document, with one step, one scene, one frame and twelve
     * stations.
     * @param loc I18n
     * @return The new ScriptDocument containing one frame.
     */
    public static ScriptDocument createNewDocument( I18n loc, AsynchronousRunner jobRunner, DocumentType documentType ) {
        // Begin with creating a script document w/o any other elements.
        ScriptDocument doc = ScriptElementFactory.createScriptDocument( loc, null, jobRunner, documentType );
        // Create a new step and plot.
        Step step = ScriptElementFactory.createStep( null, doc );
        // The plot is assigned before the step is attached to the document.
        ElementManager.assignPlot( step, doc, doc );

        // Create a new scene and frame.
        Scene scene = ScriptElementFactory.createScene( null, doc, step );
        Frame frame = ScriptElementFactory.createFrame( null, doc, scene );
        
        // Add them to the script document, respectively its steps.
        scene.getChildren().add(frame);
        step.getChildren().add(scene);
        doc.getSteps().add(step);
        
        //Add 12 stations, with a proxy of the step in the first station.
        for (int i = 0; i < 12; i++) {
            Station station = ScriptElementFactory.createStation( null, doc);
            // Property 380 of each station is set to its zero-based index, 0 to 11.
            station.setValue(doc, PropertyIDs.STAGE_INDEX, i);
            doc.getChildren().add(station);
            if (i == 0) {
                // The label is null, so the Proxy shows the step's enumeration label. The remap ID
                // 9 maps property 9 on the Proxy to property 9 of the step.
                Proxy proxiedStep = new Proxy(null, doc, step, null, PropertyIDs.OUTLINE);
                station.getChildren().add(proxiedStep);
            }
        }

        return doc;
    }

    public static ScriptDocument createEmptyDocument( I18n loc, AsynchronousRunner jobRunner, DocumentType documentType ) {
        // This creates a document with no steps, stations or frames.
        return ScriptElementFactory.createScriptDocument( loc, null, jobRunner, documentType );
    }
    
}
