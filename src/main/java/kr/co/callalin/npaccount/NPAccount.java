/*
 * Client for the account server's push agreement and policy calls. Each public call picks an
 * NXToyRequestType and a result object and passes them to request. request builds the URL from the
 * server address, the type's path and a parameter, and sends it with the install's user key on one
 * background thread. It then fills the result from the JSON reply and posts the listener to the
 * main thread. getInstance must run first, since it initializes the locale manager and preferences
 * that request reads.
 */
package kr.co.callalin.npaccount;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.callalin.npaccount.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyOffPushResult;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Requests go to the account server (NXToyRequestType.getServerURL()) on a background thread;
 * every listener is called on the main thread.
 */
public class NPAccount {
	private static final String HEADER_USER_KEY = "X-Toy-User";
	/**
	 * Error code given to the listener when the call fails before a usable reply is read and
	 * parsed.
	 */
	private static final int CODE_NETWORK_ERROR = 90000;
	private static final int CODE_AUTH_CRASH = 401;

	private static NPAccount instance;

	/**
	 * A single thread, so requests run one at a time in the order they were made.
	 */
	private final Executor executor = Executors.newSingleThreadExecutor();

	public static synchronized NPAccount getInstance(Activity activity) {
		// The init calls run on every getInstance, so they take the latest activity's application
		// context even after the instance exists.
		Context context = activity.getApplicationContext();

		NXToyLocaleManager.getInstance().init(context);
		NPCommonPrefCtl.getInstance().init(context);

		if (instance == null) {
			instance = new NPAccount();
		}
		return instance;
	}

	public void setPushAgreement(final int agree, final NPListener listener) {
		// Only agree 1 means on; any other value sends OffPush, while the agree value itself goes
		// into the body unchanged.
		NXToyRequestType type = agree == 1 ? NXToyRequestType.OnPush : NXToyRequestType.OffPush;
		NXToyResult result = agree == 1 ? new NXToyOnPushResult() : new NXToyOffPushResult();
		request(type, "", Collections.singletonMap("agree", agree), result, new NPListener() {
			@Override
			public void onResult(NXToyResult result) {
				// Saved so the next tap toggles from the new state.
				if (result.errorCode == 0) {
					NPCommonPrefCtl.getInstance().setPushAgree(agree);
				}
				listener.onResult(result);
			}
		});
	}

	public void getPolicy(String type, NPListener listener) {
		request(NXToyRequestType.GetPolicy, type, null, new NXToyPolicyResult(), listener);
	}

	public void validatePolicy(int code, Map<String, Object> data, NPListener listener) {
		// The code becomes the last path segment and data the JSON body, so this is a POST; a null
		// data map makes it a GET.
		request(NXToyRequestType.ValidatePolicy, String.valueOf(code), data, new NXToyValidatePolicyResult(), listener);
	}

	/**
	 * The server no longer accepts this user's session.
	 */
	public boolean isAuthCrashError(int errorCode) {
		return errorCode == CODE_AUTH_CRASH;
	}

	/**
	 * A body makes it a POST, none a GET. Any failure to reach or read the server gives
	 * CODE_NETWORK_ERROR.
	 */
	private void request(final NXToyRequestType type, final String param, final Map<String, ?> body, final NXToyResult result, final NPListener listener) {
		// Read on the calling thread before the hand-off, so a missing key is created and saved
		// there rather than on the executor.
		final String userKey = NPCommonPrefCtl.getInstance().getUserKey();

		executor.execute(new Runnable() {
			@Override
			public void run() {
				// Set before the call so even a failed result names its request, 1201 for
				// GetPolicy.
				result.requestTag = type.getCode();

				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(NXToyRequestType.getServerURL() + type.getPath() + param).openConnection();
					connection.setRequestProperty(HEADER_USER_KEY, userKey);

					if (body != null) {
						connection.setDoOutput(true);
						connection.setRequestProperty("Content-Type", "application/json");
						connection.getOutputStream().write(new JSONObject(body).toString().getBytes("UTF-8"));
					}

					JSONObject response = new JSONObject(read(connection.getInputStream()));
					// getInt throws JSONException when errorCode is absent, so such a reply is
					// reported as CODE_NETWORK_ERROR like a lost connection.
					result.errorCode = response.getInt("errorCode");
					result.errorText = response.optString("errorText");

					if (result.errorCode == 0) {
						result.parseResult(response.getJSONObject("result"));
					}
				} catch (IOException | JSONException e) {
					result.errorCode = CODE_NETWORK_ERROR;
					// An HTTP error status makes getInputStream throw an IOException, so that
					// reply's body is not read and it also ends here.
					result.errorText = NXToyLocaleManager.getInstance().getString(R.string.npres_network_error);
					result.errorDetail = e.toString();
				}

				NXLog.debug(type + " result : " + result);

				// The result is complete before posting, and the listener runs on the main looper,
				// where it may touch views.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onResult(result);
					}
				});
			}
		});
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];

		try {
			for (int count; (count = in.read(buffer)) != -1; ) {
				out.write(buffer, 0, count);
			}
		} finally {
			in.close();
		}
		// The whole reply is collected before decoding, so a UTF-8 character split across two
		// 4096-byte reads is decoded intact.
		return out.toString("UTF-8");
	}
}
