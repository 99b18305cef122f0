/*
 * Edits a dated card made of a title, a body, and a date and time that are set through picker
 * dialogs rather than typed. onCreateView styles the four fields from AppSettings and posts the
 * base class loader. The loader fills the fields through loadFromArguments or loadContent, which
 * build a DatedNoteFile. The shared calendar carries the card's date from loading through the
 * pickers to saveContent, which parses the shown date and time back into it before writing.
 * textWatcher on all four fields sets contentChanged, which, with the entity's dirty flag, decides
 * whether a save happens.
 */
package ru.net.dravetec.TinyNotepad.Editor.CardEditor;

import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import ru.net.dravetec.TinyNotepad.Editor.EditorFragment;
import ru.net.dravetec.TinyNotepad.Settings.AppSettings;
import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.TinyNotepad.Utils.dialogs.MessageDialog;
import ru.net.dravetec.TinyNotepad.Widget.WidgetProvider;
import ru.net.dravetec.TinyNotepad.model.DatedNoteFile;
import ru.net.dravetec.TinyNotepad.model.PlainNoteFile;
import ru.net.dravetec.tinynotepad.R;

public class CardEditorFragment extends EditorFragment<DatedNoteFile> {

    private static final String TAG = CardEditorFragment.class.getSimpleName();
    /**
     * CardActivity looks the fragment up by this tag to reuse it after recreation.
     */
    public static String FRAGMENT_TAG = "card-fragment";
    private EditText titleText;
    private EditText bodyText;
    /**
     * Starts at the current time. loadContent replaces it with the file's last-modified time for a
     * card with content, and the pickers and saveContent update it.
     */
    private Calendar calendar = Calendar.getInstance();
    private TextView dateText;
    private TextView timeText;

    public static CardEditorFragment newInstance(String path, String fileName, String secret) {
        CardEditorFragment fragment = new CardEditorFragment();
        fragment.setArguments(EditorFragment.createArgs(path, fileName, secret));
        return fragment;
    }

    private void showDatePicker() {
        new MessageDialog()
                .requestDate(context, calendar.getTime())
                .setPositiveCallback(dialog -> {
                    // The calendar changes only when the dialog is confirmed. The new label text
                    // then fires textWatcher, so the card counts as edited.
                    dialog.applyDateTo(calendar);
                    dateText.setText(dialog.getDateText());
                }).showDialog();
    }

    private void showTimePicker() {
        new MessageDialog()
                .requestTime(context, calendar.getTime())
                .setPositiveCallback(dialog -> {
                    // Like the date picker, confirming writes to both the shared calendar and the
                    // label, and the label change sets contentChanged.
                    dialog.applyTimeTo(calendar);
                    timeText.setText(dialog.getTimeText());
                }).showDialog();
    }

    /**
     * Saves first, then writes a plain note beside the card, deletes the card file and gives the
     * note its file name. Title, password and encryption are carried over, and the pinned flag
     * becomes the synced flag. The note text is getContent(), so the time and date line becomes
     * part of it. If the write fails the card file stays, and any failure gives false.
     */
    private boolean convertToNote() {
        saveContent();
        PlainNoteFile noteFile = new PlainNoteFile(entity.getTitle(), null, entity.getPassword());
        noteFile.setEncrypted(entity.isEncrypted());
        noteFile.setClassified(entity.isClassified());
        noteFile.setContent(getContent());
        return noteFile.saveOver(entity.getFileName());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.inflateLayout(inflater, container, R.layout.fragment_card);

        titleText = (EditText) view.findViewById(R.id.cardTitleText);
        bodyText = (EditText) view.findViewById(R.id.cardBodyText);
        dateText = (TextView) view.findViewById(R.id.cardDateText);
        timeText = (TextView) view.findViewById(R.id.cardTimeText);


        titleText.setBackgroundColor(AppSettings.getTransparentColor(context));
        bodyText.setBackgroundColor(AppSettings.getTransparentColor(context));
        dateText.setBackgroundColor(AppSettings.getTransparentColor(context));
        timeText.setBackgroundColor(AppSettings.getTransparentColor(context));
        // Null key listeners stop typing into the date and time fields, which leaves the click
        // listeners below as the only way to change them.
        dateText.setKeyListener(null);
        timeText.setKeyListener(null);

        titleText.setTextColor(AppSettings.getTextPrimaryColor(context));
        titleText.addTextChangedListener(textWatcher);
        bodyText.addTextChangedListener(textWatcher);
        dateText.addTextChangedListener(textWatcher);
        timeText.addTextChangedListener(textWatcher);

        View divider = view.findViewById(R.id.headDivider);
        divider.setBackgroundColor(AppSettings.getPrimaryColor(context));
        divider = view.findViewById(R.id.footerDivider);
        divider.setBackgroundColor(AppSettings.getPrimaryColor(context));

        Typeface typeface = AppSettings.getEditorTypeface(context);
        if (typeface != null) {
            titleText.setTypeface(typeface);
            bodyText.setTypeface(typeface);
            dateText.setTypeface(typeface);
            timeText.setTypeface(typeface);
        }
        int fontSize = AppSettings.getEditorFontSize(context);
        // The title is drawn two units larger than the other fields, so a setting of 14 gives 16
        // for the title and 14 elsewhere.
        titleText.setTextSize(fontSize + 2);
        bodyText.setTextSize(fontSize);
        dateText.setTextSize(fontSize);
        timeText.setTextSize(fontSize);

        // Loading is posted to the body view's queue so it runs after onCreateView returns and
        // every field reference above is set, since loadContent writes to all four fields.
        bodyText.post(loader);

        dateText.setOnClickListener(v -> showDatePicker());
        timeText.setOnClickListener(v -> showTimePicker());
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_editor_card, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    protected void setEditMode(boolean editMode) {
        super.setEditMode(editMode);
        // Only title and body follow edit mode; date and time stay clickable in either mode.
        titleText.setEnabled(editMode);
        bodyText.setEnabled(editMode);
        if (editMode) {
            // The keyboard is requested 200 ms later, once the body field has been enabled.
            UiHelper.setSoftKeyboardVisibleDelayed(context, bodyText, true, 200);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base class handles copy, edit and share first, and only an item it leaves unhandled
        // is checked for conversion. After a successful conversion the host is told to open entity
        // type 1 with the card's title and file name, and EditorActivity finishes itself on that
        // call.
        if (!super.handleMenuAction(item)) {
            if (item.getItemId() == R.id.action_convert_to_note) {
                if (convertToNote() && listener != null) {
                    listener.onEntityChanged(1, entity.getTitle(), entity.getFileName());
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void loadFromArguments() {
        // The arguments field wins over getArguments(). A missing secret falls back to the master password.
        Bundle args = arguments == null ? getArguments() : arguments;
        // requireNonNull makes a missing bundle fail here with a NullPointerException instead of
        // later.
        String path = Objects.requireNonNull(args).getString("path");
        String fileName = Objects.requireNonNull(args).getString("filename");
        String password = Objects.requireNonNull(args).getString("secret");
        if (password == null) {
            password = AppSettings.getMasterPassword(context);
        }


        loadContent(path, fileName, password);
    }

    @Override
    protected String getContent() {
        // Builds the text used by copy, share and conversion: the title line, the body line, then
        // the time text, a space and the date text. For example, title "A" and body "B" give
        // "A\nB\n" followed by the time and date.
        return titleText.getText().toString() + "\n" +
                bodyText.getText().toString() + "\n" +
                timeText.getText().toString() + " " + dateText.getText().toString();
    }

    @Override
    protected void loadContent(String path, String fileName, String secret) {
        // With neither path nor file name given, the file name comes from a non-content URI in
        // the intent.
        if (path == null && fileName == null) {
            fileName = getPathFromIntent();
        }

        Log.d(TAG, "loadContent() path = " + path + " fileName = " + fileName);

        // When no file name is found either, nothing loads and entity stays null, which
        // saveContent checks before doing anything.
        if (path != null || fileName != null) {
            entity = new DatedNoteFile(path, fileName, secret);
            // An empty new card opens straight into edit mode and takes the encryption default for
            // new notes. An empty existing file stays in view mode and keeps the current time in
            // calendar.
            if (entity.isEmpty()) {
                if (entity.isNew()) {
                    setEditMode(true);
                    entity.setEncrypted(AppSettings.isEncryptNewNotes(context));
                }
            } else {
                bodyText.setText(entity.getContent());
                // The file's last-modified time becomes the card's date and time.
                calendar.setTimeInMillis(entity.getLastModified());
            }
            titleText.setText(entity.getTitleFromFile());
            dateText.setText(TimeFormats.formatLongDate(calendar.getTime()));
            timeText.setText(TimeFormats.formatClockTime(calendar.getTime()));

            // The setText calls above fired textWatcher, and markSaved clears that flag so a fresh
            // load does not count as an edit.
            super.markSaved();
        }
    }

    @Override
    public boolean isContentEmpty() {
        // Date and time are not checked, so a card holding only its date and time text counts as
        // empty.
        return bodyText.getText().toString().isEmpty() && titleText.getText().toString().isEmpty();
    }

    @Override
    protected void saveContent() {
        if (entity == null) {
            return;
        }

        // Nothing is written unless the entity is dirty or a field was edited since the last load
        // or save.
        if (!entity.isDirty() && !contentChanged) {
            return;
        }

        // The shown labels are parsed back into calendar, so the saved time is whatever the date
        // and time fields display.
        Date date = TimeFormats.parseDateTime(dateText.getText().toString(), timeText.getText().toString());
        calendar.setTime(date);
        String body = bodyText.getText().toString();
        if (contentChanged) {
            entity.setDirty(true);
        }
        boolean isNotefileNew = entity.isNew();
        // A new card with an empty body is never written, even if it has a title. contentChanged
        // stays set, so the next save tries again.
        if (body.isEmpty() && isNotefileNew) {
            return;
        }

        if (entity.saveEdited(context, titleText.getText().toString(), body, calendar.getTimeInMillis())) {
            if (entity.isDirty() || contentChanged) {
                // A new card reports the "path" argument through onEntityCreated. Existing cards
                // refresh their widgets instead.
                if (isNotefileNew && listener != null) {
                    listener.onEntityCreated(Objects.requireNonNull(getArguments()).getString("path"));
                } else {
                    WidgetProvider.refreshWidgets(context, entity.getFileName());
                }

                UiHelper.showShortToast(context, R.string.toast_saved);
            }
            // Both flags are reset only after a successful write, so a failed save is retried on
            // the next call from onPause or leaveEditMode.
            contentChanged = false;
            entity.setDirty(false);
        } else {
            UiHelper.showShortToast(context, R.string.toast_not_saved);
        }
    }
}
