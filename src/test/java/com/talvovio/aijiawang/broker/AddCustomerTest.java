/*
 * Drives the customer form, the recommend-projects screen and the customer detail screen under
 * Robolectric, then checks both what the views show and the rows that ServerTest's server tables
 * hold afterwards. Helpers find views by type, perform the region picker and counselor popup
 * steps, and wait on async replies with waitFor. The Events subscriber collects the codes of
 * posted SendEvents so a test can wait for a given one, and teardown unregisters it.
 */
package com.talvovio.aijiawang.broker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.view.OptionsPickerView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.talvovio.aijiawang.broker.activity.customer.AddBuilderActivity;
import com.talvovio.aijiawang.broker.activity.customer.CustomerDetailsActivity;
import com.talvovio.aijiawang.broker.activity.project.AddRcmdProjectActivity;
import com.talvovio.aijiawang.broker.model.SendEvents;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;

/** Add / edit customer and recommend projects against the stand-in server. */
public class AddCustomerTest extends ServerTest {
    /** the SendEvents posted while a test runs */
    public static class Events {
        /**
         * Codes in the order they were posted.
         */
        final List<Integer> codes = new ArrayList<>();

        /**
         * EventBus 2 finds subscribers by the onEvent method name and calls it on the posting
         * thread.
         */
        public void onEvent(SendEvents event) {
            codes.add(event.getCode());
        }
    }

    private final Events events = new Events();

    @After
    public void unregister() {
        // Only addCustomerWithAreasAndRecommendedProject registers, so the guard keeps other tests
        // from unregistering an object that was never registered.
        if (EventBus.getDefault().isRegistered(events)) EventBus.getDefault().unregister(events);
    }

    /** every view of a type under root, in layout order */
    static <T extends View> List<T> all(View root, Class<T> type) {
        // Depth-first pre-order: a group comes before its children, and children follow their
        // index order, so get(0) is the first match in layout order.
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    static String option(JSONObject customer, String name) {
        // Returns the optionValue of the first item whose optionName matches, or null if none
        // does.
        for (Object o : customer.getJSONArray("items"))
            if (name.equals(((JSONObject) o).getString("optionName"))) return ((JSONObject) o).getString("optionValue");
        return null;
    }

    /** opens an area row's picker, turns the province column to the given row and confirms */
    private void pickRegion(AddBuilderActivity activity, int row, int province) {
        // Captured before the click so the wait can tell the new picker apart from a dialog
        // already shown.
        Dialog before = ShadowDialog.getLatestDialog();
        activity.findViewById(row).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker instanceof OptionsPickerView);
        NumberPicker provinces = all(picker.getWindow().getDecorView(), NumberPicker.class).get(0);
        // NumberPicker.setValue does not notify its listener, so the listener is called by hand so
        // the picker reacts as it would to a user scroll.
        provinces.setValue(province);
        shadowOf(provinces).getOnValueChangeListener().onValueChange(provinces, 0, province);
        // The first Button in layout order is taken as the confirm button.
        all(picker.getWindow().getDecorView(), Button.class).get(0).performClick();
    }

    /**
     * Either value may be empty, which the validation test relies on.
     */
    private void type(AddBuilderActivity activity, String name, String tel) {
        ((EditText) activity.findViewById(R.id.customerName)).setText(name);
        ((EditText) activity.findViewById(R.id.customerTel)).setText(tel);
    }

    private void save(AddBuilderActivity activity) {
        // fastFollow is the submit button on both the form and the recommend screen.
        activity.findViewById(R.id.fastFollow).performClick();
    }

    private ListView projects(AddRcmdProjectActivity activity) {
        ListView list = ((PullToRefreshListView) activity.findViewById(R.id.addRecommandList)).getRefreshableView();
        // Waits until the adapter is set and at least one data row beyond the headers has been
        // laid out.
        waitFor(() -> list.getAdapter() != null && list.getChildCount() > list.getHeaderViewsCount());
        return list;
    }

    private View row(ListView list, int i) {
        // Maps a data index to a child view; with 1 header, i = 2 and first visible 0, this gives
        // child 3. It only works while that row is on screen.
        return list.getChildAt(list.getHeaderViewsCount() + i - list.getFirstVisiblePosition());
    }

    /** ticks project row i and chooses counselor row n (0 = 随机分配) in the popup it opens */
    private void tick(ListView list, int i, int counselor) {
        // Same before-and-after check as pickRegion, but for popup windows, which the application
        // shadow records.
        PopupWindow before = shadowOf(app()).getLatestPopupWindow();
        all(row(list, i), CheckBox.class).get(0).performClick();
        waitFor(() -> shadowOf(app()).getLatestPopupWindow() != before);
        PopupWindow popup = shadowOf(app()).getLatestPopupWindow();
        // Here the value is only set; the confirm click that follows is where the choice is read.
        all(popup.getContentView(), NumberPicker.class).get(0).setValue(counselor);
        all(popup.getContentView(), Button.class).get(0).performClick();
    }

    @Test
    public void addCustomerWithAreasAndRecommendedProject() {
        // Signs in as the agent that the recorded agentId "1" below refers to.
        signIn("13800000001");
        // the number is already at project 3 through another agent's customer
        server.table("recommendations").add(JSON.parseObject("{id:'r9',agentId:'2',customerId:'c5',projectId:'3',projectName:'河西新城',"
                + "status:'未判客',createDate:'2026-11-06 09:00:00',steps:[]}"));
        EventBus.getDefault().register(events);
        AddBuilderActivity add = Robolectric.buildActivity(AddBuilderActivity.class).setup().get();
        type(add, "张三", "13500003333");
        // The visibility row is shown when adding a new customer; the edit test expects it gone.
        assertEquals(View.VISIBLE, add.findViewById(R.id.visibleRel).getVisibility());
        pickRegion(add, R.id.liveAreaLinear, 1);
        assertEquals("浙江省 杭州市 西湖区", ((TextView) add.findViewById(R.id.liveAreaText)).getText().toString());
        pickRegion(add, R.id.intentAreaLinear, 0);
        assertEquals("江苏省 南京市 玄武区", ((TextView) add.findViewById(R.id.intentAreaText)).getText().toString());
        // These three taps are checked after saving as level "B", gender false and visible false.
        add.findViewById(R.id.level2).performClick();
        add.findViewById(R.id.lady).performClick();
        add.findViewById(R.id.halfNum).performClick();
        // The half-number option masks the middle four digits in the field.
        assertEquals("135****3333", ((EditText) add.findViewById(R.id.customerTel)).getText().toString());

        // Recommending from the form: the projects of the city for this number, handed back with 121
        add.findViewById(R.id.rcmdProjectRel).performClick();
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        // The recommend screen still gets the full number, not the masked text.
        assertEquals("13500003333", pick.getStringExtra("phoneNo"));
        AddRcmdProjectActivity rcmd = Robolectric.buildActivity(AddRcmdProjectActivity.class, pick).setup().get();
        ListView list = projects(rcmd);
        // Data rows exclude header and footer views; the signed-in agent's city has three
        // projects.
        assertEquals(3, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Row 2 is the project already recommended by another agent, so it shows a tip that
        // another agent has this customer there and hides its check box.
        assertEquals("该客户已被其他经纪人推荐到此楼盘", ((TextView) row(list, 2).findViewById(R.id.tip)).getText().toString());
        assertEquals(View.INVISIBLE, row(list, 2).findViewById(R.id.check).getVisibility());
        tick(list, 0, 1);
        rcmd.findViewById(R.id.fastFollow).performClick();
        // 121 is the result code that hands the chosen projects back to the form.
        assertEquals(121, shadowOf(rcmd).getResultCode());
        Intent back = shadowOf(rcmd).getResultIntent();
        // The ticked project and chosen counselor, both with id 1 here, joined by a colon.
        assertEquals("1:1", back.getStringExtra("projectIds"));
        shadowOf(add).receiveResult(pick, 121, back);
        assertEquals(1, ((ListView) add.findViewById(R.id.addpjctList)).getAdapter().getCount());

        save(add);
        // 144 is the code posted after a successful save; the activity finishes after it.
        waitFor(() -> events.codes.contains(144));
        assertTrue(add.isFinishing());
        JSONObject stored = (JSONObject) server.table("customers").get(server.table("customers").size() - 1);
        // Stored in full even though the field showed the masked form.
        assertEquals("13500003333", stored.getString("phoneNo"));
        assertEquals("张三", stored.getString("name"));
        assertEquals("1", stored.getString("agentId"));
        assertFalse(stored.getBooleanValue("gender"));
        assertFalse(stored.getBooleanValue("visible"));
        assertEquals("B", option(stored, "客户等级"));
        assertEquals("浙江省 杭州市 西湖区", option(stored, "居住区域"));
        // No tap chose a product intent, so this is the form's default value.
        assertEquals("普通住宅", option(stored, "产品意向"));
        // The recommendation picked in the form is saved against the new customer's id.
        JSONObject rec = server.find("recommendations", "customerId", stored.getString("id"));
        assertEquals("1", rec.getString("projectId"));
        assertEquals("1", rec.getString("counselorId"));
    }

    @Test
    public void editFromDetailsReturns996() {
        signIn("13800000001");
        // Counted so the end can show that editing added no customer.
        int customers = server.table("customers").size();
        // c2 is locked (recommended) and shown as a half number
        CustomerDetailsActivity details = Robolectric.buildActivity(CustomerDetailsActivity.class,
                new Intent().putExtra("customerId", "c2")).setup().get();
        // Waits for the detail reply; the masked number proves c2 is shown as a half number.
        waitFor(() -> ((TextView) details.findViewById(R.id.customerTel)).getText().toString().contains("****"));
        details.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(details).getNextStartedActivityForResult().intent;
        AddBuilderActivity form = Robolectric.buildActivity(AddBuilderActivity.class, edit).setup().get();
        assertEquals("编辑客户", ((TextView) form.findViewById(R.id.titlename)).getText().toString());
        assertEquals("138****5678", ((EditText) form.findViewById(R.id.customerTel)).getText().toString());
        // A locked customer's number cannot be changed in the form.
        assertFalse(form.findViewById(R.id.customerTel).isEnabled());
        assertEquals(View.GONE, form.findViewById(R.id.visibleRel).getVisibility());
        ((EditText) form.findViewById(R.id.customerName)).setText("李大强");
        pickRegion(form, R.id.liveAreaLinear, 0);
        pickRegion(form, R.id.intentAreaLinear, 0);
        save(form);
        // 996 is the result code the form returns after a successful edit.
        waitFor(() -> shadowOf(form).getResultCode() == 996);
        JSONObject c2 = server.find("customers", "id", "c2");
        assertEquals("李大强", c2.getString("name"));
        // The stored number stays complete although the form only showed the masked form.
        assertEquals("13812345678", c2.getString("phoneNo"));
        assertFalse(c2.getBooleanValue("visible"));
        assertEquals(customers, server.table("customers").size());
    }

    @Test
    public void lockedNumberShownInFullStaysLocked() {
        signIn("13800000001");
        // c1 is locked (recommended) and shown as its full number
        CustomerDetailsActivity details = Robolectric.buildActivity(CustomerDetailsActivity.class,
                new Intent().putExtra("customerId", "c1")).setup().get();
        waitFor(() -> ((TextView) details.findViewById(R.id.customerTel)).getText().length() > 0);
        details.findViewById(R.id.edit).performClick();
        Intent edit = shadowOf(details).getNextStartedActivityForResult().intent;
        AddBuilderActivity form = Robolectric.buildActivity(AddBuilderActivity.class, edit).setup().get();
        // A locked number shown in full appears unmasked, but the field is still disabled.
        assertEquals("13912345678", ((EditText) form.findViewById(R.id.customerTel)).getText().toString());
        assertFalse(form.findViewById(R.id.customerTel).isEnabled());
    }

    @Test
    public void numberIsCheckedAsShownAndAreaRowsWaitForTheirPicker() {
        signIn("13800000001");
        AddBuilderActivity add = Robolectric.buildActivity(AddBuilderActivity.class).setup().get();
        // a valid number cut short again is refused, not saved as it was
        type(add, "张三", "13500003333");
        ((EditText) add.findViewById(R.id.customerTel)).setText("1350000333");
        // The check runs on the field's current text, so the earlier valid value does not slip
        // through.
        save(add);
        assertEquals("电话号码不正确", ShadowToast.getTextOfLatestToast());
        // while the regions load, neither area row takes a tap
        add.findViewById(R.id.liveAreaLinear).performClick();
        // The tap is ignored while the regions are still loading.
        assertFalse(add.findViewById(R.id.liveAreaLinear).isClickable());
        assertFalse(add.findViewById(R.id.intentAreaLinear).isClickable());
        waitFor(() -> add.findViewById(R.id.liveAreaLinear).isClickable() && add.findViewById(R.id.intentAreaLinear).isClickable());
    }

    @Test
    public void formRefusesBadInputAndKnownNumber() {
        signIn("13800000001");
        int customers = server.table("customers").size();
        AddBuilderActivity add = Robolectric.buildActivity(AddBuilderActivity.class).setup().get();
        // The asserted toasts trace the validation order: empty name, non-Chinese name, bad
        // number, missing live area, missing intent area.
        save(add);
        assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
        type(add, "Tom", "");
        save(add);
        assertEquals("姓名必须为中文", ShadowToast.getTextOfLatestToast());
        type(add, "张三", "1391234");
        save(add);
        assertEquals("电话号码不正确", ShadowToast.getTextOfLatestToast());
        type(add, "张三", "13912345678");
        save(add);
        assertEquals("请先选择居住地区", ShadowToast.getTextOfLatestToast());
        pickRegion(add, R.id.liveAreaLinear, 2);
        assertEquals("上海市 上海市 黄浦区", ((TextView) add.findViewById(R.id.liveAreaText)).getText().toString());
        save(add);
        assertEquals("请先选择意向地区", ShadowToast.getTextOfLatestToast());
        pickRegion(add, R.id.intentAreaLinear, 0);
        save(add);
        // 13912345678 is the agent's customer 王芳 already
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("添加客户信息失败"));
        assertTrue(ShadowToast.getTextOfLatestToast().contains("王芳"));
        // After a refused save the button is enabled again and the form stays open, so the agent
        // can correct the input.
        assertTrue(add.findViewById(R.id.fastFollow).isEnabled());
        assertFalse(add.isFinishing());
        assertEquals(customers, server.table("customers").size());
    }

    @Test
    public void recommendFromDetailsUpToActiveCount() {
        signIn("13800000001");
        Bundle extras = new Bundle();
        extras.putString("customerId", "c3");
        // activeCount 1 means exactly one project may be recommended from details.
        extras.putInt("activeCount", 1);
        extras.putBoolean("FromAdd", false);
        AddRcmdProjectActivity rcmd = Robolectric.buildActivity(AddRcmdProjectActivity.class, new Intent().putExtras(extras)).setup().get();
        ListView list = projects(rcmd);
        tick(list, 0, 2);
        // Counselor row 0 means random assignment.
        tick(list, 1, 0);
        assertEquals("2", ((TextView) rcmd.findViewById(R.id.chosed)).getText().toString());
        rcmd.findViewById(R.id.fastFollow).performClick();
        // Two ticks against an activeCount of 1 are refused before any request.
        assertEquals("请选择正确数量的推荐楼盘", ShadowToast.getTextOfLatestToast());
        // Clicking the check box again unticks project row 1, leaving only row 0.
        all(row(list, 1), CheckBox.class).get(0).performClick();
        rcmd.findViewById(R.id.fastFollow).performClick();
        waitFor(() -> shadowOf(rcmd).getResultCode() == 996);
        JSONObject rec = server.find("recommendations", "customerId", "c3");
        assertEquals("1", rec.getString("projectId"));
        assertEquals("2", rec.getString("counselorId"));
        // Exactly one recommendation row exists for c3 after the submit.
        assertEquals(1, server.table("recommendations").stream().filter(o -> "c3".equals(((JSONObject) o).getString("customerId"))).count());
    }

    @Test
    public void longListKeepsTicksAndPagesTheSameCity() throws Exception {
        signIn("13800000001");
        // Ten more projects in city 1 make thirteen, more than one page of ten.
        for (int i = 10; i < 20; i++)
            server.table("projects").add(JSON.parseObject("{id:'" + i + "',cityId:'1',name:'楼盘" + i + "',price:'20000',propertyType:['住宅'],totalBonus:1000}"));
        Bundle extras = new Bundle();
        extras.putString("customerId", "c3");
        extras.putInt("activeCount", 5);
        AddRcmdProjectActivity rcmd = Robolectric.buildActivity(AddRcmdProjectActivity.class, new Intent().putExtras(extras)).setup().get();
        ListView list = projects(rcmd);
        PullToRefreshListView pull = rcmd.findViewById(R.id.addRecommandList);
        // Header and footer counts, taken away from the adapter count to get data rows.
        int rows = list.getHeaderViewsCount() + list.getFooterViewsCount();
        assertEquals(10, list.getAdapter().getCount() - rows);
        // scrolling reuses the rows' views: the tick stays on its project
        tick(list, 0, 1);
        for (int k = 0; k < 60; k++) {
            // 30 steps of +40 px then 30 of -40 px add up to zero, so the list ends at the top and
            // row 0 is on screen for row().
            list.scrollListBy(k < 30 ? 40 : -40);
            // Runs the pending main-looper work after each scroll, so views are recycled as they
            // would be on a device.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("1", ((TextView) rcmd.findViewById(R.id.chosed)).getText().toString());
        assertTrue(((CheckBox) row(list, 0).findViewById(R.id.check)).isChecked());
        // what the list does when the user pulls up past the last row
        Field listener = PullToRefreshBase.class.getDeclaredField("mOnRefreshListener2");
        listener.setAccessible(true);
        ((PullToRefreshBase.OnRefreshListener2) listener.get(pull)).onPullUpToRefresh(pull);
        // page 2 holds the city's other 3 projects
        waitFor(() -> list.getAdapter().getCount() - rows == 13);
    }
}
