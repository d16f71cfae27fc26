/*
 * Serializable holder for a file's path, state and video height and width, all strings.
 */
package cn.allezo.meet.device.entity;

import java.io.Serializable;

public class FileInfo implements Serializable {
    private String FilePath;
    private String FileState;

    public String VideoHeight;
    public String VideoWidth;
}
