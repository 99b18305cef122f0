/*
 * A LinearLayout row for the explorer list that fills its child views from an ExplorerEntry on
 * each bind call. bind sets the visibility of the card panel, type icon, body text and right-hand
 * date from the entry and the ExplorerStyle, then fills the title and text by kind. Kinds 2 and 8
 * get the folder title form; kind 4 gets either a card with a body and top date or a single title
 * with a date. Because the adapter reuses rows, each of these branches resets colours and
 * strike-through left by an earlier entry.
 */
package ru.net.dravetec.TinyNotepad.EntityExplorer;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.net.dravetec.tinynotepad.R;

public class ExplorerRowView extends LinearLayout
{
    final static private String tag = "ExplorerRowView";


    // These constructors needed to load custom views from XML...
    public ExplorerRowView(Context context)
    {
        super(context);

    }

    // These constructors needed to load custom views from XML...
    public ExplorerRowView(Context context, AttributeSet attr)
    {
        super(context, attr);
    }

    // These constructors needed to load custom views from XML...
    public ExplorerRowView(Context context, AttributeSet attr, int defaultStyle)
    {
        super(context, attr, defaultStyle);

    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

    }

    public void bind(ExplorerEntry entity, ExplorerStyle style, boolean isEmptyList, boolean isSelected)
    {
        // Children are looked up on every bind, and row_explorer must contain all six ids.
        TextView titleView = (TextView) findViewById(R.id.entity_name_view);
        TextView contentView = (TextView) findViewById(R.id.card_body_view);
        TextView topDateView = (TextView) findViewById(R.id.card_date_view);
        ImageView typeView = (ImageView) findViewById(R.id.entity_image_view);
        TextView dateView = (TextView) findViewById(R.id.entity_date_view);

        LinearLayout cardPanel = (LinearLayout) findViewById(R.id.card_panel);


        // Format the text info
        String text = entity.getText();

        // An entry that is both a list and a table gets the list icon.
        boolean isList = entity.isList();
        boolean isTable = entity.isTable();

        // The card panel is shown only for entries that have text.
        cardPanel.setVisibility(text != null ? VISIBLE : GONE);

        boolean isSpecialContent = isList || isTable;

        if (isSpecialContent)
        {
            if (isList)
                typeView.setImageResource(R.drawable.icon_list);
            else
                typeView.setImageResource(R.drawable.icon_table);
        }
        // Entries that are neither a list nor a table show no type icon.
        typeView.setVisibility(isSpecialContent ? VISIBLE : GONE);

        // While style.isShortCard() is true, the body view is hidden.
        boolean isSingleLine = style.isShortCard();

        contentView.setVisibility(isSingleLine ? GONE : VISIBLE);

        // The right-hand date is shown only when style.isDateShown() is true and the kind is
        // neither 2 nor 8.
        boolean isDateVisible = entity.getKind() != 2 &&
                entity.getKind() != 8 &&
                style.isDateShown();

        dateView.setVisibility(isDateVisible ? VISIBLE : GONE);



        switch(entity.getKind())
        {
            case 2:
            case 8:
                String title;
                // Example: a title "Docs" becomes "[ Docs ]" when folder square brackets are on.
                if (style.isFolderSquareBrackets())
                {
                    title = "[ " + entity.getTitle() + " ]";
                }
                else
                {
                    title = entity.getTitle();
                }
                titleView.setText(title);
                titleView.setTypeface(style.getFolderTypeface());

                // A recycled row may still carry a note's colour or an empty list's strike-through.
                if (style.isFolderColorInTheme())
                    titleView.setTextColor(style.getThemeAccentColor());
                else
                    titleView.setTextColor(style.getTextPrimaryColor());
                titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                break;

            case 4:
                // Text
                if (entity.getText() != null)
                {
                    // An entry with text is drawn as a card: the body and top date are filled and
                    // the right-hand date is hidden even if enabled, with the time added to the
                    // top date when isCardTimeShown is true.
                    contentView.setText(entity.getText());
                    topDateView.setText(entity.formatDate(style.isCardTimeShown()));

                    dateView.setVisibility(GONE);

                    // Typefaces
                    contentView.setTypeface(style.getCardBodyTypeface());
                    topDateView.setTypeface(style.getCardDateTypeface());
                }

                // Title text
                titleView.setText(entity.getTitle());

                // Bolding
                if (entity.getText() == null)
                {
                    // Choose the right typeface...
                    Typeface typeface = style.getNoteTypeface();
                    if (entity.isClassified()) typeface = style.getClassifiedNoteTypeface();
                    else if (entity.isEncrypted()) typeface = style.getEncryptedNoteTypeface();

                    titleView.setTypeface(typeface);

                    // Set the date on the right
                    if (dateView != null && dateView.getVisibility() == VISIBLE)
                    {
                        dateView.setText(entity.getDateLabel());
                    }

                    dateView.setTextSize(style.getSecondaryFontSize());
                }
                else
                {
                    // Card sizes derive from the primary size; with 18, the body is 16 and the top
                    // date 12.
                    contentView.setTextSize(style.getPrimaryFontSize() - 2);
                    topDateView.setTextSize(style.getPrimaryFontSize() - 6);

                    // Typefaces
                    titleView.setTypeface(style.getCardTitleTypeface());
                }

                // Only kind 4 rows show selection. The selected one takes the primary colour for
                // its title and visible date, and the others go back to the normal text colours
                // that a reused row may have lost.
                if (isSelected)
                {
                    titleView.setTextColor(style.getPrimaryColor());
                    if (dateView.getVisibility() == VISIBLE)
                    {
                        dateView.setTextColor(style.getPrimaryColor());
                    }
                }
                else
                {
                    titleView.setTextColor(style.getTextPrimaryColor());
                    if (dateView.getVisibility() == VISIBLE)
                    {
                        dateView.setTextColor(style.getTextSecondaryColor());

                    }
                }


                // Show strikethrough for empty list titles
                if (isEmptyList)
                {
                    titleView.setPaintFlags(titleView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else
                {
                    titleView.setPaintFlags(titleView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                }
        }

        // Set last so that every kind, cards included, gets the primary title size.
        titleView.setTextSize(style.getPrimaryFontSize());
    }

}
