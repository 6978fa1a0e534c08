/*
 * Imports a PDF by loading it with PDFBox and letting a parser, chosen by content and document
 * type, collect ImportedTextParts page by page. The parts are then fed in page order to the
 * inherited importTextPart, between initalizeDocument and finalizeDocument.
 */
package com.obrivik.importers;

import com.obrivik.i18n.I18n;
import com.obrivik.importers.pdf.PDFBoxParser;
import com.obrivik.importers.pdf.PDFScriptParser;
import com.obrivik.importers.pdf.PDFTextParser;
import com.obrivik.importers.smartimport.ImportedTextPart;
import com.obrivik.importers.smartimport.SmartImporter;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.ContentType;
import com.obrivik.model.DocumentType;
import com.obrivik.model.ScriptDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * ObriVik PDFImporter.
 *
 * Imports PDF-documents into a {@link ScriptDocument}.
 */
public class PDFImporter extends SmartImporter
{
  public PDFImporter( InputStreamProvider is, I18n i18n )
  {
    super( is, i18n );
  }

  public static final String sFileExtension = ".pdf";

  @Override
  protected ScriptDocument importDocument( InputStream stream ) throws IOException
  {
    initalizeDocument();

    PDFBoxParser parser;

    // The script parser is used only for FRAMES content in a MOVIE document; every other
    // combination uses the text parser.
    if ( fContentType == ContentType.FRAMES &&
         fDocumentType == DocumentType.MOVIE )
    {
      parser = new PDFScriptParser( fDocumentFactory );
    }
    else
    {
      parser = new PDFTextParser( fDocumentFactory );
    }

    PDDocument document = null;

    try
    {
      document = PDDocument.load( stream );

      // No output writer is passed; the parts are read from getPages only after the PDF is closed
      // in finally, which also happens when loading or parsing throws.
      parser.writeText( document, null );
    }
    finally
    {
      if ( document != null )
      {
        document.close();
      }
    }

    for ( List<ImportedTextPart> parts : parser.getPages() )
    {
      for ( ImportedTextPart itp : parts )
      {
        importTextPart( itp );
      }
    }

    return finalizeDocument();
  }
}
