/*
 * Single-method callback through which an NXToyResult, or any subclass of it, is delivered.
 */
package kr.co.callalin.toy.listener;

import kr.co.callalin.toy.api.result.NXToyResult;

public interface NPListener {
	void onResult(NXToyResult result);
}
