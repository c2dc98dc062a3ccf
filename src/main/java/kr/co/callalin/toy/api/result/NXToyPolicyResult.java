/*
 * Parses the "result" object of a policy answer into NXToyPolicy entries, each with its code,
 * agreement state and titled terms. Entries are appended to the final result set, so calling
 * parseResult twice on one instance accumulates both answers.
 */
package kr.co.callalin.toy.api.result;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kr.co.callalin.toy.api.result.model.NXToyPolicy;

public class NXToyPolicyResult extends NXToyResult {
	public final ResultSet result = new ResultSet();

	public static class ResultSet {
		public List<NXToyPolicy> policy = new ArrayList<>();
	}

	@Override
	public void parseResult(JSONObject json) throws JSONException {
		// Missing or mistyped keys here or below throw JSONException, and any policies already
		// added stay in the list.
		JSONArray policies = json.getJSONArray("policy");

		for (int i = 0; i < policies.length(); i++) {
			JSONObject item = policies.getJSONObject(i);
			JSONArray terms = item.getJSONArray("terms");
			NXToyPolicy policy = new NXToyPolicy();

			policy.code = item.getInt("code");
			policy.isTermsAgree = item.getInt("isTermsAgree");

			for (int j = 0; j < terms.length(); j++) {
				NXToyPolicy.Term term = new NXToyPolicy.Term();
				term.termID = terms.getJSONObject(j).getInt("termID");
				term.title = terms.getJSONObject(j).getString("title");
				policy.terms.add(term);
			}
			result.policy.add(policy);
		}
	}
}
