/*
 * Copies input from index from up to, but not including, to into a new array; to below from throws
 * NegativeArraySizeException.
 */
package com.zennolix.libs0.keys.entity;

public class ByteArrays {

	public static byte[] copyRange(byte[] input, int from, int to) {
		byte[] buf = new byte[to - from];
		System.arraycopy(input, from, buf, 0, buf.length);
		return buf;
	}
	
}
