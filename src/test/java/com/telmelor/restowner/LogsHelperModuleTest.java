/*
 * Checks that writeLogs appends a timestamped line to a per-day file named iMenu_BC_LOGS_ plus the
 * date in the public Documents folder. When a Documents directory can't be made, it writes to
 * Downloads instead and LogsHelper.isDocuments stays false.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LogsHelperModuleTest {

    /**
     * Reads the whole file through LogsHelper and returns its final line, which is the entry just
     * appended.
     */
    private static String lastLine(File file) {
        String[] lines = LogsHelper.readFromFile(file).split("\n");
        return lines[lines.length - 1];
    }

    @Test
    public void writeLogsAppendsADatedLineInDocuments() throws Exception {
        AppHost.launch();
        LogsHelperModule logs = AppHost.module("LogsHelperModule");
        logs.writeLogs("order 17 printed");

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "iMenu_BC_LOGS_" + LogsHelper.getCurrentDateForLogs() + ".txt");
        // Year-month-day and hour:minute:second, then a space-colon-space separator and the
        // message exactly as passed.
        assertTrue(lastLine(file).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d : order 17 printed"));
    }

    @Test
    public void writeLogsFallsBackToDownloadsWhenDocumentsCannotBeMade() throws Exception {
        AppHost.launch();
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        // Documents is emptied, removed and replaced by a plain file of the same name, so no
        // directory can be made at that path.
        deleteTree(documents);
        documents.createNewFile();
        LogsHelper.isDocuments = false;

        LogsHelperModule logs = AppHost.module("LogsHelperModule");
        logs.writeLogs("no documents folder");

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "iMenu_BC_LOGS_" + LogsHelper.getCurrentDateForLogs() + ".txt");
        assertTrue(lastLine(file).endsWith(" : no documents folder"));
        assertEquals(false, LogsHelper.isDocuments);
    }

    /**
     * Deletes children before their parent, because File.delete does not remove a non-empty
     * directory.
     */
    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
