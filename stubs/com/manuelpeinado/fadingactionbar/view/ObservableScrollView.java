// Stand-in for the fading action bar library's ObservableScrollView: a ScrollView, usable in XML
// layouts, that passes every scroll change to its OnScrollChangedCallback.
package com.manuelpeinado.fadingactionbar.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView implements ObservableScrollable {

    private OnScrollChangedCallback mCallback;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnScrollChangedCallback(OnScrollChangedCallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallback != null) {
            mCallback.onScroll(l, t);
        }
    }
}
