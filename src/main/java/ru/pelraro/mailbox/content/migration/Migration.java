package ru.pelraro.mailbox.content.migration;

import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.sql.SQLException;

/**
 * Brings the database schema from one version to another.
 */
public interface Migration {

    /**
     * Gets both the raw database and ORMLite's connection source, so a step may use plain SQL or
     * DAOs.
     */
    void migrate(SQLiteDatabase db, ConnectionSource connectionSource, OrmLiteSqliteOpenHelper helper) throws SQLException;
}
