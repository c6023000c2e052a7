/*
 * Walks the main menu, its settings and the in-game menu through key presses on the emulated
 * phone. It checks the screen state in settings[10] (11 for the main menu), the record store and
 * the MIDI player. startPhone starts a fresh MIDlet over a memory record store before each test.
 * theSoundSettingIsKeptBetweenStarts instead restarts twice over a file store in a temporary
 * folder. record and menuItem are also used by TournamentTest.
 */
package com.velsalor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The menus, settings and screens around the game, as a player reaches them. */
public class MenuTest {
	/**
	 * A fresh folder for each test, removed afterwards, so a kept record store never carries over
	 * to another test.
	 */
	@Rule
	public TemporaryFolder files = new TemporaryFolder();

	@Before
	public void startPhone() throws Exception {
		Phone.start();
	}

	/**
	 * Records hold decimal text. Opening with false makes a missing store throw instead of being
	 * created, and the finally closes it even when parsing fails.
	 */
	static int record(int id) throws Exception {
		RecordStore store = RecordStore.openRecordStore("RS_EZJ_SKELETON", false);
		try {
			return Integer.parseInt(new String(store.getRecord(id)));
		} finally {
			store.closeRecordStore();
		}
	}

	/**
	 * MidiPlayer's current player, which is null while the music is off.
	 */
	static Player music() {
		return (Player) Phone.get(MidiPlayer.class, "currentPlayer");
	}

	static boolean flag(String name) {
		return (Boolean) Phone.get(Phone.canvas, name);
	}

	/** Left or right on the main menu until the item is shown. */
	static void menuItem(int item) throws Exception {
		// settings[25] is the shown item, 0-6 with wraparound, and each RIGHT steps it forward
		// once.
		while (MahjongCanvas.settings[25] != item)
			Phone.press(Phone.RIGHT);
	}

	@Test
	public void theFirstLaunchLoadsCreatesTheRecordsAndShowsTheMenu() throws Exception {
		assertEquals(11, Phone.state());
		assertEquals("the loading bar is full", 100, MahjongCanvas.settings[9]);
		RecordStore store = RecordStore.openRecordStore("RS_EZJ_SKELETON", false);
		assertEquals(18, store.getNumRecords());
		store.closeRecordStore();
		// Calendar.MONTH counts from 0, the same as the stored month.
		assertEquals(Calendar.getInstance().get(Calendar.MONTH), record(2));
		assertEquals("a new month clears the best score", 0, record(3));
		// -1 in record 5 means no tournament stage is saved.
		assertEquals("no tournament saved", -1, record(5));
	}

	@Test
	public void leftAndRightCycleTheSevenItems() throws Exception {
		// LEFT from item 0 wraps to 6, and two RIGHTs go 6, 0, 1.
		Phone.press(Phone.LEFT);
		assertEquals(6, MahjongCanvas.settings[25]);
		Phone.press(Phone.RIGHT, Phone.RIGHT);
		assertEquals(1, MahjongCanvas.settings[25]);
	}

	@Test
	public void moreGamesAsksThePhoneToOpenThePortal() throws Exception {
		StringBuffer shown = new StringBuffer();
		// Collects every text the emulator reports, which is where the platform request to open
		// the page appears.
		Message.addListener((level, title, text, error) -> shown.append(text));
		menuItem(2);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the request", () -> shown.indexOf("http://wap.portal.example/") >= 0);
		assertEquals(11, Phone.state());
	}

	@Test
	public void theSoundSettingStopsAndResumesTheMusic() throws Exception {
		assertEquals(Player.STARTED, music().getState());
		menuItem(3);
		Phone.press(Phone.FIRE);
		assertTrue(flag("soundMenuOpen"));
		// SOFT_LEFT toggles settings[12] between 1 (off) and 0 (on), closing and restarting the
		// music player with it.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals("声音 关", 1, MahjongCanvas.settings[12]);
		assertNull(music());
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, MahjongCanvas.settings[12]);
		assertEquals(Player.STARTED, music().getState());
		Phone.press(Phone.SOFT_RIGHT);
		assertFalse(flag("soundMenuOpen"));
	}

	@Test
	public void theSoundSettingIsKeptBetweenStarts() throws Exception {
		// A file-backed store under the temporary folder, so the second start below reads what the
		// first one wrote.
		Phone.startKeeping(files.getRoot());
		menuItem(3);
		// FIRE opens the sound menu, SOFT_LEFT turns the sound off and SOFT_RIGHT closes the menu.
		Phone.press(Phone.FIRE, Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		menuItem(6);
		Phone.press(Phone.FIRE);
		// Pressed directly, because Phone.press would then wait three frames; here the test waits
		// for the MIDlet to end instead.
		Phone.canvas.keyPressed(Phone.SOFT_RIGHT);
		Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
		Phone.startKeeping(files.getRoot());
		assertEquals("声音 关", 1, MahjongCanvas.settings[12]);
		assertNull(music());
	}

	@Test
	public void helpAndAboutScrollWithinTheirLimits() throws Exception {
		InfoScreen popup = (InfoScreen) Phone.get(Phone.canvas, "popup");
		menuItem(4);
		// UP at the top leaves scrollPos at 0.
		Phone.press(Phone.FIRE, Phone.UP);
		assertEquals(13, Phone.state());
		assertEquals(0, popup.scrollPos);
		// One more DOWN than the limit shows the scroll stops at helpMaxScroll.
		for (int i = 0; i <= popup.helpMaxScroll; i++)
			Phone.press(Phone.DOWN);
		assertEquals(popup.helpMaxScroll, popup.scrollPos);
		// SOFT_RIGHT returns to the menu, RIGHT moves to item 5 and FIRE opens about, state 14,
		// with its scroll reset.
		Phone.press(Phone.SOFT_RIGHT, Phone.RIGHT, Phone.FIRE);
		assertEquals(14, Phone.state());
		assertEquals(0, popup.scrollPos);
		for (int i = 0; i <= popup.aboutMaxScroll; i++)
			Phone.press(Phone.DOWN);
		assertEquals(popup.aboutMaxScroll, popup.scrollPos);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals(11, Phone.state());
	}

	@Test
	public void exitAsksFirst() throws Exception {
		menuItem(6);
		Phone.press(Phone.FIRE);
		assertTrue(flag("exitDialog"));
		// In the exit dialog SOFT_LEFT is 否: the dialog closes and the menu stays.
		Phone.press(Phone.SOFT_LEFT);
		assertFalse("否", flag("exitDialog"));
		assertEquals(11, Phone.state());
		Phone.press(Phone.FIRE);
		Phone.canvas.keyPressed(Phone.SOFT_RIGHT);
		Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != Phone.midlet);
	}

	@Test
	public void freeBattleStartsAgainstTheChosenOpponent() throws Exception {
		// FIRE on item 0 opens the opponent choice, state 15.
		Phone.press(Phone.FIRE);
		assertEquals(15, Phone.state());
		Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.UP);
		assertEquals("豪鬼", 3, MahjongCanvas.settings[26]);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitUntil("the first hand", () -> Phone.state() == 18 && Phone.mode() >= 2);
		// The chosen kind is stored for seat 0, which gets it as difficulty and mode 1, while the
		// player's seat has mode 0.
		assertEquals(3, ((int[]) Phone.get(Phone.canvas, "playerKinds"))[0]);
		assertEquals(3, Phone.seat(0).difficulty);
		assertEquals(1, Phone.seat(0).mode);
		assertEquals("the player's seat", 0, Phone.seat(1).mode);
	}

	@Test
	public void theGameMenuOpensHelpAndLeavesOnlyWhenConfirmed() throws Exception {
		Phone.freeBattle();
		// SOFT_LEFT opens the game menu on item 0 and stops the music.
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, MahjongCanvas.settings[27]);
		assertNull("the music stops", music());
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertEquals(13, Phone.state());
		Phone.press(Phone.SOFT_RIGHT);
		// Leaving help returns to the game with the menu still open on the item that opened it.
		assertEquals("back in the game, on 帮助", 18, Phone.state());
		assertEquals(1, MahjongCanvas.settings[27]);
		Phone.press(Phone.DOWN, Phone.FIRE);
		assertTrue(flag("returnDialog"));
		// In this dialog SOFT_RIGHT is 否, the reverse of the exit dialog. A second SOFT_RIGHT
		// closes the menu and the music restarts.
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		assertEquals("否, then the menu closes", -1, MahjongCanvas.settings[27]);
		assertEquals(18, Phone.state());
		assertEquals(Player.STARTED, music().getState());
		int mode = Phone.mode();
		// Play goes on once the menu is closed.
		Phone.waitUntil("play to go on", () -> Phone.mode() != mode);
		// Item 2 opens the return dialog, where SOFT_LEFT confirms and leads to the main menu.
		Phone.press(Phone.SOFT_LEFT, Phone.DOWN, Phone.DOWN, Phone.FIRE, Phone.SOFT_LEFT);
		assertEquals(11, Phone.state());
	}

	@Test
	public void hidingTheMidletPausesTheGame() throws Exception {
		Phone.freeBattle();
		// Showing another screen hides the canvas, which pauses the game and stops the music.
		Display.getDisplay(Phone.midlet).setCurrent(new Form("call"));
		Phone.waitUntil("the pause, the music stopped", () -> flag("paused") && music() == null);
		Phone.midlet.startApp();
		Phone.waitUntil("the game shown again", () -> Phone.current() == Phone.canvas);
		// settings[21] counts game steps, while Phone.frames waits on the frame counter in
		// settings[24], which keeps running during the pause.
		int ticks = MahjongCanvas.settings[21];
		Phone.frames(5);
		assertEquals("the game does not step while paused", ticks, MahjongCanvas.settings[21]);
		// SOFT_LEFT lifts the pause, after which the steps go on.
		Phone.press(Phone.SOFT_LEFT);
		assertFalse(flag("paused"));
		assertTrue(MahjongCanvas.settings[21] > ticks);
	}

	@Test
	public void gameTunesLoopAndResultTunesPlayOnce() throws Exception {
		Phone.freeBattle();
		Phone.pause();
		// Neither hand waits, so the hand ends drawn and track 4 plays.
		HandTest.exhaust(HandTest.LOOSE, HandTest.OTHER_LOOSE);
		assertEquals("4.mid", 4, Phone.get(Phone.canvas, "lastTrack"));
		Player draw = music();
		// The draw tune's player closes once it has played through.
		Phone.waitUntil("the draw tune to end", () -> draw.getState() == Player.CLOSED);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the next hand", () -> Phone.mode() != 5);
		assertEquals("1.mid", 1, Phone.get(Phone.canvas, "lastTrack"));
		Player game = music();
		// The game tune, track 1, must still be playing after three seconds.
		Thread.sleep(3000);
		assertEquals("still playing after its end", Player.STARTED, game.getState());
	}

	@Test
	public void setSlotValueTurnsTheSoundOff() throws Exception {
		Phone.freeBattle();
		// A value of 1 keeps the music off when the game menu opens and closes; 0 lets it start
		// again.
		StMahjong.setSlotValue(1);
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		assertNull("the music stays off", music());
		StMahjong.setSlotValue(0);
		Phone.press(Phone.SOFT_LEFT, Phone.SOFT_RIGHT);
		assertEquals(Player.STARTED, music().getState());
	}

	@Test
	public void aFailureInTheGameLoopShowsAnAlert() throws Exception {
		// Interrupting the loop makes it fail, and the alert text names the exception.
		Phone.stop();
		Phone.waitUntil("the alert", () -> Phone.current() instanceof Alert);
		assertTrue(((Alert) Phone.current()).getString().contains("InterruptedException"));
	}
}
