/*
 * Supplies annotation text properties for a script element: a frame yields its own annotations, or
 * the document's annotation template when its annotations are missing or empty, while a step or
 * scene yields those of its children in order, recursively. The list for the last element asked is
 * cached, so countProperties followed by getProperty for the same element builds it only once.
 */
package com.obrivik.model.compound_text;

import com.obrivik.model.Frame;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.Scene;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.Step;
import com.obrivik.model.property.Property;
import com.obrivik.model.property.TextProperty;

import java.util.ArrayList;
import java.util.List;

public class AnnotationPropertyProvider implements PropertyProvider {

	private final TextProperty fAnnotationsTemplate;
	private ScriptElement fLastElement;
	private final List<TextProperty> fAnnotations;

	public AnnotationPropertyProvider(ScriptDocument document) {
		super();

		fAnnotationsTemplate
			= (TextProperty) document.findProperty(PropertyIDs.ANNOTATIONS_TEMPLATE);
		fAnnotations = new ArrayList<TextProperty>();
	}

	@Override
	public int countProperties(ScriptElement element) {
		return getAnnotationProperties(element).size();
	}

	@Override
	public Property getProperty(ScriptElement element, int index) {
		List<TextProperty> annotations = getAnnotationProperties(element);
		if (index < 0 || index >= annotations.size())
			return null;

		return annotations.get(index);
	}

	private List<TextProperty> getAnnotationProperties(ScriptElement context)
	{
		// The cache is keyed by identity, so changes to the same element's children aren't seen
		// until another element is asked for.
		if (context != fLastElement) {
			fLastElement = context;
			fAnnotations.clear();
			appendAnnotations(context);
		}

		return fAnnotations;
	}

	private void appendAnnotations(ScriptElement element) {
		if (element instanceof Frame) {
			TextProperty property = (TextProperty)
				element.findProperty(PropertyIDs.ANNOTATIONS);
			if (property != null && !property.getValue().isEmpty())
				fAnnotations.add(property);
			else
				fAnnotations.add(fAnnotationsTemplate);
		} else if (element instanceof Step || element instanceof Scene) {
			for (ScriptElement child : element.getChildren()) {
				appendAnnotations(child);
			}
		}
	}
}
