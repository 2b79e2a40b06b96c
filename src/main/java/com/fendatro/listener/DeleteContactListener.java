/*
 * Single-method callback receiving one boolean result when an operation completes.
 */
package com.fendatro.listener;

public interface DeleteContactListener {

	public abstract void onCompleted(boolean result);
}
