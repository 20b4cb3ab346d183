/*
 * Tests the update package's lower-level pieces directly, without the start-up flow:
 * DownloadDataTask's resumable download, FileUtil's image cache and save folder, and ZipUtils'
 * unpacking. download() places a partial file on disk and a saved offset in the preferences. It
 * then runs the task's doInBackground on the test thread with one SoftwareInfo whose main and
 * backup URLs are the same. Progress is read back from the download broadcasts the task sent, in
 * the order they were sent.
 */
package com.prirotor.shenmo.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.prirotor.shenmo.AppRun;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest extends AppRun {

	/**
	 * Progress values, in the order sent, from every download broadcast recorded so far in the
	 * test.
	 */
	private List<Integer> downloadProgress() {
		List<Integer> progress = new ArrayList<>();
		for (Intent intent : shadowOf(host.app).getBroadcastIntents()) {
			if ("shenmo.update.data.download".equals(intent.getAction())) {
				progress.add(((SoftwareInfo) intent.getSerializableExtra("software")).getProgressSize());
			}
		}
		return progress;
	}

	/**
	 * Returns the task's result: 1 when the file was fetched and -1 when no address served it.
	 */
	private int download(String name, byte[] saved, long savedOffset) throws Exception {
		File part = new File(Api.getUpdateDir(host.app), name);
		part.getParentFile().mkdirs();
		Files.write(part.toPath(), saved);
		// The resume offset is kept in the default preferences under the file's name.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putLong(name, savedOffset).commit();
		SoftwareInfo info = new SoftwareInfo();
		info.setName(name);
		info.setDownloadUrl(URL + "update/" + name);
		info.setDownloadUrlList(URL + "update/" + name);
		ArrayList<SoftwareInfo> list = new ArrayList<>();
		list.add(info);
		return new DownloadDataTask(host.app, host.app).doInBackground(list);
	}

	@Test
	public void downloadResumesFromTheSavedOffsetOnlyWhenTheFileMatchesIt() throws Exception {
		byte[] whole = "0123456789".getBytes();
		file("update/r.zip", whole);
		// The 5 bytes on disk agree with offset 5, so only bytes 5-9 of 10 are asked for. The
		// first progress broadcast is 5 of 10, which is 50, the last is 100, and the saved offset
		// becomes the full length, 10.
		assertEquals(1, download("r.zip", "01234".getBytes(), 5));
		assertTrue(served(), served().contains("GET /update/r.zip -> 206 bytes 5-9/10"));
		assertArrayEquals(whole, Files.readAllBytes(new File(Api.getUpdateDir(host.app), "r.zip").toPath()));
		assertEquals(10, PreferenceManager.getDefaultSharedPreferences(host.app).getLong("r.zip", 0));
		assertEquals(Integer.valueOf(50), downloadProgress().get(0));
		assertEquals(Integer.valueOf(100), downloadProgress().get(downloadProgress().size() - 1));

		file("update/s.zip", whole);
		// The 2 bytes on disk disagree with offset 5, so the download starts again from byte 0.
		assertEquals(1, download("s.zip", "01".getBytes(), 5));
		assertTrue(served(), served().contains("GET /update/s.zip -> 206 bytes 0-9/10"));
	}

	@Test
	public void downloadFailsWhenNoAddressServesTheFile() throws Exception {
		assertEquals(-1, download("gone.zip", new byte[0], 0));
	}

	/** Whether this process holds the file open. */
	private static boolean isOpen(File file) throws IOException {
		// Each entry in /proc/self/fd is a symbolic link to an open file, so this check needs
		// Linux. The canonical path is used to match the resolved link targets, and an entry whose
		// link cannot be read counts as no match.
		String path = file.getCanonicalPath();
		try (java.util.stream.Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			return fds.anyMatch(fd -> {
				try {
					return Files.readSymbolicLink(fd).toString().equals(path);
				} catch (IOException e) {
					return false;
				}
			});
		}
	}

	@Test
	public void imageCacheGivesTheCachedBytesAndUsesTheDataFolderWithoutACard() throws Exception {
		byte[] image = "PNG!".getBytes();
		Files.write(FileUtil.getSaveFile(host.app, "cache/", "a.png").toPath(), image);
		// a.png is already saved under cache/, so the call returns those bytes.
		assertArrayEquals(image, FileUtil.getImageFromSdCardWithUrl(URL + "a.png", "cache", host.app, 0));

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		// Without external storage, the save path falls back to the app's data folder.
		assertTrue(FileUtil.getSaveFile(host.app, "cache/", "a.png").getPath().startsWith(host.app.getApplicationInfo().dataDir));
	}

	@Test
	public void unzipSendsSdcardEntriesToExternalStorageAndRefusesOnesThatClimbOut() throws Exception {
		String data = host.app.getApplicationInfo().dataDir;
		ZipUtils zipUtils = new ZipUtils(host.app);
		File ok = file("ok.zip", zip("sdcard/assets/e.txt", "E", "assets/i.txt", "I"));
		// 0 means success; the sdcard/ entry goes to external storage and the other entry goes to
		// the data folder.
		assertEquals(0, zipUtils.unZip(ok.getPath(), data));
		// The archive must be closed again once the entries are unpacked.
		assertFalse("the archive stays open", isOpen(ok));
		assertTrue(new File(Api.SDCARD_PATH + data, "assets/e.txt").exists());
		assertTrue(new File(data, "assets/i.txt").exists());

		File evil = file("evil.zip", zip("../evil.txt", "X"));
		// An entry that climbs out with ../ makes unZip return 1, and nothing is written above the
		// data folder.
		assertEquals(1, zipUtils.unZip(evil.getPath(), data));
		assertFalse(new File(new File(data).getParentFile(), "evil.txt").exists());
		// An archive that does not exist gives 2.
		assertEquals(2, zipUtils.unZip(new File(folder.getRoot(), "missing.zip").getPath(), data));
	}
}
