package io.dcloud.common.util;

import android.app.Application;

import com.taobao.weex.WXEnvironment;

import io.dcloud.common.DHInterface.ICallBack;

/**
 * Stand-in for the host app runtime's AppRuntime (not served, not rebuilt): no dex or Weex engine
 * runs here; initWeex keeps the Application for WXEnvironment and restartWeex calls back at once.
 */
public class AppRuntime {
    public static void loadDex(Application application) {
    }

    public static void initWeex(Application application) {
        WXEnvironment.sApplication = application;
    }

    public static void restartWeex(Application application, ICallBack callBack, String appid) {
        callBack.onCallBack(0, appid);
    }
}
