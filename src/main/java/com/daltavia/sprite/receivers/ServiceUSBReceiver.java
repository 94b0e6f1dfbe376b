/*
 * Turns USB mass-storage connect and disconnect broadcasts into a start request for CoreService,
 * whose onStart reads the two extras set here.
 */
package com.daltavia.sprite.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.daltavia.sprite.logging.Logger;
import com.daltavia.sprite.services.CoreService;

/**
 * 监听 USB 事件
 * 
 */
public class ServiceUSBReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// type_start_up 4 marks a broadcast start, and usbsate is 1 for connect and 2 for
		// disconnect. The key spelling must match the one read in CoreService.onStart. Any other
		// action starts nothing.
		Intent startService = new Intent(context, CoreService.class);
		Bundle b = new Bundle();
		// USB 发生变化通知
		if (intent.getAction().equals("android.intent.action.UMS_CONNECTED")) {// USB连接
			Logger.logInfoWithModule("ServiceUSBReceiver", "-------------------------------Usb is unpluged");
			b.putInt("type_start_up", 4); // 通过广播启动
			b.putInt("usbsate", 1); // USB插入
			startService.putExtras(b);
			context.startService(startService);
		} else if (intent.getAction().equals("android.intent.action.UMS_DISCONNECTED")) {// USB断开
			Logger.logInfoWithModule("ServiceUSBReceiver", "-------------------------------Usb is pluged");
			b.putInt("type_start_up", 4); // 通过广播启动
			b.putInt("usbsate", 2); // USB拔掉
			startService.putExtras(b);
			context.startService(startService);
		}
	}
}
