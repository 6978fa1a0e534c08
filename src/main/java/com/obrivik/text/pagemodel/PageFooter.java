package com.obrivik.text.pagemodel;

import com.obrivik.text.document.Document;
import com.obrivik.util.Length;

/**
 * Footer of a page.
 */
public class PageFooter implements Cloneable
{
  /**
   * At least one of the top and bottom texts is always non-null. Both the constructor and later
   * calls go through setText, which enforces this.
   */
  private Document fTopText;

  private Document fBottomText;

  private Length fSpacing;

  /**
   * Initializes a new instance of PageFooter.
   *
   * @param aTopText
   *        - the optional top text, may be <code>null</code> if
   *        <code>aBottomText</code> is non-<code>null</code>
   * @param aBottomText
   *        - the optional bottom text, may be <code>null</code> if
   *        <code>aTopText</code> is non-<code>null</code>
   * @param aSpacing
   *        - the spacing, must be non-<code>null</code>
   * @throws NullPointerException
   *         - if <code>aSpacing</code> is <code>null</code>
   * @throws IllegalArgumentException
   *         - if both <code>aTopText</code> and <code>aBottomText</code> are
   *         <code>null</code>
   */
  public PageFooter(Document aTopText, Document aBottomText, Length aSpacing)
      throws NullPointerException, IllegalArgumentException
  {
    if (aSpacing == null)
      throw new NullPointerException();

    // The spacing check runs first, so a null spacing throws NullPointerException even when both
    // texts are null as well.
    setText(aTopText, aBottomText);
    this.fSpacing = aSpacing;
  }

  /**
   * @return the top text
   */
  public Document getTopText()
  {
    return this.fTopText;
  }

  /**
   * @return the bottom text
   */
  public Document getBottomText()
  {
    return this.fBottomText;
  }

  /**
   * Sets the text.
   *
   * @param aTopText
   *        - the optional top text, may be <code>null</code> if
   *        <code>aBottomText</code> is non-<code>null</code>
   * @param aBottomText
   *        - the optional bottom text, may be <code>null</code> if
   *        <code>aTopText</code> is non-<code>null</code>
   * @throws IllegalArgumentException
   *         - if both <code>aTopText</code> and <code>aBottomText</code> are
   *         <code>null</code>
   */
  public void setText(Document aTopText, Document aBottomText)
  {
    if (aTopText == null && aBottomText == null)
      throw new IllegalArgumentException(
          "Either top or bottom text of a PageFooter must be non-null");

    this.fTopText = aTopText;
    this.fBottomText = aBottomText;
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
   * @throws NullPointerException
   *         - if <code>aSpacing</code> is <code>null</code>
   */
  public void setSpacing(Length aSpacing) throws NullPointerException
  {
    if (aSpacing == null)
      throw new NullPointerException();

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

    PageFooter other = (PageFooter) aObj;
    // The texts are compared by identity, not by Document.equals. Two footers with distinct
    // Document objects are unequal even if their content matches. Spacing is compared by value.
    return this.fTopText == other.fTopText
        && this.fBottomText == other.fBottomText
        && this.fSpacing.equals(other.fSpacing);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    // Identity hashes keep this consistent with equals. A null text has an identity hash of 0, so
    // a missing top or bottom text adds 0 before multiplying by 17.
    int result = System.identityHashCode(this.fTopText);
    result = 17 * result + System.identityHashCode(this.fBottomText);
    result = 17 * result + this.fSpacing.hashCode();

    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PageFooter clone()
  {
    try
    {
      // This is a shallow copy that shares the same Document and Length objects. Because of that,
      // the clone stays equal to the original under identity-based equals.
      return (PageFooter) super.clone();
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
    builder.append("PageFooter{");
    builder.append("spacing=");
    builder.append(this.fSpacing);
    builder.append(", top text=");
    builder.append(this.fTopText);
    builder.append(", bottom text=");
    builder.append(this.fBottomText);
    builder.append('}');

    return builder.toString();
  }
}
