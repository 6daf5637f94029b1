package com.nordedex.isul.callback;

/**
 * Use the callback to ask the end user whether to grant a permission.
 * If there is no callback, the permission will be granted.
 */
public interface PermissionCallback extends Callback {
    /**
     * Accept or decline the permission
     *
     * @param permission the permission name
     * @return whether to grant the permission.
     */
    boolean accept(String permission);
}
