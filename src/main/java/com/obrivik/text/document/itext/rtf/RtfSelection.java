package com.obrivik.text.document.itext.rtf;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * This class is a wrapper class to make it possible to place an RTF-document
 * into the system-clipboard using the javas transferable. This is the place
 * that other applications will lookup the content to if data RTF support is
 * desired.
 * <p>
 * The content-flavor for putting RTF into the system-clipboard is
 * "text/rtf; class=java.io.InputStream"
 */
public class RtfSelection implements Transferable {
    /**
     * One string serves both flavors: plain text gets it as is, RTF gets a byte stream of it.
     */
    private final String fContent;
    public RtfSelection(String content) {
        fContent = content;
        try {
            // If this throws ClassNotFoundException, both flavor fields stay null and
            // getTransferDataFlavors returns null.
            fRtfFlavor = new DataFlavor("text/rtf; class=java.io.InputStream");
            fSupportedFlavors = new DataFlavor[] { fRtfFlavor, DataFlavor.stringFlavor };
        }
        catch (ClassNotFoundException e) {
            Logger.getLogger(RtfSelection.class).error(e);
        }
    }
    DataFlavor fRtfFlavor;
    DataFlavor[] fSupportedFlavors;
    
    // Transferable methods
    
    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        // Only flavors equal to one of the two offered ones are accepted.
        return flavor.equals(fRtfFlavor) ||
            flavor.equals(DataFlavor.stringFlavor);
    }

    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return fSupportedFlavors;
    }

    @Override
    public Object getTransferData(DataFlavor flavor)
            throws UnsupportedFlavorException, IOException {
        if (flavor.equals(DataFlavor.stringFlavor)) {
            return fContent;
        }
        else if (flavor.equals(fRtfFlavor)) {
            // A new stream is built on every request, so each consumer reads from the first byte.
            byte[] bytes = fContent.getBytes();
            return new ByteArrayInputStream(bytes);
        }
        else {
            throw new UnsupportedFlavorException(flavor);
        }
    }
}
