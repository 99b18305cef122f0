/*
 * Exposes the app's settings as static helpers over the default SharedPreferences. Most getters
 * read one key with a fixed default, and every setter writes through the shared editor from
 * getPrefsEditor and then applies it. A theme index from getAppTheme selects style and color
 * resources. Path helpers build, and where needed create, folders under the app's external files
 * dir, and widget helpers keep keys that link widget ids to file identifiers in both directions.
 * exportSettings serializes the preference map to a file; importSettings reads it back through
 * openSettingsInput, which lets only a fixed set of classes deserialize.
 */
package ru.net.dravetec.TinyNotepad.Settings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.TinyNotepad.Utils.TypefaceHolder;
import ru.net.dravetec.tinynotepad.R;

@SuppressWarnings("unused")
public class AppSettings {
	private static final String TAG = AppSettings.class.getSimpleName();

	/**
	 * One editor, created lazily by getPrefsEditor and reused by every setter in this class; each
	 * setter calls apply right after its own puts.
	 */
	private static SharedPreferences.Editor editor;

	/**
	 * Class names that openSettingsInput lets a settings backup deserialize: the map and set
	 * containers plus the boxed value types that preferences hold. Number is listed because
	 * deserializing an Integer, Long or Float also resolves the descriptor of their superclass.
	 */
	private static final Set<String> SETTINGS_BACKUP_CLASSES = new HashSet<>(Arrays.asList(
			"java.util.HashMap",
			"java.util.HashSet",
			"java.lang.String",
			"java.lang.Boolean",
			"java.lang.Number",
			"java.lang.Integer",
			"java.lang.Long",
			"java.lang.Float"));

	/**
	 * Cached typefaces, one per text role. Each font getter at the end of the class hands its
	 * holder and a font-path key to TypefaceHolder.loadFromPreferences before returning the
	 * holder's typeface. Only the folder holder is built from Typeface.DEFAULT_BOLD.
	 */
	private static TypefaceHolder
			folderFont = new TypefaceHolder(Typeface.DEFAULT_BOLD, null),
			noteFont = new TypefaceHolder(),
			encryptedNoteFont = new TypefaceHolder(),
			classifiedNoteFont = new TypefaceHolder(),
			cardTitleFont = new TypefaceHolder(),
			cardBodyFont = new TypefaceHolder(),
			cardDateFont = new TypefaceHolder(),
			editorFont = new TypefaceHolder();


	/**
	 * Not instantiable; every member is static.
	 */
	private AppSettings() {
	}


	// APP THEME

	public static int getAppTheme(Context context) {
		// Theme index that the switches below map to resources; 0 when never stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("settings_app_theme", 0);
	}

	/**
	 * Sets the NoActionBar style that matches the stored index and returns the index. An index
	 * outside 0..14 matches no case, so the activity keeps whatever theme it already has.
	 * Activity.setTheme takes effect only if called before the activity inflates its views.
	 */
	public static int applyNoActionBarTheme(Activity activity) {
		int theme = getAppTheme(activity);
		switch (theme) {
			case 1:
				activity.setTheme(R.style.AppTheme_1_NoActionBar);
				break;
			case 2:
				activity.setTheme(R.style.AppTheme_2_NoActionBar);
				break;
			case 3:
				activity.setTheme(R.style.AppTheme_3_NoActionBar);
				break;
			case 4:
				activity.setTheme(R.style.AppTheme_4_NoActionBar);
				break;
			case 5:
				activity.setTheme(R.style.AppTheme_5_NoActionBar);
				break;
			case 6:
				activity.setTheme(R.style.AppTheme_6_NoActionBar);
				break;
			case 7:
				activity.setTheme(R.style.AppTheme_7_NoActionBar);
				break;
			case 8:
				activity.setTheme(R.style.AppTheme_8_NoActionBar);
				break;
			case 9:
				activity.setTheme(R.style.AppTheme_9_NoActionBar);
				break;
			case 10:
				activity.setTheme(R.style.AppTheme_10_NoActionBar);
				break;
			case 11:
				activity.setTheme(R.style.AppTheme_11_NoActionBar);
				break;
			case 12:
				activity.setTheme(R.style.AppTheme_12_NoActionBar);
				break;
			case 13:
				activity.setTheme(R.style.AppTheme_13_NoActionBar);
				break;
			case 14:
				activity.setTheme(R.style.AppTheme_14_NoActionBar);
				break;
			case 0:
				activity.setTheme(R.style.AppTheme_0_NoActionBar);
				break;
		}
		return theme;
	}

	/**
	 * Same mapping as applyNoActionBarTheme, but to the styles that keep the action bar. For
	 * example, stored index 3 sets AppTheme_3 and returns 3.
	 */
	public static int applyTheme(Activity activity) {
		int theme = getAppTheme(activity);
		switch (theme) {
			case 1:
				activity.setTheme(R.style.AppTheme_1);
				break;
			case 2:
				activity.setTheme(R.style.AppTheme_2);
				break;
			case 3:
				activity.setTheme(R.style.AppTheme_3);
				break;
			case 4:
				activity.setTheme(R.style.AppTheme_4);
				break;
			case 5:
				activity.setTheme(R.style.AppTheme_5);
				break;
			case 6:
				activity.setTheme(R.style.AppTheme_6);
				break;
			case 7:
				activity.setTheme(R.style.AppTheme_7);
				break;
			case 8:
				activity.setTheme(R.style.AppTheme_8);
				break;
			case 9:
				activity.setTheme(R.style.AppTheme_9);
				break;
			case 10:
				activity.setTheme(R.style.AppTheme_10);
				break;
			case 11:
				activity.setTheme(R.style.AppTheme_11);
				break;
			case 12:
				activity.setTheme(R.style.AppTheme_12);
				break;
			case 13:
				activity.setTheme(R.style.AppTheme_13);
				break;
			case 14:
				activity.setTheme(R.style.AppTheme_14);
				break;
			case 0:
				activity.setTheme(R.style.AppTheme_0);
				break;
		}
		return theme;
	}


	// COLORS

	public static int getPrimaryColor(Context context) {
		// Unlike the theme setters, an index outside 1..14 falls to default and yields
		// colorPrimary_0, so a color is returned for any stored value.
		int theme = getAppTheme(context);
		switch (theme) {
			case 1:
				return ContextCompat.getColor(context, R.color.colorPrimary_1);
			case 2:
				return ContextCompat.getColor(context, R.color.colorPrimary_2);
			case 3:
				return ContextCompat.getColor(context, R.color.colorPrimary_3);
			case 4:
				return ContextCompat.getColor(context, R.color.colorPrimary_4);
			case 5:
				return ContextCompat.getColor(context, R.color.colorPrimary_5);
			case 6:
				return ContextCompat.getColor(context, R.color.colorPrimary_6);
			case 7:
				return ContextCompat.getColor(context, R.color.colorPrimary_7);
			case 8:
				return ContextCompat.getColor(context, R.color.colorPrimary_8);
			case 9:
				return ContextCompat.getColor(context, R.color.colorPrimary_9);
			case 10:
				return ContextCompat.getColor(context, R.color.colorPrimary_10);
			case 11:
				return ContextCompat.getColor(context, R.color.colorPrimary_11);
			case 12:
				return ContextCompat.getColor(context, R.color.colorPrimary_12);
			case 13:
				return ContextCompat.getColor(context, R.color.colorPrimary_13);
			case 14:
				return ContextCompat.getColor(context, R.color.colorPrimary_14);
			default:
				return ContextCompat.getColor(context, R.color.colorPrimary_0);
		}
	}

	/**
	 * Same index-to-resource mapping as getPrimaryColor, using the dark primary colors; unknown
	 * indexes give colorPrimaryDark_0.
	 */
	public static int getPrimaryDarkColor(Context context) {
		int theme = getAppTheme(context);
		switch (theme) {
			case 1:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_1);
			case 2:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_2);
			case 3:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_3);
			case 4:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_4);
			case 5:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_5);
			case 6:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_6);
			case 7:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_7);
			case 8:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_8);
			case 9:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_9);
			case 10:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_10);
			case 11:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_11);
			case 12:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_12);
			case 13:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_13);
			case 14:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_14);
			default:
				return ContextCompat.getColor(context, R.color.colorPrimaryDark_0);
		}
	}

	/**
	 * Same mapping again, for accent colors; unknown indexes give colorAccent_0.
	 */
	public static int getAccentColor(Context context) {
		int theme = getAppTheme(context);
		switch (theme) {
			case 1:
				return ContextCompat.getColor(context, R.color.colorAccent_1);
			case 2:
				return ContextCompat.getColor(context, R.color.colorAccent_2);
			case 3:
				return ContextCompat.getColor(context, R.color.colorAccent_3);
			case 4:
				return ContextCompat.getColor(context, R.color.colorAccent_4);
			case 5:
				return ContextCompat.getColor(context, R.color.colorAccent_5);
			case 6:
				return ContextCompat.getColor(context, R.color.colorAccent_6);
			case 7:
				return ContextCompat.getColor(context, R.color.colorAccent_7);
			case 8:
				return ContextCompat.getColor(context, R.color.colorAccent_8);
			case 9:
				return ContextCompat.getColor(context, R.color.colorAccent_9);
			case 10:
				return ContextCompat.getColor(context, R.color.colorAccent_10);
			case 11:
				return ContextCompat.getColor(context, R.color.colorAccent_11);
			case 12:
				return ContextCompat.getColor(context, R.color.colorAccent_12);
			case 13:
				return ContextCompat.getColor(context, R.color.colorAccent_13);
			case 14:
				return ContextCompat.getColor(context, R.color.colorAccent_14);
			default:
				return ContextCompat.getColor(context, R.color.colorAccent_0);
		}
	}

	/**
	 * Keeps the accent's RGB and replaces its alpha with 60 of 255, about 24% opacity. For
	 * example, an opaque accent 0xFF2196F3 becomes 0x3C2196F3.
	 */
	public static int getAccentColorTranslucent(Context context) {
		return android.support.v4.graphics.ColorUtils.setAlphaComponent(AppSettings.getAccentColor(context), 60);
	}

	/**
	 * The text colors and the transparent color below come from fixed resources and do not depend
	 * on the theme index.
	 */
	public static int getTextPrimaryColor(Context context) {
		return ContextCompat.getColor(context, R.color.textColorPrimary);
	}

	public static int getTextSecondaryColor(Context context) {
		return ContextCompat.getColor(context, R.color.textColorSecondary);
	}

	public static int getTransparentColor(Context context) {
		return ContextCompat.getColor(context, android.R.color.transparent);
	}


	// PREFERENCES

	public static boolean isAppFolderColorInTheme(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_app_folder_color_in_theme", false);
	}

	/**
	 * Stored as a string; only the exact value "1" counts as enabled, so the default "0" and any
	 * other string mean off.
	 */
	public static boolean isDrawerImageStoreEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("settings_drawer_image_store", "0").equals("1");
	}

	public static boolean isFeatureUnavailable(Context context) {
		return false;
	}

	/*
	 * Application HOME folder
	 */

	public static String getHomeDir(Context context) {
		// Null when no home dir has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("settings_app_home_dir", null);
	}

	public static void setHomeDir(Context context, String path) {
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putString("settings_app_home_dir", path);
		editor.apply();
	}


	/*
	 * Application TRASH folder
	 */

	public static boolean isTrashEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_app_use_trash", false);
	}


	/*
	 * IMAGES
	 */

	public static boolean isImageStoreEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_image_store", false);
	}

	/**
	 * With the custom store on, the stored path is returned, which is null if it was never set.
	 * Otherwise the app-specific Pictures dir from getPicturesDir is used, which is null when
	 * external storage is unavailable.
	 */
	public static String getImageStorePath(Context context) {
		String path;
		if (AppSettings.isImageStoreEnabled(context)) {
			path = PreferenceManager.getDefaultSharedPreferences(context).getString("settings_image_store_path", null);
		} else {
			path = AppSettings.getPicturesDir(context);
		}
		return path;
	}


	/**
	 * APP_RATER
	 */

	public static boolean isAppRaterNever(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("app_rater_never", false);
	}

	public static void setAppRaterNever(Context context, boolean value) {
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putBoolean("app_rater_never", value);
		editor.apply();
	}

	/**
	 * Both rater counters read 0 until first written; callers keep them up to date through the
	 * matching setters.
	 */
	public static long getAppRaterLaunchCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("app_rater_launches_count", 0);
	}

	public static void setAppRaterLaunchCount(Context context, long value) {
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putLong("app_rater_launches_count", value);
		editor.apply();
	}

	public static long getAppRaterFirstLaunch(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong("app_rater_first_launch", 0);
	}

	public static void setAppRaterFirstLaunch(Context context, long value) {
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putLong("app_rater_first_launch", value);
		editor.apply();
	}


	/**
	 * SORT ORDER
	 */

	public static int getExplorerSortOrder(Context context) {
		// Sort order is stored as a plain int, default 0; its meaning is left to the callers.
		return PreferenceManager.getDefaultSharedPreferences(context).getInt("settings_explorer_sort_order", 0);
	}

	public static void setExplorerSortOrder(Context context, int value) {
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putInt("settings_explorer_sort_order", value);
		editor.apply();
	}


	/**
	 * NOTE ENCRYPTION
	 */


	public static boolean requireEncryptionAgreement(final Context context, final MessageDialog.Callback callback) {
		// Returns true at once if agreement was stored earlier. Otherwise it returns false and
		// shows a yes/no dialog. Only the positive answer is wired here: it stores the agreement
		// and then runs the callback. Callers that get false must continue from the callback, not
		// from the return value, and a later call shows the dialog again until the user says yes.
		boolean hasAgreement;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		hasAgreement = prefs.getBoolean("settings_user_encryption_agree", false);
		if (!hasAgreement) {
			new MessageDialog().
					setTitleAndMessageResources(context, R.string.app_name, R.string.user_encryption_agree_text)
					.setYesNoLabels()
					.setPositiveCallback(which -> {
						// Agreement is saved before the callback runs. Because apply updates the
						// in-memory preferences at once, code run from the callback already reads
						// true.
						AppSettings.setEncryptionAgreed(context, true);
						callback.onClick(which);
					})
					.showDialog();
		}
		return hasAgreement;
	}

	public static void setEncryptionAgreed(Context context, boolean hasAgreement) {
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putBoolean("settings_user_encryption_agree", hasAgreement);
		editor.apply();
	}

	public static boolean isEncryptNewNotes(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_app_encrypt_new_notes", false);
	}

	public static String getMasterPassword(Context context) {
		// Null until a master password has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("settings_app_encrypt_master_password", null);
	}


	/**
	 * BACKUP SETTINGS
	 */

	public static boolean isBackupSettingsEnabled(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_app_backup_settings", false);
	}

	public static String getBackupSettingsPath(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString("settings_app_backup_settings_path", null);
	}

	public static String getBackupSettingsFile(Context context) {
		// Joins the stored backup dir and a fixed file name, adding a separator only when the dir
		// lacks one. For example, "/sdcard/bk" and "/sdcard/bk/" both give
		// "/sdcard/bk/tiny_notepad_settings.backup". Returns null when no dir is stored.
		String file = null;
		String path = PreferenceManager.getDefaultSharedPreferences(context).getString("settings_app_backup_settings_path", null);
		if (null != path) {
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			file = path + "tiny_notepad_settings.backup";
		}
		return file;
	}


	/**
	 * DIRECTORIES
	 */

	public static String getExternalStoragePath() {
		// Absolute path of the shared external storage root, or null if the platform returns no
		// directory.
		String root = null;
		File dir = Environment.getExternalStorageDirectory();
		if (null != dir) {
			root = dir.getAbsolutePath();
		}
		return root;
	}

	public static String getPicturesDir(Context context) {
		// App-specific Pictures dir; null when external storage is unavailable.
		String path = null;
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (null != dir) {
			path = dir.getAbsolutePath();
		}
		return path;
	}

	public static String getImagesDir(Context context) {
		// Builds <cache dir>/images on top of getCacheDir, so the cache dir is created first.
		// Returns null if external storage is unavailable or if mkdirs fails at either level. A
		// path that already exists is returned without checking that it is a directory.
		String path = null;
		String cacheDir = getCacheDir(context);
		if (null != cacheDir) {
			path = cacheDir;
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			path += "images";
			File file = new File(path);
			if (!file.exists()) {
				if (!file.mkdirs()) {
					path = null;
				}
			}
		}
		return path;
	}

	public static String getCacheDir(Context context) {
		// Returns <external files dir>/cache, creating it with mkdirs on first use. The separator
		// check avoids a doubled slash. Returns null when the external files dir is unavailable or
		// when creation fails.
		String path = null;
		File dir = context.getExternalFilesDir(null);
		if (null != dir) {
			path = dir.getAbsolutePath();
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			path += "cache";
			File file = new File(path);
			if (!file.exists()) {
				if (!file.mkdirs()) {
					path = null;
				}
			}
		}
		return path;
	}

	public static String getTrashDir(Context context) {
		// Same pattern as getCacheDir, for the trash folder: <external files dir>/trash, created
		// on demand, or null on failure.
		String path = null;
		File dir = context.getExternalFilesDir(null);
		if (null != dir) {
			path = dir.getAbsolutePath();
			if (!path.endsWith(File.separator)) {
				path += File.separator;
			}
			path += "trash";
			File file = new File(path);
			if (!file.exists()) {
				if (!file.mkdirs()) {
					path = null;
				}
			}
		}
		return path;
	}

	public static File getDcimDirectory() {
		// Public DCIM directory of shared storage; it is not created or checked here.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
	}

	public static String getVersionName() {
		return "3.1.3";
	}

	/**
	 * The editor is built from the context of the first call and returned as-is afterwards, so
	 * later contexts are not used.
	 */
	public static SharedPreferences.Editor getPrefsEditor(Context context) {
		if (null == editor) {
			editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		}
		return editor;
	}

	public static String getWidgetValue(Context context, int appWidgetId) {
		// Forward key of a widget: widget_<appWidgetId> holds the file identifier, so id 42 reads
		// "widget_42". Returns null if none is stored.
		String key = "widget_" + String.valueOf(appWidgetId);
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, null);
	}

	public static void setWidgetValue(Context context, int appWidgetId, String widgetIdentifier) {
		// Writes the forward key; the reverse set is kept separately by addWidgetId.
		String key = "widget_" + String.valueOf(appWidgetId);
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putString(key, widgetIdentifier);
		editor.apply();
	}

	public static void addWidgetId(Context context, String widgetIdentifier, int appWidgetId) {
		// Reverse key: widget_<identifier> holds the set of widget ids that show that file. The
		// stored set is copied into a fresh HashSet, and only the copy is changed and written
		// back. Adding an id that is already present leaves the set as it was.
		String key = "widget_" + widgetIdentifier;
		Set<String> appWidgetIdSet = new HashSet<>();
		Set<String> tmp = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, null);
		if (null != tmp) {
			appWidgetIdSet.addAll(tmp);
		}
		appWidgetIdSet.add(String.valueOf(appWidgetId));

		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putStringSet(key, appWidgetIdSet);
		editor.apply();
	}

	public static int[] getWidgetIds(Context context, String widgetIdentifier) {
		// Returns null, not an empty array, when no ids are stored. Otherwise it returns the ids
		// parsed from the set in HashSet iteration order, which follows no sort. An entry that is
		// not a number throws NumberFormatException.
		int[] appWidgetIds = null;
		String key = "widget_" + widgetIdentifier;
		Set<String> appWidgetIdSet = new HashSet<>();
		Set<String> tmp = PreferenceManager.getDefaultSharedPreferences(context).getStringSet(key, null);
		if (null != tmp) {
			appWidgetIdSet.addAll(tmp);
		}
		if (appWidgetIdSet.size() > 0) {
			appWidgetIds = new int[appWidgetIdSet.size()];
			int i = 0;
			for (String id : appWidgetIdSet) {
				appWidgetIds[i] = Integer.valueOf(id);
				i++;
			}
		}
		return appWidgetIds;
	}

	/**
	 * Only widgetId leaves the id set of "widget_<identifier>"; other widgets of that file stay.
	 */
	public static void removeWidget(Context context, int widgetId, String widgetIdentifier) {
		// Removes the forward key and the theme key of this widget and rewrites the reverse set
		// without it. The set key stays even when it ends up empty. All three edits go out in one
		// apply.
		String fileKey = "widget_" + String.valueOf(widgetId);
		String themeKey = "widget_theme_" + String.valueOf(widgetId);
		String idsKey = "widget_" + widgetIdentifier;
		Set<String> appWidgetIdSet = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context)
				.getStringSet(idsKey, new HashSet<>()));
		appWidgetIdSet.remove(String.valueOf(widgetId));
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.remove(fileKey);
		editor.putStringSet(idsKey, appWidgetIdSet);
		editor.remove(themeKey);
		editor.apply();
	}

	public static void setWidgetTheme(Context context, int appWidgetId, int themeId) {
		// Theme per widget, under widget_theme_<id>; getWidgetTheme returns 0 when none is stored.
		String key = "widget_theme_" + String.valueOf(appWidgetId);
		SharedPreferences.Editor editor = AppSettings.getPrefsEditor(context);
		editor.putInt(key, themeId);
		editor.apply();
	}

	public static int getWidgetTheme(Context context, int appWidgetId) {
		String key = "widget_theme_" + String.valueOf(appWidgetId);
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(key, 0);
	}

	public static boolean exportSettings(Context context, String filename) {
		// Writes the whole preference map as one serialized object. It leaves out the master
		// password, the encrypt-new-notes flag and every key starting with widget_, which covers
		// the widget_theme_ keys too. Returns false on any exception and prints the stack trace.
		boolean success;
		ObjectOutputStream output = null;
		try {
			output = new ObjectOutputStream(new FileOutputStream(filename));
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			Map<String, ?> entries = prefs.getAll();
			entries.remove("settings_app_encrypt_master_password");
			entries.remove("settings_app_encrypt_new_notes");
			// remove widget_ prefs
			ArrayList<String> widgetKeys = new ArrayList<>();
			for (Map.Entry<String, ?> entry : entries.entrySet()) {
				String key = entry.getKey();
				// indexOf == 0 is a prefix test: "widget_theme_7" and "widget_42" match,
				// "my_widget_x" does not.
				if (key.indexOf("widget_") == 0) {
					widgetKeys.add(key);
				}
			}
			// Keys are gathered first and removed in a second loop, because removing from the map
			// while iterating its entrySet would throw ConcurrentModificationException.
			for (String key : widgetKeys) {
				entries.remove(key);
			}
			output.writeObject(entries);
			success = true;
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			// Flush and close run in finally so the stream is released on both the success and the
			// failure path.
			if (output != null) {
				try {
					output.flush();
					output.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	@SuppressWarnings({"unchecked", "SameParameterValue"})
	public static boolean importSettings(Context context, String filename) {
		// Returns true only if the file opens, its single object deserializes from permitted
		// classes into a map, and the edits are committed. All removals and puts wait in a local
		// editor, so an exception anywhere before commit leaves the current preferences unchanged.
		boolean success;
		ObjectInputStream input = null;
		try {
			input = openSettingsInput(filename);
			// Not the shared editor: a refused file must leave no pending removals behind.
			SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
			// Every preference that a backup holds is replaced by the backup contents, not merged
			// with them. The master password, the encrypt-new-notes flag and the widget_ entries,
			// which exportSettings leaves out, are kept.
			for (String key : PreferenceManager.getDefaultSharedPreferences(context).getAll().keySet()) {
				if (!key.equals("settings_app_encrypt_master_password") && !key.equals("settings_app_encrypt_new_notes")
						&& key.indexOf("widget_") != 0)
					prefsEditor.remove(key);
			}
			// The cast is unchecked. openSettingsInput has already limited the object graph to the
			// permitted classes, so a top-level object that is not a map fails here with
			// ClassCastException, which the catch below turns into false.
			Map<String, ?> entries = (Map<String, ?>) input.readObject();
			for (Map.Entry<String, ?> entry : entries.entrySet()) {

				Object v = entry.getValue();
				String k = entry.getKey();

				// Each value goes through the put method that matches its boxed type. A value of
				// any other type, such as a HashSet from a string-set preference, is not put back,
				// so that key stays removed.
				if (v instanceof Boolean)
					prefsEditor.putBoolean(k, (Boolean) v);
				else if (v instanceof Float)
					prefsEditor.putFloat(k, (Float) v);
				else if (v instanceof Integer)
					prefsEditor.putInt(k, (Integer) v);
				else if (v instanceof Long)
					prefsEditor.putLong(k, (Long) v);
				else if (v instanceof String)
					prefsEditor.putString(k, ((String) v));
				// restore widget_theme_n
				if (k.contains("widget_theme_")) {
					// For example, "widget_theme_7" splits into widget, theme and 7, so parts[2]
					// gives widget id 7 and the forward key becomes widget_7.
					String[] parts = k.split("_");
					int appWidgetId = Integer.valueOf(parts[2]);
					int theme = (Integer) v;
					String fileKey = "widget_" + String.valueOf(appWidgetId);
					String fileName = entries.get(fileKey).toString();
					Intent pickIntent = new Intent(AppWidgetManager.ACTION_APPWIDGET_PICK);
					pickIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
					((Activity) context).startActivityForResult(pickIntent, 1);
				}
			}
			// commit rather than apply: the write to storage finishes before this method reports
			// success.
			prefsEditor.commit();
			success = true;
		} catch (Exception e) {
			success = false;
			e.printStackTrace();
		} finally {
			// Closing the ObjectInputStream also closes the FileInputStream beneath it.
			if (input != null) {
				try {
					input.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return success;
	}

	private static ObjectInputStream openSettingsInput(String filename) throws IOException {
		// A stream that fails its header check is closed here, since the caller never gets it.
		final FileInputStream file = new FileInputStream(filename);
		try {
			// The resolveClass override checks each class descriptor in the stream, superclasses
			// included, against SETTINGS_BACKUP_CLASSES before any class is loaded. Any other name
			// stops reading with InvalidClassException, so importSettings returns false.
			return new ObjectInputStream(file) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!SETTINGS_BACKUP_CLASSES.contains(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in settings backup");
					}
					return super.resolveClass(desc);
				}
			};
		} catch (IOException e) {
			file.close();
			throw e;
		}
	}


	/**
	 * CARD
	 */

	public static boolean isCardTimeShown(Context context) {
		// The stored flag is negative, so it is inverted here; when it is unset the time is shown.
		return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_card_dont_show_time", false);
	}


	/**
	 * LIST DIVIDER
	 */

	public static int getListDividerHeight(Context context) {
		// Maps the flag to a divider height of 1 when on, which is the default, and 0 when off.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_app_show_list_divider", true) ?
				1 : 0;
	}


	/**
	 * EXPLORER
	 */

	public static boolean isFolderSquareBrackets(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_explorer_folder_square_brackets", false);
	}

	public static boolean isDateShown(Context context) {
		// Negative flag inverted, as with the card time; the date is shown when the flag is unset.
		return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("settings_explorer_dont_show_date", false);
	}


	// NUMERIC VALUES

	public static int getExplorerFontSize(Context context) {
		// The size is stored as a string and parsed here, with default "18". A stored string that
		// is not a whole number throws NumberFormatException to the caller.
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("settings_explorer_font_size", "18"));
	}

	public static int getExplorerSmallFontSize(Context context) {
		// Always 7 less than the explorer size, so the default of 18 gives 11.
		return AppSettings.getExplorerFontSize(context) - 7;
	}

	public static int getEditorFontSize(Context context) {
		// Parsed like the explorer size; default "18".
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("settings_editor_font_size", "18"));
	}

	public static int getEditorListItemSymbol(Context context) {
		return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("settings_editor_list_item_symbol", "0"));
	}

	public static float getEditorEmbedImageScale(Context context) {
		// Parsed as a float, so the default "4" gives 4.0f; a non-numeric string throws
		// NumberFormatException.
		return Float.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("settings_editor_embed_image_scale", "4"));
	}


	// FONTS

	public static Typeface getFolderTypeface(Context context) {
		// Every font getter passes its static holder and its key to loadFromPreferences on each
		// call, then returns that holder's typeface. Callers asking for the same role therefore
		// share one holder.
		TypefaceHolder.loadFromPreferences(context, folderFont, "settings_explorer_folder_font_path");
		return folderFont.getTypeface();
	}

	public static Typeface getNoteTypeface(Context context) {
		TypefaceHolder.loadFromPreferences(context, noteFont, "settings_explorer_note_font_path");
		return noteFont.getTypeface();
	}

	public static Typeface getEncryptedNoteTypeface(Context context) {
		TypefaceHolder.loadFromPreferences(context, encryptedNoteFont, "settings_explorer_note_encrypted_font_path");
		return encryptedNoteFont.getTypeface();
	}

	public static Typeface getClassifiedNoteTypeface(Context context) {
		TypefaceHolder.loadFromPreferences(context, classifiedNoteFont, "settings_explorer_note_classified_font_path");
		return classifiedNoteFont.getTypeface();
	}

	public static Typeface getCardTitleTypeface(Context context) {
		TypefaceHolder.loadFromPreferences(context, cardTitleFont, "settings_card_title_font_path");
		return cardTitleFont.getTypeface();
	}

	public static Typeface getCardBodyTypeface(Context context) {
		TypefaceHolder.loadFromPreferences(context, cardBodyFont, "settings_card_body_font_path");
		return cardBodyFont.getTypeface();
	}

	public static Typeface getCardDateTypeface(Context context) {
		TypefaceHolder.loadFromPreferences(context, cardDateFont, "settings_card_date_font_path");
		return cardDateFont.getTypeface();
	}

	public static Typeface getEditorTypeface(Context context) {
		TypefaceHolder.loadFromPreferences(context, editorFont, "settings_editor_font_path");
		return editorFont.getTypeface();
	}
}
