// Plain stand-in for the scanner SDK's camera activity (no camera, no AR): what the camera would read,
// a QR code's text or an AR marker id, is typed in and handed back as the scan result.
package com.espoto.vidinoti;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/** Answers SCAN_QR and SCAN_AR: the button returns the typed text in EXTRA_RESULT; back cancels. */
public class ScannerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EditText code = new EditText(this);
		Button scan = new Button(this);
		scan.setText(android.R.string.ok);
		scan.setOnClickListener(v -> {
			setResult(RESULT_OK, new Intent().putExtra(UtilsVidinoti.EXTRA_RESULT, code.getText().toString()));
			finish();
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(code);
		layout.addView(scan);
		setContentView(layout);
	}
}
