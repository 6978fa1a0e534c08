package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.BooleanProperty;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.Document;

import java.util.UUID;

/**
 * The only children of a frame may be file reference elements.
 */
public class Frame extends TextElement implements ElementWithReferences
{
  // Values of the heading category option
  public static final int sOptionInside        = 0; 
  public static final int sOptionOutside       = 1;
  public static final int sOptionInsideOutside = 2;
  public static final int sOptionOutsideInside = 3;
  
  /**
   * The Alt values set the same inside/outside flags as their plain counterparts in
   * deriveBooleanInside and deriveBooleanOutside, so any new option value must be added to both
   * methods.
   */
  public static final int sOptionInsideAlt        = 4; 
  public static final int sOptionOutsideAlt       = 5;
  public static final int sOptionInsideOutsideAlt = 6;
  public static final int sOptionOutsideInsideAlt = 7;
  
  /**
   * Because this list is owned by the frame, its add calls go through acceptsChild, which admits
   * only FileReference elements.
   */
  private final ScriptElementList fFileReferences= new OwningScriptElementList(this);

  /*package*/ Frame(I18n i18n, UUID uid)
  {
    // The main children list stays empty; file references live in the separate list above.
    super(i18n, Messages.FRAME_TYPE_LABEL, ChildrenMode.kNoChildren, uid);
  }

  /*package*/ Frame(I18n i18n, Frame prototype, boolean copyChildren, CloneFactory cf)
  {
    super(i18n, Messages.FRAME_TYPE_LABEL, prototype, copyChildren, cf);
    // The field initializer has already created the list, so the prototype's file references can
    // be cloned into it through the clone factory.
    cloneElements(prototype.getFileReferences(), getFileReferences(), cf);
  }

  @Override
  public Frame clone(I18n i18n, CloneFactory cf)
  {
    return new Frame(i18n, this, true, cf);
  }

  @Override
  public boolean acceptsChild(ScriptElement child, ScriptElementList parent)
  {
    // Only the file-reference list accepts anything, and only FileReference instances; every other
    // list, including the inherited children, rejects all elements.
    if (parent == getFileReferences())
      return child instanceof FileReference;
    return false;
  }
  
  @Override
  protected boolean visitChildren(ScriptElementVisitor visitor, boolean inDepth)
  {
    // Inherited children are visited before file references, and visiting stops as soon as either
    // pass returns false.
    if (!super.visitChildren(visitor, inDepth))
      return false;
    if (!visitChildren(visitor, inDepth, getFileReferences(), "file_references"))
      return false;
    return true;
  }
  
  @Override
  public final ScriptElementList getFileReferences()
  {
    return fFileReferences;
  }
  
  @Override
  public boolean useGlobalSortMode()
  {
    return this.<Boolean>getValue(ScriptElementFactory.kUseGlobalSortMode);
  }

  @Override
  public void setUseGlobalSortMode(Object source, boolean useGlobalSortMode)
  {
    setValue(source, PropertyIDs.USE_GLOBAL_SORT_MODE, useGlobalSortMode);
  }
  
  /**
   * Returns true if the frame occurs inside, false otherwise.
   */
  public boolean isInsideLocation()
  {
    Property inside= findProperty(PropertyIDs.INSIDE);
    // A missing property or one of another type yields false rather than an exception.
    if (!(inside instanceof BooleanProperty))
      return false;
    return ((BooleanProperty)inside).getValue();
  }
  
  /**
   * Returns true if the frame occurs outside, false otherwise.
   * Note that both inside and outside could be TRUE at the same time.
   * Both could also be FALSE at the same time.
   */
  public boolean isOutsideLocation()
  {
    Property outside= findProperty(PropertyIDs.OUTSIDE);
    if (!(outside instanceof BooleanProperty))
      return false;
    return ((BooleanProperty)outside).getValue();
  }
  
  /**
   * Returns the time of day.
   */
  public int getTimeOfDay()
  {
    Property time= findProperty(PropertyIDs.TIME_OF_DAY);
    // Falls back to 0 when the property is missing or is not an option.
    if (!(time instanceof OptionProperty))
      return 0;
    return ((OptionProperty)time).getValue();
  }
  
  /**
   * Returns a string representation of the header (location, outside / inside, continuation text), but not the sequence number.
   */
  public final String generateHeaderString(SceneHeadingLayout sceneHeadingLayout)
  {
    StringBuilder sb= new StringBuilder();
    generateHeaderString(sb, sceneHeadingLayout);
    return sb.toString();
  }
  
  /**
   * Constructs a string representation of the header into a string builder.
   */
  public final void generateHeaderString(StringBuilder buffer, SceneHeadingLayout sceneHeadingLayout)
  {
    // These casts assume the properties exist with these types; unlike the location getters, there
    // is no fallback here.
    OptionProperty compoundText= (OptionProperty)findProperty(PropertyIDs.INSIDE_OUTSIDE);
    ReferenceProperty level= (ReferenceProperty)findProperty(PropertyIDs.LOCATION);
    Property secondary= findProperty(PropertyIDs.DYNAMIC_TIME_OF_DAY);
    ScriptElement root= getRootElement();
    
    String location= level.valueAsLocalizedString(fI18n);
    String toD= secondary.valueAsLocalizedString(fI18n);
    String outsideInside;
    // Inside a ScriptDocument, the document supplies the label for the option value; a detached
    // frame uses the localized option text.
    if (root instanceof ScriptDocument)
    {
      outsideInside= ((ScriptDocument)root).getInsideOutsideName(compoundText.getValue());
    }
    else
    {
      outsideInside= compoundText.valueAsLocalizedString(fI18n);
    }

    // The German layout puts the location first, then a tab, then category and time joined by '/',
    // for example "Kitchen\tINT/DAY". The tab is written even when the location is empty.
    if (sceneHeadingLayout == SceneHeadingLayout.GERMAN)
    {
      if (location.length() > 0)
        buffer.append(location);
      buffer.append('\t');
      if (outsideInside.length() > 0)
      {
        buffer.append(outsideInside);
        if (toD.length() > 0)
          buffer.append('/');
      }
      if (toD.length() > 0)
        buffer.append(toD);
    }
    else
    {
      // The other layout produces, for example, "INT. Kitchen - DAY". A period is appended only
      // when the category text lacks one, so "INT." is never doubled.
      if (outsideInside.length() > 0)
      {
        buffer.append(outsideInside);
        if (!outsideInside.endsWith("."))
          buffer.append('.');
      }
      
      if (location.length() > 0 || toD.length() > 0)
      {
        if (outsideInside.length() > 0)
          buffer.append(' ');
        
        if (location.length() > 0)
          buffer.append(location);
        if (toD.length() > 0)
        {
          if (location.length() > 0)
            buffer.append(" - ");
          
          buffer.append(toD);
        }
      }
    }
    // A frame that is not first in its container gets the continuation text appended directly,
    // with no separator.
    if (!isFirstInContainer(null))
    {
      if (root instanceof ScriptDocument)
      {
        buffer.append(((ScriptDocument)root).getContinuedName());
      }
      else
      {
        buffer.append(fI18n.format(Messages.FRAME_CONTINUED));
      }
    }
  }

  @Override
  protected void notifyPropertyChanged(ScriptElement source, PropertyEvent event)
  {
    super.notifyPropertyChanged(source, event);
    
    // Only changes to this frame's own properties are handled, not notifications passed up from
    // elsewhere.
    if (source == this)
    {
      Property property= event.getProperty();
      if (property.getID() == PropertyIDs.INSIDE_OUTSIDE)
      {
        // Both flags are derived from the option value and written without undo entries; they are
        // recomputed whenever this option changes.
        deriveBooleanInside(event.getSource(), ((OptionProperty)property).getValue());
        deriveBooleanOutside(event.getSource(), ((OptionProperty)property).getValue());
      }
      else if (property.getID() == PropertyIDs.SCENE_HEADING)
      {
        if (getRootElement() instanceof ScriptDocument)
        {
          ScriptDocument root= (ScriptDocument)getRootElement();
          // While undo or redo is running, the heading text is not parsed back into structured
          // properties.
          if (!root.getEditManager().isPerformingUndoOrRedo())
            extractHeadingProperties(root, root.getScriptTextSettings().getSceneHeadingLayout());
        }
      }
    }
  }
  
  /**
   * When the structured header value has a categorization "inside" or "inside or outside",
   * the boolean inside property is set to TRUE.
   */
  private void deriveBooleanInside(Object source, int headerValue)
  {
    Property inside= findProperty(PropertyIDs.INSIDE);
    if (!(inside instanceof BooleanProperty))
      return;
    
    ((BooleanProperty)inside).setValueNoUndo(
        source,
        headerValue == sOptionInside || headerValue == sOptionInsideAlt || headerValue == sOptionInsideOutside  || headerValue == sOptionOutsideInside ||
        headerValue == sOptionInsideOutsideAlt || headerValue == sOptionOutsideInsideAlt);
  }
  
  /**
   * When the structured header value has a categorization "outside" or "inside or outside",
   * the boolean outside property is set to TRUE.
   */
  private void deriveBooleanOutside(Object source, int headerValue)
  {
    Property outside= findProperty(PropertyIDs.OUTSIDE);
    if (!(outside instanceof BooleanProperty))
      return;
    
    ((BooleanProperty)outside).setValueNoUndo(
        source,
        headerValue == sOptionOutside || headerValue == sOptionOutsideAlt || headerValue == sOptionInsideOutside  || headerValue == sOptionOutsideInside ||
        headerValue == sOptionInsideOutsideAlt || headerValue == sOptionOutsideInsideAlt);
  }
  
  /**
   * Moves the structured heading properties to the heading text.
   */
  public final void transferPropertiesToHeading(StringBuilder strBuilder, SceneHeadingLayout sceneHeadingLayout)
  {
    // The builder is cleared first so one builder can be reused across frames.
    strBuilder.delete(0, strBuilder.length());
    generateHeaderString(strBuilder, sceneHeadingLayout);
    final TextProperty htext= (TextProperty)findProperty(PropertyIDs.SCENE_HEADING);
    Document doc= htext.getValue();
    // setting the text replaces the character and paragraph styles with the default ones
    doc.setText(strBuilder.toString(), doc.getDefaultCharacterStyle(), doc.getDefaultParagraphStyle());
  }
  
  /**
   * Extracts the structured heading properties from a heading string. 
   */
  public final void extractHeadingProperties(ScriptDocument doc, final SceneHeadingLayout sceneHeadingLayout)
  {
    final TextProperty htext= (TextProperty)findProperty(PropertyIDs.SCENE_HEADING);
    Document rawHeadingText= htext.getValue();
    SceneHeadingDetection.getInstance().extractSceneHeadingProperties(rawHeadingText.getText(), this, doc, SceneHeadingDetection.SetHeadingTextMode.NONE, sceneHeadingLayout, false, false, true);
  }
  
  /**
   * Returns true if the given location matches.
   * The matching is performed by analyzing the frame header text.
   */
  public final boolean matchesLocation(ScriptDocument doc, String locationName, SceneHeadingLayout sceneHeadingLayout)
  {
    final TextProperty htext= (TextProperty)findProperty(PropertyIDs.SCENE_HEADING);
    Document rawHeadingText= htext.getValue();
    SceneHeadingDetection.Result result= SceneHeadingDetection.getInstance().detectSceneHeadingItems(rawHeadingText.getText(), doc, false, true);
    // A heading with no detected location never matches; the comparison ignores case.
    return result.locationString != null && result.locationString.equalsIgnoreCase(locationName);
  }
}
