/*
 * Lists the app's screens and, through createScreen, builds the fragment that shows each one.
 */
package com.calnedor.funfortoddlers;

enum Screen {
    SPLASH, GAME_TYPE_SELECT,

    PUZZLES_MENU,

    // puzzles
    PUZZLE, PUZZLE_2, PUZZLE_3, PUZZLE_4, PUZZLE_5, PUZZLE_6, PUZZLE_7, PUZZLE_8, PUZZLE_9, PUZZLE_10, PUZZLE_11, PUZZLE_12, PUZZLE_13, PUZZLE_14, PUZZLE_15;

    /**
     * PUZZLE_n numbering does not follow the fragment class names, and PUZZLES_MENU yields a
     * WholePieceFragment. Passing null throws NullPointerException at the enum switch.
     */
    public static BaseFragment createScreen(Screen screen) {
        switch (screen) {
        case SPLASH:
            return new SplashFragment();
        case PUZZLE:
            return new PuzzleFragment();
        case PUZZLE_2:
            return new GameFragment();
        case PUZZLE_3:
            return new MonsterPuzzleFragment();
        case PUZZLE_4:
            return new HideAndSeekFragment();
        case PUZZLE_5:
            return new PuzzleFragment4();
        case PUZZLES_MENU:
            return new WholePieceFragment();
        case PUZZLE_6:
            return new PuzzleBalloonFragment();
        case PUZZLE_7:
            return new PuzzleFragment2();
        case PUZZLE_8:
            return new SpaceshipPuzzleFragment();
        case PUZZLE_9:
            return new BalloonCityScene();
        case PUZZLE_10:
            return new DinoPuzzleFragment();
        case PUZZLE_11:
            return new BalloonPuzzleFragment();
        case PUZZLE_12:
            return new HideSnowPuzzleFragment();
        case PUZZLE_13:
            return new BalloonPuzzleFragment2();
        case PUZZLE_14:
            return new PuzzleFragment5();
        case PUZZLE_15:
            return new Puzzle15Screen();
        }
        // Reached only for GAME_TYPE_SELECT, the single constant without a case above.
        return new SplashFragment();
    }

}
