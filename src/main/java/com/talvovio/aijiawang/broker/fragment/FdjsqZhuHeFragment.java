/*
 * Works out a combined loan, made of a provident-fund part and a commercial part, and shows the
 * results both for equal monthly installments and for equal principal payments. onCreateView
 * inflates the layout and calls mix. mix first binds the result views through init and zeroes them
 * through clear, then binds the inputs, fills both spinners and attaches the listeners. Choosing a
 * term writes a provident-fund rate into its field, and choosing a tier writes a scaled commercial
 * rate into its field, so the spinners supply the rates but the user can still edit them. The
 * calculate button checks and parses the four fields and the term, and cal then computes each part
 * on its own and adds the parts together for display.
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
import java.util.Locale;

/**
 * Every view lookup goes through the view field, so onCreateView must assign it before any other
 * method here runs.
 */
public class FdjsqZhuHeFragment extends BaseFragment {
    View view;
    // 组合贷款（年限）
    private Spinner nxvx1;
    // 公积金贷款总额
    private EditText zevx1;
    // 公积金利率（%）
    private EditText lvvvx1;
    // 商业贷款总额
    private EditText zevx2;
    // 商业贷款利率选择
    private Spinner lvvx2;
    // 商业贷款利率（%）
    private EditText lvvvx2;
    // 计算按钮
    private Button subx1;
    // 取消按钮
    private Button cancelx1;
    // 年限adapter
    private ArrayAdapter<String> adapter;
    // 利率adapter
    private ArrayAdapter<String> adapter1;

    // 贷款总额
    private TextView am10;
    // 贷款月数
    private TextView am11;
    // 每月还款（等额本息）
    private TextView am12;
    // 利息（等额本息）
    private TextView am13;
    // 还款总额（等额本息）
    private TextView am14;

    // 贷款总额
    private TextView am20;
    // 贷款月数
    private TextView am21;
    // 每月还款（等额本金）
    private TextView am22;
    // 利息（等额本金）
    private TextView am23;
    // 还款总额（等额本金）
    private TextView am24;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // create comes after the inflate because mix and init find every widget through view.
        view = View.inflate(myApplication, R.layout.fragment_fdjsq_zhuhedai, null);
        create();
        return view;
    }

    /**
     * 创建组合贷计算器
     */
    private void create() {
        mix();
    }

    @Override
    public void onResume() {
        super.onResume();
        //设置显示样式
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        adapter1.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
    }

    /**
     * 计算组合贷款:
     * 页面初始化
     * adapter初始化
     * 计算按钮和取消按钮监听
     */
    public void mix() {
        // init has to come before clear because clear writes to the result TextViews that init
        // looks up.
        init();
        clear();
        //得到控件，并且初始化
        nxvx1 = (Spinner) view.findViewById(R.id.nxvx1);
        zevx1 = (EditText) view.findViewById(R.id.zevx1);
        lvvvx1 = (EditText) view.findViewById(R.id.lvvvx1);

        zevx2 = (EditText) view.findViewById(R.id.zevx2);
        lvvx2 = (Spinner) view.findViewById(R.id.lvvx2);
        lvvvx2 = (EditText) view.findViewById(R.id.lvvvx2);

        subx1 = (Button) view.findViewById(R.id.subx1);
        cancelx1 = (Button) view.findViewById(R.id.cancelx1);

        // 贷款年限
        adapter = new ArrayAdapter<String>(myApplication, R.layout.simple_spinner_item, FdjsqActivity.nx);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        nxvx1.setAdapter(adapter);
        // The cancel button restores this same default index 7.
        nxvx1.setSelection(7, true);
        nxvx1.setVisibility(View.VISIBLE);
        // The term decides the provident-fund rate, so this listener writes into lvvvx1 and not
        // into anything about the term.
        nxvx1.setOnItemSelectedListener(new SpinnerSelectedListener1(lvvvx1));


        // 商贷利率
        adapter1 = new ArrayAdapter<String>(myApplication, R.layout.simple_spinner_item, FdjsqActivity.lv);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        lvvx2.setAdapter(adapter1);
        // Index 6 is the 1.0 multiplier in getlvv1, that is, the base commercial rate, and cancel
        // resets to this index.
        lvvx2.setSelection(6, true);
        lvvx2.setVisibility(View.VISIBLE);
        lvvx2.setOnItemSelectedListener(new SpinnerSelectedListener(lvvvx2));


        // 计算按钮
        subx1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptiness is checked first; text that is not a number, such as ".", is caught
                // around parseDouble below.
                Editable ze1 = zevx1.getText();
                // The fields are checked in the order fund amount, commercial amount, fund rate,
                // commercial rate, and each check returns early, so only the first empty field is
                // reported.
                if (ze1.toString() == null || ze1.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("公积金贷款总额不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                Editable ze2 = zevx2.getText();
                if (ze2.toString() == null || ze2.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("商业贷款总额不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                Editable lv1 = lvvvx1.getText();
                if (lv1.toString() == null || lv1.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("公积金利率不能为空").setPositiveButton("OK", null).show();
                    return;
                }
                Editable lv2 = lvvvx2.getText();
                if (lv2.toString() == null || lv2.toString().length() <= 0) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("商贷利率不能为空").setPositiveButton("OK", null).show();
                    return;
                }

                try {
                    // 年限
                    double nx = 12 * (Double.parseDouble(nxvx1.getSelectedItem().toString()));
                    // 公积金贷款金额
                    double ze_gjj = (Double.parseDouble(ze1.toString()));
                    // 公积金利率
                    double lv_gjj = Double.parseDouble(lvvvx1.getText().toString()) / 100;
                    // 商贷金额
                    double ze_sd = Double.parseDouble(ze2.toString());
                    // 商贷利率
                    double lv_sd = Double.parseDouble(lvvvx2.getText().toString()) / 100;

                    cal(ze_gjj, nx, lv_gjj, ze_sd, lv_sd);
                } catch (NumberFormatException e) {
                    new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage("请输入正确的数字").setPositiveButton("OK", null).show();
                }
            }
        });

        // 取消按钮
        cancelx1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel clears the two amounts and resets both spinners. The result views keep
                // their last values, and the rate fields change only through the spinner
                // listeners.
                zevx1.setText("");
                zevx2.setText("");
                nxvx1.setSelection(7, true);
                lvvx2.setSelection(6, true);
            }
        });
    }

    /**
     * 计算结果
     */
    public void cal(double ze_gjj, double nx, double lv_gjj, double ze_sd, double lv_sd) {
        // Annuity payment P·r·(1+r)^n / ((1+r)^n − 1) with r = annual rate / 12. For example,
        // P=100000, annual rate 12%, n=12 gives 8884.88. A zero rate would give 0/0 = NaN, so it
        // pays P/n a month.
        double yue_gjj_payEqualPrincipal = lv_gjj == 0 ? ze_gjj / nx : (ze_gjj * lv_gjj / 12
                * Math.pow((1 + lv_gjj / 12), nx))
                / (Math.pow((1 + lv_gjj / 12), nx) - 1);

        // The total paid is the fixed payment times the month count, and the interest is that
        // total minus the principal, so 8884.88 × 12 = 106618.56 and the interest is 6618.56.
        double zonge_gjj_payEqualPrincipal = yue_gjj_payEqualPrincipal * nx;

        double lixi_gjj_payEqualPrincipal = zonge_gjj_payEqualPrincipal - ze_gjj;

        // The commercial part uses the same annuity formula with its own rate, including the P/n
        // fallback for a zero rate.
        double yue_sd_payEqualPrincipal = lv_sd == 0 ? ze_sd / nx : (ze_sd * lv_sd / 12
                * Math.pow((1 + lv_sd / 12), nx))
                / (Math.pow((1 + lv_sd / 12), nx) - 1);

        double zonge_sd_payEqualPrincipal = yue_sd_payEqualPrincipal * nx;

        double lixi_sd_payEqualPrincipal = zonge_sd_payEqualPrincipal - ze_sd;


        // The parts are added unrounded and only the sum is rounded to two places, half up, using
        // the exact binary value of the double.
        double yue_payEqualPrincipal = new BigDecimal(yue_gjj_payEqualPrincipal + yue_sd_payEqualPrincipal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        double zonge_payEqualPrincipal = new BigDecimal(zonge_gjj_payEqualPrincipal + zonge_sd_payEqualPrincipal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        double lixi_payEqualPrincipal = new BigDecimal(lixi_gjj_payEqualPrincipal + lixi_sd_payEqualPrincipal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();


        // Equal principal means P/n of principal each month plus interest on what is still owed.
        // The first payment is P/n + P·r/12, and each later payment falls by (P/n)·r/12. Take
        // P=120000, 12% a year and n=12: the principal share is 10000, the first payment 11200,
        // the drop 100 and the last payment 10100. The payments form an arithmetic series, so the
        // total is (11200+10100)/2 × 12 = 127800, with interest 7800. A zero rate has no division
        // hazard here.
        double yue_gjj_payFirstPrincipal = ze_gjj / nx;
        double yue_lixi_gjj_payFirstPrincipal = ze_gjj * (lv_gjj / 12.0);
        double yue_jianshao_payFirstPrincipal = yue_gjj_payFirstPrincipal * (lv_gjj / 12.0);
        double yue_gjj_payFirst = yue_gjj_payFirstPrincipal + yue_lixi_gjj_payFirstPrincipal;
        double yue_gjj_pay_last = yue_gjj_payFirstPrincipal + yue_jianshao_payFirstPrincipal;
        double zonge_gjj_payFirstPrincipal = ((yue_gjj_payFirst + yue_gjj_pay_last) / 2) * nx;
        double lixi_gjj_payFIrstPrincipal = zonge_gjj_payFirstPrincipal - ze_gjj;


        // The commercial part goes through the same equal-principal steps with its own amount and
        // rate.
        double yue_sd_payFirstPrincipal = ze_sd / nx;
        double yue_lixi_sd_payFirstPrincipal = ze_sd * (lv_sd / 12.0);
        double yue_jianshao_sd_payFirstPrincipal = yue_sd_payFirstPrincipal * (lv_sd / 12.0);
        double yue_sd_payFirst = yue_sd_payFirstPrincipal + yue_lixi_sd_payFirstPrincipal;
        double yue_sd_pay_last = yue_sd_payFirstPrincipal + yue_jianshao_sd_payFirstPrincipal;
        double zonge_sd_payFirstPrincipal = ((yue_sd_payFirst + yue_sd_pay_last) / 2) * nx;
        double lixi_sd_payFIrstPrincipal = zonge_sd_payFirstPrincipal - ze_sd;

        // The first payments and the monthly drops of both parts are summed and then rounded,
        // because the screen shows one combined schedule.
        double yue_gjj_sd_payFirst = new BigDecimal(yue_gjj_payFirst + yue_sd_payFirst).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        double yue_gjj_sd_jianshao = new BigDecimal(yue_jianshao_payFirstPrincipal + yue_jianshao_sd_payFirstPrincipal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        double zonge_gjj_sd_payFirstPrincipal = new BigDecimal(zonge_gjj_payFirstPrincipal + zonge_sd_payFirstPrincipal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();

        double lixi_gjj_sd_payFIrstPrincipal = new BigDecimal(lixi_gjj_payFIrstPrincipal + lixi_sd_payFIrstPrincipal).setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();


        // Amounts and months are doubles joined to text without formatting, so 300000 shows as
        // "300000.0元" and 240 months as "240.0月".
        am10.setText((ze_gjj + ze_sd) + "元");
        am20.setText((ze_gjj + ze_sd) + "元");

        am11.setText(nx + "月");
        am21.setText(nx + "月");

        am12.setText(yue_payEqualPrincipal + "元");
        // Equal-principal payments change every month, so instead of one monthly figure this shows
        // the first payment and the fixed monthly drop.
        am22.setText("首月" + yue_gjj_sd_payFirst + ",月减" + yue_gjj_sd_jianshao);

        am13.setText(lixi_payEqualPrincipal + "元");
        am23.setText(lixi_gjj_sd_payFIrstPrincipal + "元");

        am14.setText(zonge_payEqualPrincipal + "元");
        am24.setText(zonge_gjj_sd_payFirstPrincipal + "元");
    }


    /**
     * 初始化控件id
     */
    public void init() {
        // Only the ten result views are looked up here; mix looks up the inputs.
        am10 = (TextView) view.findViewById(R.id.am10);

        am20 = (TextView) view.findViewById(R.id.am20);

        am11 = (TextView) view.findViewById(R.id.am11);

        am21 = (TextView) view.findViewById(R.id.am21);

        am12 = (TextView) view.findViewById(R.id.am12);

        am22 = (TextView) view.findViewById(R.id.am22);

        am13 = (TextView) view.findViewById(R.id.am13);

        am23 = (TextView) view.findViewById(R.id.am23);

        am14 = (TextView) view.findViewById(R.id.am14);

        am24 = (TextView) view.findViewById(R.id.am24);
    }

    /**
     * 清除计算结果
     */
    public void clear() {
        // These zero placeholders stay in place until cal overwrites every one of them after a
        // valid calculation.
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
     * 商业贷款利率选择
     */
    public double getlvv1(int position) {
        // The position picks a multiplier of the base SHANGDAI rate: 0.7 up to 0.95 in steps of
        // 0.05 for positions 0 to 5, 1.0 at 6, then 1.1, 1.2 and 1.3. Any other position keeps the
        // base rate, so a base of 5.00 at position 0 gives 3.50.
        double yy = FdjsqActivity.SHANGDAI;//商贷
        switch (position) {
            case 0:
                yy = yy * 0.7;
                break;
            case 1:
                yy = yy * 0.75;
                break;
            case 2:
                yy = yy * 0.8;
                break;
            case 3:
                yy = yy * 0.85;
                break;
            case 4:
                yy = yy * 0.9;
                break;
            case 5:
                yy = yy * 0.95;
                break;
            case 6:
                yy = yy * 1.0;
                break;
            case 7:
                yy = yy * 1.1;
                break;
            case 8:
                yy = yy * 1.2;
                break;
            case 9:
                yy = yy * 1.3;
                break;
        }
        return yy;
    }

    /**
     * 商贷利率下拉选择监听，将所选利率填入EditText
     */
    class SpinnerSelectedListener implements AdapterView.OnItemSelectedListener {
        /**
         * The target field is fixed when the listener is built; mix passes lvvvx2.
         */
        EditText et;

        public SpinnerSelectedListener(EditText et) {
            this.et = et;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The text is the getlvv1 multiple for the chosen index, rounded to two places half
            // down from the double's exact binary value.
            et.setText(new BigDecimal(getlvv1(i)).setScale(2, BigDecimal.ROUND_HALF_DOWN).toString());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }


    /**
     * 年限下拉选择监听，按年限将公积金利率填入EditText
     */
    class SpinnerSelectedListener1 implements AdapterView.OnItemSelectedListener {
        EditText et;

        public SpinnerSelectedListener1(EditText et) {
            this.et = et;
        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Term indexes 0 to 4 get GONGJIJINDOWN and every later index gets GONGJIJIN.
            // Locale.US makes the decimal separator a dot, which parseDouble in onClick accepts.
            if (i <= 4) {
                et.setText(String.format(Locale.US, "%.02f", FdjsqActivity.GONGJIJINDOWN));
            } else {
                et.setText(String.format(Locale.US, "%.02f", FdjsqActivity.GONGJIJIN));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    }


}
