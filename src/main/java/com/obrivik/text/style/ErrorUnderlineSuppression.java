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
        // STYLE_AND_GRAMMAR or ANY yields ANY, and likewise STYLE_AND_GRAMMAR merged with
        // SPELLING or ANY yields ANY. Every other case keeps the receiver.
        switch (this) {
            case NONE:
                return other;

            case SPELLING:
                if (other == STYLE_AND_GRAMMAR || other == ANY) {
                    return ANY;
                }
                break;

            case STYLE_AND_GRAMMAR:
                if (other == SPELLING || other == ANY) {
                    return ANY;
                }
                break;

            default:
                break;
        }

        return this;
    }
}
