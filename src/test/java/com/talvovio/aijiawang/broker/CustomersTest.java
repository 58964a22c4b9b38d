/*
 * Robolectric tests of the customer screens: the customers tab of MainActivity with its filter
 * popup, pull-to-reload and paging, the search screen, customer details with orders and history,
 * the follow-up form, phone-number masking and a refused token. The main activity and its list are
 * kept in fields set by openCustomers or by the test itself, and pull drags that list with
 * synthetic touch events. Some tests pass lambdas to server.route that record request parameters
 * or fail one call before delegating to CustomersApi.list. started clears earlier started intents
 * before an action, so the intent it returns belongs to that action.
 */
package com.talvovio.aijiawang.broker;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvovio.aijiawang.broker.activity.MainActivity;
import com.talvovio.aijiawang.broker.activity.customer.AddBuilderActivity;
import com.talvovio.aijiawang.broker.activity.customer.CustomerDetailsActivity;
import com.talvovio.aijiawang.broker.activity.customer.FastRcmdActivity;
import com.talvovio.aijiawang.broker.activity.customer.FollowUp2Activity;
import com.talvovio.aijiawang.broker.activity.customer.SearchBuilderActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.fragment.customers.CustomerHistory;
import com.talvovio.aijiawang.broker.fragment.customers.CustomerOrder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import standin.CustomersApi;
import standin.StandInServer;

/** Customer list, customer details, follow up, and the rules they rest on. */
// a tall screen holds a whole page, so the list can be pulled at either end
@Config(qualifiers = "h2000dp")
public class CustomersTest extends ServerTest {
    /**
     * Set by openCustomers or directly by a test before list is looked up inside it.
     */
    private MainActivity main;
    /**
     * The list that pull drags and that most column calls read; tests reassign it when they move
     * to another screen.
     */
    private PullToRefreshListView list;

    /**
     * Before opening the list, the route is wrapped so every request's start offset and its
     * order/city pair are recorded.
     */
    @Test
    public void listFiltersReloadsPagesAndOpens() {
        // The route lambda writes these lists while the test reads them; copy-on-write lists allow
        // that across threads.
        List<String> starts = new CopyOnWriteArrayList<>(), queries = new CopyOnWriteArrayList<>();
        server.route("CustomerProjectListByuserId", r -> {
            starts.add(r.get("start"));
            queries.add(r.get("ordercol") + " " + r.get("city"));
            return CustomersApi.list(server, r);
        });
        openCustomers();
        // only the agent's own customers, newest first; a hidden number shows its first three and last four digits
        assertEquals(asList("钱丽", "陈刚", "赵敏", "李强", "王芳"), column(list, R.id.builderName));
        // The fourth customer's number is hidden, so only its first three and last four digits
        // remain.
        assertEquals("138****5678", column(list, R.id.tel).get(3));

        // the six filters select by how far the customer's recommendations got
        int[] options = {R.id.two, R.id.three, R.id.four, R.id.five, R.id.six, R.id.one};
        String[] expected = {"[赵敏]", "[钱丽]", "[王芳]", "[陈刚]", "[李强]", "[钱丽, 陈刚, 赵敏, 李强, 王芳]"};
        for (int i = 0; i < options.length; i++) {
            main.findViewById(R.id.selectRel).performClick();
            PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
            // The popup is open after the tap, closes once an option is chosen, and the option's
            // label is copied into the header.
            assertTrue(popup.isShowing());
            TextView option = popup.getContentView().findViewById(options[i]);
            option.performClick();
            assertFalse(popup.isShowing());
            assertEquals(option.getText(), ((TextView) main.findViewById(R.id.customer)).getText());
            String names = expected[i];
            // expected[i] is copied into a final local for the lambda.
            waitFor(() -> column(list, R.id.builderName).toString().equals(names));
        }

        // pull-down reloads; pull-up pages until the last page, then asks no more
        for (int i = 1; i <= 9; i++) {
            // These nine customers are dated later than the seeded ones, so newest-first ordering
            // puts the ninth at the top and brings the total to 14.
            server.table("customers").add(new JSONObject().fluentPut("id", "n" + i).fluentPut("agentId", "1").fluentPut("name", "新客" + i)
                    .fluentPut("phoneNo", "1360000000" + i).fluentPut("visible", true).fluentPut("createDate", "2026-12-0" + i + " 10:00:00"));
        }
        // The reload brings the first page: 10 rows, headed by the newest.
        pull(true);
        waitFor(() -> column(list, R.id.builderName).size() == 10 && column(list, R.id.builderName).get(0).equals("新客9"));
        pull(false);
        waitFor(() -> column(list, R.id.builderName).size() == 14);
        // The second page was requested from offset 10 and brought the remaining 4 rows.
        assertEquals("10", starts.get(starts.size() - 1));
        // The last page came back short, so a third pull must send no request: the recorded start
        // count stays the same.
        int asked = starts.size();
        pull(false);
        waitFor(() -> !list.isRefreshing());
        assertEquals(asked, starts.size());
        assertEquals(14, column(list, R.id.builderName).size());
        // the next page asks in the order and the city of the first
        assertEquals(1, new HashSet<>(queries).size());

        // a tap opens that customer's details, + the form for a new one
        Intent details = started(() -> list.getRefreshableView().performItemClick(null, 1, 0));
        assertEquals(CustomerDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("n9", details.getStringExtra("customerId"));
        Intent add = started(() -> main.findViewById(R.id.plus).performClick());
        assertEquals(AddBuilderActivity.class.getName(), add.getComponent().getClassName());
    }

    @Test
    public void searchFindsByNumberOrNameAndPicksForAProject() {
        openCustomers();
        // The search screen first lists all five customers.
        Intent search = started(() -> main.findViewById(R.id.search).performClick());
        SearchBuilderActivity activity = Robolectric.buildActivity(SearchBuilderActivity.class, search).setup().get();
        PullToRefreshListView found = activity.findViewById(R.id.searchCustList);
        waitFor(() -> column(found, R.id.builderName).size() == 5);
        ((EditText) activity.findViewById(R.id.searchEdit)).setText("1391");
        waitFor(() -> column(found, R.id.builderName).equals(asList("王芳")));
        ((EditText) activity.findViewById(R.id.searchEdit)).setText("陈");
        waitFor(() -> column(found, R.id.builderName).equals(asList("陈刚")));
        Intent details = started(() -> found.getRefreshableView().performItemClick(null, 1, 0));
        assertEquals(CustomerDetailsActivity.class.getName(), details.getComponent().getClassName());
        // The one match left is c4, which the details intent carries.
        assertEquals("c4", details.getStringExtra("customerId"));

        // from a project: the picked customer goes to the quick recommendation for that project
        Intent fromProject = new Intent(app(), SearchBuilderActivity.class).putExtra("From", "projectDetail")
                .putExtra("projectId", "3").putExtra("projectName", "河西新城");
        // Opened from a project, a tap leads to quick recommendation, with the project's id and
        // name passed through.
        SearchBuilderActivity pick = Robolectric.buildActivity(SearchBuilderActivity.class, fromProject).setup().get();
        PullToRefreshListView all = pick.findViewById(R.id.searchCustList);
        waitFor(() -> column(all, R.id.builderName).size() == 5);
        // Position 3 is the third data row, customer c3.
        Intent fast = started(() -> all.getRefreshableView().performItemClick(null, 3, 0));
        assertEquals(FastRcmdActivity.class.getName(), fast.getComponent().getClassName());
        assertEquals("[c3, 3, 河西新城, 赵敏, 13700001111]", asList(fast.getStringExtra("customerId"), fast.getStringExtra("projectId"),
                fast.getStringExtra("projectName"), fast.getStringExtra("customerName"), fast.getStringExtra("tel")).toString());
        // A result code of 1 from quick recommendation makes the picker finish.
        shadowOf(pick).receiveResult(fast, 1, null);
        assertTrue(pick.isFinishing());
    }

    @Test
    public void detailsShowCustomerRecommendationsAndFollowUps() {
        signIn("13800000001");
        // Customer c1's details show name with title, level, number and remark.
        CustomerDetailsActivity details = details("c1");
        assertEquals("[王芳女士, A, 13912345678, 想要学区房]", asList(text(details, R.id.customerName), text(details, R.id.customerLevel),
                text(details, R.id.customerTel), text(details, R.id.reMark)).toString());
        ListView orders = ((CustomerOrder) details.getSupportFragmentManager().findFragmentByTag("showFragment")).getListView();
        assertEquals(asList("秦淮花园", "金陵雅苑"), column(orders, R.id.pjctName));
        assertEquals(asList("未判客", "带看"), column(orders, R.id.status));
        assertEquals(asList("带看", "2026-11-05"), column(orders, R.id.date2));
        // a row reused for an order with fewer steps keeps none of the other's
        ListAdapter rows = orders.getAdapter();
        // Row 1 is reused to draw row 0, so row 0's second date column must show its own value and
        // not the other row's date.
        assertEquals("带看", text(rows.getView(0, rows.getView(1, null, orders), orders), R.id.date2));

        details.findViewById(R.id.historyLinear).performClick();
        // Idling the main looper runs the fragment transaction started by the click before the
        // fragment is looked up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = ((CustomerHistory) details.getSupportFragmentManager().findFragmentByTag("fragmentShow")).getListView();
        // Each history line is time, two spaces, contact way, two spaces and level, newest first.
        assertEquals(asList("2026-11-05 15:00:00  接访  A级", "2026-11-02 09:30:00  去电  B级"), column(history, android.R.id.text1));

        // the pencil opens the form filled in
        Intent edit = started(() -> details.findViewById(R.id.edit).performClick());
        Activity form = Robolectric.buildActivity(AddBuilderActivity.class, edit).setup().get();
        assertEquals("王芳", text(form, R.id.customerName));
    }

    @Test
    public void followUpIsStoredAndTheDetailsReload() {
        signIn("13800000001");
        CustomerDetailsActivity details = details("c1");
        Intent request = started(() -> details.findViewById(R.id.fastFollow).performClick());
        FollowUp2Activity follow = Robolectric.buildActivity(FollowUp2Activity.class, request).setup().get();
        assertEquals("王芳女士", text(follow, R.id.name) + text(follow, R.id.sex));
        Intent dial = started(() -> follow.findViewById(R.id.lianxi).performClick());
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13912345678", dial.getDataString());

        // each choice is required
        follow.findViewById(R.id.saveFollowUp).performClick();
        assertEquals("请选择跟进方式", ShadowToast.getTextOfLatestToast());
        // Picker position 2 of the contact way and position 3 of the level become the SMS way and
        // level D, as the reloaded history shows.
        choose(follow.findViewById(R.id.followUpType), 2);
        follow.findViewById(R.id.saveFollowUp).performClick();
        assertEquals("请选择客户等级", ShadowToast.getTextOfLatestToast());
        choose(follow.findViewById(R.id.keHuDengJi), 3);
        ((EditText) follow.findViewById(R.id.beizhu)).setText("发了楼盘资料");
        follow.findViewById(R.id.saveFollowUp).performClick();
        waitFor(follow::isFinishing);
        // A saved follow-up finishes the form with result code 996.
        assertEquals(996, shadowOf(follow).getResultCode());

        // 996 reloads the details: the new level, the follow-up first in the history
        Intent reload = started(() -> shadowOf(details).receiveResult(request, 996, null));
        assertTrue(details.isFinishing());
        CustomerDetailsActivity again = details(reload.getStringExtra("customerId"));
        assertEquals("D", text(again, R.id.customerLevel));
        again.findViewById(R.id.historyLinear).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView history = ((CustomerHistory) again.getSupportFragmentManager().findFragmentByTag("fragmentShow")).getListView();
        assertTrue(column(history, android.R.id.text1).get(0).endsWith("  短信  D级"));
        assertEquals("发了楼盘资料", column(history, android.R.id.text2).get(0));
    }

    @Test
    public void hiddenNumberShowsHalfAndHasNoDialButton() {
        signIn("13800000001");
        CustomerDetailsActivity details = details("c2");
        assertEquals("138****5678", text(details, R.id.customerTel));
        Intent request = started(() -> details.findViewById(R.id.fastFollow).performClick());
        FollowUp2Activity follow = Robolectric.buildActivity(FollowUp2Activity.class, request).setup().get();
        assertEquals("138****5678", text(follow, R.id.tel));
        // A hidden number shows the same mask in the form, and the dial button is removed from the
        // layout.
        assertEquals(View.GONE, follow.findViewById(R.id.lianxi).getVisibility());
    }

    @Test
    public void failedFirstLoadIsLoadedAgainByPullingDown() {
        AtomicBoolean busy = new AtomicBoolean(true);
        // getAndSet(false) returns true only once, so only the first request fails with the busy
        // error and later ones reach the normal list.
        server.route("CustomerProjectListByuserId", r -> busy.getAndSet(false) ? StandInServer.error("系统繁忙") : CustomersApi.list(server, r));
        signIn("13800000001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.transFragment).performClick();
        // The failure is shown as a toast carrying the server's message.
        waitFor(() -> "获取项目列表失败: 系统繁忙".equals(ShadowToast.getTextOfLatestToast()));
        list = main.findViewById(R.id.customerList);
        pull(true);
        waitFor(() -> column(list, R.id.builderName).size() == 5 && !list.isRefreshing());
        // the search screen likewise
        busy.set(true);
        list = Robolectric.buildActivity(SearchBuilderActivity.class).setup().get().findViewById(R.id.searchCustList);
        waitFor(() -> !busy.get());
        pull(true);
        waitFor(() -> column(list, R.id.builderName).size() == 5 && !list.isRefreshing());
    }

    @Test
    public void hiddenShortNumberIsMaskedInListDetailsAndFollowUp() {
        // A hidden five-digit number. Dated later than the others, it becomes the first row, and
        // its mask keeps the first three digits followed by four stars.
        server.table("customers").add(new JSONObject().fluentPut("id", "s1").fluentPut("agentId", "1").fluentPut("name", "孙亮")
                .fluentPut("phoneNo", "10086").fluentPut("visible", false).fluentPut("createDate", "2026-12-01 10:00:00"));
        signIn("13800000001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.transFragment).performClick();
        waitFor(() -> (list = main.findViewById(R.id.customerList)) != null && column(list, R.id.builderName).size() == 6);
        assertEquals("100****", column(list, R.id.tel).get(0));
        CustomerDetailsActivity details = details("s1");
        assertEquals("100****", text(details, R.id.customerTel));
        Intent request = started(() -> details.findViewById(R.id.fastFollow).performClick());
        assertEquals("100****", text(Robolectric.buildActivity(FollowUp2Activity.class, request).setup().get(), R.id.tel));
    }

    @Test
    public void refusedTokenClearsPasswordAndOpensLogin() {
        signIn("13800000001");
        app().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putString("passWord", "123456").commit();
        // Tokens of user "1" are revoked, so the details load is refused.
        server.revokeTokens("1");
        Robolectric.buildActivity(CustomerDetailsActivity.class, new Intent(app(), CustomerDetailsActivity.class).putExtra("customerId", "c1")).setup();
        waitFor(() -> "连接已失效，请重新登录".equals(ShadowToast.getTextOfLatestToast()));
        Intent login = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen opens with exactly NEW_TASK and CLEAR_TASK set, so no earlier screen
        // stays below it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertFalse(app().getSharedPreferences("config", Context.MODE_PRIVATE).contains("passWord"));
    }

    /** signs the agent in, starts the main screen and opens its customers tab */
    private void openCustomers() {
        signIn("13800000001");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.transFragment).performClick();
        // list is assigned inside the condition on each poll, so it is ready once the tab's list
        // exists and shows five customers.
        waitFor(() -> (list = main.findViewById(R.id.customerList)) != null && column(list, R.id.builderName).size() == 5);
    }

    private CustomerDetailsActivity details(String customerId) {
        Intent intent = new Intent(app(), CustomerDetailsActivity.class).putExtra("customerId", customerId);
        CustomerDetailsActivity details = Robolectric.buildActivity(CustomerDetailsActivity.class, intent).setup().get();
        // A non-empty number field marks the details as loaded.
        waitFor(() -> text(details, R.id.customerTel).length() > 0);
        return details;
    }

    /** the activity started by the action */
    private Intent started(Runnable action) {
        while (shadowOf(app()).getNextStartedActivity() != null) ;
        action.run();
        return shadowOf(app()).getNextStartedActivity();
    }

    /** opens the picker of the row, turns it to the position and confirms */
    private void choose(View row, int position) {
        row.performClick();
        // The popup layout is read by position: child 1 is the NumberPicker, and child 1 of child
        // 0 is the confirm button.
        ViewGroup picker = (ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView();
        ((NumberPicker) picker.getChildAt(1)).setValue(position);
        ((ViewGroup) picker.getChildAt(0)).getChildAt(1).performClick();
    }

    /** drags the list down from its top (reload) or up from its end (next page) and lets go */
    private void pull(boolean down) {
        // A new drag waits for any running refresh to end before it starts.
        waitFor(() -> !list.isRefreshing());
        long t = SystemClock.uptimeMillis();
        // Twelve moves of 60 make a 720 px drag: down from 100 to 820, or up from 900 to 180. The
        // tall screen from @Config keeps both within the list.
        float from = down ? 100 : 900, step = down ? 60 : -60;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, from, 0));
        for (int i = 1; i <= 12; i++) list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 50, from + i * step, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 50, from + 12 * step, 0));
        // The drag must have started a refresh; otherwise the test fails here rather than in a
        // later wait.
        assertTrue(list.isRefreshing());
    }

    /** the text of one view in each row of the list, through its adapter */
    private static List<String> column(View view, int id) {
        // Accepts either the pull-to-refresh wrapper or a plain ListView.
        ListView listView = view instanceof PullToRefreshListView ? ((PullToRefreshListView) view).getRefreshableView() : (ListView) view;
        ListAdapter adapter = listView.getAdapter();
        List<String> texts = new ArrayList<>();
        // Header and footer rows are skipped, and a missing adapter gives an empty list. Each row
        // is drawn fresh with no recycled view.
        for (int i = listView.getHeaderViewsCount(); adapter != null && i < adapter.getCount() - listView.getFooterViewsCount(); i++) {
            texts.add(text(adapter.getView(i, null, listView), id));
        }
        return texts;
    }

    private static String text(Object parent, int id) {
        // Reads from an Activity or from a View root, so the same helper works on screens and
        // rows.
        View view = parent instanceof Activity ? ((Activity) parent).findViewById(id) : ((View) parent).findViewById(id);
        return ((TextView) view).getText().toString();
    }
}
