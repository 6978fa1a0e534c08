/*
 * Three scene heading layouts; UNSET is a constant, never null.
 */
package com.obrivik.model;

public enum SceneHeadingLayout {
    UNSET,
    INTERNATIONAL,
    GERMAN;
}
