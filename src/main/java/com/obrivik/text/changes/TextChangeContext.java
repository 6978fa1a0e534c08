package com.obrivik.text.changes;

/** Base class for change contexts. */
public class TextChangeContext {
}
