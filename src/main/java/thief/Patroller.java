/*
 * Moves position back and forth between 0 and range by one per update, reversing at or past either
 * end.
 */
package thief;

import javax.microedition.lcdui.Image;

class Patroller extends MapObject
{

  static Image sprite = GameUtil.loadImage("O7.png");
  int direction;

  Patroller()
  {
    direction = 1;
  }

  void update()
  {
    if(position <= 0)
      direction = 1;
    else
    if(position >= range)
      direction = -1;
    position += direction;
  }

}
