/*
 * Shrinks photos from disk and sends them to the server. getSmallBitmap reads the image size
 * first, asks calculateInSampleSize for a downscale factor against 480x800, then decodes the
 * reduced bitmap. The downLoadOrYaSuo pair rewrites that bitmap as JPEG at quality 35; with type
 * "update" it writes into a BROKER folder under the app's external files dir and then opens a
 * square crop. The saveUserPic pair compresses over the original file on a background thread, then
 * calls upload or upload2. Those post the file through XUtil.UpLoadFile, store the returned imgUrl
 * on MyApplication's current user, and post SendEvents or refresh the preview.
 */
package com.talvovio.aijiawang.broker.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.fragment.activity2.SettingFragment;
import com.talvovio.aijiawang.broker.model.SendEvents;
import com.talvovio.aijiawang.broker.model.User;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;
import com.soundcloud.android.crop.Crop;

import de.greenrobot.event.EventBus;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Picture {
    private String target;

    public Picture(MyApplication myApplication){

    }

    //压缩图片，type为update时再裁剪
    public void downLoadOrYaSuo(File file, final MyApplication myApplication, Activity activity, String type){
        // For "update" the output goes to BROKER/selectTOSmall.jpg and the source stays; for any
        // other type the source file itself is overwritten with the compressed JPEG.
        String title;
        Bitmap bitmap = getSmallBitmap(file.getPath());
        // A null bitmap means the path could not be decoded, so nothing is written and no crop
        // starts.
        if (bitmap == null) {
            return;
        }
       title = null;
           if(type.equals("update")){
            // FileOutputStream does not create parent folders, so BROKER must exist before the
            // write below.
            if(!new File(myApplication.getExternalFilesDir(null)+"/BROKER/")
                    .exists()){
                new File(myApplication.getExternalFilesDir(null) + "/BROKER/").mkdirs();
            }
            // The leading slash is kept, e.g. "/sdcard/DCIM/IMG_1.jpg" gives "/IMG_1.jpg", so the
            // crop output becomes ".../BROKER/IMG_1.jpg".
            title=file.getPath().substring(file.getPath().lastIndexOf("/"));
            file = new File(myApplication.getExternalFilesDir(null) + "/BROKER/selectTOSmall.jpg");
        }
        // Deleting is safe even when file is the source, because the pixels are already held in
        // bitmap.
        if (file.exists()) {
            file.delete();
        }
        try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 35, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Returning here keeps the crop from starting on a missing or partial file.
            return;
        }
        if(type.equals("update")) {
            // The square crop reads the compressed copy and writes to the original file name
            // inside BROKER; the result is delivered to activity.
            Crop.of(Uri.fromFile(file), Uri.fromFile(new File(myApplication.getExternalFilesDir(null)+"/BROKER"+title))).asSquare().start(activity);
        }
    }

    //压缩图片，type为update时再裁剪
    public void downLoadOrYaSuo2(File file, final MyApplication myApplication, Fragment fragment, String type){
        // Same steps as downLoadOrYaSuo, but the crop is launched from a fragment instead of an
        // activity.
        String title;
        Bitmap bitmap = getSmallBitmap(file.getPath());
        if (bitmap == null) {
            return;
        }
        title=null;
        if(type.equals("update")){
            if(!new File(myApplication.getExternalFilesDir(null)+"//BROKER/")
                    .exists()){
                new File(myApplication.getExternalFilesDir(null) + "/BROKER/").mkdirs();
            }
            title=file.getPath().substring(file.getPath().lastIndexOf("/"));
            file = new File(myApplication.getExternalFilesDir(null) + "/BROKER//selectTOSmall.jpg");
        }
        if (file.exists()) {
            file.delete();
        }
        try (BufferedOutputStream bos = new BufferedOutputStream(
                    new FileOutputStream(file))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 35, bos);
            bos.flush();
            bos.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        if(type.equals("update")) {
            // The fragment must be a SettingFragment, otherwise the cast throws
            // ClassCastException.
            Crop.of(Uri.fromFile(file), Uri.fromFile(new File(myApplication.getExternalFilesDir(null)+"/BROKER/"+title))).asSquare().start(myApplication, (SettingFragment) fragment);
        }

    }

    //开线程上传文件
    public void saveUserPic(final File file, final MyApplication myApplication, final int type, final String tel) {
        // Decoding, compressing and the upload request all run on this new thread, so the method
        // returns at once.
        new Thread() {
            public void run() {
                System.out.println(file.getPath());
                Bitmap bitmap = getSmallBitmap(file.getPath());
                if (bitmap == null) {
                    return;
                }
                // The caller's file is replaced by its compressed version; the original pixels
                // survive only in bitmap.
                if(file.exists()) {
                    file.delete();
                }
                try (BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(file))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 35, bos);
                    bos.flush();
                    bos.close();
                    // Upload starts only after a complete write; an IOException skips it.
                    upload(file, myApplication, type, tel);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ;
        }.start();
    }

    //开线程上传文件
    public void saveUserPic2(final File file, final MyApplication myApplication, final Fragment fragment) {
        // Same as saveUserPic, but hands the file to upload2 for the profile photo.
        new Thread() {
            public void run() {
                System.out.println(file.getPath());
                Bitmap bitmap = getSmallBitmap(file.getPath());
                if (bitmap == null) {
                    return;
                }
                if(file.exists()) {
                    file.delete();
                }
                try (BufferedOutputStream bos = new BufferedOutputStream(
                            new FileOutputStream(file))) {
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 35, bos);
                    bos.flush();
                    bos.close();
                    upload2(file, myApplication, fragment);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            ;
        }.start();
    }

    //上传文件
    public void upload(File file,final MyApplication myApplication,final int type,String tel){
        // This SendEvents with code 1011 is posted before any network work, on the calling thread.
        EventBus.getDefault().post(new SendEvents("开始上传",1011));
        // The uploadCertificate string resource is joined with type and tel, e.g. type 2 and tel
        // "123" append "2&phoneNo=123".
        String url=myApplication.getResources().getString(R.string.uploadCertificate)+type+"&phoneNo="+tel;
        Map<String, Object> params = new HashMap<>();
        params.put("tel","BROKER");
        // Only the bare file name is sent, e.g. "/a/b/IMG_1.jpg" gives "IMG_1.jpg".
        params.put("name",file.getPath().substring(file.getPath().lastIndexOf("/")+1));
        XUtil.UpLoadFile(url, params, new MyCallBack<String>() {
            @Override//成功
            public void onSuccess(String s) {
                super.onSuccess(s);
                System.out.println("成功" + s);
                // This toast appears for any response reaching onSuccess, before the result field
                // is checked.
                Toast.makeText(myApplication, "上传成功", Toast.LENGTH_SHORT).show();
                JSONObject json =JSON.parseObject(s);
                // Only a "success" result updates the user: type 1 sets the business card image,
                // type 2 the ID card image, any other type changes nothing.
                if(json.getString("result").equals("success")) {
                    if(type==1) {
                        // An empty User is created when none is logged in, so the setter below has
                        // an object.
                        if(myApplication.getCurrentUser()==null){
                            myApplication.setUser(new User());
                        }
                        myApplication.getCurrentUser().setbusinessCardImg(json.getString("imgUrl"));
                        EventBus.getDefault().post(new SendEvents("已上传名片",10));
                    }else if(type==2){
                        if(myApplication.getCurrentUser()==null){
                            myApplication.setUser(new User());
                        }
                        myApplication.getCurrentUser().setidCardImg(json.getString("imgUrl"));
                        EventBus.getDefault().post(new SendEvents("已上传身份证",11));
                    }
                }
            }

            // Failures only show a toast; the user object and events are left untouched.
            public void onError(Throwable throwable, boolean b) {
                super.onError(throwable, b);
                Toast.makeText(myApplication, "上传失败", Toast.LENGTH_SHORT).show();
            }
        }, file);
    }

    //上传头像
    public void upload2(File file,final MyApplication myApplication,final Fragment fragment){
        // The access token must already be set on MyApplication, since its value goes into the
        // Authorization entry.
        String url=myApplication.getResources().getString(R.string.photoUpload);
        Map<String, Object> params = new HashMap<>();
        params.put("tel","BROKER");
        params.put("name",file.getPath().substring(file.getPath().lastIndexOf("/")+1));
        params.put("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
        XUtil.UpLoadFile(url, params, new MyCallBack<String>() {
            @Override//成功
            public void onSuccess(String s) {
                super.onSuccess(s);
                System.out.println("成功" + s);
                Toast.makeText(myApplication, "上传成功", Toast.LENGTH_SHORT).show();
                JSONObject json =JSON.parseObject(s);
                // On success the stored head image changes only when imgUrl is present, and the
                // preview is always reloaded from the file of the same name inside BROKER.
                if(json.getString("result").equals("success")) {
                    if(json.getString("imgUrl")!=null) {
                        myApplication.getCurrentUser().setHeadImage(json.getString("imgUrl"));
                    }
                    ((SettingFragment)fragment).userPic.setImageURI(Uri.fromFile(
                            new File(myApplication.getExternalFilesDir(null)+"/BROKER/"+file.getPath().substring(file.getPath().lastIndexOf("/")+1))));
                }else{
                    // Any non-success result shows the server's msg text instead.
                    Toast.makeText(myApplication, json.getString("msg"), Toast.LENGTH_SHORT).show();
                }
            }
            public void onError(Throwable throwable, boolean b) {
                super.onError(throwable, b);
                Toast.makeText(myApplication, "上传失败", Toast.LENGTH_SHORT).show();
            }
        }, file);
    }

    //压缩图片
    public static Bitmap getSmallBitmap(String filePath) {
        // Two passes keep memory low: the first reads only the size, the second decodes the
        // reduced image.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;  //只返回图片的边界
        // In bounds-only mode no pixels are allocated; only outWidth and outHeight are filled.
        BitmapFactory.decodeFile(filePath, options); //decode是解码图片

        // Calculate inSampleSize 计算样本大小
        options.inSampleSize = calculateInSampleSize(options, 480, 800);
        // Decode bitmap with inSampleSize set 用样本的大小解析图片。
        options.inJustDecodeBounds = false; //不只是返回边界了
        // The decoder rounds inSampleSize down to a power of two, so a factor of 3 decodes at half
        // size.
        return BitmapFactory.decodeFile(filePath, options);
    }

    /**
     * Picks the smaller of the rounded width and height ratios, so neither side is cut far below
     * the target. Example 1080x1920 against 480x800: round(2.25)=2 and round(2.4)=2, so 2. An
     * image no larger than 480x800 in both sides returns 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options,
                                            int reqWidth, int reqHeight) {
        // 源图片的高度和宽度
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {
            // 计算出实际宽高和目标宽高的比率
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            final int widthRatio = Math.round((float) width / (float) reqWidth);
            // 选择宽和高中最小的比率作为inSampleSize的值
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }
}
