package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model of the picture-upload reply: the number the server gave the stored picture.
 */
public class PictureNoBean {

    /**
     * The JSON key is "pictureNo", which differs in case from the field.
     */
    @SerializedName("pictureNo")
    private String pictureno = "";

    public void setPictureno(String pictureno) {
        this.pictureno = pictureno;
    }

    public String getPictureno() {
        return pictureno;
    }
}
