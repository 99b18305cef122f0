/*
 * Holds the appearance values the explorer list uses: font sizes, folder bracket and colour flags,
 * typefaces for folders, plain, encrypted and classified notes and cards, theme colours, and date
 * and time display flags. The constructor reads all of them from AppSettings into one static
 * instance. getInstance builds that instance on the first call; after that it only refreshes the
 * per-call dateShown and shortCard flags. createInstance always rebuilds it from the current
 * settings, so callers use it after appearance settings change and getInstance otherwise. The
 * getters just return the cached values.
 */
package ru.net.dravetec.TinyNotepad.EntityExplorer;

import android.content.Context;
import android.graphics.Typeface;

import ru.net.dravetec.TinyNotepad.Settings.AppSettings;

public class ExplorerStyle {
    private static final String TAG = ExplorerStyle.class.getSimpleName();

    /**
     * The single shared instance, kept between calls so settings are not re-read for every
     * explorer refresh; it is null until the first getInstance or createInstance call.
     */
    private static ExplorerStyle instance = null;

    /**
     * These initial values are only placeholders; the constructor overwrites every field from
     * AppSettings before the instance is returned.
     */
    private int primaryFontSize = 18;
    private int secondaryFontSize = 11;
    private boolean folderSquareBrackets = false;
    private boolean folderColorInTheme = false;
    private Typeface folderTypeface = null;
    private Typeface noteTypeface = null;
    private Typeface encryptedNoteTypeface = null;
    private Typeface classifiedNoteTypeface = null;
    private Typeface cardTitleTypeface = null;
    private Typeface cardBodyTypeface = null;
    private Typeface cardDateTypeface = null;
    private boolean dateShown = true;
    private boolean shortCard = false;

    /**
     * Colours start at 0 and are always replaced by the constructor, so a 0 seen by callers comes
     * from AppSettings itself.
     */
    private int themeAccentColor = 0;
    private int textPrimaryColor = 0;
    private int primaryColor = 0;
    private int textSecondaryColor = 0;

    private boolean cardTimeShown = true;

    /**
     * dateShown is true only when the caller asks for it and the date-shown setting is also on.
     */
    private ExplorerStyle(Context context, boolean showDatetime, boolean shortCard) {
        this.dateShown = showDatetime && AppSettings.isDateShown(context);
        this.shortCard = shortCard;

        // Everything from here on is read only at construction, which is why getInstance cannot
        // pick up later changes to these settings.
        primaryFontSize = AppSettings.getExplorerFontSize(context);
        secondaryFontSize = AppSettings.getExplorerSmallFontSize(context);
        folderSquareBrackets = AppSettings.isFolderSquareBrackets(context);
        folderColorInTheme = AppSettings.isAppFolderColorInTheme(context);
        folderTypeface = AppSettings.getFolderTypeface(context);
        noteTypeface = AppSettings.getNoteTypeface(context);
        encryptedNoteTypeface = AppSettings.getEncryptedNoteTypeface(context);
        classifiedNoteTypeface = AppSettings.getClassifiedNoteTypeface(context);

        themeAccentColor = AppSettings.getAccentColor(context);
        textPrimaryColor = AppSettings.getTextPrimaryColor(context);
        primaryColor = AppSettings.getPrimaryColor(context);
        textSecondaryColor = AppSettings.getTextSecondaryColor(context);

        cardTitleTypeface = AppSettings.getCardTitleTypeface(context);
        cardBodyTypeface = AppSettings.getCardBodyTypeface(context);
        cardDateTypeface = AppSettings.getCardDateTypeface(context);

        cardTimeShown = AppSettings.isCardTimeShown(context);
    }

    /**
     * When an instance already exists, only dateShown and shortCard are refreshed. Fonts, colours
     * and typefaces stay as first read. Use createInstance to pick up changed appearance settings.
     */
    public static ExplorerStyle getInstance(Context context, boolean showDatetime, boolean shortCard) {
        // Lazy creation: the first caller builds the instance, and later callers reuse it with
        // only the two per-call flags refreshed.
        if(instance == null) instance = new ExplorerStyle(context, showDatetime, shortCard);
        else instance.update(context, showDatetime, shortCard);

        return instance;
    }

    public static ExplorerStyle createInstance(Context context, boolean showDatetime, boolean shortCard) {
        // Replaces the shared instance, so later getInstance calls return this freshly read one.
        instance = new ExplorerStyle(context, showDatetime, shortCard);
        return instance;
    }

    private void update(Context context, boolean showDatetime, boolean shortCard) {
        // Applies the same rule as the constructor, e.g. showDatetime true with the date setting
        // off gives dateShown false.
        this.dateShown = showDatetime && AppSettings.isDateShown(context);
        this.shortCard = shortCard;
    }

    public int getPrimaryFontSize() {
        return primaryFontSize;
    }

    public int getSecondaryFontSize() {
        return secondaryFontSize;
    }

    public boolean isFolderSquareBrackets() {
        return folderSquareBrackets;
    }

    public boolean isFolderColorInTheme() {
        return folderColorInTheme;
    }

    public Typeface getFolderTypeface() {
        return folderTypeface;
    }

    public Typeface getNoteTypeface() {
        return noteTypeface;
    }

    public Typeface getEncryptedNoteTypeface() {
        return encryptedNoteTypeface;
    }

    public Typeface getClassifiedNoteTypeface() {
        return classifiedNoteTypeface;
    }

    /**
     * Reflects the arguments of the most recent getInstance or createInstance call, not just the
     * first one.
     */
    public boolean isDateShown() {
        return dateShown;
    }

    public boolean isShortCard() {
        return shortCard;
    }

    public int getThemeAccentColor() {
        return themeAccentColor;
    }

    public int getTextPrimaryColor() {
        return textPrimaryColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getTextSecondaryColor() {
        return textSecondaryColor;
    }

    public Typeface getCardTitleTypeface() {
        return cardTitleTypeface;
    }

    public Typeface getCardBodyTypeface() {
        return cardBodyTypeface;
    }

    public Typeface getCardDateTypeface() {
        return cardDateTypeface;
    }

    public boolean isCardTimeShown() {
        return cardTimeShown;
    }
}
