/*
 * Single callback that receives an SWT VerifyEvent for key verification.
 */
package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.internal.SWTEventListener;

public interface VerifyKeyListener extends SWTEventListener {

	void verifyKey(VerifyEvent event);

}
