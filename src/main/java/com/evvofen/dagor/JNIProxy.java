package com.evvofen.dagor;

public class JNIProxy {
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

  public static int PurchaseContent(String id, String payload) {
    return app.buyContentV3(id, payload);
  }

  public static void RestorePurchases() {
    app.startIapSetup();
  }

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
    app.showMessage(event);
  }

  public static void LogStatTimedEvent(String event, boolean start) {
    app.forwardBool(event, start);
  }

  public static void LogStatParamsBegin() {
    app.clearPending();
  }

  public static void LogStatParamsAdd(String name, String value) {
    app.putPending(name, value);
  }

  public static void LogStatParamsEnd(String name) {
    app.flushPending(name);
  }

  public static void PostAchievement(String name) {
    app.unlockAchievement(name);
  }

  public static void PostScore(String tableName, int score) {
    app.showScoreDialog(score);
  }

  public static void MoreGames() {
    app.onResetState();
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
    app.showAdPosition(value);
  }

  public static void HideAds() {
    app.hideAds();
  }

  public static int LoadSound(String name) {
    return app.getNativeInt(name);
  }

  public static int PlaySound(int id, boolean loop, float volume) {
    return app.queryGameValue(id, loop, volume);
  }

  public static boolean ResumeSound(int id) {
    return app.hasNativeFlag(id);
  }

  public static void StopSound(int id) {
    app.nativeSetInt(id);
  }

  public static void PreloadAllSounds() {
    app.nativeRelease();
  }

  public static void PauseAll() {
    app.nativeStart();
  }

  public static void ResumeAll() {
    app.nativeStop();
  }

  public static void SetMusicVolume(String name, float volume) {
    app.applyNativeFloat(name, volume);
  }

  public static void SetSoundVolume(int id, float volume) {
    app.setNativeFloat(id, volume);
  }

  public static void PlayMusic(String name, float volume) {
    app.setNativeValue(name, volume);
  }

  public static void PauseMusic() {
    app.nativePause();
  }

  public static void Setup(MainApp owner) {
    app = owner;
  }

  public static int GetDisplayWidth() {
    return app.getScreenWidth();
  }

  public static int GetDisplayHeight() {
    return app.getScreenHeight();
  }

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
    app.heyzapPromptAsync();
  }

  public static void ShowHeyzapDashboard() {
    app.heyzapPreloadAsync();
  }

  public static void ShowHeyzapLeaderboards() {
    app.heyzapPrefetchAsync();
  }

  public static String PutInt(int i1, int i2) {
    return MainApp.encryptInt(i1, i2);
  }

  public static int GetInt(String s, int i) {
    return MainApp.decryptInt(s, i);
  }
}
