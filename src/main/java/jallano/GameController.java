/*
 * Keypad handlers and 128x128 paint routines for the menus, chapter list, dialogs and info tabs of
 * a grid battle game, all working on the one Game in the static field. Screens are linked only by
 * state numbers that the handlers assign. The left and right moves chain tab groups: map 12,
 * win/lose 14 and story 15, drawn by drawBattleInfo; stats 16 and skills 18, drawn by
 * drawUnitDetail; help pages 22, 23 and 24, drawn by drawHelp. A handler never checks a list
 * length; the matching draw method reads cursor or chapter and corrects it before painting.
 */
package jallano;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static helpers over the shared game. Key handlers change game.cursor, game.chapter and
 * game.state. Draw methods paint a 128x128 screen and also clamp game.cursor, so a handler
 * may step past a list end and the next paint pulls it back. Each handler pairs the keypad's
 * 2, 4, 5, 6 and 8 with a negative code for the same action.
 */
public class GameController {

    /**
     * Must be assigned before any method here runs. Every handler and draw method dereferences it
     * without a null check, and startLevel replaces game.battle on it.
     */
    static Game game;

    /**
     * Builds a fresh Battle over game.data and then loads level lvl into it, so nothing from the
     * previous battle carries over. Callers here pass a chapter number, or 100 when the chapter
     * list's extra row (chapter -1) is chosen.
     */
    static void   startLevel(byte lvl) {
        // Clearing the old battle first leaves it unreachable while the new Battle is constructed.
        game.battle = null;
        game.battle = new Battle(game.data, game);

        // Requests collection of the discarded battle before the level data is read.
        System.gc();
        // state stays 26 only if loadLevel returns; any Exception from it switches the value
        // to 25.
        game.state = 26;
        game.pause(10);
        try{
            game.battle.loadLevel(lvl);
        }catch (Exception ex){
            game.state = 25;
        }

        // Data is saved whether or not the level loaded.
        game.data.saveData();
      }

      /**
       * Keys on the save-overwrite dialog drawn by drawSaveConfirm. Keys 4 and 6 choose between
       * the two buttons, -6 acts on the choice, and -7 backs out.
       */
      static  void handleConfirmKey(int key) {
        switch (key) {
          // Cursor 2 highlights the right-hand button.
          case Canvas.KEY_NUM6: case -4:
          game.cursor = 2;
          break;
        case Canvas.KEY_NUM4: case -3:
          game.cursor = 1;
          break;
        case -6:
          // Only button 1 starts the level. handleChapterListKey opens this dialog with cursor 2,
          // so pressing -6 without moving returns to the chapter list with chapter reset to 0.
          if (game.cursor == 1) {
            startLevel(game.chapter);
          }
          else {
            game.state = 3;
            game.cursor = 0;
            game.chapter = 0;
          }
          break;
        // -7 goes back to the chapter list whichever button is highlighted.
        case -7:
          game.state = 3;
          game.cursor = 0;
          game.chapter = 0;
          break;
    }
  }


  /**
   * Win/lose tab (state 14). Left leads to the map tab (12), right to the story tab (15), and any
   * confirm key leaves the panels for state 50. drawWinLosePanel does not read cursor, so up and
   * down have no visible effect on this tab.
   */
  static void handleWinLoseKey(int key) {
    switch (key) {
      case -1: case Canvas.KEY_NUM2:
        game.cursor--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.cursor++;
        break;
      case Canvas.KEY_NUM4: case -3:
        game.state = 12;
        // The result is cast to byte, so row must lie between -119 and 136 for the value to
        // survive; units must hold at least 2 entries.
        game.cursor = (byte) (game.battle.units[1].row - 9);
        break;
      case -4: case Canvas.KEY_NUM6:
        game.cursor = 0;
        game.state = 15;
        break;
      // Every confirm key returns to state 50 with cursor reset to 0.
      case -7: case -6: case -5: case Canvas.KEY_NUM5:
        game.cursor = 0;
        game.state = 50;
        break;
    }
  }


  /**
   * Map tab. It is the first tab, so only right is handled, leading to the win/lose tab (14) with
   * cursor reset.
   */
  static void  handleMapKey(int key) {
    switch (key) {
      case -1: case Canvas.KEY_NUM2:
        game.cursor--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.cursor++;
        break;
      case -4: case Canvas.KEY_NUM6:
        game.cursor = 0;
        game.state = 14;
        break;
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        game.cursor = 0;
        game.state = 50;
        break;
    }
  }


  /**
   * Story tab. It is the last tab, so only left is handled, back to state 14. Up and down scroll
   * the text, which drawStoryPanel clamps once the text has six or more lines.
   */
  static void  handleStoryKey(int key) {
    switch (key) {
      case -1: case Canvas.KEY_NUM2:
        game.cursor--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.cursor++;
        break;
      case -3: case Canvas.KEY_NUM4:
        game.cursor = 0;
        game.state = 14;
        break;
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        game.cursor = 0;
        game.state = 50;
        break;
    }
  }


  /**
   * Keys on the chapter list drawn by drawChapterList. Up has no lower bound here:
   * drawChapterList raises chapter back to 0, or to -1 when a save exists. Down stops at 19.
   */
  static  void handleChapterListKey(int key) {
    switch (key) {
      case -1: case Canvas.KEY_NUM2:
        game.chapter--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.chapter++;
        // Caps chapter at 19. From 19, the increment gives 20 and the decrement brings it back to
        // 19.
        if(game.chapter>19 )
        	game.chapter--;
        break;
      case -4: case Canvas.KEY_NUM6:
        // Right opens the equipment list (state 21). Its handler, handleEquipKey, returns here
        // with state 3.
        game.state = 21;
        break;
      case -7:
        game.cursor = 0;
        game.state = 2;
        break;
      // Same unlock rule that drawChapterList uses to show a chapter as selectable. Chapters
      // 17..19 need both achievements[chapter - 17] and achievements[chapter + 1], so chapter 18 needs
      // achievements[1] and achievements[19]. Chapters 2..16 need achievements[chapter + 1], and -1, 0 and 1
      // always pass. A locked chapter makes the key do nothing.
      case -6:
        if (game.chapter >= 17) {
          if (!game.data.achievements[game.chapter - 17] || !game.data.achievements[game.chapter + 1]) {
            break;
          }
        }
        else if (game.chapter > 1) {
          if (!game.data.achievements[game.chapter + 1]) {
            break;
          }
        }
        // Choosing a real chapter (0 or more) while a save record exists first asks for
        // confirmation. It sets state 27 with cursor 2, so the dialog opens with the right-hand
        // button highlighted.
        if (game.chapter >= 0) {
          if (game.hasRecord("CaoCaoSave")) {
            game.cursor = 2;
            game.state = 27;
            return;
          }
        }
        // Worked example: chapter 5 with no save calls startLevel(5). Chapter -1, the extra row,
        // calls startLevel(100).
        startLevel(game.chapter > -1 ? game.chapter : (byte) 100);
    }
  }

  /**
   * Stats tab (16). Right moves to the skills tab (18), up and down scroll the rows that
   * drawStatsPanel clamps, and confirm keys go to state 50.
   */
  static  void handleStatsKey(int key) {
    switch (key) {
      case -1: case Canvas.KEY_NUM2:
        game.cursor--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.cursor++;
        break;
      case -4: case Canvas.KEY_NUM6:
        game.cursor = 0;
        game.state = 18;
        break;
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        game.cursor = 0;
        game.state = 50;
        break;
    }
  }


  /**
   * Skills tab (18). Left returns to the stats tab (16), and up and down scroll the list that
   * drawSkillPanel clamps.
   */
  static  void handleSkillsKey(int key) {
    switch (key) {
      case -1: case Canvas.KEY_NUM2:
        game.cursor--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.cursor++;
        break;
      case -3: case Canvas.KEY_NUM4:
        game.cursor = 0;
        game.state = 16;
        break;
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        game.cursor = 0;
        game.state = 50;
        break;
    }
  }


  /**
   * Last help page (24). Left returns to the controls page (23), and confirm keys go back to state
   * 2 instead of 50.
   */
  static   void  handleAboutKey(int key) {
    switch (key) {
      case -3: case Canvas.KEY_NUM4:
        game.cursor = 0;
        game.state = 23;
        break;
      case -1: case Canvas.KEY_NUM2:
        game.cursor--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.cursor++;
        break;
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        game.cursor = 0;
        game.state = 2;
        break;
    }
  }


  /**
   * First help page (22). Right moves to the controls page (23), and up and down scroll the text.
   */
  static  void handleIntroKey(int key) {
    switch (key) {
      case -4: case Canvas.KEY_NUM6:
        game.cursor = 0;
        game.state = 23;
        break;
      case -1: case Canvas.KEY_NUM2:
        game.cursor--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.cursor++;
        break;
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        game.cursor = 0;
        game.state = 2;
        break;
    }
  }


  /**
   * Middle help page (23). Left leads to page 22 and right to page 24, each with cursor reset to
   * 0, which drawHelp then raises to 1.
   */
  static  void handleControlsKey(int key) {
    switch (key) {
      case -3: case Canvas.KEY_NUM4:
        game.cursor = 0;
        game.state = 22;
        break;
      case -4: case Canvas.KEY_NUM6:
        game.cursor = 0;
        game.state = 24;
        break;
      case -1: case Canvas.KEY_NUM2:
        game.cursor--;
        break;
      case -2: case Canvas.KEY_NUM8:
        game.cursor++;
        break;
      case -7:
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        game.cursor = 0;
        game.state = 2;
        break;
    }
  }


  /**
   * A negative cursor marks the completion view drawn by drawMainMenu. Keys 4, 6, -3, -4 and -7
   * toggle between the menu and that view by shifting cursor by 4. Worked example: option 1
   * becomes -3, and -3 becomes 1 again.
   */
  static  void  handleMainKey(int key) {
    switch (key) {
      case -7:
      case -4:
      case -3:
      case Canvas.KEY_NUM4:
      case Canvas.KEY_NUM6:
        if (game.cursor >= 0) {
          game.cursor -= 4;
        }
        else {
          game.cursor += 4;
        }
        break;
      case -6:
      case -5:
      case Canvas.KEY_NUM5:
        // Chapter -1 lets drawChapterList start on the extra entry chapters[0] when a save
        // exists; without a save it is raised to 0.
        if (game.cursor == 0) {
        	game.cursor=-1;
        	game.chapter=-1;
        	game.state = 3;
        	game.pause(Game.FRAME);
            }
          else if (game.cursor == 1) {
	          game.cursor=1;
	          game.state = 22;
	          game.pause(Game.FRAME);
        	  }
          else if (game.cursor == 2) {
        	  // Option 2 ends the MIDlet through its notifyDestroyed call.
        	  game.midlet.notifyDestroyed();
        	  }
          else {
            // Reached only for a negative cursor. A confirm key leaves the completion view and
            // restores the option, so -4 gives 0.
            game.cursor += 4;
          }
        break;
      case -2: case Canvas.KEY_NUM8:
    	  // Up and down are ignored in the completion view. In the menu they wrap over the three
    	  // options: 2 then down gives 0, and 0 then up gives 2.
    	  if(game.cursor<0)return;
          game.cursor++;
          if (game.cursor > 2) {
            game.cursor = 0;
          }
          break;
      case -1: case Canvas.KEY_NUM2:
          if(game.cursor<0)return;
          game.cursor--;
          if (game.cursor < 0) {
            game.cursor = 2;
          }
          break;
        }
      }

  /**
   * Equipment list (state 21). Left returns to the chapter list (3), and -7 goes to state 2 with
   * cursor reset. Other keys are ignored.
   */
  static  void handleEquipKey(int key) {
    switch (key) {
      case -3: case Canvas.KEY_NUM4:
        game.state = 3;
        break;
      case -7:
        game.state = 2;
        game.cursor = 0;
        break;
    }
  }

  /**
   * Paints a 120x72 dialog centred on (64,64), so its left edge is 64 - 60 = 4 and its top is 64 -
   * 36 = 28. It draws a tiled background, a blue frame, two 36x16 buttons 60 pixels apart, an icon
   * from itemImages[5] and two text lines.
   */
  static  void  drawSaveConfirm(Graphics gb) {
    int h = 72, w = 120;
    for (int yy = 0; yy < 9; yy++) {
      for (byte xx = 0; xx < 15; xx++) {
        // Tiles sit at 4 + xx*8 and 28 + yy*8, so 15 by 9 tiles of 8 pixels exactly cover the
        // 120x72 box.
        gb.drawImage(game.data.backgroundImage, xx * 8 + 64 - w / 2, yy * 8 + 64 - h / 2, Graphics.TOP | Graphics.LEFT);
      }
    }

    gb.setColor(0, 0, 255);
    gb.drawRect(64 - w / 2, 64 - h / 2, w, h );
    // The two buttons sit at x 16 and x 76, both at y 76.
    gb.drawRect(64 - w / 2 + 12, 64 - h / 2 + 48, 36, 16);
    gb.drawRect(64 - w / 2 + 12 + 60, 64 - h / 2 + 48, 36, 16);

    gb.drawImage(game.data.itemImages[5], 64 - w / 2 + 4, 64 - h / 2 + 16, Graphics.TOP | Graphics.LEFT);

    // cursor 1 highlights the left button, cursor 2 the right one
    gb.setColor(64, 0, 192);
    gb.fillRect(4 - w / 2 + 12 + game.cursor * 60 + 1, 64 - h / 2 + 48 + 1, 35, 15);
    gb.setColor(255, 255, 0);
    gb.setFont(GameCanvas.font);
    // The two message lines start at x 28, at y 38 and y 52.
    gb.drawString("\u5f00\u59cb\u65b0\u7684\u6218\u5f79\u5c06", 64 - w / 2 + 24, 64 - h / 2 + 10, Graphics.TOP | Graphics.LEFT);
    gb.drawString("\u6e05\u9664\u5df2\u6709\u5b58\u6863", 64 - w / 2 + 24, 64 - h / 2 + 10 + 14, Graphics.TOP | Graphics.LEFT);

    gb.setColor(255, 255, 255);
    // The labels are centred at x 34 and x 94, the horizontal middles of the two 36-wide buttons.
    gb.drawString("\u7ee7\u7eed", 64 - w / 2 + 30, 64 - h / 2 + 48 + 3, Graphics.TOP | Graphics.HCENTER);
    gb.drawString("\u8fd4\u56de", 64 - w / 2 + 30 + 60, 64 - h / 2 + 48 + 3, Graphics.TOP | Graphics.HCENTER);
  }


  /**
   * Covers the whole 128x128 screen with 16 by 16 tiles of 8 pixels, then paints the tab for
   * scrn_num. Any value other than 12, 14 or 15 leaves only the background.
   */
  static  void  drawBattleInfo(Graphics gb, Battle battle, int scrn_num) {
    for (byte yy = 0; yy < 16; yy++) {
      for (byte xx = 0; xx < 16; xx++) {
        gb.drawImage(battle.data.backgroundImage, xx * 8, yy * 8, Graphics.TOP | Graphics.LEFT);
      }
    }
    gb.setFont(GameCanvas.font);
    switch (scrn_num) {
      case 12:
        drawMinimap(gb, battle);
        break;
      case 14:
        drawWinLosePanel(gb, battle);
        break;
      case 15:
        drawStoryPanel(gb, battle);
        break;
    }
  }

  /**
   * The tab strip outlines three tabs, map (0..30), win/lose (30..62) and story (62..92). The
   * active middle tab rises to y 0 and has no bottom line, inactive headings are grey and the
   * active one is yellow. The victory and defeat texts come from battle.getText(2) and getText(3).
   */
  static  void drawWinLosePanel(Graphics gb, Battle battle) {
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 4, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 4, 30, 4);
    gb.drawLine(30, 0, 62, 0);
    gb.drawLine(62, 4, 90, 4);
    gb.drawLine(0, 20, 30, 20);
    gb.drawLine(62, 20, 127, 20);

    gb.drawLine(30, 0, 30, 20);
    gb.drawLine(62, 0, 62, 20);
    gb.drawLine(92, 4, 92, 20);
    gb.drawLine(127, 20, 127, 127);

    gb.setColor(255, 255, 255);
    // White fills blank the strip above the inactive tabs and the area right of x 93, so the
    // raised active tab stands out.
    gb.fillRect(0, 0, 30, 4);
    gb.fillRect(63, 0, 66, 4);
    gb.fillRect(93, 0, 35, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u5730\u56fe", 4, 6, Graphics.TOP | Graphics.LEFT);
    gb.drawString("\u5267\u60c5", 66, 6, Graphics.TOP | Graphics.LEFT);

    gb.setColor(255, 255, 0);
    gb.drawString("\u80dc\u8d1f", 36, 5, Graphics.TOP | Graphics.LEFT);

    gb.setColor(0, 0, 255);
    gb.drawRect(14, 30, 100, 90);

    String win = battle.getText(2);
    String lose = battle.getText(3);

    gb.setColor(255, 0, 0);
    gb.drawString("\u80dc\u5229\u6761\u4ef6", 14 + 3, 30 + 5, Graphics.TOP | Graphics.LEFT);
    gb.setColor(192, 192, 0);
    gb.drawString("\u5931\u8d25\u6761\u4ef6", 14 + 3, 30 + 56, Graphics.TOP | Graphics.LEFT);


    gb.setColor(255, 255, 255);
    // Each condition is drawn as one unwrapped string at y 52 and y 103.
    gb.drawString(win, 14 + 3, 30 + 22, Graphics.TOP | Graphics.LEFT);
    gb.drawString(lose, 14 + 3, 30 + 73, Graphics.TOP | Graphics.LEFT);
  }

  /**
   * Draws the whole battle map scaled into a 90-pixel area, plus a white rectangle for the visible
   * part.
   */
  static  void drawMinimap(Graphics gb, Battle battle) {
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 0, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 0, 32, 0);
    gb.drawLine(32, 4, 122, 4);
    gb.drawLine(32, 20, 127, 20);
    gb.drawLine(32, 0, 32, 20);
    gb.drawLine(62, 4, 62, 20);
    gb.drawLine(122, 4, 122, 20);
    gb.drawLine(127, 20,127,127);

    gb.setColor(255, 255, 255);
    gb.fillRect(33, 0, 95, 4);
    gb.fillRect(93, 0, 35, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u80dc\u8d1f", 36, 6, Graphics.TOP | Graphics.LEFT);
    gb.drawString("\u5267\u60c5", 66, 6, Graphics.TOP | Graphics.LEFT);

    gb.setColor(255, 255, 0);
    gb.drawString("\u5730\u56fe", 5, 5, Graphics.TOP | Graphics.LEFT);

    // Cell size is the smaller of 90/mapWidth and 90/mapHeight, so cells stay square. Worked
    // example: a 30x18 map gives 3 and 5, so inc is 3 and the map takes 90x54 pixels.
    byte inc = (byte) (((90 / battle.mapWidth <= 90 / battle.mapHeight)) ? 90 / battle.mapWidth  : 90 / battle.mapHeight );

    byte yPixel = (byte) (battle.mapHeight * inc);
    byte xPixel = (byte) (battle.mapWidth * inc);

    // Centres the map on (64,74), just below the tab strip. For the 30x18 example, xStart = 64 -
    // 45 = 19 and yStart = 74 - 27 = 47.
    byte xStart = (byte) (64 - xPixel / 2);
    byte yStart = (byte) (74 - yPixel / 2);

    gb.setColor(0, 0, 255);
    // The blue frame lies 3 pixels outside the cell area on every side.
    gb.drawRect(xStart - 3, yStart - 3, xPixel + 5, yPixel + 5);

    // Indexes run from 1, so the grids are read 1-based and need mapWidth+1 columns and
    // mapHeight+1 rows.
    for (byte xx = 1; xx < battle.mapWidth+1; xx++) {
      for (byte yy = 1; yy < battle.mapHeight+1; yy++) {
        // Colour priority is unit side (1, then 3, then 2), then object codes, then terrain codes.
        // unitGrid must hold a valid units index even for empty cells, and that unit's side must
        // be outside 1..3 for the ground colour to show. A cell matching no rule is filled with
        // whatever colour was set last.
        if (battle.units[battle.unitGrid[xx][yy]].side == 1) {
          gb.setColor(255, 0, 0);
        }
        else if (battle.units[battle.unitGrid[xx][yy]].side == 3) {
          gb.setColor(255, 128, 0);
        }
        else if (battle.units[battle.unitGrid[xx][yy]].side == 2) {
          gb.setColor(0, 0, 255);
        }

        else if ( (battle.objectGrid[xx][yy] >= 0x60 && battle.objectGrid[xx][yy] <= 0x6b) || battle.objectGrid[xx][yy] == 0x5C || battle.objectGrid[xx][yy] == 0x5D) {
          gb.setColor(117, 76, 36);
        }
        else if ( (battle.objectGrid[xx][yy] == 0x56) || (battle.objectGrid[xx][yy] == 0x57) || (battle.objectGrid[xx][yy] == 0x58) || (battle.objectGrid[xx][yy] == 0x59) || (battle.objectGrid[xx][yy] == 0x5B) || (battle.objectGrid[xx][yy] == 0x5F)) {
          gb.setColor(255, 204, 204);
        }
        else if (battle.objectGrid[xx][yy] == 0x54 || battle.objectGrid[xx][yy] == 0x55) {
          gb.setColor(161, 119, 5);
        }
        else if ( (battle.objectGrid[xx][yy] == 0x5E)) {
          gb.setColor(242, 101, 34);
        }
        else if (battle.objectGrid[xx][yy]==9) {
          gb.setColor(0, 153, 255);
        }
        else if (battle.objectGrid[xx][yy]==10) {
          gb.setColor(0, 153, 255);
        }
        else if (battle.terrainGrid[xx][yy] == 0) {
          gb.setColor(255, 200, 100);
        }
        else if (battle.terrainGrid[xx][yy] == 1) {
          gb.setColor(227, 223, 183);
        }
        else if (battle.terrainGrid[xx][yy] == 2) {
          gb.setColor(161, 191, 66);
        }
        else if (battle.terrainGrid[xx][yy] == 3) {
          gb.setColor(255, 204, 153);
        }
        else if (battle.terrainGrid[xx][yy] == 4) {
          gb.setColor(204, 255, 255);
        }
        else if (battle.terrainGrid[xx][yy] == 5) {
          gb.setColor(70, 148, 42);
        }
        else if (battle.terrainGrid[xx][yy] == 6) {
          gb.setColor(204, 163, 51);
        }
        else if (battle.terrainGrid[xx][yy] == 7) {
          gb.setColor(102, 204, 204);
        }
        else if (battle.terrainGrid[xx][yy]==9) {
          gb.setColor(0, 153, 255);
        }
        else if (battle.terrainGrid[xx][yy]==10) {
          gb.setColor(0, 153, 255);
        }
        else if (battle.terrainGrid[xx][yy] == 11) {
          gb.setColor(51, 0, 0);
        }
        else if (battle.terrainGrid[xx][yy] == 12) {
          gb.setColor(51, 0, 0);
        }
        // Cell (xx,yy) fills the square at xStart + (xx-1)*inc, yStart + (yy-1)*inc.
        gb.fillRect(xStart + (xx - 1) * inc, yStart + (yy - 1) * inc, inc, inc);
      }
    }

    gb.setColor(255, 255, 255);
    // viewX and viewY are 1-based like the grid, and the minus 1 keeps the outline inside the
    // covered cells. Worked example: viewX 5 and inc 3 put the left edge at 19 + 12 = 31.
    gb.drawRect(xStart + (battle.viewX - 1) * inc, yStart + (battle.viewY - 1) * inc, battle.viewSize * inc - 1, battle.viewSize * inc - 1);
  }

  /**
   * Wraps battle.getText(4) into lines of 8 characters. Up to five lines are drawn as they are.
   * Longer text shows a five-line window starting at the 1-based line game.cursor, with a scroll
   * bar.
   */
  static void drawStoryPanel(Graphics gb, Battle battle) {
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 4, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 4, 60, 4);
    gb.drawLine(0, 20, 60, 20);
    gb.drawLine(60, 0, 92, 0);
    gb.drawLine(92, 20, 127, 20);
    gb.drawLine(30, 4, 30, 20);
    gb.drawLine(60, 0, 60, 20);
    gb.drawLine(92, 0, 92, 20);
    gb.drawLine(127, 20, 127, 127);

    gb.setColor(255, 255, 255);
    gb.fillRect(0, 0, 60, 4);
    gb.fillRect(93, 0, 35, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u5730\u56fe", 4, 6, Graphics.TOP | Graphics.LEFT);
    gb.drawString("\u80dc\u8d1f", 34, 6, Graphics.TOP | Graphics.LEFT);

    gb.setColor(255, 255, 0);
    gb.drawString("\u5267\u60c5", 66, 5, Graphics.TOP | Graphics.LEFT);

    gb.setColor(0, 0, 255);
    gb.drawRect(14, 30, 100, 90);


    gb.setColor(255, 255, 255);

    String s = battle.getText(4);
    // Ceiling of length/8. Worked example: 41 characters give 40/8 + 1 = 6 lines, the last holding
    // one character.
    byte num_lines = (byte)((s.length() - 1) / 8 + 1);
    String[] lines = new String[num_lines];

    // split the text into lines of at most 8 characters
    byte cnt = -1;
    while (s.length() > 0) {
      byte pos = (byte) ( (s.length() >= 8) ? 8 : s.length());
      lines[++cnt] = s.substring(0, pos);
      s = s.substring(pos);
    }

    // Five lines at 17-pixel spacing fit the 90-high box. In this branch cursor is neither read
    // nor corrected.
    if (num_lines < 6) {
      for (byte ii = 0; ii < num_lines; ii++) {
        gb.drawString(lines[ii], 14 + 3, 30 + 5 + ii * 17, Graphics.TOP | Graphics.LEFT);
      }
    }
    else {
      if (game.cursor <= 0) {
        game.cursor = 1;
      }
      if (game.cursor + 5 > num_lines + 1) {
        game.cursor--;
      }

      for (byte ii = game.cursor; ii < game.cursor + 5; ii++) {
        gb.drawString(lines[ii - 1], 14 + 3, 30 + 5 + (ii - game.cursor) * 17, Graphics.TOP | Graphics.LEFT);
      }

        gb.setColor(255, 255, 255);
        gb.fillRect(120, 4 + 26, 4, 90);
        gb.setColor(0, 0, 0);
        gb.drawRect(120, 4 + 26, 4, 90);
        gb.setColor(128, 128, 128);
        // Thumb height is 450/num_lines, that is 90*5/num_lines, and its offset is
        // 90*(cursor-1)/num_lines. Worked example: 7 lines with cursor 3 give a 64-high thumb 25
        // pixels down.
        gb.fillRect(120 + 1, 4 + 26 + 1 + (90) * (game.cursor - 1) / num_lines, 3, 450 / num_lines);
    }
    lines = null; s = null;
  }

  /**
   * Row ii shows chapters[ii + 1], so chapter -1 shows chapters[0]. That row is reachable only
   * when a "CaoCaoSave" save exists (max_chapter 20). The last three entries are replaced by a
   * placeholder until achievements[0..2] are set.
   */
  static  void drawChapterList(Graphics gb, Battle battle) {
    // The upper bound for the selected chapter is 20 only while the save record exists.
    int max_chapter = 19;
    if (game.hasRecord("CaoCaoSave")) {
      max_chapter = 20;
    }
    // Entry 0 is the extra row for chapter -1, and entries 1..20 show chapters 0..19.
    String[] chapters = {
        "\u8bfb\u53d6\u5b58\u6863", "\u9ec4\u5dfe\u4e4b\u4e71", "\u5f81\u8ba8\u8463\u5353",
        "\u5f90\u5dde\u590d\u4ec7\u6218", "\u593a\u56de\u6fee\u9633", "\u8ba8\u4f10\u5f20\u7ee3",
        "\u5415\u5e03\u6b7c\u706d\u6218", "\u653b\u62d4\u5f90\u5dde", "\u521d\u6218\u6cb3\u5317",
        "\u5b98\u6e21\u4e4b\u6218", "\u957f\u5742\u5761", "\u8d64\u58c1\u4e4b\u6218",
        "\u534e\u5bb9\u9053", "\u8fce\u51fb\u9a6c\u8d85", "\u8ba8\u4f10\u5f20\u9c81",
        "\u51fa\u5f81\u6fe1\u987b\u53e3", "\u9633\u5e73\u5173\u4e4b\u6218", "\u98de\u6e21\u5251\u9601",
        "\u6210\u90fd\u8ba8\u4f10\u6218", "\u5efa\u4e1a\u653b\u7565\u6218", "\u5929\u4e0b\u4e00\u7edf"};

    // Entries 18, 19 and 20 are chapters 17, 18 and 19.
    if (!game.data.achievements[0]) {
      chapters[18] = "\uff1f\uff1f\uff1f\uff1f\uff1f";
    }
    if (!game.data.achievements[1]) {
      chapters[19] = "\uff1f\uff1f\uff1f\uff1f\uff1f";
    }
    if (!game.data.achievements[2]) {
      chapters[20] = "\uff1f\uff1f\uff1f\uff1f\uff1f";
    }
    for (byte yy = 0; yy < 16; yy++) {
        for (byte xx = 0; xx < 16; xx++) {
          gb.drawImage(game.data.backgroundImage, xx * 8, yy * 8, Graphics.TOP | Graphics.LEFT);
      }
    }
    gb.setFont(GameCanvas.font);
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 0, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 0, 62, 0);
    gb.drawLine(62, 3, 122, 3);
    gb.drawLine(62, 20, 127, 20);
    gb.drawLine(62, 0, 62, 20);
    gb.drawLine(122, 3, 122, 20);
    gb.drawLine(127, 20,127,127);

    gb.setColor(255, 255, 255);
    gb.fillRect(63, 0, 65, 3);
    gb.fillRect(123, 0, 5, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u88c5\u5907\u67e5\u770b", 70, 6, Graphics.TOP | Graphics.LEFT);

    gb.setColor(255, 255, 0);
    gb.drawString("\u9009\u62e9\u6218\u5f79", 9, 5, Graphics.TOP | Graphics.LEFT);

    // Lower bound for chapter is -1 with a save and 0 without; this corrects moves made by
    // handleChapterListKey.
    if (max_chapter == 19) {
      if (game.chapter <= -1) {
        game.chapter = 0;
      }
    }
    else {
      if (game.chapter < -1) {
        game.chapter = -1;
      }
    }

    // Pulls chapter back by one if it went past max_chapter.
    if (game.chapter > max_chapter) {
      game.chapter--;
    }
    // The four-row window starts one row above the selected chapter, is clamped below to 0 (or -1
    // with a save), and is clamped above to 16. Worked example: chapter 5 shows rows 4..7 with the
    // selection second. Chapter 0 without a save shows rows 0..3 with the selection first. Chapter
    // 19 gives 18, limited to 16, so rows 16..19 show with the selection last.
    game.cursor = (byte) (game.chapter - 1);

    if (max_chapter == 19) {
      if (game.cursor < 0) {
        game.cursor = 0;
      }
    }
    else {
      if (game.cursor < -1) {
        game.cursor = -1;
      }
    }

    if (game.cursor + 3 > 19) {
      game.cursor = 16;
    }

    boolean ok = false;
    // Row ii is drawn at y 32 + (ii - cursor)*22. Only the row equal to chapter takes the
    // highlighted path.
    for (byte ii = game.cursor; ii < game.cursor + 4; ii++) {
      if (game.chapter == ii) {
        // Same rule as the unlock check in handleChapterListKey.
        if (ii > 1 && ii < 17) {
          ok = game.data.achievements[ii + 1];
        } else if (ii <= 1) {
          ok = true;
        } else if (ii == 17) {
          ok = game.data.achievements[0] && game.data.achievements[ii + 1];
        }
        else if (ii == 18) {
          ok = game.data.achievements[1] && game.data.achievements[ii + 1];
        }
        else if (ii == 19) {
          ok = game.data.achievements[2] && game.data.achievements[ii + 1];
        }
        if (ok) {
          gb.setColor(255, 0, 0);
          // A red copy one pixel right and below sits behind the yellow text as a shadow.
          gb.drawString(chapters[ii + 1], 60, 32 + (ii - game.cursor) * 22 + 1, Graphics.TOP | Graphics.HCENTER);
          gb.setColor(255, 255, 0);
          gb.drawString(chapters[ii + 1], 60 - 1, 32 + (ii - game.cursor) * 22, Graphics.TOP | Graphics.HCENTER);
        }
        else {
          // A locked selected row is drawn grey with no shadow.
          gb.setColor(160, 160, 160);
          gb.drawString(chapters[ii + 1], 60 - 1, 32 + (ii - game.cursor) * 22, Graphics.TOP | Graphics.HCENTER);
        }

        // The arrows use the colour last set: yellow for an unlocked row, grey for a locked one.
        // Columns 8..11 form a wedge pointing right at the name, and columns 103..106 one pointing
        // left.
        byte yVal = (byte) (32 + (game.chapter - game.cursor) * 22);
        gb.drawLine(7 + 1, yVal + 3 + 1, 7 + 1, yVal + 3 + 4);
        gb.drawLine(7 + 2, yVal + 3 + 1, 7 + 2, yVal + 3 + 4);
        gb.drawLine(7 + 3, yVal + 3 + 2, 7 + 3, yVal + 3 + 3);
        gb.drawLine(7 + 4, yVal + 3 + 2, 7 + 4, yVal + 3 + 3);

        gb.drawLine(2 + 104, yVal + 3 + 1, 2 + 104, yVal + 3 + 4);
        gb.drawLine(2 + 103, yVal + 3 + 1, 2 + 103, yVal + 3 + 4);
        gb.drawLine(2 + 102, yVal + 3 + 2, 2 + 102, yVal + 3 + 3);
        gb.drawLine(2 + 101, yVal + 3 + 2, 2 + 101, yVal + 3 + 3);
      }
      else {
        gb.setFont(GameCanvas.font);
        // Other rows: 17..19 stay grey until both achievements[ii - 17] and achievements[ii + 1] are set;
        // rows up to 1 are always white.
        if (ii < 17 || game.data.achievements[ii - 17]) {
          if (ii <= 1) {
            gb.setColor(255, 255, 255);
          } else if (game.data.achievements[ii + 1]) {
            gb.setColor(255, 255, 255);
          }
          else {
            gb.setColor(160, 160, 160);
          }
          gb.drawString(chapters[ii + 1], 60 - 1, 32 + (ii - game.cursor) * 22, Graphics.TOP | Graphics.HCENTER);
        }
        else {
          gb.setColor(160, 160, 160);
          gb.drawString(chapters[ii + 1], 60 - 1, 32 + (ii - game.cursor) * 22, Graphics.TOP | Graphics.HCENTER);
        }
      }
    }

    // The scroll bar is 80 pixels high, and the thumb height is 320/(max_chapter+1): 16 without a
    // save and 15 with one.
    gb.setColor(255, 255, 255);
    gb.fillRect(114 + 1, 4 + 26, 4, 80);
    gb.setColor(0, 0, 0);
    gb.drawRect(114 + 1, 4 + 26, 4, 80);
    gb.setColor(128, 128, 128);
    if (max_chapter == 19) {
      // Without a save the thumb moves 4 pixels per window row. Worked example: cursor 16 puts it
      // 64 pixels down.
      gb.fillRect(114 + 2, 4 + 27 + (80) * (game.cursor - 1 + 1) / (max_chapter + 1), 3, 320 / (max_chapter + 1));
    }
    else {
      // With a save, cursor+1 maps the window starting at -1 to position 0 of 21.
      gb.fillRect(114 + 2, 4 + 27 + (80) * (game.cursor - 1 + 2) / (max_chapter + 1), 3, 320 / (max_chapter + 1));
    }
  }

  /**
   * A fixed 80x60 message box at (24,35) with two centred lines. The background comes from
   * battle.data, so battle must be non-null here.
   */
  static  void drawLoadFailed(Graphics gb, Battle battle) {
    for (byte yy = 0; yy < 16; yy++) {
      for (byte xx = 0; xx < 16; xx++) {
        gb.drawImage(battle.data.backgroundImage, xx * 8, yy * 8, Graphics.TOP | Graphics.LEFT);
      }
    }
    gb.setFont(GameCanvas.font);
    gb.setColor(255, 255, 255);
    gb.fillRect(24, 35, 80, 60);
    gb.setColor(0, 0, 255);
    gb.drawRect(24, 35, 80, 60);
    gb.setColor(0, 0, 0);
    gb.drawString("\u8d44\u6e90\u8f7d\u5165\u5931\u8d25", 64, 35 + 13, Graphics.TOP | Graphics.HCENTER);
    gb.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 64, 35 + 35, Graphics.TOP | Graphics.HCENTER);
  }

  static  void drawLoading(Graphics gb, Battle battle) {
    for (byte yy = 0; yy < 16; yy++) {
      for (byte xx = 0; xx < 16; xx++) {
        gb.drawImage(battle.data.backgroundImage, xx * 8, yy * 8, Graphics.TOP | Graphics.LEFT);
      }
    }
    gb.setFont(GameCanvas.font);
    gb.setColor(255, 255, 255);
    gb.fillRect(24, 45, 80, 40);
    gb.setColor(0, 0, 255);
    gb.drawRect(24, 45, 80, 40);
    gb.setColor(0, 0, 0);
    gb.drawString("\u4e0b\u8f7d\u4e2d\u8bf7\u7a0d\u5019", 64, 45 + 13, Graphics.TOP | Graphics.HCENTER);
  }


  /**
   * Background and font as in drawBattleInfo, then the stats panel (16) or the skills panel (18).
   * Other values leave only the background.
   */
  static  void drawUnitDetail(Graphics gb, Battle battle, int scrn_num) {
    for (byte yy = 0; yy < 16; yy++) {
      for (byte xx = 0; xx < 16; xx++) {
        gb.drawImage(battle.data.backgroundImage, xx * 8, yy * 8, Graphics.TOP | Graphics.LEFT);
      }
    }
    gb.setFont(GameCanvas.font);
    switch (scrn_num) {
      case 16:
        drawStatsPanel(gb, battle);
        break;
      case 18:
        drawSkillPanel(gb, battle);
        break;
    }
  }

  /**
   * Builds 9 or 10 strings, each a 2-character label followed by a value. A window of four rows at
   * 22-pixel spacing is scrollable by cursor. Rows 3 and 4 carry current&maximum pairs that are
   * parsed back into numbers to draw bars.
   */
  static  void drawStatsPanel(Graphics gb, Battle battle) {
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 0, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 0, 32, 0);
    gb.drawLine(32, 4, 62, 4);
    gb.drawLine(32, 20, 127, 20);
    gb.drawLine(32, 0, 32, 20);
    gb.drawLine(62, 4, 62, 20);
    gb.drawLine(127, 20,127,127);

    gb.setColor(255, 255, 255);
    gb.fillRect(33, 0, 95, 4);
    gb.fillRect(63, 0, 65, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u6280\u80fd", 36, 6, Graphics.TOP | Graphics.LEFT);
    gb.setColor(255, 255, 0);
    gb.drawString("\u5c5e\u6027", 5, 5, Graphics.TOP | Graphics.LEFT);
    gb.setColor(0, 0, 255);
    gb.drawRect(14+5, 30, 90, 88);
    gb.drawLine(14+5, 52, 14 + 5 + 90, 52);
    gb.drawLine(14+5, 74, 14 + 5 + 90, 74);
    gb.drawLine(14+5, 74+22, 14 + 5 + 90, 74+22);
    gb.drawLine(14 + 5 + 35, 30, 14 + 5 + 35, 30 + 88);



    gb.setColor(255, 255, 255);
    // Nine rows, plus the experience row for units whose index is 1.
    byte num_lines = 9;
    if (battle.units[battle.selectedUnit].index == 1) {
      num_lines = 10;
    }
    String[] lines = new String[num_lines];
    lines[0] = "\u59d3\u540d";
    // Each label has exactly 2 characters, because the drawing loop splits every line at index 2.
    lines[1] = "\u5175\u79cd" + battle.data.skills[battle.units[battle.selectedUnit].type.troopClass].name();
    // The current value comes from selectedUnit. The maximum comes from the unit in the cursor
    // cell, unitGrid[cursorX][cursorY]. '&' separates the two values for the parse below.
    lines[2] = "\u5175\u529b" + battle.units[battle.selectedUnit].hp + "&" + battle.units[battle.unitGrid[battle.cursorX][battle.cursorY]].maxHp;
    lines[3] = "\u8c0b\u7565" + battle.units[battle.selectedUnit].mp + "&" + battle.units[battle.unitGrid[battle.cursorX][battle.cursorY]].maxMp;

    String str;
    // Side 1, side 2 and every other side each get their own label line.
    if (battle.units[battle.selectedUnit].side == 1) {
      str = "\u6240\u5c5e\u5df1\u519b";
    }
    else if (battle.units[battle.selectedUnit].side == 2) {
      str = "\u6240\u5c5e\u654c\u519b";
    }
    else {
      str = "\u6240\u5c5e\u53cb\u519b";
    }
    lines[5] = "\u7b49\u7ea7" + (battle.units[battle.selectedUnit].level);
    lines[6] = "\u6b66\u529b" + battle.units[battle.selectedUnit].type.attack;
    lines[7] = "\u7edf\u5fa1" + battle.units[battle.selectedUnit].type.defense;
    lines[8] = "\u667a\u529b" + battle.units[battle.selectedUnit].type.intellect;
    lines[4] = str;

    if (battle.units[battle.selectedUnit].index == 1) {
      lines[9] = "\u7ecf\u9a8c" + (battle.data.score);
    }
    // Keeps cursor in 1..num_lines-3, so 1..6 for 9 rows and 1..7 for 10. A single decrement works
    // because handlers step by one.
    if (game.cursor <= 0) {
      game.cursor = 1;
    }
    if (game.cursor + 4 > num_lines + 1) {
      game.cursor--;
    }

    // ii is a 1-based row number, so lines[ii-1] is drawn. Row 1 is at y 35.
    for (byte ii = game.cursor; ii < game.cursor + 4; ii++) {
        gb.setColor(255, 255, 255);
        // Row 1 draws the unit's name instead of a value; rows 3 and 4 draw bars.
        if ( ii != 3 && ii != 4) {
        gb.drawString(lines[ii-1].substring(0, 2), 25, 5 + 30 + (ii - game.cursor) * 22, Graphics.TOP | Graphics.LEFT);
        if(ii-1!=0)
        gb.drawString(lines[ii-1].substring(2), 60, 5 + 30 + (ii - game.cursor) * 22, Graphics.TOP | Graphics.LEFT);
        else
        	battle.units[battle.selectedUnit].drawName(60, 5 + 30 + (ii - game.cursor) * 22,
                              gb,false);
        }
        else { // current/maximum value shown as a bar
          gb.drawString(lines[ii-1].substring(0, 2), 25, 5 + 30 + (ii - game.cursor) * 22, Graphics.TOP | Graphics.LEFT);

          str = lines[ii-1].substring(2);
          // maxHp must be non-zero. Otherwise the bar width division below throws
          // ArithmeticException.
          int hp = Integer.parseInt(str.substring(0, str.indexOf("&")));
          int maxHp = Integer.parseInt(str.substring(str.indexOf("&") + 1));

          gb.setColor(0, 0, 0);
          gb.fillRect(59, 5 + 30 + (ii - game.cursor) * 22, 47, 14);
          if (ii == 3) {
            gb.setColor(255, 64, 64);
          }
          else {
            gb.setColor(64, 64, 255);
          }
          // Worked example: 30 of 120 gives 47*30/120 = 11 pixels of the 47-pixel bar.
          gb.fillRect(59, 5 + 30 + (ii - game.cursor) * 22, 47 * hp / maxHp, 14);
          gb.setColor(255, 255, 255);
          // x 83 is about the middle of the bar, which spans x 59..106.
          gb.drawString(String.valueOf(hp) + "/" + String.valueOf(maxHp), 83, 5 + 30 + (ii - game.cursor) * 22 + 2, Graphics.TOP | Graphics.HCENTER);
        }
      }

    gb.setColor(255, 255, 255);
    gb.fillRect(120, 4 + 26, 4, 88);
    gb.setColor(0, 0, 0);
    gb.drawRect(120, 4 + 26, 4, 88);
    gb.setColor(128, 128, 128);
    // Thumb height is 352/num_lines, that is 88*4/num_lines, for a four-row window. 9 rows give 39
    // pixels.
    gb.fillRect(120 + 1, 4 + 26 + 1 + (88) * (game.cursor - 1) / num_lines, 3, 352 / num_lines);
    lines = null;
  }


  /**
   * Shows a single placeholder when the unit has no skills. Up to three skills are listed under a
   * header row. Four or more show a three-row window scrolled by cursor, with a scroll bar.
   */
  static  void drawSkillPanel(Graphics gb, Battle battle) {
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 4, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 4, 30, 4);
    gb.drawLine(0, 20, 30, 20);
    gb.drawLine(30, 0, 62, 0);
    gb.drawLine(62, 20, 127, 20);
    gb.drawLine(30, 0, 30, 20);
    gb.drawLine(62, 0, 62, 20);
    gb.drawLine(127, 20, 127, 127);

    gb.setColor(255, 255, 255);
    gb.fillRect(0, 0, 30, 4);
    gb.fillRect(63, 0, 66, 4);
    gb.fillRect(63, 0, 65, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u5c5e\u6027", 4, 6, Graphics.TOP | Graphics.LEFT);
    gb.setColor(255, 255, 0);
    gb.drawString("\u6280\u80fd", 36, 5, Graphics.TOP | Graphics.LEFT);

    byte num_skills = battle.units[battle.selectedUnit].skillCount;

    if (num_skills == 0) {
      gb.setColor(192, 192, 192);
      gb.drawString("\u65e0", 19, 35, Graphics.TOP | Graphics.LEFT);
    }
    else {
      gb.setColor(0, 0, 255);
      gb.drawRect(19 - 5, 30, 100, 22);
      gb.drawLine(74 - 5, 30, 74 - 5, 30 + 22);

      gb.setColor(192, 192, 192);
      gb.drawString("\u6280\u80fd\u540d\u79f0", 19, 35, Graphics.TOP | Graphics.LEFT);
      gb.drawString("\u8017\u8c0b\u7565", 74, 35, Graphics.TOP | Graphics.LEFT);
      //draw skill list
      if (num_skills < 4) {
        // Row ii sits under the header at y 30 + 22*(ii+1), so the third skill ends at y 118.
        for (byte ii = 0; ii < num_skills; ii++) {
          gb.setColor(0, 0, 255);
          gb.drawRect(19 - 5, 30 + 22 * (ii + 1), 100, 22);
          gb.drawLine(74 - 5, 30 + 22 * (ii + 1), 74 - 5, 30 + 22 * (ii + 1) + 22);
          gb.setColor(255, 255, 255);
          // skills is 1-based here and in the scrolling branch: skills[1..num_skills] are indexes
          // into skills.
          gb.drawString(battle.data.skills[battle.units[battle.selectedUnit].skills[ii + 1]].name(), 19, 35 + 22 * (ii + 1), Graphics.TOP | Graphics.LEFT);
          gb.drawString(String.valueOf(battle.data.skills[battle.units[battle.selectedUnit].skills[ii + 1]].cost), 74, 35 + 22 * (ii + 1), Graphics.TOP | Graphics.LEFT);
        }
      }
      else {
        // Keeps cursor in 1..num_skills-2. Worked example: with 5 skills the last window is skills
        // 3..5.
        if (game.cursor <= 0) {
          game.cursor = 1;
        }
        if (game.cursor + 3 > num_skills + 1) {
          game.cursor--;
        }
        for (byte ii = game.cursor; ii < game.cursor + 3; ii++) {
          gb.setColor(0, 0, 255);
          gb.drawRect(19 - 5, 30 + 22 * (ii - game.cursor + 1), 100, 22);
          gb.drawLine(74 - 5, 30 + 22 * (ii - game.cursor + 1), 74 - 5, 30 + 22 * (ii - game.cursor + 1) + 22);
          gb.setColor(255, 255, 255);
          // Here ii is itself the 1-based skills index, matching skills[ii + 1] in the short-list
          // branch.
          gb.drawString(battle.data.skills[battle.units[battle.selectedUnit].skills[ii]].name(), 19, 35 + 22 * (ii - game.cursor + 1), Graphics.TOP | Graphics.LEFT);
          gb.drawString(String.valueOf(battle.data.skills[battle.units[battle.selectedUnit].skills[ii]].cost), 74, 35 + 22 * (ii - game.cursor + 1), Graphics.TOP | Graphics.LEFT);
        }

        gb.setColor(255, 255, 255);
        gb.fillRect(120, 4 + 26, 4, 88);
        gb.setColor(0, 0, 0);
        gb.drawRect(120, 4 + 26, 4, 88); //outline
        gb.setColor(128, 128, 128);
        // Thumb height is 264/num_skills, that is 88*3/num_skills, and its offset is
        // 88*(cursor-1)/num_skills.
        gb.fillRect(120 + 1, 4 + 26 + 1 + (88) * (game.cursor - 1) / num_skills, 3, 264 / num_skills);
      }
    }
  }


  static  void drawHelp(Graphics gb, Battle battle, int scrn_num) {
    for (byte yy = 0; yy < 16; yy++) {
        for(byte xx = 0; xx < 16; xx++) {
            gb.drawImage(game.data.backgroundImage, xx*8, yy*8, Graphics.TOP | Graphics.LEFT);
      }
    }
    gb.setFont(GameCanvas.font);

    // All three help pages read lines[cursor-1], and drawIntroText and drawControlsHelp apply no
    // lower bound themselves. A cursor of 0 set by the page handlers therefore becomes 1 here
    // first.
    if (game.cursor <= 0) {
      game.cursor = 1;
    }

    switch (scrn_num) {
      case 22:
        drawIntroText(gb, battle);
        break;
      case 23:
        drawControlsHelp(gb, battle);
        break;
      case 24:
        drawAboutPanel(gb, battle);
        break;
    }
    gb.setColor(0, 0, 255);
    // The box frame is drawn after the page, so it sits on top of the text.
    gb.drawRect(14, 30, 100, 90);
  }

  /**
   * Eight fixed lines in a five-line window at 17-pixel spacing, with the same tab-strip pattern
   * and scroll bar as drawStoryPanel.
   */
  static  void drawAboutPanel(Graphics gb, Battle battle) {
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 4, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 4, 60, 4);
    gb.drawLine(0, 20, 60, 20);
    gb.drawLine(60, 0, 92, 0);
    gb.drawLine(92, 20, 127, 20);
    gb.drawLine(30, 4, 30, 20);
    gb.drawLine(60, 0, 60, 20);
    gb.drawLine(92, 0, 92, 20);
    gb.drawLine(127, 20,127,127);

    gb.setColor(255, 255, 255);
    gb.fillRect(0, 0, 60, 4);
    gb.fillRect(93, 0, 35, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u7b80\u4ecb", 4, 6, Graphics.TOP | Graphics.LEFT);
    gb.drawString("\u64cd\u4f5c", 34, 6, Graphics.TOP | Graphics.LEFT);

    gb.setColor(255, 255, 0);
    gb.drawString("\u5173\u4e8e", 66, 5, Graphics.TOP | Graphics.LEFT);

    String lines[] = {"\u793a\u4f8b\u6e38\u620f-\u4e2d\u56fd\u624b\u673a",
        "\u5a31\u4e50\u7b2c\u4e00\u95e8\u6237", "www.", "studio.example",
        "\u5ba2\u670d\u7535\u8bdd\uff1a", "000-00000000", "service@",
        "studio.example"
    };
    byte maxLine = (byte) lines.length;

    if (game.cursor <= 0) { game.cursor = 1; }
    if (game.cursor + 5 > maxLine + 1) {
      game.cursor--;
    }
      gb.setColor(255, 255, 255);
      for (byte i = game.cursor; i < game.cursor + 5; i++) {
        gb.drawString(lines[i - 1], 14 + 3, 30 + 5 + (i - game.cursor) * 17, Graphics.TOP | Graphics.LEFT);
      }


    gb.setColor(255, 255, 255);
    gb.fillRect(120, 4 + 26, 4, 90);
    gb.setColor(0, 0, 0);
    gb.drawRect(120, 4 + 26, 4, 90);
    gb.setColor(128, 128, 128);
    // The thumb is 450/8 = 56 pixels high and moves 90/8 pixels per line.
    gb.fillRect(120 + 1, 4 + 26 + 1 + (90) * (game.cursor - 1) / maxLine, 3, 450 / maxLine);
  }

  /**
   * Wraps a fixed text into 8-character lines and shows five at a time from line cursor. Only the
   * upper bound is applied here, because drawHelp has already raised cursor to at least 1.
   */
  static  void drawIntroText(Graphics gb, Battle battle) {
    String s = "“功首罪魁非两人，遗臭流芳本一身。”是英雄还是奸雄？这款战棋游戏让玩家以曹操的身份加入那群雄并起，逐鹿中原的三国时代。在游戏中，触发剧情，获得宝物均将增长完成度。当完成度达到一定数量时，玩家就可以自己书写曹操的一生。究竟是遵从已有的历史，霸业未成身先死？还是挣脱命运的束缚，功成名就青史留。这要留待玩家来决定了。";

    gb.setColor(0, 0, 255);
    gb.drawLine(0, 0, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 0, 32, 0);
    gb.drawLine(32, 4, 122, 4);
    gb.drawLine(32, 20, 127, 20);
    gb.drawLine(32, 0, 32, 20);
    gb.drawLine(62, 4, 62, 20);
    gb.drawLine(122, 4, 122, 20);
    gb.drawLine(127, 20,127,127);

    gb.setColor(255, 255, 255);
    gb.fillRect(33, 0, 95, 4);
    gb.fillRect(93, 0, 35, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u64cd\u4f5c", 36, 6, Graphics.TOP | Graphics.LEFT);
    gb.drawString("\u5173\u4e8e", 66, 6, Graphics.TOP | Graphics.LEFT);

    gb.setColor(255, 255, 0);
    gb.drawString("\u7b80\u4ecb", 5, 5, Graphics.TOP | Graphics.LEFT);
    gb.setColor(255, 255, 255);

    // Ceiling of length/8. The line count must fit a byte, or the cast would wrap.
    byte num_lines = (byte) ((s.length() - 1) / 8 + 1);
    String[] lines = new String[num_lines];

    byte cnt = -1;
    while (s.length() > 0) {
      byte pos = (byte) ((s.length() >= 8) ? 8 : s.length());
      lines[++cnt] = s.substring(0, pos);
      s = s.substring(pos);
    }

    // One decrement per paint pulls cursor back when a key moved it past the last full window.
    if (game.cursor + 5 > num_lines + 1) {
      game.cursor--;
    }

    for (byte i = game.cursor; i < game.cursor + 5; i++) {
      gb.drawString(lines[i - 1], 14 + 3, 30 + 5 + (i - game.cursor) * 17, Graphics.TOP | Graphics.LEFT);
    }


      gb.setColor(255, 255, 255);
      gb.fillRect(120, 4 + 26, 4, 90);
      gb.setColor(0, 0, 0);
      gb.drawRect(120, 4 + 26, 4, 90);
      gb.setColor(128, 128, 128);
      gb.fillRect(120 + 1, 4 + 26 + 1 + (90) * (game.cursor - 1) / num_lines, 3, 450 / num_lines);
    s = null; lines = null;
  }


  /**
   * Eight fixed lines shown five at a time, so cursor ends in 1..4. Headings and their text take
   * separate lines.
   */
  static  void drawControlsHelp(Graphics gb, Battle battle) {
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 4, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 4, 30, 4);
    gb.drawLine(30, 0, 62, 0);
    gb.drawLine(62, 4, 90, 4);
    gb.drawLine(0, 20, 30, 20);
    gb.drawLine(62, 20, 127, 20);
    gb.drawLine(30, 0, 30, 20);
    gb.drawLine(62, 0, 62, 20);
    gb.drawLine(92, 4, 92, 20);
    gb.drawLine(127, 20,127,127);

    gb.setColor(255, 255, 255);

    gb.fillRect(0, 0, 30, 4);
    gb.fillRect(63, 0, 66, 4);
    gb.fillRect(93, 0, 35, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u7b80\u4ecb", 4, 6, Graphics.TOP | Graphics.LEFT);
    gb.drawString("\u5173\u4e8e", 66, 6, Graphics.TOP | Graphics.LEFT);

    gb.setColor(255, 255, 0);
    gb.drawString("\u64cd\u4f5c", 36, 5, Graphics.TOP | Graphics.LEFT);

    String[] lines = new String[4*2];
    int maxLine = lines.length;

    lines[0]="\u65b9\u5411\u952e\uff1a";//directional
    lines[1]="\u63a7\u5236\u9009\u62e9\u5149\u6807\u79fb\u52a8";
    lines[2]="\u5de6\u8f6f\u952e\uff1a";//left soft key
    lines[3]="\u9009\u4e2d\u4eba\u7269\uff0c\u5f39\u51fa\u83dc";
    lines[4]="\u5355\uff0c\u6267\u884c\u52a8\u4f5c";
    lines[5]="\u53f3\u8f6f\u952e\uff1a";
    lines[6]="\u53d6\u6d88\u64cd\u4f5c\uff0c\u67e5\u770b\u4fe1";
    lines[7]="\u606f\uff0c\u9000\u51fa\u6218\u5f79";

    if (game.cursor + 5 > maxLine + 1) {
      game.cursor--;
    }

      gb.setColor(255, 255, 255);
      for (byte i = game.cursor; i < game.cursor + 5; i++) {
          gb.drawString(lines[i - 1], 14 + 3, 30 + 5 + (i - game.cursor) * 17, Graphics.TOP | Graphics.LEFT);
      }

    gb.setColor(255, 255, 255);
    gb.fillRect(120, 4 + 26, 4, 90);
    gb.setColor(0, 0, 0);
    gb.drawRect(120, 4 + 26, 4, 90);
    gb.setColor(128, 128, 128);
    // The same scroll bar as drawAboutPanel: with 8 lines the thumb is 56 pixels high.
    gb.fillRect(120+1, 4 + 26+1 + ( (90)*(game.cursor-1)) / maxLine, 3, (450 / maxLine));
  }

  /**
   * Paints the menu image and either the three options (cursor 0..2) or, for a negative cursor,
   * the completion percentage from countUnlocked. The image is decoded on every call, and a
   * missing resource lets IOException from createImage leave through the throws clause.
   */
  static void drawMainMenu(Graphics gb, Battle battle) throws Exception{
    // Releases cachedImage and requests collection before the full-screen image is decoded.
    if (game.data.cachedImage != null) game.data.cachedImage = null;
    System.gc();
	int complete = game.data.countUnlocked();
    String[] optionsStr = new String[] {
    	    "\u8fdb\u5165\u6e38\u620f", "\u5e2e\u52a9\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f" };

    Image i=Image.createImage("/image/mainmenu.png");
	gb.setFont(GameCanvas.font);

    gb.drawImage(i, 0, 0, Graphics.TOP | Graphics.LEFT);

    if (game.cursor >= 0) {
      // Option ii sits at y 60 + ii*22, matching the 0..2 range handleMainKey wraps within.
      for (byte ii = 0; ii < 3; ii++) {
        if (ii == game.cursor) {
          gb.setColor(0x99, 0x99, 0x99);
          // A grey rounded rectangle 2 pixels right and down gives the selected option a shadow
          // under its dark fill.
          gb.fillRoundRect(60+2, 60+ii*22+2, 55+1, 16+1, 6, 6);
          gb.setColor(0x00, 0x33, 0x33);
           gb.drawRoundRect(60-1, 60+ii*22-1, 56, 17, 6, 6);
          gb.setColor(0x00, 0x33, 0x33);
          gb.fillRoundRect(60, 60+ii*22, 55, 16, 6, 6);
          gb.setColor(255, 255, 255);
          gb.drawString (optionsStr[ii], 63, 60+ii*22-1+3, Graphics.TOP | Graphics.LEFT);
        }
        else {
          // Unselected options get only dark text and an outline.
          gb.setColor(0x00, 0x33, 0x33);
          gb.drawString(optionsStr[ii], 60+3+1, 60+ii*22+3,Graphics.TOP | Graphics.LEFT);
          gb.drawRoundRect(60, 60+ii*22, 55+1, 16+1, 6, 6);
        }

      }
    }
    else {
      // The completion view replaces the option list. It is entered and left by shifting cursor by
      // 4 in handleMainKey.
      gb.setColor(0x00, 0x33, 0x33);
      gb.drawString ("\u6e38\u620f\u5b8c\u6210\u5ea6", 80, 68, Graphics.TOP | Graphics.HCENTER);
      gb.drawString (String.valueOf(complete)+"%", 80, 85, Graphics.TOP | Graphics.HCENTER);
      // The text's bottom-right corner is pinned at (125,125).
      gb.drawString ("\u00A9\u793a\u4f8b\u6e38\u620f", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
    }
  }


  /**
   * Equipment list. The left tab points to the chapter list and the right tab is active. Five item
   * rows sit at y 23 + 20*ii, each with an 18x18 frame.
   */
  static  void drawEquipList(Graphics gb, Battle battle) {

    for (byte yy = 0; yy < 16; yy++) {
      for (byte xx = 0; xx < 16; xx++) {
        gb.drawImage(game.data.backgroundImage, xx * 8, yy * 8, Graphics.TOP | Graphics.LEFT);
      }
    }
    gb.setFont(GameCanvas.font);
    gb.setColor(0, 0, 255);
    gb.drawLine(0, 3, 0, 127);
    gb.drawLine(0, 127, 127, 127);
    gb.drawLine(0, 3, 60, 3);
    gb.drawLine(0, 20, 60, 20);
    gb.drawLine(60, 0, 122, 0);
    gb.drawLine(60, 0, 60, 20);
    gb.drawLine(122, 0, 122, 20);
    gb.drawLine(123, 20, 127, 20);
    gb.drawLine(127, 20,127,127);

    gb.setColor(255, 255, 255);
    gb.fillRect(0, 0, 60, 3);
    gb.fillRect(123, 0, 5, 20);
    gb.setColor(192, 192, 192);
    gb.drawString("\u9009\u62e9\u6218\u5f79", 9, 6, Graphics.TOP | Graphics.LEFT);
    gb.setColor(255, 255, 0);
    gb.drawString("\u88c5\u5907\u67e5\u770b", 69, 5, Graphics.TOP | Graphics.LEFT);

    String[] equip = {
        "\u501a\u5929\u5251", "\u9752\u91ed\u5251", "\u722a\u9ec4\u98de\u7535",
        "\u5b5f\u5fb7\u65b0\u4e66", "\u9041\u7532\u5929\u4e66"};

    // Flags achievements[95..99] decide the 5 items, so achievements needs at least 100 entries. Shown
    // items use itemImages[1..5]; hidden ones use itemImages[0] with a strike line.
    for (byte ii = 0; ii < 5; ii++) {
      if (game.data.achievements[ii + 95]) {
        gb.setColor(255, 255, 255);
        gb.drawImage(game.data.itemImages[ii + 1], 15 + 2, 23 + 2 + 20 * ii, Graphics.TOP | Graphics.LEFT);
        gb.drawString(equip[ii], 15 + 25, 23 + 4 + 20 * ii, Graphics.TOP | Graphics.LEFT);
      }
      else {
        gb.setColor(192, 192, 192);
        gb.drawImage(game.data.itemImages[0], 15 + 2, 23 + 2 + 20 * ii, Graphics.TOP | Graphics.LEFT);
        // A hidden item gets a strike line at the name position, with no name drawn.
        gb.drawLine(15 + 25, 23 + 20 * ii + 11, 100, 23 + 20 * ii + 11);
      }
      gb.setColor(0, 0, 255);
      gb.drawRect(15, 23 + 1 + 20 * ii, 18, 18);
    }
  }

/**
 * Uses game.cursor as a paint counter for a ten-step progress bar. Each paint adds one, capped at
 * 10. Steps 1..5 show the logo image, and steps 6..10 show the menu image with darker bar colours.
 */
static   void drawLogoSplash(Graphics gb, Battle battle) throws Exception{
	    gb.setFont(GameCanvas.font);
	    gb.setColor(255, 255, 255);
	    gb.fillRect(0, 0, 128, 128);
	Image i=null;
	    game.cursor++;
	    // Caps the counter at 10, so later paints keep showing the full bar.
	    if(game.cursor>=11){game.cursor=10;}
	    if(game.cursor<6)
	    {i=Image.createImage("/image/logo.png");
	    gb.drawImage(i, 4, 0, Graphics.TOP | Graphics.LEFT);
	    }else
	    	if(game.cursor<11)
	    	{
	    	if(i==null)
	    	i=Image.createImage("/image/mainmenu.png");
	    	gb.drawImage(i, 0, 0, Graphics.TOP | Graphics.LEFT);
	    	}
	    if(game.cursor<6){
	      gb.setColor(0, 0, 255);
	      gb.drawRoundRect((15) - 2, 110, 100 + 3, 7, 3, 3);
	      // The percent text is cursor followed by "0%", so 3 reads 30%. Its x is cursor*10,
	      // moving 10 pixels per step with the bar's end.
	      gb.drawString(String.valueOf(game.cursor)+"0%",15 + game.cursor*10-15,100-2,Graphics.TOP | Graphics.LEFT);
	    }
	    else
	    	{
	      gb.setColor(0x00, 0x33, 0x33);
	      gb.drawRoundRect((15) - 2, 110, 100 + 3, 7, 3, 3);
	      gb.drawString(String.valueOf(game.cursor)+"0%",15 + game.cursor*10-15,100-2,Graphics.TOP | Graphics.LEFT);
	    	}
	    // Draws one 9x4 segment per step at 15 + ii*10, so step 10 fills x 15..114 inside the
	    // outline at 13..116.
	    for (int ii = 0; ii < game.cursor; ii++) {
		      gb.fillRect(15 + ii * 10, 112, 9, 4);
		    }
	  }


}
