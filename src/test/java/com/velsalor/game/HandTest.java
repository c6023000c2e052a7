/*
 * Plays single hands of a free battle end to end on the emulated phone, checking what the canvas
 * shows and what each seat holds. startGame starts a MIDlet, enters the first hand and pauses it.
 * Each test then lays a fixed table with Phone.table, sometimes also setting the wall size or
 * canvas counters, and resumes with the soft key. The player is driven by key presses, and the
 * test waits on the canvas's mode and cursor fields. Phone.table seats the opponent at 0 as dealer
 * and the player at 1. exhaust is also used by MenuTest and TournamentTest to end a hand in a
 * draw.
 */
package com.velsalor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * A hand as MahjongCanvas plays it in the emulator: the table is laid while the game is paused,
 * then the player acts with the keys and the opponent through MahjongAi.
 */
public class HandTest {
	/** Tiles three apart: no pair, no run, no call on the other's tiles. */
	static final int[] LOOSE = { 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30 };

	/**
	 * LOOSE's tiles shifted up by one, plus 26 and the three dragons 31-33, so neither hand can
	 * use the other's discards.
	 */
	static final int[] OTHER_LOOSE = { 1, 4, 7, 10, 13, 16, 19, 22, 25, 26, 31, 32, 33 };

	/**
	 * Completes on 0, 3 or 6: 1-2-3 with 4-5 open at both ends, or 0-1-2 with 3-4-5.
	 */
	static final int[] PINFU = RulesTest.PINFU;

	/**
	 * Set in startGame from the canvas's players array, so they are the running MIDlet's seats and
	 * not copies.
	 */
	MahjongAi opponent, player;

	@Before
	public void startGame() throws Exception {
		Phone.start();
		Phone.freeBattle();
		// The loop must stand still while Phone.table rewrites the hands and canvas fields; each
		// test's resume presses the soft key to let it go on.
		Phone.pause();
		opponent = Phone.seat(0);
		player = Phone.seat(1);
	}

	/**
	 * Copies to length 14 and puts the drawn tile in slot 13, where the discard cursor starts;
	 * with(LOOSE, 31) is LOOSE followed by 31.
	 */
	static int[] with(int[] tiles, int drawn) {
		int[] t = java.util.Arrays.copyOf(tiles, 14);
		t[13] = drawn;
		return t;
	}

	/** Waits until the cursor is on the drawn tile in the player's discard step of the mode. */
	static void yourDiscard(int mode) throws Exception {
		// tileCursor is negative outside a discard choice, so the mode alone is not enough to know
		// the player may act.
		Phone.waitUntil("the player's discard", () -> Phone.mode() == mode && (Integer) Phone.get(Phone.canvas, "tileCursor") >= 0);
	}

	@Test
	public void theHandGoesRoundDrawAndDiscard() throws Exception {
		Phone.table(2, 1, OTHER_LOOSE, with(LOOSE, 31));
		int live = MahjongRound.liveCount();
		Phone.resume();
		yourDiscard(3);
		// LEFT moves the cursor from the drawn 31 in slot 13 to slot 12, which holds LOOSE's last
		// tile, 30; FIRE throws it.
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals(30, player.discards.getInt(0));
		Phone.waitUntil("the player's next turn", () -> Phone.mode() == 3 && player.hand.tiles[13] >= 0);
		assertEquals(1, opponent.discards.size());
		// Two tiles left the live wall: the opponent's draw, then the player's next one. The
		// player's first tile came from with, not from the wall.
		assertEquals(live - 2, MahjongRound.liveCount());
		int[][] discards = (int[][]) Phone.get(Phone.canvas, "discards");
		// The canvas's discard and wall arrays hold tile id plus one: the player's 30 shows as 31,
		// and the dora indicator 33 as 34 in displayTiles[5].
		assertEquals("the discard shows on the table", 31, discards[1][0]);
		assertEquals(opponent.discards.getInt(0) + 1, discards[0][0]);
		int[] wall = (int[]) Phone.get(Phone.canvas, "displayTiles");
		assertEquals("the dora indicator shows on the wall", MahjongRound.doraIndicators[0] + 1, wall[5]);
	}

	@Test
	public void aDiscardIsClaimedForAPungByEitherSide() throws Exception {
		// Mode 10 with seat 0 is the claim step after the opponent's discard; the 4 added below is
		// that discard, and the player holds two 4s.
		Phone.table(10, 0, new int[] { 1, 7, 10, 13, 16, 19, 22, 25, 26, 31, 31, 32, 33 },
				new int[] { 4, 4, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30, 31 });
		opponent.discards.addInt(4);
		Phone.resume();
		Phone.waitUntil("the call choice", () -> (Integer) Phone.get(Phone.canvas, "actionCursor") >= 0);
		int[] actions = (int[]) Phone.get(Phone.canvas, "actionList");
		// Action code 1 is pung and 0 is pass; the cursor starts on pass, so LEFT then FIRE takes
		// the pung.
		assertEquals("pung, then pass", 1, actions[0]);
		assertEquals(0, actions[1]);
		Phone.press(Phone.LEFT, Phone.FIRE);
		yourDiscard(3);
		assertEquals(4, player.hand.meldTypes[0]);
		assertEquals(4, player.hand.meldTiles[0]);
		// The claimed tile leaves the opponent's discards.
		assertEquals(0, opponent.discards.size());

		// the player throws 31, which the opponent holds two of
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the opponent's bubble", () -> Phone.get(Phone.canvas, "message") != null);
		assertEquals("碰！", ((String[]) Phone.get(Phone.canvas, "message"))[0]);
		// The opponent holds two 31s, so it pungs the player's throw and then discards itself.
		Phone.waitUntil("the opponent's discard", () -> opponent.hand.meldCount == 1 && Phone.mode() == 3);
		assertEquals(31, opponent.hand.meldTiles[0]);
		assertEquals(0, player.discards.size());
	}

	@Test
	public void severalRunsOpenTheChowChoice() throws Exception {
		// With 3, 4, 6 and 7 in hand, a discarded 5 makes 3-4-5, 4-5-6 or 5-6-7, which gives three
		// options in mode 11.
		Phone.table(10, 0, OTHER_LOOSE, new int[] { 3, 4, 6, 7, 12, 15, 18, 21, 24, 27, 28, 29, 30 });
		opponent.discards.addInt(5);
		Phone.resume();
		Phone.waitUntil("the call choice", () -> (Integer) Phone.get(Phone.canvas, "actionCursor") >= 0);
		Phone.press(Phone.LEFT, Phone.FIRE);
		Phone.waitUntil("the chow choice", () -> Phone.mode() == 11);
		assertEquals(3, player.chowOptions.size());
		// RIGHT moves to the second option. A run's meld tile is its lowest, 4 here.
		Phone.press(Phone.RIGHT, Phone.FIRE);
		yourDiscard(3);
		assertEquals(2, player.hand.meldTypes[0]);
		assertEquals("the run 4-5-6", 4, player.hand.meldTiles[0]);
	}

	@Test
	public void theOpponentWeighsAChowOnTheRunItReallyMakes() throws Exception {
		// 3 of dots (11) after the opponent's 1 and 2 of dots, with a 3 of dots of its own: the
		// run 1-2-3 starts at 9
		Phone.table(2, 1, new int[] { 1, 2, 9, 9, 10, 11, 16, 17, 18, 23, 24, 25, 31 }, with(LOOSE, 11));
		Phone.resume();
		yourDiscard(3);
		// FIRE throws the drawn 11, which the opponent can chow.
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the opponent's bubble", () -> Phone.get(Phone.canvas, "message") != null);
		assertEquals("吃！", ((String[]) Phone.get(Phone.canvas, "message"))[0]);
		Phone.waitUntil("the opponent's discard", () -> opponent.hand.meldCount == 1 && Phone.mode() == 3);
		assertEquals(2, opponent.hand.meldTypes[0]);
		assertEquals(9, opponent.hand.meldTiles[0]);
	}

	@Test
	public void anOpenKanDrawsAReplacementAndANewDora() throws Exception {
		// The player holds three 4s, so the opponent's 4 allows a kan as well as a pung.
		Phone.table(10, 0, OTHER_LOOSE, new int[] { 4, 4, 4, 12, 15, 18, 21, 24, 27, 28, 29, 30, 31 });
		opponent.discards.addInt(4);
		int dora = MahjongRound.doraCount;
		Phone.resume();
		Phone.waitUntil("the call choice", () -> (Integer) Phone.get(Phone.canvas, "actionCursor") >= 0);
		assertEquals("kan, pung, pass", 3, ((int[]) Phone.get(Phone.canvas, "actionList"))[0]);
		// Two LEFTs from pass reach kan, since the list is kan (code 3), pung, pass.
		Phone.press(Phone.LEFT, Phone.LEFT, Phone.FIRE);
		yourDiscard(3);
		assertEquals(6, player.hand.meldTypes[0]);
		// 13 tiles minus the three matched by the claimed one. Slot 13 holds the replacement draw,
		// and a second dora indicator is turned.
		assertEquals(10, player.hand.tileCount);
		assertTrue(player.hand.tiles[13] >= 0);
		assertEquals(dora + 1, MahjongRound.doraCount);
	}

	@Test
	public void riichiPaysAStickAndRefusesADiscardThatBreaksTheWait() throws Exception {
		Phone.table(2, 1, OTHER_LOOSE, with(PINFU, 31));
		MahjongRound.tileCounts[0] = 0;
		MahjongRound.tileCounts[3] = 0;
		Phone.resume();
		Phone.waitUntil("the own-turn choice", () -> (Integer) Phone.get(Phone.canvas, "actionCursor") >= 0);
		// Code 4 is riichi; the drawn 31 keeps PINFU's wait, so riichi is offered.
		assertEquals("riichi offered first", 4, ((int[]) Phone.get(Phone.canvas, "actionList"))[0]);
		Phone.press(Phone.FIRE);
		yourDiscard(8);
		// 25000 minus the 1000 riichi stick, which goes to riichiSticks. Bit 1 of riichiState
		// marks the riichi.
		assertEquals(24000, player.points);
		assertEquals(1, Phone.get(Phone.canvas, "riichiSticks"));
		assertTrue((player.hand.riichiState & 1) != 0);
		// RIGHT wraps from the drawn slot to slot 0, tile 1. The throw is refused, the mode stays
		// 8 and nothing is discarded.
		Phone.press(Phone.RIGHT, Phone.FIRE);
		assertEquals("tile 1 breaks the wait", 8, Phone.mode());
		assertEquals(0, player.discards.size());
		// LEFT returns to the drawn 31, which keeps the wait.
		Phone.press(Phone.LEFT, Phone.FIRE);
		assertEquals(31, player.discards.getInt(0));
		// Under riichi each further draw is thrown at once, so the 13 tiles in hand stay exactly
		// PINFU.
		Phone.waitUntil("the next draw thrown at once", () -> player.discards.size() == 2);
		for (int i = 0; i < 13; i++)
			assertEquals(PINFU[i], player.hand.tiles[i]);
	}

	@Test
	public void aSelfDrawnWinShowsTheSheetAndMovesThePoints() throws Exception {
		// The drawn 0 completes PINFU as 0-1-2 and 3-4-5.
		Phone.table(2, 1, OTHER_LOOSE, with(PINFU, 0));
		Phone.wall(30);
		Phone.set(Phone.canvas, "riichiSticks", 2);
		Phone.set(Phone.canvas, "honbaCount", 1);
		Phone.resume();
		Phone.waitUntil("the own-turn choice", () -> (Integer) Phone.get(Phone.canvas, "actionCursor") >= 0);
		int[] actions = (int[]) Phone.get(Phone.canvas, "actionList");
		assertEquals("the win is picked", 6, actions[(Integer) Phone.get(Phone.canvas, "actionCursor")]);
		Phone.press(Phone.FIRE);
		// Mode 7 with flag 32 at 2 is the score sheet.
		Phone.waitUntil("the score sheet", () -> Phone.mode() == 7 && Phone.flag(32) == 2);
		int[] lines = (int[]) Phone.get(Phone.canvas, "scoreLines");
		// scoreLines is read as flag(34) pairs of values.
		assertEquals("门清自摸 1, 平胡 1, honba +300", "[3, 1, 6, 1, 1000, 300]",
				java.util.Arrays.toString(java.util.Arrays.copyOf(lines, 2 * Phone.flag(34))));
		// The self-drawn 1300 (as in RulesTest), 300 for one honba and 2000 for the two sticks;
		// the opponent pays only 1300 and 300.
		assertEquals(25000 + 1300 + 300 + 2000, player.points);
		assertEquals(25000 - 1300 - 300, opponent.points);
		assertEquals(0, Phone.get(Phone.canvas, "riichiSticks"));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the next hand", () -> Phone.mode() != 7);
		// dealerFlag 0 marks the dealer, which was the opponent; after the non-dealer's win the
		// player takes it and honba goes back to 0.
		assertEquals("the deal passes", 0, player.dealerFlag);
		assertEquals(0, Phone.get(Phone.canvas, "honbaCount"));
	}

	/** The live wall runs out before seat 0 draws. */
	static void exhaust(int[] opponent, int[] player) throws Exception {
		// Mode 4 with seat 1 to act and an empty live wall: the next draw ends the hand, and the
		// loop stops in mode 5 with flag 15 at 1.
		Phone.table(4, 1, opponent, player);
		Phone.wall(0);
		Phone.resume();
		Phone.waitUntil("the drawn hand", () -> Phone.mode() == 5 && Phone.flag(15) == 1);
	}

	@Test
	public void anExhaustedWallPaysTheWaitingSide() throws Exception {
		// The opponent waits on PINFU and the player, on LOOSE, does not, so 1500 moves from
		// player to opponent. honbaCount rises to 1.
		exhaust(PINFU, LOOSE);
		assertEquals("流局, 听牌 above, 没听牌 below", 3, Phone.flag(36));
		assertEquals(26500, opponent.points);
		assertEquals(23500, player.points);
		assertEquals(1, Phone.get(Phone.canvas, "honbaCount"));
		Phone.press(Phone.FIRE);
		Phone.waitUntil("the next hand", () -> Phone.mode() != 5);
		// The waiting dealer keeps the deal, so the hand stays East 1.
		assertEquals("the waiting dealer keeps the deal", 0, opponent.dealerFlag);
		assertEquals(1, Phone.get(Phone.canvas, "roundInWind"));

		// Paused again so the next table can be laid while the loop is still.
		Phone.pause();
		exhaust(PINFU, PINFU);
		// Both sides wait, so the points stay at 26500.
		assertEquals("both waiting: nothing paid", 26500, opponent.points);
	}

	@Test
	public void theGameRunsEastToSouthThenShowsTheResult() throws Exception {
		String rounds = "";
		// Four drawn hands in which neither side waits: nobody pays, and the non-waiting dealer
		// passes the deal each time. That runs East 1, East 2, South 1, South 2.
		for (int hand = 0; hand < 4; hand++) {
			if (hand > 0)
				Phone.pause();
			exhaust(OTHER_LOOSE, LOOSE);
			assertEquals(25000, player.points);
			Phone.press(Phone.FIRE);
			// After the last hand the state leaves 18 for the result, so the mode alone would not
			// change.
			Phone.waitUntil("the next hand", () -> Phone.mode() != 5 || Phone.state() != 18);
			rounds += " " + Phone.get(Phone.canvas, "wind") + "/" + Phone.get(Phone.canvas, "roundInWind");
			if (hand == 0)
				assertEquals("the deal passes", 0, player.dealerFlag);
		}
		// The fourth hand ends the game, so wind and round stay at South 2 and the state is 19.
		assertEquals(" 0/2 1/1 1/2 1/2", rounds);
		assertEquals(19, Phone.state());
		Phone.frames(2);
		// Both seats end on 25000, and the tie is given to seat 1.
		assertEquals("a tie goes to the player", 1, Phone.get(Phone.canvas, "winner"));
		assertEquals("算你行!!!", ((String[]) Phone.get(Phone.canvas, "message"))[0]);
		Phone.press(Phone.FIRE);
		// FIRE moves from the result to state 20, then to the main menu, 11.
		assertEquals(20, Phone.state());
		Phone.press(Phone.FIRE);
		assertEquals(11, Phone.state());
	}
}
