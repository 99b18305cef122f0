/*
 * Carries out the file actions picked from the explorer's context menu on the entry the
 * ExplorerFragment reports as selected: trashing, restoring, renaming, copying, moving, deleting,
 * encrypting, decrypting, classifying, declassifying and emptying the trash. Most actions share
 * one pattern: read the selected entry, list the paths under it, change the file system through
 * FileUtils, point home-screen widgets at the new paths (or mark them lost), then reload the
 * fragment. Dialog-driven actions do their work only in the dialog callback, so the method returns
 * before anything changes. The activity and fragment held here come from init, which
 * ExplorerFragment calls on attach; the activity is null unless the host is a MainActivity.
 */
package ru.net.dravetec.TinyNotepad.EntityExplorer;

import android.content.Intent;
import android.util.Log;

import java.util.List;

import ru.net.dravetec.TinyNotepad.MainActivity;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Settings.SettingsActivity;
import ru.net.dravetec.TinyNotepad.Utils.FileUtils;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;
import ru.net.dravetec.TinyNotepad.browser.FileBrowserDialog;
import ru.net.dravetec.TinyNotepad.model.ContentNoteFile;
import ru.net.dravetec.TinyNotepad.model.DatedNoteFile;
import ru.net.dravetec.TinyNotepad.model.ListNoteFile;
import ru.net.dravetec.TinyNotepad.model.NoteFile;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

/**
 * Performs file actions from Explorer screen.
 */
public class FileActions {

  /**
   * Tag for the debug log written when the settings dialog button is pressed.
   */
  private static final String TAG = FileActions.class.getSimpleName();

  /**
   * Replaced on every init call, so it holds the pair from the latest fragment attach.
   */
  private static FileActions instance;

  private MainActivity activity;
  private ExplorerFragment fragment;

  /**
   * Private, so instances are only made through init.
   */
  private FileActions(MainActivity activity, ExplorerFragment fragment) {
    this.activity = activity;
    this.fragment = fragment;
  }

  /**
   * Called from ExplorerFragment.onAttach. Each attach builds a fresh instance bound to that host
   * and fragment and returns it.
   */
  public static FileActions init(MainActivity activity, ExplorerFragment fragment) {
    instance = new FileActions(activity, fragment);
    return instance;
  }

  /**
   * Creates note file corresponding selected entry kind for proper work with it.
   *
   * @param entry Selected item entry.
   * @param dirPath Note file base path.
   * @param notePath Note file path.
   * @param password Master password.
   * @return Note file instance of the selected kind.
   */
  private NoteFile createNote(final ExplorerEntry entry, final String dirPath, final String notePath, final String password) {
    NoteFile result;
    // The entry subtype chooses the note class: 2 gives ListNoteFile, 8 DatedNoteFile, 16
    // ContentNoteFile, and any other value, for example 4, falls back to PlainNoteFile.
    switch (entry.getSubtype()) {

      case 2:
        result = new ListNoteFile(dirPath, notePath, password);
        break;

      case 8:
        result = new DatedNoteFile(dirPath, notePath, password);
        break;

      case 16:
        result = new ContentNoteFile(dirPath, notePath, password);
        break;

      default:
        result = new PlainNoteFile(dirPath, notePath, password);
        break;
    }
    return result;
  }

  /**
   * Checks whether home directory has been set, it shows dialog with suggestion otherwise.
   *
   * @return true if home directory has been set.
   */
  public boolean checkHomeDirSet() {
    // A null home returns false at once, while the dialog is still open. The user's answer arrives
    // later through the callbacks. A non-null home becomes the fragment's root and returns true.
    String homePath = AppSettings.getHomeDir(activity);
    if (homePath == null) {
      MessageDialog dialog = new MessageDialog();
      String title = activity.getResources().getString(R.string.dialog_title_check_home_dir_pref);
      String message = activity.getResources().getString(R.string.dialog_message_on_check_home_dir_pref);
      dialog.setQuestion(activity, title, message);
      dialog.setPositiveCallback(callback -> {
        Log.d(TAG, "onClick()");
        Intent intent = new Intent(activity, SettingsActivity.class);
        // The settings screen's result is delivered to the activity's onActivityResult under this
        // request code.
        activity.startActivityForResult(intent, 10171); // settings request code
      });
      // Declining stores the fragment's current root as home. onCreate derived that root from the
      // home setting, from external storage, or from the separator fallback.
      dialog.setNegativeCallback(callback -> AppSettings.setHomeDir(activity, fragment.getRootPath()));
      dialog.showDialog();
      return false;
    }

    fragment.setRootPath(homePath);

    return true;
  }

  /**
   * Move file or folder into Trash bin.
   */
  public void trashSelected() {

    // getSelectedItem uses the long-clicked entry, or asks the adapter for its selected one when
    // there is none. A null result ends the action with no message.
    ExplorerEntry entry = fragment.getSelectedItem();
    if (entry == null) return;

    String path = entry.getPath();
    // The subpaths are listed before the move, while the old tree still exists. They are needed
    // afterwards to rebuild each widget path.
    List<String> oldSubpaths = FileUtils.listFiles(path);
    // moveTo returns the item's new path, or null on failure. The trash move passes true as the
    // last argument, while restore and user moves pass false.
    String result = FileUtils.moveTo(path, fragment.getTrashPath(), true);

    if (result != null) {
      // Widgets follow moved notes. A file (kind 4) is relinked directly, and a folder (kind 2)
      // has each file under it relinked to the same place under the new folder.
      if (entry.getKind() == 4) {
        WidgetProvider.relinkWidgets(activity, path, result);  // Point widget to the new location
      } else if (entry.getKind() == 2) {
        for (String oldPath: oldSubpaths) {
          // The old folder prefix is swapped for the new one. For example, path /h/notes, result
          // /t/notes and oldPath /h/notes/a.cbt give /a.cbt, then /t/notes/a.cbt.
          String newPath = result + oldPath.substring(path.length());
          WidgetProvider.relinkWidgets(activity, oldPath, newPath);
        }
      }
      fragment.reload();
    } else {
      UiHelper.showShortToastText(activity, activity.getResources().getString(R.string.error_cant_delete) + path);
    }
  }

  /**
   * Restores file (directory) from the Trash bin to the home directory.
   */
  public void restoreSelected() {

    ExplorerEntry entry = fragment.getSelectedItem();
    if (entry == null) return;

    String oldPath = entry.getPath();
    List<String> oldSubpaths = FileUtils.listFiles(oldPath);
    // Restoring moves the item into the home root itself, not back into the folder it was trashed
    // from.
    String result = FileUtils.moveTo(oldPath, fragment.getRootPath(), false);

    if (result != null) {
      if (entry.getKind() == 4) {
        WidgetProvider.relinkWidgets(activity, oldPath, result);
      } else if (entry.getKind() == 2) {
        for (String oldSubpath: oldSubpaths) {
          String newPath = result + oldSubpath.substring(oldPath.length());
          WidgetProvider.relinkWidgets(activity, oldSubpath, newPath);
        }
      }
      fragment.reload();
      // The activity menu is refreshed after the reload because the trash contents just changed.
      activity.refreshMenuState();
    } else {
      UiHelper.showShortToastText(activity, activity.getResources().getString(R.string.error_cant_restore) + oldPath);
    }
  }

  /**
   * Renames file (directory) in the place. Invalid characters are stripped out of the name.
   */
  public void renameSelected() {

    final ExplorerEntry entry = fragment.getSelectedItem();
    if (entry == null) return;

    MessageDialog rename = new MessageDialog();
    rename.setPositiveCallback((d) -> {
      // Leading and trailing spaces are trimmed first. The regex then deletes every character
      // outside the class, so "a/b?c" becomes "abc". Input made only of stripped characters leaves
      // an empty name, and that empty name is still passed to renameFile.
      String name = d.getInputText().trim();
      name = name.replaceAll("[^a-zA-ZА-Яа-я0-9-_. ё]", "");

      String oldPath = entry.getPath();
      List<String> oldSubpaths = FileUtils.listFiles(oldPath);
      // renameFile returns the renamed path, or null on failure. Widgets are relinked with the
      // same prefix swap as in trashSelected.
      String result = FileUtils.renameFile(oldPath, name);

      if (result != null) {
        if (entry.getKind() == 4)
          WidgetProvider.relinkWidgets(activity, oldPath, result);
        else if (entry.getKind() == 2) {
          for (String oldSubpath: oldSubpaths) {
            String newPath = result + oldSubpath.substring(oldPath.length());
            WidgetProvider.relinkWidgets(activity, oldSubpath, newPath);
          }
        }
        fragment.reload();
      } else {
        UiHelper.showShortToast(activity, R.string.error_failed);
      }
    });
    // The input is prefilled with the entry's title. The rename runs only when the positive button
    // fires.
    rename.requestText(activity, activity.getResources().getString(R.string.dialog_title_rename), entry.getTitle(), false);
    rename.showDialog();
  }

  /**
   * Copies file or directory to the directory chosen by user.
   */
  public void copySelected() {

    final ExplorerEntry entry = fragment.getSelectedItem();
    if (entry == null) return;

    FileBrowserDialog browser = new FileBrowserDialog();
    // The directory browser receives the home root for both path arguments. The chosen target
    // arrives in the OK listener.
    browser.forDirectory(activity, fragment.getRootPath(), fragment.getRootPath(), null);
    browser.setOnOkListener(targetPath -> {

      final String oldPath = entry.getPath();
      // The subpaths are captured before copying so that each one can be mapped to its counterpart
      // inside the copy.
      List<String> oldSubpaths = FileUtils.listFiles(oldPath);

      String result = FileUtils.copyInto(oldPath, targetPath);

      if (result != null) {
        // copyInto gives the target folder; the copy is the item's name in it.
        String copied = FileUtils.joinWithFileName(oldPath, result);
        // Widgets are repointed at the copy, not left on the original. For example, /h/a.cbt
        // copied into /h/x relinks to /h/x/a.cbt.
        if (entry.getKind() == 4)
          WidgetProvider.relinkWidgets(activity, oldPath, copied);
        else if (entry.getKind() == 2) {
          for (String oldSubpath: oldSubpaths) {
            String newPath = copied + oldSubpath.substring(oldPath.length());
            WidgetProvider.relinkWidgets(activity, oldSubpath, newPath);
          }
        }
        fragment.reload();
        UiHelper.showShortToast(activity, R.string.toast_copied);
      } else {
        UiHelper.showShortToast(activity, R.string.error_failed);
      }
    });

    browser.showDialog();
  }

  /**
   * Moves selected file or directory to the location to be chosen by user into _any_ place within home directory (even closer or deeper).
   */
  public void moveSelected() {

    final ExplorerEntry entry = fragment.getSelectedItem();
    if (entry == null) return;

    FileBrowserDialog browser = new FileBrowserDialog();
    browser.forDirectory(activity, fragment.getRootPath(), fragment.getRootPath(), null);
    browser.setOnOkListener(targetPath -> {

      final String oldPath = entry.getPath();
      List<String> oldSubpaths = FileUtils.listFiles(oldPath);

      // For a move, the returned value is already the item's new path, so no file-name join is
      // needed as in copySelected.
      String result = FileUtils.moveTo(oldPath, targetPath, false);

      if (result != null) {
        if (entry.getKind() == 4)
          WidgetProvider.relinkWidgets(activity, oldPath, result);
        else if (entry.getKind() == 2) {
          for (String oldSubpath: oldSubpaths) {
            String newPath = result + oldSubpath.substring(oldPath.length());
            WidgetProvider.relinkWidgets(activity, oldSubpath, newPath);
          }
        }
        fragment.reload();
        UiHelper.showShortToast(activity, R.string.toast_moved);
      } else {
        UiHelper.showShortToast(activity, R.string.error_failed);
      }
    });

    browser.showDialog();
  }

  /**
   * Deletes selected file or directory completely.
   */
  public void deleteSelected() {

    final ExplorerEntry entity = fragment.getSelectedItem();
    if (entity == null) return;

    int kind = entity.getKind();
    // Only files (kind 4) and folders (kind 2) can be deleted. Any other kind, such as the ".."
    // entry (kind 8), returns without a dialog.
    if (kind != 4  &&  kind != 2)
      return;

    String title = activity.getResources().getString(
        (kind == 2) ? R.string.dialog_title_delete_folder : R.string.dialog_title_delete_file);

    MessageDialog dialog = new MessageDialog();
    String message = activity.getResources().getString(R.string.dialog_message_on_delete);
    dialog.setQuestion(activity, title + ": " + entity.getTitle(), message);
    dialog.setPositiveCallback(callback -> {

      String path = entity.getPath();
      List<String> oldSubpaths = FileUtils.listFiles(path);

      // After a successful delete, widgets bound to the removed file, or to each file listed under
      // the removed folder, are shown as lost.
      if (FileUtils.deleteFile(path)) {
        if (kind == 4)
          WidgetProvider.showLostWidgets(activity, path);
        else {
          for (String oldSubpath: oldSubpaths)
            WidgetProvider.showLostWidgets(activity, oldSubpath);
        }
        fragment.reload();
        // The menu is refreshed only when deleting inside the trash, since that can change whether
        // the trash is empty.
        if (fragment.isInTrash())
          activity.refreshMenuState();
      } else {
        UiHelper.showShortToastText(activity, activity.getResources().getString(R.string.error_cant_delete) + path);
      }
    });
    dialog.showDialog();
  }

  /**
   * Encrypts selected file with master password. Ignores folders.
   */
  public void encryptSelected() {

    final ExplorerEntry entry = fragment.getSelectedItem();
    // The action runs only for files (kind 4). Folders and a missing selection are ignored without
    // a message.
    if (entry == null  ||  entry.getKind() != 4) return;

    String masterPassword = AppSettings.getMasterPassword(activity);
    // A null, empty or whitespace-only master password stops the action with a long toast before
    // any note is built.
    if (masterPassword == null  ||  masterPassword.trim().isEmpty()) {
      UiHelper.showLongToastText(activity, activity.getResources().getString(R.string.error_no_master_password));
      return;
    }

    // The note's base directory is the fragment's current folder, and the note is opened with the
    // master password.
    NoteFile note = createNote(entry, fragment.getCurrentPath(), entry.getPath(), masterPassword);

    int resId;

    // A note that is already encrypted is reported and not saved again. Otherwise the flag is set
    // and the note saved, and the list reloads only when the save succeeds.
    if (note.isEncrypted()) {
      resId = R.string.error_already_encrypted;
    } else {
      note.setEncrypted(true);
      if (note.save()) {
        fragment.reload();
        resId = R.string.toast_note_encrypted;
      } else {
        resId = R.string.error_note_encryption;
      }
    }

    UiHelper.showShortToast(activity, resId);
  }

  /**
   * Decrypts selected file with master password. Ignores folders.
   */
  public void decryptSelected() {

    final ExplorerEntry entry = fragment.getSelectedItem();
    if (entry == null  ||  entry.getKind() != 4) return;

    String masterPassword = AppSettings.getMasterPassword(activity);
    if (masterPassword == null  ||  masterPassword.trim().isEmpty()) {
      UiHelper.showLongToastText(activity, activity.getResources().getString(R.string.error_no_master_password));
      return;
    }

    NoteFile note = createNote(entry, fragment.getCurrentPath(), entry.getPath(), masterPassword);

    int resId;

    // This mirrors encryptSelected: only an encrypted note is rewritten, and the list reloads only
    // after a successful save.
    if (note.isEncrypted()) {

      note.setEncrypted(false);
      if (note.save()) {
        fragment.reload();
        resId = R.string.toast_note_decrypted;
      } else {
        resId = R.string.error_note_decryption;
      }
    } else {
      resId = R.string.error_not_encrypted;
    }

    UiHelper.showShortToast(activity, resId);
  }

  /**
   * Classify the selected file with master password.
   * Ignores folders.
   */
  public void classifySelected() {

    final ExplorerEntry entry = fragment.getSelectedItem();
    if (entry == null  ||  entry.getKind() != 4) return;

    String masterPassword = AppSettings.getMasterPassword(activity);
    if (masterPassword == null  ||  masterPassword.trim().isEmpty()) {
      UiHelper.showLongToastText(activity, activity.getResources().getString(R.string.error_no_master_password));
      return;
    }

    NoteFile note = createNote(entry, fragment.getCurrentPath(), entry.getPath(), masterPassword);

    int resId;

    // The list reloads after saving. A failed save is reported as such.
    if (!note.isClassified()) {
      note.setClassified(true);
      boolean saved = note.save();
      fragment.reload();
      resId = saved ? R.string.toast_note_classified : R.string.error_failed;
    } else {
      resId = R.string.error_already_classified;
    }

    UiHelper.showShortToast(activity, resId);
  }

  /**
   * Declassify selected file with master password.
   * Ignores folders.
   */
  public void declassifySelected() {

    final ExplorerEntry entry = fragment.getSelectedItem();
    if (entry == null  ||  entry.getKind() != 4) return;

    String masterPassword = AppSettings.getMasterPassword(activity);
    if (masterPassword == null  ||  masterPassword.trim().isEmpty()) {
      UiHelper.showLongToastText(activity, activity.getResources().getString(R.string.error_no_master_password));
      return;
    }

    NoteFile note = createNote(entry, fragment.getCurrentPath(), entry.getPath(), masterPassword);

    int resId;

    // This is the inverse of classifySelected: only a note for which isClassified is true is
    // rewritten.
    if (note.isClassified()) {
      note.setClassified(false);
      // Unlike encryption, the list reloads whether or not the save succeeded. Only the toast
      // depends on the result.
      boolean saved = note.save();
      fragment.reload();
      resId = saved ? R.string.toast_note_declassified : R.string.error_failed;
    } else {
      resId = R.string.error_not_classified;
    }

    UiHelper.showShortToast(activity, resId);
  }

  /**
   * Asks for confirmation first. On yes, it deletes everything under the trash folder, marks
   * widgets for the removed files as lost, reloads the trash view, refreshes the menu and removes
   * the editor fragments. On failure it shows a toast and leaves the view as it is.
   */
  public void cleanTrash() {

    MessageDialog dialog = new MessageDialog();
    String title = activity.getResources().getString(R.string.dialog_title_clean_trash_bin);
    String message = activity.getResources().getString(R.string.dialog_message_on_clean_trash_bin);
    dialog.setPositiveCallback(callback -> {

      // Remove all files and folders
      List<String> oldPaths = FileUtils.listFiles(fragment.getTrashPath());
      if (FileUtils.deleteContents(fragment.getTrashPath())) {

        for (String oldPath: oldPaths)
          WidgetProvider.showLostWidgets(activity, oldPath);

        // loadTrash sets the in-trash flag itself before loading, so the view stays in the trash
        // even if the flag was changed in the meantime.
        fragment.loadTrash();
        activity.refreshMenuState();
        activity.removeEditorFragments();
      } else
        UiHelper.showShortToastText(activity, activity.getResources().getString(R.string.error_cant_clean_trash_bin));
    });
    dialog.setQuestion(activity, title, message);
    dialog.showDialog();
  }
}
