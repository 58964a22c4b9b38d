/*
 * Housing-fund loan form built on the commercial calculator. It inflates its own layout into the
 * inherited view field, so init and clear bind that layout's result views. The year spinner fills
 * the rate field, and on submit the years become months and the percent rate a fraction before the
 * inherited cal runs.
 */
package com.talvovio.aijiawang.broker.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.personalcenter.FdjsqActivity;

import java.util.Locale;

/**
 * 公积金贷款计算器：等额本息（am1x）和等额本金（am2x），结果的计算和显示同商业贷款
 */
public class FdjsqGongJiJingFragment extends FdjsqShangDaiFragment {
    // 贷款年限，1-5年用五年以下利率
    private Spinner nxvj1;
    // 贷款总额
    private EditText zevj1;
    // 公积金利率（%），FdjsqActivity 取到利率后填入
    private EditText lvvvj1;
    private Button subj1;
    private Button cancelj1;
    private ArrayAdapter<String> adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = View.inflate(myApplication, R.layout.fragment_fdjsq_gongjijin, null);
        // init must run after view is inflated and before clear, which writes to the views init
        // finds.
        init();
        clear();
        nxvj1 = (Spinner) view.findViewById(R.id.nxvj1);
        zevj1 = (EditText) view.findViewById(R.id.zevj1);
        lvvvj1 = (EditText) view.findViewById(R.id.lvvvj1);
        subj1 = (Button) view.findViewById(R.id.subj1);
        cancelj1 = (Button) view.findViewById(R.id.cancelj1);

        // 贷款年限
        adapter = new ArrayAdapter<String>(myApplication, R.layout.simple_spinner_item, FdjsqActivity.nx);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        nxvj1.setAdapter(adapter);
        nxvj1.setSelection(7, true);
        nxvj1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The spinner index, not the item's text, decides: indexes 0 to 4 take
                // GONGJIJINDOWN, every later index GONGJIJIN.
                if (i <= 4) {
                    // Locale.US keeps a dot as decimal separator, so the text parses back with
                    // Double.parseDouble on submit.
                    lvvvj1.setText(String.format(Locale.US, "%.02f", FdjsqActivity.GONGJIJINDOWN));
                } else {
                    lvvvj1.setText(String.format(Locale.US, "%.02f", FdjsqActivity.GONGJIJIN));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        subj1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable ze = zevj1.getText();
                // An empty amount stops before parsing with its own dialog.
                if (ze.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("公积金贷款总额不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                Editable lv = lvvvj1.getText();
                if (lv.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("公积金利率不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                try {
                    // With amount 100000, item "1" and rate "6.00", this calls cal(100000, 12,
                    // 0.06); non-numeric text lands in the catch.
                    cal(Double.parseDouble(ze.toString()), 12 * Double.parseDouble(nxvj1.getSelectedItem().toString()), Double.parseDouble(lv.toString()) / 100);
                } catch (NumberFormatException e) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("请输入正确的数字").setPositiveButton("OK", null).show();
                }
            }
        });

        cancelj1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zevj1.setText("");
                // Reset clears only the amount and term; the rate field is left as is unless the
                // term selection changes.
                nxvj1.setSelection(7, true);
            }
        });
        return view;
    }
}
