/*
 * Immutable 24-bit RGB value. Constructors reject any channel outside 0..255. The setters return
 * either this or a new instance, and equality and hashing compare the three channels.
 */
package com.obrivik.textengine;

/**
 * Immutable class for 24-bit RGB color.
 */
public class Color {
	
	public static final Color BLACK = new Color(0, 0, 0);
	public static final Color WHITE = new Color(255, 255, 255);

	public Color(int r, int g, int b) {
		// Each channel must fit in 8 bits; out-of-range input throws without a message.
		if (r < 0 || r > 255 || g < 0 || g > 255 || b < 0 || b > 255) {
			throw new IllegalArgumentException();
		}
		fRed = (short)r;
		fGreen = (short)g;
		fBlue = (short)b;
	}
	
	public Color(org.eclipse.swt.graphics.Color color) {
		this(color.getRed(), color.getGreen(), color.getBlue());
	}
	
	public int getRed() {
		return fRed;
	}
	
	public int getGreen() {
		return fGreen;
	}
	
	public int getBlue() {
		return fBlue;
	}
	
	/**
	 * The receiver is never modified, so callers must use the returned value. The same instance
	 * comes back when the channel is unchanged, avoiding an allocation.
	 */
	public Color setRed(int r) {
		if (r == fRed) {
			return this;
		}
		
		return new Color(r, fGreen, fBlue);
	}
	
	public Color setGreen(int g) {
		if (g == fGreen) {
			return this;
		}
		
		return new Color(fRed, g, fBlue);
	}
	
	public Color setBlue(int b) {
		if (b == fBlue) {
			return this;
		}
		
		return new Color(fRed, fGreen, b);
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (obj == null || obj.getClass() != this.getClass()) {
			return false;
		}
		
		Color that = (Color)obj;
		return this.fRed == that.fRed && this.fGreen == that.fGreen && this.fBlue == that.fBlue;
	}
	
	@Override
	public int hashCode() {
		// Packs the channels as 0xRRGGBB, so (255, 128, 0) gives 0xFF8000 = 16744448. Because each
		// channel fits 8 bits, distinct colors always get distinct hashes.
		return (int)fRed << 16 | (int)fGreen << 8 | (int)fBlue;
	}
	
	@Override
	public String toString() {
		return "Color(" + fRed + ", " + fGreen + ", " + fBlue + ')';
	}
	
	/**
	 * Stored as short but always within 0..255 due to the constructor check.
	 */
	private short fRed, fGreen, fBlue;
}
