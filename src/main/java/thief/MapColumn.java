/*
 * One column of a map: its x, its cells indexed by row and two entry flags set by MapLoader.
 */
package thief;

class MapColumn
{

  int entryLeft;
  int entryRight;
  int x;
  MapCell cells[];

  MapColumn()
  {
  }
}
