/*
 * An exit map object that only adds its shared static image.
 */
package thief;

import javax.microedition.lcdui.Image;

class Exit extends MapObject
{

  static Image exitImage = GameUtil.loadImage("B3.png");

  Exit()
  {
  }

}
