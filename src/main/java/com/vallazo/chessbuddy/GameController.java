package com.vallazo.chessbuddy;

import com.vallazo.chessbuddy.ai.ChessPosition;
import com.vallazo.chessbuddy.ai.Level;
import com.vallazo.chessbuddy.ai.Move;
import com.vallazo.chessbuddy.ai.Piece;
import com.vallazo.chessbuddy.ai.SearchEngine;
import com.vallazo.chessbuddy.ai.SearchResult;
import com.vallazo.chessbuddy.ai.openingbook.OpeningBook;
import com.vallazo.chessbuddy.rms.GameStore;
import com.vallazo.chessbuddy.rms.Preferences;
import com.vallazo.chessbuddy.ui.BoardCursor;
import com.vallazo.chessbuddy.ui.BoardScreen;
import com.vallazo.chessbuddy.ui.BoardView;
import com.vallazo.chessbuddy.ui.PieceSelector;
import com.vallazo.chessbuddy.ui.PromotionListener;
import com.vallazo.ui.PointerListener;
import com.vallazo.ui.ScreenListener;
import com.vallazo.ui.WidgetScreen;
import com.vallazo.util.SettingsListener;
import com.vallazo.util.SettingsStore;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;

/**
 * Game controller.
 * 
 * Handles communication between GUI, game logic and preferences. Maintains the
 * player's preferences. In addition handles all user input.
 */
public final class GameController implements PointerListener, ScreenListener,
		SettingsListener, PromotionListener {

	/** Game running constant. */
	private volatile boolean running;

	/** Computer is thinking. */
	private volatile boolean thinking;

	/** Reference to player's color. */
	private volatile boolean playerWhite;

	/** Reference to main object. */
	private final ChessBuddy app;

	/** Localized strings. */
	private final SettingsStore strings;

	/** Board interface. */
	private final BoardScreen boardScreen;

	/**
	 * Parts of boardScreen, filled in at the end of the constructor from the screen itself.
	 */
	private final BoardView boardView;
	private final PieceSelector pieceIndicator;
	private final BoardCursor cursor;

	/** Board object. */
	private final ChessPosition board;

	/** Search engine. */
	private final SearchEngine engine;

	/** Opening book. */
	private final OpeningBook openingBook;

	/** Enables/disables book. */
	private volatile boolean bookEnabled;

	/** User-changeable preferences. */
	private final SettingsStore gameSettings;

	/** System-preferences. */
	private final SettingsStore resources;

	/** Sound player. */
	private final SoundPlayer sound;

	/**
	 * Creates instance of the controller. Builds the board interface, the
	 * board, the engine and the opening book, and sets the engine level from
	 * the user preferences.
	 * 
	 * @param app_
	 *            Reference to main MIDlet class.
	 *            <p>
	 * @exception IOException
	 *                unrecoverable.
	 */
	public GameController(final ChessBuddy app_) throws IOException {
		this.app = app_;
		strings = Localization.getInstance().getStrings();
		sound = SoundPlayer.getInstance();

		final Preferences lPrefs = Preferences.getInstance();

		gameSettings = lPrefs.getUserPrefs();
		resources = lPrefs.getSystemPrefs();
		// Registered so that a later change to "level" reaches the engine while the app runs.
		gameSettings.addListener(this);

		// create instance of user interface
		boardScreen = new BoardScreen(resources, gameSettings);

		// create board
		board = new ChessPosition();
		// create computer opposition
		engine = new SearchEngine(board);
		// instantiate book
		openingBook = new OpeningBook();

		// attach listener to GUI
		boardScreen.setListener(this);

		// set level in engine
		final Level level = Level.of(gameSettings.getInt("level") - 1);
		engine.setLevel(level);

		// create and attach game store
		final GameStore store = GameStore.getInstance();
		// Hands the live board and screen to the store so it can save and restore the game in
		// progress.
		store.setGame(board);
		store.setBoardScreen(boardScreen);

		boardView = boardScreen.getBoard();
		boardView.setPointerListener(this);
		cursor = boardView.getCursor();
		pieceIndicator = boardScreen.getCapsIndicator();

		running = false;
		thinking = false;
		bookEnabled = false;
	}

	/**
	 * Starts a new game.
	 * 
	 * @exception IllegalStateException
	 *                Game already running.
	 */
	public final synchronized void startGame() throws IllegalStateException {
		// Call stopGame first. A second start while running throws and leaves the current game
		// untouched.
		if (running) {
			throw new IllegalStateException();
		}
		// reset game
		board.reset();
		boardScreen.resetState();

		openingBook.reset();
		// The book is enabled only for fresh games. A resumed position may no longer follow its
		// lines.
		bookEnabled = true;
		// prepare board interface
		playerWhite = gameSettings.getBoolean("playercolor");
		// whiteToMove is true, so the engine moves first only when the player is black.
		applyTurn(playerWhite, true);

		running = true;
	}

	/**
	 * Resumes current game.
	 * 
	 * @throws IllegalStateException
	 *             if the instance is already running.
	 */
	public final synchronized void resumeGame() {
		// The player's colour is taken as the side to move, so after a resume the player always
		// moves first.
		if (running) {
			throw new IllegalStateException();
		}
		// lock book
		bookEnabled = false;
		// determine player color
		playerWhite = board.isWhiteToMove();
		// prepare board interface
		applyTurn(playerWhite, playerWhite);

		running = true;
	}

	/**
	 * Prepares board interface based on player's color. The engine begins if
	 * the player color is black, with the first turn white to move. Otherwise
	 * the engine idles and the board is enabled, waiting for a move in response
	 * to the player's.
	 * 
	 * @param playerWhite
	 *            Player color.
	 * @param whiteToMove
	 *            White to move indicator.
	 */
	private final void applyTurn(final boolean playerWhite,
			final boolean whiteToMove) {
		// The board is flipped by player colour; the engine moves only when it is not the player's
		// turn.
		cursor.reset();
		final Piece[] pieces = board.getBoard();
		boardView.setFlipped(playerWhite);
		boardView.setPieces(pieces);
		pieceIndicator.setOrientation(playerWhite);
		pieceIndicator.setPieces(pieces);
		if (playerWhite == whiteToMove) {
			boardScreen.setSwitchOn(true);
			boardScreen.setClockRunning(true, false);
			cursor.setVisible(true);
		} else {
			boardScreen.setSwitchOn(false);
			boardScreen.setClockRunning(false, true);
			cursor.setVisible(false);
			// start thinking on automove
			setThinking(true);
			playComputerMove();
		}
	}

	/**
	 * Executes stop.
	 * 
	 * @exception IllegalStateException
	 *                Game not running.
	 */
	public final synchronized void stopGame() {
		if (!running) {
			throw new IllegalStateException();
		}
		// stop engine
		if (engine.isRunning()) {
			engine.stop();
		}
		// wait for thinking to end
		while (thinking) {
			try {
				wait();
			} catch (InterruptedException ie) {
				// ignored
			}
		}
		// prepare interface for main menu
		boardScreen.setClockRunning(false, false);
		cursor.setVisible(false);

		running = false;
	}

	/**
	 * Shows board interface.
	 */
	public final void showBoard() {
		app.setScreen(boardScreen);
	}
	
	/**
	 * Indicates whether a game is running.
	 * 
	 * @return True if running.
	 */
	public final synchronized boolean isRunning() {
		return running;
	}
	
	/**
	 * Indicates whether the engine is thinking.
	 * 
	 * @return True if computer is thinking.
	 */
	public final synchronized boolean isThinking() {
		return thinking;
	}
	
	/**
	 * Updates thinking state of the engine. Also notifies any waiters.
	 * 
	 * @param thinking_
	 *            Computer is thinking.
	 */
	private final synchronized void setThinking(final boolean thinking_) {
		this.thinking = thinking_;
		notifyAll();
	}

	/**
	 * Plays automove.
	 */
	private final void playComputerMove() {
		new Thread() {
			public final void run() {
				// obtain move from engine
				SearchResult result;
				if (bookEnabled) { // take random move from book
					Move move;
					if ((move = openingBook.pickRandomMove()) != null) {
						// The book move is applied here. The engine only searches if the book
						// fails or runs out.
						if (!board.makeLegalMove(move)) {
							// book move rejected, fall back to the engine
							bookEnabled = false;
							result = engine.search();
						} else {
							// Book moves never end a game.
							result = new SearchResult(move, SearchResult.ONGOING);
						}
					} else { // no moves left
						bookEnabled = false;
						result = engine.search();
					}
				} else { // use engine
					result = engine.search();
				}
				// disable thinking
				boardScreen.resetSwitch();
				boardScreen.setClockRunning(false, false);
				// exit gracefully if null, as a result of stop
				if (result == null) {
					setThinking(false);
					return;
				}
				// result not null, play automove
				sound.play("/sounds/floop.mid", "audio/midi");
				final Move move;
				if ((move = result.getMove()) != null) {
					// if move not from book perform
					if (!bookEnabled) {
						board.makeMove(move);
						board.resetPly();
					}
					// update board
					boardView.animateMove(move);
					boardView.setPieces(board.getBoard());
					pieceIndicator.setPieces(board.getBoard());
				}
				// determine end of game
				// at low depth, an ongoing game without legal moves is a stalemate
				int outcome = result.getOutcome();
				// At depths below 2 the engine may report "ongoing" when there is no legal reply,
				// so the stalemate check is done here.
				if (engine.getLevel().getDepth() < 2) { 
					if (outcome == SearchResult.ONGOING && !board.hasLegalMove()) {
						outcome = SearchResult.STALEMATE;
					}
				}

				// report outcome
				switch (outcome) {
				case SearchResult.ONGOING:
						// activate interface
					boardScreen.setSwitchOn(true);
					if (board.isInCheck(playerWhite)) {
						boardScreen.showMessage(strings.getString("check"), strings
								.getString("check2"), 2500L);
						sound.play("/sounds/cosmic.mid", "audio/midi");
					}
					boardScreen.setClockRunning(true, false);
					cursor.setVisible(true);
					break;
				case SearchResult.PLAYER_WINS:
					running = false;
					boardScreen.setSwitchOn(true);
					boardScreen.showMessage(strings.getString("win"), strings
							.getString("win2"), -1);
					break;
				case SearchResult.PLAYER_LOSES:
					running = false;
					boardScreen.setSwitchOn(true);
					boardScreen.showMessage(strings.getString("lose"), strings
							.getString("lose2"), -1);
					break;
				case SearchResult.STALEMATE:
					running = false;
					boardScreen.setSwitchOn(true);
					boardScreen.showMessage(strings.getString("stalemate"), strings
							.getString("stalemate2"), -1);
					break;
				case SearchResult.REPETITION:
					running = false;
					boardScreen.setSwitchOn(true);
					boardScreen.showMessage(strings.getString("rep"), strings
							.getString("rep2"), -1);
					break;
				}

				if (outcome != SearchResult.ONGOING) {
					// show result
					app.getDisplay().vibrate(500);
					sound.play("/sounds/cosmic.mid", "audio/midi");
				}

				// Cleared last, so stopGame and key input wait until every screen update is done.
				setThinking(false);
			}
		}.start();
	}

	/**
	 * Plays a single player move.
	 * 
	 * @param move
	 *            Move to execute.
	 */
	private final void makeMove(final Move move) {

		// perform
		if (board.makeLegalMove(move)) {
			// Thinking is set at once, in the caller, so the player cannot make a second move
			// while the worker thread starts.
			setThinking(true);
			// check move in book
			if (bookEnabled) {
				// The player's move moves the book along. A move that is not in the book switches
				// to the engine for the rest of the game.
				if (!openingBook.selectMove(move)) {
					// exit to normal engine play by locking book
					bookEnabled = false;
				}
			}
			// The animation and the engine search run off the event thread, so the UI stays
			// responsive.
			new Thread() {
				public final void run() {
					// apply to game board
					sound.play("/sounds/floop.mid", "audio/midi");
					cursor.setVisible(false);
					boardScreen.setClockRunning(false, false);
					boardView.animateMove(move);
					boardView.setPieces(board.getBoard());
					pieceIndicator.setPieces(board.getBoard());
					boardScreen.setSwitchOn(false);
					boardScreen.setClockRunning(false, true);

					// Chains straight into the engine reply. Thinking stays true until that thread
					// clears it.
					playComputerMove();
				}
			}.start();
		} else {
			// handle rejected move
			boardScreen
					.showMessage(strings.getString("illegal"), strings
							.getString("illegal2"), 2500);
			sound.play("/sounds/cosmic.mid", "audio/midi");
		}
	}

	/**
	 * Shows the main menu when this screen is hidden.
	 * 
	 * @param screen
	 *            Screen concerned.
	 */
	public final void onScreenHidden(final WidgetScreen screen) {
		app.showMenu();
	}

	/**
	 * Selects the current square when a game is running and the engine is
	 * idle.
	 * 
	 * @param screen
	 *            Screen concerned.
	 */
	public final void onScreenShown(final WidgetScreen screen) {
		// Input is ignored while the engine thinks or no game is running.
		if (thinking || !running) {
			// user can not interact while in thinking mode
			// user can not interact unless running
		} else {
			selectSquare();
		}
	}

	/**
	 * Handles a released key.
	 * 
	 * @param key
	 *            Pressed key.
	 * @param gameAction
	 *            Game action of the key.
	 */
	public final void pointerReleased(final int key, final int gameAction) {
		handleKey(key, gameAction);
	}

	/**
	 * Handles a pressed key.
	 * 
	 * @param key
	 *            Pressed key.
	 * @param gameAction
	 *            Game action of the key.
	 */
	public final void pointerPressed(final int key, final int gameAction) {
		handleKey(key, gameAction);
	}

	/**
	 * Performs the action of a key. The number keys move the cursor, 0 clears
	 * the selection and 5 selects a square or makes the move. Other keys are
	 * handled by their game action.
	 * 
	 * @param keyCode
	 *            Key that is being held.
	 * @param gameAction
	 *            Game action of the key.
	 */
	private final void handleKey(final int keyCode, final int gameAction) {
		// filter events
		if (thinking || !running) {
			// user can not interact while in thinking mode
			// user can not interact unless running
			return;
		}
		switch (keyCode) {
		case Canvas.KEY_NUM0:
			cursor.setSelected(false);
			return;
		case Canvas.KEY_NUM1:
			cursor.moveUpLeft();
			return;
		case Canvas.KEY_NUM2:
			cursor.moveUp();
			return;
		case Canvas.KEY_NUM3:
			cursor.moveUpRight();
			return;
		case Canvas.KEY_NUM4:
			cursor.stepPrevious();
			return;
		case Canvas.KEY_NUM5:
			selectSquare();
			return;
		case Canvas.KEY_NUM6:
			cursor.stepNext();
			return;
		case Canvas.KEY_NUM7:
			cursor.moveDownLeft();
			return;
		case Canvas.KEY_NUM8:
			cursor.moveDown();
			return;
		case Canvas.KEY_NUM9:
			cursor.moveDownRight();
			return;
		default:
			// navigation by game action
			switch (gameAction) {
			case Canvas.UP:
				cursor.moveUp();
				return;
			case Canvas.LEFT:
				cursor.stepPrevious();
				return;
			case Canvas.RIGHT:
				cursor.stepNext();
				return;
			case Canvas.DOWN:
				cursor.moveDown();
				return;
			case Canvas.FIRE:
				selectSquare();
				break;
			default:
				break;
			}
			return;
		}
	}

	/**
	 * Selects current square or makes actual move. Latter case handles
	 * promotion.
	 */
	private final void selectSquare() {
		// handle keys on board
		if (cursor.getSelectedSquare() == -1) {
			// if no old location and piece, fail
			if (boardView.isSelectedOwnedByMover()) {
				cursor.setSelected(true);
			}
		} else {
			// make selected move
			final int fromSquare = cursor.getSelectedSquare();
			final int toSquare = cursor.getCursorSquare();
			final Piece[] position = board.getBoard();
			// promotion: let the player choose the piece
			if (position[fromSquare] == Piece.WHITE_PAWN
					&& fromSquare >= 8
					&& fromSquare <= 15
					&& board.canMove(fromSquare, toSquare)) {
				// The move is made later, in onPromote, so the selection is kept here.
				boardScreen.showPromotionDialog(this, true);
				return;
			} else if (position[fromSquare] == Piece.BLACK_PAWN
					&& fromSquare >= 48
					&& fromSquare <= 55
					&& board.canMove(fromSquare, toSquare)) {
				boardScreen.showPromotionDialog(this, false);
				return;
			} else {
				final Move move = new Move(fromSquare, toSquare);
				cursor.setSelected(false);
				makeMove(move);
			}
		}
	}

	/**
	 * Makes the selected move, promoting to the chosen piece.
	 */
	public final void onPromote(final Piece pieceToPromoteTo) {
		// Uses the selection kept while the dialog was open; the player cannot move the cursor in
		// between.
		final Move move = new Move(cursor.getSelectedSquare(),
				cursor.getCursorSquare(), null, pieceToPromoteTo,
				0);
		cursor.setSelected(false);
		makeMove(move);
	}

	/**
	 * Pauses internal activity.
	 */
	public final void pause() {
		if (isThinking()) {
			engine.pause();
		}
		boardScreen.pauseClocks();
	}

	/**
	 * Resumes internal activity.
	 */
	public final void resume() {
		engine.resume();
		boardScreen.resumeClocks();
	}

	/**
	 * Handles change in game parameters. This method ensures correct setting of
	 * search level.
	 * 
	 * @param from
	 *            Settings store. It is already updated on method call.
	 * @param key
	 *            Setting that is being changed.
	 * @param oldValue
	 *            Old value.
	 * @param newValue
	 *            New value.
	 */
	public final void onValueChanged(final SettingsStore from,
			final String key, final String oldValue, final String newValue) {
		if (!key.equals("level")) {
			return;
		}
		// sets computer level to the new value
		engine.setLevel(Level.of(Integer.parseInt(newValue) - 1));
	}
}
