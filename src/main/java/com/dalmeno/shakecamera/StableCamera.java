/*
 * Runs a hands-free camera screen: a live preview with a button overlay, where an accelerometer
 * shake starts a countdown and, when the countdown ends, the latest frame is captured. A 250 ms
 * tick timer, MyTimer, also listens to the accelerometer, and together they drive one shared state
 * machine built from stage, bCountDown, bShot and the bShotShake flags. Touches on DemoView and
 * shakes both feed that same state. previewCallback keeps bitmap_take refreshed from preview
 * frames until a shot freezes it, or a high-resolution takePicture replaces it. Saving writes a
 * JPEG, registers it with the media store and then restarts the activity, which resets all state.
 * Settings are stored as "true"/"false" strings in one SharedPreferences file and are read back in
 * onCreate.
 */
package com.dalmeno.shakecamera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.hardware.SensorListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Activity holding all state as instance fields; each relaunch() builds a fresh instance, so every
 * counter and flag starts again from its initializer and the stored preferences.
 */
public class StableCamera extends Activity {

	/**
	 * Name of the SharedPreferences file; every key below stores its value as a string, booleans
	 * as "true" or "false".
	 */
	private static final String PREF = "DALMENO_STABLECAMERA";
	private static final String PREF_TIMER = "STABLECAMERA_TIMER";
	private static final String PREF_SOUND = "STABLECAMERA_SOUND";
	private static final String PREF_VIBRATE = "STABLECAMERA_VIBRATE";
	private static final String PREF_FRONTCAMERA = "STABLECAMERA_FRONTCAMERA";
	private static final String PREF_HIGHRESOLUTION = "STABLECAMERA_HIGHRESOLUTION";
	private static final String PREF_INTRODUCTION = "STABLECAMERA_INTRODUCTION";
	private static final String PREF_AUTOSAVE = "STABLECAMERA_AUTOSAVE";
	/**
	 * Written as "0" just before showPicture is started from the open-file button.
	 */
	private static final String PREF_RESIND = "STABLECAMERA_RESIND";
	/**
	 * Kept across launches, so a paused state set by the start button survives a relaunch after
	 * each save.
	 */
	private static final String PREF_PAUSE = "STABLECAMERA_PAUSE";

	private LinearLayout layoutDemo = null;// mainlayout
	private DemoView demoView;
	private FrameLayout frameLayout = null;
	private Preview preview = null;

	private InterstitialAd interstitial;

	/**
	 * Screen positions in pixels, all set once in calParameter from the display size minus the ad
	 * banner height.
	 */
	private int digX;
	private int digY;
	private int shotX;
	private int shotY;
	private int settingX;
	private int settingY;
	private int openFileX;
	private int openFileY;
	private int timerX;
	private int timerY;

	/**
	 * Intro navigation buttons, each one ninth of the screen width and height, laid out in the
	 * bottom-right corner.
	 */
	private int skipX;
	private int skipY;
	private int skipW;
	private int skipH;
	private int prevX;
	private int prevY;
	private int prevW;
	private int prevH;
	private int nextX;
	private int nextY;
	private int nextW;
	private int nextH;

	private int vibrateX;
	private int vibrateY;
	private int autoSaveX;
	private int autoSaveY;
	private int soundX;
	private int soundY;
	private int filterX;
	private int filterY;
	private int lightX;
	private int lightY;
	private int cameraSwitchX;
	private int cameraSwitchY;
	private int resolutionX;
	private int resolutionY;
	private int showIntroX;
	private int showIntroY;

	private int saveX;
	private int saveY;
	private int deleteX;
	private int deleteY;
	private int shareX;
	private int shareY;

	/**
	 * Countdown progress bar: lineX and lineY mark its bottom point and lineHeight its full length
	 * upward.
	 */
	private int startX;
	private int startY;
	private int lineX;
	private int lineY;
	private int lineHeight;
	private int lineTextDiff;

	private int accTextSize;
	private int accTextX;
	private int accTextY;

	/**
	 * Icons decoded once in calParameter and scaled to iconWidth by iconHeight unless noted
	 * otherwise there.
	 */
	private Bitmap bitmapPreviewPhoto;

	private Bitmap bitmapAutoSave;

	private Bitmap bitmapStart;

	private Bitmap bitmapPause;

	private Bitmap bitmapShot;

	private Bitmap bitmapSmallShot;

	/**
	 * Small shooting icon drawn just above the top of the progress bar.
	 */
	private int smallShotX;
	private int smallShotY;
	private int smallShotWidth;
	private int smallShotHeight;

	private int introX;
	private int introY;
	private int iconWidth;
	private int iconHeight;

	private Bitmap bitmapOpenCamera;
	private Bitmap bitmapOpenFile;
	private Bitmap bitmapSetting;

	private Bitmap bitmapBack;
	private Bitmap bitmapVibrateOn;
	private Bitmap bitmapVibrateOff;
	private Bitmap bitmapSoundOn;
	private Bitmap bitmapSoundOff;
	private Bitmap bitmapShowIntro;
	private Bitmap bitmapCameraSwitch;
	private Bitmap bitmapLightOn;
	private Bitmap bitmapLightOff;
	private Bitmap bitmapHigh;
	private Bitmap bitmapLow;
	private Bitmap bitmapAqua;
	private Bitmap bitmapBlackBoard;
	private Bitmap bitmapMono;
	private Bitmap bitmapNegative;
	private Bitmap bitmapNoFilter;
	private Bitmap bitmapPosterize;
	private Bitmap bitmapSepia;
	private Bitmap bitmapSolarize;
	private Bitmap bitmapWhiteBoard;
	private Bitmap bitmapNoTimer;
	private Bitmap bitmapSec2;
	private Bitmap bitmapSec5;
	private Bitmap bitmapSec10;
	private Bitmap bitmapSmile;
	private Bitmap bitmapDig1;
	private Bitmap bitmapDig2;
	private Bitmap bitmapDig3;
	private Bitmap bitmapDig4;
	private Bitmap bitmapDig5;
	private Bitmap bitmapDig6;
	private Bitmap bitmapSave;
	private Bitmap bitmapShare;

	private Bitmap bitmapCenterStart;
	private Bitmap bitmapCenterPause;

	/**
	 * Opacity of the large pause/start icon flashed at the centre; onTick lowers it by 90 per tick
	 * until it is no longer above 0.
	 */
	private int centerStartAlpha;
	private int centerStartX;
	private int centerStartY;

	/**
	 * Set in calParameter but not read by the drawing code.
	 */
	private int timerTextX;
	private int timerTextY;

	/**
	 * Stroke widths of the progress bar (thin) and its background line (wider).
	 */
	private int lineTextWidth;
	private int lineTextWidth2;

	/**
	 * Each of these flags is loaded by getPref and toggled from the settings panel, except
	 * bSetting, bLight and bIntro, which are also driven by taps.
	 */
	private boolean bAutoSave;
	private boolean bPause = false;
	private boolean bVibrate = false;
	private boolean bSound = false;
	private boolean bSetting = false;
	private boolean bLight = false;
	private boolean bFrontCamera = false;
	/**
	 * True while the intro pages or the intro dialog are showing; onTick then neither advances
	 * stage nor redraws.
	 */
	private boolean bIntro = false;
	/**
	 * Intro page 0 to 3; reaching 4 through the next button ends the intro.
	 */
	private int introStage = 0;

	/**
	 * Opened in Preview.surfaceCreated and released in surfaceDestroyed, relaunch or before a
	 * camera switch; null whenever no camera is held.
	 */
	private Camera camera = null;
	private Camera.Parameters cameraParameters = null;
	/**
	 * Color effects the camera reports; refreshed in surfaceChanged and used by setFilter to skip
	 * effects that are not supported.
	 */
	private List<String> supportColorEffects = null;
	/**
	 * True while a high-resolution takePicture is in flight, so shot() does not start a second one
	 * before pic_callback clears it.
	 */
	private boolean bShotCheck = false;
	/**
	 * Chooses between takePicture at the selected picture size (true) and saving the last preview
	 * frame (false).
	 */
	private boolean bHighResolution = false;

	/**
	 * Change in m/s² on any axis between two consecutive accelerometer readings that counts as a
	 * shake.
	 */
	private static final float SHAKE_THRESHOLD = 2;
	/**
	 * Value stage is reset to; with one increment per tick it takes 3 ticks (about 750 ms) to
	 * reach 0, the only stage at which a shake can start a countdown.
	 */
	private static final int STABLE_INIT = -3;
	private static final int TICK_INTERVAL = 250;// ms
	private static final int VIBRATE_TIME = 100;

	// maximum decode size
	private int maxW;
	private int maxH;

	/**
	 * Pixel budget used both for the decode limits maxW/maxH and as the area cap when choosing
	 * camera picture and preview sizes.
	 */
	private static final int MAX_PIC_SIZE = 8000000;
	private File folder = null;
	private Random rnd = new Random();
	/**
	 * Image shown and saved after a shot: the latest preview frame, replaced on every frame until
	 * bShot is set, or the decoded high-resolution picture.
	 */
	private Bitmap bitmap_take = null;

	// shot
	private boolean bShot = false;
	/**
	 * Set by the first shake seen in shot mode; bShotShakeDone is set on the next tick, and the
	 * save runs on the tick after that.
	 */
	private boolean bShotShakeCheck = false;
	private boolean bShotShakeDone = false;
	/**
	 * Target name inside folder, built from a MMddHHmmss timestamp just before each save.
	 */
	private String filename;

	// adMob related variables
	private AdView adView;
	/**
	 * Height of the 50dp banner in pixels; calParameter subtracts it from screenHeight so the
	 * layout stays above the banner.
	 */
	private int adview_height;

	// status related variables
	// real acceleration
	private float realAccX;
	private float realAccY;
	private float realAccZ;

	// last acceleration
	private float lastAccX = 0;
	private float lastAccY = 0;
	private float lastAccZ = 0;

	/**
	 * False until the first accelerometer reading, so that reading only sets the baseline and
	 * cannot count as a shake.
	 */
	private boolean bCheck = false;
	private float maxShake = 0;

	/**
	 * Timer choice 0, 1 or 2, mapped by calThreshold to a stage threshold of 3, 11 or 19.
	 */
	private int timerInd;
	/**
	 * Last stage the countdown passes through; the shot fires about threshold + 2 ticks after the
	 * countdown starts, e.g. 13 ticks (3.25 s) for 11.
	 */
	private int threshold;

	/**
	 * Negative values mean settling after a reset, 0 means armed, and 1 to threshold + 1 track
	 * countdown progress; any touch or key press resets it to STABLE_INIT while stage is at or
	 * below threshold.
	 */
	private int stage = STABLE_INIT;
	/**
	 * True while a countdown runs; only then does onTick advance stage beyond 0 and draw the digit
	 * icons.
	 */
	private boolean bCountDown;

	/**
	 * Current color effect, 0 for none and 1 to 8 for the others in setFilter order; not stored,
	 * so it is back to 0 on each launch.
	 */
	private int filterInd;

	/**
	 * Channel values for the bar colors: the 0 set is the grey background line, and the 1 and 2
	 * sets are the start and end colors getColor blends between.
	 */
	private static final int b0 = 221;
	private static final int g0 = 221;
	private static final int r0 = 221;
	private static final int b1 = 184;
	private static final int g1 = 110;
	private static final int r1 = 3;
	private static final int b2 = 18;
	private static final int g2 = 0;
	private static final int r2 = 230;

	/**
	 * BUTTON_ALPHA is used for normal buttons, BUTTON_ALPHA2 for the progress bar and
	 * BUTTON_SELECT_ALPHA for full opacity.
	 */
	private static final int BUTTON_ALPHA = 144;
	private static final int BUTTON_ALPHA2 = 211;
	private static final int BUTTON_SELECT_ALPHA = 255;

	/**
	 * Only one player is held at a time; each new sound stops and releases the previous one, and
	 * onPause releases it.
	 */
	private MediaPlayer mpSound = null;

	/**
	 * Counts onResume calls of this instance; a relaunch starts a new instance, so the count
	 * starts again from 0.
	 */
	private int adCnt = 0;

	private Vibrator vibrator;

	/**
	 * Full display size before the banner is subtracted; a captured image is stretched to it in
	 * onDraw.
	 */
	private int width_disp;
	private int height_disp;

	/**
	 * Display width and usable height; screenHeight has the banner height removed in calParameter.
	 */
	private int screenWidth;
	private int screenHeight;

	/**
	 * Pixel size of bitmap_take, updated whenever bitmap_take is replaced; onDraw uses it as the
	 * scale source.
	 */
	private int width_take;
	private int height_take;

	/**
	 * Picture size chosen in surfaceChanged for high-resolution captures.
	 */
	private int highWidth;
	private int highHeight;

	// picture taken callback
	private Camera.PictureCallback pic_callback;

	/** Called when the activity is first created. */
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the window, loads preferences and layout, then creates the overlay, the ads, the
		// camera surface and the tick timer. The timer is started last, after every field that
		// onTick and onDraw read has been filled.
		super.onCreate(savedInstanceState);
		// set full screen
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// set no screen sleep
		getWindow()
				.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		vibrator = (Vibrator) getApplication().getSystemService(
				Context.VIBRATOR_SERVICE);

		setContentView(R.layout.activity_shake_camera);

		// getPref and calParameter must run before DemoView and MyTimer exist, because drawing and
		// ticking read the threshold, folder, icons and positions that these two calls fill.
		getPref();
		calParameter();

		// picture callback
		pic_callback = new Camera.PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
				// Releases the previous frame's pixels before decoding the full-size picture, so
				// two large bitmaps are not held at once.
				if (bitmap_take != null) {
					bitmap_take.recycle();
					bitmap_take = null;
				}
				// RGB_565 uses 2 bytes per pixel instead of 4; the purgeable and shareable flags
				// let the platform reclaim pixel memory on the versions that honour them.
				BitmapFactory.Options opt = new BitmapFactory.Options();
				opt.inPreferredConfig = Bitmap.Config.RGB_565;
				opt.inPurgeable = true;
				opt.inInputShareable = true;
				try {
					// enable memory recycle
					BitmapFactory.Options.class.getField("inNativeAlloc")
							.setBoolean(opt, true);
				} catch (Exception e) {
				}
				// decodeByteArray returns null for data it cannot decode; only a decoded image
				// moves on to showShot.
				bitmap_take = BitmapFactory.decodeByteArray(data, 0,
						data.length, opt);
				if (bitmap_take != null) {
					width_take = bitmap_take.getWidth();
					height_take = bitmap_take.getHeight();
					// Flips the front camera image horizontally, the same way previewCallback
					// flips preview frames.
					if (bFrontCamera) {
						Matrix m = new Matrix();
						m.preScale(-1, 1);
						bitmap_take = Bitmap.createBitmap(bitmap_take, 0, 0,
								width_take, height_take, m, false);
					}
					// Runs showShot before bShotCheck is cleared; with auto save on, showShot
					// saves and relaunches straight away.
					showShot();
					bShotCheck = false;
				}
			}
		};

		// DemoView both paints every button and receives every touch; the camera preview lives in
		// a separate FrameLayout.
		layoutDemo = this.findViewById(R.id.DrawLayout);
		demoView = new DemoView(this);
		layoutDemo.addView(demoView);

		// adMob
		// Create the adView
		adView = new AdView(this);
		adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		adView.setAdSize(AdSize.BANNER);
		// Add the adView to the layout
		LinearLayout layout = findViewById(R.id.AdLayout);
		// The banner goes into its own AdLayout; its height is the 50dp that calParameter
		// reserves.
		layout.addView(adView);

		// Initiate a generic request to load it with an ad
		adView.loadAd(new AdRequest.Builder().build());

		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId("ca-app-pub-0000000000000000/1111111111");

		// Create ad request.
		AdRequest adRequest = new AdRequest.Builder().build();

		// Begin loading your interstitial.
		interstitial.loadAd(adRequest);
		// Loads a new interstitial each time one closes, so a later displayInterstitial can find
		// one ready.
		interstitial.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				super.onAdClosed();

				// Prepare the next interstitial.
				AdRequest adRequest = new AdRequest.Builder().build();
				interstitial.loadAd(adRequest);
			}
		});

		// Adding Preview to the layout leads to its surface callbacks, which open the camera and
		// start the preview.
		preview = new Preview(this);
		frameLayout = this.findViewById(R.id.preview);
		frameLayout.addView(preview);
		demoView.invalidate();

		// A 24-hour countdown used only for its 250 ms onTick calls; its constructor also
		// registers the accelerometer, so only this one MyTimer is created, and later code just
		// cancels and restarts it.
		mt = new MyTimer(1000 * 3600 * 24, TICK_INTERVAL);// 24 hrs
		mt.start();// start timer
		
		// OK keeps the intro overlay open for paging, while Cancel closes it and turns the intro
		// off for later launches.
		if(bIntro){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setMessage(getString(R.string.showIntro));
			dialog.setPositiveButton(getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
			dialog.setNegativeButton(getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							bIntro = false;
							// Writes "false" only if the stored value is still "true", so the
							// intro_msg toast appears just the first time the intro is dismissed.
							SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
							String str = settings.getString(PREF_INTRODUCTION, "true");
							if (str.equals("true")) {
								settings.edit().putString(PREF_INTRODUCTION, "false")
										.commit();
								Toast.makeText(getApplicationContext(),
										getString(R.string.intro_msg),
										Toast.LENGTH_LONG).show();
							}
							demoView.invalidate();
						}
					});
			dialog.show();
		}
	}

	@Override
	public void onResume() {
		// Shows an interstitial on the 2nd, 7th, 12th and later resumes of this instance (count %
		// 5 == 2).
		adCnt++;
		if (adCnt % 5 == 2) {
			displayInterstitial();
		}
		demoView.invalidate();
		super.onResume();

		// Cancelling before start restarts the tick source, since onPause and onStop cancel it
		// while the activity is hidden.
		mt.cancel();
		mt.start();// start timer

	}

	@Override
	public void onDestroy() {
		// cancel() stops only the ticks, so the sensor is unregistered here separately.
		mt.cancel();
		mt.sm.unregisterListener(mt);
		adView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stops and frees any sound still playing so the player does not outlive the visible
		// activity.
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}

		// Only the ticks stop; the accelerometer stays registered, so shakes still update the
		// flags while the activity is paused.
		mt.cancel();// cancel timer
	}

	@Override
	protected void onStop() {
		super.onStop();
		mt.cancel();
	}

	/**
	 * CountDownTimer used as a repeating 250 ms tick source that also receives the accelerometer.
	 * The sensor is registered in the constructor and unregistered in onFinish or when the
	 * activity is destroyed, so cancel() stops the ticks without unregistering the sensor.
	 */
	private class MyTimer extends CountDownTimer implements SensorListener {
		/**
		 * Kept so the listener can be unregistered in onFinish and onDestroy.
		 */
		private SensorManager sm;

		public MyTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
			// Uses the older SensorListener interface, whose onSensorChanged gets a sensor id and
			// a raw value array.
			sm = (SensorManager) getSystemService(SENSOR_SERVICE);
			sm.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,
					SensorManager.SENSOR_DELAY_UI);
		}

		@Override
		public void onFinish() {
			// Runs only if the full 24 hours pass without a cancel; sensor updates stop after
			// that.
			sm.unregisterListener(this);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Shot mode: ticks only drive the delayed save after a shake and do not advance the
			// countdown.
			if (bShot) {
				// save one tick after a shake was detected on the shot preview
				if (bShotShakeCheck && !bShotShakeDone) {
					bShotShakeDone = true;
				} else if (bShotShakeCheck && bShotShakeDone) {
					// Saves under the filename fixed at shake time, then relaunches; the resets
					// below apply to the instance that is finishing.
					save();
					relaunch();
					stage = STABLE_INIT;
					bCountDown = false;
					bShotShakeCheck = false;
					bShotShakeDone = false;
				}
			} else if (bSetting || bIntro) {
			} else {
				// Fade of the centre icon, e.g. 255, 165, 75, then -15, when it is no longer
				// drawn: about three ticks.
				if (centerStartAlpha > 0) {
					centerStartAlpha -= 90;
				}
				if (bPause == false) {
					if (bCountDown) {
						// One stage per tick up to threshold + 1, then the shot on the following
						// tick. Trace for threshold 3: stages 1, 2, 3, 4, then shot() on the fifth
						// tick.
						if (stage <= threshold) {
							stage++;
							// Beep schedule: for threshold 11, stages 6 and 8 beep (even stages in
							// 5 to 9), then stages 10, 11 and 12 beep on every tick.
							if (stage >= threshold - 6
									&& stage <= threshold - 2) {
								if (stage % 2 == 0) {
									playSoundNoVibrate(2);
								}
							} else if (stage >= threshold - 2) {
								playSoundNoVibrate(2);
							}
						} else {
							// Fires the capture and puts stage back at STABLE_INIT, so the 750 ms
							// settle must pass before the next shake is accepted.
							bCountDown = false;
							shot();
							stage = STABLE_INIT;
						}
					} else {
						// Settling after a reset: stage climbs from -3 to 0 and stops there until
						// a shake starts a countdown.
						if (stage < 0) {
							stage++;
						}
					}
				}

				// Redraws every active tick so the progress bar, digit icon and fade follow stage.
				demoView.invalidate();
			}// not set
		}

		@Override
		public void onAccuracyChanged(int sensor, int accuracy) {
		}

		@Override
		public void onSensorChanged(int sensor, float[] values) {
			// values holds acceleration in m/s² along x, y and z, gravity included.
			if (sensor == SensorManager.SENSOR_ACCELEROMETER) {
				realAccX = values[0];
				realAccY = values[1];
				realAccZ = values[2];

				boolean bShake = false;
				// Compares with the previous reading rather than with rest, so only quick changes
				// count: x going from 0.3 to 2.6 is a change of 2.3 > 2 and counts as a shake.
				if (bCheck) {
					if (Math.abs(realAccX - lastAccX) > SHAKE_THRESHOLD
							|| Math.abs(realAccY - lastAccY) > SHAKE_THRESHOLD
							|| Math.abs(realAccZ - lastAccZ) > SHAKE_THRESHOLD) {
						bShake = true;
					}
				} else
					bCheck = true;

				// In shot mode only the first shake counts. It fixes the file name at shake time,
				// and onTick then saves on the second tick after it and restarts the activity
				// through relaunch().
				if (bShot) {
					if (bShake && !bShotShakeCheck) {
						bShotShakeCheck = true;
						// get file name
						SimpleDateFormat timeStampFormat = new SimpleDateFormat(
								"MMddHHmmss");
						filename = "ShakeCamera"
								+ timeStampFormat.format(new Date()) + ".jpg";
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.file_saving)
										+ getString(R.string.savefile)
										+ filename, Toast.LENGTH_SHORT).show();
						playSound(1);
					}
				} else {
					// Shakes are ignored while the settings panel is open.
					if (!bSetting) {
						// A countdown starts only at stage 0; during settling (stage below 0) a
						// shake does nothing.
						if (bShake && stage == 0) {
							bCountDown = true;
							demoView.invalidate();
						} else if (bShake && bCountDown && stage > 2) {
							stage = STABLE_INIT;
							bCountDown = false;
							demoView.invalidate();
						}
					}
				}

				// Stored after the checks so the next reading is compared with this one.
				lastAccX = realAccX;
				lastAccY = realAccY;
				lastAccZ = realAccZ;
			}
		}
	}

	// timer config var
	private MyTimer mt;

	/**
	 * Computes every on-screen position and size from the display metrics and decodes all fixed
	 * icons at those sizes. It must run before the first draw or touch, because both read these
	 * fields.
	 */
	private void calParameter() {
		// get screen size
		DisplayMetrics dm = new DisplayMetrics();
		// Display metrics give the full display size in pixels, before the banner is subtracted.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;
		// Keeps the full size for stretching captured images over the whole display, banner area
		// included.
		width_disp = screenWidth;
		height_disp = screenHeight;
		// calculate maxValue value
		maxH = (int) Math.sqrt((float) MAX_PIC_SIZE * screenHeight
				/ screenWidth);
		// maxW × maxH ≈ MAX_PIC_SIZE at the screen's aspect. For a 1920×1080 screen, maxH =
		// sqrt(8000000 × 1080 / 1920) = 2121 and maxW = 2121 × 1920 / 1080 = 3770.
		maxW = maxH * screenWidth / screenHeight;

		// set adView size and position
		adview_height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
						.getDisplayMetrics());// 50dp
		// Everything after this line is placed within the area above the banner.
		screenHeight -= adview_height;

		// The intro image covers the whole usable area from its top-left corner.
		introX = 0;
		introY = 0;

		// The skip, prev and next buttons sit in the last three ninths of the width along the
		// bottom ninth; at 1920 wide they start at x = 1280, 1493 and 1706.
		skipY = prevY = nextY = screenHeight * 8 / 9;
		skipX = screenWidth * 6 / 9;
		prevX = screenWidth * 7 / 9;
		nextX = screenWidth * 8 / 9;
		skipW = prevW = nextW = screenWidth / 9;
		skipH = prevH = nextH = screenHeight / 9;

		// set camera size and position
		iconWidth = iconHeight = (screenHeight / 7);

		// The settings icons are centred on the 1/6 to 5/6 column lines. For 1920 wide and an icon
		// of 132: columns at 320, 640, 960, 1280 and 1600, left edges at 254, 574, 894, 1214 and
		// 1534.
		int settingWidth = screenWidth / 6;
		soundX = vibrateX = settingWidth - (iconWidth / 2);
		filterX = timerX = (settingWidth * 2) - (iconWidth / 2);
		lightX = cameraSwitchX = (settingWidth * 3) - (iconWidth / 2);
		resolutionX = showIntroX = (settingWidth * 4) - (iconWidth / 2);
		autoSaveX = (settingWidth * 5) - (iconWidth / 2);
		// Two rows of settings: one at twice the icon height from the top, the other three icon
		// heights above the usable bottom.
		timerY = cameraSwitchY = resolutionY = vibrateY = autoSaveY = iconHeight * 2;
		filterY = lightY = showIntroY = soundY = screenHeight - (iconHeight * 3);

		// The shot, open-file, setting, delete, save and share buttons share one right-hand
		// column, a quarter icon in from the right edge.
		shotY = iconHeight * 3;
		shotX = openFileX = screenWidth - (iconWidth * 5 / 4);
		openFileY = screenHeight - (iconHeight * 3 / 2);

		settingY = iconHeight / 2;
		settingX = screenWidth - (iconWidth * 5 / 4);

		digY = shotY - iconHeight;
		digX = screenWidth - (iconWidth * 5 / 4);

		// The delete (back) button in shot mode takes the same spot as the setting button.
		deleteY = iconHeight / 2;
		deleteX = screenWidth - (iconWidth * 5 / 4);

		saveX = shareX = screenWidth - (iconWidth * 5 / 4);
		saveY = screenHeight - (iconHeight * 3 / 2);
		shareY = screenHeight / 2 - (iconHeight / 2);

		accTextX = screenWidth / 2;
		accTextY = screenHeight / 2;
		accTextSize = screenWidth / 20;

		// Bar geometry for icon 132 and usable height 930: widths 44 and 57, lineTextDiff 6,
		// lineHeight 930 − 132 − 132 = 666, lineX 33 + 44 = 77, lineY 930 − 22 − 132 = 776.
		lineTextWidth = (iconWidth / 3);
		lineTextWidth2 = (iconWidth * 7 / 16);
		lineTextDiff = (lineTextWidth2 - lineTextWidth) / 2;
		lineHeight = screenHeight - lineTextWidth * 3 - iconHeight; // 固定
		lineX = (iconWidth / 4) + lineTextWidth; // 固定
		lineY = screenHeight - (lineTextWidth / 2) - iconHeight; // 固定
		// Puts the start/pause button's left edge half an icon left of the bar, at lineY, directly
		// below the bar's bottom.
		startX = lineX - iconWidth / 2; // 固定
		startY = lineY;

		// The centre icons are 2 icons wide and tall, so offsetting by one icon centres them.
		centerStartX = screenWidth / 2 - iconWidth;
		centerStartY = screenHeight / 2 - iconHeight;
		centerStartAlpha = 0;

		timerTextX = screenWidth / 2 - iconWidth / 2;
		timerTextY = screenHeight / 2 - iconHeight / 2;

		// With the numbers above, the small shot icon is 88×88 at (33, 22); its bottom edge lands
		// at 110 = lineY − lineHeight, the top of the bar.
		smallShotX = iconWidth / 4;
		smallShotY = lineTextWidth / 2;
		smallShotWidth = lineTextWidth * 2;
		smallShotHeight = smallShotWidth;

		// open bitmap
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// Each icon is decoded at its resource size and then replaced by a copy scaled to its
		// on-screen size.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;

		bitmapAutoSave = BitmapFactory.decodeResource(getResources(),
				R.drawable.auto_save, opt);
		bitmapAutoSave = Bitmap.createScaledBitmap(bitmapAutoSave, iconWidth,
				iconHeight, true);

		bitmapPreviewPhoto = BitmapFactory.decodeResource(getResources(),
				R.drawable.preview_photo, opt);
		bitmapPreviewPhoto = Bitmap.createScaledBitmap(bitmapPreviewPhoto,
				iconWidth, iconHeight, true);

		bitmapStart = BitmapFactory.decodeResource(getResources(),
				R.drawable.start, opt);
		bitmapStart = Bitmap.createScaledBitmap(bitmapStart, iconWidth,
				iconHeight, true);

		bitmapPause = BitmapFactory.decodeResource(getResources(),
				R.drawable.pause, opt);
		bitmapPause = Bitmap.createScaledBitmap(bitmapPause, iconWidth,
				iconHeight, true);

		// Same images as the small start/pause buttons, decoded again at double size for the
		// centre flash.
		bitmapCenterStart = BitmapFactory.decodeResource(getResources(),
				R.drawable.start, opt);
		bitmapCenterStart = Bitmap.createScaledBitmap(bitmapCenterStart,
				iconWidth * 2, iconHeight * 2, true);

		bitmapCenterPause = BitmapFactory.decodeResource(getResources(),
				R.drawable.pause, opt);
		bitmapCenterPause = Bitmap.createScaledBitmap(bitmapCenterPause,
				iconWidth * 2, iconHeight * 2, true);

		bitmapOpenCamera = BitmapFactory.decodeResource(getResources(),
				R.drawable.return_shooting, opt);
		bitmapOpenCamera = Bitmap.createScaledBitmap(bitmapOpenCamera,
				iconWidth, iconHeight, true);

		bitmapShot = BitmapFactory.decodeResource(getResources(),
				R.drawable.shooting, opt);
		bitmapShot = Bitmap.createScaledBitmap(bitmapShot, iconWidth,
				iconHeight, true);

		bitmapSmallShot = BitmapFactory.decodeResource(getResources(),
				R.drawable.shooting, opt);
		bitmapSmallShot = Bitmap.createScaledBitmap(bitmapSmallShot,
				smallShotWidth, smallShotHeight, true);

		bitmapSetting = BitmapFactory.decodeResource(getResources(),
				R.drawable.setting, opt);
		bitmapSetting = Bitmap.createScaledBitmap(bitmapSetting, iconWidth,
				iconHeight, true);

		bitmapBack = BitmapFactory.decodeResource(getResources(),
				R.drawable.back, opt);
		bitmapBack = Bitmap.createScaledBitmap(bitmapBack, iconWidth,
				iconHeight, true);

		bitmapVibrateOn = BitmapFactory.decodeResource(getResources(),
				R.drawable.shock_on, opt);
		bitmapVibrateOn = Bitmap.createScaledBitmap(bitmapVibrateOn, iconWidth,
				iconHeight, true);

		bitmapVibrateOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.shock_off, opt);
		bitmapVibrateOff = Bitmap.createScaledBitmap(bitmapVibrateOff,
				iconWidth, iconHeight, true);

		bitmapSoundOn = BitmapFactory.decodeResource(getResources(),
				R.drawable.sound_on, opt);
		bitmapSoundOn = Bitmap.createScaledBitmap(bitmapSoundOn, iconWidth,
				iconHeight, true);

		bitmapSoundOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.sound_off, opt);
		bitmapSoundOff = Bitmap.createScaledBitmap(bitmapSoundOff, iconWidth,
				iconHeight, true);

		bitmapCameraSwitch = BitmapFactory.decodeResource(getResources(),
				R.drawable.camera_switch, opt);
		bitmapCameraSwitch = Bitmap.createScaledBitmap(bitmapCameraSwitch,
				iconWidth, iconHeight, true);

		bitmapOpenFile = BitmapFactory.decodeResource(getResources(),
				R.drawable.selectphoto, opt);
		bitmapOpenFile = Bitmap.createScaledBitmap(bitmapOpenFile, iconWidth,
				iconHeight, true);

		bitmapLightOn = BitmapFactory.decodeResource(getResources(),
				R.drawable.light, opt);
		bitmapLightOn = Bitmap.createScaledBitmap(bitmapLightOn, iconWidth,
				iconHeight, true);

		bitmapLightOff = BitmapFactory.decodeResource(getResources(),
				R.drawable.light_off, opt);
		bitmapLightOff = Bitmap.createScaledBitmap(bitmapLightOff, iconWidth,
				iconHeight, true);

		bitmapHigh = BitmapFactory.decodeResource(getResources(),
				R.drawable.high, opt);
		bitmapHigh = Bitmap.createScaledBitmap(bitmapHigh, iconWidth,
				iconHeight, true);

		bitmapLow = BitmapFactory.decodeResource(getResources(), R.drawable.low,
				opt);
		bitmapLow = Bitmap.createScaledBitmap(bitmapLow, iconWidth, iconHeight,
				true);

		// The smile and six digit icons are double size and drawn at the centre during a
		// countdown.
		bitmapSmile = BitmapFactory.decodeResource(getResources(),
				R.drawable.smile, opt);
		bitmapSmile = Bitmap.createScaledBitmap(bitmapSmile, iconWidth * 2,
				iconHeight * 2, true);

		bitmapDig1 = BitmapFactory.decodeResource(getResources(),
				R.drawable.dig1, opt);
		bitmapDig1 = Bitmap.createScaledBitmap(bitmapDig1, iconWidth * 2,
				iconHeight * 2, true);

		bitmapDig2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.dig2, opt);
		bitmapDig2 = Bitmap.createScaledBitmap(bitmapDig2, iconWidth * 2,
				iconHeight * 2, true);

		bitmapDig3 = BitmapFactory.decodeResource(getResources(),
				R.drawable.dig3, opt);
		bitmapDig3 = Bitmap.createScaledBitmap(bitmapDig3, iconWidth * 2,
				iconHeight * 2, true);

		bitmapDig4 = BitmapFactory.decodeResource(getResources(),
				R.drawable.dig4, opt);
		bitmapDig4 = Bitmap.createScaledBitmap(bitmapDig4, iconWidth * 2,
				iconHeight * 2, true);

		bitmapDig5 = BitmapFactory.decodeResource(getResources(),
				R.drawable.dig5, opt);
		bitmapDig5 = Bitmap.createScaledBitmap(bitmapDig5, iconWidth * 2,
				iconHeight * 2, true);

		bitmapDig6 = BitmapFactory.decodeResource(getResources(),
				R.drawable.dig6, opt);
		bitmapDig6 = Bitmap.createScaledBitmap(bitmapDig6, iconWidth * 2,
				iconHeight * 2, true);

		bitmapNoFilter = BitmapFactory.decodeResource(getResources(),
				R.drawable.no_filter, opt);
		bitmapNoFilter = Bitmap.createScaledBitmap(bitmapNoFilter, iconWidth,
				iconHeight, true);

		bitmapAqua = BitmapFactory.decodeResource(getResources(),
				R.drawable.aqua, opt);
		bitmapAqua = Bitmap.createScaledBitmap(bitmapAqua, iconWidth,
				iconHeight, true);

		bitmapBlackBoard = BitmapFactory.decodeResource(getResources(),
				R.drawable.black_board, opt);
		bitmapBlackBoard = Bitmap.createScaledBitmap(bitmapBlackBoard,
				iconWidth, iconHeight, true);

		bitmapMono = BitmapFactory.decodeResource(getResources(),
				R.drawable.mono, opt);
		bitmapMono = Bitmap.createScaledBitmap(bitmapMono, iconWidth,
				iconHeight, true);

		bitmapNegative = BitmapFactory.decodeResource(getResources(),
				R.drawable.negative, opt);
		bitmapNegative = Bitmap.createScaledBitmap(bitmapNegative, iconWidth,
				iconHeight, true);

		bitmapPosterize = BitmapFactory.decodeResource(getResources(),
				R.drawable.posterize, opt);
		bitmapPosterize = Bitmap.createScaledBitmap(bitmapPosterize, iconWidth,
				iconHeight, true);

		bitmapSepia = BitmapFactory.decodeResource(getResources(),
				R.drawable.sepia, opt);
		bitmapSepia = Bitmap
				.createScaledBitmap(bitmapSepia, iconWidth, iconHeight, true);

		bitmapSolarize = BitmapFactory.decodeResource(getResources(),
				R.drawable.solarize, opt);
		bitmapSolarize = Bitmap.createScaledBitmap(bitmapSolarize, iconWidth,
				iconHeight, true);

		bitmapWhiteBoard = BitmapFactory.decodeResource(getResources(),
				R.drawable.white_board, opt);
		bitmapWhiteBoard = Bitmap.createScaledBitmap(bitmapWhiteBoard,
				iconWidth, iconHeight, true);

		bitmapNoTimer = BitmapFactory.decodeResource(getResources(),
				R.drawable.time_off, opt);
		bitmapNoTimer = Bitmap.createScaledBitmap(bitmapNoTimer, iconWidth,
				iconHeight, true);

		bitmapSec2 = BitmapFactory.decodeResource(getResources(),
				R.drawable.sec2, opt);
		bitmapSec2 = Bitmap
				.createScaledBitmap(bitmapSec2, iconWidth, iconHeight, true);

		bitmapSec5 = BitmapFactory.decodeResource(getResources(),
				R.drawable.sec5, opt);
		bitmapSec5 = Bitmap
				.createScaledBitmap(bitmapSec5, iconWidth, iconHeight, true);

		bitmapSec10 = BitmapFactory.decodeResource(getResources(),
				R.drawable.sec10, opt);
		bitmapSec10 = Bitmap.createScaledBitmap(bitmapSec10, iconWidth,
				iconHeight, true);

		bitmapShowIntro = BitmapFactory.decodeResource(getResources(),
				R.drawable.intro, opt);
		bitmapShowIntro = Bitmap.createScaledBitmap(bitmapShowIntro, iconWidth,
				iconHeight, true);

		bitmapSave = BitmapFactory.decodeResource(getResources(),
				R.drawable.save, opt);
		bitmapSave = Bitmap.createScaledBitmap(bitmapSave, iconWidth,
				iconHeight, true);

		bitmapShare = BitmapFactory.decodeResource(getResources(),
				R.drawable.share_file, opt);
		bitmapShare = Bitmap.createScaledBitmap(bitmapShare, iconWidth,
				iconHeight, true);
	}

	/**
	 * Maps timerInd to the stage count; any value other than 1 or 2, including one read from
	 * preferences, gives the shortest threshold, 3.
	 */
	private void calThreshold() {
		switch (timerInd) {
		case 1:
			threshold = 11;
			break;
		case 2:
			threshold = 19;
			break;
		default:
			threshold = 3;
			break;
		}
	}

	/**
	 * Chooses the save folder: ShakeCamera under external storage when that directory exists,
	 * otherwise a relative ShakeCamera path; mkdirs' result is not checked.
	 */
	private void createFolder() {
		// make folder if no exist
		if (Environment.getExternalStorageDirectory().exists()) {
			folder = new File(Environment.getExternalStorageDirectory(),
					"ShakeCamera");
			if (!folder.exists()) {
				folder.mkdirs();
			}
		} else {
			folder = new File("ShakeCamera");
			if (!folder.exists()) {
				folder.mkdirs();
			}
		}
	}

	/**
	 * Loads stored settings into fields, recomputes threshold and picks the save folder; missing
	 * keys take the defaults passed to getString.
	 */
	private void getPref() {
		SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
		String tempStr;

		// The filter always starts at none; setFilter never stores its choice.
		filterInd = 0;// reset, won't memory filter

		// The default "1" gives threshold 11; Integer.parseInt throws on a stored value that is
		// not a number.
		tempStr = settings.getString(PREF_TIMER, "1");// 0-2s, 1-5s, 2-10s
		// decide timerId
		timerInd = Integer.parseInt(tempStr);
		calThreshold();

		if (settings.getString(PREF_SOUND, "true").equals("true")) {
			bSound = true;
		} else {
			bSound = false;
		}
		if (settings.getString(PREF_VIBRATE, "true").equals("true")) {
			bVibrate = true;
		} else {
			bVibrate = false;
		}
		if (settings.getString(PREF_FRONTCAMERA, "true").equals("true")) {
			bFrontCamera = true;
		} else {
			bFrontCamera = false;
		}
		if (settings.getString(PREF_HIGHRESOLUTION, "false").equals("true")) {
			bHighResolution = true;
		} else {
			bHighResolution = false;
		}
		if (settings.getString(PREF_INTRODUCTION, "true").equals("true")) {
			bIntro = true;
		} else {
			bIntro = false;
		}
		if (settings.getString(PREF_PAUSE, "false").equals("true")) {
			bPause = true;
		} else {
			bPause = false;
		}
		if (settings.getString(PREF_AUTOSAVE, "false").equals("true")) {
			bAutoSave = true;
		} else {
			bAutoSave = false;
		}

		createFolder();
	}

	/**
	 * Decodes an image from a content Uri, sampled down by a power of two so that it stays no
	 * smaller than maxW × maxH. The bounds-only pass reads the header so the sample size can be
	 * chosen before the full decode.
	 */
	private Bitmap decodeUri(Uri selectedImage) throws FileNotFoundException {

		// Decode image size
		BitmapFactory.Options boundsOpt = new BitmapFactory.Options();
		boundsOpt.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(getContentResolver().openInputStream(
				selectedImage), null, boundsOpt);

		// Find the correct scale value. It should be the power of 2.
		int width_tmp = boundsOpt.outWidth, height_tmp = boundsOpt.outHeight; // original
		// Halves only while both halves stay at or above the limits. For 16000×9000 with maxW 3770
		// and maxH 2121: 8000×4500 → scale 2, then 4000×2250 → scale 4, then 2000 < 3770 stops the
		// loop.
		int scale = 1;
		while (true) {
			if (width_tmp / 2 < maxW || height_tmp / 2 < maxH) {
				break;
			}
			width_tmp /= 2;
			height_tmp /= 2;
			scale *= 2;
		}

		// decode bitmap with inSampleSize set
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inSampleSize = scale;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		try {
			// enable memory recycle
			BitmapFactory.Options.class.getField("inNativeAlloc").setBoolean(
					opt, true);
		} catch (Exception e) {
		}
		// Opens the Uri a second time, because the first stream was used up by the bounds pass.
		return BitmapFactory
				.decodeStream(
						getContentResolver().openInputStream(selectedImage),
						null, opt);
	}

	/**
	 * Both the delete button and savePhoto end the shot view this way.
	 */
	private void restart() {
		relaunch();
	}

	/**
	 * Names the file with the current month, day, hour, minute and second, saves it, shows the
	 * name only on success, and relaunches in both cases.
	 */
	private void savePhoto() {

		// get file name
		SimpleDateFormat timeStampFormat = new SimpleDateFormat("MMddHHmmss");
		filename = "ShakeCamera" + timeStampFormat.format(new Date()) + ".jpg";

		// write file
		if (save()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.savefile) + filename, Toast.LENGTH_SHORT)
					.show();
		}

		restart();
	}

	/**
	 * resInd picks the sound: 1 click, 2 deleteme, 3 rotate2, anything else cameraclick. Vibration
	 * and sound follow the bVibrate and bSound settings separately.
	 */
	private void playSound(int resInd) {

		// Indices 0 and 2, the shot sound and the countdown beep, never vibrate.
		if (bVibrate && resInd != 2 && resInd != 0) {
			vibrator.vibrate(VIBRATE_TIME);
		}

		// With sound off it returns before touching mpSound, so a player already playing keeps
		// playing.
		if (bSound == false)
			return;

		// Only one player exists at a time; the previous one is stopped and released before a new
		// one is created.
		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}

		switch (resInd) {
		case 1:
			mpSound = MediaPlayer.create(StableCamera.this, R.raw.click);
			break;
		case 2:
			mpSound = MediaPlayer.create(StableCamera.this, R.raw.deleteme);
			break;
		case 3:
			mpSound = MediaPlayer.create(StableCamera.this, R.raw.rotate2);
			break;
		default:
			mpSound = MediaPlayer
					.create(StableCamera.this, R.raw.cameraclick);
			break;
		}
		// MediaPlayer.create returns null when the player cannot be prepared; in that case nothing
		// plays.
		if (mpSound != null) {
			mpSound.start();
		}
	}

	/**
	 * Same steps and same vibration rule as playSound, the only vibration skip being for resInd 0
	 * and 2; it is called from the countdown and showShot.
	 */
	private void playSoundNoVibrate(int resInd) {

		if (bVibrate && resInd != 2 && resInd != 0) {
			vibrator.vibrate(VIBRATE_TIME);
		}

		if (bSound == false)
			return;

		if (mpSound != null) {
			mpSound.stop();
			mpSound.release();
			mpSound = null;
		}

		switch (resInd) {
		case 1:
			mpSound = MediaPlayer.create(StableCamera.this, R.raw.click);
			break;
		case 2:
			mpSound = MediaPlayer.create(StableCamera.this, R.raw.deleteme);
			break;
		case 3:
			mpSound = MediaPlayer.create(StableCamera.this, R.raw.rotate2);
			break;
		default:
			mpSound = MediaPlayer
					.create(StableCamera.this, R.raw.cameraclick);
			break;
		}
		if (mpSound != null) {
			mpSound.start();
		}
	}

	/**
	 * Any key press cancels a running countdown. Back leaves shot mode or the settings panel, or
	 * otherwise asks before finishing; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// Resets only while stage is at or below threshold, so the last tick of a countdown, just
		// before the shot, is not cancelled by a key press.
		if (stage <= threshold) {
			stage = STABLE_INIT;
			bCountDown = false;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Leaving shot mode with Back discards the shown frame; restarting the preview lets
			// previewCallback refresh bitmap_take again.
			if (bShot) {
				camera.startPreview();
				bShot = false;
			} else {
				if (bSetting) {
					stage = STABLE_INIT;
					bCountDown = false;
					bSetting = false;
				} else {
					// Both dialog buttons cancel any countdown again, because a shake may have
					// started one while the dialog was open.
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setMessage(getString(R.string.exitMessage));
					dialog.setPositiveButton(getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (stage <= threshold) {
										stage = STABLE_INIT;
										bCountDown = false;
									}
									finish();
								}
							});
					dialog.setNegativeButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (stage <= threshold) {
										stage = STABLE_INIT;
										bCountDown = false;
									}
								}
							});
					dialog.show();
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Enters shot mode, then either starts a full-resolution capture or shows the preview frame
	 * already frozen in bitmap_take. Setting bShot first stops previewCallback from replacing that
	 * frame.
	 */
	private void shot() {

		bShot = true;

		// With auto save off, the user is told to shake again to save; the next shake is handled
		// by onSensorChanged in shot mode.
		if (!bAutoSave) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.shake_to_save), Toast.LENGTH_SHORT)
					.show();
		}

		// The high-resolution path finishes asynchronously in pic_callback; bShotCheck blocks a
		// second capture until then.
		if (bHighResolution) {
			if (bShotCheck == false && camera != null) {
				bShotCheck = true;

				try {
					// Restarts the preview on the same holder right before takePicture, which
					// needs a running preview.
					camera.stopPreview();
					preview.mHolder.addCallback(preview);
					preview.mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
					camera.startPreview();

					camera.takePicture(null, null, pic_callback);
				} catch (Exception e) {
					// Clearing the flag lets a later shot try again after a failed capture.
					bShotCheck = false;
					Toast.makeText(getApplicationContext(),
							getString(R.string.open_camera_fail),
							Toast.LENGTH_LONG).show();
				}

			}
		} else {
			// Low resolution uses the last preview frame; with no frame yet, bShot is set and
			// nothing more happens.
			if (bitmap_take != null) {
				showShot();
			}
		}

	}

	/**
	 * Plays the shot sound and redraws the frozen image. With auto save on it saves and relaunches
	 * at once; otherwise it resets the countdown and waits for a shake or a button.
	 */
	private void showShot() {

		playSoundNoVibrate(0);

		demoView.invalidate();

		if (bAutoSave) {
			savePhoto();
		} else {
			stage = STABLE_INIT;
			bCountDown = false;
		}

	}

	/**
	 * Moves to the next color effect the camera supports, wrapping from 8 back to 0, then shows
	 * its name and applies it to the camera. It returns early with a toast when no parameters or
	 * no effect list are available.
	 */
	private void setFilter() {

		if (cameraParameters == null && camera != null) {
			cameraParameters = camera.getParameters();
		}
		// Repeats until it lands on an effect the camera lists; from filterInd 2 with mono
		// unsupported, it tries 3, skips it and sets 4 (negative).
		while (true) {
			// Local flag for this pass; it is a separate variable from the sensor field bCheck.
			boolean bCheck = false;
			filterInd++;
			if (filterInd >= 9) {
				filterInd = 0;
			}

			if (cameraParameters == null && camera != null) {
				cameraParameters = camera.getParameters();
			}
			if (cameraParameters == null) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.set_filter_fail), Toast.LENGTH_SHORT)
						.show();
				return;
			} else {
				// Uses the list cached from surfaceChanged when there is one, and asks the
				// parameters only otherwise.
				if (supportColorEffects == null) {
					supportColorEffects = cameraParameters
							.getSupportedColorEffects();
				}
				if (supportColorEffects == null) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.set_filter_fail),
							Toast.LENGTH_SHORT).show();
					return;
				}
			}

			switch (filterInd) {
			case 1:
				if (supportColorEffects.indexOf(Camera.Parameters.EFFECT_AQUA) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters.setColorEffect(Camera.Parameters.EFFECT_AQUA);
				}
				break;
			case 2:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_BLACKBOARD) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters
							.setColorEffect(Camera.Parameters.EFFECT_BLACKBOARD);
				}
				break;
			case 3:
				if (supportColorEffects.indexOf(Camera.Parameters.EFFECT_MONO) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters
							.setColorEffect(Camera.Parameters.EFFECT_MONO);
				}
				break;
			case 4:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_NEGATIVE) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters
							.setColorEffect(Camera.Parameters.EFFECT_NEGATIVE);
				}
				break;
			case 5:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_POSTERIZE) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters
							.setColorEffect(Camera.Parameters.EFFECT_POSTERIZE);
				}
				break;
			case 6:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_SEPIA) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters
							.setColorEffect(Camera.Parameters.EFFECT_SEPIA);
				}
				break;
			case 7:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_SOLARIZE) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters
							.setColorEffect(Camera.Parameters.EFFECT_SOLARIZE);
				}
				break;
			case 8:
				if (supportColorEffects
						.indexOf(Camera.Parameters.EFFECT_WHITEBOARD) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters
							.setColorEffect(Camera.Parameters.EFFECT_WHITEBOARD);
				}
				break;
			default:
				if (supportColorEffects.indexOf(Camera.Parameters.EFFECT_NONE) != -1) {
					bCheck = true;
				}
				if (bCheck) {
					cameraParameters
							.setColorEffect(Camera.Parameters.EFFECT_NONE);
				}
				break;
			}

			// move on to the next filter until a supported one is set
			if (bCheck && cameraParameters.getColorEffect() != null) {
				break;
			}
		}

		// Toasts the name of the effect now in use, in the same order as the selection switch.
		switch (filterInd) {
		case 1:
			Toast.makeText(getApplicationContext(), getString(R.string.aqua),
					Toast.LENGTH_SHORT).show();
			break;
		case 2:
			Toast.makeText(getApplicationContext(),
					getString(R.string.blackboard), Toast.LENGTH_SHORT).show();
			break;
		case 3:
			Toast.makeText(getApplicationContext(), getString(R.string.mono),
					Toast.LENGTH_SHORT).show();
			break;
		case 4:
			Toast.makeText(getApplicationContext(), getString(R.string.negative),
					Toast.LENGTH_SHORT).show();
			break;
		case 5:
			Toast.makeText(getApplicationContext(),
					getString(R.string.posterize), Toast.LENGTH_SHORT).show();
			break;
		case 6:
			Toast.makeText(getApplicationContext(), getString(R.string.sepia),
					Toast.LENGTH_SHORT).show();
			break;
		case 7:
			Toast.makeText(getApplicationContext(),
					getString(R.string.solarize), Toast.LENGTH_SHORT).show();
			break;
		case 8:
			Toast.makeText(getApplicationContext(),
					getString(R.string.whiteboard), Toast.LENGTH_SHORT).show();
			break;
		default:
			Toast.makeText(getApplicationContext(),
					getString(R.string.no_filter), Toast.LENGTH_SHORT).show();
			break;
		}

		// Only here does the choice reach the camera; if the camera rejects the parameters,
		// filterInd still holds the new value.
		try {
			if (camera != null && cameraParameters != null) {
				camera.setParameters(cameraParameters);
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.set_filter_fail), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Writes bitmap_take as JPEG at quality 100 into folder under the current filename, then
	 * registers it with the media store. filename must already be set by savePhoto or the shake
	 * handler. Any failure, including a null bitmap or a JPEG the storage does not take, shows
	 * error_savefile and returns false.
	 */
	private boolean save() {

		try {
			// folder comes from createFolder in getPref; writing fails into the catch below when
			// the folder could not be created.
			File file = new File(folder.toString(), filename);
			FileOutputStream out = new FileOutputStream(file);
			try {
				// compress gives false when the stream takes no bytes, e.g. on a full storage.
				if (!bitmap_take.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
					throw new IOException("JPEG not written");
				}
				out.flush();
			} finally {
				out.close();
			}
			// Adds the canonical path of the saved file to the media store so other apps can list
			// it.
			addImageToGallery(file.getCanonicalPath(), this);
			return true;
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.error_savefile), Toast.LENGTH_SHORT)
					.show();
			return false;
		}

	}

	/**
	 * Releases the camera before finish() so the new instance started with the same intent can
	 * open it. That instance reloads preferences and state from scratch.
	 */
	private void relaunch() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.release();
			camera = null;
		}
		Intent intent = getIntent();
		finish();
		startActivity(intent);

		// Set on the finishing instance; the new instance starts with bShot false anyway.
		bShot = false;
	}

	/**
	 * Inserts a media store image row for an existing file path with mime type image/jpeg and the
	 * current time as date taken, and ignores the Uri the insert returns.
	 */
	public static void addImageToGallery(final String filePath,
			final Context context) {

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.MediaColumns.DATA, filePath);

		context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				values);
	}

	/**
	 * Linear blend from color1 at stage 0 to color2 at threshold, in integer arithmetic that
	 * truncates toward zero. Example, threshold 3 and stage 1: red 3 + 227/3 = 78, green 110 -
	 * 110/3 = 74, blue 184 - 166/3 = 129. Below stage 0, in the rest after a reset, it is color1.
	 */
	private int getColor(int color1, int color2) {
		// Math.max keeps the settling stages (−3 to −1) from blending past color1.
		if (stage < threshold) {
			return color1 + (color2 - color1) * Math.max(stage, 0) / threshold;
		} else {
			return color2;
		}
	}

	/**
	 * Grows in proportion to stage, e.g. threshold 11 and stage 5 give 5/11 of lineHeight. None
	 * below stage 0, full length from threshold on.
	 */
	private int getLineHeight() {
		if (stage >= threshold) {
			return lineHeight;
		} else {
			return (lineHeight * Math.max(stage, 0)) / threshold;
		}
	}

	/**
	 * Full-screen overlay view: onDraw paints the screen for the current mode, and onTouchEvent
	 * turns taps into state changes.
	 */
	private class DemoView extends View {
		public DemoView(Context context) {
			super(context);
		}

		@SuppressLint("SimpleDateFormat")
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Handles only ACTION_DOWN, hit-testing in a fixed priority: intro buttons, then
			// shot-mode buttons, then the setting button, then either the settings panel or the
			// main buttons. Hit boxes include their edges.
			float pressDownX;
			float pressDownY;

			pressDownX = event.getX();
			pressDownY = event.getY();

			// The stage reset below runs for every touch action, moves and releases included, not
			// only for presses.
			super.onTouchEvent(event);

			if (stage <= threshold) {
				stage = STABLE_INIT;
				bCountDown = false;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:

				// While the intro shows, only skip, prev and next react, and taps elsewhere do
				// nothing.
				if (bIntro) {
					if (pressDownX >= skipX && pressDownX <= skipX + skipW
							&& pressDownY >= skipY
							&& pressDownY <= skipY + skipH) {
						bIntro = false;
						playSound(1);
						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						String str = settings.getString(PREF_INTRODUCTION, "true");
						if (str.equals("true")) {
							settings.edit().putString(PREF_INTRODUCTION, "false")
									.commit();
							Toast.makeText(getApplicationContext(),
									getString(R.string.intro_msg),
									Toast.LENGTH_LONG).show();
						}
						demoView.invalidate();
					} else if (pressDownX >= prevX && pressDownX <= prevX + prevW
							&& pressDownY >= prevY && pressDownY <= prevY + prevH) {
						// Prev stops at page 0.
						if (introStage > 0)
							introStage--;
						playSound(1);
						demoView.invalidate();
					} else if (pressDownX >= nextX && pressDownX <= nextX + nextW
							&& pressDownY >= nextY && pressDownY <= nextY + nextH) {
						introStage++;
						playSound(1);
						// Page 4 does not exist, so stepping past page 3 ends the intro exactly as
						// skip does.
						if (introStage == 4) {
							bIntro = false;
							SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
							String str = settings.getString(PREF_INTRODUCTION, "true");
							if (str.equals("true")) {
								settings.edit().putString(PREF_INTRODUCTION, "false")
										.commit();
								Toast.makeText(getApplicationContext(),
										getString(R.string.intro_msg),
										Toast.LENGTH_LONG).show();
							}
						}
						demoView.invalidate();
					}
				} else {
					// Shot mode offers save, share and back, and taps elsewhere are ignored.
					if (bShot) {
						if (pressDownX >= saveX && pressDownX <= saveX + iconWidth
								&& pressDownY >= saveY
								&& pressDownY <= saveY + iconHeight) {
							playSound(1);
							// savePhoto also relaunches, so after a save the activity starts over
							// in camera mode.
							savePhoto();
						} else if (pressDownX >= shareX
								&& pressDownX <= shareX + iconWidth
								&& pressDownY >= shareY
								&& pressDownY <= shareY + iconHeight) {
							playSound(1);

							try {
								// Sharing always writes the same file name, so each share
								// overwrites the previous shared copy.
								String shareFilename = "ShakeCameraShare.jpg";
								File file = new File(folder.toString(), shareFilename);
								FileOutputStream out = new FileOutputStream(
										file);
								try {
									if (!bitmap_take.compress(Bitmap.CompressFormat.JPEG,
											100, out)) {
										throw new IOException("JPEG not written");
									}
									out.flush();
								} finally {
									out.close();
								}
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.savefile) + shareFilename,
										Toast.LENGTH_LONG).show();
								// Sends the file as a file Uri stream with an image/jpeg type
								// through the system chooser.
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.putExtra(Intent.EXTRA_TITLE,
										getString(R.string.share_title));
								sendIntent.putExtra(Intent.EXTRA_STREAM,
										Uri.fromFile(file));
								sendIntent.setType("image/jpeg");
								startActivity(Intent.createChooser(sendIntent,
										getString(R.string.share_choose)));
							} catch (Exception e) {
								Toast.makeText(
										getApplicationContext(),
										getString(R.string.error_savefile),
										Toast.LENGTH_SHORT).show();
							}
						} else if (pressDownX >= deleteX
								&& pressDownX <= deleteX + iconWidth
								&& pressDownY >= deleteY
								&& pressDownY <= deleteY + iconHeight) {
							// Back in shot mode discards the image by relaunching, without saving.
							playSound(1);
							restart();
						}
					} else {
						if (pressDownX >= settingX
								&& pressDownX <= settingX + iconWidth
								&& pressDownY >= settingY
								&& pressDownY <= settingY + iconHeight) {
							// Toggles the settings panel and resets any countdown on the way in or
							// out.
							bSetting = !bSetting;
							stage = STABLE_INIT;
							bCountDown = false;
							playSound(1);
						} else {
							// Every toggle below stores its new value at once, so a relaunch keeps
							// it.
							if (bSetting) {
								if (pressDownX >= soundX
										&& pressDownX <= soundX + iconWidth
										&& pressDownY >= soundY
										&& pressDownY <= soundY + iconHeight) {
									bSound = !bSound;
									demoView.invalidate();
									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(PREF_SOUND,
													bSound ? "true" : "false")
											.commit();
									playSound(1);
									if (bSound) {
										Toast.makeText(getApplicationContext(),
												getString(R.string.sound_on),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getApplicationContext(),
												getString(R.string.sound_off),
												Toast.LENGTH_SHORT).show();
									}
								} else if (pressDownX >= vibrateX
										&& pressDownX <= vibrateX + iconWidth
										&& pressDownY >= vibrateY
										&& pressDownY <= vibrateY + iconHeight) {
									bVibrate = !bVibrate;
									demoView.invalidate();
									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(PREF_VIBRATE,
													bVibrate ? "true" : "false")
											.commit();
									playSound(1);
									if (bVibrate) {
										Toast.makeText(getApplicationContext(),
												getString(R.string.vibrate_on),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getApplicationContext(),
												getString(R.string.vibrate_off),
												Toast.LENGTH_SHORT).show();
									}
								} else if (pressDownX >= autoSaveX
										&& pressDownX <= autoSaveX + iconWidth
										&& pressDownY >= autoSaveY
										&& pressDownY <= autoSaveY + iconHeight) {
									bAutoSave = !bAutoSave;
									demoView.invalidate();
									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(PREF_AUTOSAVE,
													bAutoSave ? "true" : "false")
											.commit();
									playSound(1);
									if (bAutoSave) {
										Toast.makeText(getApplicationContext(),
												getString(R.string.autosave_on),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(getApplicationContext(),
												getString(R.string.autosave_off),
												Toast.LENGTH_SHORT).show();
									}
								} else if (pressDownX >= filterX
										&& pressDownX <= filterX + iconWidth
										&& pressDownY >= filterY
										&& pressDownY <= filterY + iconHeight) {
									// setFilter shows its own toasts; the redraw then shows the
									// icon for the new filterInd.
									setFilter();
									demoView.invalidate();
									playSound(1);
								} else if (pressDownX >= timerX
										&& pressDownX <= timerX + iconWidth
										&& pressDownY >= timerY
										&& pressDownY <= timerY + iconHeight) {
									// Cycles 0 → 1 → 2 → 0 and recomputes threshold right away;
									// the draw code shows the 2s, 5s or 10s icon by index.
									timerInd++;
									if (timerInd == 3) {
										timerInd = 0;
									}
									calThreshold();
									demoView.invalidate();
									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(PREF_TIMER,
													String.valueOf(timerInd))
											.commit();
									playSound(1);
									switch (timerInd) {
									case 1:
										Toast.makeText(getApplicationContext(),
												getString(R.string.sec5),
												Toast.LENGTH_SHORT).show();
										break;
									case 2:
										Toast.makeText(getApplicationContext(),
												getString(R.string.sec10),
												Toast.LENGTH_SHORT).show();
										break;
									default:
										Toast.makeText(getApplicationContext(),
												getString(R.string.sec2),
												Toast.LENGTH_SHORT).show();
										break;
									}
								} else if (pressDownX >= cameraSwitchX
										&& pressDownX <= cameraSwitchX
												+ iconWidth
										&& pressDownY >= cameraSwitchY
										&& pressDownY <= cameraSwitchY
												+ iconHeight) {
									playSound(1);
									// Switching requires a second camera; the new choice takes
									// effect through a full relaunch, after the current camera is
									// released.
									if (Camera.getNumberOfCameras() <= 1) {
										Toast.makeText(getApplicationContext(),
												getString(R.string.camera_one),
												Toast.LENGTH_SHORT).show();
									} else {
										bFrontCamera = !bFrontCamera;
										SharedPreferences settings = getSharedPreferences(
												PREF, MODE_PRIVATE);
										settings.edit()
												.putString(PREF_FRONTCAMERA,
														bFrontCamera ? "true"
																: "false")
												.commit();
										if (camera != null) {
											camera.setPreviewCallback(null);
											camera.release();
											camera = null;
										}
										Intent intent = getIntent();
										finish();
										startActivity(intent);
									}
								} else if (pressDownX >= lightX
										&& pressDownX <= lightX + iconWidth
										&& pressDownY >= lightY
										&& pressDownY <= lightY + iconHeight) {
									demoView.invalidate();
									playSound(1);
									// Flash control needs camera parameters; torch mode is used
									// only when the camera lists it among its flash modes.
									if (cameraParameters == null && camera != null) {
										cameraParameters = camera.getParameters();
									}
									if (cameraParameters == null) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.flash_disable),
												Toast.LENGTH_SHORT).show();
									} else {
										List<String> pList = cameraParameters
												.getSupportedFlashModes();
										if (pList == null) {
											Toast.makeText(
													getApplicationContext(),
													getString(R.string.flash_disable),
													Toast.LENGTH_SHORT).show();
										} else if (pList
												.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
											// bLight changes before setParameters is tried, so the
											// icon follows the flag even when the camera rejects
											// the change.
											bLight = !bLight;
											if (bLight) {
												cameraParameters
														.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
												Toast.makeText(
														getApplicationContext(),
														getString(R.string.flash_on),
														Toast.LENGTH_SHORT).show();
											} else {
												cameraParameters
														.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
												Toast.makeText(
														getApplicationContext(),
														getString(R.string.flash_off),
														Toast.LENGTH_SHORT).show();
											}
											try {
												camera.setParameters(cameraParameters);
											} catch (Exception e) {
												Toast.makeText(
														getApplicationContext(),
														getString(R.string.flash_disable),
														Toast.LENGTH_SHORT).show();
											}

										} else {
											Toast.makeText(
													getApplicationContext(),
													getString(R.string.flash_disable),
													Toast.LENGTH_SHORT).show();
										}
									}
								} else if (pressDownX >= resolutionX
										&& pressDownX <= resolutionX + iconWidth
										&& pressDownY >= resolutionY
										&& pressDownY <= resolutionY + iconHeight) {
									// Changes only which path the next shot() takes; camera
									// settings stay as they are.
									bHighResolution = !bHighResolution;
									demoView.invalidate();
									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(PREF_HIGHRESOLUTION,
													bHighResolution ? "true"
															: "false").commit();
									playSound(1);
									if (bHighResolution) {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.resolution_high),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.resolution_low),
												Toast.LENGTH_SHORT).show();
									}
								} else if (pressDownX >= showIntroX
										&& pressDownX <= showIntroX + iconWidth
										&& pressDownY >= showIntroY
										&& pressDownY <= showIntroY + iconHeight) {
									playSound(1);
									// Reopens the intro at its first page; the settings panel
									// stays open underneath and shows again once the intro ends.
									bIntro = true;
									introStage = 0;
									demoView.invalidate();
								} else {
									// Any tap in the settings panel outside the icons closes it.
									bSetting = false;
									stage = STABLE_INIT;
									bCountDown = false;
									playSound(1);
								}
							} else {
								if (pressDownX >= openFileX
										&& pressDownX <= openFileX + iconWidth
										&& pressDownY >= openFileY
										&& pressDownY <= openFileY + iconHeight) {
									demoView.invalidate();
									playSound(1);
									Toast.makeText(
											getApplicationContext(),
											getString(R.string.open_file),
											Toast.LENGTH_SHORT).show();

									// Looks for a saved photo before opening the viewer: listFiles
									// returns null when the folder cannot be read, which shows
									// no_memory_card.
									File[] filesData = folder.listFiles();
									if (filesData != null) {
										// Sorts by path and walks from the end, taking the last
										// non-directory name in that order that starts with
										// ShakeCamera; i < 0 afterwards means no match.
										Arrays.sort(filesData);
										int i = filesData.length - 1;
										for (; i >= 0; i--) {
											File file = filesData[i];
											if (file.isDirectory()) {
												continue;
											}
											String fileName = file.getName();
											if (fileName.startsWith("ShakeCamera")) {
												break;
											}
										}
										if (i < 0) {
											Toast.makeText(
													getApplicationContext(),
													getString(R.string.no_file),
													Toast.LENGTH_SHORT).show();
										} else {
											Toast.makeText(
													getApplicationContext(),
													getString(R.string.file_path)
															+ filesData[i]
																	.getAbsolutePath(),
													Toast.LENGTH_LONG).show();

											// The found file appears only in the toast; the viewer
											// is given just the "0" stored under PREF_RESIND.
											SharedPreferences settings = getSharedPreferences(
													PREF, MODE_PRIVATE);
											settings.edit()
													.putString(PREF_RESIND,
															"0")
													.commit();
											Intent intent = new Intent();
											intent.setClass(StableCamera.this,
													showPicture.class);
											startActivity(intent);
										}
									} else {
										Toast.makeText(
												getApplicationContext(),
												getString(R.string.no_memory_card),
												Toast.LENGTH_SHORT).show();
									}
								} else if (pressDownX >= shotX
										&& pressDownX <= shotX + iconWidth
										&& pressDownY >= shotY
										&& pressDownY <= shotY + iconHeight) {
									// Manual shot; the stage reset afterwards also clears any
									// countdown that was running.
									shot();
									stage = STABLE_INIT;
									bCountDown = false;
								} else if (pressDownX >= startX
										&& pressDownX <= startX + iconWidth
										&& pressDownY >= startY
										&& pressDownY <= startY + iconHeight) {
									// Toggling pause cancels a countdown and flashes the large
									// start or pause icon at full opacity.
									if (stage <= threshold) {
										stage = STABLE_INIT;
										bCountDown = false;
									}
									bPause = !bPause;
									centerStartAlpha = 255;
									SharedPreferences settings = getSharedPreferences(
											PREF, MODE_PRIVATE);
									settings.edit()
											.putString(PREF_PAUSE,
													bPause ? "true" : "false")
											.commit();
									playSound(1);
								} else {
									// A tap on empty screen in camera mode only cancels any
									// countdown and clicks.
									stage = STABLE_INIT;
									bCountDown = false;
									playSound(1);
								}
							}
						}
					}
				}
				demoView.invalidate();
				break;
			default:
				break;
			}
			return true;
		}

		@SuppressLint("DrawAllocation")
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// A new Paint for each draw; alpha and color are set for each mode before drawing.
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			paint.setStyle(Paint.Style.FILL);

			// The intro page and its three buttons are decoded and scaled on each draw instead of
			// being cached in fields, so they use memory only while the intro is open.
			if (bIntro) {
				if (screenWidth > 0 && screenHeight > 0) {
					Bitmap bitmapIntro;
					Bitmap bitmapSkip;
					Bitmap bitmapPrev;
					Bitmap bitmapNext;

					// RGB_565 halves memory compared with the default ARGB_8888.
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565; // quarter
																	// memory;

					switch (introStage) {
					case 1:
						bitmapIntro = BitmapFactory.decodeResource(
								getResources(),
								R.drawable.explanation_camera_setting, opt);
						if (bitmapIntro != null && bitmapIntro.getWidth() > 0
								&& bitmapIntro.getHeight() > 0) {
							bitmapIntro = Bitmap.createScaledBitmap(
									bitmapIntro, screenWidth, screenHeight,
									true);
						}
						break;
					case 2:
						bitmapIntro = BitmapFactory.decodeResource(
								getResources(), R.drawable.explanation_share,
								opt);
						if (bitmapIntro != null && bitmapIntro.getWidth() > 0
								&& bitmapIntro.getHeight() > 0) {
							bitmapIntro = Bitmap.createScaledBitmap(
									bitmapIntro, screenWidth, screenHeight,
									true);
						}
						break;
					case 3:
						bitmapIntro = BitmapFactory.decodeResource(
								getResources(), R.drawable.explanation_looking,
								opt);
						if (bitmapIntro != null && bitmapIntro.getWidth() > 0
								&& bitmapIntro.getHeight() > 0) {
							bitmapIntro = Bitmap.createScaledBitmap(
									bitmapIntro, screenWidth, screenHeight,
									true);
						}
						break;
					default:
						bitmapIntro = BitmapFactory.decodeResource(
								getResources(), R.drawable.explanation01, opt);
						if (bitmapIntro != null && bitmapIntro.getWidth() > 0
								&& bitmapIntro.getHeight() > 0) {
							bitmapIntro = Bitmap.createScaledBitmap(
									bitmapIntro, screenWidth, screenHeight,
									true);
						}
						break;
					}

					bitmapSkip = BitmapFactory.decodeResource(getResources(),
							R.drawable.skip, opt);
					bitmapSkip = Bitmap.createScaledBitmap(bitmapSkip, skipW,
							skipH, true);

					bitmapPrev = BitmapFactory.decodeResource(getResources(),
							R.drawable.prev, opt);
					bitmapPrev = Bitmap.createScaledBitmap(bitmapPrev, prevW,
							prevH, true);
					
					bitmapNext = BitmapFactory.decodeResource(getResources(),
							R.drawable.next, opt);
					bitmapNext = Bitmap.createScaledBitmap(bitmapNext, nextW,
							nextH, true);
					
					// If the page image cannot be decoded, the navigation buttons are not drawn
					// either.
					if (bitmapIntro != null) {
						canvas.drawBitmap(bitmapIntro, introX, introY, paint);

						canvas.drawBitmap(bitmapSkip, skipX, skipY, paint);
						canvas.drawBitmap(bitmapPrev, prevX, prevY, paint);
						canvas.drawBitmap(bitmapNext, nextX, nextY, paint);
					}
				}
			} else if (bShot) {
				paint.setAlpha(BUTTON_SELECT_ALPHA);
				// Stretches the captured image to the full display, e.g. a 640×480 frame on
				// 1920×1080 scales by 3.0 and 2.25, then applies the inverse scale so the buttons
				// are drawn at screen coordinates.
				if (bitmap_take != null) {
					// resize to screen
					canvas.scale((float) width_disp / width_take,
							(float) height_disp / height_take);
					canvas.drawBitmap(bitmap_take, 0, 0, paint);
					canvas.scale((float) width_take / width_disp,
							(float) height_take / height_disp);
				}

				paint.setAlpha(BUTTON_ALPHA);
				canvas.drawBitmap(bitmapSave, saveX, saveY, paint);
				canvas.drawBitmap(bitmapShare, shareX, shareY, paint);
				canvas.drawBitmap(bitmapBack, deleteX, deleteY, paint);

			} else if (bSetting) {
				// Settings mode shows the back icon in the setting button's place, plus one icon
				// per option that reflects its current value.
				paint.setAlpha(BUTTON_SELECT_ALPHA);
				canvas.drawBitmap(bitmapBack, settingX, settingY, paint);
				if (bSound) {
					canvas.drawBitmap(bitmapSoundOn, soundX, soundY, paint);
				} else {
					canvas.drawBitmap(bitmapSoundOff, soundX, soundY, paint);
				}
				if (bVibrate) {
					canvas.drawBitmap(bitmapVibrateOn, vibrateX, vibrateY,
							paint);
				} else {
					canvas.drawBitmap(bitmapVibrateOff, vibrateX, vibrateY,
							paint);
				}
				if (bAutoSave) {
					canvas.drawBitmap(bitmapAutoSave, autoSaveX, autoSaveY,
							paint);
				} else {
					canvas.drawBitmap(bitmapPreviewPhoto, autoSaveX, autoSaveY,
							paint);
				}

				switch (filterInd) {
				case 1:
					canvas.drawBitmap(bitmapAqua, filterX, filterY, paint);
					break;
				case 2:
					canvas.drawBitmap(bitmapBlackBoard, filterX, filterY, paint);
					break;
				case 3:
					canvas.drawBitmap(bitmapMono, filterX, filterY, paint);
					break;
				case 4:
					canvas.drawBitmap(bitmapNegative, filterX, filterY, paint);
					break;
				case 5:
					canvas.drawBitmap(bitmapPosterize, filterX, filterY, paint);
					break;
				case 6:
					canvas.drawBitmap(bitmapSepia, filterX, filterY, paint);
					break;
				case 7:
					canvas.drawBitmap(bitmapSolarize, filterX, filterY, paint);
					break;
				case 8:
					canvas.drawBitmap(bitmapWhiteBoard, filterX, filterY, paint);
					break;
				default:
					canvas.drawBitmap(bitmapNoFilter, filterX, filterY, paint);
					break;
				}
				switch (timerInd) {
				case 1:
					canvas.drawBitmap(bitmapSec5, timerX, timerY, paint);
					break;
				case 2:
					canvas.drawBitmap(bitmapSec10, timerX, timerY, paint);
					break;
				default:
					canvas.drawBitmap(bitmapSec2, timerX, timerY, paint);
					break;
				}
				canvas.drawBitmap(bitmapCameraSwitch, cameraSwitchX,
						cameraSwitchY, paint);
				if (bLight) {
					canvas.drawBitmap(bitmapLightOn, lightX, lightY, paint);
				} else {
					canvas.drawBitmap(bitmapLightOff, lightX, lightY, paint);
				}
				if (bHighResolution) {
					canvas.drawBitmap(bitmapHigh, resolutionX, resolutionY,
							paint);
				} else {
					canvas.drawBitmap(bitmapLow, resolutionX, resolutionY,
							paint);
				}
				canvas.drawBitmap(bitmapShowIntro, showIntroX, showIntroY,
						paint);
			} else {
				// Camera mode: shot, open-file and setting buttons, the progress bar with its
				// background, the start/pause button and the centre icon.
				paint.setAlpha(BUTTON_ALPHA);
				canvas.drawBitmap(bitmapShot, shotX, shotY, paint);
				canvas.drawBitmap(bitmapOpenFile, openFileX, openFileY, paint);
				canvas.drawBitmap(bitmapSetting, settingX, settingY, paint);

				paint.setAlpha(BUTTON_ALPHA);
				paint.setStrokeWidth(lineTextWidth2);
				paint.setColor(Color.argb(BUTTON_ALPHA, b0, g0, r0));
				// background line
				canvas.drawLine(lineX, lineY - lineHeight - lineTextDiff, lineX,
						lineY + lineTextDiff, paint);
				paint.setStrokeWidth(lineTextWidth);
				// getColor is called with the red, green and blue start and end values in the
				// order Color.argb expects; at stage 0 the bar is (3,110,184) and at threshold it
				// is (230,0,18).
				paint.setColor(Color.argb(BUTTON_ALPHA2, getColor(r1, r2),
						getColor(g1, g2), getColor(b1, b2)));
				// countdown progress line
				canvas.drawLine(lineX, lineY - getLineHeight(), lineX, lineY,
						paint);

				canvas.drawBitmap(bitmapSmallShot, smallShotX, smallShotY,
						paint);

				if (bPause) {
					canvas.drawBitmap(bitmapPause, startX, startY, paint);
				} else {
					canvas.drawBitmap(bitmapStart, startX, startY, paint);
				}

				// While the pause/start flash is fading, it takes the place of the countdown
				// digits.
				if (centerStartAlpha > 0) {
					paint.setAlpha(centerStartAlpha);
					if (bPause) {
						canvas.drawBitmap(bitmapCenterPause, centerStartX,
								centerStartY, paint);
					} else {
						canvas.drawBitmap(bitmapCenterStart, centerStartX,
								centerStartY, paint);
					}
				} else {
					// Digits change every 4 stages (1 s) counting down to threshold. For threshold
					// 19 at stage 0, stage lies in [−1, 2], which shows dig5; the smile appears
					// from stage threshold on.
					if (bCountDown) {
						if (stage >= threshold) {
							canvas.drawBitmap(bitmapSmile, centerStartX,
									centerStartY, paint);
						} else if (stage <= threshold - 1
								&& stage >= threshold - 4) {
							canvas.drawBitmap(bitmapDig1, centerStartX,
									centerStartY, paint);
						} else if (stage <= threshold - 5
								&& stage >= threshold - 8) {
							canvas.drawBitmap(bitmapDig2, centerStartX,
									centerStartY, paint);
						} else if (stage <= threshold - 9
								&& stage >= threshold - 12) {
							canvas.drawBitmap(bitmapDig3, centerStartX,
									centerStartY, paint);
						} else if (stage <= threshold - 13
								&& stage >= threshold - 16) {
							canvas.drawBitmap(bitmapDig4, centerStartX,
									centerStartY, paint);
						} else if (stage <= threshold - 17
								&& stage >= threshold - 20) {
							canvas.drawBitmap(bitmapDig5, centerStartX,
									centerStartY, paint);
						} else if (stage <= threshold - 21
								&& stage >= threshold - 24) {
							canvas.drawBitmap(bitmapDig6, centerStartX,
									centerStartY, paint);
						}
					}
				}
			}
		}
	}

	/**
	 * SurfaceView showing the camera preview; its callbacks open the camera when the surface
	 * appears, set it up when the surface changes and release it when the surface goes away.
	 */
	class Preview extends SurfaceView implements SurfaceHolder.Callback {
		/**
		 * Also used by shot() to re-register this callback before a high-resolution capture.
		 */
		SurfaceHolder mHolder;

		Preview(Context context) {
			super(context);

			// Install a SurfaceHolder.Callback so we get notified when the
			// underlying surface is created and destroyed.
			mHolder = getHolder();
			mHolder.addCallback(this);
			// Push-buffer type, which older platforms need for a camera preview surface.
			mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Opens the front or rear camera as stored, then attaches the preview display and
		 * previewCallback. A camera is opened only when none is held.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			// The Surface has been created, acquire the camera and tell it where
			// to draw.
			if (camera == null) {
				if (bFrontCamera) {
					try {
						// front camera
						camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
					} catch (Exception e) {
						// open camera fail!!!
						Toast.makeText(getApplicationContext(),
								getString(R.string.open_camera_fail),
								Toast.LENGTH_SHORT).show();
						// When the front camera cannot be opened, the stored choice falls back to
						// the rear camera and the activity relaunches to try it.
						SharedPreferences settings = getSharedPreferences(PREF, MODE_PRIVATE);
						settings.edit()
								.putString(PREF_FRONTCAMERA, "false")
								.commit();
						if (camera != null) {
							camera.setPreviewCallback(null);
							camera.release();
							camera = null;
						}
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				} else {
					try {
						// rear camera
						camera = Camera.open();
					} catch (Exception e) {
						// When the rear camera fails to open, the activity finishes; the check
						// below is then skipped because camera is null.
						camera = null;
						// open camera fail!!!
						Toast.makeText(getApplicationContext(),
								getString(R.string.open_camera_fail),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}

				if (camera != null && holder != null) {
					try {
						camera.setPreviewDisplay(holder);
						camera.setPreviewCallback(previewCallback);
					} catch (IOException exception) {
						camera.release();
						camera = null;
						Toast.makeText(getApplicationContext(),
								getString(R.string.error_camera),
								Toast.LENGTH_SHORT).show();
						finish();
					}
				}
			}
		}

		/**
		 * Releases the camera whenever the surface goes away, so it has to be reopened in
		 * surfaceCreated the next time the surface appears.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			// Surface will be destroyed when we return, so release the camera.
			if (camera != null) {
				camera.setPreviewCallback(null);
				camera.release();
				camera = null;
			}
		}

		/**
		 * Picks picture and preview sizes, caches the supported color effects, applies the
		 * parameters and starts the preview. Runs after surfaceCreated each time the surface size
		 * or format changes.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
			// Uses the usable height (banner removed) to judge each size's aspect ratio.
			float screenRatio = (float) screenHeight / screenWidth;

			// camera opened
			if (camera != null) {
				// Fresh parameters replace the cached ones, so settings changed earlier through
				// the old object are read again from the camera.
				cameraParameters = camera.getParameters();

				// set high resolution
				List<Camera.Size> pictureSizes = cameraParameters
						.getSupportedPictureSizes();
				Camera.Size pictureSize;
				if (pictureSizes != null) {
					// Keeps the size()/2 largest entries by width + height whose area is at most
					// MAX_PIC_SIZE, sorted from largest down. The scan begins at index 1, and
					// index 0 is used only as the fallback when no slot is filled; with fewer than
					// two sizes there are no slots.
					int maxNum = pictureSizes.size() / 2;
					int[] maxValue = new int[maxNum];
					for (int i = 0; i < maxNum; i++) {
						maxValue[i] = -1;
					}
					int[] maxIndex = new int[maxNum];
					for (int i = 0; i < maxNum; i++) {
						maxIndex[i] = -1;
					}
					// keep the largest sizes (by width + height) within MAX_PIC_SIZE
					for (int i = 1; i < pictureSizes.size(); i++) {
						for (int j = 0; j < maxNum; j++) {
							if (pictureSizes.get(i).width + pictureSizes.get(i).height >= maxValue[j]) {
								if (pictureSizes.get(i).width * pictureSizes.get(i).height <= MAX_PIC_SIZE) {
									for (int k = maxNum - 1; k > j; k--) {
										maxValue[k] = maxValue[k - 1];
										maxIndex[k] = maxIndex[k - 1];
									}
									maxIndex[j] = i;
									maxValue[j] = pictureSizes.get(i).width
											+ pictureSizes.get(i).height;
									break;
								}
							}
						}
					}
					// From the kept sizes, picks the one whose height/width is closest to
					// screenRatio, keeping the earlier (larger) size on a tie. For ratio 0.484,
					// 1920×1080 (0.5625) beats 3264×2448 and 2592×1944 (both 0.75).
					int index = 0;
					float minRatio = 9999;
					for (int i = 0; i < maxNum; i++) {
						if (maxIndex[i] != -1) {
							if (minRatio > Math
									.abs((float) pictureSizes.get(maxIndex[i]).height
											/ pictureSizes
													.get(maxIndex[i]).width
											- screenRatio)) {
								minRatio = Math
										.abs((float) pictureSizes
												.get(maxIndex[i]).height
												/ pictureSizes
														.get(maxIndex[i]).width
												- screenRatio);
								index = maxIndex[i];
							}
						}
					}
					pictureSize = pictureSizes.get(index);
					highWidth = pictureSize.width;
					highHeight = pictureSize.height;
					cameraParameters.setPictureSize(highWidth, highHeight);
				}

				// set preview size
				List<Camera.Size> previewSizes = cameraParameters
						.getSupportedPreviewSizes();
				Camera.Size previewSize;
				if (previewSizes != null) {
					// Same selection for the preview size, so bitmap_take frames come close to the
					// screen's aspect.
					int maxNum = previewSizes.size() / 2;
					int[] maxValue = new int[maxNum];
					for (int i = 0; i < maxNum; i++) {
						maxValue[i] = -1;
					}
					int[] maxIndex = new int[maxNum];
					for (int i = 0; i < maxNum; i++) {
						maxIndex[i] = -1;
					}
					for (int i = 1; i < previewSizes.size(); i++) {
						for (int j = 0; j < maxNum; j++) {
							if (previewSizes.get(i).width + previewSizes.get(i).height >= maxValue[j]) {
								if (previewSizes.get(i).width * previewSizes.get(i).height <= MAX_PIC_SIZE) {
									for (int k = maxNum - 1; k > j; k--) {
										maxValue[k] = maxValue[k - 1];
										maxIndex[k] = maxIndex[k - 1];
									}
									maxIndex[j] = i;
									maxValue[j] = previewSizes.get(i).width
											+ previewSizes.get(i).height;
									break;
								}
							}
						}
					}
					int index = 0;
					float minRatio = 9999;
					for (int i = 0; i < maxNum; i++) {
						if (maxIndex[i] != -1) {
							if (minRatio > Math
									.abs((float) previewSizes.get(maxIndex[i]).height
											/ previewSizes
													.get(maxIndex[i]).width
											- screenRatio)) {
								minRatio = Math
										.abs((float) previewSizes
												.get(maxIndex[i]).height
												/ previewSizes
														.get(maxIndex[i]).width
												- screenRatio);
								index = maxIndex[i];
							}
						}
					}
					previewSize = previewSizes.get(index);
					cameraParameters.setPreviewSize(previewSize.width,
							previewSize.height);
				}

				// Cached for setFilter, which thereby skips querying parameters on each tap.
				supportColorEffects = cameraParameters
						.getSupportedColorEffects();
				camera.setParameters(cameraParameters);
				// If the preview cannot start, the activity finishes, since no frames would arrive
				// to take a shot from.
				try {
					camera.startPreview();
				} catch (Exception ex) {
					Toast.makeText(getApplicationContext(),
							getString(R.string.error_camera), Toast.LENGTH_SHORT)
							.show();
					finish();
				}
			}
		}
	}

	/**
	 * Runs for each preview frame. Outside shot mode it replaces bitmap_take with a decoded,
	 * mirrored-if-front copy of the frame, so a low-resolution shot always has the latest frame
	 * ready.
	 */
	private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera cam) {

			// Reads the cached parameters; these are set in surfaceChanged before the preview
			// starts.
			int format = cameraParameters.getPreviewFormat();
			// In shot mode frames are ignored, which freezes bitmap_take as the image to show and
			// save.
			if (bShot == false) {
				if (bitmap_take != null) {
					bitmap_take.recycle();
					bitmap_take = null;
				}

				// BitmapFactory cannot decode these YUV formats, so they go through a JPEG at
				// quality 80 and are decoded from that.
				if (format == ImageFormat.NV21 || format == ImageFormat.YUY2
						|| format == ImageFormat.NV16) {
					int w = cameraParameters.getPreviewSize().width;
					int h = cameraParameters.getPreviewSize().height;

					YuvImage yuv_image = new YuvImage(data, format, w, h, null);
					Rect rect = new Rect(0, 0, w, h);
					ByteArrayOutputStream output_stream = new ByteArrayOutputStream();
					yuv_image.compressToJpeg(rect, 80, output_stream);
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565; // quarter
																	// memory
					bitmap_take = BitmapFactory.decodeByteArray(
							output_stream.toByteArray(), 0,
							output_stream.size(), opt);
				} else {
					// Other formats are passed to the decoder as-is; a null result leaves
					// bitmap_take null until a later frame decodes.
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inPreferredConfig = Bitmap.Config.RGB_565; // quarter
																	// memory
					bitmap_take = BitmapFactory.decodeByteArray(data, 0,
							data.length, opt);
				}
				// Size is recorded before mirroring; a horizontal flip keeps the same width and
				// height.
				if (bitmap_take != null) {
					width_take = bitmap_take.getWidth();
					height_take = bitmap_take.getHeight();
					if (bFrontCamera) {
						Matrix m = new Matrix();
						m.preScale(-1, 1);
						bitmap_take = Bitmap.createBitmap(bitmap_take, 0, 0,
								width_take, height_take, m, false);
					}
				}
			}
		}
	};

	// adMob
	public void displayInterstitial() {
		// Show the ad if it's ready.
		if (interstitial.isLoaded()) {
			// Only a loaded ad is shown; after it closes, the listener set in onCreate loads the
			// next one.
			interstitial.show();
		}
	}

}
