package com.obrivik.util;

/**
 * Interface to provide string suggestions. 
 *
 */
public interface StringSuggestionProvider {

    /**
     * Gets count of available completions.
     * @return available completions, 0 if none
     */
    int getSuggestionCount();

    /**
     * Gets one of the completions available.
     * 
     * @param matchNumber Number of completion between 0 and
     * getSuggestionCount() - 1
     * @return One of the available completions
     */
    String getSuggestion(int matchNumber);
}
