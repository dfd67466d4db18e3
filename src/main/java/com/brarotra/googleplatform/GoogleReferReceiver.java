/*
 * Handles an install-referrer broadcast by URL-decoding the referrer extra, splitting it into
 * key=value pairs and storing a source channel through GoogleBridge.setReferSource. utm_source
 * takes priority; otherwise pid is used, with c appended after a '|' when present. If neither key
 * is present, or the extra is missing or empty, the default channel is stored.
 */
package com.brarotra.googleplatform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarotra.legend.GoogleBridge;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class GoogleReferReceiver extends BroadcastReceiver
{
	private static final String default_channel = "cgnature";
    private static final String referrerSourceKey1 = "utm_source";
    private static final String referrerSourceKey2 = "pid";
    private static final String referrerSourceKey3 = "c";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            String referrer = intent.getStringExtra("referrer");
            if (referrer == null || referrer.length() == 0)
            {
                GoogleBridge.setReferSource(default_channel);
                return;
            }
            // Decoding happens before splitting, so escaped & or = characters inside values also
            // act as separators.
            referrer = URLDecoder.decode(referrer, "UTF-8");
            
            Map<String, String> referralParams = new HashMap<String, String>();
            String[] params = referrer.split("&");
            for (String param : params)
            {
                // Parts without '=' are skipped; for a=b=c only a and b are kept, and a repeated
                // key keeps its last value.
                String[] pair = param.split("=");
                if(pair.length >= 2)
                {
                    referralParams.put(pair[0], pair[1]);
                }
            }
            
            String referrerSource = referralParams.get(referrerSourceKey1);
            if (referrerSource == null)
            {
                referrerSource = referralParams.get(referrerSourceKey2);
                if (referrerSource != null)
                {
                    String subReferSource = referralParams.get(referrerSourceKey3);
                    if (subReferSource != null)
                    {
                        // For pid=net&c=camp the stored source is net|camp; c alone, without pid,
                        // is ignored.
                        referrerSource += '|' + subReferSource;
                    }
                }
            }
            
            if (referrerSource == null)
            {
                referrerSource = default_channel;
            }
            GoogleBridge.setReferSource(referrerSource);
            
        }
        catch (Exception e)
        {
            // On any failure, such as a malformed escape, nothing is stored, not even the default
            // channel.
            e.printStackTrace();
        }
    }
}
