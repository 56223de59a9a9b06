/*
 * Runs under Robolectric as a JUnit test, so the app starts without a device and its first screen
 * comes out as text lines. The output is one title line, one line for each visible view under
 * flContainer and one line for each visible menu item.
 */
package activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kz.alser.dpm.R;
import stubservice.SoapService;

/**
 * The README's start command, not a test: starts the SOAP service stand-in on its default port,
 * launches the app as the launcher does, prints the first screen, and stops the service.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        SoapService service = SoapService.start(SoapService.DEFAULT_PORT, SoapService.DEFAULT_DATA);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Building from the package's launch intent gives the activity the intent a launcher
            // would send; setup() carries it through create, start and resume.
            MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                    context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get();
            // Idling the main looper lets posted work, such as showing the first fragment, finish
            // before anything is printed.
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
            print(activity.findViewById(R.id.flContainer));
            // The menu is read from the toolbar with id action_bar, and only its visible items are
            // printed.
            Menu menu = ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
            for (int i = 0; i < menu.size(); i++)
                if (menu.getItem(i).isVisible())
                    System.out.println("[menu] " + menu.getItem(i).getTitle());
        } finally {
            // Stopping in finally releases the port even when launching or printing throws.
            service.stop();
        }
    }

    /**
     * Walks the view tree depth first, and an invisible view is skipped together with all its
     * children. EditText and Button both subclass TextView, so they are tested first to get the
     * more specific label; a field prints as hint, colon, text.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText)
            System.out.println("[field] " + ((EditText) view).getHint() + ": " + ((EditText) view).getText());
        else if (view instanceof Button)
            System.out.println("[button] " + ((Button) view).getText());
        else if (view instanceof TextView)
            System.out.println(((TextView) view).getText());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
