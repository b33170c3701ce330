/*
 * Stand-in for com.google.firebase.dynamiclinks.DynamicLink and its builders (firebase-dynamic-links).
 * The served client only works through Google Play services and Google's link servers, which
 * cannot run here. The long link is composed locally in the documented manual form
 * https://<domain>/?link=<deep link>&apn=<package>&amv=<version>&st=<title>&sd=<description>&si=<image>
 * and, with no shortener, the short link handed back is the long one.
 */
package com.google.firebase.dynamiclinks;

import android.app.ActivityThread;
import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class DynamicLink {

    private final Uri uri;

    DynamicLink(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public static final class Builder {

        private Uri link;
        private String domain;
        private Uri longLink;
        private AndroidParameters androidParameters;
        private SocialMetaTagParameters socialMetaTagParameters;

        Builder() {
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDynamicLinkDomain(String dynamicLinkDomain) {
            this.domain = dynamicLinkDomain;
            return this;
        }

        public Builder setLongLink(Uri longLink) {
            this.longLink = longLink;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters androidParameters) {
            this.androidParameters = androidParameters;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters socialMetaTagParameters) {
            this.socialMetaTagParameters = socialMetaTagParameters;
            return this;
        }

        public DynamicLink buildDynamicLink() {
            Uri.Builder builder = new Uri.Builder().scheme("https").authority(domain).path("/")
                    .appendQueryParameter("link", link.toString());
            if (androidParameters != null) {
                builder.appendQueryParameter("apn", androidParameters.packageName);
                if (androidParameters.minimumVersion > 0) {
                    builder.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
                }
            }
            if (socialMetaTagParameters != null) {
                appendIfSet(builder, "st", socialMetaTagParameters.title);
                appendIfSet(builder, "sd", socialMetaTagParameters.description);
                appendIfSet(builder, "si", socialMetaTagParameters.imageUrl != null ? socialMetaTagParameters.imageUrl.toString() : null);
            }
            return new DynamicLink(builder.build());
        }

        // No shortener here: the short link is the long one, with what a link may not hold encoded
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            final Uri shortLink = longLink != null
                    ? Uri.parse(Uri.encode(longLink.toString(), ":/?&=%"))
                    : buildDynamicLink().getUri();
            return Tasks.forResult((ShortDynamicLink) () -> shortLink);
        }

        private static void appendIfSet(Uri.Builder builder, String name, String value) {
            if (value != null) {
                builder.appendQueryParameter(name, value);
            }
        }
    }

    public static final class AndroidParameters {

        final String packageName;
        final int minimumVersion;

        AndroidParameters(String packageName, int minimumVersion) {
            this.packageName = packageName;
            this.minimumVersion = minimumVersion;
        }

        public static final class Builder {

            private final String packageName;
            private int minimumVersion;

            // The package name of the calling app, as the real no-argument builder takes it
            public Builder() {
                packageName = ActivityThread.currentApplication().getPackageName();
            }

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(packageName, minimumVersion);
            }
        }
    }

    public static final class SocialMetaTagParameters {

        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static final class Builder {

            private String title;
            private String description;
            private Uri imageUrl;

            public Builder() {
            }

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
