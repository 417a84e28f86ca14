/*
 * Declares access to the three event tables: inserts that return the row ID, deletes that remove
 * rows whose timestamp text equals the given string and return the count, and fetches that load a
 * whole table as an RxJava Single.
 */
package com.alvavex.svenbenny.mibkit.db.dao;

import com.alvavex.svenbenny.mibkit.db.tables.AppEvents;
import com.alvavex.svenbenny.mibkit.db.tables.IssueEvents;
import com.alvavex.svenbenny.mibkit.db.tables.VerticalEvents;

import io.reactivex.Single;

import java.util.List;

public interface DaoAccess {

        Long insertIssueEvent(IssueEvents issueEvents);

        Long insertAppEvent(AppEvents appEvents);

        Long insertVerticalEvents(VerticalEvents verticalEvents);

        int deleteDataFromIssueEvents(String time);

        int deleteDataFromAppEvents(String time);

        int deleteDataFromVerticalEvents(String time);

        Single<List<IssueEvents>> fetchAllIssueEvents();

        Single<List<AppEvents>> fetchAllAppEvents();

        Single<List<VerticalEvents>> fetchAllVerticalEvents();

}
