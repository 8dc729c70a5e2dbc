/*
 * Holds one packed ARGB int, set directly or parsed by the platform color parser. getRGBString
 * drops alpha, so 0xFF00FF00 gives #00FF00.
 */
package com.obravia.android.core.util;

public class Color {
	private int color;
	
	public Color(String pStringInput) {
		setColor(pStringInput);
	}
	
	public Color(int pColor) {
		setColor(pColor);
	}
	
	public void setColor(String pStringInput) {
		color = android.graphics.Color.parseColor(pStringInput);
	}
	
	public void setColor(int pColor) {
		color = pColor;
	}
	
	public int getColor() {
		return color;
	}
	
	public String getRGBString() {
		return String.format("#%06X", (0xFFFFFF & color));
	}
}
