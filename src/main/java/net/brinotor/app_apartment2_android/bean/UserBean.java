/*
 * Holds a parsed login or account reply: top-level status, message, user type and role id, plus
 * one Content entry per community membership. Each entry has community, resident, apartment,
 * building and virtual-account fields and a UI-only select flag. Gson fills the fields by
 * reflection through their @SerializedName keys, and the accessors only store and return them.
 * Content.equals compares every field including select, while hashCode uses just acNo, saNo,
 * acName and saMobile; equal entries agree on those four, so the two stay consistent.
 */
package net.brinotor.app_apartment2_android.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Gson model of the login and account replies. Serializable along with its entries, so the whole
 * bean or one entry can be passed as an Intent extra.
 */
public class UserBean implements Serializable {

    /**
     * A fixed serialVersionUID lets a serialized bean be read back after compatible class changes;
     * without it Java derives one from the class shape, and any field change makes reading fail
     * with InvalidClassException.
     */
    static final long serialVersionUID = 727566175025940653L;

    /**
     * The empty defaults keep these non-null when their keys are missing; callers compare them
     * with equals. An explicit JSON null still overrides them.
     */
    @SerializedName("Status")
    private String status = "";

    /**
     * No default, so getMessage() is null when the reply has no "Message" key.
     */
    @SerializedName("Message")
    private String message;

    /**
     * "M" for a manager, "U" for a resident.
     */
    @SerializedName("user_type")
    private String userType = "";

    /**
     * "6" for a village chief.
     */
    @SerializedName("role_id")
    private String roleId = "";

    /**
     * One entry per community the account belongs to. Never null, and callers add to it.
     */
    private List<Content> content = new ArrayList<>();

    /**
     * Gson builds instances through this no-argument constructor, which runs the field
     * initialisers; without one Gson allocates the object without them, and the "" and empty-list
     * defaults become null.
     */
    public UserBean() {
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

    public void setUserType(String userType) {
        this.userType = userType;
    }

    public String getUserType() {
        return userType;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRoleId() {
        return roleId;
    }

    /**
     * Stores the given list itself, not a copy, so later adds through getContent() change the
     * caller's list, and passing null replaces the non-null default.
     */
    public void setContent(List<Content> content) {
        this.content = content;
    }

    /**
     * Returns the live list, which is how callers add entries without calling setContent.
     */
    public List<Content> getContent() {
        return content;
    }

    /**
     * One community membership of the account. Static and Serializable, so it can be passed on its
     * own. Its String fields start as "" so a fresh entry (used while logged out) reads as empty.
     */
    public static class Content implements Serializable {

        /**
         * Content has its own serialVersionUID; Java checks each class's value separately, so
         * sharing the outer number ties the two classes to nothing.
         */
        static final long serialVersionUID = 727566175025940653L;

        /**
         * Primitive int, so a missing "ac_no" key leaves 0 rather than null.
         */
        @SerializedName("ac_no")
        private int acNo;

        /**
         * Greater than 0 when logged in.
         */
        @SerializedName("sa_no")
        private int saNo;

        @SerializedName("ac_name")
        private String acName = "";

        @SerializedName("sa_nickname")
        private String saNickname = "";

        /**
         * Base64 image, optionally with a "data:image/png;base64," prefix.
         */
        @SerializedName("pic_data")
        private String picData = "";

        /**
         * The login account.
         */
        @SerializedName("sa_mobile")
        private String saMobile = "";

        @SerializedName("sa_info")
        private String saInfo = "";

        @SerializedName("sa_name")
        private String saName = "";

        @SerializedName("sa_password")
        private String saPassword = "";

        @SerializedName("apartment_no")
        private String apartmentNo = "";

        @SerializedName("apartment_no_str")
        private String apartmentNoStr = "";

        @SerializedName("floor_no")
        private String floorNo = "";

        @SerializedName("building_no")
        private String buildingNo = "";

        @SerializedName("building_name")
        private String buildingName = "";

        /**
         * Same keys as TokenBean.Content, so both replies use identical names for the virtual
         * account and password.
         */
        @SerializedName("virtual_account")
        private String virtualAccount = "";

        @SerializedName("virtual_password")
        private String virtualPassword = "";

        /**
         * Read from each entry object, independently of the top-level user_type and role_id that
         * share these keys.
         */
        @SerializedName("user_type")
        private String userType = "";

        @SerializedName("role_id")
        private String roleId = "";

        /**
         * UI flag for list selection; not part of the JSON.
         */
        private boolean select;

        /**
         * Keep this no-argument constructor for the same reason as UserBean(): it is how Gson gets
         * the "" defaults applied to each entry.
         */
        public Content() {
        }

        public void setAcNo(int acNo) {
            this.acNo = acNo;
        }

        public int getAcNo() {
            return acNo;
        }

        public void setSaNo(int saNo) {
            this.saNo = saNo;
        }

        public int getSaNo() {
            return saNo;
        }

        public void setAcName(String acName) {
            this.acName = acName;
        }

        public String getAcName() {
            return acName;
        }

        public void setSaNickname(String saNickname) {
            this.saNickname = saNickname;
        }

        public String getSaNickname() {
            return saNickname;
        }

        public void setPicData(String picData) {
            this.picData = picData;
        }

        public String getPicData() {
            return picData;
        }

        public void setSaMobile(String saMobile) {
            this.saMobile = saMobile;
        }

        public String getSaMobile() {
            return saMobile;
        }

        public void setSaInfo(String saInfo) {
            this.saInfo = saInfo;
        }

        public String getSaInfo() {
            return saInfo;
        }

        public void setSaName(String saName) {
            this.saName = saName;
        }

        public String getSaName() {
            return saName;
        }

        public void setSaPassword(String saPassword) {
            this.saPassword = saPassword;
        }

        public String getSaPassword() {
            return saPassword;
        }

        public void setApartmentNo(String apartmentNo) {
            this.apartmentNo = apartmentNo;
        }

        public String getApartmentNo() {
            return apartmentNo;
        }

        public void setApartmentNoStr(String apartmentNoStr) {
            this.apartmentNoStr = apartmentNoStr;
        }

        public String getApartmentNoStr() {
            return apartmentNoStr;
        }

        public void setFloorNo(String floorNo) {
            this.floorNo = floorNo;
        }

        public String getFloorNo() {
            return floorNo;
        }

        public void setBuildingNo(String buildingNo) {
            this.buildingNo = buildingNo;
        }

        public String getBuildingNo() {
            return buildingNo;
        }

        public void setBuildingName(String buildingName) {
            this.buildingName = buildingName;
        }

        public String getBuildingName() {
            return buildingName;
        }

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

        public void setUserType(String userType) {
            this.userType = userType;
        }

        public String getUserType() {
            return userType;
        }

        public void setRoleId(String roleId) {
            this.roleId = roleId;
        }

        public String getRoleId() {
            return roleId;
        }

        /**
         * select is neither annotated nor transient, so it is written with the entry when passed
         * as an extra, and Gson would also map a "select" key onto it.
         */
        public void setSelect(boolean select) {
            this.select = select;
        }

        public boolean isSelect() {
            return select;
        }

        /**
         * Field-by-field comparison, used by DiffUtil to decide whether a row is rebound.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            // getClass() rather than instanceof, so an instance of a subclass never equals a
            // Content and the relation stays symmetric.
            if (o == null || getClass() != o.getClass()) return false;
            Content that = (Content) o;
            // select is compared too, so the same membership selected and unselected counts as
            // changed and DiffUtil rebinds its row. The Strings go through Objects.equals, so two
            // nulls from explicit JSON nulls match.
            return acNo == that.acNo
                    && saNo == that.saNo
                    && select == that.select
                    && Objects.equals(acName, that.acName)
                    && Objects.equals(saNickname, that.saNickname)
                    && Objects.equals(picData, that.picData)
                    && Objects.equals(saMobile, that.saMobile)
                    && Objects.equals(saInfo, that.saInfo)
                    && Objects.equals(saName, that.saName)
                    && Objects.equals(saPassword, that.saPassword)
                    && Objects.equals(apartmentNo, that.apartmentNo)
                    && Objects.equals(apartmentNoStr, that.apartmentNoStr)
                    && Objects.equals(floorNo, that.floorNo)
                    && Objects.equals(buildingNo, that.buildingNo)
                    && Objects.equals(buildingName, that.buildingName)
                    && Objects.equals(virtualAccount, that.virtualAccount)
                    && Objects.equals(virtualPassword, that.virtualPassword)
                    && Objects.equals(userType, that.userType)
                    && Objects.equals(roleId, that.roleId);
        }

        @Override
        public int hashCode() {
            // Hashes four of the fields equals checks, which keeps the contract; entries that
            // differ only elsewhere, such as select or picData, share a hash. Because acName and
            // saMobile have setters, don't change them while the entry is a key in a hash-based
            // collection.
            return Objects.hash(acNo, saNo, acName, saMobile);
        }
    }
}
