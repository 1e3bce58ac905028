/*
 * Tests LocalServer2 against the loopback debug server. Console lines logged through
 * AppConsoleLogUtil come back as messages with contents.logStr. Server commands become events on
 * netMgr, broadcasts, retries of a lost connection and toasts. Each test queues the server's
 * messages in server.toSend before calling start, then reads what the device sent with next and
 * checks the events list that netMgr fills. Connection state is read from the shadow application's
 * bound and unbound service connections.
 */
package io.dcloud.common.util.net.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.fastjson.JSON;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.util.AppConsoleLogUtil;
import io.dcloud.common.util.AppRuntime;
import io.dcloud.debug.SessionTest;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocalServer2Test extends SessionTest {
    /**
     * Each event as 'type action args', e.g. 'WindowMgr 14 pages/a'.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Records every event and answers each with null.
     */
    private final AbsMgr netMgr = new AbsMgr() {
        @Override
        public Context getContext() {
            return app;
        }

        @Override
        public Object processEvent(MgrType pEventType, int pEventAction, Object pArgs) {
            events.add(pEventType + " " + pEventAction + " " + pArgs);
            return null;
        }
    };

    /**
     * Binds WebSocketService before LocalServer2 starts so its bind is answered; port may be null
     * to test the missing-parameter path.
     */
    private LocalServer2 start(String port) {
        bindWebSocketService(new Intent().putExtra("ip", "127.0.0.1").putExtra("port", port));
        LocalServer2 localServer = new LocalServer2(netMgr, Robolectric.setupActivity(PandoraEntry.class), "127.0.0.1", port);
        localServer.start();
        return localServer;
    }

    /**
     * Reads contents.logStr; it is null for a message with contents but no logStr, and a message
     * without contents throws here.
     */
    private String logStr(String message) {
        return JSON.parseObject(message).getJSONObject("contents").getString("logStr");
    }

    @Test
    public void forwardsConsoleLinesAndActsOnReloadAndDebug() throws Exception {
        AppRuntime.initWeex(app);
        List<String> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getStringExtra("debugging_info"));
            }
        }, new IntentFilter("WEEX_DEBUG_START_WAITING_CONNECT"));
        // The debug command should raise one broadcast; the reload that follows ends the loop
        // below.
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'debug','debugPath':'ws://x','fileinfo':[]}}"));
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'reload','fileinfo':[]}}"));
        start(port());
        // Skips the first message the device sends.
        next(0);
        AppConsoleLogUtil.i("tag", "msg");
        List<String> got = new ArrayList<>();
        // Collects messages until the reload's 'AppMgr 27 null' event arrives; String.valueOf
        // keeps answers without a logStr as 'null'.
        while (!events.contains("AppMgr 27 null")) {
            got.add(String.valueOf(logStr(next(100))));
        }
        // Console lines are sent as tag, space, colon, message.
        assertTrue(got.contains("tag :msg"));
        // Only the debug command broadcasts, and its debugging_info is the debugPath.
        assertEquals(List.of("ws://x"), broadcasts);
    }

    @Test
    public void currentOpensThePathsWithoutTheLeadingSlash() throws Exception {
        Files.write(www.newFile("a.js").toPath(), "a".getBytes());
        // Two files in 'js/', both downloaded from a.js.
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'current','fileinfo':["
                + "{'action':'writeFile','name':'a.js','path':'js/','sourcePath':'" + url("a.js") + "'},"
                + "{'action':'writeFile','name':'b.js','path':'js/','sourcePath':'" + url("a.js") + "'}]}}"));
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'current','associatePaths':'/pages/a','fileinfo':[]}}"));
        start(port());
        for (int i = 0; i < 5; i++) {
            next(0);
        }
        ShadowLooper.idleMainLooper();
        // One WindowMgr 14 event per command: file paths are joined with '|' and the leading slash
        // of associatePaths is dropped.
        assertEquals(List.of("WindowMgr 14 js/a.js|js/b.js", "WindowMgr 14 pages/a"), events);
    }

    @Test
    public void aDroppedConnectionIsRetriedWhileTheCounterLasts() throws Exception {
        String closedPort = port();
        // With the server gone, every connection attempt on this port fails.
        server.shutdown();
        LocalServer2 localServer = start(closedPort);
        // ten retries, 5 s apart, each releasing the bind before it, then none for another 30 s
        for (int i = 0, quiet = 0; i < 1000 && quiet < 60; i++) {
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            // The quiet count resets while fewer than ten binds have been released. The loop stops
            // 60 steps, 30 s of looper time, after the tenth release, or after 1000 steps.
            quiet = shadowOf(app).getUnboundServiceConnections().size() < 10 ? 0 : quiet + 1;
        }
        assertEquals(10, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        // With the retry count spent, a new failure schedules nothing: no bind is released within
        // 6 s.
        localServer.fail(3, "closed");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(10, shadowOf(app).getUnboundServiceConnections().size());
        // A success restores the retries, so the next failure releases one more bind, giving 11.
        localServer.success("");
        localServer.fail(3, "closed");
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(11, shadowOf(app).getUnboundServiceConnections().size());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void stopEndsTheForwarding() throws Exception {
        LocalServer2 localServer = start(port());
        next(0);
        AppConsoleLogUtil.i("tag", "before");
        assertEquals("tag :before", logStr(next(0)));
        localServer.stop();
        AppConsoleLogUtil.i("tag", "after");
        // After stop, nothing arrives within 500 ms even though a line was logged.
        assertNull(server.received.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void paramAndProcessFailuresAreToasted() throws Exception {
        // A null port is refused with the toast 'ip or port must not be empty'.
        start(null);
        ShadowLooper.idleMainLooper();
        assertEquals("ip或者port不能为空", ShadowToast.getTextOfLatestToast());
        // none.js is not served, so its download fails with 404 and that error is toasted.
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'current','fileinfo':["
                + "{'action':'writeFile','name':'a.js','path':'','sourcePath':'" + url("none.js") + "'}]}}"));
        start(port());
        next(0);
        next(0);
        ShadowLooper.idleMainLooper();
        assertEquals("download error code is 404", ShadowToast.getTextOfLatestToast());
    }
}
