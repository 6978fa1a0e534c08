package com.obrivik.ui.swt.text;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.util.FontCombo;

import java.util.Collection;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

/**
 * A widget implementation that supports setting the document font name and size.
 * <p>
 * This widget is useful in tool bars, for example. 
 * </p>
 */
public class FontNameSizeWidget extends Composite {

	private ValueAction<String> fFontNameAction;
	private ValueAction<Float> fFontSizeAction;
	private IPropertyChangeListener fFontNamePropertyListener;
	private IPropertyChangeListener fFontSizePropertyListener;
	private FontCombo fFontNameControl;
	private Combo fFontSizeControl;
	private final FontListProvider fFontListProvider;
	/**
	 * Set while updateFontSize writes to the size combo, so that fontSizeChanged does not push
	 * the value back and run the action again.
	 */
	private boolean fAdoptingFontSize = false;

	/**
	 * Creates a new font name and size widget.
	 * <p>
	 * This constructor uses a {@link DefaultFontListProvider} as font list provider
	 * which provides all available fixed and variable width fonts.
	 * Use {@link #FontNameSizeWidget(Composite, int, I18n, FontListProvider)} to specify a custom font list provider.
	 * </p>
	 */
	public FontNameSizeWidget(final Composite parent, int style, I18n i18n) {
		this(parent, style, i18n, new DefaultFontListProvider(parent.getDisplay()));
	}

	/**
	 * Creates a new font name and size widget.
	 */
	public FontNameSizeWidget(final Composite parent, int style, I18n i18n, FontListProvider fontListProvider) {
		super(parent, style);
		fFontListProvider = fontListProvider;

		// Font combo
		fFontNameControl = new FontCombo(this, i18n);
		// Items are read once here. Later changes in the provider are not reflected.
		fFontNameControl.setItems(toStringArray(fFontListProvider.getFontLabels()));
		fFontNameControl.setVisibleItemCount(12);
		fFontNameControl.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fontNameChanged();
			}

		});
		// Detaches the property listener so the action stops calling into a disposed widget.
		fFontNameControl.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				setFontNameAction(null);
			}

		});

		// Size combo
		fFontSizeControl = new Combo(this, SWT.DROP_DOWN);
		fFontSizeControl.setItems(toStringArray(fFontListProvider.getFontSizes()));
		fFontSizeControl.setVisibleItemCount(8);
		fFontSizeControl.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				fontSizeChanged();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
				fontSizeChanged();
			}

		});
		// Typed sizes are applied when Enter is pressed or the combo loses focus, not per keystroke.
		// A repeated call finds an equal value and returns.
		fFontSizeControl.addFocusListener(new FocusAdapter() {

			@Override
			public void focusLost(FocusEvent e) {
				fontSizeChanged();
			}

		});
		fFontSizeControl.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				setFontSizeAction(null);
			}

		});

		fFontNamePropertyListener = new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				// Only changes of the action's value are mirrored. Other action properties are
				// ignored.
				if (event.getProperty().equals("value")) //$NON-NLS-1$
					updateFontName();
			}
		};
		fFontSizePropertyListener = new IPropertyChangeListener() {

			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals("value")) //$NON-NLS-1$
					updateFontSize();
			}
		};

		// Layout
		Point computedSizes = fFontSizeControl.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
		gridData.widthHint = 150;
		if (ObriVik.runsOnMacOSX())
			gridData.verticalIndent = 1;
		fFontNameControl.setLayoutData(gridData);
		gridData = new GridData(GridData.FILL, GridData.FILL, false, true);
		if (ObriVik.runsOnWindows())
			gridData.widthHint = 20;
		else if (ObriVik.runsOnMacOSX())
			gridData.widthHint = 50;
		// Keeps the size combo at its own preferred height while it fills vertically.
		gridData.heightHint = computedSizes.y;
		fFontSizeControl.setLayoutData(gridData);
		GridLayout gl = new GridLayout(2, false);
		gl.marginHeight = 0;
		gl.marginWidth = 0;
		setLayout(gl);
	}

	/**
	 * Sets the font name action to be managed by this widget.
	 */
	public void setFontNameAction(ValueAction<String> fontNameAction) {
		if (fFontNameAction != null)
			fFontNameAction.removePropertyChangeListener(fFontNamePropertyListener);
		fFontNameAction = fontNameAction;
		if (fFontNameAction != null) {
			fFontNameAction.addPropertyChangeListener(fFontNamePropertyListener);
			updateFontName();
		}
		// Each control stays disabled while it has no action.
		fFontNameControl.setEnabled(fFontNameAction != null);
	}

	/**
	 * Sets the font size action to be managed by this widget.
	 */
	public void setFontSizeAction(ValueAction<Float> fontSizeAction) {
		if (fFontSizeAction != null)
			fFontSizeAction.removePropertyChangeListener(fFontSizePropertyListener);
		fFontSizeAction = fontSizeAction;
		if (fFontSizeAction != null) {
			fFontSizeAction.addPropertyChangeListener(fFontSizePropertyListener);
			updateFontSize();
		}
		fFontSizeControl.setEnabled(fFontSizeAction != null);
	}

	@Override
	public void setFont(Font font) {
		super.setFont(font);
		fFontNameControl.setFont(font);
		fFontSizeControl.setFont(font);
	}

	private void fontNameChanged() {
		if (fFontNameAction == null) {
			return;
		}
		String fontLabel = fFontNameControl.getText();
		String fontName = fFontListProvider.mapLabelToFontName(fontLabel);
		// A label that maps to no font name yields null, which is still set and run when it
		// differs.
		if (fFontNameAction.getValue() != null && fFontNameAction.getValue().equals(fontName)) {
			return;
		}
		fFontNameAction.setValue(fontName);
		// setValue comes before run so that run sees the new value. The property event it fires
		// makes updateFontName reselect the item.
		fFontNameAction.run();
	}

	private void fontSizeChanged() {
		if (fAdoptingFontSize) {
			return;
		}
		if (fFontSizeAction == null) {
			return;
		}
		float size;
		try {
			// Text that does not parse, such as "" or "1x", is replaced by the action's current
			// size, and nothing runs.
			size = Float.parseFloat(fFontSizeControl.getText());
		} catch (Exception e) {
			updateFontSize();
			return;
		}
		// The float is boxed, and Float.equals compares exact values.
		if (fFontSizeAction.getValue() != null && fFontSizeAction.getValue().equals(size)) {
			return;
		}
		fFontSizeAction.setValue(size);
		fFontSizeAction.run();
	}

	private void updateFontName() {
		if (fFontNameAction == null) {
			return;
		}

		String fontName = fFontNameAction.getValue();
		boolean selected = false;
		if (fontName != null) {
			int itemCount = fFontNameControl.getItemCount();
			for (int i = 0; i < itemCount; i++) {
                String item = fFontNameControl.getItem(i);
				// The action holds font names and the combo shows labels, so each item is mapped
				// before comparing. When nothing matches, the selection is cleared.
				if (fontName.equals(fFontListProvider.mapLabelToFontName(item))) {
					fFontNameControl.select(i);
					selected = true;
					break;
				}
			}
		}
		if (!selected) {
			fFontNameControl.deselectAll();
		}
	}

	private void updateFontSize() {
		if (fAdoptingFontSize) {
			return;
		}
		if (fFontSizeAction == null) {
			return;
		}
		
		try {
			fAdoptingFontSize = true;
			
			Float newValue = fFontSizeAction.getValue();
			if (newValue != null) {
				String newValueString;
				Point sel = null;
				// Whole sizes drop the fraction: 12.0 shows as "12", and 10.5 as "10.5".
				if (newValue.floatValue() == newValue.intValue()) {
					newValueString = Integer.toString(newValue.intValue());
				} else {
					newValueString = Float.toString(newValue.floatValue());
				}
				// if the current text already shows the same value, keep its selection range
				// so it can be restored after selecting the matching item
				if (!newValueString.equals(fFontSizeControl.getText())) {
					fFontSizeControl.setText(newValueString);
				} else {
					sel = fFontSizeControl.getSelection();
				}

				// Items are ascending. A missing size is inserted before the first larger item and
				// selected, so 13 goes between 12 and 14. A size above all items, such as 72, is
				// neither added nor selected. Inserted items stay in the list.
				int count = fFontSizeControl.getItemCount();
				for (int i = 0; i < count; ++i) {
					float currentValue = Float.parseFloat(fFontSizeControl.getItem(i));
					if (newValue.floatValue() == currentValue) {
						fFontSizeControl.select(i);
						break;
					}
					else if (currentValue > newValue.floatValue()) {
						fFontSizeControl.add(newValueString, i);
						fFontSizeControl.select(i);
						break;
					}
				}
				if (sel != null) {
					// restore the kept selection range
					fFontSizeControl.setSelection(sel);
				}
			} else {
				// A null size shows as empty text with nothing selected.
				fFontSizeControl.setText(""); //$NON-NLS-1$
				fFontSizeControl.deselectAll();
			}
			
		} finally {
			// Resets the flag even if parsing an item throws.
			fAdoptingFontSize = false;
		}
	}

	private String[] toStringArray(Collection<?> objects) {
		String stringArray[] = new String[objects.size()];
		int i = 0;
		for (Object object : objects) {
			// Sizes become items like "6" and "12".
			stringArray[i++] = object.toString();
		}
		return stringArray;
	}

}
