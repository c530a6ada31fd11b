/*
 * Click handler that reposts its stored TaggedValues (first, tag and second) through the default
 * NotificationCenter, synchronizing on that center for the post, like ActionClickListener.
 */
package app.bridge;

import android.view.View;

import app.geo.NotificationCenter;
import app.geo.TaggedValues;

public final class ContentClickListener implements View.OnClickListener {
    public final TaggedValues notiValues;

    public ContentClickListener(TaggedValues notiValues) {
        this.notiValues = notiValues;
    }

    @Override
    public void onClick(View view) {
        NotificationCenter nc = NotificationCenter.defaultCenter;
        synchronized (nc) {
            nc.postNotificationWith(notiValues.first, notiValues.tag, notiValues.second);
        }
    }
}
