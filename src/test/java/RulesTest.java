/*
 * Checks single rules of RotateItApp and GameCanvas by calling their methods, some private through
 * reflection, on the game that the Game base class boots, then reading fields back. Tests that
 * change the board start a new game and run their checks while the level 1 notice (state 42) holds
 * the game thread, then play on and quit to the main menu. Several tests put back the fields they
 * bent, such as difficulty, scoreIndex or the board colours, so the game left running goes on from
 * ordinary values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The rules the jobs rest on, through the game's own methods on a running game. */
public class RulesTest extends Game {

    @Test
    public void rankScoreOpensTheRowBelowTiesAndShiftsTheRestDown() {
        RotateItApp.highScores = new int[] {500, 400, 300, 200, 100};
        RotateItApp.highNames = new String[] {"A", "B", "C", "D", "E"};
        RotateItApp.score = 300;
        // Ties rank below the equal score: with 300 already in row 2, a score of 300 opens row 3,
        // and rows 3 on move down one, so 100 drops out while row 3 still holds D and 200.
        assertEquals(1, app.rankScore());
        assertEquals(3, RotateItApp.scoreIndex);
        assertArrayEquals(new int[] {500, 400, 300, 200, 200}, RotateItApp.highScores);
        assertArrayEquals(new String[] {"A", "B", "C", "D", "D"}, RotateItApp.highNames);

        RotateItApp.highScores = new int[] {500, 400, 300, 200, 100};
        RotateItApp.score = 100;
        // A score equal to the last row ranks nowhere, since ties go below it.
        assertEquals(0, app.rankScore());
        // A score of 0 does not rank even above rows of -1, and the table is left as it was.
        RotateItApp.highScores = new int[] {-1, -1, -1, -1, -1};
        RotateItApp.score = 0;
        assertEquals(0, app.rankScore());
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1}, RotateItApp.highScores);
        // Back to -1, the value the high score screen has with no new row (job09).
        RotateItApp.scoreIndex = -1;
    }

    @Test
    public void syncRecordStoreReadsBackEveryFieldItWrote() throws Exception {
        // The byte is the mode: 1 writes the fields to the record store, 0 reads them back.
        Class<?>[] mode = {byte.class};
        app.soundOn = false;
        RotateItApp.backgroundIndex = 3;
        RotateItApp.maxUnlocked = 2;
        RotateItApp.tutorialStage = 2;
        RotateItApp.highNames = new String[] {"ANNA", "BOB", "CY", "DI", "ED"};
        RotateItApp.highScores = new int[] {50, 40, 30, 20, 10};
        for (int i = 0; i < 11; i++) {
            app.achievements[i] = i + 1;
        }
        RotateItApp.resumeState = new int[] {4, 6, 900, 2, 7};
        invoke("syncRecordStore", mode, (byte) 1);

        // Every field is changed before the read, so each assert proves a read and not a leftover.
        app.soundOn = true;
        RotateItApp.backgroundIndex = 0;
        RotateItApp.maxUnlocked = 0;
        RotateItApp.tutorialStage = 0;
        RotateItApp.musicTrack = 0;
        RotateItApp.highNames = new String[5];
        RotateItApp.highScores = new int[5];
        app.achievements = new int[11];
        RotateItApp.resumeState = new int[5];
        invoke("syncRecordStore", mode, (byte) 0);

        assertFalse(app.soundOn);
        assertEquals(3, RotateItApp.backgroundIndex);
        assertEquals(2, RotateItApp.maxUnlocked);
        // musicTrack is set to 0 before the read and comes back as 2, the value of maxUnlocked.
        assertEquals(2, RotateItApp.musicTrack);
        assertEquals(2, RotateItApp.tutorialStage);
        assertArrayEquals(new String[] {"ANNA", "BOB", "CY", "DI", "ED"}, RotateItApp.highNames);
        assertArrayEquals(new int[] {50, 40, 30, 20, 10}, RotateItApp.highScores);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11}, app.achievements);
        assertArrayEquals(new int[] {4, 6, 900, 2, 7}, RotateItApp.resumeState);
        // Back to the first-run background and empty resume state that job01 checks.
        RotateItApp.backgroundIndex = 0;
        RotateItApp.resumeState = new int[5];
    }

    /** Runs rules that change the board while the level 1 notice holds the game thread. */
    private static void whileLevelNoticeHolds(Runnable rules) throws Exception {
        newGame(0, 1);
        rules.run();
        // Whatever state the rules leave, 42 is set so that the press below leads from the notice
        // into play, 29.
        app.state = 42;
        press(F1, 29);
        quit();
    }

    @Test
    public void spawnEffectFiltersTypesAndDropsRequestsPastAFullPool() throws Exception {
        whileLevelNoticeHolds(() -> {
            // At difficulty 1, types 3, 9 and 2 spawn nothing; at difficulty 2, types 9 and 2 each
            // add one.
            int live = RotateItApp.activeEffects;
            app.spawnEffect(3, 0, 0, 0);
            app.spawnEffect(9, 0, 1, 0);
            app.spawnEffect(2, 0, 2, 0);
            assertEquals(live, RotateItApp.activeEffects);
            RotateItApp.difficulty = 2;
            app.spawnEffect(9, 0, 1, 0);
            app.spawnEffect(2, 0, 2, 0);
            assertEquals(live + 2, RotateItApp.activeEffects);
            // Eight type 5 requests over rows 1 and 2 add only five.
            for (int col = 0; col < 4; col++) {
                app.spawnEffect(5, 1, col, 0);
                app.spawnEffect(5, 2, col, 0);
            }
            assertEquals(live + 7, RotateItApp.activeEffects);
            // Twenty-five of the forty requests land; the count then stays at live + 32 and the
            // rest are dropped.
            for (int i = 0; i < 40; i++) {
                app.spawnEffect(10, 3, 3, 0);
            }
            assertEquals(live + 32, RotateItApp.activeEffects);
            // Back to the difficulty newGame(0, ...) set, 1 as job03 checks.
            RotateItApp.difficulty = 1;
        });
    }

    private static int meterAfter(int gameMode, int meter, int good, int bad) {
        RotateItApp.gameMode = gameMode;
        RotateItApp.meter = meter;
        RotateItApp.goodCount = good;
        RotateItApp.badCount = bad;
        // With the previous counts at 0, all of good and bad count as new.
        app.prevGoodCount = 0;
        app.prevBadCount = 0;
        // A tile one tick from the end of its clear settles the counts into the meter.
        ((int[]) get("tileTimer"))[0] = 13;
        app.updateCells();
        return RotateItApp.meter;
    }

    @Test
    public void updateCellsAddsTwoAGoodTileAndOneABadOneWithinZeroTo100() throws Exception {
        whileLevelNoticeHolds(() -> {
            // 8 = 2 × 3 good + 1 × 2 bad; from 95 the same 8 would reach 103 and is held at 100.
            assertEquals(8, meterAfter(0, 0, 3, 2));
            assertEquals(100, meterAfter(0, 95, 3, 2));
            // With gameMode 2 a bad tile takes one off instead: 10 + 2 − 3 = 9, and 1 + 0 − 3 = −2
            // is held at 0.
            assertEquals(9, meterAfter(2, 10, 1, 3));
            assertEquals(0, meterAfter(2, 1, 0, 3));
            // Zero counts leave the meter at 0 for the play that follows.
            meterAfter(0, 0, 0, 0);
        });
    }

    @Test
    public void getStringSwapsPowerUpTwoOnSurvivalAndMarksIndicesPastTheTable() {
        // At difficulty 4, string 65 is the same text as string 53; at difficulty 1 it differs.
        RotateItApp.difficulty = 4;
        assertEquals(canvas.getString(65), canvas.getString(53));
        RotateItApp.difficulty = 1;
        assertFalse(canvas.getString(65).equals(canvas.getString(53)));
        // An index past the table comes back as a question mark followed by the index.
        assertEquals("?78", canvas.getString(78));
    }

    @Test
    public void drawWrappedTextKeepsTheScrollWithinTheText() {
        // One word a line at width 20: ten lines, four shown, so the scroll runs 0 to 6.
        String text = "one two three four five six seven eight nine ten";
        Graphics g = Image.createImage(128, 128).getGraphics();
        // 100 is past the last start line, 6, and is pulled back; -3 is pulled up to 0.
        canvas.scrollOffset = 100;
        canvas.drawWrappedText(g, text, 20, 5, 0);
        assertEquals(6, canvas.scrollOffset);
        canvas.scrollOffset = -3;
        canvas.drawWrappedText(g, text, 20, 5, 0);
        assertEquals(0, canvas.scrollOffset);
        canvas.scrollOffset = 2;
        // A one-line text fits the view, so even offset 2 falls to 0.
        canvas.drawWrappedText(g, "one", 20, 5, 0);
        assertEquals(0, canvas.scrollOffset);
    }

    /** Runs a private method of the game; what it throws comes out as the test's failure. */
    private static void invoke(String name, Class<?>[] types, Object... args) {
        try {
            Method method = RotateItApp.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            method.invoke(app, args);
        } catch (InvocationTargetException e) {
            // The cause, not the reflection wrapper, becomes the failure.
            throw new AssertionError(e.getCause());
        } catch (ReflectiveOperationException e) {
            // A name or parameter list that matches no method is a setup error.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void spreadColorReachesEveryTileOfOneColourOnceAndStops() throws Exception {
        whileLevelNoticeHolds(() -> {
            int[] timer = (int[]) get("tileTimer");
            // One colour everywhere, so the neighbours of every corner form loops.
            Arrays.fill((int[]) get("tileState"), 2);
            Arrays.fill(timer, 0);
            // Started at tile 0 with colour 2, the spread must mark each tile of cellTiles exactly
            // once (timer 1), though the loops lead back to tiles it has marked.
            invoke("spreadColor", new Class<?>[] {int.class, int.class}, 0, 2);
            for (int tile : (int[]) get("cellTiles")) {
                assertEquals(1, timer[tile]);
            }
            // Timers are cleared and stripes painted so that no cell is complete when play starts.
            Arrays.fill(timer, 0);
            stripes();
        });
    }

    @Test
    public void aType4EffectThatRebuildsTheBoardLeavesEverySlotFreeOnce() throws Exception {
        whileLevelNoticeHolds(() -> {
            // Slot 5 becomes a type 4 effect.
            int[] effect = ((int[][]) get("effects"))[5];
            effect[0] = 4;
            // A match pushed its age past lifeTicks; the next tick reaches lifeTicks + 5.
            effect[4] = (Integer) get("lifeTicks") + 4;
            invoke("updateEffects", new Class<?>[0]);
            // Thirty-two spawns give every slot type 10 only if the tick left all slots free for
            // reuse.
            for (int i = 0; i < 32; i++) {
                app.spawnEffect(10, 3, 3, 0);
            }
            for (int[] slot : (int[][]) get("effects")) {
                assertEquals(10, slot[0]);
            }
        });
    }

    private static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off so colours compare as 0xRRGGBB.
        return rgb[0] & 0xffffff;
    }

    @Test
    public void drawTextFindsTheCellsOfLowercaseAccentsAndTheCedilla() {
        // A 52 × 80 sheet holds 13 glyph cells of 4 px a row.
        Image font = Image.createImage(52, 80);
        Graphics sheet = font.getGraphics();
        sheet.setColor(0xff0000);
        // Light glyphs start 40 px down, 13 a row from code 32: code 60, where a-umlaut goes, is
        // column 2 of row 2.
        sheet.fillRect(8, 56, 4, 8);
        Image cedilla = Image.createImage(4, 8);
        sheet = cedilla.getGraphics();
        sheet.setColor(0x0000ff);
        sheet.fillRect(0, 0, 4, 8);
        // The canvas's own images are kept and put back before the asserts, so a failed assert
        // does not leave the test images in use.
        Image font0 = canvas.fontLight, cedilla0 = canvas.accentLight;
        canvas.fontLight = font;
        canvas.accentLight = cedilla;
        Image screen = Image.createImage(128, 128);
        // An a-umlaut and a c-cedilla drawn from x 0, y 10: the first must come from the red cell,
        // the second from the blue cedilla image.
        canvas.drawText(screen.getGraphics(), "\u00e4\u00e7", 0, 10, Graphics.TOP | Graphics.LEFT, 0);
        canvas.fontLight = font0;
        canvas.accentLight = cedilla0;
        assertEquals(0xff0000, pixel(screen, 5, 10));
        assertEquals(0x0000ff, pixel(screen, 9, 12));
    }
}
