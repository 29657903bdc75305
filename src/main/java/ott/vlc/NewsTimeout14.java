/*
 * Ends a page's opening as timed out, but only if openTicket is unchanged since construction and
 * the page is still starting; bumping it voids other work holding that value.
 */
package ott.vlc;

public final class NewsTimeout14 implements Runnable {
    final News112.Page page;
    final int ticket;
    NewsTimeout14(News112.Page page) {
        this.page = page;
        this.ticket = page.openTicket;
    }
    @Override public void run() {
        if (page.openTicket != ticket || !page.starting) return;
        page.openTicket++;
        page.starting = false;
        NewsOpening169.finish(page);
        if (page.current()) {
            page.status.setText(
                "No se pudo cargar el título a tiempo. " +
                "Puedes elegir otra carátula o reintentarlo.");
        }
    }
}
