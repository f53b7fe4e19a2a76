/*
 * Follows status events as the printer changes: each typed change must produce its event and a new
 * status text, and the manager's getters must agree. Also covers the drawer polarity setting and a
 * printer that is lost and found again.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StatusWatchTest extends PrinterTestBase {
	@Test
	public void statusEventsFollowThePrinter() throws Exception {
		StarIoExtManager manager = connect(StarIoExtManager.Type.Standard, TCP_PORT);
		// These events describe the printer's state at connect time, followed by a status text of
		// all zeros.
		expect("onPrinterOnline", "onPrinterPaperReady", "onPrinterCoverClose", "onCashDrawerClose", "onStatusUpdate 00000000");

		printer.type("cover open");
		// Conditions build up: each later status text keeps the earlier ones and differs from the
		// previous text only by the new change.
		expect("onPrinterCoverOpen", "onStatusUpdate 20000000");
		printer.type("paper near-empty");
		expect("onPrinterPaperNearEmpty", "onStatusUpdate 20000004");
		printer.type("paper empty");
		expect("onPrinterPaperEmpty", "onStatusUpdate 2000000C");
		printer.type("drawer open");
		expect("onCashDrawerOpen", "onStatusUpdate 2400000C");
		printer.type("offline");
		expect("onPrinterOffline", "onStatusUpdate 2C00000C");

		assertEquals(StarIoExtManager.PrinterStatus.Offline, manager.getPrinterOnlineStatus());
		assertEquals(StarIoExtManager.PrinterPaperStatus.Empty, manager.getPrinterPaperReadyStatus());
		assertEquals(StarIoExtManager.PrinterCoverStatus.Open, manager.getPrinterCoverOpenStatus());
		assertEquals(StarIoExtManager.CashDrawerStatus.Open, manager.getCashDrawerOpenStatus());

		printer.type("online");
		printer.type("cover close");
		expect("onPrinterOnline", "onPrinterCoverClose");
	}

	@Test
	public void drawerOpenActiveLowReversesOpenAndClose() throws Exception {
		StarIoExtManager manager = manager(StarIoExtManager.Type.Standard, TCP_PORT);
		// The polarity must be set before connecting, so that the very first drawer report already
		// uses it.
		manager.setCashDrawerOpenActiveHigh(false);
		manager.connect(events);
		// With active-high off, the closed drawer at connect time is reported as open, and opening
		// it below is reported as closed.
		expect("onConnected Success", "onCashDrawerOpen");

		printer.type("drawer open");
		expect("onCashDrawerClose");
		assertEquals(StarIoExtManager.CashDrawerStatus.Close, manager.getCashDrawerOpenStatus());
	}

	@Test
	public void printerLostAndFound() throws Exception {
		connect(StarIoExtManager.Type.Standard, TCP_PORT);
		expect("onStatusUpdate 00000000");

		printer.type("power off");
		// When the printer powers off, the printer is reported lost; powering it back on brings a
		// reconnect followed by a fresh online status.
		expect("onPrinterImpossible", "onStatusUpdate 08000000", "onAccessoryDisconnect", "onAccessoryConnectFailure");

		printer.type("power on");
		expect("onAccessoryConnectSuccess", "onPrinterOnline", "onStatusUpdate 00000000");
	}
}
