/*
 * Specializes the selection widgets for picking characters. The document's sorted characters are
 * the element source. Plot and text-level choices become a list of characters referenced from the
 * character-list property of the matching steps, scenes or frames.
 */
package com.obrivik.ui.swt.dialogs.pick_elements;

import com.obrivik.edit.ElementManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TextLevel;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class CharacterSelectionWidgetsExtender extends AbstractSelectionWidgetsExtender {


  public CharacterSelectionWidgetsExtender(final ScriptDocument document) {
    super(document, new ElementSource() {
      @Override
      public ScriptElementList getAllElements() {
        return document.getSortedCharacters();
      }
    });
  }


  @Override
  public void addControls(final Composite composite, final I18n i18n) {
    addAllUsedControls(composite, i18n);
    // The combos go into a new composite under the parent of the given composite rather than
    // beside the button.
    final Composite composite2 = new Composite(composite.getParent(), SWT.NONE);
    composite2.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
    // Two columns hold each label next to its combo, and zero margins keep the rows in line with
    // the surrounding controls.
    final GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    composite2.setLayout(layout);
    addStorylineOnlyControls(composite2, i18n);
    addTextLevelOnlyControls(composite2, i18n);
  }


  /**
   * Every step of the plot is scanned, and any character whose ID appears in a step's character
   * list counts, whatever the way it was included.
   */
  @Override
  protected List<ScriptElement> collectForPlot(final Plot plot) {
    // get steps
    final ScriptElementList steps = ElementManager.getAllSteps(plot);
    // collect all picked characters (property 18 holds the character references)
    return collectElements(steps, PropertyIDs.CHARACTER_LIST, new ContainsReferenceTester());
  }


  /**
   * Fills a fresh list with every element of the chosen level across the whole document. It then
   * keeps only characters that an element lists and includes either automatically or manually.
   */
  @Override
  protected List<ScriptElement> collectForTextLevel(final TextLevel level) {
    // get elements
    ScriptElementList elements = new ScriptElementList();
    switch (level) {
      case STEPS:
        ElementManager.getAllSteps(fDocument, elements);
        break;
      case SCENES:
        ElementManager.getAllScenes(fDocument, elements);
        break;
      case FRAMES:
        ElementManager.getAllFrames(fDocument, elements);
        break;
    }
    // collect all picked characters
    return collectElements(elements, PropertyIDs.CHARACTER_LIST, new ContainsNonInheritedReferenceTester());
  }

}
