/*
 * Holds the game's user-facing text: title, menu item lists, the save prompt, credits lines and
 * three forms built once in the static initializer. The forms and commands are static and shared
 * by every screen that shows them.
 */
package thief;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

class Strings
{

  public static final String COPYRIGHT = "(C)2003";
  public static final String COMPANY = "Bluefield Studio";
  public static final String GAME_TITLE = "Shadow Professor";
  public static final String SAVE_PROMPT = "Would you like to save the game now?";
  public static final String MAIN_MENU_ITEMS[] =
  {
    "New Game", "Load Game", "How to Play", "About", "Quit"
  };
  public static final String YES_NO_ITEMS[] =
  {
    "Yes", "No"
  };
  public static final String PAUSE_MENU_ITEMS[] =
  {
    "Resume", "How to Play", "Main Menu"
  };
  /**
   * CreditsCanvas reads leading spaces as layout: one marks a heading and two mark the closing
   * block, so every entry must be non-empty.
   */
  public static final String CREDITS_LINES[] =
  {
    "Credits", " Programmer ", "Alex Reed", " Designer ", "Sam Porter", " Artists ", "Lee Morgan", "Chris Dale", " Technical Writer ", "Alex Reed", "Sam Porter", " Tester ", "Pat Rowe", " Planner ", "Jordan Hale", " Producer ", "Sam Porter", 
    "  (C) Bluefield Studio  ", "2003", "All Rights Reserved"
  };
  public static final Form HOW_TO_PLAY_FORM;
  public static final Form ABOUT_FORM;
  public static final Form DEMO_FORM;
  /**
   * Both are BACK commands, with priority 0.
   */
  public static final Command SELECT_COMMAND = new Command("Select", Command.BACK, 0);
  public static final Command RETURN_COMMAND = new Command("Return", Command.BACK, 0);

  Strings()
  {
  }

  /**
   * Builds each form once at class load; the final form fields must be assigned here exactly once.
   */
  static 
  {
    HOW_TO_PLAY_FORM = new Form("How to Play");
    // The keys named in this text (4, 6, 2, 8, # and the arrows) tell the player the controls, so
    // changing the key handling means changing this text too.
    HOW_TO_PLAY_FORM.append(new StringItem(null, "Game Objectives:\nTurn all red doors into gray doors without being seen and continue on to the next level.\n \nUse your invisibility and hiding techniques to sneak into all the red doors unnoticed. Try not to be seen by the guards or cameras because you can only be caught three times before the game is over.\n \nControls:\nIf you use the keypad, press keys 4 and 6 to move your player left and right. To use your cloaking abilities press the number 2 key. While invisible you will see a bar appear above your head and slowly disappear. This shows you how long you can be invisible. Press the number 8 key to hide/unhide your player in doors. If you see a light switch you can turn it off by pressing the number 8 key (lights only stay off for a short period of time). After changing all the red doors gray, find the yellow arrow and press the number 8 key to proceed to the next area. You can press the # key to view the menu during game play.\n-or-\nYou can also use the arrow keys to move your player. Right and left arrows move the character. To become invisible you press the up arrow key. To hide/unhide in doors, to turn off light switches, and to exit the level you press the down arrow key.\n"));
    ABOUT_FORM = new Form(GAME_TITLE);
    ABOUT_FORM.append(new StringItem(null, " \nVersion: 1.00\nLanguage: English\nWebsite: www.publisher.example\n \nBluefield Studio"));
    DEMO_FORM = new Form(GAME_TITLE);
    DEMO_FORM.append(new StringItem(null, "This is a demo version, thank you for your playing."));
  }
}
