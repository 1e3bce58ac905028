/*
 * Tests PullDebugActivity against the loopback debug server. Each test queues server commands in
 * server.toSend and binds WebSocketService, then launches the activity with ip, port and appid
 * extras. It reads the device's replies in order with next and checks them, the status text and
 * the files under the external files parent. Replies carry a returnValue code: 101 per file
 * handled, 105 for current, 106 when a full package is synced, 107 for debug, 103 for reload and
 * 104 for restart. A failure is sent back as its plain error text.
 */
package io.dcloud.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.PandoraEntry;
import io.dcloud.feature.localsr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PullDebugActivityTest extends SessionTest {
    private PullDebugActivity activity;

    /**
     * The bind comes first so the activity's bind to WebSocketService gets that service's binder.
     */
    private void launch(Intent intent) {
        bindWebSocketService(intent);
        activity = Robolectric.buildActivity(PullDebugActivity.class, intent).create().get();
    }

    private void launch() {
        launch(new Intent().putExtra("ip", "127.0.0.1").putExtra("port", port()).putExtra("appid", "A"));
    }

    /**
     * Runs posted main-thread work first, since status updates may be queued there.
     */
    private String status() {
        ShadowLooper.idleMainLooper();
        return ((TextView) activity.findViewById(R.id.pull_msg)).getText().toString();
    }

    private int code(String message) {
        return JSON.parseObject(message).getJSONObject("returnValue").getIntValue("code");
    }

    /**
     * Parent of the external files directory; synced apps live in apps/<appid>/www and quick apps
     * in quickApps/<appid> below it.
     */
    private File root() {
        return app.getExternalFilesDir(null).getParentFile();
    }

    /**
     * Writes a file under the server's www folder, reachable by the URL the tests build with
     * url(path).
     */
    private void served(String path, String content) throws Exception {
        File file = new File(www.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    /**
     * A one-entry zip served as full.zip.
     */
    private void servedZip(String entry, String content) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(www.getRoot(), "full.zip")))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(content.getBytes());
        }
    }

    @Test
    public void showsTheSyncScreenAndConnects() throws Exception {
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'current','fileinfo':[]}}"));
        launch();
        // Before any reply the status reads 'Syncing resources...'.
        assertEquals("资源同步中...", ((TextView) activity.findViewById(R.id.pull_msg)).getText().toString());
        // The second child of the status text's parent shows the title 'Debug App'.
        assertEquals("Debug App", ((TextView) ((ViewGroup) activity.findViewById(R.id.pull_msg).getParent()).getChildAt(1)).getText().toString());
        // The first message the device sends names it, with platform 'Android'.
        JSONObject mobile = JSON.parseObject(next(0)).getJSONObject("mobile");
        assertEquals("Android", mobile.getString("platform"));
        assertEquals(105, code(next(0)));
        // The status reads 'Connected successfully' once the current command is answered.
        assertEquals("连接成功", status());
        // The address is also stored as JSON in debug_info in the external cache directory.
        JSONObject debugInfo = JSON.parseObject(new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "debug_info").toPath())));
        assertEquals("127.0.0.1", debugInfo.getString("ip"));
        assertEquals(port(), debugInfo.getString("port"));
    }

    @Test
    public void missingIpOrPortIsShown() {
        // Without ip and port the status reads 'ip or port must not be empty'.
        launch(new Intent().putExtra("appid", "A"));
        assertEquals("ip或者port不能为空", status());
    }

    @Test
    public void aNewLaunchConnectsToItsAddressAndReleasesTheFirstBind() throws Exception {
        Intent address = new Intent().putExtra("ip", "127.0.0.1").putExtra("port", port()).putExtra("appid", "A");
        bindWebSocketService(address);
        // Created without an address first, so it shows the error; newIntent then brings the
        // address.
        ActivityController<PullDebugActivity> controller = Robolectric.buildActivity(PullDebugActivity.class, new Intent().putExtra("appid", "A")).create();
        activity = controller.get();
        assertEquals("ip或者port不能为空", status());
        controller.newIntent(address);
        assertEquals("Android", JSON.parseObject(next(0)).getJSONObject("mobile").getString("platform"));
        assertEquals("连接成功", status());
        // Only one bind remains, so the one made for the first launch was released.
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void syncsFilesIntoTheAppFolder() throws Exception {
        served("js/a.js", "a");
        served("index.html", "index");
        // A stale file that the deleteFile entry must remove.
        File old = new File(root(), "apps/A/www/js/old.js");
        old.getParentFile().mkdirs();
        old.createNewFile();
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'current','fileinfo':["
                + "{'action':'writeFile','name':'a.js','path':'js/','sourcePath':'" + url("js/a.js") + "'},"
                + "{'action':'getFile','name':'index.html','path':'','sourcePath':'" + url("index.html") + "'},"
                + "{'action':'deleteFile','name':'old.js','path':'js/'}]}}"));
        // A quickApp with path 'js', no trailing slash, still ends at quickApps/Q/js/a.js.
        server.toSend.add(json("{'contents':{'project':{'type':'quickApp'},'app':{'appID':'Q'},'refreashType':'current','fileinfo':["
                + "{'action':'writeFile','name':'a.js','path':'js','sourcePath':'" + url("js/a.js") + "'}]}}"));
        launch();
        // Skips the device's first message with its mobile info.
        next(0);
        // One 101 answer per file, in the order sent, echoing that file in contents.fileinfo.
        for (String name : new String[]{"a.js", "index.html", "old.js"}) {
            JSONObject answer = JSON.parseObject(next(0));
            assertEquals(101, answer.getJSONObject("returnValue").getIntValue("code"));
            assertEquals(name, answer.getJSONObject("contents").getJSONArray("fileinfo").getJSONObject(0).getString("name"));
        }
        // 105 ends the first command; the quickApp command's file is then answered with 101.
        assertEquals(105, code(next(0)));
        assertEquals(101, code(next(0)));
        assertEquals("a", new String(Files.readAllBytes(new File(root(), "apps/A/www/js/a.js").toPath())));
        assertEquals("index", new String(Files.readAllBytes(new File(root(), "apps/A/www/index.html").toPath())));
        assertFalse(old.exists());
        assertTrue(new File(root(), "quickApps/Q/js/a.js").exists());
    }

    @Test
    public void failuresAreShownAndSentBack() throws Exception {
        served("a.js", "a");
        // Paths that climb out of the app folder are refused before any write; none.js is not
        // served.
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'current','fileinfo':["
                + "{'action':'writeFile','name':'a.js','path':'../..','sourcePath':'" + url("a.js") + "'},"
                + "{'action':'deleteFile','name':'a.js','path':'../../..'},"
                + "{'action':'writeFile','name':'none.js','path':'','sourcePath':'" + url("none.js") + "'}]}}"));
        // An appID of '..' is refused as a path too.
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'..'},'refreashType':'current','fileinfo':["
                + "{'action':'writeFile','name':'a.js','path':'','sourcePath':'" + url("a.js") + "'}]}}"));
        launch();
        next(0);
        assertEquals("invalid file path", next(0));
        assertEquals("invalid file path", next(0));
        assertEquals("download error code is 404", next(0));
        // The command is still answered with 105 after its files failed.
        assertEquals(105, code(next(0)));
        assertEquals("invalid file path", next(0));
        // The status shows the last error.
        assertEquals("invalid file path", status());
        // Nothing was written above the app folder.
        assertFalse(new File(root(), "apps/a.js").exists());
        assertFalse(new File(root(), "a.js").exists());
    }

    @Test
    public void fullPackageReplacesTheAppsWww() throws Exception {
        servedZip("js/b.js", "b");
        File old = new File(root(), "apps/A/www/old.html");
        old.getParentFile().mkdirs();
        old.createNewFile();
        // A full package sent with the debug refresh type.
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'debug','debugPath':'ws://x','fileinfo':["
                + "{'action':'writeFile','name':'full.zip','path':'','fullPackage':true,'sourcePath':'" + url("full.zip") + "'}]}}"));
        launch();
        next(0);
        JSONObject answer = JSON.parseObject(next(0));
        // 106 with SyncResource_Completed marks the package as in place, before the debug
        // command's own 107.
        assertEquals(106, answer.getJSONObject("returnValue").getIntValue("code"));
        assertEquals("HX_Device_Log_SyncResource_Completed", answer.getJSONObject("returnValue").getString("str"));
        assertEquals(107, code(next(0)));
        // The status reads 'Finished syncing the phone's program files'.
        assertEquals("同步手机端程序文件完成", status());
        assertEquals("b", new String(Files.readAllBytes(new File(root(), "apps/A/www/js/b.js").toPath())));
        // Files not in the zip are gone: the package replaces www rather than merging into it.
        assertFalse(old.exists());
        // The downloaded zip is not left in cache/.
        assertFalse(new File(root(), "cache/full.zip").exists());
    }

    @Test
    public void refreshTypesAreAnswered() throws Exception {
        // One command per refresh type, answered in the same order.
        for (String type : new String[]{"current", "debug", "restart"}) {
            server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'" + type + "','debugPath':'ws://x','fileinfo':[]}}"));
        }
        launch();
        next(0);
        assertEquals(105, code(next(0)));
        assertEquals(107, code(next(0)));
        // restart relaunches and ends the process 1 s later: the clock stays here
        assertEquals(104, code(next(0)));
    }

    @Test
    public void reloadRelaunchesTheApp() throws Exception {
        server.toSend.add(json("{'contents':{'project':{'type':'UniApp'},'app':{'appID':'A'},'refreashType':'reload','fileinfo':[]}}"));
        launch();
        next(0);
        JSONObject answer = JSON.parseObject(next(100));
        // Reload is answered with 103 and SyncResource_Completed.
        assertEquals(103, answer.getJSONObject("returnValue").getIntValue("code"));
        assertEquals("HX_Device_Log_SyncResource_Completed", answer.getJSONObject("returnValue").getString("str"));
        // Reload relaunches PandoraEntry for the same appid.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PandoraEntry.class.getName(), started.getComponent().getClassName());
        assertEquals("A", started.getStringExtra("appid"));
        // After the relaunch the device reports 'application_Started' as a log line.
        assertEquals("application_Started", JSON.parseObject(next(100)).getJSONObject("contents").getString("logStr"));
    }

    @Test
    public void reloadAfterAFirstFullPackageNamesTheBase() throws Exception {
        servedZip("index.html", "");
        // A first install of a 5+ project, delivered as a full package with reload.
        server.toSend.add(json("{'contents':{'project':{'type':'5+'},'app':{'appID':'A'},'refreashType':'reload','fileinfo':["
                + "{'action':'writeFile','name':'full.zip','path':'','fullPackage':true,'firstInstall':true,'sourcePath':'" + url("full.zip") + "'}]}}"));
        launch();
        next(0);
        assertEquals(106, code(next(0)));
        // Here the reload's str names the base as starting rather than the sync as completed.
        assertEquals("HX_Device_Log_StandarBase_Starting", JSON.parseObject(next(100)).getJSONObject("returnValue").getString("str"));
    }
}
