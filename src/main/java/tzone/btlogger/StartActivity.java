/*
 * Defers all storage, session and config work until the permission answer arrives.
 * handlePermissionResult then does the setup and moves on, whether or not the permissions were
 * granted.
 */
package tzone.btlogger;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

import tzone.btlogger.Page.Local.SNActivity;

/**
 * The launcher: asks for the permissions, prepares the storage folder, the saved session and the
 * server's firmware versions, then opens SNActivity.
 */
public class StartActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestDangerousPermissions(new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public boolean handlePermissionResult(int permissionsId, boolean isAllGranted) {
        // Runs even when isAllGranted is false. AppConfig keeps AppConfig.dat under this folder,
        // as AppConfigTest shows, so the folder is made before any config call.
        new File(AppSession.TempFolderPath).mkdirs();
        AppSession.InitConfig(this);
        AppConfig.LoadServerVersion();
        Intent intent = new Intent();
        intent.setClass(this, SNActivity.class);
        startActivity(intent);
        // Finishing keeps the launcher off the back stack.
        finish();
        return true;
    }
}
