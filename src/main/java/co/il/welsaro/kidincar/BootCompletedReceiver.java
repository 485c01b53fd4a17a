/*
 * After a broadcast, typically boot completion, logs the event, starts the device activity
 * monitoring service through Common, triggers an automatic log send, and then sends its own
 * broadcast.
 */
package co.il.welsaro.kidincar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    	Logger.GetLogger(context, "BabyInCar").i("Device booted!");
    	Common.StartMonitoringDeviceActivityService(context);
    	Common.AutoSendLogToServer(context, false);
    	sendPowerConnectionBroadcast(context);
    }
    
    private void sendPowerConnectionBroadcast(Context context)
	{
		Intent intent = new Intent();
		// The action is PowerConnectionReceiver's class name, and the extra lets that broadcast be
		// told apart from a real power event.
		intent.setAction(PowerConnectionReceiver.class.getName());
		intent.putExtra("MANUALLY_LAUNCH_POWER_CONNECTION_RECEIVER", true);
		context.sendBroadcast(intent);
	}
}
