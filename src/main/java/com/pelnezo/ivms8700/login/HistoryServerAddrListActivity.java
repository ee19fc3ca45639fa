/*
 * Shows the saved server addresses from AppSettings in a plain list under a title bar whose
 * operation button is hidden. Tapping a row returns that address with RESULT_OK and closes. The
 * back button closes without setting a result, so the caller sees a cancel.
 */
package com.pelnezo.ivms8700.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnezo.ivms8700.R;
import com.pelnezo.ivms8700.base.BaseActivity;
import com.pelnezo.ivms8700.settings.AppSettings;

/**
 * Lists the server addresses logged in to before; the one tapped goes back to the caller as
 * "ext_addr".
 */
public class HistoryServerAddrListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_server_addr_list);
        mTitle = (TextView) findViewById(R.id.title_title);
        mTitle.setText(R.string.server_history);
        // INVISIBLE rather than GONE keeps the button's space in the title bar's layout.
        findViewById(R.id.title_operation).setVisibility(View.INVISIBLE);
        mBack = findViewById(R.id.title_back);
        mBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Kept final and shared with the click listener, so a tapped position indexes the same
        // array the adapter shows.
        final String[] addresses = AppSettings.getInstance().getServerAddressList();
        ListView listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, addresses));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                setResult(RESULT_OK, new Intent().putExtra("ext_addr", addresses[position]));
                finish();
            }
        });
    }
}
