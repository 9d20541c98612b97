package Ships;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import unnamed.ShipsCanvas;

import static org.junit.Assert.assertTrue;

/**
 * The phone for the tests: MicroEmulator without a window, running Ships_2 from the system class
 * loader with an in-memory RMS, and the moves a user makes on it.
 */
public final class Phone {
    /**
     * Headless.main runs once per JVM. Later starts reuse the emulator and only make a new MIDlet.
     */
    private static boolean started = false;

    public interface Condition {
        boolean holds() throws Exception;
    }

    /** Starts the MIDlet anew, as the phone does; wipe empties the RMS first. */
    public static synchronized Ships_2 start(boolean wipe) throws Exception {
        if (!started) {
            started = true;
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--quiet", "Ships.Ships_2"});
        } else {
            // The running MIDlet is ended before the stores are deleted and the next one is made.
            stop();
            // listRecordStores gives null when no store exists, and the loop allows for that.
            String[] stores = RecordStore.listRecordStores();
            for (int i = 0; wipe && stores != null && i < stores.length; i++) {
                RecordStore.deleteRecordStore(stores[i]);
            }
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        return own((Ships_2) MIDletBridge.getCurrentMIDlet());
    }

    /**
     * Ties the phone's display thread to its own MIDlet, so that it paints that MIDlet's screen and
     * no other: a MIDlet started earlier, or a second phone, keeps to its own.
     */
    private static Ships_2 own(Ships_2 game) throws Exception {
        // The context is looked up on the caller's thread. The queued Runnable then sets it on the
        // display thread.
        final MIDletContext context = MIDletBridge.getMIDletContext(game);
        game.display.callSerially(new Runnable() {
            public void run() {
                MIDletBridge.setThreadMIDletContext(context);
            }
        });
        // Returns only once the main menu is current, so callers can act at once.
        waitForScreen(game, game.mainMenu);
        return game;
    }

    /** Ends the running MIDlet, as the phone does before it starts another. */
    public static void stop() throws Exception {
        MIDletAccess running = MIDletBridge.getMIDletAccess();
        if (running != null) {
            running.destroyApp(true);
        }
    }

    /** A second phone in the same emulator. */
    public static Ships_2 second() throws Exception {
        final Ships_2[] game = new Ships_2[1];
        // The thread is joined before own is called, so game[0] is set by then.
        Thread t = new Thread() {
            public void run() {
                game[0] = new Ships_2();
            }
        };
        t.start();
        t.join();
        return own(game[0]);
    }

    public static void waitFor(Condition c) throws Exception {
        // Polls every 20 ms for up to 20 s, then fails with "timed out" instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!c.holds()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    public static void waitForScreen(final Ships_2 game, final Displayable d) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                return game.display.getCurrent() == d;
            }
        });
    }

    public static void waitForTitle(final Ships_2 game, final String title) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                Displayable d = game.display.getCurrent();
                return d != null && title.equals(d.getTitle());
            }
        });
    }

    /**
     * Runs a user's action on the phone's event thread, where its keys, taps and commands arrive,
     * after the screens asked for so far are shown, and waits for it.
     */
    public static void act(Ships_2 game, final Runnable action) throws Exception {
        // Holds TRUE once the action has run, or whatever it threw; null means it has not run yet.
        final Object[] done = new Object[1];
        game.display.callSerially(new Runnable() {
            public void run() {
                try {
                    action.run();
                    done[0] = Boolean.TRUE;
                } catch (Throwable t) {
                    done[0] = t;
                }
            }
        });
        waitFor(new Condition() {
            public boolean holds() {
                return done[0] != null;
            }
        });
        if (done[0] instanceof Throwable) {
            throw new AssertionError(done[0]);
        }
    }

    /** Waits until the screens asked for so far are shown, as a user sees them before acting. */
    public static void settle(Ships_2 game) throws Exception {
        // An empty action runs only after everything queued before it on the event thread.
        act(game, new Runnable() {
            public void run() {
            }
        });
    }

    /** Highlights entry index of a list or choice group, as the arrow keys do. */
    public static void choose(Ships_2 game, final Choice choice, final int index) throws Exception {
        act(game, new Runnable() {
            public void run() {
                choice.setSelectedIndex(index, true);
            }
        });
    }

    public static void type(Ships_2 game, final TextField field, final String text) throws Exception {
        act(game, new Runnable() {
            public void run() {
                field.setString(text);
            }
        });
    }

    /** Selects entry index of a list, as the select key does; -1 selects with nothing highlighted. */
    public static void select(final Ships_2 game, final List list, final int index) throws Exception {
        settle(game);
        // Fails at once if the screen has not yet switched to this list.
        assertTrue(game.display.getCurrent() == list);
        act(game, new Runnable() {
            public void run() {
                // With -1 the highlight is left as it is, so SELECT goes out with whatever is
                // highlighted, or nothing.
                if (index > -1) {
                    list.setSelectedIndex(index, true);
                }
                game.commandAction(List.SELECT_COMMAND, list);
            }
        });
    }

    public static void press(final Ships_2 game, final int command) throws Exception {
        settle(game);
        act(game, new Runnable() {
            public void run() {
                // command indexes game.commands, and it is sent with whichever screen is current.
                game.commandAction(game.commands[command], game.display.getCurrent());
            }
        });
    }

    /** One of the board's own commands. */
    public static void command(final ShipsCanvas board, final Command command) throws Exception {
        act(board.game, new Runnable() {
            public void run() {
                board.commandAction(command, board);
            }
        });
    }

    /** The text of every item on the current form, one line each. */
    public static String text(Ships_2 game) throws Exception {
        settle(game);
        // Both casts throw unless the current screen is a Form made only of StringItems.
        Form form = (Form) game.display.getCurrent();
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            StringItem s = (StringItem) form.get(i);
            // A null label counts as empty, so a line holds just the item's text.
            b.append(s.getLabel() == null ? "" : s.getLabel()).append(s.getText()).append('\n');
        }
        return b.toString();
    }

    /** Sets the rules under Настройки → Игра; each value is a choice index, 0 "Да" and 1 "Нет". */
    public static void rules(Ships_2 game, int noTouching, int extraTurn, int markZone) throws Exception {
        select(game, game.mainMenu, 2);
        select(game, game.settingsMenu, 0);
        choose(game, game.noTouchingChoice, noTouching);
        choose(game, game.colorChoice, extraTurn);
        choose(game, game.markZoneChoice, markZone);
        press(game, 7);
        press(game, 0);
        waitForScreen(game, game.mainMenu);
    }

    /** Новая игра → Одиночная → size → difficulty, up to the board once it is laid out and painted. */
    public static ShipsCanvas single(final Ships_2 game, int size, int difficulty) throws Exception {
        select(game, game.mainMenu, 0);
        select(game, game.gameTypeMenu, 0);
        select(game, game.sizeMenu, size);
        select(game, game.difficultyMenu, difficulty);
        waitFor(new Condition() {
            public boolean holds() {
                return game.display.getCurrent() == game.gameBoard && game.gameBoard.fontSaved;
            }
        });
        return game.gameBoard;
    }

    /** Places the fleet automatically, starts the battle and waits for the first shot. */
    public static ShipsCanvas battle(Ships_2 game, int size, int difficulty) throws Exception {
        final ShipsCanvas board = single(game, size, difficulty);
        command(board, board.autoCmd);
        command(board, board.okCmd);
        waitFor(new Condition() {
            public boolean holds() {
                // The notice must be up before "1" clears it.
                return board.message.equals("Приготовьтесь");
            }
        });
        keys(board, "1");
        waitForTurn(game);
        return board;
    }

    public static void waitForTurn(final Ships_2 game) throws Exception {
        waitFor(new Condition() {
            public boolean holds() {
                // A turn counts only once the animation is over, since playerTurn alone may
                // already be true.
                return game.gameBoard.playerTurn && !game.animating;
            }
        });
    }

    /** Presses and releases each key in turn; digits, '*' and '#' are their own key codes. */
    public static void keys(final ShipsCanvas board, String keys) throws Exception {
        for (int i = 0; i < keys.length(); i++) {
            // The char code is the key code, so '1' sends 49.
            final int key = keys.charAt(i);
            act(board.game, new Runnable() {
                public void run() {
                    board.keyPressed(key);
                    board.keyReleased(key);
                }
            });
        }
    }

    /** Taps the middle of a cell, or drags from it by (dragCols, dragRows) cells before letting go. */
    public static void tap(final ShipsCanvas board, int col, int row, final int dragCols, final int dragRows) throws Exception {
        // The 1 skips the board's edge. For example, boardLeft 0, cellSize 10 and col 3 give x = 1
        // + 30 + 5 = 36.
        final int x = board.boardLeft + 1 + col * board.cellSize + board.cellSize / 2;
        final int y = board.scrollY + 1 + row * board.cellSize + board.cellSize / 2;
        act(board.game, new Runnable() {
            public void run() {
                board.pointerPressed(x, y);
                // Without a drag the release lands on the press point, and no drag event is sent.
                int toX = x + dragCols * board.cellSize, toY = y + dragRows * board.cellSize;
                if (dragCols != 0 || dragRows != 0) {
                    board.pointerDragged(toX, toY);
                }
                board.pointerReleased(toX, toY);
            }
        });
    }

    public static void tap(ShipsCanvas board, int col, int row) throws Exception {
        tap(board, col, row, 0, 0);
    }

    /** The colour of a cell's middle on a board image, as 0xRRGGBB. */
    public static int color(ShipsCanvas board, Image image, int col, int row) {
        int[] rgb = new int[1];
        // Image coordinates leave out boardLeft and scrollY but add 2. cellSize 10 and col 3 give
        // x = 30 + 2 + 5 = 37.
        image.getRGB(rgb, 0, 1, col * board.cellSize + 2 + board.cellSize / 2, row * board.cellSize + 2 + board.cellSize / 2, 1, 1);
        // The mask drops the alpha byte.
        return rgb[0] & 0xFFFFFF;
    }

    /** Stands for any ship cell (an id of 10 and up) in find and count. */
    public static final int SHIP = -2;

    /** A cell of the given state on a grid, the first in column order, or null. */
    public static int[] find(int[][] grid, int state) {
        // The outer index is the column, as in playerGrid[col][row], so a result is {col, row}.
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                // && binds tighter than ||: a cell matches state exactly, or, for SHIP, any value
                // above 9.
                if (grid[i][j] == state || state == SHIP && grid[i][j] > 9) {
                    return new int[] {i, j};
                }
            }
        }
        return null;
    }

    public static int count(int[][] grid, int state) {
        int n = 0;
        for (int i = 0; i < grid.length; i++) {
            for (int j = 0; j < grid[i].length; j++) {
                if (grid[i][j] == state || state == SHIP && grid[i][j] > 9) {
                    n++;
                }
            }
        }
        return n;
    }
}
