/*
 * When the app is allowed, reacts to Bluetooth link broadcasts for the device saved under
 * BLUETOOTH_DEVICE in KinInCarData. The connected action sets IN_CAR to true; any other action for
 * that device sets it to false and shows the alert. Broadcasts about other devices change nothing.
 */
package co.il.welsaro.kidincar;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class BluetoothConnectionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		if(Common.IsAppAllowed(context))
		{
			SharedPreferences prefs = context.getSharedPreferences("KinInCarData", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefsEditor = prefs.edit();
			BluetoothDevice btDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			String myDevice = prefs.getString("BLUETOOTH_DEVICE", "");
			if(btDevice.getAddress().equals(myDevice))
			{
				// Any action other than ACTION_ACL_CONNECTED is treated as leaving the car.
				boolean btConnected = intent.getAction().equals(BluetoothDevice.ACTION_ACL_CONNECTED);
				if (btConnected)
				{
					prefsEditor.putBoolean("IN_CAR", true);
					Logger.GetLogger(context, "BabyInCar").i("User choosen Blutooth device was connected. Device guessed to be inside the car.");
				}
				else
				{
					prefsEditor.putBoolean("IN_CAR", false);
					Logger.GetLogger(context, "BabyInCar").i("User choosen Blutooth device was disconnected.");
					Common.ShowKidInCarAlertActivity(context);
				}
				// commit writes synchronously, before the receiver returns.
				prefsEditor.commit();
			}
		}
	}
}
