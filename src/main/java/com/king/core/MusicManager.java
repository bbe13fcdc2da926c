/*
 * Keeps background music as byte data cached to files and plays it by integer handle, looped or a
 * set number of times. Callers load data to get a handle, then play, stop or query it. Work that
 * touches the players is posted to the UI thread through GameLib's activity, and one lock guards
 * all shared state. Three MediaPlayers are prepared on the same file and used as a ring: each
 * completion advances the index, re-prepares the player two ahead and chains it. Audio focus
 * changes, suspend and resume adjust the volume status, stop playback, or release the players.
 */
package com.king.core;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class MusicManager implements MediaPlayer.OnCompletionListener {
	
	private static final String LOG_TAG = "FictionFactory";

	/**
	 * Handles start at 1, so the -1 that loadMusic returns on failure never matches a stored
	 * handle.
	 */
	private int mNextMusicHandleId = 1;
	/**
	 * Files are compared by identity elsewhere, so a handle matches only the File object stored
	 * for it, even if another handle points at the same path.
	 */
	private SparseArray<File> mMusicHandles = new SparseArray<File>();
	
	// Several players are chained so looping music continues without gaps.
	private int mPlayingMediaPlayer = 0;
	/**
	 * The ring arithmetic in onCompletion and playMusic wraps with this count.
	 */
	private int mNumMediaPlayers = 3;
	private MediaPlayer[] mMediaPlayers = new MediaPlayer[mNumMediaPlayers];
	private Object mMediaPlayerSynchronize = new Object();
	
	private Context mContext;
	private File mCurrentPlayingMusicFile;
	/**
	 * Plays left after the current one: -1 loops forever, and 0 makes the next completion stop
	 * playback.
	 */
	private int mCurrentPlayingMusicPlayCountLeft;

	private enum VolumeStatus
	{
		NORMAL,
		QUIET,
		OFF
	};
	
	private VolumeStatus mVolumeStatus;
	private float mVolume;
	private float mPan;
	
	private AudioManager mAudioManager;
	
	/**
	 * False when another app was playing music at construction or resume, or after focus is lost
	 * for good.
	 */
	private boolean mIsMusicEnabled;
	private AudioManager.OnAudioFocusChangeListener mAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener()
	{
		@Override
		public void onAudioFocusChange(int focusChange)
		{
			if (focusChange == AudioManager.AUDIOFOCUS_GAIN)
			{
				Log.i(LOG_TAG, "Gained audio focus!");
				setVolumeStatusOnUiThread(VolumeStatus.NORMAL, null);
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS)
			{
				Log.i(LOG_TAG, "Lost audio focus!");
				mIsMusicEnabled = false;
				stopMusicOnUiThread();
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)
			{
				Log.i(LOG_TAG, "Lost audio focus temporarily, silencing music!");
				setVolumeStatusOnUiThread(VolumeStatus.OFF, null);
			}
			else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK)
			{
				Log.i(LOG_TAG, "Lost audio focus temporarily, reducing volume!");
				setVolumeStatusOnUiThread(VolumeStatus.QUIET, null);
			}
			else
			{
				Log.i(LOG_TAG, "Unknown audio focus change event!");
			}
		}
	};

	public MusicManager()
	{
		// GameLib.mGameActivity must already be set when this is constructed.
		mContext = GameLib.mGameActivity.getApplicationContext();
		
		mVolumeStatus = VolumeStatus.NORMAL;
		mVolume = 1.0f;
		mPan = 0.0f;
		mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
		mIsMusicEnabled = !mAudioManager.isMusicActive();
	}
	
	/**
	 * The cache name replaces each slash with an underscore, so a path such as a/b.mp3 becomes
	 * a_b.mp3. Returns the new handle, or -1 if creating or writing the file throws.
	 */
	public int loadMusic(String fileName, byte[] rawData)
	{
		int musicHandle = -1;

		synchronized (mMediaPlayerSynchronize)
		{
			// Create the file.
			String cacheName = fileName.replace('/', '_');
			File mp3File = new File(mContext.getCacheDir(), cacheName);
			// Only the length is compared, so a cached file of the same size is reused without
			// rewriting its contents.
			if (mp3File.exists() && mp3File.length() != rawData.length)
			{
				mp3File.delete();
			}
			try
			{
				// createNewFile returns false when the file was kept, so the write is skipped and
				// the handle is still issued.
				if (mp3File.createNewFile())
				{
					FileOutputStream os = new FileOutputStream(mp3File);
					try
					{
						os.write(rawData);
					}
					finally
					{
						os.close();
					}
				}
				
				// Store the music handle.
				mMusicHandles.put(mNextMusicHandleId, mp3File);
				musicHandle = mNextMusicHandleId;
				++mNextMusicHandleId;
			}
			catch (IOException e)
			{
			}
		}

		return musicHandle;
	}
	
	public void releaseMusic(int musicHandle)
	{
		synchronized (mMediaPlayerSynchronize)
		{
			// The cached file stays, so loading the same music again reuses it.
			stopMusic(musicHandle);
			mMusicHandles.remove(musicHandle);
		}
	}
	
	/**
	 * A count of zero or less loops forever. With preserveCurrent set, the file is recorded but
	 * the running players are left alone.
	 */
	public void playMusic(int musicHandle, int count, boolean preserveCurrent, float volume)
	{
		synchronized (mMediaPlayerSynchronize)
		{
			setVolume(volume);
			// Set now, so stopMusic and isMusicPlaying see it before the UI thread starts it.
			mCurrentPlayingMusicFile = mMusicHandles.get(musicHandle);
			playMusicOnUiThread(mCurrentPlayingMusicFile, count, preserveCurrent);
		}
	}
	
	public void stopMusic(int musicHandle)
	{
		synchronized (mMediaPlayerSynchronize)
		{
			// An unknown handle yields null, which matches when nothing is playing, so a stop is
			// still posted.
			if (mCurrentPlayingMusicFile == mMusicHandles.get(musicHandle))
			{
				stopMusicOnUiThread();
			}
		}
	}
	
  public boolean isMusicPlaying(int musicHandle)
	{
		synchronized (mMediaPlayerSynchronize)
		{
			// A released or unknown handle has no file, so it never counts as playing.
			return mCurrentPlayingMusicFile != null && mCurrentPlayingMusicFile == mMusicHandles.get(musicHandle);
		}
  }
	
	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		synchronized (mMediaPlayerSynchronize)
		{

			// Zero means the play that just ended was the last one.
			if (mCurrentPlayingMusicPlayCountLeft == 0)
			{
				stopMusic();
			}
			else
			{
				// A negative count stays at -1, which keeps an endless loop going.
				if (mCurrentPlayingMusicPlayCountLeft > 0)
				{
					mCurrentPlayingMusicPlayCountLeft--;
				}

				FileInputStream streamCurrentPlayingMusicFile = null;
				try
				{
					// If player 0 just finished, player 1 is now current and player 2 is
					// re-prepared. The finished player is left alone until the next completion
					// picks it for preparing.
					int mediaPlayerToPlay = (mPlayingMediaPlayer + 1) % mNumMediaPlayers;
					int mediaPlayerToPrepare = (mPlayingMediaPlayer + 2) % mNumMediaPlayers;

					streamCurrentPlayingMusicFile = new FileInputStream(mCurrentPlayingMusicFile);
					prepareMediaPlayer(mediaPlayerToPrepare, streamCurrentPlayingMusicFile);
					// From Jelly Bean on, the current player was already chained and started by
					// itself, so only the next link is set. Older versions need an explicit start.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						mMediaPlayers[mediaPlayerToPlay].setNextMediaPlayer(mMediaPlayers[mediaPlayerToPrepare]);
					}
					else
					{
						mMediaPlayers[mediaPlayerToPlay].start();
					}
					mPlayingMediaPlayer = mediaPlayerToPlay;
				}
				catch (IllegalStateException e)
				{
					Log.w(LOG_TAG, "MusicManager onCompletion(): " + e.toString());
					stopMusic();
				}
				catch (IOException e)
				{
					Log.w(LOG_TAG, "MusicManager onCompletion(): " + e.toString());
					stopMusic();
				}
				catch (IllegalArgumentException e)
				{
					Log.w(LOG_TAG, "MusicManager onCompletion(): " + e.toString());
					stopMusic();
				}
				finally
				{
					if (streamCurrentPlayingMusicFile != null)
					{
						try
						{
							streamCurrentPlayingMusicFile.close();
						}
						catch (IOException e)
						{
						}
					}
				}
			}

		}
	}

	/**
	 * Releases every player but keeps the current file and count, so resume restarts the music
	 * from the beginning.
	 */
	public void suspend()
	{
		pauseMusicOnUiThread();
	}
	
	public void resume()
	{
		synchronized (mMediaPlayerSynchronize)
		{
			if (mAudioManager.isMusicActive())
			{
				mIsMusicEnabled = false;
			}
			else
			{
				// An empty slot 0 means pauseMusic released the players while a file was still
				// current.
				if (mMediaPlayers[0] == null && mCurrentPlayingMusicFile != null)
				{
					int playCount = mCurrentPlayingMusicPlayCountLeft;
					// Zero left means the final play was cut off, so it is replayed once.
					if (mCurrentPlayingMusicPlayCountLeft == 0)
					{
						playCount = 1;
					}
					playMusicOnUiThread(mCurrentPlayingMusicFile, playCount, false);
				}
			}
		}
	}

	public void setVolume(float volume)
	{
		mVolume = volume;
		// Applied through the volume status, so a ducked or silenced player stays so.
		setVolumeStatusOnUiThread(null, null);
	}
	
	public void setPan(float pan)
	{
		mPan = pan;
		setVolumeStatusOnUiThread(null, null);
	}
	
	private void playMusicOnUiThread(final File file, final int count, final boolean preserveCurrent)
	{
		GameLib.mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() {
				playMusic(file, count, preserveCurrent);
			}
		});
	}
	
	/**
	 * All three players read the same stream's descriptor. An IOException is only logged, which
	 * leaves that player reset but unprepared.
	 */
	private void prepareMediaPlayer(int mediaPlayerIndex, FileInputStream streamCurrentPlayingMusicFile)
	{
		try
		{
			if (mMediaPlayers[mediaPlayerIndex] == null)
			{
				mMediaPlayers[mediaPlayerIndex] = new MediaPlayer();
			}

			mMediaPlayers[mediaPlayerIndex].reset();
			mMediaPlayers[mediaPlayerIndex].setDataSource(streamCurrentPlayingMusicFile.getFD());
			mMediaPlayers[mediaPlayerIndex].prepare();
			mMediaPlayers[mediaPlayerIndex].setOnCompletionListener(this);
		}
		catch (IOException e)
		{
			Log.w(LOG_TAG, "MusicManager prepareMediaPlayer(): " + e.toString());
		}
	}
	
	private void playMusic(File file, int count, boolean preserveCurrent)
	{
		synchronized (mMediaPlayerSynchronize)
		{

			FileInputStream streamCurrentPlayingMusicFile = null;
			try
			{
				// Set even when preserveCurrent is true, so the recorded file follows the latest
				// request.
				mCurrentPlayingMusicFile = file; 

				if (!preserveCurrent)
				{
					// For example, count 3 stores 2: the first play, then two completions
					// decrement to 0, and the third completion stops the music.
					if (count <= 0)
					{
						mCurrentPlayingMusicPlayCountLeft = -1;
					}
					else
					{
						mCurrentPlayingMusicPlayCountLeft = count - 1;
					}

					streamCurrentPlayingMusicFile = new FileInputStream(mCurrentPlayingMusicFile);
					// The stream must stay open until every player has prepared. The finally block
					// closes it afterwards.
					for (int mediaPlayerIndex = 0; mediaPlayerIndex < mNumMediaPlayers; ++mediaPlayerIndex)
					{
						prepareMediaPlayer(mediaPlayerIndex, streamCurrentPlayingMusicFile);				
					}

					// Resets any ducked or silenced status and applies the volume and pan to the
					// freshly prepared players.
					setVolumeStatus(VolumeStatus.NORMAL, null);

					// Player 0 starts chained to player 1, and player 2 waits prepared for the
					// first onCompletion.
					mPlayingMediaPlayer = 0;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					{
						mMediaPlayers[mPlayingMediaPlayer].setNextMediaPlayer(mMediaPlayers[(mPlayingMediaPlayer + 1) % mNumMediaPlayers]);
					}
					mMediaPlayers[mPlayingMediaPlayer].start();

					// Focus is requested after playback starts, and the result is ignored.
					requestAudioFocus();
				}
			}
			catch (IllegalStateException e)
			{
				Log.w(LOG_TAG, "MusicManager playMusic(): " + e.toString());
				stopMusic();
			}
			catch (IOException e)
			{
				Log.w(LOG_TAG, "MusicManager playMusic(): " + e.toString());
				stopMusic();
			}
			catch (IllegalArgumentException e)
			{
				Log.w(LOG_TAG, "MusicManager playMusic(): " + e.toString());
				stopMusic();
			}
			finally
			{
				if (streamCurrentPlayingMusicFile != null)
				{
					try
					{
						streamCurrentPlayingMusicFile.close();
					}
					catch (IOException e)
					{
					}
				}
			}

		}
	}
	
	/**
	 * A null status keeps the current one, and a null gameVolume keeps mVolume.
	 */
	private void setVolumeStatusOnUiThread(final VolumeStatus volumeStatus, final Float gameVolume)
	{
		GameLib.mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				setVolumeStatus(volumeStatus, gameVolume);
			}
		});
	}
	
	private void setVolumeStatus(VolumeStatus volumeStatus, Float gameVolume)
	{
		synchronized (mMediaPlayerSynchronize)
		{
			
			if (gameVolume != null)
			{
				mVolume = gameVolume;
			}
			
			float newVolume = mVolume;

			if (volumeStatus == null)
			{
				volumeStatus = mVolumeStatus;
			}
			else
			{
				mVolumeStatus = volumeStatus;
			}

			if (volumeStatus == VolumeStatus.QUIET)
			{
				// Ducking caps the volume at 0.05 but never raises a lower one.
				newVolume = Math.min(0.05f, newVolume);
			}
			else if (volumeStatus == VolumeStatus.OFF)
			{
				newVolume = 0.0f;
			}
			
			// Positive pan lowers the left channel, negative pan lowers the right. With volume
			// 0.8, pan 0.5 gives left 0.4 and right 0.8, and pan -0.5 gives left 0.8 and right
			// 0.4.
			float leftChannelVolume = (1.0f - Math.max(0.0f, mPan)) * newVolume;
			float rightChannelVolume = (1.0f + Math.min(mPan, 0.0f)) * newVolume;
			for (int i = 0; i < mNumMediaPlayers; ++i)
			{
				if (mMediaPlayers[i] != null)
				{
					mMediaPlayers[i].setVolume(leftChannelVolume, rightChannelVolume);
				}
			}
		}
	}
	
	private void pauseMusicOnUiThread()
	{
		GameLib.mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				pauseMusic();
			}
		});
	}
	
	/**
	 * Release discards the players, so the playback position is lost. Audio focus is given up as
	 * well.
	 */
	private void pauseMusic()
	{
		synchronized (mMediaPlayerSynchronize)
		{
			for (int i = 0; i < mNumMediaPlayers; ++i)
			{
				if (mMediaPlayers[i] != null)
				{
					mMediaPlayers[i].release();
					mMediaPlayers[i] = null;
				}				
			}
			abandonAudioFocus();
		}
	}
	
	private void stopMusicOnUiThread()
	{
		GameLib.mActivity.runOnUiThread(new Runnable() 
		{
			@Override
			public void run()
			{
				stopMusic();
			}
		});
	}

	private void stopMusic()
	{
		synchronized (mMediaPlayerSynchronize)
		{
			pauseMusic();
			// Clearing the file makes isMusicPlaying false and keeps resume from restarting the
			// music.
			mCurrentPlayingMusicFile = null;
		}
	}
	
	private void abandonAudioFocus()
	{
		synchronized (mMediaPlayerSynchronize)
		{
			Log.i(LOG_TAG, "abandonAudioFocus");
			mAudioManager.abandonAudioFocus(mAudioFocusChangeListener);
		}
	}
	
	private boolean requestAudioFocus()
	{
		synchronized (mMediaPlayerSynchronize)
		{
			Log.i(LOG_TAG, "requestAudioFocus");
			int result = mAudioManager.requestAudioFocus(mAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
	}
	
	/**
	 * Ratio of the music stream's volume index to its maximum, for example 7 of 15 gives about
	 * 0.47.
	 */
	public float getHardwareOutputVolume()
	{
		synchronized (mMediaPlayerSynchronize)
		{
			float volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			float maxvolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			return volume / maxvolume;
		}
	}

	public boolean isUsingDeviceSpeaker()
	{
		synchronized (mMediaPlayerSynchronize)
		{
			// True only when neither a wired headset nor Bluetooth A2DP output is on.
			return !mAudioManager.isWiredHeadsetOn() && !mAudioManager.isBluetoothA2dpOn();
		}
	}

}
