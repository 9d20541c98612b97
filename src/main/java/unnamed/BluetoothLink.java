/*
 * Connects two copies of the ships game over a Bluetooth serial-port (btspp) link and carries
 * their traffic as single bytes. One side calls host to advertise the service under serviceUuid
 * and send four setup bytes. The other finds it through startSearch and the DiscoveryListener
 * callbacks, then calls connect with a chosen URL. Both sides then start the game and block in
 * receiveBoard; after the boards are swapped, shots travel as column/row pairs through
 * sendCoordinates and receiveState. Results and failures go back through the shared Ships_2
 * object, which also holds the grids, the settings and the search state.
 */
package unnamed;

import Ships.Ships_2;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

public final class BluetoothLink implements DiscoveryListener{
    public Ships_2 game;
    
    public BluetoothLink(Ships_2 game) {
        this.game = game;
    }
    
    /**
     * Written as 32 hex digits, the form the UUID constructor takes with short form false. host
     * advertises under it and searchServices looks for it, so both peers must hold the same value.
     */
    private String serviceUuid = "2621347c093711dc831400188d65dce9";
    private StreamConnectionNotifier serverNotifier;
    private InputStream inputStream;
    private OutputStream outputStream;
    public StreamConnection connection;
    public LocalDevice localDevice;
    public DiscoveryAgent discoveryAgent;
    /**
     * Connection URLs in the order services were found; each is added together with an entry in
     * game.devicesMenu, so a menu position selects the URL at the same index.
     */
    public Vector serviceUrls;
    public Vector devices;
    /**
     * While the inquiry runs this counts discovered devices; once inquiryCompleted resets it to 0,
     * it is the index into devices of the one whose service search is queued or running.
     */
    public int deviceIndex;
    
    /**
     * Waits for the marker byte 1, then boardWidth*boardHeight cell bytes, filling enemyGrid in
     * the same column-by-column order sendBoard writes, so both sides must already share the board
     * size. Any other marker, including -1 at end of stream, ends the link through
     * onConnectionLost. For a 10x10 board the whole message is 101 bytes.
     */
    private void receiveBoard() {
        try {
            // turn
            int r = inputStream.read();
            if (r != 1) {
                // we got something that was not turn
                game.onConnectionLost();
                return;
            }

            // board contents
            for (int i = 0; i < game.boardWidth; i++) {
                for (int j = 0; j < game.boardHeight; j++) {
                    int cell = inputStream.read();
                    if (cell < 0) {
                        game.onConnectionLost();
                        return;
                    }
                    game.gameBoard.enemyGrid[i][j] = cell;
                }
            }

            // The turn advances only after the whole grid has arrived; false here, against true in
            // sendBoard, tells updateGameView which half of the exchange just finished.
            game.turnState++;
            game.updateGameView(game.turnState,false);
        } catch (Exception e) {
            game.onConnectionLost();
        }
    }
    
    public final void sendBoard() {
        try {
            // Marker byte that receiveBoard checks before it reads any cells.
            outputStream.write(1);
            
            // payload
            for (int i = 0; i < game.boardWidth; i++) {
                for (int j = 0; j < game.boardHeight; j++) {
                    outputStream.write(game.gameBoard.playerGrid[i][j]); // write own ship layout
                }
            }

            // make sure all is sent
            outputStream.flush();

            game.turnState++;
            game.updateGameView(game.turnState,true);
        } catch (Exception e) {
            game.onConnectionLost();
        }
    }
    
    /**
     * Reads two bytes, the column and then the row of the peer's shot, in that order.
     */
    public final void receiveState() {
        try {
            game.peerShotX = inputStream.read();
            game.peerShotY = inputStream.read();
            if (game.gameBoard.message.length() > 0) {
                game.gameBoard.message = "";
            }

            game.gameBoard.fireAtSelected();
        } catch (Exception e) {
            // A failure is reported only while game.connected is set; otherwise the exception is
            // dropped.
            if (game.connected) {
                game.onConnectionLost();
            }
        }
    }
    
    /**
     * Sends a shot as two bytes, column then row, the order receiveState reads them;
     * OutputStream.write keeps only the low 8 bits of each value, so coordinates must lie in
     * 0..255.
     */
    public final void sendCoordinates(int x, int y) {
        try {
            outputStream.write(x);
            outputStream.write(y);
            outputStream.flush();
        } catch (Exception e) {
            if (game.connected) {
                game.onConnectionLost();
            }
        }
    }
    
    /**
     * Client side: after the streams open, reads the four setup bytes in the order host writes
     * them (board size setting, mark zone, extra turn, no touching), starts the game, then blocks
     * until the peer's board arrives.
     */
    public final void connect(String url) {
        try {
            // Open connection with server
            connection = (StreamConnection) Connector.open(url);

            // openStreams has already shown its own error, so this only returns.
            if (!openStreams()) {
                return;
            }

            // read board size seting
            game.setBoardSize(inputStream.read());
            // read settings
            game.newGameMarkZone = inputStream.read();
            game.newGameExtraTurn = inputStream.read();
            game.newGameNoTouching = inputStream.read();

            game.startGame(true);

            receiveBoard();

        } catch (Exception e) {
            game.showError("Ошибка при vytvareni spojeni. Zkontrolujte zda mate zapnuty Bluetooth nebo jestli je aktivni hra u spoluhrace.");
        }
    }
    
    public final void host() {
        try {
            // General discoverability lets a peer's GIAC inquiry in startSearch find this device.
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);

            // open the serer notifier
            serverNotifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + serviceUuid + ";name=Ships");

            game.showWaiting();
            
            // accept connection and get stream connection
            connection = serverNotifier.acceptAndOpen();

            if (!openStreams()) {
                return;
            }
            
            // The notifier is closed once one client is in, so no further client is accepted; the
            // accepted connection stays open.
            serverNotifier.close();
            
            // send board size seting
            outputStream.write(game.boardSizeSetting);

            // send settings
            outputStream.write(game.newGameMarkZone);
            outputStream.write(game.newGameExtraTurn);
            outputStream.write(game.newGameNoTouching);
            outputStream.flush();

            game.startGame(true);

            receiveBoard();

        } catch (Exception e) {
            // A failure is reported only while game.connected is set.
            if (game.connected) {
                game.showError("Ошибка при vytvareni hry. Zkontrolujte zda mate zapnuty Bluetooth.");
            }
        }
    }
    
    /**
     * Each resource is closed in its own try so one failure does not skip the rest: streams first,
     * then the connection, then the server notifier. turnState returns to 0 even if every close
     * fails.
     */
    public final synchronized void close() {
        game.turnState = 0;
        try {
            if (outputStream != null) {
                outputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (inputStream != null) {
                inputStream.close();
            }
        } catch (Exception e) {
        }
        try {
            if (connection != null) {
                connection.close();
                connection = null;
            }
        } catch (Exception e) {
        }
        try {
            if (serverNotifier != null) {
                serverNotifier.close();
                serverNotifier = null;
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns false after showing an error; both callers stop at that point.
     */
    private boolean openStreams() {
        try {
            inputStream = connection.openInputStream();
            outputStream = connection.openOutputStream();
            return true;
        } catch (Exception e) {
            game.showError("Ошибка при otevirani streamu.");
            return false;
        }
    }
    
    
    /**
     * When inquiryCompleted runs, it finds game.connected cleared and queues no service search.
     */
    public final void cancelSearch() {
        game.connected = false;
        discoveryAgent.cancelInquiry(this);
    }
    
    /**
     * Both lists and the counter are reset before startInquiry, because deviceDiscovered adds to
     * them during the inquiry. bluetoothStarted is cleared whether or not the inquiry started.
     */
    public final void startSearch() {

        game.showSearchDevices();

        deviceIndex = 0;

        serviceUrls = new Vector();

        devices = new Vector();

        // Start inquiry
        try {
            localDevice = LocalDevice.getLocalDevice();
            discoveryAgent = localDevice.getDiscoveryAgent();
            discoveryAgent.startInquiry(DiscoveryAgent.GIAC, this);

            game.gaugeRunning = true;
            game.gaugeTicks = 0;
        } catch (Exception e) {
            game.showError("Ошибка при pokusu hledat zarizeni. Zkontrolujte zda mate zapnuty Bluetooth.");
        }

        game.bluetoothStarted = false;
    }
    
    public final void deviceDiscovered(RemoteDevice device, DeviceClass dc) {
        deviceIndex += 1;
        devices.addElement(device);
    }
    
    /**
     * Only the first record is used: its host's friendly name goes into devicesMenu and its URL
     * into serviceUrls.
     */
    public final void servicesDiscovered(int transID, ServiceRecord[] records) {
        try {
            game.devicesMenu.append(records[0].getHostDevice().getFriendlyName(false), null);
            serviceUrls.addElement(records[0].getConnectionURL(0, false));
        } catch (Exception e) {
            game.showError("Ошибка при zjistovani adresy sluzby u zarizeni.");
        }
    }
    
    public final void serviceSearchCompleted(int transID, int responseCode) {
        nextDevice();
    }
    
    /**
     * Example with two devices: when the search for index 0 ends, deviceIndex becomes 1 and index
     * 1 is queued. When that search ends, deviceIndex becomes 2, which equals the size, so the
     * menu appears if any URL was found, and otherwise the search-finished screen.
     */
    private void nextDevice() {
        deviceIndex += 1;

        if (deviceIndex == devices.size()) {
            if (serviceUrls.size() == 0) {
                game.showSearchFinished();
            } else {
                game.display.setCurrent(game.devicesMenu);
            }

            game.resetGauge();
            return;
        }

        setPendingDevice(deviceIndex);
    }
    
    
    /**
     * The service search is not started from here. It is queued through pendingDevice, and game
     * code starts it later.
     */
    private void setPendingDevice(int index) {
        game.serviceSearchPending = true;
        game.pendingDevice = index;
    }
    
    /**
     * Looks for the game's UUID on one device; if the search cannot start, that device is skipped
     * by going straight to nextDevice.
     */
    public final void searchServices(int index) {
        // find services on the servers which have this serviceUuid uuid
        UUID[] uuids = new UUID[1];
        uuids[0] = new UUID(serviceUuid, false);
        try {
            discoveryAgent.searchServices(null, uuids, (RemoteDevice) devices.elementAt(index), this);
        } catch (Exception e) {
            nextDevice();
        }
    }
    
    /**
     * Acts only while game.connected is set. deviceIndex still holds the number of devices found;
     * with none the search ends here, otherwise the index restarts at 0 and the first device is
     * queued.
     */
    public final void inquiryCompleted(int discType) {
        if (game.connected) {
            if (deviceIndex == 0) {
                game.showSearchFinished();
                game.resetGauge();
                return;
            }

            // we have some devices in list so search for games on them
            deviceIndex = 0;
            setPendingDevice(deviceIndex);
        }
    }
    
}
