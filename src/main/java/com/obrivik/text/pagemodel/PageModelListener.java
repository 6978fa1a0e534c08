package com.obrivik.text.pagemodel;

/**
 * Observes a page model for changes.
 */
public interface PageModelListener {
	
	/**
	 * Notifies the listener about a change in the page model.
	 * @param event describes the change in the page model 
	 */
	public abstract void pageModelChanged(PageModelEvent event);

}
