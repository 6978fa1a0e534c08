/*
 * Builds a small search box from a tool bar, a magnifier button and a text field, where the button
 * and the field replace each other on screen. Named search contexts are cached in a map, and each
 * keeps its own hint message, tooltip, visibility rule and typed text; switching context restores
 * that text into the field and notifies the listener at once. Typing updates the current context
 * and restarts a 250 ms timer, so the listener hears only the terms present once typing pauses.
 * The constructor ends with setDefaultSearchContext, which must run before any text change because
 * the modify listener reads the current context.
 */
package com.obrivik.ui.swt;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.util.CustomButton;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.HashMap;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A view that shows a small search field. Call setSearchContext() to either activate
 * the default search mode or to switch to a named search context.
 */
public class SearchFieldView extends Composite {

    private final I18n fI18n;
    private final CustomButton fSearchIconButton;
    private final Text fSearchText;
    private final ToolBarManager fToolBarManager;
    /**
     * Contexts keyed by name; an entry is created on first use and never replaced, so later calls
     * with the same name keep its first message, tooltip and visibility.
     */
    private final HashMap<String, SearchContext> fSearchContexts;
    private SearchContext fCurrentSearchContext;

    /**
     * Identifier for the DEFAULT search.
     * This search mode is shown on startup time and can be reset by setDefaultSearchContext().
     */
    public static final String DEFAULT = "default"; //$NON-NLS-1$

    /**
     * A <code>SearchTermsListener</code> gets notified when the search terms change.
     */
    public interface SearchTermsListener {
        /**
         * Is called whenever the search terms change.
         * @param searchTerms the current search terms
         * @param context search context identifier that can be used to identify
         *                the filter that has been set by the user.
         */
        public void searchTermsChanged(String searchTerms, String context);
    }

    private final SearchTermsListener fSearchTermsListener;
    
    /**
     * Construct a <code>SearchFieldView</code>.
     * @param parent parent composite
     * @param style the style of widget to construct
     * @param i18n I18n instance
     * @param searchTermsListener gets notified with new search terms
     */
    public SearchFieldView(Composite parent, int style, I18n i18n,
                           SearchTermsListener searchTermsListener) {
        super(parent, style);
        fI18n = i18n;
        fSearchContexts = new HashMap<String, SearchContext>();
        fSearchTermsListener = searchTermsListener;

        GridLayout layout = new GridLayout(2, false);
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        setLayout(layout);

        ToolBar toolBar = new ToolBar(this, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
        fToolBarManager = new ToolBarManager(toolBar);
        toolBar.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, false, true));

        fSearchIconButton = new CustomButton(this, style) {

            @Override
            protected void paint(GC gc, Rectangle clientRect, Event event, int outcome) {
                // Antialiasing is requested only when the GC accepted advanced mode.
                gc.setAdvanced(true);
                if (gc.getAdvanced()) {
                    gc.setAntialias(SWT.ON);
                }
                int lineWidth = WidgetFactory.getScaledSize(2);
                gc.setLineWidth(lineWidth);
                gc.setForeground(gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
                
                // Draw magnifier
                Point circleSize = new Point(clientRect.width * 2 / 3,
                                             clientRect.height * 2 / 3);
                // The circle takes two thirds of the client area and is shifted by half the stroke
                // so its outline stays inside; for an 18 by 18 area the circle is 12 by 12, and
                // the handle runs from (12, 12) to (18, 18) relative to the area's corner.
                int offset = lineWidth / 2;
                gc.drawOval(clientRect.x + offset, clientRect.y + offset,
                            circleSize.x, circleSize.y);
                gc.drawLine(clientRect.x + circleSize.x, clientRect.y + circleSize.y,
                            clientRect.x + clientRect.width, clientRect.y + clientRect.height);
            }
            
            @Override
            public Point computeSize(int wHint, int hHint) {
                // The button is always square at the scaled size of 18, whatever the hints; the
                // constructor copies this size into the grid data's width and height hints.
                int size = WidgetFactory.getScaledSize(18);
                return new Point(size, size);
            }
            
        };
        fSearchIconButton.setToolTipText(fI18n.format(Messages.GENERAL_QUICK_SEARCH));
        GridData iconButtonLayoutData = new GridData(GridData.END, GridData.CENTER, false, false);
        Point iconButtonPreferredSize = fSearchIconButton.computeSize(SWT.DEFAULT, SWT.DEFAULT);
        iconButtonLayoutData.widthHint = iconButtonPreferredSize.x;
        iconButtonLayoutData.heightHint = iconButtonPreferredSize.y;
        fSearchIconButton.setLayoutData(iconButtonLayoutData);

        fSearchText = new Text(this, SWT.SEARCH | SWT.ICON_CANCEL | SWT.BORDER);
        fSearchText.setFont(WidgetFactory.getSystemSmallFont());
        GridData textLayoutData = new GridData(GridData.FILL, GridData.CENTER, false, true);
        textLayoutData.widthHint = WidgetFactory.getScaledSize(110);
        fSearchText.setLayoutData(textLayoutData);
        // The field starts hidden; this call reads no search context, so it works before one is
        // set.
        setSearchTextVisible(false);

        fSearchIconButton.addSelectionListener(new SelectionAdapter() {

            @Override
            public void widgetSelected(SelectionEvent event) {
                // Clicking the magnifier swaps it for the text field and moves focus there, so the
                // focus listener can later hide the field again.
                setSearchTextVisible(true);
                fSearchText.setFocus();
            }
            
        });
        
        fSearchText.addKeyListener(new KeyAdapter() {
        
            @Override
            public void keyPressed(KeyEvent event) {
                if (event.keyCode == SWT.ESC) {
                    // Clearing the text fires the modify listener, so Escape also starts a search
                    // with empty terms.
                    fSearchText.setText("");
                }
            }
            
        });

        fSearchText.addModifyListener(new ModifyListener() {

            public void modifyText(ModifyEvent event) {
                // setSearchText on the current context does not notify by itself, because
                // setToContext returns early for the same context; notification comes only from
                // the timer.
                fCurrentSearchContext.setSearchText(fSearchText.getText());
                if (fSearchTimer != null) {
                    // Each keystroke cancels the pending timer and starts a new one: typing "a"
                    // then "b" within 250 ms leaves the first timer canceled, and only the second
                    // reports "ab".
                    fSearchTimer.cancel();
                }
                fSearchTimer = new StartSearchTimer();
                getDisplay().timerExec(250, fSearchTimer);
            }
            
        });

        // The search text may disappear again when the focus moves to a different field
        fSearchText.addFocusListener(new FocusAdapter() {
        
            @Override
            public void focusLost(FocusEvent event) {
                if (fSearchText.isDisposed()) {
                    return;
                }
                // On focus loss the field hides unless the context keeps it visible or it holds
                // non-blank text.
                updateSearchTextVisibility();
            }
            
        });
        
        this.addDisposeListener(new DisposeListener() {
        
            public void widgetDisposed(DisposeEvent event) {
                // The tool bar manager is a JFace manager rather than a widget, so it is disposed
                // explicitly together with this composite.
                fToolBarManager.dispose();
            }
            
        });
        
        setDefaultSearchContext();
    }      

    private StartSearchTimer fSearchTimer;

    public final void setDefaultSearchContext() {
        setSearchContext(DEFAULT, false);
    }

    public final void setSearchContext(String context, boolean visibleTextField) {
        setSearchContext(context, fI18n.format(Messages.GENERAL_QUICK_SEARCH),
                         null, visibleTextField);
    }

    public final void setSearchContext(String context, String initialTextField,
                                       String iconTooltip, boolean visibleTextField) {
        SearchContext searchContext = fSearchContexts.get(context);
        if (searchContext == null) {
            searchContext = new SearchContext(context, initialTextField, iconTooltip,
                                              visibleTextField);
            fSearchContexts.put(context, searchContext);
        }
        setToContext(searchContext);
    }

    /**
     * Returns the search terms entered by the user in the current search context.
     * @return search terms; empty if there is no current search context
     */
    public final String getSearchTerms() {
        // Null only before the constructor's setDefaultSearchContext call has run.
        if (fCurrentSearchContext == null) {
            return ""; //$NON-NLS-1$
        }
        return fCurrentSearchContext.fSearchString;
    }

    
    public final ToolBarManager getToolBarManager() {
        return fToolBarManager;
    }

    private class SearchContext {

        private final String fName;
        private final String fMessage;
        private final String fToolTip;
        private final boolean fVisibleSearchText;
        private String fSearchString;

        private SearchContext(String name, String message, String toolTip, boolean visibleSearchText) {
            fName = name;
            fMessage = message;
            fToolTip = toolTip;
            fVisibleSearchText = visibleSearchText;
            fSearchString = ""; //$NON-NLS-1$
        }

        public final void setSearchText(String searchText) {
            if (searchText == null) {
                throw new IllegalArgumentException();
            }
            if (fSearchString.equals(searchText)) {
                return;
            }

            fSearchString = searchText;
            setToContext(this);
        }
    }

    private class StartSearchTimer implements Runnable {

        private boolean fCanceled;

        public void run() {
            // Only the latest timer clears the field, so a stale timer finishing late cannot drop
            // the reference to a newer pending one.
            if (fSearchTimer == this) {
                fSearchTimer = null;
            }

            // A canceled timer still runs when its delay expires, but returns here without
            // notifying.
            if (isDisposed() || fCanceled) {
                return;
            }

            notifySearchTermsListener();
        }

        public void cancel() {
            fCanceled = true;
        }
    }

    private void setToContext(SearchContext newContext) {
        // Re-selecting the current context does nothing and makes no listener call.
        if (fCurrentSearchContext == newContext) {
            return;
        }

        fCurrentSearchContext = newContext;
        
        if (!fSearchText.isDisposed()) {
            // setText is skipped when the field already shows the stored string; when it does run,
            // it fires the modify listener, which finds the new context's text unchanged but still
            // schedules a delayed notification.
            if (!fCurrentSearchContext.fSearchString.equals(fSearchText.getText())) {
                fSearchText.setText(fCurrentSearchContext.fSearchString);
            }
            fSearchText.setMessage(fCurrentSearchContext.fMessage);
            ToolTipUtils.setOptionalToolTip(fCurrentSearchContext.fToolTip, fSearchText);
            updateSearchTextVisibility();
        }
        
        // The listener hears about a context switch immediately, with the new context's stored
        // terms and name.
        notifySearchTermsListener();
    }

    private void updateSearchTextVisibility() {
        // For example, a context created with visibleTextField false hides the field when it holds
        // only spaces, but shows it once it holds "x".
        setSearchTextVisible(fCurrentSearchContext.fVisibleSearchText
            || (fSearchText.getText().trim().length() > 0));
    }

    private void setSearchTextVisible(boolean visible) {
        if (fSearchText.getVisible() == visible) {
            return;
        }
        // The text field and the magnifier always take opposite visibility; the parent then
        // re-lays out this composite so the change takes effect.
        WidgetFactory.setControlVisible(fSearchText, visible, visible);
        WidgetFactory.setControlVisible(fSearchIconButton, !visible, !visible);
        getParent().layout(new Control[] {this});
    }

    final void notifySearchTermsListener() {
        // A null listener given to the constructor turns notifications off.
        if (fSearchTermsListener != null) {
            fSearchTermsListener.searchTermsChanged(
                fCurrentSearchContext.fSearchString, fCurrentSearchContext.fName);
        }
    }

}
