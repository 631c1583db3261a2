/*
 * Tests the app picker. With two fake apps installed, its list fills only after the background
 * load runs, ordered by label, and its search matches an accented label typed with or without the
 * accents. A PausedExecutorService holds the AsyncTask work until a test runs it, so the progress
 * bar can be checked before the load and the list after it.
 */
package com.talrelor.iphonexgestures.activity;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.talrelor.iphonexgestures.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static com.talrelor.iphonexgestures.AppHarness.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a fresh executor.
     */
    private final PausedExecutorService loader = new PausedExecutorService();

    private AppActivity open() {
        // The executor is set before the activity is built, so a task started in onCreate queues
        // here.
        ShadowPausedAsyncTask.overrideExecutor(loader);
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static String label(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Every bound row must carry an icon, and installApp gives each fake app one.
        assertNotNull(((ImageView) row.findViewById(R.id.appIcon)).getDrawable());
        return ((TextView) row.findViewById(R.id.appLabel)).getText().toString();
    }

    @Test
    public void listsOtherLaunchableAppsByLabelAfterTheProgressBarWithTheAdHidden() throws Exception {
        installApp("com.example.zoo", "Zoo");
        installApp("com.example.atlas", "Atlas");
        AppActivity picker = open();
        assertEquals(View.VISIBLE, picker.findViewById(R.id.progressBar).getVisibility());

        // runAll runs the queued background work, and idle then delivers its results, which are
        // posted to the main thread.
        loader.runAll();
        idle();

        ListView list = picker.findViewById(R.id.addListNumber);
        assertEquals(View.GONE, picker.findViewById(R.id.progressBar).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Zoo was installed first, so finding Atlas at position 0 shows that the list is ordered
        // by label.
        assertEquals("Atlas", label(list, 0));
        assertEquals("Zoo", label(list, 1));
        assertEquals(View.GONE, picker.findViewById(R.id.ad_view).getVisibility());
    }

    /** Types the text and waits for the filter to change the list's count from countBefore. */
    private static void type(TextView search, ListView list, String text, int countBefore) throws Exception {
        search.setText(text);
        // Filtering happens off the main thread, hence the sleeps. The loop gives up after 200 ×
        // 10 ms = 2 s, so a count that never changes fails only at the asserts.
        for (int i = 0; i < 200 && list.getAdapter().getCount() == countBefore; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void searchFindsAnAccentedLabelByItsPlainLettersOrAsShown() throws Exception {
        installApp("com.example.cafe", "Café Noir");
        installApp("com.example.maps", "Maps");
        AppActivity picker = open();
        loader.runAll();
        idle();

        Toolbar toolbar = picker.findViewById(R.id.toolbar);
        TextView search = toolbar.getMenu().findItem(R.id.search).getActionView().findViewById(R.id.search_src_text);
        ListView list = picker.findViewById(R.id.addListNumber);
        // "cafe" has no accent, so this match shows the labels are folded before they are
        // compared.
        type(search, list, "cafe", 2);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Café Noir", label(list, 0));

        // The label's first word as the list shows it, capital and accent included.
        type(search, list, "", 1);
        // countBefore is 2 here, because clearing the text brought both apps back.
        type(search, list, "Café", 2);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Café Noir", label(list, 0));
    }
}
