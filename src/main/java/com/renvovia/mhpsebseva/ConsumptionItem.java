/*
 * Holds one month's consumption record as strings. The package-private fields are read directly by
 * ConsumptionHistoryAdapter, which prints them unchanged.
 */
package com.renvovia.mhpsebseva;

public class ConsumptionItem {
    String conNo;
    String month;
    String amount;
    String units;

    public void setConNo(String conNo) {
        this.conNo = conNo;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setUnits(String units) {
        this.units = units;
    }
}
