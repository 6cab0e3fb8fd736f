package wsmr.notredame.book;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/** The launcher: lists the sections of R.array.activity_000_classes and opens the one picked. */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.activity_000_labels)));
        list.setOnItemClickListener((parent, view, position, id) -> openSection(this, classes[position]));
        setContentView(list);
    }

    /**
     * Opens the section that an activity_000_classes entry names: an activity is started,
     * Market312501 runs its intent.
     */
    public static void openSection(Activity activity, String name) {
        if ("Market312501".equals(name)) {
            new Market312501().runIntent(activity);
        } else {
            activity.startActivity(new Intent().setClassName(activity, activity.getPackageName() + "." + name));
        }
    }
}
