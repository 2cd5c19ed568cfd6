/*
 * Holds the device-token reply as Gson reads it: Status, Message and a list of entries, each a
 * virtual account and password.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Gson model of the device-token reply. Status "1" means the device is bound, and the first
 * content entry then holds the account to log in with.
 */
public class TokenBean {

    /**
     * Status stays "" when the key is absent, so comparing it with "1" does not meet a null.
     */
    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message;

    private List<Content> content = new ArrayList<>();

    /**
     * Gson creates instances through this no-argument constructor, so the field initialisers run
     * before the JSON is applied.
     */
    public TokenBean() {
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public List<Content> getContent() {
        return content;
    }

    public static class Content {

        /**
         * Both fields default to "", so an entry missing either key gives an empty string, not
         * null.
         */
        @SerializedName("virtual_account")
        private String virtualAccount = "";

        @SerializedName("virtual_password")
        private String virtualPassword = "";

        public void setVirtualAccount(String virtualAccount) {
            this.virtualAccount = virtualAccount;
        }

        public String getVirtualAccount() {
            return virtualAccount;
        }

        public void setVirtualPassword(String virtualPassword) {
            this.virtualPassword = virtualPassword;
        }

        public String getVirtualPassword() {
            return virtualPassword;
        }
    }
}
