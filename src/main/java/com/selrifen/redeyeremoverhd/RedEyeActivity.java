package com.selrifen.redeyeremoverhd;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.FloatMath;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

public class RedEyeActivity extends Activity implements OnTouchListener {
	private static final String TAG = "RedEyeActivity";

	// These matrices will be used to move and zoom image
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();

	// Undo Stack
	Stack<int[]> undoStack = new Stack<int[]>();

	// We can be in one of these 3 states
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;

	float maxZoom = 5;
	float minZoom = 0.1f;
	int mode = NONE; // zoom/drag intent

	// Remember some things for zooming
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	int boxAddition = 5; // extra space around click tap to fix red eye
	float[] lastTap = { 0f, 0f }; // remember last tap
	static final int TAP_PIX = 10;

	// Activity result codes
	public static final int SELECT_PHOTO = 1;

	// Native red eye fix method
	static {
		System.loadLibrary("redeye");
	}
	/**
	 * A return of 1 is taken as a fix applied. Any other value is taken as no change.
	 */
	private static native int redEyeFix(Bitmap bitmap, int x, int y, int w, int h);

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		ImageView view = (ImageView) this.findViewById(R.id.imageView);
		view.setOnTouchListener(this);

		Toast.makeText(getApplicationContext(), R.string.welcome, Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		ImageView view = (ImageView) v;
		RectF viewRect = new RectF(0, 0, view.getWidth(), view.getHeight());

		// handle touch events here
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			oldDist = spacing(event);
			// Fingers closer than 10px are ignored so a tiny start distance can't give a huge
			// scale ratio.
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
		// Lifting a second finger also ends the gesture. It counts as a tap only in DRAG mode with
		// under TAP_PIX of movement.
		case MotionEvent.ACTION_UP:
			// Detect "tap" on image --> fix red eye from that point
			if (mode == DRAG && Math.abs(event.getX() - start.x) < TAP_PIX && Math.abs(event.getY() - start.y) < TAP_PIX) {
				Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
				float[] pts = { start.x, start.y };
				Matrix inverse = new Matrix();
				// The inverted image matrix maps the screen tap into bitmap pixel coordinates.
				view.getImageMatrix().invert(inverse);
				inverse.mapPoints(pts);

				// set fix drop area size
				int boxBase;
				if (bitmap.getHeight() > bitmap.getWidth())
					boxBase = bitmap.getHeight() / 40;
				else
					boxBase = bitmap.getWidth() / 40;
				// The box side is a fortieth of the bitmap's longer side plus the extra. A
				// 1920-wide bitmap gives 48 + 5 = 53.
				int boundingRectSize = boxBase + boxAddition;

				// check if this tap is near last tap
				if (pts[0] > lastTap[0] - (float) boundingRectSize / 2
						&& pts[0] < lastTap[0] + (float) boundingRectSize / 2
						&& pts[1] > lastTap[1] - (float) boundingRectSize / 2
						&& pts[1] < lastTap[1] + (float) boundingRectSize / 2) {
					// Tapping again within half a box of the last tap grows the box by 20 each
					// time, up to the cap of 100 below. Any other tap resets it to 5.
					boxAddition += 20;
				} else {
					boxAddition = 5;
				}
				if (boxAddition > 100)
					boxAddition = 100;
				// Recomputed because boxAddition may just have changed. lastTap is kept in bitmap
				// coordinates, not screen coordinates.
				boundingRectSize = boxBase + boxAddition;
				lastTap[0] = pts[0];
				lastTap[1] = pts[1];

				// Moves the point from the tap centre to the square's top-left corner. The halving
				// is integer division.
				pts[0] -= boundingRectSize / 2;
				pts[1] -= boundingRectSize / 2;

				// The whole square must lie inside the bitmap. Otherwise the tap does nothing and
				// nothing is pushed.
				if (pts[0] >= 0 && pts[0] < bitmap.getWidth() - boundingRectSize
						&& pts[1] >= 0 && pts[1] < bitmap.getHeight() - boundingRectSize) {
					// Undo record layout: ints 0 to 2 hold left, top and side length, and the
					// area's pixels follow from index 3. For a side of 53 that is 53*53+3 = 2812
					// ints.
					int[] pixels = new int[boundingRectSize*boundingRectSize+3];

					// position and size of the area stored as first three ints
					pixels[0] = (int) pts[0];
					pixels[1] = (int) pts[1];
					pixels[2] = boundingRectSize;

					bitmap.getPixels(pixels, 3, boundingRectSize, (int) pts[0], (int) pts[1], boundingRectSize,
							boundingRectSize);
					// The untouched pixels are pushed before the native call so undo can put them
					// back. They are popped again below if no fix was applied, so the stack only
					// ever holds applied fixes.
					undoStack.push(pixels);

					// Make sure fix was applied
					if (redEyeFix(bitmap, (int) pts[0], (int) pts[1], boundingRectSize, boundingRectSize) == 1) {
						view.setImageBitmap(bitmap);
					} else {
						Toast.makeText(getApplicationContext(), R.string.no_fix, Toast.LENGTH_SHORT).show();
						undoStack.pop();
					}
				}
			}
			mode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) { // if movement is big enough
				// Panning starts once either x or y has moved at least TAP_PIX from the down point.
				if ((Math.abs(event.getX() - start.x)) >= TAP_PIX || (Math.abs(event.getY() - start.y)) >= TAP_PIX) {
					// Starting from the matrix saved at ACTION_DOWN keeps the translation relative
					// to the down point rather than cumulative.
					matrix.set(savedMatrix);
					// match the transform between touched positions and new
					// image position with new matrix
					matrix.postTranslate(event.getX() - start.x, event.getY() - start.y);

					// Check for out of bounds conditions
					float[] values = new float[9];
					// Index 0 is x scale, used for both axes, and 2 and 5 are x and y translation.
					// The clamps keep the image's edges from crossing the view's centre.
					matrix.getValues(values);
					Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
					// current height and widths of image
					float curHeight = values[0] * bitmap.getHeight();
					float curWidth = values[0] * bitmap.getWidth();
					// if translate x > half screen width
					if (values[2] > viewRect.right / 2)
						values[2] = viewRect.right / 2;
					// if translate y is > half screen height
					if (values[5] > viewRect.bottom / 2)
						values[5] = viewRect.bottom / 2;
					// if translate x results in right side of image off half
					// screen
					if (values[2] + curWidth < viewRect.right / 2)
						values[2] = -(curWidth - viewRect.right / 2);
					// if translate y results in bottom of image off half screen
					if (values[5] + curHeight < viewRect.bottom / 2)
						values[5] = -(curHeight - viewRect.bottom / 2);

					// set modified values as new matrix values
					matrix.setValues(values);
				}
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					float scale = newDist / oldDist;
					float[] values = new float[9];
					matrix.getValues(values);
					float curScale = values[0];

					// check limit and calculate scale to fit
					if (scale * curScale > maxZoom) {
						scale = maxZoom / curScale;
					} else if (scale * curScale < minZoom) {
						scale = minZoom / curScale;
					}
					matrix.postScale(scale, scale, mid.x, mid.y);
				}
			}
			break;
		}

		view.setImageMatrix(matrix);

		return true;
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/** Creates Menu */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.main_menu, menu);
		return true;
	}

	/** Handles Menu Selections */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		ImageView view = (ImageView) findViewById(R.id.imageView);
		BitmapDrawable drawable = (BitmapDrawable) view.getDrawable();
		Bitmap bitmap = drawable.getBitmap();

		switch (item.getItemId()) {
		case R.id.load:
			Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
			photoPickerIntent.setType("image/*");
			startActivityForResult(photoPickerIntent, SELECT_PHOTO);
			handled = true;
			break;
		case R.id.undo:
			if (!undoStack.empty()) {
				int[] pixels = undoStack.pop();
				// Restores the square from its header, using the side length as both stride and
				// size.
				bitmap.setPixels(pixels, 3, pixels[2], pixels[0], pixels[1], pixels[2], pixels[2]);
				view.invalidate();
				Toast.makeText(getApplicationContext(), R.string.undone, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.no_undo, Toast.LENGTH_SHORT).show();
			}
			handled = true;
			break;
		case R.id.save:
			saveToFileAndUri(bitmap);
			handled = true;
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	/** Receives the result of another activity (in this case, image file load) */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
		case SELECT_PHOTO:
			if (resultCode == RESULT_OK) {
				Toast.makeText(getApplicationContext(), R.string.loading, Toast.LENGTH_SHORT).show();
				Uri selectedImage = imageReturnedIntent.getData();
				try {
					Bitmap bMap = decodeUri(selectedImage);
					// Stored areas belong to the current bitmap, so they are dropped once another image
					// is loaded.
					undoStack.clear();
					setImageZoomAndCenter(bMap); // set image zoom and centered on canvas
				} catch (Exception e) {
					Toast.makeText(getApplicationContext(), R.string.no_load, Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
		}
	}

	/** Sets and centers image on canvas in maximum non-stretching size */
	protected void setImageZoomAndCenter(Bitmap bMap) {
		ImageView view = (ImageView) findViewById(R.id.imageView);
		view.setScaleType(ScaleType.MATRIX); // replace scaling with matrix
		// Reset so the previous image's pan and zoom don't carry over.
		matrix.reset();
		view.setImageBitmap(bMap);

		// set boundary limits
		if ((float) view.getHeight() / bMap.getHeight() >= (float) view.getWidth() / bMap.getWidth())
			minZoom = (float) view.getWidth() / bMap.getWidth();
		else
			minZoom = (float) view.getHeight() / bMap.getHeight();

		// center by adding padding
		float spaceY = view.getHeight() - (minZoom * bMap.getHeight());
		float spaceX = view.getWidth() - (minZoom * bMap.getWidth());
		matrix.postScale(minZoom, minZoom);
		matrix.postTranslate(spaceX / 2, spaceY / 2);

		view.setImageMatrix(matrix);
		view.invalidate();
	}

	/** Saves the given image as file under SDCard/redeyehd/ and indexes it with Media Store */
	protected void saveToFileAndUri(Bitmap bMap) {
		long now = System.currentTimeMillis();
		String filename = "redhd-" + now + ".jpg";

		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsoluteFile() + "/redeyehd");
		// mkdir creates only the last directory level.
		if (dir.exists() || dir.mkdir()) {
			String filetosave = dir.getAbsolutePath() + "/" + filename;
			try {
				FileOutputStream out = new FileOutputStream(filetosave);
				try {
					if (!bMap.compress(Bitmap.CompressFormat.JPEG, 93, out))
						throw new IOException("JPEG not written");
					out.flush();
				} finally {
					out.close();
				}
				long filesize = new File(filetosave).length();

				ContentValues values = new ContentValues(6);
				values.put(MediaStore.Images.Media.TITLE, filename);
				values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
				values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000); // seconds
				values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
				values.put(MediaStore.Images.Media.ORIENTATION, 0);
				values.put(MediaStore.Images.ImageColumns.DATA, filetosave);
				values.put(MediaStore.Images.ImageColumns.SIZE, filesize);

				this.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

				Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_SHORT).show();
			} catch (FileNotFoundException e) {
				Toast.makeText(getApplicationContext(), R.string.no_save, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			} catch (IOException e) {
				Toast.makeText(getApplicationContext(), R.string.no_save, Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		} else {
			Toast.makeText(getApplicationContext(), R.string.no_create, Toast.LENGTH_SHORT).show();
		}
	}

	/** Loads and subsamples given Uri into a Bitmap */
	private Bitmap decodeUri(Uri selectedImage) throws IOException {
		final int TARGET_SIZE = 1920;
		int scale = 1; // integer scaling

		// read orientation data from meta
		String[] filePathColumn = { MediaStore.Images.Media.DATA, MediaStore.Images.Media.ORIENTATION };
		Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
		int orientation = 0;
		if (cursor != null) {
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[1]);
			orientation = cursor.getInt(columnIndex);
			cursor.close();
		}
		
		// decode image size
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixels are
		// decoded.
		InputStream in = getContentResolver().openInputStream(selectedImage);
		BitmapFactory.decodeStream(in, null, o);
		in.close();

		// target size loop
		int widthTmp = o.outWidth;
		int heightTmp = o.outHeight;
		// Halves until both sides are at most TARGET_SIZE, so scale is a power of two. 4000x3000
		// gives 1000x750 with scale 4.
		while (true) {
			if (widthTmp > TARGET_SIZE || heightTmp > TARGET_SIZE) {
				widthTmp /= 2;
				heightTmp /= 2;
				scale *= 2;
			} else {
				break;
			}
		}

		// decode with sampling and RGB_565 for speed and memory size
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		// RGB_565 stores 2 bytes per pixel instead of 4.
		o2.inPreferredConfig = Bitmap.Config.RGB_565;
		in = getContentResolver().openInputStream(selectedImage);
		Bitmap bMap = BitmapFactory.decodeStream(in, null, o2);
		in.close();

		// rotate according to meta
		Matrix mat = new Matrix();
		mat.preRotate(orientation);

		// Bitmap doesn't support editing by default, so pipe through one more function
		Bitmap newMap = Bitmap.createBitmap(bMap, 0, 0, bMap.getWidth(), bMap.getHeight(), mat, true).copy(
				Bitmap.Config.RGB_565, true);
		System.gc();
		return newMap;
	}

}
