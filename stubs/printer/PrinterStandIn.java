/*
 * Printer stand-in, not a printer and not part of the library. A receipt printer is a device, so the
 * library's tests and example talk to this small program instead: it listens on loopback TCP (port 9100,
 * or -Dprinter.port=N), answers the status, barcode reader and firmware requests from its own state,
 * prints the print data it receives, and changes state on typed lines (see USAGE).
 * Run it with: java stubs/printer/PrinterStandIn.java
 */
package printer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * Imitates a receipt printer on loopback TCP: powerOn opens a server socket whose accept thread
 * hands each connection to serve, which reads chunks on its own thread and passes the buffered
 * bytes to handle. handle looks for the four request byte sequences, writes answer's reply for
 * each one found, passes the bytes between requests to print, and keeps a trailing partial request
 * in pending for the next read. type changes the state fields under the object's lock, and answer
 * reads them under the same lock, so status replies follow typed lines. powerOff closes the server
 * and each served link, and a later powerOn opens a new server.
 */
public class PrinterStandIn {
    private static final String USAGE = "type: cover open|close, paper ready|near-empty|empty, drawer open|close, "
            + "online, offline, power off|on, reader on|off, scan <text>";
    private static final byte[] STATUS_REQUEST = {0x10, 0x04, 0x04};
    private static final byte[] READER_STATUS_REQUEST = {0x1b, 0x1d, 0x42, 0x31};
    private static final byte[] READER_DATA_REQUEST = {0x1b, 0x1d, 0x42, 0x32};
    private static final byte[] FIRMWARE_REQUEST = {0x1b, 0x23, 0x2a, 0x0a, 0x00};
    private static final byte[][] REQUESTS = {STATUS_REQUEST, READER_STATUS_REQUEST, READER_DATA_REQUEST, FIRMWARE_REQUEST};

    private final int port;
    private final List<Closeable> links = new ArrayList<>();
    private final Deque<byte[]> scans = new ArrayDeque<>();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private ServerSocket server;
    private boolean offline;
    private boolean coverOpen;
    private boolean drawerOpen;
    private boolean readerConnected;
    private byte paperBits;

    public PrinterStandIn(int port) {
        this.port = port;
    }

    public static void main(String[] args) throws IOException {
        PrinterStandIn printer = new PrinterStandIn(Integer.getInteger("printer.port", 9100));
        printer.type("power on");
        System.out.println("printer stand-in on 127.0.0.1:" + printer.port + "; " + USAGE);
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null; line = console.readLine()) {
            printer.type(line.trim());
        }
        printer.type("power off");
    }

    public void type(String line) throws IOException {
        synchronized (this) {
            switch (line) {
                case "cover open": coverOpen = true; break;
                case "cover close": coverOpen = false; break;
                case "paper ready": paperBits = 0; break;
                case "paper near-empty": paperBits = 0x04; break;
                case "paper empty": paperBits = 0x0c; break;
                case "drawer open": drawerOpen = true; break;
                case "drawer close": drawerOpen = false; break;
                case "online": offline = false; break;
                case "offline": offline = true; break;
                case "reader on": readerConnected = true; break;
                case "reader off": readerConnected = false; break;
                case "power off": powerOff(); break;
                case "power on": powerOn(); break;
                default:
                    if (line.startsWith("scan ") == false) {
                        System.out.println("printer: unknown line; " + USAGE);
                        return;
                    }
                    scans.add(line.substring(5).getBytes(StandardCharsets.UTF_8));
            }
        }
        System.out.println("printer: " + line);
    }

    public synchronized byte[] printed() {
        return printed.toByteArray();
    }

    private synchronized void powerOn() throws IOException {
        if (server != null) {
            return;
        }
        ServerSocket listening = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        server = listening;
        new Thread(() -> {
            try {
                while (true) {
                    Socket socket = listening.accept();
                    serve(socket.getInputStream(), socket.getOutputStream(), socket);
                }
            } catch (IOException e) {
            }
        }).start();
    }

    private synchronized void powerOff() {
        links.add(server);
        server = null;
        for (Closeable link : links) {
            try {
                if (link != null) {
                    link.close();
                }
            } catch (IOException e) {
            }
        }
        links.clear();
    }

    /** Serves one link to the printer, such as an accepted socket; power off closes it. */
    public synchronized void serve(InputStream in, OutputStream out, Closeable link) {
        links.add(link);
        new Thread(() -> {
            ByteArrayOutputStream pending = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            try {
                for (int size = in.read(chunk); size >= 0; size = in.read(chunk)) {
                    pending.write(chunk, 0, size);
                    handle(pending, out);
                }
            } catch (IOException e) {
            }
            try {
                link.close();
            } catch (IOException e) {
            }
        }).start();
    }

    private void handle(ByteArrayOutputStream pending, OutputStream out) throws IOException {
        byte[] data = pending.toByteArray();
        int start = 0;
        int i = 0;
        scan:
        while (i < data.length) {
            for (byte[] request : REQUESTS) {
                int size = Math.min(request.length, data.length - i);
                if (Arrays.equals(data, i, i + size, request, 0, size)) {
                    if (size < request.length) {
                        break scan;
                    }
                    print(data, start, i);
                    out.write(answer(request));
                    out.flush();
                    i += size;
                    start = i;
                    continue scan;
                }
            }
            i++;
        }
        print(data, start, i);
        pending.reset();
        pending.write(data, i, data.length - i);
    }

    private synchronized byte[] answer(byte[] request) {
        if (request == STATUS_REQUEST) {
            byte flags = (byte) ((coverOpen ? 0x20 : 0) | (offline ? 0x08 : 0) | (drawerOpen ? 0x04 : 0));
            return new byte[]{0x23, 0x00, flags, 0x00, 0x00, paperBits, 0x00, 0x00, 0x00};
        }
        if (request == READER_STATUS_REQUEST) {
            int bits = readerConnected ? (scans.isEmpty() ? 0x02 : 0x03) : 0x00;
            return new byte[]{0x1b, 0x1d, 0x42, 0x31, (byte) bits};
        }
        if (request == READER_DATA_REQUEST) {
            byte[] scan = readerConnected && scans.isEmpty() == false ? scans.poll() : new byte[0];
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            reply.writeBytes(new byte[]{0x1b, 0x1d, 0x42, 0x32, (byte) scan.length, (byte) (scan.length >> 8)});
            reply.writeBytes(scan);
            return reply.toByteArray();
        }
        return "PrinterStandInVer1.0\n\0".getBytes(StandardCharsets.US_ASCII);
    }

    private synchronized void print(byte[] data, int from, int to) {
        if (from == to) {
            return;
        }
        printed.write(data, from, to - from);
        StringBuilder text = new StringBuilder();
        for (int i = from; i < to; i++) {
            int value = data[i] & 0xff;
            text.append(value == '\n' || (value >= 0x20 && value < 0x7f) ? String.valueOf((char) value) : String.format("[%02X]", value));
        }
        System.out.println("printer: printed " + (to - from) + " bytes:\n" + text);
    }
}
