/*
 * Robolectric tests of NexonStore start-up: reading the client id from the manifest, rejecting bad
 * arguments or missing permissions, and clearing the initialized flag when vendor billing setup
 * fails. Each callback answer is recorded in answers. tearDown disposes the store and makes
 * PlayStoreBilling connectable again, because both hold static state that would otherwise carry
 * into the next test.
 */
package com.callalin.platform.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;

import com.android.vending.billing.PlayStoreBilling;
import com.callalin.platform.store.billing.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NexonStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<NexonStore.Error> answers = new ArrayList<>();

    @After
    public void tearDown() {
        NexonStore.dispose();
        PlayStoreBilling.setConnectable(true);
    }

    @Test
    public void initializeFromManifestAnswersRepeatAtOnce() {
        // Before initialize there is no client id, so getClientId throws NexonStoreException.
        assertThrows(NexonStoreException.class, NexonStore::getClientId);

        NexonStore.initialize(context, answers::add);
        String ticket = NexonStore.getTicket();
        NexonStore.initialize(context, answers::add);

        // Both calls answer with a null error before returning, and the ticket from the first call
        // is kept: later getTicket calls return that same object.
        assertEquals(Arrays.asList(null, null), answers);
        assertTrue(NexonStore.isInitialized());
        assertEquals("mr-client", NexonStore.getClientId());
        assertTrue(ticket.startsWith("ttc.ne1."));
        assertSame(ticket, NexonStore.getTicket());
    }

    @Test
    public void rejectedInitializeLeavesStoreUninitialized() {
        assertThrows(IllegalArgumentException.class, () -> NexonStore.initialize("", context, null));
        assertThrows(IllegalArgumentException.class, () -> NexonStore.initialize("mr-client", null, null));
        // With only INTERNET left in the package's requested permissions, an otherwise valid
        // initialize fails with NexonStoreException.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .requestedPermissions = new String[] {Manifest.permission.INTERNET};
        assertThrows(NexonStoreException.class, () -> NexonStore.initialize("mr-client", context, null));

        assertFalse(NexonStore.isInitialized());
    }

    @Test
    public void vendorSetupFailureClearsInitialized() {
        PlayStoreBilling.setConnectable(false);

        // With the vendor unable to connect, the answer carries BillingSetupFailedError.
        NexonStore.initialize("mr-client", context, answers::add);

        assertEquals(Constants.ErrorCode.BillingSetupFailedError.getValue(), answers.get(0).code);
        assertFalse(NexonStore.isInitialized());
    }
}
