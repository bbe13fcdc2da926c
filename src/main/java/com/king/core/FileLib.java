/*
 * Gives callers integer handles to files. fileOpen resolves a name to an app asset, the first
 * expansion file or a file under app storage. It stores a FileHandle in a static map under a
 * rising index and returns that index shifted into handle space. fileRead, fileWrite, fileSeek,
 * fileGetSize, flush and fileClose each map the handle back to an index and act on whichever
 * channel or stream the entry holds. An entry stays in the shared map until fileClose removes it,
 * after which the handle finds nothing and calls return 0, false or nothing.
 */
package com.king.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class FileLib {
	public static final String TAG = "GameLibFile"; 
	
	/**
	 * Describes one expansion archive; in this code only the first entry of mExpansionFiles is
	 * ever read, and only by fileOpen.
	 */
	public static class ExpansionFile {
		public boolean mIsMain;
		public int mVersionCode;
		public long mFileSize;
		
		public ExpansionFile(boolean isMain, int versionCode, long fileSize) {
			mIsMain = isMain;
			mVersionCode = versionCode;
			mFileSize = fileSize;
		}
		
		/**
		 * Builds <external storage>/Android/obb/<package>/<main|patch>.<version>.<package>.obb,
		 * e.g. a main file with version 12 for package p gives .../Android/obb/p/main.12.p.obb;
		 * needs GameLib.mActivity to be set.
		 */
		public String getFilePath() {
			final String expPath = "/Android/obb/";
			String packageName = GameLib.mActivity.getPackageName();
			File expansionPath = new File(Environment.getExternalStorageDirectory().toString() + expPath + packageName);
			return expansionPath + File.separator + (mIsMain ? "main." : "patch.")
					   + mVersionCode + "." + packageName + ".obb";
		}
	}
	/**
	 * While this stays empty, fileOpen skips the expansion fallback and goes straight to storage.
	 */
	public static ExpansionFile[] mExpansionFiles = {};

	/**
	 * Order matters: fileOpen indexes values() with the caller's int, so 0 is read, 1 append and 2
	 * create-and-truncate; reordering changes what callers' mode numbers mean.
	 */
	private enum EFileMode {
		FILE_MODE_READ,
		FILE_MODE_WRITE_APPEND,
		FILE_MODE_CREATE_WRITE; 
	}
	
	/**
	 * Being a false constant, it keeps the bodies of log and logWarning from running, while the
	 * Log.e calls below always run.
	 */
	public static final boolean LOGGING = false;
	
	static private void log(String s) {
		if (LOGGING) {
			Log.i(TAG, s);
		}
	}
	
	static private void logWarning(String s) {
		if (LOGGING) {
			Log.w(TAG, s);
		}
	}


	// Handles passed to native code are offset from the internal map indices
	private static int toHandle(int i) { return i+10000; }
	/**
	 * A value below 10000, such as the failure value 0, maps to a negative index that is never a
	 * key, so the lookup returns null.
	 */
	private static int toIndex(int i) { return i-10000; }

	/**
	 * Starts at 1 and only grows, so the first handle is 10001 and an index is not handed out
	 * again after its entry is closed.
	 */
	private static int mNextFileHandleId = 1;
	private static HashMap<Integer,FileHandle> mFileHandles = new HashMap<Integer,FileHandle>();
	
	/**
	 * Read mode gets only an input channel, and the two write modes get only an output stream,
	 * with append keeping existing bytes. A FileNotFoundException propagates before anything is
	 * registered.
	 */
	private static int openFile(File file, EFileMode fileMode) throws FileNotFoundException {
		FileChannel inputChannel = null;
		FileOutputStream outputStream = null;
		
		if (fileMode == EFileMode.FILE_MODE_READ) {
			FileInputStream fis = new FileInputStream(file);
			inputChannel = fis.getChannel();
		}
		
		if (fileMode == EFileMode.FILE_MODE_WRITE_APPEND || fileMode == EFileMode.FILE_MODE_CREATE_WRITE) {
			outputStream = new FileOutputStream(file, fileMode == EFileMode.FILE_MODE_WRITE_APPEND);
		}
		
		mFileHandles.put(mNextFileHandleId, new FileHandle(file, inputChannel, outputStream));
		int fileHandle = toHandle(mNextFileHandleId);
		mNextFileHandleId++;
		log("File handle: " + fileHandle);
				
		return fileHandle;
	}
		
	/**
	 * Order of attempts: asset via file descriptor, asset via stream, the first expansion file
	 * (only for "data.pap" opened for reading), then the name as a path, a relative one under the
	 * app's "storage" directory. Assets are tried first whatever the mode. Returns 0 on failure,
	 * which never collides with a real handle.
	 */
	public static int fileOpen(String name, int fileModeInt) {
		log("fileOpen: " + name);
		int fileHandle = 0;
		try {
			// A mode int outside 0..2 throws ArrayIndexOutOfBoundsException here, which the outer
			// catch rethrows to the caller instead of returning 0.
			EFileMode fileMode = EFileMode.values()[fileModeInt];
			try {
				// openFd throws for assets it cannot expose as a descriptor, such as compressed
				// ones. The resulting channel covers the containing file, which is why available()
				// and fileSeek work relative to the descriptor's start offset.
				AssetFileDescriptor afd = GameLib.mActivity.getAssets().openFd(name);
				FileInputStream fis = afd.createInputStream();
				mFileHandles.put(mNextFileHandleId, new FileHandle(afd, fis.getChannel()));
				fileHandle = toHandle(mNextFileHandleId);
				mNextFileHandleId++;
				log("File handle: " + fileHandle);
			} catch (IOException e) {
				logWarning("Failed to open proper descriptor, trying with a stream instead");
				try {
					// A stream-only entry has no channel, so fileSeek returns false for it and
					// fileRead falls back to plain InputStream reads.
					InputStream is = GameLib.mActivity.getAssets().open(name);

					mFileHandles.put(mNextFileHandleId, new FileHandle(is));
					fileHandle = toHandle(mNextFileHandleId);
					mNextFileHandleId++;
					log("File handle: " + fileHandle);


				}
				catch (IOException ex) {
					logWarning("fileOpen failed, falling back to storage");
					// Only this exact name in read mode is redirected. Any other name, an
					// unmounted card, an empty mExpansionFiles or a missing archive falls through
					// to the storage lookup below.
					if (name.equals("data.pap") && (fileMode == EFileMode.FILE_MODE_READ)) { // Expansion file trickery
						String state = Environment.getExternalStorageState();
			
						if ((Environment.MEDIA_MOUNTED.equals(state)) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
							try {
								if (mExpansionFiles.length > 0) {
									File expansionFile = new File(mExpansionFiles[0].getFilePath());
			
									if (expansionFile.isFile()) {
										// A FileNotFoundException from openFile lands in the empty
										// handler below, so this path also falls through to
										// storage.
										return openFile(expansionFile, fileMode);								
									} else {
										logWarning("Could not find the expansion file with name '" + mExpansionFiles[0].getFilePath()
														   + "', which should be there since the main data.pap.mp3 was nonexistant!");
									}
								}
							} catch (IOException e2) {
							}
						}
					}
					
					try {
						File file = getFileFromPath(name);
						// Create mode deletes and recreates the file so it starts empty, append
						// creates it only when missing, and read returns 0 for a missing file. If
						// the parent directory is missing, createNewFile throws, which is caught
						// below and leaves the result at 0.
						if (fileMode == EFileMode.FILE_MODE_CREATE_WRITE) {
							if (file.exists()) {
								file.delete();
							}
							file.createNewFile();
						} else if (fileMode == EFileMode.FILE_MODE_WRITE_APPEND) {
							if (!file.exists()) {
								file.createNewFile();
							}
						} else if (fileMode == EFileMode.FILE_MODE_READ) {
							if (!file.exists()) {
								logWarning("fileOpen failed. File does not exist.");
								return 0;
							}
						}
						return openFile(file, fileMode);
					} catch (IOException e2) {
						logWarning("fileOpen failed");
					}
				}
			}

			
		} catch (Throwable t) {
			throw t;
		}
		
		// Holds the asset handle here, or 0 when every storage attempt threw.
		return fileHandle;
	}
	
	public static void fileClose(int handle) {
		log("File close: " + handle);
			try {
				// Removing the entry first means a second close of the same handle only logs. An
				// IOException from one close skips the closes after it.
				FileHandle fileHandle = mFileHandles.remove(toIndex(handle));
				if (fileHandle == null) {
					logWarning("fileClose got null fileHandle");
					return;
				}
				AssetFileDescriptor fd = fileHandle.getFileDescriptor();
				if (fd != null) {
					fd.close();
				}
				FileChannel inputChannel = fileHandle.getInputChannel();
				if (inputChannel != null) {
					inputChannel.close();
				}
				OutputStream os = fileHandle.getOutputStream();
				if (os != null) {
					os.close();
				}
				InputStream is = fileHandle.getInputStream();
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
				logWarning("fileClose failed");
			}
	}
	
	public static boolean fileRemove(String filename)
	{
		// Assets are not reachable here; false means either the file was missing or the delete
		// failed.
		File file = getFileFromPath(filename);
		
		if (file.exists()) {
			return file.delete();
		}
		return false;		
	}
	
	public static int fileGetSize(int handle) {
		log("fileGetSize: " + handle);
		int filesize = 0;
		
		FileHandle fileHandle = mFileHandles.get(toIndex(handle));
		if (fileHandle != null) {
			// Assets report the descriptor's declared length. Stream entries report available(),
			// an estimate of bytes left that shrinks as reading proceeds. Plain files report their
			// length. All values are cast to int, and an unknown handle gives 0.
			if (fileHandle.isAsset()) {
				filesize = (int) fileHandle.getFileDescriptor().getDeclaredLength();
			} else if (fileHandle.getInputStream() != null) {
				try {
					filesize = fileHandle.getInputStream().available();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				filesize = (int) fileHandle.getFile().length();
			}
		}
		
		return filesize;
	}
	
	/**
	 * For an asset, the end is startOffset + declaredLength, e.g. start 4096, length 1000 and
	 * position 4600 give 496, and a position past the end gives 0. Other channels use size minus
	 * position.
	 */
	private static long available(int handle) {
		long available = 0;
		log("available: " + handle);
		
		FileHandle fileHandle = mFileHandles.get(toIndex(handle));
		if (fileHandle != null) {
			FileChannel inputChannel = fileHandle.getInputChannel();
			if (inputChannel != null) {
				try {
					if (fileHandle.isAsset()) {
						long position = inputChannel.position();
						long startOffset = fileHandle.getFileDescriptor().getStartOffset();
						long stopOffset = startOffset + fileHandle.getFileDescriptor().getDeclaredLength();
						if (stopOffset >= position) {
							available = stopOffset - position;
						} else {
							log("read beyond EOF");
						}
					} else {
						available = (inputChannel.size() - inputChannel.position());
					}
				} catch (IOException e) {
					log("available exception");
					e.printStackTrace();
				}
			} else {
				Log.e(TAG, "You shouldn't reach here");
			}
		}
		return available;
	}
	
	public static int fileRead(int handle, byte[] bytes) {
		try {
			log("fileRead: " +handle);
			int bytesRead = 0;
			
			try {
				FileHandle fileHandle = mFileHandles.get(toIndex(handle));
				if (fileHandle == null) {
					logWarning("fileRead got null fileHandle");
					return 0;
				}
				FileChannel inputChannel = fileHandle.getInputChannel();

				if (inputChannel != null) {
					ByteBuffer buf = ByteBuffer.wrap(bytes);
					// A channel read on an asset can run past its end into the containing file, so
					// the count is clamped to available(), e.g. 496 bytes left with a 1024-byte
					// array read 1024 and report 496.
					long actualAvailable = available(handle);
					if (actualAvailable > 0) {
						bytesRead = inputChannel.read(buf);
						
						if (actualAvailable < bytesRead) {
							bytesRead = (int) actualAvailable;
						}
					}
					((Buffer) buf).flip();						
					
					if (bytesRead > 0) {
						log("offset after read="+inputChannel.position());						
						log("fileRead successfully read " + bytesRead + " bytes");
					} else {
						logWarning("fileRead tried but failed");
						bytesRead = 0;
					}
				} else if (fileHandle.getInputStream() != null) {
					InputStream inputStream = fileHandle.getInputStream();
					// A single read may return fewer bytes than the array holds, and -1 at end of
					// stream is turned into 0 below.
					bytesRead = inputStream.read(bytes);
					if (bytesRead > 0) {
						log("fileRead successfully read " + bytesRead + " bytes");						
					} else {
						logWarning("fileRead tried but failed");
						bytesRead = 0;
					}

				} else {
					Log.e(TAG, "Tried to read from null InputStream (file probably opened with write-access)");
				}
			} catch (IOException e) {
				logWarning("fileRead failed");
				bytesRead = 0;
			}
			
			return bytesRead;
		}
		finally {
			
		}
	}
	
	public static int fileWrite(int handle, byte[] bytes) {
		log("fileWrite: " + handle);
		int bytesWritten = 0;
		try {
			FileHandle fileHandle = mFileHandles.get(toIndex(handle));
			if (fileHandle == null) {
				logWarning("fileWrite got null fileHandle");
				return 0;
			}
			// Read handles have no output stream and return 0. Otherwise write either sends the
			// whole array or throws, so the result is bytes.length or 0.
			OutputStream os = fileHandle.getOutputStream();
			if (os != null) {
				os.write(bytes);
				bytesWritten = bytes.length;
			} else {
				Log.e(TAG, "Tried to write to null OutputStream (file probably opened with read-access)"); 
			}
		} catch (IOException e) {
			logWarning("fileWrite failed");
			bytesWritten = 0;
		}
		
		return bytesWritten;
	}
	
	public static boolean fileSeek(int handle, int distance) {
		log("fileSeek: " + handle + ", distance: " + distance);
		boolean success = false;
		try {
			FileHandle fileHandle = mFileHandles.get(toIndex(handle));
			if (fileHandle == null) {
				logWarning( "fileSeek got null fileHandle");
				return success;
			}
			FileChannel inputChannel = fileHandle.getInputChannel();
			
			// The distance is an absolute position, not relative to the current one. For assets
			// the descriptor's start offset is added, e.g. distance 100 at offset 4096 moves to
			// 4196. Write and stream-only handles have no channel and return false.
			if(inputChannel != null) {
				if (fileHandle.getFileDescriptor() != null)// != null if asset
				{
					long offset = fileHandle.getFileDescriptor().getStartOffset() + distance;
					inputChannel.position(offset);
				} else {
					inputChannel.position(distance);					
				}
				
				
				success = true;
			}
			else {
				Log.e("FictionFactory", "Trying to seek in a file which probably is compressed! This is not possible. Either remove the seeking or add the file to the list of extensions which should not be compressed.");
			}
		} catch (IOException e) {
			logWarning("fileSeek failed");
		}
		
		return success;
	}
	
	private static File getFileFromPath(String path)
	{
		// Any path not starting with '/' goes under the app's private storage directory, which
		// getDir creates if needed, e.g. "save/a.bin" becomes <storage dir>/save/a.bin.
		if(path.indexOf('/') != 0)// don't prefix "/"
		{
			File file = GameLib.mActivity.getDir("storage", Context.MODE_PRIVATE);
			path = file.getAbsolutePath() + File.separator + path;
		}
		return new File(path);
	}
	
	public static boolean directoryCreate(String path)
	{
		File file = getFileFromPath(path);
		// mkdir creates one level only and returns false when the parent is missing or the
		// directory exists.
		return file.mkdir();
	}
		
	public static boolean directoryRemove(String path)
	{
		File file = getFileFromPath(path);
		// File.delete removes only an empty directory or a file, so a non-empty directory returns
		// false.
		return file.delete();
	}
	
	public static void flush(int handle) {
		try {
			FileHandle fileHandle = mFileHandles.get(toIndex(handle));
			if (fileHandle == null) {
				logWarning("no file to flush");
			} else {
				OutputStream os = fileHandle.getOutputStream();
				if (os != null) {
					os.flush();
				} else {
					Log.e(TAG, "Tried to flush null OutputStream (file probably opened with read-access)");					
				}
			}
		} catch (IOException e2) {
			logWarning("flush failed");
		}
	}
	
	public static void flushAll() {
		try {
			// Read handles only log an error here, and the first IOException ends the loop,
			// leaving later streams unflushed.
			for (FileHandle fileHandle : mFileHandles.values()) {
				OutputStream os = fileHandle.getOutputStream();
				if (os != null) {
					os.flush();
				} else {
					Log.e(TAG, "Tried to flush null OutputStream (file probably opened with read-access)");
				}				
			}
		} catch (IOException e2) {
			logWarning("flush failed");
		}
	}
}
