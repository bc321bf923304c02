/*
 * Full-screen splash that shows a centred logo on white, then after two seconds slides a top and a
 * bottom image together over black, and finally switches the Display to the next screen.
 * startAnimation starts a Timer whose task advances offset and repaints, and also starts the
 * music; paint reads offset to choose the logo frame or the sliding frame. Without a call to
 * startAnimation, offset stays 0 and only the logo is drawn.
 */
package com.vallazo.chessbuddy.ui;

import com.vallazo.chessbuddy.SoundPlayer;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashCanvas extends Canvas
{
    private Display display;
    private Displayable nextDisplayable;
    private Image topImage;
    private Image bottomImage;
    private Image buffer;
    private Timer timer;
    /**
     * Written by the timer thread and read by paint, hence volatile; 0 selects the logo frame.
     */
    private volatile int offset;
    
    
    public SplashCanvas(Display display, Displayable nextDisplayable)
        throws IOException
    {
        this.display = display;
        this.nextDisplayable = nextDisplayable;
        setFullScreenMode(true);
    }
    
    
    public final void startAnimation() {
        TimerTask animationTask = new TimerTask() {
            public final void run() {
                // Steps of 4 up to 80 (20 ticks), of 2 up to 106 (13 ticks), then of 1 until it
                // passes 160 (55 ticks): 88 ticks of 30 ms, about 2.6 s after the 2 s delay.
                if(offset < 80) {
                    offset += 4;
                } else if(offset < 106) {
                    offset += 2;
                } else {
                    offset++;
                }
                if(offset > 160) {
                    timer.cancel();
                    
                    // Pause before showing the next screen
                    try {
                        // The pause runs on the timer thread after cancel, so no further ticks
                        // follow.
                        Thread.sleep(1400);
                    }
                    catch(InterruptedException ex) {} // ignore
                    display.setCurrent(nextDisplayable);
                    return;
                }
                SplashCanvas.this.repaint();
                SplashCanvas.this.serviceRepaints();
            }
        };
        timer = new Timer();
        offset = 0;
        timer.schedule(animationTask, 2000, 30);
        
        SoundPlayer player = SoundPlayer.getInstance();
        player.play("/sounds/stars.mid", "audio/midi");
    }
    
    public final void paint(Graphics g) {
        if(isDoubleBuffered()) {
            drawSplash(g);
        }
        else {
            // Manually implement double-buffering
            if(buffer == null) {
                // Created once at the canvas size on the first paint, then reused.
                buffer = Image.createImage(getWidth(), getHeight());
            }
            // A new Graphics is taken each frame, so the clip set in drawSplash does not build up
            // across frames.
            Graphics bufferGraphics = buffer.getGraphics();
            drawSplash(bufferGraphics);
            
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    private final void drawSplash(Graphics g) {
        if(offset == 0) {
            // Draw the company logo
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            
            try {
                Image coffeeLogo = Image.createImage("/images/splash/coffeelogo.png");
                g.drawImage(coffeeLogo, getWidth()/2 - coffeeLogo.getWidth()/2, getHeight()/2 - coffeeLogo.getHeight()/2, Graphics.TOP | Graphics.LEFT);
            }
            catch(IOException ex) {} // ignore
            return;
        }
        
        // Clear the background
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());

        if(topImage == null) {
            try {
                topImage = Image.createImage("/images/splash/splashimage_top.png");
                bottomImage = Image.createImage("/images/splash/splashimage_bottom.png");
            }
            catch(IOException ex) {} // ignore
        }
        
        // Clipping region
        final int x = getWidth()/2 - (topImage.getWidth()/2);
        final int y = getHeight()/2 - (topImage.getHeight());
        final int width = topImage.getWidth();
        final int height = topImage.getHeight() * 2;
        // The clip is two image heights tall and centred. The top image starts one height above it
        // and moves down by offset; the bottom starts at its lower edge and moves up. With 100 px
        // halves they meet at offset 100.
        g.clipRect(x, y, width, height);

        // Splash image
        g.drawImage(topImage, x, y + offset - (height / 2), Graphics.TOP | Graphics.LEFT);
        g.drawImage(bottomImage, x, y+height - offset, Graphics.TOP | Graphics.LEFT);
        return;
    }
}
