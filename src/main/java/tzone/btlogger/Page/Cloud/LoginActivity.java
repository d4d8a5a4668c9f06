/*
 * Logs a user in to the cloud service and, on success, stores the returned session in AppSession
 * and closes with RESULT_OK. onCreate wires the two buttons, and Login builds an HTTPS GET whose
 * query values pass through urlEncode. The request runs on an AsyncHttpClient whose callbacks show
 * and dismiss a progress dialog held in a field. A non-1 result, unparsable JSON or an HTTP
 * failure is reported through alertDialogShow, and the screen stays open for another try.
 */
package tzone.btlogger.Page.Cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import tzone.btlogger.AppSession;
import tzone.btlogger.R;

public class LoginActivity extends Activity {

    private Button btnLogin, btnCancel;
    private EditText txtUserName, txtPassword;
    /**
     * Holds the most recent alert only; each alertDialogShow call replaces it with a new dialog.
     */
    private Dialog alertDialog;
    /**
     * Created in onStart and read by the success and failure callbacks, which rely on onStart
     * having run first.
     */
    private ProgressDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, or Android throws when the feature is requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        txtUserName = (EditText) findViewById(R.id.etName);
        txtPassword = (EditText) findViewById(R.id.etPassword);
        btnLogin = (Button) findViewById(R.id.btnLogin);
        btnCancel = (Button) findViewById(R.id.btnCancel);

        btnLogin.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Login();
            }
        });

        btnCancel.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // Finishes without setResult, so the caller receives the default RESULT_CANCELED.
                LoginActivity.this.finish();
            }
        });
    }

    public void Login() {
        String UserName = txtUserName.getText().toString();
        // getText().toString() yields an empty string for a blank field, so the length test is
        // what stops empty input; the password is not checked and may be sent empty.
        if (UserName == null || UserName.length() == 0) {
            alertDialogShow(getString(R.string.lan_269));
            return;
        }
        String Password = txtPassword.getText().toString();

        // Both values are encoded so spaces, '&' or '=' cannot break the query, e.g. "a b&c"
        // becomes "a+b%26c".
        String url = "https://cloud.logger.example/ajax/iapp.ashx?M=UserLogin&UserName=" + urlEncode(UserName)
                + "&Password=" + urlEncode(Password);
        AsyncHttpClient client = new AsyncHttpClient();

        try {
            // Parameters are null because everything travels in the URL itself.
            client.get(this, url,
                    null,
                    "application/json;charset=UTF-8",
                    new JsonHttpResponseHandler("gb2312") {

                        public void onStart() {
                            // Indeterminate and not cancelable, so the user cannot interact until
                            // a callback dismisses it.
                            dialog = ProgressDialog.show(LoginActivity.this, null, getString(R.string.lan_256), true, false);
                        }

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            try {
                                // Only 1 counts as success; any other value shows the server's Msg
                                // text instead.
                                int result = response.getInt("result");
                                if (result == 1) {
                                    // The User value is read as text and parsed again as its own
                                    // object; a missing key throws JSONException into the catch
                                    // below.
                                    JSONObject obj = new JSONObject(response.getString("User"));
                                    AppSession.UserSessionID = obj.getString("UserSessionID");
                                    AppSession.UserName = obj.getString("UserName");
                                    AppSession.Email = obj.getString("Email");
                                    // Called only after the three static fields are assigned, and
                                    // it is passed only the context.
                                    AppSession.SetUserSessionID(LoginActivity.this);

                                    Toast toast = Toast.makeText(getApplicationContext(),
                                            R.string.lan_257, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();

                                    // RESULT_OK tells the calling screen that a session now
                                    // exists.
                                    LoginActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            LoginActivity.this.setResult(RESULT_OK, null);
                                            LoginActivity.this.finish();
                                        }
                                    });
                                } else {
                                    alertDialogShow(response.getString("Msg"));
                                }

                            } catch (JSONException e) {
                                // Fields set before the failing key stay assigned, e.g. with Email
                                // missing, UserSessionID and UserName already hold the new values.
                                alertDialogShow(getString(R.string.lan_258));
                            }
                        }

                        // This overload runs when the error body parsed as JSON and the next one
                        // when it did not; both report the same message.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            alertDialogShow(getString(R.string.lan_130));
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            if (dialog.isShowing()) {
                                dialog.dismiss();
                            }
                            alertDialogShow(getString(R.string.lan_130));
                        }
                    });
        } catch (Exception e) {
        }

    }

    /**
     * The fallback returns the raw value, but UTF-8 support is required on every Java platform, so
     * encoding normally succeeds.
     */
    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * The positive button has a null listener, so pressing it only dismisses the dialog.
     */
    public void alertDialogShow(String msg) {
        alertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.lan_2)
                .setMessage(msg)
                .setPositiveButton(R.string.lan_79, null)
                .show();
    }
}
