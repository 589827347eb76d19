// The start command (mvn -Pstart test): starts the app under Robolectric (its host here) through
// AppHost, as the launcher does, prints the first screen's visible view tree and saves it, and the
// side menu opened, as PNGs under target/.
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallafen.android.common.R;
import com.jallafen.android.common.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import host.AppHost;

/**
 * Native graphics mode makes draw() paint real pixels, and the qualifiers fix the screen at 360 by
 * 640 dp so the saved images keep one size.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        MainActivity activity = AppHost.launch(null).get();

        View decor = activity.getWindow().getDecorView();
        System.out.println("=== first screen: visible views (class, id, text) ===");
        print(decor, "");
        save(decor, "target/start-screen.png");

        // The drawer opens without animation and the looper is then settled, so it is fully out
        // when drawn.
        activity.getDrawerLayout().openDrawer(Gravity.LEFT, false);
        AppHost.settle();
        System.out.println("=== side menu, opened ===");
        print(activity.findViewById(R.id.MenuView), "");
        save(decor, "target/start-menu.png");
        System.out.println("=== saved target/start-screen.png and target/start-menu.png ===");
    }

    private static void print(View view, String indent) {
        // An invisible or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            // An id with no resource entry throws, and the raw number is printed instead.
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (Exception e) {
                line.append(" #").append(view.getId());
            }
        }
        // Views with empty text print no quoted text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    private static void save(View view, String path) throws Exception {
        // The bitmap takes the view's laid-out size; a view not yet laid out has zero size, and
        // createBitmap throws.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
