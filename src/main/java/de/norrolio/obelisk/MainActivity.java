/*
 * Bridges Android permission, location-settings and file-sharing flows to native Qt code. A file
 * arriving in an intent's "ot2-uri" extra is read fully into memory, then passed to importOt2 at
 * once if readyToReceiveOt2 has run, or else held in the m_last* fields until that call flushes
 * it. Results of the location permission request and of the system settings screens come back
 * through onRequestPermissionsResult and onActivityResult. They are reported outward through
 * bluetoothPermissionResult (0, 1 or 2) and locationServiceRequestResult.
 */
package de.norrolio.obelisk;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import org.qtproject.qt.android.bindings.QtActivity;

public class MainActivity extends QtActivity
{
    /**
     * The same code serves both the runtime permission dialog and the return from the app details
     * settings screen, so both paths end in a permission report.
     */
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 456;
    private static final int LOCATION_SETTINGS_REQUEST = 789;
    /**
     * Cached result of the ACCESS_FINE_LOCATION check; refreshed on create, on return from app
     * settings and on a permission dialog result.
     */
    private boolean m_allowedToUseBluetooth = false;
    /**
     * Stays false until readyToReceiveOt2 runs; while false, shared files are buffered instead of
     * delivered.
     */
    private boolean m_ready = false;

    private static final String TAG = "TOP3Mn";

    /**
     * Only one pending import is held; a second shared file arriving before readiness overwrites
     * the first.
     */
    private String m_lastUri;
    private String m_lastName;
    private byte[] m_lastContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing 0, 0 suppresses the transition animation when this activity appears.
        overridePendingTransition(0, 0);
        super.onCreate(savedInstanceState);

        // Covers the case where the activity is launched directly with a shared file.
        checkImportedData("create", getIntent());
        updatePermissionStatus();
    }

    private void updatePermissionStatus()
    {
        m_allowedToUseBluetooth = (getBaseContext().checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED );
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        checkImportedData("new-intent",intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes tell which screen returned: app settings or location settings.
        switch( requestCode ){
            case PERMISSION_REQUEST_FINE_LOCATION:
                // The settings screen gives no grant result, so the permission is re-read here;
                // this path reports only 1 or 0, never 2.
                updatePermissionStatus();
                bluetoothPermissionResult(m_allowedToUseBluetooth ? 1 : 0);
                break;
            case LOCATION_SETTINGS_REQUEST:
                Log.d(TAG, "locationServiceRequestResult: "+areLocationServicesEnabled());
                locationServiceRequestResult( areLocationServicesEnabled() );
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_FINE_LOCATION) {
            boolean doNotAskAgain = false;

            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                m_allowedToUseBluetooth = true;
            } else {
                m_allowedToUseBluetooth = false;
                // A denial after which the system would not show a rationale counts as "don't ask
                // again". For example, denied with rationale false gives 2, and denied with
                // rationale true gives 0.
                doNotAskAgain = !ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION);
            }

            bluetoothPermissionResult(m_allowedToUseBluetooth ? 1 : (doNotAskAgain ? 2 : 0) );
        }
    }


    public boolean areLocationServicesEnabled(){
        final LocationManager mgr = (LocationManager)this.getSystemService(Context.LOCATION_SERVICE);
        try{
            // Location counts as enabled if either the GPS or the network provider is on; any
            // exception yields false.
            return  mgr.isProviderEnabled( LocationManager.GPS_PROVIDER ) ||
                    mgr.isProviderEnabled( LocationManager.NETWORK_PROVIDER );
        }catch ( Exception ex ){
            ex.printStackTrace();
            return false;
        }
    }

    public void redirectToLocationSettings(){
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        // NO_HISTORY keeps the settings screen out of the back stack once the user leaves it.
        intent.addFlags( Intent.FLAG_ACTIVITY_NO_HISTORY );
        startActivityForResult(intent, LOCATION_SETTINGS_REQUEST);
    }

    public void redirectToAppSettings(){
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        // Reusing the permission request code makes the return trigger a fresh permission check in
        // onActivityResult.
        startActivityForResult(intent, PERMISSION_REQUEST_FINE_LOCATION);
    }


    public void askBluetoothPermission() {
        requestPermissions( new String[]{ Manifest.permission.ACCESS_FINE_LOCATION }, PERMISSION_REQUEST_FINE_LOCATION );
    }


    public boolean hasBluetoothPermission() {
        return m_allowedToUseBluetooth;
    }

    public static Class getMainActivityClass(){
        return MainActivity.class;
    }

    public void readyToReceiveOt2(){
        m_ready = true;
        // Delivers the buffered file once, then clears the fields so it cannot be delivered twice.
        if( m_lastContent!=null ) {
            importOt2( m_lastName, m_lastUri, m_lastContent );
            m_lastUri = null;
            m_lastName = null;
            m_lastContent = null;
        }
    }


    /**
     * For a file URI, returns the last path segment. For a content URI, returns DISPLAY_NAME from
     * the first row. Other schemes, or an empty query, give null.
     */
    public String getFileNameFromUri( final Uri uri ){
        if( null==uri ){
            return null;
        }

        String result = null;
        if ("file".equals(uri.getScheme())) {
            result = new File(uri.getPath()).getName();
        } else if ( "content".equals(uri.getScheme())) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);

            if( null!=cursor ) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                cursor.close();
            }
        }
        return result;
    }

    /**
     * The time argument only labels log output with the lifecycle point that saw the intent.
     */
    private void checkImportedData( final String time, final Intent intent ){
        final Uri ot2Uri = intent.getParcelableExtra("ot2-uri");

        Log.i(TAG,"  =>"+ot2Uri);

        if( null!=ot2Uri ){
            Log.i(TAG,"SHARING NORROLIO=" + ot2Uri+" ("+time+")");
            // Try-with-resources closes the stream; the loop copies the whole content byte by byte
            // into memory.
            try( InputStream in = getContentResolver().openInputStream( ot2Uri ) ){
                ByteArrayOutputStream byteArrOutStream =  new ByteArrayOutputStream();
                int r = in.read();
                while( r != -1 ){
                    byteArrOutStream.write( r );
                    r = in.read();
                }
                byte[] fileSharedData = byteArrOutStream.toByteArray();
                if( m_ready ){
                    importOt2(getFileNameFromUri(ot2Uri) , ot2Uri.toString(), fileSharedData );
                }else{
                    // Qt side not ready yet; handed over in readyToReceiveOt2()
                    m_lastName = getFileNameFromUri(ot2Uri);
                    m_lastUri = ot2Uri.toString();
                    m_lastContent = fileSharedData;
                }
            }catch( Exception ex ){
                // On any read failure nothing is delivered or buffered; the error is only logged.
                Log.e(TAG, "Import of " + ot2Uri + " failed", ex);
            }
        }else{
            Log.i(TAG,"NO SHARING DATA");
        }
    }

    /**
     * Implemented in native code; the argument is 1 when granted, 2 when permanently denied,
     * otherwise 0.
     */
    public static native void bluetoothPermissionResult(int allowedToUseBluetooth); // 0=denied ; 1=allowed ; 2=denied permanently
    public static native void locationServiceRequestResult(boolean enabled);

    /**
     *  Qt-function for opening imported OT2s
     *
     * @param filename original filename from sharing app
     * @param uri uri from sharing app
     * @param data file content
     */
    private static native void importOt2( final String filename, final String uri, final byte[] data );
}
