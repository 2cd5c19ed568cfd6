/*
 * Holds one message record from a message-list reply, filled by Gson and kept in MessageBean's
 * content list. It is Serializable with the same serialVersionUID as MessageBean, so a record can
 * be serialized alone or inside the list.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class MessageContentBean implements Serializable {
    /**
     * serialVersionUID : 727566175025940653L
     */

    static final long serialVersionUID = 727566175025940653L;

    @SerializedName("msg_no")
    private int msgNo;

    @SerializedName("msg_title")
    private String msgTitle;

    @SerializedName("msg_content")
    private String msgContent;

    /**
     * Stored as an int. A reply without re_play leaves 0, and a non-numeric value makes Gson's
     * parse fail.
     */
    @SerializedName("re_play")
    private int rePlay;

    private String pic;

    @SerializedName("crt_time")
    private String crtTime;

    /**
     * The camel-case keys delFlag and directMessage map to lowercase fields, hence accessors such
     * as getDelflag. MessageReplyBean's entries read the same delFlag key.
     */
    @SerializedName("delFlag")
    private String delflag;

    @SerializedName("directMessage")
    private String directmessage;

    public void setMsgNo(int msgNo) {
        this.msgNo = msgNo;
    }

    public int getMsgNo() {
        return msgNo;
    }

    public void setMsgTitle(String msgTitle) {
        this.msgTitle = msgTitle;
    }

    public String getMsgTitle() {
        return msgTitle;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setRePlay(int rePlay) {
        this.rePlay = rePlay;
    }

    public int getRePlay() {
        return rePlay;
    }

    public void setPic(String pic) {
        this.pic = pic;
    }

    public String getPic() {
        return pic;
    }

    public String getCrtTime() {
        return crtTime;
    }

    public void setCrtTime(String crtTime) {
        this.crtTime = crtTime;
    }

    public void setDelflag(String delflag) {
        this.delflag = delflag;
    }

    public String getDelflag() {
        return delflag;
    }

    public void setDirectmessage(String directmessage) {
        this.directmessage = directmessage;
    }

    public String getDirectmessage() {
        return directmessage;
    }
}
