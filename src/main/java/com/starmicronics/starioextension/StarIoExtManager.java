/*
 * Keeps one StarIOPort open to a Star device, polls it from background threads, and turns changes
 * in printer, paper, cover, drawer and barcode-reader state into listener callbacks posted on a
 * Handler. connect and disconnect each start a short thread that opens or releases the port and
 * then posts a ConnectionTask. A successful open calls startWorkers, which picks the polling
 * threads by Type and, for "autoswitch:" names, a port-search thread. All port access is
 * synchronized on the manager, and every worker stops once either its own flag or the shared
 * active flag is cleared. A poll failure starts ReconnectThread, which runs a non-forced
 * disconnect; its request's onDisconnected starts ConnectThread, which retries openPort until it
 * succeeds.
 */
package com.starmicronics.starioextension;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class StarIoExtManager {
	
	// A port name starting with "autoswitch:" enables automatic switching between ports.
	private static final String AUTOSWITCH_PREFIX = "autoswitch:";
	/**
	 * Port names are lower-cased with Locale.ENGLISH before they are compared, so these prefixes
	 * must stay lowercase; getPortCandidates upper-cases the USB prefix when it builds a name.
	 */
	private static final String TCP_PREFIX = "tcp:";
	private static final String USB_PREFIX = "usb:";
	private static final String EMPTY_PREFIX = "";
	
	/**
	 * Preferences file and keys that getPortCandidates reads to build fallback port names; a key
	 * that is not set is skipped.
	 */
	private static final String PREFERENCE_FILE_KEY = "stario_preference_key";
	private static final String USB_SERIAL_KEY = "usb_serial_number_key";
	private static final String BLUETOOTH_ADDRESS_KEY = "bluetooth_address_key";
	
	/**
	 * Chooses the workers: Standard runs only status polling, OnlyBarcodeReader runs only barcode
	 * polling, and WithBarcodeReader runs both.
	 */
	public enum Type { Standard, WithBarcodeReader, OnlyBarcodeReader }
	/**
	 * Invalid means not polled yet or reset by a disconnect; Impossible means the port failed
	 * while the manager was active.
	 */
	public enum PrinterStatus { Invalid, Impossible, Online, Offline }
	public enum PrinterPaperStatus { Invalid, Impossible, Ready, NearEmpty, Empty }
	public enum PrinterCoverStatus { Invalid, Impossible, Open, Close }
	public enum CashDrawerStatus { Invalid, Impossible, Open, Close }
	public enum BarcodeReaderStatus { Invalid, Impossible, Connect, Disconnect }

	/**
	 * Each value maps to one listener method in EventTask.run; Updated carries hex text and
	 * BarcodeDataReceive carries bytes.
	 */
	private enum ManagerEvent {
		PrinterImpossible,
		AccessoryConnectSuccess,
		AccessoryConnectFailure,
		AccessoryDisconnect,
		PrinterOnline,
		PrinterOffline,
		PrinterPaperReady,
		PrinterPaperNearEmpty,
		PrinterPaperEmpty,
		PrinterCoverOpen,
		PrinterCoverClose,
		CashDrawerOpen,
		CashDrawerClose,
		BarcodeReaderImpossible,
		BarcodeReaderConnect,
		BarcodeReaderDisconnect,
		BarcodeDataReceive,
		Updated
	}

	private Type type;
	/**
	 * portName is the name as the caller gave it, possibly with the autoswitch prefix;
	 * currentPortName is what the open port reports and changes when the search thread switches
	 * ports.
	 */
	private String portName;
	private String currentPortName;
	private String portSettings;
	private int timeout;
	private Context context;
	private StarIoExtManagerListener eventListener = null;
	/**
	 * Null means closed; read and replaced only while holding the manager's monitor.
	 */
	private StarIOPort port = null;
	/**
	 * Master switch: true from a connect attempt until it fails or a forced disconnect. Workers
	 * and EventTask both check it, so clearing it silences everything.
	 */
	private boolean active = false;
	private PrinterStatus printerStatus = PrinterStatus.Invalid;
	private PrinterPaperStatus printerPaperStatus = PrinterPaperStatus.Invalid;
	private PrinterCoverStatus printerCoverStatus = PrinterCoverStatus.Invalid;
	private CashDrawerStatus cashDrawerStatus = CashDrawerStatus.Invalid;
	private BarcodeReaderStatus barcodeReaderStatus = BarcodeReaderStatus.Invalid;
	/**
	 * The no-argument constructor binds to the looper of the thread that built the manager, so
	 * every callback runs on that thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Polarity of the drawer sensor: the drawer counts as open when compulsionSwitch equals this
	 * value.
	 */
	private boolean cashDrawerOpenActiveHigh = true;
	private ConnectThread connectThread = null;
	private PrinterStatusThread printerStatusThread = null;
	private BarcodeReaderThread barcodeReaderThread = null;
	private ReconnectThread reconnectThread = null;
	private PortSearchThread portSearchThread = null;
	/**
	 * Shared with ConnectionTask and held while any listener method runs, so callbacks never
	 * overlap with each other or with setListener.
	 */
	private final Object lock = new Object();

	/**
	 * Passed with the Disconnect event of every non-forced disconnect; its onDisconnected starts
	 * the retry loop.
	 */
	private ConnectionRequest disconnectRequest = new ConnectionRequest(new ConnectionCallback() { 
		@Override
		public void onDisconnected() {
			// A ConnectThread that is still retrying is reused, so two threads never race on
			// openPort.
			if (connectThread != null && connectThread.isRunning()) {
				return;
			}

			connectThread = new ConnectThread();
			connectThread.start();
		}
	});
	
	/**
	 * Only stores the settings; nothing is opened until connect.
	 */
	public StarIoExtManager(Type type, String portName, String portSettings, int timeout, Context context) {
		this.type = type;
		this.portName = portName;
		this.portSettings = portSettings;
		this.timeout = timeout;
		this.context = context;
	}
	
	/**
	 * Returns 0 on success or when a port is already open, -100 when the port is in use, and -1
	 * for any other failure. Holds the manager's monitor while it touches port.
	 */
	private int openPort(boolean doConnectAccessory) {
		synchronized(this) {
			// An already-open port counts as success, but returning here skips startWorkers, so
			// only the call that actually opens the port launches workers.
			if (port != null) {
				return 0;
			}

			try {
				port = StarIOPort.getPort(portName, portSettings, timeout, context);
				currentPortName = port.getPortName(); // Remember the name of the port actually opened.

				// An open port that answers with an empty status is treated as a failure, so it is
				// released instead of being kept.
				StarPrinterStatus status = port.retreiveStatus();
				if (status.rawLength == 0) {
					throw new StarIOPortException("Status Length is 0.");
				}

				// Barcode types send the status request once right after opening.
				if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
					port.writePort(new byte[]{0x1b, 0x1d, 0x42, 0x31}, 0, 4);
				}
			}
			catch (StarIOPortException e) {
				// Releases a half-opened port so the next attempt starts from null again.
				if (port != null) {
					try { StarIOPort.releasePort(port); } catch (StarIOPortException p) {}
					port = null;
				}
				// Only ConnectThread passes true; startConnect passes false, so the first connect
				// never raises accessory events.
				if (doConnectAccessory == true) {
					if (portName.toLowerCase(Locale.ENGLISH).startsWith(EMPTY_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)){
						EventTask task = new EventTask(ManagerEvent.AccessoryConnectFailure);
						handler.post(task);
					}
				}
				
				// Error code -100 means the port is in use.
				if(e.getErrorCode() == -100) {
					return -100;
				}
				return -1;
			}
		}
		if (doConnectAccessory == true) {
			if (portName.toLowerCase(Locale.ENGLISH).startsWith(EMPTY_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
				EventTask task = new EventTask(ManagerEvent.AccessoryConnectSuccess);			
				handler.post(task);
			}
		}

		// Called outside the monitor; each worker takes the monitor on its own when it polls.
		startWorkers();
		
		return 0;
	}
	
	/**
	 * Builds the 8-digit status word from the cached fields. Offline keeps the 0x08000000 starting
	 * value and every other state clears it. Impossible sends 0x08000000 alone. Example: Online,
	 * paper Empty, drawer Open gives 0xc | 0x04000000 = "0400000C"; Offline with NearEmpty gives
	 * "08000004".
	 */
	private void postStatusUpdate() {
		int code = 0x08000000;
		
		if (printerStatus != PrinterStatus.Impossible) {
			if (printerStatus != PrinterStatus.Offline) {
				code = 0;
			}
			
			if (printerPaperStatus == PrinterPaperStatus.Empty) {
				code |= 0xc;
			}
			else if (printerPaperStatus == PrinterPaperStatus.NearEmpty) {
				code |= 0x4;
			}

			if (printerCoverStatus == PrinterCoverStatus.Open) {
				code |= 0x20000000;
			}
			
			if (cashDrawerStatus == CashDrawerStatus.Open) {
				code |= 0x04000000;
			}
		}
		
		EventTask task = new EventTask(ManagerEvent.Updated);
		task.setText(String.format("%08X", code));
		handler.post(task);
	}

	/**
	 * Reports the reader as Impossible only once per outage. Only the OnlyBarcodeReader type
	 * schedules a reconnect here; the other types reconnect through PrinterStatusThread's failure
	 * path.
	 */
	private void onBarcodeThreadStopped(BarcodeReaderThread thread) {
		if (thread.isRunning() && barcodeReaderStatus != BarcodeReaderStatus.Impossible) {
			barcodeReaderStatus = BarcodeReaderStatus.Impossible;

			EventTask task = new EventTask(ManagerEvent.BarcodeReaderImpossible);
			handler.post(task);

			if (type == Type.OnlyBarcodeReader) {
				// ReconnectThread is not a WorkerThread, so joinThreads() does not stop it.
				if (reconnectThread == null || reconnectThread.isAlive() == false) {
					reconnectThread = new ReconnectThread();
					reconnectThread.start();
				}
			}
		}
	}

	/**
	 * A second call while active fails at once with ConnectFailureInProcess. active is set before
	 * the thread starts, so overlapping calls are refused.
	 */
	private void startConnect(final ConnectionRequest request) {
		if (active == true) {
			ConnectionTask event = new ConnectionTask(ConnectionTask.Event.ConnectFailureInProcess, request, lock);
			handler.post(event);

			return;
		}
		
		active = true;

		// Open StarIOPort
		new Thread() {
			@Override
			public void run() {
				int result = openPort(false);
				
				if (result == 0){
					ConnectionTask event = new ConnectionTask(ConnectionTask.Event.ConnectSuccess, request, lock);
					handler.post(event);
				}
				else {
					ConnectionTask event;

					if(result == -100){
						event = new ConnectionTask(ConnectionTask.Event.ConnectFailureInUse, request, lock);
					}
					else{
						event = new ConnectionTask(ConnectionTask.Event.ConnectFailure, request, lock);
					}

					handler.post(event);
					// Cleared only on failure, so a later connect can try again; on success it
					// stays true until a forced disconnect.
					active = false;
				}
			}
		}
		.start();
	}

	/**
	 * force is true for the public disconnect and false for ReconnectThread. Forced runs clear
	 * active first, which stops every worker. Non-forced runs keep active, so their Impossible
	 * events reach the listener before the retry loop starts.
	 */
	private void startDisconnect(final boolean force, final ConnectionRequest request) {
		if (force == true) {
			active = false;
		}

		new Thread() {
			@Override
			public void run() {
				// The connect loop is joined first so it cannot open a new port after this thread
				// releases the old one.
				if (force == true) {
					// Wait until connectThread is finished
					joinThreads(connectThread);
					connectThread = null;
				}

				// Workers are stopped before the port is released so none of them polls a closed
				// port.
				stopWorkers();
				
				synchronized(StarIoExtManager.this) {
					if (port != null) {
						try { StarIOPort.releasePort(port); } catch (StarIOPortException p) {}
						port = null;
					}
				}
				
				// EventTask drops events while active is false, so these notifications are only
				// sent when the disconnect is not forced.
				if ((type == Type.Standard || type == Type.WithBarcodeReader) && (force == false)) {
					if (printerStatus != PrinterStatus.Impossible) {
						printerStatus = PrinterStatus.Impossible;

						printerPaperStatus = PrinterPaperStatus.Impossible;
						printerCoverStatus = PrinterCoverStatus.Impossible;
						cashDrawerStatus = CashDrawerStatus.Impossible;

						EventTask task = new EventTask(ManagerEvent.PrinterImpossible);
						handler.post(task);

						postStatusUpdate();
					}
				}
				
				if ((type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) && (force == false)) {
					if (barcodeReaderStatus != BarcodeReaderStatus.Impossible) {
						barcodeReaderStatus = BarcodeReaderStatus.Impossible;

						EventTask task = new EventTask(ManagerEvent.BarcodeReaderImpossible);
						handler.post(task);
					}
				}
				
				// Resets all fields to Invalid after any Impossible notice, so the getters return
				// Invalid during reconnection and the next failure reports Impossible again.
				printerStatus = PrinterStatus.Invalid;
				printerPaperStatus = PrinterPaperStatus.Invalid;
				printerCoverStatus = PrinterCoverStatus.Invalid;
				cashDrawerStatus = CashDrawerStatus.Invalid;
				barcodeReaderStatus = BarcodeReaderStatus.Invalid;
				
				if ((portName.toLowerCase(Locale.ENGLISH).startsWith(EMPTY_PREFIX) || portName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) && (force == false)) {
					EventTask task = new EventTask(ManagerEvent.AccessoryDisconnect);
					handler.post(task);
				}
				
				// Posted last on the same Handler, so the request's callback runs after the state
				// events posted above.
				ConnectionTask event = new ConnectionTask(ConnectionTask.Event.Disconnect, request, lock);
				handler.post(event);
			}
		}
		.start();
	}

	/**
	 * Signals every worker before joining any, so they wind down in parallel. Null entries are
	 * skipped, and an interrupted join moves on to the next thread.
	 */
	private void joinThreads(WorkerThread... workers) {
		for (WorkerThread worker : workers) {
			if (worker != null) {
				worker.setRunning(false);
			}
		}

		for(WorkerThread worker : workers) {
			if(worker != null) {
				try {
					worker.join();
				}
				catch(InterruptedException e) {}
			}
		}
	}

	private class WorkerThread extends Thread {
		protected boolean running = true;

		/**
		 * Sleeps in 10 ms steps and returns early once the thread is stopped, so a stop request
		 * waits about 10 ms rather than a whole period. It does not rely on Thread.interrupt.
		 */
		protected void sleepInterruptibly(int milliSecond) {
			long now = System.currentTimeMillis();
			while(isRunning()) {
				if(milliSecond <= System.currentTimeMillis() - now) {
					break;
				}
				try {
					sleep(10);
				}
				catch(InterruptedException e) {}
			}
		}

		synchronized void setRunning(boolean running) {
			this.running = running;
		}

		/**
		 * Combining the thread's own flag with the shared active flag lets one assignment to
		 * active stop every worker.
		 */
		synchronized boolean isRunning() {
			return this.running && active;
		}
	}

	private class PrinterStatusThread extends WorkerThread {
		// milli seconds
		private final int SLEEP_TIME = 1000;
		/**
		 * Every five minutes a status word is posted even if nothing changed.
		 */
		private final int STATUS_REPEAT_TIME = 1000 * 60 * 5;
		
		@Override
		public void run() {
			boolean eventHappened = false;
			long statusUpdateTime = System.currentTimeMillis();
			
			while (isRunning()) {
				// Holds the manager's monitor for the whole poll so the port cannot be released or
				// swapped in the middle of a read.
				synchronized(StarIoExtManager.this) {
					eventHappened = false;
					
					try {
						if (port != null) {
							StarPrinterStatus status = port.retreiveStatus();

							if (status.rawLength == 0) {
								throw new StarIOPortException("Status Length is 0.");
							}
					
							if (status.offline == false) {
								if (printerStatus != PrinterStatus.Online) {
									printerStatus = PrinterStatus.Online;
									
									EventTask task = new EventTask(ManagerEvent.PrinterOnline);						
									handler.post(task);
									
									eventHappened = true;
								}
							}
							else {
								if (printerStatus != PrinterStatus.Offline) {
									printerStatus = PrinterStatus.Offline;
									
									EventTask task = new EventTask(ManagerEvent.PrinterOffline);								
									handler.post(task);
									
									eventHappened = true;
								}
							}

							if (status.rawLength != 0) {
								// Empty takes precedence over near-empty, and either near-empty
								// sensor is enough.
								if (status.receiptPaperEmpty == true) {
									if (printerPaperStatus != PrinterPaperStatus.Empty) {
										printerPaperStatus = PrinterPaperStatus.Empty;
										
										EventTask task = new EventTask(ManagerEvent.PrinterPaperEmpty);
										handler.post(task);
										
										eventHappened = true;
									}
								}
								else if (status.receiptPaperNearEmptyInner == true || status.receiptPaperNearEmptyOuter == true) {
									if (printerPaperStatus != PrinterPaperStatus.NearEmpty) {
										printerPaperStatus = PrinterPaperStatus.NearEmpty;
										
										EventTask task = new EventTask(ManagerEvent.PrinterPaperNearEmpty);									
										handler.post(task);
										
										eventHappened = true;
									}
								}
								else {
									if (printerPaperStatus != PrinterPaperStatus.Ready) {
										printerPaperStatus = PrinterPaperStatus.Ready;
										
										EventTask task = new EventTask(ManagerEvent.PrinterPaperReady);									
										handler.post(task);
										
										eventHappened = true;
									}
								}
								
								if (status.coverOpen == true) {
									if (printerCoverStatus != PrinterCoverStatus.Open) {
										printerCoverStatus = PrinterCoverStatus.Open;
										
										EventTask task = new EventTask(ManagerEvent.PrinterCoverOpen);
										handler.post(task);
										
										eventHappened = true;
									}
								}
								else {
									if (printerCoverStatus != PrinterCoverStatus.Close) {
										printerCoverStatus = PrinterCoverStatus.Close;
										
										EventTask task = new EventTask(ManagerEvent.PrinterCoverClose);							
										handler.post(task);
										
										eventHappened = true;
									}
								}
								
								// Example: with active-high set to false, a compulsionSwitch of
								// false reports the drawer Open.
								if (status.compulsionSwitch == cashDrawerOpenActiveHigh) {
									if (cashDrawerStatus != CashDrawerStatus.Open) {
										cashDrawerStatus = CashDrawerStatus.Open;
										
										EventTask task = new EventTask(ManagerEvent.CashDrawerOpen);
										handler.post(task);
										
										eventHappened = true;
									}
								}
								else {
									if (cashDrawerStatus != CashDrawerStatus.Close) {
										cashDrawerStatus = CashDrawerStatus.Close;
										
										EventTask task = new EventTask(ManagerEvent.CashDrawerClose);							
										handler.post(task);
										
										eventHappened = true;
									}
								}
							}
						}
					}  
					catch (StarIOPortException e) {
						// A failure raised after a stop was requested is not reported, so a
						// deliberate disconnect does not look like a fault.
						if (isRunning()) {
							if (printerStatus != PrinterStatus.Impossible) {
								printerStatus = PrinterStatus.Impossible;
								
								printerPaperStatus = PrinterPaperStatus.Impossible;
								printerCoverStatus = PrinterCoverStatus.Impossible;
								cashDrawerStatus = CashDrawerStatus.Impossible;
								
								EventTask task = new EventTask(ManagerEvent.PrinterImpossible);
								handler.post(task);
								
								eventHappened = true;
								
								// The isAlive check keeps a second reconnect from starting while
								// one is still running.
								if (reconnectThread == null || reconnectThread.isAlive() == false) {
									reconnectThread = new ReconnectThread();
									reconnectThread.start();
								}
							}
						}
					}
					
					if (System.currentTimeMillis() - statusUpdateTime >= STATUS_REPEAT_TIME) {
						eventHappened = true;
					}
					
					if (eventHappened == true) {
						postStatusUpdate();					
						statusUpdateTime = System.currentTimeMillis();
					}
				}
				
				// Sleeps outside the monitor so other threads can take it between polls.
				sleepInterruptibly(SLEEP_TIME);
			}
		}
	}

	private class BarcodeReaderThread extends WorkerThread {
		/**
		 * Polls every 200 ms and waits up to 1 s for each reply stage. On USB, stale input is
		 * drained until 100 ms pass quietly, failing after 5 s. The buffer holds a 65536-byte body
		 * plus 8 bytes.
		 */
		private final int SLEEP_TIME = 200;
		private final int STATUS_TIMEOUT_TIME = 1000;
		private final int USB_RETURN_DATA_CHECK_TIME = 100;
		private final int USB_TIMEOUT_TIME = 5000;
		private final int BUFFER_MAX_SIZE = 65536;
		
		@Override
		public void run() {
			while (isRunning()) {
				// The buffer is reallocated only when the inner loop exits, whether from a null
				// port or a caught exception.
				byte[] buf = new byte[BUFFER_MAX_SIZE + 8];

				try {
					while (true) {
						sleepInterruptibly(SLEEP_TIME);
						if (isRunning()) {
							synchronized (StarIoExtManager.this) {
								// With no port the inner loop ends, and the outer loop keeps
								// retrying every 200 ms while the thread runs.
								if (port == null) {
									break;
								}

								long now = System.currentTimeMillis();

								// USB only: sends a request, then reads until 100 ms pass with no
								// new bytes, and throws if that takes more than 5 s since this
								// cycle began.
								if (port.getPortName().toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
									port.writePort(new byte[]{0x1b, 0x1d, 0x42, 0x31}, 0, 4);
									long checkTime = System.currentTimeMillis();

									while (true) {
										if (0 != port.readPort(buf, 0, buf.length)) {
											try {
												sleep(10);
											}
											catch (InterruptedException e) {
											}
											checkTime = System.currentTimeMillis();
										}

										if (USB_RETURN_DATA_CHECK_TIME < System.currentTimeMillis() - checkTime) {
											break;
										}

										if (USB_TIMEOUT_TIME < System.currentTimeMillis() - now) {
											throw new StarIOPortException("Error");
										}
									}
								}

								// Pending bytes are discarded before the request so an old reply
								// cannot be matched.
								port.readPort(buf, 0, buf.length);
								port.writePort(new byte[]{0x1b, 0x1d, 0x42, 0x31}, 0, 4);

								long statusTime = System.currentTimeMillis();

								int pos = 0;
								boolean dataFound = false;
								boolean found = false;
								byte status = 0;

								while (isRunning()) {
									pos += port.readPort(buf, pos, buf.length - pos);
									// A reply needs the 4 bytes that were sent plus one status
									// byte, so the scan stops at pos - 5; with pos = 7 it checks
									// offsets 0 to 2.
									if (5 <= pos) {
										for (int i = 0; i <= pos - 5; i++) {
											if (0x1b == buf[i] && 0x1d == buf[i + 1] && 0x42 == buf[i + 2] && '1' == buf[i + 3]) {
												found = true;
												status = buf[i + 4];
												break;
											}
										}
									}

									if (found) {
										break;
									}

									if (System.currentTimeMillis() - statusTime > STATUS_TIMEOUT_TIME) {
										break;
									}
								}

								if (found) {
									// Status bit 0x02 reports the reader as connected; any other
									// value reports it as disconnected.
									if (0x02 == (status & 0x02)) {
										if (barcodeReaderStatus != BarcodeReaderStatus.Connect) {
											barcodeReaderStatus = BarcodeReaderStatus.Connect;

											EventTask event = new EventTask(ManagerEvent.BarcodeReaderConnect);
											handler.post(event);
										}
									}
									else {
										if (barcodeReaderStatus != BarcodeReaderStatus.Disconnect) {
											barcodeReaderStatus = BarcodeReaderStatus.Disconnect;

											EventTask event = new EventTask(ManagerEvent.BarcodeReaderDisconnect);
											handler.post(event);
										}
									}

									// Bit 0x01 means data is waiting. The input is flushed, a
									// second request is sent, and its reply header carries a
									// 2-byte length.
									if (0x01 == (status & 0x01)) {
										port.readPort(buf, 0, buf.length);
										port.writePort(new byte[]{0x1b, 0x1d, 0x42, 0x32}, 0, 4);

										pos = 0;
										dataFound = false;
										int dataSize = 0;
										long dataTime = System.currentTimeMillis();

										while (isRunning()) {
											pos += port.readPort(buf, pos, buf.length - pos);
											if (6 <= pos) {
												int i = 0;
												for (i = 0; i <= pos - 6; i++) {
													if (0x1b == buf[i] && 0x1d == buf[i + 1] && 0x42 == buf[i + 2] && '2' == buf[i + 3]) {
														// The length is little-endian: bytes 0x0A then 0x01
														// give 10 + 256 = 266.
														dataSize = ByteUtils.toUnsignedInt(buf[i + 4]) + (ByteUtils.toUnsignedInt(buf[i + 5]) << 8);
														// Moves the body to the start of the buffer: with
														// the header at offset 2 and pos 20, i becomes 8 and
														// pos becomes 12, so bytes 8 to 19 move to 0 to 11.
														i += 6;
														pos -= i;
														System.arraycopy(buf, i, buf, 0, pos);
														dataFound = true;
														break;
													}
												}
												if (dataFound) {
													break;
												}
											}

											if (System.currentTimeMillis() - dataTime > STATUS_TIMEOUT_TIME) {
												break;
											}
										}

										if (dataFound && dataSize <= BUFFER_MAX_SIZE) {
											long bodyTime = System.currentTimeMillis();

											// Keeps reading until dataSize bytes have arrived or 1
											// s passes.
											while (!isInterrupted()) {
												if (dataSize <= pos) {
													break;
												}
												pos += port.readPort(buf, pos, buf.length - pos);

												if (System.currentTimeMillis() - bodyTime > STATUS_TIMEOUT_TIME) {
													break;
												}
											}

											// A body that is still short is dropped without an
											// event; bytes beyond dataSize are ignored.
											if (dataSize <= pos) {
												byte[] data = new byte[dataSize];
												System.arraycopy(buf, 0, data, 0, dataSize);

												EventTask event = new EventTask(ManagerEvent.BarcodeDataReceive);
												event.setBytes(data);
												handler.post(event);
											}
										}
									}
								}
								else {
									// No status reply within 1 s is treated the same as a port
									// failure.
									if (isRunning()) {
										onBarcodeThreadStopped(this);
									}
								}
							}
						}
						else {
							break;
						}
					}
				}  
				catch (StarIOPortException e) {   
						// After a failure the outer loop starts a fresh cycle if the thread is
						// still running.
						onBarcodeThreadStopped(this);
				}    
			}
		}
	}
	
	/**
	 * Retries openPort(true) about every 5 s (50 steps of 100 ms) and stops early once stopped. On
	 * success it clears its own flag, so disconnectRequest will start a new thread next time.
	 */
	private class ConnectThread extends WorkerThread {
		private final int SLEEP_TIME = 100;
		private final int REPEAT_TIME = 50;
		
		public void run() {
			while (isRunning()) {
				int result = -1;
				// openPort takes the same monitor again, which Java allows for the owning thread.
				synchronized(StarIoExtManager.this) {
					result = openPort(true);
				}

				if (result == 0) {
					setRunning(false);
					return;
				}

				for (int i = 0; i < REPEAT_TIME; i++) {
					if (isRunning() == false) {
						break;
					}
					sleepInterruptibly(SLEEP_TIME);
				}
			}
			
		}
	}

	/**
	 * Used for autoswitch ports. Every 500 ms it tries the candidate names in order and hands the
	 * first one that opens to handlePort.
	 */
	private class PortSearchThread extends WorkerThread {
		private List<String> portNames;

		PortSearchThread(String... portNames) {
			// Arrays.asList gives a fixed-size list view backed by the arguments.
			this.portNames = Arrays.asList(portNames);
		}

		/**
		 * Stops the pollers and the connect loop and probes the new port. If the probe succeeds,
		 * the new port replaces the old one; otherwise the candidate is released and the old port
		 * is probed. The pollers are then restarted. This thread keeps running, so startWorkers
		 * does not start a second search.
		 */
		private void handlePort(StarIOPort handlingPort) {
			if (handlingPort == null) {
				return;
			}

			// Stop worker threads and connect thread
			joinThreads(barcodeReaderThread, printerStatusThread, connectThread);

			// Bind found IO-ports, and release previous port
			synchronized(StarIoExtManager.this) {
				if(probePort(handlingPort) == true) {
					try { StarIOPort.releasePort(port); } catch (StarIOPortException p) {}
					port = handlingPort;
					currentPortName = handlingPort.getPortName();
				}
				else {
					try { StarIOPort.releasePort(handlingPort); } catch (StarIOPortException p) {}
					probePort(port);
				}
			}

			// Restart worker threads
			startWorkers();
		}

		synchronized void setPortNames(String... portNames) {
			this.portNames = Arrays.asList(portNames);
		}

		synchronized List<String> getPortNames() {
			return portNames;
		}

		@Override
		public void run() {
			while(isRunning()) {
				// An empty list ends the search; on a USB port getPortCandidates returns none.
				if(getPortNames() == null || getPortNames().size() == 0) {
					setRunning(false);
					break;
				}
				StarIOPort port = null;
				
				for(String name : getPortNames()) {
					try {
						// This local variable shadows the manager's port field; the field changes
						// only inside handlePort.
						port = StarIOPort.getPort(name, portSettings, timeout, context);
						break;
					}
					catch (StarIOPortException e) {
					}
				}
				
				if(port != null) {
					handlePort(port);
					// Candidates are recomputed from the new currentPortName after each switch.
					setPortNames(getPortCandidates());
				}
				
				try {
					Thread.sleep(500);
				}
				catch (InterruptedException e) {
				}
			}
		}
	}
	
	/**
	 * A plain Thread, so stopWorkers never joins it. It does nothing once active is false, so a
	 * forced disconnect is not followed by a reconnect.
	 */
	private class ReconnectThread extends Thread {
		@Override
		public void run() {
			if (active == false) {
				return;
			}

			startDisconnect(false, disconnectRequest);
		}
	}

	/**
	 * Carries one event and an optional payload to the Handler thread.
	 */
	private class EventTask implements Runnable {
		private String text = null;
		private byte[] bytes = null;
		private ManagerEvent eventType;
		
		EventTask(ManagerEvent event){
			this.eventType = event;
		}

		synchronized void setText(String text) {
			this.text = text;
		}

		synchronized void setBytes(byte[] bytes) {
			// Keeps a copy, so later changes to the caller's array do not reach the listener.
			this.bytes = bytes.clone();
		}
		
		synchronized byte[] getBytes() {
			return this.bytes;
		}

		synchronized String getText() {
			return this.text;
		}

		public void run() {
			// Checked when the task runs rather than when it was posted, so events still queued at
			// a forced disconnect are dropped.
			if (active == true && eventListener != null) {
				synchronized (lock) {
					switch (eventType) {
						case PrinterImpossible:
							eventListener.onPrinterImpossible();
							break;
						case AccessoryConnectSuccess:
							eventListener.onAccessoryConnectSuccess();
							break;
						case AccessoryConnectFailure:
							eventListener.onAccessoryConnectFailure();
							break;
						case AccessoryDisconnect:
							eventListener.onAccessoryDisconnect();
							break;
						case PrinterOnline:
							eventListener.onPrinterOnline();
							break;
						case PrinterOffline:
							eventListener.onPrinterOffline();
							break;
						case PrinterPaperReady:
							eventListener.onPrinterPaperReady();
							break;
						case PrinterPaperNearEmpty:
							eventListener.onPrinterPaperNearEmpty();
							break;
						case PrinterPaperEmpty:
							eventListener.onPrinterPaperEmpty();
							break;
						case PrinterCoverOpen:
							eventListener.onPrinterCoverOpen();
							break;
						case PrinterCoverClose:
							eventListener.onPrinterCoverClose();
							break;
						case CashDrawerOpen:
							eventListener.onCashDrawerOpen();
							break;
						case CashDrawerClose:
							eventListener.onCashDrawerClose();
							break;
						case BarcodeReaderImpossible:
							eventListener.onBarcodeReaderImpossible();
							break;
						case BarcodeReaderConnect:
							eventListener.onBarcodeReaderConnect();
							break;
						case BarcodeReaderDisconnect:
							eventListener.onBarcodeReaderDisconnect();
							break;
						case BarcodeDataReceive:
							// An event whose payload was never set produces no callback.
							if (bytes != null) {
								eventListener.onBarcodeDataReceive(getBytes());
							}
							break;
						case Updated:
							if (text != null) {
								eventListener.onStatusUpdate(getText());
							}
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Writes a 5-byte request and polls every 10 ms for up to 15 s. It returns true on the first
	 * read that yields any bytes, and false on timeout or a port exception.
	 */
	private boolean probePort(StarIOPort handlingPort) {
		
		try {
			handlingPort.writePort(new byte[]{0x1b, 0x23, 0x2a, 0x0a, 0x00}, 0, 5);
				
			byte[] buffer = new byte[1023 + 1];
				
			long currentTime = System.currentTimeMillis();
			long terminateTime = currentTime + 15000;
			while (0 == handlingPort.readPort(buffer, 0, buffer.length)) {
				currentTime = System.currentTimeMillis();
				if (terminateTime < currentTime) {
					return false;
				}
					
				try {
					Thread.sleep(10);
				}
				catch (InterruptedException e) {
				}
			}
			
			return true;
		}
		catch (StarIOPortException e) {}
		
		return false;
	}

	private boolean isAutoSwitch() {
		return portName.toLowerCase(Locale.ENGLISH).startsWith(AUTOSWITCH_PREFIX);
	}

	/**
	 * Called from openPort and handlePort. Each thread is created only if none of its kind is
	 * running.
	 */
	private void startWorkers() {
		if (type == Type.Standard || type == Type.WithBarcodeReader) {
			if (printerStatusThread == null || printerStatusThread.isRunning() == false) {
				printerStatusThread = new PrinterStatusThread();
				printerStatusThread.start();
			}
		}

		if (type == Type.WithBarcodeReader || type == Type.OnlyBarcodeReader) {
			if (barcodeReaderThread == null || barcodeReaderThread.isRunning() == false) {
				barcodeReaderThread = new BarcodeReaderThread();
				barcodeReaderThread.start();
			}
		}

		if (isAutoSwitch()) {
			if (portSearchThread == null || portSearchThread.isRunning() == false) {
				portSearchThread = new PortSearchThread(getPortCandidates());
				portSearchThread.start();
			}
		}
	}

	/**
	 * The search thread is joined first because its handlePort would otherwise restart the
	 * pollers. The references are then cleared so startWorkers creates new threads.
	 */
	private void stopWorkers() {
		joinThreads(portSearchThread);
		joinThreads(barcodeReaderThread, printerStatusThread);

		barcodeReaderThread = null;
		printerStatusThread = null;
		portSearchThread = null;
	}

	/**
	 * On USB there are no candidates. Otherwise a saved USB serial becomes a name made of the
	 * upper-cased USB prefix and the serial. For tcp ports a saved Bluetooth address is also
	 * added, so with both keys set a tcp port yields two candidates, USB first.
	 */
	private String[] getPortCandidates() {
		String[] candidates;
		List<String> portNames = new ArrayList<>();
		if (currentPortName.toLowerCase(Locale.ENGLISH).startsWith(USB_PREFIX)) {
			candidates = portNames.toArray(new String[0]);
		}
		else {
			SharedPreferences settings = context.getSharedPreferences(PREFERENCE_FILE_KEY, 0);
			String usbSerial = settings.getString(USB_SERIAL_KEY, null);
			if (usbSerial != null) {
				portNames.add(USB_PREFIX.toUpperCase(Locale.ENGLISH) + EMPTY_PREFIX + usbSerial);
			}

			if (currentPortName.toLowerCase(Locale.ENGLISH).startsWith(TCP_PREFIX)) {
				String bluetoothAddress = settings.getString(BLUETOOTH_ADDRESS_KEY, null);
				if (bluetoothAddress != null) {
					portNames.add(EMPTY_PREFIX.toUpperCase(Locale.ENGLISH) + bluetoothAddress);
				}
			}
			candidates = portNames.toArray(new String[0]);
		}

		return candidates;
	}

	/**
	 * Returns at once; the result arrives later through a ConnectionTask posted to the Handler.
	 */
	public void connect(ConnectionCallback callback) {
		startConnect(new ConnectionRequest(callback));
	}

	public void connect(IConnectionCallback callback) {
		startConnect(new ConnectionRequest(callback));
	}

	/**
	 * Always forced: listener events are suppressed and no reconnect follows.
	 */
	public void disconnect(ConnectionCallback callback) {
		startDisconnect(true, new ConnectionRequest(callback));
	}

	public void disconnect(IConnectionCallback callback) {
		startDisconnect(true, new ConnectionRequest(callback));
	}
	
	/**
	 * Returns the last polled value, which is Invalid before the first poll or after a disconnect.
	 */
	public PrinterCoverStatus getPrinterCoverOpenStatus() {
		return printerCoverStatus;
	}
	
	public CashDrawerStatus getCashDrawerOpenStatus() {
		return cashDrawerStatus;
	}
	
	public BarcodeReaderStatus getBarcodeReaderConnectStatus() {
		return barcodeReaderStatus;
	}
	
	public PrinterStatus getPrinterOnlineStatus() {
		return printerStatus;
	}
	
	public PrinterPaperStatus getPrinterPaperReadyStatus() {
		return printerPaperStatus;
	}

	/**
	 * May be null, and the search thread may replace it while autoswitch is active.
	 */
	public StarIOPort getPort() {
		return port;
	}
	
	/**
	 * Takes effect at the next status poll.
	 */
	public void setCashDrawerOpenActiveHigh(boolean active) {
		cashDrawerOpenActiveHigh = active;
	}
	
	public boolean getCashDrawerOpenActiveHigh() {
		return cashDrawerOpenActiveHigh;
	}
	
	public void setListener(StarIoExtManagerListener listener) {
		synchronized (lock) {
			eventListener = listener;
		}
	}
}
