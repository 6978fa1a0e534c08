/*
 * Builds a single-page writing panel with three stacked parts: a toolbar row, a paged text editor,
 * and a status bar. The editor shows the value of the document's TEXT property and uses the
 * document's default paragraph and character styles. Moving the caret stores the caret's page
 * index and refreshes the status bar, which shows the current page and the total page count. On
 * disposal the editor is detached from its control and document before the base class cleans up.
 */
package com.obrivik.ui.swt.mainpanels.blankpaper;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.property.TextProperty;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.pagedtext.CaretEvent;
import com.obrivik.ui.swt.pagedtext.CaretListener;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.util.BetterRowLayout;
import com.obrivik.ui.swt.util.SeparatorPainter;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;

public class BlankPaperPanel extends MainPanel {
	private final ScriptDocument fDocument;

	/**
	 * Stays null until createInterface runs; getRightStatusMessage checks for that case.
	 */
	private PagedTextEditor fTextEditor;
	/**
	 * Zero-based page index of the caret, so the status text adds 1 when showing it.
	 */
	private int fCurrentPage;
	
	public BlankPaperPanel(Composite parent, PanelView panelView, MainPanelFactory.PanelID panelID, ScriptDocument document) {
		super(parent, document.getI18n(), panelView, panelID);
		fDocument = document;
	}

	@Override
	public void createInterface() {
		// Zero margins and spacing let the toolbar row, text and status bar touch each other and
		// the panel edges, with only the top margin kept for the title view.
		GridLayout parentLayout = new GridLayout();
		parentLayout.marginWidth = 0;
		parentLayout.marginHeight = 0;
		parentLayout.verticalSpacing = 0;
		parentLayout.marginTop = getTitleViewSpacing();
		setLayout(parentLayout);
		
		Composite textViewParent = createComposite(this, null);
		// INHERIT_FORCE makes the toolbar inside this row take the row's background.
		textViewParent.setBackgroundMode(SWT.INHERIT_FORCE);
		BetterRowLayout parentRowLayout = new BetterRowLayout();
		parentRowLayout.marginBottom = 6;
		parentRowLayout.marginTop = 0;
		textViewParent.setLayout(parentRowLayout);
		textViewParent.addPaintListener(new SeparatorPainter());
		
		// Grabs extra width but not extra height, so the toolbar row keeps its natural height and
		// the text area takes the remaining space.
		GridData parentGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		textViewParent.setLayoutData(parentGridData);
		
		final ToolBar textToolBar = new ToolBar(textViewParent, SWT.FLAT | SWT.RIGHT | SWT.WRAP);
		
		PagedText pagedText = WidgetFactory.createPagedText(this, false, SWT.V_SCROLL | SWT.H_SCROLL);
		
		GridData textLayoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
		// The preferred height comes from the paged text's own default size, and vertical grab
		// lets it grow beyond that.
		textLayoutData.heightHint = pagedText.computeSize(SWT.DEFAULT, SWT.DEFAULT).y;
		pagedText.setLayoutData(textLayoutData);
		
		fTextEditor = new PagedTextEditor(fI18n,
				fDocument.getDefaultTextSettings().getDefaultParagraphStyle(),
				fDocument.getDefaultTextSettings().getDefaultCharacterStyle());
		fTextEditor.setControl(pagedText);
		
		// The toolbar items are built for fTextEditor, so they are added only after the editor
		// exists and its control is set.
		WidgetFactory.addTextToolBarItems(fTextEditor, new ToolBarManager(textToolBar), 30);
		
		pagedText.addCaretListener(new CaretListener() {
			@Override
			public void caretMoved(CaretEvent event) {
				// Maps the caret offset to a page; a caret on the third page gives 2, which the
				// status shows as page 3.
				fCurrentPage = fTextEditor.getControl().getPageIndexForOffset(event.caretOffset);
				updateStatusView(false, true);
			}
		});
		
		// property 1 holds the document text
		TextProperty property = (TextProperty) fDocument.findProperty(PropertyIDs.TEXT);
		
		// The page model is configured with the same default styles before the text is attached to
		// the editor.
		WidgetFactory.configurePageModel(fTextEditor,
				fDocument.getDefaultTextSettings().getDefaultCharacterStyle(),
				fDocument.getDefaultTextSettings().getDefaultParagraphStyle(), true);
		// If the TEXT property were missing, findProperty's result would fail here on getValue().
		fTextEditor.setDocument(property.getValue());
		
		Composite statusViewComposite = createComposite(this, null);
		GridLayout statusViewLayout = new GridLayout();
		statusViewLayout.marginTop = statusViewLayout.marginHeight + 1;	// one pixel more padding at the top than at the bottom
		// Both values are read from marginHeight before it is zeroed, so this order must stay;
		// with SWT's default of 5 that gives 6 on top and 5 below.
		statusViewLayout.marginBottom = statusViewLayout.marginHeight;
		statusViewLayout.marginHeight = 0;
		statusViewComposite.setLayout(statusViewLayout);
		statusViewComposite.addPaintListener(new SeparatorPainter(SeparatorPainter.Side.TOP));
		
		addStatusView(statusViewComposite);
		
		GridData statusViewGridData = new GridData(SWT.FILL, SWT.FILL, true, false);
		// The minimum size equals the computed size, so the grid never squeezes the status bar
		// below its contents.
		Point size = statusViewComposite.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		statusViewGridData.minimumWidth = size.x;
		statusViewGridData.minimumHeight = size.y;
		statusViewComposite.setLayoutData(statusViewGridData);
	}
	
	@Override
	protected String getRightStatusMessage() {
		// Before createInterface, or without an editor, the right status area stays empty.
		if (fTextEditor == null)
			return "";
		
		// replaceAll takes a regex, but '%' and the letters match literally; on page index 0 of 4
		// pages, this gives "1" and "4".
		return fI18n.format(Messages.BLANK_PAPER_PANEL_STATUS_TEXT)
				.replaceAll("%Page%", Integer.toString(fCurrentPage + 1))
				.replaceAll("%PagesTotal%", Integer.toString(fTextEditor.getControl().countPages()));
	}

	@Override
	public boolean setFocus() {
		// disposed() detaches the control before the closing window stops moving the focus here
		if (fTextEditor.getControl() == null) {
			return false;
		}
		return fTextEditor.getControl().setFocus();
	}
	
	@Override
	protected void disposed() {
		// The control is detached first, so setFocus sees null afterwards; then the document is
		// cleared and the base class finishes.
		fTextEditor.setControl(null);
		fTextEditor.setDocument(null);
		super.disposed();
	}
}
