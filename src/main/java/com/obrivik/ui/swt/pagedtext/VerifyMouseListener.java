/*
 * Declares callbacks that take an SWT mouse down, up or move event and each return a boolean.
 */
package com.obrivik.ui.swt.pagedtext;

import org.eclipse.swt.events.MouseEvent;

public interface VerifyMouseListener{
    boolean verifyMouseDown(MouseEvent event);
    boolean verifyMouseUp(MouseEvent event);
    boolean verifyMouseMove(MouseEvent event);
}
