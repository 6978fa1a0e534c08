package com.obrivik.exporters.epub;

import com.obrivik.i18n.I18n;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

/**
 * Interface to writing EPUB rendition.
 */
public interface EpubWriter extends Closeable
{
	/**
	 * Initializes the {@link EpubWriter}
	 * 
	 * @param aOutputStream
	 *            output stream to write to. Note that the stream will be closed by the {@link EpubWriter} after success or failure of the generation.
	 * @param aI18n
	 *            internationalization to be used in EPUB generation
	 * @throws IOException
	 * @throws EpubException
	 */
	public void init(OutputStream aOutputStream, I18n aI18n) throws IOException, EpubException;

	public void setGeneratorName(String aGeneratorName);

	/**
	 * Metadata calls belong between init and finish; EpubExporter makes them in that order.
	 */
	public void addCreator(String aCreatorName, CreatorRole aCreatorRole);

	public void addTitle(String aTitleName, TitleType aTitleType);

	public void addLanguage(String aLanguageCode);

	public void setLastModified(Date aLastModified);

	public void setCoverImage(Content aCoverImageContent) throws IOException, EpubException;

	public void setTocLevels(int aTocLevels);

	/**
	 * The returned reference is also an ItemReference, so it can be passed where an item is
	 * expected, such as the parent in addSection.
	 */
	public ResourceReference addResource(Content aContent, String aFileName, ResourceType aResourceType)
			throws IOException, EpubException;

	public ItemReference addSection(ItemReference aParentItemReference, String aTitle, String aSectionName,
			String aSectionContent);

	/**
	 * Executes actual final generation from all the given elements. After that, the rendition is complete and {@link EpubWriter} can be {@link #close() closed}.
	 * 
	 * @throws IOException
	 * @throws EpubException
	 */
	public void finish() throws IOException, EpubException;
}
