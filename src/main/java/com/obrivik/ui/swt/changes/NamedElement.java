/*
 * Declares name and color accessors for elements shown with a name and color.
 */
package com.obrivik.ui.swt.changes;

import com.obrivik.textengine.Color;

public interface NamedElement {

    String getName();

    void setName(String name);

    Color getColor();

    void setColor(Color color);
}
