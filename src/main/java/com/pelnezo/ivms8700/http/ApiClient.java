/*
 * Sends the app's HTTP requests through one shared asynchronous client, and builds and parses the
 * XML command messages exchanged with the server. The private constructor runs once, when the
 * class loads. It sets up that client with a persistent cookie store, a 20 s timeout, three
 * connections and an SSL socket factory built from a keystore read from a raw resource. Every
 * other client the class configures reuses the same cookie store and keystore, so cookies set by
 * one request go out on the others. postCommand wraps a command number and its params in a
 * MagMessage document via buildXml and posts it as UTF-8 XML, and fromXml maps a reply string onto
 * a Simple XML class. Most failures are only printed, so a caller may get no callback at all.
 */
package com.pelnezo.ivms8700.http;

import android.content.Context;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.application.MyApplication;
import com.pelnezo.ivms8700.util.Logger;
import com.pelnezo.ivms8700.util.Md5Util;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.CookieStore;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

/**
 * 
 * api访问客户端
 * 
 */

public class ApiClient {
    public final static String TAG = ApiClient.class.getSimpleName();
    private AsyncHttpClient client;
    private CookieStore cookieStore;
    private KeyStore keyStore;
    /**
     * Created eagerly, so getInstance normally returns this object without constructing anything.
     */
    private static ApiClient instance = new ApiClient();

    public static ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;

    }
    /**
     * MyApplication must already exist, since the context and resources come from it. If creating
     * or loading the keystore, or building the socket factory, throws, the error is printed and
     * the client keeps its default SSL factory.
     */
    private ApiClient() {
        client = new AsyncHttpClient();
        // loopj's PersistentCookieStore saves cookies in shared preferences, so the session
        // survives app restarts.
        cookieStore = new PersistentCookieStore(
                MyApplication.getInstance().getApplicationContext());
        client.setCookieStore(cookieStore);
        client.setTimeout(20000);
        client.setMaxConnections(3);
        InputStream is = null;
        try {
            keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            is = MyApplication.getInstance().getResources().openRawResource(R.raw.ivms8700);
            keyStore.load(is, "ivms8700".toCharArray());
            SSLSocketFactory socketFactory = new SecureSocketFactory(keyStore, "ivms8700");
            socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            client.setSSLSocketFactory(socketFactory);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null for a blank string, a null class or any parse error. Otherwise the text is
     * encoded to UTF-8 bytes and read back through a UTF-8 reader into a new Persister, which
     * fills an instance of clazz.
     */
    public <T> T fromXml(String xml, Class<T> clazz) {
        try {
            if (!Md5Util.isBlank(xml) && clazz != null) {
                Serializer serializer = new Persister();
                ByteArrayInputStream bis = new ByteArrayInputStream(xml.getBytes("UTF-8"));
                InputStreamReader in = new InputStreamReader(bis, "utf-8");
                T obj = serializer.read(clazz, in);
                return obj;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Does nothing when handler is null, and the post carries no parameters.
     */
    public void post(String url, AsyncHttpResponseHandler handler) {
        if (handler != null) {
            try {
                client.post(url, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Skips the request entirely when params or handler is null, so no callback fires.
     */
    public void postWithParams(String url, RequestParams requestParams,
            AsyncHttpResponseHandler handler) {
        if (requestParams != null && handler != null) {
            try {
                client.post(url, requestParams, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Uses the caller's SyncHttpClient, which runs the request on the calling thread. setUpClient
     * gives it the shared cookies and keystore so it joins the same session. If setup throws, the
     * error is printed and neither the request nor any callback happens.
     */
    public void postWithClient(String url, RequestParams requestParams,
            AsyncHttpResponseHandler handler, SyncHttpClient client) {
        if (requestParams != null && handler != null && client != null) {
            try {
                setUpClient(client);
                client.setMaxConnections(3);
                client.post(url, requestParams, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** A GET on the given client, set up like postWithClient's. */
    public void getWithClient(String url, AsyncHttpResponseHandler handler, SyncHttpClient client) {
        try {
            setUpClient(client);
            client.get(url, handler);
        } catch (Exception e) {
            e.printStackTrace();
            // Unlike the POST variants, reports setup or request errors to the handler, with
            // status 0 and no headers or body.
            handler.onFailure(0, null, null, e);
        }
    }

    /** The session's cookies, the app's trust store and the 20 s timeout. */
    private void setUpClient(SyncHttpClient client) throws GeneralSecurityException {
        client.setCookieStore(cookieStore);
        // A new factory is built on every call from the keystore loaded in the constructor.
        SSLSocketFactory socketFactory = new SecureSocketFactory(keyStore, "ivms8700");
        socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
        client.setSSLSocketFactory(socketFactory);
        client.setTimeout(20000);
    }

    /**
     * The context lets loopj group this request for cancellation. The param text goes into the
     * message as-is, and the shared client sends it with getHeaders plus an XML content type.
     */
    public void postCommand(Context context, String url, int command,
            String param, AsyncHttpResponseHandler handler) {
        String xml = buildXml(command, param);
        Logger.debug(TAG, "execute:xml=" + xml);
        try {
            HttpEntity entity = toEntity(xml);
            // toEntity yields null only for blank XML or an encoding failure, so the cast is
            // guarded. buildXml never returns blank text.
            if (entity != null) {
                StringEntity stringEntity = (StringEntity) entity;
                stringEntity.setContentType(new BasicHeader("Content-Type",
                        "application/xml"));
            }
            client.post(context, url, getHeaders(), entity, "application/xml", handler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Makes a fresh AsyncHttpClient per call, with the shared cookie store, timeout, connection
     * cap and keystore. If the SSL setup fails, the error is printed and the post still goes out
     * with the default factory.
     */
    public void postWithNewClient(String url, RequestParams requestParams,
            AsyncHttpResponseHandler handler) {
        if (requestParams != null && handler != null) {
            AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
            asyncHttpClient.setCookieStore(cookieStore);
            asyncHttpClient.setTimeout(20000);
            asyncHttpClient.setMaxConnections(3);
            try {
                SSLSocketFactory socketFactory = new SecureSocketFactory(keyStore, "ivms8700");
                socketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
                asyncHttpClient.setSSLSocketFactory(socketFactory);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                asyncHttpClient.post(url, requestParams, handler);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * http 参数配置
     */
    protected Header[] getHeaders() {
        Header[] headers = null;
        try {
            List<Header> headerList = new ArrayList<Header>();

            headerList.add(new BasicHeader("Connection", "Keep-Alive"));
            headerList.add(new BasicHeader("Content-Type",
                    "application/xml"));
            headerList.add(new BasicHeader("charset",
                    "UTF-8"));

            headers = headerList.toArray(new Header[headerList.size()]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return headers;
    }

    /**
     * Version 0.1, Sequence 1 and CommandType 0 are fixed, and only Command and Params vary. For
     * example, command 5 with param "<a>1</a>" ends in
     * "<Command>5</Command><Params><a>1</a></Params></MagMessage>". A null param is appended as
     * the text "null".
     */
    public String buildXml(int command, String param) {
        StringBuffer sb = new StringBuffer();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>");
        sb.append("<MagMessage>");
        sb.append("<Version>").append(0.1).append("</Version>");
        sb.append("<Sequence>").append(1).append("</Sequence>");
        sb.append("<CommandType>").append(0).append("</CommandType>");
        sb.append("<Command>").append(command).append("</Command>");
        sb.append("<Params>").append(param).append("</Params>");
        sb.append("</MagMessage>");
        return sb.toString();
    }

    /**
     * Returns null for blank text or if UTF-8 is unsupported; otherwise a StringEntity holding the
     * XML encoded as UTF-8.
     */
    protected HttpEntity toEntity(String xml) {
        org.apache.http.HttpEntity entity = null;
        if (!Md5Util.isBlank(xml)) {
            try {
                entity = new StringEntity(xml, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return entity;
    }
}
