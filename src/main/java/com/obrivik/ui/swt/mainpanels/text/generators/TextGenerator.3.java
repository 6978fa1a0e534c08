package com.obrivik.ui.swt.mainpanels.text.generators;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Proxy;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.TextLevel;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textscope.TextScopeUtils;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.model.tree.NodeElementTree;
import com.obrivik.text.annotation.AnnotationTextObject;
import com.obrivik.text.changes.TextChangeInfo;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.Footnote;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.ParagraphStyleRunList;
import com.obrivik.text.document.TextObject;
import com.obrivik.text.document.TextObjectList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.text.FormattingActions;
import com.obrivik.ui.swt.mainpanels.text.TextPanel;
import com.obrivik.ui.swt.mainpanels.text.TextPanelSelectionResponse;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.NonElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.spell_check.SuppressedSpellCheckResultTimer;
import com.obrivik.ui.swt.text.TextSelection;
import java.util.HashSet;

import org.apache.log4j.Logger;
import org.eclipse.swt.graphics.Point;

public abstract class TextGenerator extends ElementTextPartList  implements ElementTextPartList.PartListController {
	
	private static final Logger	sLogger	= Logger.getLogger(TextGenerator.class);	

	protected final ScriptDocument fDocument;
	protected final I18n fI18n;
	protected final DocumentFactory fDocumentFactory;
	protected final TextPanel fTextPanel;
	protected final ScriptElementSelectionProvider fSelectionProvider;
	protected final CompoundDocument fCompoundDocument;  
	protected final TextGeneratorTextEditor fTextEditor;
	private boolean fDocumentConnected = false; 
	protected final TextSettings fTextSettings;
	final CharacterStyle fDefaultCharacterStyle;
	private TextScope fTextScope;
	boolean fIgnoreTextChanges;
	private boolean fInitiatingSelection;
	/** Used to override the current paragraph style. */
	ParagraphStyle fAppliedParagraphStyle = null;
	
	int fCurrentPage;
	
	protected final FormattingActions fFormattingActions;
	
	private final ElementCaretOffsetManager fCaretOffsetManager;
	
	public final void insertNewParagraph( ParagraphStyle style ) {
		
		if( style == null )
			return;

		int caretOffset = getControl().getCaretOffset();
		int newCaret;
		try {
			getControl().lockViewState();
			// The edit runs as one compound edit, so the newline insertion and the style change
			// form a single undo step with the paragraph-style label; finally ends it even when an
			// insertion fails.
			fDocument.startCompoundEdit();
			
			Point sel = getControl().getSelection();
			
			if( sel.x != sel.y ) {	// Range selected
				newCaret = applyParagraphStyleToRange( style, sel.x, sel.y, caretOffset );
			} else {
				newCaret = insertNewParagraph(style, sel.x, caretOffset);
			}		
		}
		finally {
			fDocument.endCompoundEdit( fI18n.format( Messages.TEXTS_SET_PARAGRAPH_STYLE ) );
			getControl().unlockViewState();
		}

		// Setting the caret is used only when it actually moves and nothing is selected; otherwise
		// formatting actions are refreshed directly.
		if( getControl().getCaretOffset() != newCaret && getControl().getSelectionCount() == 0 ) {
			getControl().setCaretOffset( newCaret );
		} else {
			updateFormattingActions( newCaret );
		}
		
	}
	
	public final int insertNewParagraph( ParagraphStyle style, int offsetToCheck, int caretOffset) {

		int startDocIndex = offsetToCheck;
		
		// Check if we're at the beginning of a paragraph:
		boolean pS = true;
		if( startDocIndex > 0 ) {
			pS = fCompoundDocument.charAt( startDocIndex - 1 ) == '\n';
		}
		
		// Check if we're at the end of a paragraph:
		boolean pE = true;	
		if( startDocIndex < fCompoundDocument.getTextLength() ) {
			pE = fCompoundDocument.charAt( startDocIndex ) == '\n';
		}
	
		
		boolean isParenthetical = false;
		boolean isTransition = false;
		
		Paragraph currentParagraph = fCompoundDocument.getParagraphAtOffset( offsetToCheck );
		ParagraphStyle currentParagraphStyle = currentParagraph.getParagraphStyle();
		if( fFormattingActions.isParentheticalStyle( currentParagraphStyle )) {
			String paragraphText = currentParagraph.getText();
			isParenthetical = "()\n".equals( paragraphText ) || "()".equals( paragraphText );
		} else if( fFormattingActions.isTransitionStyle( currentParagraphStyle ) ) {
			String paragraphText = currentParagraph.getText();
			isTransition = ":\n".equals( paragraphText ) || ":".equals( paragraphText );
		}
		
		// A parenthetical holding only "()" or a transition holding only ":" counts as an empty
		// line, so the style is applied in place and no newline is inserted.
		if( pS && pE || isParenthetical || isTransition ) {	// Already on a line, no need to insert new lines...

		} else if( pS ) {	// Insert before offset..
			// At a paragraph start the newline pushes the existing text right, leaving the empty
			// paragraph at the same offset; the caret is not moved.
			fCompoundDocument.insert( startDocIndex, "\n" );
			
		} else if( pE ) {
			
			boolean insertAfter = false;
			if( startDocIndex < fCompoundDocument.getTextLength() ) {
				int partIndex = findPart( startDocIndex );
				if( partIndex >= 0 ) {
					insertAfter = startDocIndex == getPart( partIndex ).getTextEnd();
				}
				if( !insertAfter ) {
					// Not at a part's text end, so the newline goes after the existing one; for
					// "ab\ncd" at offset 2 the index becomes 3 and the result is "ab\n\ncd" with
					// the new paragraph at 3.
					startDocIndex++;
				}
			} else {
				insertAfter = true;	// At text end..
			}
			
			caretOffset++;
			fCompoundDocument.insert( startDocIndex, "\n" );
			// At a part's text end the newline is inserted at the offset itself, so step past it
			// to reach the new empty paragraph.
			if( insertAfter ) {
				startDocIndex++;
			}
		} else {	//	Split paragraph
			
			
			// Splitting inserts two newlines so an empty paragraph sits between the halves; for
			// "abcd" at offset 2 this gives "ab\n\ncd" and the new paragraph starts at 3.
			fCompoundDocument.insert( startDocIndex, "\n\n");
			startDocIndex++;
			caretOffset++;
		}			
		
		// Insert new...
		return applyParagraphStyleToOffset( style, startDocIndex, caretOffset );			
	}
	
	public void applyParagraphStyleToSelection( ParagraphStyle style ) {
		if( style == null )
			return;

		int caretOffset = getControl().getCaretOffset();
		int newCaret;
		try {
			getControl().lockViewState();
			fDocument.startCompoundEdit();
			
			Point sel = getControl().getSelection();
			
			if( sel.x != sel.y ) {	// Range selected
				newCaret = applyParagraphStyleToRange( style, sel.x, sel.y, caretOffset );
			} else {
				newCaret = applyParagraphStyleToOffset( style, sel.x, caretOffset );
			}		
		}
		finally {
			fDocument.endCompoundEdit( fI18n.format( Messages.TEXTS_SET_PARAGRAPH_STYLE ) );
			getControl().unlockViewState();
		}

		if( getControl().getCaretOffset() != newCaret && getControl().getSelectionCount() == 0 ) {
			getControl().setCaretOffset( newCaret );
		} else {
			updateFormattingActions( newCaret );		
		}		
	}
	
	private int applyParagraphStyleToRange( final ParagraphStyle style, int start, int end, int caretOffset ) {
		
		final int firstP = fCompoundDocument.paragraphIndexForOffset( start );
		final int lastP = fCompoundDocument.paragraphIndexForOffset( end );
		// The caret is passed through each paragraph because every application may insert or
		// remove bracket and colon characters.
		for( int i = firstP;  i <= lastP; i++ ) {
			
			// An index outside the document is logged and ends the loop, leaving the remaining
			// paragraphs unstyled.
			if( i < 0 || i >= fCompoundDocument.countParagraphs() ) {
				sLogger.error("Applying paragraph style out of bounds: " + i + " (" + fCompoundDocument.countParagraphs() + ")" );
				break;
			}			
			
			Paragraph paragraph = fCompoundDocument.paragraphAt( i );
			
			int pOffset = getOffsetIfRangeIsInsideElementAndIntersectsWithText( paragraph );
			// A negative offset means the paragraph has no text inside an element and is skipped.
			if( pOffset >= 0 ) {
				caretOffset = applyParagraphStyleToOffset( style, pOffset, caretOffset );	
			}
		}
		
		return caretOffset;
	}
	
	/**
	 * Applies the paragraph style to the paragraph at given offset
	 *  
	 * @param style The style to apply
	 * @param offsetToCheck The offset to check
	 * @param caretOffset The caret offset
	 * @return A new caret offset, as applying a style may insert text (such as brackets etc.)
	 */
	private int applyParagraphStyleToOffset( ParagraphStyle style, int offsetToCheck,  int caretOffset ) {
		
		int pIndex = fCompoundDocument.paragraphIndexForOffset( offsetToCheck );
		Paragraph paragraph = fCompoundDocument.paragraphAt( pIndex );
		
		// Check which part we're in:
		int partIndex = findPart( offsetToCheck );
		
		// Offsets with no part, or outside an element's editable text, are handed to the subclass
		// hook, which by default leaves the caret unchanged.
		if( partIndex < 0 || !isRangeInsideElement( getPart( partIndex ), offsetToCheck, offsetToCheck ) )
			return applyParagraphStyleOutsideElementPart( style, offsetToCheck, caretOffset, partIndex );
		
		
		ParagraphStyle parenthetical = fFormattingActions.getParentheticalStyle();
		ParagraphStyle transition = fFormattingActions.getTransitionStyle();	
		
		int paragraphOffset;
		String fPText = paragraph.getText();
		// Check existing paragraph style
		ParagraphStyle ps = paragraph.getParagraphStyle();
				
		// The old style's decoration is removed before switching, so moving from parenthetical to
		// transition never leaves both "()" and ":".
		if( ps != style ) {
			if( fFormattingActions.isParentheticalStyle( ps ) ) {

				paragraphOffset = paragraph.getDocumentOffset();	
				
				if( fPText.startsWith("(") ) {
					// A caret at the paragraph start stays put; any caret after the removed
					// bracket moves one left.
					if( caretOffset >= paragraphOffset + 1) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentOffset(), 1 );
				}
				
				if( fPText.endsWith(")\n") ) {
					// The closing bracket sits just before the trailing newline
					if( caretOffset >= paragraph.getDocumentEndOffset() - 1) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentEndOffset() - 2, 1 );					
					
				} else if( fPText.endsWith(")") ) {
					// The closing bracket is the paragraph's last character
					if( caretOffset >= paragraph.getDocumentEndOffset()) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentEndOffset() - 1, 1 );				
				}							
			} else if( fFormattingActions.isTransitionStyle( ps ) ) {
				if( fPText.endsWith(":\n") ) {
					if( caretOffset >= paragraph.getDocumentEndOffset() - 1) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentEndOffset() - 2, 1 );					
					
				} else if( fPText.endsWith(":") ) {
					if( caretOffset >= paragraph.getDocumentEndOffset()) { // Needs to be modified..
						caretOffset--;
					}
					fCompoundDocument.remove( paragraph.getDocumentEndOffset() - 1, 1 );						
				}					
			}
		
			// Set only for the duration of the call so setParagraphAndCharacterStyle uses this
			// style instead of the paragraph's current one.
			fAppliedParagraphStyle = style;
			setParagraphAndCharacterStyle( pIndex, style );
			fAppliedParagraphStyle = null;;
			
			// Fetch the paragraph again after the changes
			if( pIndex >= fCompoundDocument.countParagraphs() ) {	// Out of bounds.
				return caretOffset;
			}
		
			paragraph = fCompoundDocument.paragraphAt( pIndex );
			fPText = paragraph.getText();
		}

		
		
		if( fFormattingActions.isParentheticalStyle( style )) {
			
			
			// Get the appropriate parenthetical styles
			CharacterStyle ch = fTextSettings.getCharacterStyle( parenthetical.getName() );
		
			if( ch == null ) {
				ch = fDefaultCharacterStyle;
			}

			// Both brackets share one change info and use the parenthetical character style, or
			// the default one if the settings define none.
			TextChangeInfo info = fTextEditor.generateTextChangeInfo();
			
			if( !fPText.startsWith("(") ) {
				
				if( caretOffset >= paragraph.getDocumentOffset() ) {
					caretOffset++;
				}					
				fCompoundDocument.insert( paragraph.getDocumentOffset(), "(", ch, info );
				
				
			}
			
			if( fPText.endsWith("\n") ) {
				if( !fPText.endsWith(")\n") ) {
					// Insert the closing bracket before the trailing newline
					if( caretOffset > paragraph.getDocumentEndOffset() - 1 ) {
						caretOffset++;
					}
					fCompoundDocument.insert( paragraph.getDocumentEndOffset() - 1, ")", ch, info );
				}
			} else {
				if( !fPText.endsWith(")") ) {
					if( caretOffset > paragraph.getDocumentEndOffset() ) {
						caretOffset++;
					}
					fCompoundDocument.insert( paragraph.getDocumentEndOffset(), ")", ch, info );
				}				
			}				
			
		} else if( fFormattingActions.isTransitionStyle( style ) ) {
	
			// Get the appropriate transition styles
			
			CharacterStyle ch = fTextSettings.getCharacterStyle( transition.getName() );
			
			if( ch == null ) {
				ch = fDefaultCharacterStyle;
			}
			
			TextChangeInfo info = fTextEditor.generateTextChangeInfo();
			
			if( fPText.endsWith("\n") ) {
				if( !fPText.endsWith(":\n") ) {
					// Insert the colon before the trailing newline
					if( caretOffset > paragraph.getDocumentEndOffset() - 1 ) {
						caretOffset++;
					}
					fCompoundDocument.insert( paragraph.getDocumentEndOffset() - 1, ":", ch, info );
				}
			} else {
				if( !fPText.endsWith(":") ) {
					if( caretOffset > paragraph.getDocumentEndOffset() ) {
						caretOffset++;
					}
					fCompoundDocument.insert( paragraph.getDocumentEndOffset(), ":", ch, info );
				}				
			}				
			
		}
		
		return caretOffset;
	}
	
	
	/*
	 * Hook for sub-classes to apply a paragraph style to a paragraph that belongs to no Element TextPart.
	 */
	protected int applyParagraphStyleOutsideElementPart( ParagraphStyle style, int offset, int caretOffset, int partIndex )
	{
		return caretOffset;
	}

	
	/**
	 * Updates the internal state for a specific offset.
	 * 
	 * @param offset The new caret offset.
	 * 
	 */
	final void caretMoved( int offset ) {
		
		// Caret events raised while text is changed internally are ignored.
		if( fIgnoreTextChanges )
			return;
			
		ElementTextPart part = null;
		
		// Check which part we're in:
		int partIndex = findPart( offset );
		if( partIndex >= 0 ) {
			part = getPart( partIndex );
		}
		if( part != null ) {
			setFocusElement( part.fElement, 0 );
		}
		
		fCurrentPage = getControl().getPageIndexForOffset( offset );
		updateTextObjectAtCaretOffset( offset );
		
		// Only the generator currently shown by the panel forwards caret changes to it.
		if( fTextPanel.getGenerator() != this ) {
			return;
		}
		
		fTextPanel.caretMoved();		
		
		updateFormattingActions( offset, part );
		
		if( fTextPanel.isActivePanel() && part != null ) {		
		 
				// Select elements in SelectionProvider if parts differ:
			if( !( part.fElement instanceof ScriptDocument ) && fSelectionProvider.getSelectedElement() != part.fElement ) {
				// Marks that the selection change originates from this generator while
				// selectElement runs.
				fInitiatingSelection = true;
				fSelectionProvider.selectElement( part.fElement, 0, new TextPanelSelectionResponse() );
				fInitiatingSelection = false;
			}
		}
		
	}
	
	public final void setInElementCaretOffset( ScriptElement element, int offset ) {
		fCaretOffsetManager.setInElementCaretOffset( element, offset );
	}
	
	final void selectionChanged() {
		
		if( fTextPanel.getGenerator() != this ) {
			return;
		}
		
		fTextPanel.textSelectionChanged();
	}
	
	public final void updateFormattingActions( ) {
		updateFormattingActions( getControl().getCaretOffset() );		
	}

	final void updateFormattingActions( int offset ) {
		
		ElementTextPart part = null;
		
		// Check which part we're in:
		int partIndex = findPart( offset );
		if( partIndex >= 0 ) {
			part = getPart( partIndex );
		}
		
		updateFormattingActions( offset,part );
	}
	
	final void updateFormattingActions( final int offset, ElementTextPart part ) {

		if( !fDocumentConnected ) {
			return;
		}
		
		fTextEditor.updateSelectionStyle();
		
		if( fTextPanel.getGenerator() != this ) {
			return;
		}
		
		// The text length itself is a valid offset, for a caret at the very end.
		if( offset < 0 || offset > getTextLength() ) 
			return;
		
		// A zero-length range yields the paragraph style at the offset; only the first run is
		// used.
		ParagraphStyleRunList para = fCompoundDocument.getParagraphStylesForTextRange( offset, 0 );

		if( para.countRuns() > 0 ) {
			fTextPanel.updateFormattingActions( para.runAt(0).getStyle(), part );
		}

	}
	
	/**
	 * Annotations and footnotes are the text object types reported at the caret.
	 */
	private static final HashSet<Class<? extends TextObject>> sObjectClasses = new HashSet<Class<? extends TextObject>>();
	static {
		sObjectClasses.add( AnnotationTextObject.class );
		sObjectClasses.add( Footnote.class );
	}
	private static final HashSet<Class<? extends TextObject>> sAnnotationClass = new HashSet<Class<? extends TextObject>>();
	static {
		sAnnotationClass.add( AnnotationTextObject.class );
	}
	
	private SuppressedSpellCheckResultTimer fScheduledSpellCheckTimer;
	  
	// Use this from the outside
	public final void updateTextObjectAtCaretOffset( int offset ) {
		// One-element array used as an out parameter for the object's offset.
		int[] tObjOffset = new int[1];
		TextObject tObj = getObjectAtOffset( offset, tObjOffset, sObjectClasses );
		setTextObjectAtCaret( tObj, false, tObjOffset[0] );
	}
	
	public final void focusTextObject( TextObject tObj ) {
		TextObjectList objects = fCompoundDocument.getTextObjectsNoCopy();
		for( int i = 0; i < objects.countObjects(); i++ ) {	
			// Matched by identity; if the object is not in the document the selection is left
			// unchanged.
			if( objects.objectAt( i ) == tObj ) {
				int offset = objects.offsetAt( i );
				fTextEditor.setSelection( new TextSelection( offset ), true );
				break;
			}
		}
	}
	
	final void setTextObjectAtCaret( TextObject tObj, boolean forceUpdate, int offset ) {
		if( fTextPanel.getGenerator() != this ) {
			return;
		}
		
		fTextPanel.setTextObjectAtCaret( tObj, forceUpdate, offset );		
	}
	
	final void updateTextObjectLists() {
		
		if( fTextPanel.getGenerator() != this ) {
			return;
		}

		fTextPanel.updateTextObjectLists( true );		
	}

	
	//================================================================================
	// ElementTextPartList template methods
	//================================================================================

	@Override
	public final boolean acceptsDocumentChildren( String childrenName )
	{
		if( childrenName == "children" ) {
			return true;
		}
		else {
			return false;
		}
	}	
	
	@Override
	public final boolean acceptsElement( ScriptElement element )
	{
		if( acceptsElementType( element ) && getPlot().isVisible( element ) ) {
			// Besides type and plot visibility, an element must fall inside the text scope
			// relative to the selected element.
			return ( TextScopeUtils.isIncludedInScope( fTextScope, element, fSelectionProvider.getSelectedElement() ) );
		}
		else {
			return false;
		}
	}
	
	public abstract boolean acceptsElementType( ScriptElement element );
	
	protected final ScriptElement getFirstAcceptedElement()
	{
		// Array so the anonymous visitor can store the result.
		final ScriptElement[] firstAccepted = { null };
		
		getPlot().visit( 
				new AcceptElementVisitor() {
					@Override
					protected boolean ignoreElement( ScriptElement element ) {
						return !element.isVisible();
					}
					@Override
					protected  boolean processVisitedElement( ScriptElement element ) {
						if( TextGenerator.this.acceptsElement( element ) ) {
							// Records the match and returns false; all other elements return true.
							firstAccepted[0] = element;
							return false;
						}
						return true;
					}
					@Override
					protected boolean acceptsDocumentChildren( String childrenName ) {
						return TextGenerator.this.acceptsDocumentChildren( childrenName );
					}
					}
				, false );
		return firstAccepted[0];
	}
	
	public final ScriptElement findClosestAcceptedElement( ScriptElement suggestion )
	{
		ScriptElement focusElement = getFocusElement();
		// A null suggestion falls back to the current focus element.
		if( suggestion == null ) suggestion = focusElement;
		if( acceptsElement( suggestion ) ) return suggestion;
		
		// The proxied element is used for the ancestor check and tree lookup, because the tree
		// stores proxied elements.
		if( suggestion instanceof Proxy ) suggestion = ( (Proxy)suggestion ).getProxiedElement();
				
		if( suggestion != null && suggestion.hasDistantChild( focusElement ) ) return focusElement;
		
		boolean suggestionFound = false;
		boolean invalidTree = false;
		
		ElementManager elementManager = fTextPanel.getPanelView().getMainWindow().getElementManager();
		// The temporary tree mirrors four levels: plot children, the elements behind their visible
		// proxies, those elements' visible children, and one level below.
		NodeElementTree tmpTree = new NodeElementTree( getPlot() );
		for( ScriptElement child1 : getPlot().getChildren() ) {
			tmpTree.addChildElement( getPlot(), child1 );
			if( child1 == suggestion ) suggestionFound = true;
			for( ScriptElement proxy : child1.getVisibleChildren() ) {
				ScriptElement child2 = ( (Proxy)proxy ).getProxiedElement();
				// A step reached through two proxies is added only once; the duplicate is logged
				// and the tree reported as invalid afterwards.
				if( !tmpTree.hasElement( child2 ) ) {
					tmpTree.addChildElement( child1, child2 );
				} else {
					sLogger.warn( "Duplicate Proxy element for step " + child2 + " in Plot " + getPlot() );
					invalidTree = true;
				}
				if( child2 == suggestion ) suggestionFound = true;
				for( ScriptElement child3 : child2.getChildren() ) {
					if( !elementManager.getPlot().isVisible( child3 ) ) continue;
					tmpTree.addChildElement( child2, child3 );
					if( child3 == suggestion ) suggestionFound = true;
					for( ScriptElement child4 : child3.getChildren() ) {
						tmpTree.addChildElement( child3, child4 );
						if( child4 == suggestion ) suggestionFound = true;
					}
				}
			}
		}
		
		if( invalidTree ) {
			sLogger.warn( "Invalid element tree\n" );
			sLogger.warn( getPlot().getDebugStringForProxies() );
		}
		
		// A suggestion outside the rebuilt tree falls back to the first accepted element of the
		// plot.
		if( !suggestionFound ) return getFirstAcceptedElement();
		
		ScriptElement nextAccepted = suggestion;
		int nextDistance = 0;
		while( nextAccepted != null && !acceptsElement( nextAccepted ) ) {
			nextAccepted = tmpTree.getNextTreeElement( nextAccepted );
			nextDistance++;
		}
		
		ScriptElement previousAccepted = suggestion;
		int previousDistance = 0;
		while( previousAccepted != null && !acceptsElement( previousAccepted ) ) {
			previousAccepted = tmpTree.getPreviousTreeElement( previousAccepted );
			previousDistance++;
		}
		
		// A match that is an ancestor or descendant of the suggestion wins over mere distance.
		if( nextAccepted != null && ( tmpTree.isAncestor( suggestion, nextAccepted )
				|| tmpTree.isAncestor( nextAccepted, suggestion ) ) )
			return nextAccepted;
		
		if( previousAccepted != null && ( tmpTree.isAncestor( suggestion, previousAccepted )
				|| tmpTree.isAncestor( previousAccepted, suggestion ) ) )
			return previousAccepted;
		
		// On equal distance the previous element is preferred.
		if( nextAccepted != null && nextDistance < previousDistance ) return nextAccepted;
		if( previousAccepted != null ) return previousAccepted;
		
		return getFirstAcceptedElement();
	}
	
	@Override
	protected boolean isElementVisible( ScriptElement element )
	{
		return getPlot().isVisible( element );
	}
	
	public abstract int getTitlePagePropertyID();
	public abstract int getShowTitlePagePropertyID();
	public abstract int getPreTextPropertyID();
	public abstract int getShowPreTextPropertyID();
	
	public abstract TextLevel getTextLevel();
	
	@Override
	public ElementTextPart createTitlePagePart()
	{
		// The title page is stored on the document, the pre-text on the plot.
		return new NonElementTextPart( fDocumentFactory, fDocument, getTitlePagePropertyID() );
	}
	
	@Override
	public ElementTextPart createPreTextPart()
	{
		return new NonElementTextPart( fDocumentFactory, getPlot(), getPreTextPropertyID() );
	}
	
	@Override
	public ElementTextPart createPartialEndPart()
	{
		// No partial end part by default.
		return null;
	}
	
	@Override
	abstract public ElementTextPart createElementPart( ScriptElement element );
}
