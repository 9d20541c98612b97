/*
 * Runs a battleship-style game on one MIDP canvas. The player first places a fleet on the own
 * board, by keys, by pointer drag and tap, or by random placement, and then shoots at the
 * opponent's board while the built-in AI (aiTurn) or a connected peer (fireAtSelected) shoots
 * back. Both boards are off-screen images: redrawBoards rebuilds them from the grids, paintCell
 * patches one cell at a time, and paint draws them side by side one canvas width apart, shifted by
 * scrollX. The constructor runs first, then startPlacement, and the first paint call lays out cell
 * size and images before anything is drawn; turn changes set game.animStep and game.animating for
 * the slide between boards.
 */
package unnamed;

import Ships.Ships_2;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShipsCanvas extends Canvas implements CommandListener {
   /**
    * Shared game object: palette in customColors, rule switches, ship counts per length,
    * connection state and the display.
    */
   public Ships_2 game;
   public Image playerBoardImage;
   public Image enemyBoardImage;
   /**
    * Indexed [column][row]; see paintCell for the codes. Ship cells keep their id after a hit, so
    * sinking is detected by looking for unrevealed cells with the same id.
    */
   public int[][] playerGrid;
   public int[][] enemyGrid;
   /**
    * Reused drawing context; each drawing method points it at the image it is about to draw on
    * before using it.
    */
   public Graphics buffer;
   /**
    * Side of one board cell in pixels, set by layoutCanvas; it stays 0 until the first paint.
    */
   public int cellSize;
   public boolean battleMode;
   /**
    * Also chooses which board layoutCanvas puts on screen.
    */
   public boolean playerTurn;
   /**
    * True where a ship cell of the own board has been hit; the ship id stays in playerGrid.
    */
   public boolean[][] playerRevealed;
   public boolean[][] enemyRevealed;
   /**
    * Row 0 holds the first hit cell of the ship being hunted as (x, y); row 1 holds the offset
    * (dx, dy) of the last shot along it, with (0, 0) meaning no direction is known yet.
    */
   public int[][] aiTarget;
   public boolean aiHasTarget;
   /**
    * Set by the star and pound keys; while true, handleKey ignores cursor movement.
    */
   public boolean turnEnded;
   public int boardCols;
   public int boardRows;
   /**
    * Shape of the ship being placed, [width][height], all cells true; paint draws it at the
    * cursor.
    */
   public boolean[][] placementMask;
   public int placeWidth;
   public int placeHeight;
   public int placeLength;
   public boolean placeVertical;
   /**
    * Top-left cell of the placement preview, or the aimed cell in battle.
    */
   public int cursorX;
   public int cursorY;
   /**
    * Next ship id. Starting at 10 keeps every id above the mark codes 0 to 4, which is why tests
    * use > 9. The counter is shared by both boards, so every ship gets a distinct id.
    */
   public int nextShipId;
   public int placedOfLength;
   public int currentLength;
   public Random random;
   /**
    * True while a random fleet is shown for approval; board input and the preview are disabled
    * meanwhile.
    */
   public boolean autoPlacing;
   /**
    * When set, paint forces the enemy board into view and redrawBoards shows the enemy ships.
    */
   public boolean gameOver;
   public boolean roundOver;
   /**
    * Captured from the first Graphics passed to paint; the message box and stats panel need its
    * metrics.
    */
   public Font font;
   /**
    * Shown centred when non-empty; the next key or tap clears it.
    */
   public String message;
   public Image[] shipIcons;
   public Image statsImage;
   public boolean showStats;
   /**
    * Set when a hit earns another shot; the shooting methods read and clear it to decide whose
    * turn follows.
    */
   public boolean hitAgain;
   /**
    * Set when a hit lets a connected peer shoot again.
    */
   public boolean waitingForPeer;
   /**
    * Cells of the own board the opponent has shot, plus cells marked around a sunk own ship;
    * aiTurn subtracts it from the board size to count free cells.
    */
   public int shotCount;
   /**
    * Sunk own ship cells, counted per cell, not per ship.
    */
   public int sunkCount;
   /**
    * Ship cells in the whole fleet, computed from shipSizes in startPlacement.
    */
   public int totalCells;
   public int canvasWidth;
   public int canvasHeight;
   /**
    * X of the own board image; the enemy board is drawn at canvasWidth + scrollX. So boardLeft
    * shows the own board, and boardLeft - canvasWidth shows the enemy board.
    */
   public int scrollX;
   public int scrollY;
   /**
    * Pixels per slide step handed to game.animStep.
    */
   public int slideStep;
   /**
    * Left margin that centres a board horizontally.
    */
   public int boardLeft;
   public Command exitCmd;
   public Command backCmd;
   public Command rotateCmd;
   public Command saveCmd;
   public Command autoCmd;
   public Command enemyForcesCmd;
   public Command randomCmd;
   public Command manualCmd;
   public Command okCmd;
   /**
    * 1 while a key is held, 0 after release or when the stats panel is toggled.
    */
   public int keyState;
   public int lastKey;
   public boolean pointerDown;
   public int pointerStartX;
   public int pointerStartY;
   /**
    * Key input shows the battle cursor, a tap hides it.
    */
   public boolean showCursor;
   /**
    * Set when a drag moved the preview, so the release does not also confirm the placement.
    */
   public boolean cursorDragged;
   public boolean tapDismissed;
   public boolean fontSaved;
   public boolean layoutDone;

   /**
    * Sets defaults, turns the palette indices into RGB, creates the commands and sizes the grids
    * from the board dimensions in game. Cell size and images wait for the first paint, where
    * layoutCanvas reads the canvas size.
    */
   public ShipsCanvas(Ships_2 game) {
      this.placeWidth = 1;
      this.placeHeight = 1;
      this.cursorX = 0;
      this.cursorY = 0;
      this.nextShipId = 10;
      this.placedOfLength = 0;
      // Placement starts with length 5, the longest of the five lengths that shipIcons covers.
      this.currentLength = 5;
      this.random = new Random();
      this.autoPlacing = false;
      this.gameOver = false;
      this.roundOver = false;
      this.message = "";
      this.shipIcons = new Image[5];
      this.showStats = false;
      this.shotCount = 0;
      this.sunkCount = 0;
      this.showCursor = true;
      this.cursorDragged = false;
      this.fontSaved = false;
      this.layoutDone = false;
      this.playerTurn = false;
      this.aiTarget = new int[2][2];
      this.aiHasTarget = false;
      this.turnEnded = false;
      this.game = game;

      // resolve the palette index of each of the 13 colour slots into RGB
      for(int slot = 0; slot < 13; ++slot) {
         // customColors is [channel][slot] for red, green and blue. Across the file the slots are
         // read as: 0 background, 1 grid lines, 2 empty cell, 3 cross marks, 4 ship, 5 hit, 6
         // sunk, 7 fresh miss, 8 placement preview, 9 shooting cursor, 10 to 12 frame, panel and
         // text of the message and stats boxes. An index outside 0 to 9 leaves that slot as game
         // held it.
         switch(game.colorIndices[slot]) {
         case 0:
            game.customColors[0][slot] = 0;
            game.customColors[1][slot] = 0;
            game.customColors[2][slot] = 255;
            break;
         case 1:
            game.customColors[0][slot] = 255;
            game.customColors[1][slot] = 0;
            game.customColors[2][slot] = 0;
            break;
         case 2:
            game.customColors[0][slot] = 0;
            game.customColors[1][slot] = 255;
            game.customColors[2][slot] = 0;
            break;
         case 3:
            game.customColors[0][slot] = 255;
            game.customColors[1][slot] = 128;
            game.customColors[2][slot] = 0;
            break;
         case 4:
            game.customColors[0][slot] = 255;
            game.customColors[1][slot] = 255;
            game.customColors[2][slot] = 0;
            break;
         case 5:
            game.customColors[0][slot] = 128;
            game.customColors[1][slot] = 0;
            game.customColors[2][slot] = 255;
            break;
         case 6:
            game.customColors[0][slot] = 0;
            game.customColors[1][slot] = 255;
            game.customColors[2][slot] = 255;
            break;
         case 7:
            game.customColors[0][slot] = 0;
            game.customColors[1][slot] = 0;
            game.customColors[2][slot] = 0;
            break;
         case 8:
            game.customColors[0][slot] = 255;
            game.customColors[1][slot] = 255;
            game.customColors[2][slot] = 255;
            break;
         case 9:
            game.customColors[0][slot] = 128;
            game.customColors[1][slot] = 128;
            game.customColors[2][slot] = 128;
            break;
         }
      }

      // The last argument is the priority.
      this.exitCmd = new Command("Выход", Command.BACK, 4);
      // exitCmd and backCmd are both BACK commands; paint swaps exitCmd for backCmd once the game
      // is over.
      this.backCmd = new Command("Назад", Command.BACK, 1);
      this.rotateCmd = new Command("Повернуть", Command.SCREEN, 1);
      this.enemyForcesCmd = new Command("Силы противника", Command.SCREEN, 2);
      this.saveCmd = new Command("Сохранить", Command.SCREEN, 1);
      this.randomCmd = new Command("Случайно", Command.SCREEN, 2);
      this.manualCmd = new Command("Вручную", Command.SCREEN, 3);
      this.autoCmd = new Command("Автоматически", Command.SCREEN, 2);
      this.okCmd = new Command("OK", Command.SCREEN, 1);
      // Board dimensions are copied once, here; all grids and bounds checks use these copies.
      this.boardCols = game.boardWidth;
      this.boardRows = game.boardHeight;
      this.allocateGrids();
      this.sunkCount = 0;
      this.shotCount = 0;
   }

   /**
    * New arrays start all 0 and false, which is an empty board with nothing hit; the own and enemy
    * grids are replaced together.
    */
   public final void allocateGrids() {
      this.playerGrid = new int[this.boardCols][this.boardRows];
      this.enemyGrid = new int[this.boardCols][this.boardRows];
      this.playerRevealed = new boolean[this.boardCols][this.boardRows];
      this.enemyRevealed = new boolean[this.boardCols][this.boardRows];
   }

   /**
    * Without a connection the enemy fleet is placed at random here. autoPlace calls setPlacement
    * for every ship, so the setPlacement call must come after it to restore the vertical preview
    * of currentLength.
    */
   public final void startPlacement() {
      if(!this.game.connected) {
         this.autoPlace(false);
      }

      this.setPlacement(this.currentLength, true);
      // Total ship cells, each count times its length: with shipSizes {4, 3, 2, 1, 0} that is 4 +
      // 6 + 6 + 4 = 20. It must be taken before battle, because playerShoot lowers shipSizes as
      // enemy ships sink.
      this.totalCells = this.game.shipSizes[0] * 1 + this.game.shipSizes[1] * 2 + this.game.shipSizes[2] * 3 + this.game.shipSizes[3] * 4 + this.game.shipSizes[4] * 5;
   }

   /**
    * Runs on the first paint and on every size change. Cell size is the smaller fit of width and
    * height after a two-pixel frame. On 240x320 with a 10x10 board: (240 - 2) / 10 = 23 and (320 -
    * 2) / 10 = 31, so 23. Then boardLeft = (240 - 232) / 2 = 4, scrollY = (320 - 232) / 2 = 44 and
    * slideStep = (240 + 4) / 5 = 48.
    */
   private void layoutCanvas() {
      this.canvasWidth = this.getWidth();
      this.canvasHeight = this.getHeight();
      this.layoutDone = true;
      this.addCommand(this.exitCmd);
      this.setCommandListener(this);
      this.cellSize = (this.canvasWidth - 2) / this.boardCols;
      int rowFit = (this.canvasHeight - 2) / this.boardRows;
      if(rowFit < this.cellSize) {
         this.cellSize = rowFit;
      }

      this.boardLeft = (this.canvasWidth - (this.boardCols * this.cellSize + 2)) / 2;
      // On the player's turn the enemy board is shown, so the own board moves one canvas width to
      // the left.
      if(!this.playerTurn) {
         this.scrollX = this.boardLeft;
      } else {
         this.scrollX = -1 * this.canvasWidth + this.boardLeft;
      }

      this.scrollY = (this.canvasHeight - (this.boardRows * this.cellSize + 2)) / 2;
      this.slideStep = (this.canvasWidth + this.boardLeft) / 5;
      // A loaded game resumes in battle on the player's turn; the flag is cleared so a later
      // relayout does not repeat this.
      if(this.game.gameLoaded) {
         this.game.gameLoaded = false;
         this.battleMode = true;
         this.playerTurn = true;
         this.scrollX = -1 * this.canvasWidth + this.boardLeft;
      }

      // Icons and board images depend on cellSize, so both are rebuilt on each layout.
      // redrawBoards repaints every mark from the grids, so nothing is lost.
      this.buildShipIcons();
      this.redrawBoards();
      // Adds the commands for the current phase. In MIDP, adding a command that is already on the
      // canvas has no effect, so relayouts do not duplicate them.
      if(!this.battleMode) {
         if(!this.autoPlacing) {
            this.addCommand(this.rotateCmd);
            this.addCommand(this.autoCmd);
         }
      } else {
         this.addCommand(this.saveCmd);
         this.addCommand(this.enemyForcesCmd);
      }

      this.game.gameActive = true;
   }

   /**
    * shipIcons[n - 1] is a row of n ship-coloured cells in grid outlines, cellSize * n + 1 pixels
    * wide; drawStats lists them.
    */
   private void buildShipIcons() {
      for(int size = 1; size < 6; ++size) {
         this.shipIcons[size - 1] = Image.createImage(this.cellSize * size + 1, this.cellSize + 1);
         this.buffer = this.shipIcons[size - 1].getGraphics();

         for(int part = 0; part < size; ++part) {
            this.buffer.setColor(this.game.customColors[0][4], this.game.customColors[1][4], this.game.customColors[2][4]);
            this.buffer.fillRect(this.cellSize * part + 1, 1, this.cellSize - 1, this.cellSize - 1);
            this.buffer.setColor(this.game.customColors[0][1], this.game.customColors[1][1], this.game.customColors[2][1]);
            this.buffer.drawRect(part * this.cellSize, 0, this.cellSize, this.cellSize);
         }
      }

   }

   /**
    * Order matters here: layout comes first, because every later step needs cellSize and the board
    * images. The font is taken from the first Graphics because the message box and stats panel
    * measure text with it.
    */
   public final void paint(Graphics graphics) {
      if(!this.layoutDone) {
         this.layoutCanvas();
      }

      if(!this.fontSaved) {
         this.fontSaved = true;
         this.font = graphics.getFont();
      }

      if(this.canvasWidth != this.getWidth() || this.canvasHeight != this.getHeight()) {
         this.layoutCanvas();
      }

      // Once the game is over the enemy board is forced into view, and the battle commands give
      // way to backCmd.
      if(this.gameOver) {
         this.scrollX = -1 * this.canvasWidth + boardLeft;
         this.removeCommand(this.saveCmd);
         this.removeCommand(this.enemyForcesCmd);
         this.removeCommand(this.exitCmd);
         this.addCommand(this.backCmd);
      }

      graphics.setColor(this.game.customColors[0][0], this.game.customColors[1][0], this.game.customColors[2][0]);
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      // With scrollX = boardLeft the own board is on screen and the enemy board lies just past the
      // right edge; with scrollX = boardLeft - canvasWidth it is the other way round.
      graphics.drawImage(this.playerBoardImage, this.scrollX, this.scrollY, Graphics.TOP | Graphics.LEFT);
      graphics.drawImage(this.enemyBoardImage, this.canvasWidth + this.scrollX, this.scrollY, Graphics.TOP | Graphics.LEFT);
      int col;
      // Preview cells use the same +2 inset as board cells inside the image, shifted by scrollX,
      // so they sit exactly on the grid.
      if(!this.battleMode && !this.autoPlacing) {
         graphics.setColor(this.game.customColors[0][8], this.game.customColors[1][8], this.game.customColors[2][8]);

         for(col = 0; col < this.placeWidth; ++col) {
            for(int row = 0; row < this.placeHeight; ++row) {
               if(this.placementMask[col][row]) {
                  graphics.fillRect((col + this.cursorX) * this.cellSize + 2 + this.scrollX, (row + this.cursorY) * this.cellSize + 2 + this.scrollY, this.cellSize - 1, this.cellSize - 1);
               }
            }
         }
      } else if(this.playerTurn && !this.gameOver && this.showCursor && !this.autoPlacing) {
         // The shooting cursor is placed from boardLeft rather than scrollX, because the enemy
         // board sits at boardLeft during the player's turn; the two rectangles form a two-pixel
         // frame.
         graphics.setColor(this.game.customColors[0][9], this.game.customColors[1][9], this.game.customColors[2][9]);
         graphics.drawRect(this.cursorX * this.cellSize + 1 + this.boardLeft, this.cursorY * this.cellSize + 1 + this.scrollY, this.cellSize, this.cellSize);
         graphics.drawRect(this.cursorX * this.cellSize + this.boardLeft, this.cursorY * this.cellSize + this.scrollY, this.cellSize + 2, this.cellSize + 2);
      }

      // The box is centred, as wide as the text plus one font height and one and a half font
      // heights tall, with a two-pixel frame. For text 60 pixels wide and font height 16 on
      // 240x320, the inner box is at (82, 148), 76 by 24, and the text at (90, 152).
      if(this.message.length() > 0) {
         graphics.setColor(this.game.customColors[0][10], this.game.customColors[1][10], this.game.customColors[2][10]);
         graphics.fillRect((this.canvasWidth - this.font.stringWidth(this.message) - this.font.getHeight()) / 2 - 2, (this.canvasHeight - this.font.getHeight() - this.font.getHeight() / 2) / 2 - 2, this.font.stringWidth(this.message) + this.font.getHeight() + 4, this.font.getHeight() + this.font.getHeight() / 2 + 4);
         graphics.setColor(this.game.customColors[0][11], this.game.customColors[1][11], this.game.customColors[2][11]);
         graphics.fillRect((this.canvasWidth - this.font.stringWidth(this.message) - this.font.getHeight()) / 2, (this.canvasHeight - this.font.getHeight() - this.font.getHeight() / 2) / 2, this.font.stringWidth(this.message) + this.font.getHeight(), this.font.getHeight() + this.font.getHeight() / 2);
         graphics.setColor(this.game.customColors[0][12], this.game.customColors[1][12], this.game.customColors[2][12]);
         graphics.drawString(this.message, (this.canvasWidth - this.font.stringWidth(this.message) - this.font.getHeight()) / 2 + this.font.getHeight() / 2, (this.canvasHeight - this.font.getHeight() - this.font.getHeight() / 2) / 2 + this.font.getHeight() / 4, Graphics.TOP | Graphics.LEFT);
      }

      // The panel is rebuilt on every paint because the counts in shipSizes change as ships sink.
      if(this.showStats) {
         this.drawStats();
         graphics.drawImage(this.statsImage, (this.canvasWidth - this.statsImage.getWidth()) / 2, (this.canvasHeight - this.statsImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Each command is tested in turn rather than in an else chain, and the canvas repaints after
    * any command.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if(command == this.exitCmd) {
         this.game.showExitConfirm();
      }

      // Leaving the finished game clears gameOver before switching to game.currentForm.
      if(command == this.backCmd) {
         this.gameOver = false;
         this.game.display.setCurrent(this.game.currentForm);
      }

      // Rotating keeps the length and flips the orientation; setPlacement pulls the cursor back if
      // the ship would stick out.
      if(command == this.rotateCmd && !this.battleMode) {
         this.setPlacement(this.placeLength, !this.placeVertical);
      }

      // Saving is accepted only on the player's turn.
      if(command == this.saveCmd && this.playerTurn) {
         this.game.showSaveLoadList(true);
      }

      // A random fleet is shown for approval: okCmd accepts it, randomCmd rolls again and
      // manualCmd returns to placing by hand.
      if(command == this.autoCmd) {
         this.autoPlacing = true;
         this.autoPlace(true);
         this.removeCommand(this.rotateCmd);
         this.removeCommand(this.autoCmd);
         this.addCommand(this.okCmd);
         this.addCommand(this.randomCmd);
         this.addCommand(this.manualCmd);
      }

      if(command == this.randomCmd) {
         this.autoPlace(true);
      }

      // Manual placement starts over with an empty own grid, the cursor in the corner and the
      // longest length. nextShipId keeps counting, since ids only need to be distinct and above 9.
      if(command == this.manualCmd) {
         this.autoPlacing = false;
         this.playerGrid = new int[this.boardCols][this.boardRows];
         this.cursorX = 0;
         this.cursorY = 0;
         this.placedOfLength = 0;
         this.currentLength = 5;
         this.removeCommand(this.okCmd);
         this.removeCommand(this.randomCmd);
         this.removeCommand(this.manualCmd);
         this.addCommand(this.rotateCmd);
         this.addCommand(this.autoCmd);
         this.redrawBoards();
         this.setPlacement(this.currentLength, true);
      }

      // startBattle reads autoPlacing to know which commands to remove, so the flag is cleared
      // only after it.
      if(command == this.okCmd) {
         this.startBattle();
         this.autoPlacing = false;
      }

      // Toggling the stats panel clears any message so the two boxes do not stack.
      if(command == this.enemyForcesCmd) {
         this.keyState = 0;
         this.showStats = !this.showStats;
         this.message = "";
      }

      this.repaint();
   }

   /**
    * Builds a straight ship of the given length as a one-wide mask and clamps the cursor along the
    * ship's axis. With 10 columns, cursorX 8 and a horizontal length of 4, 8 + 4 > 10, so cursorX
    * becomes 6.
    */
   private void setPlacement(int length, boolean vertical) {
      this.placeVertical = vertical;
      this.placeLength = length;
      if(!vertical) {
         this.placementMask = new boolean[length][1];
         this.placeWidth = length;
         this.placeHeight = 1;
      } else {
         this.placementMask = new boolean[1][length];
         this.placeHeight = length;
         this.placeWidth = 1;
      }

      for(int part = 0; part != length; ++part) {
         if(!vertical) {
            this.placementMask[part][0] = true;
         } else {
            this.placementMask[0][part] = true;
         }
      }

      if(this.cursorX + length > this.boardCols && !vertical) {
         this.cursorX = this.boardCols - this.placeLength;
      }

      if(this.cursorY + length > this.boardRows && vertical) {
         this.cursorY = this.boardRows - this.placeLength;
      }

   }

   /**
    * Draws a panel with one line per ship length: its icon and its count from shipSizes, which
    * playerShoot lowers as enemy ships sink. Each line is cellSize tall, or the font's baseline if
    * that is larger, plus a third of a font height of spacing.
    */
   private void drawStats() {
      int lineHeight = this.cellSize;
      if(this.cellSize < this.font.getBaselinePosition()) {
         lineHeight = this.font.getBaselinePosition();
      }

      // Width is the longest icon, about one and a half font heights of margins, one letter width
      // for the count and 4 for the frame. Height is five lines plus a quarter font height of top
      // margin and the frame.
      this.statsImage = Image.createImage(this.shipIcons[4].getWidth() + this.font.getHeight() / 4 * 6 + this.font.stringWidth("O") + 4, 5 * (this.font.getHeight() / 3 + lineHeight) + this.font.getHeight() / 4 + 4);
      this.buffer = this.statsImage.getGraphics();
      this.buffer.setColor(this.game.customColors[0][10], this.game.customColors[1][10], this.game.customColors[2][10]);
      this.buffer.fillRect(0, 0, this.shipIcons[4].getWidth() + this.font.getHeight() / 4 * 6 + this.font.stringWidth("O") + 4, 5 * (this.font.getHeight() / 3 + lineHeight) + this.font.getHeight() / 4 + 4);
      this.buffer.setColor(this.game.customColors[0][11], this.game.customColors[1][11], this.game.customColors[2][11]);
      this.buffer.fillRect(2, 2, this.shipIcons[4].getWidth() + this.font.stringWidth("O") + this.font.getHeight() / 4 * 6, 5 * (this.font.getHeight() / 3 + lineHeight) + this.font.getHeight() / 4);
      this.buffer.setColor(this.game.customColors[0][12], this.game.customColors[1][12], this.game.customColors[2][12]);

      for(int size = 0; size < 5; ++size) {
         this.buffer.drawImage(this.shipIcons[size], this.font.getHeight() / 4 + 2, size * (this.font.getHeight() / 3 + lineHeight) + this.font.getHeight() / 4 + 2, Graphics.TOP | Graphics.LEFT);
         this.buffer.drawString("" + this.game.shipSizes[size], this.shipIcons[4].getWidth() + this.font.getHeight() / 4 * 5 + 2, size * (this.font.getHeight() / 3 + lineHeight) + this.font.getHeight() / 4 + 2, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * Ends placement: resets the cursor for aiming, swaps the placement commands for the battle
    * ones and, when connected, sends the own board. The 1x1 preview size makes the cursor bounds
    * checks treat the aim as a single cell.
    */
   private void startBattle() {
      this.cursorX = 0;
      this.cursorY = 0;
      if(this.autoPlacing) {
         this.removeCommand(this.okCmd);
         this.removeCommand(this.manualCmd);
         this.removeCommand(this.randomCmd);
      } else {
         this.removeCommand(this.rotateCmd);
         this.removeCommand(this.autoCmd);
      }

      this.addCommand(this.enemyForcesCmd);
      if(!this.game.connected) {
         this.addCommand(this.saveCmd);
      }

      if(this.game.connected) {
         this.game.bluetooth.sendBoard();
      }

      this.battleMode = true;
      this.placeWidth = 1;
      this.placeHeight = 1;
      // Unless game.isJoining is set, a slide starts. scrollX > -1 means the own board is on
      // screen, so the step is negative and moves the view toward the enemy board.
      if(!this.game.isJoining) {
         if(this.scrollX > -1) {
            this.game.animStep = -1 * this.slideStep;
         } else {
            this.game.animStep = this.slideStep;
         }
         this.game.animating = true;
      }

   }

   /**
    * Checks the preview against ships already on the own board; if it fits, stores it under a new
    * id and moves on to the next ship.
    */
   private void confirmPlacement() {
      boolean fits = true;

      // The scan runs over the ship rectangle plus one more column and row. With offsets -1..0 it
      // covers cursor-1 through cursor+width, which is a one-cell ring around the ship. When
      // newGameNoTouching is 1, only the zero offset inside the ship itself is tested.
      for(int col = this.cursorX; col < this.cursorX + this.placeWidth + 1; ++col) {
         for(int row = this.cursorY; row < this.cursorY + this.placeHeight + 1; ++row) {
            for(int dx = -1; dx < 1; ++dx) {
               for(int dy = -1; dy < 1; ++dy) {
                  if(this.game.newGameNoTouching == 1 && dx == 0 && dy == 0 && col < this.cursorX + this.placeWidth && row < this.cursorY + this.placeHeight || this.game.newGameNoTouching == 0) {
                     // Ring cells off the board are skipped; any cell holding an id above 9 blocks
                     // the placement, and the message stays until the next key or tap. With the
                     // cursor at (3, 4) and a horizontal ship of length 2, the tested cells span
                     // columns 2 to 5 and rows 3 to 5.
                     if(col + dx > -1 && row + dy > -1 && col + dx < this.boardCols && row + dy < this.boardRows && this.playerGrid[col + dx][row + dy] > 9) {
                        fits = false;
                        this.message = "Нельзя";
                     }
                  }
               }
            }
         }
      }

      if(fits) {
         for(int col = 0; col < this.placeWidth; ++col) {
            for(int row = 0; row < this.placeHeight; ++row) {
               if(this.placementMask[col][row]) {
                  this.playerGrid[col + this.cursorX][row + this.cursorY] = this.nextShipId;
               }
            }
         }

         // pointerDown is cleared so a drag still in progress does not move the next ship, which
         // starts again at the top-left corner.
         this.pointerDown = false;
         ++this.nextShipId;
         ++this.placedOfLength;
         this.cursorX = 0;
         this.cursorY = 0;
         // currentLength is the length of the ship being placed, counting down from 5.
         // placedOfLength counts how many ships of that length are placed so far. When it reaches
         // shipSizes[length - 1], for example 1 ship of length 4, the next shorter length begins.
         if(this.game.shipSizes[this.currentLength - 1] == this.placedOfLength) {
            this.placedOfLength = 0;
            --this.currentLength;
         }

         // A length of 0 means every length is placed and battle begins; otherwise the next,
         // shorter ship is offered upright.
         if(this.currentLength == 0) {
            this.startBattle();
         } else {
            this.setPlacement(this.currentLength, true);
         }

         this.redrawBoards();
      }

   }

   // Cell states: 1 miss mark, 2 hit (drawn only), 3 sunk, 4 fresh miss; 10 and up are ship ids.
   private void paintCell(boolean enemyBoard, int state, int col, int row) {
      // The state is stored in the grid except for 2: a hit keeps the ship id in the grid and is
      // recorded in the revealed array, so sink checks by id still work.
      if(!enemyBoard) {
         this.buffer = this.playerBoardImage.getGraphics();
         if(state != 2) {
            this.playerGrid[col][row] = state;
         }
      } else {
         this.buffer = this.enemyBoardImage.getGraphics();
         if(state != 2) {
            this.enemyGrid[col][row] = state;
         }
      }

      this.buffer.setColor(this.game.customColors[0][2], this.game.customColors[1][2], this.game.customColors[2][2]);
      this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
      // Every state first clears the cell to the empty colour; 2, 3 and 4 then fill it, and only 1
      // and 4 go on to the cross below. Any other value, such as 0, leaves the cell empty.
      switch(state) {
      case 1:
         break;
      case 2:
         this.buffer.setColor(this.game.customColors[0][5], this.game.customColors[1][5], this.game.customColors[2][5]);
         this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
         return;
      case 3:
         this.buffer.setColor(this.game.customColors[0][6], this.game.customColors[1][6], this.game.customColors[2][6]);
         this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
         return;
      case 4:
         this.buffer.setColor(this.game.customColors[0][7], this.game.customColors[1][7], this.game.customColors[2][7]);
         this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
         break;
      default:
         return;
      }

      // A cross from corner to corner, inset two pixels from the cell's frame.
      this.buffer.setColor(this.game.customColors[0][3], this.game.customColors[1][3], this.game.customColors[2][3]);
      this.buffer.drawLine(col * this.cellSize + 3, row * this.cellSize + 3, col * this.cellSize + this.cellSize - 1, row * this.cellSize + this.cellSize - 1);
      this.buffer.drawLine(col * this.cellSize + this.cellSize - 1, row * this.cellSize + 3, col * this.cellSize + 3, row * this.cellSize + this.cellSize - 1);
   }

   /**
    * Rebuilds both board images from the grids: frame, cell outlines, cross marks, ships, hits and
    * sunk cells, each later fill painting over the earlier one. Own ships are always shown; enemy
    * ships only once the game is over. Each image is cols * cellSize + 3 pixels wide, for example
    * 233 for 10 columns of 23.
    */
   public final void redrawBoards() {
      for(int board = 0; board < 2; ++board) {
         if(board == 0) {
            this.playerBoardImage = Image.createImage(this.boardCols * this.cellSize + 3, this.boardRows * this.cellSize + 3);
            this.buffer = this.playerBoardImage.getGraphics();
         } else {
            this.enemyBoardImage = Image.createImage(this.boardCols * this.cellSize + 3, this.boardRows * this.cellSize + 3);
            this.buffer = this.enemyBoardImage.getGraphics();
         }

         this.buffer.setColor(this.game.customColors[0][2], this.game.customColors[1][2], this.game.customColors[2][2]);
         // The fill uses the canvas size, which is larger than the image; drawing is clipped to
         // the image.
         this.buffer.fillRect(0, 0, this.getWidth(), this.getHeight());
         this.buffer.setColor(this.game.customColors[0][1], this.game.customColors[1][1], this.game.customColors[2][1]);
         this.buffer.drawRect(0, 0, this.boardCols * this.cellSize + 2, this.boardRows * this.cellSize + 2);

         int col;
         int row;
         for(col = 0; col < this.boardCols; ++col) {
            for(row = 0; row < this.boardRows; ++row) {
               this.buffer.drawRect(col * this.cellSize + 1, row * this.cellSize + 1, this.cellSize, this.cellSize);
            }
         }

         if(board == 0) {
            for(col = 0; col < this.boardCols; ++col) {
               for(row = 0; row < this.boardRows; ++row) {
                  if(this.playerGrid[col][row] == 1) {
                     this.buffer.setColor(this.game.customColors[0][3], this.game.customColors[1][3], this.game.customColors[2][3]);
                     this.buffer.drawLine(col * this.cellSize + 3, row * this.cellSize + 3, col * this.cellSize + this.cellSize - 1, row * this.cellSize + this.cellSize - 1);
                     this.buffer.drawLine(col * this.cellSize + this.cellSize - 1, row * this.cellSize + 3, col * this.cellSize + 3, row * this.cellSize + this.cellSize - 1);
                  }

                  if(this.playerGrid[col][row] > 9) {
                     this.buffer.setColor(this.game.customColors[0][4], this.game.customColors[1][4], this.game.customColors[2][4]);
                     this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
                  }

                  if(this.playerGrid[col][row] > 9 && this.playerRevealed[col][row]) {
                     this.buffer.setColor(this.game.customColors[0][5], this.game.customColors[1][5], this.game.customColors[2][5]);
                     this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
                  }

                  if(this.playerGrid[col][row] == 3) {
                     this.buffer.setColor(this.game.customColors[0][6], this.game.customColors[1][6], this.game.customColors[2][6]);
                     this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
                  }
               }
            }
         } else {
            for(col = 0; col < this.boardCols; ++col) {
               for(row = 0; row < this.boardRows; ++row) {
                  if(this.enemyGrid[col][row] == 1) {
                     this.buffer.setColor(this.game.customColors[0][3], this.game.customColors[1][3], this.game.customColors[2][3]);
                     this.buffer.drawLine(col * this.cellSize + 3, row * this.cellSize + 3, col * this.cellSize + this.cellSize - 1, row * this.cellSize + this.cellSize - 1);
                     this.buffer.drawLine(col * this.cellSize + this.cellSize - 1, row * this.cellSize + 3, col * this.cellSize + 3, row * this.cellSize + this.cellSize - 1);
                  }

                  if(this.enemyGrid[col][row] > 9 && this.gameOver) {
                     this.buffer.setColor(this.game.customColors[0][4], this.game.customColors[1][4], this.game.customColors[2][4]);
                     this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
                  }

                  if(this.enemyGrid[col][row] > 9 && this.enemyRevealed[col][row]) {
                     this.buffer.setColor(this.game.customColors[0][5], this.game.customColors[1][5], this.game.customColors[2][5]);
                     this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
                  }

                  if(this.enemyGrid[col][row] == 3) {
                     this.buffer.setColor(this.game.customColors[0][6], this.game.customColors[1][6], this.game.customColors[2][6]);
                     this.buffer.fillRect(col * this.cellSize + 2, row * this.cellSize + 2, this.cellSize - 1, this.cellSize - 1);
                  }
               }
            }
         }
      }

   }

   /**
    * Applies a shot from the peer, at game.peerShotX and game.peerShotY, to the own board.
    */
   public final void fireAtSelected() {
      // The shot coordinates come from game.peerShotX and game.peerShotY. The same extra-turn rule
      // as in aiTurn is applied before opponentShoot.
      if(this.playerGrid[this.game.peerShotX][this.game.peerShotY] > 9 && this.game.newGameExtraTurn == 0) {
         this.hitAgain = true;
      }

      this.opponentShoot(this.game.peerShotX, this.game.peerShotY);
   }

   /**
    * Chooses the AI's shot at the own board in one of three modes. It searches at random while no
    * ship is being hunted, probes the neighbours of the first hit while no direction is known,
    * then walks along the known direction. The thread sleeps 200 ms first.
    */
   public final void aiTurn() {
      try {
         Thread.sleep(200L);
      } catch (Exception e) {
      }

      int targetX = 0;
      int targetY = 0;
      if(!this.aiHasTarget) {
         // once the difficulty roll succeeds, only cells holding an unhit ship are accepted
         boolean aimAtShip = false;
         boolean found = false;

         while(!found) {
            // The roll succeeds with odds of one in ((free cells) / (unsunk ship cells) *
            // difficulty - difficulty). On a 10x10 board with no shots, 20 ship cells and
            // difficulty 2 that is 100 / 20 * 2 - 2 = 8, so one try in 8. The odds improve as
            // shots and sinkings shrink the ratio; once it is down to 1 every try succeeds.
            if(Math.abs(this.random.nextInt()) % Math.max(1, (this.boardCols * this.boardRows - this.shotCount) / (this.totalCells - this.sunkCount) * this.game.difficulty - this.game.difficulty) == 0) {
               aimAtShip = true;
            }

            targetX = Math.abs(this.random.nextInt()) % this.boardCols;
            targetY = Math.abs(this.random.nextInt()) % this.boardRows;
            if(!aimAtShip) {
               // Without the roll, only ship-free cells that are not yet marked are accepted, so
               // the roll alone decides whether this shot hits.
               if(this.playerGrid[targetX][targetY] != 1 && this.playerGrid[targetX][targetY] < 10 && !this.playerRevealed[targetX][targetY]) {
                  found = true;
               }
            } else if(this.playerGrid[targetX][targetY] > 9 && !this.playerRevealed[targetX][targetY]) {
               found = true;
            }
         }

         // A hit becomes the origin of the hunt; row 1 is still (0, 0), so the next turn probes
         // its neighbours.
         if(this.playerGrid[targetX][targetY] > 9 && !this.playerRevealed[targetX][targetY]) {
            this.aiHasTarget = true;
            this.aiTarget[0][0] = targetX;
            this.aiTarget[0][1] = targetY;
         }
      } else if(this.aiTarget[1][0] == 0 && this.aiTarget[1][1] == 0) {
         // probe a random orthogonal neighbour of the first hit
         boolean found = false;

         while(!found) {
            // dx and dy each fall in -1..1. The test keeps only orthogonal steps, rejects (0, 0)
            // because the origin is already revealed, and skips cells of other ships.
            int dx = Math.abs(this.random.nextInt()) % 3 - 1;
            int dy = Math.abs(this.random.nextInt()) % 3 - 1;
            if((dx == 0 || dy == 0) && this.aiTarget[0][0] + dx > -1 && this.aiTarget[0][0] + dx < this.boardCols && this.aiTarget[0][1] + dy > -1 && this.aiTarget[0][1] + dy < this.boardRows && this.playerGrid[this.aiTarget[0][0] + dx][this.aiTarget[0][1] + dy] != 1 && !this.playerRevealed[this.aiTarget[0][0] + dx][this.aiTarget[0][1] + dy] && (this.playerGrid[this.aiTarget[0][0] + dx][this.aiTarget[0][1] + dy] > 9 && this.playerGrid[this.aiTarget[0][0] + dx][this.aiTarget[0][1] + dy] == this.playerGrid[this.aiTarget[0][0]][this.aiTarget[0][1]] || this.playerGrid[this.aiTarget[0][0] + dx][this.aiTarget[0][1] + dy] < 10)) {
               // A miss leaves the direction unknown, so the next turn probes again; a hit on the
               // same ship fixes the direction.
               if(this.playerGrid[this.aiTarget[0][0] + dx][this.aiTarget[0][1] + dy] < 10) {
                  this.aiTarget[1][0] = 0;
                  this.aiTarget[1][1] = 0;
               } else {
                  this.aiTarget[1][0] = dx;
                  this.aiTarget[1][1] = dy;
               }

               targetX = this.aiTarget[0][0] + dx;
               targetY = this.aiTarget[0][1] + dy;
               found = true;
            }
         }
      } else {
         // keep extending along the known direction, turning back to the other side when blocked
         int originX = this.aiTarget[0][0];
         int originY = this.aiTarget[0][1];
         // A miss mark at the current offset means the last step along this line missed, so the
         // walk restarts one cell past the origin on the other side. With origin (4, 4) and offset
         // (2, 0) missing at (6, 4), the offset becomes (-1, 0) and the shot goes to (3, 4);
         // otherwise (2, 0) grows to (3, 0).
         if(this.playerGrid[originX + this.aiTarget[1][0]][originY + this.aiTarget[1][1]] == 1) {
            if(this.aiTarget[1][0] != 0) {
               if(this.aiTarget[1][0] > 0) {
                  this.aiTarget[1][0] = -1;
               } else {
                  this.aiTarget[1][0] = 1;
               }
            }

            if(this.aiTarget[1][1] != 0) {
               if(this.aiTarget[1][1] > 0) {
                  this.aiTarget[1][1] = -1;
               } else {
                  this.aiTarget[1][1] = 1;
               }
            }
         } else {
            if(this.aiTarget[1][0] != 0) {
               if(this.aiTarget[1][0] > 0) {
                  this.aiTarget[1][0] += 1;
               } else {
                  this.aiTarget[1][0] -= 1;
               }
            }

            if(this.aiTarget[1][1] != 0) {
               if(this.aiTarget[1][1] > 0) {
                  this.aiTarget[1][1] += 1;
               } else {
                  this.aiTarget[1][1] -= 1;
               }
            }
         }

         targetX = originX + this.aiTarget[1][0];
         targetY = originY + this.aiTarget[1][1];
         // If the new cell is off the board, already shot or part of another ship, the walk also
         // turns to one cell past the origin on the other side.
         if(targetX > this.boardCols - 1 || targetX < 0 || targetY > this.boardRows - 1 || targetY < 0 || this.playerGrid[targetX][targetY] == 1 || this.playerRevealed[targetX][targetY] || this.playerGrid[targetX][targetY] > 9 && this.playerGrid[targetX][targetY] != this.playerGrid[this.aiTarget[0][0]][this.aiTarget[0][1]]) {
            if(this.aiTarget[1][0] != 0) {
               if(this.aiTarget[1][0] > 0) {
                  this.aiTarget[1][0] = -1;
               } else {
                  this.aiTarget[1][0] = 1;
               }
            }

            if(this.aiTarget[1][1] != 0) {
               if(this.aiTarget[1][1] > 0) {
                  this.aiTarget[1][1] = -1;
               } else {
                  this.aiTarget[1][1] = 1;
               }
            }

            targetX = this.aiTarget[0][0] + this.aiTarget[1][0];
            targetY = this.aiTarget[0][1] + this.aiTarget[1][1];
         }
      }

      // Without the extra-turn rule (newGameExtraTurn == 0), a hit grants another shot. The flag
      // must be set before opponentShoot, because opponentShoot reads it to decide whose turn
      // follows.
      if(this.playerGrid[targetX][targetY] > 9 && this.game.newGameExtraTurn == 0) {
         this.hitAgain = true;
      }

      this.opponentShoot(targetX, targetY);
   }

   /**
    * Resolves the player's shot at the enemy board. Cells already marked or hit are ignored, so a
    * repeated tap does nothing. A sunk ship's cells are repainted as 3, which replaces their ids
    * in enemyGrid, so the same pass can tell whether any enemy ship cell is left.
    */
   private void playerShoot(int col, int row) {
      if(this.enemyGrid[col][row] != 1) {
         if(!this.enemyRevealed[col][row]) {
            boolean shipsRemain = true;
            int sunkSize = 0;
            if(this.enemyGrid[col][row] < 10) {
               this.paintCell(true, 1, col, row);
            } else {
               if(this.game.newGameExtraTurn == 0) {
                  this.hitAgain = true;
               }

               this.enemyRevealed[col][row] = true;
               this.paintCell(true, 2, col, row);
               boolean shipSunk = true;

               int x;
               int y;
               for(x = 0; x < this.boardCols; ++x) {
                  for(y = 0; y < this.boardRows; ++y) {
                     // The ship is sunk when no cell with its id is still unrevealed.
                     if(this.enemyGrid[x][y] == this.enemyGrid[col][row] && !this.enemyRevealed[x][y]) {
                        shipSunk = false;
                     }
                  }
               }

               if(shipSunk) {
                  int shipId = this.enemyGrid[col][row];
                  shipsRemain = false;

                  for(x = 0; x < this.boardCols; ++x) {
                     for(y = 0; y < this.boardRows; ++y) {
                        if(this.enemyGrid[x][y] == shipId) {
                           this.paintCell(true, 3, x, y);
                           ++sunkSize;
                           // With newGameMarkZone 0, every empty neighbour of the sunk ship,
                           // diagonals included, gets a miss mark. Only cells equal to 0 are
                           // marked, so ships and earlier marks are kept.
                           if(this.game.newGameMarkZone == 0) {
                              for(int dx = -1; dx < 2; ++dx) {
                                 for(int dy = -1; dy < 2; ++dy) {
                                    if(x + dx > -1 && x + dx < this.boardCols && y + dy > -1 && y + dy < this.boardRows && this.enemyGrid[x + dx][y + dy] == 0) {
                                       this.paintCell(true, 1, x + dx, y + dy);
                                    }
                                 }
                              }
                           }
                        }

                        // Checked after the repaint, so the ship just sunk no longer counts;
                        // shipsRemain ends false only when no id above 9 is left.
                        if(this.enemyGrid[x][y] > 9) {
                           shipsRemain = true;
                        }
                     }
                  }
               }
            }

            // sunkSize equals the sunk ship's length, so sinking a three-cell ship lowers
            // shipSizes[2] by one. shipSizes then holds the enemy ships still afloat, which
            // drawStats shows.
            if(sunkSize > 0) {
               this.game.shipSizes[sunkSize - 1] -= 1;
            }

            // The shot goes to the peer after it is applied locally.
            if(this.game.connected) {
               this.game.bluetooth.sendCoordinates(col, row);
            }

            // No enemy ship left ends the game; a hit under the extra-shot rule keeps the turn;
            // anything else hands the turn over with a slide.
            if(!shipsRemain) {
               this.playerTurn = false;
               this.game.scheduleGameOver(false);
            } else if(this.hitAgain) {
               this.hitAgain = false;
            } else {
               this.playerTurn = false;
               if(this.scrollX > -1) {
                  this.game.animStep = -1 * this.slideStep;
               } else {
                  this.game.animStep = this.slideStep;
               }
               this.roundOver = true;
               this.game.animating = true;
            }
         }
      }
   }

   /**
    * Resolves a shot at the own board from the AI or the peer. A miss is first drawn as the fresh
    * miss 4 and turned into an ordinary mark after a pause. On a sink, the marked ring is added to
    * shotCount, because those cells can no longer be picked and the AI's free-cell count must
    * shrink with them.
    */
   private void opponentShoot(int col, int row) {
      ++this.shotCount;
      boolean shipsRemain = true;
      if(this.playerGrid[col][row] < 10) {
         this.paintCell(false, 4, col, row);
      } else {
         this.playerRevealed[col][row] = true;
         this.paintCell(false, 2, col, row);
         boolean shipSunk = true;

         int x;
         int y;
         for(x = 0; x < this.boardCols; ++x) {
            for(y = 0; y < this.boardRows; ++y) {
               if(this.playerGrid[x][y] == this.playerGrid[col][row] && !this.playerRevealed[x][y]) {
                  shipSunk = false;
               }
            }
         }

         if(shipSunk) {
            shipsRemain = false;
            int shipId = this.playerGrid[col][row];

            for(x = 0; x < this.boardCols; ++x) {
               for(y = 0; y < this.boardRows; ++y) {
                  if(this.playerGrid[x][y] == shipId) {
                     // Clearing the hunt state here sends the next AI shot back to random search.
                     this.aiHasTarget = false;
                     this.aiTarget[1][0] = 0;
                     this.aiTarget[1][1] = 0;
                     this.paintCell(false, 3, x, y);
                     ++this.sunkCount;
                     if(this.game.newGameMarkZone == 0) {
                        for(int dx = -1; dx < 2; ++dx) {
                           for(int dy = -1; dy < 2; ++dy) {
                              if(x + dx > -1 && x + dx < this.boardCols && y + dy > -1 && y + dy < this.boardRows && this.playerGrid[x + dx][y + dy] == 0) {
                                 ++this.shotCount;
                                 this.paintCell(false, 1, x + dx, y + dy);
                              }
                           }
                        }
                     }
                  }

                  if(this.playerGrid[x][y] > 9) {
                     shipsRemain = true;
                  }
               }
            }
         }
      }

      this.repaint();
      if(!shipsRemain) {
         this.game.scheduleGameOver(true);
         return;
      }

      // Against the AI these pauses always run, so each AI shot stays on screen for about 700 ms
      // before the turn moves on.
      if(!this.game.connected || !this.hitAgain || this.playerGrid[col][row] < 9) {
         try {
            Thread.sleep(300L);
         } catch (Exception e) {
         }

         // A fresh miss becomes the ordinary mark 1; a hit or sunk cell keeps its look.
         if(this.playerGrid[col][row] == 4) {
            this.paintCell(false, 1, col, row);
            this.repaint();
         }

         try {
            Thread.sleep(400L);
         } catch (Exception e) {
         }
      }

      // Without an extra shot the turn goes back to the player and the view slides; scrollX > -1
      // picks the direction as elsewhere.
      if(!this.hitAgain) {
         this.playerTurn = false;
         if(this.scrollX > -1) {
            this.game.animStep = -1 * this.slideStep;
         } else {
            this.game.animStep = this.slideStep;
         }
         this.game.animating = true;
         return;
      }

      this.hitAgain = false;
      // Against the AI an extra turn is played at once by recursion. With a connection the canvas
      // waits instead (waitingForPeer).
      if(!this.game.connected) {
         this.aiTurn();
         return;
      }

      this.waitingForPeer = true;
   }

   /**
    * Places the whole fleet at random on one board, longest ships first, trying random
    * orientations and positions until each fits under the same touching rule as confirmPlacement.
    * Through setPlacement it leaves placementMask and the cursor changed. It redraws only when
    * filling the own board.
    */
   private void autoPlace(boolean forPlayer) {
      if(forPlayer) {
         this.playerGrid = new int[this.boardCols][this.boardRows];
      } else {
         this.enemyGrid = new int[this.boardCols][this.boardRows];
      }

      // Length runs from shipSizes.length down to 1; shipSizes[length - 1] says how many ships of
      // that length to place.
      for(int length = this.game.shipSizes.length; length > 0; --length) {
         for(int count = 0; count < this.game.shipSizes[length - 1]; ++count) {
            boolean placed = false;

            while(!placed) {
               if(Math.abs(this.random.nextInt()) % 2 == 0) {
                  this.setPlacement(length, false);
               } else {
                  this.setPlacement(length, true);
               }

               // The start is drawn so the ship lies inside the board: with 10 columns and a
               // horizontal ship of 4, startX is 0 to 6.
               int startX = Math.abs(this.random.nextInt()) % (this.boardCols + 1 - this.placeWidth);
               int startY = Math.abs(this.random.nextInt()) % (this.boardRows + 1 - this.placeHeight);
               boolean fits = true;

               for(int col = startX; col < startX + this.placeWidth + 1; ++col) {
                  for(int row = startY; row < startY + this.placeHeight + 1; ++row) {
                     for(int dx = -1; dx < 1; ++dx) {
                        for(int dy = -1; dy < 1; ++dy) {
                           if(!forPlayer) {
                              if(this.game.newGameNoTouching == 1 && dx == 0 && dy == 0 && col < startX + this.placeWidth && row < startY + this.placeHeight || this.game.newGameNoTouching == 0) {
                                 if(col + dx > -1 && row + dy > -1 && col + dx < this.boardCols && row + dy < this.boardRows && this.enemyGrid[col + dx][row + dy] > 9) {
                                    fits = false;
                                 }
                              }
                           } else if(this.game.newGameNoTouching == 1 && dx == 0 && dy == 0 && col < startX + this.placeWidth && row < startY + this.placeHeight || this.game.newGameNoTouching == 0) {
                              if(col + dx > -1 && row + dy > -1 && col + dx < this.boardCols && row + dy < this.boardRows && this.playerGrid[col + dx][row + dy] > 9) {
                                 fits = false;
                              }
                           }
                        }
                     }
                  }
               }

               if(fits) {
                  placed = true;

                  for(int col = 0; col < this.placeWidth; ++col) {
                     for(int row = 0; row < this.placeHeight; ++row) {
                        if(this.placementMask[col][row]) {
                           if(forPlayer) {
                              this.playerGrid[col + startX][row + startY] = this.nextShipId;
                           } else {
                              this.enemyGrid[col + startX][row + startY] = this.nextShipId;
                           }
                        }
                     }
                  }

                  ++this.nextShipId;
               }
            }
         }
      }

      if(forPlayer) {
         this.redrawBoards();
         this.repaint();
      }

   }

   public final void keyReleased(int keyCode) {
      this.keyState = 0;
   }

   public final void keyPressed(int keyCode) {
      this.keyState = 1;
      this.lastKey = keyCode;
      this.handleKey(keyCode);
   }

   /**
    * Dispatches a key press. If a message or the stats panel is showing, the key only dismisses
    * it. Otherwise movement works during placement or on the player's turn, unless the game is
    * over, a random fleet is shown, a slide is running or the turn was ended. Bounds use
    * placeWidth and placeHeight, so the preview stays on the board.
    */
   public final void handleKey(int keyCode) {
      this.showCursor = true;
      if(this.message.length() <= 0 && !this.showStats) {
         if(!this.gameOver && !this.autoPlacing && !this.game.animating) {
            if(!this.battleMode || this.battleMode && this.playerTurn) {
               if(!this.turnEnded) {
                  // Keys 1, 3, 7 and 9 move diagonally; each axis moves only if it has room, so at
                  // an edge the move runs along the edge.
                  if(keyCode == KEY_NUM1) {
                     if(this.cursorX > 0) {
                        --this.cursorX;
                     }

                     if(this.cursorY > 0) {
                        --this.cursorY;
                     }
                  }

                  if(keyCode == KEY_NUM3) {
                     if(this.cursorX + this.placeWidth < this.boardCols) {
                        ++this.cursorX;
                     }

                     if(this.cursorY > 0) {
                        --this.cursorY;
                     }
                  }

                  if(keyCode == KEY_NUM7) {
                     if(this.cursorX > 0) {
                        --this.cursorX;
                     }

                     if(this.cursorY + this.placeHeight < this.boardRows) {
                        ++this.cursorY;
                     }
                  }

                  if(keyCode == KEY_NUM9) {
                     if(this.cursorX + this.placeWidth < this.boardCols) {
                        ++this.cursorX;
                     }

                     if(this.cursorY + this.placeHeight < this.boardRows) {
                        ++this.cursorY;
                     }
                  }

                  if((keyCode == KEY_NUM2 || this.getGameAction(keyCode) == UP) && this.cursorY > 0) {
                     --this.cursorY;
                  }

                  if((keyCode == KEY_NUM8 || this.getGameAction(keyCode) == DOWN) && this.cursorY + this.placeHeight < this.boardRows) {
                     ++this.cursorY;
                  }

                  if((keyCode == KEY_NUM4 || this.getGameAction(keyCode) == LEFT) && this.cursorX > 0) {
                     --this.cursorX;
                  }

                  if((keyCode == KEY_NUM6 || this.getGameAction(keyCode) == RIGHT) && this.cursorX + this.placeWidth < this.boardCols) {
                     ++this.cursorX;
                  }
               }
            }

            // During placement 0 rotates and 5 or FIRE confirms; in battle 5 or FIRE shoots at the
            // cursor.
            if(!this.battleMode) {
               if(keyCode == KEY_NUM0) {
                  this.setPlacement(this.placeLength, !this.placeVertical);
               }

               if(keyCode == KEY_NUM5 || this.getGameAction(keyCode) == FIRE && this.currentLength > 0) {
                  this.confirmPlacement();
               }
            } else {
               if((keyCode == KEY_NUM5 || this.getGameAction(keyCode) == FIRE) && this.playerTurn) {
                  this.playerShoot(this.cursorX, this.cursorY);
               }

               // Star hands the turn over without shooting.
               if(keyCode == KEY_STAR && this.playerTurn) {
                  this.playerTurn = false;
                  this.turnEnded = true;
                  if(this.scrollX > -1) {
                     this.game.animStep = -1 * this.slideStep;
                  } else {
                     this.game.animStep = this.slideStep;
                  }
                  this.game.animating = true;
               }

               // Pound, outside the player's turn, also marks the turn ended and starts a slide.
               if(keyCode == KEY_POUND && !this.playerTurn) {
                  this.turnEnded = true;
                  if(this.scrollX > -1) {
                     this.game.animStep = -1 * this.slideStep;
                  } else {
                     this.game.animStep = this.slideStep;
                  }
                  this.game.animating = true;
               }
            }
         }
      } else {
         this.message = "";
         this.showStats = false;
      }

      this.repaint();
   }

   /**
    * In battle a shot fires on press. During placement, a press inside the preview arms a drag or
    * a confirming tap.
    */
   public final void pointerPressed(int x, int y) {
      if(this.gameOver || this.autoPlacing) {
         return;
      }

      this.tapDismissed = false;
      this.showCursor = false;
      if(this.message.length() > 0 || this.showStats) {
         // tapDismissed marks a tap that only dismissed a message, so its release does not also
         // place a ship.
         this.tapDismissed = true;
         this.message = "";
         this.showStats = false;
      } else {
         this.cursorDragged = false;
         // Cells are measured from boardLeft and the one-pixel frame. Java division truncates
         // toward zero, so a tap just left of the board, for example 6 pixels with 23-pixel cells,
         // gives column 0; the > -1 checks below reject it.
         int col = (x - (this.boardLeft + 1)) / this.cellSize;
         int row = (y - (this.scrollY + 1)) / this.cellSize;
         if(this.battleMode && this.playerTurn && x - (this.boardLeft + 1) > -1 && y - (this.scrollY + 1) > -1 && col < this.boardCols && row < this.boardRows) {
            this.playerShoot(col, row);
         }

         if(!this.battleMode) {
            for(int partX = 0; partX < this.placeWidth; ++partX) {
               for(int partY = 0; partY < this.placeHeight; ++partY) {
                  if(this.cursorX + partX == col && this.cursorY + partY == row) {
                     this.pointerDown = true;
                     this.pointerStartX = col;
                     this.pointerStartY = row;
                  }
               }
            }
         }
      }

      this.repaint();
   }

   public final void pointerDragged(int x, int y) {
      if(this.gameOver || this.autoPlacing || !this.pointerDown) {
         return;
      }

      int col = (x - (this.boardLeft + 1)) / this.cellSize;
      int row = (y - (this.scrollY + 1)) / this.cellSize;
      if(col != this.pointerStartX || row != this.pointerStartY) {
         // The preview moves by the same cell delta as the pointer, up to the board's edge, and the
         // start cell follows the pointer, so each move is applied once.
         if(col - this.pointerStartX > 0 && this.cursorX + this.placeWidth < this.boardCols) {
            // With 10 columns, a ship 4 wide at cursorX 2 and a drag from column 3 to column 9,
            // the move is capped at 10 - 4 - 2 = 4. So cursorX becomes 6 while pointerStartX still
            // becomes 9.
            this.cursorX += Math.min(col - this.pointerStartX, this.boardCols - this.placeWidth - this.cursorX);
            this.pointerStartX += col - this.pointerStartX;
            this.cursorDragged = true;
         }

         if(col - this.pointerStartX < 0 && this.cursorX > 0) {
            this.cursorX += Math.max(col - this.pointerStartX, -this.cursorX);
            this.pointerStartX += col - this.pointerStartX;
            this.cursorDragged = true;
         }

         if(row - this.pointerStartY > 0 && this.cursorY + this.placeHeight < this.boardRows) {
            this.cursorY += Math.min(row - this.pointerStartY, this.boardRows - this.placeHeight - this.cursorY);
            this.pointerStartY += row - this.pointerStartY;
            this.cursorDragged = true;
         }

         if(row - this.pointerStartY < 0 && this.cursorY > 0) {
            this.cursorY += Math.max(row - this.pointerStartY, -this.cursorY);
            this.pointerStartY += row - this.pointerStartY;
            this.cursorDragged = true;
         }
      }

      this.repaint();
   }

   /**
    * A release confirms the placement only for a tap that began and ended on the same preview cell
    * without moving it; a tap that dismissed a message is ignored.
    */
   public final void pointerReleased(int x, int y) {
      if(!this.gameOver && !this.autoPlacing && !this.tapDismissed) {
         int col = (x - (this.boardLeft + 1)) / this.cellSize;
         int row = (y - (this.scrollY + 1)) / this.cellSize;
         if(!this.battleMode && this.pointerDown && col == this.pointerStartX && row == this.pointerStartY && !this.cursorDragged) {
            this.confirmPlacement();
            this.repaint();
         }
      }
   }
}
