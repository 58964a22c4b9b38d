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
import android.widget.TextView;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.personalcenter.FdjsqActivity;

import java.math.BigDecimal;

/**
 * 公积金贷款计算器：等额本息（am1x）和等额本金（am2x）
 */
public class FdjsqGongJiJingFragment extends BaseFragment {
    View view;
    // 贷款年限，1-5年用五年以下利率
    private Spinner nxvj1;
    // 贷款总额
    private EditText zevj1;
    // 公积金利率（%），FdjsqActivity 取到利率后填入
    private EditText lvvvj1;
    private Button subj1;
    private Button cancelj1;
    private ArrayAdapter<String> adapter;

    private TextView am10, am11, am12, am13, am14;
    private TextView am20, am21, am22, am23, am24;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = View.inflate(myApplication, R.layout.fragment_fdjsq_gongjijin, null);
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
                if (i <= 4) {
                    lvvvj1.setText(String.format("%.02f", FdjsqActivity.GONGJIJINDOWN));
                } else {
                    lvvvj1.setText(String.format("%.02f", FdjsqActivity.GONGJIJIN));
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
                if (ze.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("公积金贷款总额不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                Editable lv = lvvvj1.getText();
                if (lv.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("公积金利率不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                cal(Double.parseDouble(ze.toString()), 12 * Double.parseDouble(nxvj1.getSelectedItem().toString()), Double.parseDouble(lv.toString()) / 100);
            }
        });

        cancelj1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zevj1.setText("");
                nxvj1.setSelection(7, true);
            }
        });
        return view;
    }

    /**
     * 计算结果：ze 贷款总额，nx 月数，lv 年利率
     */
    public void cal(double ze, double nx, double lv) {
        // 等额本息：每月 P·r·(1+r)^n / ((1+r)^n − 1)，r = 年利率 / 12
        double yue = (ze * lv / 12 * Math.pow((1 + lv / 12), nx)) / (Math.pow((1 + lv / 12), nx) - 1);
        double zonge = yue * nx;
        double lixi = zonge - ze;

        // 等额本金：每月本金 P/n 加剩余本金的利息，每月减少 P/n·r
        double yue_benjin = ze / nx;
        double yue_first = yue_benjin + ze * (lv / 12.0);
        double yue_jianshao = yue_benjin * (lv / 12.0);
        double zonge_benjin = ((yue_first + yue_benjin + yue_jianshao) / 2) * nx;
        double lixi_benjin = zonge_benjin - ze;

        am10.setText(ze + "元");
        am20.setText(ze + "元");
        am11.setText(nx + "月");
        am21.setText(nx + "月");
        am12.setText(round(yue) + "元");
        am22.setText("首月" + round(yue_first) + ",月减" + round(yue_jianshao));
        am13.setText(round(lixi) + "元");
        am23.setText(round(lixi_benjin) + "元");
        am14.setText(round(zonge) + "元");
        am24.setText(round(zonge_benjin) + "元");
    }

    private double round(double d) {
        return new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public void init() {
        am10 = (TextView) view.findViewById(R.id.am10);
        am11 = (TextView) view.findViewById(R.id.am11);
        am12 = (TextView) view.findViewById(R.id.am12);
        am13 = (TextView) view.findViewById(R.id.am13);
        am14 = (TextView) view.findViewById(R.id.am14);
        am20 = (TextView) view.findViewById(R.id.am20);
        am21 = (TextView) view.findViewById(R.id.am21);
        am22 = (TextView) view.findViewById(R.id.am22);
        am23 = (TextView) view.findViewById(R.id.am23);
        am24 = (TextView) view.findViewById(R.id.am24);
    }

    // 计算前显示的值
    public void clear() {
        am10.setText("0元");
        am20.setText("0元");
        am11.setText("0月");
        am21.setText("0月");
        am12.setText("0元");
        am22.setText("0元");
        am13.setText("0元");
        am23.setText("0元");
        am14.setText("0元");
        am24.setText("0元");
    }
}
