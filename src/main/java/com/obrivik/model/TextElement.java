package com.obrivik.model;

import com.obrivik.i18n.I18n;
import com.obrivik.model.property.CloneFactory;

import java.util.UUID;

/**
 * Common base of the elements that carry the document's text levels: steps, scenes (through
 * StepAndSceneBase) and frames.
 */
public abstract class TextElement extends ScriptElement {

	protected TextElement(I18n i18n, String typeLabel, ChildrenMode childMode, UUID id) {
		super(i18n, typeLabel, childMode, id);
	}

	protected TextElement(I18n i18n, String typeLabel, TextElement original, boolean cloneChildren, CloneFactory factory) {
		super(i18n, typeLabel, original, cloneChildren, factory);
	}
}
