package com.obrivik.text.style;

/**
 * Implement a character style listener if you would like to be notified whenever a property of any
 * character style changes (such as the name or the style data).
 */
public interface CharacterStyleListener
{
    /**
     * Notifies all listeners that a style property changed.
     *
     * @param event An object describing the event and its properties.
     */
    public void characterStyleChanged(CharacterStyleEvent event);
}
