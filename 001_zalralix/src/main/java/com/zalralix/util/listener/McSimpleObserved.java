/*
 * Keeps listeners in a copy-on-write list, so fireChanged iterates a snapshot and listeners can be
 * added during a notification; a listener that throws stops the ones after it.
 */
package com.zalralix.util.listener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells its listeners of changes.
 */
public class McSimpleObserved {

	private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

	public void addListener(Runnable listener) {
		listeners.add(listener);
	}

	/**
	 * Runs each listener.
	 */
	public void fireChanged() {
		listeners.forEach(Runnable::run);
	}

}
