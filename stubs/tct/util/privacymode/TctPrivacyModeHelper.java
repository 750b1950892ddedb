/*
 * Stand-in for the vendor framework class tct.util.privacymode.TctPrivacyModeHelper, which is not
 * in the SDK. Privacy mode is off unless the system setting "tct_privacy_mode" is 1; files are
 * marked private through the media store's "tct_is_private" column.
 */
package tct.util.privacymode;

import android.content.ContentValues;
import android.content.Context;
import android.provider.MediaStore;
import android.provider.Settings;

import java.util.List;

public class TctPrivacyModeHelper {
    private final Context mContext;

    private TctPrivacyModeHelper(Context context) {
        mContext = context;
    }

    public static TctPrivacyModeHelper createHelper(Context context) {
        return new TctPrivacyModeHelper(context);
    }

    public boolean isInPrivacyMode() {
        return Settings.System.getInt(mContext.getContentResolver(), "tct_privacy_mode", 0) == 1;
    }

    public void setFilePrivateFlag(String packageName, List<String> paths, boolean isPrivate) {
        ContentValues cv = new ContentValues();
        cv.put("tct_is_private", isPrivate ? 1 : 0);
        for (String path : paths) {
            mContext.getContentResolver().update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, cv,
                    MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        }
    }
}
