/*
 * Polls one file on a single shared daemon thread and hands it to the Callback on the first poll
 * and whenever the file's existence or last-modified time differs from the previous poll.
 * start(URI, ...) builds a reloader and schedules it; calling start(delay, unit) again cancels the
 * old schedule and installs the new delay. A failing callback is logged and polling continues.
 */
package com.zalralix.util;

import com.zalralix.util.logger.McLogger;
import com.zalralix.util.logger.MiLogger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Watches one configuration file and calls back when it appears, changes or disappears.
 */
public class McConfigurationReloader implements Runnable {

	private static final MiLogger logger = McLogger.getLogger(McConfigurationReloader.class);

	/**
	 * A daemon thread, so pending polls never keep the JVM alive; every reloader shares this one
	 * thread, so a slow callback delays all other polls.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
		final Thread thread = new Thread(runnable, "configuration-reloader");
		thread.setDaemon(true);
		return thread;
	});

	public interface Callback {
		void reconfigure(File file) throws IOException;
	}

	private final File file;
	private final Callback callback;
	private ScheduledFuture<?> schedule;
	private boolean checked = false;
	private boolean lastExists;
	private long lastModified;

	private McConfigurationReloader(File file, Callback callback) {
		this.file = file;
		this.callback = callback;
	}

	/**
	 * Creates a reloader for the file and schedules a check every delay.
	 */
	public static McConfigurationReloader start(URI fileUri, long delay, TimeUnit unit, Callback callback) {
		return new McConfigurationReloader(new File(fileUri), callback).start(delay, unit);
	}

	/**
	 * Replaces the schedule by a check every delay.
	 */
	public synchronized McConfigurationReloader start(long delay, TimeUnit unit) {
		if (schedule != null) {
			// cancel(false) lets a poll that is already running finish its callback instead of
			// interrupting it.
			schedule.cancel(false);
		}
		schedule = scheduler.scheduleWithFixedDelay(this, delay, delay, unit);
		return this;
	}

	/**
	 * Checks the file now: on the first run, and when its existence or last-modified time has changed, the callback is
	 * called.
	 */
	@Override
	public void run() {
		synchronized (McConfigurationReloader.class) {
			final boolean exists = file.exists();
			final long modified = file.lastModified();
			// The checked flag forces the callback on the first poll, when lastExists and
			// lastModified still hold their defaults of false and 0.
			if (checked && exists == lastExists && modified == lastModified) {
				return;
			}
			checked = true;
			lastExists = exists;
			lastModified = modified;
			// Catching the exception here keeps it away from the executor, which would otherwise
			// suppress every later run of a fixed-delay task.
			try {
				callback.reconfigure(file);
			}
			catch (Exception e) {
				logger.error("Unable to reload configuration file {}: {}", file, e.toString());
			}
		}
	}

}
