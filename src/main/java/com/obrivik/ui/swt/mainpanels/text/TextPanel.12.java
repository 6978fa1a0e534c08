package com.obrivik.ui.swt.mainpanels.text;
import com.obrivik.edit.ElementManager;
import com.obrivik.edit.PlotSelectionListener;
import com.obrivik.edit.ScriptElementSelectionListener;
import com.obrivik.edit.ScriptElementSelectionProvider;
import com.obrivik.exporters.LengthToPointConverter;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.textscope.DocumentTextScope;
import com.obrivik.model.textscope.TextScope;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.pagemodel.PageSubSet;
import com.obrivik.text.style.Margins;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.mainpanels.MainPanel;
import com.obrivik.ui.swt.mainpanels.MainPanelWithFullscreenSupport;
import com.obrivik.ui.swt.mainpanels.PanelTitleView;
import com.obrivik.ui.swt.mainpanels.text.generators.ExposeTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.ScriptTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TextGenerator;
import com.obrivik.ui.swt.mainpanels.text.generators.TreatmentTextGenerator;
import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;
import com.obrivik.ui.swt.mainpanels.text.parts.SceneHeadingTextPart;
import com.obrivik.ui.swt.pagedtext.CaretListener;
import com.obrivik.ui.swt.pagedtext.PageContentIteratorLogger;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.util.IconAction;
import com.obrivik.ui.swt.util.ShellProvider;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;

/**
 * The text panel shows the text pages of its text generators interchangeably.
 * 
 * @see ObriVik
 * @see TextGenerator
 * @see PagedText
 * 
 */
public class TextPanel extends MainPanelWithFullscreenSupport implements
		ScriptElementSelectionListener, PlotSelectionListener,
		DocumentTextScope.Listener, ShellProvider {
	/** The script document being edited. */
	private final ScriptDocument fDocument;
	/** The panel's selection provider. */
	private final ScriptElementSelectionProvider fSelectionProvider;
	/** The text generators. Only one is visible at a time. */
	private final ArrayList<TextGenerator> fGenerators;
	/** The currently visible text generator. */
	private TextGenerator fCurrentGenerator;
	/** Whether the panel is currently navigating. */
	private boolean fInitiatingNavigation = false;
	/** The expose mode text generator. */
	private final ExposeTextGenerator fExposeGenerator;
	/** The treatment mode text generator. */
	private final TreatmentTextGenerator fTreatmentGenerator;
	/** The script mode text generator. */
	private final ScriptTextGenerator fScriptGenerator;

	/** Common decorations for the text panel. */
	class PagedTextDecorations extends KeyboardFocusIndicator implements
			CaretListener {
		/** The text generator whose text is decorated. */
		private final TextGenerator fTextGenerator;
		/** The {@link PagedText} this {@link TextPanel} displays. */
		private final PagedText fPagedText;
		/** The current device's DPI. */
		private final int fDeviceDPI;
		/** Converts Lengths to points, for use in our measurements. */
		private final LengthToPointConverter fLengthConverter = new LengthToPointConverter();
		/** The highlight animations currently running. */
		private List<NewElementHighlightAnimation> fNewElementAnimations;

		/**
		 * Starts a highlight animation for a new {@link ScriptElement}.
		 * 
		 * @param element
		 *            the {@link ScriptElement} to highlight
		 */
		public void highlighElement(ScriptElement element) {
			fNewElementAnimations.add(new NewElementHighlightAnimation(TextPanel.this.getDisplay(),
					3000L, element));
		}

		/**
		 * @return the width of the overlay area, scaled to the current zoom
		 */
		private int getOverlayboundsTextOverlap() {
			// e.g. at scale 1.5 the overlay is 45 pixels wide.
			return (int) (30.0 * fPagedText.getScaleX());
		}

		/**
		 * Determines the overlay bounds of a text part next to the left page
		 * margin.
		 * <p>
		 * NOTE: Must not call with a non-null <code>ScriptElement</code> if the
		 * <code>ScriptElement</code> is not in the current generator.
		 * </p>
		 * 
		 * @param part
		 *            the text part to be analyzed - or <code>null</code>
		 * @return the overlay bounds, or <code>null</code> if they cannot be determined
		 */
		private Rectangle getElementOverlayBounds(ElementTextPart part) {
			if (part == null || !part.isInserted())
				return null;

			// Any failure while measuring yields null instead of an exception.
			try {
				int textLength = fPagedText.getCharCount();
				if (textLength == 0)
					return null;

				// Start text range after paragraph delimiter
				int start = part.getOffset();
				// Parts other than the first begin with a paragraph delimiter, which is skipped.
				if (!part.isFirst())
					start++;

				int end = part.getTextEnd();
				// The part may extend past the current text, so end is clamped to the character
				// count.
				if (end > textLength) // clamp to the current text length
					end = textLength;
				if (start < 0 || end < 0 || start > end)
					return null;

				// The union of the caret bounds at start and end spans every line of the part
				// vertically.
				Rectangle bounds = fPagedText.getTextBounds(start, start);
				bounds.add(fPagedText.getTextBounds(end, end));
				int maxLeft = fPagedText.getClientArea().x;
				// Without content the x position from the text bounds and the client area limit
				// are kept.
				if (fPagedText.hasContent()) {
					maxLeft = Math.max(fPagedText.getPageBounds(0).x, maxLeft);
					// The extra margin is scaled by zoom and by 72 over the device DPI; e.g. 48 at
					// scale 1.5 and 96 DPI gives 48 * 1.5 * 72 / 96 = 54.
					bounds.x = fPagedText.getInnerPageBounds(0).x
							+ (int) (fTextGenerator.getExtraMarginLeft()
									* fPagedText.getScaleX() * 72.0 / fDeviceDPI);
				}

				// Default: Position the overlay marker in the text margin
				bounds.width = getOverlayboundsTextOverlap(); 

				// Ensure markers are on screen.
				int overlap = bounds.x - maxLeft;
				// Shifts the marker left onto maxLeft and widens it by the same amount, so its
				// right edge stays put; e.g. x 120, maxLeft 100 and width 30 become x 100 and
				// width 50, still ending at 150.
				if (overlap > 0) {
					bounds.x -= overlap;
					bounds.width += overlap;
				}

				return bounds;
			} catch (Throwable e) {
				// Ignore
			}
			return null;
		}

		/**
		 * Determines the bounds of an empty scene heading, spanning the text line.
		 * <p>
		 * NOTE: Must not call with a non-null <code>ScriptElement</code> if the
		 * <code>ScriptElement</code> is not in the current generator.
		 * </p>
		 * 
		 * @param part
		 *            the text part to be analyzed - or <code>null</code>
		 * @param offset a text offset; bounds are only returned if it lies before the part's text
		 * @return the heading bounds, or <code>null</code> if there are none
		 */
		private Rectangle getElementSceneHeadingBounds(ElementTextPart part, int offset) {
			if (part == null || !part.isInserted())
				return null;
			try {
	
				int textLength = fPagedText.getCharCount();
				if (textLength == 0)
					return null;
	
				if(!(part instanceof SceneHeadingTextPart))
					return null;
				// Bounds are given only for offsets before the part's text.
				if(offset >= part.getTextOffset())
					return null;
				SceneHeadingTextPart scenePart = (SceneHeadingTextPart) part;
				if(! scenePart.getSceneHeadingsEnabled())
					return null;
				// A heading containing only whitespace still counts as empty.
				if(scenePart.getHeading().getText().trim().length() > 0)
					return null; // Text present - do not draw scene heading highlight
	
				int start = scenePart.getLeftEnumerationEnd();
				// The heading range starts after the left enumeration.
				int end = start + scenePart.getHeading().getTextLength();
				Rectangle bounds = fPagedText.getTextBounds(start, end);
				
				// width: Determine line extents from page margins and paragraph indents.
				// NOTE: Not taking first-page specifics into account here.
				PageModel model = fCurrentGenerator.getEditor().getPageModel();
				// Even-page margins are used for every page.
				Margins margins = model.getPageMargins(PageSubSet.EVEN);
				float leftMarginPoint = fLengthConverter.lengthToPoints(margins.getLeftMargin());
				float leftIndentPoint = fLengthConverter.lengthToPoints(fCurrentGenerator.getDefaultParagraphStyle().getLeftIndent());
				leftMarginPoint += leftIndentPoint;
				float rightMarginPoint = fLengthConverter.lengthToPoints(model.getPageWidth());
				rightMarginPoint -= fLengthConverter.lengthToPoints(margins.getRightMargin());
				float rightIndentPoint = fLengthConverter.lengthToPoints(fCurrentGenerator.getDefaultParagraphStyle().getRightIndent());
				rightMarginPoint -= rightIndentPoint;
				// Line width is the page width minus both margins and both indents, scaled by
				// zoom; e.g. a 612 pt page with 72 pt margins and no indents at scale 1.0 gives
				// 468.
				bounds.width = (int) ((rightMarginPoint - leftMarginPoint) * fPagedText.getScaleX());
				
				return bounds;
			} catch (Throwable e) {
				// Ignore
			}
			return null;
		}
	}

	/**
	 * Switches between the text pages of the text generators.
	 */
	class TextLevelTitleItem extends MainPanel.DefaultPanelTitleViewItem {
		/** The generator for the text page this title view item controls. */
		private final TextGenerator fGenerator;
		/** The tool tip text for this item when it is active. */
		private final String fToolTipTextWhenActive;
		/** The tool tip text for this item when it is inactive. */
		private final String fToolTipTextWhenInactive;

		/**
		 * Creates a title view item for activating a text page.
		 * 
		 * @param generator
		 *            the generator for the text page this title view item
		 *            controls
		 * @param laberText
		 *            the text of the item
		 * @param tooltipWhenInactive
		 *            the tool tip text for this item when it is inactive
		 * @param tooltipWhenActive
		 *            the tool tip text for this item when it is active
		 */
		public TextLevelTitleItem(PanelTitleView panelControl, TextGenerator generator,
				String laberText, String tooltipWhenInactive,
				String tooltipWhenActive) {
			super(panelControl, laberText);
			fGenerator = generator;
			fToolTipTextWhenInactive = tooltipWhenInactive;
			fToolTipTextWhenActive = tooltipWhenActive;
			// The item for the current generator starts active and is remembered as the last
			// created title item.
			if (fGenerator == fCurrentGenerator) {
				setActive(true);
				fLastCreatedTitleItem = this;
			}
		}


		@Override
		public void setActive(boolean active) {
			super.setActive(active);
			if (active)
				setToolTipText(fToolTipTextWhenActive);
			else
				setToolTipText(fToolTipTextWhenInactive);
		}

		@Override
		protected boolean paintActivated(int state) {
			return (state & 8) != 0;
		}

		@Override
		protected void paint(GC gc, Color normalColor, Color lightColor,
				Rectangle bounds, Event event, int state) {
			// The GC's font is restored after painting so later painting is unaffected.
			Font font = gc.getFont();
			if (! paintActivated(state)) // inactive items use the title font
				gc.setFont(WidgetFactory.getTitleFont());

			super.paint(gc, normalColor, lightColor, bounds, event, state);
			gc.setFont(font);
		}

		@Override
		public String getToolTipText() {
			if (isActive()) {
				return fToolTipTextWhenActive;
			}
			return super.getToolTipText();
		}

		@Override
		public void mouseDown() {
			if (fGenerator != fCurrentGenerator) {
				ScriptElement element = fSelectionProvider.getSelectedElement();
				ElementTextPart oldPart = fCurrentGenerator.getTextPartAtCaret();
				ElementTextPart newPart = null;
				int targetPropertyID = -1;
				// Only when the target generator also shows the element under the caret is the
				// caret's element and property kept; otherwise the current selection is passed on
				// with no part.
				if (oldPart != null && fGenerator.containsElement(oldPart.fElement)) {
					// The element is shown by the target generator as well:
					// keep the same position.
					element = oldPart.fElement;
					targetPropertyID = oldPart.getTextPropertyID();
					boolean translateID = false;
					// Title page and pre-text property IDs differ per generator, so they are
					// mapped to the target generator's equivalents before the part lookup.
					if (targetPropertyID == fCurrentGenerator
							.getTitlePagePropertyID()) {
						targetPropertyID = fGenerator.getTitlePagePropertyID();
						translateID = true;
					}
					else if(targetPropertyID == fCurrentGenerator.getPreTextPropertyID()) {
						targetPropertyID = fGenerator.getPreTextPropertyID();
						translateID = true;
					}
					int partIndex = fGenerator.findPart(oldPart.fElement,
							targetPropertyID);
					newPart = fGenerator.getPart(partIndex);
					
					// Only a translated ID falls back to the first part whose element the target
					// generator accepts; an untranslated miss leaves newPart null.
					if(translateID && newPart == null) {
						// No part for the translated property: use the first accepted element.
						for (ElementTextPart part : fGenerator) {
							if (fGenerator.acceptsElement(part.fElement)) {
								element = part.fElement;
								newPart = part;
								break;
							}
						}
					}

				}
				setGenerator(fGenerator, element, newPart);
			}
			// Focus returns to the panel view even when the clicked item is already current.
			TextPanel.this.fPanelView.setFocus();
		}
	}

	/** A zoom menu/toolbar action. */
	private class ZoomAction extends Action {
		double fScale;

		ZoomAction(String label, double scale) {
			super(label, Action.AS_RADIO_BUTTON);
			fScale = scale;
		}

		@Override
		public void run() {
			setTextScale(fScale);
		}

	}

	/** Minimum zoom. */
	private class MinZoomAction extends ZoomAction {

		MinZoomAction(String label, double scale) {
			super(label, scale);
		}

		@Override
		public void run() {
			setTextScaleMin(fScale);
		}

	}

	/** Maximum zoom. */
	private class MaxZoomAction extends ZoomAction {

		MaxZoomAction(String label, double scale) {
			super(label, scale);
		}

		@Override
		public void run() {
			setTextScaleMax(fScale);
		}

	}

	/** Generic "toggle this setting on/off" action. */
	private class SettingToggleAction extends Action {
		final String fSettingName;

		SettingToggleAction(String label, String settingName, boolean defaultValue) {
			super(label, Action.AS_CHECK_BOX);
			fSettingName = settingName;
			setChecked(ObriVik.getGlobalSettings().getBoolean(
					fSettingName, defaultValue));
		}

		@Override
		public void run() {
			// A JFace check box action has already toggled its checked state when run() is called,
			// so isChecked() is the new value.
			ObriVik.getGlobalSettings().putBoolean(fSettingName,
					isChecked());
		}

	}

	/** Generic "toggle this setting on/off" action for spelling and style checker items. */
	private class SpellingAndStyleAction extends SettingToggleAction {

		SpellingAndStyleAction(String label, String settingName, boolean defaultValue) {
			super(label, settingName, defaultValue);
		}

		@Override
		public void run() {
			super.run();
			// Only valid generators are redrawn, bypassing the cache so the changed setting shows
			// at once.
			for(TextGenerator gen : fGenerators) {
				if(gen.isValid())
					gen.getControl().redrawNoCache();
			}
		}

	}
	
	/** An on/off action for a {@link TextSettings} option. */
	private abstract class TextSettingsAction extends Action {

		protected TextSettingsAction(String text, int style) {
			super(text, style);
		}

		@Override
		public final void run() {
			changeSettings();
		}

		protected abstract void changeSettings();
	}

	/** A spacing mode option paired with its spacing length. */
	private static class SpacingSetting {
		final OptionPropertyInfo modeInfo;
		final LengthPropertyInfo spacingInfo;

		SpacingSetting(OptionPropertyInfo modeInfo, LengthPropertyInfo spacingInfo) {
			this.modeInfo = modeInfo;
			this.spacingInfo = spacingInfo;
		}
		
	}

	/** An on/off action for a series of {@link TextSettings} value pairs. */
	private class SpacingAction extends TextSettingsAction {

		private final SpacingSetting[] fSpacingSettings;
		private TextSettings fTextSettings;

		SpacingAction(SpacingSetting[] spacingSettings) {
			// The label comes from the first setting, so the array must not be empty.
			super(spacingSettings[0].modeInfo.getLocalizedDescription(fI18n),
					Action.AS_CHECK_BOX);
			fSpacingSettings = spacingSettings;
		}

		@Override
		protected void changeSettings() {
			// Nothing is changed until update() has supplied settings.
			if(fTextSettings == null)
				return;
			
			// spacing mode option: 1 when checked, 0 otherwise
			int spacingMode = 0;
			if(isChecked()) {
				spacingMode = 1;
			}
			try {
				// All spacing changes form one compound edit, and finally closes it even if a
				// setValue call throws.
				fDocument.startCompoundEdit();
				for(SpacingSetting setting : fSpacingSettings) {
					fTextSettings.setValue(this, setting.modeInfo.getID(), spacingMode);
					// Enabling with a spacing of zero would leave the action unchecked on the next
					// update(), because update() treats zero spacing as off, so a zero spacing is
					// replaced by the property's default.
					if(isChecked() && fTextSettings.getValue(setting.spacingInfo).getValue() == 0.0f) {
						fTextSettings.setValue(this, setting.spacingInfo.getID(), setting.spacingInfo.getDefaultValue());
					}
				}
			} finally {
				fDocument.endCompoundEdit();
			}

		}

		void update(TextSettings settings) {
			fTextSettings = settings;
			boolean enabled = false;
			if(settings != null) {
				for(SpacingSetting setting : fSpacingSettings) {
					int mode = settings.getValue(setting.modeInfo);
					Length value = settings.getValue(setting.spacingInfo);
					// The action counts as checked if any pair has mode 1 with a nonzero spacing.
					enabled = mode == 1 && value.getValue() != 0.0f;
					if(enabled)
						break;
				}
			} 
			setChecked(enabled);
		}
	}
	
	/** An on/off action for a numbering-related text setting. */
	private class NumberingSettingsAction extends TextSettingsAction {

		/** The ID of the number-related property to modify. */
		private final int fNumberingPropertyID;

		/** Creates an action to modify the number-related property. */
		NumberingSettingsAction(String label, int numberingPropertyID) {
			super(label, Action.AS_CHECK_BOX);
			fNumberingPropertyID = numberingPropertyID;
		}

		@Override
		protected void changeSettings() {
			if (fCurrentGenerator != null 
					&& fCurrentGenerator.getTextSettings() != null) {
				fCurrentGenerator.getTextSettings()
						.setValue(this, fNumberingPropertyID, isChecked());
			} else {
				// Without a generator or text settings the option cannot be stored, so the check
				// mark is taken back.
				setChecked(false);
			}
		}

		@Override
		public void setChecked(boolean checked) {
			super.setChecked(checked);
			// Every change of checked state, whether from the user or from code, updates the
			// number-locking actions too.
			updateNumberLockingActions();
		}
	}

	/**
	 * An action that turns the text scope on/off.
	 * <p>
	 * Unchecking it resets the text scope to {@link TextScope#ALL}.
	 * </p>
	 */
	private abstract class TextScopeAction extends Action {
		private final TextScope fTextScope;

		TextScopeAction(String labelText, TextScope textScope) {
			super(labelText, Action.AS_CHECK_BOX);
			fTextScope = textScope;
		}

		@Override
		public void run() {
			// Checking one scope unchecks the other scope action first; unchecking resets the
			// scope to ALL.
			if (isChecked()) {
				uncheckOtherAction();
				setTextScope(fTextScope);
			} else {
				setTextScope(TextScope.ALL);
			}
		}

		/**
		 * Unchecks the other {@link TextScope} action.
		 */
		protected abstract void uncheckOtherAction();

	}

	/** Navigates to the next/previous step, scene or frame. */
	private class NavigationAction extends IconAction {
		private final int fDirection;

		NavigationAction(String laberText, String iconName, int direction) {
			super(laberText, iconName);
			fDirection = direction;

		}

		@Override
		public void run() {
			List<ScriptElement> elements = getNavigableElements();
			int index = navigationIndex(elements);
			// Out-of-range indices, including the -1 from having no generator, do nothing.
			if ((index >= 0) && (index < elements.size())) {
				try {
					// The flag is true only while the selection runs, and finally clears it even
					// when selectElement throws.
					fInitiatingNavigation = true;
					fSelectionProvider.selectElement(elements.get(index), 0,
							new TextPanelSelectionResponse());
				} finally {
					fInitiatingNavigation = false;
				}
			}
		}

		public void update() {
			List<ScriptElement> elements = getNavigableElements();
			int index = navigationIndex(elements);
			setEnabled(index >= 0 && index < elements.size());
		}

		private int navigationIndex(List<ScriptElement> elements) {
			if (fCurrentGenerator == null)
				return -1;
			// indexOf yields -1 when the focus element is not in the list, so direction +1 gives 0
			// (the first element) and direction -1 gives -2, which disables the action.
			return elements.indexOf(fCurrentGenerator.getFocusElement())
					+ fDirection;
		}

		/**
		 * @return the appropriate elements for navigation in the current text
		 *         mode.
		 */
		private List<ScriptElement> getNavigableElements() {
			// Without a current generator there is nothing to navigate.
			if (fCurrentGenerator == null) {
				return new ArrayList<ScriptElement>();
			}

			ElementManager manager = new ElementManager(fDocument);
			manager.setPlot(fCurrentGenerator.getPlot());
			List<ScriptElement> elements;
			if (fCurrentGenerator == fExposeGenerator) {
				elements = manager.getAllSteps();
			} else if (fCurrentGenerator == fTreatmentGenerator) {
				elements = manager.getAllScenes();
			} else if (fCurrentGenerator == fScriptGenerator) {
				elements = manager.getAllFrames();
			} else {
				elements = new ArrayList<ScriptElement>();
			}
			return elements;

		}
	}

	/** Generates a text layout description for use in debugging. */
	private class DebugTextLayoutAction extends Action {

		public DebugTextLayoutAction() {
			super("Print text layout", Action.AS_PUSH_BUTTON);
		}

		@Override
		public void run() {
			PageContentIteratorLogger.printLayout(fCurrentGenerator.getControl());
		}
	}

	/** Validates element text parts for use in debugging. */
	private class DebugElementTextPartsAction extends Action {

		public DebugElementTextPartsAction() {
			super("Validate element text part offsets", Action.AS_PUSH_BUTTON);
		}

		@Override
		public void run() {
			fCurrentGenerator.validatePartOffsets();
		}
	}
}
