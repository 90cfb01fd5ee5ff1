package com.fenrarex.manaport_android;

import android.preference.PreferenceManager;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTestBase {

    @Test
    public void dataSourceIdsAndNamesMapBothWays() {
        for (String id : Arrays.asList("ivory", "demo", "afghanistan", "benin", "MTNCameroon", "congo",
                "ghana", "guinea", "iran", "Nigeria", "mauritius", "omantel", "amx")) {
            assertEquals(id, Utils.getIdOfDataSource(Utils.getNameOfDataSource(id)));
        }
        assertEquals("MTN-IC", Utils.getNameOfDataSource("ivory"));
        assertEquals("MTN-N", Utils.getNameOfDataSource("nigeria"));
        assertEquals("MTN-N", Utils.getNameOfDataSource("Nigeria"));
        assertEquals("MYOPCO", Utils.getNameOfDataSource("myOpco"));
        assertEquals("myopco", Utils.getIdOfDataSource("MYOPCO"));
    }

    @Test
    public void availableDataSourcesListDemoLast() {
        assertEquals(Arrays.asList("MTN-IC", "Demo"), Utils.getAvailOpcos(context));
    }

    @Test
    public void appStartKeepsTheChoiceWhileAvailableElseTakesTheFirst() {
        Utils.handleOpcosOnAppStart(context, new ArrayList<>(Arrays.asList("ghana", "ivory", "demo")),
                "{\"access\":[\"ghana\",\"ivory\",\"demo\"]}");
        assertEquals("ivory", Utils.getSettingDataSource(context));

        String json = "{\"access\":[\"demo\",\"ghana\"]}";
        Utils.handleOpcosOnAppStart(context, new ArrayList<>(Arrays.asList("ghana", "demo")), json);
        assertEquals("ghana", Utils.getSettingDataSource(context));
        assertEquals(Arrays.asList("MTN-G", "Demo"), Utils.getAvailOpcos(context));
    }

    @Test
    public void cachedDataExpiresPerScreen() {
        long now = new Date().getTime();
        Utils.setLatestMainOverviewJsonTimeStamp(now - 300000);
        Utils.setLatestHostGroupsJsonTimeStamp(now - 310000);
        assertFalse(Utils.isTimeDifferenceMoreThanFiveMins("MainOverviewFragment"));
        assertTrue(Utils.isTimeDifferenceMoreThanFiveMins("HostGroupsFragment"));

        Utils.setLatestManaHomeJsonTimeStamp(now - 230000);
        assertFalse(Utils.isTimeDifferenceMoreThanFiveMins("ManaHomeActivity"));
        Utils.setLatestManaHomeJsonTimeStamp(now - 250000);
        assertTrue(Utils.isTimeDifferenceMoreThanFiveMins("ManaHomeActivity"));

        Utils.setLatestManaportdataJsonTimeStamp(now);
        assertFalse(Utils.isTimeDifferenceMoreThanFiveMins("ServiceProblemsFragment"));
        assertFalse(Utils.isTimeDifferenceMoreThanFiveMins("FilteredFragment"));
        Utils.setLatestManaportdataJsonTimeStamp(now - 310000);
        assertTrue(Utils.isTimeDifferenceMoreThanFiveMins("ServiceProblemsFragment"));
        assertTrue(Utils.isTimeDifferenceMoreThanFiveMins("FilteredFragment"));

        Utils.setLatestMainOverviewJsonTimeStamp(now);
        Utils.setLatestHostGroupsJsonTimeStamp(now);
        Utils.setLatestManaHomeJsonTimeStamp(now);
        assertTrue(Utils.isTimeDifferenceMoreThanFiveMins("SomethingElse"));
    }

    @Test
    public void urlNamesTheEndpointOfTheCaller() {
        String base = Utils.baseUrl;
        String query = "?apiKey=KEY-1&name=ivory";
        assertEquals(base + "/overview" + query, Utils.getUrl("MainOverviewFragment", context));
        assertEquals(base + "/hostgroups" + query, Utils.getUrl("HostGroupsFragment", context));
        assertEquals(base + "/manaportdata" + query, Utils.getUrl("ServicesAllFragment", context));
        assertEquals(base + "/specialtemplates" + query, Utils.getUrl("SpecialTemplatesFragment", context));
        assertEquals(base + "/services" + query, Utils.getUrl("ManaSyncAlarm", context));
        assertEquals(base + "/apikey/KEY-1", Utils.getUrl("ActivationActivity", context));

        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("key_data_source", "demo").commit();
        assertEquals(base + "/services?apiKey=KEY-1&name=demo", Utils.getUrl("Unknown", context));
    }
}
