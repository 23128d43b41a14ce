/*
 * A bare View holding two public ints; value is zeroed explicitly and count starts at zero by Java
 * default.
 */
package com.calnedor.funfortoddlers;

import android.content.Context;
import android.view.View;

class CounterView extends View {

    public int count;
    public int value;

    public CounterView(Context context) {
        super(context);
        value = 0;
    }
}
