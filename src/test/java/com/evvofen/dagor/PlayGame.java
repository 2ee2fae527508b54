/*
 * Runs one scripted session of the game and prints what it observes, in order: the copied data
 * archive, the loading screen and ad banner after a first 800x480 frame, market data fetched from
 * the local GameServer, whether Back finishes the activity, and every journal line that reached
 * the engine.
 */
package com.evvofen.dagor;

import static com.evvofen.dagor.GameRun.*;

import android.view.KeyEvent;

import com.evvofen.fantasyconflict.FantasyConflict;
import com.evvofen.fantasyconflict.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import server.GameServer;

/**
 * Starts the game under Robolectric and prints what it shows: mvn -q test -Dtest=PlayGame
 * (not one of the tests: surefire runs it only when asked by name).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayGame {
	@Test
	public void play() throws Exception {
		FantasyConflict game = launch().get();
		File pak = new File(dataDir(), game.archiveName);
		System.out.println("Game data copied: " + pak + " (" + pak.length() + " bytes)");
		// The server must be listening at the game's own server_url before UpdateMarketInfo asks
		// for data; stopping it in finally frees the port even when a step throws.
		HttpServer server = GameServer.start(game.getString(R.string.server_url));
		try {
			surface(game, 800, 480);
			frame(game);
			System.out.println("Loading screen shown: " + shown(game.findViewById(R.id.loading)));
			System.out.println("Ad banner shown: " + shown(game.adView));
			JNIProxy.UpdateMarketInfo();
			// Waits until this response line appears in the journal, so the reads below come after
			// the server's answer.
			awaitJournal("OnServerResponse 200 3");
			System.out.println("Message of the day: " + JNIProxy.GetMOTD(0));
			System.out.println("Gold pack 1: " + JNIProxy.GetMarketItemAmount("fc_gold_pack_1") + " gold for "
					+ JNIProxy.GetMarketItemPrice("fc_gold_pack_1"));
			game.gameView.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			flushGl(game);
			frame(game);
			System.out.println("Back pressed; game closed: " + game.isFinishing());
			System.out.println("What reached the engine:");
			for (String line : journal())
				System.out.println("  " + line);
		} finally {
			server.stop(0);
		}
	}
}
