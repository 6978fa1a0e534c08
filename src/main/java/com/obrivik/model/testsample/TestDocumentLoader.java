/*
 * Loads a bundled sample document. The document type and the UI language pick the resource name.
 * An InputStreamProvider opens that name relative to this class's package, and NativeImporter
 * reads the document from the stream it supplies.
 */
package com.obrivik.model.testsample;

import com.obrivik.i18n.I18n;
import com.obrivik.importers.NativeImporter;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.ui.swt.ObriVik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Utility methods for loading test documents from embedded resources.
 */
public class TestDocumentLoader {

  public static ObriVikDocument loadTestDocument(I18n i18n,
      DocumentType documentType) throws IOException {
    final String resourcePath;
    // NOVEL gets the novel sample. Every other document type falls to the default branch and gets
    // the plain sample, in German or English.
    switch (documentType) {
    case NOVEL:
      if (ObriVik.runsInGerman()) {
        resourcePath = "Hansel_Gretel_novel_de.dq";
      } else {
        resourcePath = "Hansel_Gretel_novel_en.dq";
      }
      break;
    default:
      if (ObriVik.runsInGerman()) {
        resourcePath = "Hansel_Gretel_de.dq";
      } else {
        resourcePath = "Hansel_Gretel_en.dq";
      }
    }
    InputStreamProvider inputStreamProvider = new InputStreamProvider() {
      @Override
      public InputStream getStream() throws IOException {
        return TestDocumentLoader.class.getResourceAsStream(resourcePath);
      }
    };
    NativeImporter importer = new NativeImporter(inputStreamProvider, i18n);
    return importer.importDocument();
  }
}
