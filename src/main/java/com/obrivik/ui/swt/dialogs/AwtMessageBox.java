/*
 * Shows a modal AWT dialog with a message label and a centered OK button. Clicking OK hides and
 * disposes the dialog.
 */
package com.obrivik.ui.swt.dialogs;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Displays a message to the user and enables the user to confirm the message.
 */
public class AwtMessageBox extends Dialog implements ActionListener {

	private static final long serialVersionUID = 1L;

	public AwtMessageBox(final Frame parent, final String title,
			final String message) {
		super(parent, title, true);
		setBackground(Color.lightGray);
		setLayout(new BorderLayout());
		setResizable(false);
		
		if (parent != null) {
			final Point point = parent.getLocation();
			// The dialog is placed 30 pixels right of and below the parent's location; for a
			// parent at (100, 200) it opens at (130, 230). Without a parent, the default position
			// is used.
			setLocation(point.x + 30, point.y + 30);
		}
		
		add("Center", new Label(message)); //$NON-NLS-1$

		final Panel buttonPanel = new Panel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER));
		final Button button = new Button("OK");
		button.addActionListener(this);
		buttonPanel.add(button);
		add("South", buttonPanel);

		this.pack();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void actionPerformed(final ActionEvent event) {
		// Hiding the dialog first returns control from the modal wait; dispose then frees its
		// native resources.
		this.setVisible(false);
		this.dispose();
	}

}
