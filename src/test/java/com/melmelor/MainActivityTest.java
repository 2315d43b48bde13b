package com.melmelor;

import android.widget.GridView;

import com.optika.mobileview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsTheCameraList() {
        MainActivity activity = AppHost.start().get();
        GridView grid = activity.findViewById(R.id.grid_camlist);
        assertEquals(1, grid.getAdapter().getCount());
    }
}
