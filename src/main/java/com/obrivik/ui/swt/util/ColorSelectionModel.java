package com.obrivik.ui.swt.util;

import com.obrivik.textengine.Color;

/**
 * The colours offered by a colour drop-down: a list of named default colours plus one custom
 * colour, and which of them is selected. The custom colour has the index right after the default
 * colours; -1 selects none.
 */
public class ColorSelectionModel
{
    /**
     * A default colour with its display name.
     */
    public static class NamedColor
    {
        private final Color fColor;
        private final String fName;

        public NamedColor(int r, int g, int b, String name) {
            fColor = new Color(r, g, b);
            fName = name;
        }

        public Color getColor() {
            return fColor;
        }

        public String getName() {
            return fName;
        }
    }

    private final NamedColor[] fDefaultColors;
    private final String fId;
    private Color fCustomColor;
    private int fSelectionIndex;

    public ColorSelectionModel(NamedColor[] defaultColors, String id) {
        fDefaultColors = defaultColors;
        fId = id;
        // Until the user picks one, the custom colour is the first default colour.
        fCustomColor = defaultColors.length > 0 ? defaultColors[0].getColor() : Color.BLACK;
        fSelectionIndex = defaultColors.length > 0 ? 0 : -1;
    }

    public String getId() {
        return fId;
    }

    public int getDefaultColorCount() {
        return fDefaultColors.length;
    }

    public String getDefaultColorName(int index) {
        return fDefaultColors[index].getName();
    }

    /**
     * @return the default colour of the index, or the custom colour for getDefaultColorCount()
     */
    public Color getColor(int index) {
        if (index == fDefaultColors.length) {
            return fCustomColor;
        }
        return fDefaultColors[index].getColor();
    }

    public Color getCustomColor() {
        return fCustomColor;
    }

    public void setCustomColor(Color color) {
        fCustomColor = color;
    }

    public int getSelectionIndex() {
        return fSelectionIndex;
    }

    public void setSelectionIndex(int index) {
        fSelectionIndex = index;
    }

    /**
     * @return the index of the default colour equal to the colour, or -1
     */
    public int indexOfDefaultColor(Color color) {
        if (color != null) {
            for (int i = 0; i < fDefaultColors.length; i++) {
                if (color.equals(fDefaultColors[i].getColor())) {
                    return i;
                }
            }
        }
        return -1;
    }
}
