package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Frame;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.changes.ChangeManager;
import com.obrivik.ui.swt.changes.ChangesRow;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.text.ancestor_text.ParentElementView;
import com.obrivik.ui.swt.mainpanels.text.annotations.AnnotationGroup;
import com.obrivik.ui.swt.mainpanels.text.dialogs.OfferTitlePageTransferDialog;
import com.obrivik.ui.swt.mainpanels.text.footnotes.FootnoteGroup;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ShellProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class TextPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener, PlotSelectionListener, DocumentTextScope.Listener,
                                                             ShellProvider {
	
	
    private final ScriptDocument fDocument;
    private final DocumentTextScope fDocumentTextScope;
    
    private TextGenerator fCurrentGenerator;
    private final ExposeTextGenerator fExposeGenerator;
    private final TreatmentTextGenerator fTreatmentGenerator;
    private final ScriptTextGenerator fScriptGenerator;
    
    private Action fShowPreTextAction;
    private NavigationAction fPreviousElementAction;
    private NavigationAction fNextElementAction;
    
    private Action fShowHelpAction;
    private Action fShowParentTextAction;
    private Action fShowAnnotationGroupAction;
    private Action fShowFootnoteGroupAction;
    private Action fShowFindGroupAction;
    
    private Action fUseFormattingPopupAction;
    
    private Action fTextScopeStepAction;
    private ContributionItem fTextScopeStepItem;
    private Action fTextScopeSceneAction;
    private ContributionItem fTextScopeSceneItem;
	
    private Composite fHelpGroup;
    private StyledTextEditor fHelpTextEditor;
    private Composite fParentElementViewParent;
    private StackLayout fParentElementViewLayout;
    private ParentElementView fStepParentElementView;
    private ParentElementView fSceneParentElementView;
    private SlidingComposite fTextArea;
    private AnnotationGroup fAnnotationGroup;
    private FootnoteGroup fFootnoteGroup;
    
    
    private ChangesRow fChangesRow;


    
    private FindReplaceGroup fFindReplaceGroup;
        
    
    private int fHelpAreaHeight;
    private int fParentElementAreaHeight;
    private int fAnnotationAreaHeight;
    private int fAnnotationListWidth;
    private int fFootnoteAreaHeight;
    private int fFootnoteListWidth;

    
    private ProxyAction fTrackAndShowChangesAction;
    private ProxyAction fShowChangesAction;
    private ProxyAction fTrackChangesAction;
    
    private SpellingAndStyleAction fPerformSpellCheckingAction;
    private SpellingAndStyleAction fPerformStyleCheckingAction;
    private SpellingAndStyleAction fPerformSpellCheckingDialogAction;
    private SpellingAndStyleAction fPerformStyleCheckingDialogAction;
    
    
    /**
     * Does nothing until both actions exist. The expose view navigates by step; the other views
     * navigate by scene.
     */
    public final void updateNavigationActions() {
        if (fNextElementAction == null || fPreviousElementAction == null)
            return;
        
        if (fCurrentGenerator == fExposeGenerator) {
            fPreviousElementAction.setText(fI18n.format(Messages.TEXTS_PREVIOUS_STEP));
            fNextElementAction.setText(fI18n.format(Messages.TEXTS_NEXT_STEP));
        }
        else {
            fPreviousElementAction.setText(fI18n.format(Messages.TEXTS_PREVIOUS_SCENE));
            fNextElementAction.setText(fI18n.format(Messages.TEXTS_NEXT_SCENE));
        }
        fPreviousElementAction.update();
        fNextElementAction.update();
    }
    
    private void updateTextScopeActions() {
        if (fTextScopeStepAction == null || fTextScopeSceneAction == null)
            return;
        
        // The step scope option is shown when steps are activated or the force-steps property is
        // set.
        final boolean showTextScopeStep = fDocument.isLevelStepsActivated() ||
        	fDocument.getValue(ScriptElementFactory.kForceStepsPropertyInfo);
        final boolean showTextScopeScene = fDocument.isLevelScenesActivated() ||
        	fDocument.isLevelFramesActivated();
        
        // The scene scope option appears only for treatment or script, and only when scenes or
        // frames are activated.
        fTextScopeSceneItem.setVisible(showTextScopeScene && 
                (fCurrentGenerator == fTreatmentGenerator || fCurrentGenerator == fScriptGenerator));
        fTextScopeStepItem.setVisible(showTextScopeStep);
        
        TextScope scope = fDocumentTextScope.getTextScope();
        // The expose view offers no scene scope, so there a CURRENT_SCENE scope is shown as the
        // step option being checked.
        fTextScopeStepAction.setChecked(scope == TextScope.CURRENT_STEP ||
                (scope == TextScope.CURRENT_SCENE && fCurrentGenerator == fExposeGenerator));
        fTextScopeSceneAction.setChecked(scope == TextScope.CURRENT_SCENE);
        // Forces the gear menu to rebuild so that the visibility changes above take effect.
        fGearMenuManager.update(true);
    }
    
    /**
     * Pre-text is possible only for the effective scope ALL. Otherwise the action is disabled and
     * unchecked. A missing plot value counts as true.
     */
    private void updatePreTextAction() {
    	if (fCurrentGenerator == null || fCurrentGenerator.getPlot() == null)
    		return;
    	
    	final boolean enable = getEffectiveTextScope() == TextScope.ALL;
    	fShowPreTextAction.setEnabled(enable);
    	fShowPreTextAction.setChecked(enable && fCurrentGenerator.getPlot().getValue(
    			fCurrentGenerator.getShowPreTextPropertyID(), true));
    }

    /**
     * For a movie script, the box is checked only if global auto-format is off and the
     * script-specific popup setting is on.
     */
    private void updateUseFormattingPopupAction() {
        if (fDocument.getType() == DocumentType.MOVIE && fCurrentGenerator == fScriptGenerator)
            fUseFormattingPopupAction.setChecked(!FormattingActions.getGlobalAutoFormatEnabled() && 
                    OneTimeInfos.getUseFormattingPopupScript());
        else
            fUseFormattingPopupAction.setChecked(OneTimeInfos.getUseFormattingPopup());
    }
    
    /**
     * Text is regenerated only if the numbering mode actually changed and the text area exists.
     * Before the area is built, only the mode is stored.
     */
    private void updateNumberingMode(TextGenerator generator) {
        if (generator == null)
            return;
        
		final boolean redisplay = generator.updateNumberingMode() && fTextArea != null;
		if (redisplay)
			fillText(generator);

		if (generator == fCurrentGenerator) 
			updateConfigActions();
    }
    
    /**
     * The changes row and the three proxy actions always follow the current generator. Without
     * one, they are all cleared.
     */
    private void updateChangesRowManager() {
        if (fChangesRow == null)
            return;
        
        if (fCurrentGenerator != null) {
            ChangeManager mgr = fCurrentGenerator.getChangeManager();
            fChangesRow.setChangeManager(mgr);
            fTrackAndShowChangesAction.setProxiedAction(mgr.getTrackAndShowChangesAction());
            fShowChangesAction.setProxiedAction(mgr.getShowChangesAction());
            fTrackChangesAction.setProxiedAction(mgr.getTrackChangesAction());
        }
        else {
            fChangesRow.setChangeManager(null);
            fTrackAndShowChangesAction.setProxiedAction(null);
            fShowChangesAction.setProxiedAction(null);
            fTrackChangesAction.setProxiedAction(null);
        }
    }
    
    /**
     * Follows the same rule as the numbering mode: regenerate and update the status only when
     * something changed and the text area exists.
     */
    private void setShowTitlePage(TextGenerator generator, boolean show) {
        final boolean redisplay = generator.setInsertTitlePage(show) && fTextArea != null;
        if (redisplay) {
            fillText(generator);
            updateStatusView();
        }
        
        if (generator == fCurrentGenerator) 
        	updateConfigActions();
    }
    
    /**
     * Order matters: the enumeration is refreshed before generating so the new text carries
     * current numbers, and clear runs first so no old text remains. Text object lists are
     * refreshed only for the current generator.
     */
    private void fillText(TextGenerator generator) {
    	fDocument.updateEnumeration();
    	generator.clear();
    	generator.generateText();
        generator.fill();
        
        if (generator == fCurrentGenerator) 
        	updateTextObjectLists(false);
    }
    
    
    /**
     * Calls are coalesced: at most one timer is pending, and icons update 500 ms after the first
     * request.
     */
    private boolean fTextZoomIconsUpdateScheduled = false;
    private void updateTextZoomIconsDelayed() {
        if (fTextZoomIconsUpdateScheduled) 
            return;
        
        fTextZoomIconsUpdateScheduled = true;
        getDisplay().timerExec(500, new Runnable()
        {
            public void run() {
                // The flag is reset before the dispose check, so later requests can schedule
                // again. The panel may be disposed during the delay.
                fTextZoomIconsUpdateScheduled = false;
                if (!isDisposed()) 
                	updateTextZoomIcons();
            }
        });
    }
    
    private void updateTextZoomIcons() {
        try {
            // Zoom buttons are enabled only while a side group is visible or the current change
            // manager shows or tracks changes.
            boolean enable = fParentElementViewParent.getVisible() ||
                fFindReplaceGroup.getVisible() ||
                fAnnotationGroup.getVisible() ||
                fFootnoteGroup.getVisible();
            
            if (!enable && fCurrentGenerator != null) {
                ChangeManager mgr = fCurrentGenerator.getChangeManager();
                if (mgr != null)
                	enable = mgr.getShowChanges() || mgr.getTrackChanges();
            }
            
            fIncreaseFontSizeAction.setEnabled(enable);
            fDecreaseFontSizeAction.setEnabled(enable);
        }
        catch (Exception ex) {
        }
    }


    
    /**
     * Parent text is offered only for the script view (scenes or steps active) or the treatment
     * view (steps active). It is never offered for the expose view.
     */
    private void updateShowParentTextAction() {
        boolean visible = false;
        if ((ObriVik.getFeatureSet().getEnabledFeatures() & 0x800) != 0) {
            if (fCurrentGenerator == fScriptGenerator)
                visible = fDocument.isLevelScenesActivated() || fDocument.isLevelStepsActivated();
            else if (fCurrentGenerator == fTreatmentGenerator)
                visible = fDocument.isLevelStepsActivated();
        }
        fShowParentTextAction.setEnabled(visible);
    }
    
    /**
     * In the script view, a frame is replaced by its scene. If the scene level is off, the scene
     * is replaced by its parent and shown in the step view. In the treatment view, both levels are
     * climbed, so the step view always shows the step.
     */
    private void updateParentTextArea(ScriptElement element) {
        updateShowParentTextAction();
        
        if (element != null && fShowParentTextAction.isEnabled()) {
            Control oldTopControl = fParentElementViewLayout.topControl;
            
            ScriptElement parent = element;
            if (fCurrentGenerator == fScriptGenerator) {
                if (parent instanceof Frame)
                    parent = parent.getParent();
                if (!fDocument.isLevelScenesActivated() && parent instanceof Scene) {
                    parent = parent.getParent();
                    fParentElementViewLayout.topControl = fStepParentElementView;
                }
                else
                    fParentElementViewLayout.topControl = fSceneParentElementView;
            }
            if (fCurrentGenerator == fTreatmentGenerator) {
                if (parent instanceof Frame)
                    parent = parent.getParent();
                if (parent instanceof Scene)
                    parent = parent.getParent();
                fParentElementViewLayout.topControl = fStepParentElementView;
            }
            // Both views get the same element; the layout's top control decides which one is
            // visible.
            fStepParentElementView.setElement(parent);
            fSceneParentElementView.setElement(parent);
            
            if (fShowParentTextAction.isEnabled() && fShowParentTextAction.isChecked()) {
                showParentElementText(true, true);
            }
            
            // The relayout runs only when the top control changed, so a change of element alone
            // does not relayout.
            if (fParentElementViewLayout.topControl != oldTopControl)
                fParentElementViewParent.layout(true, true);
        }
        else {
            fStepParentElementView.setElement(null);
            fSceneParentElementView.setElement(null);
            if (!fShowParentTextAction.isEnabled())
                showParentElementText(false, true);
        }
    }
    
    /**
     * Heights below 40 become 40, and heights above 400 drop back to 180 rather than to 400. For
     * example, 30 gives 40, 400 stays 400, and 500 gives 180. Focus moves to the editor only when
     * keepVisible is set.
     */
    private void showTopGroup(Composite group, TextEditor editor, boolean visible, boolean keepVisible, int height) {
        if (height < 40) 
        	height = 40;
        if (height > 400) 
        	height = 180;
        fAnimatedSashForm.setChildVisible(group, visible, height);
        if (keepVisible) 
        	editor.getControl().setFocus(); // Focus auf Editor setzen...
        updateTextZoomIconsDelayed();
    }

    /**
     * Help text is regenerated on each show, using the help editor's default character style.
     * Closing it marks the current view's one-time info as shown.
     */
    private void showHelpText(boolean showFlag) {
        fShowHelpAction.setChecked(showFlag);
        if (showFlag && fCurrentGenerator != null) {
            fHelpTextEditor.setDocument(fCurrentGenerator.generateHelpText(fHelpTextEditor.getDefaultCharacterStyle()));
        }
        
        showTopGroup(fHelpGroup, fHelpTextEditor, showFlag, showFlag, fHelpAreaHeight);
        
        if (!showFlag && fCurrentGenerator != null) {
            if (fCurrentGenerator == fExposeGenerator)
                OneTimeInfos.setExposeInfoShown(true);
            else if (fCurrentGenerator == fTreatmentGenerator)
                OneTimeInfos.setTreatmentInfoShown(true);
            else if (fCurrentGenerator == fScriptGenerator)
                OneTimeInfos.setScriptInfoShown(true);
        }
    }
    
    /**
     * recursiveAction marks a call made by code rather than by the user. In that case the action's
     * check state is left alone and focus is not moved to the editor.
     */
    private void showParentElementText(boolean showFlag, boolean recursiveAction) {
        if (fCurrentGenerator == null)
            return;

        if (!recursiveAction) 
        	fShowParentTextAction.setChecked(showFlag);
        
        // The height is saved before hiding, and only when it is positive, so a collapsed area
        // does not overwrite the stored height.
        if (!showFlag) {
            int height = fAnimatedSashForm.getLayoutSize(fParentElementViewParent);
        	if (height > 0) {
        		fParentElementAreaHeight = height;
        		storeGlobalSettings();
        	}
        }
        
        TextEditor editor;
        if (fParentElementViewLayout.topControl == fSceneParentElementView)
            editor = fSceneParentElementView.getEditor();
        else
            editor = fStepParentElementView.getEditor();

        showTopGroup(fParentElementViewParent, editor, showFlag, showFlag && !recursiveAction, 
                fParentElementAreaHeight);
    }
    
    /**
     * Unlike showTopGroup, this clamps only the minimum to 40; there is no upper limit. The list
     * width is saved together with the height.
     */
    private void showAnnotationGroup(boolean showFlag, boolean recursiveAction) {
    	if (fCurrentGenerator == null)
    		return;
    	
    	if (!recursiveAction) 
    		fShowAnnotationGroupAction.setChecked(showFlag);

    	if (!showFlag) {
    		int height = fAnimatedSashForm.getLayoutSize(fAnnotationGroup);
    		int width = fAnnotationGroup.getListWidth();
    		if (height > 0 && width > 0) {
    			fAnnotationAreaHeight = height;
    			fAnnotationListWidth = width;
    			storeGlobalSettings();
    		}
    	}
    	
    	int areaHeight = fAnnotationAreaHeight;
    	if (areaHeight < 40)
    		areaHeight = 40;
    	
    	fAnimatedSashForm.setChildVisible(fAnnotationGroup, showFlag, areaHeight);
    	updateTextZoomIconsDelayed();
    }
    
    private void showFootnoteGroup(boolean showFlag, boolean recursiveAction) {
    	if (fCurrentGenerator == null)
    		return;
    	
    	if (!recursiveAction) 
    		fShowFootnoteGroupAction.setChecked(showFlag);

    	if (!showFlag) {
    		int height = fAnimatedSashForm.getLayoutSize(fFootnoteGroup);
    		int width = fFootnoteGroup.getListWidth();
    		if (height > 0 && width > 0) {
    			fFootnoteAreaHeight = height;
    			fFootnoteListWidth = width;
    			storeGlobalSettings();
    		}
    	}
    	
    	int areaHeight = fFootnoteAreaHeight;
    	if (areaHeight < 40)
    		areaHeight = 40;
    	
    	fAnimatedSashForm.setChildVisible(fFootnoteGroup, showFlag, areaHeight);
    	updateTextZoomIconsDelayed();
    }
    
    /**
     * Height is the group's preferred height at the current client width. Nothing happens after
     * disposal.
     */
    private void showFindGroup(boolean show) {
        if (isDisposed())
            return;
        
        int height = fFindReplaceGroup.computeSize(getClientArea().width, SWT.DEFAULT ).y;
        fAnimatedSashForm.setChildVisible(fFindReplaceGroup, show, height);
        fShowFindGroupAction.setChecked(show);
        updateTextZoomIconsDelayed();
    }

    private void focusMainTextArea() {
    	if (fCurrentGenerator != null)
    		fCurrentGenerator.getControl().forceFocus();
    }
    
    public final boolean showSpellingErrors() {
    	return fPerformSpellCheckingAction.isChecked();
    }
    
    public final boolean showStyleErrors() {
    	return fPerformStyleCheckingAction.isChecked();
    }

    /**
     * Dialogs count only while the matching base checking action is checked as well.
     */
    public final boolean showSpellingErrorsDialogs() {
    	return fPerformSpellCheckingAction.isChecked() && fPerformSpellCheckingDialogAction.isChecked();
    }
    
    public final boolean showStyleErrorsDialogs() {
    	return fPerformStyleCheckingAction.isChecked() && fPerformStyleCheckingDialogAction.isChecked();
    }
    
    public final boolean getUseFormattingPopup() {
        return fUseFormattingPopupAction.isChecked();
    }
 
    /**
     * Falls back to LAYOUT_DEFAULT when no known generator is current.
     */
    public final void showFootnoteSettings() {
        DocumentSettingsPanel.Page page = DocumentSettingsPanel.Page.LAYOUT_DEFAULT;
        if (fCurrentGenerator == fExposeGenerator)
            page = DocumentSettingsPanel.Page.LAYOUT_EXPOSE;
        else if (fCurrentGenerator == fTreatmentGenerator)
            page = DocumentSettingsPanel.Page.LAYOUT_TREATMENT;
        else if (fCurrentGenerator == fScriptGenerator)
            page = DocumentSettingsPanel.Page.LAYOUT_SCRIPT;
        getPanelView().getMainWindow().showDocumentSettings(page, DocumentSettingsPanel.Section.FOOTNOTES);
    }
    
    
	/**
	 * Offers a transfer only when the current title page still equals the automatically generated
	 * one. The candidates are the other title pages that differ from it.
	 */
	private void checkAndOfferToTransferTitlePage(TextGenerator generator) {
        int textPropertyID = generator.getTitlePagePropertyID();
        Document titlePage = ((TextProperty)fDocument.findProperty(textPropertyID)).getValue();
        
        DocumentFactory docFactory = new DefaultDocumentFactory(fI18n);
        ParagraphStyle paraStyle = titlePage.getDefaultParagraphStyle();
        CharacterStyle charStyle = titlePage.getDefaultCharacterStyle();
        // A fresh document with the same default styles is built, so the comparison depends on
        // content only.
        Document oldTitlePage = docFactory.createDocument(paraStyle, charStyle);
        
        fDocument.generateTitlePage(oldTitlePage, paraStyle, charStyle);
        if (!TextLevelManager.titlePagesAreEqual(oldTitlePage, titlePage))
            // not the automatically created title page -> nothing to transfer  
            return;
        
        List<TextProperty> titlePageList = new ArrayList<TextProperty>();
        // The switch below names 210, 211 and 212 as expose, treatment and script. The current ID
        // is skipped.
        int[] textPropertyIDList = new int[] { 210, 211, 212 };
        for (int i : textPropertyIDList) {
            // skip the currently edited ID and all matching title pages
            if (textPropertyID != i) {
                TextProperty textProp = (TextProperty)fDocument.findProperty(i);
                if (!TextLevelManager.titlePagesAreEqual(oldTitlePage, textProp.getValue()))
                    titlePageList.add(textProp);
            }
        }
        if (titlePageList.isEmpty())
            // no separate title pages -> no need to offer transfer
            return;
        
        List<String> titlePageNameList = new ArrayList<String>();
        for (Iterator<TextProperty> iter = titlePageList.iterator(); iter.hasNext(); ) {
            TextProperty textProp = iter.next();
            switch (textProp.getID()) {
            case 210:
                titlePageNameList.add(fI18n.format(Messages.TEXTS_EXPOSE));
                break;
            case 211:
                titlePageNameList.add(fI18n.format(Messages.TEXTS_TREATMENT));
                break;
            case 212:
                titlePageNameList.add(fI18n.format(Messages.TEXTS_SCRIPT));
                break;
            }
        }
        // The names keep the order of titlePageList, so the dialog index maps straight back into
        // that list.
        String[] titlePageNames = titlePageNameList.toArray(new String[titlePageNameList.size()]);
        
        OfferTitlePageTransferDialog dlg = new OfferTitlePageTransferDialog(getShell(), fI18n, 
        		titlePageNames);
        int result = dlg.open();
        // Only result 0 proceeds; any other dialog result cancels.
        if (result != 0)
			return;
		int titlePageIndex = dlg.getSelectedTitlePage();
		// An index that is negative or past the end cancels the transfer.
		if (titlePageIndex < 0 || titlePageIndex >= titlePageList.size())
		    return;
	    int sourceTextPropertyID = titlePageList.get(titlePageIndex).getID();

	    // Copies the chosen title page into the one being edited.
	    TextLevelManager.transferTextProperty(fDocument, sourceTextPropertyID, textPropertyID);
    }
    
}
