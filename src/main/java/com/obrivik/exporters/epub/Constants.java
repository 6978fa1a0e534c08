package com.obrivik.exporters.epub;

/**
 * Shared constants of the EPUB writer; the writer uses none of its own yet.
 */
public interface Constants {
}
