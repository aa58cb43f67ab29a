/*
 * The launcher screen: lists the event dates, one check box each, checked while a reminder is
 * stored for that date. Tapping a row sets the reminder, titled with the app's label, or cancels
 * it, then shows whether one is stored, so a date whose eve has passed stays unchecked.
 */
package app.ps.sayare;

import android.Manifest;
import android.app.ListActivity;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class Main extends ListActivity {
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice,
                Reminder.dates));
        getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        for (int i = 0; i < Reminder.dates.length; ++i) show(i);
        // Reminder posts only while notifications are enabled, which needs this from API 33 on.
        if (state == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
    }

    protected void onListItemClick(ListView list, View row, int position, long id) {
        boolean stored = Reminder.prefs(this).contains("event" + position);
        Reminder.set(this, position, stored ? "" : getTitle().toString());
        show(position);
    }

    void show(int index) {
        getListView().setItemChecked(index, Reminder.prefs(this).contains("event" + index));
    }
}
