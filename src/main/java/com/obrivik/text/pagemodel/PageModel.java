package com.obrivik.text.pagemodel;

import com.obrivik.text.style.Margins;
import com.obrivik.util.Length;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;

/**
 * A page model.
 */
public class PageModel
{
  private Length fPageWidth;

  private Length fPageHeight;

  /**
   * Every PageSubSet has an entry from construction on, so getPageMargins never finds a missing
   * key. The header and footer maps, by contrast, may lack keys or hold null, which means no
   * header or footer.
   */
  private EnumMap<PageSubSet, Margins> fPageMargins = new EnumMap<PageSubSet, Margins>(
      PageSubSet.class);

  private EnumMap<PageSubSet, PageHeader> fPageHeaders = new EnumMap<PageSubSet, PageHeader>(
      PageSubSet.class);

  private EnumMap<PageSubSet, PageFooter> fPageFooters = new EnumMap<PageSubSet, PageFooter>(
      PageSubSet.class);

  private int fFirstPageNumber = 1;

  private FootnoteSettings fFootnoteSettings = new FootnoteSettings();

  /**
   * The list allows duplicates. A listener added twice is notified twice, and each remove takes
   * away one occurrence.
   */
  private List<PageModelListener> fListeners = new ArrayList<PageModelListener>();

  /**
   * Initializes a new instance of PageModel.
   *
   * @param aPageWidth
   *        - the page width
   * @param aPageHeight
   *        - the page height
   */
  public PageModel(Length aPageWidth, Length aPageHeight)
  {
    this.fPageWidth = aPageWidth;
    this.fPageHeight = aPageHeight;

    // All subsets start out sharing one Margins instance. Stored margins are never handed out:
    // getters return clones and setPageMargins stores its own clone. Callers therefore cannot
    // observe or break the sharing.
    Margins margins = new Margins();
    for (PageSubSet subSet : PageSubSet.values())
      this.fPageMargins.put(subSet, margins);
  }

  /**
   * @return the page width
   */
  public Length getPageWidth()
  {
    return this.fPageWidth;
  }

  /**
   * @return the page height
   */
  public Length getPageHeight()
  {
    return this.fPageHeight;
  }

  /**
   * Sets the size of the page.
   *
   * @param aNewWidth
   *        - the page width
   * @param aNewHeight
   *        - the page height
   */
  public void setPageSize(Length aNewWidth, Length aNewHeight)
  {
    // Nothing is fired only when both dimensions are unchanged. A change to either one fires a
    // single PAGE_SIZE_CHANGED event carrying both old and both new values.
    if (aNewWidth.equals(this.fPageWidth) && aNewHeight.equals(this.fPageHeight))
    {
      // Nothing changed
      return;
    }

    Length oldWidth = this.fPageWidth;
    Length oldHeight = this.fPageHeight;

    this.fPageWidth = aNewWidth;
    this.fPageHeight = aNewHeight;
    PageModelEvent event = new PageModelEvent(this, oldWidth, oldHeight,
        this.fPageWidth, this.fPageHeight);
    firePageModelEvent(event);
  }

  /**
   * Returns the margins of the page with the given page index.
   * 
   * @param aPageIndex
   *          - the zero based index of the page
   * @return the margins of the page with the given page index
   */
  public Margins getPageMargins(int aPageIndex)
  {
    return getPageMargins(PageSubSet.forPageIndex(aPageIndex));
  }

  /**
   * Returns the margins of the pages in the given page subset.
   * 
   * @param aPageSubSet
   *          - the page subset, must be non-<code>null</code>
   * @return the margins of the pages in the given page subset
   */
  public Margins getPageMargins(PageSubSet aPageSubSet)
  {
    // A copy is returned, so changing it has no effect on the model; use setPageMargins instead.
    return this.fPageMargins.get(aPageSubSet).clone();
  }

  /**
   * Sets the margins of the pages in the given subset.
   * 
   * @param aFlags
   *          - subset of pages to set the margins for, must be non-
   *          <code>null</code>
   * @param aMargins
   *          - the new margins, must be non-<code>null</code>
   */
  public void setPageMargins(EnumSet<PageSubSet> aFlags, Margins aMargins)
  {
    // An empty subset changes nothing and fires no event.
    if (aFlags.isEmpty())
      return;

    // One clone is made and stored for every selected subset. The caller's object is never kept,
    // so later edits to it do not reach the model.
    aMargins = aMargins.clone();
    EnumMap<PageSubSet, Margins> oldMargins = new EnumMap<PageSubSet, Margins>(
        PageSubSet.class);
    for (PageSubSet pageSubSet : aFlags)
    {
      Margins current = this.fPageMargins.get(pageSubSet);
      // Only subsets whose margins actually differ are replaced and recorded. For example, if two
      // subsets are given and one already has equal margins, the event lists just the other one.
      if (!current.equals(aMargins))
      {
        oldMargins.put(pageSubSet, current.clone());
        this.fPageMargins.put(pageSubSet, aMargins);
      }
    }
    // No event is fired when every selected subset already had these margins.
    if (!oldMargins.isEmpty())
    {
      PageModelEvent event = new PageModelEvent(this, oldMargins, aMargins);
      firePageModelEvent(event);
    }
  }

  /**
   * Returns the header for a page with a given page index.
   * 
   * @param aPageIndex
   *          - the zero based index of the page to return the header for
   * @return the header for a page with a given page index
   */
  public PageHeader getPageHeader(int aPageIndex)
  {
    return getPageHeader(PageSubSet.forPageIndex(aPageIndex));
  }

  /**
   * Returns the common header for all pages in the given subset.
   * 
   * @param aFlags
   *          - the page subset
   * @return the common page header for all pages in the given subset
   */
  public PageHeader getPageHeader(PageSubSet aFlags)
  {
    PageHeader header = this.fPageHeaders.get(aFlags);
    return header != null ? header.clone() : null;
  }

  /**
   * Sets the header for the pages in the given subset.
   * 
   * @param aFlags
   *          - the subset of pages to set the header for, must be non-
   *          <code>null</code>
   * @param aHeader
   *          - the page header or <code>null</code> for no header
   */
  public void setPageHeader(EnumSet<PageSubSet> aFlags, PageHeader aHeader)
  {
    if (aFlags.isEmpty())
      return;

    aHeader = aHeader != null ? aHeader.clone() : null;
    EnumMap<PageSubSet, PageHeader> oldHeaders = new EnumMap<PageSubSet, PageHeader>(
        PageSubSet.class);
    for (PageSubSet pageSubSet : aFlags)
    {
      PageHeader current = this.fPageHeaders.get(pageSubSet);
      // This is a null-aware comparison. If both values are null, nothing changes; if only one is
      // null, that counts as a change. Headers compare their text by identity.
      if (current != null ? !current.equals(aHeader) : aHeader != null)
      {
        // The old map may hold null for a subset that had no header before.
        oldHeaders.put(pageSubSet, current != null ? current.clone() : null);
        // A null header is stored as a null value and the key is kept. getPageHeader returns null
        // in both cases.
        this.fPageHeaders.put(pageSubSet, aHeader);
      }
    }
    if (!oldHeaders.isEmpty())
    {
      PageModelEvent event = new PageModelEvent(this, oldHeaders, aHeader);
      firePageModelEvent(event);
    }
  }

  /**
   * Returns the footer for a page with a given page index.
   * 
   * @param aPageIndex
   *          - the zero based index of the page to return the footer for
   * @return the footer for a page with a given page index
   */
  public PageFooter getPageFooter(int aPageIndex)
  {
    return getPageFooter(PageSubSet.forPageIndex(aPageIndex));
  }

  /**
   * Returns the common footer for all pages in the given subset.
   * 
   * @param aFlags
   *          - the page subset
   * @return the common page footer for all pages in the given subset
   */
  public PageFooter getPageFooter(PageSubSet aFlags)
  {
    PageFooter footer = this.fPageFooters.get(aFlags);
    return footer != null ? footer.clone() : null;
  }

  /**
   * Sets the footer for the pages in the given subset.
   * 
   * @param aFlags
   *          - the subset of pages to set the footer for, must be non-
   *          <code>null</code>
   * @param aFooter
   *          - the page footer or <code>null</code> for no footer
   */
  public void setPageFooter(EnumSet<PageSubSet> aFlags, PageFooter aFooter)
  {
    if (aFlags.isEmpty())
      return;

    aFooter = aFooter != null ? aFooter.clone() : null;
    EnumMap<PageSubSet, PageFooter> oldFooters = new EnumMap<PageSubSet, PageFooter>(
        PageSubSet.class);
    for (PageSubSet pageSubSet : aFlags)
    {
      PageFooter current = this.fPageFooters.get(pageSubSet);
      // This follows the same null-aware, identity-based comparison as setPageHeader.
      if (current != null ? !current.equals(aFooter) : aFooter != null)
      {
        oldFooters.put(pageSubSet, current != null ? current.clone() : null);
        this.fPageFooters.put(pageSubSet, aFooter);
      }
    }
    if (!oldFooters.isEmpty())
    {
      PageModelEvent event = new PageModelEvent(this, oldFooters, aFooter);
      firePageModelEvent(event);
    }
  }

  /**
   * @return the first page number
   */
  public int getFirstPageNumber()
  {
    return this.fFirstPageNumber;
  }

  /**
   * Sets the first page number.
   *
   * @param aFirstPageNumber
   *        - the first page number
   */
  public void setFirstPageNumber(int aFirstPageNumber)
  {
    // No range check is made. An unchanged value fires no event.
    if (this.fFirstPageNumber == aFirstPageNumber)
    {
      // nothing changed
      return;
    }
    int oldNumber = this.fFirstPageNumber;
    this.fFirstPageNumber = aFirstPageNumber;
    PageModelEvent event = new PageModelEvent(this, oldNumber,
        this.fFirstPageNumber);
    firePageModelEvent(event);
  }

  /**
   * @return the footnote settings
   */
  public FootnoteSettings getFootnoteSettings()
  {
    // The settings are returned without a copy. FootnoteSettings is immutable, so callers cannot
    // change the model through this reference.
    return this.fFootnoteSettings;
  }

  /**
   * Sets the footnote settings.
   *
   * @param aFootnoteSettings
   *        - the footnote settings, must be non-<code>null</code>
   */
  public void setFootnoteSettings(FootnoteSettings aFootnoteSettings)
  {
    // Settings are compared by value, so an equal but distinct instance is neither stored nor
    // reported.
    if (this.fFootnoteSettings.equals(aFootnoteSettings))
    {
      // nothing changed
      return;
    }
    FootnoteSettings oldSettings = this.fFootnoteSettings;
    this.fFootnoteSettings = aFootnoteSettings;
    PageModelEvent event = new PageModelEvent(this, oldSettings,
        this.fFootnoteSettings);
    firePageModelEvent(event);
  }

  /**
   * Adds a page model listener to the page model.
   * 
   * @param aListener
   *          - the page model listener to add
   */
  public void addPageModelListener(PageModelListener aListener)
  {
    // There is no null or duplicate check.
    this.fListeners.add(aListener);
  }

  /**
   * Removes a page model listener from the page model.
   * 
   * @param aListener
   *          - the page model listener to remove
   */
  public void removePageModelListener(PageModelListener aListener)
  {
    this.fListeners.remove(aListener);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals(Object aObj)
  {
    if (aObj == this)
      return true;

    if (aObj == null || aObj.getClass() != getClass())
      return false;

    PageModel other = (PageModel) aObj;
    // Listeners are left out. Headers and footers compare their texts by identity.
    return this.fPageWidth.equals(other.fPageWidth)
        && this.fPageHeight.equals(other.fPageHeight)
        && this.fFirstPageNumber == other.fFirstPageNumber
        && this.fPageMargins.equals(other.fPageMargins)
        && this.fPageHeaders.equals(other.fPageHeaders)
        && this.fPageFooters.equals(other.fPageFooters)
        && this.fFootnoteSettings.equals(other.fFootnoteSettings);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // Only fields that take part in equals are used.
    int result = this.fPageWidth.hashCode();
    result = 31 * result + this.fPageHeight.hashCode();
    result = 31 * result + this.fFirstPageNumber;
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("PageModel{");
    builder.append("width=");
    builder.append(this.fPageWidth);
    builder.append(", height=");
    builder.append(this.fPageHeight);
    builder.append(", margins=");
    builder.append(this.fPageMargins);
    builder.append(", headers=");
    builder.append(this.fPageHeaders);
    builder.append(", footers=");
    builder.append(this.fPageFooters);
    builder.append(", first page number=");
    builder.append(this.fFirstPageNumber);
    builder.append(", footnote settings=");
    builder.append(this.fFootnoteSettings);
    builder.append('}');

    return builder.toString();
  }

  private void firePageModelEvent(PageModelEvent aEvent)
  {
    if (this.fListeners.isEmpty())
      return;

    // create a copy of our listeners in case a listener is added / removed
    ArrayList<PageModelListener> listeners = new ArrayList<PageModelListener>(
        this.fListeners);
    // An exception from a listener skips the remaining listeners. The model has already been
    // changed at that point.
    for (PageModelListener listener : listeners)
      listener.pageModelChanged(aEvent);
  }
}
