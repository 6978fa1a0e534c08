/*
 * Checks that a PlotPropertyEditor filled into a MenuManager shows which storyline the document's
 * PLOT reference points to, and changes that reference when another item runs. The program is
 * started once for the class through the element panels test's setup. The item helper finds
 * actions by their exact text in the first submenu. The reference first holds the document's own
 * ID, which the editor shows as the checked story item; running the added plot's item moves both
 * the reference and the check to that plot.
 */
package com.obrivik.ui.swt.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18nManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.property.ReferenceProperty;
import com.obrivik.ui.swt.mainpanels.properties_common.ElementPanelsTest;
import com.obrivik.ui.swt.mainpanels.util.AddPlotAction;

import java.util.Locale;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.junit.BeforeClass;
import org.junit.Test;

/** J20: the storyline assignment menu of an element shows and sets the storylines it refers to. */
public class PlotPropertyEditorTest {

	@BeforeClass
	public static void startProgram() throws Exception {
		ElementPanelsTest.startProgram();
	}

	/**
	 * Looks only inside the menu's first item, taken as a submenu, and skips items that are not
	 * actions; an absent text fails the test with that text in the message.
	 */
	private static IAction item(MenuManager menu, String text) {
		for (IContributionItem item : ((MenuManager) menu.getItems()[0]).getItems()) {
			if (item instanceof ActionContributionItem && text.equals(((ActionContributionItem) item).getAction().getText())) {
				return ((ActionContributionItem) item).getAction();
			}
		}
		throw new AssertionError("no item " + text);
	}

	/** A single storyline reference is shown by its checked radio item, and another item sets it. */
	@Test
	public void singleReferenceIsShownAndSet() {
		ScriptDocument document = ScriptDocumentCreator.createNewDocument(
				new I18nManager(Locale.US, null).getDefaultI18n(), null, DocumentType.MOVIE);
		document.setupFinished();
		Plot plot = AddPlotAction.createPlot(document);
		AddPlotAction.addPlot(this, plot, document, null);
		ReferenceProperty reference = (ReferenceProperty) document.findProperty(PropertyIDs.PLOT);
		// Pointing the reference at the document itself is what the story item stands for.
		reference.setValue(this, document.getID());

		MenuManager menu = new MenuManager();
		PlotPropertyEditor editor = new PlotPropertyEditor(menu, null, document, null);
		editor.setPropertyContainer(document);
		IAction story = item(menu, document.getI18n().format(Messages.PLOT_PROPERTY_EDITOR_STORY));
		IAction storyline = item(menu, plot.getName());
		assertTrue(story.isChecked());
		assertTrue(storyline.isEnabled());
		assertFalse(storyline.isChecked());

		// Running the radio action writes the plot's ID to the reference and moves the check away
		// from the story item.
		storyline.run();
		assertEquals(plot.getID(), reference.getValue());
		assertTrue(storyline.isChecked());
		assertFalse(story.isChecked());
		editor.dispose();
	}
}
