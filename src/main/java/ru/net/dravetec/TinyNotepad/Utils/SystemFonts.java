/*
 * Builds a sorted map from display names to the paths of font files found in common Android font
 * folders. Returns null when none are found.
 */
package ru.net.dravetec.TinyNotepad.Utils;

import java.io.File;
import java.util.TreeMap;

@SuppressWarnings("RedundantSuppression")
public class SystemFonts {
    public static TreeMap<String,String> listFonts() {
        final String[] fontsDirs = { "/system/fonts", "/system/font", "/data/fonts"};
        TreeMap<String,String> result = new TreeMap<>();
        for (String path : fontsDirs) {
            File fontsDir = new File(path);
            if (fontsDir.exists()) {
                File[] fontFiles = fontsDir.listFiles();
                if (fontFiles != null) {
                    for (File fontFile : fontFiles) {
                        String name = fontFile.getAbsolutePath();
                        // The name becomes the file name without its last extension, with '-' and
                        // '_' turned into spaces: "Sans-Bold_Italic.ttf" becomes "Sans Bold
                        // Italic". If a name occurs twice, the path from the later folder wins.
                        name = name.substring(name.lastIndexOf(File.separator) + 1);
                        if (!name.isEmpty()) {
                            if (name.contains(".")) {
                                name = name.substring(0, name.lastIndexOf('.'));
                            }
                            if (!name.isEmpty()) {
                                name = name.replace('-', ' ').replace('_', ' ');
                            }
                        }
                        if (!name.isEmpty()) {
                            result.put(name, fontFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        // An empty search gives null, not an empty map.
        return result.isEmpty() ? null : result;
    }
}
