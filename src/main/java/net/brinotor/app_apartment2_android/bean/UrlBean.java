package net.brinotor.app_apartment2_android.bean;

/**
 * Gson model of a reply that carries one address under the key "url". A fresh instance is read
 * before any reply arrives, so url starts as "".
 */
public class UrlBean {

    private String url = "";

    public UrlBean() {
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
