package com.obrivik.ui.swt.util;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * A section header with an expand box; a click on it expands or collapses the section. The
 * controls of the section are siblings of the header in its parent and are registered with
 * {@link #addControl(Control)}; they are shown only while the section is expanded and no
 * {@link ShowControlVeto} hides them. Sections start expanded.
 */
public class CollapsibleSectionView extends SectionView {

	/**
	 * Decides whether a control of an expanded section is shown.
	 */
	public interface ShowControlVeto {
		/**
		 * @return false to keep the control hidden although its section is expanded
		 */
		boolean showExpandedControl(Control control);
	}

	protected boolean fExpanded = true;

	private final List<Control> fControls = new ArrayList<Control>();
	private final List<ShowControlVeto> fVetos = new ArrayList<ShowControlVeto>();

	public CollapsibleSectionView(Composite parent, String label) {
		super(parent, label);
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addListener(SWT.MouseDown, new Listener() {
			@Override
			public void handleEvent(Event event) {
				if (event.button == 1) {
					setExpanded(!isExpanded());
				}
			}
		});
	}

	public boolean isExpanded() {
		return fExpanded;
	}

	/**
	 * Shows or hides the controls of the section and lays the parent out again.
	 */
	public void setExpanded(boolean expanded) {
		if (fExpanded == expanded) {
			return;
		}
		fExpanded = expanded;
		redraw();
		setLayoutSuspended(true);
		try {
			applyControlVisibility();
			updateLayout();
		} finally {
			setLayoutSuspended(false);
		}
	}

	/**
	 * Adds a control that is shown and hidden with the section.
	 */
	public void addControl(Control control) {
		fControls.add(control);
		WidgetFactory.setControlVisible(control, isControlShown(control));
	}

	public void addShowControlVeto(ShowControlVeto veto) {
		fVetos.add(veto);
	}

	/**
	 * Shows or hides the controls again after the answer of a veto changed.
	 */
	public void updateControlVisibility() {
		setLayoutSuspended(true);
		try {
			applyControlVisibility();
			updateLayout();
		} finally {
			setLayoutSuspended(false);
		}
	}

	/**
	 * Called with true before the controls are shown or hidden and with false after; subclasses
	 * defer the layout of their view in between.
	 */
	protected void setLayoutSuspended(boolean suspended) {
	}

	/**
	 * Lays out the parent after controls were shown or hidden.
	 */
	protected void updateLayout() {
		Composite parent = getParent();
		if (parent != null && !parent.isDisposed()) {
			parent.layout(true, true);
		}
	}

	@Override
	protected void paint(PaintEvent e) {
		super.paint(e);
		int boxSize = WidgetFactory.getScaledSize(8);
		WidgetFactory.paintExpandBox(Math.max(0, (kLabelInset - boxSize) / 2 - 1), getClientArea().height / 2, e.gc, fExpanded);
	}

	private void applyControlVisibility() {
		for (Control control : fControls) {
			if (!control.isDisposed()) {
				WidgetFactory.setControlVisible(control, isControlShown(control));
			}
		}
	}

	private boolean isControlShown(Control control) {
		if (!fExpanded) {
			return false;
		}
		for (ShowControlVeto veto : fVetos) {
			if (!veto.showExpandedControl(control)) {
				return false;
			}
		}
		return true;
	}
}
