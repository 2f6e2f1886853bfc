package com.galvevia;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class ShellTest extends AppTestBase {
    @Test
    public void startsLoggedOutWithDrawerToolbarAndSearch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.drawer_layout) instanceof DrawerLayout);
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        assertNotNull(((SearchView) activity.findViewById(R.id.mySearchView)).getQueryHint());
        assertEquals(0, prefs().getInt("uid", 0));
    }

    @Test
    public void loginStoresTheUser() throws Exception {
        login("sakura", "sakura123");
        assertEquals(1, prefs().getInt("uid", 0));
        assertEquals("sakura", prefs().getString("nick", ""));
    }
}
