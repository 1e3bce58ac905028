package io.dcloud.debug;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import debugserver.DebugServer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * A sync session's setting: the debug server stand-in on 127.0.0.1, serving the folder www, and
 * the bind of WebSocketService as Android does it.
 */
public abstract class SessionTest {
    @Rule
    public TemporaryFolder www = new TemporaryFolder();
    protected final Application app = RuntimeEnvironment.getApplication();
    protected DebugServer server;
    private WebSocketService.WSBinder binder;

    @Before
    public void startServer() throws IOException {
        server = new DebugServer(www.getRoot());
        server.start(0);
    }

    @After
    public void endSession() throws IOException {
        if (binder != null) {
            binder.reset();
        }
        server.shutdown();
    }

    protected String port() {
        return String.valueOf(server.getPort());
    }

    /** The address at which the server serves path from www. */
    protected String url(String path) {
        return "http://127.0.0.1:" + port() + "/" + path;
    }

    /** Registers WebSocketService's own binder for the bind of intent, as Android would bind it. */
    protected void bindWebSocketService(Intent intent) {
        WebSocketService service = Robolectric.buildService(WebSocketService.class, intent).create().get();
        binder = (WebSocketService.WSBinder) service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, WebSocketService.class), binder);
    }

    /** A server message, written with ' for ". */
    protected static String json(String text) {
        return text.replace('\'', '"');
    }

    /** The next message that the server got; the main looper runs meanwhile, its clock moved on by step ms a turn. */
    protected String next(long step) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            String message = server.received.poll(50, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
            ShadowLooper.idleMainLooper(step, TimeUnit.MILLISECONDS);
        }
        throw new AssertionError("the server got nothing more");
    }
}
