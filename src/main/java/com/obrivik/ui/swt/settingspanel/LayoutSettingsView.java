/*
 * Builds an SWT panel that edits the page, text, numbering and extra layout properties of a script
 * document's text settings, with a live paged preview beside the controls. Property editors are
 * kept in groups by the container they bind to: the document, the current text settings, that
 * settings' effective layout template, a global properties container, or the paragraph settings
 * picked in the text element combo. setTextSettings is the entry point: it rebinds every group,
 * refills the template combo, shows or hides the numbering and extra tabs and schedules a preview
 * rebuild. Editor listeners and text settings events all go through one coalesced asyncExec task
 * that either rebuilds or repaginates the preview. The shared fSettingComboIndex flag makes combo
 * selection handlers ignore selections that the code itself makes.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.LockNumberingEdit;
import com.obrivik.edit.TextLevelManager;
import com.obrivik.edit.UnlockNumberingEdit;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.model.DocumentType;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.compound_text.ScriptPageBreakInfoProvider;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.ColorPropertyInfo;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.ExposeTextSettings;
import com.obrivik.model.textsettings.FooterSettingsPropertyInfos;
import com.obrivik.model.textsettings.HeaderFooterSettings;
import com.obrivik.model.textsettings.HeaderSettingsPropertyInfos;
import com.obrivik.model.textsettings.ParagraphSettings;
import com.obrivik.model.textsettings.ParagraphSettingsPropertyInfos;
import com.obrivik.model.textsettings.ParagraphSettingsSpec;
import com.obrivik.model.textsettings.ProxyTextSettingsTemplate;
import com.obrivik.model.textsettings.ScriptTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.textsettings.TextSettingsTemplate;
import com.obrivik.model.textsettings.TreatmentTextSettings;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.util.LockNumberingAction;
import com.obrivik.ui.swt.mainpanels.util.UnlockNumberingAction;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.property.BooleanPropertyEditor;
import com.obrivik.ui.swt.property.ColorPropertyEditor;
import com.obrivik.ui.swt.property.IntegerPropertyEditor;
import com.obrivik.ui.swt.property.LengthPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyRadioEditor;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.property.SinglePropertyEditor.PropertyEditorListener;
import com.obrivik.ui.swt.text.AbstractCharacterStyleFilter;
import com.obrivik.ui.swt.text.AbstractParagraphStyleFilter;
import com.obrivik.ui.swt.text.CharacterStyleFilter;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.text.ParagraphStyleFilter;
import com.obrivik.ui.swt.util.CollapsibleSectionView;
import com.obrivik.ui.swt.util.CollapsibleSectionView.ShowControlVeto;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.SectionView;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.ToolBar;

/**
 * The left grid column holds the template chooser and four settings tabs, and the right column
 * holds the read-only preview; most behaviour hangs off listeners created while the controls are
 * built.
 */
public class LayoutSettingsView extends AbstractDocumentSettingsView
{
    /**
     * Used only by rebuildDocument, to turn the real document into the exposé, treatment or script
     * document shown in the preview.
     */
    private final CompoundDocumentCreator fCompoundDocumentCreator;
    /**
     * Wraps each template copy (transfer from current, import from a file) in one compound edit,
     * so each copy undoes as a single step.
     */
    private final EditManager fEditManager;
    
    /**
     * Drives the preview control; rebuildDocument and adoptPageModel replace its page model and
     * page break info provider.
     */
    private PagedTextEditor fPageEditor;
    /**
     * Preview content, created empty in initPagePreview, then emptied and refilled on every
     * rebuild.
     */
    private Document fPreviewDocument;
    private TabFolder fControlsTabs;
    private PagedText fPagePreview;
    /**
     * Pass-through style filters installed on the preview editor in initPagePreview; both return
     * the incoming styles unchanged.
     */
    private AbstractCharacterStyleFilter fCharacterStyleFilter;
    private AbstractParagraphStyleFilter fParagraphStyleFilter;
    
    /**
     * Display labels offered in the text element combo, in combo order with separators left out;
     * setParagraphStyle uses a position in this list as the combo index.
     */
    private final List<String> fTextElements;
    /**
     * Bound once to the ScriptDocument in createControls, after all tabs have added their editors;
     * setTextSettings never rebinds this group.
     */
    private final List<PropertyEditor> fDocumentEditors;
    /**
     * Bound to the current TextSettings object in setTextSettings and unbound with null on
     * disposal.
     */
    private final List<PropertyEditor> fTextSettingsEditors;
    /**
     * Bound to the effective template of the current text settings in adoptLayoutTemplate, and
     * enabled only while that template is not built-in.
     */
    private final List<PropertyEditor> fTextSettingsTemplateEditors;
    /**
     * Bound to the global properties container passed to setTextSettings; holds the scene heading
     * layout and dialog page break editors.
     */
    private final List<PropertyEditor> fGlobalEditors;
    /**
     * Per-tab label lists; each is assigned to the inherited fCurrentLabelControls before its tab
     * is built, so labels created for that tab are collected into it.
     */
    private final List<Control> fPageLabelControls;
    private final List<Control> fTextLabelControls;
    private final List<Control> fNumberingLabelControls;
    private final List<Control> fExtraLabelControls;
    /**
     * Maps a display label to an internal paragraph settings name; entries are only ever added, so
     * labels from earlier text settings keep resolving.
     */
    private final HashMap<String, String> fParagraphSettingsNameMap;
    // Text settings class name => selected paragraph settings name
    private final HashMap<String, String> fSelectedTextElementMap;
    
    /**
     * Kept in fields because adoptExtraPages disposes the numbering and extra tab items and later
     * attaches these same composites to newly created items.
     */
    private ScrolledComposite fExtraContents;
    private ScrolledComposite fNumberingContents;
    
    /**
     * Lists templates as radio actions plus two copy actions; selecting an entry writes the
     * template index into the current text settings rather than changing editors directly.
     */
    private MenuCombo fLayoutTemplateCombo;
    /**
     * Shown only when the chosen template has a non-empty description; the spacer fills the first
     * grid column so the description lines up under the combo, and both are toggled together.
     */
    private Label fLayoutTemplateDescription;
    private Label fLayoutTemplateDescriptionSpacer;
    private Label fTextSettingsDescriptionLabel;
    
    /**
     * Sections whose visibility and title adoptExtraPages adjusts per text settings class; the
     * scene heading and more-and-continued sections stay null for documents that are not movies.
     */
    private SettingsCollapsibleSectionView fSceneHeadingSection;
    private SettingsCollapsibleSectionView fElementSpacingSection;
    private SettingsCollapsibleSectionView fMoreAndContinuedSection;
    
    private Label fTextElementLabel;
    private MenuCombo fTextElementCombo;
    /**
     * True while the code itself selects combo entries; the text element and paper format
     * selection listeners return early while it is set, so a programmatic selection is never
     * written back into the model.
     */
    private boolean fSettingComboIndex = false;
    
    private HeaderFooterSettingsView fHeaderFooterSettingsView;
    
    /**
     * Current text settings; null before the first setTextSettings call and after disposal. Vetoes
     * and listeners read it at the time they run, not at the time they were created.
     */
    private TextSettings fTextSettings;
    /**
     * Registered on the current text settings only; setTextSettings moves it from the old object
     * to the new one.
     */
    private final TextSettings.TextSettingsListener fTextSettingsListener;
    
    // Container for the global layout properties.
    private PropertyContainer fGlobalPropertiesContainer;
    
    /**
     * False while the effective template is built-in or no text settings are set; recomputed in
     * adoptLayoutTemplate and read by the line spacing presets, the paper combo and the header and
     * footer mode controls.
     */
    private boolean fEditingEnabled = true;
    
    /**
     * Owned by this view: created in the constructor and disposed in its dispose listener.
     */
    private final Color fDarkLabelColor;
    
    public LayoutSettingsView(Composite parent, ScriptDocument document,
            CompoundDocumentCreator compoundDocumentCreator, EditManager editManager)
    {
        super(parent, document);
        
        fCompoundDocumentCreator = compoundDocumentCreator;
        fEditManager = editManager;
        fTextElements = new ArrayList<String>();
        fDocumentEditors = new ArrayList<PropertyEditor>();
        fTextSettingsEditors = new ArrayList<PropertyEditor>();
        fTextSettingsTemplateEditors = new ArrayList<PropertyEditor>();
        fGlobalEditors = new ArrayList<PropertyEditor>();
        fPageLabelControls = new ArrayList<Control>();
        fTextLabelControls = new ArrayList<Control>();
        fNumberingLabelControls = new ArrayList<Control>();
        fExtraLabelControls = new ArrayList<Control>();
        fParagraphSettingsNameMap = new HashMap<String, String>();
        fSelectedTextElementMap = new HashMap<String, String>();

        final Color foregroundColor =
            getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND);
        // Blends one part widget foreground with two parts description colour per channel, so a
        // foreground red of 0 and a description red of 150 give (0 + 300) / 3 = 100. Used to dim
        // section titles while editing is disabled.
        fDarkLabelColor = new Color(getDisplay(), 
                (foregroundColor.getRed() + fDescriptionColor.getRed() * 2) / 3,
                (foregroundColor.getGreen() + fDescriptionColor.getGreen() * 2) / 3,
                (foregroundColor.getBlue() + fDescriptionColor.getBlue() * 2) / 3);

        // Layout stays deferred while the many child controls are created and measured; it is
        // turned back on as the last step of the constructor.
        setLayoutDeferred(true);
        
        // Two columns: the controls composite first, then the preview composite from
        // initPagePreview; spacing and margins are doubled from the grid defaults.
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing *= 2;
        layout.marginWidth *= 2;
        layout.marginHeight *= 2;
        
        setLayout(layout);

        // Controls are created before the preview, which places them in the first grid column; the
        // combo listener below needs fTextElementCombo, which createControls creates.
        final Composite controlsComposite = createControls(this, document);
        initPagePreview();
        
        fTextElementCombo.setNoSelectionText(fI18n.format(Messages.LayoutSettingsView_Select));
        // When the user picks a text element, the text element editors are rebound to the matching
        // paragraph settings of the effective template; selections made by the code are ignored
        // through the guard flag.
        fTextElementCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (fSettingComboIndex) {
                    return;
                }
                    
                setParagraphStyle(getSelectedParagraphSettings(fTextElementCombo));
            }
        });

        // Style changes only need the page model refreshed and the preview redrawn, while the
        // all-caps flag changes the preview text itself and therefore forces a full rebuild.
        fTextSettingsListener = new TextSettings.TextSettingsListener() {
            @Override
            public void textStylesChanged(TextSettings styleProvider)
            {
                schedulePreviewDocumentUpdate();
            }

            @Override
            public void propertyChanged(ScriptElement element, PropertyEvent event)
            {
                switch (event.getPropertyID()) {
                case PropertyIDs.PARAGRAPH_FLAGS_ALL_CAPS:
                    schedulePreviewDocumentRebuild();
                    break;
                }
            }
        };

        // On disposal every editor group is unbound, then null is passed through setParagraphStyle
        // and setTextSettings so the text element editors release their container and the text
        // settings listener is removed; the owned colour is freed last.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent e)
            {
                for (Iterator<PropertyEditor> it = fDocumentEditors.iterator(); it.hasNext();) {
                    PropertyEditor editor = it.next();
                    editor.setPropertyContainer(null);
                }
                for (Iterator<PropertyEditor> it = fTextSettingsEditors.iterator(); it.hasNext();) {
                    PropertyEditor editor = it.next();
                    editor.setPropertyContainer(null);
                }
                for (Iterator<PropertyEditor> it = fGlobalEditors.iterator(); it.hasNext();) {
                    PropertyEditor editor = it.next();
                    editor.setPropertyContainer(null);
                }
                setParagraphStyle(null);
                setTextSettings(null, null, null);
                
                fDarkLabelColor.dispose();
            }
        });
        
        // Labels are aligned before the width is measured, so the measured width already includes
        // the aligned label column.
        alignAllLabels();

        // Measured before the initially collapsed sections are collapsed, so the fixed column
        // width fits the expanded contents of every section and does not change when the user
        // expands one.
        Object layoutData = controlsComposite.getLayoutData();
        if (layoutData instanceof GridData) {
            /*
             * Fix the width of the controls column to its preferred size.
             */
            ((GridData) layoutData).widthHint = controlsComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT).x;
        }
    
        // Collapsing happens only after the width hint is fixed; reversing these steps would size
        // the column for collapsed sections.
        for (Iterator<CollapsibleSectionView> it = fInitiallyCollapsedSections.iterator(); it.hasNext();) {
            CollapsibleSectionView section = it.next();
            section.setExpanded(false);
        }

        setLayoutDeferred(false);
    }
    
    /**
     * Reveals the section with the given ID: finds it anywhere under this view, finds the tab page
     * that contains it, expands it while collapsing its collapsible siblings, then selects that
     * tab. A null ID does nothing; an unknown ID, or a section outside every tab page, only logs a
     * warning.
     */
    public void showSection(String sectionID)
    {
        if (sectionID == null) {
            return;
        }
        
        SectionView section = findSection(getChildren(), sectionID);
        if (section == null) {
            Logger.getLogger(getClass()).warn(
                    "No section '" + sectionID + "' found in layout");
            return;
        }
        
        /*
         * Find tab that contains the section.
         */

        Control tabControl = null;
        Control[] tabControls = fControlsTabs.getChildren();
        // Walks up from the section through its parents; reaching the current tab page breaks out
        // with tabControl still set, otherwise tabControl is reset to null before trying the next
        // page. A section inside the numbering composite, for example, reaches the numbering
        // scrolled composite and stops there.
        outer:
        for (int i = 0; i < tabControls.length; i++) {
            tabControl = tabControls[i];

            for (Control control = section; control != null;
                    control = control.getParent()) {
                if (control == tabControl) {
                    break outer;
                }
            }

            tabControl = null;
            continue;
        }

        if (tabControl == null) {
            Logger.getLogger(getClass()).warn(
                    "No tab contained the section '" + sectionID + "'");
            return;
        }

        /*
         * Expand the section and collapse its sibling sections.
         */
        
        Composite sectionParent = section.getParent();
        Control[] sectionControls = sectionParent.getChildren();
        // Only collapsible siblings are changed, so other controls sharing the parent keep their
        // state.
        for (int i = 0; i < sectionControls.length; i++) {
            Control control = sectionControls[i];
            if (!(control instanceof CollapsibleSectionView)) {
                continue;
            }
            
            CollapsibleSectionView collapsibleSection =
                (CollapsibleSectionView) control;
            boolean selected = (collapsibleSection == section);
            collapsibleSection.setExpanded(selected);
        }
        
        /*
         * Activate selected tab.
         */
        
        TabItem[] tabItems = fControlsTabs.getItems();
        // Tab items are matched by their control rather than by position, because adoptExtraPages
        // can dispose the numbering and extra items and recreate them at the end of the folder.
        for (int i = 0; i < tabItems.length; ++i) {
            TabItem item = tabItems[i];
            if (item.getControl() == tabControl) {
                fControlsTabs.setSelection(i);
                return;
            }
        }
        
        Logger.getLogger(getClass()).warn(
                "No tab contained the section '" + sectionID + "'");
    }
    
    /**
     * Builds the left column: the settings description label, the template combo and its
     * description, and the tab folder. Tabs are created in the order page, text, numbering, extra,
     * which makes the text tab index 1 for selectDefaultTab.
     */
    private Composite createControls(Composite parent, ScriptDocument document)
    {
        Composite controlsComposite = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.verticalSpacing *= 2;
        controlsComposite.setLayout(layout);
        controlsComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        
        fTextSettingsDescriptionLabel = new Label(controlsComposite, SWT.WRAP);
        GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
        data.horizontalSpan = 2;
        // A width hint lets the wrapping label break into lines instead of widening the column.
        data.widthHint = 200;
        fTextSettingsDescriptionLabel.setLayoutData(data);
        fTextSettingsDescriptionLabel.setForeground(fDescriptionColor);
        
        addLabel(controlsComposite, fI18n.format(
                Messages.LayoutSettingsView_Template), true, false);
        fLayoutTemplateCombo = new MenuCombo(controlsComposite, SWT.READ_ONLY,
                fI18n);
        fLayoutTemplateCombo.setFont(WidgetFactory.getSystemBoldFont());
        fLayoutTemplateCombo.setLayoutData(
                new GridData(SWT.FILL, GridData.CENTER, false, false));
        
        fLayoutTemplateDescriptionSpacer = new Label(controlsComposite, SWT.NONE);
        fLayoutTemplateDescriptionSpacer.setLayoutData(new GridData());
        
        fLayoutTemplateDescription = new Label(controlsComposite, SWT.WRAP);
        fLayoutTemplateDescription.setFont(WidgetFactory.getSystemSmallFont());
        fLayoutTemplateDescription.setForeground(fDescriptionColor);
        data = new GridData(SWT.FILL, SWT.FILL, false, false);
        data.widthHint = 150;
        fLayoutTemplateDescription.setLayoutData(data);
        
        fControlsTabs = new TabFolder(controlsComposite, SWT.TOP);
        data = new GridData(SWT.FILL, SWT.FILL, true, true);
        // The folder spans both columns of this composite, below the label and combo pairs.
        data.horizontalSpan = layout.numColumns;
        fControlsTabs.setLayoutData(data);
        
        createPageSettingsTab(fControlsTabs);
        createTextSettingsTab(fControlsTabs);
        createNumberingSettingsTab(fControlsTabs);
        createExtraSettingsTab(fControlsTabs);
        
        // Runs after every tab has been built, because the numbering tab adds its start number
        // editors to this list while it is created.
        for (Iterator<PropertyEditor> it = fDocumentEditors.iterator(); it.hasNext();) {
            PropertyEditor editor = it.next();
            editor.setPropertyContainer(document);
        }
        
        selectDefaultTab();
        
        return controlsComposite;
    }

    /**
     * Page tab: paper format, margins, and the page number, header and footer start settings, all
     * in the template editor group; HeaderFooterSettingsView appends its per-page header and
     * footer controls to the last section.
     */
    private void createPageSettingsTab(TabFolder tabFolder)
    {
        TabItem pageTab = new TabItem(tabFolder, SWT.NONE);
        pageTab.setText(fI18n.format(Messages.LayoutSettingsView_Page));
        
        VerticalScrolledComposite pageScrolledComposite =
            new VerticalScrolledComposite(tabFolder);
        
        Composite pageComposite = new Composite(pageScrolledComposite, SWT.NONE);
        pageComposite.setLayout(new GridLayout(3, false));
        
        // Labels created from here on are collected in the page label list.
        fCurrentLabelControls = fPageLabelControls;
        // The paper format section starts with no property editors of its own; addPaperSizeFields
        // adds the format combo and the width and height fields to it.
        addPaperSizeFields(pageComposite, addSection(pageComposite,
                fI18n.format(Messages.LayoutSettingsView_PaperFormat),
                false, true,
                new PropertyInfo [0],
                fTextSettingsTemplateEditors));
        
        addSection(pageComposite,
                fI18n.format(Messages.LayoutSettingsView_PageMargins),
                false, true,
                new PropertyInfo [] {
                        ScriptElementFactory.kPageMarginLeftPropertyInfo,
                        ScriptElementFactory.kPageMarginRightPropertyInfo,
                        ScriptElementFactory.kPageMarginTopPropertyInfo,
                        ScriptElementFactory.kPageMarginBottomPropertyInfo,
                },
                fTextSettingsTemplateEditors);

        SettingsCollapsibleSectionView pageNumbersSection =
            addSection(pageComposite,
                fI18n.format(Messages.LayoutSettingsView_PageNumbersHeadersFooters),
                        false, true,
                        new PropertyInfo[] {
                                ScriptElementFactory.kPageNumberStartPropertyInfo,
                                ScriptElementFactory.kPageHeaderStartPropertyInfo,
                                ScriptElementFactory.kPageFooterStartPropertyInfo,
                                ScriptElementFactory.kPageHeaderFooterConfigSeparatePropertyInfo,
                        },
                        fTextSettingsTemplateEditors);
        
        fHeaderFooterSettingsView = new HeaderFooterSettingsView(
                pageComposite, pageNumbersSection);
        
        initScrolledComposite(pageScrolledComposite, pageComposite);
        pageTab.setControl(pageScrolledComposite);
    }

    /**
     * Text tab: base font, line spacing and glyph spacing of the effective template at the top,
     * then a heading, a hint, the text element combo and the per-element controls that follow the
     * combo's selection.
     */
    private void createTextSettingsTab(TabFolder tabFolder)
    {
        TabItem textTab = new TabItem(tabFolder, SWT.NONE);
        textTab.setText(fI18n.format(Messages.LayoutSettingsView_Text));
        
        VerticalScrolledComposite textScrolledComposite =
                new VerticalScrolledComposite(tabFolder);

            Composite textComposite = new Composite(textScrolledComposite, SWT.NONE);
            textComposite.setLayout(new GridLayout(3, false));

            fCurrentLabelControls = fTextLabelControls;
            SettingsCollapsibleSectionView baseFontSection = 
                addSection(textComposite,
                    fI18n.format(Messages.LayoutSettingsView_BaseFont),
                        true, true,
                        new PropertyInfo [] {
                                ScriptElementFactory.kLayoutFontNamePropertyInfo,
                                ScriptElementFactory.kLayoutFontSizePropertyInfo,
                        },
                        fTextSettingsTemplateEditors);
            
            // Line spacing is built separately rather than listed in the section, because it needs
            // the preset toolbar next to its spinner.
            addLineSpacingFields(textComposite, baseFontSection);
            
            addControls(textComposite,
                    new PropertyInfo [] {
                            ParagraphSettingsPropertyInfos.kGlyphSpacingPropertyInfo, },
                    fTextSettingsTemplateEditors,
                    baseFontSection);
            
            // A plain heading, not collapsible; adding it to fSections lets adoptLayoutTemplate
            // recolour it along with the collapsible sections.
            SectionView textElementSection = 
                new SectionView(textComposite, fI18n.format(Messages.LayoutSettingsView_MoreOptions));
            GridData data = new GridData(SWT.FILL, GridData.CENTER, false, false);
            data.horizontalSpan = 3;
            data.verticalIndent = 10;
            textElementSection.setLayoutData(data);
            fSections.add(textElementSection);
            
            Label textElementHintLabel = new Label(textComposite, SWT.WRAP);
            textElementHintLabel.setText(fI18n.format(Messages.LayoutSettingsView_TextElementHint));
            textElementHintLabel.setForeground(fDescriptionColor);
            textElementHintLabel.setFont(WidgetFactory.getSystemSmallFont());
            data = new GridData(SWT.FILL, SWT.FILL, true, false);
            data.widthHint = 150;
            data.horizontalIndent = CollapsibleSectionView.kLabelInset;
            data.horizontalSpan = 3;
            textElementHintLabel.setLayoutData(data);

            // Kept in a field so adoptLayoutTemplate can dim it together with the combo when
            // editing is disabled.
            fTextElementLabel = addLabelForPropertyInfo(textComposite,
                    fI18n.format(Messages.LayoutSettingsView_TextElement), baseFontSection, true);
            
            fTextElementCombo = new MenuCombo(textComposite, SWT.NONE, fI18n);
            fTextElementCombo.setFont(WidgetFactory.getSystemBoldFont());
            data = new GridData(SWT.FILL, GridData.CENTER, false, false);
            data.horizontalSpan = 2;
            fTextElementCombo.setLayoutData(data);
            
            createTextElementSettingsControls(textComposite);

        initScrolledComposite(textScrolledComposite, textComposite);
        textTab.setControl(textScrolledComposite);
    }

    /**
     * Numbering tab: the element numbering section with its show switch, start numbers, placement,
     * position fields and lock buttons, then the footnote numbering section.
     */
    private void createNumberingSettingsTab(TabFolder tabFolder)
    {
        TabItem numberingTab = new TabItem(tabFolder, SWT.NONE);
        numberingTab.setText(fI18n.format(Messages.LayoutSettingsView_Numbering));

        fNumberingContents = new VerticalScrolledComposite(tabFolder);

            Composite numberingComposite = new Composite(fNumberingContents, SWT.NONE);
            numberingComposite.setLayout(new GridLayout(3, false));
            
            addDescriptionLabel(numberingComposite,
                    fI18n.format(Messages.LayoutSettingsView_NumberingPageHint), null, true);
            
            fCurrentLabelControls = fNumberingLabelControls;
            SettingsCollapsibleSectionView numberingSection = 
                addSection(numberingComposite,
                        fI18n.format(Messages.LayoutSettingsView_ElementNumbering), true, false);

            final PropertyEditor editor = addControl(numberingComposite,
                    ScriptElementFactory.kLayoutNumberingShowPropertyInfo, fTextSettingsEditors,
                    numberingSection);
            // A one-element array so the anonymous veto and listener can share a mutable flag; it
            // starts true and follows the show-numbering value once the editor reports a change.
            final boolean [] showSection = new boolean[] { true };
            // The show-numbering checkbox always stays visible, otherwise numbering could not be
            // turned back on; every other control in the section follows the flag.
            numberingSection.addShowControlVeto(new ShowControlVeto() {
                public boolean showExpandedControl(Control control)
                {
                    if (editor instanceof BooleanPropertyEditor) {
                        BooleanPropertyEditor booleanEditor =
                            (BooleanPropertyEditor) editor;
                        if (control == booleanEditor.getControl()) {
                            return true;
                        }
                    }
                    
                    return showSection[0];
                }
            });
            
            addNumberingControls(numberingComposite, numberingSection);
            
            if (editor instanceof BooleanPropertyEditor) {
                final BooleanPropertyEditor booleanEditor =
                    (BooleanPropertyEditor) editor;
                // A container switch and a value change both rebuild the preview, but only a value
                // change updates the flag and makes the section reapply its vetoes.
                booleanEditor.addListener(new PropertyEditorListener() {
                    public void propertyContainerChanged(PropertyEditor editor)
                    {
                        schedulePreviewDocumentRebuild();
                    }
                    
                    public void propertyChanged(PropertyEditor editor)
                    {
                        schedulePreviewDocumentRebuild();
                        BooleanProperty property = booleanEditor.getProperty();
                        showSection[0] = (property != null && property.getValue());
                        numberingSection.updateControlVisibility();
                    }
                });
            }
            
            addFootnoteNumberingControls(numberingComposite, addSection(
                numberingComposite, fI18n.format(Messages.LayoutSettingsView_FootnoteNumbering),
                false, false));

            initScrolledComposite(fNumberingContents, numberingComposite);
            
        numberingTab.setControl(fNumberingContents);
    }

    /**
     * Extra tab: scene heading display, spacing between steps, scenes and frames, and dialog
     * breaks; which parts appear depends on document type and on the class of the current text
     * settings.
     */
    private void createExtraSettingsTab(TabFolder tabFolder)
    {
        TabItem extraTab = new TabItem(tabFolder, SWT.NONE);
        extraTab.setText(fI18n.format(Messages.LayoutSettingsView_Extra));
        
        fExtraContents = new VerticalScrolledComposite(tabFolder);

            Composite extraComposite = new Composite(fExtraContents, SWT.NONE);
            extraComposite.setLayout(new GridLayout(3, false));
            
            addDescriptionLabel(extraComposite, fI18n.format(Messages.LayoutSettingsView_ExtraPageHint),
                    null, true);
            
            fCurrentLabelControls = fExtraLabelControls;
            
            // Shared vetoes: the first hides controls for exposé settings, the second shows
            // controls only for script settings. Both compare exact classes and read fTextSettings
            // when asked.
            ShowControlVeto notExposeVeto = new ShowControlVeto() {
                public boolean showExpandedControl(Control control)
                {
                    return (fTextSettings.getClass() != ExposeTextSettings.class);
                }
            };
            
            ShowControlVeto scriptVeto = new ShowControlVeto() {
                public boolean showExpandedControl(Control control)
                {
                    return (fTextSettings.getClass() == ScriptTextSettings.class);
                }
            };
            
            // Scene heading and dialog break sections exist only for movie documents, which is why
            // their fields can stay null.
            if (fDocument.getType() == DocumentType.MOVIE) {
                /*
                 * Scene Headings
                 */

                fSceneHeadingSection = addSection(extraComposite, 
                        fI18n.format(Messages.LayoutSettingsView_SceneHeadings),
                            false, false, new PropertyInfo[0], fTextSettingsEditors);

                addSceneHeadingLayoutControls(
                        extraComposite, fSceneHeadingSection, notExposeVeto);
            }
            
            /*
             * Spacing Between Steps, Frames and Scenes
             */

            fElementSpacingSection = addSection(extraComposite, 
                    fI18n.format(Messages.LayoutSettingsView_SpacingBetweenStepsScenes),
                        false, false, new PropertyInfo[0], fTextSettingsEditors);
            
            // Step spacing has no veto and is always offered, scene spacing is hidden for exposé
            // settings, and frame spacing appears only for script settings.
            addElementSpacingControls(extraComposite, fElementSpacingSection,
                    ScriptElementFactory.kLayoutStepSpacingModePropertyInfo,
                    ScriptElementFactory.kLayoutStepSpacingPropertyInfo,
                    null /* showControlVeto */);
            
            addElementSpacingControls(extraComposite, fElementSpacingSection,
                    ScriptElementFactory.kLayoutSceneSpacingModePropertyInfo,
                    ScriptElementFactory.kLayoutSceneSpacingPropertyInfo,
                    notExposeVeto);
            
            addElementSpacingControls(extraComposite, fElementSpacingSection,
                    ScriptElementFactory.kLayoutFrameSpacingModePropertyInfo,
                    ScriptElementFactory.kLayoutFrameSpacingPropertyInfo,
                    scriptVeto);
            
            /*
             * Dialog Breaks
             */
            
            if (fDocument.getType() == DocumentType.MOVIE) {
                // Dialog page breaks belong to the global container, so the section binds through
                // fGlobalEditors; any change rebuilds the preview because rebuildDocument installs
                // a page break provider only while this flag is on.
                fMoreAndContinuedSection = addSection(extraComposite, 
                        fI18n.format(Messages.LayoutSettingsView_MoreAndContinued),
                            false, false, new PropertyInfo[0], fGlobalEditors);
    
                PropertyEditor editor = addControl(extraComposite,
                        ScriptElementFactory.kDialogPageBreaksPropertyInfo, fGlobalEditors,
                        fMoreAndContinuedSection);
                
                if (editor instanceof BooleanPropertyEditor) {
                    BooleanPropertyEditor booleanEditor = (BooleanPropertyEditor) editor;
                    booleanEditor.addListener(new PropertyEditorListener() {
                        public void propertyContainerChanged(PropertyEditor editor)
                        {
                            schedulePreviewDocumentRebuild();
                        }
                        
                        public void propertyChanged(PropertyEditor editor)
                        {
                            schedulePreviewDocumentRebuild();
                        }
                    });
                }
            }

        initScrolledComposite(fExtraContents, extraComposite);
        extraTab.setControl(fExtraContents);
    }
    
    /**
     * Adds the per-element controls; every editor goes into the inherited fTextElementEditors
     * group, which setParagraphStyle binds to the paragraph settings chosen in the text element
     * combo.
     */
    private Composite createTextElementSettingsControls(Composite composite)
    {
        SettingsCollapsibleSectionView fontSection = 
            addSection(composite, fI18n.format(Messages.LayoutSettingsView_Font),
                    true, true,
                    new PropertyInfo [] {
                            ParagraphSettingsPropertyInfos.kOverriddenFontNamePropertyInfo,
                            ParagraphSettingsPropertyInfos.kFontSizePropertyInfo,
                    }, fTextElementEditors);
        
        addFontAttributeControls(composite, fontSection, fTextElementEditors);

        addControls(composite, new PropertyInfo [] {
                ParagraphSettingsPropertyInfos.kAlignmentPropertyInfo,
                ParagraphSettingsPropertyInfos.kLineSpacingPropertyInfo,
                ParagraphSettingsPropertyInfos.kGlyphSpacingPropertyInfo, }, fTextElementEditors, fontSection);

        addSection(composite,
                fI18n.format(Messages.LayoutSettingsView_IndentsSpacings),
                false, true,
                new PropertyInfo [] {
                        ParagraphSettingsPropertyInfos.kLeftIndentPropertyInfo,
                        ParagraphSettingsPropertyInfos.kRightIndentPropertyInfo,
                        ParagraphSettingsPropertyInfos.kFirstLineIndentPropertyInfo,
                        ParagraphSettingsPropertyInfos.kSpacingTopPropertyInfo,
                        ParagraphSettingsPropertyInfos.kSpacingBottomPropertyInfo,
                },
                fTextElementEditors);
        
        SettingsCollapsibleSectionView pageBreaksSection = 
            addSection(composite, fI18n.format(Messages.LayoutSettingsView_PageBreaks),
                    false, true,
                    new PropertyInfo [] {
                           ParagraphSettingsPropertyInfos.kNoPageBreakAfterPropertyInfo, },
                    fTextElementEditors);
        
        Label label = addDescriptionLabel(composite, fI18n.format(
                Messages.LayoutSettingsView_PageBreaksMinLinesLabel), pageBreaksSection, false);
        // Extra top indent separates the minimum-lines block from the no-break-after option above
        // it.
        if (label.getLayoutData() instanceof GridData) {
            ((GridData) label.getLayoutData()).verticalIndent += 10;
        }
        
        // Minimum lines before and after a page break, each followed by its own hint label.
        addControls(composite, new PropertyInfo [] {
                ParagraphSettingsPropertyInfos.kLinesBeforePageBreakPropertyInfo, },
                fTextElementEditors, pageBreaksSection);
        
        addDescriptionLabel(composite, fI18n.format(
                Messages.LayoutSettingsView_PageBreaksMinLinesHintBefore), pageBreaksSection);
        
        addControls(composite, new PropertyInfo [] {
                ParagraphSettingsPropertyInfos.kLinesAfterPageBreakPropertyInfo, },
                fTextElementEditors, pageBreaksSection);

        addDescriptionLabel(composite, fI18n.format(
                Messages.LayoutSettingsView_PageBreaksMinLinesHintAfter), pageBreaksSection);
        
        return composite;
    }
    
    /**
     * Passes the paragraph settings infos for bold, italic, underline, strikeout and all caps,
     * plus the foreground and background colours.
     */
    private void addFontAttributeControls(Composite composite,
            SettingsCollapsibleSectionView section,
            List<PropertyEditor> editors)
    {
        addFontAttributeControls(composite, section,
                new BooleanPropertyInfo [] {
                        ParagraphSettingsPropertyInfos.kFontBoldPropertyInfo,
                        ParagraphSettingsPropertyInfos.kFontItalicPropertyInfo,
                        ParagraphSettingsPropertyInfos.kFontUnderlinePropertyInfo,
                        ParagraphSettingsPropertyInfos.kFontStrikeoutPropertyInfo,
                        ParagraphSettingsPropertyInfos.kFlagsAllCapsPropertyInfo,
                },
                ParagraphSettingsPropertyInfos.kFontFgColorPropertyInfo,
                ParagraphSettingsPropertyInfos.kFontBgColorPropertyInfo,
                editors);
    }

    /**
     * Adds a labelled toggle toolbar for the boolean attributes and appends foreground and
     * background colour editors to that same toolbar, so all attributes sit in one row; the colour
     * editors join the given group here.
     */
    private void addFontAttributeControls(Composite composite,
            SettingsCollapsibleSectionView section,
            BooleanPropertyInfo [] booleanProperties,
            ColorPropertyInfo foregroundColorProperty,
            ColorPropertyInfo backgroundColorProperty,
            List<PropertyEditor> editors)
    {
        final ToolBarManager toolBarManager = addToggleToolBar(composite,
                fI18n.format(Messages.LayoutSettingsView_FontAttributes),
                booleanProperties, editors, section);
        
        ColorPropertyEditor editor = addColorField(toolBarManager, foregroundColorProperty);
        editor.setIconName("format text color overlay");
        editors.add(editor);
        editor = addColorField(toolBarManager, backgroundColorProperty);
        editor.setIconName("format text highlight overlay");
        editors.add(editor);
    }
    
    /**
     * Builds the line spacing row: a toolbar of three presets, a spinner and a unit combo, all
     * editing the template's line spacing through one LengthPropertyEditor in the template editor
     * group.
     */
    private void addLineSpacingFields(Composite composite, SettingsCollapsibleSectionView section)
    {
        final LengthPropertyInfo lineSpacingProperty = ParagraphSettingsPropertyInfos.kLineSpacingPropertyInfo;
      
        Label label = addLabel(composite, lineSpacingProperty.getLocalizedName(fI18n), false, true);
        GridData data = new GridData(SWT.BEGINNING, GridData.CENTER, false, false);
        data.horizontalIndent = CollapsibleSectionView.kLabelInset;
        label.setLayoutData(data);

        Composite spinnerComposite = new Composite(composite, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        spinnerComposite.setLayout(layout);
        spinnerComposite.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        
        final ToolBar toolBar =
            new ToolBar(spinnerComposite, SWT.FLAT | SWT.RIGHT);
        toolBar.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));

        final Spinner spinner = new Spinner(spinnerComposite, SWT.BORDER);
        // Two decimal digits, so a spinner selection of 15000 shows as 150.00.
        spinner.setDigits(2);
        spinner.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));

        final MenuCombo unitCombo = new MenuCombo(composite, SWT.READ_ONLY, fI18n);
        unitCombo.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
        
        if (section != null) {
            section.addControl(spinner);
            section.addControl(unitCombo);
        }
        addDescriptionToolTip(lineSpacingProperty, new Control [] { spinner });
        
        final LengthPropertyEditor editor = new LengthPropertyEditor(spinner, unitCombo, lineSpacingProperty);
        fTextSettingsTemplateEditors.add(editor);
        
        if (section != null) {
            section.addControl(label);
            section.addControl(spinnerComposite);
        }
        
        // Each preset writes a fixed length into the bound property and does nothing while no
        // property is bound.
        final Action singleLine = new IconAction(fI18n.format(Messages.LayoutSettingsView_LineSpacing100),
                "format line spacing normal", IAction.AS_CHECK_BOX) {

            public void run()
            {
                LengthProperty property = editor.getProperty();
                if (property != null) {
                    property.setValue(this, Length.HUNDRED_PERCENT, true);
                }
            }};

        final Action oneAndHalfLineAction = new IconAction(fI18n.format(Messages.LayoutSettingsView_LineSpacing150),
                "format line spacing double", IAction.AS_CHECK_BOX) {

            public void run()
            {
                LengthProperty property = editor.getProperty();
                if (property != null) {
                    property.setValue(this, new Length("150%fh"), true);
                }
            }};

        final Action doubleLineAction = new IconAction(fI18n.format(Messages.LayoutSettingsView_LineSpacing200),
                "format line spacing triple", IAction.AS_CHECK_BOX) {

            public void run()
            {
                LengthProperty property = editor.getProperty();
                if (property != null) {
                    property.setValue(this, new Length("200%fh"), true);
                }
            }};

        final ToolBarManager toolManager = new ToolBarManager(toolBar);
        toolManager.add(singleLine);
        toolManager.add(oneAndHalfLineAction);
        toolManager.add(doubleLineAction);
        toolManager.update(true);
        
        // Keeps the presets in step with the value: they are enabled only when editing is allowed
        // and a value exists, and a preset is checked only when the unit is FONT_SIZE_RELATIVE and
        // the number equals its percentage. A relative value of 150 checks only the middle preset;
        // an absolute length clears all three.
        editor.addListener(new PropertyEditorListener() {
            public void propertyContainerChanged(PropertyEditor editor)
            {
                adoptActions();
            }

            public void propertyChanged(PropertyEditor editor)
            {
                adoptActions();
            }
            
            public void adoptActions()
            {
                LengthProperty property = editor.getProperty();
                Length length = null;
                if (property != null) {
                    length = property.getValue();
                }
                
                boolean enabled = fEditingEnabled && length != null;
                singleLine.setEnabled(enabled);
                oneAndHalfLineAction.setEnabled(enabled);
                doubleLineAction.setEnabled(enabled);
                if (enabled && length.getUnit() == Length.Unit.FONT_SIZE_RELATIVE) {
                    singleLine.setChecked(length.getValue() == 100.0f);
                    oneAndHalfLineAction.setChecked(length.getValue() == 150.0f);
                    doubleLineAction.setChecked(length.getValue() == 200.0f);
                } else {
                    singleLine.setChecked(false);
                    oneAndHalfLineAction.setChecked(false);
                    doubleLineAction.setChecked(false);
                }
            }
        });
    }
    
    /**
     * Adds a preset combo plus width and height fields to the paper format section; choosing a
     * preset writes both lengths, and any change to either length reselects the matching preset or
     * none.
     */
    private void addPaperSizeFields(Composite composite, SettingsCollapsibleSectionView section)
    {
        final LengthPropertyInfo pageWidthPropertyInfo = ScriptElementFactory.kPageWidthPropertyInfo;
        final LengthPropertyInfo pageHeightPropertyInfo = ScriptElementFactory.kPageHeightPropertyInfo;

        Label label = addLabel(composite, fI18n.format(
                Messages.LayoutSettingsView_Format), false, true);
        GridData data = new GridData(SWT.FILL, GridData.CENTER, false, false);
        data.horizontalIndent = CollapsibleSectionView.kLabelInset;
        label.setLayoutData(data);

        final MenuCombo paperComboBox = new MenuCombo(composite, SWT.NONE, fI18n);
        paperComboBox.setNoSelectionText(fI18n.format(
                Messages.LayoutSettingsView_PaperFormatUser));
        data = new GridData(SWT.FILL, GridData.CENTER, true, false);
        data.horizontalSpan = 2;
        paperComboBox.setLayoutData(data);
        
        if (section != null) {
            section.addControl(label);
            section.addControl(paperComboBox);
        }

        // Local value type for one preset: a display name and width and height strings that are
        // parsed into Length when used.
        class PaperSize
        {
            final String name;
            final String width;
            final String height;
            
            PaperSize(String name, String width, String height)
            {
                this.name = name;
                this.width = width;
                this.height = height;
            }
        }
        
        // Combo index equals array index; both the selection listener and the matching loop rely
        // on this.
        final PaperSize [] sizes = new PaperSize [] {
                new PaperSize(fI18n.format(Messages.LayoutSettingsView_PaperFormatA4), "210mm", "297mm"),
                new PaperSize(fI18n.format(Messages.LayoutSettingsView_PaperFormatLetter), "8.5in", "11in"),
        };
        
        for (PaperSize size : sizes) {
            paperComboBox.add(size.name);
        }

        final LengthPropertyEditor widthEditor = (LengthPropertyEditor) addControl(composite, pageWidthPropertyInfo, fTextSettingsTemplateEditors, section);
        final LengthPropertyEditor heightEditor = (LengthPropertyEditor) addControl(composite, pageHeightPropertyInfo, fTextSettingsTemplateEditors, section);
        
        // Writes both dimensions of the chosen preset; an index outside the array, such as -1 for
        // no selection, or an unbound property leaves the values alone.
        paperComboBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                if (fSettingComboIndex) {
                    return;
                }
                
                int i = paperComboBox.getSelectionIndex();
                if (i >= 0 && i < sizes.length) {
                    LengthProperty width = widthEditor.getProperty();
                    LengthProperty height = heightEditor.getProperty();
                    if (width != null && height != null) {
                        PaperSize size = sizes[i];
                        width.setValue(this, new Length(size.width), true);
                        height.setValue(this, new Length(size.height), true);
                    }
                }
            }
        });
        
        // Mirrors the current size in the combo: both lengths are converted to the base unit and
        // compared with each preset, so 210mm by 297mm selects the first entry whatever unit it is
        // stored in, while swapped width and height match nothing and the combo shows its
        // no-selection text.
        PropertyEditorListener listener = new PropertyEditorListener() {
            public void propertyContainerChanged(PropertyEditor editor)
            {
                adoptActions();
            }

            public void propertyChanged(PropertyEditor editor)
            {
                adoptActions();
            }
            
            public void adoptActions()
            {
                Length width = null;
                Length height = null;
                if (widthEditor.getProperty() != null) {
                    width = widthEditor.getProperty().getValue();
                }
                if (heightEditor.getProperty() != null) {
                    height = heightEditor.getProperty().getValue();
                }
                paperComboBox.setEnabled(
                        fEditingEnabled && width != null && height != null);

                if (width != null && height != null) {
                    Length separatedWidth = width.convertToBaseUnit();
                    Length separatedHeight = height.convertToBaseUnit();
                    try {
                        // Set while selecting, so the combo's own selection listener does not
                        // write the preset back into the properties.
                        fSettingComboIndex = true;
                        paperComboBox.select(-1);
                        for (int i = 0; i < sizes.length; i++) {
                            PaperSize size = sizes[i];
                            Length sizeWidth = new Length(size.width).convertToBaseUnit();
                            Length sizeHeight = new Length(size.height).convertToBaseUnit();
                            if (sizeWidth.equals(separatedWidth) &&
                                    sizeHeight.equals(separatedHeight)) {
                                paperComboBox.select(i);
                                break;
                            }
                        }
                    } finally {
                        fSettingComboIndex = false;
                    }
                }
            }
        };
        
        widthEditor.addListener(listener);
        heightEditor.addListener(listener);
    }
    
    /**
     * Adds the element numbering controls: start numbers bound to the document, placement and
     * position fields bound to the settings and template, and the lock and unlock buttons, with
     * one veto deciding which of them show.
     */
    private void addNumberingControls(Composite composite, final SettingsCollapsibleSectionView section)
    {
        // Changing either start number renumbers the document's elements and rebuilds the preview.
        PropertyListener numbersListener = new PropertyListener() {
            public void propertyChanged(PropertyEvent event)
            {
                switch (event.getPropertyID()) {
                case PropertyIDs.NUMBERS_START_STEPS:
                case PropertyIDs.NUMBERS_START_SCENES:
                    fDocument.scheduleEnumerationUpdate();
                    schedulePreviewDocumentRebuild();
                    break;
                }
            }
            
            public void propertyAboutToChange(PropertyEvent event)
            {
            }
        };
        fDocument.addPropertyListener(ScriptElementFactory.kNumbersStartStepsPropertyInfo.getID(), numbersListener);
        fDocument.addPropertyListener(ScriptElementFactory.kNumbersStartScenesPropertyInfo.getID(), numbersListener);
        // Removed when the numbering composite is disposed, so the document stops calling into
        // this view.
        composite.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event)
            {
                fDocument.removePropertyListener(numbersListener);
            }});
        
        Label numbersStartStepsLabel = addLabelForPropertyInfo(composite, ScriptElementFactory.kNumbersStartStepsPropertyInfo, section);
        final Spinner numbersStartStepsSpinner = new Spinner(composite, SWT.BORDER);
        numbersStartStepsSpinner.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        Label numbersStartStepsUnit = addLabel(composite, "", false, false);
        section.addControl(numbersStartStepsSpinner);
        section.addControl(numbersStartStepsUnit);
        addDescriptionToolTip(ScriptElementFactory.kNumbersStartStepsPropertyInfo,
                new Control [] { numbersStartStepsSpinner });
        // These spinners edit document properties, not text settings, so they join
        // fDocumentEditors and are bound once in createControls.
        fDocumentEditors.add(new IntegerPropertyEditor(numbersStartStepsSpinner,
                ScriptElementFactory.kNumbersStartStepsPropertyInfo.getID()));

        Label numbersStartScenesLabel = addLabelForPropertyInfo(composite, ScriptElementFactory.kNumbersStartScenesPropertyInfo, section);
        final Spinner numbersStartScenesSpinner = new Spinner(composite, SWT.BORDER);
        numbersStartScenesSpinner.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        Label numbersStartScenesUnit = addLabel(composite, "", false, false);
        
        section.addControl(numbersStartScenesSpinner);
        section.addControl(numbersStartScenesUnit);
        addDescriptionToolTip(ScriptElementFactory.kNumbersStartScenesPropertyInfo,
                new Control [] { numbersStartScenesSpinner });
        fDocumentEditors.add(new IntegerPropertyEditor(numbersStartScenesSpinner,
                ScriptElementFactory.kNumbersStartScenesPropertyInfo.getID()));
        
        final OptionPropertyEditor placementEditor =
            (OptionPropertyEditor) addControl(composite, 
                    ScriptElementFactory.kLayoutNumberingPlacementPropertyInfo, fTextSettingsEditors,
                    section);
        
        final LengthPropertyInfo posLeftPropertyInfo = ScriptElementFactory.kLayoutNumberingPosLeftPropertyInfo;
        final LengthPropertyInfo posRightPropertyInfo = ScriptElementFactory.kLayoutNumberingPosRightPropertyInfo;
        
        Label posLeftLabel = addLabelForPropertyInfo(composite, posLeftPropertyInfo, section);
        final LengthPropertyEditor posLeftEditor = addLengthFields(composite, 
                new GridData(SWT.FILL, GridData.CENTER, true, false), posLeftPropertyInfo, section);
        fTextSettingsTemplateEditors.add(posLeftEditor);
        
        Label posRightLabel = addLabelForPropertyInfo(composite, posRightPropertyInfo, section);
        final LengthPropertyEditor posRightEditor = addLengthFields(composite, 
                new GridData(SWT.FILL, GridData.CENTER, true, false), posRightPropertyInfo, section);
        fTextSettingsTemplateEditors.add(posRightEditor);
        
        final boolean [] showLeftPosControls = new boolean[] { false };
        final boolean [] showRightPosControls = new boolean[] { false };
        // Position fields follow the placement flags; start-steps controls show only for exact
        // ExposeTextSettings, start-scenes controls only for exact TreatmentTextSettings or
        // ScriptTextSettings, and every other control is shown.
        section.addShowControlVeto(new ShowControlVeto() {
            public boolean showExpandedControl(Control control)
            {
                if (control == posLeftLabel ||
                        control == posLeftEditor.getControl() ||
                        control == posLeftEditor.getUnitCombo()) {
                    return showLeftPosControls[0];
                } else if (
                        control == posRightLabel ||
                        control == posRightEditor.getControl() ||
                        control == posRightEditor.getUnitCombo()) {
                    return showRightPosControls[0];
                } else if (
                        control == numbersStartStepsLabel ||
                        control == numbersStartStepsSpinner ||
                        control == numbersStartStepsUnit) {
                    return (fTextSettings != null &&
                            fTextSettings.getClass() == ExposeTextSettings.class);
                } else if (
                        control == numbersStartScenesLabel ||
                        control == numbersStartScenesSpinner ||
                        control == numbersStartScenesUnit) {
                    return (fTextSettings != null && (
                            fTextSettings.getClass() == TreatmentTextSettings.class ||
                            fTextSettings.getClass() == ScriptTextSettings.class));
                } else {
                    return true;
                }
            }});
        
        PropertyEditorListener listener = new PropertyEditorListener() {
            public void propertyContainerChanged(PropertyEditor editor)
            {
                triggerUpdate();
            }

            public void propertyChanged(PropertyEditor editor)
            {
                triggerUpdate();
            }
            
            // Placement 0 shows only the left position, 1 shows both, and 2 or any other value
            // shows neither. Layout is deferred while the flags change and the section reapplies
            // its vetoes.
            private void triggerUpdate()
            {
                boolean showLeft = false;
                boolean showRight = false;
                if (placementEditor.getProperty() != null) {
                    switch (placementEditor.getProperty().getValue()) {
                    case 2:
                        showLeft = false;
                        break;
                    case 0:
                        showLeft = true;
                        showRight = false;
                        break;
                    case 1:
                        showLeft = true;
                        showRight = true;
                        break;
                    }
                }
                setLayoutDeferred(true);
                showLeftPosControls[0] = showLeft;
                showRightPosControls[0] = showRight;
                section.updateControlVisibility();
                schedulePreviewDocumentRebuild();
                setLayoutDeferred(false);
            }
        };
        placementEditor.addListener(listener);

        Composite layoutComposite = new Composite(composite, SWT.NONE);
        layoutComposite.setLayoutData(createIndentedSingleLineLayoutData());
        GridLayout layout = new GridLayout(2, true);
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layoutComposite.setLayout(layout);
        section.addControl(layoutComposite);
        
        Button lockButton = new Button(layoutComposite, SWT.PUSH);
        lockButton.setText(fI18n.format(Messages.LayoutSettingsView_NumberingLock));
        ToolTipUtils.setWrappedToolTip(	
        		fI18n.format(Messages.LayoutSettingsView_NumberingLockToolTip),  lockButton);
        lockButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        // Lock and unlock are reported to the document as undoable edit events, so they can be
        // undone like other edits.
        lockButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                LockNumberingEdit lockEdit =
                    new LockNumberingEdit(fDocument,
                            LockNumberingAction.getLockAllElementsStringAction(fDocument, null));
                fDocument.undoableEditHappened(new UndoableEditEvent(this, lockEdit));
            }
        });
        Button unlockButton = new Button(layoutComposite, SWT.PUSH);
        unlockButton.setText(fI18n.format(Messages.LayoutSettingsView_NumberingUnlock));
        ToolTipUtils.setWrappedToolTip(	
        		fI18n.format(Messages.LayoutSettingsView_NumberingUnlockToolTip),  unlockButton);
        unlockButton.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
        unlockButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e)
            {
                UnlockNumberingEdit unlockEdit =
                    new UnlockNumberingEdit(fDocument,
                            UnlockNumberingAction.getLockAllElementsStringAction(fDocument, null));
                fDocument.undoableEditHappened(new UndoableEditEvent(this, unlockEdit));
            }
        });
    }
    
    /**
     * Footnote numbering: a first-number spinner and a scope option, both bound to the text
     * settings.
     */
    private void addFootnoteNumberingControls(Composite composite, SettingsCollapsibleSectionView section)
    {
        addLabelForPropertyInfo(composite,
                ScriptElementFactory.kLayoutFootnotesFirstNumberPropertyInfo, section);
        Spinner firstSpinner = new Spinner(composite, SWT.BORDER);
        firstSpinner.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
        Label numbersStartUnit = addLabel(composite, "", false, false);
        section.addControl(firstSpinner);
        section.addControl(numbersStartUnit);
        addDescriptionToolTip(ScriptElementFactory.kLayoutFootnotesFirstNumberPropertyInfo,
                new Control [] { firstSpinner });
        fTextSettingsEditors.add(new IntegerPropertyEditor(firstSpinner,
                ScriptElementFactory.kLayoutFootnotesFirstNumberPropertyInfo.getID()));

        addControl(composite,
                ScriptElementFactory.kLayoutFootnotesNumberScopePropertyInfo, fTextSettingsEditors,
                section);
    }
    
    /**
     * Adds the show-scene-headings checkbox (text settings) and the heading layout combo (global
     * container) with an example label; layout controls show only while headings are shown and, if
     * given, the outer veto allows them.
     */
    private void addSceneHeadingLayoutControls(Composite composite,
            SettingsCollapsibleSectionView section,
            final ShowControlVeto showControlVeto)
    {
        final BooleanPropertyInfo layoutPropertyInfo =
            ScriptElementFactory.kLayoutShowSceneHeadingsPropertyInfo;
        final BooleanPropertyEditor showEditor = addBooleanField(composite,
                createIndentedSingleLineLayoutData(), layoutPropertyInfo, section);
        fTextSettingsEditors.add(showEditor);

        final OptionPropertyInfo compositionPropertyInfo =
            ScriptElementFactory.kLayoutSceneHeadingLayoutPropertyInfo;
        Label layoutLabel = addLabelForPropertyInfo(composite, compositionPropertyInfo, section);
        final OptionPropertyEditor layoutEditor = addComboField(composite, new GridData(SWT.FILL, GridData.CENTER, true, false),
                compositionPropertyInfo, section);
        fGlobalEditors.add(layoutEditor);
        final Label layoutExample = addDescriptionLabel(composite, "", section);
        
        final boolean [] showLayoutControls = new boolean [] { true };
        
        // A container switch leaves the flag alone; only a value change of the checkbox updates it
        // and rebuilds the preview.
        final PropertyEditorListener showListener = new PropertyEditorListener() {
            public void propertyContainerChanged(PropertyEditor editor)
            {
            }

            public void propertyChanged(PropertyEditor editor)
            {
                BooleanProperty property = showEditor.getProperty();
                showLayoutControls[0] = (property != null && property.getValue());
                section.updateControlVisibility();
                schedulePreviewDocumentRebuild();
            }
        };
        showEditor.addListener(showListener);
        
        PropertyEditorListener listener;
        layoutEditor.addListener(listener = new PropertyEditorListener() {
            public void propertyContainerChanged(PropertyEditor editor)
            {
                updateDescription();
            }

            public void propertyChanged(PropertyEditor editor)
            {
                updateDescription();
            }
            
            // Layout 0 and 1 choose a localized example text; any other value or no bound property
            // leaves it empty. The label, layout and preview are only touched when the text really
            // changes, and nothing happens once the label is disposed.
            private void updateDescription()
            {
                if (layoutExample.isDisposed()) {
                    return;
                }

                String description = "";
                if (layoutEditor.getProperty() != null){
                    switch (layoutEditor.getProperty().getValue()) {
                    case 0:
                        description = fI18n.format(
                                Messages.LayoutSettingsView_SceneHeadingPreviewLeft);
                        break;
                    case 1:
                        description = fI18n.format(
                                Messages.LayoutSettingsView_SceneHeadingPreviewSplit);
                        break;
                    }
                }
                if (!layoutExample.getText().equals(description)) {
                    layoutExample.setText(description);
                    updateLayout();
                    schedulePreviewDocumentRebuild();
                }
            }
        });
        
        final PropertyEditorListener layoutListener = listener;
        
        // Both editor listeners are removed when this view is disposed.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event)
            {
                layoutEditor.removeListener(layoutListener);
                showEditor.removeListener(showListener);
            }});
        
        // The outer veto, when given, can hide the checkbox and the layout controls; when it
        // allows them, the layout controls still follow the show flag.
        section.addShowControlVeto(new ShowControlVeto() {
            public boolean showExpandedControl(Control control)
            {
                if (showControlVeto != null &&
                        (control == showEditor.getControl() ||
                         isLayoutControl(control))) {
                    if (!showControlVeto.showExpandedControl(control)) {
                        return false;
                    }
                }
                
                if (isLayoutControl(control)) {
                    return showLayoutControls[0];
                } else {
                    return true;
                }
            }

            private boolean isLayoutControl(Control control)
            {
                return control == layoutLabel ||
                    control == layoutEditor.getControl() ||
                    control == layoutExample;
            }
        });
    }
    
    /**
     * Adds a spacing mode combo and a length field for one kind of element; the length appears
     * only for mode 1, and the optional outer veto can hide the whole pair.
     */
    private void addElementSpacingControls(Composite composite,
            SettingsCollapsibleSectionView section,
            OptionPropertyInfo compositionPropertyInfo,
            LengthPropertyInfo frameSpacingPropertyInfo,
            final ShowControlVeto showControlVeto)
    {
        Label spacingModeLabel =
            addLabelForPropertyInfo(composite, compositionPropertyInfo, section);
        final OptionPropertyEditor spacingModeEditor = addComboField(composite,
                new GridData(SWT.FILL, GridData.CENTER, true, false), compositionPropertyInfo, section);
        fTextSettingsEditors.add(spacingModeEditor);
        
        Label spacingLabel =
            addLabelForPropertyInfo(composite, frameSpacingPropertyInfo, section);
        final LengthPropertyEditor spacingEditor = addLengthFields(composite, 
                new GridData(SWT.FILL, GridData.CENTER, true, false),frameSpacingPropertyInfo,
                section);
        fTextSettingsEditors.add(spacingEditor);
        
        final boolean [] showSpacingControls = new boolean [] { false };
        section.addShowControlVeto(new ShowControlVeto() {
            public boolean showExpandedControl(Control control)
            {
                if (showControlVeto != null &&
                        (control == spacingModeLabel ||
                         control == spacingModeEditor.getControl() ||
                         isLengthControl(control))) {
                    if (!showControlVeto.showExpandedControl(control)) {
                        return false;
                    }
                }
                
                if (isLengthControl(control)) {
                    return showSpacingControls[0];
                } else {
                    return true;
                }
            }

            private boolean isLengthControl(Control control)
            {
                return control == spacingLabel ||
                    control == spacingEditor.getControl() ||
                    control == spacingEditor.getUnitCombo();
            }
        });
        
        PropertyEditorListener listener = new PropertyEditorListener() {
            public void propertyContainerChanged(PropertyEditor editor)
            {
                triggerUpdate();
            }

            public void propertyChanged(PropertyEditor editor)
            {
                triggerUpdate();
            }
            
            // Mode 1 shows the length fields, any other value hides them. Controls are shown or
            // hidden directly only when the flag actually changes, and shown only if the section
            // is expanded; the preview is rebuilt either way.
            private void triggerUpdate()
            {
                boolean visible = false;
                if (spacingModeEditor.getProperty() != null) {
                    switch (spacingModeEditor.getProperty().getValue()) {
                    case 1:
                        visible = true;
                        break;
                    }
                }
                
                setLayoutDeferred(true);
                if (visible != showSpacingControls[0]) {
                    showSpacingControls[0] = visible;
                    visible = visible && section.isExpanded();
                    WidgetFactory.setControlVisible(spacingLabel, visible);
                    WidgetFactory.setControlVisible(spacingEditor.getControl(), visible);
                    WidgetFactory.setControlVisible(spacingEditor.getUnitCombo(), visible);
                    updateLayout();
                }
                schedulePreviewDocumentRebuild();
                setLayoutDeferred(false);
            }
        };
        spacingModeEditor.addListener(listener);
        
        final PropertyEditorListener spacingValueListener = new PropertyEditorListener() {
            public void propertyContainerChanged(PropertyEditor editor)
            {
            }

            public void propertyChanged(PropertyEditor editor)
            {
                schedulePreviewDocumentRebuild();
            }
        };
        spacingEditor.addListener(spacingValueListener);
        
        // Both listeners are removed when this view is disposed.
        addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event)
            {
                spacingModeEditor.removeListener(listener);
                spacingEditor.removeListener(spacingValueListener);
            }});
    }
    
    /**
     * Builds the right column: a heading and a read-only PagedText driven by a PagedTextEditor
     * that shows an empty document with default styles until the first rebuild.
     */
    private void initPagePreview()
    {
        /*
         * Create control.
         */
        
        Composite previewComposite = new Composite(this, SWT.NONE);
        previewComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout previewLayout = new GridLayout();
        previewLayout.marginWidth = 0;
        previewLayout.marginHeight = 0;
        previewComposite.setLayout(previewLayout);

        Label label = addLabel(previewComposite,
                fI18n.format(Messages.LayoutSettingsView_Preview), true, false);
        label.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, true, false));
        
        fPagePreview = new PagedText(previewComposite, SWT.V_SCROLL | SWT.BORDER);
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 250;
        data.heightHint = 350;
        fPagePreview.setLayoutData(data);
        // The preview is neither editable nor selectable, has no caret and keeps an arrow cursor.
        fPagePreview.setEditable(false);
        fPagePreview.setSelectable(false);
        fPagePreview.setCaret(null);
        fPagePreview.setCursor(fPagePreview.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        
        /*
         * Create text editor.
         */
        
        fCharacterStyleFilter = new AbstractCharacterStyleFilter() {
            public CharacterStyleRunList filterCharacterStyles(CharacterStyleFilter.Info info)
            {
                return info.getStyles();
            }};
            
        fParagraphStyleFilter = new AbstractParagraphStyleFilter() {
            public ParagraphStyle filterParagraphStyle(ParagraphStyleFilter.Info info)
            {
                return info.getStyle();
            }};
            
        ParagraphStyle defaultParagraphStyle = new ParagraphStyle(new ParagraphStyleData());
        CharacterStyle defaultCharacterStyle = new CharacterStyle(new CharacterStyleData());
        fPageEditor = new PagedTextEditor(fI18n, defaultParagraphStyle, defaultCharacterStyle);
        fPagePreview.setResizeMode(PagedText.ResizeMode.FIT_PAGE_WIDTH);
        fPageEditor.setControl(fPagePreview);
        
        fPageEditor.setCharacterStyleFilter(fCharacterStyleFilter);
        fPageEditor.setParagraphStyleFilter(fParagraphStyleFilter);
        
        // The preview document uses the same default styles that were given to the editor.
        fPreviewDocument = new DefaultDocumentFactory(fI18n).createDocument(
                defaultParagraphStyle, defaultCharacterStyle);
        fPageEditor.setDocument(fPreviewDocument);
    }
    
    /**
     * Appends one example scene heading paragraph in the primary heading style, placing the scene
     * number as the numbering settings say. Nothing is inserted when the settings lack either
     * heading style.
     */
    private void insertSceneHeading(
            TextSettings textSettings, Document document,
            String heading, String number)
    {
        ParagraphStyle paragraphStyle = textSettings.getParagraphStyle(
                ScriptTextSettings.kPrimaryHeadingSpec.name);
        CharacterStyle characterStyle = textSettings.getCharacterStyle(
                ScriptTextSettings.kPrimaryHeadingSpec.name);
        if (paragraphStyle == null || characterStyle == null) {
            return;
        }
        
        CharacterStyle numberCharacterStyle = textSettings.getCharacterStyle("heading number");
        String location = fI18n.format(Messages.LayoutSettingsView_Outside);
        String time;
        // Number "1" gets the day text and every other number the night text, so the first example
        // is a day scene and later ones are night scenes.
        if ("1".equals(number)) {
            time = fI18n.format(Messages.LayoutSettingsView_Day);
        } else {
            time = fI18n.format(Messages.LayoutSettingsView_Night);
        }
        String fullHeading = location + ". " + heading + " - " + time;
        
        String numberLeft = "";
        String numberRight = "";
        String leftSpace = "\t";
        String rightSpace = "";
        boolean showSceneNumbers = textSettings.getValue(ScriptElementFactory.kLayoutNumberingShowPropertyInfo);
        int numberingPlacement = textSettings.getValue(ScriptElementFactory.kLayoutNumberingPlacementPropertyInfo);
        // Placement 0 puts the number before a tab and the heading; 1 also adds a tab and the
        // number after it; 2 uses a tab before the number and a space before the heading. With
        // numbering off, no numbers appear and the text starts with a tab. Heading H, number 1,
        // placement 1 and layout 0 give "1", tab, "L. H - T", tab, "1", with L and T the localized
        // location and time.
        if (showSceneNumbers) {
            switch (numberingPlacement) {
            case 0:
                numberLeft = number;
                break;
            case 1:
                numberLeft = number;
                numberRight = number;
                rightSpace = "\t";
                break;
            case 2:
                numberLeft = "\t" + number;
                leftSpace = " ";
                break;
            }
        }
        
        // The split layout reorders the text to heading, tab, location/time and drops the
        // right-hand number; a right-hand tab set by placement 1 is kept.
        if (	textSettings.getValue(ScriptElementFactory.kLayoutSceneHeadingLayoutPropertyInfo) == 1) {
            fullHeading = heading + "\t" + location + "/" + time;
            numberRight = "";
        }

        String text = leftSpace + fullHeading + rightSpace;
        // Number parts use the heading number character style, the heading text uses the heading
        // style, and the closing newline takes the number style.
        document.insert(document.getTextLength(), numberLeft, numberCharacterStyle, paragraphStyle);
        document.insert(document.getTextLength(), text, characterStyle, paragraphStyle);
        if (numberRight.length() > 0) {
            document.insert(document.getTextLength(), numberRight, numberCharacterStyle, paragraphStyle);
        }
        document.append("\n", numberCharacterStyle, paragraphStyle);
    }
    
    /**
     * Coalescing state: while the first flag is set one task is already queued, and the second
     * records whether any request since then asked for a full rebuild.
     */
    private boolean fPreviewDocumentScheduled = false;
    private boolean fPreviewRebuildNeeded = false;
    
    private void schedulePreviewDocumentRebuild()
    {
        schedulePreviewDocumentUpdate(true /* rebuild */);
    }
    
    private void schedulePreviewDocumentUpdate()
    {
        schedulePreviewDocumentUpdate(false /* rebuild */);
    }
    
    /**
     * Requests merge: an update, then a rebuild, then another update before the display runs the
     * task give one queued task that performs a rebuild. The task first reapplies the template
     * state, keeps the scroll position, and works inside a transaction with redraw off; a disposed
     * view skips it.
     */
    private void schedulePreviewDocumentUpdate(boolean rebuild)
    {
        if (rebuild) {
            fPreviewRebuildNeeded = true;
        }
        
        if (fPreviewDocumentScheduled) {
            return;
        }
        
        fPreviewDocumentScheduled = true;
        getDisplay().asyncExec(new Runnable() {
            public void run()
            {
                if (isDisposed()) {
                    return;
                }
                
                adoptLayoutTemplate(fTextSettings);
                int topPixel = fPagePreview.getTopPixel();
                fPagePreview.setRedraw(false);
                fPagePreview.startTransaction();
                try {
                    if (fPreviewRebuildNeeded) {
                        rebuildDocument(fTextSettings);
                    } else {
                        adoptPageModel(fTextSettings);
                        fPagePreview.redrawNoCache();;
                    }
                    fPagePreview.setTopPixel(topPixel);
                } finally {
                    fPagePreview.endTransaction();
                    fPagePreview.setRedraw(true);
                }
                fPreviewRebuildNeeded = false;
                fPreviewDocumentScheduled = false;
            }
        });
    }
    
    /**
     * Refills the preview: uses a compound document created from the real document when the
     * settings class and document level allow it, otherwise example paragraphs for each style,
     * then refills the text element combo. Does nothing for null settings.
     */
    private void rebuildDocument(TextSettings textSettings)
    {
        if (textSettings == null) {
            return;
        }
        
        StyleExample [] exampleStyles = null;
        // Example texts are chosen by the application language.
        if (ObriVik.runsInGerman()) {
            exampleStyles = StyleExample.getGermanExamples(fI18n);
        } else {
            exampleStyles = StyleExample.getEnglishExamples(fI18n);
        }
        
        // Clearing also drops any dialog page break provider from an earlier rebuild; one is
        // installed again below only for script settings with dialog page breaks turned on.
        fPreviewDocument.remove(0, fPreviewDocument.getTextLength());
        fPageEditor.setPageBreakInfoProvider(null);
        
        boolean showExamples = true;
        DocumentAndPageModel documentAndPageModel = null;
        ExportOptions exportOptions = new ExportOptions();
        exportOptions.plot = fDocument;
        // A compound preview is built only when the settings class matches exactly and the
        // matching document level is active; each branch reads its own show-title-page flag,
        // defaulting to true.
        if (textSettings.getClass() == ExposeTextSettings.class &&
                fDocument.isLevelStepsActivated()) {
            boolean allScenes = fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_EXPOSE, true);
            documentAndPageModel = fCompoundDocumentCreator.createExposeDocument(fDocument, exportOptions,
                    allScenes, true, (ExposeTextSettings) fTextSettings);
        } else if (textSettings.getClass() == TreatmentTextSettings.class &&
                fDocument.isLevelScenesActivated()) {
            boolean allScenes = fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_TREATMENT, true);
            documentAndPageModel = fCompoundDocumentCreator.createTreatmentDocument(fDocument, exportOptions,
                    allScenes, true, (TreatmentTextSettings) fTextSettings,
                    TextSettings.getSceneHeadingLayout(fGlobalPropertiesContainer));
        } else if (textSettings.getClass() == ScriptTextSettings.class &&
                fDocument.isLevelFramesActivated()) {
            boolean allScenes = fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT, true);
            documentAndPageModel = fCompoundDocumentCreator.createScriptDocument(fDocument, exportOptions,
                    allScenes, true, (ScriptTextSettings) fTextSettings,
                    TextSettings.getSceneHeadingLayout(fGlobalPropertiesContainer), null);
            if (fGlobalPropertiesContainer.getValue(ScriptElementFactory.kDialogPageBreaksPropertyInfo)) {
                fPageEditor.setPageBreakInfoProvider(
                        new ScriptPageBreakInfoProvider(fDocument, fPreviewDocument,
                                fTextSettings));
            }
        }
        
        // A non-empty compound document replaces the preview, restyled with the current settings,
        // sets the editor's page model and suppresses the examples.
        if (documentAndPageModel != null && documentAndPageModel.document.getTextLength() > 0) {
            fPreviewDocument.remove(0, fPreviewDocument.getTextLength());
            fPageEditor.setPageModel(documentAndPageModel.pageModel);
            Document document = TextLevelManager.replaceStyles(
                    documentAndPageModel.document, textSettings);
            fPreviewDocument.setText(document);
            showExamples = false;
        }
        
        // Examples are added only when no compound document was shown and the example has text;
        // examples whose style the settings lack are skipped. Scene heading examples are numbered
        // 1, 2 and so on in order.
        int exampleIndex = 1;
        for (StyleExample style : exampleStyles) {
            ParagraphStyle paragraphStyle = textSettings.getParagraphStyle(style.styleName);
            CharacterStyle characterStyle = textSettings.getCharacterStyle(style.styleName);
            if (paragraphStyle == null || characterStyle == null) {
                continue;
            }
            
            if (showExamples && style.exampleText.length() != 0) {
                if (style.styleName.equals(ScriptTextSettings.kPrimaryHeadingSpec.name)) {
                    String number = Integer.toString(exampleIndex++);
                    insertSceneHeading(textSettings, fPreviewDocument, style.exampleText, number);
                } else {
                    fPreviewDocument.append(style.exampleText + "\n", characterStyle, paragraphStyle);
                }
            }
        }
        
        fillTextElementCombo(textSettings);
    }

    /**
     * Text element choices for non-movie documents whose settings are not script settings.
     */
    private static ParagraphSettingsSpec [] kVisibleNovelParagraphStyles =
        new ParagraphSettingsSpec [] {
            DefaultTextSettings.kNormalSpec,
            DefaultTextSettings.kHeading1Spec,
            DefaultTextSettings.kHeading2Spec,
            DefaultTextSettings.kHeading3Spec,
            DefaultTextSettings.kHeading4Spec,
            DefaultTextSettings.kHeading5Spec,
            DefaultTextSettings.kHeading6Spec,
            DefaultTextSettings.kHeading7Spec,
            DefaultTextSettings.kHeading8Spec,
            DefaultTextSettings.kHeading9Spec,
            DefaultTextSettings.kQuoteSpec,
            DefaultTextSettings.kFootnoteSpec,
    };

    /**
     * Text element choices for non-movie documents with script settings; the novel spec takes the
     * place of the normal spec.
     */
    private static ParagraphSettingsSpec [] kVisibleNovelNovelParagraphStyles =
        new ParagraphSettingsSpec [] {
            ScriptTextSettings.kNovelSpec,
            DefaultTextSettings.kHeading1Spec,
            DefaultTextSettings.kHeading2Spec,
            DefaultTextSettings.kHeading3Spec,
            DefaultTextSettings.kHeading4Spec,
            DefaultTextSettings.kHeading5Spec,
            DefaultTextSettings.kHeading6Spec,
            DefaultTextSettings.kHeading7Spec,
            DefaultTextSettings.kHeading8Spec,
            DefaultTextSettings.kHeading9Spec,
            DefaultTextSettings.kQuoteSpec,
            DefaultTextSettings.kFootnoteSpec,
    };

    /**
     * Text element choices for movie treatment settings and for movie settings of any class not
     * handled by another branch.
     */
    private static ParagraphSettingsSpec [] kVisibleMovieParagraphStyles =
        new ParagraphSettingsSpec [] {
            DefaultTextSettings.kNormalSpec,
            DefaultTextSettings.kHeading1Spec,
            DefaultTextSettings.kHeading2Spec,
            DefaultTextSettings.kHeading3Spec,
            DefaultTextSettings.kHeading4Spec,
            DefaultTextSettings.kHeading5Spec,
            DefaultTextSettings.kHeading6Spec,
            DefaultTextSettings.kHeading7Spec,
            DefaultTextSettings.kHeading8Spec,
            DefaultTextSettings.kHeading9Spec,
            DefaultTextSettings.kQuoteSpec,
            DefaultTextSettings.kFootnoteSpec,
            ScriptTextSettings.kPrimaryHeadingSpec,
    };
    
    /**
     * Text element choices for movie exposé settings.
     */
    private static ParagraphSettingsSpec [] kVisibleMovieExposeParagraphStyles =
        new ParagraphSettingsSpec [] {
            DefaultTextSettings.kNormalSpec,
            DefaultTextSettings.kHeading1Spec,
            DefaultTextSettings.kHeading2Spec,
            DefaultTextSettings.kHeading3Spec,
            DefaultTextSettings.kHeading4Spec,
            DefaultTextSettings.kHeading5Spec,
            DefaultTextSettings.kHeading6Spec,
            DefaultTextSettings.kHeading7Spec,
            DefaultTextSettings.kHeading8Spec,
            DefaultTextSettings.kHeading9Spec,
            DefaultTextSettings.kQuoteSpec,
            DefaultTextSettings.kFootnoteSpec,
    };

    /**
     * Text element choices for movie default settings; fillTextElementCombo skips a label it
     * already added, so a spec listed twice appears once.
     */
    private static ParagraphSettingsSpec [] kVisibleMovieAllParagraphStyles =
        new ParagraphSettingsSpec [] {
            DefaultTextSettings.kNormalSpec,
            DefaultTextSettings.kHeading1Spec,
            DefaultTextSettings.kHeading2Spec,
            DefaultTextSettings.kHeading3Spec,
            DefaultTextSettings.kHeading4Spec,
            DefaultTextSettings.kHeading5Spec,
            DefaultTextSettings.kHeading6Spec,
            DefaultTextSettings.kHeading7Spec,
            DefaultTextSettings.kHeading8Spec,
            DefaultTextSettings.kHeading9Spec,
            DefaultTextSettings.kQuoteSpec,
            DefaultTextSettings.kFootnoteSpec,
            ScriptTextSettings.kPrimaryHeadingSpec,
            ScriptTextSettings.kGeneralSpec,
            ScriptTextSettings.kScriptSpec,
            ScriptTextSettings.kDialogNameSpec,
            ScriptTextSettings.kParentheticalSpec,
            ScriptTextSettings.kDialogSpec,
            ScriptTextSettings.kTransitionSpec,
            ScriptTextSettings.kShotSpec,
            ScriptTextSettings.kPrimaryHeadingSpec,
    };

    /**
     * Text element choices for movie script settings.
     */
    private static ParagraphSettingsSpec [] kVisibleMovieScriptParagraphStyles =
        new ParagraphSettingsSpec [] {
            ScriptTextSettings.kGeneralSpec,
            ScriptTextSettings.kScriptSpec,
            ScriptTextSettings.kDialogNameSpec,
            ScriptTextSettings.kParentheticalSpec,
            ScriptTextSettings.kDialogSpec,
            ScriptTextSettings.kTransitionSpec,
            ScriptTextSettings.kShotSpec,
            ScriptTextSettings.kPrimaryHeadingSpec,
            DefaultTextSettings.kFootnoteSpec,
    };

    /**
     * Rebuilds the element list and the text element combo from the spec list for the document
     * type and settings class, restoring the remembered selection where possible.
     */
    private void fillTextElementCombo(TextSettings textSettings)
    {
        fTextElements.clear();
        
        ParagraphSettingsSpec [] allowedParagraphSpecs;
        // Branches use instanceof, so a subclass takes the first branch matching one of its base
        // classes in the order written.
        if (fDocument.getType() == DocumentType.MOVIE) {
            if (textSettings instanceof ScriptTextSettings) {
                allowedParagraphSpecs = kVisibleMovieScriptParagraphStyles;
            } else if (textSettings instanceof TreatmentTextSettings) {
                allowedParagraphSpecs = kVisibleMovieParagraphStyles;
            } else if (textSettings instanceof ExposeTextSettings) {
                allowedParagraphSpecs = kVisibleMovieExposeParagraphStyles;
            } else if (textSettings instanceof DefaultTextSettings) {
                allowedParagraphSpecs = kVisibleMovieAllParagraphStyles;
            } else {
                allowedParagraphSpecs = kVisibleMovieParagraphStyles;
            }
        } else {
            if (textSettings instanceof ScriptTextSettings) {
                allowedParagraphSpecs = kVisibleNovelNovelParagraphStyles;
            } else {
                allowedParagraphSpecs = kVisibleNovelParagraphStyles;
            }
        }

        for (ParagraphSettingsSpec spec : allowedParagraphSpecs) {
            if (!fTextElements.contains(spec.label)) {
                fTextElements.add(spec.label);
                fParagraphSettingsNameMap.put(spec.label, spec.name);
            }
        }
        
        if (fTextElementCombo != null && !fTextElementCombo.isDisposed()) {
            try {
                fSettingComboIndex = true;
                
                // Prefers the element remembered for this settings class, translated to its
                // display label; when that is unknown, the label currently shown in the combo is
                // kept.
                String selectedTextElement =
                    fSelectedTextElementMap.get(textSettings.getClass().getSimpleName());
                selectedTextElement = internalTextElementNameToDisplayName(selectedTextElement);
                if (selectedTextElement == null) {
                    selectedTextElement = fTextElementCombo.getText();
                }
                
                fTextElementCombo.removeAll();
                boolean foundSelectedElement = false;
                for (Iterator<String> it = fTextElements.iterator(); it.hasNext(); ) {
                    String elementName = it.next();
                    String internalName = fParagraphSettingsNameMap.get(elementName);
                    // A separator goes before the primary scene heading entry unless that entry
                    // would be the first item.
                    if (fTextElementCombo.getItemCount() > 0 &&
                            internalName.equals(
                                    ScriptTextSettings.kPrimaryHeadingSpec.name)) {
                        fTextElementCombo.add(new Separator());
                    }
                    
                    fTextElementCombo.add(elementName);
                    if (elementName.equals(selectedTextElement)) {
                        fTextElementCombo.select(fTextElementCombo.getItemCount() - 1);
                        foundSelectedElement = true;
                    }
                }
                // Falls back to the first entry when the remembered label is not offered for these
                // settings.
                if (!foundSelectedElement) {
                    fTextElementCombo.select(0);
                }
            } finally {
                fSettingComboIndex = false;
            }
        }
    }
    
    /**
     * Built-in templates show their own name; every user template shows the same localized label.
     */
    private String getTemplateName(TextSettingsTemplate template)
    {
        String name = "";
        if (template.isBuiltIn()) {
            name = template.getName();
        } else {
            name = fI18n.format(com.obrivik.model.textsettings.Messages.TEXT_SETTINGS_TEMPLATE_USER);
        }
        return name;
    }

    /**
     * Applies the current template's state to the controls: rebinds template editors to the
     * effective template, enables or dims controls depending on whether editing is allowed,
     * updates the header and footer view, the template combo and its description, and rebinds the
     * text element editors.
     */
    private void adoptLayoutTemplate(TextSettings textSettings)
    {
        TextSettingsTemplate template = null;
        TextSettingsTemplate effectiveTemplate = null;
        fEditingEnabled = false;
        if (textSettings != null) {
            template = textSettings.getCurrentTemplate();
            effectiveTemplate = textSettings.resolveEffectiveTemplate();
            // Editing is allowed only when the effective template, the one the current template
            // resolves to, is not built-in.
            fEditingEnabled = !effectiveTemplate.isBuiltIn();
        }
        
        for (Iterator<PropertyEditor> it = fTextSettingsTemplateEditors.iterator(); it.hasNext();) {
            PropertyEditor editor = it.next();
            editor.setPropertyContainer(effectiveTemplate);
            editor.setEnabled(fEditingEnabled);
        }
        
        // Text element editors are only enabled or disabled here; setParagraphStyle sets their
        // container at the end of this method.
        for (Iterator<PropertyEditor> it = fTextElementEditors.iterator(); it.hasNext();) {
            PropertyEditor editor = it.next();
            editor.setEnabled(fEditingEnabled);
        }
        
        Color foregroundColor = fEditingEnabled ?
            getDisplay().getSystemColor(SWT.COLOR_WIDGET_FOREGROUND) : fDarkLabelColor;
        
        for (Iterator<SectionView> it = fSections.iterator(); it.hasNext();) {
            SectionView section = it.next();
            section.setForeground(foregroundColor);
        }
        
        fHeaderFooterSettingsView.setTextSettingsTemplate(effectiveTemplate, fEditingEnabled);
        
        fTextElementCombo.setForeground(foregroundColor);
        fTextElementLabel.setForeground(foregroundColor);
        
        /*
         * Grey out the labels while editing is disabled.
         */
        final Color disabledColor = fEditingEnabled ? null :
            getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
        // Labels of the extra tab keep their colour because this method never disables that tab's
        // editors; a null colour restores the default foreground.
        for (Iterator<Control> it = fAllLabelControls.iterator(); it.hasNext();) {
            Control control = it.next();
            if (fExtraLabelControls.contains(control)) {
                continue;
            }
            control.setForeground(disabledColor);
        }
        
        // Selects the first combo item whose text equals the template's display name; because user
        // templates share one label, any user template selects the first user entry.
        if (fLayoutTemplateCombo != null && !fLayoutTemplateCombo.isDisposed() && template != null) {
            String name = getTemplateName(template);
            for (int i = 0; i < fLayoutTemplateCombo.getItemCount(); ++i) {
                if (fLayoutTemplateCombo.getItem(i).equals(name)) {
                    fLayoutTemplateCombo.select(i);
                    break;
                }
            }
        }
        
        if (fLayoutTemplateDescription != null && !fLayoutTemplateDescription.isDisposed()) {
            String description = "";
            if (template != null) {
                if (template.isBuiltIn()) {
                    description = template.getValue(PropertyIDs.DESCRIPTION, description);
                } else {
                    description = fI18n.format(com.obrivik.model.textsettings.Messages.TEXT_SETTINGS_TEMPLATE_USER_HINT);
                }
                fLayoutTemplateDescription.setText(description);
                boolean visible = description.length() > 0;
                WidgetFactory.setControlVisible(fLayoutTemplateDescription, visible);
                WidgetFactory.setControlVisible(fLayoutTemplateDescriptionSpacer, visible);
                layout(true, true);
            }
        }
        
        // Prefers the combo's current selection, otherwise the element remembered for the current
        // settings class.
        ParagraphSettings selectedParagraph = getSelectedParagraphSettings(fTextElementCombo);
        if (selectedParagraph == null && fTextSettings != null) {
            String styleName = fSelectedTextElementMap.get(fTextSettings.getClass().getSimpleName());
            selectedParagraph = getParagraphSettingsByName(styleName);
        }
        setParagraphStyle(selectedParagraph);
    }
    
    /**
     * Gives the preview editor a page model made from the settings, passing the matching
     * show-title-page flag; the flag is false when the class or document level does not match.
     */
    private void adoptPageModel(TextSettings textSettings)
    {
        boolean allScenes = false;
        if (textSettings != null) {
            if (textSettings.getClass() == ExposeTextSettings.class &&
                    fDocument.isLevelStepsActivated()) {
                allScenes = fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_EXPOSE, true);
            } else if (textSettings.getClass() == TreatmentTextSettings.class &&
                    fDocument.isLevelScenesActivated()) {
                allScenes = fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_TREATMENT, true);
            } else if (textSettings.getClass() == ScriptTextSettings.class &&
                    fDocument.isLevelFramesActivated()) {
                allScenes = fDocument.getValue(PropertyIDs.SHOW_TITLE_PAGE_IN_SCRIPT, true);
            }
        }
        
        PageModel pageModel = textSettings.createPageModel(allScenes, true);
        // The page model is replaced only when the new one differs by equals.
        if (pageModel.equals(fPageEditor.getPageModel())) {
            return;
        }

        fPageEditor.setPageModel(pageModel);
    }
    
    /**
     * Switches the panel to new text settings and global properties; null for both, as on
     * disposal, unbinds everything. Order matters: the listener is moved first, editors are
     * rebound before adoptLayoutTemplate reads the new settings, and the rebuild is scheduled
     * last.
     */
    public void setTextSettings(TextSettings textSettings, PropertyContainer globalPropertiesContainer, String description)
    {
        setRedraw(false);
        setLayoutDeferred(true);
        fLayoutTemplateCombo.removeAll();
        if (fTextSettings != null) {
            fTextSettings.removeListener(fTextSettingsListener);
        }
        
        fTextSettings = textSettings;
        fGlobalPropertiesContainer = globalPropertiesContainer;
        if (fTextSettings != null) {
	        fTextSettings.addListener(fTextSettingsListener);
	        ScriptElementList children = fTextSettings.getChildren();
	        
	        // Combo order: user templates that are not proxies, the two copy actions, a separator,
	        // built-in proxy templates, a separator, then built-in non-proxy templates. User proxy
	        // templates are never listed.
	        addTemplatesToCombo(children, false, false);
	        addTransferTemplateAction();
	        addImportTemplateAction();
	        fLayoutTemplateCombo.add(new Separator());
	        addTemplatesToCombo(children, true, true);
	        fLayoutTemplateCombo.add(new Separator());
	        addTemplatesToCombo(children, true, false);
	        
	        String className = fTextSettings.getClass().getSimpleName();
	        // The first time a settings class is shown, its default paragraph style becomes the
	        // remembered text element.
	        if (!fSelectedTextElementMap.containsKey(className)) {
	            fSelectedTextElementMap.put(
	                    className, fTextSettings.getDefaultParagraphStyle().getName());
	        }
        }
        
        for (Iterator<PropertyEditor> it = fTextSettingsEditors.iterator(); it.hasNext();) {
            PropertyEditor editor = it.next();
            editor.setPropertyContainer(textSettings);
        }
        
        for (Iterator<PropertyEditor> it = fGlobalEditors.iterator(); it.hasNext();) {
            PropertyEditor editor = it.next();
            editor.setPropertyContainer(globalPropertiesContainer);
        }
        
        // A null description leaves the label unchanged; an empty one hides it.
        if (description != null) {
            fTextSettingsDescriptionLabel.setText(description);
            WidgetFactory.setControlVisible(
                    fTextSettingsDescriptionLabel, description.length() > 0);
        }
        
        // With the element list empty, setParagraphStyle inside adoptLayoutTemplate finds no index
        // and clears the combo selection until the scheduled rebuild refills it.
        fTextElements.clear();
        adoptLayoutTemplate(textSettings);
        if (fTextSettings != null) {
	        // Tabs and the page model are adjusted now; the preview content follows in the queued
	        // rebuild.
	        adoptExtraPages(textSettings);
	        fPreviewDocument.remove(0, fPreviewDocument.getTextLength());
	        adoptPageModel(textSettings);
	
	        schedulePreviewDocumentRebuild();
        }
        
        setLayoutDeferred(false);
        setRedraw(true);
    }
    
    /**
     * Adds one radio action for each child template matching both filters; the action captures the
     * template's position in the children list and writes it into LAYOUT_TEMPLATE_INDEX of
     * whatever settings are current when it runs.
     */
    private void addTemplatesToCombo(ScriptElementList children,
            boolean builtIn, boolean expanded)
    {
        for (int i = 0; i < children.size(); ++i) {
            ScriptElement child = children.get(i);
            if (!(child instanceof TextSettingsTemplate)) {
                continue;
            }
            
            TextSettingsTemplate template = (TextSettingsTemplate) child;
            if (template.isBuiltIn() != builtIn) {
                continue;
            }
            
            if (expanded != (template instanceof ProxyTextSettingsTemplate)) {
                continue;
            }
            
            final int selectedIndex = i;
            fLayoutTemplateCombo.add(new Action(getTemplateName(template), IAction.AS_RADIO_BUTTON) {
                @Override
                public void run()
                {
                    if (fTextSettings == null) {
                        return;
                    }
                    fTextSettings.setValue(this,
                            PropertyIDs.LAYOUT_TEMPLATE_INDEX,
                            selectedIndex);
                }});
        }
    }
    
    /**
     * Copies the effective template's layout into the first user template among the settings'
     * children and switches to it.
     */
    private void addTransferTemplateAction()
    {
        fLayoutTemplateCombo.add(new Action(
                fI18n.format(Messages.LayoutSettingsView_UserFromCurrent), 
                IAction.AS_PUSH_BUTTON)
        {
            @Override
            public void run()
            {
                if (fTextSettings == null) {
                    return;
                }
                ScriptElementList children = fTextSettings.getChildren();
                
                for (int i = 0; i < children.size(); ++i) {
                    ScriptElement child = children.get(i);
                    if (!(child instanceof TextSettingsTemplate)) {
                        continue;
                    }
                    
                    TextSettingsTemplate target = (TextSettingsTemplate) child;
                    // Only the first user template is a target; the loop stops after copying into
                    // it.
                    if (target.isBuiltIn()) {
                        continue;
                    }

                    String name = target.getName();
                    String description = target.getValue(PropertyIDs.DESCRIPTION, "");
                    TextSettingsTemplate source = fTextSettings.resolveEffectiveTemplate();
                    if (source == null) {
                        return;
                    }
                    // Name and description are saved before assign and written back afterwards, so
                    // only the layout values change; the copy and the template switch form one
                    // compound edit named after the action.
                    try {
                        fEditManager.startCompoundEdit();
                        target.assign(this, source);
                        target.setName(name);
                        target.setValue(this, PropertyIDs.DESCRIPTION, description);
                        fTextSettings.setValue(this, PropertyIDs.LAYOUT_TEMPLATE_INDEX, i);
                    } finally {
                        fEditManager.endCompoundEdit(getText());
                    }
                    break;
                }
            }});
    }
    
    /**
     * Lets the user pick a document, takes the effective template of its matching text settings,
     * copies it into this settings' user template and switches to it. Any cancelled or empty step
     * returns without changes.
     */
    private void addImportTemplateAction()
    {
        fLayoutTemplateCombo.add(new Action(fI18n.format(
                Messages.LayoutSettingsView_UserFromDocument), IAction.AS_PUSH_BUTTON) {
            @Override
            public void run()
            {
                if (fTextSettings == null) {
                    return;
                }

                String path = ObriVik.runOpenFileDialog();
                if (path == null) {
                    return;
                }
                
                ObriVik.OpenedDocumentInfo info = ObriVik.openOrImportDocument(path, null);
                if (info == null) {
                    return;
                }
                
                TextSettingsTemplate target = fTextSettings.getUserTemplate();
                if (target == null) {
                    return;
                }
                TextSettings source = null;
                // From a ScriptDocument, the settings object of exactly the same class as the
                // current one is used; any other document supplies its default text settings.
                if (info.document instanceof ScriptDocument) {
                    ScriptDocument scriptDocument = (ScriptDocument) info.document;
                    for (ScriptElement scriptElement : scriptDocument.getTextSettings()) {
                        if (scriptElement.getClass() ==
                                fTextSettings.getClass()) {
                            source = (TextSettings) scriptElement;
                            break;
                        }
                    }
                } else {
                    source = info.document.getDefaultTextSettings();
                }
                
                if (source == null) {
                    return;
                }

                TextSettingsTemplate template = source.resolveEffectiveTemplate();
                if (template == null) {
                    return;
                }
                
                String name = target.getName();
                String description = target.getValue(PropertyIDs.DESCRIPTION, "");
                // As with the transfer action, name and description survive the copy and the whole
                // change is one compound edit.
                try {
                    fEditManager.startCompoundEdit();
                    target.assign(this, template);
                    target.setName(name);
                    target.setValue(this, PropertyIDs.DESCRIPTION, description);
                    fTextSettings.setValue(this, PropertyIDs.LAYOUT_TEMPLATE_INDEX, target.getIndex());
                } finally {
                    fEditManager.endCompoundEdit(
                            fI18n.format(Messages.DocumentSettingsPanel_ImportSettings));
                }
            }
        });
    }
    
    private TextSettingsTemplate getSelectedTextSettingsTemplate()
    {
        if (fTextSettings == null) {
            return null;
        }
        return fTextSettings.getCurrentTemplate();
    }
    
    /**
     * Looks up the internal name of the selected label and then the paragraph settings of that
     * name in the effective template; a null or disposed combo gives null.
     */
    private ParagraphSettings getSelectedParagraphSettings(MenuCombo setting)
    {
        if (setting == null || setting.isDisposed()) {
            return null;
        }
        
        String elementName = setting.getItem(setting.getSelectionIndex());
        String paragraphSettingsName = fParagraphSettingsNameMap.get(elementName);
        return getParagraphSettingsByName(paragraphSettingsName);
    }
    
    /**
     * Searches the effective template's children for a ParagraphSettings with exactly this name; a
     * null name or no match returns null.
     */
    private ParagraphSettings getParagraphSettingsByName(String paragraphSettingsName)
    {
        TextSettingsTemplate template = getSelectedTextSettingsTemplate();
        if (template == null) {
            return null;
        }
        template = TextSettings.resolveEffectiveTemplate(template);
        for (ScriptElement child : template.getChildren()) {
            if (!child.getName().equals(paragraphSettingsName)) {
                continue;
            }
            
            if (child instanceof ParagraphSettings) {
                return (ParagraphSettings) child;
            }
        }
        
        return null;
    }
    
    /**
     * Reverse lookup over the name map; returns null when no label maps to the internal name. If
     * several labels share one name, which is returned depends on HashMap iteration order.
     */
    private String internalTextElementNameToDisplayName(String textElement)
    {
        String displayName = null;
        for (Iterator<Map.Entry<String, String>> it = fParagraphSettingsNameMap.entrySet().iterator();
                it.hasNext();) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getValue().equals(textElement)) {
                displayName = entry.getKey();
                break;
            }
        }
        return displayName;
    }
    
    /**
     * Makes the given paragraph settings the one being edited: remembers it per settings class,
     * binds the text element editors to it and selects it in the combo. Null unbinds the editors
     * and clears the selection without touching the remembered element.
     */
    private void setParagraphStyle(ParagraphSettings paragraphSettings)
    {
        if (fTextSettings != null && paragraphSettings != null) {
            fSelectedTextElementMap.put(
                    fTextSettings.getClass().getSimpleName(), paragraphSettings.getName());
        }

        for (Iterator<PropertyEditor> it = fTextElementEditors.iterator(); it.hasNext();) {
            PropertyEditor editor = it.next();

            editor.setPropertyContainer(paragraphSettings);
        }
        
        if (!fTextElementCombo.isDisposed()) {
            try {
                fSettingComboIndex = true;
                int i = -1;
                if (paragraphSettings != null) {
                    String elementName = internalTextElementNameToDisplayName(paragraphSettings.getName());
                    i = fTextElements.indexOf(elementName);
                }
                // An index of -1, for null settings or a name not in the current element list,
                // clears the combo selection.
                fTextElementCombo.select(i);
            } finally {
                fSettingComboIndex = false;
            }
        }
    }

    /**
     * Default text settings get only the page and text tabs; other settings also get numbering and
     * extra tabs. Tabs are found by their localized titles; a selected tab that is removed first
     * hands the selection to the text tab. Recreated items go to the end of the folder and reuse
     * the stored composites.
     */
    private void adoptExtraPages(TextSettings textSettings)
    {
        boolean showExtraPages = !(textSettings instanceof DefaultTextSettings);
        TabItem [] items = fControlsTabs.getItems();
        boolean foundExtraTab = false;
        boolean foundNumberingTab = false;
        for (int i = 0; i < items.length; ++i) {
            TabItem item = items[i];
            if (fI18n.format(Messages.LayoutSettingsView_Extra).equals(item.getText())) {
                foundExtraTab = true;
                if (!showExtraPages) {
                    if (fControlsTabs.getSelectionIndex() == fControlsTabs.indexOf(item)) {
                        selectDefaultTab();
                    }
                    item.dispose();
                }
            } else if (fI18n.format(Messages.LayoutSettingsView_Numbering).equals(item.getText())) {
                foundNumberingTab = true;
                if (!showExtraPages) {
                    if (fControlsTabs.getSelectionIndex() == fControlsTabs.indexOf(item)) {
                        selectDefaultTab();
                    }
                    item.dispose();
                }
            }
        }
        
        if (!foundNumberingTab && showExtraPages) {
            TabItem numberingTab = new TabItem(fControlsTabs, SWT.NONE);
            numberingTab.setText(fI18n.format(
                    Messages.LayoutSettingsView_Numbering));
            numberingTab.setControl(fNumberingContents);
        }
        if (!foundExtraTab && showExtraPages) {
            TabItem extraTab = new TabItem(fControlsTabs, SWT.NONE);
            extraTab.setText(fI18n.format(
                    Messages.LayoutSettingsView_Extra));
            extraTab.setControl(fExtraContents);
        }
        
        // Exact class test: scene heading settings are hidden for exposé settings and the spacing
        // section takes the steps-only title.
        boolean isExposeTextSetting = (textSettings.getClass() == ExposeTextSettings.class);
        if (fSceneHeadingSection != null) {
            fSceneHeadingSection.updateControlVisibility();
            WidgetFactory.setControlVisible(fSceneHeadingSection, !isExposeTextSetting);
        }

        fElementSpacingSection.updateControlVisibility();
        if (isExposeTextSetting) {
            fElementSpacingSection.setText(fI18n.format(
                    Messages.LayoutSettingsView_SpacingBetweenSteps));
        } else {
            fElementSpacingSection.setText(fI18n.format(
                    Messages.LayoutSettingsView_SpacingBetweenStepsScenes));
        }
        
        // Dialog break settings are shown only for exact ScriptTextSettings.
        if (fMoreAndContinuedSection != null) {
            fMoreAndContinuedSection.updateControlVisibility();
            WidgetFactory.setControlVisible(fMoreAndContinuedSection,
                    textSettings.getClass() == ScriptTextSettings.class);
        }
    }
    
    /**
     * Index 1 is the text tab; it stays second because only the numbering and extra items are ever
     * removed and added again at the end.
     */
    private void selectDefaultTab()
    {
        fControlsTabs.setSelection(1);
    }
    
    /**
     * Page, text and extra labels are aligned as one column width; numbering labels are not part
     * of this alignment.
     */
    private void alignAllLabels()
    {
        List<Control> allLabelControls = new ArrayList<Control>();
        allLabelControls.addAll(fPageLabelControls);
        allLabelControls.addAll(fTextLabelControls);
        allLabelControls.addAll(fExtraLabelControls);
        alignLabels(allLabelControls);
    }
    
    /**
     * A set of controls plus one show flag: controls in the set follow the flag, any other control
     * is always allowed, so a veto can query every group for every control.
     */
    private static class HeaderFooterControls
    {
        private final HashSet<Control> fControls = new HashSet<Control>();
        // False while the header or footer is switched off.
        private boolean fShow = true;
        
        void add(Control control)
        {
            fControls.add(control);
        }
        
        boolean showControl(Control control)
        {
            if (fControls.contains(control)) {
                return fShow;
            } else {
                return true;
            }
        }
        
        void setVisible(boolean visible)
        {
            fShow = visible;
        }
    }
    
    /**
     * Builds the header and footer controls for odd and even pages in the page numbers section and
     * rebinds their editors to the four header and footer settings of the effective template.
     */
    private class HeaderFooterSettingsView
    {
        private final List<PropertyEditor> fHeaderEvenEditors = new ArrayList<PropertyEditor>();
        private final List<PropertyEditor> fHeaderOddEditors = new ArrayList<PropertyEditor>();
        private final List<PropertyEditor> fFooterEvenEditors = new ArrayList<PropertyEditor>();
        private final List<PropertyEditor> fFooterOddEditors = new ArrayList<PropertyEditor>();
        private final List<Control> fHeaderFooterEvenControls = new ArrayList<Control>();
        private final HeaderFooterControls fHeaderEvenControls =
            new HeaderFooterControls();
        private final HeaderFooterControls fHeaderOddControls =
            new HeaderFooterControls();
        private final HeaderFooterControls fFooterEvenControls =
            new HeaderFooterControls();
        private final HeaderFooterControls fFooterOddControls =
            new HeaderFooterControls();
        private final CollapsibleSectionView fSection;
        
        /**
         * Mirrors the template's separate header and footer configuration switch; when false, all
         * even-page controls are hidden.
         */
        private boolean fShowEvenControls = true;
        
        HeaderFooterSettingsView(Composite parent, SettingsCollapsibleSectionView section)
        {
            fSection = section;
            addControls(parent, section);
            // A control is shown only if every rule allows it: even-page controls need separate
            // configuration, and each group's controls need that group's show switch on.
            fSection.addShowControlVeto(new ShowControlVeto() {
                public boolean showExpandedControl(Control control)
                {
                    if (!fShowEvenControls &&
                            fHeaderFooterEvenControls.contains(control)) {
                        return false;
                    }
                    
                    if (!fHeaderEvenControls.showControl(control)) {
                        return false;
                    }
                    if (!fHeaderOddControls.showControl(control)) {
                        return false;
                    }
                    if (!fFooterEvenControls.showControl(control)) {
                        return false;
                    }
                    if (!fFooterOddControls.showControl(control)) {
                        return false;
                    }
                    
                    return true;
                }});
        }
        
        /**
         * Binds each of the four editor groups to its header or footer settings, or to null when
         * there is no template, and enables them by editingEnabled.
         */
        void setTextSettingsTemplate(TextSettingsTemplate template, boolean editingEnabled)
        {
            HeaderFooterSettings headerEven = null;
            HeaderFooterSettings headerOdd = null;
            HeaderFooterSettings footerEven = null;
            HeaderFooterSettings footerOdd = null;
            fShowEvenControls = false;
            
            if (template != null) {
                headerEven = template.getHeaderSettingsForEvenPages();
                headerOdd = template.getHeaderSettingsForOddPages();
                footerEven = template.getFooterSettingsForEvenPages();
                footerOdd = template.getFooterSettingsForOddPages();
                fShowEvenControls = template.getValue(ScriptElementFactory.kPageHeaderFooterConfigSeparatePropertyInfo);
            }
            
            setHeaderFooterSettings(fHeaderEvenEditors, headerEven, editingEnabled);
            setHeaderFooterSettings(fHeaderOddEditors, headerOdd, editingEnabled);
            setHeaderFooterSettings(fFooterEvenEditors, footerEven, editingEnabled);
            setHeaderFooterSettings(fFooterOddEditors, footerOdd, editingEnabled);
            
            // When the section is collapsed only the flags and bindings change; the controls are
            // left as they are.
            if (!fSection.isExpanded()) {
                return;
            }
            
            boolean visibleChanged = false;
            for (Iterator<Control> it = fHeaderFooterEvenControls.iterator(); it.hasNext();) {
                Control control = it.next();
                
                // Set for every control in the list, so scrolled composites are updated whenever
                // even-page controls exist.
                visibleChanged = true;
                boolean isVisible = fShowEvenControls;
                if (!fHeaderEvenControls.showControl(control)) {
                    isVisible = false;
                }
                if (!fFooterEvenControls.showControl(control)) {
                    isVisible = false;
                }
                WidgetFactory.setControlVisible(control, isVisible);
            }
            
            if (visibleChanged) {
                updateScrolledComposites();
            }
        }
        
        private void setHeaderFooterSettings(List<PropertyEditor> editors,
                HeaderFooterSettings settings, boolean editingEnabled)
        {
            for (Iterator<PropertyEditor> it = editors.iterator(); it.hasNext();) {
                PropertyEditor editor = it.next();
                editor.setPropertyContainer(settings);
                editor.setEnabled(editingEnabled);
            }
        }
        
        /**
         * Adds a heading and the header and footer controls for odd pages, then a heading and the
         * same controls for even pages; the even set is also registered in the even-page list.
         */
        private void addControls(Composite composite, SettingsCollapsibleSectionView section)
        {
            int horizontalIndent = CollapsibleSectionView.kLabelInset;
            int verticalIndent = 10;
            
            Label unevenPagesLabel = addLabel(composite, fI18n.format(
                    Messages.LayoutSettingsView_UnevenPages), true, false);
            addVerticalIndent(unevenPagesLabel, verticalIndent);
            if (section != null) {
                section.addControl(unevenPagesLabel);
            }
            // Both page headings are registered as even-page controls, so with separate
            // configuration off neither heading is shown.
            fHeaderFooterEvenControls.add(unevenPagesLabel);
            
            addHeaderControls(composite, section, horizontalIndent, fHeaderOddEditors,
                    fHeaderOddControls, null, new HeaderFooterSettingsResolver() {
                public HeaderFooterSettings getHeaderFooterSettings(
                        TextSettingsTemplate template)
                {
                    return template.getHeaderSettingsForOddPages();
                }});
            addFooterControls(composite, section, horizontalIndent, fFooterOddEditors,
                    fFooterOddControls, null, new HeaderFooterSettingsResolver() {
                public HeaderFooterSettings getHeaderFooterSettings(
                        TextSettingsTemplate template)
                {
                    return template.getFooterSettingsForOddPages();
                }});

            setIndentedSingleLineLayoutData(unevenPagesLabel);
            Label evenPagesLabel = addLabel(composite, fI18n.format(
                    Messages.LayoutSettingsView_EvenPages), true, false);
            addVerticalIndent(evenPagesLabel, verticalIndent);
            if (section != null) {
                section.addControl(evenPagesLabel);
            }
            fHeaderFooterEvenControls.add(evenPagesLabel);

            setIndentedSingleLineLayoutData(evenPagesLabel);
            addHeaderControls(composite, section, horizontalIndent, fHeaderEvenEditors,
                    fHeaderEvenControls, fHeaderFooterEvenControls,
                    new HeaderFooterSettingsResolver() {
                        public HeaderFooterSettings getHeaderFooterSettings(
                                TextSettingsTemplate template)
                        {
                            return template.getHeaderSettingsForEvenPages();
                        }});
            addFooterControls(composite, section, horizontalIndent, fFooterEvenEditors,
                    fFooterEvenControls, fHeaderFooterEvenControls,
                    new HeaderFooterSettingsResolver() {
                        public HeaderFooterSettings getHeaderFooterSettings(
                                TextSettingsTemplate template)
                        {
                            return template.getFooterSettingsForEvenPages();
                        }});
        }

        /**
         * Passes the header property infos to the shared builder.
         */
        private void addHeaderControls(Composite composite, SettingsCollapsibleSectionView section,
                int horizontalIndent, List<PropertyEditor> editors,
                HeaderFooterControls editorControls,
                List<Control> editorControlsEven,
                HeaderFooterSettingsResolver settingsResolver)
        {
            addHeaderFooterControls(composite, section, horizontalIndent,
                    HeaderSettingsPropertyInfos.kShowInfo,
                    HeaderSettingsPropertyInfos.kNumberAlignmentPropertyInfo,
                    HeaderSettingsPropertyInfos.kModePropertyInfo,
                    HeaderSettingsPropertyInfos.kSpacingPropertyInfo,
                    editors, editorControls,
                    editorControlsEven, settingsResolver);
        }
        
        /**
         * Passes the footer property infos to the shared builder.
         */
        private void addFooterControls(Composite composite, SettingsCollapsibleSectionView section,
                int horizontalIndent, List<PropertyEditor> editors,
                HeaderFooterControls editorControls,
                List<Control> editorControlsEven, HeaderFooterSettingsResolver settingsResolver)
        {
            addHeaderFooterControls(composite, section, horizontalIndent,
                    FooterSettingsPropertyInfos.kShowInfo,
                    FooterSettingsPropertyInfos.kNumberAlignmentPropertyInfo,
                    FooterSettingsPropertyInfos.kModePropertyInfo,
                    FooterSettingsPropertyInfos.kSpacingPropertyInfo,
                    editors, editorControls,
                    editorControlsEven, settingsResolver);
        }

        /**
         * Builds one header or footer block: a show checkbox, two radio buttons choosing page
         * numbers with an alignment combo or custom text with an options button, and a spacing
         * length; all editors join the given group.
         */
        private void addHeaderFooterControls(Composite composite,
                SettingsCollapsibleSectionView section, int horizontalIndent,
                BooleanPropertyInfo showProperty,
                OptionPropertyInfo alignmentProperty,
                OptionPropertyInfo modeProperty,
                LengthPropertyInfo spacingProperty,
                List<PropertyEditor> editors,
                HeaderFooterControls editorControls,
                List<Control> editorControlsEven,
                final HeaderFooterSettingsResolver settingsResolver)
        {
            GridData gridData = createIndentedSingleLineLayoutData(horizontalIndent);
            final BooleanPropertyEditor showEditor =
                addBooleanField(composite, gridData, showProperty, section);
            editors.add(showEditor);
            
            // Controls under the checkbox are indented one further label inset.
            horizontalIndent += CollapsibleSectionView.kLabelInset;

            Composite headerComposite = new Composite(composite, SWT.NONE);
            GridLayout layout = new GridLayout(3, false);
            layout.marginWidth = 0;
            layout.marginHeight = 0;
            headerComposite.setLayout(layout);
            headerComposite.setLayoutData(createIndentedSingleLineLayoutData(horizontalIndent));
            
            Button pageNumbersButton = new Button(headerComposite, SWT.RADIO);
            MenuCombo alignmentCombo = new MenuCombo(headerComposite, SWT.READ_ONLY, fI18n);
            GridData data = new GridData(SWT.FILL, GridData.CENTER, true, false);
            data.horizontalSpan = 2;
            alignmentCombo.setLayoutData(data);
            final OptionPropertyEditor alignmentEditor =
                new OptionPropertyEditor(fI18n, alignmentCombo, alignmentProperty);
            editors.add(alignmentEditor);
            
            final Button customTextButton = new Button(headerComposite, SWT.RADIO);
            final Button optionsButton = new Button(headerComposite, SWT.PUSH);
            data = new GridData(SWT.FILL, GridData.CENTER, true, false);
            data.horizontalSpan = 2;
            optionsButton.setLayoutData(data);
            optionsButton.setText(fI18n.format(Messages.LayoutSettingsView_Options));
            // Opens a non-blocking window on the header or footer settings that the resolver picks
            // from the current template; does nothing without text settings.
            optionsButton.addSelectionListener(new SelectionAdapter() {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    if (fTextSettings == null) {
                        return;
                    }
                    
                    EditHeaderFooterWindow window = new EditHeaderFooterWindow(getShell(),
                            customTextButton.getText(), fTextSettings,
                            settingsResolver.getHeaderFooterSettings(fTextSettings.getCurrentTemplate()));
                    window.setBlockOnOpen(false);
                    window.open();
                }});
            
            final OptionPropertyRadioEditor modeEditor =
                new OptionPropertyRadioEditor(fI18n, modeProperty,
                        new Button [] { pageNumbersButton, customTextButton });
            editors.add(modeEditor);
            
            Label spacingLabel = addLabel(headerComposite,
                    spacingProperty.getLocalizedName(fI18n), false, true);
            spacingLabel.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, false, false));
            data = new GridData(SWT.FILL, GridData.CENTER, true, false);
            LengthPropertyEditor spacingEditor = addLengthFields(headerComposite, data, spacingProperty, section);
            editors.add(spacingEditor);
            
            // The show switch enables or disables the mode, spacing and alignment editors and sets
            // the group flag; visibility is changed directly only while the section is expanded,
            // followed by a relayout and scrolled composite update.
            showEditor.addListener(new PropertyEditorListener() {
                public void propertyContainerChanged(PropertyEditor editor)
                {
                    adoptModeEditor();
                }
                
                public void propertyChanged(PropertyEditor editor)
                {
                    adoptModeEditor();
                }
                
                private void adoptModeEditor()
                {
                    boolean enable = false;
                    if (showEditor.getProperty() != null) {
                        enable = showEditor.getProperty().getValue();
                    }
                    modeEditor.setEnabled(enable);
                    spacingEditor.setEnabled(enable);
                    alignmentEditor.setEnabled(enable);
                    editorControls.setVisible(enable);
                    if (!fSection.isExpanded()) {
                        return;
                    }
                    
                    WidgetFactory.setControlVisible(headerComposite, enable);
                    WidgetFactory.setControlVisible(spacingLabel, enable);
                    WidgetFactory.setControlVisible(spacingEditor.getControl(), enable);
                    WidgetFactory.setControlVisible(spacingEditor.getUnitCombo(), enable);
                    headerComposite.getParent().layout(true, true /* all */);
                    updateScrolledComposites();
                }
            });
            
            // Mode 0 enables the alignment combo and mode 1 the options button, each only while
            // editing is allowed; no bound property disables both.
            modeEditor.addListener(new PropertyEditorListener() {
                public void propertyContainerChanged(PropertyEditor editor)
                {
                    adoptModeControls();
                }
                
                public void propertyChanged(PropertyEditor editor)
                {
                    adoptModeControls();
                }
                
                private void adoptModeControls()
                {
                    boolean enableAlignment = false;
                    boolean enableOptions = false;
                    if (modeEditor.getProperty() != null) {
                        OptionProperty modeProperty = modeEditor.getProperty();
                        enableAlignment = modeProperty.getValue() == 0;
                        enableOptions = modeProperty.getValue() == 1;
                    }
                    alignmentEditor.setEnabled(fEditingEnabled && enableAlignment);
                    optionsButton.setEnabled(fEditingEnabled && enableOptions);
                }});
            
            // These four controls are hidden with the show switch, belong to the section and, for
            // even pages, also count as even-page controls.
            for (Control control : new Control [] {
                    headerComposite, spacingLabel, spacingEditor.getControl(),
                    spacingEditor.getUnitCombo() }) {
                editorControls.add(control);
                section.addControl(control);
                if (editorControlsEven != null) {
                    editorControlsEven.add(control);
                }
            }
            // The even-page show checkbox is also hidden when headers and footers are not
            // configured separately.
            if (editorControlsEven != null) {
                editorControlsEven.add(showEditor.getControl());
            }
        }
        
        private void setIndentedSingleLineLayoutData(Control control)
        {
            control.setLayoutData(createIndentedSingleLineLayoutData());
        }
    }
    
    /**
     * Picks one of the four header or footer settings from a template, so the options button opens
     * the right settings for whatever template is current when clicked.
     */
    private interface HeaderFooterSettingsResolver
    {
        HeaderFooterSettings getHeaderFooterSettings(TextSettingsTemplate template);
    }
}
