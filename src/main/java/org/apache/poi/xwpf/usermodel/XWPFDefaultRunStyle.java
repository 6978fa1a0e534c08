/*
 * Reads the default font size from a run-properties element.
 */
package org.apache.poi.xwpf.usermodel;

import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTHpsMeasure;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;

public class XWPFDefaultRunStyle 
{

	private CTRPr rpr;
	
	public XWPFDefaultRunStyle(CTRPr rpr) 
	{
		super();
		this.rpr = rpr;
	}

	public CTRPr getRPr() 
	{
		return rpr;
	}
	
	public int getFontSize()
	{
	    // Sizes are stored in half-points, so a value of 21 gives 10 because integer division
	    // drops the half; -1 means no size is set.
	    if (rpr.isSetSz()) 
	    {
			CTHpsMeasure sz = rpr.getSz();
			// defined in half point in docx
			return  sz.getVal().intValue()/2 ;
		}
	    return -1;
	}
}
