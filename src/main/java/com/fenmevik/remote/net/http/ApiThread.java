/*
 * Runs HTTP GET requests on its own background looper and reports failures back on the main
 * thread. enqueue gives the parser the callback and the main-thread handler, then posts the URL
 * and parser to the worker. The worker fetches the URL and lets the parser read the body. On any
 * failure it posts the parser to the main handler, which calls the listener's onFailure.
 */
package com.fenmevik.remote.net.http;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.connection.Callback;
import com.fenmevik.remote.data.XmlHandler;
import com.fenmevik.remote.data.parser.XmlResponseParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ApiThread extends HandlerThread {

    private Handler workerHandler;
    private Handler mainHandler;

    public ApiThread(String name) {
        super(name);

        // getLooper() returns null until the thread has been started, so start() has to come
        // before the worker handler is built.
        start();

        mainHandler = new ResultHandler();
        // 코드에 적힌 서버 주소 대신 쓸 주소 (예: -Dremote.server.base=http://127.0.0.1:8088), 없으면 코드의 주소
        workerHandler = new RequestHandler(getLooper(), mainHandler, System.getProperty("remote.server.base"));
    }

    /**
     * This class reports only failures; the listener and main handler are handed to the parser for
     * everything else.
     */
    protected <T extends XmlHandler, P extends XmlResponseParser<T>> void enqueue(String url, P responseHandler, Callback<T> callback) {
        if (responseHandler != null) {
            responseHandler.setListener(callback);
            responseHandler.setHandler(mainHandler);
        }

        Message message = workerHandler.obtainMessage(MessageId.REQUEST,
                new RequestHolder(url, responseHandler));
        workerHandler.sendMessage(message);
    }

    /**
     * With no parser, a 200 response counts as success, and a failure message carries a null
     * parser, so no one is told of the failure.
     */
    protected void enqueueGet(String url)
    {
    	Message message = workerHandler.obtainMessage(MessageId.REQUEST,
    			new RequestHolder(url, null));
    	workerHandler.sendMessage(message);
    }

    private static class RequestHandler extends Handler {

        Handler replyHandler;
        String serverBase;

        RequestHandler(Looper looper, Handler replyHandler, String serverBase) {

            super(looper);
            this.replyHandler = replyHandler;
            this.serverBase = serverBase;
        }

        private <P extends XmlResponseParser> boolean fetch(String url, P responseHandler) {

            boolean result = false;
            if (serverBase != null) {
                url = serverBase + url.substring(url.indexOf('/', url.indexOf("//") + 2));
            }

            Logger.log("REST", "requestUrl : " + url);
            HttpURLConnection conn = null;
            try {
                URL _url = new URL(url);
                conn = (HttpURLConnection) _url.openConnection();
                // Connect and read each time out after 5000 ms, which surfaces as an IOException
                // and so as a failure.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                int response = conn.getResponseCode();
                Logger.log("REST", "response :" + response);

                // Any status other than 200 leaves result false and is reported as a failure.
                if (response == HttpURLConnection.HTTP_OK) {

                    if (responseHandler != null) {

                    	InputStream is = conn.getInputStream();
                    	responseHandler.parse(is);
                    	is.close();
						
						result = true;
                    }
                    else {

                    	result = true;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (conn != null) {
                    // Runs on every path, so the connection is released whether the fetch succeeds
                    // or throws.
                    conn.disconnect();
                }
            }

            return result;
        }

        @Override
        public void handleMessage(Message msg) {

            RequestHolder holder = (RequestHolder) msg.obj;

            if (holder != null) {
                if (!fetch(holder.url, holder.parser)) {
                    // The parser travels back as the message object so that the main thread can
                    // reach its listener.
                    Message replyMsg = replyHandler.obtainMessage(MessageId.FAILED, holder.parser);
                    replyHandler.sendMessage(replyMsg);
                }
            }
        }
    }

    private static class ResultHandler extends Handler
    {
    	ResultHandler() {

            // Bound to the main looper, so onFailure runs on the UI thread.
            super(Looper.getMainLooper());
        }
    	
        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);
            
            switch (message.what)
            {
                case MessageId.FAILED:
                {
                	XmlResponseParser handler = (XmlResponseParser) message.obj;
                    if (handler != null)
                    {
                    	com.fenmevik.remote.connection.Callback callback = handler.getListener();
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                }
                    break;
            }
        }
    }

    private static class RequestHolder {
        final String url;
        final XmlResponseParser parser;

        private RequestHolder(String url, XmlResponseParser parser)
        {
            this.url = url;
            this.parser = parser;
        }
    }
    
    private interface MessageId {
        int REQUEST = 0;
        int FAILED = 1;
    }
}
