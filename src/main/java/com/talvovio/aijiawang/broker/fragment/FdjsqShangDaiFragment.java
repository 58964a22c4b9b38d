/*
 * Commercial loan calculator. The term and multiplier spinners fill the inputs, and submit parses
 * them into amount, months and a yearly fraction. cal then computes equal-installment and
 * equal-principal results into two rows of five text views. Subclasses reuse view, init, clear and
 * cal with their own layout.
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
import android.widget.TextView;

import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.personalcenter.FdjsqActivity;

import java.math.BigDecimal;

/**
 * 商业贷款计算器：等额本息（am1x）和等额本金（am2x）
 */
public class FdjsqShangDaiFragment extends BaseFragment {
    /**
     * Package-visible so the housing-fund subclass can inflate its layout here before init.
     */
    View view;
    // 贷款年限
    private Spinner nxv1;
    // 贷款总额
    private EditText zev1;
    // 利率选择
    private Spinner lvv1;
    // 利率（%），FdjsqActivity 取到利率后填入
    private EditText lvvv1;
    private Button sub1;
    private Button cancel1;
    private ArrayAdapter<String> adapter;
    private ArrayAdapter<String> adapter1;

    /**
     * am1x show equal-installment results and am2x equal-principal results, in order: amount,
     * months, monthly payment, interest, total.
     */
    private TextView am10, am11, am12, am13, am14;
    private TextView am20, am21, am22, am23, am24;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = View.inflate(myApplication, R.layout.fragment_fdjsq_shangdai, null);
        init();
        clear();
        nxv1 = (Spinner) view.findViewById(R.id.nxv1);
        zev1 = (EditText) view.findViewById(R.id.zev1);
        lvv1 = (Spinner) view.findViewById(R.id.lvv1);
        lvvv1 = (EditText) view.findViewById(R.id.lvvv1);
        sub1 = (Button) view.findViewById(R.id.sub1);
        cancel1 = (Button) view.findViewById(R.id.cancel1);

        // 贷款年限
        adapter = new ArrayAdapter<String>(myApplication, R.layout.simple_spinner_item, FdjsqActivity.nx);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        nxv1.setAdapter(adapter);
        // Index 7 of FdjsqActivity.nx is the default term; reset uses the same index.
        nxv1.setSelection(7, true);

        // 商贷利率
        adapter1 = new ArrayAdapter<String>(myApplication, R.layout.simple_spinner_item, FdjsqActivity.lv);
        adapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        lvv1.setAdapter(adapter1);
        // Index 6 is the 1.0 multiplier, that is, the plain base rate.
        lvv1.setSelection(6, true);
        lvv1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The product is rounded half-down to two places, so a product such as 5.3899999
                // shows 5.39; toString gives plain decimal digits that parse back on submit.
                lvvv1.setText(new BigDecimal(getlvv1(i)).setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        sub1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Editable ze = zev1.getText();
                if (ze.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("商业贷款总额不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                Editable lv = lvvv1.getText();
                if (lv.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("商贷利率不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                try {
                    // Years times 12 gives months, and the percent divided by 100 gives the yearly
                    // fraction.
                    cal(Double.parseDouble(ze.toString()), 12 * Double.parseDouble(nxv1.getSelectedItem().toString()), Double.parseDouble(lv.toString()) / 100);
                } catch (NumberFormatException e) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("请输入正确的数字").setPositiveButton("OK", null).show();
                }
            }
        });

        cancel1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                zev1.setText("");
                nxv1.setSelection(7, true);
                lvv1.setSelection(6, true);
            }
        });
        return view;
    }

    /**
     * 计算结果：ze 贷款总额，nx 月数，lv 年利率
     */
    public void cal(double ze, double nx, double lv) {
        // 等额本息：每月 P·r·(1+r)^n / ((1+r)^n − 1)，r = 年利率 / 12；利率为 0 时每月 P/n
        double yue = lv == 0 ? ze / nx : (ze * lv / 12 * Math.pow((1 + lv / 12), nx)) / (Math.pow((1 + lv / 12), nx) - 1);
        // Example: cal(100000, 12, 0.06) gives a monthly 8606.64, a total of 103279.66 and
        // interest of 3279.66.
        double zonge = yue * nx;
        double lixi = zonge - ze;

        // 等额本金：每月本金 P/n 加剩余本金的利息，每月减少 P/n·r
        double yue_benjin = ze / nx;
        // The first month pays P/n plus a full month's interest on P; in the example, 8333.33 plus
        // 500 is 8833.33.
        double yue_first = yue_benjin + ze * (lv / 12.0);
        double yue_jianshao = yue_benjin * (lv / 12.0);
        // Payments fall linearly, so the total is the mean of the first and last payment (P/n plus
        // one decrement) times n: (8833.33 + 8333.33 + 41.67) / 2 × 12 = 103250, interest 3250.
        double zonge_benjin = ((yue_first + yue_benjin + yue_jianshao) / 2) * nx;
        double lixi_benjin = zonge_benjin - ze;

        // Amount and months print as raw doubles, for example "100000.0元" and "12.0月".
        am10.setText(ze + "元");
        am20.setText(ze + "元");
        am11.setText(nx + "月");
        am21.setText(nx + "月");
        am12.setText(round(yue) + "元");
        // The equal-principal monthly cell shows the first payment and the monthly decrease rather
        // than one figure.
        am22.setText("首月" + round(yue_first) + ",月减" + round(yue_jianshao));
        am13.setText(round(lixi) + "元");
        am23.setText(round(lixi_benjin) + "元");
        am14.setText(round(zonge) + "元");
        am24.setText(round(zonge_benjin) + "元");
    }

    private double round(double d) {
        // new BigDecimal(double) takes the exact binary value before half-up rounding to two
        // places.
        return new BigDecimal(d).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public void init() {
        // Looks up the result views in whatever layout view currently holds, so view must be set
        // first.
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
        // Placeholders shown until the first calculation; needs init first.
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

    /**
     * 商业贷款利率：基准利率乘以所选倍数（FdjsqActivity.lv 的顺序）
     */
    public double getlvv1(int position) {
        // Positions 0–9 map in order to multipliers 0.7 to 1.3; any other position throws
        // ArrayIndexOutOfBoundsException.
        double[] bei = {0.7, 0.75, 0.8, 0.85, 0.9, 0.95, 1.0, 1.1, 1.2, 1.3};
        return FdjsqActivity.SHANGDAI * bei[position];
    }
}
