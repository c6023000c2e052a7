/*
 * Checks the rule code in isolation. Each test builds a fresh MahjongAi over a new MahjongRound,
 * sets its tiles directly and calls checkWin, canPung, canKan, canChow, applyAction, canRiichi or
 * isTenpai. It then reads the hand, the chow options or the YakuData score sheet. The wall, the
 * round wind and MahjongAi.afterKan are static, so newWall resets them before each test, and
 * noGameRunning first ends any game loop another test class left running.
 */
package com.velsalor.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules MahjongCanvas rests on, called as it calls them: MahjongAi for one seat, MahjongRound
 * for the wall and the scoring. Round wind East; tile ids 0-8 characters, 9-17 dots, 18-26
 * bamboo, 27-30 winds, 31-33 dragons.
 */
public class RulesTest {
	/**
	 * Runs 1-2-3, 15-16-17 and 19-20-21 with a pair of 22 and 4-5 open, completing on 0, 3 or 6.
	 */
	static final int[] PINFU = { 1, 2, 3, 4, 5, 15, 16, 17, 19, 20, 21, 22, 22 };

	/**
	 * Three runs and a triplet of East (27), waiting on a second 22.
	 */
	static final int[] EAST_TRIPLET = { 3, 4, 5, 15, 16, 17, 19, 20, 21, 22, 27, 27, 27 };

	@BeforeClass
	public static void noGameRunning() throws Exception {
		Phone.stop();
	}

	@Before
	public void newWall() {
		MahjongRound.setupWall();
		MahjongRound.roundWind = 0;
		MahjongAi.afterKan = 0;
	}

	/** A player of the given seat (0 = dealer) holding the tiles, with no drawn tile. */
	static MahjongAi player(int seat, int... tiles) {
		// A fresh round for each player; reset clears the hand before the tiles are written in,
		// and slot 13 is left as reset sets it.
		MahjongAi ai = new MahjongAi(new MahjongRound());
		ai.reset();
		for (int i = 0; i < tiles.length; i++)
			ai.hand.tiles[i] = tiles[i];
		ai.hand.tileCount = tiles.length;
		ai.hand.playerWind = seat;
		return ai;
	}

	/** The score sheet of the last win: yaku names, han, fu and the payout. */
	static String sheet(MahjongAi ai) {
		// Prints each yaku name, the value-tile yaku with its count (such as 役牌2), then han, fu
		// and points.
		YakuData y = ai.yakuData;
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < y.yakuList.size(); i++)
			s.append(MahjongRound.fanNames[y.yakuList.getInt(i)]).append(' ');
		if (y.valueTileFan > 0)
			s.append(MahjongRound.fanNames[4]).append(y.valueTileFan).append(' ');
		return s.append(y.han).append("han ").append(y.fu).append("fu ").append(y.points).toString();
	}

	@Test
	public void aWinOnADiscardIsScoredApartFromASelfDrawnOne() {
		MahjongAi ai = player(1, PINFU);
		// checkWin takes the discarded tile, or -1 to win on the tile in slot 13. It returns 1 for
		// a win.
		assertEquals(1, ai.checkWin(0));
		assertEquals("平胡 1han 30fu 1000", sheet(ai));

		ai = player(1, PINFU);
		ai.hand.tiles[13] = 0;
		assertEquals(1, ai.checkWin(-1));
		assertEquals("门清自摸 平胡 2han 20fu 1300", sheet(ai));

		ai = player(0, PINFU);
		assertEquals(1, ai.checkWin(0));
		// The dealer's win on the same discard pays 1500 against the non-dealer's 1000.
		assertEquals(1500, ai.yakuData.points);
	}

	@Test
	public void theSeatWindCountsOnlyForItsSeat() {
		MahjongAi dealer = player(0, EAST_TRIPLET);
		// Seat 0 is East in an East round, so the triplet counts twice; seat 1 gets only the round
		// wind.
		assertEquals(1, dealer.checkWin(22));
		assertEquals("役牌2 2han 40fu 3900", sheet(dealer));

		MahjongAi south = player(1, EAST_TRIPLET);
		assertEquals(1, south.checkWin(22));
		assertEquals("役牌1 1han 40fu 1300", sheet(south));
	}

	@Test
	public void limitHandsPayTheThirteenHanAmount() {
		// Four concealed triplets with a single 31, completed by drawing the second 31.
		MahjongAi ai = player(1, 0, 0, 0, 9, 9, 9, 18, 18, 18, 27, 27, 27, 31);
		ai.hand.tiles[13] = 31;
		assertEquals(1, ai.checkWin(-1));
		assertEquals(1, ai.yakuData.yakumanCount);
		assertEquals(MahjongRound.fanNames[29], MahjongRound.fanNames[ai.yakuData.yakuList.getInt(0)]);
		assertEquals(32000, ai.yakuData.points);
	}

	@Test
	public void pungTakesTwoMatchingTilesAndOpenKanThree() {
		MahjongAi ai = player(1, 0, 0, 0, 4, 4, 9, 12, 15, 18, 21, 24, 27, 30);
		// Two 4s allow a pung but not a kan; one 9 allows neither, and three 0s allow a kan.
		assertEquals(1, ai.canPung(4));
		assertEquals(0, ai.canKan(4));
		assertEquals(0, ai.canPung(9));
		assertEquals(1, ai.canKan(0));

		// applyAction takes the claimed tile and an action code, 4 for pung here. It leaves 13 - 2
		// matched - 1 moved = 10 tiles, with the last tile, 30, in the drawn slot.
		ai.applyAction(4, 4);
		assertEquals(1, ai.hand.meldCount);
		assertEquals(4, ai.hand.meldTypes[0]);
		assertEquals(0, ai.hand.menzen);
		assertEquals("a tile to discard moves to the drawn slot", 10, ai.hand.tileCount);
		assertEquals(30, ai.hand.tiles[13]);

		ai = player(1, 0, 0, 0, 4, 4, 9, 12, 15, 18, 21, 24, 27, 30);
		// Code 6 is an open kan, which takes three tiles, 13 - 3 = 10, and leaves slot 13 empty
		// for the replacement.
		ai.applyAction(0, 6);
		assertEquals(6, ai.hand.meldTypes[0]);
		assertEquals(10, ai.hand.tileCount);
		assertEquals("a replacement draw follows", -1, ai.hand.tiles[13]);
	}

	@Test
	public void chowOptionsStayInsideTheSuit() {
		MahjongAi ai = player(1, 5, 6, 8, 9, 10, 13, 19, 22, 25, 27, 28, 29, 30);
		// 7 fits 6-7-8 (option 1) and 5-6-7 (option 2); 7-8-9 would need tile 9, which is the next
		// suit's first.
		assertEquals(1, ai.canChow(7));
		assertEquals("6-8 and 5-6 around 7, never 8 with the next suit's 9", 2, ai.chowOptions.size());
		assertEquals(1, ai.chowOptions.getInt(0));
		assertEquals(2, ai.chowOptions.getInt(1));
		assertEquals("no 9-1-2 run across suits", 0, ai.canChow(9));
		assertEquals(0, ai.canChow(31));

		// Called again to refill chowOptions for 7 after the calls for 9 and 31.
		ai.canChow(7);
		// The option goes above the low byte and the chow code, 2, in it: (2 << 8) + 2 takes
		// 5-6-7, whose meld tile is 5.
		ai.applyAction(7, (ai.chowOptions.getInt(1) << 8) + 2);
		assertEquals(2, ai.hand.meldTypes[0]);
		assertEquals(5, ai.hand.meldTiles[0]);
	}

	@Test
	public void riichiAcceptsOnlyDiscardsThatKeepTheWait() {
		MahjongAi ai = player(1, PINFU);
		ai.hand.tiles[13] = 31;
		assertEquals(1, ai.canRiichi());
		// tileValues rates each discard: 0 for the drawn 31, which keeps the wait, and above 0 for
		// tile 1, which breaks it.
		assertEquals(0, ai.tileValues[13]);
		assertTrue(ai.tileValues[0] > 0);

		// Bit 1 set marks a riichi already declared.
		ai.hand.riichiState = 5;
		assertEquals("no second riichi", 0, ai.canRiichi());
	}

	@Test
	public void furitenRefusesAWinOnADiscard() {
		MahjongAi ai = player(1, PINFU);
		// Mode 0 is the player's seat. The earlier discard 3 is one of PINFU's winning tiles, so a
		// win on 0 is refused.
		ai.mode = 0;
		ai.discards.addInt(9);
		ai.discards.addInt(3);
		MahjongCanvas.furitenDiscard = 0;
		assertEquals(0, ai.checkWin(0));
		// The second discard, the 3, is marked in furitenDiscard.
		assertEquals("the discard that completes the hand is marked", 2, MahjongCanvas.furitenDiscard);

		ai.hand.tiles[13] = 0;
		assertEquals("a self-drawn win stands", 1, ai.checkWin(-1));
	}

	@Test
	public void aHandIsWaitingWhenAnyTileCompletesIt() {
		assertEquals(1, player(1, PINFU).isTenpai());
		// LOOSE's tiles three apart: no tile completes it.
		assertEquals(0, player(1, 0, 3, 6, 9, 12, 15, 18, 21, 24, 27, 28, 29, 30).isTenpai());
	}
}
