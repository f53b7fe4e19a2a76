/*
 * Delivers one connection outcome to a request's callback as a Runnable. Disconnect calls
 * onDisconnected, and every other event calls onConnected with the ConnectResult it carries. The
 * call runs while holding the given lock, so it never overlaps other code that synchronizes on the
 * same lock.
 */
package com.starmicronics.starioextension;

import com.starmicronics.starioextension.IConnectionCallback.ConnectResult;

class ConnectionTask implements Runnable {
	enum Event {
		ConnectSuccess(ConnectResult.Success),
		ConnectFailure(ConnectResult.Failure),
		ConnectFailureInUse(ConnectResult.FailurePortInUse),
		ConnectFailureInProcess(ConnectResult.FailureInProcessOrConnected),
		Disconnect(null);

		private final ConnectResult result;

		Event(ConnectResult result) {
			this.result = result;
		}
	}

	private final Event event;
	private final ConnectionRequest request;
	private final Object lock;

	ConnectionTask(Event event, ConnectionRequest request, Object lock) {
		this.event = event;
		this.request = request;
		this.lock = lock;
	}

	public void run() {
		synchronized (lock) {
			if (event == Event.Disconnect) {
				request.callback.onDisconnected();
			}
			else {
				request.callback.onConnected(event.result);
			}
		}
	}
}
