/*
 * Tests that NxSDKGeneratedValues keeps the device id, session id and last-sent timestamp across
 * restarts, and that it recovers them from legacy files. It also checks the fallback to a custom
 * platform device id without Play Services. restart clears the singleton by reflection and sets up
 * a new instance on the same activity and storage, as a new process would.
 */
package com.lanlevel.nxsignal.event;

import static org.junit.Assert.*;

import android.app.Activity;

import com.lanlevel.nxsignal.*;
import com.lanlevel.nxsignal.config.NxConfigurationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NxSDKGeneratedValuesTest {

  private Activity activity;
  private final NxSignalOptions options = TestAccess.options("mr");

  @Before
  public void setUp() throws Exception {
    TestAccess.reset();
    activity = Robolectric.buildActivity(Activity.class).create().get();
    TestAccess.setupStorage(activity);
    NxConfigurationManager.getInstance().setup(options);
  }

  private NxSDKGeneratedValues restart() throws Exception {
    TestAccess.set(NxSDKGeneratedValues.class, null, "sharedInstance", null);
    NxSDKGeneratedValues values = NxSDKGeneratedValues.getInstance();
    values.setup(activity, "test-key", options);
    return values;
  }

  @Test
  public void deviceIdSessionIdAndLastSentTimestampSurviveARestart() throws Exception {
    NxSDKGeneratedValues values = restart();
    Object deviceId = values.getParameters().get("nexon_device_id");
    values.storeSessionId(12.5);
    values.storeLastEventSentTimestamp(99);

    values = restart();
    assertEquals(deviceId, values.getParameters().get("nexon_device_id"));
    assertEquals(12.5, values.getSessionId(), 0);
    assertEquals(99, values.getLastEventSentTimestamp(), 0);
    assertEquals("0.0.0.0", values.getParameters().get("sdk_version_config"));
  }

  @Test
  public void legacyFilesAreRecoveredAndDeleted() throws Exception {
    // Legacy files hold a JSON object with the device id and plain-text session id and timestamp;
    // each must be read and then deleted.
    String[][] files = {{"NxSDKGeneratedValuesStorageFile", "{\"nexon_device_id\":\"legacy-id\"}"},
        {"NxSessionIdStorageFile", "7.0"}, {"NxLastEventSentTimestampStorageFile", "8.0"}};
    for (String[] file : files) {
      Files.writeString(new File(activity.getFilesDir(), file[0]).toPath(), file[1]);
    }

    NxSDKGeneratedValues values = restart();
    assertEquals("legacy-id", values.getParameters().get("nexon_device_id"));
    assertEquals(7.0, values.getSessionId(), 0);
    assertEquals(8.0, values.getLastEventSentTimestamp(), 0);
    for (String[] file : files) {
      assertFalse(new File(activity.getFilesDir(), file[0]).exists());
    }

    // A later legacy file without a device id leaves the stored id unchanged and is deleted as
    // well.
    Files.writeString(new File(activity.getFilesDir(), files[0][0]).toPath(), "{}");
    assertEquals("legacy-id", restart().getParameters().get("nexon_device_id"));
    assertFalse(new File(activity.getFilesDir(), files[0][0]).exists());
  }

  @Test
  public void platformDeviceIdIsCustomWithoutPlayServices() throws Exception {
    NxSDKGeneratedValues values = restart();
    // Runs on an executor thread with a 10-second limit, and a second call on the test thread must
    // return the same id.
    NxPlatformDeviceIdInfo info = Executors.newSingleThreadExecutor()
        .submit(values::getOrCreatePlatformDeviceIdInfo).get(10, TimeUnit.SECONDS);

    assertEquals("custom", info.getType());
    assertNotNull(info.getPlatformDeviceId());
    assertEquals(info.getPlatformDeviceId(), values.getOrCreatePlatformDeviceIdInfo().getPlatformDeviceId());
    assertTrue(TestAccess.logged("NxSDKGeneratedValues", "Google Play Services not available"));
  }
}
