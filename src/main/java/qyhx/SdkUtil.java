/*
 * Wraps the game SDK for the bridge. Login, logout and event reporting run on the UI thread, while
 * pay calls the SDK on the calling thread. A login success becomes a JSON object with the SDK user
 * id and an empty token, handed to JSBridge.loginBack. Each new instance replaces the shared one,
 * and every call depends on the activity passed in.
 */
package qyhx;

import com.ymgame.gp.YmgameSDK;
import com.ymgame.gp.listenerCallback.IFuntionCheck;
import com.ymgame.gp.listenerCallback.OnLoginCallbackListener;
import com.ymgame.gp.listenerCallback.OnWebPayCallbackListener;

import org.json.JSONException;
import org.json.JSONObject;

//SDK call util
public class SdkUtil {
	private MainActivity _activity;
	
	static private SdkUtil _inst;
	static public SdkUtil inst(){
		return _inst;
	}
	
	/**
	 * Publishes itself as the shared instance. MainActivity constructs it after privacy consent.
	 */
	public SdkUtil(MainActivity activity){
		_inst = this;
		_activity = activity;
	}
	
	//request login
	public void login(){
		// Bridge methods arrive on a WebView background thread, so the SDK call is posted to the
		// UI thread.
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void  run(){

                YmgameSDK.getInstance().login(_activity, new OnLoginCallbackListener() {
                    @Override
                    public void onLoginSuccessful(String sdkUid,String age,String isVerify) {
                        try {
                            JSONObject loginObject = new JSONObject();
                            loginObject.put("userId", sdkUid);
                            // The token is always sent empty.
                            loginObject.put("userToken","");
                            JSBridge.inst().loginBack(loginObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

					// Login failures are not reported to the page.
					@Override
					public void onLoginFailed(String msg) {
						
					}
				});
			}
		});
	}

    //pay money
    public void pay(String strJson) {
        // Expects the keys Serverid, RoleId, coOrderId, googlesku and Ctext, spelled as written.
        // Any missing key throws, and the payment is not started.
        try {
            JSONObject jsonObject=new JSONObject(strJson);
            String Serverid = jsonObject.getString("Serverid");
            String RoleId = jsonObject.getString("RoleId");
            String coOrderId = jsonObject.getString("coOrderId");
            String googleSku = jsonObject.getString("googlesku");
			String Ctext = jsonObject.getString("Ctext");
			// Payment results are not passed back to the page.
			YmgameSDK.getInstance().pay(_activity,Serverid,RoleId,coOrderId,googleSku,Ctext,new OnWebPayCallbackListener(){

				@Override
				public void onWebPayFailed(String msg) {
				}

				@Override
				public void onWebPaySuccessful(Boolean paramBoolean) {
				}
			});
			
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
	
	public void submitExtraData(final String jsonStr){
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void  run(){
                try {
                    JSONObject jsonObject=new JSONObject(jsonStr);
                    // Unknown event names are ignored.
                    String eventName = jsonObject.getString("eventName");
					if (eventName.equals("enterGame")) {
                        String serverId = jsonObject.getString("serverId");
						String roleId = jsonObject.getString("roleId");
						String uid = jsonObject.getString("uid");
						// Passes a fixed string literal as written, and the flags given to
						// checkFunctionOpen are not used.
						YmgameSDK.getInstance().checkFailBill(_activity,serverId, roleId, uid, "iiu12345", new IFuntionCheck() {
										@Override
										public void checkFunctionOpen(String fbflag, String rateFlag, String paymentflag) {
										}
									});
                    } else if (eventName.equals("upgrade")) {
                    	String serverId = jsonObject.getString("serverId");
						String roleId = jsonObject.getString("roleId");
						String uid = jsonObject.getString("uid");
                        String roleLevel = jsonObject.getString("roleLevel");
						// The level is sent as a string and parsed, so "12" becomes 12.
						int level = Integer.parseInt(roleLevel);
						YmgameSDK.getInstance().updateRole(serverId, roleId, uid, level);
                    } else if (eventName.equals("delete")) {
                        // A delete event logs out of the SDK and then asks the page to reload.
                        SdkUtil.inst().logout();
			            JSBridge.inst().reload();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
			}
		});
	}

	public void logout(){
		_activity.runOnUiThread(new Runnable() {
			@Override
			public void  run(){
				
                // Both logout callbacks are empty, so the page hears nothing back.
                YmgameSDK.getInstance().logout(_activity,new OnLoginCallbackListener(){

					@Override
					public void onLoginSuccessful(String sdkUid,
							String age, String isVerify) {
					}

					@Override
					public void onLoginFailed(String msg) {
					}
                   
                });
			}
		});
	}
	
	public void exit(){
		// Finishing the activity leads to onDestroy, which forwards to the SDK only if it was
		// initialised.
		_activity.finish();
	}
}
