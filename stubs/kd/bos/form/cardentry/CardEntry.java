// Platform stand-in: the card list showing the rows of an entry on a mobile form.
package kd.bos.form.cardentry;

import java.util.Arrays;

import kd.bos.form.control.EntryGrid;

public class CardEntry extends EntryGrid {
    public void setChildVisible(boolean visible, int row, String... childKeys) {
        show("visible " + visible + " " + key + "[" + row + "] " + Arrays.toString(childKeys));
    }

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    /** The focus state of a card entry. */
    public static class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
