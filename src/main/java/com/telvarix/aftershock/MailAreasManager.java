package com.telvarix.aftershock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Adapter with the three SDM mail areas the tosser writes: NetMail, BadMail and Dupes, in that
 * order. The names are the ones Tosser uses, so the rows share their "areas" records.
 */
public class MailAreasManager extends ArrayAdapter<AreasListItem<SDMArea>>
{
	Context context;
	FTNSettings ftnSettings;
	SDM worker;
	BackendHelper backend;

	MailAreasManager(Activity context, int layoutPart, FTNSettings ftnSettings) throws IOException
	{
		super(context, layoutPart);
		this.context = context;
		this.ftnSettings = ftnSettings;
		worker = new SDM();
		backend = new BackendHelper(worker, ftnSettings, context);
	}
	
	/**
	 * Appends to the adapter without clearing it. An area that cannot be read stays in the list
	 * with the error stored on its item.
	 */
	public void getAreasList()
	{
		this.add(new AreasListItem<SDMArea>(new SDMArea("NetMail", ftnSettings.netmailPath)));
		this.add(new AreasListItem<SDMArea>(new SDMArea("BadMail", ftnSettings.badmailPath)));
		this.add(new AreasListItem<SDMArea>(new SDMArea("Dupes", ftnSettings.dupemailPath)));
		rereadAreas();
	}
	
	/**
	 * Refreshes the counters of the listed areas. When the list is empty, nothing runs.
	 */
	public void rereadAreas()
	{
		if (this.getCount() != 0)
		{
			AreasListItem<SDMArea> item;
			
			for (int i = 0; i < this.getCount(); i++)
			{
				item = this.getItem(i);
				try
				{
					backend.openArea(item.getArea());
					backend.readInfo();
					backend.closeArea();
				}
				catch (IOException e)
				{
					item.setErrorMessage(e.getMessage());
				}
				catch (BrokenIndexException e)
				{
					item.setErrorMessage(e.getMessage());
				}
			}
			this.notifyDataSetChanged();
			backend.finish();
		}
	}
	
	/**
	 * Returns the listed area with this exact name, or null.
	 */
	public SDMArea getArea(String name)
	{
		for (int i = 0; i < this.getCount(); i++)
		{
			SDMArea area = this.getItem(i).getArea();
			if (area.getName().equals(name))
			{
				return area;
			}
		}
		return null;
	}
	
	/**
	 * path and name travel with the row so the click handler can open the area without looking up
	 * the item.
	 */
	public class ViewHolder
	{
		TextView title;
		TextView msgTotal;
		ImageView unreadMark;
		TextView description;
		String path;
		String name;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		SDMArea area = this.getItem(position).getArea();
		
		if (convertView == null)
		{
			LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(R.layout.areaslistitem, null);
			holder = new ViewHolder();
			holder.title = (TextView)convertView.findViewById(R.id.areaName);
			holder.msgTotal = (TextView)convertView.findViewById(R.id.msgTotal);
			holder.unreadMark = (ImageView)convertView.findViewById(R.id.unreadMark);
			holder.description = (TextView)convertView.findViewById(R.id.areaDesc);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}

		// The unread mark shows only when the unread count is known and positive.
		if (area.isUnreadKnown() && area.getUnreadNumber() > 0)
		{
			holder.unreadMark.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.unreadMark.setVisibility(View.INVISIBLE);
		}
		
		holder.path = area.getPath();
		holder.name = area.getName();
		
		holder.title.setText(area.getName());
		holder.description.setText(area.getDescription());
		
		// Shows "unread/total", or "?/total" when unread is unknown. An empty area shows just "0".
		if (area.getMessagesNumber() > 0)
		{
			if (area.isUnreadKnown())
			{
				holder.msgTotal.setText(String.valueOf(area.getUnreadNumber()) + "/" + String.valueOf(area.getMessagesNumber()));
			}
			else
			{
				holder.msgTotal.setText("?/" + String.valueOf(area.getMessagesNumber()));
			}
		}
		else
		{
			holder.msgTotal.setText("0");
		}
		
		holder.msgTotal.setTextSize(ftnSettings.msgFontSize);
		holder.title.setTextSize(ftnSettings.msgFontSize * 6 / 5);
		holder.description.setTextSize(ftnSettings.msgFontSize);
			
		return convertView;
	}
}
