/*
 * Result of a push agreement call: on success parseResult copies the reply's createdAt into
 * result, and getString throws JSONException when that key is missing.
 */
package kr.co.callalin.toy.api.result;

import org.json.JSONException;
import org.json.JSONObject;

public class NXToyOnPushResult extends NXToyResult {
	public final ResultSet result = new ResultSet();

	public static class ResultSet {
		/** When the agreement changed, yyyyMMddHHmmss in UTC. */
		public String createdAt;
	}

	@Override
	public void parseResult(JSONObject json) throws JSONException {
		result.createdAt = json.getString("createdAt");
	}
}
