/*
 * Merges server MailBoxFolder records into the database for one account, filtering every query and
 * deletion on the account column. Folders are sorted and matched by getId, which the queries
 * compare against the _id column in ascending order. The merger may remove stale rows beyond
 * either end of the server list. Removal counts accumulate in the delegate's inherited mRemoved
 * field.
 */
package ru.pelraro.mailbox.cmd;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.Comparator;
import java.util.List;

import ru.pelraro.Log;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;
import ru.pelraro.mailbox.content.MailBoxFolder;

@Log.LogConfig(level = Log.Level.I, tag = "MergeFolders")
public class MergeFoldersCmd extends ContentMergeCmd<MailBoxFolder, Integer> {

    private final String accountId;
    private static final Log LOG = Log.getLog(MergeFoldersCmd.class);

    /**
     * Compares the long values of getId explicitly instead of subtracting, so large ids cannot
     * overflow the int result. Ids 3 and 7 give -1, 7 and 3 give 1, and equal ids give 0.
     */
    private static final Comparator<MailBoxFolder> FOLDER_COMPARATOR = new Comparator<MailBoxFolder>() {
        @Override
        public int compare(MailBoxFolder lhs, MailBoxFolder rhs) {
            if (lhs.getId().longValue() > rhs.getId().longValue()) {
                return 1;
            } else if (rhs.getId().longValue() > lhs.getId().longValue()) {
                return -1;
            } else {
                return 0;
            }
        }
    };

    public MergeFoldersCmd(AsyncDbHandler handler, Dao<MailBoxFolder, Integer> dao, List<MailBoxFolder> items,
            String accountId) {
        // Both removal flags are true, as for collectors.
        super(handler, dao, items, true, true);
        this.accountId = accountId;
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<MailBoxFolder, Integer> createMergerDelegate() {
        // getDao() already returns the dao when the base constructor calls this, because the dao
        // is assigned before the merger is built.
        return new DbMergerDelegate(getDao(), FOLDER_COMPARATOR) {

            @Override
            protected PreparedQuery prepareQuery(QueryBuilder builder,
                    Identifier topBorder, Identifier botBorder) throws SQLException {
                // Borders are ignored; the query returns all of the account's folders ordered by
                // _id ascending, the same order that FOLDER_COMPARATOR gives.
                builder.orderBy("_id", true).where().eq("account", accountId);
                return builder.prepare();
            }

            @Override
            public boolean hasElement(Identifier serverElement) {
                return containsElement((MailBoxFolder) serverElement);
            }

            @Override
            public void onElementChanged(Identifier serverElement, Identifier dbElement, int index) {
                // The casts assume the merger only sees MailBoxFolder items from this command.
                updateElement((MailBoxFolder) serverElement, (MailBoxFolder) dbElement, index);
            }

            @Override
            public int removeTop(Identifier approximateTopBound) {
                return removeFromTop((MailBoxFolder) approximateTopBound);
            }

            @Override
            public int removeBottom(Identifier approximateBottomBound) {
                return removeFromBottom((MailBoxFolder) approximateBottomBound);
            }

            public int removeFromTop(MailBoxFolder approximateTopBound) {
                int removed;
                try {
                    if (approximateTopBound == null) {
                        // With no top bound, every folder row of the account is removed.
                        removed = removeAll();
                    } else {
                        // Removes folders with _id below the bound; the ne clause keeps the bound
                        // folder itself.
                        removed = getDao().delete(getDao().queryBuilder()
                                .orderBy("_id", true)
                                .where().eq("account", accountId)
                                .and().le("_id", approximateTopBound.getId())
                                .and().ne("_id", approximateTopBound.getId())
                                .query());
                    }
                } catch (SQLException e) {
                    // SQL errors are printed and reported as zero removed.
                    e.printStackTrace();
                    removed = 0;
                }
                mRemoved += removed;
                return removed;
            }

            private int removeAll() {
                int removed;
                try {
                    // Selects rows with queryForEq on account and deletes that collection; the
                    // caller adds the count to mRemoved.
                    removed = getDao()
                            .delete(getDao().queryForEq("account", accountId));
                } catch (SQLException e) {
                    e.printStackTrace();
                    removed = 0;
                }
                return removed;
            }

            public int removeFromBottom(MailBoxFolder approximateBottomBound) {
                int removed;
                try {
                    if (approximateBottomBound == null) {
                        removed = removeAll();
                    } else {
                        // Removes folders with _id above the bound, within the account only.
                        removed = getDao().delete(getDao().queryBuilder()
                                .orderBy("_id", true)
                                .where().eq("account", accountId)
                                .and().gt("_id", approximateBottomBound.getId())
                                .and().ne("_id", approximateBottomBound.getId())
                                .query());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    removed = 0;
                }
                // Same running total as in removeFromTop.
                mRemoved += removed;
                return removed;
            }

            public boolean containsElement(MailBoxFolder serverElement) {
                boolean exist = false;
                try {
                    List<MailBoxFolder> inDb = getDao().queryBuilder().where()
                            .eq("account", accountId)
                            .and()
                            .eq("_id", serverElement.getId()).query();
                    // A non-empty result means the folder exists; on SQLException exist stays
                    // false.
                    if (inDb.size() != 0) {
                        exist = true;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return exist;
            }

            public void updateElement(MailBoxFolder serverElement, MailBoxFolder dbElement, int index) {
                // Gives the server folder the stored row's generated id before the base
                // onElementChanged sees it.
                serverElement.setGeneratedId(dbElement.getGeneratedId());
                super.onElementChanged(serverElement, dbElement, index);
            }
        };
    }
}
