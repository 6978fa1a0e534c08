/*
 * Scales the fonts of a control and all its accepted descendants by a factor relative to each
 * control's own base font. The base font is the one the control had when this manager first saw
 * it, so repeated calls with different scales never compound. Scaled fonts come from
 * WidgetFactory's font cache, keyed by face, size and bold or italic style. A rejected control
 * stops the walk for its whole subtree.
 */
package com.obrivik.ui.swt.mainpanels.util;

import com.obrivik.ui.swt.util.WidgetFactory;

import java.util.HashMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Helper class that scales the fonts of SWT controls.
 */
public class ControlFontManager
{
    /**
     * Base font per control, recorded on first visit; dispose clears all entries, and the fonts
     * themselves are not released here.
     */
    private final HashMap<Control, ControlFont> fControlFonts;


    /**
     * Filters the controls that get the font scale. The children
     * of a rejected control are skipped as well.
     */
    public interface ControlFilter
    {
        boolean acceptControl(Control control);
    }

    private static class ControlFont
    {
        final FontData baseFontData;

        ControlFont(Control c)
        {
            // Only the first FontData entry of the font is kept.
            baseFontData = c.getFont().getFontData()[0];
        }

        int getBaseSize()
        {
            return baseFontData.getHeight();
        }
    }


    public ControlFontManager()
    {
        fControlFonts = new HashMap<Control, ControlFont>();
    }

    public void dispose()
    {
        fControlFonts.clear();
    }


    public void setInterfaceFontScale(Control c, float fontScale, ControlFilter filter)
    {
        if (!filter.acceptControl(c))
            return;

        ControlFont f = fControlFonts.get(c);

        // insert current font size
        if (f == null)
        {
            // The first visit stores the control's current font as its base, before any scaling is
            // applied.
            f = new ControlFont(c);
            fControlFonts.put(c, f);
        }

        // compute scaled font size
        int s;
        // Example: base 10 at scale 1.25 rounds 12.5 to 13; base 10 at scale 0.5 gives 5, raised
        // to the floor of 8.
        s = Math.round(f.getBaseSize() * fontScale);
        if (s < 8) s = 8;

        final int usedSize = s;
        final FontData baseFontData = f.baseFontData;

        // Controls whose face, size and bold or italic style match share one cached Font.
        Font derivedFont = WidgetFactory.getCachedFont(baseFontData, new WidgetFactory.FontDeriver() {
            @Override
            public String createKey(String faceName) {

                String key = faceName;
                key += "@" + usedSize;
                if ((baseFontData.getStyle() & SWT.BOLD) != 0)   key += "-bold";
                if ((baseFontData.getStyle() & SWT.ITALIC) != 0) key += "-italic";

                return key;
            }
            @Override
            public FontData createDerivedFontData(FontData baseFontData) {
                // Keeps the base name and style, and only changes the size.
                return new FontData(baseFontData.getName(), usedSize, baseFontData.getStyle());
            }
        });

        c.setFont(derivedFont);

        // process child widgets
        if (c instanceof Composite)
        {
            // Depth-first walk; each child passes through the filter itself.
            Control[] children = ((Composite) c).getChildren();
            for (Control child : children)
                setInterfaceFontScale(child, fontScale, filter);
        }
    }
}
