/*
 * Tests barcode reader events against PrinterTestBase's printer: the reader being switched on and
 * off, scans with and without printer status events, and data replies that are padded or dropped
 * on their way over Bluetooth.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import example.PrinterExample;
import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.function.UnaryOperator;

public class BarcodeReaderTest extends PrinterTestBase {
	private static final byte[] DATA_REPLY_HEADER = {0x1b, 0x1d, 0x42, 0x32};

	@Test
	public void readerConnectsScansAndDisconnects() throws Exception {
		StarIoExtManager manager = connect(StarIoExtManager.Type.WithBarcodeReader, TCP_PORT);
		// The reader is off when the connection starts, so the first reader event is a disconnect.
		expect("onBarcodeReaderDisconnect");

		printer.type("reader on");
		expect("onBarcodeReaderConnect");
		printer.type("scan 4901234567894");
		printer.type("scan ABC-123");
		expect("onBarcodeDataReceive 4901234567894", "onBarcodeDataReceive ABC-123");

		printer.type("reader off");
		expect("onBarcodeReaderDisconnect");
		assertEquals(StarIoExtManager.BarcodeReaderStatus.Disconnect, manager.getBarcodeReaderConnectStatus());
	}

	@Test
	public void onlyBarcodeReaderScansWithoutPrinterStatus() throws Exception {
		// The reader is switched on and a scan is made before connecting, so both must be reported
		// once the manager connects.
		printer.type("reader on");
		printer.type("scan 123");
		connect(StarIoExtManager.Type.OnlyBarcodeReader, TCP_PORT);
		expect("onBarcodeReaderConnect", "onBarcodeDataReceive 123");

		for (String statusEvent : new String[]{"onPrinter", "onCashDrawer", "onStatusUpdate"}) {
			// A wait of 0 still idles and searches at least once, so any queued status event would
			// be found.
			assertNull(events.await(statusEvent, 0));
		}
	}

	@Test
	public void scanFollowedByMoreBytesIsDeliveredAsAnnounced() throws Exception {
		// Arrays.copyOf pads the reply with one zero byte, so the scan must come through with the
		// extra byte left out.
		joinBluetoothChangingDataReplies(reply -> Arrays.copyOf(reply, reply.length + 1));
		connect(StarIoExtManager.Type.OnlyBarcodeReader, ADDRESS);
		printer.type("reader on");
		printer.type("scan ABC-123");
		expect("onBarcodeDataReceive ABC-123");
	}

	@Test
	public void lostDataReplyDoesNotStopStatusWatch() throws Exception {
		// Each data reply is replaced with no bytes, so the scan never arrives; the test then
		// checks that cover events still do.
		joinBluetoothChangingDataReplies(reply -> new byte[0]);
		connect(StarIoExtManager.Type.WithBarcodeReader, ADDRESS);
		printer.type("reader on");
		printer.type("scan ABC-123");
		expect("onBarcodeReaderConnect");
		// "none" matches no event, so this only lets the manager run for one second.
		events.await("none", 1000);

		printer.type("cover open");
		expect("onPrinterCoverOpen");
	}

	/** Joins Robolectric's Bluetooth socket to the stand-in, passing each barcode data reply through change. */
	private void joinBluetoothChangingDataReplies(UnaryOperator<byte[]> change) throws IOException {
		ShadowBluetoothSocket bluetooth = PrinterExample.bluetoothSocket(ADDRESS);
		FilterOutputStream replies = new FilterOutputStream(bluetooth.getInputStreamFeeder()) {
			@Override
			public void write(byte[] reply, int offset, int size) throws IOException {
				byte[] bytes = Arrays.copyOfRange(reply, offset, offset + size);
				// Only replies that start with the 4-byte data header are changed; replies shorter
				// than 4 bytes compare ranges of different lengths and pass through unchanged.
				// Single-byte writes go through FilterOutputStream.write(int) and are never
				// changed.
				out.write(Arrays.equals(bytes, 0, Math.min(size, 4), DATA_REPLY_HEADER, 0, 4) ? change.apply(bytes) : bytes);
			}
		};
		// Every reply that the printer writes to replies passes through the filter before it
		// becomes the socket's input.
		printer.serve(bluetooth.getOutputStreamSink(), replies, replies);
	}
}
