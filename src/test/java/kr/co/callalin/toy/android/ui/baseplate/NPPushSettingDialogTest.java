/*
 * Drives NPPushSettingDialog inside an MRActivity against an AccountServer that each test starts
 * and stops. Server answers arrive asynchronously, so the helpers tap controls and then poll,
 * idling the main looper, until the next alert or another condition appears. The dialog's result
 * listener appends to results in arrival order, and tests read it by index. The phone-number row
 * appears only with the ko-rKR qualifier plus the SIM set by sim(). The phone tests walk through
 * consent, the policy confirmation, the permission request and the collection outcome.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.callalin.mr.MRActivity;
import com.callalin.npaccount.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import accountserver.AccountServer;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;

@RunWith(RobolectricTestRunner.class)
public class NPPushSettingDialogTest {
	/**
	 * The one permission the phone row asks for; simulated permission results pass it back.
	 */
	private static final String[] PHONE = {Manifest.permission.READ_PHONE_STATE};

	private AccountServer server;
	private MRActivity activity;
	private NPPushSettingDialog dialog;
	private final List<NXToyResult> results = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new AccountServer();
		// Every SDK request goes to this test's own server, set before the activity is built.
		NXToyRequestType.setServerURL(server.getURL());
		activity = Robolectric.buildActivity(MRActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void openShowsTitlesAndSavedPushAgreement() {
		NPAccount.getInstance(activity);
		// The saved agreement of 1 is expected to show the push switch checked without any tap.
		NPCommonPrefCtl.getInstance().setPushAgree(1);

		open("Settings", "Phone numbers");

		assertEquals("Settings", text(R.id.title));
		assertEquals(activity.getString(R.string.npres_push_receive_on_off_setting), text(R.id.push_set_text));
		assertEquals("Phone numbers", text(R.id.phone_set_text));
		assertEquals(R.drawable.check_t, image(R.id.push_set_on_off));
		assertEquals(View.VISIBLE, view(R.id.pushset_layout).getVisibility());
		assertEquals(View.GONE, view(R.id.phoneset_layout).getVisibility());
		// The loading dialog was shown while opening and must be dismissed once opening has
		// finished.
		Dialog loading = ShadowDialog.getShownDialogs().stream().filter(shown -> shown instanceof NPLoadingDialog).findFirst().get();
		assertFalse(loading.isShowing());
	}

	@Test
	public void pushToggleReachesTheServerEachTime() throws Exception {
		sim(); // a SIM outside Korea still hides the phone row
		open("", "");
		assertEquals(View.GONE, view(R.id.phoneset_layout).getVisibility());

		AlertDialog on = tapAndWait(R.id.push_set_on_off);
		// Outside Korea the alert holds only the [MR] prefix and no date.
		assertEquals("[MR]\n" + activity.getString(R.string.npres_push_receive_on), alertText(on));
		assertEquals(R.drawable.check_t, image(R.id.push_set_on_off));
		// The switch already shows on, but results stays empty until the alert's button is
		// pressed.
		assertTrue(results.isEmpty());
		press(on);
		// Each tap reaches the server: the first result carries the OnPush code and the second
		// carries OffPush.
		assertEquals(NXToyRequestType.OnPush.getCode(), results.get(0).requestTag);

		AlertDialog off = tapAndWait(R.id.push_set_on_off);
		assertEquals("[MR]\n" + activity.getString(R.string.npres_push_receive_off), alertText(off));
		assertEquals(R.drawable.check_n, image(R.id.push_set_on_off));
		press(off);
		assertEquals(NXToyRequestType.OffPush.getCode(), results.get(1).requestTag);
		assertTrue(view(R.id.push_set_on_off).isEnabled());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void pushInKoreaShowsTheKoreanDateAndAServerErrorShowsAToast() throws Exception {
		// The Korean locale alone, with no SIM, still hides the phone row.
		open("", "");
		assertEquals(View.GONE, view(R.id.phoneset_layout).getVisibility());

		AlertDialog on = tapAndWait(R.id.push_set_on_off);
		press(on);
		DateTimeFormatter utc = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
		// The server's createdAt is UTC in yyyyMMddHHmmss. Nine hours are added and only the date
		// is kept, so a time of 15:00 UTC or later shows the next calendar day.
		String date = LocalDateTime.parse(((NXToyOnPushResult) results.get(0)).result.createdAt, utc).plusHours(9).toLocalDate().toString();
		assertEquals("[MR] " + date + "\n" + activity.getString(R.string.npres_push_receive_on), alertText(on));

		// With the server stopped, the tap fails with a network-error toast. The switch is
		// re-enabled, keeps its on image and opens no new alert.
		server.stop();
		view(R.id.push_set_on_off).performClick();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals(activity.getString(R.string.npres_network_error), ShadowToast.getTextOfLatestToast());
		assertTrue(view(R.id.push_set_on_off).isEnabled());
		assertEquals(R.drawable.check_t, image(R.id.push_set_on_off));
		assertSame(on, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void phoneRowAsksConsentAndPermissionThenCollects() throws Exception {
		sim();
		openWithPhoneRow();
		// The server has no phone stored for this user, so the row starts unchecked.
		assertEquals(R.drawable.check_n, image(R.id.phone_set_on_off));

		View consent = consentDialog();
		assertEquals("Consent to the collection and use of your phone number", ((TextView) consent.findViewById(R.id.personal_info_consignment_title)).getText().toString());
		AlertDialog confirm = clickAndWait(consent.findViewById(R.id.personal_info_consignment_agree));
		AlertDialog description = clickAndWait(shadowOf(confirm).getView().findViewById(R.id.phone_number_collection_policy_confirm));
		assertEquals("To read your phone number, the app needs the Phone permission.", shadowOf(description).getMessage().toString());
		press(description);
		// Pressing the description's positive button makes the activity request READ_PHONE_STATE.
		assertEquals(PHONE[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

		// The grant is applied before the result is delivered, so the permission is already held
		// when the dialog handles it.
		shadowOf(activity.getApplication()).grantPermissions(PHONE);
		AlertDialog collected = permissionResultAndWait(PackageManager.PERMISSION_GRANTED);
		assertEquals(activity.getString(R.string.npres_phone_collect_on_success), alertText(collected));
		assertEquals(R.drawable.check_t, image(R.id.phone_set_on_off));

		view(R.id.phone_set_on_off).performClick();
		// A tap while collecting shows the working message instead of starting the flow again.
		assertEquals(activity.getString(R.string.npres_phone_collect_on_working), alertText(ShadowAlertDialog.getLatestAlertDialog()));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void withConsentTheServerStateSetsTheSwitchAndATapAfterTheWaitDeletes() throws Exception {
		sim();
		// The permission is already held, so confirming the policy collects at once, with no
		// description or permission request.
		shadowOf(activity.getApplication()).grantPermissions(PHONE);
		openWithPhoneRow();
		clickAndWait(consentDialog().findViewById(R.id.personal_info_consignment_agree));
		AlertDialog collected = clickAndWait(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.phone_number_collection_policy_confirm));
		assertEquals(activity.getString(R.string.npres_phone_collect_on_success), alertText(collected));
		// Closing and reopening reads the state from the server again; the stored phone makes the
		// switch show checked.
		view(R.id.closeBtn).performClick();

		openWithPhoneRow();
		assertEquals(R.drawable.check_t, image(R.id.phone_set_on_off));
		// A save time of 0 makes this tap count as after the wait, so it deletes instead of
		// showing the working message.
		NPCommonPrefCtl.getInstance().setPhoneNumberSaveTime(0);
		AlertDialog deleted = tapAndWait(R.id.phone_set_on_off);
		assertEquals(activity.getString(R.string.npres_phone_collect_off_success), alertText(deleted));
		view(R.id.closeBtn).performClick();

		openWithPhoneRow();
		// After the delete the server keeps no phone, so a fresh open shows the switch unchecked.
		assertEquals(R.drawable.check_n, image(R.id.phone_set_on_off));
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void disagreeAndDenialEndWithoutCollecting() throws Exception {
		sim();
		openWithPhoneRow();
		consentDialog().findViewById(R.id.personal_info_consignment_disagree).performClick();
		AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
		closeWhenIdle();
		// Disagreeing opens no further alert. The dialog is then closed once its request has
		// answered.
		assertSame(consent, ShadowAlertDialog.getLatestAlertDialog());
		final NXToyResult[] policy = new NXToyResult[1];
		NPAccount.getInstance(activity).getPolicy("terms", result -> policy[0] = result);
		waitFor(() -> policy[0] != null);
		// The server recorded the disagreement as isTermsAgree 2, read back through getPolicy.
		assertEquals(2, ((NXToyPolicyResult) policy[0]).result.policy.get(0).isTermsAgree);

		openWithPhoneRow();

		clickAndWait(consentDialog().findViewById(R.id.personal_info_consignment_agree));
		AlertDialog description = clickAndWait(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView().findViewById(R.id.phone_number_collection_policy_confirm));
		press(description);
		AlertDialog denied = permissionResultAndWait(PackageManager.PERMISSION_DENIED);
		// A denied permission shows the after-denial message. Pressing it ends the flow with error
		// code 92000 in the log and the switch unchecked.
		assertEquals(activity.getString(R.string.npres_runtime_permission_message_after), shadowOf(denied).getMessage().toString());
		press(denied);
		assertTrue(ShadowLog.getLogsForTag("NXLog").stream().anyMatch(log -> log.msg.contains("errorCode=92000")));
		assertEquals(R.drawable.check_n, image(R.id.phone_set_on_off));
		closeWhenIdle();
	}

	@Test
	@Config(qualifiers = "ko-rKR")
	public void termsLinkOpensTheTermPage() throws Exception {
		sim();
		openWithPhoneRow();
		consentDialog().findViewById(R.id.personal_info_consignment_contents).performClick();
		shadowOf(getMainLooper()).idle();

		// The consent's contents link opens a web dialog fragment holding a title view and a
		// WebView.
		DialogFragment web = (DialogFragment) activity.getFragmentManager().findFragmentByTag("NPWebDialogTitleBar");
		ViewGroup page = (ViewGroup) ((ViewGroup) web.getDialog().findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Consent to the collection and use of your phone number", ((TextView) page.getChildAt(0)).getText().toString());
		// The page comes from this test's server, so its URL is built from getURL.
		assertEquals(server.getURL() + "/term/text/48", shadowOf((WebView) page.getChildAt(1)).getLastLoadedUrl());
	}

	@Test
	public void closeAndBackWaitForAPendingRequest() throws Exception {
		open("", "");
		// While the push request is pending, close and back are both ignored. The dialog stays
		// added until the answer's alert appears.
		nextAlert(() -> {
			view(R.id.push_set_on_off).performClick();
			view(R.id.closeBtn).performClick();
			dialog.getDialog().onBackPressed();
			shadowOf(getMainLooper()).idle();
			assertTrue(dialog.isAdded());
		});
		// Once the request has answered, back removes the dialog.
		dialog.getDialog().onBackPressed();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isAdded());

		open("", "");
		// With no request in flight, close removes the dialog at once.
		view(R.id.closeBtn).performClick();
		shadowOf(getMainLooper()).idle();
		assertFalse(dialog.isAdded());
	}

	private void sim() {
		// Gives the telephony manager a SIM operator and a line number for the dialog to read.
		ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		telephony.setSimOperator("45005");
		telephony.setLine1Number("01012345678");
	}

	private void open(String title, String smsTitle) {
		dialog = NPPushSettingDialog.newInstance(title, "", smsTitle);
		dialog.setResultListener(results::add);
		// Idling after show runs the fragment transaction, so the dialog's views exist when the
		// caller looks them up.
		dialog.show(activity.getFragmentManager(), NPPushSettingDialog.TAG);
		shadowOf(getMainLooper()).idle();
	}

	private void openWithPhoneRow() throws InterruptedException {
		open("", "");
		// The phone row is revealed only after an asynchronous step, so the test waits for it
		// instead of asserting at once.
		waitFor(() -> view(R.id.phoneset_layout).getVisibility() == View.VISIBLE);
	}

	private View consentDialog() {
		view(R.id.phone_set_on_off).performClick();
		// Tapping the unchecked phone switch opens the consent alert, whose custom view holds the
		// agree, disagree and contents controls.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	private AlertDialog tapAndWait(int id) throws InterruptedException {
		return clickAndWait(view(id));
	}

	private AlertDialog clickAndWait(View button) throws InterruptedException {
		return nextAlert(button::performClick);
	}

	private AlertDialog permissionResultAndWait(int grant) throws InterruptedException {
		// Delivers the result with request code 100001 and one grant entry to match PHONE.
		return nextAlert(() -> activity.onRequestPermissionsResult(100001, PHONE, new int[] {grant}));
	}

	private static AlertDialog nextAlert(Runnable action) throws InterruptedException {
		// The latest alert is recorded before acting, so the wait ends only when a different alert
		// is the latest: the one this action produced.
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		action.run();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Close is ignored until every request has answered. */
	private void closeWhenIdle() throws InterruptedException {
		waitFor(() -> {
			// Close is tapped again on every poll because an early tap is dropped. The loop ends
			// when the fragment is no longer added.
			view(R.id.closeBtn).performClick();
			shadowOf(getMainLooper()).idle();
			return !dialog.isAdded();
		});
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Polls every 5 ms for up to 5 seconds, idling the main looper each round so that posted
		// callbacks run. Past the deadline the test fails with "timed out".
		for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(5)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(getMainLooper()).idle();
		}
	}

	private View view(int id) {
		return dialog.getDialog().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private int image(int id) {
		// Compares the resource the drawable was created from, such as check_t or check_n, rather
		// than the drawable object.
		return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
	}

	private static void press(AlertDialog alert) {
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(getMainLooper()).idle();
	}

	private static String alertText(AlertDialog alert) {
		// Expects the alert's custom view itself to be a TextView.
		return ((TextView) shadowOf(alert).getView()).getText().toString();
	}
}
