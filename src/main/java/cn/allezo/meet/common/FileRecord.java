package cn.allezo.meet.common;

/**
 * 文件记录
 */
public class FileRecord {
}
