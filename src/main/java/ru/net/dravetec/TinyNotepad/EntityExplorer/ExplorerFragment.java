package ru.net.dravetec.TinyNotepad.EntityExplorer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.net.dravetec.TinyNotepad.MainActivity;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.TinyNotepad.model.NoteFile;
import ru.net.dravetec.TinyNotepad.model.NoteFiles;
import ru.net.dravetec.tinynotepad.R;

/**
 * Explorer screen fragment.
 */
public class ExplorerFragment extends Fragment {

  /**
   * Sort mode codes as read by the comparator in loadPath: 302 is name descending, 303 date,
   * 304 date descending, and any other value sorts by name.
   */
  private static final String TAG = ExplorerFragment.class.getSimpleName();

  private String rootPath;
  private String currentPath;
  private String trashPath;
  private boolean inTrash;
  private int sortMode = 301; // sort by name
  private ListView listView;

  private String hardTitle = null; // if set constrains title in the action bar. Title of the action bar not dynamic in this case.
  private String secret = null; // secret used to open note files
  private boolean canSelect = false;
  private boolean showDatetime = true; // display timestamp
  private boolean shortCard = false; // use short item card

  private ExplorerEntry selectedItem;
  private FileActions fileActions;
  private Bundle arguments = new Bundle();

  private ExplorerListener listener;

  private Context context;

  public ExplorerFragment() {
    // Required empty public constructor
  }

  /**
   * Use this factory method to create a new instance of this fragment.
   *
   * @return A new instance of fragment ExplorerFragment.
   */
  public static ExplorerFragment newInstance() {
    return new ExplorerFragment();
  }

  /**
   * Проверяет, не является ли файл зашифрованным или защищенным грифом. В таких случаях
   * пользователь должен ввести мастер-пароль, только после этого будет выполнено действие над файлом.
   *
   * @param item Указатель на пункт меню, взятый из контекстного меню файла по нажатию и удержанию.
   */
  private void checkPasswordThen(final MenuItem item) {

    // If it's Trash bin then ask nothing
    if (isInTrash()) {
      handleMenuItem(item);
      return;
    }

    // The condition below groups as classified || (directory && encrypted path), because && binds
    // tighter than ||. A classified entry always prompts, a directory prompts only when its path
    // counts as encrypted, and anything else runs straight away.
    final ExplorerEntry entry = getSelectedItem();

    // Check if is encrypted independent of setting (kind 2 is a directory)
    if (entry.isClassified()  ||  entry.getKind() == 2  &&  NoteFiles.containsClassified(entry.getPath())) {

      final MessageDialog dialog = new MessageDialog();
      dialog.setPositiveCallback(d -> {
        String inputPassword = d.getInputText();
        // The typed text must equal the stored master password exactly. On a mismatch only a toast
        // is shown and the menu action is dropped.
        if (inputPassword.equals(AppSettings.getMasterPassword(context))) {

          handleMenuItem(item);

        } else {
          UiHelper.showLongToast(context, R.string.error_wrong_password);
        }
      }).requestTextResource(context, R.string.dialog_title_password, null, true);
      dialog.showDialog();
      return;
    }

    // Not encrypted by name and not in Trash bin

    handleMenuItem(item);
  }

  /**
   * Load files sorted by the current sort mode.
   *
   * @param path File system path from which to load files.
   */
  public void loadPath(String path) {

    // Fallback to root if nothing passed
    currentPath = (path == null || path.isEmpty()) ? rootPath : path;

    // Reaching the home root always leaves Trash mode. This is how the ".." item of the Trash root
    // returns home: its null path falls back to rootPath above.
    if (currentPath.equals(rootPath)) {
      inTrash = false;
    }

    // The navigation bound is the Trash root while browsing the bin, otherwise home. No upper item
    // is added at the bound except in the Trash root.
    String boundPath = (inTrash) ? trashPath : rootPath;

    // Only directories and ".cbt" files are listed, and names starting with a dot are skipped
    // below.
    List<ExplorerEntry> fileList = new ArrayList<>();

    // Read directory files and directories
    File[] allFiles = new File(currentPath).listFiles(pathname -> (pathname.getName().endsWith(".cbt")  ||  pathname.isDirectory()));

    // File.listFiles returns null when the path is not a readable directory. The previous list and
    // title then stay, although currentPath already holds the new path.
    if (allFiles == null)
      return;

    for (File item: allFiles) {

      // Skip hidden files and folders
      if (item.getName().startsWith("."))
        continue;

      ExplorerEntry entry;

      if (item.isDirectory()) {
        entry = new ExplorerEntry(item.getName(), new Date(item.lastModified()), item.getAbsolutePath(), (byte) 2);
      } else {

        // Each note file is opened with the secret taken from the arguments, and its entry is
        // built from the note rather than from the bare File.
        final NoteFile note = NoteFile.create(currentPath, item.getAbsolutePath(), secret);
        if (!note.isSigned()) continue;

        entry = new ExplorerEntry(note);
      }

      fileList.add(entry);
    }

    // The ".." item is inserted after sorting, at index 0, so it stays on top in every sort mode.
    Collections.sort(fileList, (first, second) -> {
      switch (sortMode) {

        case 302:
          return first.compareByNameDesc(second);

        case 303:
          return first.compareByDate(second);

        case 304:
          return first.compareByDateDesc(second);

        default:
          return first.compareByName(second);
      }
    });

    String title;

    // The host context is cast here, and listView is used below. loadPath therefore needs a
    // host of that type and a created view.
    final android.support.v7.app.ActionBar actionBar = ((AppCompatActivity) context).getSupportActionBar();

    // Check whether it home directory or not
    if (currentPath.equals(boundPath)) {
      if (inTrash) {
        title = (hardTitle == null) ? getResources().getString(R.string.action_trash_bin) : hardTitle;
        // In the Trash root the upper item carries a null path. Loading it falls back to rootPath
        // and clears inTrash.
        fileList.add(0, new ExplorerEntry("..", null, null, (byte) 8));
      } else {
        title = (hardTitle == null) ? getResources().getString(R.string.app_name) : hardTitle;
      }
    } else {

      // Add upper navigation item
      int idx = currentPath.lastIndexOf(File.separator);
      // An idx of 0 means the parent is the filesystem root, as in "/notes", so no upper item is
      // offered.
      if (idx > 0) {
        fileList.add(0, new ExplorerEntry("..", null, currentPath.substring(0, idx), (byte) 8));
      }

      // Example: "/sdcard/Notes/Work" gives the parent "/sdcard/Notes" and the title "Work". In
      // Trash, or with a hard title, the title is hardTitle, which may be null.
      title = (inTrash || hardTitle != null) ? hardTitle : currentPath.substring(idx + 1);
    }

    // A null or empty title leaves the action bar title as it was.
    if (title != null && ! title.isEmpty()) {
      if (actionBar != null)
        actionBar.setTitle(title);
    }

    final ExplorerAdapter adapter = new ExplorerAdapter(context, fileList, showDatetime, shortCard);
    listView.setAdapter(adapter);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    View view = inflater.inflate(R.layout.fragment_explorer, container, false);

    listView = (ListView) view.findViewById(R.id.explorerListView);

    listView.setOnItemClickListener((parent, itemView, position, id) -> {
      ExplorerAdapter adapter = (ExplorerAdapter) listView.getAdapter();
      // Directories (kind 2) and the ".." item (kind 8) navigate. The selection highlight and the
      // listener call still follow for the same position.
      ExplorerEntry entity = adapter.getEntity(position);

      // Navigate into directory or upper item
      if (entity != null  &&  (entity.getKind() == 2  ||  entity.getKind() == 8)) {
        loadPath(entity.getPath());
      }

      if (canSelect) {
        adapter.setSelectedPosition(position);
        adapter.notifyDataSetChanged();
      }

      // Notify callers
      if (listener != null)
        listener.onItemClick(entity, position);
    });

    listView.setLongClickable(true);
    listView.setOnItemLongClickListener((parent, itemView, position, id) -> {

      ExplorerEntry entity = ((ExplorerAdapter) listView.getAdapter()).getEntity(position);

      // First check whether callers want to process context menu
      if (listener != null)
        listener.onItemLongClick(entity, position);

      // The long-pressed entry becomes the one FileActions works on through getSelectedItem.
      selectedItem = (ExplorerEntry) listView.getAdapter().getItem(position);
      if (selectedItem.getKind() == 8)
        return true;

      // In selection mode menu will not show, just highlight the item
      if (canSelect) {
        ((ExplorerAdapter) listView.getAdapter()).setSelectedPosition(position);
        return false;
      }

      ExplorerContextMenu menu = new ExplorerContextMenu(context, getSelectedItem());

      // Inside the Trash bin a separate menu is used, with restore and permanent delete.
      int menuId = (isInTrash()) ? R.menu.menu_trash_bin_context : R.menu.menu_explorer_context;
      menu.showPopup(menuId, itemView, new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
          // Every menu choice passes the password check before handleMenuItem runs.
          checkPasswordThen(menuItem);
          return true;
        }
      });

      return true;
    });

    registerForContextMenu(listView);

    // The setting is used as the divider height in pixels. The colour is applied only when it is
    // positive, and 0 hides the dividers.
    int dividerHeight = AppSettings.getListDividerHeight(context);
    if (dividerHeight > 0) {
      listView.setDivider(new ColorDrawable(AppSettings.getPrimaryColor(context)));
    }
    listView.setDividerHeight(dividerHeight);

    // Restore previously stored path
    if (savedInstanceState != null  &&  savedInstanceState.containsKey("current-path")) {
      // This uses the same key that onSaveInstanceState writes, so the path survives recreation. Root and
      // Trash state are not restored here.
      currentPath = savedInstanceState.getString("current-path");
    }

    return view;
  }

  /**
   * Callback invoked when fragment first attached to host activity.
   *
   * @param context Host activity providing this fragment.
   */
  @Override
  public void onAttach(Context context) {

    super.onAttach(context);

    this.context = context;

    // Notify host activity
    if (context instanceof ExplorerListener) {
      // A host that does not implement ExplorerListener fails at attach time.
      this.listener = (ExplorerListener) context;
    } else {
      throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
    }

    // FileActions gets a null activity for a host that is not a MainActivity. Its actions use the
    // activity, so they need a MainActivity host.
    fileActions = FileActions.init((context instanceof MainActivity)? (MainActivity) context: null, this);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    // The root falls back from the home dir setting to external storage, and finally to the
    // filesystem root. rootPath is never null afterwards.
    rootPath = AppSettings.getHomeDir(context);
    if (rootPath == null  ||  rootPath.isEmpty()) rootPath = AppSettings.getExternalStoragePath();
    if (rootPath == null) rootPath = File.separator;
    trashPath = AppSettings.getTrashDir(context);

    inTrash = false;

    sortMode = AppSettings.getExplorerSortOrder(context);
  }

  public ExplorerFragment hideDatetime() {
    // Builder options are only written into the arguments bundle. onActivityCreated reads them back under
    // the same keys, so the keys must stay in sync.
    arguments.putBoolean("show_datetime", false);
    return this;
  }

  public ExplorerFragment enableShortCard() {
    arguments.putBoolean("short_card", true);
    return this;
  }

  public void refreshDivider() {

    ExplorerStyle.createInstance(context, showDatetime, shortCard);
    // Only the height is refreshed here; the divider colour set in onCreateView is kept.
    listView.setDividerHeight(AppSettings.getListDividerHeight(context));
  }

  public String getCurrentPath() {
    return currentPath;
  }

  public String getRootPath() {
    return rootPath;
  }

  public String getTrashPath() {
    return trashPath;
  }

  public boolean isInTrash() {
    return inTrash;
  }

  public void enterTrash() {
    inTrash = true;
  }

  public void reload() {
    loadPath(currentPath);
  }

  public void loadRoot() {
    loadPath(rootPath);
  }

  public void loadTrash() {
    inTrash = true;
    loadPath(trashPath);
  }

  public boolean isTrashEmpty() {
    return FileUtils.isEmptyDirectory(trashPath);
  }

  /**
   * Navigate up one step.
   *
   * @return false if can navigate no longer, true otherwise.
   */
  public boolean navigateUp() {

    // Inside a Trash subfolder the bound is the Trash root, so going up stays within the bin until
    // its root.
    String boundPath = (inTrash) ? getTrashPath() : getRootPath();

    // First level and lower directories
    if (!currentPath.equals(boundPath)) {

      // Find slash position
      int idx = currentPath.lastIndexOf(File.separator);
      if (idx > 0) {
        loadPath(currentPath.substring(0, idx));
      }
      return true;
    }

    // Trash Bin root
    if (currentPath.equals(trashPath)) {
      inTrash = false;
      loadPath(rootPath);
      return true;
    }

    // Home directory root
    return false;
  }

  public ExplorerEntry getSelectedItem() {
    // The long-pressed entry wins. The adapter's selected entity is consulted only while nothing
    // has been long-pressed.
    if (selectedItem == null)
      selectedItem = ((ExplorerAdapter) listView.getAdapter()).getSelectedEntity();
    return selectedItem;
  }

  public int getSortMode() {
    return sortMode;
  }

  /**
   * Checks that the home directory exists and is writable and warns user otherwise, then reloads the current directory.
   */
  public void checkHomeAndReload() {

    // When the home dir is unset, checkHomeDirSet shows its own dialog and the list is still
    // reloaded. The exists and writable check runs only for a set home.
    if (fileActions.checkHomeDirSet()) {
      final File dir = new File(getRootPath());
      if (!dir.exists()  ||  !dir.canWrite()) {
        UiHelper.showMessageDialog(context, R.string.app_name, R.string.error_check_home_dir);
        return;
      }
    }
    reload();
  }

  public void emptyTrash() {
    fileActions.cleanTrash();
  }

  public ExplorerFragment setSecret(String secret) {
    arguments.putString("secret", secret);
    return this;
  }

  public ExplorerFragment build() {
    setArguments(arguments);
    return this;
  }

  public ExplorerFragment setHardTitle(String title) {
    arguments.putString("hard_title", title);
    return this;
  }

  public void setSortMode(int sortMode) {
    // The mode is persisted and the list reloaded only when the mode actually changes.
    if (sortMode != this.sortMode) {
      this.sortMode = sortMode;
      AppSettings.setExplorerSortOrder(context, this.sortMode);
      loadPath(currentPath);
    }
  }

  public ExplorerFragment setCanSelect() {
    arguments.putBoolean("can_select", true);
    return this;
  }

  /**
   * Reads options passed with the fragment arguments.
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {

    super.onActivityCreated(savedInstanceState);

    setHasOptionsMenu(true);

    Bundle extras = getArguments();
    // Each option overrides its field default only when its key is present.
    if (extras != null  &&  extras.containsKey("hard_title")) {
      hardTitle = extras.getString("hard_title");
    }
    if (extras != null  &&  extras.containsKey("can_select")) {
      canSelect = extras.getBoolean("can_select");
    }
    if (extras != null  &&  extras.containsKey("show_datetime")) {
      showDatetime = extras.getBoolean("show_datetime");
    }
    if (extras != null  &&  extras.containsKey("short_card")) {
      shortCard = extras.getBoolean("short_card");
    }
    if (extras != null  &&  extras.containsKey("secret")) {
      secret = extras.getString("secret");
    }
  }

  /**
   * This interface must be implemented by activities that contain this fragment to allow an interaction in this fragment to be communicated to the activity and potentially other fragments contained in that activity.
   */
  public interface ExplorerListener {

    void onItemClick(ExplorerEntry item, int position);

    void onItemLongClick(ExplorerEntry item, int position);
  }

  @Override
  public void onDetach() {

    super.onDetach();

    // Forget the callback
    listener = null;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    outState.putString("current-path", currentPath);
  }

  public void setCurrentPath(String path) {
    this.currentPath = path;
  }

  /**
   * Handle context menu actions for files and directories.
   *
   * @param item Context menu item.
   */
  public void handleMenuItem(final MenuItem item) {

    switch (item.getItemId()) {

      case R.id.explorer_context_item_rename:
        fileActions.renameSelected();
        break;

      case R.id.explorer_context_item_copy:
        fileActions.copySelected();
        break;

      case R.id.explorer_context_item_move:
        fileActions.moveSelected();
        break;

      // The action runs immediately when requireEncryptionAgreement returns true. Otherwise it
      // runs only from the callback passed in.
      case R.id.explorer_context_item_encrypt:
        if (AppSettings.requireEncryptionAgreement(context, dialog -> { fileActions.encryptSelected(); }))
          fileActions.encryptSelected();
        break;

      case R.id.explorer_context_item_decrypt:
        fileActions.decryptSelected();
        break;

      case R.id.explorer_context_item_classify:
        if (AppSettings.requireEncryptionAgreement(context, dialog -> { fileActions.classifySelected(); }))
          fileActions.classifySelected();
        break;

      case R.id.explorer_context_item_declassify:
        fileActions.declassifySelected();
        break;

      case R.id.explorer_context_item_delete:
        // Here delete moves into Trash when Trash is enabled. The Trash menu's own delete is
        // always permanent.
        if (AppSettings.isTrashEnabled(context)) {
          fileActions.trashSelected();
        } else {
          fileActions.deleteSelected();
        }
        break;

      case R.id.trash_bin_context_item_restore:
        fileActions.restoreSelected();
        break;

      case R.id.trash_bin_context_item_delete:
        fileActions.deleteSelected();
        break;
    }
  }

  public void setRootPath(String path) {
    this.rootPath = path;
  }

  @Override
  public void onPause() {
    super.onPause();
  }
}
