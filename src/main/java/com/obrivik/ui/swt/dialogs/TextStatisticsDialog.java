/*
 * Shows counts of characters, letters, other characters, words and paragraphs, in a two-column
 * grid of labels and right-aligned values. Which constructor is used picks the mode. The first
 * takes a script document and a bit mask of levels, builds one compound document per selected
 * level and counts that level's outline elements after text-scope filtering. The second takes one
 * ready text document with its own labels and element count. createDialogArea picks the mode by
 * whether fTextDocument is set, and addStatisticsInterface adds one section per text from totals
 * that getTextStatistics sums over paragraphs.
 */
package com.obrivik.ui.swt.dialogs;

import com.obrivik.edit.ElementManager;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExportOptions;
import com.obrivik.i18n.I18n;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementList;
import com.obrivik.model.compound_text.CompoundDocumentCreator;
import com.obrivik.model.compound_text.DocumentAndPageModel;
import com.obrivik.model.textscope.TextScopeUtils;
import com.obrivik.text.document.Document;
import com.obrivik.text.document.Paragraph;
import com.obrivik.ui.swt.Messages;
import com.obrivik.ui.swt.util.WidgetFactory;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class TextStatisticsDialog extends TitledDialog {

	private final ScriptDocument fDocument;
	private final CompoundDocumentCreator fCompoundDocumentCreator;
	private final ExportOptions fExportOptions;
	/**
	 * Bit mask of levels to report: 0x01 exposé, 0x02 treatment, 0x04 script. For example, 5 shows
	 * the exposé and script sections. It is read only when fTextDocument is null.
	 */
	private final int fLevels;
	
	// S.a. den zweiten Konstruktor
	private final Document fTextDocument;
	private final String fLabel;
	private final String fElementLabel;
	/**
	 * Number shown in the first row of the single section; in the first mode that row comes from
	 * the filtered element lists instead.
	 */
	private final int fElementCount;

	
	public TextStatisticsDialog(Shell parent, ScriptDocument document, 
			CompoundDocumentCreator documentCreator, ExportOptions exportOptions, int levels)
	{
		super(parent, document.getI18n(), Messages.TEXT_STATISTICS_DIALOG_TITLE);
		fDocument = document;
		fCompoundDocumentCreator = documentCreator;
		fExportOptions = exportOptions;
		fLevels = levels;
		fTextDocument = null;
		fLabel = null;
		fElementLabel = null;
		fElementCount = 0;
	}

	
	// Ein zweiter Konstruktor, der nur ein Textdokument entgegennimmt
	public TextStatisticsDialog(Shell parentShell, I18n i18n,
			Document textDocument, CompoundDocumentCreator documentCreator,
			String label, String elementLabel, int elementNumber)
	{
		super(parentShell, i18n, Messages.TEXT_STATISTICS_DIALOG_TITLE);
		// Leaves the script-document fields empty, and with fLevels 0 no level section is added;
		// createDialogArea reads them only when fTextDocument is null.
		fDocument = null;
		fCompoundDocumentCreator = documentCreator;
		fExportOptions = new ExportOptions();
		fLevels = 0;
		fTextDocument = textDocument;
		fLabel = label;
		fElementLabel = elementLabel;
		fElementCount = elementNumber;
	}


	@Override
	protected Control createDialogArea(Composite parent) {
		Composite dialogArea = new Composite(parent, SWT.NONE);

		// Layout stays suspended while all labels are added and is resumed at the end, so the grid
		// is laid out once rather than after each child.
		dialogArea.setLayoutDeferred(true);

		// Two columns: each row is a label and its number, and section titles span both.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 20;
		layout.marginWidth = 30;
		layout.horizontalSpacing = 15;
		dialogArea.setLayout(layout);

		if (fTextDocument != null)
		{
			// Direkter Aufruf mit einem Text (s.o. bei den Konstruktoren)
			
			addStatisticsInterface(dialogArea, fLabel, 
					getTextStatistics(fTextDocument), fElementLabel, fElementCount);
		}
		else
		{
			// Bit 0x01: Exposé
			if ((fLevels & 0x01) != 0)
			{
				DocumentAndPageModel compound = fCompoundDocumentCreator.createDocument(
						fDocument, fExportOptions, ExportLevel.EXPOSE);
				
				ScriptElementList elements = 
						ElementManager.getAllSteps(fExportOptions.plot);
				// No return value is used here; the section reports the size of elements as it
				// stands after this call.
				TextScopeUtils.filterElementsByTextScope(fExportOptions.textScope, elements,
						fExportOptions.selectedElement);
				
				addStatisticsInterface(dialogArea, 
						fI18n.format(Messages.TEXTS_EXPOSE),
						getTextStatistics(compound.document),
						fI18n.format(Messages.OUTLINE_LEFT_STATUS_STEPS_LABEL), 
						elements.size());
			}
	
			// Bit 0x02: Treatment
			if ((fLevels & 0x02) != 0)
			{
				DocumentAndPageModel compound =	fCompoundDocumentCreator.createDocument(
						fDocument, fExportOptions, ExportLevel.TREATMENT);
				
				// Treatment and script both count scenes; only the row label differs between the
				// two sections.
				ScriptElementList elements = 
						ElementManager.getAllScenes(fExportOptions.plot);
				TextScopeUtils.filterElementsByTextScope(fExportOptions.textScope, elements,
						fExportOptions.selectedElement);
		
				addStatisticsInterface(dialogArea, 
						fI18n.format(Messages.TEXTS_TREATMENT),
						getTextStatistics(compound.document),
						fI18n.format(Messages.OUTLINE_LEFT_STATUS_SCENE_LABEL), 
						elements.size());
			}
	
			// Bit 0x04: Drehbuch
			if ((fLevels & 0x04) != 0)
			{
				DocumentAndPageModel compound =	fCompoundDocumentCreator.createDocument(
						fDocument, fExportOptions, ExportLevel.SCRIPT);
				
				ScriptElementList elements = 
						ElementManager.getAllScenes(fExportOptions.plot);
				TextScopeUtils.filterElementsByTextScope(fExportOptions.textScope, elements,
						fExportOptions.selectedElement);
		
				addStatisticsInterface(dialogArea, 
						fI18n.format(Messages.TEXTS_SCRIPT),
						getTextStatistics(compound.document),
						fI18n.format(Messages.TEXT_STATISTICS_DIALOG_SCRIPT_SCENES),  
						elements.size());
			}
		}
		
		dialogArea.setLayoutDeferred(false);

		return dialogArea;
	}

	
	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, 
				fI18n.format(Messages.GENERAL_OK), true);
	}

	
	private void addStatisticsInterface(Composite parent, String title,
			TextStatistics statistics, String elementName, int elementCount) 
	{
		Label titleLabel = new Label(parent, SWT.NONE);
		titleLabel.setFont(WidgetFactory.getSystemBoldFont());
		
		titleLabel.setText(title);
		
		GridData titleLayoutData = new GridData(SWT.FILL, SWT.FILL, true, false);
		titleLayoutData.horizontalSpan = 2;
		titleLayoutData.verticalIndent = 10;
		titleLabel.setLayoutData(titleLayoutData);
		
		
		// Average word length, truncated by integer division: 5 letters in 2 words give 2.
		// wordCount is 0 only when letterCount is 0, so without words the value stays 0.
		int avgWordLen = statistics.letterCount;
		if (statistics.wordCount > 0)
			avgWordLen /= statistics.wordCount;
	
		// Holds one grid row: the label text, its extra indent and the value.
		class ReportPair
		{
			String label;
			int labelInset;
			int count;
			
			ReportPair(String aLabel, int aLabelInset, int aCount) {
				label = aLabel;
				labelInset = aLabelInset;
				count = aCount;
			}
		};
		
		// The letter and other-character rows get 10 extra pixels of indent because they split the
		// character total (letters plus others equals characters).
		ReportPair[] reportPairs = new ReportPair[] {
				new ReportPair(elementName,// elementName in der Gliederung
						0,  
						elementCount),
				
				new ReportPair(fI18n.format(Messages.TEXT_STATISTICS_DIALOG_CHAR_COUNT), // Zeichen gesamt
						0, 
						statistics.charCount),
				
				new ReportPair(fI18n.format(Messages.TEXT_STATISTICS_DIALOG_LETTER_COUNT), // Davon Buchstaben
						10, 
						statistics.letterCount),
				
				new ReportPair(fI18n.format(Messages.TEXT_STATISTICS_DIALOG_MISC_COUNT), // Davon sonstige Zeichen
						10,  
						statistics.miscCount),
		
				new ReportPair(fI18n.format(Messages.TEXT_STATISTICS_DIALOG_WORD_COUNT), // Anzahl Wörter
						0,  
						statistics.wordCount),
		
				new ReportPair(fI18n.format(Messages.TEXT_STATISTICS_DIALOG_WORD_LENGTH),// Wortlänge 
						0,  
						avgWordLen),
		
				new ReportPair(fI18n.format(Messages.TEXT_STATISTICS_DIALOG_PARAGRAPH_COUNT),// Anzahl Absätze 
						0,  
						statistics.paragraphCount)
		};
		
		for (ReportPair pair : reportPairs) {
			Label l1 = new Label(parent, SWT.NONE);
			l1.setText(pair.label);
			
			GridData layoutData1 = new GridData(GridData.BEGINNING, GridData.CENTER, true, false);
			// Base indent of 10 plus the row's inset, so the two sub-rows start at 20.
			layoutData1.horizontalIndent = 10 + pair.labelInset;
			
			l1.setLayoutData(layoutData1);
	
			Label l2 = new Label(parent, SWT.NONE);
			l2.setText(Integer.toString(pair.count));

			// END alignment right-aligns each value in the second column.
			GridData layoutData2 = new GridData(GridData.END, GridData.CENTER, true, false);
			l2.setLayoutData(layoutData2);
		}
	}

	
	/**
	 * Adds every paragraph into one fresh TextStatistics; a document without paragraphs yields all
	 * zeros.
	 */
	private TextStatistics getTextStatistics(Document textDocument) {
		
		TextStatistics stat = new TextStatistics();
		
		int paragraphCount = textDocument.countParagraphs();
		for (int p=0; p<paragraphCount; p++)
		{
			Paragraph paragraph = textDocument.paragraphAt(p);
			addTextStatistics(paragraph, stat);
		}
			
		return stat;
	}


	private void addTextStatistics(Paragraph paragraph, TextStatistics stat)
	{
		String text = paragraph.getText();
		// Empty paragraphs are skipped entirely, so they add neither characters nor a paragraph.
		if (text.length() == 0) return;
		
		char[] chars = text.toCharArray();
		
		int i, paragraphLength = chars.length;
		// A trailing newline is left out of all counts. A paragraph made only of a newline then
		// has length 0 and is skipped as well, so only paragraphs with content are counted.
		if (chars[paragraphLength-1] == '\n')
			--paragraphLength; 
		if (paragraphLength == 0) return; 
	
		boolean prevWasLetterOrDigit = false;
		
		stat.charCount += paragraphLength;
		++stat.paragraphCount;
		
		// A word is a run of letters or digits and is counted when the next other character ends
		// it. Example "Hi, you!\n": 8 characters, 5 letters, 3 others, 2 words.
		for (i=0; i < paragraphLength; ++i)
		{
			if (Character.isLetterOrDigit(chars[i]))
			{
				++stat.letterCount;
				prevWasLetterOrDigit = true;
			}
			else
			{
				++stat.miscCount;
				if (prevWasLetterOrDigit)
				{
					stat.wordCount++;
					prevWasLetterOrDigit = false;
				}
			}
		}
		
		if (prevWasLetterOrDigit)
		{
			// Das Wort am Ende des Textes mitzählen
			++stat.wordCount;
		}
	}
	


	/**
	 * Counters summed across paragraphs; charCount always equals letterCount plus miscCount.
	 */
	private static class TextStatistics {
		int charCount = 0;
		int miscCount = 0;
		int letterCount = 0;
		int wordCount = 0;
		int paragraphCount = 0;
	}
	
}
