// Stand-in for the anti-cheat client: its licence check always refuses, so it never starts and has no cookie to give.
package com.wellbia.xigncode;

import android.app.Activity;

public class XigncodeClient {
    /** Answered by initialize for every key: no licence server can be reached here. */
    public static final int E_LICENSE_REFUSED = 0xE0191005;

    private static final XigncodeClient instance = new XigncodeClient();

    private XigncodeClientSystem.Callback callback;
    private String userInfo;
    private boolean paused;

    public static XigncodeClient getInstance() {
        return instance;
    }

    public int initialize(Activity activity, String licenseKey, String param, XigncodeClientSystem.Callback callback) {
        this.callback = callback;
        return E_LICENSE_REFUSED;
    }

    public int cleanup() {
        callback = null;
        userInfo = null;
        return 0;
    }

    public int onPause() {
        paused = true;
        return 0;
    }

    public int onResume() {
        paused = false;
        return 0;
    }

    public int setUserInfo(String userInfo) {
        this.userInfo = userInfo;
        return 0;
    }

    public String getCookie2(String seed) {
        return null;
    }
}
