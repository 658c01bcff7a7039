/*
 * Broadcast receiver that throws UnsupportedOperationException for every broadcast it receives.
 */
package com.gl.intelag;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyBrodcastReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		throw new UnsupportedOperationException("Not yet implemented");
	}

}
