/*
 * Runs RedEyeActivity once under Robolectric and drives it from system properties: photo is loaded
 * through the gallery result, taps gives picture coordinates, and out is the save folder. Each new
 * toast and each saved path is printed.
 */
package com.selrifen.redeyeremoverhd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.ImageView;
import java.io.File;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: runs RedEyeActivity on Robolectric, which plays the Android device, and plays the gallery
 * and the touch screen. mvn test -Dtest=RedEyeLaunch [-Dphoto=FILE] [-Dtaps="X,Y X,Y"] [-Dout=DIR]
 */
@RunWith(RobolectricTestRunner.class)
public class RedEyeLaunch {
	/**
	 * The toast count already printed, so the same toast is never printed twice.
	 */
	private int toastsSeen;

	private void printToasts() {
		// Runs posted work first so that new toasts have been shown.
		shadowOf(Looper.getMainLooper()).idle();
		// When several toasts appeared since the last check, only the latest is printed.
		if (ShadowToast.shownToastCount() > toastsSeen) {
			toastsSeen = ShadowToast.shownToastCount();
			System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void run() {
		RedEyeActivity activity = Robolectric.buildActivity(RedEyeActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ImageView view = activity.findViewById(R.id.imageView);
		printToasts();
		String photo = System.getProperty("photo");
		if (photo != null) {
			shadow.clickMenuItem(R.id.load);
			Intent pick = shadow.getNextStartedActivityForResult().intent;
			shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(photo))));
			printToasts();
		}
		// An unset or blank taps property splits to one empty string, which is skipped.
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			if (tap.isEmpty())
				continue;
			String[] xy = tap.split(",");
			// Each tap is "X,Y" in picture coordinates; a malformed entry throws.
			float[] pts = { Float.parseFloat(xy[0]), Float.parseFloat(xy[1]) };
			// Maps the point to view coordinates, where the view expects touches.
			view.getImageMatrix().mapPoints(pts);
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, pts[0], pts[1], 0));
			view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, pts[0], pts[1], 0));
			System.out.println("Tap at " + tap);
			printToasts();
		}
		String out = System.getProperty("out");
		if (out != null) {
			ShadowEnvironment.setExternalStorageDirectory(Paths.get(out).toAbsolutePath());
			shadow.clickMenuItem(R.id.save);
			printToasts();
			// Each media insert's DATA column holds a saved file's path.
			for (var insert : shadowOf(activity.getContentResolver()).getInsertStatements())
				System.out.println("Saved: " + insert.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
		}
	}
}
