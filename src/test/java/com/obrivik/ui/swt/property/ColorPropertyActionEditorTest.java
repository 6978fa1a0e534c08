package com.obrivik.ui.swt.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptDocumentCreator;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.ColorProperty;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.util.DefaultColorSelectionModels;

import java.util.Locale;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.junit.Test;

/**
 * J20: the highlights menu of an element (overview background colour) sets the colour of the
 * element and checks the item of the element's colour.
 */
public class ColorPropertyActionEditorTest {

	@Test
	public void highlightsMenuSetsAndShowsTheElementColour() {
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		ScriptDocument doc = ScriptDocumentCreator.createNewDocument(i18n, null, DocumentType.MOVIE);
		ScriptElement step = doc.getSteps().get(0);
		ColorProperty colour = (ColorProperty) step.findProperty(ScriptElementFactory.kOverviewBgColorPropertyInfo.getID());

		ColorPropertyActionEditor editor = new ColorPropertyActionEditor(i18n, ScriptElementFactory.kOverviewBgColorPropertyInfo,
				DefaultColorSelectionModels.getBackgroundColorSelectionModel(i18n));
		editor.setPropertyContainer(step);
		MenuManager menu = new MenuManager();
		editor.fill(menu);
		IContributionItem[] items = ((MenuManager) menu.getItems()[0]).getItems();
		// Ten colours, a separator, "select colour" and "none".
		assertEquals(13, items.length);

		action(items[2]).run();
		assertEquals(new Color(124, 255, 7), colour.getValue());
		assertTrue(action(items[2]).isChecked());
		assertFalse(action(items[0]).isChecked());

		action(items[12]).run();
		assertNull(colour.getValue());

		// A colour set elsewhere is shown: a default colour by its item, any other as the custom one.
		colour.setValue(this, new Color(255, 105, 105));
		assertTrue(action(items[4]).isChecked());
		assertFalse(action(items[2]).isChecked());
		colour.setValue(this, new Color(1, 2, 3));
		assertTrue(action(items[11]).isChecked());
		assertFalse(action(items[4]).isChecked());
	}

	private static IAction action(IContributionItem item) {
		return ((ActionContributionItem) item).getAction();
	}
}
