/*
 * Callback that receives the piece chosen in the promotion menu.
 */
package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.ai.Piece;

public interface PromotionListener 
{
	public void onPromote(Piece promotedPiece);
}
