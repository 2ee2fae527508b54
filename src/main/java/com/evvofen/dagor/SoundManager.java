/*
 * Plays short effects through one SoundPool with 16 streams and background music through one
 * MediaPlayer per track name. Effects are cached by name (giving an id) and by id (giving the
 * SoundEffect); music players are cached by name and reused. Play volumes are scaled by the system
 * music stream level. currentMusic names the track that is playing and previousMusic the one
 * resumeMusic restarts; playMusic and pauseMusic move names between them.
 */
package com.evvofen.dagor;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class SoundManager {
	private Context context;
	private String basePath;
	private SoundPool soundPool;
	
	private HashMap soundsByName;
	private HashMap soundsById;
	private HashMap musicPlayers;

	private String currentMusic = null;
	private String previousMusic = null;
	
	private AudioManager audioManager = null;

	public static void enableCompileCheck() {
	}
	
	public SoundManager(Context context, String _basePath) {
		this.context = context;
		// Up to 16 simultaneous effect streams on the music stream type; the last argument is the
		// quality setting, passed as 0.
		soundPool = new SoundPool(16, AudioManager.STREAM_MUSIC, 0);
		soundsByName = new HashMap();
		soundsById = new HashMap();
		musicPlayers = new HashMap();
		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		basePath = _basePath;
	}
	
	/**
	 * Loading is deduplicated by name: a second call with the same name returns the first id
	 * without reloading. The raw maps box the int id as an Integer key, which is how later lookups
	 * by id find the effect.
	 */
	public final int loadSound(String name) {
		int id;
		if (!soundsByName.containsKey(name)) {
			SoundEffect snd = new SoundEffect(soundPool, name);
			id = snd.load(basePath + "/" + name);
			soundsByName.put(name, id);
			soundsById.put(id, snd);
		} else {
			id = (Integer)soundsByName.get(name);
		}
		return id;
	}
	
	/**
	 * Scales a volume by the music stream's current level over its maximum. For example, 0.8 with
	 * the stream at 6 of 15 gives 0.8 × 0.4 = 0.32. A volume of 0 is returned as is without
	 * querying the system.
	 */
	private float getEffectiveVolume(float volume) {
		// Get the current system stream volume.
		if (volume != 0.f) {
			float streamVolume = 
					(float) audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / 
					audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			volume *= streamVolume;			
		} else {
			if (Dagor.DEBUG) {
				Log.w(Dagor.TAG, "WARNING: try to zero volume sound " + volume);
			}
		}
		return volume; 
	}
	
	/**
	 * Passes the volume unscaled, unlike playSound and setMusicVolume.
	 */
	public final void setSoundVolume(int id, float volume) {
		SoundEffect snd = (SoundEffect)soundsById.get(id);
		if (snd != null)
			snd.setVolume(volume);
	}
	
	public final void setMusicVolume(String name, float volume) {
		MediaPlayer mp = (MediaPlayer)musicPlayers.get(name);
		if (mp != null) {
			float v = getEffectiveVolume(volume);
			mp.setVolume(v, v);
		}
								
	}
	
	/**
	 * Returns -1 for an unknown id, otherwise the stream id from SoundEffect.play, which is 0 when
	 * the pool fails; a true loop becomes repeat count 1.
	 */
	public final int playSound(int id, boolean loop, float volume) {
		int result = -1;
		volume = getEffectiveVolume(volume);
		SoundEffect snd = (SoundEffect)soundsById.get(id);
		if (snd != null)
			result = snd.play(loop?1:0, volume);
		return result;
	}
	
	/**
	 * Hands the argument to SoundPool.resume, which takes a stream id, and reports true whatever
	 * the outcome.
	 */
	public final boolean resumeSound(int id) {
		soundPool.resume(id);
        return true;
	}

	/**
	 * Only effects flagged as playing are paused; the flag stays set, so resumeAllSounds later
	 * picks the same effects.
	 */
	public final void pauseAllSounds() {
		Iterator ii = soundsById.values().iterator();
		while (ii.hasNext()) {
			SoundEffect effect = (SoundEffect)ii.next();
			assert effect != null;
			if (effect.isPlaying()) {
				effect.pause();
			}
		}
	}

	public final void resumeAllSounds() {
		Iterator ii = soundsById.values().iterator();
		while (ii.hasNext()) {
			SoundEffect effect = (SoundEffect)ii.next();
			assert effect != null;
			if (effect.isPlaying()) {
				effect.resume();
			}
		}
	}
	
	public final void stopSound(int id) {
		SoundEffect snd = (SoundEffect)soundsById.get(id);
		if (snd != null)
			snd.stop();
	}
	
	public final void playMusic(String name, float volume) {
		// Asking for the track that is already current does nothing, so repeated calls don't
		// restart it.
		if (!name.equals(currentMusic)) {
			if (currentMusic != null) {
				previousMusic = currentMusic;
				if (Dagor.DEBUG) {
					Log.v(Dagor.TAG, "Previous music was [" + previousMusic + "]");
				}
				// pauseMusic pauses every player and itself updates previousMusic and
				// currentMusic.
				pauseMusic();
			}
			currentMusic = name;
			if (Dagor.DEBUG) {
				Log.v(Dagor.TAG, "Current music is now [" + currentMusic + "]");
			}
			Object obj = musicPlayers.get(name);
			MediaPlayer mp = null;
			// A cached player restarts from where it was paused and keeps its earlier volume; the
			// volume argument is unused in this branch.
			if (obj != null) {
				mp = (MediaPlayer) obj;
				if (Dagor.DEBUG) {
					Log.v(Dagor.TAG, "Already existed?? [" + name + "]");
				}
				if (!mp.isPlaying()) {
					mp.start();
				}
			} else {
			    mp = new MediaPlayer();
			    try {
					mp.setDataSource(basePath + "/" + name);
					// prepare is synchronous, so the track is ready to start when this call
					// returns.
					mp.prepare();
				} catch (Exception e) {
					if (Dagor.DEBUG) {
						Log.e(Dagor.TAG, e.getMessage(), e);
					}
					// A track that cannot be prepared is not kept, so nothing starts it later.
					mp.release();
					// previousMusic was already set above, so resumeMusic can still bring back the
					// track that played before this one.
					currentMusic = null;
					return;
				}
			    if (Dagor.DEBUG) {
			    	Log.v(Dagor.TAG, "Before play music [" + basePath + "/" + name + "]");
			    }
			    volume = getEffectiveVolume(volume);
				// Stored before starting, so even if start fails below, the player stays cached
				// and later calls reuse it.
				musicPlayers.put(name, mp);
				mp.setVolume(volume, volume);
				try {
					mp.setLooping(true);
					mp.start();
					if (Dagor.DEBUG) {
				       	 Log.v(Dagor.TAG, "Play music [" + basePath + "/" + name + "]");
				    }
				} catch (Exception e) {
					if (Dagor.DEBUG) {
						Log.e(Dagor.TAG, e.getMessage(), e);
	            	}
				}				
			}
		}
	}
	
	/**
	 * Pauses every cached player, not just the current one, and moves the current name into
	 * previousMusic.
	 */
	public final void pauseMusic() {
		if (Dagor.DEBUG) {
			Log.v(Dagor.TAG, "Pause music");
		}
		Iterator ii = musicPlayers.values().iterator();
		while (ii.hasNext()) {
			MediaPlayer mp = (MediaPlayer)ii.next();
			if (mp.isPlaying()) {
				mp.pause();
			}
		}
		if (currentMusic != null) {
			previousMusic = currentMusic;
			if (Dagor.DEBUG) {
				Log.v(Dagor.TAG, "Previous music was [" + previousMusic + "]");
			}
		}
		currentMusic = null;
		if (Dagor.DEBUG) {
			Log.v(Dagor.TAG, "Current music is now [" + currentMusic + "]");
		}

	}
	
	/**
	 * previousMusic only ever holds a name that is a key in musicPlayers, because currentMusic
	 * keeps a name only once its player is cached. The player restarts without a volume change,
	 * and previousMusic keeps its value.
	 */
	public final void resumeMusic() {
		if (previousMusic != null) {
			MediaPlayer mp = (MediaPlayer) musicPlayers.get(previousMusic);
			assert mp != null;
			if(Dagor.DEBUG) {
				Log.v(Dagor.TAG, "Resume music [" + previousMusic + "]");
			}
			mp.start();
			currentMusic = previousMusic;
		}
	}
}
