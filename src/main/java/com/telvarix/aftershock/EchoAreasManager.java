/*
 * List adapter over the echo areas, one row per file with an SQD extension in the configured
 * message folder. getAreasList scans the folder, adds a row for each matching file, reads each
 * area's info through one shared BackendHelper by opening, reading and closing it in turn, stores
 * any per-area failure on that row instead of aborting, then sorts the rows by name and calls
 * backend.finish. rereadAreas repeats the info read for rows already present, and rescanAreas
 * clears the rows and scans again. bindRow renders one row and is static so another adapter can
 * render rows through it too.
 */
package com.telvarix.aftershock;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Comparator;

public class EchoAreasManager extends ArrayAdapter<AreasListItem<EchoArea>>
{
	/**
	 * Taken from msgPath once in the constructor, so a folder change in the settings needs a new
	 * manager.
	 */
	private String areasPath;
	Context context;
	FTNSettings ftnSettings;
	Squish worker;
	/**
	 * Shared by every read in a scan or reread; each area is opened and closed before the next,
	 * and finish is called once after the batch.
	 */
	BackendHelper backend;

	EchoAreasManager(Activity context, int layoutPart, FTNSettings ftnSettings) throws IOException
	{
		super(context, layoutPart);
		this.context = context;
		this.ftnSettings = ftnSettings;
		areasPath = ftnSettings.msgPath;
		worker = new Squish(ftnSettings);
		backend = new BackendHelper(worker, ftnSettings, context);
	}
	
	/**
	 * Appends to the adapter without clearing it. Callers that rebuild the list must clear it
	 * first, as rescanAreas does. A message folder that is missing or cannot be read throws.
	 */
	public void getAreasList() throws IOException
	{
		File f = new File(areasPath);
		File[] files = f.listFiles();
		// File.listFiles returns null when the path is not a directory or cannot be read.
		if (files == null)
		{
			throw new FileNotFoundException("Cannot read the echo areas folder " + areasPath);
		}
		String reqExtension = "SQD";
		
		for (File inFile : files)
		{
			if (inFile.isFile())
			{
				String areaName = inFile.getName();
				// The name is upper-cased so the extension check ignores case; "fido.talk.sqd"
				// becomes "FIDO.TALK.SQD", splits into FIDO, TALK and SQD, matches, and the
				// substring drops the last four characters to give the area name "FIDO.TALK".
				areaName = areaName.toUpperCase();
				String filenameArray[] = areaName.split("\\.");
				if (filenameArray.length >= 2)
				{
					if (reqExtension.equals(filenameArray[filenameArray.length - 1]))
					{
						areaName = areaName.substring(0, areaName.length() - reqExtension.length() - 1);
						EchoArea area = new EchoArea(areaName, inFile.getAbsolutePath());
						AreasListItem<EchoArea> item = new AreasListItem<EchoArea>(area);
						// The row is added before the info read so an area that fails to open
						// still appears, carrying its error message.
						this.add(item);
						try
						{
							backend.openArea(area);
							backend.readInfo();
							backend.closeArea();
						}
						catch (FileNotFoundException e)
						{
							item.setErrorMessage(e.getMessage());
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
				}
			}
		}
		// Names are all upper case here, so String.compareTo gives a plain character order.
		this.sort(comp);
		backend.finish();
	}
	
	public void rereadAreas()
	{
		// With no rows nothing is read and finish is not called.
		if (this.getCount() != 0)
		{
			AreasListItem<EchoArea> item;
			EchoArea area;
			
			for (int i = 0; i < this.getCount(); i++)
			{
				item = this.getItem(i);
				area = item.getArea();
				try
				{
					backend.openArea(area);
					backend.readInfo();
					backend.closeArea();
				}
				catch (FileNotFoundException e)
				{
					item.setErrorMessage(e.getMessage());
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
	
	public void rescanAreas() throws IOException
	{
		this.clear();
		this.getAreasList();
		this.notifyDataSetChanged();
	}
	
	/**
	 * Caches the views of one row together with the path and name of the area last bound to it;
	 * EchoAreasActivity reads path and name back in onItemClick.
	 */
	public static class ViewHolder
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
		return bindRow(context, ftnSettings, this.getItem(position).getArea(), convertView);
	}
	
	/**
	 * Fills an areaslistitem row, inflated when convertView is null, for the area. MailAreasManager
	 * shows its areas through this as well.
	 */
	static View bindRow(Context context, FTNSettings ftnSettings, Area area, View convertView)
	{
		ViewHolder holder;
		
		LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	
		if (convertView == null)
		{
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

		// INVISIBLE rather than GONE keeps the mark's space, so row text does not shift between
		// areas with and without unread messages.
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
		
		// With 3 unread of 20 the counter reads "3/20", with the unread count unknown "?/20", and
		// an area with no messages shows "0" whatever its unread state.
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
		// The title is drawn at six fifths of the message font size; a size of 15 gives a title of
		// 18.
		holder.title.setTextSize(ftnSettings.msgFontSize * 6 / 5);
		holder.description.setTextSize(ftnSettings.msgFontSize);
			
		return convertView;
	}
	
	private final Comparator<AreasListItem<EchoArea>> comp = 
			new Comparator<AreasListItem<EchoArea>>()
	{
	    public int compare(AreasListItem<EchoArea> a1, AreasListItem<EchoArea> a2)
	    {
	    	return a1.getArea().getName().compareTo(a2.getArea().getName());
	    }
	};
}
