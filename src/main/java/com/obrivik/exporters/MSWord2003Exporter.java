/*
 * Word 2003 export: registers the rich-text exporter under the ".doc" extension with its own type
 * name and save and export-menu labels, and reports that name localized.
 */
package com.obrivik.exporters;

public class MSWord2003Exporter extends RichTextExporter {
	
	public static final String sFileExtension = ".doc";

	public static ExporterInfo getExporterInfo() {
		return createTextExporterInfo(MSWord2003Exporter.class, Messages.WORD_EXPORTER_TYPE_NAME, 
				sFileExtension, com.obrivik.ui.swt.Messages.MAIN_WINDOW_SAVE_DOC_DOCUMENT, 
				com.obrivik.ui.swt.Messages.MAIN_WINDOW_EXPORT_DOC_MENU_LABEL);
	}
	
	@Override
	public String getName() {
		return getI18n().format(Messages.WORD_EXPORTER_TYPE_NAME);
	}
}
