/*
 * Takes one screenshot. onCreate asks the system for capture consent. onActivityResult turns an
 * accepted answer into a MediaProjection that mirrors the screen into an ImageReader, and
 * onImageAvailable saves the first frame it gets. The projection, reader and virtual display are
 * fields shared by these callbacks, and stopCapture releases all of them once the frame has been
 * written.
 */
package com.talrelor.iphonexgestures.screenshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.talrelor.iphonexgestures.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Invisible activity that asks for screen capture, saves one frame of the screen as a PNG in
 * Pictures/Screenshots and closes itself. A refusal closes it with nothing saved.
 */
public class ScreenCaptureActivity extends Activity implements ImageReader.OnImageAvailableListener {

    private static final int REQUEST_CAPTURE = 1;
    private MediaProjectionManager mProjectionManager;
    private MediaProjection mProjection;
    private ImageReader mImageReader;
    private VirtualDisplay mVirtualDisplay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mProjectionManager = (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // The request is sent only on a first start, so a re-created activity does not ask a
        // second time.
        if (savedInstanceState == null) {
            startActivityForResult(mProjectionManager.createScreenCaptureIntent(), REQUEST_CAPTURE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // REQUEST_CAPTURE is the only request this activity starts, so any other result is
        // ignored.
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }
        if (resultCode != RESULT_OK || data == null) {
            finish();
            return;
        }
        mProjection = mProjectionManager.getMediaProjection(resultCode, data);
        // Without a projection there is nothing to capture, so the activity ends here as well.
        if (mProjection == null) {
            finish();
            return;
        }
        DisplayMetrics metrics = new DisplayMetrics();
        // getRealMetrics gives the full display size, system bars included, so the frame covers
        // the whole screen.
        getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
        // The reader is sized to the display in RGBA_8888 and can hold at most two frames at once.
        mImageReader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels,
                PixelFormat.RGBA_8888, 2);
        // A Handler made here belongs to the main thread's looper, so onImageAvailable runs on the
        // main thread.
        mImageReader.setOnImageAvailableListener(this, new Handler());
        mProjection.registerCallback(new MediaProjection.Callback() { }, null);
        // AUTO_MIRROR makes the virtual display show the default display's content, so every frame
        // sent to the reader's surface is the screen.
        mVirtualDisplay = mProjection.createVirtualDisplay("screenshot", metrics.widthPixels,
                metrics.heightPixels, metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                mImageReader.getSurface(), null, null);
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        // This returns null when no new frame is queued; the listener then waits for the next
        // call.
        Image image = reader.acquireNextImage();
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        // A row may be padded past the image's width; the padded bitmap is cropped afterwards.
        Bitmap padded = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), height,
                Bitmap.Config.ARGB_8888);
        padded.copyPixelsFromBuffer(plane.getBuffer());
        // The image is closed as soon as its pixels are copied, which frees its slot in the
        // reader.
        image.close();
        // Example: with a width of 1080, a row stride of 4352 bytes and a pixel stride of 4, the
        // padded bitmap is 1088 pixels wide, and this keeps its left 1080.
        Bitmap bitmap = Bitmap.createBitmap(padded, 0, 0, width, height);

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Screenshots");
        // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
        // below throws an IOException and the catch runs.
        dir.mkdirs();
        // The name has one-second precision, so two shots taken in the same second share a name
        // and the later one replaces the earlier.
        File file = new File(dir, "Screenshot_"
                + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Toast.makeText(this, getString(R.string.screenshot_saved, file.getPath()), Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            // A failed write deletes the partial file and shows no toast, but capture is still
            // stopped and the activity still finishes below.
            file.delete();
        }
        // Clearing the listener first means that no later frame can start a second save.
        stopCapture();
        finish();
    }

    /**
     * This needs all three fields set by onActivityResult. It is called only from
     * onImageAvailable, which fires only after they exist.
     */
    private void stopCapture() {
        mImageReader.setOnImageAvailableListener(null, null);
        mVirtualDisplay.release();
        mProjection.stop();
    }
}
