/*
 * Paints a white-backed frame with black corner brackets, an outline, a filled body and a title
 * bar holding centered single-line text. The geometry is fixed, so getInsets returns the same
 * Insets for every widget, and paint derives each coordinate from the widget's width and height.
 * If the font fails to load, everything but the title text is still painted.
 */
package com.vallazo.ui.border;

import com.vallazo.ui.BitmapFont;
import com.vallazo.ui.Color;
import com.vallazo.ui.Insets;
import com.vallazo.ui.UiIOException;
import com.vallazo.ui.Widget;

import javax.microedition.lcdui.Graphics;

/**
 * The TitledBorder class is a framed border with a filled title bar
 * above a filled content area.
 */
public final class TitledBorder implements Border {

	private static final Insets frameInsets = new Insets(27, 7, 7, 7);
	
	private static final Color defaultFillColor = Color.darkPurple;
	private static final Color defaultTitleColor = Color.lightPurple;

	private BitmapFont font;
	private String text;
	
	private final Color titleColor;
	private final Color fillColor;
	
	public TitledBorder(Color titleColor, Color fillColor) {
		if ((titleColor == null) || (fillColor == null)) {
			throw new NullPointerException();
		}
		this.titleColor = titleColor;
		this.fillColor = fillColor;
		initFont();
		text = "";
	}

	public TitledBorder() {
		this.titleColor = defaultTitleColor;
		this.fillColor = defaultFillColor;
		initFont();
		text = "";
	}
	
	private final void initFont() {
		try {
			font = BitmapFont.getFont(FontFamily.impact, 11);
		} catch (UiIOException uio) {
			font = null;
		}
	}
	
	public final synchronized void setText(String text) {
		if (text == null) {
			throw new NullPointerException();
		}
		this.text = text;
	}
	
	public final Color getTitleColor() {
		return titleColor;
	}
	
	public final Color getFillColor() {
		return fillColor;
	}
	
	public final Insets getInsets(Widget widget) {
		return frameInsets;
	}
	
	public final void paint(Widget widget, Graphics g) {
		
		final int w = widget.getWidth();
		final int h = widget.getHeight();
		
		g.setColor(Color.white.getRgb());
		g.fillRect(0, 0, w, h);
		
		g.setColor(Color.black.getRgb());
		
		// Each corner gets two 10-pixel black strokes that meet at the corner pixel.
		g.drawLine(0, 0, 9, 0);
		g.drawLine(0, 0, 0, 9);
		
		g.drawLine(w - 1, 0, w - 10, 0);
		g.drawLine(w - 1, 0, w - 1, 9);
		
		g.drawLine(0, h - 1, 9, h - 1);
		g.drawLine(0, h - 1, 0, h - 10);
		
		g.drawLine(w - 1, h - 1, w - 10, h - 1);
		g.drawLine(w - 1, h - 1, w - 1, h - 10);
		
		// The outline spans x 3 to w - 4, and the fill starts one pixel inside it, so the outline
		// stays visible.
		g.drawRect(3, 3, w - 7, h - 7);
		
		g.setColor(fillColor.getRgb());
		g.fillRect(4, 4, w - 8, h - 8);
		
		final int bw = w - 14;
		final int bh = 16;
		
		g.setColor(titleColor.getRgb());
		g.fillRect(7, 7, bw, bh);
		
		if (font != null) {
			final int mw = bw - 4;
			
			int fw;
			
			// Clamping fw to mw keeps the text at least 2 pixels inside the bar; e.g. w = 96 gives
			// bw = 82 and mw = 78, so a 40-pixel title starts at 7 + 41 - 20 = 28.
			if ((fw = font.measureWidth(text)) > mw) {
				fw = mw;
			}
				
			int bx = 7 + (bw / 2 - fw / 2);
			// This is the middle of the 16-pixel bar, raised by half the font height so the text
			// is centered on it.
			int by = 7 + (bh / 2);
			
			final int th = font.getHeight();
			
			by -= th / 2;
			 
			font.drawString(g, text, bx, by, mw);
		}
		
	}
	
}
