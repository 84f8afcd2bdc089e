/*
 * Drives the showPicture gallery under Robolectric with native graphics. Each test writes small
 * JPEGs into the ShakeCamera folder on external storage and stores a starting index in the shared
 * preferences. It then builds the activity and works its buttons or seek bar. The checks cover the
 * file named in the WebView's HTML, the files left on disk, dialogs, toasts, started intents,
 * created media players and vibration. Call pictures before open: the activity reads the folder
 * and the index when it is set up, and it finishes at once when it finds no picture.
 */
package com.dalmeno.shakecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import com.google.android.gms.ads.AdView;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNativeBitmap;
import org.robolectric.shadows.ShadowToast;

/** showPicture's jobs, through the gallery's own buttons and seek bar. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShowPictureTest {
	/**
	 * The names sort from FIRST to LAST, and the gallery walks them in reverse. Index 0 shows LAST
	 * and seek-bar position 2 shows FIRST, as browsesLastNameFirstWithWrapAround checks.
	 */
	private static final String FIRST = "ShakeCamera0101000000.jpg";
	private static final String SECOND = "ShakeCamera0102000000.jpg";
	private static final String LAST = "ShakeCamera0103000000.jpg";

	/** The device's storage when full: no JPEG gets its bytes written. */
	@Implements(value = Bitmap.class, callNativeMethodsByDefault = true)
	public static class FullStorage extends ShadowNativeBitmap {
		/**
		 * Replaces only the native compress call, so every Bitmap.compress returns false and
		 * writes nothing. All other Bitmap natives still run because callNativeMethodsByDefault is
		 * true. StableCameraTest uses this shadow too, for its share and save paths.
		 */
		@Implementation
		protected static boolean nativeCompress(long bitmap, int format, int quality,
				OutputStream stream, byte[] buffer) {
			return false;
		}
	}

	/**
	 * The folder the gallery lists. setUp creates it because pictures and the notes file are
	 * written straight into it.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), "ShakeCamera");
	/**
	 * Filled through the create listener set in setUp with every MediaPlayer the activity makes,
	 * so tests can check which raw sound was loaded, or that none was.
	 */
	private final List<ShadowMediaPlayer> players = new ArrayList<>();
	private showPicture gallery;

	@Before
	public void setUp() throws Exception {
		folder.mkdirs();
		// This file lacks the ShakeCamera JPEG name, so the gallery must skip it. The seek-bar
		// maximums below count only the pictures.
		Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});
		// Gives every media source a 100 ms duration and no preparation delay, so the click sound
		// can be created and played without a real file.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private void pictures(String... names) throws Exception {
		for (String name : names) {
			// Every picture gets the same 40x30 red-and-blue JPEG, so tests tell pictures apart
			// only by file name.
			Files.write(new File(folder, name).toPath(), StableCameraTest.jpeg(40, 30));
		}
	}

	/** As StableCamera's open-file tap does: the index stored, then the gallery started. */
	private void open(String index, String... settings) {
		// Writes the index under the key the gallery reads at start. Each extra setting key is
		// stored as the string false, which turns that option off.
		SharedPreferences.Editor editor = RuntimeEnvironment.getApplication()
				.getSharedPreferences("DALMENO_STABLECAMERA", Context.MODE_PRIVATE).edit()
				.putString("STABLECAMERA_RESIND", index);
		for (String setting : settings) {
			editor.putString(setting, "false");
		}
		// commit writes synchronously, so the activity built on the next line reads these values.
		editor.commit();
		// setup runs the whole start-up lifecycle, so the first picture is already in the WebView
		// when open returns.
		gallery = Robolectric.buildActivity(showPicture.class).setup().get();
	}

	private String shown() {
		// Reads the HTML most recently passed to loadDataWithBaseURL, so the result follows the
		// latest picture change.
		String html = shadowOf((WebView) gallery.findViewById(R.id.webView_main))
				.getLastLoadDataWithBaseURL().data;
		// Keeps the last path segment that starts with ShakeCamera and ends at a quote; (?s) lets
		// .* cross newlines. For example, HTML holding .../ShakeCamera/ShakeCamera0103000000.jpg"
		// yields ShakeCamera0103000000.jpg. The folder segment cannot match because a slash, not a
		// quote, follows it.
		return html.replaceAll("(?s).*/(ShakeCamera[^\"/]*)\".*", "$1");
	}

	private SeekBar seekBar() {
		return gallery.findViewById(R.id.seekBar_picture);
	}

	private void click(int id) {
		gallery.findViewById(id).performClick();
		// Idles the main looper so work the click posts, such as a picture load or a dialog, is
		// done before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void confirm(int button) {
		// Takes the newest dialog, so this must follow the click that opened it. The message check
		// confirms it is the delete confirmation.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(gallery.getString(R.string.deleteConfirm), shadowOf(dialog).getMessage());
		dialog.getButton(button).performClick();
		// Idles so the deletion and the list reload run before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void browsesLastNameFirstWithWrapAround() throws Exception {
		pictures(FIRST, SECOND, LAST);
		open("0");
		assertEquals(LAST, shown());
		assertEquals(2, seekBar().getMax());
		assertTrue(((LinearLayout) gallery.findViewById(R.id.AdLayout)).getChildAt(0) instanceof AdView);
		// Previous from index 0 wraps to the end of the list: position 2, the name that sorts
		// first.
		click(R.id.imageButton_previous);
		assertEquals(FIRST, shown());
		assertEquals(2, seekBar().getProgress());
		// Next from the end wraps back to index 0, and the following next moves on to index 1.
		click(R.id.imageButton_next);
		assertEquals(LAST, shown());
		click(R.id.imageButton_next);
		assertEquals(SECOND, shown());
		// Moving the seek bar loads a picture too, with no button press.
		seekBar().setProgress(2);
		assertEquals(FIRST, shown());
	}

	@Test
	public void storedIndexPastTheEndShowsTheLastPicture() throws Exception {
		pictures(FIRST, SECOND);
		// An index past the end is clamped to the last position. With two pictures that is 1,
		// which shows the name that sorts first.
		open("9");
		assertEquals(1, seekBar().getProgress());
		assertEquals(FIRST, shown());
	}

	@Test
	public void closesWithNoPicture() {
		open("0");
		assertTrue(gallery.isFinishing());
	}

	@Test
	public void deletesTheShownPictureAfterConfirmation() throws Exception {
		pictures(FIRST, SECOND, LAST);
		open("0");
		click(R.id.imageButton_deleteFile);
		// Negative keeps the file; only the positive button deletes.
		confirm(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(new File(folder, LAST).exists());
		click(R.id.imageButton_deleteFile);
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(folder, LAST).exists());
		// After LAST is deleted the list shrinks to two, and index 0 now holds SECOND.
		assertEquals(1, seekBar().getMax());
		assertEquals(SECOND, shown());
		assertFalse(gallery.isFinishing());
	}

	@Test
	public void deletingTheLastPictureClosesTheGallery() throws Exception {
		pictures(FIRST);
		open("0");
		click(R.id.imageButton_deleteFile);
		confirm(AlertDialog.BUTTON_POSITIVE);
		assertFalse(new File(folder, FIRST).exists());
		assertTrue(gallery.isFinishing());
		// The finish must come from the emptied list, not from a failed file operation.
		assertNotEquals(gallery.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void sharesTheShownPictureThroughAChooser() throws Exception {
		pictures(FIRST, SECOND);
		// Index 1 of two names is FIRST, so the shared stream must point at FIRST's file.
		open("1");
		click(R.id.imageButton_shareFile);
		Intent chooser = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(new File(folder, FIRST)), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void rotatesTheShownPictureClockwiseInItsFile() throws Exception {
		pictures(FIRST);
		open("0");
		// Rotation rewrites the file in place, turning 40x30 into 30x40. The red left half moves
		// to the top: a point near the top is red and one near the bottom is blue, which is a
		// clockwise turn.
		click(R.id.imageButton_rotate);
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(new File(folder, FIRST).getPath(), bounds);
		assertEquals(30, bounds.outWidth);
		assertEquals(40, bounds.outHeight);
		Bitmap rotated = BitmapFactory.decodeFile(new File(folder, FIRST).getPath());
		// The delta of 40 allows for JPEG loss after two encodings.
		assertEquals(255, Color.red(rotated.getPixel(15, 5)), 40);
		assertEquals(255, Color.blue(rotated.getPixel(15, 35)), 40);
	}

	@Test
	public void rotatingAnUndecodableFileToastsAndLeavesIt() throws Exception {
		File broken = new File(folder, FIRST);
		try (FileOutputStream out = new FileOutputStream(broken)) {
			// The file has the JPEG name, so it is listed, but its content does not decode.
			out.write("not a picture".getBytes());
		}
		open("0");
		click(R.id.imageButton_rotate);
		assertEquals(gallery.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());
		// The failed rotation leaves the file byte for byte as it was.
		assertEquals("not a picture", new String(Files.readAllBytes(broken.toPath())));
	}

	@Test
	@Config(shadows = FullStorage.class)
	public void rotatingOnAFullStorageToastsTheError() throws Exception {
		pictures(FIRST);
		open("0");
		click(R.id.imageButton_rotate);
		// FullStorage makes compress report failure, so the rewrite fails and the file error toast
		// shows.
		assertEquals(gallery.getString(R.string.error_file), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backClosesTheGalleryWithSoundAndVibration() throws Exception {
		pictures(FIRST);
		open("0");
		click(R.id.imageButton_back);
		assertTrue(gallery.isFinishing());
		assertEquals(R.raw.click, players.get(0).getSourceResId());
		assertEquals(50, shadowOf(gallery.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void soundAndVibrateOffInTheSettingsSilenceClicks() throws Exception {
		pictures(FIRST, SECOND);
		// Both keys are stored as false, turning sound and vibration off.
		open("0", "STABLECAMERA_SOUND", "STABLECAMERA_VIBRATE");
		click(R.id.imageButton_next);
		assertEquals(FIRST, shown());
		// With sound off no MediaPlayer is created at all, and the vibrator never ran.
		assertTrue(players.isEmpty());
		assertEquals(0, shadowOf(gallery.getSystemService(Vibrator.class)).getMilliseconds());
	}
}
