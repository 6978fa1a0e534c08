package com.obrivik.model;

/**
 * <p>Type of content data in a Drama Queen package model.</p>
 */
public enum ContentType {
    /**
     * NONE comes first, so its ordinal is 0.
     */
    NONE, OUTLINES, STEPS, SCENES, FRAMES, CHARACTERS, IDEAS
}
