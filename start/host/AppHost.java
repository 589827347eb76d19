// The host's part of a start under Robolectric, for the start command and the tests: the API
// stand-in on this machine, the sync service created and bound as the system would, the launcher
// intent, and the main looper run while real HTTP replies arrive.
package host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.jallafen.android.common.activities.MainActivity;
import com.jallafen.android.common.services.SyncService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

import apistub.ApiServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

public class AppHost {
    public static ServiceController<SyncService> syncService;

    /** Starts MainActivity with the given intent (the launcher's when null) and lets it settle. */
    public static ActivityController<MainActivity> launch(Intent intent) {
        ApiServer.start();
        Application app = RuntimeEnvironment.getApplication();
        syncService = Robolectric.buildService(SyncService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, SyncService.class), syncService.get().onBind(null));
        if (intent == null) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        intent.setClass(app, MainActivity.class);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        if (shadowOf(app).getNextStartedService() != null) {
            syncService.startCommand(0, 1);
        }
        settle();
        return controller;
    }

    /** Runs the main looper for about a second while background threads and HTTP replies finish. */
    public static void settle() {
        settle(20);
    }

    /** Runs the main looper for the given number of 100 ms steps. */
    public static void settle(int steps) {
        for (int i = 0; i < steps; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
