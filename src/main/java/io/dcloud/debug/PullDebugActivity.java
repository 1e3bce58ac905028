/*
 * Shows a full-screen splash-style screen with a status line while WebSocketService syncs
 * resources for a debug session, then relaunches the app entry activity. onCreate builds the
 * layout first, so the status view exists, and then binds the service with a copy of the launching
 * intent. The bind callback connects the binder with this activity as listener. success and fail
 * write the service's message into the status line on the main thread. reload relaunches
 * PandoraEntry with this intent's extras, and for uni-app projects it first restarts Weex, with a
 * 3-second fallback that relaunches and exits the process. onDestroy releases the current bind.
 */
package io.dcloud.debug;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import io.dcloud.PandoraEntry;
import io.dcloud.PdrR;
import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.util.AppRuntime;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.feature.internal.splash.SplashViewDBackground;
import io.dcloud.feature.localsr.R;

public class PullDebugActivity extends FragmentActivity implements WebSocketService.WSBinderListener {

    /**
     * Created on the main thread, so the runnables posted by the listener callbacks update the
     * TextView on the UI thread.
     */
    Handler mHandler = new Handler();
    TextView msgText;
    Intent pIntent;
    private ServiceConnection connection;
    private WebSocketService.WSBinder binder;
    /**
     * Replaced in onCreate by the "appid" extra. Bind callbacks reach the main thread only after
     * onCreate returns, so reload sees the value read here.
     */
    String appid="";
    /**
     * Fallback timer for the uni-app reload path.
     */
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        initLayout();
        checkPullService();
        appid = getIntent().getStringExtra("appid");
    }

    private void checkPullService() {
        pIntent = getIntent();
        runPullService(pIntent);
    }

    /**
     * A repeated launch of this activity runs the bind again with its intent, then releases the
     * earlier bind.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ServiceConnection earlier = connection;
        checkPullService();
        unbindService(earlier);
    }

    private void initLayout() {
        Window window = getWindow();
        // On API 19 to 25 the window simply goes full screen; above 25 the layout extends behind a
        // transparent status bar instead.
        if (Build.VERSION.SDK_INT >= 19 && Build.VERSION.SDK_INT <= 25) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            window.setAttributes(attributes);
        } else if (Build.VERSION.SDK_INT > 25) {
            int visibility = window.getDecorView().getSystemUiVisibility();
            visibility |= (View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.getDecorView().setSystemUiVisibility(visibility);
            //当 SDK 版本大于 25 时，必须把状态栏设置为透明。否则会使用默认的半透明状态栏，无法达到侵占目的
            window.setStatusBarColor(Color.TRANSPARENT);
            /**
             * 旧版本用沉浸式模式该配置隐藏状态栏，当前版本，该布局会打开对刘海区域的的显示
             * 适配9的刘海屏时，我们选择侵占刘海。所以采用WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
             */
            if (Build.VERSION.SDK_INT >= 28) {
                View decorView = getWindow().getDecorView();
                WindowInsets rootWindowInsets = decorView.getRootWindowInsets();
                // getRootWindowInsets returns null while the decor view is not attached to a
                // window, and in that case the cutout mode is left unchanged.
                if (rootWindowInsets != null) {
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                    window.setAttributes(lp);
                }
            }
        }
        // The app name string and icon drawable are looked up by resource name through PdrR.
        SplashViewDBackground splashViewDBackground = new SplashViewDBackground(this, null, getString(PdrR.getInt(this, "string", "app_name")), false);
        splashViewDBackground.setImageBitmap(BitmapFactory.decodeResource(getResources(), PdrR.getInt(this, "drawable", "icon")));

        View view = LayoutInflater.from(this).inflate(R.layout.dcloud_pull_activity_layout, null);
        msgText = view.findViewById(R.id.pull_msg);
        // The loop keeps the last TextView child of the splash view, and its id and top margin are
        // used to place the status view.
        int childCount = splashViewDBackground.getChildCount();
        TextView appNameTV = null;
        for (int i = 0; i < childCount; i++) {
            View childAt = splashViewDBackground.getChildAt(i);
            if (childAt instanceof TextView) {
                appNameTV = (TextView) childAt;
            }
        }
        RelativeLayout.LayoutParams appNameLayoutParams = (RelativeLayout.LayoutParams) appNameTV.getLayoutParams();
        // The status view is centred and placed below the app name with the same top margin; for
        // example, a name with topMargin 40 puts the status 40 below the name.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layoutParams.addRule(RelativeLayout.BELOW, appNameTV.getId());
        layoutParams.topMargin = appNameLayoutParams.topMargin;
        splashViewDBackground.addView(view, layoutParams);
        setContentView(splashViewDBackground);
    }


    private void runPullService(Intent pIntent) {
        runPullLoading();
        String ip = pIntent.getStringExtra("ip");
        String port = pIntent.getStringExtra("port");
        // Copying the launching intent passes every extra to the service, not only ip and port.
        // The ip and port read above are captured for connect.
        Intent intent = new Intent(pIntent);
        intent.setClassName(this, "io.dcloud.debug.WebSocketService");

        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                binder = (WebSocketService.WSBinder) iBinder;
                binder.connect(ip, port, PullDebugActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                binder = null;
            }
        };
        bindService(intent, connection, BIND_AUTO_CREATE);
    }


    private void runPullLoading() {
        if (msgText != null) {
            // Initial status text, shown until the service reports success or failure.
            msgText.setText("资源同步中...");
        }

    }

    @Override
    public void overridePendingTransition(int enterAnim, int exitAnim) {
        // Whatever animations are requested, this activity always passes 0 and 0, so its
        // transitions run without animation.
        super.overridePendingTransition(0, 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connection != null) {
            // Releases the current bind; binds replaced in onNewIntent were already released
            // there.
            unbindService(connection);
        }
    }

    @Override
    public void success(final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                msgText.setText(msg);
            }
        });
    }

    @Override
    public void fail(int failType, final String msg) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                msgText.setText(msg);
            }
        });
    }

    @Override
    public void reload(String reloadType, final String projectType, String fileItem) {
        switch (reloadType) {
            case Constant.REFRESH_TYPE_RESTART:
                // After one second it tells the service the app started, if the binder is still
                // alive. It then launches PandoraEntry in a new task with this intent's extras and
                // exits the process.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (binder != null && binder.isBinderAlive()) {
                            binder.sendLog(Constant.APPLICATION_STARTED);
                        }
                        Intent intent = new Intent(PullDebugActivity.this, PandoraEntry.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtras(PullDebugActivity.this.getIntent());
                        PullDebugActivity.this.startActivity(intent);
                        Runtime.getRuntime().exit(0);
                    }
                }, 1000);
                break;
            case Constant.REFRESH_TYPE_RELOAD:
                // Dex loading and Weex setup run synchronously in the callback, before any of the
                // posted work below.
                AppRuntime.loadDex(getApplication());
                AppRuntime.initWeex(getApplication());
                // The "application started" log is sent one second later, independent of which
                // relaunch path runs.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (binder != null && binder.isBinderAlive()) {
                            binder.sendLog(Constant.APPLICATION_STARTED);
                        }
                    }
                }, 1000);

                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if(projectType.equals(Constant.PROJECT_TYPE_UNIAPP)){
                            // isFirstRun is cleared before Weex is restarted with this session's
                            // appid.
                            BaseInfo.isFirstRun= false;
                            AppRuntime.restartWeex(getApplication(), new ICallBack() {
                                @Override
                                public Object onCallBack(int pType, Object pArgs) {
                                    // "debug_restart" is set before this intent's extras are
                                    // copied in, so an extra of the same name from this intent
                                    // replaces it.
                                    Intent intent = new Intent(PullDebugActivity.this, PandoraEntry.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtra("debug_restart", true);
                                    intent.putExtras(PullDebugActivity.this.getIntent());
                                    PullDebugActivity.this.startActivity(intent);
                                    PullDebugActivity.this.finish();
                                    return null;
                                }
                            },appid);
                            // Fallback in case the restart callback has not run within 3 seconds.
                            // If it already finished this activity, onFinish returns early;
                            // otherwise it relaunches PandoraEntry and exits the process.
                            countDownTimer = new CountDownTimer(3000, 3000) {
                                @Override
                                public void onTick(long l) {

                                }

                                @Override
                                public void onFinish() {
                                    if (isFinishing()||isDestroyed()) {//判断下activity是否还存在 不存在就中断
                                        return;
                                    }
                                    Intent intent = new Intent(PullDebugActivity.this, PandoraEntry.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                    intent.putExtras(PullDebugActivity.this.getIntent());
                                    PullDebugActivity.this.startActivity(intent);
                                    Runtime.getRuntime().exit(0);
                                }
                            };
                            countDownTimer.start();
                        }else {
                            // Projects that are not uni-app relaunch at once and only finish this
                            // activity, leaving the process running.
                            Intent intent = new Intent(PullDebugActivity.this, PandoraEntry.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtras(PullDebugActivity.this.getIntent());
                            PullDebugActivity.this.startActivity(intent);
                            PullDebugActivity.this.finish();
                        }
                    }
                });
                break;
        }
    }
}
