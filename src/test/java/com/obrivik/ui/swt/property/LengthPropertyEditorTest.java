package com.obrivik.ui.swt.property;

import static org.junit.Assert.assertEquals;

import com.obrivik.i18n.I18n;
import com.obrivik.i18n.I18nManager;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.textsettings.ParagraphSettingsPropertyInfos;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.Length;

import java.util.Locale;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.junit.Test;

/**
 * J28: a length of the layout settings (a spinner with a unit combo) takes the unit the user
 * chooses.
 */
public class LengthPropertyEditorTest {

	@Test
	public void chosenUnitIsWrittenToTheProperty() {
		I18n i18n = new I18nManager(Locale.US, null).getDefaultI18n();
		PropertyContainer paragraph = new PropertyContainer(i18n);
		paragraph.addProperty(ParagraphSettingsPropertyInfos.kLeftIndentPropertyInfo);
		LengthProperty indent = (LengthProperty) paragraph.findProperty(ParagraphSettingsPropertyInfos.kLeftIndentPropertyInfo.getID());
		indent.setValue(this, new Length(20, Length.Unit.MM), false);

		// as at the program's start; the unit combo draws itself by the widget theme
		ObriVik.initPlatform();
		WidgetFactory.init(Display.getDefault());
		Shell shell = new Shell(Display.getDefault());
		MenuCombo units = new MenuCombo(shell, i18n);
		new LengthPropertyEditor(new Spinner(shell, 0), units, ParagraphSettingsPropertyInfos.kLeftIndentPropertyInfo)
				.setPropertyContainer(paragraph);
		// a unit the spinner shows with the same digits, so its text stays as it was
		int percent = 0;
		while (!"%".equals(units.getItem(percent))) {
			percent++;
		}
		units.select(percent);

		assertEquals(new Length(20, Length.Unit.FONT_SIZE_RELATIVE), indent.getValue());
		shell.dispose();
	}
}
