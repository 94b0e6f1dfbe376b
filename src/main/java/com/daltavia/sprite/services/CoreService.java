/*
 * Background service that runs the device-side TCP server for a PC client and reports its state to
 * bound UI clients. onCreate wires TcpServer, TcpReceiver and the CommandRouter together, and
 * prepares the API singletons, storage paths and device info in AppState. startServices and
 * stopServices start and stop the two network parts, guarded by started and connectEnabled.
 * ServiceBinder, ClientEventHandler and USB starts through onStart all change the shared volatile
 * flags and the callback list. When no callback is registered and no session remains, they stop
 * the network parts and hand off to ServiceStopper, which may stop the service.
 */
package com.daltavia.sprite.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.StatFs;

import com.daltavia.sprite.R;
import com.daltavia.sprite.app.DaltaviaSprite;
import com.daltavia.sprite.helper.ApplicationApi;
import com.daltavia.sprite.helper.CallLogAPI;
import com.daltavia.sprite.helper.ContactAPI;
import com.daltavia.sprite.helper.SmsApi;
import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.logging.MountManager;
import com.daltavia.sprite.logging.SuperUser;
import com.daltavia.sprite.receivers.ServiceUSBReceiver;
import com.daltavia.sprite.server.SessionEventListener;
import com.daltavia.sprite.server.TcpReceiver;
import com.daltavia.sprite.server.TcpServer;
import com.daltavia.sprite.state.AppState;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 数据交换服务，主要执行各种和数据交换有关的 Action
 * 
 * 
 */
public class CoreService extends Service {
	/**
	 * Server and client statics
	 */
	AtomicInteger clientCount = new AtomicInteger();

	/**
	 * Server and client related.
	 */
	TcpServer connectionManager;

	private TcpReceiver transferManager;
	/**
	 * Guards startServices and stopServices so each network part is started or stopped once per
	 * cycle.
	 */
	private volatile boolean started = false;

	// NotificationManager
	NotificationManager notificationManager;

	/*
	 * State - Should reset when the serviceStart.
	 */
	volatile boolean connectEnabled = true;
	volatile boolean commandRunning = false;
	/**
	 * pcClientConnected is set by ClientEventHandler when a session opens and cleared when the
	 * last one closes. ServiceBinder reads it to decide whether to keep running after the last UI
	 * detaches.
	 */
	volatile boolean pcClientConnected = false;

	private ServiceUSBReceiver usbReceiver = new ServiceUSBReceiver();

	// 通知对象
	Notification notification;

	/**
	 * Every beginBroadcast/finishBroadcast pair is wrapped in synchronized on this list, because
	 * RemoteCallbackList refuses a second beginBroadcast while one is open. Registration and
	 * unregistration lock the same list.
	 */
	final RemoteCallbackList<CoreServiceCallback> callbacks = new RemoteCallbackList<CoreServiceCallback>();

	// Stub and command
	CommandRouter commandRouter = new CommandRouter(this);
	/**
	 * Returned from onBind; its methods read and change this service's flags directly.
	 */
	CoreServiceStub binder = new ServiceBinder(this);

	// 标识服务停止中
	volatile boolean stopping = false;

	/**
	 * Handed to TcpServer in onCreate; it keeps clientCount and pcClientConnected in step with
	 * open sessions.
	 */
	SessionEventListener clientListener = new ClientEventHandler(this);

	// 服务启动中
	final void startServices() {
		// While connectEnabled is false, as after ServiceBinder.disableConnect, a USB plug start
		// does nothing here.
		if (!started && connectEnabled) {
			connectionManager.start();
			transferManager.start();
			started = true;
		}
	}

	/**
	 * 通知UI USB状态发生改变
	 * 
	 * @param stat
	 */
	private void notifyUsbState(boolean stat) {
		// Holds the list lock for the whole broadcast. A client whose call fails is logged and
		// skipped, so the rest still hear the change.
		synchronized (callbacks) {
			int count = callbacks.beginBroadcast();
			for (int i = 0; i < count; i++) {
				CoreServiceCallback callback = callbacks.getBroadcastItem(i);

				try {
					callback.onUsbStateChanged(stat);
				} catch (RemoteException e) {
					Logger.logInfoWithModule("CoreService", "Error occured when notify client usb state [" + e.toString() + "]");
				}
			} // end for
			callbacks.finishBroadcast();
		} // end lock
	}

	// 服务停止
	final void stopServices() {
		// Does nothing unless started, so the queues are cleared and the flags reset only when the
		// listeners were running. The stop closes the open sessions without removing them one by
		// one, so the count is reset and the UI told here.
		if (started) {
			connectionManager.stop();
			transferManager.stop();
			started = false;
			commandRunning = false;
			pcClientConnected = false;
			clientCount.set(0);
			notifyPcClientState(false);
			commandRouter.clearAllQueues();
		}
	}

	// 判断类是否实现了某个接口
	static boolean implementsInterface(Class classType, String interfaceName) {
		// Checks each class up the superclass chain, matching each declared interface by name and
		// recursing to test the interfaces that interface itself extends. Example: for a class
		// implementing java.util.List and the name java.lang.Iterable, List fails, and the
		// recursion on Collection finds Iterable among its interfaces, so true is returned. An
		// interface has no superclass, so each recursive call ends after one pass.
		Class currentClass = classType;

		do {
			Class[] interfaces = currentClass.getInterfaces();
			for (Class declaredInterface : interfaces) {
				if (declaredInterface.getName().equals(interfaceName)) { // 本类或基类实现了interfaceName接口
					return true;
				} // end if
				Class[] superInterfaces = declaredInterface.getInterfaces();

				for (Class item : superInterfaces) {
					// 递归检查超类接口，如果已经检查到 interfaceName
					// 这个接口类，那么直接返回true
					if (implementsInterface(item, interfaceName)) {
						return true;
					} // end if
				}
			} // end for
			// 未检查到，则检查基类
			currentClass = currentClass.getSuperclass();
		} while (currentClass != null); // 没有基类了，检查完毕

		return false;
	} // end method

	final int getCallbackCount() {
		synchronized (callbacks) {
			// beginBroadcast returns the number of live registered callbacks. finishBroadcast is
			// called at once so the list is free for the next broadcast.
			int count = callbacks.beginBroadcast();
			callbacks.finishBroadcast();
			return count;
		}
	}

	/**
	 * 通知UI PC 客户端连接状态发生改变
	 * 
	 * @param connected
	 */
	void notifyPcClientState(boolean connected) {
		synchronized (callbacks) {
			int count = callbacks.beginBroadcast();
			for (int i = 0; i < count; i++) {
				CoreServiceCallback callback = callbacks.getBroadcastItem(i);

				try {
					callback.onPcClientStateChanged(connected);
				} catch (RemoteException e) {
					Logger.logDebugWithModule("CoreService", "Error occured when notify client pc client connect state [" + e.toString() + "]");
				}
			} // end for
			callbacks.finishBroadcast();
		} // end lock
	}

	final void stopIfIdle() {
		// The actual decision to stop is made on the ServiceStopper thread, which rechecks
		// callbacks and clients there.
		if (!stopping) {
			ServiceStopper stopper = new ServiceStopper(this);
			stopper.start();
		}
	}

	// 需要用到sd卡
	private String getBackupPath() {
		String usePath = null;

		// Prefers the internal cache dir when it has more than 100000 bytes free; for example,
		// 4096-byte blocks × 30 free gives 122880. Otherwise it uses daltavia/backup on external
		// storage if that volume has more than 100000 bytes free. It returns null when neither
		// qualifies.
		File file = getCacheDir();
		StatFs sf = new StatFs(file.getPath());
		long blockSize = sf.getBlockSize();
		long availCount = sf.getAvailableBlocks();
		if ((blockSize * availCount) > 100000) {
			usePath = file.getAbsolutePath();
		} else {

			// When external storage is not reported mounted, MountManager.setPartitionReadOnly is
			// called first. Any of its failures are only logged, so the space check below still
			// runs.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

				try {
					MountManager.setPartitionReadOnly(this);
				} catch (IllegalArgumentException e) {
					Logger.logException(e);
				} catch (RemoteException e) {
					Logger.logException(e);
				} catch (ClassNotFoundException e) {
					Logger.logException(e);
				} catch (NoSuchMethodException e) {
					Logger.logException(e);
				} catch (IllegalAccessException e) {
					Logger.logException(e);
				} catch (InvocationTargetException e) {
					Logger.logException(e);
				}
			}
			File sdBackupPath = new File(Environment.getExternalStorageDirectory() + "/daltavia/backup");
			StatFs sdsf = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			long sdblockSize = sdsf.getBlockSize();
			long sdavailCount = sdsf.getAvailableBlocks();
			if ((sdblockSize * sdavailCount) > 100000) {
				usePath = sdBackupPath.getAbsolutePath();
			}
		}
		return usePath;
	}

	/**
	 * 通知UI 命令执行状态发生改变
	 * 
	 * @param running
	 */
	void notifyCommandState(boolean running) {
		// Same broadcast pattern as notifyUsbState, delivering onCommandStateChanged instead.
		synchronized (callbacks) {
			int count = callbacks.beginBroadcast();
			for (int i = 0; i < count; i++) {
				CoreServiceCallback callback = callbacks.getBroadcastItem(i);

				try {
					callback.onCommandStateChanged(running);
				} catch (RemoteException e) {
					Logger.logDebugWithModule("CoreService", "Error occured when notify client pc client connect state [" + e.toString() + "]");
				}
			} // end for
			callbacks.finishBroadcast();
		} // end lock
	}

	/*
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// 初始化 Server & Client
		transferManager = new TcpReceiver(commandRouter);
		connectionManager = new TcpServer(transferManager);
		transferManager.setServer(connectionManager);
		connectionManager.setSessionListener(clientListener);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// 初始化USB 广播接收器
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.UMS_CONNECTED");
		filter.addAction("android.intent.action.UMS_DISCONNECTED");
		// Registered here and unregistered in onDestroy; its broadcasts come back to onStart.
		registerReceiver(usbReceiver, filter);

		// A quit that an earlier service of this process asked for ends with it.
		AppState.getInstance().cancelQuit();

		// Initialize APIs
		CallLogAPI.getInstance().setResolver(this.getContentResolver());
		// The API singletons get this service's resolver or context before any command can reach
		// them.
		ContactAPI.getInstance().init(this);
		ContactAPI.getInstance().clear();
		SmsApi.getInstance().setResolver(getContentResolver());
		ApplicationApi.getInstance().setContext(this);
		ApplicationApi.getInstance().init();

		// 初始化备份路径操作
		String path = getBackupPath();
		// With a usable path, the stored value is that path plus /backup. A plain file already at
		// that spot is deleted so that mkdirs can create the directory. Without a path, null is
		// stored.
		if (path != null) {
			AppState.getInstance().setPimBackupPath(path + "/backup");
			File backupPath = new File(AppState.getInstance().getPimBackupPath());

			if (backupPath.exists()) {
				// 判断路径是否是目录
				if (!backupPath.isDirectory()) {
					backupPath.delete();
				}
			}

			if (!backupPath.exists()) {
				backupPath.mkdirs();
			}

		} else {
			AppState.getInstance().setPimBackupPath(null);
		}

		Logger.logDebugWithModule("CoreService", "AppPimBackupFile:" + AppState.getInstance().getPimBackupPath() + "/"
				+ AppState.getRandomTag());

		String state = Environment.getExternalStorageState();
		// External daltavia/backup is used only when storage is mounted and has more than 4000000
		// bytes free. Every other case falls back to backup under the cache dir.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			File backupPath = new File(Environment.getExternalStorageDirectory() + "/daltavia/backup");
			StatFs sf = new StatFs(Environment.getExternalStorageDirectory().getAbsolutePath());
			long blockSize = sf.getBlockSize();
			long availCount = sf.getAvailableBlocks();
			if ((blockSize * availCount) > 4000000) {// block capacity large than
													// 4M
				AppState.getInstance().setBackupPath(backupPath.getAbsolutePath());
			} else {
				AppState.getInstance().setBackupPath(getCacheDir() + "/backup");
			}

		} else {
			AppState.getInstance().setBackupPath(getCacheDir() + "/backup");
		}

		// 获取版本信息
		PackageManager packageManager = getPackageManager();
		PackageInfo info;
		try {
			// versionCode goes to setVersionCode and versionName to setVersionName. If the package
			// lookup fails, they become -1 and null.
			info = packageManager.getPackageInfo(getPackageName(), 0);
			AppState.getInstance().setVersionCode(info.versionCode);
			AppState.getInstance().setVersionName(info.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.logErrorWithModule("CoreService", e.getMessage());
			AppState.getInstance().setVersionCode(-1);
			AppState.getInstance().setVersionName(null);
		}

		// 获取设备信息
		AppState.getInstance().deviceModel = Build.MODEL;
		AppState.getInstance().deviceBrand = Build.BRAND; // 厂商
		AppState.getInstance().sdkInt = Build.VERSION.SDK_INT;
		AppState.getInstance().sdkVersion = Build.VERSION.SDK;
		Logger.logInfoWithModule("CoreService", Build.BRAND + "-" + Build.MODEL + "-" + Build.VERSION.SDK_INT + "-" + Build.VERSION.SDK);

		// 设置运行通知
		String notificationTitle = getResources().getString(R.string.app_name);
		String notificationText = getResources().getString(R.string.text_notifycation_bar);
		// Built once here but only posted, under id 1, by ServiceBinder when the last UI detaches
		// while a PC is connected. registerCallback and the stop paths cancel the same id.
		notification = new Notification(R.drawable.icon_notify, notificationTitle, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 单击通知后自动消失
		notification.flags |= Notification.FLAG_ONGOING_EVENT; // 正常运行时为显示状态
		notification.flags |= Notification.FLAG_HIGH_PRIORITY; // 高优先级

		Intent notificationIntent = new Intent(this, DaltaviaSprite.class);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

		notification.setLatestEventInfo(this, notificationTitle, notificationText, contentIntent);

		// connectEnabled and clientCount start from their reset values on each create.
		connectEnabled = true;

		clientCount.set(0);
		Logger.logInfoWithModule("CoreService", "Export service created");
	}

	public void onDestroy() {
		// System.exit at the end terminates the whole process, so static singletons such as the
		// group cache are built again on the next start.
		ApplicationApi.getInstance().stop();

		unregisterReceiver(usbReceiver);
		stopServices();
		Logger.logInfoWithModule("CoreService", "Export service destroyed");
		SuperUser.exit();
		System.exit(0);
	}

	// 开始服务
	@Override
	public void onStart(Intent intent, int startId) {
		boolean start = true;
		// Extras come from ServiceUSBReceiver when type_start_up is 4. Any other start, including
		// one with no extras, a sticky restart with no intent, or a usbsate other than 1 or 2,
		// keeps start true and brings the listeners up.
		Bundle b = intent == null ? null : intent.getExtras();

		if (b != null) {
			int startType = b.getInt("type_start_up");
			if (startType == 4) { // 通过广播启动
				// 取得USB广播的数据
				Logger.logInfoWithModule("CoreService", "---------------------------------------Usb receiver start the coreservice------------------------");
				int usbState = b.getInt("usbsate");
				// 如果是启动
				if (usbState == 1) {
					Logger.logInfoWithModule("CoreService", "---------------------------------------Usb is pluged------------------------");
					start = true;

					notifyUsbState(true);

				} else if (usbState == 2) { // 停止
					// On a disconnect with no registered UI callback, the state is reset, the
					// listeners are stopped and control passes to ServiceStopper before returning
					// early. With callbacks present, the UI is told and only the listeners are
					// stopped.
					int callbackNum = getCallbackCount();
					Logger.logInfoWithModule("CoreService", "---------------------------------------Usb is unpluged callbackNum:" + callbackNum + "------------------------");// 只有在停用了usb连接和没有客户端的时候才停止服务
					start = false;
					if (callbackNum == 0) {// 停止后台 USB 连接

						notificationManager.cancel(1);

						connectEnabled = true;
						commandRunning = false;
						pcClientConnected = false;
						Logger.logDebugWithModule(
								"CoreService",
								"---------------------------------------Usb is unpluged and no callback is registered. So stop the Core service------------------------");
						clientCount.set(0);
						stopServices();
						stopIfIdle();
						return;
					} else {// 通知客户端
						Logger.logDebugWithModule("CoreService", "---------------------------------------Usb is unpluged. Notify the callback client------------------------");
						notifyUsbState(false);
					}
				}
			} // end if broadcast start
		}

		if (start) {
			startServices();
		} else {
			stopServices();
		}

		Logger.logInfoWithModule("CoreService", "Export service started");
	}

	public boolean onUnbind(Intent intent) {
		Logger.logInfoWithModule("CoreService", "Export service on unbind");
		return super.onUnbind(intent);
	}

}
