/*
 * Scans barcodes with the back camera and returns the first decoded value to the calling activity
 * as a result intent. onCreate reads the wanted formats and a completion template from the
 * starting intent. It then builds the camera at once, or asks for camera permission and builds it
 * in onRequestPermissionsResult. setupCamera wires a detector whose processor turns the first
 * detection into a result through createCompletionIntent and finishes the activity. onResume
 * starts the preview with the cameraSource field, onPause stops it and onDestroy releases it; the
 * static helpers need no instance.
 */
package li.yapp.sdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import li.yapp.sdk.model.YLAnalytics;
import li.yapp.sdk.util.YLStringUtil;
import li.yapp.sdk.view.YLCameraSourcePreview;
import li.yapp.sdk.view.YLSupportFragmentActivity;

public class YLBarcodeReaderActivity extends YLSupportFragmentActivity{
	private static final String logTag = YLBarcodeReaderActivity.class.getSimpleName();

	/**
	 * Keys shared by the starting intent (formats, completion template) and the result intent
	 * (completion string, barcode value, validity flag); EX_BARCODE_COMPLETION is read on the way
	 * in and written again on the way out.
	 */
	public static final String EX_BARCODE_FORMATS = "EX_BARCODE_FORMATS";
	public static final String EX_BARCODE_COMPLETION = "EX_BARCODE_COMPLETION";
	public static final String INTENT_RESULT_BARCODE = "INTENT_RESULT_BARCODE";
	public static final String EX_IS_VALID_BARCODE = "EX_IS_VALID_BARCODE";

	/**
	 * Stays null until setupCamera runs, that is until permission is granted; onResume skips the
	 * preview while it is null.
	 */
	private CameraSource cameraSource;
	private YLCameraSourcePreview preview;
	/**
	 * A bit mask of Barcode format constants, passed unchanged to the detector; QR code only is
	 * the default both here and when the starting intent lacks the extra.
	 */
	private int barcodeFormats = Barcode.QR_CODE;
	/**
	 * Null when the caller sent no template, in which case the result carries the barcode without
	 * a completion string.
	 */
	private String completionAction = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_barcode_reader);
		preview = (YLCameraSourcePreview) findViewById(R.id.preview);

		Intent intent = getIntent();
		if (null != intent) {
			barcodeFormats = intent.getIntExtra(EX_BARCODE_FORMATS, Barcode.QR_CODE);
			completionAction = intent.getStringExtra(EX_BARCODE_COMPLETION);
		}

		// With permission already granted the camera is built here; otherwise it waits for
		// onRequestPermissionsResult, and an onResume in between finds cameraSource null and
		// starts nothing.
		int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		if (rc == PackageManager.PERMISSION_GRANTED) {
			setupCamera();
		} else {
			final String[] permissions = new String[]{ Manifest.permission.CAMERA };
			// Asked for again after an earlier denial too, as the scanner can do nothing without it.
			ActivityCompat.requestPermissions(this, permissions, RC_HANDLE_CAMERA_PERM);
		}
	}

	/**
	 * Percent-encodes the UTF-8 form twice, so characters produced by the first pass are encoded
	 * again: a space becomes "+" and then "%2B". On the encoding exception src is returned
	 * unchanged.
	 */
	public static String encodeTwice(String src) {
		String result = src;
		try {
			result = URLEncoder.encode(URLEncoder.encode(src, "UTF-8"), "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}
	/**
	 * One pass of UTF-8 form encoding, e.g. "a b&c" becomes "a+b%26c"; src is returned unchanged
	 * on the encoding exception.
	 */
	public static String encodeOnece(String src) {
		String result = src;
		try {
			result = URLEncoder.encode(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		return result;
	}

	/**
	 * Returns null for a null or empty value, so the caller sets no result; otherwise it returns
	 * an intent whose EX_IS_VALID_BARCODE flag records whether
	 * YLStringUtil.isHalfWidthAlphanumeric accepted the value.
	 */
	public static Intent createCompletionIntent(String barcodeValue, String completionAction) {
		if (barcodeValue == null || barcodeValue.isEmpty()) {
			return null;
		}
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		if(YLStringUtil.isHalfWidthAlphanumeric(barcodeValue)) {
			if (null != completionAction && !completionAction.isEmpty()) {
				String completion;
				// With the placeholder present, every occurrence is replaced by the raw, unencoded
				// value; otherwise the encoded value is appended, so template "code=" with value
				// "AB12" gives "code=AB12".
				if (completionAction.contains("##BARCODE_URL_REPLACEMENT##")) {
					completion = completionAction.replace("##BARCODE_URL_REPLACEMENT##", barcodeValue);
				} else {
					completion = completionAction + encodeOnece(barcodeValue);
				}
				bundle.putString(EX_BARCODE_COMPLETION, completion);
			}
			bundle.putString(INTENT_RESULT_BARCODE, barcodeValue);
			bundle.putBoolean(EX_IS_VALID_BARCODE, true);
		}else {
			// A rejected value still yields an intent holding only the false flag;
			// INTENT_RESULT_BARCODE is absent, so the analytics call in the processor gets null.
			bundle.putBoolean(EX_IS_VALID_BARCODE, false);
		}
		intent.putExtras(bundle);
		return intent;
	}

	@SuppressLint("InlinedApi")
	private void setupCamera() {
		BarcodeDetector.Builder detectorBuilder = new BarcodeDetector.Builder(this);
		// Restrict detection to the requested barcode formats.
		detectorBuilder.setBarcodeFormats(barcodeFormats);
		BarcodeDetector detector = detectorBuilder.build();

		// Called by the detector with each batch of detections; the first batch with any barcode
		// ends the scan using only its first item, and finish() runs even when
		// createCompletionIntent returned null and no result was set.
		Detector.Processor<Barcode> processor = new Detector.Processor<Barcode>() {
			@Override
			public final void receiveDetections(Detector.Detections<Barcode> detections) {
				SparseArray<Barcode> barcodes = detections.getDetectedItems();
				if (barcodes.size() > 0) {
					Intent intent = createCompletionIntent(barcodes.valueAt(0).rawValue, completionAction);
					if (null != intent) {
						setResult(RESULT_OK, intent);
						String barcodeString = intent.getStringExtra(INTENT_RESULT_BARCODE);
						YLAnalytics.sendEventForCodeReaderRead(YLBarcodeReaderActivity.this, barcodeString);
					}
					finish();
				}
			}

			@Override
			public void release() {
			}
		};
		detector.setProcessor(processor);

		// Warn about low storage while the detector is not operational yet.
		if (!detector.isOperational()) {
			// registerReceiver with a null receiver returns the current sticky storage-low
			// broadcast, or null if there is none, so this reads the state without listening for
			// later changes.
			IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			boolean hasLowStorage = registerReceiver(null, lowstorageFilter) != null;

			if (hasLowStorage) {
				Toast.makeText(this, "low_storage_error", Toast.LENGTH_LONG).show();
			}
		}

		// Configure the camera source for the detector.
		CameraSource.Builder builder = new CameraSource.Builder(this, detector)
				.setFacing(CameraSource.CAMERA_FACING_BACK)
				.setRequestedPreviewSize(1600, 1024)
				.setRequestedFps(15.0f)
				.setAutoFocusEnabled(true);

		// Built but not started; onResume starts it through the preview.
		cameraSource = builder.build();
	}


	@Override
	protected void onResume() {
		super.onResume();

		// The Play services error dialog is shown when they are unavailable, but the method still
		// goes on to start the preview.
		int code = GoogleApiAvailability.getInstance()
				.isGooglePlayServicesAvailable(this);
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg =
					GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS, (DialogInterface.OnCancelListener) null);
			dlg.show();
		}

		// On a start failure the source is released and dropped, so later resumes skip the preview
		// until setupCamera runs again.
		if (cameraSource != null) {
			try {
				preview.start(cameraSource);
			} catch (IOException e) {
				Log.e(logTag, "Unable to start camera source.", e);
				cameraSource.release();
				cameraSource = null;
			}
		}

		YLAnalytics.sendScreenTrackingForCodeReader(this, getString(R.string.analytics_title_code_reader));
	}


	@Override
	protected void onPause() {
		super.onPause();
		if (preview != null) {
			preview.stop();
		}
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (preview != null) {
			preview.release();
		}
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != RC_HANDLE_CAMERA_PERM) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		// An empty result array, which Android gives for an interrupted request, counts as a
		// denial.
		if (grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			setupCamera();
			return;
		}

		Log.e(logTag, "Permission not granted: results len = " + grantResults.length +
				" Result code = " + (grantResults.length > 0 ? grantResults[0] : "(empty)"));

		// The dialog's button closes the activity, as there is no camera to scan with.
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Multitracker sample")
				.setMessage("FIXME-string permission")
				.setPositiveButton("FIXME-string ok", listener)
				.show();
	}
	/**
	 * RC_HANDLE_CAMERA_PERM ties requestPermissions in onCreate to the check in
	 * onRequestPermissionsResult; RC_HANDLE_GMS is the request code handed to the Play services
	 * error dialog.
	 */
	private static final int RC_HANDLE_CAMERA_PERM = 2;
	private static final int RC_HANDLE_GMS = 9001;
}
