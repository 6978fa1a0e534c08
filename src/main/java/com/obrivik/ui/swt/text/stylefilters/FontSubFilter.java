/*
 * Sub-filter that puts every character run onto one font name and size and leaves the rest of each
 * run's font and style data unchanged. The name and size come from a FontProvider. By default this
 * is the first font data of the display's system font, read once at construction. Each adjusted
 * style data is looked up in the shared cache, so runs that end up with equal data share one
 * CharacterStyle. The rebuilt run list then replaces the whole input range.
 */
package com.obrivik.ui.swt.text.stylefilters;

import com.obrivik.text.document.CharacterStyleRun;
import com.obrivik.text.document.Paragraph;
import com.obrivik.text.document.impl.MutableCharacterStyleRunList;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;

import java.util.HashMap;

import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.widgets.Display;

public class FontSubFilter implements ChainedCharacterStyleFilter.SubFilter {
    public interface FontProvider {
        String getName();
        int getSize();
    }

    private static class SystemFontProvider implements FontProvider {
        private final FontData fFontData;

        SystemFontProvider(Display display) {
            // Only the first font data entry is used, and its height is SWT's font height in
            // points.
            fFontData = display.getSystemFont().getFontData()[0];
        }

        @Override
        public String getName() { return fFontData.getName(); }

        @Override
        public int getSize() { return fFontData.getHeight(); }
    }

    public FontSubFilter(Display display) {
        this(new SystemFontProvider(display));
    }

    public FontSubFilter(FontProvider defaultFontProvider) {
        fFontProvider = defaultFontProvider;
    }

    @Override
    public void filterCharacterStyles(Paragraph paragraph, String text,
                                      MutableCharacterStyleRunList styles,
                                      HashMap<CharacterStyleData, CharacterStyle> cachedStyles) {
        MutableCharacterStyleRunList result = new MutableCharacterStyleRunList();
        for (CharacterStyleRun run : styles) {
            CharacterStyleData style = run.getStyle().getStyleData();
            CharacterStyleData newStyle =
                style.setFont(style.getFont()
                    .setName(fFontProvider.getName())
                    .setSize(fFontProvider.getSize()));

            CharacterStyle cached = cachedStyles.get(newStyle);
            if (cached == null) {
                cached = new CharacterStyle(newStyle);
                cachedStyles.put(newStyle, cached);
            }

            // Lengths are kept run for run, so the rebuilt list covers exactly the same text as
            // the input.
            result.append(cached, run.getLength());
        }

        styles.replace(0, styles.getLength(), result);
    }

    private final FontProvider fFontProvider;
}
