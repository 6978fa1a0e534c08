/*
 * Keeps the script element and plot where a drag began in one shared instance, so drop handling
 * can read them back later; each getter returns null until its setter has been called.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.Plot;
import com.obrivik.model.ScriptElement;

public class DragAndDropController {

	private ScriptElement fSourceElement;
	private Plot fSourcePlot;
	
	/**
	 * Created once when the class loads, so every getInstance call returns this same object.
	 */
	private static DragAndDropController sInstance = new DragAndDropController();
	
	public final static DragAndDropController getInstance() {
		return sInstance;
		}
	
	/**
	 * Set the {@link ScriptElement} that is the source of a drag-and-drop.
	 * @param element
	 */
	public final void setSourceElement(ScriptElement element) {
		
		fSourceElement = element;
		}
	
	public final ScriptElement getSourceElement() {
		
		return fSourceElement;
		}
	
	public final void setSourcePlot(Plot plot) {
		
		fSourcePlot = plot;
		}
	
	public final Plot getSourcePlot() {
		
		return fSourcePlot;
		}
	}
