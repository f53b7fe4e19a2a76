/*
 * Base for the manager tests. Each test powers on a PrinterStandIn on port 9100, which is the port
 * StarIOPort uses for TCP, and every manager made through manager() shares one EventPrinter.
 * expect and waitFor both idle the main looper through await, so events are delivered while a test
 * waits. After each test, every manager is disconnected and the printer is powered off.
 */
package com.starmicronics.starioextension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import example.PrinterExample.EventPrinter;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import printer.PrinterStandIn;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Starts the printer stand-in on loopback, and disconnects every manager a test made. */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTestBase {
	static final String TCP_PORT = "TCP:127.0.0.1";
	static final String ADDRESS = "00:11:22:33:44:55";

	final PrinterStandIn printer = new PrinterStandIn(9100);
	/**
	 * One queue for all managers in a test, so an event from any of them can satisfy expect.
	 */
	final EventPrinter events = new EventPrinter();
	private final List<StarIoExtManager> managers = new ArrayList<>();

	@Before
	public void powerOn() throws IOException {
		printer.type("power on");
	}

	@After
	public void disconnectAll() throws Exception {
		// Every manager is disconnected, even one whose connect failed, and each must still report
		// onDisconnected within the wait.
		for (StarIoExtManager manager : managers) {
			manager.disconnect(events);
			expect("onDisconnected");
		}
		printer.type("power off");
	}

	StarIoExtManager manager(StarIoExtManager.Type type, String portName) {
		// The 3000 ms timeout keeps failure cases well inside expect's 15 s wait.
		StarIoExtManager manager = new StarIoExtManager(type, portName, "", 3000, RuntimeEnvironment.getApplication());
		manager.setListener(events);
		managers.add(manager);
		return manager;
	}

	StarIoExtManager connect(StarIoExtManager.Type type, String portName) throws InterruptedException {
		StarIoExtManager manager = manager(type, portName);
		manager.connect(events);
		expect("onConnected Success");
		return manager;
	}

	void expect(String... expected) throws InterruptedException {
		for (String event : expected) {
			// await searches the whole queue, so expect checks that each event arrives, but not
			// the order between different events.
			assertEquals(event, events.await(event, 15000));
		}
	}

	void waitFor(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 15000;
		while (condition.getAsBoolean() == false && System.currentTimeMillis() < deadline) {
			// "none" matches no event, so this only delivers queued events for 50 ms between
			// checks of the condition.
			events.await("none", 50);
		}
		assertTrue(condition.getAsBoolean());
	}
}
