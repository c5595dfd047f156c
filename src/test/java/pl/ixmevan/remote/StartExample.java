package pl.ixmevan.remote;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.Base;

/**
 * Starts the base stand-in on 127.0.0.1, then the app in its host, Robolectric, as a user starts it
 * from the launcher: the network is up, NodeListActivity opens; prints the texts on screen and
 * saves target/start.png. Run it with the README's start command (it is not one of the tests).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartExample {

    @Test
    public void start() throws Exception {
        Base base = new Base("127.0.0.1", 44544, "1234", new File("src/main/assets"));
        TestApp app = (TestApp) RuntimeEnvironment.getApplication();
        app.networkUp(true);
        NodeListActivity activity = Robolectric.buildActivity(NodeListActivity.class).setup().get();
        ViewGroup list = activity.findViewById(R.id.list);
        TestApp.await("the base in the list", () -> list.getChildCount() > 0);
        View root = activity.getWindow().getDecorView();
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        base.close();
    }

    private static void print(View view) {
        if (view instanceof TextView && view.isShown()) {
            System.out.println("| " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
