/*
 * Gathers the groups of one finished hand together with fields for scoring results. loadHand calls
 * reset and then fills groupTypes and groupTiles, open melds from the HandState first and then the
 * closed groups from splitInfo, and tallies typeCounts per type. Nothing shown here sets han, fu,
 * points or the other result fields beyond the values reset gives them; yakuList is changed
 * through addYaku and removeYaku.
 */
package com.velsalor.game;

final class YakuData {

	int []  groupTypes;		// 面子样式
	int []  groupTiles;		// 面子

	int playerWind;
	int pairTile;
	int groupCount;
	/**
	 * Indexed by group type value, so types must fall within 0..7.
	 */
	int [] typeCounts;

	int menzen;
	int fromDiscard;

	int sevenPairs;
	int pinfu;
	int yakumanCount;
	int valueTileFan;
	int yakuCount;
	int waitType;
	int han;
	int fu;
	int points;
	int thirteenOrphans;
	int dora;
	IntList yakuList;
	
	YakuData(){
		this.pairTile = -1;
		this.groupTypes = new int[4];
		this.groupTiles = new int[4];
		this.typeCounts = new int[8];
		this.menzen = 1;
		this.yakuList = new IntList();
	}
	

	public final void reset() {
		// New arrays are allocated, not cleared, so any array obtained before the reset keeps its
		// old contents.
		this.groupTypes = new int[4];
		this.groupTiles = new int[4];
		this.playerWind = 0;
		this.pairTile = -1;
		this.groupCount = 0;
		this.typeCounts = new int[8];
		this.menzen = 1;
		this.fromDiscard = 0;
		this.sevenPairs = 0;
		this.pinfu = 0;
		this.yakumanCount = 0;
		this.valueTileFan = 0;
		this.yakuCount = 0;
		this.waitType = 0;
		this.fu = 0;
		this.han = 0;
		this.points = 0;
		this.yakuList = new IntList();
	}

	final void addYaku(int yaku) {
		this.yakuList.addInt(yaku);
	}

	final void removeYaku(int yaku) {
		for (int i = 0; i < this.yakuList.size(); i++)
			if (this.yakuList.getInt(i) == yaku)
				this.yakuList.removeElementAt(i);

	}

	/**
	 * splitInfo[0][0] is the pair tile; rows 1 and 2 start with a count followed by that many
	 * tiles, stored as types 3 and 1. Open melds plus both counts must make 4, otherwise the
	 * data stays as reset, with pairTile -1.
	 */
	final void loadHand(HandState hand, int splitInfo[][]) {
		reset();
		// Example: one open meld plus two groups in row 1 and one group in row 2 gives 1 + 2 + 1 =
		// 4 and is accepted.
		if (hand.meldCount + splitInfo[1][0] + splitInfo[2][0] != 4) {
			System.out.print("YakuData::Create :手牌かアガ\ufffd\ufffd型が不正です．");
			return;
		}
		this.playerWind = hand.playerWind;
		this.fromDiscard = hand.fromDiscard;
		this.menzen = hand.menzen;
		int i;
		for (i = 0; i < hand.meldCount; i++) {
			this.groupTypes[this.groupCount] = hand.meldTypes[i];
			this.groupTiles[this.groupCount] = hand.meldTiles[i];
			this.groupCount += 1;
		}
		this.pairTile = splitInfo[0][0];
		for (i = 0; i < splitInfo[1][0]; i++) {
			this.groupTypes[this.groupCount] = 3;
			this.groupTiles[this.groupCount] = splitInfo[1][i + 1];
			this.groupCount++;
		}

		for (i = 0; i < splitInfo[2][0]; i++) {
			this.groupTypes[this.groupCount] = 1;
			this.groupTiles[this.groupCount] = splitInfo[2][i + 1];
			this.groupCount++;
		}

		// Example: one open meld of type 5, two groups stored as type 3 and one as type 1 give
		// typeCounts[5] = 1, [3] = 2 and [1] = 1.
		for (i = 0; i < this.groupCount; i++)
			this.typeCounts[this.groupTypes[i]]++;

	}

	
	
}
