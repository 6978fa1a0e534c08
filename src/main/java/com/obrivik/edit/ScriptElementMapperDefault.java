/*
 * Translates a selected outline element into the element it stands for, in two ways. For
 * reference, a combined turning point becomes its first child, a turning point becomes its
 * assigned element or else the station at its station index, and a frame that is last in its
 * container becomes its parent. For action, a frame alone in its container becomes its parent and
 * any turning point yields null.
 */
package com.obrivik.edit;

import com.obrivik.model.Frame;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.TurningPoint;
import com.obrivik.ui.swt.mainpanels.outline.CombinedTurningPoint;

public class ScriptElementMapperDefault implements ScriptElementMapper {

	public ScriptElement mapElementForReference(ScriptElement element) {
		if (element instanceof CombinedTurningPoint)
			element = element.getChildren().get(0);
		if (element instanceof TurningPoint) {
			TurningPoint turningPoint = (TurningPoint) element;
			ScriptElement assignedElement = turningPoint.getAssignedElement();
			if (assignedElement != null && assignedElement.getRootElement() instanceof ScriptElement) {
				element = assignedElement;
			} else {
				// Yields null when the station index is at or past the number of stations in the
				// root element.
				int index = turningPoint.getStationIndex();
				ScriptElementList stations = turningPoint.getRootElement().getChildren();
				if (index < stations.size())
					element = stations.get(index);
				else
					element = null;
			}
		}
		if (element instanceof Frame) {
			if (((Frame) element).isLastInContainer(null))
				element = element.getParent();
		}
		return element;
	}

	public ScriptElement mapElementForAction(ScriptElement element) {
		if (element instanceof Frame) {
			if (element.isAloneInContainer(null))
				element = element.getParent();
		}
		if (element instanceof TurningPoint || element instanceof CombinedTurningPoint)
			element = null;
		return element;
	}

}
