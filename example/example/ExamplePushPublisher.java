/*
 * Keeps push-publish entries in memory by entry name, with a second map of enabled flags kept
 * beside it. Every method is synchronized on the instance, so the example's thread and the
 * publisher's threads see the two maps change together.
 */
package example;

import com.lanteza.wms.pushpublish.manager.IPushPublisher;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

/**
 * The example host's push-publish entry store: entries and their enabled flags, in memory.
 */
public class ExamplePushPublisher implements IPushPublisher
{
	private Map<String, Map<String, String>> entries = new HashMap<String, Map<String, String>>();
	private Map<String, Boolean> enabled = new HashMap<String, Boolean>();

	public synchronized void addEntry(String entryName, Map<String, String> entry)
	{
		// Stores a copy, so later changes to the caller's map never reach the stored entry. A
		// newly added entry always starts enabled and replaces any earlier flag under that name.
		entries.put(entryName, new HashMap<String, String>(entry));
		enabled.put(entryName, true);
	}

	public synchronized Map<String, String> readEntry(IVHost vhost, String appName, String entryName, boolean copy)
	{
		// An unknown name gets an empty map stored under it, so this never returns null. With copy
		// false the caller holds the live stored map and edits it in place.
		Map<String, String> entry = entries.computeIfAbsent(entryName, name -> new HashMap<String, String>());
		return copy ? new HashMap<String, String>(entry) : entry;
	}

	public synchronized void writeEntry(IVHost vhost, String appName, String entryName, Map<String, String> entry)
	{
		entries.put(entryName, new HashMap<String, String>(entry));
		System.out.println("entry saved: " + entryName + " " + entry);
	}

	public synchronized void setEntryEnabled(String entryName, boolean enabled)
	{
		this.enabled.put(entryName, enabled);
		System.out.println("entry " + entryName + (enabled ? " enabled" : " disabled"));
	}

	public synchronized Map<String, Map<String, String>> getEntries()
	{
		return entries;
	}

	public synchronized boolean isEntryEnabled(String entryName)
	{
		return enabled.getOrDefault(entryName, false);
	}
}
