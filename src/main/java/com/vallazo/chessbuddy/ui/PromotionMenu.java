/*
 * Draws a bordered overlay holding the four pieces a pawn can promote to, for the side to move, in
 * a two-by-two grid, and lets keys move a highlight between them. The constructor picks the white
 * or black set, loads one image per piece and sizes the widget from the first image and the border
 * insets. Key presses change selectedIndex and repaint; a confirm key dismisses the overlay and
 * passes the highlighted piece to the PromotionListener.
 */
package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.Localization;
import com.vallazo.chessbuddy.ai.Piece;
import com.vallazo.ui.Insets;
import com.vallazo.ui.PointerListener;
import com.vallazo.ui.Widget;
import com.vallazo.ui.border.Border;
import com.vallazo.ui.border.TitledBorder;
import com.vallazo.util.SettingsStore;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PromotionMenu extends Widget implements PointerListener {

    /**
     * Array order sets the grid through index = col + 2 * row: queen top left, rook top right,
     * bishop bottom left, knight bottom right.
     */
    private static final Piece[] whitePieces = new Piece[] { 
        Piece.WHITE_QUEEN, Piece.WHITE_ROOK, 
        Piece.WHITE_BISHOP, Piece.WHITE_KNIGHT 
    };
    
    private static final Piece[] blackPieces = new Piece[] { 
        Piece.BLACK_QUEEN, Piece.BLACK_ROOK, 
        Piece.BLACK_BISHOP, Piece.BLACK_KNIGHT 
    };  
    
    private final Piece[] pieces;
    private final Image[] pieceImages;
    private final Border border;
    private final int cellSize;
    private int selectedIndex = 0;
    private PromotionListener listener;

    
    public PromotionMenu(PromotionListener listener, boolean whiteToPlay, SettingsStore theme) {
        super();
    	
        if(listener == null) {
        	throw new NullPointerException();
        }
        this.listener = listener;

        if(whiteToPlay) {
            this.pieces = whitePieces;
        } 
        else {
            this.pieces = blackPieces;
        }
        
        this.pieceImages = new Image[4];
        try {
            for(int i = 0; i < pieceImages.length; i++) {
                // The file name comes from the piece's string form; an IOException ends the loop,
                // leaving that image and any after it null, which paint skips.
                this.pieceImages[i] = Image.createImage("/images/pieces/" + pieces[i] + ".png");
            }
        }
        catch(IOException ex) {} // ignore
    	

        this.border = new TitledBorder();
        ((TitledBorder) this.border).setText(Localization.getInstance().getStrings().getString("promote"));
        Insets borderSpace = this.border.getInsets(this);
        // Six pixels of padding on each side of the image, matching the +6 offset in paint; a 24
        // px image gives a 36 px cell. It is read from the first image, so that one must have
        // loaded.
        this.cellSize = pieceImages[0].getWidth() + 12;

        // Ten pixels of margin on each side plus two cells: with 2 px insets and 36 px cells the
        // width is 10 + 10 + 2 + 2 + 72 = 96. The height adds 3 px per row, leaving 3 px above and
        // 3 px below the grid.
        final int width = 10 + 10 + borderSpace.getLeft() + borderSpace.getRight() + 2 * cellSize;
        final int height = borderSpace.getTop() + borderSpace.getBottom() + 2 * (cellSize + 3);

        super.setPointerListener(this);
        super.setSize(width, height);
    }
    

    protected final void paint(Graphics g) {
    	if(border != null) {
        	border.paint(this, g);
    	}
    	
		Insets borderSpace = this.border.getInsets(this);
    	int borderLeft = borderSpace.getLeft();
    	int borderRight = borderSpace.getRight();
    	int borderTop = borderSpace.getTop();
    	int borderBottom = borderSpace.getBottom();
        
    	/* Paint the inside of the frame */
        int innerWidth = getWidth() - (borderLeft + borderRight);
        int innerHeight = getHeight() - (borderTop + borderBottom);
    	
        g.setColor(((TitledBorder) border).getTitleColor().getRgb());
        g.fillRect(borderLeft, borderTop, innerWidth, innerHeight);

        /* Paint all the pieces and the selection marker around the selected one */
        for(int row = 0; row < 2; row++) {
            for(int col = 0; col < 2; col++) {
                int pieceIndex = col + (2 * row);
                int xPos = borderLeft + 10 + (col * cellSize);
                int yPos = borderTop + 3 + (row * cellSize);
                
                if(pieceIndex == this.selectedIndex) {
                	/* Highlight the selected piece with the fill color */
                    g.setColor(((TitledBorder) border).getFillColor().getRgb());
                    g.fillRect(xPos, yPos, cellSize, cellSize);
                }
                if(pieceImages[pieceIndex] != null) {
                    g.drawImage(pieceImages[pieceIndex], xPos + 6, yPos + 6, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }
    
    public final void pointerPressed(int keyCode, int gameAction) {
    }
    
    public final void pointerReleased(int keyCode, int gameAction) {
        // Key codes are checked first; gameAction is consulted only when they leave the index
        // unchanged, so a key that maps to both cannot move the highlight twice.
        int previousIndex = selectedIndex;
        switch(keyCode) {
		case -7: /* soft key*/
		case Canvas.KEY_NUM5:
		    confirmSelection();
		    return;
        case Canvas.KEY_NUM2:
            // Up and down step by 2 and stop at the edge: from index 1, up would give -1, so the
            // index stays 1.
            selectedIndex = selectedIndex - 2 < 0 ? selectedIndex : selectedIndex - 2;
            break;
        case Canvas.KEY_NUM4:
            // Left and right are clamped on the linear range 0..3, not per row: from index 2
            // (bottom left), left gives 1, the top-right cell.
            selectedIndex = selectedIndex - 1 < 0 ? selectedIndex : selectedIndex - 1;
            break;
        case Canvas.KEY_NUM8:
            selectedIndex = selectedIndex + 2 > 3 ? selectedIndex : selectedIndex + 2;
            break;
        case Canvas.KEY_NUM6:
             selectedIndex = selectedIndex + 1 > 3 ? selectedIndex : selectedIndex + 1;
            break;
        }
        
        if(selectedIndex != previousIndex) {
            repaint();
            return;
        }
        
        switch(gameAction) {
		case Canvas.FIRE:
			confirmSelection();
			return;
        case Canvas.UP:
            selectedIndex = selectedIndex - 2 < 0 ? selectedIndex : selectedIndex - 2;
            break;
        case Canvas.LEFT:
            selectedIndex = selectedIndex - 1 < 0 ? selectedIndex : selectedIndex - 1;
            break;
        case Canvas.DOWN:
            selectedIndex = selectedIndex + 2 > 3 ? selectedIndex : selectedIndex + 2;
            break;
        case Canvas.RIGHT:
             selectedIndex = selectedIndex + 1 > 3 ? selectedIndex : selectedIndex + 1;
            break;
        }
        
        if(selectedIndex != previousIndex) {
            repaint();
        }
    }
    
    /**
     * Shared by both confirm paths, the key codes in the first switch and FIRE in the second.
     */
    private final void confirmSelection() {
        getScreen().dismissOverlay();
    	listener.onPromote(pieces[selectedIndex]);
    }
}
