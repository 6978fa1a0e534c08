package com.obrivik.text.pagemodel;

import com.obrivik.text.document.Document;
import com.obrivik.util.Length;

/**
 * Header of a page.
 */
public class PageHeader implements Cloneable
{
  /**
   * Text and spacing are never null. Unlike PageFooter, every null argument here is rejected with
   * IllegalArgumentException.
   */
  private Document fText;

  private Length fSpacing;

  /**
   * Initializes a new instance of PageHeader.
   *
   * @param aText
   *        - the text, must be non-<code>null</code>
   * @param aSpacing
   *        - the spacing, must be non-<code>null</code>
   * @throws IllegalArgumentException
   *         - if <code>aText</code> or <code>aSpacing</code> are
   *         <code>null</code>
   */
  public PageHeader(Document aText, Length aSpacing)
      throws IllegalArgumentException
  {
    if (aText == null || aSpacing == null)
      throw new IllegalArgumentException();

    this.fText = aText;
    this.fSpacing = aSpacing;
  }

  /**
   * @return the text
   */
  public Document getText()
  {
    return this.fText;
  }

  /**
   * Sets the text.
   *
   * @param aText
   *        - the text, must be non-<code>null</code>
   * @throws IllegalArgumentException
   *         - if <code>aText</code> is <code>null</code>
   */
  public void setText(Document aText) throws IllegalArgumentException
  {
    if (aText == null)
      throw new IllegalArgumentException();

    this.fText = aText;
  }

  /**
   * @return the spacing
   */
  public Length getSpacing()
  {
    return this.fSpacing;
  }

  /**
   * Sets the spacing.
   *
   * @param aSpacing
   *        - the spacing, must be non-<code>null</code>
   * @throws IllegalArgumentException
   *         - if <code>aSpacing</code> is <code>null</code>
   */
  public void setSpacing(Length aSpacing) throws IllegalArgumentException
  {
    if (aSpacing == null)
      throw new IllegalArgumentException();

    this.fSpacing = aSpacing;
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

    PageHeader other = (PageHeader) aObj;
    // The text is compared by identity and the spacing by value. A header holding a different
    // Document with the same content is not equal.
    return this.fText == other.fText && this.fSpacing.equals(other.fSpacing);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // The identity hash of the text matches the identity comparison in equals.
    int result = System.identityHashCode(this.fText);
    return 17 * result + this.fSpacing.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PageHeader clone()
  {
    try
    {
      // This is a shallow copy that shares the text and spacing objects, so the clone equals the
      // original.
      return (PageHeader) super.clone();
    }
    catch (CloneNotSupportedException error)
    {
      // should not happen
      throw new RuntimeException(error);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("PageHeader{");
    builder.append("spacing=");
    builder.append(this.fSpacing);
    builder.append(", text=");
    builder.append(this.fText);
    builder.append('}');

    return builder.toString();
  }
}
