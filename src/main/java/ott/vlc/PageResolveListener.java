/*
 * Click handler for one news card: sends its feed item into the page's resolve flow so the title
 * can be opened.
 */
package ott.vlc;

import android.view.View;

import org.json.JSONObject;

class PageResolveListener implements View.OnClickListener {
    final News112.Page page;
    private final JSONObject item;

    PageResolveListener(News112.Page page, JSONObject item) {
        this.page = page;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        page.resolve(item);
    }
}
