package ru.pelraro.mailbox.content;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Merger delegate that writes to a DAO. Subclasses say which rows form the page's range and how
 * rows beyond it are removed; they count their own removals in mRemoved. SQL failures are printed
 * and the merge goes on.
 */
public abstract class DbMergerDelegate<T extends Identifier<?>, ID> implements ContentMerger.ContentMergerDelegate<T, ID> {

    private final Dao<T, ID> mDao;
    private final Comparator<T> mComparator;
    protected int mAdded;
    protected int mChanged;
    protected int mRemoved;

    /**
     * Orders the items by their natural order, which they must have.
     */
    public DbMergerDelegate(Dao<T, ID> dao) {
        // Casts to Comparable on every compare. An item type without a natural order fails with
        // ClassCastException on its first comparison.
        this(dao, new Comparator<T>() {
            @SuppressWarnings("unchecked")
            @Override
            public int compare(T lhs, T rhs) {
                return ((Comparable<T>) lhs).compareTo(rhs);
            }
        });
    }

    public DbMergerDelegate(Dao<T, ID> dao, Comparator<T> comparator) {
        mDao = dao;
        mComparator = comparator;
    }

    public Dao<T, ID> getDao() {
        return mDao;
    }

    @Override
    public Comparator<T> getComparator() {
        return mComparator;
    }

    /**
     * Must select the rows from top to bottom, both included, as getElements promises the merger.
     */
    protected abstract PreparedQuery<T> prepareQuery(QueryBuilder<T, ID> builder, T top, T bottom) throws SQLException;

    @Override
    public List<T> getElements(T top, T bottom) {
        try {
            return mDao.query(prepareQuery(mDao.queryBuilder(), top, bottom));
        } catch (SQLException e) {
            e.printStackTrace();
            // After a failed query the merger sees an empty range, so every page item is created
            // again.
            return new ArrayList<T>();
        }
    }

    @Override
    public void onElementAdded(T element, int position) {
        try {
            mDao.create(element);
            // Counted only when the create succeeds.
            mAdded++;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the server element; callers first give it the stored element's generated id.
     */
    @Override
    public void onElementChanged(T serverElement, T storedElement, int position) {
        try {
            mDao.update(serverElement);
            mChanged++;
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onElementsDeleted(List<T> elements, int position) {
        try {
            // Adds the row count the DAO reports, which can be less than the number of elements
            // passed.
            mRemoved += mDao.delete(elements);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getWholeDatasetSize() {
        try {
            return mDao.countOf();
        } catch (SQLException e) {
            e.printStackTrace();
            // A failed count reads as an empty table, which makes the merger treat the page as
            // joined.
            return 0;
        }
    }
}
