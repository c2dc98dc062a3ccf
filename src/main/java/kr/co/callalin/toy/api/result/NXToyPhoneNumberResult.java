/*
 * A result holding a phone number, built directly from its error code, text and detail.
 */
package kr.co.callalin.toy.api.result;

public class NXToyPhoneNumberResult extends NXToyResult {
	public final ResultSet result = new ResultSet();

	public static class ResultSet {
		public String phoneNumber;
	}

	public NXToyPhoneNumberResult(int errorCode, String errorText, String errorDetail) {
		super(errorCode, errorText, errorDetail);
	}
}
