/*
 * Mirrors the change display settings into document properties in both directions. init reads each
 * stored property and passes it to the inherited setters, while settingsChanged writes every
 * current value back without undo and marks the document unsaved. The fInInit flag keeps those two
 * paths from feeding into each other during loading. Highlight types and disabled authors are
 * stored as single strings joined and split by StringUtils.
 */
package com.obrivik.model.changes;

import com.obrivik.model.PropertyIDs;
import com.obrivik.model.ScriptDocument;
import com.obrivik.model.ScriptElementFactory;
import com.obrivik.util.StringUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * ScriptDocument-based settings object for Change Display settings.
 */
public class ScriptDocumentChangeDisplaySettings extends ChangeDisplaySettings
{
	/** Associated document. */
	private final ScriptDocument fDocument;

	/** Flag set during init to prevent writing the settings back to the document while they are being read. */
	private boolean fInInit;

	/**
	 * Constructor.
	 *
	 * @param document the ScriptDocument represented by these settings
	 */
	public ScriptDocumentChangeDisplaySettings(ScriptDocument document)
	{
		fDocument = document;
	}

	/**
	 * Initializes this settings object from the script document.
	 */
	public void init()
	{
		try
		{
			// Set inside the try so the finally block clears it even if reading a property throws.
			fInInit = true;

			String disp = fDocument.getValue(ScriptElementFactory.kChangeShowRevisionsMode);
			// A null or empty value leaves the show-revisions mode unchanged.
			if(disp != null && disp.length() > 0)
			{
				try
				{
					// valueOf throws for a name with no matching constant. The catch logs this and
					// keeps the previous mode.
					ShowRevisionsMode mode = ShowRevisionsMode.valueOf(disp);
					setShowRevisionsMode(mode);
				}
				catch(Exception e)
				{
					Logger.getLogger(ScriptDocumentChangeDisplaySettings.class).warn("Failed to construct ShowRevisionsMode for '" + disp + "'");
				}
			}

			EnumSet<ChangeHighlightType> highlights = highlightsFromString(fDocument.getValue(ScriptElementFactory.kChangeHighlightTypes));
			// An empty set, whether nothing was stored or no stored name was valid, leaves the
			// current highlights in place rather than clearing them.
			if(!highlights.isEmpty())
				setHighlights(highlights);

			String colorMode = fDocument.getValue(ScriptElementFactory.kChangeHighlightColorMode);
			if(colorMode != null && colorMode.length() > 0)
			{
				try
				{
					InlineColorMode mode = InlineColorMode.valueOf(colorMode);
					setInlineColorMode(mode);
				}
				catch(Exception e)
				{
					Logger.getLogger(ScriptDocumentChangeDisplaySettings.class).warn("Failed to construct InlineColorMode for '" + colorMode + "'");
				}
			}

			// The underline, disabled-author and timestamp values are applied as read, with no
			// emptiness check.
			setUnderlineText(fDocument.getValue(ScriptElementFactory.kChangeHighlightUnderline));

			setDisabledAuthors(authorsFromString(fDocument.getValue(ScriptElementFactory.kChangeHighlightDisabledAuthors)));
			setRecordTimestamps(fDocument.getValue(ScriptElementFactory.kChangeRecordTimestamps));
		}
		finally
		{
			fInInit = false;
		}
	}

	@Override
	protected void settingsChanged()
	{
		if(fInInit)
			return;

		// All six properties are rewritten on every change, not only the one that changed.
		fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_SHOW_REVISIONS_MODE, getShowRevisionsMode().name());
		fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_HIGHLIGHT_TYPES, highlightsToString(getEnabledHighlights()));
		fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_HIGHLIGHT_COLOR_MODE, getInlineColorMode().name());
		fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_HIGHLIGHT_UNDERLINE, getUnderlineText());
		fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_HIGHLIGHT_DISABLED_AUTHORS, authorsToString(getDisabledAuthors()));
		fDocument.setValueNoUndo(this, PropertyIDs.CHANGE_RECORD_TIMESTAMPS, getRecordTimestamps());

		// The writes above skip undo, so the unsaved state is set here explicitly.
		fDocument.getEditManager().setSaved(false);
	}

	/**
	 * Converts the specified enum set into a string.
	 *
	 * @param highlights the set
	 *
	 * @return the concatenated string
	 */
	final static String highlightsToString(EnumSet<ChangeHighlightType> highlights)
	{
		// EnumSet iterates in declaration order, so the same set always yields the same string.
		List<String> names = new ArrayList<String>();
		for(ChangeHighlightType type : highlights)
			names.add(type.name());
		return StringUtils.concatenateStrings(names);
	}

	/**
	 * Converts the specified string into an enum set.
	 *
	 * @param text the string
	 *
	 * @return the enum set
	 */
	final static EnumSet<ChangeHighlightType> highlightsFromString(String text)
	{
		final EnumSet<ChangeHighlightType> highlights = EnumSet.noneOf(ChangeHighlightType.class);
		StringUtils.extractStrings(text, new StringUtils.StringExtractor() {
			@Override
			public void extractString(String handle)
			{
				try
				{
					// Unknown names are logged and skipped one at a time. For example, "A,BOGUS"
					// with A valid gives a set holding only A.
					ChangeHighlightType type = ChangeHighlightType.valueOf(handle);
					highlights.add(type);
				}
				catch(Exception e)
				{
					Logger.getLogger(ScriptDocumentChangeDisplaySettings.class).warn("Failed to construct ChangeHighlightType for '" + handle + "'");
				}
			}
		});
		return highlights;
	}

	/**
	 * HashSet order is unspecified, so the joined string may list the same authors in a different
	 * order.
	 */
	final static String authorsToString(HashSet<String> authors)
	{
		return StringUtils.concatenateStrings(authors);
	}

	/**
	 * Duplicate handles in the stored text collapse to one entry.
	 */
	final static HashSet<String> authorsFromString(String text)
	{
		final HashSet<String> authors = new HashSet<String>();
		StringUtils.extractStrings(text, new StringUtils.StringExtractor() {
			@Override
			public void extractString(String handle)
			{
				authors.add(handle);
			}
		});
		return authors;
	}
}
