/*
 * Receives the outcome of a connect request as a ConnectResult, and the end of a disconnect.
 */
package com.starmicronics.starioextension;

public interface IConnectionCallback {
	enum ConnectResult { Success, Failure, FailurePortInUse, FailureInProcessOrConnected }

	void onConnected(ConnectResult result);

	void onDisconnected();
}
