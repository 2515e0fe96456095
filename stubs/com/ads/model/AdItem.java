/*
 * Stand-in for the house-ads item record: one advertised app, as the ad service describes it.
 */
package com.ads.model;

public class AdItem {
    private final String name, shortDescription, packageName, bannerImageName, iconImageName;

    public AdItem(String name, String shortDescription, String packageName, String bannerImageName,
                  String iconImageName) {
        this.name = name;
        this.shortDescription = shortDescription;
        this.packageName = packageName;
        this.bannerImageName = bannerImageName;
        this.iconImageName = iconImageName;
    }

    public String getName() {
        return name;
    }

    public String getShortDescription() {
        return shortDescription;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getBannerImageName() {
        return bannerImageName;
    }

    public String getIconImageName() {
        return iconImageName;
    }
}
