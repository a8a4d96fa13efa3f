/*
 * Plays sound files through Android MediaPlayer and keeps stopped instances in per-path pools for
 * reuse. Callers get an instance from obtain, start it with play, and hand it back with recycle;
 * play prepares asynchronously and onPrepared starts the sound. The state field tracks each
 * instance: 0 idle, 1 preparing, 2 playing, 3 paused. activePlayers is both the list that pauseAll
 * and resumeAll walk and the lock for the pools. A reset requested while preparing is held in
 * pendingReset and done in onPrepared.
 */
package app.sound;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;

import com.tordetix.mango.DialogRegistry;
import com.tordetix.mango.Platform;
import com.tordetix.mango.ndk.MangoBaseActivity;
import com.tordetix.mango.ndk.NetworkUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Hashtable;
import java.util.Vector;

public class SoundPlayer
	implements MediaPlayer.OnBufferingUpdateListener,
			   MediaPlayer.OnCompletionListener,
			   MediaPlayer.OnErrorListener,
			   MediaPlayer.OnPreparedListener {

	/**
	 * Holds the players that play() has registered; it is also the lock used by obtain, play and
	 * recycle.
	 */
	public static Vector<SoundPlayer> activePlayers = new Vector<SoundPlayer>();
	/**
	 * Keyed by the path string exactly as it was passed in, so an "assets:" path and its cache
	 * file path form separate pools.
	 */
	private static Hashtable<String, Vector<SoundPlayer>> idlePlayers = new Hashtable<>();
	public static boolean debugMode = false;
	public static boolean loopAll = false;
	public static boolean allPaused = false;
	/**
	 * When false, play returns at once and nothing starts.
	 */
	public static boolean enabled = true;
	
	/**
	 * Wall-clock milliseconds of the last start; adding the duration gives the time after which
	 * playback counts as finished.
	 */
	protected long startTime;
	/**
	 * 0 idle or stopped, 1 waiting for onPrepared, 2 started, 3 paused.
	 */
	protected int state = 0;
	/**
	 * Set by reset() during preparation, because the player cannot be swapped until onPrepared
	 * fires.
	 */
	protected boolean pendingReset = false;
	
	/**
	 * Pooled entries come only from recycle, so they are stopped with state 0 and the next play
	 * prepares them again.
	 */
	public static SoundPlayer obtain(String path) {
		synchronized (activePlayers) {
			Vector<SoundPlayer> pool = idlePlayers.get(path);
			if (pool != null && pool.size() > 0)
				return pool.remove(0);
		}
		
		// Built outside the lock because construction may copy an asset and open files.
		return new SoundPlayer(path);
	}

	public static void pauseAll() {
		synchronized (activePlayers) {
			for (int i = 0, sz = activePlayers.size(); i < sz; i++) {
				activePlayers.elementAt(i).pause();
			}
		}
		allPaused = true;
	}
	
	public static void resumeAll() {
		synchronized (activePlayers) {
			for (int i = 0, sz = activePlayers.size(); i < sz; i++) {
				activePlayers.elementAt(i).resume();
			}
		}
		allPaused = false;
	}
	
	
	public MediaPlayer player;
	public String path; 
	protected File file;
	protected FileInputStream stream;
	
	/**
	 * Errors are only printed. A file that is missing or can't be set as the source leaves player
	 * null, and what was opened for it is closed.
	 */
	public SoundPlayer(String path) {
		// For an "assets:" path this may write the cache file before the stream opens.
		file = resolveFile(path);
		this.path = path;
		try {
			stream = new FileInputStream(file);
			player = new MediaPlayer();
			// The stream stays open in a field because the player reads through its descriptor.
			player.setDataSource(stream.getFD());
			player.setAudioStreamType(AudioManager.STREAM_MUSIC);				
			player.setOnBufferingUpdateListener(this);
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
            player.setOnPreparedListener(this);			
		} catch (Exception e) {
			e.printStackTrace();
			if (player != null) player.release();
			player = null;
			try {
				if (stream != null) stream.close();
			} catch (Exception e2) {
				
			}
		}
	}

	/**
	 * Non-looping players are stopped, set to state 0 and pooled. Looping players are released and
	 * their stream closed, so they are not reused. Either way the player leaves activePlayers.
	 */
	public void recycle() {
		if (player == null) return;
		synchronized (activePlayers) {
			if (!isLooping()) {
				player.stop();
				state = 0;
				
				Vector<SoundPlayer> pool = idlePlayers.get(path);
				if (pool == null) {
					pool = new Vector<SoundPlayer>();
					idlePlayers.put(path, pool);
				}
				pool.add(this);
			} else {
				player.stop();
				player.release();
				try {
					stream.close();
				} catch (Exception e) {
					
				}
			}
			activePlayers.remove(this);
		}
	}
	
	public File resolveFile(String path) {
		// For example "assets:music/a.ogg" maps to baseDir/music_cache/music/a.ogg, which is
		// copied only when it does not already exist.
		if (path.startsWith("assets:")){
			path = path.substring("assets:".length());
			
			// assets are copied to a cache file so MediaPlayer can read them by descriptor
			File dst = new File(Platform.baseDir, "music_cache/" + path);
			if (! dst.exists()) {
				dst.getParentFile().mkdirs();
				
				byte[] data = ((MangoBaseActivity) DialogRegistry.instance).loadAssetBytes(path);
				NetworkUtil.writeFile(dst, data);
			}
			
			return dst;
		} else {
			return new File(path);
		}
	}
	
	/**
	 * Rounds up: with maxVolume 15 and 50 percent, 750 / 100 is 7 with remainder 50, so the level
	 * is 8.
	 */
	public int toVolumeLevel(int percent) {
		int max = Platform.maxVolume;
		int n = percent * max / 100;
        int mod = percent * max % 100;
        if (mod > 0) n++;
        
        return n;
	}
	
	public boolean isLooping() {
		return player.isLooping();
	}
	
	/**
	 * A started player counts as active only while it is playing and within its duration; one
	 * started at 1000 ms lasting 3000 ms is active up to 4000 ms.
	 */
	public boolean isActive() {
		if (state == 1) return true;
		if (state == 2) {
			if (!player.isPlaying())
				return false;
			return startTime + player.getDuration() >= System.currentTimeMillis();
		}
		return false;
	}
	
	public void pause() {
		if (player != null) {
			// A playing sound is paused; a sound still preparing is reset instead, so it never
			// starts.
			if (state == 2) {
				player.pause();
				state = 3;
			} else if (state == 1) {
				// onPrepared rebuilds the player and leaves it idle.
				reset();
			}
		}
	}
	
	/**
	 * Looping is set before the state branch, so it also applies to a player that is already
	 * playing. State 0 starts preparation. If prepareAsync throws IllegalStateException, the
	 * player is started directly. State 1 does nothing new.
	 */
	public void play(boolean repeat) {
		if (!enabled) return;

		synchronized (activePlayers) {
            player.setLooping(repeat);
            if (state == 0) {
                try {
                    state = 1;
                    player.prepareAsync();
                } catch (IllegalStateException e) {
                    player.start();
                    state = 2;
                    startTime = System.currentTimeMillis();
                }
            } else if (state == 3) {
                // A paused one-shot sound starts over, while a looping one continues from where it
                // paused.
                if (!repeat) player.seekTo(0);
                player.start();
                state = 2;
                startTime = System.currentTimeMillis();
            } else if (state == 2) {
                // A sound still playing within its duration is left alone. A finished one is
                // rebuilt and prepared again.
                if (!player.isPlaying() || startTime + player.getDuration() < System.currentTimeMillis()) {
                    reset();
                    try {
                        state = 1;
                        player.prepareAsync();
                    } catch (IllegalStateException e) {
                        player.start();
                        state = 2;
                        startTime = System.currentTimeMillis();
                    }
                }
            }

            // Registers the player once so pauseAll and resumeAll reach it.
            if (!activePlayers.contains(this)) activePlayers.add(this);
		}
	}
	
	public void resume() {
		if (player != null && state == 3) {
			try {
				player.start();
				state = 2;
				startTime = System.currentTimeMillis();
			} catch (Exception e) {
				// The state stays 3 when start fails.
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * MediaPlayer takes a gain from 0 to 1: the level's share of maxVolume.
	 */
	public void setVolume(int percent) {
		if (player == null) return;
		// With maxVolume 15 and 50 percent, the level 8 gives a gain of 8/15, about 0.53.
		float volumeLevel = toVolumeLevel(percent) / (float) Platform.maxVolume;
            player.setVolume(volumeLevel, volumeLevel);
	}
	
	/**
	 * A player in state 0 is left alone. In states 2 and 3 the MediaPlayer is released and
	 * replaced with a fresh one on a reopened stream, ending in state 0.
	 */
	public void reset() {
		if (player != null) {
			if (state == 1) {
				pendingReset = true;
				return;
			}
			if (state == 0) return;

			player.stop();
			player.release();
			player = new MediaPlayer();
			player.reset();
			try {
				stream.close();
				// The old stream is closed and reopened so the new player gets its own descriptor.
				stream = new FileInputStream(file);
				player.setDataSource(stream.getFD());
			    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
			    player.setOnBufferingUpdateListener(this);
			    player.setOnCompletionListener(this);
			    player.setOnErrorListener(this);
                player.setOnPreparedListener(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
			state = 0;
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
		
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Back to 0 so the next play prepares again rather than seeing a stale started state.
		state = 0;
	}

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d("SoundPlayer", "onError " + path);
        state = 0;
        pendingReset = false;
        // Returning false makes MediaPlayer also call onCompletion.
        return false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Locks on this instance, not on activePlayers.
        synchronized (this) {
            if (state == 1) {
                // Starts only if no reset was requested while preparing.
                if (!pendingReset) {
                    try {
                        player.start();
                        state = 2;
                        startTime = System.currentTimeMillis();
                    } catch (Throwable e) {
                        // A failed start leaves the player idle, so the next play tries
                        // preparation again.
                        state = 0;
                    }
                    return;
                } else {
                    // Does the deferred reset the same way reset() does, then clears the flag.
                    try {
                        player.stop();
                        player.release();
                        player = new MediaPlayer();
                        player.reset();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    try {
                        stream.close();
                        stream = new FileInputStream(file);
                        player.setDataSource(stream.getFD());
                        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        player.setOnBufferingUpdateListener(this);
                        player.setOnCompletionListener(this);
                        player.setOnErrorListener(this);
                        player.setOnPreparedListener(this);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }

                    state = 0;
                    pendingReset = false;
                }
            }
        }
    }
}
