/*
 * Robolectric tests that drive the broker app's main screen against the shared test server held in
 * `server`, signing in by phone number and then building activities through their full lifecycle.
 * They cover tab switching and highlighting, the forced city choice, the unsubmitted-profile
 * prompt, the rotating headlines, the activity and project lists, project rows built straight from
 * ProjectAdapter, recommending a customer with a chosen counselor, and the project drawer.
 * Asynchronous loads are awaited with waitFor conditions or by idling the main looper. Intents
 * that one screen starts are read from its shadow and used to build the next screen, so each step
 * follows the path a user would take.
 */
package com.talvovio.aijiawang.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.NewsContentActivity;
import com.talvovio.aijiawang.broker.activity.customer.FastRcmdActivity;
import com.talvovio.aijiawang.broker.activity.customer.SearchBuilderActivity;
import com.talvovio.aijiawang.broker.activity.login.ChooseCityActivity;
import com.talvovio.aijiawang.broker.activity.login.RegistActivity;
import com.talvovio.aijiawang.broker.adapter.ProjectAdapter;
import com.talvovio.aijiawang.broker.fragment.activity2.CommissionFragment;
import com.talvovio.aijiawang.broker.fragment.activity2.CustomerFragment;
import com.talvovio.aijiawang.broker.fragment.activity2.HomeFragment;
import com.talvovio.aijiawang.broker.fragment.activity2.ProjectFragment;
import com.talvovio.aijiawang.broker.fragment.activity2.SettingFragment;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import cn.alvenix.cycleviewpager.lib.TextViewpager;
import standin.StandInServer;

/** The main screen's tabs, city, home, projects, recommending from a project and the drawer. */
public class MainScreenTest extends ServerTest {

    /**
     * Signs in with the agent number and builds MainActivity through create, start and resume. It
     * then waits until id_content holds a HomeFragment, so every caller starts on the home tab
     * with the first load done.
     */
    private MainActivity main() {
        signIn("13800000001");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.id_content) instanceof HomeFragment);
        return main;
    }

    /**
     * Returns the first visible fragment in the support manager's list, or null if none is
     * visible. Inside waitFor conditions a null result simply makes isInstance or instanceof false
     * instead of throwing.
     */
    private Fragment shown(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) if (f.isVisible()) return f;
        return null;
    }

    /**
     * Checks the three signs of one tab's state. Selected means a selected icon, white text and a
     * skyblue background. Unselected means qianhui text on white. The tab's background must be a
     * ColorDrawable, or the cast fails before any colour is compared.
     */
    private void assertTab(MainActivity main, int tab, int image, int text, boolean selected) {
        assertEquals(selected, main.findViewById(image).isSelected());
        assertEquals(main.getResources().getColor(selected ? R.color.white : R.color.qianhui), ((TextView) main.findViewById(text)).getCurrentTextColor());
        assertEquals(main.getResources().getColor(selected ? R.color.skyblue : R.color.white), ((ColorDrawable) main.findViewById(tab).getBackground()).getColor());
    }

    /** Each tab shows its fragment and only that tab is highlighted (icon state, text colour, background). */
    @Test
    public void tabsSwitchFragmentsAndHighlight() {
        MainActivity main = main();
        // Each row is tab container, icon, label, and row i matches fragments[i]. For example, row
        // 1 (xiaokongFragment) must show ProjectFragment and row 4 (gongjuFragment)
        // CommissionFragment.
        int[][] tabs = {{R.id.homeFragment, R.id.homeImage, R.id.homeText}, {R.id.xiaokongFragment, R.id.projectImage, R.id.xiaokongText},
                {R.id.transFragment, R.id.transImage, R.id.transText}, {R.id.reportFragment, R.id.reportImage, R.id.reportText},
                {R.id.gongjuFragment, R.id.dataImage, R.id.gongjuText}};
        Class<?>[] fragments = {HomeFragment.class, ProjectFragment.class, CustomerFragment.class, SettingFragment.class, CommissionFragment.class};
        // Home is visited last, so the start tab is checked again after leaving it. The inner loop
        // checks all five tabs each time, so the clicked tab must be the only one highlighted.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            main.findViewById(tabs[i][0]).performClick();
            waitFor(() -> fragments[i].isInstance(shown(main)));
            for (int j = 0; j < tabs.length; j++) assertTab(main, tabs[j][0], tabs[j][1], tabs[j][2], i == j);
        }
    }

    /** No city -> ChooseCityActivity; the chosen city becomes the app's and the user's, and Main opens. */
    @Test
    public void noCityAsksForOneAndTheChoiceSticks() {
        // Both the signed-in user's record and the app are set to city "0". MainActivity should
        // then toast, finish itself and start ChooseCityActivity instead of loading home.
        JSONObject user = signIn("13800000001");
        user.put("cityId", "0");
        app().setCityId("0");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals("请先选择城市", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        Intent choose = shadowOf(main).getNextStartedActivity();
        assertEquals(ChooseCityActivity.class.getName(), choose.getComponent().getClassName());

        // ChooseCityActivity is built from the very intent Main started, so any extras Main put on
        // it reach the chooser.
        ChooseCityActivity city = Robolectric.buildActivity(ChooseCityActivity.class, choose).setup().get();
        ListView list = city.findViewById(R.id.cityList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals("苏州", list.getAdapter().getItem(1));
        list.performItemClick(null, 1, 1);
        waitFor(city::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(city).getNextStartedActivity().getComponent().getClassName());
        assertEquals("2", app().getCityId());
        assertEquals("苏州", app().getCityName());
        assertEquals("2", user.getString("cityId"));
    }

    /** An agent whose profile is unsubmitted is prompted; 确定 opens RegistActivity page 2. */
    @Test
    public void unsubmittedAgentIsPromptedToCompleteProfile() {
        // The agent number together with the UN_SUBMIT status should raise a dialog as soon as
        // Main is set up.
        signIn("13800000001");
        app().setUserStatu("UN_SUBMIT");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button may start RegistActivity only after further work, so the test waits
        // on peek before consuming the intent.
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RegistActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("page", 0));
        // Both extras default to false here, so the assertion fails if either one is missing, not
        // only if it is false.
        assertTrue(intent.getBooleanExtra("FromMain", false) && intent.getBooleanExtra("Complete", false));
    }

    /** A non-agent whose profile is unsubmitted gets the home tab and can switch tabs. */
    @Test
    public void unsubmittedNonAgentSwitchesTabs() {
        // This second number signs in a user the test treats as a non-agent. With the same
        // UN_SUBMIT status, no prompt should block the tabs.
        signIn("13800000003");
        app().setUserStatu("UN_SUBMIT");
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        waitFor(() -> shown(main) instanceof HomeFragment);
        main.findViewById(R.id.xiaokongFragment).performClick();
        waitFor(() -> shown(main) instanceof ProjectFragment);
    }

    /** The headlines rotate in TextViewpager; a tap opens the one shown, with its title and content. */
    @Test
    public void homeHeadlinesRotateAndOpenNews() {
        MainActivity main = main();
        // The headline ticker is a framework fragment at newsPager, so it is looked up through
        // getFragmentManager rather than the support manager.
        TextViewpager pager = (TextViewpager) main.getFragmentManager().findFragmentById(R.id.newsPager);
        waitFor(() -> pager.getViewPager().getChildCount() > 0);
        assertEquals(3, pager.getViewPager().getAdapter().getCount());
        // Two five-second idles advance the ticker's own timer, after which the assertion expects
        // page 1 of the three.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, pager.getViewPager().getCurrentItem());
        // two swipes by hand do not turn the ticker; a tap reaches the headline shown
        View ticker = pager.getViewPager();
        // Two right-to-left drags, from 90% to 10% of the width in eight moves each, must leave
        // the page at 1.
        for (int i = 0; i < 2; i++) drag(ticker, 0.9f, 0.1f, 8);
        assertEquals(1, pager.getViewPager().getCurrentItem());
        // With from equal to to and no moves, drag sends only a down and an up at the centre,
        // which is a tap. The tap opens headline n2, the one on page 1.
        drag(ticker, 0.5f, 0.5f, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals("n2", intent.getStringExtra("newsId"));

        // The news screen loads asynchronously, so the title is awaited. The body is checked
        // through the WebView shadow's last loadDataWithBaseURL call.
        NewsContentActivity news = Robolectric.buildActivity(NewsContentActivity.class, intent).setup().get();
        TextView title = news.findViewById(R.id.titlename);
        waitFor(() -> title.getText().length() > 0);
        assertEquals("河西新盘入市", title.getText().toString());
        assertTrue(shadowOf((WebView) news.findViewById(R.id.newsContent)).getLastLoadDataWithBaseURL().data.contains("本周开盘"));
    }

    /** Headlines set after an empty load are shown; a tap reports the page shown, whatever the ticker did before. */
    @Test
    public void headlinesSetAgainShowAndReportTheTappedPage() {
        MainActivity main = main();
        TextViewpager pager = (TextViewpager) main.getFragmentManager().findFragmentById(R.id.newsPager);
        waitFor(() -> pager.getViewPager().getChildCount() > 0);
        // The ticker is advanced before the data is reset, so a stale position is in play when
        // setData runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        List<TextView> titles = new ArrayList<>(), tags = new ArrayList<>();
        // Empty lists with a null listener must hide the ticker layout.
        pager.setData(titles, tags, null);
        View layout = main.findViewById(R.id.layout_viewager_content);
        assertEquals(View.GONE, layout.getVisibility());
        // The same two list objects are filled with three views each and passed in again. This
        // checks that the reset returns to page 0 and shows the layout.
        for (int i = 0; i < 3; i++) {
            titles.add(new TextView(main));
            tags.add(new TextView(main));
        }
        List<Integer> taps = new ArrayList<>();
        pager.setData(titles, tags, (position, v) -> taps.add(position));
        assertEquals(View.VISIBLE, layout.getVisibility());
        assertEquals(0, pager.getViewPager().getCurrentItem());
        ((View) titles.get(0).getParent()).performClick();
        assertEquals(List.of(0), taps);
    }

    /**
     * Builds a synthetic gesture with events 10 ms apart at half the view's height, with x
     * interpolated linearly between the two fractions. For 0.9 to 0.1 with 8 moves, move 4 lands
     * at w*(0.9-0.8*4/8) = 0.5w. With 0 moves the loop and its division are skipped, and the up
     * follows the down 10 ms later. Idling afterwards runs whatever the touches posted.
     */
    private static void drag(View v, float from, float to, int moves) {
        long t = SystemClock.uptimeMillis();
        int w = v.getWidth(), y = v.getHeight() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * from, y, 0));
        for (int i = 1; i <= moves; i++) v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, w * (from + (to - from) * i / moves), y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + moves * 10 + 10, MotionEvent.ACTION_UP, w * to, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads projectName from each adapter item. Items must be fastjson JSONObjects or the cast
     * throws.
     */
    private List<String> projectNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((JSONObject) list.getAdapter().getItem(i)).getString("projectName"));
        return names;
    }

    /**
     * The city's running activities (not the ended one) and 全部项目 open ProjectFragment with their
     * projects (name, price, area, bonus in 万, picture); a project opens the customer search to recommend to it.
     */
    @Test
    public void homeEntriesShowProjectsAndAProjectOpensRecommend() {
        MainActivity main = main();
        TextView first = main.findViewById(R.id.activity1);
        // The activity labels show only after data arrives. Two running activities fill the first
        // two slots, and the third slot stays GONE.
        waitFor(() -> first.getVisibility() == View.VISIBLE);
        assertEquals("金秋购房节", first.getText().toString());
        assertEquals("老带新有礼", ((TextView) main.findViewById(R.id.activity2)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.activity3).getVisibility());

        // Opening an activity switches to ProjectFragment showing only that activity's two
        // projects. The highlight must also move to the project tab, even though the tab bar was
        // not clicked.
        first.performClick();
        waitFor(() -> shown(main) instanceof ProjectFragment && ((ListView) main.findViewById(R.id.projectList)).getAdapter() != null);
        ListView list = main.findViewById(R.id.projectList);
        assertEquals(List.of("金陵雅苑", "河西新城"), projectNames(list));
        assertTab(main, R.id.xiaokongFragment, R.id.projectImage, R.id.xiaokongText, true);
        assertTab(main, R.id.homeFragment, R.id.homeImage, R.id.homeText, false);

        main.findViewById(R.id.homeFragment).performClick();
        waitFor(() -> shown(main) instanceof HomeFragment);
        main.findViewById(R.id.allProjects).performClick();
        // The list view is reused from the filtered view, so the wait checks for the full count of
        // 3, not just a non-null adapter.
        waitFor(() -> shown(main) instanceof ProjectFragment && list.getAdapter().getCount() == 3);
        assertEquals(List.of("金陵雅苑", "秦淮花园", "河西新城"), projectNames(list));
        // Row 1 is built directly with a null convertView. Its second bonus label must be GONE,
        // and its picture loads asynchronously.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("28000元/㎡", ((TextView) row.findViewById(R.id.pjctPrice)).getText().toString());
        assertEquals("南京-秦淮区", ((TextView) row.findViewById(R.id.prjctAddress)).getText().toString());
        assertEquals("佣金0.50万", ((TextView) row.findViewById(R.id.prjctYongj)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.award2).getVisibility());
        waitFor(() -> ((ImageView) row.findViewById(R.id.prjctPic)).getDrawable() != null);
        TextView types = list.getAdapter().getView(2, null, list).findViewById(R.id.prjctType);
        // The type labels are compared after trimming and splitting on runs of whitespace, so the
        // spacing between them does not matter.
        assertEquals(List.of("住宅", "商铺", "公寓"), List.of(types.getText().toString().trim().split("\\s+")));

        // Tapping project 2 opens the customer search in projectDetail mode with that project's id
        // and name.
        list.performItemClick(row, 1, 0);
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchBuilderActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("projectDetail", search.getStringExtra("From"));
        assertEquals("2", search.getStringExtra("projectId"));
        assertEquals("秦淮花园", search.getStringExtra("projectName"));
    }

    /** A reused project row shows only its own bonuses and picture (a large one too); its bitmap leaves bitlist with it. */
    @Test
    public void reusedProjectRowShowsItsOwnPictureAndBonus() throws Exception {
        // A 1000x1000 black-and-white noise image from a seeded Random compresses poorly, so the
        // PNG is large but the same on every run. Each pixel is -1 (opaque white) or 0.
        BufferedImage noise = new BufferedImage(1000, 1000, BufferedImage.TYPE_BYTE_BINARY);
        Random random = new Random(1);
        for (int y = 0; y < 1000; y++) for (int x = 0; x < 1000; x++) noise.setRGB(x, y, random.nextBoolean() ? -1 : 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(noise, "png", png);
        server.files.put("/files/p1.png", png.toByteArray());
        // Only the first three projects are used. Row 1 loses imgUrl so that it has no picture to
        // load.
        JSONArray rows = new JSONArray(server.table("projects").subList(0, 3));
        rows.getJSONObject(1).remove("imgUrl");
        List<Bitmap> bitmaps = new ArrayList<>();
        // The adapter fills the bitmaps list with decoded pictures, and the asserts track that
        // list's size.
        ProjectAdapter adapter = new ProjectAdapter(app(), rows, bitmaps);
        View row = adapter.getView(0, null, null);
        ImageView pic = row.findViewById(R.id.prjctPic);
        waitFor(() -> pic.getDrawable() != null);
        assertEquals(1, bitmaps.size());
        // Rebinding the same view to row 1, which has no picture, must clear the ImageView and
        // take row 0's bitmap out of the list.
        adapter.getView(1, row, null);
        assertNull(pic.getDrawable());
        assertTrue(bitmaps.isEmpty());
        // row 0's picture arrives when the view already shows row 1
        adapter.getView(0, row, null);
        adapter.getView(1, row, null);
        // Polls for up to ten seconds of real time until the main looper has pending work, meaning
        // the finished load has posted its result, then runs it. The picture must still be null
        // afterwards.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(pic.getDrawable());
        assertEquals(View.GONE, row.findViewById(R.id.award2).getVisibility());
        // Row 2 shows the second bonus but not the first, so flags left over from earlier rows
        // must be reset.
        adapter.getView(2, row, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.award2).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.award1).getVisibility());
        waitFor(() -> pic.getDrawable() != null);
        // After row 2's picture arrives the list holds exactly one bitmap, so earlier rows'
        // bitmaps do not stay in it.
        assertEquals(1, bitmaps.size());
    }

    /**
     * Depth-first, pre-order search that returns the view itself if it matches, else the first
     * match among its descendants, else null. The unchecked cast is guarded by isInstance.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** FastRcmdActivity as the customer search (opened by ProjectFragment for a project) opens it for 赵敏 */
    private FastRcmdActivity fastRecommend(String projectId) {
        // Opens the customer search as the project list would. It waits for more than two adapter
        // entries and then walks up from row 1 until customerName is 赵敏.
        signIn("13800000001");
        Intent intent = new Intent(app(), SearchBuilderActivity.class).putExtra("From", "projectDetail")
                .putExtra("projectId", projectId).putExtra("projectName", "金陵雅苑");
        SearchBuilderActivity search = Robolectric.buildActivity(SearchBuilderActivity.class, intent).setup().get();
        ListView list = ((PullToRefreshListView) search.findViewById(R.id.searchCustList)).getRefreshableView();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);
        // the list's position, as its click listener reads it (CustomerListAdapter skips the pull header)
        ListAdapter customers = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
        int row = 1;
        while (!"赵敏".equals(((JSONObject) customers.getItem(row)).getString("customerName"))) row++;
        list.performItemClick(null, row, 0);
        // The customer tap must use startActivityForResult, and the resulting intent is used to
        // build FastRcmdActivity.
        intent = shadowOf(search).getNextStartedActivityForResult().intent;
        assertEquals(FastRcmdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FastRcmdActivity.class, intent).setup().get();
    }

    /** opens the counselor picker and confirms row n (0 = 随机分配) */
    private void pickCounselor(FastRcmdActivity rcmd, int n) {
        // The previous popup is remembered so the wait can tell when a new picker window has
        // opened.
        PopupWindow old = shadowOf(app()).getLatestPopupWindow();
        rcmd.findViewById(R.id.selectCounslorRel).performClick();
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != old);
        View picker = shadowOf(app()).getLatestPopupWindow().getContentView();
        // Sets the first NumberPicker in the popup to row n, then clicks the first Button in the
        // tree to confirm.
        find(picker, NumberPicker.class).setValue(n);
        find(picker, Button.class).performClick();
    }

    /** The counselor picker lists the project's named counselors after 随机分配; the chosen one is stored. */
    @Test
    public void fastRecommendStoresTheChosenCounselor() {
        // A counselor with an id but no name is inserted first for project 1. It must not appear
        // in the picker, so row 2 is still 孙丽, whose counselorId is stored as "2".
        server.table("counselors").add(0, new JSONObject().fluentPut("id", "9").fluentPut("projectId", "1"));
        FastRcmdActivity rcmd = fastRecommend("1");
        assertEquals("女士", ((TextView) rcmd.findViewById(R.id.Sex)).getText().toString());
        pickCounselor(rcmd, 2);
        NumberPicker column = find(shadowOf(app()).getLatestPopupWindow().getContentView(), NumberPicker.class);
        assertEquals(List.of("随机分配", "刘洋", "孙丽"), List.of(column.getDisplayedValues()));
        assertEquals("孙丽", ((TextView) rcmd.findViewById(R.id.choseCouns)).getText().toString());
        rcmd.findViewById(R.id.fastFollow).performClick();
        waitFor(rcmd::isFinishing);
        // The stored recommendation is found by customer id c3, the id expected for 赵敏.
        JSONObject stored = server.find("recommendations", "customerId", "c3");
        assertEquals("1", stored.getString("projectId"));
        assertEquals("2", stored.getString("counselorId"));
    }

    /** projectIds is "<id>:" with no choice or after 随机分配 (shown again) and "<id>:<counselor>" after one; a refusal lets it submit again. */
    @Test
    public void projectIdsNameTheChosenCounselor() {
        List<String> sent = new ArrayList<>();
        // Every recommendCustomer call records its projectIds and answers with an error. Each
        // submit therefore fails, which re-enables the button for the next attempt.
        server.route("recommendCustomer", r -> {
            sent.add(r.get("projectIds"));
            return StandInServer.error("重复推荐");
        });
        FastRcmdActivity rcmd = fastRecommend("1");
        View submit = rcmd.findViewById(R.id.fastFollow);
        submit.performClick();
        waitFor(() -> submit.isEnabled());
        // The failure toast is 提交失败 followed directly by the server's message.
        assertEquals("提交失败重复推荐", ShadowToast.getTextOfLatestToast());
        pickCounselor(rcmd, 1);
        submit.performClick();
        // Both the second request and the re-enabled button are awaited before the picker is
        // opened again. Row 1 is 刘洋, sent as "1:1", and row 0 returns to "1:".
        waitFor(() -> sent.size() == 2 && submit.isEnabled());
        pickCounselor(rcmd, 0);
        assertEquals("随机分配", ((TextView) rcmd.findViewById(R.id.choseCouns)).getText().toString());
        submit.performClick();
        waitFor(() -> sent.size() == 3);
        assertEquals(List.of("1:", "1:1", "1:"), sent);
    }

    /** lets the drawer's slide run to its end (no frame under Robolectric calls its computeScroll) */
    private void settle(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // computeScroll is called once by hand after the idle so the drawer reaches its final open
        // or closed position.
        main.drawer_layout.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The drawer lists the city's projects; the flag follows it; Back closes it; a project tap restarts Main. */
    @Test
    public void drawerListsProjectsAndBackClosesIt() {
        MainActivity main = main();
        ListView drawer = main.findViewById(R.id.changeProject);
        waitFor(() -> drawer.getAdapter() != null);
        // Adapter item 0 is a city block whose nested allProject list holds that city's three
        // projects.
        View city = drawer.getAdapter().getView(0, null, drawer);
        assertEquals("南京", ((TextView) city.findViewById(R.id.cityName)).getText().toString());
        ListView projects = city.findViewById(R.id.allProject);
        assertEquals(3, projects.getAdapter().getCount());

        main.drawer_layout.openDrawer(GravityCompat.START);
        settle(main);
        // The app's drawer flag must follow the drawer's real state after each open and close.
        assertTrue(app().isDrawIsOpen());
        // Back goes straight to onKeyDown. With the drawer open it must close the drawer, and it
        // must not show the press-again-to-exit toast.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle(main);
        assertFalse(app().isDrawIsOpen());
        assertFalse(main.drawer_layout.isDrawerOpen(GravityCompat.START));
        assertNotEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());

        main.drawer_layout.openDrawer(GravityCompat.START);
        settle(main);
        assertTrue(app().isDrawIsOpen());
        // Tapping project 1 in the nested list toasts its name, clears the drawer flag, finishes
        // Main and starts a new MainActivity.
        projects.performItemClick(projects.getAdapter().getView(1, null, projects), 1, 0);
        assertEquals("秦淮花园", ShadowToast.getTextOfLatestToast());
        assertFalse(app().isDrawIsOpen());
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
