/*
 * Toolbar action that expands or collapses the whole outline, or only elements of one exact class
 * when fElementClass is set. run suspends tree redraws and clears the panel's recorded expanded
 * elements. It then walks the model recursively, records the choice as the panel's expand policy
 * and passes the collected elements to setExpandedElements. Redraws resume in the finally block
 * even if the walk throws.
 */
package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.ScriptElement;
import com.obrivik.ui.swt.util.IconAction;

import java.util.ArrayList;
import java.util.List;

class ExpandOrCollapseAction extends IconAction {
	private final OutlinePanel fOutlinePanel;
	private boolean fExpandedState;
	private Class<?> fElementClass;

	public ExpandOrCollapseAction(OutlinePanel outlinePanel,
                                String label, 
                                String iconName, 
                                boolean expandedState, 
                                Class<?> elementClass) {

		super(label, iconName);
		fOutlinePanel = outlinePanel;
		fExpandedState = expandedState;
		fElementClass = elementClass;
	}

	@Override
	public void run() {

		if (fOutlinePanel.fOutlineModel == null)
			return;
		List<ScriptElement> revealElements;
		try {
			fOutlinePanel.suspendTreeRedraws(true);
			revealElements = new ArrayList<ScriptElement>();
			fOutlinePanel.fExpandedElements.clear();
			expandOrCollapseRecursively(null, fOutlinePanel.fOutlineModel.getRootElements(), revealElements);
			if (fExpandedState)
				fOutlinePanel.fExpandPolicy = OutlinePanel.ExpandPolicy.USER_EXPANDED_ALL;
			else
				fOutlinePanel.fExpandPolicy = OutlinePanel.ExpandPolicy.USER_COLLAPSED_ALL;
			if (revealElements.size() > 0) {
				fOutlinePanel.fTreeViewer.setExpandedElements(revealElements.toArray(new ScriptElement[revealElements.size()]));
			}
		} finally {
			fOutlinePanel.suspendTreeRedraws(false);
		}
	}

	/* from a deep recursion: expanded elements should be added "first": */
	private boolean expandOrCollapseRecursively(ScriptElement parent, ScriptElement elements[], List<ScriptElement> revealElements) {
		boolean hasExpandedChildren = false;
		for (ScriptElement element : elements) {
			if (fOutlinePanel.fOutlineModel.hasChildren(element)) {
				if (expandOrCollapseRecursively(element, fOutlinePanel.fOutlineModel.getChildren(element), revealElements)) {
					/* add very first */
					revealElements.add(0, element);
					hasExpandedChildren = true;
				}
			}

			// The class comparison is exact, so subclasses of fElementClass do not match.
			if (fElementClass == null || element.getClass() == fElementClass) {
				/* expand all or element by class: */
				if (fExpandedState) {
					hasExpandedChildren = true;
					// When expanding, a matching element is added to the reveal list only if the
					// viewer already shows it expanded.
					if (fOutlinePanel.fTreeViewer.getExpandedState(element)) {
						revealElements.add(element);
					}
				} else {
					// When collapsing, the first matching child collapses its parent and stops the
					// scan of its siblings.
					hasExpandedChildren = false;
					if (parent != null) {
						fOutlinePanel.fTreeViewer.setExpandedState(parent, false);
						break;
					}
				}
			}
		}
		return hasExpandedChildren;
	}
}
