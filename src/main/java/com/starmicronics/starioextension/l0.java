package com.starmicronics.starioextension;

class l0 {
	static int a(byte value) {
		return value & 0xff;
	}
}
