/*
 * A loaded map: its columns, width, row count and the number of red doors counted while loading.
 */
package thief;

class MapData
{

  MapColumn columns[];
  int width;
  int rows;
  int redDoors;

  MapData()
  {
    redDoors = 0;
  }
}
