package com.zw.zcf.util;

/**
 * Two values kept together.
 */
public class Pair<L, R> {

	/**
	 * No equals or hashCode, so two pairs compare by identity.
	 */
	public final L left;
	public final R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
