package jp.co.galsalin.f3control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.ui2.HomeFragment;
import standin.Recorder;
import standin.Start;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class StartTest {

    @Test
    public void startsOnHomeWithTheFoundRecorderListed() throws Exception {
        MainActivity activity = Start.launch(new Recorder(RuntimeEnvironment.getApplication(), "00:11:22:33:44:55", "RC0001"));
        Start.run(20);

        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.dynamicView) instanceof HomeFragment);
        RecyclerView list = activity.findViewById(R.id.scan_list);
        assertTrue(list.isShown());
        assertEquals(1, list.getChildCount());
        View row = list.getChildAt(0);
        // The row name is the address without colons behind an F3_ prefix: 00:11:22:33:44:55 gives
        // F3_001122334455.
        assertEquals("F3_001122334455", ((TextView) row.findViewById(R.id.txtDeviceName)).getText().toString());
    }
}
