package com.evvofen.dagor;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.evvofen.fantasyconflict.FantasyConflict;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Runs the game under Robolectric as Android starts it, and plays the engine's part: the GL surface, its
 * frames, and a look at what reached the engine stand-in.
 */
public class GameRun {
	public static File dataDir() {
		// The game's data folder on external storage, where the engine's journal is also written.
		return new File(Environment.getExternalStorageDirectory(), "FantasyConflict");
	}

	/** External storage in the given state, with the given free blocks of 4096 bytes. */
	public static void storage(String state, int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(state);
		// The same count is used for total, free and available blocks.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), freeBlocks, freeBlocks, freeBlocks);
	}

	/** Starts the game on good storage and waits until its data is in place and its game view set up. */
	public static ActivityController<FantasyConflict> launch() throws InterruptedException {
		storage(Environment.MEDIA_MOUNTED, 100000);
		ActivityController<FantasyConflict> controller = Robolectric.buildActivity(FantasyConflict.class).setup();
		MainApp game = controller.get();
		// Waits up to 1000 x 10 ms = 10 s, idling the main looper each time so posted work runs.
		for (int i = 0; game.gameView == null && i < 1000; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("game view set up", game.gameView != null);
		return controller;
	}

	/** The GL surface changes to w x h. */
	public static void surface(MainApp game, int w, int h) {
		// Drives the renderer directly with no GL context, in place of a real surface.
		game.gameView.renderer.onSurfaceChanged(null, w, h);
	}

	/** One frame is drawn. */
	public static void frame(MainApp game) {
		game.gameView.renderer.onDrawFrame(null);
	}

	/** Waits until the GL thread has run what was queued on it before. */
	public static void flushGl(MainApp game) throws InterruptedException {
		// Events queued on the GL thread run in order, so once this one runs, all earlier ones
		// have run. The wait gives up after 5 s.
		final CountDownLatch done = new CountDownLatch(1);
		game.gameView.queueEvent(new Runnable() {
			public final void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(5, TimeUnit.SECONDS));
	}

	/** The lines that the engine stand-in journaled. */
	public static List<String> journal() throws Exception {
		File log = new File(dataDir(), "engine2.log");
		// Before the engine writes anything, the journal is an empty list.
		return log.exists() ? Files.readAllLines(log.toPath()) : Collections.<String>emptyList();
	}

	/** Waits until the engine stand-in journaled the line. */
	public static void awaitJournal(String line) throws Exception {
		// Polls up to 500 x 20 ms = 10 s.
		for (int i = 0; !journal().contains(line) && i < 500; i++)
			Thread.sleep(20);
		assertTrue(line + " in " + journal(), journal().contains(line));
	}

	/** The messages logged under a tag. */
	public static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			messages.add(item.msg);
		return messages;
	}

	public static boolean shown(View view) {
		return view.getVisibility() == View.VISIBLE;
	}
}
