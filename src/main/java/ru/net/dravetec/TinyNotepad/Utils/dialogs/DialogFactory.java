/*
 * Builds preconfigured MessageDialog instances for the editors: a width picker, a text edit box,
 * an item editor whose layout depends on the editor kind, and an add-row form for tables. Each
 * method creates a dialog, fills it through a request call, attaches the callbacks and returns it
 * unshown, so the caller still has to call showDialog. Callbacks receive the dialog and read the
 * user's input back through its getters.
 */
package ru.net.dravetec.TinyNotepad.Utils.dialogs;

import android.content.Context;

import ru.net.dravetec.tinynotepad.R;

public class DialogFactory 
{
    public static MessageDialog createWidthDialog(Context context, int width,
                                                  MessageDialog.Callback okCallback)
    {
        MessageDialog dialog = new MessageDialog();
        // The seek bar starts at width, and the OK callback reads the choice with
        // getSelectedValue; with no negative callback, Cancel simply closes the dialog.
        dialog.requestSizeResource(context, R.string.dialog_title_select_width, width)
              .setPositiveCallback(okCallback);
        return dialog;
    }

    public static MessageDialog createEditDialog(Context context,
                                                 String data,
                                                 MessageDialog.Callback okCallback,
                                                 MessageDialog.Callback cancelCallback)
    {
        MessageDialog dialog = new MessageDialog();
        // false keeps the field as ordinary visible text, not a password field.
        dialog.requestTextResource(context, R.string.dialog_title_item_edit, data, false)
                .setPositiveCallback(okCallback)
                .setNegativeCallback(cancelCallback);
        return dialog;
    }

    public static MessageDialog createItemDialog(Context context,
                                                 boolean isList,
                                                 String text,
                                                 String headerText,
                                                 MessageDialog.Callback okCallback,
                                                 MessageDialog.Callback cancelCallback)
    {
        MessageDialog dialog = new MessageDialog();

        // A list item gets one text field and one at-top checkbox; any other item also gets a
        // second field filled from headerText and a span-columns checkbox that hides that field
        // when checked. Both boxes start unchecked.
        if (isList)
        {
            dialog.requestTextWithCheckboxResource(context, R.string.dialog_title_item_edit, text,
                    R.string.dialog_message_at_top, false);
        }
        else
        {
            dialog.requestTwoTextsWithCheckboxesResource(context, R.string.dialog_title_item_edit,
                    text, headerText,
                    R.string.dialog_message_at_top, R.string.dialog_message_span_columns,
                    false, false);
        }

        dialog.setPositiveCallback(okCallback)
              .setNegativeCallback(cancelCallback);
        return dialog;
    }

    // create dialog to add table row
    public static MessageDialog createAddRowDialog(Context context, boolean placeAtTop,
                                                 MessageDialog.Callback okCallback,
                                                 MessageDialog.Callback cancelCallback)
    {
        MessageDialog dialog = new MessageDialog();
        // Both text fields start empty, and only the at-top checkbox is preset, from placeAtTop.
        dialog.requestTwoTextsWithCheckboxesResource(context, R.string.dialog_title_add_row,
                null, null, R.string.dialog_message_at_top,
                R.string.dialog_message_span_columns,
                placeAtTop, false)
              .setPositiveCallback(okCallback).setNegativeCallback(cancelCallback);
        return dialog;
    }
}
