/*
 * Fetches a file named in a debug command over HTTP with OkHttp and hands the body stream to
 * FileUtil.save, which writes it and reports to the listener. Failures before saving go to the
 * same listener as Constant.FAIL. Each NetUtil owns one client, reused for all its downloads.
 */
package io.dcloud.debug;

import androidx.annotation.NonNull;

import io.dcloud.common.util.PdrUtil;
import io.dcloud.debug.model.CMDModel;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class NetUtil {
    private OkHttpClient okHttpClient = null;

    public NetUtil() {
        // Connect, read and write timeouts are each 60 seconds, and connection failures are
        // retried.
        okHttpClient = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();

    }

    /**
     * Runs synchronously through execute, blocking the calling thread until both the download and
     * the save finish.
     */
    public void download(CMDModel.ContentsModel.ProjectModel projectModel, final CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.app app, String rootPath, @NonNull final FileUtil.FileListener listener) {
        if (PdrUtil.isEmpty(fileinfoModel.getSourcePath())) {
            listener.callback(projectModel, fileinfoModel, app, Constant.FAIL, "sourcePath is empty");
            return;
        }
        Request request = new Request.Builder()
                .url(fileinfoModel.getSourcePath())
                .build();
        try {
            Response response = okHttpClient.newCall(request).execute();
            // Only status 200 counts as success; any other final code, for example 404, is
            // reported as "download error code is 404".
            if (response.code() == 200) {
                ResponseBody body = response.body();
                if (body != null) {
                    FileUtil.save(projectModel, fileinfoModel, app, rootPath, body.byteStream(), listener);
                }
            } else {
                listener.callback(projectModel, fileinfoModel, app, Constant.FAIL, "download error code is " + response.code());
            }
            // Closed after save has consumed and closed the body stream.
            response.close();
        } catch (IOException e) {
            e.printStackTrace();
            listener.callback(projectModel, fileinfoModel, app, Constant.FAIL, e.getMessage());
        }

    }

}
