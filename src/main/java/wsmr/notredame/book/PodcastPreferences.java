/*
 * Shows the podcast settings screen from an XML preference resource and reads the chosen play mode
 * back from the default SharedPreferences, with STREAM when nothing was saved.
 */
package wsmr.notredame.book;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

/** The podcast settings screen: the play mode, kept in the default SharedPreferences. */
public class PodcastPreferences extends PreferenceActivity {
    static final String PLAY_MODE = "play_mode";

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.podcast_preferences);
    }

    public static PlayMode getPlayMode(Context context) {
        // valueOf throws IllegalArgumentException when the stored text is not the name of a
        // PlayMode constant.
        return PlayMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAY_MODE, PlayMode.STREAM.name()));
    }
}
