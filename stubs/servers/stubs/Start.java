/*
 * The start command (README "Start"), not a test: run by name only, as
 *   mvn -B -o test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 * It starts the stand-ins (MQTT broker, gateway, HTTP API) on loopback ports and points the app's settings at them,
 * lets Robolectric, the app's host here, create the application, launches the launcher screen as the system would,
 * waits for its first replies, draws the screen (with any dialog on it) into target/start.png and prints the texts
 * on it.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.soltera.app.android.marshmallow_home.util.CacheStore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        MqttBroker broker = new MqttBroker().start();
        GatewayStandIn gateway = new GatewayStandIn(1, "place-1").start(broker, false);
        ApiServer api = new ApiServer().start();
        try {
            CacheStore settings = CacheStore.getInstance("local.cache");
            settings.putString("setting.apiUrl", api.getUrl(), true);
            settings.putString("setting.ipApiUrl", api.getUrl(), true);
            settings.putString("setting.mqttServer", broker.uri(false), true);
            settings.putString("setting.discovery", gateway.discoveryAddress(), true);
            settings.putString("setting.sceneEditorUrl", api.getUrl() + SceneEditorPage.PATH, true);
            settings.putString("setting.weatherUrl", api.getUrl(), true);
            settings.putString("setting.cloudBroker", broker.uri(false), true);

            Application app = RuntimeEnvironment.getApplication();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            Activity screen = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            // The screen's first HTTP replies arrive on worker threads and are handed on through the main looper.
            for (long end = System.currentTimeMillis() + 2000; System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }

            List<View> windows = new ArrayList<>();
            windows.add(screen.getWindow().getDecorView());
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing()) {
                    windows.add(dialog.getWindow().getDecorView());
                }
            }
            File png = new File("target/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                draw(windows).compress(Bitmap.CompressFormat.PNG, 100, out);
            }

            System.out.println("Started " + screen.getClass().getSimpleName() + "; screen drawn to " + png.getPath());
            System.out.println("Texts on the screen:");
            for (View window : windows) {
                printTexts(window);
            }
        } finally {
            api.stop();
            gateway.stop();
            broker.stop();
        }
    }

    /** The screen's window, and each dialog centred on it over a dimmed screen, as the phone shows them. */
    private static Bitmap draw(List<View> windows) {
        View screen = windows.get(0);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        for (View dialog : windows.subList(1, windows.size())) {
            canvas.drawColor(0x99000000);
            int save = canvas.save();
            canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
            canvas.restoreToCount(save);
        }
        return bitmap;
    }

    /** Each shown text, and the hint of an empty field in brackets. */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println("  " + text.getText());
            } else if (view instanceof EditText && text.getHint() != null) {
                System.out.println("  [" + text.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
