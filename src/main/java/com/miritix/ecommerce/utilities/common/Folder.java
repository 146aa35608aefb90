/*
 * Places subfolders under a "serverdata" folder. The root is the external files directory when
 * external storage is mounted and available, otherwise the app's data directory. setFolder creates
 * the folders, while getFolder only builds the path string, so setFolder should run first.
 */
package com.miritix.ecommerce.utilities.common;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.File;

public class Folder {
    public static String mainFolderName = "serverdata";

    public static void setFolder(Context context, String subFolderName) {
        File externalDir = context.getExternalFilesDir(null);
        boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File destination = !isExternalStorageMounted || externalDir == null ? ContextCompat.getDataDir(context) : externalDir;
        File mainFolder = new File(destination, mainFolderName);
        // A plain file at this path is deleted so the directory can be made. mkdir creates only
        // one level, so the main folder must exist before the sub folder is made.
        if (!mainFolder.isDirectory()) {
            Log.wtf(Folder.class.getName(), "Main folder deletion: " + mainFolder.delete());
            Log.wtf(Folder.class.getName(), "Main folder creation: " + mainFolder.mkdir());
        }
        File subFolder = new File(mainFolder, subFolderName);
        if (!subFolder.isDirectory()) {
            Log.wtf(Folder.class.getName(), "Sub folder deletion: " + subFolder.delete());
            Log.wtf(Folder.class.getName(), "Sub folder creation: " + subFolder.mkdir());
        }
    }

    public static String getFolder(Context context, String subFolderName) {
        File externalDir = context.getExternalFilesDir(null);
        boolean isExternalStorageMounted = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        File destination = !isExternalStorageMounted || externalDir == null ? ContextCompat.getDataDir(context) : externalDir;
        // Storage state is read again here, so a mount change since setFolder can give a different
        // root.
        return destination + "/" + mainFolderName + "/" + subFolderName;
    }
}
