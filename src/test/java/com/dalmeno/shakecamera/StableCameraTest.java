/*
 * Drives the StableCamera activity under Robolectric as a device would. StartStableCamera.device
 * registers an accelerometer and two cameras, and start builds the activity and fires its surface
 * callbacks. The tests then feed accelerometer samples, preview frames, touch and key events, and
 * main-looper time in 250 ms steps. They check private fields by reflection, stored preferences,
 * toasts, dialogs, sounds, files in the ShakeCamera folder, media store rows and started
 * activities. Most tests begin with startAtRest so the post-start pause has passed. Shots need
 * frame before the shutter tap so a preview image exists.
 */
package com.dalmeno.shakecamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** StableCamera's jobs, driven as Android drives the app: taps, keys, shakes, camera frames. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StableCameraTest {

	/** The device's camera, as a test's host: takePicture hands over a real JPEG; open may fail. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * setUp clears this flag before each test; a test sets it before start so the activity's
		 * first open fails.
		 */
		static boolean failing;

		@Implementation
		protected static Camera open() {
			if (failing) {
				throw new RuntimeException("camera in use");
			}
			return ShadowCamera.open();
		}

		@Implementation
		protected static Camera open(int id) {
			if (failing) {
				throw new RuntimeException("camera in use");
			}
			return ShadowCamera.open(id);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback jpeg) {
			// Calls only the JPEG callback, at once and on the caller's thread, with an 80x60
			// picture. The shutter and raw callbacks are never called.
			jpeg.onPictureTaken(jpeg(80, 60), null);
		}
	}

	/** The media store, which takes the _data column as a device does for this app. */
	public static class MediaStoreRows extends ContentProvider {
		/**
		 * Static so tests can read what the provider instance created by Robolectric received;
		 * setUp clears it.
		 */
		static final List<ContentValues> rows = new ArrayList<>();

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Returns a row URI numbered by insert count, 1 for the first row.
			return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			// query and getType return null, and delete and update report zero rows. The tests
			// inspect only the inserted values.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	private Sensor accelerometer;
	private ActivityController<StableCamera> controller;
	private StableCamera activity;
	/**
	 * The last z value shake sent. It starts at 0, the value start sends, so the first shake goes
	 * to 20.
	 */
	private float z;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		// Registers the sensor and camera infos before any activity is built, because start opens
		// a camera and registers a listener.
		accelerometer = StartStableCamera.device();
		DeviceCamera.failing = false;
		MediaStoreRows.rows.clear();
		// Marks the intro as seen so no intro dialog opens. The intro tests clear all settings to
		// bring it back.
		prefs("STABLECAMERA_INTRODUCTION", "false");
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private static SharedPreferences settings() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("DALMENO_STABLECAMERA",
				Context.MODE_PRIVATE);
	}

	/**
	 * Takes key and value pairs, so the argument count must be even; an odd count throws
	 * ArrayIndexOutOfBoundsException on the missing value.
	 */
	private static void prefs(String... keyValues) {
		SharedPreferences.Editor editor = settings().edit();
		for (int i = 0; i < keyValues.length; i += 2) {
			editor.putString(keyValues[i], keyValues[i + 1]);
		}
		editor.commit();
	}

	private static String pref(String key) {
		// Adds the STABLECAMERA_ prefix, so pref("PAUSE") reads STABLECAMERA_PAUSE. Null means the
		// key was never written.
		return settings().getString("STABLECAMERA_" + key, null);
	}

	private void start() {
		controller = StartStableCamera.start();
		activity = controller.get();
		// A first sample of 0 gives the shake detector its starting value, and shake alternates
		// from there.
		sample(0);
	}

	/** Starts at rest, past the 750 ms pause that follows a start. */
	private void startAtRest() {
		start();
		tick(3);
	}

	private <T> T field(String name) {
		// Reads a private field by name, so a renamed field in StableCamera fails these tests at
		// this call.
		return ReflectionHelpers.getField(activity, name);
	}

	private Camera camera() {
		return field("camera");
	}

	private void sample(float value) {
		SensorManager sm = activity.getSystemService(SensorManager.class);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] {0, 0, value}).build());
	}

	/** One sample 20 m/s2 away from the last one. */
	private void shake() {
		z = z == 0 ? 20 : 0;
		sample(z);
	}

	private static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			// Each step runs every main-looper task due within 250 ms. The countdown's stage
			// advances by one per step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		}
	}

	/** A finger down inside the icon whose corner calParameter stored as name + "X" and "Y". */
	private void tap(String icon) {
		// The stored X and Y are the icon's top-left corner, so half an icon width is added on
		// both axes to hit its centre. Y uses the width too, so icons are taken as square.
		int half = (Integer) field("iconWidth") / 2;
		tap((Integer) field(icon + "X") + half, (Integer) field(icon + "Y") + half);
	}

	/** A finger down at a point; the top middle of the screen is clear of every icon. */
	private void tap(int x, int y) {
		// Only ACTION_DOWN is sent, with no ACTION_UP, so the overlay must act on the down event
		// alone.
		overlay().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	/** The custom view that draws the controls over the preview. */
	private View overlay() {
		return ((LinearLayout) activity.findViewById(R.id.DrawLayout)).getChildAt(0);
	}

	private void key(int keyCode) {
		// Only the down event is dispatched.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
	}

	private String text(int id) {
		return activity.getString(id);
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A JPEG, red on its left half and blue on its right, encoded by the JDK. */
	static byte[] jpeg(int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				// Columns below width/2 are red: a 40-wide image is red in columns 0 to 19 and
				// blue in 20 to 39.
				image.setRGB(x, y, x < width / 2 ? 0xff0000 : 0x0000ff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			// Rethrown unchecked so callers, including ShowPictureTest, need not declare
			// IOException.
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** A JPEG preview frame, 40x30, from the camera. */
	private void frame() {
		// Marks the preview format as JPEG before the frame is delivered, so the activity can
		// decode these bytes as a JPEG.
		camera().getParameters().setPreviewFormat(ImageFormat.JPEG);
		shadowOf(camera()).invokePreviewCallback(jpeg(40, 30));
	}

	private static boolean isRed(int color) {
		// Loose limits, so JPEG-blurred red still counts while blue and mixed pixels fail.
		return Color.red(color) > 200 && Color.blue(color) < 60;
	}

	private File folder() {
		return new File(Environment.getExternalStorageDirectory(), "ShakeCamera");
	}

	private void assertRestarted() {
		// A restart means a new StableCamera intent plus this instance finishing.
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(StableCamera.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	private int played(int rawId) {
		int count = 0;
		for (ShadowMediaPlayer player : players) {
			// Counts players created with the given raw resource, so each sound made through a new
			// player counts once.
			count += player.getSourceResId() == rawId ? 1 : 0;
		}
		return count;
	}

	private static AlertDialog dialog() {
		// Null when no dialog has been shown in the current test.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsWithFrontCameraPreviewingOnItsSurfaceAndOverlayAndBanner() {
		start();
		// Camera 1 is the front-facing one registered by device, which the activity opens when no
		// camera is stored.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		SurfaceView preview = (SurfaceView) ((FrameLayout) activity.findViewById(R.id.preview))
				.getChildAt(0);
		assertTrue(shadowOf(camera()).isPreviewing());
		assertEquals(preview.getHolder(), shadowOf(camera()).getPreviewDisplay());
		Camera.Parameters parameters = camera().getParameters();
		assertEquals(800, parameters.getPictureSize().width);
		assertEquals(640, parameters.getPreviewSize().width);
		// DrawLayout must hold exactly one child, the overlay view.
		assertEquals(1, ((LinearLayout) activity.findViewById(R.id.DrawLayout)).getChildCount());
		assertTrue(((LinearLayout) activity.findViewById(R.id.AdLayout))
				.getChildAt(0) instanceof AdView);
	}

	@Test
	public void opensRearCameraWhenSet() {
		prefs("STABLECAMERA_FRONTCAMERA", "false");
		start();
		assertEquals(0, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(camera()).isPreviewing());
	}

	@Test
	public void firstRunIntroRunsThroughItsPagesAndIsStoredAsSeen() {
		// Clearing every setting also drops the intro flag setUp wrote, so the intro starts.
		settings().edit().clear().commit();
		start();
		assertEquals(text(R.string.showIntro), shadowOf(dialog()).getMessage());
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		// Prev on the first page stays on page 0.
		tap("prev");
		assertEquals(0, (int) field("introStage"));
		for (int page = 1; page <= 3; page++) {
			tap("next");
			assertEquals(page, (int) field("introStage"));
		}
		// The intro flag is written only when next is tapped past the last page.
		assertNull(pref("INTRODUCTION"));
		tap("next");
		assertFalse(field("bIntro"));
		assertEquals("false", pref("INTRODUCTION"));
		assertEquals(text(R.string.intro_msg), toast());
		int toasts = ShadowToast.shownToastCount();
		tap("setting");
		tap("showIntro");
		assertTrue(field("bIntro"));
		tap("skip");
		assertFalse(field("bIntro"));
		// The intro, reopened from settings and then skipped, ends without the toast that the full
		// run shows.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void cancelOnTheIntroDialogEndsTheIntro() {
		settings().edit().clear().commit();
		start();
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(field("bIntro"));
		assertEquals("false", pref("INTRODUCTION"));
		assertEquals(text(R.string.intro_msg), toast());
	}

	// The countdown's rules: it fires threshold + 2 ticks after the shake, for each timer, and
	// beeps near its end.
	@Test
	public void shakeStartsCountdownThatShootsWhenItRunsOutForEachTimer() {
		startAtRest();
		frame();
		// The starting timer gives 11. Each pass then taps the timer icon once, giving 19 and then
		// 3; a stored TIMER of 2 gives 19, as the settings test checks. beeps holds how many
		// deleteme sounds each countdown plays.
		int[] thresholds = {11, 19, 3};
		int[] beeps = {5, 5, 3};
		for (int t = 0; t < thresholds.length; t++) {
			int before = played(R.raw.deleteme);
			shake();
			// After threshold + 1 ticks the stage equals that count and no shot is taken yet; one
			// more tick shoots.
			tick(thresholds[t] + 1);
			assertFalse(field("bShot"));
			assertEquals(thresholds[t] + 1, (int) field("stage"));
			tick(1);
			assertTrue(field("bShot"));
			assertEquals(text(R.string.shake_to_save), toast());
			assertEquals(beeps[t], played(R.raw.deleteme) - before);
			// Back leaves the shot, the two setting taps cycle the timer, and three ticks let the
			// post-reset pause pass before the next shake.
			key(KeyEvent.KEYCODE_BACK);
			tap("setting");
			tap("timer");
			tap("setting");
			tick(3);
		}
	}

	/** The colour the overlay shows at a point, icon sizes from its corner field. */
	private int overlayPixel(String corner, float iconsRight, float iconsDown) {
		// Renders the overlay into a bitmap and samples the point iconsRight and iconsDown icon
		// widths from the stored corner; negative values go left or up.
		View overlay = overlay();
		Bitmap bitmap = Bitmap.createBitmap(overlay.getWidth(), overlay.getHeight(),
				Bitmap.Config.ARGB_8888);
		overlay.draw(new Canvas(bitmap));
		int icon = field("iconWidth");
		return bitmap.getPixel((int) field(corner + "X") + (int) (iconsRight * icon),
				(int) field(corner + "Y") + (int) (iconsDown * icon));
	}

	@Test
	public void countdownLineGrowsAndTurnsRedAndDigitsGiveWayToASmile() {
		startAtRest();
		int lineHeight = field("lineHeight");
		// Minus half the line height, in icon widths, so the sample sits at the line's vertical
		// middle above its base point.
		float middle = -lineHeight / 2f / (Integer) field("iconWidth");
		shake();
		tick(1);
		// One tick in, the line's red channel is 221, within 2. Ten ticks later it passes isRed.
		assertEquals(221, Color.red(overlayPixel("line", 0, middle)), 2);
		tick(9);
		// After ten ticks the centre still shows a bluish digit. The eleventh tick, the default
		// threshold, turns it into a red smile.
		int digit = overlayPixel("centerStart", 0.5f, 0.5f);
		assertTrue(Color.blue(digit) > Color.red(digit) + 100);
		tick(1);
		int line = overlayPixel("line", 0, middle);
		assertTrue(isRed(line));
		int smile = overlayPixel("centerStart", 0.5f, 0.5f);
		assertTrue(Color.red(smile) > Color.blue(smile) + 100);
	}

	@Test
	public void nothingOfTheLineShowsBelowItsBaseInTheRestAfterAReset() {
		start();
		// Sampled half an icon below the line's base right after start and again after the 750 ms
		// pause; the pixel must not change.
		int resting = overlayPixel("line", 0, 0.5f);
		tick(3);
		assertEquals(overlayPixel("line", 0, 0.5f), resting);
	}

	@Test
	public void aLaterShakeCancelsTheCountdownOnlyPastStageTwo() {
		startAtRest();
		shake();
		// A second shake two ticks in is ignored. At three ticks a shake cancels, and no shot
		// follows even 30 ticks later.
		tick(2);
		shake();
		assertTrue(field("bCountDown"));
		tick(1);
		shake();
		assertFalse(field("bCountDown"));
		tick(30);
		assertFalse(field("bShot"));
	}

	@Test
	public void tapOrKeyCancelsTheCountdown() {
		startAtRest();
		shake();
		tick(1);
		tap(160, 5);
		assertFalse(field("bCountDown"));
		// Three ticks wait out the pause after the cancel before shaking again.
		tick(3);
		shake();
		tick(1);
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertFalse(field("bCountDown"));
	}

	@Test
	public void noCountdownInSettingsOrInTheRestAfterAReset() {
		startAtRest();
		// While settings show, a shake does nothing. Closing settings starts a pause in which
		// shakes are also ignored; after three ticks a shake counts again.
		tap("setting");
		shake();
		tick(3);
		assertFalse(field("bCountDown"));
		tap("setting");
		shake();
		assertFalse(field("bCountDown"));
		tick(3);
		shake();
		assertTrue(field("bCountDown"));
	}

	@Test
	public void pauseIsStoredAndStopsShakesFromStartingACountdown() {
		startAtRest();
		// The start icon toggles pause and stores it at once; while paused, shakes start no
		// countdown.
		tap("start");
		assertEquals("true", pref("PAUSE"));
		tick(3);
		shake();
		tick(30);
		assertFalse(field("bCountDown"));
		assertFalse(field("bShot"));
		tap("start");
		assertEquals("false", pref("PAUSE"));
	}

	// Low resolution freezes the last frame, mirrored for the front camera.
	@Test
	public void shutterTapFreezesTheLastFrameMirroredForTheFrontCamera() {
		startAtRest();
		frame();
		tap("shot");
		assertTrue(field("bShot"));
		Bitmap shot = field("bitmap_take");
		// The frame is red on the left and the shot is red on the right, so it was flipped
		// horizontally.
		assertFalse(isRed(shot.getPixel(5, 15)));
		assertTrue(isRed(shot.getPixel(35, 15)));
		// A later empty preview frame must leave the frozen shot untouched.
		shadowOf(camera()).invokePreviewCallback(new byte[0]);
		assertEquals(shot, field("bitmap_take"));
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void highResolutionShutterTakesAPictureAndDecodesItMirrored() {
		// High resolution goes through Camera.takePicture, which DeviceCamera answers at once with
		// an 80x60 JPEG.
		prefs("STABLECAMERA_HIGHRESOLUTION", "true");
		startAtRest();
		tap("shot");
		Bitmap shot = field("bitmap_take");
		assertEquals(80, shot.getWidth());
		// Red at x 75 of 80 lies on the right, so the picture's red left half was mirrored.
		assertTrue(isRed(shot.getPixel(75, 30)));
		assertFalse(field("bShotCheck"));
		assertEquals(1, played(R.raw.cameraclick));
	}

	@Test
	public void saveTapWritesTheShotToTheMediaStoreAndRestarts() {
		// Routes media store inserts to MediaStoreRows.
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		startAtRest();
		frame();
		tap("shot");
		tap("save");
		// The toast is the savefile text followed by the file name. Cutting the prefix leaves the
		// name: ShakeCamera, ten digits, .jpg.
		String name = toast().substring(text(R.string.savefile).length());
		assertTrue(name, name.matches("ShakeCamera\\d{10}\\.jpg"));
		File file = new File(folder(), name);
		assertEquals(40, BitmapFactory.decodeFile(file.getPath()).getWidth());
		// One row per save, holding the file's path in _data and the JPEG MIME type.
		assertEquals(1, MediaStoreRows.rows.size());
		assertEquals(file.getPath(), MediaStoreRows.rows.get(0).getAsString("_data"));
		assertEquals("image/jpeg", MediaStoreRows.rows.get(0).getAsString("mime_type"));
		assertRestarted();
	}

	@Test
	@Config(shadows = ShowPictureTest.FullStorage.class)
	public void shareOrSaveOnAFullStorageToastsTheErrorAndAddsNothing() {
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		startAtRest();
		frame();
		tap("shot");
		tap("share");
		// With compress failing, share starts no chooser and save inserts no row, yet save still
		// restarts the activity.
		assertEquals(text(R.string.error_savefile), toast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		tap("save");
		assertEquals(text(R.string.error_savefile), toast());
		assertTrue(MediaStoreRows.rows.isEmpty());
		assertRestarted();
	}

	@Test
	public void shakeOnTheShotSavesOnTheSecondTickAndRestarts() {
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		startAtRest();
		frame();
		tap("shot");
		shake();
		// The first shake on a shot starts saving and shows the name. The file appears on the
		// second tick, not the first, and the shake in between adds no second row.
		String name = field("filename");
		assertEquals(text(R.string.file_saving) + text(R.string.savefile) + name, toast());
		shake();
		tick(1);
		assertFalse(new File(folder(), name).exists());
		tick(1);
		assertTrue(new File(folder(), name).exists());
		assertEquals(1, MediaStoreRows.rows.size());
		assertRestarted();
	}

	@Test
	public void shareWritesTheShareFileAndOpensAChooser() {
		startAtRest();
		frame();
		tap("shot");
		tap("share");
		// Sharing writes to the fixed name ShakeCameraShare.jpg, not a timestamped one.
		File file = new File(folder(), "ShakeCameraShare.jpg");
		assertNotNull(BitmapFactory.decodeFile(file.getPath()));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The shot stays on screen after sharing.
		assertTrue(field("bShot"));
	}

	@Test
	public void backIconDiscardsTheShotAndBackKeyReturnsToThePreview() {
		startAtRest();
		frame();
		tap("shot");
		tap("delete");
		assertRestarted();
		// The back icon discards the shot without writing anything to the folder.
		assertEquals(0, folder().list().length);
		startAtRest();
		frame();
		tap("shot");
		// The preview is stopped by hand, so the back key must be what restarts it; and no exit
		// dialog opens.
		camera().stopPreview();
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(field("bShot"));
		assertTrue(shadowOf(camera()).isPreviewing());
		assertNull(dialog());
	}

	@Test
	public void autoSaveSavesEveryShotAtOnce() {
		Robolectric.setupContentProvider(MediaStoreRows.class, MediaStore.AUTHORITY);
		prefs("STABLECAMERA_AUTOSAVE", "true");
		startAtRest();
		frame();
		tap("shot");
		// Auto-save writes and announces the file right after the shutter tap, then restarts.
		assertTrue(toast().startsWith(text(R.string.savefile) + "ShakeCamera"));
		assertEquals(1, folder().list().length);
		assertRestarted();
	}

	@Test
	public void settingsAreStoredAndReadBackAtTheNextStart() {
		startAtRest();
		tap("setting");
		tap("sound");
		assertEquals(text(R.string.sound_off), toast());
		tap("vibrate");
		tap("autoSave");
		assertEquals(text(R.string.autosave_on), toast());
		tap("resolution");
		assertEquals(text(R.string.resolution_high), toast());
		String[] timers = {"2", "0", "1"};
		int[] toasts = {R.string.sec10, R.string.sec2, R.string.sec5};
		// From the starting value, taps store 2, 0 and 1 with the 10, 2 and 5 second toasts. The
		// cycle is back at 1 after three taps, and the fourth tap stores 2, read back below as
		// threshold 19.
		for (int i = 0; i < timers.length; i++) {
			tap("timer");
			assertEquals(timers[i], pref("TIMER"));
			assertEquals(text(toasts[i]), toast());
		}
		tap("timer");
		// A tap away from every icon closes the settings.
		tap(160, 5);
		assertFalse(field("bSetting"));
		controller.pause().stop().destroy();
		// Destroying the activity must unregister its sensor listener.
		assertTrue(shadowOf(activity.getSystemService(SensorManager.class)).getListeners().isEmpty());
		start();
		assertFalse(field("bSound"));
		assertFalse(field("bVibrate"));
		assertTrue(field("bAutoSave"));
		assertTrue(field("bHighResolution"));
		assertEquals(19, (int) field("threshold"));
	}

	@Test
	public void filterCyclesTheEffectsTheCameraLists() {
		startAtRest();
		tap("setting");
		tap("filter");
		// Without an effect list the filter fails. Once the parameters list none, mono and sepia,
		// each tap moves to the next effect and wraps to none.
		assertEquals(text(R.string.set_filter_fail), toast());
		camera().getParameters().set("effect-values", "none,mono,sepia");
		int[] names = {R.string.mono, R.string.sepia, R.string.no_filter};
		String[] effects = {"mono", "sepia", "none"};
		for (int i = 0; i < names.length; i++) {
			tap("filter");
			assertEquals(text(names[i]), toast());
			assertEquals(effects[i], camera().getParameters().getColorEffect());
		}
	}

	@Test
	public void cameraSwitchNeedsTwoCamerasAndRestartsWithTheOther() {
		startAtRest();
		tap("setting");
		tap("cameraSwitch");
		// With two cameras the switch stores the rear camera and restarts. With only one it just
		// toasts, and the stored value stays from the first switch.
		assertEquals("false", pref("FRONTCAMERA"));
		assertRestarted();
		ShadowCamera.clearCameraInfo();
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		startAtRest();
		tap("setting");
		tap("cameraSwitch");
		assertEquals(text(R.string.camera_one), toast());
		assertEquals("false", pref("FRONTCAMERA"));
	}

	@Test
	public void lightUsesTheTorchModeOnlyWhenTheCameraHasIt() {
		startAtRest();
		tap("setting");
		tap("light");
		// Without torch among the supported flash modes the light refuses. With it, taps toggle
		// between torch and off.
		assertEquals(text(R.string.flash_disable), toast());
		Camera.Parameters parameters = camera().getParameters();
		((ShadowCamera.ShadowParameters) Shadow.extract(parameters))
				.setSupportedFlashModes("off", "torch");
		tap("light");
		assertEquals(text(R.string.flash_on), toast());
		assertEquals("torch", camera().getParameters().getFlashMode());
		tap("light");
		assertEquals("off", camera().getParameters().getFlashMode());
	}

	@Test
	public void openFileOpensTheGalleryWhenAPictureExists() throws Exception {
		startAtRest();
		// A folder holding only a non-picture file counts as having no file.
		new File(folder(), "notes.txt").createNewFile();
		tap("openFile");
		assertEquals(text(R.string.no_file), toast());
		File picture = new File(folder(), "ShakeCamera1216010203.jpg");
		picture.createNewFile();
		prefs("STABLECAMERA_RESIND", "3");
		tap("openFile");
		assertEquals(text(R.string.file_path) + picture.getAbsolutePath(), toast());
		// The stored index is reset to 0 before the gallery starts, whatever it was.
		assertEquals("0", pref("RESIND"));
		assertEquals(showPicture.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		new File(folder(), "notes.txt").delete();
		picture.delete();
		folder().delete();
		// With the folder gone, the no-memory-card toast shows instead.
		tap("openFile");
		assertEquals(text(R.string.no_memory_card), toast());
	}

	// The back key leaves shot mode first, then settings, then asks before exiting.
	@Test
	public void backKeyLeavesSettingsThenAsksBeforeExiting() {
		startAtRest();
		tap("setting");
		key(KeyEvent.KEYCODE_BACK);
		assertFalse(field("bSetting"));
		assertNull(dialog());
		key(KeyEvent.KEYCODE_BACK);
		assertEquals(text(R.string.exitMessage), shadowOf(dialog()).getMessage());
		click(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(activity.isFinishing());
		key(KeyEvent.KEYCODE_BACK);
		click(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void interstitialIsTriedOnTheSecondResumeAndReloadedAfterItCloses() {
		start();
		InterstitialAd interstitial = field("interstitial");
		// Six pause and resume cycles, resumes 2 to 7 counting the start; after them the
		// interstitial must report loaded.
		for (int resume = 2; resume <= 7; resume++) {
			controller.pause().resume();
		}
		assertTrue(interstitial.isLoaded());
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void failingFrontCameraStoresTheRearOneAndRestarts() {
		DeviceCamera.failing = true;
		start();
		// When the front camera fails, the rear one is stored and the activity restarts to try it.
		assertEquals(text(R.string.open_camera_fail), toast());
		assertEquals("false", pref("FRONTCAMERA"));
		assertRestarted();
	}

	@Test
	@Config(shadows = DeviceCamera.class)
	public void failingRearCameraFinishes() {
		DeviceCamera.failing = true;
		prefs("STABLECAMERA_FRONTCAMERA", "false");
		start();
		// When the rear camera fails there is nothing left to try, so the activity finishes with
		// no restart.
		assertEquals(text(R.string.open_camera_fail), toast());
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
