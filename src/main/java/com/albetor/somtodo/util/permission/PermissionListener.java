/*
 * Callback that receives PermissionUtils results, split into granted and denied permission names.
 */
package com.albetor.somtodo.util.permission;

import java.util.LinkedList;

public interface PermissionListener {
    void requestPermissionResult(LinkedList<String> onGranted, LinkedList<String> onDenied);
}
