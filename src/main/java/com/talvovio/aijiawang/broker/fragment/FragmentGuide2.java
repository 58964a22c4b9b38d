/*
 * Shows the second guide page by inflating its layout; it holds no logic of its own.
 */
package com.talvovio.aijiawang.broker.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvovio.aijiawang.broker.R;

/**
 * 引导页2
 */
public class FragmentGuide2 extends BaseFragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is inflated with no parent, using myApplication from BaseFragment as the
        // context.
        return View.inflate(myApplication, R.layout.fragemnt_guide2, null);
    }
}
