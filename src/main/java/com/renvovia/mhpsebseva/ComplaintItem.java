package com.renvovia.mhpsebseva;

/**
 * Holder for one complaint record "No#Ctype#Date#Status#Remark#Department#Subject#Resolution".
 * Each validate call replaces a blank or missing value with "-" and trims the rest. The date is
 * "yyyy-MM-dd HH:mm:ss": getDate and getTime return its two parts, and as the record carries no
 * other time, getRemarksDate and getRemarksTime return the same parts.
 */
public class ComplaintItem {
    private String conId;
    private String complaintNo;
    private String complaintType;
    private String date;
    private String status;
    private String remarks;
    private String department;
    private String subject;
    private String resolution;

    private static String valid(String value) {
        return (value == null || value.trim().isEmpty()) ? "-" : value.trim();
    }

    public void setConId(String conId) {
        this.conId = conId;
    }

    public void setComplaintNo(String complaintNo) {
        this.complaintNo = complaintNo;
    }

    public void setComplaintType(String complaintType) {
        this.complaintType = complaintType;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setRemarks(String remarks) {
        this.remarks = remarks;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public void setResolution(String resolution) {
        this.resolution = resolution;
    }

    public void validateComplaintNo() {
        complaintNo = valid(complaintNo);
    }

    public void validateComplaintType() {
        complaintType = valid(complaintType);
    }

    public void validateDate() {
        date = valid(date);
    }

    public void validateStatus() {
        status = valid(status);
    }

    public void validateRemarks() {
        remarks = valid(remarks);
    }

    public void validateDepartment() {
        department = valid(department);
    }

    public void validateSubject() {
        subject = valid(subject);
    }

    public void validateResolution() {
        resolution = valid(resolution);
    }

    public String getConId() {
        return conId;
    }

    public String getDocketNo() {
        return complaintNo;
    }

    public String getDescription() {
        return subject;
    }

    public String getDate() {
        return date.split(" ", 2)[0];
    }

    public String getTime() {
        String[] parts = date.split(" ", 2);
        return parts.length > 1 ? parts[1] : "";
    }

    public String getStatus() {
        return status;
    }

    public String getRemarks() {
        return remarks;
    }

    public String getRemarksDate() {
        return getDate();
    }

    public String getRemarksTime() {
        return getTime();
    }
}
