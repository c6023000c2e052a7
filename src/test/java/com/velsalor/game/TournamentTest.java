/*
 * Plays the three-stage tournament from main menu item 1 through saving, resuming and clearing the
 * last stage, reading the record store through MenuTest.record. startTournament starts a fresh
 * MIDlet, enters the first hand, checks that flag 14 is set and pauses the game. Each test then
 * ends that hand in a draw with HandTest.exhaust.
 */
package com.velsalor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The three-stage tournament: saving between hands, resuming, and clearing the last stage. */
public class TournamentTest {
	@Before
	public void startTournament() throws Exception {
		Phone.start();
		MenuTest.menuItem(1);
		Phone.press(Phone.FIRE);
		assertEquals(16, Phone.state());
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the first hand", () -> Phone.state() == 18 && Phone.mode() >= 2);
		assertEquals(1, Phone.flag(14));
		Phone.pause();
	}

	@Test
	public void aSavedTournamentResumesWhereItWas() throws Exception {
		// Only the player waits, so the player ends at 26500 and the opponent, as dealer, passes
		// the deal.
		HandTest.exhaust(HandTest.LOOSE, HandTest.PINFU);
		Phone.press(Phone.FIRE);
		assertEquals("the save prompt", 3, Phone.flag(32));
		// UP selects save and end, which returns to the main menu.
		Phone.press(Phone.UP, Phone.FIRE);
		assertEquals("保存结束", 11, Phone.state());
		// Stages are stored from 0.
		assertEquals("stage 1 saved", 0, MenuTest.record(5));
		assertEquals(265, MenuTest.record(16));

		Phone.press(Phone.FIRE);
		// With a saved stage, item 1 opens a submenu; FIRE twice picks continue.
		assertEquals("继续 / 重新 / 返回", 10, MahjongCanvas.settings[20]);
		Phone.press(Phone.FIRE, Phone.FIRE);
		Phone.waitUntil("the saved game", () -> Phone.state() == 18 && Phone.mode() >= 2);
		assertEquals(26500, Phone.seat(1).points);
		assertEquals(23500, Phone.seat(0).points);
		assertEquals("East 2", 2, Phone.get(Phone.canvas, "roundInWind"));
		assertEquals(1, Phone.get(Phone.canvas, "honbaCount"));
		assertEquals(1, Phone.seat(0).dealerFlag);
	}

	@Test
	public void clearingTheThirdStageShowsTheTotalAndUnlocks() throws Exception {
		((int[]) Phone.get(MahjongCanvas.class, "flags"))[17] = 2;
		Phone.set(Phone.canvas, "accumulatedScore", 50000L);
		Phone.set(Phone.canvas, "wind", 1);
		Phone.set(Phone.canvas, "roundInWind", 2);
		HandTest.exhaust(HandTest.LOOSE, HandTest.PINFU);
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the result", () -> Phone.state() == 19 && MahjongCanvas.settings[20] > 0);
		Phone.press(Phone.FIRE);
		assertEquals(22, Phone.state());
		// 50000 carried in plus the player's 26500. The best score is kept in hundreds: 76500
		// becomes 765.
		assertEquals(76500L, Phone.get(Phone.canvas, "accumulatedScore"));
		assertEquals("the best score", 765, MenuTest.record(3));
		assertEquals("unlocked", 1, MenuTest.record(4) & 1);
		Phone.press(Phone.FIRE);
		assertEquals(10, Phone.state());
		// Bit 2 of record 4 is set once the menus after the clear are passed.
		Phone.press(Phone.FIRE, Phone.FIRE, Phone.FIRE);
		assertEquals(11, Phone.state());
		assertTrue((MenuTest.record(4) & 2) != 0);
	}
}
