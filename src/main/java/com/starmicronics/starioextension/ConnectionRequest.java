/*
 * Carries the callback that a ConnectionTask reports its outcome to.
 */
package com.starmicronics.starioextension;

class ConnectionRequest {
	final IConnectionCallback callback;

	ConnectionRequest(IConnectionCallback callback) {
		this.callback = callback;
	}
}
