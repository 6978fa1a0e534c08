package com.obrivik.model.textsettings;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.PropertyEvent;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.ParagraphStyle;

import java.util.UUID;

/**
 * A proxy template forwards all calls to the current template of the text
 * settings for which it is a proxy.
 */
public class ProxyTextSettingsTemplate extends TextSettingsTemplate {

	private TextSettings fProxiedTextSettings;

	/**
	 * Only text style changes matter. Property changes on the proxied settings are ignored.
	 */
	private final TextSettings.TextSettingsListener fProxyListener = new TextSettings.TextSettingsListener() {

		@Override
		public void propertyChanged(ScriptElement element,
				PropertyEvent propertyEvent) {
			/* We ignore this. */
		}

		@Override
		public void textStylesChanged(TextSettings textSettings) {
			/*
			 * If we are used as current template propagate change to styles.
			 */
			ScriptElement parent = getParent();
			if (!(parent instanceof TextSettings)) {
				return;
			}
			TextSettings parentTextSettings = (TextSettings) parent;
			// Acts only while this proxy is its parent's current template; otherwise the parent's
			// styles do not depend on it.
			if (parentTextSettings.getCurrentTemplate() == ProxyTextSettingsTemplate.this) {
				parentTextSettings.adoptTextStyleSettings();
			}
		}
	};

	/**
	 *
	 * @param textSettings
	 *            the text settings to be proxied.
	 */
	public ProxyTextSettingsTemplate(UUID uuid, TextSettings textSettings) {
		super(uuid, textSettings, true);
		// Also registers the listener on the proxied settings.
		setProxiedTextSettings(textSettings);
	}

	ProxyTextSettingsTemplate(I18n i18n,
			ProxyTextSettingsTemplate protoptype, CloneFactory cloneFactory) {
		super(i18n, protoptype, cloneFactory);
		// The clone proxies the same settings and registers its own listener there.
		setProxiedTextSettings(protoptype.fProxiedTextSettings);
	}

	@Override
	public ScriptElement clone() {
		return new ProxyTextSettingsTemplate(fI18n, this, null);
	}

	@Override
	public ScriptElement clone(I18n i18n, CloneFactory cloneFactory) {
		return new ProxyTextSettingsTemplate(i18n, this, cloneFactory);
	}

	@Override
	PageModel createPageModel(TextSettings textSettings,
			CharacterStyle textStyle, ParagraphStyle paragraphStyle,
			boolean preciseFontSizeOnly, boolean noMathFont) {

		/*
		 * Lookup current template in forwarding. This will cause
		 * recursion if in forwarding TextSettings there is a forwarding
		 * template. The client using proxy templates must avoid to create
		 * such loops.
		 */
		TextSettingsTemplate template = fProxiedTextSettings
				.getCurrentTemplate();

		/* Forward call. */
		return template.createPageModel(textSettings, textStyle, paragraphStyle,
				preciseFontSizeOnly, noMathFont);
	}

	@Override
	void applyToTextSettings(TextSettings textSettings) {

		/*
		 * Forward to the five-argument variant of the proxied current
		 * template instead of this single-argument one.
		 */
		fProxiedTextSettings.getCurrentTemplate().applyToTextSettings(
				textSettings, null, null, null, null);
	}

	/**
	 * Each header and footer getter looks up the proxied current template on every call, so it
	 * follows template switches. With null proxied settings these calls throw.
	 */
	@Override
	public HeaderFooterSettings getHeaderSettings() {
		return fProxiedTextSettings.getCurrentTemplate().getHeaderSettings();
	}

	@Override
	public HeaderFooterSettings getHeaderSettingsForEvenPages() {
		return fProxiedTextSettings.getCurrentTemplate()
				.getHeaderSettingsForEvenPages();
	}

	@Override
	public HeaderFooterSettings getHeaderSettingsForOddPages() {
		return fProxiedTextSettings.getCurrentTemplate()
				.getHeaderSettingsForOddPages();
	}

	@Override
	public HeaderFooterSettings getFooterSettings() {
		return fProxiedTextSettings.getCurrentTemplate().getFooterSettings();
	}

	@Override
	public HeaderFooterSettings getFooterSettingsForEvenPages() {
		return fProxiedTextSettings.getCurrentTemplate()
				.getFooterSettingsForEvenPages();
	}

	@Override
	public HeaderFooterSettings getFooterSettingsForOddPages() {
		return fProxiedTextSettings.getCurrentTemplate()
				.getFooterSettingsForOddPages();
	}

	public final void setProxiedTextSettings(TextSettings proxiedTextSettings) {
		// Same instance is a no-op, which keeps the listener from being added twice.
		if (fProxiedTextSettings == proxiedTextSettings) {
			return;
		}
		// Detach from the old settings first, so they stop notifying this proxy.
		if (fProxiedTextSettings != null) {
			fProxiedTextSettings.removeListener(fProxyListener);
		}
		fProxiedTextSettings = proxiedTextSettings;
		// Null is accepted and leaves the proxy without a listener, but the forwarding methods
		// then fail.
		if (fProxiedTextSettings != null) {
			fProxiedTextSettings.addListener(fProxyListener);
		}
	}

	public final TextSettings getProxiedTextSettings() {
		return fProxiedTextSettings;
	}
}
