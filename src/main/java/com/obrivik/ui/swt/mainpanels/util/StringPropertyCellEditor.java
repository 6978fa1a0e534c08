package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.model.property.PropertyListener;
import com.obrivik.model.property.StringProperty;
import com.obrivik.util.ChangedTextSelection;

import org.apache.log4j.Logger;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.widgets.Composite;

/**
 * SWT cell editor for editing string properties of script elements.
 */
public class StringPropertyCellEditor extends TextCellEditor
   {
   private final int fPropertyID;
   private final String fPropertyName;
   private ScriptElement fEditedElement;

   private final PropertyListener fPropertyListener;

   /**
    * Package-visible so classes in this package can reach the modifier directly.
    */
   EditRedirectionStringModifier fStringModifier;

   /**
    * Create a property editor cell editor for the given property.
    * @param propertyID The id of the property edited with this cell editor.
    * @param propertyName The name of the property edited by this cell editor.
    * @param doc The document the edited elements belong to.
    */
   public StringPropertyCellEditor(final Composite parent, final int propertyID, final String propertyName, final ScriptDocument doc)
      {
      super(parent);
      fPropertyID= propertyID;
      fPropertyName= propertyName;

      // Model changes to the edited property are mirrored into the text field, and a null value is
      // shown as empty.
      fPropertyListener= new PropertyListener()
         {
         public void propertyChanged(final PropertyEvent propertyEvent)
            {
            final Property property= propertyEvent.getProperty();
            if (!(property instanceof StringProperty))
               return;
               
            String string= ((StringProperty)property).getValue();
            if (string == null)
               string= "";
            // setString skips text that is already equal, so the value this editor applied itself
            // does not rewrite the field.
            StringPropertyCellEditor.this.setString(string);
            }


         /**
          * @see com.obrivik.model.property.PropertyListener#propertyAboutToChange(com.obrivik.model.property.PropertyEvent)
          */
         public void propertyAboutToChange(PropertyEvent event)
            {
            // do nothing
            } // of PropertyListener.propertyAboutToChange
         };

      fStringModifier= new EditRedirectionStringModifier(doc)
         {
         @Override
         protected void setString(final String newString)
            {
            StringPropertyCellEditor.this.setString(newString);
            }


         @Override
         protected String getString()
            {
            return (String)StringPropertyCellEditor.this.getValue();
            }


         @Override
         protected String getPropertyName()
            {
            return StringPropertyCellEditor.this.fPropertyName;
            }
         };
      }


   /**
    * @see org.eclipse.jface.viewers.TextCellEditor#activate(org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent)
    * This overridden method can deal with the case, that there is no active ViewerCell when calling activate().
    */
   @Override
   public void activate(final ColumnViewerEditorActivationEvent activationEvent)
      {
      final Object source= activationEvent.getSource();
      // Only activation from a ViewerCell can name the edited element. Any other source is logged
      // and ignored.
      if (!(source instanceof ViewerCell))
         {
         Logger.getLogger(getClass()).warn("Source of activation is not a ViewerCell, aborting");
         return;
         }
      activate((ViewerCell)source);
      }


   /**
    * @see org.eclipse.jface.viewers.CellEditor#activate()
    * Make sure the overridden activate(ViewerCell) is used
    */
   @Override
   public void activate()
      {
      // Deliberately does nothing but warn, because only activate(ViewerCell) knows which element
      // is being edited.
      Logger.getLogger(getClass()).warn("Override activate() to pass the active ViewerCell!");
      }


   /**
    * The CellEditor is now used to edit the ScriptElement of the given ViewerCell
    */
   public void activate(final ViewerCell cell)
      {
      // While already active, further activations are ignored. A null cell, or a cell whose
      // element is not a ScriptElement, leaves no element being edited.
      if (!isActivated())
         {
         if (cell == null)
            return;
         final Object source= cell.getElement();
         if (source instanceof ScriptElement)
            setEditedElement((ScriptElement)source);
         }
      }


   @Override
   public void deactivate()
      {
      // Clearing the element removes the property listener and stops the modification.
      if (isActivated())
         {
         super.deactivate();
         setEditedElement(null);
         }
      }


   private void setEditedElement(final ScriptElement editedElement)
      {
      // The old element is detached and its modification stopped before the switch. Otherwise
      // startModification() would throw for being called twice.
      if (fEditedElement == editedElement)
         return;
      if (fEditedElement != null  &&  editedElement != null)
         Logger.getLogger(getClass()).warn("Switching to editing another element while already editing.");
      if (fEditedElement != null)
         {
         fEditedElement.removePropertyListener(fPropertyListener);
         fStringModifier.stopModification();
         }
      fEditedElement= editedElement;
      if (fEditedElement != null)
         {
         // Only changes of fPropertyID reach the listener.
         fEditedElement.addPropertyListener(fPropertyID, fPropertyListener);
         fStringModifier.startModification();
         }
      }


   @Override
   protected boolean dependsOnExternalFocusListener()
      {
      return false;
      }

   
   @Override
   protected void fireApplyEditorValue()
      {
      // Stopping first discards the undo history before apply listeners run.
      fStringModifier.applyModification();
      super.fireApplyEditorValue();
      }
   
   
   @Override
   protected void fireCancelEditor()
      {
      // The initial text is restored before cancel listeners are told.
      fStringModifier.cancelModification();
      super.fireCancelEditor();
      }
   
   
   @Override
   protected void fireEditorValueChanged(final boolean oldValidState, final boolean newValidState)
      {
      super.fireEditorValueChanged(oldValidState, newValidState);
      // Each text change, typed or programmatic, is reported to the modifier, which records it
      // unless its flag suppresses recording.
      fStringModifier.stringModified((String)getValue());
      }
   
   
   /**
    * Helper routine to handle the string modification and preserve the
    * text selection in a good way.  Finds the changed section of text
    * between the old and the new string and selects it after
    * setting the new string.
    * @param newString The new string that should be put into the widget.
    */
   protected void setString(String newString)
      {
      // Null is shown as an empty field.
      if (newString == null)
         {
         newString= "";
         }
      final String oldString= text.getText();
      if (oldString.equals(newString))
         {
         return;
         }
      final ChangedTextSelection.Selection selection= ChangedTextSelection.findChangedText(oldString, newString);
      text.setText(newString);
      // selection.end is treated as inclusive, while SWT's end is exclusive, so the +1 selects
      // through the last changed character. For example, start 2 and end 2 select one character,
      // [2,3).
      text.setSelection(selection.start, selection.end+1);
      }


   public boolean isRedoEnabled()
      {
      return fStringModifier.canRedo();
      }


   public boolean isUndoEnabled()
      {
      return fStringModifier.canUndo();
      }


   public void performRedo()
      {
      fStringModifier.redo();
      }


   public void performUndo()
      {
      fStringModifier.undo();
      }
   }
