/*
 * Keeps a set of connectivity listeners that callers register and unregister, and fans each
 * dispatch out to them. The set is locked only for changes and for copying, and listeners are
 * called outside the lock.
 */
package com.valdanor.merchant.network;

import android.net.NetworkInfo;

import com.melnodex.api.ConnectivityListener;
import com.melnodex.tuanzhang.base.ConnectivityServiceApi;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class ConnectivityService implements ConnectivityServiceApi {
	//写:互斥
	private Set<ConnectivityListener> mListenerSet = new HashSet<>();

	@Override
	public boolean registerConnectivityChangeListener(ConnectivityListener listener) {
		synchronized (mListenerSet) {
			// Adding a listener that is already present returns false and keeps a single entry, so
			// that listener is notified once per dispatch.
			return mListenerSet.add(listener);
		}
	}

	@Override
	public boolean unregisterConnectivityChangeListener(ConnectivityListener listener) {
		synchronized (mListenerSet) {
			return mListenerSet.remove(listener);
		}
	}

	void dispatch(boolean isConnected,  NetworkInfo networkInfo) {
		//复制一份快照，防止通知过程中集合被增加/删除
		List<ConnectivityListener> listenerList;
		synchronized (mListenerSet) {
			// Listeners run without the lock held, so one can register or unregister during its
			// callback without a ConcurrentModificationException; such a change applies from the
			// next dispatch.
			listenerList = new LinkedList<>(mListenerSet);
		}

		for (ConnectivityListener listener : listenerList) {
			listener.onConnectivityChanged(isConnected, networkInfo);
		}
	}
}
