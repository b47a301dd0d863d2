package com.talnelix.module;

/**
 * What the scene viewer opens.
 */
public abstract class Module {

    public enum LaunchMethod {
        ExternalLink
    }
}
