/*
 * Performs the app's blocking HTTP calls that are made outside Retrofit: a plain GET, a JSON POST,
 * a signed POST that retries once after refreshing the token, a weather lookup, a multipart upload
 * and an image download. Each method except getWeather appends its url argument to SERVER.
 * getWithoutSign, post, prePostWithSign and getWeather report failure as the string "error"
 * instead of throwing. uploadFile and loadImageFromUrl let exceptions reach the caller. When
 * progress is true, post, uploadFile and loadImageFromUrl send message 10100 to the handler before
 * the request and 10101 afterwards, so the handler must be non-null then. All calls block and must
 * run off Android's main thread.
 */
package com.hp.android.tanggang.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.hp.android.tanggang.util.InformationUtil;
import com.hp.android.tanggang.util.SecurityUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  用  途 : 处理网路连接
 */
public class HttpUtil {

    private static final boolean isShowLog = false;
    private static final String TAG = HttpUtil.class.getSimpleName();

    /**
     * Base URL taken from the estate.server system property, or the default shown. Paths are
     * joined by plain concatenation, so because the default ends with "/", a url starting with "/"
     * produces "//".
     */
    public static final String SERVER = System.getProperty("estate.server", "http://www.estate.example:8081/estate-web/");  //正式IP

    /**
     * Connect and read timeout in milliseconds (20 s), used by getWithoutSign and post; getWeather
     * sets its own 8 s, and uploadFile and loadImageFromUrl set none.
     */
    public static final int TIMEOUT_MILLISEC = 20000;

    /**
     * 获取Json数据(不带签名)
     *
     * @param url    Url地址
     * @return 数据
     */
    public static String getWithoutSign(String url) {
        String api = SERVER + url;
        //打开连接
        HttpParams mHttpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(mHttpParameters, TIMEOUT_MILLISEC);
        HttpConnectionParams.setSoTimeout(mHttpParameters, TIMEOUT_MILLISEC);
        HttpClient client = new DefaultHttpClient(mHttpParameters);
        StringBuilder str = new StringBuilder();
        // HttpGet rejects a malformed URI with an exception, and it is built outside the try, so
        // that exception reaches the caller instead of becoming "error".
        HttpGet httpGet = new HttpGet(api);
        httpGet.setHeader("Content-Type", "application/json; charset=utf-8");
        // Stays "error" for any non-200 status and for any exception during execute or reading,
        // because the catch below swallows everything.
        String result = "error";
        try {
            HttpResponse httpRes = client.execute(httpGet);
            if (httpRes.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                BufferedReader buffer = new BufferedReader(new InputStreamReader(httpRes.getEntity().getContent(), Charset.forName("UTF-8")));
                String line = buffer.readLine();
                // Lines are joined without separators, which keeps JSON intact but drops line
                // breaks from other text.
                while (line != null) {
                    str.append(line);
                    line = buffer.readLine();
                }
                buffer.close();
                result = str.toString();
            }
        } catch (Exception e) {
        } finally {
            // Each call owns its client, so shutting down its connection manager here frees the
            // connection on every path.
            client.getConnectionManager().shutdown();
        }

        return result;
    }

    /**
     * 请求前加密
     * @param ctx           Context
     * @param url           路径
     * @param trxnCode      API名
     * @param para          参数
     * @param handler       现在应用到进度显示
     * @param progress      是否进度显示
     * @return 处理结果
     */
    public static String prePostWithSign(Context ctx, String url, String trxnCode, String para, Handler handler, boolean progress) {

        // The signed string combines the stored token, the raw body and the literal
        // trxnCode=queryUserInfo. The whole string is lower-cased and hashed with
        // SecurityUtil.SHA1, and the server must build the same string to verify it.
        String accessToken = InformationUtil.getStorageData(ctx, "accessToken");
        String signStr = "accessToken=" + accessToken + "&content=" + para + "&trxnCode=queryUserInfo";
        signStr = SecurityUtil.SHA1(signStr.toLowerCase());
        // The query is appended directly, so url must already end with "?" or "&". The body
        // travels only in the POST, not in the URL.
        String signUrl = url + "accessToken=" + accessToken + "&trxnCode=" + trxnCode + "&sign=" + signStr;
        String result = post(signUrl, para, handler, progress);
        String rst;

        try {
            // If post returned "error", the JSONObject constructor throws and this method returns
            // "error". A JSON reply without errorCode also throws from getString and becomes
            // "error".
            rst = new JSONObject(result).getString("errorCode");
            // BASE0003 triggers one token refresh and one retry with a freshly signed URL. The
            // retried reply is returned without checking its errorCode, so there is never a second
            // retry.
            if (StringUtils.equals("BASE0003", rst)) {
                if (InformationUtil.refreshToken(ctx, "")) {
                    accessToken = InformationUtil.getStorageData(ctx, "accessToken");
                    signStr = "accessToken=" + accessToken + "&content=" + para + "&trxnCode=queryUserInfo";
                    signStr = SecurityUtil.SHA1(signStr.toLowerCase());
                    String signUrl2 = url + "accessToken=" + accessToken + "&trxnCode=" + trxnCode + "&sign=" + signStr;
                    result = post(signUrl2, para, handler, progress);
                } else {
                    result = "error";
                }
            }
        } catch (JSONException e) {
            result = "error";
        }

        return result;
    }

    /**
     * Http请求具体处理
     *
     * @param url           地址
     * @param para          参数
     * @param handler       进度显示
     * @param progress      是否显示进度条
     * @return 请求结果
     */
    public static String post(String url, String para, Handler handler, boolean progress) {
        // result is replaced only after the whole exchange finishes without one of the caught
        // exceptions; otherwise it stays "error".
        String API = SERVER + url;
        String result = "error";
        HttpURLConnection conn = null;
        DataOutputStream outStream = null;

        // 10100 is sent before connecting. The 200 branch, the non-200 branch and each caught
        // exception all send 10101, so the progress state is closed for those outcomes.
        if (progress) {
            handler.sendEmptyMessage(10100);
        }

        try {
            //创建连接
            URL uri = new URL(API);
            conn = (HttpURLConnection) uri.openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLISEC);
            conn.setReadTimeout(TIMEOUT_MILLISEC);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestMethod("POST");
            //写参数
            outStream = new DataOutputStream(conn.getOutputStream());
            // The body is written as UTF-8 to match the Content-Type header. A null para throws
            // NullPointerException, which none of the catches handle.
            outStream.write(para.getBytes("utf-8"));
            outStream.flush();

            //连接
            int res = conn.getResponseCode();
            String str = "";
            // Any status other than 200 leaves str empty, and the JSON check below then turns that
            // into "error".
            if (res == 200) {
                InputStream in = conn.getInputStream();
                BufferedReader buffer = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
                String line = buffer.readLine();
                while (line != null) {
                    str = str + line;
                    line = buffer.readLine();
                }
                buffer.close();
                in.close();

                if (progress) {
                    handler.sendEmptyMessage(10101);
                }
            } else {
                outStream.close();
                conn.disconnect();

                if (progress) {
                    handler.sendEmptyMessage(10101);
                }
            }
            outStream.close();
            conn.disconnect();
            result = str;
        } catch (ProtocolException e) {
            if (progress) {
                handler.sendEmptyMessage(10101);
            }
        }catch (MalformedURLException e) {
            if (progress) {
                handler.sendEmptyMessage(10101);
            }
        } catch (IOException e) {
            if (progress) {
                handler.sendEmptyMessage(10101);
            }
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }

        // The reply must parse as a JSON object, or it is replaced by "error". For example, an
        // HTML page returned with status 200 becomes "error", so callers only ever see JSON text
        // or "error".
        try {
            new JSONObject(result);
        } catch (JSONException e) {
            result = "error";
        }

        return result;
    }

    /**
     * Fetches weather for a fixed city from Baidu's weather API and returns the raw reply text. It
     * does not use SERVER.
     */
    public static String getWeather() {

        String result = "error";
        HttpURLConnection conn = null;

        try {
            // Only the city name is URL-encoded, which it needs to be because it is non-ASCII; the
            // other query values are fixed.
            String path = "http://api.map.baidu.com/telematics/v3/weather?mcode=293847298&location=" + URLEncoder.encode("苏州", "UTF-8") + "&output=json&mcode=C4:8C:4E:94:D8:A8:02:D6:D2:71:88:7C:E0:67:C9:47:CF:B1:2D:2F;com.hp.android.tanggang&ak=YOUR_BAIDU_AK";
            URL uri = new URL(path);
            //打开连接
            conn = (HttpURLConnection) uri.openConnection();
            conn.setRequestMethod("GET");
            // Uses its own 8-second timeouts instead of TIMEOUT_MILLISEC.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            //获取响应码
            int res = conn.getResponseCode();
            StringBuilder str = new StringBuilder();
            // A non-200 status leaves the builder empty, so the method returns "" rather than
            // "error". Only an IOException keeps "error".
            if (res == HttpStatus.SC_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), Charset.forName("utf-8")));
                String line = reader.readLine();
                while (line != null) {
                    str.append(line);
                    line = reader.readLine();
                }
                reader.close();
            } else {
                conn.disconnect();
            }
            conn.disconnect();
            result = str.toString();
        } catch (IOException e) {
            Log.w(TAG, "getWeather failed", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }

    /**
     * Sends at most one file as the multipart part named "file" and returns the reply body as
     * text. Failures in execute or reading are thrown to the caller.
     */
    public static String uploadFile(String url, File file, Handler handler, boolean progress) throws Exception {

        String API = SERVER + url;

        HttpPost post = new HttpPost(API);
        HttpClient httpClient = new DefaultHttpClient();
        if (progress) {
            handler.sendEmptyMessage(10100);
        }

        MultipartEntity entity = new MultipartEntity();
        // A null or nonexistent file is skipped, so an empty multipart request is still sent
        // instead of failing early.
        if (file != null && file.exists()) {
            entity.addPart("file", new FileBody(file));
        }
        post.setEntity(entity);
        HttpResponse response = httpClient.execute(post);
        int stateCode = response.getStatusLine().getStatusCode();
        StringBuilder sb = new StringBuilder();
        // A non-200 status, or a reply without an entity, yields an empty string rather than
        // "error". The body is decoded with the platform default charset because none is given.
        if (stateCode == HttpStatus.SC_OK) {
            HttpEntity responseEntity = response.getEntity();
            if (responseEntity != null) {
                InputStream is = responseEntity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(is));
                String tempLine;
                while ((tempLine = br.readLine()) != null) {
                    sb.append(tempLine);
                }
            }
        }
        // abort releases the connection held by this single-use client once the body has been
        // read.
        post.abort();

        // 10101 is reached only when execute and reading succeed; if they throw, the handler never
        // receives it.
        if (progress) {
            handler.sendEmptyMessage(10101);
        }
        String resultStr = sb.toString();

        return resultStr;
    }

    /**
     * Download Image From URL
     *
     * @param url Request URL
     * @return Bitmap
     * @throws Exception
     */
    public static Bitmap loadImageFromUrl(String url, Handler handler, boolean progress) throws Exception {

        Log.d(TAG, "loadImageFromUrl: " + url);

        if (progress) {
            handler.sendEmptyMessage(10100);
        }

        String API = SERVER + url;
        // The address is SERVER plus url, so url must be a server-relative path, not an absolute
        // image link.
        DefaultHttpClient client = new DefaultHttpClient();
        HttpGet getRequest = new HttpGet(API);
        HttpResponse response;
        response = client.execute(getRequest);
        int statusCode = response.getStatusLine().getStatusCode();

        // A bad status or a null entity is only logged and reading continues. An error page then
        // decodes to null, and a null entity makes getContent throw NullPointerException.
        if (statusCode != HttpStatus.SC_OK) {
            Log.e("PicShow", "Request URL failed, error code =" + statusCode);
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Log.e("PicShow", "HttpEntity is null");
        }

        InputStream is = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            is = entity.getContent();

            // The body is copied into memory in 1 KB chunks so BitmapFactory can decode the
            // complete byte array at once.
            byte[] buf = new byte[1024];
            int readBytes = -1;

            while ((readBytes = is.read(buf)) != -1) {
                baos.write(buf, 0, readBytes);
            }
        } finally {
            // Closing a ByteArrayOutputStream keeps its contents, so toByteArray after the finally
            // block still returns every byte read.
            baos.close();
            if (is != null) {
                is.close();
            }
        }

        if (progress) {
            handler.sendEmptyMessage(10101);
        }

        byte[] imageArray = baos.toByteArray();

        // Returns null when the bytes are not a decodable image, for example an empty or HTML
        // body.
        return BitmapFactory.decodeByteArray(imageArray, 0, imageArray.length);
    }

}
