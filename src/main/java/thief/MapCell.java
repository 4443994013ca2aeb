/*
 * One row of a map column: its objects, a solid flag that starts true and an off-tick count.
 */
package thief;

class MapCell
{

  MapObject objects[];
  boolean solid;
  int offTicks;

  MapCell()
  {
    solid = true;
  }
}
