package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the phone registration and verification-code replies. For a confirmed code the
 * message has the form "text:password".
 */
public class RegDataBean {

    /**
     * The empty defaults keep status and message non-null when their keys are missing.
     */
    @SerializedName("Status")
    private String status = "";

    @SerializedName("Message")
    private String message = "";

    private String phone;

    public RegDataBean() {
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

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPhone() {
        return phone;
    }
}
