/*
 * Robolectric tests that drive the broker app against the `server` object inherited from
 * ServerTest. They cover the commission list with its three filters, totals, paging and step
 * screen; the personal centre with avatar upload, entries and logout; feedback; the three loan
 * calculators; the WeChat callback; and the text fragment. Each test signs in or starts activities
 * itself, seeds or edits server tables, and then reads views back through adapters and popup
 * windows. Helpers unwrap header adapters, read TextView text and trigger pull-up paging through
 * the library's listener, so no test has to simulate a touch drag.
 */
package com.talvovio.aijiawang.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.soundcloud.android.crop.CropImageActivity;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.customer.CustomerProjectActivity;
import com.talvovio.aijiawang.broker.activity.login.ForgetActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.activity.personalcenter.FdjsqActivity;
import com.talvovio.aijiawang.broker.activity.personalcenter.FeedBackActivity;
import com.talvovio.aijiawang.broker.fragment.Fragment1;
import com.talvovio.aijiawang.broker.wxapi.WXEntryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Locale;

/** Commissions, personal centre, feedback, loan calculator, WeChat callback, text page. */
public class CommissionsTest extends ServerTest {

    /**
     * Signs in as agent number 13800000001, starts MainActivity and clicks the given tab. The
     * trailing waitFor gets a condition that holds at once, so the caller receives the activity
     * after a single waitFor pass rather than after a particular load.
     */
    private MainActivity mainOnTab(int tab) {
        signIn("13800000001");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(tab).performClick();
        waitFor(() -> true);
        return main;
    }

    /**
     * The pull-to-refresh list may hand back a HeaderViewListAdapter. Unwrapping it makes counts
     * and positions refer to data rows only, so three commissions give a count of 3 and not 3 plus
     * the header rows.
     */
    private static ListAdapter rows(ListView list) {
        ListAdapter a = list.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Assumes the id exists under root and is a TextView; any other view makes the cast throw.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static void pullUp(PullToRefreshListView list) throws Exception {
        // The listener is private in PullToRefreshBase, so reflection reads it and calls
        // onPullUpToRefresh directly, as a finished upward drag would.
        Field f = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        f.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2<ListView>) f.get(list)).onPullUpToRefresh(list);
    }

    /**
     * Each added record belongs to agent "1", is unpaid and worth 100. Ids come from server.newId,
     * so repeated calls add distinct rows; for example, 17 calls add 1700 to the total.
     */
    private void addCommissions(int count) {
        for (int i = 0; i < count; i++) {
            server.table("commissions").add(new JSONObject().fluentPut("id", server.newId()).fluentPut("agentId", "1").fluentPut("customerId", "c3")
                    .fluentPut("projectId", "3").fluentPut("amount", 100).fluentPut("paid", false).fluentPut("commissionDate", "2026-10-01 08:00:00"));
        }
    }

    // Each filter lists its rows with the total of the filter; a row opens that customer's steps at that project
    @Test
    public void commissionsFilterTotalAndSteps() {
        MainActivity main = mainOnTab(R.id.gongjuFragment);
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.commisionList)).getRefreshableView();
        // The agent starts with three commissions, so the wait ends once the first load has filled
        // the adapter.
        waitFor(() -> list.getAdapter() != null && rows(list).getCount() == 3);
        // 25500 is the unpaid 5500 plus the paid 20000, matching the filter totals checked below.
        assertEquals("25500", text(main, R.id.totalBonus));
        View row = rows(list).getView(0, null, list);
        assertEquals("2026-11-15 20000 已结佣 签约", text(row, R.id.date) + " " + text(row, R.id.price) + " " + text(row, R.id.type) + " " + text(row, R.id.status));

        // Pairs of popup option id and expected row count, with totals as a parallel array. The
        // "all" option comes last, so the list ends in its original state.
        int[][] filters = {{R.id.nopay, 2}, {R.id.payed, 1}, {R.id.all, 3}};
        String[] totals = {"5500", "20000", "25500"};
        for (int i = 0; i < filters.length; i++) {
            int count = filters[i][1];
            // Each pass reopens the filter popup, and getLatestPopupWindow returns the one just
            // shown.
            main.findViewById(R.id.selectRela).performClick();
            TextView choice = shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(filters[i][0]);
            choice.performClick();
            // count is copied into an effectively final local so the lambda can use it.
            waitFor(() -> rows(list).getCount() == count);
            assertEquals(totals[i], text(main, R.id.totalBonus));
            // The chosen option's label is copied into the header text next to the filter.
            assertEquals(choice.getText().toString(), text(main, R.id.commision));
        }

        // a step without its code and a judgement without content are listed too
        JSONArray steps3 = server.find("recommendations", "id", "r3").getJSONArray("steps");
        // Record r3's steps are edited on the server before the click, so the step screen's load
        // sees two extra steps: one with no code and one with code "Judge".
        steps3.add(new JSONObject().fluentPut("operation", "判客"));
        steps3.add(new JSONObject().fluentPut("operation", "判客").fluentPut("operation1", "Judge"));
        // Positions count the list's header, so position 1 is the first data row.
        list.performItemClick(null, 1, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CustomerProjectActivity.class.getName(), intent.getComponent().getClassName());
        CustomerProjectActivity steps = Robolectric.buildActivity(CustomerProjectActivity.class, intent).setup().get();
        ListView stepList = steps.findViewById(R.id.stepList);
        waitFor(() -> stepList.getAdapter() != null);
        // The record's own steps plus the two just added make six rows.
        assertEquals(6, stepList.getAdapter().getCount());
        // Row 4 is passed as the recycled view for row 5, so the assertion shows that the recycled
        // row takes its status from the new step.
        assertEquals("判客", text(stepList.getAdapter().getView(5, stepList.getAdapter().getView(4, null, stepList), stepList), R.id.status));
        View step = stepList.getAdapter().getView(3, null, stepList);
        assertEquals("签约 2026-11-12 已签约", text(step, R.id.status) + " " + text(step, R.id.date) + " " + text(step, R.id.contents));
        // A signing step gets a type image background in addition to its date and contents.
        assertNotNull(step.findViewById(R.id.typeImg).getBackground());
    }

    // Pull-up pages until the total of the first load is shown, then stops
    @Test
    public void commissionsPagingStops() throws Exception {
        // The three seeded records plus 17 make 20 in the store, which is two pages of 10.
        addCommissions(17);
        MainActivity main = mainOnTab(R.id.gongjuFragment);
        PullToRefreshListView ptr = main.findViewById(R.id.commisionList);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> list.getAdapter() != null && rows(list).getCount() == 10);
        // 25500 + 17 × 100 = 27200.
        assertEquals("27200", text(main, R.id.totalBonus));
        // a recycled row keeps no text of the record before it: row 3 has no status
        assertEquals("", text(rows(list).getView(3, rows(list).getView(0, null, list), list), R.id.status));
        // Requests the second page; the rows grow from 10 to 20.
        pullUp(ptr);
        waitFor(() -> rows(list).getCount() == 20);
        // the store now holds 25, but paging stops at the total of the first load
        addCommissions(5);
        pullUp(ptr);
        // The sleep lets a late reply to the pull arrive, so the count of 20 is checked after any
        // answer and not just before it.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(20, rows(list).getCount());
    }

    // The user's data; avatar: pick -> compress -> crop -> upload to photoUpload -> shown; the entries
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void settingsAvatarAndEntries() throws Exception {
        MainActivity main = mainOnTab(R.id.reportFragment);
        assertEquals("张伟", text(main, R.id.name));
        assertEquals("13800000001", text(main, R.id.phoneNo));

        // Tapping the avatar starts an ACTION_GET_CONTENT picker, whose result is faked below.
        main.findViewById(R.id.userPic).performClick();
        Intent pick = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 600×900 blue JPEG in the cache directory becomes the picked image, returned as the
        // picker's data URI.
        File photo = new File(main.getCacheDir(), "IMG_1.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap source = Bitmap.createBitmap(600, 900, Bitmap.Config.ARGB_8888);
            source.eraseColor(Color.BLUE);
            source.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        Intent crop = shadowOf(main).getNextStartedActivity();
        assertEquals("com.soundcloud.android.crop.CropImageActivity", crop.getComponent().getClassName());
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The crop output goes under the external files dir in BROKER with the picked file's name.
        // selectTOSmall.jpg must exist and be non-empty as the compressed copy.
        assertEquals(new File(app().getExternalFilesDir(null), "BROKER/IMG_1.jpg").getPath(), cropped.getPath());
        assertTrue(new File(app().getExternalFilesDir(null), "BROKER/selectTOSmall.jpg").length() > 0);

        // the crop screen: its "done" crops a square and answers with the output
        CropImageActivity cropScreen = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        View done = cropScreen.findViewById(com.soundcloud.android.crop.R.id.btn_done);
        // Done is clicked inside the loop until the crop screen finishes, so a click made before
        // the screen has its image ready is simply repeated.
        waitFor(() -> {
            done.performClick();
            return cropScreen.isFinishing();
        });
        // The crop screen's result code and intent are forwarded to MainActivity, as the system
        // would deliver them.
        shadowOf(main).receiveResult(crop, shadowOf(cropScreen).getResultCode(), shadowOf(cropScreen).getResultIntent());
        // The upload is finished once the current user carries a head image URL.
        waitFor(() -> !app().getCurrentUser().getHeadImage().isEmpty());
        assertEquals("上传成功", ShadowToast.getTextOfLatestToast());
        String url = server.find("users", "id", "1").getString("headImage");
        assertEquals(url, app().getCurrentUser().getHeadImage());
        // Files are keyed by the part of the URL from "/files/" on.
        byte[] bytes = server.files.get(url.substring(url.indexOf("/files/")));
        Bitmap stored = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        Bitmap shown = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.userPic)).getDrawable()).getBitmap();
        // The stored image is square even though the source was 600×900, and the displayed bitmap
        // has the same size.
        assertEquals(stored.getWidth(), stored.getHeight());
        assertEquals(stored.getWidth() + "x" + stored.getHeight(), shown.getWidth() + "x" + shown.getHeight());

        // Entries and targets are parallel arrays; only the change-password entry must carry
        // FromSetting=true.
        int[] entries = {R.id.changePwd, R.id.feedBack, R.id.fdjsq};
        Class<?>[] targets = {ForgetActivity.class, FeedBackActivity.class, FdjsqActivity.class};
        for (int i = 0; i < entries.length; i++) {
            main.findViewById(entries[i]).performClick();
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(targets[i].getName(), next.getComponent().getClassName());
            if (i == 0) assertTrue(next.getBooleanExtra("FromSetting", false));
        }
        // A stored password is planted so that logout can be seen removing it.
        main.getSharedPreferences("config", 0).edit().putString("passWord", "123456").commit();
        main.findViewById(R.id.logout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, main.getSharedPreferences("config", 0).getString("passWord", null));
        assertTrue(main.isFinishing());

        // logged in again, the personal centre loads the stored avatar into userPic
        ImageView again = mainOnTab(R.id.reportFragment).findViewById(R.id.userPic);
        // After signing in again, the wait ends when userPic holds a BitmapDrawable whose centre
        // pixel is mostly blue: blue above 200, red and green below 50. These thresholds allow for
        // JPEG loss.
        waitFor(() -> {
            if (!(again.getDrawable() instanceof BitmapDrawable)) return false;
            Bitmap loaded = ((BitmapDrawable) again.getDrawable()).getBitmap();
            int pixel = loaded.getPixel(loaded.getWidth() / 2, loaded.getHeight() / 2);
            return Color.blue(pixel) > 200 && Color.red(pixel) < 50 && Color.green(pixel) < 50;
        });
    }

    // The counter follows the text; empty text is refused; spaces and Chinese are stored; the screen closes
    @Test
    public void feedback() {
        signIn("13800000001");
        FeedBackActivity feedBack = Robolectric.setupActivity(FeedBackActivity.class);
        EditText feed = feedBack.findViewById(R.id.feed);
        // Text made only of spaces counts as empty, so a toast is shown and no feedback row is
        // stored.
        feed.setText("   ");
        feedBack.tijiao(null);
        assertEquals("请填写内容", ShadowToast.getTextOfLatestToast());
        assertEquals(0, server.table("feedbacks").size());

        feed.setText("房源 信息 请及时更新 ok");
        // The counter counts spaces too: 2 + 1 + 2 + 1 + 5 + 1 + 2 = 14 characters.
        waitFor(() -> text(feedBack, R.id.size).equals("14"));
        feedBack.tijiao(null);
        waitFor(feedBack::isFinishing);
        // The stored content keeps its inner spaces and Chinese text unchanged, and is tied to
        // user "1".
        JSONObject row = server.table("feedbacks").getJSONObject(0);
        assertEquals("房源 信息 请及时更新 ok", row.getString("content"));
        assertEquals("1", row.getString("userId"));
    }

    /**
     * Spinner positions start at one year, so 20 years selects position 19.
     */
    private static void calc(View page, int amountId, String amount, int yearsId, int years, int subId) {
        ((EditText) page.findViewById(amountId)).setText(amount);
        ((Spinner) page.findViewById(yearsId)).setSelection(years - 1);
        page.findViewById(subId).performClick();
    }

    private static String results(View page) {
        StringBuilder s = new StringBuilder();
        // The eight fields, in order, are: amount, months, monthly payment, interest and total for
        // equal instalments, then first-month payment with monthly decrease, interest and total
        // for equal principal.
        for (int id : new int[]{R.id.am10, R.id.am11, R.id.am12, R.id.am13, R.id.am14, R.id.am22, R.id.am23, R.id.am24}) s.append(text(page, id)).append(' ');
        return s.toString().trim();
    }

    // Rates from findAllLilv; both repayment methods of a commercial and a provident-fund loan; empty fields alert
    @Test
    public void loanCalculators() throws Exception {
        // left before the rates arrive
        Robolectric.buildActivity(FdjsqActivity.class).setup().pause().stop().destroy();
        // The sleep lets the rate reply arrive after the first screen has been destroyed and
        // before the second one starts.
        Thread.sleep(500);
        waitFor(() -> true);
        FdjsqActivity fdjsq = Robolectric.setupActivity(FdjsqActivity.class);
        // The provident-fund rate field is filled once the rates have arrived.
        waitFor(() -> text(fdjsq, R.id.lvvvj1).startsWith("3.25"));
        // Each calculator section holds its own result views with the same ids. Climbing from a
        // rate field to the first ancestor that contains am10 isolates that section.
        View shangdai = ancestorWith(fdjsq.findViewById(R.id.lvvv1), R.id.am10), gongjijin = ancestorWith(fdjsq.findViewById(R.id.lvvvj1), R.id.am10);
        assertTrue(text(shangdai, R.id.lvvv1).startsWith("4.9"));

        calc(shangdai, R.id.zev1, "1000000", R.id.nxv1, 20, R.id.sub1);
        // With a rate of 4.9% over 240 months, the first equal-principal month is 1000000/240 +
        // 1000000 × 0.049/12 = 4166.67 + 4083.33 = 8250. The monthly decrease is 4166.67 ×
        // 0.049/12 ≈ 17.01.
        assertEquals("1000000.0元 240.0月 6544.44元 570665.72元 1570665.72元 首月8250.0,月减17.01 492041.67元 1492041.67元", results(shangdai));

        // 1-5 years take the provident-fund rate up to 5 years
        ((Spinner) gongjijin.findViewById(R.id.nxvj1)).setSelection(4);
        // Position 4 is five years, which shows the 2.75 rate.
        waitFor(() -> text(gongjijin, R.id.lvvvj1).equals("2.75"));
        calc(gongjijin, R.id.zevj1, "500000", R.id.nxvj1, 5, R.id.subj1);
        // 500000/60 + 500000 × 0.0275/12 = 8333.33 + 1145.83 ≈ 9479.17 for the first
        // equal-principal month.
        assertEquals("500000.0元 60.0月 8928.91元 35734.31元 535734.31元 首月9479.17,月减19.1 34947.92元 534947.92元", results(gongjijin));
        ((Spinner) gongjijin.findViewById(R.id.nxvj1)).setSelection(9);
        waitFor(() -> text(gongjijin, R.id.lvvvj1).equals("3.25"));
        calc(gongjijin, R.id.zevj1, "500000", R.id.nxvj1, 10, R.id.subj1);
        assertEquals("500000.0元 120.0月 4885.95元 86314.17元 586314.17元 首月5520.83,月减11.28 81927.08元 581927.08元", results(gongjijin));

        // a zero rate pays the amount back in equal parts; a lone point alerts
        ((EditText) shangdai.findViewById(R.id.lvvv1)).setText("0");
        // At zero rate, 120000 over 120 months gives 1000 a month with no interest under both
        // methods.
        calc(shangdai, R.id.zev1, "120000", R.id.nxv1, 10, R.id.sub1);
        assertEquals("120000.0元 120.0月 1000.0元 0.0元 120000.0元 首月1000.0,月减0.0 0.0元 120000.0元", results(shangdai));
        // A lone point is not a number, so an alert is shown instead of results.
        calc(shangdai, R.id.zev1, ".", R.id.nxv1, 10, R.id.sub1);
        assertEquals("请输入正确的数字", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // combined loan: the provident-fund rate is written with a point in a comma locale; commercial part at zero rate
        Locale locale = Locale.getDefault();
        // The German locale writes decimals with a comma, yet the rate field is still expected to
        // show "2.75".
        Locale.setDefault(Locale.GERMANY);
        try {
            View zuhe = ancestorWith(fdjsq.findViewById(R.id.lvvvx1), R.id.am10);
            ((Spinner) zuhe.findViewById(R.id.nxvx1)).setSelection(4);
            waitFor(() -> text(zuhe, R.id.lvvvx1).equals("2.75"));
            ((EditText) zuhe.findViewById(R.id.zevx1)).setText("300000");
            ((EditText) zuhe.findViewById(R.id.zevx2)).setText("600000");
            ((EditText) zuhe.findViewById(R.id.lvvvx2)).setText("0");
            zuhe.findViewById(R.id.subx1).performClick();
            // 300000 at 2.75% plus 600000 at 0% over 60 months gives a first month of 900000/60 +
            // 300000 × 0.0275/12 = 15000 + 687.5 = 15687.5. The decrease is 5000 × 0.0275/12 ≈
            // 11.46.
            assertEquals("900000.0元 60.0月 15357.34元 21440.59元 921440.59元 首月15687.5,月减11.46 20968.75元 920968.75元", results(zuhe));
            ((EditText) zuhe.findViewById(R.id.zevx1)).setText(".");
            zuhe.findViewById(R.id.subx1).performClick();
            assertEquals("请输入正确的数字", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        } finally {
            // The default locale is restored even on failure, so later tests format numbers as
            // before.
            Locale.setDefault(locale);
        }

        ((EditText) shangdai.findViewById(R.id.zev1)).setText("");
        shangdai.findViewById(R.id.sub1).performClick();
        // An empty commercial amount gets its own alert message.
        assertEquals("商业贷款总额不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        ((EditText) gongjijin.findViewById(R.id.lvvvj1)).setText("");
        gongjijin.findViewById(R.id.subj1).performClick();
        // An empty provident-fund rate is also refused with its own alert.
        assertEquals("公积金利率不能为空", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static View ancestorWith(View v, int id) {
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v;
    }

    // The WeChat callback screen starts and closes
    @Test
    public void weChatCallback() {
        // Checks that the screen finishes right after setup completes.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().isFinishing());
    }

    // The text page shows its text, also when the system recreates it
    @Test
    public void textPage() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        // commitNow attaches the fragment synchronously, so its view can be read on the next line.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new Fragment1("使用说明")).commitNow();
        assertEquals("使用说明", text(host.get(), R.id.texta));
        // recreate destroys and rebuilds the activity, which restores the fragment; the text must
        // survive that.
        assertEquals("使用说明", text(host.recreate().get(), R.id.texta));
    }
}
