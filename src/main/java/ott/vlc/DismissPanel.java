/*
 * Runnable that only closes the dialog held by the given Panels when it runs.
 */
package ott.vlc;

class DismissPanel implements Runnable {
    private final Panels panels;

    DismissPanel(Panels panels) {
        this.panels = panels;
    }

    @Override
    public void run() {
        panels.dialog.dismiss();
    }
}
