package com.talnelix.module;

/**
 * A scene reached through a link.
 */
public class Zapcode extends Module {

    private final String mLink;
    private final LaunchMethod mLaunchMethod;

    public Zapcode(String link, LaunchMethod launchMethod) {
        mLink = link;
        mLaunchMethod = launchMethod;
    }
}
