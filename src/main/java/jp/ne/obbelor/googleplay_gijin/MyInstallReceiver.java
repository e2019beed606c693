/*
 * Broadcast receiver whose onReceive does nothing, so any delivered broadcast is ignored.
 */
package jp.ne.obbelor.googleplay_gijin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyInstallReceiver extends BroadcastReceiver {
	public void onReceive(Context context, Intent intent) {
	}
}
