/*
 * Click handler that casts the clicked view to Button and passes it, with the stored event row, to
 * Ui.channels.
 */
package ott.vlc;

import android.view.View;
import android.widget.Button;

import org.json.JSONObject;

class ChannelsClickListenerAlt implements View.OnClickListener {
final Sports144.Ui ui;
private final JSONObject object;

ChannelsClickListenerAlt(Sports144.Ui ui, JSONObject object) {
this.ui = ui;
this.object = object;
}

@Override public void onClick(View view) { ui.channels(object, (Button) view); }
}
