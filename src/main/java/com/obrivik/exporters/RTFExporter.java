/*
 * RTF export: registers the rich-text exporter under the ".rtf" extension with its own type name
 * and save and export-menu labels.
 */
package com.obrivik.exporters;

public class RTFExporter extends RichTextExporter {

	public static final String sFileExtension = ".rtf";

	public static ExporterInfo getExporterInfo() {
		return createTextExporterInfo(RTFExporter.class, 
				Messages.RTF_EXPORTER_TYPE_NAME, sFileExtension,
				com.obrivik.ui.swt.Messages.MAIN_WINDOW_SAVE_RTF_DOCUMENT, 
				com.obrivik.ui.swt.Messages.MAIN_WINDOW_EXPORT_RTF_MENU_LABEL);
	}
	
	@Override
	public String getName() {
		return getI18n().format(Messages.RTF_EXPORTER_TYPE_NAME);
	}
}
