package ru.net.dravetec.TinyNotepad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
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
import java.nio.file.Files;
import java.util.Arrays;

import ru.net.dravetec.TinyNotepad.Custom.menu.ToolButton;
import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteActivity;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Settings.SettingsActivity;
import ru.net.dravetec.TinyNotepad.Utils.PasswordCipher;
import ru.net.dravetec.TinyNotepad.model.NoteFile;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

import static ru.net.dravetec.TinyNotepad.MainActivityTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J13: master password, encrypted and classified notes, driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class SecretNotesTest {

    private static final String TEXT = "Diary\nmet the dentist";
    private final Application app = RuntimeEnvironment.getApplication();
    private File home;

    @Before
    public void setUp() {
        home = MainActivityTest.newHome();
    }

    static Activity launch() {
        Activity main = StartApp.launch();
        shadowOf(main).clearNextStartedActivities(); // the permission request
        return main;
    }


    /** A note written by the app's own model, as an earlier session of the app would leave it. */
    private static File note(File dir, String text, String password, boolean encrypted, boolean classified) {
        PlainNoteFile note = new PlainNoteFile(dir.getAbsolutePath(), null, password);
        note.setEncrypted(encrypted);
        note.setSynced(classified);
        note.setContent(text);
        note.updateContent(text);
        return new File(note.getFileName());
    }

    private File note(String password, boolean encrypted, boolean classified) {
        return note(home, TEXT, password, encrypted, classified);
    }

    private static byte[] header(File file) throws Exception {
        return Arrays.copyOf(Files.readAllBytes(file.toPath()), 8);
    }

    private static String body(File file) throws Exception {
        byte[] bytes = Files.readAllBytes(file.toPath());
        return new String(bytes, 8, bytes.length - 8, "UTF-8");
    }

    /** Drawer "settings", then the preference with this key is clicked in the settings screen. */
    private static Activity clickSetting(Activity main, String key) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu()
            .performIdentifierAction(R.id.nav_action_settings, 0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).clearNextStartedActivities();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
        return settings;
    }

    /** Types the master password into the settings screen's EditTextPreference and goes back. */
    static void setMasterPassword(Activity main, String password) {
        Activity settings = clickSetting(main, "settings_app_encrypt_master_password");
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.content);
        ((EditTextPreference) fragment.findPreference("settings_app_encrypt_master_password")).getEditText().setText(password);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        settings.finish();
        ((MainActivity) main).onActivityResult(((MainActivity) main).settingsRequestCode, Activity.RESULT_OK, null);
        idle();
    }

    /** Long-presses the explorer row with this title and picks the context menu item. */
    static void contextAction(Activity main, String title, int itemId) {
        ListView list = main.findViewById(R.id.explorerListView);
        int pos = MainActivityTest.rows(main).indexOf(title);
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
        idle();
        ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                menu.performItemClick(menu.getChildAt(i), i, i);
            }
        }
        idle();
    }

    static void clickRow(Activity main, String title) {
        ListView list = main.findViewById(R.id.explorerListView);
        int pos = MainActivityTest.rows(main).indexOf(title);
        list.performItemClick(list.getChildAt(pos), pos, pos);
        idle();
    }

    /** Types into the latest text dialog and presses its positive button. */
    static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) dialog.findViewById(R.id.messageDialogEditText)).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void encryptAsksForTheAgreementOnceThenStoresTheBodyEncrypted() throws Exception {
        File file = note(null, false, false);
        File plans = note(home, "Plans\nbuy a boat", null, false, false);
        Activity main = launch();
        setMasterPassword(main, "s3cret");
        assertEquals("s3cret", AppSettings.getMasterPassword(app));

        contextAction(main, "Diary", R.id.explorer_context_item_encrypt);
        assertEquals(0, header(file)[1]);
        answer(null); // the encryption agreement
        assertEquals(1, header(file)[1]);
        assertNotEquals(TEXT, body(file));
        assertEquals(TEXT, PasswordCipher.decrypt(body(file), "s3cret"));
        assertEquals(main.getString(R.string.toast_note_encrypted), ShadowToast.getTextOfLatestToast());

        contextAction(main, "Plans", R.id.explorer_context_item_encrypt); // agreed before: no question
        assertEquals("Plans\nbuy a boat", PasswordCipher.decrypt(body(plans), "s3cret"));
    }

    @Test
    public void decryptStoresThePlainBody() throws Exception {
        File file = note("s3cret", true, false);
        Activity main = launch();
        setMasterPassword(main, "s3cret");

        contextAction(main, "Diary", R.id.explorer_context_item_decrypt);
        assertEquals(0, header(file)[1]);
        assertEquals(TEXT, body(file));
    }

    @Test
    public void classifyMarksTheHeaderAndKeepsTheBody() throws Exception {
        File file = note(null, false, false);
        Activity main = launch();
        setMasterPassword(main, "s3cret");

        contextAction(main, "Diary", R.id.explorer_context_item_classify);
        answer(null); // the encryption agreement
        assertEquals(2, header(file)[1]);
        assertEquals(TEXT, body(file));
    }

    @Test
    public void declassifyAsksForThePasswordFirst() throws Exception {
        File file = note(null, false, true);
        Activity main = launch();
        setMasterPassword(main, "s3cret");

        contextAction(main, "Diary", R.id.explorer_context_item_declassify);
        answer("wrong");
        assertEquals(2, header(file)[1]);
        contextAction(main, "Diary", R.id.explorer_context_item_declassify);
        answer("s3cret");
        assertEquals(0, header(file)[1]);
        assertEquals(TEXT, body(file));
    }

    /** Follows the editor MainActivity started and waits until it shows the loaded note. */
    static NoteActivity openedNote(Activity main) throws Exception {
        Intent intent = shadowOf(main).getNextStartedActivity();
        NoteActivity editor = Robolectric.buildActivity(NoteActivity.class, intent).setup().get();
        idle();
        View body = editor.findViewById(R.id.body);
        for (int i = 0; i < 300 && body.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(10);
            idle();
        }
        return editor;
    }

    static String text(Activity editor) {
        return ((TextView) editor.findViewById(R.id.body)).getText().toString();
    }

    @Test
    public void encryptedNoteOpensWithTheMasterPasswordOnly() throws Exception {
        note("s3cret", true, false);
        Activity main = launch();

        clickRow(main, "Diary");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_no_master_password), ShadowToast.getTextOfLatestToast());

        setMasterPassword(main, "s3cret");
        clickRow(main, "Diary");
        assertEquals(TEXT, text(openedNote(main)));
    }

    @Test
    public void classifiedNoteOpensOnlyOnTheRightPassword() throws Exception {
        note(null, false, true);
        Activity main = launch();
        setMasterPassword(main, "s3cret");

        clickRow(main, "Diary");
        answer("guess");
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());

        clickRow(main, "Diary");
        answer("s3cret");
        assertEquals(TEXT, text(openedNote(main)));
    }

    @Test
    public void newNoteIsStoredEncryptedWhenEncryptNewNotesIsOn() throws Exception {
        Activity main = launch();
        setMasterPassword(main, "s3cret");
        clickSetting(main, "settings_app_encrypt_new_notes").finish();
        assertEquals(true, AppSettings.isEncryptNewNotes(app));

        shadowOf(main).clickMenuItem(R.id.action_add);
        idle();
        ViewGroup panel = (ViewGroup) ((AppCompatActivity) main).getSupportActionBar().getCustomView();
        for (int i = 0; i < panel.getChildCount(); i++) {
            if (panel.getChildAt(i) instanceof ToolButton && panel.getChildAt(i).getId() == 1) {
                ((ViewGroup) panel.getChildAt(i)).getChildAt(0).performClick();
            }
        }
        NoteActivity editor = openedNote(main);
        ((TextView) editor.findViewById(R.id.body)).setText(TEXT);
        editor.onBackPressed();
        idle();

        File file = new File(home, "Diary.cbt");
        assertEquals(1, header(file)[1]);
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
        assertNotEquals(TEXT, PasswordCipher.decrypt(sealed, "guess"));
        assertEquals("Decryption error (wrong passphrase?)", PasswordCipher.decrypt("no-parts", "s3cret"));
        assertEquals("Password is not set. Mission impossible", PasswordCipher.decrypt(sealed, null));
    }

    @Test
    public void headerCryptoFlagsAreReadFromTheFileAndSetApart() throws Exception {
        File both = note("s3cret", true, true);
        NoteFile read = new NoteFile(both.getAbsolutePath());
        assertEquals(true, read.isEncrypted());
        assertEquals(true, read.isPinned());
        read.setEncrypted(false);
        assertEquals(true, read.isPinned());
        assertEquals(2, read.getState().toBytes()[1]);

        // A text file from elsewhere has no signature: its bytes are no flags ('e' is odd).
        File text = new File(home, "Hello.cbt");
        Files.write(text.toPath(), "Hello world".getBytes("UTF-8"));
        assertEquals(false, new NoteFile(text.getAbsolutePath()).isEncrypted());
    }

    @Test
    public void folderHoldingAClassifiedNoteAsksForThePasswordBeforeItsActions() throws Exception {
        File folder = new File(home, "Private");
        folder.mkdirs();
        note(folder, TEXT, null, false, true);
        Activity main = launch();
        setMasterPassword(main, "s3cret");

        contextAction(main, "Private", R.id.explorer_context_item_rename);
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        answer("guess");
        assertEquals(asked, ShadowAlertDialog.getLatestAlertDialog()); // no rename dialog
        assertEquals(main.getString(R.string.error_wrong_password), ShadowToast.getTextOfLatestToast());

        contextAction(main, "Private", R.id.explorer_context_item_rename);
        answer("s3cret");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.messageDialogEditText)).setText("Vault");
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(true, new File(home, "Vault/Diary.cbt").exists());
    }

    @Test
    public void actionsWithoutAMasterPasswordAreRefused() throws Exception {
        File file = note(null, false, false);
        Activity main = launch();
        AppSettings.setEncryptionAgreed(app, true);

        contextAction(main, "Diary", R.id.explorer_context_item_encrypt);
        assertEquals(main.getString(R.string.error_no_master_password), ShadowToast.getTextOfLatestToast());
        assertEquals(0, header(file)[1]);
        assertEquals(TEXT, body(file));
    }
}
