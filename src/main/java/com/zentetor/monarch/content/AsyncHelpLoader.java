/*
 * Builds the help menu's topic list once per loader and hands the cached list back on later
 * starts. loadInBackground lists the current locale's asset folder and then the default one,
 * stopping at the first that yields any topic. readTitle reads each page whole to pull out its
 * title. deliverResult stores every result, so a restarted loader skips the asset scan.
 */
package com.zentetor.monarch.content;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.util.Pair;
import android.text.Html;

import com.zentetor.monarch.ui.settings.HelpFragment;
import com.zentetor.monarch.utils.LocaleUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the help topics: the HTML pages under assets/html/<locale>/, or under the default locale
 * folder when the current locale has none. Each topic is (title, page URL); the title is the
 * page's &lt;title&gt;, or its file name. The about, terms and licence pages are not topics.
 */
public class AsyncHelpLoader extends AsyncTaskLoader<List<Pair<String, String>>> {

    /**
     * Matched by exact file name, so a differently cased name is still listed as a topic.
     */
    private static final List<String> NOT_TOPICS = Arrays.asList(
            "aboutone.htm", "aboutflir.htm", "terms.html", "licenses.html");
    /**
     * Non-greedy with DOTALL, so it takes the first title even when that title spans lines;
     * case-insensitive, so an upper-case TITLE tag also matches.
     */
    private static final Pattern TITLE = Pattern.compile("<title>(.*?)</title>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private List<Pair<String, String>> mTopics;

    public AsyncHelpLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered again without rescanning the assets; only the first start
        // loads.
        if (mTopics != null) {
            deliverResult(mTopics);
        } else {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(List<Pair<String, String>> topics) {
        mTopics = topics;
        super.deliverResult(topics);
    }

    @Override
    public List<Pair<String, String>> loadInBackground() {
        AssetManager assets = getContext().getAssets();
        List<Pair<String, String>> topics = new ArrayList<>();
        // The current locale is tried first and the default locale is the fallback. When neither
        // folder yields a topic, the empty list is returned.
        for (String locale : new String[]{LocaleUtils.getLocaleString(), LocaleUtils.getDefaultLocale()}) {
            String dir = HelpFragment.HELP_MENU_LOCAL_HTML_FILES_PATH + locale;
            String[] files;
            try {
                files = assets.list(dir);
            } catch (IOException e) {
                // A folder that cannot be listed is skipped, and the next locale is tried.
                continue;
            }
            // Sorting by file name fixes the topic order, e.g. 01_intro.htm comes before
            // 02_usage.htm.
            Arrays.sort(files);
            for (String file : files) {
                if ((file.endsWith(".htm") || file.endsWith(".html")) && !NOT_TOPICS.contains(file)) {
                    String path = dir + "/" + file;
                    topics.add(new Pair<>(readTitle(assets, path, file), HelpFragment.ASSETS_FILES_PATH + path));
                }
            }
            if (!topics.isEmpty()) {
                break;
            }
        }
        return topics;
    }

    private static String readTitle(AssetManager assets, String path, String fallback) {
        try (InputStream in = assets.open(path)) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // stream as one token. An empty file throws, and the catch below then keeps the file
            // name.
            String html = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            Matcher m = TITLE.matcher(html);
            if (m.find()) {
                // fromHtml decodes entities and drops any tags inside the title, e.g. "Tips &amp;
                // tricks" becomes "Tips & tricks"; a title left blank after trimming falls back to
                // the file name.
                String title = Html.fromHtml(m.group(1)).toString().trim();
                if (!title.isEmpty()) {
                    return title;
                }
            }
        } catch (Exception e) {
            // an unreadable or empty page keeps its file name as title
        }
        return fallback;
    }
}
