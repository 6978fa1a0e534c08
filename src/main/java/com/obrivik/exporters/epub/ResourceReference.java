package com.obrivik.exporters.epub;

/**
 * Handle returned by addResource, usable wherever an ItemReference is accepted.
 */
public interface ResourceReference extends ItemReference
{
	// Just a marker interface.
}
