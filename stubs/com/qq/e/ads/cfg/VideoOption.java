package com.qq.e.ads.cfg;

/**
 * Stand-in for the ad SDK's video options (the ad SDK can't be had here).
 */
public class VideoOption {

    public enum AutoPlayPolicy {
        WIFI
    }

    public static class Builder {
        public Builder setAutoPlayPolicy(AutoPlayPolicy policy) {
            return this;
        }

        public Builder setAutoPlayMuted(boolean muted) {
            return this;
        }

        public VideoOption build() {
            return new VideoOption();
        }
    }
}
