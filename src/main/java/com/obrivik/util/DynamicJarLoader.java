package com.obrivik.util;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds URLs to the context class loader's class path at runtime.
 */
public class DynamicJarLoader {

  private static final Class<?> sParameterTypes[] = new Class<?>[]{URL.class};

  public static void addPath(URL url) throws IOException {
    // A ClassCastException escapes here if the context loader is not a URLClassLoader.
    URLClassLoader sysloader = (URLClassLoader)Thread.currentThread().getContextClassLoader();
    Class<?> sysclass = URLClassLoader.class;
    try {
      // addURL is protected in URLClassLoader, so it is called reflectively; any failure is
      // rethrown as IOException.
      Method method = sysclass.getDeclaredMethod("addURL", sParameterTypes);
      method.setAccessible(true);
      method.invoke(sysloader, new Object[]{url});
    } catch (Throwable t) {
      t.printStackTrace();
      throw new IOException("Could not add URL to class path: " + t.getLocalizedMessage());
    }
  }

}
