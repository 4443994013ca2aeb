/*
 * A door map object with static images for its looks and flags for open and facing; reset only
 * closes it and, unlike MapObject.reset, leaves state unchanged.
 */
package thief;

import javax.microedition.lcdui.Image;

class Door extends MapObject
{

  static Image closedImage = GameUtil.loadImage("O4.png");
  static Image openImage = GameUtil.loadImage("O5.png");
  static Image hideImage = GameUtil.loadImage("O13.png");
  static Image lockedImage = GameUtil.loadImage("O14.png");
  static Image handleImage = GameUtil.loadImage("O6.png");
  boolean open;
  boolean facingRight;

  Door()
  {
  }

  void reset()
  {
    open = false;
  }

}
