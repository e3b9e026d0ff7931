/*
 * Holds one connection's contact and location details as strings through getters and setters; only
 * the sub-division setter changes its input.
 */
package com.renvovia.mhpsebseva;

public class ConnectionDetails {
    private String email;
    private String consumerNo;
    private String mobile;
    private String name;
    private String division;
    private String circle;
    private String subDivision;

    public String getEmail() {
        return email;
    }

    public String getConsumerNo() {
        return consumerNo;
    }

    public String getMobile() {
        return mobile;
    }

    public String getName() {
        return name;
    }

    public String getDivision() {
        return division;
    }

    public String getCircle() {
        return circle;
    }

    public String getSubDivision() {
        return subDivision;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setConsumerNo(String consumerNo) {
        this.consumerNo = consumerNo;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDivision(String division) {
        this.division = division;
    }

    public void setCircle(String circle) {
        this.circle = circle;
    }

    public void setSubDivision(String subDivision) {
        // Removes every occurrence of "SUB-DIVISION" but not the space before it, so "NORTH
        // SUB-DIVISION" is stored as "NORTH ". A null argument throws NullPointerException at
        // contains, while the other setters store null as given.
        if (subDivision.contains("SUB-DIVISION")) {
            this.subDivision = subDivision.replace("SUB-DIVISION", "");
        } else {
            this.subDivision = subDivision;
        }
    }
}
