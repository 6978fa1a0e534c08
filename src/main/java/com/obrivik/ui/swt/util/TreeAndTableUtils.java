/*
 * Sets the row height of a viewer's tree or table by calling a setItemHeight(int) method declared
 * on the widget's own class through reflection, even if it is not public. If no such method is
 * declared or any reflective step fails, the height is left unchanged and no error is raised.
 */
package com.obrivik.ui.swt.util;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Widget;

public class TreeAndTableUtils {
	public static void setItemHeight(Viewer viewer, int pixelHeight) {
		setItemHeight(viewer.getControl(), pixelHeight);
	}
	
	public static void setItemHeight(Widget widget, int pixelHeight) {
		try {
			Method method = null;
			// getDeclaredMethods sees only methods of the concrete class, not inherited ones.
			method = findMethod(widget.getClass().getDeclaredMethods(),
					"setItemHeight", new Class[] { int.class });
			if (method != null) {
				// The previous accessibility flag is put back after the call.
				boolean isAccessible = method.isAccessible();
				method.setAccessible(true);
				method.invoke(widget, pixelHeight);
				method.setAccessible(isAccessible);
			}
		} catch (Exception ex) {
			/* Setting the item height is optional; failures are ignored. */
		}
	}
	
	/**
	 * Needs an exact name and identical parameter types in order; returns the first match or null.
	 */
	private static Method findMethod(Method[] methods, String methodName, Class<?>[] paramTypes) {
		Method foundMethod = null;
		for (Method method : methods) {
			if (!method.getName().equals(methodName)) {
				continue;
			}
			
			Class<?>[] foundParamTypes = method.getParameterTypes();
			int n = foundParamTypes.length;
			if (n != paramTypes.length) {
				continue;
			}
			
			boolean paramsOK = true;
			for (int i = 0; i < n; i++) {
				if (paramTypes[i] != foundParamTypes[i]) {
					paramsOK = false;
					break;
				}
			}
			
			if (paramsOK) {
				foundMethod = method;
				break;
			}
		}
		
		return foundMethod;
	}

}
