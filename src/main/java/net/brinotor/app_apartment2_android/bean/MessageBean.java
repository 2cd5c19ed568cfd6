/*
 * Wraps a message-list reply read by Gson: Status and Message strings and an ArrayList of
 * MessageContentBean records. It also holds an isLoad string with no @SerializedName, so that
 * field maps to a key spelled isLoad.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class MessageBean implements Serializable {
    /**
     * Starts as "0" and keeps that value when the JSON has no isLoad key.
     */
    private String isLoad = "0";

    /**
     * serialVersionUID : 727566175025940653L
     */

    static final long serialVersionUID = 727566175025940653L;

    @SerializedName("Status")
    private String status = "";
    @SerializedName("Message")
    private String message;
    private ArrayList<MessageContentBean> content;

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

    public void setContent(ArrayList<MessageContentBean> content) {
        this.content = content;
    }

    public ArrayList<MessageContentBean> getContent() {
        return content;
    }

    public String getIsLoad() {
        return isLoad;
    }

    public void setIsLoad(String isLoad) {
        this.isLoad = isLoad;
    }
}
