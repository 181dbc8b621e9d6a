package com.a.a.a.a;

import android.content.Context;

/**
 * Stand-in for the analytics tracker that RadioMe calls. It keeps the calls' shape and sends
 * nothing anywhere.
 */
public final class h {

    private static final h instance = new h();

    public static h a() {
        return instance;
    }

    /** Starts a session for the account id. */
    public void a(String accountId, Context context) {
    }

    /** Records a page view. */
    public void a(String page) {
    }

    /** Sends what was recorded. */
    public void b() {
    }

    /** Ends the session. */
    public void d() {
    }
}
