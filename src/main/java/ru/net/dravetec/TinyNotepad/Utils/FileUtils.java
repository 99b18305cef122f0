/*
 * Static helpers for the app's files: reading text through a content resolver, building paths for
 * stored and cached images, and creating, renaming, moving, copying, listing and deleting files
 * and folders. Paths are plain strings, and most helpers add File.separator to a folder path
 * before appending a name. Failures are reported by returning null or false after logging;
 * createDirectory also shows a toast. The image store and cache folders come from AppSettings.
 * cacheImage, getImageCacheFileName and deleteCachedImages share one naming scheme, so all cached
 * sizes of an image can be found and deleted together.
 */
package ru.net.dravetec.TinyNotepad.Utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.tinynotepad.R;

@SuppressWarnings({"RedundantSuppression", "unused"})
public class FileUtils {
    private static final String logTag = FileUtils.class.getSimpleName();

    private FileUtils() {}

    // Every line, including the last, gets a trailing "\n". Returns null on any exception, or when
    // the resolver gives no stream. The stream is closed either way.
    public static String readTextFromUri(Context context, Uri uri) {
        InputStream stream = null;
        try {
            stream = context.getContentResolver().openInputStream(uri);
            if (stream != null) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
                StringBuilder fullText = new StringBuilder();
                String line;
                // readLine drops whatever line ending it met, so text with "\r\n" endings comes
                // back with "\n" only.
                while ((line = reader.readLine()) != null) {
                    fullText.append(line).append("\n");
                }
                return fullText.toString();
            }
        } catch (Exception e) {
            Log.d(logTag, e.getLocalizedMessage());
        } finally {
            org.apache.commons.io.IOUtils.closeQuietly(stream);
        }
        return null;
    }


    // With a name given, the path is the store folder plus that name plus ".png"; with null, a
    // random UUID is used as the name. If that file already exists, an underscore and a random
    // UUID are appended, e.g. "photo" becomes store/photo_<uuid>.png. That second path is not
    // checked again.
    public static String newImagePath(Context context, String originalPath) {
        String resultPath;
        if (originalPath != null) {
            resultPath = getImagePath(context, originalPath);
        } else {
            String storePath = AppSettings.getImageStorePath(context);
            if (!storePath.endsWith(File.separator)) {
                storePath += File.separator;
            }
            String objectID = UUID.randomUUID().toString();
            resultPath = storePath + objectID;
            resultPath += ".png";
        }
        File resultFile = new File(resultPath);
        if (resultFile.exists()) {
            String objectID = UUID.randomUUID().toString();
            resultPath = getImagePath(context, originalPath + "_" + objectID);
        }
        return resultPath;
    }

    // Adds the name and ".png" to the image store folder, inserting a separator when the folder
    // lacks one: "/store" and "a" give "/store/a.png".
    private static String getImagePath(Context context, String path) {
        String storePath = AppSettings.getImageStorePath(context);
        if (!storePath.endsWith(File.separator)) {
            storePath += File.separator;
        }
        String result = storePath + path;
        result += ".png";
        return result;
    }

    // Both arguments are trimmed first; a null or blank one returns null with no message. On
    // success it returns the new folder's path. When the parent cannot be written or mkdir fails,
    // it shows a long toast ending in the path and returns null.
    public static String createDirectory(Context context, String parentPath, String newDirName) {
        if (parentPath != null && newDirName != null) {
            newDirName = newDirName.trim();
            parentPath = parentPath.trim();
            if (parentPath.isEmpty()) {
                return null;
            }
            if (newDirName.isEmpty()) {
                return null;
            }
            File path = new File(parentPath);
            if (!path.canWrite()) {
                StringBuilder statusText = new StringBuilder();
                statusText.append(context.getResources().getString(R.string.error_cant_write_to_dir));
                statusText.append(parentPath);
                UiHelper.showLongToastText(context, statusText.toString());
                return null;
            }
            String storePath = parentPath;

            if (!storePath.endsWith(File.separator)) {
                storePath += File.separator;
            }
            storePath += newDirName;

            File newPath = new File(storePath);
            // mkdir creates only the last level, so the parent must exist; it also returns false
            // when the folder is already there.
            if (newPath.mkdir()) {
                return storePath;
            } else {
                StringBuilder statusText = new StringBuilder();
                statusText.append(context.getResources().getString(R.string.error_cant_create_dirs));
                statusText.append(storePath);
                UiHelper.showLongToastText(context, statusText.toString());
            }
        }
        return null;
    }

    // Renames within the same folder. A file keeps its old extension, so renaming "/n/a.txt" to
    // "b" gives "/n/b.txt"; a folder takes the new name as given. Returns the new path, or null
    // when the path would not change or a rename fails.
    public static String renameFile(String sourcePath, String newName) {
        Log.d(logTag, "tryToRename(): " + sourcePath + " ==> " + newName);
        String currentDir = sourcePath;
        // currentDir keeps its trailing separator, so newName can be appended to it directly.
        if (sourcePath.contains(File.separator)) {
            currentDir = sourcePath.substring(0, (sourcePath.lastIndexOf(File.separator) + 1));
        }
        Log.d(logTag, "path = " + currentDir);

        // The extension is looked for in the name only, not in the folders above it.
        String extension = null;
        if (sourcePath.lastIndexOf('.') > sourcePath.lastIndexOf(File.separator)) {
            extension = sourcePath.substring(sourcePath.lastIndexOf('.'));
        }
        String targetPath = currentDir + newName;

        File file = new File(sourcePath);
        if (file.isFile() && extension != null) {
            targetPath += extension;
        }

        if (!sourcePath.equals(targetPath)) {
            /* sourcePath is not equals to targetPath. Trying to rename it */
            Log.d(logTag, "tryToRename(): " + sourcePath + " ==> " + targetPath);
            File newFileObj;
            // If the first rename succeeds and the second fails, the file stays under the
            // temporary name and null is returned.
            if (sourcePath.toLowerCase().equals(targetPath.toLowerCase())) {
                // Names differ only in case: rename through a temporary name
                String tempPath = sourcePath + UUID.randomUUID().toString();
                newFileObj = new File(tempPath);
                if (file.renameTo(newFileObj)) {
                    if (newFileObj.renameTo(new File(targetPath))) {
                        return targetPath;
                    }
                }
            } else {
                newFileObj = new File(targetPath);
                if (file.renameTo(newFileObj)) {
                    return targetPath;
                }
            }
        }
        return null;
    }

    // Flattens the original path into one name and adds the width: "/img", "/a/b.png" and 320 give
    // "/img/_a_b.png.320". A width of zero or less leaves the width off, which yields the prefix
    // shared by every cached size. A null folder or name returns null.
    public static String getImageCacheFileName(String imagesDir, String originalFileName, int width) {
        if ((imagesDir == null) || (originalFileName == null)) {
            return null;
        }
        String resultFileName = imagesDir;
        if (!resultFileName.endsWith(File.separator)) {
            resultFileName += File.separator;
        }
        String cachedObjectID = originalFileName.replace(File.separatorChar, '_');
        resultFileName += cachedObjectID;
        if (width > 0) {
            resultFileName += "." + String.valueOf(width);
        }
        Log.d(logTag, "getImageCacheFileName() resultFileName=" + resultFileName);
        return resultFileName;
    }


    /*
     - Returns null if it fails.
     - If target is directory then returns the path of new file.
    */
    public static String moveTo(String source, String targetDir, boolean overwrite) {
        File sourceFile = new File(source);
        // The target is targetDir plus the source's last path element, so the moved item keeps its
        // name.
        File targetFile = new File(joinWithFileName(source, targetDir));
        if (sourceFile.isDirectory()) {
            try {
                // With overwrite set, an existing target is deleted first. Without it,
                // commons-io's move throws on an existing target, and null is returned.
                if (targetFile.exists() && overwrite) {
                    deleteRecursive(targetFile, true);
                }
                org.apache.commons.io.FileUtils.moveDirectory(sourceFile, targetFile);
                return targetFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                if (targetFile.exists() && overwrite) {
                    deleteRecursive(targetFile, true);
                }
                org.apache.commons.io.FileUtils.moveFile(sourceFile, targetFile);
                return targetFile.getAbsolutePath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    // Walks depth first and collects absolute paths of files only; folders are entered but not
    // listed themselves.
    private static List<String> listFilesRecursive(File directory) {
        ArrayList<String> result = new ArrayList<>();
        // A file, or a folder that cannot be listed, adds nothing.
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (!f.getName().equals(".") && !f.getName().equals("..")) {
                    if (f.isDirectory()) {
                        result.addAll(listFilesRecursive(f));
                    } else {
                        result.add(f.getAbsolutePath());
                    }
                }
            }
        }
        return result;
    }

    // Reports storage as ready in every case.
    public static boolean isStorageReady() {
        return true;
    }

    // Writes the bitmap as a PNG under the cache name built from cachedFileName and width in the
    // images folder. An existing file counts as already cached, and true is returned without
    // writing. Returns false when no images folder is set or the write fails.
    public static boolean cacheImage(Context context, String cachedFileName, Bitmap source, int width) {
        String storePath = AppSettings.getImagesDir(context);
        Log.d(logTag, "cacheImage() storePath = " + storePath + " width=" + width);
        if (storePath != null) {
            cachedFileName = getImageCacheFileName(storePath, cachedFileName, width);
            Log.d(logTag, "cacheImage() cachedFileName = " + cachedFileName);
            File file = new File(cachedFileName);
            if (!file.exists()) {
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(cachedFileName);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    source.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.close();
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed write leaves no partial file to be taken for the cache.
                    org.apache.commons.io.IOUtils.closeQuietly(out);
                    file.delete();
                }
                return false;
            }
            return true;
        }
        return false;
    }

    // Children are deleted first, and the walk stops at the first failure. With recursively false,
    // the folder's contents are removed but the folder stays, and true is returned once they are
    // gone. A plain file is deleted either way; a null path returns false.
    private static boolean deleteRecursive(File path, boolean recursively) {
        boolean result = false;
        if (path != null) {
            if (path.isDirectory()) {
                // A folder that cannot be listed counts as a failed delete.
                File[] files = path.listFiles();
                if (files == null) return false;
                for (File f : files) {
                    if (!f.getName().equals(".") && !f.getName().equals("..")) {
                        if (!deleteRecursive(f, true)) {
                            return false;
                        }
                    }
                }
                // The short-circuit skips delete() on the top folder when only its contents are to
                // go; nested folders always get true and are removed.
                result = !recursively || path.delete();
            } else {
                result = path.delete();
            }
        }
        return result;
    }

    // False for a null path too: a new note has no file yet.
    public static boolean exists(String filePath) {
        return filePath != null && new File(filePath).exists();
    }

    // One read per buffer, so true means at least one byte was read, not that a buffer was filled.
    // body is read only if header got bytes.
    public static boolean readFromFile(String filePath, byte[] header, byte[] body) {
        boolean result = false;
        InputStream inputStream = null;
        // A missing file or a read error is logged and returns false; the stream is closed on both
        // paths.
        try {
            inputStream = new BufferedInputStream(new FileInputStream(filePath));
            result = inputStream.read(header) > 0;
            if (result && body != null) {
                result = inputStream.read(body) > 0;
            }
            inputStream.close();
            return result;
        } catch (Exception e) {
            Log.d(logTag, "FSUtils::readFromFile():" + " " + e.getLocalizedMessage());
            e.printStackTrace();
            org.apache.commons.io.IOUtils.closeQuietly(inputStream);
        }
        return false;
    }

    // Up to KitKat a file URI is built directly, and only for an existing file; later versions go
    // through getFileProviderUri. A missing file gives null either way.
    public static Uri getUriForFile(Context context, String fullPath) {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            File file = new File(fullPath);
            if (file.exists()) {
                return Uri.fromFile(file);
            }
            return null;
        } else {
            return getFileProviderUri(context, fullPath);
        }
    }

    // Creates an empty file in the DCIM folder from AppSettings, named with a UUID prefix, random
    // digits added by createTempFile, and ".jpg". Returns null when that folder is not set or
    // creation fails.
    public static File createTempImageFile() {
        try {
            File storageDir = AppSettings.getDcimDirectory();
            if (storageDir != null) {
                return File.createTempFile(UUID.randomUUID().toString(), ".jpg", storageDir);
            }
        } catch (Exception e) {
            Log.d(logTag, e.getLocalizedMessage());
        }
        return null;
    }

    // Keeps only the part after the last separator: "/a/b.txt" and "/x" give "/x/b.txt". A name
    // without a separator is kept whole, because lastIndexOf gives -1 and the substring starts at
    // 0.
    public static String joinWithFileName(String sourceFileName, String targetDir) {
        String fileName = sourceFileName.substring(sourceFileName.lastIndexOf(File.separator) + 1);
        if (!targetDir.endsWith(File.separator)) {
            targetDir += File.separator;
        }
        return targetDir + fileName;
    }

    // Matches by substring of the full path, so a prefix built with width -1 also finds every
    // sized copy, such as ".320" and ".640". Returns null when the folder is unset, empty or not a
    // folder.
    private static File[] listCachedFiles(String imagesDir, String cachedFileName) {
        if (imagesDir != null && !imagesDir.isEmpty()) {
            File file = new File(imagesDir);
            if (file.isDirectory()) {
                return file.listFiles(pathname -> pathname.toString().contains(cachedFileName));
            }
        }
        return null;
    }

    // Deletes a file, or a folder with everything in it; null returns false.
    public static boolean deleteFile(String fileName) {
        if (fileName != null) {
            return deleteRecursive(new File(fileName), true);
        }
        return false;
    }

    public static boolean writeToFile(String fileName, byte[] header, byte[] body) {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(fileName);
            outputStream.write(header);
            if (body != null) {
                outputStream.write(body);
            }
            outputStream.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "writeToFile(): " + e.getLocalizedMessage());
            org.apache.commons.io.IOUtils.closeQuietly(outputStream);
        }
        return false;
    }

    // getUriForFile throws when the authority or the file's location is not configured for the
    // provider; that exception is logged and null is returned. A missing file also gives null.
    public static Uri getFileProviderUri(Context context, String fullPath) {
        Uri uriForFile = null;
        File file = new File(fullPath);
        if (file.exists()) {
            try {
                uriForFile = FileProvider.getUriForFile(context, "ru.net.dravetec.tinynotepad.file_provider", file);
            } catch (Exception e) {
                Log.d(logTag, e.getLocalizedMessage());
            }
        }
        return uriForFile;
    }

    // Empties the folder but keeps it; given a plain file path, it deletes the file.
    public static boolean deleteContents(String dirPath) {
        if (dirPath != null) {
            return deleteRecursive(new File(dirPath), false);
        }
        return false;
    }

    /*
    - Returns null if it fails.
    - On success it returns target dir rather than filename
   */
    public static String copyInto(String sourceFileName, String targetDir) {
        File sourceFile = new File(sourceFileName);
        // copyDirectory makes targetFile a copy of the source folder, so the copy sits under
        // targetDir with the source's name.
        File targetFile = new File(joinWithFileName(sourceFileName, targetDir));
        if (sourceFile.isDirectory()) {
            try {
                org.apache.commons.io.FileUtils.copyDirectory(sourceFile, targetFile);
                return targetDir;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            try {
                org.apache.commons.io.FileUtils.copyFile(sourceFile, targetFile);
                return targetDir;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public static List<String> listFiles(String path) {
        return listFilesRecursive(new File(path));
    }

    // Removes every cached size of an image. The width -1 name is the shared prefix, and each file
    // whose path contains it is deleted; a failed delete is only logged.
    public static void deleteCachedImages(Context context, String cachedFileName) {
        String storePath = AppSettings.getImagesDir(context);
        if (storePath != null) {
            cachedFileName = getImageCacheFileName(storePath, cachedFileName, -1);
            Log.d(logTag, "cachedFileName = " + cachedFileName);
            File[] cachedFiles = listCachedFiles(storePath, cachedFileName);
            if (cachedFiles != null) {
                for (File file : cachedFiles) {
                    if (!file.delete()) {
                        Log.d(logTag, "Failed to delete cached image file: " + file.getAbsoluteFile());
                    }
                }
            }
        }
    }

    // Like copyInto for a single file, but returns the new file's absolute path instead of the
    // folder.
    public static String copyFile(String sourceFileName, String targetDir) {
        File sourceFile = new File(sourceFileName);
        File targetFile = new File(joinWithFileName(sourceFileName, targetDir));
        try {
            org.apache.commons.io.FileUtils.copyFile(sourceFile, targetFile);
            return targetFile.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    // False for a missing path or a plain file; true only for a folder with no entries.
    public static boolean isEmptyDirectory(String folderPath){
        File folder = new File( folderPath );
        return folder.isDirectory() && folder.list((dir, filename) -> !filename.equals(".") && !filename.equals("..")).length == 0;
    }

    // Cuts at the last separator: "/a/b/c" gives "/a/b", and "/a" gives the empty string. Null,
    // empty or separator-free input comes back unchanged.
    public static String getParentPath(String pathName) {
        String result = pathName;
        if (result != null && !result.isEmpty() && result.contains(File.separator))
        {
            int p = result.lastIndexOf(File.separator);
            if (p != -1)
            {
                result = pathName.substring(0, p);
            }
        }
        return result;
    }

}
