/*
 * Holds a network address of the form zone:net/node.point@domain and converts it to and from text.
 * parse reads the whole string strictly, checks each number's range and assigns the fields only
 * once everything has been read, so a failed parse leaves the object as it was. The toString
 * variants print the address with progressively fewer parts, isEqualTo compares two addresses
 * while treating an empty domain as matching any domain, and parseList builds a list from
 * whitespace-separated addresses.
 */
package com.telvarix.aftershock;

import java.util.List;

public class FTNAddress
{
	/**
	 * A new address is 0:0/0 with an empty domain, so toString gives "0:0/0".
	 */
	public int zone = 0;
	public int net = 0;
	public int node = 0;
	public int point = 0;
	public String domain = "";
	
	FTNAddress()
	{	
	}
	
	void setValues(int zone, int net, int node, int point, String domain)
	{
		this.zone = zone;
		this.net = net;
		this.node = node;
		this.point = point;
		this.domain = domain;
	}

	public int getZone()
	{
		return zone;
	}

	public int getNet()
	{
		return net;
	}

	public int getNode()
	{
		return node;
	}

	public int getPoint()
	{
		return point;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setZone(int value)
	{
		zone = value;
	}

	public void setNet(int value)
	{
		net = value;
	}

	public void setNode(int value)
	{
		node = value;
	}

	public void setPoint(int value)
	{
		point = value;
	}

	public void setDomain(String value)
	{
		domain = value;
	}

	
	public void copyOf(FTNAddress a)
	{
		this.zone = a.zone;
		this.net = a.net;
		this.node = a.node;
		this.point = a.point;
		this.domain = a.domain;
	}
	
	/**
	 * "2:5020/123.4@fidonet" gives zone 2, net 5020, node 123, point 4 and domain fidonet, while
	 * "1:261/38" gives point 0 and the default domain fidonet. Only leading whitespace is skipped.
	 * A digit run too long for an int makes Integer.valueOf throw NumberFormatException, which is
	 * itself an IllegalArgumentException.
	 */
	void parse(String s) throws IllegalArgumentException
	{
		int sPtr = 0;
		int newZone = 0;
		int newNet = 0;
		int newNode = 0;
		int newPoint = 0;
		String newDomain = "fidonet";
		String tmp = "";
		
		while (sPtr < s.length() && Character.isSpace(s.charAt(sPtr)))
		{
			sPtr++;			
		}
		while (sPtr < s.length() && Character.isDigit(s.charAt(sPtr)))
		{
			tmp += s.charAt(sPtr);
			sPtr++;
		}
		if (tmp.length() == 0 || sPtr >= s.length() || s.charAt(sPtr) != ':')
		{
			throw new IllegalArgumentException(s);
		}						
		newZone = Integer.valueOf(tmp);
		sPtr++;
		// Zone must lie in 0 to 4095; net, node and point below are limited to 0 to 65535.
		if (newZone < 0 || newZone > 4095)
		{
			throw new IllegalArgumentException(s);
		}
		tmp = "";
		while (sPtr < s.length() && Character.isDigit(s.charAt(sPtr)))
		{
			tmp += s.charAt(sPtr);
			sPtr++;
		}
		if (tmp.length() == 0 || sPtr >= s.length() || s.charAt(sPtr) != '/')
		{
			throw new IllegalArgumentException(s);
		}						
		newNet = Integer.valueOf(tmp);
		sPtr++;
		if (newNet < 0 || newNet > 65535)
		{
			throw new IllegalArgumentException(s);
		}
		tmp = "";
		while (sPtr < s.length() && Character.isDigit(s.charAt(sPtr)))
		{
			tmp += s.charAt(sPtr);
			sPtr++;
		}
		// The node may end the string or be followed only by '.' or '@'.
		if (tmp.length() == 0 || (sPtr < s.length() && s.charAt(sPtr) != '.' && s.charAt(sPtr) != '@'))
		{
			throw new IllegalArgumentException(s);
		}						
		newNode = Integer.valueOf(tmp);
		if (newNode < 0 || newNode > 65535)
		{
			throw new IllegalArgumentException(s);
		}
		if (sPtr < s.length() && s.charAt(sPtr) == '.')
		{
			sPtr++;
			tmp = "";
			while (sPtr < s.length() && Character.isDigit(s.charAt(sPtr)))
			{
				tmp += s.charAt(sPtr);
				sPtr++;
			}
			if (tmp.length() == 0 || (sPtr < s.length() && s.charAt(sPtr) != '@'))
			{
				throw new IllegalArgumentException(s);
			}						
			newPoint = Integer.valueOf(tmp);
			if (newPoint < 0 || newPoint > 65535)
			{
				throw new IllegalArgumentException(s);
			}		
		}
		if (sPtr < s.length())
		{
			if (s.charAt(sPtr) != '@')
			{
				throw new IllegalArgumentException(s);
			}
			sPtr++;
			tmp = "";
			// The domain takes letters and hyphens up to the end of the string; anything else
			// after it fails.
			while (sPtr < s.length() && (Character.isLetter(s.charAt(sPtr)) || s.charAt(sPtr) == '-'))
			{
				tmp += s.charAt(sPtr);
				sPtr++;
			}
			if (tmp.length() == 0 || sPtr < s.length())
			{
				throw new IllegalArgumentException(s);
			}
			newDomain = tmp;
		}
		// Fields are written only here, after every check has passed.
		zone = newZone;
		net = newNet;
		node = newNode;
		point = newPoint;
		domain = newDomain; 
	}

	/**
	 * Numbers must match exactly; domains match ignoring case, and an empty domain on either side
	 * matches any domain, so 1:261/38 with domain "" equals 1:261/38@fidonet.
	 */
	Boolean isEqualTo(FTNAddress a)
	{
		if (zone != a.zone || net != a.net || node != a.node || point != a.point)
		{
			return false;
		}
		
		if (domain.length() == 0 || a.domain.length() == 0)
		{
			return true;
		}
		
		if (!domain.equalsIgnoreCase(a.domain))
		{
			return false;
		}
			
		return true;
	}
	
	@Override
	public String toString()
	{
		String s = String.valueOf(zone) + ":" + String.valueOf(net) + "/" + String.valueOf(node);
		// A zero point is left out, so parsing "1:261/38.0@fidonet" prints back as
		// "1:261/38@fidonet"; an empty domain drops the '@' part.
		if (point != 0)
		{
			s += "." + String.valueOf(point);
		}
		if (domain.length() > 0)
		{
			s += "@" + domain;
		}
		return s;
	}
	
	/**
	 * Like toString without the domain; toString3d also drops the point and toString2d keeps only
	 * net/node.
	 */
	public String toString4d()
	{
		String s = String.valueOf(zone) + ":" + String.valueOf(net) + "/" + String.valueOf(node);
		if (point != 0)
		{
			s += "." + String.valueOf(point);
		}
		return s;
	}
	
	public String toString3d()
	{
		return String.valueOf(zone) + ":" + String.valueOf(net) + "/" + String.valueOf(node);
	}
	
	public String toString2d()
	{
		return String.valueOf(net) + "/" + String.valueOf(node);
	}
	
	public static void parseList(List<FTNAddress> dst, String src) throws IllegalArgumentException
	{
		int sPtr = 0;
		
		// dst is cleared first; if a later token fails to parse, dst keeps the addresses read
		// before it, so "1:2/3 1:2/4.5" gives two entries and "1:2/3 x" throws after adding one.
		dst.clear();
		
		while (sPtr < src.length())
		{
			while (sPtr < src.length() && Character.isSpace(src.charAt(sPtr)))
			{
				sPtr++;			
			}
			String address = "";
			while (sPtr < src.length() && !Character.isSpace(src.charAt(sPtr)))
			{
				address += src.charAt(sPtr);
				sPtr++;			
			}
			if (address.length() > 0)
			{
				FTNAddress addr = new FTNAddress();
				addr.parse(address);
				dst.add(addr);
			}
		}
	}
}
