/*
 * Holds the set of notification keys posted by one package, and its key count serves as the
 * number. The set passed to the constructor is stored and returned by getKeys as the same object,
 * so changes made through either side are shared. A null set is replaced by a new HashSet.
 */
package com.welrovan.smart.android.utils;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class NotificationData {

    private final Set<String> keys;
    private final String packageName;

    public NotificationData(@NonNull  String packageName, @NonNull Set<String> keys) {
        this.packageName = packageName;
        this.keys = keys == null ? new HashSet<>() : keys;
    }

    public NotificationData(@NonNull  String packageName, @NonNull  String key) {
        this(packageName, new HashSet<>(Collections.singletonList(key)));
    }

    public void removeKeys(@NonNull  Set<String> keys) {
        if (keys == null || keys.isEmpty()) return;
        this.keys.removeAll(keys);
    }

    public void removeKey(@NonNull  String key) {
        // Null or empty keys are ignored, and removing an absent key does nothing.
        if (key == null || key.isEmpty()) return;
        if (this.keys.contains(key)) this.keys.remove(key);
    }

    public void addKeys(@NonNull Set<String> keys) {
        if (keys == null || keys.isEmpty()) return;
        this.keys.addAll(keys);
    }

    public NotificationData(@NonNull  String packageName) {
        this(packageName, new HashSet<>());
    }

    public void addKey(@NonNull String key) {
        // Unlike removeKey, this makes no null or empty check.
        keys.add(key);
    }

    public int getNumber() {
        return keys.size();
    }

    public boolean isEmpty() {
        return keys.isEmpty();
    }

    public void clearKeys() {
        keys.clear();
    }

    public Set<String> getKeys() {
        return keys;
    }

    public String getPackageName() {
        return packageName;
    }
}
