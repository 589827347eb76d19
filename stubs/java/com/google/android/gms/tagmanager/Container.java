// Stand-in for Google Tag Manager's Container: the app only asks the holder for it.
package com.google.android.gms.tagmanager;

public class Container {
}
