package com.obrivik.ui.swt.pagedtext;

import com.obrivik.textengine.TextEngine;
import com.obrivik.textengine.TextLayout;

/**
 * TextLayout that also carries its paragraph's bullet and bullet index, with no bullet by default.
 */
public class ParagraphTextLayout extends TextLayout {

	private Bullet fBullet = null;
	private int fBulletIndex = 0;

	public ParagraphTextLayout(TextEngine engine) {
		super(engine);
	}

	/**
	 * Copies the source layout scaled by wScale and hScale, with the given layout flags, and keeps
	 * its bullet and bullet index.
	 */
	public ParagraphTextLayout(ParagraphTextLayout layout,
			double wScale, double hScale, int flags) {
		super(layout, wScale, hScale, flags);

		fBullet = layout.fBullet;
		fBulletIndex = layout.fBulletIndex;
	}

	public void setBullet(Bullet bullet, int bulletIndex) {
		fBullet = bullet;
		fBulletIndex = bulletIndex;
	}

	public Bullet getBullet() {
		return fBullet;
	}

	public int getBulletIndex() {
		return fBulletIndex;
	}
}
