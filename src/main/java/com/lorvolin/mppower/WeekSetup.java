package com.lorvolin.mppower;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Picks the repeat days of a timer. TimerSetup passes the repeat byte under "weekdata" and reads
 * result code 2 with the edited byte under the same key.
 */
public class WeekSetup extends Activity {

    WeekSetup_ListViewAdapter listAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.timersetup);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
        TextView title = (TextView) findViewById(R.id.titleitem);
        title.setText("Repeat");
        Button add = (Button) findViewById(R.id.addbutton);
        add.setVisibility(View.INVISIBLE);
        Button saveButton = (Button) findViewById(R.id.editButton);
        saveButton.setBackgroundResource(android.R.drawable.ic_menu_save);
        listAdapter = new WeekSetup_ListViewAdapter(this, getIntent().getExtras().getByte("weekdata"));
        ((ListView) findViewById(R.id.list)).setAdapter(listAdapter);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Row i is bit 0x02 << i, as the adapter reads it.
                byte weekdata = 0;
                for (int i = 0; i < listAdapter.getCount(); i++) {
                    if (listAdapter.getFlagItem(i)) {
                        weekdata |= (byte) (0x02 << i);
                    }
                }
                Intent data = new Intent();
                data.putExtra("weekdata", weekdata);
                setResult(2, data);
                finish();
            }
        });
    }
}
