package net.brinotor.app_apartment2_android.bean;

/**
 * Addresses of the app's back end. Needs no Context, so it can be created in field initialisers.
 * The base address comes from the system property "apart.server" (default http://localhost:8080).
 */
public class ServerAddress {

    private static final String PIC_UPLOAD_PATH = "/Wisdomoflife_app_Web/picUpload";

    /**
     * Value sent as the login_type parameter.
     */
    private static final String LOGIN_TYPE = "2";

    public ServerAddress() {
    }

    /**
     * Absolute base address, scheme://host[:port], without a trailing slash. Callers append
     * "/Wisdomoflife_app_Web/...".
     */
    public String getServer() {
        String server = System.getProperty("apart.server", "http://localhost:8080");
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    /**
     * Absolute picture-upload address.
     */
    public String getPic_server() {
        return getServer() + PIC_UPLOAD_PATH;
    }

    public String getLogin_type() {
        return LOGIN_TYPE;
    }
}
