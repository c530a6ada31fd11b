/*
 * Click handler that reposts the TaggedValues it holds (first, tag and second) through the shared
 * default NotificationCenter, holding that center's lock during the post.
 */
package app.bridge;

import android.view.View;

import app.geo.NotificationCenter;
import app.geo.TaggedValues;

public final class ActionClickListener implements View.OnClickListener {
    public final TaggedValues values;

    public ActionClickListener(TaggedValues values) {
        this.values = values;
    }

    @Override
    public void onClick(View view) {
        NotificationCenter nc = NotificationCenter.defaultCenter;
        synchronized (nc) {
            nc.postNotificationWith(values.first, values.tag, values.second);
        }
    }
}
