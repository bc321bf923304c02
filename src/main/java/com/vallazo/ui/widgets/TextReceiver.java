package com.vallazo.ui.widgets;

/**
 * Specifies that an object is capable of receiving text
 */
public interface TextReceiver
{
	/**
	 * Handles text of any kind.
	 * 
	 * @param text		the text to send to this object
	 */
	public void setText(String text);
}
