/*
 * Builds SWT settings panels in a grid layout: for each property descriptor, addControl picks an
 * editor widget by the descriptor's type and, for some types, by display mode or property ID. It
 * lays the widget out with GridData, registers it with an optional collapsible section, attaches
 * the localized description as a tooltip, and appends the resulting editor to a caller-supplied
 * list. Sections made by addSection are recorded for subclasses, and labels are collected so
 * alignLabels can give a group one width. Scrolled composites registered by initScrolledComposite
 * are re-measured by updateScrolledComposites whenever a section triggers updateLayout.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.BooleanPropertyInfo;
import com.obrivik.model.property.ColorPropertyInfo;
import com.obrivik.model.property.FloatPropertyInfo;
import com.obrivik.model.property.IntegerPropertyInfo;
import com.obrivik.model.property.LengthPropertyInfo;
import com.obrivik.model.property.OptionPropertyInfo;
import com.obrivik.model.property.PropertyInfo;
import com.obrivik.model.property.StringPropertyInfo;
import com.obrivik.ui.swt.property.BooleanPropertyActionEditor;
import com.obrivik.ui.swt.property.BooleanPropertyEditor;
import com.obrivik.ui.swt.property.ColorPropertyEditor;
import com.obrivik.ui.swt.property.FloatPropertyEditor;
import com.obrivik.ui.swt.property.FontPropertyEditor;
import com.obrivik.ui.swt.property.IntegerPropertyEditor;
import com.obrivik.ui.swt.property.LengthPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyEditor;
import com.obrivik.ui.swt.property.OptionPropertyIconEditor;
import com.obrivik.ui.swt.property.OptionPropertyRadioEditor;
import com.obrivik.ui.swt.property.PropertyEditor;
import com.obrivik.ui.swt.property.SinglePropertyEditor;
import com.obrivik.ui.swt.property.StringPropertyEditor;
import com.obrivik.ui.swt.util.CollapsibleSectionView;
import com.obrivik.ui.swt.util.DrawablePopupCombo;
import com.obrivik.ui.swt.util.FontCombo;
import com.obrivik.ui.swt.util.MenuCombo;
import com.obrivik.ui.swt.util.SectionView;
import com.obrivik.ui.swt.util.ToolTipUtils;
import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;

public abstract class AbstractSettingsView extends Composite {

	protected final I18n fI18n;
	/**
	 * addControl compares a caller's editor list against this list by identity to decide whether
	 * font fields get a prompt text, so passing a copy of this list loses that prompt.
	 */
	protected final List<PropertyEditor> fTextElementEditors;
	/**
	 * Not final and null until a subclass assigns it; while it is non-null, every colon-suffixed
	 * label made by addLabel is appended, which gives alignLabels a group to size.
	 */
	protected List<Control> fCurrentLabelControls;
	/**
	 * Every non-bold label from addLabel, including empty unit labels.
	 */
	protected final List<Control> fAllLabelControls;
	protected final List<SectionView> fSections;
	/**
	 * Sections created with isExpanded false are only recorded here; collapsing them is left to
	 * the code that reads this list.
	 */
	protected final List<CollapsibleSectionView> fInitiallyCollapsedSections;
	/**
	 * Filled by initScrolledComposite; updateScrolledComposites walks this list.
	 */
	protected final List<ScrolledComposite> fScrolledComposites;
	// columns in the section grid: typically for the label we use 1 column
	// and for an editor field 2 columns ...
	protected final int fColumnCount= 3;
	/**
	 * A system color owned by the display, so this view does not dispose it.
	 */
	protected final Color fDescriptionColor;
	
	public AbstractSettingsView(Composite parent, I18n i18n) {
		super(parent, SWT.NONE);
		fI18n= i18n;
	
		fTextElementEditors= new ArrayList<PropertyEditor>();
		fAllLabelControls= new ArrayList<Control>();
		fSections= new ArrayList<SectionView>();
		fInitiallyCollapsedSections= new ArrayList<CollapsibleSectionView>();
		fScrolledComposites= new ArrayList<ScrolledComposite>();
		
		fDescriptionColor= getDisplay().getSystemColor(SWT.COLOR_DARK_GRAY);
	}

	public final I18n getI18n() {
		return this.fI18n;
	}

	/**
	 * Recursively find a <code>SectionView</code> given its label...
	 * 
	 * @param controls
	 *            list of controls to search for section
	 * @param name
	 *            name of required section
	 * @return section if found else <code>null</code>
	 */
	protected SectionView findSection(Control[] controls, String name) {
		// Depth-first search in child order: a matching section is returned before its children
		// are searched, and any Composite, including a non-matching section, has its children
		// searched.
		for (Control control: controls) {
			if (control instanceof SectionView) {
				final SectionView section=
					(SectionView) control;
				// A null name throws NullPointerException at the first SectionView reached; a
				// section with null text never matches.
				if (name.equals(section.getText())) {
					return section;
				}
			}
			if (control instanceof Composite) {
				final SectionView section=
					this.findSection(
						((Composite) control).getChildren(),
						name
					);
				if (section != null) {
					return section;
				}
			}
		}
		return null;
	}

	protected void initScrolledComposite(
		ScrolledComposite sc,
		Composite composite
	) {
		sc.setAlwaysShowScrollBars(true);
		sc.setContent(composite);
		sc.setExpandHorizontal(true);
		sc.setExpandVertical(true);
		// The minimum height is measured once here at the content's natural size; later growth is
		// handled by updateScrolledComposites.
		sc.setMinHeight(
			composite.computeSize(
				SWT.DEFAULT,
				SWT.DEFAULT
			).y
		);
		sc.setShowFocusedControl(true);
	
		final GridData gridData= new GridData(
			GridData.FILL,
			GridData.FILL,
			true,
			true
		);
		// The 200-pixel height hint keeps the parent grid from asking for the full content height;
		// the scrolled area still grabs any extra space.
		gridData.heightHint= 200;
		sc.setLayoutData(gridData);
	
		// getVerticalBar returns null when the composite was created without SWT.V_SCROLL.
		final ScrollBar bar= sc.getVerticalBar();
		if (bar != null) {
			// Arrow clicks scroll 20 pixels and page clicks 200, matching the height hint.
			bar.setIncrement(20);
			bar.setPageIncrement(200);
		}
	
		this.fScrolledComposites.add(sc);
	}

	protected SettingsCollapsibleSectionView addSection(
		Composite parent,
		String title,
		boolean isExpanded,
		boolean saveInSections
	) {
		// Passes a null editor list, which is harmless only because the empty array means
		// addControl is never reached.
		return addSection(
			parent,
			title,
			isExpanded,
			saveInSections,
			new PropertyInfo[] {},
			null
		);
	}
	
	
	protected SettingsCollapsibleSectionView addSection(
			Composite parent, String title, boolean isExpanded, 
			boolean saveInSections, PropertyInfo[] propertyInfos,
			List<PropertyEditor> editors) {
		return addSection(parent, title, isExpanded,
				saveInSections, propertyInfos, editors, null);
	}
	
	
	protected SettingsCollapsibleSectionView addSection(
			Composite parent, String title, boolean isExpanded, 
			boolean saveInSections, PropertyInfo[] propertyInfos,
			List<PropertyEditor> editors, String description) {
		// create section
		SettingsCollapsibleSectionView section = null;
		// A null or empty title creates no section: null is returned and the description and
		// controls go straight into parent without the section inset.
		if ((title != null) && (title.length() > 0)) {
			section= new SettingsCollapsibleSectionView(parent, title);

			if (saveInSections)
				this.fSections.add(section);

			GridData gridData=
				new GridData(
					GridData.FILL,
					GridData.CENTER,
					true,
					false
				);
			gridData.horizontalSpan= 4;
			gridData.verticalIndent= 5;
			section.setLayoutData(gridData);
	
			// Only recorded; the section is not collapsed here.
			if (!isExpanded)
				this.fInitiallyCollapsedSections.add(section);
		}
		
		// description
		if ((description != null) && (description.length() > 0)) {
			// The description comes before the property rows and is registered with the section so
			// it hides when the section collapses.
			addDescriptionLabel(parent, description, section);
		}
		
		// property infos
		addControls(parent, propertyInfos, editors, section);
		
		//return
		return( section);
	}
	

	protected void addControls(Composite parent,
			PropertyInfo[] propertyInfos, List<PropertyEditor> editors,
			SettingsCollapsibleSectionView section) {
		// Editors are appended to editors in array order; editors must be non-null when the array
		// is non-empty.
		for (PropertyInfo propertyInfo: propertyInfos) {
			addControl(parent, propertyInfo, editors, section);
		}
	}

	protected Label addLabel(Composite parent, String labelText, boolean bold, boolean withColon) {
		final Label label= new Label(parent, SWT.NONE);
		// The colon is added only to non-empty text, e.g. "Size" becomes "Size:", while a null
		// units string still yields a blank label that fills its grid cell.
		if ((labelText != null) && (labelText.length() > 0)) {
			if (withColon)
				labelText += ":";
			label.setText(labelText);
		}
		if (bold)
			label.setFont(WidgetFactory.getSystemBoldFont());

		// Only colon labels count as property labels for the current group, so unit labels,
		// created with withColon false, are excluded.
		if (withColon && (this.fCurrentLabelControls != null))
			this.fCurrentLabelControls.add(label);
		// Bold labels are kept out of fAllLabelControls.
		if (!bold)
			this.fAllLabelControls.add(label);
		return label;
	}
	
	
	protected Label addDescriptionLabel(Composite parent, String labelText, SettingsCollapsibleSectionView section) {
		return addDescriptionLabel(parent, labelText, section, true);
	}
	
	
	protected Label addDescriptionLabel(Composite parent,
			String labelText, SettingsCollapsibleSectionView section,
			boolean smallFont) {
		// With SWT.WRAP, the 200-pixel width hint gives the text a preferred width to wrap within
		// instead of widening the column to its one-line length.
		final Label label= new Label(parent, SWT.WRAP);
		label.setText(labelText);
		if (smallFont) {
			label.setFont(WidgetFactory.getSystemSmallFont());
			label.setForeground(this.fDescriptionColor);
		}
		final GridData gridData= new GridData(
			GridData.FILL,
			GridData.CENTER,
			false,
			false
		);
		gridData.widthHint= 200;
		gridData.horizontalIndent=
			CollapsibleSectionView.kLabelInset;
		// Spans the parent's full grid row, or 3 columns when parent has no GridLayout.
		gridData.horizontalSpan=
			getColumnCount(parent);
		label.setLayoutData(gridData);

		if (section != null)
			section.addControl(label);
		return label;
	}
	
	
	protected void addDescriptionToolTip(PropertyInfo info, Control[] controls) {
		final String text= info.getLocalizedDescription(this.fI18n);
		// Null or empty descriptions add no tooltip.
		if ((text == null) || (text.length() == 0))
			return;
		for (Control control: controls) {
			ToolTipUtils.setOptionalToolTip(
				text,
				control
			);
		}
	}
	
	
	protected Label addLabelForPropertyInfo(
			Composite parent, PropertyInfo propertyInfo,
			CollapsibleSectionView section) {
		// The description tooltip goes on the name label as well as on the editor controls.
		final Label label= 
			this.addLabelForPropertyInfo(
				parent,
				propertyInfo.getLocalizedName(this.fI18n),
				section
			);
		addDescriptionToolTip(
			propertyInfo,
			new Control[] { label, }
		);
		return label;
	}
	
	
	protected Label addLabelForPropertyInfo(
		Composite parent,
		String label,
		CollapsibleSectionView section
	) {
		return addLabelForPropertyInfo(
			parent,
			label,
			section,
			false
		);
	}
	
	protected Label addLabelForPropertyInfo(
		Composite parent,
		String label,
		CollapsibleSectionView section,
		boolean bold
	) {
		// withColon is true, so the label joins fCurrentLabelControls when that list is set.
		Label l= addLabel(parent, label, bold, true);
		final GridData gridData= new GridData(
			SWT.BEGINNING,
			GridData.CENTER,
			false,
			false
		);
		l.setLayoutData(gridData);

		// The inset applies only inside a section, so labels line up with section content; outside
		// a section they stay flush left.
		if (section != null) {
			gridData.horizontalIndent= 
				CollapsibleSectionView.kLabelInset;
			section.addControl(l);
		}
		return l;
	}
	
	
	protected PropertyEditor addControl(
			Composite parent, PropertyInfo propertyInfo, 
			List<PropertyEditor> editors, SettingsCollapsibleSectionView section) {
		// The column count is read from parent's layout at call time.
		int columnCount = getColumnCount(parent);
		return addControl(parent, propertyInfo, editors, section, columnCount);
	}


	protected PropertyEditor addControl (
			Composite parent, PropertyInfo propertyInfo, 
			List<PropertyEditor> editors, SettingsCollapsibleSectionView section,
			int columnCount) {
		SinglePropertyEditor editor= null;
		final GridData gridData= new GridData(
					SWT.FILL, GridData.CENTER, true, false);
		// Booleans get no separate label because the checkbox carries the name and spans the whole
		// row (3 columns in a 3-column grid); every other type gets a name label in the first
		// column and uses the rest.
		if (propertyInfo instanceof BooleanPropertyInfo) {
			if (section != null)
				gridData.horizontalIndent= 
						CollapsibleSectionView.kLabelInset;
			gridData.horizontalSpan= columnCount;
		} else {
			addLabelForPropertyInfo(parent, propertyInfo, section);
		}
		if (propertyInfo instanceof FloatPropertyInfo) {
			// Float rows are label, spinner and units label, each one column (1+1+1 = 3); only
			// font size shows a points unit, the rest get an empty label that still fills the
			// third cell.
			String units= "";
			if (propertyInfo.getID() == PropertyIDs.LAYOUT_FONT_SIZE) {
				units= this.fI18n.format(Messages.LayoutSettingsView_Points);
			}
			editor = addFloatField(parent, gridData, 
					(FloatPropertyInfo)propertyInfo, units, section);
		}
		else if (propertyInfo instanceof IntegerPropertyInfo) {
			String units= null;
			if ((propertyInfo.getID() == PropertyIDs.PARAGRAPH_LINES_BEFORE_PAGE_BREAK)
					|| (propertyInfo.getID() == PropertyIDs.PARAGRAPH_LINES_AFTER_PAGE_BREAK)) {
				units= this.fI18n.format(Messages.LayoutSettingsView_Lines);
			}
			editor= addIntegerField(parent, gridData, 
					(IntegerPropertyInfo)propertyInfo, units, section);
		}
		else if (propertyInfo instanceof LengthPropertyInfo) {
			String units= null;
			// Null units makes addLengthFields show a unit chooser; only glyph spacing gets a
			// fixed "%" label instead.
			if (propertyInfo.getID() == PropertyIDs.PARAGRAPH_GLYPH_SPACING) {
				units= "%";
			}
			editor = addLengthFields(parent, gridData, 
					(LengthPropertyInfo)propertyInfo, units, section);
		}
		else if (propertyInfo instanceof OptionPropertyInfo) {
			// display modes: 0 radio, 1 icon, 2 combo, 3 drawable combo
			switch (((OptionPropertyInfo) propertyInfo).getDisplayMode()) {
			case OptionPropertyInfo.kDisplayAsRadioButtons:
				// One column less because the name label took the first, e.g. 3 becomes 2.
				editor= addRadioField(parent, gridData, 
						(OptionPropertyInfo)propertyInfo, section, columnCount -1);
				break;
			case OptionPropertyInfo.kDisplayAsIconButtons:
				editor = addIconField(parent, gridData, 
						(OptionPropertyInfo)propertyInfo, section, columnCount -1);
				break;
			case OptionPropertyInfo.kDisplayAsMenuPopup:
				editor = addComboField(parent, gridData, 
						(OptionPropertyInfo)propertyInfo, section, columnCount -1);
				break;
			case OptionPropertyInfo.kDisplayAsDrawablePopup:
				editor = addDrawableComboField(parent, gridData, 
						(OptionPropertyInfo)propertyInfo, section, columnCount -1);
				break;
			}
		}
		else if (propertyInfo instanceof BooleanPropertyInfo) {
			editor = addBooleanField(parent, gridData, 
						(BooleanPropertyInfo)propertyInfo, section);
		}
		else if (propertyInfo instanceof StringPropertyInfo) {
			// The four font-family IDs get a font chooser; any other string property gets a
			// single-line text field.
			switch (propertyInfo.getID()) {
			// font family properties
			case PropertyIDs.LAYOUT_FONT_NORMAL:
			case PropertyIDs.LAYOUT_FONT_SCRIPT:
			case PropertyIDs.LAYOUT_FONT_NAME:
			case PropertyIDs.PARAGRAPH_OVERRIDDEN_FONT_NAME:
				String text= null;
				// Identity check: only when filling fTextElementEditors does the font editor
				// receive the base-font prompt text.
				if (editors == fTextElementEditors) {
					text= this.fI18n.format(Messages.LayoutSettingsView_SelectBaseFont);
				}
				editor = addFontField(parent, gridData, 
						(StringPropertyInfo)propertyInfo, text, section, columnCount-1);
				break;
			default:
				editor = addTextField(parent, gridData, 
						(StringPropertyInfo)propertyInfo, section, columnCount-1);
			}
		}
		else if (propertyInfo instanceof ColorPropertyInfo) {
			editor = addColorField(parent, gridData, 
					(ColorPropertyInfo)propertyInfo, section, columnCount-1);
		}
		else {
			Label label= new Label(parent, SWT.NONE);
			label.setText("<unsupported>");
			// The default span of 1 becomes 2, so with the name label the row fills a 3-column
			// grid.
			gridData.horizontalSpan++;
			label.setLayoutData(gridData);
			label.setForeground(label.getDisplay().getSystemColor(SWT.COLOR_RED));			
		}
		// A null editor is never added to the list.
		if (editor != null) {
			editors.add(editor);
		}
		return editor;
	}


	protected FloatPropertyEditor addFloatField(Composite parent, 
			GridData gridData, FloatPropertyInfo propertyInfo,
			String units, SettingsCollapsibleSectionView section) {
		final Spinner spinner= new Spinner(
			parent,
			SWT.BORDER
		);
		// Two digits make the spinner display its integer value divided by 100, e.g. 1250 shows as
		// 12.50.
		spinner.setDigits(2);
		spinner.setLayoutData(gridData);
		final Label label=
			addLabel(
				parent,
				units,
				false,
				false
			);
		// Spinner and unit label are both registered so they collapse with the section.
		if (section != null) {
			section.addControl(spinner);
			section.addControl(label);
		}
		addDescriptionToolTip(
			propertyInfo,
			new Control[] { spinner, }
		);
		return( new FloatPropertyEditor(spinner, propertyInfo.getID()) );
	}
	
	
	protected IntegerPropertyEditor addIntegerField(Composite parent,
			GridData gridData, IntegerPropertyInfo propertyInfo,
			String units, SettingsCollapsibleSectionView section) {
		final Spinner spinner= new Spinner(
				parent,
				SWT.BORDER
			);
		spinner.setLayoutData(gridData);
		// The spinner's range comes from the descriptor's minimum and maximum.
		spinner.setMinimum(propertyInfo.getMinValue());
		spinner.setMaximum(propertyInfo.getMaxValue());
		final Label label=
			addLabel(
				parent,
				units,
				false,
				false
			);
		if (section != null) {
			section.addControl(spinner);
			section.addControl(label);
		}
		addDescriptionToolTip(
			propertyInfo,
			new Control[] { spinner, }
		);
		return( new IntegerPropertyEditor(spinner, propertyInfo.getID()) );
	}
	
	
	protected LengthPropertyEditor addLengthFields(Composite parent, 
			GridData gridData, LengthPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section) {
		// Passing null units means this overload always shows a unit chooser combo.
		return addLengthFields(parent, gridData, 
				propertyInfo, null, section);
	}
	
	
	protected LengthPropertyEditor addLengthFields(Composite parent, 
			GridData gridData, LengthPropertyInfo propertyInfo,
			String units, SettingsCollapsibleSectionView section) {
		final Spinner spinner= new Spinner(
				parent,
				SWT.BORDER
			);
		spinner.setDigits(2);
		spinner.setLayoutData(gridData);
		final Control control;
		MenuCombo uc= null;
		// uc stays null when a fixed units label is used, and the editor is built with that null
		// combo.
		if (units == null) {
			uc= new MenuCombo(
					parent,
					SWT.READ_ONLY,
					this.fI18n
				);
			control= uc;
		} else {
			control= addLabel(
    				parent,
    				units,
    				false,
    				false
    			);
		}
		// The trailing control fills its own cell without grabbing, so the spinner takes any extra
		// width.
		control.setLayoutData(
				new GridData(
						SWT.FILL,
						GridData.CENTER,
						false,
						false
					)
			);
		if (section != null) {
			section.addControl(spinner);
			section.addControl(control);
		}
		addDescriptionToolTip(
				propertyInfo,
				new Control[] { spinner, }
			);
		return( new LengthPropertyEditor(spinner, uc, propertyInfo) );
	}
	
	
	protected OptionPropertyEditor addComboField(Composite parent,
			GridData gridData, OptionPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section) {
		// One column less to leave room for the name label.
		int count = getColumnCount(parent) -1;
		return addComboField(parent, gridData, propertyInfo, section, count);
	}
	
	
	protected OptionPropertyEditor addComboField(Composite parent,
			GridData gridData, OptionPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section, int colSpan) {
		final MenuCombo oc= new MenuCombo(
			parent,
			SWT.NONE,
			this.fI18n
		);
		oc.setLayoutData(gridData);
		// Setting the span after setLayoutData still works because the combo holds this same
		// GridData object, read at the next layout.
		gridData.horizontalSpan= colSpan;
		if (section != null)
			section.addControl(oc);
		addDescriptionToolTip(
			propertyInfo,
			new Control[] { oc, }
		);
		return( new OptionPropertyEditor(this.fI18n, oc, propertyInfo) );
	}
	
	
	protected OptionPropertyEditor addDrawableComboField(Composite parent,
			GridData gridData, OptionPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section, int colSpan) {
		final DrawablePopupCombo oc= new DrawablePopupCombo(
			parent,
			SWT.NONE,
			this.fI18n
		);
		oc.setLayoutData(gridData);
		gridData.horizontalSpan= colSpan;
		if (section != null)
			section.addControl(oc);
		addDescriptionToolTip(
			propertyInfo,
			new Control[] { oc, }
		);
		return( new OptionPropertyEditor(this.fI18n, oc, propertyInfo) );
	}

	
	protected OptionPropertyIconEditor addIconField(Composite parent,
			GridData gridData, OptionPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section, int colSpan) {
		// The icon editor builds its own control inside parent; here it is only laid out,
		// registered and given a tooltip.
		final OptionPropertyIconEditor editor= 
			new OptionPropertyIconEditor(
				this.fI18n,
				parent,
				propertyInfo
			);
		gridData.horizontalSpan= colSpan;
		editor.getControl().setLayoutData(gridData);
		if (section != null)
			section.addControl(editor.getControl());
		addDescriptionToolTip(
			propertyInfo, new Control[] { editor.getControl(), }
		);
		return editor;
	}
	
	
	protected OptionPropertyRadioEditor addRadioField(Composite parent,
			GridData gridData, OptionPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section, int colSpan) {
		final OptionPropertyRadioEditor editor= 
			new OptionPropertyRadioEditor(
				this.fI18n,
				parent,
				propertyInfo
			);
		gridData.horizontalSpan= colSpan;
		editor.getControl().setLayoutData(gridData);
		if (section != null)
			section.addControl(editor.getControl());
		addDescriptionToolTip(
			propertyInfo, new Control[] { editor.getControl(), }
		);
		return editor;
	}
	
	
	protected BooleanPropertyEditor addBooleanField(Composite parent, 
			GridData gridData, BooleanPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section) {
		final Button button= new Button(
			parent,
			SWT.CHECK
		);
		button.setText(propertyInfo.getLocalizedName(this.fI18n));
		// BEGINNING sizes the checkbox to its text even though the row span set by addControl
		// still applies.
		gridData.horizontalAlignment= SWT.BEGINNING;
		button.setLayoutData(gridData);
		if (section != null)
			section.addControl(button);
		addDescriptionToolTip(
			propertyInfo,
			new Control[] { button, }
		);
		return( new BooleanPropertyEditor(
					button, propertyInfo.getID()) );
	}


	protected StringPropertyEditor addTextField(Composite parent, 
			GridData gridData, StringPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section, int colSpan) {
		final Text text= new Text(
			parent,
			SWT.SINGLE | SWT.BORDER
		);
		// The text field takes the columns left after the name label.
		gridData.horizontalSpan= colSpan;
		text.setLayoutData(gridData);
		if (section != null)
			section.addControl(text);
		return(new StringPropertyEditor(text, propertyInfo.getID())); 
	}


	protected FontPropertyEditor addFontField(
			Composite parent, 
			GridData gridData, StringPropertyInfo propertyInfo,
			String text, SettingsCollapsibleSectionView section, int colSpan) {
		// The prompt text passed to the editor is null unless addControl was filling
		// fTextElementEditors.
		final FontCombo fc= new FontCombo(parent, this.fI18n);
		gridData.horizontalSpan= colSpan;
		fc.setLayoutData(gridData);
		if (section != null)
			section.addControl(fc);
		return( new FontPropertyEditor(
				this.fI18n, propertyInfo.getID(), fc, text) );
	}
	
	
	protected ColorPropertyEditor addColorField(Composite parent,
			GridData gridData, ColorPropertyInfo propertyInfo,
			SettingsCollapsibleSectionView section, int colSpan) {
		ToolBar colorBar=
			new ToolBar(
				parent,
				SWT.FLAT | SWT.RIGHT
			);
		// The color toolbar gets its own GridData spanning colSpan.
		final GridData gridData2= new GridData(
				SWT.FILL,
				GridData.CENTER,
				true,
				false
			);
		gridData2.horizontalSpan= colSpan;
		colorBar.setLayoutData(gridData2);
		if (section != null)
			section.addControl(colorBar);
		// The manager wraps the toolbar and the editor contributes its items to it.
		return addColorField(
			new ToolBarManager(colorBar),
			propertyInfo
		);
	}
	
	
	/**
	 * Lets callers supply an existing toolbar manager instead of creating a new toolbar row.
	 */
	protected ColorPropertyEditor addColorField(
		ToolBarManager tbm,
		ColorPropertyInfo propertyInfo 
	) {
		return new ColorPropertyEditor(this.fI18n, tbm, propertyInfo);
	}
	
	
	protected ToolBarManager addToggleToolBar(Composite parent,
			String label, BooleanPropertyInfo[] items,
			List<PropertyEditor> editors, SettingsCollapsibleSectionView section) {
		int colSpan = getColumnCount(parent);
		return addToggleToolBar(parent, label, items, editors, section, colSpan);
	}

	
	protected ToolBarManager addToggleToolBar(Composite parent,
			String label, BooleanPropertyInfo[] items, 
			List<PropertyEditor> editors, SettingsCollapsibleSectionView section, int colSpan) {
		// The row label takes the first column and the toggles fill the remaining colSpan-1
		// columns, e.g. 2 of 3.
		final Label l= addLabel(parent, label, false, true);
		final GridData gridData= new GridData(
			SWT.BEGINNING,
			GridData.CENTER,
			false,
			false
		);
		gridData.horizontalIndent=
			CollapsibleSectionView.kLabelInset;
		l.setLayoutData(gridData);
		// Toolbar holding the toggle buttons
		ToolBar toggleToolBar=
			new ToolBar(
				parent,
				SWT.FLAT | SWT.RIGHT
			);
		final GridData gridData2= new GridData(
				SWT.FILL,
				GridData.CENTER,
				true,
				false
			);
		gridData2.horizontalSpan= colSpan-1;
		toggleToolBar.setLayoutData(gridData2);
		if (section != null) {
			section.addControl(l);
			section.addControl(toggleToolBar);
		}
		final ToolBarManager manager= 
			new ToolBarManager(toggleToolBar);
		// Each boolean becomes an action editor contributed to the shared toolbar and appended to
		// editors.
		for (BooleanPropertyInfo item: items) {
			BooleanPropertyActionEditor act=  
				new BooleanPropertyActionEditor(this.fI18n, item);
			act.fill(manager);
			editors.add(act);
		}
		// JFace creates tool items for contributed actions only on update, so without this the
		// toolbar would stay empty.
		manager.update(true);
		return(manager);
	}
	
	
	protected void alignLabels(List<Control> labels) {
		// Two passes: the first finds the widest preferred width, the second sets it as every
		// label's width hint, e.g. widths 80 and 120 both become 120. An empty list changes
		// nothing.
		int width= 0;
		for (Control label: labels) {
			Point ps= label.computeSize(SWT.DEFAULT, SWT.DEFAULT);
			if (ps.x > width) {
				width= ps.x;
			}
		}
		for (Control label: labels) {
			Object gridData= label.getLayoutData();
			// Labels without layout data get a new GridData; layout data of another type is left
			// untouched.
			if (gridData == null) {
				gridData= new GridData(
						SWT.FILL, GridData.CENTER, false, false);
			}
			if (gridData instanceof GridData) {
				((GridData)gridData).widthHint= width;
				label.setLayoutData(gridData);
			}
		}
	}
	
	
	protected void addVerticalIndent(Control editor, int indent) {
		final GridData gridData;
		// An existing GridData is reused so its other settings survive; the indent is cumulative,
		// so two calls with 5 give 10.
		if (editor.getLayoutData() instanceof GridData) {
			gridData= (GridData) editor.getLayoutData();
		} else {
			gridData=
				new GridData(
					GridData.FILL,
					GridData.CENTER,
					true,
					false
				);
		}
		gridData.verticalIndent+= indent;
		editor.setLayoutData(gridData);
	}

	
	protected int getColumnCount(Composite parent) {
		// Uses numColumns of parent's GridLayout, otherwise fColumnCount (3).
		if (parent.getLayout() instanceof GridLayout) {
			return ((GridLayout) parent.getLayout()).numColumns;
		}
		return this.fColumnCount;
	}
	
	
	protected void updateLayout() {
		// layout(true, true) flushes cached sizes of all descendants before the scrolled
		// composites are re-measured, so their minimum heights reflect the new content, e.g. after
		// a section expands.
		layout(true, true);
		updateScrolledComposites();
	}

	
	protected void updateScrolledComposites() {
		// Update the minimum height of each scrolled composite
		// to the height its content requires.
		for (final ScrolledComposite sc: this.fScrolledComposites) {
			final Control comp= sc.getContent();
			// Measures at the content's current width so wrapping labels report the height they
			// need at that width.
			int x= comp.getSize().x;
			int currentMinHeight= sc.getMinHeight();
			final int requiredMinHeight= comp.computeSize(x, SWT.DEFAULT).y;
			// An unchanged height needs no new minimum and no scrolling.
			if (currentMinHeight == requiredMinHeight) {
				continue;
			}
			sc.setMinHeight(requiredMinHeight);
			// Example: the minimum going from 400 to 550 gives diff 150, and the origin is later
			// moved 150 pixels down; a shrink only lowers the minimum.
			final int diff= requiredMinHeight - currentMinHeight;	
			if (diff < 0) {
				// height reduced: nothing more to do
				continue;
			}
			// height has increased: scroll down by the difference
			getDisplay().asyncExec(
				new Runnable() {
					@Override
					public void run() {
						if (sc.isDisposed()) {
							return;
						}
						Point origin= sc.getOrigin();
						origin.y+= diff;
						sc.setOrigin(origin);
					}
				}
			);
		}
	}

	
	/**
	 * FILL without grab, so the control takes its cell width but no extra space.
	 */
	protected GridData createIndentedLayoutData(int indent) {
		final GridData layoutData= new GridData(
			SWT.FILL,
			GridData.CENTER,
			false,
			false
		);
		layoutData.horizontalIndent= indent;
		return layoutData;
	}
	 
	
	protected GridData createIndentedSingleLineLayoutData() {
		return createIndentedSingleLineLayoutData(CollapsibleSectionView.kLabelInset);
	}


	protected GridData createIndentedSingleLineLayoutData(int indent) {
		final GridData layoutData=
			createIndentedLayoutData(indent);
		// Span fixed at 3, a full row of a three-column grid.
		layoutData.horizontalSpan= 3;
		return layoutData;
	}


	

	/**
	 * Routes a section's layout suspension and relayout to the enclosing view, so expanding or
	 * collapsing any section re-measures every registered scrolled composite.
	 */
	protected class SettingsCollapsibleSectionView extends CollapsibleSectionView {

		protected SettingsCollapsibleSectionView(Composite parent, String label) {
			super(parent, label);
		}

		@Override
		protected void setLayoutSuspended(boolean suspended) {
			// SWT's setLayoutDeferred defers layout of this view until deferral is turned off
			// again.
			AbstractSettingsView.this.setLayoutDeferred(suspended);
		}


		@Override
		protected void updateLayout() {
			AbstractSettingsView.this.updateLayout();
		}

	}

	

	/**
	 * A vertical <code>ScrolledComposite</code> which returns 200 pixels as
	 * preferred height.
	 */
	protected static class VerticalScrolledComposite extends ScrolledComposite {

		/**
		 * Create a new instance...
		 *
		 * @param parent the parent of the composite
		 */
		public VerticalScrolledComposite(Composite parent) {
			// V_SCROLL only, so the composite has a vertical bar and no horizontal bar.
			super(parent, SWT.V_SCROLL);
		}
		

		@Override
		public Point computeSize(int wHint, int hHint, boolean changed) {
			// Keeps the computed width but always reports 200 pixels of height regardless of
			// hints, so the parent reserves that height and the content scrolls.
			final Point size =
				super.computeSize(
					wHint,
					hHint,
					changed
				);
			size.y= 200;
			return size;
		}

	}
	
}
