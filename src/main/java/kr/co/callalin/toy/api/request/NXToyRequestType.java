package kr.co.callalin.toy.api.request;

/**
 * The account server's requests: code (the result's requestTag) and path.
 */
public enum NXToyRequestType {
	/**
	 * OnPush and OffPush share a path; the code and the agree value in the body tell them apart.
	 */
	OnPush(1101, "/push"),
	OffPush(1102, "/push"),
	/**
	 * A path ending in '/' takes the request param as its last segment.
	 */
	GetPolicy(1201, "/policy/"),
	ValidatePolicy(1202, "/policy/validate/");

	/**
	 * volatile, so a change made by setServerURL is seen by the request thread.
	 */
	private static volatile String serverURL = "https://toy.account.example";

	private final int code;
	private final String path;

	NXToyRequestType(int code, String path) {
		this.code = code;
		this.path = path;
	}

	public int getCode() {
		return code;
	}

	public String getPath() {
		return path;
	}

	public static String getServerURL() {
		return serverURL;
	}

	/**
	 * The address is 'https://toy.account.example' by default; this changes it.
	 */
	public static void setServerURL(String serverURL) {
		NXToyRequestType.serverURL = serverURL;
	}

	/**
	 * Pages such as the terms text are served by the account server itself.
	 */
	public static String getPageServerURL() {
		return serverURL;
	}
}
