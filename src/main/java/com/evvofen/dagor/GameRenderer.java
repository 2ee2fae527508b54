/*
 * Drives the native engine from the GL rendering thread. onSurfaceChanged runs the engine's Init
 * once, on the first surface that is at least as wide as it is tall while the display rotation is
 * 0 or 90. On success it stores the main window id, sets running and posts UI setup to the UI
 * thread. After requestReinit, the next such surface change calls ReInit instead of Init.
 * onDrawFrame steps MainLoop once per frame while running and closes the app when the loop reports
 * an end or an error.
 */
package com.evvofen.dagor;

import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.Display;
import android.view.Surface;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

final class GameRenderer implements GLSurfaceView.Renderer {
	private boolean running;
	private boolean engineInitialized;
	private boolean needsReinit;
	/**
	 * Window id from the engine, 0 until Init succeeds; GameView sends it with every queued input
	 * event.
	 */
	private int mainWindow = 0;
	private GLSurfaceView view;
	/**
	 * Defaults used until the first landscape surface change; only landscape sizes are stored
	 * after that, so width >= height from then on.
	 */
	private int width = 240;
	private int height = 160;
	
	final int getMainWindow() {
		return mainWindow;
	}
	
	public GameRenderer(GLSurfaceView view) {
		running = false;
		engineInitialized = false;
		needsReinit = false;
		this.view = view;
	}
	
	/**
	 * Clears both flags, so frames stop calling MainLoop and a pending re-init is dropped;
	 * GameView.onPause calls this.
	 */
	public final void stop() {
		running = false;
		needsReinit = false;
	}
	
	/**
	 * The flag is only acted on in onSurfaceChanged, and only once the engine has already been
	 * initialized.
	 */
	public final void requestReinit() {
		needsReinit = true;
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getHeight() {
		return height;
	}
	
	@Override
	public final void onDrawFrame(GL10 gl) {
		if (running) {
			MainApp app = (MainApp)view.getContext();

			Display display = app.getWindowManager().getDefaultDisplay();
			// Uses the last stored size, not the display's current size, so after any landscape
			// surface change this reads as landscape.
			boolean land = width >= height;
			int orientation = display.getOrientation();

			if (land
					&& (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_0)) {
				// Don't render when width is less than height even if the native event loop is running.
				int retval = Dagor.MainLoop();
				// MainLoop uses 0 as its normal result; any other value, or an error recorded
				// through Dagor.Error, stops the loop until a re-init sets running again.
				if (retval != 0 || Dagor.wasError()) {
					running = false;
					app.onClose();
				}
			} else {
				// Only the clear colour is set here; no engine work runs while the rotation is not
				// 0 or 90.
				gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
			}
		}
	}

	@Override
	public final void onSurfaceChanged(GL10 gl, int w, int h) {
		if (Dagor.DEBUG) Log.v(Dagor.TAG, "Surface changed! w " + w + " h " + h);
		
		MainApp app = (MainApp)view.getContext();
		
		Display display = app.getWindowManager().getDefaultDisplay();
		boolean land = w >= h;
		int orientation = display.getOrientation();
		
		// A portrait surface change is ignored entirely: the old size is kept and initialization
		// waits for a later landscape change.
		if (land && (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_0)) {
			width = w;
			height = h;
			
			if (!engineInitialized) {
				if (Dagor.DEBUG) {
					Log.v(Dagor.TAG, "Initialize engine...");
				}
				// Init returns 0 on success, so engineInitialized is true only for that result.
				engineInitialized = Dagor.Init(app.getRootPath(), app.getPakPath()) == 0;		
				if (!engineInitialized) {
					// No loop on an engine that failed to init: the game closes as when its loop ends.
					app.onClose();
					return;
				}
				mainWindow = Dagor.GetMainWindow();
				running = true;
				// UI changes belong on the UI thread; the Runnable is posted and runs later, not
				// before this method returns.
				app.runOnUiThread(new Runnable() {
					public final void run() {
						app.onSetupUi();
					}
				});
			} else if (needsReinit) {
				// Teardown is only posted here, so it can run on the UI thread after the ReInit
				// below has started or even finished.
				app.runOnUiThread(new Runnable() {
					public final void run() {
						app.onTeardownUi();
					}
				});
				if (Dagor.DEBUG) {
					Log.v(Dagor.TAG, "Re-initialize engine");
				}
				Dagor.ReInit();
				// Cleared so that a later surface change, such as a resize, does not re-init a
				// second time.
				needsReinit = false;
				running = true;
				app.resumeAudio();
				app.runOnUiThread(new Runnable() {
					public final void run() {
						app.onSetupUi();
					}
				});
			}
		}
	}

	@Override
	public final void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (Dagor.DEBUG) Log.v(Dagor.TAG, "Surface created!");
	}
}
