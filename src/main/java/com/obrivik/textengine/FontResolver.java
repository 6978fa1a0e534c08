package com.obrivik.textengine;

/**
 * This interface must be implemented by callers which want to
 * customize the font resolution algorithm of the {@link TextEngine}.
 */
public interface FontResolver {

    /**
     * Will be called upon font lookups with a familyName and flags.
     *
     * @param familyName
     * @param flags
     * @return a font reference to the selected font
     */
    FontReference resolveFont(String familyName, int flags);

}
