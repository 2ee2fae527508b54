package com.evvofen.dagor;

import static com.evvofen.dagor.GameRun.*;
import static org.junit.Assert.*;

import com.evvofen.fantasyconflict.FantasyConflict;
import com.evvofen.fantasyconflict.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import server.GameServer;

/** The game's server data, and achievements and scores. */
@RunWith(RobolectricTestRunner.class)
public class ServerDataTest {
	@Test
	public void serverDataReachesEngineAndIsKeptWhenServerIsDown() throws Exception {
		FantasyConflict game = launch().get();
		surface(game, 800, 480);
		HttpServer server = GameServer.start(game.getString(R.string.server_url));
		try {
			JNIProxy.UpdateMarketInfo();
			awaitJournal("OnServerResponse 200 3");
		} finally {
			// Stopped before the asserts so the second UpdateMarketInfo below finds no server; its
			// journal line then shows 0 where the first showed 200.
			server.stop(0);
		}
		assertEquals(4.99f, JNIProxy.GetMarketItemPrice("fc_gold_pack_2"), 0f);
		assertEquals(6000, JNIProxy.GetMarketItemAmount("fc_gold_pack_2"));
		assertEquals("Double gold this weekend!", JNIProxy.GetMOTD(2));
		assertEquals("already seen", "", JNIProxy.GetMOTD(3));
		assertEquals(10, JNIProxy.GetMsgTimeout());
		assertEquals(5, JNIProxy.GetMsgTime());

		JNIProxy.UpdateMarketInfo();
		awaitJournal("OnServerResponse 0 3");
		// These are the same values as after the good fetch, because a failed fetch must keep the
		// data already held.
		assertEquals(6000, JNIProxy.GetMarketItemAmount("fc_gold_pack_2"));
		assertEquals("Double gold this weekend!", JNIProxy.GetMOTD(2));
	}

	@Test
	public void achievementsAreCollectedAndCommittedAndScreensOpen() throws Exception {
		launch();
		JNIProxy.PostAchievement("first_blood");
		JNIProxy.PostAchievement("dragon_slayer");
		JNIProxy.CommitAchievements();
		JNIProxy.CommitAchievements();
		JNIProxy.ShowHeyzapAchievements();
		JNIProxy.ShowHeyzapDashboard();
		JNIProxy.ShowHeyzapLeaderboards();
		JNIProxy.PostScore("campaign", 4200);
		// The Heyzap stub logs one line per call, so the lines follow call order: one per commit,
		// then one per screen and score.
		List<String> logs = logs("Heyzap");
		assertEquals("achievements [first_blood, dragon_slayer]", logs.get(0));
		assertEquals("cleared on commit", "achievements []", logs.get(1));
		assertEquals(List.of("achievements screen", "dashboard screen", "leaderboards screen", "score dialog 4200"),
				logs.subList(2, 6));
	}
}
