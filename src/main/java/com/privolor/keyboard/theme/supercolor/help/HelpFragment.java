/*
 * Shows a help page in a WebView, taking the address from the stored config and using a fixed
 * default page when that value is blank.
 */
package com.privolor.keyboard.theme.supercolor.help;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.privolor.keyboard.data.ConfigResponse;
import com.privolor.keyboard.theme.piratesanimatedkeyboard.R;
import com.privolor.keyboard.theme.supercolor.BaseFragment;
import com.privolor.keyboard.theme.utils.StringUtils;

public class HelpFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_help;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        WebView wvHelp = (WebView) view.findViewById(R.id.wv_help);
        String url = ConfigResponse.load(getContext()).helpUrl;
        // A missing or blank helpUrl in the config falls back to the built-in page, so the WebView
        // always gets an address.
        if (StringUtils.isBlank(url)) {
            url = "https://www.themehelp.example/help-themes";
        }
        Log.d("HelpFragment", "url to be loaded: " + url);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing links
        // to an external browser.
        wvHelp.setWebViewClient(new WebViewClient());
        wvHelp.getSettings().setJavaScriptEnabled(true);
        wvHelp.loadUrl(url);
    }
}
