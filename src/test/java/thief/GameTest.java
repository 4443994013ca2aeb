/*
 * Each test starts a phone of its own and plays it through keys, menu choices and pointer events,
 * then reads the game's state by reflection. Tests that need exact steps hold the game loop,
 * either through Phone.playing or after resetLevel, and then run update() one tick at a time. The
 * saved level lives in record 1 of the "thief" record store. save and saved write and read that
 * record directly, and Phone.atMenu(true) restarts the MIDlet in the same phone so that the saved
 * level is still there.
 */
package thief;

import static javax.microedition.lcdui.Canvas.KEY_NUM2;
import static javax.microedition.lcdui.Canvas.KEY_NUM4;
import static javax.microedition.lcdui.Canvas.KEY_NUM6;
import static javax.microedition.lcdui.Canvas.KEY_POUND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static thief.Phone.i;
import static thief.Phone.is;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, each in a newly started phone, driven as a player does. */
public class GameTest
{

  /**
   * Set by each test. quit reads it after the test to shut down whatever phone is still running.
   */
  Phone phone;

  @After
  public void quit() throws Exception
  {
    // Tests that end the game wait until the MIDlet is no longer current. For those, destroyApp is
    // skipped.
    if (phone != null && MIDletBridge.getCurrentMIDlet() == phone.midlet) {
      phone.quit();
    }
  }

  static String className(Object o)
  {
    // Null-safe, so that the waitFor checks can run before any screen is current.
    return o == null ? null : o.getClass().getName();
  }

  int key(int gameAction)
  {
    // Maps a game action such as LEFT or FIRE to the key code the emulated device uses for it, so
    // tests can press those keys as well as the number keys.
    return ((Canvas) phone.canvas).getKeyCode(gameAction);
  }

  int redDoors() throws Exception
  {
    return i(phone.get("map"), "redDoors");
  }

  void tickUntil(String what, Phone.Check check) throws Exception
  {
    // The check runs before each tick, so a condition that already holds costs no ticks. The test
    // fails after 300 ticks.
    for (int n = 0; !check.holds(); n++) {
      assertTrue("never " + what, n < 300);
      phone.tick(1);
    }
  }

  void liftStopsAt(int y) throws Exception
  {
    // At a stop platformY is row*48-5, as Bot.waitLift computes, so 43 is row 1 and 91 is row 2.
    tickUntil("lift at " + y, () -> !is(phone.canvas, "platformMoving")
        && phone.getInt("platformY") == y);
  }

  static byte[] saved() throws Exception
  {
    // Opened with createIfNecessary false, so this throws if the game has never created the store.
    RecordStore store = RecordStore.openRecordStore("thief", false);
    byte[] data = store.getRecord(1);
    store.closeRecordStore();
    return data;
  }

  static void save(int level) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("thief", false);
    // The first byte is the level byte. RulesTest shows it holds the level index plus 10 once
    // every level is completed; for example, level 3 completed is stored as 13.
    store.setRecord(1, new byte[] {(byte) level, 0}, 0, 2);
    store.closeRecordStore();
  }

  void toMainMenu() throws Exception
  {
    // The pound key opens the pause menu (action 10 in RulesTest). Item 2 of that menu leads back
    // to the main menu.
    phone.press(KEY_POUND);
    phone.waitForScreen((Displayable) phone.get("pauseMenu"), 3000);
    phone.choose(2);
    phone.waitForScreen((Displayable) phone.get("mainMenu"), 3000);
  }

  @Test
  public void startShowsLogoThenMainMenu() throws Exception
  {
    phone = new Phone(false);
    Phone.waitFor("logo screen", 5000,
        () -> "game.render.LogoScreen".equals(className(phone.current())));
    Phone.waitFor("main menu", 10000, () -> phone.current() instanceof List);
    List menu = (List) phone.current();
    assertEquals("Shadow Professor", menu.getTitle());
    String[] items = {"New Game", "Load Game", "How to Play", "About", "Quit"};
    assertEquals(items.length, menu.size());
    for (int i = 0; i < items.length; i++) {
      assertEquals(items[i], menu.getString(i));
    }
    assertEquals(1, menu.getSelectedIndex());
  }

  @Test
  public void newGameLoadsAndPlaysLevelOne() throws Exception
  {
    phone = Phone.atMenu(false);
    // State 12 is what the tests wait for once a level is running. State 13 is what they wait for
    // after it ends.
    phone.choose(0);
    phone.waitForState(12, 10000);
    assertSame(phone.canvas, phone.current());
    assertEquals(0, phone.getInt("levelIndex"));
    // Loads map 0 again through MapLoader, so that its width and its type-3 red doors can be
    // checked against what the canvas holds.
    Object file = Phone.call(phone.classOf("MapLoader"), "loadMap", 0);
    assertEquals(i(file, "width"), phone.getInt("mapWidth"));
    int redDoors = 0;
    for (Object column : (Object[]) Phone.field(file, "columns")) {
      for (Object cell : (Object[]) Phone.field(column, "cells")) {
        for (Object o : (Object[]) Phone.field(cell, "objects")) {
          redDoors += o != null && i(o, "type") == 3 ? 1 : 0;
        }
      }
    }
    assertEquals(1, redDoors);
    assertEquals(redDoors, redDoors());
    assertEquals(3, phone.getInt("lives"));
    assertEquals(200, phone.call("timeLeft"));
    // The clock runs in real time, not in ticks, so the loop is left running here.
    Phone.waitFor("the clock", 2500, () -> (Integer) phone.call("timeLeft") == 199);
  }

  @Test
  public void loadGameResumesTheSavedLevel() throws Exception
  {
    phone = Phone.atMenu(false);
    phone.choose(0);
    // Plays level 1 to its end. Choosing item 0 of the save menu then saves before level 2 starts.
    new Bot(phone).playLevel();
    phone.waitForScreen((Displayable) phone.get("saveMenu"), 10000);
    phone.choose(0);
    phone.waitForState(12, 10000);
    // The restart below uses the same phone, so the record written here is what Load Game reads.
    phone.quit();

    phone = Phone.atMenu(true);
    phone.choose(1);
    phone.waitForState(12, 10000);
    assertEquals(1, phone.getInt("levelIndex"));
    assertFalse(is(phone.canvas, "completedAll"));

    // Past the last map, marked as completed: the level stops at the last map.
    toMainMenu();
    // 25 is 15 plus the completed mark of 10, past the last map. The load clamps it to index 9 and
    // keeps completedAll.
    save(25);
    phone.choose(1);
    phone.waitForState(12, 10000);
    assertEquals(9, phone.getInt("levelIndex"));
    assertTrue(is(phone.canvas, "completedAll"));

    // A load that fails to read the record shows the error, ends the game and closes the store.
    toMainMenu();
    // With record 1 deleted, getRecord fails inside the load.
    RecordStore store = RecordStore.openRecordStore("thief", false);
    store.deleteRecord(1);
    store.closeRecordStore();
    phone.choose(1);
    Phone.waitFor("the end", 15000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
    // Removes the store this test left behind.
    RecordStore.deleteRecordStore("thief");
  }

  @Test
  public void helpFormsReturnWhereTheyCameFrom() throws Exception
  {
    phone = Phone.atMenu(false);
    Class<?> strings = phone.classOf("Strings");
    // The same form is reached from the main menu (item 2) and from the pause menu (item 1).
    // RETURN_COMMAND must go back to whichever screen showed it.
    Form howTo = (Form) Phone.field(strings, "HOW_TO_PLAY_FORM");
    Displayable menu = phone.current();
    phone.choose(3);
    phone.waitForScreen((Form) Phone.field(strings, "ABOUT_FORM"), 3000);
    phone.command("RETURN_COMMAND");
    phone.waitForScreen(menu, 3000);
    phone.choose(2);
    phone.waitForScreen(howTo, 3000);
    phone.command("RETURN_COMMAND");
    phone.waitForScreen(menu, 3000);

    phone.choose(0);
    phone.waitForState(12, 10000);
    phone.press(KEY_POUND);
    Displayable pauseMenu = (Displayable) phone.get("pauseMenu");
    phone.waitForScreen(pauseMenu, 3000);
    phone.choose(1);
    phone.waitForScreen(howTo, 3000);
    phone.command("RETURN_COMMAND");
    phone.waitForScreen(pauseMenu, 3000);
  }

  @Test
  public void quitScrollsTheCreditsThenEnds() throws Exception
  {
    phone = Phone.atMenu(false);
    phone.choose(4);
    Phone.waitFor("credits", 3000, () -> "thief.CreditsCanvas".equals(className(phone.current())));
    Object credits = phone.current();
    int top = i(credits, "scrollY");
    // scrollY falls as the credits move up. The MIDlet ends by itself afterwards.
    Phone.waitFor("scrolling", 3000, () -> i(credits, "scrollY") < top);
    Phone.waitFor("the end", 30000, () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
  }

  @Test
  public void keysWalkFourPixelsATick() throws Exception
  {
    phone = Phone.playing();
    // The player starts at x 20 and walks 4 pixels a tick, so two ticks give 28. Releasing the key
    // stops him on the next tick.
    assertEquals(20, phone.getInt("playerX"));
    phone.press(KEY_NUM6);
    phone.tick(2);
    assertEquals(28, phone.getInt("playerX"));
    phone.release(KEY_NUM6);
    phone.tick(1);
    assertEquals(28, phone.getInt("playerX"));

    phone.press(KEY_NUM4);
    // Facing changes on the press itself, before any tick.
    assertEquals(0, phone.getInt("facing"));
    assertFalse(is(phone.canvas, "walkAnim"));
    phone.tick(1);
    assertEquals(24, phone.getInt("playerX"));
    phone.release(KEY_NUM4);

    phone.press(key(Canvas.LEFT));
    // Six of these seven ticks would reach 0 from 24. The seventh is held at the left edge.
    phone.tick(7);
    assertEquals(0, phone.getInt("playerX"));
    phone.release(key(Canvas.LEFT));

    phone.set("playerX", 296);
    phone.press(key(Canvas.RIGHT));
    // From 296, two steps reach 304, and the other ticks stay there.
    phone.tick(4);
    assertEquals(304, phone.getInt("playerX"));
  }

  @Test
  public void cloakDrainsPowerAndHidesFromSight() throws Exception
  {
    phone = Phone.playing();
    // UP maps to the same cloak action as key 2. Power drains 3 a tick from 120, so 117 after one
    // tick.
    phone.press(key(Canvas.UP));
    phone.release(key(Canvas.UP));
    phone.tick(1);
    assertTrue(is(phone.canvas, "charging"));
    assertEquals(117, phone.getInt("power"));

    // Column 0, row 0, x 44 is the spot where an uncloaked player is caught by the patroller (see
    // caughtLosesLivesThenTheGameEnds).
    phone.place(0, 0, 44);
    phone.tick(1);
    assertFalse("a patroller caught the cloaked player", is(phone.canvas, "playerHit"));
    phone.place(1, 1, 240);
    phone.tick(1);
    assertEquals(0, i(phone.object(1, 9), "facing"));
    assertFalse("a guard saw the cloaked player", is(phone.canvas, "playerHit"));
    // At x 276 the player overlaps the guard at 240. Touching catches even when cloaked.
    phone.set("playerX", 276);
    phone.tick(1);
    assertTrue("touching a guard must catch", is(phone.canvas, "playerHit"));

    // 117 was left after the first tick. Three more single ticks and these 35 take 114 more,
    // leaving 3.
    phone.tick(35);
    assertEquals(3, phone.getInt("power"));
    phone.tick(1);
    assertEquals(0, phone.getInt("power"));
    assertFalse(is(phone.canvas, "charging"));
    // With no power left, the cloak key no longer starts charging.
    phone.press(KEY_NUM2);
    assertFalse(is(phone.canvas, "charging"));
  }

  @Test
  public void useHidesInDoorsSwitchesLightsAndPasses() throws Exception
  {
    phone = Phone.playing();
    // 20 ticks of 4 from x 20 bring the player to 100, beside the level's only red door.
    phone.press(KEY_NUM6);
    phone.tick(20);
    phone.release(KEY_NUM6);
    phone.tick(1);
    Object door = phone.object(2, 3);
    phone.use();
    assertTrue(is(phone.canvas, "inDoor"));
    // Using a red door turns it into type 4 and takes it off the map's redDoors count. A second
    // use leaves the door, and the count stays at 0.
    assertEquals(4, i(door, "type"));
    assertEquals(0, redDoors());
    phone.use();
    assertFalse(is(phone.canvas, "inDoor"));
    assertEquals(0, redDoors());

    phone.place(1, 1, 200);
    phone.tick(1);
    // The use clears the cell's solid flag for 61 ticks: it is still clear after 60 and set again
    // on the next.
    phone.use();
    assertFalse(is(phone.cell(1), "solid"));
    phone.tick(60);
    assertFalse(is(phone.cell(1), "solid"));
    phone.tick(1);
    assertTrue(is(phone.cell(1), "solid"));

    phone.place(0, 0, 0);
    phone.tick(1);
    // The passage at the left edge of column 0 leads to column 1 at x 304. place puts feet on
    // row*48+43, so y 115 is row 2 for a 24-pixel-high player, and that point becomes the spawn.
    // Using again returns to x 0, y 19, which is row 0.
    phone.use();
    assertEquals(1, phone.getInt("currentColumn"));
    assertEquals(304, phone.getInt("playerX"));
    assertEquals(115, phone.getInt("playerY"));
    assertEquals(304, phone.getInt("spawnX"));
    assertEquals(115, phone.getInt("spawnY"));
    phone.tick(1);
    phone.use();
    assertEquals(0, phone.getInt("currentColumn"));
    assertEquals(0, phone.getInt("playerX"));
    assertEquals(19, phone.getInt("playerY"));
  }

  @Test
  public void liftCarriesThePlayerAndCrushesHim() throws Exception
  {
    phone = Phone.playing();
    phone.place(0, 0, 132);
    phone.press(KEY_NUM6);
    phone.tick(1);
    // moveState 3 is riding the lift. Released after five steps, the player is carried to row 1
    // and stands at y 67, which is 91-24.
    assertEquals(3, phone.getInt("moveState"));
    phone.tick(4);
    phone.release(KEY_NUM6);
    liftStopsAt(43);
    assertEquals(67, phone.getInt("playerY"));

    phone.press(KEY_NUM6);
    // moveState 1 is standing on a floor. moveState 2 is standing on the lift's roof, where rising
    // back to row 1 puts the player at y 19, which is 43-24, and then crushes him (pose 3).
    tickUntil("off the lift", () -> phone.getInt("moveState") == 1);
    phone.release(KEY_NUM6);
    liftStopsAt(91);
    phone.press(KEY_NUM4);
    tickUntil("on the lift's roof", () -> phone.getInt("moveState") == 2);
    phone.release(KEY_NUM4);
    liftStopsAt(43);
    assertEquals(19, phone.getInt("playerY"));
    tickUntil("crushed", () -> phone.getInt("pose") == 3);
  }

  /** Waits until the loop has taken a life and put the player back at the spawn point. */
  void lostLife(int lives) throws Exception
  {
    // (20, 115) is where the player is put back after a lost life.
    Phone.waitFor("a lost life and a restart", 5000, () -> phone.getInt("lives") == lives
        && phone.getInt("playerX") == 20 && phone.getInt("playerY") == 115);
  }

  @Test
  public void caughtLosesLivesThenTheGameEnds() throws Exception
  {
    phone = Phone.playing();
    phone.place(0, 0, 44);
    phone.tick(1);
    assertTrue("a patroller must catch", is(phone.canvas, "playerHit"));
    // The low bit of the patroller's state is set once it has caught the player.
    assertEquals(1, i(phone.object(0, 6), "state") & 1);
    // resetLevel restarts the game's loop, so the loop is held again before the next placement.
    phone.call("resetLevel");
    phone.hold();
    phone.place(0, 0, 96);
    tickUntil("caught by the beam", () -> is(phone.canvas, "playerHit"));
    assertEquals(5, phone.getInt("pose"));
    phone.call("resetLevel");
    phone.hold();
    phone.place(0, 2, 136);
    tickUntil("crushed by the lift", () -> phone.getInt("pose") == 3);
    phone.call("resetLevel");
    phone.hold();

    // Set to 4, so that the first lost life leaves the 3 that lostLife then waits for.
    phone.set("lives", 4);
    phone.place(0, 1, 152);
    tickUntil("a long fall", () -> phone.getInt("pose") == 2);
    phone.call("resumeGame");
    lostLife(3);

    phone.hold();
    phone.place(1, 1, 240);
    phone.tick(1);
    assertTrue("the guard must see the player", is(phone.canvas, "playerHit"));
    phone.call("resumeGame");
    lostLife(2);

    phone.hold();
    // Moving the start 201 seconds back runs the 200-second clock out on the next real tick.
    phone.set("startTime", (Long) phone.get("startTime") - 201000);
    phone.call("resumeGame");
    lostLife(1);

    phone.hold();
    phone.place(0, 1, 152);
    tickUntil("a long fall", () -> phone.getInt("pose") == 2);
    phone.call("resumeGame");
    // A fatal pose is held on screen for its ticks at every death, not only the first.
    Phone.waitFor("the fall held on screen", 3000,
        () -> phone.getInt("pose") == 2 && phone.getInt("animTick") > 3);
    // The last life is gone, so the game ends in state 13 without levelFinished and returns to the
    // main menu.
    phone.waitForState(13, 5000);
    assertFalse(is(phone.canvas, "levelFinished"));
    phone.waitForScreen((Displayable) phone.get("mainMenu"), 5000);
  }

  @Test
  public void finishedLevelsAskToSaveAndWrapAfterTheLast() throws Exception
  {
    phone = Phone.atMenu(false);
    phone.choose(0);
    Bot bot = new Bot(phone);
    bot.playLevel();
    phone.waitForState(13, 3000);
    assertTrue(is(phone.canvas, "levelFinished"));
    phone.waitForScreen((Displayable) phone.get("saveMenu"), 5000);
    // Item 1 declines saving, so record 1 keeps the level byte 0 it already held.
    phone.choose(1);
    phone.waitForState(12, 10000);
    assertEquals(1, phone.getInt("levelIndex"));
    assertEquals(0, saved()[0]);

    toMainMenu();
    // Level byte 9 without the completed mark starts the last map. Finishing it wraps to index 0
    // and stores 0 plus 10 for completed.
    save(9);
    phone.choose(1);
    bot.playLevel();
    phone.waitForScreen((Displayable) phone.get("saveMenu"), 5000);
    phone.choose(0);
    phone.waitForState(12, 10000);
    assertEquals(0, phone.getInt("levelIndex"));
    assertTrue(is(phone.canvas, "completedAll"));
    assertEquals(10, saved()[0]);
  }

  @Test
  public void pauseStopsTheClockUntilResumed() throws Exception
  {
    phone = Phone.atMenu(false);
    phone.choose(0);
    phone.waitForState(12, 10000);
    Displayable pauseMenu = (Displayable) phone.get("pauseMenu");
    phone.press(KEY_POUND);
    phone.waitForScreen(pauseMenu, 3000);
    // The clock must not move while the pause menu is up. After resuming, at most one second may
    // be lost.
    int left = (Integer) phone.call("timeLeft");
    Thread.sleep(2500);
    assertEquals(left, phone.call("timeLeft"));
    phone.choose(0);
    phone.waitForScreen((Displayable) phone.canvas, 3000);
    assertFalse(is(phone.canvas, "paused"));
    assertTrue(left - (Integer) phone.call("timeLeft") <= 1);

    phone.press(key(Canvas.FIRE));
    phone.waitForScreen(pauseMenu, 3000);
    phone.choose(0);
    phone.waitForScreen((Displayable) phone.canvas, 3000);
    // Showing any other screen, as an incoming call does, hides the canvas, and the game then
    // brings up the pause menu.
    phone.display.setCurrent(new Form("Call"));
    phone.waitForScreen(pauseMenu, 3000);
    phone.choose(2);
    phone.waitForScreen((Displayable) phone.get("mainMenu"), 3000);
  }

  @Test
  public void touchWalksUsesAndCloaks() throws Exception
  {
    phone = Phone.playing();
    phone.place(0, 2, 100);
    phone.call("paintWorld", Image.createImage(176, 220).getGraphics());
    // Screen point of the player's centre: the world offset minus the camera, plus the player's x
    // 100 and half of his 16-pixel width. The y line adds half of his 24-pixel height.
    int x = phone.getInt("offsetX") - phone.getInt("cameraX") + 100 + 8;
    int y = phone.getInt("offsetY") + phone.getInt("hudHeight") - phone.getInt("cameraY") + 115 + 12;
    phone.tick(1);
    // A tap 30 pixels below the player toggles hiding in the door at x 100. A tap 30 pixels above
    // cloaks.
    tap(x, y + 30);
    assertTrue(is(phone.canvas, "inDoor"));
    tap(x, y + 30);
    assertFalse(is(phone.canvas, "inDoor"));
    tap(x, y - 30);
    assertTrue(is(phone.canvas, "charging"));

    // Holding the pointer to the right walks right while it stays down: 2 ticks take 100 to 108,
    // and nothing moves after the release.
    phone.access().pointerPressed(x + 30, y);
    phone.sync();
    phone.tick(2);
    assertEquals(108, phone.getInt("playerX"));
    phone.access().pointerReleased(x + 30, y);
    phone.sync();
    phone.tick(1);
    assertEquals(108, phone.getInt("playerX"));
    phone.access().pointerPressed(x - 30, y);
    phone.sync();
    phone.tick(2);
    assertEquals(104, phone.getInt("playerX"));
  }

  void tap(int x, int y) throws Exception
  {
    phone.access().pointerPressed(x, y);
    phone.access().pointerReleased(x, y);
    // One sync after both events lets the event queue handle the press and the release before the
    // test reads state.
    phone.sync();
  }

  @Test
  public void standingAtAnExitRefillsPower() throws Exception
  {
    phone = Phone.playing();
    // 40 ticks drain the full 120 at 3 a tick. Ten steps then bring the player from 20 to 60.
    phone.press(KEY_NUM2);
    phone.tick(40);
    assertEquals(0, phone.getInt("power"));
    phone.press(KEY_NUM6);
    phone.tick(10);
    phone.release(KEY_NUM6);
    assertEquals(60, phone.getInt("playerX"));
    // Refill starts only on the tenth still tick, at 3 a tick. It is capped at 120 even though 39
    // ticks would already reach 117.
    phone.tick(9);
    assertEquals(0, phone.getInt("power"));
    phone.tick(1);
    assertEquals(3, phone.getInt("power"));
    phone.tick(40);
    assertEquals(120, phone.getInt("power"));
  }
}
