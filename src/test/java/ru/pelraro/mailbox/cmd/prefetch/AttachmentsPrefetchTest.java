/*
 * Instrumentation tests for attachment prefetch against a live test account. Each test prefetches
 * one folder, 0 through 3, in order: it loads headers, then bodies, then attachments. It then
 * counts attachments listed in stored message contents whose files are in the on-disk cache, and
 * compares that with a fixed expected number. setUp binds the application's data manager to the
 * test profile and wipes the database caches and the attachments directory, so each count starts
 * from zero.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.j256.ormlite.dao.Dao;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.MailBoxManagerHandler;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.attachments.AttachFiles;
import ru.pelraro.mailbox.cmd.CheckNewEmailsCommand;
import ru.pelraro.mailbox.cmd.EmptyListener;
import ru.pelraro.mailbox.cmd.ServerCommandTestBase;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SqliteHelper;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class AttachmentsPrefetchTest extends ServerCommandTestBase
{

	private CommonDataManager dataManager;
	private Dao<MailMessage, Integer> messagesDao;
	/**
	 * One handler with an empty listener serves the data manager and the header load.
	 */
	private MailBoxManagerHandler apiHandler = new MailBoxManagerHandler(new EmptyListener());

	@Override
	protected String getTestAddress()
	{
		return "sample.account@demo.example";
	}

	@Override
	protected String getPassword()
	{
		return "PASSWORD_PLACEHOLDER";
	}

	@Override
	public void setUp() throws Exception
	{
		super.setUp();
		MailApplication app = (MailApplication)getInstrumentation().getTargetContext().getApplicationContext();
		dataManager =  app.getDataManager();
		dataManager.setApiHandler(apiHandler);
		dataManager.setAccount(getTestProfile());
		messagesDao = MailContentProvider.getMailsDao(getInstrumentation().getTargetContext());
		clearCaches();
	}

	@Override
	public void tearDown() throws Exception
	{
		dataManager = null;
		messagesDao = null;
		super.tearDown();
	}

	private void deleteAttachmentsDir()
	{
		// The cache path is the attachments cache directory plus "/attachments/".
		StringBuffer buffer = new StringBuffer();
		buffer.append(getAttachmentsCacheDir(getInstrumentation().getTargetContext()));
		buffer.append("/attachments/");
		File dir = new File(buffer.toString());
		deleteRecursively(dir);
	}

	private void clearCaches()
	{
		SqliteHelper dataBaseHelper = (SqliteHelper) MailContentProvider.getDataBaseHelper(getInstrumentation().getTargetContext(), "com.my.mailbox.content");
		dataBaseHelper.clearCache();
		dataManager.clearCache();
		deleteAttachmentsDir();
	}

	private void loadFolderMessages(final long folderId)
	{
		// Loads up to 60 headers of the folder, starting at index 0.
		new CheckNewEmailsCommand(getInstrumentation().getTargetContext().getApplicationContext(),
				apiHandler, dataManager.getMailboxContext(), folderId, 0, 60)
		{
			@Override
			protected void onDone()
            {
				Log.v("AttachmentsPrefetchTest", "status = " + getStatus());
				super.onDone();
			}

		}.execute();
	}

	private void runBodiesPrefetch()
	{
		new BodiesPrefetch(dataManager, dataManager.getMailboxContext()).execute();
	}

	/**
	 * Counts attachments across all stored contents, checking the cache file of each one. On
	 * SQLException it returns whatever was counted before the failure.
	 */
	private long countDownloadedAttachments()
	{
		int attachmentsCount = 0;
		Dao<MailMessageContent, Integer> mailsContentDao = MailContentProvider.getMailsContentDao(getInstrumentation().getTargetContext());
		try
		{
			List<MailMessageContent> contents = mailsContentDao.queryForAll();
			for(MailMessageContent content : contents)
			{
				for (Attach attach : content.getAttachList())
				{
					// The content's sender address is part of the cache lookup together with the
					// profile login.
					if (isAttachmentCached(attach, content.getFrom()))
					{
						attachmentsCount++;
					}
				}
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		return attachmentsCount;
	}

	private boolean isAttachmentCached(Attach attach, String email){
		return AttachFiles.isAttachmentCached(
				getInstrumentation().getTargetContext(),
				getTestProfile().getLogin(),
				email,
				attach);
	}

	public long prefetchFolder(long id) {
		// Each step reads what the previous one stored: bodies need header rows, and attachments
		// need messages flagged has_attach.
		dataManager.setFolderId(id);
		loadFolderMessages(id);
		runBodiesPrefetch();
		new AttachmentsPrefetch(dataManager, dataManager.getMailboxContext()){
			@Override
			protected void onDone() {
				super.onDone();
			}
		}.execute();
		return countDownloadedAttachments();
	}

	public void testFolderWithAttachments()
	{
		long prefetchedAttachmentsCount = prefetchFolder(0);
		// The expected counts depend on the test account's mailbox contents for each folder.
		assertEquals(10, prefetchedAttachmentsCount);
	}

	public void testFolderWithoutAttachments() {
		long prefetchedAttachmentsCount = prefetchFolder(1);
		assertEquals(0, prefetchedAttachmentsCount);
	}

	public void testFolderWithFiveAttachments() {
		long prefetchedAttachmentsCount = prefetchFolder(2);
		assertEquals(5, prefetchedAttachmentsCount);
	}

	public void testFolderWithManyAttachments() {
		long prefetchedAttachmentsCount = prefetchFolder(3);
		assertEquals(41, prefetchedAttachmentsCount);
	}

	@SuppressLint("NewApi")
	private static String getAttachmentsCacheDir(Context context)
	{
		// Uses the app's external cache directory on FROYO and later; older versions use a fixed
		// path under external storage.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO ? context.getExternalCacheDir().getAbsolutePath() :
				(Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/Android/data/ru.pelraro.mailapp/cache");
	}

	public static void deleteRecursively(File dir)
	{
		// listFiles returns null for a missing path or a non-directory, so the loop is skipped and
		// only delete() runs.
		File[] files = dir.listFiles();
		if (files != null)
		{
			for (File file: files)
			{
				if (file.isDirectory())
					deleteRecursively(file);
				else
					file.delete();
			}
		}
		// The directory is deleted last, because File.delete fails on a non-empty directory.
		dir.delete();
	}
}
