/*
 * Plain data holder for one policy parsed by NXToyPolicyResult: its code, agreement state and a
 * list of titled terms that starts empty.
 */
package kr.co.callalin.toy.api.result.model;

import java.util.ArrayList;
import java.util.List;

public class NXToyPolicy {
	public int code;
	/** 0 not asked, 1 agreed, 2 disagreed. */
	public int isTermsAgree;
	public List<Term> terms = new ArrayList<>();

	public static class Term {
		public int termID;
		public String title;
	}
}
