package ru.net.dravetec.TinyNotepad.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.io.File;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class TypefaceHolder {
    private static final String logTag = "h";
    private Typeface typeface = null;
    private String path = null;

    // The default holder has no path, so any stored font path is treated as a change.
    public TypefaceHolder() {
        this.typeface = Typeface.DEFAULT;
        this.path = null;
    }

    public TypefaceHolder(Typeface typeface, String path) {
        this.typeface = typeface;
        this.path = path;
    }

    // Reloads only when the stored path differs from the current one and the file exists;
    // otherwise the holder stays unchanged. The path is set before the typeface is created.
    public static void loadFromPreferences(Context context, TypefaceHolder typefaceHolder, String prefName) {
        String fontPath = PreferenceManager.getDefaultSharedPreferences(context).getString(prefName, null);
        if (fontPath != null && (!fontPath.equals(typefaceHolder.getPath()))) {
            File fontFile = new File(fontPath);
            if (fontFile.exists()) {
                typefaceHolder.setPath(fontPath);
                typefaceHolder.setTypeface(Typeface.createFromFile(fontPath));
            }
        }
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
