package com.fenrarex.manaport_android;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SpecialTemplatesFragmentTest extends AppTestBase {

    private ManaHomeActivity home;
    private RecyclerView list;

    @Before
    public void openDataTrends() throws Exception {
        home = homeWithOverview();
        home.navigate(R.id.special_templates);
        idle();
        list = home.findViewById(R.id.recycler_viewDT);
        waitUntil(() -> list.getAdapter() != null);
    }

    @Test
    public void listsTheTemplatesOfTheDataSource() {
        assertEquals(Arrays.asList("Network Traffic Total", "CPU Usage All Hosts"), rows(list, R.id.special_template));
    }

    @Test
    public void tapOnTemplateOpensItsGraphs() {
        tap(list, 1);
        Intent graphs = shadowOf(home).getNextStartedActivity();
        assertEquals(GraphicsActivitySingle.class.getName(), graphs.getComponent().getClassName());
        assertEquals("SPECIAL_TEMPLATES", graphs.getStringExtra("HOST"));
        assertEquals("CPU Usage All Hosts", graphs.getStringExtra("SERVICE"));
    }

    @Test
    public void leavingWhileTheTemplatesLoadIsSafe() throws Exception {
        leaveWhileLoading(home, R.id.special_templates, R.id.mainoverview);
    }
}
