/*
 * Exposes login, logout, payment, event and browser calls to page JavaScript and forwards them to
 * SdkUtil. It sends login results and reload requests back by running platformSdk functions in the
 * WebView. The constructor publishes itself as the shared instance that SdkUtil reads.
 */
package qyhx;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class JSBridge {
	private WebView _webView;
	private MainActivity _activity;
	private static JSBridge _inst;
	public JSBridge(WebView mWebView,MainActivity activity){
		this._activity = activity;
		this._webView = mWebView;
		_inst = this;
	}
	
	static public JSBridge inst(){
		return _inst;
	}

	@JavascriptInterface
	public void login(){
		SdkUtil.inst().login();
	}
	
	@JavascriptInterface
	public void logout(){
	    //退出
		SdkUtil.inst().logout();
	}
	
	@JavascriptInterface
    public void pay(String strJson){
        SdkUtil.inst().pay(strJson);
    }	
	
	@JavascriptInterface
	public void cusEvent(String strJson){
		SdkUtil.inst().submitExtraData(strJson);
	}
	
	@JavascriptInterface
	public void openWeb(String url,String mTitle){
		_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
	
	public void loginBack(JSONObject json){
		// The JSONObject's text is inlined as a literal argument.
		_webView.loadUrl("javascript:platformSdk.loginBack("+ json + ")");
	}
	
	public void reload(){
		_webView.loadUrl("javascript:platformSdk.reload()");
	}
}
