package com.obrivik.ui.swt.custom;

import org.eclipse.swt.internal.SWTEventListener;

/**
 * This interface receives requests to open a link.
 * @see OpenLinkEvent
 *
 * <p>The following example shows how to set an OpenLinkListener on a styled text.
 * </p>
 * 
 * <pre>
 * styledText.addOpenLinkListener(new OpenLinkListener() {
 *   public void openLink(OpenLinkEvent e) {
 *   }
 * });
 * </pre>
 */
@SuppressWarnings("restriction")
public interface OpenLinkListener extends SWTEventListener 
{
	
	/**
	 * Open a document to view it for a URL which is defined in StyledText, 
	 * through an appropriate method 
	 * （using file system API to open the document directly in the case of document URL, 
	 * or opening a web browser and navigating it to the URL in the case of HTTP link）
	 *
	 * @param event the event with the link information
	 */
	public void openLink(OpenLinkEvent event);
	
}
