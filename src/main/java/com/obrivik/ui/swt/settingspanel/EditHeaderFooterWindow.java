/*
 * Shows a resizable dialog where a header or footer is edited on a working copy of the document
 * held in the settings' TEXT property, and writes the copy back only when OK is pressed. The
 * constructor creates the empty working document and the edit manager. createDialogArea builds a
 * short single-page editor, copies the original text in, and then attaches the undo and
 * substitution listeners so only user edits are recorded. Toolbar actions insert page-number,
 * page-count and date fields or reset the text to one tab per tab stop, and a paint listener draws
 * a marker over every tab character.
 */
package com.obrivik.ui.swt.settingspanel;

import com.obrivik.edit.EditManager;
import com.obrivik.edit.UndoProgressEvent;
import com.obrivik.i18n.I18n;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.property.TextProperty;
import com.obrivik.model.textsettings.HeaderFooterSettings;
import com.obrivik.model.textsettings.TextSettings;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.DocumentListener;
import com.obrivik.text.document.DocumentPart;
import com.obrivik.text.document.TextChangeEvent;
import com.obrivik.text.document.TextField;
import com.obrivik.text.document.impl.DefaultDocumentFactory;
import com.obrivik.text.pagemodel.PageModel;
import com.obrivik.text.pagemodel.PageSubSet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.Margins;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.ui.swt.UndoRedoActions;
import com.obrivik.ui.swt.pagedtext.NoPageFrameDecorator;
import com.obrivik.ui.swt.pagedtext.PagedText;
import com.obrivik.ui.swt.pagedtext.PagedTextPageFrameDecorator;
import com.obrivik.ui.swt.text.PagedTextEditor;
import com.obrivik.ui.swt.text.TextSelection;
import com.obrivik.ui.swt.util.WidgetFactory;
import com.obrivik.undo.UndoableEditEvent;
import com.obrivik.undo.UndoableEditListener;
import com.obrivik.util.Length;

import java.util.EnumSet;
import java.util.HashMap;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.ToolBar;

/**
 * A dialog to edit the header and footer text.
 */
public class EditHeaderFooterWindow extends Dialog {
    private final I18n fI18n;
    private final String fTitle;
    private final TextSettings fTextSettings;

    /**
     * fDocument is the working copy the editor changes. fOriginalDocument is the property's
     * document, written only by applySettings, and is null when the settings have no TEXT
     * property.
     */
    private final Document fDocument;
    private final Document fOriginalDocument;
    /**
     * Forwards every undoable edit of the working document to fEditManager; it is attached in
     * createDialogArea and detached when the text control is disposed.
     */
    private final UndoableEditListener fUndoableEditListener;

    private final EditManager fEditManager;
    private final UndoRedoActions fUndoRedoActions;

    /**
     * Both are created in createDialogArea and stay null until the dialog contents exist.
     */
    private PagedTextEditor fTextEditor;
    private PagedText fPagedText;

    public EditHeaderFooterWindow(Shell parentShell, String title,
            TextSettings textSettings,
            HeaderFooterSettings headerFooterSettings) {
        super(parentShell);

        fI18n = headerFooterSettings.getI18n();
        fTitle = title;
        fTextSettings = textSettings;
        TextProperty property = (TextProperty) headerFooterSettings
                .findProperty(PropertyIDs.TEXT);

        // fEditManager is read when an edit arrives, not when the listener is created, and the
        // listener is only attached in createDialogArea, so assigning fEditManager further down
        // the constructor is enough.
        fUndoableEditListener = new UndoableEditListener() {
            public void undoableEditHappened(UndoableEditEvent e) {
                fEditManager.addEdit(e.getEdit());
            }
        };

        if (property != null) {
            fOriginalDocument = property.getValue();
            // Only the original's default styles are taken here; its text is copied into the
            // working document in createDialogArea.
            fDocument = new DefaultDocumentFactory(fI18n).createDocument(
                    fOriginalDocument.getDefaultParagraphStyle(),
                    fOriginalDocument.getDefaultCharacterStyle());
        } else {
            // Without a TEXT property the working document uses the text settings' defaults, and
            // applySettings later does nothing, so edits are discarded.
            fOriginalDocument = null;
            fDocument = new DefaultDocumentFactory(fI18n).createDocument(
                    textSettings.getDefaultParagraphStyle(),
                    textSettings.getDefaultCharacterStyle());
        }

        fEditManager = new EditManager(fI18n);
        fUndoRedoActions = new UndoRedoActions(fI18n, fEditManager);
        // Only updateEditState does work, keeping the undo and redo actions' enabled state in step
        // with the edit manager.
        fEditManager.addEditListener(new EditManager.EditListener() {
            public void undoProgressStarted(UndoProgressEvent event) {
                // nothing to do
            }

            public void undoProgressFinished(UndoProgressEvent event) {
                // nothing to do
            }

            public void undoRedoAboutToHappen() {
                // nothing to do
            }

            public void editAdded() {
                // nothing to do
            }

            public void updateEditState() {
                fUndoRedoActions.updateUndoState();
            }
        });

        // Adds resizing to the shell style the base dialog would otherwise use.
        setShellStyle(getShellStyle() | SWT.RESIZE);
    }

    @Override
    protected void configureShell(Shell newShell) {
        super.configureShell(newShell);
        newShell.setText(fTitle);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        GridLayout layout = new GridLayout();
        layout.marginHeight = 20;
        layout.marginWidth = 30;
        container.setLayout(layout);

        ParagraphStyle defaultParagraphStyle = fTextSettings
                .getDefaultParagraphStyle();
        CharacterStyle defaultCharacterStyle = fTextSettings
                .getDefaultCharacterStyle();
        fTextEditor = new PagedTextEditor(fI18n, defaultParagraphStyle,
                defaultCharacterStyle);

        // The page model comes from the text settings, keeps their page width and is cut to 48 pt
        // high. Left and right margins are taken from page 0, the other two margins become 12 pt
        // each, and this applies to every page subset.
        PageModel pageModel = fTextSettings.createPageModel(false, false);
        pageModel.setPageSize(pageModel.getPageWidth(),
                new Length(48, Length.Unit.POINT));

        Margins margins = pageModel.getPageMargins(0);
        pageModel.setPageMargins(EnumSet.allOf(PageSubSet.class), new Margins(
                margins.getLeftMargin(), margins.getRightMargin(), new Length(
                        12, Length.Unit.POINT), new Length(12, Length.Unit.POINT)));
        fTextEditor.setPageModel(pageModel);

        ToolBar toolbar = new ToolBar(container, SWT.FLAT | SWT.RIGHT);
        ToolBarManager manager = new ToolBarManager(toolbar);
        WidgetFactory.addTextToolBarItems(fTextEditor, manager, 7);

        // the width is fixed to 700 and the height follows from the page's
        // aspect ratio
        fPagedText = new PagedText(container, SWT.BORDER | SWT.V_SCROLL) {
            @Override
            public PagedTextPageFrameDecorator createFrameDecorator() {
                // no decorations
                return new NoPageFrameDecorator();
            }
        };
        GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
        data.widthHint = 700;
        // The height keeps the page's width-to-height ratio at 700 pixels wide; for example a
        // width of 500 and a height of 48 in base units gives ceil(48 * 700 / 500) = ceil(67.2) =
        // 68.
        data.heightHint = (int) Math.ceil(pageModel.getPageHeight()
                .convertToBaseUnit().getValue() * 700
                / pageModel.getPageWidth().convertToBaseUnit().getValue());
        fPagedText.setLayoutData(data);
        fPagedText.setResizeMode(PagedText.ResizeMode.FIT_PAGE_WIDTH);
        fPagedText.setMaxScale(3);
        fTextEditor.setControl(fPagedText);

        // The original text is copied before the listeners are attached, so this copy is neither
        // undoable nor run through the substituter.
        if (fOriginalDocument != null) {
            fDocument.setText(fOriginalDocument);
        }
        // A document left empty, either with no original or an empty original, gets the
        // tab-per-stop starting text.
        if (fDocument.getTextLength() == 0) {
            initCleanDocument();
        }
        fTextEditor.setDocument(fDocument);

        // From here on every document change becomes an undoable edit and is checked for
        // substitutions.
        fDocument.addUndoableEditListener(fUndoableEditListener);
        final TextSubstituter substituter = new TextSubstituter(fPagedText
                .getDisplay());
        substituter.addSubstitution("(c)", "\u00A9"); // copyright sign
        substituter.addSubstitution("(C)", "\u00A9"); // copyright sign
        fDocument.addDocumentListener(substituter);
        fPagedText.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                fDocument.removeDocumentListener(substituter);
                fDocument.removeUndoableEditListener(fUndoableEditListener);
            }
        });

        // Replaces the current selection with a single field; with an empty selection nothing is
        // removed and the field is inserted at the caret. Failures are logged and the document may
        // keep the removal.
        class TextFieldAction extends Action {
            private final TextField.Type fType;

            TextFieldAction(String text, TextField.Type type) {
                super(text, IAction.AS_PUSH_BUTTON);
                fType = type;
            }

            @Override
            public void run() {
                try {
                    TextSelection selection = fTextEditor.getSelection();
                    fDocument.remove(selection.getStart(), selection
                            .getLength());
                    fDocument.insert(selection.getStart(), new TextField(fType));
                } catch (Exception e) {
                    Logger.getLogger(EditHeaderFooterWindow.class).error(
                            "Failed to insert text field", e);
                }
            }
        }

        manager.add(new TextFieldAction(fI18n
                .format(Messages.EditHeaderFooterWindow_InsertPageNumber),
                TextField.Type.PAGE_NUMBER));

        manager.add(new TextFieldAction(fI18n
                .format(Messages.EditHeaderFooterWindow_InsertPageCount),
                TextField.Type.TOTAL_PAGES));

        manager.add(new TextFieldAction(fI18n
                .format(Messages.EditHeaderFooterWindow_InsertDate),
                TextField.Type.DATE));

        // Reset goes through the document after the undo listener is attached, so it can be undone
        // like any other edit.
        manager.add(
                new Action(fI18n
                        .format(Messages.EditHeaderFooterWindow_Reset),
                        IAction.AS_PUSH_BUTTON) {
                    @Override
                    public void run() {
                        initCleanDocument();
                    }
                });

        manager.update(true);
        fPagedText.addPaintListener(new TabPainter());
        fPagedText.forceFocus();

        Label alignmentHelp = new Label(container, SWT.WRAP);
        alignmentHelp.setText(fI18n
                .format(Messages.EditHeaderFooterWindow_AlignmentHelp));
        alignmentHelp.setFont(WidgetFactory.getSystemSmallFont());
        alignmentHelp.setForeground(alignmentHelp.getDisplay()
                .getSystemColor(SWT.COLOR_DARK_GRAY));
        GridData labelData = new GridData(SWT.FILL, SWT.FILL, true, false);
        // The help label wraps at the same 700 pixel width as the text area.
        labelData.widthHint = data.widthHint;
        alignmentHelp.setLayoutData(labelData);

        return container;
    }

    /**
     * Builds one tab per tab stop of the first paragraph's style and replaces the whole text with
     * it in the default character style. For example, 2 tab stops give two tabs; 0 tab stops give
     * an empty string, which clears the document.
     */
    private void initCleanDocument() {
        try {
            // add one tab for every tab stop
            String contents = ""; //$NON-NLS-1$
            // Counting down from size - 1 to 0 runs exactly size times; the index itself is
            // unused.
            for (int i = fDocument.paragraphAt(0).getParagraphStyle()
                    .getTabStops().size() - 1; i >= 0; --i) {
                contents += "\t"; //$NON-NLS-1$
            }

            fDocument.replace(0, fDocument.getTextLength(), contents,
                    fDocument.getDefaultCharacterStyle());
        } catch (Exception e) {
            Logger.getLogger(EditHeaderFooterWindow.class).error(
                    "Failed to reset", e);
        }
    }

    /**
     * Puts the undo and redo toolbar in the button bar ahead of the standard buttons. The toolbar
     * takes one grid column, so numColumns grows by one, and the bar is stretched so the toolbar's
     * END alignment pushes it to the right.
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        ToolBar toolbar = new ToolBar(parent, SWT.FLAT | SWT.RIGHT);
        toolbar.setLayoutData(new GridData(GridData.END, GridData.CENTER, true, false));
        ToolBarManager manager = new ToolBarManager(toolbar);
        manager.add(fUndoRedoActions.getUndoAction());
        manager.add(fUndoRedoActions.getRedoAction());
        manager.update(true);

        if (parent.getLayout() instanceof GridLayout) {
            GridLayout layout = (GridLayout) parent.getLayout();
            layout.numColumns += 1;
            layout.makeColumnsEqualWidth = false;
        }
        if (parent.getLayoutData() instanceof GridData) {
            GridData gridData = (GridData) parent.getLayoutData();
            gridData.grabExcessHorizontalSpace = true;
            gridData.horizontalAlignment = SWT.FILL;
        }
        super.createButtonsForButtonBar(parent);
    }

    /**
     * OK and Cancel get localized labels; every button is created with defaultButton false, so
     * none of them becomes the default button.
     */
    @Override
    protected Button createButton(Composite parent, int id, String label,
            boolean defaultButton) {
        if (id == OK) {
            label = fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_OK);
        } else if (id == CANCEL) {
            label = fI18n.format(com.obrivik.ui.swt.Messages.GENERAL_CANCEL);
        }
        return super.createButton(parent, id, label, false);
    }

    /**
     * The text must be written back before super.okPressed closes the dialog.
     */
    @Override
    protected void okPressed() {
        applySettings();
        super.okPressed();
    }

    /**
     * Copies the working text into the settings' document; this is the only place the original is
     * changed.
     */
    private void applySettings() {
        if (fDocument == null || fOriginalDocument == null) {
            return;
        }
        fOriginalDocument.setText(fDocument);
    }

    /**
     * On every paint it scans the full document text for tab characters and draws a marker at each
     * one. An exception stops drawing the remaining markers without any report.
     */
    private class TabPainter implements PaintListener {
        public void paintControl(PaintEvent e) {
            try {
                String text = fDocument.getText();
                int index = text.indexOf('\t', 0);
                while (index >= 0) {
                    paintTab(index, e);
                    index = text.indexOf('\t', index + 1);
                }
            } catch (Exception ex) {
                return;
            }
        }

        private void paintTab(int position, PaintEvent e) {
            // A zero-size bound, in width or height, means there is nothing visible to draw on.
            Rectangle bounds = fPagedText.getTextBounds(position, position);
            int symbolSize = Math.min(bounds.width, bounds.height);
            if (symbolSize == 0) {
                return;
            }
            // Shrinks the area by one pixel on each side so the marker stays inside the tab's
            // space.
            bounds.x++;
            bounds.width -= 2;

            // With advanced graphics the marker is anti-aliased, semi-transparent black (alpha
            // 120); otherwise it falls back to opaque gray.
            e.gc.setAdvanced(true);
            if (e.gc.getAdvanced()) {
                e.gc.setAntialias(SWT.ON);
                e.gc.setAlpha(120);
                e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_BLACK));
            } else {
                e.gc.setForeground(e.display
                        .getSystemColor(SWT.COLOR_GRAY));
            }
            // Example: bounds 30 by 12 give symbolSize 12, outerMargin 4 and innerMargin 3. That
            // draws an 8-pixel vertical bar at the left edge, two arrowhead strokes from 4 pixels
            // before the right edge at mid ±3 to the right end, and a dashed shaft between them.
            int outerMargin = symbolSize / 3;
            int innerMargin = symbolSize / 4;
            int midY = bounds.y + bounds.height / 2;
            e.gc.drawLine(bounds.x, midY - outerMargin, bounds.x, midY
                    + outerMargin);
            e.gc.drawLine(bounds.x + bounds.width - outerMargin, midY
                    - innerMargin, bounds.x + bounds.width, midY);
            e.gc.drawLine(bounds.x + bounds.width - outerMargin, midY
                    + innerMargin, bounds.x + bounds.width, midY);
            // The dash is reset to solid so later drawing with the same graphics context is not
            // dashed.
            e.gc.setLineDash(new int[] { 2, 2 });
            e.gc.drawLine(bounds.x + 1, midY, bounds.x + bounds.width, midY);
            e.gc.setLineDash(null);
        }
    }

    /**
     * After each single-character insertion it compares the text ending at that character with the
     * registered keys and, on an exact match, replaces it later on the UI thread.
     */
    private static class TextSubstituter implements DocumentListener {
        private final HashMap<String, String> fTextSubstitutions;
        /**
         * Length of the longest key; 0 means nothing is registered and textChanged returns at
         * once.
         */
        private int fLongestText = 0;
        private final Display fDisplay;

        public TextSubstituter(Display display) {
            fTextSubstitutions = new HashMap<String, String>();
            fDisplay = display;
        }

        /**
         * Null or empty keys are ignored. A repeated key overwrites its substitution, and
         * fLongestText never shrinks.
         */
        public void addSubstitution(String text, String substitution) {
            if (text == null || text.length() == 0) {
                return;
            }
            fTextSubstitutions.put(text, substitution);
            if (text.length() > fLongestText) {
                fLongestText = text.length();
            }
        }

        public void textChanging(TextChangeEvent e) {
            // nothing to do
        }

        public void textChanged(TextChangeEvent e) {
            if (fLongestText == 0) {
                return;
            }
            // The substitution itself replaces text, so it returns here and never triggers a
            // second substitution.
            if (e.getReplacedText() != null
                    && e.getReplacedText().getTextLength() > 0) {
                // don't substitute when text was replaced
                return;
            }
            DocumentPart text = e.getText();
            if (text == null || text.getTextLength() != 1) {
                // only listen for single character insertions
                return;
            }
            // Example: typing ")" at offset 10 after "(c" gives end 11 and start 8, so the window
            // is "(c)". The window is always fLongestText long unless clipped at offset 0, so a
            // key only matches the whole window.
            final int end = e.getOffset() + text.getTextLength();
            final int start = Math.max(0, end - fLongestText);
            final Document document = e.getDocument();
            final String finalText = document.getText(start, end - start);
            final String substitution = fTextSubstitutions.get(finalText);
            if (substitution == null) {
                return;
            }
            // The change is deferred so the document is not modified inside its own change
            // notification. The text is read again because further edits may have happened before
            // this runs, and in that case nothing is replaced.
            fDisplay.asyncExec(new Runnable() {
                public void run() {
                    try {
                        String realText = document.getText(start,
                                (end - start));
                        if (!realText.equals(finalText)) {
                            return;
                        }

                        // The replacement takes the character style of the first replaced
                        // character.
                        document.replace(start, end - start, substitution,
                                document.getCharacterStyle(start));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            });
        }
    }
}
