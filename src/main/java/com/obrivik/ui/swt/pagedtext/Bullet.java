package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.TextStyleRange;

/**
 * A list bullet of a paragraph. The type holds ST.BULLET_* bits; style.metrics.width reserves the
 * room of the bullet.
 */
public class Bullet implements Cloneable {
	public int type;
	public TextStyleRange style;
	public String text;

	public Bullet(int type, TextStyleRange style) {
		if (style == null) {
			throw new IllegalArgumentException("style must not be null");
		}
		this.type = type;
		this.style = style;
	}

	@Override
	public Bullet clone() {
		try {
			Bullet result = (Bullet) super.clone();
			result.style = (TextStyleRange) style.clone();
			return result;
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
	}
}
