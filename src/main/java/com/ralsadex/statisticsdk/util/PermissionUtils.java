package com.ralsadex.statisticsdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * DEFAULT_CODE is not referenced in this class.
 */
public class PermissionUtils {
    public static final int DEFAULT_CODE=999;

    /**
     * check the permission
     * @param ctx context
     * @param permission permission
     * @return has permission or not
     */
    public static boolean checkPermission(Context ctx , String permission){
        // Only PERMISSION_DENIED counts as a refusal; any other result from the check is treated
        // as granted.
        boolean result=ctx.checkCallingOrSelfPermission(permission)!= PackageManager.PERMISSION_DENIED;
        LogUtil.debug("permission "+permission+":"+result);
        return result;
    }

}
