/*
 * Holds one reply that Gson reads from JSON, with four counters and an account status as strings
 * plus a list of menu entries. Each key named in @SerializedName fills a lowercase field, and each
 * item under content becomes a Content object. The bean and its entries are Serializable, so a
 * filled bean can be stored or handed on as one object. No method computes anything: each getter
 * returns what Gson or a setter stored.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ApartServiceBean implements Serializable {
    /**
     * serialVersionUID : 727566175025940653L
     */

    static final long serialVersionUID = 727566175025940653L;

    /**
     * The counts arrive as strings, not numbers. A caller that needs arithmetic must parse them
     * and handle null when a key is absent.
     */
    @SerializedName("mailCount")
    private String mailcount;

    @SerializedName("annCount")
    private String anncount;

    @SerializedName("messageCount")
    private String messagecount;

    @SerializedName("accountStatus")
    private String accountstatus;

    public String getMailcount() {
        return mailcount;
    }

    public void setMailcount(String mailcount) {
        this.mailcount = mailcount;
    }

    public String getAnncount() {
        return anncount;
    }

    public void setAnncount(String anncount) {
        this.anncount = anncount;
    }

    public String getMessagecount() {
        return messagecount;
    }

    public void setMessagecount(String messagecount) {
        this.messagecount = messagecount;
    }

    public String getAccountstatus() {
        return accountstatus;
    }

    public void setAccountstatus(String accountstatus) {
        this.accountstatus = accountstatus;
    }

    /**
     * Gson builds the bean through its implicit no-argument constructor, so this empty list
     * survives when the reply has no content key. An explicit JSON null or setContent(null) still
     * leaves null.
     */
    private List<Content> content = new ArrayList<>();

    public void setContent(List<Content> content) {
        this.content = content;
    }
    public List<Content> getContent() {
        return content;
    }

    /**
     * Static nested, so Gson can create entries without an enclosing ApartServiceBean. Serializable
     * like the bean, so a bean with entries can be passed between screens.
     */
    public static class Content implements Serializable {
        private int id;

        private String menu;

        @SerializedName("menu_name")
        private String menuName;
        @SerializedName("img_url")
        private String imgUrl;
        private String menu_count = "0";
        private String accountStatus;

        public void setId(int id) {
            this.id = id;
        }
        public int getId() {
            return id;
        }

        public void setMenu(String menu) {
            this.menu = menu;
        }
        public String getMenu() {
            return menu;
        }

        public void setMenuName(String menuName) {
            this.menuName = menuName;
        }
        public String getMenuName() {
            return menuName;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }
        public String getImgUrl() {
            return imgUrl;
        }

        public String getMenu_count() {
            return menu_count;
        }

        public void setMenu_count(String menu_count) {
            this.menu_count = menu_count;
        }

        public String getAccountStatus() {
            return accountStatus;
        }

        public void setAccountStatus(String accountStatus) {
            this.accountStatus = accountStatus;
        }
    }
}
