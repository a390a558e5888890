/*
 * Pair widget provider; VvBaseWidget does all the work, keyed by the PAIR kind.
 */
package com.ixlenia.app;

public class VvPairWidget extends VvBaseWidget {
    @Override
    String kind() {
        return VvWidgets.PAIR;
    }
}
