package thief;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless phone, so that its classes come from the emulator's
 * MIDlet class loader as they do in the window, and drives it as a player does. Those classes are
 * reached by reflection.
 */
class Phone
{

  final MIDlet midlet;
  final Display display;
  final Object canvas;

  /**
   * Starts the MIDlet in a new headless phone, or again in the same phone, which keeps its record
   * store.
   */
  Phone(boolean samePhone) throws Exception
  {
    MIDlet before = MIDletBridge.getCurrentMIDlet();
    if (samePhone) {
      ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
    } else {
      Headless.main(new String[] {"thief.Thief"});
    }
    long end = System.currentTimeMillis() + 10000;
    while (MIDletBridge.getCurrentMIDlet() == before || MIDletBridge.getCurrentMIDlet() == null) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("the MIDlet did not start");
      }
      Thread.sleep(20);
    }
    midlet = MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(midlet);
    canvas = field(midlet, "game");
  }

  DisplayAccess access()
  {
    return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
  }

  Displayable current()
  {
    return display.getCurrent();
  }

  /** Waits until the emulator's event queue has handled what was put in before. */
  void sync() throws InterruptedException
  {
    final CountDownLatch done = new CountDownLatch(1);
    display.callSerially(done::countDown);
    done.await(5, TimeUnit.SECONDS);
  }

  void press(int keyCode) throws InterruptedException
  {
    access().keyPressed(keyCode);
    sync();
  }

  void release(int keyCode) throws InterruptedException
  {
    access().keyReleased(keyCode);
    sync();
  }

  /** Presses and releases key 8, the use key. */
  void use() throws InterruptedException
  {
    press(javax.microedition.lcdui.Canvas.KEY_NUM8);
    release(javax.microedition.lcdui.Canvas.KEY_NUM8);
  }

  /** Picks an item of the List on screen, as the phone's select key does. */
  void choose(int index) throws Exception
  {
    List list = (List) current();
    list.setSelectedIndex(index, true);
    access().commandAction(List.SELECT_COMMAND, list);
    sync();
  }

  void command(String name) throws Exception
  {
    access().commandAction((Command) field(classOf("Strings"), name), current());
    sync();
  }

  Class<?> classOf(String name) throws ClassNotFoundException
  {
    return Class.forName("thief." + name, true, midlet.getClass().getClassLoader());
  }

  static Field fieldOf(Object target, String name) throws NoSuchFieldException
  {
    Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
    for (; type != null; type = type.getSuperclass()) {
      try {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    throw new NoSuchFieldException(name);
  }

  static Object field(Object target, String name) throws Exception
  {
    return fieldOf(target, name).get(target instanceof Class ? null : target);
  }

  static int i(Object target, String name) throws Exception
  {
    return ((Number) field(target, name)).intValue();
  }

  static boolean is(Object target, String name) throws Exception
  {
    return (Boolean) field(target, name);
  }

  Object get(String name) throws Exception
  {
    return field(canvas, name);
  }

  int getInt(String name) throws Exception
  {
    return i(canvas, name);
  }

  static void set(Object target, String name, Object value) throws Exception
  {
    fieldOf(target, name).set(target, value);
  }

  void set(String name, Object value) throws Exception
  {
    set(canvas, name, value);
  }

  static Object call(Object target, String name, Object... args) throws Exception
  {
    Class<?> start = target instanceof Class ? (Class<?>) target : target.getClass();
    for (Class<?> type = start; type != null; type = type.getSuperclass()) {
      for (Method method : type.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
          method.setAccessible(true);
          return method.invoke(target instanceof Class ? null : target, args);
        }
      }
    }
    throw new NoSuchMethodException(name);
  }

  Object call(String name, Object... args) throws Exception
  {
    return call(canvas, name, args);
  }

  interface Check
  {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, long millis, Check check) throws Exception
  {
    long end = System.currentTimeMillis() + millis;
    while (!check.holds()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for " + what);
      }
      Thread.sleep(10);
    }
  }

  void waitForState(final int state, long millis) throws Exception
  {
    waitFor("state " + state, millis, () -> getInt("state") == state);
  }

  void waitForScreen(final Displayable screen, long millis) throws Exception
  {
    waitFor("screen " + screen, millis, () -> current() == screen);
  }

  /** Starts the phone and waits for the main menu. */
  static Phone atMenu(boolean samePhone) throws Exception
  {
    final Phone phone = new Phone(samePhone);
    waitFor("main menu", 15000, () -> phone.get("mainMenu") != null
        && phone.current() == phone.get("mainMenu"));
    return phone;
  }

  /** Starts a new game and holds its loop, so that the test runs the ticks. */
  static Phone playing() throws Exception
  {
    Phone phone = atMenu(false);
    phone.choose(0);
    phone.waitForState(12, 10000);
    phone.hold();
    return phone;
  }

  /** Pauses the game's clock and loop as the pause menu does, without showing the menu. */
  void hold() throws Exception
  {
    Thread.sleep(150);
    call("pauseGame");
    Thread.sleep(400);
  }

  void tick(int count) throws Exception
  {
    for (int i = 0; i < count; i++) {
      call("update");
    }
  }

  /** Puts the player on a row of a column, standing on its floor. */
  void place(int column, int row, int x) throws Exception
  {
    call("setColumn", column);
    set("playerX", x);
    set("playerY", row * 48 + 43 - getInt("playerHeight"));
    set("moveState", 1);
  }

  Object cell(int row) throws Exception
  {
    return java.lang.reflect.Array.get(field(column(), "cells"), row);
  }

  Object column() throws Exception
  {
    return java.lang.reflect.Array.get(field(get("map"), "columns"), getInt("currentColumn"));
  }

  Object[] objects(int row) throws Exception
  {
    return (Object[]) field(cell(row), "objects");
  }

  /** The first object of the given type on a row of the current column. */
  Object object(int row, int type) throws Exception
  {
    for (Object o : objects(row)) {
      if (o != null && i(o, "type") == type) {
        return o;
      }
    }
    throw new AssertionError("no object of type " + type + " on row " + row);
  }

  void quit() throws Exception
  {
    MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
  }
}
