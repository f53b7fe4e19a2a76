/*
 * Tests a Bluetooth printer reached through PrinterExample.joinBluetooth: printing, cover events,
 * storing the address in preferences, and a switch from an autoswitch TCP name to the remembered
 * Bluetooth address.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;

import example.PrinterExample;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BluetoothTest extends PrinterTestBase {
	@Test
	public void bluetoothPrinterConnectsPrintsAndReportsStatus() throws Exception {
		PrinterExample.joinBluetooth(ADDRESS);
		StarIoExtManager manager = connect(StarIoExtManager.Type.Standard, ADDRESS);
		expect("onPrinterOnline");

		byte[] receipt = "Tea 2.50\n".getBytes(StandardCharsets.US_ASCII);
		manager.getPort().writePort(receipt, 0, receipt.length);
		waitFor(() -> Arrays.equals(receipt, printer.printed()));
		printer.type("cover open");
		expect("onPrinterCoverOpen");
		// StarIOPort.getPort stored this after the Bluetooth connect, under the preference file
		// and key it uses.
		assertEquals(ADDRESS, RuntimeEnvironment.getApplication().getSharedPreferences("stario_preference_key", 0)
				.getString("bluetooth_address_key", null));
	}

	@Test
	public void autoswitchMovesFromTcpToRememberedBluetoothPrinter() throws Exception {
		PrinterExample.joinBluetooth(ADDRESS);
		// commit stores the address synchronously before the manager starts, just as an earlier
		// Bluetooth connection would have.
		RuntimeEnvironment.getApplication().getSharedPreferences("stario_preference_key", 0).edit()
				.putString("bluetooth_address_key", ADDRESS).commit();

		StarIoExtManager manager = connect(StarIoExtManager.Type.Standard, "autoswitch:" + TCP_PORT);
		// The test passes once the manager's port is the Bluetooth address; a cover event then
		// shows that status still arrives over the new port.
		waitFor(() -> manager.getPort() != null && ADDRESS.equals(manager.getPort().getPortName()));
		printer.type("cover open");
		expect("onPrinterCoverOpen");
	}
}
