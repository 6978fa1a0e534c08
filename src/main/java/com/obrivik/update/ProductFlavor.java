/*
 * Enum of four product flavors; the declaration order fixes each constant's ordinal.
 */
package com.obrivik.update;

public enum ProductFlavor
{
    TEST,
    FREE,
    PLUS,
    PRO
}
