package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFilter;
import com.obrivik.model.property.ReferenceListProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Removes the storyline assignments (property 11) of the outline's elements. The reference to the
 * story itself stays, and an element that would then be in no storyline nor the story is left as
 * it is.
 */
class ResetStorylinesAction extends ResetPropertiesAction {

	public ResetStorylinesAction(String text, String editName, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text, editName, id, panel, filter);
	}

	public ResetStorylinesAction(String text, String id, OutlinePanel panel, ScriptElementFilter filter) {
		super(text, id, panel, filter);
	}

	@Override
	protected void resetProperties(ScriptElement element) {
		for (ScriptElement propertyElement : rowAndPropertyElement(element)) {
			removeStorylines(propertyElement);
		}
	}

	private void removeStorylines(ScriptElement element) {
		ReferenceListProperty property = (ReferenceListProperty) element.findProperty(PropertyIDs.PLOT);
		if (property == null) {
			return;
		}
		ScriptDocument document = fOutlinePanel.fDocument;
		List<ReferenceListProperty.Reference> references = property.getValue();
		List<ReferenceListProperty.Reference> storyReferences = new ArrayList<ReferenceListProperty.Reference>();
		for (ReferenceListProperty.Reference reference : references) {
			if (document.getID().equals(reference.getValue())) {
				storyReferences.add(reference);
			}
		}
		if (storyReferences.size() != references.size() && document.countVisibleInPlotsAndStory(storyReferences) > 0) {
			property.setValue(fOutlinePanel, storyReferences);
		}
	}
}
