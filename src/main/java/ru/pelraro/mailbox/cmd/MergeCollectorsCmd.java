/*
 * Merges server Collector records into the database for one account, with every query and deletion
 * restricted to rows whose account_id equals accountId. The delegate sorts and matches collectors
 * by getId, which its queries compare against the collector_email column. It also lets the merger
 * delete stale rows at either end of the range. Deleted counts accumulate in the delegate's
 * inherited mRemoved field.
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
import ru.pelraro.mailbox.content.Collector;
import ru.pelraro.mailbox.content.ContentMerger;
import ru.pelraro.mailbox.content.DbMergerDelegate;
import ru.pelraro.mailbox.content.Identifier;

@Log.LogConfig(level = Log.Level.I, tag = "MergeCollectors")
public class MergeCollectorsCmd extends ContentMergeCmd<Collector, Integer> {

    private final String accountId;
    private static final Log LOG = Log.getLog(MergeCollectorsCmd.class);

    /**
     * Orders by the natural order of getId, the same key that the queries match against
     * collector_email.
     */
    private static final Comparator<Collector> COLLECTOR_COMPARATOR = new Comparator<Collector>() {
        @Override
        public int compare(Collector lhs, Collector rhs) {
            return lhs.getId().compareTo(rhs.getId());
        }
    };

    public MergeCollectorsCmd(AsyncDbHandler handler, Dao<Collector, Integer> dao, List<Collector> items,
            String accountId) {
        // Both flags are true, so the merger may delete stale rows at the top and at the bottom.
        super(handler, dao, items, true, true);
        this.accountId = accountId;
    }

    @Override
    protected ContentMerger.ContentMergerDelegate<Collector, Integer> createMergerDelegate() {
        // The anonymous delegate reads accountId when its methods run, not when it is built, so it
        // sees the value assigned after super returns.
        return new DbMergerDelegate(getDao(), COLLECTOR_COMPARATOR) {

            @Override
            protected PreparedQuery prepareQuery(QueryBuilder builder,
                    Identifier topBorder, Identifier botBorder) throws SQLException {
                // Ignores both borders and loads every collector row of the account, in ascending
                // email order.
                builder.orderBy("collector_email", true).where()
                        .eq("account_id", accountId);
                return builder.prepare();
            }

            @Override
            public boolean hasElement(Identifier serverElement) {
                // The casts hold as long as the merger is fed only Collector items from this
                // command.
                return containsElement((Collector) serverElement);
            }

            @Override
            public void onElementChanged(Identifier serverElement, Identifier dbElement, int index) {
                updateElement((Collector) serverElement, (Collector) dbElement, index);
            }

            @Override
            public int removeTop(Identifier approximateTopBound) {
                return removeFromTop((Collector) approximateTopBound);
            }

            @Override
            public int removeBottom(Identifier approximateBottomBound) {
                return removeFromBottom((Collector) approximateBottomBound);
            }

            public int removeFromTop(Collector approximateTopBound) {
                int removed;
                try {
                    if (approximateTopBound == null) {
                        // A null bound clears all rows of the account.
                        removed = removeAll();
                    } else {
                        // Deletes the rows whose email sorts strictly before the bound; the ne
                        // clause keeps the bound row itself.
                        removed = getDao().delete(getDao().queryBuilder()
                                .orderBy("collector_email", true)
                                .where().eq("account_id", accountId)
                                .and().le("collector_email", approximateTopBound.getId())
                                .and().ne("collector_email", approximateTopBound.getId())
                                .query());
                    }
                } catch (SQLException e) {
                    // A failed query is logged and counts as zero deletions, so the merge goes on.
                    e.printStackTrace();
                    removed = 0;
                }
                // Adds to the delegate's running total of removed rows.
                mRemoved += removed;
                return removed;
            }

            private int removeAll() {
                int removed;
                try {
                    // Selects only this account's rows. removeAll does not touch mRemoved itself;
                    // its callers add its count.
                    removed = getDao()
                            .delete(getDao().queryForEq("account_id", accountId));
                } catch (SQLException e) {
                    e.printStackTrace();
                    removed = 0;
                }
                return removed;
            }

            public int removeFromBottom(Collector approximateBottomBound) {
                int removed;
                try {
                    if (approximateBottomBound == null) {
                        removed = removeAll();
                    } else {
                        // Deletes the rows whose email sorts after the bound, keeping the bound
                        // row.
                        removed = getDao().delete(getDao().queryBuilder()
                                .orderBy("collector_email", true)
                                .where().eq("account_id", accountId)
                                .and().gt("collector_email", approximateBottomBound.getId())
                                .and().ne("collector_email", approximateBottomBound.getId())
                                .query());
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    removed = 0;
                }
                mRemoved += removed;
                return removed;
            }

            public boolean containsElement(Collector serverElement) {
                boolean exist = false;
                try {
                    List<Collector> inDb = getDao().queryBuilder().where()
                            .eq("account_id", accountId)
                            .and()
                            .eq("collector_email", serverElement.getId()).query();
                    // Any matching row counts as present. A query error leaves exist false, so the
                    // element is then treated as absent.
                    if (inDb.size() != 0) {
                        exist = true;
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return exist;
            }

            public void updateElement(Collector serverElement, Collector dbElement, int index) {
                // Copies the database row's generated id onto the server object before handing
                // both to the base implementation, so the server object carries the identity of
                // the row it replaces.
                serverElement.setGeneratedId(dbElement.getGeneratedId());
                super.onElementChanged(serverElement, dbElement, index);
            }
        };
    }
}
