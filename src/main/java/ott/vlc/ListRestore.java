/*
 * Restore is needed unless same page, items, state and visible panel all hold.
 */
package ott.vlc;

final class ListRestore {
  static boolean needed(int page, int last, int items,
      boolean hasState, boolean panelVisible) {
    return page != last || items <= 0 || !hasState || !panelVisible;
  }
}
