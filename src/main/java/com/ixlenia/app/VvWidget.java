/*
 * Rates widget provider; VvBaseWidget does all the work, keyed by the RATES kind.
 */
package com.ixlenia.app;

public class VvWidget extends VvBaseWidget {
    @Override
    String kind() {
        return VvWidgets.RATES;
    }
}
