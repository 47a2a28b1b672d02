/*
 * Feeds a RecyclerView with contacts, binding each row's name and FTN address and deciding whether
 * its poll button shows. ContactViewHolder builds the rows and receives the click listener. The
 * adapter keeps the contact list and one poll-busy flag shared by all rows, and a change to either
 * triggers a full rebind.
 */
package com.telvarix.aftershock.ui.addressbook;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.telvarix.aftershock.R;

import java.util.ArrayList;
import java.util.List;

public class AddressBookAdapter extends RecyclerView.Adapter<ContactViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(Contact contact);
        void onItemPoll(Contact contact);
    }

    private final List<Contact> items = new ArrayList<>();
    private final AddressBookDialog.Mode mode;
    private final OnItemClickListener itemClickListener;
    /**
     * While true, no row shows its poll button.
     */
    private boolean pollBusy;

    AddressBookAdapter(AddressBookDialog.Mode mode, OnItemClickListener itemClickListener) {
        this.mode = mode;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Clears without notifying, so the view keeps the old rows until addAll or another notify
     * runs.
     */
    void clear() {
        items.clear();
    }

    void addAll(List<Contact> contacts) {
        items.addAll(contacts);
        notifyDataSetChanged();
    }

    public void setPollBusy(boolean pollBusy) {
        this.pollBusy = pollBusy;
        notifyDataSetChanged();
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.addressbook_item, parent, false);

        return new ContactViewHolder(view, itemClickListener);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int position) {
        Contact item = items.get(position);
        holder.name.setText(item.name);
        holder.address.setText(item.ftnAddress);
        // Stored on the holder so a reused row refers to the contact it now shows.
        holder.contact = item;
        if (mode == AddressBookDialog.Mode.regular) {
            // In regular mode a contact with an internet address shows the button only while
            // pollBusy is false; INVISIBLE keeps the button's space. In picker mode GONE removes
            // it entirely.
            holder.pollButton.setVisibility(item.isPollable() && !pollBusy ? View.VISIBLE : View.INVISIBLE);
        } else {
            holder.pollButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
