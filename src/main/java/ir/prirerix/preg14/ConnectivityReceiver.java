/*
 * Listens for connectivity broadcasts, and when connectivity is reported lost after the activation
 * screen holds a MAC code and phone number, shows that screen's error bar in state 0.
 */
package ir.prirerix.preg14;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class ConnectivityReceiver extends BroadcastReceiver {

     /**
      * Set by ActivationCodeActivity.onCreate before onResume registers this receiver.
      */
     ActivationCodeActivity activity;

	@Override
	public void onReceive(Context context, Intent intent) {

		if(intent.getExtras()!=null) {
			NetworkInfo ni=(NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
			if(ni==null || ni.getState()!=NetworkInfo.State.CONNECTED) {

				if(intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY,Boolean.FALSE)) {
					if (activity.macCode != null && !activity.phoneNumber.equals("null") && !activity.macCode.equals("null")) {
						activity.showErrorBar(true, 0);
					}
				}
			}
		}
	}


}
