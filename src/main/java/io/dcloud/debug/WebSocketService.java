/*
 * Bound-only service whose binder gives the UI one PullManager at a time. onBind reads the ip and
 * port extras and roots files at the parent of the external files dir. WSBinder.connect keeps a
 * live connection to the same address, only swapping its listener. A different address resets the
 * old manager first; otherwise it builds and executes a new PullManager. WSBinderListener is the
 * contract PullManager reports through: success strings, fail with a FAIL_TYPE code, and reload
 * requests.
 */
package io.dcloud.debug;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class WebSocketService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		String ip = intent.getStringExtra("ip");
		String port = intent.getStringExtra("port");
		// The root path is the parent of getExternalFilesDir(null), passed to PullManager as
		// rootPath.
		return new WSBinder(this, ip, port, getExternalFilesDir(null).getParentFile().getPath());
	}

	/* 用于UI层对接操作 */
	public static class WSBinder extends Binder {
		private Context context;
		private String ip;
		private String port;
		private String rootPath;
		private PullManager manager;

		public WSBinder(Context context, String ip, String port, String rootPath) {
			this.context = context;
			this.ip = ip;
			this.port = port;
			this.rootPath = rootPath;
		}

		/**
		 * 新建或重用一个 PullManager，用于处理socket接收的信息 和 接口回调通知
		 *
		 * @param ip       待连接的ip
		 * @param port     待连接的端口
		 * @param listener 网络通讯接口回调
		 */
		public void connect(String ip, String port, @NonNull final WSBinderListener listener) {
			if (ip == null || port == null) {
				listener.fail(Constant.FAIL_TYPE_PARAM, Constant.IP_PORT_NULL_ERROR);
				return;
			}
			// For the same address, a new manager is built only when the current one is missing or
			// disconnected.
			if (ip.equals(this.ip) && port.equals(this.port)) {/* 相同的ip端口且已连接时不再重连 */
				if (manager != null && manager.isConnection()) {/* 替换成最新的listener */
					manager.setListener(listener);
					return;
				}
			} else {/* 重置connection状态, 直接替换成全新的端口和ip */
				if (manager != null) {
					manager.reset();
				}
				this.ip = ip;
				this.port = port;
			}
			// Reached both for a new address and for the same address when no connection is live.
			manager = new PullManager(context, ip, port, rootPath, listener);
			manager.execute();
		}

		/**
		 * 重置PullManager, 清空关键数据,关闭Socket
		 */
		public void reset() {
			if (manager != null) {
				manager.reset();
				manager = null;
			}
		}

		/**
		 * 发送信息到web端
		 */
		public void sendMessage(String msg) {
			if (manager != null) {
				manager.send(msg);
			}
		}

		public void sendLog(String msg) {
			if (manager != null) {
				manager.sendLog(msg);
			}
		}
	}

	public interface WSBinderListener {
		void success(String msg);/* 调试成功 */

		void fail(int state, String msg);/* 调试失败 */

		/**
		 * type is the refresh type; refreshInfo is null, a debug path, or "|"-joined file paths,
		 * depending on type.
		 */
		void reload(String type, String projectType, String refreshInfo);
	}

}
