/*
 * Shows a full-screen settings dialog with two toggles: agreement to receive push notifications
 * and consent to phone number collection. Each toggle drives asynchronous account, permission and
 * policy calls. When creation finishes, a loading dialog stays up while the account's "terms"
 * policies are fetched, provided the device reports a carrier code and the locale country is
 * Korea. The answer decides whether the phone row appears. Each pending request raises
 * requestingCount and its callback lowers it, and while that count is above zero the close button
 * and back key do nothing. Replies become alerts, toasts and check images posted through the
 * hosting activity. Confirmed changes are passed on to the listener given to setResultListener.
 */
package kr.co.callalin.toy.android.ui.baseplate;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.callalin.npaccount.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.callalin.mdev.android.permission.NXRuntimePermissionListener;
import kr.co.callalin.mdev.android.permission.NXRuntimePermissionManager;
import kr.co.callalin.mdev.android.util.NXTelephonyUtil;
import kr.co.callalin.mdev.android.util.NXUIUtil;
import kr.co.callalin.mdev.android.view.dialog.NPDialogFragment;
import kr.co.callalin.mdev.locale.NXLocale;
import kr.co.callalin.mdev.log.NXLog;
import kr.co.callalin.mdev.util.NXDateUtil;
import kr.co.callalin.mdev.util.NXStringUtil;
import kr.co.callalin.npaccount.NPAccount;
import kr.co.callalin.npaccount.NXToyLocaleManager;
import kr.co.callalin.npaccount.pref.NPCommonPrefCtl;
import kr.co.callalin.toy.android.ui.board.NPWebDialogTitleBar;
import kr.co.callalin.toy.android.ui.dialog.NPLoadingDialog;
import kr.co.callalin.toy.api.request.NXToyRequestType;
import kr.co.callalin.toy.api.result.NXToyOffPushResult;
import kr.co.callalin.toy.api.result.NXToyOnPushResult;
import kr.co.callalin.toy.api.result.NXToyPhoneNumberResult;
import kr.co.callalin.toy.api.result.NXToyPolicyResult;
import kr.co.callalin.toy.api.result.NXToyResult;
import kr.co.callalin.toy.api.result.NXToyValidatePolicyResult;
import kr.co.callalin.toy.api.result.model.NXToyPolicy;
import kr.co.callalin.toy.listener.NPListener;

/**
 * Settings fragment whose UI state lives in the fields below, so the callbacks of overlapping
 * requests all read and write the same values.
 */
public class NPPushSettingDialog extends NPDialogFragment {
	public static final String TAG = "NPPushSettingDialog";
	/**
	 * Argument keys read back in onCreateDialog. A missing value becomes "", after which the title
	 * stays blank and the two row labels fall back to localized defaults.
	 */
	public static final String KEY_TITLE = "title";
	public static final String KEY_PUSH_TITLE = "pushTitle";
	public static final String KEY_SMS_TITLE = "smsTitle";

	/**
	 * Policy code passed to validatePolicy and matched against policy.code in the terms list. A
	 * validation reply carrying this code marks the number as not collected.
	 */
	private static final int CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER = 2505;
	/**
	 * A validation reply carrying this code marks the number as collected.
	 */
	private static final int CODE_POLICY_NONE_TARGET_USER = 2501;
	/**
	 * Values of policy.isTermsAgree. NONE and DISAGREE make a tap on the phone toggle open the
	 * consignment dialog, and AGREE lets the tap go to the number flow.
	 */
	private static final int CODE_PERSONAL_INFO_CONSIGNMENT_NONE = 0;
	private static final int CODE_PERSONAL_INFO_CONSIGNMENT_AGREE = 1;
	private static final int CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE = 2;
	/**
	 * Sent as the "method" entry of the validation data. get reads the current state, put is sent
	 * when collection is off to switch it on, and delete is sent when it is on to switch it off.
	 */
	private static final String CODE_VALIDATE_POLICY_DATA_METHOD_DELETE = "delete";
	private static final String CODE_VALIDATE_POLICY_DATA_METHOD_PUT = "put";
	private static final String CODE_VALIDATE_POLICY_DATA_METHOD_GET = "get";

	private static final int RES_IMAGE_CHECK_ON = R.drawable.check_t;
	private static final int RES_IMAGE_CHECK_OFF = R.drawable.check_n;

	/**
	 * Hours added to the current time to compute when the next phone-number change is allowed.
	 */
	private static final int DATE_HOUR_OF_DAY = 24;
	/**
	 * Hours added to the server's createdAt before it is shown to Korean users.
	 */
	private static final int UTC_KOREA = 9;
	/**
	 * Timestamps in this format are compared as longs; because the fields run from year down to
	 * second, numeric order matches time order.
	 */
	private static final String DATE_FORMAT_TYPE_A = "yyyyMMddHHmmss";
	private static final String DATE_FORMAT_TYPE_B = "yyyy-MM-dd";

	private NXToyLocaleManager localeManager;
	private ImageView setPushImageView;
	private ImageView setSmsImageView;
	private RelativeLayout closeButton;
	private NPLoadingDialog progressDialog;
	private LinearLayout pushLinearLayout;
	private LinearLayout smsLinearLayout;

	private NPCommonPrefCtl commonPrefCtl;
	private NPListener resultListener;
	private NPAccount account;
	/**
	 * Raised before every asynchronous request or permission alert and lowered first thing in its
	 * callback, so zero means nothing is outstanding.
	 */
	private int requestingCount = 0;
	/**
	 * -1 until the policy answer arrives, then policy.isTermsAgree or the button the user chose in
	 * the consignment dialog.
	 */
	private int privacyConsignedStatus = -1;
	/**
	 * Term id and title of the matching policy; the id builds the terms page URL and the title
	 * heads the consignment dialog.
	 */
	private int personalInfoConsignmentId = -1;
	/**
	 * Set from the get validation reply and flipped after each successful put or delete.
	 */
	private boolean isPhoneNumberCollection = false;
	private String personalInfoConsignmentTitle = "";

	/**
	 * Stores the theme resource under "android:theme" together with the three labels in the
	 * fragment arguments, so they outlive recreation of the fragment.
	 */
	public static NPPushSettingDialog newInstance(String title, String pushTitle, String smsTitle) {

		NPPushSettingDialog dialog = new NPPushSettingDialog();

		Bundle bundle = new Bundle();
		bundle.putInt("android:theme", R.style.ToyDialogTheme);

		bundle.putString(KEY_TITLE, title);
		bundle.putString(KEY_PUSH_TITLE, pushTitle);
		bundle.putString(KEY_SMS_TITLE, smsTitle);

		dialog.setArguments(bundle);

		return dialog;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created here because onCreateDialog shows it immediately.
		progressDialog = new NPLoadingDialog(getActivity());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// Shared singletons that later callbacks use without checking them again.
		account = NPAccount.getInstance(getActivity());
		localeManager = NXToyLocaleManager.getInstance();
		commonPrefCtl = NPCommonPrefCtl.getInstance();

		dialog.setContentView(R.layout.push_sms_setting);
		dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		// Stays visible until dismissLoadingDialog runs, or until an auth crash error closes it
		// directly.
		progressDialog.show();

		setPushImageView = dialog.findViewById(R.id.push_set_on_off);
		setSmsImageView = dialog.findViewById(R.id.phone_set_on_off);
		pushLinearLayout = dialog.findViewById(R.id.pushset_layout);
		smsLinearLayout = dialog.findViewById(R.id.phoneset_layout);
		TextView titleTextView = dialog.findViewById(R.id.title);
		TextView pushTitleTextView = dialog.findViewById(R.id.push_set_text);
		TextView smsTitleTextView = dialog.findViewById(R.id.phone_set_text);
		RelativeLayout backButton = dialog.findViewById(R.id.backBtn);
		closeButton = dialog.findViewById(R.id.closeBtn);

		String title = getArguments().getString(KEY_TITLE, "");
		String pushTitle = getArguments().getString(KEY_PUSH_TITLE, "");
		String smsTitle = getArguments().getString(KEY_SMS_TITLE, "");

		// Only the close button is offered.
		backButton.setVisibility(View.GONE);

		if( NXStringUtil.isNotNull(title) ) {
			titleTextView.setText(title);
		} else {
			titleTextView.setText("");
		}

		if( NXStringUtil.isNotNull(pushTitle) ) {
			pushTitleTextView.setText(pushTitle);
		} else {
			pushTitleTextView.setText(localeManager.getString(R.string.npres_push_receive_on_off_setting));
		}

		if( NXStringUtil.isNotNull(smsTitle) ) {
			smsTitleTextView.setText(smsTitle);
		} else {
			smsTitleTextView.setText(localeManager.getString(R.string.npres_phone_collect_on_off_setting));
		}

		// Only the on image is set here; any other stored value keeps the layout's default image.
		if (commonPrefCtl.getPushAgree() == 1) {
			setPushImageView.setImageResource(RES_IMAGE_CHECK_ON);
		}

		setPushImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled until adPushAgreementListener re-enables it, so repeated taps cannot
				// send overlapping push requests.
				setPushImageView.setEnabled(false);

				int agreePush = commonPrefCtl.getPushAgree();

				NXLog.debug("agree status(push) : " + agreePush);

				requestingCount++;
				// Requests the opposite of the stored value: a stored 0 sends 1, and any other
				// value, 1 included, sends 0.
				if( agreePush == 0 ) {
					account.setPushAgreement(1, adPushAgreementListener);
				} else {
					account.setPushAgreement(0, adPushAgreementListener);
				}
			}
		});

		setSmsImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without recorded consent the user must agree first; the -1 still held before the
				// policy answer falls to the else branch.
				if (privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_NONE
						|| privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE) {
					showPersonalInformationConsignmentDialog();
				} else {
					String nowDate = NXDateUtil.getCurrentTimeFormat(DATE_FORMAT_TYPE_A);

					// The saved time is 24 hours after the last successful change. For example, a
					// change made at 10:00 stores 10:00 on the next day, so taps before then only
					// show an alert saying a change is already in progress, and no request is
					// sent.
					if (Long.valueOf(commonPrefCtl.getPhoneNumberSaveTime()) > Long.valueOf(nowDate)) {
						if (isPhoneNumberCollection) {
							showAlertDialog(localeManager.getString(R.string.npres_phone_collect_on_working), null);
						} else {
							showAlertDialog(localeManager.getString(R.string.npres_phone_collect_off_working), null);
						}
					} else {
						// Permission and number lookup come first. On errorCode 0 a delete or put
						// is sent according to the current state, and any other code stops the
						// flow here.
						getPhoneNumber(new NPListener() {
							@Override
							public void onResult(NXToyResult result) {
								if (result.errorCode == 0) {
									if (isPhoneNumberCollection) {
										validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_DELETE, phoneNumberCollectionListener);
									} else {
										validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_PUT, phoneNumberCollectionListener);
									}
								}
							}
						});
					}
				}
			}
		});

		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing is refused while requestingCount shows a request still outstanding.
				if( requestingCount == 0 ) {
					dismiss();
				}
			}
		});

		// Starts the lookup that ends by hiding the loading dialog and revealing the rows.
		displayPhoneNumberCollectionStatus();

		return dialog;
	}

	@Override
	public void onBackPressed() {
		// Back is refused for the same reason as the close button.
		if( requestingCount == 0 ) {
			super.onBackPressed();
		}
	}

	/**
	 * Told about push and phone changes once the user confirms their alert, and about validation
	 * replies that fail with an auth crash error.
	 */
	public void setResultListener(NPListener resultListener) {
		this.resultListener = resultListener;
	}

	/**
	 * Decides whether the phone row appears. With no carrier codes, or outside Korea, only the
	 * push row is shown. Otherwise it fetches "terms" policies, keeps the first term and the
	 * agreement state of the policy with the collection code, and for an agreed state checks
	 * permission and asks the server, by get, whether the number is collected. The result sets the
	 * phone check image.
	 */
	private void displayPhoneNumberCollectionStatus() {
		final Activity activity = getActivity();
		String mnc = NXTelephonyUtil.getMnc(activity.getApplicationContext());
		String mcc = NXTelephonyUtil.getMcc(activity.getApplicationContext());

		// Both codes must be empty to skip; one present code is enough to continue.
		if (NXStringUtil.isNull(mnc) && NXStringUtil.isNull(mcc)) {
			dismissLoadingDialog(false);
		} else {
			if( localeManager.getCountry() == NXLocale.COUNTRY.Korea ) {
				requestingCount++;
				account.getPolicy("terms", new NPListener() {
					@Override
					public void onResult(NXToyResult policyResult) {
						// Lowered before the reply is read, so later branches that send requests
						// count them afresh.
						requestingCount--;

						if (policyResult.errorCode == 0) {
							List<NXToyPolicy> policies = ((NXToyPolicyResult) policyResult).result.policy;

							if (policies != null && policies.size() != 0) {
								for (NXToyPolicy policy : policies) {
									if (policy.code == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER) {
										// Only the first term of the matching policy is read, and
										// the loop stops at the first match.
										personalInfoConsignmentId = policy.terms.get(0).termID;
										personalInfoConsignmentTitle = policy.terms.get(0).title;
										privacyConsignedStatus = policy.isTermsAgree;

										break;
									}
								}
							}
						}

						// An error or a missing policy leaves the status at -1, which reaches the
						// last branch and shows only the push row.
						if (privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_NONE
								|| privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE) {
							dismissLoadingDialog(true);
						} else if (privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_AGREE) {
							getPhoneNumber(new NPListener() {
								@Override
								public void onResult(NXToyResult result) {
									if (result.errorCode == 0) {
										validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_GET, 
											new NPListener() {
												@Override
												public void onResult(NXToyResult result) {
													requestingCount--;
													NXLog.debug("get collection phone number Policy result : " + result.toString());
													NXToyValidatePolicyResult validatePolicyResult = (NXToyValidatePolicyResult) result;

													if (validatePolicyResult.errorCode == 0) {
														int validateCode = validatePolicyResult.result.code;

														// Any other code leaves isPhoneNumberCollection as
														// it was, false by default, and the image is still
														// refreshed from it.
														if (validateCode == CODE_POLICY_NONE_TARGET_USER) {
															isPhoneNumberCollection = true;
														} else if (validateCode == CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER) {
															isPhoneNumberCollection = false;
														}

														setImageViewWithAgreementStatus(setSmsImageView.getId(), isPhoneNumberCollection);
														dismissLoadingDialog(true);
													} else {
														// An auth crash error is handed to the result
														// listener, and both dialogs close without the rows
														// being revealed.
														if (account.isAuthCrashError(validatePolicyResult.errorCode)) {
															if (resultListener != null)
																resultListener.onResult(validatePolicyResult);

															progressDialog.dismiss();
															NPPushSettingDialog.this.dismiss();
														} else {
															// Other errors reveal only the push row and show a
															// generic error toast.
															final Activity activity = NPPushSettingDialog.this.getActivity();
															activity.runOnUiThread(new Runnable() {
																@Override
																public void run() {
																	dismissLoadingDialog(false);
																	Toast.makeText(activity, localeManager.getString(R.string.npres_push_sms_error), Toast.LENGTH_SHORT).show();
																}
															});
														}
													}
												}
											}
										);
									} else {
										// With permission refused or no number found, the phone
										// row is still shown; a later tap on the toggle, with
										// status AGREE, repeats the lookup.
										dismissLoadingDialog(true);
									}
								}
							});
						} else {
							dismissLoadingDialog(false);
						}
					}
				});
			} else {
				dismissLoadingDialog(false);
			}
		}
	}

	/**
	 * Non-cancelable dialog showing the term title, an underlined link to the full terms and
	 * agree/disagree buttons. Either button records the choice locally, posts it to the server and
	 * closes the dialog.
	 */
	private void showPersonalInformationConsignmentDialog() {
		final Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				LayoutInflater inflater = activity.getLayoutInflater();
				final View innerView = inflater.inflate(R.layout.personal_info_consignment_alert_dialog, null);
				TextView title = innerView.findViewById(R.id.personal_info_consignment_title);
				Button agreeButton = innerView.findViewById(R.id.personal_info_consignment_agree);
				Button disagreeButton = innerView.findViewById(R.id.personal_info_consignment_disagree);
				TextView showTermsContents = innerView.findViewById(R.id.personal_info_consignment_contents);

				title.setText(personalInfoConsignmentTitle);
				SpannableString termsViewTitle = new SpannableString(activity.getResources().getString(R.string.npres_privacy_information_consigment_contents_view_btn));
				// Underlines the whole label so it reads as a link.
				termsViewTitle.setSpan(new UnderlineSpan(), 0, termsViewTitle.length(), 0);
				showTermsContents.setText(termsViewTitle);

				builder.setView(innerView)
						.setCancelable(false)
						.create();

				// show() returns the dialog that the agree and disagree buttons later dismiss.
				final AlertDialog alertDialog = builder.show();

				agreeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						privacyConsignedStatus = CODE_PERSONAL_INFO_CONSIGNMENT_AGREE;
						setPersonalInformationConsignmentStatus();
						alertDialog.dismiss();
					}
				});

				disagreeButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						privacyConsignedStatus = CODE_PERSONAL_INFO_CONSIGNMENT_DISAGREE;
						setPersonalInformationConsignmentStatus();
						alertDialog.dismiss();
					}
				});

				showTermsContents.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Terms page URL built from the server base, the fixed path and the term
						// id saved from the policy lookup.
						String url = NXToyRequestType.getPageServerURL() + "/term/text/" + personalInfoConsignmentId;

						NPWebDialogTitleBar webDialogTitleBar = NPWebDialogTitleBar.newInstance(personalInfoConsignmentTitle, url);
						webDialogTitleBar.show(getActivity().getFragmentManager(), "NPWebDialogTitleBar");
					}
				});
			}
		});
	}

	/**
	 * Posts the consent choice with an empty phone and method put. Once the reply arrives, the
	 * confirm dialog follows only when the stored choice is agree.
	 */
	private void setPersonalInformationConsignmentStatus() {
		Map<String, Object> data = new HashMap<>();

		data.put("phone", "");
		data.put("method", CODE_VALIDATE_POLICY_DATA_METHOD_PUT);
		data.put("isTermsAgree", privacyConsignedStatus);

		requestingCount++;
		account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, data, new NPListener() {
			@Override
			public void onResult(NXToyResult validatePolicyResult) {
				requestingCount--;
				if( privacyConsignedStatus == CODE_PERSONAL_INFO_CONSIGNMENT_AGREE ) {
					showPhoneNumberCollectionConfirmDialog();
				}
			}
		});
	}

	/**
	 * Non-cancelable confirm dialog. Its button runs the permission and number lookup, and on
	 * errorCode 0 sends put so collection switches on.
	 */
	private void showPhoneNumberCollectionConfirmDialog() {
		final Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				LayoutInflater inflater = activity.getLayoutInflater();
				final View innerView = inflater.inflate(R.layout.phone_number_collection_alert_dialog, null);
				Button confirmButton = innerView.findViewById(R.id.phone_number_collection_policy_confirm);

				builder.setView(innerView)
						.setCancelable(false)
						.create();

				final AlertDialog alertDialog = builder.show();

				confirmButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getPhoneNumber(new NPListener() {
							@Override
							public void onResult(NXToyResult result) {
								if (result.errorCode == 0) {
									validatePhoneNumberCollectionPolicy(CODE_VALIDATE_POLICY_DATA_METHOD_PUT, phoneNumberCollectionListener);
								} else {
									NXLog.debug("Disagree collection phone number or not found phone number.");
								}

								// Closes whatever the lookup returned, so a failure leaves the
								// user back on the settings screen.
								alertDialog.dismiss();
							}
						});
					}
				});
			}
		});
	}

	/**
	 * Requests READ_PHONE_STATE after a localized explanation, then reads the number. The listener
	 * gets errorCode 0 with the number, 93001 when the number is null or empty, or 92000 once the
	 * denial alert's button is pressed.
	 */
	private void getPhoneNumber(final NPListener listener) {
		final Activity activity = getActivity();
		String permissions[] = {Manifest.permission.READ_PHONE_STATE};
		int requestCode = 100001;
		final NXRuntimePermissionManager permissionManager = NXRuntimePermissionManager.getInstance();
		String descriptionMsg = String.format(localeManager.getString(R.string.npres_runtime_permission_message_before)
				, localeManager.getString(R.string.npres_runtime_permission_group_phone));

		requestingCount++;
		permissionManager.requestPermissions(activity
				, permissions
				, requestCode
				, descriptionMsg
				, new NXRuntimePermissionListener() {
					@Override
					public void onResult(int requestCode, String[] permissions, int[] grantResults) {
						requestingCount--;
						// Only the first result is checked, matching the single permission
						// requested.
						if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
							String phoneNumber = NXTelephonyUtil.getPhoneNumber(activity);

							if (phoneNumber != null && !phoneNumber.equals("")) {
								NXToyPhoneNumberResult phoneNumberResult = new NXToyPhoneNumberResult(0, "success", "");
								phoneNumberResult.result.phoneNumber = phoneNumber;

								if (listener != null)
									listener.onResult(phoneNumberResult);
							} else {
								NXLog.debug("Not found phone number");

								if (listener != null)
									listener.onResult(new NXToyPhoneNumberResult(93001, "Not found phone number", ""));
							}
						} else {
							// The denial alert counts as pending until its button is pressed, so
							// the settings dialog cannot be closed underneath it.
							requestingCount++;
							permissionManager.showPermissionAlert(activity
									, localeManager.getString(R.string.npres_runtime_permission_message_after)
									, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											requestingCount--;
											NXToyResult result = new NXToyResult();
											result.errorCode = 92000;
											result.errorText = localeManager.getString(R.string.npres_runtime_permission_denied_msg);
											result.errorDetail = localeManager.getString(R.string.npres_runtime_permission_denied_msg);

											NXLog.debug(result.toString());

											if (listener != null)
												listener.onResult(result);
										}
									}
							);
						}
					}
				}
		);
	}

	/**
	 * Reads the number from the device again instead of taking the one passed to getPhoneNumber's
	 * listener. Both listeners used here lower requestingCount.
	 */
	private void validatePhoneNumberCollectionPolicy(String method, NPListener listener) {
		HashMap<String, Object> validatePolicyParams = new HashMap<>();

		validatePolicyParams.put("phone", NXTelephonyUtil.getPhoneNumber(getActivity()));
		validatePolicyParams.put("method", method);

		requestingCount++;
		account.validatePolicy(CODE_POLICY_KOREA_COLLECTION_PHONE_NUMBER, validatePolicyParams, listener);
	}

	/**
	 * Handles the reply to setPushAgreement. requestTag tells which call finished: OnPush sets the
	 * check image on and OffPush sets it off, each taking createdAt for the message. A failure
	 * shows the server's errorText as a toast.
	 */
	private NPListener adPushAgreementListener = new NPListener() {
		@Override
		public void onResult(final NXToyResult result) {
			requestingCount--;
			NXLog.debug("agree push result : " + result.toString());

			final Activity activity = getActivity();

			if( result.errorCode == 0 ) {
				String pushStatusMsg = "";
				String date = "";

				// A success matching neither tag still shows an alert, built from an empty status
				// and date.
				if( result.requestTag == NXToyRequestType.OnPush.getCode() ) {
					pushStatusMsg = localeManager.getString(R.string.npres_push_receive_on);
					date = ((NXToyOnPushResult)result).result.createdAt;

					setImageViewWithAgreementStatus(setPushImageView.getId(), true);
				} else if( result.requestTag == NXToyRequestType.OffPush.getCode() ) {
					pushStatusMsg = localeManager.getString(R.string.npres_push_receive_off);
					date = ((NXToyOffPushResult)result).result.createdAt;

					setImageViewWithAgreementStatus(setPushImageView.getId(), false);
				}

				showAlertDialog(getAdPushAgreementResultText(result.errorCode, pushStatusMsg, date)
						, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if( resultListener != null )
									resultListener.onResult(result);
							}
						});
			} else {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, result.errorText, Toast.LENGTH_SHORT).show();
					}
				});
			}

			// Re-enables the toggle after every outcome, success or failure.
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setPushImageView.setEnabled(true);
				}
			});
		}
	};

	/**
	 * Handles put and delete replies. Success flips the local state, because the request always
	 * asked for the opposite of it, records the next allowed change time and shows an alert whose
	 * confirm passes the reply on. Failure shows errorText as a toast.
	 */
	private NPListener phoneNumberCollectionListener = new NPListener() {
		@Override
		public void onResult(final NXToyResult result) {
			requestingCount--;
			NXLog.debug("validate policy result : " + result.toString());

			if (result.errorCode == 0) {
				// the next change is allowed only after this time
				long nowDate = Long.valueOf(NXDateUtil.changeHour(NXDateUtil.getCurrentTimeFormat(DATE_FORMAT_TYPE_A), DATE_FORMAT_TYPE_A, DATE_HOUR_OF_DAY));
				String alertMsg;

				if (isPhoneNumberCollection) {
					isPhoneNumberCollection = false;
					alertMsg = localeManager.getString(R.string.npres_phone_collect_off_success);
				} else {
					isPhoneNumberCollection = true;
					alertMsg = localeManager.getString(R.string.npres_phone_collect_on_success);
				}

				setImageViewWithAgreementStatus(setSmsImageView.getId(), isPhoneNumberCollection);
				// Read by the phone toggle's click handler to block changes for the next 24 hours.
				commonPrefCtl.setPhoneNumberSaveTime(nowDate);

				showAlertDialog(alertMsg, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (resultListener != null)
							resultListener.onResult(result);
					}
				});
			} else {
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getActivity(), result.errorText, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	};

	/**
	 * For Korea, createdAt plus 9 hours is reformatted as yyyy-MM-dd, giving "[title]
	 * date\nstatus"; elsewhere the text is "[title]\nstatus". A nonzero errorCode returns the
	 * generic error string, although the caller only passes 0.
	 */
	private String getAdPushAgreementResultText(int errorCode, String pushStatusMsg, String date) {
		String alertMsg;

		if(errorCode == 0) {
			String serviceTitle = commonPrefCtl.getServiceTitle();

			if( localeManager.getCountry() == NXLocale.COUNTRY.Korea ) {
				String currentDate = NXDateUtil.formattedDate(NXDateUtil.changeHour(date, DATE_FORMAT_TYPE_A, UTC_KOREA), DATE_FORMAT_TYPE_A, DATE_FORMAT_TYPE_B);

				alertMsg = String.format("[%s] %s\n%s", serviceTitle, currentDate, pushStatusMsg);
			} else {
				alertMsg = String.format("[%s]\n%s", serviceTitle, pushStatusMsg);
			}
		} else {
			alertMsg = localeManager.getString(R.string.npres_push_sms_error);
		}

		return alertMsg;
	}

	/**
	 * Hides the loading dialog on the UI thread. The push row is always revealed, and the phone
	 * row only when the flag is true.
	 */
	private void dismissLoadingDialog(final boolean hasPhoneNumberCollectionPolicy) {
		Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				pushLinearLayout.setVisibility(View.VISIBLE);

				if (hasPhoneNumberCollectionPolicy) {
					smsLinearLayout.setVisibility(View.VISIBLE);
                }
			}
		});
	}

	/**
	 * Cancelable alert with the message in a text view and one confirm button. A null listener
	 * makes confirm just close it. Closing by back or an outside touch does not call the
	 * positive-button listener, so resultListener is not told in that case.
	 */
	private void showAlertDialog(final String resultMsg, final DialogInterface.OnClickListener onClickListener) {
		final Activity activity = getActivity();

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setView(NXUIUtil.makeTextView(activity, resultMsg, Gravity.NO_GRAVITY))
						.setCancelable(true)
						.setPositiveButton(localeManager.getString(R.string.confirm), onClickListener);

				Dialog dialog = builder.create();
				dialog = builder.show();
				dialog.setCanceledOnTouchOutside(true);
			}
		});
	}

	/**
	 * Picks the target by comparing the id passed in with each view's getId(); an id matching
	 * neither view changes nothing.
	 */
	private void setImageViewWithAgreementStatus(final int setImageViewType, final boolean agreeStatus) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (setImageViewType == setPushImageView.getId()) {
					if (agreeStatus) {
						setPushImageView.setImageResource(RES_IMAGE_CHECK_ON);
					} else {
						setPushImageView.setImageResource(RES_IMAGE_CHECK_OFF);
					}
				} else if (setImageViewType == setSmsImageView.getId()) {
					if (agreeStatus) {
						setSmsImageView.setImageResource(RES_IMAGE_CHECK_ON);
					} else {
						setSmsImageView.setImageResource(RES_IMAGE_CHECK_OFF);
					}
				}
			}
		});
	}
}
