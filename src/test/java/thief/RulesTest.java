/*
 * Checks single rules of the game on one shared phone, started once, playing level 1 with its loop
 * held. Tests either build game objects through their no-argument constructors, call static
 * helpers of the MIDlet's classes through reflection, or set canvas fields and run update()
 * directly. All tests share that one canvas, so those that change levelIndex, completedAll, pose
 * or charging set them back at the end.
 */
package thief;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static thief.Phone.i;
import static thief.Phone.is;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

/** The rules the jobs rest on, checked on the classes of a game that is playing level 1. */
public class RulesTest
{

  static Phone phone;

  @BeforeClass
  public static void start() throws Exception
  {
    phone = Phone.playing();
  }

  @AfterClass
  public static void stop() throws Exception
  {
    phone.quit();
  }

  static Object make(String name) throws Exception
  {
    // The constructors need not be public, so access is forced.
    Constructor<?> constructor = phone.classOf(name).getDeclaredConstructor();
    constructor.setAccessible(true);
    return constructor.newInstance();
  }

  /**
   * Calls update count times and records the named field after each call. The boolean field "on"
   * is recorded as 1 or 0.
   */
  static int[] updates(Object o, String name, int count) throws Exception
  {
    int[] values = new int[count];
    for (int n = 0; n < count; n++) {
      Phone.call(o, "update");
      values[n] = name.equals("on") ? (is(o, name) ? 1 : 0) : i(o, name);
    }
    return values;
  }

  @Test
  public void mapColumnsPlaceDoorsByEntryBitsAndSkipUnknownObjects() throws Exception
  {
    Object map = make("MapData");
    Phone.set(map, "width", 320);
    Phone.set(map, "rows", 3);
    byte[] bytes = {1, 0, 100, // entry bits, lift x
        0, 1, 3, 0, 50, 0, 0, // bottom row: a red door
        0, 1, 13, 0, 7, 0, 7, // middle row: an unknown object
        0, 0}; // top row: nothing
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
    Object column = Phone.call(phone.classOf("MapLoader"), "readColumn", in, map);
    // Nothing left in the stream means readColumn consumed every byte, including the unknown
    // object's.
    assertEquals(0, in.available());
    assertEquals(1, i(map, "redDoors"));
    Object[][] rows = new Object[3][];
    for (int row = 0; row < 3; row++) {
      rows[row] = (Object[]) Phone.field(((Object[]) Phone.field(column, "cells"))[row], "objects");
    }
    // An unknown object type keeps its slot but leaves it null.
    assertEquals(1, rows[1].length);
    assertNull(rows[1][0]);
    Object top = rows[0][0];
    // Besides the file's objects, the column gets a type-5 object facing left at width-5-16 on the
    // top row, and one facing right at x 5 after the red door on the bottom row.
    assertEquals(5, i(top, "type"));
    assertFalse(is(top, "facingRight"));
    assertEquals(320 - 5 - 16, i(top, "x"));
    assertEquals(1, i(column, "entryLeft"));
    Object bottom = rows[2][1];
    assertEquals(3, i(rows[2][0], "type"));
    assertTrue(is(bottom, "facingRight"));
    assertEquals(5, i(bottom, "x"));
    assertEquals(0, i(column, "entryRight"));
  }

  @Test
  public void aShortMapFileIsLoggedAndRethrown() throws Exception
  {
    ClassLoader loader = MIDletResourceLoader.classLoader;
    PrintStream out = System.out;
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    // Every resource read now returns three bytes, too few for a map. System.out is captured to
    // catch the log line, and both are restored in finally.
    MIDletResourceLoader.classLoader = new ClassLoader(loader)
    {
      public InputStream getResourceAsStream(String name)
      {
        return new ByteArrayInputStream(new byte[] {1, 64, 3});
      }
    };
    System.setOut(new PrintStream(log, true));
    try {
      Phone.call(phone.classOf("MapLoader"), "loadMap", 0);
      fail("a short map must throw");
    } catch (java.lang.reflect.InvocationTargetException e) {
      // Reflection wraps the loader's exception, so the IOException is its cause.
      assertTrue(e.getCause() instanceof IOException);
    } finally {
      System.setOut(out);
      MIDletResourceLoader.classLoader = loader;
    }
    assertTrue(log.toString(), log.toString().contains("Error loading map \"01.map\""));
  }

  @Test
  public void rectanglesOverlapIncludingNegativeWidths() throws Exception
  {
    Class<?> util = phone.classOf("GameUtil");
    // Arguments are x, y, width, height of one rectangle and then the other. Rectangles that only
    // share an edge do not overlap.
    assertEquals(true, Phone.call(util, "rectsOverlap", 0, 0, 10, 10, 5, 5, 10, 10));
    assertEquals(false, Phone.call(util, "rectsOverlap", 0, 0, 10, 10, 10, 0, 10, 10));
    assertEquals(false, Phone.call(util, "rectsOverlap", 0, 0, 10, 10, 0, 10, 10, 10));
    // A guard at 64 looking left over 48 pixels sees x 16 to 48.
    assertEquals(true, Phone.call(util, "rectsOverlap", 20, 0, 16, 24, 64, 0, -48, 16));
    // The player's right edge at 16 only touches the sight's left end. At 50 he is past its right
    // end at 48.
    assertEquals(false, Phone.call(util, "rectsOverlap", 0, 0, 16, 24, 64, 0, -48, 16));
    assertEquals(false, Phone.call(util, "rectsOverlap", 50, 0, 16, 24, 64, 0, -48, 16));
  }

  @Test
  public void randomRangeKeepsBothBoundsInEitherOrder() throws Exception
  {
    Class<?> util = phone.classOf("GameUtil");
    boolean[] seen = new boolean[4];
    // The bounds alternate order on each call. Over 2000 calls, each of 2 to 5 must come up and
    // nothing outside.
    for (int n = 0; n < 2000; n++) {
      int value = (Integer) Phone.call(util, "randomRange", n % 2 == 0 ? 2 : 5, n % 2 == 0 ? 5 : 2);
      assertTrue("out of range: " + value, value >= 2 && value <= 5);
      seen[value - 2] = true;
    }
    assertArrayEquals(new boolean[] {true, true, true, true}, seen);
  }

  @Test
  public void objectsUpdateInTheirCycles() throws Exception
  {
    Object walker = make("Guard");
    Phone.set(walker, "type", 8);
    Phone.set(walker, "range", 8);
    // A walker moves 4 a step up to its range of 8, then stands while it turns to facing 1. Nine
    // more updates bring it back to facing 0 and walk it down through 4 to 0.
    assertArrayEquals(new int[] {4, 8, 8, 8}, updates(walker, "position", 4));
    assertTrue(is(walker, "turning"));
    assertEquals(1, i(walker, "facing"));
    updates(walker, "position", 9);
    assertEquals(0, i(walker, "facing"));
    assertArrayEquals(new int[] {4, 0}, updates(walker, "position", 2));

    Object stander = make("Guard");
    Phone.set(stander, "type", 9);
    // A standing guard keeps facing 0 for 20 updates and turns on the 21st.
    int[] facing = updates(stander, "facing", 21);
    assertEquals(0, facing[0]);
    assertEquals(0, facing[19]);
    assertEquals(1, facing[20]);

    int[] light = updates(make("Light"), "on", 25);
    // A light starts off for 9 updates, then is on for 5 and off for 10. These are the same 5 and
    // 10 that Bot.safe predicts.
    assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 1}, light);

    Object patroller = make("Patroller");
    Phone.set(patroller, "range", 2);
    // A patroller moves 1 a step and turns at 0 and at its range.
    assertArrayEquals(new int[] {1, 2, 1, 0, 1}, updates(patroller, "position", 5));
  }

  @Test
  public void keysMapToActions() throws Exception
  {
    Canvas canvas = (Canvas) phone.canvas;
    // Each pair is a key code and its action. The key 5 has no action and comes back unchanged.
    int[][] keys = {{Canvas.KEY_NUM4, 1}, {Canvas.KEY_NUM6, 2}, {Canvas.KEY_NUM2, 4},
        {Canvas.KEY_NUM8, 3}, {Canvas.KEY_POUND, 10}, {canvas.getKeyCode(Canvas.LEFT), 1},
        {canvas.getKeyCode(Canvas.RIGHT), 2}, {canvas.getKeyCode(Canvas.UP), 4},
        {canvas.getKeyCode(Canvas.DOWN), 3}, {canvas.getKeyCode(Canvas.FIRE), 10},
        {Canvas.KEY_NUM5, Canvas.KEY_NUM5}};
    for (int[] key : keys) {
      assertEquals("key " + key[0], key[1], phone.call("toAction", key[0]));
    }
  }

  @Test
  public void savesEncodeCompletionInTheLevelByte() throws Exception
  {
    phone.set("levelIndex", 3);
    phone.set("completedAll", true);
    // Saving level 3 with every level completed writes 3 plus 10 in the level byte. Loading then
    // restores both fields.
    phone.call("saveOrLoad", true);
    phone.set("levelIndex", 0);
    phone.set("completedAll", false);
    RecordStore store = RecordStore.openRecordStore("thief", false);
    assertEquals(13, store.getRecord(1)[0]);
    store.closeRecordStore();
    phone.call("saveOrLoad", false);
    assertEquals(3, phone.getInt("levelIndex"));
    assertTrue(is(phone.canvas, "completedAll"));
    phone.set("levelIndex", 0);
    phone.set("completedAll", false);
  }

  @Test
  public void liftSlowsDownOntoItsTarget() throws Exception
  {
    // From each start 1 to 60 pixels short, the lift must stop exactly on 43 within 60 ticks,
    // without passing it.
    for (int distance = 1; distance <= 60; distance++) {
      phone.set("platformMoving", true);
      phone.set("platformDir", 1);
      phone.set("platformSpeed", 0);
      phone.set("platformTargetY", 43);
      phone.set("platformY", 43 - distance);
      for (int n = 0; is(phone.canvas, "platformMoving"); n++) {
        assertTrue("the lift did not stop from " + distance, n < 60);
        phone.tick(1);
      }
      assertEquals("from " + distance, 43, phone.getInt("platformY"));
    }
  }

  @Test
  public void landingPosesFollowTheDrop() throws Exception
  {
    // Each entry is a drop in pixels, whether the player is cloaked, and the pose expected. A drop
    // under 3 gives pose 0, from 3 up to 47 gives 1 unless cloaked, and from 48 it gives 2 even
    // cloaked.
    int[][] drops = {{2, 0, 0}, {3, 0, 1}, {3, 1, 0}, {47, 0, 1}, {48, 0, 2}, {48, 1, 2}};
    for (int[] drop : drops) {
      phone.call("setPose", 0);
      phone.set("fallStartY", 0);
      phone.set("playerY", drop[0]);
      phone.set("charging", drop[1] == 1);
      phone.call("landingCheck");
      assertEquals("drop " + drop[0], drop[2], phone.getInt("pose"));
    }
    phone.call("setPose", 0);
    phone.set("charging", false);
  }

  @Test
  public void creditsStopOnceTheLastLinePassesTheCentre() throws Exception
  {
    Object credits = make("CreditsCanvas");
    Graphics g = Image.createImage(176, 220).getGraphics();
    Phone.call(credits, "paint", g);
    // running is 1 while the credits scroll.
    assertEquals(1, i(credits, "running"));
    // Scrolled far enough that the last line has passed the centre: running turns -1 and a 3000
    // end delay is set.
    Phone.set(credits, "scrollY", -1000);
    Phone.call(credits, "paint", g);
    assertEquals(-1, i(credits, "running"));
    assertEquals(3000, i(credits, "endDelay"));
  }
}
