/*
 * Declares a single callback that receives one text part, a span within it, a flag and a range
 * operation.
 */
package com.obrivik.ui.swt.mainpanels.text.operations;

import com.obrivik.ui.swt.mainpanels.text.parts.ElementTextPart;

public interface OperationHandler
{
   void handlePart(ElementTextPart part, int offset, int length,
                   boolean entire, TextRangeOperation operation);
}
