/*
 * Stand-in for ShareSDK's Platform (no registry serves ShareSDK): a share target by name, and
 * the share parameters that the app's customize callback fills. It posts nowhere.
 */
package cn.sharesdk.framework;

public class Platform {

    public static final int SHARE_IMAGE = 2;

    private final String name;

    protected Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public static class ShareParams {

        private String imagePath;
        private String title;
        private int shareType;

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }

        public void setShareType(int shareType) {
            this.shareType = shareType;
        }

        public int getShareType() {
            return shareType;
        }
    }
}
