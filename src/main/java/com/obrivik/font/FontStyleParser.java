/*
 * Guesses a FontStyle from a font name by matching its words against fixed tables of weight,
 * slope, width and amplifier names built in the constructor. splitStyleName uses the nested
 * NameTokenizer to cut the name at spaces, hyphens and case changes into lowercase tokens, and
 * then cuts each token further into known names with a regex built from every table key. parse
 * walks the resulting words in order: an amplifier changes only the weight chosen for the word
 * after it, and the first weight, slope and width found are kept. Unrecognized words are collected
 * separately, and missing properties fall back to regular weight, roman slope and basic width.
 */
package com.obrivik.font;

import com.obrivik.font.FontStyle.Slope;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements parsing of a font name into font style description.
 */
@SuppressWarnings("nls")
public class FontStyleParser
{
    /**
     * Maps each weight name to four weights, indexed by amplifier strength (none, semi, extra,
     * ultra).
     */
    private Map<String, int[]> fWeights;

    private Map<String, Slope> fSlopes;

    private Map<String, Integer> fWidths;

    private static final int NO_AMPLIFIER_INDEX = 0;

    private static final int SEMI_AMPLIFIER_INDEX = 1;

    private static final int EXTRA_AMPLIFIER_INDEX = 2;

    private static final int ULTRA_AMPLIFIER_INDEX = 3;

    /**
     * The values are used as positions in the fWeights arrays.
     */
    private Map<String, Integer> fAmplifiers = new HashMap<>();

    /**
     * One alternation of every known name, used by splitStyleName to cut compound tokens such as
     * "extrabold" into "extra" and "bold".
     */
    private Pattern fNameMatchingPattern;

    public FontStyleParser()
    {
        // fAmplifiers - maps amplifiers to their strength indice
        //
        fAmplifiers.put("semi", SEMI_AMPLIFIER_INDEX);
        fAmplifiers.put("demi", SEMI_AMPLIFIER_INDEX);
        fAmplifiers.put("extra", EXTRA_AMPLIFIER_INDEX);
        fAmplifiers.put("ultra", ULTRA_AMPLIFIER_INDEX);

        // fWeights - maps weight names onto arrays of OPS weights indexed by
        // the amplifier strength indices
        //
        fWeights = new HashMap<>();
        // For example, "extralight" gives light[2] = 200 and "ultralight" gives light[3] = 100.
        fWeights.put("light",
            new int[] { 300, 300, 200, 100 });
        fWeights.put("thin",
            new int[] { 200, 200, 100, 100 });
        fWeights.put("regular",
            new int[] { 400, 400, 400, 400 });
        fWeights.put("medium",
            new int[] { 500, 500, 500, 500 });
        // A plain "bold" gives 600, "semibold" gives 550 and "extrabold" gives 700.
        fWeights.put("bold",
            new int[] { 600, 550, 700, 700 });
        fWeights.put("heavy",
            new int[] { 700, 700, 700, 700 });
        fWeights.put("black",
            new int[] { 800, 800, 900, 900 });
        fWeights.put("hairline",
            new int[] { 100, 100, 100, 100 });

        // These entries map "w1" to "w9" onto 100 to 900, whatever amplifier comes before them.
        for (int i = 1; i <= 9; i++)
        {
            int w = i * 100;
            fWeights.put(
                "w" + i, new int[] { w, w, w, w });
        }

        String[] regularAliases =
        { "book", "normal", "plain", "roman", "standard" };
        int[] regularValue = fWeights.get("regular");
        // Every alias shares the same array instance as "regular".
        for (String alias : regularAliases)
        {
            fWeights.put(alias, regularValue);
        }

        // fSlopes - maps slope names on the slope enum
        //
        fSlopes = new HashMap<>();
        fSlopes.put("italic", Slope.ITALIC);
        fSlopes.put("oblique", Slope.OBLIQUE);
        // "inclined" maps to ITALIC, not OBLIQUE.
        fSlopes.put("inclined", Slope.ITALIC);

        // fWidths - maps width names on the OPS width values
        //
        fWidths = new HashMap<>();
        fWidths.put("compressed", FontStyle.COMPRESSED_WIDTH);
        fWidths.put("condensed", FontStyle.CONDENSED_WIDTH);
        fWidths.put("basic", FontStyle.BASIC_WIDTH);
        fWidths.put("extended", FontStyle.EXTENDED_WIDTH);
        fWidths.put("narrow", FontStyle.CONDENSED_WIDTH);
        fWidths.put("expanded", FontStyle.EXTENDED_WIDTH);
        fWidths.put("wide", FontStyle.EXTENDED_WIDTH);

        // Putting all names together to make the pattern
        //
        Set<String> allNames = new HashSet<>();
        // The set drops duplicate names, and its iteration order sets the order of the
        // alternatives.
        allNames.addAll(fAmplifiers.keySet());
        allNames.addAll(fWeights.keySet());
        allNames.addAll(fSlopes.keySet());
        allNames.addAll(fWidths.keySet());
        StringBuilder patternText = new StringBuilder();
        for (String name : allNames)
        {
            if (patternText.length() > 0)
            {
                patternText.append('|');
            }
            // Each name is letters and digits only, so it matches literally.
            patternText.append('(').append(name).append(')');
        }
        fNameMatchingPattern = Pattern.compile(patternText.toString());
    }

    /**
     * Parse a font name to guess the font style.
     * 
     * @param fontName
     * @return font style description
     */
    public FontStyle parse (String fontName)
    {
        // A zero or null value means the property has not been seen yet, so the first word naming
        // it wins; defaults are filled in after the loop.
        int weight = 0;
        Slope slope = null;
        int width = 0;
        Set<String> other = null;
        int amplifier = NO_AMPLIFIER_INDEX;
        // For example, "SemiBold Italic" splits into "semi", "bold" and "italic": "semi" sets the
        // amplifier to 1, "bold" takes weights[1] = 550, and "italic" sets ITALIC.
        for (String word : splitStyleName(fontName))
        {
            Integer value = fAmplifiers.get(word);
            if (value != null)
            {
                // When amplifiers repeat, the last one wins, and an amplifier at the end of the
                // name has no effect.
                amplifier = value.intValue();
                continue;
            }

            // The amplifier is read and then reset, so it never applies past the next word, even
            // when that word is a slope, a width or unknown.
            int amplifierIndex = amplifier;
            amplifier = NO_AMPLIFIER_INDEX;

            int[] weights = fWeights.get(word);
            if (weights != null)
            {
                // For "Bold Black", the weight stays 600.
                if (weight == 0)
                {
                    weight = weights[amplifierIndex];
                }
                continue;
            }

            Slope theSlope = fSlopes.get(word);
            if (theSlope != null)
            {
                if (slope == null)
                {
                    slope = theSlope;
                }
                continue;
            }

            Integer theWidth = fWidths.get(word);
            if (theWidth != null)
            {
                if (width == 0)
                {
                    width = theWidth.intValue();
                }
                continue;
            }

            // The set stays null when every word is known, so FontStyle receives null rather than
            // an empty set.
            if (other == null)
            {
                other = new HashSet<>();
            }
            other.add(word);
        }

        if (weight == 0)
        {
            weight = FontStyle.REGULAR_WEIGHT;
        }
        if (slope == null)
        {
            slope = Slope.ROMAN;
        }
        if (width == 0)
        {
            width = FontStyle.BASIC_WIDTH;
        }

        return new FontStyle(weight, slope, width, other);
    }

    /**
     * Split a style name into a series of tokens.
     * 
     * <p>
     * The style name is split on space and '-' characters and on changes of
     * letter case; tokens are converted to lowercase. Each token is further
     * split into known weight, slope, width and amplifier names; a token that
     * cannot be split completely into known names is kept together.
     * </p>
     * 
     * @param styleName
     * @return list of the style name tokens
     */
    private List<String> splitStyleName (String styleName)
    {
        List<String> tokens = new ArrayList<>();
        NameTokenizer tokenizer = new NameTokenizer(styleName);
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            // This size is kept so that the pieces of a token can be removed if the token does not
            // split completely.
            int originalSize = tokens.size();
            Matcher matcher = fNameMatchingPattern.matcher(token);
            int maxIndex = token.length();
            int index = 0;
            // find() scans ahead, so a match is accepted only if it starts exactly where the
            // previous one ended; a match after an unknown gap ends the loop.
            while (index < maxIndex && matcher.find() && matcher.start() == index)
            {
                String matchedWord = matcher.group();
                tokens.add(matchedWord);
                index += matchedWord.length();
            }
            // For example, "boldface" first adds "bold", then finds no name at index 4 of 8, so
            // "bold" is removed and "boldface" is added whole.
            if (index != maxIndex)
            {
                tokens.subList(originalSize, tokens.size()).clear();
                tokens.add(token);
            }
        }
        return tokens;
    }

    /**
     * Yields the pieces of a name one at a time, split at spaces, hyphens and case changes, and
     * lowercased.
     */
    private static class NameTokenizer
    {
        private StringTokenizer fTokenizer;

        private String fCurrentWord;

        /**
         * This is the start of the next token within fCurrentWord.
         */
        private int fIndex;

        private NameTokenizer (String styleName)
        {
            fTokenizer = new StringTokenizer(styleName, " -");
            // Loading the first word here lets hasMoreTokens answer before nextToken is first
            // called.
            nextWord();
        }

        private boolean hasMoreTokens ()
        {
            return fCurrentWord != null;
        }

        @SuppressWarnings("nls")
        private String nextToken ()
        {
            if (fCurrentWord == null)
            {
                return null;
            }

            int startIndex = fIndex;
            // A value of -1 means that no capital has been seen in this token.
            int lastUpperCaseIndex = -1;

            {
                char c = fCurrentWord.charAt(fIndex);
                if (Character.isUpperCase(c))
                {
                    lastUpperCaseIndex = fIndex;
                }
            }

            int wordLength = fCurrentWord.length();
            while (++fIndex < wordLength)
            {
                char c = fCurrentWord.charAt(fIndex);
                if (Character.isUpperCase(c))
                {
                    // Consecutive capitals extend the run, and a capital after a lowercase letter
                    // ends the token.
                    if (fIndex == lastUpperCaseIndex + 1)
                    {
                        lastUpperCaseIndex = fIndex;
                    }
                    else
                    {
                        break;
                    }
                }
                else
                {
                    // When a lowercase letter follows a run of two or more capitals, the last
                    // capital begins the next word: "XMLBold" gives "xml" and then "bold", while a
                    // single leading capital stays with its word, as in "Semi".
                    if (fIndex == lastUpperCaseIndex + 1
                            && lastUpperCaseIndex != startIndex)
                    {
                        fIndex = lastUpperCaseIndex;
                        break;
                    }
                }
            }

            String token = fCurrentWord.substring(startIndex, fIndex).toLowerCase();
            if (token.length() == wordLength)
            {
            }

            // Once the word is used up, the tokenizer moves to the next one and fIndex goes back
            // to 0.
            if (fIndex == wordLength)
            {
                nextWord();
            }
            return token;
        }

        private void nextWord ()
        {
            // A null value marks the end of input for hasMoreTokens.
            fCurrentWord = fTokenizer.hasMoreTokens() ? fTokenizer.nextToken()
                    : null;
            fIndex = 0;
        }
    }
}
