/*
 * Makes the back key exit the whole app only when it is pressed twice within two seconds. The
 * first press shows a hint and arms a static flag, which a timer clears after 2000 ms.
 */
package com.talvovio.aijiawang.broker.activity;

import android.view.KeyEvent;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class BaseSetUpActivity extends Base2Activity {
    /**
     * Static, so the armed state is shared by every instance of this class.
     */
    private static Boolean isExit = false;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            exitBy2Click(); // 调用双击退出函数
            // BACK does not reach the default handling (its normal finish); other keys do.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 双击退出函数
     */
    protected void exitBy2Click() {
        Timer tExit;
        if (isExit == false) {
            isExit = true; // 准备退出
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            tExit = new Timer();
            tExit.schedule(new TimerTask() {
                @Override
                public void run() {
                    isExit = false; // 取消退出
                    // Cancelling ends the timer's thread once its single task has run.
                    tExit.cancel();
                }
            }, 2000); // 2秒后取消退出状态

        } else {
            finish();
            // Finishes this screen and then terminates the process.
            System.exit(0);
        }
    }


}
