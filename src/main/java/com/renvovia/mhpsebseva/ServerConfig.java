/*
 * Holds the app's shared network settings as public static fields: endpoint URLs made by appending
 * page names to one base address, a request timeout, names for sending a session cookie, a JSON
 * status key and request codes. Any class can read or reassign them directly, so they act as
 * process-wide state.
 */
package com.renvovia.mhpsebseva;

/**
 * Every endpoint is built from baseUrl once, when the class loads. Changing baseUrl afterwards
 * leaves the URLs unchanged. baseUrl comes from the system property mhpsebseva.baseUrl when set.
 */
public class ServerConfig{

    /**
     * This field must stay above every endpoint field, because static fields initialise in textual
     * order; declared below them, the endpoints would be built from null, giving "nulllogin.php".
     * The default ends in a slash because page names are appended with no separator.
     */
    public static String baseUrl=System.getProperty("mhpsebseva.baseUrl", "https://app.utility.example/");

    public static String loginUrl=baseUrl + "login.php";
    public static String homeUrl=baseUrl + "home.php";
    public static String vwCmpStatusUrl=baseUrl + "vwCmpSts.php";
    public static String vwNCmpStatusUrl=baseUrl + "vwNCmpSts.php";
    public static String regCmpUrl=baseUrl + "regCmp.php";
    public static String osAmtUrl=baseUrl + "osAmt.php";
    public static String getOsUrl=baseUrl + "getOS.php";

    public static String ckUserUrl=baseUrl + "ckUser.php";
    public static String sndOtpUrl=baseUrl + "sndOtp.php";
    public static String vfyOtpUrl=baseUrl + "vfyROtp.php";
    public static String regUserUrl=baseUrl + "regUser.php";
    public static String fgtPwUrl=baseUrl + "fgtPW.php";
    public static String mpResetUrl=baseUrl + "mpRst.php";
    public static String addConUrl=baseUrl + "addCon.php";
    public static String bilPdfUrl=baseUrl + "bilPDFTest.php";
    public static String libDtTestUrl=baseUrl + "lib_dtTest.php";
    public static String payHistoryUrl=baseUrl+ "payHistory.php";
    public static String cnsHistoryUrl=baseUrl+ "cnsHistory.php";
    public static String logoutUrl=baseUrl + "logout.php";

    /**
     * Neither has an initial value, so both are null until some code assigns them.
     */
    public static String sessionCookie;
    public static String sessionToken;

    public static String billHistoryUrl=baseUrl+ "billHistory.php";

    /**
     * Milliseconds. VwNcCmpActivity passes this as the retry policy's initial timeout with zero
     * retries, so one attempt waits up to 45 seconds.
     */
    public static Integer timeoutMs=45000;

    public static String cookieHeader="Cookie";
    public static String sessionCookiePrefix = "PHPSESSID=";


    //RESPONSE KEYS AND REQUEST CODES
    public static String statusKey="status";
    public static String requestCodeVersion="RQ101";
    public static String requestCodeLogin="RQ111";
    public static String requestCode121="RQ121";
    public static String requestCodeSendOtp="RQ201";
    public static String requestCodeVerifyOtp="RQ211";
    public static String requestCodeResetMpin="RQ221";
    public static String requestCodeConsumerDetails="RQ301";
    public static String requestCodeAddConsumer="RQ311";
    public static String requestCodeRemoveConsumer="RQ321";

    public static String hpmaCode="HPMA104";

    /**
     * The URL ends with "msg=", so any text appended to it becomes the value of the msg query
     * parameter.
     */
    public static String homepageMessageUrl="https://www.utility.example/ConnectPGMobileApp/index.jsp?msg=";

    public static String billCalcUrl="https://eportal.utility-ltd.example/calc/billcal";



}
