/*
 * Keeps the current selection of mail messages as a list of entries in the order they were added,
 * each caching the message's id, flagged state and new state. A separate id set records ids passed
 * to removeItem; addItem takes an id out of it again. Lookups by id scan the list, and updateFrom
 * refreshes the cached states from a freshly loaded page.
 */
package ru.pelraro.mailbox;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.MailMessage;

@Log.LogConfig(level = Log.Level.V, tag = "MailMessagesSelectedList")
public class MailMessagesSelectedList {
	
	private final static Log log = Log.getLog(MailMessagesSelectedList.class);

    private Set<String> selectedIds = new HashSet<String>();
    private List<SelectedItem> items = new Vector<SelectedItem>();

    /**
     * Duplicates are not checked: adding the same message twice makes two entries, and id lookups
     * find the first.
     */
    public void addItem(MailMessage selectedItem) {
		items.add(new SelectedItem(selectedItem));
        selectedIds.remove(selectedItem.getId());
	}
	
	int indexOf(String id) {
		int i = 0;
		for (SelectedItem item : items) {
			if (item.id.equals(id)) {
				return i;
			}
			i++;
		}
		return -1;
	}
	
	public void setFlagged(String idToFind, boolean flagged) {
		final int position = indexOf(idToFind);
		if (position >= 0) {
			items.get(position).flagged = flagged;
		}
	}
	
	/**
	 * Only the first matching entry is removed; the id is added to the removed-id set even when it
	 * was not selected.
	 */
	public void removeItem(String removeId) {
		int i = indexOf(removeId);
		if (i > -1) {
			items.remove(i);
		}
		selectedIds.add(removeId);
	}
	
	public boolean hasUnflagged() {
		for (SelectedItem item : items) {
			if (!item.flagged) {
				return true;
			}
		}
		return false;
	}

    public boolean isNew(int position) {
        return items.get(position).isNewFlag;
    }

	public boolean isFlagged(int position) {
		return items.get(position).flagged;
	}
	
	public Vector<String> getItemIds() {
		Vector<String> ids = new Vector<String>();
		for (SelectedItem item : items) {
			ids.add(item.id);
		}
		return ids;
	}
	
	public void clear() {
		items.clear();
        selectedIds.clear();
	}
	
	public boolean contains(String id) {
		return indexOf(id) > -1;
	}

	public int size() {
		return items.size();
	}

    public Set<String> getSelectedIds() {
        return selectedIds;
    }
    
    /**
     * Each loaded message that is in the selection is unchecked and copies its flagged and new
     * states into its entry; other messages are untouched, and nothing runs for an empty selection
     * or a null or empty list.
     */
    public void updateFrom(List<MailMessage> messages) {
    	if (items.size() > 0 && messages != null && messages.size() > 0) {
    		for (MailMessage message : messages) {
    			final int position = indexOf(message.getId());
				if (position > -1) {
    				message.setChecked(false);
    				items.get(position).flagged = message.isFlagged();
                    items.get(position).isNewFlag = message.isNew();
    			}
    		}
    	}
    }

    static class SelectedItem {
    	String id;
    	boolean flagged;
        boolean isNewFlag;

        SelectedItem() {
    	}
    	
    	SelectedItem(MailMessage item) {
    		this.id = item.getId();
    		this.flagged = item.isFlagged();
            this.isNewFlag = item.isNew();
    	}
    }
}
