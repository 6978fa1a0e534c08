package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.Step;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.MainToolBarView;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.SearchFieldView;
import com.obrivik.ui.swt.changes.ChangesRow;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.PanelButton;
import com.obrivik.ui.swt.mainpanels.text.ancestor_text.ParentElementView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.PanelCustomButton;
import com.obrivik.ui.swt.util.SeparatorPainter;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolBarMenuManager;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.ToolBar;

public class TextPanel extends MainPanelWithFullscreenSupport implements
        ScriptElementSelectionListener, PlotSelectionListener,
        DocumentTextScope.Listener, ShellProvider {

    private final ScriptDocument fDocument;
    private final ScriptElementSelectionProvider fSelectionProvider;

    private final ArrayList<TextGenerator> fGenerators;
    private TextGenerator fCurrentGenerator;

    private final ExposeTextGenerator fExposeGenerator;
    private final TreatmentTextGenerator fTreatmentGenerator;
    private final ScriptTextGenerator fScriptGenerator;

    private final List<TextLevelTitleItem> fTitleItems;

    private Color fNonPageBackgroundColor;
    private Color fNonPageBackgroundColorFS;

    private Action fShowTitlePageAction;
    private ContributionItem fPreviousElementItem;
    private ContributionItem fNextElementItem;

    private Action fShowFindGroupAction;

    private ContributionItem fFindPreviousItem;
    private ContributionItem fFindNextItem;

    private ToolBarManager fToolBarManager;

    private FormattingActions fFormattingActions;

    private ToolBarMenuManager fZoomMenuDropDown;

    private Composite fHelpGroup;
    private StyledTextEditor fHelpTextEditor;

    private Composite fParentElementViewParent;
    private StackLayout fParentElementViewLayout;

    private ParentElementView fStepParentElementView;
    private ParentElementView fSceneParentElementView;

    private Composite fTextScrollArea;

    private AnnotationGroup fAnnotationGroup;

    private FootnoteGroup fFootnoteGroup;

    private ChangesRow fChangesRow;
    private boolean fShowChangesRowOnTop = false;

    private FindReplaceGroup fFindReplaceGroup;

    private PagedTextFocusHandler fFocusHandler;
    private boolean fFocusCheckScheduled = false;

    @Override
    public String getPanelName() {
        // An active title item's title takes precedence; the factory's name for this panel ID is
        // only the fallback.
        for (TextLevelTitleItem item : fTitleItems) {
            if (item.isActive()) {
                return item.getTitle();
            }
        }
        return fPanelView.getMainWindow().getPanelFactory()
                .getPanelNameForID(getPanelID());
    }

    @Override
    public int getRequestedElementLevels() {
        // Each generator adds its own bit to the levels the superclass requests: expose 1,
        // treatment 2, script 4. For example, a base value of 0 with the script generator current
        // gives 4.
        int elementLevels = super.getRequestedElementLevels();
        if (fCurrentGenerator == fExposeGenerator) {
            elementLevels |= 1;
        } else if (fCurrentGenerator == fTreatmentGenerator) {
            elementLevels |= 2;
        } else if (fCurrentGenerator == fScriptGenerator) {
            elementLevels |= 4;
        }
        return elementLevels;
    }

    @Override
    protected void createContentArea(AnimatedSashForm sashForm) {
        // The focus handler must exist before any child is created, because focus events can
        // arrive once the controls exist.
        fFocusHandler = new PagedTextFocusHandler();
        createHelpGroup(sashForm);
        createParentElementTextGroup(sashForm);
        // Creation order sets the position in the sash. With fShowChangesRowOnTop the changes row
        // goes above the main text; otherwise it goes last, below the find group.
        if (fShowChangesRowOnTop) {
            createChangesRow(sashForm);
        }
        createMainTextArea(sashForm);
        createAnnotationGroup(sashForm);
        createFootnoteGroup(sashForm);
        createFindGroup(sashForm);
        if (!fShowChangesRowOnTop) {
            createChangesRow(sashForm);
        }

        sashForm.setTabList(new Control[] { fTextScrollArea, fFindReplaceGroup,
                fToolBarArea });

        // Runs only after every group is created, because it can show or hide several of them.
        updateVisibleTextLevels(true);

        addActivateMouseListenerRecursive(this);
    }

    @Override
    protected void setupContentControlOrder(AnimatedSashForm sashForm) {
        // getChildren returns a new array, taken here before the moveAbove calls, so the sash gets
        // the creation order while the moves change only the stacking of these controls.
        Control[] children = sashForm.getChildren();
        fStatusArea.moveAbove(fAnnotationGroup);
        fChangesRow.getComposite().moveAbove(fAnnotationGroup);
        fFindReplaceGroup.moveAbove(fAnnotationGroup);
        fFootnoteGroup.moveAbove(fAnnotationGroup);
        sashForm.setOrderedChildren(children);
    }

    @Override
    public boolean needsGlobalPlotSelection() {
        return true;
    }

    @Override
    public boolean needsElementButtons() {
        return true;
    }

    @Override
    public boolean needsStepCreation() {
        return true;
    }

    @Override
    public void globalSearchTermsChanged(String searchTerms, String searchScope) {
        // Only the "default" search scope drives this panel, and calls that come before
        // createFindGroup are ignored.
        if (!"default".equals(searchScope)) {
            return;
        }
        if (fFindReplaceGroup == null) {
            return;
        }
        fFindReplaceGroup.setSearchParams(searchTerms,
                fFindReplaceGroup.getCaseSensitive(),
                fFindReplaceGroup.getWholeWords());
        // When the find group is hidden, the first match is still selected so the search has a
        // visible effect. Empty terms do not jump.
        if (!fShowFindGroupAction.isChecked() && searchTerms.length() > 0) {
            // jump to first instance in background
            fFindReplaceGroup.findNext();
        }

        // The previous/next buttons in the search field are shown only while there are search
        // terms.
        setPreviousNextSearchItemsVisible(searchTerms.length() > 0);
    }

    private void setPreviousNextSearchItemsVisible(boolean visible) {
        // Nothing happens before configureGlobalSearch has created the items, or while they are
        // not in a tool bar.
        if (fFindPreviousItem == null) {
            return;
        }
        IContributionManager toolBarManager = fFindPreviousItem.getParent();
        if (toolBarManager == null) {
            return;
        }
        // Returning when the state is unchanged avoids an update and relayout on every keystroke.
        if (fFindPreviousItem.isVisible() == visible) {
            return;
        }
        fFindPreviousItem.setVisible(visible);
        fFindNextItem.setVisible(visible);
        toolBarManager.update(true);

        if (toolBarManager instanceof ToolBarManager) {
            ToolBar toolBar = ((ToolBarManager) toolBarManager).getControl();
            if (toolBar == null || toolBar.isDisposed()) {
                return;
            }
            Composite toolBarComp = toolBar.getParent();
            // Marking the tool bar as changed makes its parent recompute its size after items were
            // shown or hidden.
            toolBarComp.changed(new Control[] { toolBar });
            Composite toolBarArea = toolBarComp;
            // The whole MainToolBarView is laid out again, including all descendants, so the
            // search field's neighbours move to fit the new width.
            while (toolBarArea != null
                    && !(toolBarArea instanceof MainToolBarView)) {
                toolBarArea = toolBarArea.getParent();
            }
            if (toolBarArea != null) {
                toolBarArea.layout(true, true);
            }
        }
    }

    @Override
    public void configureGlobalSearch(SearchFieldView searchField) {
        super.configureGlobalSearch(searchField);

        fFindPreviousItem = new ActionContributionItem(
                fFindReplaceGroup.getFindPreviousAction());
        fFindNextItem = new ActionContributionItem(
                fFindReplaceGroup.getFindNextAction());
        // The items start hidden, so the call below sees a real change and relayouts when search
        // terms already exist.
        fFindPreviousItem.setVisible(false);
        fFindNextItem.setVisible(false);

        ToolBarManager toolBarManager = searchField.getToolBarManager();
        toolBarManager.add(fFindPreviousItem);
        toolBarManager.add(fFindNextItem);

        setPreviousNextSearchItemsVisible(searchField.getSearchTerms().length() > 0);
    }

    @Override
    public ToolBarManager getToolBarManager() {
        return fToolBarManager;
    };

    @Override
    public void focusControlChanged(Control focusControl) {
        scheduleFocusCheck();
    }

    @Override
    public void windowActivated(boolean activated) {
        scheduleFocusCheck();
    }

    /**
     * Focus and window-activation events often come in bursts, so the flag makes them share one
     * queued check until that check runs.
     */
    private void scheduleFocusCheck() {
        if (fFocusCheckScheduled) {
            return;
        }
        fFocusCheckScheduled = true;
        getDisplay().asyncExec(new Runnable() {
            @Override
            public void run() {
                // The flag is cleared before the disposal check so that a later event can queue a
                // new check even if this one exits early.
                TextPanel.this.fFocusCheckScheduled = false;
                if (isDisposed()) {
                    return;
                }

                Control currentControl = null;
                // The focus control is only reported while this panel's shell is active; otherwise
                // the handler gets null.
                if (getDisplay().getActiveShell() == getShell()) {
                    currentControl = getDisplay().getFocusControl();
                }
                fFocusHandler.focusChanged(currentControl);
            }
        });
    }

    @Override
    protected boolean canHideToolBar() {
        // don't hide the tool bar in the help and info child controls
        return !fAnimatedSashForm.isChildVisible(fHelpGroup)
                && !fAnimatedSashForm.isChildVisible(fParentElementViewParent);
    }

    @Override
    protected void addFullscreenMouseListener(
            MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
        for (TextGenerator generator : fGenerators) {
            PagedText control = generator.getControl();
            control.addMouseMoveListener(listener);
            control.addMouseTrackListener(listener);
        }
    }

    @Override
    protected void removeFullscreenMouseListener(
            MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
        for (TextGenerator generator : fGenerators) {
            PagedText control = generator.getControl();
            control.removeMouseMoveListener(listener);
            control.removeMouseTrackListener(listener);
        }
    }

    @Override
    protected void setFullscreen(boolean fullscreen) {
        // Controls that are null or disposed are skipped; the background colours are set before
        // the superclass switches modes.
        for (TextGenerator generator : fGenerators) {
            PagedText control = generator.getControl();
            if (control == null || control.isDisposed()) {
                continue;
            }
            if (fullscreen) {
                control.setNonPageBackground(fNonPageBackgroundColorFS);
            } else {
                control.setNonPageBackground(fNonPageBackgroundColor);
            }
        }
        super.setFullscreen(fullscreen);
    }

    @Override
    public void addToolBarItems(ToolBarManager toolBarManager) {
        // fToolBarManager is only non-null between this call and toolBarItemsRemoved, and the
        // formatting actions follow the same lifetime.
        fToolBarManager = toolBarManager;
        fToolBarManager.add(fPreviousElementItem);
        fToolBarManager.add(fNextElementItem);
        fToolBarManager.add(new Separator());
        fToolBarManager.add(fZoomMenuDropDown);
        fToolBarManager.add(fShowTitlePageAction);
        fFormattingActions.setToolBarManager(fToolBarManager);
    }

    @Override
    public void toolBarItemsRemoved() {
        fToolBarManager = null;
        fFormattingActions.setToolBarManager(null);
    }

    @Override
    protected void fillToolBarArea(Composite toolBarArea) {
    }

    private void createHelpGroup(Composite parent) {
        fHelpGroup = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.marginHeight = 0;
        layout.marginWidth = 0;
        layout.marginBottom = 1;
        fHelpGroup.setLayout(layout);
        fHelpGroup.addPaintListener(new SeparatorPainter());

        Composite composite = new Composite(fHelpGroup, SWT.V_SCROLL);
        composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout compositeLayout = new GridLayout(2, false);
        compositeLayout.marginBottom = 5;
        composite.setLayout(compositeLayout);
        Color bgColor = WidgetFactory.getHelpBackgroundColor();
        composite.setBackground(bgColor);
        // INHERIT_FORCE makes every child, including the close button, paint the help background
        // colour.
        composite.setBackgroundMode(SWT.INHERIT_FORCE);
        composite.addPaintListener(new ResizeablePaintListener(composite));

        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData();
        fHelpGroup.setVisible(false);
        fHelpGroup.setLayoutData(layoutData);

        StyledText text = new StyledText(composite, SWT.MULTI | SWT.WRAP
                | SWT.READ_ONLY);
        text.setBackground(bgColor);
        text.setScrollable(composite);
        text.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

        CharacterStyle style = new CharacterStyle(
                WidgetFactory.getSystemCharacterStyle());
        // The text engine uses its own colour type, so the SWT colour is copied by RGB. This makes
        // styled runs match the composite background.
        style.setBackgroundColor(new com.obrivik.textengine.Color(bgColor
                .getRed(), bgColor.getGreen(), bgColor.getBlue()));
        fHelpTextEditor = new StyledTextEditor(fI18n, new ParagraphStyle(),
                style);
        fHelpTextEditor.setControl(text);
        // Every edit is cancelled, so the help text stays read-only even when changes go through
        // the editor and not through the widget.
        fHelpTextEditor.addVerifyListener(new TextVerifyListener() {
            @Override
            public void verifyStyledTextAction(TextVerifyEvent event) {
                // cancel all modifications
                event.cancel();
            }
        });

        PanelCustomButton closeButton = new PanelCustomButton(composite,
                SWT.PUSH, PanelButton.IconType.CLOSE);
        ToolTipUtils.setOptionalToolTip(
                fI18n.format(Messages.TEXTS_CLOSE_HELP), closeButton);
        closeButton.setLayoutData(new GridData(SWT.FILL, GridData.END, false, false));
        closeButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showHelpText(false);
                Control control = fHelpGroup;
                // Focus moves to the main text only if it was inside the help group, so focus
                // elsewhere is left alone.
                if (WidgetFactory.containsFocusControl(control)) {
                    focusMainTextArea();
                }
            }
        });

        // 20 pixels of margin on the left and right, none on the top and bottom.
        text.setMargins(20, 0, 20, 0);

        // The help group starts hidden; showHelpText controls it from here on.
        showHelpText(false);
    }

    private void createParentElementTextGroup(Composite parent) {
        // Both parent element views share one close handler, since closing hides the whole stack.
        SelectionAdapter parentElementViewCloseAdapter = new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                showParentElementText(false, false);
                if (WidgetFactory.containsFocusControl(fParentElementViewParent)) {
                    focusMainTextArea();
                }
            }
        };

        fParentElementViewParent = new Composite(parent, SWT.NONE);
        fParentElementViewLayout = new StackLayout();
        fParentElementViewParent.setLayout(fParentElementViewLayout);

        // The step view reads the expose text settings and the scene view reads the treatment
        // settings. Both are stacked in one StackLayout.
        fStepParentElementView = new ParentElementView(
                fParentElementViewParent, fDocument, fSelectionProvider,
                getPanelView().getMainWindow().getElementManager(),
                fDocument.getExposeTextSettings(), Step.class,
                new SeparatorPainter(), parentElementViewCloseAdapter);
        fSceneParentElementView = new ParentElementView(
                fParentElementViewParent, fDocument, fSelectionProvider,
                getPanelView().getMainWindow().getElementManager(),
                fDocument.getTreatmentTextSettings(), Scene.class,
                new SeparatorPainter(), parentElementViewCloseAdapter);
        // The step view is the one on top until something else selects the other view.
        fParentElementViewLayout.topControl = fStepParentElementView;

        AnimatedSashForm.SashFormLayoutData layoutData = new AnimatedSashForm.SashFormLayoutData();
        // The stack starts hidden, like the help group.
        fParentElementViewParent.setVisible(false);
        fParentElementViewParent.setLayoutData(layoutData);
    }
}
