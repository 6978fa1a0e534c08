/*
 * Hosts an editor for annotation text on script elements, and hands the annotation areas
 * themselves to a swappable ContentManager chosen by the content mode. The panel keeps the state
 * that must survive a manager swap: requested element levels, the current text scope and the
 * fullscreen mouse listener. setContentManager replays that state into each new manager. When an
 * annotation area gains focus, setFocusAnnotationArea points the proxy formatting and insert-image
 * actions at that area's text editor, and points the collapsible references section at the first
 * frame that has file references. Gear-menu actions copy annotation text to and from a
 * document-level template, clear it, or switch modes, and the mode is stored as a global setting.
 */
package com.obrivik.ui.swt.mainpanels.annotations;

import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionProvider;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.model.ElementWithReferences;
import com.obrivik.model.Frame;
import com.obrivik.model.Plot;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.Step;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.text.document.Document;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.mainpanels.MainPanelFactory;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.MainPanelWithHelp;
import com.obrivik.ui.swt.mainpanels.PanelView;
import com.obrivik.ui.swt.mainpanels.util.ProxyFormattingActions;
import com.obrivik.ui.swt.mainpanels.util.ResizeablePaintListener;
import com.obrivik.ui.swt.references.ReferencesGroup;
import com.obrivik.ui.swt.settings.Settings;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.AnimatedSashForm;
import com.obrivik.ui.swt.util.CollapsibleSectionView;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.SeparatorPainter;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ContributionManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Layout;

public class AnnotationsPanel
	extends MainPanelWithHelp
{

	private final ScriptDocument		fDocument;
	private final ScriptElementSelectionProvider	fSelectionProvider;
	private final DocumentTextScope						fDocumentTextScope;
	private final DocumentTextScope.Listener			fDocumentTextScopeListener;
	private final ProxyFormattingActions				fFormattingActions;
	/**
	 * Holds a toolbar only between addToolBarItems and toolBarItemsRemoved; getToolBarManager
	 * returns null outside that window.
	 */
	private ToolBarManager								fToolBarManager;
	/**
	 * Null until createContentGroup builds the first manager and again after disposal, so every
	 * forwarding method checks it first.
	 */
	private ContentManager								fContentManager;
	/**
	 * Set to ALL_ANNOTATIONS in the constructor and changed afterwards only through
	 * setContentMode.
	 */
	private ContentMode fContentMode;
	private Composite										fContentArea;
	private final Color									fAnnotationColor;
	private final Color									fShadedAnnotationColor;
	private final Color									fInactiveAnnotationColor;
	private final Color									fShadedInactiveAnnotationColor;
	private Action										fSetSingleAnnotationsAction;
	private Action										fSetAllAnnotationsAction;
	/**
	 * Cached so setContentManager can hand the latest level to a manager created after the level
	 * changed.
	 */
	private int											fRequestedElementLevels;
	/**
	 * Kept even while no manager exists and exposed through getSearchTerms.
	 */
	private String										fSearchTerms;
	/**
	 * Last non-zero height of the references group, captured when it is hidden and reused when it
	 * is shown again; it stays 180 until the area has been hidden with a real size.
	 */
	private int											fReferencesHeight	= 180;
	private CollapsibleSectionView						fReferenceTitleStrip;
	private Action										fShowReferencesAction;
	private ReferencesGroup								fReferencesGroup;
	private ProxyAction									fInsertImageAction;


	/**
	 * Base annotation background; the three derived colors in the constructor are computed from
	 * it.
	 */
	static final RGB sAnnotationsColorRGB = new RGB( 255, 255, 214 );

	/**
	 * The constant names are persisted through name() and read back with valueOf in
	 * restoreSettings, so renaming a constant makes older stored settings fail to restore.
	 */
	private enum ContentMode
	{
		SINGLE_ANNOTATIONS,
		ALL_ANNOTATIONS
	}


	public AnnotationsPanel(final Composite parent,
							final PanelView panelView,
							final MainPanelFactory.PanelID panelID,
							final ScriptDocument document,
							final ScriptElementSelectionProvider selectionProvider,
							final DocumentTextScope textScope ) {

		super( parent,
			   document.getI18n(),
			   panelView,
			   panelID,
			   "annotations info shown" );
		fDocument = document;
		fSelectionProvider = selectionProvider;
		fDocumentTextScope = textScope;

		// The listener is registered before any content manager exists, so it tolerates a null
		// manager; a manager created later receives the current scope in setContentManager
		// instead.
		fDocumentTextScopeListener = new DocumentTextScope.Listener()
		{
			@Override
			public void textScopeChanged(final TextScope scope) {
				if( fContentManager != null ) {
					fContentManager.setTextScope( scope );
				}
			}
		};
		fDocumentTextScope.addListener( fDocumentTextScopeListener );

		fFormattingActions = new ProxyFormattingActions( document.getI18n() );

		// The four Colors are OS resources owned by this panel and released in disposed.
		final Display display = getDisplay();
		fAnnotationColor = new Color( display, sAnnotationsColorRGB );
		final Color bg = getBackground();
		// Inactive is the channel-wise average of the base color and the panel background, e.g.
		// with a background of (240,240,240) it becomes ((255+240)/2, (255+240)/2, (214+240)/2) =
		// (247,247,227).
		fInactiveAnnotationColor = new Color( display,
											  ( sAnnotationsColorRGB.red + bg
													  .getRed() ) / 2,
											  ( sAnnotationsColorRGB.green + bg
													  .getGreen() ) / 2,
											  ( sAnnotationsColorRGB.blue + bg
													  .getBlue() ) / 2 );
		// Shaded variants scale each channel to 90% with integer division, e.g. (255,255,214)
		// becomes (229,229,192).
		fShadedAnnotationColor = new Color( display,
											sAnnotationsColorRGB.red * 9 / 10,
											sAnnotationsColorRGB.green * 9 / 10,
											sAnnotationsColorRGB.blue * 9 / 10 );
		fShadedInactiveAnnotationColor = new Color( display,
													fInactiveAnnotationColor
															.getRed() * 9 / 10,
													fInactiveAnnotationColor
															.getGreen() * 9 / 10,
													fInactiveAnnotationColor
															.getBlue() * 9 / 10 );
		// Only the default; restoreSettings may replace it with the globally stored mode.
		fContentMode = ContentMode.ALL_ANNOTATIONS;

		// initActions must run after the colors and proxies exist, and it creates the two mode
		// actions that adoptContentModeActions at its end depends on.
		initActions( panelView );
	}


	private void initActions(final PanelView panelView) {

		// Starts with no proxied target; setFocusAnnotationArea retargets it to the focused
		// editor's insert-image action.
		fInsertImageAction = new ProxyAction( fI18n
													  .format( Messages.TEXTS_INSERT_IMAGE ),
											  "insert image" );

		// Actions: menu
		fGearMenuManager = createGearMenuManager();
		fGearMenuManager.add( fFontSizeMenu );
		fGearMenuManager.add( new Separator() );
		fGearMenuManager.add( new SaveAnnotationAsTemplateAction() );
		fGearMenuManager.add( new LoadAnnotationFromTemplateAction() );
		fGearMenuManager.add( new Separator() );
		fGearMenuManager.add( new ClearTemplateAction() );
		fGearMenuManager.add( new ClearAllAction() );
		fGearMenuManager.add( new Separator() );
		// The two mode actions are radio buttons; adoptContentModeActions keeps exactly the one
		// matching fContentMode checked.
		fSetSingleAnnotationsAction = new SetContentModeAction( fI18n.format( Messages.ANNOTATIONS_PANEL_ANNOTATIONS_FOR_ACTIVE_ELEMENT ),
																ContentMode.SINGLE_ANNOTATIONS );
		fGearMenuManager.add( fSetSingleAnnotationsAction );
		fSetAllAnnotationsAction = new SetContentModeAction( fI18n.format( Messages.ANNOTATIONS_PANEL_ANNOTATIONS_FOR_ALL_ELEMENTS ),
															 ContentMode.ALL_ANNOTATIONS );
		fGearMenuManager.add( fSetAllAnnotationsAction );
		fGearMenuManager.add( new Separator() );

		// The main window's reports menu manager appends its annotation report actions directly
		// into this gear menu.
		panelView.getMainWindow().getReportsMenuManager().addAnnotationReportsActions( fGearMenuManager );

		// Actions: global
		fGearMenuManager.add( new Separator() );
		// A check-box action whose checked state is also set from showReferencesArea, so toolbar,
		// menu and title strip stay in step.
		fShowReferencesAction = new IconAction( fI18n.format( Messages.ANNOTATIONS_PANEL_SHOW_REFERENCES ),
												"reference",
												Action.AS_CHECK_BOX )
		{
			@Override
			public void run() {
				showReferencesArea( isChecked() );
			}
		};
		fGearMenuManager.add( fShowReferencesAction );
		fGearMenuManager.add( new Separator() );
		fGearMenuManager.add( fShowHelpAction );

		adoptContentModeActions();
	}


	@Override
	protected String getRightStatusMessage() {
		return "";
	}


	/**
	 * Focus goes first to the annotation area that last had focus; the superclass handles focus
	 * only when there is no manager or none was focused.
	 */
	@Override
	public boolean setFocus() {

		if( ( fContentManager != null ) &&
			fContentManager.focusLastFocusAnnotationArea() ) {
			return true;
		}
		return super.setFocus();
	}


	@Override
	protected void disposed() {

		// Detaching the manager first removes the fullscreen listener from it and unlinks it from
		// this panel.
		setContentManager( null );

		// Unregistered so scope changes no longer reach the disposed panel.
		fDocumentTextScope.removeListener( fDocumentTextScopeListener );

		fFormattingActions.dispose();
		// Drops the reference to the last focused editor's action.
		fInsertImageAction.setProxiedAction( null );

		fAnnotationColor.dispose();
		fInactiveAnnotationColor.dispose();
		fShadedAnnotationColor.dispose();
		fShadedInactiveAnnotationColor.dispose();

		super.disposed();
	}


	@Override
	public void storeSettings(final Settings settings) {
		super.storeSettings( settings );
		storeGlobalSettings();
	}


	/**
	 * The mode is written to the global settings, not the per-panel Settings, so the mode stored
	 * last by any panel wins.
	 */
	private void storeGlobalSettings() {

		// the content mode is stored as a global app setting
		ObriVik.getGlobalSettings().put( "annotations content mode", fContentMode.name() );
	}


	@Override
	public void restoreSettings(final Settings settings) {
		super.restoreSettings( settings );

		// Falls back to the current mode when nothing is stored; an unknown name makes valueOf
		// throw, which is logged and leaves the current mode in place.
		final String modeName = ObriVik.getGlobalSettings().get( "annotations content mode", fContentMode.name() );
		try {
			final ContentMode mode = ContentMode.valueOf( modeName );
			setContentMode( mode );
		}
		catch (final Exception e) {
			final Logger logger = Logger.getLogger( getClass() );
			logger.warn( "Failed to restore content mode", e );
		}
	}


	/**
	 * Ignores the active flag and always asks the manager to repaint its selection highlight.
	 */
	@Override
	public void windowActivated(final boolean active)
	{
		if( fContentManager != null ) {
			fContentManager.invalidateSelectionHighlight();
		}
	}


	@Override
	protected String getFontScaleContext() {
		return "annotations"; //$NON-NLS-1$
	}


	@Override
	protected boolean setInterfaceFontScale(final float value) {

		// A relayout is scheduled only when the scale actually changed and a manager exists.
		final boolean changed = super.setInterfaceFontScale( value );
		if( changed && fContentManager != null ) {
			fContentManager.scheduleTextAreaLayout();
		}
		return changed;
	}


	@Override
	protected boolean canHideToolBar() {
		return true;
	}


	/**
	 * setContentManager moves the listener from an old manager to its replacement, so forwarding
	 * to the current manager is enough here.
	 */
	@Override
	protected void addFullscreenMouseListener(final MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
		if( fContentManager != null ) {
			fContentManager.addFullscreenMouseListener( listener );
		}
	}


	@Override
	protected void removeFullscreenMouseListener(final MainPanelWithFullscreenSupport.FullscreenMouseListener listener) {
		if( fContentManager != null ) {
			fContentManager.removeFullscreenMouseListener( listener );
		}
	}


	/**
	 * The formatting actions are placed on the same toolbar after the font-size and references
	 * actions.
	 */
	@Override
	public void addToolBarItems(final ToolBarManager toolBarManager)
	{
		fToolBarManager = toolBarManager;

		toolBarManager.add( fIncreaseFontSizeAction );
		toolBarManager.add( fDecreaseFontSizeAction );
		toolBarManager.add( fShowReferencesAction );

		fFormattingActions.setToolBarManager( toolBarManager );
		final int formatContextID = 3;
		fFormattingActions.setActionsVisible( formatContextID );
	}


	@Override
	public void toolBarItemsRemoved()
	{
		// The formatting actions are detached too, so they no longer add items to a toolbar that
		// was taken away.
		fToolBarManager = null;
		fFormattingActions.setToolBarManager( null );
	}

	@Override
	protected void fillToolBarArea(final Composite parent) {
		// not implemented here, toolbar items are handled by addToolBarItems and toolBarItemsRemoved
	}


	@Override
	public ToolBarManager getToolBarManager()
	{
		return fToolBarManager;
	}


	@Override
	public void addInsertManuallyActions(final ContributionManager actionManager) {
		actionManager.add( fInsertImageAction );
	}


	@Override
	public void globalSearchTermsChanged(final String newSearchTerms,
										 final String scopeID) {

		// Only the default search scope affects this panel; terms for other scopes are ignored
		// without being stored.
		if (!"default".equals(scopeID)) {
			return;
		}
		
		fSearchTerms = newSearchTerms;

		if( fContentManager != null ) {
			fContentManager.setSearchTerms( fSearchTerms );
		}
	}


	final String getSearchTerms() {
		return fSearchTerms;
	}


	@Override
	public void requestedElementLevelsChanged(final int level) {

		// Stored so that a manager created later still receives the level.
		fRequestedElementLevels = level;

		if( fContentManager != null ) {
			fContentManager.setRequestedElementLevels( level );
		}
	}


	@Override
	protected void createContentArea(final AnimatedSashForm sash)
	{
		// The sash children are created in this order: help, content, references title strip,
		// references group.
		createHelpGroup( sash, SeparatorPainter.Side.BOTTOM );
		createContentGroup( sash );
		createReferenceTitleStrip( sash );
		createReferencesGroup( sash );
	}


	@Override
	public boolean needsGlobalPlotSelection() {
		return true;
	}


	/**
	 * fContentArea is assigned before adoptContentMode, so getContentArea already returns it when
	 * the first manager is attached.
	 */
	private void createContentGroup(final AnimatedSashForm sash)
	{
		fContentArea = new Composite( sash, SWT.NONE );
		final AnimatedSashForm.SashFormLayoutData sfld = new AnimatedSashForm.SashFormLayoutData();
		// FILL lets the content area take the space the fixed title strip and the references group
		// leave over.
		sfld.mode = AnimatedSashForm.SashFormLayoutData.Mode.FILL;
		fContentArea.setLayoutData( sfld );
		addActivateMouseListener( fContentArea );
		// The exit-maximized key listener is installed on the whole panel, not only on the content
		// area.
		addExitMaximizedKeyListenerRecursive( this );

		final GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		fContentArea.setLayout( layout );

		adoptContentMode();
	}


	private void createReferenceTitleStrip(final AnimatedSashForm sash) {

		final Composite container = new Composite( sash, SWT.NONE );
		final GridLayout gl = new GridLayout();
		container.setLayout( gl );
		final AnimatedSashForm.SashFormLayoutData sfld = new AnimatedSashForm.SashFormLayoutData();
		// FIXED keeps the title strip at its own size while the references group slides in and out
		// below it.
		sfld.mode = AnimatedSashForm.SashFormLayoutData.Mode.FIXED;
		container.setLayoutData( sfld );
		container.addPaintListener( new SeparatorPainter( SeparatorPainter.Side.TOP ) );

		// Resize dragging on the strip's top edge is enabled only while the references group
		// exists, is not disposed and is visible.
		container.addPaintListener( new ResizeablePaintListener( container,
																 ResizeablePaintListener.Side.TOP )
		{
			@Override
			protected boolean isEnabled() {
				return ( fReferencesGroup != null ) &&
					   ! fReferencesGroup.isDisposed() &&
					   fReferencesGroup.getVisible();
			}
		} );

		fReferenceTitleStrip = new CollapsibleSectionView( container,
														   fI18n.format( Messages.REFERENCED_FILES ) )
		{
			// Expanding or collapsing the strip drives showReferencesArea, which in turn calls
			// setExpanded on the strip; the fInsideShowReferencesArea guard stops that loop.
			@Override
			protected void updateLayout() {
				showReferencesArea( isExpanded() );
			}


			@Override
			protected void drawSeparatorLine(final PaintEvent e,
											 final Rectangle clientArea) {
				/*
				 * nothing - we use the separator painter of the
				 * container instead
				 */
			}
		};
		fReferenceTitleStrip.setLayoutData( new GridData( SWT.FILL,
														  SWT.FILL,
														  true,
														  false ) );
	}


	private void createReferencesGroup(final AnimatedSashForm sash) {

		fReferencesGroup = new ReferencesGroup( fI18n, sash, SWT.NONE, fDocument );

		// Margins are adjusted only when ReferencesGroup uses a GridLayout; any other layout is
		// left untouched.
		final Layout layoutObject = fReferencesGroup.getLayout();
		if( layoutObject instanceof GridLayout ) {
			final GridLayout layout = ( GridLayout ) layoutObject;
			layout.marginWidth = 5;
			layout.marginHeight = 5;
		}

		final AnimatedSashForm.SashFormLayoutData sfld = new AnimatedSashForm.SashFormLayoutData();
		sfld.mode = AnimatedSashForm.SashFormLayoutData.Mode.NORMAL;
		sfld.animation = AnimatedSashForm.SashFormLayoutData.Animation.SLIDE_UP;
		fReferencesGroup.setLayoutData( sfld );

		// The references area starts hidden; at this point a zero measured height leaves
		// fReferencesHeight at 180.
		showReferencesArea( false );
	}


	final Composite getContentArea() {
		return fContentArea;
	}


	final Color getAnnotationColor() {
		return fAnnotationColor;
	}


	final Color getShadedAnnotationColor() {
		return fShadedAnnotationColor;
	}


	final Color getInactiveAnnotationColor() {
		return fInactiveAnnotationColor;
	}


	final Color getShadedInactiveAnnotationColor() {
		return fShadedInactiveAnnotationColor;
	}


	/**
	 * A null area clears everything: no formatting target, no insert-image target, no references
	 * element and a title without a prefix.
	 */
	final void setFocusAnnotationArea(final AnnotationArea annotationArea) {

		TextEditor te = null;
		Action a = null;
		if( annotationArea != null ) {
			te = annotationArea.getTextEditor();
			if( te != null ) {
				a = te.getInsertImageAction();
			}
		}
		fFormattingActions.setTextEditor( te );
		fInsertImageAction.setProxiedAction( a );

		ScriptElement element = null;
		if( annotationArea != null ) {
			// The references shown come from the first frame with file references below a step or
			// scene, not necessarily from the focused element itself.
			element = findFrameWithReferences( annotationArea.getElement());
		}
		if( fReferencesGroup != null ) {
			fReferencesGroup.setElement( element );
		}
		if( fReferenceTitleStrip != null ) {
			// With an element the title becomes "<enumeration label>: <referenced files text>",
			// e.g. label L gives "L: " followed by the localized text.
			String str = fI18n.format( Messages.REFERENCED_FILES );
			if( element != null ) {
				final String elementText = element.getEnumerationLabel();
				str = elementText + ": " + str; //$NON-NLS-1$
			}
			fReferenceTitleStrip.setText( str );
		}
	}


	/**
	 * Steps and scenes resolve to their first child frame that has non-empty file references, or
	 * null when there is none; any other element, including null, is returned unchanged.
	 */
	static final ScriptElement findFrameWithReferences(final ScriptElement element) {

		if( element instanceof Step ) {
			return findFrameWithReferencesStep( element );
		}
		else if( element instanceof Scene ) {
			return findFrameWithReferencesScene( element );
		}
		else {
			return element;
		}
	}


	/**
	 * Scans child scenes in order and returns the first matching frame found in any of them.
	 */
	static final ScriptElement findFrameWithReferencesStep(final ScriptElement element) {

		final ScriptElementList scenes = element.getChildren();
		for( ScriptElement scene : scenes ) {
			final ScriptElement frame = findFrameWithReferencesScene( scene );
			if( frame != null ) {
				return frame;
			}
		}
		return null;
	}


	/**
	 * Children that do not implement ElementWithReferences are skipped, as are those with an empty
	 * reference list.
	 */
	static final ScriptElement findFrameWithReferencesScene(final ScriptElement element) {

		final ScriptElementList frames = element.getChildren();
		for( ScriptElement frame : frames ) {
			if( frame instanceof ElementWithReferences ) {
				if( ! ( ( ElementWithReferences ) frame ).getFileReferences()
						.isEmpty() ) {
					return frame;
				}
			}
		}
		return null;
	}


	private void setContentMode(final ContentMode mode) {

		// Asking for the current mode is a no-op, so restoring an unchanged mode does not rebuild
		// the manager.
		if( fContentMode == mode ) {
			return;
		}

		fContentMode = mode;
		adoptContentMode();
		adoptContentModeActions();
	}


	/**
	 * Each call builds a fresh manager; setContentManager detaches the previous one.
	 */
	private void adoptContentMode() {

		switch( fContentMode ) {
			case SINGLE_ANNOTATIONS :
				setContentManager( new ContentManagerSingle( fDocument,
															fSelectionProvider ) );
				break;
			case ALL_ANNOTATIONS :
				setContentManager( new ContentManagerAll( fDocument,
														fSelectionProvider ) );
				break;
		}
	}


	private void adoptContentModeActions() {
		fSetSingleAnnotationsAction.setChecked( fContentMode ==
												ContentMode.SINGLE_ANNOTATIONS );
		fSetAllAnnotationsAction.setChecked( fContentMode ==
											 ContentMode.ALL_ANNOTATIONS );
	}


	/**
	 * The fullscreen listener is fetched once, so the same listener is removed from the old
	 * manager and added to the new one.
	 */
	private void setContentManager(final ContentManager contentManager) {

		if( fContentManager == contentManager ) {
			return;
		}

		final MainPanelWithFullscreenSupport.FullscreenMouseListener listener =
				getFullscreenMouseListener();

		if( fContentManager != null ) {
			if( listener != null ) {
				fContentManager.removeFullscreenMouseListener( listener );
			}

			fContentManager.setAnnotationsPanel( null );
		}

		fContentManager = contentManager;

		if( fContentManager != null ) {

			// Levels and text scope are pushed before setAnnotationsPanel links the manager to
			// this panel.
			fContentManager.setRequestedElementLevels( fRequestedElementLevels );
			fContentManager.setTextScope( fDocumentTextScope.getTextScope() );
			fContentManager.setAnnotationsPanel( this );
			if( listener != null ) {
				fContentManager.addFullscreenMouseListener( listener );
			}
		}
	}


	/**
	 * Descends through the first child of a step and then of a scene, and returns a result only
	 * when that ends on a Frame. A step whose first scene starts with a frame yields that frame; a
	 * childless step yields null.
	 */
	private static ScriptElement getAnnotationContainerElement(final ScriptElement element) {
		ScriptElement element2 = element;
		if( ( element2 instanceof Step ) && ( element2.hasChildren() ) ) {
			element2 = element2.getChildren().get( 0 );
		}
		if( ( element2 instanceof Scene ) && element2.hasChildren() ) {
			element2 = element2.getChildren().get( 0 );
		}
		if( element2 instanceof Frame ) {
			return element2;
		}
		else {
			return null;
		}
	}


	/**
	 * Re-entrancy guard for showReferencesArea; it is reset in the finally block on every path,
	 * including the early return.
	 */
	private boolean fInsideShowReferencesArea = false;

	private void showReferencesArea(final boolean visible) {

		if( fInsideShowReferencesArea ) {
			return;
		}

		try {
			fInsideShowReferencesArea = true;

			if( ( fReferencesGroup == null ) ||
				fReferencesGroup.isDisposed() ) {

				return;
			}

			fShowReferencesAction.setChecked( visible );
			fReferenceTitleStrip.setExpanded( visible );

			// The height is captured before hiding, because once the group is hidden the sash
			// would report no useful size; a zero size keeps the previous value.
			if( ! visible ) {
				final int h = fAnimatedSashForm
						.getLayoutSize( fReferencesGroup );
				if( h > 0 ) {
					fReferencesHeight = h;
				}
			}

			fAnimatedSashForm
					.setChildVisible( fReferencesGroup,
									  visible,
									  fReferencesHeight );
		}
		finally {
			fInsideShowReferencesArea = false;
		}
	}


	/**
	 * Assigns the annotation property of the focused element's container frame to the document's
	 * template property, with the action passed as the source; it does nothing without a manager,
	 * a focused area or a resolvable frame.
	 */
	private class SaveAnnotationAsTemplateAction
		extends Action
	{

		SaveAnnotationAsTemplateAction() {
			super( fI18n.format( Messages.ANNOTATIONS_PANEL_SAVE_AS_TEMPLATE ),
				   AS_PUSH_BUTTON );
		}


		@Override
		public void run() {
			if( fContentManager == null ) {
				return;
			}

			final AnnotationArea aa = fContentManager
					.getCurrentAnnotationArea();
			if( aa == null ) {
				return;
			}

			ScriptElement element = aa.getElement();

			element = getAnnotationContainerElement( element );
			if( element == null ) {
				return;
			}

			final TextProperty textFrame = ( TextProperty ) element.findProperty( PropertyIDs.ANNOTATIONS );
			final TextProperty textTemplate = ( TextProperty ) fDocument.findProperty( PropertyIDs.ANNOTATIONS_TEMPLATE );
			textTemplate.assign( this, textFrame );
		}
	}

	/**
	 * Same lookup as the save action but the reverse direction: the document template is assigned
	 * to the frame's annotation property.
	 */
	private class LoadAnnotationFromTemplateAction
		extends Action
	{

		LoadAnnotationFromTemplateAction() {
			super( fI18n.format( Messages.ANNOTATIONS_PANEL_LOAD_FROM_TEMPLATE ),
				   AS_PUSH_BUTTON );
		}


		@Override
		public void run() {
			if( fContentManager == null ) {
				return;
			}

			final AnnotationArea aa = fContentManager
					.getCurrentAnnotationArea();
			if( aa == null ) {
				return;
			}

			ScriptElement element = aa.getElement();

			element = getAnnotationContainerElement( element );
			if( element == null ) {
				return;
			}

			final TextProperty textFrame = ( TextProperty ) element.findProperty( PropertyIDs.ANNOTATIONS );
			final TextProperty textTemplate = ( TextProperty ) fDocument.findProperty( PropertyIDs.ANNOTATIONS_TEMPLATE );
			textFrame.assign( this, textTemplate );
		}
	}

	private class SetContentModeAction
		extends Action
	{

		private final ContentMode fMode;


		public SetContentModeAction(final String text, final ContentMode mode) {

			super( text, AS_RADIO_BUTTON );
			fMode = mode;
		}


		/**
		 * The mode is persisted right away instead of waiting for the next storeSettings.
		 */
		@Override
		public void run() {

			setContentMode( fMode );
			storeGlobalSettings();
		}
	}


	private class ClearTemplateAction
		extends Action
	{
		public ClearTemplateAction()
		{
			super( fI18n.format( Messages.ANNOTATIONS_PANEL_CLEAR_TEMPLATE ),
				   Action.AS_PUSH_BUTTON );
		}


		@Override
		public void run() {
			// The clearing is wrapped in a compound edit labelled with the action text; finally
			// closes it even when clearing throws.
			try {
				fDocument.startCompoundEdit();
				final TextProperty prop = ( TextProperty ) fDocument
						.findProperty( PropertyIDs.ANNOTATIONS_TEMPLATE );
				clearTextProperty( prop );
			}
			finally {
				fDocument.endCompoundEdit( getText() );
			}
		}
	}


	private class ClearAllAction
		extends Action
	{
		public ClearAllAction()
		{
			super( fI18n.format( Messages.ANNOTATIONS_PANEL_CLEAR_ALL ),
				   Action.AS_PUSH_BUTTON );
		}


		@Override
		public void run() {

			// Frames are taken from the currently selected plot when a plot selection provider
			// exists, otherwise from the whole document, and are collected before the compound
			// edit starts.
			final ScriptElementList frames = new ScriptElementList();

			Plot plot = fDocument;
			final PlotSelectionProvider plotSelectionProvider = getPlotSelectionProvider();
			if( plotSelectionProvider != null ) {
				plot = plotSelectionProvider.getCurrentPlot();
			}
			ElementManager.getAllFrames( plot, frames );

			try {
				fDocument.startCompoundEdit();

				// Every frame's annotations are cleared inside a single compound edit.
				for( final ScriptElement frame : frames ) {
					final TextProperty prop = ( TextProperty ) frame
							.findProperty( PropertyIDs.ANNOTATIONS );
					clearTextProperty( prop );
				}
			}
			finally {
				fDocument.endCompoundEdit( getText() );
			}
		}
	}


	/**
	 * A null property is skipped, and only non-empty text is replaced, so frames that are already
	 * empty cause no change; the cleared text takes the document's default character style.
	 */
	private void clearTextProperty(final TextProperty textProperty) {
		if( textProperty == null ) {
			return;
		}

		final Document doc = textProperty.getValue();
		if( doc.getTextLength() > 0 ) {
			doc.setText( "", doc.getDefaultCharacterStyle() );
		}
	}


	@Override
	protected ScriptDocument getDocument() {
		return fDocument;
	}


	@Override
	protected Plot getPlot() {
		return null;
	}


	/**
	 * The panel supplies help content in English and German through these two generators.
	 */
	@Override
	protected MainPanelWithHelp.HelpGenerator getHelpGeneratorEnglish() {
		return new HelpGeneratorEnglish();
	}


	@Override
	protected MainPanelWithHelp.HelpGenerator getHelpGeneratorGerman() {
		return new HelpGeneratorGerman();
	}
}
