/*
 * Runs PullService through one start command, waits on ThreadPool's single thread, and judges each
 * case by the 'console' log lines and the files left on disk. The copy cases use a TemporaryFolder
 * cleared after each test; the DexSwap case writes under the app's external files parent instead.
 */
package io.dcloud.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Intent;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.ThreadPool;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The host's start: PullService's copy and DexSwap's dex search. */
@RunWith(RobolectricTestRunner.class)
public class HostStartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * ShadowLog keeps every line since the test began, so a later call returns earlier calls'
     * lines too.
     */
    private List<String> pull(Intent intent) throws InterruptedException {
        Robolectric.buildService(PullService.class, intent).create().startCommand(0, 1);
        CountDownLatch copied = new CountDownLatch(1);
        // The countdown runs only after tasks queued before it on the same thread; await's result
        // is ignored, so a timeout shows up as missing log lines.
        ThreadPool.self().addSingleThreadTask(copied::countDown);
        copied.await(10, TimeUnit.SECONDS);
        return ShadowLog.getLogsForTag("console").stream().map(item -> item.msg).collect(Collectors.toList());
    }

    private Intent paths(String src, String dest) {
        return new Intent().putExtra("srcPath", src).putExtra("destPath", dest);
    }

    @Test
    public void copiesSrcToDestAndDeletesSrcsFolder() throws Exception {
        // src is in/app, so the folder deleted afterwards is in, the parent of src.
        File src = folder.newFolder("in", "app");
        Files.write(new File(folder.newFolder("in", "app", "js"), "a.js").toPath(), "a".getBytes());
        File dest = new File(folder.getRoot(), "out");
        assertEquals(List.of("nativeApp pull success"), pull(paths(src.getPath(), dest.getPath())));
        assertEquals("a", new String(Files.readAllBytes(new File(dest, "js/a.js").toPath())));
        assertFalse(src.getParentFile().exists());
    }

    @Test
    public void missingPathsAndAFailedCopyAreLogged() throws Exception {
        // With no extras at all, only 'nativeApp pull fail' is logged.
        assertEquals(List.of("nativeApp pull fail"), pull(new Intent()));
        // An empty src adds only 'nativeApp pull fail notPath'; the first entry is the line left
        // by the call above.
        assertEquals(List.of("nativeApp pull fail", "nativeApp pull fail notPath"), pull(paths("", "x")));
        File src = folder.newFile("a.js");
        // blocked is a plain file, so a destination inside it cannot be created and the copy
        // fails.
        File blocked = folder.newFile("blocked");
        List<String> logs = pull(paths(src.getPath(), new File(blocked, "a.js").getPath()));
        assertEquals("nativeApp pull fail", logs.get(logs.size() - 1));
        // a sticky restart after the process died brings no intent
        Robolectric.buildService(PullService.class).create().get().onStartCommand(null, 0, 2);
        // The null intent adds exactly one console line.
        assertEquals(logs.size() + 1, ShadowLog.getLogsForTag("console").size());
    }

    @Test
    public void loadDexGoesOnFromTheBootAppsDexOnlyOnTheFirstCall() throws Exception {
        File root = RuntimeEnvironment.getApplication().getExternalFilesDir(null).getParentFile();
        // The dex is looked for at apps/<default boot app>/www/utssdk/plugin/libs/classes.dex
        // under the external files parent.
        File dex = new File(root, "apps/" + BaseInfo.sDefaultBootApp + "/www/utssdk/plugin/libs/classes.dex");
        dex.getParentFile().mkdirs();
        dex.createNewFile();
        // the dex found, the first call goes on to the class-loader step, which needs Dalvik
        assertThrows(IllegalArgumentException.class, () -> DexSwap.loadDex(RuntimeEnvironment.getApplication()));
        // The second call returns quietly: the search runs only on the first call.
        DexSwap.loadDex(RuntimeEnvironment.getApplication());
    }
}
