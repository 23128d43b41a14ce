/*
 * Supplies the fixed data each puzzle level needs: a background drawable, a back-button drawable,
 * and for every piece its image ids at three sizes, their positions, groupings, a sound and a
 * center point. createPuzzle maps a PuzzleLevelType to one of fifteen private subclasses, and
 * callers read everything else through the abstract getters. Each getter builds its array from
 * literals on every call, so instances hold no state and a caller may change a returned array or
 * point without affecting later calls. Within one subclass the nine per-piece getters all return
 * arrays of the same length, and the image arrays line up by index, as the matching digits in
 * their drawable names show. Sound entries use -1 for a piece with no sound, so a caller must test
 * for it before loading a resource.
 */
package com.calnedor.funfortoddlers;

import android.graphics.Point;
import android.graphics.PointF;

/**
 * Puzzle piece data for each puzzle level.
 */

abstract class PuzzleLayout {

    /**
     * Builds a new instance on every call; the subclasses declare no fields, so two instances for
     * the same level return equal data. A null level throws NullPointerException from the switch
     * itself, before the default branch is ever considered.
     */
    static PuzzleLayout createPuzzle( PuzzleLevelType level ) {
        switch ( level ) {
            // default shares the PUZZLE_1 branch, so any constant without a case of its own gets
            // the animal balloon layout. Because that branch returns, every path returns a value
            // and no statement is needed after the switch.
            case PUZZLE_1:
            default:
                return new AnimalBalloonPuzzle();
            // Cases PUZZLE_2 to PUZZLE_15 each map to a different subclass, and each branch
            // returns at once, so the order of the cases does not change the result.
            case PUZZLE_2:
                return new HorsePuzzle();
            case PUZZLE_3:
                return new KitchenMonsterPuzzle();
            case PUZZLE_4:
                return new AnimalTownPuzzle();
            case PUZZLE_5:
                return new SnowballPuzzle();
            case PUZZLE_6:
                return new CloudWorldPuzzle();
            case PUZZLE_7:
                return new PaintBalloonPuzzle();
            case PUZZLE_8:
                return new SpaceshipPuzzle();
            case PUZZLE_9:
                return new CityBalloonPuzzle();
            case PUZZLE_10:
                return new DinosPuzzle();
            case PUZZLE_11:
                return new AirplanePuzzle();
            case PUZZLE_12:
                return new WinterAliensPuzzle();
            case PUZZLE_13:
                return new VehiclesPuzzle();
            case PUZZLE_14:
                return new TreasureChestPuzzle();
            case PUZZLE_15:
                return new MusicBalloonPuzzle();
        }
    }

    /**
     * Every subclass returns one drawable id here. CloudWorldPuzzle and AirplanePuzzle return the
     * same id, so two levels can share a background. The overrides below may be public or
     * package-private, since an override can widen access but never narrow it.
     */
    abstract int getBackgroundRes();

    /**
     * Concrete with a shared default. None of the fifteen subclasses overrides it, so every level
     * shows back_button_0 unless a subclass supplies its own id.
     */
    int getBackButtonRes() {
        return R.drawable.back_button_0;
    }

    /**
     * Get the small resource ids of the pieces
     */
    abstract int[] getSmallIds();

    /**
     * Get the positions of the small pieces
     */
    abstract PointF[] getSmallPositions();

    /**
     * Get the medium size resource ids of the pieces
     */
    abstract int[] getMediumIds();

    /**
     * Get the positions of the medium size pieces
     */
    abstract Point[] getMediumPositions();

    /**
     * Get the full size resource ids of the pieces
     */
    abstract int[] getLargeIds();

    /**
     * Get the position of each full-size puzzle piece
     */
    abstract PointF[] getPositions();

    /**
     * Get the groups of piece indices
     */
    abstract int[][] getGroups();

    /**
     * Get the sound resource of each piece, -1 for none
     */
    abstract int[] getSoundIds();

    /**
     * Get the center point of each piece
     */
    abstract Point[] getCenters();

    /**
     * Five pieces, indices 0 to 4; each of the nine per-piece getters returns five entries. The
     * PUZZLE_1 case and the default branch both produce this layout.
     */
    private static class AnimalBalloonPuzzle extends PuzzleLayout {

        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_ballons_animal_puzzle_background3;
        }

        /**
         * Entry i is animal_balloon{i}_s, with the same digit used at index i by getMediumIds
         * (suffix _1) and getLargeIds (suffix _0). Reordering one list without the others would
         * pair a piece's images with another piece's positions and sound.
         */
        @Override
        public int[] getSmallIds() {
            return new int[]{R.drawable.animal_balloon0_s, R.drawable.animal_balloon1_s,
                    R.drawable.animal_balloon2_s,
                    R.drawable.animal_balloon3_s, R.drawable.animal_balloon4_s};
        }

        /**
         * Small positions use floats, like getPositions, while medium positions and centers use
         * integer Point. The x values run from 1212.54 to 1257.58, all larger than any x from
         * getPositions here (at most 1139.776), and y stays between 6.96 and 12.95.
         */
        @Override
        public PointF[] getSmallPositions() {
            return new PointF[]{
                    new PointF(1239.66f, 6.96f),
                    new PointF(1212.54f, 12.95f),
                    new PointF(1229.52f, 9.01f),
                    new PointF(1235.66f, 10.96f),
                    new PointF(1257.58f, 10.96f)};
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{R.drawable.animal_balloon0_1, R.drawable.animal_balloon1_1,
                    R.drawable.animal_balloon2_1,
                    R.drawable.animal_balloon3_1, R.drawable.animal_balloon4_1};
        }

        /**
         * Entries 0 and 3 are both (262, 330), so those two pieces share a medium position. Point
         * holds ints, so fractional values cannot be added here without changing the declared
         * return type and its callers.
         */
        @Override
        public Point[] getMediumPositions() {
            return new Point[]{
                    new Point(262, 330),
                    new Point(382, 354),
                    new Point(269, 253),
                    new Point(262, 330),
                    new Point(225, 367)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{R.drawable.animal_balloon0_0, R.drawable.animal_balloon1_0,
                    R.drawable.animal_balloon2_0,
                    R.drawable.animal_balloon3_0, R.drawable.animal_balloon4_0};
        }

        /**
         * Full-size positions keep three decimals. Piece 4 has the largest x of this level,
         * 1139.776, and piece 1 the smallest y, 209.170.
         */
        @Override
        public PointF[] getPositions() {
            return new PointF[]{
                    new PointF(685.866f, 617.987f),
                    new PointF(869.375f, 209.170f),
                    new PointF(206.682f, 573.141f),
                    new PointF(422.760f, 289.104f),
                    new PointF(1139.776f, 548.389f),
            };
        }

        /**
         * Holds one row per piece index, and a row may be an empty array rather than null, so code
         * reading a row can loop over it without a null check. Across the five rows each index 0
         * to 4 appears exactly once: row 0 holds 0, 1 and 2, row 1 holds 3 and row 3 holds 4,
         * while rows 2 and 4 are empty.
         */
        @Override
        public int[][] getGroups() {
            return new int[][]{{0, 1, 2}, {3}, new int[0], {4}, new int[0]};
        }

        /**
         * No entry is -1 here, so every piece of this level has a sound. The same raw file can
         * appear in several levels; itemsuccess also appears in HorsePuzzle.
         */
        @Override
        public int[] getSoundIds() {
            return new int[]{R.raw.a021480957_pop, R.raw.itemsuccess, R.raw.a008727298_metallic_bonk, R.raw.a008906316_zing_cartoon,
                    R.raw.piece_whissle_1};
        }

        /**
         * Entries 0 and 3 are both (201, 245), the same pair of indices that shares a point in
         * getMediumPositions. Every center except entry 1 has 245 as one of its coordinates.
         */
        @Override
        public Point[] getCenters() {
            return new Point[]{
                    new Point(201, 245),
                    new Point(247, 233),
                    new Point(245, 233),
                    new Point(201, 245),
                    new Point(161, 245)};
        }
    }

    /**
     * Eight pieces, indices 0 to 7, with eight entries from each per-piece getter; only the
     * PUZZLE_2 case creates it.
     */
    private static class HorsePuzzle extends PuzzleLayout {

        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_horse_background2;
        }

        /**
         * Entry i is horse{i}_s, matching horse{i}_1 and horse{i}_0 at the same index in the
         * medium and large id arrays.
         */
        @Override
        public int[] getSmallIds() {
            return new int[]{R.drawable.horse0_s, R.drawable.horse1_s,
                    R.drawable.horse2_s,
                    R.drawable.horse3_s, R.drawable.horse4_s,
                    R.drawable.horse5_s, R.drawable.horse6_s, R.drawable.horse7_s};
        }

        /**
         * The x values stay between 1213.52 and 1250.71, while y spreads from 8.96 (entry 2) to
         * 90.93 (entry 4), wider than in AnimalBalloonPuzzle.
         */
        @Override
        public PointF[] getSmallPositions() {
            return new PointF[]{
                    new PointF(1213.52f, 13.67f),
                    new PointF(1230.54f, 49.22f),
                    new PointF(1250.71f, 8.96f),
                    new PointF(1223.52f, 50.88f),
                    new PointF(1215.52f, 90.93f),
                    new PointF(1250.47f, 28.94f),
                    new PointF(1217.52f, 46.26f),
                    new PointF(1221.52f, 63.51f)};
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{R.drawable.horse0_1, R.drawable.horse1_1, R.drawable.horse2_1, R.drawable.horse3_1,
                    R.drawable.horse4_1, R.drawable.horse5_1, R.drawable.horse6_1, R.drawable.horse7_1};
        }

        /**
         * Entry 4 at (284, 84) has the smallest y; the other seven y values run from 143 to 284.
         * Entries 1 and 5 share y 191.
         */
        @Override
        public Point[] getMediumPositions() {
            return new Point[]{
                    new Point(252, 228),
                    new Point(298, 191),
                    new Point(171, 284),
                    new Point(263, 169),
                    new Point(284, 84),
                    new Point(157, 191),
                    new Point(332, 201),
                    new Point(269, 143)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{R.drawable.horse0_0, R.drawable.horse1_0,
                    R.drawable.horse2_0,
                    R.drawable.horse3_0, R.drawable.horse4_0,
                    R.drawable.horse5_0, R.drawable.horse6_0, R.drawable.horse7_0};
        }

        /**
         * Entries 1 and 5 share y 323.704 and differ only in x, 425.555 against 311.678.
         */
        @Override
        public PointF[] getPositions() {
            return new PointF[]{
                    new PointF(302.526f, 176.102f),
                    new PointF(425.555f, 323.704f),
                    new PointF(229.440f, 304.466f),
                    new PointF(431.338f, 161.473f),
                    new PointF(343.303f, 254.635f),
                    new PointF(311.678f, 323.704f),
                    new PointF(401.137f, 68.592f),
                    new PointF(432.282f, 239.711f),
            };
        }

        /**
         * Most filled rows are pairs: row 0 is {0, 1}, row 1 is {2, 3} and row 5 is {5, 7}. Rows
         * 2, 6 and 7 are empty, and each index 0 to 7 appears exactly once across all rows. Row 4
         * holds 6 while row 5 holds 5, so indices need not follow row order.
         */
        @Override
        public int[][] getGroups() {
            return new int[][]{{0, 1}, {2, 3}, new int[0], {4}, {6}, {5, 7}, new int[0], new int[0]};
        }

        /**
         * All eight ids are real resources and none is the -1 placeholder.
         */
        @Override
        public int[] getSoundIds() {
            return new int[]{R.raw.itemsuccess, R.raw.a021480957_pop, R.raw.a008727298_metallic_bonk, R.raw.piece_whissle_1, R.raw.a049369294_cartoon_pop_01,
                    R.raw.piece_whissle_3, R.raw.puzzle9_pop, R.raw.a008906316_zing_cartoon};
        }

        /**
         * Five of the eight centers put x at 245 (entries 0, 3, 4, 6 and 7). Entry 2 at (155, 245)
         * puts 245 on y instead, and entry 5 at (179, 213) uses neither.
         */
        @Override
        public Point[] getCenters() {
            return new Point[]{
                    new Point(245, 224),
                    new Point(247, 164),
                    new Point(155, 245),
                    new Point(245, 165),
                    new Point(245, 85),
                    new Point(179, 213),
                    new Point(245, 154),
                    new Point(245, 140)};
        }
    }

    /**
     * Seven pieces, indices 0 to 6, with seven entries from each per-piece getter; created for
     * PUZZLE_3.
     */
    private static class KitchenMonsterPuzzle extends PuzzleLayout {
        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_hidenseek_1_background;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is kitchenmonster{i}_s; the medium and large arrays use the same digit at
            // each index with suffixes _1 and _0.
            return new int[]{R.drawable.kitchenmonster0_s, R.drawable.kitchenmonster1_s,
                    R.drawable.kitchenmonster2_s,
                    R.drawable.kitchenmonster3_s, R.drawable.kitchenmonster4_s,
                    R.drawable.kitchenmonster5_s, R.drawable.kitchenmonster6_s};
        }

        /**
         * Entries 0 and 2 share x 1217.52 and entries 3 to 6 share x 1219.52. Entries 2 and 5 also
         * share y 71.59, so they differ only by two in x.
         */
        @Override
        public PointF[] getSmallPositions() {
            return new PointF[]{
                    new PointF(1217.52f, 42.19f),
                    new PointF(1228.12f, 15.44f),
                    new PointF(1217.52f, 71.59f),
                    new PointF(1219.52f, 67.56f),
                    new PointF(1219.52f, 14.39f),
                    new PointF(1219.52f, 71.59f),
                    new PointF(1219.52f, 86.63f)};
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{R.drawable.kitchenmonster0_1, R.drawable.kitchenmonster1_1, R.drawable.kitchenmonster2_1, R.drawable.kitchenmonster3_1,
                    R.drawable.kitchenmonster4_1, R.drawable.kitchenmonster5_1, R.drawable.kitchenmonster6_1};
        }

        /**
         * Entries 2 and 5 are both (562, 264). Entry 6 at (380, 115) has the smallest y of this
         * level.
         */
        @Override
        public Point[] getMediumPositions() {
            return new Point[]{
                    new Point(492, 401),
                    new Point(423, 431),
                    new Point(562, 264),
                    new Point(522, 304),
                    new Point(338, 337),
                    new Point(562, 264),
                    new Point(380, 115)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{R.drawable.kitchenmonster0_0, R.drawable.kitchenmonster1_0,
                    R.drawable.kitchenmonster2_0,
                    R.drawable.kitchenmonster3_0, R.drawable.kitchenmonster4_0,
                    R.drawable.kitchenmonster5_0, R.drawable.kitchenmonster6_0};
        }

        /**
         * Entries 2 and 5 share x 364.761 and differ only in y, 81.025 against 213.026.
         */
        @Override
        public PointF[] getPositions() {
            return new PointF[]{
                    new PointF(329.481f, 237.020f),
                    new PointF(605.518f, 227.228f),
                    new PointF(364.761f, 81.025f),
                    new PointF(171.318f, 260.042f),
                    new PointF(526.287f, 247.783f),
                    new PointF(364.761f, 213.026f),
                    new PointF(368.745f, 107.663f),
            };
        }

        /**
         * Row 0 holds 0, 1 and 2, row 5 holds its own index 5 and row 4 holds 6. Rows 2 and 6 are
         * empty, and each index 0 to 6 appears exactly once across the seven rows.
         */
        @Override
        public int[][] getGroups() {
            return new int[][]{{0, 1, 2}, {3}, new int[0], {4}, {6}, {5}, new int[0]};
        }

        /**
         * No entry is -1, so every piece plays a sound. Index 3 is pot3 and index 4 is fork2, two
         * resources that appear only in this level.
         */
        @Override
        public int[] getSoundIds() {
            return new int[]{R.raw.a051865941_dishes_2, R.raw.a008727298_metallic_bonk, R.raw.a021480957_pop, R.raw.pot3,
                    R.raw.fork2, R.raw.policedoor_close, R.raw.puzzle9_pop};
        }

        /**
         * Six of the seven centers have x 245; only entry 1 at (224, 232) differs. Entries 2 and 5
         * are both (245, 120), the same pair that shares a point in getMediumPositions.
         */
        @Override
        public Point[] getCenters() {
            return new Point[]{
                    new Point(245, 179),
                    new Point(224, 232),
                    new Point(245, 120),
                    new Point(245, 128),
                    new Point(245, 234),
                    new Point(245, 120),
                    new Point(245, 90)};
        }
    }

    /**
     * Nineteen pieces, indices 0 to 18, the largest layout here; each per-piece getter returns
     * nineteen entries. Code walking these arrays must take the count from their length, since it
     * ranges from five to nineteen across the levels.
     */
    private static class AnimalTownPuzzle extends PuzzleLayout {

        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_hidenseek_townanimals_puzzle_background;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is animaltown{i}_s for i from 0 to 18. Two-digit indices such as 10 and 18
            // follow the same naming, so the list order, not the string order of the names,
            // decides each piece's index.
            return new int[]{R.drawable.animaltown0_s, R.drawable.animaltown1_s,
                    R.drawable.animaltown2_s,
                    R.drawable.animaltown3_s, R.drawable.animaltown4_s,
                    R.drawable.animaltown5_s, R.drawable.animaltown6_s, R.drawable.animaltown7_s,
                    R.drawable.animaltown8_s, R.drawable.animaltown9_s,
                    R.drawable.animaltown10_s, R.drawable.animaltown11_s, R.drawable.animaltown12_s,
                    R.drawable.animaltown13_s, R.drawable.animaltown14_s,
                    R.drawable.animaltown15_s, R.drawable.animaltown16_s, R.drawable.animaltown17_s,
                    R.drawable.animaltown18_s};
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entry 14 has y -3.5, the only negative y in this level, so code that places these
            // pieces has to accept coordinates above zero's edge. The x values run from 1214.54 to
            // 1286.91.
            return new PointF[]{
                    new PointF(1253.98f, 25.94f),
                    new PointF(1214.54f, 33.16f),
                    new PointF(1224.02f, 10.46f),
                    new PointF(1250.96f, 39.41f),
                    new PointF(1215.52f, 14.44f),
                    new PointF(1249.45f, 6.96f),
                    new PointF(1238.19f, 4.96f),
                    new PointF(1280.77f, 6.96f),
                    new PointF(1219.52f, 32.15f),
                    new PointF(1265.95f, 37.4f),
                    new PointF(1229.6f, 8.96f),
                    new PointF(1282.42f, 38.41f),
                    new PointF(1217.52f, 99.18f),
                    new PointF(1286.91f, 75.34f),
                    new PointF(1230.02f, -3.5f),
                    new PointF(1253.97f, 36.91f),
                    new PointF(1267.45f, 29.43f),
                    new PointF(1227.52f, 86.05f),
                    new PointF(1236.5f, 25.44f),
            };
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{R.drawable.animaltown0_1, R.drawable.animaltown1_1, R.drawable.animaltown2_1,
                    R.drawable.animaltown3_1, R.drawable.animaltown4_1,
                    R.drawable.animaltown5_1, R.drawable.animaltown6_1, R.drawable.animaltown7_1,
                    R.drawable.animaltown8_1, R.drawable.animaltown9_1,
                    R.drawable.animaltown10_1, R.drawable.animaltown11_1, R.drawable.animaltown12_1,
                    R.drawable.animaltown13_1, R.drawable.animaltown14_1,
                    R.drawable.animaltown15_1, R.drawable.animaltown16_1, R.drawable.animaltown17_1,
                    R.drawable.animaltown18_1};
        }

        /**
         * Entry 6 has y 546, entry 7 has y 846 and entry 12 has x 723, while the other sixteen
         * entries stay between 100 and 500 on both axes.
         */
        @Override
        public Point[] getMediumPositions() {
            return new Point[]{
                    new Point(225, 208),
                    new Point(287, 235),
                    new Point(220, 237),
                    new Point(162, 177),
                    new Point(313, 307),
                    new Point(222, 326),
                    new Point(450, 546),
                    new Point(409, 846),
                    new Point(312, 251),
                    new Point(138, 154),
                    new Point(418, 473),
                    new Point(133, 175),
                    new Point(723, 175),
                    new Point(116, 104),
                    new Point(241, 287),
                    new Point(151, 159),
                    new Point(169, 212),
                    new Point(473, 159),
                    new Point(219, 235)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{R.drawable.animaltown0_0, R.drawable.animaltown1_0, R.drawable.animaltown2_0,
                    R.drawable.animaltown3_0, R.drawable.animaltown4_0,
                    R.drawable.animaltown5_0, R.drawable.animaltown6_0, R.drawable.animaltown7_0,
                    R.drawable.animaltown8_0, R.drawable.animaltown9_0,
                    R.drawable.animaltown10_0, R.drawable.animaltown11_0, R.drawable.animaltown12_0,
                    R.drawable.animaltown13_0, R.drawable.animaltown14_0,
                    R.drawable.animaltown15_0, R.drawable.animaltown16_0, R.drawable.animaltown17_0,
                    R.drawable.animaltown18_0};
        }

        @Override
        public PointF[] getPositions() {
            // Entry 9 has x 46.044, the smallest full-size x in this level, and entry 17 the
            // largest y, 374.727.
            return new PointF[]{
                    new PointF(218.023f, 79.707f),
                    new PointF(345.028f, 64.880f),
                    new PointF(477.852f, 72.952f),
                    new PointF(574.200f, 240.383f),
                    new PointF(165.039f, 85.809f),
                    new PointF(596.175f, 295.197f),
                    new PointF(234.404f, 222.145f),
                    new PointF(96.796f, 206.075f),
                    new PointF(644.311f, 316.326f),
                    new PointF(46.044f, 303.843f),
                    new PointF(455.353f, 163.544f),
                    new PointF(87.079f, 355.567f),
                    new PointF(555.463f, 341.963f),
                    new PointF(657.018f, 221.174f),
                    new PointF(74.945f, 347.432f),
                    new PointF(89.920f, 198.825f),
                    new PointF(477.179f, 331.972f),
                    new PointF(112.694f, 374.727f),
                    new PointF(191.051f, 294.500f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Holds one row per piece, nine of them empty: rows 2, 3, 8, 11, 13, 15, 16, 17 and
            // 18. Row 0 lists four indices and row 4 lists 5, 10 and 18, so a row can reach far
            // ahead of its own position.
            return new int[][]{
                    {0, 1, 2, 3},
                    {4},
                    new int[0],
                    new int[0],
                    {5, 10, 18},
                    {6},
                    {8},
                    {7},
                    new int[0],
                    {9, 12},
                    {15},
                    new int[0],
                    {14},
                    new int[0],
                    {16},
                    new int[0],
                    new int[0],
                    new int[0],
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // Entries 11, 13, 16 and 17 are -1, the no-sound marker, so a player of these ids must
            // skip -1 rather than pass it on as a resource id. Entries 8 and 15 share
            // metallic_bonk, and entries 1 and 9 share the same pop sound.
            return new int[]{R.raw.treeman_happy, R.raw.a021480957_pop, R.raw.puzzle3_hey, R.raw.policedoor_close,
                    R.raw.snow_hit_1, R.raw.a030391857_cartoon_wee_voice, R.raw.itemsuccess, R.raw.a066804086_fight_body_falls_wood_body_fal,
                    R.raw.a008727298_metallic_bonk, R.raw.a021480957_pop, R.raw.piece_whissle_4, -1, R.raw.a021485081_slide_down,
                    -1, R.raw.a020644409_cartoon_game_voice_weeeee,
                    R.raw.a008727298_metallic_bonk, -1, -1, R.raw.rooster_hello};
        }

        @Override
        public Point[] getCenters() {
            // Entry 12 at (245, 65) has the smallest y among these centers and entry 14 at (232,
            // 270) the largest.
            return new Point[]{
                    new Point(192, 211),
                    new Point(247, 197),
                    new Point(232, 230),
                    new Point(174, 188),
                    new Point(245, 238),
                    new Point(165, 245),
                    new Point(204, 245),
                    new Point(119, 245),
                    new Point(245, 195),
                    new Point(164, 176),
                    new Point(225, 245),
                    new Point(135, 186),
                    new Point(245, 65),
                    new Point(126, 112),
                    new Point(232, 270),
                    new Point(184, 189),
                    new Point(161, 204),
                    new Point(245, 91),
                    new Point(207, 212)
            };
        }
    }

    /**
     * Ten pieces, indices 0 to 9, with ten entries from each per-piece getter; created for
     * PUZZLE_5.
     */
    private static class SnowballPuzzle extends PuzzleLayout {
        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_flyingobjects_0_background;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is snowball{i}_s, paired by index with snowball{i}_1 and snowball{i}_0 in
            // the medium and large id arrays.
            return new int[]{
                    R.drawable.snowball0_s, R.drawable.snowball1_s, R.drawable.snowball2_s, R.drawable.snowball3_s,
                    R.drawable.snowball4_s, R.drawable.snowball5_s, R.drawable.snowball6_s, R.drawable.snowball7_s,
                    R.drawable.snowball8_s, R.drawable.snowball9_s};
        }

        @Override
        public PointF[] getSmallPositions() {
            // The y values span from 1.0 (entry 6) to 104.63 (entry 4), and entries 0 and 2 share
            // y 8.96 while their x differs, 1227.87 against 1288.79.
            return new PointF[]{
                    new PointF(1227.87f, 8.96f),
                    new PointF(1208.54f, 39.48f),
                    new PointF(1288.79f, 8.96f),
                    new PointF(1223.52f, 43.40f),
                    new PointF(1219.52f, 104.63f),
                    new PointF(1216.54f, 27.44f),
                    new PointF(1245.49f, 1.0f),
                    new PointF(1215.52f, 27.09f),
                    new PointF(1275.12f, 2.96f),
                    new PointF(1229.53f, 23.44f)};
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{R.drawable.snowball0_1, R.drawable.snowball1_1, R.drawable.snowball2_1, R.drawable.snowball3_1,
                    R.drawable.snowball4_1, R.drawable.snowball5_1, R.drawable.snowball6_1, R.drawable.snowball7_1,
                    R.drawable.snowball8_1, R.drawable.snowball9_1};
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 5 and 9 share y 193 and sit six apart in x, 225 against 219. Entry 4 at
            // (445, 65) has the smallest y.
            return new Point[]{
                    new Point(263, 295),
                    new Point(284, 186),
                    new Point(150, 374),
                    new Point(344, 247),
                    new Point(445, 65),
                    new Point(225, 193),
                    new Point(175, 247),
                    new Point(295, 242),
                    new Point(220, 423),
                    new Point(219, 193)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.snowball0_0, R.drawable.snowball1_0, R.drawable.snowball2_0, R.drawable.snowball3_0,
                    R.drawable.snowball4_0, R.drawable.snowball5_0, R.drawable.snowball6_0, R.drawable.snowball7_0,
                    R.drawable.snowball8_0, R.drawable.snowball9_0};
        }

        @Override
        public PointF[] getPositions() {
            // Entries 3 and 6 sit at nearly the same y, 317.607 and 317.605, and differ in x by
            // about 130.
            return new PointF[]{
                    new PointF(357.585f, 232.759f),
                    new PointF(352.346f, 79.206f),
                    new PointF(232.354f, 252.526f),
                    new PointF(443.747f, 317.607f),
                    new PointF(359.280f, 142.217f),
                    new PointF(414.022f, 207.196f),
                    new PointF(313.862f, 317.605f),
                    new PointF(261.633f, 98.548f),
                    new PointF(478.026f, 150.788f),
                    new PointF(302.971f, 207.495f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds 0, 1 and 2 and row 5 holds 5 and 7. Rows 2, 7 and 9 are empty, and each
            // index 0 to 9 appears exactly once across the ten rows.
            return new int[][]{
                    {0, 1, 2},
                    {3},
                    new int[0],
                    {4},
                    {6},
                    {5, 7},
                    {8},
                    new int[0],
                    {9},
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1. Index 1 is snow_hit_1, which WinterAliensPuzzle also uses twice.
            return new int[]{R.raw.a021480957_pop, R.raw.snow_hit_1, R.raw.a008727298_metallic_bonk, R.raw.piece_whissle_1,
                    R.raw.piece_whissle_3, R.raw.a049369294_cartoon_pop_01, R.raw.puzzle9_pop, R.raw.itemsuccess,
                    R.raw.a021485081_slide_down, R.raw.piece_whissle_6};
        }

        @Override
        public Point[] getCenters() {
            // Entries 5 and 9 share y 216, matching the close pair at the same indices in
            // getMediumPositions. Entry 4 at (245, 46) has the smallest y.
            return new Point[]{
                    new Point(220, 245),
                    new Point(247, 168),
                    new Point(106, 245),
                    new Point(245, 180),
                    new Point(245, 46),
                    new Point(247, 216),
                    new Point(197, 269),
                    new Point(245, 193),
                    new Point(134, 245),
                    new Point(241, 216)};
        }
    }

    /**
     * Eight pieces, indices 0 to 7, with eight entries from each per-piece getter; created for
     * PUZZLE_6.
     */
    private static class CloudWorldPuzzle extends PuzzleLayout {
        @Override
        int getBackgroundRes() {
            // The same drawable id is returned by AirplanePuzzle; the two returns are separate
            // literals, so editing one leaves the other as it is.
            return R.drawable.iphone5_cloudworld_background0;
        }

        @Override
        public int[] getSmallIds() {
            return new int[]{
                    R.drawable.cloudworld_balloon0_s,
                    R.drawable.cloudworld_balloon1_s,
                    R.drawable.cloudworld_balloon2_s,
                    R.drawable.cloudworld_balloon3_s,
                    R.drawable.cloudworld_balloon4_s,
                    R.drawable.cloudworld_balloon5_s,
                    R.drawable.cloudworld_balloon6_s,
                    R.drawable.cloudworld_balloon7_s};
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entries 2 and 4 share y 0.96 and differ by two in x, 1231.25 against 1233.25. Entry
            // 5 has the largest y, 53.29.
            return new PointF[]{
                    new PointF(1211.52f, 28.85f),
                    new PointF(1219.52f, 10.61f),
                    new PointF(1231.25f, 0.96f),
                    new PointF(1238.20f, 6.96f),
                    new PointF(1233.25f, 0.96f),
                    new PointF(1223.52f, 53.29f),
                    new PointF(1249.39f, 8.96f),
                    new PointF(1249.93f, 6.96f)};
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.cloudworld_balloon0_1,
                    R.drawable.cloudworld_balloon1_1,
                    R.drawable.cloudworld_balloon2_1,
                    R.drawable.cloudworld_balloon3_1,
                    R.drawable.cloudworld_balloon4_1,
                    R.drawable.cloudworld_balloon5_1,
                    R.drawable.cloudworld_balloon6_1,
                    R.drawable.cloudworld_balloon7_1,
            };
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 2 and 4 are both (262, 328). Entry 5 at (491, 306) has the largest x.
            return new Point[]{
                    new Point(335, 277),
                    new Point(274, 270),
                    new Point(262, 328),
                    new Point(280, 316),
                    new Point(262, 328),
                    new Point(491, 306),
                    new Point(285, 393),
                    new Point(262, 373)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.cloudworld_balloon0_0,
                    R.drawable.cloudworld_balloon1_0,
                    R.drawable.cloudworld_balloon2_0,
                    R.drawable.cloudworld_balloon3_0,
                    R.drawable.cloudworld_balloon4_0,
                    R.drawable.cloudworld_balloon5_0,
                    R.drawable.cloudworld_balloon6_0,
                    R.drawable.cloudworld_balloon7_0,
            };
        }

        @Override
        public PointF[] getPositions() {
            // Entry 1 has the smallest x, 110.288, and entry 2 the largest, 637.701.
            return new PointF[]{
                    new PointF(398.314f, 193.385f),
                    new PointF(110.288f, 155.472f),
                    new PointF(637.701f, 284.075f),
                    new PointF(123.444f, 335.631f),
                    new PointF(241.920f, 93.671f),
                    new PointF(433.278f, 112.867f),
                    new PointF(132.276f, 239.038f),
                    new PointF(409.484f, 321.471f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds 0, 1 and 2; rows 1 to 5 hold one index each, with row 2 holding 5 and
            // row 3 holding 4. Rows 6 and 7 are empty, and each index 0 to 7 appears exactly once.
            return new int[][]{
                    {0, 1, 2},
                    {3},
                    {5},
                    {4},
                    {6},
                    {7},
                    new int[0],
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // The last entry, for piece 7, is -1, so that piece plays no sound; the other seven
            // are real ids.
            return new int[]{R.raw.a008906316_zing_cartoon, R.raw.a021480957_pop, R.raw.a021485081_slide_whistle_down,
                    R.raw.piece_whissle_1, R.raw.a049369294_cartoon_pop_01,
                    R.raw.snow_hit_1, R.raw.a026657418_mouth_pop_005, -1};
        }

        @Override
        public Point[] getCenters() {
            // Entries 2 and 4 are both (230, 245), the same two indices that share a point in
            // getMediumPositions.
            return new Point[]{
                    new Point(245, 205),
                    new Point(245, 242),
                    new Point(230, 245),
                    new Point(220, 245),
                    new Point(230, 245),
                    new Point(245, 156),
                    new Point(181, 245),
                    new Point(176, 245)};
        }
    }

    /**
     * Eight pieces, indices 0 to 7, with eight entries from each per-piece getter; created for
     * PUZZLE_7.
     */
    private static class PaintBalloonPuzzle extends PuzzleLayout {
        @Override
        int getBackgroundRes() {
            return R.drawable.iphone5_coloursplash_background9;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is paint_balloon{i}_s, matched by paint_balloon{i}_1 and paint_balloon{i}_0
            // at the same index in the medium and large arrays.
            return new int[]{
                    R.drawable.paint_balloon0_s,
                    R.drawable.paint_balloon1_s,
                    R.drawable.paint_balloon2_s,
                    R.drawable.paint_balloon3_s,
                    R.drawable.paint_balloon4_s,
                    R.drawable.paint_balloon5_s,
                    R.drawable.paint_balloon6_s,
                    R.drawable.paint_balloon7_s};
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entries 1 and 5 share y 8.96 and sit 0.4 apart in x, 1226.6 against 1227.0. Entry 7
            // has the largest x, 1282.73.
            return new PointF[]{
                    new PointF(1217.52f, 38.82f),
                    new PointF(1226.6f, 8.96f),
                    new PointF(1260.81f, 2.96f),
                    new PointF(1258.65f, 6.96f),
                    new PointF(1219.52f, 39.65f),
                    new PointF(1227.0f, 8.96f),
                    new PointF(1249.12f, 8.96f),
                    new PointF(1282.73f, 6.96f)};
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.paint_balloon0_1,
                    R.drawable.paint_balloon1_1,
                    R.drawable.paint_balloon2_1,
                    R.drawable.paint_balloon3_1,
                    R.drawable.paint_balloon4_1,
                    R.drawable.paint_balloon5_1,
                    R.drawable.paint_balloon6_1,
                    R.drawable.paint_balloon7_1,
            };
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 0 and 4 differ by one on each axis, (272, 200) against (273, 199). Entry 7
            // at (139, 335) has the smallest x.
            return new Point[]{
                    new Point(272, 200),
                    new Point(209, 261),
                    new Point(196, 324),
                    new Point(224, 323),
                    new Point(273, 199),
                    new Point(196, 245),
                    new Point(232, 313),
                    new Point(139, 335)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.paint_balloon0_0,
                    R.drawable.paint_balloon1_0,
                    R.drawable.paint_balloon2_0,
                    R.drawable.paint_balloon3_0,
                    R.drawable.paint_balloon4_0,
                    R.drawable.paint_balloon5_0,
                    R.drawable.paint_balloon6_0,
                    R.drawable.paint_balloon7_0,
            };
        }

        @Override
        public PointF[] getPositions() {
            // Entries 0 and 4 share almost the same x, 456.592 and 457.944, with y 80.085 against
            // 147.997.
            return new PointF[]{
                    new PointF(456.592f, 80.085f),
                    new PointF(347.978f, 320.155f),
                    new PointF(120.192f, 225.733f),
                    new PointF(633.099f, 291.198f),
                    new PointF(457.944f, 147.997f),
                    new PointF(264.132f, 83.281f),
                    new PointF(184.152f, 228.443f),
                    new PointF(542.230f, 286.651f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds 0, 1 and 2, rows 1 to 5 one index each, and rows 6 and 7 are empty. Row
            // 4 holds 7 and row 5 holds 6, so the single indices need not rise with the row; each
            // index 0 to 7 appears once.
            return new int[][]{
                    {0, 1, 2},
                    {3},
                    {4},
                    {5},
                    {7},
                    {6},
                    new int[0],
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1. Index 5 is the second part of a slide whistle; CityBalloonPuzzle
            // uses the first part at its index 7.
            return new int[]{R.raw.a021480957_pop, R.raw.a008727298_metallic_bonk, R.raw.piece_whissle_2, R.raw.piece_whissle_1,
                    R.raw.a026657418_mouth_pop_005, R.raw.a021485081_slide_whistle_down_2_part2,
                    R.raw.puzzle9_pop, R.raw.piece_dang_1};
        }

        @Override
        public Point[] getCenters() {
            // Entries 0 and 4 are (245, 185) and (245, 184), a one-point gap matching the near
            // pair at those indices in getMediumPositions.
            return new Point[]{
                    new Point(245, 185),
                    new Point(231, 245),
                    new Point(154, 245),
                    new Point(175, 245),
                    new Point(245, 184),
                    new Point(230, 245),
                    new Point(186, 245),
                    new Point(111, 245)};
        }
    }

    /**
     * Ten pieces, indices 0 to 9, with ten entries from each per-piece getter; created for
     * PUZZLE_8.
     */
    private static class SpaceshipPuzzle extends PuzzleLayout {
        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_flyingobjects_1_background;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is spaceship{i}_s, paired by index with spaceship{i}_1 and spaceship{i}_0.
            return new int[]{
                    R.drawable.spaceship0_s,
                    R.drawable.spaceship1_s,
                    R.drawable.spaceship2_s,
                    R.drawable.spaceship3_s,
                    R.drawable.spaceship4_s,
                    R.drawable.spaceship5_s,
                    R.drawable.spaceship6_s,
                    R.drawable.spaceship7_s,
                    R.drawable.spaceship8_s,
                    R.drawable.spaceship9_s,
            };
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entry 9 has y -8.0, the only negative y in this level, and entry 5 the largest y,
            // 75.10.
            return new PointF[]{
                    new PointF(1219.52f, 55.71f),
                    new PointF(1217.34f, 7.98f),
                    new PointF(1270.10f, 2.96f),
                    new PointF(1226.54f, 41.92f),
                    new PointF(1237.47f, 6.96f),
                    new PointF(1221.52f, 75.10f),
                    new PointF(1225.52f, 14.04f),
                    new PointF(1263.45f, 3.99f),
                    new PointF(1246.48f, 26.94f),
                    new PointF(1257.46f, -8.0f),
            };
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.spaceship0_1,
                    R.drawable.spaceship1_1,
                    R.drawable.spaceship2_1,
                    R.drawable.spaceship3_1,
                    R.drawable.spaceship4_1,
                    R.drawable.spaceship5_1,
                    R.drawable.spaceship6_1,
                    R.drawable.spaceship7_1,
                    R.drawable.spaceship8_1,
                    R.drawable.spaceship9_1};
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 0 and 5 share x 300 at y 177 and 142; entries 7 and 9, (139, 245) and (147,
            // 243), are close together.
            return new Point[]{
                    new Point(300, 177),
                    new Point(252, 265),
                    new Point(152, 258),
                    new Point(228, 175),
                    new Point(224, 300),
                    new Point(300, 142),
                    new Point(313, 290),
                    new Point(139, 245),
                    new Point(169, 200),
                    new Point(147, 243)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.spaceship0_0,
                    R.drawable.spaceship1_0,
                    R.drawable.spaceship2_0,
                    R.drawable.spaceship3_0,
                    R.drawable.spaceship4_0,
                    R.drawable.spaceship5_0,
                    R.drawable.spaceship6_0,
                    R.drawable.spaceship7_0,
                    R.drawable.spaceship8_0,
                    R.drawable.spaceship9_0,
            };
        }

        @Override
        public PointF[] getPositions() {
            // Entries 0 and 5 share x 376.523 and differ only in y, 232.767 against 312.700.
            return new PointF[]{
                    new PointF(376.523f, 232.767f),
                    new PointF(168.752f, 302.161f),
                    new PointF(413.527f, 124.074f),
                    new PointF(593.120f, 269.020f),
                    new PointF(245.583f, 160.895f),
                    new PointF(376.523f, 312.700f),
                    new PointF(528.834f, 152.540f),
                    new PointF(266.759f, 297.377f),
                    new PointF(493.770f, 275.124f),
                    new PointF(338.565f, 127.612f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds 0, 1 and 3, leaving 2 to row 1, and row 2 holds 4 and 5. Rows 3, 8 and 9
            // are empty, and each index 0 to 9 appears exactly once across the ten rows.
            return new int[][]{
                    {0, 1, 3},
                    {2},
                    {4, 5},
                    new int[0],
                    {6},
                    {9},
                    {7},
                    {8},
                    new int[0],
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1. Index 3 is a metallic impact and index 9 a cartoon impact, both
            // found only in this level.
            return new int[]{R.raw.a008727298_metallic_bonk, R.raw.a021480957_pop, R.raw.piece_whissle_1, R.raw.a056209706_metallic_impact_05,
                    R.raw.a021485081_slide_down, R.raw.piece_dang_1, R.raw.puzzle9_pop, R.raw.piece_whissle_3,
                    R.raw.a026657418_mouth_pop_005, R.raw.a032371176_cartoon_impact_02};
        }

        @Override
        public Point[] getCenters() {
            // Entries 2 and 4, (152, 245) and (189, 245), put 245 on y, while entries 0, 5 and 6
            // put it on x.
            return new Point[]{
                    new Point(245, 152),
                    new Point(233, 247),
                    new Point(152, 245),
                    new Point(247, 191),
                    new Point(189, 245),
                    new Point(245, 121),
                    new Point(245, 227),
                    new Point(161, 263),
                    new Point(191, 217),
                    new Point(169, 267)};
        }
    }

    /**
     * Six pieces, indices 0 to 5, with six entries from each per-piece getter; created for
     * PUZZLE_10.
     */
    private static class DinosPuzzle extends PuzzleLayout {
        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_flyingobjects_2_background;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is dinos{i}_s, paired by index with dinos{i}_1 and dinos{i}_0 in the other
            // two id arrays.
            return new int[]{
                    R.drawable.dinos0_s,
                    R.drawable.dinos1_s,
                    R.drawable.dinos2_s,
                    R.drawable.dinos3_s,
                    R.drawable.dinos4_s,
                    R.drawable.dinos5_s,
            };
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entries 2 and 3 share y 6.96, and entry 0 has the smallest x in the file's small
            // positions, 1203.52.
            return new PointF[]{
                    new PointF(1203.52f, 79.11f),
                    new PointF(1222.54f, 48.87f),
                    new PointF(1261.21f, 6.96f),
                    new PointF(1271.89f, 6.96f),
                    new PointF(1213.52f, 71.32f),
                    new PointF(1221.52f, 64.87f),
            };
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.dinos0_1,
                    R.drawable.dinos1_1,
                    R.drawable.dinos2_1,
                    R.drawable.dinos3_1,
                    R.drawable.dinos4_1,
                    R.drawable.dinos5_1};
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 1 and 5 share y 179, at x 294 and 327. Entry 0 at (425, 169) has the largest
            // x.
            return new Point[]{
                    new Point(425, 169),
                    new Point(294, 179),
                    new Point(250, 344),
                    new Point(143, 326),
                    new Point(398, 191),
                    new Point(327, 179)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.dinos0_0,
                    R.drawable.dinos1_0,
                    R.drawable.dinos2_0,
                    R.drawable.dinos3_0,
                    R.drawable.dinos4_0,
                    R.drawable.dinos5_0,
            };
        }

        @Override
        public PointF[] getPositions() {
            // Entry 4 has the largest y, 348.886, and entry 1 the smallest, 81.623.
            return new PointF[]{
                    new PointF(306.459f, 258.671f),
                    new PointF(406.469f, 81.623f),
                    new PointF(474.887f, 302.323f),
                    new PointF(297.191f, 134.730f),
                    new PointF(313.186f, 348.886f),
                    new PointF(414.691f, 171.322f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds 0 and 1, then each row from 1 to 4 holds exactly one index, one above
            // its own row number; only row 5 is empty. Each index 0 to 5 appears once.
            return new int[][]{
                    {0, 1},
                    {2},
                    {3},
                    {4},
                    {5},
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1. Index 5 is cat_blink1, a sound used only in this level.
            return new int[]{R.raw.a021480957_pop, R.raw.a008906316_zing_cartoon, R.raw.a008727298_metallic_bonk, R.raw.piece_whissle_1,
                    R.raw.piece_whissle_3, R.raw.cat_blink1};
        }

        @Override
        public Point[] getCenters() {
            // Entries 0, 4 and 5 put x at 245; entries 2 and 3 put 245 on y, and entry 1 sits at
            // (247, 157).
            return new Point[]{
                    new Point(245, 105),
                    new Point(247, 157),
                    new Point(182, 245),
                    new Point(116, 245),
                    new Point(245, 124),
                    new Point(245, 141)};
        }
    }

    /**
     * Twelve pieces, indices 0 to 11, with twelve entries from each per-piece getter; created for
     * PUZZLE_9.
     */
    private static class CityBalloonPuzzle extends PuzzleLayout {
        @Override
        int getBackgroundRes() {
            // Returns a _default variant where other levels return a numbered background name; the
            // id is used as is, with nothing here choosing between variants.
            return R.drawable.iphone5_balloon_city_background_default;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is city_balloon{i}_s, paired by index with city_balloon{i}_1 and
            // city_balloon{i}_0.
            return new int[]{
                    R.drawable.city_balloon0_s,
                    R.drawable.city_balloon1_s,
                    R.drawable.city_balloon2_s,
                    R.drawable.city_balloon3_s,
                    R.drawable.city_balloon4_s,
                    R.drawable.city_balloon5_s,
                    R.drawable.city_balloon6_s,
                    R.drawable.city_balloon7_s,
                    R.drawable.city_balloon8_s,
                    R.drawable.city_balloon9_s,
                    R.drawable.city_balloon10_s,
                    R.drawable.city_balloon11_s,
            };
        }

        @Override
        public PointF[] getSmallPositions() {
            // Five entries share x 1223.52 (indices 0, 2, 5, 7 and 10). Entry 4 at x 1298.74 is
            // the largest small-piece x in any layout here.
            return new PointF[]{
                    new PointF(1223.52f, 22.93f),
                    new PointF(1219.52f, 30.41f),
                    new PointF(1223.52f, 24.32f),
                    new PointF(1231.65f, 8.96f),
                    new PointF(1298.74f, 8.96f),
                    new PointF(1223.52f, 30.33f),
                    new PointF(1263.87f, 8.96f),
                    new PointF(1223.52f, 37.72f),
                    new PointF(1279.65f, 8.96f),
                    new PointF(1226.52f, 15.96f),
                    new PointF(1223.52f, 22.26f),
                    new PointF(1275.41f, 6.96f)};

        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.city_balloon0_1,
                    R.drawable.city_balloon1_1,
                    R.drawable.city_balloon2_1,
                    R.drawable.city_balloon3_1,
                    R.drawable.city_balloon4_1,
                    R.drawable.city_balloon5_1,
                    R.drawable.city_balloon6_1,
                    R.drawable.city_balloon7_1,
                    R.drawable.city_balloon8_1,
                    R.drawable.city_balloon9_1,
                    R.drawable.city_balloon10_1,
                    R.drawable.city_balloon11_1,
            };
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 4, 8 and 11 share y 339, at x 129, 144 and 185.
            return new Point[]{
                    new Point(267, 234),
                    new Point(290, 220),
                    new Point(274, 232),
                    new Point(245, 264),
                    new Point(129, 339),
                    new Point(270, 219),
                    new Point(188, 316),
                    new Point(280, 209),
                    new Point(144, 339),
                    new Point(209, 209),
                    new Point(263, 232),
                    new Point(185, 339)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.city_balloon0_0,
                    R.drawable.city_balloon1_0,
                    R.drawable.city_balloon2_0,
                    R.drawable.city_balloon3_0,
                    R.drawable.city_balloon4_0,
                    R.drawable.city_balloon5_0,
                    R.drawable.city_balloon6_0,
                    R.drawable.city_balloon7_0,
                    R.drawable.city_balloon8_0,
                    R.drawable.city_balloon9_0,
                    R.drawable.city_balloon10_0,
                    R.drawable.city_balloon11_0,
            };
        }

        @Override
        public PointF[] getPositions() {
            // Entries 4 and 8 share y 99.562 and differ in x, 318.531 against 250.100.
            return new PointF[]{
                    new PointF(395.158f, 321.408f),
                    new PointF(102.340f, 131.012f),
                    new PointF(518.489f, 88.450f),
                    new PointF(643.813f, 292.320f),
                    new PointF(318.531f, 99.562f),
                    new PointF(393.497f, 265.614f),
                    new PointF(188.609f, 312.688f),
                    new PointF(105.018f, 202.366f),
                    new PointF(250.100f, 99.562f),
                    new PointF(473.351f, 162.930f),
                    new PointF(634.844f, 244.918f),
                    new PointF(233.366f, 319.290f)};
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds four indices, 0 to 3, and rows 1 to 9 apart from row 7 hold one each.
            // Rows 7, 10 and 11 are empty, and each index 0 to 11 appears once. The comma after
            // the last row is legal in a Java array initializer and adds no element.
            return new int[][]{
                    {0, 1, 2, 3},
                    {6},
                    {7},
                    {4},
                    {5},
                    {10},
                    {8},
                    new int[0],
                    {9},
                    {11},
                    new int[0],
                    new int[0],};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1. piece_whissle_1 appears at indices 3 and 10, and piece_whissle_6 at
            // 5 and 11.
            return new int[]{R.raw.a021480957_pop, R.raw.a049369294_cartoon_pop_01, R.raw.a008727298_metallic_bonk, R.raw.piece_whissle_1,
                    R.raw.piece_whissle_4, R.raw.piece_whissle_6, R.raw.puzzle9_pop, R.raw.a021485081_slide_whistle_down_2_part1,
                    R.raw.itemsuccess, R.raw.piece_dang_1, R.raw.piece_whissle_1, R.raw.piece_whissle_6};
        }

        @Override
        public Point[] getCenters() {
            // Six of the twelve centers put x at 245 (entries 0, 1, 2, 5, 7 and 10). The trailing
            // comma adds no thirteenth element.
            return new Point[]{
                    new Point(245, 217),
                    new Point(245, 190),
                    new Point(245, 210),
                    new Point(229, 245),
                    new Point(103, 245),
                    new Point(245, 202),
                    new Point(152, 245),
                    new Point(245, 187),
                    new Point(113, 245),
                    new Point(231, 231),
                    new Point(245, 218),
                    new Point(141, 245),};
        }
    }

    /**
     * Seven pieces, indices 0 to 6, with seven entries from each per-piece getter; created for
     * PUZZLE_11.
     */
    private static class AirplanePuzzle extends PuzzleLayout {


        /**
         * Returns the same id as CloudWorldPuzzle.getBackgroundRes, so these two levels show the
         * same background.
         */
        @Override
        int getBackgroundRes() {
            return R.drawable.iphone5_cloudworld_background0;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is airplane_balloon{i}_s, paired by index with airplane_balloon{i}_1 and
            // airplane_balloon{i}_0.
            return new int[]{
                    R.drawable.airplane_balloon0_s,
                    R.drawable.airplane_balloon1_s,
                    R.drawable.airplane_balloon2_s,
                    R.drawable.airplane_balloon3_s,
                    R.drawable.airplane_balloon4_s,
                    R.drawable.airplane_balloon5_s,
                    R.drawable.airplane_balloon6_s};
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entries 0 and 5 share x 1219.52, and entry 4 has the largest y, 88.53.
            return new PointF[]{
                    new PointF(1219.52f, 57.07f),
                    new PointF(1233.08f, 2.96f),
                    new PointF(1235.23f, 8.96f),
                    new PointF(1217.52f, 61.45f),
                    new PointF(1223.52f, 88.53f),
                    new PointF(1219.52f, 81.84f),
                    new PointF(1225.52f, 61.13f)};
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.airplane_balloon0_1,
                    R.drawable.airplane_balloon1_1,
                    R.drawable.airplane_balloon2_1,
                    R.drawable.airplane_balloon3_1,
                    R.drawable.airplane_balloon4_1,
                    R.drawable.airplane_balloon5_1,
                    R.drawable.airplane_balloon6_1};
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 0 and 5 share x 324 at y 188 and 118. Entry 3 at (426, 234) has the largest
            // x.
            return new Point[]{
                    new Point(324, 188),
                    new Point(262, 316),
                    new Point(304, 352),
                    new Point(426, 234),
                    new Point(338, 104),
                    new Point(324, 118),
                    new Point(337, 184)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.airplane_balloon0_0,
                    R.drawable.airplane_balloon1_0,
                    R.drawable.airplane_balloon2_0,
                    R.drawable.airplane_balloon3_0,
                    R.drawable.airplane_balloon4_0,
                    R.drawable.airplane_balloon5_0,
                    R.drawable.airplane_balloon6_0};
        }

        @Override
        public PointF[] getPositions() {
            // Entries 0 and 5 share almost the same x, 166.423 and 166.435, and entries 4 and 6
            // likewise sit near x 485.
            return new PointF[]{
                    new PointF(166.423f, 170.804f),
                    new PointF(335.361f, 146.502f),
                    new PointF(161.452f, 272.375f),
                    new PointF(585.324f, 324.772f),
                    new PointF(485.351f, 106.139f),
                    new PointF(166.435f, 117.601f),
                    new PointF(485.102f, 178.394f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds 0, 1 and 3, leaving 2 to row 1. Rows 4 and 6 are empty, row 5 holds 6,
            // and each index 0 to 6 appears exactly once.
            return new int[][]{
                    {0, 1, 3},
                    {2},
                    {4},
                    {5},
                    new int[0],
                    {6},
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1; index 5 reuses itemsuccess and index 6 reuses puzzle9_pop from other
            // levels.
            return new int[]{R.raw.piece_whissle_4, R.raw.a008727298_metallic_bonk, R.raw.a008906316_zing_cartoon, R.raw.piece_whissle_1,
                    R.raw.piece_whissle_3, R.raw.itemsuccess, R.raw.puzzle9_pop};
        }

        @Override
        public Point[] getCenters() {
            // Five of the seven centers put x at 245 (entries 0, 3, 4, 5 and 6). Entries 1 and 2
            // put 245 on y instead.
            return new Point[]{
                    new Point(245, 149),
                    new Point(206, 245),
                    new Point(214, 245),
                    new Point(245, 140),
                    new Point(245, 86),
                    new Point(245, 99),
                    new Point(245, 141)};
        }
    }

    /**
     * Fourteen pieces, indices 0 to 13, with fourteen entries from each per-piece getter; created
     * for PUZZLE_12.
     */
    private static class WinterAliensPuzzle extends PuzzleLayout {
        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_hidenseek_2_puzzle_background2;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is winteraliens{i}_s, paired by index with winteraliens{i}_1 and
            // winteraliens{i}_0.
            return new int[]{
                    R.drawable.winteraliens0_s, R.drawable.winteraliens1_s, R.drawable.winteraliens2_s,
                    R.drawable.winteraliens3_s, R.drawable.winteraliens4_s, R.drawable.winteraliens5_s, R.drawable.winteraliens6_s,
                    R.drawable.winteraliens7_s, R.drawable.winteraliens8_s, R.drawable.winteraliens9_s, R.drawable.winteraliens10_s,
                    R.drawable.winteraliens11_s, R.drawable.winteraliens12_s, R.drawable.winteraliens13_s};
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entries 1 and 10 sit at nearly the same y, 3.98 and 3.97. Entry 6 has the largest y,
            // 45.81.
            return new PointF[]{
                    new PointF(1223.52f, 11.67f),
                    new PointF(1220.94f, 3.98f),
                    new PointF(1257.48f, 43.40f),
                    new PointF(1227.17f, 6.96f),
                    new PointF(1215.52f, 21.37f),
                    new PointF(1217.52f, 8.96f),
                    new PointF(1213.52f, 45.81f),
                    new PointF(1235.7f, 10.96f),
                    new PointF(1219.52f, 35.02f),
                    new PointF(1214.53f, 7.47f),
                    new PointF(1212.05f, 3.97f),
                    new PointF(1223.52f, 6.52f),
                    new PointF(1253.34f, 8.96f),
                    new PointF(1223.52f, 26.25f),
            };
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.winteraliens0_1,
                    R.drawable.winteraliens1_1, R.drawable.winteraliens2_1, R.drawable.winteraliens3_1, R.drawable.winteraliens4_1,
                    R.drawable.winteraliens5_1, R.drawable.winteraliens6_1, R.drawable.winteraliens7_1, R.drawable.winteraliens8_1,
                    R.drawable.winteraliens9_1, R.drawable.winteraliens10_1, R.drawable.winteraliens11_1, R.drawable.winteraliens12_1,
                    R.drawable.winteraliens13_1};
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 3 and 13 share y 304, and entries 3 and 5 share x 285. Entry 12 has the
            // largest y, 442.
            return new Point[]{
                    new Point(316, 309),
                    new Point(329, 347),
                    new Point(189, 172),
                    new Point(285, 304),
                    new Point(447, 409),
                    new Point(285, 285),
                    new Point(309, 221),
                    new Point(267, 302),
                    new Point(344, 282),
                    new Point(243, 244),
                    new Point(260, 239),
                    new Point(309, 300),
                    new Point(340, 442),
                    new Point(354, 304),
            };
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.winteraliens0_0, R.drawable.winteraliens1_0, R.drawable.winteraliens2_0,
                    R.drawable.winteraliens3_0, R.drawable.winteraliens4_0, R.drawable.winteraliens5_0, R.drawable.winteraliens6_0,
                    R.drawable.winteraliens7_0, R.drawable.winteraliens8_0, R.drawable.winteraliens9_0, R.drawable.winteraliens10_0,
                    R.drawable.winteraliens11_0, R.drawable.winteraliens12_0, R.drawable.winteraliens13_0};
        }

        @Override
        public PointF[] getPositions() {
            // Entries 3 and 9 sit near x 670, 670.720 and 667.034, with y 264.798 against 323.676.
            return new PointF[]{
                    new PointF(380.084f, 90.742f),
                    new PointF(152.482f, 189.556f),
                    new PointF(415.437f, 230.405f),
                    new PointF(670.720f, 264.798f),
                    new PointF(115.707f, 262.733f),
                    new PointF(425.330f, 120.192f),
                    new PointF(414.990f, 344.729f),
                    new PointF(164.102f, 333.666f),
                    new PointF(335.209f, 209.736f),
                    new PointF(667.034f, 323.676f),
                    new PointF(209.325f, 348.983f),
                    new PointF(300.778f, 207.196f),
                    new PointF(557.232f, 254.510f),
                    new PointF(161.811f, 211.068f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds four indices (0, 1, 3 and 6) and row 5 holds three (7, 9 and 12). Rows
            // 4, 7, 11, 12 and 13 are empty, and each index 0 to 13 appears exactly once.
            return new int[][]{
                    {0, 1, 3, 6},
                    {2},
                    {4},
                    {5},
                    new int[0],
                    {7, 9, 12},
                    {8},
                    new int[0],
                    {13},
                    {10},
                    {11},
                    new int[0],
                    new int[0],
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1. snow_hit_1 appears at indices 4 and 9, itemsuccess at 5 and 13, and
            // piece_whissle_4 at 0 and 12.
            return new int[]{
                    R.raw.piece_whissle_4, R.raw.a021480957_pop, R.raw.a008727298_metallic_bonk,
                    R.raw.piece_whissle_1, R.raw.snow_hit_1, R.raw.itemsuccess, R.raw.puzzle9_pop, R.raw.puzzle13_jihaa, R.raw.a026657418_mouth_pop_005,
                    R.raw.snow_hit_1, R.raw.snow_bighit_hit, R.raw.a066804086_fight_body_falls_wood_body_fal, R.raw.piece_whissle_4, R.raw.itemsuccess
            };
        }

        @Override
        public Point[] getCenters() {
            // Entries 2, 9 and 10, (189, 172), (243, 244) and (260, 239), equal the medium
            // positions at the same indices. Entry 5 sits at (245, 245).
            return new Point[]{
                    new Point(245, 240),
                    new Point(234, 247),
                    new Point(189, 172),
                    new Point(230, 245),
                    new Point(245, 224),
                    new Point(245, 245),
                    new Point(245, 175),
                    new Point(217, 245),
                    new Point(245, 201),
                    new Point(243, 244),
                    new Point(260, 239),
                    new Point(245, 238),
                    new Point(189, 245),
                    new Point(245, 210)
            };
        }
    }

    /**
     * Ten pieces, indices 0 to 9, with ten entries from each per-piece getter; created for
     * PUZZLE_13.
     */
    private static class VehiclesPuzzle extends PuzzleLayout {
        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_ballons_vehicles_puzzle_background0;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is vehicles_balloon{i}_s, paired by index with vehicles_balloon{i}_1 and
            // vehicles_balloon{i}_0.
            return new int[]{
                    R.drawable.vehicles_balloon0_s,
                    R.drawable.vehicles_balloon1_s,
                    R.drawable.vehicles_balloon2_s,
                    R.drawable.vehicles_balloon3_s,
                    R.drawable.vehicles_balloon4_s,
                    R.drawable.vehicles_balloon5_s,
                    R.drawable.vehicles_balloon6_s,
                    R.drawable.vehicles_balloon7_s,
                    R.drawable.vehicles_balloon8_s,
                    R.drawable.vehicles_balloon9_s,
            };
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entries 2 and 6 sit at nearly the same y, 77.04 and 77.24. Entry 3 has the smallest
            // x, 1209.55.
            return new PointF[]{
                    new PointF(1268.37f, 8.96f),
                    new PointF(1257.79f, 7.98f),
                    new PointF(1223.52f, 77.04f),
                    new PointF(1209.55f, 37.42f),
                    new PointF(1215.52f, 39.06f),
                    new PointF(1244.24f, 10.96f),
                    new PointF(1217.52f, 77.24f),
                    new PointF(1267.27f, 10.96f),
                    new PointF(1217.52f, 15.68f),
                    new PointF(1223.52f, 68.24f),
            };
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.vehicles_balloon0_1,
                    R.drawable.vehicles_balloon1_1,
                    R.drawable.vehicles_balloon2_1,
                    R.drawable.vehicles_balloon3_1,
                    R.drawable.vehicles_balloon4_1,
                    R.drawable.vehicles_balloon5_1,
                    R.drawable.vehicles_balloon6_1,
                    R.drawable.vehicles_balloon7_1,
                    R.drawable.vehicles_balloon8_1,
                    R.drawable.vehicles_balloon9_1,
            };
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 2 and 6, (378, 135) and (353, 150), are the two with the smallest y.
            return new Point[]{
                    new Point(215, 352),
                    new Point(178, 286),
                    new Point(378, 135),
                    new Point(230, 170),
                    new Point(274, 206),
                    new Point(207, 271),
                    new Point(353, 150),
                    new Point(181, 320),
                    new Point(289, 277),
                    new Point(416, 204),
            };
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.vehicles_balloon0_0,
                    R.drawable.vehicles_balloon1_0,
                    R.drawable.vehicles_balloon2_0,
                    R.drawable.vehicles_balloon3_0,
                    R.drawable.vehicles_balloon4_0,
                    R.drawable.vehicles_balloon5_0,
                    R.drawable.vehicles_balloon6_0,
                    R.drawable.vehicles_balloon7_0,
                    R.drawable.vehicles_balloon8_0,
                    R.drawable.vehicles_balloon9_0,
            };
        }

        @Override
        public PointF[] getPositions() {
            // Entries 2 and 6 share almost the same x, 119.448 and 119.487, and entries 4 and 8
            // likewise sit near x 603.5.
            return new PointF[]{
                    new PointF(182.754f, 126.508f),
                    new PointF(408.007f, 274.318f),
                    new PointF(119.448f, 345.367f),
                    new PointF(443.730f, 138.280f),
                    new PointF(603.949f, 265.265f),
                    new PointF(311.611f, 262.839f),
                    new PointF(119.487f, 299.091f),
                    new PointF(224.338f, 118.348f),
                    new PointF(603.450f, 313.934f),
                    new PointF(470.485f, 62.304f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds 0, 1, 2 and 4, leaving 3 to row 1. Rows 2, 8 and 9 are empty, and each
            // index 0 to 9 appears exactly once across the ten rows.
            return new int[][]{
                    {0, 1, 2, 4},
                    {3},
                    new int[0],
                    {6},
                    {5},
                    {7},
                    {9},
                    {8},
                    new int[0],
                    new int[0]
            };
        }

        @Override
        public int[] getSoundIds() {
            // The last entry, for piece 9, is -1, so that piece plays no sound. Indices 5 and 6
            // are a truck horn and a car horn.
            return new int[]{
                    R.raw.itemsuccess, R.raw.a021480957_pop, R.raw.a008727298_metallic_bonk,
                    R.raw.piece_whissle_1, R.raw.a008732519_comedywhistle, R.raw.a008896732_truck_horn_1_real, R.raw.car_horn_1_real, R.raw.a026657418_mouth_pop_005, R.raw.piece_whissle_3, -1
            };
        }

        @Override
        public Point[] getCenters() {
            // Entries 0 and 1, (155, 245) and (160, 247), are close, and entries 2 and 6 put x at
            // 245 with small y values, 97 and 112.
            return new Point[]{
                    new Point(155, 245),
                    new Point(160, 247),
                    new Point(245, 97),
                    new Point(253, 192),
                    new Point(245, 189),
                    new Point(192, 245),
                    new Point(245, 112),
                    new Point(146, 245),
                    new Point(245, 236),
                    new Point(245, 126)
            };
        }
    }

    /**
     * Eight pieces, indices 0 to 7, with eight entries from each per-piece getter; created for
     * PUZZLE_14.
     */
    private static class TreasureChestPuzzle extends PuzzleLayout {
        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_flyingobjects_6_background;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is treasurechest{i}_s, paired by index with treasurechest{i}_1 and
            // treasurechest{i}_0.
            return new int[]{
                    R.drawable.treasurechest0_s,
                    R.drawable.treasurechest1_s,
                    R.drawable.treasurechest2_s,
                    R.drawable.treasurechest3_s,
                    R.drawable.treasurechest4_s,
                    R.drawable.treasurechest5_s,
                    R.drawable.treasurechest6_s,
                    R.drawable.treasurechest7_s,
            };
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entry 6 has y -9.04, the most negative small-piece y in any layout here, so
            // placement code has to accept negative values. Entry 0 has the largest y, 69.88.
            return new PointF[]{
                    new PointF(1227.52f, 69.88f),
                    new PointF(1220.54f, 68.62f),
                    new PointF(1240.58f, 10.96f),
                    new PointF(1227.58f, 4.96f),
                    new PointF(1215.52f, 57.45f),
                    new PointF(1270.28f, 8.96f),
                    new PointF(1281.66f, -9.04f),
                    new PointF(1217.52f, 50.26f),
            };
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.treasurechest0_1,
                    R.drawable.treasurechest1_1,
                    R.drawable.treasurechest2_1,
                    R.drawable.treasurechest3_1,
                    R.drawable.treasurechest4_1,
                    R.drawable.treasurechest5_1,
                    R.drawable.treasurechest6_1,
                    R.drawable.treasurechest7_1,
            };
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 5 and 6 have the largest y, 447 and 444, and entry 7 the largest x, 408.
            return new Point[]{
                    new Point(377, 179),
                    new Point(343, 176),
                    new Point(261, 308),
                    new Point(319, 378),
                    new Point(316, 160),
                    new Point(245, 447),
                    new Point(200, 444),
                    new Point(408, 270),
            };
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.treasurechest0_0,
                    R.drawable.treasurechest1_0,
                    R.drawable.treasurechest2_0,
                    R.drawable.treasurechest3_0,
                    R.drawable.treasurechest4_0,
                    R.drawable.treasurechest5_0,
                    R.drawable.treasurechest6_0,
                    R.drawable.treasurechest7_0,
            };
        }

        @Override
        public PointF[] getPositions() {
            // Entry 6 has the largest x, 521.261, and entry 1 the largest y, 352.490.
            return new PointF[]{
                    new PointF(405.782f, 128.492f),
                    new PointF(489.198f, 352.490f),
                    new PointF(215.659f, 319.840f),
                    new PointF(391.400f, 213.961f),
                    new PointF(232.620f, 133.101f),
                    new PointF(342.519f, 284.811f),
                    new PointF(521.261f, 197.965f),
                    new PointF(247.854f, 240.798f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 1 holds 4 and row 2 holds 3, so a row need not hold the next index in order. Row
            // 4 holds 5 and 6, rows 3, 5 and 7 are empty, and each index 0 to 7 appears exactly
            // once.
            return new int[][]{
                    {0, 1, 2},
                    {4},
                    {3},
                    new int[0],
                    {5, 6},
                    new int[0],
                    {7},
                    new int[0]};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1; index 7 is piece_dang_1, also used in several other levels.
            return new int[]{R.raw.itemsuccess, R.raw.snow_hit_1, R.raw.a008727298_metallic_bonk, R.raw.a008732519_comedywhistle,
                    R.raw.a021480957_pop, R.raw.piece_whissle_4, R.raw.piece_whissle_1, R.raw.piece_dang_1};
        }

        @Override
        public Point[] getCenters() {
            // Entries 2 and 3, (211, 245) and (209, 245), are close, as are entries 1 and 4, (247,
            // 134) and (245, 132).
            return new Point[]{
                    new Point(245, 123),
                    new Point(247, 134),
                    new Point(211, 245),
                    new Point(209, 245),
                    new Point(245, 132),
                    new Point(139, 245),
                    new Point(117, 245),
                    new Point(245, 166)};
        }
    }

    /**
     * Ten pieces, indices 0 to 9, with ten entries from each per-piece getter; created for
     * PUZZLE_15, the last case in createPuzzle.
     */
    private static class MusicBalloonPuzzle extends PuzzleLayout {

        @Override
        public int getBackgroundRes() {
            return R.drawable.iphone5_ballons_music_puzzle_background0;
        }

        @Override
        public int[] getSmallIds() {
            // Entry i is music_balloon{i}_s, paired by index with music_balloon{i}_1 and
            // music_balloon{i}_0.
            return new int[]{
                    R.drawable.music_balloon0_s,
                    R.drawable.music_balloon1_s,
                    R.drawable.music_balloon2_s,
                    R.drawable.music_balloon3_s,
                    R.drawable.music_balloon4_s,
                    R.drawable.music_balloon5_s,
                    R.drawable.music_balloon6_s,
                    R.drawable.music_balloon7_s,
                    R.drawable.music_balloon8_s,
                    R.drawable.music_balloon9_s,
            };
        }

        @Override
        public PointF[] getSmallPositions() {
            // Entries 5 and 9 share x 1217.52, and entry 5 has the largest y, 56.88.
            return new PointF[]{
                    new PointF(1227.52f, 39.97f),
                    new PointF(1226.17f, 7.98f),
                    new PointF(1248.50f, 8.96f),
                    new PointF(1221.52f, 13.85f),
                    new PointF(1235.38f, 10.96f),
                    new PointF(1217.52f, 56.88f),
                    new PointF(1213.55f, 4.99f),
                    new PointF(1250.42f, 10.96f),
                    new PointF(1219.52f, 46.88f),
                    new PointF(1217.52f, 9.88f)};
        }

        @Override
        public int[] getMediumIds() {
            return new int[]{
                    R.drawable.music_balloon0_1,
                    R.drawable.music_balloon1_1,
                    R.drawable.music_balloon2_1,
                    R.drawable.music_balloon3_1,
                    R.drawable.music_balloon4_1,
                    R.drawable.music_balloon5_1,
                    R.drawable.music_balloon6_1,
                    R.drawable.music_balloon7_1,
                    R.drawable.music_balloon8_1,
                    R.drawable.music_balloon9_1,
            };
        }

        @Override
        public Point[] getMediumPositions() {
            // Entries 5 and 8 are both (290, 178). Entry 2 at (341, 434) has the largest y.
            return new Point[]{
                    new Point(262, 190),
                    new Point(247, 275),
                    new Point(341, 434),
                    new Point(274, 267),
                    new Point(288, 348),
                    new Point(290, 178),
                    new Point(239, 235),
                    new Point(201, 283),
                    new Point(290, 178),
                    new Point(271, 264)};
        }

        @Override
        public int[] getLargeIds() {
            return new int[]{
                    R.drawable.music_balloon0_0,
                    R.drawable.music_balloon1_0,
                    R.drawable.music_balloon2_0,
                    R.drawable.music_balloon3_0,
                    R.drawable.music_balloon4_0,
                    R.drawable.music_balloon5_0,
                    R.drawable.music_balloon6_0,
                    R.drawable.music_balloon7_0,
                    R.drawable.music_balloon8_0,
                    R.drawable.music_balloon9_0,
            };
        }

        @Override
        public PointF[] getPositions() {
            // Entries 5 and 8 share almost the same x, 616.780 and 616.606, with y 327.214 against
            // 237.892.
            return new PointF[]{
                    new PointF(521.167f, 155.160f),
                    new PointF(383.697f, 296.991f),
                    new PointF(112.119f, 198.077f),
                    new PointF(235.557f, 131.420f),
                    new PointF(331.246f, 309.698f),
                    new PointF(616.780f, 327.214f),
                    new PointF(419.375f, 108.781f),
                    new PointF(110.868f, 295.939f),
                    new PointF(616.606f, 237.892f),
                    new PointF(239.663f, 89.176f),
            };
        }

        @Override
        public int[][] getGroups() {
            // Row 0 holds 0, 1 and 2 and row 3 holds 4 and 5. Rows 5, 8 and 9 are empty, each
            // index 0 to 9 appears once, and the trailing comma adds no row.
            return new int[][]{
                    {0, 1, 2},
                    {3},
                    {6},
                    {4, 5},
                    {7},
                    new int[0],
                    {9},
                    {8},
                    new int[0],
                    new int[0],};
        }

        @Override
        public int[] getSoundIds() {
            // No entry is -1. Indices 6 and 7 are trumpet2 and violin2_short, and index 9 is
            // correctpiece, all found only in this level.
            return new int[]{R.raw.piece_whissle_1, R.raw.a021480957_pop, R.raw.piece_dang_1, R.raw.piece_whissle_6,
                    R.raw.a026657418_mouth_pop_005, R.raw.piece_whissle_3, R.raw.trumpet2, R.raw.violin2_short,
                    R.raw.piece_whissle_2, R.raw.correctpiece};
        }

        @Override
        public Point[] getCenters() {
            // Entries 5 and 8 are both (245, 157), matching their shared medium position, and
            // entries 3 and 9 are both (245, 239). The trailing comma adds no element.
            return new Point[]{
                    new Point(245, 183),
                    new Point(224, 247),
                    new Point(195, 245),
                    new Point(245, 239),
                    new Point(205, 245),
                    new Point(245, 157),
                    new Point(261, 257),
                    new Point(179, 245),
                    new Point(245, 157),
                    new Point(245, 239),};
        }
    }
}
