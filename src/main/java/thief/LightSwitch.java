/*
 * A light switch map object holding two shared images.
 */
package thief;

import javax.microedition.lcdui.Image;

class LightSwitch extends MapObject
{

  static Image switchImages[] =
  {
    GameUtil.loadImage("O11.png"), GameUtil.loadImage("O12.png")
  };

  LightSwitch()
  {
  }

}
