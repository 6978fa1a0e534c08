/*
 * Connects the text editor's document and styles to a PagedText widget through a
 * PagedTextDocumentAdapter. setControl swaps widgets by tearing down the old wiring with
 * uninitPlumbing and rebuilding it with initPlumbing, which does nothing until both a document and
 * a widget are present. initPlumbing creates the adapter, hands it the current filters and page
 * model, registers selection, caret, key-action and style listeners, and then restores the stored
 * selection. uninitPlumbing undoes these steps and skips widget calls once the widget is disposed.
 * The filter and page-break setters reach the adapter only while it exists, so values set earlier
 * take effect at the next initPlumbing.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentCharacterStyleEvent;
import com.obrivik.text.document.DocumentParagraphStyleEvent;
import com.obrivik.text.document.DocumentStyleListener;
import com.obrivik.text.document.DocumentStyleTracker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.pagedtext.CaretEvent;
import com.obrivik.ui.swt.pagedtext.CaretListener;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.pagedtext.PagedTextActionInvocationFilter;
import com.obrivik.ui.swt.pagedtext.PaintObjectEvent;
import com.obrivik.ui.swt.pagedtext.PaintObjectListener;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class PagedTextEditor extends TextEditor
	{
	private PagedText fPagedText;
	private PagedTextDocumentAdapter fDocumentAdapter;
	private DocumentStyleListener fDocumentStyleListener;
	private SelectionListener fSelectionListener;
	private CaretListener fCaretListener;
	private PagedTextActionInvocationFilter fActionInvocationFilter;
	private PaintObjectListener fPaintObjectListener;
	
	public PagedTextEditor(I18n i18n, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle)
		{
		super(i18n, defaultParagraphStyle, defaultCharacterStyle);
		}
	
	/**
	 * The document is set before the control, so the initPlumbing run by setControl finds both and
	 * wires them at once.
	 */
	public PagedTextEditor(I18n i18n, Composite parent, Document document, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle)
		{
		this(i18n, defaultParagraphStyle, defaultCharacterStyle);
		setDocument(document);
		setControl(new PagedText(parent, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL));
		}

	/**
	 * The base editor is disposed first; the widget is disposed only if one was ever set.
	 */
	@Override
	public void dispose()
		{
		super.dispose();
		if (fPagedText != null)
			fPagedText.dispose();
		}

	@Override
	public PagedText getControl()
		{
		return fPagedText;
		}

	/**
	 * Passing the current widget again is a no-op. Passing null only unwires, because initPlumbing
	 * returns early without a widget.
	 */
	public void setControl(PagedText pagedText)
		{
		if (pagedText == fPagedText)
			return;
		uninitPlumbing();
		fPagedText = pagedText;
		initPlumbing();
		}

	/**
	 * Before plumbing exists (no document or no widget), the default character style is returned
	 * instead.
	 */
	public CharacterStyle getCharacterStyle()
		{
		return fDocumentAdapter != null ? fDocumentAdapter.getCharacterStyle() : fDefaultCharacterStyle;
		}

	/**
	 * The base setter runs first, and its stored filter field is what gets forwarded, so the
	 * adapter and the base editor see the same value.
	 */
	@Override
	public void setCharacterStyleFilter(CharacterStyleFilter filter)
		{
		super.setCharacterStyleFilter(filter);
		if (fDocumentAdapter != null)
			fDocumentAdapter.setCharacterStyleFilter(fCharacterStyleFilter);
		}

	@Override
	public void setParagraphStyleFilter(ParagraphStyleFilter filter)
		{
		super.setParagraphStyleFilter(filter);
		if (fDocumentAdapter != null)
			fDocumentAdapter.setParagraphStyleFilter(fParagraphStyleFilter);
		}

	@Override
	public void setPageBreakInfoProvider(PageBreakInfoProvider provider)
		{
		super.setPageBreakInfoProvider(provider);
		if (fDocumentAdapter != null)
			fDocumentAdapter.setPageBreakInfoProvider(fPageBreakInfoProvider);
		}

	@Override
	protected void initPlumbing()
		{
		// Plumbing needs both ends; uninitPlumbing uses the same guard, so it only undoes a setup
		// that actually ran.
		if (fDocument == null || fPagedText == null)
			return;
		
		// Each shortcut combines MOD1, the platform's primary modifier, with a letter. The same
		// int serves as both key and action code, so the invocation filter can compare against it.
		final int boldAction = SWT.MOD1 | 'b';
		final int italicAction = SWT.MOD1 | 'i';
		final int underlineAction = SWT.MOD1 | 'u';
		final int allCapsAction = SWT.MOD1 | 'k';
		
		// The adapter is attached before the filters are set, and it must exist before
		// connectPageModel, which returns early while it is null.
		fDocumentAdapter = new PagedTextDocumentAdapter(fDefaultCharacterStyle, createDocumentEditor());
		fDocumentAdapter.attach(fDocument);
		fDocumentAdapter.setCharacterStyleFilter(fCharacterStyleFilter);
		fDocumentAdapter.setParagraphStyleFilter(fParagraphStyleFilter);
		fDocumentAdapter.setPageBreakInfoProvider(fPageBreakInfoProvider);
		
		// Stores this editor on the widget under the TextEditor simple name, so code holding only
		// the widget can find the editor; uninitPlumbing clears it.
		fPagedText.setData(TextEditor.class.getSimpleName(), this);
		
		connectPageModel();
		// The page layout is given to the widget before the adapter becomes its content.
		fPagedText.setContent(fDocumentAdapter);
		
		fSelectionListener = new SelectionAdapter()
			{
			@Override
			public void widgetSelected(SelectionEvent pE)
				{
				selectionChanged(computeSelection());
				}
			};
		fPagedText.addSelectionListener(fSelectionListener);
		
		fCaretListener = new CaretListener()
			{
			@Override
			public void caretMoved(CaretEvent pE)
				{
				// computeSelection yields null when the caret sits at neither end of the range. If
				// a non-empty range exists it is left alone; otherwise an empty selection at the
				// caret is built. Only empty selections are reported from caret moves, and ranges
				// arrive through the selection listener.
				TextSelection selection = computeSelection();
				if (selection == null)
					{
					// if there is a selection, don't affect the selected range
					// by showing a pseudo-selection based on the caret location
					if (fPagedText.getSelectionRange().y != 0)
						return;
					
					// caret == selection start
					int offset = fPagedText.getCaretOffset();
					selection = new TextSelection(offset, offset);
					}
				
				// but, we do allow moving the caret to change the to-be-inserted formatting
				if (selection.isEmpty()) selectionChanged(selection);
				}
			};
		fPagedText.addCaretListener(fCaretListener);
		
		// Binding each shortcut to an action code equal to itself makes the widget pass that code
		// to the invocation filter below.
		fPagedText.setKeyBinding(boldAction, boldAction);
		fPagedText.setKeyBinding(italicAction, italicAction);
		fPagedText.setKeyBinding(underlineAction, underlineAction);
		fPagedText.setKeyBinding(allCapsAction, allCapsAction);
		
		// formatting shortcuts run the editor's actions instead of the widget's
		fActionInvocationFilter = new PagedTextActionInvocationFilter()
			{
			// Returning false stops the widget's own handling and true lets it proceed. A
			// check-box action is toggled before run, so run sees the new state: with bold
			// unchecked, MOD1+B sets it checked and then runs it.
			@Override
			public boolean filterActionInvocation(PagedText pPagedText, int pKeyCode)
				{
				IAction action = null;
				
				if (pKeyCode == boldAction)
					action = getAction(ActionID.BOLD);
				if (pKeyCode == italicAction)
					action = getAction(ActionID.ITALIC);
				if (pKeyCode == underlineAction)
					action = getAction(ActionID.TOGGLE_UNDERLINE);
				if (pKeyCode == allCapsAction)
					action = getAction(ActionID.CAPS_STYLE_ALL);
				
				if (action != null && action.isEnabled())
					{
					if (action.getStyle() == IAction.AS_CHECK_BOX)
						action.setChecked(!action.isChecked());
					
					action.run();
					
					return false;
					}
				
				// Cut, copy and paste are refused to the widget even when no editor action
				// matched; every other code passes through.
				switch (pKeyCode)
					{
					// blocked widget actions
					case ST.CUT:
					case ST.PASTE:
					case ST.COPY:
						return false;
					
					default:
						return true;
					}
				}
			};
		fPagedText.addActionInvocationFilter(fActionInvocationFilter);
		
		fPaintObjectListener = new PaintObjectListener()
			{
			@Override
			public void paintObject(PaintObjectEvent pE)
				{
				// TODO: implement
				}
			
			@Override
			public Rectangle getObjectRenderingBounds(PaintObjectEvent pE)
				{
				// TODO: implement
				return null;
				}
			};
		fPagedText.addPaintObjectListener(fPaintObjectListener);
		
		fDocumentStyleListener = new DocumentStyleListener()
			{
			@Override
			public void documentParagraphStyleEventHappened(DocumentParagraphStyleEvent pE)
				{
				// Mirrors the adapter's style tracker into fParagraphStyles; the character branch
				// below does the same for fCharacterStyles.
				switch (pE.getEventType())
					{
					case STYLE_ADDED:
						fParagraphStyles.add(pE.getStyle());
						break;
					
					case STYLE_REMOVED:
						fParagraphStyles.remove(pE.getStyle());
						break;
					
					case STYLE_CHANGED:
						fParagraphStyles.update(pE.getStyle());
						break;
					}
				}
			
			@Override
			public void documentCharacterStyleEventHappened(DocumentCharacterStyleEvent pE)
				{
				switch (pE.getEventType())
					{
					case STYLE_ADDED:
						fCharacterStyles.add(pE.getStyle());
						break;
					
					case STYLE_REMOVED:
						fCharacterStyles.remove(pE.getStyle());
						break;
					
					case STYLE_CHANGED:
						fCharacterStyles.update(pE.getStyle());
						break;
					}
				}
			};
		
		// The listener keeps the collections current, and the addAll calls seed them with the
		// styles the document already uses.
		DocumentStyleTracker styleTracker = fDocumentAdapter.getStyleTracker();
		styleTracker.addDocumentStyleListener(fDocumentStyleListener);
		fParagraphStyles.addAll(styleTracker.getUsedParagraphStyles());
		fCharacterStyles.addAll(styleTracker.getUsedCharacterStyles());
		
		// Base setup runs only after the adapter and all listeners are in place, using the
		// widget's display.
		super.initPlumbing(fPagedText.getDisplay());
		
		// re-apply the stored selection to the widget
		TextSelection selection = getSelection();
		setSelectionRange(selection.getStart(), selection.getEnd() - selection.getStart());
		showSelection();
		}
	
	@Override
	protected void uninitPlumbing()
		{
		if (fDocument == null || fPagedText == null)
			return;
		
		// Content is detached first, so the widget stops reading the adapter before the adapter is
		// torn down.
		if (!fPagedText.isDisposed())
			fPagedText.setContent(null);
		
		// Nulling the filters and provider drops the adapter's references to them before detach.
		fDocumentAdapter.setCharacterStyleFilter(null);
		fDocumentAdapter.setParagraphStyleFilter(null);
		fDocumentAdapter.setPageBreakInfoProvider(null);
		
		if (!fPagedText.isDisposed())
			{
			if (fSelectionListener != null)
				fPagedText.removeSelectionListener(fSelectionListener);
			
			if (fCaretListener != null)
				fPagedText.removeCaretListener(fCaretListener);
			
			if (fPaintObjectListener != null)
				fPagedText.removePaintObjectListener(fPaintObjectListener);
			
			fPagedText.setData(TextEditor.class.getSimpleName(), null);
			}
		
		if (!fPagedText.isDisposed())
			fPagedText.removeActionInvocationFilter(fActionInvocationFilter);
		
		// The style listener lives on the adapter's tracker, so it is removed whether or not the
		// widget is disposed.
		fDocumentAdapter.getStyleTracker().removeDocumentStyleListener(fDocumentStyleListener);
		
		fSelectionListener = null;
		fCaretListener = null;
		fActionInvocationFilter = null;
		fPaintObjectListener = null;
		fDocumentStyleListener = null;
		
		// The collections were seeded in initPlumbing and are emptied here, so a later
		// initPlumbing does not add the same styles again.
		fParagraphStyles.clear();
		fCharacterStyles.clear();
		
		// Must run while fDocumentAdapter is still set, because disconnectPageModel returns early
		// when it is null.
		disconnectPageModel();
		fDocumentAdapter.detach();
		fDocumentAdapter = null;
		
		super.uninitPlumbing();
		}

	@Override
	protected boolean isInitialized()
		{
		return fPagedText != null && fDocumentAdapter != null;
		}

	@Override
	protected void connectPageModel()
		{
		if (fDocumentAdapter == null)
			return;
		
		// The adapter takes the page model and returns the layout the widget paginates with.
		fPagedText.setPageLayout(fDocumentAdapter.setPageModel(fPageModel));
		}

	@Override
	protected void disconnectPageModel()
		{
		if (fDocumentAdapter == null)
			return;
		
		// Only the widget's layout is cleared; the adapter is detached separately in
		// uninitPlumbing.
		if (!fPagedText.isDisposed())
			fPagedText.setPageLayout(null);
		}
	
	@Override
	protected void setSelectionStyle(CharacterStyle style)
		{
		if (fDocumentAdapter != null)
			fDocumentAdapter.setCharacterStyle(style);
		}
	
	@Override
	protected void setSelectionRange(int offset, int length)
		{
		if (fPagedText != null && !fPagedText.isDisposed())
			fPagedText.setSelectionRange(offset, length);
		}
	
	@Override
	protected void showSelection()
		{
		if (fPagedText != null && !fPagedText.isDisposed())
			fPagedText.showSelection();
		}
	
	/**
	 * The widget range is (offset, length), and the caret marks the moving end while the other end
	 * is the anchor. Range (5,3) with caret 8 gives (5,8); with caret 5 it gives (8,5); with caret
	 * 6 it gives null. An empty range (7,0) with caret 7 gives (7,7).
	 */
	protected TextSelection computeSelection()
		{
		Point range = fPagedText.getSelectionRange();
		int min = range.x;
		int max = range.x + range.y;
		int offset = fPagedText.getCaretOffset();
		
		if (offset != min && offset != max)
			return null;
		
		int anchor = (offset == min ? max : min);
		
		return new TextSelection(anchor, offset);
		}
	}
