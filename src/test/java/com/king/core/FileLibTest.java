/*
 * Exercises FileLib's handle-based file API under Robolectric against a started HeroActivity.
 * Plain files and directories live under the app's private "storage" directory, and shipped assets
 * open read-only, either through a descriptor or as a stream. data.pap is read from the first
 * expansion file when one is set. A handle of 0 means the open failed, and a closed handle turns
 * every call into a no-op.
 */
package com.king.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import com.king.hero.HeroActivityTest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileLibTest {
	/**
	 * These are the open modes FileLib takes: READ reads, APPEND writes at the end, and CREATE
	 * creates the file or empties an existing one.
	 */
	private static final int READ = 0;
	private static final int APPEND = 1;
	private static final int CREATE = 2;

	private Activity mActivity;

	@Before
	public void startGame() throws Exception {
		mActivity = HeroActivityTest.start();
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * The helper reads at most size bytes from the current position and decodes only the count
	 * that fileRead reports, so a short read near the end yields a shorter string.
	 */
	private static String read(int handle, int size) {
		byte[] buffer = new byte[size];
		return new String(buffer, 0, FileLib.fileRead(handle, buffer), StandardCharsets.UTF_8);
	}

	@Test
	public void writesAndReadsFilesUnderStorage() throws Exception {
		int handle = FileLib.fileOpen("save.dat", CREATE);
		assertEquals(11, FileLib.fileWrite(handle, bytes("hello world")));
		FileLib.flush(handle);
		FileLib.fileClose(handle);
		File file = new File(mActivity.getDir("storage", Context.MODE_PRIVATE), "save.dat");
		assertEquals("hello world", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

		handle = FileLib.fileOpen("save.dat", APPEND);
		FileLib.fileWrite(handle, bytes("!"));
		FileLib.flushAll();
		// The size includes the appended byte: 11 + 1 = 12.
		assertEquals(12, FileLib.fileGetSize(handle));
		FileLib.fileClose(handle);

		handle = FileLib.fileOpen("save.dat", READ);
		assertEquals(12, FileLib.fileGetSize(handle));
		assertEquals("hello", read(handle, 5));
		// Seek is absolute, and a read stops at the end of the file
		assertTrue(FileLib.fileSeek(handle, 6));
		// From offset 6 of the 12-byte "hello world!" 6 bytes remain, so a request for 100 returns
		// only "world!".
		assertEquals("world!", read(handle, 100));
		assertEquals(0, FileLib.fileRead(handle, new byte[10]));
		// A write on a read handle writes nothing
		assertEquals(0, FileLib.fileWrite(handle, bytes("x")));
		FileLib.fileClose(handle);

		// Create starts the file empty again
		handle = FileLib.fileOpen("save.dat", CREATE);
		FileLib.fileClose(handle);
		assertEquals(0, file.length());

		assertTrue(FileLib.fileRemove("save.dat"));
		assertFalse(file.exists());
		assertFalse(FileLib.fileRemove("save.dat"));
		// A missing file does not open for reading
		assertEquals(0, FileLib.fileOpen("save.dat", READ));
	}

	@Test
	public void createsAndRemovesDirectoriesUnderStorage() {
		File dir = new File(mActivity.getDir("storage", Context.MODE_PRIVATE), "levels");
		assertTrue(FileLib.directoryCreate("levels"));
		assertTrue(dir.isDirectory());
		assertFalse(FileLib.directoryCreate("levels"));
		// A file opened in the new directory lands in it
		FileLib.fileClose(FileLib.fileOpen("levels/1.dat", CREATE));
		assertTrue(new File(dir, "1.dat").isFile());
		// Only an empty directory is removed
		assertFalse(FileLib.directoryRemove("levels"));
		FileLib.fileRemove("levels/1.dat");
		assertTrue(FileLib.directoryRemove("levels"));
		assertFalse(dir.exists());
	}

	@Test
	public void readsTheShippedPackAsAnAsset() throws Exception {
		byte[] pack;
		try (InputStream is = mActivity.getAssets().open("data.pap.mp3")) {
			// The bytes read straight from the asset manager serve as the expected contents of the
			// handle.
			pack = is.readAllBytes();
		}
		int handle = FileLib.fileOpen("data.pap.mp3", READ);
		assertNotEquals(0, handle);
		assertEquals(pack.length, FileLib.fileGetSize(handle));
		// Seek and read stay inside the asset
		assertTrue(FileLib.fileSeek(handle, 12));
		byte[] buffer = new byte[pack.length + 1000];
		int read = FileLib.fileRead(handle, buffer);
		// After seeking to 12 the read returns only the rest of the asset, although the buffer has
		// 1000 spare bytes, and a further read returns 0.
		assertEquals(pack.length - 12, read);
		assertArrayEquals(Arrays.copyOfRange(pack, 12, pack.length), Arrays.copyOf(buffer, read));
		assertEquals(0, FileLib.fileRead(handle, buffer));
		FileLib.fileClose(handle);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void closingACompressedAssetClosesItsStream() throws Exception {
		// A deflated asset has no descriptor, so it opens as a stream
		int handle = FileLib.fileOpen("compressed.txt", READ);
		assertEquals("compressed", read(handle, 10));
		// A stream-backed asset cannot seek, so fileSeek reports false.
		assertFalse(FileLib.fileSeek(handle, 0));
		// The close shows only on the stream itself, so the test reaches into FileLib's private
		// map of open handles to take the first handle that has an input stream.
		Field handles = FileLib.class.getDeclaredField("mFileHandles");
		handles.setAccessible(true);
		InputStream stream = ((Map<Integer, FileHandle>) handles.get(null)).values().stream()
				.filter(open -> open.getInputStream() != null).findFirst().get().getInputStream();
		FileLib.fileClose(handle);
		// Once it is closed, the asset stream throws IllegalStateException from available().
		assertThrows(IllegalStateException.class, () -> stream.available());
	}

	@Test
	public void readsDataPapFromTheFirstExpansionFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// As the assertion below shows, this expansion file resolves to main.5.<package>.obb under
		// Android/obb on external storage, which is marked mounted first.
		FileLib.ExpansionFile expansion = new FileLib.ExpansionFile(true, 5, 4);
		FileLib.mExpansionFiles = new FileLib.ExpansionFile[] { expansion };
		File file = new File(expansion.getFilePath());
		assertTrue(file.getPath().endsWith("/Android/obb/com.king.hero/main.5.com.king.hero.obb"));
		try {
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(bytes("pack"));
			}
			int handle = FileLib.fileOpen("data.pap", READ);
			assertEquals("pack", read(handle, 100));
			FileLib.fileClose(handle);
		} finally {
			// The static array is reset in finally, so later tests do not read data.pap from this
			// expansion file.
			FileLib.mExpansionFiles = new FileLib.ExpansionFile[0];
		}
	}

	@Test
	public void unknownHandleDoesNothing() {
		// The handle was valid and is then closed: every later call returns 0 or false, flush does
		// nothing and a second close does not throw.
		int handle = FileLib.fileOpen("gone.dat", CREATE);
		FileLib.fileClose(handle);
		assertEquals(0, FileLib.fileRead(handle, new byte[4]));
		assertEquals(0, FileLib.fileWrite(handle, bytes("x")));
		assertFalse(FileLib.fileSeek(handle, 0));
		assertEquals(0, FileLib.fileGetSize(handle));
		FileLib.flush(handle);
		FileLib.fileClose(handle);
	}
}
