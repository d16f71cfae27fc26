/*
 * Serializable record of a video's path, state, width and height as public strings.
 */
package cn.allezo.meet.device.entity;

import java.io.Serializable;

public class VideoInfo implements Serializable {

    public String FilePath;

    public String VideoState;

    public String VideoWidth;

    public String VideoHeight;

}
