/*
 * Plain holder for one log upload: a numeric location id, a file name and the log text, each with
 * a getter and setter.
 */
package com.telmelor.restowner;

public class UploadLogsRequestModel {

    int RestLocId;
    String FileName;
    String LogData;

    /**
     * Arguments map in order to RestLocId, FileName and LogData.
     */
    public UploadLogsRequestModel(int restLocId, String filename, String data) {
        RestLocId = restLocId;
        FileName = filename;
        LogData = data;
    }

    public int getRestLocId() {
        return RestLocId;
    }

    public void setRestLocId(int restLocId) {
        RestLocId = restLocId;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String fileName) {
        FileName = fileName;
    }

    public String getLogData() {
        return LogData;
    }

    public void setLogData(String data) {
        LogData = data;
    }
}
