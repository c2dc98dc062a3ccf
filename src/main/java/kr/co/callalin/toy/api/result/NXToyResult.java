/*
 * Base result handed to listeners, carrying an error code, text and detail plus a request tag that
 * neither constructor sets. parseResult is a no-op hook that subclasses override to read their own
 * payload. toString prints the concrete class name with all four fields.
 */
package kr.co.callalin.toy.api.result;

import org.json.JSONException;
import org.json.JSONObject;

public class NXToyResult {
	public int errorCode;
	public String errorText;
	public String errorDetail;
	public int requestTag;

	public NXToyResult() {
	}

	public NXToyResult(int errorCode, String errorText, String errorDetail) {
		this.errorCode = errorCode;
		this.errorText = errorText;
		this.errorDetail = errorDetail;
	}

	/**
	 * Reads the "result" object of a successful answer; subclasses with a result override it.
	 */
	public void parseResult(JSONObject result) throws JSONException {
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{errorCode=" + errorCode + ", errorText=" + errorText
				+ ", errorDetail=" + errorDetail + ", requestTag=" + requestTag + "}";
	}
}
