/*
 * Runs one computer player's hand: it draws into slot 13, discards, tests which calls are legal,
 * applies a chosen call and picks tiles with a scoring search. The legality checks build tile
 * counts and probe hands and pass them to MahjongRound's counting, shanten and win tests. canChow
 * and hasKanOption fill chowOptions and kanCandidates, and canRiichi fills tileValues; chooseTile
 * then reads these lists, so each check runs before the matching chooseTile call. chooseTile rates
 * the decompositions that MahjongRound.calcShanten leaves in solutionCache, using 19 weights, and
 * the weights and bestScore carry over from one decision to the next. reset creates the discard
 * list, so it must run before any method that reads discards.
 */
package com.velsalor.game;

/**
 * AI player for one hand. Slots 0..tileCount-1 hold the concealed tiles in sorted order, and
 * slot 13 holds the drawn or claimed tile, or -1 when there is none.
 */
final class MahjongAi
{
    int points;
    HandState hand;
    YakuData yakuData;
    /**
     * This player's own discards, oldest first. Only reset creates the list, so takeLastDiscard,
     * discardTile and findWinningDiscard need reset to have run.
     */
    IntList discards;
    /**
     * Holds the offset of the claimed tile within each possible run. canChow rebuilds it,
     * chooseTile(0..99) reads it, and applyAction takes the chosen offset from the high byte of
     * its action.
     */
    IntList chowOptions;
    /**
     * Holds the tiles that hasKanOption found open to a kan; chooseTile(300) tries each one and
     * returns the index of the best.
     */
    IntList kanCandidates;
    int dealerFlag;
    int mode;
    int lastDiscard;
    /**
     * While nonzero, checkWin refuses every win on a discard; reset sets it to 0.
     */
    int furiten;
    int difficulty;
    /**
     * Holds, for each slot 0..13, the shanten that canRiichi found for discarding that slot, or
     * 1000 for an empty slot; chooseTile(-1000) reads it.
     */
    int[] tileValues;
    private int minValue;
    static int afterKan;
    /**
     * The 19 component weights that chooseTile multiplies scores by; chooseTile(-10000) restores
     * the base values and every decision may nudge them.
     */
    private int[] weights;
    /**
     * The top score of the last decision chooseTile kept; a call is declined unless its own top
     * score is higher.
     */
    private int bestScore;
    /**
     * Counts of the hand chooseTile is rating, after any trial call; addTileScore reads them for
     * its held-copy bonuses.
     */
    private int[] tileCounts;

    /**
     * Returns the latest discard, or -1 when there is none; it is removed only when remove is
     * nonzero.
     */
    final int takeLastDiscard(final int remove) {
        if (this.discards.size() == 0) {
            return -1;
        }
        final int last = this.discards.getInt(this.discards.size() - 1);
        if (remove != 0) {
            this.discards.removeElementAt(this.discards.size() - 1);
        }
        return last;
    }
    
    /**
     * Sets only points, mode and the fixed arrays; discards and the option lists stay null until
     * reset.
     */
    MahjongAi(final MahjongRound mahjongRound) {
        this.hand = new HandState();
        this.yakuData = new YakuData();
        this.lastDiscard = -1;
        this.tileValues = new int[14];
        this.weights = new int[19];
        this.points = 25000;
        this.mode = 1;
        this.hand.reset();
    }
    
    final void reset() {
        this.yakuData.reset();
        this.hand.reset();
        this.minValue = 13;
        this.discards = new IntList();
        this.chowOptions = new IntList();
        this.kanCandidates = new IntList();
        this.lastDiscard = -1;
        this.furiten = 0;
    }
    
    /**
     * Sorts slots 0..tileCount-1 ascending; slot 13 is left alone.
     */
    final void sortHand() {
        // Exchange sort: pass i swaps any smaller later tile into slot i, so slot i ends up
        // holding the minimum of the slots from i on.
        int i = 0;
        while (i < this.hand.tileCount - 1) {
            int j = i + 1;
            while (j < this.hand.tileCount) {
                if (this.hand.tiles[i] > this.hand.tiles[j]) {
                    final int tmp = this.hand.tiles[j];
                    this.hand.tiles[j] = this.hand.tiles[i];
                    this.hand.tiles[i] = tmp;
                }
                ++j;
            }
            ++i;
        }
    }
    
    final void deal() {
        this.hand.reset();
        int count;
        // A zero dealerFlag draws 14 tiles; because tileCount is fixed at 13, the 14th tile lands
        // in slot 13 as the drawn tile.
        if (this.dealerFlag == 0) {
            count = 14;
        }
        else {
            count = 13;
        }
        for (int i = 0; i < count; ++i) {
            this.hand.tiles[i] = MahjongRound.drawTile(-1);
        }
        this.hand.tileCount = 13;
        // -10000 restores the base weights and clears bestScore. The five discard evaluations that
        // follow each adapt this.weights in place to the new hand, and their results are
        // discarded.
        this.chooseTile(-10000);
        this.chooseTile(-1);
        this.chooseTile(-1);
        this.chooseTile(-1);
        this.chooseTile(-1);
        this.chooseTile(-1);
    }
    
    final int drawTile(final int n) {
        final int tile = MahjongRound.drawTile(-1);
        // A negative tile means nothing could be drawn; slot 13 is then left as it was and 0 is
        // returned.
        if (tile < 0) {
            return 0;
        }
        this.hand.tiles[13] = tile;
        return 1;
    }
    
    /**
     * Requires a drawn tile. n is 13 to throw the drawn tile, or a concealed slot below
     * tileCount. The drawn tile fills the freed slot and the hand is resorted.
     */
    final int discardTile(final int n) {
        if (this.hand.tiles[13] < 0) {
            return 0;
        }
        if (n != 13 && n >= this.hand.tileCount) {
            return 0;
        }
        this.discards.addInt(this.hand.tiles[n]);
        final HandState hand = this.hand;
        // With n = 13 the drawn tile is copied onto itself and then cleared, so only the discard
        // list changes.
        hand.tiles[n] = hand.tiles[13];
        this.hand.tiles[13] = -1;
        // Discarding slot 4, for example, puts the drawn tile into slot 4; sortHand then restores
        // the order, since slot 13 is empty again.
        this.sortHand();
        return 1;
    }
    
    /**
     * Rewrites the concealed slots in ascending order from 34 counts and sets tileCount to their
     * total, leaving slot 13 and the melds alone. counts[0]=2 and counts[5]=1 give slots 0, 0, 5
     * and tileCount 3.
     */
    private static void fillHandFromCounts(final int[] counts, final HandState handState) {
        int j;
        // Types with zero or negative counts add no slots; the counts must total no more than the
        // slot array holds.
        int i = j = 0;
        while (j < 34) {
            for (int k = 0; k < counts[j]; ++k) {
                handState.tiles[i++] = j;
            }
            ++j;
        }
        handState.tileCount = i;
    }
    
    final int hasKanOption() {
        // The list is rebuilt first, so it is empty after any early return.
        this.kanCandidates = new IntList();
        if (MahjongRound.liveCount() <= 0) {
            return 0;
        }
        if (MahjongRound.doraCount > 4) {
            return 0;
        }
        if (this.hand.tiles[13] < 0) {
            return 0;
        }
        final int[] counts = new int[34];
        MahjongRound.countTiles(counts, this.hand);
        for (int i = 0; i < this.hand.meldCount; ++i) {
            // An existing type-4 meld can be extended when its tile is in hand. With riichiState
            // set, this applies only when that tile is the one just drawn.
            if (this.hand.meldTypes[i] == 4 && (this.hand.riichiState == 0 || this.hand.meldTiles[i] == this.hand.tiles[13]) && counts[this.hand.meldTiles[i]] > 0) {
                this.kanCandidates.addInt(this.hand.meldTiles[i]);
            }
        }
        // probe keeps the hand as it is, so writing k into its slot 13 tests the hand before the
        // draw plus tile k.
        final HandState probe = new HandState(this.hand);
        // Four melds leave no room for a new one; only extensions of existing type-4 melds are
        // offered then.
        if (this.hand.meldCount < 4) {
            for (int j = 0; j < 34; ++j) {
                if (counts[j] >= 4) {
                    if (this.hand.riichiState != 0) {
                        if (j != this.hand.tiles[13]) {
                            continue;
                        }
                        // A closed kan is only allowed when it leaves the winning tiles unchanged
                        final int kanTile = j;
                        final HandState kanHand = new HandState(this.hand);
                        MahjongRound.countTiles(counts, this.hand);
                        // Four copies leave the counts and become a type-5 meld, and kanHand's
                        // slot 13 is cleared so that it can take each trial wait k.
                        counts[kanTile] -= 4;
                        fillHandFromCounts(counts, kanHand);
                        kanHand.addMeld(kanTile, 5);
                        kanHand.tiles[13] = -1;
                        // Every wait k of the pre-draw hand must still win after the kan. A k that
                        // fails for kanHand, or that still wins for probe with excludedTile set to
                        // kanTile, breaks out with k < 34, and the tile is skipped.
                        int k = 0;
                        while (k < 34) {
                            MahjongRound.excludedTile = -1;
                            probe.tiles[13] = k;
                            if (MahjongRound.isWin(probe) != 0) {
                                kanHand.tiles[13] = k;
                                if (MahjongRound.isWin(kanHand) == 0) {
                                    break;
                                }
                                MahjongRound.excludedTile = kanTile;
                                if (MahjongRound.isWin(probe) != 0) {
                                    break;
                                }
                            }
                            ++k;
                        }
                        // Clearing excludedTile here keeps the setting from leaking into later
                        // isWin calls.
                        MahjongRound.excludedTile = -1;
                        if (k < 34) {
                            continue;
                        }
                    }
                    this.kanCandidates.addInt(j);
                }
            }
        }
        if (this.kanCandidates.size() == 0) {
            return 0;
        }
        return 1;
    }
    
    final int checkWin(final int n) {
        // n < 0 tests the current hand after a draw. n >= 0 places the claimed tile in slot 13 of
        // a copy, which needs slot 13 to be empty.
        int fromDiscard = 1;
        HandState handState = this.hand;
        if (n < 0) {
            fromDiscard = 0;
        }
        else {
            if (this.hand.tiles[13] >= 0) {
                return 0;
            }
            (handState = new HandState(this.hand)).tiles[13] = n;
        }
        // On success evaluateHand leaves its result in MahjongRound.bestCandidate. A self-drawn
        // hand that evaluateHand rejects still wins if isWin accepts it.
        if (MahjongRound.evaluateHand(handState, fromDiscard) == 0) {
            if (fromDiscard != 0) {
                return 0;
            }
            return (MahjongRound.isWin(this.hand) != 0) ? 1 : 0;
        }
        else {
            // yakuData is replaced even when the win is refused below.
            this.yakuData = MahjongRound.bestCandidate;
            // A win with no yaku entries and zero valueTileFan is refused.
            if (this.yakuData.yakuList.size() == 0 && this.yakuData.valueTileFan == 0) {
                return 0;
            }
            if (fromDiscard != 0) {
                final int discardPosition;
                // A discard win is refused when one of this player's own earlier discards would
                // also complete the hand. In mode 0, that discard's 1-based position goes to
                // MahjongCanvas.furitenDiscard.
                if ((discardPosition = this.findWinningDiscard()) != 0) {
                    if (this.mode == 0) {
                        MahjongCanvas.furitenDiscard = discardPosition;
                    }
                    return 0;
                }
                if (this.furiten != 0) {
                    return 0;
                }
            }
            return 1;
        }
    }
    
    final int canKan(final int n) {
        if (MahjongRound.liveCount() <= 0) {
            return 0;
        }
        if (this.hand.tiles[13] >= 0) {
            return 0;
        }
        if (MahjongRound.doraCount > 4) {
            return 0;
        }
        // Four melds is the limit, so no further kan can be made.
        if (this.hand.meldCount == 4) {
            return 0;
        }
        int count = 0;
        // Only concealed slots are counted, so three copies of n must already be held. With 7, 7,
        // 7 concealed and n = 7 this returns 1; with 7, 7 it returns 0.
        for (int i = 0; i < this.hand.tileCount; ++i) {
            if (n == this.hand.tiles[i]) {
                ++count;
            }
        }
        if (count >= 3) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Same checks as canKan, but with two copies and no turn limit.
     */
    final int canPung(final int n) {
        if (MahjongRound.liveCount() <= 0) {
            return 0;
        }
        if (this.hand.tiles[13] >= 0) {
            return 0;
        }
        if (this.hand.meldCount == 4) {
            return 0;
        }
        int count = 0;
        for (int i = 0; i < this.hand.tileCount; ++i) {
            if (n == this.hand.tiles[i]) {
                ++count;
            }
        }
        // Every hand that passes canKan for n also passes here, since this method has fewer checks
        // and needs fewer copies.
        if (count >= 2) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Requires at least two live tiles, a drawn tile, menzen set and riichiState 0. tileValues[j]
     * becomes the shanten after discarding slot j, and 0 means that discard leaves the hand
     * waiting.
     */
    final int canRiichi() {
        if (MahjongRound.liveCount() <= 1) {
            return 0;
        }
        if (this.hand.tiles[13] < 0) {
            return 0;
        }
        if (this.hand.menzen == 0) {
            return 0;
        }
        if (this.hand.riichiState != 0) {
            return 0;
        }
        final HandState current = this.hand;
        final int[] counts = new int[34];
        final int[] shanten = new int[34];
        // Removing one copy of type i models discarding a tile of that type, so slots of the same
        // type share one result.
        MahjongRound.countTiles(counts, current);
        for (int i = 0; i < 34; ++i) {
            if (counts[i] > 0) {
                --counts[i];
                shanten[i] = MahjongRound.calcShanten(counts, current, 1);
                // A zero shanten is downgraded to 1 when isTenpai finds no completing tile,
                // i.e. all of them are already held four times.
                if (shanten[i] == 0) {
                    // isTenpai reads this.hand, so the trial hand is swapped in and the
                    // original is restored afterwards.
                    final HandState saved = this.hand;
                    this.hand = new HandState(current);
                    // fillHandFromCounts rewrites only the concealed slots, so the trial hand
                    // keeps the melds of current.
                    fillHandFromCounts(counts, this.hand);
                    this.hand.tiles[13] = -1;
                    if (this.isTenpai() == 0) {
                        shanten[i] = 1;
                    }
                    this.hand = saved;
                }
                // The copy comes back before the next type is tried, so counts always match
                // current outside a trial.
                ++counts[i];
            }
        }
        this.minValue = 13;
        for (int j = 0; j <= 13; ++j) {
            if (j < current.tileCount || j == 13) {
                // Values map by tile type: if shanten[12] is 0, every slot that holds tile 12 is a
                // discard that leaves the hand waiting.
                this.tileValues[j] = shanten[current.tiles[j]];
                if (this.minValue > this.tileValues[j]) {
                    this.minValue = this.tileValues[j];
                }
            }
            else {
                // 1000 marks an empty slot. It is above any shanten, so it never lowers minValue,
                // and chooseTile(-1000) treats the slot as one it cannot choose.
                this.tileValues[j] = 1000;
            }
        }
        if (this.minValue <= 0) {
            return 1;
        }
        return 0;
    }
    
    final int isTenpai() {
        final HandState probe = new HandState(this.hand);
        final int[] counts = new int[34];
        MahjongRound.countTiles(counts, probe);
        // Meld tiles are added to the counts, so copies locked in melds count toward the four-copy
        // limit below.
        for (int i = 0; i < probe.meldCount; ++i) {
            final int tile = probe.meldTiles[i];
            switch (probe.meldTypes[i]) {
                // Type 2 is a run that starts at meldTiles, so it adds one copy each of tile,
                // tile+1 and tile+2.
                case 2: {
                    ++counts[tile];
                    ++counts[tile + 1];
                    ++counts[tile + 2];
                    break;
                }
                // Types 5 and 6 add one copy and then fall through to the type-4 case for three
                // more, giving four in all; type 4 alone gives three.
                case 5:
                case 6: {
                    ++counts[tile];
                }
                case 4: {
                    counts[tile] += 3;
                    break;
                }
            }
        }
        // Tiles already held four times cannot be the winning tile
        for (int j = 0; j < 34; ++j) {
            if (counts[j] < 4) {
                // Each candidate j goes into probe's slot 13, and the first j that completes the
                // hand returns 1.
                probe.tiles[13] = j;
                if (MahjongRound.isWin(probe) != 0) {
                    return 1;
                }
            }
        }
        return 0;
    }
    
    private int findWinningDiscard() {
        // Only a hand waiting for a tile can be tested, so a hand that holds a drawn tile gives 0.
        if (this.hand.tiles[13] >= 0) {
            return 0;
        }
        final HandState probe = new HandState(this.hand);
        for (int i = 0; i < this.discards.size(); ++i) {
            probe.tiles[13] = this.discards.getInt(i);
            if (MahjongRound.isWin(probe) != 0) {
                // The position is 1-based, which leaves 0 to mean none; a win on the very first
                // discard returns 1.
                return i + 1;
            }
        }
        return 0;
    }
    
    final int canChow(final int n) {
        this.chowOptions = new IntList();
        if (MahjongRound.liveCount() <= 0) {
            return 0;
        }
        if (this.hand.tiles[13] >= 0) {
            return 0;
        }
        if (this.hand.meldCount == 4) {
            return 0;
        }
        // A tile whose tileFlags lack bit 0x1 can never be used for a chow.
        if ((MahjongRound.tileFlags[n] & 0x1) == 0x0) {
            return 0;
        }
        final int[] counts = new int[34];
        MahjongRound.countTiles(counts, this.hand);
        // The option is n's offset within the run. rank < 7 allows n, n+1, n+2; 0 < rank < 8
        // allows n-1, n, n+1; rank > 1 allows n-2, n-1, n. These bounds keep a run inside one
        // block of nine. For n = 4 with 3 and 5 held, option 1 is added.
        final int rank = n % 9;
        if (rank < 7 && counts[n + 1] > 0 && counts[n + 2] > 0) {
            this.chowOptions.addInt(0);
        }
        if (rank > 0 && rank < 8 && counts[n - 1] > 0 && counts[n + 1] > 0) {
            this.chowOptions.addInt(1);
        }
        if (rank > 1 && counts[n - 2] > 0 && counts[n - 1] > 0) {
            this.chowOptions.addInt(2);
        }
        if (this.chowOptions.size() == 0) {
            return 0;
        }
        return 1;
    }
    
    final int applyAction(final int n, final int action) {
        final int[] counts = new int[34];
        MahjongRound.countTiles(counts, this.hand);
        // Action 5 turns a matching type-4 meld of n into type 6, or else moves four copies of n
        // into a new type-5 meld. Afterwards slot 13 is empty.
        if (action == 5) {
            int upgraded = 0;
            for (int i = 0; i < this.hand.meldCount; ++i) {
                if (this.hand.meldTypes[i] == 4 && this.hand.meldTiles[i] == n) {
                    upgraded = 1;
                    this.hand.meldTypes[i] = 6;
                    // Setting the count to 0 removes every held copy of n, which extends the meld
                    // to four tiles.
                    counts[n] = 0;
                    break;
                }
            }
            if (upgraded == 0) {
                counts[n] -= 4;
            }
            fillHandFromCounts(counts, this.hand);
            if (upgraded == 0) {
                this.hand.addMeld(n, action);
            }
            // Each call applied here advances MahjongRound.turnCount.
            ++MahjongRound.turnCount;
            this.hand.tiles[13] = -1;
            return 1;
        }
        if (action == 4) {
            if (this.canPung(n) == 0) {
                return 0;
            }
            // canPung requires an empty slot 13. From 13 concealed tiles, 11 remain after the two
            // copies leave, and after the move below 10 stay concealed with one tile in slot 13.
            counts[n] -= 2;
            fillHandFromCounts(counts, this.hand);
            this.hand.addMeld(n, action);
            ++MahjongRound.turnCount;
            // After two copies are taken, the last concealed tile moves into slot 13 and tileCount
            // shrinks by one, leaving a tile to discard.
            this.hand.tiles[13] = this.hand.tiles[--this.hand.tileCount];
        }
        else if (action == 6) {
            counts[n] -= 3;
            fillHandFromCounts(counts, this.hand);
            this.hand.addMeld(n, action);
            ++MahjongRound.turnCount;
            // A type-6 call leaves no tile to discard, so slot 13 stays empty.
            this.hand.tiles[13] = -1;
        }
        else if ((action & 0xFF) == 0x2) {
            // The high byte holds the offset of the claimed tile within the run
            final int start = n - action / 256;
            // Taking one copy of each run tile and then adding n back removes only the two hand
            // tiles. For example, n = 5 with action 0x102 gives start 4 and removes tiles 4 and 6.
            --counts[start];
            --counts[start + 1];
            --counts[start + 2];
            ++counts[n];
            fillHandFromCounts(counts, this.hand);
            this.hand.addMeld(start, action & 0xFF);
            ++MahjongRound.turnCount;
            this.hand.tiles[13] = this.hand.tiles[--this.hand.tileCount];
        }
        return 1;
    }
    
    // -10000 resets the weights; a negative value picks a discard, 0..299 rates a chow, pung or open kan
    // on that tile and 300 rates the kan candidates, returning -1 when the call is not worth it.
    final int chooseTile(final int n) {
        // Discard evaluations write into this array directly, so their weight changes persist;
        // call evaluations work on copies made for each candidate.
        final int[] weights = this.weights;
        if (n == -10000) {
            weights[0] = 30;
            weights[1] = 90;
            weights[2] = 90;
            weights[3] = 90;
            weights[4] = 60;
            weights[5] = 60;
            weights[6] = 60;
            weights[7] = 60;
            weights[8] = 50;
            weights[9] = 50;
            weights[10] = 50;
            weights[11] = 50;
            weights[12] = 50;
            weights[13] = 50;
            weights[14] = 50;
            weights[15] = 50;
            weights[16] = 50;
            weights[17] = 60;
            weights[18] = 150;
            this.bestScore = 0;
            // Difficulties 1 to 3 override a few base weights; any other value keeps the base set.
            if (this.difficulty == 1) {
                weights[7] = 10;
                weights[0] = 5;
                weights[18] = 0;
            }
            if (this.difficulty == 2) {
                weights[3] = 180;
            }
            if (this.difficulty == 3) {
                weights[0] = 50;
                weights[4] = 180;
            }
        }
        // The result is a tile for discards, and for calls a tile that becomes a
        // candidate index further down. It defaults to the first concealed tile, which is picked
        // when no solution scores above zero.
        int result = this.hand.tiles[0];
        int bestIndex = 0;
        int topScore = 0;
        int strongHand = 0;
        // lowestCost starts one below the sentinel 1879048192, so a tile whose cost reaches the
        // sentinel can never be chosen.
        int lowestCost = 1879048191;
        int candidate = 0;
        int target = -1;
        // 0..99 rates a chow on n, 100..199 a pung and 200..299 a type-6 kan, each on n % 100, and
        // result starts at that tile. 300 sets target to 1000 only to mark a call.
        if (n >= 0) {
            result = (target = n % 100);
            if (n == 300) {
                target = 1000;
                candidate = this.kanCandidates.size() - 1;
            }
            if (n < 100) {
                candidate = this.chowOptions.size() - 1;
            }
        }
        // Each option gets one row, and the loop runs candidate down to 0. Negative n and 100..299
        // rate a single candidate; an empty option list runs no candidate at all.
        final int[][] weightSets = new int[candidate + 1][];
        for (; candidate >= 0; --candidate) {
            int[] activeWeights;
            if (target >= 0) {
                // Each call candidate adapts its own copy of the weights, and that copy is kept
                // only if the candidate wins.
                activeWeights = (weightSets[candidate] = new int[19]);
                for (int i = 0; i < 19; ++i) {
                    activeWeights[i] = this.weights[i];
                }
            }
            else {
                activeWeights = (weightSets[candidate] = this.weights);
            }
            HandState hand = this.hand;
            // tileCounts is refilled from the real hand for each candidate and then edited for the
            // trial call.
            MahjongRound.countTiles(this.tileCounts = new int[34], hand);
            if (target >= 0) {
                if (n >= 300) {
                    final int kanTile = this.kanCandidates.getInt(candidate);
                    hand = new HandState(this.hand);
                    // Fewer than four held copies means the candidate extends a type-4 meld; four
                    // copies means a new type-5 meld. In both cases every held copy leaves the
                    // counts.
                    if (this.tileCounts[kanTile] < 4) {
                        for (int j = 0; j < hand.meldCount; ++j) {
                            if (hand.meldTypes[j] == 4 && hand.meldTiles[j] == kanTile) {
                                hand.meldTypes[j] = 5;
                                break;
                            }
                        }
                    }
                    else {
                        hand.addMeld(kanTile, 5);
                    }
                    this.tileCounts[kanTile] = 0;
                }
                else if (n >= 200) {
                    hand = new HandState(this.hand);
                    this.tileCounts[target] -= 3;
                    hand.addMeld(target, 6);
                }
                else if (n >= 100) {
                    hand = new HandState(this.hand);
                    this.tileCounts[target] -= 2;
                    hand.addMeld(target, 4);
                }
                else {
                    hand = new HandState(this.hand);
                    final int start = target - this.chowOptions.getInt(candidate);
                    --this.tileCounts[start];
                    --this.tileCounts[start + 1];
                    --this.tileCounts[start + 2];
                    // The claimed tile was never in hand, so it goes back, as in applyAction.
                    ++this.tileCounts[target];
                    hand.addMeld(start, 2);
                }
            }
            // This call fills MahjongRound.solutionCache with the decompositions rated below. In
            // each entry, [40] is the group count, [41] must be positive for the entry to be
            // rated, and the groups start at [42].
            MahjongRound.calcShanten(this.tileCounts, hand, 0);
            // Each row holds components 0..18, the weighted total at [20], the cache index at
            // [21], and at [22] a value from addTileScore that only n = -1000 uses.
            final int[][] scores = new int[MahjongRound.solutionCache.length][23];
            // A call gets 20 passes so that its copied weights can settle; a discard gets one
            // pass.
            for (int pass = 0; pass < ((target >= 0) ? 20 : 1); ++pass) {
                for (int s = 0; s < MahjongRound.solutionCache.length; ++s) {
                    final int[] solution = MahjongRound.solutionCache[s];
                    scores[s][20] = -10000000;
                    scores[s][21] = s;
                    if (solution[41] > 0) {
                        final int[] score = scores[s];
                        // Components are built once, and later passes only reweight them.
                        if (pass == 0) {
                            // Component 18 starts at 200; addTileScore drops it to 1 for groups
                            // with bits 0x4400.
                            score[18] = 200;
                            score[0] = solution[41] * 100;
                            for (int g = 0; g < solution[40]; ++g) {
                                this.addTileScore(score, solution[g + 42], solution);
                            }
                            // Components 9 to 11 each join one of the tile/9 classes 0..2
                            // (components 13..15) with class 3 (component 16).
                            score[9] = score[13] + score[16];
                            score[10] = score[14] + score[16];
                            score[11] = score[15] + score[16];
                        }
                        int total = 0;
                        for (int w = 0; w < 19; ++w) {
                            // Only positive components are weighted, so a component driven
                            // negative by a penalty adds nothing rather than subtracting. A
                            // component of 300 with weight 90 adds 27000.
                            if (score[w] > 0) {
                                total += score[w] * activeWeights[w];
                            }
                        }
                        score[20] = total;
                    }
                }
                // Sorting swaps whole rows, so [21] still points at the right cache entry; unrated
                // entries keep -10000000 and sink to the end.
                for (int x = 0; x < scores.length; ++x) {
                    for (int y = x + 1; y < scores.length; ++y) {
                        if (scores[x][20] < scores[y][20]) {
                            final int[] swap = scores[x];
                            scores[x] = scores[y];
                            scores[y] = swap;
                        }
                    }
                }
                topScore = scores[0][20];
                // Shift the weights towards the aims of the two best solutions
                for (int r = 0; r < 2; ++r) {
                    if (scores[r][20] > 0) {
                        final int[] top = scores[r];
                        int peak = -10000000;
                        int peakIndex = -10000000;
                        // For calls, peak starts at 400. If no component exceeds it, peakIndex
                        // stays -10000000, the threshold below rises to about 20 million, and
                        // strongHand stays 0.
                        if (target >= 0) {
                            peak = 400;
                        }
                        for (int y = 1; y < 17; ++y) {
                            if (peak < top[y]) {
                                peak = top[y];
                                peakIndex = y;
                            }
                        }
                        // With peakIndex 3, difficulty 2 and liveCount 30 the threshold is 1020 -
                        // 6 - 60 + 30 = 984; each live tile fewer raises it by 3.
                        if (peak >= 1020 - (peakIndex << 1) - this.difficulty * 30 + (40 - MahjongRound.liveCount()) * 3) {
                            strongHand = 1;
                        }
                        for (int y = 1; y < 17; ++y) {
                            if (top[y] < 0) {
                                // A negative component loses a quarter of its weight plus one, so
                                // 90 becomes 67. A component at least half the peak gains 3.
                                // Weights never drop below 0, and weights 17 and 18 are never
                                // changed here.
                                activeWeights[y] -= activeWeights[y] / 4;
                                --activeWeights[y];
                            }
                            else if (top[y] >= peak / 2) {
                                activeWeights[y] += 3;
                            }
                            if (activeWeights[y] < 0) {
                                activeWeights[y] = 0;
                            }
                        }
                        // A negative component 0 sets its weight straight to 0.
                        if (top[0] < 0) {
                            activeWeights[0] = 0;
                        }
                    }
                }
            }
            final int[] costs = new int[34];
            // With no usable solution, every tile costs the sentinel except the default result,
            // which costs 0 and is therefore picked.
            if (scores[0][20] <= 0) {
                for (int t = 0; t < 34; ++t) {
                    costs[t] = 1879048192;
                }
                if (result >= 0) {
                    costs[result] = 0;
                }
            }
            // Up to three of the best rated solutions set the costs. A tile's cost is the largest,
            // across them, of its cheapest group, so a tile is cheap only if all of them rate it
            // low.
            for (int r = 0; r < 3; ++r) {
                if (scores[r][20] > 0) {
                    final int[] solution = MahjongRound.solutionCache[scores[r][21]];
                    final int[] keepValues = new int[34];
                    for (int g = 0; g < solution[40]; ++g) {
                        final int group = solution[g + 42];
                        final int[] groupScore = new int[23];
                        groupScore[18] = 200;
                        groupScore[0] = solution[41] * 100;
                        this.addTileScore(groupScore, group, solution);
                        groupScore[9] = groupScore[13] + groupScore[16];
                        groupScore[10] = groupScore[14] + groupScore[16];
                        groupScore[11] = groupScore[15] + groupScore[16];
                        int total = 0;
                        for (int w = 0; w < 19; ++w) {
                            if (groupScore[w] > 0) {
                                total += groupScore[w] * activeWeights[w];
                            }
                        }
                        groupScore[20] = total;
                        // For n = -1000 the group total becomes 100 - [22]. A group that never
                        // sets [22] totals 100, and a two-tile shape with 3 waits totals 95.
                        if (n == -1000) {
                            total = 100 - groupScore[22];
                        }
                        // value is sentinel minus total, so cost, which is sentinel minus
                        // keepValue, is the lowest total among the groups holding the tile. Groups
                        // totalling 500 and 300 give a cost of 300.
                        final int tile = group & 0xFF;
                        int value;
                        if ((value = 1879048192 - total) < 0) {
                            value = 0;
                        }
                        // Groups with any of bits 0xC400 give -1, which never beats keepValue's
                        // starting 0. A tile found only in such groups therefore keeps the
                        // sentinel cost and cannot be picked.
                        if ((group & 0xC400) != 0x0) {
                            value = -1;
                        }
                        if (keepValues[tile] < value) {
                            keepValues[tile] = value;
                        }
                        // Bit 0x1000 spreads the value to tile+1 and tile+2; otherwise 0x50000
                        // adds tile+2 and 0x30000 adds tile+1.
                        if ((group & 0x1000) != 0x0) {
                            if (keepValues[tile + 1] < value) {
                                keepValues[tile + 1] = value;
                            }
                            if (keepValues[tile + 2] < value) {
                                keepValues[tile + 2] = value;
                            }
                        }
                        else if ((group & 0x50000) == 327680) {
                            if (keepValues[tile + 2] < value) {
                                keepValues[tile + 2] = value;
                            }
                        }
                        else if ((group & 0x30000) == 196608 && keepValues[tile + 1] < value) {
                            keepValues[tile + 1] = value;
                        }
                    }
                    for (int t = 0; t < 34; ++t) {
                        if (costs[t] < 1879048192 - keepValues[t]) {
                            costs[t] = 1879048192 - keepValues[t];
                        }
                    }
                }
            }
            if (n == -1000) {
                for (int t = 0; t < 14; ++t) {
                    // tileValues is whatever the last canRiichi call left. Slots whose discard
                    // leaves a nonzero shanten are made unselectable.
                    if (this.tileValues[t] != 0) {
                        costs[this.hand.tiles[t]] = 1879048192;
                    }
                    else {
                        final HandState saved = this.hand;
                        this.hand = new HandState(saved);
                        final int discarded = this.hand.tiles[t];
                        this.hand.tiles[t] = this.hand.tiles[13];
                        this.hand.tiles[13] = -1;
                        // findWinningDiscard reads this.hand, so the trial discard is swapped in.
                        // A discard that leaves a wait including an earlier own discard costs 1000
                        // more, and at difficulty 3 or above it cannot be picked.
                        if (this.findWinningDiscard() != 0) {
                            costs[discarded] += 1000;
                            if (this.difficulty >= 3) {
                                costs[discarded] = 1879048192;
                            }
                        }
                        this.hand = saved;
                    }
                }
                // If every slot is unpickable, result stays -1 and -1 is returned.
                result = -1;
            }
            else {
                // The tile that tileOrder maps doraIndicators[0] to costs 1000 more, so it is
                // discarded only if its raised cost is still the lowest.
                costs[MahjongRound.tileOrder[MahjongRound.doraIndicators[0]]] += 1000;
            }
            for (int t = 0; t < 34; ++t) {
                // Strict < keeps the lowest-numbered tile among equal costs. Because candidates
                // run downward, a tie across candidates keeps the higher candidate index.
                if (lowestCost > costs[t]) {
                    lowestCost = costs[t];
                    result = t;
                    bestIndex = candidate;
                    topScore = scores[0][20];
                }
            }
        }
        if (target >= 0) {
            // A call is declined when its best follow-up discard is the claimed tile itself, or
            // when its top score does not beat bestScore. For 100..299 the result is the tile to
            // discard after the call; for a chow or 300 it becomes the index into chowOptions or
            // kanCandidates.
            if (result == target || this.bestScore >= topScore) {
                return -1;
            }
            if (n < 100 || n >= 300) {
                result = bestIndex;
            }
        }
        else if (n == -1000 && strongHand != 0) {
            return -1;
        }
        // A kept decision stores its top score and, for calls, the winning candidate's adapted
        // weights; for discards weightSets[0] is this.weights itself.
        this.bestScore = topScore;
        this.weights = weightSets[bestIndex];
        return result;
    }
    
    private void addTileScore(final int[] score, final int group, final int[] solution) {
        // Component 13 + tile/9 counts the group's class, so every group adds at least 1 there.
        final int tile = group & 0xFF;
        final int flags = MahjongRound.tileFlags[tile];
        final int suit = tile / 9;
        ++score[suit + 13];
        // Groups with bits 0x4400 keep only their own class among components 13 to 16. They push
        // components 0, 1, 2 and 7 far negative, so those components weigh nothing, and set
        // component 18 to 1.
        if ((group & 0x4400) != 0x0) {
            score[13] -= 10000;
            score[14] -= 10000;
            score[15] -= 10000;
            score[16] -= 10000;
            score[suit + 13] += 10000;
        }
        if ((group & 0x4400) != 0x0) {
            score[0] -= 10000;
            score[1] -= 10000;
            score[2] -= 10000;
            score[7] -= 10000;
            score[18] = 1;
        }
        // Bit 0x100 groups add 300 to a fixed set of components, then take 1000 or 10000 back
        // according to their group and tileFlags bits.
        if ((group & 0x100) != 0x0) {
            score[4] += 300;
            score[7] += 300;
            score[3] += 300;
            score[5] += 300;
            score[8] += 300;
            score[6] += 300;
            score[12] += 300;
            score[suit + 13] += 300;
            if ((group & 0x8000) != 0x0) {
                score[1] -= 10000;
                score[7] -= 10000;
            }
            if ((flags & 0x110) != 0x0) {
                score[3] -= 1000;
            }
            else {
                score[5] -= 1000;
                score[6] -= 1000;
            }
            if ((flags & 0x10) == 0x0) {
                score[8] -= 1000;
                score[12] -= 1000;
            }
            // A tile that isValuableTile accepts adds 150 to component 17.
            if (MahjongRound.isValuableTile(tile, this.yakuData) != 0) {
                score[17] += 150;
            }
        }
        else {
            if ((group & 0x1000) != 0x0) {
                if ((group & 0x4000) != 0x0) {
                    score[4] -= 10000;
                }
                score[1] += 300;
                // Component 2 grows by 50 per held copy across tile, tile+1 and tile+2, so held
                // counts of 1, 2 and 1 add 200.
                score[2] += (this.tileCounts[tile] + this.tileCounts[tile + 1] + this.tileCounts[tile + 2]) * 50;
                score[3] += 300;
                score[5] += 300;
                score[8] += 300;
                score[suit + 13] += 300;
                if ((flags & 0x80) == 0x0) {
                    score[3] -= 1000;
                }
                else {
                    score[5] -= 1000;
                    score[8] -= 1000;
                }
                score[6] -= 1000;
                score[12] -= 1000;
            }
            else if ((group & 0x100000) != 0x0) {
                // Reads the static MahjongRound.tileCounts, not the hand counts in
                // this.tileCounts. bonus is 20 times that count plus 20 times (4 - solution[35]),
                // so a count of 2 with solution[35] = 1 gives 100.
                final int base = MahjongRound.tileCounts[tile] * 20;
                if (solution[35] > 1) {
                    // [22] is set only when solution[35] is greater than 1.
                    score[22] = 8 - MahjongRound.tileCounts[tile];
                }
                final int bonus = base + (4 - solution[35]) * 20;
                score[4] += bonus;
                score[7] += bonus;
                score[suit + 13] += bonus + 20;
                if ((flags & 0x100) == 0x0) {
                    score[1] += bonus;
                }
                if ((flags & 0x110) == 0x0) {
                    score[3] += bonus;
                }
                else {
                    score[5] += bonus;
                    score[6] += bonus;
                }
                if ((flags & 0x10) != 0x0) {
                    score[8] += bonus;
                    score[12] += bonus;
                }
            }
            else if ((group & 0x10000) != 0x0) {
                // For the 0x30000 shape, waits add the static count of tile+2 when flags bit 0x40
                // is set, and of tile-1 unless bits 0x40 and 0x10 are both set. The bonus is 4 per
                // wait and [22] is 8 - waits.
                if ((group & 0x30000) == 196608) {
                    int waits = 0;
                    if ((flags & 0x40) != 0x0) {
                        waits += MahjongRound.tileCounts[tile + 2];
                    }
                    if ((flags & 0x50) != 80) {
                        waits += MahjongRound.tileCounts[tile - 1];
                    }
                    score[22] = 8 - waits;
                    final int bonus = waits << 2;
                    score[suit + 13] += bonus + 20;
                    if ((flags & 0x20) != 0x0) {
                        score[1] += bonus;
                    }
                    score[2] += (this.tileCounts[tile] + this.tileCounts[tile + 1]) * 20;
                    if ((flags & 0x80) != 0x0) {
                        score[3] += bonus << 1;
                    }
                    else {
                        score[5] += bonus << 1;
                        score[8] += bonus << 1;
                    }
                }
                else {
                    // The other 0x10000 shape counts only tile+1 as its wait, so 2 copies give a
                    // bonus of 8 and [22] of 6.
                    final int waits = MahjongRound.tileCounts[tile + 1];
                    score[22] = 8 - waits;
                    final int bonus = waits << 2;
                    score[2] += (this.tileCounts[tile] + this.tileCounts[tile + 1]) * 20;
                    score[2] += this.tileCounts[tile + 2] * 20;
                    score[suit + 13] += bonus + 20;
                    if ((flags & 0x80) != 0x0) {
                        score[3] += bonus << 1;
                    }
                    else {
                        score[5] += bonus << 1;
                        score[8] += bonus << 1;
                    }
                }
            }
            else {
                // Any other group gets a bonus of 5, or the static count plus 4 when solution[35]
                // is 0. Component 2 adds 5 per held copy of the tile and of the neighbours that
                // flags bits 0x60 and 0x20 allow.
                int bonus = 5;
                if (solution[35] == 0) {
                    bonus = MahjongRound.tileCounts[tile] + 4;
                }
                score[22] = 8 - MahjongRound.tileCounts[tile];
                score[17] += bonus;
                score[4] += bonus;
                score[2] += this.tileCounts[tile] * 5;
                if ((flags & 0x60) != 0x0) {
                    score[2] += this.tileCounts[tile + 1] * 5;
                }
                if ((flags & 0x20) != 0x0) {
                    score[2] += this.tileCounts[tile - 1] * 5;
                }
                score[7] += bonus;
                score[suit + 13] += bonus + 10;
                // Components 5 and 8 each gain 1 when flags bit 0x1000 is clear.
                if ((flags & 0x1000) == 0x0) {
                    ++score[5];
                    ++score[8];
                }
                if ((flags & 0x80) != 0x0) {
                    score[3] += 5;
                }
                if ((flags & 0x110) != 0x0) {
                    score[5] += 5;
                    score[6] += 5;
                }
                if ((flags & 0x10) != 0x0) {
                    score[8] += 5;
                    score[12] += 5;
                }
            }
        }
    }
}
