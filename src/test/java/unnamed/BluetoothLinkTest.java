/*
 * Plays two emulated phones against each other over BlueCove's in-process emulator, each Ships_2
 * tied to its own radio. hostAndSearch makes phone A host a game and wait, then starts phone B in
 * the same emulator and has it search. The tests then cover a full setup with a shot each way, a
 * peer that leaves, a peer that sends a cut-short board over a raw connection, and a search with
 * nobody hosting. Each phone's radio is made the default right after that phone is started, before
 * its menus are driven.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import Ships.Ships_2;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import org.junit.BeforeClass;
import org.junit.Test;

import static Ships.Phone.*;
import static org.junit.Assert.*;

/**
 * Two phones over BlueCove's emulated radios, both inside this JVM: each has its own local device,
 * made the default for the threads the game starts while that phone acts.
 */
public class BluetoothLinkTest {
    /**
     * Stack IDs from radio(), held as Object because they are only handed back to BlueCoveImpl.
     */
    private static Object radioA, radioB;

    @BeforeClass
    public static void radios() throws Exception {
        // The in-process server is started once for the class, before the two emulator stacks are
        // created.
        EmulatorTestsHelper.startInProcessServer();
        radioA = radio();
        radioB = radio();
    }

    private static Object radio() throws Exception {
        final Object[] id = new Object[1];
        // The thread runs on a fresh emulator stack and records that thread's stack ID. join makes
        // sure id[0] is set before it is returned, and a failure is rethrown unchecked because run
        // cannot throw checked exceptions.
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    id[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).join();
        return id[0];
    }

    /** Phone A hosts a 15x15 game with all rules on; a second phone, B, searches for it. */
    private static Ships_2[] hostAndSearch() throws Exception {
        final Ships_2 a = start(true);
        BlueCoveImpl.setDefaultThreadBluetoothStackID(radioA);
        select(a, a.mainMenu, 0);
        select(a, a.gameTypeMenu, 1);
        select(a, a.bluetoothMenu, 0);
        // Phone B must receive these host choices: the tests expect a board 15 wide and 0 for each
        // of B's three new-game rules. Command 22 starts hosting, and the wait ends when the
        // Подождите... form's text starts with "Cekam".
        choose(a, a.colorChoice, 1);
        choose(a, a.extraTurnChoice, 0);
        choose(a, a.markZoneChoice, 0);
        press(a, 22);
        waitFor(new Condition() {
            public boolean holds() throws Exception {
                return "Подождите...".equals(a.display.getCurrent().getTitle()) && text(a).startsWith("Cekam");
            }
        });

        // second builds another Ships_2 on its own thread in the same emulator, and B opens entry
        // 1 of the Bluetooth menu to search.
        Ships_2 b = second();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(radioB);
        select(b, b.mainMenu, 0);
        select(b, b.gameTypeMenu, 1);
        select(b, b.bluetoothMenu, 1);
        return new Ships_2[] {a, b};
    }

    /** Waits until the phone's turn, clears its notice and shoots at the first water cell it sees. */
    private static int[] shoot(Ships_2 game) throws Exception {
        // Key "1" is pressed before the tap. The water cell is returned so the caller can find the
        // shot on the peer's player grid.
        waitForTurn(game);
        keys(game.gameBoard, "1");
        int[] water = find(game.gameBoard.enemyGrid, 0);
        tap(game.gameBoard, water[0], water[1]);
        return water;
    }

    @Test
    public void twoPhonesFindEachOtherAndPlay() throws Exception {
        Ships_2[] phones = hostAndSearch();
        final Ships_2 a = phones[0], b = phones[1];
        waitForScreen(b, b.devicesMenu);
        // B's device list must hold exactly one entry. After command 25, both boards are ready
        // once fontSaved is set on each.
        assertEquals(1, b.devicesMenu.size());
        press(b, 25);
        waitFor(new Condition() {
            public boolean holds() {
                return a.gameBoard != null && a.gameBoard.fontSaved && b.gameBoard != null && b.gameBoard.fontSaved;
            }
        });
        assertEquals(15, b.boardWidth);
        assertEquals(0, b.newGameMarkZone);
        assertEquals(0, b.newGameExtraTurn);
        assertEquals(0, b.newGameNoTouching);

        // A confirms its fleet first and waits. After B confirms, each enemyGrid must equal the
        // other phone's playerGrid, so both fleets were exchanged in full.
        command(a.gameBoard, a.gameBoard.autoCmd);
        command(a.gameBoard, a.gameBoard.okCmd);
        waitForTitle(a, "Подождите...");
        command(b.gameBoard, b.gameBoard.autoCmd);
        command(b.gameBoard, b.gameBoard.okCmd);
        waitFor(new Condition() {
            public boolean holds() {
                return Arrays.deepEquals(a.gameBoard.enemyGrid, b.gameBoard.playerGrid)
                        && Arrays.deepEquals(b.gameBoard.enemyGrid, a.gameBoard.playerGrid);
            }
        });
        waitForScreen(a, a.gameBoard);

        // A's shot at water must show up as 1 at the same cell of B's playerGrid, and B's shot the
        // same way on A's side.
        final int[] fromA = shoot(a);
        waitFor(new Condition() {
            public boolean holds() {
                return b.gameBoard.playerGrid[fromA[0]][fromA[1]] == 1;
            }
        });
        final int[] fromB = shoot(b);
        waitFor(new Condition() {
            public boolean holds() {
                return a.gameBoard.playerGrid[fromB[0]][fromB[1]] == 1;
            }
        });
    }

    @Test
    public void lostConnectionShowsError() throws Exception {
        Ships_2[] phones = hostAndSearch();
        final Ships_2 a = phones[0], b = phones[1];
        waitForScreen(b, b.devicesMenu);
        press(b, 25);
        waitFor(new Condition() {
            public boolean holds() {
                return a.gameBoard != null && a.display.getCurrent() == a.gameBoard && b.gameBoard != null;
            }
        });
        // B leaves its board. A must then show the error form with "Spojeni ztraceno." and clear
        // connected.
        command(b.gameBoard, b.gameBoard.exitCmd);
        press(b, 18);
        waitForTitle(a, "Ошибка");
        assertEquals("Spojeni ztraceno.\n", text(a));
        assertFalse(a.connected);
    }

    @Test
    public void boardCutShortShowsError() throws Exception {
        Ships_2[] phones = hostAndSearch();
        final Ships_2 a = phones[0], b = phones[1];
        waitForScreen(b, b.devicesMenu);
        // The test connects to B's first found service URL itself instead of through B's game. It
        // reads 4 bytes from A, sends a 1 followed by only 10 zero bytes, and closes. A must
        // report the lost link, and no cell of its enemyGrid may hold -1.
        StreamConnection peer = (StreamConnection) Connector.open(b.bluetooth.serviceUrls.elementAt(0).toString());
        InputStream in = peer.openInputStream();
        OutputStream out = peer.openOutputStream();
        for (int i = 0; i < 4; i++) {
            in.read();
        }
        out.write(1);
        out.write(new byte[10]);
        out.flush();
        out.close();
        in.close();
        peer.close();
        waitForTitle(a, "Ошибка");
        assertEquals("Spojeni ztraceno.\n", text(a));
        assertEquals(0, count(a.gameBoard.enemyGrid, -1));
    }

    @Test
    public void searchWithoutGameEnds() throws Exception {
        Ships_2 b = start(true);
        // Nobody is hosting a game, so the search must end on the screen titled Поиск завершён.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(radioB);
        select(b, b.mainMenu, 0);
        select(b, b.gameTypeMenu, 1);
        select(b, b.bluetoothMenu, 1);
        waitForTitle(b, "Поиск завершён");
    }
}
