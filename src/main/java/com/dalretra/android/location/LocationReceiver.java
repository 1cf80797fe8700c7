/*
 * Turns each location callback into the service's result code and a game event. GPS, network and
 * cache fixes map to 101, 102 and 103; the location is stored as lastLocation and
 * "onLocationSuccess" is posted. Network and criteria errors map to 202 and 203, anything else to
 * 204, and "onLocationFailed" is posted. When the service was started with stopAfterFix, any
 * result stops locating, and stopLocating resets resultCode to 0.
 */
package com.dalretra.android.location;

import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.evnenex.mtk.EventManager;

public final class LocationReceiver  implements BDLocationListener{
	final LocationService2 service;

	public LocationReceiver(LocationService2 service) {
		this.service = service;
	}

	@Override
	public final void onReceiveLocation(BDLocation location) {

		int locType = location.getLocType();
		int resultCode = 0;
		switch (locType) {
		case BDLocation.TypeGpsLocation:
			resultCode = 101;
			break;
		case BDLocation.TypeNetWorkLocation:
			resultCode = 102;
			break;
		case BDLocation.TypeCacheLocation:
			resultCode = 103;
			break;
		case BDLocation.TypeNetWorkException:
			resultCode = 202;
			break;
		case BDLocation.TypeCriteriaException:
			resultCode = 203;
			break;
		default:
			resultCode = 204;
			break;
		}
		service.resultCode = resultCode;
		// Failures leave lastLocation untouched, so the previous fix stays readable.
		if (resultCode == 101 ||resultCode==102 ||resultCode==103) {
			service.lastLocation = location;
			Log.i(service.logTag, "Location Sucess:");
			Log.i(service.logTag, "at: " +location.getLatitude() + ","
					+ location.getLongitude());
			Log.i(service.logTag, "time: " +location.getTime());
			EventManager.postEvent("onLocationSuccess");
		} else {
			EventManager.postEvent("onLocationFailed");
		}
		if (service.stopAfterFix) {
			service.stopLocating();
		}
	}

	@Override
	public final void onReceivePoi(BDLocation location) {
	}

}
