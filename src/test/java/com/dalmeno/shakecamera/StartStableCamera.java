/*
 * Does the host's share of starting StableCamera under Robolectric. device registers an
 * accelerometer and two camera infos. start builds the activity through its start-up lifecycle and
 * then fires the surface callbacks a window would. run draws the resulting window into a PNG.
 * StableCameraTest reuses device and start, and calls device first so the sensor and cameras exist
 * when the activity is built.
 */
package com.dalmeno.shakecamera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import java.io.FileOutputStream;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The start: runs StableCamera in its host, Robolectric, doing the host's part and no more, and
 * saves what the window shows to target/StableCamera.png. Run it with
 * {@code mvn -q test -Dtest=StartStableCamera}; a plain {@code mvn test} leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartStableCamera {

	/** The device: an accelerometer, and two cameras, 0 facing back and 1 facing front. */
	static Sensor device() {
		SensorManager sm = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Activity.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		for (int id = 0; id < 2; id++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			// Facing is set to the id, so camera 0 gets CAMERA_FACING_BACK (0) and camera 1 gets
			// CAMERA_FACING_FRONT (1).
			info.facing = id;
			ShadowCamera.addCameraInfo(id, info);
		}
		return accelerometer;
	}

	/** Starts StableCamera as Android starts an activity, then creates its camera surface. */
	static ActivityController<StableCamera> start() {
		ActivityController<StableCamera> controller = Robolectric
				.buildActivity(StableCamera.class).setup();
		// The fake surface holder does not create a surface on its own, so the callbacks are fired
		// here after setup.
		createSurface(controller.get());
		return controller;
	}

	/** The window's part: surfaceCreated, then surfaceChanged, through the Preview's holder. */
	static void createSurface(Activity activity) {
		SurfaceView preview = (SurfaceView) ((FrameLayout) activity
				.findViewById(R.id.preview)).getChildAt(0);
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow
				.extract(preview)).getFakeSurfaceHolder();
		// Iterates over a copy, so a callback that adds or removes callbacks while running cannot
		// disturb the loop.
		for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
			callback.surfaceCreated(holder);
		}
		// The sizes come from the laid-out view, so surfaceChanged sees the preview's actual width
		// and height.
		holder.emitSurfaceChanged(PixelFormat.RGBX_8888, preview.getWidth(),
				preview.getHeight());
	}

	@Test
	public void run() throws Exception {
		device();
		View window = start().get().getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(picture));
		// A relative path, resolved against the working directory, which under Maven is the
		// project root.
		try (FileOutputStream out = new FileOutputStream("target/StableCamera.png")) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
