/*
 * Robolectric tests of AdjustPhotoActivity that use native graphics. Each test writes a new 400 by
 * 600 JPEG to the cache folder and opens the screen on it through an Intent. The tests drive the
 * AdjustableImageView with built touch events and read its image matrix. They check a one-finger
 * drag and the zoom limit. They check that Done writes a 320 by 320 crop to the same file and
 * cache and returns RESULT_OK. They check that Delete in progress mode returns RESULT_CANCELED
 * with a different bitmap in the cache, and that a missing path leaves the view empty.
 */
package com.jallafen.android.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.jallafen.android.common.R;
import com.jallafen.android.common.TestApp;
import com.jallafen.android.common.caches.TakePhotoCache;
import com.jallafen.android.common.views.AdjustableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdjustPhotoActivityTest {

    private File file;
    private AdjustPhotoActivity activity;

    @Before
    public void setUp() throws Exception {
        // NATIVE graphics runs in a sandbox of its own classes, where the API stand-in, already
        // listening from the other sandbox, can't start again; the screen needs only its photo cache.
        TestApp.forget(TakePhotoCache.class);
        file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // Only the size matters: the width of 400 is the shorter side, so it sets the scale.
        ImageIO.write(new BufferedImage(400, 600, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private AdjustableImageView open(Intent intent) {
        intent.setClass(RuntimeEnvironment.getApplication(), AdjustPhotoActivity.class);
        // setup takes the activity through create, start and resume to visible, so the photo is
        // placed before the tests read the matrix.
        activity = Robolectric.buildActivity(AdjustPhotoActivity.class, intent).setup().get();
        return activity.findViewById(R.id.photo);
    }

    /**
     * Builds one MotionEvent with one pointer for each x,y pair, with pointer ids counting from 0,
     * and dispatches it at once.
     */
    private static void touch(View view, int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * getValues fills the nine entries row by row, so the Matrix constants pick out the scale and
     * the shifts.
     */
    private static float[] matrix(AdjustableImageView photo) {
        float[] values = new float[9];
        photo.getImageMatrix().getValues(values);
        return values;
    }

    @Test
    public void movesAndZoomsThePhotoAndDoneWritesTheSquareCrop() throws Exception {
        AdjustableImageView photo = open(new Intent().putExtra("photo", file.getPath()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.captionInput).getVisibility());
        // At zoom 1 the 400 px wide photo spans the 320 px screen
        assertEquals(0.8f, matrix(photo)[Matrix.MSCALE_X], 0.001f);

        // The drag moves 30 px down. DOWN records the last point, MOVE shifts the image by 130
        // minus 100, and UP clears the last point, so only the vertical shift grows by 30.
        float top = matrix(photo)[Matrix.MTRANS_Y];
        touch(photo, MotionEvent.ACTION_DOWN, 100, 100);
        touch(photo, MotionEvent.ACTION_MOVE, 100, 130);
        touch(photo, MotionEvent.ACTION_UP, 100, 130);
        assertEquals(top + 30, matrix(photo)[Matrix.MTRANS_Y], 0.001f);

        // A wide pinch stops at the largest zoom, 4
        touch(photo, MotionEvent.ACTION_DOWN, 150, 150);
        // The second finger's index is packed into the action. The fingers start 20 px apart, and
        // the moves spread them to 1550 px, far past what the zoom limit allows.
        touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 150, 170, 150);
        for (int x = 200; x <= 1700; x += 300) {
            touch(photo, MotionEvent.ACTION_MOVE, 150, 150, x, 150);
        }
        // 3.2 comes from the base scale of 0.8 times the capped zoom of 4, because onScale clamps
        // the zoom to mMaxZoom.
        assertEquals(3.2f, matrix(photo)[Matrix.MSCALE_X], 0.001f);

        // This runs the Done item through the shadow's options menu without a real tap.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.done, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        BufferedImage written = ImageIO.read(file);
        // The crop is the square as wide as the 320 px view, whatever the zoom.
        assertEquals(320, written.getWidth());
        assertEquals(320, written.getHeight());
        // The cache holds the cropped bitmap under the same path.
        Bitmap cached = TakePhotoCache.getSharedInstance().getBitMap(file.getPath());
        assertEquals(320, cached.getWidth());
    }

    @Test
    public void deleteInProgressModeEmptiesTheCache() {
        AdjustableImageView photo = open(new Intent().putExtra("photo", file.getPath()).putExtra("isProgress", true));
        assertEquals(View.GONE, activity.findViewById(R.id.captionInput).getVisibility());
        Bitmap shown = ((BitmapDrawable) photo.getDrawable()).getBitmap();

        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.delete, 0);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The cache no longer returns the bitmap that was shown, whether it now gives null or a
        // bitmap decoded anew.
        assertNotSame(shown, TakePhotoCache.getSharedInstance().getBitMap(file.getPath()));
    }

    @Test
    public void noPhotoPathShowsNothing() {
        // Without a "photo" extra the view is left with no drawable.
        assertNull(open(new Intent()).getDrawable());
    }
}
