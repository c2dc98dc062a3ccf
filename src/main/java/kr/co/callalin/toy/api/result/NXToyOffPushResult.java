package kr.co.callalin.toy.api.result;

/**
 * Carries the same result as turning push on.
 */
public class NXToyOffPushResult extends NXToyOnPushResult {
}
