/*
 * Lists the fifteen puzzle levels, each tying a menu button image to a Screen, a position number
 * and whether it starts unlocked; createSession builds the puzzle layout for a level.
 */
package com.calnedor.funfortoddlers;

enum PuzzleLevelType {
    PUZZLE_1(R.drawable.menu_button_14, "puzzle0", Screen.PUZZLE, 0, true),
    PUZZLE_2(R.drawable.menu_button_20, "puzzle1", Screen.PUZZLE_2, 1, true),
    PUZZLE_3(R.drawable.menu_button_5,  "puzzle2", Screen.PUZZLE_3, 2, true),
    PUZZLE_4(R.drawable.menu_button_17, "puzzle3", Screen.PUZZLE_4, 3, true),
    PUZZLE_5(R.drawable.menu_button_9,  "puzzle4", Screen.PUZZLE_5, 4),
    PUZZLE_6(R.drawable.menu_button_13, "puzzle5", Screen.PUZZLE_6, 5),
    PUZZLE_7(R.drawable.menu_button_21, "puzzle6", Screen.PUZZLE_7, 6),
    PUZZLE_8(R.drawable.menu_button_1,  "puzzle7", Screen.PUZZLE_8, 7),
    PUZZLE_9(R.drawable.menu_button_16, "puzzle8", Screen.PUZZLE_9, 8),
    PUZZLE_10(R.drawable.menu_button_10,"puzzle9", Screen.PUZZLE_10, 9),
    PUZZLE_11(R.drawable.menu_button_2, "puzzle10",Screen.PUZZLE_11, 10),
    PUZZLE_12(R.drawable.menu_button_18,"puzzle11",Screen.PUZZLE_12, 11),
    PUZZLE_13(R.drawable.menu_button_19,"puzzle12",Screen.PUZZLE_13, 12),
    PUZZLE_14(R.drawable.menu_button_7, "puzzle13",Screen.PUZZLE_14, 13),
    PUZZLE_15(R.drawable.menu_button_15,"puzzle14",Screen.PUZZLE_15, 14);

    /**
     * True only for PUZZLE_1 to PUZZLE_4, which pass it explicitly.
     */
    public final boolean unlocked;
    public final int drawableId;
    public final Screen puzzleType;
    /**
     * Not final, so any code can change it; the initial values run from 0 to 14 in declaration
     * order.
     */
    public int order;

    /**
     * The four-argument form leaves the level locked.
     */
    PuzzleLevelType(int drawableId, String label, Screen puzzleType, int order) {
        this(drawableId, label, puzzleType, order, false);
    }

    // The label is accepted but not stored
    PuzzleLevelType(int drawableId, String label, Screen puzzleType, int order, boolean unlocked) {
        this.drawableId = drawableId;
        this.puzzleType = puzzleType;
        this.order = order;
        this.unlocked = unlocked;
    }

    /**
     * Passes this constant to PuzzleLayout.createPuzzle, which builds the session.
     */
    public PuzzleLayout createSession() {
        return PuzzleLayout.createPuzzle(this);
    }
}
