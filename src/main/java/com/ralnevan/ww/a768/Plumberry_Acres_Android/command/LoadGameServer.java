/*
 * Command that points the game web view at a page on the configured game server, using the "url"
 * parameter as the page path or a fixed default path when that parameter is absent.
 */
package com.ralnevan.ww.a768.Plumberry_Acres_Android.command;

import com.ralnevan.android.sphybrid.AppConfig;
import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;
import com.ralnevan.android.sphybrid.command.Command;

import java.util.Map;

public class LoadGameServer implements Command {
    @Override
    public void execute(WebGameFrameworkActivity activity, Map<String, String> params) {
        String path = params.get("url");
        if (path == null)
            path = "_nouen_my";
        
        // The path is joined after a slash without encoding, so a value such as "page?x=1" keeps
        // its query string.
        final String url = "http://" + AppConfig.getGameServer()+ "/" + path;
        activity.getGameViewController().getWebView().loadUrl(url);
    }
}
