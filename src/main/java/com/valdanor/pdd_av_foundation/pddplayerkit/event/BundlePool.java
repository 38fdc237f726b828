/*
 * Keeps three shared Bundles and hands out the first empty one, or a new Bundle if all three hold
 * data. An empty bundle counts as free, so a pooled bundle is only reused after it has been
 * cleared.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class BundlePool {
	private static List<Bundle> pool;
	private static final int POOL_SIZE = 3;

	static {
		pool = new ArrayList<>();
		for (int i = 0; i < POOL_SIZE; i++) {
			pool.add(new Bundle());
		}
	}

	public synchronized static Bundle obtain() {
		for (int i = 0; i < POOL_SIZE; i++) {
			if (pool.get(i).isEmpty()) {
				return pool.get(i);
			}
		}
		return new Bundle();
	}
}
