/*
 * Opens a byte connection to a printer from a port name and wraps its streams: "tcp:" names use
 * port 9100, "usb:" names use a device serial number, and any other name is taken as a Bluetooth
 * address. getPort claims the name in a process-wide set, so only one port per name is open at a
 * time; releasePort frees the name and closes the connection. Each port starts a reader thread at
 * once that copies incoming bytes into a buffer. readPort drains that buffer without blocking, and
 * retreiveStatus sends the status command and then polls readPort until the whole reply has
 * arrived.
 */
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class StarIOPort {
    /**
     * Error code getPort gives when the name is already held; every other failure uses the
     * exception's default of -1.
     */
    private static final int PORT_IN_USE = -100;
    private static final String AUTOSWITCH_PREFIX = "autoswitch:";
    private static final String TCP_PREFIX = "tcp:";
    private static final String USB_PREFIX = "usb:";
    private static final int TCP_PRINTER_PORT = 9100;
    /**
     * Kept short so that a USB reader returns every 100 ms and can see that the port was closed.
     */
    private static final int USB_READ_TIMEOUT = 100;
    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static final String PREFERENCE_FILE_KEY = "stario_preference_key";
    private static final String USB_SERIAL_KEY = "usb_serial_number_key";
    private static final String BLUETOOTH_ADDRESS_KEY = "bluetooth_address_key";

    /**
     * Names of all open ports in this process, with any autoswitch prefix removed; every access
     * synchronizes on the set itself.
     */
    private static final Set<String> heldPortNames = new HashSet<>();

    private final String portName;
    /**
     * In milliseconds; it bounds the TCP connect, each USB write attempt, and the wait in
     * retreiveStatus.
     */
    private final int timeout;
    private final OutputStream output;
    /**
     * For USB this is a lambda that releases the claimed interface and then closes the device.
     */
    private final Closeable connection;
    /**
     * Guarded by this port's monitor, because the reader thread writes it while readPort and
     * retreiveStatus take from it.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * Set by releasePort or when the reader ends; readPort throws only once this is set and the
     * buffer is empty.
     */
    private boolean closed = false;

    private StarIOPort(String portName, int timeout, InputStream input, OutputStream output, Closeable connection) {
        this.portName = portName;
        this.timeout = timeout;
        this.output = output;
        this.connection = connection;

        // The reader starts before getPort returns, so bytes that arrive before the first readPort
        // are kept; as a daemon it does not keep the JVM alive.
        Thread reader = new Thread(() -> receive(input), "StarIOPort " + portName);
        reader.setDaemon(true);
        reader.start();
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeout, Context context) throws StarIOPortException {
        String name = portName;
        if (name.toLowerCase(Locale.ENGLISH).startsWith(AUTOSWITCH_PREFIX)) {
            name = name.substring(AUTOSWITCH_PREFIX.length());
        }

        // The name is claimed before any I/O, so two concurrent opens of the same name cannot both
        // go ahead.
        synchronized (heldPortNames) {
            if (heldPortNames.add(name) == false) {
                throw new StarIOPortException(name + " is in use.", PORT_IN_USE);
            }
        }

        // From here on, every failure releases the claim in the catch block below, so a failed
        // open does not leave the name held.
        try {
            String lowerName = name.toLowerCase(Locale.ENGLISH);
            if (lowerName.startsWith(TCP_PREFIX)) {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(name.substring(TCP_PREFIX.length()), TCP_PRINTER_PORT), timeout);
                return new StarIOPort(name, timeout, socket.getInputStream(), socket.getOutputStream(), socket);
            }
            if (lowerName.startsWith(USB_PREFIX)) {
                return openUsb(name, timeout, context);
            }
            // A malformed address makes getRemoteDevice throw IllegalArgumentException, which the
            // RuntimeException branch below turns into a StarIOPortException.
            BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(name)
                    .createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
            try {
                socket.connect();
            } catch (IOException e) {
                // The socket is closed before the error is rethrown, so a failed connect leaves
                // nothing open.
                socket.close();
                throw e;
            }
            // The address is stored only after the connection succeeds.
            remember(context, BLUETOOTH_ADDRESS_KEY, name);
            return new StarIOPort(name, timeout, socket.getInputStream(), socket.getOutputStream(), socket);
        } catch (IOException | RuntimeException e) {
            synchronized (heldPortNames) {
                heldPortNames.remove(name);
            }
            throw new StarIOPortException("Cannot open " + name + ": " + e.getMessage());
        }
    }

    private static StarIOPort openUsb(String name, int timeout, Context context) throws IOException {
        String serial = name.substring(USB_PREFIX.length());
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Devices without permission or with a different serial number are skipped; the first
        // interface that has both a bulk IN and a bulk OUT endpoint is used.
        for (UsbDevice device : manager.getDeviceList().values()) {
            if (manager.hasPermission(device) == false || serial.equals(device.getSerialNumber()) == false) {
                continue;
            }
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                UsbEndpoint bulkIn = null;
                UsbEndpoint bulkOut = null;
                for (int e = 0; e < usbInterface.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = usbInterface.getEndpoint(e);
                    // Only bulk endpoints count, and if an interface has several in one direction,
                    // the last one wins.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                            bulkIn = endpoint;
                        } else {
                            bulkOut = endpoint;
                        }
                    }
                }
                if (bulkIn != null && bulkOut != null) {
                    // If openDevice returns null, openUsbInterface throws, and that ends the
                    // search without trying other devices.
                    StarIOPort port = openUsbInterface(name, timeout, manager.openDevice(device), usbInterface, bulkIn, bulkOut);
                    remember(context, USB_SERIAL_KEY, serial);
                    return port;
                }
            }
        }
        throw new IOException("no USB printer with serial number " + serial);
    }

    private static StarIOPort openUsbInterface(String name, int timeout, final UsbDeviceConnection usb, final UsbInterface usbInterface,
                                               final UsbEndpoint bulkIn, final UsbEndpoint bulkOut) throws IOException {
        if (usb == null) {
            throw new IOException("the USB printer cannot be opened");
        }
        // The interface is claimed with force set to true; if the claim still fails, the device is
        // closed before the error is thrown.
        if (usb.claimInterface(usbInterface, true) == false) {
            usb.close();
            throw new IOException("the USB printer's interface cannot be claimed");
        }

        InputStream input = new InputStream() {
            @Override
            public int read() {
                // The reader thread only calls the array form of read below.
                throw new UnsupportedOperationException();
            }

            @Override
            public int read(byte[] data, int offset, int size) {
                // A negative bulkTransfer result, which signals failure, becomes 0, so receive
                // keeps polling until the port is closed rather than ending on a timeout.
                return Math.max(0, usb.bulkTransfer(bulkIn, data, offset, size, USB_READ_TIMEOUT));
            }
        };
        OutputStream output = new OutputStream() {
            @Override
            public void write(int data) throws IOException {
                write(new byte[]{(byte) data}, 0, 1);
            }

            @Override
            public void write(byte[] data, int offset, int size) throws IOException {
                // bulkTransfer can send fewer bytes than asked, so the loop repeats until all are
                // sent; each attempt is bounded by the port timeout.
                while (size > 0) {
                    int written = usb.bulkTransfer(bulkOut, data, offset, size, timeout);
                    if (written < 0) {
                        throw new IOException("USB write failed");
                    }
                    offset += written;
                    size -= written;
                }
            }
        };
        return new StarIOPort(name, timeout, input, output, () -> {
            usb.releaseInterface(usbInterface);
            usb.close();
        });
    }

    private static void remember(Context context, String key, String value) {
        // apply writes in the background, so the value may not be on disk yet when getPort
        // returns.
        context.getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static void releasePort(StarIOPort port) throws StarIOPortException {
        // closed is set first so the reader stops at its next check; the name is freed before the
        // close, so it is freed even if the close throws.
        synchronized (port) {
            port.closed = true;
        }
        synchronized (heldPortNames) {
            heldPortNames.remove(port.portName);
        }
        try {
            // For sockets, closing makes a blocked read fail, and that ends the reader thread.
            port.connection.close();
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    private void receive(InputStream input) {
        byte[] chunk = new byte[1024];
        try {
            int size = 0;
            // The loop ends on end of stream (-1), on an IOException, or once the port is marked
            // closed; afterwards closed is set either way.
            while (size >= 0 && isOpen()) {
                size = input.read(chunk, 0, chunk.length);
                if (size > 0) {
                    synchronized (this) {
                        received.write(chunk, 0, size);
                    }
                }
            }
        } catch (IOException e) {
        }
        synchronized (this) {
            closed = true;
        }
    }

    private synchronized boolean isOpen() {
        return closed == false;
    }

    public String getPortName() {
        return portName;
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        try {
            output.write(data, offset, size);
            output.flush();
        } catch (IOException e) {
            throw new StarIOPortException("Cannot write to " + portName + ": " + e.getMessage());
        }
    }

    /**
     * Never blocks: it returns 0 while the port is open and nothing has arrived. For example, with
     * 5 bytes waiting and size 3, it copies 3 and keeps the last 2 for the next call.
     */
    public synchronized int readPort(byte[] data, int offset, int size) throws StarIOPortException {
        byte[] waiting = received.toByteArray();
        if (waiting.length == 0 && closed) {
            throw new StarIOPortException(portName + " is closed.");
        }

        int length = Math.min(size, waiting.length);
        System.arraycopy(waiting, 0, data, offset, length);
        received.reset();
        received.write(waiting, length, waiting.length - length);
        return length;
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        synchronized (this) {
            // Unread bytes are dropped, so the status reply starts at raw[0].
            received.reset();
        }
        byte[] command = StatusParser.getStatusCommand();
        writePort(command, 0, command.length);

        StarPrinterStatus status = new StarPrinterStatus();
        long deadline = System.currentTimeMillis() + timeout;
        // Only the header byte is asked for first; once it arrives, length becomes the full reply
        // size.
        int length = 1;
        while (status.rawLength < length) {
            int size = readPort(status.raw, status.rawLength, length - status.rawLength);
            // Nothing has come yet, so it polls every 10 ms until timeout ms after the command was
            // sent; an interrupt is swallowed and polling goes on.
            if (size == 0) {
                if (deadline < System.currentTimeMillis()) {
                    throw new StarIOPortException("No status reply from " + portName + ".");
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
                continue;
            }
            // Worked example: raw[0] = 0x23 gives (0x02 >> 1) | (0x20 >> 2) = 1 | 8 = 9, so
            // reading continues until 9 bytes are in raw. The largest possible value is 7 | 8 =
            // 15, which fits the 32-byte array.
            status.rawLength += size;
            // The first status byte holds the reply's length in bits 1 to 3 and bit 5.
            length = ((status.raw[0] & 0x0e) >> 1) | ((status.raw[0] & 0x20) >> 2);
        }

        StatusParser.parseStatusFull(status);
        return status;
    }
}
