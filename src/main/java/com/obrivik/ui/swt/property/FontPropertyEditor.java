package com.obrivik.ui.swt.property;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.StringProperty;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.text.FontManagerFontListProvider;
import com.obrivik.ui.swt.util.AutocompleteCombo;

import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Provides a property editor tool using a {@link AutocompleteCombo} for editing
 * a {@link StringProperty} that represents a font setting.
 */
public class FontPropertyEditor extends SinglePropertyEditor<StringProperty> {
    private final AutocompleteCombo fFontCombo;
    private StringProperty fProperty;
    private FontManagerFontListProvider fFontListProvider;
    private boolean fEnabled = true;

    /**
     * Constructor..
     *
     * @param i18n
     *            an internationalization utility for the control
     * @param propertyID
     *            the ID of the edited property
     * @param combo
     *            the {@link AutocompleteCombo} to use as the editor
     * @param baseFontLabel
     *            if not <code>null</code>, then the font chosen should be a
     *            fallback font to the font chosen in the selection, where the
     *            given <code>baseFontLabel</code> denotes the first option in
     *            the font selection drop down menu and denotes the primary font
     *            choice
     */
    public FontPropertyEditor(final I18n i18n, int propertyID, AutocompleteCombo combo,
            final String baseFontLabel) {
        super(propertyID);
        fFontCombo = combo;

        // A disposed combo gets no items or listeners, and fFontListProvider stays null.
        // adoptPropertyValue returns early on a disposed combo before it would read the provider.
        if (fFontCombo.isDisposed()) {
            return;
        }

        // Prepare the list provider
        fFontListProvider = new FontManagerFontListProvider(
                ObriVik.getFontManager());

        // Add the base font item for font fallback mode
        if (baseFontLabel != null) {
            // When present, the base font item is always index 0. The selection listener and the
            // fallback in adoptPropertyValue both rely on that.
            fFontCombo.addItem(baseFontLabel);
        }

        // Add the monospace font list
        fFontCombo
                .addSeparatorItem(i18n.format(Messages.FONT_PROPERTY_EDITOR_MONOSPACE_FONTS));
        for (String fontName : fFontListProvider.getMonospaceFontLabels()) {
            fFontCombo.addItem(fontName);
        }

        // Add the proportional font list
        fFontCombo.addSeparatorItem(i18n
                .format(Messages.FONT_PROPERTY_EDITOR_PROPORTIONAL_FONTS));
        for (String fontName : fFontListProvider.getNormalFontLabels()) {
            fFontCombo.addItem(fontName);
        }

        // Add a selection listener to the combo
        fFontCombo.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                /*
                 * If we're listening and we have a property to
                 * set, set it to whatever the current font choice should be.
                 */
                if (!fAdoptingProperty && fProperty != null) {
                    // Get the selected font name
                    int selected = fFontCombo.getSelectionIndex();
                    // With no item selected, the property is left unchanged.
                    if (selected < 0) {
                        return;
                    }

                    /*
                     * Without a base font label, or when an item other than
                     * the base font item is chosen, map the selected label to
                     * a font name; otherwise the value stays empty.
                     */
                    String selectedFont = "";
                    // Index 0 is the base font item only when baseFontLabel was given. Without
                    // one, index 0 is the monospace separator and goes through the mapping like
                    // any other item.
                    if (baseFontLabel == null || selected > 0) {
                        String selectedLabel = fFontCombo.getItem(selected);
                        String fontName = fFontListProvider
                                .mapLabelToFontName(selectedLabel);
                        if (fontName != null) {
                            selectedFont = fontName;
                        }
                    }

                    // Set the property
                    fChangingProperty = true;
                    // Always passes true as the significant flag, unlike the text editors, which
                    // ask a SignificantEditDetector.
                    fProperty.setValue(this, selectedFont, true);
                    fChangingProperty = false;
                }
            }
        });

        /*
         * Take care: here we unset the property upon disposal of the widget
         * because otherwise we will keep trying to set the widget's text.
         */
        fFontCombo.addDisposeListener(new DisposeListener() {
            @Override
            public void widgetDisposed(DisposeEvent event) {
                setPropertyContainer(null);
            }
        });
    }

    @Override
    protected boolean setProperty(Property property) {
        if (property == fProperty) {
            return true;
        }

        // Cleared before the type check, so a property that is not a StringProperty leaves the
        // editor unbound and returns false.
        fProperty = null;

        if (property == null) {
            return true;
        } else if (!(property instanceof StringProperty)) {
            return false;
        }

        fProperty = (StringProperty) property;
        return true;
    }

    @Override
    protected void adoptPropertyValue() {
        if (fFontCombo.isDisposed()) {
            return;
        }

        if (fProperty != null) {
            // Get the name of the font
            String fontName = fProperty.getValue();

            /*
             * Map that font name to a label and find it in the list to select
             * the item.
             */
            boolean itemSelected = false;
            String fontLabel = fFontListProvider
                    .mapFontNameToLabel(fontName);
            if (fontLabel != null) {
                // Searches from the end, so if the same label appears more than once, the later
                // entry wins over the base item at index 0.
                for (int i = fFontCombo.getItemCount() - 1; i >= 0; i--) {
                    if (fontLabel.equals(fFontCombo.getItem(i))) {
                        // Select the item
                        fFontCombo.select(i);

                        // Note that we found the item
                        itemSelected = true;

                        break;
                    }
                }
            }

            // An unmapped or unlisted value selects index 0. That is the base font item when one
            // was added, otherwise the monospace separator.
            if (!itemSelected) {
                // Select the first item in the list
                fFontCombo.select(0);
            }

            // Make sure the widget is enabled
            fFontCombo.setEnabled(fEnabled);
        } else {
            // Disable the control
            fFontCombo.setEnabled(false);
        }
    }

    @Override
    public StringProperty getProperty() {
        return fProperty;
    }

    @Override
    public boolean hasKeyboardFocus() {
        // A disposed combo reports no focus and will not take it.
        return !fFontCombo.isDisposed() && fFontCombo.isFocusControl();
    }

    @Override
    public boolean grabKeyboardFocus() {
        return !fFontCombo.isDisposed() && fFontCombo.forceFocus();
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Remembered for adoptPropertyValue, which reapplies it once a property is bound.
        fEnabled = enabled;
        // The control is enabled if the enabled bit is set and a property is
        // set
        boolean widgetEnabled = enabled && fProperty != null;
        if (!fFontCombo.isDisposed()) {
            fFontCombo.setEnabled(widgetEnabled);
        }
    }
}
