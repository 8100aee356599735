/*
 * ORMLite open helper for the app database, at the version in DB_VERSION, covering a fixed set of
 * eight entity classes. onCreate creates a table for each class if it is missing. onUpgrade runs
 * the migration that MigrationFactory picks; if that throws, it falls back to this class's own
 * migrate, which drops every table and recreates it. clearTables empties every table, and
 * clearCache empties only the attachment and message tables, each time clearing ORMLite's object
 * cache as well. Every bulk action goes through ClassSpecificOperation applied to a collection of
 * classes, and each class's SQLException is logged without stopping the others.
 */
package ru.pelraro.mailbox.content;

import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.pelraro.Log;
import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.attachments.Attach;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.mailbox.content.migration.Migration;
import ru.pelraro.mailbox.content.migration.MigrationFactory;

@Log.LogConfig(level = Log.Level.D, logTag = "SqliteHelper")
public class SqliteHelper extends OrmLiteSqliteOpenHelper implements Migration {

    static final int DB_VERSION = 41;
    static final String DB_NAME = "mailbox_db";

    private static final Log LOG = Log.getLog(SqliteHelper.class);
    /**
     * A LinkedHashSet keeps insertion order, so tables are created, cleared and dropped in the
     * order listed below.
     */
    private static final Set<Class<?>> sEntities = new LinkedHashSet<Class<?>>();

    static {
        sEntities.add(MailBoxFolder.class);
        sEntities.add(Attach.class);
        sEntities.add(MailMessageContent.class);
        sEntities.add(MailMessage.class);
        sEntities.add(MailboxProfile.class);
        sEntities.add(Session.class);
        sEntities.add(Collector.class);
        sEntities.add(Contact.class);
    }

    private final MailApplication mContext;
    
    public SqliteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        // The application context must be a MailApplication; any other type makes the constructor
        // throw ClassCastException.
        mContext = (MailApplication) context.getApplicationContext();
    }

    @Override
    public void onCreate(final SQLiteDatabase db, final ConnectionSource connectionSource) {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // createTableIfNotExists lets onCreate run again safely after migrate, even if
                    // some drops failed.
                    TableUtils.createTableIfNotExists(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            Migration migration = MigrationFactory.createMigration(oldVersion, newVersion);
            // The helper passes itself as the third argument, so a migration can reach this
            // helper's operations.
            migration.migrate(db, connectionSource, this);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                // Any failure in choosing or running a migration lands here: all tables are
                // dropped and recreated, so stored data is lost.
                migrate(db, connectionSource, this);
            } catch (SQLException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    public void clearTables() {
        applyToAllEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    Dao<?, ?> dao = getDao(clazz);
                    // The object cache is cleared before the rows are deleted, so cached objects
                    // for the deleted rows are not handed back afterward.
                    ObjectCache objectCache = dao.getObjectCache();
                    if (objectCache != null) {
                        objectCache.clearAll();
                    }
                    TableUtils.clearTable(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    public void clearCache() {
        // Only attachment and message content are cleared; profiles, sessions, folders, collectors
        // and contacts stay. A HashSet gives no fixed order.
        final Set<Class<?>> entities = new HashSet<Class<?>>();
        entities.add(Attach.class);
        entities.add(MailMessageContent.class);
        entities.add(MailMessage.class);
        applyToEntities(new ClassSpecificOperation() {
            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    Dao<?, ?> dao = getDao(clazz);
                    ObjectCache objectCache = dao.getObjectCache();
                    if (objectCache != null) {
                        // Unlike clearTables, which wipes the whole cache, this clears only the
                        // entries for the current class.
                        objectCache.clear(clazz);
                    }
                    TableUtils.clearTable(connectionSource, clazz);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        }, entities);
    }

    @Override
    public void migrate(SQLiteDatabase db, final ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException {
        applyToAllEntities(new ClassSpecificOperation() {

            @Override
            public void performOperationOverClass(Class<?> clazz) {
                try {
                    // The true flag makes dropTable ignore errors such as a missing table.
                    TableUtils.dropTable(connectionSource, clazz, true);
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
        });

        // Recreates every table after the drops.
        onCreate(db, connectionSource);
    }

    private void applyToAllEntities(ClassSpecificOperation operation) {
        applyToEntities(operation, sEntities);
    }

    private void applyToEntities(ClassSpecificOperation operation, Collection<Class<?>> entities) {
        for (Class<?> clazz : entities) {
            operation.performOperationOverClass(clazz);
        }
    }
    
    public Application getApplicationContext() {
        return mContext;
    }
    
    private static interface ClassSpecificOperation {
        void performOperationOverClass(Class<?> clazz);
    }
}
