package com.starmicronics.starioextension;

class u {
	final IConnectionCallback callback;

	u(IConnectionCallback callback) {
		this.callback = callback;
	}
}
