/*
 * Argument-less callback; MediaChangeObserver calls onMediaChanged for each content change it
 * receives.
 */
package com.fendatro.listener;

public interface IMediaChangeListener {

	public void onMediaChanged();
}
