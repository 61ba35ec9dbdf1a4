package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import net.jallanor.anysupport.service.AnySupportMainService;
import net.jallanor.anysupport.ui.customize.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The program's start (run by start.sh, not part of the test suite): starts the stand-ins (support
 * server, relay, agent console, web server) on loopback, points the app's settings at them, then
 * launches MainActivity under Robolectric through its launcher intent, or through a VIEW intent
 * with the URL given as -Dlaunch.url, and prints the visible screen's texts and target/screen.png.
 * -Dlaunch.codes: the access codes the support server accepts (default 123456);
 * -Dlaunch.seconds: how long the app runs before the screen is read (default 5). The image is drawn
 * where start.sh selects Robolectric's native graphics (x86_64).
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        String[] codeArgs = System.getProperty("launch.codes", "123456").split(",");
        int[] codes = new int[codeArgs.length];
        for (int i = 0; i < codes.length; i++) codes[i] = Integer.parseInt(codeArgs[i].trim());
        Relay relay = new Relay(0).start();
        KmsServer kms = new KmsServer(0, codes).setRelay("127.0.0.1", relay.getPort()).start();
        WebServer web = new WebServer(0).start();
        AgentConsole agent = new AgentConsole(relay.getPort(), System.out);
        System.out.println("KMS 127.0.0.1:" + kms.getPort() + " codes " + String.join(",", codeArgs)
                + " | relay 127.0.0.1:" + relay.getPort() + " | web " + web.getUrl());
        try {
            Application app = RuntimeEnvironment.getApplication();
            app.getSharedPreferences("anysupport_config", android.content.Context.MODE_PRIVATE).edit()
                    .putString("KMS_ADDR", "127.0.0.1").putInt("KMS_PORT", kms.getPort())
                    .putString("SERVER_URL", web.getUrl()).commit();
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                    .requestedPermissions);
            // the user's grant of drawing over other apps (a system settings screen)
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
            // Robolectric hands bindService no binder of its own: bind the app's real service's one.
            Intent serviceIntent = new Intent(app, AnySupportMainService.class);
            AnySupportMainService service = Robolectric.buildService(AnySupportMainService.class, serviceIntent).create().get();
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, AnySupportMainService.class), service.onBind(serviceIntent));
            String url = System.getProperty("launch.url", "");
            Intent intent = url.isEmpty()
                    ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setClass(app, MainActivity.class);
            Activity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            int seconds = Integer.parseInt(System.getProperty("launch.seconds", "5"));
            for (int i = 0; i < seconds * 10; i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            System.out.println("---- screen ----");
            View root = activity.getWindow().getDecorView();
            printTexts(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("---- dialog ----");
                printTexts(dialog.getWindow().getDecorView());
            }
            System.out.println("----------------");
            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode")) && root.getWidth() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new android.graphics.Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("screen image: target/screen.png");
            }
        } finally {
            agent.close();
            kms.stop();
            web.stop();
            relay.stop();
        }
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) System.out.println(text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
        }
    }
}
