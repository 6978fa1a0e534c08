/*
 * Builds the optional filter widgets of an element-picking dialog and works out which elements
 * each filter choice selects. The constructor builds two lists: the document followed by its
 * non-archived plots, and the activated text levels. The add methods create a storyline combo, a
 * text-level combo or an "all used" button, each only when asked and, for the combos, only when
 * there is a real choice. setupSelectionControl then attaches a SelectionFilter to each widget
 * that exists. Subclasses supply collectForPlot and collectForTextLevel, usually via
 * collectElements, which scans the element source for entries referenced from a list of elements.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TextLevel;
import com.obrivik.model.property.Property;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;

public abstract class AbstractSelectionWidgetsExtender implements SelectionWidgetsExtender {

  protected final ScriptDocument fDocument;
  private final ElementSource fElementSource;
  /**
   * Index 0 always holds the document itself, followed by the non-archived plots in document
   * order; the storyline combo and the all-used button look up their selection index in this list.
   */
  private final List<Plot> fPlots;
  /**
   * Holds only the activated levels, always in the order steps, scenes, frames, so a combo index
   * maps straight to a level.
   */
  private final List<TextLevel> fTextLevels;
  /**
   * These widgets stay null unless the matching add method ran and created them;
   * setupSelectionControl wires only the non-null ones.
   */
  private MenuCombo fStorylineCombo;
  private MenuCombo fTextLevelCombo;
  private Button fAllUsedButton;

  
  public AbstractSelectionWidgetsExtender(final ScriptDocument doc, final ElementSource elementSource) {
    // save references
    fDocument = doc;
    fElementSource = elementSource;
    // set up storyline data
    fPlots = new ArrayList<>();
    fPlots.add(fDocument);
    for (final ScriptElement element : fDocument.getPlots()) {
      // Entries that are not Plot instances are skipped rather than cast.
      if (!(element instanceof Plot))
        continue;
      final Plot plot = (Plot) element;
      // do not offer archived plots
      if (plot.getValue(ScriptElementFactory.kArchivePropertyInfo))
        continue;
      // append plot to list
      fPlots.add(plot);
    }
    // set up text level data
    fTextLevels = new ArrayList<>();
    if (fDocument.isLevelStepsActivated())
      fTextLevels.add(TextLevel.STEPS);
    if (fDocument.isLevelScenesActivated())
      fTextLevels.add(TextLevel.SCENES);
    if (fDocument.isLevelFramesActivated())
      fTextLevels.add(TextLevel.FRAMES);
  }

  
  protected void addStorylineOnlyControls(final Composite composite, final I18n i18n) {
    // only add if required
    if (fPlots.size() <= 1)
      return;

    // add label
    new Label(composite, SWT.NONE).setText(i18n.format(Messages.MAIN_WINDOW_REPORT_IN_STORYLINE));

    // add combo box
    fStorylineCombo = new MenuCombo(composite, i18n);
    fStorylineCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    // This first entry stands for the whole document, in line with fPlots index 0; the named plots
    // come from list index 1 onward, after a separator.
    fStorylineCombo.add(i18n.format(Messages.CURRENT_PLOT_EDITOR_STORY));
    if (fPlots.size() > 1) {
      fStorylineCombo.add(new Separator());
      for (int i = 1; i < fPlots.size(); i++)
        fStorylineCombo.add(fPlots.get(i).getName());
    }
    fStorylineCombo.setNoSelectionText(i18n.format(Messages.GENERAL_SELECT));
  }


  protected void addTextLevelOnlyControls(final Composite composite, final I18n i18n) {
    // only add if required
    if (fTextLevels.size() <= 1)
      return;

    // add label
    new Label(composite, SWT.NONE).setText(i18n.format(Messages.MAIN_WINDOW_REPORT_IN_TEXTLEVEL));

    // add combo box
    fTextLevelCombo = new MenuCombo(composite, i18n);
    fTextLevelCombo.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    // Each level gets its own message, so the combo entries follow the order of fTextLevels.
    for (final TextLevel level : fTextLevels) {
      switch (level) {
      case STEPS:
        fTextLevelCombo.add(i18n.format(Messages.EXPORT_LEVEL_DIALOG_EXPOSE));
        break;
      case SCENES:
        fTextLevelCombo.add(i18n.format(Messages.EXPORT_LEVEL_DIALOG_TREATMENT));
        break;
      case FRAMES:
        fTextLevelCombo.add(i18n.format(Messages.EXPORT_LEVEL_DIALOG_SCRIPT));
        break;
      }
    }
    fTextLevelCombo.setNoSelectionText(i18n.format(Messages.GENERAL_SELECT));
  }

  
  protected void addAllUsedControls(final Composite composite, final I18n i18n) {
    final Button button = new Button(composite, SWT.PUSH);
    button.setFont(WidgetFactory.getSystemSmallFont());
    button.setText(i18n.format(Messages.MAIN_WINDOW_REPORT_ALL_USED));

    fAllUsedButton = button;
  }


  /**
   * Must run after the add methods, because it only wires widgets that already exist. Each filter
   * gets the element source's list, an ElementSelection that turns a selection index into
   * collected elements, its combo, and the table.
   */
  @Override
  public void setupSelectionControl(final Table selectionTable) {
    // get combo selection settings
    if (fStorylineCombo != null) {
      final ElementSelection o = new ElementSelection() {
        @Override
        public List<ScriptElement> getElements(final int selectionIndex) {
          final Plot plot = fPlots.get(selectionIndex);
          return collectForPlot(plot);
        }
        @Override
        public int getSelectionCount() { return fPlots.size(); }
      };
      fStorylineCombo.addSelectionListener(
            new SelectionFilter(fElementSource.getAllElements(), o, fStorylineCombo, selectionTable)
          );
    }
    if (fTextLevelCombo != null) {
      final ElementSelection o = new ElementSelection() {
        @Override
        public List<ScriptElement> getElements(final int selectionIndex) {
          final TextLevel level = fTextLevels.get(selectionIndex);
          return collectForTextLevel(level);
        }
        @Override
        public int getSelectionCount() { return fTextLevels.size(); }
      };
      fTextLevelCombo.addSelectionListener(
              new SelectionFilter(fElementSource.getAllElements(), o, fTextLevelCombo, selectionTable)
            );
    }
    if (fAllUsedButton != null) {
      final ElementSelection o = new ElementSelection() {
        @Override
        public List<ScriptElement> getElements(final int selectionIndex) {
          final Plot plot = fPlots.get(selectionIndex);
          return collectForPlot(plot);
        }
        @Override
        public int getSelectionCount() { return fPlots.size(); }
      };
      // The button uses the same plot-based selection as the storyline combo but passes no combo
      // to its filter.
      fAllUsedButton.addSelectionListener(
          new SelectionFilter(fElementSource.getAllElements(), o, null, selectionTable)
        );
    }
  }


  protected abstract List<ScriptElement> collectForPlot(final Plot plot);
  protected abstract List<ScriptElement> collectForTextLevel(final TextLevel level);


  /**
   * For each element of elementList that has the property, every source element whose ID the
   * tester accepts is moved into the result. Example: source [A, B, C], a first step referencing B
   * and a second referencing B and C. This gives [B] with [A, C] left, then [B, C] with [A] left,
   * so B is added only once.
   */
  protected List<ScriptElement> collectElements(final ScriptElementList elementList, final int propertyId, final ReferenceTester tester) {
    // collect all elements to look into
    final ScriptElementList elements = fElementSource.getAllElements();
    // we will collect all elements here which we find referenced
    final List<ScriptElement> result = new ArrayList<>();
    // iterate element list
    for (final ScriptElement element : elementList) {
      // get property
      final Property property = element.findProperty(propertyId);
      if (property == null)  continue;
      // search though elements reversely
      for (int j = elements.size() - 1; j >= 0; j--) {
        final ScriptElement element2 = elements.get(j);
        // check if we have a matching reference
        if (!tester.isReferenced(element2.getID(), property))
          continue;
        // remove entry from the search list
        elements.remove(j);
        // add to result
        result.add(element2);
      }
      // if we end up with an empty search list then nothing can be found anymore
      if (elements.isEmpty())
        break;
    }

    return result;
  }

}
