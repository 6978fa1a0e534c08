package com.obrivik.ui.swt.settingspanel;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.settings.Settings;

import org.eclipse.swt.widgets.Composite;

/**
 * Base of the pages of the application preferences; the pages store their values in the
 * application settings. A page can tell that a change takes effect only after a restart.
 */
public abstract class AbstractAppSettingsView extends AbstractSettingsView {

	/**
	 * Is told when a page's need of a restart changed.
	 */
	public interface Listener {
		void restartRequiredChanged();
	}

	protected final Settings fAppSettings;
	private Listener fListener;

	public AbstractAppSettingsView(Composite parent, I18n i18n, Settings appSettings) {
		super(parent, i18n);
		fAppSettings = appSettings;
	}

	public void setListener(Listener listener) {
		fListener = listener;
	}

	/**
	 * @return true if a changed setting of this page takes effect only after a restart
	 */
	public boolean isRestartRequired() {
		return false;
	}

	protected void fireRestartRequiredChanged() {
		if (fListener != null) {
			fListener.restartRequiredChanged();
		}
	}
}
