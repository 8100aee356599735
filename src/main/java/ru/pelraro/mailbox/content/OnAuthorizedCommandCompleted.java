/*
 * Listens for command completion and turns authorization failures reported by an AuthorizedCommand
 * into callbacks, cancelling the command. A NO_AUTH status reports the login to the holder. A
 * FOLDER_ACCESS_DENIED status on a command not already cancelled marks the matching folder through
 * the data manager and reports that folder.
 */
package ru.pelraro.mailbox.content;

import ru.pelraro.Log;
import ru.pelraro.mailbox.command.callbacks.CommandCallbacks;
import ru.pelraro.mailbox.cmd.AuthorizedCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ServerRequest;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class OnAuthorizedCommandCompleted implements CommandCallbacks.CommandCompleteListener{
	private static final Log LOG = Log.forClass(OnAuthorizedCommandCompleted.class);
	
    private final AccessCallBackHolder mAccessCallBackHolder;
    private final String mLogin;
    private final CommonDataManager mDataManager;
    public OnAuthorizedCommandCompleted(AccessCallBackHolder callbackHolder, String login, CommonDataManager dataManager) {
        mAccessCallBackHolder = callbackHolder;
        mLogin = login;
        mDataManager = dataManager;
    }

    @Override
    public void onCommandComplete(Command command) {
        // Every command passed here is cast to AuthorizedCommand, so this listener fits only such
        // commands; cancellation happens even without a holder.
        if (((AuthorizedCommand) command).getStatus() == ServerRequest.Status.NO_AUTH) {
            if (mAccessCallBackHolder != null) {
                mAccessCallBackHolder.onAuthAccessDenied(mLogin);
            }
            command.cancel();
        }
        
        // The isCancelled check skips folder handling for commands cancelled above or elsewhere.
        // If the folder is not found, the command is not cancelled.
        if(!command.isCancelled() && ((AuthorizedCommand) command).getStatus() == ServerRequest.Status.FOLDER_ACCESS_DENIED){
        	if(mDataManager!=null){
        		MailBoxFolder folder = mDataManager.getFolder(null, ((AuthorizedCommand) command).getFolderIDforLoginRequest());
        		if(folder!=null){
        			folder.setAccessType(1);
        			if (mAccessCallBackHolder != null) {
        				mAccessCallBackHolder.onFolderAccessDenied(folder);
        			}
        			command.cancel();
        		}
        	}
        }
    }

}
