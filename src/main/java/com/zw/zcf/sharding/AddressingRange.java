package com.zw.zcf.sharding;

/**
 * The hash keys from start, included, to end, excluded.
 */
public class AddressingRange {

	public final long start;
	public final long end;

	public AddressingRange(long start, long end) {
		this.start = start;
		this.end = end;
	}

	/**
	 * Half-open, so adjacent ranges [0, 10) and [10, 20) never share a key.
	 */
	public boolean contains(long key) {
		return key >= start && key < end;
	}

	@Override
	public String toString() {
		return "[" + start + ", " + end + ")";
	}
}
