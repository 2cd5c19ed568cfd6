/*
 * Serializable customer record that Gson fills from a JSON object, mapping the keys custNo,
 * billSdate and billEdate onto lower-case fields read back through getters and setters.
 */
package net.brinotor.toputil;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CustBean implements Serializable {

    /**
     * Fixed so that serialized instances stay compatible while the field layout is unchanged.
     */
    static final long serialVersionUID = 727566175025940653L;

    @SerializedName("custNo")
    private String custno;

    @SerializedName("billSdate")
    private String billsdate;

    @SerializedName("billEdate")
    private String billedate;

    public String getCustno() {
        return custno;
    }

    public void setCustno(String custno) {
        this.custno = custno;
    }

    public String getBillsdate() {
        return billsdate;
    }

    public void setBillsdate(String billsdate) {
        this.billsdate = billsdate;
    }

    public String getBilledate() {
        return billedate;
    }

    public void setBilledate(String billedate) {
        this.billedate = billedate;
    }

}
