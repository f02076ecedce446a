/*
 * Drives MainActivity under Robolectric and checks what it passes to the native side, which
 * reaches the tests as entries in ShadowMainActivity's call list. Each test builds the activity
 * through start, then feeds it shared-file intents, permission results or returns from system
 * settings, and compares the recorded calls in order. setUp empties the shared list and rewrites a
 * small cache file before each test. The nested provider serves that same file through a content
 * URI, so both file and content sharing can be checked.
 */
package de.norrolio.obelisk;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.provider.Settings;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    /**
     * Payload written to the shared file; every import must carry exactly these bytes, which
     * include a zero and a negative byte.
     */
    private static final byte[] CONTENT = {'O', 'T', '2', 0, -1};
    /**
     * Static because Robolectric, not the test, creates the provider, and a static nested class
     * can reach only static fields of the outer class; setUp reassigns it before each test.
     */
    private static File file;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Alias for the shadow's static list, which outlives each test instance, hence the clear in
     * setUp.
     */
    private final List<List<Object>> calls = ShadowMainActivity.calls;

    /** A sharing app's provider: the test's file under the display name "shared.ot2". */
    public static class SharingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            // Every query gets one row whose display name, shared.ot2, differs from the backing
            // file's name, so a test can tell that the imported name came from the provider and
            // not from the URI or the file.
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.SIZE, OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {CONTENT.length, "shared.ot2"});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
            // Ignores the URI and the mode and always opens the test file read-only, so any URI on
            // this authority yields CONTENT.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        calls.clear();
        file = new File(app.getCacheDir(), "route.ot2");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CONTENT);
        }
    }

    private static ActivityController<MainActivity> start(Intent intent) {
        // setup runs create, start and resume, so the activity has already handled its launch
        // intent when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private static Intent shared(Uri uri) {
        // MainActivity reads a shared file's location from the extra "ot2-uri", as a Uri.
        return new Intent().putExtra("ot2-uri", uri);
    }

    private void assertImported(int index, String name, Uri uri) {
        // List equality compares elements with equals, which for a byte array is identity, so the
        // first three entries are compared as a list and the data entry separately by content.
        assertEquals(asList("importOt2", name, uri.toString()), calls.get(index).subList(0, 3));
        assertArrayEquals(CONTENT, (byte[]) calls.get(index).get(3));
    }

    @Test
    public void fileSharedAtLaunchIsHeldUntilQtIsReadyAndHandedOverOnce() {
        Uri uri = Uri.fromFile(file);
        MainActivity activity = start(shared(uri)).get();
        // Nothing is imported before readyToReceiveOt2, even though the file arrived with the
        // launch intent.
        assertTrue(calls.isEmpty());
        activity.readyToReceiveOt2();
        // The second ready call must not send the held file again: one call in total.
        activity.readyToReceiveOt2();
        assertEquals(1, calls.size());
        assertImported(0, "route.ot2", uri);
    }

    @Test
    public void fileSharedWhileRunningIsImportedAtOnce() {
        ActivityController<MainActivity> controller = start(new Intent());
        controller.get().readyToReceiveOt2();
        Uri fileUri = Uri.fromFile(file);
        // Once ready, a new intent is imported straight away; a file URI takes its name from the
        // file, route.ot2.
        controller.newIntent(shared(fileUri));
        assertImported(0, "route.ot2", fileUri);

        // Registers the provider under the authority sharing.app so the content URI below resolves
        // to it.
        Robolectric.setupContentProvider(SharingProvider.class, "sharing.app");
        Uri contentUri = Uri.parse("content://sharing.app/files/7");
        controller.newIntent(shared(contentUri));
        assertImported(1, "shared.ot2", contentUri);

        // An intent without the extra, and one pointing at a file that does not exist, must both
        // add nothing, leaving the two earlier imports.
        controller.newIntent(new Intent());
        controller.newIntent(shared(Uri.fromFile(new File(app.getCacheDir(), "missing.ot2"))));
        assertEquals(2, calls.size());
    }

    @Test
    public void locationPermissionResultIsSentAsGrantedDeniedOrDeniedForGood() {
        MainActivity activity = start(new Intent()).get();
        activity.askBluetoothPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Asking for the Bluetooth permission requests only fine location, under request code 456.
        assertEquals(456, request.requestCode);
        String[] permissions = {FINE};
        assertArrayEquals(permissions, request.requestedPermissions);

        activity.onRequestPermissionsResult(456, permissions, new int[] {PERMISSION_GRANTED});
        assertTrue(activity.hasBluetoothPermission());
        // The rationale flag decides how a denial is reported: true gives 0, false gives 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, true);
        activity.onRequestPermissionsResult(456, permissions, new int[] {PERMISSION_DENIED});
        assertFalse(activity.hasBluetoothPermission());
        // An empty result array must still be reported, and is sent as 0.
        activity.onRequestPermissionsResult(456, permissions, new int[0]);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(FINE, false);
        activity.onRequestPermissionsResult(456, permissions, new int[] {PERMISSION_DENIED});

        String name = "bluetoothPermissionResult";
        // Expected codes in order: granted gives 1, denied with rationale 0, empty result 0,
        // denied without rationale 2.
        assertEquals(asList(asList(name, 1), asList(name, 0), asList(name, 0), asList(name, 2)), calls);
    }

    @Test
    public void returnFromAppSettingsReadsThePermissionAgain() {
        MainActivity activity = start(new Intent()).get();
        activity.redirectToAppSettings();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The settings screen is started for result with the same code 456 as the permission
        // request.
        assertEquals(456, started.requestCode);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.intent.getAction());
        // The data names the application id de.norrolio.OBELISKtop3, not the Java package of these
        // classes.
        assertEquals(Uri.parse("package:de.norrolio.OBELISKtop3"), started.intent.getData());

        shadowOf(app).grantPermissions(FINE);
        // The result code is 0 both times, yet the reports follow the grant state, 1 and then 0,
        // so the activity reads the permission again on return.
        shadowOf(activity).receiveResult(started.intent, 0, null);
        assertTrue(activity.hasBluetoothPermission());
        shadowOf(app).denyPermissions(FINE);
        shadowOf(activity).receiveResult(started.intent, 0, null);

        String name = "bluetoothPermissionResult";
        assertEquals(asList(asList(name, 1), asList(name, 0)), calls);
    }

    @Test
    public void locationServicesAreOnWithEitherProviderAndReportedAfterSettings() {
        MainActivity activity = start(new Intent()).get();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Either provider on counts as enabled: GPS off with network on still gives true.
        assertTrue(activity.areLocationServicesEnabled());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(activity.areLocationServicesEnabled());

        activity.redirectToLocationSettings();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(789, started.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        // Each return from location settings (code 789) reports the current state: false here,
        // then true once GPS is on.
        shadowOf(activity).receiveResult(started.intent, 0, null);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(activity).receiveResult(started.intent, 0, null);

        String name = "locationServiceRequestResult";
        assertEquals(asList(asList(name, false), asList(name, true)), calls);
    }
}
