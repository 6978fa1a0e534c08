package com.obrivik.util;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds URLs to the context class loader's class path at runtime. The system class loader takes no
 * new URLs since Java 9, so the jars go to a class loader of their own above it, which becomes
 * the context class loader of the calling thread (and of the threads it starts later).
 */
public class DynamicJarLoader {

  private static class PlugInClassLoader extends URLClassLoader {

    PlugInClassLoader(ClassLoader parent) {
      super(new URL[0], parent);
    }

    @Override
    protected void addURL(URL url) {
      super.addURL(url);
    }
  }

  public static void addPath(URL url) throws IOException {
    Thread thread = Thread.currentThread();
    ClassLoader loader = thread.getContextClassLoader();
    if (!(loader instanceof PlugInClassLoader)) {
      loader = new PlugInClassLoader(loader);
      thread.setContextClassLoader(loader);
    }
    ((PlugInClassLoader) loader).addURL(url);
  }

}
