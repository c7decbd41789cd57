/*
 * Robolectric tests that drive MainActivity through its views and check what the user would see:
 * the home and settings pages swapped into R.id.frame, dialogs, toasts, the screen-on flag, saved
 * preferences and MP3 files on external storage. Sample media are copied from test resources. The
 * ad, analytics and invite libraries are replaced by stubs whose calls land in ShadowLog, where
 * logged() finds them. Conversions finish off the test thread, so the helpers poll: each try
 * sleeps 50 ms and then idles the main looper to run what was posted, up to 600 tries, about 30 s,
 * before failing.
 */
package tmn.convertvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Robolectric's external storage folder; sample inputs and outputs are written here.
	 */
	private File root;

	/**
	 * The tests set "savedirectory" and "kbit" here before start(), and read back what the
	 * settings page saves.
	 */
	private SharedPreferences prefs;

	@Before
	public void setUp() {
		root = Environment.getExternalStorageDirectory();
		prefs = PreferenceManager.getDefaultSharedPreferences(
				org.robolectric.RuntimeEnvironment.getApplication());
	}

	@Test
	public void startShowsHomePage() {
		MainActivity a = start();
		FrameLayout frame = (FrameLayout) a.findViewById(R.id.frame);
		assertNotNull(frame.findViewById(R.id.fileconvfield));
		assertNotNull(frame.findViewById(R.id.selectbtn));
		assertNotNull(frame.findViewById(R.id.convbtn));
		assertEquals(View.GONE, a.findViewById(R.id.homebtn).getVisibility());
		// The privacy notice is titled with the app name and shows because no acceptance is saved
		// yet.
		assertEquals(a.getString(R.string.app_name),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// The Tracker stub logs the screen name with each hit, so this proves the home screen was
		// tracked.
		assertTrue(logged("Tracker", "HomeActivity"));
	}

	@Test
	public void chosenVideoFillsFieldFromSavedFolder() throws Exception {
		File videos = new File(root, "videos");
		File clip = sample("aac.mp4", new File(videos, "clip.mp4"));
		// The saved folder must become the browser's start folder.
		prefs.edit().putString("savedirectory", videos.getPath()).commit();
		MainActivity a = start();
		a.findViewById(R.id.fileconvfield).performClick();
		Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("ua.com.vassiliev.androidfilebrowser.SELECT_FILE_ACTION", browse.getAction());
		assertEquals(videos.getPath(),
				browse.getStringExtra("ua.com.vassiliev.androidfilebrowser.directoryPath"));
		FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		// Position 0 is the ".." row, so position 1 is the folder's only file, clip.mp4.
		shadowOf((ListView) b.findViewById(R.id.filelist)).performItemClick(1);
		assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
		assertEquals(clip.getAbsolutePath(), shadowOf(b).getResultIntent()
				.getStringExtra("ua.com.vassiliev.androidfilebrowser.filePathRet"));
		// The field shows only the file name, not the path.
		shadowOf(a).receiveResult(browse, Activity.RESULT_OK, shadowOf(b).getResultIntent());
		assertEquals("clip.mp4", ((EditText) a.findViewById(R.id.fileconvfield)).getText().toString());
	}

	@Test
	public void convertWritesMp3AtChosenBitrate() throws Exception {
		File out = new File(root, "out");
		out.mkdirs();
		// A kbit of 128 makes the backend re-encode at 128 * 1000 = 128000 bit/s, which mp3Bitrate
		// reads back.
		prefs.edit().putString("savedirectory", out.getPath()).putString("kbit", "128").commit();
		MainActivity a = start();
		choose(a, sample("aac.mp4", new File(root, "clip.mp4")));
		// Taken before the click so that awaitDialog can tell the result dialog apart from dialogs
		// already shown.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.convbtn).performClick();
		// The output keeps the input's base name, clip, with .mp3 in the saved folder.
		File mp3 = new File(out, "clip.mp3");
		assertEquals(a.getString(R.string.savetodummy, mp3.getPath()),
				((TextView) a.findViewById(R.id.savetoview)).getText().toString());
		assertEquals(a.getString(R.string.convsuccess, mp3.getPath()), awaitDialog(before));
		assertTrue(home(a));
		// The keep-screen-on flag must be cleared again once the conversion ends.
		assertEquals(0, a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(128000, mp3Bitrate(mp3));
	}

	@Test
	public void copyKeepsTheMp3Stream() throws Exception {
		// With kbit 0 the stream is copied, so the file keeps the sample's own 32000 bit/s instead
		// of a chosen rate.
		prefs.edit().putString("kbit", "0").commit();
		MainActivity a = start();
		choose(a, sample("mp3.mp4", new File(root, "song.mp4")));
		File mp3 = new File(root, "song.mp3");
		assertEquals(a.getString(R.string.convsuccess, mp3.getPath()), convert(a));
		assertEquals(32000, mp3Bitrate(mp3));
	}

	@Test
	public void failedConversionsShowTheirMessage() throws Exception {
		// Copying an AAC stream is expected to fail when the MP3 output is opened; every failure
		// must return home so the next choose works on the same activity.
		prefs.edit().putString("kbit", "0").commit();
		MainActivity a = start();
		choose(a, sample("aac.mp4", new File(root, "clip.mp4")));
		assertEquals(a.getString(R.string.cantopenoutfile), convert(a));
		assertTrue(home(a));
		// A video with no audio stream gets its own message.
		choose(a, sample("silent.mp4", new File(root, "silent.mp4")));
		assertEquals(a.getString(R.string.cantfindaudiostream), convert(a));
		File text = new File(root, "notes.mp4");
		// Text under an .mp4 name can't be opened as media; the message names the path.
		Files.write(text.toPath(), "not a video".getBytes());
		choose(a, text);
		assertEquals(a.getString(R.string.cantopenfile, text.getPath()), convert(a));
		assertTrue(home(a));
	}

	@Test
	public void abortStopsAndReturnsHome() throws Exception {
		MainActivity a = start();
		AlertDialog before = startLongConversion(a);
		// The flag is set while the conversion runs.
		assertTrue((a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		a.findViewById(R.id.abortbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(home(a));
		// An aborted conversion gives -14, logged under tag "e", and shows no result dialog, as
		// the next line checks.
		assertEquals("ret code: -14", awaitRetCode());
		assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void backWhileConvertingAsksThenAborts() throws Exception {
		MainActivity a = start();
		startLongConversion(a);
		a.onBackPressed();
		AlertDialog quit = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.doyouwantquit), shadowOf(quit).getMessage().toString());
		// Confirming the quit dialog both aborts the conversion and finishes the activity.
		quit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals("ret code: -14", awaitRetCode());
		// With nothing converting, back finishes at once without asking.
		MainActivity idle = start();
		idle.onBackPressed();
		assertTrue(idle.isFinishing());
	}

	@Test
	public void convertWithNothingChosenShowsToast() {
		MainActivity a = start();
		a.findViewById(R.id.convbtn).performClick();
		assertEquals("No file selected", ShadowToast.getTextOfLatestToast());
		assertTrue(home(a));
	}

	@Test
	public void settingsSaveFolderAndBitrate() throws Exception {
		File out = new File(root, "out");
		out.mkdirs();
		MainActivity a = start();
		a.findViewById(R.id.settingsbtn).performClick();
		// The settings button stays disabled while the settings page is shown.
		assertFalse(a.findViewById(R.id.settingsbtn).isEnabled());
		a.findViewById(R.id.stnselectbtn).performClick();
		Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("ua.com.vassiliev.androidfilebrowser.SELECT_DIRECTORY_ACTION", browse.getAction());
		FileBrowserActivity b = Robolectric.buildActivity(FileBrowserActivity.class, browse).setup().get();
		// With no saved folder, the browser opens at the external storage root.
		assertEquals(root.getPath(), b.getTitle().toString());
		ListView list = (ListView) b.findViewById(R.id.filelist);
		// The row is found by its label because the other entries in root vary between tests;
		// clicking it opens that folder.
		for (int i = 0; i < list.getCount(); i++) {
			if ("out/".equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		// The select button returns the folder now shown, out.
		b.findViewById(R.id.selectdirbtn).performClick();
		shadowOf(a).receiveResult(browse, shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
		assertEquals(out.getAbsolutePath(), prefs.getString("savedirectory", null));
		assertEquals(out.getAbsolutePath(), ((EditText) a.findViewById(R.id.outdir)).getText().toString());

		((Spinner) a.findViewById(R.id.spinner1)).setSelection(3);
		// Idling lets the spinner's selection listener run and save the value.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("128", prefs.getString("kbit", null));
		a.findViewById(R.id.homebtn).performClick();
		assertTrue(home(a));
		assertTrue(a.findViewById(R.id.settingsbtn).isEnabled());

		// A new activity must restore the spinner's label from the saved "kbit".
		MainActivity restarted = start();
		restarted.findViewById(R.id.settingsbtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Spinner spin = (Spinner) restarted.findViewById(R.id.spinner1);
		assertEquals("128 Kbit/s", ((TextView) spin.getSelectedView()).getText().toString());
	}

	@Test
	public void videoOpenedFromAnotherAppIsConverted() throws Exception {
		File clip = sample("mp3.mp4", new File(root, "shared.mp4"));
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(clip), "video/mp4");
		// A view intent alone starts the conversion, with no click.
		MainActivity a = Robolectric.buildActivity(MainActivity.class, view).setup().get();
		File mp3 = new File(root, "shared.mp3");
		// With null as before, any untitled dialog counts; the titled privacy notice is still
		// skipped.
		assertEquals(a.getString(R.string.convsuccess, mp3.getPath()), awaitDialog(null));
		assertTrue(mp3.length() > 0);
	}

	@Test
	public void inviteStartsInvitationElseToast() {
		MainActivity a = start();
		a.findViewById(R.id.appinvitebtn).performClick();
		Intent invite = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(a.getString(R.string.invitation_message), invite.getCharSequenceExtra("message").toString());
		// From here on, starting an activity that nothing resolves throws, so the second click
		// must fall back to the toast.
		shadowOf(a.getApplication()).checkActivities(true);
		a.findViewById(R.id.appinvitebtn).performClick();
		assertEquals(a.getString(R.string.cant_send_invite), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void installReferralUpdatesInvitation() {
		MainActivity a = start();
		a.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(a.getPackageName())
				.putExtra("referrer", "utm_source=invite")
				.putExtra("invitation_id", "inv42"));
		shadowOf(Looper.getMainLooper()).idle();
		// The AppInvite stub logs the invitation id it is given, so both lines prove that the
		// referral's extra reached the activity.
		assertTrue(logged("AppInviteApi", "updateInvitationOnInstall inv42"));
		assertTrue(logged("AppInviteApi", "convertInvitation inv42"));
	}

	@Test
	public void interstitialShowsOnceAndHitsAreTracked() {
		MainActivity a = start();
		a.findViewById(R.id.settingsbtn).performClick();
		a.findViewById(R.id.homebtn).performClick();
		a.findViewById(R.id.settingsbtn).performClick();
		// Two visits to settings must show the interstitial once; the stub logs each show under
		// "InterstitialAd".
		assertEquals(1, ShadowLog.getLogsForTag("InterstitialAd").size());
		assertTrue(logged("Tracker", "SettingsActivity"));
		a.findViewById(R.id.homebtn).performClick();
		a.findViewById(R.id.convbtn).performClick();
		// The Convert event is tracked even when no file is chosen.
		assertTrue(logged("Tracker", "action=Convert"));
	}

	private MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	private File sample(String resource, File to) throws Exception {
		to.getParentFile().mkdirs();
		// Files.copy without REPLACE_EXISTING throws if the target exists, so a test can copy to a
		// given path only once; a missing resource gives a null stream.
		try (InputStream in = getClass().getResourceAsStream("/" + resource)) {
			Files.copy(in, to.toPath());
		}
		return to;
	}

	/** Writes a WAV file of the given seconds of 8 kHz mono silence, long enough to abort. */
	private File silence(File to, int seconds) throws Exception {
		// 16-bit samples are 2 bytes each, so 8000 * 2 * 1800 s = 28,800,000 data bytes.
		int bytes = 8000 * 2 * seconds;
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		// PCM format 1, one channel, 8000 Hz, 16000 bytes per second, 2-byte frames of 16 bits,
		// then the data chunk; the RIFF size counts the 36 header bytes after the first 8.
		header.put("RIFF".getBytes()).putInt(36 + bytes).put("WAVEfmt ".getBytes()).putInt(16)
				.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000)
				.putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(bytes);
		try (RandomAccessFile f = new RandomAccessFile(to, "rw")) {
			f.write(header.array());
			// setLength extends the file to the full data size without writing each sample.
			f.setLength(44 + bytes);
		}
		return to;
	}

	/** Picks the file as the browser hands it back. */
	private void choose(MainActivity a, File f) {
		// The browser itself is not run; its result is faked with the path extra it returns.
		a.findViewById(R.id.selectbtn).performClick();
		Intent browse = shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(browse, Activity.RESULT_OK,
				new Intent().putExtra("ua.com.vassiliev.androidfilebrowser.filePathRet", f.getPath()));
	}

	private String convert(MainActivity a) throws Exception {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.convbtn).performClick();
		return awaitDialog(before);
	}

	private AlertDialog startLongConversion(MainActivity a) throws Exception {
		prefs.edit().putString("kbit", "128").commit();
		choose(a, silence(new File(root, "long.wav"), 1800));
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		a.findViewById(R.id.convbtn).performClick();
		ProgressBar bar = (ProgressBar) a.findViewById(R.id.progconv);
		// The loop waits until the bar shows progress, so the conversion is known to be running
		// before the test acts on it.
		for (int i = 0; i < 600 && bar.getProgress() == 0; i++) {
			idleFor(50);
		}
		assertTrue(bar.getProgress() > 0);
		return before;
	}

	/** Waits for the dialog that ends a conversion: one without a title, shown after before. */
	private String awaitDialog(AlertDialog before) throws Exception {
		for (int i = 0; i < 600; i++) {
			idleFor(50);
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// Skips the dialog that was latest before the click and any titled dialog, such as the
			// privacy notice.
			if (d != before && d != null && shadowOf(d).getTitle().length() == 0) {
				return shadowOf(d).getMessage().toString();
			}
		}
		throw new AssertionError("no dialog");
	}

	private String awaitRetCode() throws Exception {
		for (int i = 0; i < 600; i++) {
			idleFor(50);
			// MainActivity logs the backend's return code under tag "e".
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("e")) {
				if (item.msg.startsWith("ret code")) {
					return item.msg;
				}
			}
		}
		throw new AssertionError("still converting");
	}

	private void idleFor(long millis) throws Exception {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private boolean home(MainActivity a) {
		// Only the home page puts this field into the frame.
		return ((FrameLayout) a.findViewById(R.id.frame)).findViewById(R.id.fileconvfield) != null;
	}

	private boolean logged(String tag, String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			if (item.msg.contains(text)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Opens the output as media to check that it really is MP3 in an mp3 container before
	 * reporting its bitrate; release runs even when a check fails.
	 */
	private int mp3Bitrate(File mp3) throws Exception {
		FFmpegFrameGrabber g = new FFmpegFrameGrabber(mp3);
		g.start();
		try {
			assertEquals("mp3", g.getFormat());
			assertEquals(avcodec.AV_CODEC_ID_MP3, g.getAudioCodec());
			return g.getAudioBitrate();
		} finally {
			g.release();
		}
	}
}
