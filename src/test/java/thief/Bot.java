package thief;

import static thief.Phone.i;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;

/**
 * Plays a level of the running game tick by tick, as a careful player would: it walks to each red
 * door and sentry on its way, rides the lift, cloaks beside patrollers and guards and waits out
 * lights. The game's own loop is held by its pause while the bot calls update() itself.
 */
class Bot
{

  final Phone phone;
  int heldKey;

  Bot(Phone phone)
  {
    this.phone = phone;
  }

  void tick() throws Exception
  {
    phone.tick(1);
    if (Phone.is(phone.canvas, "playerHit") || phone.getInt("pose") > 1) {
      throw new AssertionError("caught at column " + phone.getInt("currentColumn") + " x "
          + phone.getInt("playerX") + " y " + phone.getInt("playerY") + " pose "
          + phone.getInt("pose"));
    }
  }

  void hold(int key) throws Exception
  {
    if (heldKey != key) {
      if (heldKey != 0) {
        phone.release(heldKey);
      }
      if (key != 0) {
        phone.press(key);
      }
      heldKey = key;
    }
  }

  void use() throws Exception
  {
    phone.use();
    tick();
  }

  int row() throws Exception
  {
    return (phone.getInt("playerY") + phone.getInt("playerHeight") - 1) / 48;
  }

  /**
   * Whether the player, stepping by dx each tick from now on, stays clear of light beams; cloaks
   * first where a patroller or a guard would catch him.
   */
  boolean safe(int dx) throws Exception
  {
    int px = phone.getInt("playerX");
    boolean charging = Phone.is(phone.canvas, "charging");
    int row = row();
    for (Object o : phone.objects(row)) {
      if (o == null) {
        continue;
      }
      int type = i(o, "type");
      int ox = i(o, "x") + i(o, "position");
      if (type == 7) {
        boolean on = Phone.is(o, "on");
        int timer = i(o, "timer");
        for (int k = 1, x = px; k <= 8; k++) {
          if (--timer <= 0) {
            on = !on;
            timer = on ? 5 : 10;
          }
          x += dx;
          if (on && x + 16 > ox + 2 && x < ox + 4) {
            return false;
          }
        }
      } else if (!charging && (type == 6 ? Math.abs(px + dx - ox) < 24 : (type == 8 || type == 9)
          && Phone.is(phone.cell(row), "solid") && sees(o, px + dx))) {
        // Cloaks before a patroller or a guard's sight
        phone.press(Canvas.KEY_NUM2);
        phone.release(Canvas.KEY_NUM2);
      }
    }
    return true;
  }

  boolean sees(Object guard, int px) throws Exception
  {
    int ox = i(guard, "x") + i(guard, "position");
    int width = i(guard, "type") == 9 ? 64 : 48;
    return i(guard, "facing") == 0 ? px >= ox - width - 16 && px + 16 <= ox + 16
        : px + 16 > ox && px < ox + 16 + width;
  }

  void walkTo(int x) throws Exception
  {
    for (int n = 0; n < 400; n++) {
      int px = phone.getInt("playerX");
      if (Math.abs(px - x) <= 3) {
        hold(0);
        return;
      }
      int dx = x > px ? 4 : -4;
      hold(safe(dx) ? (dx > 0 ? Canvas.KEY_NUM6 : Canvas.KEY_NUM4) : 0);
      tick();
    }
    throw new AssertionError("could not reach x " + x);
  }

  void waitLift(int row, boolean boarding) throws Exception
  {
    for (int n = 0; n < 600; n++) {
      if (!Phone.is(phone.canvas, "platformMoving") && phone.getInt("platformY") == row * 48 - 5
          && (!boarding || phone.getInt("platformWait") >= 6)) {
        return;
      }
      tick();
    }
    throw new AssertionError("the lift did not come to row " + row);
  }

  /** Visits each sentry and red door of the row, nearest to from first, on the given side. */
  void visit(int row, int from, int side) throws Exception
  {
    java.util.List<Object> todo = new java.util.ArrayList<Object>();
    for (Object o : phone.objects(row)) {
      int type = o == null ? 0 : i(o, "type");
      if ((type == 1 || type == 3 || type == 12) && (i(o, "x") - from) * side >= 0) {
        todo.add(o);
      }
    }
    while (!todo.isEmpty()) {
      Object next = todo.get(0);
      for (Object o : todo) {
        if (Math.abs(i(o, "x") - from) < Math.abs(i(next, "x") - from)) {
          next = o;
        }
      }
      todo.remove(next);
      walkTo(i(next, "x"));
      tick();
      int type = i(next, "type");
      if (type == 12) {
        for (int n = 0; n < 60 && phone.getInt("power") < 120; n++) {
          tick();
        }
      } else {
        use();
        if (type == 3) {
          use();
        }
      }
    }
  }

  /** Where the player stands next to the lift shaft, left of it or right of it. */
  static int beside(int lift, int side)
  {
    return side < 0 ? lift - 16 : lift + 24;
  }

  /** Plays the current column from its bottom row to the top passage door, and uses it. */
  void playColumn() throws Exception
  {
    int width = phone.getInt("mapWidth");
    int lift = i(phone.column(), "x");
    int arrival = phone.getInt("playerX");
    int side = arrival < lift ? -1 : 1;
    visit(2, arrival, -side);
    walkTo(beside(lift, side));
    waitLift(2, true);
    walkTo(lift + 4);
    boolean midDoors = false;
    int midSide = 1;
    for (Object o : phone.objects(1)) {
      if (o != null && i(o, "type") == 3) {
        midDoors = true;
        midSide = i(o, "x") < lift ? -1 : 1;
      }
    }
    if (midDoors) {
      waitLift(1, false);
      walkTo(beside(lift, midSide));
      visit(1, lift, midSide);
      walkTo(beside(lift, midSide));
      waitLift(1, true);
      walkTo(lift + 4);
    }
    waitLift(0, false);
    int doorSide = i(phone.column(), "entryLeft") == 0 ? -1 : 1;
    walkTo(beside(lift, doorSide));
    visit(0, lift, doorSide);
    walkTo(doorSide < 0 ? 0 : width - 16);
    tick();
    use();
  }

  /** Plays the loaded level to its end with the game loop held, then lets the loop go on. */
  void playLevel() throws Exception
  {
    phone.waitForState(12, 10000);
    phone.hold();
    int columns = Array.getLength(Phone.field(phone.get("map"), "columns"));
    for (int c = 0; c < columns; c++) {
      playColumn();
    }
    phone.call("resumeGame");
  }
}
