package ru.synovia.gtrfaudio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import ru.gtrf.R;

/**
 * The start command (README): the app started as a launcher starts it, with Robolectric as the
 * phone and Host playing the phone's part; prints what the main screen shows and saves a picture
 * of it. Not a test: the test command does not run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Phone {

    /**
     * The class runs through JUnit so that Robolectric's runner sets up the phone. The exit status
     * is 0 only if the run passed.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Phone.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = Host.launch();
        ListView sections = activity.findViewById(R.id.list);
        // The first row contains "(" only once the sync has filled in the counts, and child views
        // exist only after layout.
        Host.waitUntil(() -> sections.getAdapter().getItem(0).toString().contains("(") && sections.getChildCount() > 0);
        System.out.println("Toolbar: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < sections.getCount(); i++)
            System.out.println("Row: " + sections.getItemAtPosition(i));
        Menu tabs = ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).getMenu();
        for (int i = 0; i < tabs.size(); i++)
            System.out.println("Tab: " + tabs.getItem(i).getTitle());

        View screen = activity.getWindow().getDecorView();
        // With these qualifiers the screen is 360×640 dp at xhdpi (2×), so 720×1280 px. NATIVE
        // graphics mode makes draw() produce real pixels.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        // The path is relative to the working directory the command runs in.
        File file = new File("target/main-screen.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }
}
