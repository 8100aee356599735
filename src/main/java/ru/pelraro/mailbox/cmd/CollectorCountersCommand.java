/*
 * Totals message counts per collector from the folders linked to it: for each collector, unread
 * and total counts are summed over folders whose collector id equals the collector's folder id,
 * and both counters on the collector are overwritten. Nothing happens when either list is null or
 * empty.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class CollectorCountersCommand extends Command
{
	private final List<MailBoxFolder> folders;
	private final List<Collector> collectors;

	public CollectorCountersCommand(List<MailBoxFolder> folders, List<Collector> collectors)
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
		updateAllCollectors();
	}

	private void updateAllCollectors()
	{
		for (Collector collector : collectors)
		{
			updateCollectorCounts(collector);
		}
	}

	private void updateCollectorCounts( Collector collector)
	{
		int unreadCount = 0;
		int totalCount = 0;
		for (MailBoxFolder folder : folders)
		{
			// A folder with no collector id never matches; e.g. two matching folders with unread 2
			// and 3 and totals 10 and 4 give the collector 5 unread and 14 total.
			if (collector.getCollectorFolderId().equals(folder.getCollectorId()))
			{
				unreadCount += folder.getUnreadMessagesCount();
				totalCount += folder.getMessagesCount();
			}
		}
		collector.setMessagesCount(totalCount);
		collector.setUnreadMessagesCount(unreadCount);
	}

}
