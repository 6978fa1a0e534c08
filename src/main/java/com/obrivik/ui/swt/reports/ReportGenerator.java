/*
 * Contract of a report: a document name pattern, building the report document from a plot, and
 * copying base text settings into the report's own settings.
 */
package com.obrivik.ui.swt.reports;

import com.obrivik.model.ScriptDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;

public interface ReportGenerator {

	String getDocumentNamePattern();
	Document generateReport( ScriptDocument plot,
							 CompoundDocumentCreator compoundDocumentCreator,
							 TextSettings reportTextSettings );
	
	void copyTextSettings( ScriptDocument plot, TextSettings reportTextSettings );
	
}
