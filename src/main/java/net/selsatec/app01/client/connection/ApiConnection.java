/*
 * Sends one POST request to the server on its own thread and hands the parsed JSON reply to a
 * callback. executeJson and executeForm fill a new instance with the base URL plus path, the
 * parameters, the callback and the body format, then start it. run calls connect up to five times,
 * then blocks on an error dialog until the user dismisses it and starts another five tries, ending
 * only on a parsed reply or an interrupt. evalResponse then uses the reply's result and message
 * fields to decide whether to show a message and whether to call the callback.
 */
package net.selsatec.app01.client.connection;

import android.util.Log;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.selsatec.app01.client.core.ApplicationFunc;
import net.selsatec.app01.client.core.ServerConnection;

import org.json.JSONObject;

public class ApiConnection extends Thread {

    private enum RequestType {
        FORM, JSON
    }

    public static final String METHOD = "POST";
    public static final String ENCODE = "UTF-8";

    /**
     * Separates the parts of a form body: each part starts with two dashes plus this string, and
     * the body ends with it followed by two more dashes.
     */
    public static final String FORM_BOUNDARY = "#asdk$fwaef%as8D#";

    private static String TAG = ApiConnection.class.getSimpleName();
    private String targetUrl;
    private Map<String, Object> sendObject;
    private ValueCallback<JSONObject> callback;
    private ApiConnection.RequestType requestType;
    
    /**
     * Volatile because the dialog callback clears it on another thread while waitUserConfirm polls
     * it on this one.
     */
    private volatile boolean waiting = false;

    
    public static void executeJson(String path, Map<String, Object> iSendObject, ValueCallback<JSONObject> cb) {
        execute(ApiConnection.RequestType.JSON, path, iSendObject, cb);
    }

    public static void executeForm(String path, Map<String, Object> iSendObject, ValueCallback<JSONObject> cb) {
        execute(ApiConnection.RequestType.FORM, path, iSendObject, cb);
    }
    
    private static void execute(ApiConnection.RequestType requestType, String path, Map<String, Object> iSendObject, ValueCallback<JSONObject> cb) {

        final Map<String, Object> sendObject;
        // A null map becomes an empty one, so a JSON request sends {} and a form request sends
        // only the closing boundary.
        if (iSendObject == null) {
            sendObject = new HashMap<>();
        } else {
            sendObject = iSendObject;
        }
        
        final ApiConnection con = new ApiConnection();
        con.targetUrl = ServerConnection.SERVER.BASE_URL + path;
        con.sendObject = sendObject;
        con.callback = cb;
        con.requestType = requestType;
        con.start();
    }

    @Override
    public void run() {
        // With five tries, attempts one to five run back to back; the sixth waits for the user
        // first, and then the counter restarts.
        int autoRetryRemaining = 5;
        
        while (!Thread.interrupted()) {
            // 自動リトライを使い切ったらユーザーの確認を待つ
            if (autoRetryRemaining <= 0) {
                waitUserConfirm();
                autoRetryRemaining = 5;
            }
            autoRetryRemaining--;
            JSONObject response = connect();
            if (response != null) {
                evalResponse(response);
                return;
            }
        }
    }
    
    private void waitUserConfirm() {
        waiting = true;
        ApplicationFunc.errorMessage("通信に失敗しました。再接続を行います。", new ValueCallback<Void>() {
            @Override
            public void onReceiveValue(Void value) {
                waiting = false;
            }
        });
        try {
            while (waiting) {
                // Polls every half second until the dialog callback sets waiting to false.
                sleep(500);
            }
        } catch (Exception e) {
            ApplicationFunc.catchException(e);
        }
    }

    private void evalResponse(JSONObject response){
        try {
            // getString throws when result is missing; the catch below then logs it, and the
            // callback is never called.
            String result = response.getString("result");
            if (result == null || result.equals("ERROR")) {
                Log.w(TAG, "ConnectionFailed:result is ERROR");
                return;
            }
            
            // EXCEPTION shows the server's message with its forward URL and returns without
            // calling the callback; getString throws here too if either field is missing.
            if (result.equals("EXCEPTION")) {
                String message = response.getString("message");
                String url = response.getString("forwardUrl");
                ApplicationFunc.displayMessage(message, url, true);
                Log.w(TAG, "Connection:result is EXCEPTION");
                Log.w(TAG, "message:" + message);
                Log.w(TAG, "forwardUrl:" + url);
                return;
            }

            // Unlike the two cases above, an errorMessage is shown and the callback still receives
            // the response.
            if (response.has("errorMessage")) {
                String forwardUrl = null;
                if (response.has("redirectPath") && !response.isNull("redirectPath")) {
                    forwardUrl = response.getString("redirectPath");
                }
                ApplicationFunc.displayMessage(response.getString("errorMessage"), forwardUrl, false);
            }

            if (callback != null) {
                callback.onReceiveValue(response);
                // Clearing the field makes the callback run at most once per instance.
                callback = null;
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
    private JSONObject connect() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(targetUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod(METHOD);
            // Redirects are not followed, so a 3xx reply counts as a failure and run retries it.
            conn.setInstanceFollowRedirects(false);
            // Allows three seconds each for connecting and for reading; a timeout throws, is
            // caught below and makes this attempt return null.
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            conn.setDoOutput(true);
            
            // リクエストヘッダに言語と共通パラメータを設定する。
            conn.setRequestProperty("Accept-Language", "ja");
            // Common header values from ServerConnection are set after Accept-Language, so one of
            // them with that same name would replace it.
            Map<String, String> headers = ServerConnection.getHeaderParams();
            for(Map.Entry<String, String> entry : headers.entrySet()) {
                conn.setRequestProperty(entry.getKey(), entry.getValue());                
            }
            Log.d(TAG, "ConnectionStart:" + targetUrl);
            if (requestType == RequestType.JSON) {
                conn.setRequestProperty("Content-Type","application/json; charset=utf-8");
                String jsonData = new JSONObject(sendObject).toString();
                doSendBody(conn, jsonData.getBytes(ENCODE));
                Log.d(TAG, "JsonData:" + jsonData);
            }
            if (requestType == RequestType.FORM) {
                //Content-Typeヘッダの設定("boundary"にデータ境界を示す任意の文字列を設定)                    
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + FORM_BOUNDARY);
                byte[] formData = makeFormData(sendObject);
                doSendBody(conn, formData);
            }
            
            // Any status other than 200 returns null, which run treats as a failed attempt.
            int resCode = conn.getResponseCode();
            if (resCode != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "ConnectionFailed:" + resCode);
                return null;
            }
            
            String res = getResponseBody(conn);
            Log.d(TAG, "ConnectionResponse: " + res);
            
            // A body that is not a JSON object throws here and is also treated as a failed
            // attempt.
            return new JSONObject(res);
            
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
        return null;
    }

    private static void doSendBody(HttpURLConnection conn, byte[] data) throws IOException {
        OutputStream os = conn.getOutputStream();
        try {
            os.write(data);
            os.flush();
        } finally {
            os.close();
        }
    }

    private static String getResponseBody(HttpURLConnection conn) throws IOException {
        InputStream is = conn.getInputStream();
        try {
            InputStreamReader isr = new InputStreamReader(is, ENCODE);
            StringBuilder sb = new StringBuilder();
            char[] buffer = new char[512];
            int len;
            // read returns -1 at the end of the stream, and each pass appends at most 512 decoded
            // characters.
            while ((len = isr.read(buffer)) >= 0) {
                sb.append(buffer, 0, len);
            }
            return sb.toString();
        } finally {
            is.close();
        }
    }

    /**
     * map形式のパラメータをmultipart/form-data形式のデータにして返却する。
     * 
     * 
     * @param data 送信するパラメータ
     * @return フォーマットしたリクエストパラメータ byte
     * @throws Exception
     */
    private static byte[] makeFormData(Map<String, Object> data) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey();
                Object value = entry.getValue();
                
                // File entries become parts with a filename and a content type, followed by their
                // raw bytes.
                if (value instanceof FileData) {

                    FileData fd = (FileData) value; 
                    
                    baos.write(("--" + FORM_BOUNDARY + "\r\n").getBytes());
                    baos.write("Content-Disposition: form-data;".getBytes());
                    baos.write(("name=\"" + key + "\";").getBytes());
                    baos.write(("filename=\"" + fd.getFileName() + "\"\r\n").getBytes());
                    baos.write(("Content-Type: " + fd.getContentType() + "\r\n\r\n").getBytes());
                    byte[] fileData = fd.getData();
                    baos.write(fileData, 0, fileData.length);
                    baos.write("\r\n".getBytes());

                } else {

                    //Content-Dispositionヘッダの書き込み(フォーム要素名等を設定)
                    String val = value.toString();
                    // Values other than FileData go out as their toString text in UTF-8, so key
                    // name with value abc gives the boundary line, then Content-Disposition:
                    // form-data;name="name", a blank line, then abc and CRLF. A null value throws
                    // in toString, and connect then treats the attempt as failed.
                    baos.write(("--" + FORM_BOUNDARY + "\r\n").getBytes(ENCODE));
                    baos.write("Content-Disposition: form-data;".getBytes(ENCODE));
                    baos.write(("name=\"" + key + "\"\r\n\r\n").getBytes(ENCODE));
                    baos.write((val + "\r\n").getBytes(ENCODE));
                    
                }
                
            }

            //終端の書き込み(boundaryに付加される"--"は終端の意味)
            baos.write(("--" + FORM_BOUNDARY + "--\r\n").getBytes());
            // connect calls this once per attempt, so every retry rebuilds the whole body from the
            // map.
            return baos.toByteArray();

        } finally {
            baos.close();
        }
    }

}
