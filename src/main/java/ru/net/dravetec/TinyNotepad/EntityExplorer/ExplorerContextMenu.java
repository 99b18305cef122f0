/*
 * Shows a popup menu for one explorer entry and hides the encrypt, decrypt, classify and
 * declassify items that do not apply to it. showPopup inflates the given menu resource, adjusts it
 * through updateMenuItems and tries to force icons to appear. It then attaches the caller's
 * listener and shows the menu.
 */
package ru.net.dravetec.TinyNotepad.EntityExplorer;

import android.content.Context;
import android.support.v7.widget.PopupMenu;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import ru.net.dravetec.tinynotepad.R;

/**
 * Реализация контекстного меню
 *
 */
public class ExplorerContextMenu
{

    final static private String tag = "b";

    private Context context;
    private ExplorerEntry entry;

    public ExplorerContextMenu(Context context, ExplorerEntry entry)
    {
        this.context = context;
        this.entry = entry;
    }

    private void updateMenuItems(PopupMenu popupMenu)
    {
        if (this.entry == null)
            return;

        MenuItem encryptItem = popupMenu.getMenu().findItem(R.id.explorer_context_item_encrypt);
        MenuItem decryptItem = popupMenu.getMenu().findItem(R.id.explorer_context_item_decrypt);
        MenuItem classifyItem = popupMenu.getMenu().findItem(R.id.explorer_context_item_classify);
        MenuItem declassifyItem = popupMenu.getMenu().findItem(R.id.explorer_context_item_declassify);

        // With no entry, or when the menu lacks any of the four items, all items stay as inflated.
        if (encryptItem == null || decryptItem == null || classifyItem == null || declassifyItem == null)
            return;

        // Kind 2 hides all four items. Otherwise a classified entry keeps only declassify, an
        // encrypted one keeps decrypt and classify, and any other keeps encrypt and classify. The
        // early return in the encrypted branch is what leaves decrypt visible.
        if (entry.getKind() == 2)
        {
            encryptItem.setVisible(false);
            decryptItem.setVisible(false);
            classifyItem.setVisible(false);
            declassifyItem.setVisible(false);
        }
        else
        {
            if (entry.isClassified())
            {
                classifyItem.setVisible(false);
                encryptItem.setVisible(false);
            }
            else
            {
                if (entry.isEncrypted()) // Файл зашифрован?
                {
                    declassifyItem.setVisible(false);
                    encryptItem.setVisible(false);
                    return;
                }
                declassifyItem.setVisible(false);
            }
            decryptItem.setVisible(false);
        }
    }

    /**
     * Отобразить контекстное меню
     */
    public void showPopup(int menuResId, View anchor, PopupMenu.OnMenuItemClickListener listener)
    {
        PopupMenu popup = new PopupMenu(context, anchor);
        popup.inflate(menuResId);

        updateMenuItems(popup);


        // If the field or method is missing or the call fails, a warning is logged and the menu
        // still opens, only without forced icons.
        try
        {
            // Reads the private PopupMenu field "mPopup" and calls setForceShowIcon(true) on its value.
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popup);
            Method setForceIcons = menuPopupHelper.getClass().getDeclaredMethod(
                    "setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        }
        catch (Exception e)
        {
            Log.w(tag, e.getLocalizedMessage());
        }

        //set listener on menu item click
        //like normal popup menu
        popup.setOnMenuItemClickListener(listener);
        popup.show();
    }

}
