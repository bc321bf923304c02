package com.vallazo.ui.widgets;

import com.vallazo.ui.BitmapFont;
import com.vallazo.ui.Color;
import com.vallazo.ui.Widget;
import com.vallazo.ui.border.FontFamily;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TitleBar extends Widget
{
	private volatile String title;
	
	private static Image titleImage;
	
	private final BitmapFont font;

	public TitleBar(Color textColor, Color backgroundColor) throws IOException
	{
		//create font
		if (textColor == null || backgroundColor == null)
		{
			throw new NullPointerException();
		}
		// The background colour is checked but not used; the title image is drawn as the
		// background.
		this.font = BitmapFont.getFont(FontFamily.impact, 11, textColor);
		
		//load images
		synchronized (getClass())
		{
			if (titleImage == null)
			{
				titleImage = Image.createImage("/images/gui/title.png");
			}
		}
		
		//set bounds
		setSize(titleImage.getWidth(), titleImage.getHeight());
	}
	
	public final void setTitle(String title)
	{
		//check args
		if (title == null)
		{
			throw new NullPointerException();
		}
		
		//save and repaint
		this.title = title;
		repaint();
	}
	
	/**
	 * Left empty, so the title bar cannot be hidden.
	 */
	public final void setVisible(boolean visible)
	{
		//not used
	}

	/**
	 * Paints this widget
	 * 
	 * @param g 	the {@link Graphics} context to paint on
	 */
	protected final void paint(Graphics g)
	{
		int x = 0;
		int y = 0;
		int width = getWidth();
		int height = getHeight();
		
		//draw images
		g.drawImage(titleImage, x + 0, y + 0, Graphics.TOP | Graphics.LEFT);
		
		//if there is a title, draw it
		if (this.title != null)
		{
			//calculate text width
			int maxWidth = width - 44;
			// The title is right-aligned and kept within width - 44 pixels, so it does not cover
			// the left part of the title image.
			int textWidth;
			if ((textWidth = font.measureWidth(this.title)) > maxWidth)
			{
				textWidth = maxWidth;
			}
			
			//draw the title
			font.drawString(
					g,
					this.title,
					x + width - (textWidth + 3),
					y + ((height - 3) / 2) - (font.getHeight() / 2),
					maxWidth);
		}
	}
}
