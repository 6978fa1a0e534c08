package com.obrivik.text.style;

/**
 * Character property ErrorUnderlineSuppression specifies which error marks the characters suppress, if any.
 *
 */
public enum ErrorUnderlineSuppression {

    NONE, SPELLING, STYLE_AND_GRAMMAR, ANY;

    /**
     * Merges two ErrorUnderlineSuppression objects.
     *
     * @param other Other object
     * @return the combined suppression
     */
    public ErrorUnderlineSuppression merge(ErrorUnderlineSuppression other) {
        // NONE merged with anything yields the other value, and SPELLING merged with
        // STYLE_AND_GRAMMAR yields ANY. Every other case keeps the receiver.
        switch (this) {
            case NONE:
                return other;

            case SPELLING:
                if (other == STYLE_AND_GRAMMAR) {
                    return ANY;
                }
                break;

            case STYLE_AND_GRAMMAR:
                if (other == SPELLING) {
                    return ANY;
                }
                break;

            default:
                break;
        }

        return this;
    }
}
