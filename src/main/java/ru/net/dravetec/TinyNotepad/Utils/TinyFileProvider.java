/*
 * A FileProvider subclass whose availability check defers to FileUtils.isStorageReady, which
 * reports true.
 */
package ru.net.dravetec.TinyNotepad.Utils;

import android.content.Context;
import android.support.v4.content.FileProvider;

public class TinyFileProvider extends FileProvider {
    public static boolean isProviderAvailable(Context context) {
        return FileUtils.isStorageReady();
    }
}
