/*
 * Bean for a phone-number code request. resource and op start as idcode and get. phoneno and
 * sendclass stay null until their setters run.
 */
package com.zaltavik.software.ecgcivilianversion.entry.server;

public class PhoneNoPost {
    private String resource = "idcode";
    private String op = "get";
    private String phoneno;
    /**
     * for a register code use REGISTER ('registe');
     * for a password reset code use RESET_PASSWORD ('resetpassword');
     * */
    private String sendclass;

    public PhoneNoPost() {

    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getPhoneno() {
        return phoneno;
    }

    public void setPhoneno(String phoneno) {
        this.phoneno = phoneno;
    }

    public String getSendclass() {
        return sendclass;
    }

    public void setSendclass(String sendclass) {
        this.sendclass = sendclass;
    }

    /**
     * Value for sendclass on registration; the server string is spelled registe, exactly as
     * written here.
     */
    public static final String REGISTER = "registe";

    public static final String RESET_PASSWORD = "resetpassword";
}
