package com.jallafen.android.common.utils;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SchemeRegistryFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;

/**
 * Holds the one HTTP client every API request goes through. Its cookie store lives as long as the
 * client, so cookies the server sets are sent back on later requests. The thread-safe connection
 * manager lets the request queue's worker threads share it.
 */
@SuppressWarnings("deprecation")
public class FuzzyCookieMonster {

    private static DefaultHttpClient sClient;

    public static synchronized HttpClient getClient() {
        if (sClient == null) {
            sClient = new DefaultHttpClient(
                    new ThreadSafeClientConnManager(SchemeRegistryFactory.createDefault()),
                    new BasicHttpParams());
        }
        return sClient;
    }
}
