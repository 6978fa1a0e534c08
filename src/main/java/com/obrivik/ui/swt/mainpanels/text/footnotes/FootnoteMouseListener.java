/*
 * Tracks which footnote lies under the mouse pointer and uses it to steer mouse handling on the
 * paged text control. Each move looks up the object at the pointer, records the footnote (or null)
 * and switches the cursor. A later press on a hovered footnote asks the text generator to focus
 * it. Press, release and move return false while a footnote is hovered and true otherwise.
 */
package com.obrivik.ui.swt.mainpanels.text.footnotes;

import com.obrivik.text.document.Footnote;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.pagedtext.PagedText;

import org.eclipse.swt.SWT;
import com.obrivik.ui.swt.pagedtext.VerifyMouseListener;
import org.eclipse.swt.events.MouseEvent;

public class FootnoteMouseListener implements VerifyMouseListener {

    private final TextGenerator fTextGenerator;    
    
    /**
     * Footnote found at the last move event, or null; it is only updated by verifyMouseMove, so
     * press and release go by the previous move.
     */
    private Footnote fHoveredFootnote;
    
    public FootnoteMouseListener(TextGenerator textGenerator) {
        if (textGenerator == null) {
            throw new IllegalArgumentException();
        }
        fTextGenerator = textGenerator;
    }

    @Override
    public boolean verifyMouseDown(MouseEvent e) {
        if (fHoveredFootnote == null) {
            return true;
        }
        // Only a press that arrives while a footnote is hovered focuses it, and the press then
        // returns false.
        fTextGenerator.focusTextObject(fHoveredFootnote);
        return false;
    }

    @Override
    public boolean verifyMouseUp(MouseEvent e) {
        return fHoveredFootnote == null;
    }

    @Override
    public boolean verifyMouseMove(MouseEvent e) {
        PagedText control = fTextGenerator.getControl();
        // With no live control the hover state is left as it was rather than cleared.
        if (control == null || control.isDisposed()) {
            return true;
        }

        Object objectAtPoint = control.getObjectAtPoint(e.x, e.y);
        if (objectAtPoint instanceof Footnote) {
            setHoveredFootnote((Footnote) objectAtPoint);
        }
        else {
            setHoveredFootnote(null);
        }

        return fHoveredFootnote == null;
    }
    
    private void setHoveredFootnote(Footnote footnote) {
        // Returning here skips the cursor update on each move within the same footnote, and on
        // moves between non-footnote points where both are null.
        if (fHoveredFootnote == footnote) {
            return;
        }
        
        fHoveredFootnote = footnote;
        
        PagedText control = fTextGenerator.getControl();
        if (fHoveredFootnote != null) {
            control.setCursor(control.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        }
        else {
            // A null cursor drops the arrow set while hovering.
            control.setCursor(null);
        }
    }

}
