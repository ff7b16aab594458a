/*
 * Lists the debug event lines that MessageManager collects. The adapter is built once in onCreate,
 * straight from the manager's list.
 */
package com.galvavex.android_100fl;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

public class MessageActivity extends Activity {

    private ListView listView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.message_layout);

        listView = (ListView)findViewById(R.id.message_list_id);
        listView.setAdapter(new ArrayAdapter<>(
                this,
                android.R.layout.simple_expandable_list_item_1,
                getData()
        ));
    }

    /**
     * Returns the manager's own list rather than a copy, so the adapter reads the same entries
     * that sendMessage appends.
     */
    private List<String> getData(){
        return MessageManager.getInstance().messages;
    }
}
