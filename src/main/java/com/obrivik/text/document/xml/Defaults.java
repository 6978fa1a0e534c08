/*
 * Holds default values: a character style on a plain 12 point font, a paragraph style from empty
 * data, a single black underline, a black strike-through, a dot bullet with empty strings and no
 * further options, and left tab alignment. All of them are built once per instance and only read
 * back through getters.
 */
package com.obrivik.text.document.xml;

import com.obrivik.text.style.Bullet;
import com.obrivik.text.style.CharacterStyle;
import com.obrivik.text.style.CharacterStyleData;
import com.obrivik.text.style.ParagraphStyle;
import com.obrivik.text.style.ParagraphStyleData;
import com.obrivik.text.style.TextAlignment;
import com.obrivik.textengine.Color;
import com.obrivik.textengine.Font;
import com.obrivik.textengine.LineStyle;
import com.obrivik.textengine.StrikeThroughStyle;
import com.obrivik.textengine.UnderlineStyle;

/**
 * This class takes care of all default values.
 * A shared instance is returned by getInstance().
 */
class Defaults {

  private CharacterStyle fCharacterStyle;
  private ParagraphStyle fParagraphStyle;
  private UnderlineStyle fUnderlineStyle;
  private StrikeThroughStyle fStrikeThroughStyle;
  private Bullet fBullet;
  private TextAlignment fTabAlignment;

  /**
   * Built eagerly when the class initializes, so getInstance needs no locking and returns the same
   * object every time.
   */
  private static final Defaults sSingletonInstance = new Defaults();


  /**
   * Each call builds new style objects, so an instance made here shares none of them with the
   * singleton.
   */
  public Defaults() {
    Font defaultFont = new Font("Courier Prime", Font.PLAIN, 12f);
    fCharacterStyle = new CharacterStyle(new CharacterStyleData(defaultFont));
    fParagraphStyle = new ParagraphStyle(new ParagraphStyleData());
    fUnderlineStyle = new UnderlineStyle(LineStyle.SINGLE, Color.BLACK);
    fStrikeThroughStyle = new StrikeThroughStyle(Color.BLACK);
    fBullet = new Bullet(Bullet.Style.DOT, "", "", null, false, null);
    fTabAlignment = TextAlignment.LEFT;
  }


  public static Defaults getInstance() {
    return sSingletonInstance;
  }

  public CharacterStyle getCharacterStyle() {
    return fCharacterStyle;
  }

  public ParagraphStyle getParagraphStyle() {
    return fParagraphStyle;
  }

  public UnderlineStyle getUnderlineStyle() {
    return fUnderlineStyle;
  }

  public StrikeThroughStyle getStrikeThroughStyle() {
    return fStrikeThroughStyle;
  }

  public Bullet getBullet() {
    return fBullet;
  }

  public TextAlignment getTabAlignment() {
    return fTabAlignment;
  }

}
