/*
 * Static forwarders that expose MainApp features as plain static methods with simple argument
 * types: purchases, market data, ads, statistics, achievements, scores, keyboard, sound and
 * display queries. Nearly all of them call the MainApp held in the static app field, so Setup must
 * run before any of those, or they throw NullPointerException on the null app. OnStartGame,
 * GetLocale, PurchaseContentFortumo, PutInt and GetInt call static MainApp methods instead and
 * work without Setup. The class keeps no state besides app.
 */
package com.evvofen.dagor;

public class JNIProxy {
	/**
	 * One shared owner; each Setup call replaces it, and nothing here clears it.
	 */
	private static MainApp app;

  public static void OnStartGame() {
    MainApp.emptyHook();
  }

  public static String GetLocale() {
    return MainApp.getLocaleLanguage();
  }

  public static void AdRequest() {
    app.requestAd();
  }

  /**
   * Returns the app's result code unchanged.
   */
  public static int PurchaseContent(String id, String payload) {
    return app.purchaseContent(id, payload);
  }

  public static void RestorePurchases() {
    app.restorePurchases();
  }

  /**
   * Returns a constant 0 without asking the app.
   */
  public static int GetLastPurchaseResponse() {
    return 0;
  }

  public static float GetMarketItemPrice(String id) {
    return app.getMarketPrice(id);
  }

  public static int GetMarketItemAmount(String id) {
    return app.getMarketCount(id);
  }

  public static String GetMarketMessage() {
    return app.getMarketMessage();
  }

  public static void UpdateMarketInfo() {
    app.syncServerData();
  }

  public static String GetUDID() {
    return app.getDeviceUdid();
  }

  public static void Vibration(int value) {
    app.vibrate(value);
  }

  public static void OpenURL(String url) {
    app.openUrl(url);
  }

  public static void LogStatEvent(String event) {
    app.logStatEvent(event);
  }

  public static void LogStatTimedEvent(String event, boolean start) {
    app.logStatTimedEvent(event, start);
  }

  public static void LogStatParamsBegin() {
    app.beginStatParams();
  }

  public static void LogStatParamsAdd(String name, String value) {
    app.addStatParam(name, value);
  }

  public static void LogStatParamsEnd(String name) {
    app.endStatParams(name);
  }

  public static void PostAchievement(String name) {
    app.unlockAchievement(name);
  }

  /**
   * Only the score is passed on, to the app's score dialog.
   */
  public static void PostScore(String tableName, int score) {
    app.showScoreDialog(score);
  }

  public static void MoreGames() {
    app.onShowOffers();
  }

  public static void ShowKeyboard(String text) {
    app.showKeyboard(text);
  }

  public static void HideKeyboard() {
    app.hideKeyboard();
  }

  public static String GetKeyboardText() {
    return app.getKeyboardText();
  }

  public static void ShowAds(int value) {
    app.showAds(value);
  }

  public static void HideAds() {
    app.hideAds();
  }

  /**
   * Returns the id the app assigns; PlaySound, StopSound and SetSoundVolume take such ids back.
   */
  public static int LoadSound(String name) {
    return app.loadSound(name);
  }

  public static int PlaySound(int id, boolean loop, float volume) {
    return app.playSound(id, loop, volume);
  }

  public static boolean ResumeSound(int id) {
    return app.resumeSound(id);
  }

  public static void StopSound(int id) {
    app.stopSound(id);
  }

  public static void PreloadAllSounds() {
    app.preloadAllSounds();
  }

  public static void PauseAll() {
    app.pauseAllSounds();
  }

  public static void ResumeAll() {
    app.resumeAllSounds();
  }

  public static void SetMusicVolume(String name, float volume) {
    app.setMusicVolume(name, volume);
  }

  public static void SetSoundVolume(int id, float volume) {
    app.setSoundVolume(id, volume);
  }

  public static void PlayMusic(String name, float volume) {
    app.playMusic(name, volume);
  }

  public static void PauseMusic() {
    app.pauseMusic();
  }

  /**
   * Only stores the reference, which every instance-based forwarder above and below depends on.
   */
  public static void Setup(MainApp owner) {
    app = owner;
  }

  public static int GetDisplayWidth() {
    return app.getScreenWidth();
  }

  public static int GetDisplayHeight() {
    return app.getScreenHeight();
  }

  /**
   * Display answers come straight from the app and are not cached here.
   */
  public static boolean IsAndroidHD() {
    return app.isHdScreen();
  }

	public static boolean IsNetworkConnected() {
		return app.isNetworkAvailable();
	}

  public static String GetMOTD(int version) {
    return app.getMotdIfNewer(version);
  }

  public static int GetMsgTimeout() {
    return app.getMotdTimeout();
  }

  public static int GetMsgTime() {
    return app.getMotdTime();
  }

  public static void PurchaseContentFortumo(String apiKey, String secretKey, String serviceId,
                                            String userId, boolean chinaVersion) {
    MainApp.emptyStub();
  }

  public static void CommitAchievements() {
    app.commitHeyzapAchievements();
  }

  public static void ShowHeyzapAchievements() {
    app.showHeyzapAchievements();
  }

  public static void ShowHeyzapDashboard() {
    app.showHeyzapDashboard();
  }

  public static void ShowHeyzapLeaderboards() {
    app.showHeyzapLeaderboards();
  }

  /**
   * PutInt and GetInt rely only on static MainApp methods, so they work before Setup.
   */
  public static String PutInt(int value, int key) {
    return MainApp.encryptInt(value, key);
  }

  public static int GetInt(String text, int key) {
    return MainApp.decryptInt(text, key);
  }
}
