/*
 * Profile screen: shows the signed-in user's name, phone and avatar, and routes taps to password
 * change, feedback, the mortgage calculator or logout. An avatar tap starts the Crop image picker.
 * onActivityResult then takes the result in two rounds: the picked file is handed to Picture to
 * compress and crop, and the cropped file is handed back to Picture to save. Logout clears the
 * stored password and restarts at LoginActivity in a fresh task.
 */
package com.talvovio.aijiawang.broker.fragment.activity2;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.soundcloud.android.crop.Crop;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.activity.login.ForgetActivity;
import com.talvovio.aijiawang.broker.activity.login.LoginActivity;
import com.talvovio.aijiawang.broker.activity.personalcenter.FdjsqActivity;
import com.talvovio.aijiawang.broker.activity.personalcenter.FeedBackActivity;
import com.talvovio.aijiawang.broker.fragment.BaseFragment;
import com.talvovio.aijiawang.broker.model.User;
import com.talvovio.aijiawang.broker.util.Picture;

import org.xutils.image.ImageOptions;
import org.xutils.x;

import java.io.File;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * 个人中心：头像、姓名、手机号；修改密码、意见反馈、房贷计算器、退出登录
 */
public class SettingFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Root view inflated in onCreateView; it is only used to look up the child views.
     */
    View view;
    // 头像，Picture.upload2 上传成功后显示新头像
    public CircleImageView userPic;
    private TextView name, phoneNo;
    /**
     * Created for each view and used for both rounds of the avatar flow in onActivityResult.
     */
    private Picture picture;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_setting, container, false);
        picture = new Picture(myApplication);
        userPic = (CircleImageView) view.findViewById(R.id.userPic);
        name = (TextView) view.findViewById(R.id.name);
        phoneNo = (TextView) view.findViewById(R.id.phoneNo);
        // Without a signed-in user the labels and avatar keep what the layout defines.
        User user = myApplication.getCurrentUser();
        if (user != null) {
            name.setText(user.getName());
            phoneNo.setText(user.getPhoneNo());
            // An empty or null head image URL skips loading, so the layout's default avatar stays.
            if (!TextUtils.isEmpty(user.getHeadImage())) {
                // CircleImageView只支持CENTER_CROP，占位图也要用它
                x.image().bind(userPic, user.getHeadImage(), new ImageOptions.Builder().setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP).build());
            }
        }
        // All five tappable views share this fragment as their listener; onClick tells them apart
        // by id.
        userPic.setOnClickListener(this);
        view.findViewById(R.id.changePwd).setOnClickListener(this);
        view.findViewById(R.id.feedBack).setOnClickListener(this);
        view.findViewById(R.id.fdjsq).setOnClickListener(this);
        view.findViewById(R.id.logout).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userPic:
                // 选图 -> onActivityResult
                Crop.pickImage(myApplication, this);
                break;
            case R.id.changePwd:
                // FromSetting marks that ForgetActivity was opened from the profile screen rather
                // than from login.
                Bundle bundle = new Bundle();
                bundle.putBoolean("FromSetting", true);
                startActivity(ForgetActivity.class, bundle);
                break;
            case R.id.feedBack:
                startActivity(FeedBackActivity.class);
                break;
            case R.id.fdjsq:
                startActivity(FdjsqActivity.class);
                break;
            case R.id.logout:
                // Putting null for a key in SharedPreferences removes it, so the next start has no
                // saved password; commit writes it synchronously before the screen changes.
                SharedPreferences.Editor editor = sp.edit();
                editor.putString("passWord", null);
                editor.commit();
                // FLAG_ACTIVITY_CLEAR_TASK only takes effect together with NEW_TASK; together they
                // empty the back stack, so Back cannot return to signed-in screens.
                startActivity(new Intent(myApplication, LoginActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                // Finishes the host activity as well, in case the new task does not replace it at
                // once.
                getActivity().finish();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or crop, or a result without data, ends the flow with no change.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        // REQUEST_PICK arrives first from the picker and REQUEST_CROP arrives later once cropping
        // is done; any other request code is ignored.
        if (requestCode == Crop.REQUEST_PICK) {
            // 压缩后裁剪
            picture.downLoadOrYaSuo2(getFile(data.getData()), myApplication, this, "update");
        } else if (requestCode == Crop.REQUEST_CROP) {
            // 裁剪结果压缩后上传
            picture.saveUserPic2(new File(Crop.getOutput(data).getPath()), myApplication, this);
        }
    }

    // 选中图片的文件
    private File getFile(Uri uri) {
        // Asks the media provider for the DATA column only, so column 0 of the cursor is the file
        // path.
        Cursor cursor = myApplication.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        // When the provider gives no cursor, the Uri's own path is used, as for a file Uri.
        if (cursor == null) {
            return new File(uri.getPath());
        }
        // Reads the first row only; a Uri names one image.
        cursor.moveToFirst();
        String path = cursor.getString(0);
        // The cursor is closed before the File is built, so it is not leaked on this path.
        cursor.close();
        return new File(path);
    }
}
