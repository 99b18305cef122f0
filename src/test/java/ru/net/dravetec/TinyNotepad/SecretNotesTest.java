/*
 * Robolectric tests of the master password and of encrypted and classified notes, driven from
 * MainActivity's explorer, context menu and settings screen. The notes are written beforehand
 * through PlainNoteFile. setMasterPassword goes through the settings preference, and the result is
 * checked on disk. header(file, 1) is 0 for a plain note, 1 for an encrypted one and 2 for a
 * classified one. body(file) is ciphertext only for encrypted notes. Dialogs such as the
 * encryption agreement and password prompts are answered with answer. The last tests check
 * PasswordCipher's round trip and error strings directly.
 */
package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteActivity;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Settings.SettingsActivity;
import ru.net.dravetec.TinyNotepad.Utils.PasswordCipher;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

import static ru.net.dravetec.TinyNotepad.MainActivityTest.answer;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.await;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.body;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.click;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.clickPreference;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.contextAction;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.header;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.idle;
import static ru.net.dravetec.TinyNotepad.MainActivityTest.preference;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J13: master password, encrypted and classified notes, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SecretNotesTest {

    /**
     * "Diary" is the first line, which is what the explorer row is clicked by and what a new
     * note's file name becomes.
     */
    private static final String TEXT = "Diary\nmet the dentist";
    private final Application app = RuntimeEnvironment.getApplication();
    private File home;

    @Before
    public void setUp() {
        // Each test gets a fresh home folder, so notes from one test don't show in another.
        home = MainActivityTest.newHome();
    }

    /** A note written by the app's own model, as an earlier session of the app would leave it. */
    private static File note(File dir, String text, String password, boolean encrypted, boolean classified) {
        // A null password is passed for plain and classified notes, and for an encrypted one it is
        // the key the body is sealed with.
        PlainNoteFile note = new PlainNoteFile(dir.getAbsolutePath(), null, password);
        note.setEncrypted(encrypted);
        note.setClassified(classified);
        note.setContent(text);
        note.updateContent(text);
        return new File(note.getFileName());
    }

    private File note(String password, boolean encrypted, boolean classified) {
        return note(home, TEXT, password, encrypted, classified);
    }

    /** Drawer "settings", then the preference with this key is clicked in the settings screen. */
    private static Activity clickSetting(Activity main, String key) {
        MainActivityTest.drawer(main, R.id.nav_action_settings);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // Clearing the queue keeps this start from being mistaken later for a note being opened,
        // for example by the assertNull checks below.
        shadowOf(main).clearNextStartedActivities();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        clickPreference(settings, key);
        return settings;
    }

    /** Types the master password into the settings screen's EditTextPreference and goes back. */
    static void setMasterPassword(Activity main, String password) {
        Activity settings = clickSetting(main, "settings_app_encrypt_master_password");
        ((EditTextPreference) preference(settings, "settings_app_encrypt_master_password")).getEditText().setText(password);
        answer(null);
        settings.finish();
        ((MainActivity) main).onActivityResult(((MainActivity) main).settingsRequestCode, Activity.RESULT_OK, null);
        idle();
    }

    @Test
    public void encryptAsksForTheAgreementOnceThenStoresTheBodyEncrypted() throws Exception {
        File file = note(null, false, false);
        // A second note, used to show that the agreement is asked for only once.
        File plans = note(home, "Plans\nbuy a boat", null, false, false);
        Activity main = StartApp.launch();
        setMasterPassword(main, "s3cret");
        assertEquals("s3cret", AppSettings.getMasterPassword(app));

        contextAction(main, "Diary", R.id.explorer_context_item_encrypt);
        // Still plain here, because encryption waits for the agreement dialog to be answered.
        assertEquals(0, header(file, 1));
        answer(null); // the encryption agreement
        assertEquals(1, header(file, 1));
        assertNotEquals(TEXT, body(file));
        // The stored body decrypts with the master password back to the original text.
        assertEquals(TEXT, PasswordCipher.decrypt(body(file), "s3cret"));
        assertEquals(main.getString(R.string.toast_note_encrypted), ShadowToast.getTextOfLatestToast());

        // No answer follows, since the agreement given above is remembered.
        contextAction(main, "Plans", R.id.explorer_context_item_encrypt); // agreed before: no question
        assertEquals("Plans\nbuy a boat", PasswordCipher.decrypt(body(plans), "s3cret"));
    }

    @Test
    public void decryptStoresThePlainBody() throws Exception {
        File file = note("s3cret", true, false);
        Activity main = StartApp.launch();
        setMasterPassword(main, "s3cret");

        contextAction(main, "Diary", R.id.explorer_context_item_decrypt);
        // Decrypting needs no dialog and clears the header flag at once.
        assertEquals(0, header(file, 1));
        assertEquals(TEXT, body(file));
    }

    @Test
    public void classifyMarksTheHeaderAndKeepsTheBody() throws Exception {
        File file = note(null, false, false);
        Activity main = StartApp.launch();
        setMasterPassword(main, "s3cret");

        contextAction(main, "Diary", R.id.explorer_context_item_classify);
        answer(null); // the encryption agreement
        // Classifying changes only the header, and the body stays readable on disk.
        assertEquals(2, header(file, 1));
        assertEquals(TEXT, body(file));
    }

    @Test
    public void declassifyAsksForThePasswordFirst() throws Exception {
        File file = note(null, false, true);
        Activity main = StartApp.launch();
        setMasterPassword(main, "s3cret");

        contextAction(main, "Diary", R.id.explorer_context_item_declassify);
        // A wrong password leaves the note classified, and the next try needs a new context
        // action.
        answer("wrong");
        assertEquals(2, header(file, 1));
        contextAction(main, "Diary", R.id.explorer_context_item_declassify);
        answer("s3cret");
        assertEquals(0, header(file, 1));
        assertEquals(TEXT, body(file));
    }

    /** Follows the editor MainActivity started and waits until it shows the loaded note. */
    static NoteActivity openedNote(Activity main) throws Exception {
        NoteActivity editor = (NoteActivity) MainActivityTest.follow(main);
        await(() -> editor.findViewById(R.id.body).getVisibility() == View.VISIBLE);
        return editor;
    }

    static String text(Activity editor) {
        return ((TextView) editor.findViewById(R.id.body)).getText().toString();
    }

    @Test
    public void encryptedNoteOpensWithTheMasterPasswordOnly() throws Exception {
        note("s3cret", true, false);
        Activity main = StartApp.launch();

        click(main, "Diary");
        // Without a master password the encrypted note is not opened at all, and a toast says why.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_no_master_password), ShadowToast.getTextOfLatestToast());

        setMasterPassword(main, "s3cret");
        click(main, "Diary");
        assertEquals(TEXT, text(openedNote(main)));
    }

    @Test
    public void classifiedNoteOpensOnlyOnTheRightPassword() throws Exception {
        note(null, false, true);
        Activity main = StartApp.launch();
        setMasterPassword(main, "s3cret");

        click(main, "Diary");
        answer("guess");
        // A wrong password opens nothing and shows its own toast.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());

        click(main, "Diary");
        answer("s3cret");
        assertEquals(TEXT, text(openedNote(main)));
    }

    @Test
    public void newNoteIsStoredEncryptedWhenEncryptNewNotesIsOn() throws Exception {
        Activity main = StartApp.launch();
        setMasterPassword(main, "s3cret");
        // Clicking the preference turns the option on. The settings screen is then closed without
        // going through setMasterPassword's return path.
        clickSetting(main, "settings_app_encrypt_new_notes").finish();
        assertTrue(AppSettings.isEncryptNewNotes(app));

        Activity editor = EditorJobsTest.add(main, 1);
        ((TextView) editor.findViewById(R.id.body)).setText(TEXT);
        editor.onBackPressed();
        idle();

        // The new note's file is named after its first line, with the .cbt extension.
        File file = new File(home, "Diary.cbt");
        assertEquals(1, header(file, 1));
        assertNotEquals(TEXT, body(file));
        assertEquals(TEXT, PasswordCipher.decrypt(body(file), "s3cret"));
    }

    // The rules these paths rest on.

    @Test
    public void passwordCipherRoundTripsAndAWrongPasswordGivesNoText() {
        String sealed = PasswordCipher.encrypt(TEXT, "s3cret");
        assertEquals(3, sealed.split("]").length); // salt ] iv ] ciphertext
        assertNotEquals(sealed, PasswordCipher.encrypt(TEXT, "s3cret")); // fresh salt and iv
        assertEquals(TEXT, PasswordCipher.decrypt(sealed, "s3cret"));
        // A wrong password gives back something other than the text, without throwing.
        assertNotEquals(TEXT, PasswordCipher.decrypt(sealed, "guess"));
        // A string that doesn't split into the three parts gives this message, not an exception.
        assertEquals("Decryption error (wrong passphrase?)", PasswordCipher.decrypt("no-parts", "s3cret"));
        // A null password is refused with its own message.
        assertEquals("Password is not set. Mission impossible", PasswordCipher.decrypt(sealed, null));
    }

    @Test
    public void folderHoldingAClassifiedNoteAsksForThePasswordBeforeItsActions() throws Exception {
        File folder = new File(home, "Private");
        folder.mkdirs();
        // A classified note inside a folder protects the folder's actions as well.
        note(folder, TEXT, null, false, true);
        Activity main = StartApp.launch();
        setMasterPassword(main, "s3cret");

        contextAction(main, "Private", R.id.explorer_context_item_rename);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        // A wrong password refuses the rename, and no rename dialog opens.
        answer("guess");
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog()); // no rename dialog
        assertEquals(main.getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());

        contextAction(main, "Private", R.id.explorer_context_item_rename);
        answer("s3cret");
        // The first answer is the password and the second the new folder name, and the note moves
        // with its folder.
        answer("Vault");
        assertTrue(new File(home, "Vault/Diary.cbt").exists());
    }

    @Test
    public void actionsWithoutAMasterPasswordAreRefused() throws Exception {
        File file = note(null, false, false);
        Activity main = StartApp.launch();
        // The agreement is already given, so only the missing master password can stop the action.
        AppSettings.setEncryptionAgreed(app, true);

        contextAction(main, "Diary", R.id.explorer_context_item_encrypt);
        assertEquals(main.getString(R.string.error_no_master_password), ShadowToast.getTextOfLatestToast());
        // The refusal leaves both the header and the body untouched.
        assertEquals(0, header(file, 1));
        assertEquals(TEXT, body(file));
    }
}
