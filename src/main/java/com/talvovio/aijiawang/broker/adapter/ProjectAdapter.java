package com.talvovio.aijiawang.broker.adapter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.talvovio.aijiawang.broker.myapplication.MyApplication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Project list rows. Each row with an imgUrl downloads its picture on a new thread, and every
 * decoded bitmap is appended to the caller's bitlist until its row is bound again.
 */
public class ProjectAdapter extends BaseAdapter {
    private MyApplication myApplication;
    private JSONArray jsonArray;
    /*记录已加载的bitmap*/
    private List<Bitmap> bitlist;

    public ProjectAdapter(MyApplication myApplication, JSONArray jsonArray, List<Bitmap> bitlist) {
        this.myApplication = myApplication;
        this.jsonArray = jsonArray;
        this.bitlist = bitlist;
    }

    @Override
    public int getCount() {
        return jsonArray != null ? jsonArray.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Unlike the other adapters here, this returns the row's JSONObject.
        return jsonArray.getJSONObject(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        if (view == null) {
            view = View.inflate(myApplication, R.layout.item_project, null);
        }
        TextView pjctPrice = (TextView) view.findViewById(R.id.pjctPrice);
        ImageView prjctPic = (ImageView) view.findViewById(R.id.prjctPic);
        TextView prjctName = (TextView) view.findViewById(R.id.prjctName);
        TextView prjctType = (TextView) view.findViewById(R.id.prjctType);
        TextView prjctYongj = (TextView) view.findViewById(R.id.prjctYongj);
        TextView prjctAddress = (TextView) view.findViewById(R.id.prjctAddress);
        ImageView img1 = (ImageView) view.findViewById(R.id.img1);
        TextView award1 = (TextView) view.findViewById(R.id.award1);
        ImageView img2 = (ImageView) view.findViewById(R.id.img2);
        TextView award2 = (TextView) view.findViewById(R.id.award2);
        JSONObject jsonObject = jsonArray.getJSONObject(i);
        if (jsonObject.getString("projectName") != null) {
            prjctName.setText(jsonObject.getString("projectName"));
        }
        if (jsonObject.getString("price") != null) {
            pjctPrice.setText(jsonObject.getString("price") + "元/㎡");
        }
        if (jsonObject.getString("city") != null && jsonObject.getString("district") != null) {
            prjctAddress.setText(jsonObject.getString("city") + "-" + jsonObject.getString("district"));
        }
        if (jsonObject.getString("propertyType") != null) {
            List<String> characters = new ArrayList<>();
            String character = new String();
            String str = jsonObject.getString("propertyType");
            try {
                // "propertyType" is expected as a bracketed list of quoted items. The outer
                // brackets are cut off, then each comma-separated item loses its first and last
                // character, so ["A","B"] gives A and B. Text too short to cut throws inside the
                // try, and the type text is left unchanged.
                String newString = str.substring(1, str.length() - 1);
                if (!newString.equals("") && newString != null) {
                    String[] items = newString.split(",");
                    for (String item : items) {
                        item = item.substring(1, item.length() - 1);
                        characters.add(item);
                    }
                    if (characters.size() > 1) {
                        // Each item is appended once, so A, B, C gives " A  B  C ".
                        for (int f = 0; f < characters.size(); f++) {
                            character = character + " " + characters.get(f) + " ";
                        }
                    } else {
                        // A single item is shown without padding.
                        character = characters.get(0);
                    }
                    prjctType.setText(character);
                }
            } catch (Exception e) {

            }
        }
        // When its flag is false, the icon and label of that bonus are hidden, otherwise shown.
        if (!jsonObject.getBoolean("transactionBonus")) {
            img1.setVisibility(View.GONE);
            award1.setVisibility(View.GONE);
        } else {
            img1.setVisibility(View.VISIBLE);
            award1.setVisibility(View.VISIBLE);
        }
        if (!jsonObject.getBoolean("visitBonus")) {
            img2.setVisibility(View.GONE);
            award2.setVisibility(View.GONE);
        } else {
            img2.setVisibility(View.VISIBLE);
            award2.setVisibility(View.VISIBLE);
        }
        if (jsonObject.getString("totalBonus") != null) {
            //单位、万
            double Bouns = jsonObject.getDoubleValue("totalBonus") / 10000;
            DecimalFormat df = new DecimalFormat("#.00");
            if (Bouns < 1) {
                // "#.00" drops the leading zero below 1, so 5000 would show ".50". The prepended 0
                // makes it "0.50".
                prjctYongj.setText("佣金" + 0 + df.format(Bouns) + "万");
            } else {
                prjctYongj.setText("佣金" + df.format(Bouns) + "万");
            }
        }
        // A reused row drops its old picture (and bitlist its bitmap); the tag names the only
        // download that may still fill it.
        if (prjctPic.getDrawable() instanceof BitmapDrawable) {
            bitlist.remove(((BitmapDrawable) prjctPic.getDrawable()).getBitmap());
        }
        prjctPic.setImageDrawable(null);
        prjctPic.setTag(jsonObject.getString("imgUrl"));
        if (jsonObject.getString("imgUrl") != null) {
            // Every bind with an imgUrl starts a fresh loader and thread.
            NormalLoadPictrue normalLoadPictrue = new NormalLoadPictrue();
            normalLoadPictrue.getPicture(jsonObject.getString("imgUrl"), prjctPic);
        }
        return view;
    }

    /**
     * Downloads one picture off the UI thread, then decodes, compresses and shows it through a
     * Handler bound to the constructing thread's looper. That is the UI thread when it is built
     * from getView.
     */
    public class NormalLoadPictrue {

        private String uri;
        private ImageView imageView;
        private byte[] picByte;

        Handler handle = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 7 is the only message sent, and it is sent only after a 200 response. picByte
                // stays null if reading ran out of memory, and then nothing is shown, nor when the
                // view has since been bound to another picture (its tag differs).
                if (msg.what == 7) {
                    if (picByte != null && uri.equals(imageView.getTag())) {
                        Bitmap bitmap = null;
                        try {
                            //软引用
                            ReferenceQueue<Bitmap> queue = new ReferenceQueue<Bitmap>();
                            SoftReference<Bitmap> bitmapref = new SoftReference<Bitmap>(bitmap, queue);
                            bitmap = bitmapref != null ? bitmapref.get() : null;
                            bitmap = BitmapFactory.decodeByteArray(picByte, 0, picByte.length);
                            bitmap = compressImage(bitmap);
                            imageView.setImageBitmap(bitmap);
                            // Every bitmap shown is kept in the shared bitlist owned by the
                            // caller until its view is bound again.
                            bitlist.add(bitmap);
                        } catch (java.lang.OutOfMemoryError e) {
                        }
                    }
                }
            }
        };
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(uri);
                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    // Reads time out after 10000 ms. Any status other than 200 sends no message.
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() == 200) {
                        InputStream fis = conn.getInputStream();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        int length = 0;
                        try {
                            while ((length = fis.read(bytes)) != -1) {
                                bos.write(bytes, 0, length);
                            }
                            picByte = bos.toByteArray();
                            bos.close();
                            fis.close();
                        } catch (java.lang.OutOfMemoryError e) {
                        }
                        Message message = new Message();
                        message.what = 7;
                        handle.sendMessage(message);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // Also releases the stream when reading failed or the status was not 200.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };

        /**
         * The target is stored before the thread starts, because the runnable reads uri and the
         * handler reads imageView.
         */
        public void getPicture(String uri, ImageView imageView) {
            this.uri = uri;
            this.imageView = imageView;
            new Thread(runnable).start();
        }
    }

    /**
     * Encodes at JPEG quality 10 first. Only if that is still over 100 KB does the loop re-encode,
     * starting at quality 100 and stepping down by 10 to 0 at most. The result is decoded back into
     * a Bitmap.
     */
    private Bitmap compressImage(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.JPEG, 10, baos);//质量压缩方法，这里10表示压缩质量，把压缩后的数据存放到baos中

        int options = 100;
        // The size is checked in whole KB, so anything under 103,424 bytes (101 × 1024) passes.
        while (baos.toByteArray().length / 1024 > 100 && options >= 0) {    //循环判断如果压缩后图片是否大于100kb,大于继续压缩
            baos.reset();//重置baos即清空baos
            image.compress(Bitmap.CompressFormat.JPEG, options, baos);//这里以质量options压缩，把压缩后的数据存放到baos中
            options -= 10;//每次都减少10
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());//把压缩后的数据baos存放到ByteArrayInputStream中
        return BitmapFactory.decodeStream(isBm, null, null);//把ByteArrayInputStream数据生成图片

    }
}
