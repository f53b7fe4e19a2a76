/*
 * Gives a signed byte's value from 0 to 255; for example, (byte) 0xF0 gives 240.
 */
package com.starmicronics.starioextension;

class ByteUtils {
	static int toUnsignedInt(byte value) {
		return value & 0xff;
	}
}
