/*
 * Compares four local firmware update files (BT04, BT05, BT04B, BT05B) on external storage with
 * the versions in AppConfig.SERVER_OTA_VERSION, then downloads the ones that differ, one after
 * another, and saves each under TZ_BTLogger/OTA. onCreate resets the progress views and calls
 * CheckLocalFile, which sets the four isUpdate flags. Download reads those flags to skip files,
 * and each successful response calls Download again with the next name in a fixed order. A dialog
 * closes the activity when nothing needs fetching or the chain ends, and a failed download or
 * write shows a toast and finishes it.
 */
package tzone.btlogger.Page;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.OBVANIA.Bluetooth.Temperature.Model.FileUpdate;
import com.OBVANIA.Bluetooth.Utils.StringUtil;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import org.apache.http.Header;

import tzone.btlogger.AppConfig;
import tzone.btlogger.R;

public class OTADownloadActivity extends Activity {
    private Dialog _AlertDialog;
    private ProgressDialog _ProgressDialog;
    private ImageView btnBack;
    private TextView txtProgress;
    private TextView txtSpeed;
    private ProgressBar progressOTA;
    /**
     * Shared state between CheckLocalFile, which sets these flags, and Download, which reads them
     * to skip a file; true means the file must be fetched.
     */
    boolean isUpdateBT04 = true,isUpdateBT05 = true,isUpdateBT04B = true,isUpdateBT05B = true;
    /**
     * Holds the client of the latest request only, so onDestroy can cancel it.
     */
    private AsyncHttpClient client;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_otadownload);
        btnBack = (ImageView) findViewById(R.id.btnBack);
        txtProgress = (TextView) findViewById(R.id.txtProgress);
        txtSpeed = (TextView) findViewById(R.id.txtSpeed);
        progressOTA = (ProgressBar) findViewById(R.id.progressOTA);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Puts the views in their starting state before the version check, which may start the
        // first download at once.
        txtProgress.setText(R.string.lan_200);
        txtSpeed.setText("-- Kb/s");
        progressOTA.setProgress(0);
        CheckLocalFile();
    }

    protected void CheckLocalFile(){
       // A download runs only if the version array exists and at least one of its entries is
       // non-empty; the array is assumed to have at least four entries, since indexes 0 to 3 are
       // read without a length check.
       if(AppConfig.SERVER_OTA_VERSION != null
               && (!StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[0])
               || !StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[1])
               || !StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[2])
               || !StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[3]))){
           FileUpdate otaFile_BT04 = null,otaFile_BT04B= null,otaFile_BT05 = null,otaFile_BT05B = null;
           try{
               // If building a FileUpdate throws for any reason, the reference stays null, and the
               // checks below treat that as having no local copy.
               String _OTAPath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + "BT04.update";
               otaFile_BT04 = new FileUpdate(_OTAPath);
           }catch (Exception ex){}
           try{
               String _OTAPath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + "BT04B.update";
               otaFile_BT04B = new FileUpdate(_OTAPath);
           }catch (Exception ex){}
           try{
               String _OTAPath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + "BT05.update";
               otaFile_BT05 = new FileUpdate(_OTAPath);
           }catch (Exception ex){}
           try{
               String _OTAPath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA" + File.separator + "BT05B.update";
               otaFile_BT05B = new FileUpdate(_OTAPath);
           }catch (Exception ex){}
           try {
               // Every flag is reset to true before each check, so a file is fetched unless it is
               // shown below to match.
               isUpdateBT04 = true;
               isUpdateBT05 = true;
               isUpdateBT04B = true;
               isUpdateBT05B = true;
               // Index order is BT04, BT05, BT04B, BT05B, unlike the order of the files above. A
               // file is skipped when the server lists no version for it, or when both version
               // strings parse to the same integer, so "07" matches "7". A missing local file, or
               // one whose version differs, keeps its flag true.
               if(StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[0])
                       || (otaFile_BT04 != null && Integer.parseInt(otaFile_BT04.getVersion()) == Integer.parseInt(AppConfig.SERVER_OTA_VERSION[0])))
                   isUpdateBT04 =false;
               if(StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[1])
                       || (otaFile_BT05 != null && Integer.parseInt(otaFile_BT05.getVersion()) == Integer.parseInt(AppConfig.SERVER_OTA_VERSION[1])))
                   isUpdateBT05 =false;
               if(StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[2])
                       || (otaFile_BT04B != null && Integer.parseInt(otaFile_BT04B.getVersion()) == Integer.parseInt(AppConfig.SERVER_OTA_VERSION[2])))
                   isUpdateBT04B =false;
               if(StringUtil.IsNullOrEmpty(AppConfig.SERVER_OTA_VERSION[3])
                       || (otaFile_BT05B != null && Integer.parseInt(otaFile_BT05B.getVersion()) == Integer.parseInt(AppConfig.SERVER_OTA_VERSION[3])))
                   isUpdateBT05B =false;
               // When all four files match, the activity shows a dialog, ends on confirm and
               // starts no download.
               if(!isUpdateBT04 && !isUpdateBT05 && !isUpdateBT04B && !isUpdateBT05B){
                   _AlertDialog = new AlertDialog.Builder(this)
                           .setTitle(R.string.lan_2)
                           .setMessage(R.string.lan_95)
                           .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   finish();
                               }
                           })
                           .setCancelable(false)
                           .show();
                   return;
               }
           }catch (Exception ex){}
           // The chain always starts from BT04; Download moves past any file already up to date.
           Download("BT04");
       }else{
           // Runs when the server listed no versions at all.
           _AlertDialog = new AlertDialog.Builder(this)
                   .setTitle(R.string.lan_2)
                   .setMessage(R.string.lan_130)
                   .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which) {
                           finish();
                       }
                   })
                   .setCancelable(false)
                   .show();
       }
    }

    // Downloads the firmware files in turn, skipping those that are already up to date.
    public void Download(String fileName){
        // Because the name checks run in sequence rather than as else-if, a skipped name falls
        // into the next block. For example, Download("BT04") with BT04 up to date and BT05 out of
        // date sets fileName to "BT05", and the BT05 block then replaces the URL and keeps that
        // name.
        try {
            String _FileUrl = "";
            if (fileName.equals("BT04")){
                _FileUrl = "https://updates.example/Sensor/Temperature/Android/OTA/BT04.update";
                if(!isUpdateBT04)
                    fileName = "BT05";
            }
            if (fileName.equals("BT05")){
                _FileUrl = "https://updates.example/Sensor/Temperature/Android/OTA/BT05.update";
                if(!isUpdateBT05)
                    fileName = "BT04B";
            }
            if (fileName.equals("BT04B")){
                _FileUrl = "https://updates.example/Sensor/Temperature/Android/OTA/BT04B.update";
                if(!isUpdateBT04B)
                    fileName = "BT05B";
            }
            if (fileName.equals("BT05B")){
                _FileUrl = "https://updates.example/Sensor/Temperature/Android/OTA/BT05B.update";
                // Reached only when this file and every earlier one in the chain are up to date,
                // so the chain ends with the same dialog as a finished download.
                if(!isUpdateBT05B){
                    // runOnUiThread runs the block at once when Download is already on the main
                    // thread, which is the case when it is called from the chain below.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            _AlertDialog = new AlertDialog.Builder(OTADownloadActivity.this)
                                    .setTitle(R.string.lan_2)
                                    .setMessage(R.string.lan_222)
                                    .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    })
                                    .setCancelable(false)
                                    .show();
                        }
                    });
                    return;
                }
            }
            // Anonymous callbacks can only capture effectively final locals, and fileName may have
            // been reassigned above.
            final String finalFileName = fileName;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    txtProgress.setText(getString(R.string.lan_220) + "("+ finalFileName + ".update)......");
                }
            });
            // Taken per file, so the speed shown starts again for each download.
            final Date startTime = new Date();
            client = new AsyncHttpClient();
            // The activity is passed as the request context, so cancelRequests(this, true) in
            // onDestroy matches it.
            client.get(this, _FileUrl, new BinaryHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    boolean _Result = false;
                    try {
                        FileOutputStream _FOS = null;
                        BufferedOutputStream _BOS = null;
                        try {
                            // mkdir creates only the last folder. If TZ_BTLogger is missing,
                            // createNewFile throws, the catch leaves _Result false, and the toast
                            // branch below runs.
                            String _OTAPath = Environment.getExternalStorageDirectory() + File.separator + "TZ_BTLogger" + File.separator + "OTA";
                            File _OTAFile = new File(_OTAPath);
                            if (!_OTAFile.exists())
                                _OTAFile.mkdir();
                            _OTAFile = new File(_OTAPath, finalFileName + ".update");
                            // Any older copy is deleted and replaced, so the saved file always
                            // holds exactly the bytes just received.
                            if (_OTAFile.exists()) {
                                _OTAFile.delete();
                            }
                            _OTAFile.createNewFile();
                            _FOS = new FileOutputStream(_OTAFile);
                            _BOS = new BufferedOutputStream(_FOS);
                            _BOS.write(bytes);
                            _BOS.flush();
                            _Result = true;
                        } catch (Exception ex) {
                        } finally {
                            if (_FOS != null) {
                                try {
                                    _FOS.close();
                                } catch (IOException ex) {
                                }
                            }
                            if (_BOS != null) {
                                try {
                                    _BOS.close();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Each success starts the next file in the order BT04, BT05, BT04B, BT05B. The
                    // else branch covers BT05B, the last file, and shows the closing dialog.
                    if (_Result) {
                        if (finalFileName.equals("BT04")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Download("BT05");
                                }
                            });
                        } else if (finalFileName.equals("BT05")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Download("BT04B");
                                }
                            });
                        } else if (finalFileName.equals("BT04B")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Download("BT05B");
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    _AlertDialog = new AlertDialog.Builder(OTADownloadActivity.this)
                                            .setTitle(R.string.lan_2)
                                            .setMessage(R.string.lan_222)
                                            .setPositiveButton(R.string.lan_79, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            })
                                            .setCancelable(false)
                                            .show();
                                }
                            });
                        }
                    } else {
                        // A write failure stops the whole chain; files saved earlier in the chain
                        // stay on disk.
                        Toast.makeText(OTADownloadActivity.this, R.string.lan_221, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // A network failure on any file ends the activity, and the files after it are
                    // not tried.
                    Toast.makeText(OTADownloadActivity.this, R.string.lan_221, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onProgress(long bytesWritten, long totalSize) {
                    super.onProgress(bytesWritten, totalSize);
                    // Computed in double so the ratio is not cut to 0 by integer division; for
                    // example, 50,000 of 200,000 bytes gives 25.
                    final int count = (int) (bytesWritten * 1.0 / totalSize * 100);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                progressOTA.setProgress(count);
                                // bytesWritten / 1000 is long division done before the conversion
                                // to double, so 2,500 bytes counts as 2.
                                double _WriteSize = bytesWritten / 1000;
                                // Elapsed whole seconds, at least 1, so the speed division never
                                // divides by zero during the first second.
                                long _ProgressTime = Math.max(1, (new Date().getTime() - startTime.getTime()) / 1000);
                                // Truncating value times 100 to int and then dividing by 100 keeps
                                // two decimals. For example, 150,000 bytes after 4 s gives 150 / 4
                                // = 37.5, then 3750, then 37.5 Kb/s.
                                double _TmpSpeed = (int) (_WriteSize / _ProgressTime * 100);
                                double _SpeedSize = (_TmpSpeed / 100);
                                try {
                                    txtSpeed.setText(_SpeedSize + " Kb/s");
                                } catch (Exception ex) {
                                }
                            } catch (Exception ex) {
                            }
                        }
                    });
                }

                @Override
                public void onRetry(int retryNo) {
                    // Only the base behaviour runs; a retry changes no screen state here.
                    super.onRetry(retryNo);
                }
            });
        }catch (Exception ex){
            // Reached if setting up the request throws; the activity ends the same way as for a
            // failed download.
            Toast.makeText(this, R.string.lan_221, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending request for this activity, so its callbacks do not run after the
        // activity is gone.
        if (client != null)
            client.cancelRequests(this, true);
        super.onDestroy();
    }
}
