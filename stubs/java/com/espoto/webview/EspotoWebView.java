// Small replacement for the outside library espoto webview (EspotoWebView), which cannot be had here.
package com.espoto.webview;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;

import com.espoto.pixcore.EspotoPixCoreActivity;

/** Shows a text with BBCode or HTML as a small HTML page in the given text colour and direction. */
public class EspotoWebView extends WebView {

	public interface OnWebViewListener {
		EspotoPixCoreActivity getCurrentActivity();

		/** Extra HTML for the page's head. */
		String addToHtmlHeader();

		void onPageFinished(EspotoWebView webView);

		/** True when the listener handled the link; otherwise it opens outside. */
		boolean onLinkClicked(String link);
	}

	private String textColor = "#000000";
	private boolean useRTL;
	private ScrollView parentView;
	private OnWebViewListener listener;
	private boolean shouldPlayFullscreenOnce;
	private String rawContent;

	public EspotoWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (listener != null) {
					listener.onPageFinished(EspotoWebView.this);
				}
			}

			@Override
			@SuppressWarnings("deprecation")
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (listener == null || !listener.onLinkClicked(url)) {
					Activity activity = listener != null ? listener.getCurrentActivity() : null;
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					if (activity != null) {
						activity.startActivity(intent);
					} else {
						getContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					}
				}
				return true;
			}
		});
	}

	/** CSS colour of the text, e.g. "#ffffff". */
	public void setTextColor(String textColor) {
		this.textColor = textColor;
	}

	public void setUseRTL(boolean useRTL) {
		this.useRTL = useRTL;
	}

	public void setParentView(ScrollView parentView) {
		this.parentView = parentView;
	}

	public void setListener(OnWebViewListener listener) {
		this.listener = listener;
	}

	public void setShouldPlayFullscreenOnce(boolean shouldPlayFullscreenOnce) {
		this.shouldPlayFullscreenOnce = shouldPlayFullscreenOnce;
	}

	public String getRawContent() {
		return rawContent;
	}

	/** Loads the text (BBCode turned into HTML) as a page; relative links resolve in the app's files folder. */
	public void setRawContent(String text) {
		rawContent = text;
		String header = listener != null ? listener.addToHtmlHeader() : null;
		String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<style>body{color:" + textColor + ";background:transparent;margin:0;word-wrap:break-word;}"
				+ "img,video{max-width:100%;height:auto;}</style>"
				+ (header != null ? header : "") + "</head><body" + (useRTL ? " dir=\"rtl\"" : "") + ">"
				+ bbcodeToHtml(text != null ? text : "") + "</body></html>";
		String baseUrl = "file://" + getContext().getFilesDir().getAbsolutePath() + "/";
		loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
	}

	/** [b] [i] [u], [url=x]y[/url], [url]x[/url], [img]x[/img], [br] and line breaks to HTML; other HTML stays. */
	private static String bbcodeToHtml(String text) {
		return text
				.replaceAll("(?i)\\[(/?)([biu])\\]", "<$1$2>")
				.replaceAll("(?is)\\[url=([^\\]]*)\\](.*?)\\[/url\\]", "<a href=\"$1\">$2</a>")
				.replaceAll("(?is)\\[url\\](.*?)\\[/url\\]", "<a href=\"$1\">$1</a>")
				.replaceAll("(?is)\\[img\\](.*?)\\[/img\\]", "<img src=\"$1\"/>")
				.replaceAll("(?i)\\[br\\]", "<br>")
				.replaceAll("\\r?\\n", "<br>");
	}
}
