/*
 * Shows one news article. The id in the "newsId" extra is appended to the getNewsDetail URL and
 * fetched with the stored bearer token, and the returned title and HTML content go into the title
 * bar and WebView. A non-success result shows the server's msg, and a failed request shows a
 * network toast.
 */
package com.talvovio.aijiawang.broker.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.talvovio.aijiawang.broker.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class NewsContentActivity extends BaseActivity
{
	private WebView webView;
	private ImageView back;
	private ProgressBar pgBar;
	private TextView titlename;
	private Bundle bundle;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_content);
		back = (ImageView) findViewById(R.id.back);
		pgBar = (ProgressBar) findViewById(R.id.pgBar);
		webView = (WebView) findViewById(R.id.newsContent);
		titlename = (TextView) findViewById(R.id.titlename);
		// getNews reads "newsId" from this bundle, so the starting Intent must carry extras.
		bundle = getIntent().getExtras();
		getNews();
		back.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The back arrow takes the same path as the Back key, including the backward
				// animation of the base class.
				onBackPressed();
			}
		});
	}

	private void getNews()
	{
		AsyncHttpClient client = new AsyncHttpClient();
		// Uses the application's current access token, so the token must already be set before
		// this screen opens.
		client.addHeader("Authorization", "Bearer " + myApplication.getAccessToken().getAccessToken());
		StringBuffer url = new StringBuffer(getResources().getString(R.string.getNewsDetail));
		// The id is appended with no separator, so the string resource must end exactly where the
		// id belongs.
		url.append(bundle.getString("newsId"));
		client.get(url.toString(), new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
			{
				JSONObject codeObject = JSON.parseObject(new String(responseBody));
				System.out.println("新闻内容：" + codeObject);
				if (codeObject.getString("result").equals("success"))
				{
					titlename.setText(codeObject.getJSONObject("data").getString("title"));
					// Content is loaded as HTML text with an empty base URL, and JavaScript and
					// the WebChromeClient are set only after the load call.
					webView.loadDataWithBaseURL("", codeObject.getJSONObject("data").getString("content"), "text/html", "UTF-8", "");
					webView.getSettings().setJavaScriptEnabled(true);
					webView.setWebChromeClient(new WebChromeClient());
				}
				else
				{
					toast("获取新闻内容失败: " + codeObject.getString("msg"));
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
			{
				toast("网络异常");
			}
		});
	}
}
