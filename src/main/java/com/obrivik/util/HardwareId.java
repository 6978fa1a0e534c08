package com.obrivik.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Provides a way to generate a hardware user id.
 */
public class HardwareId {

  /** Returns the hardware id (MAC address, SHA-256), or null if not available. */
  public static String getHardwareId() {
    // Null when no usable MAC address is found.
    return hashMacAddressString(getMacAddressString());
  }

  /** Hashes a mac address string.  Returns null on failure. */
  public static String hashMacAddressString(String macAddressString) {
    if (macAddressString == null) {
      return null;
    }
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      // The fixed strings around the MAC are part of the hash; changing them or the encoding
      // changes every id.
      digest.update("Drama#".getBytes(kStringEncoding));
      // Hash the mac address, it provides some amount of anonymity and doesn't expose
      // anything valuable (such as user's personal info).
      digest.update(macAddressString.getBytes(kStringEncoding));
      digest.update("!Queen".getBytes(kStringEncoding));
      byte[] hashBytes = digest.digest();
      // Pads to two hex digits per byte (64 for SHA-256) so leading zero bytes are kept.
      return String.format("%0" + (hashBytes.length * 2) + "x", new BigInteger(1, hashBytes));
    } catch (NoSuchAlgorithmException | UnsupportedEncodingException ex) {
      return null;
    }
  }

  // Returns "AA-BB-CC-...-DD-EE", or null.
  public static final String getMacAddressString() {
    try {
      Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
      while (nis.hasMoreElements()) {
        NetworkInterface ni = nis.nextElement();
        if (ni == null || ni.isLoopback() || ni.isVirtual()) {
          continue;
        }
        byte bytes[] = ni.getHardwareAddress();
        if (bytes == null || bytes.length == 0) {
          continue;
        }

        // Build a (DD-EE-FF) style MAC address string.
        StringBuilder builder = new StringBuilder();
        // More than four zero bytes, e.g. a six-byte address with at most one nonzero byte, skips
        // the interface.
        int numZeros = 0;
        for (int j = 0; j < bytes.length; j++) {
          if (bytes[j] == 0) {
            ++numZeros;
          }
          // %02X prints a byte as two unsigned hex digits, e.g. -1 as "FF".
          builder.append(String.format("%02X%s", bytes[j],
              (j < bytes.length - 1) ? "-" : ""));
        }

        // Ignore addresses with too many zero bytes.
        if (numZeros > 4) {
          continue;
        }
        
        return builder.toString();
      }
    } catch (Throwable t) {
      // ifconfig is tried only when the API throws, not when no interface qualifies.
      try {
        return getMacAddressFromIfconfig();
      } catch (Throwable t2) {
      }
    }
    return null;
  }
  
  // Attempts to extract a MAC address from the ifconfig command, used when the standard
  // JRE API fails.
  private static String getMacAddressFromIfconfig() throws Exception {
    Process process = Runtime.getRuntime().exec("ifconfig -a");
    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
    try {
      // matches() requires the line to begin with a tab followed by "ether ".
      Pattern pattern = Pattern.compile("\tether .*");
      for (;;) {
        String line = reader.readLine();
        if (line == null) {
          break;
        }
        Matcher matcher = pattern.matcher(line);
        if (matcher.matches()) {
          line = matcher.group(0);
          String needle = "ether ";
          int start = line.indexOf(needle);
          // Converted to the same upper-case dash form as the API branch, e.g. "aa:bb" becomes
          // "AA-BB"; only the first matching line is used.
          return line.substring(start + needle.length()).trim().replaceAll(":", "-").toUpperCase();
        }
      }
      return null;
    } finally {
      process.destroy();
      reader.close();
    }
  }
  
  private static final String kStringEncoding = "UTF-8";

}
