/*
 * Builds paths under a "statistics" folder on shared external storage when it is mounted, falling
 * back to the app's internal files directory, and creates the folder before returning a File
 * inside it.
 */
package com.ralsadex.statisticsdk.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * @Description: 统计文件所存放的路径
 **/

public class StoragePathHelper {
    public static File getStatisticsFile(Context context, String fileName){
        String root = getStorageRoot(context);
        File rootFolder = new File(root+ File.separator+"statistics");
        if(!rootFolder.exists()){
            rootFolder.mkdirs();
        }
        return new File(rootFolder,fileName);
    }

    public static File getLogFile(Context context, String fileName){
        String root = getStorageRoot(context);
        File logFolder = new File(root+File.separator+"statistics"+File.separator+"log");
        if(!logFolder.exists()){
            logFolder.mkdirs();
        }

        return new File(logFolder,fileName);
    }

    /**
     * Chooses the root only by the current mount state, and nothing is cached, so every call
     * checks again.
     */
    public static String getStorageRoot(Context context){
        String storagePath = null;
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }else{
            storagePath = context.getFilesDir().getAbsolutePath();
        }
        return storagePath;
    }

}
