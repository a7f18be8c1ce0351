// Stand-in for the fading action bar library's OnScrollChangedCallback: told the new horizontal
// and vertical scroll offsets of a scrollable view.
package com.manuelpeinado.fadingactionbar.view;

public interface OnScrollChangedCallback {

    void onScroll(int l, int t);
}
