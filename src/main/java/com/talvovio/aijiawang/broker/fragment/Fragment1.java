package com.talvovio.aijiawang.broker.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talvovio.aijiawang.broker.R;

/**
 * Shows a single text string supplied by the caller.
 */
public class Fragment1 extends BaseFragment{
    View view;
    private TextView texta;
    /**
     * The text is held in the arguments, which the system keeps when it recreates the fragment
     * (through the no-argument constructor), and is applied in onCreateView.
     */
    public Fragment1(String text) {
        Bundle args = new Bundle();
        args.putString("text", text);
        setArguments(args);
    }

    public Fragment1() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = View.inflate(myApplication, R.layout.fragemnt1, null);
        texta = (TextView) view.findViewById(R.id.texta);
        texta.setText(getArguments().getString("text"));
        return view;
    }
}
