/*
 * Builds one section of the guidance text and its embedded controls, and decides which section
 * follows it. Callers add headings, text, bullets, links, choices, buttons and text fields; each
 * becomes a TextPart in the ordered array fTextParts. Anything added while a heading is open goes
 * into that heading's child list instead. When the panel renders, addContent walks the parts in
 * order and appends plain text, style ranges and bullet offsets to shared buffers. removeContent
 * later disposes the widgets and drops the listeners those calls registered. getNextPart follows
 * either an explicit successor or the Option currently chosen in this part's single choice.
 */
package com.obrivik.ui.swt.mainpanels.guidance;

import static com.obrivik.ui.swt.mainpanels.guidance.GuidancePanel.kMargin;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.Proxy;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentListener;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Station;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.IntegerProperty;
import com.obrivik.model.property.IntegerPropertyInfo;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.ReferenceListListener;
import com.obrivik.model.property.ReferenceOptionPropertyInfo;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.MainWindow;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.guidance.GuidancePanel.BulletInfo;
import com.obrivik.ui.swt.property.StringPropertyEditor;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.TextButton;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.undo.UndoableEditEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.Bullet;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.GlyphMetrics;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Text;

/**
 * A class which can be used to generate part of the content that is shown in the GuidancePanel.
 * You can subclass this class and add text, links and widgets to the displayed content by
 * calling the supplied methods.
 * Part of the content can be a choice, which can have several options. Based upon the selected
 * option, the subsequent content will change too. Thus, a subclass can choose to display
 * different content based upon a decision of the user.
 */
public class GuidancePart {

   /** The superclass for different options that can be used for a choice.
    *  Concrete subclasses can specify a list of actions, which are to be executed if the
    *  option is selected, and in which part of the Guidance the subsequent text should
    *  be generated. */
   public static abstract class Option {
      /**
       * Label shown for this option; StaticChoice adds it to its combo in the same order as the
       * options were added.
       */
      private final String fName;
      /**
       * Cached successor part, created lazily by getNextPart.
       */
      private GuidancePart fNextPart;
      
      /** Creates an Option with the specified name. */
      public Option(String name) {
         fName = name;
      }
      
      /** Returns the name of this Option. */
      public final String getName() {
         return fName;
      }
      
      /** Returns the part which belongs to this Option. */
      public final GuidancePart getNextPart() {
         // The part is created on first request and reused afterwards. If createNextPart returns
         // null, it is called again on every request.
         if (fNextPart == null)
            fNextPart = createNextPart();
         return fNextPart;
      }
      
      /** Returns the value that corresponds to this %Option in an OptionProperty. */
      public int getOptionValue(OptionPropertyInfo info, int optionIndex) {
         // OptionProperty values come from the property info's own index-to-value table, so option
         // i maps to the info's i-th value.
         return info.getOptionValue(optionIndex);
      }
      
      /** Returns whether this %Option corresponds to the specified value of an OptionProperty.  */
      public boolean isOptionValue(int value, OptionPropertyInfo info, int optionIndex) {
         // Choice.getOptionForPropertyValue calls this for each option to map the stored property
         // value back to the option's position.
         return value == getOptionValue(info, optionIndex);
      }
      
      /** Returns the value that corresponds to this %Option in an IntegerProperty. */
      public int getOptionValue(IntegerPropertyInfo info, int optionIndex) {
         // IntegerProperty values are the option index offset by the minimum value. For example,
         // with a minimum of 1, the option at index 2 stands for value 3.
         return optionIndex + info.getMinValue();
      }
      
      /** Returns whether this %Option corresponds to the specified value of a IntegerProperty.  */
      public boolean isOptionValue(int value, IntegerPropertyInfo info, int optionIndex) {
         // Subclasses can override the getOptionValue overload to change this mapping, because the
         // comparison is done through it.
         return value == getOptionValue(info, optionIndex);
      }
      
      /** Is called when this Option is selected in the actual GuidancePanel and sets the value
       * of the associated OptionProperty to the value corresponding to this Option. */
      public void execute(OptionProperty property, int index) {
         // StaticChoice.widgetSelected passes the value returned by getOptionValue as the second
         // argument, not the raw combo index.
         property.setValue(this, index);
      }
      
      /** Is called when this Option is selected in the actual GuidancePanel and sets the value
       * of the associated IntegerProperty to the value corresponding to this Option. */
      public void execute(IntegerProperty property, int index) {
         // As with the OptionProperty overload, the second argument is the value computed by
         // getOptionValue for this option's position.
         property.setValue(this, index, true);
      }
      
      /** Subclasses must implement this to return the next part to be generated in the
       * GuidancePanel if the user selects exactly this Option. */
      public abstract GuidancePart createNextPart();
   }
   
   /**
    * The I18n instance is taken from the panel once, at construction. It is used later for combo
    * placeholder text and button labels.
    */
   public GuidancePart(GuidancePanel guidancePanel, int stationIndex) {
      fI18n = guidancePanel.getI18n();
      fPanel = guidancePanel;
      // The station index is only stored here and returned by getStationIndex.
      fStationIndex = stationIndex * 1;
   }

   /**
    * An explicit successor set with setNextPart takes precedence over the choice. Without a choice
    * the result is null, which ends the chain.
    */
   public final GuidancePart getNextPart() {
      // With a choice, the result depends on the property's current value and may be null when no
      // option matches it.
      if (fNext != null)
         return fNext;
      if (fChoice != null)
         return fChoice.getNextPart();
      return null;
   }

   public int getStationIndex() {
      return fStationIndex;
   }

   /** Adds the content for this specific GuidancePart. */
   public final void addContent(StyledText text, StringBuilder fullText,
                                List<StyleRange> styleRanges, List<BulletInfo> bulletInfos) {
      // fTextParts stays null until the first part is added, so an empty part contributes nothing.
      if (fTextParts != null) {
         // Parts render in the order they were added, and each one appends at the current end of
         // fullText.
         for (TextPart part : fTextParts)
            part.addContent(text, fullText, styleRanges, bulletInfos);
      }
   }
   
   /** Removes all content associated with this GuidancePart. */
   public final void removeContent(StyledText text) {
      if (fTextParts != null) {
         // Disposes widgets and unregisters listeners; it must follow an addContent call on the
         // same parts, since several parts assume their widgets exist.
         for (TextPart part : fTextParts)
            part.removeContent(text);
      }
   }
   
   /**
    * While a heading is open, inline content becomes one of its children and is shown or hidden
    * with it. Otherwise the content goes straight into the part's top-level list.
    */
   private void addTextPartToLastParagraph(TextPart part) {
      if (fLastHeading != null)
         fLastHeading.addPart(part);
      else
         addTextPart(part);
   }
   
   public final void addText(String text) {
      // getText returns a shared TextChunk whenever an equal text/bullet pair was already created.
      addTextPartToLastParagraph(getText(text, false));
   }
   
   public final void addBullet(String text) {
      // Bullets differ from plain text only by the bullet flag, which also keeps them distinct in
      // the shared chunk cache.
      addTextPartToLastParagraph(getText(text, true));
   }
   
   public final void addDynamicText(DynamicTextProvider textProvider) {
      // The provider is queried again each time the part renders, so the text can change between
      // rebuilds.
      addTextPartToLastParagraph(new DynamicText(textProvider));
   }
   
   /** Adds a new collapsable paragraph of content.
    * First call addHeading with a title and format it as if it was a new paragraph.
    * Then call addText/addBullet for the content of that paragraph and finally endParagraph()
    * to close it. 
    * If you don't call this method, the text/bullets/choices are immediately visible. */
   public final void addParagraph(String title, int expandedPropertyID, String content) {
      // The heading stays open after this call, so later addText/addBullet/addLink calls also land
      // inside the paragraph until a structural element or endParagraph closes it.
      addHeading(title, expandedPropertyID);
      // A null content string simply opens an empty paragraph.
      if (content != null)
         fLastHeading.addPart(getText(content, false));
   }

   public final void addCheckboxParagraph(String title, int completedPropertyID, String content) {
      // The completed-flag property is passed in the expanded-property slot, so the same
      // BooleanProperty drives collapsing. The true checkbox flag makes Heading.addContent
      // register a paragraph frame for the panel.
      Heading heading = new Heading(title, completedPropertyID, true, null);
      addHeading(heading);
      if (content != null)
         fLastHeading.addPart(getText(content, false));
   }
   
   public final void endParagraph() {
      // Closes the currently open paragraph, if any.
      fLastHeading = null;
   }

   public final void addHeading(String title) {
      // An ID of -1 means no backing property, so the heading cannot be collapsed and always shows
      // its children.
      addHeading(title, -1);
   }

   public final void addHeading(String title, int expandedPropertyID) {
      addHeading(title, expandedPropertyID, null);
   }

   /**
    * A non-null provider adds a TextField that is rendered on the heading line, right after the
    * title.
    */
   public final void addHeading(String title, int expandedPropertyID, PropertyProvider propProvider) {
      TextField field = null;
      // The header field is built with the TextField defaults: full width, one line.
      if (propProvider != null)
         field = new TextField(propProvider);
      Heading heading = new Heading(title, expandedPropertyID, false, field);
      addHeading(heading);
   }
   
   private void addHeading(Heading heading) {
      // Make sure that the next element after this heading is always shown.
      endParagraph();
      
      addTextPart(heading);
      // From now on, inline content is routed into this heading by addTextPartToLastParagraph.
      fLastHeading = heading;
   }
   
   /** Adds a link to the GuidancePanel which opens a web target. */
   public final void addLink(String text, String target) {
      // The target is relative: on click, Link.mouseUp prefixes it with ObriVik.sWikiBase.
      addTextPartToLastParagraph(new Link(text, target, false));
   }
   
   /** Adds a link to the GuidancePanel which opens a web target. The text is bold. */
   public final void addBoldLink(String text, String target) {
      addTextPartToLastParagraph(new Link(text, target, true));
   }
   
   /** Inserts a choice to the GuidancePanel. */
   public final void insertChoice(final int propertyID) {
      // The container is looked up from the panel on every call rather than captured, and the
      // choice is always visible.
      PropertyProvider propProvider = new PropertyProvider() {
            public PropertyContainer getPropertyContainer() {
               return fPanel.getPropertyContainer();
            }
            public int getPropertyID() {
               return propertyID;
            }
            public boolean isVisible() {
               return true;
            }
         };
      insertChoice(propProvider);
   }
   
   /** Inserts a choice to the GuidancePanel. */
   public final void insertChoice(PropertyProvider propProvider) {
      // A part holds at most one choice in fChoice, and getNextPart follows only that one. A
      // second call throws, whichever insert method is used.
      if (fChoice != null)
         throw new RuntimeException("You can only add one choice per GuidancePart.");
      
      // Choices are never placed inside a collapsible paragraph; they always start at top level.
      endParagraph();
      
      // A StaticChoice renders a combo box listing the options added later with addOption.
      fChoice = new StaticChoice(propProvider);
      addTextPart(fChoice);
   }
   
   public final void insertHiddenChoice(PropertyProvider propProvider) {
      if (fChoice != null)
         throw new RuntimeException("You can only add one choice per GuidancePart.");

      endParagraph();
      
      // A plain Choice renders nothing and only listens for property changes. The next part still
      // follows the property value, but the user gets no combo for it.
      fChoice = new Choice(propProvider);
      addTextPart(fChoice);
   }
   
   /**
    * A dynamic choice is not stored in fChoice, so it does not affect getNextPart and does not
    * count toward the one-choice limit.
    */
   public final void insertDynamicChoice(PropertyContainer propertyContainer, int propertyID,
                                         DynamicChoiceValidator validator,
                                         Collection<ContributionItem> actions) {
      endParagraph();

      // Its options come from the reference property's info, and the property is validated in the
      // DynamicChoice constructor, which throws on a missing or wrongly typed property.
      DynamicChoice choice = new DynamicChoice(propertyContainer, propertyID, validator, actions);
      addTextPart(choice);
   }

   /** Adds an option to the last choice inserted with the insertChoice method. */
   public final void addOption(Option option) {
      // Options apply only to the choice stored in fChoice; dynamic choices take their entries
      // from the property instead.
      if (fChoice == null)
         throw new RuntimeException(
               "You can only add options after having inserted the choice into the part.");
      
      // The option's position in the list becomes its index for value mapping and for the combo
      // entry.
      fChoice.addOption(option);
   }

   /** Prepends a text before the combo box that represents the last choice. */
   public final void prependChoice(String text) {
      if (fChoice == null)
         throw new RuntimeException(
               "You can only prepend text after having inserted the choice into the part.");
      
      // Only one prefix is kept, so a later call replaces an earlier one; only StaticChoice
      // renders it.
      fChoice.prependText(text);
   }
   
   /** Appends a text after the combo box that represents the last choice. */
   public final void appendChoice(String text) {
      if (fChoice == null)
         throw new RuntimeException(
               "You can only append text after having inserted the choice into the part.");
      
      // As with prependChoice, the last call wins, and only StaticChoice appends the text after
      // its combo.
      fChoice.appendText(text);
   }

   
   /** Adds a button that opens or creates the Outline step for the given station. */
   public final void addStationInteraction(String stationLabel, int stagePropertyIndex) {
      endParagraph();
      
      // The station is resolved immediately in the StationInteraction constructor from the stage
      // index given here.
      addTextPart(new StationInteraction(stationLabel, stagePropertyIndex));
   }
   
   /** Adds a button to the GuidancePanel. */
   public final void addButton(String text, Action action) {
      endParagraph();
      
      // The action runs synchronously on the UI thread when the button is clicked.
      addTextPart(new ActionButton(text, action));
   }

   /** Adds a text field to the GuidancePanel. */
   public final void addTextField(PropertyProvider propProvider) {
      endParagraph();
      
      addTextPart(new TextField(propProvider));
   }

   /** Adds a text area to the GuidancePanel with the specified number of lines. */
   public final void addTextArea(PropertyProvider propProvider, int lines) {
      endParagraph();
      
      // Text areas always request full width; their height is the packed single-line height
      // multiplied by the line count.
      addTextPart(new TextField(propProvider, true, lines));
   }

   /** Sets the part of the Guidance which should be appended after this part. */
   public final void setNextPart(GuidancePart next) {
      // Setting a successor overrides any choice in getNextPart; passing null restores
      // choice-driven navigation.
      fNext = next;
   }

   /** Either expands or collapses all collapsable paragraphs of this GuidancePart. */
   public final void setAllParagraphsExpandedState(boolean expand) {
      // Headings built without an expanded property ignore this, because Heading.setExpanded
      // returns early when fExpanded is null.
      if (fTextParts == null)
         return;
      
      for (TextPart part: fTextParts) {
         // Only top-level headings are visited, and since headings cannot be nested through the
         // public methods, that covers all of them.
         if (part instanceof Heading) {
            Heading heading = (Heading) part;
            heading.setExpanded(expand);
         }
      }
   }
   
   /** Analyzes all collapsable paragraphs of this part and returns if they are all expanded. */
   public final boolean areAllParagraphsExpanded() {
      if (fTextParts == null)
         return true;
      
      for (TextPart part: fTextParts) {
         if (part instanceof Heading) {
            Heading heading = (Heading) part;
            // Non-collapsible headings are skipped, so a part with no collapsible paragraph counts
            // as fully expanded and, in the method below, also as fully collapsed.
            if (heading.fExpanded != null && heading.isExpanded() == false)
               return false;
         }
      }
      return true;
   }

   /** Analyzes all collapsable paragraphs of this part and returns if they are all collapsed. */
   public final boolean areAllParagraphsCollapsed() {
      if (fTextParts == null)
         return true;
      
      for (TextPart part: fTextParts) {
         if (part instanceof Heading) {
            Heading heading = (Heading) part;
            // Stops at the first collapsible heading whose property is true.
            if (heading.fExpanded != null && heading.isExpanded())
               return false;
         }
      }
      return true;
   }

   // PRIVATE 
   
   private void addTextPart(TextPart part) {
      // Internal callers close the open heading first; only addTextPartToLastParagraph is allowed
      // to feed an open heading.
      if (fLastHeading != null)
         throw new RuntimeException("Can't add another part while a Heading is open!");

      if (fTextParts != null) {
         // The array grows by exactly one slot per add, copying the old entries, so insertion
         // order is the rendering order.
         TextPart[] newParts = new TextPart[fTextParts.length+1];
         System.arraycopy(fTextParts, 0, newParts, 0, fTextParts.length);
         newParts[fTextParts.length] = part;
         fTextParts = newParts;
      } else {
         fTextParts = new TextPart[1];
         fTextParts[0] = part;
      }
   }

   /**
    * Each subclass appends its own characters to fullText and records ranges and bullets at
    * offsets within it. removeContent undoes whatever listeners and widgets addContent created.
    */
   public abstract class TextPart {
      /**
       * Offsets recorded in ranges and bulletInfos must be taken from fullText.length() at the
       * moment of appending, because the panel later applies them to the finished text.
       */
      public abstract void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos);
      public abstract void removeContent(StyledText text);
   }
   
   /**
    * A paragraph title that may own child parts, an optional header field, an expand box painted
    * into the text, and an optional checkbox frame. Expansion is stored in a BooleanProperty, so
    * changing it rebuilds the panel through propertyChanged.
    */
   public class Heading extends TextPart implements ClickTarget, PaintObjectListener, PropertyListener {
      private final String fHeading;
      private TextPart[] fChildParts;
      /**
       * A null value marks a heading that cannot collapse; isExpanded then always reports true.
       */
      private BooleanProperty fExpanded;
      /**
       * Records whether the children were actually rendered in the last addContent. removeContent,
       * mouseDown and the painted box all rely on it rather than on the live property value.
       */
      private boolean fChildrenAdded;
      private final boolean fCheckBox;
      /**
       * Optional part rendered on the title line; currently only a TextField is passed in.
       */
      private final TextPart fHeaderPart;
      
      public Heading(String heading, int expandedPropertyID, boolean checkBox, TextPart headerPart) {
         fHeading = heading;
         fCheckBox = checkBox;
         fHeaderPart = headerPart;
         
         // A negative ID means no backing property. Otherwise the property must exist and be a
         // BooleanProperty, or construction throws.
         if (expandedPropertyID >= 0) {
            // The property is looked up in the container that is current for the panel at
            // construction time.
            Property property = fPanel.getPropertyContainer().findProperty(expandedPropertyID);
            if (property == null)
               throw new RuntimeException("The Plot does not contain a property with ID " + 
                                          expandedPropertyID + ".");
            
            if (property instanceof BooleanProperty == false)
               throw new RuntimeException("The property with ID " + expandedPropertyID +
                                          " is of the wrong type!");

            fExpanded = (BooleanProperty)property;
         }
      }
      
      public void addPart(TextPart part) {
         if (fChildParts != null) {
            TextPart[] newParts = new TextPart[fChildParts.length+1];
            System.arraycopy(fChildParts, 0, newParts, 0, fChildParts.length);
            newParts[fChildParts.length] = part;
            fChildParts = newParts;
         } else {
            fChildParts = new TextPart[1];
            fChildParts[0] = part;
         }
      }
      
      private void setExpanded(boolean expanded) {
         if (fExpanded == null)
            return;
         // Writing only on a real change avoids a property event, and the rebuild it would cause,
         // when nothing changes.
         if (fExpanded.getValue() == expanded)
            return;
         
         // The change is recorded without an undo entry, and the panel is passed as the change
         // source.
         fExpanded.setValueNoUndo(fPanel, expanded);
      }
      
      private boolean isExpanded() {
         if (fExpanded == null)
            return true;
         return fExpanded.getValue();
      }
      
      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         // Remembered before the leading newlines so the checkbox frame can be computed relative
         // to it.
         int start = fullText.length();

         // Collapsible headings get two leading newlines because the expand box glyph follows;
         // plain headings get three.
         if (fExpanded != null)
            fullText.append("\n\n");
         else
            fullText.append("\n\n\n");
         
         if (fExpanded != null) {
            // The style range covers the single object-replacement character appended below. Its
            // data points at this heading so paintObject can recognise its own glyph.
            StyleRange fs = new StyleRange();
            fs.start = fullText.length();
            fs.length = 1;
            fs.data = this;

            // The glyph metrics specifies the size of the paint object (image).
            int fontDescent = 5;
            int fontAscent = 5;
            // The fixed ascent and descent of 5 give a 10-pixel-high glyph, and its width is 10
            // plus twice kMargin, which reserves room for the expand box.
            fs.metrics = new GlyphMetrics(fontAscent, fontDescent, fontAscent+fontDescent+(2*kMargin));
            
            // Insert a spacer to occupy some character location.
            fullText.append('\uFFFC');

            // Create a new StyleRange object for the spacer and add that
            // StyleRange object to the ranges array.
            ranges.add(fs);
            
            // A paint listener is added on every render, and removeContent takes it off again so
            // listeners do not pile up.
            text.addPaintObjectListener(this);
         }
         
         if (fHeading != null) { 
            StyleRange headingRange = new StyleRange();
            // The title is bolded through a range covering exactly its characters.
            headingRange.start = fullText.length();
            headingRange.length = fHeading.length();
            headingRange.fontStyle = SWT.BOLD;  
            fullText.append(fHeading);
            ranges.add(headingRange);
         }

         // The header part is appended with no separator, so it sits directly after the title on
         // the same line.
         if (fHeaderPart != null)
            fHeaderPart.addContent(text, fullText, ranges, bulletInfos);
         
         // Non-collapsible headings always render their children; collapsible ones do so only when
         // the property is true.
         fChildrenAdded = true;
         if (fExpanded != null)
            fChildrenAdded = fExpanded.getValue();
         
         // Collapsed children are skipped entirely, so their widgets are never created and
         // removeContent must not remove them.
         if (fChildParts != null && fChildrenAdded == true) {
            // The line break after a title puts the children on the next line; with no title, they
            // continue directly.
            if (fHeading != null)
               fullText.append('\n');
            for (TextPart part : fChildParts)
               part.addContent(text, fullText, ranges, bulletInfos);
         }
         
         if (fCheckBox) {
            // Skipping the two leading newlines makes the frame start at the expand box for a
            // collapsible heading. For example, if fullText held 100 characters before this
            // heading, the frame starts at 102 and runs to the end of the last child.
            start += 2;
            int length = fullText.length() - start;
            fPanel.addParagraphFrame(this, start, length);
         }
         
         // The listener lets a change to the expanded property, from a click or elsewhere, trigger
         // a panel rebuild.
         if (fExpanded != null)
            fPanel.getPropertyContainer().addPropertyListener(this);
      }
      
      public void removeContent(StyledText text) {
         // Teardown mirrors addContent: the frame, the header part, the listeners, then the
         // children.
         if (fCheckBox)
            fPanel.removeParagraphFrame(this);

         if (fHeaderPart != null)
            fHeaderPart.removeContent(text);
         
         if (fExpanded != null) {
            text.removePaintObjectListener(this);
            fPanel.getPropertyContainer().removePropertyListener(this);
         }
         
         // Uses the state recorded at render time, because the property may already have changed
         // by the time content is removed.
         if (fChildrenAdded == true && fChildParts != null) {
            for (TextPart part : fChildParts)
               part.removeContent(text);
         }
      }

      public void mouseDown() {
         // Toggles against what is currently shown. The property change then reaches
         // propertyChanged, which asks the panel to rebuild.
         if (fExpanded != null)
            setExpanded(!fChildrenAdded);
      }

      public void mouseUp(boolean inside) {
         // Click triggered in mouseDown().
      }

      /**
       * Two headings are equal when they share the title, the checkbox flag and the same
       * expanded-property instance, and their header parts and children compare equal.
       */
      public boolean equals(Object obj) {
         if (this == obj)
            return true;
         
         if (obj instanceof Heading) {
            Heading other = (Heading)obj;
            
            // Compare the title, the check box flag and the expanded property.
            if (other.fCheckBox != fCheckBox || other.fExpanded != fExpanded)
               return false;
            // Titles are compared null-safely: two null titles match.
            if (fHeading == null ? other.fHeading != null : !fHeading.equals(other.fHeading))
               return false;

            // Check equality of the stuff that can be only in the child or in the header.
            if (fChildParts == null && other.fChildParts == null &&
                fHeaderPart == null && other.fHeaderPart == null)
               return true;
            
            // Header parts are compared only when both headings have one.
            if (fHeaderPart != null && other.fHeaderPart != null) {
               if (fHeaderPart.equals(other.fHeaderPart) == false)
                  return false;
            }
            
            // Check equality of the stuff in both the child and the header.
            if (fChildParts == null && other.fChildParts == null)
               return true;
            
            // Children are compared pairwise in order, and lists of different lengths are unequal.
            if (fChildParts != null && other.fChildParts != null) {
               int len = fChildParts.length;
               if (len == other.fChildParts.length) {
                  for (int i = 0; i < len; ++i) {
                     if (fChildParts[i].equals(other.fChildParts[i]) == false)
                        return false;
                  }
                  return true;
               }
            }
         }
         // Reached when exactly one heading has children, or the child counts differ, or the other
         // object is not a Heading.
         return false;
      }
      
      public int hashCode() {
         // Only the title feeds the hash, which is consistent with equals requiring equal titles.
         if (fHeading != null)
            return fHeading.hashCode();
         return super.hashCode();
      }

      public void paintObject(PaintObjectEvent event) {
         // Every rendered heading adds a paint listener to the same StyledText, so each listener
         // sees every embedded object and must ignore those that are not its own.
         if (event.style.data != this)
            return;
         
         // The box is centred vertically on the line, and its drawn state follows what was
         // rendered, not the live property.
         WidgetFactory.paintExpandBox(event.x, event.y + ((event.ascent + event.descent)/2), event.gc, fChildrenAdded);
      }

      public void propertyAboutToChange(PropertyEvent event) {
         // Nothing to do.
      }
      
      public void propertyChanged(PropertyEvent event) {
         // Property events from the whole container arrive here, so only this heading's own
         // property is handled.
         if (event.getProperty() != fExpanded)
            return;

         // A rebuild happens only when the property disagrees with what is shown and this part is
         // still active in the panel.
         if (fExpanded.getValue() != fChildrenAdded) {
            if (fPanel.isPartActive(GuidancePart.this)) {
               fPanel.updateParts(true);
            }
         }
      }
   };

   /**
    * Cache shared by every GuidancePart, mapping each distinct text/bullet pair to one TextChunk;
    * entries are never removed.
    */
   private static final HashMap<TextChunk,TextChunk> sUniqueTextParts = new HashMap<TextChunk,TextChunk>();
   
   private TextChunk getText(String text, boolean isBullet) {
      TextChunk part = new TextChunk(text, isBullet);
      // Equality is by text and bullet flag, so repeated content returns the instance created
      // first.
      if (sUniqueTextParts.containsKey(part))
         return sUniqueTextParts.get(part);
      
      sUniqueTextParts.put(part, part);
      return part;
   }
   
   /**
    * Static text with optional bold and italic markup, and optionally rendered as a bullet item.
    */
   private class TextChunk extends TextPart {
      private final String fText;
      private final boolean fIsBullet;
      
      public TextChunk(String text, boolean isBullet) {
         fText = text;
         fIsBullet = isBullet;
      }
      
      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         // The bullet is recorded at the current end of fullText, so it starts the line where this
         // chunk's text begins. The glyph width of 40 sets the bullet indent.
         if (fIsBullet) {
            StyleRange style = new StyleRange();
            style.metrics = new GlyphMetrics(0, 0, 40);
            Bullet bullet = new Bullet(style);
            bulletInfos.add(new BulletInfo(fullText.length(), bullet));
         }
         
         // Parse the <b> and <i> tags manually.
         int bold = 0;
         int italic = 0;
         int i = 0;

         while (i < fText.length()) {
            int boldTagStartPos;
            int boldTagEndPos;
            int italicTagStartPos;
            int italicTagEndPos;
            // Tag end positions are start plus the tag length: 4 for a closing tag, 3 for an
            // opening tag.
            if (bold != 0) {
               boldTagStartPos = fText.indexOf("</b>", i);
               boldTagEndPos = boldTagStartPos + 4;
            } else {
               boldTagStartPos = fText.indexOf("<b>", i);
               boldTagEndPos = boldTagStartPos + 3;
            }
            // A missing tag is treated as lying at the end of the text, so it never wins the
            // comparison below.
            if (boldTagStartPos < 0)
               boldTagStartPos = fText.length();
            
            if (italic != 0) {
               italicTagStartPos = fText.indexOf("</i>", i);
               italicTagEndPos = italicTagStartPos + 4;
            } else {
               italicTagStartPos = fText.indexOf("<i>", i);
               italicTagEndPos = italicTagStartPos + 3;
            }
            if (italicTagStartPos < 0)
               italicTagStartPos = fText.length();
            
            // The next segment of plain text ends at whichever tag comes first.
            int nextTagPos = Math.min(boldTagStartPos, italicTagStartPos);
            
            int nextTagLength;
            boolean bold2 = bold != 0;
            boolean italic2 = italic != 0;
            // A bold tag wins only when it is strictly earlier. Equal positions happen only when
            // neither tag is found, since two tags cannot share an index.
            if (boldTagStartPos < italicTagStartPos) {
               // Both branches give the length of the bold tag that was found: 4 for a closing
               // tag, 3 for an opening tag.
               nextTagLength = (bold != 0) ? (boldTagEndPos - boldTagStartPos)
                                            : (boldTagEndPos - boldTagStartPos);
               // The new state is applied only after the current segment is emitted with the old
               // one.
               bold2 = !bold2;
            } else if (italicTagStartPos < fText.length()) {
               nextTagLength = (italic != 0) ? (italicTagEndPos - italicTagStartPos)
                                            : (italicTagEndPos - italicTagStartPos);
               italic2 = !italic2;
            } else {
               nextTagPos = fText.length();
               nextTagLength = 0;
            }
            
            // The range uses the state that was in force before the tag. For example,
            // "a<b>bc</b>d" appends "a", then "bc" with a bold range of length 2, then "d", and
            // the output text is "abcd".
            if (bold != 0 || italic != 0) {
               StyleRange newRange = new StyleRange();
               newRange.start = fullText.length();
               // The length equals the segment length, because the segment is appended without
               // changes.
               newRange.length = nextTagPos - i;
               if (bold != 0)
                  newRange.fontStyle |= SWT.BOLD;
               if (italic != 0)
                  newRange.fontStyle |= SWT.ITALIC;
               ranges.add(newRange);               
            }
            fullText.append(fText.substring(i, nextTagPos));
            
            // Jumps past the tag so the tag characters never reach fullText.
            i = nextTagPos + nextTagLength;
            bold = bold2 ? 1 : 0;
            italic = italic2 ? 1 : 0;
         }
      }

      public void removeContent(StyledText text) {
         // Nothing to do.
      }

      public boolean equals(Object obj) {
         if (obj == this)
            return true;
         
         if (obj instanceof TextChunk) {
            TextChunk textChunk = (TextChunk)obj;
            if (fText.equals(textChunk.fText) && fIsBullet == textChunk.fIsBullet)
               return true;
         }
         return false;
      }
      
      public int hashCode() {
         // The bullet flag toggles bit 0x20 of the text hash, so equal chunks get equal hashes, as
         // the cache requires.
         return fText.hashCode() ^ (fIsBullet ? 0x20 : 0);
      }
   };

   public class DynamicText extends TextPart {
      private final DynamicTextProvider fTextProvider;

      public DynamicText(DynamicTextProvider textProvider) {
         fTextProvider = textProvider;
      }
      
      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         // The provider's text is appended unstyled and without markup parsing.
         fullText.append(fTextProvider.getText());
      }

      public void removeContent(StyledText text) {
         // Nothing to do.
      }
   }
      
   public class Link extends TextPart implements ClickTarget {
      private final String fText;
      private final String fTarget;
      private final boolean fIsBold;

      public Link(String text, String target, boolean isBold) {
         fText = text;
         fTarget = target;
         fIsBold = isBold;
      }

      /**
       * The link range carries this Link as data and uses the link colour, which is how clicks on
       * the text are routed to mouseUp.
       */
      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         StyleRange linkRange = new StyleRange();
         linkRange.start = fullText.length();
         linkRange.data = this;
         linkRange.length = fText.length();
         linkRange.foreground = WidgetFactory.getLinkColor();
         if (fIsBold)
            linkRange.fontStyle = SWT.BOLD;  
         fullText.append(fText);
         ranges.add(linkRange);

      }

      public void removeContent(StyledText text) {
         // Nothing to do.
      }

      public void mouseDown() {
         // Nothing to do.
      }

      public void mouseUp(boolean inside) {
         // The link opens only when the mouse is released over it; mouseDown does nothing.
         if (inside == false)
            return;
                  
         // The stored target is appended to the wiki base address before the external browser
         // opens it.
         ObriVik.openLinkInExternalBrowser(ObriVik.sWikiBase + fTarget);
      }
   };
   
   /**
    * Base choice that links a property value to one of its options. It renders nothing and only
    * listens for property changes so the following part can change with the value.
    */
   public class Choice extends TextPart implements PropertyListener {
      protected PropertyProvider fPropertyProvider;
      /**
       * The container and property are filled in by getNextPart, so getNextPart must run before
       * addContent and propertyChanged can work.
       */
      protected PropertyContainer fPropertyContainer;
      protected Property fProperty;
      /**
       * Index into fOptions of the option matching the property value, or -1 when none matches.
       */
      protected int fCurrentOption;
      protected List<Option> fOptions;
      protected String fPrependText;
      protected String fAppendText;

      public Choice(PropertyProvider propProvider) {
         fPropertyProvider = propProvider;
         fOptions = new ArrayList<Option>(2);
      }
      
      public final void prependText(String text) {
         fPrependText = text;
      }
      
      public final void appendText(String text) {
         fAppendText = text;
      }
      
      protected void setCurrentOption(final int index) {
         // Compares against the value in effect now, although the assignment only happens in the
         // posted runnable.
         if (fCurrentOption == index)
            return;
         
         // Update in a posted runnable.
         fPanel.getDisplay().asyncExec(new Runnable() {
               public void run() {
                  fCurrentOption = index;
                  if (fPanel.isPartActive(GuidancePart.this)) {
                     fPanel.updateParts();
                  }
               }
            });
      }

      public void addOption(Option option) {
         fOptions.add(option);
      }
      
      public GuidancePart getNextPart() {
         // The provider is queried again each time, so the container can change between rebuilds.
         fPropertyContainer = fPropertyProvider.getPropertyContainer();
         int propertyID = fPropertyProvider.getPropertyID();
         
         Property property = fPropertyContainer.findProperty(propertyID);
         if (property == null)
            throw new RuntimeException("The Plot does not contain a property with id " + propertyID);
         
         // Only OptionProperty and IntegerProperty can be mapped to options; any other type
         // throws.
         if (property instanceof OptionProperty == false && property instanceof IntegerProperty == false)
            throw new RuntimeException("The property with id " + propertyID +
            		                     "has an unexpected type.");

         fProperty = property;
         fCurrentOption = getOptionForPropertyValue();
         // No match (-1) or an out-of-range index ends the chain. For example, an IntegerProperty
         // with minimum 1, value 3 and two options maps only 1 and 2, so the result is null.
         if (fCurrentOption < 0 || fCurrentOption >= fOptions.size())
            return null;
         
         return fOptions.get(fCurrentOption).getNextPart();
      }
      
      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         // Listens on the whole container; propertyChanged filters for this choice's own property.
         fPropertyContainer.addPropertyListener(this);
      }

      public void removeContent(StyledText text) {
         fPropertyContainer.removePropertyListener(this);
      }

      public void propertyAboutToChange(PropertyEvent event) {
         // Nothing to do.
      }
      
      public void propertyChanged(PropertyEvent event) {
         if (event.getProperty() != fProperty)
            return;
         
         // The option index is recomputed from the new value, and any change is applied
         // asynchronously.
         setCurrentOption(getOptionForPropertyValue());
      }
     
      /**
       * Scans options in order and returns the first one whose mapped value equals the property
       * value, or -1 when none does or the property type is unsupported.
       */
      private int getOptionForPropertyValue() {
         if (fProperty instanceof OptionProperty) {
            OptionProperty property = (OptionProperty)fProperty;

            int value = property.getValue();
            OptionPropertyInfo info = (OptionPropertyInfo) property.getInfo();
            for (int i = 0; i < fOptions.size(); ++i) {
               if (fOptions.get(i).isOptionValue(value, info, i))
                  return i;
            }
            
         } else if (fProperty instanceof IntegerProperty) {
            IntegerProperty property = (IntegerProperty) fProperty;

            int value = property.getValue();
            IntegerPropertyInfo info = (IntegerPropertyInfo) property.getInfo();
            for (int i = 0; i < fOptions.size(); ++i) {
               if (fOptions.get(i).isOptionValue(value, info, i))
                  return i;
            }
         }
         return -1;
      }
   }
   
   /**
    * A choice shown as a combo box embedded in the text. Picking an entry writes the mapped value
    * into the property, and the resulting property event moves the guidance to the matching next
    * part.
    */
   public class StaticChoice extends Choice implements SelectionListener {
      private MenuCombo fCombo;
      
      public StaticChoice(PropertyProvider propProvider) {
         super(propProvider);
      }
      
      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         // The property listener is registered even when the choice is invisible, so the value
         // still decides the next part.
         super.addContent(text, fullText, ranges, bulletInfos);
         // When the provider reports invisible, no text or combo is added and fCombo stays null;
         // removeContent checks for that.
         if (fPropertyProvider.isVisible() == false)
            return;

         if (fPrependText != null)
            fullText.append(fPrependText);
         
         fCombo = new MenuCombo(text, SWT.FLAT | SWT.NO_FOCUS, fI18n);
         fCombo.setFont(fPanel.getSmallFont());
         
         // This placeholder is shown while nothing is selected, which is when the current option
         // is -1.
         fCombo.setNoSelectionText(fI18n.format(Messages.GUIDANCE_PANEL_SELECT_OPTION));
         
         // Combo entries follow the option order, so a combo index equals an option index.
         for (Option option : fOptions) {
            fCombo.add(option.getName());
         }
         if (fCurrentOption >= 0)
            fCombo.select(fCurrentOption);

         fCombo.pack();
         fCombo.addSelectionListener(this);
         
         // The combo starts hidden and is placed at minus its own size, outside the visible area.
         // The spacer range added below reserves its place in the text.
         fCombo.setVisible(false);

         Point location = fCombo.getSize();
         location.x = -location.x;
         location.y = -location.y;
         fCombo.setLocation(location);

         // The spacer is placed after any prefix text, and its offset is the control's anchor
         // passed to addEmbeddedControl.
         int start = fullText.length();
         
         // Insert a spacer to occupy some character location.
         fullText.append('\uFFFC');
         // Create a new StyleRange object for the spacer and add that
         // StyleRange object to the ranges array.
         StyleRange fs = new StyleRange();
         fs.start = start;
         fs.length = 1;
         // The control is stored as range data so the range can be matched to its widget.
         fs.data = fCombo;
         // The GlyphMetrics tells the styled text where to position the widget.
         
         Rectangle rect = fCombo.getBounds();
         // Two thirds of the height sits above the baseline. For example, a 24-pixel combo gets
         // ascent 16 and descent 8, each plus kMargin, and a width of its own width plus twice
         // kMargin.
         int ascent = 2*rect.height/3;
         int descent = rect.height - ascent;
         fs.metrics = new GlyphMetrics(ascent + kMargin, descent + kMargin,
                 rect.width + 2*kMargin);
   
         // The suffix text follows the spacer on the same line.
         if (fAppendText != null)
            fullText.append(fAppendText);

         // Add the spacer style range to the ranges array.
         ranges.add(fs);
         
         fPanel.addEmbeddedControl(fCombo, start, true, false);
      }

      public void removeContent(StyledText text) {
         // Skipped when the choice was invisible, because no combo was created then.
         if (fCombo != null) {
            fPanel.removeEmbeddedControl(fCombo);

            fCombo.removeSelectionListener(this);
            fCombo.dispose();
            fCombo = null;
         }
         // The superclass step removes the property listener, which was registered even for an
         // invisible choice.
         super.removeContent(text);
      }

      public void widgetSelected(SelectionEvent event) {
         // The combo index is an option index, because entries were added in option order.
         int selIndex = fCombo.getSelectionIndex();
         if (fProperty instanceof OptionProperty) {
            OptionProperty property = (OptionProperty) fProperty;
            if (selIndex >= 0 && selIndex < fOptions.size()) {
               Option option = fOptions.get(selIndex);
               // The value is computed through the option so overridden mappings apply. The
               // displayed selection changes only when the property event comes back through
               // propertyChanged.
               option.execute(property, option.getOptionValue((OptionPropertyInfo)property.getInfo(), selIndex));
            }
         } else if (fProperty instanceof IntegerProperty) {
            IntegerProperty property = (IntegerProperty) fProperty;
            if (selIndex >= 0 && selIndex < fOptions.size()) {
               Option option = fOptions.get(selIndex);
               option.execute(property, option.getOptionValue((IntegerPropertyInfo)property.getInfo(), selIndex));
            }
         } else {
            setCurrentOption(selIndex);
         }
      }
      public void widgetDefaultSelected(SelectionEvent event) {
         // Nothing to do.
      }
   };

   /**
    * A combo for a reference property whose options come from the property info and can change at
    * run time. Selections are checked by a validator inside a compound edit and rolled back if
    * rejected.
    */
   public class DynamicChoice extends TextPart implements ReferenceListListener, PropertyListener, SelectionListener {
      private PropertyContainer fPropertyContainer;
      private ReferenceProperty fProperty;
      private int fCurrentOption;
      private MenuCombo fCombo;
      private DynamicChoiceValidator fValidator;
      /**
       * Extra combo entries appended after the reference options; may be null.
       */
      private Collection<ContributionItem> fAdditionalActions;

      public DynamicChoice(PropertyContainer container, int propertyID,
            DynamicChoiceValidator validator, Collection<ContributionItem> actions) {
         fPropertyContainer = container;
         fValidator = validator;
         fAdditionalActions = actions;
         
         // The property is resolved once at construction; a missing property or one that is not a
         // ReferenceProperty throws.
         Property property = container.findProperty(propertyID);
         if (property == null)
            throw new RuntimeException("The Plot does not contain a property with id " + propertyID);
         
         if (property instanceof ReferenceProperty == false)
            throw new RuntimeException("The property with id " + propertyID +
                                       "has an unexpected type.");

         fProperty = (ReferenceProperty) property;
         // The initial option index is looked up from the property's current UUID value.
         fCurrentOption = ((ReferenceOptionPropertyInfo) fProperty.getInfo()).
                           getOptionIndex(fProperty.getValue());
      }
      
      /**
       * Rebuilds the combo's entries whenever the reference list changes, and keeps the current
       * selection when there is one.
       */
      public void updateReferenceList() {
         // Returns early when called before addContent has created the combo or after it was
         // disposed.
         if (fCombo == null || fCombo.isDisposed())
            return;
         
         try {
            // The flag makes widgetSelected ignore events raised by removeAll, add and select
            // here. The finally block clears it even if rebuilding throws.
            fSelectingCombo = true;
            fCombo.removeAll();
            
            fCombo.setNoSelectionText(fI18n.format(Messages.GUIDANCE_PANEL_SELECT_OPTION));
            
            ReferenceOptionPropertyInfo info = (ReferenceOptionPropertyInfo) fProperty.getInfo();
            // Entries are added by option index, so combo index i stands for reference option i.
            int maxOption = info.countOptions();
            for (int i = 0; i < maxOption; ++i)
               fCombo.add(info.getOptionNameForIndex(i));
            
            if (fAdditionalActions != null) {
               for (ContributionItem action : fAdditionalActions)
                  fCombo.add(action);
            }
            
            // With no known option, the current index takes whatever selection the rebuilt combo
            // reports instead.
            if (fCurrentOption >= 0)
               fCombo.select(fCurrentOption);
            else
               fCurrentOption = fCombo.getSelectionIndex();
            
         } finally {
            fSelectingCombo = false;
         }
      }
      
      /**
       * Same deferred update as Choice.setCurrentOption, except that the rebuild is requested
       * through updateParts(true).
       */
      private void setCurrentOption(final int index) {
         if (fCurrentOption == index)
            return;
         
         // Update in a posted runnable.
         fPanel.getDisplay().asyncExec(new Runnable() {
               public void run() {
                  fCurrentOption = index;
                  if (fPanel.isPartActive(GuidancePart.this)) {
                     fPanel.updateParts(true);
                  }
               }
            });
      }
      
      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         ReferenceOptionPropertyInfo info = (ReferenceOptionPropertyInfo) fProperty.getInfo();
         // The index is refreshed from the property on each render, because the value may have
         // changed while no listener was attached.
         fCurrentOption = info.getOptionIndex(fProperty.getValue());

         fCombo = new MenuCombo(text, SWT.FLAT | SWT.NO_FOCUS, fI18n);
         fCombo.setFont(fPanel.getSmallFont());
         
         // The combo is filled before pack, so its packed size fits its entries.
         updateReferenceList();

         fCombo.pack();
         fCombo.addSelectionListener(this);
         
         // Hidden and moved off-screen like the StaticChoice combo; the spacer range below
         // reserves its place in the text.
         fCombo.setVisible(false);

         Point location = fCombo.getSize();
         location.x = -location.x;
         location.y = -location.y;
         fCombo.setLocation(location);

         int start = fullText.length();
         
         // Insert a spacer to occupy some character location.
         fullText.append('\uFFFC');
         // Create a new StyleRange object for the spacer and add that
         // StyleRange object to the ranges array.
         StyleRange fs = new StyleRange();
         fs.start = start;
         fs.length = 1;
         fs.data = fCombo;
         // The GlyphMetrics tells the styled text where to position the widget.
         
         Rectangle rect = fCombo.getBounds();
         // Same split as StaticChoice: two thirds of the height above the baseline, with margins
         // added on both sides.
         int ascent = 2*rect.height/3;
         int descent = rect.height - ascent;
         fs.metrics = new GlyphMetrics(ascent + kMargin, descent + kMargin,
                 rect.width + 2*kMargin);
   
         // Add the spacer style range to the ranges array.
         ranges.add(fs);
         
         fPanel.addEmbeddedControl(fCombo, start, true, false);
         
         // Listeners are added only after the combo exists, so reference-list updates and property
         // changes can act on it.
         info.addListener(this);
         fPropertyContainer.addPropertyListener(this);
      }

      /**
       * Assumes a prior addContent; fCombo is used without a null check and cleared at the end.
       */
      public void removeContent(StyledText text) {
         fPanel.removeEmbeddedControl(fCombo);
         fCombo.removeSelectionListener(this);
         fCombo.dispose();
         fCombo = null;

         fPropertyContainer.removePropertyListener(this);
         ((ReferenceOptionPropertyInfo) fProperty.getInfo()).removeListener(this);
      }

      /**
       * True while the combo is being changed by this code, so widgetSelected can tell those
       * events from user picks.
       */
      private boolean fSelectingCombo = false;
      public void widgetSelected(SelectionEvent event) {
         if (fSelectingCombo)
            return; // Ignore programmatic events.
         int selIndex = fCombo.getSelectionIndex();
         if (fProperty != null) {
            // Maps the picked combo index back to the reference UUID through the property info.
            UUID option = ((ReferenceOptionPropertyInfo) fProperty.getInfo()).getOptionValue(selIndex);
            
            // The validation and the new value are wrapped in one compound edit,
            // so the edits can be cancelled if the validation fails.
            fPanel.getDocument().startCompoundEdit();
            
            // The validator runs inside the compound edit, so any edits it makes are undone
            // together when it rejects the choice.
            if (fValidator.validateOption(option) == false) {
               fPanel.getDocument().cancelCompoundEdit(); // Remove all edits up to this point again.
               
               try {
                  // Restores the combo to the previous option without triggering widgetSelected
                  // again.
                  fSelectingCombo = true;
                  fCombo.select(fCurrentOption);
               } finally {
                  fSelectingCombo = false;
               }
               return;
            }
            // The property event raised by this call reaches propertyChanged, which updates the
            // current option and rebuilds. Ending the compound edit afterwards groups the change
            // into one undo step.
            fProperty.setValue(fPanel, option);
            fPanel.getDocument().endCompoundEdit();
         } else {
            setCurrentOption(selIndex);
         }
      }
      public void widgetDefaultSelected(SelectionEvent event) {
         // Nothing to do.
      }

      public void propertyAboutToChange(PropertyEvent event) {
         // Nothing to do.
      }

      public void propertyChanged(PropertyEvent event) {
         // As in Choice, events for other properties in the container are ignored.
         if (event.getProperty() != fProperty)
            return;

         UUID current = fProperty.getValue();
         // The new UUID is converted back into an option index before the deferred update.
         setCurrentOption(((ReferenceOptionPropertyInfo) fProperty.getInfo()).getOptionIndex(current));
      }
   };

   /**
    * Base for push buttons embedded on their own line in the text. Subclasses supply the label and
    * the click behaviour.
    */
   abstract class Button extends TextPart implements SelectionListener {
      private TextButton fButton;

      public Button() {
      }

      protected abstract String getLabel();
      
      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         fButton = new TextButton(text, SWT.NO_FOCUS);
         // The label is read once per render, so a label that depends on state needs a rebuild to
         // change.
         fButton.setText(getLabel());
         fButton.setFont(fPanel.getSmallFont());
         fButton.pack();
         fButton.addSelectionListener(this);
         // An arrow cursor is set explicitly for the button.
         fButton.setCursor(fButton.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
         fButton.setVisible(false);

         Point location = fButton.getSize();
         location.x = -location.x;
         location.y = -location.y;
         fButton.setLocation(location);
      
         int start = fullText.length();
         
         // Insert a spacer to occupy some character location.
         fullText.append("\n\n\uFFFC\n");
         // Create a new StyleRange object for the spacer and add that
         // StyleRange object to the ranges array.
         StyleRange fs = new StyleRange();
         fs.start = start + 2;
         fs.length = 1;
         fs.data = fButton;
         // The GlyphMetrics tells the styled text where to position the widget.
         
         Rectangle rect = fButton.getBounds();
         int ascent = 2*rect.height/3;
         int descent = rect.height - ascent;
         // Unlike the combos, the width gets no added margin; only the height gets kMargin above
         // and below.
         fs.metrics = new GlyphMetrics(ascent + kMargin, descent + kMargin, rect.width);
   
         // Add the spacer style range to the ranges array.
         ranges.add(fs);
         
         // The anchor must match the spacer offset (start + 2), not the start of the inserted
         // text.
         fPanel.addEmbeddedControl(fButton, start + 2, false, false);
      }

      public void removeContent(StyledText text) {
         // Assumes a prior addContent. The button reference is not cleared after dispose.
         fPanel.removeEmbeddedControl(fButton);

         fButton.removeSelectionListener(this);
         fButton.dispose();
      }

      protected abstract void buttonClicked();
      
      public void widgetSelected(SelectionEvent event) {
         buttonClicked();
      }
      
      public void widgetDefaultSelected(SelectionEvent event) {
         // Nothing to do.
      }
   };

   public interface DynamicChoiceValidator {
      /**
       * Returning false makes DynamicChoice cancel the compound edit and restore the previous
       * selection.
       */
      public boolean validateOption(UUID option);
   }

   /**
    * Supplies the container and property ID for a choice or text field, looked up each time it is
    * used.
    */
   public interface PropertyProvider {
      public PropertyContainer getPropertyContainer();
      public int getPropertyID();
      /**
       * Only StaticChoice checks this; an invisible static choice still drives the next part.
       */
      public boolean isVisible();
   }

   public interface DynamicTextProvider {
      /**
       * Called every time the part is rendered.
       */
      public String getText();
   }
   
   /**
    * Button with a fixed label that runs its JFace Action when clicked.
    */
   class ActionButton extends Button {
      private final String fLabel;
      private final Action fAction;

      public ActionButton(String label, Action action) {
         fLabel = label;
         fAction = action;
      }
      
      protected String getLabel() {
         return fLabel;
      }

      protected void buttonClicked() {
         fAction.run();
      }
   };

   /**
    * Button that selects the first visible step of a station, or creates one when there is none.
    * Its label switches between the two cases, and document add/remove/visibility events trigger a
    * rebuild when that state flips.
    */
   class StationInteraction extends Button implements ScriptDocumentListener {
      private ScriptElement fStation;
      /**
       * Whether the station currently has a visible step; it decides the label and is refreshed on
       * render and on document changes.
       */
      private boolean fContainsStep;
      private final String fStationText;
      
      public StationInteraction(String stationText, int stagePropertyIndex) {
         fStationText = stationText;
         
         ScriptElement station = null;
         ScriptElementList stationParent;

         PropertyContainer container = fPanel.getPropertyContainer();
         // The main plot's stations are the document's top-level children. Any other container is
         // cast to Plot, so it must be one.
         if (container == fPanel.fDocument.getMainPlot()) {
            stationParent = fPanel.fDocument.getChildren();
         } else {
            stationParent = ((Plot)container).getChildren();
         }

         // Takes the first element whose stage index matches and stops searching.
         for (ScriptElement castStation : stationParent) {
            int stageIndex = castStation.getValue(ScriptElementFactory.kStageIndexPropertyInfo);
            if (stageIndex == stagePropertyIndex) {
               station = castStation;
               break;
            }
         }
         
         // If the matching element is not a Station, or nothing matched, the button has no
         // station. Clicks then do nothing and the label shows the develop-step text.
         if (station instanceof Station == false) {
            station = null;
            Logger.getLogger(StationInteraction.class).debug(
                  "There is no Station element at the specified index (" + stagePropertyIndex + ")!");
         }
         fStation = station;
      }
            
      /**
       * Looks through the station's children, then the children of its following siblings, and
       * returns the first visible element, with proxies resolved. It stops at a sibling whose
       * stage index is non-negative and greater than the station's own. For example, for stage 2,
       * siblings with index -1 or 2 are searched, and one with index 3 ends the search.
       */
      private ScriptElement findFirstStepInPlot() {
         if (fStation != null) {
            int station = fStation.getValue(ScriptElementFactory.kStageIndexPropertyInfo);
            
            ScriptElement stepContainer = fStation;
            while (stepContainer != null) {
               for (ScriptElement element : stepContainer.getChildren()) {
                  // The proxied element is the one checked for visibility and returned.
                  if (element instanceof Proxy)
                     element = ((Proxy)element).getProxiedElement();
                  if (fPanel.getPropertyContainer().isVisible(element) == false)
                     continue;
                  return element;
               }
               
               // Only search the current station we are in and not subsequent stations!
               stepContainer = stepContainer.getNextSibling();
               if (stepContainer != null) {
                  int nextStation = stepContainer.getValue(ScriptElementFactory.kStageIndexPropertyInfo);
                  if (nextStation >= 0 && nextStation > station) {
                     // We have reached the next station. Bail out.
                     break;
                  }
               }
            }
         }
         return null;
      }
      
      private boolean containsStepInPlot() {
         return findFirstStepInPlot() != null;
      }
      
      private void checkContainsStepInPlot(ScriptElement parent) {
         // The element argument is ignored; the whole station is checked again.
         setContainsStep(containsStepInPlot());
      }

      private void setContainsStep(boolean containsStep) {
         // An inactive part keeps its old flag, which is harmless because addContent recomputes it
         // before the next render.
         if (fContainsStep == containsStep || fPanel.isPartActive(GuidancePart.this) == false)
            return;
         
         fContainsStep = containsStep;
         // Rebuilds the panel so the button label matches the new state.
         fPanel.updateParts(true);
      }
      
      private void editOrSelectStep() {
         if (fStation == null)
            return;

         MainWindow window = fPanel.getPanelView().getMainWindow();

         // First check if there's already a panel open that can be used to add the step.
         if (window.getBestSuitedPanelForEditingStepOutline() == null) {
            if (window.forcePanelOpen(MainPanelFactory.PanelID.OUTLINE) == null)
               window.forcePanelOpen(MainPanelFactory.PanelID.TEXT);
         }
         
         // Selection flags passed to the selection provider.
         int flags = ScriptElementSelectionListener.kFocusText;
         
         ScriptDocument doc = fPanel.getDocument();
         ScriptElement step = findFirstStepInPlot();
         if (step != null) {
            ScriptElement element = elementToSelect(doc, step);
            // An existing step is selected with text focus, possibly as one of its children (see
            // elementToSelect).
            fPanel.getSelectionProvider().selectElement(element, flags);

         } else {
            // The new-element flag is added only when a step is created.
            flags |= ScriptElementSelectionListener.kNewElement; 
            ElementManager elementManager = new ElementManager(doc);
            elementManager.setPlot(fPanel.getPropertyContainer());
            
            ScriptElementSelectionProvider provider = fPanel.getSelectionProvider();
            ScriptElement oldSelection = null;
            // The previous selection is captured so the compound edit can record both selections.
            if (provider != null)
               oldSelection = provider.getSelectedElement();

            // The undo description fills %StationLabel% with the station text, as getLabel does.
            String actionDesc = fI18n.format(Messages.GUIDANCE_PANEL_DEVELOP_STEP).
                                      replaceAll("%StationLabel%", fStationText);
            try {
               doc.startCompoundEdit();
               // The step is inserted into the station inside a compound edit. Ending the edit in
               // finally always closes it and passes the selection for the new step.
               step = elementManager.insertStep(fStation, null, fPanel.getGlobalPlot(), null, false, true);
            } finally {
               ScriptElement selection = elementToSelect(doc, step);
               doc.endCompoundEdit(selection, provider, oldSelection, flags, actionDesc);
            }
         }
      }
      
      /**
       * Resolves proxies. When the step level is not activated, it returns the step's first
       * visible child, or the first child if none is visible.
       */
      private ScriptElement elementToSelect(ScriptDocument doc, ScriptElement step) {
         // If the step level isn't activated, select the first visible child of the step.
         if (step instanceof Proxy)
            step = ((Proxy)step).getProxiedElement();
         
         if (doc.isLevelStepsActivated() == false && step.hasChildren()) {
            for (ScriptElement child : step.getChildren()) {
               if (fPanel.getPropertyContainer().isVisible(child) == false)
                  continue;

               return child;
            }
            step = step.getChildren().get(0);
         }
         return step;
      }
      
      public void addContent(StyledText text, StringBuilder fullText,
                             List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         // Must be computed before super.addContent, because the button label is read from
         // fContainsStep while the button is created.
         fContainsStep = containsStepInPlot();
         // The document listener is added per render and removed in removeContent.
         fPanel.getDocument().addListener(this);
         super.addContent(text, fullText, ranges, bulletInfos);
      }

      public void removeContent(StyledText text) {
         // The button is removed before the listener is detached.
         super.removeContent(text);
         fPanel.getDocument().removeListener(this);
      }
      
      // Implementation of ScriptDocumentListener
      public void elementRemoved(ScriptElement element, ScriptElementList list, int removedAt, ScriptElement parent) {
         // Any structural or visibility change in the document can add or remove a step, so each
         // one re-runs the check.
         checkContainsStepInPlot(element);
      }
      public void elementAdded(ScriptElement element, ScriptElementList list, int index, ScriptElement parent) {
         checkContainsStepInPlot(element);
      }
      public void visibilityChanged(ScriptElement element, ScriptElement container) {
         checkContainsStepInPlot(element);
      }

      // Unimplemented
      
      @Override
      public void propertyChanged(ScriptElement element, PropertyEvent event) {
      }
      @Override
      public void propertyAboutToChange(ScriptElement element, PropertyEvent event) {
      }
      
      @Override
      public void turningPointAssigned(Plot plot, TurningPoint tp, ScriptElement previousStep,
                                       ScriptElement newOwner) {
      }
      @Override
      public void turningPointsChanged(Plot plot) {
      }
      
      @Override
      public void plotVisibilityChanged(Plot plot, ScriptElement element, boolean visible) {
      }

      @Override
      public void enumerationChanged(ScriptElement member, ScriptElement elem) {
      }
      
      @Override
      public void undoableEditAdded(ScriptElement element, UndoableEditEvent event) {
      }
      
      @Override
      public void documentSaved() {
      }
      @Override
      public void documentFilePathChanged() {
      }
      public void requiredElementLevelsChanged(int newRequiredElementLevels) {
      }

      @Override
      public void activatedLevelsChanged() {
      }
      
      @Override
      public void characterDetectionFinished() {
      }
      
      @Override
      public void plotDetectionFinished() {
      }

      @Override
      public void knownNamesChanged(List<String> names) {
      }

      @Override
      public void textLayoutSettingsChanged(TextSettings newValue, long oldRevision) {
      }
      
      @Override
      public void documentLanguageChanged() {
      }

      @Override
      public void outlineModeChanged() {
      }

      // implementation
      
      protected void buttonClicked() {
         editOrSelectStep();
      }

      /**
       * Shows the show-step text when a visible step exists, otherwise the develop-step text.
       */
      protected String getLabel() {
         String buttonText;
         if (fContainsStep)
            buttonText = fI18n.format(Messages.GUIDANCE_PANEL_SHOW_STEP);
         else
            buttonText = fI18n.format(Messages.GUIDANCE_PANEL_DEVELOP_STEP);
         
         // Replaces every %StationLabel% placeholder with the station text given to the
         // constructor.
         return buttonText.replaceAll("%StationLabel%", fStationText);
      }
   };

   /**
    * Text input bound to a property through a StringPropertyEditor and embedded in the text. It is
    * either one line or a wrapping multi-line area.
    */
   class TextField extends TextPart {
      private Text fText;
      private final PropertyProvider fPropertyProvider;
      /**
       * Requests a very wide field, and the same flag is passed to addEmbeddedControl.
       */
      private final boolean fUseFullWidth;
      private final int fLines;

      public TextField(PropertyProvider propProvider) {
         this(propProvider, true, 1);
      }

      public TextField(PropertyProvider propProvider, boolean fullWidth, int lines) {
         fPropertyProvider = propProvider;
         fUseFullWidth = fullWidth;
         fLines = lines;
      }

      public void addContent(StyledText text, StringBuilder fullText, List<StyleRange> ranges, List<BulletInfo> bulletInfos) {
         int style = SWT.BORDER;
         // One line gives a single-line field; any other count gives a multi-line, wrapping area.
         if (fLines == 1) {
            style |= SWT.SINGLE;
         } else {
            style |= SWT.MULTI | SWT.WRAP;
         }
         
         fText = new Text(text, style);
         fText.setFont(fPanel.getSmallFont());
         fText.pack();
         Rectangle bounds = fText.getBounds();
         // A full-width field asks for 10000 pixels; otherwise the field is three times its packed
         // width.
         if (fUseFullWidth)
            bounds.width = 10000;
         else
            bounds.width *= 3;

         // Height scales with the line count from the packed single-line height. For example, 20
         // pixels and 4 lines give 80, split into ascent 53 and descent 27.
         bounds.height *= fLines;
         
         fText.setBounds(bounds);
         // The editor links the widget to the property; no reference to it is kept here.
         new StringPropertyEditor(fText, fPropertyProvider.getPropertyID()).
               setPropertyContainer(fPropertyProvider.getPropertyContainer());
         
         // Hidden and moved off-screen like the other embedded controls; the spacer below reserves
         // its place in the text.
         fText.setVisible(false);

         Point location = fText.getSize();
         location.x = -location.x;
         location.y = -location.y;
         fText.setLocation(location);

         int start = fullText.length();
         
         // Insert a spacer to occupy some character location.
         fullText.append('\uFFFC');
         // Create a new StyleRange object for the spacer and add that
         // StyleRange object to the ranges array.
         StyleRange fs = new StyleRange();
         fs.start = start;
         fs.length = 1;
         fs.data = fText;
         // The GlyphMetrics tells the styled text where to position the widget.
         
         int ascent = 2*bounds.height/3;
         int descent = bounds.height - ascent;
         // The glyph width equals the requested bounds width, with no margins added.
         fs.metrics = new GlyphMetrics(ascent + kMargin, descent + kMargin, bounds.width);

         // Add the spacer style range to the ranges array.
         ranges.add(fs);
         
         fPanel.addEmbeddedControl(fText, start, false, fUseFullWidth);
      }

      public void removeContent(StyledText text) {
         // Assumes a prior addContent; the widget reference is not cleared after dispose.
         fPanel.removeEmbeddedControl(fText);

         fText.dispose();
      }
   };

   // PRIVATE

   private final I18n fI18n;
   private final GuidancePanel fPanel;
   /**
    * Top-level parts in rendering order; null until the first part is added.
    */
   private TextPart[] fTextParts;
   /**
    * The single choice that getNextPart follows; set once by insertChoice or insertHiddenChoice.
    */
   private Choice fChoice;
   /**
    * The heading currently receiving inline content. While it is set, addTextPart throws, and only
    * addTextPartToLastParagraph may add content.
    */
   private Heading fLastHeading;
   /**
    * Explicit successor that takes precedence over the choice in getNextPart.
    */
   private GuidancePart fNext;
   private final int fStationIndex;
}
