/*
 * Shows every stored contact in a dialog. Regular mode allows adding and polling; address picker
 * mode hides both. On construction the dialog sizes itself, wires the close and add buttons, and
 * attaches an AddressBookAdapter. It then loads contacts from AddressBookDB through reload. User
 * actions go out through AddressBookCallback, and if loading fails the dialog shows an error alert
 * and closes itself.
 */
package com.telvarix.aftershock.ui.addressbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.telvarix.aftershock.R;
import com.telvarix.aftershock.db.AddressBookDB;

import java.util.List;

public class AddressBookDialog extends Dialog {
    /**
     * In both modes a row tap goes to openItem; only regular enables the add button and per-row
     * poll buttons.
     */
    public enum Mode {
        regular,
        address_picker;
    }

    public interface AddressBookCallback {
        void addItem();

        void openItem(Contact contact);

        void pollItem(Contact contact);
    }

    private final AddressBookAdapter contactAdapter;
    private final View emptyView;
    private final RecyclerView contactList;
    private final View addressBookClose;

    public AddressBookDialog(Context context, final Mode mode, final AddressBookCallback addressBookCallback) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.addressbook_dialog);
        // Only small and normal screens get a full-screen window with the blur-behind flag
        // cleared; larger screens keep the default dialog size.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(size == Configuration.SCREENLAYOUT_SIZE_SMALL || size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            Window window = getWindow();
            if(window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.flags = wlp.flags & (~WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                window.setAttributes(wlp);
            }
        }
        setCancelable(true);
        emptyView = findViewById(R.id.empty_address_book);
        contactList = (RecyclerView) findViewById(R.id.contact_list);
        addressBookClose = findViewById(R.id.addressbook_close);
        addressBookClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        View addressBookAdd = findViewById(R.id.addressbook_add);

        if(mode == Mode.regular) {
            addressBookAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    addressBookCallback.addItem();
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the layout.
            addressBookAdd.setVisibility(View.INVISIBLE);
        }

        contactList.setLayoutManager(new LinearLayoutManager(context));
        // With no item animator, the full rebinds from reload and setPollBusy happen without
        // animation.
        contactList.setItemAnimator(null);

        contactAdapter = new AddressBookAdapter(mode, new AddressBookAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Contact contact) {
                addressBookCallback.openItem(contact);
            }

            @Override
            public void onItemPoll(Contact contact) {
                // The dialog closes before the contact is handed to pollItem.
                dismiss();
                addressBookCallback.pollItem(contact);
            }
        });
        contactList.setAdapter(contactAdapter);

        // Filling the list here puts the contacts in place before the dialog is first shown; later
        // changes need another reload.
        reload();
    }

    public void setPollBusy(boolean pollBusy) {
        contactAdapter.setPollBusy(pollBusy);
    }

    /**
     * Clears the adapter first so a failed read leaves no stale rows. getContacts returns either a
     * filled or an empty list, never null, and any database failure lands in the catch.
     */
    public void reload() {
        try {
            contactAdapter.clear();
            List<Contact> contacts = AddressBookDB.getContacts();
            contactAdapter.addAll(contacts);
            // Exactly one of the empty-book message and the list is visible afterwards.
            if(contactAdapter.getItemCount() > 0) {
                emptyView.setVisibility(View.GONE);
                contactList.setVisibility(View.VISIBLE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
                contactList.setVisibility(View.GONE);
            }
        } catch(Exception ex) {
            Context context = getContext();
            emptyView.setVisibility(View.GONE);
            contactList.setVisibility(View.GONE);
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(context.getString(R.string.error));
            builder.setMessage(String.format(context.getString(R.string.contacts_read_error), ex.getMessage()));
            builder.setCancelable(true);
            builder.setPositiveButton(R.string.dismiss, null);
            AlertDialog alert = builder.create();
            alert.show();
            addressBookClose.post(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            });
        }
    }
}
