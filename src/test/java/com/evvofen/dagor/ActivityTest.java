/*
 * Checks the game as Android starts it under Robolectric, using the GameRun helpers. It covers
 * storage that can't take the data, copying of the data archive, the surface sizes that start the
 * engine, pause and resume, input forwarding, engine errors and the debug switch. Each test reads
 * what reached the engine from GameRun.journal and drives the GL renderer by hand through surface
 * and frame. Dagor.DEBUG, Billing.DEBUG and the engine's error flag are static, so the tests set
 * them back when they are done.
 */
package com.evvofen.dagor;

import static com.evvofen.dagor.GameRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.evvofen.fantasyconflict.FantasyConflict;
import com.evvofen.fantasyconflict.R;
import com.market.billing.core.Billing;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The activity as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class ActivityTest {
	/**
	 * The debug flags are static and some tests turn them on; without this reset they would carry
	 * into later tests.
	 */
	@After
	public void debugOff() {
		Dagor.DEBUG = false;
		Billing.DEBUG = false;
	}

	/**
	 * Checks the latest dialog's text and that it can't be cancelled, then that the activity
	 * finishes only after Ok. The main looper is idled so anything the click posted has run before
	 * isFinishing is checked.
	 */
	private static AlertDialog okFinishes(FantasyConflict game, String message) {
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, shadowOf(dlg).getMessage());
		assertFalse(shadowOf(dlg).isCancelable());
		assertFalse(game.isFinishing());
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(game.isFinishing());
		return dlg;
	}

	@Test
	public void storageThatCannotTakeTheDataGivesDialogWhoseOkFinishes() {
		String unable = "Unable to write game data. Unlock data storage on your device and try again.";
		String full = "Not enough free disk space to copy data! You should free at least 10 Mb of disk space.";
		// Each case holds a storage state, the free 4096-byte blocks and the expected dialog text.
		// For the last one, 17919 blocks are 73,396,224 bytes, one block short of 70 MB
		// (73,400,320), so the full-disk message is expected.
		Object[][] cases = {
				{Environment.MEDIA_REMOVED, 100000, unable},
				{Environment.MEDIA_MOUNTED_READ_ONLY, 100000, unable},
				{Environment.MEDIA_MOUNTED, 17919, full}, // 4096-byte blocks: just under 70 MB
		};
		for (Object[] c : cases) {
			storage((String) c[0], (Integer) c[1]);
			FantasyConflict game = Robolectric.buildActivity(FantasyConflict.class).setup().get();
			// With no main layout the game UI was never set up; only the dialog shows.
			assertNull(game.findViewById(R.id.mainLayout));
			okFinishes(game, (String) c[2]);
		}
	}

	@Test
	public void goodStorageShowsLoadingScreen() {
		// 17920 blocks of 4096 bytes are exactly 70 MB, which is enough.
		storage(Environment.MEDIA_MOUNTED, 17920); // 70 MB
		FantasyConflict game = Robolectric.buildActivity(FantasyConflict.class).setup().get();
		assertTrue(shown(game.findViewById(R.id.loading)));
		assertTrue(shown(game.findViewById(R.id.loading_text)));
		assertTrue(shown(game.findViewById(R.id.progressbar)));
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void dataIsCopiedOnFirstLaunchAndAgainWhenItsSizeDiffers() throws Exception {
		// The first launch copies the asset archive to the data folder byte for byte.
		FantasyConflict game = launch().get();
		InputStream in = game.getAssets().open("FantasyConflict.7z");
		byte[] asset = in.readAllBytes();
		in.close();
		File pak = new File(dataDir(), "FantasyConflict.7z");
		assertArrayEquals(asset, Files.readAllBytes(pak.toPath()));

		// A file of the same length but other bytes is left alone, so the check goes by size only,
		// and the game view is set up at once with no copy.
		byte[] sameSize = new byte[asset.length];
		Files.write(pak.toPath(), sameSize);
		MainApp again = Robolectric.buildActivity(FantasyConflict.class).setup().get();
		assertNotNull("view set up at once", again.gameView);
		assertArrayEquals("no copy", sameSize, Files.readAllBytes(pak.toPath()));

		// A 3-byte file differs in size, so the next launch copies the archive again.
		Files.write(pak.toPath(), new byte[] {1, 2, 3});
		launch();
		assertArrayEquals(asset, Files.readAllBytes(pak.toPath()));
	}

	@Test
	public void landscapeSurfaceRunsEngineUntilItsLoopEnds() throws Exception {
		FantasyConflict game = launch().get();
		// The game view is the first child of the main layout.
		assertSame(game.gameView, ((FrameLayout) game.findViewById(R.id.mainLayout)).getChildAt(0));
		// A portrait surface doesn't start the engine, and the loading screen stays.
		surface(game, 480, 800);
		assertTrue("portrait: no engine", shown(game.findViewById(R.id.loading)));

		// A landscape surface starts the engine with the root path and archive name, then hides
		// the loading views.
		surface(game, 800, 480);
		assertEquals("Init " + game.getRootPath() + " FantasyConflict.7z", journal().get(0));
		assertFalse(shown(game.findViewById(R.id.loading)));
		assertFalse(shown(game.findViewById(R.id.loading_text)));
		assertFalse(shown(game.findViewById(R.id.progressbar)));
		frame(game);
		assertTrue(journal().contains("MainLoop"));
		assertFalse(game.isFinishing());

		// Back is handled on the GL thread; flushGl waits for it, and the next frame finishes the
		// activity.
		game.gameView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		flushGl(game);
		frame(game);
		assertTrue(game.isFinishing());

		FantasyConflict failed = launch().get();
		// Deleting the archive after launch makes the engine's init fail, so no frame runs its
		// loop and the activity finishes.
		assertTrue(new File(dataDir(), "FantasyConflict.7z").delete());
		int loops = Collections.frequency(journal(), "MainLoop");
		surface(failed, 800, 480);
		frame(failed);
		assertEquals("no loop on an engine that failed to init", loops, Collections.frequency(journal(), "MainLoop"));
		assertTrue(failed.isFinishing());
	}

	@Test
	public void pauseStopsGameAndResumeReinitsEngine() throws Exception {
		ActivityController<FantasyConflict> controller = launch();
		FantasyConflict game = controller.get();
		surface(game, 800, 480);
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Each new media player's shadow is collected so the music player's state can be checked.
		// The track is given a 60-second length so it can play.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game.getRootPath() + "/music/theme.ogg"),
				new ShadowMediaPlayer.MediaInfo(60000, 0));
		JNIProxy.PlayMusic("music/theme.ogg", 1f);
		JNIProxy.PlaySound(JNIProxy.LoadSound("sounds/horn.ogg"), true, 1f);
		// Debug logging is on so sound pauses and resumes show in the log.
		Dagor.DEBUG = true;

		// Pausing pauses the music and the looping sound, and frames drawn while paused don't run
		// the engine's loop.
		controller.pause();
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(0).getState());
		assertTrue(logs(Dagor.TAG).contains("pause sound 'sounds/horn.ogg'"));
		int loops = Collections.frequency(journal(), "MainLoop");
		frame(game);
		assertEquals("no loop while paused", loops, Collections.frequency(journal(), "MainLoop"));

		// After resume, the new surface re-initializes the engine (ReInit rather than Init) and
		// restarts music and sounds, and each frame runs the loop once again.
		controller.resume();
		surface(game, 800, 480);
		assertTrue(journal().contains("ReInit"));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertTrue(logs(Dagor.TAG).contains("resume sound 'sounds/horn.ogg'"));
		assertFalse(shown(game.findViewById(R.id.loading)));
		frame(game);
		assertEquals(loops + 1, Collections.frequency(journal(), "MainLoop"));
	}

	/**
	 * Builds a multi-pointer event from x, y pairs. Pointer i gets id i and pressure 1, so four
	 * values make two pointers, and an odd last value is dropped by the halving.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
			coords[i].pressure = 1;
		}
		return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void keysTouchesAndTrackballReachEngine() throws Exception {
		FantasyConflict game = launch().get();
		surface(game, 800, 480);
		GameView view = game.gameView;
		// Shifting 1 into the pointer index bits marks the second pointer (index 1) as the one
		// going down or up.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		view.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		view.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 20));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | second, 10, 20, 30, 40));
		view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 11, 21, 31, 41));
		view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | second, 11, 21, 31, 41));
		view.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1.5f, -2f, 0));
		flushGl(game);
		// Keys arrive as 97 for A and 27 for Back, with 1 for down and 0 for up. Motion lines
		// carry the pointer id, an action code (1 down, 2 move, 0 up), x, y and pressure.
		List<String> lines = journal();
		for (String line : new String[] {
				"QueueKeyEvent 1 97 1", "QueueKeyEvent 1 97 0", "QueueKeyEvent 1 27 1", "QueueKeyEvent 1 27 0",
				"QueueMotionEvent 1 0 1 10 20 1", "QueueMotionEvent 1 1 1 30 40 1",
				"QueueMotionEvent 1 0 2 11 21 1", "QueueMotionEvent 1 1 2 31 41 1",
				"QueueMotionEvent 1 1 0 31 41 1", "QueueTrackballEvent 1 2 1.5 -2"})
			assertTrue(line + " in " + lines, lines.contains(line));
		// Five motion lines: the first down, the second pointer's down, one move for each of the
		// two pointers and the second pointer's up.
		assertEquals("each down and up once, each pointer's move", 5,
				lines.stream().filter(line -> line.startsWith("QueueMotionEvent")).count());
	}

	@Test
	public void engineErrorShowsDialogStopsLoopAndItsOkCloses() throws Exception {
		FantasyConflict game = launch().get();
		surface(game, 800, 480);
		try {
			// After the error, two frames run the loop only once, and the engine is shut down.
			Dagor.Error("Archive is damaged");
			frame(game);
			frame(game);
			assertEquals(1, Collections.frequency(journal(), "MainLoop"));
			assertTrue(journal().contains("Shutdown"));
			okFinishes(game, "Archive is damaged");
		} finally {
			// errorFlag is a private static, set back through reflection so later tests don't
			// start with an engine error.
			Field error = Dagor.class.getDeclaredField("errorFlag");
			error.setAccessible(true);
			error.setBoolean(null, false);
		}
	}

	@Test
	public void keyFileInDataFolderTurnsOnDebug() throws Exception {
		// Building the activity checks the data folder for the key file; without it both flags
		// stay off.
		Robolectric.buildActivity(FantasyConflict.class);
		assertFalse(Dagor.DEBUG || Billing.DEBUG);
		// Only the file's presence counts; it is left empty.
		File key = new File(dataDir(), "a7206556-aa33-4e65-b091-85449270809e");
		key.getParentFile().mkdirs();
		key.createNewFile();
		Robolectric.buildActivity(FantasyConflict.class);
		assertTrue(Dagor.DEBUG);
		assertTrue(Billing.DEBUG);
	}
}
