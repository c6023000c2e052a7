/*
 * Holds one player's hand as plain counters and arrays: up to 14 tile values, several flag fields
 * and up to four recorded melds. The copy constructor fills fresh arrays element by element, so
 * changing a copy leaves the source untouched. reset returns a reused instance to the
 * constructor's starting values, and addMeld appends melds in call order.
 */
package com.velsalor.game;

final class HandState {
	int menzen;

	int fromDiscard;

	int playerWind;

	int tileCount;

	int [] tiles;

	int riichiState;

	int meldCount;

	int [] meldTypes;
	
	int [] meldTiles;

	public HandState() {
		this.menzen = 1;
		this.tiles = new int[14];
		this.meldTypes = new int[4];
		this.meldTiles = new int[4];
	}

	public HandState(HandState src) {
		this.tiles = new int[14];
		this.meldTypes = new int[4];
		this.meldTiles = new int[4];
		this.menzen = src.menzen;
		this.fromDiscard = src.fromDiscard;
		this.playerWind = src.playerWind;
		this.tileCount = src.tileCount;
		int i;
		for (i = 0; i < this.tiles.length; i++)
			this.tiles[i] = src.tiles[i];
		this.riichiState = src.riichiState;
		this.meldCount = src.meldCount;
		for (i = 0; i < this.meldTiles.length; i++) {
			this.meldTiles[i] = src.meldTiles[i];
			this.meldTypes[i] = src.meldTypes[i];
		}
	}

	public final void reset() {
		int i;
		for (i = 0; i < this.meldTiles.length; i++) {
			this.meldTiles[i] = 0;
			this.meldTypes[i] = 0;
		}

		this.playerWind = 0;
		this.menzen = 1;
		this.fromDiscard = 0;
		this.tileCount = 0;
		// Only the last tile slot is cleared, to -1; slots 0 to 12 keep their old values.
		this.tiles[13] = -1;
		this.meldCount = 0;
		this.riichiState = 0;
	}

	/**
	 * Writes at index meldCount without a bound check, so at most four calls may follow each
	 * reset, or the 4-slot arrays throw ArrayIndexOutOfBoundsException.
	 */
	final void addMeld(int meldTile, int kind) {
		meldTypes[meldCount] = kind;
		meldTiles[meldCount] = meldTile;
		meldCount++;
		// every kind except 5 breaks the closed hand
		if (kind != 5)
			menzen = 0;
	}
}
