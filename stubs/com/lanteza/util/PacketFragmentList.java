// Stand-in for the host's packet fragment list: fragments sent as one body.
package com.lanteza.util;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PacketFragmentList
{
	private List<PacketFragment> fragments = new ArrayList<PacketFragment>();
	private int size = 0;

	public void addPacketFragment(PacketFragment fragment)
	{
		fragments.add(fragment);
		size += fragment.getLen();
	}

	public List<PacketFragment> getFragments()
	{
		return fragments;
	}

	public int size()
	{
		return size;
	}

	public byte[] toByteArray()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream(size);
		for (PacketFragment fragment : fragments)
			out.write(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
		return out.toByteArray();
	}
}
