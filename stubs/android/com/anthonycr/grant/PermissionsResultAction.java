// Stand-in for the permission library com.anthonycr.grant, which no registry here serves.
package com.anthonycr.grant;

public abstract class PermissionsResultAction {
    public abstract void onGranted();

    public abstract void onDenied(String permission);
}
