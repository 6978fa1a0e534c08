/*
 * Records a display number for each footnote as the paged text control reports numbering events,
 * keyed by footnote. Page-scoped numbers get a page prefix. setFootnotes trims entries for
 * footnotes no longer present. getFootnoteNumber returns the stored text, or an empty string when
 * none has arrived.
 */
package com.obrivik.ui.swt.mainpanels.text.footnotes;

import com.obrivik.text.document.Footnote;
import com.obrivik.text.pagemodel.FootnoteNumberScope;
import com.obrivik.ui.swt.pagedtext.FootnoteNumberEvent;
import com.obrivik.ui.swt.pagedtext.FootnoteNumberListener;

import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class FootnoteNumbers implements FootnoteNumberListener {

    private final HashMap<Footnote, String> fFootnoteNumbers;
    
    public FootnoteNumbers() {
        fFootnoteNumbers = new HashMap<Footnote, String>();
    }
    
    @Override
    public void numberAssigned(FootnoteNumberEvent event) {
        String footnoteNumber = event.footnoteNumber;
        if (event.numberingScope == FootnoteNumberScope.PAGE) {
            // The page index is zero-based, so pageIndex 0 with number "2" is stored as "1/2".
            footnoteNumber = Integer.toString(event.pageIndex + 1) + "/" + footnoteNumber;
        }
        
        fFootnoteNumbers.put(event.footnote, footnoteNumber);
    }

    public void setFootnotes(List<Footnote> footnoteList) {
        // This only removes keys. Footnotes in the list without an entry stay absent until a
        // numbering event arrives.
        fFootnoteNumbers.keySet().retainAll(footnoteList);
    }
    
    public String getFootnoteNumber(Footnote footnote) {
        String num = fFootnoteNumbers.get(footnote);
        if (num == null) {
            Logger.getLogger(getClass()).debug("No number for " + footnote);
            num = "";
        }
        return num;
    }
}
