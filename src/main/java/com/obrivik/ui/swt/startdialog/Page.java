/*
 * Base for start-dialog pages. Each page holds its dialog and the dialog's translations, answers
 * whether it should appear for the enabled feature set, builds its contents and sets the dialog's
 * default button label. activated and deactivated do nothing by default. The helpers pass calls on
 * to the dialog or scale layout distances by its scale.
 */
package com.obrivik.ui.swt.startdialog;

import com.obrivik.i18n.I18n;
import com.obrivik.validation.FeatureSet;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

abstract class Page
{
	final StartDialog fDialog;
	final I18n fI18n;
	
	Page(StartDialog dlg)
	{
		fDialog = dlg;
		fI18n = dlg.getI18n();
	}
	
	abstract boolean shouldBeShown(FeatureSet fsEnabled);
	
	abstract Composite createContents(Composite parent, int contentWidth);
	
	abstract void adoptDefaultButtonLabel();
	
	void activated()
	{
		// nothing to do by default
	}
	
	void deactivated()
	{
		// nothing to do by default
	}
	
	protected void activateNextPage()
	{
		fDialog.activateNextPage();
	}
	
	protected void setDefaultButtonLabel(String text)
	{
		fDialog.setDefaultButtonLabel(text);
	}
	
	protected int getScaledUiDistance(int distance100)
	{
		// The cast drops the fraction, for example 205 at scale 1.5 gives 307.
		return (int) (distance100 * fDialog.getScale());
	}
	
	protected void configureTopLayoutMargins(GridLayout layout)
	{
		// The base margins are zero, because GridLayout adds marginWidth to marginLeft and
		// marginRight, and marginHeight to top and bottom; only the side-specific values then take
		// effect.
		layout.marginWidth = getScaledUiDistance(0);
		layout.marginLeft = getScaledUiDistance(StartDialog.kMarginLeft);
		layout.marginRight = getScaledUiDistance(StartDialog.kMarginRight);
		layout.marginHeight = getScaledUiDistance(0);
		layout.marginBottom = getScaledUiDistance(5);
		layout.marginTop = getScaledUiDistance(StartDialog.kMarginTop);
	}
}
