/*
 * Runnable that reads the list's currently selected row and passes it to TvUi.selected; when no
 * row is selected, getSelectedView returns null and nothing happens.
 */
package ott.vlc;

import android.view.View;
import android.widget.ListView;

import ott.design.TvUi;

class ChannelTools$7$1 implements Runnable {
                private final ListView list;
                final ChannelTools$7 this$1;
                ChannelTools$7$1(final ChannelTools$7 outer, final ListView listView) {
                    this$1 = outer;
                    this.list = listView;
                }
                
                @Override public void run() {
                    final View selected = this.list.getSelectedView();
                    if (selected != null) {
                        TvUi.selected(selected);
                    }
                }
            }
