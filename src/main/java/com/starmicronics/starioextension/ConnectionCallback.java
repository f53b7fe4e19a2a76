/*
 * Connection callback with empty defaults, so a subclass overrides only the events it needs.
 */
package com.starmicronics.starioextension;

public abstract class ConnectionCallback implements IConnectionCallback {
	@Override
	public void onConnected(ConnectResult result) {}

	@Override
	public void onDisconnected() {}
}
