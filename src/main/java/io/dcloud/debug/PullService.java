/*
 * Copies srcPath to destPath, both given as intent extras, in a single-thread pool task. It then
 * deletes the source's parent directory and logs the outcome under the "console" tag. The service
 * returns no binder.
 */
package io.dcloud.debug;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import io.dcloud.common.DHInterface.ICallBack;
import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.ThreadPool;

import java.io.File;

/**
 * 将本地 nativeApp 资源从 srcPath 复制到 destPath
 */
public class PullService extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && intent.hasExtra("srcPath") && intent.hasExtra("destPath")) {
			final String srcPath = intent.getStringExtra("srcPath");
			final String destPath = intent.getStringExtra("destPath");
			if (!TextUtils.isEmpty(srcPath) && !TextUtils.isEmpty(destPath)) {
				final File srcFile = new File(srcPath);
				if (srcFile.exists()) {
					ThreadPool.self().addSingleThreadTask(new Runnable() {
						@Override
						public void run() {
							// A return of 1 is treated as success; any other value is logged as a
							// failure.
							int result = DHFile.copyFile(srcPath, destPath, new ICallBack() {
								@Override
								public Object onCallBack(int pType, Object pArgs) {
									// Non-null callback arguments for types other than 1 are
									// logged.
									if (pType != 1 && pArgs != null) {
										Log.i("console", pArgs.toString());
									}
									return null;
								}
							});
							// The source's parent is removed whatever the copy result.
							DHFile.delete(srcFile.getParent());
							if (result == 1) {
								Log.i("console", "nativeApp pull success");
							}else{
								Log.i("console", "nativeApp pull fail");
							}
						}
					});

				}
			} else {
				Log.i("console", "nativeApp pull fail notPath");
			}
		} else {
			Log.i("console", "nativeApp pull fail");
		}
		// When srcPath does not exist, nothing is copied and nothing is logged.
		return super.onStartCommand(intent, flags, startId);

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

}
