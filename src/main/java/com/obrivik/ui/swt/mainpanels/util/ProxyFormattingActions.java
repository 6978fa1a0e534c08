/*
 * Builds a fixed set of toolbar formatting controls that stay on the toolbar while the text editor
 * behind them changes: a font name and size widget, check-box and push-button proxies, and four
 * colour managers. setTextEditor and updateTextFormatActions point each proxy at the matching
 * action of the current editor, or at null when there is no editor, and enable or disable the
 * groups to match. setToolBarManager adds all items to a manager in a fixed order with named
 * separators. After that, setActionsVisible shows or hides the font, alignment and indent groups
 * by looking the items up in that manager. The font widget is only built when the toolbar creates
 * its control, so at that moment it reads the shared fTextEditor field.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.i18n.I18n;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.text.FontManagerFontListProvider;
import com.obrivik.ui.swt.text.FontNameSizeWidget;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.util.DefaultColorSelectionModels;
import com.obrivik.ui.swt.util.ProxyAction;
import com.obrivik.ui.swt.util.TextColorActionManager;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Wrapper for text formatting actions, to be used in the toolbar.
 *
 */
public class ProxyFormattingActions {
	/**
	 * Right margin in unscaled units for the font widget's GridLayout, passed through
	 * WidgetFactory.getScaledSize before use; with 0 the widget gets no extra space on its right.
	 */
	protected static final int kRightMargin = 0;

	protected final ControlContribution fFontNameSizeItem;
	/**
	 * Null until the toolbar calls createControl on fFontNameSizeItem, and it may later be
	 * disposed along with the toolbar, so every use checks for both cases.
	 */
	protected FontNameSizeWidget fFontNameSizeWidget;

	protected final ProxyAction fBoldAction;
	protected final ProxyAction fItalicAction;

	protected final TextColorActionManager fUnderlineColorActionManager;
	protected final TextColorActionManager fStrikeThroughColorActionManager;

	protected final ProxyAction fAllCapsAction;

	protected final TextColorActionManager fBackgroundColorActionManager;
	protected final TextColorActionManager fForegroundColorActionManager;

	protected final ProxyAction fBulletListAction;
	protected final ProxyAction fNumberedListAction;

	protected final ProxyAction fIncreaseIndentAction;
	protected final ProxyAction fDecreaseIndentAction;

	protected final ProxyAction fAlignLeftAction;
	protected final ProxyAction fAlignCenterAction;
	protected final ProxyAction fAlignRightAction;
	protected final ProxyAction fAlignJustifyAction;

	protected final ProxyAction fInsertImageAction;

	/**
	 * These arrays let addActions place each group after its separator and let setItemsVisible
	 * toggle a whole group; the array order is the toolbar order.
	 */
	protected final Action[] fIndentsActions;
	protected final Action[] fAlignmentActions;

	/**
	 * Null until setToolBarManager receives a manager; setActionsVisible does nothing while it is
	 * null.
	 */
	protected ToolBarManager fToolBarManager;
	/**
	 * The last editor given to setTextEditor; it is read again when the font widget is created
	 * later, so the widget starts out bound to that editor's font actions.
	 */
	protected TextEditor fTextEditor;

	/** Flag for the alignment actions. */
	public static final int ENABLE_ALIGNMENTS = 1;
	/** Flag for the indentation and list actions. */
	public static final int ENABLE_INDENTS = 2;
	/** Flag for the font name and size selection. */
	public static final int ENABLE_FONT_SELECTION = 4;

	/**
	 * Creates and initializes the actions.
	 *
	 * @param i18n
	 *               provides i18n
	 */
	public ProxyFormattingActions(final I18n i18n) {
		// The contribution creates its widget only when the toolbar is filled, which can be after
		// setTextEditor has already run.
		fFontNameSizeItem = new ControlContribution("font") { //$NON-NLS-1$
			@Override
			protected Control createControl(final Composite parent) {
				int style= 0;
				if (ObriVik.runsOnMacOSX())
					style|= 0x40000;
				final FontNameSizeWidget textWidget = new FontNameSizeWidget(parent, style, i18n, new FontManagerFontListProvider(ObriVik.getFontManager()));
				// Stored before the update call because updateFontNameSizeWidget returns early
				// while this field is still null.
				fFontNameSizeWidget= textWidget;
				updateFontNameSizeWidget(fTextEditor);

				// Only a GridLayout has marginRight; pack recomputes the size so the toolbar
				// reserves the new width.
				if (textWidget.getLayout() instanceof GridLayout) {
					((GridLayout)textWidget.getLayout()).marginRight= WidgetFactory.getScaledSize(kRightMargin);
					textWidget.pack();
				}
				return textWidget;
			}
		};

		// Bold, italic and all caps are check boxes; like every proxy here, they have no editor
		// action behind them until updateTextFormatActions sets one.
		fBoldAction = new ProxyAction(i18n.format(Messages.TEXTS_BOLD), "format text bold", IAction.AS_CHECK_BOX); //$NON-NLS-1$
		fItalicAction = new ProxyAction(i18n.format(Messages.TEXTS_ITALIC), "format text italic", IAction.AS_CHECK_BOX); //$NON-NLS-1$
		fAllCapsAction = new ProxyAction(i18n.format(Messages.TEXTS_ALL_CAPS), "format text all caps", IAction.AS_CHECK_BOX); //$NON-NLS-1$

		fBulletListAction = new ProxyAction(i18n.format(Messages.TEXTS_BULLET_LIST), "format list unordered", IAction.AS_CHECK_BOX); //$NON-NLS-1$
		fNumberedListAction = new ProxyAction(i18n.format(Messages.TEXTS_NUMBERED_LIST), "format list ordered", IAction.AS_CHECK_BOX); //$NON-NLS-1$

		fIncreaseIndentAction = new ProxyAction(i18n.format(Messages.TEXTS_INCREASE_INDENTATION), "format indent more", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$
		fDecreaseIndentAction = new ProxyAction(i18n.format(Messages.TEXTS_DECREASE_INDENTATION), "format indent less", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$

		fAlignLeftAction = new ProxyAction(i18n.format(Messages.TEXTS_ALIGN_LEFT), "format justify left", IAction.AS_CHECK_BOX); //$NON-NLS-1$
		fAlignCenterAction = new ProxyAction(i18n.format(Messages.TEXTS_ALIGN_CENTER), "format justify center", IAction.AS_CHECK_BOX); //$NON-NLS-1$
		fAlignRightAction = new ProxyAction(i18n.format(Messages.TEXTS_ALIGN_RIGHT), "format justify right", IAction.AS_CHECK_BOX); //$NON-NLS-1$
		fAlignJustifyAction = new ProxyAction(i18n.format(Messages.TEXTS_ALIGN_JUSTIFY), "format justify fill", IAction.AS_CHECK_BOX); //$NON-NLS-1$

		fInsertImageAction = new ProxyAction(i18n.format(Messages.TEXTS_INSERT_IMAGE), "insert image", IAction.AS_PUSH_BUTTON); //$NON-NLS-1$

		// Each anonymous subclass only chooses which editor factory builds its radio-style colour
		// action. Underline and strike-through pass no initial colour and no colour embedding,
		// while text colour and background colour below start at black and white and show the
		// action colour.
		fUnderlineColorActionManager = new TextColorActionManager(i18n,
				DefaultColorSelectionModels.getUnderlineColorSelectionModel(i18n),
				i18n.format(com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_UNDERLINE) + " " + ToolTipUtils.getStringForShortcutToolTip(SWT.MOD1 | 'U'), //$NON-NLS-1$
				"format text underline", //$NON-NLS-1$
				null, TextColorActionManager.EmbedColorMode.NO_COLOR_EMBEDDING) {
			@Override
			protected TextEditor.ColorAction createColorAction(final TextEditor textEditor, final Color initialColor) {
				return textEditor.createUnderlineColorAction(initialColor, IAction.AS_RADIO_BUTTON);
			}
		};
		fStrikeThroughColorActionManager = new TextColorActionManager(i18n,
				DefaultColorSelectionModels.getStrikeColorSelectionModel(i18n),
				i18n.format(com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_STRIKE_OUT),
				"format text strikethrough", //$NON-NLS-1$
				null, TextColorActionManager.EmbedColorMode.NO_COLOR_EMBEDDING) {
			@Override
			protected TextEditor.ColorAction createColorAction(final TextEditor textEditor, final Color initialColor) {
				return textEditor.createStrikeThroughColorAction(initialColor, IAction.AS_RADIO_BUTTON);
			}
		};
		fForegroundColorActionManager = new TextColorActionManager(i18n,
				DefaultColorSelectionModels.getForegroundColorSelectionModel(i18n),
				i18n.format(Messages.TEXTS_TEXT_COLOR),
				"format text color overlay", //$NON-NLS-1$
				new Color(0, 0, 0), TextColorActionManager.EmbedColorMode.SHOW_ACTION_COLOR) {
			@Override
			protected TextEditor.ColorAction createColorAction(final TextEditor textEditor, final Color initialColor) {
				return textEditor.createForegroundColorAction(initialColor, IAction.AS_RADIO_BUTTON);
			}
		};
		fBackgroundColorActionManager = new TextColorActionManager(i18n,
				DefaultColorSelectionModels.getBackgroundColorSelectionModel(i18n),
				i18n.format(Messages.TEXTS_BACKGROUND_COLOR),
				"format text highlight overlay", //$NON-NLS-1$
				new Color(255, 255, 255), TextColorActionManager.EmbedColorMode.SHOW_ACTION_COLOR) {
			@Override
			protected TextEditor.ColorAction createColorAction(final TextEditor textEditor, final Color initialColor) {
				return textEditor.createBackgroundColorAction(initialColor, IAction.AS_RADIO_BUTTON);
			}
		};

		// Both arrays hold the same instances as the fields, so enabling or rebinding a field also
		// affects the group that is shown or hidden.
		fIndentsActions= new Action[] {
				fBulletListAction,
				fNumberedListAction,
				fIncreaseIndentAction,
				fDecreaseIndentAction
		};
		fAlignmentActions= new Action[] {
				fAlignLeftAction,
				fAlignCenterAction,
				fAlignRightAction,
				fAlignJustifyAction
		};
	}

	/**
	 * @return the action to insert images
	 */
	public Action getInsertImageAction() {
		return fInsertImageAction;
	}

	/**
	 * Sets the {@link ToolBarManager}
	 *
	 * @param toolBarManager
	 *               the toolbar manager to use
	 */
	public void setToolBarManager(final ToolBarManager toolBarManager) {
		// The same manager means the items are already there; without this check, a repeated call
		// would add every item a second time.
		if (fToolBarManager == toolBarManager)
			return;

		fToolBarManager= toolBarManager;
		// A new non-null manager gets all the items, and any previous manager is left as it is.
		// Setting null instead disposes the menus of the four colour managers.
		if (fToolBarManager != null) {
			addActions(fToolBarManager);
		} else {
			fUnderlineColorActionManager.disposeMenu();
			fStrikeThroughColorActionManager.disposeMenu();
			fForegroundColorActionManager.disposeMenu();
			fBackgroundColorActionManager.disposeMenu();
		}
	}

	/**
	 * Sets the active text editor and updates the actions if it has changed.
	 *
	 * @param textEditor
	 *               the text editor
	 */
	public final void setTextEditor(final TextEditor textEditor) {
		// The identity check skips rebinding all proxies when the same editor is set again; null
		// is a valid value and disables the actions.
		if (textEditor == fTextEditor)
			return;

		fTextEditor= textEditor;
		updateTextFormatActions(fTextEditor);
	}

	/**
	 * Sets the visibility of the actions.
	 *
	 * @param actions
	 *               the bit mask of actions to enable. One of {@link #ENABLE_ALIGNMENTS}, {@link #ENABLE_INDENTS} or {@link #ENABLE_FONT_SELECTION}.
	 */
	public void setActionsVisible(final int actions) {
		if (fToolBarManager == null)
			return;

		// Each group is processed even after an earlier one reports a change, and the toolbar is
		// refreshed once at the end, only if some item's visibility actually changed. Example:
		// actions = 5 (ENABLE_FONT_SELECTION | ENABLE_ALIGNMENTS) shows the font widget and the
		// four alignment buttons and hides the four list and indent buttons.
		boolean updated= false;
		if (setFontFormattingActionsVisible(fToolBarManager, (actions & ENABLE_FONT_SELECTION) != 0))
			updated= true;
		if (setAlignmentActionsVisible(fToolBarManager, (actions & ENABLE_ALIGNMENTS) != 0))
			updated= true;
		if (setIndentActionsVisible(fToolBarManager, (actions & ENABLE_INDENTS) != 0))
			updated= true;
		if (updated)
			fToolBarManager.update(true);
	}

	/**
	 * Sets the state of the default formatting actions.
	 *
	 * @param enabled
	 *               the new state
	 */
	public void setDefaultFormattingActionsEnabled(final boolean enabled) {
		// Covers character formatting and image insertion; alignment, list and indent actions are
		// switched by setExtraFormattingActionsEnabled instead.
		fBoldAction.setEnabled(enabled);
		fItalicAction.setEnabled(enabled);
		fUnderlineColorActionManager.setEnabled(enabled);
		fStrikeThroughColorActionManager.setEnabled(enabled);
		fAllCapsAction.setEnabled(enabled);
		fForegroundColorActionManager.setEnabled(enabled);
		fBackgroundColorActionManager.setEnabled(enabled);
		fInsertImageAction.setEnabled(enabled);
	}

	/**
	 * Sets the state of the advanced formatting actions.
	 *
	 * @param enabled
	 *               the new state
	 */
	public void setExtraFormattingActionsEnabled(final boolean enabled) {
		fAlignLeftAction.setEnabled(enabled);
		fAlignCenterAction.setEnabled(enabled);
		fAlignRightAction.setEnabled(enabled);
		fAlignJustifyAction.setEnabled(enabled);
		fBulletListAction.setEnabled(enabled);
		fNumberedListAction.setEnabled(enabled);
		fIncreaseIndentAction.setEnabled(enabled);
		fDecreaseIndentAction.setEnabled(enabled);
	}

	/**
	 * If <code>true</code>, show font name and font size actions.
	 * <p>
	 * May be overridden by subclasses.
	 * </p>
	 *
	 * @return <code>true</code> to show font formatting actions by default, <code>false</code> otherwise
	 */
	protected boolean showFontSelectionActions() {
		return true;
	}

	/**
	 * If <code>true</code>, show advanced formatting actions (indentation, lists).
	 * <p>
	 * May be overridden by subclasses.
	 * </p>
	 *
	 * @return <code>true</code> to show extra formatting actions by default, <code>false</code> otherwise
	 */
	protected boolean showExtraActions() {
		return true;
	}

	/**
	 * The order of the adds is the order on screen; the separators named formatting, alignments,
	 * indents and insert mark the groups. setToolBarManager calls this once for each new non-null
	 * manager.
	 */
	protected void addActions(final ToolBarManager toolBarManager) {
		toolBarManager.add(new Separator("formatting")); //$NON-NLS-1$
		toolBarManager.add(fFontNameSizeItem);
		toolBarManager.add(fBoldAction);
		toolBarManager.add(fItalicAction);
		fUnderlineColorActionManager.addActions(toolBarManager);
		fStrikeThroughColorActionManager.addActions(toolBarManager);
		toolBarManager.add(fAllCapsAction);
		fForegroundColorActionManager.addActions(toolBarManager);
		fBackgroundColorActionManager.addActions(toolBarManager);

		toolBarManager.add(new Separator("alignments")); //$NON-NLS-1$
		for (final Action action : fAlignmentActions) {
			toolBarManager.add(action);
		}
		toolBarManager.add(new Separator("indents")); //$NON-NLS-1$
		for (final Action action : fIndentsActions) {
			toolBarManager.add(action);
		}
		toolBarManager.add(new Separator("insert")); //$NON-NLS-1$
		toolBarManager.add(fInsertImageAction);
	}

	protected final boolean setAlignmentActionsVisible(final ToolBarManager toolBarManager, final boolean visible) {
		return setItemsVisible(toolBarManager, fAlignmentActions, visible);
	}

	protected final boolean setIndentActionsVisible(final ToolBarManager toolBarManager, final boolean visible) {
		return setItemsVisible(toolBarManager, fIndentsActions, visible);
	}

	/**
	 * The manager argument is not used, because the font contribution item is held directly rather
	 * than found by id.
	 */
	protected final boolean setFontFormattingActionsVisible(final ToolBarManager toolBarManager, final boolean visible) {
		return setItemVisible(fFontNameSizeItem, visible);
	}

	/**
	 * Updates this instance's actions for the given text editor, using the flags returned by
	 * {@link #showFontSelectionActions()} and {@link #showExtraActions()}.
	 *
	 * @param textEditor
	 *               the text editor to use
	 *
	 * @see #updateTextFormatActions(TextEditor, int)
	 * @see #setDefaultFormattingActionsEnabled(boolean)
	 * @see #setExtraFormattingActionsEnabled(boolean)
	 */
	public void updateTextFormatActions(final TextEditor textEditor) {
		// ENABLE_ALIGNMENTS is always set, so whenever an editor is given the extra formatting
		// actions are enabled whatever showExtraActions returns; that hook only adds the
		// ENABLE_INDENTS bit. With both hooks returning true the mask is 1 | 4 | 2 = 7.
		int flags= ENABLE_ALIGNMENTS;
		if (showFontSelectionActions())
			flags |= ENABLE_FONT_SELECTION;
		if (showExtraActions())
			flags |= ENABLE_INDENTS;

		updateTextFormatActions(textEditor, flags);
	}

	/**
	 * Updates this instance's actions, and enables/disables them depending on whether a text editor is given and on the flags.
	 *
	 * <p>
	 * Calls {@link #setDefaultFormattingActionsEnabled(boolean)} and {@link #setExtraFormattingActionsEnabled(boolean)}.
	 * </p>
	 *
	 * @param textEditor
	 *               the text editor to update, may be <code>null</code>
	 * @param flags
	 *               the bit mask of actions to enable. One of {@link #ENABLE_ALIGNMENTS}, {@link #ENABLE_INDENTS} or {@link #ENABLE_FONT_SELECTION}.
	 */
	public void updateTextFormatActions(final TextEditor textEditor, final int flags) {
		// Only the presence of an editor decides the default actions' state; the extra actions
		// also need ENABLE_ALIGNMENTS or ENABLE_INDENTS in the mask.
		final boolean enable= textEditor != null;

		// Without ENABLE_FONT_SELECTION the font widget is given null and so unbound, even when an
		// editor exists.
		updateFontNameSizeWidget((flags & ENABLE_FONT_SELECTION) != 0 ? textEditor : null);
		setDefaultFormattingActionsEnabled(enable);
		setExtraFormattingActionsEnabled(enable && (flags & (ENABLE_ALIGNMENTS | ENABLE_INDENTS)) != 0);
		// The colour managers receive the editor even when it is null, leaving each to rebind or
		// clear its own colour actions.
		fUnderlineColorActionManager.updateActions(textEditor);
		fStrikeThroughColorActionManager.updateActions(textEditor);
		fForegroundColorActionManager.updateActions(textEditor);
		fBackgroundColorActionManager.updateActions(textEditor);

		if (textEditor != null) {
			// Each proxy is pointed at the editor action with the matching ActionID, for example
			// fAlignCenterAction at ALIGN_CENTERED.
			fBoldAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.BOLD));
			fItalicAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.ITALIC));

			fAllCapsAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.CAPS_STYLE_ALL));
			fBulletListAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.BULLET_LIST));
			fNumberedListAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.NUMBERED_LIST));
			fIncreaseIndentAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.INCREASE_INDENT));
			fDecreaseIndentAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.DECREASE_INDENT));

			fAlignLeftAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.ALIGN_LEFT));
			fAlignCenterAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.ALIGN_CENTERED));
			fAlignRightAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.ALIGN_RIGHT));
			fAlignJustifyAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.ALIGN_JUSTIFIED));

			fInsertImageAction.setProxiedAction(textEditor.getAction(TextEditor.ActionID.INSERT_IMAGE));
		} else {
			// Every proxy is detached so that none keeps pointing at the previous editor's
			// actions.
			fBoldAction.setProxiedAction(null);
			fItalicAction.setProxiedAction(null);

			fAllCapsAction.setProxiedAction(null);
			fBulletListAction.setProxiedAction(null);
			fNumberedListAction.setProxiedAction(null);
			fIncreaseIndentAction.setProxiedAction(null);
			fDecreaseIndentAction.setProxiedAction(null);

			fAlignLeftAction.setProxiedAction(null);
			fAlignCenterAction.setProxiedAction(null);
			fAlignRightAction.setProxiedAction(null);
			fAlignJustifyAction.setProxiedAction(null);

			fInsertImageAction.setProxiedAction(null);
		}
	}

	protected void updateFontNameSizeWidget(final TextEditor textEditor) {
		// Returns without effect before the toolbar has created the widget, or after the widget
		// was disposed with its toolbar.
		if (fFontNameSizeWidget == null || fFontNameSizeWidget.isDisposed())
			return;

		if (textEditor != null) {
			fFontNameSizeWidget.setFontNameAction(textEditor.getFontNameAction());
			fFontNameSizeWidget.setFontSizeAction(textEditor.getFontSizeAction());
		} else {
			fFontNameSizeWidget.setFontNameAction(null);
			fFontNameSizeWidget.setFontSizeAction(null);
		}
	}

	/**
	 * Detaches all twelve proxies and disposes the four colour managers; neither the font widget
	 * nor the toolbar manager is touched here.
	 */
	public void dispose() {
		fBoldAction.setProxiedAction(null);
		fItalicAction.setProxiedAction(null);
		fAllCapsAction.setProxiedAction(null);
		fBulletListAction.setProxiedAction(null);
		fNumberedListAction.setProxiedAction(null);
		fIncreaseIndentAction.setProxiedAction(null);
		fDecreaseIndentAction.setProxiedAction(null);
		fAlignLeftAction.setProxiedAction(null);
		fAlignCenterAction.setProxiedAction(null);
		fAlignRightAction.setProxiedAction(null);
		fAlignJustifyAction.setProxiedAction(null);
		fInsertImageAction.setProxiedAction(null);

		fUnderlineColorActionManager.dispose();
		fStrikeThroughColorActionManager.dispose();
		fForegroundColorActionManager.dispose();
		fBackgroundColorActionManager.dispose();
	}

	/**
	 * Looks each action up in the manager by its id, so an action only counts if the manager holds
	 * an item with that id; returns true when at least one item changed.
	 */
	protected static final boolean setItemsVisible(final ToolBarManager toolBarManager, final Action[] actions, final boolean visible) {
		boolean updated= false;
		for (final Action action : actions) {
			if (setItemVisible(toolBarManager, action.getId(), visible))
				updated= true;
		}
		return updated;
	}

	protected static final boolean setItemVisible(final ToolBarManager toolBarManager, final String id, final boolean visible) {
		return setItemVisible(toolBarManager.find(id), visible);
	}

	/**
	 * A null item (id not found) or an item already in the wanted state reports false, so callers
	 * refresh the toolbar only when something really changed.
	 */
	protected static final boolean setItemVisible(final IContributionItem contributionItem, final boolean visible) {
		if (contributionItem != null && contributionItem.isVisible() != visible) {
			contributionItem.setVisible(visible);
			return true;
		}
		return false;
	}
}
