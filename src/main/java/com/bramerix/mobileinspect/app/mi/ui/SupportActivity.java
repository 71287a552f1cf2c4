/*
 * Shows a support screen whose phone and email text views start a call or an email. Each click
 * handler reads the number or address from the view's text at click time, so the layout's text is
 * the only source of both.
 */
package com.bramerix.mobileinspect.app.mi.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bramerix.mobileinspector.R;

public class SupportActivity extends BaseActivity {

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.manheim_support);

        // These two calls make the action bar's home icon show as an up button.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        TextView phone = (TextView) findViewById(R.id.manheim_phone);
        phone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView phone = (TextView) findViewById(R.id.manheim_phone);
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // The trimmed text is prefixed with "tel:+", so the view's text should hold the
                // number without its own plus sign. ACTION_CALL dials at once rather than opening
                // the dialer, and it needs the CALL_PHONE permission.
                callIntent.setData(Uri.parse("tel:+" + phone.getText().toString().trim()));
                startActivity(callIntent);
            }
        });

        TextView email = (TextView) findViewById(R.id.manheim_email);
        email.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView email = (TextView) findViewById(R.id.manheim_email);
                // EXTRA_EMAIL takes an array of addresses, so the single address is wrapped in
                // one. The subject is fixed and the body is empty.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL,
                        new String[]{email.getText().toString().trim()});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Assistance Needed");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                intent.setType("plain/text");
                // Wrapping the intent in a chooser asks the user to pick the mail app on every
                // click.
                startActivity(Intent.createChooser(intent, "Send Email"));
            }
        });
    }
}
