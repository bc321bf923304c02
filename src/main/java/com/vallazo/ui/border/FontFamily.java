package com.vallazo.ui.border;

/**
 * The FontFamily class names the font families that can be passed to
 * BitmapFont.getFont().
 */
public final class FontFamily {

	/**
	 * Only impact and odarim are kept in fields; the other instances are built but never
	 * referenced.
	 */
	public static final FontFamily impact;
	
	public static final FontFamily odarim;

	private final String name;

	static {
		new FontFamily("arial");
		new FontFamily("arialnarrow");
		new FontFamily("arialbold");
		new FontFamily("fette");
		impact = new FontFamily("impact");
		odarim = new FontFamily("odarim");
	}

	private FontFamily(String name) {
		this.name = name;
	}

	public final String toString() {
		return name;
	}
	
}
