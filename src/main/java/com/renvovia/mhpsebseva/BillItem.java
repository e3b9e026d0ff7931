/*
 * Plain holder for one bill's fields as strings, with setters only. BillHistoryAdapter reads the
 * package-private fields directly, and it needs amount to be a numeric string to bind it.
 */
package com.renvovia.mhpsebseva;

public class BillItem {
    String name;
    String conId;
    String amount;
    String dueDate;
    String remark;
    String billNumber;
    String units;

    public void setName(String name) {
        this.name = name;
    }

    public void setConId(String conId) {
        this.conId = conId;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
