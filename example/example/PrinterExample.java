/*
 * The library's example, run under Robolectric (the Android host here) by
 *   mvn -q test -Dtest=PrinterExample [-Dexample.port=TCP:127.0.0.1] [-Dexample.type=Standard]
 *       [-Dexample.seconds=30] [-Dexample.bluetooth=00:11:22:33:44:55]
 * It connects a StarIoExtManager, prints every event, writes a short receipt through getPort(), keeps
 * printing events for example.seconds, then disconnects. example.bluetooth joins Robolectric's Bluetooth
 * socket for that address to the printer stand-in (stubs/printer) and remembers the address, as a
 * Bluetooth connection made earlier would have.
 */
package example;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.starmicronics.starioextension.IConnectionCallback;
import com.starmicronics.starioextension.StarIoExtManager;
import com.starmicronics.starioextension.StarIoExtManagerListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterExample {
    @Test
    public void run() throws Exception {
        String portName = System.getProperty("example.port", "TCP:127.0.0.1");
        StarIoExtManager.Type type = StarIoExtManager.Type.valueOf(System.getProperty("example.type", "Standard"));
        String bluetoothAddress = System.getProperty("example.bluetooth");
        if (bluetoothAddress != null) {
            joinBluetooth(bluetoothAddress);
            RuntimeEnvironment.getApplication().getSharedPreferences("stario_preference_key", 0).edit()
                    .putString("bluetooth_address_key", bluetoothAddress).commit();
        }

        StarIoExtManager manager = new StarIoExtManager(type, portName, "", 10000, RuntimeEnvironment.getApplication());
        EventPrinter events = new EventPrinter();
        manager.setListener(events);
        manager.connect(events);
        if ("onConnected Success".equals(events.await("onConnected", 20000)) == false) {
            return;
        }

        byte[] receipt = "Example receipt\nCoffee      3.00\nTotal       3.00\n\n".getBytes(StandardCharsets.US_ASCII);
        manager.getPort().writePort(receipt, 0, receipt.length);
        System.out.println("port: " + manager.getPort().getPortName());
        events.await("never", Long.getLong("example.seconds", 30) * 1000);
        System.out.println("port: " + manager.getPort().getPortName());

        manager.disconnect(events);
        events.await("onDisconnected", 20000);
    }

    /** Joins Robolectric's Bluetooth socket (one for every device) to the printer stand-in over TCP. */
    public static void joinBluetooth(String address) throws IOException {
        ShadowBluetoothSocket bluetooth = bluetoothSocket(address);
        Socket printer = new Socket("127.0.0.1", Integer.getInteger("printer.port", 9100));
        pump(bluetooth.getOutputStreamSink(), printer.getOutputStream());
        pump(printer.getInputStream(), bluetooth.getInputStreamFeeder());
    }

    /** Robolectric's Bluetooth socket for the address, the one that StarIOPort connects to. */
    public static ShadowBluetoothSocket bluetoothSocket(String address) throws IOException {
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        return shadowOf(socket);
    }

    private static void pump(InputStream in, OutputStream out) {
        new Thread(() -> {
            try (OutputStream target = out) {
                in.transferTo(target);
            } catch (IOException e) {
            }
        }).start();
    }

    /** Prints every event and keeps it until await takes it. */
    public static class EventPrinter extends StarIoExtManagerListener implements IConnectionCallback {
        private final List<String> events = new ArrayList<>();

        private void event(String text) {
            System.out.println("event: " + text);
            events.add(text);
        }

        /**
         * Idles the main looper, where the manager posts its events, until an event starting with
         * the given text has come (it is taken and returned) or the time is up (null).
         */
        public String await(String prefix, long millis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + millis;
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                for (String event : events) {
                    if (event.startsWith(prefix)) {
                        events.remove(event);
                        return event;
                    }
                }
                if (deadline < System.currentTimeMillis()) {
                    return null;
                }
                Thread.sleep(20);
            }
        }

        @Override public void onConnected(ConnectResult result) { event("onConnected " + result); }
        @Override public void onDisconnected() { event("onDisconnected"); }
        @Override public void onPrinterImpossible() { event("onPrinterImpossible"); }
        @Override public void onAccessoryConnectSuccess() { event("onAccessoryConnectSuccess"); }
        @Override public void onAccessoryConnectFailure() { event("onAccessoryConnectFailure"); }
        @Override public void onAccessoryDisconnect() { event("onAccessoryDisconnect"); }
        @Override public void onPrinterOnline() { event("onPrinterOnline"); }
        @Override public void onPrinterOffline() { event("onPrinterOffline"); }
        @Override public void onPrinterPaperReady() { event("onPrinterPaperReady"); }
        @Override public void onPrinterPaperNearEmpty() { event("onPrinterPaperNearEmpty"); }
        @Override public void onPrinterPaperEmpty() { event("onPrinterPaperEmpty"); }
        @Override public void onPrinterCoverOpen() { event("onPrinterCoverOpen"); }
        @Override public void onPrinterCoverClose() { event("onPrinterCoverClose"); }
        @Override public void onCashDrawerOpen() { event("onCashDrawerOpen"); }
        @Override public void onCashDrawerClose() { event("onCashDrawerClose"); }
        @Override public void onBarcodeReaderImpossible() { event("onBarcodeReaderImpossible"); }
        @Override public void onBarcodeReaderConnect() { event("onBarcodeReaderConnect"); }
        @Override public void onBarcodeReaderDisconnect() { event("onBarcodeReaderDisconnect"); }
        @Override public void onBarcodeDataReceive(byte[] data) { event("onBarcodeDataReceive " + new String(data, StandardCharsets.ISO_8859_1)); }
        @Override public void onStatusUpdate(String status) { event("onStatusUpdate " + status); }
    }
}
