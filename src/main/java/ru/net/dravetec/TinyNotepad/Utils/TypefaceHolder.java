package ru.net.dravetec.TinyNotepad.Utils;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import java.io.File;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class TypefaceHolder {
    private static final String logTag = TypefaceHolder.class.getSimpleName();
    private Typeface typeface = null;
    private String path = null;
    private Typeface defaultTypeface = Typeface.DEFAULT;

    // The default holder has no path, so any stored font path is treated as a change.
    public TypefaceHolder() {
        this.typeface = Typeface.DEFAULT;
        this.path = null;
    }

    public TypefaceHolder(Typeface typeface, String path) {
        this.typeface = typeface;
        this.defaultTypeface = typeface;
        this.path = path;
    }

    // A stored path that differs from the current one is loaded when the file exists; the path is
    // set before the typeface is created. No stored path ("System default") brings back the
    // typeface the holder was made with.
    public static void loadFromPreferences(Context context, TypefaceHolder typefaceHolder, String prefName) {
        String fontPath = PreferenceManager.getDefaultSharedPreferences(context).getString(prefName, null);
        if (fontPath == null && typefaceHolder.getPath() != null) {
            typefaceHolder.setPath(null);
            typefaceHolder.setTypeface(typefaceHolder.defaultTypeface);
        }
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
