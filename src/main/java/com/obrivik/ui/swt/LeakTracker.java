/*
 * Shows a tool window that counts the graphics objects the display reports in its device data,
 * grouped by simple class name. open builds the Refresh and Snapshot buttons and the list, then
 * calls update. update recounts and lists each count with its change against the stored baseline.
 * Snapshot replaces that baseline, while Refresh keeps it.
 */
package com.obrivik.ui.swt;

import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.DeviceData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Tool window for --check-leaks: lists the graphics objects the display tracks, counted by type,
 * and the change of each count since the last snapshot.
 */
class LeakTracker {

	private Shell fShell;
	private List fList;
	/**
	 * Baseline counts from the last snapshot; empty until open runs.
	 */
	private Map<String, Integer> fSnapshot = new TreeMap<String, Integer>();

	public void open() {
		Display display = Display.getDefault();
		fShell = new Shell(display, SWT.SHELL_TRIM | SWT.TOOL);
		fShell.setText("Leak tracker");
		fShell.setLayout(new GridLayout(2, true));

		Button refresh = new Button(fShell, SWT.PUSH);
		refresh.setText("Refresh");
		refresh.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		refresh.addListener(SWT.Selection, e -> update(false));

		Button snapshot = new Button(fShell, SWT.PUSH);
		snapshot.setText("Snapshot");
		snapshot.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		snapshot.addListener(SWT.Selection, e -> update(true));

		fList = new List(fShell, SWT.BORDER | SWT.V_SCROLL);
		GridData listData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
		listData.widthHint = 300;
		listData.heightHint = 400;
		fList.setLayoutData(listData);

		// Taking a snapshot here makes the first list show no changes.
		update(true);
		fShell.pack();
		fShell.open();
	}

	private void update(boolean takeSnapshot) {
		DeviceData data = fShell.getDisplay().getDeviceData();
		Map<String, Integer> counts = new TreeMap<String, Integer>();
		if (data.objects != null) {
			for (Object object : data.objects) {
				if (object != null) {
					// Classes that share a simple name in different packages share one count.
					counts.merge(object.getClass().getSimpleName(), 1, Integer::sum);
				}
			}
		}
		fList.removeAll();
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			int before = fSnapshot.getOrDefault(entry.getKey(), 0);
			int diff = entry.getValue() - before;
			// For example, 12 Image against a baseline of 10 shows "Image: 12 (+2)"; a type gone
			// since the snapshot is not listed.
			fList.add(entry.getKey() + ": " + entry.getValue() + (diff != 0 ? " (" + (diff > 0 ? "+" : "") + diff + ")" : ""));
		}
		if (takeSnapshot) {
			fSnapshot = counts;
		}
	}
}
