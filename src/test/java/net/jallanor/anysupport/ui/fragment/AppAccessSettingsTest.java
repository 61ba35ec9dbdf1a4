/*
 * Checks the app-access screen opened from settings. It lists the packages stored in
 * AccessibleAppStore that are still installed, with their labels, and the lift-all button empties
 * both the store and the list. A stub Messenger takes the service binding so the activity starts
 * without a session engine. After each step the looper is run forward by one second.
 */
package net.jallanor.anysupport.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Handler;
import android.os.Looper;
import android.os.Messenger;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.customize.MainActivity;
import net.jallanor.anysupportMobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import unnamed.AccessibleAppStore;

/** Settings > app access: the apps allowed "always", and lift all. */
@RunWith(RobolectricTestRunner.class)
public class AppAccessSettingsTest {

    @Test
    public void listsStoredAppsStillInstalledAndLiftAllClearsThem() {
        Application app = RuntimeEnvironment.getApplication();
        // Installed with a label so the list row has a name to show.
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = game.packageName;
        game.applicationInfo.nonLocalizedLabel = "Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // A store on the application; entries are read back through it after the screen acts.
        AccessibleAppStore store = new AccessibleAppStore(app);
        // Never installed, so it should not appear in the list.
        store.add("com.example.removed");
        store.add(game.packageName);

        // The screen binds the service; a Messenger that takes every message stands in for it.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AnySupportMainService.class),
                new Messenger(new Handler(Looper.getMainLooper(), m -> true)).getBinder());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Navigates directly, since UiTestSupport lives in another package.
        activity.navigateTo(MainActivity.FragmentType.FRAGMENT_APP_ACCESS_CONTROL);
        // One second lets the screen's loading and slide finish.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        ListView list = activity.findViewById(R.id.appListView);
        assertEquals(1, list.getAdapter().getCount());
        TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.application_name);
        assertEquals("Game", name.getText().toString());
        // Opening the screen also dropped the uninstalled entry from the store.
        assertEquals(Arrays.asList(game.packageName), store.getAllowed());

        activity.findViewById(R.id.btn_liftAll).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(store.getAllowed().isEmpty());
        // The adapter updates without the screen being reopened.
        assertEquals("lifted apps leave the list at once", 0, list.getAdapter().getCount());
    }
}
