package com.obrivik.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.CharBuffer;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;

/**
 * <tt>FileUtils</tt> provides some common utilities.
 */
abstract public class FileUtils {

  static public final String kGifContentType = "image/gif";
  static public final String kJpegContentType = "image/jpeg";
  static public final String kPngContentType = "image/png";
  static public final String kSvgContentType = "image/svg+xml";

  /** Reads a stream as a single string of at most maxLength characters. */
  static public String readAsUtf8String(InputStream input, int maxLength) throws IOException {
    InputStreamReader reader = new InputStreamReader(input, "UTF-8");
    // Reads at most maxLength characters and leaves the rest unread; this overload does not close
    // the stream. A negative maxLength makes allocate() throw.
    CharBuffer buffer = CharBuffer.allocate(maxLength);
    while (buffer.hasRemaining() && reader.read(buffer) >= 0) {
      // Keep reading until out of room or until no more characters can be read.
    }
    // flip() limits the buffer to the characters actually read, so only those are returned.
    return buffer.flip().toString();
  }
  
  /** Reads a file as a single string of at most maxLength characters. */
  static public String readAsUtf8String(File input, int maxLength) throws IOException {
    InputStream inputStream = new FileInputStream(input);
    try {
      return readAsUtf8String(inputStream, maxLength);
    } finally {
      // A close failure is ignored so it cannot replace the result or the read exception.
      try { inputStream.close(); } catch (IOException ex) {}
    }
  }
  
  /** Reads a file as a single string of at most maxLength characters. */
  static public String readAsUtf8String(String path, int maxLength) throws IOException {
    return readAsUtf8String(new File(path), maxLength);
  }
  
  /** Strategy for guessContentType(). */
  static public enum GuessContentTypeStrategy {
    USE_NAME_ONLY, USE_CONTENT_ONLY, PREFER_NAME, PREFER_CONTENT
  }

  /**
   * Determines the most likely content type for the given file using
   * the specified <tt>strategy</tt>.
   */
  static public String guessContentType(String path, GuessContentTypeStrategy strategy) {
    // The PREFER strategies fall back to the other method only when the first returns null.
    switch (strategy) {
    case USE_NAME_ONLY:
      return internalGuessContentTypeByName(path);
      
    case USE_CONTENT_ONLY:
      return internalGuessContentTypeByContent(path);
      
    case PREFER_NAME: {
      String contentType = internalGuessContentTypeByName(path);
      return contentType != null ? contentType : internalGuessContentTypeByContent(path);
    }
      
    case PREFER_CONTENT: {
      String contentType = internalGuessContentTypeByContent(path);
      return contentType != null ? contentType : internalGuessContentTypeByName(path);
    }
    
    default:
      return null;
    }
  }

  /**
   * Determines the most likely content type for the given stream by looking
   * at its first few bytes.  The stream is closed afterwards.
   */
  static public String guessContentType(InputStream inputStream) {
    // guessContentTypeFromStream needs mark/reset support, which BufferedInputStream supplies.
    BufferedInputStream stream = new BufferedInputStream(inputStream);
    try {
      return URLConnection.guessContentTypeFromStream(stream);
    } catch (IOException ex) {
      return null;
    } finally {
      // This closes the caller's stream as well.
      IOUtils.closeQuietly(stream);
    }
  }

  static private final Map<String, String> kExtensionContentTypes = new HashMap<String, String>(); 
  static {
    kExtensionContentTypes.put("gif", kGifContentType);
    kExtensionContentTypes.put("jpeg", kJpegContentType);
    kExtensionContentTypes.put("jpg", kJpegContentType);
    kExtensionContentTypes.put("png", kPngContentType);
    kExtensionContentTypes.put("svg", kSvgContentType);
  }

  static private String internalGuessContentTypeByName(String path) {
    File file = new File(path);
    String name = file.getName();
    // The map lookup is case-sensitive: "photo.JPG" misses it and goes to
    // guessContentTypeFromName().
    int delta = name.lastIndexOf('.');
    if (delta >= 0) {
      String extension = name.substring(delta + 1);
      String contentType = kExtensionContentTypes.get(extension);
      if (contentType != null) {
        return contentType;
      }
    }
    return URLConnection.guessContentTypeFromName(path);
  }

  static private String internalGuessContentTypeByContent(String path) {
    File file = new File(path);
    // Missing paths and directories give null without opening anything.
    if (!file.isFile()) {
      return null;
    }
    FileInputStream stream = null;
    try {
      stream = new FileInputStream(file);
      return guessContentType(stream);
    } catch (IOException ex) {
      return null;
    } finally {
      IOUtils.closeQuietly(stream);
    }
  }

}
