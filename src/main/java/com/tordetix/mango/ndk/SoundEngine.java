/*
 * Keeps a process-wide table of sound players keyed by integer ids, so native code can refer to
 * sounds by number. create only registers an id and a path, and the underlying SoundPlayer is
 * obtained when play runs. close releases the SoundPlayer but keeps the id usable, while free also
 * removes the id. Every operation on an unknown id does nothing and returns false where it returns
 * a value.
 */
package com.tordetix.mango.ndk;

import app.sound.SoundPlayer;

import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class SoundEngine {

	/**
	 * Ids start at 1 and go up by one, and freed ids are not reused.
	 */
	protected static AtomicInteger idGen = new AtomicInteger(1);

	protected static Map<Integer, Player> players = new Hashtable<>();

	/**
	 * Maps an id to a lazily obtained SoundPlayer and the path it plays. The SoundPlayer is null
	 * until play runs and again after release.
	 */
	protected static class Player {

		protected int playerId;

		protected SoundPlayer audioPlayer;

		protected String soundPath;

		public Player(int playerId, String soundPath) {
			super();
			this.playerId = playerId;
			this.soundPath=soundPath;
		}

		public void release(){
			if(audioPlayer!=null){
				audioPlayer.recycle();
				audioPlayer = null;
			}
		}

		public boolean isPlaying() {
			if (audioPlayer != null) {
				return audioPlayer.isActive();
			} else {
				return false;
			}
		}

		public boolean pause() {
			if (audioPlayer != null) {
				audioPlayer.pause();
				return true;
			}
			return false;
		}

		public boolean play(String path, int volume, boolean looping) {
			// A different sound releases the current player first
			if(path!=null && !path.equals(soundPath)) {
				soundPath=path;
				release();
			}
			// A new SoundPlayer is obtained on every play, including a repeat play of the same
			// path. A null path replays the stored path.
			audioPlayer=SoundPlayer.obtain(soundPath);
			// The volume is set before playback starts. If play throws, the error is logged and
			// false is returned.
			audioPlayer.setVolume(volume);
			try{
				audioPlayer.play(looping);
				return true;
			}catch(Exception ex){
				ex.printStackTrace();
			}
			return false;
		}

		public boolean resume() {
			if (audioPlayer != null) {
				audioPlayer.resume();
				return true;
			}
			return false;
		}

		public void setVolume(int volume) {
			if (audioPlayer != null) {
				audioPlayer.setVolume(volume);
			}
		}

		public boolean stop() {
			if (audioPlayer != null) {
				// Stopping resets the player but keeps it, so resume or play can still use it.
				audioPlayer.reset();
				return true;
			}
			return false;
		}
	}

	/**
	 * The SoundPlayer is released but the entry stays, so a later play on this id obtains a new
	 * one.
	 */
	public static void close(int playerId) {
		Player p = players.get(playerId);
		if (p != null) {
			p.release();
		}
	}

	public static int create(String soundPath) {
		int id = idGen.getAndIncrement();
		players.put(id, new Player(id, soundPath));
		return id;
	}

	/**
	 * After free, the id is unknown and every call on it returns false or does nothing.
	 */
	public static void free(int playerId) {
		Player p = players.remove(playerId);
		if (p != null) {
			p.release();
		}
	}

	public static boolean isPlaying(int playerId) {
		Player p = players.get(playerId);
		if (p != null) {
			return p.isPlaying();
		}
		return false;
	}

	public static boolean pause(int playerId) {
		Player p = players.get(playerId);
		if (p != null) {
			// The result only says that a SoundPlayer existed, not whether the pause took effect.
			// resume and stop work the same way.
			return p.pause();
		}
		return false;
	}

	public static boolean play(int playerId, String soundPath, int volume, boolean looping) {
		Player p = players.get(playerId);
		if (p != null) {
			return p.play(soundPath, volume, looping);
		}
		return false;
	}

	public static boolean resume(int playerId) {
		Player p = players.get(playerId);
		if (p != null) {
			return p.resume();
		}
		return false;
	}

	public static void setVolume(int playerId, int volume) {
		Player p = players.get(playerId);
		if (p != null) {
			p.setVolume(volume);
		}
	}

	public static boolean stop(int playerId) {
		Player p = players.get(playerId);
		if (p != null) {
			return p.stop();
		}
		return false;
	}
}
