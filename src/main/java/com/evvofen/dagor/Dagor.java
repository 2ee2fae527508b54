package com.evvofen.dagor;

import android.util.Log;

import java.io.File;

/**
 * Defines the native interface the core engine exposes.
 */
public class Dagor {
  public static final String TAG = "dagor-Android";

  /**
   * Enables debug logging.
   */
  public static boolean DEBUG = false;

  // Errors
  private static boolean errorFlag = false;
  private static String errorMessage;
  private static MainApp app;
  private static String dataPath;

  /**
   * Returns 0 on success; GameRenderer treats any other value as failure.
   */
  public static native int Init(String rootPath, String pakPath);

  public static native int MainLoop();

  public static native void Shutdown();

  public static native int PauseGame();

  public static native void ReInit();

  public static native void Render();

  public static native void Update();

  // Parameters: window, keycode, (1 == press)
  public static native void QueueKeyEvent(int window, int keycode, int keytype);

  // Trackball:
  // Parameters: window, action, x, y
  public static native void QueueTrackballEvent(int window, int action, float dx, float dy);

  // Motion:
  // (window, pointer, (0 == up, 1 == down, 2 == move), x, y, pressure)
  public static native void QueueMotionEvent(int window, int pointer, int motionType, float x, float y, float size);

  public static native int GetMainWindow();

  public static native void OnServerResponse(int code, int message);

  public static native void OnPurchaseResponse(int code);

  /**
   * Sets package path information on the Dagor class.
   */
  public static void Setup(MainApp owner) {
    // Must run before Error or IsKeyFileExist, which use app and dataPath.
    app = owner;
    dataPath = app.getRootPath();
  }

  /**
   * Records an error reported by the engine and shows it to the user.
   */
  public static void Error(String message) {
    Log.v(TAG, "Error inside android: " + message);
    errorMessage = message;
    // Nothing here clears the flag, so once set GameRenderer stops calling MainLoop.
    errorFlag = true;
    app.showErrorDialog(message);
  }

  /**
   * Sends along AddMoney calls to the native layer.
   */
  public static native void AddMoney(int value);

  /**
   * Sends along BuyItem calls to the native layer.
   */
  public static native void BuyItem(String itemName, int itemQuantity, boolean saveNow);

  /**
   * Enables or disables the promo.
   */
  public static native void EnablePromo(boolean promoEnabled);

  /**
   * Return true if the engine encountered an error.
   */
  public static boolean wasError() {
    return errorFlag;
  }

  /**
   * Checks for key file existence.
   */
  public static boolean IsKeyFileExist(String keyFileName) {
    Log.d(TAG, "Check file " + dataPath + keyFileName);
    // Joined with no separator, so the root path must end with one or the name must start with
    // one.
    return (new File(dataPath + keyFileName).exists());
  }

  static {
    // Every native method above resolves against this library, which loads the first time the
    // class is used.
    System.loadLibrary("engine2");
  }
}
