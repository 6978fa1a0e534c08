package com.obrivik.ui.swt.util;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * An action that gets its state from another, proxied action.
 * <p>
 * The state includes <i>enabled</i>, <i>checked</i>, <i>tooltip text</i>
 * and optionally action text and icon. The text and icon of the
 * proxied action are used if {@link #setUseTextFromAction(boolean)}
 * and {@link #setUseImageDescriptorFromAction(boolean)} are enabled.
 * </p>
 */
public class ProxyAction extends IconAction {

	/**
	 * May be null. Then update() makes this action disabled and unchecked with no tooltip, and
	 * run() does nothing.
	 */
	private IAction fAction;
	/**
	 * This action's own text is kept apart from the shown text. Switching fUseTextFromAction off
	 * can then restore it.
	 */
	private String fText;
	private boolean fUseTextFromAction;
	private boolean fUseImageDescriptorFromAction;
	private IPropertyChangeListener fPropertyChangeListener;

	/**
	 * Creates a new {@link ProxyAction} using {@code id} for the
	 * action id and icon.
	 * @param text the text for the action
	 * @param id the action id, also used for the icon
	 */
	public ProxyAction(String text, String id) {
		this(text, id, id);
	}
	
	/**
	 * Creates a new {@link ProxyAction} using {@code id} for the
	 * action id and {@code iconName} as the icon file basename.
	 * @param text the text for the action
	 * @param id the action id
	 * @param iconName the basename of the icon file
	 */
	public ProxyAction(String text, String id, String iconName) {
		this(text, id, iconName, AS_PUSH_BUTTON);
	}
	
	/**
	 * Creates a new {@link ProxyAction} using {@code id} for the
	 * action id and icon.
	 * @param text the text for the action
	 * @param id the action id, also used for the icon
	 * @param style specific style for this action
	 */
	public ProxyAction(String text, String id, int style) {
		this(text, id, id, style);
	}

	/**
	 * Creates a new {@link ProxyAction} using {@code id} for the
	 * action id and {@code iconName} as the icon file basename.
	 * @param text the text for the action
	 * @param id the action id
	 * @param iconName the basename of the icon file
	 * @param style specific style for this action
	 */
	public ProxyAction(String text, String id,String iconName, int style) {
		super(text, id, iconName, style);
		fText = text;
		fUseTextFromAction = false;
		// Any property change on the proxied action re-syncs this action's state.
		fPropertyChangeListener = new IPropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent event) {
				update();
			}
		};
		// fAction is still null here, so this starts the action disabled and unchecked.
		update();
	}

	/**
	 * Creates a new {@link ProxyAction} for {@code proxy}, using
	 * {@code proxy}'s text.
	 * @param proxy the proxied action
	 */
	public ProxyAction(IAction proxy) {
		this(proxy.getText(), proxy);
	}

	/**
	 * Creates a new {@link ProxyAction} for {@code proxy}, using
	 * {@code text} for its text and {@code proxy}'s id, icon name and style.
	 * @param text the text for the action
	 * @param proxy the proxied action
	 */
	public ProxyAction(String text, IAction proxy) {
		this(text, proxy.getId(), getIconName(proxy), proxy.getStyle());
		// Must run after this(...) because the property listener is created there.
		setProxiedAction(proxy);
	}


	/**
	 * Without an IconAction, the proxied action's id serves as the icon name.
	 */
	private static String getIconName(IAction proxy) {
		if (proxy instanceof IconAction) {
			return ((IconAction)proxy).getIconName();
		} else {
			return proxy.getId();
		}
	}

	@Override
	public int getAccelerator() {
		int accel = super.getAccelerator();
		// 0 means no accelerator of its own, so the proxied action's accelerator is used instead.
		if (accel == 0 && fAction != null) {
			accel = fAction.getAccelerator();
		}
		return accel;
	}

	@Override
	public void setText(String text) {
		// Store the requested text before any substitution. A null or empty proxied text then
		// falls back to it.
		fText = text;
		if (fUseTextFromAction && fAction != null) {
			text = fAction.getText();
			if (text == null || text.length() == 0) {
				text = fText;
			}
		}
		super.setText(text);
	}

	/**
	 * Sets the proxied action for this action, which provides
	 * the state for this action.
	 * @param action the action to be proxied
	 */
	public final void setProxiedAction(IAction action) {
		// Setting the same action again would add its listener twice.
		if (fAction == action) {
			return;
		}
		// Detach from the old action first so its changes no longer drive this one.
		if (fAction != null) {
			fAction.removePropertyChangeListener(fPropertyChangeListener);
		}
		fAction = action;
		if (fAction != null) {
			fAction.addPropertyChangeListener(fPropertyChangeListener);
		}
		update();
	}

	/**
	 * Returns the proxied action for this one.
	 * @return the proxied action for this one.
	 */
	public final IAction getProxiedAction() {
		return fAction;
	}

	/**
	 * Decides whether this action imports its icon or not.
	 * <p>
	 * If this option is set, {@link #update()} changes
	 * this action icons with the ones of its proxyAction.
	 * </p>
	 * @param useImportedIcon if {@code true}, this action imports
	 * the icon from the proxied action
	 * @see #update()
	 */
	public final void setUseImageDescriptorFromAction(boolean useImportedIcon) {
		if (fUseImageDescriptorFromAction == useImportedIcon) {
			return;
		}
		fUseImageDescriptorFromAction = useImportedIcon;
		update();
	}

	/**
	 * Decides whether this action uses the proxied action's text or not.
	 * <p>
	 * If this option is set, the text of the proxied action is
	 * used. If the proxied action has no text, the custom text
	 * of this action is used instead.
	 * </p>
	 * @param useImportedMenu if {@code true}, this action uses
	 * the proxied action's text when it has one
	 * @see #update()
	 */
	public final void setUseTextFromAction(boolean useImportedMenu) {
		if (fUseTextFromAction == useImportedMenu) {
			return;
		}
		fUseTextFromAction = useImportedMenu;
		// Re-applies the stored text under the new rule.
		setText(fText);
	}
	
	@Override
	public void setChecked(boolean checked) {
		super.setChecked(checked);
		// Push the state only when it differs. The proxied action's change event calls update(),
		// which then finds both equal and stops, so the two never loop.
		if (fAction != null && (fAction.isChecked() != isChecked())) {
			fAction.setChecked(isChecked());
		}
	}

	@Override
	public void run() {
		if (fAction != null) {
			fAction.run();
		}
	}

	/**
	 * Checks and changes the state of fields using its proxiedAction.
	 * <p>
	 * The following fields of this action have been synchronized
	 * with the ones in the action proxied by this
	 * (in case the proxied one is not null).
	 * </p>
	 * <li>enabled</li>
	 * <li>checked</li>
	 * <li>text</li>
	 * <li>toolTipText</li>
	 * <li>imageDescriptor</li>
	 * <li>hoverImageDescriptor</li>
	 * <li>disabledImageDescriptor</li>
	 * <p>
	 * These same states are reduced at a minimum
	 * if its proxied action is {@code null}.
	 * </p>
	 */
	protected void update() {
		final boolean enabled = fAction != null && fAction.isEnabled();
		// Set only on a change, so that no property events fire when nothing differs.
		if (isEnabled() != enabled) {
			setEnabled(enabled);
		}
		final boolean checked = fAction != null && fAction.isChecked();
		if (isChecked() != checked) {
			setChecked(checked);
		}
		setText(fText);
		setToolTipText(fAction != null? fAction.getToolTipText() : null);
		// Images are copied only while the flag is on. Turning it off leaves the last copied
		// images in place.
		if (fUseImageDescriptorFromAction && fAction != null) {
			setImageDescriptor(fAction.getImageDescriptor());
			setHoverImageDescriptor(fAction.getHoverImageDescriptor());
			setDisabledImageDescriptor(fAction.getDisabledImageDescriptor());
		}
	}
}
