/*
 * Exercises saving, replacing, loading and deleting games in the store "savesgamesbtshipsgame"
 * through the loadMenu list. Each test starts a battle with the Phone helpers and saves through
 * the board's saveCmd. It then checks the list entries, the number of records in the store and,
 * after a restart, the state of the loaded board.
 */
package Ships;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.ShipsCanvas;

import static Ships.Phone.*;
import static org.junit.Assert.*;

public class SaveLoadTest {

    private static int records() throws Exception {
        // create is true, so a store that does not exist yet counts as 0 records instead of
        // throwing.
        RecordStore rs = RecordStore.openRecordStore("savesgamesbtshipsgame", true);
        int n = rs.getNumRecords();
        rs.closeRecordStore();
        return n;
    }

    /** Сохранить → a list entry → a name → Сохранить; entry 0 is "<новое сохранение>". */
    private static void save(Ships_2 game, int entry, String name) throws Exception {
        // Picking an existing entry puts its name into inputField, as the replace test checks.
        // Command 28 then confirms the typed name.
        ShipsCanvas board = game.gameBoard;
        command(board, board.saveCmd);
        select(game, game.loadMenu, entry);
        type(game, game.inputField, name);
        press(game, 28);
    }

    private static String entries(Ships_2 game) {
        // Every entry is followed by ';', so a list with one save reads "<новое
        // сохранение>;Первая;".
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < game.loadMenu.size(); i++) {
            b.append(game.loadMenu.getString(i)).append(';');
        }
        return b.toString();
    }

    @Test
    public void gameIsSavedAndSaveIsReplacedAfterAsking() throws Exception {
        Ships_2 game = start(true);
        ShipsCanvas board = battle(game, 0, 0);
        save(game, 0, "Первая");
        waitForScreen(game, board);
        command(board, board.saveCmd);
        settle(game);
        assertEquals("<новое сохранение>;Первая;", entries(game));
        // Renaming save 1 to Вторая brings up a question before anything is written. After command
        // 20 the store still has one record, so the save was overwritten rather than added.
        select(game, game.loadMenu, 1);
        assertEquals("Первая", game.inputField.getString());
        type(game, game.inputField, "Вторая");
        press(game, 28);
        waitForTitle(game, "Внимание");
        assertEquals("Заменить сохранение под именем Вторая?\n", text(game));
        press(game, 20);
        waitForScreen(game, board);
        assertEquals(1, records());
        command(board, board.saveCmd);
        settle(game);
        assertEquals("<новое сохранение>;Вторая;", entries(game));
    }

    @Test
    public void savedGameIsLoadedAndDeleted() throws Exception {
        Ships_2 game = start(true);
        // Sets rules 1, 0 and 1, then takes one shot at water so the saved battle has a nonzero
        // shotCount.
        rules(game, 1, 0, 1);
        ShipsCanvas board = battle(game, 1, 1);
        int[] water = find(board.enemyGrid, 0);
        tap(board, water[0], water[1]);
        waitForTurn(game);
        save(game, 0, "Игра");
        waitForScreen(game, board);

        // Before loading, newGameExtraTurn is 1. Loading sets it to 0 and the other rules match
        // the save, so the loaded game brings its own rules.
        game = start(false);
        assertEquals(1, game.newGameExtraTurn);
        select(game, game.mainMenu, 1);
        assertEquals("Игра;", entries(game));
        select(game, game.loadMenu, 0);
        waitForTurn(game);
        ShipsCanvas loaded = game.gameBoard;
        assertNotSame(board, loaded);
        assertTrue(loaded.battleMode);
        assertTrue(Arrays.deepEquals(board.playerGrid, loaded.playerGrid));
        assertTrue(Arrays.deepEquals(board.enemyGrid, loaded.enemyGrid));
        assertTrue(Arrays.deepEquals(board.playerRevealed, loaded.playerRevealed));
        assertEquals(board.shotCount, loaded.shotCount);
        // Size entry 1 has 34 ship cells, and difficulty entry 1 is stored as difficulty 2.
        assertEquals(34, loaded.totalCells);
        assertEquals(2, game.difficulty);
        assertEquals(1, game.newGameNoTouching);
        assertEquals(0, game.newGameExtraTurn);
        assertEquals(1, game.newGameMarkZone);

        command(loaded, loaded.exitCmd);
        press(game, 18);
        select(game, game.mainMenu, 1);
        // Command 29 asks before deleting, and command 19 confirms, which leaves the list empty.
        // Selecting with nothing highlighted (-1) then keeps loadMenu on screen and leaves
        // gameBoard unchanged.
        press(game, 29);
        waitForTitle(game, "Внимание");
        assertEquals("Удалить сохранение под именем Игра?\n", text(game));
        press(game, 19);
        settle(game);
        assertEquals(0, game.loadMenu.size());
        select(game, game.loadMenu, -1);
        settle(game);
        assertSame(game.loadMenu, game.display.getCurrent());
        assertSame(loaded, game.gameBoard);
    }

    @Test
    public void deletedSaveSlotIsReused() throws Exception {
        Ships_2 game = start(true);
        ShipsCanvas board = battle(game, 0, 0);
        save(game, 0, "A");
        save(game, 0, "B");
        command(board, board.saveCmd);
        settle(game);
        // Index 1 holds A, since only B is left after the deletion. The next save, C, takes the
        // freed slot: the store holds 2 records and C is listed where A was.
        choose(game, game.loadMenu, 1);
        press(game, 29);
        press(game, 19);
        settle(game);
        assertEquals("<новое сохранение>;B;", entries(game));
        press(game, 4);
        save(game, 0, "C");
        waitForScreen(game, board);
        assertEquals(2, records());
        command(board, board.saveCmd);
        settle(game);
        assertEquals("<новое сохранение>;C;B;", entries(game));
    }
}
