package com.obrivik.ui.swt.util;

/**
 * Layout data read by BetterRowLayout. A control without it keeps its computed size and never
 * receives extra space.
 */
public class BetterRowData {
    /**
     * The required width for the control.  Setting this field overrides the
     * computeSize() method when laying out the control.  The default is to
     * use the value of computeSize(). 
     */
    public int widthHint = -1;
    
    /**
     * The required height for the control.  Setting this field overrides the
     * computeSize() method when laying out the control.  The default is to
     * use the value of computeSize(). 
     */
    public int heightHint = -1;
    
    /**
     * Whether to exclude the control from the layout of its <code>Composite</code>
     */
    public boolean exclude = false;
    
    /**
     * Whether the control gets a share of the extra space left in its row.
     * Default this is false.
     */
    public boolean useExtraSpace = false;

    /**
     * These set the horizontal placement inside the extra share. The values equal
     * BetterRowLayout's constants of the same name, which the layout compares against.
     */
    public final static int BEGINNING = 0;
    public final static int CENTER = 1;
    public final static int END = 2;
    public final static int FILL = 3;

    // specifies how the control is placed horizontally within its share of the extra space
    public int alignment = FILL;

    public BetterRowData() {
    }

    public BetterRowData(boolean useExtraSpace) {
        this(useExtraSpace, FILL);
    }
    
    /**
     * -1 equals SWT.DEFAULT, so the width comes from computeSize().
     */
    public BetterRowData(boolean useExtraSpace, int alignment) {
        this(-1,useExtraSpace,alignment);
    }
    
    public BetterRowData(int widthHint, boolean useExtraSpace) {
        this(widthHint, useExtraSpace, FILL);
    }

    public BetterRowData(int widthHint, int heightHint, boolean useExtraSpace) {
        this(widthHint, heightHint, useExtraSpace, FILL);
    }

    public BetterRowData(int widthHint, boolean useExtraSpace, int alignment) {
        this(widthHint, -1, useExtraSpace, alignment);
    }

    /**
     * Values are stored unchecked. An alignment other than CENTER, END or FILL places the control
     * like BEGINNING.
     */
    public BetterRowData(int widthHint, int heightHint, boolean useExtraSpace, int alignment) {
        this.widthHint = widthHint;
        this.heightHint = heightHint;
        this.useExtraSpace = useExtraSpace;
        this.alignment = alignment;
    }
}
