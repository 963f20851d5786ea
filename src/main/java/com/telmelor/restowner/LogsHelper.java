/*
 * Static helpers for an append-only text log on shared storage.
 * writeStringToFileInDoccumentsFolder timestamps each message and appends it to a per-day file: in
 * Documents once createDocumentsDirectory has succeeded, and in Downloads otherwise. The
 * isDocuments flag is process-wide state set by createDocumentsDirectory and read by the writer.
 * The date helpers supply file-name and line stamps, and readFromFile loads a whole file back as
 * text.
 */
package com.telmelor.restowner;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogsHelper {

    /**
     * Stays false until createDocumentsDirectory confirms Documents/MyDocumentsFolder exists;
     * while it is false, every write repeats that check.
     */
    public static boolean isDocuments = false;

    public static void writeStringToFileInDoccumentsFolder(String message){

        try {
            if(!isDocuments) {
                createDocumentsDirectory();
            }

            // The name takes the dd_MM_yyyy date, so each calendar day gets a new file; if the
            // date helper returns empty, the name falls back to this one.
            String LOGFileName = "iMenu_BC_LOGS_.txt";
            try {
                LOGFileName = "iMenu_BC_LOGS_" + getCurrentDateForLogs() + ".txt";
            } catch (Exception ex) {
            }

            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // We can read and write the media
                File ent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                if (isDocuments) {
                    ent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                }

                if (!ent.exists()) {
                    ent.createNewFile();
                }

                File file = new File(ent, LOGFileName);

                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    // Opened in append mode on each call and closed in finally, so each message
                    // adds one timestamped line and no handle stays open between calls.
                    FileWriter writer = new FileWriter(file, true);

                    try {
                        writer.append(LogsHelper.getCurrentDateTime()+" : "+message);
                        writer.append("\n");
                    } finally {
                        writer.close();
                    }
                } catch (IOException e) { // this will catch any exception i/o is thrown from the above code.
                    e.printStackTrace();
                }
            } else {
                // External storage is not mounted
                Log.d("!!!", "!!! Directory not available ");
            }

        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Creates Documents/MyDocumentsFolder if needed and sets isDocuments to whether it now exists
     * as a directory; a path that exists as a plain file makes mkdirs fail and leaves the flag
     * false.
     */
    public static void createDocumentsDirectory(){
        try{
            File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "MyDocumentsFolder");
            // Check if the directory already exists
            if (!directory.exists() || !directory.isDirectory()) {
                boolean created = directory.mkdirs(); // Create the directory if it doesn't exist
                if (created) {
                    System.out.println("Documents directory created successfully.");
                    isDocuments = true;
                } else {
                    System.out.println("Failed to create Documents directory.");
                    isDocuments = false;
                }
            } else {
                System.out.println("Documents directory already exists.");
                isDocuments = true;
            }
        }catch (Exception e){
            isDocuments = false;
            e.printStackTrace();
        }
    }


    /**
     * Line timestamp in 24-hour yyyy-MM-dd HH:mm:ss form with the default locale and time zone;
     * returns an empty string on any error.
     */
    public static String getCurrentDateTime() {
        String currentDate = "";
        try{
            DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date d = new Date();
            currentDate = sdf.format(d);
        }catch (Exception e) {
        }
        return currentDate;
    }

    public static String getCurrentDateForLogs() {
        String currentDate = "";
        try{
            DateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");
            Date d = new Date();
            currentDate = sdf.format(d);
        }catch (Exception e) {
        }
        return currentDate;
    }

    public static String getYesterdayDateForLogs() {
        String yesterdayDate = "";
        try {
            DateFormat sdf = new SimpleDateFormat("dd_MM_yyyy");
            // Steps back a fixed 86,400,000 ms (24 hours) from now and uses the same dd_MM_yyyy
            // pattern as the log file names.
            Date d = new Date(System.currentTimeMillis() - 86400000L);
            yesterdayDate = sdf.format(d);
        } catch (Exception e) {}
        return yesterdayDate;
    }

    /**
     * Reads line by line with the platform default charset and rejoins with \n, so any non-empty
     * result ends in a newline. On an IOException, including a missing file, it returns whatever
     * was read so far, which for a missing file is empty.
     */
    public static String readFromFile(File file) {
        StringBuilder text = new StringBuilder();

        try {
            FileInputStream fis = new FileInputStream(file);
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader br = new BufferedReader(isr);

            String line;
            try {
                while ((line = br.readLine()) != null) {
                    text.append(line).append('\n');
                }
            } finally {
                br.close();
                isr.close();
                fis.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return text.toString();
    }
}
