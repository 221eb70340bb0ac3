/*
 * Keeps session data and settings in two private SharedPreferences files and runs the login,
 * user-query and token-refresh requests that fill them. The "sdy" file holds values encrypted with
 * SecurityUtil under a fixed key (setStorageData/getStorageData) alongside plain values
 * (setCommonStorageData/getCommonStorageData), so each name must be read back with the getter that
 * matches how it was written. "sdyinfo" holds plain entries such as the push binding id. The
 * network methods wait on HttpUtil, persist the tokens and the scope JSON array that isAdmin and
 * hasAuthority read, and report outcomes to a Handler as numeric message codes.
 */
package com.hp.android.tanggang.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.hp.android.tanggang.common.Data;
import com.hp.android.tanggang.net.HttpUtil;
import com.hp.android.tanggang.uiwidget.GesturePatternView.Cell;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationUtil {
	/**
	 * Its UTF-8 bytes are the encryption key for every value written by setStorageData and read by
	 * getStorageData.
	 */
	private static String key = "YOUR_STORAGE_KEY_24BYTES";
	
	/**
	 * Maps a 3x3 gesture grid cell, indexed by row then column, to one character for
	 * transferGesturePwd.
	 */
	private static String[][] gestureTable = {
		{"1", "2", "3"}, 
		{"4", "5", "6"}, 
		{"7", "8", "9"}
		};
	
	/**
	 * Scope codes that count as admin in isAdmin.
	 */
	private static String [] adminScope = {"C000004", "C000011", "C000012", "C000013", "C000018"};
	
	/**
	 * Only stored scope entries containing "C0000" are compared against adminScope; a missing or
	 * malformed scope throws JSONException and gives false.
	 */
	public static boolean isAdmin(Context ctx) {
		boolean ret = false;
		try {
			String scope = InformationUtil.getCommonStorageData(ctx, "scope");
			JSONArray scopeArray = new JSONArray(scope);
			for(int i=0; i<scopeArray.length(); i++){
				String currentScope = scopeArray.getString(i);
				if(currentScope.contains("C0000")){
					for(String sc : adminScope){
						if(StringUtils.equals(currentScope, sc)){
							ret = true;
							// Leaves only the inner loop; ret stays true for the rest of the scan.
							break;
						}
					}
				}
			}
		} catch (JSONException e) {
			ret = false;
		}
		return ret;
	}
	
	/**
	 * Exact, case-sensitive match against each stored scope entry; false when the scope cannot be
	 * parsed as a JSON array.
	 */
	public static boolean hasAuthority(Context ctx, String authority) {
		boolean ret = false;
		try {
			String scope = InformationUtil.getCommonStorageData(ctx, "scope");
			JSONArray scopeArray = new JSONArray(scope);
			for(int i=0; i<scopeArray.length(); i++){
				String currentScope = scopeArray.getString(i);
				if(StringUtils.equals(currentScope, authority)){
					ret = true;
					break;
				}
			}
		} catch (JSONException e) {
			ret = false;
		}
		return ret;
	}

	/**
	 * Clears the whole "sdy" file, encrypted and plain entries alike, including tokens and scope;
	 * "sdyinfo" and the push id are untouched.
	 */
	public static void cleanStorageData(Context ctx) {
		SharedPreferences pref = ctx.getSharedPreferences("sdy", Activity.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.clear();
		editor.commit();
	}

	/**
	 * Encrypts each value with the class key and commits all of them in one batch; if the encoding
	 * exception is thrown, nothing is committed.
	 */
	public static void setStorageData(Context ctx, Data[] ds) {
		SharedPreferences pref = ctx.getSharedPreferences("sdy", Activity.MODE_PRIVATE);
		Editor editor = pref.edit();
		try {
			for (Data d : ds) {
				editor.putString(d.name, SecurityUtil.encrypt(d.value, key.getBytes("utf-8")));
			}
			editor.commit();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public static void setStorageInfo(Context ctx, String key, String value) {
		SharedPreferences pref = ctx.getSharedPreferences("sdyinfo", Activity.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(key, value);
		editor.commit();
	}

	/**
	 * Returns an empty string, not null, when the key is absent.
	 */
	public static String getStorageInfo(Context ctx, String key) {
		SharedPreferences pref = ctx.getSharedPreferences("sdyinfo", Activity.MODE_PRIVATE);
		return pref.getString(key, "");
	}
	
	/**
	 * True once setBind has stored a non-empty id.
	 */
	public static boolean hasBindPush(Context ctx){
		String pushId = getStorageInfo(ctx, "pushId");
		return !StringUtils.isEmpty(pushId);
	}
	
	public static void setBind(Context ctx, String id){
		setStorageInfo(ctx, "pushId", id);
	}
	
	public static String getBindId(Context ctx){
		return getStorageInfo(ctx, "pushId");
	}
	
	/**
	 * Reads an application meta-data string from the manifest; null when an argument is null, the
	 * package is not found, or the key is absent.
	 */
	public static String getMetaValue(Context context, String metaKey) {  
        Bundle metaData = null;  
        String apiKey = null;  
        if (context == null || metaKey == null) {  
            return null;  
        }  
        try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);  
			if (null != ai) {  
			    metaData = ai.metaData;  
			}  
			if (null != metaData) {  
			    apiKey = metaData.getString(metaKey);  
			} 
		} catch (NameNotFoundException e) {
			
		}
        return apiKey;  
    }  
	
	/**
	 * Unencrypted counterpart of setStorageData, writing into the same "sdy" file.
	 */
	public static void setCommonStorageData(Context ctx, Data[] ds) {
		SharedPreferences pref = ctx.getSharedPreferences("sdy", Activity.MODE_PRIVATE);
		Editor editor = pref.edit();
		for (Data d : ds) {
			editor.putString(d.name, d.value);
		}
		editor.commit();
	}

	public static String getCommonStorageData(Context ctx, String key) {
		return ctx.getSharedPreferences("sdy", Activity.MODE_PRIVATE).getString(key, "");
	}

	/**
	 * Unlike getCommonStorageData, returns null when nothing is stored, otherwise the decrypted
	 * value; use it only for names written by setStorageData.
	 */
	public static String getStorageData(Context ctx, String name) {
		String ret = null, value;
		value = ctx.getSharedPreferences("sdy", Activity.MODE_PRIVATE).getString(name, "");

		if (!StringUtils.isEmpty(value)) {
			try {
				ret = SecurityUtil.decrypt(value, key.getBytes("utf-8"));
			} catch (UnsupportedEncodingException e) {

			}
		}
		return ret;
	}
	
	/**
	 * The value stored under name should be a JSON array of objects that each carry a nested id.id
	 * and a name; returns the name of the first match. The literal "empty", a parse failure or no
	 * match all give "".
	 */
	public static String getDictValueByID(Context context, String name, String id){
		String value = InformationUtil.getCommonStorageData(context, name);
		if(StringUtils.equals("empty", value)){
			return "";
		}
		String ret = "";
		try {
			JSONArray array = new JSONArray(value);
			for(int i=0; i<array.length(); i++){
				JSONObject data = array.getJSONObject(i);
				String did = data.getJSONObject("id").getString("id");
				if(StringUtils.equals(id, did)){
					ret = data.getString("name");
					break;
				}
			}
		} catch (JSONException e) {
			return "";
		}
		return ret;
	}

	/**
	 * Logs in and reports through the Handler: 10001 for an empty or "error" reply or bad JSON,
	 * 10002 with errorMsg for a non-zero errorCode, 10087 with the upgrade URL and no tokens
	 * stored for a forced upgrade, 10088 with the URL after storing tokens for an optional one,
	 * and 10000 otherwise.
	 */
	public static void retrieveAccessToken(Context ctx, Handler handler, String userName, String password, String inputType, boolean needProgress) {
		try {
			String key = "YOUR_PASSWORD_KEY_24BYTE";
			// The password key is saved encrypted under "pwdKey" before it encrypts the password,
			// so it can be read back later with getStorageData.
			Data[] pwdKeyDs = { new Data("pwdKey", key) };
			InformationUtil.setStorageData(ctx, pwdKeyDs);

			password = SecurityUtil.encrypt(password, key.getBytes("utf-8"));

			JSONObject json = new JSONObject();

			json.put("user", userName);
			json.put("pwd", password);
			json.put("pwdType", inputType);
			json.put("device", "1");
			json.put("vsn", String.valueOf(getVersionName(ctx)));

			String data = json.toString();

			String result = HttpUtil.post("/oauth/login", data, handler, needProgress);

			if (StringUtils.isEmpty(result) || StringUtils.equals("error", result)) {
				handler.sendEmptyMessage(10001);
				return;
			}

			JSONObject resultObj = new JSONObject(result);
			String errorCode = resultObj.getString("errorCode");
			if (!StringUtils.equals("00000000", errorCode)) {
				Message msg = handler.obtainMessage();
				msg.what = 10002;
				msg.obj = resultObj.getString("errorMsg");
				handler.sendMessage(msg);
				return;
			} 
			
			//处理应用远程升级
			boolean needUpgrade = false;
			// The defaults turn the check into a no-op when the server omits fields: "0.0" is
			// never newer, and an empty URL fails the test.
			String nvs = resultObj.optString("newvsn", "0.0");
			String upInd = resultObj.optString("upInd", "N");
			String on = resultObj.optString("upUrl", "");
			try {
				String cv = InformationUtil.getVersionName(ctx);
				// Needs a current version above 0, a strictly newer server version and a URL; for
				// example, current "2.1" against server "2.10" compares 2=2, then 1<10, so an
				// upgrade applies.
				if(compareVersion(cv, "0") > 0 && compareVersion(nvs, cv) > 0 && !TextUtils.isEmpty(on)) {
					if("Y".equalsIgnoreCase(upInd)) {
						Message msg = handler.obtainMessage();
						msg.obj = on;
						msg.what = 10087;
						handler.sendMessage(msg);
						return;
					}
					else needUpgrade = true;
				}
			}catch (Exception e) {}

			// Tokens go to encrypted storage and scope to plain storage, because isAdmin and
			// hasAuthority read scope with getCommonStorageData.
			String accessToken = resultObj.getString("accessToken");
			String refreshToken = resultObj.getString("refreshToken");
			JSONArray scope = resultObj.getJSONArray("scope");
			Data[] ds = { new Data("accessToken", accessToken), new Data("refreshToken", refreshToken) };
			InformationUtil.setStorageData(ctx, ds);
			Data[] ds1 = { new Data("scope", scope.toString()) };
			InformationUtil.setCommonStorageData(ctx, ds1);
			
			if(!needUpgrade) handler.sendEmptyMessage(10000);
			else {
				Message msg = handler.obtainMessage();
				msg.obj = on;
				msg.what = 10088;
				handler.sendMessage(msg);
			}
			return;
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is reported with 10000, the same code as a plain success.
			handler.sendEmptyMessage(10000);
		}
	}

	/**
	 * Fetches the user's profile through a signed POST. Depending on the reply it caches the
	 * profile, the address list, the current address and its community, then reports a message
	 * code.
	 */
	public static void queryUserInformation(Context ctx, Handler handler, String userId, boolean needStorage, boolean needProgress) {
		JSONObject json = new JSONObject();
		try {
			json.put("userId", userId);
			String result = HttpUtil.prePostWithSign(ctx, "/api/platform.proc?", "queryUserInfo", json.toString(), handler, needProgress);
			if (StringUtils.isEmpty(result) || StringUtils.equals("error", result)) {
				handler.sendEmptyMessage(10001);
				return;
			}

			JSONObject resultObj = new JSONObject(result);
			String errorCode = resultObj.getString("errorCode");
			// ABFM0018 is singled out as 10004 before the generic non-zero case, which sends 10002
			// with errorMsg.
			if (StringUtils.equals("ABFM0018", errorCode)) {
				handler.sendEmptyMessage(10004);
				return;
			} else if (!StringUtils.equals("00000000", errorCode)) {
				Message msg = handler.obtainMessage();
				msg.what = 10002;
				msg.obj = resultObj.getString("errorMsg");
				handler.sendMessage(msg);
				return;
			}

			JSONObject userObj = resultObj.getJSONObject("user");
			// Read before anything is stored, so a reply without dftPwdInd ends in JSONException
			// and 10001 with nothing cached.
			String dftPwdInd = userObj.getString("dftPwdInd");
			// The whole reply is cached in plain storage, while the user's refresh token replaces
			// the encrypted one.
			if (needStorage) {
				Data[] userInfos = { new Data("userInfo", resultObj.toString()) };
				Data[] refData = {new Data("refreshToken", userObj.getString("refreshToken"))};
				setCommonStorageData(ctx, userInfos);
				setStorageData(ctx, refData);
			}
			if (resultObj.has("addrInfos")) {
				JSONArray addrInfos = resultObj.getJSONArray("addrInfos");
				// An empty addrInfos array leaves any previously stored "addrinfos" in place.
				if(addrInfos != null && addrInfos.length()>0){
					String jsonAddrInfos = addrInfos.toString();
					Data[] d = {new Data("addrinfos", jsonAddrInfos)};
					InformationUtil.setCommonStorageData(ctx, d);
				}
			} 
			// 从queryUserInfo接口的返回值中拿到关联用户关联的小区信息
			try{
				String currentHouseCode = null;
				String currentCommCode = null;
				String currentCommunity = null;
				JSONObject customerObj = resultObj.getJSONObject("customer");
				currentHouseCode = customerObj.getString("houseCode");
				if(resultObj.has("addrInfos")) {
					JSONArray houseInfolist = resultObj.getJSONArray("addrInfos");
					for(int i = 0; i < houseInfolist.length(); i++){
						JSONObject house = (JSONObject) houseInfolist.get(i);
						String tempFHouseCode = house.getString("houseCode");
						if(currentHouseCode.equals(tempFHouseCode)){
							currentCommCode = house.getString("commCode");
							Data[] d = {new Data("addrinfo", house.toString())};
							InformationUtil.setCommonStorageData(ctx, d);
							break;
						}
					}
					if(currentCommCode != null){
						JSONArray communityInfos = resultObj.getJSONArray("communitys");
						for(int i=0; i<communityInfos.length(); i++){
							JSONObject communityObj = (JSONObject) communityInfos.get(i);
							JSONObject community = communityObj.getJSONObject("cmnCommunity");
							String temp = community.getString("commCode");
							if(currentCommCode.equals(temp)){
								// Holds "community" plus "addressdata" and "estate" when the reply
								// has them; the same text is stored under both "community" and
								// "tmpcomm".
								JSONObject communityResult = new JSONObject();
								if (communityObj.has("addressdata")) {
									communityResult.put("addressdata", communityObj.getJSONObject("addressdata"));
								}
								communityResult.put("community", community);
								if (communityObj.has("estate")) {
									communityResult.put("estate", communityObj.getJSONObject("estate"));
								}
								currentCommunity = communityResult.toString();
								Data[] d = {new Data("community", currentCommunity), new Data("tmpcomm", currentCommunity)};
								InformationUtil.setCommonStorageData(ctx, d);
								break;
							}
						}	
					}
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			// A status of "L" takes precedence over the password checks and sends 10083.
			if(userObj.has("userStatus")){
				String status = userObj.getString("userStatus");
				if(StringUtils.equals("L", status)){
					handler.sendEmptyMessage(10083);
					return;
				}
			}
			// Otherwise sends 10006 when dftPwdInd is Y in any case; if not, 10005 with arg1 1 for
			// queryPwdType "A" and 2 for anything else, and the nickname or "" as obj.
			if (StringUtils.equalsIgnoreCase("Y", dftPwdInd)) {
				handler.sendEmptyMessage(10006);
			} else {
				Message msg = handler.obtainMessage();
				msg.what = 10005;
				String pwdtype = userObj.getString("queryPwdType");
				if(StringUtils.equals("A", pwdtype)){
					msg.arg1 = 1;
				}else{
					msg.arg1= 2;
				}
				if(userObj.has("nickName")){
					msg.obj = userObj.get("nickName");
				} else {
					msg.obj = "";
				}
				handler.sendMessage(msg);
			}
		} catch (JSONException e) {
			handler.sendEmptyMessage(10001);
		}
	}

	/**
	 * Exchanges a refresh token for new tokens through an unsigned GET, using the argument when it
	 * is non-empty and the stored encrypted token otherwise. The push binding id goes along as
	 * exUserId. On success it overwrites tokens and scope as login does and returns true; an
	 * empty, "error", non-zero or malformed reply returns false and leaves storage unchanged.
	 */
	public static boolean refreshToken(Context ctx, String refToken) {
		String refreshToken = null;
		if(StringUtils.isEmpty(refToken)){
			refreshToken = InformationUtil.getStorageData(ctx, "refreshToken");
		} else {
			refreshToken = refToken;
		}
		try {
			String path = "/oauth/refreshToken?device=1&refreshToken=" + refreshToken +"&exUserId="+getBindId(ctx);
			String result = HttpUtil.getWithoutSign(path);

			if (StringUtils.isEmpty(result) || StringUtils.equals("error", result)) {
				return false;
			}

			JSONObject resultObj = new JSONObject(result);
			String errorCode = resultObj.getString("errorCode");
			if (!StringUtils.equals("00000000", errorCode)) {
				return false;
			}

			String accessToken = resultObj.getString("accessToken");
			refreshToken = resultObj.getString("refreshToken");
			JSONArray scope = resultObj.getJSONArray("scope");
			Data[] ds = { new Data("accessToken", accessToken), new Data("refreshToken", refreshToken) };
			InformationUtil.setStorageData(ctx, ds);
			Data[] ds1 = { new Data("scope", scope.toString()) };
			InformationUtil.setCommonStorageData(ctx, ds1);

			return true;
		} catch (JSONException e) {
			return false;
		} 
	}

	/**
	 * Falls back to "0" when the package is not found, which compareVersion then treats as no
	 * version.
	 */
	private static String getVersionName(Context context) {
		String versionName = "0";
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packInfo.versionName;
		} catch (NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	/**
	 * Compares dot-separated versions part by part, padding the shorter one with zeros: "1.2"
	 * against "1.2.0" gives 0, and "1.10" against "1.9" gives 1.
	 */
	private static int compareVersion(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? versionPart(pa[i]) : 0;
			int y = i < pb.length ? versionPart(pb[i]) : 0;
			if (x != y) return x < y ? -1 : 1;
		}
		return 0;
	}

	/**
	 * Keeps only the leading digits of a part: "3beta" gives 3, while "rc1" or an empty part gives
	 * 0; a digit run beyond int range throws NumberFormatException.
	 */
	private static int versionPart(String s) {
		String d = s.trim().replaceAll("^(\\d*).*$", "$1");
		return d.length() == 0 ? 0 : Integer.parseInt(d);
	}

	/**
	 * Turns the gesture's cell sequence into a string through gestureTable, so rows and columns
	 * must be 0 to 2; for example, cells (0,0), (1,1), (2,2) give "159".
	 */
	public static String transferGesturePwd (List <Cell> gestures){
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < gestures.size(); i++) {
			Cell cell = gestures.get(i);
			stringBuilder.append(gestureTable[cell.getRow()][cell.getColumn()]);
		}
		return stringBuilder.toString();
	}
}
