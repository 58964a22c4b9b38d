/*
 * Handler bound to the context's main looper, so its messages run on the UI thread.
 */
package cn.alvenix.cycleviewpager.lib;

import android.content.Context;
import android.os.Handler;

/**
 * 轮播的Handler，在context的主线程上处理消息
 */
public class CycleViewPagerHandler extends Handler {

    public CycleViewPagerHandler(Context context) {
        super(context.getMainLooper());
    }
}
