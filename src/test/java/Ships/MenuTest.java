/*
 * Checks the main menu, the About screen and the settings record that Ships_2 keeps in the record
 * store "settingsbtshipsgame", driving the MIDlet through the Phone helpers. Each test calls
 * start, where true empties the RMS first. A test therefore begins either from freshly written
 * defaults or from whatever an earlier start stored. settingsRecord reads record 1 back as shorts,
 * so tests can compare stored values with DEFAULTS or with what a restarted MIDlet loaded.
 */
package Ships;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.ShipsCanvas;

import static Ships.Phone.*;
import static org.junit.Assert.*;

public class MenuTest {

    /**
     * Opens the store with create set to false, so it throws if the MIDlet has not written its
     * settings yet. Record 1 is decoded two bytes per big-endian short, so a 110-byte record gives
     * 55 shorts; an odd trailing byte would be dropped by the division.
     */
    private static short[] settingsRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("settingsbtshipsgame", false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        short[] values = new short[data.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    /**
     * Expected values of the first 16 shorts only; assertDefaults expects 0 in every short after
     * them.
     */
    private static final short[] DEFAULTS = {1, 1, 0, 9, 7, 8, 7, 0, 3, 1, 4, 2, 2, 7, 8, 0};

    private static void assertDefaults(short[] record) {
        // The record must hold exactly 55 shorts; for example short 20 lies past DEFAULTS and must
        // be 0.
        assertEquals(55, record.length);
        for (int i = 0; i < record.length; i++) {
            assertEquals("short " + i, i < DEFAULTS.length ? DEFAULTS[i] : 0, record[i]);
        }
    }

    @Test
    public void startShowsMainMenuAndWritesDefaultSettings() throws Exception {
        // true wipes the stores, so this start has to write the default record itself.
        Ships_2 game = start(true);
        String[] entries = {"Новая игра", "Загрузить игру", "Настройки", "Об игре", "Выход"};
        assertEquals(entries.length, game.mainMenu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], game.mainMenu.getString(i));
        }
        assertDefaults(settingsRecord());
    }

    @Test
    public void aboutShowsFourLines() throws Exception {
        Ships_2 game = start(false);
        // Main menu entry 3 opens the form titled Об игре. text ends each StringItem with a
        // newline, hence the trailing "\n" after the fourth line.
        select(game, game.mainMenu, 3);
        waitForTitle(game, "Об игре");
        assertEquals("Автор: Petr Kovar\nЭл. почта: petr.kovar@mail.example\nСайт: http://www.games.example\n"
                + "Перевод: Ivan (http://ivan.example)\n", text(game));
        // Command 0 on this form must lead back to the main menu.
        press(game, 0);
        waitForScreen(game, game.mainMenu);
    }

    @Test
    public void gameRulesAreKeptAcrossStartsAndConflictIsWarned() throws Exception {
        final Ships_2 game = start(true);
        select(game, game.mainMenu, 2);
        select(game, game.settingsMenu, 0);
        choose(game, game.noTouchingChoice, 1);
        // The poll waits until the game has recorded index 1 as the last no-touching choice before
        // markZoneChoice is touched.
        waitFor(new Condition() {
            public boolean holds() {
                return game.lastNoTouchingIndex == 1;
            }
        });
        // With index 1 held in noTouchingChoice, picking index 0 in markZoneChoice is refused. An
        // error form appears, and after command 17 the choice is back at 1.
        choose(game, game.markZoneChoice, 0);
        waitForTitle(game, "Ошибка");
        assertTrue(text(game).startsWith("Tuto volbu nelze pouzit."));
        press(game, 17);
        assertEquals(1, game.markZoneChoice.getSelectedIndex());
        // rules in Phone also uses colorChoice on this form, for the extra-turn rule; index 0 here
        // shows up as extraTurnSetting 0 after the restart.
        choose(game, game.colorChoice, 0);
        press(game, 7);
        press(game, 0);
        select(game, game.mainMenu, 4);

        // start(false) keeps the RMS, so the new instance must load the stored rules 1, 0 and 1,
        // and short 2 of the record must read 1.
        Ships_2 next = start(false);
        assertNotSame(game, next);
        assertEquals(1, next.noTouchingSetting);
        assertEquals(0, next.extraTurnSetting);
        assertEquals(1, next.markZoneSetting);
        assertEquals(1, settingsRecord()[2]);
    }

    @Test
    public void settingsOutOfRangeAreReset() throws Exception {
        start(true);
        // The MIDlet is stopped first, then all 55 shorts (110 bytes) are overwritten: 0
        // everywhere except 11 at short 3.
        stop();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 55; i++) {
            out.writeShort(i == 3 ? 11 : 0);
        }
        RecordStore rs = RecordStore.openRecordStore("settingsbtshipsgame", false);
        rs.setRecord(1, bytes.toByteArray(), 0, 110);
        rs.closeRecordStore();

        // On restart the 11 at short 3 is not kept. colorIndices[0] is back at 9, matching
        // DEFAULTS[3], noTouchingSetting is 0 and the whole record is rewritten with the defaults.
        Ships_2 game = start(false);
        assertEquals(9, game.colorIndices[0]);
        assertEquals(0, game.noTouchingSetting);
        assertDefaults(settingsRecord());
    }

    @Test
    public void coloursArePickedOrEnteredAndUsedByTheNextBoard() throws Exception {
        final Ships_2 game = start(true);
        select(game, game.mainMenu, 2);
        select(game, game.settingsMenu, 1);
        // Colour entry 2 takes index 1 from colorChoice. After command 9 the colour menu returns
        // with colorIndices[2] set to 1, and the next board paints cell (3,3) of its image
        // 0xFF0000.
        select(game, game.colorMenu, 2);
        choose(game, game.colorChoice, 1);
        press(game, 9);
        waitForScreen(game, game.colorMenu);
        assertEquals(1, game.colorIndices[2]);
        press(game, 3);
        press(game, 0);
        ShipsCanvas board = single(game, 0, 0);
        assertEquals(0xFF0000, color(board, board.playerBoardImage, 3, 3));

        // Leaves the board and reopens the same colour entry. The wait checks that the choice
        // shows the stored index 1 before index 10 is picked.
        command(board, board.exitCmd);
        press(game, 18);
        select(game, game.mainMenu, 2);
        select(game, game.settingsMenu, 1);
        select(game, game.colorMenu, 2);
        waitFor(new Condition() {
            public boolean holds() {
                return game.lastColorIndex == 1;
            }
        });
        choose(game, game.colorChoice, 10);
        waitForTitle(game, "Выбор цвета");
        // Both tries are rejected: 256 is above 255, and an empty green field fails too. Each time
        // command 16 returns to colorForm and colorIndices[2] stays 1.
        String[][] wrong = {{"10", "20", "256"}, {"10", "", "30"}};
        for (int i = 0; i < wrong.length; i++) {
            type(game, game.inputField, wrong[i][0]);
            type(game, game.greenField, wrong[i][1]);
            type(game, game.blueField, wrong[i][2]);
            press(game, 11);
            waitForScreen(game, game.errorForm);
            assertEquals("Ошибка ввода. Допустимые значения от 0 до 255.\n", text(game));
            press(game, 16);
            waitForScreen(game, game.colorForm);
        }
        assertEquals(1, game.colorIndices[2]);
        // Only green is typed, so red 10 and blue 30 remain from the second try. The accepted
        // colour is 0x0A141E (10 is 0x0A, 20 is 0x14, 30 is 0x1E), and customColors[2][2] keeps
        // the third value, 30.
        type(game, game.greenField, "20");
        press(game, 11);
        waitForScreen(game, game.currentForm);
        assertEquals(10, game.colorIndices[2]);
        assertEquals(30, game.customColors[2][2]);
        press(game, 9);
        press(game, 3);
        press(game, 0);
        board = single(game, 0, 0);
        assertEquals(0x0A141E, color(board, board.playerBoardImage, 3, 3));
    }
}
