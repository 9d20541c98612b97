/*
 * Runs a ship battle game as a MIDlet. The constructor loads settings, builds the command table
 * and main menu, and starts a 100 ms timer task. After that, commandAction moves the user between
 * lists and forms by comparing the fired Command and Displayable with the fields that hold them.
 * Settings live in one record store and saved games in another, each record written and read field
 * by field in one fixed order with DataOutputStream and DataInputStream. The board canvas and the
 * Bluetooth link receive this MIDlet in their constructors, and public flags pass requests between
 * them, commandAction and the timer task, which acts on those flags on the timer's own thread;
 * blocking Bluetooth hosting or connecting runs in run() on a separate thread.
 */
package Ships;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.ShipsCanvas;
import unnamed.BluetoothLink;

public class Ships_2 extends MIDlet implements CommandListener, Runnable {

    public Display display;
    /**
     * Each list is rebuilt by its show method, and commandAction identifies the sender by
     * reference, so a list only dispatches correctly while its field holds the instance on screen.
     */
    public List mainMenu, sizeMenu, difficultyMenu, gameTypeMenu, bluetoothMenu, devicesMenu, loadMenu, settingsMenu, colorMenu;
    /**
     * currentForm is replaced by most screens; commands 10 and 11 return to it, which lands on the
     * colour choice form because showCustomColorForm keeps its own form in colorForm instead.
     */
    public Form currentForm, colorForm, errorForm;

    public ShipsCanvas gameBoard;
    public BluetoothLink bluetooth;

    /**
     * While animating is true, the timer adds animStep to gameBoard.scrollX each tick and clears
     * the flag once the scroll passes either bound.
     */
    public boolean animating = false;
    public int animStep;

    /**
     * The difficulty menu maps its first, second and third entries to 3, 2 and 1, so the default
     * of 3 equals the first entry; the value is also written into saved games.
     */
    public int difficulty = 3;
    public int boardWidth, boardHeight;

    /**
     * The array index is each command's identity, since commandAction matches by reference. Slot
     * 14 stays null here and is created by showSaveLoadList with a label that depends on the mode.
     */
    public Command[] commands = new Command[30];
    public int[] savedGameSlots;
    /**
     * Set by commands that only navigate, so the second half of commandAction, which dispatches
     * list selections by Displayable, is skipped for them.
     */
    public boolean commandHandled = false;

    /**
     * Always five entries, chosen by setBoardSize and written into and read back from saved games.
     */
    public int[] shipSizes;
    public boolean gameActive = false;
    public boolean isClient = false;
    public Thread thread;
    public boolean connected = false;
    public int boardSizeSetting = 0;
    /**
     * When this is 2 and this device joined rather than hosted, the timer resets it to 0 and calls
     * bluetooth.receiveState once.
     */
    public int turnState = 0;
    public boolean isJoining = false;
    public int peerShotX, peerShotY;
    /**
     * Set by other code so the timer thread runs the service search for pendingDevice on its next
     * tick.
     */
    public boolean serviceSearchPending = false;
    public int pendingDevice = 0;

    /**
     * One field is shared by both record stores; each method that uses it opens the store it needs
     * and closes it again before returning.
     */
    public RecordStore recordStore;
    /**
     * Marks a Bluetooth game that has reached its end screen, so onConnectionLost stays quiet;
     * commands[15] then closes the link and clears it.
     */
    public boolean sessionEnded = false;
    /**
     * True while loadMenu is the save list, whose first entry is the new-save item, so save slots
     * sit one position lower than the list index.
     */
    public boolean saveMode = false;
    public boolean editingSave = false;
    /**
     * inputField holds the save name on the save form and the red component on the custom colour
     * form, because both forms assign it.
     */
    public TextField inputField, greenField, blueField;

    /**
     * colorChoice is reused by three forms: the colour group on the colour form, board size on the
     * new-game form, and the extra-turn option on the game settings form. Each command handler
     * reads it as the group its own form created.
     */
    public ChoiceGroup colorChoice, markZoneChoice, extraTurnChoice, noTouchingChoice;
    /**
     * Each rule has two values: the xxxSetting field is the stored preference, and the newGameXxx
     * field is the rule of the game in play. Both hold ChoiceGroup indices, 0 for the first option
     * and 1 for the second.
     */
    public int markZoneSetting = 1;
    public int newGameMarkZone = 1;
    public int extraTurnSetting = 1;
    public int newGameExtraTurn = 1;
    public int noTouchingSetting = 0;
    public int newGameNoTouching = 0;
    public boolean colorMenuOpen = false;
    /**
     * lastColorIndex is the colour selection seen on the previous timer tick. pendingColorIndex is
     * the last selection that stayed the same for one whole tick, which commands[10] restores when
     * the custom form is left.
     */
    public int lastColorIndex, pendingColorIndex;
    /**
     * One entry per colorMenu item, 13 in all, each an index into the 11 colour options; 10 means
     * the RGB values in customColors for that item are used. Values outside 0..10 make the
     * constructor reset everything.
     */
    public int[] colorIndices = {9, 7, 8, 7, 0, 3, 1, 4, 2, 2, 7, 8, 0};
    /**
     * Indexed as [component][item], with component 0, 1, 2 filled from the red, green and blue
     * fields; every value must be 0..255 or the stored settings are reset on start.
     */
    public int[][] customColors = new int[3][13];
    public boolean customFormShown = false;
    public boolean waitNoticeShown = false;
    /**
     * An IOException stops loading at the failing image, leaving that slot and the later ones
     * null; List.append accepts a null image.
     */
    public Image[] icons = new Image[5];
    /**
     * Non-interactive gauge with range 0..20. The timer advances it one step every five ticks and
     * wraps 20 back to 0, so a full cycle is 21 steps, about 10.5 seconds.
     */
    public Gauge progressGauge;

    /**
     * 0 means no rules form is showing, 1 means one is and the timer checks its options, and 2
     * means the touch warning is up and the checks pause.
     */
    public int menuState = 0;
    /**
     * The no-touching selection from the previous tick, used by the timer to tell a fresh change
     * from a steady state.
     */
    public int lastNoTouchingIndex = 0;
    /**
     * Once a search has started, this blocks commands[2] and any further selection on
     * bluetoothMenu.
     */
    public boolean bluetoothStarted = false;
    public boolean gameLoaded = false;
    /**
     * scheduleGameOver only sets these two fields; the timer shows the end form on its next tick
     * while gameActive is true.
     */
    public boolean gameOverPending = false;
    public boolean playerLost = false;
    public boolean gaugeRunning = false;
    public int gaugeTicks = 0;

    /**
     * The steps run in order: load icons, load or reset settings, build commands, create the
     * gauge, start the timer, and show the main menu. The timer reads fields such as the choice
     * groups only when its flags are set, which happens after the constructor returns.
     */
    public Ships_2() {
        display = Display.getDisplay(this);
        try {
            icons[0] = Image.createImage("/0.png");
            icons[1] = Image.createImage("/1.png");
            icons[2] = Image.createImage("/2.png");
            icons[3] = Image.createImage("/3.png");
            icons[4] = Image.createImage("/4.png");
        } catch (IOException e) {}

        boolean needReset = false;
        try {
            // The store is created if it is missing. An empty store first gets a record written
            // from the current field values, so getRecord(1) below has something to read.
            recordStore = RecordStore.openRecordStore("settingsbtshipsgame", true);
            if (recordStore.getNumRecords() == 0) {
                saveSettings(true);
            }
            byte[] data = recordStore.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The record holds 3 rule shorts, 13 colour-index shorts and 13 times 3 RGB shorts, 55
            // shorts or 110 bytes, in the same order saveSettings writes them.
            markZoneSetting = dis.readShort();
            extraTurnSetting = dis.readShort();
            noTouchingSetting = dis.readShort();
            for (int i = 0; i < 13; i++) {
                colorIndices[i] = dis.readShort();
                if (colorIndices[i] > 10 || colorIndices[i] < 0) needReset = true;
            }
            for (int i = 0; i < 13; i++) {
                // The RGB values are stored item by item, so item 0's red, green and blue come
                // first, then item 1's, while the array is indexed component first.
                for (int j = 0; j < 3; j++) {
                    customColors[j][i] = dis.readShort();
                    if (customColors[j][i] > 255 || customColors[j][i] < 0) needReset = true;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {
            // A missing record, a short record or any other read error ends in the same reset as
            // an out-of-range value.
            needReset = true;
        }

        if (needReset) {
            resetSettings();
        }

        // Slots 0..10 are back commands, 11..17 except 14 are OK commands, and 18..20 are yes
        // commands; identical labels still make distinct objects, which commandAction tells apart.
        for (int i = 0; i < 11; i++) {
            commands[i] = new Command("Назад", Command.BACK, 1);
        }
        for (int i = 11; i < 18; i++) {
            if (i == 14) continue;
            commands[i] = new Command("Ok", Command.OK, 1);
        }
        for (int i = 18; i < 21; i++) {
            commands[i] = new Command("Да", Command.SCREEN, 1);
        }
        commands[29] = new Command("Удалить", Command.SCREEN, 2);
        commands[26] = new Command("Нет", Command.BACK, 1);
        commands[21] = new Command("Просмотр", Command.SCREEN, 2);
        commands[23] = new Command("Отмена", Command.STOP, 1);
        commands[25] = new Command("Подключ.", Command.SCREEN, 1);
        commands[27] = new Command("Отмена", Command.STOP, 1);
        commands[28] = new Command("Сохранить", Command.SCREEN, 1);
        commands[24] = new Command("Нет", Command.BACK, 1);
        commands[22] = new Command("Создать", Command.SCREEN, 1);

        progressGauge = new Gauge("", false, 20, 0);

        // Polls the UI state and drives the board animation every 100 ms.
        Timer timer = new Timer();
        // run() executes on the Timer's background thread, not the UI event thread, and every
        // branch below is a poll of flags set elsewhere.
        TimerTask task = new TimerTask() {
            public final void run() {
                // Rule check while a rules form is showing. With no-touching unchanged since the
                // last tick, picking mark-zone index 0 while no-touching is 1 shows the warning.
                // If no-touching has just changed to 1 while mark-zone is 0, mark-zone is switched
                // to 1 without a warning. The first test must use the old lastNoTouchingIndex, so
                // the update comes last.
                if (menuState > 0) {
                    if (lastNoTouchingIndex == noTouchingChoice.getSelectedIndex() && 
                        markZoneChoice.getSelectedIndex() == 0 && 
                        noTouchingChoice.getSelectedIndex() == 1 && 
                        menuState == 1) {
                        showTouchWarning();
                    }
                    if (lastNoTouchingIndex != noTouchingChoice.getSelectedIndex() && 
                        markZoneChoice.getSelectedIndex() == 0 && 
                        noTouchingChoice.getSelectedIndex() == 1) {
                        markZoneChoice.setSelectedIndex(1, true);
                    }
                    if (lastNoTouchingIndex != noTouchingChoice.getSelectedIndex()) {
                        lastNoTouchingIndex = noTouchingChoice.getSelectedIndex();
                    }
                }

                if (colorMenuOpen) {
                    if (!customFormShown) {
                        // A new selection of option 10 opens the RGB form once. An unchanged
                        // selection becomes pendingColorIndex. Example: the stored 3 shows,
                        // lastColorIndex is 10, nothing happens and lastColorIndex becomes 3; on
                        // the next tick 3 equals 3, so pendingColorIndex becomes 3.
                        if (colorChoice.getSelectedIndex() != lastColorIndex) {
                            if (colorChoice.getSelectedIndex() == 10) {
                                showCustomColorForm();
                                customFormShown = true;
                            }
                        } else {
                            pendingColorIndex = colorChoice.getSelectedIndex();
                        }
                    }
                    // Cleared once the selection leaves option 10, so choosing 10 again later
                    // reopens the form.
                    if (customFormShown && colorChoice.getSelectedIndex() != 10) {
                        customFormShown = false;
                    }
                    lastColorIndex = colorChoice.getSelectedIndex();
                }

                // Service search is handed off to this thread rather than run where
                // serviceSearchPending was set.
                if (serviceSearchPending) {
                    serviceSearchPending = false;
                    bluetooth.searchServices(pendingDevice);
                }

                if (turnState == 2) {
                    if (isJoining) {
                        turnState = 0;
                        bluetooth.receiveState();
                    }
                }

                if (gaugeRunning) {
                    gaugeTicks++;
                    if (gaugeTicks == 5) {
                        gaugeTicks = 0;
                        if (progressGauge.getValue() == 20) {
                            progressGauge.setValue(0);
                        } else {
                            progressGauge.setValue(progressGauge.getValue() + 1);
                        }
                    }
                }

                if (gameActive) {
                    if (gameOverPending) {
                        showGameOver(playerLost);
                    }
                    if (gameBoard.waitingForPeer) {
                        gameBoard.waitingForPeer = false;
                        bluetooth.receiveState();
                    }
                    // keyState counts up one per tick from any positive value and stops at 5.
                    // While it stays at 5, lastKey is handled again every tick, so a count
                    // starting at 1 repeats after four ticks, about 400 ms.
                    if (gameBoard.keyState > 0) {
                        if (gameBoard.keyState != 5) {
                            gameBoard.keyState++;
                        }
                    }
                    if (gameBoard.keyState == 5) {
                        gameBoard.handleKey(gameBoard.lastKey);
                    }
                }

                if (animating) {
                    // This 500 ms pause sleeps the timer thread, so every other poll in this task
                    // also waits for it.
                    if (gameBoard.roundOver) {
                        try {
                            Thread.sleep(500L);
                        } catch (Exception e) {}
                        gameBoard.roundOver = false;
                    }
                    gameBoard.scrollX += animStep;
                    // Leaving past the left bound snaps scrollX to boardLeft minus canvasWidth and
                    // gives the turn to the player. Example: with canvasWidth 240 and boardLeft 0,
                    // the slide stops once scrollX drops below -240 and is set to -240.
                    if (gameBoard.scrollX + gameBoard.canvasWidth < gameBoard.boardLeft) {
                        animating = false;
                        gameBoard.scrollX = -1 * gameBoard.canvasWidth + gameBoard.boardLeft;
                        if (!gameBoard.turnEnded) {
                            gameBoard.playerTurn = true;
                            gameBoard.keyState = 0;
                            // waitNoticeShown keeps the get-ready message to one showing per game;
                            // loadGame and the joining side's updateGameView set it beforehand so
                            // they skip the message.
                            if (!waitNoticeShown) {
                                waitNoticeShown = true;
                                gameBoard.message = "Приготовьтесь";
                            }
                        } else {
                            gameBoard.playerTurn = true;
                            gameBoard.turnEnded = false;
                        }
                    }
                    // Reaching boardLeft snaps scrollX to it. If the turn has not ended, the
                    // opponent moves next: over Bluetooth it waits for the peer's state, otherwise
                    // the AI plays. The repaint comes first so the final frame is drawn before
                    // that call.
                    if (gameBoard.scrollX > gameBoard.boardLeft - 1) {
                        animating = false;
                        gameBoard.scrollX = gameBoard.boardLeft;
                        if (!gameBoard.turnEnded) {
                            if (connected) {
                                gameBoard.repaint();
                                bluetooth.receiveState();
                            } else {
                                gameBoard.repaint();
                                gameBoard.aiTurn();
                            }
                        }
                    }
                    gameBoard.repaint();
                }
            }
        };
        // The first run is after 100 ms, then every 100 ms after that.
        timer.schedule(task, 100L, 100L);

        // The entry order here is the order of the main-menu switch in commandAction.
        mainMenu = new List("Главное меню", List.IMPLICIT);
        mainMenu.append("Новая игра", icons[4]);
        mainMenu.append("Загрузить игру", icons[3]);
        mainMenu.append("Настройки", icons[2]);
        mainMenu.append("Об игре", icons[0]);
        mainMenu.append("Выход", icons[1]);
        mainMenu.setCommandListener(this);
        display.setCurrent(mainMenu);
    }

    /**
     * The defaults match the field initializers, and customColors is replaced by an all-zero
     * array; the record is then rewritten whether or not it changed.
     */
    public final void resetSettings() {
        markZoneSetting = 1;
        newGameMarkZone = 1;
        noTouchingSetting = 0;
        newGameNoTouching = 0;
        extraTurnSetting = 1;
        newGameExtraTurn = 1;
        colorIndices[0] = 9;
        colorIndices[1] = 7;
        colorIndices[2] = 8;
        colorIndices[3] = 7;
        colorIndices[4] = 0;
        colorIndices[5] = 3;
        colorIndices[6] = 1;
        colorIndices[7] = 4;
        colorIndices[8] = 2;
        colorIndices[9] = 2;
        colorIndices[10] = 7;
        colorIndices[11] = 8;
        colorIndices[12] = 0;
        customColors = new int[3][13];
        saveSettings(true);
    }

    // Writes the settings record unless forced is false and the stored values already match.
    public final void saveSettings(boolean force) {
        // Used as a 0/1 flag; when force is false, any stored value that differs from its field
        // sets it.
        int needSave = 0;
        if (!force) {
            try {
                recordStore = RecordStore.openRecordStore("settingsbtshipsgame", true);
                byte[] data = recordStore.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                if (markZoneSetting != dis.readShort()) needSave = 1;
                if (extraTurnSetting != dis.readShort()) needSave = 1;
                if (noTouchingSetting != dis.readShort()) needSave = 1;
                for (int i = 0; i < 13; i++) {
                    if (dis.readShort() != colorIndices[i]) needSave = 1;
                }
                for (int i = 0; i < 13; i++) {
                    for (int j = 0; j < 3; j++) {
                        if (dis.readShort() != customColors[j][i]) needSave = 1;
                    }
                }
                recordStore.closeRecordStore();
            } catch (Exception e) {
                // A record that cannot be read counts as changed, so a write is attempted.
                needSave = 1;
            }
        } else {
            needSave = 1;
        }

        if (needSave == 1) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            RecordStore rs = null;
            try {
                rs = RecordStore.openRecordStore("settingsbtshipsgame", true);
                dos.writeShort(markZoneSetting);
                dos.writeShort(extraTurnSetting);
                dos.writeShort(noTouchingSetting);
                for (int i = 0; i < 13; i++) {
                    dos.writeShort(colorIndices[i]);
                }
                for (int i = 0; i < 13; i++) {
                    for (int j = 0; j < 3; j++) {
                        dos.writeShort(customColors[j][i]);
                    }
                }
                byte[] data = baos.toByteArray();
                // RecordStore.setRecord needs an existing record id, so an empty store gets its
                // first record through addRecord instead.
                if (rs.getNumRecords() == 0) {
                    rs.addRecord(data, 0, data.length);
                } else {
                    rs.setRecord(1, data, 0, data.length);
                }
                rs.closeRecordStore();
            } catch (Exception e) {}
        }
    }

    /**
     * Back command 0 returns to the main menu.
     */
    public final void showAbout() {
        currentForm = new Form("Об игре");
        currentForm.append(new StringItem("Автор: ", "Petr Kovar"));
        currentForm.append(new StringItem("Эл. почта: ", "petr.kovar@mail.example"));
        currentForm.append(new StringItem("Сайт: ", "http://www.games.example"));
        currentForm.append(new StringItem("Перевод: ", "Ivan (http://ivan.example)"));
        currentForm.addCommand(commands[0]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    public final void scheduleGameOver(boolean isLoss) {
        gameOverPending = true;
        playerLost = isLoss;
    }

    /**
     * The 300 ms sleep runs on the calling thread, normally the timer's. Marking a Bluetooth
     * session as ended lets the peer drop the link without an error screen; commands[15] closes it
     * and returns to the main menu. Only a loss adds commands[21], which reveals the enemy board.
     */
    public final void showGameOver(boolean isLoss) {
        gameOverPending = false;
        try {
            Thread.sleep(300L);
        } catch (Exception e) {}
        if (connected) {
            sessionEnded = true;
        }
        currentForm = new Form("Игра окончена");
        currentForm.addCommand(commands[15]);
        if (!isLoss) {
            currentForm.append("Вы - выиграли!");
        } else {
            currentForm.append("Вы проиграли.\nНажмите ПРОСМОТР для показа расстановки кораблей противника.");
            currentForm.addCommand(commands[21]);
        }
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Cancel command 23 closes the link if connected and returns to the Bluetooth menu.
     */
    public final void showWaiting() {
        currentForm = new Form("Подождите...");
        currentForm.append("Cekam na pripojeni protihrace.");
        currentForm.addCommand(commands[23]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Mode 1 with setup true shows a waiting form, and mode 1 with setup false changes nothing.
     * Any other mode redraws and shows the board, and on the joining side the opponent-to-move
     * notice replaces the get-ready message.
     */
    public final void updateGameView(int mode, boolean setup) {
        if (mode == 1) {
            if (setup) {
                currentForm = new Form("Подождите...");
                currentForm.append("Cekam nez protihrac rozmisti lode.");
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            }
        } else {
            gameBoard.redrawBoards();
            gameBoard.repaint();
            if (isJoining) {
                waitNoticeShown = true;
                gameBoard.message = "Protihrac na tahu";
            }
            display.setCurrent(gameBoard);
        }
    }

    /**
     * overBluetooth becomes connected. false starts a local game against the AI.
     */
    public final void startGame(boolean overBluetooth) {
        // Cleared so that the first slide to finish shows the get-ready message once in this game.
        waitNoticeShown = false;
        turnState = 0;
        // connected must be set before the board is built, since the timer's animation branch
        // reads it to choose between the peer and the AI.
        connected = overBluetooth;
        gameBoard = new ShipsCanvas(this);
        gameBoard.startPlacement();
        gameBoard.repaint();
        display.setCurrent(gameBoard);
    }

    public final void showBluetoothMenu() {
        try {
            // Class.forName throws when the Bluetooth API classes are absent, so the link object
            // is only created on devices that have them; that failure, or any other exception in
            // this block, shows the error form.
            Class.forName("javax.bluetooth.RemoteDevice");
            bluetooth = new BluetoothLink(this);
            bluetoothMenu = new List("По BlueTooth", List.IMPLICIT);
            bluetoothMenu.append("Создать игру", null);
            bluetoothMenu.append("Подключиться", null);
            bluetoothMenu.addCommand(commands[2]);
            bluetoothMenu.setCommandListener(this);
            display.setCurrent(bluetoothMenu);
        } catch (Exception e) {
            currentForm = new Form("Ошибка");
            currentForm.append("Ваш телефон не поддерживает доступ к BlueTooth из java-приложений.");
            // Back command 2 returns to the game-type list, unless a device search is already
            // running.
            currentForm.addCommand(commands[2]);
            currentForm.setCommandListener(this);
            display.setCurrent(currentForm);
        }
    }

    /**
     * The entries map to setBoardSize indices 0, 1 and 2, and selecting one leads to the
     * difficulty list.
     */
    public final void showBoardSizeMenu() {
        sizeMenu = new List("Размер поля", List.IMPLICIT);
        sizeMenu.append("Маленькое (10*10)", null);
        sizeMenu.append("Среднее (15*15)", null);
        sizeMenu.append("Большое (20*20)", null);
        sizeMenu.addCommand(commands[2]);
        sizeMenu.setCommandListener(this);
        display.setCurrent(sizeMenu);
    }

    /**
     * The 13 entries are in the same order as colorIndices and the item index of customColors.
     * Back command 3 returns to the settings list. Changes are only written to storage when
     * destroyApp calls saveSettings.
     */
    public final void showColorSettings() {
        colorMenu = new List("Настройки цветов", List.IMPLICIT);
        colorMenu.append("Цвет стола", null);
        colorMenu.append("Контур клеток", null);
        colorMenu.append("Заливка клеток", null);
        colorMenu.append("Цвет маркера", null);
        colorMenu.append("Цвет кораблей", null);
        colorMenu.append("Подбитый участок", null);
        colorMenu.append("Уничтоженный корабль", null);
        colorMenu.append("Подсветка маркера", null);
        colorMenu.append("Неустановленный корабль", null);
        colorMenu.append("Контур маркера", null);
        colorMenu.append("Контур сообщения", null);
        colorMenu.append("Фон сообщения", null);
        colorMenu.append("Цвет текста сообщения", null);
        colorMenu.addCommand(commands[3]);
        colorMenu.setCommandListener(this);
        display.setCurrent(colorMenu);
    }

    /**
     * Each field accepts at most three digits. commands[10] leaves and restores the earlier
     * choice; commands[11] checks and stores the values.
     */
    public final void showCustomColorForm() {
        inputField = new TextField("Количество красного", "", 3, TextField.NUMERIC);
        greenField = new TextField("Количество зелёного", "", 3, TextField.NUMERIC);
        blueField = new TextField("Количество синего", "", 3, TextField.NUMERIC);
        colorForm = new Form("Выбор цвета");
        colorForm.append("Цвета должны быть указаны в формате RGB (0-255)");
        colorForm.append(inputField);
        colorForm.append(greenField);
        colorForm.append(blueField);
        colorForm.addCommand(commands[10]);
        colorForm.addCommand(commands[11]);
        colorForm.setCommandListener(this);
        display.setCurrent(colorForm);
    }

    /**
     * index selects both the title and the slot in colorIndices. Its range is 0..12, the same
     * as colorMenu.
     */
    public final void showColorChoice(int index) {
        // The timer stops polling until the new group is filled and set to the stored choice.
        colorMenuOpen = false;
        currentForm = new Form("Настройки цветов");
        // Starting at 10 means a stored selection of 10 counts as unchanged on the first tick, so
        // the RGB form does not reopen just from showing the stored choice.
        lastColorIndex = 10;
        switch (index) {
            case 0: colorChoice = new ChoiceGroup("Цвет стола", ChoiceGroup.EXCLUSIVE); break;
            case 1: colorChoice = new ChoiceGroup("Контур клеток", ChoiceGroup.EXCLUSIVE); break;
            case 2: colorChoice = new ChoiceGroup("Заливка клеток", ChoiceGroup.EXCLUSIVE); break;
            case 3: colorChoice = new ChoiceGroup("Цвет маркера", ChoiceGroup.EXCLUSIVE); break;
            case 4: colorChoice = new ChoiceGroup("Цвет кораблей", ChoiceGroup.EXCLUSIVE); break;
            case 5: colorChoice = new ChoiceGroup("Подбитый участок", ChoiceGroup.EXCLUSIVE); break;
            case 6: colorChoice = new ChoiceGroup("Уничтоженный корабль", ChoiceGroup.EXCLUSIVE); break;
            case 7: colorChoice = new ChoiceGroup("Подсветка маркера", ChoiceGroup.EXCLUSIVE); break;
            case 8: colorChoice = new ChoiceGroup("Неустановленный корабль", ChoiceGroup.EXCLUSIVE); break;
            case 9: colorChoice = new ChoiceGroup("Контур маркера", ChoiceGroup.EXCLUSIVE); break;
            case 10: colorChoice = new ChoiceGroup("Контур сообщения", ChoiceGroup.EXCLUSIVE); break;
            case 11: colorChoice = new ChoiceGroup("Фон сообщения", ChoiceGroup.EXCLUSIVE); break;
            case 12: colorChoice = new ChoiceGroup("Цвет текста сообщения", ChoiceGroup.EXCLUSIVE); break;
        }
        colorChoice.append("Синий", null);
        colorChoice.append("Красный", null);
        colorChoice.append("Зелёный", null);
        colorChoice.append("Оранжевый", null);
        colorChoice.append("Жёлтый", null);
        colorChoice.append("Фиолетовый", null);
        colorChoice.append("Голубой", null);
        colorChoice.append("Чёрный", null);
        colorChoice.append("Белый", null);
        colorChoice.append("Серый", null);
        // Option 10 selects the custom RGB colour for this item.
        colorChoice.append("ЗАДАТЬ", null);
        currentForm.append(colorChoice);
        // The constructor guarantees a stored index of 0..10, a valid position among the 11
        // options.
        colorChoice.setSelectedIndex(colorIndices[index], true);
        currentForm.addCommand(commands[9]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
        // Polling resumes only now that colorChoice is the new, filled group.
        colorMenuOpen = true;
    }

    /**
     * Back command 16 returns to colorForm, whose fields still hold what was typed.
     */
    public final void showColorError() {
        errorForm = new Form("Ошибка");
        errorForm.append("Ошибка ввода. Допустимые значения от 0 до 255.");
        errorForm.addCommand(commands[16]);
        errorForm.setCommandListener(this);
        display.setCurrent(errorForm);
    }

    /**
     * Back command 1 returns to the board size list.
     */
    public final void showDifficultyMenu() {
        difficultyMenu = new List("Сложность", List.IMPLICIT);
        difficultyMenu.append("Легко", null);
        difficultyMenu.append("Средне", null);
        difficultyMenu.append("Трудно", null);
        difficultyMenu.addCommand(commands[1]);
        difficultyMenu.setCommandListener(this);
        display.setCurrent(difficultyMenu);
    }

    public final void showGameTypeMenu() {
        gameTypeMenu = new List("Тип игры", List.IMPLICIT);
        gameTypeMenu.append("Одиночная", null);
        gameTypeMenu.append("По BlueTooth", null);
        gameTypeMenu.addCommand(commands[0]);
        gameTypeMenu.setCommandListener(this);
        display.setCurrent(gameTypeMenu);
    }

    /**
     * Acts only for a live session that has not reached its end screen. connected is cleared
     * before close, and back command 12 leads to the main menu.
     */
    public final void onConnectionLost() {
        if (connected) {
            if (!sessionEnded) {
                connected = false;
                bluetooth.close();
                currentForm = new Form("Ошибка");
                currentForm.append("Spojeni ztraceno.");
                currentForm.addCommand(commands[12]);
                currentForm.setCommandListener(this);
                display.setCurrent(currentForm);
            }
        }
    }

    /**
     * The three rule groups start from the stored preferences, and menuState 1 turns on the
     * timer's rule check. Create, commands[22], copies the choices into the newGameXxx fields only
     * and starts hosting on a new thread.
     */
    public final void showNewGameForm() {
        colorChoice = new ChoiceGroup("Размер поля", ChoiceGroup.EXCLUSIVE);
        colorChoice.append("Маленькое (10*10)", null);
        colorChoice.append("Среднее (15*15)", null);
        colorChoice.append("Большое (20*20)", null);
        noTouchingChoice = new ChoiceGroup("Запретить расставлять корабли вплотную", ChoiceGroup.EXCLUSIVE);
        noTouchingChoice.append("Да", null);
        noTouchingChoice.append("Нет", null);
        extraTurnChoice = new ChoiceGroup("Дополнительный ход после попадания", ChoiceGroup.EXCLUSIVE);
        extraTurnChoice.append("Да", null);
        extraTurnChoice.append("Нет", null);
        markZoneChoice = new ChoiceGroup("Отметить зону вокруг потопленного корабля", ChoiceGroup.EXCLUSIVE);
        markZoneChoice.append("Да", null);
        markZoneChoice.append("Нет", null);
        noTouchingChoice.setSelectedIndex(noTouchingSetting, true);
        extraTurnChoice.setSelectedIndex(extraTurnSetting, true);
        markZoneChoice.setSelectedIndex(markZoneSetting, true);
        currentForm = new Form("Создать игру");
        currentForm.append(colorChoice);
        currentForm.append(noTouchingChoice);
        currentForm.append(extraTurnChoice);
        currentForm.append(markZoneChoice);
        currentForm.addCommand(commands[6]);
        currentForm.addCommand(commands[22]);
        currentForm.setCommandListener(this);
        menuState = 1;
        display.setCurrent(currentForm);
    }

    /**
     * Yes, commands[18], closes any link and goes to the main menu; no, commands[26], returns to
     * the board.
     */
    public final void showExitConfirm() {
        currentForm = new Form("Выход");
        currentForm.append("Закончить игру?");
        currentForm.addCommand(commands[18]);
        currentForm.addCommand(commands[26]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * Started by commands[22] for hosting, with isClient false, or by commands[25] or a device
     * selection for joining, so the blocking Bluetooth calls stay off the UI thread. The device
     * list and bluetooth.serviceUrls must hold entries in the same order. Any exception shows an
     * error, which also closes a connected link.
     */
    public void run() {
        currentForm = new Form("Подождите...");
        if (isJoining) {
            currentForm.append("Pripojuji");
        } else {
            currentForm.append("Создание игры");
        }
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
        try {
            if (!isClient) {
                bluetooth.host();
            } else {
                bluetooth.connect(bluetooth.serviceUrls.elementAt(devicesMenu.getSelectedIndex()).toString());
            }
        } catch (Exception e) {
            showError("Ошибка при подключении. Zkuste vymenit role zarizeni.");
        }
    }

    /**
     * A new Gauge object is made, so a form that already holds the old one keeps showing it;
     * showSearchDevices appends whichever gauge this field holds at that time.
     */
    public final void resetGauge() {
        gaugeRunning = false;
        gaugeTicks = 0;
        progressGauge = new Gauge("", false, 20, 0);
    }

    /**
     * The device list is only prepared here, empty, and is not shown. Cancel, commands[27], stops
     * the search, resets the gauge and returns to the Bluetooth menu.
     */
    public final void showSearchDevices() {
        currentForm = new Form("Поиск");
        currentForm.append("Подождите... Выполняется поиск созданных игр.");
        currentForm.append(progressGauge);
        currentForm.addCommand(commands[27]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
        devicesMenu = new List("Nalezena zarizeni", List.IMPLICIT);
        devicesMenu.addCommand(commands[6]);
        devicesMenu.addCommand(commands[25]);
        devicesMenu.setCommandListener(this);
    }

    /**
     * The extra-turn option lives in colorChoice here. OK, commands[7], copies all three into the
     * stored preferences, which destroyApp writes to storage.
     */
    public final void showGameSettings() {
        noTouchingChoice = new ChoiceGroup("Запретить расставлять корабли вплотную", ChoiceGroup.EXCLUSIVE);
        noTouchingChoice.append("Да", null);
        noTouchingChoice.append("Нет", null);
        noTouchingChoice.setSelectedIndex(noTouchingSetting, true);
        colorChoice = new ChoiceGroup("Дополнительный ход после попадания", ChoiceGroup.EXCLUSIVE);
        colorChoice.append("Да", null);
        colorChoice.append("Нет", null);
        colorChoice.setSelectedIndex(extraTurnSetting, true);
        markZoneChoice = new ChoiceGroup("Отметить зону вокруг потопленного корабля", ChoiceGroup.EXCLUSIVE);
        markZoneChoice.append("Да", null);
        markZoneChoice.append("Нет", null);
        markZoneChoice.setSelectedIndex(markZoneSetting, true);
        currentForm = new Form("Настройки игры");
        currentForm.append(noTouchingChoice);
        currentForm.append(colorChoice);
        currentForm.append(markZoneChoice);
        currentForm.addCommand(commands[7]);
        currentForm.setCommandListener(this);
        menuState = 1;
        display.setCurrent(currentForm);
    }

    public final void showSearchFinished() {
        currentForm = new Form("Поиск завершён");
        currentForm.append("Поиск завершён. Не было найдено не одной созданной игры.");
        currentForm.addCommand(commands[6]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    public final void showSettingsMenu() {
        settingsMenu = new List("Настройки", List.IMPLICIT);
        settingsMenu.append("Игра", null);
        settingsMenu.append("Цвета", null);
        settingsMenu.addCommand(commands[0]);
        settingsMenu.setCommandListener(this);
        display.setCurrent(settingsMenu);
    }

    /**
     * A connected link is closed before the form is shown; commands[13] returns to the main menu.
     */
    public final void showError(String message) {
        if (connected) {
            connected = false;
            bluetooth.close();
        }
        errorForm = new Form("Ошибка");
        errorForm.append(message);
        errorForm.addCommand(commands[13]);
        errorForm.setCommandListener(this);
        display.setCurrent(errorForm);
    }

    /**
     * Any index outside 0..2 leaves the previous dimensions and ship sizes as they were.
     */
    public final void setBoardSize(int index) {
        switch (index) {
            case 0:
                boardWidth = 10; boardHeight = 10;
                shipSizes = new int[]{1, 1, 1, 1, 1};
                break;
            case 1:
                boardWidth = 15; boardHeight = 15;
                shipSizes = new int[]{4, 4, 3, 2, 1};
                break;
            case 2:
                boardWidth = 20; boardHeight = 20;
                shipSizes = new int[]{6, 6, 4, 3, 2};
                break;
        }
    }

    /**
     * The UI is built in the constructor, so there is nothing to do on start or pause.
     */
    public void startApp() {}
    public void pauseApp() {}
    public void destroyApp(boolean unconditional) {
        if (connected) {
            connected = false;
            bluetooth.close();
        }
        // Passing false makes saveSettings write only if a value differs from what is stored.
        saveSettings(false);
    }

    /**
     * Explicit commands are matched first by reference, and those that set commandHandled end the
     * call there. A selection on an IMPLICIT list arrives as List.SELECT_COMMAND, which matches
     * none of them, so it reaches the dispatch by Displayable further down.
     */
    public void commandAction(Command cmd, Displayable d) {
        commandHandled = false;
        if (cmd == commands[0]) {
            commandHandled = true;
            display.setCurrent(mainMenu);
        }
        if (cmd == commands[1]) {
            commandHandled = true;
            display.setCurrent(sizeMenu);
        }
        if (cmd == commands[2] && !bluetoothStarted) {
            commandHandled = true;
            display.setCurrent(gameTypeMenu);
        }
        if (cmd == commands[3]) {
            commandHandled = true;
            display.setCurrent(settingsMenu);
        }
        if (cmd == commands[4]) {
            commandHandled = true;
            display.setCurrent(gameBoard);
        }
        if (cmd == commands[5]) {
            commandHandled = true;
            display.setCurrent(loadMenu);
        }
        if (cmd == commands[6]) {
            commandHandled = true;
            menuState = 0;
            display.setCurrent(bluetoothMenu);
        }
        if (cmd == commands[7]) {
            menuState = 0;
            // extraTurnSetting is read from colorChoice because showGameSettings put the
            // extra-turn group there.
            markZoneSetting = markZoneChoice.getSelectedIndex();
            extraTurnSetting = colorChoice.getSelectedIndex();
            noTouchingSetting = noTouchingChoice.getSelectedIndex();
            display.setCurrent(settingsMenu);
        }
        if (cmd == commands[8]) {
            commandHandled = true;
            display.setCurrent(gameTypeMenu);
        }
        if (cmd == commands[9]) {
            // colorMenu's selection still names the item being edited, since its list stays alive
            // behind the colour form.
            colorIndices[colorMenu.getSelectedIndex()] = colorChoice.getSelectedIndex();
            display.setCurrent(colorMenu);
        }
        if (cmd == commands[10]) {
            // Leaving the RGB form restores the last steady selection; the timer then clears
            // customFormShown once the selection is no longer 10.
            colorChoice.setSelectedIndex(pendingColorIndex, true);
            display.setCurrent(currentForm);
        }
        if (cmd == commands[18]) {
            if (connected) {
                connected = false;
                bluetooth.close();
            }
            display.setCurrent(mainMenu);
        }
        if (cmd == commands[26]) {
            display.setCurrent(gameBoard);
        }
        if (cmd == commands[15]) {
            if (sessionEnded) {
                connected = false;
                bluetooth.close();
                sessionEnded = false;
            }
            display.setCurrent(mainMenu);
        }
        if (cmd == commands[21]) {
            gameBoard.gameOver = true;
            gameBoard.redrawBoards();
            gameBoard.repaint();
            display.setCurrent(gameBoard);
        }
        if (cmd == commands[23]) {
            if (connected) {
                connected = false;
                bluetooth.close();
            }
            display.setCurrent(bluetoothMenu);
        }
        // A device can be chosen with the connect command or by selecting it on devicesMenu;
        // commandHandled false rules out the back command 6, which also fires on that list.
        if (cmd == commands[25] || (d == devicesMenu && !commandHandled)) {
            isClient = true;
            thread = new Thread(this);
            thread.start();
        }
        if (cmd == commands[13]) {
            display.setCurrent(mainMenu);
        }
        if (cmd == commands[27]) {
            bluetooth.cancelSearch();
            resetGauge();
            display.setCurrent(bluetoothMenu);
        }
        if (cmd == commands[12]) {
            if (connected) {
                bluetooth.close();
            }
            display.setCurrent(mainMenu);
        }
        if (cmd == commands[28]) {
            // editingSave false means the new-save item was chosen and saveGame picks a slot; true
            // asks before replacing the chosen save.
            if (!editingSave) {
                saveGame();
                display.setCurrent(gameBoard);
            } else {
                showOverwriteConfirm();
            }
        }
        if (cmd == commands[20]) {
            // Reached only from the save list, where index 0 is the new-save item, hence the minus
            // one.
            overwriteGame(savedGameSlots[loadMenu.getSelectedIndex() - 1]);
            display.setCurrent(gameBoard);
        }
        if (cmd == commands[24]) {
            display.setCurrent(loadMenu);
        }
        if (cmd == commands[19]) {
            // In save mode the first list entry is the "new save" item, so slots are shifted by one.
            int slot = saveMode ? savedGameSlots[loadMenu.getSelectedIndex() - 1] : savedGameSlots[loadMenu.getSelectedIndex()];
            deleteGame(slot);
            showSaveLoadList(saveMode);
        }
        // In load mode the list must be non-empty; in save mode index 0, the new-save item, cannot
        // be deleted.
        if (cmd == commands[29]) {
            commandHandled = true;
            if (!saveMode) {
                if (loadMenu.size() > 0) {
                    showDeleteConfirm();
                }
            } else if (loadMenu.getSelectedIndex() > 0) {
                showDeleteConfirm();
            }
        }
        if (cmd == commands[22]) {
            menuState = 0;
            // colorChoice is the board size group created by showNewGameForm.
            boardSizeSetting = colorChoice.getSelectedIndex();
            setBoardSize(boardSizeSetting);
            newGameMarkZone = markZoneChoice.getSelectedIndex();
            newGameExtraTurn = extraTurnChoice.getSelectedIndex();
            newGameNoTouching = noTouchingChoice.getSelectedIndex();
            isClient = false;
            thread = new Thread(this);
            thread.start();
        }
        if (cmd == commands[16]) {
            display.setCurrent(colorForm);
        }
        if (cmd == commands[17]) {
            // Confirming the warning turns mark-zone off and sets menuState back to 1, so the
            // timer's checks resume.
            menuState = 1;
            markZoneChoice.setSelectedIndex(1, true);
            display.setCurrent(currentForm);
        }
        if (cmd == commands[11]) {
            try {
                // Each field must parse and lie within 0..255; an empty or non-numeric field
                // throws NumberFormatException and shows the same error. Example: red 300 fails
                // the first test and nothing is stored.
                if (Integer.parseInt(inputField.getString()) <= 255 && Integer.parseInt(inputField.getString()) >= 0) {
                    if (Integer.parseInt(greenField.getString()) <= 255 && Integer.parseInt(greenField.getString()) >= 0) {
                        if (Integer.parseInt(blueField.getString()) <= 255 && Integer.parseInt(blueField.getString()) >= 0) {
                            customColors[0][colorMenu.getSelectedIndex()] = Integer.parseInt(inputField.getString());
                            customColors[1][colorMenu.getSelectedIndex()] = Integer.parseInt(greenField.getString());
                            customColors[2][colorMenu.getSelectedIndex()] = Integer.parseInt(blueField.getString());
                            // Storing the current selection, 10 here, makes the item use the RGB
                            // values just saved.
                            colorIndices[colorMenu.getSelectedIndex()] = colorChoice.getSelectedIndex();
                            display.setCurrent(currentForm);
                        } else {
                            showColorError();
                        }
                    } else {
                        showColorError();
                    }
                } else {
                    showColorError();
                }
            } catch (Exception e) {
                showColorError();
            }
        }
        if (commandHandled) return;

        if (d == mainMenu) {
            switch (mainMenu.getSelectedIndex()) {
                case 0: showGameTypeMenu(); break;
                case 1: showSaveLoadList(false); break;
                case 2: showSettingsMenu(); break;
                case 3: showAbout(); break;
                // Settings are saved and any link closed before the MIDlet reports itself
                // destroyed.
                case 4: destroyApp(false); notifyDestroyed(); break;
            }
        }
        if (d == loadMenu) {
            if (!saveMode) {
                if (loadMenu.size() > 0) {
                    // savedGameSlots maps the list position to the record id, because deleted
                    // records are hidden from the list.
                    loadGame(savedGameSlots[loadMenu.getSelectedIndex()]);
                }
            } else {
                // The name carries over whenever an existing save is chosen (index above 0), so
                // the form then works as an overwrite of that save.
                boolean isNew = loadMenu.getSelectedIndex() != 0;
                String name = isNew ? loadMenu.getString(loadMenu.getSelectedIndex()) : null;
                showSaveNameForm(isNew, name);
            }
        }
        if (d == settingsMenu) {
            switch (settingsMenu.getSelectedIndex()) {
                case 0: showGameSettings(); break;
                case 1: showColorSettings(); break;
            }
        }
        if (d == gameTypeMenu) {
            switch (gameTypeMenu.getSelectedIndex()) {
                case 0:
                    connected = false;
                    isJoining = false;
                    showBoardSizeMenu();
                    break;
                case 1:
                    showBluetoothMenu();
                    break;
            }
        }
        if (d == sizeMenu) {
            setBoardSize(sizeMenu.getSelectedIndex());
            showDifficultyMenu();
        }
        if (d == colorMenu) {
            showColorChoice(colorMenu.getSelectedIndex());
        }
        // The first, second and third entries set difficulty to 3, 2 and 1. A local game takes its
        // rules from the stored preferences.
        if (d == difficultyMenu) {
            switch (difficultyMenu.getSelectedIndex()) {
                case 0: difficulty = 3; break;
                case 1: difficulty = 2; break;
                case 2: difficulty = 1; break;
            }
            newGameNoTouching = noTouchingSetting;
            newGameMarkZone = markZoneSetting;
            newGameExtraTurn = extraTurnSetting;
            startGame(false);
        }
        if (d == bluetoothMenu && !bluetoothStarted) {
            // connected is set before either branch, so the new-game form and the search both run
            // as a Bluetooth session.
            connected = true;
            switch (bluetoothMenu.getSelectedIndex()) {
                case 0:
                    showNewGameForm();
                    isJoining = false;
                    break;
                case 1:
                    bluetoothStarted = true;
                    bluetooth.startSearch();
                    isJoining = true;
                    break;
            }
        }
    }

    /**
     * menuState 2 keeps the timer from reopening this warning on every tick until commands[17]
     * sets it back to 1.
     */
    public final void showTouchWarning() {
        menuState = 2;
        errorForm = new Form("Ошибка");
        errorForm.append("Tuto volbu nelze pouzit. Nejdrive musi byt vypnuto dotykani lodi.");
        errorForm.addCommand(commands[17]);
        errorForm.setCommandListener(this);
        display.setCurrent(errorForm);
    }

    public final void showOverwriteConfirm() {
        currentForm = new Form("Внимание");
        // The name shown is the one typed in the save form, which overwriteGame writes.
        currentForm.append("Заменить сохранение под именем " + inputField.getString() + "?");
        currentForm.addCommand(commands[20]);
        currentForm.addCommand(commands[24]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    public final void showDeleteConfirm() {
        currentForm = new Form("Внимание");
        currentForm.append("Удалить сохранение под именем " + loadMenu.getString(loadMenu.getSelectedIndex()) + "?");
        currentForm.addCommand(commands[19]);
        currentForm.addCommand(commands[24]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    /**
     * commands[14] is rebuilt with a label for the mode and matches no branch in commandAction, so
     * it reaches the loadMenu dispatch just like selecting an item. Back is command 0 to the main
     * menu when loading and command 4 to the board when saving.
     */
    public final void showSaveLoadList(boolean forSave) {
        saveMode = forSave;
        if (!forSave) {
            commands[14] = new Command("Загрузить", Command.SCREEN, 1);
            loadMenu = new List("Загрузить игру", List.IMPLICIT);
            loadMenu.addCommand(commands[0]);
        } else {
            commands[14] = new Command("Выбрать", Command.SCREEN, 1);
            loadMenu = new List("Сохранить игру", List.IMPLICIT);
            loadMenu.addCommand(commands[4]);
            loadMenu.append("<новое сохранение>", null);
        }
        loadMenu.addCommand(commands[29]);
        loadMenu.addCommand(commands[14]);
        loadMenu.setCommandListener(this);

        try {
            recordStore = RecordStore.openRecordStore("savesgamesbtshipsgame", true);
            int count = recordStore.getNumRecords();
            savedGameSlots = new int[count];
            int index = 0;
            // Records are never removed, only marked deleted, so ids stay 1..count. Example: ids 1
            // "A", 2 deleted, 3 "B" give savedGameSlots {1, 3, 0} and the list entries A and B.
            for (int i = 1; i < count + 1; i++) {
                byte[] data = recordStore.getRecord(i);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // A leading true marks a deleted slot.
                if (!dis.readBoolean()) {
                    savedGameSlots[index] = i;
                    loadMenu.append(dis.readUTF(), icons[3]);
                    index++;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {}
        display.setCurrent(loadMenu);
    }

    /**
     * A loaded game is always local. Record layout: deleted flag, name, column and row counts, six
     * bytes per cell (two shorts and two booleans, columns outer), 5 ship sizes, 4 ints, the AI
     * flag, 4 target shorts, then 3 rule shorts; a 10 by 10 board has 600 bytes of cells.
     */
    public final void loadGame(int slot) {
        turnState = 0;
        // Set in advance so the timer does not show the get-ready message after a load.
        waitNoticeShown = true;
        connected = false;
        gameBoard = new ShipsCanvas(this);
        shipSizes = new int[5];
        try {
            recordStore = RecordStore.openRecordStore("savesgamesbtshipsgame", true);
            byte[] data = recordStore.getRecord(slot);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            dis.readBoolean();
            dis.readUTF();
            gameBoard.boardCols = dis.readShort();
            gameBoard.boardRows = dis.readShort();
            // The grids can only be allocated once both dimensions are read, and they must exist
            // before the cell loop fills them.
            gameBoard.allocateGrids();
            for (int i = 0; i < gameBoard.boardCols; i++) {
                for (int j = 0; j < gameBoard.boardRows; j++) {
                    gameBoard.playerGrid[i][j] = dis.readShort();
                    gameBoard.enemyGrid[i][j] = dis.readShort();
                    gameBoard.playerRevealed[i][j] = dis.readBoolean();
                    gameBoard.enemyRevealed[i][j] = dis.readBoolean();
                }
            }
            for (int i = 0; i < 5; i++) {
                shipSizes[i] = dis.readShort();
            }
            difficulty = dis.readInt();
            gameBoard.shotCount = dis.readInt();
            gameBoard.sunkCount = dis.readInt();
            gameBoard.totalCells = dis.readInt();
            gameBoard.aiHasTarget = dis.readBoolean();
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    gameBoard.aiTarget[i][j] = dis.readShort();
                }
            }
            newGameMarkZone = dis.readShort();
            newGameExtraTurn = dis.readShort();
            newGameNoTouching = dis.readShort();
            recordStore.closeRecordStore();
            gameLoaded = true;
            gameBoard.repaint();
            display.setCurrent(gameBoard);
        } catch (Exception e) {}
    }

    /**
     * Back command 5 returns to the save list; commands[28] saves under the name typed.
     */
    public final void showSaveNameForm(boolean overwrite, String oldName) {
        editingSave = overwrite;
        inputField = editingSave ? 
            new TextField("Имя сохранения", oldName, 50, TextField.ANY) : 
            new TextField("Имя сохранения", "", 50, TextField.ANY);
        currentForm = new Form("Новое сохранение");
        currentForm.append(inputField);
        currentForm.addCommand(commands[5]);
        currentForm.addCommand(commands[28]);
        currentForm.setCommandListener(this);
        display.setCurrent(currentForm);
    }

    // Reuses the first deleted slot, or appends a new record if there is none.
    public final void saveGame() {
        boolean saved = false;
        try {
            recordStore = RecordStore.openRecordStore("savesgamesbtshipsgame", true);
            int count = recordStore.getNumRecords();
            for (int i = 1; i < count + 1; i++) {
                byte[] data = recordStore.getRecord(i);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                // The first record whose leading boolean is true is reused and later ones are
                // skipped. RecordStore counts opens, so the close inside overwriteGame leaves this
                // method's own handle open.
                if (dis.readBoolean() && !saved) {
                    overwriteGame(i);
                    saved = true;
                }
            }
            recordStore.closeRecordStore();
        } catch (Exception e) {}
        if (!saved) {
            appendGame();
        }
    }

    /**
     * Writes the same layout that loadGame reads and appendGame writes, keeping the record id, so
     * savedGameSlots positions stay valid.
     */
    public final void overwriteGame(int slot) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("savesgamesbtshipsgame", true);
            dos.writeBoolean(false);
            dos.writeUTF(inputField.getString());
            dos.writeShort(gameBoard.boardCols);
            dos.writeShort(gameBoard.boardRows);
            for (int i = 0; i < gameBoard.boardCols; i++) {
                for (int j = 0; j < gameBoard.boardRows; j++) {
                    dos.writeShort(gameBoard.playerGrid[i][j]);
                    dos.writeShort(gameBoard.enemyGrid[i][j]);
                    dos.writeBoolean(gameBoard.playerRevealed[i][j]);
                    dos.writeBoolean(gameBoard.enemyRevealed[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                dos.writeShort(shipSizes[i]);
            }
            dos.writeInt(difficulty);
            dos.writeInt(gameBoard.shotCount);
            dos.writeInt(gameBoard.sunkCount);
            dos.writeInt(gameBoard.totalCells);
            dos.writeBoolean(gameBoard.aiHasTarget);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    dos.writeShort(gameBoard.aiTarget[i][j]);
                }
            }
            dos.writeShort(newGameMarkZone);
            dos.writeShort(newGameExtraTurn);
            dos.writeShort(newGameNoTouching);
            byte[] data = baos.toByteArray();
            rs.setRecord(slot, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            closeAfterFailedSave(rs);
        }
    }

    /**
     * The new record gets the next id, which keeps ids contiguous because deleteGame never removes
     * a record.
     */
    public final void appendGame() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("savesgamesbtshipsgame", true);
            dos.writeBoolean(false);
            dos.writeUTF(inputField.getString());
            dos.writeShort(gameBoard.boardCols);
            dos.writeShort(gameBoard.boardRows);
            for (int i = 0; i < gameBoard.boardCols; i++) {
                for (int j = 0; j < gameBoard.boardRows; j++) {
                    dos.writeShort(gameBoard.playerGrid[i][j]);
                    dos.writeShort(gameBoard.enemyGrid[i][j]);
                    dos.writeBoolean(gameBoard.playerRevealed[i][j]);
                    dos.writeBoolean(gameBoard.enemyRevealed[i][j]);
                }
            }
            for (int i = 0; i < 5; i++) {
                dos.writeShort(shipSizes[i]);
            }
            dos.writeInt(difficulty);
            dos.writeInt(gameBoard.shotCount);
            dos.writeInt(gameBoard.sunkCount);
            dos.writeInt(gameBoard.totalCells);
            dos.writeBoolean(gameBoard.aiHasTarget);
            for (int i = 0; i < 2; i++) {
                for (int j = 0; j < 2; j++) {
                    dos.writeShort(gameBoard.aiTarget[i][j]);
                }
            }
            dos.writeShort(newGameMarkZone);
            dos.writeShort(newGameExtraTurn);
            dos.writeShort(newGameNoTouching);
            byte[] data = baos.toByteArray();
            rs.addRecord(data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            closeAfterFailedSave(rs);
        }
    }

    // The board comes back after a save either way; its message tells that nothing was saved.
    private void closeAfterFailedSave(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {}
        gameBoard.message = "Игра не сохранена";
    }

    /**
     * Replaces the record with a single true byte instead of deleting it, so ids stay 1..n for
     * showSaveLoadList, and saveGame can reuse the slot.
     */
    public static void deleteGame(int slot) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("savesgamesbtshipsgame", true);
            dos.writeBoolean(true);
            byte[] data = baos.toByteArray();
            rs.setRecord(slot, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {}
    }
}
