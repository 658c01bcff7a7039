package com.gl.intelag;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;

/**
 * Scans a code from the camera preview. The first code found goes back as result 101 with the
 * text in the extra "scanResult".
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
	private Camera camera = null;
	private SurfaceHolder holder;
	private boolean hasSurface = false;
	private int width;
	private int height;
	private MultiFormatReader reader = new MultiFormatReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);

		holder = ((SurfaceView) findViewById(R.id.capture_preview)).getHolder();
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (Camera.getNumberOfCameras() > 0) {
			try {
				camera = Camera.open();
			} catch (RuntimeException e) {
				camera = null;
			}
		}
		if (camera == null) {
			showInfo("未找到摄像头");
			finish();
			return;
		}

		Camera.Size size = camera.getParameters().getPreviewSize();
		width = size.width;
		height = size.height;
		if (hasSurface) {
			setDisplay();
		}
		// The preview runs even before the surface exists; surfaceCreated then hands it the display.
		camera.setPreviewCallback(this);
		camera.startPreview();
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	private void setDisplay() {
		try {
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			Log.e("capture", "setPreviewDisplay failed");
		}
	}

	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			setDisplay();
		}
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Frames come in the default NV21 format, whose first width*height bytes are the luminance.
	 */
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (isFinishing()) {
			return;
		}
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0,
				width, height, false);
		try {
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("scanResult", result.getText());
			setResult(101, intent);
			finish();
		} catch (ReaderException e) {
			// No code in this frame; wait for the next one.
		} finally {
			reader.reset();
		}
	}

	private void showInfo(String msg) {
		Toast t = Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT);
		t.setGravity(0x11, 0, 0);
		t.show();
	}
}
