/*
 * Tests the graphs screen for one host or service: its title, the diagrams in the four image
 * views, the span buttons, the placeholder when there are no diagrams, and the additional image
 * set. Each bitmap shown is compared pixel by pixel with the one the backend returns over HTTP for
 * the same query, number and span. NATIVE graphics mode provides real bitmaps to compare.
 */
package com.fenrarex.manaport_android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GraphicsActivitySingleTest extends AppTestBase {

    private static final int[] IMAGES = {R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4};

    /** Starts the graphs screen for the intent, pointed at the stand-in, and waits for its loads. */
    private GraphicsActivitySingle open(Intent intent) throws Exception {
        ActivityController<GraphicsActivitySingle> c = Robolectric.buildActivity(GraphicsActivitySingle.class, intent);
        // baseUrl is set on the instance before setup, because setup runs the activity's
        // lifecycle, where its loads can start.
        c.get().baseUrl = Utils.baseUrl;
        GraphicsActivitySingle graphs = c.setup().get();
        // A closed latest dialog marks the end of the loads.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return graphs;
    }

    private static Intent graphsOf(String host, String service) {
        return new Intent().putExtra("HOST", host).putExtra("SERVICE", service);
    }

    /** The stand-in's diagram, asked for directly. */
    private static Bitmap diagram(String query, int number, String span) throws Exception {
        // The URL is built in the shape the screen requests: the query, the diagram number as
        // source, the span and the data source name ivory.
        try (InputStream in = new URL(Utils.baseUrl + "/diagram?" + query + "&source=" + number
                + "&span=" + span + "&name=ivory").openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static void assertShows(GraphicsActivitySingle graphs, String query, int count, String span) throws Exception {
        for (int i = 0; i < IMAGES.length; i++) {
            ImageView image = graphs.findViewById(IMAGES[i]);
            // Images past count must stay empty, so a screen that loads too many diagrams also
            // fails.
            if (i < count) {
                assertTrue("diagram " + i, diagram(query, i, span).sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
            } else {
                assertNull("diagram " + i, image.getDrawable());
            }
        }
    }

    @Test
    public void loadsTheHostsDiagramsOneAfterAnotherUntilTheLast() throws Exception {
        ManaHomeActivity home = homeWithOverview();
        home.navigate(R.id.hostGroups);
        idle();
        RecyclerView hosts = home.findViewById(R.id.myRecyclerView);
        waitUntil(() -> Utils.getLatestHostGroupsJsonTimeStamp() > 0);
        // Position 10 is the db-billing-01 row under Billing (group row 8, header 9), and a long
        // press on it opens its graphs.
        longPress(hosts, 10);

        // The intent captured from the long press is replayed to start the screen, so its extras
        // come from the real gesture.
        GraphicsActivitySingle graphs = open(shadowOf(home).getNextStartedActivity());
        assertEquals("Host: db-billing-01  Service: Host Perfdata", ((TextView) graphs.findViewById(R.id.tv1)).getText().toString());
        // Three diagrams are expected at span "4", the span used before any button press, and the
        // fourth image stays empty.
        assertShows(graphs, "host=db-billing-01&service=_HOST_", 3, "4");
        assertEquals(View.GONE, graphs.findViewById(R.id.additional_image_set).getVisibility());
    }

    @Test
    public void spanButtonReloadsTheDiagramsWithItsSpan() throws Exception {
        GraphicsActivitySingle graphs = open(graphsOf("SPECIAL_TEMPLATES", "Network Traffic Total"));
        // button_1d switches the span to "25" and reloads, so the dialog is awaited again.
        graphs.findViewById(R.id.button_1d).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertShows(graphs, "tpl=Network%20Traffic%20Total", 3, "25");
    }

    @Test
    public void withoutDiagramsShowsThePlaceholderAndNoSpanButtons() throws Exception {
        GraphicsActivitySingle graphs = open(graphsOf("bts-gw-07", "_HOST_"));
        ImageView first = graphs.findViewById(R.id.iv1);
        // getCreatedFromResId tells which resource the drawable came from, so the placeholder is
        // identified without comparing pixels.
        assertEquals(R.drawable.no_diagram, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, graphs.findViewById(R.id.button_row).getVisibility());
    }

    @Test
    public void aTenthDiagramShowsTheAdditionalImageSet() throws Exception {
        // The two hosts differ only in their last number, and only ten turns the additional set
        // visible.
        writeStatus("host | ivory | G | nine | UP | 9\nhost | ivory | G | ten | UP | 10\n");
        assertEquals(View.GONE, open(graphsOf("nine", "_HOST_")).findViewById(R.id.additional_image_set).getVisibility());
        assertEquals(View.VISIBLE, open(graphsOf("ten", "_HOST_")).findViewById(R.id.additional_image_set).getVisibility());
    }
}
