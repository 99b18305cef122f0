package ru.net.dravetec.TinyNotepad;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import ru.net.dravetec.TinyNotepad.About.AboutFragment;
import ru.net.dravetec.TinyNotepad.About.AboutActivity;
import ru.net.dravetec.TinyNotepad.Custom.menu.ActionBarPanel;
import ru.net.dravetec.TinyNotepad.Custom.menu.ToolButton;
import ru.net.dravetec.TinyNotepad.Editor.CardEditor.CardActivity;
import ru.net.dravetec.TinyNotepad.Editor.CardEditor.CardEditorFragment;
import ru.net.dravetec.TinyNotepad.Editor.EditorFragment;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListActivity;
import ru.net.dravetec.TinyNotepad.Editor.ListEditor.ListEditorFragment;
import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteActivity;
import ru.net.dravetec.TinyNotepad.Editor.NoteEditor.NoteFragment;
import ru.net.dravetec.TinyNotepad.Editor.TableEditor.TableActivity;
import ru.net.dravetec.TinyNotepad.Editor.TableEditor.TableEditorFragment;
import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerEntry;
import ru.net.dravetec.TinyNotepad.EntityExplorer.ExplorerFragment;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Settings.SettingsActivity;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.TinyFileProvider;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;
import ru.net.dravetec.TinyNotepad.browser.FileBrowserDialog;
import ru.net.dravetec.tinynotepad.R;

/**
 * Hosts the explorer and, when the layout has an editor placeholder, also the editors in a second
 * pane. Otherwise each editor runs as its own activity. Entity types used here are 1 note, 2 list,
 * 8 card and 16 table.
 */
public class MainActivity
        extends AppCompatActivity
        implements
        NavigationView.OnNavigationItemSelectedListener,
        EditorFragment.EditorListener,
        ExplorerFragment.ExplorerListener
{

    private static final String TAG = "MainActivity";

    /**
     * Both request codes are final fields with constant initialisers, which lets
     * permissionRequestCode serve as a switch label in onRequestPermissionsResult.
     */
    public final int settingsRequestCode = 10171;
    public final int permissionRequestCode = 9845;
    /**
     * Static. It is read in onCreate and compared in onActivityResult to tell whether the settings
     * screen changed the theme.
     */
    private static int initialThemeId;

    private boolean twoPane = false;
    private ActionBarPanel floatingMenu;
    private Menu optionsMenu = null;
    private ExplorerFragment explorerFragment;
    /**
     * Lets onResume tell the first resume after onCreate, which may ask for permission, from later
     * ones, which only reload.
     */
    private boolean firstResume = true;

    // handler for ActionBarPanel's menu (notes, lists etc.)
    private ToolButton.ButtonClickListener menuButtonListener = which -> {
        // Button ids 1 to 4, added in onCreate, map to entity types 1, 2, 8 and 16. Any other id
        // opens nothing but still hides the menu.
        switch (which) {
            case 1:
                // third argument is null to create new entity (no file name given)
                openEditor(1, explorerFragment.getCurrentPath(), null, null);
                break;

            case 2:
                openEditor(2, explorerFragment.getCurrentPath(), null, null);
                break;

            case 3:
                openEditor(8, explorerFragment.getCurrentPath(), null, null);
                break;

            case 4:
                openEditor(16, explorerFragment.getCurrentPath(), null, null);
                break;
        }
        floatingMenu.hide();
    };

    // drawer listener to hide floating menu
    DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerStateChanged(int newState) {
        }

        // The only drawer callback with a body; it hides the floating menu.
        @Override
        public void onDrawerOpened(View drawerView) {
            floatingMenu.hide();
        }

        @Override
        public void onDrawerClosed(View drawerView) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }
    };

    ///////////////////// PRIVATE METHODS /////////////////////

    /**
     * Opens requested editor.<br>
     *  For dual-pane mode it adds editor to fragment container.<br>
     *  For linear mode (mobile phones and so on) new activity is started with requested editor.
     *
     * @param entityType   type of editor\entity to open.
     * @param rootPath     path to entity to open.
     * @param filename     filename of entity to open, null for create new.
     * @param secret    secret password or null, if entity is not secret.
     */
    private void openEditor(int entityType, String rootPath, String filename, String secret)
    {
        // if dual-pane, add fragment to container in this activity
        if (twoPane)
        {
            // remove all editor fragments before open new
            removeEditorFragments();

            // add fragment to container
            switch (entityType) {

                // Each fragment is added under the tag that removeEditorFragments and
                // onBackPressed look up. Under any other tag it would not be removed when the next
                // editor opens. A type other than 1, 2, 8 or 16 adds nothing here, after the old
                // editors were already removed.
                case 8:
                    CardEditorFragment cardEditorFragment = CardEditorFragment.newInstance(rootPath, filename, secret);
                    getSupportFragmentManager()
                        .beginTransaction()
                        .add(
                            R.id.fragmentPlaceholder,
                            cardEditorFragment,
                            CardEditorFragment.FRAGMENT_TAG
                        )
                        .commit(); // commit!
                    break;

                case 16:
                    TableEditorFragment tableEditorFragment = TableEditorFragment.newInstance(rootPath, filename, secret);
                    getSupportFragmentManager()
                        .beginTransaction()
                        .add(
                            R.id.fragmentPlaceholder,
                            tableEditorFragment,
                            TableEditorFragment.fragmentTag
                        )
                        .commit(); // commit!
                    break;

                case 1:
                    // create new fragment (it's automatically get and save file name in arguments)
                    NoteFragment noteFragment = NoteFragment.newInstance(rootPath, filename, secret);
                    getSupportFragmentManager()
                        .beginTransaction()
                        .add(
                            R.id.fragmentPlaceholder,
                            noteFragment,
                            NoteFragment.fragmentTag
                        )
                        .commit(); // commit!
                    break;

                case 2:
                    ListEditorFragment listEditorFragment = ListEditorFragment.newInstance(rootPath, filename, secret);
                    getSupportFragmentManager()
                        .beginTransaction()
                        .add(
                            R.id.fragmentPlaceholder,
                            listEditorFragment,
                            ListEditorFragment.FRAGMENT_TAG
                        )
                        .commit(); // commit!
                    break;
            }
        }
        // if one-pane (smartphone, tablet portrait), start editor activity
        else
        {
            // In one pane any type other than 2, 8 or 16 opens NoteActivity, unlike the two-pane
            // branch.
            Class<?> cls;
            // create intent for each editor and put parameters
            switch (entityType) {
                // list editor
                case 2:
                    cls = ListActivity.class;
                    break;
                // card editor
                case 8:
                    cls = CardActivity.class;
                    break;
                // table editor
                case 16:
                    cls = TableActivity.class;
                    break;
                // note editor (common)
                default:
                    cls = NoteActivity.class;
                    break;
            }

            // common params for all editors
            Intent intent = new Intent(this, cls);
            // "filename" and "secret" are left out when null, so the editor activity sees no key
            // at all for a new entity or a non-secret one.
            intent.putExtra("path", rootPath);
            if (filename != null) {
                intent.putExtra("filename", filename);
            }
            if (secret != null) {
                intent.putExtra("secret", secret);
            }

            startActivity(intent);
        }
    }

    ///////////////////// STATIC METHODS /////////////////////

    /**
     * Creates intent with root path for new entity or filename of existed.
     */
    public static void startEntityIntent(Context ctx, int entityType, String rootPath, String filename)
    {
        // Any context can call this. The request is marked by "open_entity" = 1 and carries no
        // secret; the master password is added later in onEntityChanged. With
        // FLAG_ACTIVITY_CLEAR_TOP the request reaches either onNewIntent or the starting intent of
        // a new instance, and both paths end in handleOpenEntityIntent.
        Log.d(TAG, "################### startEntityIntent() ##########################");

        // intent for new entity or to open existed (non-secret files only!), then start app.
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("open_entity", 1);
        intent.putExtra("open_entity_type", entityType);
        // Path and filename are optional; a missing filename asks for a new entity.
        if (rootPath != null) {
            intent.putExtra("path", rootPath);
        }
        if (filename != null) {
            intent.putExtra("filename", filename);
        }
        // clear activities above an existing instance of this one
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // go
        ctx.startActivity(intent);
    }

    /**
     * Handles intent with entity filename to open. Then opens entity editor, load requested file.
     *
     * @param intent    intent with open entity info.
     */
    private void handleOpenEntityIntent(Intent intent)
    {
        // process intent to open requested entity
        if (intent != null)
        {
            // onNewIntent passes its intent here without setIntent, while onResume passes
            // getIntent(). Removing "open_entity" below stops either one from opening the editor
            // again on every later resume.
            Bundle args = intent.getExtras();
            if (args != null
                    && args.containsKey("open_entity")
                    && args.getInt("open_entity") == 1
                    && args.containsKey("open_entity_type")
            // filename can be null for create new entity
            )
            {
                // clear so the request is handled only once
                intent.removeExtra("open_entity");

                // open this entity
                onEntityChanged(
                    args.getInt("open_entity_type"),
                    args.getString("path"),
                    args.getString("filename")
                );
            }
        }
    }

    /**
     * Exports settings to the stored backup file, and only when backup is enabled and a file name
     * is stored. Called after each return from the settings screen.
     */
    private void exportSettingsBackup()
    {
        // export settings with stored filename and password
        if (AppSettings.isBackupSettingsEnabled(this)) {
            String backupFilename = AppSettings.getBackupSettingsFile(this);
            if (backupFilename != null) {
                AppSettings.exportSettings(MainActivity.this, backupFilename);
            }
        }
    }

    /**
     * Lets the user pick a file and imports settings from it. Browsing starts in the stored backup
     * folder, or at the storage root when none is stored. The pattern lists only names ending in
     * ".backup".
     */
    private void restoreSettings()
    {
        FileBrowserDialog fileBrowser = new FileBrowserDialog();
        String rootPath = AppSettings.getExternalStoragePath();
        String startPath = AppSettings.getBackupSettingsPath(MainActivity.this);
        if (startPath == null) { startPath = rootPath; }
        fileBrowser.forOpenFile(MainActivity.this, rootPath, startPath, "\\.backup$");
        fileBrowser.setOnSelectListener(sourceFile -> {
            Log.d(TAG, "restoreSettings() fileName = " + sourceFile);
            AppSettings.importSettings(MainActivity.this, sourceFile);
        });
        fileBrowser.showDialog();
    }

    /**
     * In two panes the about fragment takes the placeholder in place of any open editor. In one
     * pane removeEditorFragments does nothing and AboutActivity is started.
     */
    private void showAbout()
    {
        // clear if some editor open
        removeEditorFragments();

        if (twoPane)
        {
            AboutFragment aboutFragment = AboutFragment.newInstance();
            getSupportFragmentManager()
                .beginTransaction()
                .add(
                    R.id.fragmentPlaceholder,
                    aboutFragment,
                    "about-fragment"
                )
                .commit(); // commit!
        }
        else
        {
            startActivity(new Intent(this, AboutActivity.class));
        }
    }

    /**
     * Checks storage via file provider & force request Android's >=6 permission for application's root folder<br>
     * Re-check providers & storage if permission accepted.
     */
    private void checkStoragePermission()
    {
        // Without a file provider the storage error is shown. The explorer reloads here only when
        // ensureStoragePermission returns true; a permission answer arrives in
        // onRequestPermissionsResult under permissionRequestCode.
        if (TinyFileProvider.isProviderAvailable(this)) {
            // check storage READ\WRITE permission for >= Android 6
            if (UiHelper.ensureStoragePermission(this, permissionRequestCode)) {
                // update explorer state
                explorerFragment.checkHomeAndReload();
            }
        }
        else
        {
            showStorageError();
        }
    }

    /**
     * Shared by the missing-provider path and the permission-denied path.
     */
    private void showStorageError()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.hide(); }
        // show error message
        UiHelper.showMessageAndFinish(this, R.string.app_name, R.string.error_check_app_file_store);
    }

    ///////////////////// OVERRIDDEN METHODS /////////////////////

    @Override
    public void onEntityChanged(int entityType, String path, String filename)
    {
        // The current master password is passed as secret for every entity, so an editor opened
        // this way gets it whether or not the file is secret. filename may be null for a new
        // entity and goes to the widget refresh as is.
        Log.d(TAG, "onEntityChanged()");

        // sync explorer with editors
        if (twoPane) {
            // Only in two panes does the explorer share the screen with the editor, so only there
            // is it moved to the entity's folder.
            onEntityCreated(path);
        }

        // open requested editor
        openEditor(entityType, path, filename, AppSettings.getMasterPassword(this));

        // refresh widgets for this entity
        WidgetProvider.refreshWidgets(this, filename);
    }

    @Override
    public void onEntityCreated(String path)
    {
        // load directory content
        explorerFragment.loadPath(path);
    }

    /**
     * Entries of kind 4 are entity files and open an editor. Any other entry clears the editor
     * pane and refreshes the trash and sort menu items.
     */
    @Override
    public void onItemClick(ExplorerEntry entry, int selection) {

        // hide popup menu
        floatingMenu.hide();

        // if entry is an entity file
        if (entry.getKind() == 4)
        {
            // get current (from settings) master password
            String secret = AppSettings.getMasterPassword(this);

            // if entry is encrypted and we have not master password, notify and return
            if (entry.isEncrypted() && (secret == null || secret.trim().isEmpty()))
            {
                // The encrypted check runs first, so an encrypted, classified entry without a
                // master password never reaches the password dialog. A password of only spaces
                // counts as missing.
                UiHelper.showLongToastText(this, getResources().getString(R.string.error_no_master_password));
                return;
            }
            // if entry is classified/private, ask password
            if (entry.isClassified())
            {
                // The master password and the explorer folder are read when the dialog is
                // confirmed, not at the click. Only an exact match opens the editor, with the
                // typed text as secret.
                MessageDialog dialog = new MessageDialog();
                dialog.setPositiveCallback(messageDialog -> {
                    // get input from dialog
                    String inputSecret = messageDialog.getInputText();
                    // get current (from settings) master password
                    String currentSecret = AppSettings.getMasterPassword(this);
                    // if secret password correct
                    if (inputSecret.equals(currentSecret)) {
                        // open editor by type
                        openEditor(entry.getSubtype(), explorerFragment.getCurrentPath(), entry.getPath(), inputSecret);
                    }
                    else {
                        UiHelper.showLongToast(this, R.string.error_wrong_password);
                    }
                });
                dialog.requestTextResource(this, R.string.dialog_title_password, null, true);
                dialog.showDialog();
                // Keeps the editor from opening before the password is checked.
                return;
            }
            // open editor without password
            openEditor(entry.getSubtype(), explorerFragment.getCurrentPath(), entry.getPath(), null);
            return;
        }

        // clear for entering subfolder
        removeEditorFragments();

        // refresh menu
        refreshMenuState();
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item)
    {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            case R.id.nav_action_settings_restore:
            {
                // restore settings
                restoreSettings();
            }
            break;

            case R.id.nav_action_new_folder:
            {
                // if it is a trash, we must not create folder
                if (explorerFragment.isInTrash()) {
                    // Leaves the drawer open and reports the item as not handled.
                    return false;
                }
                // so, set callback to create new folder in current path
                MessageDialog dialog = new MessageDialog();
                // Trimming happens before stripping, so spaces beside removed characters can stay:
                // "a ?" becomes "a " with a trailing space. Only the listed letters, digits and
                // symbols are kept, and the result may be empty. A null path from createDirectory
                // means no folder was made, so nothing is reloaded.
                dialog.setPositiveCallback(messageDialog -> {

                    // process input: remove all illegal filename chars
                    String newFolderName = messageDialog.getInputText().trim().replaceAll("[^a-zA-ZА-Яа-я0-9-_. ё]", "");
                    // try to create sub-folder in current folder with this name
                    String newFolderPath = FileUtils.createDirectory(MainActivity.this, explorerFragment.getCurrentPath(), newFolderName);
                    if (newFolderPath != null) {
                        explorerFragment.reload();
                    }
                });
                dialog.requestTextResource(this, R.string.dialog_title_folder_name, null, false);
                dialog.showDialog();
            }
            break;

            case R.id.nav_action_trash_bin:
            {
                // Switches the explorer to the trash, clears the editor pane and refreshes the
                // menu so the empty-trash item follows the new state.
                explorerFragment.enterTrash();
                explorerFragment.loadTrash();
                removeEditorFragments();
                refreshMenuState();
            }
            break;

            case R.id.nav_action_settings:
            {
                // The request code lets onActivityResult apply theme, home folder and divider
                // changes when settings close.
                startActivityForResult(
                    new Intent(this, SettingsActivity.class),
                    settingsRequestCode
                );
            }
            break;

            case R.id.nav_action_about:
            {
                showAbout();
            }
            break;
        }

        // hide drawer in small screen
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // drawer_layout may be absent from a layout, hence the null check.
        if (drawer != null) {
            drawer.closeDrawer(Gravity.START);
        }
        return true;
    }

    @Override
    public void onItemLongClick(ExplorerEntry entry, int selection) {
        // hide popup menu
        floatingMenu.hide();
    }

    /**
     * Does nothing until onCreateOptionsMenu has stored the menu.
     */
    public void refreshMenuState()
    {
        // if main menu created
        if (optionsMenu != null)
        {
            // hide trash menu only for trash
            MenuItem menuTrash = optionsMenu.findItem(R.id.action_empty_trash_bin);
            // Visible only inside the trash, and only while isTrashEmpty is false.
            if (menuTrash != null) {
                // is showing only for empty trash bin
                menuTrash.setVisible(explorerFragment.isInTrash() && !explorerFragment.isTrashEmpty());
            }
            // and set checked
            MenuItem menuItem = menuTrash;
            // Sort codes must match onOptionsItemSelected: 301 text up, 302 text down, 303 date
            // up, 304 date down.
            switch (explorerFragment.getSortMode())
            {
                case 302:
                    menuItem = optionsMenu.findItem(R.id.action_sort_text_down);
                    break;
                case 301:
                    menuItem = optionsMenu.findItem(R.id.action_sort_text_up);
                    break;
                case 304:
                    menuItem = optionsMenu.findItem(R.id.action_sort_dt_down);
                    break;
                case 303:
                    menuItem = optionsMenu.findItem(R.id.action_sort_dt_up);
                    break;
            }
            if (menuItem != null) { menuItem.setChecked(true); }
        }
    }

    /**
     * Removes editor and about fragments in dual-pane mode.
     */
    public void removeEditorFragments()
    {
        // calls every time in dual-pane mode
        if (twoPane)
        {
            // Every editor tag and the about tag are removed in one transaction. The tags must
            // match those used in openEditor and showAbout. In one pane nothing is done.
            FragmentManager fm;
            FragmentTransaction ft;
            Fragment f;

            fm = getSupportFragmentManager();
            // new transaction
            ft = fm.beginTransaction();

            // remove fragment with note
            f = fm.findFragmentByTag(NoteFragment.fragmentTag);
            if (f != null) { ft.remove(f); }

            // remove fragment with list
            f = fm.findFragmentByTag(ListEditorFragment.FRAGMENT_TAG);
            if (f != null) { ft.remove(f); }

            // remove fragment with card
            f = fm.findFragmentByTag(CardEditorFragment.FRAGMENT_TAG);
            if (f != null) { ft.remove(f); }

            // remove fragment with table
            f = fm.findFragmentByTag(TableEditorFragment.fragmentTag);
            if (f != null) { ft.remove(f); }

            // remove also about fragment (it's right button)
            f = fm.findFragmentByTag("about-fragment");
            if (f != null) { ft.remove(f); }

            ft.commit(); // commit!
        }
    }

    /////////////////////// OVERRIDDEN (DEFAULT) METHODS /////////////////////////

    /**
     * Applies changed settings after returning from the settings screen.
     *
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // if new settings input
        if (requestCode == settingsRequestCode)
        {
            // refresh theme for current
            int loadedThemeId = AppSettings.getAppTheme(this);
            // Compared with the theme read in onCreate. A change needs a restart, because the
            // theme is applied before the views are built.
            if (loadedThemeId != initialThemeId) {
                // restart to reload theme
                UiHelper.restartActivity(this);
            }

            // update explorer state
            String curHomePath = AppSettings.getHomeDir(this);
            // A null home folder, or one equal to the current root, leaves the explorer where it
            // is.
            String rootPath = explorerFragment.getRootPath();
            if (curHomePath != null && !curHomePath.equals(rootPath)) {
                explorerFragment.setRootPath(curHomePath);
                explorerFragment.loadRoot();
            }

            // refresh some view params
            explorerFragment.refreshDivider();

            // export settings with stored filename and password
            exportSettingsBackup();
        }
    }

    /**
     * Handles back press for editor fragments, drawer, floating menu and explorer navigation.
     */
    @Override
    public void onBackPressed()
    {
        // check for two-pane
        if (twoPane)
        {
            // Tags are tried note, list, card, table, and only the first fragment found is
            // handled. openEditor removes old editors first, so at most one is expected.
            EditorFragment editorFragment;

            // get fragment by tags
            editorFragment = (EditorFragment) getSupportFragmentManager().findFragmentByTag(NoteFragment.fragmentTag);
            if (editorFragment == null) {
                editorFragment = (EditorFragment) getSupportFragmentManager().findFragmentByTag(ListEditorFragment.FRAGMENT_TAG);
            }
            if (editorFragment == null) {
                editorFragment = (EditorFragment) getSupportFragmentManager().findFragmentByTag(CardEditorFragment.FRAGMENT_TAG);
            }
            // table editor
            if (editorFragment == null) {
                editorFragment = (EditorFragment) getSupportFragmentManager().findFragmentByTag(TableEditorFragment.fragmentTag);
            }

            // if entity or some fragment exists
            if (editorFragment != null)
            {
                // if fragment with entity loaded with unchanged content
                if (editorFragment.isEntityEmpty() && editorFragment.isContentEmpty())
                {
                    // remove it from view
                    getSupportFragmentManager().beginTransaction().remove(editorFragment).commit();
                    // A new entity left empty is removed at once, without the edit-mode step.
                    return;
                }
                // if edit mode, pop back to view mode
                else if (editorFragment.isEditMode())
                {
                    // In edit mode, back only leaves edit mode and the fragment stays.
                    editorFragment.leaveEditMode();
                    return;
                }
                // if view mode, remove from view
                else {
                    getSupportFragmentManager().beginTransaction().remove(editorFragment).commit();
                    return;
                }
            }
            else {
                // remove about-fragment as other
                AboutFragment aboutFragment = (AboutFragment) getSupportFragmentManager().findFragmentByTag("about-fragment");
                if (aboutFragment != null) {
                    getSupportFragmentManager().beginTransaction().remove(aboutFragment).commit();
                    return;
                }
            }
        }

        // hide drawer if opened
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Presses not used above go to the drawer, then the floating menu, then explorer
        // navigation.
        if (drawer != null && drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
            return;
        }

        // hide floating menu if active
        if (floatingMenu.isActive())
        {
            floatingMenu.hide();
            return;
        }

        Log.d(TAG, "Current path: " + explorerFragment.getCurrentPath() + " Home path: " + explorerFragment.getRootPath());

        // navigate up if needed
        boolean nav = explorerFragment.navigateUp();
        // The activity finishes only when navigateUp returns false; otherwise the menu is
        // refreshed for the new folder.
        if (!nav) finish();
        else refreshMenuState();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Reset so a recreated activity runs the full storage check again on its first resume.
        firstResume = true;

        // The theme is applied before setContentView, as Android needs for it to affect the
        // inflated views.
        AppSettings.applyNoActionBarTheme(this);
        setContentView(R.layout.activity_main);

        // reuse existing explorer fragment or create a new one
        ExplorerFragment fragment = (ExplorerFragment) getSupportFragmentManager().findFragmentByTag("explorer-fragment");
        // After recreation the fragment manager already holds the explorer under
        // "explorer-fragment", and reusing it avoids adding a second one. A new one starts at the
        // root with the current master password.
        if (fragment != null) {
            explorerFragment = fragment;
        } else {
            explorerFragment = ExplorerFragment
                .newInstance()
                .setSecret(AppSettings.getMasterPassword(this))
                .build();

            getSupportFragmentManager()
                .beginTransaction()
                .add(
                    R.id.explorerFragmentPlaceholder,
                    explorerFragment,
                    "explorer-fragment"
                )
                .commit();
        }

        // is two-pane if layout has an editor placeholder
        twoPane = (findViewById(R.id.fragmentPlaceholder) != null);

        // set color for drawer divider only for two pane mode
        if (twoPane) {
            // Relies on every two-pane layout having paneDivider.
            findViewById(R.id.paneDivider).setBackgroundColor(
                AppSettings.getPrimaryColor(this)
            );
        }

        // set toolbar as an action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // navigation drawer require additional settings for toggle
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Layouts without drawer_layout get no drawer toggle and no drawer listener.
        if (drawer != null) {
            ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close
            );
            drawer.addDrawerListener(toggle);
            toggle.syncState();
            drawer.addDrawerListener(drawerListener);
        }

        UiHelper.disablePermanentMenuKey(this);

        // theme for restart control after settings change
        initialThemeId = AppSettings.getAppTheme(this);

        // show rate\feedback dialog if needed
        AppRater.checkAndShow(this);

        // init explorer
        explorerFragment.setCurrentPath(explorerFragment.getRootPath());

        // set design navigation view
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        if (navigationView != null)
        {
            // create listener
            navigationView.setNavigationItemSelectedListener(this);
            // get header and set background
            LinearLayout navHeader = (LinearLayout) navigationView.getHeaderView(0);
            // The gradient runs from the accent colour at the bottom to primary dark at the top.
            if (navHeader != null)
            {
                // set gradient for header background
                int gradientColors[] = new int[] {
                    AppSettings.getAccentColor(this),
                    AppSettings.getPrimaryDarkColor(this)
                };
                GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradientColors);
                // apply it
                UiHelper.setViewBackground(navHeader, gradientDrawable);
            }
        }

        // configure floating menu
        floatingMenu = new ActionBarPanel(MainActivity.this);
        floatingMenu.setShowText(false);
        floatingMenu.setColor(AppSettings.getPrimaryColor(this));
        floatingMenu.setOnButtonClickListener(menuButtonListener);

        // Button ids must match the cases in menuButtonListener. They are not entity types: 3
        // opens type 8 and 4 opens type 16.
        floatingMenu.addButton(1, R.string.action_add_note,  R.drawable.icon_menu_text);
        floatingMenu.addButton(2, R.string.action_add_list,  R.drawable.icon_menu_list);
        floatingMenu.addButton(3, R.string.action_add_card,  R.drawable.icon_menu_card);
        floatingMenu.addButton(4, R.string.action_add_table,  R.drawable.icon_menu_table);

        floatingMenu.attach(this, getTitle().toString());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; add items to the action bar if it is present.
        if (floatingMenu.isActive()) {
            // While the floating menu is active, menu_main_notes is inflated in place of
            // menu_main.
            getMenuInflater().inflate(R.menu.menu_main_notes, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }

        // save menu for explorer
        optionsMenu = menu;

        // optionsMenu is kept so later sort and trash changes can update it without inflating
        // again.
        refreshMenuState();
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        Log.d(TAG, "################### onNewIntent() ##########################");

        // open requested file
        handleOpenEntityIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // if user chosen action_add
        switch (item.getItemId())
        {
            case R.id.action_submenu_close:
                // if it open
                floatingMenu.hide();
                break;
            case R.id.action_add:
                floatingMenu.initButtons();
                break;
            case R.id.action_empty_trash_bin:
                explorerFragment.emptyTrash();
                break;

            case R.id.action_sort_text_down:
                // The item is checked directly here, because refreshMenuState is not called after
                // a sort change.
                explorerFragment.setSortMode(302);
                item.setChecked(true);
                break;
            case R.id.action_sort_text_up:
                explorerFragment.setSortMode(301);
                item.setChecked(true);
                break;
            case R.id.action_sort_dt_down:
                explorerFragment.setSortMode(304);
                item.setChecked(true);
                break;
            case R.id.action_sort_dt_up:
                explorerFragment.setSortMode(303);
                item.setChecked(true);
                break;

            default:
                break;
        }

        // Every item still goes to the superclass, whose result is returned.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            // Only the first grant result is checked. An empty array, as when the request is
            // interrupted, counts as denied and ends with the storage error.
            case permissionRequestCode: {
                boolean isGranted = false;
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    isGranted = true;
                    // re-check home dir and reload
                    explorerFragment.checkHomeAndReload();
                }
                // show alert error if not granted
                if (!isGranted) {
                    showStorageError();
                }
                break;
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Only the first resume may ask for permission. Later ones reload only when permission is
        // already granted, so a refusal is not asked again on each return.
        if (firstResume) {
            checkStoragePermission();
        } else {
            if (UiHelper.hasStoragePermission(this)) {
                explorerFragment.reload();
            }
        }
        // Cleared before the intent check. That check runs on every resume and does nothing once
        // "open_entity" has been removed.
        firstResume = false;
        // open requested file
        handleOpenEntityIntent(getIntent());
    }
}
