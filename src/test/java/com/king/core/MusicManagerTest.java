/*
 * Drives MusicManager through a started HeroActivity with Robolectric's MediaPlayer shadow.
 * Playback calls return at once and take effect only when the main looper is idled, so the tests
 * alternate calls with runUiThread before they check player state. Every MediaPlayer created is
 * recorded, and the newest three are taken as the set the current playback uses. The tests cover
 * loop counts, the cached song file, release, suspend and resume, pan and audio-focus volume, and
 * the output queries.
 */
package com.king.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import com.king.hero.HeroActivityTest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MusicManagerTest {
	private static final byte[] SONG = { 1, 2, 3, 4 };

	private final List<MediaPlayer> mPlayers = new ArrayList<MediaPlayer>();
	private AudioManager mAudioManager;
	private MusicManager mMusic;

	@Before
	public void startGame() throws Exception {
		HeroActivityTest.start();
		// The media info that a device reads from each data source
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayers.add(player));
		mAudioManager = (AudioManager) GameLib.mActivity.getSystemService(Context.AUDIO_SERVICE);
		mMusic = new MusicManager();
	}

	private static void runUiThread() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private MediaPlayer player(int index) {
		// The newest three players belong to the latest playback: with 7 created, index 0 maps to
		// mPlayers.get(4).
		return mPlayers.get(mPlayers.size() - 3 + index);
	}

	private boolean isPlayerStarted() {
		return !mPlayers.isEmpty() && shadowOf(player(0)).getState() == ShadowMediaPlayer.State.STARTED;
	}

	@Test
	public void playsCountTimesThenStops() {
		int handle = mMusic.loadMusic("music/theme.mp3", SONG);
		assertNotEquals(-1, handle);
		mMusic.playMusic(handle, 2, false, 1.0f);
		runUiThread();
		assertTrue(mMusic.isMusicPlaying(handle));
		assertTrue(isPlayerStarted());

		// Completion is signalled by hand. With a count of 2, the first completion keeps the
		// handle playing and the second ends it, which leaves the first player released (END).
		mMusic.onCompletion(player(0));
		assertTrue(mMusic.isMusicPlaying(handle));
		mMusic.onCompletion(player(1));
		assertFalse(mMusic.isMusicPlaying(handle));
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(0)).getState());

		// 0 loops until stopped
		mMusic.playMusic(handle, 0, false, 1.0f);
		runUiThread();
		// Five completions cycle through players 0, 1, 2, 0 and 1, and with a count of 0 the
		// handle is still playing afterwards.
		for (int i = 0; i < 5; i++) {
			mMusic.onCompletion(player(i % 3));
		}
		assertTrue(mMusic.isMusicPlaying(handle));
		mMusic.stopMusic(handle);
		runUiThread();
		assertFalse(mMusic.isMusicPlaying(handle));
		assertFalse(isPlayerStarted());
	}

	@Test
	public void loadReusesTheCachedFileOfTheSameSize() throws Exception {
		File cached = new File(GameLib.mActivity.getCacheDir(), "music_theme.mp3");
		int first = mMusic.loadMusic("music/theme.mp3", SONG);
		int second = mMusic.loadMusic("music/theme.mp3", new byte[] { 9, 9, 9, 9 });
		// Each load returns a new handle. The cache file music_theme.mp3 is named from the path
		// with its slash replaced, and it keeps the first bytes because the second array has the
		// same length of 4.
		assertNotEquals(first, second);
		assertArrayEquals(SONG, Files.readAllBytes(cached.toPath()));
		// Another size is written anew
		mMusic.loadMusic("music/theme.mp3", new byte[] { 7 });
		assertArrayEquals(new byte[] { 7 }, Files.readAllBytes(cached.toPath()));
	}

	@Test
	public void releaseStopsTheHandleAndKeepsTheCachedFile() {
		int handle = mMusic.loadMusic("music/theme.mp3", SONG);
		mMusic.playMusic(handle, 0, false, 1.0f);
		runUiThread();
		mMusic.releaseMusic(handle);
		assertFalse(mMusic.isMusicPlaying(handle));
		runUiThread();
		assertFalse(isPlayerStarted());
		// Release stops the handle but leaves the cache file in place, and reloading the same path
		// gives a new handle that plays while the old one stays stopped.
		assertTrue(new File(GameLib.mActivity.getCacheDir(), "music_theme.mp3").isFile());

		int again = mMusic.loadMusic("music/theme.mp3", SONG);
		mMusic.playMusic(again, 0, false, 1.0f);
		runUiThread();
		assertTrue(mMusic.isMusicPlaying(again));
		assertFalse(mMusic.isMusicPlaying(handle));
	}

	@Test
	public void suspendReleasesThePlayersAndResumeRestarts() {
		int handle = mMusic.loadMusic("music/theme.mp3", SONG);
		mMusic.playMusic(handle, 0, false, 1.0f);
		runUiThread();
		mMusic.suspend();
		runUiThread();
		assertFalse(isPlayerStarted());
		// After suspend no player is started, yet the handle still counts as playing, which is
		// what lets resume restart it.
		assertTrue(mMusic.isMusicPlaying(handle));

		mMusic.resume();
		runUiThread();
		assertTrue(isPlayerStarted());
	}

	@Test
	public void volumePanAndAudioFocus() {
		int handle = mMusic.loadMusic("music/theme.mp3", SONG);
		mMusic.playMusic(handle, 0, false, 0.8f);
		runUiThread();
		mMusic.setPan(0.5f);
		runUiThread();
		// Pan 0.5 at volume 0.8 halves the left channel to 0.4 and keeps the right channel at 0.8.
		assertEquals(0.4f, shadowOf(player(0)).getLeftVolume(), 0.0001f);
		assertEquals(0.8f, shadowOf(player(0)).getRightVolume(), 0.0001f);
		mMusic.setPan(0.0f);

		// The listener from the last focus request is called directly to simulate focus changes
		// from the system.
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(mAudioManager).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		runUiThread();
		// Ducking lowers the volume to 0.05 and a transient loss lowers it to 0. Regaining focus
		// restores 0.8, and a permanent loss stops the handle.
		assertEquals(0.05f, shadowOf(player(2)).getLeftVolume(), 0.0001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		runUiThread();
		assertEquals(0.0f, shadowOf(player(2)).getRightVolume(), 0.0001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		runUiThread();
		assertEquals(0.8f, shadowOf(player(2)).getLeftVolume(), 0.0001f);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		runUiThread();
		assertFalse(mMusic.isMusicPlaying(handle));
		assertFalse(isPlayerStarted());
	}

	@Test
	public void readsOutputVolumeAndSpeaker() {
		mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		// Output volume is the music stream level divided by its maximum, so with a maximum of 15
		// a level of 7 gives about 0.467.
		assertEquals(7.0f / mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), mMusic.getHardwareOutputVolume(), 0.0001f);
		// The device speaker counts as in use until a wired headset is reported on.
		assertTrue(mMusic.isUsingDeviceSpeaker());
		mAudioManager.setWiredHeadsetOn(true);
		assertFalse(mMusic.isUsingDeviceSpeaker());
	}
}
