// Stand-in for the publisher SDK's privacy consent, which can't be had here (see README):
// a dialog that can't be cancelled; agree answers success(), decline answers fail().
package com.ymgame.gp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.ymgame.gp.listenerCallback.OnInitPrivacyListener;

public class PrivacyAgreementManager {
	private static PrivacyAgreementManager _inst;

	public static PrivacyAgreementManager getInstance() {
		if (_inst == null) {
			_inst = new PrivacyAgreementManager();
		}
		return _inst;
	}

	public void showPrivacyDialog(Activity activity, final OnInitPrivacyListener listener) {
		Log.i(YmgameSDK.TAG, "showPrivacyDialog");
		new AlertDialog.Builder(activity)
				.setMessage("Agree to the privacy policy to play.")
				.setCancelable(false)
				.setPositiveButton("Agree", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(YmgameSDK.TAG, "privacy agreed");
						listener.success();
					}
				})
				.setNegativeButton("Decline", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Log.i(YmgameSDK.TAG, "privacy declined");
						listener.fail();
					}
				})
				.show();
	}
}
