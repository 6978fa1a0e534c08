/*
 * Static helpers for building and styling SWT widgets, all reading process-wide state that init
 * fills in: one color, font and image registry bound to the display, a widget theme and a UI scale
 * factor. init must run before any font, color, image, theme or scaling method, because the
 * registries and theme stay null and the scale stays 1.0 until then. Layout helpers and the
 * GridCreator builder attach GridLayout and GridData in one call. Toolbar helpers add or remove
 * text-formatting items by shared ids, and other helpers set up a page model, paint an expand box,
 * truncate text and search the focus tree.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.TextField;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.pagemodel.PageFooter;
import com.obrivik.text.pagemodel.PageHeader;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.pagemodel.PageSubSet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.Color;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.icons.IconFactory;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.text.FontManagerFontListProvider;
import com.obrivik.ui.swt.text.FontNameSizeWidget;
import com.obrivik.ui.swt.text.TextEditor;
import com.obrivik.ui.swt.text.TextEditor.ActionID;
import com.obrivik.ui.swt.util.TextColorActionManager.EmbedColorMode;
import com.obrivik.util.Length;

import java.util.EnumSet;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.ControlContribution;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.FontMetrics;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;

public class WidgetFactory {
	
	/**
	 * Bit flags for the actionTypes argument of addTextToolBarItems, one bit per toolbar group,
	 * combined with OR. For example, kFontActions | kStyleActions is 3 and adds only the font
	 * widget and the style buttons.
	 */
	public static final int kFontActions = 1;
	public static final int kStyleActions = 1 << 1;
	public static final int kColorActions = 1 << 2;
	public static final int kBulletActions = 1 << 3;
	public static final int kIndentActions = 1 << 4;
	public static final int kAlignmentActions = 1 << 5;
	public static final int kLineSpacingActions = 1 << 6;
	
	/**
	 * Shared caches created in init. Every font and color getter below hands out entries owned by
	 * these registries, so callers must not dispose what they get.
	 */
	private static ColorRegistry sColorRegistry;
	private static FontRegistry sFontRegistry;
	private static ImageRegistry sImageRegistry;
	private static WidgetTheme sWidgetTheme;
	
	/**
	 * Registry keys for the fixed fonts registered in init. The getters look fonts up by these
	 * exact strings.
	 */
	private static final String kTextFont = "default-text";
	private static final String kBoldFont = "system-bold";
	private static final String kItalicFont = "system-italic";
	private static final String kBoldItalicFont = "system-bold-italic";
	private static final String kSmallFont = "system-small";
	private static final String kSmallBoldFont = "system-small-bold";
	private static final String kTinyFont = "system-tiny";
	private static final String kTitleFont = "title";
	private static final String kActiveTitleFont = "active title";
	private static final String kBigFont = "big";
	
	/**
	 * Ascent plus descent of the measured system font. It stays 12 until init measures it, and it
	 * keeps that value if measuring fails.
	 */
	private static int sSystemFontHeight = 12;
	/**
	 * Factor applied by every getScaledSize overload. init changes it only when the measured font
	 * height is more than 1.2 times the platform's reference height.
	 */
	private static float sSuggestedUiScale = 1.0f;
	
	/**
	 * Contribution ids for the underline, strike-through and color groups. addTextToolBarItems
	 * passes them to the action managers, and removeTextToolBarItems removes by the same strings,
	 * so both sides must keep them identical.
	 */
	private static final String sUnderlineActionID = "format text underline";
	private static final String sStrikeThroughActionID = "format text strikethrough";
	private static final String sForegroundColorActionID = "format text color overlay";
	private static final String sBackgroundColorActionID = "format text highlight overlay";
	
	/**
	 * Builds the registries, derives every fixed font from the display's system font, picks the
	 * theme and reference height for the running platform, then measures the font height to set
	 * the UI scale. Calling it again replaces all registries, so fonts and colors fetched earlier
	 * belong to the old ones.
	 */
	public static void init(Display display) {
		
		sColorRegistry = new ColorRegistry(display);
		sFontRegistry = new FontRegistry(display);
		sImageRegistry = new ImageRegistry(display);
		// Set once per platform branch below and used only to compute the scale ratio.
		float referenceFontSize; // font height the UI-scale is measured against
		
		// standard font
		sFontRegistry.put( kTextFont, new FontData[] { new FontData("Courier Prime", 12, SWT.NORMAL ) } );
		
		// Only the first FontData of the system font is used as the base for every derived system
		// font.
		FontData baseFontData = display.getSystemFont().getFontData()[0];
		sFontRegistry.put( kBoldFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight(), baseFontData.getStyle() | SWT.BOLD ) } );
		sFontRegistry.put( kItalicFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight(), baseFontData.getStyle() | SWT.ITALIC ) } );
		sFontRegistry.put( kBoldItalicFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight(), baseFontData.getStyle() | SWT.ITALIC | SWT.BOLD ) } );
		// Heights use integer arithmetic on the point size. For example, a base height of 12 gives
		// 12*9/10 = 10 here, 12*8/10 = 9 for tiny, and 12*11/10 = 13 for big.
		sFontRegistry.put( kSmallFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight() * 9 / 10, baseFontData.getStyle()) } );
		sFontRegistry.put( kSmallBoldFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight() * 9 / 10, baseFontData.getStyle() | SWT.BOLD ) } );
		sFontRegistry.put( kTinyFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight() * 8 / 10, baseFontData.getStyle() ) } );
		sFontRegistry.put( kTitleFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight() * 9 / 10, baseFontData.getStyle() ) } );
		sFontRegistry.put( kActiveTitleFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight() * 9 / 10, baseFontData.getStyle() | SWT.BOLD ) } );
		sFontRegistry.put( kBigFont, new FontData[] { new FontData( baseFontData.getName(), baseFontData.getHeight() * 11 / 10, baseFontData.getStyle() | SWT.BOLD ) } );
		
		// determine widget-theme and reference font-size
		if (ObriVik.runsOnMacOSX()) {
			referenceFontSize = 16;
			sWidgetTheme = WidgetTheme.MACOS;
		} else if (ObriVik.runsOnLinux()) {
			referenceFontSize = 17;
			sWidgetTheme = WidgetTheme.WINDOWS;
		} else {
			referenceFontSize = 12;
			sWidgetTheme = WidgetTheme.WINDOWS;
		}
		
		try {
			// Measures with the current display's GC, not the display argument. Any exception is
			// caught and logged, so init still finishes with the default height and a scale of
			// 1.0.
			GC measuringGC = new GC(Display.getCurrent());
			FontMetrics metrics = measuringGC.getFontMetrics();
			// The int height divided by the float reference gives a float ratio. On the last
			// branch (reference 12), a measured height of 18 gives 1.5, which is above 1.2, so the
			// scale becomes 1.5. A height of 14 gives about 1.17, so the scale stays 1.0.
			sSystemFontHeight = metrics.getAscent() + metrics.getDescent();
			if ((sSystemFontHeight / referenceFontSize) > 1.2) {
				sSuggestedUiScale = sSystemFontHeight / referenceFontSize;
				Logger.getLogger(WidgetFactory.class).info("Using UI-scale of " + sSuggestedUiScale + ", system font height is " + sSystemFontHeight);
			}
			measuringGC.dispose();
		} catch (Exception ex) {
			Logger.getLogger(WidgetFactory.class).debug("Failed to construct GC to measure font height");
		}
	}
	
	public static WidgetTheme getWidgetTheme() {
		return sWidgetTheme;
	}
	
	public static float getSuggestedUiScale() {
		return sSuggestedUiScale;
	}

	public static Point getScaledSize(Point size) {
		return getScaledSize(size.x, size.y);
	}
	
	/**
	 * Scales each axis independently through the int overload. For example, (10, 20) at scale 1.5
	 * becomes (15, 30).
	 */
	public static Point getScaledSize(int width, int height) {
		return new Point(getScaledSize(width), getScaledSize(height));
	}
	
	/**
	 * Rounds to the nearest int after scaling. For example, 5 at scale 1.5 is 7.5, which rounds to
	 * 8, and 1 at scale 1.0 stays 1.
	 */
	public static int getScaledSize(int size) {
		return Math.round(size * sSuggestedUiScale);
	}
	
	public static float getScaledSize(float size) {
		return size * sSuggestedUiScale;
	}
	
	public static int getSystemFontHeight() {
		return sSystemFontHeight;
	}
	
	public static Font getSystemBoldFont() {
		return sFontRegistry.get(kBoldFont);
	}
	
	/**
	 * Strategy for getCachedFont and getDerivedFont. createKey must give a distinct key per
	 * derivation and base, because the registry returns whatever was first stored under a key and
	 * never rebuilds it.
	 */
	public interface FontDeriver {
		public String createKey(String fontId);
		public FontData createDerivedFontData(FontData baseFontData);
	}
	
	/**
	 * Produces a font with the base name and height and a style of SWT.BOLD alone, so an italic
	 * base loses its italic. Its key suffix is "-bold".
	 */
	private static class FontDeriverBold implements FontDeriver {

		@Override
		public String createKey(String fontId) {
			return fontId + "-bold";
		}

		@Override
		public FontData createDerivedFontData(FontData baseFontData) {
			return new FontData( baseFontData.getName(), baseFontData.getHeight(), SWT.BOLD );
		}
	}

	/**
	 * Produces a font at nine tenths of the base height in integer points, keeping the base style.
	 * For example, 11 becomes 9.
	 */
	private static class FontDeriverSmaller implements FontDeriver {

		@Override
		public String createKey(String fontId) {
			return fontId + "-smaller";
		}

		@Override
		public FontData createDerivedFontData(FontData baseFontData) {
			return new FontData( baseFontData.getName(), baseFontData.getHeight() * 9 / 10, baseFontData.getStyle() );
		}
	}

	/**
	 * Keys the cache by font name only, so the first derived font registered for a name is
	 * returned for every later call with that name, whatever its height.
	 */
	public static Font getCachedFont(FontData fontData, FontDeriver deriver) {
		
		String key = deriver.createKey(fontData.getName());
		if (!sFontRegistry.hasValueFor(key)) {
			sFontRegistry.put( key, new FontData[] { deriver.createDerivedFontData(fontData) });
		}
		return sFontRegistry.get(key);
	}
	
	/**
	 * Keys by name, "@" and height before the deriver's suffix, so a control font with name N at 9
	 * points and the bold deriver is cached under N@9-bold. A null or disposed control or font
	 * returns the system bold font for either deriver, and only the first FontData of the
	 * control's font is used.
	 */
	public static Font getDerivedFont(Control control, FontDeriver deriver) {

		if (control == null || control.isDisposed()) {
			return getSystemBoldFont();
		}
		
		Font baseFont = control.getFont();
		if (baseFont == null || baseFont.isDisposed())
			return getSystemBoldFont();
		
	    FontData[] baseFontData = baseFont.getFontData();
		
		String key = deriver.createKey(baseFontData[0].getName() + "@" + baseFontData[0].getHeight());
		if (!sFontRegistry.hasValueFor(key)) {
			sFontRegistry.put( key, new FontData[] { deriver.createDerivedFontData(baseFontData[0]) });
		}
		
		return sFontRegistry.get(key);
	}
	
	/**
	 * Creates a new stateless deriver per call. That is harmless because caching depends only on
	 * the key it builds.
	 */
	public static Font getBoldFont(Control control) {
		return getDerivedFont(control, new FontDeriverBold());
	}
	
	public static Font getSmallFont(Control control) {
		return getDerivedFont(control, new FontDeriverSmaller());
	}
	
	public static Font getSystemItalicFont() {
		return sFontRegistry.get(kItalicFont);
	}

	public static Font getSystemBoldItalicFont() {
		return sFontRegistry.get(kBoldItalicFont);
	}
	
	public static Font getSystemSmallFont() {
		return sFontRegistry.get(kSmallFont);
	}
	
	public static Font getSystemTinyFont() {
		return sFontRegistry.get(kTinyFont);
	}
	
	public static Font getSystemSmallBoldFont() {
		return sFontRegistry.get(kSmallBoldFont);
	}
	
	public static Font getTitleFont() {
		return sFontRegistry.get(kTitleFont);
	}
	
	public static Font getBigFont() {
		return sFontRegistry.get(kBigFont);
	}
	
	public static Font getActiveTitleFont() {
		return sFontRegistry.get(kActiveTitleFont);
	}
	
	/**
	 * Gives the paged text the registered default text font from init, and when configureMargins
	 * is true, 5-pixel margins on each side.
	 */
	public static PagedText createPagedText(Composite parent, boolean configureMargins, int style) {
		
		PagedText pagedText = new PagedText(parent, style);
		
		pagedText.setFont( sFontRegistry.get(kTextFont) );
		
		if (configureMargins) {
			configureMargins(pagedText);
		}
		
		return pagedText;
	}
	
	/**
	 * The image is disposed together with the label, so pass one nobody else uses, not an image
	 * from the shared registry.
	 */
	public static Label createImageLabel(Composite parent, final Image image) {
		
		Label imageLabel = new Label(parent, SWT.NO_BACKGROUND);
		imageLabel.setLayoutData( new GridData(GridData.CENTER, GridData.BEGINNING, false, false) );
		
		imageLabel.setImage(image);
		
		imageLabel.addDisposeListener( new DisposeListener() {
			
			@Override
			public void widgetDisposed(DisposeEvent e) {
				// the label owns the image and disposes it along with itself
				image.dispose();
			}
		});
		
		return imageLabel;
	}
	
	/**
	 * Creates a wrapping Link whose width hint sets the width it wraps at. Its GridData fills both
	 * directions but grabs only extra width, so it only works inside a GridLayout parent.
	 */
	public static Link createText(Composite parent, int widthHint, String text) {
		
		Link label = new Link(parent, SWT.WRAP);
		label.setText(text);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.widthHint = widthHint;
		label.setLayoutData(data);
		
		return label;
	}
	
	/**
	 * A margin of -1 flows down to GridCreator, where -1 means the GridLayout default margin is
	 * kept.
	 */
	public static Composite createGridComposite(Composite parent, int columns, boolean makeColumnsEqualWidth) {
		return createGridComposite( parent, columns, makeColumnsEqualWidth, -1 );
	}
	
	public static Composite createGridComposite(Composite parent, int columns, boolean makeColumnsEqualWidth, int margin) {
		return createGridComposite( parent, columns, makeColumnsEqualWidth, margin, false, false);
	}
	
	/**
	 * Uses the same value for margin width and height, with FILL in both directions.
	 */
	public static Composite createGridComposite(Composite parent, int columns, boolean makeColumnsEqualWidth, int margin, boolean grabExtraWidth, boolean grabExtraHeight) {
		return createGridComposite(parent, columns, makeColumnsEqualWidth, margin, margin, grabExtraWidth, grabExtraHeight, SWT.FILL, SWT.FILL);
	}
	
	/**
	 * Delegates to the builder with every setting given explicitly. Span stays at its default of 1
	 * by 1.
	 */
	public static Composite createGridComposite(Composite parent, int columns, boolean makeColumnsEqualWidth, int marginWidth, int marginHeight, boolean grabExtraWidth, boolean grabExtraHeight, int fillModeWidth, int fillModeHeight) {
		
		return newGrid(parent).setColumns(columns).setEqualWidth(makeColumnsEqualWidth).setMarginWidth(marginWidth).setMarginHeight(marginHeight)
				.setFillModeWidth(fillModeWidth).setFillModeHeight(fillModeHeight).setGrabExtraWidth(grabExtraWidth).setGrabExtraHeight(grabExtraHeight).create();
	}
	
	/**
	 * Fluent builder for a composite that has a GridLayout for its children and GridData for its
	 * own place in the parent. Every setter returns this, and nothing is created until create is
	 * called.
	 */
	public static class GridCreator {
		
		private final Composite fParent;
		private int fStyle;
		private int fColumns = 1;
		private boolean fEqualWidth = false;
		/**
		 * The value -1 is the sentinel for "leave GridLayout's own margin untouched". Any other
		 * value, including 0, is applied.
		 */
		private int fMarginWidth = -1;
		private int fMarginHeight = -1;
		private int fFillModeWidth = SWT.FILL;
		private int fFillModeHeight = SWT.FILL;
		private boolean fGrabWidth = false;
		private boolean fGrabHeight = false;
		private int fHorizontalSpan = 1;
		private int fVerticalSpan = 1;
		
		public GridCreator(Composite parent, int style) {
			
			fParent = parent;
			fStyle = style;
		}

		public GridCreator setColumns(int value) {
			fColumns = value;
			return this;
		}

		public GridCreator setEqualWidth(boolean value) {
			fEqualWidth = value;
			return this;
		}

		public GridCreator setMargins(int value) {
			fMarginWidth = value;
			fMarginHeight = value;
			return this;
		}

		public GridCreator setMarginWidth(int value) {
			fMarginWidth = value;
			return this;
		}

		public GridCreator setMarginHeight(int value) {
			fMarginHeight = value;
			return this;
		}
		
		public GridCreator setFillModeWidth(int value) {
			fFillModeWidth = value;
			return this;
		}

		public GridCreator setFillModeHeight(int value) {
			fFillModeHeight = value;
			return this;
		}
		
		public GridCreator setGrabExtraSpace(boolean value) {
			fGrabWidth = value;
			fGrabHeight = value;
			return this;
		}
		
		public GridCreator setGrabExtraWidth(boolean value) {
			fGrabWidth = value;
			return this;
		}

		public GridCreator setGrabExtraHeight(boolean value) {
			fGrabHeight = value;
			return this;
		}
		
		public GridCreator setHorizontalSpan(int value) {
			fHorizontalSpan = value;
			return this;
		}
		
		public GridCreator setVerticalSpan(int value) {
			fVerticalSpan = value;
			return this;
		}
		
		/**
		 * Each call builds a new composite from the current settings, so one builder can produce
		 * several alike composites. The GridData is used only if the parent's layout is a
		 * GridLayout.
		 */
		public Composite create() {
			
			Composite composite = new Composite(fParent, fStyle);
			GridLayout layout = new GridLayout(fColumns, fEqualWidth);
			if (fMarginWidth != -1) layout.marginWidth = fMarginWidth;
			if (fMarginHeight != -1) layout.marginHeight = fMarginHeight;
			composite.setLayout(layout);
			GridData gridData = new GridData(fFillModeWidth, fFillModeHeight, fGrabWidth, fGrabHeight);
			gridData.horizontalSpan = fHorizontalSpan;
			gridData.verticalSpan = fVerticalSpan;
			composite.setLayoutData(gridData);
			
			return composite;
		}
	}

	public static GridCreator newGrid(Composite parent) {
		return newGrid(parent, SWT.NONE);
	}
	
	public static GridCreator newGrid(Composite parent, int style) {
		return new GridCreator(parent, style);
	}
	
	/**
	 * The "no selection" text comes from the general select message in the given I18n.
	 */
	public static MenuCombo createOptionCombo(Composite parent, I18n i18n) {
		
		MenuCombo combo = new MenuCombo(parent, i18n);
		combo.setNoSelectionText( i18n.format(com.obrivik.ui.swt.Messages.GENERAL_SELECT) );
		return combo;
	}
	
	/**
	 * Removes every item addTextToolBarItems can add, matching by contribution id: the literal ids
	 * "font", "list", "paragraph" and "line spacing", the shared constants, and the ids of the
	 * editor's own actions. It removes all groups whatever flags were used when adding, and
	 * update(true) then rebuilds the tool bar.
	 */
	public static void removeTextToolBarItems(TextEditor textEditor, ToolBarManager toolBarManager) {
		
		toolBarManager.remove("font");
		toolBarManager.remove(textEditor.getAction(ActionID.BOLD).getId());
		toolBarManager.remove(textEditor.getAction(ActionID.ITALIC).getId());
		toolBarManager.remove(sUnderlineActionID);
		toolBarManager.remove(sStrikeThroughActionID);
		toolBarManager.remove(sForegroundColorActionID);
		toolBarManager.remove(sBackgroundColorActionID);
		toolBarManager.remove("list");
		toolBarManager.remove(textEditor.getAction(ActionID.BULLET_LIST).getId());
		toolBarManager.remove(textEditor.getAction(ActionID.NUMBERED_LIST).getId());
		toolBarManager.remove(textEditor.getAction(ActionID.DECREASE_INDENT).getId());
		toolBarManager.remove(textEditor.getAction(ActionID.INCREASE_INDENT).getId());
		toolBarManager.remove("paragraph");
		toolBarManager.remove(textEditor.getAction(ActionID.ALIGN_LEFT).getId());
		toolBarManager.remove(textEditor.getAction(ActionID.ALIGN_CENTERED).getId());
		toolBarManager.remove(textEditor.getAction(ActionID.ALIGN_RIGHT).getId());
		toolBarManager.remove(textEditor.getAction(ActionID.ALIGN_JUSTIFIED).getId());
		toolBarManager.remove("line spacing");
		
		toolBarManager.update(true);
	}
	
	/**
	 * Passing -1 sets every bit, so all groups are added.
	 */
	public static void addTextToolBarItems(TextEditor textEditor, ToolBarManager toolBarManager) {
		
		addTextToolBarItems(textEditor, toolBarManager, -1);
	}
	
	/**
	 * Tests each group bit of actionTypes in a fixed order, appends that group's items to the
	 * manager, and refreshes the tool bar once at the end. The style and color groups register
	 * dispose listeners on the tool bar control, so that control must already exist.
	 */
	public static void addTextToolBarItems(final TextEditor textEditor, final ToolBarManager toolBarManager, int actionTypes) {
		
		final I18n i18n = textEditor.getI18n();
		
		// -------------------------------------------------
		// Font
		// -------------------------------------------------
		
		if ((actionTypes & kFontActions) != 0) {
			
			// The id "font" is what removeTextToolBarItems removes. The control is created lazily,
			// when the manager builds its tool bar items.
			toolBarManager.add( new ControlContribution("font") {
	
				@Override
				protected Control createControl(Composite parent) {
					FontNameSizeWidget fontNameSize = new FontNameSizeWidget(parent, SWT.NONE, i18n, new FontManagerFontListProvider(ObriVik.getFontManager()));
					fontNameSize.setFontNameAction( textEditor.getFontNameAction() );
					fontNameSize.setFontSizeAction( textEditor.getFontSizeAction() );
					// adjust the margin so the ToolBar's margin is big enough
					if (fontNameSize.getLayout() instanceof GridLayout) {
						((GridLayout)fontNameSize.getLayout()).marginRight = 3;
						// Repacks so the widget's size includes the changed right margin.
						fontNameSize.pack();
					}
					return fontNameSize;
				}
			});
		}
		
		// -------------------------------------------------
		// Style
		// -------------------------------------------------
		
		if ((actionTypes & kStyleActions) != 0) {
			
			toolBarManager.add( textEditor.getAction(ActionID.BOLD) );
			toolBarManager.add( textEditor.getAction(ActionID.ITALIC) );
	
			// Anonymous subclass whose createColorAction makes underline actions as radio buttons.
			// It has no default color and no color embedding, unlike the color group below.
			final TextColorActionManager underlineActionManager = new TextColorActionManager(i18n, 
					DefaultColorSelectionModels.getUnderlineColorSelectionModel(i18n), 
					i18n.format(com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_UNDERLINE), 
					sUnderlineActionID, null, EmbedColorMode.NO_COLOR_EMBEDDING) {
				
				protected TextEditor.ColorAction createColorAction(TextEditor texEditor, Color color) {
					return texEditor.createUnderlineColorAction(color, IAction.AS_RADIO_BUTTON);
				}
			};
			// The actions are built for this editor before they are added to the tool bar.
			underlineActionManager.updateActions(textEditor);
			underlineActionManager.addActions(toolBarManager);
			
			final TextColorActionManager strikeThroughActionManager = new TextColorActionManager(i18n, 
					DefaultColorSelectionModels.getStrikeColorSelectionModel(i18n), 
					i18n.format(com.obrivik.ui.swt.text.Messages.TEXT_EDITOR_STRIKE_OUT), 
					sStrikeThroughActionID, null, EmbedColorMode.NO_COLOR_EMBEDDING) {
				
				protected TextEditor.ColorAction createColorAction(TextEditor texEditor, Color color) {
					return texEditor.createStrikeThroughColorAction(color, IAction.AS_RADIO_BUTTON);
				}
			};
			strikeThroughActionManager.updateActions(textEditor);
			strikeThroughActionManager.addActions(toolBarManager);
			
			
			// don't forget to dispose the action-managers
			
			toolBarManager.getControl().addDisposeListener( new DisposeListener() {
				
				@Override
				public void widgetDisposed(DisposeEvent e) {
					underlineActionManager.dispose();
					strikeThroughActionManager.dispose();
				}
			});
		}
		
		// -------------------------------------------------
		// Color
		// -------------------------------------------------
		
		if ((actionTypes & kColorActions) != 0) {
			
			// Text color starts from black and background from white, and both show the action
			// color on their items.
			TextColorActionManager textColorManager = new TextColorActionManager(i18n, 
					DefaultColorSelectionModels.getForegroundColorSelectionModel(i18n),
					i18n.format(com.obrivik.ui.swt.Messages.TEXTS_TEXT_COLOR), 
					sForegroundColorActionID, new Color(0,0,0), EmbedColorMode.SHOW_ACTION_COLOR) {
				
				protected TextEditor.ColorAction createColorAction(TextEditor texEditor, Color color) {
					return texEditor.createForegroundColorAction(color, IAction.AS_RADIO_BUTTON);
				}
			};
			textColorManager.updateActions(textEditor);
			textColorManager.addActions(toolBarManager);
	
			TextColorActionManager backgroundColorManager = new TextColorActionManager(i18n, 
					DefaultColorSelectionModels.getBackgroundColorSelectionModel(i18n),
					i18n.format(com.obrivik.ui.swt.Messages.TEXTS_BACKGROUND_COLOR), 
					sBackgroundColorActionID, new Color(255,255,255), EmbedColorMode.SHOW_ACTION_COLOR) {
				
				protected TextEditor.ColorAction createColorAction(TextEditor texEditor, Color color) {
					return texEditor.createBackgroundColorAction(color, IAction.AS_RADIO_BUTTON);
				}
			};
			backgroundColorManager.updateActions(textEditor);
			backgroundColorManager.addActions(toolBarManager);
			
			// don't forget to dispose the action-manager
			
			toolBarManager.getControl().addDisposeListener( new DisposeListener() {
				
				@Override
				public void widgetDisposed(DisposeEvent e) {
					
					textColorManager.dispose();
					backgroundColorManager.dispose();
				}
			});
		}
		
		// -------------------------------------------------
		// Bullets
		// -------------------------------------------------

		if ((actionTypes & kBulletActions) != 0) {
			
			// Named separators double as group ids. removeTextToolBarItems removes "list" and
			// "paragraph" by these names.
			toolBarManager.add( new Separator("list") );
			toolBarManager.add( textEditor.getAction(ActionID.BULLET_LIST) );
			toolBarManager.add( textEditor.getAction(ActionID.NUMBERED_LIST) );
		}
		
		// -------------------------------------------------
		// Indents
		// -------------------------------------------------

		if ((actionTypes & kIndentActions) != 0) {
			
			toolBarManager.add( textEditor.getAction(ActionID.DECREASE_INDENT) );
			toolBarManager.add( textEditor.getAction(ActionID.INCREASE_INDENT) );
		}
		
		// -------------------------------------------------
		// Paragraph Alignment
		// -------------------------------------------------

		if ((actionTypes & kAlignmentActions) != 0) {
			
			toolBarManager.add( new Separator("paragraph") );
			toolBarManager.add( textEditor.getAction(ActionID.ALIGN_LEFT) );
			toolBarManager.add( textEditor.getAction(ActionID.ALIGN_CENTERED) );
			toolBarManager.add( textEditor.getAction(ActionID.ALIGN_RIGHT) );
			toolBarManager.add( textEditor.getAction(ActionID.ALIGN_JUSTIFIED) );
		}
		
		// -------------------------------------------------
		// Line-Spacing
		// -------------------------------------------------

		if ((actionTypes & kLineSpacingActions) != 0) {
			
			// A drop-down manager with id "line spacing" that holds the four spacing actions. It
			// is one tool bar item, removed as a whole by that id.
			ToolBarMenuManager lineSpacingMenu = new ToolBarMenuManager( i18n.format(Messages.WIDGET_FACTORY_LINE_SPACING), "line spacing", 
					IconFactory.getIcon("format line spacing"), IconFactory.getHoverIcon("format line spacing"), IconFactory.getDisabledIcon("format line spacing"));
	
			lineSpacingMenu.add( textEditor.getAction(ActionID.LINE_SPACING_SINGLE) );
			lineSpacingMenu.add( textEditor.getAction(ActionID.LINE_SPACING_115) );
			lineSpacingMenu.add( textEditor.getAction(ActionID.LINE_SPACING_15) );
			lineSpacingMenu.add( textEditor.getAction(ActionID.LINE_SPACING_DOUBLE) );
	
			toolBarManager.add(lineSpacingMenu);
		}
		
		// Rebuilds the tool bar once after all groups have been added.
		toolBarManager.update(true);
	}
	
	public static void configureMargins(PagedText pagedText) {
		
		pagedText.setMargins(5,5,5,5);
	}

	/**
	 * Gives both controls the larger of their preferred widths and heights as size hints. For
	 * example, preferred sizes 80x20 and 60x24 both become hints of 80x24. It does nothing if
	 * either control is null or disposed, and the hints apply only where the layout data is
	 * GridData.
	 */
	public static void alignControls(Control control1, Control control2) {
		
		if (control1 == null || control1.isDisposed()) return;
		if (control2 == null || control2.isDisposed()) return;
		
		Point size1 = control1.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		Point size2 = control2.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		
		int maxWidth = Math.max( size1.x, size2.x );
		int maxHeight = Math.max( size1.y, size2.y );
		
		setLayoutDataSizeHints(control1, maxWidth, maxHeight);
		setLayoutDataSizeHints(control2, maxWidth, maxHeight);
	}
	
	/**
	 * Controls whose layout data is not GridData, including null, are left unchanged.
	 */
	public static void setLayoutDataSizeHints(Control control, int hintX, int hintY) {
		Object layoutData = control.getLayoutData();
		if (layoutData instanceof GridData) {
			GridData gridData = (GridData)layoutData;
			gridData.widthHint = hintX;
			gridData.heightHint = hintY;
		}
	}

	/**
	 * Caches one SWT color per key taken from the color's string form. Colors equal in that form
	 * share one registry entry, and the registry, not the caller, owns it.
	 */
	public static org.eclipse.swt.graphics.Color getColor(Color color) {
		
		String key = color.toString();
		if (!sColorRegistry.hasValueFor(key)) {
			sColorRegistry.put( key, new RGB(color.getRed(), color.getGreen(), color.getBlue()) );
		}
		return sColorRegistry.get(key);
	}

	/**
	 * Clamps each channel before caching. For example, (300, -5, 128) becomes (255, 0, 128).
	 */
	public static org.eclipse.swt.graphics.Color getColor(int r, int g, int b) {
		return getColor( new Color(clamp255(r), clamp255(g), clamp255(b)) );
	}
	
	public static org.eclipse.swt.graphics.Color getLinkColor() {
		return getColor( 1, 113, 187 );
	}
	
	/**
	 * Switches on the theme set in init, so this fails if init has not run. MACOS gets a slightly
	 * lighter gray than the default branch.
	 */
	public static org.eclipse.swt.graphics.Color getDefaultLabelColor() {
		
		switch (sWidgetTheme) {
		
			case MACOS : {
				return getColor( 70, 70, 70 );
			}
			
			default:
				return getColor( 60, 60, 60 );
		}
	}
	
	/**
	 * Opens a modal color dialog over the active shell, starting from the given color. It returns
	 * null when there is no active shell or the user cancels, otherwise the picked color. It must
	 * run on the UI thread, since Display.getCurrent is null elsewhere.
	 */
	public static Color runColorDialog(Color color, String title) {

		RGB rgb = new RGB( color.getRed(), color.getGreen(), color.getBlue());
		
		Display display = Display.getCurrent();
		Shell shell = display.getActiveShell();
		if (shell == null || shell.isDisposed()) return null;

		ColorDialog dlg = new ColorDialog(shell);
		dlg.setText( title );
		dlg.setRGB( rgb );
		rgb = dlg.open();
		if (rgb == null) return null;
		return new Color( rgb.red, rgb.green, rgb.blue );
	}
	
	/**
	 * Limits to the 0..255 range. For example, -3 gives 0, 300 gives 255 and 128 stays 128.
	 */
	public static final int clamp255(int i) {
		return Math.min( 255, Math.max(0, i) );
	}
	
	public static org.eclipse.swt.graphics.Color getHelpBackgroundColor() {
		return getColor( 255, 255, 220 );
	}
	
	public static Image getImage(String imageKey) {
		return getImage(imageKey, IconFactory.getIcon(imageKey));
	}
	
	/**
	 * Returns the cached image for the key. On a miss it registers the descriptor and lets the
	 * registry create the image, and it returns null when the key is missing and the descriptor is
	 * null. Images come from the registry, so callers must not dispose them.
	 */
	public static Image getImage(String imageKey, ImageDescriptor descriptor) {

		Image image = sImageRegistry.get(imageKey);
		if (image == null) {
			if (descriptor != null) {
				sImageRegistry.put(imageKey, descriptor);
				image = sImageRegistry.get(imageKey);
			}
		}
		return image;
	}
	
	/**
	 * Installs an A4 page model (210 by 297 mm) with 1-inch left, right and top margins and a
	 * 0.5-inch bottom margin on every page subset. It adds a centered footer holding a page-number
	 * field.
	 */
	public static void configurePageModel(final TextEditor textEditor, final CharacterStyle characterStyle, final ParagraphStyle paragraphStyle, final boolean enablePageNumbers) {
		
		PageModel pageModel = new PageModel( new Length("210mm"), new Length("297mm") );
		
		final Length kLeftMargin = new Length("1.0in");
		final Length kRightMargin = new Length("1.0in");
		final Length kTopMargin = new Length("1.0in");
		final Length kBottomMargin = new Length("0.5in");
		
		pageModel.setPageMargins( EnumSet.allOf(PageSubSet.class), new Margins(kLeftMargin, kRightMargin, kTopMargin, kBottomMargin) );
		
		ParagraphStyleData paragraphStyleData = paragraphStyle.getStyleData().setAlignment(TextAlignment.CENTERED);

		DocumentFactory documentFactory = new DefaultDocumentFactory(textEditor.getI18n());
		
		// The page-number document is a page-number field followed by a newline, built from a
		// paragraph style derived from the given one with centered alignment.
		final Document pageNumberDocument = documentFactory.createDocument( new ParagraphStyle(paragraphStyleData), characterStyle);
		pageNumberDocument.insert(0, new TextField(TextField.Type.PAGE_NUMBER));
		pageNumberDocument.insert(pageNumberDocument.getTextLength(), "\n", characterStyle);
		
		// When enabled, numbering starts at 1 and every subset gets the footer. Otherwise
		// numbering starts at 0, FIRST is left out of the footer set, and the first page instead
		// gets a 0.33-inch header holding a space and a newline.
		if (enablePageNumbers) {
			
			pageModel.setFirstPageNumber(1);
			pageModel.setPageFooter( EnumSet.allOf(PageSubSet.class), new PageFooter(null, pageNumberDocument, new Length("0.33in")) );
			
		} else {
			Document emptyDocument = documentFactory.createDocument( new ParagraphStyle(paragraphStyleData), characterStyle);
			emptyDocument.insert(emptyDocument.getTextLength(), " \n", characterStyle);
			
			pageModel.setFirstPageNumber(0);
			pageModel.setPageHeader( EnumSet.of(PageSubSet.FIRST), new PageHeader( emptyDocument, new Length("0.33in") ) );
			pageModel.setPageFooter( EnumSet.of(PageSubSet.EVEN, PageSubSet.ODD, PageSubSet.SECOND), new PageFooter(null, pageNumberDocument, new Length("0.33in")) );
		}
		
		textEditor.setPageModel(pageModel);
	}

	/**
	 * Uses only the height of bounds. x is 0 and the middle is height/2, so a height of 20 draws
	 * around y 10.
	 */
	public static final void paintExpandBox(Rectangle bounds, GC gc, boolean isExpanded) {
		
		paintExpandBox(0, bounds.height / 2, gc, isExpanded);
	}
	
	/**
	 * Draws a rounded square of scaled size 8 with a minus sign, and adds a vertical stroke to
	 * make a plus when collapsed. At scale 1.0 and yMid 10, the box spans y 6 to 14, the minus
	 * runs from xStart+2 to xStart+6, and the vertical stroke runs from y 8 to 12.
	 */
	public static final void paintExpandBox(int xPos, int yMid, GC gc, boolean isExpanded) {
		
		int lineWidth = WidgetFactory.getScaledSize(1);
		int xStart = xPos + (lineWidth / 2);
		
		// Saves advanced mode and antialiasing so they can be restored after drawing with
		// antialias on.
		boolean oldAdvanced = gc.getAdvanced();
		int oldAntialias = gc.getAntialias();
		gc.setAdvanced(true);
		gc.setAntialias(SWT.ON);
		
		gc.setLineWidth(lineWidth);
		gc.setForeground( gc.getDevice().getSystemColor(SWT.COLOR_DARK_GRAY) );
		
		int expandSize = WidgetFactory.getScaledSize(8);
		int roundSize = WidgetFactory.getScaledSize(3);
		
		gc.drawRoundRectangle(xStart, yMid - (expandSize/2), expandSize, expandSize, roundSize, roundSize);
		gc.drawLine(xStart + expandSize / 4, yMid, xStart + 3 * expandSize / 4, yMid);
		if (!isExpanded) {
			gc.drawLine( xStart + expandSize / 2, yMid - expandSize / 4, xStart + expandSize / 2, yMid + expandSize / 4 );
		}
		

		gc.setAdvanced(oldAdvanced);
		gc.setAntialias(oldAntialias);
	}
	
	/**
	 * Returns the text unchanged if it fits. Otherwise it adds an ellipsis on the chosen side and
	 * deletes one character at a time next to it until the extent fits. For example, "abcdef"
	 * truncated on the right tries "abcde…", then "abcd…", and so on.
	 */
	public static final String truncateString(GC gc, String text, int maxWidth, boolean truncateLeft) {
		
		Point textSize = gc.stringExtent(text);
		
		// we are fine if the whole text fits into the given width
		if (textSize.x <= maxWidth) return text;
		
		StringBuffer result = new StringBuffer(text);
		
		// add an ellipsis to indicate that we truncated the string
		if (truncateLeft) {
			result.insert(0, "\u2026");
		} else {
			result.append("\u2026");
		}
		
		// Stops once only the ellipsis is left, without measuring it alone, so a width too narrow
		// for one character and the ellipsis returns the empty string.
		while (result.length() > 1) {
			if (truncateLeft) {
				// Index 1 is the character right after a leading ellipsis. On the right side,
				// length-2 is the one just before the trailing ellipsis.
				result.deleteCharAt(1);
			} else {
				result.deleteCharAt( result.length() - 2 );
			}
			
			String resultString = result.toString();
			textSize = gc.stringExtent(resultString);
			if (textSize.x <= maxWidth) {
				return resultString;
			}
		}
		
		// give up
		return "";
		
	}
	
	/**
	 * Builds a character style named "system" from the display's system font name and height with
	 * style value 0. It must run on the UI thread.
	 */
	public static final CharacterStyle getSystemCharacterStyle() {
		
		FontData fontData = Display.getCurrent().getSystemFont().getFontData()[0];
		com.obrivik.textengine.Font font = new com.obrivik.textengine.Font( fontData.getName(), 0, fontData.getHeight() );
		CharacterStyle characterStyle = new CharacterStyle( new CharacterStyleData(font) );
		characterStyle.setName("system");
		return characterStyle;
	}
	
	public static void setControlVisible(Control control, boolean isVisible) {
		setControlVisible(control, isVisible, isVisible);
	}
	
	/**
	 * With withSpace false, the control is excluded from GridData or BetterRowData layout, so it
	 * leaves no gap. Visibility itself follows isVisible. The parent must be laid out again for
	 * the exclude change to show.
	 */
	public static void setControlVisible(Control control, boolean isVisible, boolean withSpace) {
		
		if (control.getLayoutData() instanceof GridData) {
			((GridData)control.getLayoutData()).exclude = !withSpace;
		} else if (control.getLayoutData() instanceof BetterRowData) {
			((BetterRowData)control.getLayoutData()).exclude = !withSpace;
		}
		
		control.setVisible(isVisible);
	}

	/**
	 * Searches only the composite's descendants, not the composite itself.
	 */
	public static final boolean containsFocusControl(Composite composite) {
		
		return findFocusControl(composite.getChildren()) != null;
	}
	
	/**
	 * Depth-first search returning the first control that has focus. A control is checked before
	 * its children, and an empty array gives null.
	 */
	public static final Control findFocusControl(Control[] controls) {
		
		if (controls.length == 0) return null;
	
		for (Control control : controls) {
			
			if (control.isFocusControl()) return control;
			
			if (control instanceof Composite) {
				Control subControl = findFocusControl( ((Composite)control).getChildren() );
				if (subControl != null) return subControl;
			}
		}
		
		return null;
	}
	
	/**
	 * Debug dump to standard output of each control's computed size, recursing into composites
	 * with the indent raised by 2 per level. Each indent unit prints two spaces.
	 */
	public static final void printControlSizes(Control[] controls, int indent) {
		
		printControlSizes(controls, indent, SWT.DEFAULT, SWT.DEFAULT);
	}
	
	public static final void printControlSizes(Control[] controls, int indent, int wHint, int hHint) {

		for (int i = 0; i < controls.length; i++) {
			
			for (int k = 0; k < indent; k++) System.out.print("  ");
			
			Control control = controls[i];
			Point size = control.computeSize(wHint, hHint, true);
			
			StringBuilder text = new StringBuilder();
			text.append('[');
			// Pads indices below 10 with a zero when there are 10 or more siblings, so they print
			// as [03] through [09] next to [10].
			if (controls.length >= 10 && i < 10) text.append('0');
			text.append(i);
			text.append("] ");
			text.append(size);
			text.append(" (");
			
			String controlString = control.toString();
			if (controlString == null || controlString.length() == 0) {
				controlString = control.getClass().getName();
			}
			
			text.append(controlString);
			text.append(')');
			System.out.println( text.toString() );

			if (control instanceof Composite) {
				printControlSizes( ((Composite)control).getChildren(), indent + 2, wHint, hHint);
			}
		}
	}

	/**
	 * Refreshes the manager, then opens its context menu at the control's bottom-left corner. That
	 * point is taken in the parent's coordinates and mapped to display coordinates because the
	 * menu location is absolute.
	 */
	public static final void showMenuBelow(Control control, BetterMenuManager menuManager) {
		
		menuManager.updateAll(true);
		
		Menu menu = menuManager.createContextMenu(control);
		
		Rectangle controlSize = control.getBounds();
		Point toolItemPosition = new Point(controlSize.x, controlSize.y + controlSize.height);
		menu.setLocation( control.getDisplay().map( control.getParent(), null, toolItemPosition ) );
		menu.setVisible(true);
	}

	public static final GridLayout setGridLayout(Composite control) {
		return setGridLayout(control, 1);
	}
	
	/**
	 * Sets a GridLayout with unequal column widths and zero margins. It returns the layout so
	 * callers can adjust spacing further.
	 */
	public static final GridLayout setGridLayout(Composite control, int columns) {
		GridLayout layout = new GridLayout(columns, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		control.setLayout(layout);
		return layout;
	}

	public static final GridData setGridData(Control control) {
		if (control instanceof Composite) {
			return setGridData( control, SWT.FILL, SWT.FILL );
		} else {
			return setGridData( control, 1, 2 );
		}
	}
	
	/**
	 * Grabs extra space in each direction exactly when that direction's fill mode is SWT.FILL. For
	 * example, FILL and CENTER grab width only.
	 */
	public static final GridData setGridData(Control control, int fillModeWidth, int fillModeHeight) {
		
		boolean grabExtraSpaceWidth = (fillModeWidth == SWT.FILL);
		boolean grabExtraSpaceHeight = (fillModeHeight == SWT.FILL);
		
		return setGridData( control, fillModeWidth, fillModeHeight, grabExtraSpaceWidth, grabExtraSpaceHeight);
	}
	
	public static final GridData setGridData(Control control, int fillModeWidth, int fillModeHeight, boolean grabExtraSpaceWidth, boolean grabExtraSpaceHeight) {
		
		return setGridData( control, fillModeWidth, fillModeHeight, grabExtraSpaceWidth, grabExtraSpaceHeight, 1, 1);
	}
	
	/**
	 * Replaces any existing layout data on the control and returns the new GridData for further
	 * tweaks.
	 */
	public static final GridData setGridData(Control control, int fillModeWidth, int fillModeHeight, boolean grabExtraSpaceWidth, boolean grabExtraSpaceHeight, int horizontalSpan, int verticalSpan) {
		
		GridData gridData = new GridData(fillModeWidth, fillModeHeight, grabExtraSpaceWidth, grabExtraSpaceHeight, horizontalSpan, verticalSpan);
		control.setLayoutData(gridData);
		return gridData;
	}
}
