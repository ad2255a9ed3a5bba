/*
 * Hosts the game. It shows a splash layout and, after a short delay, asks for privacy consent,
 * exiting the process if refused. On consent it creates SdkUtil and initialises the game SDK. Only
 * on SDK success does it build the WebView, bridge and asset-intercepting client and load the game
 * page with the channel id. _isInit gates forwarding of lifecycle events to the SDK, and the back
 * key goes to SdkUtil instead of default handling.
 */
package qyhx;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.xmqycs.yf.R;
import com.ymgame.gp.PrivacyAgreementManager;
import com.ymgame.gp.YmgameSDK;
import com.ymgame.gp.listenerCallback.OnInitPrivacyListener;
import com.ymgame.gp.listenerCallback.OnInitSDKListener;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainActivity extends Activity{

	private WebView _webView;
	/**
	 * Set only once the SDK reports successful initialisation. The lifecycle callbacks check it
	 * before touching the SDK instance.
	 */
	private boolean _isInit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		closeAndroidPTip();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
				|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			WindowManager.LayoutParams lp = getWindow().getAttributes();
			lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER;
			getWindow().setAttributes(lp);
		}
		setContentView( R.layout.splash_layout);
        // Shows the privacy dialog 300 ms after the splash layout is set.
        new Handler().postDelayed(new Runnable() {
			@Override
			public void run()
			{
				PrivacyAgreementManager.getInstance().showPrivacyDialog(MainActivity.this, new OnInitPrivacyListener() {
							@Override
							public void success() {
								// SdkUtil must exist before the bridge forwards page calls, since
								// its inst() returns the last constructed instance.
								new SdkUtil(MainActivity.this);
								YmgameSDK.sdkInitialize(MainActivity.this,MainActivity.this.getApplication(), new OnInitSDKListener() {
									@Override
									public void success() {
										_isInit = true;
										createWebView();
									}

									// A failed SDK init leaves the splash on screen and _isInit
									// false.
									@Override
									public void fail() {

									}
								});
							}

							@Override
							public void fail() {
								System.exit(0);
							}
						}
				);
			}
		},300);
	}

	public  void createWebView(){
		// Layout and view ids are resolved by name at runtime, so resources with exactly these
		// names must exist in the package.
		setContentView(getResources().getIdentifier("activity_main", "layout", getPackageName()));
		_webView = findViewById(getResources().getIdentifier("qyhxWebView", "id", getPackageName()));
		WebSettings setting = _webView.getSettings();
		setting.setJavaScriptEnabled(true);
		setting.setAllowFileAccess(true);
		setting.setJavaScriptCanOpenWindowsAutomatically(true);
		setting.setBuiltInZoomControls(true);
		setting.setAppCacheEnabled(false);

		this._webView.setBackgroundColor(Color.TRANSPARENT);

		// Page scripts reach the bridge as the global object "qyhx".
		this._webView.addJavascriptInterface(new JSBridge(_webView, this), "qyhx");

		// Installed before loadUrl so the first page's asset requests are already intercepted.
		AssetsUtil.inst().createWebViewClient(this,_webView);

		Log.i("QYHX",this.getApplicationContext().getCacheDir().toString());
		int channelId = getMetaDataFromApplication("PC_CHANNEL_ID");
		_webView.loadUrl("https://cdn.game.example/game/index.html?"+"showZhuXiaoBtn=true&channelId="+channelId);
		Log.i("QYHX","渠道id====================" + channelId);
	}

	/**
	 * Returns 0 when the package info or its meta-data bundle is missing. Bundle.getInt also gives
	 * 0 for an absent or non-int key.
	 */
	public int getMetaDataFromApplication(String metaKey) {
		Bundle metaData = null;
		int metaValue = 0;
		try {
			ApplicationInfo ai = super.getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA);
			if(null != ai) {
				metaData = ai.metaData;
			}
			if(null != metaData) {
				metaValue = metaData.getInt(metaKey);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch(Exception e) {
			e.printStackTrace();
		}
		return metaValue;
	}

	//android p 关闭反射调用
	private void closeAndroidPTip() {
		// Makes a hidden PackageParser$Package constructor accessible, then sets ActivityThread's
		// private mHiddenApiWarningShown flag to true on the current thread object. Each step
		// fails independently and only prints its stack trace.
		try {
			Class cls = Class.forName("android.content.pm.PackageParser$Package");
			Constructor declaredConstructor = cls.getDeclaredConstructor(String.class);
			declaredConstructor.setAccessible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			Class cls = Class.forName("android.app.ActivityThread");
			Method declaredMethod = cls.getDeclaredMethod("currentActivityThread");
			declaredMethod.setAccessible(true);
			Object activityThread = declaredMethod.invoke(null);
			Field mHiddenApiWarningShown = cls.getDeclaredField("mHiddenApiWarningShown");
			mHiddenApiWarningShown.setAccessible(true);
			mHiddenApiWarningShown.setBoolean(activityThread, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The back key never navigates the WebView. It finishes the activity through SdkUtil and
        // consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
			SdkUtil.inst().exit();
			return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		YmgameSDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Skips the SDK until it has been initialised.
		if(_isInit){
			YmgameSDK.getInstance().onStop();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(_isInit){
			YmgameSDK.getInstance().onResume();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(_isInit){
			YmgameSDK.getInstance().onDestroy();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

}
