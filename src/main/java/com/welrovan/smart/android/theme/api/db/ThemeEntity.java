/*
 * Holds one theme's catalog fields and round-trips them through JSON. fromJson builds an entity
 * from a JSON object plus an id and a resource package, toJSonString writes every field including
 * those two, and fromJSonString reads that string back through fromJson. ThemesDatabase stores
 * that string in its json column, so the key names written here and read in fromJson must stay in
 * step. A null resource package is stored as an empty string, which getType reads as local.
 */
package com.welrovan.smart.android.theme.api.db;

import android.content.Context;

import com.welrovan.smart.android.LauncherAppState;
import com.welrovan.smart.android.diy.Tool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One theme, as the catalog, an installed theme package's theme.json or this app's own default
 * theme describes it. Themes read from a package other than this app carry that package as their
 * resource package.
 */
public class ThemeEntity {
    /**
     * TYPE_LOCAL stands for an empty resource package and TYPE_RESOURCE for any other; see
     * getType.
     */
    public enum ResourceType {TYPE_RESOURCE, TYPE_LOCAL}

    private long id;
    private String name;
    private String packageName;
    private String icon;
    private String promo;
    private String thumb;
    private String url;
    private long time;
    /**
     * Starts empty, so a theme with no tags array still answers getTags with a list; setTags
     * replaces the list with the one given.
     */
    private List<String> tags = new ArrayList<>();
    private int downloads;
    private float rating;
    private boolean premium;
    private int version;
    private int launchCount;
    private long lastOpenTime;
    /**
     * Never null after fromJson, since null input becomes an empty string; getType relies on that.
     */
    private String resourcePackage;

    /**
     * Only packageName is required, and getString throws JSONException when it is absent. Every
     * other key falls back to a default, and name falls back to the package name. For example,
     * {"packageName":"p"} gives name "p", empty image and url strings, zero numbers and no tags.
     */
    public static ThemeEntity fromJson(JSONObject item, long id, String resourcePackage) throws JSONException {
        ThemeEntity theme = new ThemeEntity();
        theme.id = id;
        theme.resourcePackage = resourcePackage == null ? "" : resourcePackage;
        theme.packageName = item.getString("packageName");
        theme.name = item.optString("name", theme.packageName);
        theme.icon = item.optString("icon", "");
        theme.promo = item.optString("promo", "");
        theme.thumb = item.optString("thumb", "");
        // The catalog key is urlDownload, not url; toJSonString writes it back under the same key.
        theme.url = item.optString("urlDownload", "");
        theme.time = item.optLong("time", 0);
        theme.downloads = item.optInt("downloads", 0);
        // optDouble returns a double, which the cast narrows to the float field.
        theme.rating = (float) item.optDouble("rating", 0);
        theme.premium = item.optBoolean("premium", false);
        theme.version = item.optInt("version", 0);
        theme.launchCount = item.optInt("launchCount", 0);
        theme.lastOpenTime = item.optLong("lastOpenTime", 0);
        JSONArray tags = item.optJSONArray("tags");
        // The null check sits in the loop condition, so a missing tags key adds nothing instead of
        // failing.
        for (int i = 0; tags != null && i < tags.length(); i++) theme.tags.add(tags.getString(i));
        return theme;
    }

    /**
     * The JSON that fromJson reads back, with id and resource package.
     */
    public String toJSonString() {
        // JSONObject.put declares JSONException, for instance for a non-finite number such as a
        // NaN rating.
        try {
            return new JSONObject()
                    .put("id", id).put("resourcePackage", resourcePackage)
                    .put("packageName", packageName).put("name", name)
                    .put("icon", icon).put("promo", promo).put("thumb", thumb).put("urlDownload", url)
                    .put("time", time).put("downloads", downloads).put("rating", rating)
                    .put("premium", premium).put("version", version)
                    .put("launchCount", launchCount).put("lastOpenTime", lastOpenTime)
                    .put("tags", new JSONArray(tags)).toString();
        } catch (JSONException e) {
            // An empty object has no packageName, so fromJSonString on this result throws
            // JSONException, and ThemesDatabase's query skips that row.
            return "{}";
        }
    }

    /**
     * optLong gives 0 for a missing id, and optString gives an empty string for a missing resource
     * package, which makes the theme local.
     */
    public static ThemeEntity fromJSonString(String json) throws JSONException {
        JSONObject item = new JSONObject(json);
        return fromJson(item, item.optLong("id"), item.optString("resourcePackage"));
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIcon() {
        return icon;
    }

    public String getPromo() {
        return promo;
    }

    public String getThumb() {
        return thumb;
    }

    public String getUrl() {
        return url;
    }

    public long getTime() {
        return time;
    }

    /**
     * Returns the field itself, so a caller that adds to it changes this entity and the promo flag
     * ThemesDatabase derives from it.
     */
    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public int getDownloads() {
        return downloads;
    }

    public void setDownloads(int downloads) {
        this.downloads = downloads;
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        this.rating = rating;
    }

    public int getLaunchCount() {
        return launchCount;
    }

    public void setLaunchCount(int launchCount) {
        this.launchCount = launchCount;
    }

    public long getLastOpenTime() {
        return lastOpenTime;
    }

    public void setLastOpenTime(long lastOpenTime) {
        this.lastOpenTime = lastOpenTime;
    }

    public boolean isPremium() {
        return premium;
    }

    /**
     * packageName comes from a required key in fromJson, so equals runs on a non-null receiver,
     * and a null appliedPackage simply gives false.
     */
    public boolean isApplied(String appliedPackage) {
        return packageName.equals(appliedPackage);
    }

    public boolean isInstalled() {
        // Without a launcher context the answer is false rather than an exception.
        Context context = LauncherAppState.getInstance().getContext();
        return context != null && isInstalled(context);
    }

    public boolean isInstalled(Context context) {
        return Tool.isPackageInstalled(packageName, context.getPackageManager());
    }

    public ResourceType getType() {
        // An empty resource package, which is what fromJson stores for null, means the theme is
        // local.
        return resourcePackage.isEmpty() ? ResourceType.TYPE_LOCAL : ResourceType.TYPE_RESOURCE;
    }
}
