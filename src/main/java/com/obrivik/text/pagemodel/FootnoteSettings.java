package com.obrivik.text.pagemodel;

/**
 * Footnote settings of a page model.
 */
public class FootnoteSettings
{
  /**
   * Both fields are final, so an instance can be shared without copying. PageModel hands its
   * instance out directly.
   */
  private final int fFirstNumber;

  private final FootnoteNumberScope fNumberScope;

  /**
   * Initializes a new instance of FootnoteSettings.
   */
  public FootnoteSettings()
  {
    // By default footnotes start at 1 and are numbered through the whole document.
    this(1, FootnoteNumberScope.DOCUMENT);
  }

  /**
   * Initializes a new instance of FootnoteSettings.
   *
   * @param aFirstNumber
   *        - the first footnote number
   * @param aNumberScope
   *        - the footnote numbering scope
   */
  public FootnoteSettings(int aFirstNumber, FootnoteNumberScope aNumberScope)
  {
    // Only the scope is checked. Any int is accepted as the first number, including zero and
    // negatives.
    if (aNumberScope == null)
      throw new IllegalArgumentException();

    this.fFirstNumber = aFirstNumber;
    this.fNumberScope = aNumberScope;
  }

  /**
   * @return the first footnote number
   */
  public final int getFirstNumber()
  {
    return this.fFirstNumber;
  }

  /**
   * @return the footnote numbering scope
   */
  public final FootnoteNumberScope getNumberScope()
  {
    return this.fNumberScope;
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

    FootnoteSettings other = (FootnoteSettings) aObj;
    return other.fFirstNumber == this.fFirstNumber
        && other.fNumberScope == this.fNumberScope;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    return 31 * this.fFirstNumber + this.fNumberScope.hashCode();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    builder.append("FootnoteSettings{");
    builder.append("first number: ");
    builder.append(this.fFirstNumber);
    builder.append(", numbering-scope: ");
    builder.append(this.fNumberScope);
    builder.append("}");

    return builder.toString();
  }
}
