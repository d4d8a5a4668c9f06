/*
 * Gives activities one callback for runtime permission requests. requestDangerousPermissions calls
 * handlePermissionResult with true at once if every permission already counts as granted;
 * otherwise it asks the system, and onRequestPermissionsResult reduces the grant array to one flag
 * and forwards it with the same request code. Subclasses override handlePermissionResult and
 * return true to mark the result consumed.
 */
package tzone.btlogger;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class BaseActivity extends Activity {

    public void requestDangerousPermissions(String[] permissions, int permissionId) {
        if (checkDangerousPermissions(permissions)) {
            handlePermissionResult(permissionId,true);
        } else {
            ActivityCompat.requestPermissions(this, permissions, permissionId);
        }
    }

    public boolean checkDangerousPermissions(String[] permissions) {
        // Before API 23 permissions are granted at install time, so every permission counts as
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // An empty result array starts the flag at false, so it never reports success.
        boolean success = grantResults.length > 0;
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                success = false;
            }
        }
        // The superclass handler runs only when the subclass does not consume the result.
        if (!handlePermissionResult(requestCode,success)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     *
     * @param permissionsId request code of the permission request
     * @param isAllGranted whether every requested permission was granted
     * @return true: Consumed
     */
    public boolean handlePermissionResult(int permissionsId, boolean isAllGranted){
        return false;
    }

}
