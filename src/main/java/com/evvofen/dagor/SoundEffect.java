/*
 * Wraps one sample loaded into a SoundPool and the stream it last played on. soundId comes from
 * load and stays -1 until then; streamId is the pool's stream from the last play, and 0 when there
 * is none. All instances share one static pool, set by the first constructor, so every load and
 * play from SoundManager goes through it.
 */
package com.evvofen.dagor;

import android.media.SoundPool;
import android.util.Log;

class SoundEffect {
	/**
	 * Static: once the first pool is stored, a pool passed to a later constructor is ignored.
	 */
	private static SoundPool soundPool = null;
	private int soundId;
	private int streamId;
	private boolean playing;
	private String name;
	
	public SoundEffect(SoundPool aSoundPool, String aName) {
		if (soundPool == null)
			soundPool = aSoundPool;
		playing = false;
		soundId = -1;
		streamId = 0;
		name = aName;
	}
	
	public final int play(int repeatCount, float volume) {
		assert soundPool != null;
		// Priority 1 and rate 1.0; SoundPool returns 0 when it fails to start the stream, which
		// leaves playing false.
		streamId = soundPool.play(soundId, volume, volume, 1, repeatCount, 1.0f);
		playing = streamId != 0;
		return streamId;
	}
	
	public final void stop() {
		assert soundPool != null;
		if (streamId != 0)
			soundPool.stop(streamId);
		// Reset even when nothing was playing, so later pause and resume calls do nothing.
		streamId = 0;
		playing = false;
	}
	
	public final int load(String path) {
		assert soundPool != null;
		// Priority 1; the returned id is the key SoundManager stores this effect under.
		soundId = soundPool.load(path, 1); 		
		if (Dagor.DEBUG) {
			Log.v(Dagor.TAG, "load sound '" + path + "', id " + soundId);
		}
		return soundId;
	}
	
	/**
	 * Leaves playing true, which is what lets resume and SoundManager.resumeAllSounds restart the
	 * stream.
	 */
	public final void pause() {
		assert soundPool != null;
		if (streamId != 0) {
			if (Dagor.DEBUG) {
				Log.v(Dagor.TAG, "pause sound '" + name + "'");
			}
			soundPool.pause(streamId);
		}
	}
	
	public final void resume() {
		assert soundPool != null;
		if (Dagor.DEBUG) {
			Log.v(Dagor.TAG, "resume sound '" + name + "'");
		}
		if (streamId != 0 && playing)
			soundPool.resume(streamId);
	}
	
	public final void setVolume(float volume) {
		assert soundPool != null;
		soundPool.setVolume(streamId, volume, volume);
	}
	
	public final boolean isPlaying() {
		return playing;
	}
}
