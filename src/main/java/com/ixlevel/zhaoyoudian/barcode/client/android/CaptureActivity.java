/*
 * Scans barcodes from the camera preview and returns the first decoded text to the caller as the
 * "barcode" extra with RESULT_OK. The camera opens only once the preview surface exists, because
 * setPreviewDisplay needs mHolder. surfaceCreated and onResume both call openCamera, and onPause
 * and surfaceDestroyed both release it. Every preview frame is decoded whole as luminance. A frame
 * with no code is dropped and the next one is tried. The first success releases the camera and
 * finishes the activity.
 */
package com.ixlevel.zhaoyoudian.barcode.client.android;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ixlevel.zhaoyoudian.R;

public class CaptureActivity extends Activity implements
		SurfaceHolder.Callback, Camera.PreviewCallback {

	/**
	 * One reader serves every frame; reset in onPreviewFrame clears its state after each attempt.
	 */
	private final MultiFormatReader mReader = new MultiFormatReader();
	private SurfaceHolder mHolder = null;
	private Camera mCamera = null;
	/**
	 * Taken from the preview size at open; the luminance source below reads each frame as exactly
	 * mWidth × mHeight.
	 */
	private int mWidth;
	private int mHeight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		holder.addCallback(this);
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// After a pause the surface can still exist, so surfaceCreated will not run again; a
		// non-null mHolder means the camera can be reopened here.
		if (mHolder != null) {
			openCamera();
		}
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	private void openCamera() {
		// openCamera is reached from both surfaceCreated and onResume, so an already open camera
		// is kept as it is.
		if (mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			mWidth = size.width;
			mHeight = size.height;
			mCamera.setPreviewDisplay(mHolder);
			mCamera.startPreview();
			// The callback is set only after the preview has started, so no frame arrives before
			// mWidth and mHeight are known.
			mCamera.setPreviewCallback(this);
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as the camera being unavailable, drops what was opened and closes
			// the screen with no result.
			releaseCamera();
			finish();
		}
	}

	private void releaseCamera() {
		if (mCamera != null) {
			// The callback is cleared before stopping, so no more frames reach onPreviewFrame from
			// a camera being released.
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mHolder = holder;
		openCamera();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mHolder = null;
		releaseCamera();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Frames already queued when releaseCamera ran are ignored.
		if (mCamera == null) {
			return;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
				mWidth, mHeight, 0, 0, mWidth, mHeight, false);
		try {
			Result result = mReader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
			// The camera is released before finishing, so no later frame is decoded and no second
			// result is set.
			releaseCamera();
			Intent intent = new Intent();
			intent.putExtra("barcode", result.getText());
			setResult(RESULT_OK, intent);
			finish();
		} catch (NotFoundException e) {
		} finally {
			// Runs whether or not the frame held a code, so each frame starts from a reset reader.
			mReader.reset();
		}
	}
}
