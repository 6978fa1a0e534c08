package com.obrivik.importers;

import com.obrivik.i18n.I18n;
import com.obrivik.importers.smartimport.ImportedTextPart;
import com.obrivik.importers.smartimport.ScriptTextPartDetection;
import com.obrivik.importers.smartimport.SmartImporter;
import com.obrivik.importers.utils.InputStreamProvider;
import com.obrivik.model.ScriptDocument;
import com.obrivik.util.StringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.log4j.Logger;
import org.mozilla.universalchardet.UniversalDetector;

/**
 * Import a plain .txt file. The only indication of formatting is a double linebreak which can be
 * seen as new text part (element).
 */
public class PlainTextImporter extends SmartImporter {
	
	/**
	 * File extension (with period)
	 */
	public static final String sFileExtension = ".txt";
	
	/**
	 * Debug output records the detected encoding; failures only warn.
	 */
	private static Logger sLogger = Logger.getLogger(PlainTextImporter.class);
	
	private String fEncoding;
	
	/**
	 * This stream is used only to detect the encoding and is always closed. A read failure is
	 * logged and does not stop construction.
	 */
	public PlainTextImporter(final InputStreamProvider streamProvider, final I18n i18n) {
		super(streamProvider, i18n);
		
		InputStream stream = null;
		try {
			stream = streamProvider.getStream();
			fEncoding = detectEncoding(stream);
			sLogger.debug("Detecting encoding: " + fEncoding);
		} catch (final IOException e) {
			sLogger.warn("Error detecting encoding", e);
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (final IOException e) {
					sLogger.warn("Error detecting encoding (closing stream)", e);
				}
			}
		}
		// After construction fEncoding is never null.
		if (fEncoding == null) {
			fEncoding = "";
		}
	}
	
	/**
	 * Reads 4096-byte chunks until the detector is done or the stream ends. Returns windows-1252
	 * when no charset is found (the detector names none for pure ASCII), null when reading fails.
	 */
	private String detectEncoding(final InputStream stream) {
		String encoding = null;
		byte[] buf = new byte[4096];
		final UniversalDetector detector = new UniversalDetector(null);
		try {
			while (!detector.isDone()) {
				final int readAmount = stream.read(buf);
				if (readAmount > 0) {
					detector.handleData(buf, 0, readAmount);
				} else {
					break;
				}
			}
			detector.dataEnd();
			encoding = detector.getDetectedCharset();
			if (encoding == null) {
				encoding = "windows-1252";
			}
		} catch (final IOException e) {
			sLogger.warn("Failed to detect text encoding", e);
		} finally {
			detector.reset();
		}
		
		return encoding;
	}
	
	/**
	 * Splits off a leading dialog-name line, then a leading parenthetical line, as separate parts
	 * imported before the returned part. If BOB is a dialog name, "BOB\n(softly)\nHi" yields
	 * "BOB", "(softly)", "Hi". A paragraph without linebreaks is never split.
	 */
	private ImportedTextPart buildTextPart(final String text) {
		String processedText = StringUtils.removeLeadingLinebreaks(text);
		if (StringUtils.hasLinebreaks(processedText)) {
			final String firstLine = StringUtils.getFirstLine(processedText);
			if (firstLineIsDialogName(firstLine)) {
				// Line starts with a dialog name; import it as a separate text part
				processedText = StringUtils
						.removeLeadingLinebreaks(processedText.substring(firstLine.length()));
				// The recursive call gets a single trimmed line, so it cannot split again.
				importTextPart(buildTextPart(firstLine.trim()));
			}
		}
		if (StringUtils.hasLinebreaks(processedText)) {
			final String firstLine = StringUtils.getFirstLine(processedText);
			if (lineIsParenthetical(firstLine)) {
				// Line starts with a parenthetical; import it as a separate text part
				processedText = StringUtils
						.removeLeadingLinebreaks(processedText.substring(firstLine.length()));
				importTextPart(buildTextPart(firstLine.trim()));
			}
		}
		
		final ImportedTextPart tp = new ImportedTextPart(fDocumentFactory);
		tp.append(processedText);
		
		return tp;
	}
	
	@Override
	protected ScriptDocument importDocument(final InputStream stream) throws IOException {
		initalizeDocument();
		
		InputStreamReader reader;
		try {
			reader = new InputStreamReader(stream, fEncoding);
		} catch (final UnsupportedEncodingException e) {
			throw new IOException(fI18n.format(Messages.PLAIN_TEXT_IMPORTER_UNSUPPORTED_ENCODING));
		}
		final BufferedReader br = new BufferedReader(reader);
		
		final StringBuilder builder = new StringBuilder();
		for (String line = br.readLine(); line != null; line = br.readLine()) {
			// readLine drops the line terminator, so CRLF and CR files end up with the same "\n"
			// breaks.
			builder.append(line + "\n");
		}
		
		final String text = builder.toString();
		
		// A paragraph is a bunch of lines with a double linebreak after them
		final String[] paragraphs = text.split("\n\n");
		for (final String paragraph : paragraphs) {
			importTextPart(buildTextPart(paragraph));
			importTextPart(buildTextPart("\n"));
		}
		
		return finalizeDocument();
	}
	
	private static boolean lineIsParenthetical(final String line) {
		return line.startsWith("(") && line.endsWith(")");
	}
	
	private static boolean firstLineIsDialogName(final String line) {
		return (ScriptTextPartDetection.isDialogName(line));
	}
	
}
