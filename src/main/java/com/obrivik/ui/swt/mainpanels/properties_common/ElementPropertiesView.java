/*
 * Builds a two-column grid of label and editor pairs that edit the properties of one script
 * element, with optional collapsible sections and height-resizable multi-line text panels. Each
 * addPropertyEditor overload creates the widgets and wraps the editor and its controls in a
 * PropertyControls entry. That entry is registered in fPropertyEditors and, when the parent is a
 * section, also in that section's list. setElement hands the element to every registered editor
 * and listens to it, so property changes and global feature-set changes re-run the visibility and
 * enabled checks that subclasses supply through the protected hooks. Layout refreshes are merged
 * by updateLayout into one asynchronous size computation, whose result goes to minimumSizeChanged.
 * Callers add groups and editors first, then call initLayout, which installs the grid and builds
 * the tab order from the editors registered so far.
 */
package com.obrivik.ui.swt.mainpanels.properties_common;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.ColorPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.StringProperty;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.model.property.TextPropertyInfo;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.util.AbstractAutoGrowingStyledText;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.property.BooleanPropertyEditor;
import com.obrivik.ui.swt.property.ColorPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyEditor;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.property.ReferencePropertyEditorCombo;
import com.obrivik.ui.swt.property.StringPropertyEditor;
import com.obrivik.ui.swt.property.TextPropertyEditor;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.util.CollapsibleSectionView;
import com.obrivik.ui.swt.util.CustomButton;
import com.obrivik.ui.swt.util.DropDownArrowButton;
import com.obrivik.ui.swt.util.KeyboardChoicePopup;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.ScrollOffsetManager;
import com.obrivik.ui.swt.util.SectionView;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.StringSuggestionProvider;
import com.obrivik.util.StringUtils;
import com.obrivik.validation.FeatureSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ToolBar;

/**
 * Superclass for every panel that should display properties as individual editable controls,
 * which also includes support for grouped properties.
 */
public class ElementPropertiesView extends Composite {
   
   /**
    * Binds a {@link PropertyEditor} instance and its controls together.
    */
   private class PropertyControls {
      /**
       * Editor bound to these controls. It is null only for entries made by addControl, and those
       * entries live solely in a section's list, never in fPropertyEditors.
       */
      final PropertyEditor fEditor;
      /**
       * Controls that are shown, hidden and enabled together: usually a label and its widget, or a
       * single panel or checkbox spanning both columns.
       */
      final List<Control> fControls;
      /**
       * Section this entry belongs to, set by CustomCollapsibleSectionView.add. It stays null for
       * top-level entries, which updatePropertyVisibility then treats as not collapsed.
       */
      CollapsibleSectionView fSectionView;
      /**
       * Optional mapping from the current element to the container the editor actually edits. It
       * is also passed to the showPropertyEditor and enablePropertyEditor hooks.
       */
      PropertyContainerResolver fPropertyContainerResolver;
      
      public PropertyControls(PropertyEditor editor) {
         fEditor = editor;
         // Capacity two fits the usual label plus widget pair.
         fControls = new ArrayList<Control>(2);
      }
      
      public final void add(Control control) {
         fControls.add(control);
         // Each registered control reports focus to the scroll offset manager, so the scrolled
         // view can follow the focused editor.
         addScrollManagerListener(control);
      }
      
      /**
       * StyledText is itself a Composite in SWT, so it must be tested first to get the caret
       * listener instead of being treated as a container. Composites get no listener of their own:
       * only the leaves present at this moment do, so children added later are not covered.
       */
      private void addScrollManagerListener(Control control) {
         if(control instanceof StyledText) {
            ((StyledText)control).addCaretListener(fFocusListener);
            control.addFocusListener(fFocusListener);
         } else if(control instanceof Composite) {
            for(Control child : ((Composite)control).getChildren())
               addScrollManagerListener(child);
         } else
            control.addFocusListener(fFocusListener);
      }
      
      /**
       * Setting GridData.exclude together with visibility makes a hidden control give up its grid
       * cell instead of leaving a gap. Controls without layout data get a plain fill GridData, so
       * the exclude flag has somewhere to live.
       */
      public final void setVisible(boolean visible) {
         for(Control control : fControls) {
            GridData layoutData = (GridData)control.getLayoutData();
            if(layoutData == null) {
               layoutData = new GridData(SWT.FILL, SWT.FILL, false, false);
               control.setLayoutData(layoutData);
            }
            layoutData.exclude = !visible;
            control.setVisible(visible);   
         }
      }
      
      public final void setPropertyContainerResolver(PropertyContainerResolver resolver) {
         fPropertyContainerResolver = resolver;
      }
      
      public final void setPropertyContainer(PropertyContainer container) {
         // The resolver is skipped for null, so clearing the element passes null straight to the
         // editor.
         if(fPropertyContainerResolver != null && container != null)
            container = fPropertyContainerResolver.resolvePropertyContainer(container);
         fEditor.setPropertyContainer(container);
      }
      
      public final void setEnabled(boolean enabled) {
         for(Control control : fControls)
            control.setEnabled(enabled);
      }
   }
   
   /**
    * Used for every localized label, tooltip and message this view creates.
    */
   protected final I18n fI18n;
   
   /**
    * Element currently shown. fPropertyListener is registered on it for as long as it is current.
    */
   private ScriptElement fElement;
   /**
    * Reacts only to property IDs that a subclass reports as affecting visibility.
    */
   private PropertyListener fPropertyListener;
   /**
    * All registered entries in creation order. This order drives the tab list, visibility updates,
    * enabling and container assignment.
    */
   private final List<PropertyControls> fPropertyEditors;
   /**
    * Sections keyed by the name given to getPropertyGroup. The same name, with whitespace removed,
    * is the settings key for the section's expansion state.
    */
   private final HashMap<String, Composite> fPropertyGroups;
   /**
    * Resizable text panels keyed by their text property's name. The stripped name is the settings
    * key for the panel height.
    */
   private final HashMap<String, ResizableComposite> fResizableGroups;
   /**
    * May stay null; ScrollOffsetManagerListener then ignores all events.
    */
   private ScrollOffsetManager fScrollOffsetManager;
   /**
    * One shared listener instance, attached to every registered control.
    */
   private final ScrollOffsetManagerListener fFocusListener;
   /**
    * True from the moment a layout refresh is queued until updateMinimumSize runs. Calls made in
    * between are absorbed into that single refresh.
    */
   private boolean fLayoutScheduled = false;
   
   /**
    * Column one holds labels and column two holds editors. Checkboxes, sections, text panels and
    * added controls span both.
    */
   private static final int kLayoutColumnCount = 2;
   /**
    * Vertical indent given to every label made by addLabelWidget.
    */
   private static final int kSingleLineVMargin = 3;
   /**
    * Unscaled spacing used by the WithSpacing variants; it is always passed through
    * WidgetFactory.getScaledSize.
    */
   private static final int kDefaultVerticalIndent = 7;

   /**
    * Keeps track of StyledText controls owned by this ElementPropertiesView.
    */
   private final HashSet<StyledText> fOwnedStyledTexts;
   
   
   /**
    * Only listeners and collections are set up here. The grid layout itself is installed later by
    * initLayout, once the editors exist.
    */
   public ElementPropertiesView(final Composite parent, int style, final I18n i18n) {
      super(parent, style);
      fI18n = i18n;
      fPropertyEditors = new ArrayList<PropertyControls>();
      fPropertyGroups = new HashMap<String, Composite>();
      fResizableGroups = new HashMap<String, ResizableComposite>();
      fFocusListener = new ScrollOffsetManagerListener();
      
      // The about-to-change notification is ignored; only completed changes can alter what
      // showPropertyEditor decides.
      fPropertyListener = new PropertyListener() {
         public void propertyAboutToChange(PropertyEvent event) { }
         public void propertyChanged(PropertyEvent event) {
            if(propertyAffectsPropertyVisibility(event.getPropertyID()))
               updatePropertyVisibility();
         }
      };
      
      // The feature set is global and outlives this view. That is why the dispose handler below
      // removes this listener, and why isDisposed guards a notification that arrives late.
      final FeatureSet.ListenerAdapter featureListener = new FeatureSet.ListenerAdapter() {
         public void featuresChanged(FeatureSet featureSet, int mode,
               int modificationCount) {
            if(isDisposed())
               return;
            updatePropertyVisibility();
            updatePropertyEnabledStatus();
         }
      };
      ObriVik.getFeatureSet().addListener(featureListener);
      // The handler removes itself first, then detaches from the feature set, then calls
      // disposed(), which detaches from the current element.
      addListener(SWT.Dispose, new Listener() {
         public void handleEvent(Event event) {
            removeListener(SWT.Dispose, this);
            ObriVik.getFeatureSet().removeListener(featureListener);
            disposed();
         }
      });
      
      fOwnedStyledTexts = new HashSet<StyledText>();
      
      // Each resize queues a size refresh, because the required height is computed for the current
      // width and wrapping text changes it.
      addControlListener(new ControlAdapter() {
         public void controlResized(ControlEvent e) {
            updateLayout();
         }
      });
   }
   
   /**
    * Must run after all editors have been added. The tab list is a snapshot of fPropertyEditors at
    * this moment and excludes Labels: a string editor contributes only its text widget, while a
    * checkbox contributes itself. Section controls qualify because the add methods create them
    * with this view as parent.
    */
   public void initLayout() {
      setLayout(new GridLayout(kLayoutColumnCount, false /* equalWidth */));
      updateLayout();
      
      // manually set tab order to only refer to editors, not ordinary labels
      List<Control> tabList = new ArrayList<Control>();
      for(PropertyControls controls : fPropertyEditors) {
         for(Control control : controls.fControls) {
            if(!(control instanceof Label))
               tabList.add(control);
         }
      }
      
      setTabList(tabList.toArray(new Control[tabList.size()]));
   }

   /**
    * Stores the manager that focus and caret events are forwarded to. It may be set at any time,
    * and events arriving before that are dropped.
    */
   public void setScrollOffsetManager(ScrollOffsetManager offsetManager) {
      fScrollOffsetManager = offsetManager;
   }
   
   /**
    * Returns a new or existing Composite already added to this PropertyGroup.
    */
   public Composite getPropertyGroup(String name) {
      if(fPropertyGroups.containsKey(name))
         return fPropertyGroups.get(name);
      CollapsibleSectionView collapsibleSectionView = new CustomCollapsibleSectionView(this, name);
      
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
      if(!fPropertyGroups.isEmpty())
         layoutData.verticalIndent = SectionView.kLabelInset;
      layoutData.horizontalSpan = kLayoutColumnCount;
      collapsibleSectionView.setLayoutData(layoutData);
      
      fPropertyGroups.put(name, collapsibleSectionView);
      return collapsibleSectionView;
   }

   /**
    * Stores the expansion status of any CollapsibleSectionView groups and the sizes of
    * resizable groups.
    */
   public void storeSettings(Settings settings) {
      for(Map.Entry<String,Composite> entry : fPropertyGroups.entrySet()) {
         String key = StringUtils.removeWhiteSpace(entry.getKey());
         Composite composite = entry.getValue();
         if(composite.isDisposed()) {
            Logger.getLogger(getClass()).warn("Section widget for '" + key + "' already disposed!");
            continue;
         }
         // Only the expansion flag of collapsible sections is saved. Other composites in the map,
         // if any, are skipped.
         if(composite instanceof CollapsibleSectionView)
            settings.putBoolean(key, ((CollapsibleSectionView)composite).isExpanded());
      }
      
      for(Map.Entry<String,ResizableComposite> entry : fResizableGroups.entrySet()) {
         String key = StringUtils.removeWhiteSpace(entry.getKey());
         ResizableComposite composite = entry.getValue();
         if(composite.isDisposed()) {
            Logger.getLogger(getClass()).warn("Resizable group for '" + key + "' already disposed!");
            continue;
         }
         // Saves the panel's own height value, not its current on-screen bounds.
         settings.putInt(key, composite.getCurrentSize());
      }
   }
   
   /**
    * Restores the expansion status of any CollapsibleSectionView groups and the sizes of
    * resizable groups.
    */
   public void restoreSettings(Settings settings) {
      for(Map.Entry<String,Composite> entry : fPropertyGroups.entrySet()) {
         Composite composite = entry.getValue();
         if(composite.isDisposed())
            continue;
         if(composite instanceof CollapsibleSectionView) {
            CollapsibleSectionView collapsibleSectionView = (CollapsibleSectionView)composite;
            collapsibleSectionView.setExpanded(settings.getBoolean(
                  StringUtils.removeWhiteSpace(entry.getKey()), collapsibleSectionView.isExpanded()));
         }
      }
      
      for(Map.Entry<String,ResizableComposite> entry : fResizableGroups.entrySet()) {
         ResizableComposite composite = entry.getValue();
         if(composite.isDisposed())
            continue;
         // setSize marks the panel changed and queues a layout refresh, so restored heights appear
         // after the next asynchronous pass.
         composite.setSize(settings.getInt(
               StringUtils.removeWhiteSpace(entry.getKey()), composite.getCurrentSize()));
      }
   }
   
   /**
    * Used to trigger the actual layout update (mainly setting minimum size) asynchronously,
    * which is needed especially with newly created widgets, which might not have their
    * correct size yet when first added to the layout itself.
    */
   protected final void updateLayout() {
      if(fLayoutScheduled)
         return; // already scheduled
      fLayoutScheduled = true;
      
      // run asynchronously
      Display.getCurrent().asyncExec(new Runnable() {
         public void run() {
            if(isDisposed())
               return;
            // While the view has no width yet but already has a layout, the same runnable
            // re-queues itself every 100 ms. fLayoutScheduled stays true meanwhile, so other calls
            // add nothing.
            if(getSize().x <= 0 && getLayout() != null) {
               // not yet properly laid out: wait for laying out to complete and re-run
               Display.getCurrent().timerExec(100 /* ms */, this);
            } else {
               // Without a layout (before initLayout) this still reaches updateMinimumSize, which
               // then only clears the flag.
               if(fLayoutScheduled)
                  updateMinimumSize();
            }
         }        
      });
   }
   
   /**
    * Lays out the parent and reports the required size of this view to
    * {@link #minimumSizeChanged(Point)}.
    */
   private void updateMinimumSize() {
      if(isDisposed())
         return;
      fLayoutScheduled = false;
      
      Composite parent = getParent();
      
      if(parent != null && !parent.isDisposed() && getLayout() != null) {

         int currentWidth = getSize().x;
         // Width 0 asks for the natural width with computeSize(DEFAULT, DEFAULT). A width of 400
         // instead gives the height needed when content wraps at 400 pixels.
         if(currentWidth == 0)
            currentWidth = SWT.DEFAULT; // lock to infinite width to prevent from widening on first displaying
         // changed=false lets child widgets reuse cached sizes; entries marked through changed()
         // have already had their caches dropped.
         Point requiredSize = computeSize(currentWidth, SWT.DEFAULT, false);
         
         Logger.getLogger(getClass()).trace("min height for " + currentWidth + ": " + requiredSize.y);

         try {
            // prevent automatic layouting: the updateMinimumSize() always has to be called after
            // layouting has been done!
            setLayoutDeferred(true);
            
            // changed=false, all=true: lays out every descendant of the parent using cached sizes
            // except where marked changed.
            parent.layout(false, true);
            
            // The required height is reported only after the parent layout pass has finished.
            minimumSizeChanged(requiredSize);
         } finally {
            // Released in finally so an exception cannot leave this view's layout deferred
            // forever. Ending the deferral lets SWT run any pending layout.
            setLayoutDeferred(false);               
         }
      }      
   }
   
   /**
    * Called when the minimum size of this view changes. Default implementation sets the parent's
    * minimum size if the parent is a ScrolledComposite.
    */
   protected void minimumSizeChanged(Point size) {
      Composite parent = getParent();
      if(parent instanceof ScrolledComposite) {
         ((ScrolledComposite) parent).setMinHeight(size.y);
      }
   }
   
   /**
    * Unwraps an entry into the ID and resolver arguments of the subclass hook.
    */
   private boolean showPropertyControls(PropertyControls controls) {
      return showPropertyEditor(controls.fEditor.getPropertyID(), controls.fPropertyContainerResolver);
   }
   
   /**
    * Overridden in subclasses to determine whether the given property should be displayed
    * at all in the current context, useful for feature option handling etc.
    * Default implementation returns true.
    */
   protected boolean showPropertyEditor(int propertyID, PropertyContainerResolver containerResolver) {
      return true;
   }
   
   /**
    * Same unwrapping as showPropertyControls, for the enabled-state hook.
    */
   private boolean enablePropertyControls(PropertyControls controls) {
      return enablePropertyEditor(controls.fEditor.getPropertyID(), controls.fPropertyContainerResolver);
   }
   
   /**
    * Called to determine whether a specific property's controls should be enabled or disabled.
    */
   protected boolean enablePropertyEditor(int propertyID,
         PropertyContainerResolver containerResolver) {
      return true;
   }
   
   /**
    * Should be completely overridden in subclasses if showPropertyEditor() in the subclass
    * can change state.
    */
   protected boolean propertyAffectsPropertyVisibility(int propertyID) {
      return false;
   }
   
   /**
    * Iterates through all {@link PropertyControls} instances managed by this ElementPropertiesView
    * and calls setVisible() on all their controls to indicate whether the belonging property
    * editor should be visible or not.
    * <p>
    * {@link #showPropertyControls(PropertyControls)} will be called for each
    * {@link PropertyControls} instance to determine whether the property controls should
    * be visible or not.
    */
   protected void updatePropertyVisibility() {
      // A control is visible only if its section, if any, is visible and expanded and
      // showPropertyEditor() allows it.
      for(PropertyControls controls : fPropertyEditors) {
         // Starts from visible and narrows it; entries outside any section depend only on the
         // hook.
         boolean visible = true;
         if(controls.fSectionView != null)
            visible = controls.fSectionView.isExpanded() && controls.fSectionView.getVisible();
         // Short-circuit: the hook is not consulted for entries whose section is collapsed or
         // hidden.
         visible = visible && showPropertyControls(controls);
         controls.setVisible(visible);
      }
      // Showing or hiding controls changes the needed height, so a size refresh is queued.
      updateLayout();
   }

   /**
    * Iterates through all {@link PropertyControls} instances managed by this ElementPropertiesView
    * and calls setEnabled() on all their controls to indicate whether the belonging property
    * editor should be enabled or not.
    * <p>
    * {@link #enablePropertyControls(PropertyControls)} will be called for each
    * {@link PropertyControls} instance to determine whether the property controls should
    * be enabled or not.
    */
   protected void updatePropertyEnabledStatus() {
      for(PropertyControls controls : fPropertyEditors)
         controls.setEnabled(enablePropertyControls(controls));
   }
   
   /**
    * Controls a section's visibility.
    */
   protected void setGroupVisible(String sectionName, boolean visible) {
      Composite sectionView = fPropertyGroups.get(sectionName);
      if(sectionView == null)
         return;
      if(sectionView instanceof CustomCollapsibleSectionView) {
         CustomCollapsibleSectionView collapsibleSectionView = (CustomCollapsibleSectionView)sectionView;
         for(Iterator<PropertyControls> controlsIter = collapsibleSectionView.fPropertyControls.iterator();
               controlsIter.hasNext();) {
            PropertyControls controls = controlsIter.next();
            // Entries from addControl have no editor, so they skip the hook and follow only the
            // section state.
            controls.setVisible(collapsibleSectionView.isExpanded() && visible
                  && (controls.fEditor == null || showPropertyControls(controls)));
         }
      }
      // The section widget itself is hidden as well, so its header disappears along with its
      // members.
      WidgetFactory.setControlVisible(sectionView, visible);
      updateLayout();
   }
   
   /**
    * Registers the given property controls and updates their visibility and enabled state.
    */
   public final void addPropertyEditor(PropertyControls controls) {
      fPropertyEditors.add(controls);
      controls.setVisible(showPropertyControls(controls));
      controls.setEnabled(enablePropertyControls(controls));
      updateLayout();
   }
   
   /**
    * Uses the factory's standard text property and the document's default text settings.
    */
   public TextPropertyEditor addPropertyEditor(Composite parent, ScriptDocument scriptDocument, boolean verticalPageExpand) {
      return addPropertyEditor(parent, ScriptElementFactory.kTextPropertyInfo,
            scriptDocument, scriptDocument.getDefaultTextSettings(), verticalPageExpand);
   }
   
   /**
    * Inside a section, the panel becomes a direct child of this view so it shares the main grid. A
    * page-expanding panel fills the spare vertical space; any other panel gets a fixed,
    * user-draggable height stored under the property name.
    */
   public TextPropertyEditor addPropertyEditor(Composite parent, TextPropertyInfo textProperty,
         ScriptDocument scriptDocument, TextSettings defaultTextSettings,
         boolean verticalPageExpand) {
      Composite owningGroup = parent;
      CustomCollapsibleSectionView collapsibleSectionView = null;
      if(parent instanceof CustomCollapsibleSectionView) {
         owningGroup = this;
         collapsibleSectionView = (CustomCollapsibleSectionView)parent;
      }
      
      // The panel's height comes from its own size value, since computeSize overrides the height
      // whenever no hint is given.
      ResizableComposite panel = new ResizableComposite(owningGroup, SWT.NONE);
      GridLayout layout = new GridLayout();
      layout.marginWidth = 0;
      layout.marginHeight = 0;
      panel.setLayout(layout);
      GridData panelLayoutData;
      if(verticalPageExpand)
         panelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      else {
         panelLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
         // This scaled bottom margin is the strip where the resize cursor appears and dragging
         // starts.
         layout.marginBottom = WidgetFactory.getScaledSize(5);
         // Two text properties with the same name would share one map entry and one settings key,
         // and the later panel replaces the earlier in the map.
         setupResizing(panel, layout.marginBottom, textProperty.getName());
      }
      panelLayoutData.horizontalSpan = kLayoutColumnCount;
      panelLayoutData.horizontalIndent = SectionView.kLabelInset;
      panel.setLayoutData(panelLayoutData);
      
      // The custom StyledText is an SWT StyledText subclass, as its use as a key of
      // fOwnedStyledTexts shows. It is multi-line, wrapping and vertically scrollable.
      final com.obrivik.ui.swt.custom.StyledText textWidget = new com.obrivik.ui.swt.custom.StyledText(panel, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP);
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      // The widget fills the panel; inside a resizable panel the panel height decides the final
      // size rather than this hint.
      layoutData.heightHint = WidgetFactory.getScaledSize(150);
      textWidget.setLayoutData(layoutData);
      textWidget.setMargins(5, 3, 5, 3);
      textWidget.setWordWrap(true);
      ToolTipUtils.setOptionalToolTip(textProperty.getLocalizedDescription(fI18n), textWidget);
      TextPropertyEditor textPropertyEditor = new TextPropertyEditor(textWidget, textProperty, defaultTextSettings);
      // Recorded so isOwnedStyledText can recognize it. The dispose listener removes the entry, so
      // the set never holds disposed widgets.
      fOwnedStyledTexts.add(textWidget);
      textWidget.addDisposeListener(new DisposeListener() {
         public void widgetDisposed(DisposeEvent e) {
            fOwnedStyledTexts.remove(textWidget);
         }
      });

      // Tab into the panel lands directly on the text widget.
      panel.setTabList(new Control[] { textWidget });
      PropertyControls property = new PropertyControls(textPropertyEditor);
      // Only the panel is registered; the recursive listener setup reaches the text widget inside
      // it and attaches both caret and focus listeners.
      property.add(panel);
      addPropertyEditor(property);
      if(collapsibleSectionView != null)
         collapsibleSectionView.add(property);
      
      // Setup runs after registration, with its listeners registered, on this view's display.
      textPropertyEditor.doCommonSetup(scriptDocument, getDisplay(), true /* registerListeners */);
      return textPropertyEditor;
   }
   
   /**
    * Modifies resizing behavior of given composite.
    * @param margin the bottom margin of the composite.
    */
   private void setupResizing(final ResizableComposite composite, final int margin, String key) {
      composite.addPaintListener(new ResizeablePaintListener(composite));
      composite.addMouseListener(new ResizeDragListener(composite));
      class MouseCursorListener implements MouseTrackListener, MouseMoveListener {
	      public void mouseMove(MouseEvent e) {
	         checkMousePos(e);
	      }
	      public void mouseEnter(MouseEvent e) {
	         checkMousePos(e);
	      }
	      public void mouseExit(MouseEvent e) {
	         // Leaving the panel resets the cursor so the resize arrow does not stick.
	         composite.setCursor(null);
	      }
	      public void mouseHover(MouseEvent e) {
	      }
	      /**
	       * With a height of 230 and a margin of 5, the resize cursor shows when e.y exceeds 223;
	       * anywhere else the default cursor is restored.
	       */
	      private void checkMousePos(MouseEvent e) {
	      	Rectangle bounds = composite.getBounds();
		      Cursor cursor = null;
		      
		      if(bounds.height - margin - 2 < e.y)
		         cursor = Display.getCurrent().getSystemCursor(SWT.CURSOR_SIZENS);
		      composite.setCursor(cursor);  	
	      }
      }
      MouseCursorListener listener = new MouseCursorListener(); 
      composite.addMouseTrackListener(listener);
      composite.addMouseMoveListener(listener);
      // Keyed by name so storeSettings and restoreSettings can persist this panel's height.
      fResizableGroups.put(key, composite);
   }
   
   public void addPropertyEditor(final Composite parent, final StringPropertyInfo property, PropertyContainerResolver containerResolver) {
      // Defaults: no page link, height hint 1, vertical indent 0.
      addPropertyEditor(parent, property, (String)null, 1, containerResolver);
   }
   
   public void addPropertyEditor(final Composite parent, final StringPropertyInfo property) {
      addPropertyEditor(parent, property, (String)null);
   }
   
   public void addPropertyEditorWithSpacing(final Composite parent,
         final StringPropertyInfo property) {
      // Same as the plain variant, with the scaled default spacing above the row.
      addPropertyEditor(parent, property, (String)null, 1, null, WidgetFactory.getScaledSize(kDefaultVerticalIndent));
   }
   
   public void addPropertyEditor(final Composite parent, final StringPropertyInfo property, String wikiPageName) {
      addPropertyEditor(parent, property, wikiPageName, 1);
   }
   
   public void addPropertyEditor(final Composite parent, final StringPropertyInfo property, int heightHint) {
      addPropertyEditor(parent, property, (String)null, heightHint);
   }
   
   public void addPropertyEditor(Composite parent, final StringPropertyInfo property, String wikiPageName, int heightHint) {
      // Delegates with no container resolver.
      addPropertyEditor(parent, property, wikiPageName, heightHint, null);
   }
   
   public void addPropertyEditor(Composite parent, final StringPropertyInfo property, String wikiPageName, int heightHint, PropertyContainerResolver containerResolver) {
      // Delegates with no vertical indent.
      addPropertyEditor(parent, property, wikiPageName, heightHint, containerResolver, 0);
   }
   
   /**
    * Builds a single-line, auto-growing, bordered text editor with a label in column one. Indent 0
    * leaves the default GridData indents untouched. Because the resolver is set before
    * registration, the visibility and enabled hooks already see it on the first check.
    */
   public void addPropertyEditor(Composite parent, final StringPropertyInfo property,
         String wikiPageName, int heightHint, PropertyContainerResolver containerResolver,
         int verticalIndent) {
      Composite owningGroup = parent;
      CustomCollapsibleSectionView collapsibleSectionView = null;
      if(parent instanceof CustomCollapsibleSectionView) {
         owningGroup = this;
         collapsibleSectionView = (CustomCollapsibleSectionView)parent;
      }
      
      Label label = addLabelWidget(owningGroup, property);
      StyledText textWidget = new AutoGrowingStyledText(owningGroup, SWT.NONE, SWT.BORDER);
      // The vertical scrollbar is hidden; the widget grows instead of scrolling.
      if(textWidget.getVerticalBar() != null)
         textWidget.getVerticalBar().setVisible(false);
      // A tooltip is set only when the property has a non-empty description.
      if(property.getDescription() != null && property.getDescription().length() > 0)
         ToolTipUtils.setOptionalToolTip(property.getLocalizedDescription(fI18n), textWidget);
      GridData textLayoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
      
      textWidget.setLayoutData(textLayoutData);
      setupVerticalIndent(label, verticalIndent);
      setupVerticalIndent(textWidget, verticalIndent);
      
      // Setting doit to true makes Tab and Shift+Tab move focus to the next or previous control
      // instead of being consumed by the text widget.
      textWidget.addTraverseListener(new TraverseListener() {
      	public void keyTraversed(TraverseEvent e) {
      		if(e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
      			e.doit = true;
      	}
      });

      // Double-click enabled for the text widget.
      textWidget.setDoubleClickEnabled(true);
      
      setupLabelWidgetClickTarget(label, textWidget, wikiPageName);
      PropertyControls controls = new PropertyControls(new StringPropertyEditor(textWidget, property.getID()));
      controls.setPropertyContainerResolver(containerResolver);
      controls.add(label);
      controls.add(textWidget);
      if(collapsibleSectionView != null)
         collapsibleSectionView.add(controls);
      
      addPropertyEditor(controls);
   }
   
   /**
    * A white bordered composite holds a borderless auto-growing text field and a drop-down arrow.
    * The popup lists the provider's suggestions, and choosing one writes straight to the current
    * element's property by ID. No container resolver is applied on this path.
    */
   public void addPropertyEditor(Composite parent, final StringPropertyInfo property,
         final StringSuggestionProvider suggestionProvider, String wikiPageName) {
      Composite owningGroup = parent;
      CustomCollapsibleSectionView collapsibleSectionView = null;
      if(parent instanceof CustomCollapsibleSectionView) {
         owningGroup = this;
         collapsibleSectionView = (CustomCollapsibleSectionView)parent;
      }
      
      Label label = addLabelWidget(owningGroup, property);
      
      final Composite textArea = new Composite(owningGroup, SWT.BORDER);
      // Gives the area around the borderless text the white editing background.
      Color editableColor = Display.getCurrent().getSystemColor(SWT.COLOR_WHITE);
      textArea.setBackground(editableColor);
      GridLayout textAreaLayout = new GridLayout(2, false);
      textAreaLayout.marginWidth = 0;
      textAreaLayout.marginHeight = 0;
      textAreaLayout.horizontalSpacing = 0;
      textArea.setLayout(textAreaLayout);
      textArea.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      
      final StyledText textWidget = new AutoGrowingStyledText(textArea, SWT.NONE, SWT.NONE);
      
      if(textWidget.getVerticalBar() != null)
         textWidget.getVerticalBar().setVisible(false);
      ToolTipUtils.setOptionalToolTip(property.getLocalizedDescription(fI18n), textWidget);
      GridData textLayoutData = new GridData(SWT.FILL, GridData.CENTER, true, true);
      
      textWidget.setLayoutData(textLayoutData);

      final CustomButton suggestionButton = new DropDownArrowButton(textArea, SWT.FLAT | SWT.NO_FOCUS);
      ToolTipUtils.setOptionalToolTip(fI18n.format(Messages.ELEMENT_PROPERTIES_PANEL_SELECT_SUGGESTION),
            suggestionButton);
      
      GridData buttonLayoutData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
      // The arrow button is made as tall as the text field's preferred height, so both sit on one
      // line.
      buttonLayoutData.heightHint = textWidget.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
      suggestionButton.setLayoutData(buttonLayoutData);
      final KeyboardChoicePopup popup = new KeyboardChoicePopup(fI18n) {
         // Items are rebuilt from the provider each time the popup opens, so suggestions reflect
         // the provider's current state. Selection is reset to none.
         protected void aboutToOpen() {
            removeAll();
            select(-1);
            for(int i = 0; i < suggestionProvider.getSuggestionCount(); ++i) {
               final String suggestion = suggestionProvider.getSuggestion(i);
               // A choice made while no element is set does nothing. Otherwise the property found
               // by ID on the element is cast to StringProperty and given the chosen text.
               Action nextSuggestionAction = new Action(suggestion) { public void run() {
                  if(fElement == null)
                     return;
                  ((StringProperty)fElement.findProperty(property.getID())).setValue(this, suggestion, true);
               }};
               addItem(nextSuggestionAction);
            }
         }
      };
      
      // Focus moves to the text first. The toggle runs after the current event finishes, opening
      // the popup under the text area or, if it is open, clearing the selection and closing it.
      suggestionButton.addSelectionListener(new SelectionAdapter() {
         public void widgetSelected(SelectionEvent e) {
            textWidget.setFocus();
            textWidget.getDisplay().asyncExec(new Runnable() {
               public void run() {
                  if(!popup.isOpen())
                     popup.open(textArea, SWT.NONE);
                  else {
                     popup.select(-1);
                     popup.close();
                  }
               }
            });
         } 
      });
      
      // Tab into the area reaches only the text, never the arrow button.
      textArea.setTabList(new Control[] { textWidget });
      
      // Focus landing on the surrounding composite is handed to the text widget.
      textArea.addFocusListener(new FocusAdapter() {
         public void focusGained(FocusEvent e) {
            textWidget.setFocus();
         }
      });
      
      textWidget.addTraverseListener(new TraverseListener() {
      	public void keyTraversed(TraverseEvent e) {
      		if(e.detail == SWT.TRAVERSE_TAB_NEXT || e.detail == SWT.TRAVERSE_TAB_PREVIOUS)
      			e.doit = true;
      	}
      });
      // Up and Down are always consumed, so the caret never moves on them; they only move through
      // the popup when it is open. Example: Down with no selection selects the first item, and
      // Down again cycles to the next. Enter and Esc are consumed only while the popup is open,
      // and Esc also clears the selection before closing.
      textWidget.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
            if(e.keyCode == SWT.ARROW_DOWN) {
               if(popup.isOpen()) {
                  if(popup.getSelection() < 0)
                     popup.selectFirst();
                  else
                     popup.cycleSelectionDown();
               }
               e.doit = false;
            } else if(e.keyCode == SWT.ARROW_UP) {
               if(popup.isOpen()) {
                  if(popup.getSelection() < 0)
                     popup.selectLast();
                  else
                     popup.cycleSelectionUp();
               }
               e.doit = false;
            } else if(e.keyCode == SWT.CR) {
               if(popup.isOpen()) {
                  popup.close();
                  e.doit = false;
               }
            } else if(e.keyCode == SWT.ESC) {
               if(popup.isOpen()) {
                  popup.select(-1);
                  popup.close();
                  e.doit = false;
               }
            }
         }
      });
      textWidget.setDoubleClickEnabled(true);
      
      setupLabelWidgetClickTarget(label, textWidget, wikiPageName);
      PropertyControls controls = new PropertyControls(new StringPropertyEditor(textWidget, property.getID()));
      controls.add(label);
      // Registering the area lets the recursive setup reach both the text widget, which gets caret
      // and focus listeners, and the arrow button, which gets a focus listener.
      controls.add(textArea);
      if(collapsibleSectionView != null)
         collapsibleSectionView.add(controls);
      addPropertyEditor(controls);
   }
   
   /**
    * A read-only menu combo for a reference property. noReferenceAction is passed to the editor,
    * whose first constructor argument is null here.
    */
   public void addPropertyEditor(Composite parent, final ReferenceOptionPropertyInfo property,
         Action noReferenceAction, String wikiPageName) {
      Composite owningGroup = parent;
      CustomCollapsibleSectionView collapsibleSectionView = null;
      if(parent instanceof CustomCollapsibleSectionView) {
         owningGroup = this;
         collapsibleSectionView = (CustomCollapsibleSectionView)parent;
      }
      Label label = addLabelWidget(owningGroup, property);
      MenuCombo comboWidget = new MenuCombo(owningGroup, SWT.READ_ONLY, fI18n);
      comboWidget.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      ReferencePropertyEditorCombo comboPropertyEditor = new ReferencePropertyEditorCombo(null,
            comboWidget, property, noReferenceAction);
      setupLabelWidgetClickTarget(label, comboWidget, wikiPageName);
      PropertyControls controls = new PropertyControls(comboPropertyEditor);
      controls.add(label);
      controls.add(comboWidget);
      if(collapsibleSectionView != null)
         collapsibleSectionView.add(controls);
      addPropertyEditor(controls);
   }

   /**
    * Option editor with no page link.
    */
   public void addPropertyEditor(final Composite parent, final OptionPropertyInfo property) {
      addPropertyEditor(parent, property, (String)null);
   }
   
   public void addPropertyEditor(Composite parent, OptionPropertyInfo property, String wikiPageName) {
      // Normal-weight label with no extra spacing.
      addPropertyEditor(parent, property, wikiPageName, false /* bold */, 0);
   }
   
   public void addPropertyEditorWithSpacing(Composite parent, OptionPropertyInfo property, String wikiPageName) {
      // Adds the scaled default spacing above the row.
      addPropertyEditor(parent, property, wikiPageName, false /* bold */,
            WidgetFactory.getScaledSize(kDefaultVerticalIndent));
   }
   
   public void addPropertyEditorWithSpacing(Composite parent, OptionPropertyInfo property, String wikiPageName,
         boolean bold) {
      addPropertyEditor(parent, property, wikiPageName, bold,
            WidgetFactory.getScaledSize(kDefaultVerticalIndent));
   }
   
   public void addPropertyEditorWithSpacing(Composite parent, OptionPropertyInfo property) {
      // No page link and a normal label, with the default spacing.
      addPropertyEditor(parent, property, (String)null /* wikiPage */,
            false /* bold */, WidgetFactory.getScaledSize(kDefaultVerticalIndent));
   }
   
   public void addPropertyEditor(Composite parent, OptionPropertyInfo property, int verticalIndent) {
      // Caller-chosen indent, no page link, normal label.
      addPropertyEditor(parent, property, null /* wikiPage */, false /* bold */, verticalIndent);
   }
   
   /**
    * A flat menu combo beside an optionally bold label. The same vertical indent goes to both
    * controls so they stay on one row.
    */
   public void addPropertyEditor(Composite parent, OptionPropertyInfo property, String wikiPageName,
         boolean bold, int verticalIndent) {
      Composite owningGroup = parent;
      CustomCollapsibleSectionView collapsibleSectionView = null;
      if(parent instanceof CustomCollapsibleSectionView) {
         owningGroup = this;
         collapsibleSectionView = (CustomCollapsibleSectionView)parent;
      }
      Label label = addLabelWidget(owningGroup, property);
      if(bold)
         label.setFont(WidgetFactory.getSystemBoldFont());
      MenuCombo comboWidget = new MenuCombo(owningGroup, SWT.FLAT, fI18n);
      ToolTipUtils.setOptionalToolTip(property.getLocalizedDescription(fI18n), comboWidget);
      comboWidget.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      setupVerticalIndent(label, verticalIndent);
      setupVerticalIndent(comboWidget, verticalIndent);
      setupLabelWidgetClickTarget(label, comboWidget, wikiPageName);
      PropertyControls controls = new PropertyControls(new OptionPropertyEditor(fI18n, comboWidget, property));
      controls.add(label);
      controls.add(comboWidget);
      if(collapsibleSectionView != null)
         collapsibleSectionView.add(controls);
      addPropertyEditor(controls);
   }
   
   /**
    * The checkbox carries its own localized text, so it has no separate label and spans both
    * columns. The widget is returned so callers can adjust it further.
    */
   public Button addPropertyEditor(Composite parent, BooleanPropertyInfo property) {
      Composite owningGroup = parent;
      CustomCollapsibleSectionView collapsibleSectionView = null;
      if(parent instanceof CustomCollapsibleSectionView) {
         owningGroup = this;
         collapsibleSectionView = (CustomCollapsibleSectionView)parent;
      }
      Button checkboxWidget = new Button(owningGroup, SWT.CHECK);
      checkboxWidget.setText(property.getLocalizedName(fI18n));
      ToolTipUtils.setOptionalToolTip(property.getLocalizedDescription(fI18n), checkboxWidget);
      GridData layoutData = new GridData(SWT.FILL, GridData.CENTER, true, false);
      layoutData.horizontalIndent = SectionView.kLabelInset;
      layoutData.horizontalSpan = kLayoutColumnCount;
      checkboxWidget.setLayoutData(layoutData);
      PropertyControls controls = new PropertyControls(new BooleanPropertyEditor(checkboxWidget, property.getID()));
      controls.add(checkboxWidget);
      if(collapsibleSectionView != null)
         collapsibleSectionView.add(controls);
      addPropertyEditor(controls);
      return checkboxWidget;
   }
   
   /**
    * Color editor built on a flat toolbar next to its label. The editor's third constructor
    * argument is null.
    */
   public void addPropertyEditor(Composite parent, ColorPropertyInfo property) {
      Composite owningGroup = parent;
      CustomCollapsibleSectionView collapsibleSectionView = null;
      if(parent instanceof CustomCollapsibleSectionView) {
         owningGroup = this;
         collapsibleSectionView = (CustomCollapsibleSectionView)parent;
      }
      Label label = addLabelWidget(owningGroup, property);
      ToolBar colorToolBar = new ToolBar(owningGroup, SWT.FLAT | SWT.RIGHT);
      ToolTipUtils.setOptionalToolTip(property.getLocalizedDescription(fI18n), colorToolBar);
      colorToolBar.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
      PropertyControls controls = new PropertyControls(new ColorPropertyEditor(fI18n, colorToolBar, null, property));
      controls.add(label);
      controls.add(colorToolBar);
      if(collapsibleSectionView != null)
         collapsibleSectionView.add(controls);
      addPropertyEditor(controls);
   }

   /**
    * Adds an already existing Control to the given parent and handles sub-panels as collapsible
    * sections automatically.
    */
   public void addControl(Composite parent, Control control) {
      GridData layoutData;
      if(control.getLayoutData() instanceof GridData) {
         layoutData = (GridData)control.getLayoutData();
      } else {
         layoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
      }
      layoutData.horizontalIndent = SectionView.kLabelInset;
      layoutData.horizontalSpan = kLayoutColumnCount;
      control.setLayoutData(layoutData);
      if(parent instanceof CustomCollapsibleSectionView) {
         CustomCollapsibleSectionView collapsibleSectionView = (CustomCollapsibleSectionView)parent;
         PropertyControls controls = new PropertyControls(null);
         controls.add(control);
         collapsibleSectionView.add(controls);
      }
   }
   
   /**
    * Checks only registered editors; controls from addControl are never consulted.
    */
   public boolean hasKeyboardFocus() {
      for(PropertyControls controls : fPropertyEditors) {
         if(controls.fEditor.hasKeyboardFocus())
            return true;
      }
      return false;
   }
   
   /**
    * True only for multi-line text widgets created by the TextPropertyInfo overload that are not
    * yet disposed. Single-line string editors are not in the set.
    */
   public boolean isOwnedStyledText(Control control) {
      return fOwnedStyledTexts.contains(control);
   }
   
   /**
    * Passing the current element again, including null when none is set, does nothing. Otherwise
    * the listener moves from the old element to the new one before the editors are updated.
    */
   public void setElement(ScriptElement element, boolean selectFirstPage) {
      if(fElement == element)
         return;
      if(fElement != null)
         fElement.removePropertyListener(fPropertyListener);
      fElement = element;
      if(fElement != null)
         fElement.addPropertyListener(fPropertyListener);
      setPropertyContainer(fElement);
   }
   
   /**
    * Every entry receives fElement, mapped through its own resolver when it has one. Visibility is
    * then recomputed, because the hooks may depend on the new element.
    */
   protected void setPropertyContainer(PropertyContainer container) {
      for(PropertyControls controls : fPropertyEditors)
         controls.setPropertyContainer(fElement);
      updatePropertyVisibility();
   }
   
   public final ScriptElement getElement() {
      return fElement;
   }

   /**
    * Detaches from the element so neither the element's listener list nor the editors keep a link
    * to this disposed view.
    */
   protected void disposed() {
      setElement(null, false);
   }
   
   /**
    * SWT labels use & to mark mnemonics, so each & is doubled to show literally. A colon is
    * appended: the name A&B becomes A&&B:, displayed as A&B:. The tooltip text is escaped the same
    * way.
    */
   private Label addLabelWidget(Composite parent, PropertyInfo info) {
      Label label = new Label(parent, SWT.NONE);
      label.setText(info.getLocalizedName(fI18n).replaceAll("&", "&&") + ":");
      ToolTipUtils.setOptionalToolTip(info.getLocalizedDescription(fI18n).replaceAll("&", "&&"), label);

      // Labels align to the top of their row, with a kSingleLineVMargin top indent and a
      // kLabelInset left indent.
      GridData labelLayoutData = new GridData(SWT.FILL, SWT.BEGINNING, false, false);
      labelLayoutData.verticalIndent = kSingleLineVMargin;
      labelLayoutData.horizontalIndent = SectionView.kLabelInset;
      label.setLayoutData(labelLayoutData);
      return label;
   }
   
   /**
    * A click on the label always focuses its editor. With a page name, the label also gets a hand
    * cursor and link color, and the click opens sWikiBase plus that name in the external browser.
    */
   private void setupLabelWidgetClickTarget(Label label, final Control targetControl, final String wikiPageName) {
      if(wikiPageName != null) {
         label.setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
         label.setForeground(WidgetFactory.getLinkColor());
      }
      label.addMouseListener(new MouseAdapter() {
         public void mouseDown(MouseEvent e) {
            targetControl.setFocus();
            if(wikiPageName != null)
               ObriVik.openLinkInExternalBrowser(ObriVik.sWikiBase + wikiPageName);
         }
      });
   }
   
   /**
    * An indent of zero leaves existing layout data untouched, and controls without GridData are
    * skipped.
    */
   private void setupVerticalIndent(Control control, int verticalIndent) {
      if(verticalIndent == 0)
         return;
      
      if(control.getLayoutData() instanceof GridData)
         ((GridData)control.getLayoutData()).verticalIndent = verticalIndent;
   }
   
   /**
    * Extends CollapsibleSectionView to allow it to manage PropertyControls instances.
    */
   class CustomCollapsibleSectionView extends CollapsibleSectionView {

      private final List<PropertyControls> fPropertyControls;
      
      CustomCollapsibleSectionView(Composite parent, String headline) {
         super(parent, headline);
         fPropertyControls = new ArrayList<PropertyControls>();
      }
      
      /**
       * Sets the back-reference that updatePropertyVisibility uses to respect this section's
       * state.
       */
      public final void add(PropertyControls controls) {
         fPropertyControls.add(controls);
         controls.fSectionView = this;
      }
      
      /**
       * Setting the current state again does nothing. Layout is deferred for the whole loop, so
       * hiding N members causes one relayout instead of N. Members without an editor show whenever
       * the section is expanded.
       */
      public void setExpanded(boolean expanded) {
         if(fExpanded == expanded)
            return;
         fExpanded = expanded;
         redraw(); // update toggle icon display
         setLayoutSuspended(true);
         for(PropertyControls controls : fPropertyControls) {
            boolean show = true;
            if(controls.fEditor != null)
               show = showPropertyControls(controls);
            controls.setVisible(fExpanded && show);
         }
         // Queues the view's coalesced size refresh before deferral ends, so the height change is
         // picked up.
         updateLayout();
         setLayoutSuspended(false);
      }
      
      /**
       * Deferral applies to the whole view, not just this section, since member controls are
       * children of the view.
       */
      protected void setLayoutSuspended(boolean suspendLayout) {
         ElementPropertiesView.this.setLayoutDeferred(suspendLayout);
      }
      
      /**
       * Marks this section changed in its parent so its cached size is recomputed, then queues the
       * view's refresh.
       */
      @Override
      protected void updateLayout() {
         getParent().changed(new Control[] { this });
         ElementPropertiesView.this.updateLayout();
      }
   }
   
   /**
    * Implements Resizable for a composite slightly leaving space at the bottom.
    */
   private class ResizableComposite extends Composite implements Resizable {
      
      private int fMinSize;
      private int fSize;

      public ResizableComposite(Composite parent, int style) {
         super(parent, style);
         fMinSize = WidgetFactory.getScaledSize(130);
         fSize = WidgetFactory.getScaledSize(230);
      }
      
      /**
       * Values come either from the drag listener, which clamps them to getMinSize, or from
       * restoreSettings. changed() drops the cached size so the next layout asks computeSize
       * again.
       */
      public void setSize(int height) {
         fSize = height;
         getParent().changed(new Control[] {this});
         ElementPropertiesView.this.updateLayout();
      }
      
      public int getCurrentSize() {
         return fSize;
      }
      
      public int getMinSize() {
         return fMinSize;
      }
      
      /**
       * Width comes from the superclass; height is replaced only when no height hint is given.
       * Example: fSize 230 and a natural size of 180 by 60 give 180 by 230, while a hint of 300
       * keeps the superclass result.
       */
      public Point computeSize(int wHint, int hHint, boolean changed) {
         Point size = super.computeSize(wHint, hHint, changed);
         if(hHint == SWT.DEFAULT)
            size.y = fSize;
         return size;
      }
   }
   
   /**
    * Growth requests from the text widget are sent through the view's coalesced layout refresh.
    */
   private class AutoGrowingStyledText extends AbstractAutoGrowingStyledText {
      public AutoGrowingStyledText(Composite parent, int style, int extraStyle) {
         super(parent, style, 3, extraStyle);
      }
      /**
       * changed() clears the parent's cached size for this widget, so the new line count affects
       * the next layout.
       */
      protected void updateLayout() {
         // force update
         getParent().changed(new Control [] {AutoGrowingStyledText.this});
         ElementPropertiesView.this.updateLayout();
      }
   }

   /**
    * Responsible for notifying the fScrollOffsetManager about any relevant changes.
    */
   private class ScrollOffsetManagerListener extends FocusAdapter implements CaretListener {

      public void focusGained(FocusEvent e) {
         if(fScrollOffsetManager == null)
            return;
         // The control that gained focus becomes the manager's focus control.
         if(e.widget instanceof Control)
            fScrollOffsetManager.setFocusControl((Control)e.widget);
      }

      /**
       * Caret moves matter only in the focused widget, so the manager rechecks its scroll offset
       * as typing moves the caret.
       */
      public void caretMoved(CaretEvent event) {
         if(fScrollOffsetManager == null)
            return;
         if(event.widget instanceof StyledText && ((StyledText)event.widget).isFocusControl())
            fScrollOffsetManager.checkScrollingOffset();
      }
   }
   
   /**
    * Lets the user resize the given composite.
    */
   private class ResizeDragListener implements MouseListener, Listener {
      
      private final Resizable fResizable;
      private boolean fMouseDown;
      private Point fLastMousePos;
      private int fMinSize;
      private int fSize;
      /**
       * Always SWT.VERTICAL as constructed here, so only vertical movement changes the size.
       */
      private int fOrientation; // either SWT.VERTICAL or SWT.HORIZONTAL
      
      public ResizeDragListener(Resizable resizable) {
         fMouseDown = false;
         fResizable = resizable;
         fOrientation = SWT.VERTICAL;
         // The minimum is read once at construction; the current size is re-read on each press.
         fMinSize = fResizable.getMinSize();
         fSize = fResizable.getCurrentSize();
      }

	   /**
	    * A double-click also starts a drag, just like a press.
	    */
	   public void mouseDoubleClick(MouseEvent e) {
	      setMouseDown(true);
	   }

	   public void mouseDown(MouseEvent e) {
	      setMouseDown(true);
	   }

	   public void mouseUp(MouseEvent e) {
	      setMouseDown(false);
	   }
	   
	   /**
	    * The display filters send every MouseMove and MouseUp in the display here, not only events
	    * over the panel.
	    */
	   public void handleEvent(Event e) {
	      switch(e.type) {
	         case SWT.MouseMove:
	            mouseMoved();
	            break;
	         case SWT.MouseUp:
	            setMouseDown(false);
	            break;
	      }
	   }
	   
	   /**
	    * Repeating the current state does nothing, so filters are never added twice. A press
	    * records the cursor in display coordinates and resyncs fSize, which restoreSettings may
	    * have changed.
	    */
	   private void setMouseDown(boolean down) {
	      if(fMouseDown == down)
	         return;
	      fMouseDown = down;
	      Display display = Display.getCurrent();
	      if(fMouseDown) { // mouse down
            display.addFilter(SWT.MouseUp, this);
            display.addFilter(SWT.MouseMove, this);
            fLastMousePos = display.getCursorLocation();
            fSize = fResizable.getCurrentSize();
	      } else { // mouse up
	         display.removeFilter(SWT.MouseUp, this);
            display.removeFilter(SWT.MouseMove, this);
         }
	   }
	   
	   /**
	    * Example with unscaled sizes: fSize 230 and a move from y 500 to 540 give a delta of 40
	    * and setSize(270). A later move up by 200 leaves fSize at 70, so setSize(130) is applied;
	    * moving back down must first make up that 60-pixel deficit before the panel grows.
	    */
	   private void mouseMoved() {
	      if(!fMouseDown || fLastMousePos == null)
	         return;
	      
	      Point currentMousePos = Display.getCurrent().getCursorLocation();
	      int delta = 0;
	      if(fOrientation == SWT.HORIZONTAL)
	         delta = currentMousePos.x - fLastMousePos.x;
	      else
	         delta = currentMousePos.y - fLastMousePos.y;
	      fLastMousePos = currentMousePos;
	      
	      fSize += delta;
	      fResizable.setSize(Math.max(fMinSize, fSize));
	   }
	}
   
   /**
    * Model object that can be resized.
    */
   private interface Resizable {
      void setSize(int height);
      int getCurrentSize();
      int getMinSize();
   }

   /**
    * Maps the element passed to setElement to the container an editor actually edits. It is
    * applied only to non-null elements and also handed to the visibility and enabled hooks.
    */
   public interface PropertyContainerResolver {
      public PropertyContainer resolvePropertyContainer(PropertyContainer propertyContainer);
   }
}
