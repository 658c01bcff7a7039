package com.gl.intelag;

import android.app.Activity;
import android.app.Application;

import com.gl.qclt.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the screens that register so exit() can close them all, and holds the
 * one device list that DevsActivity fills in place.
 */
public class qclt extends Application {
	private List<Activity> activityList = new ArrayList<Activity>();
	private List<DeviceInfo> deviceList = new ArrayList<DeviceInfo>();
	public Activity reverseActivity = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// The constructor registers the shared instance; init reads the saved settings.
		new AppContext(this).init(getApplicationContext());
	}

	public void addActivity(Activity activity) {
		activityList.add(activity);
	}

	public void exit() {
		for (Activity activity : activityList) {
			activity.finish();
		}
		activityList.clear();
	}

	public List<DeviceInfo> getDeviceList() {
		return deviceList;
	}
}
