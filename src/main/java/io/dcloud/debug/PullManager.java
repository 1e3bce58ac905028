package io.dcloud.debug;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dcloud.android.annotation.NonNull;

import io.dcloud.common.adapter.io.DHFile;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TelephonyUtil;
import io.dcloud.debug.model.CMDModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/*
 * PullManager 用于管理调试用的 webSocket 连接
 *
 * 文件操作全部放到 OperationHandler 所在的线程中执行,
 * PullManager 只负责接收信息(process方法) 和 接口回调通知(listener)       */
public class PullManager {
	private static final String prefix = "ws://";
	private WebSocketService.WSBinderListener listener;/* 业务回调通知接口 */
	private Context context;
	private String ip;
	private String port;
	private WebSocket webSocket;
	/**
	 * True only from onOpen until close(), onClosed or onFailure; isConnection() also requires
	 * webSocket to be non-null.
	 */
	private boolean wsConnection;
	private HandlerThread processOperation;
	private OperationHandler operationHandler;
	/**
	 * Built once by getFirstCMDModel when the socket first opens, then attached to every outgoing
	 * command; before that, commands carry a null mobile.
	 */
	private CMDModel.MobileModel mobileModel;
	private String rootPath;
	/**
	 * Each entry is path + name; entries are added only for successful non-full-package files and
	 * cleared at the end of every reload.
	 */
	private final List<String> cacheFinishFile = new ArrayList<>();/* 缓存当前已完成写入的文件列表 */
	/**
	 * Counts only ping/pong failures and is reset in onOpen; with the "< 3" test, failures 1 and 2
	 * reconnect and failure 3 stops.
	 */
	private int reConnect = 0;/* 断连重连次数 */

	/**
	 * @param context  上下文
	 * @param ip       待连接的ip
	 * @param port     待连接的端口
	 * @param rootPath 关于应用基座的寻址(绝对路径)
	 * @param listener 网络通讯接口回调
	 */
	public PullManager(Context context, @NonNull String ip, @NonNull String port, @NonNull String rootPath, @NonNull WebSocketService.WSBinderListener listener) {
		this.context = context;
		this.ip = ip;
		this.port = port;
		this.rootPath = rootPath;
		this.listener = listener;
	}

	public void setListener(WebSocketService.WSBinderListener listener) {
		this.listener = listener;
	}

	/* 执行自动连接逻辑 */
	public void execute() {
		// Missing address ends here with FAIL_TYPE_PARAM; no thread or socket is started.
		if (PdrUtil.isEmpty(ip) || PdrUtil.isEmpty(port)) {
			listener.fail(Constant.FAIL_TYPE_PARAM, "ip或port为空");
			return;
		}
		// Closing first keeps a repeated execute() from leaving the previous socket and worker
		// thread running.
		close();
		initProcessThread();
		initWebSocket();
	}

	/* 重置关键数据 */
	public void reset() {
		ip = null;
		port = null;
		rootPath = null;
		// With listener null, any onClosed/onFailure callbacks that arrive after close() notify no
		// one; null ip/port also makes writeDebugInfo return early.
		listener = null;
		close();
	}

	/* 判断连接是否处于开启状态 */
	public boolean isConnection() {
		return webSocket != null && wsConnection;
	}

	/* 发送消息到PC端 */
	public void send(String msg) {
		// Messages sent while disconnected are dropped silently.
		if (isConnection()) {
			webSocket.send(msg);
		}
	}

	/**
	 * 发送log日志到PC端
	 */
	public void sendLog(String msg) {
		if (isConnection()) {
			CMDModel cmdModel = new CMDModel();
			cmdModel.setMobile(mobileModel);
			CMDModel.ContentsModel contentsModel = new CMDModel.ContentsModel();
			contentsModel.setLogStr(msg);
			cmdModel.setContents(contentsModel);
			webSocket.send(JSON.toJSONString(cmdModel));
		}
	}

	/* 关闭资源 线程和socket */
	private void close() {
		// An open socket gets the normal close code 1000; a pending or failed one is cancelled
		// instead. quitSafely lets messages already due on the worker finish.
		if (isConnection()) {
			webSocket.close(1000, null);
			wsConnection = false;
		} else if (webSocket != null) {
			webSocket.cancel();
		}
		if (isProcessOperationAlive()) {
			processOperation.quitSafely();
		}
	}

	/**
	 * 判断操作线程是否处于运行中
	 */
	private boolean isProcessOperationAlive() {
		return processOperation != null && processOperation.isAlive();
	}

	/* 初始化处理操作线程 等待 webSocket接收后用于执行操作 */
	private void initProcessThread() {
		// One worker thread means file messages are handled one at a time in arrival order.
		processOperation = new HandlerThread("process_operation");/* 调用命令来操作文件的线程 */
		processOperation.start();
		operationHandler = new OperationHandler(processOperation.getLooper(), new OperationListener() {
			public void callback(CMDModel.ContentsModel.ProjectModel projectModel, CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.app appBean, int state, String info) {
				switch (state) {
				case Constant.SUCCESS:
					// A full-package success replies with FULL_PACKAGE_RELOAD and
					// CMD_DOWNLOAD_SUCCESS instead of echoing the file, and its path is not
					// cached.
					if (fileinfoModel.isFullPackage()) {
						send(boxCMDModel(null, null, null, Constant.FULL_PACKAGE_RELOAD, Constant.CMD_DOWNLOAD_SUCCESS));
						if (listener != null) {
							listener.success(Constant.DOWNLOAD_SUCCESS);
						}
					} else {
						send(boxCMDModel(projectModel, fileinfoModel, appBean, state, info));
						// Cached so a later REFRESH_TYPE_CURRENT can refresh just the files
						// written since the last reload.
						cacheFinishFile.add(fileinfoModel.getPath() + fileinfoModel.getName());
					}
					break;
				case Constant.FAIL:
					// The failure text is sent back to the PC only when a listener is present.
					if (listener != null) {
						listener.fail(Constant.FAIL_TYPE_PROCESS, info);
						send(info);
					}
					break;
				}
			}

			public void reload(CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel contentsModel, final String reloadType, String debugPath) {
				final CMDModel.ContentsModel.ProjectModel projectModel = contentsModel.getProject();
				// Stays empty unless a branch below sets it; boxCMDModel then sends "" as the
				// return string.
				String tipText = "";
				switch (reloadType) {
				case Constant.REFRESH_TYPE_RESTART/* 重启程序 */:
					if (listener != null) {
						listener.reload(reloadType, projectModel.getType(), null);
					}
					send(boxCMDModel(null, null, null, Constant.RESTART, Constant.RESTART_SUCCESS));
					break;
				case Constant.REFRESH_TYPE_RELOAD/* 直接加载全部资源 */:
					// A non-null fileinfoModel only arrives for a single full-package entry (see
					// process); first install picks the text by base type.
					if (fileinfoModel != null) {/* 更新资源操作 */
						if (fileinfoModel.isFullPackage() && fileinfoModel.isFirstInstall()) {
							if (BaseInfo.isStandardBase(context)) {/* 标准基座 */
								tipText = Constant.CMD_RELOAD_SUCCESS;
							} else {
								tipText = Constant.CMD_CUSTOM_RELOAD_SUCCESS;
							}
						}
					} else {/* 没有更新资源操作 */
						if (Constant.PROJECT_TYPE_UNIAPP.equals(projectModel.getType())) {
							tipText = Constant.CMD_DOWNLOAD_SUCCESS;
						}
					}
					// Reload replies are batched: only the runnable passed by the call that opened
					// the one-second window runs, and it runs just before the chosen reply is
					// sent.
					sendDelay(boxCMDModel(null, null, null, Constant.RELOAD, tipText), new Runnable() {
						@Override
						public void run() {
							if (listener != null) {
								listener.reload(reloadType, projectModel.getType(), null);
							}
						}
					});
					break;
				case Constant.REFRESH_TYPE_DEBUG/* 改变调试状态 */:
					if (listener != null) {
						listener.reload(reloadType, projectModel.getType(), debugPath);
					}
					send(boxCMDModel(null, null, null, Constant.DEBUG, Constant.DEBUG_SUCCESS));
					break;
				case Constant.REFRESH_TYPE_CURRENT/* 当前文件刷新 */:
					String refreshLocalFile = "";
					if (listener != null) {
						// With no associate paths, the cached finished files are joined with "|".
						if (PdrUtil.isEmpty(contentsModel.getAssociatePaths())) {/* 刷新已完成写入的文件 */
							refreshLocalFile = boxFileItem(cacheFinishFile);
						} else {/* 刷新关联路径 */
							refreshLocalFile = contentsModel.getAssociatePaths();
						}
						listener.reload(reloadType, projectModel.getType(), refreshLocalFile);
					}
					send(boxCMDModel(null, null, null, Constant.CURRENT, Constant.CURRENT_SUCCESS));
					break;
				}
				// Runs after every refresh type, including unrecognised ones, so cached paths
				// never carry into the next command.
				cacheFinishFile.clear();/* 完成资源的变动后, 清空关联的引用 */
			}

			public String getRootPath() {
				return rootPath;
			}
		});
	}

	/* 初始化Socket连接 */
	private void initWebSocket() {
		// With pingInterval set, a missing pong fails the socket through onFailure, whose message
		// is checked there to decide on reconnecting.
		OkHttpClient client = new OkHttpClient.Builder().pingInterval(30, TimeUnit.SECONDS).connectTimeout(60, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).writeTimeout(60, TimeUnit.SECONDS).retryOnConnectionFailure(true).build();
		Request request = new Request.Builder().get().addHeader("Connection", "close").url(prefix + ip + ":" + port).build();
		Log.d("aaa", "initWebSocket() : " + (prefix + ip + ":" + port));
		webSocket = client.newWebSocket(request, new WebSocketListener() {
			@Override
			public void onOpen(WebSocket webSocket, Response response) {
				super.onOpen(webSocket, response);
				if (listener != null) {
					listener.success(Constant.CONNECT_SUCCESS);
				}
				// Set before the handshake send; send(CMDModel) does not check the flag, it only
				// needs webSocket to be non-null.
				wsConnection = true;
				// The first frame carries only the device description from getFirstCMDModel.
				send(getFirstCMDModel());
				writeDebugInfo();
				reConnect = 0;
			}

			@Override
			public void onMessage(WebSocket webSocket, String text) {
				super.onMessage(webSocket, text);
				Log.d("aaa", "onMessage()" + text);
				// Only text frames reach process(); binary frames are ignored.
				process(text);
			}

			@Override
			public void onMessage(WebSocket webSocket, ByteString bytes) {
				super.onMessage(webSocket, bytes);
			}

			@Override
			public void onClosing(WebSocket webSocket, int code, String reason) {
				super.onClosing(webSocket, code, reason);
			}

			@Override
			public void onClosed(WebSocket webSocket, int code, String reason) {
				super.onClosed(webSocket, code, reason);
				Log.d("aaa", "onClosed()" + reason);
				if (listener != null) {
					listener.fail(Constant.FAIL_TYPE_WS, reason);
				}
				wsConnection = false;
			}

			@Override
			public void onFailure(WebSocket webSocket, Throwable t, Response response) {
				super.onFailure(webSocket, t, response);
				Log.d("aaa", "onFailure()" + t.getMessage());
				Log.d("aaa", "onFailure()  断连的地址 :" + webSocket.request().url());
				if (listener != null) {
					listener.fail(Constant.FAIL_TYPE_WS, t.getMessage());
				}
				wsConnection = false;
				// The persisted debug_info file is removed on failure only, not in onClosed.
				removeDebugInfo();
				// Only failures whose message mentions both "ping" and "pong" reconnect;
				// initWebSocket builds a new client and replaces webSocket, while the worker
				// thread is kept.
				if (t.getMessage() != null && t.getMessage().contains("ping") && t.getMessage().contains("pong")) {/* 该检测心跳是否断开 如果断开则重新连接 */
					reConnect++;
					if (reConnect < 3) {
						Log.d("aaa", "onFailure() : 心跳没了,开始重连");
						initWebSocket();
					}
				}
			}
		});
	}

	/* socket连接成功 持久化连接信息 */
	private void writeDebugInfo() {
		if (context == null ||PdrUtil.isEmpty(ip)|| PdrUtil.isEmpty(port)){
			return;
		}
		// Writes {"ip","port"} JSON to debug_info in the external cache dir, deleting the old file
		// first.
		String path = context.getExternalCacheDir().getPath() + File.separator+"debug_info";
		JSONObject content = new JSONObject();
		content.put("ip", ip);
		content.put("port", port);
		DHFile.delete(path);
		DHFile.writeFile(content.toString().getBytes(), 0, path);
	}

	/* socket连接断开 清除持久化连接信息*/
	private void removeDebugInfo() {
		String path = context.getExternalCacheDir().getPath() + File.separator+"debug_info";
		DHFile.delete(path);
	}

	/* 发送消息给PC端 */
	private void send(CMDModel cmdModel) {
		// Unlike the public send(String), this does not check isConnection; webSocket must already
		// exist.
		if (cmdModel == null) {
			return;
		}
		webSocket.send(JSON.toJSONString(cmdModel));
	}

	/**
	 * cmdModels and isWaiting are guarded by the PullManager monitor, both in sendDelay and in the
	 * timer that runs on the main looper.
	 */
	private final List<CMDModel> cmdModels = Collections.synchronizedList(new ArrayList<>());/* 等待延迟发送的命令 */
	private volatile boolean isWaiting = false;

	/**
	 * 延迟1秒发送, 期间收到的命令中优先发送code为103的一条, 否则发送最后一条
	 */
	private synchronized void sendDelay(CMDModel cmdModel, Runnable runnable) {
		// Example: calls A, B and C arrive within one second and A starts the timer. If B has code
		// RELOAD, B is sent; if none has RELOAD, C, the last one, is sent. The list is then
		// cleared and the window reopens.
		cmdModels.add(cmdModel);
		if (!isWaiting) {
			isWaiting = true;
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					synchronized (PullManager.this) {
						if (cmdModels.size() == 0) {
							return;
						}
						CMDModel find = null;
						for (CMDModel cmd : cmdModels) {
							if (Constant.RELOAD == cmd.getReturnValue().getCode()) {
								find = cmd;
								break;
							}
						}
						if (find == null) {
							find = cmdModels.get(cmdModels.size() - 1);
						}
						if (runnable != null) {
							runnable.run();
						}
						send(find);
						cmdModels.clear();
						isWaiting = false;
					}
				}
			}, 1000L);
		}
	}

	/* 接受json命令并转换成bean 发送到操作线程操作 */
	private synchronized void process(String text) {
		// Frames that arrive before initProcessThread has run, or that are empty, are ignored.
		if (PdrUtil.isEmpty(text) || operationHandler == null) {
			return;
		}
		CMDModel cmdModel = JSON.parseObject(text, CMDModel.class);
		// Assumes the parsed command has contents and a fileinfo list.
		List<CMDModel.ContentsModel.FileinfoModel> fileinfoModels = cmdModel.getContents().getFileinfo();
		CMDModel.ContentsModel.ProjectModel projectModel = cmdModel.getContents().getProject();
		CMDModel.ContentsModel.app appBean = cmdModel.getContents().getApp();
		for (int i = 0; i < fileinfoModels.size(); i++) {
			CMDModel.ContentsModel.FileinfoModel fileinfoModel = fileinfoModels.get(i);
			// Left at what = 0, so OperationHandler treats these as file operations.
			Message msg = Message.obtain();
			Bundle bundle = new Bundle();
			bundle.putParcelable("project", projectModel);
			bundle.putParcelable("file_info", fileinfoModel);
			bundle.putParcelable("app", appBean);
			msg.setData(bundle);
			operationHandler.sendMessage(msg);
		}
		/* 文件操作消息之后再发送刷新消息, 保证多文件更新完后再刷新 */
		Message msg = Message.obtain();
		Bundle bundle = new Bundle();
		bundle.putParcelable("contents", cmdModel.getContents());/* 解决关联命令 */
		bundle.putString("refresh_type", cmdModel.getContents().getRefreashType());
		if (!PdrUtil.isEmpty(cmdModel.getContents().getDebugPath())) {
			bundle.putString("debugPath", cmdModel.getContents().getDebugPath());/* 临时接受回调path通知改变debug状态命令 */
		}
		// Only a single full-package entry attaches file_model and reports DOWNLOADING; otherwise
		// reload receives a null fileinfoModel.
		if (fileinfoModels.size() == 1) {
			CMDModel.ContentsModel.FileinfoModel fileinfoModel = fileinfoModels.get(0);
			if (fileinfoModel.isFullPackage()) {
				bundle.putParcelable("file_model", fileinfoModel);
				if (listener != null) {
					listener.success(Constant.DOWNLOADING);
				}
			}
		}
		// what = 1 marks the reload message for OperationHandler.
		msg.what = 1;
		msg.setData(bundle);
		operationHandler.sendMessage(msg);
	}

	private CMDModel getFirstCMDModel() {
		CMDModel cmdModel = new CMDModel();
		// Computed once and reused; name and clientID are both Build.MODEL.
		if(mobileModel == null){
			mobileModel = new CMDModel.MobileModel();
			mobileModel.setName(Build.MODEL);
			mobileModel.setClientID(Build.MODEL);
			mobileModel.setPlatform("Android");
			mobileModel.setVersion(Build.VERSION.RELEASE);
			mobileModel.setUdid(TelephonyUtil.getIMEI(context));
		}
		cmdModel.setMobile(mobileModel);
		return cmdModel;
	}

	/* 组装返回到socket的命令 */
	private CMDModel boxCMDModel(CMDModel.ContentsModel.ProjectModel projectModel, CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.app appBean, int code, String info) {
		CMDModel cmdModel = new CMDModel();
		cmdModel.setMobile(mobileModel);
		CMDModel.ContentsModel contentsModel = new CMDModel.ContentsModel();
		contentsModel.setProject(projectModel);
		contentsModel.setApp(appBean);
		List<CMDModel.ContentsModel.FileinfoModel> fileinfoModels = new ArrayList<>();
		// The fileinfo list always holds exactly one element, which is null for status replies.
		fileinfoModels.add(fileinfoModel);
		contentsModel.setFileinfo(fileinfoModels);
		cmdModel.setContents(contentsModel);
		CMDModel.ReturnValueModel returnModel = new CMDModel.ReturnValueModel();
		returnModel.setCode(code);
		returnModel.setStr(TextUtils.isEmpty(info) ? "" : info);
		cmdModel.setReturnValue(returnModel);
		return cmdModel;
	}

	/* 将刷新成功信息拼接成路径字符串 */
	private String boxFileItem(List<String> cacheFinishFile) {
		// Example: ["a/b.js", "c.css"] gives "a/b.js|c.css"; an empty list gives "".
		StringBuilder refreshFileItem = new StringBuilder();
		for (int i = 0; i < cacheFinishFile.size(); i++) {
			String finishFile = cacheFinishFile.get(i);
			refreshFileItem.append(finishFile);
			if (i != cacheFinishFile.size() - 1) {
				refreshFileItem.append("|");
			}
		}
		return refreshFileItem.toString();
	}

	/* 文件操作的Handler */
	static class OperationHandler extends Handler {
		private OperationListener listener;
		private NetUtil netUtil = new NetUtil();

		public OperationHandler(@androidx.annotation.NonNull Looper looper, @NonNull OperationListener listener) {
			super(looper);
			this.listener = listener;
		}

		@Override
		public void handleMessage(@androidx.annotation.NonNull Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				Bundle bundle = msg.getData();
				String refreshType = bundle.getString("refresh_type");
				CMDModel.ContentsModel contentsModel = bundle.getParcelable("contents");
				CMDModel.ContentsModel.FileinfoModel fileinfoModel = bundle.getParcelable("file_model");
				String debugPath = bundle.getString("debugPath");
				listener.reload(fileinfoModel, contentsModel, refreshType, debugPath);
			} else {
				Bundle bundle = msg.getData();
				CMDModel.ContentsModel.ProjectModel projectModel = bundle.getParcelable("project");
				CMDModel.ContentsModel.FileinfoModel fileinfoModel = bundle.getParcelable("file_info");
				CMDModel.ContentsModel.app appBean = bundle.getParcelable("app");
				/* 一个模块更新文件操作 */
				if (fileinfoModel.getAction().equals(Constant.DELETE_FILE)) {
					FileUtil.delete(projectModel, fileinfoModel, appBean, listener.getRootPath(), new FileUtil.FileListener() {
						@Override
						public void callback(CMDModel.ContentsModel.ProjectModel projectModel, CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.app appBean, int state, String info) {
							OperationHandler.this.listener.callback(projectModel, fileinfoModel, appBean, state, info);
						}
					});/* 删除文件 */
				} else {/* 下载文件 */
					netUtil.download(projectModel, fileinfoModel, appBean, listener.getRootPath(), new FileUtil.FileListener() {
						@Override
						public void callback(CMDModel.ContentsModel.ProjectModel projectModel, CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.app appBean, int state, String info) {
							OperationHandler.this.listener.callback(projectModel, fileinfoModel, appBean, state, info);
						}
					});
				}
			}
		}

	}

	/* 文件操作处理器给PullManager提供的接口 */
	public interface OperationListener {
		/**
		 * Implemented in initProcessThread; callback reports one file result, reload handles the
		 * what=1 message.
		 */
		void callback(CMDModel.ContentsModel.ProjectModel projectModel, CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel.app appBean, int state, String info);

		String getRootPath();

		void reload(CMDModel.ContentsModel.FileinfoModel fileinfoModel, CMDModel.ContentsModel contentsModel, String refreshType, String debugPath);
	}

}
