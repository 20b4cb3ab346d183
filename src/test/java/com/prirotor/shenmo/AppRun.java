/*
 * Base for app tests. Each test gets a fresh AppHost and a local HTTP server on port 18090 serving
 * a temporary folder. The helpers fill that folder and the app's preferences before launch, then
 * drive dialogs and wait for screens. served() exposes everything the server printed, which is how
 * tests check what the app sent. Helpers that write files or preferences must run before
 * host.launch for the app to see them.
 */
package com.prirotor.shenmo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.preference.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import host.AppHost;
import server.StandInServer;

/**
 * A run of the app from its start, under the host, against the server stand-in serving a folder
 * that each test fills.
 */
public abstract class AppRun {

	/**
	 * Must match the port passed to server.start below.
	 */
	public static final String URL = "http://127.0.0.1:18090/";

	/**
	 * A new root for each test, removed afterwards; it is the folder the server serves.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	protected AppHost host;
	protected StandInServer server;
	/**
	 * Collects the server's output across the whole test; it is never cleared.
	 */
	private final ByteArrayOutputStream printed = new ByteArrayOutputStream();

	@Before
	public void startServer() throws IOException {
		host = new AppHost();
		// Autoflush is on, so each println reaches printed at once and served() sees it while the
		// app runs.
		server = new StandInServer(folder.getRoot(), new PrintStream(printed, true, "UTF-8"));
		server.start(18090);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** What the server printed so far. */
	protected String served() {
		return new String(printed.toByteArray(), StandardCharsets.UTF_8);
	}

	protected File file(String path, byte[] content) throws IOException {
		File f = new File(folder.getRoot(), path);
		// Creates missing parent folders so that nested paths such as update/1/... work.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content);
		return f;
	}

	/** The NewVersion.conf the app fetches for version 1.0.0 and this release version. */
	protected void conf(int release, String text) throws IOException {
		// Example: release 1 writes update/1/1019/1.0.0/NewVersion.conf.
		file("update/" + release + "/1019/1.0.0/NewVersion.conf", text.getBytes(StandardCharsets.UTF_8));
	}

	/** The configs.xml packaged in the app. */
	public static String packagedConfig() throws IOException {
		// The path is relative, so tests must run from the module's root folder.
		return new String(Files.readAllBytes(new File("src/main/assets/configs.xml").toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The packaged configs.xml with one text replaced, put where the app reads it first (its data
	 * folder), on an install that is not a fresh one, so that the copy is kept.
	 */
	protected void changedConfig(String from, String to) throws IOException {
		File inData = new File(host.app.getApplicationInfo().dataDir, "assets/configs.xml");
		inData.getParentFile().mkdirs();
		Files.write(inData.toPath(), packagedConfig().replace(from, to).getBytes(StandardCharsets.UTF_8));
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putLong("lastupdatetime", AppHost.INSTALL_TIME).commit();
	}

	/** A zip of the given entry names and texts, in pairs. */
	protected static byte[] zip(String... entries) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// Closing the zip stream is what writes the zip's end records; reading bos inside the try
		// would give a truncated zip.
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			// Entries come as name and text pairs; an odd count throws
			// ArrayIndexOutOfBoundsException on the last name.
			for (int i = 0; i < entries.length; i += 2) {
				zos.putNextEntry(new ZipEntry(entries[i]));
				zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bos.toByteArray();
	}

	/** Waits for a dialog with this title and presses one of its buttons. */
	protected void press(String title, int button) {
		// Polls for up to 20 s. String.valueOf turns a missing title into "null", so it never
		// matches and the assertion fails instead of throwing.
		assertTrue("no dialog " + title + ", screen: " + host.screen(), host.runUntil(
				() -> host.dialog() != null && title.equals(String.valueOf(org.robolectric.Shadows.shadowOf(host.dialog()).getTitle())), 20000));
		AlertDialog dialog = host.dialog();
		assertNotNull(dialog.getButton(button));
		dialog.getButton(button).performClick();
		// Pumps so the click's handlers run before the test goes on.
		host.pump();
	}

	protected void awaitLogin() {
		// The failure message includes the current screen to show where the app stopped.
		assertTrue("no login screen, screen: " + host.screen(), host.runUntil(host::loginScreenShown, 30000));
	}

	/** Starts the app with nothing to update and waits for the login screen. */
	protected void toLoginScreen() throws IOException {
		conf(1, "version=1.0.0;versioncode=1;forceupdate=0;pushlow=0");
		// A null intent means a plain launch, not one from a notification.
		host.launch(null);
		awaitLogin();
	}

	protected String pref(String key) {
		// Returns null when the key was never stored.
		return PreferenceManager.getDefaultSharedPreferences(host.app).getString(key, null);
	}
}
