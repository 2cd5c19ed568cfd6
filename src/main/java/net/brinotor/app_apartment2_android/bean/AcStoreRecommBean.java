/*
 * Holds a Gson-parsed recommendation response: Status and Message strings plus a list of groups.
 * Each group has a type number, name, sort order and its items. Each item carries an ac_no and
 * ac_name, an item number and name, a picture string, and old, new and top prices as Strings.
 * Content is an inner class bound to an enclosing bean, while Itemcontent is static and can exist
 * on its own.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AcStoreRecommBean implements Serializable {

    static final long serialVersionUID = 727566175025940653L;

    @SerializedName("Status")
    private String status;

    @SerializedName("Message")
    private String message;

    /**
     * Read from the lowercase key "content"; null when absent.
     */
    private List<Content> content;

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

    /**
     * Inner class: serializing a group also writes the enclosing AcStoreRecommBean, and creating
     * one outside Gson needs an outer instance.
     */
    public class Content implements Serializable {

        static final long serialVersionUID = 727566175025940653L;

        @SerializedName("type_no")
        private int typeNo;

        @SerializedName("type_name")
        private String typeName;

        /**
         * The sort order is kept as sent; nothing in this class orders the list by it.
         */
        @SerializedName("type_order")
        private int typeOrder;

        /**
         * The JSON key is camel-case "itemContent".
         */
        @SerializedName("itemContent")
        private List<Itemcontent> itemcontent;

        public void setTypeNo(int typeNo) {
            this.typeNo = typeNo;
        }

        public int getTypeNo() {
            return typeNo;
        }

        public void setTypeName(String typeName) {
            this.typeName = typeName;
        }

        public String getTypeName() {
            return typeName;
        }

        public void setTypeOrder(int typeOrder) {
            this.typeOrder = typeOrder;
        }

        public int getTypeOrder() {
            return typeOrder;
        }

        public void setItemcontent(List<Itemcontent> itemcontent) {
            this.itemcontent = itemcontent;
        }

        public List<Itemcontent> getItemcontent() {
            return itemcontent;
        }

    }

    /**
     * Static, so an item can be built or serialized without an enclosing bean, unlike the inner
     * Itemcontent of AcStoreCaregoryItemBean.
     */
    public static class Itemcontent implements Serializable {

        static final long serialVersionUID = 727566175025940653L;

        @SerializedName("ac_no")
        private int acNo;

        @SerializedName("ac_name")
        private String acName;

        @SerializedName("item_no")
        private int itemNo;

        @SerializedName("item_name")
        private String itemName;

        /**
         * Prices stay Strings, in contrast to the int prices of AcStoreCaregoryItemBean.
         */
        @SerializedName("item_old_price")
        private String itemOldPrice;

        @SerializedName("item_new_price")
        private String itemNewPrice;

        @SerializedName("item_pic")
        private String itemPic;

        @SerializedName("item_top_price")
        private String itemTopPrice;

        public void setAcNo(int acNo) {
            this.acNo = acNo;
        }

        public int getAcNo() {
            return acNo;
        }

        public void setAcName(String acName) {
            this.acName = acName;
        }

        public String getAcName() {
            return acName;
        }

        public void setItemNo(int itemNo) {
            this.itemNo = itemNo;
        }

        public int getItemNo() {
            return itemNo;
        }

        public void setItemName(String itemName) {
            this.itemName = itemName;
        }

        public String getItemName() {
            return itemName;
        }

        public void setItemOldPrice(String itemOldPrice) {
            this.itemOldPrice = itemOldPrice;
        }

        public String getItemOldPrice() {
            return itemOldPrice;
        }

        public void setItemNewPrice(String itemNewPrice) {
            this.itemNewPrice = itemNewPrice;
        }

        public String getItemNewPrice() {
            return itemNewPrice;
        }

        public void setItemTopPrice(String itemTopPrice) {
            this.itemTopPrice = itemTopPrice;
        }

        public String getItemTopPrice() {
            return itemTopPrice;
        }

        public void setItemPic(String itemPic) {
            this.itemPic = itemPic;
        }

        public String getItemPic() {
            return itemPic;
        }

    }
}
