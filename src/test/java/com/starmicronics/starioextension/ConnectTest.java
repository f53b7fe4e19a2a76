/*
 * Tests connect outcomes with PrinterTestBase's printer: a normal print and disconnect, no printer
 * at all, a listener that never replies, a port held by another manager, and a second connect on a
 * manager that is already connected.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class ConnectTest extends PrinterTestBase {
	@Test
	public void connectPrintAndDisconnect() throws Exception {
		StarIoExtManager manager = connect(StarIoExtManager.Type.Standard, TCP_PORT);
		byte[] receipt = "Coffee 3.00\n".getBytes(StandardCharsets.US_ASCII);
		manager.getPort().writePort(receipt, 0, receipt.length);
		waitFor(() -> Arrays.equals(receipt, printer.printed()));

		manager.disconnect(events);
		expect("onDisconnected");
		assertNull(manager.getPort());
		assertEquals(StarIoExtManager.PrinterStatus.Invalid, manager.getPrinterOnlineStatus());
		// The printed bytes stay the same after the disconnect, so nothing more was sent.
		assertArrayEquals(receipt, printer.printed());
	}

	@Test
	public void connectWithoutPrinterFails() throws Exception {
		printer.type("power off");
		manager(StarIoExtManager.Type.Standard, TCP_PORT).connect(events);
		expect("onConnected Failure");
	}

	@Test
	public void printerThatNeverAnswersStatusFails() throws Exception {
		printer.type("power off");
		// With the printer off, this socket takes its place on 9100; the OS completes the TCP
		// handshake from the backlog, but nothing ever replies, so connect fails within the 3000
		// ms timeout.
		try (ServerSocket silent = new ServerSocket(9100, 50, InetAddress.getLoopbackAddress())) {
			manager(StarIoExtManager.Type.Standard, TCP_PORT).connect(events);
			expect("onConnected Failure");
		}
	}

	@Test
	public void portHeldByAnotherManagerIsInUse() throws Exception {
		connect(StarIoExtManager.Type.Standard, TCP_PORT);
		// The first manager still holds the port name in StarIOPort's set, so this second open is
		// refused.
		manager(StarIoExtManager.Type.Standard, TCP_PORT).connect(events);
		expect("onConnected FailurePortInUse");
	}

	@Test
	public void secondConnectOnConnectedManagerIsRefused() throws Exception {
		StarIoExtManager manager = connect(StarIoExtManager.Type.Standard, TCP_PORT);
		manager.connect(events);
		expect("onConnected FailureInProcessOrConnected");
	}
}
