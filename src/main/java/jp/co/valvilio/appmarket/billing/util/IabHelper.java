package jp.co.valvilio.appmarket.billing.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.RemoteException;

import com.example.android.trivialdrivesample.util.IabResult;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * IabHelper that binds to the app market's billing service after checking
 * that the market app is installed and signed with the expected certificate.
 */
public class IabHelper extends com.example.android.trivialdrivesample.util.IabHelper {

	public IabHelper(Context ctx, String base64PublicKey) {
		super(ctx, base64PublicKey);
	}

	/**
	 * Setup checks, in order, that the market is installed, its certificate fingerprint, then that
	 * a billing service can be bound. Each failure reports to the listener and returns without
	 * binding. listener must not be null, because these early paths call it without a check.
	 */
	@Override
	public final void startSetup(final OnIabSetupFinishedListener listener) {
		checkNotDisposed();
		// Only one setup per instance: a second call while mSetupDone is set throws.
		if (mSetupDone) {
			throw new IllegalStateException("IAB helper is already set up.");
		}

		if (!isAppMarketInstalled()) {
			listener.onIabSetupFinished(new IabResult(100,
					"Rakuten App Market is not installed"));
			return;
		}

		// Colon-separated upper-case SHA-1 hex of the first signing certificate, or null on any
		// failure.
		String signature = getAppMarketSignature();
		// Calling equals on the literal makes a null fingerprint count as a mismatch instead of
		// throwing.
		if (!"3D:46:57:62:8D:E0:CC:C5:10:F6:1C:D9:E1:2B:02:BA:76:FE:12:36"
				.equals(signature)) {
			listener.onIabSetupFinished(new IabResult(100,
					"Rakuten App Market is not properly installed"));
			return;
		}

		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				if (mService != null) {
					mService.clearService();
					mService = null;
				}
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// mDisposed is set by dispose(), so a connection that arrives after it is
				// ignored.
				if (mDisposed)
					return;
				mService.createWithService(service);
				String packageName = mContext.getPackageName();
				try {
					// In-app billing at API version 3 is required. Code 100 is reported as not
					// logged in; any other non-zero code is reported generically.
					int response = mService.isBillingSupported(3, packageName,
							"inapp");
					if (response != 0) {
						if (listener != null) {
							if (response == 100) {
								listener.onIabSetupFinished(new IabResult(
										response, "Rakuten App Market is not logged in"));
							} else {
								listener.onIabSetupFinished(new IabResult(
										response,
										"Error checking for billing v3 support."));
							}
						}
						mSubscriptionsSupported = false;
						return;
					}

					// Subscriptions are optional: a non-zero answer leaves mSubscriptionsSupported unchanged and setup
					// still succeeds.
					response = mService.isBillingSupported(3, packageName,
							"subs");
					if (response == 0) {
						mSubscriptionsSupported = true;
					}
					// mSetupDone is set only after the in-app check passes; the failure paths above leave
					// it unchanged.
					mSetupDone = true;
				} catch (RemoteException e) {
					if (listener != null) {
						listener.onIabSetupFinished(new IabResult(
								-1001,
								"RemoteException while setting up in-app billing."));
					}
					e.printStackTrace();
					return;
				}

				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(
							0, "Setup successful."));
				}
			}
		};

		Intent serviceIntent = new Intent("jp.co.valvilio.appmarket.billing.BIND");
		serviceIntent.setPackage("jp.co.valvilio.appmarket");

		try {
			// Binding happens only if some service resolves the intent; otherwise the listener
			// gets code 3 and nothing is bound.
			if (!mContext.getPackageManager()
					.queryIntentServices(serviceIntent, 0).isEmpty()) {
				mContext.bindService(serviceIntent, mServiceConn,
						Context.BIND_AUTO_CREATE);

			} else {
				listener.onIabSetupFinished(new IabResult(
						3,
						"Billing service unavailable on device."));
			}
		} catch (NullPointerException nullPointerException) {
			// A NullPointerException here is reported as the market being absent.
			listener.onIabSetupFinished(new IabResult(100,
					"Rakuten App Market is not installed"));
		}
	}

	/**
	 * Unbinds before mContext is cleared, because unbinding needs the context. An
	 * IllegalArgumentException from unbindService, thrown when not bound, is ignored.
	 */
	@Override
	public final void dispose() {
		mSetupDone = false;
		if (mServiceConn != null) {
			try {
				if (mContext != null)
					mContext.unbindService(mServiceConn);
			} catch (IllegalArgumentException e) {
			}
		}

		// Set after unbinding so a late onServiceConnected returns early. With mContext null afterwards,
		// setup on this instance would dereference the null mContext.
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		if (mService != null) {
			mService.clearService();
			mService = null;
		}
		mPurchaseListener = null;
	}

	/**
	 * Check whether the app market is installed or not
	 * 
	 * @return Returns true if the app market is installed.
	 *         Otherwise, returns false.
	 */
	private boolean isAppMarketInstalled() {
		boolean isInstalled = true;
		PackageManager manager = mContext.getPackageManager();
		try {

			manager.getPackageInfo(
					"jp.co.valvilio.appmarket",
					PackageManager.GET_SIGNATURES);

		} catch (PackageManager.NameNotFoundException e1) {
			logDebug("Rakuten App Market is not installed");
			isInstalled = false;

		}
		// False only when the package lookup throws NameNotFoundException.
		return isInstalled;
	}
	
	private String getAppMarketSignature() {
		String signatureHash = null;
		PackageManager manager = mContext.getPackageManager();
		PackageInfo pInfo = null;
		try {
			pInfo = manager.getPackageInfo(
					"jp.co.valvilio.appmarket",
					PackageManager.GET_SIGNATURES);

		} catch (PackageManager.NameNotFoundException e1) {
			logDebug(e1.getMessage());
			return null;
		}

		// Only the first signer is checked.
		byte[] signature = pInfo.signatures[0].toByteArray();
		InputStream input = null;
		input = new ByteArrayInputStream(signature);
		CertificateFactory factory = null;
		try {
			factory = CertificateFactory.getInstance("X509");
		} catch (CertificateException e) {
			logDebug(e.getMessage());
			return null;
		}
		X509Certificate cert;
		try {
			cert = (X509Certificate) factory.generateCertificate(input);
		} catch (CertificateException e) {
			logDebug(e.getMessage());
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			byte[] publicKey = md.digest(cert.getEncoded());
			signatureHash = bytesToHex(publicKey);
		} catch (NoSuchAlgorithmException e) {
			logDebug(e.getMessage());
			return null;
		} catch (CertificateEncodingException e) {
			logDebug(e.getMessage());
			return null;
		}
		return signatureHash;
	}

	/**
	 * Joins bytes as upper-case two-digit hex separated by colons, with no trailing colon. {0x0A,
	 * (byte)0xF3} gives "0A:F3"; an empty array gives "".
	 */
	private static String bytesToHex(byte[] bytes) {
		final StringBuilder result = new StringBuilder(bytes.length * 2);
		for (int index = 0; index < bytes.length; index++) {
			// A negative byte is sign-extended, so (byte)0xF3 yields "fffffff3" and only the last
			// two characters are kept. 0x0A yields "a" and is padded to "0a".
			final String hex = Integer.toHexString(bytes[index]);
			final int length = hex.length();
			String value = hex;
			if (length == 1) {
				value = "0" + value;
			}
			if (length > 2) {
				value = value.substring(length - 2, length);
			}
			result.append(value.toUpperCase());
			if (index < bytes.length - 1) {
				result.append(':');
			}
		}
		return result.toString();
	}
}
