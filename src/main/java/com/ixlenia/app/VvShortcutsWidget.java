/*
 * Shortcuts widget provider; VvBaseWidget draws it but skips scheduling and price refresh.
 */
package com.ixlenia.app;

public class VvShortcutsWidget extends VvBaseWidget {
    @Override
    String kind() {
        return VvWidgets.SHORTCUTS;
    }
}
