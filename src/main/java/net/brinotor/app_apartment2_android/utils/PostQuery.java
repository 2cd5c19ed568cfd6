package net.brinotor.app_apartment2_android.utils;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Requests to the community server that carry the account and password. The parameters are sent as a
 * POST form body, so they stay out of the address that servers, proxies and logs record.
 */
public final class PostQuery {

    private static final MediaType FORM = MediaType.get("application/x-www-form-urlencoded");

    private PostQuery() {
    }

    /**
     * A POST to the URL's path, with its query as the form body.
     */
    public static Request of(String url) {
        HttpUrl httpUrl = HttpUrl.get(url);
        String query = httpUrl.encodedQuery();
        return new Request.Builder()
                .url(httpUrl.newBuilder().query(null).build())
                .post(RequestBody.create(query == null ? "" : query, FORM))
                .build();
    }

    public static Request of(URL url) {
        return of(url.toString());
    }

    /**
     * One value form-encoded as UTF-8, so that '&', '#', '+' or '%' in it reach the server as typed.
     */
    public static String enc(Object value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
