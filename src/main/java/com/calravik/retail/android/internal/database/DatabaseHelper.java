/*
 * Opens one shared SQLite connection by name, brings its schema to the target version through the
 * registered SchemaCallbacks, and hands it out under a lock. Each DAO registers its callback in
 * its constructor, and all of them must be added before the first getDatabase call, because
 * migrations only run when the connection is opened. Callers close each connection they get.
 */
package com.calravik.retail.android.internal.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public final class DatabaseHelper {
	private final String databaseName;
	private final Context context;
	private final List<SchemaCallback> migrations;
	private final Lock lock = new ReentrantLock();
	
	/**
	 * Target schema version; a stored version below this makes getDatabase run migrate.
	 */
	private final int version = 14;
	
	private final boolean mainThreadCheck;
	
	private SQLiteDatabase database;

	public DatabaseHelper(Context context, String databaseName)
	{
		this.databaseName = databaseName;
		this.context = context;
		this.migrations = new ArrayList<SchemaCallback>();
		this.mainThreadCheck = false;
	}
	
	private void createAll(SQLiteDatabase db) {
		for(SchemaCallback m : migrations) {
			m.onCreate(db);
		}
	}

	private void upgradeAll(SQLiteDatabase db, int from) {
		for(SchemaCallback m : migrations) {
			m.onUpgrade(db, from);
		}
	}

	/**
	 * A stored version of 0 or less, as in a new file, runs every onCreate; otherwise every
	 * onUpgrade receives the old version, in registration order. The version is then set so the
	 * migration does not run again.
	 */
	private void migrate(SQLiteDatabase db, int from) {
		if(from <= 0) {
			createAll(db);
		}
		else {
			upgradeAll(db, from);
		}
		
		db.setVersion(version);
	}
	
	public final SQLiteDatabase getDatabase() {
		if(mainThreadCheck && Looper.getMainLooper().getThread() == Thread.currentThread()) {
			throw new IllegalStateException("Cannot use DB from main thread");
		}
		
		lock.lock();
		try {
			// A fresh connection is opened when none exists or the last one was fully closed.
			// Otherwise acquireReference adds a reference, so each caller's close releases only
			// its own reference and does not close the connection for other holders.
			if(database == null || !database.isOpen()) {
				database = context.openOrCreateDatabase(
						databaseName,
						268435456,
						null);

				int currentVersion = database.getVersion();

				if(currentVersion < version) {
					migrate(database, currentVersion);
				}
			}
			else {
				database.acquireReference();
			}

			return database;
		}
		finally {
			lock.unlock();
		}
	}
	
	/**
	 * The position in the list sets the order in which callbacks run during create and upgrade.
	 */
	public final void addMigration(SchemaCallback m) {
		migrations.add(m);
	}
}
