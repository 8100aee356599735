/*
 * Shows an in-app catalog web page of other apps, or a retry panel when there is no network. The
 * page URL is built once per view creation from a fixed base plus the URL-encoded app version, and
 * the WebView client then tracks every in-page navigation in currentUrl. Links with the market
 * scheme are handed to an external activity instead of loading. Load errors and the retry button
 * both go through updateContent and showNoConnection, which toggle visibility between the WebView
 * and the no-connection panel.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.my.mail.R;

import java.net.URLEncoder;

import org.holoeverywhere.widget.Toast;

import ru.pelraro.ConnectivityUtils;
import ru.pelraro.fragments.view.ActionBar;

public class AllAppsPromoFragment extends Fragment
{
	private WebView webView;
	private View noConnectionView;
	private static String appsUrl = "http://apps-catalog.example/apps?for=apps&from=mail&os=Android";
	/**
	 * Last URL the WebView navigated to, so that a retry reloads that page rather than the catalog
	 * start page.
	 */
	private String currentUrl;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Rebuilt on every view creation, so a recreated view starts again at the catalog page.
		currentUrl = appsUrl + "&version=" + getEncodedVersion();

		View view = inflater.inflate(R.layout.fragment_all_apps_promo, container, false);

		ActionBar topBar = (ActionBar) view.findViewById(R.id.top_bar);
		topBar.setTitle(R.string.all_apps_promo_header);

		noConnectionView = view.findViewById(R.id.all_apps_promo_noconnecvion_view);

		webView = (WebView) view.findViewById(R.id.all_apps_web_view);
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				boolean hasHandle = true;

				// Returning true for market links keeps the WebView from loading them itself.
				if (url != null && url.startsWith("market://"))
				{
					Context activity = getActivity();
					if (activity != null)
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						// Launching only when at least one activity resolves avoids an
						// ActivityNotFoundException; otherwise a short error toast is shown.
						if (activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0)
						{
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						}
						else
						{
							Toast.makeText(activity, R.string.error, Toast.LENGTH_SHORT).show();
						}
					}
				}
				else
				{
					// Any other URL, including null, is left for the WebView to load, and is
					// recorded for retries.
					hasHandle = false;
					currentUrl=url;
				}

				return hasHandle;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
			{
				// Any load error switches to the retry panel.
				showNoConnection();
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Runs here rather than in onCreateView, because both views must already be found and the
		// activity attached for the connectivity check.
		updateContent();
	}

	private void updateContent()
	{
		if (ConnectivityUtils.isNetworkAvailable(getActivity()))
		{
			showWebView();
		}
		else
		{
			showNoConnection();
		}
	}


	private void showWebView()
	{
		noConnectionView.setVisibility(View.GONE);
		try
		{
			webView.setInitialScale(0);
			webView.clearView();

			webView.measure(1, 1);

			((LinearLayout.LayoutParams) webView.getLayoutParams()).leftMargin = 0;
			((LinearLayout.LayoutParams) webView.getLayoutParams()).rightMargin = 0;
			webView.setPadding(0, 0, 0, 0);
			webView.requestLayout();
			webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);

			// Loads whatever currentUrl holds, so a retry after an in-page navigation reopens that
			// page.
			webView.loadUrl(currentUrl);
			webView.getSettings().setLoadsImagesAutomatically(true);
			webView.setVisibility(View.VISIBLE);
		}
		catch (Throwable throwable)
		{

		}
	}

	private void showNoConnection()
	{
		webView.setVisibility(View.GONE);
		noConnectionView.setVisibility(View.VISIBLE);
		// The listener is set again on each call and replaces the previous one, so a retry runs
		// updateContent only once.
		Button retryButton = (Button) noConnectionView.findViewById(R.id.retry_connect_button);
		retryButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				updateContent();
			}
		});
	}

	private String getEncodedVersion()
	{
		String version = getActivity().getResources().getString(R.string.app_version);
		// The single-argument encode uses the platform default charset; for example "5.0 beta"
		// becomes "5.0+beta".
		return URLEncoder.encode(version);
	}
}
