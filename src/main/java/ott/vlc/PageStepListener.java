package ott.vlc;

import android.view.View;

/**
 * Paging button handler: shifts the page's pageIndex by a signed step such as -1 or 1, then
 * re-renders the list.
 */
class PageStepListener implements View.OnClickListener {
    final News112.Page page;
    private final int direction;

    PageStepListener(News112.Page page, int direction) {
        this.page = page;
        this.direction = direction;
    }

    @Override
    public void onClick(View view) {
        page.pageIndex += direction;
        page.render();
    }
}
