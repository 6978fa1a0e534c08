/*
 * Shows a message dialog with an extra checkbox under the message that lets the user opt out of
 * seeing the same question again. The checkbox's state is mirrored into fAskAgain, which starts
 * true and becomes false while the box is checked. Callers open the dialog as usual and then read
 * getAskAgain to decide whether to show it next time.
 */
package com.obrivik.ui.swt.util;

import com.obrivik.i18n.I18n;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AskIfAgainMessageDialog extends MessageDialog {
   /**
    * Starts true, so a dialog closed without touching the checkbox reports that it should ask
    * again.
    */
   private boolean fAskAgain = true;
   private final I18n fI18n;

   public AskIfAgainMessageDialog(final Shell parentShell, final I18n i18n, final String dialogTitle,
         final Image dialogTitleImage, final String dialogMessage, final int dialogImageType,
         final String[] dialogButtonLabels, final int defaultIndex) {
      super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
            defaultIndex);
      fI18n = i18n;
   }

   @Override
   protected Control createCustomArea(final Composite parent) {
      final Composite area = new Composite(parent, SWT.NONE);
      final Image image = getImage();
	  // When the dialog shows an icon, an empty first column as wide as the icon indents the
	  // checkbox so it lines up with the message text rather than sitting under the icon.
	  if (image != null) {
         area.setLayout(new GridLayout(2, false));

         final GridData data = new GridData(SWT.FILL, SWT.FILL, false, false);
         data.widthHint = image.getBounds().width;
         new Label(area, SWT.NONE).setLayoutData(data);
      } else {
         area.setLayout(new FillLayout());
      }

      final Button askAgain = new Button(area, SWT.CHECK);
      askAgain.setText(fI18n.format(Messages.ASK_IF_AGAIN_DIALOG_LABEL));
      askAgain.addSelectionListener(new SelectionAdapter() {
         @Override
         public void widgetSelected(final SelectionEvent e) {
            // Checking the box means opting out, so the flag is the inverse of the selection and
            // is updated on every toggle.
            fAskAgain = !askAgain.getSelection();
         }
      });
      return area;
   }

   public final boolean getAskAgain() {
      return fAskAgain;
   }
}
