package com.talnelix.module;

/**
 * A package installed under the packages directory.
 */
public class Standard extends Module {

    private final String mPackageName;
    private final String mPackagesDirectory;

    public Standard(String packageName, String packagesDirectory) {
        mPackageName = packageName;
        mPackagesDirectory = packagesDirectory;
    }
}
