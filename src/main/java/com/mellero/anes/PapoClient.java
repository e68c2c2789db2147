/*
 * Performs one HTTPS request per start call on an AsyncTask and hands the response body back to a
 * listener on the UI thread. start stores the listener, and the new task copies it in a field
 * initializer, so a later start with another listener does not redirect an earlier request.
 * doInBackground opens the connection with 10-second timeouts, reads the body only for HTTP 200
 * and records any exception. onPostExecute then reports that exception through onError before
 * calling onComplete.
 */
package com.mellero.anes;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class PapoClient {

    private static final String TAG = "PAPO_CLIENT";
    private IResultListener listener;


    /**
     * Each call starts an independent task, so several requests can run at once.
     */
    public void start(String url, String method, IResultListener listener) {

        Log.d(TAG,"request "+url);
        // Each task keeps the listener it is started with.
        this.listener=listener;

        new LoadAsynTask().execute(url, method);
    }

    private class LoadAsynTask extends AsyncTask<String, Integer, String> {

        /**
         * This initializer runs when start constructs the task, right after the outer field has
         * been assigned.
         */
        private final IResultListener listener = PapoClient.this.listener;
        private Exception error;

        /**
         * 将输入流转换成字符串
         *
         * @param is 从网络获取的输入流
         */
        private String stream2String(InputStream is) {
            // Reads 1 KB chunks until read returns -1, then decodes the bytes with the platform
            // default charset. Any I/O failure is only printed and yields null; it does not set
            // error, so no onError follows.
            String content = null;
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int len = -1;
                while ((len = is.read(buffer)) != -1) {
                    baos.write(buffer, 0, len);
                }
                baos.close();
                is.close();
                byte[] byteArray = baos.toByteArray();
                content = new String(byteArray);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return content;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String content = null;
            HttpsURLConnection urlConn = null;

            try {
                URL url = new URL(params[0]);
                urlConn = (HttpsURLConnection) url
                    .openConnection();
                // 10 * 1000 ms gives 10 seconds both for connecting and for each read; a timeout
                // throws and lands in the catch below.
                urlConn.setConnectTimeout(10 * 1000);
                urlConn.setReadTimeout(10 * 1000);
                urlConn.setUseCaches(false);
                urlConn.setRequestMethod(params[1]);


                urlConn.connect();

                // Any status other than 200, even 201 or 204, leaves content null without setting
                // error, so the listener sees only onComplete(null).
                if (urlConn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                    InputStream inputStream = urlConn.getInputStream();
                    content = stream2String(inputStream);
                }

                return content;
            } catch (Exception e) {
                e.printStackTrace();
                // Reported on the UI thread by onPostExecute, before onComplete(null).
                error = e;
                return null;
            } finally {
                // Runs on success and on failure alike, releasing the connection after the body
                // has been read.
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {


            if (error != null) {
                listener.onError(error.getMessage());
            }
            // Runs in every case; result is null after a failure or a non-200 status, so listeners
            // must handle null.
            listener.onComplete(result);

        }
    }

    /**
     * Both callbacks arrive on the UI thread through onPostExecute; when onError fires, it always
     * comes before onComplete.
     */
    public interface IResultListener {

        void onComplete(String response);

        void onError(String message);

    }
}
