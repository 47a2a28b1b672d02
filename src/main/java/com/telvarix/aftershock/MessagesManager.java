/*
 * Adapter that holds one FTNMessage per row of an area's message list and draws each row.
 * getMessagesList empties the adapter, rereads area info and pulls every header through the
 * backend's first/next walk, so the backend's area must already be open. getView reuses row views
 * through ViewHolder and asks the backend for the read state on every draw. It also highlights the
 * row whose umsgid equals the area's last-read id. The holder also stores the offset, number and
 * umsgid that the list activities read when a row is tapped.
 */
package com.telvarix.aftershock;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.DateFormatSymbols;

/**
 * Adapter, that manages messages of an area in ListView.
 */
public class MessagesManager extends ArrayAdapter<FTNMessage> {
	Context context;
	BackendHelper backend;
	Area area;
	int fontSize;
	/**
	 * Short month names of the default locale, indexed by the written month modulo 12 in getView.
	 */
	String[] months;

	MessagesManager(Activity context, int layoutPart, Area area, BackendHelper backend, int fontSize) {
		super(context, layoutPart);
		this.context = context;
		this.backend = backend;
		this.area = area;
		this.fontSize = fontSize;

		DateFormatSymbols dfs = new DateFormatSymbols();
		months = dfs.getShortMonths();
	}

	public void getMessagesList() throws IOException, FileNotFoundException, BrokenIndexException {
		// Clearing first makes a reload replace the rows instead of appending to them.
		clear();

		// A BrokenIndexException from here leaves the adapter empty, since nothing has been added
		// yet.
		backend.readInfo(); // reread area info
		FTNMessage ftnmsg = backend.getFirstMessageInfo();
		while (ftnmsg != null) {
			add(ftnmsg);
			ftnmsg = backend.getNextMessageInfo();
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		boolean messageRead = false;
		FTNMessage msg = getItem(position);
		String subject = msg.getDecodedSubject();

		ViewHolder holder;

		LayoutInflater mInflater =
				(LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.messagelistentry, null);

			holder = new ViewHolder();

			holder.entryLayout = (LinearLayout) convertView.findViewById(R.id.entryLayout);
			// Keeps the layout's own background so a recycled row that was highlighted can be
			// restored below.
			holder.originalBackground = holder.entryLayout.getBackground();
			holder.unreadMark = (ImageView) convertView
					.findViewById(R.id.unreadMark);
			holder.msgNumber = (TextView) convertView
					.findViewById(R.id.msgNumber);
			holder.msgFrom = (TextView) convertView.findViewById(R.id.msgFrom);
			holder.msgTo = (TextView) convertView.findViewById(R.id.msgTo);
			holder.msgSubject = (TextView) convertView
					.findViewById(R.id.msgSubj);
			holder.msgDateWritten = (TextView) convertView
					.findViewById(R.id.msgDateWritten);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		try {
			// On an IOException the failure is only logged and the row is drawn as unread.
			messageRead = backend.isMessageRead(msg);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (messageRead) {
			holder.unreadMark.setVisibility(View.INVISIBLE);
		} else
			holder.unreadMark.setVisibility(View.VISIBLE);

		holder.msgNumber.setText(String.valueOf(msg.getNumber()));
		holder.msgNumber.setTextSize(fontSize);
		holder.msgFrom.setText(msg.getFrom());
		holder.msgFrom.setTextSize(fontSize);
		holder.msgTo.setText(msg.getTo());
		holder.msgTo.setTextSize(fontSize);
		holder.msgSubject.setText(subject);
		holder.msgSubject.setTextSize(fontSize);
		holder.msgDateWritten.setTextSize(fontSize);
		// Day and month come from the written time, e.g. day 7 with month 2 shows "7" and the
		// third short month name, and a month of 12 wraps to the first.
		holder.msgDateWritten.setText(String.format("%d %s", msg
				.getWrittenTime().day, months[(msg.getWrittenTime().month) % 12 ]));

		holder.messageOffset = msg.getFrameOffset();
		holder.messageNumber = msg.getNumber();
		holder.umsgid = msg.getUmsgid();

		// check if this is the last read message in this area
		if (area.getLastRead() == msg.getUmsgid()) {
			holder.entryLayout.setBackgroundColor(context.getResources().getColor(R.color.cyan));
		}
		else  {
			holder.entryLayout.setBackgroundDrawable(holder.originalBackground);
		}
		return (convertView);
	}

	/**
	 * Holder of messages ListView entry widgets. Used to speed up getView()
	 */
	public class ViewHolder {
		ImageView unreadMark;
		TextView msgNumber, msgSubject, msgDateWritten, msgFrom, msgTo;
		Drawable originalBackground;
		LinearLayout entryLayout;
		/**
		 * Filled in getView and read by the activities' onItemClick to open the tapped message.
		 */
		long messageOffset;
		int messageNumber;
		long umsgid;
	}
}
