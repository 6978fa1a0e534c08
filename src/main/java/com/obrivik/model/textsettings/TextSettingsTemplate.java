/*
 * Derives page geometry, header/footer documents and paragraph and character style values from
 * this element's layout properties, its four header/footer settings and its named
 * ParagraphSettings children. createPageModel sizes the page from the page properties and the
 * default font, then applies margins that make room for numbering columns, and can fill headers
 * and footers per page subset. applyToTextSettings takes the same page model and margins and
 * pushes indents, tab stops, spacing, page-break rules and fonts into the root's styles, matching
 * each style to a ParagraphSettings child by name. The four generated header/footer documents and
 * the empty placeholder are created once per instance and are refilled with setText on every call,
 * so the page model always receives the same Document objects.
 */
package com.obrivik.model.textsettings;

import com.obrivik.edit.TextLevelManager;
import com.obrivik.i18n.I18n;
import com.obrivik.model.OwningScriptElementList;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.ScriptElementVisitor;
import com.obrivik.model.property.CloneFactory;
import com.obrivik.model.property.FloatProperty;
import com.obrivik.model.property.LengthProperty;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.PropertyContainer;
import com.obrivik.model.property.TextProperty;
import com.obrivik.text.document.CharacterStyleRunList;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentFactory;
import com.obrivik.text.document.TextField;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.pagemodel.PageFooter;
import com.obrivik.text.pagemodel.PageHeader;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.pagemodel.PageSubSet;
import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.PageType;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TabStop;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.CapsStyle;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;
import com.obrivik.util.Length;
import com.obrivik.util.Length.Unit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * Serves a dual purpose: as a container for the default text settings on TextSettings level and as
 * a template that can be used to retrieve text settings for the individual paragraph styles.
 */
public class TextSettingsTemplate extends ScriptElement {

	/**
	 * Used to warn when the "first", "list" or "footnote" style is missing from the root, and to
	 * log an error when a style has no ParagraphSettings child of the same name.
	 */
	protected static final Logger sLogger = Logger.getLogger(TextSettingsTemplate.class);
	private final boolean fIsBuiltIn;
	/**
	 * The odd-page settings double as the shared settings when headers and footers are not
	 * configured separately; getHeaderSettings and getFooterSettings return the odd instances.
	 */
	private final HeaderFooterSettings fHeaderSettingsEven;
	private final HeaderFooterSettings fHeaderSettingsOdd;
	private final HeaderFooterSettings fFooterSettingsEven;
	private final HeaderFooterSettings fFooterSettingsOdd;
	/**
	 * Each generated document is refilled by setText whenever its header or footer is shown, so
	 * the page model keeps receiving this same instance.
	 */
	private final Document fGeneratedHeaderEven;
	private final Document fGeneratedHeaderOdd;
	private final Document fGeneratedFooterEven;
	private final Document fGeneratedFooterOdd;
	/**
	 * Shared placeholder for pages with no header or footer of their own; refilled with a single
	 * space each time placeholders are assigned.
	 */
	private final Document fEmptyHeaderFooterDocument;
	/**
	 * Owning list that holds exactly the four header/footer settings; visitChildren walks it
	 * before the regular children.
	 */
	private final ScriptElementList fHeadersFooters;

	/**
	 * Space reserved at the right for numbers: it is subtracted from the right page margin and
	 * from the header/footer tab width, and added to the right indent of unnumbered paragraphs.
	 */
	public static final Length kRightNumberingWidth = new Length("0.5in");
	
	/**
	 * Creates four fresh header/footer settings through the factory for the given root and
	 * registers them in the owning list; the five documents start empty and get content only when
	 * headers or footers are built.
	 */
	public TextSettingsTemplate(UUID globalId, TextSettings root, boolean builtIn) {
		super(root.getI18n(), getTypeLabel(root.getI18n()), ChildrenMode.kOwnsChildren, globalId);
		fIsBuiltIn = builtIn;
		fHeaderSettingsEven = ScriptElementFactory.createHeaderSettings(null, root);
		fHeaderSettingsOdd = ScriptElementFactory.createHeaderSettings(null, root);
		fFooterSettingsEven = ScriptElementFactory.createFooterSettings(null, root);
		fFooterSettingsOdd = ScriptElementFactory.createFooterSettings(null, root);
		fHeadersFooters = new OwningScriptElementList(this);
		fHeadersFooters.add(fHeaderSettingsEven);
		fHeadersFooters.add(fHeaderSettingsOdd);
		fHeadersFooters.add(fFooterSettingsEven);
		fHeadersFooters.add(fFooterSettingsOdd);
		DocumentFactory factory = new DefaultDocumentFactory(fI18n);
		fGeneratedHeaderEven = factory.createDocument();
		fGeneratedHeaderOdd = factory.createDocument();
		fGeneratedFooterEven = factory.createDocument();
		fGeneratedFooterOdd = factory.createDocument();
		fEmptyHeaderFooterDocument = factory.createDocument();
	}

	/**
	 * Copy constructor: each of the four header/footer settings is copied with the given clone
	 * factory and re-registered in a new owning list. The generated documents are not copied; they
	 * are created empty, because setPageHeader, setPageFooter and setEmptyPageHeadersFooters
	 * refill them whenever they are used.
	 */
	TextSettingsTemplate(I18n i18n, TextSettingsTemplate other, CloneFactory factory) {
		super(i18n, getTypeLabel(i18n), other, true, factory);
		fIsBuiltIn = other.fIsBuiltIn;
		fHeaderSettingsEven = new HeaderFooterSettings(i18n, other.fHeaderSettingsEven, factory);
		fHeaderSettingsOdd = new HeaderFooterSettings(i18n, other.fHeaderSettingsOdd, factory);
		fFooterSettingsEven = new HeaderFooterSettings(i18n, other.fFooterSettingsEven, factory);
		fFooterSettingsOdd = new HeaderFooterSettings(i18n, other.fFooterSettingsOdd, factory);
		fHeadersFooters = new OwningScriptElementList(this);
		fHeadersFooters.add(fHeaderSettingsEven);
		fHeadersFooters.add(fHeaderSettingsOdd);
		fHeadersFooters.add(fFooterSettingsEven);
		fHeadersFooters.add(fFooterSettingsOdd);
		DocumentFactory docFactory = new DefaultDocumentFactory(fI18n);
		fGeneratedHeaderEven = docFactory.createDocument();
		fGeneratedHeaderOdd = docFactory.createDocument();
		fGeneratedFooterEven = docFactory.createDocument();
		fGeneratedFooterOdd = docFactory.createDocument();
		fEmptyHeaderFooterDocument = docFactory.createDocument();
	}

	public static String getTypeLabel(I18n i18n) {
		return i18n.format(com.obrivik.model.Messages.TEXT_SETTINGS_TEMPLATE_TYPE_LABEL);
	}

	@Override
	public ScriptElement clone() {
		// No clone factory is passed here; the I18n is this element's own.
		return new TextSettingsTemplate(fI18n, this, null);
	}

	@Override
	public ScriptElement clone(I18n i18n, CloneFactory factory) {
		return new TextSettingsTemplate(i18n, this, factory);
	}

	@Override
	public boolean acceptsChild(ScriptElement child, ScriptElementList list) {
		if (list == fHeadersFooters) {
			return (child instanceof HeaderFooterSettings);
		}
		return (child instanceof ParagraphSettings);
	}

	@Override
	protected boolean visitChildren(ScriptElementVisitor visitor, boolean recursive) {
		if (!visitChildren(visitor, recursive, fHeadersFooters, "headers_footers")) {
			return false;
		}
		if (!super.visitChildren(visitor, recursive)) {
			return false;
		}
		return true;
	}
	
	public final ScriptElementList getHeadersFooters() {
		return fHeadersFooters;
	}

	public boolean isBuiltIn() {
		return fIsBuiltIn;
	}
	
	@Override
	public void assign(Object cloneContext, PropertyContainer other) {
		if (other == this) {
			return;
		}
		super.assign(cloneContext, other);
		if (!(other instanceof TextSettingsTemplate)) {
			return;
		}
		TextSettingsTemplate that = (TextSettingsTemplate) other;
		// ParagraphSettings are matched by name: each named child of the source is assigned to the
		// first child here with an equal name. Source children without a name or without a match
		// are skipped, so no child is added or removed here.
		for (ScriptElement otherParagraphSettings : that.getChildren()) {
			String styleName = otherParagraphSettings.getName();
			if (styleName == null) {
				continue;
			}
			for (ScriptElement thisParagraphSettings : getChildren()) {
				if (styleName.equals(thisParagraphSettings.getName())) {
					thisParagraphSettings.assign(cloneContext, otherParagraphSettings);
					break;
				}
			}
		}
		// The header/footer settings are copied pairwise, even to even and odd to odd.
		fHeaderSettingsEven.assign(cloneContext, that.fHeaderSettingsEven);
		fHeaderSettingsOdd.assign(cloneContext, that.fHeaderSettingsOdd);
		fFooterSettingsEven.assign(cloneContext, that.fFooterSettingsEven);
		fFooterSettingsOdd.assign(cloneContext, that.fFooterSettingsOdd);
	}

	/**
	 * Retrieves the header settings for "odd" pages.
	 */
	public HeaderFooterSettings getHeaderSettings() {
		// Returns the same object as getHeaderSettingsForOddPages.
		return fHeaderSettingsOdd;
	}

	/**
	 * Retrieves the header settings for "even" pages.
	 */
	public HeaderFooterSettings getHeaderSettingsForEvenPages() {
		return fHeaderSettingsEven;
	}

	/**
	 * Retrieves the header settings for "odd" pages.
	 */
	public HeaderFooterSettings getHeaderSettingsForOddPages() {
		return fHeaderSettingsOdd;
	}

	/**
	 * Retrieves the footer settings for "odd" pages.
	 */
	public HeaderFooterSettings getFooterSettings() {
		return fFooterSettingsOdd;
	}

	/**
	 * Retrieves the footer settings for "even" pages.
	 */
	public HeaderFooterSettings getFooterSettingsForEvenPages() {
		return fFooterSettingsEven;
	}

	/**
	 * Retrieves the footer settings for "odd" pages.
	 */
	public HeaderFooterSettings getFooterSettingsForOddPages() {
		return fFooterSettingsOdd;
	}

	private PageModel createPageModel(CharacterStyle defaultCharacterStyle) {
		// Sizes the page from the page properties, but never smaller than ten times the default
		// font size in either direction. Example: a 72pt font gives 720pt, so a page 8.5in (612pt)
		// wide is widened to 720pt. The comparison uses base-unit values, so the page size and the
		// font size can be in different units.
		Length pageWidth = getValue(ScriptElementFactory.kPageWidthPropertyInfo);
		Length pageHeight = getValue(ScriptElementFactory.kPageHeightPropertyInfo);
		final Length fontSize = new Length(defaultCharacterStyle.getFont().getSize() * 10.0f, Unit.POINT);
		if (fontSize.convertToBaseUnit().getValue() > pageWidth.convertToBaseUnit().getValue()) {
			pageWidth = fontSize;
		}
		if (fontSize.convertToBaseUnit().getValue() > pageHeight.convertToBaseUnit().getValue()) {
			pageHeight = fontSize;
		}
		return new PageModel(pageWidth, pageHeight);
	}

	/**
	 * Retrieves the indent for numbers at page scope.
	 */
	public Length getLeftNumberingIndent() {
		// Without a TextSettings parent the indent is zero. Otherwise a page model is built from
		// the root's default styles, without headers or footers, only so that a relative indent
		// can be resolved against the page width.
		final ScriptElement parent = getParent();
		if (!(parent instanceof TextSettings)) {
			return Length.ZERO;
		}
		final TextSettings rootSettings = (TextSettings) parent;
		final PageModel pageModel = createPageModel(rootSettings, rootSettings.getDefaultCharacterStyle(), rootSettings.getDefaultParagraphStyle(), false, false);
		return getLeftNumberingIndent(pageModel);
	}

	/**
	 * Retrieves the indent for numbers.
	 */
	public Length getLeftNumberingIndent(final PageModel pageModel) {
		// A FONT_SIZE_RELATIVE value is read as a percentage of the page width: 10 on a page 8.5in
		// wide gives 0.85in. Values in any other unit are returned unchanged.
		return toAbsoluteLength(getValue(ScriptElementFactory.kLayoutNumberingPosLeftPropertyInfo), pageModel.getPageWidth());
	}

	/**
	 * Retrieves the indent for numbers on the right side.
	 */
	public Length getRightNumberingIndent(final PageModel pageModel) {
		return toAbsoluteLength(getValue(ScriptElementFactory.kLayoutNumberingPosRightPropertyInfo), pageModel.getPageWidth());
	}

	public Length getPageMarginLeft(final PageModel pageModel) {
		// Left and right margins are resolved against the page width, top and bottom margins
		// against the page height.
		return toAbsoluteLength(getValue(ScriptElementFactory.kPageMarginLeftPropertyInfo), pageModel.getPageWidth());
	}

	public Length getPageMarginRight(final PageModel pageModel) {
		return toAbsoluteLength(getValue(ScriptElementFactory.kPageMarginRightPropertyInfo), pageModel.getPageWidth());
	}

	public Length getPageMarginTop(final PageModel pageModel) {
		return toAbsoluteLength(getValue(ScriptElementFactory.kPageMarginTopPropertyInfo), pageModel.getPageHeight());
	}

	public Length getPageMarginBottom(final PageModel pageModel) {
		return toAbsoluteLength(getValue(ScriptElementFactory.kPageMarginBottomPropertyInfo), pageModel.getPageHeight());
	}

	private Margins createPageMargins(final PageModel pageModel) {
		// The left margin grows by the left numbering indent; the right margin shrinks by the
		// right numbering indent and by kRightNumberingWidth. Example: a 1in right margin with a
		// 0.25in right indent leaves 1 - 0.25 - 0.5 = 0.25in.
		Length left = getPageMarginLeft(pageModel);
		Length right = getPageMarginRight(pageModel);
		Length top = getPageMarginTop(pageModel);
		Length bottom = getPageMarginBottom(pageModel);
		Length indentLeft = getLeftNumberingIndent(pageModel);
		Length indentRight = getRightNumberingIndent(pageModel);
		left = left.add(indentLeft);
		right = right.subtract(indentRight).subtract(kRightNumberingWidth);
		bottom = adjustForDialogPageBreaks(bottom);
		// Each side is clamped at zero by its own value, so a large numbering indent cannot yield
		// a negative margin.
		if (left.getValue() < 0.0f) {
			left = Length.ZERO;
		}
		if (right.getValue() < 0.0f) {
			right = Length.ZERO;
		}
		if (top.getValue() < 0.0f) {
			top = Length.ZERO;
		}
		if (bottom.getValue() < 0.0f) {
			bottom = Length.ZERO;
		}
		return new Margins(left, right, top, bottom);
	}
	
	private Length adjustForDialogPageBreaks(Length bottom) {
		// Only when dialog page breaks are on and a ParagraphSettings named by the dialog spec
		// exists, the dialog font size in points is taken off the bottom margin. Example: base
		// size 12pt and a relative size of 100 give 12pt less. The lookup passes false, so a
		// missing style is not logged.
		if (!getValue(ScriptElementFactory.kDialogPageBreaksPropertyInfo)) {
			return bottom;
		}
		ParagraphSettings dialogPS = findParagraphSettings(ScriptTextSettings.kDialogNameSpec.name, false);
		if (dialogPS == null) {
			return bottom;
		}
		float dialogSize = getAbsoluteFontSize(dialogPS, getBaseFontSize());
		return bottom.subtract(new Length(dialogSize, Unit.POINT));
	}
	
	PageModel createPageModel(TextSettings root, CharacterStyle defaultCharacterStyle, ParagraphStyle defaultParagraphStyle, 
			boolean useSpaceForEmptyHeaderFooter, boolean createPageHeadersAndFooters) {
		// The same margins are set for every page subset; headers and footers are added only on
		// request. getLeftNumberingIndent calls this with both flags false.
		final PageModel pageModel = createPageModel(defaultCharacterStyle);
		final Margins pageMargins = createPageMargins(pageModel);
		pageModel.setPageMargins(EnumSet.allOf(PageSubSet.class), pageMargins);
		if (createPageHeadersAndFooters) {
			setPageHeaderFooter(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, useSpaceForEmptyHeaderFooter);
		}
		return pageModel;
	}

	private void setPageHeaderFooter(PageModel pageModel, TextSettings root, 
			final ParagraphStyle defaultParagraphStyle, final CharacterStyle defaultCharacterStyle,
			boolean useSpaceForEmptyHeaderFooter) {
		// Both start-page types and the start page number default to 1 when unset.
		final int headerType = getValue(PropertyIDs.PAGE_HEADER_START_PAGE, 1);
		final int footerType = getValue(PropertyIDs.PAGE_FOOTER_START_PAGE, 1);
		int startPageNumber = getValue(PropertyIDs.PAGE_NUMBER_START, 1);
		// When space is used for empty headers and footers and neither type is 0, the first page
		// number is lowered by one: a start value of 1 becomes 0.
		if (useSpaceForEmptyHeaderFooter && headerType != 0 && footerType != 0 ) {
			startPageNumber--;
		}
		pageModel.setFirstPageNumber(startPageNumber);
		// pages not covered by a visible header/footer get an empty one, provided
		// a header/footer is visible on the other pages
		boolean headerOnOddPageVisible = false;
		boolean footerOnOddPageVisible = false;
		// Every subset starts as uncovered; the subsets that were handed to a header or footer,
		// shown or not, are removed, and the rest may get the empty placeholder.
		EnumSet<PageSubSet> remainingHeaderPages = EnumSet.allOf(PageSubSet.class);
		EnumSet<PageSubSet> remainingFooterPages = EnumSet.allOf(PageSubSet.class);
		// With separate configuration, even and odd pages use their own settings and their own
		// generated documents.
		if (getValue(PropertyIDs.PAGE_HEADER_FOOTER_CONFIG_SEPARATE, false)) {
			final EnumSet<PageSubSet> evenPageSetForHeader = createPageSet(headerType, useSpaceForEmptyHeaderFooter, true, false);
			final EnumSet<PageSubSet> oddPageSetForHeader = createPageSet(headerType, useSpaceForEmptyHeaderFooter, false, true);
			final boolean headerOnEvenPageVisible = setPageHeader(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, evenPageSetForHeader, getHeaderSettingsForEvenPages(), fGeneratedHeaderEven) || headerOnOddPageVisible;
			// After both calls, headerOnOddPageVisible is true when either the even or the odd
			// header was shown, so remaining pages get a placeholder if any header is visible.
			headerOnOddPageVisible = setPageHeader(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, oddPageSetForHeader, getHeaderSettingsForOddPages(), fGeneratedHeaderOdd) || headerOnEvenPageVisible;
			// The subsets are removed even when setPageHeader returned false, so pages meant for a
			// hidden header get no placeholder either.
			remainingHeaderPages.removeAll(evenPageSetForHeader);
			remainingHeaderPages.removeAll(oddPageSetForHeader);
			final EnumSet<PageSubSet> evenPageSetForFooter = createPageSet(footerType, useSpaceForEmptyHeaderFooter, true, false);
			final EnumSet<PageSubSet> oddPageSetForFooter = createPageSet(footerType, useSpaceForEmptyHeaderFooter, false, true);
			final boolean footerOnEvenPageVisible = setPageFooter(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, evenPageSetForFooter, getFooterSettingsForEvenPages(), fGeneratedFooterEven) || footerOnOddPageVisible;
			// As with the headers, footerOnOddPageVisible ends up true when either footer was
			// shown.
			footerOnOddPageVisible = setPageFooter(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, oddPageSetForFooter, getFooterSettingsForOddPages(), fGeneratedFooterOdd) || footerOnEvenPageVisible;
			remainingFooterPages.removeAll(evenPageSetForFooter);
			remainingFooterPages.removeAll(oddPageSetForFooter);
		} else {
			// Without separate configuration one subset set covers both parities, built from the
			// odd settings into the odd document.
			final EnumSet<PageSubSet> headerPageSet = createPageSet(headerType, useSpaceForEmptyHeaderFooter, true, true);
			final EnumSet<PageSubSet> footerPageSet = createPageSet(footerType, useSpaceForEmptyHeaderFooter, true, true);
			headerOnOddPageVisible = setPageHeader(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, headerPageSet, getHeaderSettings(), fGeneratedHeaderOdd);
			footerOnOddPageVisible = setPageFooter(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, footerPageSet, getFooterSettings(), fGeneratedFooterOdd);
			remainingHeaderPages.removeAll(headerPageSet);
			remainingFooterPages.removeAll(footerPageSet);
		}
		if (!remainingHeaderPages.isEmpty()) {
			// Header placeholders are set only when some header is visible; the two calls keep
			// headers and footers apart by passing false for the other kind.
			setEmptyPageHeadersFooters(headerOnOddPageVisible, false, pageModel, defaultParagraphStyle, defaultCharacterStyle, remainingHeaderPages);
		}
		if (!remainingFooterPages.isEmpty()) {
			setEmptyPageHeadersFooters(false, footerOnOddPageVisible, pageModel, defaultParagraphStyle, defaultCharacterStyle, remainingFooterPages);
		}
	}

	/**
	 * Determines the page subsets that get a header or footer of the given type.
	 * 
	 * @param headerFooterType The header or footer type value.
	 * @param hasEmptyHeaderFooters Whether the first page has empty headers/footers.
	 * @param evenPage Whether the subsets for even pages are to be included.
	 * @param oddPage Whether the subsets for odd pages are to be included.
	 * @return The matching page subsets, possibly empty.
	 */
	final static EnumSet<PageSubSet> createPageSet(final int headerFooterType, boolean hasEmptyHeaderFooters,
			boolean evenPage, boolean oddPage) {
		// Type 0 returns the same sets whether or not the first page has empty headers/footers:
		// everything, EVEN+SECOND, or ODD+FIRST. Type 2 leaves out FIRST in every case and also
		// leaves out SECOND when the first page has empty headers/footers. Any other type leaves
		// out only FIRST, and only when the first page has empty headers/footers. Example: type 1,
		// flag true, both parities gives {EVEN, ODD, SECOND}, so FIRST stays for the placeholder.
		// If neither parity is requested, the set is empty.
		switch (headerFooterType) {
		case 0:
			if (hasEmptyHeaderFooters) {
				if (evenPage && oddPage) {
					return EnumSet.allOf(PageSubSet.class);
				} else if (evenPage) {
					return EnumSet.of(PageSubSet.EVEN, PageSubSet.SECOND);
				} else if (oddPage) {
					return EnumSet.of(PageSubSet.ODD, PageSubSet.FIRST);
				}
			} else {
				if (evenPage && oddPage) {
					return EnumSet.allOf(PageSubSet.class);
				} else if (evenPage) {
					return EnumSet.of(PageSubSet.EVEN, PageSubSet.SECOND);
				} else if (oddPage) {
					return EnumSet.of(PageSubSet.ODD, PageSubSet.FIRST);
				}
			}
			return EnumSet.noneOf(PageSubSet.class);
		case 2:
			if (hasEmptyHeaderFooters) {
				if (evenPage && oddPage) {
					return EnumSet.of(PageSubSet.EVEN, PageSubSet.ODD);
				} else if (evenPage) {
					return EnumSet.of(PageSubSet.EVEN);
				} else if (oddPage) {
					return EnumSet.of(PageSubSet.ODD);
				}
			} else {
				if (evenPage && oddPage) {
					return EnumSet.of(PageSubSet.EVEN, PageSubSet.ODD, PageSubSet.SECOND);
				} else if (evenPage) {
					return EnumSet.of(PageSubSet.EVEN, PageSubSet.SECOND);
				} else if (oddPage) {
					return EnumSet.of(PageSubSet.ODD);
				}
			}
			return EnumSet.noneOf(PageSubSet.class);
		default:
			if (hasEmptyHeaderFooters) {
				if (evenPage && oddPage) {
					return EnumSet.of(PageSubSet.EVEN, PageSubSet.ODD, PageSubSet.SECOND);
				} else if (evenPage) {
					return EnumSet.of(PageSubSet.EVEN, PageSubSet.SECOND);
				} else if (oddPage) {
					return EnumSet.of(PageSubSet.ODD);
				}
			} else {
				if (evenPage && oddPage) {
					return EnumSet.allOf(PageSubSet.class);
				} else if (evenPage) {
					return EnumSet.of(PageSubSet.EVEN, PageSubSet.SECOND);
				} else if (oddPage) {
					return EnumSet.of(PageSubSet.ODD, PageSubSet.FIRST);
				}
			}
			return EnumSet.noneOf(PageSubSet.class);
		}
	}

	private Length getHeaderFooterSpacing(
			HeaderFooterSettings headerFooterSettings, 
			LengthPropertyInfo headerFooterInfo, final CharacterStyle defaultCharacterStyle) {
		// Relative spacing is a percentage of the default font size in points: 50 with a 12pt font
		// gives 6pt. Spacing in any other unit is returned unchanged.
		return toAbsoluteLength(headerFooterSettings.getValue(headerFooterInfo), defaultCharacterStyle.getFont().getSize(), Unit.POINT);
	}

	/**
	 * Assigns the header text to the given page subsets, if the header is visible.
	 * 
	 * @param pageModel The page model, whose page headers get updated.
	 * @param evenOddPages The PageSubSets for which the respective header text is to be retrieved and set.
	 * @return Whether a header was set.
	 */
	private boolean setPageHeader(PageModel pageModel, TextSettings root, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, EnumSet<PageSubSet> evenOddPages, HeaderFooterSettings headerFooterSettings, Document headerDocument) {
		// A hidden header leaves both the document and the page model untouched and reports false.
		if (!headerFooterSettings.getValue(PropertyIDs.PAGE_HEADER_FOOTER_SHOW, false)) {
			return false;
		}
		// The text is copied into the long-lived header document rather than replacing it, so the
		// PageHeader always wraps the same object.
		headerDocument.setText(createPageHeaderFooter(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, headerFooterSettings, HeaderSettingsPropertyInfos.kNumberAlignmentPropertyInfo));
		Length headerSpacing = getHeaderFooterSpacing(headerFooterSettings, HeaderSettingsPropertyInfos.kSpacingPropertyInfo, defaultCharacterStyle);
		// Spacing is taken from the same settings whose text was used, so even and odd headers can
		// differ.
		pageModel.setPageHeader(evenOddPages, new PageHeader(headerDocument, headerSpacing));
		return true;
	}

	/**
	 * Assigns the footer text to the given page subsets, if the footer is visible.
	 * 
	 * @param pageModel The page model, whose page footers get updated.
	 * @param evenOddPages The PageSubSets for which the respective footer text is to be retrieved and set.
	 * @return Whether a footer was set.
	 */
	private boolean setPageFooter(PageModel pageModel, TextSettings root, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, EnumSet<PageSubSet> evenOddPages, HeaderFooterSettings headerFooterSettings, Document footerDocument) {
		// A hidden footer leaves both the document and the page model untouched and reports false.
		if (!headerFooterSettings.getValue(PropertyIDs.PAGE_HEADER_FOOTER_SHOW, false)) {
			return false;
		}
		// Fills the long-lived footer document from a freshly built one; spacing comes from the
		// footer-specific property info.
		footerDocument.setText(createPageHeaderFooter(pageModel, root, defaultParagraphStyle, defaultCharacterStyle, headerFooterSettings, FooterSettingsPropertyInfos.kNumberAlignmentPropertyInfo));
		Length footerSpacing = getHeaderFooterSpacing(headerFooterSettings, FooterSettingsPropertyInfos.kSpacingPropertyInfo, defaultCharacterStyle);
		pageModel.setPageFooter(evenOddPages, new PageFooter(null, footerDocument, footerSpacing));
		return true;
	}

	private Document createPageHeaderFooter(PageModel pageModel, TextSettings root, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, HeaderFooterSettings headerFooterSettings, OptionPropertyInfo alignmentInfo) {
		DocumentFactory factory = new DefaultDocumentFactory(fI18n);
		Document document = null;
		// Mode 0 builds a one-paragraph document holding only a page number field; any other mode
		// uses the document stored in the settings' TEXT property.
		if (headerFooterSettings.getValue(PropertyIDs.PAGE_HEADER_FOOTER_MODE, 0) == 0) {
			// default style: a page number only
			TextAlignment alignment = null;
			// The alignment is an index into TextAlignment; if reading it or indexing throws, for
			// example when the index is out of range, right alignment is used.
			try {
				int alignmentIndex = headerFooterSettings.getValue(alignmentInfo);
				alignment = TextAlignment.values()[alignmentIndex];
			} catch (Exception e) {
				alignment = TextAlignment.RIGHT;
			}
			ParagraphStyleData styleData = defaultParagraphStyle.getStyleData().setAlignment(alignment);
			document = factory.createDocument(defaultParagraphStyle, defaultCharacterStyle);
			// The field is inserted at offset 0 before the paragraph style is set, so paragraph 0
			// exists when its style is replaced.
			document.insert(0, new TextField(TextField.Type.PAGE_NUMBER));
			document.setParagraphStyle(0, new ParagraphStyle(styleData));
		} else {
			TextProperty property = (TextProperty)headerFooterSettings.findProperty(PropertyIDs.TEXT);
			if (property != null) {
				document = property.getValue();
			}
		}
		// With no TEXT property, or one whose value is null, an empty document in the default
		// styles is returned, so the caller always gets a document.
		if (document == null) {
			document = factory.createDocument(defaultParagraphStyle, defaultCharacterStyle);
		}
		return document;
	}

	private void setEmptyPageHeadersFooters(boolean oddHeader, boolean oddFooter, PageModel pageModel, ParagraphStyle defaultParagraphStyle, CharacterStyle defaultCharacterStyle, EnumSet<PageSubSet> set) {
		// Builds a document holding a single space in the default character style and copies it
		// into the shared placeholder, so the placeholder has one line of default text rather than
		// none. The spacing always comes from the odd-page settings, also for even pages.
		DocumentFactory factory = new DefaultDocumentFactory(fI18n);
		Document emptyHeaderFooter = factory.createDocument(defaultParagraphStyle, defaultCharacterStyle);
		emptyHeaderFooter.setText(" ", defaultCharacterStyle);
		fEmptyHeaderFooterDocument.setText(emptyHeaderFooter);
		if (oddHeader) {
			final Length headerSpacing = getHeaderFooterSpacing(getHeaderSettings(), HeaderSettingsPropertyInfos.kSpacingPropertyInfo, defaultCharacterStyle);
			pageModel.setPageHeader(set, new PageHeader(fEmptyHeaderFooterDocument, headerSpacing));
		}
		if (oddFooter) {
			final Length footerSpacing = getHeaderFooterSpacing(getFooterSettings(), FooterSettingsPropertyInfos.kSpacingPropertyInfo, defaultCharacterStyle);
			pageModel.setPageFooter(set, new PageFooter(null, fEmptyHeaderFooterDocument, footerSpacing));
		}
	}
	
	/**
	 * Keeps the styles and tabs of the custom header/footer text in sync. 
	 */
	private void updateHeaderFooter(HeaderFooterSettings headerFooterSettings, TextSettings root, Length pageWidth, Margins margins, Length indent, Length indentRight) {
		// Does nothing when the settings or their TEXT property are missing.
		if (headerFooterSettings == null) {
			return;
		}
		TextProperty property = (TextProperty)headerFooterSettings.findProperty(PropertyIDs.TEXT);
		if (property == null) {
			return;
		}
		final Document oldDocument = property.getValue();
		// The root's styles are mapped onto the stored document. If a different document comes
		// back, only its character style runs are copied onto the stored one, starting at offset 0
		// and only when they differ, so the property keeps its own document instance.
		final Document newDocument = TextLevelManager.replaceStyles(oldDocument, root);
		if (oldDocument != newDocument) {
			// we can use range-modifying methods on the document, so we will select the character
			// style run list from the new document and set it on the old one
			final CharacterStyleRunList newCharacterRunList = newDocument.getCharacterStyles();
			if (!newCharacterRunList.equals(oldDocument.getCharacterStyles())) {
				oldDocument.setCharacterStyles(0, newCharacterRunList);
			}
		}
		// The tab stops are rebuilt even when the styles needed no change.
		updateHeaderFooterTabStops(oldDocument, root, pageWidth, margins, indent, indentRight);
	}

	/**
	 * Update the given document tabs according to the given parameters. 
	 */
	private void updateHeaderFooterTabStops(Document document, TextSettings root, Length pageWidth, Margins margins, Length indentLeft, Length indentRight) {
		// Usable width is page width minus both margins, both indents and the numbering width.
		// Example: page 8.5in, margins 1in each, zero indents: 8.5 - 2 - 0.5 = 6in, giving a
		// centred stop at 3in and a right stop at 6in.
		Length spaceWidth = pageWidth.subtract(margins.getLeftMargin()).subtract(margins.getRightMargin());
		spaceWidth = spaceWidth.subtract(indentLeft).subtract(indentRight);
		spaceWidth = spaceWidth.subtract(kRightNumberingWidth);
		Length centerTab = indentLeft.add(new Length(spaceWidth.getValue() / 2.0f, spaceWidth.getUnit()));
		Length rightTab = indentLeft.add(spaceWidth);
		List<TabStop> tabStops = new ArrayList<TabStop>();
		// Left stops at the indents are added only for positive indents. applyToTextSettings
		// passes the left numbering indent negated, so a positive numbering indent produces no
		// left stop.
		if (indentLeft.getValue() > 0.0f) {
			tabStops.add(new TabStop(indentLeft, TextAlignment.LEFT));
		}
		tabStops.add(new TabStop(centerTab, TextAlignment.CENTERED));
		tabStops.add(new TabStop(rightTab, TextAlignment.RIGHT));
		if (indentRight.getValue() > 0.0f) {
			tabStops.add(new TabStop(rightTab.add(indentRight), TextAlignment.LEFT));
		}
		// Sorting keeps the stops in ascending position whatever sign the indents have.
		Collections.sort(tabStops, new Comparator<TabStop>() {
			@Override
			public int compare(TabStop first, TabStop second) {
				return first.getPosition().compareTo(second.getPosition());
			}
		});
		tabStops = Collections.unmodifiableList(tabStops);
		for (int p = 0; p < document.countParagraphs(); p++) {
			ParagraphStyle paragraphStyle = document.paragraphAt(p).getParagraphStyle();
			// Named styles are copied before they are changed, so the shared style object keeps
			// its indents; anonymous paragraph styles are changed in place.
			if (paragraphStyle.getName() != null) {
				paragraphStyle = new ParagraphStyle(paragraphStyle);
			}
			// Indents are cleared so that header/footer text relies on the tab stops alone.
			paragraphStyle.setLeftIndent(Length.ZERO);
			paragraphStyle.setFirstLineIndent(Length.ZERO);
			paragraphStyle.setRightIndent(Length.ZERO);
			paragraphStyle.setTabStops(tabStops);
			document.setParagraphStyle(p, paragraphStyle);
		}
	}
	
	/**
	 * Returns the base font size for the document, in points.
	 * 
	 * @return The base font size, in points.
	 */
	public final float getBaseFontSize() {
		// Never below 1pt: a property value of 0 gives 1.
		return Math.max(1.0f, getValue(ScriptElementFactory.kLayoutFontSizePropertyInfo));
	}

	/**
	 * Returns the base line height for the document, in points.
	 * 
	 * @return The base line height, in points.
	 */
	public final float getBaseLineHeight() {
		return getBaseLineHeight(getBaseFontSize());
	}

	/**
	 * Returns the base line height for the document, in points, for the given font size.
	 * 
	 * @return The base line height, in points.
	 */
	public final float getBaseLineHeight(float fontSize) {
		// Relative line spacing is a percentage of 1.2 times the font size; absolute spacing is
		// converted to points. The result is rounded to one decimal place. Example: 10.5pt at 115
		// gives 10.5 * 1.2 * 1.15 = 14.49, stored as 14.5.
		Length lineSpacing = getValue(ParagraphSettingsPropertyInfos.kLineSpacingPropertyInfo);
		float result;
		if (lineSpacing.getUnit() == Unit.FONT_SIZE_RELATIVE) {
			final float multipleCoefficient = 1.2f;
			result = fontSize * multipleCoefficient * lineSpacing.getValue() / 100.0f;
		} else {
			result = lineSpacing.toUnit(Unit.POINT).getValue();
		}
		result = Math.round(result * 10.0f) / 10.0f;
		return result;
	}

	private boolean isIgnoredStyle(final String styleName) {
		// These styles are skipped by both transfer loops; "first" and "list" are derived later
		// from their parent styles, and "base" only gets tab stops.
		return "base".equals(styleName)
			|| "heading number".equals(styleName)
			|| "inline number".equals(styleName)
			|| "first".equals(styleName)
			|| "list".equals(styleName);
	}
	
	void applyToTextSettings(TextSettings root) {
		// Applies this template's own four header/footer settings.
		applyToTextSettings(root, fHeaderSettingsEven, fHeaderSettingsOdd, fFooterSettingsEven, fFooterSettingsOdd);
	}
	
	/**
	 * Applies the contained paragraph styles to the given TextSettings.
	 * 
	 * @param root The text settings to be updated.
	 */
	protected final void applyToTextSettings(TextSettings root, HeaderFooterSettings headerEven, HeaderFooterSettings headerOdd, HeaderFooterSettings footerEven, HeaderFooterSettings footerOdd) {
		// Without a "base" paragraph style or a default character style nothing in the root is
		// changed, not even the header/footer text.
		final ParagraphStyle baseStyle = root.getParagraphStyle("base");
		if (baseStyle == null) {
			return;
		}
		final CharacterStyle defaultCharacterStyle = root.getDefaultCharacterStyle();
		if (defaultCharacterStyle == null) {
			return;
		}
		
		// The page model here has no headers or footers; it is used only for the page width and
		// for resolving relative lengths.
		PageModel pageModel = createPageModel(defaultCharacterStyle);
		Length indent = getLeftNumberingIndent(pageModel);
		Length indentRight = getRightNumberingIndent(pageModel);
		Margins margins = createPageMargins(pageModel);
		Length pageWidth = pageModel.getPageWidth();
		
		// The left numbering indent is passed negated into the header/footer tab calculation.
		updateHeaderFooter(headerEven, root, pageWidth, margins, indent.negate(), indentRight);
		updateHeaderFooter(headerOdd, root, pageWidth, margins, indent.negate(), indentRight);
		updateHeaderFooter(footerEven, root, pageWidth, margins, indent.negate(), indentRight);
		updateHeaderFooter(footerOdd, root, pageWidth, margins, indent.negate(), indentRight);
		
		final List<TabStop> tabStops = new ArrayList<TabStop>();
		// The new mode gives left stops every 12.5mm; the old mode gives five relative stops at 8,
		// 16, 24, 32 and 40.
		if (root.getValue(ScriptElementFactory.kLayoutUseNewTabStopsPropertyInfo)) {
			addDefaultTabStops(tabStops);
		} else {
			for (int p = 8; p < 48; p+=8) {
				final TabStop tabStop = new TabStop(new Length(p, Length.Unit.FONT_SIZE_RELATIVE), TextAlignment.LEFT);
				tabStops.add(tabStop);
			}
		}
		baseStyle.setTabStops(Collections.unmodifiableList(tabStops));

		final String fontName = getValue(ScriptElementFactory.kLayoutFontNamePropertyInfo);
		final float fontSize = getBaseFontSize();
		// The default font is replaced, in plain style, only when a font name is set; the base
		// size is used further on either way.
		if (fontName != null && fontName.length() > 0) {
			defaultCharacterStyle.setFont(new Font(fontName, 0, fontSize));
		}

		final float baseLineHeight = getBaseLineHeight(fontSize);
		float baseGlyphSpacing = 0.0f;
		// Relative glyph spacing is a percentage of the base font size: 10 at 12pt gives 1.2pt.
		final Length glyphSpacing = getValue(ParagraphSettingsPropertyInfos.kGlyphSpacingPropertyInfo);
		if (glyphSpacing.getUnit() == Unit.FONT_SIZE_RELATIVE) {
			baseGlyphSpacing = (fontSize * glyphSpacing.getValue() / 100.0f);
		} else {
			baseGlyphSpacing = glyphSpacing.toUnit(Unit.POINT).getValue();
		}
		
		// Each style not ignored takes its values from the ParagraphSettings of the same name; a
		// style without one is logged and left as it is.
		for (ParagraphStyle paragraphStyle : root.getParagraphStyles()) {
			if (isIgnoredStyle(paragraphStyle.getName())) {
				continue;
			}
			transferParagraphSettings(root, pageModel, margins, paragraphStyle, indent, indentRight, fontSize, baseLineHeight, baseGlyphSpacing);
		}
		
		// The first-line indent becomes -(parent left + indent) + indent, that is the parent's
		// left indent negated. Example: parent left 20pt, indent 10pt gives a base indent of 30pt
		// and a first-line indent of -20pt; the single tab stop sits at -10 + 30 plus the parent's
		// first-line indent.
		ParagraphStyle firstStyle = root.getParagraphStyle("first");
		if (firstStyle != null) {
			ParagraphStyle base = firstStyle.getParentStyle();
			// derive the indents from the parent style
			final Length baseFirstLineIndent = base.getFirstLineIndent();
			final Length baseIndent = base.getLeftIndent().add(indent);
			firstStyle.setFirstLineIndent(baseIndent.negate().add(indent));
			setTabStops(root, pageModel, margins, firstStyle, indent, indentRight, baseFirstLineIndent, baseIndent, false);
		} else {
			sLogger.warn("No 'first' ParagraphStyle found!");
		}
		
		ParagraphStyle listStyle = root.getParagraphStyle("list");
		if (listStyle != null) {
			ParagraphStyle base = listStyle.getParentStyle();
			// the text within the list starts half an inch further in than the parent style
			final Length listIndent = new Length(36.0f, Length.Unit.POINT);
			listStyle.setFirstLineIndent(base.getFirstLineIndent().subtract(listIndent));
			final Length listLeftIndent = base.getLeftIndent().add(listIndent);
			listStyle.setLeftIndent(listLeftIndent);
			List<TabStop> myTabStops = new ArrayList<TabStop>();
			myTabStops.add(new TabStop(listLeftIndent, TextAlignment.LEFT));
			listStyle.setTabStops(Collections.unmodifiableList(myTabStops));
			listStyle.setParagraphSpacingBottom(base.getParagraphSpacingBottom().add(new Length(baseLineHeight / 2.0f, Length.Unit.POINT)));
		} else {
			sLogger.warn("No 'list' ParagraphStyle found!");
		}

		ParagraphStyle footnoteStyle = root.getParagraphStyle("footnote");
		if (footnoteStyle != null) {
			// The footnote first line hangs back by the whole left indent: with a left indent of
			// 18pt the first line starts at -18pt, where the text bullet sits.
			Length leftIndent = footnoteStyle.getLeftIndent();
			final Bullet kTextBullet = new Bullet(Bullet.Style.TEXT);
			footnoteStyle.setBullet(kTextBullet);
			footnoteStyle.setFirstLineIndent(leftIndent.negate());
		} else {
			sLogger.warn("No 'footnote' ParagraphStyle found!");
		}
		
		// Character styles take their font and decoration from the ParagraphSettings that bears
		// their own name, with the same ignored names.
		for (final CharacterStyle characterStyle : root.getCharacterStyles()) {
			final String name = characterStyle.getName();
			if (isIgnoredStyle(name)) {
				continue;
			}
			transferParagraphSettings(characterStyle, name, fontName, fontSize);
		}
	}

	/**
	 * Adds left tab stops every 12.5 mm up to 420 mm.
	 */
	public static void addDefaultTabStops(final List<TabStop> tabStops) {
		// Appends to the given list without clearing it: 12.5, 25, ..., 412.5mm, that is 33
		// left-aligned stops.
		final float kWidthTwelvePointFive = 12.5f;
		for (float pos = kWidthTwelvePointFive; pos < 420.0f; pos += kWidthTwelvePointFive) {
			final TabStop tabStop = new TabStop(new Length(pos, Length.Unit.MM), TextAlignment.LEFT);
			tabStops.add(tabStop);
		}
	}
	
	public final ParagraphSettings findParagraphSettings(String styleName) {
		// Same lookup as the private overload, but a missing name is never logged as an error.
		return findParagraphSettings(styleName, false);
	}
	
	private ParagraphSettings findParagraphSettings(String styleName, boolean logIfNotFound) {
		// A null or empty name never matches; it is logged at debug level and gives null.
		if (styleName == null || styleName.length() == 0) {
			sLogger.debug("No ParagraphSettings for anonymous ParagraphStyle!");
			return null;
		}
		ParagraphSettings result = null;
		// Children that are not ParagraphSettings are skipped, and the first one with an equal
		// name wins.
		for (ScriptElement paragraphSettings : getChildren()) {
			if (!(paragraphSettings instanceof ParagraphSettings)) {
				continue;
			}
			if (styleName.equals(paragraphSettings.getName())) {
				result = (ParagraphSettings) paragraphSettings;
				break;
			}
		}
		if (result == null && logIfNotFound) {
			sLogger.error("No ParagraphSettings found for ParagraphStyle '" + styleName + "'");
		}
		return result;
	}
	
	private void transferParagraphSettings(TextSettings root, PageModel pageModel, Margins margins, ParagraphStyle paragraphStyle, Length indent, Length indentRight, float baseFontSize, float baseLineHeight, float baseGlyphSpacing) {
		final ParagraphSettings paragraphSettings = findParagraphSettings(paragraphStyle.getName(), true);
		if (paragraphSettings == null) {
			return;
		}

		// An alignment index outside the TextAlignment range leaves the style's alignment
		// unchanged.
		final int alignmentIndex = paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kAlignmentPropertyInfo);
		final TextAlignment[] allAlignments = TextAlignment.values();
		if (alignmentIndex >= 0 && alignmentIndex < allAlignments.length) {
			paragraphStyle.setAlignment(TextAlignment.values()[alignmentIndex]);
		}
		boolean hasNumber = paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kHasNumberingPropertyInfo);
		Length lengthIndent = toLength(paragraphSettings, PropertyIDs.PARAGRAPH_LEFT_INDENT);
		Length lengthFirstLineIndent = toLength(paragraphSettings, PropertyIDs.PARAGRAPH_FIRST_LINE_INDENT);
		Length lengthIndentRight = toLength(paragraphSettings, PropertyIDs.PARAGRAPH_RIGHT_INDENT);
		// Relative indents are resolved as percentages of the page width.
		lengthIndent = toAbsoluteLength(lengthIndent, pageModel.getPageWidth());
		lengthFirstLineIndent = toAbsoluteLength(lengthFirstLineIndent, pageModel.getPageWidth());
		lengthIndentRight = toAbsoluteLength(lengthIndentRight, pageModel.getPageWidth());
		
		// The left numbering indent is taken off every left indent. A numbered paragraph hangs its
		// first line back to the page edge of that indent: left 40pt and indent 10pt give a left
		// indent of 30pt and a first-line indent of -30pt, with no right indent. Unnumbered
		// paragraphs keep their own first-line indent and add the right numbering indent plus
		// kRightNumberingWidth to their right indent.
		paragraphStyle.setLeftIndent(lengthIndent.subtract(indent));
		if (hasNumber) {
			paragraphStyle.setFirstLineIndent(lengthIndent.negate().add(indent));
			paragraphStyle.setRightIndent(Length.ZERO);
		} else {
			paragraphStyle.setFirstLineIndent(lengthFirstLineIndent);
			paragraphStyle.setRightIndent(lengthIndentRight.add(indentRight).add(kRightNumberingWidth));
		}
		
		if (hasNumber) {
			setTabStops(root, pageModel, margins, paragraphStyle, indent, indentRight, lengthFirstLineIndent, lengthIndent, true);
		}

		// The ratios of base line height and base glyph spacing to the base font size carry the
		// document-level settings over to each style's own size: 14.4pt at 12pt gives 1.2.
		float factorLineHeight = 1.0f;
		float factorGlyphSpacing = 1.0f;
		if (baseFontSize != 0.0f) {
			factorGlyphSpacing = baseGlyphSpacing / baseFontSize;
			factorLineHeight = baseLineHeight / baseFontSize;
		}
		float calculatedFontSize = getAbsoluteFontSize(paragraphSettings, baseFontSize);
		Length lineSpacing = toLength(paragraphSettings, PropertyIDs.PARAGRAPH_LINE_SPACING);
		// The resulting line height is turned into extra spacing by subtracting the font size,
		// then clamped at zero. Example: 12pt font, ratio 1.2, value 100 gives 14.4 - 12 = 2.4pt.
		lineSpacing = toAbsoluteLength(lineSpacing, calculatedFontSize * factorLineHeight, Length.Unit.POINT);
		lineSpacing = lineSpacing.subtract(new Length(calculatedFontSize, Unit.POINT));
		paragraphStyle.setLineSpacing(clampLength(lineSpacing));
		
		Length glyphSpacing = toLength(paragraphSettings, PropertyIDs.PARAGRAPH_GLYPH_SPACING);
		// Only relative glyph spacing is turned into points, with the font size taken off; results
		// within 0.002 of zero become zero. Glyph spacing in any other unit is set to zero.
		if (glyphSpacing.getUnit() == Unit.FONT_SIZE_RELATIVE) {
			glyphSpacing = toAbsoluteLength(glyphSpacing, calculatedFontSize * factorGlyphSpacing, Length.Unit.POINT);
			glyphSpacing = glyphSpacing.subtract(new Length(calculatedFontSize, Unit.POINT));
			if (Math.abs(glyphSpacing.getValue()) < 0.002) {
				glyphSpacing = Length.ZERO;
			}
		} else {
			glyphSpacing = Length.ZERO;
		}
		paragraphStyle.setGlyphSpacing(glyphSpacing);
		
		Length spacing = toLength(paragraphSettings, PropertyIDs.PARAGRAPH_SPACING_TOP);
		// Paragraph spacing is resolved against the style's own font size: 50 at 12pt gives 6pt,
		// and negative values become zero.
		spacing = toAbsoluteLength(spacing, calculatedFontSize, Length.Unit.POINT);
		spacing = clampLength(spacing);
		paragraphStyle.setParagraphSpacingTop(spacing);

		spacing = toLength(paragraphSettings, PropertyIDs.PARAGRAPH_SPACING_BOTTOM);
		spacing = toAbsoluteLength(spacing, calculatedFontSize, Length.Unit.POINT);
		spacing = clampLength(spacing);
		paragraphStyle.setParagraphSpacingBottom(spacing);

		boolean noPageBreakBeforeParagraph = false;
		// The "no page break before" flag is read only when no break before is forced, so the two
		// settings never hold at once; the same rule holds for the break after.
		if (paragraphSettings.getValue(PropertyIDs.PARAGRAPH_PAGE_BREAK_BEFORE, false)) {
			paragraphStyle.setForcePageBreakBefore(PageType.ANY);
		} else {
			paragraphStyle.setForcePageBreakBefore(PageType.NONE);
			noPageBreakBeforeParagraph = paragraphSettings.getValue(PropertyIDs.PARAGRAPH_NO_PAGE_BREAK_BEFORE, false);
		}
		paragraphStyle.setNoPageBreakBeforeParagraph(noPageBreakBeforeParagraph);

		boolean noPageBreakBeforeNextParagraph = false;
		if (paragraphSettings.getValue(PropertyIDs.PARAGRAPH_PAGE_BREAK_AFTER, false)) {
			paragraphStyle.setForcePageBreakAfter(PageType.ANY);
		} else {
			paragraphStyle.setForcePageBreakAfter(PageType.NONE);
			noPageBreakBeforeNextParagraph = paragraphSettings.getValue(PropertyIDs.PARAGRAPH_NO_PAGE_BREAK_AFTER, false);
		}
		paragraphStyle.setNoPageBreakBeforeNextParagraph(noPageBreakBeforeNextParagraph);
		
		// The minimum line counts default to 0 when unset.
		paragraphStyle.setMinLinesBeforePageBreak(paragraphSettings.getValue(PropertyIDs.PARAGRAPH_LINES_BEFORE_PAGE_BREAK, 0));
		paragraphStyle.setMinLinesAfterPageBreak(paragraphSettings.getValue(PropertyIDs.PARAGRAPH_LINES_AFTER_PAGE_BREAK, 0));
	}

	/**
	 * Replaces the style's tab stops. The first, left-aligned stop sits at -indent + indentInner +
	 * firstLineIndent. When requested, a right-aligned stop marks the end of the usable width
	 * (page width less the left margin net of indent, the right margin, indentRight and
	 * kRightNumberingWidth), and a left stop lies indentRight beyond it.
	 */
	private void setTabStops(TextSettings root, PageModel pageModel, Margins margins, ParagraphStyle paragraphStyle, Length indent, Length indentRight, Length firstLineIndent, Length indentInner, boolean appendLastLineIndent){
		List<TabStop> tabStops = new ArrayList<TabStop>();
		Length outdentedIndentInner = indent.negate();
		tabStops.add(new TabStop(outdentedIndentInner.add(indentInner).add(firstLineIndent), TextAlignment.LEFT));
		if (appendLastLineIndent) {
			Length availablePageWidth = pageModel.getPageWidth().subtract(margins.getLeftMargin().subtract(indent)).subtract(margins.getRightMargin().add(indentRight).add(kRightNumberingWidth));
			tabStops.add(new TabStop(outdentedIndentInner.add(availablePageWidth), TextAlignment.RIGHT));
			tabStops.add(new TabStop(outdentedIndentInner.add(availablePageWidth).add(indentRight), TextAlignment.LEFT));
		}
		paragraphStyle.setTabStops(Collections.unmodifiableList(tabStops));
	}

	private void transferParagraphSettings(CharacterStyle characterStyle, String paragraphSettingsName, String fontNameOfDocument, final float fontSizeOfDocument) {
		// A missing ParagraphSettings leaves the character style unchanged.
		final ParagraphSettings paragraphSettings = findParagraphSettings(paragraphSettingsName, true);
		if (paragraphSettings == null) {
			return;
		}
		
		// An empty overridden font name falls back to the document font.
		String fontName = paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kOverriddenFontNamePropertyInfo);
		if (fontName == null || fontName.length() == 0) {
			fontName = fontNameOfDocument;
		}
		float fontSize = getAbsoluteFontSize(paragraphSettings, fontSizeOfDocument);
		// font size is at least 4 points
		fontSize = Math.max(4.0f, fontSize);
		// Style bits: 1 for bold, 2 for italic, 3 for both.
		int fontStyle = 0;
		if (paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kFontBoldPropertyInfo)) {
			fontStyle |= 1;
		}
		if (paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kFontItalicPropertyInfo)) {
			fontStyle |= 2;
		}
		
		// Without any font name the font is kept, but colours, underline, strike-through and caps
		// are still set.
		if (fontName != null && fontName.length() > 0) {
			characterStyle.setFont(new Font(fontName, fontStyle, fontSize));
		}

		Color fgColor = paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kFontFgColorPropertyInfo);
		characterStyle.setForegroundColor(fgColor);
		characterStyle.setBackgroundColor(paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kFontBgColorPropertyInfo));
		if (paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kFontUnderlinePropertyInfo))  {
			// Underline and strike-through are drawn in the foreground colour read from the same
			// settings.
			characterStyle.setUnderlined(new UnderlineStyle(LineStyle.SINGLE, fgColor));
		} else {
			characterStyle.setUnderlined(null);
		}
		if (paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kFontStrikeoutPropertyInfo)) {
			characterStyle.setStrikeThrough(new StrikeThroughStyle(fgColor));
		} else {
			characterStyle.setStrikeThrough(null);
		}
		if (paragraphSettings.getValue(PropertyIDs.PARAGRAPH_FLAGS_ALL_CAPS, false)) {
			characterStyle.setCapsStyle(CapsStyle.ALL_CAPS);
		} else {
			characterStyle.setCapsStyle(CapsStyle.REGULAR);
		}
	}

	private float getAbsoluteFontSize(ParagraphSettings paragraphSettings, final float fontSizeOfDocument) {
		// A relative size is a percentage of the document size: 150 at 12pt gives 18pt. A size in
		// points replaces it; in any other unit the document size is returned.
		float calculatedFontSize = fontSizeOfDocument;
		Length fontSize = paragraphSettings.getValue(ParagraphSettingsPropertyInfos.kFontSizePropertyInfo);
		if (fontSize.getUnit() == Unit.FONT_SIZE_RELATIVE) {
			calculatedFontSize = calculatedFontSize * fontSize.getValue() / 100.0f;
		} else if (fontSize.getUnit() == Unit.POINT) {
			calculatedFontSize = fontSize.getValue();
		}
		return calculatedFontSize;
	}

	private Length toAbsoluteLength(Length value, Length pageWidth) {
		// The reference length's own unit becomes the unit of the result.
		return toAbsoluteLength(value, pageWidth.getValue(), pageWidth.getUnit());
	}

	private Length toAbsoluteLength(Length value, float referenceValue, Unit unit) {
		// Only FONT_SIZE_RELATIVE values are converted; any other unit passes through unconverted,
		// even if it is not the reference unit.
		if (value.getUnit() == Unit.FONT_SIZE_RELATIVE) {
			value = new Length(referenceValue * value.getValue() / 100.0f, unit);
		}
		return value;
	}
	
	/**
	 * Ensures that the length's value is not negative. Does not convert the values 
	 * unit to any other. Values smaller than zero are replaced by {@link Length#ZERO}.
	 * 
	 * @param length The length to be clamped.
	 * @return The clamped length.
	 */
	private Length clampLength(final Length length) {
		if (length.getValue() < 0.0) {
			return Length.ZERO;
		}
		return length;
	}

	private Length toLength(ParagraphSettings paragraphSettings, int propertyId) {
		// A missing or non-length property yields Length.ZERO.
		return toLength(paragraphSettings, propertyId, Length.ZERO);
	}

	private Length toLength(ParagraphSettings paragraphSettings, int propertyId, final Length defaultUnit) {
		// A LengthProperty gives its value as it is; a FloatProperty value takes the unit of the
		// default; anything else, including a missing property, yields the default itself.
		Property property = paragraphSettings.findProperty(propertyId);
		if (property instanceof LengthProperty) {
			return ((LengthProperty) property).getValue();
		} else if (property instanceof FloatProperty) {
			return new Length(((FloatProperty) property).getValue(), defaultUnit.getUnit());
		}
		return defaultUnit;
	}
}
