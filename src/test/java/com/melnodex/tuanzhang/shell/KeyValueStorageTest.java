package com.melnodex.tuanzhang.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.google.gson.JsonObject;
import com.melnodex.tuanzhang.request.JSApiStorageGetRequest;
import com.melnodex.tuanzhang.request.JSApiStorageSetRequest;
import com.melnodex.tuanzhang.storage2.KeyValueStorage;
import com.melnodex.tuanzhang.storage2.StorageDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The multi-key store behind the JS storage calls: one SQLite file per user. */
@RunWith(RobolectricTestRunner.class)
public class KeyValueStorageTest {

    private static JSApiStorageSetRequest set(String bucket, String key0, String key1, String value) {
        JSApiStorageSetRequest.JSApiStorageSetRequestDataItem item = new JSApiStorageSetRequest.JSApiStorageSetRequestDataItem();
        item.setKey0(key0);
        item.setKey1(key1);
        item.setValue(value);
        JSApiStorageSetRequest request = new JSApiStorageSetRequest();
        request.setBucket(bucket);
        request.setData(Collections.singletonList(item));
        return request;
    }

    private static JsonObject get(KeyValueStorage storage, String bucket, String condition) {
        JSApiStorageGetRequest request = new JSApiStorageGetRequest();
        request.setBucket(bucket);
        request.setCondition(condition);
        return storage.get(request).getData();
    }

    @Test
    public void storesPerUserAndUpdatesByFirstKey() {
        Context context = RuntimeEnvironment.getApplication();
        KeyValueStorage alice = KeyValueStorage.getInstance(StorageDbHelper.getInstance(context, 1001L));
        KeyValueStorage bob = KeyValueStorage.getInstance(StorageDbHelper.getInstance(context, 1002L));

        assertNotNull(alice.set(set("drafts", "a", "x", "one")));
        assertNotNull(alice.set(set("drafts", "b", "y", "two")));
        assertNotNull(alice.set(set("drafts", "a", "z", "three")));

        JsonObject all = get(alice, "drafts", "");
        assertEquals(2, all.size());
        assertEquals("three", all.get("a").getAsString());
        JsonObject byKey1 = get(alice, "drafts", "where key1='y'");
        assertEquals("two", byKey1.get("b").getAsString());
        assertFalse(byKey1.has("a"));

        assertEquals(0, get(bob, "drafts", "").size());
        assertTrue(context.getDatabasePath("1001.db").exists());
    }

    @Test
    public void refusesBucketsAndConditionsThatCouldChainStatements() {
        Context context = RuntimeEnvironment.getApplication();
        KeyValueStorage storage = KeyValueStorage.getInstance(StorageDbHelper.getInstance(context, 7L));
        assertNull(storage.set(set("t; drop table x", "a", null, "v")));

        JSApiStorageGetRequest request = new JSApiStorageGetRequest();
        request.setBucket("t");
        request.setCondition("where 1=1; delete from t");
        assertEquals("invalid condition", storage.get(request).getMsg());
    }
}
