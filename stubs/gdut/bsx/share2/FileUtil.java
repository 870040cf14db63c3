/*
 * Small working replacement for Share2's FileUtil (gdut.bsx.share2), which no registry here
 * serves: the Uri under which a file is shared.
 */
package gdut.bsx.share2;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class FileUtil {

    /** The file's Uri; null when there is no such file. */
    public static Uri getFileUri(Context context, String contentType, File file) {
        if (file == null || !file.exists()) {
            return null;
        }
        return Uri.fromFile(file);
    }
}
