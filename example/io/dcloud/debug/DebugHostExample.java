/*
 * Runs three host-side scenarios under Robolectric and prints what happens instead of asserting
 * it. pullDebug and localServer build a DebugServer that serves files from -Dwww. Both call
 * bindWebSocketService before the code under test asks for the service, so its bindService gets
 * the service's own binder. Each scenario then alternates advancing the main looper with real
 * sleeps, printing status text, started activities, toasts, broadcasts or console log lines as
 * they appear. pullDebug and pullService end by listing the files written, through printFiles.
 */
package io.dcloud.debug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import debugserver.DebugServer;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.util.AppConsoleLogUtil;
import io.dcloud.common.util.AppRuntime;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.net.http.LocalServer2;
import io.dcloud.feature.localsr.R;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * Plays the host app's part, run only by name (see README.md): the debug server stand-in on
 * 127.0.0.1:-Dport sends the lines of -Dmessages and serves -Dwww; localServer writes the
 * -Dconsole lines (split by ";") through the host's console; pullService copies -Dsrc to -Ddest.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugHostExample {
    /**
     * The Robolectric application, shared by the scenario and by every intent, service and
     * activity it builds.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as text because it goes into intent extras as is; it is parsed only for server.start,
     * so a non-numeric -Dport fails there.
     */
    private final String port = System.getProperty("port", "8877");

    @Test
    public void pullDebug() throws Exception {
        // Runs the host's dex search first; HostStartTest shows that when the boot app's
        // classes.dex exists, the first call throws under Robolectric.
        DexSwap.loadDex(app);
        DebugServer server = new DebugServer(new File(System.getProperty("www", ".")));
        // -Dmessages is required here: Paths.get of null throws before the server starts. Each
        // line of the file is queued as one message.
        server.toSend.addAll(Files.readAllLines(Paths.get(System.getProperty("messages"))));
        server.start(Integer.parseInt(port));
        Intent intent = new Intent(app, PullDebugActivity.class).putExtra("ip", "127.0.0.1").putExtra("port", port).putExtra("appid", System.getProperty("appid"));
        // Done before the activity is built so that any bind it makes to WebSocketService is
        // answered with the service's binder.
        bindWebSocketService(intent);
        ActivityController<PullDebugActivity> activity = Robolectric.buildActivity(PullDebugActivity.class, intent).create();
        // Printed once before start, then again by the watcher below on each later change.
        TextView status = activity.get().findViewById(R.id.pull_msg);
        System.out.println("status: " + status.getText());
        status.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                System.out.println("status: " + s);
            }
        });
        activity.start().resume();
        // Fifty steps of 100 ms looper time plus a 100 ms real sleep each, so about 5 s of looper
        // time; the sleep lets work on other threads progress between steps.
        for (int i = 0; i < 50; i++) {
            // getNextStartedActivity takes one intent per step, so activities started together are
            // printed over the following steps.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                System.out.println("started: " + started.getComponent().getClassName() + " " + started.getExtras());
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        // The synced app folder is apps/<appid>/www under the parent of the external files
        // directory, the same place PullDebugActivityTest checks.
        printFiles(new File(app.getExternalFilesDir(null).getParentFile(), "apps/" + System.getProperty("appid") + "/www"));
        server.shutdown();
    }

    @Test
    public void localServer() throws Exception {
        // Prepares the Weex runtime first, as LocalServer2Test does before expecting the
        // WEEX_DEBUG_START_WAITING_CONNECT broadcast.
        AppRuntime.initWeex(app);
        ComponentName launcher = new ComponentName(app, PandoraEntry.class);
        // Registers PandoraEntry in the shadow package manager as the MAIN/LAUNCHER activity, so a
        // launcher lookup during the scenario resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("broadcast: " + intent.getAction() + " " + intent.getStringExtra("debugging_info"));
            }
        }, new IntentFilter("WEEX_DEBUG_START_WAITING_CONNECT"));
        DebugServer server = new DebugServer(new File(System.getProperty("www", ".")));
        // Without -Dmessages nothing listens on the port; LocalServer2Test shows the connection is
        // then retried on a timer.
        if (System.getProperty("messages") != null) {
            server.toSend.addAll(Files.readAllLines(Paths.get(System.getProperty("messages"))));
            server.start(Integer.parseInt(port));
        }
        bindWebSocketService(new Intent().putExtra("ip", "127.0.0.1").putExtra("port", port));
        // Stands in for the network manager: every event is printed and answered with null.
        AbsMgr netMgr = new AbsMgr() {
            @Override
            public Context getContext() {
                return app;
            }

            @Override
            public Object processEvent(MgrType pEventType, int pEventAction, Object pArgs) {
                System.out.println("event: " + pEventType + " " + pEventAction + " " + pArgs);
                return null;
            }
        };
        // Sends Android log calls to standard output so the host's own logging shows alongside the
        // printed lines.
        ShadowLog.stream = System.out;
        LocalServer2 localServer = new LocalServer2(netMgr, Robolectric.setupActivity(PandoraEntry.class), "127.0.0.1", port);
        localServer.start();
        int toasts = 0;
        // Ten steps per second of -Dseconds; the default 5 gives 50 steps of 100 ms.
        for (int i = 0; i < 10 * Integer.parseInt(System.getProperty("seconds", "5")); i++) {
            // At step 10, after about 1 s, each ';'-separated -Dconsole part is logged under tag
            // console; with no -Dconsole the split of the empty string yields one empty line.
            if (i == 10) {
                for (String line : System.getProperty("console", "").split(";")) {
                    AppConsoleLogUtil.i("console", line);
                }
            }
            // Only the latest toast text is available, so two toasts shown within one step print
            // just the second.
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
        localServer.stop();
        server.shutdown();
    }

    @Test
    public void pullService() throws Exception {
        // Without -Dsrc the intent carries no paths, and HostStartTest shows the service then logs
        // 'nativeApp pull fail'.
        Intent intent = new Intent(app, PullService.class);
        if (System.getProperty("src") != null) {
            intent.putExtra("srcPath", System.getProperty("src")).putExtra("destPath", System.getProperty("dest"));
        }
        Robolectric.buildService(PullService.class, intent).create().startCommand(0, 1);
        CountDownLatch copied = new CountDownLatch(1);
        // Queues a countdown on ThreadPool's single thread and waits up to 30 s for it to run; a
        // timeout is not reported and the logs are printed anyway.
        ThreadPool.self().addSingleThreadTask(copied::countDown);
        copied.await(30, TimeUnit.SECONDS);
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("console")) {
            System.out.println("console: " + item.msg);
        }
        if (System.getProperty("dest") != null) {
            printFiles(new File(System.getProperty("dest")));
        }
    }

    /**
     * A missing or non-directory path prints nothing; otherwise every regular file is printed
     * relative to dir, e.g. dir/js/a.js as 'file: js/a.js'. The walk stream is closed by
     * try-with-resources.
     */
    private static void printFiles(File dir) throws IOException {
        if (!dir.isDirectory()) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("file: " + dir.toPath().relativize(f)));
        }
    }

    /** Does for the bind of WebSocketService what Android would: the service's own binder. */
    static void bindWebSocketService(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created with the same intent, so onBind sees the same ip and port extras
        // the client passed.
        WebSocketService service = Robolectric.buildService(WebSocketService.class, intent).create().get();
        // From here on, a bindService to WebSocketService's component is answered with this
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class), service.onBind(intent));
    }
}
