/*
 * Calls JNIProxy's entry points on a game that GameRun launched, the way the engine would, and
 * checks each effect through Robolectric shadows, log messages and the engine journal. Every test
 * starts with debug logging on and an 800x480 landscape surface, so the engine is initialized and
 * the sound manager logs its steps; debug goes off afterwards. The tests cover sounds, music, the
 * soft keyboard, device facts, saved ints, analytics, the ad banner, the offer wall, purchases and
 * the calls that reach nothing.
 */
package com.evvofen.dagor;

import static com.evvofen.dagor.GameRun.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.evvofen.fantasyconflict.FantasyConflict;
import com.evvofen.fantasyconflict.R;
import com.market.billing.core.Billing;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The engine's calls through JNIProxy, made on the game that Robolectric started. */
@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
	/**
	 * Kept so tests can drive the activity through pause, stop and destroy.
	 */
	private ActivityController<FantasyConflict> controller;
	private FantasyConflict game;

	@Before
	public void start() throws Exception {
		// Set before launch so the sound logs that several tests look for get written.
		Dagor.DEBUG = true;
		controller = launch();
		game = controller.get();
		surface(game, 800, 480);
	}

	@After
	public void debugOff() {
		Dagor.DEBUG = false;
	}

	@Test
	public void soundsLoadPlayPauseResumeStopAndPreload() throws Exception {
		int id = JNIProxy.LoadSound("sounds/sword.ogg");
		// Loading the same path twice gives the same id, and another path gives a new one.
		assertEquals(id, JNIProxy.LoadSound("sounds/sword.ogg"));
		assertNotEquals(id, JNIProxy.LoadSound("sounds/arrow.ogg"));
		assertNotEquals(0, JNIProxy.PlaySound(id, false, 1f));
		// The static SoundPool in SoundEffect is read through reflection to check the played
		// file's full path under the root.
		Field pool = SoundEffect.class.getDeclaredField("soundPool");
		pool.setAccessible(true);
		assertTrue(shadowOf((SoundPool) pool.get(null)).wasPathPlayed(game.getRootPath() + "/sounds/sword.ogg"));
		JNIProxy.SetSoundVolume(id, 0.5f);
		JNIProxy.PauseAll();
		assertTrue(logs(Dagor.TAG).contains("pause sound 'sounds/sword.ogg'"));
		// PauseAll logs only sounds that were played, so arrow, loaded but never played, doesn't
		// appear.
		assertFalse("not played", logs(Dagor.TAG).contains("pause sound 'sounds/arrow.ogg'"));
		JNIProxy.ResumeAll();
		assertTrue(logs(Dagor.TAG).contains("resume sound 'sounds/sword.ogg'"));
		assertTrue(JNIProxy.ResumeSound(id));
		JNIProxy.StopSound(id);
		// After StopSound, a further PauseAll adds no log line.
		int pauses = logs(Dagor.TAG).size();
		JNIProxy.PauseAll();
		assertEquals("stopped", pauses, logs(Dagor.TAG).size());

		// A file placed in the data folder's sounds directory is loaded by PreloadAllSounds under
		// its full path.
		new File(dataDir(), "sounds").mkdirs();
		new File(dataDir(), "sounds/drum.ogg").createNewFile();
		JNIProxy.PreloadAllSounds();
		assertTrue(logs(Dagor.TAG).stream().anyMatch(m -> m.startsWith("load sound '" + game.getRootPath() + "/sounds/drum.ogg'")));
	}

	@Test
	public void musicPlaysSwitchesPausesAndTakesVolume() {
		final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
		// Collects each new media player's shadow in creation order: battle first, peace second.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		for (String track : new String[] {"battle", "peace"})
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(game.getRootPath() + "/music/" + track + ".ogg"),
					new ShadowMediaPlayer.MediaInfo(60000, 0));
		JNIProxy.PlayMusic("music/battle.ogg", 1f);
		ShadowMediaPlayer battle = players.get(0);
		assertEquals(ShadowMediaPlayer.State.STARTED, battle.getState());
		float full = battle.getLeftVolume();
		JNIProxy.SetMusicVolume("music/battle.ogg", 0.5f);
		// A volume of 0.5 halves the player's left volume.
		assertEquals(full / 2, battle.getLeftVolume(), 1e-6f);
		JNIProxy.PlayMusic("music/peace.ogg", 1f);
		// Starting another track pauses the current one.
		assertEquals(ShadowMediaPlayer.State.PAUSED, battle.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(1).getState());
		JNIProxy.PauseMusic();
		assertEquals(ShadowMediaPlayer.State.PAUSED, players.get(1).getState());
	}

	@Test
	public void keyboardShowsTextGivesTypedTextAndHides() {
		InputMethodManager keyboard = (InputMethodManager) game.getSystemService(Context.INPUT_METHOD_SERVICE);
		JNIProxy.ShowKeyboard("Arthur");
		assertTrue(shown(game.keyboardInput));
		assertEquals("Arthur", game.keyboardInput.getText().toString());
		assertTrue(shadowOf(keyboard).isSoftInputVisible());
		// Setting the text directly plays the part of the user's typing.
		game.keyboardInput.setText("Lancelot");
		assertEquals("Lancelot", JNIProxy.GetKeyboardText());
		JNIProxy.HideKeyboard();
		assertFalse(shown(game.keyboardInput));
		assertFalse(shadowOf(keyboard).isSoftInputVisible());
		// Hiding gives focus back to the game view.
		assertTrue(game.gameView.isFocused());
	}

	@Test
	public void deviceFacts() {
		Locale locale = Locale.getDefault();
		// The default locale is changed only for this check and restored at once, since it is
		// JVM-wide.
		Locale.setDefault(Locale.FRANCE);
		assertEquals("fr", JNIProxy.GetLocale());
		Locale.setDefault(locale);
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "5eed");
		assertEquals("5eed", JNIProxy.GetUDID());
		// Width and height come from the last surface size, 800x480.
		assertEquals(800, JNIProxy.GetDisplayWidth());
		assertEquals(480, JNIProxy.GetDisplayHeight());
		// 800x480 is not HD; 960x540 is by width and 854x640 by height.
		assertFalse(JNIProxy.IsAndroidHD());
		surface(game, 960, 540);
		assertTrue(JNIProxy.IsAndroidHD());
		surface(game, 854, 640);
		assertTrue(JNIProxy.IsAndroidHD());
		assertTrue(JNIProxy.IsNetworkConnected());
		// With no active network, the check reports no connection.
		shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(JNIProxy.IsNetworkConnected());
		JNIProxy.Vibration(150);
		assertEquals(150, shadowOf((Vibrator) game.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		// OpenURL starts a VIEW activity carrying the URL unchanged.
		JNIProxy.OpenURL("market://details?id=com.evvofen.fantasyconflict");
		Intent view = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("market://details?id=com.evvofen.fantasyconflict", view.getDataString());
	}

	@Test
	public void savedIntsComeBackOnlyWithTheirKey() {
		String text = JNIProxy.PutInt(1500, 42);
		// The saved text doesn't hold the number in plain form.
		assertFalse(text.contains("1500"));
		assertEquals(1500, JNIProxy.GetInt(text, 42));
		// Another key gives 0, as does text that can't be decrypted.
		assertEquals(0, JNIProxy.GetInt(text, 43));
		assertEquals(0, JNIProxy.GetInt("not base64!", 42));
	}

	@Test
	public void analyticsSessionAndEvents() {
		// The analytics session started during launch.
		assertTrue(logs("FlurryAgent").contains("start session"));
		JNIProxy.LogStatEvent("battle_won");
		JNIProxy.LogStatTimedEvent("siege", true);
		JNIProxy.LogStatTimedEvent("siege", false);
		JNIProxy.LogStatParamsBegin();
		JNIProxy.LogStatParamsAdd("unit", "dragon");
		JNIProxy.LogStatParamsEnd("unit_bought");
		// Begin clears the parameters, so the second event carries only level.
		JNIProxy.LogStatParamsBegin();
		JNIProxy.LogStatParamsAdd("level", "3");
		JNIProxy.LogStatParamsEnd("level_done");
		List<String> logs = logs("FlurryAgent");
		assertTrue(logs.contains("event battle_won"));
		assertTrue(logs.contains("event siege timed true"));
		assertTrue(logs.contains("end timed event siege"));
		assertTrue(logs.contains("event unit_bought {unit=dragon}"));
		assertTrue("begin clears", logs.contains("event level_done {level=3}"));
		// Stopping the activity ends the session.
		controller.pause().stop();
		assertTrue(logs("FlurryAgent").contains("end session"));
	}

	/**
	 * Reads one layout rule of the banner's container; RelativeLayout.TRUE means the rule is set.
	 */
	private int adRule(int verb) {
		View admob = game.findViewById(R.id.admobLayout);
		return ((RelativeLayout.LayoutParams) admob.getLayoutParams()).getRule(verb);
	}

	@Test
	public void bannerHiddenUntilShownWhereAsked() throws Exception {
		// Launch loaded one banner of the small size, and it stays hidden.
		assertEquals("loadAd 320x50", logs("AdView").get(0));
		assertFalse(shown(game.adView));
		// 1 places the banner at the bottom, 2 in the middle and 0 at the top, in AdPosition's
		// order.
		JNIProxy.ShowAds(1);
		assertTrue(shown(game.adView));
		assertEquals(RelativeLayout.TRUE, adRule(RelativeLayout.ALIGN_PARENT_BOTTOM));
		JNIProxy.ShowAds(2);
		assertEquals(RelativeLayout.TRUE, adRule(RelativeLayout.CENTER_VERTICAL));
		JNIProxy.ShowAds(0);
		assertEquals(RelativeLayout.TRUE, adRule(RelativeLayout.ALIGN_PARENT_TOP));
		JNIProxy.HideAds();
		assertFalse(shown(game.adView));
		JNIProxy.AdRequest();
		// AdRequest loads a second ad.
		assertEquals(2, logs("AdView").size());
		// Destroying the activity destroys the banner.
		controller.pause().stop().destroy();
		assertTrue(logs("AdView").contains("destroy"));

		for (String screen : new String[] {"w960dp-h540dp", "w854dp-h640dp"}) {
			// A screen 960dp wide or 640dp high gets the large 728x90 banner on the next launch.
			RuntimeEnvironment.setQualifiers(screen);
			launch();
			assertEquals(screen, "loadAd 728x90", logs("AdView").get(logs("AdView").size() - 1));
		}
	}

	@Test
	public void offerWallAndEarnedPoints() throws Exception {
		// Points were asked for when the activity resumed during launch.
		assertTrue("asked on resume", logs("Tapjoy").contains("points asked"));
		JNIProxy.MoreGames();
		assertTrue(logs("Tapjoy").contains("offer wall"));
		// Earned points reach the engine as money.
		game.earnedTapPoints(25);
		assertTrue(journal().contains("AddMoney 25"));
	}

	@Test
	public void purchasesAnswerUnpaidAndPurchasedStateBuysItem() throws Exception {
		// An unpaid purchase answers with the FAILED ordinal, which the engine also receives as 3
		// in the journal; PURCHASED reaches it as 0.
		assertEquals(Billing.PurchaseState.FAILED.ordinal(), JNIProxy.PurchaseContent("fc_gold_pack_1", "order-1"));
		assertEquals(game.getString(R.string.transaction_failed), JNIProxy.GetMarketMessage());
		assertTrue(journal().contains("OnPurchaseResponse 3"));
		// A failed purchase credits no item.
		assertFalse(journal().stream().anyMatch(l -> l.startsWith("BuyItem")));

		// A purchased gold pack is credited once and consumed, so that SKU is marked consumable.
		game.onPurchaseStateChange("fc_gold_pack_1", Billing.PurchaseState.PURCHASED);
		assertEquals(game.getString(R.string.transaction_success), JNIProxy.GetMarketMessage());
		assertTrue(journal().contains("OnPurchaseResponse 0"));
		assertTrue(journal().contains("BuyItem fc_gold_pack_1 1 true"));
		assertTrue(logs("Billing").contains("consume fc_gold_pack_1"));
		// The remove-ads item is credited but not consumed.
		game.onPurchaseStateChange("fc_remove_ads", Billing.PurchaseState.PURCHASED);
		assertTrue(journal().contains("BuyItem fc_remove_ads 1 true"));
		assertFalse("not consumable", logs("Billing").contains("consume fc_remove_ads"));

		// Refunded and pending states only change the market message.
		game.onPurchaseStateChange("fc_gold_pack_2", Billing.PurchaseState.REFUNDED);
		assertEquals(game.getString(R.string.transaction_canceled), JNIProxy.GetMarketMessage());
		game.onPurchaseStateChange("fc_gold_pack_2", Billing.PurchaseState.PENDING);
		assertEquals(game.getString(R.string.menu_transaction_approved), JNIProxy.GetMarketMessage());

		// Restoring with nothing owned is only logged by Billing.
		JNIProxy.RestorePurchases();
		assertTrue(logs("Billing").contains("restore: nothing owned"));
	}

	@Test
	public void emptyCallsReachNothing() throws Exception {
		int lines = journal().size();
		JNIProxy.OnStartGame();
		JNIProxy.PurchaseContentFortumo("api", "secret", "service", "user", false);
		assertEquals(0, JNIProxy.GetLastPurchaseResponse());
		// Neither call adds a journal line, and the last purchase response is 0.
		assertEquals(lines, journal().size());
	}
}
