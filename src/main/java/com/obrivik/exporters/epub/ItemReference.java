package com.obrivik.exporters.epub;

/**
 * Opaque handle returned by addSection and passed back as a parent.
 */
public interface ItemReference
{
	// Just a marker interface.
}
