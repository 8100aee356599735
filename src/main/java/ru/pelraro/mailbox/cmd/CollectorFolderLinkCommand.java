/*
 * Links collectors to their folders in place: each collector whose folder id is found among the
 * folders tags that folder with its collector id and gives it a fixed name, and each collector
 * with no such folder is removed from the caller's list. Skips all work when either list is null
 * or empty.
 */
package ru.pelraro.mailbox.cmd;

import java.util.Iterator;
import java.util.List;

import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class CollectorFolderLinkCommand extends Command
{
	private final List<MailBoxFolder> folders;
	private final List<Collector> collectors;

	public CollectorFolderLinkCommand(List<MailBoxFolder> folders, List<Collector> collectors)
	{
		this.collectors = collectors;
		this.folders = folders;
	}

	@Override
	protected void onExecute()
	{
		if (folders == null || collectors == null || folders.size() == 0 || collectors.size() == 0)
		{
			return;
		}
		assignCollectors();
	}

	private void assignCollectors()
	{
		for (Iterator<Collector> iterator = collectors.iterator(); iterator.hasNext();)
		{
			Collector collector = iterator.next();
			int collectorFolderIndex = indexOfFolder(collector.getCollectorFolderId());
			if (collectorFolderIndex != -1)
			{
				MailBoxFolder folder = folders.get(collectorFolderIndex);
				folder.setName("Входящие");
				folder.setCollectorId(collector.getCollectorFolderId());
			}
			else
			{
				// Removing through the iterator keeps the loop from throwing
				// ConcurrentModificationException.
				iterator.remove();
			}
		}
	}

	/**
	 * Returns the index of the first folder whose id equals the given one, or -1 when none does.
	 */
	private int indexOfFolder(Long id)
	{
		for (int i = 0; i < folders.size(); i++)
		{
			if (folders.get(i).getId().equals(id))
			{
				return i;
			}
		}
		return -1;
	}
}
