/*
 * Supplies page-break information, plus the leading and trailing heights reserved on each page.
 */
package com.obrivik.ui.swt.text;

import com.obrivik.util.Length;

public interface PageBreakInfoProvider {
    PageBreakInfo getPageBreakInfo(int index, boolean suppressPageBreak);

    Length getReservedLeadingHeight(int pageIndex);

    Length getReservedTrailingHeight(int pageIndex);
}
