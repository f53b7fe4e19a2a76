package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class BarcodeReaderTest extends PrinterTestBase {
	@Test
	public void readerConnectsScansAndDisconnects() throws Exception {
		StarIoExtManager manager = connect(StarIoExtManager.Type.WithBarcodeReader, TCP_PORT);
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
		printer.type("reader on");
		printer.type("scan 123");
		connect(StarIoExtManager.Type.OnlyBarcodeReader, TCP_PORT);
		expect("onBarcodeReaderConnect", "onBarcodeDataReceive 123");

		for (String statusEvent : new String[]{"onPrinter", "onCashDrawer", "onStatusUpdate"}) {
			assertNull(events.await(statusEvent, 0));
		}
	}
}
