package com.vallazo.ui.border;

import com.vallazo.ui.Insets;
import com.vallazo.ui.Widget;

import javax.microedition.lcdui.Graphics;

/**
 * The Border interface should be implemented by classes that wish to paint
 * borders around screen widgets.
 */
public interface Border {

	/**
	 * Called by UI infrastructure to paint a border around the given
	 * Widget.
	 *
	 * @param widget the Widget whose border is being painted
	 * @param g the Graphics context
	 * @see #getInsets
	 */
	void paint(Widget widget, Graphics g);
	
	/**
	 * Fetch  the Insets of this Border with respect to the given Widget
	 *
	 * @return the Insets of this Border
	 * @param widget the Widget whose border is being inset
	 * @see #paint
	 */
	Insets getInsets(Widget widget);

}
