/*
 * Shows wrapped text inside a TitledBorder that carries the given title. The constructor builds
 * the border, loads the font and sizes the widget to 96 by 96, or to two integers read from the
 * settings store when one is given. paint lets the border draw first, then covers the area inside
 * its insets with the border's title color and wraps the text within it.
 */
package com.vallazo.ui.widgets;

import com.vallazo.ui.BitmapFont;
import com.vallazo.ui.Color;
import com.vallazo.ui.Insets;
import com.vallazo.ui.UiIOException;
import com.vallazo.ui.Widget;
import com.vallazo.ui.border.Border;
import com.vallazo.ui.border.FontFamily;
import com.vallazo.ui.border.TitledBorder;
import com.vallazo.util.SettingsStore;

import javax.microedition.lcdui.Graphics;

/**
 * The MessageComponent class displays a block of wrapped text inside a
 * titled border.
 */
public final class MessageComponent extends Widget {

	private Border border;
	
	private BitmapFont font;
	
	private String text;
	
	public MessageComponent(String title, String text,
						SettingsStore settings) {
		this(title, text, settings, null, null);
	}
	
	public MessageComponent(String title, String text,
						SettingsStore settings, Color border,
								Color fill) {
		if ((title == null) || (text == null)) {
			throw new NullPointerException();
		}
		this.text = text;
		initBorder(title, border, fill);
		try {
			font = BitmapFont.getFont(FontFamily.odarim, 14);
		} catch (UiIOException uio) {
			font = null;
		}
		int width = 96;
		int height = 96;
		if (settings != null) {
			width = settings.getInt("messagecomponent_width");
			height = settings.getInt("messagecomponent_height");
		}
		setSize(width, height);
	}
	
	private final void initBorder(String text, Color border, Color fill) {
		// Custom colors apply only when both are given; if either is null, both defaults are used.
		if ((border == null) || (fill == null)) {
			this.border = new TitledBorder();
		} else {
			this.border = new TitledBorder(border, fill);
		}
		((TitledBorder) this.border).setText(text);
	}
	
	protected final void paint(Graphics g) {	
		
		if (border != null) {
			border.paint(this, g); 
		}
		
		final Insets insets = border.getInsets(this);
		
		int insetLeft = insets.getLeft();		
		int insetTop = insets.getTop();
		
		int insetRight = insets.getRight();
		int insetBottom = insets.getBottom();
		
		// The cast holds because initBorder only ever assigns a TitledBorder.
		final Color titleColor = ((TitledBorder) border).getTitleColor();
		
		g.setColor(titleColor.getRgb());
		g.fillRect(insetLeft, insetTop, (getWidth() - (insetLeft + insetRight)), (getHeight() - (insetTop + insetBottom)));
		
		if (font != null) {
			// The text area is the inset area shrunk by 3 pixels on each side; e.g. width 96 with
			// left and right insets of 7 gives 96 - 14 - 6 = 76.
			int mw = (getWidth() - (insetLeft + insetRight)) - 6;
			int mh = (getHeight() - (insetTop + insetBottom)) - 6;
			font.drawWrappedString(g, text, insetLeft + 3, insetTop + 3, mw, mh);
		}
		
	}
	
}
