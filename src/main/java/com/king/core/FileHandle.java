package com.king.core;

import android.content.res.AssetFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.channels.FileChannel;

/**
 * An open file of FileLib: a plain file (input channel and/or output stream), an asset opened
 * through its descriptor (a channel over the containing file) or an asset opened as a stream.
 */
public class FileHandle {
	private File mFile;
	private FileChannel mInputChannel;
	private FileOutputStream mOutputStream;
	private AssetFileDescriptor mFileDescriptor;
	private InputStream mInputStream;

	public FileHandle(File file, FileChannel inputChannel, FileOutputStream outputStream) {
		mFile = file;
		mInputChannel = inputChannel;
		mOutputStream = outputStream;
	}

	public FileHandle(AssetFileDescriptor fileDescriptor, FileChannel inputChannel) {
		mFileDescriptor = fileDescriptor;
		mInputChannel = inputChannel;
	}

	public FileHandle(InputStream inputStream) {
		mInputStream = inputStream;
	}

	public File getFile() {
		return mFile;
	}

	public FileChannel getInputChannel() {
		return mInputChannel;
	}

	public FileOutputStream getOutputStream() {
		return mOutputStream;
	}

	public InputStream getInputStream() {
		return mInputStream;
	}

	public AssetFileDescriptor getFileDescriptor() {
		return mFileDescriptor;
	}

	public boolean isAsset() {
		return mFileDescriptor != null;
	}
}
