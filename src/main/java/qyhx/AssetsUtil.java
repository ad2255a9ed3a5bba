/*
 * Serves game asset requests from a WebView out of the app package or a local cache rather than
 * the network. For each intercepted URL, the client first derives a MIME type from the extension
 * after "/assets/". Unsupported types fall through to the network. It then compares the "?v="
 * version with gameAssets/fileVersion.json in the package and, on a match, streams the packaged
 * file. Otherwise it reads a cache file named by the MD5 of the asset path, or starts a background
 * download and lets the WebView fetch this request itself. Results are memoised per URL, and
 * createWebViewClient must run first because it sets the activity and loads both version tables.
 */
package qyhx;

import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AssetsUtil {
	private MainActivity _activity;
	private WebView _webView;
	/**
	 * Package version table read from gameAssets/fileVersion.json. It stays null if that asset is
	 * missing or is not valid JSON, which turns off every package lookup.
	 */
	private JSONObject _fileVersionJSONObject;
	/**
	 * Maps "assets/<path>" (query stripped) to the cache file last downloaded for it. It is
	 * persisted as fileVersion.json inside the cache folder.
	 */
	private JSONObject _localFileVersionJSONObject;
	/**
	 * Per-URL MIME type cache. An empty string records an unsupported or unparsable URL.
	 */
	private Map<String,String> _parsedMap = new HashMap<String,String>();
	/**
	 * Per-URL packaged asset path, or an empty string once the URL is known not to match the
	 * packaged version.
	 */
	private Map<String,String> _parsedLocalMap = new HashMap<String,String>();
	/**
	 * Per-URL file extension. getMimeTypeByUrl fills it, and it is read when building cache file
	 * names.
	 */
	private Map<String,String> _urlTypeMap =  new HashMap<String,String>();
	
	private static AssetsUtil _inst;
	/**
	 * Lazily creates the shared instance on first call.
	 */
	public static AssetsUtil inst(){
		if(_inst == null){
			_inst = new AssetsUtil();
		}
		return _inst;
	}

	public void createWebViewClient(final MainActivity activity,WebView webView){
		this._activity = activity;
		// Both version tables need _activity for asset and cache access, so it is assigned before
		// they load.
		this.initFileVersion();
		this.initLocalFileVersion();
		
		_webView = webView;
		_webView.setWebViewClient(new WebViewClient() {
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,WebResourceRequest request) {
				String url = request.getUrl().toString();
				
				String mimeType = AssetsUtil.inst().getMimeTypeByUrl(url);
				// An empty MIME type means the extension is not jpg, png, json or txt. Returning
				// null lets the WebView load the URL normally.
				if(mimeType.equals("")){
					return null;
				}
				
				InputStream stream = AssetsUtil.inst().checkGetPackageFileInputStream(url);
				if( stream == null){
					// Filled by the getMimeTypeByUrl call above for any URL that has an extension
					// under /assets/.
					String fileType = _urlTypeMap.get(url);
					if(fileType == null){
						return null;
					}
					String fileMd5 = getUrlMd5(url);
					if(!fileMd5.isEmpty()){
						String folder = getLocalPath();
						// Example: an MD5 of "ab12…" with type png gives
						// <cacheDir>/assets/ab12….png.
						String localPath = folder + fileMd5 + "." + fileType; 
						try {
							stream = new FileInputStream(localPath);
						} catch (Exception e) {
							// A missing cache file starts an asynchronous download to this path.
							// This request still goes to the network, and later requests for the
							// same URL find the file.
							downFileToLocalCache(url,localPath);
							return null;
						}
					}
				}
				// Answers with the packaged or cached stream, declared as UTF-8.
				return new WebResourceResponse(mimeType,"UTF-8",stream);
			}
		});
	}
	
	/**
	 * Reads the whole packaged version file line by line into one JSONObject. Any failure leaves
	 * _fileVersionJSONObject null.
	 */
	private void initFileVersion(){
		try {
			InputStream is = AssetsUtil.inst().getInputStreamByUrl("gameAssets/fileVersion.json");
			if(is != null){
				InputStreamReader isr = new InputStreamReader(is);
				BufferedReader bufferedReader = new BufferedReader(isr); 
				StringBuffer stringBuffer = new StringBuffer("");
				String str = null;
				while ((str = bufferedReader.readLine()) != null) {
					stringBuffer.append(str);
					stringBuffer.append("\n");
				}
				bufferedReader.close();
				_fileVersionJSONObject = new JSONObject(stringBuffer.toString());
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Example: ".../assets/img/a.png?v=3" loses its query, keeps "img/a.png", splits on dots and
	 * takes the second piece "png", giving image/png. With several dots, the piece after the first
	 * dot is used. URLs without /assets/ or without a dot map to "".
	 */
	public String getMimeTypeByUrl(String url){
		String mimeType = "";
		if(url == null){
			return mimeType;
		}
		String tmpMimeType = _parsedMap.get(url);
		if(tmpMimeType != null){
			return tmpMimeType;
		}
		
		String urlWithoutVersion = url.split("\\?v=")[0];
		String[] splitUrlArr = urlWithoutVersion.split("/assets/");
		if(splitUrlArr.length >= 2){
			String[] tmpArray = splitUrlArr[1].split("\\.");
			String fileType = tmpArray.length >= 2 ? tmpArray[1] : null;
			if(fileType != null){
				_urlTypeMap.put(url,fileType);
				if(fileType.equals("jpg")){
					mimeType = "image/jpeg";
				}else if(fileType.equals("png")){
					mimeType = "image/png";
				}else if(fileType.equals("json") || fileType.equals("txt")){
					mimeType = "text/plain";
				}
			}
		}
		// Stored even when empty, so each URL is parsed only once.
		_parsedMap.put(url,mimeType);
		return mimeType;
	}
	
	/**
	 * 检测并且获取安装包内文件输入流
	 * @param url
	 * @return 文件内容输入流，如果是cdn文件或者安装包内不存在此文件则返回null
	 */
	public InputStream checkGetPackageFileInputStream(String url){
		// Returns null without any lookup until the package version table has loaded.
		if(url == null || _fileVersionJSONObject == null){
			return null;
		}
		
		String cacheUrl = _parsedLocalMap.get(url);
		if(cacheUrl != null){
			// A cached empty string means an earlier lookup found no matching packaged version.
			if(cacheUrl.isEmpty()){
				return null;
			}else{
				return AssetsUtil.inst().getInputStreamByUrl(cacheUrl);
			}
			
		}else{
			String[] splitUrlArr = url.split("/assets/");
			// Only URLs carrying both /assets/ and a ?v= version are checked. Others return null
			// and are not cached, so they are re-split on every request.
			if(splitUrlArr.length >= 2){
				int versionInt = -1;
				String splitUrlStr = splitUrlArr[1];
				//获取带版本号的url
				splitUrlArr = splitUrlStr.split("\\?v=");
				//url？后面的版本号
				if(splitUrlArr.length >= 2){
					String[] splitUrlVerAfterArr = splitUrlArr[0].split("/");
					//打包file的url
					String verAfterUrlStr = "gameAssets/" + splitUrlArr[0];
					// Files under maps/picture/ are versioned by their parent folder name at the
					// top level of the table, compared as strings. For example,
					// maps/picture/m1/a.jpg?v=5 looks up key m1 and needs the value "5".
					int ischapterMap = splitUrlStr.indexOf("maps/picture/");
					if(ischapterMap != -1){
						String mapVersion = splitUrlArr[1];
						String filename = splitUrlVerAfterArr[splitUrlVerAfterArr.length-2];
						try {
							// getString throws when the folder has no entry. In that case nothing
							// is cached, so the lookup repeats on the next request.
							String localVer = _fileVersionJSONObject.getString(filename);
							if(mapVersion.equals(localVer)){
								//如果url后面的版本号和安装包内文件version相同
								_parsedLocalMap.put(url,verAfterUrlStr);
								return AssetsUtil.inst().getInputStreamByUrl(verAfterUrlStr);
							}else{
								_parsedLocalMap.put(url,"");
							}
						} catch (JSONException e) {
						}
						
					}else{
						try {
							// Other files carry a numeric version. A non-numeric one leaves -1.
							versionInt = Integer.parseInt(splitUrlArr[1]);
						} catch (Exception e) {
						}
						Integer localV = null;
						try {
		    				// Walks the nested "assets" object one folder per path segment and
		    				// reads the last segment as an int. For example, img/ui/a.png?v=7
		    				// reads assets.img.ui["a.png"] and matches only if that is 7. A
		    				// missing key throws and leaves localV null.
		    				JSONObject assetsObject = _fileVersionJSONObject.getJSONObject("assets");
		    				for(int i=0 , len=splitUrlVerAfterArr.length; i<len; ++i){
		    					if(i != len-1){
		    						assetsObject = assetsObject.getJSONObject(splitUrlVerAfterArr[i]);
		    						if(assetsObject == null){
		    							break;
									}
		    					}else{
		    						localV = assetsObject.getInt(splitUrlVerAfterArr[i]);
		    					}
		    				}
						} catch (JSONException e1) {
						}
	    				if(localV != null && versionInt == localV){
							_parsedLocalMap.put(url,verAfterUrlStr);
							return AssetsUtil.inst().getInputStreamByUrl(verAfterUrlStr);
						}else{
							// A mismatch or missing entry is cached as empty, so this exact URL is
							// never served from the package afterwards.
							_parsedLocalMap.put(url,"");
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * 根据url获取文件输入流
	 * @param url
	 * @return 文件内容输入流
	 */
	public InputStream getInputStreamByUrl(String url){
		if(_activity == null && url.isEmpty()){
			return null;
		}
		try {
			// Opens the path relative to the APK assets folder. A missing file gives null.
			return _activity.getAssets().open(url);
		} catch (IOException e) {
		}
		return null;
	}
	
	/**
	 * 初始化本地版本文件,进行版本控制
	 */
	private void initLocalFileVersion(){
		// Reads the cache index byte by byte, turning each byte into one char. Any read or parse
		// failure starts from an empty index.
		String localPath = getLocalPath() + "fileVersion.json";
		try {
			StringBuilder sb=new StringBuilder();
			File file=new File(localPath);
			FileInputStream fis=new FileInputStream(file);
			int temp;
			while((temp=fis.read())!=-1){
				sb.append((char)temp);
			}

			fis.close();
			_localFileVersionJSONObject = new JSONObject(sb.toString());
		} catch (Exception e) {
			_localFileVersionJSONObject = new JSONObject();
		}
	}
	
	/**
	 * Overwrites the index file with the current JSON. Write errors are ignored, which leaves the
	 * in-memory index ahead of the file.
	 */
	private void saveLocalFileVersion(){
		String localPath = getLocalPath() + "fileVersion.json";
		try {
			File file=new File(localPath);
			FileOutputStream fos=new FileOutputStream(file);
			byte[] bytes = _localFileVersionJSONObject.toString().getBytes();
			fos.write(bytes);
			fos.close();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Returns <cacheDir>/assets/ with a trailing slash, creating the folder if absent, so callers
	 * append a file name directly. It needs _activity set.
	 */
	private String getLocalPath(){
		String fileRoot = _activity.getApplicationContext().getCacheDir().getPath() + "/assets/";
		File mkdirFile= new File(fileRoot);
		if(!mkdirFile.exists()){
			mkdirFile.mkdir();
		}
		return fileRoot;
	}
	
	/**
	 * Hashes only the text from "assets/" onward, query included. The same asset from different
	 * hosts therefore shares one cache file, while each ?v= version gets its own. Each digest byte
	 * becomes two lowercase hex digits, for example 0x0a becomes "0a", giving 32 characters. The
	 * result is "" only if MD5 is unavailable.
	 */
	public String getUrlMd5(String url){
		String result = "";
		try {
			String md5Source = url;
			if(url.indexOf("/assets/") != -1){
				md5Source = "assets/" + url.split("/assets/")[1];
			}
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.update(md5Source.getBytes());
			byte[] bytes = digest.digest();
			StringBuilder sb = new StringBuilder();
			for(byte b : bytes) {
				String str = Integer.toHexString(b & 0xFF);
				if(str.length() == 1) {
					sb.append("0");
				}
				sb.append(str);
			}
			result = sb.toString();
		} catch (NoSuchAlgorithmException e) {
		}
		return result;
	}
    
    /**
     * Downloads on a new thread. Non-200 responses and any exception are dropped silently, and the
     * index is updated only after the body has been fully written.
     */
    private void downFileToLocalCache(final String cdnPath, final String localPath){
    	new Thread(new Runnable(){
			@Override
			public void run() {
		    	try {
		    		URL cdnUrl = new URL(cdnPath);
		    		HttpURLConnection urlConnection = (HttpURLConnection) cdnUrl.openConnection();
		    		urlConnection.setConnectTimeout(5000);
		        	urlConnection.setReadTimeout(5000);
		        	urlConnection.setRequestProperty("Charset", "UTF8");
		        	urlConnection.setRequestMethod("GET");
		        	int code=urlConnection.getResponseCode();
		        	if (code==HttpURLConnection.HTTP_OK) {
		        		File file = new File(localPath);
		        	 	//先写入临时文件，下载完整后再改名，未完成的文件不会被读取
		        	 	File tmpFile = File.createTempFile(file.getName(), ".tmp", file.getParentFile());
		        	 	FileOutputStream fos=new FileOutputStream(tmpFile);
		        	 	InputStream inputStream = urlConnection.getInputStream();
		        	 	BufferedInputStream bis=new BufferedInputStream(inputStream);
		        	 	try {
		        	 		byte[] bytes=new byte[1024];
		        	 		int temp=-1;
		        	 		while ((temp=bis.read(bytes))!=-1) {
		        	 			fos.write(bytes, 0, temp);
		        	 		}
		        	 		// After a successful rename, the delete in finally finds nothing. If
		        	 		// reading fails partway, that delete removes the partial temp file.
		        	 		tmpFile.renameTo(file);
		        	 	} finally {
		        	 		fos.close();
		        	 		inputStream.close();
		        	 		bis.close();
		        	 		tmpFile.delete();
		        	 	}
		        	 	
		        	 	// The index key is "assets/<path>" without the query, so a newer version
		        	 	// replaces the entry of the older one.
		        	 	String[] splitUrlStrArr = cdnPath.split("/assets/");
		        		if(splitUrlStrArr.length >= 2){
			        		String[] splitUrlVerStrArr = splitUrlStrArr[1].split("\\?v=");
			        		String localCPath = "assets/" + splitUrlVerStrArr[0];
			        		try {
			        			// optString gives "" for a new key. Otherwise, the previous
			        			// version's file is deleted unless it is the same path.
			        			String oldLocalPathStr = _localFileVersionJSONObject.optString(localCPath);//本地缓存文件路径
			        			File mfile = new File(oldLocalPathStr);
			        			if(mfile.exists() && !oldLocalPathStr.equals(localPath)){
			        				mfile.delete();
			        			}
			        			_localFileVersionJSONObject.put(localCPath,localPath);
			        			saveLocalFileVersion();
							} catch (JSONException e) {
							}
		        		}
		        	}
		        	urlConnection.disconnect();
		    	} catch (Exception e) {
		    		
		    	}
			}
    	}).start();
    }
}
