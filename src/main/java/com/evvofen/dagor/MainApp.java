/*
 * Answers the calls that JNIProxy forwards from the engine to this activity: sounds and music, the
 * soft keyboard, analytics, ads, purchases, server data, achievements and device facts. onCreate
 * hands the activity to JNIProxy and builds the SoundManager and Billing from rootPath, publicKey
 * and the SKU map as they stand at that moment, so setRootPath, setPublicKey and addSku belong
 * before super.onCreate. Calls that touch views are posted with runOnUiThread, so the engine can
 * make them from its own thread. Server replies and purchase results go back to the engine through
 * Dagor. Subclasses supply the UI, store messages, offers, analytics and ad placement.
 */
package com.evvofen.dagor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.heyzap.Heyzap;
import com.market.billing.core.Billing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * The base activity of a Dagor game: the Java side of the services that the engine calls through JNIProxy.
 */
public abstract class MainApp extends Activity implements Billing.Observer {
	/**
	 * Order matters: showAds turns the engine's integer into one of these by ordinal, so 0 is top,
	 * 1 bottom and 2 middle.
	 */
	public enum AdPosition { ADS_POS_TOP, ADS_POS_BOTTOM, ADS_POS_MIDDLE }

	protected boolean skipNative = false;
	protected GameView gameView;
	protected EditText keyboardInput;
	protected AdView adView;

	private String rootPath;
	private String pakPath;
	private SoundManager soundManager;
	private Billing billing;
	/**
	 * Maps each SKU name to whether it is consumable; onPurchaseStateChange consumes only those
	 * mapped to true.
	 */
	private HashMap skus = new HashMap();
	private String publicKey;
	private String appId;
	private String marketMessage;
	/**
	 * Parameters of the event being built: cleared by beginStatParams, filled by addStatParam and
	 * handed to onLogEventParams by endStatParams.
	 */
	private HashMap statParams = new HashMap();
	/**
	 * Achievement names unlocked since the last commitHeyzapAchievements.
	 */
	private ArrayList achievements = new ArrayList();
	/**
	 * Replaced as a whole by the sync thread and read by the getters on other threads; volatile
	 * lets them see the new object. Until the first successful sync it is empty, so every lookup
	 * falls back to its default.
	 */
	private volatile Properties serverData = new Properties();

	public abstract void onSetupUi();

	public abstract void onTeardownUi();

	protected abstract String getStoreMessage(Billing.PurchaseState state);

	protected abstract void onShowOffers();

	protected abstract void onLogEventParams(String eventName, HashMap params);

	protected abstract void onLogTimedEvent(String eventName, boolean begin);

	protected abstract void onLogEvent(String eventName);

	protected abstract void setAdPosition(AdPosition position);

	public final void setRootPath(String path) {
		rootPath = path;
		// Dagor.Setup runs only after rootPath is stored, so anything it reads through getRootPath
		// sees the new path.
		Dagor.Setup(this);
	}

	public final String getRootPath() {
		return rootPath;
	}

	public final void setPakPath(String path) {
		pakPath = path;
	}

	public final String getPakPath() {
		return pakPath;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// JNIProxy gets this activity before anything else, so the engine's later calls land here.
		JNIProxy.Setup(this);
		// SoundManager takes rootPath as it stands here, so the path has to be set before this
		// point.
		soundManager = new SoundManager(this, rootPath);
		// Billing gets the SKU names and publicKey set so far. This activity is its observer, so
		// purchase results arrive in onPurchaseStateChange.
		billing = new Billing(this, publicKey, skus.keySet(), this);
	}

	protected final void setupGameView() {
		if (Dagor.DEBUG) Log.v(Dagor.TAG, "Setup game view");
		// gameView stays null until this runs, which is why onPause and onResume check it.
		gameView = new GameView(this);
		keyboardInput = new EditText(this);
		// Focus goes to the game view rather than the text field, so keys reach the game.
		gameView.requestFocus();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (gameView != null)
			gameView.onPause();
		// Music and sounds stop with the activity; resumeAudio restarts them once the engine is
		// back.
		soundManager.pauseMusic();
		soundManager.pauseAllSounds();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (gameView != null)
			gameView.onResume();
	}

	/**
	 * Called after the engine was re-initialized: resumes what onPause paused.
	 */
	public final void resumeAudio() {
		soundManager.resumeMusic();
		soundManager.resumeAllSounds();
	}

	public void onClose() {
		Dagor.Shutdown();
		// After an engine error the error dialog's button finishes the activity.
		if (!Dagor.wasError())
			runOnUiThread(new Runnable() {
				public final void run() {
					finish();
				}
			});
	}

	public final void showErrorDialog(final String message) {
		runOnUiThread(new Runnable() {
			public final void run() {
				// The dialog can't be cancelled, so its Ok button, which finishes the activity, is
				// the only way out.
				AlertDialog dlg = new AlertDialog.Builder(MainApp.this).create();
				dlg.setCancelable(false);
				dlg.setMessage(message);
				dlg.setButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				dlg.show();
			}
		});
	}

	// Sounds and music

	public final int loadSound(String name) {
		return soundManager.loadSound(name);
	}

	public final int playSound(int id, boolean loop, float volume) {
		return soundManager.playSound(id, loop, volume);
	}

	public final boolean resumeSound(int id) {
		return soundManager.resumeSound(id);
	}

	public final void stopSound(int id) {
		soundManager.stopSound(id);
	}

	public final void preloadAllSounds() {
		// list() gives null when the sounds folder is missing or unreadable, and then nothing is
		// loaded. Each file is loaded by its path relative to the root, e.g. sounds/drum.ogg.
		String[] files = new File(rootPath, "sounds").list();
		if (files != null)
			for (String file : files)
				soundManager.loadSound("sounds/" + file);
	}

	public final void pauseAllSounds() {
		soundManager.pauseAllSounds();
	}

	public final void resumeAllSounds() {
		soundManager.resumeAllSounds();
	}

	public final void setMusicVolume(String name, float volume) {
		soundManager.setMusicVolume(name, volume);
	}

	public final void setSoundVolume(int id, float volume) {
		soundManager.setSoundVolume(id, volume);
	}

	public final void playMusic(String name, float volume) {
		soundManager.playMusic(name, volume);
	}

	public final void pauseMusic() {
		soundManager.pauseMusic();
	}

	// Text entry

	public final void showKeyboard(final String text) {
		runOnUiThread(new Runnable() {
			public final void run() {
				// Fills the field with the engine's text, shows it and opens the soft keyboard on
				// it; getKeyboardText later reads what the user typed.
				keyboardInput.setText(text);
				keyboardInput.setVisibility(View.VISIBLE);
				keyboardInput.requestFocus();
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(keyboardInput, 0);
			}
		});
	}

	public final void hideKeyboard() {
		runOnUiThread(new Runnable() {
			public final void run() {
				((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyboardInput.getWindowToken(), 0);
				keyboardInput.setVisibility(View.GONE);
				// Focus goes back to the game view so keys reach the game again.
				gameView.requestFocus();
			}
		});
	}

	public final String getKeyboardText() {
		return keyboardInput.getText().toString();
	}

	// Analytics

	public final void logStatEvent(String eventName) {
		onLogEvent(eventName);
	}

	public final void logStatTimedEvent(String eventName, boolean start) {
		onLogTimedEvent(eventName, start);
	}

	public final void beginStatParams() {
		// Clearing here keeps one event's parameters out of the next.
		statParams.clear();
	}

	public final void addStatParam(String name, String value) {
		// A repeated name replaces the earlier value.
		statParams.put(name, value);
	}

	public final void endStatParams(String eventName) {
		// The hook receives the shared map itself, which the next beginStatParams clears.
		onLogEventParams(eventName, statParams);
	}

	// Ads

	protected final void onAdViewAdded() {
		// A newly added banner stays hidden until the engine calls showAds.
		adView.setVisibility(View.GONE);
	}

	public final void showAds(final int position) {
		runOnUiThread(new Runnable() {
			public final void run() {
				// position is an AdPosition ordinal; any value outside 0..2 throws on the UI
				// thread.
				setAdPosition(AdPosition.values()[position]);
				adView.setVisibility(View.VISIBLE);
			}
		});
	}

	public final void hideAds() {
		runOnUiThread(new Runnable() {
			public final void run() {
				adView.setVisibility(View.GONE);
			}
		});
	}

	public final void requestAd() {
		runOnUiThread(new Runnable() {
			public final void run() {
				adView.loadAd(new AdRequest());
			}
		});
	}

	// Purchases

	protected final void addSku(String name, boolean consumable) {
		skus.put(name, consumable);
	}

	protected final void setPublicKey(String key) {
		publicKey = key;
	}

	protected final void setAppId(String id) {
		appId = id;
	}

	public final int purchaseContent(String id, String payload) {
		// Returns whatever Billing.requestPurchase answers.
		return billing.requestPurchase(id, payload);
	}

	public final void restorePurchases() {
		billing.restoreTransactions();
	}

	/**
	 * The market message is set before the engine is told, so its GetMarketMessage for this
	 * response sees the new text. The engine gets the state's ordinal. Only PURCHASED also credits
	 * one unit of the item, and the item is consumed only when addSku marked it consumable.
	 */
	public final void onPurchaseStateChange(String itemId, Billing.PurchaseState state) {
		if (Dagor.DEBUG) Log.v(Dagor.TAG, "Purchase state of " + itemId + ": " + state);
		marketMessage = getStoreMessage(state);
		Dagor.OnPurchaseResponse(state.ordinal());
		if (state == Billing.PurchaseState.PURCHASED) {
			Dagor.BuyItem(itemId, 1, true);
			// Boolean.TRUE.equals treats an SKU that was never added (null) as not consumable
			// instead of failing on unboxing.
			if (Boolean.TRUE.equals(skus.get(itemId)))
				billing.consume(itemId);
		}
	}

	public final String getMarketMessage() {
		return marketMessage;
	}

	// Server data

	public final void syncServerData() {
		// server_url is looked up by resource name at run time, and the app id is sent as the app
		// query parameter.
		final String address = getString(getResources().getIdentifier("server_url", "string", getPackageName())) + "?app=" + appId;
		// The request runs on its own thread so the caller isn't blocked; both timeouts are 10
		// seconds.
		new Thread() {
			@Override
			public final void run() {
				// Stays 0 if the connection fails before a response code is read, and the engine
				// then receives 0 as the status.
				int status = 0;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
					connection.setConnectTimeout(10000);
					connection.setReadTimeout(10000);
					status = connection.getResponseCode();
					// Only a 200 response replaces serverData, and only after the whole body has
					// parsed, so a failed read leaves the previous data in place.
					if (status == HttpURLConnection.HTTP_OK) {
						Properties data = new Properties();
						InputStream in = connection.getInputStream();
						data.load(in);
						in.close();
						serverData = data;
					}
					connection.disconnect();
				} catch (IOException e) {
					if (Dagor.DEBUG) Log.e(Dagor.TAG, "Server data failed: " + e);
				}
				final int result = status;
				// motd_version comes from the new data on success. Otherwise it comes from the
				// data already held, or is 0 if there is none.
				final int version = serverInt("motd_version");
				// The result is queued to the game view's GL thread, where Dagor.OnServerResponse
				// runs.
				gameView.queueEvent(new Runnable() {
					public final void run() {
						Dagor.OnServerResponse(result, version);
					}
				});
			}
		}.start();
	}

	private int serverInt(String key) {
		// A missing key reads as "0", and spaces are trimmed, so " 5 " gives 5. A value that isn't
		// an integer throws NumberFormatException.
		return Integer.parseInt(serverData.getProperty(key, "0").trim());
	}

	public final float getMarketPrice(String id) {
		// Reads "<id>.price": gold.price=0.99 gives 0.99, and a missing price gives 0.
		return Float.parseFloat(serverData.getProperty(id + ".price", "0").trim());
	}

	public final int getMarketCount(String id) {
		return serverInt(id + ".amount");
	}

	public final String getMotdIfNewer(int version) {
		// The motd comes back only when the server's version is above the caller's: with server
		// version 3, a caller at 2 gets the text and a caller at 3 gets an empty string.
		return serverInt("motd_version") > version ? serverData.getProperty("motd", "") : "";
	}

	public final int getMotdTimeout() {
		return serverInt("motd_timeout");
	}

	public final int getMotdTime() {
		return serverInt("motd_time");
	}

	// Achievements and scores

	public final void unlockAchievement(String name) {
		achievements.add(name);
	}

	public final void commitHeyzapAchievements() {
		// A copy is submitted, so clearing the pending list afterwards doesn't touch what was
		// sent.
		Heyzap.submitAchievements(this, new ArrayList(achievements));
		achievements.clear();
	}

	public final void showHeyzapAchievements() {
		Heyzap.showAchievements(this);
	}

	public final void showHeyzapDashboard() {
		Heyzap.showDashboard(this);
	}

	public final void showHeyzapLeaderboards() {
		Heyzap.showLeaderboards(this);
	}

	public final void showScoreDialog(int score) {
		Heyzap.showScoreDialog(this, score);
	}

	// Device

	public final String getDeviceUdid() {
		return Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public final void vibrate(int ms) {
		((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(ms);
	}

	public final void openUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public final int getScreenWidth() {
		return gameView.getRenderWidth();
	}

	public final int getScreenHeight() {
		return gameView.getRenderHeight();
	}

	public final boolean isHdScreen() {
		// Either side is enough: 960x540 passes by width, 854x640 by height, and 800x480 fails
		// both.
		return getScreenWidth() >= 960 || getScreenHeight() >= 640;
	}

	public final boolean isNetworkAvailable() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// With no active network the info is null, which reads as not connected.
		return info != null && info.isConnected();
	}

	public static String getLocaleLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static void emptyHook() {
	}

	public static void emptyStub() {
	}

	// Saved ints

	public static String encryptInt(int value, int key) {
		// The key's decimal text is the cipher key, and the value is encrypted as decimal text.
		return new StringCipher(Integer.toString(key)).encrypt(Integer.toString(value));
	}

	public static int decryptInt(String text, int key) {
		try {
			return Integer.parseInt(new StringCipher(Integer.toString(key)).decrypt(text));
		} catch (NumberFormatException e) {
			// Decrypted text that isn't a decimal integer gives 0, the same as a saved 0.
			return 0;
		}
	}
}
