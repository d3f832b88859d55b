package com.mimeria.util;

import android.os.Environment;

import java.io.File;

/**
 * Returns true when the device looks rooted: either su can be launched, or one of the listed files
 * exists.
 */
public class RootingCheckUtil {
	/**
	 * boolean type의 메서드 이며
	 * true가 리턴되면 rooting된 기기에서 사용가능
	 * false가 리턴되면 rooting되지 않은 기기에서 동작되었습니다.
     * 
     * 1st-  "/system/bin/su"        
     * 2nd-   "/system/xbin/su",      
     * 3rd-   "/system/app/SuperUser.apk",  
     * 4th-   "/data/data/com.noshufou.android.su",  
     * 5th-   "/data/data/com.tegrak.lagfix",
     * 6th-   "/data/data/eu.chainfire.supersu");
     * 7 기존 Process 형식으로 check
	 */
    public static boolean checkRootingDevice() {
        boolean result = true;
        
        //Process 형식으로 check
        try {
            // Counts as rooted if the su process can be started at all. Its exit status and output
            // are never checked: the process is destroyed at once.
            Runtime.getRuntime().exec("su").destroy();
            result = true;
        } catch (Exception e) {
            result = false;
        } 

        //파일 존재 여부로 check
        if(!result) {
        	// The file paths are checked only when launching su threw an exception.
        	result = checkRootingFiles(RootFilesPath);
        }
        
        return result;
    }
    
    /**
     * 주어진 경로 중 존재하는 파일이 있는지 확인
     * @param files
     * @return
     */
    private static boolean checkRootingFiles(String[] files) {
        File file = null;
        for (String path : files) {
            file = new File(path);
            // Only a regular file counts. A directory at one of these paths does not.
            if(file.exists() && file.isFile()) {
                return  true;
            }
        }
        return false;
    }
   
    public static final String ROOT_PATH = Environment.getExternalStorageDirectory() + "";
    public static final String ROOTING_PATH_1 = "/system/bin/su";
    public static final String ROOTING_PATH_2 = "/system/xbin/su";
    public static final String ROOTING_PATH_3 = "/system/app/SuperUser.apk";
    public static final String ROOTING_PATH_4 = "/data/data/com.noshufou.android.su";
    public static final String ROOTING_PATH_5 = "/data/data/com.tegrak.lagfix";
    public static final String ROOTING_PATH_6 = "/data/data/eu.chainfire.supersu"; 
    
    public static String[] RootFilesPath = {ROOTING_PATH_1, ROOTING_PATH_2 , ROOTING_PATH_3, ROOTING_PATH_4, ROOTING_PATH_5, ROOTING_PATH_6}  ;
    
}
