/*
 * Runs a two-seat mahjong game on a MIDP Canvas: run() loads images and sound, then loops at
 * settings[5] frames per second, polling keys, stepping a screen state machine held in
 * settings[10] and asking paint() for a frame. run() and paint() share the static settings and
 * flags arrays and hand off through settings[7]: 1 means a frame is wanted, 2 means paint() is
 * drawing, 0 means done, and the loop waits for 0 before it goes on. During play (screen 18)
 * updateState() steps a round state machine kept in mode for seat 0, the computer, and seat 1, the
 * player. layoutPlayer() copies each seat's hand, discards and melds into int grids that paint()
 * draws. Progress, scores and a suspended tournament round are kept as decimal-text records in one
 * RecordStore, and all drawing uses half-resolution coordinates that are doubled on output.
 */
package com.velsalor.game;

import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Implements Runnable so run() can own the frame loop while the display thread calls paint() and
 * the key callbacks; the two sides meet only through the static arrays and the key counters.
 */
final class MahjongCanvas extends Canvas implements Runnable {

	/**
	 * Startup counter that advancePhase() moves 1 → 2 → 3 and then leaves at 3. paint() draws
	 * nothing in phase 1, stores the Graphics object and font in phase 2, and draws normally in
	 * phase 3.
	 */
	private static int phase;

	/**
	 * Owning MIDlet; used to quit and as the Display target for the error alert.
	 */
	public static StMahjong midlet;

	/**
	 * Screen-level registers shared by run() and paint(): 0/1 screen size, 2/3 play-area offset, 5
	 * frames per second, 7 paint handshake, 8 first-frame flag, 9 loading percent, 10 current
	 * screen, 12 sound flag (0 means music plays), 14 copy of 12, 20 step within a screen, 21
	 * frames on this screen, 22 screen paint() draws, 23 paint sub-step (0 forces a full redraw),
	 * 24 paint counter, 25 main-menu cursor, 26 chosen opponent kind, 27 in-game menu cursor (-1
	 * closed), 28 screen after the results, 29 menu cursor that paint() sees.
	 */
	public static int[] settings;

	private static boolean fullScreen;

	/**
	 * Captured on the first phase-2 paint and reused by every later frame, so later frames draw
	 * through it rather than through the gc argument, except where gc is named directly.
	 */
	private static Graphics graphics;

	private static Font font;

	private static Image[] images;

	private MidiPlayer soundPlayer;

	private String[] midFileNames = new String[] { "0.mid", "1.mid", "2.mid", "3.mid", "4.mid", "5.mid" };

	/**
	 * Round and redraw registers. Slots 4, 5 and 6 mark the top seat, the centre and the bottom
	 * seat as dirty (-1) or clean (0); on menus slot 4 instead caches the cursor last drawn. Slots
	 * 37 and 38 ask for hand-only redraws, 15 and 16 are the step and frame counters of the
	 * current mode, 14 is 1 in a tournament match, 17 is the tournament stage, 18 holds the unlock
	 * bits saved in record 4, 20 is a tile or option picked for a call, 32 selects an overlay (2
	 * score sheet, 3 save prompt), 33-35 page the score sheet and 36 holds the exhaustive-draw
	 * bits.
	 */
	private static int[] flags;

	/**
	 * Round shared by both MahjongAi instances; mode 0 replaces it at the start of each match.
	 */
	private MahjongRound round;

	/**
	 * Seat 0 is the computer, drawn at the top. Seat 1 is the player, drawn at the bottom: mode 0
	 * sets players[1].mode to 0, which is the branch that reads keys.
	 */
	private MahjongAi[] players = new MahjongAi[2];

	/**
	 * Seat whose turn it is; after a claimed discard it moves to the claiming seat.
	 */
	private int currentSeat;

	private int mode;

	/**
	 * Seat that starts the match, picked at random in mode 0; it also breaks a points tie when
	 * advanceRound() hands out leftover riichi sticks, and it places the dealer marker in paint().
	 */
	private int parentSeat;

	private int winnerSeat;

	/**
	 * With roundInWind, counts the hands of a match: wind is 0 or 1 and roundInWind is 1 or 2 (see
	 * advanceRound()).
	 */
	private int wind;

	private int roundInWind;

	/**
	 * Character index per seat into playerNames, avatarImages and messageTable; seat 1 is only
	 * ever set to 0, the player.
	 */
	private int[] playerKinds = new int[2];

	/**
	 * -1 until a hand or a match is decided, then the winning seat for the score sheet and the
	 * results screen.
	 */
	private int winner = -1;

	/**
	 * Sixteen wall tiles shown in the centre as eight stacked pairs. Zeros draw face down, and
	 * mode 2 writes the dora indicators (plus one) into slots 5, 7, 9 and so on.
	 */
	private int[] displayTiles;

	/**
	 * Per seat, 14 slots of tile code plus one, with the drawn tile appended after the sorted
	 * hand; 0 marks an empty slot, so every tile code must be at least 0.
	 */
	private int[][] handTiles;

	/**
	 * Per seat, 54 discard slots in discard order, tile code plus one, 0 when empty.
	 */
	private int[][] discards;

	/**
	 * Per seat, 16 meld slots laid out by layoutPlayer(); negative entries are drawn face down.
	 */
	private int[][] melds;

	private int displayCount;

	/**
	 * Counts kan replacement draws; paint() hides one more centre wall tile for each.
	 */
	private int drawCount;

	/**
	 * Filled handTiles slots per seat, counting the drawn tile; the discard cursor wraps within
	 * this count.
	 */
	private int[] handSizes = new int[2];

	/**
	 * Action code waiting to run: 0 pass or discard, 1 pung, 2 chow, 3 kan, 4 riichi, 5 ron, 6
	 * tsumo in mode 6 but "no call" in mode 10; -1 means none.
	 */
	private int pendingAction = -1;

	/**
	 * Tile in flight: [0] is the tile code (0 idle, negative face down), [1]/[2] its current
	 * position and [3]/[4] its target in half-resolution units; updateState() moves it each frame.
	 */
	private int[] animTile;

	/**
	 * Tournament running total, kept in hundreds in record 6.
	 */
	private long accumulatedScore;

	/**
	 * Kept in hundreds in record 3, so a stored 123 loads as 12300.
	 */
	private long bestScore = 0;

	/**
	 * With riichiSticks, the repeat counter and the riichi deposits; clampScores() caps each at
	 * 99.
	 */
	private int honbaCount;

	private int riichiSticks;

	private int selection = 0;

	/**
	 * Keeps the opponent cursor of screen 15 between visits.
	 */
	private int savedSelection = 0;

	/**
	 * Index of the bottom-hand tile under the discard cursor, -1 when no cursor is shown.
	 */
	private int tileCursor = -1;

	/**
	 * Index into actionList while the player picks an action; paint() shows the picker while it is
	 * 0 or more, and -1 closes it.
	 */
	private int actionCursor = -1;

	/**
	 * Index into callOptions while the player picks which kan or chow to make, -1 otherwise.
	 */
	private int callCursor = -1;

	/**
	 * Row of the save prompt (0 save and leave, 1 continue), also the choice on screen 21; -1
	 * means no prompt.
	 */
	private int confirmChoice = -1;

	/**
	 * Codes offered to the player; whenever a real option is offered, a 0 (pass) entry is appended
	 * last.
	 */
	private int[] actionList = new int[8];

	private int actionCount;

	/**
	 * One row per kan or chow option: [0] counts the matched hand positions, [2] holds the kan
	 * tile code, and [3] onward hold the handTiles indexes that paint() highlights.
	 */
	private int[][] callOptions;

	private int optionCount;

	private Random random = new Random();

	/**
	 * One or two lines from messageTable shown in the speech bubble; null hides the bubble.
	 */
	private String[] message;

	private int[] scoreLines = new int[50];

	/**
	 * Limit-hand title set in mode 7, or null when the hand earns none.
	 */
	private String scoreTitle;

	/**
	 * One-based index into discards[1] that paint() outlines; 0 means none. layoutPlayer() resets
	 * it, and so does any response chosen in mode 10.
	 */
	static int furitenDiscard;

	/**
	 * Indexed by [character kind][action code]: 1 pung, 2 chow, 3 kan, 4 riichi, 5 ron, 6 tsumo,
	 * then 7 and 8 for the end-of-match line. Row 0 is empty because kind 0 is the player.
	 */
	private static final String[][][] messageTable = { new String[0][],
			new String[][] { new String[0], { "碰！" }, { "吃！" }, { "杠！" }, { "听牌！" }, { "胡！" }, { "自摸！" }, { "太轻松啦！" }, { "算你行!!!", "  " } },
			new String[][] { new String[0], { "碰！" }, { "吃！" }, { "杠！" }, { "听牌！" }, { "胡！" }, { "自摸！" }, { "不好意思啦！" }, { "我受教了" } },
			new String[][] { new String[0], { "碰！" }, { "吃！" }, { "杠！" }, { "听牌！" }, { "胡！！！" }, { "自摸！！！" }, { "灭杀！" }, { "……" } } };

	/**
	 * Indexed by character kind; 0 is the player.
	 */
	private static final String[] playerNames = { "玩家", "丹　", "春丽　", "豪鬼　" };

	/**
	 * Avatar sprite ids by character kind, parallel to playerNames.
	 */
	private static final int[] avatarImages = { 44, 32, 33, 34 };

	/**
	 * Outputs of computeTilePos(); paint() also reads them after a drawing loop, for the cursor
	 * strip.
	 */
	private int drawX;

	private int drawY;

	/**
	 * Draws the help, about and confirm dialogs and holds their scroll limits.
	 */
	private InfoScreen popup = null;

	/**
	 * While set, the main menu shows the sound toggle instead of the item list, and the soft keys
	 * act on it.
	 */
	private boolean soundMenuOpen = false;

	/**
	 * In-game "return to main menu" confirmation; while set it takes all input and replaces the
	 * in-game menu drawing.
	 */
	private boolean returnDialog = false;

	/**
	 * Exit confirmation; while set it takes all input and paint() draws only the dialog.
	 */
	private boolean exitDialog = false;

	private boolean transitionFlag = false;

	private Image background = null;

	/**
	 * Set by hideNotify(). While set, run() only watches the left soft key and paint() draws the
	 * pause screen.
	 */
	private boolean paused = false;

	/**
	 * Remembered so that turning sound back on restarts the last requested track with its mode.
	 */
	private int lastTrack = -1;

	private int lastTrackMode = -1;

	// Per sprite: source image, packed source offset (x << 8 | y), packed size (w << 8 | h).
	private static final int[][] spriteTable = { new int[0], new int[0], new int[0], new int[] { -1 }, new int[] { -1 },
			new int[] { -1 }, new int[] { -1 }, new int[] { -1 }, new int[] { -1 }, new int[] { -1 }, new int[0],
			new int[0], new int[0], new int[0], new int[0], new int[] { 15, 0, 4364 }, new int[] { 15, 12, 4364 },
			new int[] { 17, 0, 3590 }, new int[] { 17, 6, 3590 }, new int[0], new int[] { 20, 0, 1032 },
			new int[] { 20, 1024, 1032 }, new int[] { 20, 2048, 1032 }, new int[] { 20, 3072, 1032 },
			new int[] { 20, 4096, 1032 }, new int[] { 20, 5120, 1032 }, new int[] { 20, 6144, 1032 },
			new int[] { 20, 7168, 1032 }, new int[] { 20, 8192, 1032 }, new int[] { 20, 9216, 1032 },
			new int[] { 20, 10240, 1288 }, new int[] { -1 }, new int[0], new int[0], new int[0], new int[] { -1 },
			new int[0], new int[] { 37, 0, 6154 }, new int[] { 37, 10, 6154 }, new int[] { 37, 20, 6154 },
			new int[] { 37, 30, 6154 }, new int[] { 37, 40, 6154 }, new int[] { 37, 50, 6154 }, new int[0],
			new int[] { 44, 0, 2063 }, new int[] { 44, 2048, 2063 }, new int[] { 44, 4096, 2063 },
			new int[] { 44, 6144, 2063 }, new int[] { 48, 0, 1804 }, new int[] { 48, 1792, 1804 },
			new int[] { 48, 3584, 1804 }, new int[] { 48, 5376, 1804 }, new int[] { 48, 7168, 1804 },
			new int[] { 48, 8960, 1804 }, new int[] { 48, 10752, 1804 }, new int[] { 48, 12544, 1804 },
			new int[] { 48, 14336, 1804 }, new int[] { 48, 24, 1804 }, new int[] { 48, 1816, 1804 },
			new int[] { 48, 3608, 1804 }, new int[] { 48, 5400, 1804 }, new int[] { 48, 7192, 1804 },
			new int[] { 48, 8984, 1804 }, new int[] { 48, 10776, 1804 }, new int[] { 48, 12568, 1804 },
			new int[] { 48, 14360, 1804 }, new int[] { 48, 12, 1804 }, new int[] { 48, 1804, 1804 },
			new int[] { 48, 3596, 1804 }, new int[] { 48, 5388, 1804 }, new int[] { 48, 7180, 1804 },
			new int[] { 48, 8972, 1804 }, new int[] { 48, 10764, 1804 }, new int[] { 48, 12556, 1804 },
			new int[] { 48, 14348, 1804 }, new int[] { 48, 36, 1804 }, new int[] { 48, 1828, 1804 },
			new int[] { 48, 3620, 1804 }, new int[] { 48, 5412, 1804 }, new int[] { 48, 7204, 1804 },
			new int[] { 48, 8996, 1804 }, new int[0], new int[] { -1 }, new int[] { -1 }, new int[] { -1 },
			new int[0], new int[0], new int[] { -1 }, new int[] { 37, 60, 6154 }, new int[] { 89, 0, 3596 },
			new int[] { 89, 12, 3596 }, new int[] { 20, 11520, 1032 }, new int[0] };

	private int[] scratch = null;

	/**
	 * Drawn in the bottom-left corner outside help and about; null draws nothing.
	 */
	private String leftSoftkey;

	private String rightSoftkey;

	/**
	 * Bit k is set while key slot k is held, as pollKeys() last saw it.
	 */
	private static long keysDown = 0L;

	private static long keysPrevious = 0L;

	/**
	 * Bits that went down on the latest pollKeys(); isPressed() reads only this, so every press
	 * counts once.
	 */
	private static long keysPressed = 0L;

	/**
	 * [0][k] counts queued presses and [1][k] queued releases as negative numbers; pollKeys()
	 * consumes at most one event per slot each call.
	 */
	private static int[][] keyCounts = new int[2][64];

	/**
	 * Sets a 240x320 screen with the 240-pixel play area at x 0 and y 10 + 30 = 40 once paint()
	 * adds its 30, runs at 15 frames per second and starts on screen 1, the loading screen.
	 */
	public MahjongCanvas(StMahjong midlet) {
		MahjongCanvas.midlet = midlet;
		settings = new int[31];
		flags = new int[40];
		phase = 1;
		settings[0] = 240;
		settings[1] = 320;
		settings[2] = (settings[0] - 240) / 2;
		settings[3] = (settings[1] - 240) / 2 - 30;
		settings[5] = 15;
		settings[7] = 0;
		settings[8] = 1;
		settings[10] = 1;
		settings[11] = 1;
		fullScreen = false;
		try {
			// Any Throwable is ignored, so the canvas still works where full-screen mode cannot be
			// set.
			setFullScreenMode(true);
		} catch (Throwable ex) {
		}
		settings[27] = -1;
		settings[29] = -1;
		flags[12] = -1;
		popup = new InfoScreen(settings[0], settings[1]);
	}

	/**
	 * Game thread: sets up the record store, runs the monthly reset, loads images with a progress
	 * bar, creates the music player and then runs the frame loop until the exit screen (2). Any
	 * Exception ends in an alert.
	 */
	public final void run() {
		try {
			try {
				// Compared with record 2 below, so the reset block runs whenever the stored month
				// differs from the current one.
				int month = Calendar.getInstance().get(Calendar.MONTH);
				int savedMonth = -1;
				readRecord(17);
				RecordStore store;
				// A new store gets records 1-18 in order: 1, the month, 0, 0, -1 and thirteen
				// zeros. RecordStore ids start at 1, so record 5 starts at -1 (no suspended
				// tournament) and record 17 (the sound flag) at 0.
				if ((store = RecordStore.openRecordStore("RS_EZJ_SKELETON",
						true)).getNumRecords() == 0) {
					appendRecord(store, 1);
					appendRecord(store, month);
					appendRecord(store, 0);
					appendRecord(store, 0);
					appendRecord(store, -1);
					for (int i = 0; i < 13; ++i)
						appendRecord(store, 0);
					store.closeRecordStore();
				} else {
					store.closeRecordStore();
					// A new store leaves savedMonth at -1, so the reset block runs on first launch
					// as well.
					savedMonth = readRecord(2);
				}
				// Clears the best score (record 3) and sets record 2 to -1 before the frames
				// below; the month is written only after phase reaches 3.
				if (month != savedMonth) {
					settings[10] = 6;
					settings[22] = 6;
					settings[23] = 0;
					writeRecord(3, 0);
					writeRecord(2, -1);
					// advancePhase() needs two calls to reach phase 3, so this writes the month
					// after the second frame, paints one more frame in the do-while, and leaves.
					while (true) {
						advancePhase();
						settings[7] = 1;
						repaint();
						// Waits in 10 ms steps until paint() clears settings[7]; every normal
						// return from paint() sets it to 0.
						while (settings[7] != 0) {
							Thread.sleep(10L);
						}
						if (phase == 3) {
							writeRecord(2, month);
							do {
								advancePhase();
								settings[7] = 1;
								repaint();
								while (settings[7] != 0) {
									Thread.sleep(10L);
								}
							} while (phase != 3);
							break;
						}
					}
				}
				System.gc();
				Thread.sleep(10L);
			} catch (Throwable ex) {
				// Drains queued key events first, so a key pressed earlier does not quit at once.
				pumpInput();
				while (true) {
					pollKeys();
					if (isPressed(-1L)) {
						midlet.quit();
						return;
					}
					advancePhase();
					settings[7] = 1;
					repaint();
					while (settings[7] != 0) {
						Thread.sleep(10L);
					}
				}
			}
			settings[10] = 1;
			settings[22] = 1;
			settings[23] = 0;
			// Loads only ids outside the excluded ranges (3-9, 16, 18, 21-31, 35, 38-42, 45-47,
			// 49-80, 82-84, 87, 88, 90, 91). Those ids have non-empty spriteTable entries, so
			// drawSprite() goes through drawSpriteClipped() for them, never through images[id].
			images = new Image[93];
			for (int i = 0; i < 93; ++i) {
				if ((i <= 2 || i >= 10) && (i <= 15 || i >= 17)
						&& (i <= 17 || i >= 19) && (i <= 20 || i >= 32)
						&& (i <= 34 || i >= 36) && (i <= 37 || i >= 43)
						&& (i <= 44 || i >= 48) && (i <= 48 || i >= 81)
						&& (i <= 81 || i >= 85) && (i <= 86 || i >= 89)
						&& (i <= 89 || i >= 92)) {
					images[i] = Image
							.createImage(new StringBuffer("/").append(i)
									.append(".png").toString());
					// Loading percentage for the bar; for example image 48 gives 48 * 100 / 92 =
					// 52.
					settings[9] = i * 100 / 92;
					advancePhase();
					settings[7] = 1;
					repaint();
					while (settings[7] != 0) {
						Thread.sleep(10L);
					}
				}
			}
			try {
				// Any failure here is rethrown as a plain Exception and ends in the alert below.
				soundPlayer = new MidiPlayer(7, midFileNames);
			} catch (Throwable ex) {
				throw new Exception();
			}
			// Record 17 holds the sound flag saved on exit.
			settings[12] = readRecord(17);
			settings[14] = settings[12];
			// Flushes key events queued during loading so they do not act on the first menu frame.
			pumpInput();
			// Enters the main menu; setting settings[22] to the same screen stops the change check
			// from doing the first reset again.
			settings[10] = 11;
			settings[20] = 0;
			settings[21] = 0;
			settings[22] = settings[10];
			settings[23] = 0;
			playTrack(0, 2);
			bestScore = readRecord(3) * 100L;
			flags[18] = readRecord(4);
			// One pass per frame: poll keys, handle input for the topmost layer, request a paint,
			// wait for it, then sleep out the frame time.
			while (true) {
				long currentTimeMillis = System.currentTimeMillis();
				advancePhase();
				pollKeys();
				System.out.println(new StringBuffer("Sys[10]----> ")
						.append(settings[10]).toString());
				int stateBefore = settings[10];
				// On a screen change, paint() is told to draw the new screen from scratch
				// (settings[23] = 0).
				if (settings[22] != settings[10]) {
					settings[22] = settings[10];
					settings[23] = 0;
				}
				// paint() reads settings[29], which is taken here before this frame's input, so a
				// menu cursor move shows on the next frame.
				settings[29] = settings[27];
				// Input goes to the first active layer: pause, exit dialog, return dialog, in-game
				// menu, then the current screen. "break input" skips the frame counter and the
				// screen-change reset below.
				input: {
					if (paused) {
						// Only the left soft key (bit 60) resumes; settings[22] = -1 forces a full
						// redraw on the next frame.
						if (isPressed(1152921504606846976L)) {
							paused = false;
							settings[22] = -1;
						}
					} else if (exitDialog) {
						// Right soft key (bit 61) confirms the exit; the left soft key cancels,
						// and on the main menu it also resets the paint sub-step so the menu is
						// redrawn.
						if (isPressed(2305843009213693952L)) {
							settings[10] = 2;
						} else if (isPressed(1152921504606846976L)) {
							if (settings[10] != 11) {
								exitDialog = false;
								settings[27] = 0;
								settings[22] = -1;
							} else {
								exitDialog = false;
								settings[10] = 11;
								settings[23] = 0;
							}
						}
					} else if (returnDialog) {
						// Right soft key cancels and reopens the in-game menu at row 0; the left
						// soft key leaves for the main menu with the menu closed.
						if (isPressed(2305843009213693952L)) {
							returnDialog = false;
							settings[27] = 0;
							settings[22] = -1;
						} else if (isPressed(1152921504606846976L)) {
							settings[10] = 11;
							settings[27] = -1;
							settings[22] = -1;
							returnDialog = false;
							setSoftkeys(5, 0);
						}
					} else {
						// In-game menu rows: 0 sound toggle, 1 help, 2 return to main menu, 3
						// exit.
						if (settings[27] >= 0) {
							int[] choices = { 11, 13, 11, 14 };
							// Mask holds the left soft key and FIRE (game action 8) plus one more
							// bit.
							if (isPressed(1161928703861588224L)) {
								switch (settings[27]) {
								// Toggles the sound flag; flags[12] = -1 makes paint() redraw the
								// menu with the new label.
								case 0:
									if (settings[12] == 1) {
										settings[12] = 0;
									} else {
										settings[12] = 1;
									}
									flags[12] = -1;
									break input;
								case 1:
									// Help opened from the table; its right soft key brings the
									// player back to the table (see screen 13).
									settings[10] = 13;
									break;
								case 2:
									if (!returnDialog) {
										settings[29] = 0;
										returnDialog = true;
									}
									break input;
								case 3:
									exitDialog = true;
									break input;
								default:
									break;
								}
								settings[27] = -1;
								settings[22] = -1;
								if (settings[10] == 11 && settings[12] == 0) {
									MidiPlayer.stopPlaying();
								}
							} else if (isPressed(2305843009213693952L)) {
								settings[27] = -1;
								settings[22] = -1;
								setSoftkeys(1, 0);
								if (settings[12] == 0) {
									playTrack(lastTrack, lastTrackMode);
								} else {
									MidiPlayer.stopPlaying();
								}
							} else if (isPressed(72057594037928000L)) {
								if (++settings[27] > 3) {
									settings[27] = 0;
								}
								if (settings[27] == 0) {
									setSoftkeys(6, 3);
								} else {
									setSoftkeys(5, 3);
								}
							} else if (isPressed(1125899906842626L)) {
								if (--settings[27] < 0) {
									settings[27] = 3;
								}
								if (settings[27] == 0) {
									setSoftkeys(6, 3);
								} else {
									setSoftkeys(5, 3);
								}
							}
						} else {
							switch (settings[10]) {
							case 3:
								if (settings[20] == 0) {
									settings[20]++;
									break;
								}
								settings[10] = 4;
								settings[10] = 25;
								if (bestScore < ((int[]) null)[2]) {
									bestScore = ((int[]) null)[2];
									writeRecord(3, (int) (bestScore / 100L));
								}
								break;
							// Result screens: FIRE returns to the main menu.
							case 4:
							case 5:
							case 8:
								if (isPressed(9007199254741248L)) {
									settings[10] = 11;
								}
								break;
							// Two-screen sequence driven by settings[20]: step 0 sets up, step 1
							// waits for left soft key (menu) or FIRE, steps 2, 3 and 6 offer a
							// left/right choice, step 4 becomes step 5 on the next frame, and any
							// step of 100 or more returns to the menu.
							case 9:
							case 10:
								if (settings[20] == 0) {
									setSoftkeys(3, 0);
									flags[21] = 1;
									settings[20]++;
								} else if (settings[20] == 1) {
									if (isPressed(1152921504606846976L)) {
										settings[10] = 11;
									} else if (isPressed(9007199254741248L)) {
										if (settings[10] == 10) {
											settings[20] = 2;
										} else {
											settings[20] = 3;
										}
										selection = 0;
									}
								} else if (settings[20] != 2 && settings[20] != 3
										&& settings[20] != 6) {
									if (settings[20] == 4) {
										settings[20] = 5;
										// Records unlock bit 2 in flags[18] and saves it to record
										// 4.
										flags[18] |= 2;
										writeRecord(4, flags[18]);
									} else if (isPressed(9007199254741248L)) {
										settings[20] = 100;
									}
								} else if (isPressed(1152921504606846976L)) {
									settings[20] = 100;
								} else if (isPressed(9007199254741248L)) {
									if (selection == 0) {
										settings[20] = 4;
										setSoftkeys(0, 0);
									} else {
										settings[20] = 100;
									}
								} else if (isPressed(22517998136852516L)) {
									selection ^= 1;
									flags[4] = -1;
								}
								if (settings[20] >= 100) {
									settings[10] = 11;
								}
								break;
							// Main menu. The cursor settings[25] runs over seven items;
							// settings[20] 10 switches to the three-row resume submenu.
							case 11: {
								if (soundMenuOpen) {
									if (isPressed(2305843009213693952L)) {
										soundMenuOpen = false;
										settings[10] = 11;
										flags[4] = -1;
										settings[23] = 0;
										setSoftkeys(5, 0);
										break input;
									}
									if (isPressed(1152921504606846976L)) {
										if (settings[12] == 1) {
											settings[12] = 0;
										} else {
											settings[12] = 1;
										}
										settings[14] = settings[12];
										if (settings[12] == 0) {
											playTrack(lastTrack, lastTrackMode);
										} else {
											MidiPlayer.stopPlaying();
										}
										settings[22] = -1;
									}
									break input;
								}
								int[] menuItems = { 15, 16, -1, 13, 14, 11, 24, 9 };
								// First frame: restarts the title track when coming back from a
								// game (flags[8]) or from a screen that set flags[21].
								if (settings[20] == 0) {
									setSoftkeys(5, 0);
									if (flags[8] != 0 || flags[21] != 0) {
										playTrack(0, 2);
									}
									flags[8] = 0;
									flags[21] = 0;
									settings[20]++;
									break;
								}
								// Resume submenu: 0 continue, 1 restart, 2 back. Restart clears
								// record 5 so screen 16 starts at stage 0; back returns to the
								// item list with the cursor on item 1.
								if (settings[20] == 10) {
									if (isPressed(1161928703861588224L)) {
										if (settings[25] != 2) {
											if (settings[25] == 1) {
												writeRecord(5, -1);
											}
											settings[10] = 16;
											settings[25] = 1;
											break;
										}
										settings[20] = 1;
										settings[25] = 1;
										break;
									}
									if (isPressed(18014398509482016L)) {
										if (++settings[25] > 2) {
											settings[25] = 0;
										}
										break;
									}
									if (isPressed(4503599627370500L) && --settings[25] < 0) {
										settings[25] = 2;
									}
									break;
								}
								if (isPressed(1161928703861588224L)) {
									switch (settings[25]) {
									case 0:
										settings[10] = 15;
										break;
									// A suspended tournament (record 5 not -1) goes through the
									// resume submenu first.
									case 1:
										if (readRecord(5) != -1) {
											settings[20] = 10;
											settings[25] = 0;
											flags[4] = -1;
											break;
										}
										settings[10] = 16;
										break;
									case 2:
										// Item 2 starts a UrlOpenThread with this canvas.
										new UrlOpenThread(this).start();
										break;
									case 3:
										if (!soundMenuOpen) {
											settings[10] = 11;
											soundMenuOpen = true;
											flags[4] = -1;
											settings[23] = 0;
											setSoftkeys(6, 3);
										}
										break;
									case 4:
										settings[10] = 13;
										flags[8] = 0;
										break;
									case 5:
										settings[10] = 14;
										break;
									case 6:
										exitDialog = true;
										break;
									default:
										break;
									}
									break;
								}
								// Right and left wrap the cursor over items 0-6.
								if (isPressed(18014398509482016L)) {
									if (++settings[25] > 6) {
										settings[25] = 0;
									}
									break;
								}
								if (isPressed(4503599627370500L) && --settings[25] < 0) {
									settings[25] = 6;
								}
								break;
							}
							case 13:
								// Help screen: the first frame resets the scroll, then up and down
								// move it within 0..helpMaxScroll.
								if (settings[20] == 0) {
									settings[20]++;
									popup.scrollPos = 0;
									break;
								}
								if (isPressed(2305843009213693952L)) {
									// Help opened from the table returns to screen 18 with
									// settings[20] = -1 so the round resumes, and reopens the
									// in-game menu on the help row. Setting stateBefore to 18
									// stops the change check below from setting settings[20] back
									// to 0, which would start a new match.
									if (flags[8] != 0) {
										settings[10] = 18;
										stateBefore = 18;
										settings[20] = -1;
										settings[22] = -1;
										settings[27] = 1;
										break;
									}
									settings[23] = 0;
									settings[10] = 11;
									break;
								}
								if (isPressed(1125899906842626L)) {
									// Scroll steps by one and stays at 0 or above, the same on
									// every press.
									popup.scrollPos = --popup.scrollPos < 0 ? 0
											: popup.scrollPos;
									break;
								}
								if (isPressed(72057594037928000L)) {
									popup.scrollPos = ++popup.scrollPos > popup.helpMaxScroll ? popup.helpMaxScroll
											: popup.scrollPos;
								}
								break;
							// About screen, the same as help but limited by aboutMaxScroll, and it
							// always returns to the main menu.
							case 14:
								if (settings[20] == 0) {
									settings[20]++;
									popup.scrollPos = 0;
									break;
								}
								if (isPressed(2305843009213693952L)) {
									settings[10] = 11;
									break;
								}
								if (isPressed(1125899906842626L)) {
									popup.scrollPos = --popup.scrollPos < 0 ? 0
											: popup.scrollPos;
									break;
								}
								if (isPressed(72057594037928000L)) {
									popup.scrollPos = ++popup.scrollPos > popup.aboutMaxScroll ? popup.aboutMaxScroll
											: popup.scrollPos;
								}
								break;
							// Free-match opponent choice; the cursor wraps over three opponents
							// and savedSelection keeps it for the next visit.
							case 15:
								if (settings[20] == 0) {
									setSoftkeys(5, 3);
									selection = savedSelection;
									// The opponent kind is the cursor plus one, because kind 0 is
									// the player.
									settings[26] = selection + 1;
									settings[20]++;
								} else if (isPressed(2305843009213693952L)) {
									settings[10] = 11;
								} else {
									if (isPressed(1161928703861588224L)) {
										settings[10] = 18;
										// Mode argument 0 starts a free match with no saved
										// progress.
										resetHand(0, settings[26], 0);
										break;
									}
									if (isPressed(72057594037928000L)) {
										if (++selection > 2) {
											selection = 0;
										}
									} else if (isPressed(1125899906842626L) && --selection < 0) {
										selection = 2;
									}
								}
								savedSelection = selection;
								settings[26] = selection + 1;
								break;
							// Tournament opponent screen. The opponent is fixed by the stage and
							// there is no cursor movement; stage 0 meets kind 1.
							case 16:
							case 17:
								if (settings[20] == 0) {
									setSoftkeys(5, 3);
									// Record 5 holds the next stage. When it is -1 the tournament
									// starts at stage 0 with a zero total, and record 7 is cleared
									// so no saved round is restored.
									if (readRecord(5) != -1) {
										flags[17] = readRecord(5);
										accumulatedScore = readRecord(6) * 100L;
									} else {
										flags[17] = 0;
										accumulatedScore = 0L;
										writeRecord(7, 0);
									}
									selection = flags[17];
									settings[26] = selection + 1;
									settings[20]++;
									break;
								}
								if (isPressed(2305843009213693952L)) {
									settings[10] = 11;
									break;
								}
								if (isPressed(1161928703861588224L)) {
									// Clears the suspended-tournament marker before play starts;
									// mode 5 or 7 writes it again if the player saves.
									writeRecord(5, -1);
									settings[10] = 18;
									resetHand(1, settings[26], 0);
								}
								break;
							case 18:
								// The help-return path: restores the soft keys and continues at
								// step 1 without resetting mode, so the current round goes on.
								if (settings[20] == -1) {
									flags[8] = 1;
									setSoftkeys(1, 0);
									settings[20] = 1;
								}
								if (settings[20] == 0) {
									flags[8] = 1;
									setSoftkeys(1, 0);
									// Mode 0 sets up the match on the next frame, when
									// updateState() first runs.
									mode = 0;
									settings[20]++;
									break;
								}
								// The left soft key opens the in-game menu at row 0 and stops the
								// music until it closes.
								if (isPressed(1152921504606846976L)) {
									settings[27] = 0;
									setSoftkeys(5, 3);
									MidiPlayer.stopPlaying();
									break;
								}
								updateState();
								break;
							case 19:
								// Match result: seat 1 wins ties, because seat 0 wins only with
								// strictly more points.
								if (settings[20] == 0) {
									flags[8] = 0;
									setSoftkeys(0, 0);
									winner = 0;
									if (players[0].points <= players[1].points) {
										winner = 1;
										playTrack(2, 1);
									} else {
										playTrack(3, 1);
									}
									// Next screen: 11 for the main menu, or 20 when seat 1 wins. A
									// tournament goes to 21 (continue prompt) or, after the third
									// stage win, to 22.
									settings[28] = 11;
									if (winner == 1) {
										settings[28] = 20;
									}
									if (flags[14] == 1) {
										// Adds seat 1's final points to the total, saves it in
										// hundreds and clears the suspended marker.
										accumulatedScore += players[1].points;
										writeRecord(6, (int) (accumulatedScore / 100L));
										writeRecord(5, -1);
										flags[19] = 0;
										if (winner == 1) {
											settings[28] = 21;
											// The stage counter reaches 3 on the third win; for
											// example a stage-2 win makes it 3 and leads to screen
											// 22.
											if (++flags[17] >= 3) {
												settings[28] = 22;
												// The first tournament completion sets unlock bit 1
												// and flags[19], which makes screen 22 lead on to
												// screen 10.
												if (flags[18] == 0) {
													flags[18] |= 1;
													writeRecord(4, flags[18]);
													flags[19] = 1;
												}
												if (bestScore < accumulatedScore) {
													bestScore = accumulatedScore;
													writeRecord(3, (int) (bestScore / 100L));
												}
											}
										} else if (bestScore < accumulatedScore) {
											bestScore = accumulatedScore;
											writeRecord(3, (int) (bestScore / 100L));
										}
									}
									settings[20]++;
									break;
								}
								if (isPressed(9007199254741248L)) {
									// Title music restarts only when the next screen number is
									// below 18, which here means the main menu.
									settings[10] = settings[28];
									if (settings[10] < 18) {
										playTrack(0, 2);
									}
								}
								break;
							case 20:
							case 22:
								if (settings[20] == 0) {
									flags[8] = 0;
									setSoftkeys(0, 0);
									settings[20]++;
									break;
								}
								if (isPressed(9007199254741248L)) {
									// After the final tournament win with a new unlock, FIRE leads
									// to screen 10 instead of the menu.
									if (settings[10] == 22 && flags[19] > 0) {
										settings[10] = 10;
										break;
									}
									settings[10] = 11;
									flags[8] = 1;
								}
								break;
							case 21:
								// Continue prompt between tournament stages; up or down toggles
								// the choice and flags[26] = -1 makes paint() redraw the overlay.
								if (settings[20] == 0) {
									confirmChoice = 1;
									flags[32] = 3;
									settings[20]++;
									break;
								}
								if (isPressed(73183493944770626L)) {
									confirmChoice ^= 1;
									flags[26] = -1;
									break;
								}
								// Saves the stage and clears record 7 (no round in progress);
								// choice 0 returns to the menu, choice 1 goes to screen 17 for the
								// next opponent.
								if (isPressed(9007199254741248L)) {
									flags[32] = -1;
									flags[8] = 1;
									writeRecord(5, flags[17]);
									writeRecord(7, 0);
									if (confirmChoice == 0) {
										settings[10] = 11;
										break;
									}
									settings[10] = 17;
								}
								break;
							case 24:
								// Yes/no screen with the cursor starting on 1; FIRE on 0 goes to
								// screen 3, on 1 back to the menu.
								if (settings[20] == 0) {
									setSoftkeys(0, 0);
									selection = 1;
									flags[21] = 1;
									settings[20]++;
									break;
								}
								if (isPressed(9007199254741248L)) {
									if (selection == 0) {
										settings[10] = 3;
										break;
									}
									settings[10] = 11;
									break;
								}
								if (isPressed(73183493944770626L)) {
									selection ^= 1;
								}
								break;
							case 25:
							case 26:
								// Two pages that the right soft key or FIRE switch between; the
								// left soft key leaves for the menu.
								if (settings[20] == 0) {
									setSoftkeys(4, 0);
									settings[20]++;
									break;
								}
								if (isPressed(1152921504606846976L)) {
									settings[10] = 11;
									break;
								}
								if (isPressed(2314850208468435200L)) {
									if (settings[10] == 25) {
										settings[10] = 26;
										break;
									}
									settings[10] = 25;
								}
								break;
							default:
								break;
							}
						}
						// Frame counter on this screen; past 16777215 it wraps to 256.
						if (++settings[21] > 16777215) {
							settings[21] = 256;
						}
						// Any screen change resets the step and frame counters and forces a full
						// repaint.
						if (settings[10] != stateBefore) {
							settings[20] = 0;
							settings[21] = 0;
							settings[22] = -1;
						}
					}
				}
				if (settings[10] == 2) {
					// On exit, saves the sound flag to record 17 before quitting.
					writeRecord(17, settings[12]);
					MidiPlayer.stopPlaying();
					midlet.quit();
					return;
				}
				// Requests a frame and waits until paint() has finished with it.
				settings[7] = 1;
				repaint();
				while (settings[7] != 0) {
					Thread.sleep(1L);
				}
				// Clears the first-frame flag that advancePhase() raised.
				settings[8] = 0;
				long endMillis;
				// Pads each frame to 1000 / settings[5] ms: at 15 fps that is 66 ms, so a frame
				// that took 20 ms sleeps 46 ms.
				if ((endMillis = System.currentTimeMillis()) - currentTimeMillis < 1000 / settings[5]) {
					Thread.sleep(1000 / settings[5] - (endMillis - currentTimeMillis));
				}
			}
		} catch (Exception ex) {
			// The error stays until dismissed.
			Alert alert;
			(alert = new Alert("\u30a8\ufffd\ufffd\u30fc", ex.toString(), null, AlertType.INFO))
					.setTimeout(Alert.FOREVER);
			// Shows the exception text in an alert on this MIDlet's display and ends the thread.
			Display.getDisplay(midlet).setCurrent(alert);
			return;
		}
	}

	/**
	 * Moving from phase 1 to 2 also raises settings[8], which paint() treats as a first frame
	 * (full redraw and the loading frame outline). Calls after phase 3 change nothing.
	 */
	private static void advancePhase() {
		if (phase == 1) {
			phase = 2;
			settings[8] = 1;
		} else if (phase == 2)
			phase = 3;
	}

	/**
	 * Called when a hand ends. eventType 0 (the dealer lost or was not tenpai) rotates the deal,
	 * and any other value keeps it and returns 0. It returns 1 only when the match ends: hands run
	 * wind 0 round 1, wind 0 round 2, wind 1 round 1, wind 1 round 2, and a rotation out of the
	 * last one ends the match.
	 */
	private int advanceRound(int eventType) {
		if (eventType == 0) {
			if (wind == 1 && roundInWind == 2) {
				// Leftover riichi sticks go to the seat with more points, or to parentSeat on a
				// tie.
				int seat = parentSeat;
				if (players[0].points < players[1].points)
					seat = 1;
				if (players[0].points > players[1].points)
					seat = 0;
				players[seat].points += riichiSticks * 1000;
				riichiSticks = 0;
				clampScores();
				return 1;
			}
			// Round 2 of wind 0 rolls over to round 1 of wind 1.
			if (++roundInWind >= 3) {
				roundInWind = 1;
				wind = 1;
			}
			MahjongRound.roundWind = wind & 3;
			// Swaps the dealer, since dealerFlag 0 marks the seat that plays first in the next
			// hand.
			players[0].dealerFlag = players[0].dealerFlag == 0 ? 1 : 0;
			players[1].dealerFlag = players[1].dealerFlag == 0 ? 1 : 0;
		}
		return 0;
	}

	/**
	 * Keeps points within -999900..1049900 and the stick and repeat counters within 99.
	 */
	private void clampScores() {
		if (players[0].points > 1049900) {
			players[0].points = 1049900;
		}
		if (players[0].points < -999900) {
			players[0].points = -999900;
		}
		if (players[1].points > 1049900) {
			players[1].points = 1049900;
		}
		if (players[1].points < -999900) {
			players[1].points = -999900;
		}
		if (riichiSticks > 99) {
			riichiSticks = 99;
		}
		if (honbaCount > 99) {
			honbaCount = 99;
		}
	}

	/**
	 * Copies one seat's state into the paint grids, storing tile codes plus one so that 0 marks an
	 * empty slot. The seat is found by identity against players[0].
	 */
	private void layoutPlayer(MahjongAi player) {
		int seat = 0;
		if (players[0] != player) {
			seat = 1;
		}
		HandState hand = player.hand;
		IntList discardList = player.discards;
		int i;
		for (i = 0; i < discardList.size(); ++i) {
			discards[seat][i] = discardList.getInt(i) + 1;
		}
		while (i < discards[seat].length) {
			discards[seat][i] = 0;
			++i;
		}
		int j;
		for (j = 0; j < hand.tileCount; ++j) {
			handTiles[seat][j] = hand.tiles[j] + 1;
		}
		// tiles[13] holds the drawn tile; a negative value means there is none, so nothing is
		// appended.
		if (hand.tiles[13] >= 0) {
			handTiles[seat][j++] = hand.tiles[13] + 1;
		}
		handSizes[seat] = j;
		while (j < handTiles[seat].length) {
			handTiles[seat][j] = 0;
			++j;
		}
		int m = 0;
		for (int g = 0; g < hand.meldCount; ++g) {
			int type = hand.meldTypes[g];
			int base = hand.meldTiles[g] + 1;
			// Types up to 4 lay out three tiles, with type 2 descending from base + 2. The first
			// meld is followed by a 0 gap, so the first meld ends up alone in slots 0-3.
			if (type <= 4) {
				if (type == 2) {
					melds[seat][m++] = base + 2;
					melds[seat][m++] = base + 1;
					melds[seat][m++] = base;
				} else {
					melds[seat][m++] = base;
					melds[seat][m++] = base;
					melds[seat][m++] = base;
				}
				if (g == 0) {
					melds[seat][m++] = 0;
				}
			} else {
				// Types above 4 are four-tile melds; type 5 negates the outer two, so they draw
				// face down.
				int tileA = base;
				if (type == 5) {
					tileA = -base;
				}
				melds[seat][m++] = tileA;
				melds[seat][m++] = base;
				melds[seat][m++] = base;
				melds[seat][m++] = tileA;
			}
		}
		while (m < melds[seat].length) {
			melds[seat][m] = 0;
			++m;
		}
		// Resets the static furitenDiscard that paint() uses to outline a seat 1 discard.
		furitenDiscard = 0;
	}

	/**
	 * Every mode change restarts the step and frame counters of the new mode.
	 */
	private void setMode(int mode) {
		this.mode = mode;
		flags[15] = 0;
		flags[16] = 0;
	}

	/**
	 * Runs one frame of the round. A tile in flight, then an open action picker, hold the frame
	 * first; only when neither does is the current mode stepped. Each mode counts its steps in
	 * flags[15] and hands over with setMode(). The flow is 0 setup → 1 deal → 2 refresh → 6
	 * draw-time options → 3/8 discard → 10 other seat's response → 4 next draw → 2. Side modes are
	 * 5 exhaustive draw, 7 win, 9 kan choice and 11 chow choice.
	 */
	private void updateState() {
		int advance = 1;
		// Keeps the mode frame counter from growing past 1048575.
		if (flags[16] > 1048575) {
			flags[16] -= 65536;
		}
		int seat = currentSeat;
		// The avatar badge shows while a message is up or while flags[31] names the current seat.
		flags[30] = 0;
		if (message != null) {
			flags[30] = 1;
		}
		if (flags[31] == seat) {
			flags[30] = 1;
			flags[4] = -1;
		}
		int moved = 0;
		// Moves the flying tile at most 24 units across and 16 down per frame; from (32, 51) to
		// (100, 89) the first step is (+24, +16).
		if (animTile[0] != 0) {
			int dx;
			if ((dx = animTile[3] - animTile[1]) > 24) {
				dx = 24;
			}
			if (dx < -24) {
				dx = -24;
			}
			int dy;
			if ((dy = animTile[4] - animTile[2]) > 16) {
				dy = 16;
			}
			if (dy < -16) {
				dy = -16;
			}
			if (dx != 0 || dy != 0) {
				moved = 1;
				animTile[1] += dx;
				animTile[2] += dy;
				flags[4] = -1;
				flags[5] = -1;
				flags[6] = -1;
			}
		}
		// While the tile moves, the mode waits.
		if (moved != 0) {
			advance = 0;
		} else if (actionCursor >= 0) {
			advance = 0;
			// A picker with nothing offered passes at once; this is how modes 6 and 10 skip input
			// when there are no options.
			if (actionCount == 0) {
				pendingAction = 0;
				actionCursor = -1;
				advance = 1;
			} else if (isPressed(9007199254741248L)) {
				// FIRE takes the highlighted code; resetting actionCount hides the button.
				pendingAction = actionList[actionCursor];
				actionCount = 0;
				actionCursor = -1;
			} else if (isPressed(18014398509482016L)) {
				// Right and left wrap the picker cursor.
				if (++actionCursor >= actionCount) {
					actionCursor = 0;
				}
			} else if (isPressed(4503599627370500L)) {
				if (--actionCursor < 0) {
					actionCursor = actionCount - 1;
				}
			}
		}
		if (advance != 0) {
			switch (mode) {
			// New match: fresh round and players, wind 0 round 1, a random starting seat, and seat
			// 0 set to the chosen opponent's difficulty.
			case 0: {
				resetHand(-1, 0, 0);
				round = new MahjongRound();
				players[0] = new MahjongAi(round);
				players[1] = new MahjongAi(round);
				wind = 0;
				roundInWind = 1;
				currentSeat = 0;
				players[0].difficulty = playerKinds[0];
				players[1].mode = 0;
				int first = random.nextInt() & 1;
				players[first].dealerFlag = 0;
				players[(first + 1) % 2].dealerFlag = 1;
				parentSeat = first;
				// A tournament with a saved round (record 7 > 0) restores wind, round, counters,
				// dealer and points, stored in hundreds.
				if (flags[14] == 1 && readRecord(7) > 0) {
					wind = readRecord(9);
					roundInWind = readRecord(10);
					honbaCount = readRecord(11);
					riichiSticks = readRecord(12);
					parentSeat = readRecord(13);
					int savedDealer = readRecord(14);
					// Seat 1 becomes dealer (flag 0) only when seat 0's saved flag is not 0.
					players[0].dealerFlag = savedDealer & 3;
					players[1].dealerFlag = savedDealer == 0 ? 1 : 0;
					players[0].points = readRecord(15) * 100;
					players[1].points = readRecord(16) * 100;
				}
				MahjongRound.setupWall();
				setMode(1);
				return;
			}
			case 1: {
				// The first deal frame resets the round and both seats, reveals the first dora,
				// deals and sorts, and the dealer moves first. Later frames only reveal more of
				// the hands.
				if (flags[16]++ == 0) {
					resetHand(-1, 0, 0);
					System.gc();
					MahjongRound.resetRound();
					MahjongAi.afterKan = 0;
					players[0].reset();
					players[1].reset();
					MahjongRound.revealDora();
					players[0].deal();
					players[1].deal();
					players[0].hand.playerWind = players[0].dealerFlag;
					players[1].hand.playerWind = players[1].dealerFlag;
					if (players[0].dealerFlag == 0)
						currentSeat = 0;
					else {
						currentSeat = 1;
					}
					players[0].sortHand();
					players[1].sortHand();
					MahjongRound.roundWind = wind & 3;
					playTrack(1, 2);
					flags[5] = -1;
				}
				layoutPlayer(players[0]);
				layoutPlayer(players[1]);
				// Hides every slot past index flags[16] * 2, counting row by row; after the first
				// frame flags[16] is 1, so slots 0-2 show.
				int index = 0;
				for (int row = 0; row < handTiles.length; ++row)
					for (int col = 0; col < handTiles[row].length; ++col) {
						if (index > flags[16] << 1) {
							handTiles[row][col] = 0;
						}
						++index;
					}
				if (flags[16] <= 1) {
					flags[4] = -1;
					flags[6] = -1;
				} else {
					flags[37] = -1;
					flags[38] = -1;
				}
				// The deal ends once flags[16] * 2 reaches 2 * 14 + 1 = 29, on the 15th frame.
				if (flags[16] << 1 >= handTiles[0].length * handTiles.length + 1) {
					flags[31] = 0;
					setMode(2);
					return;
				}
				break;
			}
			case 2: {
				MahjongAi player = players[currentSeat];
				for (int i = 0; i < MahjongRound.doraCount; ++i) {
					int slot;
					// Indicator i goes to display slot 5 + 2i, skipping any past the 16 slots.
					if ((slot = 5 + (i << 1)) < displayTiles.length) {
						displayTiles[slot] = MahjongRound.doraIndicators[i] + 1;
					}
				}
				flags[5] = -1;
				layoutPlayer(player);
				if (seat == 0) {
					flags[4] = -1;
				} else {
					flags[6] = -1;
				}
				setMode(6);
				return;
			}
			case 3:
			case 8: {
				MahjongAi player = players[currentSeat];
				MahjongAi.afterKan = 0;
				// flags[15] counts the discard: 0 is a first frame, 1 chooses the tile, 2 runs
				// once the flight has finished.
				if (flags[15] <= 1) {
					if (player.mode != 0) {
						HandState hand = player.hand;
						if (flags[15] == 0) {
							++flags[15];
							return;
						}
						int tile = hand.tiles[13];
						int index = -1;
						// Mode 8 discards the tile chosen with the riichi decision (flags[20]). A
						// seat in riichi keeps tiles[13], the drawn tile; otherwise the AI
						// chooses.
						if (mode == 8) {
							tile = flags[20];
						} else if (player.hand.riichiState == 0) {
							tile = player.chooseTile(-1);
						}
						// A tile other than the drawn one is found by value, and the last matching
						// index wins.
						if (tile != hand.tiles[13]) {
							for (int i = 0; i < hand.tileCount; ++i) {
								if (hand.tiles[i] == tile) {
									index = i;
								}
							}
						} else {
							index = 13;
						}
						if (player.discardTile(index) != 0) {
							int i = index;
							int pos;
							// The drawn tile flies from the last hand slot; any other tile flies
							// from slot 0, which is blanked instead of the real position on the
							// face-down top hand.
							if (index == 13) {
								pos = handSizes[seat] - 1;
								animTile[0] = handTiles[seat][pos];
								handTiles[seat][pos] = 0;
							} else {
								animTile[0] = handTiles[seat][i];
								pos = 0;
								handTiles[seat][0] = 0;
							}
							computeTilePos(seat + 0, pos);
							animTile[1] = drawX;
							animTile[2] = drawY;
							// The target is the seat's first empty discard slot.
							computeTilePos(seat + 16, findEmptySlot(seat));
							animTile[3] = drawX;
							animTile[4] = drawY;
							flags[4] = -1;
							++flags[15];
							return;
						}
						// If discardTile() returns 0, the step is left unchanged and the mode
						// tries again next frame.
						break;
					}
					if (flags[15] == 0) {
						++flags[15];
						tileCursor = -1;
						return;
					}
					int forced = 0;
					// In riichi outside mode 8 the discard is forced: tileCursor starts at -1 and
					// wraps to the last slot, the drawn tile, so it is discarded without input.
					if (player.hand.riichiState != 0 && mode != 8) {
						forced = 1;
					}
					if (forced == 0) {
						if (isPressed(18014398509482016L)) {
							++tileCursor;
							flags[38] = -1;
						} else if (isPressed(4503599627370500L)) {
							--tileCursor;
							flags[38] = -1;
						}
					}
					if (tileCursor < 0) {
						tileCursor = handSizes[seat] - 1;
						flags[6] = -1;
					} else if (tileCursor >= handSizes[seat]) {
						tileCursor = 0;
						flags[6] = -1;
					}
					if (isPressed(9007199254741248L) || forced != 0) {
						int i = tileCursor;
						// The last visible slot stands for the drawn tile at hand index 13.
						if (tileCursor == handSizes[seat] - 1) {
							i = 13;
						}
						// In mode 8 only tiles whose tileValues entry is 0 or less may be
						// discarded.
						if (mode != 8 || player.tileValues[i] <= 0) {
							if (player.discardTile(i) != 0) {
								int pick = tileCursor;
								tileCursor = -1;
								animTile[0] = handTiles[seat][pick];
								handTiles[seat][pick] = 0;
								computeTilePos(seat + 0, pick);
								animTile[1] = drawX;
								animTile[2] = drawY;
								computeTilePos(seat + 16, findEmptySlot(seat));
								animTile[3] = drawX;
								animTile[4] = drawY;
								flags[6] = -1;
								++flags[15];
								return;
							}
						}
					}
					break;
				}
				// After the flight, the grids are refreshed and the other seat gets to respond.
				animTile[0] = 0;
				layoutPlayer(player);
				if (seat == 0) {
					flags[4] = -1;
					flags[31] = -1;
				} else {
					flags[6] = -1;
				}
				setMode(10);
				return;
			}
			case 4: {
				if (flags[15] == 0) {
					++flags[15];
					// Turn passes to the other seat, which draws; an empty live wall ends the hand
					// as an exhaustive draw.
					currentSeat = currentSeat == 0 ? 1 : 0;
					MahjongAi player = players[currentSeat];
					int nextSeat = currentSeat;
					if (MahjongRound.liveCount() == 0) {
						setMode(5);
						return;
					}
					player.drawTile(-1);
					HandState hand2 = player.hand;
					// The drawn tile flies face down from the last centre wall slot, 5 units
					// higher, to that seat's first empty hand slot; 256 + seat makes
					// findEmptySlot() search handTiles.
					animTile[0] = -(hand2.tiles[13] + 1);
					computeTilePos(-1, displayCount - 1);
					animTile[1] = drawX;
					animTile[2] = drawY;
					animTile[2] -= 5;
					computeTilePos(nextSeat + 0, findEmptySlot(nextSeat + 256));
					animTile[3] = drawX;
					animTile[4] = drawY;
					++flags[15];
					return;
				}
				MahjongAi player = players[currentSeat];
				animTile[0] = 0;
				layoutPlayer(player);
				if (seat == 0) {
					flags[4] = -1;
				} else {
					flags[6] = -1;
				}
				setMode(2);
				return;
			}
			case 5: {
				// The first frame plays the draw jingle, shows the tenpai labels and settles
				// payments.
				if (flags[15] == 0) {
					++flags[15];
					playTrack(4, 1);
					flags[36] = 1;
					flags[5] = -1;
					flags[4] = -1;
					flags[6] = -1;
					// 1500 moves from the non-tenpai seat to the tenpai seat; when both or neither
					// are tenpai it is 0. If only seat 1 is tenpai, the bonus is -1500, so seat 0
					// loses 1500 and seat 1 gains it.
					int bonus = 0;
					if (players[0].isTenpai() != 0) {
						flags[36] |= 2;
						bonus += 1500;
					}
					if (players[1].isTenpai() != 0) {
						flags[36] |= 4;
						bonus -= 1500;
					}
					players[0].points += bonus;
					players[1].points -= bonus;
					honbaCount++;
					clampScores();
					return;
				}
				if (flags[15] == 1) {
					if (isPressed(9007199254741248L)) {
						// A tenpai dealer keeps the deal (advanceRound() gets 1); otherwise the
						// deal rotates and the match may end with screen 19.
						if (advanceRound(players[0].dealerFlag == 0 && players[0].isTenpai() != 0
								|| players[1].dealerFlag == 0 && players[1].isTenpai() != 0 ? 1 : 0) != 0) {
							settings[10] = 19;
						}
						++flags[15];
						confirmChoice = -1;
						// In a tournament, a match still in progress asks whether to save,
						// starting on "continue".
						if (flags[14] == 1 && settings[10] == 18) {
							confirmChoice = 1;
							flags[32] = 3;
							return;
						}
					}
					break;
				}
				// Up or down toggles the prompt, and FIRE closes it.
				if (confirmChoice >= 0) {
					if (isPressed(73183493944770626L)) {
						confirmChoice ^= 1;
						flags[26] = -1;
						return;
					}
					if (!isPressed(9007199254741248L)) {
						break;
					}
					flags[32] = -1;
				}
				// Once the tournament match has ended, the round is not saved.
				if (flags[14] == 1 && settings[10] != 18) {
					confirmChoice = -1;
				}
				// Both choices save the round; choice 0 returns to the menu and choice 1 clears
				// the suspended marker and plays on.
				if (confirmChoice >= 0) {
					saveGame();
					if (confirmChoice == 0) {
						settings[10] = 11;
						return;
					}
					writeRecord(5, -1);
				}
				setMode(1);
				return;
			}
			case 6: {
				MahjongAi player = players[currentSeat];
				int choice = -1;
				// Computer seat: tsumo comes before riichi, which comes before kan. The choice is
				// shown as a message for settings[5] / 2 frames (7 at 15 fps) before it runs.
				if (player.mode != 0) {
					if (flags[15] == 0) {
						++flags[15];
						pendingAction = 0;
						if (player.checkWin(-1) != 0) {
							pendingAction = 6;
						} else if (player.canRiichi() != 0) {
							// A negative result from chooseTile() cancels the riichi or kan.
							flags[20] = player.chooseTile(-1000);
							if (flags[20] >= 0) {
								pendingAction = 4;
							}
						} else if (player.hasKanOption() != 0) {
							flags[20] = player.chooseTile(300);
							if (flags[20] >= 0) {
								pendingAction = 3;
							}
						}
						if (pendingAction > 0) {
							message = messageTable[playerKinds[seat]][pendingAction];
							flags[25] = -1;
							return;
						}
						break;
					}
					if (++flags[16] > settings[5] / 2 || message == null) {
						message = null;
						choice = pendingAction;
						pendingAction = -1;
					}
				} else {
					// Player seat: offers riichi, kan and tsumo in that order, then pass. The
					// cursor starts on tsumo if offered, else riichi, else pass; for example
					// riichi plus kan gives [4, 3, 0] with the cursor on 0.
					if (flags[15] == 0) {
						++flags[15];
						flags[20] = -1;
						actionCount = 0;
						if (player.canRiichi() != 0) {
							actionCursor = actionCount;
							actionList[actionCount++] = 4;
						}
						if (player.hasKanOption() != 0) {
							actionList[actionCount++] = 3;
						}
						if (player.checkWin(-1) != 0) {
							actionCursor = actionCount;
							actionList[actionCount++] = 6;
						}
						pendingAction = -1;
						if (actionCount > 0) {
							if (actionCursor < 0) {
								actionCursor = actionCount;
							}
							actionList[actionCount++] = 0;
							return;
						}
						// Nothing offered: cursor 0 with count 0 makes the picker pass on the next
						// frame.
						actionCursor = 0;
						return;
					}
					choice = pendingAction;
				}
				if (choice >= 0) {
					if (choice != 6) {
						// Riichi bit 4, set by states 5 and 7, lasts only until this seat's next
						// choice that is not tsumo, or until the other seat claims its discard.
						player.hand.riichiState &= ~4;
					}
					switch (choice) {
					case 3:
						// A player with several kan candidates picks one in mode 9.
						if (player.kanCandidates.size() > 1 && player.mode == 0) {
							setMode(9);
							break;
						}
						if (player.kanCandidates.size() == 1) {
							flags[20] = 0;
						}
						// Type 5 is the concealed kan that layoutPlayer() draws with face-down
						// ends; a replacement tile follows.
						player.applyAction(player.kanCandidates.getInt(flags[20]), 5);
						MahjongRound.revealDora();
						++drawCount;
						player.drawTile(-1);
						MahjongAi.afterKan = 1;
						setMode(2);
						break;
					case 4:
						++riichiSticks;
						// Riichi costs 1000 points into the deposit.
						player.points -= 1000;
						clampScores();
						flags[5] = -1;
						// State 7 is used while 39 or more live tiles remain and turnCount is 0,
						// otherwise state 5.
						if (MahjongRound.liveCount() >= 39 && MahjongRound.turnCount == 0) {
							player.hand.riichiState = 7;
						} else {
							player.hand.riichiState = 5;
						}
						// Points lastDiscard at the next discard so paint() outlines the riichi
						// tile.
						player.lastDiscard = player.discards.size();
						setMode(8);
						break;
					case 6:
						winnerSeat = currentSeat;
						setMode(7);
						break;
					default:
						setMode(3);
						break;
					}
					actionCount = 0;
					return;
				}
				break;
			}
			case 7: {
				YakuData yakuData = players[winnerSeat].yakuData;
				if (flags[15] == 0) {
					++flags[15];
					playTrack(5, 1);
					// Adds 300 per repeat counter; for example 2 repeats add 600 to the payment.
					int bonus = honbaCount * 300;
					yakuData.points += bonus;
					players[winnerSeat].points += yakuData.points;
					players[1 - winnerSeat].points -= yakuData.points;
					players[winnerSeat].points += riichiSticks * 1000;
					riichiSticks = 0;
					// A dealer win raises the repeat counter; a non-dealer win resets it.
					if (players[winnerSeat].dealerFlag == 0) {
						honbaCount++;
					} else {
						honbaCount = 0;
					}
					clampScores();
					winner = winnerSeat;
					flags[32] = 2;
					flags[33] = 0;
					HandState hand = players[winnerSeat].hand;
					int n = 0;
					// Score lines are (id, value) pairs. Id 1000 marks the honba bonus line, and 4
					// and 5 hold the value-tile and dora counts. 50 slots allow 25 lines.
					for (int i = 0; i < yakuData.yakuList.size(); ++i) {
						int yakuId = yakuData.yakuList.getInt(i);
						scoreLines[n++] = yakuId;
						scoreLines[n++] = MahjongRound.yakuValue(yakuId, hand.menzen);
					}
					if (yakuData.valueTileFan > 0) {
						scoreLines[n++] = 4;
						scoreLines[n++] = yakuData.valueTileFan;
					}
					if (yakuData.dora > 0) {
						scoreLines[n++] = 5;
						scoreLines[n++] = yakuData.dora;
					}
					if (bonus > 0) {
						scoreLines[n++] = 1000;
						scoreLines[n++] = bonus;
					}
					flags[34] = n / 2;
					scoreTitle = null;
					// Yakuman counts 1-4 have named titles; larger counts get none.
					if (yakuData.yakumanCount > 0) {
						String[] titles = { "", "役满", "倍役满", "三倍役满", "四倍役满" };
						if (yakuData.yakumanCount <= 4) {
							scoreTitle = titles[yakuData.yakumanCount];
						}
					} else {
						String[] titles = { "满贯", "跳满", "倍满", "３倍满", "数倍役满" };
						int titleIndex;
						// Title index is (han - han / 10) / 2 - 2: 6 han gives 1, 8 gives 2, 11
						// gives 3, and 13 or more is capped at 4. Below that, han + (fu - 1) / 30
						// of 5 or more earns titles[0]; for example 4 han 40 fu gives 4 + 1 = 5.
						if ((titleIndex = (yakuData.han - yakuData.han / 10) / 2 - 2) > 0) {
							if (titleIndex > 4) {
								titleIndex = 4;
							}
							scoreTitle = titles[titleIndex];
						} else if (yakuData.han + (yakuData.fu - 1) / 30 >= 5) {
							scoreTitle = titles[0];
						}
					}
					// Score-sheet lines per page: with a 16-pixel font, 206 / 16 - 3 = 9, or 8
					// when a title line is shown.
					flags[35] = 206 / font.getHeight() - 3;
					if (scoreTitle != null) {
						--flags[35];
						return;
					}
					break;
				}
				if (flags[15] == 1) {
					if (flags[34] > flags[35]) {
						// Page count rounds up; 12 lines at 9 per page give 2 pages, and right and
						// left wrap between them.
						int pages = (flags[34] + flags[35] - 1) / flags[35];
						if (isPressed(18014398509482016L)) {
							if (++flags[33] >= pages) {
								flags[33] = 0;
							}
							flags[26] = -1;
						}
						if (isPressed(4503599627370500L)) {
							if (--flags[33] < 0) {
								flags[33] = pages - 1;
							}
							flags[26] = -1;
						}
					}
					if (isPressed(9007199254741248L)) {
						if (advanceRound(players[winnerSeat].dealerFlag == 0 ? 1 : 0) != 0) {
							settings[10] = 19;
						}
						++flags[15];
						confirmChoice = -1;
						if (flags[14] == 1 && settings[10] == 18) {
							confirmChoice = 1;
							flags[32] = 3;
							return;
						}
					}
					break;
				}
				if (confirmChoice >= 0) {
					if (isPressed(73183493944770626L)) {
						confirmChoice ^= 1;
						flags[26] = -1;
						return;
					}
					if (!isPressed(9007199254741248L)) {
						break;
					}
					flags[32] = -1;
				}
				// At the end of a tournament match the round is saved as "continue", which then
				// clears the suspended marker.
				if (flags[14] == 1 && settings[10] != 18) {
					confirmChoice = 1;
				}
				if (confirmChoice >= 0) {
					saveGame();
					if (confirmChoice == 0) {
						settings[10] = 11;
						return;
					}
					writeRecord(5, -1);
				}
				setMode(1);
				return;
			}
			case 9: {
				MahjongAi player = players[currentSeat];
				if (flags[15] == 0) {
					++flags[15];
					callCursor = 0;
					// Up to four options, each listing the hand positions that hold the kan tile.
					callOptions = new int[4][7];
					optionCount = player.kanCandidates.size();
					for (int i = 0; i < optionCount; ++i) {
						int[] option;
						(option = callOptions[i])[0] = 0;
						option[2] = player.kanCandidates.getInt(i) + 1;
						for (int j = 0; j < handSizes[seat]; ++j) {
							if (handTiles[seat][j] == option[2]) {
								option[3 + option[0]] = j;
								option[0]++;
							}
						}
					}
					flags[6] = -1;
					return;
				}
				if (isPressed(18014398509482016L)) {
					if (++callCursor >= optionCount) {
						callCursor = 0;
					}
					flags[6] = -1;
				} else if (isPressed(4503599627370500L)) {
					if (--callCursor < 0) {
						callCursor = optionCount - 1;
					}
					flags[6] = -1;
				}
				if (isPressed(9007199254741248L)) {
					int pick = callCursor;
					callCursor = -1;
					player.applyAction(player.kanCandidates.getInt(pick), 5);
					MahjongRound.revealDora();
					++drawCount;
					player.drawTile(-1);
					MahjongAi.afterKan = 1;
					setMode(2);
					return;
				}
				break;
			}
			case 10: {
				MahjongAi player = players[currentSeat];
				MahjongAi other = players[currentSeat + 1 & 1];
				int tile = player.takeLastDiscard(0);
				int otherSeat = currentSeat + 1 & 1;
				int choice = -1;
				// Computer response to the discard. Later checks override earlier ones, so kan
				// beats pung beats chow; 6 stays as "no call" and leads to the next draw.
				if (other.mode != 0) {
					if (flags[15] == 0) {
						++flags[15];
						pendingAction = 6;
						if (other.hand.riichiState != 0) {
							if (other.checkWin(tile) != 0) {
								other.furiten = 1;
								pendingAction = 5;
							}
						} else if (other.checkWin(tile) != 0) {
							pendingAction = 5;
						} else {
							flags[20] = 0;
							if (other.canChow(tile) != 0) {
								flags[20] = other.chooseTile(tile);
								if (flags[20] >= 0) {
									pendingAction = 2;
								}
							}
							// Offsets of 100 and 200 make chooseTile() judge pung and kan; a
							// negative result declines.
							if (other.canPung(tile) != 0 && other.chooseTile(tile + 100) >= 0) {
								pendingAction = 1;
							}
							if (other.canKan(tile) != 0 && other.chooseTile(tile + 200) >= 0) {
								pendingAction = 3;
							}
						}
						if (pendingAction != 6) {
							message = messageTable[playerKinds[otherSeat]][pendingAction];
							return;
						}
						break;
					}
					if (++flags[16] > settings[5] / 2 || message == null) {
						message = null;
						choice = pendingAction;
						pendingAction = -1;
					}
				} else {
					if (flags[15] == 0) {
						++flags[15];
						// A player in riichi is offered only ron; otherwise the picker passes by
						// itself unless furitenDiscard is set.
						if (other.hand.riichiState != 0) {
							if (other.checkWin(tile) != 0) {
								other.furiten = 1;
								actionCount = 0;
								actionCursor = actionCount;
								actionList[actionCount++] = 5;
								pendingAction = -1;
								actionList[actionCount++] = 0;
								return;
							}
							actionCount = 0;
							actionCursor = 0;
							if (furitenDiscard != 0) {
								flags[6] = -1;
								if (actionCount == 0) {
									actionCursor = actionCount;
									actionList[actionCount++] = 0;
									return;
								}
							}
							break;
						}
						// -1 marks that no chow option has been chosen yet.
						flags[20] = -1;
						actionCount = 0;
						// Offers ron, kan, pung and chow in that order, then pass; the cursor
						// starts on ron if offered, else on pass.
						if (other.checkWin(tile) != 0) {
							actionCursor = actionCount;
							actionList[actionCount++] = 5;
						}
						if (other.canKan(tile) != 0) {
							actionList[actionCount++] = 3;
						}
						if (other.canPung(tile) != 0) {
							actionList[actionCount++] = 1;
						}
						if (other.canChow(tile) != 0) {
							actionList[actionCount++] = 2;
						}
						if (furitenDiscard != 0) {
							flags[6] = -1;
							if (actionCount == 0) {
								actionCursor = actionCount;
								actionList[actionCount++] = 0;
								pendingAction = -1;
								return;
							}
						}
						pendingAction = -1;
						if (actionCount > 0) {
							if (actionCursor < 0) {
								actionCursor = actionCount;
							}
							actionList[actionCount++] = 0;
							return;
						}
						actionCursor = 0;
						return;
					}
					choice = pendingAction;
				}
				if (choice >= 0) {
					// Any response clears the outlined discard marker.
					furitenDiscard = 0;
					if (choice == 0) {
						setMode(4);
						return;
					}
					switch (choice) {
					case 1:
						// Pung (type 4): the turn moves to the caller, who must then discard in
						// mode 3.
						other.applyAction(player.takeLastDiscard(1), 4);
						player.hand.riichiState &= ~4;
						currentSeat = otherSeat;
						layoutPlayer(player);
						layoutPlayer(other);
						flags[4] = -1;
						flags[6] = -1;
						setMode(3);
						break;
					case 2:
						// With one chow option the index is 0; a computer seat already stored its
						// choice in flags[20]; a player with several options picks in mode 11.
						if (other.chowOptions.size() == 1) {
							flags[20] = 0;
						}
						if (flags[20] >= 0) {
							// The option goes in the high bits over type 2; option 1 gives (1 <<
							// 8) + 2 = 258.
							other.applyAction(player.takeLastDiscard(1), (other.chowOptions.getInt(flags[20]) << 8) + 2);
							player.hand.riichiState &= ~4;
							currentSeat = otherSeat;
							layoutPlayer(player);
							layoutPlayer(other);
							flags[4] = -1;
							flags[6] = -1;
							setMode(3);
							break;
						}
						setMode(11);
						break;
					case 3:
						// Open kan (type 6): reveals a dora, draws a replacement tile and
						// refreshes through mode 2.
						other.applyAction(player.takeLastDiscard(1), 6);
						player.hand.riichiState &= ~4;
						MahjongRound.revealDora();
						++drawCount;
						currentSeat = otherSeat;
						other.drawTile(-1);
						MahjongAi.afterKan = 1;
						layoutPlayer(player);
						flags[4] = -1;
						flags[6] = -1;
						setMode(2);
						break;
					case 5:
						// Ron puts the claimed tile in the drawn-tile slot so the hand is scored
						// with it.
						other.hand.tiles[13] = player.takeLastDiscard(1);
						winnerSeat = otherSeat;
						layoutPlayer(player);
						layoutPlayer(other);
						flags[4] = -1;
						flags[6] = -1;
						setMode(7);
						break;
					default:
						setMode(4);
						break;
					}
					actionCount = 0;
					return;
				}
				break;
			}
			case 11: {
				MahjongAi player = players[currentSeat];
				MahjongAi other = players[currentSeat + 1 & 1];
				int otherSeat = currentSeat + 1 & 1;
				if (flags[15] == 0) {
					++flags[15];
					IntList options = other.chowOptions;
					callCursor = 0;
					callOptions = new int[4][7];
					optionCount = options.size();
					for (int i = 0; i < optionCount; ++i) {
						// Options 0, 1 and 2 place the discard low, middle or high in the run. For
						// discarded code 5: option 0 needs 6 and 7, option 1 needs 6 and 4, option
						// 2 needs 3 and 4; each takes the first matching slot.
						int discarded = player.takeLastDiscard(0) + 1;
						int tileA = discarded + 1;
						int tileB = discarded + 2;
						if (options.getInt(i) == 1) {
							tileB = discarded - 1;
						} else if (options.getInt(i) == 2) {
							tileA = discarded - 2;
							tileB = discarded - 1;
						}
						int[] option;
						(option = callOptions[i])[0] = 0;
						for (int j = 0; j < handSizes[otherSeat]; ++j) {
							if (handTiles[otherSeat][j] == tileA) {
								option[3 + option[0]] = j;
								option[0]++;
								break;
							}
						}
						for (int j = 0; j < handSizes[otherSeat]; ++j) {
							if (handTiles[otherSeat][j] == tileB) {
								option[3 + option[0]] = j;
								option[0]++;
								break;
							}
						}
					}
					flags[6] = -1;
					return;
				}
				if (isPressed(18014398509482016L)) {
					if (++callCursor >= optionCount) {
						callCursor = 0;
					}
					flags[6] = -1;
				} else if (isPressed(4503599627370500L)) {
					if (--callCursor < 0) {
						callCursor = optionCount - 1;
					}
					flags[6] = -1;
				}
				if (isPressed(9007199254741248L)) {
					int pick = callCursor;
					callCursor = -1;
					IntList options = other.chowOptions;
					other.applyAction(player.takeLastDiscard(1),
							(options.getInt(pick) << 8) + 2);
					// The turn moves to the caller found by identity, who must then discard.
					currentSeat = players[0] == other ? 0 : 1;
					layoutPlayer(player);
					layoutPlayer(other);
					flags[4] = -1;
					flags[6] = -1;
					setMode(3);
				}
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * Writes the suspended-round records 5 and 7-16. Record 7 = 1 lets mode 0 restore the round.
	 * Points are stored in hundreds with integer division, so 25350 is saved as 253.
	 */
	private void saveGame() {
		writeRecord(5, flags[17]);
		writeRecord(7, 1);
		writeRecord(8, playerKinds[0]);
		writeRecord(9, wind);
		writeRecord(10, roundInWind);
		writeRecord(11, honbaCount);
		writeRecord(12, riichiSticks);
		writeRecord(13, parentSeat);
		writeRecord(14, players[0].dealerFlag);
		writeRecord(15, players[0].points / 100);
		writeRecord(16, players[1].points / 100);
	}

	/**
	 * A mode of 0 or more starts a new match: it sets the tournament flag, the opponent kind and
	 * zero counters. A negative mode, as modes 0 and 1 pass, only rebuilds the per-hand grids and
	 * clears cursors, message and overlays.
	 */
	private void resetHand(int newMode, int kind, int unused) {
		if (newMode >= 0) {
			flags[14] = newMode;
			flags[15] = 0;
			flags[16] = 0;
			playerKinds[0] = kind;
			playerKinds[1] = 0;
			honbaCount = 0;
			riichiSticks = 0;
			flags[30] = 0;
		}
		winner = -1;
		displayTiles = new int[16];
		handTiles = new int[2][14];
		discards = new int[2][54];
		melds = new int[2][16];
		displayCount = displayTiles.length;
		drawCount = 0;
		animTile = new int[6];
		selection = 0;
		tileCursor = -1;
		actionCursor = -1;
		callCursor = -1;
		message = null;
		flags[32] = 0;
		flags[36] = 0;
		flags[31] = -1;
	}

	/**
	 * Values of 256 or more search handTiles instead of discards. A full row returns 0, the same
	 * as an empty first slot.
	 */
	private int findEmptySlot(int slot) {
		int[][] rows = discards;
		if (slot >= 256) {
			slot -= 256;
			rows = handTiles;
		}
		for (int i = 0; i < rows[slot].length; ++i) {
			if (rows[slot][i] == 0) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Sets drawX/drawY for a tile. kind -1 is the centre wall; kinds 0 and 1 are the hands, 16 and
	 * 17 the discards and 32 and 33 the melds, with the low two bits giving the seat. Seat 0's
	 * layout is mirrored across the 120-unit width.
	 */
	private void computeTilePos(int kind, int index) {
		int facing = kind & 3;
		if (kind == -1) {
			// The wall pairs step 8 across; even indexes sit at y 51 and odd at 47, so index 5
			// lands at (48, 47).
			drawX = 32 + (index / 2 << 3);
			drawY = 47 - (index % 2 - 1 << 2);
			return;
		}
		if (kind >= 32) {
			drawY = 0;
			// Meld slots 0-3 take a second row 12 units higher; for seat 1 slot 0 is at y 105 - 12
			// = 93.
			if (index < 4) {
				drawY = 12;
			} else {
				index -= 4;
			}
			drawX = 0 + (index << 3);
			if (facing == 1) {
				drawX = 120 - drawX - 9;
				drawY = 105 - drawY;
			}
		} else if (kind >= 16) {
			int col;
			// Discards run 12 to a row; the second row holds the rest of each 27. For kind 17,
			// index 13 gives col 13, so x = 8 and y = 12 + 77 = 89.
			if ((col = index % 27) < 12) {
				drawX = 0 + (col << 3);
				drawY = 0;
			} else {
				drawX = 0 + (col - 12 << 3);
				drawY = 12;
			}
			if (facing != 1) {
				drawX = 120 - drawX - 9;
				drawY = 30 - drawY;
			} else {
				drawY += 77;
			}
		} else {
			drawX = 0 + (index << 3);
			if (facing != 1) {
				drawX = 120 - drawX - 9;
				drawY = 0;
			} else {
				drawY = 105;
			}
		}
	}

	// Draws a tile; zero or negative values are drawn face down.
	private static final void drawTile(int tile, int x, int y, int facing) {
		// Tile code t maps to sprite t - 1 + 48; sprite 79 becomes 44 and later ones shift down
		// one. Facing 0 draws an upright frame (44, or 45 face down) with the face 3 units lower;
		// any other facing draws the flat frame (46, or 47 face down).
		if (tile < 0) {
			tile = 0;
		}
		int sprite = 45;
		if (tile != 0 && (sprite = tile - 1 + 48) >= 79) {
			if (sprite == 79) {
				sprite = 44;
			} else {
				--sprite;
			}
		}
		if (facing == 0) {
			if (sprite == 45) {
				drawSprite(45, x, y);
				return;
			}
			drawSprite(44, x, y);
			if (sprite != 44) {
				drawSprite(sprite, x, y + 3);
			}
		} else {
			if (sprite == 45) {
				drawSprite(47, x, y);
				return;
			}
			drawSprite(46, x, y);
			if (sprite != 44) {
				drawSprite(sprite, x, y);
			}
		}
	}

	/**
	 * Draws one frame when run() has requested it and clears settings[7] on every normal return.
	 * Screen 1 draws the loading bar; other screens draw the body for settings[22], then the
	 * in-game menu, the pause screen, the exit dialog and the soft-key bar. The table screen uses
	 * dirty regions and redraws only what the flags mark.
	 */
	public final void paint(Graphics gc) {
		// A paint that run() did not request returns without drawing.
		if (settings[7] != 1) {
			return;
		}
		settings[7] = 2;
		// Phase 2 captures the Graphics object and a small monospace font and clears the whole
		// screen.
		if (phase == 2) {
			MahjongCanvas.graphics = gc;
			MahjongCanvas.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			MahjongCanvas.graphics
					.setFont(MahjongCanvas.font);
			MahjongCanvas.graphics.translate(
					-MahjongCanvas.graphics.getTranslateX(),
					-MahjongCanvas.graphics.getTranslateY());
			MahjongCanvas.graphics.setColor(0);
			fillBox(0, 0, settings[0], settings[1]);
		} else if (phase != 3) {
			settings[7] = 0;
			return;
		}
		// Moves the origin to the play area, at (0, 40) on a 240x320 screen.
		MahjongCanvas.graphics.translate(
				-MahjongCanvas.graphics.getTranslateX() + settings[2],
				-MahjongCanvas.graphics.getTranslateY() + settings[3] + 30);
		if (settings[10] == 1) {
			if (settings[8] == 1) {
				MahjongCanvas.graphics.setColor(24576);
				fillBox(0, 0, 120, 120);
				MahjongCanvas.graphics.setColor(0x606060);
				drawBoxOutline(1, 1, 117, 117);
				MahjongCanvas.graphics.setColor(0xffffff);
				drawText("载入中", 60, 40);
				MahjongCanvas.graphics.setColor(0x606060);
				drawBoxOutline(9, 54, 102, 12);
			}
			MahjongCanvas.graphics.setColor(0xffffff);
			// The bar is settings[9] half-units wide inside the 102-unit outline.
			fillBox(10, 55, settings[9], 10);
			settings[7] = 0;
			return;
		}
		settings[24]++;
		settings[24] &= 0xffff;
		MahjongCanvas.graphics.setClip(0, 0, 240, 240);
		int half = MahjongCanvas.font.getHeight() / 2;
		if (settings[8] != 0) {
			settings[23] = 0;
		}
		// A full redraw clears the whole screen, then restores the play-area origin and the
		// 240x240 clip.
		if (settings[23] == 0) {
			MahjongCanvas.graphics.translate(
					-MahjongCanvas.graphics.getTranslateX(),
					-MahjongCanvas.graphics.getTranslateY());
			MahjongCanvas.graphics.setClip(0, 0, settings[0],
					settings[1]);
			MahjongCanvas.graphics.setColor(0);
			MahjongCanvas.graphics.fillRect(0, 0, settings[0],
					settings[1]);
			MahjongCanvas.graphics.translate(
					-MahjongCanvas.graphics.getTranslateX() + settings[2],
					-MahjongCanvas.graphics.getTranslateY() + settings[3] + 30);
			MahjongCanvas.graphics.setClip(0, 0, 240, 240);
		}
		if (MahjongCanvas.font != null) {
			MahjongCanvas.graphics
					.setFont(MahjongCanvas.font);
		}
		boolean redrawMenu = false;
		// The in-game menu is redrawn when its cursor changed or on a full redraw.
		if (flags[12] != settings[29]
				|| settings[23] == 0) {
			if (settings[29] >= 0) {
				redrawMenu = true;
			}
			flags[12] = settings[29];
		}
		// The screen body is drawn on full redraws or while the in-game menu is closed; with the
		// menu open only the menu is refreshed over the table.
		if (settings[23] == 0 || settings[29] < 0) {
			switch (settings[22]) {
			case 9:
			case 10:
				if (settings[23] == 0) {
					flags[4] = -1;
					settings[23]++;
				}
				if (flags[4] != settings[20]) {
					flags[4] = settings[20];
				}
				break;
			case 11:
				if (settings[23] == 0) {
					System.out.println("AAAAAAAAAAA");
					gc.setColor(0);
					gc.fillRect(0, 0, 240, 320);
					MahjongCanvas.graphics.setColor(24576);
					fillBox(0, 0, 120, 120);
					MahjongCanvas.graphics.setColor(16777215);
					drawSpriteCentered(0, 13);
					MahjongCanvas.graphics.setColor(16373013);
					drawText("(C)STUDIO 2012", 60, 119);
					flags[4] = -1;
					settings[23]++;
				}
				// After the backdrop, only the label row is redrawn, and only when the cursor
				// moved.
				if (flags[4] != settings[25]) {
					MahjongCanvas.graphics.setColor(16777215);
					fillBox(0, 86, 120, 18);
					String[] menuLabels = new String[] { "自由对战", "淘汰赛",
							"更多游戏", "设置", "帮助", "关于", "退出" };
					MahjongCanvas.graphics.setColor(0);
					// Centres text in the 18-unit band; with a 16-pixel font half is 8 and itemY
					// is 86 + 9 = 95.
					int itemY = 86 + ((18 - half) / 2 - 1 + 5);
					if (settings[20] == 10) {
						String[] resumeLabels = new String[] { "继续", "重新", "返回" };
						MahjongCanvas.graphics.setColor(0);
						String label = resumeLabels[settings[25]];
						int labelY = itemY + half + 1 - 3;
						drawText(label, 60, labelY);
					} else {
						// Item 2 is drawn in red.
						if (settings[25] == 2) {
							MahjongCanvas.graphics.setColor(16711680);
						} else {
							MahjongCanvas.graphics.setColor(0);
						}
						if (soundMenuOpen) {
							String label = settings[12] == 0 ? "声音 开"
									: "声音 关";
							int labelY = itemY + half + 1 - 3;
							drawText(label, 60, labelY);
						} else {
							String label = menuLabels[settings[25]];
							int labelY = itemY + half + 1 - 3;
							drawText(label, 60, labelY);
						}
					}
					drawSpriteCenteredAt(1, 4, itemY + (half - 6) / 2);
					drawSpriteCenteredAt(2, 116, itemY + (half - 6)
							/ 2);
					flags[4] = settings[25];
				}
				break;
			case 13:
				if (settings[23] == 0) {
					flags[4] = -1;
					settings[23]++;
				}
				// Resets the origin so InfoScreen draws in raw screen pixels.
				MahjongCanvas.graphics
						.translate(
								-MahjongCanvas.graphics.getTranslateX(),
								-MahjongCanvas.graphics
										.getTranslateY());
				popup.drawHelp(MahjongCanvas.graphics);
				MahjongCanvas.graphics.translate(
						MahjongCanvas.graphics.getTranslateX(),
						MahjongCanvas.graphics.getTranslateY());
				break;
			case 14:
				MahjongCanvas.graphics
						.translate(
								-MahjongCanvas.graphics.getTranslateX(),
								-MahjongCanvas.graphics
										.getTranslateY());
				popup.drawAbout(MahjongCanvas.graphics);
				MahjongCanvas.graphics.translate(
						MahjongCanvas.graphics.getTranslateX(),
						MahjongCanvas.graphics.getTranslateY());
				break;
			case 15:
			case 16:
			case 17:
				// A cursor move forces this screen to redraw in full.
				if (flags[4] != selection) {
					settings[23] = 0;
				}
				if (settings[23] == 0) {
					for (int x = 0; x < 120; x += 30)
						for (int y = 0; y < 120; y += 30) {
							drawSprite(86, x, y);
						}
					MahjongCanvas.graphics.setColor(0);
					fillBox(0, 0, 120, 16);
					MahjongCanvas.graphics.setColor(16711680);
					if (settings[22] == 15) {
						drawText("对战者选择", 60, half);
					} else {
						drawText("淘汰赛", 60, half);
					}
					for (int i = 0; i < 3; ++i) {
						int rowY = 17 + i * 35;
						drawSprite(MahjongCanvas.avatarImages[i + 1],
								17, rowY);
						MahjongCanvas.graphics.setColor(16777215);
						// The name is split into two characters stacked beside the avatar.
						drawText(MahjongCanvas.playerNames[i + 1].substring(0,
								1), 9, rowY + 1 + half);
						drawText(MahjongCanvas.playerNames[i + 1].substring(1,
								2), 9, rowY + 1 + half + half);
						if (i == selection) {
							String[] lines = new String[] { "想赢我？",
									"你行吗？", "请多多指教", " ", "强者才", "是对手" };
							MahjongCanvas.graphics.setColor(16777215);
							fillBox(49, rowY, 70, 32);
							MahjongCanvas.graphics.setColor(0);
							drawText(lines[i << 1], 84, rowY + (16 + half)
									/ 2);
							drawText(lines[(i << 1) + 1], 84, rowY
									+ 16 + (half + 16) / 2);
							MahjongCanvas.graphics.setColor(16769024);
							drawBoxOutline(0, rowY, 119, 32);
						}
					}
					flags[4] = selection;
					settings[23]++;
				}
				break;
			case 18:
			case 21: {
				boolean redrawTop = false;
				boolean clearTop = false;
				boolean redrawCenter = false;
				boolean redrawBottom = false;
				boolean clearBottom = false;
				boolean showBadge = false;
				boolean showMessage = false;
				boolean showActions = false;
				boolean showSummary = false;
				boolean topHandOnly = false;
				boolean bottomHandOnly = false;
				// With an overlay active only the overlay is drawn, once per change or full
				// redraw; leaving it forces a full redraw.
				if (flags[32] != 0) {
					if (flags[26] != flags[32] || settings[23] == 0) {
						flags[26] = flags[32];
						showSummary = true;
						settings[23] = 1;
					}
				} else {
					if (flags[26] != 0) {
						flags[26] = 0;
						settings[23] = 0;
					}
					if (flags[4] != 0) {
						redrawTop = true;
						clearTop = true;
						flags[4] = 0;
					}
					if (flags[5] != 0) {
						redrawCenter = true;
						flags[5] = 0;
					}
					if (flags[6] != 0) {
						redrawBottom = true;
						clearBottom = true;
						flags[6] = 0;
					}
					if (flags[37] != 0) {
						redrawTop = true;
						topHandOnly = true;
						flags[37] = 0;
					}
					if (flags[38] != 0) {
						redrawBottom = true;
						bottomHandOnly = true;
						flags[38] = 0;
					}
					// A full redraw tiles the felt sprite over the area and resets every cache so
					// all regions redraw.
					if (settings[23] == 0) {
						gc.setColor(0);
						gc.fillRect(0, 0, 240, 320);
						for (int y = 0; y < 120; y += 30)
							for (int x = 0; x < 120; x += 30) {
								drawSprite(92, x, y);
							}
						flags[25] = 0;
						flags[7] = -1;
						flags[10] = -1;
						redrawTop = true;
						clearTop = true;
						redrawCenter = true;
						redrawBottom = true;
						clearBottom = true;
						topHandOnly = false;
						bottomHandOnly = false;
						flags[37] = 0;
						flags[38] = 0;
						settings[23]++;
					}
					// The badge and message are drawn or erased when the badge state changes.
					if (flags[25] != flags[30]) {
						if (flags[30] != 0) {
							showBadge = true;
							if (message != null) {
								showMessage = true;
							}
						} else {
							redrawTop = true;
							clearTop = true;
						}
						flags[25] = flags[30];
					}
					if (flags[7] != selection) {
						flags[7] = selection;
						clearBottom = true;
					}
					// A change of picker cursor or of the bottom region redraws the picker, or
					// clears it when it closed.
					if (flags[10] != actionCursor || clearBottom) {
						flags[10] = actionCursor;
						if (actionCursor >= 0) {
							showActions = true;
						} else {
							clearBottom = true;
							redrawBottom = true;
						}
						topHandOnly = false;
						bottomHandOnly = false;
					}
					if (showBadge | showMessage) {
						redrawTop = true;
						clearTop = true;
					}
					// Clearing the top or redrawing the centre always redraws the top, the centre
					// and the badge together.
					if (clearTop | redrawCenter) {
						clearTop = true;
						redrawTop = true;
						redrawCenter = true;
						if (flags[30] != 0) {
							showBadge = true;
							if (message != null) {
								showMessage = true;
							}
						}
					}
				}
				if (clearTop) {
					// Bands in pixels: top hand 0-30, top discards 30-92, centre 92-152, bottom
					// discards 152-210, bottom hand 210-240.
					MahjongCanvas.graphics.setClip(0, 30, 240, 62);
					for (int y = 0; y < 120; y += 30)
						for (int x = 0; x < 120; x += 30) {
							drawSprite(92, x, y);
						}
					MahjongCanvas.graphics.setClip(0, 0, 240, 240);
				}
				if (redrawTop) {
					MahjongCanvas.graphics.setColor(24576);
					if (!topHandOnly) {
						MahjongCanvas.graphics.setClip(0, 0, 240, 30);
						for (int y = 0; y < 120; y += 30)
							for (int x = 0; x < 120; x += 30) {
								drawSprite(92, x, y);
							}
						MahjongCanvas.graphics.setClip(0, 0, 240, 240);
					}
					// Seat 0's hand is face down unless the exhaustive draw marked it tenpai (bit
					// 2 of flags[36]).
					for (int i = 0; i < handTiles[0].length; ++i) {
						int tile;
						if ((tile = handTiles[0][i]) != 0) {
							computeTilePos(0, i);
							if ((flags[36] & 2) != 0) {
								drawTile(tile, drawX, drawY, 0);
							} else {
								drawTile(0, drawX, drawY, 0);
							}
						}
					}
					if (!topHandOnly) {
						for (int i = 0; i < melds[0].length; ++i) {
							int tile;
							if ((tile = melds[0][i]) != 0) {
								computeTilePos(32, i);
								drawTile(tile, drawX, drawY, 0);
							}
						}
					}
				}
				if (clearTop) {
					// Draws slots 12 onward before 0-11, so the first row, nearer the centre, is
					// painted last.
					for (int i = 0; i < discards[0].length; ++i) {
						int slot;
						if ((slot = i + 12) >= discards[0].length) {
							slot -= discards[0].length;
						}
						int discardTile;
						if ((discardTile = discards[0][slot]) != 0) {
							computeTilePos(16, slot);
							drawTile(discardTile, drawX, drawY, 1);
							// lastDiscard is the slot recorded when riichi was declared, so the
							// riichi tile gets a red outline.
							if (slot == players[0].lastDiscard) {
								MahjongCanvas.graphics
										.setColor(16711680);
								drawBoxOutline(drawX, drawY - 1, 7, 12);
							}
						}
					}
					// The dealer marker goes beside the starting seat; its sprite follows
					// (parentSeat + wind) parity.
					if (mode > 0 && parentSeat == 0) {
						if ((parentSeat + wind & 1) == 0) {
							drawSprite(15, 0, 33);
						} else {
							drawSprite(16, 0, 33);
						}
					}
				}
				if (redrawCenter) {
					MahjongCanvas.graphics.setClip(0, 92, 240, 60);
					for (int y = 0; y < 120; y += 30)
						for (int x = 0; x < 120; x += 30) {
							drawSprite(92, x, y);
						}
					MahjongCanvas.graphics.setClip(0, 0, 240, 240);
					if (mode > 0) {
						for (int i = 0; i < displayCount; ++i) {
							// Hides one wall tile per kan draw, the upper tile of each pair first:
							// drawCount 1 hides slot 1, 2 hides slots 0-1, 3 hides 0, 1 and 3.
							if (i > drawCount - 2
									&& i != (drawCount - 1 & 0xfe) + 1) {
								computeTilePos(-1, i);
								drawTile(displayTiles[i], drawX, drawY, 1);
							}
						}
						drawSprite(10, 1, 55);
						drawSprite(wind == 0 ? 11 : 12, 1, 55);
						drawSprite(roundInWind <= 1 ? 13 : 14, 13, 58);
						if (mode > 1) {
							// Scores, repeat counter, riichi deposits and live wall count appear
							// only once the deal has finished (mode above 1).
							drawNumber(players[0].points, 1, 46);
							drawNumber(players[1].points, 1, 67);
							drawSprite(17, 29, 67);
							drawSprite(30, 44, 66);
							drawNumber(honbaCount, 50, 66);
							drawSprite(18, 61, 67);
							drawSprite(30, 76, 66);
							drawNumber(riichiSticks, 82, 66);
						}
						if (mode > 1) {
							drawSprite(19, 98, 55);
							drawNumber(MahjongRound.liveCount(), 110, 56);
							if (players[0].hand.riichiState != 0) {
								drawSprite(18, 100, 47);
							}
							if (players[1].hand.riichiState != 0) {
								drawSprite(18, 100, 67);
							}
						}
					}
					// Exhaustive-draw banner with each seat's tenpai label.
					if (flags[36] != 0) {
						MahjongCanvas.graphics.setColor(0);
						fillBox(0, 46, 120, 30);
						MahjongCanvas.graphics.setColor(16777215);
						drawText("流局", 60, (half + 122) / 2);
						MahjongCanvas.graphics.setColor(0);
						fillBox(25, 16, 70, half + 4);
						MahjongCanvas.graphics.setColor(16777215);
						if ((flags[36] & 2) != 0) {
							drawText("听牌", 60, half + 15);
						} else {
							drawText("没听牌", 60, half + 15);
						}
					}
				}
				if (clearBottom) {
					MahjongCanvas.graphics.setClip(0, 152, 240, 58);
					for (int y = 0; y < 120; y += 30)
						for (int x = 0; x < 120; x += 30) {
							drawSprite(92, x, y);
						}
					MahjongCanvas.graphics.setClip(0, 0, 240, 240);
					for (int i = 0; i < discards[1].length; ++i) {
						int discardTile;
						if ((discardTile = discards[1][i]) != 0) {
							computeTilePos(17, i);
							drawTile(discardTile, drawX, drawY, 1);
							// Outlines seat 1's riichi tile and the discard named by
							// furitenDiscard.
							if (i == players[1].lastDiscard || i == furitenDiscard - 1) {
								MahjongCanvas.graphics
										.setColor(16711680);
								drawBoxOutline(drawX, drawY - 1, 7, 12);
							}
						}
					}
					if (mode > 0 && parentSeat == 1) {
						if ((parentSeat + wind & 1) == 1) {
							drawSprite(15, 102, 76);
						} else {
							drawSprite(16, 102, 76);
						}
					}
				}
				if (redrawBottom) {
					MahjongCanvas.graphics.setColor(24576);
					if (!bottomHandOnly) {
						MahjongCanvas.graphics.setClip(0, 210, 240, 30);
						for (int y = 0; y < 120; y += 30)
							for (int x = 0; x < 120; x += 30) {
								drawSprite(92, x, y);
							}
						MahjongCanvas.graphics.setClip(0, 0, 240, 240);
					} else {
						// drawX -1 marks that no hand tile has been drawn yet in a hand-only
						// redraw.
						drawX = -1;
					}
					for (int i = 0; i < handTiles[1].length; ++i) {
						int tile;
						if ((tile = handTiles[1][i]) != 0) {
							computeTilePos(1, i);
							drawTile(tile, drawX, drawY, 0);
						}
					}
					// Paints a one-unit strip right of the last hand tile in the table colour,
					// covering a slot left by a removed tile.
					if (bottomHandOnly && drawX >= 0) {
						fillBox(drawX + 8, drawY, 1, 120 - drawY);
					}
					// Meld slots 4 onward are drawn before 0-3, so the first meld's raised row is
					// painted on top.
					for (int i = 4; i < melds[1].length; ++i) {
						int tile;
						if ((tile = melds[1][i]) != 0) {
							computeTilePos(33, i);
							drawTile(tile, drawX, drawY, 0);
						}
					}
					for (int i = 0; i < 4; ++i) {
						int tile;
						if ((tile = melds[1][i]) != 0) {
							computeTilePos(33, i);
							drawTile(tile, drawX, drawY, 0);
						}
					}
					for (int i = 0; i < handTiles[1].length; ++i) {
						int tile;
						if ((tile = handTiles[1][i]) != 0) {
							computeTilePos(1, i);
							// Marks the discard cursor, or every hand position of the kan or chow
							// option under callCursor.
							if (i == tileCursor) {
								drawSprite(43, drawX, drawY);
							} else if (callCursor >= 0) {
								int[] option = callOptions[callCursor];
								for (int k = 0; k < option[0]; ++k) {
									if (option[k + 3] == i) {
										drawSprite(43, drawX, drawY);
									}
								}
							}
						}
					}
					if (flags[36] != 0) {
						MahjongCanvas.graphics.setColor(0);
						fillBox(25, 80, 70, half + 4);
						MahjongCanvas.graphics.setColor(16777215);
						if ((flags[36] & 4) != 0) {
							drawText("听牌", 60, half + 79);
						} else {
							drawText("没听牌", 60, half + 79);
						}
					}
				}
				// The flying tile is drawn last, above every region, face up.
				if (flags[32] == 0 && animTile[0] != 0) {
					drawTile(animTile[0], animTile[1], animTile[2], 1);
				}
				if (showBadge) {
					drawSprite(avatarImages[playerKinds[0]], 0, 0);
				}
				if (showMessage) {
					int messageY = 0;
					MahjongCanvas.graphics.setColor(16777215);
					fillBox(38, 0, 72, 32);
					MahjongCanvas.graphics.setColor(0);
					// A one-line message moves 8 units down to sit in the middle of the bubble.
					if (message.length == 1) {
						messageY += 8;
					}
					drawText(message[0], 75, messageY + (16 + half) / 2);
					if (message.length > 1) {
						drawText(message[1], 75, messageY + 16
								+ (half + 16) / 2);
					}
				}
				if (showActions) {
					// Sprite per action code 0-6; arrows appear when there is more than one
					// choice.
					int[] actionSprites = { 88, 37, 38, 39, 40, 41, 42 };
					if (actionCount > 0) {
						drawSprite(36, 86, 88);
						drawSprite(actionSprites[actionList[actionCursor]],
								90, 91);
						if (actionCount > 1) {
							drawSprite(1, 81, 91);
							drawSprite(2, 114, 91);
						}
					}
				}
				if (showSummary) {
					if (flags[26] == 2) {
						for (int y = 0; y < 120; y += 30)
							for (int x = 0; x < 120; x += 30) {
								drawSprite(92, x, y);
							}
						if (winner >= 0) {
							int seat = winner;
							MahjongCanvas.graphics
									.setColor(16777215);
							if (playerKinds[seat] != 0) {
								drawSprite(
										MahjongCanvas.avatarImages[playerKinds[seat]],
										2, 2);
							}
							YakuData yakuData = players[seat].yakuData;
							int lineY = 2;
							int lineH = flags[35];
							for (int idx = flags[33] * lineH; idx < flags[34]
									&& idx < flags[33] * lineH + lineH; ++idx) {
								// Id 1000 prints the repeat bonus in points; other ids print a fan
								// name and its value in Chinese numerals.
								if (scoreLines[idx << 1] == 1000) {
									drawTextAnchored(
											new StringBuffer("+")
													.append(scoreLines[(idx << 1) + 1])
													.append("分").toString(),
											118, lineY, Graphics.TOP | Graphics.RIGHT);
								} else {
									drawTextAnchored(
											MahjongRound.fanNames[scoreLines[idx << 1]],
											36, lineY, Graphics.TOP | Graphics.LEFT);
									drawTextAnchored(
											new StringBuffer(String.valueOf(
													toChineseNumber(scoreLines[(idx << 1) + 1])))
													.append("台").toString(), 118,
											lineY, Graphics.TOP | Graphics.RIGHT);
								}
								lineY += half;
							}
							int arrowY = lineY;
							// The separator sits at a fixed page position, so the totals do not
							// move between pages.
							int sepY = 2 + flags[35] * half;
							drawTextAnchored("------------", 118,
									sepY, Graphics.TOP | Graphics.RIGHT);
							int totalY = sepY + half;
							if (lineH < flags[34]) {
								drawSprite(2, 112, arrowY);
							}
							String totalText = new StringBuffer("计 ")
									.append(toChineseNumber(yakuData.han))
									.append("台").toString();
							// A title line is drawn in red; without one, the total adds the fu
							// count instead.
							if (scoreTitle != null) {
								MahjongCanvas.graphics
										.setColor(16711680);
								drawTextAnchored(scoreTitle, 40, totalY, Graphics.TOP | Graphics.LEFT);
								totalY += half;
								MahjongCanvas.graphics
										.setColor(16777215);
							} else {
								totalText = new StringBuffer(String.valueOf(totalText))
										.append(yakuData.fu)
										.append("符").toString();
							}
							drawTextAnchored(totalText, 118, totalY, Graphics.TOP | Graphics.RIGHT);
							int payY = totalY + half;
							int payX = 118;
							// The payment line moves 33 units left when the winner has a meld.
							if (melds[seat][0] != 0) {
								payX -= 33;
							}
							drawTextAnchored(new StringBuffer(String.valueOf(
									yakuData.points))
									.append("分").toString(),
									payX, payY, Graphics.TOP | Graphics.RIGHT);
							int[] order = MahjongRound.tileOrder;
							int count = MahjongRound.doraCount;
							int base = 9;
							// Indicators are looked up through tileOrder and drawn 8 units apart
							// from x 9, or from x 1 when there are more than three.
							if (count > 3) {
								base = 1;
							}
							int spriteId;
							int t;
							for (t = 4; t < count; ++t) {
								drawSprite(89, 10, 37);
								spriteId = order[MahjongRound.doraIndicators[t]] + 1;
								if (t >= 4) {
									drawTile(spriteId, 25, 37, -1);
								} else {
									drawTile(spriteId, base + (t << 3),
											49, -1);
								}
							}
							if (count > 4) {
								count = 4;
							}
							for (t = 0; t < count; ++t) {
								drawSprite(89, 10, 37);
								spriteId = order[MahjongRound.doraIndicators[t]] + 1;
								if (t >= 4) {
									drawTile(spriteId, 25, 37, -1);
								} else {
									drawTile(spriteId, base + (t << 3),
											49, -1);
								}
							}
							count = MahjongRound.doraCount;
							// A winner in riichi also gets the indicators stored five slots later,
							// in a second row.
							if (players[seat].hand.riichiState != 0) {
								for (t = 4; t < count; ++t) {
									drawSprite(90, 10, 62);
									spriteId = order[MahjongRound.doraIndicators[t + 5]] + 1;
									if (t >= 4) {
										drawTile(spriteId, 25, 62, -1);
									} else {
										drawTile(spriteId,
												base + (t << 3), 74, -1);
									}
								}
								if (count > 4) {
									count = 4;
								}
								for (t = 0; t < count; ++t) {
									drawSprite(90, 10, 62);
									spriteId = order[MahjongRound.doraIndicators[t + 5]] + 1;
									if (t >= 4) {
										drawTile(spriteId, 25, 62, -1);
									} else {
										drawTile(spriteId,
												base + (t << 3), 74, -1);
									}
								}
							}
							// The winning hand and melds are drawn flat using the seat 1
							// positions.
							for (t = 0; t < handTiles[seat].length; ++t) {
								int tile;
								if ((tile = handTiles[seat][t]) != 0) {
									computeTilePos(1, t);
									drawTile(tile, drawX, drawY, -1);
								}
							}
							for (t = 0; t < melds[seat].length; ++t) {
								int tile;
								if ((tile = melds[seat][t]) != 0) {
									computeTilePos(33, t);
									drawTile(tile, drawX, drawY, -1);
								}
							}
						}
					}
					if (flags[26] == 3) {
						MahjongCanvas.graphics.setColor(0);
						fillBox(0, 0, 120, 120);
						MahjongCanvas.graphics.setColor(16777215);
						drawTextAnchored("保存结束", 20, 46,
								Graphics.TOP | Graphics.LEFT);
						drawTextAnchored("不保存继续执行", 20, half + 46 + 2,
								Graphics.TOP | Graphics.LEFT);
						// The pointer sits beside the chosen row.
						drawSprite(2, 10, confirmChoice == 0 ? 46
								+ (half - 6) / 2 : half + 46 + 2 + (half - 6)
								/ 2);
					}
				}
				break;
			}
			case 19:
				if (settings[23] == 0) {
					message = MahjongCanvas.messageTable[playerKinds[0]][winner == 0 ? 7
							: 8];
					for (int i = 0; i < 2; ++i) {
						int rowY = i * 60;
						// Each seat gets a 60-unit band, seat 0 on top.
						MahjongCanvas.graphics
								.setColor(new int[] { 32768, 24576 }[i]);
						fillBox(0, rowY, 120, 60);
						MahjongCanvas.graphics.setColor(0xffffff);
						drawTextAnchored(
								MahjongCanvas.playerNames[playerKinds[i]], 6,
								rowY + 2, Graphics.TOP | Graphics.LEFT);
						MahjongCanvas.graphics.setColor(0xffff00);
						drawTextAnchored(
								new StringBuffer()
										.append(players[i].points)
										.toString(), 112, rowY + 3, Graphics.TOP | Graphics.RIGHT);
						if (playerKinds[i] != 0) {
							int avatarY = rowY + (half + 4);
							drawSprite(
									MahjongCanvas.avatarImages[playerKinds[i]],
									6, avatarY);
							MahjongCanvas.graphics.setColor(0xffffff);
							fillBox(44, avatarY, 72, 32);
							MahjongCanvas.graphics.setColor(0);
							drawText(message[0], 81, avatarY + (16 + half) / 2);
							if (message.length > 1) {
								drawText(message[1], 81, avatarY + 16
										+ (half + 16) / 2);
							}
						} else if (i != winner) {
							// The player's band shows sprite 85 when the player did not win.
							drawSpriteCentered(85, rowY + 30);
						}
					}
					settings[23]++;
				}
				break;
			case 20:
				if (settings[23] == 0) {
					for (int x = 0; x < 120; x += 30)
						for (int y = 0; y < 120; y += 30) {
							drawSprite(86, x, y);
						}
					drawSpriteCentered(81, 16);
					drawSpriteCentered(MahjongCanvas.avatarImages[playerKinds[0]], 36);
					settings[23]++;
				}
				break;
			case 22:
				if (settings[23] == 0) {
					// Final tournament screen: a congratulation bubble and the accumulated total.
					MahjongCanvas.graphics.setColor(8388608);
					fillBox(0, 0, 120, 120);
					for (int x = 0; x < 120; x += 30)
						for (int y = 0; y < 40; y += 30) {
							drawSprite(86, x, y);
						}
					drawSprite(MahjongCanvas.avatarImages[2], 6, 17);
					MahjongCanvas.graphics.setColor(0xffffff);
					fillBox(44, 17, 72, 32);
					MahjongCanvas.graphics.setColor(0);
					drawText("太棒了", 81, half + 18);
					drawText("恭喜", 81, half + 18 + half);
					MahjongCanvas.graphics.setColor(0xffffff);
					drawSpriteCentered(81, 60);
					drawText("总计", 60, 95);
					drawText(new StringBuffer(String.valueOf(accumulatedScore))
							.append("分").toString(), 60, 112);
					settings[23]++;
				}
				break;
			default:
				break;
			}
		}
		if (redrawMenu) {
			if (returnDialog) {
				MahjongCanvas.graphics.translate(
						-MahjongCanvas.graphics.getTranslateX(),
						-MahjongCanvas.graphics.getTranslateY());
				popup.drawMenuConfirm(MahjongCanvas.graphics);
				MahjongCanvas.graphics.translate(
						MahjongCanvas.graphics.getTranslateX(),
						MahjongCanvas.graphics.getTranslateY());
				settings[7] = 0;
				return;
			}
			MahjongCanvas.graphics.setColor(16777215);
			String[] menuItems = new String[] { "声音 开", "帮助", "返回主菜单",
					"退出游戏" };
			if (settings[12] == 1) {
				menuItems[0] = "声音 关";
			}
			// Menu layout: with half 8, rows start at y (120 - 9) / 2 = 55 and step 9.
			int menuY = (120 - (half + 1)) / 2;
			int menuX = 60 - MahjongCanvas.font.stringWidth("声音 关") / 4;
			MahjongCanvas.graphics.setColor(0);
			fillBox(0, menuY - half - 2, 120, (half + 1) * menuItems.length
					+ half + 2);
			MahjongCanvas.graphics.setColor(16711680);
			drawText("菜单", 60, menuY - 3);
			for (int i = 0; i < menuItems.length; ++i) {
				// The selected row is white, the others grey.
				if (i != settings[29]) {
					MahjongCanvas.graphics.setColor(8421504);
				} else {
					MahjongCanvas.graphics.setColor(16777215);
				}
				int itemY = menuY + (half + 1) * i;
				// Row 0 is left-anchored at 60 minus a quarter of the label's pixel width; the
				// other rows are centred.
				if (i == 0) {
					drawTextAnchored(menuItems[0], menuX, itemY, Graphics.TOP | Graphics.LEFT);
				} else {
					drawTextAnchored(menuItems[i], 60, itemY, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
		// The pause screen replaces everything and shows only the resume label for the left soft
		// key.
		if (paused) {
			settings[7] = 0;
			MahjongCanvas.graphics.translate(
					-MahjongCanvas.graphics.getTranslateX(),
					-MahjongCanvas.graphics.getTranslateY());
			MahjongCanvas.graphics.setClip(0, 0, settings[0],
					settings[1]);
			MahjongCanvas.graphics.setColor(0);
			MahjongCanvas.graphics.fillRect(0, 0, settings[0],
					settings[1]);
			MahjongCanvas.graphics.setColor(-1);
			MahjongCanvas.graphics.drawString("已暂停",
					settings[0] >> 1, settings[1] >> 1,
					Graphics.TOP | Graphics.HCENTER);
			MahjongCanvas.graphics.drawString("确定", 5, settings[1] - 2,
					Graphics.BOTTOM | Graphics.LEFT);
			MahjongCanvas.graphics.translate(
					MahjongCanvas.graphics.getTranslateX(),
					MahjongCanvas.graphics.getTranslateY());
			return;
		}
		if (exitDialog) {
			MahjongCanvas.graphics.translate(
					-MahjongCanvas.graphics.getTranslateX(),
					-MahjongCanvas.graphics.getTranslateY());
			popup.drawExitConfirm(MahjongCanvas.graphics);
			MahjongCanvas.graphics.translate(
					MahjongCanvas.graphics.getTranslateX(),
					MahjongCanvas.graphics.getTranslateY());
			settings[7] = 0;
			return;
		}
		settings[7] = 0;
		// Outside help and about, blacks out the bottom 75 pixels and draws the soft-key labels in
		// the screen corners.
		if (settings[22] != 13 && settings[22] != 14 && !returnDialog && !exitDialog) {
			MahjongCanvas.graphics.setClip(0, 0, settings[0],
					settings[1]);
			MahjongCanvas.graphics.setClip(0, 0, this.getWidth(),
					this.getHeight());
			MahjongCanvas.graphics.setColor(0);
			MahjongCanvas.graphics.fillRect(0, this.getHeight() - 75,
					this.getWidth(), 200);
			MahjongCanvas.graphics.setColor(16777215);
			MahjongCanvas.graphics.translate(
					-MahjongCanvas.graphics.getTranslateX(),
					-MahjongCanvas.graphics.getTranslateY());
			if (leftSoftkey != null) {
				MahjongCanvas.graphics.drawString(leftSoftkey, 5,
						settings[1] - 5, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (rightSoftkey != null) {
				MahjongCanvas.graphics.drawString(rightSoftkey,
						settings[0] - 5, settings[1] - 5,
						Graphics.BOTTOM | Graphics.RIGHT);
			}
			MahjongCanvas.graphics.translate(
					MahjongCanvas.graphics.getTranslateX(),
					MahjongCanvas.graphics.getTranslateY());
			return;
		}
	}

	/**
	 * Writes 0-99 in Chinese numerals: tens of 1 give the ten sign, tens of 2-9 their digit, then
	 * the units digit unless the value is exactly 10. So 13 gives the ten sign followed by three,
	 * 25 gives two then five, and 0 gives the zero sign. Other values use decimal digits.
	 */
	private static String toChineseNumber(int value) {
		if (value >= 0 && value < 100) {
			int tens;
			String text;
			if ((tens = value / 10) == 1) {
				text = "０一二三四五六七八九十".substring(10, 11);
			} else if (tens > 0 && tens < 10) {
				text = "０一二三四五六七八九十".substring(tens, tens + 1);
			} else {
				text = "";
			}
			if (value != 10) {
				text = new StringBuffer(String.valueOf(text))
						.append("０一二三四五六七八九十"
								.substring(value % 10, value % 10 + 1)).toString();
			}
			return text;
		}
		return new StringBuffer().append(value).toString();
	}

	/**
	 * True only when a slot in the mask went down on the latest poll; held keys do not repeat.
	 */
	private static boolean isPressed(long mask) {
		if ((keysPressed & mask) != 0L) {
			return true;
		}
		return false;
	}

	// Coordinates are in half-resolution units and doubled when drawn.
	private static void fillBox(int x, int y, int w, int h) {
		MahjongCanvas.graphics.fillRect(x << 1, y << 1, w << 1, h << 1);
		drawBoxOutline(x, y, w, h);
	}

	/**
	 * Draws a two-pixel border: a rectangle inset by one pixel plus lines along the outer edge.
	 */
	private static void drawBoxOutline(int x, int y, int w, int h) {
		int px = x << 1;
		int py = y << 1;
		int pw = w << 1;
		int ph = h << 1;
		MahjongCanvas.graphics.drawRect(px + 1, py + 1, pw - 2, ph - 2);
		MahjongCanvas.graphics.drawLine(px, py, px + pw - 1, py);
		MahjongCanvas.graphics.drawLine(px, py + ph - 1, px + pw - 1, py + ph
				- 1);
		MahjongCanvas.graphics.drawLine(px, py, px, py + ph - 1);
		MahjongCanvas.graphics.drawLine(px + pw - 1, py, px + pw - 1, py + ph
				- 1);
	}

	/**
	 * Sprites with an empty spriteTable entry are drawn as whole images.
	 */
	private static void drawSprite(int id, int x, int y) {
		if (!drawSpriteClipped(id, x, y, false)) {
			drawImageAt(MahjongCanvas.images[id], x, y);
		}
	}

	/**
	 * Centres on x 60; a whole image moves left by a quarter of its pixel width, which is half its
	 * width in half-units.
	 */
	private static void drawSpriteCentered(int id, int y) {
		if (!drawSpriteClipped(id, 60, y, true)) {
			drawSprite(id, 60 - MahjongCanvas.images[id].getWidth()
					/ 4, y);
		}
	}

	private static void drawSpriteCenteredAt(int id, int x, int y) {
		if (!drawSpriteClipped(id, x, y, true)) {
			drawSprite(id, x - MahjongCanvas.images[id].getWidth() / 4, y);
		}
	}

	/**
	 * Draws right to left with the 4-unit step of digit sprite 20, with a minus sprite in front of
	 * negative numbers. For -305 the digits land at x + 12, x + 8 and x + 4 and the minus sign at
	 * x.
	 */
	private static void drawNumber(int value, int x, int y) {
		int len = 0;
		for (int v = value; len < 20 && v != 0; v /= 10, len++) {
		}
		if (len == 0) {
			len = 1;
		}
		int absValue = value;
		if (value < 0) {
			absValue = -value;
		}
		int pxStep = MahjongCanvas.spriteTable[20][2] >> 8;
		int cx = x + (len - 1) * pxStep;
		if (value < 0) {
			cx += pxStep;
		}
		for (int d = 0; d < len; d++) {
			drawSprite(20 + absValue % 10, cx, y);
			cx -= pxStep;
			absValue /= 10;
		}
		if (value < 0) {
			drawSprite(91, cx, y);
		}
	}

	/**
	 * Remembers the request even with sound off. Mode 2 passes -1 to MidiPlayer.play and any other
	 * mode passes 1; the title and table music use mode 2 and the jingles mode 1.
	 */
	private void playTrack(int track, int mode) {
		lastTrack = track;
		lastTrackMode = mode;
		if (settings[12] == 0) {
			if (mode == 2) {
				soundPlayer.play(track, -1);
				return;
			}
			soundPlayer.play(track, 1);
			return;
		}
	}

	/**
	 * Sprite size is packed as (w << 8) | h and source offset as (x << 8) | y. The clip is set to
	 * the sprite box, the sheet is drawn shifted back by the offset, and the clip returns to the
	 * play area. For example sprite 45 cuts an 8x15 box at x 8 of image 44. Centring moves x left
	 * by w >> 2.
	 */
	private static boolean drawSpriteClipped(int id, int x, int y,
			boolean centered) {
		if (id >= 0 && MahjongCanvas.spriteTable[id].length > 0) {
			if (centered) {
				x -= MahjongCanvas.spriteTable[id][2] >> 10;
			}
			MahjongCanvas.graphics.setClip(x << 1, y << 1,
					MahjongCanvas.spriteTable[id][2] >> 8 << 1,
					(MahjongCanvas.spriteTable[id][2] & 0xff) << 1);
			drawImageAt(
					MahjongCanvas.images[MahjongCanvas.spriteTable[id][0]], x
							- (MahjongCanvas.spriteTable[id][1] >> 8), y
							- (MahjongCanvas.spriteTable[id][1] & 0xff));
			MahjongCanvas.graphics.setClip(0, 0, 240, 240);
			return true;
		}
		return false;
	}

	/**
	 * Centred on x at the text baseline, in doubled coordinates.
	 */
	private static void drawText(String text, int x, int y) {
		MahjongCanvas.graphics.drawString(text, x << 1, y << 1,
				Graphics.HCENTER | Graphics.BASELINE);
	}

	private static void drawTextAnchored(String text, int x, int y, int anchor) {
		MahjongCanvas.graphics.drawString(text, x << 1, y << 1, anchor);
	}

	private static void drawImageAt(Image image, int x, int y) {
		MahjongCanvas.graphics.drawImage(image, x << 1, y << 1,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Right labels exist only for indexes 0-4, while left labels go up to 6.
	 */
	private void setSoftkeys(int leftIndex, int rightIndex) {
		String[] leftLabels = { " ", "菜单", "离开", "返回 ", "主菜单", "确定",
				"切换" };
		String[] rightLabels = { " ", "菜单", "离开", "返回 ", "主菜单" };
		leftSoftkey = leftLabels[leftIndex];
		rightSoftkey = rightLabels[rightIndex];
	}

	// Soft keys are tracked in slots 60 (left) and 61 (right) and count as released at once.
	// The key events and pollKeys() change keyCounts under the class lock.
	protected final void keyPressed(int keyCode) {
		// Soft keys are counted before the game-action check, so a soft key that also maps to a
		// game action queues both.
		int gameAction = getGameAction(keyCode);
		synchronized (MahjongCanvas.class) {
			if (keyCode == -6) {
				MahjongCanvas.keyCounts[0][60]++;
				MahjongCanvas.keyCounts[1][60]--;
			} else if (keyCode == -7) {
				MahjongCanvas.keyCounts[0][61]++;
				MahjongCanvas.keyCounts[1][61]--;
			}
			if (64 > gameAction && gameAction >= 0) {
				MahjongCanvas.keyCounts[0][gameAction]++;
				return;
			}
		}
	}

	/**
	 * Releases are stored as negative counts; soft keys need nothing here because keyPressed()
	 * already queued their release.
	 */
	protected final void keyReleased(int keyCode) {
		int gameAction = getGameAction(keyCode);
		synchronized (MahjongCanvas.class) {
			if (64 > gameAction && gameAction >= 0) {
				MahjongCanvas.keyCounts[1][gameAction]--;
				return;
			}
		}
	}

	/**
	 * Each slot changes state at most once per call, so two quick taps between polls show as two
	 * separate presses on later polls. The backlog is trimmed to three press/release pairs.
	 * keysPressed keeps only the slots that are down now and were up on the previous poll.
	 */
	private static synchronized void pollKeys() {
		for (int key = 0; key < 64; key++) {
			if ((MahjongCanvas.keysDown & 1L << key) == 0L) {
				if (MahjongCanvas.keyCounts[0][key] > 0) {
					MahjongCanvas.keyCounts[0][key]--;
					MahjongCanvas.keysDown |= 1L << key;
				}
			} else if (MahjongCanvas.keyCounts[1][key] < 0) {
				MahjongCanvas.keyCounts[1][key]++;
				MahjongCanvas.keysDown &= ~(1L << key);
			}
			int pressed = MahjongCanvas.keyCounts[0][key];
			int released = -MahjongCanvas.keyCounts[1][key];
			if (pressed > released) {
				pressed = released;
			}
			if (pressed > 3) {
				MahjongCanvas.keyCounts[0][key] -= pressed - 3;
				MahjongCanvas.keyCounts[1][key] += pressed - 3;
			}
		}
		MahjongCanvas.keysPressed = (MahjongCanvas.keysDown
				^ MahjongCanvas.keysPrevious) & MahjongCanvas.keysDown;
		MahjongCanvas.keysPrevious = MahjongCanvas.keysDown;
	}

	/**
	 * Eight polls walk through four press/release pairs, one more than the three-pair backlog cap,
	 * so queued input is used up.
	 */
	private static void pumpInput() {
		pollKeys();
		pollKeys();
		pollKeys();
		pollKeys();
		pollKeys();
		pollKeys();
		pollKeys();
		pollKeys();
	}

	/**
	 * Stores the value as decimal text; a store error leaves the record unwritten.
	 */
	private void appendRecord(RecordStore store, int value) {
		setCommandListener(null);
		try {
			byte[] temp;
			temp = Integer.toString(value).getBytes();
			store.addRecord(temp, 0, temp.length);
		} catch (RecordStoreException ex) {
		}
		setFullScreenMode(true);
	}

	/**
	 * Overwrites an existing record with the value as decimal text; store errors are ignored and
	 * the screen is set back to full-screen mode.
	 */
	private void writeRecord(int recordIndex, int value) {
		setCommandListener(null);
		try {
			RecordStore store = RecordStore.openRecordStore(
					"RS_EZJ_SKELETON", false);
			byte[] temp;
			temp = Integer.toString(value).getBytes();
			store.setRecord(recordIndex, temp, 0, temp.length);
			store.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
		setFullScreenMode(true);
	}

	/**
	 * Returns -1 on any store error, the same value the code uses for "none". A record that does
	 * not parse as an integer throws NumberFormatException, which is not caught here.
	 */
	private int readRecord(int recordIndex) {
		setCommandListener(null);
		try {
			RecordStore store;
			byte[] bytes = (store = RecordStore.openRecordStore(
					"RS_EZJ_SKELETON", false)).getRecord(recordIndex);
			int result = Integer.parseInt(new String(bytes));
			store.closeRecordStore();
			setFullScreenMode(true);
			return result;
		} catch (RecordStoreException ex) {
			setFullScreenMode(true);
			return -1;
		}
	}

	/**
	 * Hiding the canvas pauses the game once and stops the music; run() then waits for the left
	 * soft key.
	 */
	protected final void hideNotify() {
		if (paused) {
			return;
		}
		paused = true;
		MidiPlayer.stopPlaying();
	}
}
