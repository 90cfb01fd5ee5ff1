package com.fenrarex.manaport_android;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainOverviewFragmentTest extends AppTestBase {

    @Test
    public void showsCountsFromOverview() throws Exception {
        final ManaHomeActivity home = startHome();
        assertTrue(shownFragment(home) instanceof MainOverviewFragment);
        final RecyclerView services = home.findViewById(R.id.recycler_view2);
        waitUntil(() -> services.getAdapter().getItemCount() == 7);
        services.measure(0, 0);
        services.layout(0, 0, 480, 800);
        TextView amount = services.getChildAt(5).findViewById(R.id.amount);
        assertEquals("1", amount.getText().toString());
    }
}
