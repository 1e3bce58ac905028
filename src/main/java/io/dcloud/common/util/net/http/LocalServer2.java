/*
 * Connects the running app to a debug WebSocket service and acts on what that service reports.
 * start binds WebSocketService with the stored ip and port. Once the bind completes, it asks the
 * binder to connect with this object as the listener, and it forwards console log lines to the
 * binder. The listener callbacks share the binder, the retry timer and the retry budget. success
 * clears any pending retry, fail on a socket error schedules a 5-second retry that unbinds and
 * rebinds, and reload restarts, reloads, opens a page or starts Weex debugging. A start should be
 * paired with a stop, because stop releases the bind and the log watcher.
 */
package io.dcloud.common.util.net.http;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taobao.weex.WXEnvironment;

import io.dcloud.EntryProxy;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.adapter.util.PlatformUtil;
import io.dcloud.common.util.AppConsoleLogUtil;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.debug.Constant;
import io.dcloud.debug.WebSocketService;

public class LocalServer2 implements IServer, WebSocketService.WSBinderListener {
    private ServiceConnection connection;
    private AbsMgr mNetMgr = null;
    private WebSocketService.WSBinder binder;
    private Activity context;
    private String ip;
    private String port;
    private CountDownTimer countDownTimer;
    /**
     * Retry budget: each retry timer's onFinish lowers it by one and success restores it to 10.
     * With ten failed rounds in a row it reaches 0, so the eleventh socket failure only resets the
     * binder and schedules nothing.
     */
    private int countOfReconnect = 10;//重连最大次数


    public LocalServer2(AbsMgr pNetMgr, Activity context,String ip,String port) {
        mNetMgr = pNetMgr;
        this.context = context;
        this.ip = ip;
        this.port = port;
    }

    /**
     * Binding is asynchronous, so binder stays null until onServiceConnected runs, and log lines
     * arriving before then are dropped by the watcher's null check.
     */
    public void start() {
        Intent intent = new Intent();
        intent.setClassName(mNetMgr.getContext(), "io.dcloud.debug.WebSocketService");
        intent.putExtra("ip", ip);
        intent.putExtra("port", port);

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                binder = (WebSocketService.WSBinder) iBinder;
                // Connect is issued only once the bind completes, so every later success, fail and
                // reload callback for this socket arrives on this object.
                binder.connect(ip, port, LocalServer2.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                binder = null;
            }
        };

        mNetMgr.getContext().bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // Each console line is sent as "tag :msg"; for example, tag "app" with msg "hi" becomes
        // "app :hi".
        AppConsoleLogUtil.setWatcher(new AppConsoleLogUtil.DCAPPLogWatcher() {
            @Override
            public void i(String tag, String msg) {
                if (binder != null) {
                    binder.sendLog(String.format("%s :%s",tag,msg));
                }
            }
        });
    }

    public void stop() {
        if (connection != null) {
            mNetMgr.getContext().unbindService(connection);
        }
        // Clearing the watcher stops log forwarding, and a later start installs a fresh one.
        AppConsoleLogUtil.setWatcher(null);
    }


    @Override
    public void success(String msg) {
        Log.d("aaa", "success()连接成功");
        // Cancelling the pending retry keeps a late timer from resetting the binder and rebinding
        // after the connection has already succeeded.
        if(countDownTimer!=null){
            countDownTimer.cancel();
            countDownTimer=null;
        }
        //重连次数重置 等待下一次可能的服务器关闭
        countOfReconnect = 10;
    }

    @Override
    public void fail(int failType, String msg) {
        switch (failType) {
            case Constant.FAIL_TYPE_WS:
                Log.d("aaa", "fail() 连接失败");
                if (countOfReconnect == 0) {
                    //在服务器端重启后 断开重连节目
                    binder.reset();
                    return;
                }
                // CountDownTimer needs a Looper on the thread that creates it, so it is built on
                // the main looper whatever thread fail runs on.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Interval and total are both 5000 ms, so onTick does nothing and onFinish
                        // fires once after five seconds.
                        countDownTimer = new CountDownTimer(1000 * 5, 1000 * 5) {

                            @Override
                            public void onTick(long l) {
                            }

                            @Override
                            public void onFinish() {
                                countOfReconnect--;
                                //在服务器端重启后 断开重连节目
                                binder.reset();
                                if (ip != null && port != null) {
                                    // stop() releases the earlier bind, then start() binds again
                                    // and installs a new watcher; connect is then issued from
                                    // onServiceConnected.
                                    LocalServer2.this.stop();
                                    LocalServer2.this.start();
                                }
                            }
                        };
                        countDownTimer.start();

                    }
                });

                break;
            case Constant.FAIL_TYPE_PARAM:
            case Constant.FAIL_TYPE_PROCESS:
                // Parameter and process failures are not retried; the service's message is only
                // shown and logged.
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                Log.d("aaa", "fail()" + msg);
                break;
        }

    }

    @Override
    public void reload(String reloadType, String projectType, String msg) {
        switch (reloadType) {
            case Constant.REFRESH_TYPE_RESTART:
                // The default boot app and a string derived from it are fetched through core event
                // dispatch. If the string is non-empty, it rides along as "load_dex_direct_info"
                // in the extras copied into the relaunch intent.
                IApp app = (IApp)  EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.AppMgr, 28, BaseInfo.sDefaultBootApp);
                String direct = (String) EntryProxy.getInstnace().getCoreHandler().dispatchEvent(IMgr.MgrType.WindowMgr, 81, app);
                PackageManager pm = context.getPackageManager();
                Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
                if (!PdrUtil.isEmpty(direct)) {
                    context.getIntent().putExtra("load_dex_direct_info", direct);
                }
                // The launch intent takes every extra of the current intent and starts a new task.
                // The process then exits, so the app comes back up in a fresh process.
                intent.putExtras(context.getIntent());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                Runtime.getRuntime().exit(0);
                break;
            case Constant.REFRESH_TYPE_RELOAD:
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The reload event is posted to the main thread, whatever thread delivered
                        // this callback.
                        mNetMgr.processEvent(IMgr.MgrType.AppMgr, 27, null);
                    }
                });
                break;
            case Constant.REFRESH_TYPE_CURRENT:
                if (TextUtils.isEmpty(msg)) {
                    return;
                }
                // A leading slash is stripped before the path is handed to the window manager, so
                // "/pages/index" becomes "pages/index".
                String param = msg;
                if (param.startsWith("/")) {
                    param = param.substring(1);
                }
                String finalParam = param;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        mNetMgr.processEvent(IMgr.MgrType.WindowMgr, 14, finalParam);
                    }
                });

                break;
            case Constant.REFRESH_TYPE_DEBUG:
                if (PdrUtil.isEmpty(msg)) {
                    return;
                }
                
                // The debug info is broadcast locally and also passed to
                // WeexDevtoolImpl.initDebugEnvironment with the application.
                Intent debugIntent = new Intent("WEEX_DEBUG_START_WAITING_CONNECT");
                debugIntent.putExtra("debugging_info", msg);
                LocalBroadcastManager
                        .getInstance(WXEnvironment.getApplication())
                        .sendBroadcast(debugIntent);
                
                // The call is made by reflection on the class name, so this class has no
                // compile-time dependency on that devtool class.
                PlatformUtil.invokeMethod("io.dcloud.feature.weex.WeexDevtoolImpl", "initDebugEnvironment", null, new Class[]{Application.class, String.class}, new Object[]{context.getApplication(), msg});
                break;
        }
    }


}
