/*
 * Holds a Gson-parsed list of item categories. Each category has a number, a name, a sort order
 * and a list of items, and each item carries an ac_no and ac_name, an item number and name, and
 * old and new prices as ints. Unlike the other response beans here, it has no Status or Message
 * fields, only the content list. Content and Itemcontent are inner classes, so each instance is
 * tied to an enclosing bean object.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class AcStoreCaregoryItemBean implements Serializable {

    /**
     * Every class in these beans uses this same version id value. Each class's id is checked on
     * its own, so sharing the value causes no conflict.
     */
    static final long serialVersionUID = 727566175025940653L;

    /**
     * Read from the lowercase key "content" by field name; null when the key is absent.
     */
    private List<Content> content;

    public void setContent(List<Content> content) {
        this.content = content;
    }

    public List<Content> getContent() {
        return content;
    }

    /**
     * A non-static inner class: Java serialization of an instance also writes its enclosing
     * AcStoreCaregoryItemBean. That works only because the outer class is Serializable too.
     */
    public class Content implements Serializable {

        static final long serialVersionUID = 727566175025940653L;

        @SerializedName("type_no")
        private int typeNo;

        @SerializedName("type_name")
        private String typeName;

        /**
         * The order value is kept as given; nothing in this class sorts the list by it.
         */
        @SerializedName("type_order")
        private int typeOrder;

        /**
         * The JSON key is camel-case "itemContent", unlike the snake-case keys around it.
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
     * Same inner-class rule as Content: an item carries a hidden reference to its enclosing bean,
     * and serialization writes that bean as well.
     */
    public class Itemcontent implements Serializable {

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
         * Prices are ints here, while the store content and recommendation beans keep prices as
         * Strings. A missing price reads as 0.
         */
        @SerializedName("item_old_price")
        private int itemOldPrice;

        @SerializedName("item_new_price")
        private int itemNewPrice;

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

        public void setItemOldPrice(int itemOldPrice) {
            this.itemOldPrice = itemOldPrice;
        }

        public int getItemOldPrice() {
            return itemOldPrice;
        }

        public void setItemNewPrice(int itemNewPrice) {
            this.itemNewPrice = itemNewPrice;
        }

        public int getItemNewPrice() {
            return itemNewPrice;
        }

    }
}
