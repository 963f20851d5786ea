/*
 * Response type of both LunchAPI calls, carrying a Message and a Code string with plain accessors.
 */
package com.telmelor.restowner.api;

public class DataModel {
    String Message;
    String Code;

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public String getCode() {
        return Code;
    }

    public void setCode(String code) {
        Code = code;
    }
}
