package com.velsalor.game;

final class YakuData {

	int []  tileTypes;		// 面子样式
	int []  tileValues;		// 面子

	int playerWind;
	int yaku;
	int tileCount;
	int [] typeCounts;

	int menzen;
	int fromDiscard;

	int doraCount;
	int fu;
	int han;
	int uraCount;
	int akaCount;
	int yakuCount;
	int bonus;
	int extraA;
	int extraB;
	int extraC;
	int isSpecial;
	int doraBonus;
	IntList meldList;
	
	YakuData(){
		this.yaku = -1;
		this.tileTypes = new int[4];
		this.tileValues = new int[4];
		this.typeCounts = new int[8];
		this.menzen = 1;
		this.meldList = new IntList();
	}
	

	/**
	 * Allocates new arrays and a new list instead of clearing, so references handed out earlier
	 * keep their old values.
	 */
	public final void reset() {
		this.tileTypes = new int[4];
		this.tileValues = new int[4];
		this.playerWind = 0;
		this.yaku = -1;
		this.tileCount = 0;
		this.typeCounts = new int[8];
		this.menzen = 1;
		this.fromDiscard = 0;
		this.doraCount = 0;
		this.fu = 0;
		this.han = 0;
		this.uraCount = 0;
		this.akaCount = 0;
		this.yakuCount = 0;
		this.bonus = 0;
		this.extraB = 0;
		this.extraA = 0;
		this.extraC = 0;
		this.meldList = new IntList();
	}

	final void addMeldTile(int meldTile) {
		this.meldList.addInt(meldTile);
	}

	final void removeMeldTile(int meldTile) {
		for (int i = 0; i < this.meldList.size(); i++)
			if (this.meldList.getInt(i) == meldTile)
				this.meldList.removeElementAt(i);

	}

	/**
	 * splitInfo[0][0] is the yaku; rows 1 and 2 start with a count followed by that many tiles,
	 * stored as types 3 and 1. Open melds plus both counts must make 4, otherwise the data stays
	 * as reset, with yaku -1.
	 */
	final void loadHand(HandState hand, int splitInfo[][]) {
		reset();
		if (hand.meldCount + splitInfo[1][0] + splitInfo[2][0] != 4) {
			System.out.print("YakuData::Create :手牌かアガ\ufffd\ufffd型が不正です．");
			return;
		}
		this.playerWind = hand.playerWind;
		this.fromDiscard = hand.fromDiscard;
		this.menzen = hand.menzen;
		int i;
		for (i = 0; i < hand.meldCount; i++) {
			this.tileTypes[this.tileCount] = hand.meldTypes[i];
			this.tileValues[this.tileCount] = hand.meldTiles[i];
			this.tileCount += 1;
		}
		this.yaku = splitInfo[0][0];
		for (i = 0; i < splitInfo[1][0]; i++) {
			this.tileTypes[this.tileCount] = 3;
			this.tileValues[this.tileCount] = splitInfo[1][i + 1];
			this.tileCount++;
		}

		for (i = 0; i < splitInfo[2][0]; i++) {
			this.tileTypes[this.tileCount] = 1;
			this.tileValues[this.tileCount] = splitInfo[2][i + 1];
			this.tileCount++;
		}

		// Each type indexes typeCounts, so it must lie in 0 to 7.
		for (i = 0; i < this.tileCount; i++)
			this.typeCounts[this.tileTypes[i]]++;

	}

	
	
}
