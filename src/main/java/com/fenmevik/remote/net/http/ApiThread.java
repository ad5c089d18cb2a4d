package com.fenmevik.remote.net.http;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.fenmevik.remote.common.util.Logger;
import com.fenmevik.remote.data.parser.XmlResponseHandler;
import com.fenmevik.remote.net.ResultListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public abstract class ApiThread extends HandlerThread {

    private Handler workerHandler;
    private Handler mainHandler;

    public ApiThread(String name) {
        super(name);

        start();

        mainHandler = new ResultHandler();
        workerHandler = new RequestHandler(getLooper(), mainHandler);
    }

    protected <P extends XmlResponseHandler, T> void enqueue(String url, P responseHandler, ResultListener<T> callback) {
        if (responseHandler != null) {
            responseHandler.setCallback(callback);
            responseHandler.setHandler(mainHandler);
        }

        Message message = workerHandler.obtainMessage(MessageId.REQUEST,
                new RequestHolder(url, responseHandler));
        workerHandler.sendMessage(message);
    }

    protected void enqueueGet(String url)
    {
    	Message message = workerHandler.obtainMessage(MessageId.REQUEST,
    			new RequestHolder(url, null));
    	workerHandler.sendMessage(message);
    }

    private static class RequestHandler extends Handler {

        Handler replyHandler;

        RequestHandler(Looper looper, Handler replyHandler) {

            super(looper);
            this.replyHandler = replyHandler;
        }

        private <P extends XmlResponseHandler> boolean fetch(String url, P responseHandler) {

            boolean result = false;

            Logger.log("REST", "requestUrl : " + url);
            HttpURLConnection conn = null;
            try {
                URL _url = new URL(url);
                conn = (HttpURLConnection) _url.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
                conn.connect();

                int response = conn.getResponseCode();
                Logger.log("REST", "response :" + response);

                if (response == HttpURLConnection.HTTP_OK) {

                    if (responseHandler != null) {

                    	InputStream is = conn.getInputStream();
                    	responseHandler.parse2(is);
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
                    conn.disconnect();
                }
            }

            return result;
        }

        @Override
        public void handleMessage(Message msg) {

            RequestHolder holder = (RequestHolder) msg.obj;

            if (holder != null) {
                if (!fetch(holder.url, holder.request)) {
                    Message replyMsg = replyHandler.obtainMessage(MessageId.FAILED, holder.request);
                    replyHandler.sendMessage(replyMsg);
                }
            }
        }
    }

    private static class ResultHandler extends Handler
    {
    	ResultHandler() {

            super(Looper.getMainLooper());
        }
    	
        @Override
        public void dispatchMessage(Message message) {
            super.dispatchMessage(message);
            
            switch (message.what)
            {
                case MessageId.FAILED:
                {
                	XmlResponseHandler handler = (XmlResponseHandler) message.obj;
                    if (handler != null)
                    {
                    	ResultListener callback = handler.getCallback();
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
        final XmlResponseHandler request;

        private RequestHolder(String url, XmlResponseHandler request)
        {
            this.url = url;
            this.request = request;
        }
    }
    
    private interface MessageId {
        int REQUEST = 0;
        int FAILED = 1;
    }
}
