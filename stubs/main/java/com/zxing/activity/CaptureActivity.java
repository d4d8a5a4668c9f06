// Stand-in for the zxing barcode scanner com.zxing.activity.CaptureActivity (it needs a camera): the code is typed
// instead of scanned and returned as the scanner does, RESULT_OK with the String extra "result".
package com.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        final EditText txtCode = new EditText(this);
        Button btnOK = new Button(this);
        btnOK.setId(android.R.id.button1);
        btnOK.setText(android.R.string.ok);
        btnOK.setOnClickListener(v -> {
            Bundle bundle = new Bundle();
            bundle.putString("result", txtCode.getText().toString());
            setResult(RESULT_OK, new Intent().putExtras(bundle));
            finish();
        });
        root.addView(txtCode);
        root.addView(btnOK);
        setContentView(root);
    }
}
