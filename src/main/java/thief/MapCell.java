package thief;

class MapCell
{

  MapObject objects[];
  boolean solid;
  int height;

  MapCell()
  {
    // Cells start solid; MapLoader fills in objects.
    solid = true;
  }
}
