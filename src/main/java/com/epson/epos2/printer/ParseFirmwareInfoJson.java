/*
 * Filters a JSON firmware catalogue down to FirmwareInfo records for one model.
 * getFirmwareInformation walks the "items" array and hands each item to getItemData, which keeps
 * it only when its download key names include "EFX" and its optional parameter matches
 * additionalInfo. getItem then builds the record from that item's first "files" entry. An item
 * that fails any check is dropped without failing the list, but a missing "items" array makes the
 * whole result null.
 */
package com.epson.epos2.printer;

import com.epson.epos2.printer.tmutility.firmwareupdate.JsonParser;

import java.util.ArrayList;

import org.json.JSONObject;

public class ParseFirmwareInfoJson {
    private static final String KEY_DOWNLOAD_KEY_NAME = "download_key_name";
    private static final String KEY_OPTIONAL_PARAMETER = "optional_parameter";
    private static final String DOWNLOAD_KEY_EFX = "EFX";
    private static final String KEY_FILES = "files";
    private static final String KEY_FILES_VERSION = "version";
    private static final String KEY_FILES_URL = "url";
    private static final String KEY_FILES_SIZE = "size";
    private static final String KEY_ITEMS = "items";

    /**
     * Returns null for a null object or a missing "items" array, and an empty list when no item
     * qualifies.
     */
    static ArrayList<FirmwareInfo> getFirmwareInformation(JSONObject orgFirmwareInfo, String modelName,
                                                          String additionalInfo) {
        if (orgFirmwareInfo == null) {
            return null;
        }
        ArrayList<FirmwareInfo> retVal;
        ArrayList<JSONObject> orgFmwInfoArray = new ArrayList<>();

        retVal = new ArrayList<>();

        boolean result = JsonParser.getJsonObjectArray(orgFirmwareInfo, KEY_ITEMS, orgFmwInfoArray);
        if (!result) return null;

        for (JSONObject orgFmwInfo : orgFmwInfoArray) {
            FirmwareInfo widthInfo = getItemData(orgFmwInfo, modelName, additionalInfo);
            if (widthInfo != null) {
                retVal.add(widthInfo);
            }
        }

        return retVal;
    }

    private static FirmwareInfo getItemData(JSONObject orgFirmwareInfo, String modelName, String additionalInfo) {
        if (orgFirmwareInfo == null) {
            return null;
        }

        if (!checkDownloadKeyName(orgFirmwareInfo)) {
            return null;
        }

        if (!checkOptionalParameter(orgFirmwareInfo, additionalInfo)) {
            return null;
        }

        return getItem(orgFirmwareInfo, modelName, additionalInfo);
    }

    private static boolean checkDownloadKeyName(JSONObject orgFirmwareInfo) {
        ArrayList<String> downloadKeyNameArr = new ArrayList<>();

        boolean result = JsonParser.getStringArray(orgFirmwareInfo, KEY_DOWNLOAD_KEY_NAME, downloadKeyNameArr);
        if (result) {
            for (String downloadKeyName : downloadKeyNameArr) {
                // compareTo returning 0 means an exact, case-sensitive match, so "efx" does not
                // qualify.
                if (downloadKeyName.compareTo(DOWNLOAD_KEY_EFX) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean checkOptionalParameter(JSONObject firmwareInfo, String additionalInfo) {
        // Single-element arrays act as out parameters that JsonParser.getString fills.
        String[] buffOptionalParameter = {""};

        // A null or empty additionalInfo is compared against the literal text "null". Otherwise
        // the first character is dropped, so "-ABC" is compared as "ABC"; this reassignment is
        // local and does not reach getItem.
        if (additionalInfo == null || additionalInfo.isEmpty()) {
            additionalInfo = "null";
        } else {
            additionalInfo = additionalInfo.substring(1);
        }

        boolean result = JsonParser.getString(firmwareInfo, KEY_OPTIONAL_PARAMETER, buffOptionalParameter);
        if (result) {
            String optionalParameter = buffOptionalParameter[0];
            if (optionalParameter == null) {
                return false;
            }

            if (optionalParameter.compareTo(additionalInfo) == 0) {
                return true;
            }
        }

        return false;
    }

    private static FirmwareInfo getItem(JSONObject firmwareInfo, String modelName, String additionalInfo) {
        ArrayList<JSONObject> arrFiles = new ArrayList<>();
        String[] buffVersion = {""};
        String[] buffUrl = {""};
        String[] buffSize = {""};

        FirmwareInfo retVal = null;

        boolean result = JsonParser.getJsonObjectArray(firmwareInfo, KEY_FILES, arrFiles);
        if (!result) return null;

        // Only the first files entry is read; an empty array leaves retVal null.
        if (!arrFiles.isEmpty()) {
            JSONObject files = arrFiles.get(0);

            if (JsonParser.getString(files, KEY_FILES_VERSION, buffVersion)) {
                result = JsonParser.getString(files, KEY_FILES_URL, buffUrl);
                if (result) {
                    result = JsonParser.getString(files, KEY_FILES_SIZE, buffSize);
                    if (result) {
                        // additionalInfo here is the caller's unstripped value, e.g. "-ABC" rather
                        // than "ABC"; null becomes "".
                        if (additionalInfo == null)
                            additionalInfo = "";
                        // Integer.parseInt throws NumberFormatException for a non-decimal size
                        // such as "1.5", and nothing here catches it, so it escapes
                        // getFirmwareInformation.
                        retVal = new FirmwareInfo(modelName,
                                additionalInfo,
                                buffVersion[0],
                                buffUrl[0],
                                Integer.parseInt(buffSize[0]));
                    }
                }
            }
        }
        return retVal;
    }

}
