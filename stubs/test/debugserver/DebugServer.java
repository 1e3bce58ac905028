/*
 * Runs an okhttp MockWebServer on 127.0.0.1. Requests with a websocket Upgrade header get a
 * socket; any other request gets the file at its path under www, or 404 if reading fails. Each
 * socket queues every text message in received and sends all of toSend after its first message, so
 * toSend must be filled before then.
 */
package debugserver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the desktop debug server (not served, not rebuilt), on 127.0.0.1: it accepts the
 * device's WebSocket, prints each message that the device sends, sends the messages in toSend, in
 * order, once the device's first message has come, and serves the files of a folder over HTTP.
 */
public class DebugServer {
    public final List<String> toSend = new ArrayList<>();
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private final MockWebServer server = new MockWebServer();
    private final File www;

    public DebugServer(File www) {
        this.www = www;
    }

    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if ("websocket".equalsIgnoreCase(request.getHeader("Upgrade"))) {
                    return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                        private boolean answered;

                        @Override
                        public void onMessage(WebSocket webSocket, String text) {
                            System.out.println("server got: " + text);
                            received.add(text);
                            if (!answered) {
                                answered = true;
                                for (String message : toSend) {
                                    webSocket.send(message);
                                }
                            }
                        }

                        @Override
                        public void onClosing(WebSocket webSocket, int code, String reason) {
                            webSocket.close(code, null);
                        }
                    });
                }
                File file = new File(www, request.getPath());
                try {
                    return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public int getPort() {
        return server.getPort();
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }
}
