import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One test a job of the game, played through keys on the canvas from the main menu and back.
 * The first test sees the first run, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RotateItAppTest extends Game {

    private static int tile(int cell, int side) {
        return ((int[]) get("tileState"))[tileOf(cell, side)];
    }

    /** Waits for a live effect of a type and gives its cell as {row, col}. */
    private static int[] effect(int type) throws InterruptedException {
        int[][] effects = (int[][]) get("effects");
        int[] at = new int[2];
        waitFor(() -> {
            for (int[] effect : effects) {
                if (effect[0] == type) {
                    at[0] = effect[2];
                    at[1] = effect[3];
                    return true;
                }
            }
            return false;
        }, "a power-up of type " + type);
        return at;
    }

    @Test
    public void job01StartsOnTheMainMenuWithDefaultsOnAFirstRun() {
        assertTrue(app.soundOn);
        assertEquals(0, RotateItApp.backgroundIndex);
        assertEquals(0, RotateItApp.maxUnlocked);
        assertEquals(0, RotateItApp.tutorialStage);
        assertArrayEquals(new int[] {10000, 6000, 4500, 3000, 1500}, RotateItApp.highScores);
        assertEquals("JACK", RotateItApp.highNames[0]);
        assertArrayEquals(new int[5], RotateItApp.resumeState);
    }

    @Test
    public void job02MainMenuWrapsAndOpensEachScreen() throws Exception {
        moveMenu(UP, 5);
        moveMenu(DOWN, 0);
        int[] screens = {-9, -12, -13, -11, -14, 6};
        for (int item = 0; item < 6; item++) {
            for (int i = 1; i <= item; i++) {
                moveMenu(DOWN, i);
            }
            int screen = screens[item];
            press(F1, () -> app.state == screen || (screen == -9 && app.state == -15));
            press(F2, -1);
        }
    }

    @Test
    public void job03NewGamePicksDifficultyAndShape() throws Exception {
        RotateItApp.tutorialStage = 0;
        press(F1, () -> app.state == -9 || app.state == -15);
        if (app.state == -15) {
            moveMenu(DOWN, 1);
            press(F1, -9);
        }
        moveMenu(DOWN, 1);
        pressIgnored(F1);
        moveMenu(DOWN, 2);
        pressIgnored(F1);
        assertEquals(-9, app.state);
        // Unlocked as after 4000 points on the first difficulty (a field: that takes long).
        RotateItApp.tutorialStage = 2;
        press(F1, -10);
        assertEquals(4, RotateItApp.difficulty);
        press(F2, -1);

        int[] sides = {3, 4, 6};
        int[] cells = {28, 16, 16};
        for (int shape = 0; shape < 3; shape++) {
            newGame(0, shape);
            assertEquals(1, RotateItApp.difficulty);
            assertEquals(sides[shape], RotateItApp.polygonSides);
            assertEquals(cells[shape], RotateItApp.cellCount);
            press(F1, 29);
            quit();
        }
    }

    @Test
    public void job04PlayTurnsCellsClearsThemAndEndsTheLevel() throws Exception {
        newGame(0, 1);
        // While the level notice holds the game, the board is set so that turning cell 0 completes
        // cell 1 in colour 1.
        stripes();
        for (int side = 1; side < 4; side++) {
            colour(1, side, 1);
        }
        colour(0, 1, 1);
        press(F1, 29);

        pressIgnored(LEFT);
        pressIgnored(UP);
        assertEquals(0, RotateItApp.cursorCol);
        assertEquals(0, RotateItApp.cursorRow);
        press(RIGHT, () -> RotateItApp.cursorCol == 1);
        press(LEFT, () -> RotateItApp.cursorCol == 0);

        // Each side takes the colour of the side before it: left 3 (old bottom), top 2 (old left),
        // right 1 (old top), bottom 2 (old right).
        press(FIRE, () -> tile(0, 0) == 3);
        assertEquals(2, tile(0, 1));
        assertEquals(2, tile(0, 3));
        waitFor(() -> RotateItApp.badCount == 4 && RotateItApp.meter == 4, "cell 1 cleared into the meter");
        assertEquals(0, RotateItApp.goodCount);

        nextLevel();
        assertEquals(2, RotateItApp.level);
        assertArrayEquals(new int[] {1, 4, 20, 1}, Arrays.copyOf(RotateItApp.resumeState, 4));
        quit();
    }

    @Test
    public void job05PowerUpsShowANoticeOnceAndActWhenTheirCellMatches() throws Exception {
        // Seen for the first time again (a field: other tests may have seen them).
        app.achievements[0] = 0;
        app.achievements[4] = 0;
        play();
        nextLevel();
        playUntil(47);
        // The notice holds the game: the cell under the new highlight power-up is made complete.
        int[] at = effect(1);
        stripes();
        for (int side = 0; side < 4; side++) {
            colour(at[0] * 4 + at[1], side, 1);
        }
        press(F1, 29);
        waitFor(() -> RotateItApp.goodCount == 4 && RotateItApp.effectBonus == 1, "highlighted tiles cleared");
        effect(1);
        Thread.sleep(100);
        assertEquals(29, app.state);

        nextLevel();
        nextLevel();
        playUntil(51);
        int[] lock = effect(5);
        int cell = lock[0] * 4 + lock[1];
        stripes();
        // Placed on the lock by field while its notice holds the game.
        RotateItApp.cursorRow = lock[0];
        RotateItApp.cursorCol = lock[1];
        press(F1, 29);
        pressIgnored(FIRE);
        assertEquals(2, tile(cell, 0));
        pause();
        for (int side = 0; side < 4; side++) {
            colour(cell, side, 1);
        }
        press(F1, 29);
        waitFor(() -> RotateItApp.lockCount == 1, "the lock cleared");
        quit();
    }

    @Test
    public void job06EveryFourthLevelFromFiveIsABonusRound() throws Exception {
        play();
        nextLevel();
        nextLevel();
        nextLevel();
        // Even draws pick bonus mode 1, whose centre is out of play (a field: the mode is random).
        app.random = new Random() {
            public int nextInt() {
                return super.nextInt() & ~1;
            }
        };
        nextLevel();
        app.random = new Random();
        assertEquals(44, app.state);
        assertEquals(1, RotateItApp.gameMode);
        press(F1, 29);
        press(DOWN, () -> RotateItApp.cursorRow == 1);
        pressIgnored(RIGHT);
        assertEquals(0, RotateItApp.cursorCol);
        waitFor(() -> app.state == 34 || app.state == 35, "the bonus round's end");
        press(F1, () -> app.state == 29 && RotateItApp.gameMode == 0);
        assertEquals(5, RotateItApp.level);
        quit();
    }

    @Test
    public void job07TimedRunsOutAndSurvivalDrainsIntoGameOver() throws Exception {
        RotateItApp.tutorialStage = 2;
        newGame(1, 1);
        press(F1, 29);
        playUntil(33);
        assertTrue(RotateItApp.timeLeft <= 0);
        press(F1, -1);

        newGame(2, 1);
        press(F1, 29);
        playUntil(33);
        assertTrue(RotateItApp.meter <= 0);
        press(F1, -1);
    }

    @Test
    public void job08PauseResumesTogglesSoundAndQuitsWithTheLevelsCounts() throws Exception {
        play();
        press(F2, 31);
        boolean sound = app.soundOn;
        moveMenu(DOWN, 1);
        press(F1, () -> app.soundOn != sound);
        press(F1, () -> app.soundOn == sound);
        moveMenu(UP, 0);
        press(F1, 29);

        press(F2, 31);
        // Counts of the level in progress (a field: clearing tiles by hand takes long).
        RotateItApp.goodCount = 3;
        moveMenu(UP, 2);
        press(F1, 36);
        press(F2, 31);
        moveMenu(UP, 2);
        press(F1, 36);
        press(F1, 33);
        assertEquals(30, RotateItApp.score);
        press(F1, -1);
    }

    @Test
    public void job09ARankingScoreTakesANameAndSavesIt() throws Exception {
        play();
        pause();
        // A score that ranks (a field: it takes long to earn).
        RotateItApp.score = 20000;
        moveMenu(UP, 2);
        press(F1, 36);
        press(F1, 33);
        press(F1, -13);
        assertEquals(0, RotateItApp.scoreIndex);
        assertEquals("NAME", RotateItApp.highNames[0]);
        assertEquals(20000, RotateItApp.highScores[0]);
        press(DOWN, () -> RotateItApp.highNames[0].charAt(0) == 'O');
        press(RIGHT, () -> app.menuCursor == 1);
        press(UP, () -> RotateItApp.highNames[0].charAt(1) == 'Z');
        // The soft key label changes once the name is saved.
        press(F1, () -> "Menu".equals(GameCanvas.rightLabel));

        DataInputStream saved = record();
        saved.readBoolean();
        saved.readInt();
        saved.readShort();
        assertEquals("OZME", saved.readUTF());
        assertEquals(20000, saved.readInt());
        press(F2, -1);
        moveMenu(DOWN, 1);
        moveMenu(DOWN, 2);
        press(F1, -13);
        assertEquals(-1, RotateItApp.scoreIndex);
        press(F2, -1);
    }

    @Test
    public void job10ContinueRestoresTheSavedGame() throws Exception {
        newGame(0, 2);
        press(F1, 29);
        // Counts towards the saved score (a field: clearing tiles by hand takes long).
        RotateItApp.goodCount = 5;
        nextLevel();
        assertArrayEquals(new int[] {1, 6, 50, 1}, Arrays.copyOf(RotateItApp.resumeState, 4));
        quit();
        // Survival saves no progress and asks nothing.
        RotateItApp.tutorialStage = 2;
        newGame(2, 1);
        press(F1, 29);
        quit();

        press(F1, -15);
        moveMenu(DOWN, 1);
        press(F1, -9);
        press(F1, -16);
        press(F2, -15);
        press(F1, () -> app.state >= 29);
        playUntil(29);
        assertEquals(2, RotateItApp.level);
        assertEquals(6, RotateItApp.polygonSides);
        assertEquals(1, RotateItApp.difficulty);
        assertEquals(50, RotateItApp.score);
        quit();
    }

    @Test
    public void job11OptionsToggleSoundResetScoresAndCycleBackgrounds() throws Exception {
        for (int i = 1; i <= 3; i++) {
            moveMenu(DOWN, i);
        }
        press(F1, -11);
        boolean sound = app.soundOn;
        press(F1, () -> app.soundOn != sound);
        press(F1, () -> app.soundOn == sound);
        moveMenu(DOWN, 1);
        press(F1, 7);
        press(F2, -11);
        moveMenu(DOWN, 1);
        RotateItApp.highScores[0] = 99999;
        press(F1, 7);
        press(F1, -13);
        assertEquals(10000, RotateItApp.highScores[0]);
        press(F2, -1);

        for (int i = 1; i <= 3; i++) {
            moveMenu(DOWN, i);
        }
        press(F1, -11);
        moveMenu(DOWN, 1);
        moveMenu(DOWN, 2);
        for (int i = 1; i <= 6; i++) {
            int background = i % 6;
            BoardRenderer renderer = (BoardRenderer) get("renderer");
            press(F1, () -> RotateItApp.backgroundIndex == background && (background > 0) == (renderer.background != null));
        }
        press(F2, -1);
    }

    @Test
    public void job12HelpAndAboutScrollAndGoBack() throws Exception {
        moveMenu(DOWN, 1);
        press(F1, -12);
        scrollsDownAndUp();
        press(F2, -1);
        for (int i = 1; i <= 4; i++) {
            moveMenu(DOWN, i);
        }
        press(F1, -14);
        scrollsDownAndUp();
        press(F2, -1);
    }

    /** Down scrolls while held; a paint then holds the offset within the text. */
    private static void scrollsDownAndUp() throws Exception {
        press(DOWN, () -> canvas.scrollOffset > 0);
        Thread.sleep(100);
        assertTrue(canvas.scrollOffset > 0);
        press(UP, () -> canvas.scrollOffset == 0);
    }

    @Test
    public void job13KeyZeroStepsThroughUnlockedTracks() throws Exception {
        // No track unlocked yet (fields: other tests may have unlocked some).
        RotateItApp.maxUnlocked = 0;
        app.soundOn = true;
        play();
        press(KEY0, () -> RotateItApp.hintTimer > 0);
        assertEquals(0, RotateItApp.musicTrack);
        // A score that unlocks the first track (a field: it takes long to earn).
        RotateItApp.score = 1500;
        playUntil(41);
        assertEquals(1, RotateItApp.maxUnlocked);
        press(F1, 29);
        press(KEY0, () -> RotateItApp.musicTrack == 1);
        press(KEY0, () -> RotateItApp.musicTrack == 0);
        quit();
    }

    @Test
    public void job15LosingFocusPausesTheGame() throws Exception {
        play();
        // The host wakes one serviceRepaints caller a paint: one more paint wakes the game thread
        // too when the test's call stood in line with it.
        canvas.hideNotify();
        canvas.repaint();
        assertEquals(31, app.state);
        press(F1, 29);
        canvas.showNotify();
        canvas.repaint();
        assertEquals(31, app.state);
        press(F1, 29);
        quit();
    }
}
