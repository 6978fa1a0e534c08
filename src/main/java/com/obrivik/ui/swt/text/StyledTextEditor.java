/*
 * Connects a Document to an SWT StyledText widget. initPlumbing builds a StyledTextDocumentAdapter
 * over the document, installs it as the widget's content and line-style source, and hooks up
 * selection, caret, key-binding, paint-object and style-tracker listeners; uninitPlumbing removes
 * them again and detaches the adapter. setControl swaps widgets by tearing this wiring down and
 * building it again, and neither method does anything until both a document and a widget are set.
 * Caret and selection events become TextSelection objects (anchor, caret) passed to
 * selectionChanged, while the style tracker keeps fParagraphStyles and fCharacterStyles in step
 * with the styles the document uses. Static helpers derive default styles from a control's font
 * and colors.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentCharacterStyleEvent;
import com.obrivik.text.document.DocumentParagraphStyleEvent;
import com.obrivik.text.document.DocumentStyleListener;
import com.obrivik.text.document.DocumentStyleTracker;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.textengine.Font;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.PaintObjectEvent;
import org.eclipse.swt.custom.PaintObjectListener;
import org.eclipse.swt.custom.ST;
import org.eclipse.swt.custom.StyleRange;
import com.obrivik.ui.swt.custom.StyledText;
import com.obrivik.ui.swt.custom.StyledTextActionInvocationFilter;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class StyledTextEditor extends TextEditor
{
	/** wrapped <code>StyledText</code> of this <code>TextEditor</code> */
	private StyledText fStyledText;
	/** provides a view of the <type>Document</type> as a <code>StyledContent</code> */
	private StyledTextDocumentAdapter fDocumentAdapter;
	/** style usage tracker */
	private DocumentStyleListener fDocumentStyleListener;

	// Memento
	private SelectionListener fSelectionListener;	
	/**
	 * These listener instances are kept so that uninitPlumbing can remove exactly the objects
	 * initPlumbing registered; each is set to null once removed.
	 */
	private CaretListener fCaretListener;
	private StyledTextActionInvocationFilter fActionInvocationFilter;
	private PaintObjectListener fPaintObjectListener;

	/**
	 * Creates an editor without document and control.
	 * @param i18n
	 * @param defaultParagraphStyle
	 * @param defaultCharacterStyle
	 */
	public StyledTextEditor(I18n i18n, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle)
	{
		// No widget or document is attached yet, so isInitialized stays false until both
		// setDocument and setControl have supplied one.
		super(i18n, defaultParagraphStyle, defaultCharacterStyle);
	}
	
	public StyledTextEditor(I18n i18n, Composite parent, Document document, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle)
	{
		this(i18n, defaultParagraphStyle, defaultCharacterStyle);
		
		// The document is set first, because initPlumbing returns early while fStyledText is null;
		// the setControl call on the next line then wires everything with the document already
		// present.
		setDocument(document);
		setControl(new StyledText(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL));
		// Set the default layout to word-wrap.
		fStyledText.setWordWrap(true);		
	}
	
	public static CharacterStyle createCharacterStyleFromControl(Control control)
	{
		// Only the first FontData entry of the control's font is read.
		FontData fd = control.getFont().getFontData()[0];
		// SWT style bits are translated into the text engine's Font bits, so for example a bold
		// italic control font yields Font.ITALIC | Font.BOLD.
		int style = 0;
		// italic
		if ((fd.getStyle() & SWT.ITALIC) != 0)
			style |= Font.ITALIC;
		
		// bold
		if ((fd.getStyle() & SWT.BOLD) != 0)
			style |= Font.BOLD;
		
		Font font = new Font(fd.getName(), style, fd.getHeight());
		
		CharacterStyleData data = new CharacterStyleData(font);
		
		Color bc = control.getBackground();
		// The setters' return values are kept, so data is reassigned after each color is copied
		// over as plain red, green and blue components.
		data = data.setBackgroundColor(new com.obrivik.textengine.Color(bc.getRed(), bc.getGreen(), bc.getBlue()));

		Color fc = control.getForeground();
		data = data.setForegroundColor(new com.obrivik.textengine.Color(fc.getRed(), fc.getGreen(), fc.getBlue()));
			
		return new CharacterStyle(data);
	}
	
	public static ParagraphStyle createParagraphStyleFromControl(Control control)
	{
		// The control is not read here; the paragraph style is built from default
		// ParagraphStyleData.
		ParagraphStyleData data = new ParagraphStyleData();
		
		return new ParagraphStyle(data);
	}
	
	public StyledTextEditor(I18n i18n, StyledText styledText)
	{
		this(i18n, createParagraphStyleFromControl(styledText), createCharacterStyleFromControl(styledText));
		// this(...) has already stored the styles derived from the widget, so the new empty
		// document is created with the widget's own font and colors as its defaults.
		setDocument(fDocumentFactory.createDocument(fDefaultParagraphStyle, fDefaultCharacterStyle));
		setControl(styledText);
		// Set the default layout to word-wrap.
		fStyledText.setWordWrap(true);		
	}

	@Override
	public void dispose()
	{
		super.dispose();

		if (fStyledText != null)
			fStyledText.dispose();
	}

	@Override
	public StyledText getControl()
	{
		return fStyledText;
	}

	public void setControl(StyledText styledText)
	{
		// Passing the widget that is already attached returns early, so its listeners are not torn
		// down and registered again.
		if (styledText == fStyledText)
			return;

		// This must run before the field is replaced, because uninitPlumbing removes its listeners
		// from the widget still held in fStyledText.
		uninitPlumbing();
		
		fStyledText = styledText;

		initPlumbing();
	}
	
	@Override
	public void setCharacterStyleFilter(CharacterStyleFilter characterStyleFilter)
	{
		super.setCharacterStyleFilter(characterStyleFilter);
		// The adapter exists only between initPlumbing and uninitPlumbing; while it is absent, the
		// filter is simply stored by the superclass, and initPlumbing applies it when the adapter
		// is created.
		if (fDocumentAdapter != null)
			fDocumentAdapter.setCharacterStyleFilter(fCharacterStyleFilter);
	}

	@Override
	public void setParagraphStyleFilter(ParagraphStyleFilter paragraphStyleFilter)
	{
		super.setParagraphStyleFilter(paragraphStyleFilter);
		if (fDocumentAdapter != null)
			fDocumentAdapter.setParagraphStyleFilter(fParagraphStyleFilter);
	}
	
	@Override
	protected void initPlumbing()
	{
		// If either the document or the widget is missing, nothing is wired; a later setDocument
		// or setControl can complete the setup.
		if (fDocument == null || fStyledText == null)
			return;

		// Attach the document
		fDocumentAdapter = new StyledTextDocumentAdapter(fDefaultCharacterStyle, createDocumentEditor());
		fDocumentAdapter.attach(fDocument, fStyledText.getDisplay());
		fDocumentAdapter.setCharacterStyleFilter(fCharacterStyleFilter);
		fDocumentAdapter.setParagraphStyleFilter(fParagraphStyleFilter);

		// Empty the StyledText's content
		fStyledText.setText("");

		// Hook up the document adapter
		fStyledText.addLineStyleListener(fDocumentAdapter);
		// The editor is stored on the widget under the key "TextEditor", so code that holds only
		// the widget can find it; uninitPlumbing clears this entry.
		fStyledText.setData(TextEditor.class.getSimpleName(), this);

		// Connect the page model to the SWT control
		connectPageModel();
		
		// Redirect the document as the styled text's content, so it may handle text modifications 
		fStyledText.setContent(fDocumentAdapter);

		// Hook up the selection listener
		fSelectionListener = new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e)
			{
				selectionChanged(computeSelection());
			}
		};
		fStyledText.addSelectionListener(fSelectionListener);

		// Hook up the caret listener
		fCaretListener = new CaretListener() {
			public void caretMoved(CaretEvent event)
			{
				// computeSelection returns null when the caret is not at either end of the
				// widget's selection range.
				TextSelection selection = computeSelection();

				if (selection == null)
				{
					// Only report a collapsed selection if there's no other selection
					if (fStyledText.getSelectionRange().y != 0)
						return;

					// Report the caret position as a collapsed selection
					int caretOffset = fStyledText.getCaretOffset();
					selection = new TextSelection(caretOffset, caretOffset);
				}

				// Only selections whose isEmpty is true are forwarded from here; non-empty ranges
				// reach selectionChanged through the selection listener.
				if (selection.isEmpty())
					selectionChanged(selection);
			}
		};
		fStyledText.addCaretListener(fCaretListener);
		
		// Register key bindings for actions - views swallow them otherwise
		final int boldAction = SWT.MOD1 | 'b';
		final int italicAction = SWT.MOD1 | 'i';
		final int underlineAction = SWT.MOD1 | 'u';
		fStyledText.setKeyBinding(boldAction, boldAction);
		fStyledText.setKeyBinding(italicAction, italicAction);				
		fStyledText.setKeyBinding(underlineAction, underlineAction);				
		
		// Action Invocation Filter to redirect back to IAction
		fActionInvocationFilter = new StyledTextActionInvocationFilter() {
			public boolean filterActionInvocation(StyledText styledText, int action)
			{
				IAction a;
				a = null;
				
				// The three values differ, so at most one of these checks assigns an action.
				if (action == boldAction)
				{
					a = getAction(ActionID.BOLD);
				}
				
				if (action == italicAction)
				{
					a = getAction(ActionID.ITALIC);
				}
				if (action == underlineAction)
				{
					a = getAction(ActionID.TOGGLE_UNDERLINE);
				}

				if (a != null)
				{
					if (a.isEnabled())
					{
						// A checkbox action's state is flipped before run(), so the action sees
						// the new toggled state when it executes.
						if (a.getStyle() == IAction.AS_CHECK_BOX)
							a.setChecked(!a.isChecked());

						a.run();
						
						return false;
					}
				}
				else switch (action)
				{
				// With no matching style action, cut, paste and copy also return false; every
				// other action, and a style action that is disabled, leads to true.
				case ST.CUT:
				case ST.PASTE:
				case ST.COPY:
					return false;
				}
				
				return true;
			}
		};
		fStyledText.addActionInvocationFilter(fActionInvocationFilter);
		
		// Paint object listener to render the embedded images
		fPaintObjectListener = new PaintObjectListener() {
			public void paintObject(PaintObjectEvent event)
			{
				StyleRange style = event.style;

				// Only ranges whose data is an SWT Image are painted; other data is ignored.
				if (style.data instanceof Image)
				{
					Image img = (Image) style.data;
					
					if (img.isDisposed())
						return;

					int x = event.x;
					int y = event.y;

				    Rectangle bounds = img.getBounds();
				    // The whole image is scaled into the box given by the style metrics; for
				    // example, a 100x40 image with a metrics width of 50, ascent 15 and descent 5
				    // is drawn at 50x20.
				    int width = style.metrics.width;
				    int height = style.metrics.ascent + style.metrics.descent;

					event.gc.drawImage(img, 0, 0, bounds.width, bounds.height, x, y, width, height);
				}
			}
		};
		fStyledText.addPaintObjectListener(fPaintObjectListener);
		
		// DocumentStyleListener to keep the lists of used styles up to date
		fDocumentStyleListener = new DocumentStyleListener() {			
			public void documentParagraphStyleEventHappened(DocumentParagraphStyleEvent event)
			{
				switch (event.getEventType())
				{
				case STYLE_ADDED:
					fParagraphStyles.add(event.getStyle());
					break;
				case STYLE_REMOVED:
					fParagraphStyles.remove(event.getStyle());
					break;
				case STYLE_CHANGED:
					fParagraphStyles.update(event.getStyle());
					break;
				}

			}
			public void documentCharacterStyleEventHappened(DocumentCharacterStyleEvent event)
			{
				switch (event.getEventType())
				{
				case STYLE_ADDED:
					fCharacterStyles.add(event.getStyle());
					break;
				case STYLE_REMOVED:
					fCharacterStyles.remove(event.getStyle());
					break;
				case STYLE_CHANGED:
					fCharacterStyles.update(event.getStyle());
					break;
				}
			}
		};
		
		// Register the style listener with the document's style tracker
		DocumentStyleTracker styleTracker = fDocumentAdapter.getStyleTracker();
		// The listener is registered before the lists are prepopulated, so every style the tracker
		// reports is either in the initial snapshot or arrives as an event.
		styleTracker.addDocumentStyleListener(fDocumentStyleListener);

		// Prepopulate the style lists
		fParagraphStyles.addAll(styleTracker.getUsedParagraphStyles());
		fCharacterStyles.addAll(styleTracker.getUsedCharacterStyles());

		// Call super after actually attaching the document
		super.initPlumbing(fStyledText.getDisplay());

		// Report the initial caret position
		int caretOffset = fStyledText.getCaretOffset();
		// The initial caret position is reported as a collapsed selection, so selection-dependent
		// state is set up without waiting for user input.
		selectionChanged(new TextSelection(caretOffset, caretOffset));
	}

	@Override
	protected void uninitPlumbing()
	{
		if (fDocument == null || fStyledText == null)
			return;

		// Once the widget is disposed, all calls on it are skipped, but the adapter, the tracker
		// listener and the style lists are still released below.
		if (!fStyledText.isDisposed())
		{
			fStyledText.setContent(null);
			fStyledText.removeLineStyleListener(fDocumentAdapter);
		}
		
		// Unhook the selection listener
		if (!fStyledText.isDisposed())
		{			
			fStyledText.removeSelectionListener(fSelectionListener);
			fStyledText.removeCaretListener(fCaretListener);
			fStyledText.removePaintObjectListener(fPaintObjectListener);

			fStyledText.setData(TextEditor.class.getSimpleName(), null);
		}

		fDocumentAdapter.setCharacterStyleFilter(null);
		fDocumentAdapter.setParagraphStyleFilter(null);
		
		if (!fStyledText.isDisposed())
			fStyledText.removeActionInvocationFilter(fActionInvocationFilter);
		
		fDocumentAdapter.getStyleTracker().removeDocumentStyleListener(fDocumentStyleListener);
		
		fSelectionListener = null;
		fCaretListener = null;
		fActionInvocationFilter = null;
		fPaintObjectListener = null;
		fDocumentStyleListener = null;
		
		// The lists are cleared because initPlumbing fills them again from the style tracker of
		// whichever document is attached next.
		fParagraphStyles.clear();
		fCharacterStyles.clear();
		
		// Disconnect the page model
		disconnectPageModel();

		// Detach the document from the adapter
		fDocumentAdapter.detach();
		// Clearing the adapter makes isInitialized false and turns the filter and style setters
		// into no-ops until the next initPlumbing.
		fDocumentAdapter = null;
		
		super.uninitPlumbing();
	}

	@Override
	protected boolean isInitialized()
	{
		return fStyledText != null && fDocumentAdapter != null;
	}

	@Override
	protected void connectPageModel()
	{
		if (fDocumentAdapter == null)
			return;
		
		// setPageModel on the adapter returns the page layout that the widget then uses.
		fStyledText.setPageLayout(
			fDocumentAdapter.setPageModel(fPageModel));
	}
	
	@Override
	protected void disconnectPageModel()
	{
		// The layout is reset only on a live widget, because a disposed StyledText cannot be
		// called.
		if (fDocumentAdapter == null)
			return;
		
		// Disconnect page model only if fStyledText is still alive
		if (!fStyledText.isDisposed())
			fStyledText.setPageLayout(null);		
	}

	@Override
	protected void setSelectionStyle(CharacterStyle characterStyle)
	{
		// Style changes are ignored while no document is attached.
		if (fDocumentAdapter != null)
			fDocumentAdapter.setCharacterStyle(characterStyle);
	}

	@Override
	protected void setSelectionRange(int start, int length)
	{
		if (fStyledText != null && !fStyledText.isDisposed())
			fStyledText.setSelectionRange(start, length);
	}

	@Override
	protected void showSelection()
	{
		if (fStyledText != null && !fStyledText.isDisposed())
			fStyledText.showSelection();
	}

	protected TextSelection computeSelection()
	{
		// The returned Point holds the selection start in x and its length in y.
		Point sel = fStyledText.getSelectionRange();
		int sx = sel.x;
		int ex = sel.x + sel.y;

		int cx = fStyledText.getCaretOffset();

		// The caret must be at one end of the selection
		if (cx != sx && cx != ex)
			return null;
		
		// The anchor is the end opposite the caret. For a range at 5 with length 3 (sx=5, ex=8), a
		// caret at 8 gives TextSelection(5, 8), a caret at 5 gives (8, 5), and a caret at 6 gives
		// null.
		int ax = cx == sx ? ex : sx;
		
		return new TextSelection(ax, cx);
	}
}
