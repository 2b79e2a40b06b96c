/*
 * Forwards content-change notifications to an IMediaChangeListener as a bare onMediaChanged call,
 * dropping the selfChange flag and the URI; with a null listener they are ignored.
 */
package com.fendatro.data.observer;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

import com.fendatro.listener.IMediaChangeListener;
import com.dranofen.mobi360.util.Logger;

public class MediaChangeObserver extends ContentObserver {

	protected IMediaChangeListener listener;

	public MediaChangeObserver(Handler handler, IMediaChangeListener listener) {
		super(handler);
		this.listener = listener;
	}

	@Override
	public void onChange(boolean selfChange) {
		Logger.debug("@@@@@@@ BaseContentObserver onChange without uri, selfChange? " + selfChange);
		// Funnels the old overload into the Uri one, so the listener fires from one place
		// whichever overload the system calls.
		onChange(selfChange, null);
	}

	@Override
	public void onChange(boolean selfChange, Uri uri) {
		Logger.debug("@@@@@@@ BaseContentObserver onChange, selfChange? " + selfChange + ", uri? " + uri);
		if (listener != null)
			listener.onMediaChanged();
	}
}
