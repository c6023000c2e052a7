/*
 * Runs one round's tile wall and judges hands, all through static state. setupWall and resetRound
 * refill tileCounts and tilesLeft, drawTile and revealDora take tiles from them, and the live
 * count (tilesLeft minus reserved) both stops draws and feeds the b1, b2 and b3 checks in
 * evaluateHand. evaluateHand builds YakuData candidates from isThirteenOrphans, isSevenPairs and
 * collectWinPatterns, gives each its yaku, fu and payout through the predicates, yakuValue,
 * rateHand and calcPayout, and keeps the best in bestCandidate. calcShanten runs a separate
 * recursive search over the scratch array and leaves its results in pendingScore, bestDiscard and
 * solutionCache. Every field is static and scratch is shared by isThirteenOrphans, isSevenPairs
 * and calcShanten, so each call rewrites state that the others also read.
 */
package com.velsalor.game;

import java.util.Random;
import java.util.Vector;

/**
 * All members are static, so callers use the class directly and there is one set of round state at
 * a time.
 */
public final class MahjongRound {

    /**
     * Reset by resetRound at each round start and read nowhere else here; the parameter named hand
     * in collectWinPatterns shadows it.
     */
    private static HandState hand = new HandState();

    /**
     * Next free indicator slot for revealDora and the number of reveals since resetRound; it
     * indexes doraIndicators directly, so it must stay below 5.
     */
    static int doraCount;
    /** Wall tiles reserved out of play. */
    private static int reserved;
    /**
     * Zeroed by resetRound and the static block; evaluateHand's b1 and b3 need it at 0, and no
     * code here advances it.
     */
    static int turnCount;
    /** Per-tile remaining counts in the wall. */
    static int[] tileCounts;
    /** Tiles left in the wall, reserved ones included. */
    private static int tilesLeft;

    /** Indicator tiles drawn by revealDora; entry i + 5 is drawn together with entry i. */
    static int[] doraIndicators;

    /**
     * Shared generator for the random start index in drawTile.
     */
    private static Random random;

    /**
     * Offset from kind 27; isValuableTile and countTileFan compare kinds against 27 + roundWind.
     * resetRound leaves it alone.
     */
    static int roundWind;
    /**
     * Holds 40 entries, indexes 0 to 39, which spans every yaku number evaluateHand passes to
     * addYaku or addInt (1 to 39); no code here reads it.
     */
    static final String[] fanNames;
    /**
     * One mask per kind 0 to 33. The code tests bit 1 (winning-tile check in evaluateHand,
     * isNineGates), 0x10, 0x40 (sequence starts in searchMelds), 0x100, 0x200, 0x400 and the pair
     * of bits 0x110.
     */
    static final int[] tileFlags;
    /** Tile that is never taken as a triplet when searching winning patterns. */
    static int excludedTile;
    /** Best hand candidate from last evaluateHand call. */
    static YakuData bestCandidate;
    /** Value tile fan of the candidate being scored. */
    private static int valueTileFan;
    /** Best search score from the last calcShanten call. */
    private static int pendingScore;
    /**
     * resultList through sequences carry one collectWinPatterns call into its recursive
     * searchMelds: the output list or null, the called meld count, the working counts and the
     * current pair.
     */
    private static IntList resultList;
    private static int meldCount;
    private static int[] handCounts;
    private static int pairTile;
    /**
     * Slot 0 holds the depth and slots 1 to 4 the kinds pushed, so at most four groups fit,
     * matching the four-group goal in searchMelds; sequences uses the same shape.
     */
    private static int[] triplets;
    private static int[] sequences;
    /**
     * Working array in the layout given above calcShanten; isThirteenOrphans and isSevenPairs also
     * count tiles into its first 34 slots, so any of the three overwrites what the others left
     * there.
     */
    private static int[] scratch;
    /** Tile noted by the last recorded search path. */
    public static int bestDiscard;

    MahjongRound() {}

    /**
     * Fills indicator slots doraCount and doraCount + 5. tilesLeft is raised by 2 first so the
     * two draws leave it unchanged. At most five calls fit between resets, as doraIndicators
     * holds 10 entries.
     */
    static void revealDora() {
        tilesLeft += 2;
        // The two draws happen after the raise, so they succeed even when the live count was 0; if
        // no kind has copies left, drawTile gives -1 and the slot reads as empty.
        doraIndicators[doraCount] = drawTile(-1);
        doraIndicators[doraCount + 5] = drawTile(-1);
        doraCount++;
    }

    static void setupWall() {
        // With the refill to 136 tiles in resetRound, a reserve of 69 allows 136 - 69 = 67 draws
        // before the live count reaches 0.
        reserved = 69;
        resetRound();
    }

    /**
     * Refills every tile to 4 copies and marks all indicator slots empty with -1; reserved and
     * roundWind keep their values.
     */
    static void resetRound() {
        hand.reset();
        // 34 kinds times 4 copies; tilesLeft is kept equal to the sum of tileCounts, since
        // drawTile lowers both together and revealDora's raise of 2 is used up by its two draws.
        tilesLeft = 34 * 4;
        for (int i = 0; i < 34; ++i) {
            tileCounts[i] = 4;
        }
        turnCount = 0;
        doraCount = 0;
        for (int i = 0; i < 10; ++i) {
            doraIndicators[i] = -1;
        }
    }

    /** random draw from wall, t<0 if random; t specific otherwise. */
    static int drawTile(int t) {
        // Random mode returns the kind drawn, or -1 when the live count is 0 or no kind has copies
        // left; specific mode (t >= 0) returns 1 on success and 0 on failure, so callers read the
        // result according to the mode.
        if (t < 0) {
            if (tilesLeft - reserved == 0) {
                return -1;
            }
            // The scan starts at a random kind and wraps past 33 to 0, taking the first kind with
            // copies left, so a kind's chance is (1 + empty kinds just before it) / 34 whatever
            // its copy count; e.g. with only kinds 5 and 6 left, 6 comes out only when the start
            // is 6, and 5 in the other 33 cases.
            t = Math.abs(random.nextInt()) % 34;
            for (int i = 0; i < 34; ++i) {
                int tt = t + i;
                if (tt >= 34) {
                    tt -= 34;
                }
                if (tileCounts[tt] > 0) {
                    tileCounts[tt]--;
                    tilesLeft--;
                    return tt;
                }
            }
            return -1;
        }
        // Specific mode also respects the live count, so a named kind cannot be taken once only
        // reserved tiles remain.
        if (tilesLeft - reserved == 0) {
            return 0;
        }
        if (tileCounts[t] == 0) {
            return 0;
        }
        tileCounts[t]--;
        tilesLeft--;
        return 1;
    }

    /**
     * Non-zero for the round wind, the player's wind at 27 + n.playerWind, or a tile flagged 0x400;
     * the result may be 0x400 rather than 1, so callers test against 0.
     */
    static int isValuableTile(int tile, YakuData n) {
        if (tile == 27 + roundWind) {
            return 1;
        }
        if (tile == 27 + n.playerWind) {
            return 1;
        }
        return tileFlags[tile] & 0x400;
    }

    /**
     * Payout for han and fu; dealer at n.playerWind 0. Above 4 han: level (han - han / 10) / 2,
     * levels past 4 counted double, times 4000. Examples: 5 han 8000, 6 han 12000, 8 to 10 han
     * 16000, 11 han level 5 → 6 → 24000, 13 han 6 → 8 → 32000; dealer adds half, e.g. 48000.
     */
    private static int calcScore(int han, int fu, YakuData n) {
        int dealer = n.playerWind == 0 ? 1 : 0;
        // The cap keeps the level formula at 6 → 8 for any larger han sum, so 20 han pays like 13.
        if (han > 13) {
            han = 13;
        }
        int score;
        if (4 < han) {
            int level = (han - han / 10) / 2;
            if (level > 4) {
                level += level - 4;
            }
            score = level * 4000;
            if (dealer != 0) {
                score += score / 2;
            }
        } else {
            // 1 << han + 2 parses as 1 << (han + 2), so the base is fu times 2^(han + 2); e.g. 3
            // han 30 fu gives 32 * 30 = 960.
            int base = (1 << han + 2) * fu;
            int total;
            // Non-dealer takes 4 times the base and dealer 6 times: 960 becomes 3840 or 5760.
            if (dealer == 0) {
                total = base << 2;
            } else {
                total = base * 6;
            }
            // Rounds up to the next 100: 3840 → 3900 and 5760 → 5800.
            score = (total + 99) / 100 * 100;
            // Clamps to 1000..8000 for non-dealer and 1500..12000 for dealer; e.g. 1 han 30 fu
            // non-dealer gives 960 → 1000, and 4 han 40 fu gives 10240 → 10300, cut to 8000.
            if (dealer == 0) {
                if (score < 1000) {
                    score = 1000;
                } else if (score > 8000) {
                    score = 8000;
                }
            } else if (score < 1500) {
                score = 1500;
            } else if (score > 12000) {
                score = 12000;
            }
        }
        return score;
    }

    /**
     * Writes the fu: 20 base, 10 for menzen with fromDiscard set, points per group, 2 for a
     * valuable pair, 2 for waitType 2, 3 or 5, and 2 each for fromDiscard 0 with pinfu 0 and with
     * waitType 5 on a valuable pair; rounded up to tens. Example: 20 + a type 3 group on a
     * 0x110-flagged tile (8) + valuable pair (2) = 30.
     */
    private static void rateHand(YakuData n) {
        int score = 20;
        // A closed hand won with fromDiscard set and no other points ends at 30.
        if (n.menzen != 0 && n.fromDiscard != 0) {
            score += 10;
        }
        for (int i = 0; i < n.groupCount; ++i) {
            // tt maps group type to base points: types 3, 4, 5, 6 give 4, 2, 16, 8, and types 0 to
            // 2 give 0.
            int[] tt = new int[7];
            tt[3] = 4;
            tt[4] = 2;
            tt[5] = 16;
            tt[6] = 8;
            int fan = 0;
            fan += tt[n.groupTypes[i]];
            // Groups on 0x110-flagged kinds count double, e.g. a type 5 group there adds 32.
            if ((tileFlags[n.groupTiles[i]] & 0x110) != 0) {
                fan = fan << 1;
            }
            score += fan;
        }
        if (isValuableTile(n.pairTile, n) != 0) {
            score += 2;
        }
        switch (n.waitType) {
            case 2: case 3: case 5:
                score += 2;
                break;
            default:
                break;
        }

        if (n.fromDiscard == 0) {
            if (n.pinfu == 0) {
                score += 2;
            }
            // A self-drawn win on a valuable pair with waitType 5 gets 2 here on top of 2 from the
            // switch and 2 for the pair, 6 in all.
            if (n.waitType == 5 && isValuableTile(n.pairTile, n) != 0) {
                score += 2;
            }
        }
        n.fu = score;
        n.fu = (n.fu + 9) / 10 * 10;
    }

    /**
     * Seven-pair candidates (sevenPairs set) get fu fixed at 25 and pay 0 below 2 han. Limit
     * findings pay the 13 han amount once each, e.g. two for a non-dealer pay 64000.
     */
    private static int calcPayout(YakuData n) {
        if (n.sevenPairs != 0) {
            if (n.yakumanCount > 0) {
                return calcScore(13, 20, n) * n.yakumanCount;
            }
            // Replaces the fu rateHand computed for this candidate, and the 25 stays on it; e.g. 2
            // han non-dealer pays 16 * 25 * 4 = 1600.
            n.fu = 25;
            if (n.han > 1) {
                return calcScore(n.han, n.fu, n);
            }
            return 0;
        }
        if (n.yakumanCount > 0) {
            return calcScore(13, 20, n) * n.yakumanCount;
        }
        return calcScore(n.han, n.fu, n);
    }

    /**
     * Overwrites all 34 counts; slot 13 of the hand is counted only when non-negative.
     */
    static void countTiles(int[] tileCounts, HandState h) {
        int i;
        for (i = 0; i < 34; ++i) {
            tileCounts[i] = 0;
        }
        for (i = 0; i < h.tileCount; ++i) {
            tileCounts[h.tiles[i]]++;
        }
        if (h.tiles[13] >= 0) {
            tileCounts[h.tiles[13]]++;
        }
    }

    /**
     * Answers yes or no through the same three searches evaluateHand uses; the pattern search with
     * a null list stops at its first decomposition. It overwrites scratch and the pattern-search
     * fields.
     */
    static int isWin(HandState h) {
        if (isThirteenOrphans(h) != 0) {
            return 1;
        }
        if (isSevenPairs(h) != 0) {
            return 1;
        }
        if (collectWinPatterns(null, h) != 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Collects every way the hand wins with its tile 13, scores each, stores the best in
     * bestCandidate and returns 1; returns 0 and leaves bestCandidate unchanged when there is
     * none. type (1 on a discard, 0 self-drawn) goes into h.fromDiscard and into fromDiscard of
     * the special candidates; b1 and b3 below need it to be 0.
     */
    static int evaluateHand(HandState h, int type) {
        // l ends non-zero only when a candidate from the isThirteenOrphans branch was built; then
        // the seven-pair and pattern candidates are not tried.
        int l = 0;
        IntList r = new IntList();
        // Stored on h before loadHand at 398 runs, which receives h.
        h.fromDiscard = type;

        if (h.menzen != 0) {
            l = isThirteenOrphans(h);
            if (l != 0) {
                // ff lists 13 kinds: slot 0 keeps its default 0, then 8, 9, 17, 18, 26 and 27 to
                // 33. One copy is taken from the first listed kind held twice, then every listed
                // kind must still be held.
                int[] ff = new int[13];
                ff[1] = 8;
                ff[2] = 9;
                ff[3] = 17;
                ff[4] = 18;
                ff[5] = 26;
                ff[6] = 27;
                ff[7] = 28;
                ff[8] = 29;
                ff[9] = 30;
                ff[10] = 31;
                ff[11] = 32;
                ff[12] = 33;
                int[] cc = new int[34];
                countTiles(cc, h);
                int jj = 0;
                int i;
                for (i = 0; i < 13; ++i) {
                    if (cc[ff[i]] >= 2) {
                        // jj is the position in ff, not the kind; e.g. a second copy of kind 9
                        // gives jj = 2, and that value becomes yk.pairTile.
                        jj = i;
                        cc[ff[i]]--;
                        break;
                    }
                }
                // Recomputed here from a local count, so a candidate is built only when this check
                // and isThirteenOrphans agree.
                l = 0;
                if (i != 13) {
                    l = 1;
                    for (int j = 0; j < 13; ++j) {
                        if (cc[ff[j]] <= 0) {
                            l = 0;
                            break;
                        }
                    }
                    if (l != 0) {
                        YakuData yk = new YakuData();
                        yk.pairTile = jj;
                        yk.waitType = 5;
                        yk.menzen = 1;
                        yk.fromDiscard = type;
                        yk.thirteenOrphans = 1;
                        yk.playerWind = h.playerWind;
                        yk.yakuList.addInt(28);
                        r.addElement(yk);
                    }
                }
            }
        }

        if (l == 0) {
            if (h.menzen != 0) {
                if (isSevenPairs(h) != 0) {
                    YakuData yk = new YakuData();
                    // Every count is 2 when isSevenPairs passes, so tiles[13] is one of the pairs.
                    yk.pairTile = h.tiles[13];
                    yk.waitType = 5;
                    yk.menzen = 1;
                    yk.fromDiscard = type;
                    yk.sevenPairs = 1;
                    yk.playerWind = h.playerWind;
                    yk.yakuList.addInt(16);
                    r.addElement(yk);
                }
            }

            IntList l6 = new IntList();
            // Each element of l6 is int[3][5]: row 0 holds the pair kind in slot 0, row 1 the
            // triplet count then the triplet kinds, row 2 the sequence count then the start kinds.
            collectWinPatterns(l6, h);
            if (l6.size() != 0) {
                for (int i = 0; i < l6.size(); ++i) {
                    IntList pp = new IntList();
                    int[][] x = (int[][]) l6.elementAt(i);
                    // Wait types come from where tiles[13] sits: sequence end (start w - 2; 3 when
                    // the start is at position 0, else 1), sequence start (3 when at position 6,
                    // else 1), middle (2), triplet (4) or pair (5). E.g. winning on 2 with a run
                    // from 0 gives 3, on 3 with one from 1 gives 1.
                    if ((tileFlags[h.tiles[13]] & 1) != 0) {
                        for (int j = 0; j < x[2][0]; ++j) {
                            if (x[2][j + 1] == h.tiles[13] - 2) {
                                if (x[2][j + 1] % 9 == 0) {
                                    pp.addInt(3);
                                } else {
                                    pp.addInt(1);
                                }
                            }
                            if (x[2][j + 1] == h.tiles[13]) {
                                if (6 == x[2][j + 1] % 9) {
                                    pp.addInt(3);
                                } else {
                                    pp.addInt(1);
                                }
                            }
                            if (x[2][j + 1] == h.tiles[13] - 1) {
                                pp.addInt(2);
                            }
                        }
                    }
                    for (int j = 0; j < x[1][0]; ++j) {
                        if (x[1][j + 1] == h.tiles[13]) {
                            pp.addInt(4);
                        }
                    }
                    if (x[0][0] == h.tiles[13]) {
                        pp.addInt(5);
                    }
                    // ee counts each type so pp is rebuilt as the distinct types in ascending
                    // order, e.g. 1, 1, 4 becomes 1, 4; values of 6 or more would be folded into
                    // slot 0, which the rebuild skips.
                    int[] ee = new int[6];
                    for (int j = 0; j < pp.size(); ++j) {
                        if (pp.getInt(j) >= 6) {
                            pp.setElementAt(new Integer(0), j);
                        }
                        ee[pp.getInt(j)]++;
                    }
                    pp.removeAllElements();
                    for (int j = 1; j < 6; ++j) {
                        if (ee[j] != 0) {
                            pp.addInt(j);
                        }
                    }
                    // break, not continue: a pattern with no wait type ends the loop, so later
                    // patterns in l6 produce no candidates.
                    if (pp.size() == 0) {
                        break;
                    }
                    // One candidate per distinct wait type, all loaded from the same pattern.
                    for (int j = 0; j < pp.size(); ++j) {
                        YakuData yk = new YakuData();
                        yk.loadHand(h, (int[][]) l6.elementAt(i));
                        yk.waitType = pp.getInt(j);
                        r.addElement(yk);
                    }
                }
            }
        }

        if (r.size() == 0) {
            return 0;
        }

        for (int i = 0; i < r.size(); ++i) {
            YakuData n = (YakuData) r.elementAt(i);
            // Taken before the type 3 to type 4 change below, so a group changed there is still
            // counted; countTileFan counts candidate groups only at types 3 and 5.
            valueTileFan = countTileFan(h, n);
            // fromDiscard set and waitType 4: the type 3 group holding the winning tile becomes
            // type 4, keeping typeCounts in step.
            if (n.fromDiscard != 0 && n.waitType == 4) {
                for (int j = 0; j < n.groupCount; ++j) {
                    if (n.groupTypes[j] == 3 && n.groupTiles[j] == h.tiles[13]) {
                        n.groupTypes[j] = 4;
                        n.typeCounts[4]++;
                        n.typeCounts[3]--;
                    }
                }
            }

            // b1 and b3 test exact live counts with turnCount 0 and a self-drawn win; b2 holds
            // once no live tiles remain. With setupWall's reserve of 69, b1 means 40 of 67 live
            // tiles left, 27 taken.
            boolean b1 = tilesLeft - reserved == 40 && turnCount == 0 && type == 0;
            boolean b3 = tilesLeft - reserved == 39 && turnCount == 0 && type == 0;
            boolean b2 = tilesLeft - reserved == 0;

            // yakumanCount counts limit-level findings; once any is set the ordinary list below is
            // skipped and calcPayout pays the 13 han amount per finding.
            if (n.thirteenOrphans != 0) {
                ++n.yakumanCount;
            } else {
                if (b1) {
                    n.addYaku(33);
                    ++n.yakumanCount;
                }
                if (b3) {
                    n.addYaku(34);
                    ++n.yakumanCount;
                }

                // Seven-pair candidates have no groups, so isAllHonors reads the hand tiles
                // (winFlag 1); yaku 16 is dropped when 35 is added or when b1 or b3 already gave a
                // limit finding.
                if (n.sevenPairs != 0) {
                    if (isAllHonors(h, n, 1) != 0) {
                        n.addYaku(35);
                        ++n.yakumanCount;
                        n.removeYaku(16);
                    } else if (b1 || b3) {
                        n.removeYaku(16);
                    }
                } else {
                    // n.sevenPairs is 0 in this branch, so isAllHonors checks the candidate's pair
                    // and groups.
                    if (isAllHonors(h, n, n.sevenPairs) != 0) {
                        n.addYaku(35);
                        ++n.yakumanCount;
                    }
                    // After the waitType 4 change above, a triplet finished by a discard is type 4
                    // and no longer counts toward these four.
                    if (n.typeCounts[3] + n.typeCounts[5] == 4) {
                        n.addYaku(29);
                        ++n.yakumanCount;
                    }
                    if (isAllGreen(n) != 0) {
                        n.addYaku(36);
                        ++n.yakumanCount;
                    }
                    // isBigWinds is tried first, so a hand meeting it does not also take 31.
                    if (isBigWinds(n) != 0) {
                        n.addYaku(32);
                        ++n.yakumanCount;
                    } else if (isSmallWinds(n) != 0) {
                        n.addYaku(31);
                        ++n.yakumanCount;
                    }
                    if (isBigDragons(n) != 0) {
                        n.addYaku(30);
                        ++n.yakumanCount;
                    }
                    if (isNineGates(n) != 0) {
                        n.addYaku(38);
                        ++n.yakumanCount;
                    }
                    if (isAllTerminalTriplets(n) != 0) {
                        n.addYaku(37);
                        ++n.yakumanCount;
                    }
                    if (n.typeCounts[5] + n.typeCounts[6] == 4) {
                        n.addYaku(39);
                        ++n.yakumanCount;
                    }
                }

                if (n.yakumanCount <= 0) {
                    // Any non-zero riichiState gives 1, or 17 when bit 2 is set; bit 4 adds 2 on
                    // top.
                    if (h.riichiState != 0) {
                        if ((h.riichiState & 2) == 0) {
                            n.addYaku(1);
                        } else {
                            n.addYaku(17);
                        }
                        if ((h.riichiState & 4) != 0) {
                            n.addYaku(2);
                        }
                    }
                    if (n.menzen != 0 && n.fromDiscard == 0) {
                        n.addYaku(3);
                    }
                    // MahjongAi.afterKan is checked first, so a self-drawn win with it set takes
                    // 11 and not 9 even when b2 holds.
                    if (MahjongAi.afterKan != 0 && n.fromDiscard == 0) {
                        n.addYaku(11);
                    } else if (b2) {
                        if (n.fromDiscard != 0) {
                            n.addYaku(10);
                        } else {
                            n.addYaku(9);
                        }
                    }

                    // isAllSimples reads h, so called melds count along with the hand tiles.
                    if (isAllSimples(h) != 0) {
                        n.addYaku(7);
                    }
                    // Seven-pair candidates pass h, since they have no groups to read; the other
                    // branch passes null so the predicates use the groups.
                    if (n.sevenPairs != 0) {
                        if (isFullFlush(h, n) != 0) {
                            n.addYaku(27);
                        } else if (isHalfFlush(h, n) != 0) {
                            n.addYaku(22);
                        }
                        if (isAllHonorOrTerminal(h, n) != 0) {
                            n.addYaku(26);
                        }
                    } else {
                        // n.valueTileFan copies valueTileFan; a hit in isSmallDragons takes 2 off,
                        // and any rest adds a 4 entry that is later swapped for a direct addition
                        // to han.
                        n.valueTileFan = valueTileFan;
                        if (isSmallDragons(n) != 0) {
                            n.valueTileFan -= 2;
                        }
                        if (n.valueTileFan > 0) {
                            n.addYaku(4);
                        }

                        // Closed, waitType 1, four type-1 groups and a pair isValuableTile rejects;
                        // pinfu 1 also makes rateHand skip its +2.
                        if (n.menzen != 0 && 1 == n.waitType && n.typeCounts[1] == 4 && isValuableTile(n.pairTile, n) == 0) {
                            n.pinfu = 1;
                            n.addYaku(6);
                        }
                        // When isTwinPairs holds, 8 is not added as well.
                        if (isTwinPairs(n) != 0) {
                            n.addYaku(24);
                        } else if (hasDoubleChow(n) != 0) {
                            n.addYaku(8);
                        }
                        if (isMixedTripleChow(n) != 0) {
                            n.addYaku(13);
                        }
                        if (isMixedTripleTriplet(n) != 0) {
                            n.addYaku(20);
                        }
                        if (hasSuitStraight(n) != 0) {
                            n.addYaku(14);
                        }
                        // isAllHonorOrTerminal with null checks groupTiles, which for sequences
                        // hold only the start; no sequences remain here, so each stored kind is
                        // the whole group.
                        if (hasNoSequences(n) != 0) {
                            n.addYaku(15);
                            if (isAllHonorOrTerminal(null, n) != 0) {
                                n.addYaku(26);
                            }
                        }
                        // isHalfFlush also passes single-suit hands, so isFullFlush goes first and
                        // a hand gets at most one of 27 and 22.
                        if (isFullFlush(null, n) != 0) {
                            n.addYaku(27);
                        } else if (isHalfFlush(null, n) != 0) {
                            n.addYaku(22);
                        }
                        // hasTerminalInEveryMeld uses the narrower 0x10 bit and passes with no
                        // sequences, while hasTerminalOrHonorMeld needs at least one, so the first
                        // takes precedence.
                        if (hasTerminalInEveryMeld(n) != 0) {
                            n.addYaku(23);
                        } else if (hasTerminalOrHonorMeld(n) != 0) {
                            n.addYaku(18);
                        }
                        // Tested again to add 25; the earlier call only lowered valueTileFan.
                        if (isSmallDragons(n) != 0) {
                            n.addYaku(25);
                        }
                        // Three of types 3 and 5 give 19 and three of types 5 and 6 give 21; both
                        // can apply to one candidate.
                        if (n.typeCounts[3] + n.typeCounts[5] == 3) {
                            n.addYaku(19);
                        }
                        if (n.typeCounts[5] + n.typeCounts[6] == 3) {
                            n.addYaku(21);
                        }
                    }
                }
            }

            // Value-tile fan is added as valueTileFan rather than through yakuValue, so the 4 entry
            // is removed before the sum below.
            if (n.valueTileFan > 0) {
                n.removeYaku(4);
                n.han += n.valueTileFan;
            }

            // Han is summed only once every yaku is in place; rateHand then runs after pinfu was
            // set, and calcPayout needs both han and fu.
            for (int j = 0; j < n.yakuList.size(); ++j) {
                n.han += yakuValue(n.yakuList.getInt(j), n.menzen);
            }
            rateHand(n);
            n.points = calcPayout(n);
        }

        // Highest points wins; ties go to the higher han, further ties to the earliest
        // candidate.
        int best = 0;
        int k = 0;
        int bestIndex = 0;
        for (int i = 0; i < r.size(); ++i) {
            if (best < ((YakuData) r.elementAt(i)).points) {
                k = ((YakuData) r.elementAt(i)).han;
                best = ((YakuData) r.elementAt(i)).points;
                bestIndex = i;
            } else if (best == ((YakuData) r.elementAt(i)).points) {
                if (k < ((YakuData) r.elementAt(i)).han) {
                    k = ((YakuData) r.elementAt(i)).han;
                    best = ((YakuData) r.elementAt(i)).points;
                    bestIndex = i;
                }
            }
        }

        // Dora go only to a winner without limit findings, and its payout is
        // recomputed with them.
        if (((YakuData) r.elementAt(bestIndex)).yakumanCount == 0) {
            ((YakuData) r.elementAt(bestIndex)).dora = countDora(h, doraIndicators);
            ((YakuData) r.elementAt(bestIndex)).han += ((YakuData) r.elementAt(bestIndex)).dora;
            ((YakuData) r.elementAt(bestIndex)).points = calcPayout((YakuData) r.elementAt(bestIndex));
        }

        if (r.size() > 0) {
            bestCandidate = ((YakuData) r.elementAt(bestIndex));
            return 1;
        }
        return 0;
    }

    /**
     * The same live count drawTile tests; it reaches 0 while tilesLeft still holds the reserved
     * tiles.
     */
    static int liveCount() {
        return tilesLeft - reserved;
    }

    /**
     * menzen is the candidate's; 0 selects the first table. Example: 27 is worth 5 with
     * menzen 0 and 6 otherwise; unlisted entries give 1 and 13.
     */
    static int yakuValue(int yaku, int menzen) {
        // For candidates with yakumanCount above 0, calcPayout ignores han, so the 13s here only
        // change the han kept on the candidate and the han tie-break. In the menzen 0 table, 28,
        // 29, 33, 34 and 38 fall to the default 1.
        switch (menzen) {
            case 0:
                switch (yaku) {
                    case 25:
                        return 4;
                    case 27:
                        return 5;
                    case 35:
                    case 36:
                    case 37:
                    case 39:
                    case 30:
                    case 31:
                    case 32:
                        return 13;
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 26:
                    case 15:
                        return 2;
                    default:
                        return 1;
                }
            default:
                switch (yaku) {
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        return 1;
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 26:
                        return 2;
                    case 22:
                    case 23:
                    case 24:
                        return 3;
                    case 25:
                        return 4;
                    case 27:
                        return 6;
                    default:
                        return 13;
                }
        }
    }

    /**
     * Each indicator adds one to the tile tileOrder maps it to; the score sums indicator count
     * times held count, called melds included. Example: two indicators mapping to a tile held
     * three times give 6. With riichiState 0 only the first five slots count; empty slots (-1)
     * are skipped.
     */
    private static int countDora(HandState h, int[] indicators) {
        int score = 0;
        int[] f1 = new int[34];
        int[] f2 = new int[34];

        int len;
        // With riichiState non-zero all ten slots count, including the partner draws revealDora
        // puts at doraCount + 5.
        if (h.riichiState != 0) {
            len = 10;
        } else {
            len = 5;
        }
        for (int i = 0; i < len; ++i) {
            // The bounds test skips empty slots (-1).
            if (indicators[i] >= 0 && indicators[i] < tileOrder.length) {
                f1[tileOrder[indicators[i]]]++;
            }
        }

        if (h.tiles[13] >= 0) {
            f2[h.tiles[13]]++;
        }
        for (int i = 0; i < h.tileCount; ++i) {
            f2[h.tiles[i]]++;
        }
        for (int i = 0; i < h.meldCount; ++i) {
            // Type 2 adds one of each of three consecutive kinds from meldTiles; types 5 and 6
            // fall through to 4, so they count four copies and type 4 three. Other types add
            // nothing.
            switch (h.meldTypes[i]) {
                case 2: {
                    int t = h.meldTiles[i];
                    f2[t]++;
                    f2[t + 1]++;
                    f2[t + 2]++;
                    break;
                }
                case 5:
                case 6:
                    f2[h.meldTiles[i]]++;
                case 4:
                    f2[h.meldTiles[i]] += 3;
                    break;
                default:
                    break;
            }
        }

        for (int i = 0; i < 34; ++i) {
            if (f1[i] > 0 && f2[i] > 0) {
                score += f1[i] * f2[i];
            }
        }

        return score;
    }

    private static int isThirteenOrphans(HandState h) {
        if (h.menzen == 0) {
            return 0;
        }

        int[] ff = new int[13];
        ff[1] = 8;
        ff[2] = 9;
        ff[3] = 17;
        ff[4] = 18;
        ff[5] = 26;
        ff[6] = 27;
        ff[7] = 28;
        ff[8] = 29;
        ff[9] = 30;
        ff[10] = 31;
        ff[11] = 32;
        ff[12] = 33;
        // Counts go into scratch, overwriting slots 0 to 33 that calcShanten also uses.
        int[] cc = scratch;
        countTiles(cc, h);
        int i;
        // i reaches 13 when no listed kind is held twice; otherwise one copy is removed, and the
        // next loop needs each of the 13 kinds at least once more, e.g. a second 9 passes only if
        // 33 is also held.
        for (i = 0; i < 13; ++i) {
            if (cc[ff[i]] >= 2) {
                cc[ff[i]]--;
                break;
            }
        }
        if (i == 13) {
            return 0;
        }
        for (i = 0; i < 13; ++i) {
            if (cc[ff[i]] <= 0) {
                return 0;
            }
        }
        return 1;
    }

    private static int isSevenPairs(HandState h) {
        if (h.menzen == 0) {
            return 0;
        }
        // Needs 13 tiles in hand plus slot 13; a count of 4 fails the loop below, so four of a
        // kind never counts as two pairs.
        if (h.tileCount != 13) {
            return 0;
        }
        if (h.tiles[13] < 0) {
            return 0;
        }
        int[] cc = scratch;
        countTiles(cc, h);
        for (int i = 0; i < 34; ++i) {
            if (cc[i] != 0 && cc[i] != 2) {
                return 0;
            }
        }
        return 1;
    }

    private static int isAllSimples(HandState h) {
        for (int i = 0; i < h.tileCount; ++i) {
            if ((tileFlags[h.tiles[i]] & 0x110) != 0) {
                return 0;
            }
        }
        if (h.tiles[13] >= 0 && (tileFlags[h.tiles[13]] & 0x110) != 0) {
            return 0;
        }

        // Type 2 melds are judged by start position: 0 or 6 means the run holds position 0 or 8 of
        // its block and fails. Other melds are judged by their single kind's flags.
        for (int i = 0; i < h.meldCount; ++i) {
            if (h.meldTypes[i] == 2) {
                int y = h.meldTiles[i] % 9;
                if (y == 0 || y == 6) {
                    return 0;
                }
            } else if ((tileFlags[h.meldTiles[i]] & 0x110) != 0) {
                return 0;
            }
        }
        return 1;
    }

    private static int isAllHonorOrTerminal(HandState h, YakuData n) {
        // With h, the hand tiles are checked but not its called melds; without h, the candidate's
        // pair and group kinds are, which fits only groups of one kind.
        if (h != null) {
            for (int i = 0; i < h.tileCount; ++i) {
                if ((tileFlags[h.tiles[i]] & 0x110) == 0) {
                    return 0;
                }
            }
            if (h.tiles[13] >= 0 && (tileFlags[h.tiles[13]] & 0x110) == 0) {
                return 0;
            }
        } else {
            if ((tileFlags[n.pairTile] & 0x110) == 0) {
                return 0;
            }
            for (int i = 0; i < n.groupCount; ++i) {
                if ((tileFlags[n.groupTiles[i]] & 0x110) == 0) {
                    return 0;
                }
            }
        }
        return 1;
    }

    private static int isHalfFlush(HandState h, YakuData n) {
        int[] cc = new int[34];
        if (h == null) {
            // One count per group at its stored kind; a sequence start stays in its block, so
            // block membership is still right.
            for (int i = 0; i < n.groupCount; ++i) {
                cc[n.groupTiles[i]]++;
            }
            cc[n.pairTile]++;
        } else {
            countTiles(cc, h);
        }

        int[] s = new int[4];
        // i / 9 puts 27 to 33 in s[3], which is not tested, so honors never fail this; a hand with
        // tiles in at most one of the three suit blocks passes, an all-honor hand included.
        for (int i = 0; i < 34; ++i) {
            s[i / 9] += cc[i];
        }
        int x = 0;
        if (s[0] > 0) {
            x++;
        }
        if (s[1] > 0) {
            x++;
        }
        if (s[2] > 0) {
            x++;
        }
        if (x > 1) {
            return 0;
        }
        return 1;
    }

    private static int isAllHonors(HandState h, YakuData n, int winFlag) {
        // winFlag non-zero checks the hand tiles, slot 13 first; otherwise the candidate needs
        // four triplet-type groups (3 to 6) with every group and the pair flagged 0x100.
        if (winFlag != 0) {
            if ((tileFlags[h.tiles[13]] & 0x100) == 0) {
                return 0;
            }
            for (int i = 0; i < h.tileCount; ++i) {
                if ((tileFlags[h.tiles[i]] & 0x100) == 0) {
                    return 0;
                }
            }
            if (h.tiles[13] >= 0 && (tileFlags[h.tiles[13]] & 0x100) == 0) {
                return 0;
            }
            return 1;
        }
        if (n.typeCounts[3] + n.typeCounts[4] + n.typeCounts[5] + n.typeCounts[6] != 4) {
            return 0;
        }
        if ((tileFlags[n.pairTile] & 0x100) == 0) {
            return 0;
        }
        for (int i = 0; i < n.groupCount; ++i) {
            if ((tileFlags[n.groupTiles[i]] & 0x100) == 0) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * One per triplet-type group (candidate types 3, 5; called types 4, 6) on a valuable tile,
     * plus one when roundWind equals playerWind and the group is that wind, e.g. such a triplet
     * gives 2.
     */
    private static int countTileFan(HandState h, YakuData n) {
        int y = 0;
        for (int i = 0; i < n.groupCount; ++i) {
            if (n.groupTypes[i] == 3 || n.groupTypes[i] == 5) {
                if (isValuableTile(n.groupTiles[i], n) != 0) {
                    y++;
                    if (roundWind == n.playerWind && n.groupTiles[i] == 27 + roundWind) {
                        y++;
                    }
                }
            }
        }
        // Called melds come from h and candidate groups from n, each with its own type codes.
        for (int i = 0; i < h.meldCount; ++i) {
            if (h.meldTypes[i] == 4 || h.meldTypes[i] == 6) {
                if (isValuableTile(h.meldTiles[i], n) != 0) {
                    y++;
                    if (roundWind == n.playerWind && h.meldTiles[i] == 27 + roundWind) {
                        y++;
                    }
                }
            }
        }
        return y;
    }

    private static int isSmallDragons(YakuData nn) {
        // Needs a 0x400-flagged pair and at least two triplet-type groups on kinds 31 to 33.
        if ((tileFlags[nn.pairTile] & 0x400) == 0) {
            return 0;
        }
        // The type-count sum is a quick reject before the per-kind count.
        if (nn.typeCounts[5] + nn.typeCounts[6] + nn.typeCounts[4] + nn.typeCounts[3] < 2) {
            return 0;
        }
        int[] cc = new int[34];
        for (int i = 0; i < nn.groupCount; ++i) {
            if (nn.groupTypes[i] >= 3) {
                cc[nn.groupTiles[i]]++;
            }
        }
        if (cc[31] + cc[32] + cc[33] >= 2) {
            return 1;
        }
        return 0;
    }

    private static int isBigDragons(YakuData nn) {
        // The pair test is the reverse of isSmallDragons: the pair must lack 0x400, and groups of
        // types 3 and up must cover three of kinds 31 to 33.
        if ((tileFlags[nn.pairTile] & 0x400) != 0) {
            return 0;
        }
        if (nn.typeCounts[5] + nn.typeCounts[6] + nn.typeCounts[4] + nn.typeCounts[3] < 3) {
            return 0;
        }
        int[] cc = new int[34];
        for (int i = 0; i < nn.groupCount; ++i) {
            if (nn.groupTypes[i] >= 3) {
                cc[nn.groupTiles[i]]++;
            }
        }
        if (cc[31] + cc[32] + cc[33] >= 3) {
            return 1;
        }
        return 0;
    }

    private static int isSmallWinds(YakuData nn) {
        if ((tileFlags[nn.pairTile] & 0x200) == 0) {
            return 0;
        }
        if (nn.typeCounts[5] + nn.typeCounts[6] + nn.typeCounts[4] + nn.typeCounts[3] < 3) {
            return 0;
        }
        int[] cc = new int[34];
        for (int i = 0; i < nn.groupCount; ++i) {
            if (nn.groupTypes[i] >= 3) {
                cc[nn.groupTiles[i]]++;
            }
        }
        // Exactly three triplet-type groups on 27 to 30 with a 0x200 pair; four such groups are
        // isBigWinds, which evaluateHand tries first.
        if (cc[27] + cc[28] + cc[29] + cc[30] == 3) {
            return 1;
        }
        return 0;
    }

    private static int isBigWinds(YakuData nn) {
        // All four groups must be triplet types on 27 to 30; the pair is not checked.
        if (nn.typeCounts[5] + nn.typeCounts[6] + nn.typeCounts[4] + nn.typeCounts[3] != 4) {
            return 0;
        }
        int[] cc = new int[34];
        for (int i = 0; i < nn.groupCount; ++i) {
            if (nn.groupTypes[i] >= 3) {
                cc[nn.groupTiles[i]]++;
            }
        }
        if (cc[27] + cc[28] + cc[29] + cc[30] == 4) {
            return 1;
        }
        return 0;
    }

    private static int hasDoubleChow(YakuData nn) {
        if (nn.menzen == 0) {
            return 0;
        }
        int i;
        int j = 0;
        // Only type 1 groups are gathered, so type 2 runs never match; any two equal starts pass,
        // e.g. starts 3, 12, 3.
        int[] ff = new int[4];
        for (i = 0; i < nn.groupCount; ++i) {
            if (nn.groupTypes[i] == 1) {
                ff[j++] = nn.groupTiles[i];
            }
        }
        if (j < 2) {
            return 0;
        }
        for (i = 0; i < j - 1; ++i) {
            for (int k = i + 1; k < j; ++k) {
                if (ff[i] == ff[k]) {
                    return 1;
                }
            }
        }
        return 0;
    }

    private static int isTwinPairs(YakuData nn) {
        if (nn.menzen == 0) {
            return 0;
        }
        if (nn.typeCounts[1] != 4) {
            return 0;
        }
        int[] ff = new int[4];
        int i;
        // Relies on the four type-1 groups being the first four entries of groupTiles. After
        // sorting, two equal pairs of starts pass, e.g. 5,5,12,12; four equal starts also pass.
        for (i = 0; i < 4; ++i) {
            ff[i] = nn.groupTiles[i];
        }
        int j;
        int k;
        // Exchange sort into ascending order so equal starts sit next to each other.
        for (i = 0; i < 3; ++i) {
            for (j = i + 1; j < 4; ++j) {
                if (ff[i] > ff[j]) {
                    k = ff[j];
                    ff[j] = ff[i];
                    ff[i] = k;
                }
            }
        }
        if (ff[0] == ff[1] && ff[2] == ff[3]) {
            return 1;
        }
        return 0;
    }

    private static int isAllGreen(YakuData nn) {
        if (nn.pairTile < 18) {
            return 0;
        }
        // A kind passes when it is 18 or more and bit (kind - 18) of 0xbf51 is clear, e.g. 19
        // gives bit 1, which is clear.
        int i = 1 << nn.pairTile - 18;

        if ((i & 0xbf51) != 0) {
            return 0;
        }
        for (i = 0; i < nn.groupCount; ++i) {
            // Sequences (types 1 and 2) must start at 19; other groups take the same bit test as
            // the pair.
            if (nn.groupTypes[i] == 2 || nn.groupTypes[i] == 1) {
                if (nn.groupTiles[i] != 19) {
                    return 0;
                }
                continue;
            }
            if (nn.groupTiles[i] < 18) {
                return 0;
            }
            int j = 1 << nn.groupTiles[i] - 18;
            if ((j & 0xbf51) != 0) {
                return 0;
            }
        }
        return 1;
    }

    private static int isAllTerminalTriplets(YakuData nn) {
        // Four triplet-type groups, with the pair and every group flagged 0x10.
        if (nn.typeCounts[3] + nn.typeCounts[4] + nn.typeCounts[5] + nn.typeCounts[6] != 4) {
            return 0;
        }
        for (int i = 0; i < nn.groupCount; ++i) {
            if ((tileFlags[nn.groupTiles[i]] & 0x10) == 0) {
                return 0;
            }
        }
        if ((tileFlags[nn.pairTile] & 0x10) == 0) {
            return 0;
        }
        return 1;
    }

    private static int isFullFlush(HandState h, YakuData nn) {
        int[] cc = new int[34];
        if (h == null) {
            for (int i = 0; i < nn.groupCount; ++i) {
                cc[nn.groupTiles[i]]++;
            }
            cc[nn.pairTile]++;
        } else {
            countTiles(cc, h);
        }

        int s[] = new int[4];
        for (int i = 0; i < 34; ++i) {
            // Unlike isHalfFlush, kinds 27 to 33 are summed in s[3] and any of them fails the
            // test.
            if (i < 27) {
                s[i / 9] += cc[i];
            } else {
                s[3] += cc[i];
            }
        }
        if (s[3] != 0) {
            return 0;
        }
        int x = 0;
        if (s[0] > 0) {
            x++;
        }
        if (s[1] > 0) {
            x++;
        }
        if (s[2] > 0) {
            x++;
        }
        if (x > 1) {
            return 0;
        }

        return 1;
    }

    private static int isNineGates(YakuData nn) {
        if (nn.menzen == 0) {
            return 0;
        }
        if (nn.typeCounts[5] != 0) {
            return 0;
        }
        if ((tileFlags[nn.pairTile] & 1) == 0) {
            return 0;
        }

        // All groups must share the pair's block of 9; the pair must also carry flag bit 1.
        int s = nn.pairTile / 9;
        for (int i = 0; i < nn.groupCount; ++i) {
            if (s != nn.groupTiles[i] / 9) {
                return 0;
            }
        }

        // t2 rebuilds per-position counts in that block: runs add one to each of three positions,
        // types 3 and 4 add three, 5 and 6 add four.
        int t = s * 9;
        int[] t2 = new int[9];
        t2[nn.pairTile - t] += 2;
        for (int i = 0; i < nn.groupCount; ++i) {
            int x = nn.groupTiles[i] - t;
            switch (nn.groupTypes[i]) {
                case 1:
                case 2:
                    t2[x]++;
                    t2[x + 1]++;
                    t2[x + 2]++;
                    break;
                case 3:
                case 4:
                    t2[x] += 3;
                    break;
                case 5:
                case 6:
                    t2[x] += 4;
                    break;
                default:
                    break;
            }
        }
        // Passing shape: three or more at positions 0 and 8 and at least one at each of 1 to 7,
        // e.g. 3,1,1,1,2,1,1,1,3, fourteen tiles.
        if (t2[0] < 3 || t2[8] < 3) {
            return 0;
        }
        for (int i = 1; i <= 7; ++i) {
            if (t2[i] == 0) {
                return 0;
            }
        }

        return 1;
    }

    private static int isMixedTripleChow(YakuData n) {
        int[] cc = new int[27];
        int j = 0;
        for (int i = 0; i < n.groupCount; ++i) {
            if (n.groupTypes[i] == 2 || n.groupTypes[i] == 1) {
                cc[n.groupTiles[i]]++;
                j++;
            }
        }
        if (j < 3) {
            return 0;
        }
        // Looks for the same start position 0 to 6 in all three blocks, e.g. starts 2, 11 and 20.
        for (int i = 0; i <= 6; ++i) {
            if (cc[i] != 0 && cc[i + 9] != 0 && cc[i + 18] != 0) {
                return 1;
            }
        }
        return 0;
    }

    private static int isMixedTripleTriplet(YakuData n) {
        int[] cc = new int[34];
        int j = 0;
        for (int i = 0; i < n.groupCount; ++i) {
            if (n.groupTypes[i] >= 3) {
                cc[n.groupTiles[i]]++;
                j++;
            }
        }
        if (j < 3) {
            return 0;
        }

        // The same position 0 to 8 in each block among triplet-type groups, e.g. 4, 13, 22; honor
        // kinds are counted in cc but never matched.
        for (int i = 0; i <= 8; ++i) {
            if (cc[i] != 0 && cc[i + 9] != 0 && cc[i + 18] > 0) {
                return 1;
            }
        }
        return 0;
    }

    private static int hasTerminalOrHonorMeld(YakuData n) {
        if ((tileFlags[n.pairTile] & 0x110) == 0) {
            return 0;
        }
        int j = 0;
        // j turns 1 at the first sequence, so a candidate of only triplet-type groups returns 0
        // even when every other check passes.
        for (int i = 0; i < n.groupCount; ++i) {
            if (n.groupTypes[i] == 2 || n.groupTypes[i] == 1) {
                j = 1;
                int y = n.groupTiles[i] % 9;
                if (y == 0 || y == 6) {
                    continue;
                }
                return 0;
            }
            if ((tileFlags[n.groupTiles[i]] & 0x110) == 0) {
                return 0;
            }
        }

        return j;
    }

    private static int hasTerminalInEveryMeld(YakuData n) {
        // Same shape as hasTerminalOrHonorMeld with the narrower 0x10 bit, and it returns 1 with
        // no sequences.
        if ((tileFlags[n.pairTile] & 0x10) == 0) {
            return 0;
        }
        for (int i = 0; i < n.groupCount; ++i) {
            if (n.groupTypes[i] == 2 || n.groupTypes[i] == 1) {
                int y = n.groupTiles[i] % 9;
                if (y == 0 || y == 6) {
                    continue;
                }
                return 0;
            }
            if ((tileFlags[n.groupTiles[i]] & 0x10) == 0) {
                return 0;
            }
        }
        return 1;
    }

    private static int hasSuitStraight(YakuData n) {
        int s = 0;
        int[] cc = new int[27];
        for (int i = 0; i < n.groupCount; ++i) {
            if (n.groupTypes[i] == 2 || n.groupTypes[i] == 1) {
                cc[n.groupTiles[i]]++;
                s++;
            }
        }
        if (s < 3) {
            return 0;
        }
        // Runs starting at positions 0, 3 and 6 of one block, e.g. 9, 12, 15.
        for (int i = 0; i <= 18; i += 9) {
            if (cc[i] > 0 && cc[i + 3] > 0 && cc[i + 6] > 0) {
                return 1;
            }
        }

        return 0;
    }

    private static int hasNoSequences(YakuData n) {
        for (int i = 0; i < n.groupCount; ++i) {
            if (n.groupTypes[i] == 2) {
                return 0;
            }
            if (n.groupTypes[i] == 1) {
                return 0;
            }
        }
        return 1;
    }

    private static int collectWinPatterns(IntList label, HandState hand) {
        int found = 0;
        // Fresh handCounts, triplets and sequences are made on each call, so earlier searches
        // leave nothing behind in them.
        resultList = label;
        meldCount = hand.meldCount;
        handCounts = new int[34];
        triplets = new int[5];
        sequences = new int[5];
        int[] cc = handCounts;

        countTiles(cc, hand);
        // Each kind held twice or more is tried as the pair; the two copies go back after its
        // search so the next kind starts from full counts.
        for (int i = 0; i < 34; ++i) {
            if (cc[i] >= 2) {
                cc[i] -= 2;
                pairTile = i;
                // Zeroing the depth slots gives each pair an empty group stack.
                triplets[0] = 0;
                sequences[0] = 0;
                found |= searchMelds();
                // With no list only a yes or no is needed, so the first hit returns.
                if (found != 0 && label == null) {
                    return found;
                }
                cc[i] += 2;
            }
        }
        return found;
    }

    private static int searchMelds() {
        int found = 0;
        int[] cc = handCounts;
        for (int i = 0; i < 34; ++i) {
            if (cc[i] > 0) {
                // A sequence is started only on a 0x40-flagged kind, and i + 1 and i + 2 are read
                // only then.
                if ((tileFlags[i] & 0x40) != 0) {
                    if (cc[i + 1] > 0 && cc[i + 2] > 0) {
                        cc[i]--;
                        cc[i + 1]--;
                        cc[i + 2]--;
                        // Push, recurse, then pop and restore, so counts and stacks are as before
                        // when the loop goes on.
                        sequences[sequences[0]++ + 1] = i;
                        found |= searchMelds();
                        sequences[0]--;
                        cc[i]++;
                        cc[i + 1]++;
                        cc[i + 2]++;
                    }
                }
                if (cc[i] >= 3) {
                    // excludedTile starts at -1, which matches no kind, so by default every kind
                    // may form triplets.
                    if (i != excludedTile) {
                        cc[i] -= 3;
                        triplets[triplets[0]++ + 1] = i;
                        found |= searchMelds();
                        triplets[0]--;
                        cc[i] += 3;
                    }
                }
            }
        }

        // Checked at every node after its loop. Every order of taking the same groups reaches such
        // a node, so one decomposition can be recorded several times, e.g. runs at 0 and 9 taken
        // in either order.
        if (triplets[0] + sequences[0] + meldCount == 4) {
            if (resultList != null) {
                // Rows match what evaluateHand reads: pair, then triplets, then sequences, each
                // count first.
                int[][] r = new int[3][5];
                r[0][0] = pairTile;
                r[1][0] = triplets[0];
                for (int i = 0; i < triplets[0]; ++i) {
                    r[1][i + 1] = triplets[i + 1];
                }
                r[2][0] = sequences[0];
                for (int i = 0; i < sequences[0]; ++i) {
                    r[2][i + 1] = sequences[i + 1];
                }
                resultList.addElement(r);
                return 1;
            }
            return 1;
        }
        return found;
    }

    /**
     * Assigned once in the static block and read by countDora.
     */
    static final int[] tileOrder;

    static {
        new YakuData();
        tileCounts = new int[34];
        turnCount = 0;
        fanNames = new String[]{"", "\u7acb\u76f4", "\u4e00\u53d1", "\u95e8\u6e05\u81ea\u6478", "\u5f79\u724c",
                "\u5b9d\u724c", "\u5e73\u80e1", "\u65ad\u5e7a\u4e5d", "\u4e00\u676f\u53e3", "\u6d77\u5e95\u635e\u6708",
                "\u6cb3\u5e95\u635e\u9c7c", "\u6760\u4e0a\u5f00\u82b1", "", "\u4e09\u8272\u540c\u987a",
                "\u4e00\u6c14\u8d2f\u901a", "\u5bf9\u5bf9\u80e1", "\u4e03\u5bf9\u5b50", "\u53cc\u91cd\u7acb\u76f4",
                "\u5168\u5e26\u5e7a", "\u4e09\u6697\u523b", "\u4e09\u540c\u523b", "\u4e09\u6760\u5b50",
                "\u6df7\u4e00\u8272", "\u7eaf\u5168\u5e26\u5e7a", "\u4e8c\u676f\u53e3", "\u5c0f\u4e09\u5143",
                "\u6df7\u8001\u5934", "\u6e05\u4e00\u8272", "\u56fd\u58eb\u65e0\u53cc", "\u56db\u6697\u523b",
                "\u5927\u4e09\u5143", "\u5c0f\u56db\u559c", "\u5927\u56db\u559c", "\u5929\u80e1", "\u5730\u80e1",
                "\u5b57\u4e00\u8272", "\u7eff\u4e00\u8272", "\u6e05\u8001\u5934", "\u4e5d\u83b2\u5b9d\u706f",
                "\u56db\u6760\u5b50"};
        doraIndicators = new int[10];
        random = new Random();
        tileFlags = new int[]{83, 227, 227, 4323, 4323, 4323, 99, 35, 19, 85, 229, 229, 4325, 4325, 4325, 101, 37, 21,
                89, 233, 233, 4329, 4329, 4329, 105, 41, 25, 768, 768, 768, 768, 1280, 1280, 1280};
        roundWind = 0;
        excludedTile = -1;
        // order maps each kind to the next in its run, each run wrapping: 0 to 8, 9 to 17, 18 to
        // 26, 27 to 30 and 31 to 33, e.g. 17 → 9 and 30 → 27; slot 8 keeps its default 0.
        int[] order = new int[34];
        order[0] = 1;
        order[1] = 2;
        order[2] = 3;
        order[3] = 4;
        order[4] = 5;
        order[5] = 6;
        order[6] = 7;
        order[7] = 8;
        order[9] = 10;
        order[10] = 11;
        order[11] = 12;
        order[12] = 13;
        order[13] = 14;
        order[14] = 15;
        order[15] = 16;
        order[16] = 17;
        order[17] = 9;
        order[18] = 19;
        order[19] = 20;
        order[20] = 21;
        order[21] = 22;
        order[22] = 23;
        order[23] = 24;
        order[24] = 25;
        order[25] = 26;
        order[26] = 18;
        order[27] = 28;
        order[28] = 29;
        order[29] = 30;
        order[30] = 27;
        order[31] = 32;
        order[32] = 33;
        order[33] = 31;
        tileOrder = order;
        // 56 slots in the layout given below this block.
        scratch = new int[56];

        pendingScore = 0;
        // recording, bestTile and solutionCache are declared after this block without
        // initializers; one added at their declarations would run after this block and replace
        // these values.
        recording = 0;
        bestTile = 0;
        bestDiscard = 0;
        // 24 rows in the same 56-slot layout as scratch.
        solutionCache = new int[24][56];
    }

    /** Non-zero while calcShanten records search paths in solutionCache. */
    private static int recording;
    /**
     * Last partial target noted by searchShanten; copied into bestDiscard when a path is recorded.
     */
    private static int bestTile;
    /** Recorded search paths of the best hands found by calcShanten. */
    public static int[][] solutionCache;

    /* scratch layout used by the search:
     * 0-33 tile counts
     * 34 meld count
     * 35 pair count
     * 36 partial sequence count
     * 37 minimum meld count
     * 38 allowed isolated tiles
     * 39 maximum pairs and partials
     * 40 search path length
     * 41 score of a recorded path
     * 42-55 search path */

    static int calcShanten(int[] counts, HandState h, int flags) {
        // counts is copied into slots 0 to 33 and left unchanged; the search works on the shared
        // scratch copy.
        int[] a1 = scratch;
        for (int i = 0; i < 34; ++i) {
            a1[i] = counts[i];
        }
        a1[34] = h.meldCount;
        a1[35] = 0;
        a1[36] = 0;

        // flags 0 allows up to 10 isolated kinds and 10 pairs or partials with no meld minimum;
        // other values need 3 melds and allow 1 isolated kind and 3 pairs or partials.
        if (flags == 0) {
            a1[37] = 0;
            a1[38] = 10;
            a1[39] = 10;
        } else {
            a1[37] = 3;
            a1[38] = 1;
            a1[39] = 3;
        }
        pendingScore = 0;
        // recording stays -1 unless flags is 0, so only that mode writes solutionCache.
        recording = -1;
        bestTile = -1;
        bestDiscard = -1;
        a1[40] = 0;
        a1[41] = 0;
        if (flags == 0) {
            recording = 1;
            // A score of 0 in slot 41 marks a row free.
            for (int i = 0; i < solutionCache.length; ++i) {
                solutionCache[i][41] = 0;
            }

            for (int i = 0; i < h.meldCount; ++i) {
                // Called melds start the path, tagged by type: 53248 for 2, 34048 for 4 and 6,
                // 33536 for 5, plus the kind. None has bit 0x100000 or 0x10000, so they never
                // count as pairs or partials; a[34] already counts them as melds.
                int[] cc = new int[7];
                cc[2] = 53248;
                cc[4] = 34048;
                cc[5] = 33536;
                cc[6] = 34048;
                a1[a1[40]++ + 42] = cc[h.meldTypes[i]] + h.meldTiles[i];
            }

        }
        searchShanten(a1, 0);
        // Four melds and a pair score 9, giving -1, clamped to 0; two melds, one pair and two
        // partials score 4 + 2 + 1 = 7, giving 1.
        int n = 8 - pendingScore;
        if (n < 0) {
            n = 0;
        }
        int xx;
        int i;
        if (flags == 0) {
            // flags 0 returns the search result alone, without the two shape checks below.
            return n;
        }
        // Two further shapes lower n to 0: exactly six kinds held twice or more with none at
        // three, e.g. six pairs and a single; or at least 12 held kinds flagged 0x110.
        if (n > 0) {
            xx = 0;
            for (i = 0; i < 34; ++i) {
                if (2 <= counts[i]) {
                    xx++;
                }
            }
            if (xx == 6) {
                xx = 0;
                for (i = 0; i < 34; ++i) {
                    if (3 <= counts[i]) {
                        xx++;
                    }
                }
                if (xx == 0) {
                    n = 0;
                }
            }
        }
        if (n > 0) {
            xx = 0;
            for (i = 0; i < 34; ++i) {
                if (counts[i] > 0 && (tileFlags[i] & 0x110) != 0) {
                    xx++;
                }
            }
            if (12 <= xx) {
                n = 0;
            }
        }
        return n;
    }

    /**
     * Returns the best score in its subtree, though calcShanten reads pendingScore instead. m
     * indexes a combined order where 0 to 6 stand for kinds 27 to 33 and 7 to 33 for kinds 0 to
     * 26; recursive calls pass i >= 7, so the honor pass runs only in the first call.
     */
    private static int searchShanten(int[] a, int m) {
        int k = 0;
        int pairs = 0;
        // a3 saves the isolated-kind allowance so each return path restores it for the caller.
        int a3 = a[38];
        int i;
        // a[35] and a[36] are set only where a path ends, so the pairs and partial runs on this
        // path are counted from its entries (0x100000 a pair, 0x10000 a partial run).
        for (i = 0; i < a[40]; ++i) {
            if ((a[i + 42] & 0x110000) != 0) {
                pairs++;
            }
        }

        //honor tiles
        for (i = m; i < 7; ++i) {
            int ii = i + 27;
            if (a[ii] > 0) {
                if (a[ii] >= 3) {
                    a[ii] -= 3;
                    a[34]++;
                    a[a[40]++ + 42] = ii + 768;
                } else if (a[ii] >= 2) {
                    a[ii] -= 2;
                    a[a[40]++ + 42] = ii + 1048576;
                } else {
                    if (a[38] > 0) {
                        a[38]--;
                    } else {
                        // Out of allowance while settling honors: this search scores nothing.
                        a[38] = a3;
                        return 0;
                    }
                }
            }
        }

        //search for melds in the suited tiles, continuing after the honors.
        for (; i < 34; ++i) {
            // ii runs over kinds 0 to 26 as i runs 7 to 33.
            int ii = i - 7;
            if (a[ii] > 0) {
                // v stays -1 only when no branch applies to this kind.
                int v = -1;
                if (a[ii] >= 3) {
                    a[ii] -= 3;
                    a[34]++;
                    a[a[40]++ + 42] = ii + 768;
                    // Recursion restarts at the same i, so further groups can still come from this
                    // kind.
                    v = searchShanten(a, i);
                    if (k < v) {
                        k = v;
                    }
                    a[34]--;
                    a[40]--;
                    a[ii] += 3;
                }
                if (pairs < a[39] && a[ii] >= 2) {
                    a[ii] -= 2;
                    a[a[40]++ + 42] = ii + 1048576;
                    v = searchShanten(a, i);
                    if (k < v) {
                        k = v;
                    }
                    a[40]--;
                    a[ii] += 2;
                    // bestTile is set after each partial branch returns, so at any node it names
                    // the partial tried most recently anywhere in the search, not necessarily one
                    // on the current path.
                    bestTile = ii;
                }
                // Runs and gapped pairs need ii + 2 inside the block, so start positions 0 to 6;
                // adjacent pairs need positions 0 to 7.
                if (ii % 9 <= 6) {
                    if (a[ii + 1] > 0 && a[ii + 2] > 0) {
                        a[ii]--;
                        a[ii + 1]--;
                        a[ii + 2]--;
                        a[34]++;
                        a[a[40]++ + 42] = ii + 12288;
                        v = searchShanten(a, i);
                        if (k < v) {
                            k = v;
                        }
                        a[34]--;
                        a[40]--;
                        a[ii]++;
                        a[ii + 1]++;
                        a[ii + 2]++;
                    }
                    if (pairs < a[39] && a[ii + 2] > 0) {
                        a[ii]--;
                        a[ii + 2]--;
                        a[a[40]++ + 42] = ii + 327680;
                        v = searchShanten(a, i);
                        if (k < v) {
                            k = v;
                        }
                        a[40]--;
                        a[ii]++;
                        a[ii + 2]++;
                        // The kind between the two taken.
                        bestTile = ii + 1;
                    }
                }
                if (pairs < a[39] && ii % 9 <= 7 && a[ii + 1] > 0) {
                    a[ii]--;
                    a[ii + 1]--;
                    a[a[40]++ + 42] = ii + 196608;
                    v = searchShanten(a, i);
                    if (k < v) {
                        k = v;
                    }
                    a[40]--;
                    a[ii]++;
                    a[ii + 1]++;
                    bestTile = ii + 2;
                    // Position 7 has no ii + 2 in its block, so the kind below is used, e.g. ii 16
                    // gives 15.
                    if (ii % 9 >= 7) {
                        bestTile = ii - 1;
                    }
                }
                // A kind with no branch uses one allowance; with none left the search stops here
                // with the best found so far. Kinds that did branch stay in a for later kinds and
                // cost nothing.
                if (v < 0) {
                    if (a[38] > 0) {
                        a[38]--;
                    } else {
                        a[38] = a3;
                        return k;
                    }
                }
            }
        }

        // Restored before scoring and returning, so sibling branches see the caller's allowance.
        a[38] = a3;

        // Paths with fewer melds than a[37] are not scored.
        if (a[34] < a[37]) {
            return k;
        }

        int c1 = 0;
        int c2 = 0;
        for (i = 0; i < a[40]; ++i) {
            if ((a[i + 42] & 0x100000) != 0) {
                c1++;
            }
            if ((a[i + 42] & 0x10000) != 0) {
                c2++;
            }
        }

        a[35] = c1;
        a[36] = c2;
        int melds = a[34];
        int pc = a[35];
        int fc = a[36];
        int E = 0;
        // One pair serves as the head (E = 1); the remaining pairs and partials fill at most 4 -
        // melds slots.
        if (pc > 0) {
            E = 1;
            pc -= 1;
        }
        // E.g. 3 melds, 2 pairs and 1 partial: 3 + 1 + 1 = 5 > 4, so c2 = 1 and the score is 6 + 1
        // + 1 = 8.
        if (melds + pc + fc <= 4) {
            c2 = pc + fc;
        } else {
            c2 = 4 - melds;
        }

        c1 = melds + melds + c2 + E;
        if (k < c1) {
            k = c1;
        }

        // On a new best, rows scoring under k - 1 or holding fewer than (k + 1) / 2 path entries
        // are freed.
        if (pendingScore < k) {
            pendingScore = k;
            if (recording > 0) {
                for (i = 0; i < solutionCache.length; ++i) {
                    int[] xxx = solutionCache[i];
                    if (xxx[41] < k - 1 || xxx[40] < (k + 1) / 2) {
                        solutionCache[i][41] = 0;
                    }
                }
            }
        }

        // A path within 1 of the best, scoring above 0 with at least (k + 1) / 2 entries, goes
        // into the first free row, followed by each kind still left in a as a plain kind number;
        // with no free row nothing is stored, but bestDiscard is still updated.
        if (recording > 0 && pendingScore - 1 <= k && k > 0 && a[40] >= (k + 1) / 2) {
            for (i = 0; i < solutionCache.length; ++i) {
                if (solutionCache[i][41] == 0) {
                    int[] x = solutionCache[i];
                    for (int j = 34; j < 56; ++j) {
                        x[j] = a[j];
                    }
                    for (int j = 0; j < 34; ++j) {
                        if (a[j] > 0) {
                            x[x[40]++ + 42] = j;
                        }
                    }
                    x[41] = k;
                    break;
                }
            }
            bestDiscard = bestTile;
            return k;
        }
        return k;
    }


}
