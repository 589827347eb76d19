/*
 * Reads stored NotificationObject rows through one lazily created shared manager.
 * fetchNotifications queues a request on the manager's background processing and runs the query
 * there. It then posts the list back through processOnForeground, so the receiver gets it on the
 * main thread.
 */
package com.jallafen.android.common.database;

import com.activeandroid.interfaces.CollectionReceiver;
import com.activeandroid.manager.DBManager;
import com.activeandroid.query.Select;
import com.activeandroid.runtime.DBRequest;
import com.activeandroid.runtime.DBRequestInfo;
import com.jallafen.android.common.objects.user.NotificationObject;

import java.util.List;

public class NotificationManager extends DBManager<NotificationObject> {

    protected static NotificationManager manager;

    /**
     * Shared instance of the NotificationManager class
     * @return singleton instance of the manager
     */
    public static NotificationManager getSharedInstance() {
        // The first call creates the instance and later calls return that same one.
        if (manager == null)
            manager = new NotificationManager();
        return manager;
    }

    public NotificationManager() {
        super(NotificationObject.class);
    }

    /**
     * Hands the stored notifications, newest first, to the receiver on the main thread.
     */
    public void fetchNotifications(final CollectionReceiver<NotificationObject> collectionReceiver) {
        // The request carries the UI priority level of the library's queue, and the calling thread
        // returns at once.
        processOnBackground(new DBRequest(DBRequestInfo.create("fetch notifications", DBRequest.PRIORITY_UI)) {
            @Override
            public void run() {
                // Rows are ordered by created_at in SQL, descending, so the newest notification
                // comes first.
                final List<NotificationObject> list = new Select().from(NotificationObject.class).orderBy("created_at DESC").execute();

                // With a null receiver the query still runs, but nothing is posted to the main
                // thread.
                if (collectionReceiver != null) {
                    processOnForeground(new Runnable() {
                        @Override
                        public void run() {
                            collectionReceiver.onCollectionReceived(list);
                        }
                    });
                }
            }
        });
    }
}
