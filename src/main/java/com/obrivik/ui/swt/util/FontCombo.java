/*
 * Extends the autocomplete combo so that each dropdown entry shows a font label and, beneath it, a
 * sample string drawn in that font in a colour between the foreground and background colours. The
 * constructor installs a custom item painter, shows 12 items at a time, and builds a provider from
 * the application's font manager that turns labels into font names. The painter's paint and
 * computeSize use the same line spacing and margins, so the measured height leaves room for both
 * lines of each entry.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.ObriVik;
import com.obrivik.ui.swt.text.FontManagerFontListProvider;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;

public class FontCombo extends AutocompleteCombo {
    
	/**
	 * Turns a displayed item label into the font name used to build the preview font for that
	 * entry.
	 */
	private FontManagerFontListProvider fFontListProvider;
	
	/**
	 * Sample text drawn under every label, read once from the localised messages when the combo is
	 * created.
	 */
	private final String fPreviewText;
	
    public FontCombo(Composite parent, I18n i18n) {
        super(parent, i18n);
        
        fPreviewText = i18n.format(Messages.FONT_COMBO_PREVIEW);
        
        setItemPainter(new FontItemPainter());
        setVisibleItemCount(12);

        fFontListProvider = new FontManagerFontListProvider(ObriVik.getFontManager());
    }
    
    /**
     * Separators are passed to the default painter, while all other items get a two-line layout
     * with the label on top and the preview below.
     */
    private class FontItemPainter extends KeyboardChoiceView.DefaultItemPainter {
        /**
         * Vertical gap in pixels between the label line and the preview line, used in both
         * painting and size calculation.
         */
        private static final int sLineSpacing = 4;
        
        @Override
        public void paint(PaintEvent event, int itemIndex, Rectangle bounds,
                IAction action, Image image, String text, String shortcut,
                boolean isSeparator, boolean isSelected, Color bg, Color fg) {
            if (isSeparator) {
                super.paint(event, itemIndex, bounds, action, image, text, shortcut, isSeparator, isSelected, bg, fg);
                return;
            }
            
            // Fills the whole item first so the colours given for a selected or unselected item
            // cover the previous content.
            event.gc.setBackground(bg);
            event.gc.setForeground(fg);
            event.gc.fillRectangle(bounds);
            
            int x = bounds.x + sHMargin;

            if (text != null && text.length() > 0) {
                Point textSize = event.gc.stringExtent(text);
                int y = bounds.y + sVMargin;
                
                event.gc.drawText(text, x, y, true);
                
                try {
                    Font prevFont = event.gc.getFont();
                    // Takes the height from the first FontData of the current font, so the preview
                    // is drawn at the same point size as the label.
                    FontData fd = prevFont.getFontData()[0];
                
                    String previewFontName = FontCombo.this.fFontListProvider.mapLabelToFontName(text);
                
                    FontData previewFontData = new FontData(previewFontName, fd.getHeight(), SWT.NORMAL);
                    Font previewFont = new Font(event.gc.getDevice(), previewFontData);
                    event.gc.setFont(previewFont);
                    // Moves the preview down by the label's height plus the spacing, matching the
                    // two lines counted in computeSize.
                    y += textSize.y + sLineSpacing;

                    textSize = event.gc.stringExtent(FontCombo.this.fPreviewText);
                    
                    // Weights the foreground twice as much as the background, so black text on
                    // white gives (0*2+255)/3 = 85 per channel, a dimmed grey that always stays
                    // within 0 to 255.
                    Color tfg = new Color(event.gc.getDevice(),
                            (fg.getRed() * 2 + bg.getRed()) / 3,
                            (fg.getGreen() * 2 + bg.getGreen()) / 3,
                            (fg.getBlue() * 2 + bg.getBlue()) / 3);
                    event.gc.setForeground(tfg);
                    event.gc.drawText(FontCombo.this.fPreviewText, x + 2*sHMargin, y, true);
                    // Puts the original font back on the shared GC before the preview font and
                    // colour are disposed.
                    event.gc.setFont(prevFont);
                    
                    previewFont.dispose();
                    tfg.dispose();
                } catch (Throwable e) {
                    // ignore if the font could not be created
                }
            }
        }
        
        @Override
        public Point computeSize(int widthHint, int heightHint, GC gc, int itemIndex,
                IAction action, Image image, String text, String shortcut, boolean isSeparator) {
            if (isSeparator) {
                return super.computeSize(widthHint, heightHint, gc, itemIndex, action, image, text, shortcut, isSeparator);
            }
            
            Point size = new Point(0, 0);

            if (text != null && text.length() > 0) {
                Point textSize = gc.stringExtent(text);
                // Reserves two label heights, one for the label and one for the preview, so a
                // 15-pixel label gives 30 plus 4 spacing plus twice the vertical margin.
                size.y += textSize.y * 2;
                size.y += sLineSpacing;
            }
            
            // The width covers only the margins, because any caller width hint replaces it below.
            size.x += 2*sHMargin;
            size.y += 2*sVMargin;
            
            if (widthHint != -1) {
                size.x = widthHint;
            }
            if (heightHint != -1) {
                size.y = heightHint;
            }

            return size;
        }
    }
}
