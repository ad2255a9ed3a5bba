// Stand-in for the publisher's SDK (sign-in and billing service), which can't be had here (see README):
// it signs in a guest, takes no payment, and logs each call under the tag YmgameSDK.
package com.ymgame.gp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.ymgame.gp.listenerCallback.IFuntionCheck;
import com.ymgame.gp.listenerCallback.OnInitSDKListener;
import com.ymgame.gp.listenerCallback.OnLoginCallbackListener;
import com.ymgame.gp.listenerCallback.OnWebPayCallbackListener;

import java.util.UUID;

public class YmgameSDK {
	static final String TAG = "YmgameSDK";
	private static YmgameSDK _inst;
	private String _guestId;

	public static YmgameSDK getInstance() {
		if (_inst == null) {
			_inst = new YmgameSDK();
		}
		return _inst;
	}

	public static void sdkInitialize(Activity activity, Application application, OnInitSDKListener listener) {
		Log.i(TAG, "sdkInitialize");
		listener.success();
	}

	public void login(Activity activity, OnLoginCallbackListener listener) {
		if (_guestId == null) {
			_guestId = UUID.randomUUID().toString();
		}
		Log.i(TAG, "login " + _guestId);
		// age and verification are not known here
		listener.onLoginSuccessful(_guestId, "", "");
	}

	public void logout(Activity activity, OnLoginCallbackListener listener) {
		Log.i(TAG, "logout " + _guestId);
		_guestId = null;
	}

	public void pay(Activity activity, String serverId, String roleId, String orderId, String sku, String ctext,
			OnWebPayCallbackListener listener) {
		Log.i(TAG, "pay serverId=" + serverId + " roleId=" + roleId + " orderId=" + orderId + " sku=" + sku + " ctext=" + ctext);
		listener.onWebPayFailed("billing is not available");
	}

	public void checkFailBill(Activity activity, String serverId, String roleId, String uid, String key, IFuntionCheck check) {
		Log.i(TAG, "checkFailBill serverId=" + serverId + " roleId=" + roleId + " uid=" + uid);
		check.checkFunctionOpen("0", "0", "0");
	}

	public void updateRole(String serverId, String roleId, String uid, int level) {
		Log.i(TAG, "updateRole serverId=" + serverId + " roleId=" + roleId + " uid=" + uid + " level=" + level);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode);
	}

	public void onStop() {
		Log.i(TAG, "onStop");
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");
	}
}
