package com.valdanor.pinduoduo.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.tencent.mmkv.MMKV;
import com.valdanor.pinduoduo.OaidManager;
import com.valdanor.pinduoduo.secure.SecureContext;
import com.valdanor.secure.init.SecureInitializer;
import com.valdanor.secure.init.SecureStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureInitTest {

    @Test
    public void initOpensTheStoreAndSetsUpTheSecureModule() {
        Application app = RuntimeEnvironment.getApplication();
        MMKV.initialize(app);
        SecureInitializer.init(app);

        assertSame(app, SecureContext.context);
        SecureStore.INSTANCE.saveOaid("oaid-1");
        assertEquals("oaid-1", SecureStore.INSTANCE.getValue("oaid", null));
        // No vendor OAID service exists here, so the manager has no supplier and no OAID.
        assertNull(OaidManager.getInstance().getOaid());
    }
}
