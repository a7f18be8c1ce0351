// Stand-in for the fading action bar library's ObservableScrollable: a scrollable view that
// reports its scrolling to one callback.
package com.manuelpeinado.fadingactionbar.view;

public interface ObservableScrollable {

    void setOnScrollChangedCallback(OnScrollChangedCallback callback);
}
