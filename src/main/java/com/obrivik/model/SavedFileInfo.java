package com.obrivik.model;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * A utility class to store information about a saved file. A file is
 * represented by its full file-system path and its hash value. The hash value
 * used currently is a SHA-256 hash.
 * <p>
 * <code>SavedFileInfo</code> objects are immutable. Implementations of equals()
 * and hashCode() are provided.
 * </p>
 */
public class SavedFileInfo {

    /**
     * Both fields are always non-null and non-empty, as the constructor enforces; equals and
     * hashCode rely on that.
     */
    private final String fFilePath;
    private final String fFileHash;

    public SavedFileInfo( String filePath, String fileHash ) {
        if (filePath == null || filePath.length() == 0) throw new IllegalArgumentException( "file path: " + filePath ); //$NON-NLS-1$
        if (fileHash == null || fileHash.length() == 0) throw new IllegalArgumentException( "file hash: " + fileHash ); //$NON-NLS-1$
        fFilePath = filePath;
        fFileHash = fileHash;
    }

    /**
     * An absolute file path to a local file system.
     */
    public String getFilePath() {
        return fFilePath;
    }

    /**
     * A SHA-256 hash value for the contents of a file system object. Do not
     * attempt to parse this value.
     */
    public String getFileHash() {
        return fFileHash;
    }

    @Override
    public boolean equals( Object other ) {
        if (other == this) {
            return true;
        }
        // Classes are compared exactly, so an instance of a subclass never equals a SavedFileInfo.
        if (other == null || other.getClass() != this.getClass()) {
            return false;
        }
        SavedFileInfo otherInfo = (SavedFileInfo) other;
        // Objects are equal only when both path and hash match; identical content at another path
        // is not equal.
        return otherInfo.fFilePath.equals( fFilePath ) && otherInfo.fFileHash.equals( fFileHash );
    }

    @Override
    public int hashCode() {
        // The hash XORs both field hashes, which keeps it consistent with equals because equals
        // compares both fields.
        return fFilePath.hashCode() ^ fFileHash.hashCode();
    }

    /**
     * Get a SavedFileInfo object based on a File path string. Only call this
     * method on a thread that can safely block for file I/O.
     * @param filePath
     * @return An info object, or null if an error occurred.
     */
    public static SavedFileInfo getSavedFileInfo( String filePath ) {
        try {
            // A failure here, such as a null path, is logged and turned into a null result.
            return getSavedFileInfo( new File( filePath ) );
        }
        catch (Exception ex) {
            Logger.getLogger( SavedFileInfo.class ).warn( "Failed to create SavedFileInfo for '" + filePath + "'", ex ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
    }

    /**
     * Get a SavedFileInfo object based on a File. Only call this
     * method on a thread that can safely block for file I/O.
     * @param f
     * @return An info object, or null if an error occurred.
     */
    public static SavedFileInfo getSavedFileInfo( File f ) {
        try {
            // The whole file is read to compute the hash; try-with-resources closes the stream
            // even when reading fails.
            try (InputStream in = new BufferedInputStream( new FileInputStream( f ) )) {
                String filePath = f.getAbsolutePath();
                // sha256Hex returns 64 hex characters, so the constructor's non-empty check always
                // passes here.
                String hash = DigestUtils.sha256Hex( in );
                return new SavedFileInfo( filePath, hash );
            }
        }
        catch (Exception ex) {
            Logger.getLogger( SavedFileInfo.class ).warn( "Failed to create SavedFileInfo for '" + f + "'", ex ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return null;
    }

}
