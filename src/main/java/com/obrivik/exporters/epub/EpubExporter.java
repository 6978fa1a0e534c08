package com.obrivik.exporters.epub;

import com.obrivik.exporters.AbstractExporter;
import com.obrivik.exporters.AbstractTextExporter;
import com.obrivik.exporters.ExportLevel;
import com.obrivik.exporters.ExporterInfo;
import com.obrivik.exporters.LengthToPointConverter;
import com.obrivik.exporters.Messages;
import com.obrivik.exporters.OutputStreamProvider;
import com.obrivik.exporters.TextExporter;
import com.obrivik.i18n.I18n;
import com.obrivik.model.Contributor;
import com.obrivik.model.DocumentLanguage;
import com.obrivik.model.DocumentTitle;
import com.obrivik.model.ObriVikDocument;
import com.obrivik.model.MessagesDocumentLanguage;
import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElement;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.model.property.OptionProperty;
import com.obrivik.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Exports this document as a "ePub electronic book" file.
 *
 */
public class EpubExporter extends AbstractExporter implements TextExporter {

    /**
     * The logger instance.
     */
    private static final Logger sLogger = Logger.getLogger(EpubExporter.class);

    /** Standard file extension of the exported files. */
    public static final String sFileExtension = ".epub";

    /** Determines which document elements will be exported. */
    private ExportLevel fExportLevel = ExportLevel.SCRIPT;

    /** The path to the cover image. May be <code>null</code>. */
    private String fCoverImagePath = null;

    /** Number of TOC levels. */
    private int fTocLevels = 0;
    /** The length to point converter. */
    private LengthToPointConverter fLengthToPointConverter;
    /** This stream is at least open till the document is written. May be <code>null</code>. */
    private InputStream fCoverImageInputStream = null;

    /**
     * Creates an instance.
     */
    public EpubExporter() {
        this(new LengthToPointConverter());
    }

    /**
     * Creates an instance.
     * @param lengthToPointConverter non-null converter instance
     */
    public EpubExporter(LengthToPointConverter lengthToPointConverter) {
        super();
        fLengthToPointConverter = lengthToPointConverter;
    }

    /**
     * Creates an exporter info for this exporter.
     *
     * @return non-<code>null</code>.
     */
    public static ExporterInfo getExporterInfo() {
        return AbstractTextExporter.createTextExporterInfo(EpubExporter.class,
                Messages.EPUB_EXPORTER_TYPE_NAME,
                sFileExtension,
                com.obrivik.ui.swt.Messages.MAIN_WINDOW_SAVE_EPUB_DOCUMENT,
                com.obrivik.ui.swt.Messages.MAIN_WINDOW_EXPORT_EPUB_MENU_LABEL);
    }

    @Override
    public void setExportLevel(ExportLevel exportLevel) {
        fExportLevel = exportLevel;
    }

    @Override
    public String getName() {
        I18n i18n = getI18n();
        return i18n.format(Messages.EPUB_EXPORTER_TYPE_NAME);
    }

    /**
     * Sets the path to the cover image.
     * @param coverImagePath non-<code>null</code>
     */
    public void setCoverImagePath(String coverImagePath) {
        fCoverImagePath = coverImagePath;
    }

    /**
     * Sets the number of TOC levels.
     * @param tocLevels non-negative
     */
    public void setTocLevels(int tocLevels) {
        fTocLevels = tocLevels;
    }

    /**
     * Returns the supported image types.
     *
     * @return the set of supported mime types.
     */
    public static Set<String> getSupportedImageTypes() {
        // A new set is built on each call, so a caller may modify it without affecting other
        // callers.
        Set<String> mimeTypes = new HashSet<String>();
        mimeTypes.add("image/gif");
        mimeTypes.add("image/jpeg");
        mimeTypes.add("image/png");
        mimeTypes.add("image/svg+xml");
        return mimeTypes;
    }

    @Override
    protected String exportElement(ObriVikDocument document,
            OutputStreamProvider outputStreamProvider) throws IOException {
        if (!(document instanceof ScriptDocument)) {
            // Unsupported documents are reported through the returned message rather than an
            // exception; a completed export returns null.
            return "Only ScriptDocuments are supported by the EPUB export.";
        }
        ScriptDocument doc = (ScriptDocument)document;
        OutputStream outputStream = null;
        EpubWriter epubWriter = null;
        try {
            outputStream = outputStreamProvider.getStream();
            epubWriter = createEpubWriter();
            I18n i18n = doc.getDocumentLanguageI18n();
            epubWriter.init(outputStream, i18n);
            // Once init has succeeded the local is cleared, so the finally block closes the stream
            // itself only when getting the writer or init failed; after that the stream is left to
            // the writer.
            outputStream = null;
            internalExportDocument(doc, epubWriter);
        } catch (EpubException e) {
            // EpubException is wrapped so that callers see only the declared IOException.
            throw new IOException(e);
        } finally {
            IOUtils.closeQuietly(epubWriter);
            IOUtils.closeQuietly(outputStream);
            // The cover image stream stays open until the writer has written the document, so it
            // is closed only here, after the writer. When no cover is set it is null, which
            // closeQuietly ignores.
            IOUtils.closeQuietly(fCoverImageInputStream);
        }
        return null;
    }

    /**
     * Creates the epub writer instance.
     * @return non-<code>null</code>
     * @throws IOException
     */
    protected EpubWriter createEpubWriter() throws IOException {
        // Subclasses can override this to supply a different writer.
        return new DefaultEpubWriter();
    }

    /**
     * Creates the epub document builder instance.
     *
     * @param epubWriter the epub writer
     * @param lengthToPointConverter the length to point converter
     * @param i18n the i18n instance
     *
     * @return non-<code>null</code>
     */
    protected EpubDocumentBuilder createEpubDocumentBuilder(EpubWriter epubWriter,
            LengthToPointConverter lengthToPointConverter, I18n i18n) {
        return new EpubDocumentBuilder(epubWriter, fLengthToPointConverter, i18n);
    }

    /**
     * Exports this document.
     *
     * @param document document instance
     * @param epubWriter the writer instance
     * @throws IOException write failure
     * @throws EpubException write failure
     */
    private void internalExportDocument(ScriptDocument document, EpubWriter epubWriter)
        throws IOException, EpubException {
        // All metadata goes to the writer before any content is built. finish is called last,
        // after the builder has flushed.
        prepareCoverImage(document, epubWriter);
        prepareTitles(document, epubWriter);
        prepareCreators(document, epubWriter);
        prepareLanguage(document, epubWriter);
        epubWriter.setTocLevels(fTocLevels);
        I18n i18n = document.getDocumentLanguageI18n();
        EpubDocumentBuilder epubDocumentBuilder = createEpubDocumentBuilder(epubWriter, fLengthToPointConverter, i18n);
        getCompoundDocumentCreator().buildDocument(document, getExportOptions(), fExportLevel, false,
                epubDocumentBuilder);
        // Flushing before finish makes sure content still held by the builder reaches the writer
        // before it is completed.
        epubDocumentBuilder.flush();
        epubWriter.finish();
    }

    /**
     * Adds the cover image.
     * @param document not-<code>null</code>
     * @param epubWriter not-<code>null</code>
     * @throws EpubException cover image issue
     * @throws IOException cover image file issue
     */
    private void prepareCoverImage(ScriptDocument document, EpubWriter epubWriter) throws EpubException, IOException {
        if (fCoverImagePath == null) {
            return;
        }
        File file = new File(fCoverImagePath);
        // isFile rejects both missing paths and directories.
        if (!file.isFile()) {
            throw new EpubException("Cover image file path '" + fCoverImagePath + "' doesn't refer to file.");
        }
        // The type is guessed with preference for the file name. A file whose type cannot be
        // guessed is rejected before it is opened.
        String contentType = FileUtils.guessContentType(fCoverImagePath,
                FileUtils.GuessContentTypeStrategy.PREFER_NAME);
        if (contentType == null) {
            throw new EpubException("Cover image file '" + fCoverImagePath + "' has unsupported type.");
        }
        // The stream is kept in a field rather than closed here, because the writer reads it
        // later; exportElement closes it.
        fCoverImageInputStream = new FileInputStream(file);
        epubWriter.setCoverImage(new InputStreamContent(fCoverImageInputStream, contentType));
    }

    /**
     * Adds the titles.
     *
     * @param document not-<code>null</code>
     * @param epubWriter not-<code>null</code>
     */
    private void prepareTitles(ScriptDocument document, EpubWriter epubWriter) {
        // Only the first non-blank main title stays main, and later ones are demoted to subtitles.
        // If none is found, an "untitled" main title in the document language is added, so the
        // book always has exactly one main title.
        boolean mainTitleFound = false;
        for (ScriptElement element: document.getDocumentTitles()) {
            DocumentTitle docTitle = (DocumentTitle)element;
            String title = docTitle.getName().trim();
            // Titles that are blank after trimming are skipped and never count as the main title.
            if (title.length() == 0) {
                continue;
            }
            int titleType = docTitle.getValue(ScriptElementFactory.kDocumentTitleTypePropertyInfo);
            TitleType type;
            switch (titleType) {
            case DocumentTitle.kTypeMain://main
                type = TitleType.MAIN;
                if (mainTitleFound) {
                    sLogger.warn("Document has multiple main titles!");
                    type = TitleType.SUBTITLE;
                } else {
                    mainTitleFound = true;
                }
                break;
            case DocumentTitle.kTypeSub://subtitle
                type = TitleType.SUBTITLE;
                break;
            case DocumentTitle.kTypeEdition://edition
                type = TitleType.EDITION;
                break;
            case DocumentTitle.kTypeCollection://collection
                type = TitleType.COLLECTION;
                break;
            case DocumentTitle.kTypeShort://short
                type = TitleType.SHORT;
                break;
            case DocumentTitle.kTypeExpanded://expanded
                type = TitleType.EXPANDED;
                break;
            // Unknown type codes are logged and the title is dropped.
            default:
                sLogger.warn("Unsupported document title type: " + titleType);
                continue;
            }
            epubWriter.addTitle(title, type);
        }

        I18n i18n = document.getDocumentLanguageI18n();
        if (!mainTitleFound) {
            epubWriter.addTitle(i18n.format(MessagesDocumentLanguage.DOCUMENT_TITLE_UNTITLED), TitleType.MAIN);
        }
    }

    /**
     * Adds the creators.
     *
     * @param document not-<code>null</code>
     * @param epubWriter not-<code>null</code>
     */
    private void prepareCreators(ScriptDocument document, EpubWriter epubWriter) {
        for (ScriptElement element: document.getContributors()) {
            Contributor contributor = (Contributor)element;
            String contriburorName = contributor.getName().trim();
            Boolean primary = contributor.getValue(ScriptElementFactory.kContributorPrimaryPropertyInfo);
            // Only primary contributors with a non-blank name become creators; all others are
            // skipped without a log entry.
            if (!primary || contriburorName.length() == 0) {
                continue;
            }
            int contributorRole = contributor.getValue(ScriptElementFactory.kContributorRolePropertyInfo);
            CreatorRole role;
            switch (contributorRole) {
            case Contributor.kRoleAuthor://Author
                role = CreatorRole.AUTHOR;
                break;
            case Contributor.kRoleEditor://Editor
                role = CreatorRole.EDITOR;
                break;
            case Contributor.kRoleIllustrator://Illustrator
                role = CreatorRole.ILLUSTRATOR;
                break;
            // Unknown role codes are logged and the contributor is dropped.
            default:
                sLogger.warn("Unsupported contributor role: " + contributorRole);
                continue;
            }
            epubWriter.addCreator(contriburorName, role);
        }
    }

    /**
     * Adds the language plus country code.
     *
     * @param document not-<code>null</code>
     * @param epubWriter not-<code>null</code>
     */
    private void prepareLanguage(ScriptDocument document, EpubWriter epubWriter) {
        // 188 is the id of the document language property
        OptionProperty prop = (OptionProperty)document.findProperty(PropertyIDs.DOCUMENT_LANGUAGE);
        // Without a language property no language entry is written.
        if (prop != null) {
            epubWriter.addLanguage(DocumentLanguage.getLanguageFor(prop.getValue()).getLanguageCountryCodeIso());
        }
    }

}
