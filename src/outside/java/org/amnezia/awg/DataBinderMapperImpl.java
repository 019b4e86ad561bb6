/*
 * Supplies the data binding mapper list for this module: a returns a new list holding exactly one
 * base-adapters DataBinderMapperImpl.
 */
package org.amnezia.awg;

import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.List;

import y0.c_2;

public class DataBinderMapperImpl extends c_2 {
    static {
        new SparseIntArray(0);
    }

    @Override
    public final List a() {
        ArrayList arrayList = new ArrayList(1);
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }
}
