package com.zentetor.flirone.sdk.device;

public interface PanoramaBuilder {
    /**
     * @param direction        the display rotation, 0..3
     * @param saveBaseFileName the absolute path the panorama is written to
     */
    void start(int direction, String saveBaseFileName);

    void stop(PanoramaCallback callback);

    void cancel();

    int accept();
}
