/*
 * Lets the user pick one export level out of a caller-supplied set and keeps the choice for
 * getExportLevel after the dialog closes. The constructor filters a fixed, ordered list of levels
 * down to those in possibleLevels. createDialogArea then shows them as radio buttons when there
 * are at most three, or as a MenuCombo otherwise. Both kinds of widget route user picks through
 * setExportLevel, which stores the level and calls adoptExportLevel to mirror it back into
 * whichever widget exists; a flag mutes the listeners during that update. setInitialPosition only
 * matters if called before JFace asks for the initial location while creating the shell.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.exporters.ExportLevel;
import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.MenuCombo;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Shell;

public class ExportLevelDialog extends TitledDialog
{
  /**
   * Only the first non-null position passed to setInitialPosition is kept; while it is null the
   * dialog is centered on the display.
   */
  private Point fInitialPosition;
  /**
   * Starts as the constructor's default and may be a level with no entry in fButtons if
   * possibleLevels excludes it.
   */
  private ExportLevel fExportLevel;
  private EnumSet<ExportLevel> fPossibleLevels;
  private final String fMessage;
  private final String fOkButtonLabel;
  
  /**
   * Filtered entries in display order; an entry's index equals its combo index, which the combo
   * listener and adoptExportLevel rely on.
   */
  private List<ExportLevelButton> fButtons;
  
  private MenuCombo fExportLevelCombo;
  /**
   * True while adoptExportLevel pushes the level into the widgets, so the widget listeners return
   * instead of calling setExportLevel again.
   */
  private boolean fAdoptingExportLevel = false;

  
  public ExportLevelDialog(
      Shell parentShell, I18n i18n, ExportLevel defaultLevel, String finalMessage, String finalButtonLabel, 
      EnumSet<ExportLevel> possibleLevels)
  {
    super(parentShell, i18n, Messages.EXPORT_LEVEL_DIALOG_TITLE);

    fExportLevel = defaultLevel;
    // Must be assigned before the addButton calls below, which read it to skip excluded levels.
    fPossibleLevels = possibleLevels;

    // NOTE: The order of the entries in this list determines the order in which they are shown in the UI.
    fButtons = new ArrayList<ExportLevelDialog.ExportLevelButton>();
    addButton(ExportLevel.EXPOSE, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_EXPOSE));
    addButton(ExportLevel.ANNOTATIONS_AND_EXPOSE, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_EXPOSE));
    addButton(ExportLevel.TREATMENT, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_TREATMENT));
    addButton(ExportLevel.ANNOTATIONS_AND_TREATMENT, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_TREATMENT));
    addButton(ExportLevel.SCRIPT, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_SCRIPT));
    addButton(ExportLevel.ANNOTATIONS_AND_SCRIPT, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS_AND_SCRIPT));
    addButton(ExportLevel.ANNOTATIONS_AUTO, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_ANNOTATIONS));
    addButton(ExportLevel.OUTLINES_STEPS, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_STEPS));
    addButton(ExportLevel.OUTLINES_SCENES, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_SCENES));
    addButton(ExportLevel.OUTLINES_STEPS_AND_SCENES, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_OUTLINES_STEPS_AND_SCENES));
    addButton(ExportLevel.IDEAS, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_IDEAS));
    addButton(ExportLevel.PLOTS_ALL_PROPERTIES, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_PLOTS_COMPLETE));
    addButton(ExportLevel.PLOTS_DESCRIPTIONS, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_PLOTS));
    addButton(ExportLevel.CHARACTERS_ALL_PROPERTIES, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_CHARACTERS_COMPLETE));
    addButton(ExportLevel.CHARACTERS_DESCRIPTIONS, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_CHARACTERS));
    addButton(ExportLevel.LOCATIONS_ALL_PROPERTIES, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_LOCATIONS_COMPLETE));
    addButton(ExportLevel.LOCATIONS_DESCRIPTIONS, fI18n.format(Messages.EXPORT_LEVEL_DIALOG_LOCATIONS));

    fMessage = finalMessage;
    fOkButtonLabel = finalButtonLabel;
  }

  @Override
  protected int getShellStyle()
  {
    // SWT.SHEET is a style hint; platforms that support it attach the dialog to its parent window
    // as a sheet.
    return super.getShellStyle() | SWT.SHEET;
  }

  public final void setExportLevel(ExportLevel level)
  {
    fExportLevel = level;
    // Before createDialogArea has run no widgets exist, so this only stores the level; the UI
    // picks it up when createDialogArea calls adoptExportLevel.
    adoptExportLevel();
  }

  public final void setInitialPosition(Point position)
  {
    // First call wins; later calls are ignored once a position is stored.
    if(fInitialPosition != null) return;
    fInitialPosition = position;
  }
  /* *****************************************************************************
   *  
   * 
   * UI
   * 
   * 
   */
  
  private void adoptExportLevel()
  {
    try
    {
      fAdoptingExportLevel = true;
    
      // The combo exists only in combo mode; in radio mode it stays null and the loop below
      // updates the buttons instead.
      if((fExportLevelCombo != null) && !fExportLevelCombo.isDisposed())
      {
        int index = -1;
        
        for(int i = 0; i < fButtons.size(); i++)
        {
          ExportLevelButton button = fButtons.get(i);
          if(button.level == fExportLevel)
          {
            index = i;
            break;
          }
        }
        
        // index stays -1 when the current level has no entry, e.g. a default outside
        // possibleLevels.
        fExportLevelCombo.select(index);
        return;
      }
      
      for(ExportLevelButton button : fButtons)
      {
        // Only the button whose level matches ends up selected and every other is cleared, so none
        // is selected if the level has no entry.
        if((button.button != null) && !button.button.isDisposed())
          button.button.setSelection(button.level == fExportLevel);
      }
    }
    finally
    {
      // Reset in finally so an exception from a widget call cannot leave the listeners permanently
      // muted.
      fAdoptingExportLevel = false;
    }
  }
  
  @Override
  protected Point getInitialLocation(Point initialSize)
  {
    if(fInitialPosition != null) return fInitialPosition;
    
    // Centers on the whole display bounds rather than the parent; e.g. a 1920x1080 display and a
    // 400x300 dialog give (760, 390).
    Rectangle clientArea = Display.getCurrent().getBounds();
    return new Point(
        clientArea.x + ((clientArea.width - initialSize.x) / 2),
        clientArea.y + ((clientArea.height - initialSize.y) / 2));
  }
  
  @Override
  protected Control createDialogArea(Composite parent)
  {
    Composite composite = (Composite)super.createDialogArea(parent);
    
    GridData data = new GridData(GridData.CENTER, SWT.FILL, true, true);
    composite.setLayoutData(data);
        
    GridLayout layout = new GridLayout();
    layout.marginHeight = 20;
    layout.verticalSpacing = 15;
    layout.marginWidth = 30;
    composite.setLayout(layout);
    
    Link text = new Link(composite, SWT.WRAP);
    text.setText(fMessage);
    GridData textData = new GridData(SWT.FILL, SWT.FILL, true, false);
    textData.widthHint = 300;
    text.setLayoutData(textData);
    
    // e.g. three allowed levels give three radio buttons; four or more switch to a single combo.
    if(fButtons.size() <= 3)
    {
      // Option: Show radio buttons
      for(ExportLevelButton button : fButtons)
        initButtonUI(button, composite);
    }
    else
    {
      // Option: Show combo box
      fExportLevelCombo = new MenuCombo(composite, fI18n);

      // Added in fButtons order so combo index i maps to fButtons.get(i).
      for(ExportLevelButton button : fButtons)
        fExportLevelCombo.add(button.label);
      
      fExportLevelCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
      
      fExportLevelCombo.addSelectionListener(new SelectionAdapter()
      {
        @Override public void widgetSelected(SelectionEvent e)
        {
          if(fAdoptingExportLevel) return;
          
          int selectionIndex = fExportLevelCombo.getSelectionIndex();
          // Negative indices mean nothing is selected and are ignored; otherwise the entry at that
          // index supplies the new level.
          if((selectionIndex < 0) || (selectionIndex > fButtons.size())) return;
          
          ExportLevelButton button = fButtons.get(selectionIndex);
          setExportLevel(button.level);
        }
      });
    }
    
    // Applies fExportLevel to the widgets just created, so the default or a level set earlier
    // shows as selected.
    adoptExportLevel();
    
    return composite;
  }

  private void addButton(ExportLevel level, String label)
  {
    // Levels outside the caller's set get no entry and so never appear in the UI.
    if(!fPossibleLevels.contains(level)) return;
    ExportLevelButton button = new ExportLevelButton();
    button.level = level;
    button.label = label;
    fButtons.add(button);
  }
  
  private void initButtonUI(ExportLevelButton button, Composite composite)
  {
    // SWT radio buttons sharing a parent composite act as one group, so selecting one clears the
    // others.
    button.button = new Button(composite, SWT.RADIO);
    button.button.setLayoutData(new GridData(SWT.FILL, GridData.CENTER, true, false));
    button.button.setText(button.label);
    button.button.addSelectionListener(new SelectionAdapter()
    {
      @Override public void widgetSelected(SelectionEvent e)
      {
        if(fAdoptingExportLevel) return;
        // Each listener captures its own entry, so the level comes from that entry and not from
        // the button text.
        setExportLevel(button.level);
      }
    });
  }
  
  @Override
  protected Button createButton(Composite parent, int id, String label, boolean isDefault)
  {
    Button button = super.createButton(parent, id, label, isDefault);
    
    // Relabels the inherited OK button with the caller's text and Cancel with the localized
    // string; any other id keeps its label.
    if(id == IDialogConstants.OK_ID) button.setText(fOkButtonLabel);
    else if(id == IDialogConstants.CANCEL_ID) button.setText(fI18n.format(Messages.GENERAL_CANCEL));
    
    return button;
  }
  
  public ExportLevel getExportLevel()
  {
    // There is no separate commit on OK: this is the last level set by code or by the user, even
    // if the dialog was cancelled.
    return fExportLevel;
  }
  
  /* *****************************************************************************
   * 
   * 
   * Sub classes
   * 
   *
   */
  
  private class ExportLevelButton
  {
    /**
     * Null until initButtonUI creates it, and stays null in combo mode.
     */
    Button button;
    ExportLevel level;
    String label;
  }
}
