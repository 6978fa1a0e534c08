/*
 * Extends the exporter contract with a setter for an export level.
 */
package com.obrivik.exporters;

public interface TextExporter extends Exporter {
	public void setExportLevel(ExportLevel exportLevel);
}
