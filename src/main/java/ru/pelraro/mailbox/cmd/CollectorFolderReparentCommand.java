/*
 * Flattens folder trees under collectors: for each collector, every folder whose parent is the
 * collector's folder gets that id as its collector id and becomes top level, then the same step
 * repeats with each moved folder's id for its own children. Null or empty lists leave folders
 * unchanged.
 */
package ru.pelraro.mailbox.cmd;

import java.util.List;

import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.MailBoxFolder;

public class CollectorFolderReparentCommand extends Command
{
	private final List<MailBoxFolder> folders;
	private final List<Collector> collectors;

	public CollectorFolderReparentCommand(List<MailBoxFolder> folders, List<Collector> collectors)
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
		reparentAll();
	}

	private void reparentAll()
	{
		for (Collector collector : collectors)
		{
			reparentChildren(collector.getCollectorFolderId());
		}
	}

	/**
	 * The parent is cleared before recursing; e.g. folder 7 under collector folder 3 gets
	 * collector id 3 and parent 0, then folders under 7 get collector id 7.
	 */
	private void reparentChildren(long id)
	{
		for (MailBoxFolder folder : folders)
		{
			if (folder.getParentId() == id)
			{
				folder.setCollectorId(id);
				folder.setParentId(0L);
				reparentChildren(folder.getId());
			}
		}
	}
}
