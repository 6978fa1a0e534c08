/*
 * Fixed placeholder content: a 100 by 100 page numbered from 0, with a new empty info or settings
 * object returned on each call.
 */
package com.obrivik.ui.swt.pagedtext;

import com.obrivik.text.pagemodel.FootnoteSettings;

public class DummyPagedTextPageContentProvider implements
		PagedTextPageContentProvider
{
	public DummyPagedTextPageContentProvider()
	{
		super();
	}

	public int getPageWidth()
	{
		return 100;
	}

	public int getPageHeight()
	{
		return 100;
	}

	public int getFirstPageNumber()
	{
		return 0;
	}

	/**
	 * The page number is ignored; every call returns a new default PageInfo.
	 */
	public PageInfo getPageInfo(int pageNumber)
	{
		return new PageInfo();
	}
	
	public ParagraphInfo getParagraphInfo(int pageNumber)
	{
		return new ParagraphInfo();
	}
	
	public FootnoteSettings getFootnoteSettings()
	{
		return new FootnoteSettings();
	}
}
