// Stand-in for Google Tag Manager's Container: the default container's JSON.
package com.google.android.gms.tagmanager;

public class Container {
    private final String containerId;
    private final String json;

    Container(String containerId, String json) {
        this.containerId = containerId;
        this.json = json;
    }
}
