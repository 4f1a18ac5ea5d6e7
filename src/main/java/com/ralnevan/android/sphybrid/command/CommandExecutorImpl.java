/*
 * Maps URL paths to Command objects and runs the one matching an incoming command URL, passing it
 * the activity given at construction and the parameters parsed from the URL.
 */
package com.ralnevan.android.sphybrid.command;

import android.net.Uri;

import com.ralnevan.android.sphybrid.WebGameFrameworkActivity;

import java.util.HashMap;
import java.util.Map;

public class CommandExecutorImpl implements CommandExecutor {

    /**
     * Keyed by the exact URL path, e.g. "/myCommand"; registering the same path again replaces the
     * earlier command.
     */
    private final Map<String, Command> map = new HashMap<String, Command>();

    private final WebGameFrameworkActivity activity;

    public CommandExecutorImpl(WebGameFrameworkActivity context) {
        activity = context;
    }

    @Override
    public void register(String command, Command c) {
        map.put(command, c);
    }

    @Override
    public void execute(String url) throws UnsupportedCommandException {
        Uri uri = Uri.parse(url);
        String command = uri.getPath();
        Map<String, String> params = parseQuery(uri.getEncodedQuery());
        // Fragment pairs are added after the query pairs, so a key present in both keeps the
        // fragment's value.
        params.putAll(parseQuery(uri.getEncodedFragment()));

        Command c = map.get(command);
        if (c == null) {
            throw new UnsupportedCommandException(url);
        }

        c.execute(activity, params);
    }

    protected Map<String, String> parseQuery(String query) {
        Map<String, String> hash = new HashMap<String, String>();
        if (query != null && query.length() > 0) {
            String[] aPair = query.split("&");
            for (String indexPair : aPair) {
                String[] aParam = indexPair.split("=");
                // Only pairs that split into exactly two pieces are kept, e.g. "a=1&b&c=x=y"
                // yields just a=1.
                if (aParam.length == 2) {
                    hash.put(Uri.decode(aParam[0]), Uri.decode(aParam[1]));
                }
            }
        }
        return hash;
    }

}
