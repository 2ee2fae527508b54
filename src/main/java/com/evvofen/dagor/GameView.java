/*
 * Connects Android input and lifecycle events to the engine through GameRenderer. Key, touch and
 * trackball callbacks arrive on the UI thread. Each is copied into final locals and wrapped in a
 * Runnable given to queueEvent, so the Dagor.Queue* call runs on the GL thread, the same thread
 * that calls Init and MainLoop. Every queued event reads the main window id when it runs, and that
 * id stays 0 until the engine initializes. onPause stops the renderer and onResume asks it to
 * re-initialize the engine on the next landscape surface change.
 */
package com.evvofen.dagor;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

public final class GameView extends GLSurfaceView {
	GameRenderer renderer;

	public GameView(Context context) {
		super(context);

		// GameRenderer casts this view's Context to MainApp, so the view must be created with a
		// MainApp as its context.
		renderer  = new GameRenderer(this);
		setRenderer(renderer);
		setFocusable(true);
		setFocusableInTouchMode(true);
	}
	
	/**
	 * Maps a key to the byte the engine expects: HOME and BACK both become 27, and other keys use
	 * their Unicode character when it is below 0x7F, else 0. For example, the A key without shift
	 * gives 97, while a key with no character, or one producing U+00E9 (233), gives 0 and is then
	 * dropped by queueKeyEvent.
	 */
	private static int translateKeyCode(int keycode, KeyEvent event) {
		switch(keycode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
			// ASCII escape
			return 27;
		default:
			{
				int result = event.getUnicodeChar();
				return (result < 0x7F) ? result : 0;
			}
		}
	}
		
	/**
	 * A keycode of 0 is not sent, but the event is still reported as handled.
	 */
	private boolean queueKeyEvent(final int keycode, final int pressed) {
		if (keycode != 0)
			queueEvent(new Runnable() {
				public final void run() {
					Dagor.QueueKeyEvent(renderer.getMainWindow(), keycode, pressed);
				}
			});
		return true;
	}
	
	/**
	 * Callers fill the size argument with the touch pressure.
	 */
	private boolean queueMotionEvent(final int pointer, final int touchedState, final float x, final float y, final float size) {
		queueEvent(new Runnable() {
			public final void run() {
				Dagor.QueueMotionEvent(renderer.getMainWindow(), pointer, touchedState, x, y, size);
			}
		});
		return true;
	}
	
	public final int getRenderWidth() {
		return renderer.getWidth();
	}
	
	public final int getRenderHeight() {
		return renderer.getHeight();
	}

    @Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		int translated = translateKeyCode(keyCode, event);
		if (Dagor.DEBUG) {
			Log.v(Dagor.TAG, 
					"onKeyDown=" + keyCode + " " + translated + " " +
					event.getDisplayLabel() + " " + event.getUnicodeChar()  +  " " + event.getNumber());
		}
		queueKeyEvent(translated, 1);
		// BACK is consumed here so the default key handling never sees it; the engine has already
		// been sent it as 27.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

    @Override
	public final boolean onKeyUp(int keyCode, KeyEvent event) {
		int translated = translateKeyCode(keyCode, event);
		if (Dagor.DEBUG) {
			Log.v(Dagor.TAG, 
				"onKeyUp=" + keyCode + " " + translated + " shift=" + event.isShiftPressed() + " =" + event.getMetaState());
		}
		// The release is sent with 0, pairing with the press value 1 sent from onKeyDown.
		queueKeyEvent(translated, 0);
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}
	
	/**
	 * Dispatches touch events to the engine.
	 */
    @Override
	public final boolean onTouchEvent(MotionEvent event) {
		final int count = event.getPointerCount();
		int i = 0;

		// Walks the pointer indices; down and up send only the one pointer the action is about,
		// while a move sends every pointer.
		for (; i < count; ++i) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				{
					// The index of the changed pointer is packed into the action bits. With two
					// fingers down and the second just pressed, the index is 1, so i=0 is skipped
					// and i=1 sends a single down event.
					final int pointerIdx = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
					// Only that pointer went down: it is sent once, not once per pointer.
					if (i != pointerIdx) break;
					// The engine gets the pointer id, which stays with a finger across events,
					// rather than the index, which can shift as other fingers lift.
					final int pointerId = event.getPointerId(pointerIdx);
					queueMotionEvent(pointerId, 1 /* down */, 
							event.getX(pointerIdx),
							event.getY(pointerIdx),
							event.getPressure(pointerIdx));
				}
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            {
    			// The same index test as for down, so each lift produces exactly one up event.
    			final int pointerIdx = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            	if (i != pointerIdx) break;
            	final int pointerId = event.getPointerId(pointerIdx);
            	queueMotionEvent(pointerId, 0 /* up */, 
            			event.getX(pointerIdx), 
            			event.getY(pointerIdx),
            			event.getPressure(pointerIdx));
            }
            break;
            case MotionEvent.ACTION_MOVE:
            {
    			// A move batch carries positions for every pointer, so each index is sent with
    			// motion type 2.
    			final int pointerIdx = i;
			    final int pointerId = event.getPointerId(pointerIdx);
			    queueMotionEvent(pointerId, 2 /* move */, 
			    		event.getX(pointerIdx),
			    		event.getY(pointerIdx),
			    		event.getPressure(pointerIdx));
            }
			}
		}
		return true;
	}
	
	@Override
	public final boolean onTrackballEvent(MotionEvent event) {
		// The event's coordinates are passed on as reported; the native side names these
		// parameters dx and dy.
		final int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		queueEvent(new Runnable() {
			public final void run() {
				Dagor.QueueTrackballEvent(renderer.getMainWindow(), action, x, y);
			}
		});
		return true;
	}
	
	@Override
	public final void onPause() {
		if (Dagor.DEBUG) Log.v(Dagor.TAG, "*** GLView onPause");
		// super.onPause runs first, then renderer.stop clears running from this thread.
		super.onPause();
		renderer.stop();
	}
	
	@Override
	public final void onResume() {
		if (Dagor.DEBUG) Log.v(Dagor.TAG, "** GLView onResume");
		// Asked for before the GL thread resumes, so its next surface change re-inits the engine.
		renderer.requestReinit();
		super.onResume();
	}
}
