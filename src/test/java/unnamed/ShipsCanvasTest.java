/*
 * Tests the single-player board ShipsCanvas: board size and enemy fleet, placing ships by keys, by
 * touch and by the automatic commands, battle against the phone, winning and losing, and how the
 * phone follows a ship it has hit. Tests read and sometimes rewrite the board's public grids and
 * counters mid-battle to set up an exact position. Grids are indexed [column][row]. A shot at
 * water is stored as 1, a sunk cell as 3, and ship cells use ids of 10 and up, each ship with its
 * own id.
 */
package unnamed;

import Ships.Ships_2;

import org.junit.Test;

import static Ships.Phone.*;
import static org.junit.Assert.*;

public class ShipsCanvasTest {

    @Test
    public void singleGameOpensBoardOfChosenSizeWithEnemyFleet() throws Exception {
        Ships_2 game = start(true);
        // Size entry 2 gives 20x20 with 52 ship cells, all on the enemy side, and difficulty entry
        // 2 is stored as 1.
        ShipsCanvas board = single(game, 2, 2);
        assertEquals(20, board.boardCols);
        assertEquals(20, board.boardRows);
        assertEquals(1, game.difficulty);
        assertEquals(52, board.totalCells);
        assertEquals(52, count(board.enemyGrid, SHIP));
        assertEquals(0, count(board.playerGrid, SHIP));
        assertFalse(board.battleMode);
    }

    @Test
    public void shipsArePlacedByHand() throws Exception {
        Ships_2 game = start(true);
        ShipsCanvas board = single(game, 0, 0);
        // After "605" a five-cell ship covers columns 1 to 5 of row 0, and placeLength drops to 4.
        // Another "5" at once is refused with Нельзя and the count stays at 5.
        keys(board, "605");
        for (int col = 1; col < 6; col++) {
            assertTrue(board.playerGrid[col][0] > 9);
        }
        assertEquals(4, board.placeLength);
        keys(board, "5");
        assertEquals("Нельзя", board.message);
        assertEquals(5, count(board.playerGrid, SHIP));
        // The next ships land in column 0, rows 2 to 5, and in column 9, rows 0 to 2. With all
        // five placed, 5+4+3+2+1 gives 15 ship cells, and battleMode turns on.
        keys(board, "8885");
        assertTrue(board.playerGrid[0][2] > 9 && board.playerGrid[0][5] > 9);
        keys(board, "6666666665");
        assertTrue(board.playerGrid[9][0] > 9 && board.playerGrid[9][2] > 9);
        keys(board, "666666666888885");
        keys(board, "66666888888885");
        assertEquals(15, count(board.playerGrid, SHIP));
        assertTrue(board.playerGrid[5][8] > 9);
        assertTrue(board.battleMode);
    }

    @Test
    public void touchingShipsArePlacedWhenAllowed() throws Exception {
        Ships_2 game = start(true);
        // With noTouchingChoice at index 1, ships in adjacent cells of row 0 are accepted with an
        // empty message. A placement at the same spot still shows Нельзя.
        rules(game, 1, 1, 1);
        ShipsCanvas board = single(game, 0, 0);
        keys(board, "65");
        keys(board, "5");
        assertEquals("", board.message);
        assertTrue(board.playerGrid[0][0] > 9 && board.playerGrid[1][0] > 9);
        keys(board, "5");
        assertEquals("Нельзя", board.message);
        keys(board, "1665");
        assertTrue(board.playerGrid[2][0] > 9);
    }

    @Test
    public void fleetIsPlacedAutomatically() throws Exception {
        Ships_2 game = start(true);
        ShipsCanvas board = single(game, 1, 0);
        // Size entry 1 has 34 ship cells. first keeps the old array, so the assertion holds only
        // if randomCmd leaves a different array in playerGrid. manualCmd clears the fleet and sets
        // placeLength back to 5.
        command(board, board.autoCmd);
        assertEquals(34, count(board.playerGrid, SHIP));
        int[][] first = board.playerGrid;
        command(board, board.randomCmd);
        assertEquals(34, count(board.playerGrid, SHIP));
        assertFalse(java.util.Arrays.deepEquals(first, board.playerGrid));
        command(board, board.manualCmd);
        assertEquals(0, count(board.playerGrid, SHIP));
        assertEquals(5, board.placeLength);
        command(board, board.autoCmd);
        command(board, board.okCmd);
        assertTrue(board.battleMode);
        waitForTurn(game);
    }

    @Test
    public void battleAgainstThePhoneIsWon() throws Exception {
        Ships_2 game = start(true);
        // With every rule at index 0, a miss passes the turn to the phone, while a hit leaves
        // playerTurn true, as the taps below rely on.
        rules(game, 0, 0, 0);
        final ShipsCanvas board = battle(game, 0, 0);
        int[] water = find(board.enemyGrid, 0);
        tap(board, water[0], water[1]);
        assertEquals(1, board.enemyGrid[water[0]][water[1]]);
        assertFalse(board.playerTurn);
        waitForTurn(game);
        assertTrue(board.shotCount > 0);
        // Misses and sunk cells on the player's grid plus revealed player cells; a positive total
        // proves the phone fired.
        int marked = count(board.playerGrid, 1) + count(board.playerGrid, 3);
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                marked += board.playerRevealed[i][j] ? 1 : 0;
            }
        }
        assertTrue(marked > 0);

        // Searches upward from id 10 for the first ship with exactly two cells.
        int two = 10;
        while (count(board.enemyGrid, two) != 2) {
            two++;
        }
        int[] cell = find(board.enemyGrid, two);
        tap(board, cell[0], cell[1]);
        assertTrue(board.enemyRevealed[cell[0]][cell[1]]);
        assertTrue(board.playerTurn);
        int[] other = null;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (board.enemyGrid[i][j] == two && !board.enemyRevealed[i][j]) {
                    other = new int[] {i, j};
                }
            }
        }
        tap(board, other[0], other[1]);
        // Sinking it sets shipSizes[1] to 0 and marks both cells 3. Every neighbour, clipped to
        // 0..9 at the edges, must then be 1 or 3.
        assertEquals(0, game.shipSizes[1]);
        int[][] sunk = {cell, other};
        for (int k = 0; k < 2; k++) {
            assertEquals(3, board.enemyGrid[sunk[k][0]][sunk[k][1]]);
            for (int x = sunk[k][0] - 1; x < sunk[k][0] + 2; x++) {
                for (int y = sunk[k][1] - 1; y < sunk[k][1] + 2; y++) {
                    if (x > -1 && y > -1 && x < 10 && y < 10) {
                        assertTrue(board.enemyGrid[x][y] == 1 || board.enemyGrid[x][y] == 3);
                    }
                }
            }
        }
        // Hits every remaining unrevealed enemy ship cell; since hits keep the turn, this sinks
        // the whole fleet and the win form appears.
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (board.enemyGrid[i][j] > 9 && !board.enemyRevealed[i][j]) {
                    tap(board, i, j);
                }
            }
        }
        assertEquals(0, count(board.enemyGrid, SHIP));
        waitForTitle(game, "Игра окончена");
        assertEquals("Вы - выиграли!\n", text(game));
    }

    @Test
    public void lostGameShowsEnemyFleet() throws Exception {
        final Ships_2 game = start(true);
        final ShipsCanvas board = battle(game, 0, 2);
        int[] last = null;
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                // Keeps the column-order last cell of any single-cell ship. Every other ship cell
                // is marked sunk and revealed, and sunkCount is set to 14 of the 15 ships.
                if (board.playerGrid[i][j] > 9 && count(board.playerGrid, board.playerGrid[i][j]) == 1) {
                    last = new int[] {i, j};
                }
            }
        }
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (board.playerGrid[i][j] > 9 && (i != last[0] || j != last[1])) {
                    board.playerGrid[i][j] = 3;
                    board.playerRevealed[i][j] = true;
                }
            }
        }
        board.sunkCount = 14;
        // Only the last ship cell is left unshot, so free and unsunk cells are equal.
        board.shotCount = 99;
        int[] water = find(board.enemyGrid, 0);
        // The miss lets the phone shoot, and it must hit the last cell and end the game. Before
        // command 21 an enemy ship cell shows 0xFFFFFF; after it the board is back with gameOver
        // set and the cell painted 0x0000FF, and backCmd returns to the end form.
        tap(board, water[0], water[1]);
        waitForTitle(game, "Игра окончена");
        assertTrue(board.playerRevealed[last[0]][last[1]]);
        assertTrue(text(game).startsWith("Вы проиграли."));
        int[] ship = find(board.enemyGrid, SHIP);
        assertEquals(0xFFFFFF, color(board, board.enemyBoardImage, ship[0], ship[1]));
        press(game, 21);
        waitForScreen(game, board);
        assertTrue(board.gameOver);
        assertEquals(0x0000FF, color(board, board.enemyBoardImage, ship[0], ship[1]));
        command(board, board.backCmd);
        waitForTitle(game, "Игра окончена");
    }

    @Test
    public void shipIsDraggedAndPlacedByTouch() throws Exception {
        Ships_2 game = start(true);
        ShipsCanvas board = single(game, 0, 0);
        // A drag from (0,0) by (3,2) only moves the cursor there. A tap then places the five-cell
        // ship down column 3, rows 2 to 6.
        tap(board, 0, 0, 3, 2);
        assertEquals(0, count(board.playerGrid, SHIP));
        assertEquals(3, board.cursorX);
        assertEquals(2, board.cursorY);
        tap(board, 3, 4);
        assertEquals(5, count(board.playerGrid, SHIP));
        assertTrue(board.playerGrid[3][2] > 9 && board.playerGrid[3][6] > 9);
        // Dragging down 9 rows stops at row 6, because the four-cell ship must fit: 10 - 4 = 6.
        // The next tap places it in rows 6 to 9 of column 0.
        tap(board, 0, 0, 0, 9);
        assertEquals(6, board.cursorY);
        tap(board, 0, 9);
        assertTrue(board.playerGrid[0][6] > 9 && board.playerGrid[0][9] > 9);
    }

    /** Battle on a 10x10 board whose player side holds ship 50 from (3,4) to the right, hit at (4,4) and (5,4) and
     * followed by the phone eastwards from (4,4), and ship 60 at (9,9). */
    private static ShipsCanvas followedShip(Ships_2 game, int length) throws Exception {
        // The player's grids are replaced after the battle starts, so only ships 50 and 60 remain
        // there, with the hit state set up by hand.
        ShipsCanvas board = battle(game, 0, 0);
        board.playerGrid = new int[10][10];
        board.playerRevealed = new boolean[10][10];
        for (int col = 3; col < 3 + length; col++) {
            board.playerGrid[col][4] = 50;
        }
        board.playerGrid[9][9] = 60;
        board.playerRevealed[4][4] = true;
        board.playerRevealed[5][4] = true;
        board.aiHasTarget = true;
        board.aiTarget = new int[][] {{4, 4}, {1, 0}};
        return board;
    }

    @Test
    public void phoneFollowsHitShipAndTurnsBack() throws Exception {
        Ships_2 game = start(true);
        // Ship 50 covers columns 3 to 5. Under the stored default rules, the player's hit passes
        // the turn. The phone shoots east at (6,4), which is water, and keeps its target.
        ShipsCanvas board = followedShip(game, 3);
        int[] ship = find(board.enemyGrid, SHIP);
        tap(board, ship[0], ship[1]);
        assertTrue(board.enemyRevealed[ship[0]][ship[1]]);
        assertFalse(board.playerTurn);
        waitForTurn(game);
        assertEquals(1, board.playerGrid[6][4]);
        assertTrue(board.aiHasTarget);

        int[] water = find(board.enemyGrid, 0);
        // On its next turn the phone turns back to (3,4) and sinks ship 50. Cells (3,4) and (5,4)
        // become 3, the target is dropped and ship 60 is untouched.
        tap(board, water[0], water[1]);
        assertFalse(board.playerTurn);
        waitForTurn(game);
        assertEquals(3, board.playerGrid[3][4]);
        assertEquals(3, board.playerGrid[5][4]);
        assertFalse(board.aiHasTarget);
        assertEquals(60, board.playerGrid[9][9]);
    }

    @Test
    public void phoneShootsAgainAfterHitWhenExtraTurnIsOn() throws Exception {
        Ships_2 game = start(true);
        // Rules 0, 0 and 1 turn the extra turn on. Ship 50 now reaches (6,4): the phone hits it,
        // shoots again and misses at (7,4), so shotCount grows by 2.
        rules(game, 0, 0, 1);
        ShipsCanvas board = followedShip(game, 4);
        int shots = board.shotCount;
        int[] water = find(board.enemyGrid, 0);
        tap(board, water[0], water[1]);
        waitForTurn(game);
        assertTrue(board.playerRevealed[6][4]);
        assertEquals(1, board.playerGrid[7][4]);
        assertEquals(shots + 2, board.shotCount);
    }
}
