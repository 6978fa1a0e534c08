package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

import java.util.Collection;
import java.util.UUID;

/**
 * <p>Interface for all aspects of a document used by the application/library business logic (as opposed to just the display logic).</p>
 * 
 */
public interface ObriVikDocument {
	/**
	 * <p>Sets the unique document ID, which should typically only be called when a proxy to an original document is created.</p>
	 * 
	 * @param id		1						The document ID.
	 */
	public void setID(UUID id);

	/**
	 * <p>Returns the type of the document.</p>
	 * 
	 * @return			1						The document type.
	 */
	public DocumentType getType();

	/**
	 * <p>Cleans up duplicate IDs in all the children of the given document which should not be duplicated (e.g. step, scene and frame elements).</p>
	 */
	void cleanupIDsIfNecessary();
	
	/**
	 * <p>Must be called at the end of a full document setup, which is when for example a new document is created or an existing one is loaded.</p>
	 */
	void setupFinished();
	
	/**
	 * <p>Sets the information about where the file document was read/written from/to (or <CODE>null</CODE> if unknown).</p>
	 * 
	 * @param fileInfo	1						additional information about the location where the file is saved, or <CODE>null</CODE> if the document is new (untitled and hasn't been saved yet). Optional, default is <CODE>null</CODE>.
	 */
	public void setSavedFileInfo(SavedFileInfo fileInfo);
	
	/**
	 * <p>Returns the information about where the file document was read/written from/to, or <CODE>null</CODE> if unknown (e.g. the document is new and hasn't been saved yet).</p>
	 * 
	 * @return			1						the additional information about the location where the file is saved, or <CODE>null</CODE> if the document is new (untitled and hasn't been saved yet).
	 */
	public SavedFileInfo getSavedFileInfo();

	/**
	 * <p>Returns the document path/URI.</p>
	 * 
	 * @return			1						the path or URI of the document, which can only be empty if it hasn't been saved yet.
	 */
	public String getFilePath();

	/**
	 * <p>Returns the name (i.e. short version of the path) of this document.</p>
	 *
	 * @return			1						the short name of the file used to load/save this document.
	 */
	public String getName();

	/**
	 * <p>Sets whether this document was saved or not.</p>
	 * 
	 * @param saved		1						<CODE>true</CODE> if this document was saved, <CODE>false</CODE> otherwise.
	 */
	public void setSaved(boolean saved);

	/**
	 * <p>Returns whether this document was saved or not.</p>
	 * 
	 * @return			1						<CODE>true</CODE> if this document was saved, <CODE>false</CODE> otherwise.
	 */
	public boolean isSaved();

	/**
	 * <p>Clones this document into a new document and returns the new document.</p>
	 * 
	 * @return			1						the new document.
	 */
	public ObriVikDocument clone();

	// *** PROPERTIES ***
	
	/**
	 * <p>Adds the given property listener to the list of listeners for all properties of this document (or the given property only).</p>
	 * 
	 * @param property	1						a registered property for which we want to listen to changes, or -1 to receive all change notifications.
	 * @param listener	1						the new listener to register to this event.
	 */
	public void addPropertyListener(int property, PropertyListener listener);
	
	/**
	 * <p>Removes the given property listener from the list of listeners for all these properties.</p>
	 * 
	 * @param listener	1						the listener to remove to this event.
	 */
	public void removePropertyListener(PropertyListener listener);
	
	// *** CHILDREN ***
	
	/**
	 * <p>Returns the object which contains the localized strings used by this document, if any. This typically is the top-level (non-immutable) object owning all the linked documents (and which is itself owned by the application model/controller).</p>
	 * 
	 * @return			1						This document's I18n instance.
	 */
	I18n getI18n();
	
	/**
	 * <p>Returns the root element of this document.</p>
	 * 
	 * @return			1						The root element of this document.
	 */
	ScriptElement getRootElement();
	
	/**
	 * <p>Returns the default text settings and styles for this document, which are used by document items which either didn't get explicit formatting/styling information or which didn't get the information for all formattings.</p>
	 * 
	 * @return			1						The default text settings for this document.
	 */
	public TextSettings getDefaultTextSettings();
	
	/**
	 * <p>Returns all global character styles defined in this document.</p>
	 * 
	 * @return			1						The global character styles of this document.
	 */
	public Collection<CharacterStyle> getGlobalCharacterStyles();
	
	/**
	 * <p>Returns all global paragraph styles defined in this document.</p>
	 * 
	 * @return			1						The global paragraph styles of this document.
	 */
	public Collection<ParagraphStyle> getGlobalParagraphStyles();
	
	/**
	 * <p>Returns one of the top-level children of the document.</p>
	 * 
	 * @param childType	1						The child type for which we want the list of children.
	 * @return			1						The list of children of the given type.
	 */
	public ScriptElementList getChildren(String childType);
	
	/**
	 * <p>Finds the element with the given ID.</p>
	 * 
	 * @param id		1						The ID of the element to find.
	 * @return			1						The element with the given ID.
	 */
	public ScriptElement findElement(UUID id);
	
	// *** IMAGES ***
	
	/**
	 * <p>Returns the image data elements which are used in this document (but not necessarily all linked documents or even its children). Note that this list is changed when changing the elements of this document, so use with care.</p>
	 * 
	 * @return			1						The list of image data elements used in this document and linked documents.
	 */
	public ScriptElementList getImageDataElements();
	
	/**
	 * <p>Returns the image referenced by the given name, if the name is used in this document. The image is searched in the list of {@link #getImageDataElements()}.</p>
	 * <p>Note that when this is called, the application model must not be locked.</p>
	 * 
	 * @param imageName	1						The name of the image to lookup.
	 * @return			0..1					The corresponding image data element if there is such an image, and its file is accessible, <CODE>null</CODE> otherwise.
	 */
	 public ImageDataElement getImageData(String imageName);
}
