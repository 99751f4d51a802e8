package hk.com.dalnenor.imobility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): the stand-in server, then the app under Robolectric at its launcher,
 * MainLoginActivity. It prints what the screen shows and saves a screenshot to target/. With
 * -Dstart.user and -Dstart.password it logs in through the screen and shows the main screen too.
 * Run only on request (-Dtest=StartApp); not one of the tests.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestCase {

    @Test
    public void start() throws Exception {
        String user = System.getProperty("start.user");
        if (user == null) {
            show(Robolectric.buildActivity(MainLoginActivity.class).setup().get(), "login");
        } else {
            loginToMainScreen(user, System.getProperty("start.password", ""));
            // The first resume may come before the user's quote rights have loaded (no HSI line yet),
            // so the main screen is shown as a user coming back to it sees it.
            settle();
            show(Robolectric.buildActivity(MainScreenActivity.class).setup().get(), "main");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        settle();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " shows:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("=== screenshot: " + file.getAbsolutePath());
    }

    /** Lets the app's requests come back (2 s). */
    private static void settle() {
        long end = System.currentTimeMillis() + 2000;
        waitUntil(() -> System.currentTimeMillis() > end);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
