/*
 * A game screen that places a board view, two chess clocks, a move switch and a piece selector at
 * positions read from settings, over a skin-specific bottom image. It records which clocks should
 * run (leftClockOn, rightClockOn) apart from whether they are actually running, so that pausing,
 * resuming, hiding and showing can stop and restart them. The left clock also stops while the
 * screen is hidden; the right one stops only on pause. Messages and promotion menus appear as
 * centered overlays under a shared lock. saveState and loadState carry the two clocks' elapsed
 * seconds as two ints.
 */
package com.vallazo.chessbuddy.ui;

import com.vallazo.ui.PointerListener;
import com.vallazo.ui.Widget;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.ui.widgets.MessageComponent;
import com.vallazo.util.SettingsStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoardScreen extends WidgetScreen {

    private final BoardView board;

    private final PieceSelector capsIndicator;

    private final ChessClock clock1;

    private final ChessClock clock2;

    private final MoveSwitch switchButton;

    private final SettingsStore settings;

    /**
     * A monitor that serializes the overlay changes made by showMessage and showPromotionDialog. A
     * timed message keeps it while it sleeps, so a promotion menu requested in that time waits
     * until the message is gone.
     */
    private final byte[] lock = new byte[0];

    private volatile Image bottomImage;

    /**
     * These flags hold whether each clock should be running. They are kept apart from the clocks'
     * own state so the wish survives pauses and hiding.
     */
    private boolean leftClockOn;

    private boolean rightClockOn;

    /**
     * True between pauseClocks() and resumeClocks(). While it is set, setClockRunning and
     * showNotify start no clock.
     */
    private boolean paused;

    public BoardScreen(SettingsStore settings, SettingsStore skinSettings) throws IOException {
        this.settings = settings;

        // The skin name picks the image folders; for example, boardcolor 2 gives skin2 and
        // /images/skin2/bottom.png.
        String skinName = "skin" + skinSettings.getInt("boardcolor");
        
        loadBottomImage(skinName);

        this.board = new BoardView(skinName, settings);
        this.clock1 = new ChessClock(skinName, settings);
        this.clock2 = new ChessClock(skinName, settings);
        this.switchButton = new MoveSwitch(skinName, settings);
        this.capsIndicator = new PieceSelector(skinName, settings);

        placeWidgets(settings);
        this.leftClockOn = this.rightClockOn = false;
        this.paused = false;

        addWidget(this.board);
        addWidget(this.clock1);
        addWidget(this.clock2);
        addWidget(this.switchButton);
        addWidget(this.capsIndicator);
        updateFocus();
    }
    
    private final void placeWidgets(SettingsStore layout) {
        // board
        int locationX = layout.getInt("boardscreen_location_x_board");
        int locationY = layout.getInt("boardscreen_location_y_board");
        this.board.setPosition(locationX, locationY);

        // clock1
        locationX = layout.getInt("boardscreen_location_x_clock1");
        locationY = layout.getInt("boardscreen_location_y_clock1");
        this.clock1.setPosition(locationX, locationY);

        // clock2
        locationX = layout.getInt("boardscreen_location_x_clock2");
        locationY = layout.getInt("boardscreen_location_y_clock2");
        this.clock2.setPosition(locationX, locationY);
        
        // switch
        locationX = layout.getInt("boardscreen_location_x_switch");
        locationY = layout.getInt("boardscreen_location_y_switch");
        this.switchButton.setPosition(locationX, locationY);
        
        //caps
        locationX = layout.getInt("boardscreen_location_x_caps");
        locationY = layout.getInt("boardscreen_location_y_caps");
        this.capsIndicator.setPosition(locationX, locationY);
    }

    private final void loadBottomImage(String skinName) throws IOException {
        this.bottomImage = Image.createImage("/images/" + skinName + "/bottom.png");
    }

    /**
     *
     * @param title Must be non-null.
     * @param text Must be non-null.
     * @param messageTime -1 to show the message until the user clicks it, or a non-negative value measured in milliseconds.
     * @throws NullPointerException
     * @throws IllegalArgumentException When messageTime is negative and not -1
     */
    public void showMessage(final String title, final String text, final long messageTime) {
        if ((title == null) || (text == null)) {
            throw new NullPointerException();
        } else if ((messageTime < 0) && (messageTime != -1L)) {
            throw new IllegalArgumentException();
        } else {
            // The work runs on a new thread so a timed message can sleep without blocking the
            // caller. The call returns before the overlay appears.
            new Thread() {

                public void run() {
                    synchronized (lock) {
                        MessageComponent msg = new MessageComponent(title, text, settings);
                        // Centers the message. On a 240-pixel-wide screen, a 200-pixel-wide
                        // message gets x = 120 - 100 = 20.
                        msg.setPosition((getWidth() / 2) - (msg.getWidth() / 2), (getHeight() / 2) - (msg.getHeight() / 2));

                        // Whatever overlay was showing before this message, such as a promotion
                        // menu, is shown again when the message goes away.
                        Widget previous = getOverlay();
                        showOverlay(msg);

                        if (messageTime != -1L) {
                            // message will get cleared automatically
                            try {
                                Thread.sleep(messageTime);
                            } catch (InterruptedException e) {
                                // ignore
                            }

                            if (previous != null) {
                                showOverlay(previous);
                            } else {
                                dismissOverlay();
                            }

                        } else {
                            // wait for user to touch the screen
                            msg.setPointerListener(new PointerListener() {

                                public void pointerPressed(int x, int y) {
                                    // ignore
                                }

                                // Releasing the pointer, not pressing it, dismisses the message.
                                // By then run() has left the synchronized block, so the lock is no
                                // longer held.
                                public void pointerReleased(int x, int y) {
                                    if (previous != null) {
                                        showOverlay(previous);
                                    } else {
                                        dismissOverlay();
                                    }
                                }

                            });
                        }
                    }
                }
            }.start();
        }
    }

    /**
     * Shows the supplied dialog in a centered PromotionMenu.
     * @throws NullPointerException
     */
    public void showPromotionDialog(PromotionListener dialog, boolean isPlayerToMove) {
        if (dialog == null) {
            throw new NullPointerException();
        }

        // Taking the lock keeps the menu from appearing while a message thread is switching
        // overlays.
        synchronized (this.lock) {
            PromotionMenu menu = new PromotionMenu(dialog, isPlayerToMove, settings);
            menu.setPosition((getWidth() / 2) - (menu.getWidth() / 2), (getHeight() / 2) - (menu.getHeight() / 2));
            showOverlay(menu);
        }
    }

    public BoardView getBoard() {
        return this.board;
    }

    public PieceSelector getCapsIndicator() {
        return this.capsIndicator;
    }

    public void setSwitchOn(boolean on) {
        switchButton.setOn(on);
    }
    
    public void resetSwitch() {
        switchButton.stopBlink();
    }

    /**
     * Starts or stops the clocks according to the two
     * provided args. Also sets the leftClockOn and rightClockOn
     * state variables, which resumeClocks() looks up
     * when restarting the clocks after a pause.
     */
    public synchronized void setClockRunning(boolean leftOn, boolean rightOn) {
        // The wanted state is stored before any start or stop, even when a clock can't start yet,
        // so resumeClocks() and showNotify() can start it later.
        this.leftClockOn = leftOn;
        this.rightClockOn = rightOn;

        // start/stop left (clock1) clock
        if (leftOn) {
            // The left clock starts only while this screen is shown; the right clock starts
            // whether or not the screen is shown.
            if (!this.clock1.isRunning() && (this.isShown() && !this.paused)) {
                this.clock1.start();
            }
        } else {
            if (this.clock1.isRunning()) {
                this.clock1.stop();
            }
        }

        // start/stop right (clock2) clock
        if (rightOn) {
            if (!this.clock2.isRunning() && !this.paused) {
                this.clock2.start();
            }
        } else {
            if (this.clock2.isRunning()) {
                this.clock2.stop();
            }
        }
    }

    public synchronized void pauseClocks() {
        this.paused = true;

        // terminate active clocks if necessary
        if (this.rightClockOn && this.clock2.isRunning()) {
            this.clock2.stop();
        }
        if (this.leftClockOn && this.clock1.isRunning()) {
            this.clock1.stop();
        }
    }

    public synchronized void resumeClocks() {
        this.paused = false;

        // restart paused clock (clock2)
        if (this.rightClockOn && !this.clock2.isRunning()) {
            this.clock2.start();
        }

        // restart left clock only if this screen is currently shown
        if (this.leftClockOn && this.isShown() && !this.clock1.isRunning()) {
            this.clock1.start();
        }
    }

    /**
     * Only the left clock stops while the screen is hidden; showNotify() restarts it unless the
     * clocks are paused.
     */
    public synchronized void hideNotify() {
        // stop left clock, if it's running
        if (this.leftClockOn && this.clock1.isRunning()) {
            this.clock1.stop();
        }

        super.hideNotify();
    }

    public synchronized void showNotify() {
        // start left clock, if not running and should be; resumeClocks() restarts it after a pause
        if (this.leftClockOn && !this.paused && !this.clock1.isRunning()) {
            this.clock1.start();
        }

        super.showNotify();
    }

    /**
     * loadState calls this before it reads, so a loaded game begins with both clocks marked
     * unwanted and reset before their saved times are applied.
     */
    public synchronized void resetState() {
        this.leftClockOn = this.rightClockOn = false;
        this.clock1.reset();
        this.clock2.reset();
    }

    public synchronized void saveState(OutputStream out) throws IOException {
        if (out == null) {
            throw new NullPointerException();
        } else {
            // The DataOutputStream is flushed but not closed, so the caller's stream stays open
            // for data written after it.
            DataOutputStream dout = new DataOutputStream(out);

            // Layout: left clock seconds, then right clock seconds, 8 bytes in all. loadState
            // reads them back in the same order.
            dout.writeInt(this.clock1.getElapsedSeconds());
            dout.writeInt(this.clock2.getElapsedSeconds());

            dout.flush();
        }
    }

    public synchronized void loadState(InputStream in) throws IOException {
        if (in == null) {
            throw new NullPointerException();
        } else {
            resetState();
            
            // This wrapper is not closed either, which leaves the rest of the stream to the next
            // reader.
            DataInputStream din = new DataInputStream(in);

            this.clock1.setElapsedSeconds(din.readInt());
            this.clock2.setElapsedSeconds(din.readInt());
        }
    }

    /**
     * The background consists only of bottom.png, with its top-left corner at x 0, y 280; nothing
     * else is filled.
     */
    protected final void paintBackground(Graphics g) {
        // paint background: bottom.png
        g.drawImage(this.bottomImage, 0, 280, Graphics.TOP | Graphics.LEFT);
    }

}
