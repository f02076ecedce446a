// Stand-in for Qt's native side (the Qt runtime and the app's C++ code), which is not rebuilt
// here: a Robolectric shadow that records each call of MainActivity's three native methods with
// its arguments, in order, for a run to read; the run clears the list.
package de.norrolio.obelisk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class ShadowMainActivity extends ShadowActivity {
    /** Each call as its method name followed by its arguments. */
    public static final List<List<Object>> calls = new ArrayList<>();

    @Implementation
    protected static void bluetoothPermissionResult(int allowedToUseBluetooth) {
        calls.add(Arrays.asList("bluetoothPermissionResult", allowedToUseBluetooth));
    }

    @Implementation
    protected static void locationServiceRequestResult(boolean enabled) {
        calls.add(Arrays.asList("locationServiceRequestResult", enabled));
    }

    @Implementation
    protected static void importOt2(String filename, String uri, byte[] data) {
        calls.add(Arrays.asList("importOt2", filename, uri, data));
    }
}
