/*
 * Collects EPUB export options in a sheet-style dialog: an optional cover image path and the depth
 * of a generated table of contents. The options live in fields that callers may set before or
 * after the widgets exist. The adopt methods push field values into the widgets when they exist,
 * and widget listeners write user edits back to the fields. createDialogArea ends by calling both
 * adopt methods, so values set before opening appear in the widgets. Pressing OK validates the
 * cover path, and the dialog stays open when validation fails. Callers read the getters after the
 * dialog closes.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.exporters.epub.EpubExporter;
import com.obrivik.i18n.I18n;
import com.obrivik.ui.swt.Messages;
import com.obrivik.util.FileUtils;

import java.io.File;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Text;

public class EpubExportArgumentsDialog extends TitledDialog {
    
    /**
     * Once a non-null position is stored, later calls to setInitialPosition cannot replace it.
     */
    private Point fInitialPosition;
    
    private String fCoverImagePath = null;
    private boolean fGenerateToc = false;
    /**
     * Stays at 1 or more even when no TOC is wanted, matching the spinner minimum; getTocLevels
     * reports 0 through fGenerateToc instead.
     */
    private int fTocLevels = 1;
    
    // Widgets belonging to the cover image group
    private Text fCoverImagePathText;
    // Widgets belonging to the TOC group
    private Button fGenerateTocCheckBox;
    private Label fTocLevelsLabel;
    private Spinner fTocLevelsSpinner; 
    
    
    public EpubExportArgumentsDialog(Shell parentShell, I18n i18n) {
        super(parentShell, i18n, Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_TITLE);
    }
    
    public final void setInitialPosition(Point position) {
        if (position != null && fInitialPosition == null) {
            fInitialPosition = position;
        }
    }
    
    public String getCoverImagePath() {
        return fCoverImagePath;
    }
    
    /**
     * Normalizes the path first, then shows the result in the text field if that field exists and
     * is not disposed.
     */
    public void setCoverImagePath(String coverImagePath) {
        internalSetCoverImagePath(coverImagePath);
        adoptCoverImagePath();
    }
    
    /**
     * Returns the number of TOC levels if a TOC is requested to be generated or
     * 0 if no TOC should be generated.
     */
    public int getTocLevels() {
        return fGenerateToc ? fTocLevels : 0;
    }
    
    /**
     * Sets the number of TOC levels if a TOC should be generated or 0 if no TOC
     * should be generated.
     */
    public void setTocLevels(int tocLevels) {
        // Examples: 3 gives generate=true and levels=3; 0 or -2 gives generate=false and levels
        // reset to 1.
        fGenerateToc = tocLevels > 0;
        fTocLevels = fGenerateToc ? tocLevels : 1;
        adoptTocLevels();
    }
    
    @Override
    protected int getShellStyle() {
        return super.getShellStyle() | SWT.SHEET;
    }
    
    @Override
    protected Point getInitialLocation(Point initialSize) {
        // Without a preset position, the dialog is centred on the display bounds: bounds 0,0
        // 1920x1080 and size 400x300 give (760, 390).
        if (fInitialPosition != null) {
            return fInitialPosition;
        }
        Display display = Display.getCurrent();
        Rectangle screenBounds = display.getBounds();
        int x = screenBounds.x + ((screenBounds.width - initialSize.x) / 2); 
        int y = screenBounds.y + ((screenBounds.height - initialSize.y) / 2); 
        return new Point(x, y);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        area.setLayoutData(new GridData(GridData.CENTER, SWT.FILL, true, true));
        
        // Three columns: label, field and Browse button; the message and the checkbox span all
        // three columns.
        GridLayout areaLayout = new GridLayout(3, false);
        areaLayout.marginHeight = 20;
        areaLayout.verticalSpacing = 15;
        areaLayout.marginWidth = 30;
        area.setLayout(areaLayout);
        
        // Show a hint message at the top.
        Link messageLink = new Link(area, SWT.WRAP);
        messageLink.setText(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_MESSAGE));
        GridData messageLoData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
        messageLoData.widthHint = 300;
        messageLink.setLayoutData(messageLoData);
        
        // Cover image group
        //
        Label coverImgPathLabel = new Label(area, SWT.NONE);
        coverImgPathLabel.setText(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_COVER_IMAGE));
        
        // Note: this text field may be left empty
        fCoverImagePathText = new Text(area, SWT.SINGLE | SWT.BORDER);
        GridData pathTextLoData = new GridData();
        pathTextLoData.widthHint = 300;
        fCoverImagePathText.setLayoutData(pathTextLoData);
        fCoverImagePathText.addModifyListener(new ModifyListener() {
            @Override
            public void modifyText(ModifyEvent e) {
                // setText in adoptCoverImagePath also fires this listener, which only normalizes
                // the same value again into the field.
                internalSetCoverImagePath(fCoverImagePathText.getText());
            }
        });
        
        Button browseButton = new Button(area, SWT.PUSH);
        browseButton.setText(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_BROWSE));
        browseButton.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                openCoverImageFileDialog();
            }
        });
        
        // TOC group
        //
        fGenerateTocCheckBox = new Button(area, SWT.CHECK);
        fGenerateTocCheckBox.setText(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_GENERATE_TOC));
        GridData generateData = new GridData(SWT.FILL, SWT.FILL, true, false, 3, 1);
        fGenerateTocCheckBox.setLayoutData(generateData);
        fGenerateTocCheckBox.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // Reads the checkbox into the field, then adoptTocLevels enables or disables the
                // level label and spinner to match.
                fGenerateToc = fGenerateTocCheckBox.getSelection();
                adoptTocLevels();
            }
        });
        
        Label levelsLabel = new Label(area, SWT.NONE);
        levelsLabel.setText(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_TOC_LEVELS));
        GridData levelsData = new GridData(SWT.FILL, SWT.FILL, true, false);
        levelsData.horizontalIndent = 16;
        levelsLabel.setLayoutData(levelsData);
        fTocLevelsLabel = levelsLabel;
        
        fTocLevelsSpinner = new Spinner(area, SWT.BORDER);
        GridData levelsSpinnerData = new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1);
        fTocLevelsSpinner.setLayoutData(levelsSpinnerData);
        fTocLevelsSpinner.setMinimum(1);
        // Levels are limited to the range 1 to 9 in the spinner.
        fTocLevelsSpinner.setMaximum(9);
        fTocLevelsSpinner.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                fTocLevels = fTocLevelsSpinner.getSelection();
            }
        });
        
        // Pushes values set through the public setters before the widgets existed.
        adoptCoverImagePath();
        adoptTocLevels();

        return area;
    }
    
    @Override
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        Button button = super.createButton(parent, id, label, defaultButton);
        // Relabels the standard OK and Cancel buttons; other button ids keep their labels.
        if (id == IDialogConstants.OK_ID) {
            button.setText(fI18n.format(Messages.MAIN_WINDOW_EXPORT));
        }
        else if (id == IDialogConstants.CANCEL_ID) {
            button.setText(fI18n.format(Messages.GENERAL_CANCEL));
        }
        return button;
    }
    
    @Override
    protected void buttonPressed(int buttonId) {
        // Only OK is validated; Cancel and other buttons close without any check.
        if (buttonId == IDialogConstants.OK_ID) {
            // Check if a cover image path has been provided and verify it then.
            boolean ok = verifyValidCoverImagePath();
            if (!ok) {
                // Put the focus in the cover path text field.
                if (!fCoverImagePathText.isDisposed()) {
                    fCoverImagePathText.forceFocus();
                }
                // Returning before super.buttonPressed keeps the dialog open so the user can
                // correct the path.
                return;
            }
        }
        super.buttonPressed(buttonId);
    }
    
    private void openCoverImageFileDialog() {
        FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.SHEET);
        // Preselects the current path in the file dialog; a null result from open() means the user
        // cancelled, and the path stays unchanged.
        if (fCoverImagePath != null) {
            dialog.setFileName(fCoverImagePath);
        }
        String path = dialog.open();
        if (path != null) {
            setCoverImagePath(path);
        }
    }
    
    /**
     * An empty path is accepted. Otherwise the path must name an existing regular file, and the
     * content type guessed for it (name first) must be one the exporter supports. Each failure
     * shows its own message box and returns false.
     */
    private boolean verifyValidCoverImagePath() {
        if (fCoverImagePath == null) {
            return true;
        }
        
        File coverImageFile = new File(fCoverImagePath);
        
        boolean valid = coverImageFile.isFile();
        if (!valid) {
            MessageBox errorDlg = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
            errorDlg.setText(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_INVALID_COVER_IMAGE_PATH_TITLE));
            errorDlg.setMessage(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_INVALID_COVER_IMAGE_PATH_MESSAGE));
            errorDlg.open();
            return false;
        }
        
        // Now if the cover image is a file then verify that it has an allowed 
        // image type.
        String contentType = FileUtils.guessContentType(fCoverImagePath, 
                FileUtils.GuessContentTypeStrategy.PREFER_NAME);
        valid = contentType != null && EpubExporter.getSupportedImageTypes().contains(contentType); 
        if (!valid) {
            MessageBox errorDlg = new MessageBox(getShell(), SWT.ICON_INFORMATION | SWT.OK);
            errorDlg.setText(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_INVALID_COVER_IMAGE_TYPE_TITLE));
            errorDlg.setMessage(fI18n.format(Messages.EPUB_EXPORT_ARGUMENTS_DIALOG_INVALID_COVER_IMAGE_TYPE_MESSAGE));
            errorDlg.open();
            return false;
        }
        
        return true;
    }
    
    /**
     * Examples: "  a.png " becomes "a.png", while "   " or "" becomes null, which means no cover
     * image.
     */
    private void internalSetCoverImagePath(String coverImagePath) {
        // Trim white space.
        if (coverImagePath != null) {
            coverImagePath = coverImagePath.trim();
            if (coverImagePath.length() == 0) {
                coverImagePath = null;
            }
        }
        fCoverImagePath = coverImagePath;
    }
    
    private void adoptCoverImagePath() {
        // Setters may run before createDialogArea or after the dialog is disposed, so the field is
        // only touched when it exists.
        if (fCoverImagePathText != null && !fCoverImagePathText.isDisposed()) {
            String label = fCoverImagePath != null ? fCoverImagePath : "";
            fCoverImagePathText.setText(label);
        }
    }
    
    private void adoptTocLevels() {
        // Only the checkbox is checked, because createDialogArea creates the label and spinner
        // right after it in the same pass.
        if (fGenerateTocCheckBox != null && !fGenerateTocCheckBox.isDisposed()) {
            fGenerateTocCheckBox.setSelection(fGenerateToc); 
            fTocLevelsLabel.setEnabled(fGenerateToc);
            fTocLevelsSpinner.setEnabled(fGenerateToc);
            fTocLevelsSpinner.setSelection(fTocLevels);
        }
    }

}
