/*
 * Shows one contact's details in a dialog and offers edit, poll and delete actions. Each action
 * closes the dialog and hands the contact to ContactDetailsCallback. The internet address and
 * route flavor rows appear only when the contact has an internet address. The poll button shows
 * only for a pollable contact and hides while setPollBusy(true) is in effect. Deletion first asks
 * for confirmation in a single AlertDialog tracked by deleteAlert.
 */
package com.telvarix.aftershock.ui.addressbook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.telvarix.aftershock.R;

public class ContactDetailsDialog extends Dialog {

    public ContactDetailsDialog(final Context context, final Contact contact, final ContactDetailsCallback contactDetailsCallback) {
        super(context);

        // Must be set before updatePollVisibility runs below, since that method reads it.
        this.contact = contact;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.contact_details_dialog);
        // Unlike the address book dialog, this window is full width but wraps its content in
        // height.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if(size == Configuration.SCREENLAYOUT_SIZE_SMALL || size == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
            Window window = getWindow();
            if(window != null) {
                WindowManager.LayoutParams wlp = window.getAttributes();
                wlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                wlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                wlp.flags = wlp.flags & (~WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
                window.setAttributes(wlp);
            }
        }
        setCancelable(true);

        ((TextView) findViewById(R.id.contact_name)).setText(contact.name);
        ((TextView) findViewById(R.id.contact_ftn_address)).setText(contact.ftnAddress);
        if (!contact.inetAddress.isEmpty()) {
            ((TextView) findViewById(R.id.contact_inet_address)).setText(
                    contact.inetPort != 24554 ? contact.inetAddress + ":" + contact.inetPort : contact.inetAddress);

            // flavor_codes and flavors are parallel arrays: the index of the stored routeFlavor
            // code in the first picks the display text in the second. A code not in the list falls
            // back to index 0.
            String[] flavors = context.getResources().getStringArray(R.array.flavor_codes);
            String[] flavorValues = context.getResources().getStringArray(R.array.flavors);
            int flavorIndex = 0;
            for (int i = 0; i < flavors.length; i++) {
                if (flavors[i].equals(contact.routeFlavor)) {
                    flavorIndex = i;
                    break;
                }
            }
            ((TextView) findViewById(R.id.route_flavor)).setText(flavorValues[flavorIndex]);
        } else {
            findViewById(R.id.inet_address_wrapper).setVisibility(View.GONE);
            findViewById(R.id.route_flavor_wrapper).setVisibility(View.GONE);
        }

        findViewById(R.id.addressbook_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        findViewById(R.id.addressbook_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                contactDetailsCallback.onEdit(contact);
            }
        });

        contactPoll = findViewById(R.id.addressbook_poll);
        // The click listener is set only for pollable contacts; the others keep the button
        // invisible whatever setPollBusy is later given.
        if (contact.isPollable()) {
            updatePollVisibility();
            contactPoll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    contactDetailsCallback.onPoll(contact);
                }
            });
        } else {
            contactPoll.setVisibility(View.INVISIBLE);
        }

        findViewById(R.id.addressbook_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteAlert is non-null while a confirmation is open, so repeated taps do not
                // stack alerts; its dismiss listener clears it after Yes, Cancel or a back press.
                if (deleteAlert != null) {
                    return;
                }
                AlertDialog.Builder builder=new AlertDialog.Builder(context);
                builder.setTitle(context.getString(R.string.warning));
                builder.setMessage(context.getString(R.string.confirm_contact_removal));
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes this details dialog as well; the alert's own dismissal then
                        // clears deleteAlert.
                        dismiss();
                        contactDetailsCallback.onDelete(contact);
                    }
                });
                builder.setNegativeButton(R.string.cancel, null);
                deleteAlert = builder.create();
                deleteAlert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface d) {
                        deleteAlert = null;
                    }
                });
                deleteAlert.show();
            }
        });
    }

    public interface ContactDetailsCallback {
        void onEdit(Contact contact);
        void onPoll(Contact contact);
        void onDelete(Contact contact);
    }

    private Contact contact;
    private AlertDialog deleteAlert;
    private View contactPoll;
    /**
     * Changing it through setPollBusy only shows or hides the button; the click listener stays as
     * set in the constructor.
     */
    private boolean pollBusy;

    public void setPollBusy(boolean pollBusy) {
        this.pollBusy = pollBusy;
        updatePollVisibility();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the layout.
     */
    private void updatePollVisibility() {
        if (contact.isPollable() && !pollBusy) {
            contactPoll.setVisibility(View.VISIBLE);
        } else {
            contactPoll.setVisibility(View.INVISIBLE);
        }
    }
}
