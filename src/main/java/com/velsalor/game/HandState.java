package com.velsalor.game;

/**
 * Hand of one player: menzen is 1 while the hand is closed, and up to four melds are kept in the
 * parallel arrays meldTypes and meldTiles.
 */
final class HandState {
	int menzen;

	int kanCount;

	int winType;

	int dora;

	int [] tileCounts;

	int pairIndex;

	int meldCount;

	int [] meldTypes;
	
	int [] meldTiles;

	public HandState() {
		this.menzen = 1;
		this.tileCounts = new int[14];
		this.meldTypes = new int[4];
		this.meldTiles = new int[4];
	}

	/**
	 * Copies the arrays element by element so the copy can be changed independently.
	 */
	public HandState(HandState src) {
		this.tileCounts = new int[14];
		this.meldTypes = new int[4];
		this.meldTiles = new int[4];
		this.menzen = src.menzen;
		this.kanCount = src.kanCount;
		this.winType = src.winType;
		this.dora = src.dora;
		int i;
		for (i = 0; i < this.tileCounts.length; i++)
			this.tileCounts[i] = src.tileCounts[i];
		this.pairIndex = src.pairIndex;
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

		this.winType = 0;
		this.menzen = 1;
		this.kanCount = 0;
		this.dora = 0;
		this.tileCounts[13] = -1;
		this.meldCount = 0;
		this.pairIndex = 0;
	}

	/**
	 * The caller must keep meldCount below 4, or the array store throws.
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
