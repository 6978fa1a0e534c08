package com.obrivik.textengine;

import java.io.File;

/**
 * This class is responsible loading the native library.
 *
 */
public class Library {

    /**
     * There is single native library used by this project.
     */
    static final String kLibraryName = "textengine";

    /**
     * This property can be used to select a different path from which
     * to load the native library. When it isn't set, native libraries
     * must be on a platform specific location (i.e. PATH, library path,...)
     * prior to application startup so they can be found by the System class
     * loader used by the application.
     * The path must be given without trailing file separator.
     */
    static final String kAdditionalLibraryPathProperty = "obrivik.library.path";

    /**
     * File separator on current platform
     */
    static final String SEPARATOR;

    /**
     * Line delimiter on current platform
     */
    static final String DELIMITER;

    static{
        DELIMITER = System.getProperty("line.separator");
        SEPARATOR = System.getProperty("file.separator");
    }

    /**
     * Loads the native library once; returns <code>false</code> if it was
     * already loaded.
     */
    public static synchronized boolean load(){
        // Calls after a successful load return false. A failed load throws before the flag is set,
        // so the next call tries again.
        if (sIsLoaded) {
            return false;
        }
        load(kLibraryName);
        sIsLoaded = true;
        return true;
    }

    private static boolean load(String fullName, StringBuffer err) {
        try {
            // A separator marks a full path, which System.load needs. A bare name goes through
            // System.loadLibrary and its java.library.path search.
            if (fullName.indexOf(SEPARATOR) != -1) {
                System.load(fullName);
            } else {
                System.loadLibrary(fullName);
            }
            return true;
        } catch (UnsatisfiedLinkError e) {
            // The first failure starts the message on a new line. Each failure then adds one
            // tab-indented line.
            if (err.length() == 0) {
                err.append(DELIMITER);
            }
            err.append('\t');
            err.append(e.getMessage());
            err.append(DELIMITER);
            return false;
        }
    }

    private static void load(String shortName) {
        // Example: with version "2.9.5" the name is "textengine-win32-2.9.5".
        String name = shortName
            + '-'
            + "win32" + '-'
            + new LibraryVersion(Library.class).getString();
        String path = mapLibraryName(name);

        StringBuffer errors = new StringBuffer();
        String additionalLibraryPath = System.getProperty(kAdditionalLibraryPathProperty);
        if (additionalLibraryPath != null) {
            // Made absolute because System.load rejects relative paths. Only this path gets the
            // platform file name; the fallback below passes the bare name.
            additionalLibraryPath = new File(additionalLibraryPath).getAbsolutePath();
            path = additionalLibraryPath + SEPARATOR + path;
            if (load(path, errors)) {
                return; // successfully loaded the library from the additional path
            }
        }
        if (load(name, errors)) {
            return; // success
        }
        throw new UnsatisfiedLinkError("Could not load TextEngine library. Reasons: " + errors.toString()); //$NON-NLS-1$
    }

    static String mapLibraryName(String in) {
        String name = System.mapLibraryName(in);
        String jnilib = ".dylib"; //$NON-NLS-1$
        // Example: "libx.dylib" becomes "libx.jnilib".
        if (name.endsWith(jnilib)) {
            name = name.substring(0, name.length() - jnilib.length()) + ".jnilib"; //$NON-NLS-1$
        }
        return name;
    }

    private static boolean sIsLoaded = false;
}
