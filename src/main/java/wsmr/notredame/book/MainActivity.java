package wsmr.notredame.book;

import android.app.Activity;
import android.content.Context;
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
     * Opens the section class named (a bare name is taken from the app's package): an activity is
     * started, Market312501 runs its intent. False when there is no such section.
     */
    public static boolean openSection(Context context, String className) {
        Class<?> section;
        try {
            section = Class.forName(className.indexOf('.') < 0 ? context.getPackageName() + "." + className : className);
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (Activity.class.isAssignableFrom(section)) {
            Intent intent = new Intent(context, section);
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
        } else if (section == Market312501.class) {
            new Market312501().runIntent(context);
        } else {
            return false;
        }
        return true;
    }
}
