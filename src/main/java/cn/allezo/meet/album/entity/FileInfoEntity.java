package cn.allezo.meet.album.entity;

/**
 * 当前查看的文件信息
 */
public class FileInfoEntity {
}
