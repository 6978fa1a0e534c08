package com.obrivik.ui.swt.mainpanels.outline;

import com.obrivik.model.Plot;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.TurningPoint;
import com.obrivik.model.structure.StructureModel;
import com.obrivik.model.tree.NodeElementTree;

import java.util.Set;

import org.eclipse.jface.viewers.ITreeContentProvider;

/**
 * Binds the outline's tree viewer to one structure model: while active, it is the viewer's content
 * provider (over the model's tree, with the tree's root plot as input), label provider and cell
 * modifier. It also places turning points under collapsed ancestors where the user sees them.
 */
public class OutlineModel implements StructureModel.TurningPointPlacer {

	private final StructureModel fStructureModel;
	private final OutlinePanel.CustomTreeViewer fTreeViewer;
	private final OutlinePanel fOutlinePanel;
	private final ScriptDocument fDocument;
	private final OutlineCellModifier fCellModifier;
	private final ITreeContentProvider fContentProvider;
	private final LabelProvider.RowSpacer fRowSpacer;
	private DecoratingLabelProvider fLabelProvider;

	public OutlineModel(StructureModel model, OutlinePanel.CustomTreeViewer viewer, OutlinePanel panel) {
		fStructureModel = model;
		fTreeViewer = viewer;
		fOutlinePanel = panel;
		fDocument = model.getDocument();
		fCellModifier = new OutlineCellModifier(panel.getI18n(), fDocument.getOutlineExtractor());
		fContentProvider = new ITreeContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				return getRootElements();
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				return OutlineModel.this.getChildren((ScriptElement) parentElement);
			}

			@Override
			public Object getParent(Object element) {
				return OutlineModel.this.getParent((ScriptElement) element);
			}

			@Override
			public boolean hasChildren(Object element) {
				return OutlineModel.this.hasChildren((ScriptElement) element);
			}
		};
		fRowSpacer = new LabelProvider.RowSpacer() {
			@Override
			public int getExtraRowSpacing() {
				return fOutlinePanel.fExtraRowSpacing;
			}
		};
	}

	/**
	 * Builds the tree for the given levels and makes this model the viewer's content, labels and
	 * cell modifier.
	 */
	public void activate(int visibleLevels) {
		fStructureModel.setEnabledLevels(visibleLevels);
		fStructureModel.createTree(this);
		fTreeViewer.setContentProvider(fContentProvider);
		installLabelProvider();
		fTreeViewer.setCellModifier(fCellModifier);
		fTreeViewer.setInput(getTree().getRootElement());
	}

	public void deActivate() {
		fStructureModel.detachTree();
	}

	public Plot getPlot() {
		return fStructureModel.getPlot();
	}

	public void setPlot(Plot plot) {
		fStructureModel.setPlot(plot);
	}

	/**
	 * Returns true when the levels changed and the tree was rebuilt.
	 */
	public boolean setEnabledLevels(int levels) {
		if (levels == fStructureModel.getEnabledLevels() && getTree() != null) {
			return false;
		}
		fStructureModel.setEnabledLevels(levels);
		rebuildTree();
		return true;
	}

	/**
	 * Rebuilds the tree from the document. Returns true when the tree changed and the viewer was
	 * refreshed.
	 */
	public boolean updateModel() {
		NodeElementTree oldTree = getTree();
		fStructureModel.createTree(this);
		if (getTree().equals(oldTree)) {
			return false;
		}
		showTree();
		return true;
	}

	/**
	 * Applies the levels and a label provider for the column manager's current columns, then
	 * builds the rows anew: rows kept from the old columns would go on showing an old column's
	 * text in a rebuilt column, under the painted enumeration label.
	 */
	public void updateColumns(int visibleLevels) {
		if (visibleLevels != fStructureModel.getEnabledLevels()) {
			fStructureModel.setEnabledLevels(visibleLevels);
			fStructureModel.createTree(this);
		}
		installLabelProvider();
		fTreeViewer.setInput(getTree().getRootElement());
	}

	private void rebuildTree() {
		fStructureModel.createTree(this);
		showTree();
	}

	private void showTree() {
		ScriptElement root = getTree().getRootElement();
		if (fTreeViewer.getInput() != root) {
			fTreeViewer.setInput(root);
		} else {
			fTreeViewer.refresh();
		}
	}

	/**
	 * The label provider keeps the column infos it was made with, so each column change gets a
	 * new one; the viewer disposes the one it replaces.
	 */
	private void installLabelProvider() {
		fLabelProvider = new DecoratingLabelProvider(this, fTreeViewer, fOutlinePanel.getColumnManager(), fDocument,
				fOutlinePanel.getTreeColumnInfos(), fTreeViewer.getControl().getDisplay(), fRowSpacer,
				fOutlinePanel.getSearchResults());
		fTreeViewer.setLabelProvider(fLabelProvider);
	}

	public DecoratingLabelProvider getLabelProvider() {
		return fLabelProvider;
	}

	public void invalidateElement(ScriptElement element) {
		if (fLabelProvider != null) {
			fLabelProvider.invalidateElement(element);
		}
	}

	public NodeElementTree getTree() {
		return fStructureModel.getTree();
	}

	public ScriptElement[] getRootElements() {
		return fStructureModel.getRootElements();
	}

	public boolean hasChildren(ScriptElement element) {
		return fStructureModel.hasChildren(element);
	}

	public ScriptElement[] getChildren(ScriptElement element) {
		return fStructureModel.getChildren(element);
	}

	public ScriptElement getParent(ScriptElement element) {
		return fStructureModel.getParent(element);
	}

	public ScriptElement getVisibleParent(ScriptElement element) {
		return fStructureModel.getVisibleParent(element);
	}

	public boolean isVisibleInTree(ScriptElement element) {
		return fStructureModel.isVisibleInTree(element);
	}

	public Set<Plot> getTurningPointPlots() {
		return fStructureModel.getTurningPointPlots();
	}

	public void clearTurningPointPlots() {
		fStructureModel.clearTurningPointPlots();
	}

	public void addTurningPointPlot(Plot plot) {
		fStructureModel.addTurningPointPlot(plot);
	}

	/**
	 * Station proxies show the outlines of their stations only in a structure model.
	 */
	public boolean showStructureElementOutlines() {
		return fStructureModel.hasStructureFilter();
	}

	/**
	 * A turning point assigned to an element inside a collapsed ancestor goes after that ancestor,
	 * so it stays visible.
	 */
	@Override
	public ScriptElement getPreferredTurningPointPlacement(TurningPoint turningPoint, NodeElementTree fullTree,
			ScriptElement parentElement) {
		return fOutlinePanel.getFirstVisibleParentElement(parentElement);
	}
}
