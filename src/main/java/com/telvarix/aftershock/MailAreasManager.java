package com.telvarix.aftershock;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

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
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return EchoAreasManager.bindRow(context, ftnSettings, this.getItem(position).getArea(), convertView);
	}
}
