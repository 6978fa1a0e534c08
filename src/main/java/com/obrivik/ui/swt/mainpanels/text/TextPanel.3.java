package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.EditActionsWithRename;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.OneTimeInfos;
import com.obrivik.ui.swt.ReportsMenuManager;
import com.obrivik.ui.swt.changes.RevisionsMenuManager;
import com.obrivik.ui.swt.changes.ScriptDocumentRevisionsMenuManager;
import com.obrivik.ui.swt.dialogs.TextStatisticsDialog;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.util.LockNumberingAction;
import com.obrivik.ui.swt.mainpanels.util.UnlockNumberingAction;
import com.obrivik.ui.swt.property.BooleanPropertyAction;
import com.obrivik.ui.swt.property.OptionPropertyActionEditor;
import com.obrivik.ui.swt.settingspanel.AppSettingsPanel;
import com.obrivik.ui.swt.settingspanel.DocumentSettingsPanel;
import com.obrivik.ui.swt.util.BetterMenuManager;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.ToolBarMenuManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;

/**
 * Main panel that shows the document as expose, treatment or script text. Actions compare
 * fCurrentGenerator by identity with the three generator fields, so type-specific behaviour runs
 * only when it holds that exact instance.
 */
public class TextPanel extends MainPanelWithFullscreenSupport implements ScriptElementSelectionListener, PlotSelectionListener, DocumentTextScope.Listener, ShellProvider {
    // model parts
    private final ScriptDocument fDocument;
    private final CompoundDocumentCreator fCompoundDocumentCreator;
    private final PlotSelectionProvider fPlotProvider;

    private TextGenerator fCurrentGenerator;
    private boolean fShowActiveElementFrame = true;
    private boolean fLabelActiveElementFrame = true;
    boolean fShowSceneHeadingIndication = true;

    private final ExposeTextGenerator fExposeGenerator;
    private final TreatmentTextGenerator fTreatmentGenerator;
    private final ScriptTextGenerator fScriptGenerator;

    // Actions
    private Action fShowNumberingAction;
    private Action fShowSubNumberingAction;
    private ContributionItem fShowSubNumberingItem;
    private LockNumberingAction fLockNumberingAction;
    private UnlockNumberingAction fUnlockNumberingAction;

    private ContributionItem fAddDialogNumbersItem;
    private ContributionItem fRemoveDialogNumbersItem;

    private Action fShowActiveElementFrameAction;
    private Action fLabelActiveElementFrameAction;
    private Action fShowSceneHeadingIndicationAction;
    private Action fShowScriptStylesAsIconsAction;
    private ContributionItem fShowScriptStylesAsIconsItem;

    private BetterMenuManager fTitlePageMenu;
    private Action fShowTitlePageAction;
    private Action fClearTitlePageAction;
    private Action fShowPreTextAction;

    private NavigationAction fPreviousElementAction;
    private NavigationAction fNextElementAction;
    private ContributionItem fPreviousElementItem;
    private ContributionItem fNextElementItem;

    private Action fNewPageBeforeElementAction;

    private BooleanPropertyAction fTreatmentSceneHeadingsAction;
    private ContributionItem fTreatmentSceneHeadingsItem;

    private Action fStandardLayoutAction;
    private ContributionItem fStandardLayoutItem;
    private SpacingAction fStepSpacingAction;
    private ContributionItem fStepSpacingItem;
    private SpacingAction fSceneSpacingAction;
    private ContributionItem fSceneSpacingItem;
    private Action fConfigureLayoutAction;

    private Action fShowHelpAction;
    private Action fShowParentTextAction;

    private Action fShowAnnotationGroupAction;
    private Action fShowFootnoteGroupAction;
    private Action fShowFindGroupAction;
    private Action fRenameCharacterAction;
    private Action fRenameLocationAction;

    private List<ZoomAction> fZoomActions;
    private List<MinZoomAction> fMinZoomActions;
    private List<MaxZoomAction> fMaxZoomActions;

    private Action fResetFormattingAction;
    private Action fRemoveEmptyLinesAction;
    private Action fUseFormattingPopupAction;
    private Action fInsertImageAction;
    private Action fInsertAnnotationAction;
    private Action fInsertFootnoteAction;

    private Action fInsertLineBreakAction;
    private Action fInsertPageBreakAction;

    private Action fTextScopeStepAction;
    private ContributionItem fTextScopeStepItem;
    private Action fTextScopeSceneAction;
    private ContributionItem fTextScopeSceneItem;

    private ContributionItem fGenerateDialogBookItem;

    private BetterMenuManager fChangesMenu;

    private FormattingActions fFormattingActions;

    private ToolBarMenuManager fZoomMenuDropDown;

    private FindReplaceGroup fFindReplaceGroup;

    /**
     * Starts at -1.0, which equals the fit page level, so that radio entry is the one checked
     * initially.
     */
    private double fTextScale = -1.0;
    /**
     * Scaled by the icon scale, and a maximum entry starts checked only on an exact match. An icon
     * scale of 1.0 gives 1.25 (125%) and 2.0 gives 2.5 (250%), while 1.5 gives 1.875 and leaves no
     * entry checked.
     */
    private double fTextScaleMax = 1.25 * IconFactory.getIconScale();

    private ProxyAction fTrackAndShowChangesAction;
    private ProxyAction fShowChangesAction;
    private ProxyAction fTrackChangesAction;

    private RevisionsMenuManager fRevisionsMenuManager;

    private Action fOpenAutoCorrectSettingsAction;
    private SpellingAndStyleAction fPerformSpellCheckingAction;
    private SpellingAndStyleAction fPerformStyleCheckingAction;
    private SpellingAndStyleAction fPerformSpellCheckingDialogAction;
    private SpellingAndStyleAction fPerformStyleCheckingDialogAction;

    private Action fInstallLanguagesAction;
    private ContributionItem fInstallLanguagesItem;

    private OptionPropertyActionEditor fLanguageEditor;
            
    /**
     * Radio entry that sets the text scale. Negative scales select the fit modes.
     */
    private class ZoomAction extends Action {
        double fScale;
        
        ZoomAction(String id, double scale) {
            super(id, IAction.AS_RADIO_BUTTON);

            fScale = scale;
        }

        @Override
        public void run() {
            setTextScale(fScale);
        }
    }

    /**
     * Same kind of entry, but it sets the upper limit of the scale instead of the scale itself.
     */
    private class MaxZoomAction extends ZoomAction {
        MaxZoomAction(String id, double scale) {
            super(id, scale);
        }
        
        @Override
        public void run() {
            setTextScaleMax(fScale);
        }
    }

    /**
     * run is final, so subclasses supply only changeSettings.
     */
    private abstract class TextSettingsAction extends Action {
        protected TextSettingsAction(String label, int style) {
            super(label, style);
        }

        protected abstract void changeSettings();

        @Override
        public final void run() {
            changeSettings();
        }
    }

    /**
     * Builds all actions and menus of the panel. Order matters wherever one action is read while
     * another is set up, and gear menu items are added in display order before one final update.
     */
    private void initActions(PanelView view) {
        fPreviousElementAction = new NavigationAction(fI18n.format(Messages.TEXTS_PREVIOUS_ELEMENT), "go up", -1);
        fPreviousElementItem = new ActionContributionItem(fPreviousElementAction);
        fNextElementAction = new NavigationAction(fI18n.format(Messages.TEXTS_NEXT_ELEMENT), "go down", 1);
        fNextElementItem = new ActionContributionItem(fNextElementAction);

        class ZoomLevel {
            double scale;
            String label;

            ZoomLevel(double scale, String label) {
                this.scale = scale;
                this.label = label;
            }
        }

        // negative scales mean "fit page" and "fit page contents"
        ZoomLevel fitToWindowZoomLevel = new ZoomLevel(-1.0, fI18n.format(Messages.TEXTS_ZOOM_FIT_PAGE));
        String fitToWindowContentsLabel = fI18n.format(Messages.TEXTS_ZOOM_FIT_PAGE_CONTENTS);
        ZoomLevel fitToWindowContentsZoomLevel = new ZoomLevel(-2.0, fitToWindowContentsLabel);
        ZoomLevel[] levels = new ZoomLevel[] {
            fitToWindowZoomLevel,
            fitToWindowContentsZoomLevel
        };
        ZoomLevel[] maxLevels = new ZoomLevel[] {
            new ZoomLevel(0.33, "33%"),
            new ZoomLevel(0.50, "50%"),
            new ZoomLevel(0.66, "66%"),
            new ZoomLevel(0.80, "80%"),
            new ZoomLevel(1.00, "100%"),
            new ZoomLevel(1.25, "125%"),
            new ZoomLevel(1.33, "133%"),
            new ZoomLevel(1.50, "150%"),
            new ZoomLevel(1.66, "166%"),
            new ZoomLevel(2.00, "200%"),
            new ZoomLevel(2.50, "250%"),
            new ZoomLevel(3.00, "300%"),
            new ZoomLevel(4.00, "400%"),
            new ZoomLevel(6.00, "600%")
        };
        fZoomActions = new ArrayList<ZoomAction>();

        for (int i = 0; i < levels.length; i++) {
            ZoomLevel level = levels[i];
            ZoomAction zoomAction = new ZoomAction(level.label, level.scale);
            zoomAction.setChecked(fTextScale == level.scale);
            fZoomActions.add(zoomAction);
        }
                
        fMinZoomActions = new ArrayList<MinZoomAction>();
        fMaxZoomActions = new ArrayList<MaxZoomAction>();
        
        for (int i = 0; i < maxLevels.length; i++) {
            ZoomLevel level = maxLevels[i];
            MaxZoomAction zoomAction = new MaxZoomAction(level.label, level.scale);
            zoomAction.setChecked(fTextScaleMax == level.scale);
            fMaxZoomActions.add(zoomAction);
        }
                
        String zoomMenuLabel = fI18n.format(Messages.TEXTS_ZOOM);
        String zoomMenuMiniLabel = fI18n.format(Messages.TEXTS_MAX_ZOOM);
        String zoomMenuMaxLabel = fI18n.format(Messages.TEXTS_MAX_ZOOM);
        String zoomMenuResetLabel = fI18n.format(Messages.TEXTS_SECONDARY_FONT_SIZE);
        String iconName = "zoom in";
        ImageDescriptor zoomMenuImage = IconFactory.getIcon(iconName);

        BetterMenuManager zoomMenu = new BetterMenuManager(zoomMenuLabel, zoomMenuImage, "zoom menu");
        BetterMenuManager zoomMenuMin = new BetterMenuManager(zoomMenuMiniLabel);
        BetterMenuManager zoomMenuMax = new BetterMenuManager(zoomMenuMaxLabel);
        BetterMenuManager zoomMenuReset = new BetterMenuManager(zoomMenuResetLabel);
        BetterMenuManager zoomMenuResetTB = new BetterMenuManager(zoomMenuResetLabel);
        fZoomMenuDropDown = new ToolBarMenuManager(zoomMenuLabel, "zoom drop down", iconName, false);
        fZoomMenuDropDown.setToolTipText(fI18n.format(Messages.TEXTS_ZOOM_TOOL_TIP));

        // Each zoom action sits in both the toolbar drop-down and the gear zoom menu. Because the
        // same objects are shared, a choice made in one shows as checked in the other.
        for (Action action : fZoomActions) {
            fZoomMenuDropDown.add(action);
            zoomMenu.add(action);
        }
                
        // The same maximum zoom action objects appear in both submenus, so their check state is
        // shared.
        for (Action action : fMaxZoomActions) {
            zoomMenuMin.add(action);
            zoomMenuMax.add(action);
        }

        zoomMenu.add(new Separator());
        zoomMenu.add(zoomMenuMax);
        // The gear menu and the toolbar drop-down each get their own reset submenu, holding the
        // same increase and decrease actions.
        zoomMenuReset.add(fIncreaseFontSizeAction);
        zoomMenuReset.add(fDecreaseFontSizeAction);
        zoomMenu.add(zoomMenuReset);
        
        fZoomMenuDropDown.add(new Separator());
        fZoomMenuDropDown.add(zoomMenuMin);
        zoomMenuResetTB.add(fIncreaseFontSizeAction);
        zoomMenuResetTB.add(fDecreaseFontSizeAction);
        fZoomMenuDropDown.add(zoomMenuResetTB);

        fShowAnnotationGroupAction = new Action(fI18n.format(Messages.TEXTS_EDIT_ANNOTATIONS), IAction.AS_CHECK_BOX) {
            public void run() {
                showAnnotationGroup(isChecked(), false);
            }
        };

        fShowFootnoteGroupAction = new Action(fI18n.format(Messages.TEXTS_EDIT_FOOTNOTES), IAction.AS_CHECK_BOX) {
            public void run() {
                showFootnoteGroup(isChecked(), false);
            }
        };
                
        fResetFormattingAction = new ResetFormattingAction(this);

        // FormattingActions is given the annotation, footnote and reset actions, so those three
        // must be created before this line.
        fFormattingActions = new FormattingActions(fDocument, fShowAnnotationGroupAction, fShowFootnoteGroupAction, fResetFormattingAction);

        // Non-movie documents never show the scene heading indication. This has to run before the
        // indication action's check state is set below, and that action is only added to a menu
        // for movies.
        if (fDocument.getType() != DocumentType.MOVIE) {
            fShowSceneHeadingIndication = false;
        }

        fRenameCharacterAction = new EditActionsWithRename.RenameCharacterAction(fDocument);
        fRenameLocationAction = new EditActionsWithRename.RenameLocationAction(fDocument);

        fNewPageBeforeElementAction = new TextSettingsAction("", IAction.AS_CHECK_BOX) {
            @Override
            protected void changeSettings()
            {
                // Checked stores 2 and unchecked stores 1. Expose uses a different property ID
                // from treatment and script. With any other generator nothing is stored.
                int newValue;
                if (isChecked()) {
                    newValue = 2;
                } else {
                    newValue = 1;
                }

                if (fCurrentGenerator == fExposeGenerator) {
                    fDocument.getExposeTextSettings().setValue(this, 260, newValue);
                } else if (fCurrentGenerator == fTreatmentGenerator) {
                    fDocument.getTreatmentTextSettings().setValue(this, 262, newValue);
                } else if (fCurrentGenerator == fScriptGenerator) {
                    fDocument.getScriptTextSettings().setValue(this, 262, newValue);
                }
            }
        };

        fConfigureLayoutAction = new Action(fI18n.format(Messages.TEXTS_OPEN_LAYOUT_OPTIONS), IAction.AS_PUSH_BUTTON) {
            public void run() {
                DocumentSettingsPanel.Page pageToShow = DocumentSettingsPanel.Page.LAYOUT_DEFAULT;

                // Falls back to the default layout page when no generator matches.
                if (fCurrentGenerator == fExposeGenerator) {
                    pageToShow = DocumentSettingsPanel.Page.LAYOUT_EXPOSE;
                } else if (fCurrentGenerator == fTreatmentGenerator) {
                    pageToShow = DocumentSettingsPanel.Page.LAYOUT_TREATMENT;
                } else if (fCurrentGenerator == fScriptGenerator) {
                    pageToShow = DocumentSettingsPanel.Page.LAYOUT_SCRIPT;
                }

                getPanelView().getMainWindow().showDocumentSettings(pageToShow);
            }
        };

        fShowNumberingAction = new NumberingSettingsAction(fI18n.format(Messages.TEXTS_SHOW_NUMBERING), 148);

        fShowSubNumberingAction = new NumberingSettingsAction(fI18n.format(Messages.TEXTS_SHOW_SUB_NUMBERING), 299);

        fLockNumberingAction = new LockNumberingAction(fDocument);
        fUnlockNumberingAction = new UnlockNumberingAction(fDocument);

        // Both dialog number actions do something only while the script generator is current.
        // Their items start hidden.
        Action addDialogNumbersAction = new Action(fI18n.format(Messages.TEXTS_ADD_DIALOG_NUMBERS_ACTION), IAction.AS_PUSH_BUTTON) {
            public void run() {
                if (fCurrentGenerator == fScriptGenerator) {
                    fScriptGenerator.addDialogNumbers();
                }
            }
        };

        Action removeDialogNumbersAction = new Action(fI18n.format(Messages.TEXTS_REMOVE_DIALOG_NUMBERS), IAction.AS_PUSH_BUTTON) {
            public void run() {
                if (fCurrentGenerator == fScriptGenerator) {
                    fScriptGenerator.removeDialogNumbers();
                }
            }
        };

        fAddDialogNumbersItem = new ActionContributionItem(addDialogNumbersAction);
        fRemoveDialogNumbersItem = new ActionContributionItem(removeDialogNumbersAction);

        fAddDialogNumbersItem.setVisible(false);
        fRemoveDialogNumbersItem.setVisible(false);

        // The two scope options are check boxes that clear each other through uncheckOtherAction,
        // so at most one stays checked. The other field is read only when the action runs, and by
        // then both fields are assigned.
        fTextScopeStepAction = new TextScopeAction(fI18n.format(Messages.TEXTS_TEXT_SCOPE_STEP), TextScope.CURRENT_STEP) {
            protected void uncheckOtherAction() {
                fTextScopeSceneAction.setChecked(false);
            }
        };

        fTextScopeSceneAction = new TextScopeAction(fI18n.format(Messages.TEXTS_TEXT_SCOPE_SCENE), TextScope.CURRENT_SCENE) {
            protected void uncheckOtherAction() {
                fTextScopeStepAction.setChecked(false);
            }
        };

        fTextScopeStepItem = new ActionContributionItem(fTextScopeStepAction);
        fTextScopeSceneItem = new ActionContributionItem(fTextScopeSceneAction);

        fShowTitlePageAction = new IconAction(fI18n.format(Messages.TEXTS_SHOW_TITLE_PAGE), "title page", IAction.AS_CHECK_BOX) {
            public void run() {
                // Without a generator there is no property to set, so the check box is reset and
                // the document is left untouched.
                if (fCurrentGenerator == null) {
                    setChecked(false);
                    return;
                }

                // Both the optional title page transfer and the show flag are stored inside one
                // compound edit, so a single undo reverts them together. The finally block closes
                // the edit even if the transfer throws, keeping start and end calls balanced.
                try {
                    fDocument.startCompoundEdit();

                    if (isChecked()) {
                        checkAndOfferToTransferTitlePage(fCurrentGenerator);
                    }

                    fDocument.setValue(this, fCurrentGenerator.getShowTitlePagePropertyID(), isChecked());
                } finally {
                    fDocument.endCompoundEdit();
                }
            }
        };

        fPerformSpellCheckingDialogAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_SPELLING_IN_DIALOGS), "perform spell checking dialog", true);
        fPerformStyleCheckingDialogAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_STYLE_IN_DIALOGS), "perform style checking dialog", true);
        // Overriding setChecked, rather than acting in run, makes the dialog option follow every
        // state change, including changes made from code. The dialog actions are assigned above,
        // so they exist before this override can run.
        fPerformSpellCheckingAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_SPELLING), "perform spell checking", true) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                fPerformSpellCheckingDialogAction.setEnabled(isChecked());
            }
        };
        fPerformStyleCheckingAction = new SpellingAndStyleAction(fI18n.format(Messages.TEXTS_CHECK_STYLE), "perform style checking", true) {
            @Override
            public void setChecked(boolean checked) {
                super.setChecked(checked);
                fPerformStyleCheckingDialogAction.setEnabled(isChecked());
            }
        };

        fInstallLanguagesAction = new Action(fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                MessageBox msgBox = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
                msgBox.setText(fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_TITLE));
                // Linux gets its own message text.
                String message = ObriVik.runsOnLinux() ? fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_MESSAGE_LINUX) : fI18n.format(Messages.TEXTS_SPELLING_PLUGIN_MISSING_MESSAGE);
                msgBox.setMessage(message);
                msgBox.open();
            }
        };

        fInstallLanguagesItem = new ActionContributionItem(fInstallLanguagesAction);
        
        fTreatmentSceneHeadingsAction = new BooleanPropertyAction(fI18n, fDocument.getTreatmentTextSettings(), ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo);
        fTreatmentSceneHeadingsItem = new ActionContributionItem(fTreatmentSceneHeadingsAction);
        
        fStandardLayoutAction = new TextSettingsAction(fI18n.format(com.obrivik.model.Messages.PROPERTY_LAYOUT_TEMPLATE_NORMSEITE), IAction.AS_CHECK_BOX) {
            @Override
            protected void changeSettings() {
                TextSettings settings = fCurrentGenerator.getTextSettings();

                int standardTemplateIndex = settings.getStandardPageTemplateIndex(fDocument.getType());
                int userTemplateIndex = settings.getUserTemplateIndex();

                IntegerProperty pageTemplateProperty = (IntegerProperty)settings.findProperty(238);

                if (pageTemplateProperty == null) {
                    // no page template property, nothing to change
                    return;
                }

                // A negative index means no template of that kind exists. When the wanted template
                // is missing, the check state is flipped back so it keeps matching the unchanged
                // property.
                if (isChecked()) {
                    if (standardTemplateIndex >= 0) {
                        pageTemplateProperty.setValue(this, standardTemplateIndex, true);
                    } else {
                        // no standard template available, just uncheck the action
                        setChecked(false);
                    }
                } else {
                    if (userTemplateIndex >= 0) {
                        pageTemplateProperty.setValue(this, userTemplateIndex, true);
                    } else {
                        // no user template available, just check the action
                        setChecked(true);
                    }
                }
            }
        };
        fStandardLayoutItem = new ActionContributionItem(fStandardLayoutAction);

        fStepSpacingAction = new SpacingAction(new SpacingSetting[] {
            new SpacingSetting(ScriptElementFactory.kLayoutStepSpacingModePropertyInfo, ScriptElementFactory.kLayoutStepSpacingPropertyInfo)
        });
        fStepSpacingItem = new ActionContributionItem(fStepSpacingAction);

        // Scene spacing changes both the scene and the step spacing settings, while step spacing
        // changes only its own.
        fSceneSpacingAction = new SpacingAction(new SpacingSetting[] {
            new SpacingSetting(ScriptElementFactory.kLayoutSceneSpacingModePropertyInfo, ScriptElementFactory.kLayoutSceneSpacingPropertyInfo),
            new SpacingSetting(ScriptElementFactory.kLayoutStepSpacingModePropertyInfo, ScriptElementFactory.kLayoutStepSpacingPropertyInfo)
        });
        fSceneSpacingItem = new ActionContributionItem(fSceneSpacingAction);

        fClearTitlePageAction = new Action(fI18n.format(Messages.TEXTS_REGENERATE_TITLE_PAGE), IAction.AS_PUSH_BUTTON) {
            public void run() {
                // Regenerating runs in its own compound edit, labelled with this action's text.
                try {
                    fDocument.startCompoundEdit();
                    fDocument.generateTitlePage(fCurrentGenerator.getTitlePagePropertyID());
                } finally {
                    fDocument.endCompoundEdit(getText());
                }

                if (!fShowTitlePageAction.isChecked()) {
                    // show title page action
                    fShowTitlePageAction.setChecked(true);
                    fShowTitlePageAction.run();
                }
            }
        };

        fShowPreTextAction = new Action(fI18n.format(Messages.TEXTS_SHOW_PRETEXT), IAction.AS_CHECK_BOX) {
            public void run() {
                try {
                    // With no generator or no plot there is nowhere to store the flag, so the
                    // check is cleared.
                    if ((fCurrentGenerator == null) || (fCurrentGenerator.getPlot() == null)) {
                        setChecked(false);
                        return;
                    }

                    fDocument.startCompoundEdit();
                    fCurrentGenerator.getPlot().setValue(this, fCurrentGenerator.getShowPreTextPropertyID(), isChecked());

                    if (isChecked()) {
                        // move view to pretext
                        fCurrentGenerator.sync();
                        int preTextID = fCurrentGenerator.getPreTextPropertyID();

                        // Scrolls to the first part that shows the pretext property. If no part
                        // matches, the view stays where it is.
                        Iterator iterator = fCurrentGenerator.iterator();
                        while (iterator.hasNext()) {
                            ElementTextPart part = (ElementTextPart) iterator.next();
                            if (part.getTextPropertyID() == preTextID) {
                                fCurrentGenerator.scrollOffsetIntoView(part.getTextOffset(), true, true, true);
                                break;
                            }
                        }
                    }
                } finally {
                    // The undo label follows the new state, naming either showing or hiding the
                    // pretext.
                    if (isChecked()) {
                        fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_SHOW_PRETEXT));
                    } else {
                        fDocument.endCompoundEdit(fI18n.format(Messages.TEXTS_HIDE_PRETEXT));
                    }
                }
            }
        };
        
        fRemoveEmptyLinesAction = new RemoveEmptyLinesAction(this);

        fUseFormattingPopupAction = new Action(fI18n.format(Messages.TEXTS_USE_FORMATTING_POPUP), IAction.AS_CHECK_BOX) {
            public void run() {
                boolean useFormattingPopup = isChecked();

                // Movie scripts keep their own popup setting. Turning the popup on there also
                // switches global auto-format off. Turning it off does not switch auto-format back
                // on.
                if ((fDocument.getType() == DocumentType.MOVIE) && (fCurrentGenerator == fScriptGenerator)) {
                    OneTimeInfos.setUseFormattingPopupScript(useFormattingPopup);

                    if (useFormattingPopup) {
                        // turn auto-formatting off
                        FormattingActions.setGlobalAutoFormatEnabled(false);
                    }
                } else {
                    OneTimeInfos.setUseFormattingPopup(useFormattingPopup);
                }
            }
        };

        fOpenAutoCorrectSettingsAction = new Action(fI18n.format(Messages.TEXTS_OPEN_AUTO_CORRECT_SETTINGS), IAction.AS_PUSH_BUTTON) {
            public void run() {
                ObriVik.showSettings(AppSettingsPanel.Page.AUTOCORRECTION, getPanelView().getMainWindow());
            }
        };

        fShowParentTextAction = new Action(fI18n.format(Messages.TEXTS_SHOW_PARENT_TEXT_LEVEL), IAction.AS_CHECK_BOX) {
            @Override
            public void run() {
                showParentElementText(isChecked(), false);
            }
        };

        fShowParentTextAction.setId("show parent text level");

        fShowFindGroupAction = new IconAction(fI18n.format(Messages.EDIT_GENERAL_FIND_REPLACE), "text normal", IAction.AS_CHECK_BOX) {
            public void run() {
                if (isChecked()) {
                    fFindReplaceGroup.show(null, true);
                } else {
                    fFindReplaceGroup.hide();
                }
            }
        };
        // MOD1 is Ctrl, or Command on macOS.
        fShowFindGroupAction.setAccelerator(SWT.MOD1 | 'F');

        fShowHelpAction = new IconAction(fI18n.format(Messages.TEXTS_HELP), "help contents", IAction.AS_CHECK_BOX) {
            public void run() {
                showHelpText(isChecked());
            }
        };

        ProxyAction pageTitleProxy = new ProxyAction(Messages.TEXTS_SHOW_TITLE_PAGE_MENU, "title page", null, IAction.AS_CHECK_BOX);
        pageTitleProxy.setProxiedAction(fShowTitlePageAction);

        fTitlePageMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_TITLE_PAGE));
        fTitlePageMenu.setImageDescriptor(IconFactory.getIcon("title page"));
        fTitlePageMenu.add(pageTitleProxy);
        fTitlePageMenu.add(fClearTitlePageAction);

        BetterMenuManager findMenu = new BetterMenuManager(fI18n.format(Messages.EDIT_ACTIONS_FIND));
        findMenu.setImageDescriptor(IconFactory.getIcon("edit find"));
        findMenu.add(fShowFindGroupAction);
        findMenu.add(fRenameCharacterAction);
        findMenu.add(fRenameLocationAction);

        fLabelActiveElementFrameAction = new Action(fI18n.format(Messages.TEXTS_SHOW_ACTIVE_ELEMENT_LABEL), IAction.AS_CHECK_BOX) {
            public void run() {
                fLabelActiveElementFrame = isChecked();

                // store settings persistently
                storeGlobalSettings();

                if (fCurrentGenerator != null) {
                    fCurrentGenerator.getControl().redraw();
                }
            }
        };
        fLabelActiveElementFrameAction.setChecked(fLabelActiveElementFrame);

        fShowActiveElementFrameAction = new Action(fI18n.format(Messages.TEXTS_SHOW_ACTIVE_ELEMENT), IAction.AS_CHECK_BOX) {
            public void run() {
                fShowActiveElementFrame = isChecked();

                // store settings persistently
                storeGlobalSettings();

                if (fCurrentGenerator != null) {
                    fCurrentGenerator.getControl().redraw();
                }

                // The label option only matters while the frame is shown. It is disabled
                // otherwise, and it shows as checked only when both flags are on.
                // fLabelActiveElementFrame itself is left unchanged, so showing the frame again
                // restores the earlier label choice.
                fLabelActiveElementFrameAction.setEnabled(fShowActiveElementFrame);
                fLabelActiveElementFrameAction.setChecked(fShowActiveElementFrame && fLabelActiveElementFrame);
            }
        };
        fShowActiveElementFrameAction.setChecked(fShowActiveElementFrame);

        fShowSceneHeadingIndicationAction = new Action(fI18n.format(Messages.TEXTS_SHOW_SCENE_HEADING_INDICATION), IAction.AS_CHECK_BOX) {
            public void run() {
                fShowSceneHeadingIndication = isChecked();

                // store settings persistently
                storeGlobalSettings();

                if (fCurrentGenerator != null) {
                    fCurrentGenerator.getControl().redraw();
                }
            }
        };
        fShowSceneHeadingIndicationAction.setChecked(fShowSceneHeadingIndication);

        fShowScriptStylesAsIconsAction = new Action(fI18n.format(Messages.TEXTS_SHOW_SCRIPT_STYLES_AS_ICONS), IAction.AS_CHECK_BOX) {
            public void run() {
                fFormattingActions.setShowScriptStylesAsIcons(isChecked());

                if (fCurrentGenerator != null) {
                    fCurrentGenerator.updateFormattingActions();
                }

                // store settings persistently
                storeGlobalSettings();
            }
        };
        // The initial check state comes from FormattingActions, not from a field of this panel.
        fShowScriptStylesAsIconsAction.setChecked(fFormattingActions.getShowScriptStylesAsIcons());

        fShowScriptStylesAsIconsItem = new ActionContributionItem(fShowScriptStylesAsIconsAction);

        // language ui
        BetterMenuManager spellingStyleMenu = new BetterMenuManager(ScriptElementFactory.kDocumentLanguagePropertyInfo.getLocalizedName(fI18n));

        fLanguageEditor.fill(spellingStyleMenu);

        BetterMenuManager spellingAndStyleMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_SPELLING_AND_STYLE_HELP));
        spellingAndStyleMenu.add(spellingStyleMenu);
        spellingAndStyleMenu.add(fInstallLanguagesItem);
        spellingAndStyleMenu.add(new Separator());
        spellingAndStyleMenu.add(fPerformSpellCheckingAction);
        spellingAndStyleMenu.add(fPerformSpellCheckingDialogAction);
        spellingAndStyleMenu.add(new Separator());
        spellingAndStyleMenu.add(fPerformStyleCheckingAction);
        spellingAndStyleMenu.add(fPerformStyleCheckingDialogAction);
        spellingAndStyleMenu.add(new Separator());
        spellingAndStyleMenu.add(fOpenAutoCorrectSettingsAction);

        BetterMenuManager cleanupMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_CLEANUP_FORMATTING));
        cleanupMenu.setImageDescriptor(IconFactory.getIcon("edit clear"));
        cleanupMenu.add(fResetFormattingAction);
        cleanupMenu.add(fRemoveEmptyLinesAction);

        Action textStatisticsAction = new Action(fI18n.format(Messages.MAIN_WINDOW_TEXT_STATISTICS), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                String elementName, countType;
                int count;
                Plot currentPlot = fPlotProvider.getCurrentPlot();

                // The count depends on the text type: steps for expose, scenes for treatment and
                // frames for script. Without a matching generator no dialog opens.
                if (fCurrentGenerator == fExposeGenerator) {
                    elementName = fI18n.format(Messages.TEXTS_EXPOSE);
                    countType = fI18n.format(Messages.OUTLINE_LEFT_STATUS_STEPS_LABEL);
                    count = ElementManager.getAllSteps(currentPlot).size();
                } else if (fCurrentGenerator == fTreatmentGenerator) {
                    elementName = fI18n.format(Messages.TEXTS_TREATMENT);
                    countType = fI18n.format(Messages.OUTLINE_LEFT_STATUS_SCENE_LABEL);
                    count = ElementManager.getAllScenes(currentPlot).size();
                } else if (fCurrentGenerator == fScriptGenerator) {
                    elementName = fI18n.format(Messages.TEXTS_SCRIPT);
                    countType = fI18n.format(Messages.TEXT_STATISTICS_DIALOG_SCRIPT_SCENES);
                    count = ElementManager.getAllFrames(currentPlot).size();
                } else {
                    return;
                }

                TextStatisticsDialog dialog = new TextStatisticsDialog(getShell(),
                        fI18n,
                        fCurrentGenerator.getDocument(),
                        fCompoundDocumentCreator,
                        elementName,
                        countType,
                        count);

                dialog.open();
            }
        };

        fTrackAndShowChangesAction = new ProxyAction(fI18n.format(com.obrivik.ui.swt.changes.Messages.CHANGES_TRACK_AND_SHOW_CHANGES), "track and show changes", null, IAction.AS_CHECK_BOX);
        fShowChangesAction = new ProxyAction(fI18n.format(com.obrivik.ui.swt.changes.Messages.CHANGES_SHOW_CHANGES), "show changes", null, IAction.AS_CHECK_BOX);
        fTrackChangesAction = new ProxyAction(fI18n.format(com.obrivik.ui.swt.changes.Messages.CHANGES_TRACK_CHANGES), "track changes", null, IAction.AS_CHECK_BOX);

        fRevisionsMenuManager = new ScriptDocumentRevisionsMenuManager(fDocument);

        BetterMenuManager numberingMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_NUMBERING));

        numberingMenu.add(fShowNumberingAction);
        fShowSubNumberingItem = new ActionContributionItem(fShowSubNumberingAction);
        numberingMenu.add(fShowSubNumberingItem);
        numberingMenu.add(new Separator());
        numberingMenu.add(fLockNumberingAction);
        numberingMenu.add(fUnlockNumberingAction);
        numberingMenu.add(new Separator());
        numberingMenu.add(fAddDialogNumbersItem);
        numberingMenu.add(fRemoveDialogNumbersItem);

        BetterMenuManager showMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_SHOW_MENU));
        showMenu.add(fShowActiveElementFrameAction);
        showMenu.add(fLabelActiveElementFrameAction);
        if (fDocument.getType() == DocumentType.MOVIE) {
            showMenu.add(fShowSceneHeadingIndicationAction);
        }

        fChangesMenu = new BetterMenuManager(fI18n.format(Messages.TEXTS_CHANGES));

        fillChangesMenu(fChangesMenu);

        ReportsMenuManager reportsMenuManager = view.getMainWindow().getReportsMenuManager();

        fGenerateDialogBookItem = new ActionContributionItem(reportsMenuManager.getDialogBookAction());

        fInsertLineBreakAction = new Action(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY_LINE_BREAK), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                if (fCurrentGenerator != null) {
                    fCurrentGenerator.insertLineBreak();
                }
            }
        };

        // Shift+Enter inserts a line break, and MOD1+Shift+Enter a page break.
        fInsertLineBreakAction.setAccelerator(SWT.SHIFT | SWT.CR);

        fInsertPageBreakAction = new Action(fI18n.format(Messages.ELEMENT_MANAGEMENT_ACTIONS_ADD_MANUALLY_PAGE_BREAK), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run() {
                if (fCurrentGenerator != null) {
                    fCurrentGenerator.insertPageBreak();
                }
            }
        };

        fInsertPageBreakAction.setAccelerator(SWT.MOD1 | SWT.SHIFT | SWT.CR);

        fInsertImageAction = new ProxyAction(fI18n.format(Messages.TEXTS_INSERT_IMAGE), fFormattingActions.getInsertImageAction());
        fInsertAnnotationAction = new ProxyAction(fI18n.format(Messages.TEXTS_ANNOTATION), fFormattingActions.getInsertAnnotationAction());
        fInsertFootnoteAction = new ProxyAction(fI18n.format(Messages.TEXTS_FOOTNOTE), fFormattingActions.getInsertFootnoteAction());

        fGearMenuManager = createGearMenuManager();

        fGearMenuManager.add(numberingMenu);
        fGearMenuManager.add(fTreatmentSceneHeadingsItem);
        fGearMenuManager.add(fNewPageBeforeElementAction);
        fGearMenuManager.add(fSceneSpacingItem);
        fGearMenuManager.add(fStepSpacingItem);
        fGearMenuManager.add(fStandardLayoutItem);
        fGearMenuManager.add(fConfigureLayoutAction);
        fGearMenuManager.add(cleanupMenu);
        if (fDocument.getType() == DocumentType.MOVIE) {
            fGearMenuManager.add(fShowScriptStylesAsIconsItem);
        }
        fGearMenuManager.add(fUseFormattingPopupAction);
        fGearMenuManager.add(new Separator());
        fGearMenuManager.add(zoomMenu);
        fGearMenuManager.add(fTitlePageMenu);
        fGearMenuManager.add(fShowPreTextAction);
        fGearMenuManager.add(fTextScopeStepItem);
        fGearMenuManager.add(fTextScopeSceneItem);
        fGearMenuManager.add(fShowParentTextAction);
        fGearMenuManager.add(new Separator());
        fGearMenuManager.add(findMenu);
        fGearMenuManager.add(fChangesMenu);
        fGearMenuManager.add(spellingAndStyleMenu);
        fGearMenuManager.add(textStatisticsAction);
        fGearMenuManager.add(fGenerateDialogBookItem);
        fGearMenuManager.add(showMenu);
        fGearMenuManager.add(fShowHelpAction);

        // The debug submenu is added only when debug actions are switched on.
        if (ObriVik.sShowDebugActions) {
            fGearMenuManager.add(new Separator());
            BetterMenuManager debugMenu = new BetterMenuManager("Debug");

            debugMenu.add(new DebugTextLayoutAction());
            debugMenu.add(new DebugElementTextPartsAction());
            debugMenu.add(new Action("Enable style filter", IAction.AS_CHECK_BOX) {
                @Override
                public void run() {
                    fCurrentGenerator.setParagraphStyleFilterEnabled(isChecked());
                }
            });

            fGearMenuManager.add(debugMenu);
        }
        
        // Refreshes the gear menu once, after all items are in place.
        fGearMenuManager.update(true);
    }
}
