/*
 * Base for every map object: type, x and range come from the map file, and state, position and
 * counter change during play; update and onCollide do nothing by default, and reset clears only
 * state.
 */
package thief;

abstract class MapObject
{

  public static final int STATE_ACTIVE = 1;
  int type;
  int x;
  int range;
  int state;
  int position;
  int counter;

  MapObject()
  {
    state = 0;
    position = 0;
    counter = 0;
  }

  void update()
  {
  }

  void reset()
  {
    state = 0;
  }

  void onCollide()
  {
  }
}
