package com.taobao.weex;

import android.app.Application;

/**
 * Stand-in for the Weex engine's WXEnvironment (not served, not rebuilt): the Application that
 * AppRuntime.initWeex was given.
 */
public class WXEnvironment {
    public static Application sApplication;

    public static Application getApplication() {
        return sApplication;
    }
}
