package com.obrivik.ui.swt.text;

/**
 * Interface for listening to text edit results.
 */
public interface TextEditListener {

	/**
	 * Called just before an edit results in the document change
	 */
	void editAboutToHappen();

	/**
	 * Called just after an edit results in the document change and the document
	 * has been updated
	 */
	void editHappened();
}
