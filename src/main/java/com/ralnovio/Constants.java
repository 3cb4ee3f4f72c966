package com.ralnovio;

/**
 * This class holds various constants.
 */
public final class Constants {

    // Constructor.
    private Constants() {
    }

    // Minimum time for a loading screen (in milliseconds).
    public static final int minLoadingTime = 2000;

    // Various filenames.
    public static final String data = "json.data";
    /**
     * File names are resolved relative to the app's storage. Renaming one orphans any existing
     * saved data.
     */
    public static final String background = "background.data";
    public static final String logo = "logo.data";
    public static final String contentbackground = "contentbackground.data";
    public static final String FAVORITES = "Favorites3.data";
    /**
     * Shared preferences file name. It is also used for the saved search results and the code.
     */
    public static final String PREFS = "Prefs";
    public static final String MESSAGES_READ = "readmsgs.data";

    // The functionscript
    public static final String appfunctions = "https://portal.example/appportal/example/";

    /**
     * Keys to be used in an Intent.
     */
    public static class Extra {

        // Key for the position of an image.
        public static final String IMAGE_POSITION = "com.nostra13.example.universalimageloader.IMAGE_POSITION";

        // Key for the image URLs.
        public static final String IMAGES = "com.nostra13.example.universalimageloader.IMAGES";
    }

}
