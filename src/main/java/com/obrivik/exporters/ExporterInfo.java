/*
 * Describes one exporter for the export menu. The exporter class, name, file extension and
 * file-filter name are fixed at construction, while the menu label and the set of supported export
 * levels can change afterwards. The level set grows only through addSupportedLevel, and
 * supportsLevel and supportsMultipleLevels query it.
 */
package com.obrivik.exporters;

import java.util.EnumSet;

/**
 * Data for export menu.
 */
public class ExporterInfo implements Cloneable {

	private final Class<? extends Exporter> fExporterClass;
	private final String fName;
	private final String fFileExtension;
	private final String fFileFilterName;
	private String fMenuLabel;
	private EnumSet<ExportLevel> fSupportedLevels;
	
	public ExporterInfo(Class<? extends Exporter> exporterClass, String name, String fileExtension, String fileFilterName) {
		fExporterClass = exporterClass;
		fName = name;
		fFileExtension = fileExtension;
		fFileFilterName = fileFilterName;
		// Starts empty, so supportsLevel is false for every level until one is added.
		fSupportedLevels = EnumSet.noneOf(ExportLevel.class);
	}
	
	public Class<? extends Exporter> getExporterClass() {
		return fExporterClass;
	}
	
	public String getName() {
		return fName;
	}

	public String getFileExtension() {
		return fFileExtension;
	}

	public String getFileFilterName() {
		return fFileFilterName;
	}

	public String getMenuLabel() {
		return fMenuLabel;
	}

	public void setMenuLabel(String menuLabel) {
		this.fMenuLabel = menuLabel;
	}
	
	/**
	 * Returns the live set, so changing it changes this object.
	 */
	public EnumSet<ExportLevel> getSupportedLevels() {
		return fSupportedLevels;
	}
	
	public boolean supportsLevel(ExportLevel level) {
		return fSupportedLevels.contains(level);
	}
	
	/**
	 * Two added levels give true; one or none give false.
	 */
	public boolean supportsMultipleLevels() {
		return fSupportedLevels.size() > 1;
	}
	
	public void addSupportedLevel(ExportLevel level) {
		fSupportedLevels.add(level);
	}
	
	@Override
	public ExporterInfo clone() {
		try {
			ExporterInfo clone = (ExporterInfo)super.clone();
			// super.clone shares the set reference, so the clone gets its own copy and adding
			// levels to it leaves the original untouched.
			clone.fSupportedLevels = fSupportedLevels.clone();
			return clone;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
	
}
