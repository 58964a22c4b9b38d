/*
 * Shows a horizontally paged strip in which each page pairs a caller-supplied tag TextView with a
 * text TextView, and can advance the pages on a timer. onCreateView inflates the layout and builds
 * the handler, so setData, setWheel and hide must only be called after it has run, because they
 * use the pager, the container layout or the handler. setData fills textList and tagList, and the
 * inner adapter reads them to build each page. While wheeling, the runnable sends WHEEL to the
 * handler, which moves the pager and reposts the runnable after time milliseconds. The loop stops
 * once isWheel is false or the activity is finishing.
 */
package cn.alvenix.cycleviewpager.lib;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvovio.aijiawang.broker.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class TextViewpager extends Fragment {
    private BaseViewPager viewPager;
    private ViewPagerAdapter adapter;
    /**
     * Created in onCreateView; it handles both WHEEL and WHEEL_WAIT and holds the pending
     * runnable.
     */
    private CycleViewPagerHandler handler;
    private TextViewCycleOnclickListner textViewCycleOnclick;
    private FrameLayout viewPagerFragmentLayout;
    /**
     * textList and tagList are parallel: index i of each forms page i, and the adapter's page
     * count is textList's size.
     */
    private List<TextView> textList = new ArrayList<TextView>();
    private List<TextView> tagList = new ArrayList<TextView>();
    /**
     * Delay in milliseconds between automatic moves; it is read each time the runnable is
     * reposted, so setTime takes effect from the next scheduled move.
     */
    private int time = 5000;
    /**
     * Index of the next page the handler will show; setData does not change it.
     */
    private int currentPosition = 0;
    /**
     * When true, setData always opens on page 0; setWheel forces it to true.
     */
    private boolean isCycle = false;
    private boolean isWheel = false;
    /**
     * Message codes the handler understands; WHEEL moves the page, WHEEL_WAIT only restarts the
     * delay.
     */
    private int WHEEL = 1001;
    private int WHEEL_WAIT = 1011;
    /**
     * Becomes true on the tick that shows the last page and wraps the counter.
     */
    private boolean lastPage = false;
    private Context context;

    /**
     * Ends the loop once the host activity is gone or finishing; if isWheel was cleared it sends
     * nothing, and since only the handler reposts this runnable, wheeling stops there.
     */
    final Runnable runnable = new Runnable() {
        public void run() {
            if (getActivity() == null || getActivity().isFinishing()) {
                return;
            }
            if (isWheel) {
                handler.sendEmptyMessage(WHEEL);
            }
        }
    };


    public TextViewpager(Context context) {
        super();
        this.context = context;
    }

    public TextViewpager() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the returned view takes no layout params from container.
        View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_cycle_textviewpager_contet, null);
        viewPager = (BaseViewPager) contentView.findViewById(R.id.viewPager);
        viewPagerFragmentLayout = (FrameLayout) contentView.findViewById(R.id.layout_viewager_content);

        handler = new CycleViewPagerHandler(getActivity()) {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Example with 3 items starting at 0: successive ticks show pages 0, 1, 2, then 0
                // again. On the third tick currentPosition reaches 3, equals max, resets to 0 and
                // sets lastPage. The first tick shows the page already at currentPosition.
                if (msg.what == WHEEL && textList.size() != 0) {
                    int max = textList.size();
                    viewPager.setCurrentItem(currentPosition, true);
                    currentPosition++;
                    if (currentPosition == max) {
                        lastPage = true;
                        currentPosition = 0;
                    } else {
                        lastPage = false;
                    }
                    // Removing before posting keeps at most one pending runnable, so extra
                    // messages do not speed up the cycle.
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, time);
                } else if (msg.what == WHEEL_WAIT && textList.size() != 0) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, time);
                }
            }
        };
        return contentView;
    }

    /**
     * Shorthand that opens on page 0.
     */
    public void setData(List<TextView> list, List<TextView> tagtext, TextViewCycleOnclickListner onclick) {
        setData(list, tagtext, onclick, 0);
    }

    /**
     * 初始化数据
     *
     * @param list
     * @param onclick
     */
    public void setData(List<TextView> list, List<TextView> tagtext, TextViewCycleOnclickListner onclick, int showPosition) {
        // Stored before the adapter is built because instantiateItem only attaches click handling
        // when a listener is set.
        textViewCycleOnclick = onclick;

        // The previous items are dropped, so each call replaces the whole set rather than
        // appending.
        textList.clear();
        tagList.clear();

        if (list.size() != 0) {//有数据时，初始化里面的文字控件
            for (int i = 0; i < list.size(); i++) {
                TextView item = list.get(i);
                // tagtext must have at least as many items as list, or get throws
                // IndexOutOfBoundsException.
                TextView tagitem = tagtext.get(i);
                // Any exception while styling is swallowed, so the item is still added with its
                // existing look.
                try {
                    item.setTextColor(getResources().getColor(R.color.qianhui));
                } catch (Exception ex) {
                }
                item.setMaxWidth(100);
                try {
                    tagitem.setBackground(getResources().getDrawable(R.drawable.tagtext));
                    tagitem.setTextColor(getResources().getColor(R.color.greatred));
                } catch (Exception ex) {

                }
                tagitem.setGravity(Gravity.LEFT);
                tagitem.setPadding(3, 3, 3, 3);
                textList.add(item);
                tagList.add(tagitem);
            }
            // A new adapter on each call makes the pager build every page from the new lists.
            adapter = new ViewPagerAdapter(getActivity());

            // Keeps up to three pages on each side of the current one alive.
            viewPager.setOffscreenPageLimit(3);
            viewPager.setAdapter(adapter);
            // Out-of-range positions fall back to 0. With 4 items, 7 or -1 becomes 0 while 2 stays
            // 2; when isCycle is true the result is always 0.
            showPosition = (showPosition >= 0 && showPosition < list.size()) ? showPosition : 0;
            showPosition = isCycle ? 0 : showPosition;
            viewPager.setCurrentItem(showPosition);
            viewPagerFragmentLayout.setVisibility(View.VISIBLE);
        } else {//没有数据时隐藏
            viewPagerFragmentLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 设置是否循环
     *
     * @param isCycle
     */
    public void setCycle(boolean isCycle) {
        this.isCycle = isCycle;
    }

    /**
     * 是否循环
     *
     * @return
     */
    public boolean isCycle() {
        return isCycle;
    }

    /**
     * 设置是否循环滚动，默认为false
     *
     * @param isWheel
     */
    public void setWheel(boolean isWheel) {
        // Both true and false set isCycle to true, so later setData calls open on page 0.
        this.isWheel = isWheel;
        //设置轮播，下面的是否循环设置默认设置为true
        isCycle = true;
        // Only enabling schedules the first tick; disabling lets any pending runnable fire, and it
        // then sends nothing.
        if (isWheel) {
            handler.postDelayed(runnable, time);
        }
    }

    /**
     * 是否轮播
     *
     * @return
     */
    public boolean isWheel() {
        return isWheel;
    }

    /**
     * 设置轮播时间间隔
     *
     * @param time
     */
    public void setTime(int time) {
        this.time = time;
    }

    /**
     * 外部刷新数据
     */
    public void refreshData() {
        // Works together with getItemPosition returning POSITION_NONE, so every existing page is
        // rebuilt.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * 隐藏ViewPager
     */
    public void hide() {
        // Hides the strip without touching the lists or the wheeling loop.
        viewPagerFragmentLayout.setVisibility(View.GONE);
    }

    /**
     * Cycle click listner
     */
    public interface TextViewCycleOnclickListner {
        /**
         * position is the index into the lists passed to setData of the page shown.
         */
        public void onTextClick(int position, View viewLayout);
    }

    /******************************
     * 适配器
     **********************************/
    private class ViewPagerAdapter extends PagerAdapter {
        /**
         * Used to create each page container; setData passes the fragment's activity.
         */
        private Context context;

        public ViewPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return textList.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup viewlayout, int position, Object object) {
            viewlayout.removeView((View) object);
        }

        @Override
        public View instantiateItem(ViewGroup container, int position) {
            RelativeLayout viewLayout = new RelativeLayout(context);
            ViewGroup parentLayout = (ViewGroup) viewLayout.getParent();
            if (parentLayout != null) {
                parentLayout.removeAllViews();
            }
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewPager.LayoutParams.WRAP_CONTENT,
                    ViewPager.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);

            //标签控件
            TextView taglayout = tagList.get(position);
            // The tag gets id 2 so the text can be placed to its right; the text gets id 1.
            taglayout.setId(2);
            // A TextView can have only one parent, and the same instance is reused whenever this
            // position is rebuilt, so its old page container is emptied before the view is added
            // here.
            ViewGroup pagerparent = (ViewGroup) taglayout.getParent();
            if (pagerparent != null) {
                pagerparent.removeAllViews();
            }
            viewLayout.addView(taglayout, params);


            TextView textlayout = textList.get(position);
            textlayout.setId(1);
            ViewGroup pagerparent2 = (ViewGroup) textlayout.getParent();
            if (pagerparent2 != null) {
                pagerparent2.removeAllViews();
            }
            // The text fills the rest of the page, 40 pixels to the right of the tag and centred
            // vertically.
            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                    ViewPager.LayoutParams.FILL_PARENT,
                    ViewPager.LayoutParams.FILL_PARENT);
            params2.leftMargin = 40;
            params2.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params2.addRule(RelativeLayout.RIGHT_OF, 2);
            viewLayout.addView(textlayout, params2);


            // The whole page is clickable; the reported index comes from the pager's current item,
            // which is the page being shown.
            if (textViewCycleOnclick != null) {//设置点击监听
                viewLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        //点击的是当前显示的页
                        textViewCycleOnclick.onTextClick(viewPager.getCurrentItem(), v);
                    }
                });
            }
            container.addView(viewLayout);
            return viewLayout;
        }

        @Override
        public int getItemPosition(Object object) {
            // Returning POSITION_NONE marks every page as changed, so notifyDataSetChanged
            // destroys and recreates them all.
            return POSITION_NONE;
        }
    }

    /**
     * Null until onCreateView has run.
     */
    public BaseViewPager getViewPager() {
        return viewPager;
    }


}
