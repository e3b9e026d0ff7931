/*
 * Holds one consumer account's display fields as strings, filled through setters and read by the
 * account list adapter. Two items count as equal when their conId strings match, whatever the
 * other fields hold.
 */
package com.renvovia.mhpsebseva;

public class AccountItem {
    private String billAmount;
    private String dueDate;
    private String conId;
    private String conName;
    private String sdName;
    /**
     * Shared by every instance rather than stored per item. The adapter's row click opens the
     * dashboard only while this is true, so setting it to false disables that path for all rows at
     * once.
     */
    public static boolean clickEnabled = true;
    private String sdCode;

    public String getBillAmount() {
        return billAmount;
    }

    public String getDueDate() {
        return dueDate;
    }

    public String getConName() {
        return conName;
    }

    public String getSdCode() {
        return sdCode;
    }

    public String getSdName() {
        return sdName;
    }

    /**
     * Matches only an object whose class is exactly AccountItem, so a subclass never matches, and
     * compares conId alone; a null argument returns false.
     */
    @Override
    public boolean equals(Object obj) {
        boolean status = false;

        if (obj != null && obj.getClass() == AccountItem.class) {
            if (this.conId.equals(((AccountItem) obj).getConId())) {
                status = true;
            }
        }
        return (status);
    }

    public String getConId() {
        return conId;
    }

    public void setBillAmount(String billAmount) {
        this.billAmount = billAmount;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setConName(String conName) {
        this.conName = conName;
    }

    public void setSdCode(String sdCode) {
        this.sdCode = sdCode;
    }

    public void setSdName(String sdName) {
        this.sdName = sdName;
    }

    public void setConId(String conId) {
        this.conId = conId;
    }
}
