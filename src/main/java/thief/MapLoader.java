/*
 * Reads a level map from a resource file into MapData, MapColumn, MapCell and MapObject instances.
 * loadMap reads the header, then calls readColumn for each column, which calls readObject for each
 * object in each row. All values are big-endian, as DataInputStream reads them. readObject counts
 * red doors into the MapData passed down, and readColumn adds a passage door to the first and last
 * rows.
 */
package thief;

import java.io.DataInputStream;
import java.io.IOException;

class MapLoader
{

  static final int TYPE_0 = 0;
  static final int TYPE_SENTRY = 1;
  static final int TYPE_2 = 2;
  static final int TYPE_RED_DOOR = 3;
  static final int TYPE_GRAY_DOOR = 4;
  static final int TYPE_PASSAGE = 5;
  static final int TYPE_PATROLLER = 6;
  static final int TYPE_LIGHT = 7;
  static final int TYPE_WALKING_GUARD = 8;
  static final int TYPE_STANDING_GUARD = 9;
  static final int TYPE_SWITCH_LOW = 10;
  static final int TYPE_SWITCH_HIGH = 11;
  static final int TYPE_EXIT = 12;
  static final int TYPE_13 = 13;
  static final String MAP_FILES[] =
  { "01.map", "02.map", "03.map", "04.map", "05.map", "06.map", "07.map", "08.map", "09.map", "10.map" };

  MapLoader()
  {
  }

  public static final MapData loadMap(int mapIndex)
    throws IOException
  {
    // mapIndex must be 0 to 9.
    String mapFile = MAP_FILES[mapIndex];
    try
    {
      // The absolute path is resolved from the root of the class path.
      DataInputStream in = new DataInputStream(
          mapFile.getClass().getResourceAsStream((new StringBuffer()).append(GameUtil.RESOURCE_PATH).append(mapFile).toString())
        );
      MapData map = new MapData();
      map.width = in.readShort();
      // Row and column counts are signed bytes, so each must be below 128.
      map.rows = in.readByte();
      int columns = in.readByte();
      map.columns = new MapColumn[columns];
      for(int col = 0; col < columns; col++)
        map.columns[col] = readColumn(in, map);

      in.close();
      return map;
    }
    catch(IOException exception)
    {
      System.out.println((new StringBuffer()).append("Error loading map \"").append(mapFile).append("\"").toString());
      throw exception;
    }
  }

  public static final MapColumn readColumn(DataInputStream in, MapData mapData)
    throws IOException
  {
    MapColumn col = new MapColumn();
    byte entry = in.readByte();
    col.x = in.readShort();
    col.cells = new MapCell[mapData.rows];
    // Rows are stored from the highest index down, each as a short object count followed by that
    // many objects.
    for(int y = mapData.rows - 1; y >= 0; y--)
    {
      int objectCount = in.readShort();
      boolean hasDoor = y == mapData.rows - 1 || y == 0;
      boolean isRightEntry = y > 0;
      MapCell cell = col.cells[y] = new MapCell();
      MapObject objects[] = new MapObject[objectCount + (hasDoor ? 1 : 0)];
      cell.objects = objects;
      for(int i = 0; i < objectCount; i++)
        objects[i] = readObject(in, mapData);

      // The top and bottom rows get an extra door, its side taken from the entry bits
      if(hasDoor)
      {
        // Row 0 uses bit 0 and the highest row uses bit 1; a clear bit gives entry 0 and a door at
        // x 5 facing right, while a set bit gives entry 1 and a door against the right margin,
        // e.g. width 176 with a 16-pixel image puts it at 155.
        boolean isOpen = ((entry >>> (isRightEntry ? 1 : 0)) & 1) == 0;
        if(isRightEntry)
          col.entryRight = isOpen ? 0 : 1;
        else
          col.entryLeft = isOpen ? 0 : 1;
        Door door = new Door();
        objects[objectCount] = door;
        door.type = TYPE_PASSAGE;
        door.facingRight = isOpen;
        door.x = isOpen ? 5 : (mapData.width - 5) - Door.hideImage.getWidth();
      }
    }

    return col;
  }

  public static final MapObject readObject(DataInputStream in, MapData mapData)
    throws IOException
  {
    // Type, x and range are read for every object before the switch, so an unknown type still
    // consumes its 5 bytes and returns null, leaving a null slot in the cell.
    int type = in.readByte();
    short x = in.readShort();
    short range = in.readShort();
    MapObject object;
    switch(type)
    {
	case TYPE_SENTRY:
      object = new Sentry();
      break;

	case TYPE_RED_DOOR:
        mapData.redDoors++;
        // falls through: also loaded as a door
    case TYPE_GRAY_DOOR:
    case TYPE_PASSAGE:
      object = new Door();
      break;

    case TYPE_PATROLLER:
      object = new Patroller();
      break;

    case TYPE_LIGHT:
      object = new Light();
      break;

    case TYPE_WALKING_GUARD:
    case TYPE_STANDING_GUARD:
      object = new Guard();
      break;

    case TYPE_SWITCH_LOW:
    case TYPE_SWITCH_HIGH:
      object = new LightSwitch();
      break;

    case TYPE_EXIT:
      object = new Exit();
      break;

    default:
      return null;
    }
    // The read type is kept, so red doors stay type 3 while being Door objects.
    object.type = type;
    object.x = x;
    object.range = range;
    return object;
  }
}
