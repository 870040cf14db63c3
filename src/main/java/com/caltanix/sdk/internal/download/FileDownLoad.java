/*
 * Downloads one URL into a file on its own thread and reports the outcome through Callback.
 * Callers fill the public fields through a constructor and then start the thread. run checks the
 * inputs, creates the directory and opens the target file, then sends the request with optional
 * headers and body. On status 200 it reads the whole reply through getData and writes it out;
 * every other status and any exception end in fail, and callback may be null.
 */
package com.caltanix.sdk.internal.download;

import android.text.TextUtils;

import com.caltanix.sdk.proguardkeep.Proguard;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FileDownLoad extends Thread implements Proguard {
    public String urlStr;
    public String path;
    public String name;
    /**
     * Defaults kept by the four-argument constructor: a GET request with 5000 ms for both the
     * connect and the read timeout.
     */
    public String method = "GET";
    public int timeOut = 5000;
    public Map<String, String> header;
    public String param;
    public Callback callback;

    public interface Callback extends Proguard {
        void success(String path);
        void fail();
    }

    public FileDownLoad(String urlStr, String path, String name, Callback callback) {
        this.urlStr = urlStr;
        this.path = path;
        this.name = name;
        this.callback = callback;
    }

    public FileDownLoad(String urlStr, String path, String name, String method, int timeOut,
                        Map<String, String> header, String param, Callback callback) {
        this.urlStr = urlStr;
        this.path = path;
        this.name = name;
        this.callback = callback;
        this.method = method;
        this.timeOut = timeOut;
        this.header = header;
        this.param = param;
    }

    @Override
    public void run() {
        try {
            // An empty URL, directory or file name fails at once, before any directory or file is
            // created.
            if (TextUtils.isEmpty(urlStr) || TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
                if (callback != null) callback.fail();
                return;
            }
            URL url = new URL(urlStr);
            File dir = new File(path);
            if (!dir.exists())
                dir.mkdirs();
            File file = new File(dir.getAbsolutePath(), name);
            // The target file is opened, and truncated if it already exists, before the connection
            // is made, so it is on disk whichever callback fires.
            FileOutputStream outputStream = new FileOutputStream(file);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setRequestMethod(method);
            connection.setConnectTimeout(timeOut);
            connection.setReadTimeout(timeOut);
            if (null != header && !header.isEmpty()) {
                for (Map.Entry<String, String> entry : header.entrySet())
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
            // A non-empty param turns on output and is sent as the request body, encoded by
            // getBytes with the platform default charset.
            if (!TextUtils.isEmpty(param)) {
                connection.setDoOutput(true);
                OutputStream bodyStream = connection.getOutputStream();
                bodyStream.write(param.getBytes());
                bodyStream.close();
            }
            InputStream inputStream = null;
            // Only status 200 counts as success; other 2xx codes such as 204 go to fail.
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK){
                inputStream = connection.getInputStream();
                outputStream.write(getData(inputStream));
                if (callback != null) callback.success(file.getAbsolutePath());
            } else {
                if (callback != null) callback.fail();
            }
            outputStream.flush();
            outputStream.close();
            if (inputStream != null)
                inputStream.close();
        } catch (Exception e){
            e.printStackTrace();
            if (callback != null) callback.fail();
        }
    }

    /**
     * Reads the stream to its end in 5000-byte chunks and returns all of it as one array, so the
     * whole download sits in memory at once; an empty stream gives an empty array.
     */
    public static byte[] getData(InputStream is) throws Exception{
        byte[] bs = new byte[5000];
        int len;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        while ((len = is.read(bs)) != -1)
            bos.write(bs, 0, len);
        return bos.toByteArray();
    }
}
