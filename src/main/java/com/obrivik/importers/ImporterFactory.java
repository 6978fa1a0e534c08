package com.obrivik.importers;

import com.obrivik.i18n.I18n;
import com.obrivik.importers.utils.InputStreamProvider;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Creates importers.
 * 
 * 
 */
public class ImporterFactory {

	final InputStreamProvider fStreamProvider;

	final I18n fI18n;

	/**
	 * Fallback chain in trial order. Each entry is removed when handed out, so one factory yields
	 * each importer type at most once.
	 */
	List<Class<? extends Importer>> fImporters;

	/**
	 * Creates a new importer factory
	 * 
	 * @param streamProvider
	 *            The input stream for the importers
	 * @param i18n
	 *            The internationalization provider
	 */
	public ImporterFactory(InputStreamProvider streamProvider, I18n i18n) {
		fStreamProvider = streamProvider;
		fI18n = i18n;
		fImporters = new ArrayList<Class<? extends Importer>>();
		fImporters.add(NativeImporter.class);
		fImporters.add(FinalDraftImporter.class);
		fImporters.add(OOXMLImporter.class);
		fImporters.add(MSWord2003Importer.class);
		fImporters.add(RichTextImporter.class);
		fImporters.add(PDFImporter.class);
		fImporters.add(PlainTextImporter.class);
	}

	/**
	 * Removes the importer type at the given index from the chain and instantiates it.
	 * 
	 * @param index
	 *            - index of the importer to return
	 * @return The importer, or <code>null</code> if it could not be constructed
	 */
	private Importer removeImporter(int index) {
		Importer importer = null;
		// The type leaves the chain even when construction fails, so a null result does not mean
		// the chain is empty.
		Class<? extends Importer> type = fImporters.remove(index);
		try {
			// Every importer must offer a public (InputStreamProvider, I18n) constructor for this
			// lookup.
			importer = type.getConstructor(new Class[] { InputStreamProvider.class, I18n.class }).newInstance(new Object[] { fStreamProvider, fI18n });
		} catch (Exception e) {
			Logger.getLogger(ImporterFactory.class).error("Failed to construct Importer", e); //$NON-NLS-1$
		}
		return importer;
	}

	/**
	 * This method returns an importer with a certain type.
	 * 
	 * @param type
	 *            - type of the importer to return
	 * @return The next importer
	 */
	private Importer removeImporter(Class<?> type) {
		// Returns null when the type was already handed out, e.g. on a second request for the same
		// extension.
		for (int i = fImporters.size() - 1; i >= 0; i--) {
			if (fImporters.get(i).equals(type)) {
				return removeImporter(i);
			}
		}
		return null;
	}

	/**
	 * Gets the preferred importer for the file type. Unknown file types get the native importer.
	 * 
	 * @param fileType
	 *            The file type for which to get the importer
	 * @return The preferred importer
	 */
	public final Importer getPreferredImporterFor(String fileType) {
		// fileType includes the leading dot and is compared case-insensitively. The preferred
		// importer is removed from the chain, so getNextImporter will not retry it.
		if (fileType.equalsIgnoreCase(FinalDraftImporter.sFileExtension)) {
			return removeImporter(FinalDraftImporter.class);
		}
		if (fileType.equalsIgnoreCase(".docx")) {
			return removeImporter(OOXMLImporter.class);
		}
		if (fileType.equalsIgnoreCase(".doc")) {
			return removeImporter(MSWord2003Importer.class);
		}
		if (fileType.equalsIgnoreCase(".rtf")) {
			return removeImporter(RichTextImporter.class);
		}
		if (fileType.equalsIgnoreCase(".pdf")) {
			return removeImporter(PDFImporter.class);
		}
		if (fileType.equalsIgnoreCase(".txt")) {
			return removeImporter(PlainTextImporter.class);
		}
		return removeImporter(NativeImporter.class);
	}

	/**
	 * Gets a next importer if the former could not import. If no subsequent importer is available, null is returned.
	 * 
	 * @return The next importer
	 */
	public final Importer getNextImporter() {
		// Importers are tried in list order, starting with NativeImporter unless it was already
		// taken.
		if (fImporters.size() > 0) {
			return removeImporter(0);
		}
		return null;
	}

}
