package com.starmicronics.starioextension;

import com.starmicronics.starioextension.IConnectionCallback.ConnectResult;

class t implements Runnable {
	enum b {
		ConnectSuccess(ConnectResult.Success),
		ConnectFailure(ConnectResult.Failure),
		ConnectFailureInUse(ConnectResult.FailurePortInUse),
		ConnectFailureInProcess(ConnectResult.FailureInProcessOrConnected),
		Disconnect(null);

		private final ConnectResult result;

		b(ConnectResult result) {
			this.result = result;
		}
	}

	private final b event;
	private final u request;
	private final Object lock;

	t(b event, u request, Object lock) {
		this.event = event;
		this.request = request;
		this.lock = lock;
	}

	public void run() {
		synchronized (lock) {
			if (event == b.Disconnect) {
				request.callback.onDisconnected();
			}
			else {
				request.callback.onConnected(event.result);
			}
		}
	}
}
