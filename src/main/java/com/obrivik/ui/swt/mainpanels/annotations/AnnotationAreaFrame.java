/*
 * Presents an SWT styled-text area for editing the annotation text document of one script element.
 * While that document is empty or equals a template document taken from the script document, the
 * editor shows the template instead. The first keyboard edit or styled text action on the template
 * copies the template into the annotations and switches the editor onto them, through
 * ChangesListener. DocumentListener wraps each change to the annotations in a compound edit of the
 * script document and switches back to the template asynchronously once the annotations end up
 * empty. createWidget builds and wires the widget, setElement swaps the annotations document, and
 * arrow keys pressed at the edge of the text move focus to neighbouring StyledText widgets found
 * by walking the widget tree.
 */
package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ElementWithReferences;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.DefaultTextSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.mainpanels.util.AbstractAutoGrowingStyledText;
import com.obrivik.ui.swt.text.AbstractCharacterStyleFilter;
import com.obrivik.ui.swt.text.CharacterStyleFilter;
import com.obrivik.ui.swt.text.ScriptDocumentTextEditor;
import com.obrivik.ui.swt.text.StyledTextEditor;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextVerifyEvent;
import com.obrivik.ui.swt.text.TextVerifyListener;
import com.obrivik.ui.swt.text.stylefilters.ChainedCharacterStyleFilter;
import com.obrivik.ui.swt.text.stylefilters.SearchStringSubFilter;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import com.obrivik.ui.swt.custom.CaretNotMovedEvent;
import com.obrivik.ui.swt.custom.CaretNotMovedListener;
import com.obrivik.ui.swt.custom.StyledText;
import org.eclipse.swt.custom.VerifyKeyListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

/**
 * This class presents a text area for editing annotations.
 *
 */
public class AnnotationAreaFrame extends AnnotationArea {

	/* invariant */	 	private StyledText fWidget;
	/* varies */ 		private Document fAnnotations;
	/* invariant */		private final DocumentListener				fDocumentListener;
	/* invariant */		private final ChangesListener				fChangesListener;
	/* invariant */ 	private final Document 						fAnnotationsTemplate;
	/* invariant */		private final StyledTextEditor				fTextEditor;
	/* invariant */		private final SearchStringSubFilter			fSearchTermsFilter;

	/**
	 * Incremented once per GrowingAnnotationArea construction; the value only appears in that
	 * widget's toString.
	 */
	private static int sStyledTextInstanceIndex = 0;
	
	/**
	 * Character style filter that paints white backgrounds in the annotations color.
	 */
	private static final ChainedCharacterStyleFilter.SubFilter	sAnnotationsColorFilter;
	
	static {
		sAnnotationsColorFilter = new ChainedCharacterStyleFilter.SubFilter() {
			// Built once from the panel's RGB value and shared by every paragraph the filter
			// handles.
			private final Color sAnnotationsColor 	= 
				new Color(AnnotationsPanel.sAnnotationsColorRGB.red, 
							AnnotationsPanel.sAnnotationsColorRGB.green, 
							AnnotationsPanel.sAnnotationsColorRGB.blue);
			@Override
			public void filterCharacterStyles(Paragraph p, String text,
					MutableCharacterStyleRunList characterStyles,
					HashMap<CharacterStyleData, CharacterStyle> styleMap) {
				// Stays false when no run has a white background, so the run list is then left
				// untouched.
				boolean hasRunsWithChanges = false;
				// Rebuilt into a separate list rather than edited in place, because
				// characterStyles is being iterated.
				MutableCharacterStyleRunList result = 
						new MutableCharacterStyleRunList();
				for (CharacterStyleRun run : characterStyles) {
					CharacterStyle style = run.getStyle();
					if (Color.WHITE.equals(style.getBackgroundColor())) {
						// Builds a new style from the run's style so the original style object is
						// not modified.
						style = new CharacterStyle(style);
						style.setBackgroundColor(sAnnotationsColor);
						hasRunsWithChanges = true;
					}
					// Each run keeps its length, so the result covers the same text. Example:
					// white 3 + red 5 becomes annotations-colour 3 + red 5, then replace(0, 8,
					// result).
					result.append(style, run.getLength());
				}
				if (hasRunsWithChanges) {
					characterStyles.replace(0, characterStyles.getLength(), result);
				}
			}
		};
	}
	
	/**
	 * Listening on changes in the document(s).
	 */
	private final class DocumentListener implements com.obrivik.text.document.DocumentListener {
		
		/**
		 * True from the first textChanging outside undo/redo until the change is closed in
		 * textChanged or by the queued template switch. fDocumentSwitchPending is true while that
		 * switch is queued.
		 */
		private boolean fCompoundEditStarted 		= false;
		private boolean fDocumentSwitchPending 		= false;
		
		@Override
		public void textChanging(TextChangeEvent ev) {
			// Undo and redo replays are not wrapped, so they do not open a new compound edit.
			if (getContentManager().getDocument().getEditManager().isPerformingUndoOrRedo()) {
				return;
			}
			// Only the first of nested changes opens the compound edit; later textChanging calls
			// before its end are ignored.
			if (!fCompoundEditStarted) {
				fCompoundEditStarted = true;
				getContentManager().getDocument().startCompoundEdit();
			}
		}
		
		@Override
		public void textChanged(TextChangeEvent ev) {
			if(fCompoundEditStarted) {
				// On a switch the compound edit is left open; the queued runnable clears the
				// annotations and closes it, so that clearing joins the same undo step.
				if (switchToTemplate()) {
					return;
				}
				getContentManager().getDocument().endCompoundEdit();
				fCompoundEditStarted = false;
				
			} else if (fDocumentSwitchPending) {
				
			} else if (getContentManager().getPanel() == null) {
				
			} else {
				// Changes that opened no compound edit here, such as undo or redo, only
				// re-evaluate which document to show. This runs later on the UI thread and keeps
				// the selection.
				getContentManager().getPanel().getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						// Captured before switching, because changing the editor's document may
						// move the selection.
						Point selection = null;
						if (fWidget != null && !fWidget.isDisposed()) {
							selection = fWidget.getSelection();
						}

						adoptAnnotationsOrTemplate();

						// The old selection may not fit the new document's text; a failure is only
						// logged at debug level.
						try {
							if (fWidget != null && !fWidget.isDisposed()) {
								fWidget.setSelection(selection);
							}
						} catch (Exception e) {
							Logger.getLogger(getClass()).debug("Restoring selection failed", e);
						}
					}
				});
			}
		}
		
		/**
		 * When the last of several changes is committed, we check whether 
		 * to set the template as a new target for editing.
		 * 
		 * @return Whether there is really a switch to the template.
		 */
		private boolean switchToTemplate() {
			// Returns false while the annotations hold their own text or there is no panel, so the
			// caller closes the compound edit at once.
			if (!shouldShowTemplate() || getContentManager().getPanel() == null) {
				return false;
			}
			
			// check if we should switch, 
			// but wait until the last change commits 
			getContentManager().getPanel().getDisplay().asyncExec(new Runnable() {
				@Override
				public void run() {
					fDocumentSwitchPending = false;
					// State is checked again because it may have changed before this runs. If the
					// compound edit was already closed, nothing more is done.
					if (!shouldShowTemplate() || !fCompoundEditStarted) {
						return;
					}

					Point selection = null;
					if (fWidget != null && !fWidget.isDisposed()) {
						selection = fWidget.getSelection();
					}
					
					// clear the annotations and close the compound edit
					fAnnotations.remove(0, fAnnotations.getTextLength());
					getContentManager().getDocument().endCompoundEdit();
					fCompoundEditStarted = false;
					
					// and actually switch the document
					adoptAnnotationsOrTemplate();
					try {
						if (fWidget != null && !fWidget.isDisposed()) {
							fWidget.setSelection(selection);
						}
					} catch (Exception e) {
						Logger.getLogger(getClass()).debug("Restoring selection failed", e);
					}
				}
			});
			// Set after queuing; until the runnable clears it, textChanged calls outside a
			// compound edit are ignored.
			fDocumentSwitchPending = true;

			return true;
		}
	};
	
	/**
	 * Intercepts user edits so that typing into the template first moves the editor onto the real
	 * annotations.
	 */
	private class ChangesListener implements VerifyKeyListener, VerifyListener, TextVerifyListener {
		
		/**
		 * Set by verifyKey so that only the verifyText following a keystroke tries to detach;
		 * other text changes pass unchecked.
		 */
		private boolean fIsKeyEvent = false;
		
		/**
		 * A key event is about to happen.
		 */
		@Override
		public void verifyKey(VerifyEvent event) {
			fIsKeyEvent = true;
		}

		/**
		 * A change event is about to happen.
		 */
		@Override
		public void verifyText(VerifyEvent event) {
			try {
				if (fIsKeyEvent) {
					// doit becomes false, which cancels the keystroke, when there is no
					// annotations document to switch to.
					event.doit = detachFromTemplateIfNecessary();
				}
			} finally {
				// Reset in finally so one keystroke affects exactly one verifyText.
				fIsKeyEvent = false;
			}
		}
		
		/**
		 * Same for styled text actions.
		 * 
		 * @param event
		 */
		@Override
		public void verifyStyledTextAction(TextVerifyEvent event) {
			if (!detachFromTemplateIfNecessary()) {
				event.cancel();
			}
		}
		
		/**
		 * @return whether the StyledText is now detached from the template and on the 
		 * 	new document.
		 */
		private boolean detachFromTemplateIfNecessary() {
			// The editor is already on something other than the template, so the edit may proceed.
			if (fTextEditor.getDocument() != fAnnotationsTemplate) {
				return true;
			}
			if (fAnnotations == null) {
				return false;
			}
			// The template text is copied first so the user keeps editing from the text they saw.
			fAnnotations.setText(fAnnotationsTemplate);
			setDocument(fAnnotations);
			return true;
		}
		
		private void setDocument(Document doc) {
			StyledText widget = fTextEditor.getControl();
			// Suppress redraw while switching the document, keeping the selection.
			try {
				widget.setRedraw(false);

				// The selection is read before and reapplied after the switch so the caret stays
				// where the user typed.
				Point selection = widget.getSelection();
				fTextEditor.setDocument(doc);
				widget.setSelection(selection);
			} catch (Exception e) {
				;
			} finally {
				widget.setRedraw(true);
			}
		}
	}

	public AnnotationAreaFrame(I18n i18n, ContentManager contentManager) {
		super(contentManager);
		// The template comes from the script document rather than from an element, so it exists
		// before any element is set.
		fAnnotationsTemplate = getAnnotations(
				contentManager.getDocument(), 
				289);
		TextSettings defaultTextSettings = contentManager.getDocument().getDefaultTextSettings();
		fTextEditor = new StyledTextEditor(
				i18n,
				defaultTextSettings.getDefaultParagraphStyle(),
				defaultTextSettings.getDefaultCharacterStyle());
		fChangesListener = new ChangesListener();
		// Registered on the editor so styled text actions reach verifyStyledTextAction.
		fTextEditor.addVerifyListener(fChangesListener);
		fSearchTermsFilter = new SearchStringSubFilter();
		// Needs contentManager.getPanel() to be non-null at construction.
		fSearchTermsFilter.setSearchString(contentManager.getPanel().getSearchTerms());
		// Created here but attached to a document only in setElement.
		fDocumentListener = new DocumentListener();
	}

	public AnnotationAreaFrame(ContentManager contentManager, ScriptElement element) {
		this(element.getI18n(), contentManager);
		// Called after the delegated constructor so the document listener already exists.
		setElement(element);
	}
	
	@Override
	public boolean isValid() {
		return fWidget != null && !fWidget.isDisposed();
	}
	
	@Override
	public boolean setKeyboardFocus() {
		if (isValid()) {
			// Returns false when focus is already here, so true means focus actually moved.
			if (fWidget.isFocusControl()) {
				return false;
			}
			return fWidget.setFocus();
		}
		return false;
	}

	@Override
	public void createWidget(Composite parent, int childIndex, WidgetKind kind) {
		try {
			// Calling this again replaces the old widget; that widget's dispose listener detaches
			// it from the editor.
			if (fWidget != null) {
				fWidget.dispose();
				fWidget = null;
			}
			// Layout is deferred while the widget is created and positioned. The finally block
			// turns layout back on even when creation fails.
			parent.setLayoutDeferred(true);	
			StyledText widget;
			int style = 0;
			switch (kind) {
			// Any kind other than the two listed gets a border and then falls through to the
			// growing area. SINGLE_AREA instead gets a wrapping, vertically scrolling widget that
			// also grabs vertical space.
			default:
				style |= SWT.BORDER;
				// fall through
			case AUTO_GROWING_CARD_NO_LABEL:
				widget = new GrowingAnnotationArea(parent, style);
				widget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
				break;
			case SINGLE_AREA:
				widget = new StyledText(parent, SWT.WRAP|SWT.V_SCROLL);
				widget.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
				break;
			}
			{
				Control[] siblings = parent.getChildren();
				// Places the new widget right after the child at childIndex. An index out of range
				// leaves it last, in creation order.
				if (childIndex >= 0 && childIndex < siblings.length) {
					widget.moveBelow(siblings[childIndex]);
				}
			}

			// Only AUTO_GROWING_CARD draws the label and the reference indicator.
			addWidgetListeners(widget, kind == WidgetKind.AUTO_GROWING_CARD); 
			// The current document is taken off while the control changes and the filters are
			// installed, then put back on the fully set up editor.
			Document document = fTextEditor.getDocument();
			fTextEditor.setDocument(null);
			fTextEditor.setControl(widget);
			// When the widget is disposed, the editor drops the control but keeps its document,
			// which a later createWidget picks up again.
			widget.addDisposeListener(new DisposeListener() { 
				@Override public void widgetDisposed(DisposeEvent ev) {
					Document doc = fTextEditor.getDocument();
					fTextEditor.setDocument(null); fTextEditor.setControl(null); fTextEditor.setDocument(doc);
				}});
			doCommonTextAreaSetup();
			fTextEditor.setDocument(document);
			fWidget = widget;
			
		} finally {
			parent.setLayoutDeferred(false);
		}
	}

	public final Control getWidget() {
		return fWidget;
	}

	public final void dispose() {
		// Passing null removes the document listener from the current annotations.
		setElement(null);
		if (fWidget != null && !fWidget.isDisposed()) {
			fWidget.dispose();
		}
		fWidget = null;
	}

	public void setSearchTerms(String searchTerms) {

		final String currentTerms = fSearchTermsFilter.getSearchString();
		
		// Null-safe comparison; unchanged terms return before any refresh.
		if (searchTerms == null) {
			if (currentTerms == null) {
				return;
			} 
		} else if (searchTerms.equals(currentTerms)) {
			return;
		}
		
		fSearchTermsFilter.setSearchString(searchTerms);
		
		if (fTextEditor.getDocument() == null) {
			return;
		}
		// Asks for a restyle of every paragraph, 0 up to countParagraphs, but only if the filter
		// is an AbstractCharacterStyleFilter.
		CharacterStyleFilter filter = fTextEditor.getCharacterStyleFilter();
		if (filter instanceof AbstractCharacterStyleFilter) {
			((AbstractCharacterStyleFilter) filter).fireCharacterStyleFilterChangeEvent(
					0, fTextEditor.getDocument().countParagraphs());
		}
	}

	public final void setElement(ScriptElement element) {
		// Setting the same element again does nothing.
		if (getElement() == element) {
			return;
		}
		super.setElement(element);
		// The listener moves from the old annotations to the new ones so only the shown element's
		// changes are tracked.
		if (fAnnotations != null) {
			fAnnotations.removeDocumentListener(fDocumentListener);
		}
		fAnnotations = getAnnotations(getElement(), 288);
		if (fAnnotations != null) {
			fAnnotations.addDocumentListener(fDocumentListener);
		}
		adoptAnnotationsOrTemplate();
		if (fWidget != null && !fWidget.isDisposed())
			fWidget.redraw();
	}


	/**
	 * Returns whether the editor's document object changed.
	 */
	private boolean adoptAnnotationsOrTemplate() {
		Document oldDocument = fTextEditor.getDocument();
		if (shouldShowTemplate()) {
			fTextEditor.setDocument(fAnnotationsTemplate);
		} else {
			fTextEditor.setDocument(fAnnotations);
		}
		return oldDocument != fTextEditor.getDocument();
	}
	
	/**
	 * @return Whether we should display the template instead of the {@link #fAnnotations}.
	 */
	private boolean shouldShowTemplate() {
		// With no annotations this returns false, and adoptAnnotationsOrTemplate then sets a null
		// document. Empty annotations give true, so the template is shown.
		return fAnnotations != null && (fAnnotations.getTextLength() == 0 || fAnnotations.equals(fAnnotationsTemplate));
	}
	
	public final TextEditor getTextEditor() {
		return fTextEditor;
	}
	
	public static int getLabelHeight(Control parent) {
		// 20 is used when creating the GC or reading its metrics throws. Otherwise the value is
		// the font height plus a scaled 4.
		int labelHeight = 20;
		GC gc = null;
		try {
			try  {
				gc = new GC(parent);
				labelHeight = gc.getFontMetrics().getHeight() + WidgetFactory.getScaledSize(4);
			} finally {
				if (gc != null) {
					gc.dispose();
				}
			}
		} catch (Throwable whatever) {
		}
		return labelHeight;
	}
	
	public static int getMargin() {
		return WidgetFactory.getScaledSize(5);
	}

	/**
	 * Returns null for a null element or a missing property; the found property is cast to
	 * TextProperty.
	 */
	private static Document getAnnotations(ScriptElement element, int annotationsHint) {
		if (element == null) {
			return null;
		}
		TextProperty annotations = (TextProperty) element.findProperty(annotationsHint);
		if (annotations == null) {
			return null;
		}
		return annotations.getValue();
	}
	
	private void addWidgetListeners(final StyledText widget, boolean isCaption) {
		final int margin = getMargin();
		if (isCaption) {
			// The top margin leaves room for the label. With margin 5 and label height 20 it is 20
			// + 10 = 30.
			widget.setMargins(margin, getLabelHeight(widget) + 2 * margin, margin, margin);
			// The listener registers itself in its constructor, so no reference is kept.
			new FocusPaintListener(widget) {
				@Override
				public void paintControl(PaintEvent ev) {
					super.paintControl(ev);
					if (getElement() == null) {
						return;
					}
					// label for frame
					ev.gc.setForeground(ev.gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY));
					ev.gc.drawText(getElement().getEnumerationLabel(), margin, margin);
					
					// indicate attached references
					ScriptElement nearest = AnnotationsPanel.findFrameWithReferences(getElement());
					// The indicator is drawn only when the nearest frame carries file references.
					if (!(nearest instanceof ElementWithReferences)) {
						return;
					}
					if (!((ElementWithReferences) nearest).getFileReferences().isEmpty()) { // not empty
						Rectangle widgetBounds = widget.getClientArea();
						paintReferenceIndication(ev.gc, widgetBounds, margin);
					}
				}
			};
		} else {
			new FocusPaintListener(widget);
			widget.setMargins(margin, margin, margin, margin);
		}
		
		widget.setBackground(getAnnotationColor());

		widget.addVerifyKeyListener(fChangesListener);
		widget.addVerifyListener(fChangesListener);

		// Fires when an arrow key leaves the caret in place, that is at the text's edge. Up and
		// down keep the horizontal anchor; left and right move to the end or start of the
		// neighbour.
		widget.addCaretNotMovedListener(new CaretNotMovedListener() {
			@Override
			public void caretNotMoved(CaretNotMovedEvent ev) {
				switch (ev.keyCode) {
				case SWT.ARROW_UP:
					focusSiblingAnnotation(-1, ev.anchorX);
					break;
				case SWT.ARROW_DOWN:
					focusSiblingAnnotation(1, ev.anchorX);
					break;
				case SWT.ARROW_LEFT:
					focusPreviousAnnotation();
					break;
				case SWT.ARROW_RIGHT:
					focusNextAnnotation();
					break;
				}
			}
		});
		getContentManager().addExitMaximizedListener(widget);
	}
	
	/**
	 * Wraps the text editor in a ScriptDocumentTextEditor for the common setup
	 * and adds the annotations color and search term filters.
	 */
	private void doCommonTextAreaSetup() {
		ScriptDocument scriptDocument = getContentManager().getDocument();
		DefaultTextSettings defaults = scriptDocument.getDefaultTextSettings();
		ScriptDocumentTextEditor scriptDocumentTextEditor = 
				new ScriptDocumentTextEditor(fTextEditor, defaults);
		scriptDocumentTextEditor.doCommonSetup(
				scriptDocument,
				Display.getCurrent(),
				true);
		scriptDocumentTextEditor.getCharacterStyleFilter().addSubFilter(sAnnotationsColorFilter);
		scriptDocumentTextEditor.getCharacterStyleFilter().addSubFilter(fSearchTermsFilter);
	}
	
	private interface StyledTextCaretSetter {
		/**
		 * Sets the caret in a widget. To be used after the focus has been set on the widget.
		 */
		void setCaret(StyledText sibling);
	}
	
	/**
	 * Registers itself for paint, focus and caret events on construction. Its paint method does
	 * nothing, and the caption subclass draws the label.
	 */
	private class FocusPaintListener implements PaintListener, FocusListener, CaretListener {
		final private StyledText fControl;
		
		/**
		 * @param control The styled text that wants to know about focus and paint events
		 */
		public FocusPaintListener(StyledText control) {
			super();
			this.fControl = control;
			fControl.addPaintListener(this);
			fControl.addFocusListener(this);
			fControl.addCaretListener(this);
		}
		
		@Override
		public void paintControl(PaintEvent ev) {
		}

		@Override
		public void focusGained(FocusEvent ev) {
			// Marks this area as the one with focus and reports the focused widget to the content
			// manager.
			setFocusAnnotationArea();
			getContentManager().setFocusControl(fControl);
		}

		@Override
		public void focusLost(FocusEvent ev) {
		}

		@Override public void caretMoved(CaretEvent ev) {
			// Scrolling is checked only for the focused widget, so caret moves in other areas do
			// not scroll.
			if (fControl.isFocusControl()) {
				getContentManager().checkScrollingOffset();
			}
		}
	}
	
	/**
	 * Focus an annotation area that is a (partial) sibling of the current annotation area.
	 * 
	 * @param direction Below(1) or above(-1)?
	 * @param caretX Where the caret was when we requested the focus switch.
	 */
	public void focusSiblingAnnotation(int direction, int caretX) {
		// Going up puts the caret on the last visible line at the old x position; going down puts
		// it on the first line.
		if (direction < 0) {
			final int anchorX = caretX;
			focusSiblingAnnotation(direction, new StyledTextCaretSetter() {
				@Override
				public void setCaret(StyledText widget) {
					Rectangle clientArea = widget.getClientArea();
					// The bottom pixel row of the client area, e.g. y 0 and height 100 give 99.
					int lastYCoordinate = clientArea.y + clientArea.height - 1;
					widget.setCaretOffset(widget.getOffsetAtLocation(new Point(anchorX, lastYCoordinate)));
					widget.setCaretAnchor(anchorX, lastYCoordinate);
				}
			});
		} else {
			final int anchorX = caretX;
			focusSiblingAnnotation(direction, new StyledTextCaretSetter() {
				@Override
				public void setCaret(StyledText widget) {
					int firstYCoordinate = widget.getClientArea().y;
					widget.setCaretOffset(widget.getOffsetAtLocation(new Point(anchorX, firstYCoordinate)));
					widget.setCaretAnchor(anchorX, firstYCoordinate);
				}
			});
		}
	}

	/**
	 * The caret goes to the start of the next area, while focusPreviousAnnotation puts it at the
	 * end of the previous one.
	 */
	public void focusNextAnnotation() {
		focusSiblingAnnotation(1, new StyledTextCaretSetter() {
			@Override public void setCaret(StyledText widget) {
				widget.setCaretOffset(0);
		}});
	}

	public void focusPreviousAnnotation() {
		focusSiblingAnnotation(-1, new StyledTextCaretSetter() {
			@Override public void setCaret(StyledText widget) {
				widget.setCaretOffset(widget.getCharCount());
		}});
	}

	/**
	 * @return The closest sibling styled text in the given direction, or null if there is none
	 * 		that has the ContentManager as ancestor.
	 */
	private StyledText getSiblingStyledText(int direction) {
		if (fWidget != null && !fWidget.isDisposed()) {
			return findSiblingStyledText(fWidget, direction);
		}
		return null;
	} 

	private StyledText findSiblingStyledText(Control control, int direction) {
		Composite container = control.getParent();
		// The search stops at the content manager's panel, so it never leaves that panel's tree.
		if (container == null || container == getContentManager().getPanel()) {
			return null;
		}
		Control[] siblings = container.getChildren();
		int index;
		for (index = 0; index < siblings.length; index++) {
			if (siblings[index] == control) {
				return findSiblingStyledText(container, siblings, index, direction);
			}
		}
		// we should never get here
		return null;
	}
	
	/**
	 * The difficult case.
	 * 
	 * @param container All the siblings are children in this container.
	 * @param siblings All siblings of control
	 * @param controlIndex The index of control 
	 * @param direction The direction in which to go
	 * @return The sibling in the given direction, either of control or of one of its ancestors, or null 
	 * 		if there is none that has the ContentManager as ancestor.
	 */
	private StyledText findSiblingStyledText(
			Composite container, Control[] siblings, int controlIndex, int direction) {
		// Walks from controlIndex in steps of direction. A StyledText is returned at once, other
		// plain controls are skipped, and composites are searched inside.
		int index = controlIndex + direction;
		while (index >= 0 && index < siblings.length) {
			final Control sibling = siblings[index];
			if (sibling instanceof StyledText) {
				return (StyledText) sibling;
			}
			if (!(sibling instanceof Composite)) {
				index += direction;
				continue;
			}
			/*
			 * We have encountered a Composite that is connected to this widget
			 * but is not the direct parent and thus an opportunity to move
			 * somewhere.
			 */
			final Composite sibling2  = (Composite) sibling;
			final Control[] siblings2 = sibling2.getChildren();
			// The start index lies just outside the children, so the first step lands on the first
			// child going down (-1 + 1 = 0) or the last child going up.
			final int frameIndex2     = direction < 0 ? siblings2.length : -1; 
			StyledText text = findSiblingStyledText(sibling2, siblings2, frameIndex2, direction);
			if (text != null) {
				return text;
			}
			// this branch did not have an anchor for us... 
			index += direction;
		}
		// Nothing was found in this container, so the search continues from the container's own
		// position in its parent.
		return findSiblingStyledText(container, direction);
	}
	
	/**
	 * Utility method that puts the focus on a sibling annotation text area,
	 * if one can be found.
	 * 
	 * @param direction The direction in which to go
	 * @param caretSetter Sets the cursor in the new StyledText widget.  
	 */
	private void focusSiblingAnnotation(int direction, StyledTextCaretSetter caretSetter) {
		StyledText sibling = getSiblingStyledText(direction);
		if (sibling != null) {
			try {
				try {
					// Redraw is off while focus and caret change so the intermediate caret
					// position is not painted. Failures are logged at info level.
					sibling.setRedraw(false);
					sibling.forceFocus();
					caretSetter.setCaret(sibling);
				} finally {
					sibling.setRedraw(true);
				}
			} catch (Exception e) {
				Logger.getLogger(getClass()).info("Failed to navigate to sibling annotation text area", e);
			}
		}
	}

	private class GrowingAnnotationArea extends AbstractAutoGrowingStyledText {
		private final int fInstanceIndex;
		
		GrowingAnnotationArea(Composite parent, int style) {
			super(parent, 
					30, 
					0, 
					style);
			setFont(getContentManager().getPanel().getFont());
			fInstanceIndex = sStyledTextInstanceIndex++;
		}

		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			// With no width hint the preferred size is a fixed 100 × 20; otherwise the base class
			// computes the size for the given width.
			if (wHint == SWT.DEFAULT) {
				return new Point(100, 20);
			}
			return super.computeSize(wHint, hHint, changed);
		}

		@Override
		protected void updateLayout() {
			Composite parent;
			// First, tell our immediate parent that this child has changed.
			getParent().changed(new Control[] {this});
			// Starting with this widget, calls computeSize at its current width on it and on each
			// ancestor up to the root, then lays out the text area.
			parent = this;
			while (parent != null) {
				Point bounds = parent.getSize();
				parent.computeSize(bounds.x, SWT.DEFAULT);
				parent = parent.getParent();
			}
			updateTextAreaLayout();
		}
		
		@Override
		public String toString() {
			return "GrowingAnnotationArea@" + fInstanceIndex;
		}
	}
}
