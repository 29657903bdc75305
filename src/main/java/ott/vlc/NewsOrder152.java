/*
 * Maps a D-pad key to a new position in a grid of uneven rows, given row sizes and the current
 * cell. It returns the position as a flat index counting items row by row, or -1 when there is no
 * valid move.
 */
package ott.vlc;

import android.view.KeyEvent;

public final class NewsOrder152 {
    public static int target(int[] rowCounts, int row, int column,
                             int keyCode) {
        if (row < 0 || row >= rowCounts.length || rowCounts[row] < 1) {
            return -1;
        }
        int desiredRow = row;
        // Example: sizes {4, 2}, row 0, column 3 and DOWN give row 1 with the column clamped to 1,
        // so the result is 4 + 1 = 5; DOWN on the last row and unknown keys keep the row.
        int desiredColumn = Math.max(0, Math.min(column, rowCounts[row] - 1));
        if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
            if (row == 0) {
                return -1;
            }
            desiredRow--;
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
            desiredRow = Math.min(rowCounts.length - 1, desiredRow + 1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
            desiredColumn = Math.max(0, desiredColumn - 1);
        } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            desiredColumn = Math.min(rowCounts[row] - 1, desiredColumn + 1);
        }
        desiredColumn = Math.min(desiredColumn, rowCounts[desiredRow] - 1);
        int result = 0;
        for (int i = 0; i < desiredRow; i++) {
            result += rowCounts[i];
        }
        return result + desiredColumn;
    }
}
