package com.welsaza.spodtronic;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsFirstViewAndFirstTabPage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Radio", ((TextView) activity.findViewById(R.id.Title_TextView)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.RadioSubscreen_RelativeLayout).getVisibility());
        ViewGroup tabPages = activity.findViewById(R.id.TabNavigation_LinearLayout);
        ViewGroup firstPage = (ViewGroup) tabPages.getChildAt(0);
        assertEquals(6, firstPage.getChildCount());
        for (int i = 0; i < 5; i++) assertEquals(i, firstPage.getChildAt(i).getId());
        assertEquals(MainActivity.NAV_NEXTBUTTON, firstPage.getChildAt(5).getId());
        activity.finish();
    }
}
