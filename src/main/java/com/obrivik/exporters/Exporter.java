/*
 * The contract every export format implements: init supplies the output provider, document creator
 * and message formatter, then options are set, and exportDocument writes one document and returns
 * its status.
 */
package com.obrivik.exporters;

import com.obrivik.i18n.I18n;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.compound_text.CompoundDocumentCreator;

public interface Exporter {
    void init(OutputStreamProvider streamProvider, CompoundDocumentCreator compoundDocumentCreator, I18n i18n);
    String getName();
    String exportDocument(ObriVikDocument element);
    void setExportOptions(ExportOptions options);
}
