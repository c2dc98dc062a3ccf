/*
 * Result whose payload is a single integer "code", which parseResult copies into result.code; a
 * missing or non-integer code throws JSONException.
 */
package kr.co.callalin.toy.api.result;

import org.json.JSONException;
import org.json.JSONObject;

public class NXToyValidatePolicyResult extends NXToyResult {
	public final ResultSet result = new ResultSet();

	public static class ResultSet {
		public int code;
	}

	@Override
	public void parseResult(JSONObject json) throws JSONException {
		result.code = json.getInt("code");
	}
}
