/*
 * Drives RedEyeActivity under Robolectric through its menu, the gallery pick result and synthetic
 * touches, then checks the bitmap in the image view, the view's image matrix and the latest toast.
 * Each test starts from a freshly set-up activity. picture writes a PNG into a temporary folder
 * and load hands its Uri back as the pick result. tap, touch and onScreen turn picture coordinates
 * into view coordinates through the image matrix, while square and values read pixel blocks and
 * matrix entries back for comparison.
 */
package com.selrifen.redeyeremoverhd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MotionEvent;
import android.widget.ImageView;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RedEyeActivityTest {
	/**
	 * GREY fills every test picture and RED marks the pixels a fix should change; tests compare
	 * pixels against these exact values.
	 */
	static final int GREY = Color.rgb(128, 128, 128), RED = Color.rgb(220, 30, 40);

	/**
	 * Holds the generated pictures and, in the save tests, also serves as the external storage
	 * root.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	RedEyeActivity activity;
	ImageView view;

	@Before
	public void start() {
		activity = Robolectric.buildActivity(RedEyeActivity.class).setup().get();
		view = activity.findViewById(R.id.imageView);
		// Runs pending main-looper tasks so that work the activity posts during setup, such as the
		// welcome toast, has happened before a test checks it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Assumes the view shows a BitmapDrawable; any other drawable fails the cast.
	 */
	Bitmap bitmap() {
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** A grey PNG with a red disc of radius 10 at (100, 100) and a red strip along the left edge. */
	Uri picture(int w, int h) throws Exception {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(GREY);
		// The strip covers x 0 to 3 on every row, so a tap near the left edge lands on red.
		for (int y = 0; y < h; y++)
			for (int x = 0; x < 4; x++)
				b.setPixel(x, y, RED);
		// The test keeps pixels with squared distance up to 100, a radius of 10: (107, 100) gives
		// 49 and is red, and (100, 108) gives 64 and is red too.
		for (int y = 90; y <= 110; y++)
			for (int x = 90; x <= 110; x++)
				if ((x - 100) * (x - 100) + (y - 100) * (y - 100) <= 100)
					b.setPixel(x, y, RED);
		File file = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the activity decodes exactly GREY and RED.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(file);
	}

	/**
	 * Clicks Load and returns the intent the activity started for a result, which load and the
	 * tests answer.
	 */
	IntentForResult pick() {
		shadowOf(activity).clickMenuItem(R.id.load);
		return shadowOf(activity).getNextStartedActivityForResult();
	}

	void load(Uri uri) {
		shadowOf(activity).receiveResult(pick().intent, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** Sends a touch with one pointer per (x, y) pair, in view coordinates. */
	void touch(int action, float... xy) {
		// Values come in x, y pairs, so a trailing odd value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Both times are 0, so every event looks simultaneous. For ACTION_POINTER_DOWN the caller
		// must already encode the pointer index in action.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	float[] onScreen(float x, float y) {
		float[] pts = { x, y };
		// Maps picture coordinates to view coordinates with the current image matrix.
		view.getImageMatrix().mapPoints(pts);
		return pts;
	}

	/** Taps at (x, y) of the picture. */
	void tap(float x, float y) {
		float[] pts = onScreen(x, y);
		touch(MotionEvent.ACTION_DOWN, pts);
		touch(MotionEvent.ACTION_UP, pts);
	}

	float[] values() {
		float[] values = new float[9];
		// The nine values are the 3x3 matrix in row-major order, indexed by constants such as
		// Matrix.MTRANS_X.
		view.getImageMatrix().getValues(values);
		return values;
	}

	int[] square(int x, int y, int side) {
		int[] pixels = new int[side * side];
		// Stride equals side, so the block starting at (x, y) is packed row after row.
		bitmap().getPixels(pixels, 0, side, x, y, side, side);
		return pixels;
	}

	@Test
	public void startsOnPlaceholderWithWelcome() {
		assertEquals(activity.getString(R.string.welcome), toast());
		// The placeholder's top-left pixel identifies it before any photo is loaded.
		assertEquals(Color.rgb(70, 90, 130), bitmap().getPixel(0, 0));
	}

	@Test
	public void menuOffersLoadUndoSave() {
		Menu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		assertEquals(3, menu.size());
		assertEquals("Load", menu.getItem(0).getTitle().toString());
		assertEquals("Undo", menu.getItem(1).getTitle().toString());
		assertEquals("Save", menu.getItem(2).getTitle().toString());
	}

	@Test
	public void loadShowsPickedPhotoCentred() throws Exception {
		IntentForResult picked = pick();
		assertEquals(Intent.ACTION_PICK, picked.intent.getAction());
		assertEquals("image/*", picked.intent.getType());
		assertEquals(RedEyeActivity.SELECT_PHOTO, picked.requestCode);

		shadowOf(activity).receiveResult(picked.intent, Activity.RESULT_OK, new Intent().setData(picture(400, 300)));
		assertEquals(activity.getString(R.string.loading), toast());
		assertEquals(400, bitmap().getWidth());
		assertEquals(300, bitmap().getHeight());
		// The picture's centre, (200, 150) for a 400x300 picture, must map to the view's centre.
		float[] centre = onScreen(200, 150);
		assertEquals(view.getWidth() / 2f, centre[0], 0.01f);
		assertEquals(view.getHeight() / 2f, centre[1], 0.01f);
	}

	@Test
	public void loadSubsamplesLargePhotoAndTurnsItByOrientation() throws Exception {
		Uri uri = picture(2400, 1200);
		// The cursor reports orientation 90 in column 1. moveToFirst succeeds and close does
		// nothing.
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndex(String column) {
				return MediaStore.Images.Media.ORIENTATION.equals(column) ? 1 : -1;
			}

			@Override
			public int getInt(int column) {
				return column == 1 ? 90 : 0;
			}

			@Override
			public void close() {
			}
		});
		load(uri);
		// 600x1200 is the 2400x1200 picture halved to 1200x600 and then turned a quarter, which
		// swaps width and height.
		assertEquals(600, bitmap().getWidth());
		assertEquals(1200, bitmap().getHeight());
	}

	@Test
	public void saveWritesJpegAndIndexesIt() throws Exception {
		// The save goes under the temporary folder, into the redeyehd subfolder read below.
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath());
		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals(activity.getString(R.string.saved), toast());
		File[] files = new File(tmp.getRoot(), "redeyehd").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().matches("redhd-\\d+\\.jpg"));
		BitmapFactory.Options o = new BitmapFactory.Options();
		// With inJustDecodeBounds, only the size is read into outWidth and outHeight.
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(files[0].getPath(), o);
		try (DataInputStream in = new DataInputStream(new FileInputStream(files[0]))) {
			// 0xFFD8 is the JPEG start-of-image marker.
			assertEquals(0xFFD8, in.readUnsignedShort());
		}
		assertEquals(bitmap().getWidth(), o.outWidth);
		assertEquals(bitmap().getHeight(), o.outHeight);
		// The first media insert must record the saved file's path in its DATA column.
		assertEquals(files[0].getPath(), shadowOf(activity.getContentResolver()).getInsertStatements().get(0)
				.getContentValues().getAsString(MediaStore.Images.ImageColumns.DATA));
	}

	@Test
	public void saveWithoutStorageFolderSaysNoCreate() {
		// The test never creates "gone", so the storage folder does not exist.
		ShadowEnvironment.setExternalStorageDirectory(tmp.getRoot().toPath().resolve("gone"));
		shadowOf(activity).clickMenuItem(R.id.save);
		assertEquals(activity.getString(R.string.no_create), toast());
	}

	@Test
	public void tapFixesRedEyeInItsSquareAndUndoRestoresIt() throws Exception {
		load(picture(400, 300));
		// The 15-pixel square centred on pixel 100 covers 93 to 107. Its pixels are captured so
		// undo can be compared against them.
		int[] before = square(93, 93, 15);
		// Adding 0.5 aims at the middle of pixel (100, 100).
		tap(100.5f, 100.5f);
		// RED (220, 30, 40) becomes (35, 30, 40): green and blue stay, and red takes their mean,
		// (30 + 40) / 2 = 35.
		assertEquals(Color.rgb(35, 30, 40), bitmap().getPixel(100, 100));
		assertEquals(Color.rgb(35, 30, 40), bitmap().getPixel(107, 100));
		assertEquals(RED, bitmap().getPixel(100, 108)); // red, but outside the 15 px square

		shadowOf(activity).clickMenuItem(R.id.undo);
		assertEquals(activity.getString(R.string.undone), toast());
		assertArrayEquals(before, square(93, 93, 15));
	}

	@Test
	public void tapOnGreySaysNoFixAndLeavesNothingToUndo() throws Exception {
		load(picture(400, 300));
		// (300, 200) is grey, so the tap finds no red.
		tap(300, 200);
		assertEquals(activity.getString(R.string.no_fix), toast());
		shadowOf(activity).clickMenuItem(R.id.undo);
		assertEquals(activity.getString(R.string.no_undo), toast());
	}

	@Test
	public void tapWhoseSquareCrossesTheEdgeDoesNothing() throws Exception {
		load(picture(400, 300));
		int count = ShadowToast.shownToastCount();
		// A 15-pixel square around x = 2 would start at x = -5, past the left edge.
		tap(2, 150);
		assertEquals(RED, bitmap().getPixel(2, 150));
		// No toast is shown and the pixel stays red.
		assertEquals(count, ShadowToast.shownToastCount());
		shadowOf(activity).clickMenuItem(R.id.undo);
		assertEquals(activity.getString(R.string.no_undo), toast());
	}

	@Test
	public void tapNearTheLastGrowsTheSquareAndElsewhereResetsIt() throws Exception {
		load(picture(400, 300));
		tap(100, 100);
		// A tap 3 pixels from the last one raises boxAddition to 25, and a distant tap drops it
		// back to 5.
		tap(103, 100);
		assertEquals(25, activity.boxAddition);
		tap(300, 200);
		assertEquals(5, activity.boxAddition);
	}

	@Test
	public void dragPansWithinLimits() throws Exception {
		load(picture(400, 300));
		float left = values()[Matrix.MTRANS_X], top = values()[Matrix.MTRANS_Y];
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		// A 100-pixel drag to the right moves MTRANS_X by exactly 100 and leaves MTRANS_Y alone.
		touch(MotionEvent.ACTION_MOVE, 200, 200);
		assertEquals(left + 100, values()[Matrix.MTRANS_X], 0.01f);
		assertEquals(top, values()[Matrix.MTRANS_Y], 0.01f);
		// A drag far past the limit stops with the picture's left edge at the view's horizontal
		// centre.
		touch(MotionEvent.ACTION_MOVE, 1100, 200);
		assertEquals(view.getWidth() / 2f, values()[Matrix.MTRANS_X], 0.01f);
		touch(MotionEvent.ACTION_UP, 1100, 200);
	}

	@Test
	public void pinchZoomsAboutMidpointUpToMaxZoom() throws Exception {
		load(picture(400, 300));
		// (150, 200) is the midpoint of the two fingers. It is turned into picture coordinates so
		// the test can check that it stays put.
		float[] mid = { 150, 200 };
		Matrix inverse = new Matrix();
		view.getImageMatrix().invert(inverse);
		inverse.mapPoints(mid);
		float scale = values()[Matrix.MSCALE_X];
		// Encodes pointer index 1, the second finger, into the action.
		int pointerDown = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		touch(MotionEvent.ACTION_DOWN, 100, 200);
		touch(pointerDown, 100, 200, 200, 200);
		// The finger gap grows from 100 to 200, so the scale doubles around the midpoint.
		touch(MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
		assertEquals(scale * 2, values()[Matrix.MSCALE_X], 0.01f);
		assertArrayEquals(new float[] { 150, 200 }, onScreen(mid[0], mid[1]), 0.01f);
		// A gap of 2000 would zoom far further, but the scale stops at 5.
		touch(MotionEvent.ACTION_MOVE, 0, 200, 2000, 200);
		assertEquals(5, values()[Matrix.MSCALE_X], 0.01f);
	}
}
