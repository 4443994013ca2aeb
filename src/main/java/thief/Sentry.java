/*
 * A map object with two shared images and an alerted flag that starts false.
 */
package thief;

import javax.microedition.lcdui.Image;

class Sentry extends MapObject
{

  static Image alertImage = GameUtil.loadImage("O2.png");
  static Image idleImage = GameUtil.loadImage("O3.png");
  boolean alerted;

  Sentry()
  {
    alerted = false;
  }

}
