/*
 * Checks SoundEngine, which maps integer ids to SoundPlayer objects found in
 * SoundPlayer.activePlayers, each holding a MediaPlayer run under Robolectric's shadow. The setup
 * gives every data source a 60-second duration so the shadow can prepare it. A path starting with
 * "assets:" is copied into music_cache under Platform.baseDir before it plays, while a plain file
 * path is played where it is.
 */
package com.tordetix.mango.ndk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.tordetix.mango.Platform;

import app.sound.SoundPlayer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class SoundTest extends AppTest {

	@Before
	public void sixtySecondSounds() {
		// Setting the duration in @Before ensures every source is known to the shadow before any
		// player is created.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	private static SoundPlayer player(String path) {
		// Finds the active player for a path, or returns null when none plays it.
		for (SoundPlayer p : SoundPlayer.activePlayers) {
			if (p.path.equals(path)) return p;
		}
		return null;
	}

	private static String soundFile(String name) throws IOException {
		File f = new File(Platform.baseDir, name);
		Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		return f.getPath();
	}

	@Test
	public void assetSoundIsCopiedThenPlaysPausesResumesAndStops() throws IOException {
		// Any asset can serve here, since the test only checks that its bytes are copied.
		int id = SoundEngine.create("assets:webview_closebtn.png");
		assertTrue(SoundEngine.play(id, null, 50, false));
		byte[] asset = app.activity.getAssets().open("webview_closebtn.png").readAllBytes();
		assertArrayEquals(asset, Files.readAllBytes(new File(Platform.baseDir, "music_cache/webview_closebtn.png").toPath()));
		// Idling lets the player finish preparing and start playing.
		AppRun.idle();
		assertTrue(SoundEngine.isPlaying(id));
		// 50% of the music stream's 15 levels, rounded up, as a gain from 0 to 1.
		assertEquals(8 / 15f, shadowOf(player("assets:webview_closebtn.png").player).getLeftVolume(), 0.0001);

		assertTrue(SoundEngine.pause(id));
		assertFalse(SoundEngine.isPlaying(id));
		assertTrue(SoundEngine.resume(id));
		assertTrue(SoundEngine.isPlaying(id));
		SoundEngine.setVolume(id, 100);
		// Volume 100 maps to the full gain of 1.
		assertEquals(1, shadowOf(player("assets:webview_closebtn.png").player).getLeftVolume(), 0);
		assertTrue(SoundEngine.stop(id));
		assertFalse(SoundEngine.isPlaying(id));

		// close keeps the id usable, so play succeeds again; after free the id is gone and play
		// returns false.
		SoundEngine.close(id);
		assertTrue(SoundEngine.play(id, null, 50, false));
		SoundEngine.free(id);
		assertFalse(SoundEngine.play(id, null, 50, false));
		assertFalse(SoundEngine.isPlaying(id));
	}

	@Test
	public void missingFileDoesNotPlayAndCloses() {
		int id = SoundEngine.create(new File(Platform.baseDir, "missing.ogg").getPath());
		// For a missing file, play returns false, and setVolume and close on that id still return
		// without an exception.
		assertFalse(SoundEngine.play(id, null, 50, false));
		SoundEngine.setVolume(id, 20);
		SoundEngine.close(id);
		assertFalse(SoundEngine.isPlaying(id));
	}

	@Test
	public void newPathPlaysTheNewSoundAndAllPauseAndResumeTogether() throws IOException {
		String march = soundFile("march.ogg"), drums = soundFile("drums.ogg"), horns = soundFile("horns.ogg");
		int music = SoundEngine.create(march);
		int effect = SoundEngine.create(drums);
		SoundEngine.play(music, null, 50, true);
		SoundEngine.play(effect, null, 50, false);
		AppRun.idle();
		// pauseAll and resumeAll act on every active player at once, the music and the effect
		// alike.
		SoundPlayer.pauseAll();
		assertFalse(SoundEngine.isPlaying(music));
		assertFalse(SoundEngine.isPlaying(effect));
		SoundPlayer.resumeAll();
		assertTrue(SoundEngine.isPlaying(music));
		assertTrue(SoundEngine.isPlaying(effect));

		// Passing a new path to play swaps the id's player: the horns player plays, and the march
		// player leaves the active list.
		SoundEngine.play(music, horns, 50, true);
		AppRun.idle();
		assertTrue(SoundEngine.isPlaying(music));
		assertTrue(player(horns).player.isPlaying());
		assertNull(player(march));
	}
}
