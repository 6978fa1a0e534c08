package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;

/**
 * This class provides the default models used to represent the selection of
 * background, foreground and other colors.
 */
public class DefaultColorSelectionModels
{
    /**
     * Returns the color selection model used for background colors.
     * 
     * @param aI18n
     * Gives access to internationalized names of the colors.
     * @return
     * The color selection model for background texts.
     */
    public static ColorSelectionModel getBackgroundColorSelectionModel(I18n aI18n) {
        // Ten background colors, each tone followed by its brighter variant. The model receives
        // them in this order. The second argument is passed to ColorSelectionModel as it stands.
        return new ColorSelectionModel(new ColorSelectionModel.NamedColor[] {
            new ColorSelectionModel.NamedColor(255, 234, 7,
                aI18n.format(Messages.TEXTS_BG_YELLOW)),
            new ColorSelectionModel.NamedColor(255, 248, 170,
                aI18n.format(Messages.TEXTS_BG_BRIGHT_YELLOW)),
            new ColorSelectionModel.NamedColor(124, 255, 7,
                aI18n.format(Messages.TEXTS_BG_GREEN)),
            new ColorSelectionModel.NamedColor(201, 255, 152,
                aI18n.format(Messages.TEXTS_BG_BRIGHT_GREEN)),
            new ColorSelectionModel.NamedColor(255, 105, 105,
                aI18n.format(Messages.TEXTS_BG_RED)),
            new ColorSelectionModel.NamedColor(255, 214, 204,
                aI18n.format(Messages.TEXTS_BG_BRIGHT_RED)),
            new ColorSelectionModel.NamedColor(128, 231, 255,
                aI18n.format(Messages.TEXTS_BG_BLUE)),
            new ColorSelectionModel.NamedColor(192, 244, 255,
                aI18n.format(Messages.TEXTS_BG_BRIGHT_BLUE)),
            new ColorSelectionModel.NamedColor(255, 150, 251,
                aI18n.format(Messages.TEXTS_BG_PINK)),
            new ColorSelectionModel.NamedColor(255, 222, 254,
                aI18n.format(Messages.TEXTS_BG_PIGGY_PINK))
        }, "text background color");
    }

    /**
     * Returns the standard dark colors for text.
     * 
     * @param aI18n
     * Gives access to internationalized names of the colors.
     * @return
     * The colors for normal text.
     */
    public static ColorSelectionModel.NamedColor[] getDarkDefaultColors(I18n aI18n) {
        // Red, green, blue, purple and brown use 1 instead of 0 in some channels. None of them is
        // pure black (0, 0, 0), which only the strike list contains.
        return new ColorSelectionModel.NamedColor[] {
            new ColorSelectionModel.NamedColor(231, 1, 1,
                aI18n.format(Messages.TEXTS_FG_RED)),
            new ColorSelectionModel.NamedColor(1, 186, 4,
                aI18n.format(Messages.TEXTS_FG_GREEN)),
            new ColorSelectionModel.NamedColor(18, 1, 236,
                aI18n.format(Messages.TEXTS_FG_BLUE)),
            new ColorSelectionModel.NamedColor(136, 1, 169,
                aI18n.format(Messages.TEXTS_FG_PURPLE)),
            new ColorSelectionModel.NamedColor(169, 84, 1,
                aI18n.format(Messages.TEXTS_FG_BROWN)),
            new ColorSelectionModel.NamedColor(100, 100, 100,
                aI18n.format(Messages.TEXTS_FG_GRAY))
        };
    }

    /**
     * Returns the standard colors for strike through text.
     * 
     * @param aI18n
     * Gives access to internationalized names of the colors.
     * @return
     * The colors for strike through text.
     */
    public static ColorSelectionModel.NamedColor[] getDarkStrikeColors(I18n aI18n) {
        // The same entries as getDarkDefaultColors with black prepended. The entries are
        // duplicated rather than shared, so both lists must be edited together.
        return new ColorSelectionModel.NamedColor[] {
            new ColorSelectionModel.NamedColor(0, 0, 0,
                aI18n.format(Messages.TEXTS_FG_BLACK)),
            new ColorSelectionModel.NamedColor(231, 1, 1,
                aI18n.format(Messages.TEXTS_FG_RED)),
            new ColorSelectionModel.NamedColor(1, 186, 4,
                aI18n.format(Messages.TEXTS_FG_GREEN)),
            new ColorSelectionModel.NamedColor(18, 1, 236,
                aI18n.format(Messages.TEXTS_FG_BLUE)),
            new ColorSelectionModel.NamedColor(136, 1, 169,
                aI18n.format(Messages.TEXTS_FG_PURPLE)),
            new ColorSelectionModel.NamedColor(169, 84, 1,
                aI18n.format(Messages.TEXTS_FG_BROWN)),
            new ColorSelectionModel.NamedColor(100, 100, 100,
                aI18n.format(Messages.TEXTS_FG_GRAY))
        };
    }

    /**
     * Returns the color selection model used for text colors.
     * 
     * @param aI18n
     * Gives access to internationalized names of the colors.
     * @return
     * The color selection model for text foregrounds.
     */
    public static ColorSelectionModel getForegroundColorSelectionModel(I18n aI18n) {
        // Every call builds a new model and new arrays, with the names formatted through aI18n at
        // call time.
        return new ColorSelectionModel(getDarkDefaultColors(aI18n), "text foreground color");
    }

    /**
     * Returns the color selection model used for strike through colors.
     * 
     * @param aI18n
     * Gives access to internationalized names of the colors.
     * @return
     * The color selection model for text that is strike through.
     */
    public static ColorSelectionModel getStrikeColorSelectionModel(I18n aI18n) {
        // The strike and underline models are built from the same color list.
        return new ColorSelectionModel(getDarkStrikeColors(aI18n), "text strike color");
    }

    /**
     * Returns the color selection model used for underline colors.
     * 
     * @param aI18n
     * Gives access to internationalized names of the colors.
     * @return
     * The color selection model for text that is underlined.
     */
    public static ColorSelectionModel getUnderlineColorSelectionModel(I18n aI18n) {
        // Shares getDarkStrikeColors with the strike model, so black is offered for underlines
        // too.
        return new ColorSelectionModel(getDarkStrikeColors(aI18n), "text underline color");
    }
}
