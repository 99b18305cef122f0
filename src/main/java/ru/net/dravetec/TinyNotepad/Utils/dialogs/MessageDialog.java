/*
 * A reusable DialogFragment that is configured by chained set and request calls before showDialog
 * is called. Those calls store the context, title, message, an inflated content view with its
 * input widgets, button flags, labels and callbacks in fields. onCreateDialog later turns that
 * state into an AlertDialog. Button callbacks receive the dialog itself and read results through
 * the getters, which work only after the request call that created the matching widget. None of
 * this state is saved, so a dialog recreated after rotation dismisses itself.
 */
package ru.net.dravetec.TinyNotepad.Utils.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import ru.net.dravetec.TinyNotepad.Utils.TimeFormats;
import ru.net.dravetec.TinyNotepad.Utils.UiHelper;
import ru.net.dravetec.tinynotepad.R;

public class MessageDialog extends DialogFragment
{
    private static final String TAG = MessageDialog.class.getSimpleName();

    /**
     * The matching button's click handler passes this dialog in, so the handler can read the
     * dialog's widgets through its getters.
     */
    public interface Callback
    {
        void onClick(MessageDialog dialog);
    }

    /**
     * Holds -1 until requestSize stores the starting value; after that the seek bar listener keeps
     * it up to date.
     */
    private int selectedValue = -1;
    /**
     * Set by the message and request methods; request methods and showDialog cast it to Activity,
     * so it must be one. It is null only in a recreated fragment, where onCreateDialog falls back
     * to getActivity.
     */
    private Context context = null;
    private String title = null;
    private String message = null;
    private EditText input = null;
    private EditText secondInput = null;
    private View contentView = null;
    private SeekBar seekBar = null;
    private CheckBox checkBox = null;
    private CheckBox checkBox2 = null;
    private CheckBox checkBox3 = null;
    private DatePicker datePicker = null;
    private TimePicker timePicker = null;
    private Callback positiveCallback = null;
    private Callback negativeCallback = null;
    private Callback neutralCallback = null;
    /**
     * Button flags start false; each message or request method turns on the buttons it needs, and
     * onCreateDialog adds only the flagged buttons.
     */
    private boolean hasPositiveButton = false;
    private boolean hasNegativeButton = false;
    private boolean hasNeutralButton = false;
    /**
     * String resource ids for the button labels; they are read only when onCreateDialog builds the
     * buttons.
     */
    private int positiveText = android.R.string.ok;
    private int negativeText = android.R.string.cancel;
    private int neutralText = android.R.string.no;

    public MessageDialog() {}

    /**
     * Clears any earlier title, so only the message text appears, with OK and Cancel buttons.
     */
    public MessageDialog setMessage(Context context, String message)
    {
        this.context = context;
        this.title = null;
        this.message = message;
        this.hasPositiveButton = true;
        this.hasNegativeButton = true;
        this.hasNeutralButton = false;
        return this;
    }

    public MessageDialog setMessageResource(Context context, int messageId)
    {
        return setMessage(context, context.getResources().getString(messageId));
    }

    /**
     * Unlike setTitleAndMessage, this turns on both OK and Cancel; the Cancel action, if any,
     * comes from setNegativeCallback.
     */
    public MessageDialog setQuestion(Context context, String title, String message)
    {
        Log.d(TAG, "questionBox()");
        this.context = context;
        this.title = title;
        this.message = message;
        this.hasPositiveButton = true;
        this.hasNegativeButton = true;
        return this;
    }

    /**
     * The labels are read only when the dialog is built, so this call may come before or after the
     * request methods.
     */
    public MessageDialog setYesNoLabels()
    {
        positiveText = R.string.dialog_button_yes;
        negativeText = R.string.dialog_button_no;
        return this;
    }

    public MessageDialog setPositiveText(int res)
    {
        positiveText = res;
        return this;
    }

    public MessageDialog setNegativeText(int res)
    {
        negativeText = res;
        return this;
    }

    /**
     * Turns on only the positive button and leaves hasNegativeButton as it was, so on a fresh
     * dialog the result has a single OK button.
     */
    public MessageDialog setTitleAndMessage(Context context, String title, String message)
    {
        this.context = context;
        this.title = title;
        this.message = message;
        this.hasPositiveButton = true;
        return this;
    }

    /**
     * Routes through setQuestion, so this resource variant shows both OK and Cancel, unlike
     * setTitleAndMessage.
     */
    public MessageDialog setTitleAndMessageResources(Context context, int titleId, int messageId)
    {
        return setQuestion(context, context.getResources().getString(titleId),
                context.getResources().getString(messageId));
    }

    public MessageDialog requestTextWithCheckboxResource(Context context, int titleId,
                                                         String text, int messageId,
                                                         boolean checked)
    {
        return requestTextWithCheckbox(context, context.getResources().getString(titleId), text,
                context.getResources().getString(messageId), checked);
    }


    public MessageDialog requestTwoTextsWithCheckboxesResource(Context context, int titleId,
                                                         String text, String secondText,
                                                         int firstMessageId, int secondMessageId,
                                                         boolean checked, boolean checked2)
    {
        return requestTwoTextsWithCheckboxes(context,
                context.getResources().getString(titleId), text, secondText,
                context.getResources().getString(firstMessageId),
                context.getResources().getString(secondMessageId),
                checked, checked2);
    }

    public MessageDialog requestTextResource(Context context, int titleId, String text,
                                             boolean password)
    {
        return requestText(context, context.getResources().getString(titleId), text, password);
    }

    public MessageDialog requestTime(Context context, Date time)
    {
        this.context = context;
        // No title is set here, and time must be non-null, because Calendar.setTime dereferences
        // it.
        contentView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.message_dialog_request_time, null);
        if (contentView != null)
        {
            timePicker = contentView.findViewById(R.id.messageDialogTimePicker);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(time);
            // 24-hour mode matches HOUR_OF_DAY, which runs from 0 to 23; for 14:05 the picker
            // shows hour 14 and minute 5.
            timePicker.setIs24HourView(true);
            TimeFormats.setPickerTime(timePicker, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
        }
        this.hasPositiveButton = true;
        this.hasNegativeButton = true;
        return this;
    }

    public MessageDialog requestSizeResource(Context context, int titleId, int value)
    {
        return requestSize(context, context.getResources().getString(titleId), value);
    }

    public MessageDialog requestSize(Context context, String title, int value)
    {
        this.context = context;
        this.title = title;
        // If value lies outside the bar's range, the bar clamps its own progress while
        // selectedValue keeps the raw value until the user moves the bar.
        this.selectedValue = value;
        contentView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.message_dialog_select_size, null);
        final TextView messageView = contentView.findViewById(R.id.messageDialogTextView);
        seekBar = contentView.findViewById(R.id.messageDialogSeekBar);
        seekBar.setProgress(value);
        messageView.setText(String.valueOf(value));
        // Both callbacks copy the progress into selectedValue and into the label, so dragging from
        // 12 to 20 shows "20", and getSelectedValue then returns 20.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                selectedValue = progress;
                messageView.setText(String.valueOf(selectedValue));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                selectedValue = seekBar.getProgress();
                messageView.setText(String.valueOf(selectedValue));
            }

        });
        this.hasPositiveButton = true;
        this.hasNegativeButton = true;
        return this;
    }

    public MessageDialog requestTextWithCheckbox(Context context, String title, String text,
                                                 String messageText, boolean checked)
    {
        this.context = context;
        this.title = title;
        // A null text or messageText leaves the layout's own default in place.
        contentView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.message_dialog_request_text_checked, null);
        if (contentView != null)
        {
            input = contentView.findViewById(R.id.messageDialogEditText);
            if ((input != null) && (text != null))
            {
                input.setText(text);
            }
            checkBox = contentView.findViewById(R.id.messageDialogCheckBox);
            checkBox.setChecked(checked);
            if (messageText != null)
            {
                checkBox.setText(messageText);
            }
        }
        this.hasPositiveButton = true;
        this.hasNegativeButton = true;
        return this;
    }

    public MessageDialog requestTwoTextsWithCheckboxes(Context context, String title, String text,
                                                 String secondText,
                                                 String checkText, String checkText2,
                                                 boolean checked, boolean checked2)
    {
        this.context = context;
        this.title = title;
        contentView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.message_dialog_request_text_2_checked_2, null);
        if (contentView != null)
        {
            input = contentView.findViewById(R.id.messageDialogEditText);
            secondInput = contentView.findViewById(R.id.messageDialogEditText2);
            if ((input != null) && (text != null))
            {
                input.setText(text);
            }
            if ((secondInput != null) && (secondText != null))
            {
                secondInput.setText(secondText);
            }
            checkBox = contentView.findViewById(R.id.messageDialogCheckBox);
            checkBox2 = contentView.findViewById(R.id.messageDialogCheckBox2);
            if (checkBox != null)
            {
                checkBox.setChecked(checked);
                if (checkText != null)
                {
                    checkBox.setText(checkText);
                }
            }
            if (checkBox2 != null)
            {
                // setChecked runs before the listener is attached, so it triggers nothing; the
                // second field's starting visibility is therefore set by hand after the listener.
                checkBox2.setChecked(checked2);
                if (checkText2 != null)
                {
                    checkBox2.setText(checkText2);
                }
                // Checking the second box hides the second text field, from the start as well.
                checkBox2.setOnCheckedChangeListener((cb, isChecked) -> secondInput.setVisibility(isChecked ? View.GONE : View.VISIBLE));
                secondInput.setVisibility(checked2 ? View.GONE : View.VISIBLE);
            }
        }
        this.hasPositiveButton = true;
        this.hasNegativeButton = true;
        return this;
    }

    public MessageDialog requestText(Context context, String title, String text, boolean password)
    {
        this.context = context;
        this.title = title;
        contentView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.message_dialog_request_text, null);
        if (contentView != null)
        {
            input = contentView.findViewById(R.id.messageDialogEditText);
            if (input != null)
            {
                if (password)
                {
                    // The password input type masks the characters and turns off suggestions; the
                    // text set below stays masked.
                    input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD |
                            InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                }
                if (text != null)
                {
                    input.setText(text);
                }
            }
        }
        this.hasPositiveButton = true;
        this.hasNegativeButton = true;
        return this;
    }

    public MessageDialog requestDate(Context context, Date date)
    {
        this.context = context;
        contentView = ((Activity)this.context).getLayoutInflater().inflate(R.layout.message_dialog_request_date, null);
        if (contentView != null)
        {
            datePicker = contentView.findViewById(R.id.messageDialogDatePicker);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            // Calendar.MONTH and DatePicker both count months from 0, so March is 2 in each, and
            // the value passes across unchanged.
            datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
        }
        this.hasPositiveButton = true;
        this.hasNegativeButton = true;
        return this;
    }

    public MessageDialog setPositiveCallback(Callback callback)
    {
        positiveCallback = callback;
        return this;
    }

    public MessageDialog setNegativeCallback(Callback callback)
    {
        negativeCallback = callback;
        return this;
    }

    public void showDialog()
    {
        // Every instance shares the fixed tag "message-dialog"; context must be an Activity, whose
        // platform fragment manager hosts the dialog.
        super.show(((Activity)context).getFragmentManager(), "message-dialog");
    }

    public String getInputText()
    {
        // Requires an earlier requestText, requestTextWithCheckbox or
        // requestTwoTextsWithCheckboxes call; until one of them runs, input is null.
        return input.getText().toString();
    }

    public boolean isCheckBoxChecked(int num)
    {
        // Only 1 and 2 name checkboxes; any other number, or a box missing from the layout, reads
        // as unchecked.
        switch (num)
        {
            case 1:
                return (checkBox != null) && checkBox.isChecked();
            case 2:
                return (checkBox2 != null) && checkBox2.isChecked();
            default:
                break;
        }
        return false;
    }

    public String getSecondInputText()
    {
        // secondInput is set only by requestTwoTextsWithCheckboxes, and its text is returned even
        // while the second checkbox hides the field.
        return secondInput.getText().toString();
    }

    public int getSeekBarValue()
    {
        // Reads the bar directly, so this can differ from getSelectedValue when the starting value
        // was outside the bar's range.
        return seekBar.getProgress();
    }

    public String getDateText()
    {
        // Passes the picker's zero-based month unchanged to TimeFormats.formatDate.
        return TimeFormats.formatDate(datePicker.getYear(),
                datePicker.getMonth(),
                datePicker.getDayOfMonth());
    }

    public void applyDateTo(Calendar date)
    {
        // Sets only the year, month and day, and leaves the calendar's time of day as it was.
        date.set(datePicker.getYear(),
                datePicker.getMonth(),
                datePicker.getDayOfMonth());
    }

    public void applyTimeTo(Calendar date)
    {
        // Sets only the hour and minute; seconds and milliseconds keep their earlier values.
        date.set(Calendar.HOUR_OF_DAY, TimeFormats.getPickerHour(timePicker));
        date.set(Calendar.MINUTE, TimeFormats.getPickerMinute(timePicker));
    }

    public String getTimeText()
    {
        return TimeFormats.formatTime(TimeFormats.getPickerHour(timePicker),
                TimeFormats.getPickerMinute(timePicker));
    }

    public int getSelectedValue() {return selectedValue;}

    @Override
    public Dialog onCreateDialog(Bundle savedState)
    {
        // The fields are not saved with the fragment, so after a rotation the recreated dialog
        // would have no widgets or callbacks, which is why it closes itself.
        if (savedState != null)
        {
            dismiss(); // close dialog after screen rotation
        }
        // context is null when the framework recreates the fragment without the set calls, so the
        // hosting activity is used instead.
        if (context == null)
        {
            context = getActivity();
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        if (title != null)
        {
            alertBuilder.setTitle(title);
        }
        if (contentView != null)
        {
            alertBuilder.setView(contentView);
        }
        // A button with a null callback is still added, and AlertDialog closes the dialog on any
        // button click; with a callback set, the callback runs first and the dialog then closes.
        if (hasPositiveButton)
        {
            if (positiveCallback == null)
            {
                alertBuilder.setPositiveButton(positiveText, null);
            }
            else
            {
                alertBuilder.setPositiveButton(positiveText, (dialog, which) -> positiveCallback.onClick(MessageDialog.this));
            }
        }
        if (hasNegativeButton)
        {
            if (negativeCallback == null)
            {
                alertBuilder.setNegativeButton(negativeText, null);
            }
            else
            {
                alertBuilder.setNegativeButton(negativeText, (dialog, which) -> negativeCallback.onClick(MessageDialog.this));
            }
        }
        if (hasNeutralButton)
        {
            if (neutralCallback == null)
            {
                alertBuilder.setNeutralButton(neutralText, null);
            }
            else
            {
                alertBuilder.setNeutralButton(neutralText, (dialog, which) -> neutralCallback.onClick(MessageDialog.this));
            }
        }
        // A message and a content view can both be set, and both are passed to the builder.
        if (message != null)
        {
            alertBuilder.setMessage(message);
        }
        return alertBuilder.create();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // showing soft keyboard
        if (input != null)
        {
            // Moves the cursor to the end of any prefilled text, so for "abc" it lands at 3 and
            // typing appends.
            input.setSelection(input.getText().toString().length());
            Timer t = new Timer();
            // The dialog window is shown during super.onStart(). The keyboard request is made 300
            // ms later from a Timer thread, after the window is shown; the timer then ends its thread.
            t.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    UiHelper.setSoftKeyboardVisible(context, input, true);
                    t.cancel();
                }
            }, 300);
        }
    }
}
