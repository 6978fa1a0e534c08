package com.obrivik.exporters.epub;

/**
 * The enumeration contains all the supported resource types in EPUB. However, EpubWriter implementation might not need to support all of them and may choose to throw an appropriate Exception if given resource type is going to be added.
 */
public enum ResourceType
{
	COVER_PAGE(true),
	TITLE_PAGE(false),
	NAVIGATION(true),
	NCX(true),
	TEXT(false),
	CSS(false),
	IMAGE(false);

	/**
	 * Fixed per constant: only COVER_PAGE, NAVIGATION and NCX are internal.
	 */
	private boolean fInternal;

	private ResourceType(boolean aInternal)
	{
		fInternal = aInternal;
	}

	public boolean isInternal()
	{
		return fInternal;
	}
}
