/*
 * Checks the app-list store end to end: a package is absent before it is inserted, inserted rows
 * read back ordered by label, lookups match by package name, and deleting an item taken from the
 * read-back list removes just that row.
 */
package com.talrelor.iphonexgestures.db;

import com.talrelor.iphonexgestures.model.AppItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import static com.talrelor.iphonexgestures.AppHarness.app;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

    @Test
    public void entriesReadBackSortedByLabelAndDeleteById() {
        DataBase dataBase = new DataBase(app());
        assertFalse(dataBase.isItemExisted("com.example.maps"));
        assertTrue(dataBase.insert(new AppItem("Maps", "com.example.maps")));
        assertTrue(dataBase.insert(new AppItem("Camera", "com.example.camera")));

        // Maps went in before Camera, so Camera at index 0 shows the list is sorted by label
        // rather than by insertion order.
        ArrayList<AppItem> items = dataBase.getLockedApp();
        assertEquals("Camera", items.get(0).getAppLabel());
        assertEquals("Maps", items.get(1).getAppLabel());
        assertTrue(dataBase.isItemExisted("com.example.maps"));
        assertFalse(dataBase.isItemExisted("com.example.mail"));

        dataBase.deleteItem(items.get(0));
        items = dataBase.getLockedApp();
        assertEquals(1, items.size());
        assertEquals("com.example.maps", items.get(0).getPackageName());
    }
}
