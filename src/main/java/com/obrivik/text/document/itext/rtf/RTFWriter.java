/*
 * Turns a document selection into an RTF string by having a fresh ITextDocument write it into an
 * in-memory stream and decoding the bytes as UTF-8. Failures are logged and give null, and as a
 * clipboard owner it does nothing when ownership is lost.
 */
package com.obrivik.text.document.itext.rtf;

import com.obrivik.i18n.I18n;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.itext.ITextDocument;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.io.ByteArrayOutputStream;

import org.apache.log4j.Logger;

public class RTFWriter implements ClipboardOwner {

  private final I18n fI18n;


  public RTFWriter(I18n i18n) {
    fI18n = i18n;
  }


  public String getSelectionAsRtf(DocumentPart selection) {
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    String errorMsg = null;
    try {
      ITextDocument document = new ITextDocument();
      // A non-null return is an error message, not content; only null means the stream now holds
      // the RTF.
      errorMsg = document.writeDocumentPartAsRtfToStream(selection, outputStream);
      if (errorMsg == null) {
        return new String(outputStream.toByteArray(), "UTF-8");
      }
      else {
        Logger.getLogger(RTFWriter.class).error(errorMsg);
      }
    }
    catch (Exception e) {
      errorMsg = fI18n.format(Messages.RTF_WRITER_ERROR) + e.getLocalizedMessage();
      Logger.getLogger(RTFWriter.class).error(errorMsg, e);
    }
    return null;
  }

  @Override
  public void lostOwnership(Clipboard clipboard, Transferable contents) {
  }

}
