package com.tornevex.ketoscanmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.tornevex.ketoscanmini.Activity.Edu3Activity;
import com.tornevex.ketoscanmini.util.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GuideScreensTest {

    @Test
    public void guideScreenShowsItsTitleUnderTheApplication() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BaseApplication);
        Edu3Activity activity = Robolectric.buildActivity(Edu3Activity.class).setup().get();
        TextView title = activity.findViewById(R.id.tv_title);
        assertEquals(activity.getString(R.string.edu_title_3), title.getText().toString());
    }
}
