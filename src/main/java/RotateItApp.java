import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet is also the Runnable of its single game thread; the game's loops and the drawing code
 * share the static fields below.
 */
public class RotateItApp extends MIDlet implements Runnable {

   /**
    * Current MIDI player. The splash creates it only when sound is on; every later creation closes
    * the previous player first.
    */
   public static Player player;

   /**
    * Board origin; run sets 16, so cellScreenX uses 16 << 2 = 64 as the horizontal centre and
    * paint uses 16 << 3 = 128 as the screen's right edge.
    */
   public static int originX;

   /**
    * Frames left of the freeze bought by a matched type-2 effect, which sets 180; while above zero
    * timeLeft does not tick and the difficulty-4 meter drain pauses.
    */
   public static int powerTimer = 0;

   /**
    * Cursor animation counter. The frame loop increments it and wraps 8 or 12 to 0, so it normally
    * runs 1..7, 0 and shows strip 1 frames 0 to 3 via animFrame >> 1; rotateCell sets 8, giving 9,
    * 10, 11 (strip 2 frames 0, 1, 1) before 12 wraps to 0.
    */
   public static int animFrame = 0;

   /**
    * Vertical twin of originX, also 16: cellScreenY centres on 16 << 2 = 64 and paint takes 16 <<
    * 3 = 128 as the bottom edge.
    */
   public static int originY;

   /**
    * Progress bar value, clamped to 0..100 at most updates. Cleared tiles add to it, type-7
    * effects, mode 2 and the difficulty-4 drain take from it, and a normal level ends once it
    * reaches 100.
    */
   public static int meter = 0;

   /**
    * Background choice: 0 draws none and 1 to 5 load /BG_n.png into the renderer. The options
    * screen cycles it modulo 6 and the record store keeps it.
    */
   public static int backgroundIndex = 0;

   /**
    * Row of highScores whose name is being typed, or -1 when no entry is pending; rankScore sets
    * it and confirming the name on screen -13 clears it.
    */
   public static int scoreIndex = -1;

   /**
    * Pixel offset added to every board draw; run sets both to 0.
    */
   public int offsetX = 0;
   public int offsetY = 0;

   /**
    * Per cell, the slot in cellTiles where its polygonSides tile ids start, equal to cell *
    * polygonSides after buildLevel. A negative value takes the cell out of play: matching, drawing
    * and cursor moves all skip it.
    */
   private static int[] cellStart;
   /**
    * Per cell and side, the id of the tile on that edge. Two cells holding the same id share that
    * edge, so a colour written to tileState shows in both.
    */
   private static int[] cellTiles;
   /**
    * Per tile id, the sprite frame shown: a shape base (0 for squares, 56 for triangles, 152 for
    * hexagons) plus a colour 0..3, plus 4 when the tile is marked. Marked tiles count as good when
    * cleared.
    */
   private static int[] tileState;
   /**
    * Per tile id, the clear animation clock: 0 idle, 1..13 while clearing (updateCells recolours
    * at 3, jumps 4 to 5 and resets at 14), and -3..-1 for the three frames after a rotation,
    * during which the tile is not drawn.
    */
   private static int[] tileTimer;

   /**
    * Sides per cell, 3, 4 or 6, set from the shape screen or a resumed game; it picks the layout,
    * the sprite bases and every shape-specific offset.
    */
   public static int polygonSides;
   /**
    * Index n of the looping tune file n.mid played during a level; the track key cycles it from 0
    * to maxUnlocked.
    */
   public static byte musicTrack = 0;
   /**
    * Track-change animation clock: tickSoundtrack adds 2 each frame until it reaches 20, ten
    * frames later. Below 20 paint animates the sound icon; at 20 the player is started and the
    * track number shown.
    */
   public static byte flashTimer = 0;
   /**
    * Highest tune unlocked, 0..5, raised from points earned and never lowered in play; persisted.
    */
   public static byte maxUnlocked = 0;

   /**
    * Saved progress, five ints of which run fills the first four at level start: level,
    * polygonSides, score and difficulty. A positive first entry makes the main menu offer the
    * resume prompt.
    */
   public static int[] resumeState;

   /**
    * HUD images drawn by paint, loaded in showSplash; a failed load leaves that image and the ones
    * loaded after it unset.
    */
   private static Image bottomImage;
   private static Image bottomFillImage;
   private static Image soundIcon;
   private static Image topImage;
   private static Image topFillImage;
   private static Image verticalFillImage;
   private static Image verticalMoveImage;

   /**
    * Board size in cells; run sets 4 by 4 for squares and hexagons and 4 by 7 (28 cells) for
    * triangles before the first build. buildLevel walks cellCount / rows columns.
    */
   public static int cellCount = 16;
   public static int rows = 4;
   public static int cols = 4;
   private static byte sizeCode = 21;

   /**
    * When true, each frame spins until 145 ms have passed since it began.
    */
   public boolean limitFrameRate = false;

   public int extraCount = 0;

   /**
    * Work still in progress this frame: reset to 0 at frame start, then raised for every tile with
    * a running timer and by some effects. Matching, rotation, unlocking and mode-2 colour rotation
    * all wait for it to be 0.
    */
   public static byte pendingMoves = 0;

   public static int cursorRow = 0;
   public static int cursorCol = 0;

   /**
    * Shared generator for colours, effect placement and special-level choices; run creates it
    * before any board is built.
    */
   public Random random;

   /**
    * 0 until the score tip has been shown, then 2. While 0 the difficulty screen only moves on for
    * its first entry. Persisted.
    */
   public static byte tutorialStage = 0;

   /**
    * Running total across levels; a level's points are added only when the level ends, and
    * resuming restores it from resumeState.
    */
   public static int score = 0;

   /**
    * 1, 2 or 4 from difficulty entries 0, 1, 2. It multiplies every point value; 2 gives normal
    * levels a time limit and 4 gives an endless game whose meter drains.
    */
   public static int difficulty = 1;

   /**
    * 0 for a normal level, 1 for the centre puzzle set up by invertCenter and checked in
    * updateCells, 2 for the level whose marked colour rotates.
    */
   public static int gameMode = 0;

   /**
    * In mode 2, the colour 0..3 whose tiles are marked; randomColor marks new tiles of that colour
    * too.
    */
   public static int rotationTarget = 0;

   /**
    * Frames left in the level, counted down once per frame. Limits are set as a number of units
    * times 12; in normal difficulty-1 levels nothing ends the level on it and it simply runs on
    * below zero.
    */
   public static long timeLeft = 0L;

   public static int level = 0;

   /**
    * Lifetime in frames of most effects; the spawn period in run is lifeTicks + 60 = 300 frames of
    * timeLeft.
    */
   private static int lifeTicks = 240;

   /**
    * Effect pool of 32 slots of five ints: type (0 means free), sprite frame, row and column
    * (pixel x and y for type 11), and age in frames.
    */
   private static int[][] effects;

   /**
    * Tile frames of the cell just rotated, taken after the shift, for the two-frame rotation
    * effect (type 10) to draw.
    */
   private static int[] neighbourFrames;

   /**
    * Ring of free slot indices. usedSlots and freedSlots only grow and are masked with & 31 to
    * index it, so usedSlots - freedSlots is the number of slots taken and spawnEffect refuses when
    * that reaches 32.
    */
   private static byte[] freeSlots;

   private static int usedSlots = 0;

   private static int freedSlots = 0;

   /**
    * Mode-1 win counter: 0 until updateCells reports the pattern, then advanced each frame, adding
    * 10 to the meter, until 15 ends the level; while nonzero, rotation and track changes are
    * refused.
    */
   public static int matchTimer;

   public boolean soundOn;

   /**
    * Mode 2: set when a colour rotation falls due and cleared once it is applied on an idle board;
    * the player cannot rotate while it is set.
    */
   public boolean rotatePending;

   /**
    * Tiles cleared this level that were plain; worth 5 * difficulty each.
    */
   public static int badCount = 0;

   /**
    * Tiles cleared this level that were marked; worth 10 * difficulty each.
    */
   public static int goodCount = 0;

   /**
    * Effects collected by matching their cell; worth 50 * difficulty each.
    */
   public static int effectBonus = 0;

   /**
    * Lock effects (type 5) removed by matching their cell; worth 250 * difficulty each.
    */
   public static int lockCount = 0;

   /**
    * Slots in use, raised by spawnEffect and lowered by releaseEffect.
    */
   public static int activeEffects = 0;

   private static Thread gameThread;

   private static BoardRenderer renderer;

   private static GameCanvas canvas;

   /**
    * Blink phase 0..4 advanced by updateCells; in phases 3 and 4 marked tiles draw with their
    * plain frame, so they flash for two frames in five.
    */
   public byte animPhase = 0;

   /**
    * Good and bad counts already folded into the meter, so updateCells adds only the difference
    * since the last fold.
    */
   public int prevGoodCount = 0;

   public int prevBadCount = 0;

   /**
    * Keeps startApp from starting the thread a second time when the MIDlet is resumed.
    */
   private boolean started;

   /**
    * Five scores, highest first, with their names at the same index in highNames;
    * loadDefaultScores allocates both arrays.
    */
   public static int[] highScores;

   public static String[] highNames;

   /**
    * Set to 12 when the track key is pressed before any tune is unlocked.
    */
   public static byte hintTimer = 0;

   public int menuCursor = 0;

   /**
    * Screen code driving both loops in run: negative values and 6 and 7 are menu screens, 29 is
    * play, 30 asks to resume, 31 and 36 are the pause menu and its quit prompt, and the other
    * values above 29 are notices that wait for a confirm.
    */
   public int state;

   /**
    * Eleven persisted flags: entries 0..8 record that effect types 1..9 have been introduced, 9
    * and 10 that the level-2 and level-4 tutorials were shown.
    */
   public int[] achievements = new int[11];

   /**
    * The meter as paint last saw it. The frame loop tests lastMeter rather than meter, and
    * buildLevel restores meter from it.
    */
   public int lastMeter;

   /**
    * Reset to 0 whenever paint sees the meter change and whenever a board is built.
    */
   public int meterDirty;

   /**
    * Clears the per-level tallies; run calls it at every level start, after the previous level's
    * points have been added to score.
    */
   private void resetCounters() {
      badCount = 0;
      goodCount = 0;
      effectBonus = 0;
      lockCount = 0;
      prevGoodCount = 0;
      prevBadCount = 0;
   }

   /**
    * Takes the centre cells out of play for the mode-1 puzzle. Triangles and hexagons negate their
    * starts, which the win check undoes with Math.abs; squares set -1 on every interior cell.
    */
   private void invertCenter() {
      // Centre cell index: a 4x7 triangle board gives 2 * 7 + 3 = 17, so 16, 18 and 10 go too; a
      // 4x4 hexagon board gives 2 * 4 + 2 = 10, with 9 and 6.
      int center = (rows >> 1) * cols + (cols >> 1);
      if (polygonSides == 3) {
         cellStart[center] *= -1;
         cellStart[center - 1] *= -1;
         cellStart[center + 1] *= -1;
         cellStart[center - cols] *= -1;
      }

      if (polygonSides == 4) {
         // For a 4x4 square board this starts at cell 5 and covers cells 5, 6, 9 and 10.
         center = cols + 1;

         for (int col = 0; col < cols - 2; ++col) {
            for (int row = 0; row < rows - 2; ++row) {
               cellStart[center + col + row * cols] = -1;
            }
         }
      }

      if (polygonSides == 6) {
         cellStart[center] *= -1;
         cellStart[center - 1] *= -1;
         cellStart[center - cols] *= -1;
      }
   }

   /**
    * Rebuilds the pool with every slot free, the ring listing slots 0..31 in order and both
    * counters back at 0; live effects are lost.
    */
   private void clearEffects() {
      effects = null;
      freeSlots = null;
      // Dropping the old arrays before the collector call lets their memory be reclaimed before
      // the new ones are allocated.
      System.gc();
      effects = new int[32][5];
      freeSlots = new byte[32];

      for (int slot = 0; slot < 32; ++slot) {
         freeSlots[slot] = (byte) slot;
      }

      usedSlots = 0;
      freedSlots = 0;
   }

   /**
    * Discards its argument; the calls elsewhere only mark points in the flow.
    */
   public void logMessage(String message) {
   }

   /**
    * Spawns with sprite frame 0, which every effect type except the falling type 11 uses.
    */
   public void addEffect(int type, int row, int col) {
      this.spawnEffect(type, row, col, 0);
   }

   /**
    * Takes a free slot from the ring and fills it, unless the pool is full or one of the type
    * rules below drops the request; types 1..9 also raise a first-sighting notice.
    */
   public void spawnEffect(int type, int row, int col, int frame) {
      // usedSlots - freedSlots counts the slots taken; at 32 the request is dropped without a
      // trace.
      if (usedSlots < freedSlots + 32) {
         // Type 9 only appears at difficulty 2, type 2 never at difficulty 1, and type 3 is always
         // dropped here.
         if (type == 9 && difficulty != 2) {
            return;
         }

         if (type == 2 && difficulty == 1) {
            return;
         }

         if (type == 3) {
            return;
         }

         // At most five lock effects (type 5) may live at once: the scan returns as soon as a
         // fifth is counted, so a fifth can still be added when four exist.
         if (type == 5) {
            int sameType = 0;

            for (int slot = 0; slot < effects.length; ++slot) {
               if (effects[slot][0] == type) {
                  ++sameType;
               }

               if (sameType > 4) {
                  return;
               }
            }
         }

         // The first sighting of types 1..9 sets state 47..55 (type 1 gives 47) and its
         // achievement flag, which makes the frame loop show a notice and wait; a later sighting
         // sets state back to 29.
         if (type >= 1 && type <= 9) {
            state = 47 + (type - 1);
            if (achievements[state - 47] > 0) {
               state = 29;
            } else {
               ++achievements[state - 47];
            }
         }

         ++activeEffects;
         // Pops the next free index; right after clearEffects the first three spawns take slots 0,
         // 1 and 2.
         int[] effect = effects[freeSlots[usedSlots++ & 31]];
         effect[0] = type;
         effect[1] = frame;
         effect[2] = row;
         effect[3] = col;
         // Age starts at 0 and updateEffects advances it.
         effect[4] = 0;
      }
   }

   /**
    * Turns the cell under the cursor one step: the state on side s moves to side s + 1 and the
    * last wraps to side 0, so square states A, B, C, D become D, A, B, C. The caller spawns the
    * type-10 effect first, which draws the turn while these tiles stay hidden.
    */
   private void rotateCell() {
      // Restarts the cursor animation in its strip-2 phase; see animFrame.
      animFrame = 8;
      int cell = cursorRow * cols + cursorCol;
      int[] oldStates = new int[polygonSides];
      int[] tiles = new int[polygonSides];
      int start = cellStart[cell];

      // Old states are copied out first because the shift writes into the same array it reads.
      for (int side = 0; side < polygonSides; ++side) {
         tiles[side] = cellTiles[start + side];
         oldStates[side] = tileState[tiles[side]];
      }

      for (int side = polygonSides - 1; side > 0; --side) {
         tileState[tiles[side]] = oldStates[side - 1];
      }

      tileState[tiles[0]] = oldStates[polygonSides - 1];

      // For triangles and hexagons a marked frame is lifted a further 4 (60 becomes 64); the
      // type-10 drawing code tests for that range and maps it back.
      for (int side = 0; side < polygonSides; ++side) {
         neighbourFrames[side] = tileState[tiles[side]];
         if (polygonSides == 3 && neighbourFrames[side] - 56 >= 4) {
            neighbourFrames[side] += 4;
         }

         if (polygonSides == 6 && neighbourFrames[side] - 152 >= 4) {
            neighbourFrames[side] += 4;
         }

         // Timer -3 hides each tile; updateCells counts it up to 0 over three frames, which
         // matches the effect's two drawn frames and its release on the third.
         tileTimer[tiles[side]] = -3;
      }
   }

   /**
    * Returns a tile frame: a colour 0..3, or the forced one, plus 4 when it is mode 2's marked
    * colour, plus the shape base.
    */
   public int randomColor(int forced) {
      // The remainder may be negative, but & 3 keeps only the low two bits, so -7 gives 1 and the
      // result is always 0..3.
      int color = Math.abs(this.random.nextInt() % 10 & 3);
      if (forced > -1) {
         color = forced;
      }

      // In mode 2 new tiles of the marked colour arrive marked: target 2 on a triangle board gives
      // 2 + 4 + 56 = 62.
      if (gameMode == 2 && color == rotationTarget) {
         color += 4;
      }

      return color + (polygonSides == 4 ? 0 : (polygonSides == 3 ? 56 : 152));
   }

   /**
    * Frees a slot by zeroing its type and pushes its index onto the ring for reuse; its row and
    * column fields keep their values.
    */
   private static void releaseEffect(int slot) {
      effects[slot][0] = 0;
      freeSlots[freedSlots++ & 31] = (byte) slot;
      --activeEffects;
   }

   /**
    * Ages and draws every live effect once per frame and releases the expired ones. Some types act
    * on the game while they run: type 7 on the meter, type 9 on time, type 4 on the whole board.
    */
   private void updateEffects() {
      for (int slot = 0; slot < 32; ++slot) {
         int[] effect = effects[slot];
         if (effect[0] != 0) {
            // Types 10 and 11 use the raw cell position; types below 10 are nudged by adjustX and
            // adjustY, and the shape terms added below then place an 11x11 icon at that point.
            int x = cellScreenX(effect[2], effect[3]);
            int y = cellScreenY(effect[2], effect[3]);
            if (effect[0] < 10) {
               x = adjustX(cellScreenX(effect[2], effect[3]), effect[2], effect[3]);
               y = adjustY(cellScreenY(effect[2], effect[3]), effect[2], effect[3]);
            }

            // Locks never age out here; only matching their cell releases them. The frame toggles
            // between 8 and 9 every two calls.
            if (effect[0] == 5) {
               ++effect[4];
               this.drawSprite(this.offsetX + x - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 6 : 2)), this.offsetY + y + (polygonSides == 3 ? -8 : (polygonSides == 4 ? 1 : -11)), 5, 8 + (effect[4] >> 1 & 1));
            } else if (effect[0] == 7) {
               // Post-increment: the old age is compared, so the effect draws while it is
               // 0..lifeTicks and is released on the call after.
               if (effect[4]++ > lifeTicks) {
                  releaseEffect(slot);
               } else if (effect[4] >= lifeTicks - 10) {
                  if (effect[4] == lifeTicks - 5) {
                     meter -= 10;
                     if (meter < 0) {
                        meter = 0;
                     }
                  }

                  this.drawSprite(this.offsetX + x - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 6 : 2)), this.offsetY + y + (polygonSides == 3 ? -8 : (polygonSides == 4 ? 1 : -11)), 7, 3 + (effect[4] >> 1) % 3);
               } else {
                  this.drawSprite(this.offsetX + x - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 6 : 2)), this.offsetY + y + (polygonSides == 3 ? -8 : (polygonSides == 4 ? 1 : -11)), 7, (effect[4] >> 1) % 3);
               }
            } else if (effect[0] == 9) {
               if (effect[4]++ > lifeTicks) {
                  releaseEffect(slot);
               } else {
                  // Each live type-9 effect takes one extra frame off timeLeft per frame, so time
                  // runs at twice the rate while one is on the board.
                  --timeLeft;
                  this.drawSprite(this.offsetX + x - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 6 : 2)), this.offsetY + y + (polygonSides == 3 ? -8 : (polygonSides == 4 ? 1 : -11)), 6, (effect[4] >> 1) % 8);
               }
            } else if (effect[0] == 1) {
               // Type 1 expires 15 frames sooner than the other timed types.
               if (effect[4]++ > lifeTicks - 15) {
                  releaseEffect(slot);
               } else {
                  this.drawSprite(this.offsetX + x - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 6 : 2)), this.offsetY + y + (polygonSides == 3 ? -8 : (polygonSides == 4 ? 1 : -11)), 4, effect[4] >> 1 & 3);
               }
            } else if (effect[0] == 2) {
               if (effect[4]++ > lifeTicks) {
                  releaseEffect(slot);
               } else {
                  this.drawSprite(this.offsetX + x - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 6 : 2)), this.offsetY + y + (polygonSides == 3 ? -8 : (polygonSides == 4 ? 1 : -11)), 5, (effect[4] >> 1) % 8);
               }
            } else if (effect[0] == 3) {
               if (effect[4]++ > lifeTicks) {
                  releaseEffect(slot);
               } else {
                  renderer.onSpriteDrawn(this.offsetX + x, this.offsetY + y, 273 + (effect[4] >> 1) % 6, 0, 0);
               }
            } else if (effect[0] == 4) {
               // Type 4 normally ends at age lifeTicks. A match on its cell sets the age to
               // lifeTicks + 1, which skips that test, so four calls later, at lifeTicks + 5, the
               // board is rebuilt.
               ++effect[4];
               if (effect[4] == lifeTicks) {
                  releaseEffect(slot);
               } else if (effect[4] == lifeTicks + 5) {
                  // Released before the rebuild, so the fresh slot pool takes no stale slot.
                  releaseEffect(slot);
                  this.buildLevel();
               } else if (effect[4] < lifeTicks) {
                  this.drawSprite(this.offsetX + x - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 6 : 2)), this.offsetY + y + (polygonSides == 3 ? -7 : (polygonSides == 4 ? 1 : -11)), 4, 4 + (effect[4] >> 1 & 3));
               }
            } else if (effect[0] == 8) {
               if (effect[4]++ > lifeTicks) {
                  releaseEffect(slot);
               } else {
                  this.drawSprite(this.offsetX + x + (polygonSides == 3 ? -9 : (polygonSides == 4 ? -6 : -2)), this.offsetY + y + (polygonSides == 3 ? -7 : (polygonSides == 4 ? 2 : -11)), 3, (effect[4] >> 1) % 8);
               }
            } else if (effect[0] == 6) {
               if (effect[4]++ > lifeTicks) {
                  releaseEffect(slot);
               } else {
                  this.drawSprite(this.offsetX + x - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 7 : 2)), this.offsetY + y - (polygonSides == 3 ? 9 : (polygonSides == 4 ? 0 : 11)), 4, 8 + (effect[4] >> 1) % 3);
               }
            } else if (effect[0] == 11) {
               // Type 11 is a tile piece falling from its cell. Fields 2 and 3 hold pixel x and y,
               // and y grows by 3 * age each call, so over six drawn frames it falls 3, 9, 18, 30,
               // 45 and 63 px, and the seventh call releases it.
               if (effect[4]++ > 5) {
                  releaseEffect(slot);
               } else {
                  renderer.drawSprite(this.offsetX + effect[2], this.offsetY + (effect[3] += 3 * effect[4]), effect[1], 0, 0);
               }
            } else if (effect[0] == 10) {
               // Type 10 draws the turning cell: after the first call age is 1 and the first pose
               // is drawn, after the second it is 2 and the second pose is drawn, and the third
               // call releases it.
               if (effect[4]++ >= 2) {
                  releaseEffect(slot);
               } else if (effect[4] < 2) {
                  if (polygonSides == 4) {
                     int centerX = x + 11;
                     int centerY = y + 16;
                     // Square frames are not lifted by rotateCell, so the stored frame plus 24 or
                     // 16 picks the sprite directly.
                     renderer.drawSprite(this.offsetX + centerX - 13, this.offsetY + centerY + 3, neighbourFrames[0] + 24, 0, 1);
                     renderer.drawSprite(this.offsetX + centerX - 7, this.offsetY + centerY - 16, neighbourFrames[2] + 24, 0, 1);
                     renderer.drawSprite(this.offsetX + centerX - 20, this.offsetY + centerY - 10, neighbourFrames[1] + 16, 0, 0);
                     renderer.drawSprite(this.offsetX + centerX - 1, this.offsetY + centerY - 4, neighbourFrames[3] + 16, 0, 0);
                  } else if (polygonSides == 3) {
                     // Triangle poses depend on the parity of the cell index, so even and odd
                     // cells draw their edges at different offsets.
                     if ((effect[2] * cols + effect[3]) % 2 == 0) {
                        y++;
                        x += 3;
                        // A frame above 63 is a lifted marked frame: subtracting 64 and adding 4
                        // gives the same offset 4..7 a marked tile has, while a plain frame
                        // subtracts 56 for 0..3.
                        renderer.drawSprite(this.offsetX + x + 10, this.offsetY + y + 4, neighbourFrames[2] - (neighbourFrames[2] > 63 ? 64 : 56) + 102 + (neighbourFrames[2] > 63 ? 4 : 0), 0, 0);
                        renderer.drawSprite(this.offsetX + x - 1, this.offsetY + y + 10, neighbourFrames[0] - (neighbourFrames[0] > 63 ? 64 : 56) + 118 + (neighbourFrames[0] > 63 ? 4 : 0), 0, 0);
                        renderer.drawSprite(this.offsetX + x - 1, this.offsetY + y - 11, neighbourFrames[1] - (neighbourFrames[1] > 63 ? 64 : 56) + 118 + (neighbourFrames[1] > 63 ? 4 : 0), 0, 6);
                     } else {
                        x--;
                        y += 2;
                        renderer.drawSprite(this.offsetX + x + 1, this.offsetY + y - 2, neighbourFrames[1] - (neighbourFrames[1] > 63 ? 64 : 56) + 102 + (neighbourFrames[1] > 63 ? 4 : 0), 0, 0);
                        renderer.drawSprite(this.offsetX + x + 11, this.offsetY + y - 8, neighbourFrames[2] - (neighbourFrames[2] > 63 ? 64 : 56) + 118 + (neighbourFrames[2] > 63 ? 4 : 0), 0, 0);
                        renderer.drawSprite(this.offsetX + x - 6, this.offsetY + y + 5, neighbourFrames[0] - (neighbourFrames[0] > 63 ? 64 : 56) + 118 + (neighbourFrames[0] > 63 ? 4 : 0), 0, 4);
                     }
                  } else if (polygonSides == 6) {
                     y += 11;
                     x += 12;
                     // Hexagon frames from 160 up are lifted marked ones, mapped back to offsets
                     // 4..7 the same way; plain frames subtract 152.
                     renderer.drawSprite(this.offsetX + x + 2, this.offsetY + y - 7, neighbourFrames[4] - (neighbourFrames[4] >= 160 ? 160 : 152) + 210 + (neighbourFrames[4] >= 160 ? 4 : 0), 0, 1);
                     renderer.drawSprite(this.offsetX + x, this.offsetY + y - 17, neighbourFrames[3] - (neighbourFrames[3] >= 160 ? 160 : 152) + 202 + (neighbourFrames[3] >= 160 ? 4 : 0), 0, 0);
                     renderer.drawSprite(this.offsetX + x - 9, this.offsetY + y - 21, neighbourFrames[2] - (neighbourFrames[2] >= 160 ? 160 : 152) + 218 + (neighbourFrames[2] >= 160 ? 4 : 0), 0, 1);
                     renderer.drawSprite(this.offsetX + x - 15, this.offsetY + y - 5, neighbourFrames[0] - (neighbourFrames[0] >= 160 ? 160 : 152) + 202 + (neighbourFrames[0] >= 160 ? 4 : 0), 0, 0);
                     renderer.drawSprite(this.offsetX + x - 16, this.offsetY + y - 15, neighbourFrames[1] - (neighbourFrames[1] >= 160 ? 160 : 152) + 210 + (neighbourFrames[1] >= 160 ? 4 : 0), 0, 1);
                     renderer.drawSprite(this.offsetX + x - 6, this.offsetY + y, neighbourFrames[5] - (neighbourFrames[5] >= 160 ? 160 : 152) + 218 + (neighbourFrames[5] >= 160 ? 4 : 0), 0, 1);
                  }
               } else if (effect[4] >= 2 && effect[4] < 3) {
                  if (polygonSides == 4) {
                     x += 10;
                     y += 12;
                     renderer.drawSprite(this.offsetX + x - 17, this.offsetY + y + 2, neighbourFrames[0] + 16, 0, 1);
                     renderer.drawSprite(this.offsetX + x + 2, this.offsetY + y - 4, neighbourFrames[2] + 16, 0, 1);
                     renderer.drawSprite(this.offsetX + x - 6, this.offsetY + y + 8, neighbourFrames[3] + 24, 0, 0);
                     renderer.drawSprite(this.offsetX + x - 12, this.offsetY + y - 11, neighbourFrames[1] + 24, 0, 0);
                  } else if (polygonSides == 3) {
                     if ((effect[2] * cols + effect[3]) % 2 == 0) {
                        x += 4;
                        y++;
                        renderer.drawSprite(this.offsetX + x - 5, this.offsetY + y + 4, neighbourFrames[0] - (neighbourFrames[0] > 63 ? 64 : 56) + 102 + (neighbourFrames[0] > 63 ? 4 : 0), 0, 0);
                        renderer.drawSprite(this.offsetX + x + 6, this.offsetY + y - 1, neighbourFrames[1] - (neighbourFrames[1] > 63 ? 64 : 56) + 118 + (neighbourFrames[1] > 63 ? 4 : 0), 0, 0);
                        renderer.drawSprite(this.offsetX + x + 6, this.offsetY + y, neighbourFrames[2] - (neighbourFrames[2] > 63 ? 64 : 56) + 118 + (neighbourFrames[2] > 63 ? 4 : 0), 0, 6);
                     } else {
                        y -= 3;
                        renderer.drawSprite(this.offsetX + x + 15, this.offsetY + y + 3, neighbourFrames[2] - (neighbourFrames[2] > 63 ? 64 : 56) + 102 + (neighbourFrames[2] > 63 ? 4 : 0), 0, 0);
                        renderer.drawSprite(this.offsetX + x + 4, this.offsetY + y + 10, neighbourFrames[0] - (neighbourFrames[0] > 63 ? 64 : 56) + 118 + (neighbourFrames[0] > 63 ? 4 : 0), 0, 0);
                        renderer.drawSprite(this.offsetX + x + 4, this.offsetY + y - 13, neighbourFrames[1] - (neighbourFrames[1] > 63 ? 64 : 56) + 118 + (neighbourFrames[1] > 63 ? 4 : 0), 0, 6);
                     }
                  } else if (polygonSides == 6) {
                     y += 12;
                     x += 13;
                     renderer.drawSprite(this.offsetX + x + 1, this.offsetY + y - 14, neighbourFrames[3] - (neighbourFrames[3] >= 160 ? 160 : 152) + 210 + (neighbourFrames[3] >= 160 ? 4 : 0), 0, 0);
                     renderer.drawSprite(this.offsetX + x - 6, this.offsetY + y - 22, neighbourFrames[2] - (neighbourFrames[2] >= 160 ? 160 : 152) + 218 + (neighbourFrames[2] >= 160 ? 4 : 0), 0, 0);
                     renderer.drawSprite(this.offsetX + x - 15, this.offsetY + y - 20, neighbourFrames[1] - (neighbourFrames[1] >= 160 ? 160 : 152) + 202 + (neighbourFrames[1] >= 160 ? 4 : 0), 0, 1);
                     renderer.drawSprite(this.offsetX + x - 18, this.offsetY + y - 11, neighbourFrames[0] - (neighbourFrames[0] >= 160 ? 160 : 152) + 210 + (neighbourFrames[0] >= 160 ? 4 : 0), 0, 0);
                     renderer.drawSprite(this.offsetX + x - 13, this.offsetY + y - 2, neighbourFrames[5] - (neighbourFrames[5] >= 160 ? 160 : 152) + 218 + (neighbourFrames[5] >= 160 ? 4 : 0), 0, 0);
                     renderer.drawSprite(this.offsetX + x - 2, this.offsetY + y - 4, neighbourFrames[4] - (neighbourFrames[4] >= 160 ? 160 : 152) + 202 + (neighbourFrames[4] >= 160 ? 4 : 0), 0, 1);
                  }
               }
            }
         }
      }
   }

   /**
    * With repeat set, recolours complete cells until a full pass finds none and returns false;
    * without it, only tests, returning true when no cell is complete. buildLevel uses the first
    * form.
    */
   private boolean resolveMatches(boolean repeat) {
      if (repeat) {
         // Recolouring shared tiles can complete a neighbouring cell, hence the repeated passes
         // until one changes nothing.
         while (this.matchCells(true)) {
         }

         return false;
      } else {
         return this.matchCells(false);
      }
   }

   /**
    * A cell is complete when every tile of it has exactly the state of its first tile, so a marked
    * and a plain tile of one colour do not match. Out-of-play cells are skipped.
    */
   private boolean matchCells(boolean replace) {
      boolean replaced = false;

      for (int cell = 0; cell < cellStart.length; ++cell) {
         int start = cellStart[cell];
         if (start >= 0) {
            int same = 0;

            for (int tile = start + 1; tile < start + polygonSides; ++tile) {
               if (tileState[cellTiles[start]] == tileState[cellTiles[tile]]) {
                  ++same;
               }
            }

            if (same == polygonSides - 1) {
               // Test mode stops at the first complete cell.
               if (!replace) {
                  return false;
               }

               for (int tile = start; tile < start + polygonSides; ++tile) {
                  // Each tile gets a fresh random colour; the cell may still be complete, which
                  // the caller's loop catches.
                  tileState[cellTiles[tile]] = randomColor(-1);
               }

               replaced = true;
            }
         }
      }

      if (!replace) {
         return true;
      } else {
         return replaced;
      }
   }

   /**
    * Spreads a clear outward from one tile when a cell holding a type-3 effect matches. tileIndex
    * is a slot in cellTiles, cell * polygonSides + side, not a tile id; each reached tile's timer
    * goes from 0 to 1, which starts its clear in updateCells.
    */
   private void spreadColor(int tileIndex, int color) {
      this.logMessage("p");

      try {
         // A tile whose timer already runs has been reached before, so the recursion stops here.
         // The increment below marks the tile before any recursion and starts its animation.
         if (tileTimer[cellTiles[tileIndex]] > 0) {
            return;
         }

         ++tileTimer[cellTiles[tileIndex]];

         // The slot layout cell * polygonSides + side matches cellStart as buildLevel sets it.
         int cell = tileIndex / polygonSides;
         int[] before = new int[polygonSides - 1];
         int[] after = new int[polygonSides - 1];
         int side = tileIndex % polygonSides;

         // The following sides in slot order: side 1 of square cell 5 gives slots 22, 23, 20, and
         // the loop below gives the preceding sides as 20, 23, 22.
         for (int i = 0; i < after.length; ++i) {
            after[i] = (side + i + 1) % polygonSides;
            after[i] += cell * polygonSides;
         }

         for (int i = 0; i < before.length; ++i) {
            before[i] = side - 1 - i;
            if (before[i] < 0) {
               before[i] += polygonSides;
            }

            before[i] += cell * polygonSides;
         }

         int stoppedAfter = 0;

         // Walks forward round the cell while tiles keep the colour; each such tile jumps to every
         // other cell holding the same tile id, and the first tile of another colour ends the
         // walk.
         for (int i = 0; i < after.length; ++i) {
            if (stoppedAfter == 0) {
               if (tileState[cellTiles[after[i]]] == color) {
                  for (int other = 0; other < cellTiles.length; ++other) {
                     if (cellTiles[other] == cellTiles[after[i]] && other / polygonSides != cell) {
                        this.spreadColor(other, color);
                     }
                  }
               } else {
                  stoppedAfter = 1;
               }
            }
         }

         int stoppedBefore = 0;

         for (int i = 0; i < before.length; ++i) {
            if (stoppedBefore == 0) {
               if (tileState[cellTiles[before[i]]] == color) {
                  for (int other = 0; other < cellTiles.length; ++other) {
                     if (cellTiles[other] == cellTiles[before[i]] && other / polygonSides != cell) {
                        this.spreadColor(other, color);
                     }
                  }
               } else {
                  stoppedBefore = 1;
               }
            }
         }

         // Then crosses to neighbouring cells by fixed slot relations per shape; the row and
         // column tests keep the index inside the board.
         int col = cell % cols;
         int row = cell / cols;
         // Squares: an odd side links to the same side in the left and right cells, side 1 also to
         // sides 0 and 2 of the cell above and side 3 to sides 2 and 0 of the cell below; an even
         // side links the same way vertically and to sides 1 and 3 of the cell beside it.
         if (polygonSides == 4) {
            if ((side & 1) == 1) {
               if (col > 0 && color == tileState[cellTiles[(cell - 1) * polygonSides + side]]) {
                  this.spreadColor((cell - 1) * polygonSides + side, color);
               }

               if (col < cols - 1 && color == tileState[cellTiles[(cell + 1) * polygonSides + side]]) {
                  this.spreadColor((cell + 1) * polygonSides + side, color);
               }

               if (row > 0 && side == 1) {
                  if (color == tileState[cellTiles[(cell - cols) * polygonSides + side - 1]]) {
                     this.spreadColor((cell - cols) * polygonSides + side - 1, color);
                  }

                  if (color == tileState[cellTiles[(cell - cols) * polygonSides + side + 1]]) {
                     this.spreadColor((cell - cols) * polygonSides + side + 1, color);
                  }
               }

               if (row < rows - 1 && side == 3) {
                  if (color == tileState[cellTiles[(cell + cols) * polygonSides + side - 1]]) {
                     this.spreadColor((cell + cols) * polygonSides + side - 1, color);
                  }

                  if (color == tileState[cellTiles[(cell + cols) * polygonSides]]) {
                     this.spreadColor((cell + cols) * polygonSides, color);
                  }
               }
            } else {
               if (row > 0 && color == tileState[cellTiles[(cell - cols) * polygonSides + side]]) {
                  this.spreadColor((cell - cols) * polygonSides + side, color);
               }

               if (row < rows - 1 && color == tileState[cellTiles[(cell + cols) * polygonSides + side]]) {
                  this.spreadColor((cell + cols) * polygonSides + side, color);
               }

               if (col > 0 && side == 0) {
                  if (color == tileState[cellTiles[(cell - 1) * polygonSides + side + 1]]) {
                     this.spreadColor((cell - 1) * polygonSides + side + 1, color);
                  }

                  if (color == tileState[cellTiles[(cell - 1) * polygonSides + side + 3]]) {
                     this.spreadColor((cell - 1) * polygonSides + side + 3, color);
                  }
               }

               if (col < cols - 1 && side == 2) {
                  if (color == tileState[cellTiles[(cell + 1) * polygonSides + side - 1]]) {
                     this.spreadColor((cell + 1) * polygonSides + side - 1, color);
                  }

                  if (color == tileState[cellTiles[(cell + 1) * polygonSides + side + 1]]) {
                     this.spreadColor((cell + 1) * polygonSides + side + 1, color);
                  }
               }
            }
         } else if (polygonSides == 3) {
            if (side == 0 && (cell & 1) == 0) {
               if (row < rows - 1 && color == tileState[cellTiles[(cell + cols) * polygonSides + side]]) {
                  this.spreadColor((cell + cols) * polygonSides + side, color);
               }

               if (col < cols - 1 && color == tileState[cellTiles[(cell + 1) * polygonSides + side + 1]]) {
                  this.spreadColor((cell + 1) * polygonSides + side + 1, color);
               }

               if (row > 0) {
                  if (color == tileState[cellTiles[(cell - cols) * polygonSides + 2]]) {
                     this.spreadColor((cell - cols) * polygonSides + 2, color);
                  }

                  if (color == tileState[cellTiles[(cell - cols) * polygonSides]]) {
                     this.spreadColor((cell - cols) * polygonSides, color);
                  }
               }

               if (col > 0) {
                  if (color == tileState[cellTiles[(cell + cols - 1) * polygonSides]]) {
                     this.spreadColor((cell + cols - 1) * polygonSides, color);
                  }

                  if (color == tileState[cellTiles[(cell + cols - 1) * polygonSides + 1]]) {
                     this.spreadColor((cell + cols - 1) * polygonSides + 1, color);
                  }
               }
            }

            if (side == 1) {
               if ((cell & 1) == 0) {
                  if (row < rows - 1 && color == tileState[cellTiles[(cell + cols) * polygonSides + 2]]) {
                     this.spreadColor((cell + cols) * polygonSides + 2, color);
                  }

                  if (col > 0 && color == tileState[cellTiles[(cell - 1) * polygonSides + 1]]) {
                     this.spreadColor((cell - 1) * polygonSides + 1, color);
                  }

                  if (row > 0) {
                     if (color == tileState[cellTiles[(cell - cols) * polygonSides]]) {
                        this.spreadColor((cell - cols) * polygonSides, color);
                     }

                     if (color == tileState[cellTiles[(cell - cols) * polygonSides + 2]]) {
                        this.spreadColor((cell - cols) * polygonSides + 2, color);
                     }
                  }

                  if (col < cols - 1) {
                     if (color == tileState[cellTiles[(cell + cols) * polygonSides + 2]]) {
                        this.spreadColor((cell + cols) * polygonSides + 2, color);
                     }

                     if (color == tileState[cellTiles[(cell + cols + 1) * polygonSides + 1]]) {
                        this.spreadColor((cell + cols + 1) * polygonSides + 1, color);
                     }
                  }
               } else {
                  if (col < cols - 1 && color == tileState[cellTiles[(cell + 2) * polygonSides + side]]) {
                     this.spreadColor((cell + 2) * polygonSides + side, color);
                  }

                  if (col > 0 && color == tileState[cellTiles[(cell - 2) * polygonSides + side]]) {
                     this.spreadColor((cell - 2) * polygonSides + side, color);
                  }
               }
            }

            if (side == 2 && (cell & 1) == 0) {
               if (col < cols - 1 && color == tileState[cellTiles[(cell + 2) * polygonSides + side]]) {
                  this.spreadColor((cell + 2) * polygonSides + side, color);
               }

               if (col > 0 && color == tileState[cellTiles[(cell - 2) * polygonSides + side]]) {
                  this.spreadColor((cell - 2) * polygonSides + side, color);
               }
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Resources load here, before the thread exists, so the canvas is showing and the renderer
    * ready when startApp starts the thread.
    */
   public RotateItApp() {
      this.loadResources();
      gameThread = new Thread(this);
   }

   /**
    * Creates the 128x128 renderer and its buffer, reads frame geometry from /spr and the sprite
    * strips, then creates the canvas and makes it current. Failures inside the loading block are
    * swallowed, leaving later arrays or images unset.
    */
   public void loadResources() {
      renderer = new BoardRenderer(this, (short) 128, (short) 128);
      renderer.createBuffer();
      renderer.pivotX = 0;
      renderer.pivotY = 0;

      try {
         try {
            int frameCount = 306;
            renderer.frameStarts = new short[frameCount];
            // frameData holds 3762 shorts, room for 627 six-short parts across all 306 frames.
            int dataLength = 3762;
            renderer.frameData = new short[dataLength];
            int partsRead = 0;
            // Each frame record is a part count byte followed by six shorts per part;
            // frameStarts[f] is where frame f's first part begins in frameData, which is what
            // frameWidth reads from.
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/spr"));
            int pos = 0;

            for (int frame = 0; frame < frameCount; ++frame) {
               byte parts = stream.readByte();
               renderer.frameStarts[frame] = (short) (partsRead == 0 ? 0 : pos);

               for (byte part = 1; part < parts + 1; ++part) {
                  int end = pos + 6;

                  for (; pos < end; ++pos) {
                     renderer.frameData[pos] = stream.readShort();
                  }

                  ++partsRead;
               }
            }

            stream.close();
            // Strips 0..7: the cell shape, which buildLevel swaps per shape, two cursor strips,
            // and the icon strips /power01 to /power05 that updateEffects draws as sprites 3 to 7.
            renderer.sprites = new Image[8];
            renderer.sprites[0] = Image.createImage("/Square.png");
            renderer.sprites[1] = Image.createImage("/cursor.png");
            renderer.sprites[2] = Image.createImage("/cursor02.png");

            for (int power = 1; power < 6; ++power) {
               renderer.sprites[2 + power] = Image.createImage("/power0" + power + ".png");
            }
         } catch (Exception e) {
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      canvas = new GameCanvas(this, renderer);
      Display.getDisplay(this).setCurrent(canvas);
   }

   /**
    * Makes a fresh board for the current shape: restores meter from lastMeter, empties the effect
    * pool, colours every tile at random, wires cellTiles so neighbours share edge tiles, and
    * recolours until no cell starts complete. Restoring meter lets the type-4 rebuild in mid-level
    * keep the player's progress.
    */
   public void buildLevel() {
      try {
         renderer.sprites[0] = Image.createImage(polygonSides == 4 ? "/Square.png" : (polygonSides == 3 ? "/Triangle.png" : "/Hexagon.png"));
      } catch (Exception e) {
      }

      meter = this.lastMeter;
      this.meterDirty = 0;
      // Every array is sized from polygonSides and cellCount, so run must set both before the
      // first build.
      cellStart = new int[cellCount];
      cellTiles = new int[polygonSides * cellCount];
      this.clearEffects();
      tileState = new int[polygonSides * cellCount];
      tileTimer = new int[polygonSides * cellCount];
      int nextTile = 0;
      int cellIndex = 0;
      neighbourFrames = new int[polygonSides];

      // Random colours go to every id, including ids that no cell uses: a 4x4 square board uses
      // ids 0..39 of its 64.
      for (int tile = 0; tile < polygonSides * cellCount; ++tile) {
         tileState[tile] = this.randomColor(-1);
      }

      // Generic wiring: side 0 reuses the left neighbour's side 2 and side 1 the upper neighbour's
      // side 3, and the other sides get new ids. On a 4x4 square board cell 0 gets 0, 1, 2, 3,
      // cell 1 gets 2, 4, 5, 6, and cell 4 gets 13, 3, 14, 15.
      for (int row = 0; row < rows; ++row) {
         if (row == 0) {
            for (int col = 0; col < cellCount / rows; ++col) {
               if (col == 0) {
                  for (int side = 0; side < polygonSides; ++side) {
                     cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = nextTile;
                     nextTile++;
                  }
               } else {
                  cellTiles[row * (cols * polygonSides) + col * polygonSides] = cellTiles[row * (cols * polygonSides) + (col - 1) * polygonSides + 2];

                  for (int side = 1; side < polygonSides; ++side) {
                     cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = nextTile;
                     nextTile++;
                  }
               }

               // In row 0, (row + col) * polygonSides is just col * polygonSides, the same layout
               // later rows use.
               cellStart[cellIndex] = (row + col) * polygonSides;
               cellIndex++;
            }
         } else {
            for (int col = 0; col < cellCount / rows; ++col) {
               if (col == 0) {
                  for (int side = 0; side < polygonSides; ++side) {
                     if (side == 1) {
                        cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = cellTiles[(row - 1) * (cols * polygonSides) + col * polygonSides + 3];
                     } else {
                        cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = nextTile;
                        nextTile++;
                     }
                  }
               } else if (col == cols - 1) {
                  cellTiles[row * (cols * polygonSides) + col * polygonSides] = cellTiles[row * (cols * polygonSides) + (col - 1) * polygonSides + 2];

                  for (int side = 1; side < polygonSides; ++side) {
                     if (side == 1) {
                        cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = cellTiles[(row - 1) * (cols * polygonSides) + col * polygonSides + 3];
                     } else {
                        cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = nextTile;
                        nextTile++;
                     }
                  }
               } else {
                  for (int side = 0; side < polygonSides; ++side) {
                     if (side == 0) {
                        cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = cellTiles[row * (cols * polygonSides) + (col - 1) * polygonSides + 2];
                     } else if (side == 1) {
                        cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = cellTiles[(row - 1) * (cols * polygonSides) + col * polygonSides + 3];
                     } else {
                        cellTiles[row * (cols * polygonSides) + col * polygonSides + side] = nextTile;
                        nextTile++;
                     }
                  }
               }

               cellStart[cellIndex] = row * (cols * polygonSides) + col * polygonSides;
               cellIndex++;
            }
         }
      }

      // Triangle and hexagon boards replace the generic wiring with fixed tables but keep the
      // cellStart values computed above.
      if (polygonSides == 3) {
         cellTiles = new int[]{0, 1, 2, 1, 3, 4, 4, 5, 6, 5, 7, 8, 8, 9, 10, 9, 11, 12, 12, 13, 14, 15, 2, 16, 16, 17, 18, 17, 6, 19, 19, 20, 21, 20, 10, 22, 22, 23, 24, 23, 14, 25, 26, 27, 28, 27, 18, 29, 29, 30, 31, 30, 21, 32, 32, 33, 34, 33, 24, 35, 35, 36, 37, 38, 28, 39, 39, 40, 41, 40, 31, 42, 42, 43, 44, 43, 34, 45, 45, 46, 47, 46, 37, 48, 49, 50, 51, 50, 41, 52, 52, 53, 54, 53, 44, 55, 55, 56, 57, 56, 47, 58, 58, 59, 60};
      }

      if (polygonSides == 6) {
         cellTiles = new int[]{0, 1, 2, 3, 4, 5, 3, 6, 7, 8, 9, 10, 8, 11, 12, 13, 14, 15, 13, 16, 17, 18, 19, 20, 21, 22, 5, 23, 24, 25, 23, 4, 10, 26, 27, 28, 26, 9, 15, 29, 30, 31, 29, 14, 20, 32, 33, 34, 35, 24, 28, 36, 37, 38, 36, 27, 31, 39, 40, 41, 39, 30, 34, 42, 43, 44, 42, 33, 45, 46, 47, 48, 49, 50, 38, 51, 52, 53, 51, 37, 41, 54, 55, 56, 54, 40, 44, 57, 58, 59, 57, 43, 48, 60, 61, 62};
      }

      // Repeated until no cell is complete, so a level never opens with a free match.
      this.resolveMatches(true);
   }

   /**
    * Small per-shape nudges from a cell position to where the cursor and effect icons sit;
    * triangles go by the parity of row and column, so an even row and odd column gives x + 2 here
    * and y - 3 in adjustY.
    */
   public int adjustX(int x, int row, int col) {
      if (polygonSides == 3) {
         if (row % 2 != 0) {
            if (col % 2 != 0) {
               return x + 1;
            }

            return x + 1;
         }

         if (col % 2 != 0) {
            return x + 2;
         }

         return x + 1;
      }

      if (polygonSides == 6) {
         return x + 1;
      }

      return x + 1;
   }

   /**
    * Vertical counterpart of adjustX: triangles move by -3 to +5 depending on parity, hexagons by
    * 1 and squares by 4.
    */
   public int adjustY(int y, int row, int col) {
      if (polygonSides == 3) {
         if (row % 2 != 0) {
            if (col % 2 != 0) {
               return y + 4;
            }

            return y - 3;
         }

         if (col % 2 != 0) {
            return y - 3;
         }

         return y + 5;
      }

      if (polygonSides == 6) {
         return y + 1;
      }

      return y + 4;
   }

   /**
    * Horizontal position of a cell, centring cols cells of a fixed width on originX << 2: 13 px
    * for triangles, 21 for squares, 19 for hexagons. For squares with originX 16, column 0 gives
    * 64 - 42 + 0 + 10 = 32 and column 3 gives 95.
    */
   public int cellScreenX(int row, int col) {
      int baseX = originX;
      int size = this.frameWidth(polygonSides == 4 ? 0 : (polygonSides == 3 ? 56 : 152));
      if (polygonSides == 3) {
         size = 13;
         baseX += 2;
      }

      if (polygonSides == 4) {
         size = 21;
      }

      if (polygonSides == 6) {
         size = 19;
         baseX++;
      }

      int shift = col * size;
      // Odd hexagon rows sit 10 px to the left of even ones.
      if (polygonSides == 6 && (row & 1) == 1) {
         shift -= 10;
      }

      return (baseX << 2) - (size * cols >> 1) + shift + (size >> 1);
   }

   /**
    * Vertical position: squares use 21 px rows from originY - 1 less 6, so row 0 gives 60 - 42 - 6
    * + 10 = 22 and row 1 gives 43; hexagons use 39 px rows less 20 per row, so rows fall 19 px
    * apart from 38; triangles take their row height from frame 56's width plus 2.
    */
   public int cellScreenY(int row, int col) {
      int baseY = originY;
      int size = this.frameWidth(polygonSides == 4 ? 0 : (polygonSides == 3 ? 56 : 152)) + 2;
      if (polygonSides == 4) {
         size = 21;
         baseY--;
      }

      if (polygonSides == 6) {
         size = 39;
         baseY += 2;
      }

      int shift = row * size;
      if (polygonSides == 4) {
         shift -= 6;
      }

      if (polygonSides == 6) {
         shift += 25;
         if (row > 0) {
            shift -= 20 * row;
         }
      }

      return (baseY << 2) - (size * rows >> 1) + shift + (size >> 1);
   }

   /**
    * One frame of tile work: advances every running timer, scores and recolours tiles reaching
    * step 3, folds new counts into the meter at 14, draws every in-play cell, and in mode 1 tests
    * the centre pattern. Returns true only for a mode-1 win, and raises pendingMoves once per
    * running timer.
    */
   public boolean updateCells() {
      this.animPhase = (byte) ((this.animPhase + 1) % 5);
      int row = 0;
      int[] finished = new int[tileState.length];
      int finishedCount = 0;

      // Any nonzero timer advances, negative rotation timers towards 0 and clearing timers towards
      // 14.
      for (int tile = 0; tile < tileTimer.length; ++tile) {
         if (tileTimer[tile] != 0) {
            ++tileTimer[tile];
            pendingMoves++;
         }

         // Step 3 is where a clearing tile counts: marked tiles (offset 4 or more from the base)
         // as good, plain ones as bad. finished stores tile + 1 so that 0 can mean an empty entry.
         if (tileTimer[tile] == 3) {
            finished[finishedCount] = tile + 1;
            ++finishedCount;
            int base = polygonSides == 4 ? 0 : (polygonSides == 3 ? 56 : 152);
            if (tileState[tile] - base >= 4) {
               ++goodCount;
            } else {
               ++badCount;
            }
         }

         // The first tile to reach 14 folds every count gained since the last fold into the meter:
         // 2 per good tile, and 1 per bad tile, added in modes 0 and 1 but taken away in mode 2.
         // Four new good tiles add 8.
         if (tileTimer[tile] >= 14) {
            tileTimer[tile] = 0;
            if (this.prevGoodCount != goodCount) {
               meter += (-this.prevGoodCount + goodCount) << 1;
               if (meter > 100) {
                  meter = 100;
               }

               this.prevGoodCount = goodCount;
            }

            if (this.prevBadCount != badCount) {
               if (gameMode == 2) {
                  meter -= -this.prevBadCount + badCount;
                  if (meter < 0) {
                     meter = 0;
                  }
               } else {
                  meter += -this.prevBadCount + badCount;
                  if (meter > 100) {
                     meter = 100;
                  }
               }

               this.prevBadCount = badCount;
            }
         }
      }

      // When a cell's worth of tiles or fewer finish together, the first two get colours 0 and 1
      // and the rest random, so when they are one cell's tiles that cell cannot be complete again
      // at once; a larger batch is all random.
      if (finishedCount <= polygonSides && finishedCount > 0) {
         for (int i = 0; i < 2; ++i) {
            if (finished[i] != 0) {
               tileState[finished[i] - 1] = this.randomColor(i & 3);
            }
         }

         for (int i = 2; i < finishedCount; ++i) {
            if (finished[i] != 0) {
               tileState[finished[i] - 1] = this.randomColor(-1);
            }
         }
      } else {
         for (int i = 0; i < finishedCount; ++i) {
            if (finished[i] != 0) {
               tileState[finished[i] - 1] = this.randomColor(-1);
            }
         }
      }

      // Drawing pass. row is counted by watching the column wrap to 0, so cells must be visited in
      // index order.
      try {
         for (int cell = 0; cell < cellStart.length; ++cell) {
            int tileSlot = cellStart[cell];
            if (tileSlot >= 0) {
               int col;
               if (cell % cols == 0) {
                  if (cell == 0) {
                     row = 0;
                  } else {
                     ++row;
                  }

                  col = 0;
               } else {
                  col = cell % cols;
               }

               int drawX = this.cellScreenX(row, col);
               int drawY = this.cellScreenY(row, col);

               // Side offsets accumulate on drawX and drawY rather than resetting: a square cell
               // at (32, 22) draws side 0 at (22, 32), side 1 at (32, 22), side 2 at (42, 32) and
               // side 3 at (32, 42).
               for (int side = 0; side < polygonSides; ++side) {
                  int tile = cellTiles[tileSlot];
                  int frame = tileState[tile];
                  // Blink: in phases 3 and 4 a marked tile draws with its plain frame.
                  if (frame - (polygonSides == 4 ? 0 : (polygonSides == 3 ? 56 : 152)) >= 4 && this.animPhase > 2) {
                     frame -= 4;
                  }

                  if (polygonSides == 3) {
                     switch (side) {
                        case 0:
                           if ((cell & 1) == 0) {
                              drawY -= 6;
                           }

                           if ((cell & 1) == 1) {
                              drawY += 4;
                           }
                           break;
                        case 1:
                           if ((cell & 1) == 0) {
                              drawX += 13;
                              drawY += 10;
                              break;
                           }

                           drawX += 6;
                           drawY -= 13;
                           break;
                        case 2:
                           if ((cell & 1) == 0) {
                              drawX -= 7;
                              drawY += 8;
                              break;
                           }

                           drawX += 7;
                           drawY += 2;
                           break;
                        default:
                           break;
                     }
                  } else if (polygonSides == 4) {
                     switch (side) {
                        case 0:
                           drawX -= 10;
                           drawY += 10;
                           break;
                        case 1:
                           drawX += 10;
                           drawY -= 10;
                           break;
                        case 2:
                           drawX += 10;
                           drawY += 10;
                           break;
                        case 3:
                           drawX -= 10;
                           drawY += 10;
                           break;
                        default:
                           break;
                     }
                  } else if (polygonSides == 6) {
                     switch (side) {
                        case 0:
                           drawX -= 10;
                           break;
                        case 1:
                           drawX += 10;
                           drawY -= 10;
                           break;
                        case 2:
                           drawX += 10;
                           break;
                        case 3:
                           drawX += 10;
                           drawY += 10;
                           break;
                        case 4:
                           drawX -= 10;
                           drawY += 10;
                           break;
                        case 5:
                           drawX -= 10;
                           break;
                        default:
                           break;
                     }
                  }

                  // Tiles hidden by a rotation are skipped here; the type-10 effect draws them
                  // instead.
                  if (tileTimer[tile] < 0) {
                     ++tileSlot;
                  } else {
                     if (polygonSides == 4) {
                        if (tileTimer[tile] == 0) {
                           // Even slots, sides 0 and 2 of a square, use the frames 8 further on.
                           renderer.drawSprite(this.offsetX + drawX, this.offsetY + drawY, (tileSlot & 1) == 0 ? 8 + frame : frame, 0, 0);
                        } else if (tileTimer[tile] < 5) {
                           int baseFrame = (tileSlot & 1) == 0 ? 37 : 9;
                           if (frame >= 4) {
                              frame -= 4;
                           }

                           renderer.drawSprite(this.offsetX + drawX, this.offsetY + drawY, 28 + baseFrame + frame * 7 + tileTimer[tile], 0, 0);
                           if (tileTimer[tile] == 4) {
                              this.spawnEffect(11, drawX, drawY, 38 + frame * 7 + (tileTimer[tile] + 2));
                              tileTimer[tile] = 5;
                           }
                        } else if (tileTimer[tile] >= 10 && tileTimer[tile] < 14) {
                           renderer.drawSprite(this.offsetX + drawX, this.offsetY + drawY, (tileSlot & 1) == 0 ? 8 + frame : frame, 0, 0);
                        }
                     } else if (polygonSides == 3) {
                        // Triangle tile frames sit 38 further on; the side and the parity of the
                        // cell index choose between that frame and the one 16 beyond it, and also
                        // the last drawSprite argument.
                        frame += 38;
                        if (tileTimer[tile] == 0) {
                           renderer.drawSprite(this.offsetX + drawX, this.offsetY + drawY, side == 0 ? frame + 16 : (side == 1 ? ((cell & 1) == 0 ? frame + 16 : frame) : ((cell & 1) == 0 ? frame : frame + 16)), 0, side == 0 ? ((cell & 1) == 1 ? 0 : 6) : (side == 1 ? 0 : ((cell & 1) == 0 ? 0 : 6)));
                        } else if (tileTimer[tile] < 5) {
                           if (frame - 38 >= 60) {
                              frame -= 4;
                           }

                           renderer.drawSprite(this.offsetX + drawX, this.offsetY + drawY, (side == 0 ? 125 : (side == 1 ? ((cell & 1) == 1 ? 153 : 125) : ((cell & 1) == 1 ? 125 : 153))) + (frame - 38 - 56) * 7 + tileTimer[tile], 0, side == 0 ? ((cell & 1) == 1 ? 0 : 6) : (side == 1 ? 0 : ((cell & 1) == 1 ? 6 : 0)));
                           if (tileTimer[tile] == 4) {
                              this.spawnEffect(11, drawX, drawY, (side == 0 ? 125 : (side == 1 ? ((cell & 1) == 1 ? 153 : 125) : ((cell & 1) == 1 ? 125 : 153))) + (frame - 38 - 56) * 7 + (tileTimer[tile] + 3));
                              tileTimer[tile] = 5;
                           }
                        } else if (tileTimer[tile] >= 5 && tileTimer[tile] < 10) {
                           renderer.drawSprite(this.offsetX + drawX, this.offsetY + drawY, (side == 0 ? 182 : (side == 1 ? ((cell & 1) == 0 ? 182 : 188) : ((cell & 1) == 0 ? 188 : 182))) + (tileTimer[tile] - 5), 0, side == 0 ? ((cell & 1) == 1 ? 0 : 6) : (side == 1 ? 0 : ((cell & 1) == 0 ? 0 : 6)));
                        } else if (tileTimer[tile] >= 10 && tileTimer[tile] < 14) {
                           renderer.drawSprite(this.offsetX + drawX, this.offsetY + drawY, (side == 0 ? 185 : (side == 1 ? ((cell & 1) == 0 ? 185 : 191) : ((cell & 1) == 0 ? 191 : 185))) - (tileTimer[tile] - 10), 0, side == 0 ? ((cell & 1) == 1 ? 0 : 6) : (side == 1 ? 0 : ((cell & 1) == 0 ? 0 : 6)));
                           renderer.drawSprite(this.offsetX + drawX, this.offsetY + drawY, side == 0 ? frame + 16 : (side == 1 ? ((cell & 1) == 0 ? frame + 16 : frame) : ((cell & 1) == 0 ? frame : frame + 16)), 0, side == 0 ? ((cell & 1) == 1 ? 0 : 6) : (side == 1 ? 0 : ((cell & 1) == 0 ? 0 : 6)));
                        }
                     } else if (polygonSides == 6) {
                        // Hexagon frames add hexBase 42 to the tile frame; sides 0 and 3 shift 5
                        // px sideways and use different frames from the other four sides.
                        int hexBase = 42;
                        if (tileTimer[tile] == 0) {
                           renderer.drawSprite(this.offsetX + drawX + (side == 0 ? 5 : (side == 3 ? -5 : 0)), this.offsetY + drawY, side != 0 && side != 3 ? 24 + hexBase + frame + 8 : hexBase + frame, 0, side != 1 && side != 4 ? 0 : 4);
                        } else if (tileTimer[tile] < 5) {
                           if (frame >= 156) {
                              frame -= 4;
                           }

                           renderer.drawSprite(this.offsetX + drawX + (side == 0 ? 5 : (side == 3 ? -5 : 0)), this.offsetY + drawY, (side != 0 && side != 3 ? 245 : 273) + (frame - 152) * 7 + tileTimer[tile], 0, side != 1 && side != 4 ? 0 : 4);
                           if (tileTimer[tile] == 4) {
                              this.spawnEffect(11, drawX, drawY, (side != 0 && side != 3 ? 245 : 273) + (frame - 152) * 7 + (tileTimer[tile] + 3));
                              tileTimer[tile] = 5;
                           }
                        } else if (tileTimer[tile] >= 5 && tileTimer[tile] < 10) {
                           renderer.drawSprite(this.offsetX + drawX + (side == 0 ? 5 : (side == 3 ? -5 : 0)), this.offsetY + drawY, (side != 0 && side != 3 ? 240 : 234) + (tileTimer[tile] - 5), 0, side != 1 && side != 4 ? 0 : 4);
                        } else if (tileTimer[tile] >= 10 && tileTimer[tile] < 14) {
                           renderer.drawSprite(this.offsetX + drawX + (side == 0 ? 5 : (side == 3 ? -5 : 0)), this.offsetY + drawY, (side != 0 && side != 3 ? 244 : 238) - (tileTimer[tile] - 10), 0, side != 1 && side != 4 ? 0 : 4);
                           renderer.drawSprite(this.offsetX + drawX + (side == 0 ? 5 : (side == 3 ? -5 : 0)), this.offsetY + drawY, side != 0 && side != 3 ? hexBase + frame + 8 : hexBase + frame, 0, side != 1 && side != 4 ? 0 : 4);
                        }
                     }

                     ++tileSlot;
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      // Mode-1 win test, only while playing, with the board idle and no win already counting. The
      // centre cells were negated, so Math.abs recovers their starts.
      if (gameMode == 1 && state == 29 && pendingMoves == 0 && matchTimer == 0) {
         int center = (rows >> 1) * cols + (cols >> 1);
         if (polygonSides == 3) {
            // Triangles win when six tiles around the centre share one state; the - 56 terms
            // cancel out.
            if (tileState[cellTiles[Math.abs(cellStart[center - 1])]] - 56 == tileState[cellTiles[Math.abs(cellStart[center - 1]) + 2]] - 56 && tileState[cellTiles[Math.abs(cellStart[center - 1])]] - 56 == tileState[cellTiles[Math.abs(cellStart[center + 1]) + 1]] - 56 && tileState[cellTiles[Math.abs(cellStart[center - 1])]] - 56 == tileState[cellTiles[Math.abs(cellStart[center + 1]) + 2]] - 56 && tileState[cellTiles[Math.abs(cellStart[center - 1])]] - 56 == tileState[cellTiles[Math.abs(cellStart[center - cols])]] - 56 && tileState[cellTiles[Math.abs(cellStart[center - 1])]] - 56 == tileState[cellTiles[Math.abs(cellStart[center - cols]) + 1]] - 56) {
               this.logMessage("You Won");
               return true;
            }
         } else if (polygonSides == 4) {
            // Squares count agreement with one reference tile over rows - 2 steps of four tests; a
            // miss on the fourth test zeroes the count, and on a 4x4 board all 8 must agree.
            int start = cols + 1;
            int matches = 0;
            int step = 0;

            while (step < rows - 2) {
               if (tileState[cellTiles[Math.abs(cellStart[start - cols]) + 3]] == tileState[cellTiles[Math.abs(cellStart[start + step - cols]) + 3]]) {
                  ++matches;
               }

               if (tileState[cellTiles[Math.abs(cellStart[start - cols]) + 3]] == tileState[cellTiles[Math.abs(cellStart[start - 1 + step * 4]) + 2]]) {
                  ++matches;
               }

               if (tileState[cellTiles[Math.abs(cellStart[start - cols]) + 3]] == tileState[cellTiles[Math.abs(cellStart[start + 2 + step * 4]) + 0]]) {
                  ++matches;
               }

               if (tileState[cellTiles[Math.abs(cellStart[start - cols]) + 3]] == tileState[cellTiles[Math.abs(cellStart[start + step + 2 * cols]) + 1]]) {
                  ++matches;
               } else {
                  matches = 0;
               }

               step++;
            }

            if (matches == 8) {
               this.logMessage("You Won the Square" + matches);
               return true;
            }
         } else if (polygonSides == 6 && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[6]) + 1]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[6]) + 2]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[6]) + 3]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[9])]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[9]) + 1]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[9]) + 4]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[9]) + 5]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[10]) + 2]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[10]) + 3]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[10]) + 4]] && tileState[cellTiles[Math.abs(cellStart[6])]] == tileState[cellTiles[Math.abs(cellStart[10]) + 5]]) {
            this.logMessage("Hexagon is over");
            return true;
         }
      }

      return false;
   }

   /**
    * Reads the width of a frame's first part, the fifth of its six shorts.
    */
   public int frameWidth(int frame) {
      return renderer.frameData[renderer.frameStarts[frame] + 4];
   }

   /**
    * Starts the game thread on the first call only; later calls just set the flag again.
    */
   public void startApp() throws MIDletStateChangeException {
      if (!this.started) {
         gameThread.start();
      }

      this.started = true;
   }

   /**
    * Saves settings and scores before reporting the MIDlet destroyed.
    */
   public void destroyApp(boolean unconditional) {
      this.syncRecordStore((byte) 1);
      this.notifyDestroyed();
   }

   public void pauseApp() {
   }

   /**
    * Key tests read flags latched in the canvas's keyStates, indexed by Canvas game-action codes
    * and by the extra codes 11 to 14; a flag stays set until clearKeys.
    */
   private boolean isUpPressed() {
      return canvas.keyStates[Canvas.UP];
   }

   private boolean isRightPressed() {
      return canvas.keyStates[Canvas.RIGHT];
   }

   private boolean isDownPressed() {
      return canvas.keyStates[Canvas.DOWN];
   }

   private boolean isLeftPressed() {
      return canvas.keyStates[Canvas.LEFT];
   }

   /**
    * Code 14 rotates as well as FIRE.
    */
   private boolean isActionPressed() {
      return canvas.keyStates[Canvas.FIRE] || canvas.keyStates[14];
   }

   private boolean isMenuPressed() {
      return canvas.keyStates[13];
   }

   private boolean isBackPressed() {
      return canvas.keyStates[12];
   }

   /**
    * On the yes/no screens (6, 7, 36, -16) only code 11 answers yes, so FIRE or code 14 cannot;
    * elsewhere any of the three confirms.
    */
   private boolean isConfirmPressed() {
      if (this.state != 6 && this.state != 7 && this.state != 36 && this.state != -16) {
         return canvas.keyStates[11] || canvas.keyStates[14] || canvas.keyStates[Canvas.FIRE];
      }

      return canvas.keyStates[11];
   }

   /**
    * Drops all latched presses; handlers call it after acting so that one press acts once.
    */
   public void clearKeys() {
      canvas.keyStates[Canvas.DOWN] = false;
      canvas.keyStates[Canvas.UP] = false;
      canvas.keyStates[Canvas.LEFT] = false;
      canvas.keyStates[Canvas.RIGHT] = false;
      canvas.keyStates[Canvas.FIRE] = false;
      canvas.keyStates[12] = false;
      canvas.keyStates[11] = false;
      canvas.keyStates[13] = false;
      canvas.keyStates[14] = false;
   }

   /**
    * Opens a place for score in the table: the first rank holding less than score is freed by
    * shifting lower entries down and losing the fifth, scoreIndex points at it and 1 is returned;
    * the caller writes the entry. A score of 0, or one not above any entry, returns 0. 5000
    * against 10000, 6000, 4500, 3000, 1500 takes rank 2 and 1500 drops out.
    */
   public byte rankScore() {
      if (score == 0) {
         return 0;
      } else {
         for (byte rank = 0; rank < 5; ++rank) {
            if (highScores[rank] < score) {
               for (byte lower = 4; lower > rank; --lower) {
                  highScores[lower] = highScores[lower - 1];
                  highNames[lower] = highNames[lower - 1];
               }

               scoreIndex = rank;
               return 1;
            }
         }

         return 0;
      }
   }

   /**
    * Allocates both arrays with five built-in entries; run calls it before loading so the loader
    * has arrays to fill, and the reset prompt calls it to restore the table.
    */
   private static void loadDefaultScores() {
      highNames = new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"};
      highScores = new int[]{10000, 6000, 4500, 3000, 1500};
   }

   /**
    * Mode 0 loads record 1 of store "rotateit", or sets defaults when the store is empty; mode 1
    * writes the same fields back. Both sides must keep one field order: sound flag, background,
    * unlocked count, tutorial stage, five name and score pairs, the achievement ints, then
    * resumeState.
    */
   private void syncRecordStore(byte mode) {
      try {
         RecordStore store = RecordStore.openRecordStore("rotateit", true);
         if (mode == 0) {
            if (store.getNumRecords() > 0) {
               byte[] record = store.getRecord(1);
               if (record != null) {
                  ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                  DataInputStream in = new DataInputStream(bytes);
                  this.soundOn = in.readBoolean();
                  backgroundIndex = in.readInt();
                  maxUnlocked = in.readByte();
                  // Play starts with the highest unlocked tune.
                  musicTrack = maxUnlocked;
                  tutorialStage = in.readByte();

                  for (byte i = 0; i < 5; ++i) {
                     highNames[i] = in.readUTF();
                     highScores[i] = in.readInt();
                  }

                  // These loops are sized by the arrays in memory, so a record written with other
                  // array lengths would not read back correctly.
                  for (byte i = 0; i < this.achievements.length; ++i) {
                     this.achievements[i] = in.readInt();
                  }

                  for (byte i = 0; i < resumeState.length; ++i) {
                     resumeState[i] = in.readInt();
                  }

                  in.close();
                  bytes.close();
               }
            } else {
               // With no record yet, sound starts on and the built-in score table is used.
               this.soundOn = true;
               backgroundIndex = 0;
               maxUnlocked = 0;
               loadDefaultScores();
            }
         } else if (mode == 1) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(this.soundOn);
            out.writeInt(backgroundIndex);
            out.writeByte(maxUnlocked);
            out.writeByte(tutorialStage);

            for (byte i = 0; i < 5; ++i) {
               out.writeUTF(highNames[i]);
               out.writeInt(highScores[i]);
            }

            for (byte i = 0; i < this.achievements.length; ++i) {
               out.writeInt(this.achievements[i]);
            }

            for (byte i = 0; i < resumeState.length; ++i) {
               out.writeInt(resumeState[i]);
            }

            byte[] data = bytes.toByteArray();
            out.close();
            bytes.close();
            // An empty store gets its first record through addRecord; afterwards record 1 is
            // overwritten.
            if (store.getNumRecords() == 0) {
               store.addRecord(data, 0, data.length);
            } else {
               store.setRecord(1, data, 0, data.length);
            }
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Fills icons slots 1..5 from /menu1.png to /menu5.png, then the frame, panel, arrow and title
    * images; the first failure ends the loading.
    */
   private void loadMenuImages() {
      canvas.icons = new Image[17];
      int index = 1;

      try {
         for (; index < 6; ++index) {
            String path = "/menu" + index + ".png";
            canvas.icons[index] = Image.createImage(path);
         }

         canvas.frame = Image.createImage("/menu4_diagflip.png");
         canvas.panelBottom = Image.createImage("/screen_quadrant_dig.png");
         canvas.scrollArrow = Image.createImage("/arrow.png");
         canvas.panels = new Image[2];
         canvas.panels[1] = Image.createImage("/screen_quadrant.png");
         canvas.titleImage = Image.createImage("/india.png");
      } catch (Exception e) {
      }
   }

   /**
    * Sets the two soft-key labels for the current state and copies the state into canvas.lastKey.
    */
   public void updateMenuLabels() {
      canvas.clearLabels();
      canvas.lastKey = this.state;
      switch (this.state) {
         case -16:
         case 6:
         case 7:
         case 36:
            canvas.leftLabel = "Yes";
            canvas.rightLabel = "No";
            break;
         case -15:
         case -11:
         case -10:
         case -9:
            canvas.leftLabel = "Select";
            canvas.rightLabel = "Menu";
            break;
         case -14:
         case -13:
         case -12:
            // On the score table, Save shows only while a new name is being typed.
            if (this.state == -13 && scoreIndex != -1) {
               canvas.leftLabel = "Save";
               canvas.rightLabel = "";
            } else {
               canvas.leftLabel = "";
               canvas.rightLabel = "Menu";
            }
            break;
         case -1:
         case 31:
            canvas.leftLabel = "Select";
            canvas.rightLabel = "";
            break;
         case 29:
            canvas.leftLabel = "";
            canvas.rightLabel = "";
            break;
         case 32:
         case 33:
         case 34:
         case 35:
         case 41:
         case 42:
         case 43:
         case 44:
         case 45:
            canvas.leftLabel = "Ok";
            canvas.rightLabel = "";
            break;
         default:
            break;
      }
   }

   /**
    * Shows the logo for 80 canvas ticks, starts the title tune if sound is on, then loads strings,
    * fonts, the title image, the menu images and the HUD images, leaving state -3 for run to
    * replace.
    */
   private void showSplash() {
      this.state = -6;

      try {
         canvas.logo = Image.createImage("/iglogo.png");
      } catch (Exception e) {
      }

      GameCanvas.animFrame = 0;

      // Spins repainting until GameCanvas.animFrame reaches 80; nothing in this loop changes that
      // value itself.
      while (GameCanvas.animFrame < 80) {
         canvas.repaint();
         canvas.serviceRepaints();
      }

      GameCanvas.animFrame = 0;
      if (this.soundOn) {
         try {
            player = Manager.createPlayer(this.getClass().getResourceAsStream("title.mid"), "audio/midi");
            player.start();
         } catch (Exception e) {
            System.out.println("Exception in creating player object" + e);
         }
      }

      this.state = -3;
      canvas.loadStrings("/EnglishRotate");

      try {
         canvas.fontLight = Image.createImage("/font.png");
         // The light font doubles as the dark one.
         canvas.fontDark = canvas.fontLight;
         canvas.accentDark = Image.createImage("/sp");
         canvas.accentLight = Image.createImage("/sp1");
      } catch (Exception e) {
      }

      try {
         canvas.logo = Image.createImage("/title.png");
      } catch (Exception e) {
      }

      GameCanvas.animFrame = 0;
      canvas.repaint();
      canvas.serviceRepaints();
      this.loadMenuImages();

      try {
         bottomImage = Image.createImage("/bottom.png");
         bottomFillImage = Image.createImage("/bottom_fill.png");
         soundIcon = Image.createImage("/soundtrackanim01.png");
         topImage = Image.createImage("/top.png");
         topFillImage = Image.createImage("/top_fill.png");
         verticalFillImage = Image.createImage("/vertical_fill.png");
         verticalMoveImage = Image.createImage("/vertical_move.png");
      } catch (Exception e) {
      }

      GameCanvas.leftLabel = "Select";
      GameCanvas.rightLabel = "";
   }

   /**
    * Sprites are horizontal strips of 11-pixel frames. Clip to one 11x11 cell and shift the strip
    * left by 11 * frame, so frame 3 draws at x - 33.
    */
   public void drawSprite(int x, int y, int sprite, int frame) {
      renderer.graphics.setClip(x, y, 11, 11);
      renderer.graphics.drawImage(renderer.sprites[sprite], x - 11 * frame, y, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Thread body: loads saved data, shows the splash, then forever alternates the menu loop and
    * the level loop. It returns only after the exit prompt has destroyed the MIDlet.
    */
   public void run() {
      // Defaults and a zeroed resumeState must exist before the load, which writes into these
      // arrays; with an empty store they are what the game keeps.
      loadDefaultScores();
      resumeState = new int[5];
      this.syncRecordStore((byte) 0);
      if (backgroundIndex > 0) {
         try {
            renderer.background = Image.createImage("/BG_" + backgroundIndex + ".png");
         } catch (Throwable e) {
         }
      } else {
         renderer.background = null;
      }

      originX = 16;
      originY = 16;
      this.random = new Random();
      this.showSplash();
      this.state = -1;
      this.offsetX = 0;
      this.offsetY = 0;

      try {
         Thread.sleep(5000L);
      } catch (Exception e) {
      }

      // The title tune stops after the five-second wait; its player was only created if sound was
      // on at the splash.
      try {
         if (this.soundOn) {
            player.stop();
            player.deallocate();
         }
      } catch (Exception e) {
      }

      // Each pass of this outer loop is one visit to the menus followed by one game.
      while (true) {
         this.menuCursor = 0;

         // Menu loop: each pass handles the keys for the current screen, then repaints. It ends
         // when state reaches 29 (new game) or 30 (resume).
         while (this.state < 29) {
            // Main menu, six entries wrapping both ways: 0 plays (via the resume prompt -15 if a
            // saved level exists), 1 opens screen -12, 2 the score table, 3 options, 4 screen -14,
            // 5 the exit prompt.
            if (this.state == -1) {
               if (this.isDownPressed()) {
                  this.clearKeys();
                  this.menuCursor = (this.menuCursor + 1) % 6;
               } else if (this.isUpPressed()) {
                  this.clearKeys();
                  --this.menuCursor;
                  if (this.menuCursor < 0) {
                     this.menuCursor = 5;
                  }
               } else if (this.isConfirmPressed()) {
                  this.clearKeys();
                  if (this.menuCursor == 0) {
                     this.state = -9;
                     if (resumeState[0] > 0) {
                        this.state = -15;
                     }
                  } else if (this.menuCursor == 1) {
                     this.state = -12;
                  } else if (this.menuCursor == 2) {
                     this.state = -13;
                  } else if (this.menuCursor == 3) {
                     this.state = -11;
                  } else if (this.menuCursor == 4) {
                     this.state = -14;
                  } else if (this.menuCursor == 5) {
                     this.state = 6;
                  }

                  this.updateMenuLabels();
               }
            } else if (this.state == 6) {
               if (this.isConfirmPressed()) {
                  this.destroyApp(true);
                  return;
               }

               if (this.isBackPressed()) {
                  this.syncRecordStore((byte) 1);
                  this.state = -1;
                  this.clearKeys();
                  this.updateMenuLabels();
               }
            } else if (this.state == 7) {
               if (this.isConfirmPressed()) {
                  loadDefaultScores();
                  this.state = -13;
                  this.updateMenuLabels();
                  this.clearKeys();
               }

               if (this.isBackPressed()) {
                  this.state = -11;
                  this.updateMenuLabels();
                  this.clearKeys();
               }
            } else if (this.state == -9) {
               if (this.isDownPressed()) {
                  this.clearKeys();
                  this.menuCursor = (this.menuCursor + 1) % 3;
               } else if (this.isUpPressed()) {
                  this.clearKeys();
                  --this.menuCursor;
                  if (this.menuCursor < 0) {
                     this.menuCursor = 2;
                  }
               } else if (this.isConfirmPressed()) {
                  this.clearKeys();
                  difficulty = this.menuCursor == 0 ? 1 : (this.menuCursor == 1 ? 2 : 4);
                  if (tutorialStage != 0 || this.menuCursor <= 0) {
                     this.clearKeys();
                     this.state = -10;
                     // Starting a new game at difficulty 1 or 2 over a saved one asks first (state
                     // -16).
                     if (difficulty != 4 && resumeState[0] > 0) {
                        this.state = -16;
                     }

                     this.updateMenuLabels();
                  }
               } else if (this.isBackPressed()) {
                  this.clearKeys();
                  this.state = -1;
                  this.updateMenuLabels();
               }
            } else if (this.state == -16) {
               if (this.isConfirmPressed()) {
                  resumeState = new int[5];
                  this.clearKeys();
                  this.state = -10;
                  this.updateMenuLabels();
               } else if (this.isBackPressed()) {
                  this.clearKeys();
                  this.state = -15;
                  this.updateMenuLabels();
               }
            } else if (this.state == -10) {
               if (this.isDownPressed()) {
                  this.clearKeys();
                  this.menuCursor = (this.menuCursor + 1) % 3;
               } else if (this.isUpPressed()) {
                  this.clearKeys();
                  --this.menuCursor;
                  if (this.menuCursor < 0) {
                     this.menuCursor = 2;
                  }
               } else if (this.isBackPressed()) {
                  this.clearKeys();
                  this.state = -1;
                  this.updateMenuLabels();
               } else if (this.isConfirmPressed()) {
                  this.clearKeys();
                  if (this.menuCursor == 1) {
                     polygonSides = 4;
                  } else if (this.menuCursor == 0) {
                     polygonSides = 3;
                  } else {
                     polygonSides = 6;
                  }

                  flashTimer = 0;
                  musicTrack = maxUnlocked;
                  this.state = 29;
                  break;
               }
            } else if (this.state != -12 && this.state != -14) {
               // Resume prompt with two entries toggled by up or down: 0 resumes (state 30), 1
               // goes to the difficulty screen.
               if (this.state == -15) {
                  if (!this.isDownPressed() && !this.isUpPressed()) {
                     if (this.isConfirmPressed()) {
                        this.clearKeys();
                        if (this.menuCursor != 1) {
                           this.state = 30;
                           break;
                        }

                        this.clearKeys();
                        this.state = -9;
                        this.updateMenuLabels();
                     } else if (this.isBackPressed()) {
                        this.clearKeys();
                        this.state = -1;
                        this.updateMenuLabels();
                     }
                  } else {
                     this.clearKeys();
                     this.menuCursor = 1 - this.menuCursor;
                  }
               } else if (this.state == -13) {
                  // Name entry: up steps the letter under the cursor back (A wraps to Z), down
                  // steps it forward (Z wraps to A), left and right move the cursor with
                  // wrap-around, and confirm saves the table and ends editing.
                  if (scoreIndex != -1) {
                     if (this.isUpPressed()) {
                        StringBuffer name = new StringBuffer(highNames[scoreIndex]);
                        if (name.charAt(this.menuCursor) != 'A') {
                           name.setCharAt(this.menuCursor, (char) (name.charAt(this.menuCursor) - 1));
                        } else {
                           name.setCharAt(this.menuCursor, 'Z');
                        }

                        highNames[scoreIndex] = new String(name);
                     }

                     if (this.isDownPressed()) {
                        StringBuffer name = new StringBuffer(highNames[scoreIndex]);
                        if (name.charAt(this.menuCursor) != 'Z') {
                           name.setCharAt(this.menuCursor, (char) (name.charAt(this.menuCursor) + 1));
                        } else {
                           name.setCharAt(this.menuCursor, 'A');
                        }

                        highNames[scoreIndex] = new String(name);
                     }

                     if (this.isRightPressed()) {
                        if (this.menuCursor < highNames[scoreIndex].length() - 1) {
                           ++this.menuCursor;
                        } else {
                           this.menuCursor = 0;
                        }
                     }

                     if (this.isLeftPressed()) {
                        if (this.menuCursor > 0) {
                           --this.menuCursor;
                        } else {
                           this.menuCursor = highNames[scoreIndex].length() - 1;
                        }
                     }

                     if (this.isConfirmPressed() && scoreIndex != -1) {
                        scoreIndex = -1;
                        this.menuCursor = 0;
                        this.syncRecordStore((byte) 1);
                        this.updateMenuLabels();
                     }

                     if (this.isBackPressed() && scoreIndex == -1) {
                        scoreIndex = -1;
                        this.menuCursor = 0;
                        this.state = -1;
                        this.updateMenuLabels();
                     }

                     this.clearKeys();
                  }

                  if (this.isBackPressed()) {
                     this.clearKeys();
                     this.state = -1;
                     this.updateMenuLabels();
                  }
               } else if (this.state == -11) {
                  if (this.isDownPressed()) {
                     this.clearKeys();
                     this.menuCursor = (this.menuCursor + 1) % 3;
                  } else if (this.isUpPressed()) {
                     this.clearKeys();
                     --this.menuCursor;
                     if (this.menuCursor < 0) {
                        this.menuCursor = 2;
                     }
                  } else if (this.isConfirmPressed()) {
                     this.clearKeys();
                     if (this.menuCursor == 0) {
                        this.soundOn = !this.soundOn;
                     } else if (this.menuCursor == 1) {
                        this.state = 7;
                        this.updateMenuLabels();
                     } else if (this.menuCursor == 2) {
                        backgroundIndex = (backgroundIndex + 1) % 6;
                        if (backgroundIndex > 0) {
                           try {
                              renderer.background = Image.createImage("/BG_" + backgroundIndex + ".png");
                           } catch (Exception e) {
                           }
                        } else {
                           renderer.background = null;
                        }
                     }
                  }

                  if (this.isBackPressed()) {
                     this.clearKeys();
                     this.state = -1;
                     this.updateMenuLabels();
                  }
               }
            } else {
               // Screens -12 and -14 only scroll, moving canvas.scrollOffset by one per pass while
               // up or down is latched, until back is pressed.
               if (this.isUpPressed()) {
                  canvas.scrollOffset--;
               }

               if (this.isDownPressed()) {
                  canvas.scrollOffset++;
               } else if (this.isBackPressed()) {
                  this.clearKeys();
                  this.state = -1;
                  this.updateMenuLabels();
               }
            }

            canvas.repaint();
            canvas.serviceRepaints();
         }

         // Entering a game: the pool and keys are reset and a looping player is made for the
         // current track but not started; tickSoundtrack starts it once flashTimer has reached 20.
         this.clearEffects();
         this.clearKeys();
         renderer.onUpdate(this.offsetX, this.offsetY);

         try {
            if (player != null) {
               player.close();
            }

            player = Manager.createPlayer(this.getClass().getResourceAsStream(musicTrack + ".mid"), "audio/midi");
            player.setLoopCount(-1);
         } catch (Exception e) {
            System.out.println("Exception in creating player object" + e);
         }

         // Resuming copies the saved level, shape, score and difficulty. level is raised at each
         // level start, so a save made when level 2 began holds 1 and resuming plays level 2
         // again.
         if (this.state == 30) {
            level = resumeState[0];
            polygonSides = resumeState[1];
            score = resumeState[2];
            difficulty = resumeState[3];
            this.state = 29;
         } else {
            score = 0;
            level = 0;
         }

         // Board size and renderer pivot per shape; everything after this reads rows, cols and
         // cellCount.
         if (polygonSides == 4) {
            cellCount = 16;
            rows = 4;
            cols = 4;
            renderer.pivotX = 11;
            renderer.pivotY = 11;
         } else if (polygonSides == 6) {
            cellCount = 16;
            rows = 4;
            cols = 4;
            renderer.pivotX = 11;
            renderer.pivotY = 16;
         } else {
            cellCount = 28;
            rows = 4;
            cols = 7;
            renderer.pivotX = 20;
            renderer.pivotY = 16;
         }

         // The first level always runs in mode 0, because the special-level test below also needs
         // level > 1.
         gameMode = 1;
         timeLeft = 0L;

         gameLoop:
         while (this.state >= 29) {
            // Each level start builds a board, records progress (except at difficulty 4) before
            // level is raised, then builds again once the mode is known.
            this.buildLevel();
            renderer.recordCount = 0;
            if (level > 0 && difficulty != 4) {
               resumeState[0] = level;
               resumeState[1] = polygonSides;
               resumeState[2] = score;
               resumeState[3] = difficulty;
            }

            ++level;
            this.rotatePending = false;
            cursorCol = 0;
            cursorRow = 0;
            this.resetCounters();
            // Every fourth level from 5 on, outside difficulty 4 and after a normal level, is
            // special: mode 1 or 2 at random. A special level ends with level lowered by one, so
            // after level 5 the next start plays 5 again in mode 0.
            if (difficulty != 4 && (level - 1 & 3) == 0 && level > 1 && gameMode == 0) {
               gameMode = 1 + (Math.abs(this.random.nextInt()) & 1);
               if (gameMode == 1) {
                  this.buildLevel();
                  this.invertCenter();
               } else {
                  rotationTarget = Math.abs(this.random.nextInt()) & 3;
                  this.buildLevel();
               }
            } else {
               gameMode = 0;
               this.buildLevel();
            }

            // Drops any effects left from building; the meter restarts at 0, or 50 in the endless
            // game.
            this.clearEffects();
            meter = 0;
            if (difficulty == 4) {
               meter = 50;
            }

            // Default 3600 frames. Timed normal levels get 300 units up to level 5, 300 - (level -
            // 5) * 15 for levels 6..10 (level 8 gives 255, i.e. 3060 frames) and 200 after;
            // special levels get 180, 240 or 300 units by shape. Each unit is 12 frames.
            timeLeft = 3600L;
            if (difficulty == 2 && gameMode == 0) {
               timeLeft = level < 6 ? 300L : (level > 10 ? 200L : 300 - (level - 5) * 15);
               timeLeft *= 12L;
            }

            if (gameMode != 0) {
               timeLeft = polygonSides == 3 ? 180L : (polygonSides == 4 ? 240L : 300L);
               timeLeft *= 12L;
            }

            powerTimer = 0;
            animFrame = 0;
            // Level 1 shows notice 42 and waits for a confirm.
            if (level == 1) {
               this.clearKeys();
               this.state = 42;
               this.updateMenuLabels();
               GameCanvas.animFrame = 56;

               while (true) {
                  if (this.isConfirmPressed()) {
                     this.clearKeys();
                     this.state = 29;
                     break;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }

            // One-time tutorial notices at levels 2 and 4 on difficulty 1, flagged in achievements
            // 9 and 10; the board keeps animating behind them.
            if (level == 2 && difficulty == 1 && this.achievements[9] == 0) {
               this.achievements[9] = 1;
               this.state = 60;

               while (true) {
                  renderer.paint(this.offsetX, this.offsetY);
                  this.updateCells();
                  if (this.isConfirmPressed()) {
                     this.clearKeys();
                     this.state = 29;
                     break;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }

            if (level == 4 && difficulty == 1 && this.achievements[10] == 0) {
               this.achievements[10] = 1;
               this.state = 61;

               while (true) {
                  renderer.paint(this.offsetX, this.offsetY);
                  this.updateCells();
                  if (this.isConfirmPressed()) {
                     this.clearKeys();
                     this.state = 29;
                     break;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }

            // One-time tip once score passes 4000 on a normal difficulty-1 level; setting
            // tutorialStage to 2 also opens the other difficulties.
            if (score > 4000 && difficulty == 1 && gameMode == 0 && tutorialStage == 0) {
               tutorialStage = 2;
               this.state = 45;
               this.updateMenuLabels();

               while (true) {
                  renderer.paint(this.offsetX, this.offsetY);
                  this.updateCells();
                  if (this.isConfirmPressed()) {
                     this.state = 29;
                     this.clearKeys();
                     break;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }

            // Special levels open with notice 44, again over the animating board.
            if (gameMode > 0) {
               this.clearKeys();
               this.state = 44;
               this.updateMenuLabels();

               while (true) {
                  renderer.paint(this.offsetX, this.offsetY);
                  this.updateCells();
                  if (this.isConfirmPressed()) {
                     this.clearKeys();
                     this.state = 29;
                     break;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }

            canvas.lastKey = -100;
            this.clearKeys();
            this.state = 29;
            this.updateMenuLabels();
            // Seeds lastMeter so the loop test below starts from the level's first meter value.
            this.lastMeter = meter;
            matchTimer = 0;

            // Frame loop: runs until lastMeter reaches 100, except in the endless game and mode 1,
            // which end only through the breaks inside.
            while (this.lastMeter < 100 || difficulty == 4 || gameMode == 1) {
               renderer.paint(this.offsetX, this.offsetY);
               if (powerTimer > 0) {
                  --powerTimer;
               } else {
                  powerTimer = 0;
               }

               ++animFrame;
               if (animFrame == 8 || animFrame == 12) {
                  animFrame = 0;
               }

               // Back, or a state of 31, opens the pause menu: the tune stops and the inner loops
               // run until resume or quit.
               if (this.isBackPressed() || this.state == 31) {
                  this.clearKeys();

                  try {
                     if (player != null) {
                        player.stop();
                        player.close();
                     }
                  } catch (Exception e) {
                     System.out.println("Exception in stopping sound" + e);
                  }

                  this.state = 31;
                  this.updateMenuLabels();

                  // Pause menu entries: 0 resumes with a fresh player for the track, 1 toggles
                  // sound, 2 opens the quit prompt 36. Confirm is ignored until
                  // GameCanvas.animFrame reaches 55.
                  while (this.state == 31 || this.state == 36) {
                     while (this.state == 31) {
                        if (this.isUpPressed()) {
                           if (this.menuCursor > 0) {
                              --this.menuCursor;
                           } else {
                              this.menuCursor = 2;
                           }
                        }

                        if (this.isDownPressed()) {
                           if (this.menuCursor < 2) {
                              ++this.menuCursor;
                           } else {
                              this.menuCursor = 0;
                           }
                        }

                        if (this.isConfirmPressed() && GameCanvas.animFrame >= 55) {
                           this.clearKeys();
                           if (this.menuCursor == 0) {
                              try {
                                 if (player != null) {
                                    player.close();
                                 }

                                 player = Manager.createPlayer(this.getClass().getResourceAsStream(musicTrack + ".mid"), "audio/midi");
                                 player.setLoopCount(-1);
                              } catch (Exception e) {
                                 System.out.println("Exception in creating sound");
                              }

                              this.state = 29;
                              renderer.paint(this.offsetX, this.offsetY);
                              this.updateMenuLabels();
                              break;
                           }

                           if (this.menuCursor == 1) {
                              this.soundOn = !this.soundOn;
                           } else if (this.menuCursor == 2) {
                              this.state = 36;
                              this.updateMenuLabels();
                              break;
                           }
                        }

                        this.clearKeys();
                        canvas.repaint();
                        canvas.serviceRepaints();
                     }

                     // Quit prompt: yes sets state -1, which ends the level loop and the game; no
                     // returns to the pause menu.
                     while (this.state == 36) {
                        if (this.isConfirmPressed()) {
                           GameCanvas.pendingValue = 0;
                           this.clearKeys();
                           this.state = -1;
                           break;
                        }

                        if (this.isBackPressed()) {
                           this.clearKeys();
                           this.state = 31;
                           this.updateMenuLabels();
                           break;
                        }

                        canvas.repaint();
                        canvas.serviceRepaints();
                     }
                  }
               }

               // After the pause menu state is 29 again, or -1 after a quit, which ends this frame
               // loop.
               if (this.state != 29) {
                  canvas.clearLabels();
                  break;
               }

               long frameStart = System.currentTimeMillis();
               // While a type-2 freeze runs, time stands still.
               if (powerTimer == 0) {
                  --timeLeft;
               }

               // Endless game: every 12 frames the meter loses 1, or 3 on hexagons, unless a
               // freeze runs; the level ends at 0.
               if (difficulty == 4) {
                  if (timeLeft % 12L == 0L && meter > 0 && powerTimer == 0) {
                     if (polygonSides != 3 && polygonSides != 4) {
                        meter -= 3;
                     } else {
                        --meter;
                     }
                  }

                  if (meter <= 0) {
                     break;
                  }
               }

               // Difficulty 2 and special levels end when time runs out; normal difficulty-1
               // levels have no time limit.
               if ((difficulty == 2 || gameMode != 0) && timeLeft <= 0L) {
                  canvas.clearLabels();
                  break;
               }

               // Normal levels spawn an effect every 300 frames of timeLeft at a random cell,
               // trying up to about ten cells for one that hasEffectAt reports free; timeLeft 3600
               // spawns at 3300, 3000 and so on.
               if (gameMode == 0) {
                  int tries = 0;
                  int row;
                  int col;

                  do {
                     row = Math.abs(this.random.nextInt()) % rows;
                     col = Math.abs(this.random.nextInt()) % cols;
                  } while (this.hasEffectAt(row, col) && tries++ <= 10);

                  // Difficulty 1 up to level 5 introduces types by level: type 1 at level 2, 2 or
                  // 3 at level 3, 4 or 5 at level 4, 6 or 7 at level 5. Otherwise any of types
                  // 1..8 may come, and spawnEffect still applies its own rules.
                  if (difficulty != 4 && difficulty != 2 && (difficulty != 1 || level <= 5)) {
                     if (timeLeft % (lifeTicks + 60) == 0L && tries < 10) {
                        if (level == 2) {
                           this.addEffect(1, row, col);
                        }

                        if (level == 3) {
                           this.addEffect(2 + Math.abs(this.random.nextInt()) % 2, row, col);
                        }

                        if (level == 4) {
                           this.addEffect(4 + Math.abs(this.random.nextInt()) % 2, row, col);
                        }

                        if (level == 5) {
                           this.addEffect(6 + Math.abs(this.random.nextInt()) % 2, row, col);
                        }

                        if (level == 6) {
                           this.addEffect(8 + Math.abs(this.random.nextInt()) % 2, row, col);
                        }
                     }
                  } else if (timeLeft % (lifeTicks + 60) == 0L && tries < 10) {
                     this.addEffect(1 + Math.abs(this.random.nextInt()) % 8, row, col);
                  }
               }

               // A first-sighting notice raised by spawnEffect holds the game here until
               // confirmed.
               if (this.state >= 47 && this.state <= 55) {
                  this.clearKeys();
                  canvas.clearLabels();
                  canvas.leftLabel = "Ok";
                  canvas.rightLabel = "";

                  while (true) {
                     if (this.isConfirmPressed() && GameCanvas.animFrame >= 55) {
                        this.clearKeys();
                        this.state = 29;
                        this.updateMenuLabels();
                        renderer.paint(this.offsetX, this.offsetY);
                        break;
                     }

                     canvas.repaint();
                     canvas.serviceRepaints();
                  }
               }

               // pendingMoves is recounted from zero each frame by updateCells and the checks
               // below.
               pendingMoves = 0;
               this.updateEffects();
               // Cursor sprite: strip 1 frames 0..3 normally, strip 2 for a few frames after a
               // rotation, clipped to one 11x11 frame.
               int cursorX = this.offsetX + this.adjustX(this.cellScreenX(cursorRow, cursorCol), cursorRow, cursorCol);
               int cursorY = this.adjustY(this.offsetY + this.cellScreenY(cursorRow, cursorCol), cursorRow, cursorCol);
               renderer.graphics.setClip(cursorX - (polygonSides == 3 ? 10 : (polygonSides == 4 ? 7 : (polygonSides == 6 ? 2 : 0))), cursorY - (polygonSides == 3 ? 8 : (polygonSides == 6 ? 11 : -2)), 11, 11);
               renderer.graphics.drawImage(renderer.sprites[animFrame >> 1 >= 4 ? 2 : 1], cursorX - (polygonSides == 3 ? 10 : (polygonSides == 4 ? 7 : (polygonSides == 6 ? 2 : 0))) - 11 * (animFrame >> 1 < 4 ? animFrame >> 1 : (animFrame >> 1) - 4), cursorY - (polygonSides == 3 ? 8 : (polygonSides == 6 ? 11 : -2)), Graphics.TOP | Graphics.LEFT);
               // A mode-1 win starts matchTimer; from then on each frame adds 10 to the meter, and
               // the level ends once the counter reaches 15.
               if (this.updateCells() && gameMode == 1) {
                  ++matchTimer;
               }

               if (matchTimer > 0 && gameMode == 1) {
                  meter += 10;
                  if (meter > 100) {
                     meter = 100;
                  }

                  ++matchTimer;
                  if (matchTimer == 15) {
                     matchTimer = 0;
                     break;
                  }
               }

               // Tune unlocking: score plus this level's points so far, divided by 1500 and capped
               // at 5. Score 2000 with 60 good and 40 bad tiles at difficulty 1 gives (2000 + 600
               // + 200) / 1500 = 1. A rise shows notice 41.
               byte previousUnlocked = maxUnlocked;
               if (difficulty != 4 && gameMode != 1 && pendingMoves == 0) {
                  int unlocked = (score + badCount * 5 * difficulty + goodCount * 10 * difficulty + effectBonus * 50 * difficulty + 250 * lockCount * difficulty) / 1500;
                  if (unlocked > 5) {
                     unlocked = 5;
                  }

                  if (unlocked > maxUnlocked) {
                     maxUnlocked = (byte) unlocked;
                  }
               }

               if (previousUnlocked < maxUnlocked) {
                  this.state = 41;
                  this.clearKeys();
                  canvas.clearLabels();
                  canvas.leftLabel = "Ok";
                  canvas.rightLabel = "";

                  while (true) {
                     if (this.isConfirmPressed() && GameCanvas.animFrame >= 55) {
                        this.state = 29;
                        this.clearKeys();
                        this.updateMenuLabels();
                        break;
                     }

                     canvas.repaint();
                     canvas.serviceRepaints();
                  }
               }

               // Mode 2: a colour rotation falls due every 20, 25 or 30 units of time (triangles,
               // squares, hexagons) and is applied once the board is idle.
               if (gameMode == 2) {
                  if (timeLeft % ((polygonSides == 3 ? 20 : (polygonSides == 4 ? 25 : 30)) * 12) == 0L) {
                     this.rotatePending = true;
                  }

                  if (pendingMoves == 0 && this.rotatePending) {
                     this.rotatePending = !this.rotatePending;

                     // Advances to the next colour with at least 10 tile slots on the board, then
                     // unmarks every tile and marks those of the new colour.
                     do {
                        rotationTarget = rotationTarget + 1 & 3;
                     } while (this.countTilesOfColor(rotationTarget) < 10);

                     for (int tile = 0; tile < tileState.length; ++tile) {
                        int base = polygonSides == 4 ? 0 : (polygonSides == 3 ? 56 : 152);
                        if (tileState[tile] - base >= 4) {
                           tileState[tile] -= 4;
                        }

                        if (tileState[tile] == rotationTarget + base) {
                           tileState[tile] += 4;
                        }
                     }
                  }
               }

               // Matching pass, run only on an idle board; a type-8 effect raises pendingMoves,
               // which stops the pass for the rest of the frame. A complete cell sets matched,
               // which refuses a rotation this frame.
               int matched = 0;

               for (int cell = 0; cell < cellStart.length && pendingMoves == 0; ++cell) {
                  int start = cellStart[cell];
                  if (start >= 0) {
                     int same = 0;

                     for (int tile = start + 1; tile < start + polygonSides; ++tile) {
                        if (tileState[cellTiles[start]] == tileState[cellTiles[tile]]) {
                           ++same;
                        }
                     }

                     if (same == polygonSides - 1) {
                        matched = 1;
                        byte consumed = 0;

                        // Effects on the completed cell act now. consumed counts those that
                        // replace the normal clear, types 3 and 8; with any other type the cell
                        // clears as usual.
                        for (int slot = 0; slot < effects.length; ++slot) {
                           if (effects[slot][0] == 3) {
                              if (cell == effects[slot][2] * cols + effects[slot][3]) {
                                 ++consumed;
                                 ++effectBonus;

                                 try {
                                    // Type 3 spreads the clear through same-coloured neighbours,
                                    // starting from the cell's first slot.
                                    this.spreadColor(cellStart[cell], tileState[cellTiles[cellStart[cell]]]);
                                 } catch (Exception e) {
                                    this.logMessage("error " + e);
                                 }

                                 releaseEffect(slot);
                              }
                           } else if (effects[slot][0] == 7) {
                              if (cell == effects[slot][2] * cols + effects[slot][3]) {
                                 ++effectBonus;
                                 releaseEffect(slot);
                              }
                           } else if (effects[slot][0] == 9) {
                              if (cell == effects[slot][2] * cols + effects[slot][3]) {
                                 ++effectBonus;
                                 releaseEffect(slot);
                              }
                           } else if (effects[slot][0] == 4) {
                              // Type 4 is not released here: setting its age past lifeTicks makes
                              // updateEffects rebuild the board four frames later.
                              if (cell == effects[slot][2] * cols + effects[slot][3]) {
                                 ++effectBonus;
                                 effects[slot][4] = lifeTicks + 1;
                              }
                           } else if (effects[slot][0] == 6) {
                              if (cell == effects[slot][2] * cols + effects[slot][3]) {
                                 ++effectBonus;
                                 // Type 6 starts clearing every tile id, anywhere, whose state
                                 // equals this cell's first tile.
                                 int tile = tileState.length;

                                 while (--tile >= 0) {
                                    if (tileState[cellTiles[start]] == tileState[tile]) {
                                       ++tileTimer[tile];
                                    }
                                 }

                                 releaseEffect(slot);
                              }
                           } else if (effects[slot][0] == 8) {
                              if (cell == effects[slot][2] * cols + effects[slot][3]) {
                                 ++effectBonus;
                                 // Type 8 paints this cell and every cell sharing a tile with it
                                 // in the cell's colour; nothing clears now, but the next idle
                                 // pass finds those cells complete. linked holds up to
                                 // polygonSides + 2 cells.
                                 int[] linked = new int[polygonSides + 2];

                                 for (int i = 0; i < linked.length; ++i) {
                                    linked[i] = -1;
                                 }

                                 int linkedCount = 0;
                                 linked[linkedCount++] = cell;

                                 // collect every cell sharing a tile with this one
                                 for (int tile = cellStart[cell]; tile < cellStart[cell] + polygonSides; ++tile) {
                                    for (int other = 0; other < cellTiles.length; ++other) {
                                       if (cellTiles[tile] == cellTiles[other]) {
                                          int known = 0;

                                          for (int i = 0; i < linked.length; ++i) {
                                             if (other / polygonSides == linked[i]) {
                                                known = 1;
                                             }
                                          }

                                          if (known == 0) {
                                             linked[linkedCount++] = other / polygonSides;
                                          }
                                       }
                                    }
                                 }

                                 try {
                                    for (int i = 0; i < linkedCount; ++i) {
                                       for (int tile = cellStart[linked[i]]; tile < cellStart[linked[i]] + polygonSides; ++tile) {
                                          tileState[cellTiles[tile]] = tileState[cellTiles[start]];
                                       }
                                    }
                                 } catch (Exception e) {
                                 }

                                 pendingMoves++;
                                 ++consumed;
                                 releaseEffect(slot);
                              }
                           } else if (effects[slot][0] == 5) {
                              if (cell == effects[slot][2] * cols + effects[slot][3]) {
                                 // A lock is counted and removed, and the cell still clears.
                                 System.out.println("Lock = " + cell);
                                 ++lockCount;
                                 releaseEffect(slot);
                              }
                           } else if ((effects[slot][0] == 1 || effects[slot][0] == 2) && cell == effects[slot][2] * cols + effects[slot][3]) {
                              ++effectBonus;
                              if (effects[slot][0] == 1) {
                                 for (int tile = start; tile < start + polygonSides; ++tile) {
                                    tileState[cellTiles[tile]] += 4;
                                 }
                              } else {
                                 powerTimer = 180;
                              }

                              releaseEffect(slot);
                           }
                        }

                        // Normal clear: each tile's timer goes from 0 to 1.
                        if (consumed == 0) {
                           for (int tile = start; tile < start + polygonSides; ++tile) {
                              ++tileTimer[cellTiles[tile]];
                           }
                        }
                     }
                  }
               }

               this.tickSoundtrack();
               // One cursor move per frame, never onto an out-of-play cell.
               if (this.isLeftPressed()) {
                  if (cursorCol > 0 && cellStart[cursorRow * cols + cursorCol - 1] >= 0) {
                     --cursorCol;
                  }
               } else if (this.isRightPressed()) {
                  if (cursorCol < cols - 1 && cellStart[cursorRow * cols + cursorCol + 1] >= 0) {
                     ++cursorCol;
                  }
               } else if (this.isUpPressed()) {
                  if (cursorRow > 0 && cellStart[(cursorRow - 1) * cols + cursorCol] >= 0) {
                     --cursorRow;
                  }
               } else if (this.isDownPressed()) {
                  if (cursorRow < rows - 1 && cellStart[(cursorRow + 1) * cols + cursorCol] >= 0) {
                     ++cursorRow;
                  }
               } else if (this.isActionPressed() && matchTimer == 0 && !this.rotatePending) {
                  for (int slot = 0; slot < 32; ++slot) {
                     if (effects[slot][0] == 5) {
                        if (cursorRow == effects[slot][2] && cursorCol == effects[slot][3]) {
                           ++pendingMoves;
                        }
                     } else if (effects[slot][0] == 10) {
                        ++pendingMoves;
                     }
                  }

                  if (pendingMoves == 0 && matched == 0) {
                     this.addEffect(10, cursorRow, cursorCol);
                     this.rotateCell();
                  }
               } else if (this.isMenuPressed() && matchTimer == 0 && !this.rotatePending && this.soundOn) {
                  if (maxUnlocked == 0) {
                     hintTimer = 12;
                  } else {
                     if (player != null) {
                        player.close();
                     }

                     pendingMoves = 0;

                     for (int slot = 0; slot < 32; ++slot) {
                        if (effects[slot][0] == 10 || effects[slot][0] == 11) {
                           ++pendingMoves;
                        }
                     }

                     flashTimer = 0;
                     if (musicTrack < maxUnlocked) {
                        ++musicTrack;
                     } else {
                        musicTrack = 0;
                     }

                     try {
                        player = Manager.createPlayer(this.getClass().getResourceAsStream(musicTrack + ".mid"), "audio/midi");
                        player.setLoopCount(-1);
                        player.prefetch();
                        player.start();
                     } catch (Exception e) {
                        System.out.println("Exception in creating sound");
                     }
                  }
               }

               // A back press stays latched so the pause check at the top of the next frame sees
               // it.
               if (!this.isBackPressed()) {
                  this.clearKeys();
               }

               canvas.repaint();
               canvas.serviceRepaints();
               // 145 ms per frame caps the rate near 6.9 frames a second.
               if (this.limitFrameRate) {
                  while (System.currentTimeMillis() - frameStart < 145L) {
                     Thread.yield();
                  }
               }
            }

            // Level over: the tune is stopped whichever way the level ended.
            try {
               player.stop();
               player.deallocate();
            } catch (Exception e) {
               System.out.println("Exception in stopping sound" + e);
            }

            canvas.clearLabels();
            // Quit from the pause menu: this level's points are added, the results (33) shown, and
            // a ranking score goes to name entry (-13); the level loop then ends because state is
            // below 29.
            if (this.state == -1) {
               this.logMessage("jool1");
               score += badCount * 5 * difficulty + goodCount * 10 * difficulty + effectBonus * 50 * difficulty + 250 * lockCount * difficulty;
               this.state = 33;
               this.updateMenuLabels();

               while (true) {
                  if (this.isConfirmPressed()) {
                     this.clearKeys();
                     if (this.rankScore() > 0) {
                        highNames[scoreIndex] = "NAME";
                        highScores[scoreIndex] = score;
                        this.state = -13;
                        this.updateMenuLabels();
                        continue gameLoop;
                     }

                     this.state = -1;
                     this.updateMenuLabels();
                     continue gameLoop;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }

            // Normal level completed with the meter at 100 on difficulty 1 or 2: points are added
            // and, after notice 32, the next level starts.
            if (meter >= 100 && (difficulty == 2 || difficulty == 1) && gameMode == 0) {
               this.logMessage("jool2");
               score += badCount * 5 * difficulty + goodCount * 10 * difficulty + effectBonus * 50 * difficulty + 250 * lockCount * difficulty;
               this.state = 32;
               this.updateMenuLabels();

               while (true) {
                  if (this.isConfirmPressed()) {
                     this.clearKeys();
                     this.state = 29;
                     continue gameLoop;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }

            // An endless game drained to 0 or a difficulty-2 time-out ends the game the same way
            // as a quit.
            if (difficulty == 4 && meter <= 0 || difficulty == 2 && timeLeft <= 0L && gameMode == 0) {
               score += badCount * 5 * difficulty + goodCount * 10 * difficulty + effectBonus * 50 * difficulty + 250 * lockCount * difficulty;
               this.state = 33;
               this.updateMenuLabels();
               this.logMessage("jool3");

               while (true) {
                  if (this.isConfirmPressed()) {
                     this.clearKeys();
                     if (this.rankScore() > 0) {
                        highNames[scoreIndex] = "NAME";
                        highScores[scoreIndex] = score;
                        this.state = -13;
                        this.updateMenuLabels();
                        continue gameLoop;
                     }

                     this.state = -1;
                     this.updateMenuLabels();
                     continue gameLoop;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }

            // Special level over: mode 2 adds its points and mode 1 only 2000 for a win; 34 shows
            // a time-out, 35 a win. level is lowered so the next start repeats this number in mode
            // 0.
            if (gameMode != 0) {
               if (gameMode == 2) {
                  score += badCount * 5 * difficulty + goodCount * 10 * difficulty + effectBonus * 50 * difficulty + 250 * lockCount * difficulty;
               }

               this.logMessage("jool4");
               if (timeLeft <= 0L) {
                  this.state = 34;
               } else {
                  if (gameMode == 1) {
                     score += 2000;
                  }

                  this.state = 35;
               }

               this.updateMenuLabels();

               while (true) {
                  if (this.isConfirmPressed()) {
                     this.clearKeys();
                     this.state = 29;
                     --level;
                     break;
                  }

                  canvas.repaint();
                  canvas.serviceRepaints();
               }
            }
         }
      }
   }

   /**
    * Tests the stored row and column of all 32 slots, whatever their type.
    */
   public boolean hasEffectAt(int row, int col) {
      for (int slot = 0; slot < effects.length; ++slot) {
         if (effects[slot][2] == row && effects[slot][3] == col) {
            return true;
         }
      }

      return false;
   }

   /**
    * Counts cellTiles slots, not tile ids, so an edge shared by two cells counts twice; the mark
    * offset is removed first. A 4x4 square board has 64 slots, and mode 2 needs 10 of a colour to
    * make it the target.
    */
   public int countTilesOfColor(int color) {
      int count = 0;
      int base = polygonSides == 4 ? 0 : (polygonSides == 3 ? 56 : 152);

      for (int i = 0; i < cellTiles.length; ++i) {
         int tileColor = tileState[cellTiles[i]] - base;
         if (tileColor >= 4) {
            tileColor -= 4;
         }

         if (color == tileColor) {
            ++count;
         }
      }

      return count;
   }

   /**
    * Runs every frame: the first ten frames after a track change only advance flashTimer, and
    * after that start is called on the player each frame while sound is on.
    */
   public void tickSoundtrack() {
      if (flashTimer < 20) {
         flashTimer += 2;
      } else {
         try {
            if (this.soundOn) {
               player.start();
            }
         } catch (Exception e) {
            System.out.println("playSoundTrack " + e);
         }
      }
   }

   /**
    * Draws the HUD: frame images, a green bar for each clearing tile, a moving strip for tiles
    * past step 12, the meter bar and the track indicator. It is also where lastMeter catches up
    * with meter, which the frame loop reads.
    */
   public void paint(Graphics g) {
      try {
         g.drawImage(topImage, 8, 0, Graphics.TOP | Graphics.LEFT);
         g.drawImage(verticalFillImage, 1, 0, Graphics.TOP | Graphics.LEFT);
         g.drawImage(bottomFillImage, 0, (originY << 3) - 11 - bottomFillImage.getHeight() - 1, Graphics.TOP | Graphics.LEFT);

         for (int i = 0; i < tileTimer.length; ++i) {
            // Bar sizes use (timer - 5) / 2 with integer division: timers 1..3 give widths of -15
            // or -5, which draw nothing; 4..6 give 5 px at x 108, 7 and 8 give 15 px at 88, 9 and
            // 10 give 25 px at 68, 11 and 12 give 35 px at 48.
            if (tileTimer[i] >= 1 && tileTimer[i] <= 12) {
               g.setColor(0x00ff00);
               // Green bars grow with each clearing tile's timer.
               g.fillRect((originX << 3) - 20 - (tileTimer[i] - 5) / 2 * 20, (originY << 3) - 9 - bottomFillImage.getHeight(), 5 + (tileTimer[i] - 5) / 2 * 10, 3);
               if (tileTimer[i] >= 12) {
                  g.fillRect(21, (originY << 3) - 18, 27, 3);
               }
            }

            // Past step 12, fourteen copies of the vertical image, 8 px apart, shift up one pixel
            // per timer step inside the left column's clip.
            if (tileTimer[i] > 12) {
               g.setColor(0x00ff00);
               g.setClip(0, 0, originX << 3, originY << 3);
               g.fillRect(4, (originX << 3) - 10, 4, 4);
               g.setClip(3, 16, 11, 159);

               for (int step = 0; step < 14; ++step) {
                  g.drawImage(verticalMoveImage, 0, (originY << 3) - (tileTimer[i] - 12) - step * 8 - 28, Graphics.TOP | Graphics.LEFT);
               }

               g.setClip(0, 0, originX << 3, originY << 3);
               g.setColor(0x00ff00);
               g.fillRect(4, 3, 4, 4);
            }
         }

         g.drawImage(bottomImage, 0, (originY << 3) - bottomImage.getHeight() + 3, Graphics.TOP | Graphics.LEFT);
         // Syncing lastMeter here is what lets the frame loop see the meter reach 100.
         if (meter != this.lastMeter) {
            this.lastMeter = meter;
            this.meterDirty = 0;
         }

         // A full meter fills 95 px from x 27; meter 50 draws 47 copies of the fill image, one
         // pixel apart.
         int barWidth = 95 * meter / 100;

         for (int i = 0; i < barWidth; ++i) {
            g.drawImage(topFillImage, 27 + i, 3, Graphics.TOP | Graphics.LEFT);
         }

         // Sound icon frames are 18 px wide; flashTimer 0, 2, ..., 18 selects frames 0, 2, 4, 6,
         // 1, 3, 5, 0, 2, 4 through % 7.
         if (flashTimer < 20) {
            g.setClip((originX << 3) - 61, (originY << 3) - 21, 18, 18);
            g.drawImage(soundIcon, (originX << 3) - 61 - flashTimer % 7 * 18, (originY << 3) - 21, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, originX << 3, originY << 3);
         } else if (this.soundOn) {
            canvas.drawText(g, "" + musicTrack, (originX << 3) - 54, (originY << 3) - 17, Graphics.BOTTOM | Graphics.VCENTER | Graphics.HCENTER, 10);
         }
      } catch (Exception e) {
      }

      // Leaves the colour black for whatever draws next.
      g.setColor(0);
   }
}
